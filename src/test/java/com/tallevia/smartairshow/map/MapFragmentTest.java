package com.tallevia.smartairshow.map;

import static com.tallevia.smartairshow.AppSteps.checkServer;
import static com.tallevia.smartairshow.AppSteps.errorMessage;
import static com.tallevia.smartairshow.AppSteps.latestDialog;
import static com.tallevia.smartairshow.AppSteps.signUp;
import static com.tallevia.smartairshow.AppSteps.tab;
import static com.tallevia.smartairshow.AppSteps.waitFor;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.parse.ParseTestHelper;
import com.parse.ParseUser;
import com.tallevia.smartairshow.Backend;
import com.tallevia.smartairshow.MainActivity;
import com.tallevia.smartairshow.R;
import com.tallevia.smartairshow.findfriend.FindFriend;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MapFragmentTest {
    private final List<String> groups = new ArrayList<>();
    private MainActivity main;
    private View map;

    @Before
    public void setUp() throws Exception {
        checkServer();
        main = signUp();
        map = tab(main, R.id.tab_map).getView();
    }

    @After
    public void tearDown() throws Exception {
        FindFriend.stopFindFriend();
        FindFriend.setJoinFriendGroup(null);
        for (String name : groups) {
            JSONArray rows = Backend.find("FriendGroup", new JSONObject().put("name", name).toString());
            for (int i = 0; i < rows.length(); i++) {
                Backend.delete("FriendGroup", rows.getJSONObject(i).getString("objectId"));
            }
        }
        ParseTestHelper.destroy();
    }

    @Test
    public void aGroupNameIsTakenOnceAndJoiningNeedsItsCodeAndASignedInUser() throws Exception {
        String name = group(), other = group();
        groupAction(R.string.findfriend_create_group, name, "1234", "甲");
        assertEquals(main.getString(R.string.findfriend_joined, name), errorMessage());
        groupAction(R.string.findfriend_create_group, name);
        assertEquals(main.getString(R.string.findfriend_gorup_name_used), errorMessage());

        groupAction(R.string.findfriend_join_group, name, "4321", "乙");
        assertEquals(main.getString(R.string.findfriend_group_authcode_error), errorMessage());
        // the owner is a member already: joining again adds no row
        groupAction(R.string.findfriend_join_group, name, "1234", "乙");
        assertEquals(main.getString(R.string.findfriend_joined, name), errorMessage());
        assertEquals(1, Backend.find("FriendGroup", new JSONObject().put("name", name).toString()).length());
        groupAction(R.string.findfriend_join_group, other, "1234", "乙");
        assertEquals(main.getString(R.string.findfriend_groupname_notfound), errorMessage());

        ParseUser.logOut();
        groupAction(R.string.findfriend_create_group, other, "1234", "甲");
        assertEquals(main.getString(R.string.findfriend_user_not_register), errorMessage());
        groupAction(R.string.findfriend_join_group, name, "1234", "乙");
        assertEquals(main.getString(R.string.findfriend_user_not_register), errorMessage());
    }

    private String group() {
        String name = "Group " + System.nanoTime();
        groups.add(name);
        return name;
    }

    /** Taps the map's find-friend button, picks the action and types the inputs it asks for. */
    private void groupAction(int action, String... inputs) throws InterruptedException {
        map.findViewById(R.id.bFindFriend).performClick();
        pick(main.getString(action));
        for (String input : inputs) {
            waitFor("an input dialog", () -> latestDialog().isShowing() && latestDialog().getInputEditText() != null);
            MaterialDialog dialog = latestDialog();
            dialog.getInputEditText().setText(input);
            dialog.getActionButton(DialogAction.POSITIVE).performClick();
        }
    }

    /** Taps the item of the latest list dialog. */
    private static void pick(String item) {
        MaterialDialog dialog = latestDialog();
        shadowOf(Looper.getMainLooper()).idle();
        RecyclerView list = dialog.getRecyclerView();
        list.findViewHolderForAdapterPosition(dialog.getItems().indexOf(item)).itemView.performClick();
    }
}
