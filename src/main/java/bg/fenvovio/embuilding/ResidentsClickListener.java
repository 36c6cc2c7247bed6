/*
 * Holds one resident's id, apartment, name, phone, fee and repair values, fixed when the listener
 * is built, and passes them with the clicked view to the activity's resident edit handler on each
 * click.
 */
package bg.fenvovio.embuilding;

import android.view.View;

/** Forwards view clicks to the residents screen handler of {@link MainActivity}. */
final class ResidentsClickListener implements View.OnClickListener {
    private final MainActivity activity;
    private final int id;
    private final int apt;
    private final String name;
    private final String phone;
    private final double fee;
    private final double repair;

    ResidentsClickListener(MainActivity activity, int id, int apt, String name, String phone, double fee, double repair) {
        this.activity = activity;
        this.id = id;
        this.apt = apt;
        this.name = name;
        this.phone = phone;
        this.fee = fee;
        this.repair = repair;
    }

    @Override
    public void onClick(View view) {
        // id and apt are both ints, so swapping them would compile without any warning.
        activity.onEditResidentClick(this.id, this.apt, this.name, this.phone, this.fee, this.repair, view);
    }
}
