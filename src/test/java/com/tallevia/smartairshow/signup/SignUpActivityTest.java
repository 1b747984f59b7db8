/*
 * Checks sign-up against the server. A valid form requests a code, the code dialog takes it, and a
 * correct code signs the user in and opens the main screen. Tests fill the form with
 * requestCode(activity, phone, sex button, age index, visit index, referrer) and read the code
 * that was sent with authCode. They then compare what the screen, the dialogs, the current
 * ParseUser and the push and analytics clients hold. Each test uses a new phone from newPhone().
 */
package com.tallevia.smartairshow.signup;

import static com.tallevia.smartairshow.AppSteps.authCode;
import static com.tallevia.smartairshow.AppSteps.checkServer;
import static com.tallevia.smartairshow.AppSteps.codeDialog;
import static com.tallevia.smartairshow.AppSteps.enterCode;
import static com.tallevia.smartairshow.AppSteps.errorMessage;
import static com.tallevia.smartairshow.AppSteps.latestDialog;
import static com.tallevia.smartairshow.AppSteps.mixpanelQueue;
import static com.tallevia.smartairshow.AppSteps.newPhone;
import static com.tallevia.smartairshow.AppSteps.openSignUp;
import static com.tallevia.smartairshow.AppSteps.requestCode;
import static com.tallevia.smartairshow.AppSteps.start;
import static com.tallevia.smartairshow.AppSteps.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.parse.ParseTestHelper;
import com.parse.ParseUser;
import com.tallevia.smartairshow.GeneralUsage;
import com.tallevia.smartairshow.MainActivity;
import com.tallevia.smartairshow.R;
import com.xiaomi.mipush.sdk.MiPushClient;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SignUpActivityTest {

    @Before
    public void setUp() throws Exception {
        checkServer();
    }

    @After
    public void tearDown() {
        ParseTestHelper.destroy();
    }

    @Test
    public void aValidFormAndItsCodeMakeTheSessionUserAndOpenTheMainScreen() throws Exception {
        String phone = newPhone();
        SignUpActivity signUp = openSignUp();
        // Age index 2 and visit index 7 become 16-25 and 11/6 in the user checked below.
        requestCode(signUp, phone, R.id.rbMale, 2, 7, "123456");
        MaterialDialog dialog = codeDialog();
        enterCode(dialog, authCode(phone));
        waitFor("the main screen", () -> shadowOf(signUp).peekNextStartedActivity() != null);
        // The next started activity is built as MainActivity from its intent.
        start(MainActivity.class, shadowOf(signUp).getNextStartedActivity());
        assertTrue(signUp.isFinishing());
        assertFalse(dialog.isShowing());

        ParseUser user = ParseUser.getCurrentUser();
        assertEquals(phone, user.getUsername());
        assertEquals("male", user.getString("sex"));
        assertEquals("16-25", user.getString("age"));
        assertEquals("11/6", user.getString("visit"));
        assertEquals("123456", user.getString("referrer"));
        // Job 11: the visit day's push topic, and the sign-up event queued for Mixpanel.
        assertTrue(MiPushClient.getAllTopic(signUp).contains("11/6"));
        // The Mixpanel identity is the phone number.
        assertEquals(phone, GeneralUsage.getMixpanel().getDistinctId());
        waitFor("the sign-up event in Mixpanel's queue", () -> {
            for (String event : mixpanelQueue()) {
                // Finds the queued event by its name and by its referrer property and value.
                if (event.contains("\"注册\"") && event.contains("\"推荐者\":\"123456\"")) {
                    return true;
                }
            }
            return false;
        });
    }

    @Test
    public void eachFormCheckStopsTheRequestWithItsMessage() {
        String phone = newPhone();
        // A ten-digit number fails the phone check, which shows as the phone field's error.
        assertFormCheck("1380013800", 0, 0, 0, "", R.id.phone, R.string.error_input_valid_phone);
        // Each call fills one more field than the one before, so each stops at the next check.
        assertFormCheck(phone, 0, 0, 0, "", 0, R.string.error_select_sex);
        assertFormCheck(phone, R.id.rbFemale, 0, 0, "", 0, R.string.error_select_age);
        assertFormCheck(phone, R.id.rbFemale, 1, 0, "", 0, R.string.error_select_visit_date);
        // A five-digit referrer is rejected with an error on its own field.
        assertFormCheck(phone, R.id.rbFemale, 1, 1, "12345", R.id.referrerPhone,
                R.string.error_input_valid_phone_or_referrer_code);
    }

    /**
     * A field of 0 means the message is not a field error but text somewhere on screen.
     */
    private void assertFormCheck(String phone, int sex, int age, int visit, String referrer, int field, int message) {
        SignUpActivity signUp = Robolectric.buildActivity(SignUpActivity.class).setup().get();
        requestCode(signUp, phone, sex, age, visit, referrer);
        // Idling puts any message posted by the check on screen.
        shadowOf(Looper.getMainLooper()).idle();
        String expected = signUp.getString(message);
        if (field != 0) {
            assertEquals(expected, String.valueOf(((TextView) signUp.findViewById(field)).getError()));
        } else {
            assertTrue(expected, texts(signUp.getWindow().getDecorView()).contains(expected));
        }
        // No dialog has appeared since the test began, so no code request got through.
        assertNull("no code was asked for", ShadowDialog.getLatestDialog());
    }

    @Test
    public void serverMessagesShowAsTheAppsOwnStrings() throws Exception {
        SignUpActivity signUp = openSignUp();
        // This phone gets past the form but not the server, and the server's answer is shown as
        // the app's phone error.
        requestCode(signUp, "1380013800x", R.id.rbMale, 1, 1, "");
        assertEquals(signUp.getString(R.string.error_input_valid_phone), errorMessage());

        String phone = newPhone();
        // Five requests for one phone each get a code dialog, dismissed before the next request;
        // the sixth request is refused.
        for (int i = 0; i < 5; i++) {
            requestCode(signUp, phone, R.id.rbMale, 1, 1, "");
            codeDialog().dismiss();
        }
        requestCode(signUp, phone, R.id.rbMale, 1, 1, "");
        assertEquals(signUp.getString(R.string.error_exceed_registered_count), errorMessage());

        // What the form never lets through still maps to the app's strings.
        List<String> messages = new ArrayList<>();
        // Records "token" on success and each failure's message on failure, in the order the
        // answers arrive.
        GeneralUsage.GetRegisterCallback register = new GeneralUsage.GetRegisterCallback() {
            @Override
            public void onSuccess(String sessionToken) {
                messages.add("token");
            }

            @Override
            public void onFail(String errMsg) {
                messages.add(errMsg);
            }
        };
        // An empty visit date is answered with the insufficient-fields string.
        GeneralUsage.Register(phone, "12345", "male", "<15", "", null, register);
        // The first answer is awaited before the second call, so messages.get(0) belongs to the
        // first call.
        waitFor("the first answer", () -> messages.size() == 1);
        GeneralUsage.Register("1380013800x", "12345", "male", "<15", "11/1", null, register);
        waitFor("the second answer", () -> messages.size() == 2);
        assertEquals(signUp.getString(R.string.error_field_insufficient), messages.get(0));
        assertEquals(signUp.getString(R.string.error_input_valid_phone), messages.get(1));
    }

    @Test
    public void aWrongCodeShowsItsMessageAndTheDialogStaysForAnotherTry() throws Exception {
        String phone = newPhone();
        SignUpActivity signUp = openSignUp();
        requestCode(signUp, phone, R.id.rbFemale, 5, 5, "");
        MaterialDialog dialog = codeDialog();
        String code = authCode(phone);
        // For a five-digit code this gives the next number, wrapping 99999 to 10000: 12345 →
        // (12345 − 9999) % 90000 + 10000 = 12346.
        enterCode(dialog, String.valueOf((Integer.parseInt(code) - 9999) % 90000 + 10000));
        assertEquals(signUp.getString(R.string.error_invalid_auth_code), errorMessage());
        // The dialog stays open for another try.
        assertTrue(dialog.isShowing());

        enterCode(dialog, code);
        waitFor("the main screen", () -> shadowOf(signUp).peekNextStartedActivity() != null);
        assertFalse(dialog.isShowing());
        assertEquals(phone, ParseUser.getCurrentUser().getUsername());
    }

    @Test
    public void aRestartResumesTheCodeEntryWithTheSavedForm() throws Exception {
        String phone = newPhone();
        requestCode(openSignUp(), phone, R.id.rbFemale, 3, 3, "");
        // Left showing; the next openSignUp() stands for a restart.
        MaterialDialog first = codeDialog();

        SignUpActivity again = openSignUp();
        MaterialDialog resumed = codeDialog();
        // The restart shows its own dialog, and the form is restored from what was saved.
        assertNotSame(first, resumed);
        enterCode(resumed, authCode(phone));
        waitFor("the main screen", () -> shadowOf(again).peekNextStartedActivity() != null);
        ParseUser user = ParseUser.getCurrentUser();
        assertEquals(phone, user.getUsername());
        assertEquals("female", user.getString("sex"));
        assertEquals("26-35", user.getString("age"));
        // Indexes 3 and 3 give 26-35 and 11/2; an empty referrer is saved as no value.
        assertEquals("11/2", user.getString("visit"));
        assertNull(user.getString("referrer"));
    }

    @Test
    public void theAgainButtonClearsTheFormAndEndsTheResume() throws Exception {
        SignUpActivity signUp = openSignUp();
        requestCode(signUp, newPhone(), R.id.rbMale, 6, 6, "13800138000");
        MaterialDialog dialog = codeDialog();
        // The negative button dismisses the dialog and clears the form.
        dialog.getActionButton(DialogAction.NEGATIVE).performClick();
        assertFalse(dialog.isShowing());
        assertEquals("", ((TextView) signUp.findViewById(R.id.phone)).getText().toString());
        assertEquals("", ((TextView) signUp.findViewById(R.id.referrerPhone)).getText().toString());
        assertEquals(-1, ((RadioGroup) signUp.findViewById(R.id.rgSex)).getCheckedRadioButtonId());

        openSignUp();
        // The idle lets a resume show its dialog if it were going to, so the latest dialog must
        // still be the dismissed one.
        shadowOf(Looper.getMainLooper()).idle();
        assertSame("no code dialog after a restart", dialog, latestDialog());
    }

    /**
     * Collects the texts of shown TextViews at any depth, in layout order.
     */
    private static List<String> texts(View view) {
        List<String> texts = new ArrayList<>();
        if (view.isShown() && view instanceof TextView) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts.addAll(texts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return texts;
    }
}
