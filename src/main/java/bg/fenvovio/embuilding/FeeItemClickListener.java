package bg.fenvovio.embuilding;

import android.view.View;

/** Forwards view clicks to a fees screen handler of {@link MainActivity}. */
final class FeeItemClickListener implements View.OnClickListener {
    private final MainActivity activity;
    private final int apt;
    private final String name;
    private final double amount;

    FeeItemClickListener(MainActivity activity, int apt, String name, double amount) {
        this.activity = activity;
        this.apt = apt;
        this.name = name;
        this.amount = amount;
    }

    @Override
    public void onClick(View view) {
        // The apartment, name and amount are fixed when the listener is built, so clicks never see
        // later changes.
        activity.onFeeReminderClick(this.apt, this.name, this.amount, view);
    }
}
