package bg.fenvovio.embuilding;

import android.view.View;

/** Forwards view clicks to the home screen handler of {@link MainActivity}. */
final class HomeClickListener implements View.OnClickListener {
    private final MainActivity activity;
    private final double firstValue;
    private final double secondValue;
    private final double thirdValue;

    /**
     * The three values are copied when the listener is built, so a click uses them as they were
     * then.
     */
    HomeClickListener(MainActivity activity, double firstValue, double secondValue, double thirdValue) {
        this.activity = activity;
        this.firstValue = firstValue;
        this.secondValue = secondValue;
        this.thirdValue = thirdValue;
    }

    @Override
    public void onClick(View view) {
        activity.onAdviceClick(this.firstValue, this.secondValue, this.thirdValue, view);
    }
}
