/*
 * Runs a single-screen app for managing one building entrance. It tracks apartments, monthly fees,
 * a cash ledger and expenses or repairs, all stored in a local SQLite database. Start-up passes
 * through three gates in order: a device-bound activation code, PIN creation, then PIN entry.
 * After that it builds a fixed shell (header, scrollable content, bottom nav) whose `content` area
 * every screen method clears and refills. The current month string is shared by all screens as the
 * key for fee rows and reports. The nested `DB` helper does all reads and writes, and many flows
 * write to two tables at once (fee plus cash, expense plus cash), so the cash balance follows
 * every payment and expense.
 */
package bg.fenvovio.embuilding;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.graphics.pdf.PdfDocument;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.provider.Settings;
import android.text.InputType;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import java.io.File;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Every screen method starts with `clear()` and rebuilds its views from the database, so no screen
 * keeps list data between visits; only `db`, `month` and the pending-photo fields live across
 * screens.
 */
public class MainActivity extends Activity {
    /**
     * The two request codes tell apart the camera permission callback in
     * `onRequestPermissionsResult` and the camera result in `onActivityResult`.
     */
    private static final int REQ_CAMERA_PERMISSION = 911;
    private static final int REQ_PHOTO = 910;
    private static final int NAVY = Color.rgb(9, 29, 56);
    private static final int NAVY2 = Color.rgb(18, 48, 84);
    private static final int GOLD = Color.rgb(215, 168, 74);
    private static final int BG = Color.rgb(244, 246, 250);
    private static final int GREEN = Color.rgb(31, 122, 76);
    private static final int RED = Color.rgb(175, 48, 48);
    /**
     * `month` is set once in `onCreate` and is the key for `fees.month` rows, so a session that
     * runs past a month boundary keeps using the old period. `root`, `content` and `nav` stay null
     * until `buildShell` runs, so any screen that calls `clear()` needs the shell built first.
     */
    private DB db; private String month; private LinearLayout root, content, nav;
    /**
     * Absolute path of the receipt file the camera is writing to. It is empty when no photo
     * belongs to the open expense dialog, and `onExpenseSave` stores it as is.
     */
    private String pendingPhotoPath = "";
    /**
     * Preview inside the open expense dialog. `clear()` sets it to null, so a late camera result
     * after leaving the screen shows no preview.
     */
    private ImageView pendingPreview;

    /**
     * Colours the system bars. On Android R and later it also turns off automatic fitting, so
     * every screen must pad itself with the insets helpers below or its content would go under the
     * status and navigation bars.
     */
    private void prepareSystemBars() {
        getWindow().setStatusBarColor(NAVY);
        getWindow().setNavigationBarColor(NAVY);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            getWindow().setDecorFitsSystemWindows(false);
        }
    }

    /**
     * Returns the status-bar height through the API that matches the running version, because the
     * older getter is deprecated from R on.
     */
    private int insetTop(WindowInsets insets) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) return insets.getInsets(WindowInsets.Type.systemBars()).top;
        return insets.getSystemWindowInsetTop();
    }

    /**
     * Same version split as `insetTop`, for the bottom (navigation bar) inset.
     */
    private int insetBottom(WindowInsets insets) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) return insets.getInsets(WindowInsets.Type.systemBars()).bottom;
        return insets.getSystemWindowInsetBottom();
    }

    /**
     * The listener always adds the insets to the fixed base values it captured. Repeated inset
     * dispatches therefore give the same padding instead of growing it. `requestApplyInsets`
     * forces a first dispatch, because the view is already attached when this runs.
     */
    private void applySingleScreenInsets(View v, int left, int top, int right, int bottom) {
        v.setOnApplyWindowInsetsListener((view, insets) -> {
            view.setPadding(left, top + insetTop(insets), right, bottom + insetBottom(insets));
            return insets;
        });
        v.requestApplyInsets();
    }

    /**
     * Decides which start screen to show. Activation is checked before the PIN, so a device
     * without a valid license never reaches PIN setup.
     */
    @Override public void onCreate(Bundle b) {
        super.onCreate(b);
        prepareSystemBars();
        db = new DB(this);
        // The Bulgarian full month name plus year (pattern "MMMM yyyy") is the period key.
        // `DB.expenseReport` parses it back with the same pattern and locale, so the two must stay
        // in step.
        month = new SimpleDateFormat("MMMM yyyy", new Locale("bg", "BG")).format(new Date());
        seedIfEmpty();
        if (!licenseReady()) showActivationGate();
        else if (!pinReady()) showPinGate();
        else { showUnlock(); }
    }

    /**
     * Both stored values must match: the saved device code must equal the one computed now, and
     * the saved activation code must still check out against it. If the device identifier changes,
     * the user lands back on the activation screen.
     */
    private boolean licenseReady() {
        SharedPreferences sp=getSharedPreferences("license",MODE_PRIVATE);
        String code=sp.getString("activation_code","");
        String device=sp.getString("device_code","");
        return device.equals(deviceCode()) && isValidActivationCode(code);
    }
    /**
     * Builds an 8-character code for this install from the app package and `ANDROID_ID`. A null id
     * hashes as "unknown", and any exception gives a fixed fallback code.
     */
    private String deviceCode() {
        try {
            String id=Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
            if(id==null) id="unknown";
            // `fnv1a` returns a value in the range 0 to 2^32-1, so this hash is never negative.
            long h=fnv1a("EMBUILDING|"+getPackageName()+"|"+id);
            // A value below 2^32 takes at most 7 base-36 digits. For example 1,000,000 becomes
            // "LFLS" after upper-casing, and the loop pads it to "0000LFLS".
            String s=Long.toString(Math.abs(h),36).toUpperCase(Locale.US);
            while(s.length()<8) s="0"+s;
            // After padding the string has at least 8 characters, so the last 8 are always there
            // and the result is always exactly 8 characters.
            return s.substring(s.length()-8);
        } catch(Exception e) { return "DEVICE00"; }
    }
    /**
     * FNV-1a over UTF-16 chars: XOR in each char, multiply, then mask to 32 bits. The mask keeps
     * `h` inside 32 bits between steps, so the long multiply never overflows.
     */
    private long fnv1a(String s){ long h=2166136261L; for(int i=0;i<s.length();i++){h^=(long)s.charAt(i);h=(h*16777619L)&0xffffffffL;} return h; }
    /**
     * Builds the code the user must type, in the form EMB-dddd-dddd-nnnn-nnnn. The device part is
     * the normalized device code and the number part is 8 digits taken from a hash of that device
     * code.
     */
    private String expectedActivationCode(String device){
        // Normalizing removes dashes and spaces and upper-cases the input. The `substring` calls
        // below need at least 8 characters, which `deviceCode()` always gives.
        String d=device==null?"":device.trim().toUpperCase(Locale.US).replace("-","").replace(" ","");
        String secret="LICENSE_SALT_PLACEHOLDER";
        long h=fnv1a("EMBUILDING-LICENSE-V1|"+d+"|"+secret);
        // A value modulo 100,000,000 has at most 8 digits, and %08d left-pads it with zeros. For
        // example 1234567 becomes "01234567", which is then split into "0123" and "4567".
        String t=String.format(Locale.US,"%08d",Math.abs(h)%100000000L);
        return "EMB-"+d.substring(0,4)+"-"+d.substring(4,8)+"-"+t.substring(0,4)+"-"+t.substring(4,8);
    }
    /**
     * Only spaces are stripped here, not dashes, so the typed code must keep the dash layout of
     * `expectedActivationCode`. The check always uses this device's current code.
     */
    private boolean isValidActivationCode(String code){
        if(code==null) return false;
        String c=code.trim().toUpperCase(Locale.US).replace(" ","");
        return c.equals(expectedActivationCode(deviceCode()));
    }
    /**
     * First gate. It shows the device code, lets the user copy it, and accepts the matching
     * activation code. The save step stores the device code with the activation code, and
     * `licenseReady` compares both later.
     */
    private void showActivationGate() {
        LinearLayout box=new LinearLayout(this); box.setOrientation(LinearLayout.VERTICAL); box.setPadding(38,60,38,38); box.setBackgroundColor(BG);
        ImageView logoImg = new ImageView(this); logoImg.setImageResource(R.drawable.em_building_logo_variant10); logoImg.setAdjustViewBounds(true); box.addView(logoImg,new LinearLayout.LayoutParams(150,150));
        box.addView(createText("EM Building",28,NAVY,true));
        box.addView(small("Активация на приложението • локален лиценз • €"));
        LinearLayout c=card(); c.addView(createText("Въведи код за активация",20,NAVY,true));
        c.addView(small("Този телефон има уникален код. Изпрати го към администратора, за да ти бъде генериран код за активация."));
        c.addView(label("Код на устройството")); TextView dev=createText(deviceCode(),24,GOLD,true); dev.setPadding(0,6,0,12); c.addView(dev);
        // Copies the freshly computed device code, not the text shown on screen, though the two
        // are the same value.
        Button copy=goldBtn("Копирай кода на устройството"); copy.setOnClickListener(v->{ ClipboardManager cm=(ClipboardManager)getSystemService(Context.CLIPBOARD_SERVICE); cm.setPrimaryClip(ClipData.newPlainText("EM Building device code", deviceCode())); toast("Кодът на устройството е копиран"); }); c.addView(copy);
        EditText activation=input("Код за активация от Admin"); activation.setSingleLine(true); c.addView(activation);
        Button activate=btn("Активирай приложението"); activate.setOnClickListener(v->{
            String code=activation.getText().toString().trim().toUpperCase(Locale.US);
            // A rejected code keeps the user on this screen. The dialog repeats the device code,
            // since a code is only valid for the device code it was made from.
            if(!isValidActivationCode(code)){ dialog("Невалиден код","Кодът не е валиден за този телефон. Провери дали е генериран за код на устройство: "+deviceCode()); return; }
            // The device code is saved alongside the activation code so `licenseReady` can spot
            // that the device identity changed. `activated_at` is written but never read in this
            // class.
            getSharedPreferences("license",MODE_PRIVATE).edit().putString("activation_code",code).putString("device_code",deviceCode()).putLong("activated_at",System.currentTimeMillis()).apply();
            toast("Приложението е активирано");
            // After activation the flow goes on to whichever PIN step is still missing.
            if(!pinReady()) showPinGate(); else showUnlock();
        }); c.addView(activate); box.addView(c); setContentView(box);
        applySingleScreenInsets(box,38,60,38,38);
    }
    /**
     * A PIN counts as set when the key exists at all. Reset clears the whole "security" store,
     * which sends the user back to PIN creation.
     */
    private boolean pinReady(){ return getSharedPreferences("security",MODE_PRIVATE).contains("pin"); }
    /**
     * Second gate: creating the PIN. It is accepted only at 4 or more characters after trimming,
     * then the main shell opens right away without asking for the PIN again.
     */
    private void showPinGate(){
        LinearLayout box=new LinearLayout(this); box.setOrientation(LinearLayout.VERTICAL); box.setPadding(38,60,38,38); box.setBackgroundColor(BG);
        ImageView logoImg = new ImageView(this); logoImg.setImageResource(R.drawable.em_building_logo_variant10); logoImg.setAdjustViewBounds(true); box.addView(logoImg,new LinearLayout.LayoutParams(150,150)); box.addView(createText("EM Building",28,NAVY,true));
        box.addView(small("Домоуправителски печат • локални данни • €"));
        LinearLayout c=card(); c.addView(createText("Защита на приложението",20,NAVY,true));
        c.addView(small("Създай PIN код. Данните за входа, таксите, касата, бележките и ремонтите остават локално в телефона."));
        EditText pin=input("Нов PIN"); pin.setInputType(InputType.TYPE_CLASS_NUMBER|InputType.TYPE_TEXT_VARIATION_PASSWORD); c.addView(pin);
        // The PIN is saved with `apply()`, which writes in the background. The shell is built at
        // once either way.
        Button save=btn("Запази PIN и влез"); save.setOnClickListener(v->{ String p=pin.getText().toString().trim(); if(p.length()<4){toast("PIN трябва да е поне 4 цифри");return;} getSharedPreferences("security",MODE_PRIVATE).edit().putString("pin",p).apply(); buildShellAndHome(); }); c.addView(save);
        box.addView(c); setContentView(box);
        applySingleScreenInsets(box,38,60,38,38);
    }
    /**
     * Unlock screen, shown at each start once activated and also by the lock button. It replaces
     * the whole content view, so the shell and its views are built again after a correct PIN.
     */
    private void showUnlock(){
        LinearLayout box=new LinearLayout(this); box.setOrientation(LinearLayout.VERTICAL); box.setPadding(38,70,38,38); box.setBackgroundColor(BG);
        ImageView logoImg = new ImageView(this); logoImg.setImageResource(R.drawable.em_building_logo_variant10); logoImg.setAdjustViewBounds(true); box.addView(logoImg,new LinearLayout.LayoutParams(150,150)); box.addView(createText("EM Building",28,NAVY,true)); box.addView(small("Въведи PIN за достъп"));
        // Compares the trimmed input with the saved PIN as plain strings. A missing key reads as
        // "", which never matches a non-empty entry.
        LinearLayout c=card(); EditText pin=input("PIN"); pin.setInputType(InputType.TYPE_CLASS_NUMBER|InputType.TYPE_TEXT_VARIATION_PASSWORD); c.addView(pin); Button enter=btn("Влез"); enter.setOnClickListener(v->{ String saved=getSharedPreferences("security",MODE_PRIVATE).getString("pin",""); if(saved.equals(pin.getText().toString().trim()))buildShellAndHome(); else toast("Грешен PIN"); }); c.addView(enter); box.addView(c); setContentView(box);
        applySingleScreenInsets(box,38,70,38,38);
    }
    private void buildShellAndHome(){ buildShell(); showHome(); }
    /**
     * Builds the persistent layout of header, scrolling `content` and bottom `nav`, then sets it
     * as the content view. Screen methods only swap the children of `content`, so the header and
     * nav stay put between screens.
     */
    private void buildShell() {
        root=new LinearLayout(this); root.setOrientation(LinearLayout.VERTICAL); root.setBackgroundColor(BG);
        LinearLayout head=new LinearLayout(this); head.setOrientation(LinearLayout.HORIZONTAL); head.setPadding(18,14,18,14); head.setGravity(Gravity.CENTER_VERTICAL); head.setBackgroundColor(NAVY);
        ImageView appIcon=new ImageView(this); appIcon.setImageResource(R.drawable.em_building_logo_variant10); appIcon.setAdjustViewBounds(true); head.addView(appIcon,new LinearLayout.LayoutParams(64,64)); LinearLayout headTexts=new LinearLayout(this); headTexts.setOrientation(LinearLayout.VERTICAL); headTexts.setPadding(12,0,0,0); headTexts.addView(createText("EM Building",23,Color.WHITE,true)); headTexts.addView(createText("Домоуправител • такси • каса • ремонти • €",13,Color.WHITE,false)); head.addView(headTexts,new LinearLayout.LayoutParams(0,ViewGroup.LayoutParams.WRAP_CONTENT,1f));
        content=new LinearLayout(this); content.setOrientation(LinearLayout.VERTICAL); content.setPadding(16,16,16,16); ScrollView scroll=new ScrollView(this); scroll.addView(content);
        nav=new LinearLayout(this); nav.setOrientation(LinearLayout.HORIZONTAL); nav.setBackgroundColor(Color.WHITE); nav.setPadding(6,6,6,6);
        root.addView(head); root.addView(scroll,new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,0,1f)); root.addView(nav); setContentView(root);
        // Adds the top inset to the header padding and the bottom inset to the nav padding, always
        // from fixed base values, so edge-to-edge mode does not hide either bar.
        root.setOnApplyWindowInsetsListener((view,insets)->{ int top=insetTop(insets); int bottom=insetBottom(insets); head.setPadding(18,14+top,18,14); nav.setPadding(6,6,6,6+bottom); return insets; });
        root.requestApplyInsets();
        // Every nav button takes an equal share of the width (weight 1). The Expenses tab shows
        // all expenses, not only repairs.
        addNav("Начало",v->showHome()); addNav("Такси",v->showFees()); addNav("Каса",v->showCash()); addNav("Разходи",v->showExpenses(false)); addNav("Още",v->showMore());
    }
    private void addNav(String t,View.OnClickListener l){Button b=new Button(this); b.setAllCaps(false); b.setText(t); b.setTextSize(12); b.setTextColor(NAVY); b.setOnClickListener(l); nav.addView(b,new LinearLayout.LayoutParams(0,ViewGroup.LayoutParams.WRAP_CONTENT,1f));}
    /**
     * Besides removing views, drops any photo still pending from an abandoned expense dialog, so
     * it cannot be saved with a later expense.
     */
    private void clear(){content.removeAllViews();pendingPhotoPath="";pendingPreview=null;}
    private TextView createText(String t,int s,int c,boolean bold){TextView v=new TextView(this); v.setText(t); v.setTextSize(s); v.setTextColor(c); if(bold)v.setTypeface(null,Typeface.BOLD); return v;}
    private TextView heading(String s){TextView t=createText(s,21,NAVY,true); t.setPadding(0,0,0,12); return t;}
    private TextView small(String s){TextView t=createText(s,14,Color.rgb(65,70,78),false); t.setPadding(0,4,0,4); return t;}
    private TextView label(String s){TextView t=createText(s,13,Color.rgb(90,95,105),true); t.setPadding(0,8,0,2); return t;}
    private LinearLayout card(){LinearLayout c=new LinearLayout(this); c.setOrientation(LinearLayout.VERTICAL); c.setPadding(18,18,18,18); GradientDrawable g=new GradientDrawable(); g.setColor(Color.WHITE); g.setCornerRadius(22); c.setBackground(g); LinearLayout.LayoutParams p=new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT); p.setMargins(0,0,0,14); c.setLayoutParams(p); return c;}
    private Button btn(String s){Button b=new Button(this); b.setAllCaps(false); b.setText(s); b.setTextColor(Color.WHITE); b.setBackgroundColor(NAVY); return b;}
    private Button goldBtn(String s){Button b=btn(s); b.setTextColor(NAVY); b.setBackgroundColor(GOLD); return b;}
    /**
     * Always uses a dot decimal and two places, e.g. 12.5 becomes "12.50 €", whatever the device
     * locale.
     */
    private String money(double x){return String.format(Locale.US,"%.2f €",x);}

    /**
     * Gathers the dashboard figures once, then passes the same values to both the summary card and
     * the advice card, so the two always agree.
     */
    private void showHome(){clear(); content.addView(heading("Начало")); double cash=db.cashBalance(), collected=db.sumFees(month,true), due=db.sumDue(month), exp=db.sumExpenses(); int debtors=db.debtors(month);
        LinearLayout c=card(); c.addView(createText("Вход А — ул. Примерна 1",18,NAVY,true)); c.addView(small("Период: "+month)); c.addView(bigMetric("Каса",money(cash),GOLD)); c.addView(rowText("Събрани такси",money(collected))); c.addView(rowText("Дължими такси",money(due))); c.addView(rowText("Разходи",money(exp))); c.addView(rowText("Длъжници",debtors+" апартамента")); content.addView(c);
        // The advice text is worked out from the same cash, due and expense figures shown above;
        // the button gets those values at build time.
        LinearLayout ai=card(); ai.addView(createText("AI съветник",18,NAVY,true)); ai.addView(small(aiAdvice(cash,due,exp))); Button what=goldBtn("Какво можем да направим?"); what.setOnClickListener(new HomeClickListener(this,cash,due,exp)); ai.addView(what); content.addView(ai);
        // The PDF button reports on the current `month` period; the photo button opens the general
        // expense dialog, not the repair one.
        LinearLayout actions=card(); actions.addView(createText("Бързи действия",18,NAVY,true)); Button reminders=btn("Изпрати напомняния на неплатили"); reminders.setOnClickListener(v->showReminders()); actions.addView(reminders); Button pdf=btn("PDF справка за разходи"); pdf.setOnClickListener(v->sharePdf("Справка за разходи",db.expenseReport(month),"razhodi")); actions.addView(pdf); Button photo=btn("Нов разход със снимка на бележка"); photo.setOnClickListener(v->expenseDialog(false)); actions.addView(photo); content.addView(actions);}
    /**
     * Repeats the advice for the given figures in a dialog and adds a fixed note about keeping a
     * reserve.
     */
    void onAdviceClick(double cash,double due,double exp,View v){dialog("AI съветник",aiAdvice(cash,due,exp)+"\n\nПрепоръка: оставяй резерв поне за 1–2 месеца постоянни разходи.");}
    private View bigMetric(String name,String value,int color){LinearLayout box=new LinearLayout(this); box.setOrientation(LinearLayout.VERTICAL); box.setPadding(0,14,0,10); box.addView(createText(name,14,Color.DKGRAY,true)); box.addView(createText(value,32,color,true)); return box;}
    private View rowText(String a,String b){TextView t=small(a+": "+b); t.setPadding(0,5,0,5); return t;}
    /**
     * Rules are checked in order and the first match wins. Reserve is the larger of 150 and 70% of
     * all-time expenses. Example: cash 500, due 100, expenses 200 gives reserve 150 and free 350.
     * Cash is not under 120, due is not over 300, free is over 300, so the third message is shown.
     */
    private String aiAdvice(double cash,double due,double exp){double reserve=Math.max(150,exp*0.7); double free=cash-reserve;
        // Low cash comes before everything else, even when no fees are outstanding.
        if(cash<120)return "Касата е ниска. Не започвайте ремонт. Първо съберете неплатените такси и пазете резерв за ток, почистване и аварии.";
        // The outstanding-fee rule compares with 60% of cash. For example, cash 200 with 130 due
        // triggers it, since 130 > 120.
        if(due>cash*0.6)return "Има много несъбрани такси. Първо изпратете напомняния и справка за длъжници, преди да планирате нов ремонт.";
        if(free>300)return "Има свободни средства около "+money(free)+". Може да се мисли за малък ремонт, но оставете резерв поне "+money(reserve)+".";
        // Fallback branch. Free funds can be negative here, so the suggested limit never drops
        // below 50. For example, cash 400 with expenses 600 gives reserve 420 and free -20, so the
        // text shows 50.00 €.
        return "Касата е стабилна, но разходите трябва да се пазят. Подходящи са дребни ремонти и консумативи до "+money(Math.max(50,free))+".";}
    /**
     * `apartmentsWithFees` creates any missing fee rows for the month before the query, so a newly
     * added apartment shows up at once. Columns are fee id, apt number, name, due, paid. The
     * amount left is clamped at 0, so overpayment still shows as paid.
     */
    private void showFees(){clear(); content.addView(heading("Такси — "+month)); LinearLayout top=card(); Button add=goldBtn("Добави апартамент"); add.setOnClickListener(v->addApartmentDialog()); Button gen=btn("Генерирай месечни такси"); gen.setOnClickListener(v->{db.generateFees(month); showFees();}); top.addView(add); top.addView(gen); content.addView(top); Cursor cur=db.apartmentsWithFees(month); while(cur.moveToNext()){int feeId=cur.getInt(0), apt=cur.getInt(1); String name=cur.getString(2); double due=cur.getDouble(3), paid=cur.getDouble(4), left=Math.max(0,due-paid); LinearLayout c=card(); c.addView(createText("Ап. "+apt+" — "+name,17,NAVY,true)); c.addView(small("Дължи: "+money(left)+" | Платено: "+money(paid))); c.addView(createText(left<=0?"Платено":"Неплатено",14,left<=0?GREEN:RED,true)); LinearLayout row=new LinearLayout(this); row.setOrientation(LinearLayout.HORIZONTAL); Button pay=btn("Платено"); pay.setOnClickListener(new FeesClickListener(this,feeId,due,apt)); Button part=btn("Частично"); part.setOnClickListener(v->partialPayDialog(feeId,apt)); Button remind=btn("Viber"); remind.setOnClickListener(new FeeItemClickListener(this,apt,name,left)); row.addView(pay,new LinearLayout.LayoutParams(0,ViewGroup.LayoutParams.WRAP_CONTENT,1)); row.addView(part,new LinearLayout.LayoutParams(0,ViewGroup.LayoutParams.WRAP_CONTENT,1)); row.addView(remind,new LinearLayout.LayoutParams(0,ViewGroup.LayoutParams.WRAP_CONTENT,1)); c.addView(row); content.addView(c);} cur.close();}
    /**
     * Sets the fee to fully paid and books the difference in cash, then redraws the list so the
     * status and totals update.
     */
    void onFeePaidClick(int feeId,double due,int apt,View v){db.payFee(feeId,due,"Такса Ап. "+apt); showFees();}
    void onFeeReminderClick(int apt,String name,double left,View v){shareText("Напомняне",reminderText(apt,name,left));}
    /**
     * A blank or non-numeric amount parses to 0 and still runs the update and inserts a zero cash
     * row.
     */
    private void partialPayDialog(int feeId,int apt){LinearLayout l=form(); EditText amount=input("Платена сума €"); l.addView(amount); new AlertDialog.Builder(this).setTitle("Частично плащане — Ап. "+apt).setView(l).setPositiveButton("Запази",(d,w)->{double a=parseD(amount.getText().toString()); db.addPartialFee(feeId,a,"Частична такса Ап. "+apt); showFees();}).setNegativeButton("Отказ",null).show();}
    /**
     * Reminder text always names the current `month` period, whatever the fee row it is built for.
     */
    private String reminderText(int apt,String name,double amount){return "Здравейте, напомняме Ви, че Ап. "+apt+" има неплатена такса вход за "+month+": "+money(amount)+".\nПадеж: 10-то число на месеца.\nМоля, заплатете при първа възможност.\nПоздрави, домоуправителят.";}
    /**
     * The collected-fees line covers only the current month, but the expense line and the balance
     * cover all time. The history shows at most the 80 newest cash rows, green for zero or
     * positive amounts and red for negative ones.
     */
    private void showCash(){clear(); content.addView(heading("Каса")); LinearLayout c=card(); c.addView(createText("Наличност",16,NAVY,true)); c.addView(createText(money(db.cashBalance()),34,GOLD,true)); c.addView(small("Приходи такси: "+money(db.sumFees(month,true)))); c.addView(small("Разходи: "+money(db.sumExpenses()))); content.addView(c); LinearLayout actions=card(); Button income=btn("Нов приход"); income.setOnClickListener(v->cashDialog(true)); Button expense=btn("Нов разход"); expense.setOnClickListener(v->expenseDialog(false)); Button pdf=goldBtn("PDF справка каса"); pdf.setOnClickListener(v->sharePdf("Справка каса",db.cashReport(month),"kasa")); actions.addView(income); actions.addView(expense); actions.addView(pdf); content.addView(actions); content.addView(small("История")); Cursor cur=db.cashHistory(); while(cur.moveToNext()){LinearLayout r=card(); r.addView(small(cur.getString(1)+" • "+cur.getString(2))); r.addView(createText(money(cur.getDouble(3)),18,cur.getDouble(3)>=0?GREEN:RED,true)); content.addView(r);} cur.close();}
    /**
     * With `repairsOnly` the list holds only rows flagged as repairs, and the PDF file gets a
     * different base name, but the report body is the month's full expense report either way.
     * Columns are id, date, desc, category, amount, note, photo path.
     */
    private void showExpenses(boolean repairsOnly){clear(); content.addView(heading(repairsOnly?"Ремонти и документи":"Разходи")); LinearLayout top=card(); Button add=goldBtn(repairsOnly?"Нов ремонт + бележки":"Нов разход + касова бележка"); add.setOnClickListener(v->expenseDialog(repairsOnly)); top.addView(add); Button rep=btn("PDF справка за месеца"); rep.setOnClickListener(v->sharePdf("Справка",db.expenseReport(month),repairsOnly?"remonti":"razhodi")); top.addView(rep); content.addView(top); Cursor cur=db.expenses(repairsOnly); while(cur.moveToNext()){int id=cur.getInt(0); LinearLayout c=card(); c.addView(createText(cur.getString(2),17,NAVY,true)); c.addView(small(cur.getString(1)+" • "+cur.getString(3)+" • "+money(cur.getDouble(4)))); String note=cur.getString(5), path=cur.getString(6); if(note!=null&&!note.isEmpty()) c.addView(small(note)); if(path!=null&&path.length()>0) c.addView(small("Документ/снимка: добавена")); LinearLayout row=new LinearLayout(this); row.setOrientation(LinearLayout.HORIZONTAL); Button share=btn("Изпрати"); String cap=cur.getString(2)+"\nДата: "+cur.getString(1)+"\nСума: "+money(cur.getDouble(4))+"\nКатегория: "+cur.getString(3)+"\n"+note; share.setOnClickListener(v->shareText("Разход/ремонт",cap)); Button open=btn("Снимка"); open.setOnClickListener(v->openPhoto(id)); row.addView(share,new LinearLayout.LayoutParams(0,ViewGroup.LayoutParams.WRAP_CONTENT,1)); row.addView(open,new LinearLayout.LayoutParams(0,ViewGroup.LayoutParams.WRAP_CONTENT,1)); c.addView(row); content.addView(c);} cur.close();}
    
    /**
     * Secondary menu. The advice entry just opens Home, where the advice card is.
     */
    private void showMore(){clear();content.addView(heading("Още"));
        Button a=btn("Живущи / Апартаменти"); a.setOnClickListener(v->showResidents());
        Button r=btn("Ремонти и документи"); r.setOnClickListener(v->showExpenses(true));
        Button s=btn("Справки PDF"); s.setOnClickListener(v->showReports());
        Button n=btn("Напомняния"); n.setOnClickListener(v->showReminders());
        Button ai=btn("AI съветник"); ai.setOnClickListener(v->showHome());
        Button settings=goldBtn("Настройки"); settings.setOnClickListener(v->showSettings());
        // Locking only swaps to the unlock screen. Data stays loaded in `db`, and a correct PIN
        // rebuilds the shell.
        Button lock=btn("Заключи приложението"); lock.setOnClickListener(v->showUnlock());
        content.addView(a);content.addView(r);content.addView(s);content.addView(n);content.addView(ai);content.addView(settings);content.addView(lock);}
    /**
     * Settings screen: resetting data, loading demo data, and removing activation, each behind its
     * own confirmation.
     */
    private void showSettings(){
        clear();
        content.addView(heading("Настройки"));
        LinearLayout info=card();
        info.addView(createText("Данни",18,NAVY,true));
        info.addView(small("Приложението работи локално. От тук можеш да нулираш всичко, ако искаш чист старт без примерни данни."));
        Button reset=btn("Нулирай приложението");
        reset.setOnClickListener(v->confirmResetApp());
        info.addView(reset);
        Button demo=goldBtn("Зареди примерни данни");
        // Demo loading runs with `force`, so it first wipes all four tables and then inserts the
        // sample set.
        demo.setOnClickListener(v->new AlertDialog.Builder(this)
                .setTitle("Примерни данни")
                .setMessage("Всички апартаменти, такси, каса, разходи и ремонти ще бъдат заменени с примерни данни. Да продължа ли?")
                .setPositiveButton("Зареди",(d,w)->{seedDemoData(true);toast("Примерните данни са заредени");showHome();})
                .setNegativeButton("Отказ",null)
                .show());
        info.addView(demo);
        info.addView(small("Активация: активирано устройство "+deviceCode()));
        Button deactivate=btn("Премахни активацията от този телефон");
        deactivate.setOnClickListener(v->confirmDeactivateLicense());
        info.addView(deactivate);
        content.addView(info);
    }
    /**
     * Clears only the "license" store. Data and PIN stay, but the activation gate appears at once
     * and again at every start until a new code is entered.
     */
    private void confirmDeactivateLicense(){
        new AlertDialog.Builder(this)
                .setTitle("Премахване на активацията")
                .setMessage("Това ще изтрие само лицензния код от телефона. Данните няма да се трият, но приложението ще поиска нов код за активация. Да продължа ли?")
                .setPositiveButton("Премахни",(d,w)->{
                    // `clear()` drops the device code together with the activation code, so
                    // `licenseReady` fails until the user activates again.
                    getSharedPreferences("license",MODE_PRIVATE).edit().clear().apply();
                    toast("Активацията е премахната");
                    showActivationGate();
                })
                .setNegativeButton("Отказ",null)
                .show();
    }
    /**
     * Erases the database tables, receipt photos, report PDFs and the PIN, but keeps the license.
     * The user goes straight to PIN creation.
     */
    private void confirmResetApp(){
        new AlertDialog.Builder(this)
                .setTitle("Нулиране на приложението")
                .setMessage("Ще бъдат изтрити всички апартаменти, такси, каса, разходи, ремонти, снимки и PIN. Активацията остава запазена. Да продължа ли?")
                .setPositiveButton("Да, нулирай",(d,w)->{
                    // The database is cleared before the files are deleted. Expense rows that
                    // point at the deleted receipts are gone by then.
                    db.clearAll();
                    deleteAppFiles("receipts");
                    deleteAppFiles("reports");
                    // Removing the PIN makes `pinReady()` false, which is why the next screen is
                    // PIN creation rather than unlock.
                    getSharedPreferences("security",MODE_PRIVATE).edit().clear().apply();
                    toast("Данните са нулирани. Активацията е запазена.");
                    showPinGate();
                })
                .setNegativeButton("Отказ",null)
                .show();
    }
    /**
     * Deletes only the plain files directly inside the folder in app-specific external storage.
     * `listFiles` gives null for a missing folder, and that case and any exception are skipped
     * quietly.
     */
    private void deleteAppFiles(String folder){
        try{File dir=new File(getExternalFilesDir(null),folder); File[] files=dir.listFiles(); if(files!=null) for(File f:files) f.delete();}catch(Exception ignored){}
    }
    /**
     * Lists apartments ordered by number. Columns are id, apt, name, phone, fee, repair fee. The
     * edit button takes the row's current values, so the edit dialog opens pre-filled without
     * another query.
     */
    private void showResidents(){clear();content.addView(heading("Апартаменти и живущи"));Button add=goldBtn("Нов апартамент");add.setOnClickListener(v->addApartmentDialog());content.addView(add);Cursor cur=db.apartments();while(cur.moveToNext()){int id=cur.getInt(0),apt=cur.getInt(1);String name=cur.getString(2);String phone=cur.getString(3);double fee=cur.getDouble(4),repair=cur.getDouble(5);LinearLayout c=card();c.addView(createText("Ап. "+apt,17,NAVY,true));c.addView(small(name));c.addView(small("Телефон/Viber: "+phone));c.addView(small("Месечна такса: "+money(fee)+" | Фонд ремонт: "+money(repair)));LinearLayout row=new LinearLayout(this);row.setOrientation(LinearLayout.HORIZONTAL);Button edit=btn("Редактирай");edit.setOnClickListener(new ResidentsClickListener(this,id,apt,name,phone,fee,repair));Button msg=btn("Съобщение");msg.setOnClickListener(v->shareText("Съобщение до Ап. "+apt,"Здравейте, Ап. "+apt+" — "+name+",\n"));row.addView(edit,new LinearLayout.LayoutParams(0,ViewGroup.LayoutParams.WRAP_CONTENT,1));row.addView(msg,new LinearLayout.LayoutParams(0,ViewGroup.LayoutParams.WRAP_CONTENT,1));c.addView(row);content.addView(c);}cur.close();}
    /**
     * Passes a row's stored values straight into the pre-filled edit dialog.
     */
    void onEditResidentClick(int id,int apt,String name,String phone,double fee,double repair,View v){editApartmentDialog(id,apt,name,phone,fee,repair);}
    /**
     * Every report here is built for the current `month` period, and each one gets its own file
     * base name in the reports folder.
     */
    private void showReports(){clear();content.addView(heading("Справки"));Button e=btn("PDF разходи — "+month);e.setOnClickListener(v->sharePdf("Справка за разходи",db.expenseReport(month),"razhodi"));Button d=btn("PDF длъжници");d.setOnClickListener(v->sharePdf("Справка за длъжници",db.debtorsReport(month),"dlazhnici"));Button k=btn("PDF каса");k.setOnClickListener(v->sharePdf("Каса",db.cashReport(month),"kasa"));Button board=goldBtn("PDF за таблото във входа");board.setOnClickListener(v->sharePdf("Справка за табло",db.boardReport(month),"tablo"));content.addView(e);content.addView(d);content.addView(k);content.addView(board);}
    /**
     * Shows only apartments with something left to pay. Rows where paid reaches or passes due are
     * skipped, matching the `due>paid` filter of the combined list.
     */
    private void showReminders(){clear();content.addView(heading("Напомняния за плащане"));Button all=goldBtn("Изпрати общ списък с неплатили");all.setOnClickListener(v->shareText("Неплатили",db.debtorsReport(month)));content.addView(all);Cursor cur=db.apartmentsWithFees(month);while(cur.moveToNext()){int apt=cur.getInt(1);String name=cur.getString(2);double left=Math.max(0,cur.getDouble(3)-cur.getDouble(4));if(left<=0)continue;LinearLayout c=card();c.addView(createText("Ап. "+apt+" — "+name,17,NAVY,true));c.addView(small("Дължи: "+money(left)));Button b=btn("Изпрати Viber/WhatsApp/SMS");b.setOnClickListener(v->shareText("Напомняне",reminderText(apt,name,left)));c.addView(b);content.addView(c);}cur.close();}

    /**
     * Defaults to a 30 monthly fee and a 10 repair fund. Bad numbers parse to 0, including the
     * apartment number. After the insert it creates the current month's fee row at once, with due
     * = fee + repair fund (40 with the defaults).
     */
    private void addApartmentDialog(){LinearLayout l=form(); EditText apt=input("Номер апартамент"), name=input("Име"), phone=input("Телефон/Viber"), fee=input("Месечна такса €"); fee.setText("30"); EditText repair=input("Фонд ремонт €"); repair.setText("10"); l.addView(apt); l.addView(name); l.addView(phone); l.addView(fee); l.addView(repair); new AlertDialog.Builder(this).setTitle("Нов апартамент").setView(l).setPositiveButton("Запази",(d,w)->{db.addApartment(parseI(apt.getText().toString()),name.getText().toString(),phone.getText().toString(),parseD(fee.getText().toString()),parseD(repair.getText().toString()));db.generateFees(month);showResidents();}).setNegativeButton("Отказ",null).show();}
    /**
     * Pre-fills from the list row's values with fees formatted to two decimals. The neutral button
     * asks before deleting and never deletes directly.
     */
    private void editApartmentDialog(int id,int oldApt,String oldName,String oldPhone,double oldFee,double oldRepair){
        LinearLayout l=form();
        EditText apt=input("Номер апартамент"); apt.setText(""+oldApt);
        EditText name=input("Име на живущ / собственик"); name.setText(oldName==null?"":oldName);
        EditText phone=input("Телефон/Viber"); phone.setText(oldPhone==null?"":oldPhone);
        EditText fee=input("Месечна такса €"); fee.setText(String.format(Locale.US,"%.2f",oldFee));
        EditText repair=input("Фонд ремонт €"); repair.setText(String.format(Locale.US,"%.2f",oldRepair));
        l.addView(apt);l.addView(name);l.addView(phone);l.addView(fee);l.addView(repair);
        AlertDialog.Builder b=new AlertDialog.Builder(this).setTitle("Редакция — Ап. "+oldApt).setView(l);
        b.setPositiveButton("Запази",new EditApartmentDialogClickListener(this,fee,repair,id,apt,name,phone));
        b.setNeutralButton("Изтрий",(d,w)->confirmDeleteApartment(id,oldApt));
        b.setNegativeButton("Отказ",null).show();
    }
    /**
     * Reads the edited values at save time from the same EditText objects the dialog shows.
     */
    void onEditApartmentSave(EditText fee,EditText repair,int id,EditText apt,EditText name,EditText phone,DialogInterface d,int w){
        double newFee=parseD(fee.getText().toString());
        double newRep=parseD(repair.getText().toString());
        db.updateApartment(id,parseI(apt.getText().toString()),name.getText().toString(),phone.getText().toString(),newFee,newRep);
        // Only a current-month fee with nothing paid yet gets the new total. For example, fee 35
        // plus repair 10 sets due to 45, while a partly paid row keeps its old due.
        db.updateCurrentFeeIfUnpaid(month,id,newFee+newRep);
        toast("Живущият е редактиран"); showResidents();
    }
    /**
     * Deleting removes the apartment and all its fee rows, but the cash entries from its past
     * payments stay in the ledger.
     */
    private void confirmDeleteApartment(int id,int apt){
        new AlertDialog.Builder(this)
                .setTitle("Изтриване на Ап. "+apt)
                .setMessage("Да се изтрие ли апартаментът/живущият? Историята на таксите за него също ще бъде премахната.")
                .setPositiveButton("Изтрий",(d,w)->{db.deleteApartment(id);toast("Апартаментът е изтрит");showResidents();})
                .setNegativeButton("Отказ",null).show();
    }
    /**
     * The sign comes from the flag: an expense is stored as a negative amount. An unparseable
     * amount becomes 0 but is still recorded.
     */
    private void cashDialog(boolean positive){LinearLayout l=form(); EditText desc=input("Описание"), amount=input("Сума €"); l.addView(desc); l.addView(amount); new AlertDialog.Builder(this).setTitle(positive?"Нов приход":"Нов разход").setView(l).setPositiveButton("Запази",(d,w)->{db.addCash(today(),desc.getText().toString(),parseD(amount.getText().toString())*(positive?1:-1)); showCash();}).setNegativeButton("Отказ",null).show();}
    /**
     * Resets the pending photo and makes a new preview view for this dialog. The contractor and
     * warranty fields exist in both modes but are only added to the form for repairs.
     */
    private void expenseDialog(boolean repair){pendingPhotoPath=""; LinearLayout l=form(); EditText desc=input(repair?"Име на ремонта":"Описание"), cat=input("Категория"); cat.setText(repair?"Ремонт":"Разход"); EditText amount=input("Сума €"); EditText contractor=input("Фирма/майстор"); EditText warranty=input("Гаранция до дата"); EditText note=input("Бележка / документ / описание"); l.addView(desc); l.addView(cat); l.addView(amount); if(repair){l.addView(contractor); l.addView(warranty);} l.addView(note); Button photo=goldBtn("Снимай касова бележка / ремонт"); pendingPreview=new ImageView(this); pendingPreview.setAdjustViewBounds(true); pendingPreview.setMaxHeight(280); photo.setOnClickListener(v->capturePhoto()); l.addView(photo); l.addView(pendingPreview); new AlertDialog.Builder(this).setTitle(repair?"Нов ремонт":"Нов разход").setView(l).setPositiveButton("Запази",new ExpenseDialogClickListener(this,amount,note,repair,contractor,warranty,desc,cat)).setNegativeButton("Отказ",null).show();}
    /**
     * Writes the expense and a matching negative cash row with the same date, description and
     * amount, so the cash balance falls by every expense. For repairs the contractor and warranty
     * are added to the note, and the pending photo path is stored as given.
     */
    void onExpenseSave(EditText amount,EditText note,boolean repair,EditText contractor,EditText warranty,EditText desc,EditText cat,DialogInterface d,int w){double a=parseD(amount.getText().toString()); String fullNote=note.getText().toString(); if(repair) fullNote += "\nФирма/майстор: "+contractor.getText().toString()+"\nГаранция: "+warranty.getText().toString(); db.addExpense(today(),desc.getText().toString(),cat.getText().toString(),a,fullNote,pendingPhotoPath,repair); db.addCash(today(),desc.getText().toString(),-a); showExpenses(repair);}
    private LinearLayout form(){LinearLayout l=new LinearLayout(this); l.setOrientation(LinearLayout.VERTICAL); l.setPadding(16,8,16,0); return l;}
    private EditText input(String h){EditText e=new EditText(this); e.setHint(h); e.setSingleLine(false); e.setTextColor(Color.BLACK); e.setHintTextColor(Color.GRAY); return e;}
    /**
     * Any parse failure, including empty input, gives 0 rather than an error.
     */
    private int parseI(String s){try{return Integer.parseInt(s.trim());}catch(Exception e){return 0;}}
    /**
     * Accepts a comma decimal separator, so "12,50" becomes 12.5. Anything unparseable becomes 0.
     */
    private double parseD(String s){try{return Double.parseDouble(s.replace(",",".").trim());}catch(Exception e){return 0;}}
    /**
     * The dd.MM.yyyy pattern matters: `DB.expenseReport` takes the text from the fourth character
     * on (MM.yyyy) to filter by month.
     */
    private String today(){return new SimpleDateFormat("dd.MM.yyyy",Locale.US).format(new Date());}
    private void dialog(String t,String m){new AlertDialog.Builder(this).setTitle(t).setMessage(m).setPositiveButton("OK",null).show();}
    private void toast(String s){Toast.makeText(this,s,Toast.LENGTH_SHORT).show();}
    /**
     * Sends plain text through the system chooser, so the user picks the target app each time.
     */
    private void shareText(String subject,String text){Intent i=new Intent(Intent.ACTION_SEND); i.setType("text/plain"); i.putExtra(Intent.EXTRA_SUBJECT,subject); i.putExtra(Intent.EXTRA_TEXT,text); startActivity(Intent.createChooser(i,"Изпрати чрез"));}

    /**
     * Draws the report on A4-sized pages (595×842 points). The title is at the top, and body lines
     * start at y=120, 22 points apart. A new page begins when y passes 790: 31 lines fit on page
     * one and 34 on each later page. Lines are drawn as they are, without wrapping. The file gets
     * a unique timestamped name and is shared through the FileProvider with a read grant. Any
     * failure shows the exception message in a dialog.
     */
    private void sharePdf(String title,String body,String baseName){try{File dir=new File(getExternalFilesDir(null),"reports"); if(!dir.exists())dir.mkdirs(); File f=new File(dir,baseName+"_"+System.currentTimeMillis()+".pdf"); PdfDocument doc=new PdfDocument(); Paint p=new Paint(); p.setAntiAlias(true); p.setTextSize(14); p.setColor(Color.BLACK); PdfDocument.Page page=doc.startPage(new PdfDocument.PageInfo.Builder(595,842,1).create()); Canvas canvas=page.getCanvas(); Paint tp=new Paint(p); tp.setTextSize(22); tp.setFakeBoldText(true); tp.setColor(NAVY); canvas.drawText("EM Building", 40, 50, tp); tp.setTextSize(18); canvas.drawText(title, 40, 82, tp); int y=120; String[] lines=body.split("\\n"); for(String line:lines){if(y>790){doc.finishPage(page); page=doc.startPage(new PdfDocument.PageInfo.Builder(595,842,doc.getPages().size()+1).create()); canvas=page.getCanvas(); y=50;} canvas.drawText(line,40,y,p); y+=22;} doc.finishPage(page); try(FileOutputStream out=new FileOutputStream(f)){doc.writeTo(out);}finally{doc.close();} Uri uri=FileProvider.getUriForFile(this, getPackageName()+".fileprovider", f); Intent i=new Intent(Intent.ACTION_SEND); i.setType("application/pdf"); i.putExtra(Intent.EXTRA_STREAM,uri); i.putExtra(Intent.EXTRA_SUBJECT,title); i.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION); startActivity(Intent.createChooser(i,"Изпрати PDF чрез")); } catch(Exception e){dialog("PDF грешка", e.getMessage()==null?"Неуспешно създаване на PDF":e.getMessage());}}

    /**
     * Asks for the camera permission first when it is missing. Capture then resumes from
     * `onRequestPermissionsResult`, not here.
     */
    private void capturePhoto(){ if(checkSelfPermission(Manifest.permission.CAMERA)!=PackageManager.PERMISSION_GRANTED){ requestPermissions(new String[]{Manifest.permission.CAMERA}, REQ_CAMERA_PERMISSION); return;} startCameraCapture(); }
    /**
     * Creates the target file path and records it in `pendingPhotoPath` before launching, because
     * the camera app writes to the given URI and returns no path. Read and write grants let the
     * camera app reach the FileProvider URI.
     */
    private void startCameraCapture(){ try{File dir=new File(getExternalFilesDir(null),"receipts"); if(!dir.exists())dir.mkdirs(); File f=new File(dir,"receipt_"+System.currentTimeMillis()+".jpg"); pendingPhotoPath=f.getAbsolutePath(); Uri uri=FileProvider.getUriForFile(this, getPackageName()+".fileprovider", f); Intent i=new Intent(MediaStore.ACTION_IMAGE_CAPTURE); i.putExtra(MediaStore.EXTRA_OUTPUT, uri); i.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION|Intent.FLAG_GRANT_WRITE_URI_PERMISSION); if(i.resolveActivity(getPackageManager())==null){dialog("Камера","Не е намерено приложение за камера на това устройство.");return;} startActivityForResult(i,REQ_PHOTO); }catch(Exception e){dialog("Камера","Не може да се отвори камера: "+e.getMessage());}}
    /**
     * Starts the capture only when the first result is granted. A denial or an empty result, as
     * when the request is cancelled, shows an explanation instead.
     */
    @Override public void onRequestPermissionsResult(int requestCode,String[] permissions,int[] grantResults){super.onRequestPermissionsResult(requestCode,permissions,grantResults); if(requestCode==REQ_CAMERA_PERMISSION){ if(grantResults.length>0&&grantResults[0]==PackageManager.PERMISSION_GRANTED) startCameraCapture(); else dialog("Камера","Трябва да разрешиш достъп до камерата, за да снимаш касова бележка или ремонт.");}}
    /**
     * On success the preview loads the written file. On cancel or failure the pending path is
     * cleared, so the expense is not saved pointing at an empty file.
     */
    @Override protected void onActivityResult(int r,int c,Intent d){super.onActivityResult(r,c,d); if(r==REQ_PHOTO){ if(c==Activity.RESULT_OK && pendingPreview!=null && pendingPhotoPath.length()>0){pendingPreview.setImageURI(Uri.fromFile(new File(pendingPhotoPath))); toast("Снимката е добавена");} else pendingPhotoPath="";}}
    /**
     * The stored path must sit under a directory the FileProvider exposes, or `getUriForFile`
     * throws and the error dialog appears.
     */
    private void openPhoto(int expenseId){ String path=db.expensePhoto(expenseId); if(path==null||path.isEmpty()){toast("Няма добавена снимка");return;} try{File f=new File(path); Uri uri=FileProvider.getUriForFile(this,getPackageName()+".fileprovider",f); Intent i=new Intent(Intent.ACTION_VIEW); i.setDataAndType(uri,"image/*"); i.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION); startActivity(i);}catch(Exception e){dialog("Снимка","Не може да се отвори снимката.");}}

    /**
     * Intentionally empty; demo data comes only from the Settings button.
     */
    private void seedIfEmpty(){/* Няма автоматични демо данни. Примерните данни ще се заредят само при натискане на бутон в Настройки. */}
    /**
     * Without `force` it does nothing when apartments exist; with `force` it wipes everything
     * first. The result: four apartments each owing 40, two marked paid (collected 80, left 80,
     * two debtors), and cash of 350 - 42 - 85 = 223. `payFeeByApartment` adds no cash rows, so the
     * sample cash does not include those payments.
     */
    private void seedDemoData(boolean force){if(!force&&db.apartmentCount()>0)return; if(force)db.clearAll(); db.addApartment(1,"Иван Петров","0888000001",30,10); db.addApartment(2,"Мария Иванова","0888000002",30,10); db.addApartment(3,"Георги Георгиев","0888000003",30,10); db.addApartment(4,"Елена Димитрова","0888000004",30,10); db.generateFees(month); db.payFeeByApartment(month,1); db.payFeeByApartment(month,4); db.addCash(today(),"Начален баланс",350); db.addExpense(today(),"Ток общи части","Ток",42,"Касова бележка може да се снима от Нов разход.","",false); db.addCash(today(),"Ток общи части",-42); db.addExpense(today(),"Смяна на входна брава","Ремонт",85,"Фирма/майстор: Иванов Сервиз\nГаранция: 12 месеца","",true); db.addCash(today(),"Смяна на входна брава",-85);}

    /**
     * SQLite access for the four tables. Each method opens its own cursor or write, and list
     * methods return open cursors that the caller must close.
     */
    public static class DB extends SQLiteOpenHelper {
        /**
         * Schema version 2. Raising it runs `onUpgrade` for existing installs.
         */
        DB(Context c){super(c,"em_building.db",null,2);} 
        /**
         * New installs get `photo_path` in the expenses table right away. Dates are stored as
         * dd.MM.yyyy text, and `month` as the localized period string.
         */
        @Override public void onCreate(SQLiteDatabase db){db.execSQL("CREATE TABLE apartments(id INTEGER PRIMARY KEY AUTOINCREMENT, apt INTEGER, name TEXT, phone TEXT, fee REAL DEFAULT 30, repair_fee REAL DEFAULT 10)"); db.execSQL("CREATE TABLE fees(id INTEGER PRIMARY KEY AUTOINCREMENT, month TEXT, apartment_id INTEGER, due REAL, paid REAL DEFAULT 0)"); db.execSQL("CREATE TABLE cash(id INTEGER PRIMARY KEY AUTOINCREMENT, date TEXT, desc TEXT, amount REAL)"); db.execSQL("CREATE TABLE expenses(id INTEGER PRIMARY KEY AUTOINCREMENT, date TEXT, desc TEXT, category TEXT, amount REAL, note TEXT, photo_path TEXT, repair INTEGER DEFAULT 0)");}
        /**
         * Installs on version 1 get the photo column added. The exception is ignored when the
         * column already exists.
         */
        @Override public void onUpgrade(SQLiteDatabase db,int oldV,int newV){if(oldV<2){try{db.execSQL("ALTER TABLE expenses ADD COLUMN photo_path TEXT");}catch(Exception ignored){}}}
        /**
         * Deletes all rows but keeps the tables, so the AUTOINCREMENT counters go on from their
         * old values.
         */
        void clearAll(){SQLiteDatabase d=getWritableDatabase(); d.delete("fees",null,null); d.delete("cash",null,null); d.delete("expenses",null,null); d.delete("apartments",null,null);}
        int apartmentCount(){Cursor c=getReadableDatabase().rawQuery("SELECT COUNT(*) FROM apartments",null); c.moveToFirst(); int n=c.getInt(0); c.close(); return n;}
        void addApartment(int a,String n,String p,double f,double r){SQLiteDatabase d=getWritableDatabase(); ContentValues v=new ContentValues(); v.put("apt",a); v.put("name",n); v.put("phone",p); v.put("fee",f); v.put("repair_fee",r); d.insert("apartments",null,v);}
        void updateApartment(int id,int a,String n,String p,double fee,double repair){SQLiteDatabase d=getWritableDatabase(); ContentValues v=new ContentValues(); v.put("apt",a); v.put("name",n); v.put("phone",p); v.put("fee",fee); v.put("repair_fee",repair); d.update("apartments",v,"id=?",new String[]{""+id});}
        /**
         * Fee rows go first so no fee is left pointing at a missing apartment.
         */
        void deleteApartment(int id){SQLiteDatabase d=getWritableDatabase(); d.delete("fees","apartment_id=?",new String[]{""+id}); d.delete("apartments","id=?",new String[]{""+id});}
        /**
         * Matches only rows with paid exactly 0, so any partial payment freezes that month's due.
         */
        void updateCurrentFeeIfUnpaid(String m,int apartmentId,double due){SQLiteDatabase d=getWritableDatabase(); d.execSQL("UPDATE fees SET due=? WHERE month=? AND apartment_id=? AND paid=0",new Object[]{due,m,apartmentId});}
        Cursor apartments(){return getReadableDatabase().rawQuery("SELECT id,apt,name,phone,fee,repair_fee FROM apartments ORDER BY apt",null);}
        /**
         * Adds at most one fee row per apartment and month, with due = fee + repair fund at that
         * moment, so calling it again is harmless. Later changes to an apartment's fee do not
         * touch existing rows, except through `updateCurrentFeeIfUnpaid`.
         */
        void generateFees(String m){SQLiteDatabase d=getWritableDatabase(); Cursor c=d.rawQuery("SELECT id,fee,repair_fee FROM apartments",null); while(c.moveToNext()){int id=c.getInt(0); Cursor ex=d.rawQuery("SELECT id FROM fees WHERE month=? AND apartment_id=?",new String[]{m,""+id}); boolean has=ex.moveToFirst(); ex.close(); if(!has){ContentValues v=new ContentValues(); v.put("month",m); v.put("apartment_id",id); v.put("due",c.getDouble(1)+c.getDouble(2)); d.insert("fees",null,v);}} c.close();}
        /**
         * Makes sure the month's fee rows exist before the join, so readers always see every
         * apartment.
         */
        Cursor apartmentsWithFees(String m){generateFees(m); return getReadableDatabase().rawQuery("SELECT f.id,a.apt,a.name,f.due,f.paid FROM fees f JOIN apartments a ON a.id=f.apartment_id WHERE f.month=? ORDER BY a.apt",new String[]{m});}
        /**
         * Sets paid to an absolute amount and books only the change. Example: due 40 with 15
         * already paid books +25. A second click finds 40 already paid and books a 0 row.
         */
        void payFee(int fid,double amount,String desc){SQLiteDatabase d=getWritableDatabase(); double before=one("SELECT paid FROM fees WHERE id=?",new String[]{""+fid}); d.execSQL("UPDATE fees SET paid=? WHERE id=?",new Object[]{amount,fid}); addCash(new SimpleDateFormat("dd.MM.yyyy",Locale.US).format(new Date()),desc,amount-before);}
        /**
         * Adds to what was already paid and books the whole amount in cash. Nothing caps paid at
         * due.
         */
        void addPartialFee(int fid,double amount,String desc){SQLiteDatabase d=getWritableDatabase(); d.execSQL("UPDATE fees SET paid=paid+? WHERE id=?",new Object[]{amount,fid}); addCash(new SimpleDateFormat("dd.MM.yyyy",Locale.US).format(new Date()),desc,amount);}
        /**
         * Marks the fee paid in full without any cash row. It matches by apartment number, using
         * the id of the apartment that has that number.
         */
        void payFeeByApartment(String m,int apt){SQLiteDatabase d=getWritableDatabase(); d.execSQL("UPDATE fees SET paid=due WHERE month=? AND apartment_id=(SELECT id FROM apartments WHERE apt=?)",new Object[]{m,apt});}
        /**
         * Reads the first column of the first row. SUM over no rows gives NULL, which is returned
         * as 0.
         */
        double one(String sql,String[] args){Cursor c=getReadableDatabase().rawQuery(sql,args); c.moveToFirst(); double v=c.isNull(0)?0:c.getDouble(0); c.close(); return v;}
        /**
         * With `paid` true this sums collected amounts for the month; otherwise it sums the
         * amounts due.
         */
        double sumFees(String m,boolean paid){return one("SELECT SUM("+(paid?"paid":"due")+") FROM fees WHERE month=?",new String[]{m});}
        /**
         * Overpaid rows add negative amounts, which reduces the total left to pay.
         */
        double sumDue(String m){return one("SELECT SUM(due-paid) FROM fees WHERE month=?",new String[]{m});}
        /**
         * Counts fee rows with money still owed, which is one per apartment since `generateFees`
         * never duplicates a month.
         */
        int debtors(String m){Cursor c=getReadableDatabase().rawQuery("SELECT COUNT(*) FROM fees WHERE month=? AND due>paid",new String[]{m}); c.moveToFirst(); int n=c.getInt(0); c.close(); return n;}
        void addCash(String date,String desc,double amount){SQLiteDatabase d=getWritableDatabase(); ContentValues v=new ContentValues(); v.put("date",date); v.put("desc",desc); v.put("amount",amount); d.insert("cash",null,v);}
        double cashBalance(){return one("SELECT SUM(amount) FROM cash",null);}
        /**
         * Newest first by insertion id, at most 80 rows.
         */
        Cursor cashHistory(){return getReadableDatabase().rawQuery("SELECT id,date,desc,amount FROM cash ORDER BY id DESC LIMIT 80",null);}
        void addExpense(String date,String desc,String cat,double amount,String note,String photo,boolean repair){SQLiteDatabase d=getWritableDatabase(); ContentValues v=new ContentValues(); v.put("date",date); v.put("desc",desc); v.put("category",cat); v.put("amount",amount); v.put("note",note); v.put("photo_path",photo); v.put("repair",repair?1:0); d.insert("expenses",null,v);}
        Cursor expenses(boolean onlyRepair){return getReadableDatabase().rawQuery("SELECT id,date,desc,category,amount,note,photo_path FROM expenses "+(onlyRepair?"WHERE repair=1 ":"")+"ORDER BY id DESC",null);}
        /**
         * Returns "" when the row is missing or has no photo, so callers only need to check for
         * empty.
         */
        String expensePhoto(int id){Cursor c=getReadableDatabase().rawQuery("SELECT photo_path FROM expenses WHERE id=?",new String[]{""+id}); String p=""; if(c.moveToFirst()) p=c.isNull(0)?"":c.getString(0); c.close(); return p;}
        double sumExpenses(){return one("SELECT SUM(amount) FROM expenses",null);}
        /**
         * Turns the period name back into MM.yyyy to match the tail of stored dd.MM.yyyy dates. If
         * parsing fails the raw period string is used, which matches no rows. The total covers
         * only the listed rows, but the closing balance is the all-time cash balance.
         */
        String expenseReport(String m){StringBuilder sb=new StringBuilder(); sb.append("Справка за разходи — "+m+"\n\n"); String mm; try{mm=new SimpleDateFormat("MM.yyyy",Locale.US).format(new SimpleDateFormat("MMMM yyyy",new Locale("bg","BG")).parse(m));}catch(Exception e){mm=m;} Cursor c=getReadableDatabase().rawQuery("SELECT date,desc,category,amount,note,photo_path FROM expenses WHERE substr(date,4)=? ORDER BY id",new String[]{mm}); double t=0; while(c.moveToNext()){t+=c.getDouble(3); sb.append("- ").append(c.getString(1)).append(" — ").append(String.format(Locale.US,"%.2f €",c.getDouble(3))).append("\n"); sb.append("  Дата: ").append(c.getString(0)).append(" | Категория: ").append(c.getString(2)).append("\n"); if(c.getString(4)!=null&&!c.getString(4).isEmpty())sb.append("  ").append(c.getString(4)).append("\n"); if(c.getString(5)!=null&&!c.getString(5).isEmpty())sb.append("  Има снимка/документ към разхода.").append("\n");} c.close(); sb.append("\nОбщо разходи: ").append(String.format(Locale.US,"%.2f €",t)); sb.append("\nОстатък в касата: ").append(String.format(Locale.US,"%.2f €",cashBalance())); return sb.toString();}
        /**
         * Lists only rows where due exceeds paid, with the amount still owed, in apartment order.
         */
        String debtorsReport(String m){StringBuilder sb=new StringBuilder(); sb.append("Неплатили такси — "+m+"\n\n"); Cursor c=getReadableDatabase().rawQuery("SELECT a.apt,a.name,f.due-f.paid FROM fees f JOIN apartments a ON a.id=f.apartment_id WHERE f.month=? AND f.due>f.paid ORDER BY a.apt",new String[]{m}); while(c.moveToNext()) sb.append("Ап. ").append(c.getInt(0)).append(" — ").append(c.getString(1)).append(" — ").append(String.format(Locale.US,"%.2f €",c.getDouble(2))).append("\n"); c.close(); return sb.toString();}
        String cashReport(String m){return "Справка каса — "+m+"\n\nНаличност: "+String.format(Locale.US,"%.2f €",cashBalance())+"\nСъбрани такси: "+String.format(Locale.US,"%.2f €",sumFees(m,true))+"\nДължими такси: "+String.format(Locale.US,"%.2f €",sumDue(m))+"\nРазходи: "+String.format(Locale.US,"%.2f €",sumExpenses());}
        /**
         * Joins the cash, debtor and expense reports for the month into one text for the notice
         * board.
         */
        String boardReport(String m){return "Справка за таблото — "+m+"\n\n"+cashReport(m)+"\n\n"+debtorsReport(m)+"\n"+expenseReport(m);}
    }
}
