package bg.fenvovio.embuilding;

import android.view.View;

/** Forwards view clicks to the residents screen handler of {@link MainActivity}. */
final class ResidentsClickListener implements View.OnClickListener {
    private final MainActivity activity;
    private final int firstId;
    private final int secondId;
    private final String firstText;
    private final String secondText;
    /**
     * Values are copied at construction, so later changes to their source never reach a click.
     */
    private final double firstValue;
    private final double secondValue;

    ResidentsClickListener(MainActivity activity, int firstId, int secondId, String firstText, String secondText, double firstValue, double secondValue) {
        this.activity = activity;
        this.firstId = firstId;
        this.secondId = secondId;
        this.firstText = firstText;
        this.secondText = secondText;
        this.firstValue = firstValue;
        this.secondValue = secondValue;
    }

    @Override
    public void onClick(View view) {
        // Arguments follow the handler's order, with the view last. Adjacent pairs share a type,
        // so swapping one still compiles.
        activity.onEditResidentClick(this.firstId, this.secondId, this.firstText, this.secondText, this.firstValue, this.secondValue, view);
    }
}
