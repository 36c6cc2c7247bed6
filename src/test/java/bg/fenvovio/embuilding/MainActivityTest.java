/*
 * Drives MainActivity under Robolectric the way a user would. Each test builds the activity,
 * reaches a screen by clicking buttons found by their exact text, fills fields found by their
 * exact hint, and then checks screen text, toasts, dialogs, share intents, SharedPreferences and
 * the activity's database. Private members of the activity are reached through ReflectionHelpers.
 * The helpers at the end walk the view tree from a window's decor view, and every click is
 * followed by draining the main looper so the results of that click are in place before the next
 * assertion.
 */
package bg.fenvovio.embuilding;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.FileProvider;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/** Each screen of MainActivity, used as the app joins it, then the rules the screens rest on. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * Rebuilt by start(); every helper reads the current screen, dialogs and database through this
     * instance.
     */
    private MainActivity activity;

    /**
     * Runs before every test, ahead of any share or camera Uri the test asks FileProvider for; the
     * field is read by name through reflection, so a FileProvider without sCache makes every test
     * fail here.
     */
    @Before
    public void clearFileProviderCache() {
        // FileProvider caches its paths statically, while each test gets a new files folder.
        ReflectionHelpers.<Map<?, ?>>getStaticField(FileProvider.class, "sCache").clear();
    }

    @Test
    public void activationGateCopiesDeviceCodeAndRefusesAWrongCode() {
        start();
        // deviceCode is private, so it is called by reflection; the activation screen must show
        // this same value.
        String device = ReflectionHelpers.callInstanceMethod(activity, "deviceCode");
        assertTrue(screen().contains(device));
        click("Копирай кода на устройството");
        // The copy button must put exactly the device code, with nothing added, on the clipboard
        // as its first item.
        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals(device, clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        // A value in the dashed code shape, built from this device's own code (a device code
        // ABCD1234 would give EMB-ABCD-1234-0000-0000); the app must still reject it, so the shape
        // alone does not activate.
        type(root(), "Код за активация от Admin", "EMB-" + device.substring(0, 4) + "-" + device.substring(4) + "-0000-0000");
        click("Активирай приложението");
        assertEquals("Невалиден код", shadowOf(dialog()).getTitle());
        // A rejected code is never stored, so the next start still shows the gate.
        assertFalse(prefs("license").contains("activation_code"));
    }

    @Test
    public void aStoredWrongCodeKeepsTheGateEvenWithAPin() {
        start();
        String device = ReflectionHelpers.callInstanceMethod(activity, "deviceCode");
        // The stored device code is this phone's own, so only the activation code decides; a
        // stored PIN must not take the gate's place.
        prefs("license").edit().putString("device_code", device).putString("activation_code", "EMB-0000-0000-1234-5678").apply();
        prefs("security").edit().putString("pin", "1234").apply();
        // A second start builds a new activity, which reads these prefs when it is created.
        start();
        assertTrue(screen().contains("Въведи код за активация"));
    }

    @Test
    public void pinGateNeedsFourDigitsThenOpensHome() {
        home();
        // Resetting from settings clears the saved PIN, which brings up the screen for choosing a
        // new one.
        resetApp();
        assertTrue(screen().contains("Защита на приложението"));
        // Two digits are below the four-digit minimum: a toast is shown and nothing is written to
        // the security prefs.
        type(root(), "Нов PIN", "12");
        click("Запази PIN и влез");
        assertEquals("PIN трябва да е поне 4 цифри", ShadowToast.getTextOfLatestToast());
        assertFalse(prefs("security").contains("pin"));
        type(root(), "Нов PIN", "2468");
        click("Запази PIN и влез");
        assertEquals("2468", prefs("security").getString("pin", ""));
        assertTrue(screen().contains("AI съветник"));
    }

    @Test
    public void lockAsksForThePin() {
        home();
        // The PIN is written straight into prefs before locking, so the lock screen checks against
        // 4321.
        prefs("security").edit().putString("pin", "4321").apply();
        click("Още");
        click("Заключи приложението");
        assertTrue(screen().contains("Въведи PIN за достъп"));
        // A wrong PIN leaves the lock screen up with a toast; only the stored value opens home.
        type(root(), "PIN", "0000");
        click("Влез");
        assertEquals("Грешен PIN", ShadowToast.getTextOfLatestToast());
        type(root(), "PIN", "4321");
        click("Влез");
        assertTrue(screen().contains("AI съветник"));
    }

    @Test
    public void homeShowsTheSumsAndAdvice() {
        home();
        // Fills the database with demo data through the private seedDemoData; the sums checked
        // below rely on it.
        ReflectionHelpers.callInstanceMethod(activity, "seedDemoData", ClassParameter.from(boolean.class, true));
        // Clicking the Начало tab again redraws home, so it shows the new sums.
        click("Начало");
        String screen = screen();
        // screen() joins texts with newlines, so this matches a run of consecutive text views in
        // exactly this order.
        assertTrue(screen.contains("223.00 €\nСъбрани такси: 80.00 €\nДължими такси: 80.00 €\nРазходи: 127.00 €\nДлъжници: 2 апартамента"));
        assertTrue(screen.contains("Касата е стабилна"));
        click("Какво можем да направим?");
        assertEquals("AI съветник", shadowOf(dialog()).getTitle());
        assertTrue(shadowOf(dialog()).getMessage().toString().startsWith("Касата е стабилна, но разходите трябва да се пазят. Подходящи са дребни ремонти и консумативи до 73.00 €."));
        // Each home shortcut must reach its target: the expense dialog, checked by its title, then
        // the reminders screen, checked by its heading.
        click("Нов разход със снимка на бележка");
        assertEquals("Нов разход", shadowOf(dialog()).getTitle());
        click("Изпрати напомняния на неплатили");
        assertTrue(screen().contains("Напомняния за плащане"));
    }

    @Test
    public void feesArePaidInFullOrInPartAndReminded() {
        home();
        // An apartment's fee is the monthly fee plus the repair fund: Ап. 7 owes 30 + 10 = 40, and
        // Ап. 8 owes 25 + 5 = 30.
        db().addApartment(7, "Стоян", "0888", 30, 10);
        db().addApartment(8, "Вера", "0889", 25, 5);
        click("Такси");
        click("Генерирай месечни такси");
        assertTrue(screen().contains("Ап. 7 — Стоян"));
        // Buttons are matched in view-tree order, so index 0 is the row of Ап. 7; paying it in
        // full adds its 40 to the cash.
        clickNth("Платено", 0);
        assertEquals(40, db().cashBalance(), 0.001);
        assertTrue(screen().contains("Дължи: 0.00 € | Платено: 40.00 €"));
        clickNth("Частично", 1);
        // The comma is read as a decimal point: 12,5 pays 12.50, which leaves 30 − 12.50 = 17.50
        // due and puts the cash at 40 + 12.50 = 52.50.
        type(dialog(), "Платена сума €", "12,5");
        press(DialogInterface.BUTTON_POSITIVE);
        assertTrue(screen().contains("Дължи: 17.50 € | Платено: 12.50 €"));
        assertEquals(52.5, db().cashBalance(), 0.001);
        // Index 1 is Ап. 8; the shared reminder carries what is still owed, not the full fee.
        clickNth("Viber", 1);
        String text = shared().getStringExtra(Intent.EXTRA_TEXT);
        assertTrue(text.contains("Ап. 8") && text.contains("17.50 €"));
        // Paying in full after a part payment adds only the remainder: 52.50 + 17.50 = 70.
        clickNth("Платено", 1);
        assertEquals(70, db().cashBalance(), 0.001);
    }

    @Test
    public void apartmentsAreAddedEditedMessagedAndDeleted() {
        home();
        click("Още");
        click("Живущи / Апартаменти");
        click("Нов апартамент");
        // Only the number, name and phone are filled in, yet a 40 charge for this month exists as
        // soon as the apartment is saved.
        type(dialog(), "Номер апартамент", "5");
        type(dialog(), "Име", "Петър");
        type(dialog(), "Телефон/Viber", "0899");
        press(DialogInterface.BUTTON_POSITIVE);
        assertTrue(screen().contains("Ап. 5\nПетър\nТелефон/Viber: 0899"));
        assertEquals(40, db().sumFees(month(), false), 0.001);
        click("Редактирай");
        assertEquals("Редакция — Ап. 5", shadowOf(dialog()).getTitle());
        type(dialog(), "Номер апартамент", "6");
        // The edit dialog's name hint differs from the add dialog's "Име", and type() needs the
        // whole hint to match.
        type(dialog(), "Име на живущ / собственик", "Петър Петров");
        type(dialog(), "Месечна такса €", "50");
        press(DialogInterface.BUTTON_POSITIVE);
        assertEquals("Живущият е редактиран", ShadowToast.getTextOfLatestToast());
        assertTrue(screen().contains("Ап. 6\nПетър Петров\nТелефон/Viber: 0899\nМесечна такса: 50.00 € | Фонд ремонт: 10.00 €"));
        // The unpaid current fee follows the edit: 50 plus the kept fund of 10 gives 60.
        assertEquals(60, db().sumFees(month(), false), 0.001);
        click("Съобщение");
        assertTrue(shared().getStringExtra(Intent.EXTRA_TEXT).startsWith("Здравейте, Ап. 6 — Петър Петров"));
        click("Редактирай");
        // The edit dialog's neutral button leads to a confirmation, and that dialog's positive
        // button deletes.
        press(DialogInterface.BUTTON_NEUTRAL);
        assertEquals("Изтриване на Ап. 6", shadowOf(dialog()).getTitle());
        press(DialogInterface.BUTTON_POSITIVE);
        assertEquals(0, db().apartmentCount());
        // Deleting the apartment also removes its fee for this month.
        assertEquals(0, db().sumFees(month(), false), 0.001);
    }

    @Test
    public void cashTakesIncomeAndShowsHistory() {
        home();
        click("Каса");
        click("Нов приход");
        type(dialog(), "Описание", "Дарение");
        type(dialog(), "Сума €", "100");
        press(DialogInterface.BUTTON_POSITIVE);
        // Label and value are separate text views, so they fall on consecutive lines of screen().
        assertTrue(screen().contains("Наличност\n100.00 €"));
        assertTrue(screen().contains("Дарение\n100.00 €"));
    }

    @Test
    public void expensesAndRepairsAreStoredSharedAndListed() {
        home();
        click("Разходи");
        click("Нов разход + касова бележка");
        type(dialog(), "Описание", "Крушки");
        type(dialog(), "Сума €", "12,50");
        press(DialogInterface.BUTTON_POSITIVE);
        assertTrue(screen().contains("Крушки"));
        // The expense is taken out of the cash even though this makes the cash negative.
        assertEquals(-12.5, db().cashBalance(), 0.001);
        click("Изпрати");
        assertTrue(shared().getStringExtra(Intent.EXTRA_TEXT).startsWith("Крушки\nДата: "));
        click("Снимка");
        // Without a stored photo, the Снимка button only shows a toast.
        assertEquals("Няма добавена снимка", ShadowToast.getTextOfLatestToast());
        click("Още");
        click("Ремонти и документи");
        click("Нов ремонт + бележки");
        type(dialog(), "Име на ремонта", "Врата");
        type(dialog(), "Сума €", "80");
        type(dialog(), "Фирма/майстор", "Иванов");
        type(dialog(), "Гаранция до дата", "12.2027");
        press(DialogInterface.BUTTON_POSITIVE);
        String screen = screen();
        // The repairs screen lists only repair entries, so the earlier plain expense is absent.
        assertTrue(screen.contains("Врата") && screen.contains("Ремонт") && !screen.contains("Крушки"));
        assertTrue(screen.contains("Фирма/майстор: Иванов\nГаранция: 12.2027"));
        // The repair is charged to the cash as well: −12.50 − 80 = −92.50.
        assertEquals(-92.5, db().cashBalance(), 0.001);
    }

    @Test
    public void receiptPhotoNeedsTheCameraPermission() {
        home();
        click("Разходи");
        click("Нов разход + касова бележка");
        // The camera button sits in the dialog's own window, so the search starts from the
        // dialog's decor view.
        click(dialog().getWindow().getDecorView(), "Снимай касова бележка / ремонт");
        // The test delivers the result itself, with request code 911; the app must answer a camera
        // denial with a dialog titled Камера.
        activity.onRequestPermissionsResult(911, new String[]{Manifest.permission.CAMERA}, new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals("Камера", shadowOf(dialog()).getTitle());
    }

    @Test
    public void receiptPhotoIsTakenShownAndStored() throws Exception {
        home();
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        ResolveInfo camera = new ResolveInfo();
        camera.activityInfo = new ActivityInfo();
        camera.activityInfo.packageName = "com.example.camera";
        camera.activityInfo.name = "Camera";
        // Robolectric's package manager resolves no activity for the capture intent unless one is
        // registered like this; the test then expects the app to start the capture.
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), camera);
        click("Разходи");
        click("Нов разход + касова бележка");
        // Kept so that its positive button is pressed on this exact dialog later, whatever
        // dialog() returns by then.
        AlertDialog expense = dialog();
        type(expense, "Описание", "Бележка");
        click(expense.getWindow().getDecorView(), "Снимай касова бележка / ремонт");
        Intent capture = shadowOf(activity).getNextStartedActivity();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.getAction());
        Uri output = capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        assertTrue(output.toString().startsWith("content://bg.fenvovio.embuilding.fileprovider/receipts/receipt_"));
        // The Uri's last segment names the file in the receipts folder of the external files dir;
        // the test writes the picture there, in place of the camera app.
        File photo = new File(new File(activity.getExternalFilesDir(null), "receipts"), output.getLastPathSegment());
        try (FileOutputStream out = new FileOutputStream(photo)) {
            // A real 40×30 JPEG, so the app can decode it for the preview.
            Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        // Delivers RESULT_OK for the capture intent with no data Intent, since the photo is
        // already at the output Uri.
        shadowOf(activity).receiveResult(capture, Activity.RESULT_OK, null);
        idle();
        assertEquals("Снимката е добавена", ShadowToast.getTextOfLatestToast());
        // pendingPreview is private; a drawable on it shows that the photo was loaded into the
        // open dialog.
        assertNotNull(ReflectionHelpers.<ImageView>getField(activity, "pendingPreview").getDrawable());
        expense.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(screen().contains("Документ/снимка: добавена"));
        click("Снимка");
        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        // The stored photo opens through ACTION_VIEW with the same Uri that was given to the
        // camera.
        assertEquals(output, view.getData());
    }

    @Test
    public void reportsAreWrittenAsPdfAndShared() throws Exception {
        home();
        ReflectionHelpers.callInstanceMethod(activity, "seedDemoData", ClassParameter.from(boolean.class, true));
        click("Още");
        click("Справки PDF");
        // Buttons and file-name prefixes pair by index; the expense report's button carries the
        // current month.
        String[] buttons = {"PDF разходи — " + month(), "PDF длъжници", "PDF каса", "PDF за таблото във входа"};
        String[] files = {"razhodi_", "dlazhnici_", "kasa_", "tablo_"};
        for (int i = 0; i < buttons.length; i++) {
            click(buttons[i]);
            Intent send = shared();
            assertEquals("application/pdf", send.getType());
            Uri uri = send.getParcelableExtra(Intent.EXTRA_STREAM);
            assertTrue(uri.toString().startsWith("content://bg.fenvovio.embuilding.fileprovider/reports/" + files[i]));
            File pdf = new File(new File(activity.getExternalFilesDir(null), "reports"), uri.getLastPathSegment());
            // The PdfDocument shadow writes real PDF bytes, so PDFBox can load each file back and
            // count its pages.
            try (PDDocument doc = Loader.loadPDF(pdf)) {
                assertEquals(1, doc.getNumberOfPages());
            }
        }
        // No AlertDialog was shown at any point while the four reports were made.
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void remindersGoToDebtorsOnly() {
        home();
        ReflectionHelpers.callInstanceMethod(activity, "seedDemoData", ClassParameter.from(boolean.class, true));
        click("Още");
        click("Напомняния");
        String screen = screen();
        assertTrue(screen.contains("Ап. 2 — Мария Иванова") && screen.contains("Ап. 3 — Георги Георгиев"));
        // The trailing space keeps Ап. 1 from matching longer numbers such as Ап. 12.
        assertFalse(screen.contains("Ап. 1 ") || screen.contains("Ап. 4 "));
        click("Изпрати общ списък с неплатили");
        String all = shared().getStringExtra(Intent.EXTRA_TEXT);
        assertTrue(all.contains("Ап. 2 — Мария Иванова — 40.00 €\nАп. 3 — Георги Георгиев — 40.00 €"));
        // Index 1 is the second debtor's button, the one for Ап. 3.
        clickNth("Изпрати Viber/WhatsApp/SMS", 1);
        assertTrue(shared().getStringExtra(Intent.EXTRA_TEXT).startsWith("Здравейте, напомняме Ви, че Ап. 3 има неплатена такса"));
    }

    @Test
    public void settingsLoadSamplesResetAndDeactivate() throws Exception {
        home();
        // Reset must keep this value, and deactivation later must remove it.
        prefs("license").edit().putString("activation_code", "kept").apply();
        prefs("security").edit().putString("pin", "1234").apply();
        click("Още");
        click("Настройки");
        // One apartment is added first, so the apartment count tells cancel and confirm apart.
        db().addApartment(9, "Истински", "", 30, 10);
        click("Зареди примерни данни");
        press(DialogInterface.BUTTON_NEGATIVE);
        assertEquals(1, db().apartmentCount());
        click("Зареди примерни данни");
        press(DialogInterface.BUTTON_POSITIVE);
        assertEquals("Примерните данни са заредени", ShadowToast.getTextOfLatestToast());
        // Confirming replaces the data: there are 4 sample apartments, and Ап. 9 is gone rather
        // than added to them.
        assertEquals(4, db().apartmentCount());
        File receipts = new File(activity.getExternalFilesDir(null), "receipts");
        receipts.mkdirs();
        File photo = new File(receipts, "receipt_1.jpg");
        // A file in receipts, so the test can check that reset deletes stored photos.
        assertTrue(photo.createNewFile());
        resetApp();
        assertEquals(0, db().apartmentCount());
        assertEquals(0, db().cashBalance(), 0.001);
        assertFalse(photo.exists());
        assertFalse(prefs("security").contains("pin"));
        // Reset clears the data, photos and PIN but keeps the activation, and ends on the PIN
        // setup screen.
        assertEquals("kept", prefs("license").getString("activation_code", ""));
        assertTrue(screen().contains("Защита на приложението"));
        home();
        click("Още");
        click("Настройки");
        click("Премахни активацията от този телефон");
        press(DialogInterface.BUTTON_POSITIVE);
        // Deactivation deletes the stored code and brings the activation gate up at once.
        assertFalse(prefs("license").contains("activation_code"));
        assertTrue(screen().contains("Въведи код за активация"));
    }

    @Test
    public void versionOneDatabaseIsUpgraded() {
        // The database file is created at version 1 before any activity opens it, so opening it
        // through the app starts from version 1.
        SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(RuntimeEnvironment.getApplication().getDatabasePath("em_building.db"), null);
        old.execSQL("CREATE TABLE expenses(id INTEGER PRIMARY KEY AUTOINCREMENT, date TEXT, desc TEXT, category TEXT, amount REAL, note TEXT, repair INTEGER DEFAULT 0)");
        old.execSQL("INSERT INTO expenses(date,desc,category,amount,note) VALUES('01.01.2026','Ток','Ток',20,'')");
        old.setVersion(1);
        old.close();
        start();
        // The new row gets id 2 because the old row holds id 1, and its photo path is read back by
        // that id.
        db().addExpense("02.01.2026", "Врата", "Ремонт", 80, "", "/tmp/r.jpg", true);
        assertEquals("/tmp/r.jpg", db().expensePhoto(2));
        // 20 + 80 = 100, so the row written at version 1 survived.
        assertEquals(100, db().sumExpenses(), 0.001);
    }

    // The rules behind the screens.
    @Test
    public void adviceFollowsCashDebtAndReserve() {
        home();
        // The arguments are cash, due fees and expenses; 119.99 and 120.01 sit on either side of
        // 120 for the low-cash and unpaid-fee messages.
        assertTrue(advice(119.99, 0, 0).startsWith("Касата е ниска."));
        assertTrue(advice(200, 120.01, 0).startsWith("Има много несъбрани такси."));
        // The free amount is cash minus the named reserve: 1150 − 700 = 450.
        assertEquals("Има свободни средства около 450.00 €. Може да се мисли за малък ремонт, но оставете резерв поне 700.00 €.", advice(1150, 0, 1000));
        assertEquals("Касата е стабилна, но разходите трябва да се пазят. Подходящи са дребни ремонти и консумативи до 50.00 €.", advice(120, 72, 0));
    }

    @Test
    public void sumsAndReportsFollowTheFees() {
        home();
        MainActivity.DB db = db();
        String m = month();
        // Fees: Ап. 1 owes 30 + 10 = 40, and Ап. 2 owes 20 + 0 = 20.
        db.addApartment(1, "А", "", 30, 10);
        db.addApartment(2, "Б", "", 20, 0);
        db.generateFees(m);
        // A second run for the same month adds no fees, since the total below stays 40 + 20 = 60.
        db.generateFees(m);
        db.payFeeByApartment(m, 1);
        db.addPartialFee(2, 5, "Частична");
        // Ап. 1 is already paid, so its fee stays 40 rather than 99, which the 60 total also
        // shows.
        db.updateCurrentFeeIfUnpaid(m, 1, 99);
        db.addExpense(ReflectionHelpers.callInstanceMethod(activity, "today"), "Ток", "Ток", 15, "", "", false);
        // A repair dated 2020 counts in the cash report's expenses (15 + 7 = 22) but not in this
        // month's expense report.
        db.addExpense("01.01.2020", "Стар ремонт", "Ремонт", 7, "", "", true);
        // Collected is 40 paid in full plus 5 in part, which makes 45; due is 20 − 5 = 15 from Ап.
        // 2, the one debtor.
        assertEquals(45, db.sumFees(m, true), 0.001);
        assertEquals(60, db.sumFees(m, false), 0.001);
        assertEquals(15, db.sumDue(m), 0.001);
        assertEquals(1, db.debtors(m));
        assertEquals(0, db.debtors("другия месец"));
        assertEquals("Неплатили такси — " + m + "\n\nАп. 2 — Б — 15.00 €\n", db.debtorsReport(m));
        // Наличност 5.00 is not collected minus expenses (45 − 22 = 23), so the balance is not
        // worked out from these totals.
        assertEquals("Справка каса — " + m + "\n\nНаличност: 5.00 €\nСъбрани такси: 45.00 €\nДължими такси: 15.00 €\nРазходи: 22.00 €", db.cashReport(m));
        assertTrue(db.expenseReport(m).endsWith("\nОбщо разходи: 15.00 €\nОстатък в касата: 5.00 €"));
        assertFalse(db.expenseReport(m).contains("Стар ремонт"));
        // The board report holds the cash report, a blank line, then the debtors report.
        assertTrue(db.boardReport(m).contains(db.cashReport(m) + "\n\n" + db.debtorsReport(m)));
    }

    private void start() {
        // setup() takes the activity through create, start and resume and makes it visible, so its
        // first screen is drawn.
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /**
     * start() alone shows the activation gate on a fresh install; the private buildShellAndHome
     * then puts up the main screens without an activation code or PIN.
     */
    private void home() {
        start();
        ReflectionHelpers.callInstanceMethod(activity, "buildShellAndHome");
    }

    /**
     * Ends on the PIN setup screen, since reset clears the PIN.
     */
    private void resetApp() {
        click("Още");
        click("Настройки");
        click("Нулирай приложението");
        press(DialogInterface.BUTTON_POSITIVE);
    }

    /**
     * db and month are private fields of the activity, read by reflection.
     */
    private MainActivity.DB db() {
        return ReflectionHelpers.getField(activity, "db");
    }

    private String month() {
        return ReflectionHelpers.getField(activity, "month");
    }

    private String advice(double cash, double due, double exp) {
        return ReflectionHelpers.callInstanceMethod(activity, "aiAdvice", ClassParameter.from(double.class, cash),
                ClassParameter.from(double.class, due), ClassParameter.from(double.class, exp));
    }

    private SharedPreferences prefs(String name) {
        return RuntimeEnvironment.getApplication().getSharedPreferences(name, Context.MODE_PRIVATE);
    }

    private View root() {
        return activity.getWindow().getDecorView();
    }

    private static AlertDialog dialog() {
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private Intent shared() {
        // Takes the next started activity off Robolectric's queue, so each call checks a new
        // share; it must be a chooser wrapping ACTION_SEND.
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        return send;
    }

    private String screen() {
        StringBuilder sb = new StringBuilder();
        // Buttons and EditTexts are TextViews as well, so their texts appear too, in the
        // depth-first order that find gives.
        for (TextView v : find(root(), TextView.class)) sb.append(v.getText()).append('\n');
        return sb.toString();
    }

    private void click(String text) {
        click(root(), text);
    }

    private void clickNth(String text, int n) {
        // This path has no empty check: an index past the matches throws IndexOutOfBoundsException
        // rather than the named assertion in click.
        withText(root(), text).get(n).performClick();
        idle();
    }

    private static void click(View root, String text) {
        List<Button> views = withText(root, text);
        // When several buttons share the text, the first one in view-tree order is clicked.
        assertFalse("no " + text, views.isEmpty());
        views.get(0).performClick();
        idle();
    }

    private static void press(int which) {
        dialog().getButton(which).performClick();
        idle();
    }

    private static void type(AlertDialog dialog, String hint, String text) {
        type(dialog.getWindow().getDecorView(), hint, text);
    }

    private static void type(View root, String hint, String text) {
        // Only a hint equal to the whole text counts; the first such field gets the text, and if
        // none is found the test fails.
        for (EditText e : find(root, EditText.class)) {
            if (hint.contentEquals(e.getHint())) {
                e.setText(text);
                return;
            }
        }
        throw new AssertionError("no field " + hint);
    }

    private static List<Button> withText(View root, String text) {
        List<Button> out = new ArrayList<>();
        // Exact text only, so a label that merely contains the text is not matched.
        for (Button v : find(root, Button.class)) if (text.contentEquals(v.getText())) out.add(v);
        return out;
    }

    private static <T extends View> List<T> find(View view, Class<T> type) {
        List<T> out = new ArrayList<>();
        // Pre-order walk: a view is listed before its children, and children are listed in index
        // order.
        if (type.isInstance(view)) out.add(type.cast(view));
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) out.addAll(find(((ViewGroup) view).getChildAt(i), type));
        }
        return out;
    }

    private static void idle() {
        // Runs every task posted to the main looper, so the dialogs, toasts and redraws a click
        // causes are in place before the next check.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
