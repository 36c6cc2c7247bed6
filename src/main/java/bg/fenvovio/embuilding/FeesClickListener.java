package bg.fenvovio.embuilding;

import android.view.View;

/** Forwards view clicks to a fees screen handler of {@link MainActivity}. */
final class FeesClickListener implements View.OnClickListener {
    private final MainActivity activity;
    private final int feeId;
    private final double due;
    private final int apt;

    FeesClickListener(MainActivity activity, int feeId, double due, int apt) {
        this.activity = activity;
        this.feeId = feeId;
        this.due = due;
        this.apt = apt;
    }

    @Override
    public void onClick(View view) {
        // Two ints flank the due amount, and swapping feeId and apt compiles unnoticed, so keep
        // the handler's order.
        activity.onFeePaidClick(this.feeId, this.due, this.apt, view);
    }
}
