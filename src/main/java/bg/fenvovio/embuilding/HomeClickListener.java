/*
 * Fixes the cash, due and expense totals when the listener is built and passes them, with the
 * clicked view, to the activity's advice handler on each click.
 */
package bg.fenvovio.embuilding;

import android.view.View;

/** Forwards view clicks to the home screen handler of {@link MainActivity}. */
final class HomeClickListener implements View.OnClickListener {
    private final MainActivity activity;
    private final double cash;
    private final double due;
    private final double expenses;

    HomeClickListener(MainActivity activity, double cash, double due, double expenses) {
        this.activity = activity;
        this.cash = cash;
        this.due = due;
        this.expenses = expenses;
    }

    @Override
    public void onClick(View view) {
        // All three values are doubles, so a wrong order would compile without error.
        activity.onAdviceClick(this.cash, this.due, this.expenses, view);
    }
}
