package bg.fenvovio.embuilding;

import android.content.DialogInterface;
import android.widget.EditText;

/** Forwards dialog clicks to the edit apartment dialog handler of {@link MainActivity}. */
final class EditApartmentDialogClickListener implements DialogInterface.OnClickListener {
    private final MainActivity activity;
    private final EditText firstInput;
    private final EditText secondInput;
    /**
     * The id sits between the second and third input to match the handler's parameter order.
     */
    private final int id;
    private final EditText thirdInput;
    private final EditText fourthInput;
    private final EditText fifthInput;

    EditApartmentDialogClickListener(MainActivity activity, EditText firstInput, EditText secondInput, int id, EditText thirdInput, EditText fourthInput, EditText fifthInput) {
        this.activity = activity;
        this.firstInput = firstInput;
        this.secondInput = secondInput;
        this.id = id;
        this.thirdInput = thirdInput;
        this.fourthInput = fourthInput;
        this.fifthInput = fifthInput;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // The five inputs share one type, so passing two in swapped order still compiles. The
        // dialog and button index always come last.
        activity.onEditApartmentSave(this.firstInput, this.secondInput, this.id, this.thirdInput, this.fourthInput, this.fifthInput, dialog, which);
    }
}
