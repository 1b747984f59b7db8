package com.tallevia.smartairshow;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.parse.ParseObject;
import com.tallevia.smartairshow.signup.SignUpActivity;
import com.tallevia.smartairshow.welcome.WelcomeActivity;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.function.BooleanSupplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Test helper: the user's steps through the launcher and sign-up against the backend stand-in. */
public class AppSteps {
    /**
     * The PARSE_LOG environment variable overrides the log path. The default is relative to the
     * working directory.
     */
    private static final String LOG = System.getenv().getOrDefault("PARSE_LOG", "stubs/parse/.data/server.log");
    /**
     * Unseeded, so each run draws different phone numbers.
     */
    private static final Random RANDOM = new Random();

    /** Fails at once when the backend stand-in is down (Parse itself would take about 28 s). */
    public static void checkServer() throws Exception {
        // The configured server URL must end with "/", as paths are appended to it directly.
        String url = RuntimeEnvironment.getApplication().getString(R.string.parse_server_url) + "health";
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        // Only connecting is bounded to 2 s, not reading the answer.
        connection.setConnectTimeout(2000);
        try {
            assertEquals("backend stand-in down (stubs/parse/start.sh): " + url, 200, connection.getResponseCode());
        } catch (IOException e) {
            // Refused or timed-out connections land here rather than in the status check.
            fail("backend stand-in down (stubs/parse/start.sh): " + e);
        }
    }

    public static String newPhone() {
        // "1" plus ten zero-padded digits makes eleven digits. For example, 0.0123 gives
        // "10123000000". The product stays below 1e10, so it never exceeds ten digits.
        return "1" + String.format("%010d", (long) (RANDOM.nextDouble() * 1e10));
    }

    /** Runs the main looper (where Parse's callbacks arrive) until the condition holds. */
    public static void waitFor(String what, BooleanSupplier condition) throws InterruptedException {
        // 400 tries 25 ms apart: about 10 s plus the time the checks take.
        for (int i = 0; i < 400; i++) {
            // Idle before checking, so callbacks already posted have run.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            Thread.sleep(25);
        }
        fail("timed out waiting for " + what);
    }

    /** The latest auth code the stand-in wrote to its log for the phone. */
    public static String authCode(String phone) throws Exception {
        // Phones from newPhone are digits only, so they need no quoting inside the pattern.
        Pattern line = Pattern.compile("AUTHCODE " + phone + " (\\d{5})");
        // An array so the lambda can store the match.
        String[] code = new String[1];
        waitFor("the auth code of " + phone + " in " + LOG, () -> {
            try {
                List<String> lines = Files.readAllLines(Paths.get(LOG), StandardCharsets.UTF_8);
                for (String l : lines) {
                    Matcher m = line.matcher(l);
                    if (m.find()) {
                        // No break: the last match wins, so the latest code is returned when one
                        // was requested more than once.
                        code[0] = m.group(1);
                    }
                }
            } catch (IOException e) {
                // A log file that does not exist yet also fails here at once instead of being
                // waited for.
                throw new AssertionError(e);
            }
            return code[0] != null;
        });
        return code[0];
    }

    /** Starts the launcher, pages to the last slide and taps its button: the sign-up screen. */
    public static SignUpActivity openSignUp() {
        return register(Robolectric.buildActivity(WelcomeActivity.class).setup().get());
    }

    public static SignUpActivity register(WelcomeActivity welcome) {
        ViewPager pager = (ViewPager) welcome.findViewById(R.id.pager);
        // Index 3 is the last slide. The false skips the smooth-scroll animation.
        pager.setCurrentItem(3, false);
        shadowOf(Looper.getMainLooper()).idle();
        pager.findViewById(R.id.bRegister).performClick();
        // The launcher finishes itself on the register click.
        assertTrue(welcome.isFinishing());
        return start(SignUpActivity.class, shadowOf(welcome).getNextStartedActivity());
    }

    /** Signs a new user up through the launcher and the form; returns the main screen it opens. */
    public static MainActivity signUp() throws Exception {
        String phone = newPhone();
        SignUpActivity signUp = openSignUp();
        // Male, age and visit spinners at position 1, no referrer.
        requestCode(signUp, phone, R.id.rbMale, 1, 1, "");
        enterCode(codeDialog(), authCode(phone));
        // The main screen opens only after the server's answer arrives on the looper.
        waitFor("the main screen", () -> shadowOf(signUp).peekNextStartedActivity() != null);
        return start(MainActivity.class, shadowOf(signUp).getNextStartedActivity());
    }

    /** Taps a tab of the main screen's bar and returns the page it puts up. */
    public static Fragment tab(Activity main, int tabId) {
        main.findViewById(tabId).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The page is read after the looper has run the fragment transaction.
        return ((MainActivity) main).getSupportFragmentManager().findFragmentById(R.id.contentContainer);
    }

    /** The position of the list's first row whose key holds the value, or -1. */
    public static int position(ListView list, String key, String value) {
        // A missing adapter yields -1. Items must be ParseObjects.
        for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
            if (value.equals(((ParseObject) list.getAdapter().getItem(i)).getString(key))) {
                return i;
            }
        }
        return -1;
    }

    /** Runs the main looper for about a second: time for the stand-in to answer what is asked. */
    public static void settle() throws InterruptedException {
        for (int i = 0; i < 40; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(25);
        }
    }

    public static <T extends Activity> T start(Class<T> type, Intent intent) {
        // Fails unless the intent targets the expected class. The intent must be non-null and
        // carry a component.
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /** Fills the form (sex: R.id.rbMale, rbFemale or 0 for none; spinner positions) and asks for a code. */
    public static void requestCode(Activity signUp, String phone, int sex, int age, int visit, String referrer) {
        ((TextView) signUp.findViewById(R.id.phone)).setText(phone);
        if (sex != 0) {
            ((RadioButton) signUp.findViewById(sex)).setChecked(true);
        }
        ((Spinner) signUp.findViewById(R.id.spAgeSection)).setSelection(age);
        ((Spinner) signUp.findViewById(R.id.spVisitDate)).setSelection(visit);
        ((TextView) signUp.findViewById(R.id.referrerPhone)).setText(referrer);
        signUp.findViewById(R.id.get_auth_button).performClick();
    }

    /** Waits for the code dialog to show and returns it. */
    public static MaterialDialog codeDialog() throws InterruptedException {
        // Waits for an input dialog, which tells the code dialog apart from progress or error
        // dialogs.
        waitFor("the code dialog", () -> latestDialog() != null && latestDialog().isShowing()
                && latestDialog().getInputEditText() != null);
        return latestDialog();
    }

    public static void enterCode(MaterialDialog dialog, String code) {
        dialog.getInputEditText().setText(code);
        dialog.getActionButton(DialogAction.POSITIVE).performClick();
    }

    /** The events Mixpanel has queued for sending (its own database). */
    public static List<String> mixpanelQueue() {
        List<String> events = new ArrayList<>();
        File db = RuntimeEnvironment.getApplication().getDatabasePath("mixpanel");
        // No database file means nothing is queued.
        if (db.exists()) {
            try (SQLiteDatabase d = SQLiteDatabase.openDatabase(db.getPath(), null, SQLiteDatabase.OPEN_READONLY);
                 Cursor c = d.rawQuery("SELECT data FROM events", null)) {
                while (c.moveToNext()) {
                    events.add(c.getString(0));
                }
            } catch (SQLiteException e) {
                // Mixpanel has opened its database but not made its table yet: nothing is queued.
            }
        }
        return events;
    }

    public static MaterialDialog latestDialog() {
        return (MaterialDialog) ShadowDialog.getLatestDialog();
    }

    /** Waits for an error dialog (neither input nor progress) and returns its text. */
    public static String errorMessage() throws InterruptedException {
        // A dialog with neither input nor progress bar is taken as the error dialog.
        waitFor("an error dialog", () -> latestDialog() != null && latestDialog().isShowing()
                && latestDialog().getInputEditText() == null && latestDialog().getProgressBar() == null);
        return latestDialog().getContentView().getText().toString();
    }
}
