/*
 * Covers WelcomeActivity's two starts. On a first run it pages through four slides, and the last
 * slide's button opens SignUpActivity with its phone form. With a stored session it skips both
 * screens. The second test signs up for real, rebuilds Parse, then follows each started intent,
 * expecting each screen to finish without its views until MainActivity starts.
 */
package com.tallevia.smartairshow.welcome;

import static com.tallevia.smartairshow.AppSteps.authCode;
import static com.tallevia.smartairshow.AppSteps.checkServer;
import static com.tallevia.smartairshow.AppSteps.codeDialog;
import static com.tallevia.smartairshow.AppSteps.enterCode;
import static com.tallevia.smartairshow.AppSteps.newPhone;
import static com.tallevia.smartairshow.AppSteps.openSignUp;
import static com.tallevia.smartairshow.AppSteps.register;
import static com.tallevia.smartairshow.AppSteps.requestCode;
import static com.tallevia.smartairshow.AppSteps.start;
import static com.tallevia.smartairshow.AppSteps.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.widget.Button;
import android.widget.ImageView;

import com.parse.ParseTestHelper;
import com.parse.ParseUser;
import com.tallevia.smartairshow.MainActivity;
import com.tallevia.smartairshow.R;
import com.tallevia.smartairshow.signup.SignUpActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class WelcomeActivityTest {

    @Before
    public void setUp() throws Exception {
        checkServer();
    }

    @After
    public void tearDown() {
        ParseTestHelper.destroy();
    }

    @Test
    public void aFirstRunShowsTheFourSlidesAndTheLastOneOpensSignUp() {
        WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
        ViewPager pager = (ViewPager) welcome.findViewById(R.id.pager);
        assertEquals(4, pager.getAdapter().getCount());
        for (int page = 0; page < 4; page++) {
            // Pages are set without smooth scrolling, and the main looper is idled so the pager
            // has built that slide's fragment before it is read.
            pager.setCurrentItem(page, false);
            shadowOf(Looper.getMainLooper()).idle();
            // instantiateItem returns the slide fragment the pager already holds for that
            // position.
            Fragment slide = (Fragment) pager.getAdapter().instantiateItem(pager, page);
            assertNotNull(((ImageView) slide.getView().findViewById(R.id.ivLanding)).getDrawable());
        }
        // The register button is looked up within the pager, which is on its last page after the
        // loop.
        Button button = (Button) pager.findViewById(R.id.bRegister);
        assertEquals(welcome.getString(R.string.register), button.getText().toString());
        SignUpActivity signUp = register(welcome);
        assertTrue(signUp.findViewById(R.id.phone).isShown());
    }

    @Test
    public void aCachedSessionSkipsTheSlidesAndTheForm() throws Exception {
        String phone = newPhone();
        SignUpActivity signUp = openSignUp();
        requestCode(signUp, phone, R.id.rbMale, 4, 2, "");
        enterCode(codeDialog(), authCode(phone));
        // Sign-up is done once SignUpActivity has started its next activity; peek leaves that
        // intent in place.
        waitFor("the main screen", () -> shadowOf(signUp).peekNextStartedActivity() != null);

        // The app starts again: Parse reads the session back from its local datastore.
        ParseTestHelper.destroy();
        // The assertion below shows that the phone number outlived the teardown of the Parse
        // client.
        RuntimeEnvironment.getApplication().onCreate();
        assertEquals(phone, ParseUser.getCurrentUser().getUsername());

        WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
        // A stored session makes WelcomeActivity finish without setting up its slides, so the
        // pager is absent.
        assertTrue(welcome.isFinishing());
        assertNull(welcome.findViewById(R.id.pager));
        // start launches the intent WelcomeActivity sent. SignUpActivity must then also finish at
        // once, without its phone form, and pass on to MainActivity.
        SignUpActivity skipped = start(SignUpActivity.class, shadowOf(welcome).getNextStartedActivity());
        assertTrue(skipped.isFinishing());
        assertNull(skipped.findViewById(R.id.phone));
        start(MainActivity.class, shadowOf(skipped).getNextStartedActivity());
    }
}
