/*
 * Checks the news tab against three info rows this test writes: a shown text item, a shown page
 * item and a hidden one, each titled with a per-run suffix. The first test follows the tab label
 * from its unread count back to the plain label. It also checks the read count the app stores and
 * what a tap on each kind of item opens. The second test makes the online load fail for a rebuilt
 * tab and checks that the cached items stay. tearDown deletes the rows by id.
 */
package com.tallevia.smartairshow.info;

import static com.tallevia.smartairshow.AppSteps.checkServer;
import static com.tallevia.smartairshow.AppSteps.latestDialog;
import static com.tallevia.smartairshow.AppSteps.position;
import static com.tallevia.smartairshow.AppSteps.settle;
import static com.tallevia.smartairshow.AppSteps.start;
import static com.tallevia.smartairshow.AppSteps.tab;
import static com.tallevia.smartairshow.AppSteps.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.parse.ParseException;
import com.parse.ParseQuery;
import com.parse.ParseTestHelper;
import com.parse.ParseUser;
import com.tallevia.smartairshow.Backend;
import com.tallevia.smartairshow.MainActivity;
import com.tallevia.smartairshow.R;
import com.tallevia.smartairshow.poi.POIActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class InfoFragmentTest {
    private final String run = Long.toString(System.nanoTime(), 36);
    private final String note = "Gates open at 8 " + run, page = "Parking map " + run;
    private final String url = "https://example.com/news/" + run + ".html";
    private final List<String> rows = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        checkServer();
        // Ranges from 1000000 to 1999999; the three rows take three consecutive values.
        int num = (int) (System.nanoTime() % 1000000) + 1000000;
        rows.add(Backend.create("info", "show", true, "num", num, "title", note,
                "content_type", "txt", "content", "Bring your ticket " + run));
        rows.add(Backend.create("info", "show", true, "num", num + 1, "title", page,
                "content_type", "url", "content", url));
        // show is false, so this row must never appear in the list.
        rows.add(Backend.create("info", "show", false, "num", num + 2, "title", "Hidden " + run));
    }

    @After
    public void tearDown() throws Exception {
        for (String id : rows) {
            Backend.delete("info", id);
        }
        ParseTestHelper.destroy();
    }

    @Test
    public void theNewsTabMarksUnreadNewsAndATextItemOpensItsDialogAnyOtherItsPage() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        TextView newsTab = (TextView) main.findViewById(R.id.tab_info);
        // The expected label counts every shown info row on the server, not only this test's two.
        String unread = main.getString(R.string.tab_info_unread, Backend.find("info", "{\"show\":true}").length());
        // Awaited before the tab is opened; once the tab is open, the label goes back to the plain
        // one.
        waitFor("the unread mark", () -> unread.equals(newsTab.getText().toString()));

        ListView list = (ListView) tab(main, R.id.tab_info).getView().findViewById(R.id.list);
        waitFor("the news shown", () -> main.getString(R.string.tab_info).equals(newsTab.getText().toString()));
        waitFor("the server's items", () -> position(list, "title", note) >= 0 && position(list, "title", page) >= 0);
        assertEquals(-1, position(list, "title", "Hidden " + run));
        // Once the tab is shown, the read count the app stores equals the number of items in the
        // list.
        waitFor("the count of read items", () -> main.getSharedPreferences("airshow", 0)
                .getInt("info_read", 0) == list.getAdapter().getCount());

        // A txt item opens a dialog with its title and its content.
        list.performItemClick(null, position(list, "title", note), 0);
        MaterialDialog dialog = latestDialog();
        assertEquals(note, dialog.getTitleView().getText().toString());
        assertEquals("Bring your ticket " + run, dialog.getContentView().getText().toString());

        // A url item starts POIActivity. Its web view loads the content as its address and the
        // text detail is hidden.
        list.performItemClick(null, position(list, "title", page), 0);
        POIActivity poi = start(POIActivity.class, shadowOf(main).getNextStartedActivity());
        assertEquals(url, shadowOf((WebView) poi.findViewById(R.id.wvPOI)).getLastLoadedUrl());
        assertEquals(View.GONE, poi.findViewById(R.id.svPOIDetail).getVisibility());
    }

    @Test
    public void aFailedOnlineLoadLeavesTheCachedNewsShown() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ListView list = (ListView) tab(main, R.id.tab_info).getView().findViewById(R.id.list);
        waitFor("the server's items", () -> position(list, "title", note) >= 0);
        // The local datastore must hold the item before the online load is broken, or the rebuilt
        // tab would have nothing cached to show.
        waitFor("the items cached", () -> {
            try {
                return ParseQuery.getQuery("info").fromLocalDatastore().whereEqualTo("title", note).count() == 1;
            } catch (ParseException e) {
                // Rethrown unchecked, because the condition can't throw ParseException; a failing
                // local query fails the test.
                throw new AssertionError(e);
            }
        });
        // a reader whose session has ended: the next online load fails
        String reader = "reader" + run;
        Backend.create("_User", "username", reader, "password", "secret");
        ParseUser.logIn(reader, "secret");
        Backend.endSession(ParseUser.getCurrentUser().getSessionToken());

        // Switching away and back rebuilds the news tab, which loads again, now with the ended
        // session.
        tab(main, R.id.tab_event);
        ListView again = (ListView) tab(main, R.id.tab_info).getView().findViewById(R.id.list);
        waitFor("the cached items", () -> position(again, "title", note) >= 0);
        // Rechecked after settle(), so a late failed load that emptied the list is still caught.
        settle();
        assertTrue(position(again, "title", note) >= 0);
    }
}
