/*
 * Keeps references to the expense dialog's input fields and a repair flag, then on a button click
 * passes them, with the dialog and the button pressed, to the activity's expense save handler.
 * Only the EditText views are stored, not their text, so whatever is typed before the click is
 * what the handler receives.
 */
package bg.fenvovio.embuilding;

import android.content.DialogInterface;
import android.widget.EditText;

/** Forwards dialog clicks to the expense dialog handler of {@link MainActivity}. */
final class ExpenseDialogClickListener implements DialogInterface.OnClickListener {
    /**
     * Only used to route the click back to the activity, since this class does nothing else.
     */
    private final MainActivity activity;
    private final EditText amountInput;
    private final EditText noteInput;
    /**
     * Sits between the note and contractor inputs so the fields follow the handler's parameter order.
     */
    private final boolean repair;
    private final EditText contractorInput;
    private final EditText warrantyInput;
    private final EditText descriptionInput;
    private final EditText categoryInput;

    ExpenseDialogClickListener(MainActivity activity, EditText amountInput, EditText noteInput, boolean repair, EditText contractorInput, EditText warrantyInput, EditText descriptionInput, EditText categoryInput) {
        this.activity = activity;
        this.amountInput = amountInput;
        this.noteInput = noteInput;
        this.repair = repair;
        this.contractorInput = contractorInput;
        this.warrantyInput = warrantyInput;
        this.descriptionInput = descriptionInput;
        this.categoryInput = categoryInput;
    }

    /**
     * No check of which is made here, so any button this listener is attached to reaches the
     * handler.
     */
    @Override
    public void onClick(DialogInterface dialog, int which) {
        activity.onExpenseSave(this.amountInput, this.noteInput, this.repair, this.contractorInput, this.warrantyInput, this.descriptionInput, this.categoryInput, dialog, which);
    }
}
