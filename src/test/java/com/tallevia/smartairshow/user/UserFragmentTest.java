/*
 * Drives the user page of MainActivity for a newly signed-up user against the live backend and its
 * config. One test checks the profile fields, sends feedback and reads the saved row back, then
 * follows the campaign dialog into a share chooser. Another sends feedback and leaves the tab at
 * once, expecting the row saved and no dialog left showing. The last sets gift fields on the user
 * and waits for the notice each case brings up.
 */
package com.tallevia.smartairshow.user;

import static com.tallevia.smartairshow.AppSteps.checkServer;
import static com.tallevia.smartairshow.AppSteps.latestDialog;
import static com.tallevia.smartairshow.AppSteps.settle;
import static com.tallevia.smartairshow.AppSteps.signUp;
import static com.tallevia.smartairshow.AppSteps.tab;
import static com.tallevia.smartairshow.AppSteps.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.parse.ParseConfig;
import com.parse.ParseTestHelper;
import com.parse.ParseUser;
import com.tallevia.smartairshow.Backend;
import com.tallevia.smartairshow.MainActivity;
import com.tallevia.smartairshow.R;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.text.SimpleDateFormat;

@RunWith(RobolectricTestRunner.class)
public class UserFragmentTest {
    private MainActivity main;
    private ParseUser user;

    @Before
    public void setUp() throws Exception {
        checkServer();
        main = signUp();
        user = ParseUser.getCurrentUser();
        // The tests format config strings, so setUp waits until gift_notify can be read.
        waitFor("the server config", () -> ParseConfig.getCurrentConfig().getString("gift_notify") != null);
    }

    @After
    public void tearDown() {
        ParseTestHelper.destroy();
    }

    @Test
    public void thePageShowsTheUserSavesFeedbackAndSharesTheCampaign() throws Exception {
        View page = tab(main, R.id.tab_user).getView();
        // sort is read from the server's _User row, found by username, so the page is compared
        // with what registration stored.
        String sort = Backend.find("_User", new JSONObject().put("username", user.getUsername()).toString())
                .getJSONObject(0).getString("sort");
        waitFor("the number register gave", () -> sort.equals(text(page, R.id.tvSort)));
        // The username is the phone number: for 13812345678, code is characters 5 to 10, 345678,
        // and dashed is 138-1234-5678. A username shorter than 11 characters throws
        // StringIndexOutOfBoundsException here.
        String phone = user.getUsername(), code = phone.substring(5, 11);
        String dashed = phone.substring(0, 3) + "-" + phone.substring(3, 7) + "-" + phone.substring(7);
        assertEquals(dashed, text(page, R.id.tvPhone));
        assertEquals("1.0\r\n" + new SimpleDateFormat("yyyy-MM-dd").format(user.getUpdatedAt()), text(page, R.id.tvVersion));

        // The nanoTime suffix makes the note unique, so the query by content below can match only
        // this row.
        String note = "More shade please " + code + System.nanoTime();
        page.findViewById(R.id.bFeedback).performClick();
        MaterialDialog input = latestDialog();
        input.getInputEditText().setText(note);
        input.getActionButton(DialogAction.POSITIVE).performClick();
        String thanks = main.getString(R.string.feedback_sent);
        // latestDialog is read again on every poll, and a dialog without a content view counts as
        // not shown yet.
        waitFor("the thanks", () -> latestDialog().getContentView() != null
                && thanks.equals(latestDialog().getContentView().getText().toString()));
        JSONArray rows = Backend.find("feedback", new JSONObject().put("content", note).toString());
        assertEquals(1, rows.length());
        assertEquals(dashed, rows.getJSONObject(0).getString("phone"));
        assertEquals(sort, rows.getJSONObject(0).getString("sort"));
        assertEquals(user.getObjectId(), rows.getJSONObject(0).getJSONObject("user").getString("objectId"));
        assertTrue(rows.getJSONObject(0).getString("os").startsWith("android : "));

        page.findViewById(R.id.bCampaign).performClick();
        MaterialDialog campaign = latestDialog();
        ParseConfig config = ParseConfig.getCurrentConfig();
        // Both the dialog text and the shared text are config templates filled with the same
        // six-character code.
        assertEquals(String.format(config.getString("campaign_new"), code), campaign.getContentView().getText().toString());
        campaign.getActionButton(DialogAction.POSITIVE).performClick();
        // Confirming the dialog starts a chooser whose EXTRA_INTENT carries the ACTION_SEND
        // intent.
        Intent chooser = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals(main.getString(R.string.app_name), share.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals(String.format(config.getString("android_share_link1"), code), share.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void feedbackSentAsTheUserLeavesThePageIsSavedWithoutADialog() throws Exception {
        String note = "Leaving now " + System.nanoTime();
        tab(main, R.id.tab_user).getView().findViewById(R.id.bFeedback).performClick();
        latestDialog().getInputEditText().setText(note);
        latestDialog().getActionButton(DialogAction.POSITIVE).performClick();
        // Switches away straight after confirming, without waiting for the save.
        tab(main, R.id.tab_event);
        waitFor("the feedback saved", () -> {
            try {
                return Backend.find("feedback", new JSONObject().put("content", note).toString()).length() == 1;
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        });
        settle();
        // The input dialog must have closed, and no thanks dialog may be showing in its place.
        assertFalse(latestDialog().isShowing());
    }

    @Test
    public void aGiftNoticeNeedsTheSortEndElseTheNoGiftFlagShowsItsNotice() throws Exception {
        ParseConfig config = ParseConfig.getCurrentConfig();
        // With gift true and sortend set, the notice title is gift_notify followed by the sortend
        // value, A-17, even though no_gift is also true.
        Backend.update("users/" + user.getObjectId(), "gift", true, "sortend", "A-17", "no_gift", true);
        tab(main, R.id.tab_user);
        String gift = config.getString("gift_notify") + "A-17";
        waitFor("the gift notice", () -> gift.equals(title(latestDialog())));

        // Only sortend is blanked, and gift and no_gift stay true. The empty sortend makes the
        // page show the no_gift_msg notice instead.
        Backend.update("users/" + user.getObjectId(), "sortend", "");
        tab(main, R.id.tab_user);
        waitFor("the no-gift notice", () -> config.getString("no_gift_msg").equals(title(latestDialog())));
    }

    private static String title(MaterialDialog dialog) {
        // Returns null when there is no dialog or it has no title view, so a poll keeps waiting
        // rather than throwing.
        return dialog == null || dialog.getTitleView() == null ? null : dialog.getTitleView().getText().toString();
    }

    private static String text(View page, int id) {
        return ((TextView) page.findViewById(id)).getText().toString();
    }
}
