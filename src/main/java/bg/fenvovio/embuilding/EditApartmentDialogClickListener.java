package bg.fenvovio.embuilding;

import android.content.DialogInterface;
import android.widget.EditText;

/** Forwards dialog clicks to the edit apartment dialog handler of {@link MainActivity}. */
final class EditApartmentDialogClickListener implements DialogInterface.OnClickListener {
    private final MainActivity activity;
    private final EditText feeInput;
    private final EditText repairInput;
    /**
     * The id sits between the repair and apartment inputs to match the handler's parameter order.
     */
    private final int id;
    private final EditText aptInput;
    private final EditText nameInput;
    private final EditText phoneInput;

    EditApartmentDialogClickListener(MainActivity activity, EditText feeInput, EditText repairInput, int id, EditText aptInput, EditText nameInput, EditText phoneInput) {
        this.activity = activity;
        this.feeInput = feeInput;
        this.repairInput = repairInput;
        this.id = id;
        this.aptInput = aptInput;
        this.nameInput = nameInput;
        this.phoneInput = phoneInput;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // The five inputs share one type, so passing two in swapped order still compiles. The
        // dialog and button index always come last.
        activity.onEditApartmentSave(this.feeInput, this.repairInput, this.id, this.aptInput, this.nameInput, this.phoneInput, dialog, which);
    }
}
