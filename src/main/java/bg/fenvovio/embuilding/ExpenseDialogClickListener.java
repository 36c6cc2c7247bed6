package bg.fenvovio.embuilding;

import android.content.DialogInterface;
import android.widget.EditText;

/** Forwards dialog clicks to the expense dialog handler of {@link MainActivity}. */
final class ExpenseDialogClickListener implements DialogInterface.OnClickListener {
    private final MainActivity activity;
    private final EditText firstInput;
    private final EditText secondInput;
    /**
     * Sits between the second and third input so the fields follow the handler's parameter order.
     */
    private final boolean flag;
    private final EditText thirdInput;
    private final EditText fourthInput;
    private final EditText fifthInput;
    private final EditText sixthInput;

    ExpenseDialogClickListener(MainActivity activity, EditText firstInput, EditText secondInput, boolean flag, EditText thirdInput, EditText fourthInput, EditText fifthInput, EditText sixthInput) {
        this.activity = activity;
        this.firstInput = firstInput;
        this.secondInput = secondInput;
        this.flag = flag;
        this.thirdInput = thirdInput;
        this.fourthInput = fourthInput;
        this.fifthInput = fifthInput;
        this.sixthInput = sixthInput;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // All six inputs share one type, so a swapped pair still compiles. Keep constructor order,
        // with the dialog and button index last.
        activity.onExpenseSave(this.firstInput, this.secondInput, this.flag, this.thirdInput, this.fourthInput, this.fifthInput, this.sixthInput, dialog, which);
    }
}
