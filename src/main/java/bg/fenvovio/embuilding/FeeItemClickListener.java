package bg.fenvovio.embuilding;

import android.view.View;

/** Forwards view clicks to a fees screen handler of {@link MainActivity}. */
final class FeeItemClickListener implements View.OnClickListener {
    private final MainActivity activity;
    private final int id;
    private final String name;
    private final double value;

    FeeItemClickListener(MainActivity activity, int id, String name, double value) {
        this.activity = activity;
        this.id = id;
        this.name = name;
        this.value = value;
    }

    @Override
    public void onClick(View view) {
        // The id, name and value are fixed when the listener is built, so clicks never see later
        // changes.
        activity.onFeeReminderClick(this.id, this.name, this.value, view);
    }
}
