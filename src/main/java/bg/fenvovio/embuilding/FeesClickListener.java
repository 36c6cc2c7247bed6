package bg.fenvovio.embuilding;

import android.view.View;

/** Forwards view clicks to a fees screen handler of {@link MainActivity}. */
final class FeesClickListener implements View.OnClickListener {
    private final MainActivity activity;
    private final int firstId;
    private final double value;
    private final int secondId;

    FeesClickListener(MainActivity activity, int firstId, double value, int secondId) {
        this.activity = activity;
        this.firstId = firstId;
        this.value = value;
        this.secondId = secondId;
    }

    @Override
    public void onClick(View view) {
        // Two ints flank the value, and swapping firstId and secondId compiles unnoticed, so keep
        // the handler's order.
        activity.onFeePaidClick(this.firstId, this.value, this.secondId, view);
    }
}
