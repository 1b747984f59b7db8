/*
 * Checks the traveling page of MainActivity against rows created on the backend: a car row with a
 * highlight and an address, and one plain row for each other type. The test waits for the car row
 * and clicks through the other type tabs. It then empties the server and expects every tab to show
 * the no-internet text and the local Parse datastore to drain. setUp and tearDown both clear the
 * traveling class, and run tags the titles so a leftover row cannot match.
 */
package com.tallevia.smartairshow.travel;

import static com.tallevia.smartairshow.AppSteps.checkServer;
import static com.tallevia.smartairshow.AppSteps.tab;
import static com.tallevia.smartairshow.AppSteps.waitFor;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import com.parse.ParseException;
import com.parse.ParseQuery;
import com.parse.ParseTestHelper;
import com.tallevia.smartairshow.Backend;
import com.tallevia.smartairshow.MainActivity;
import com.tallevia.smartairshow.R;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TravelingFragmentTest {
    private static final int[] TABS = {R.id.tab_car, R.id.tab_train, R.id.tab_flight, R.id.tab_boat, R.id.tab_bus};
    private static final String[] TYPES = {"car", "train", "flight", "boat", "bus"};
    /**
     * Base-36 form of System.nanoTime, added to titles and the address so assertions only match
     * rows made by this run.
     */
    private final String run = Long.toString(System.nanoTime(), 36);

    @Before
    public void setUp() throws Exception {
        checkServer();
        deleteAll();
    }

    @After
    public void tearDown() throws Exception {
        deleteAll();
        ParseTestHelper.destroy();
    }

    /** The tab shows the first row of its type: this class's rows are this test's alone. */
    private static void deleteAll() throws Exception {
        // Queries with an empty JSON filter and deletes each returned row by its objectId; an
        // empty result skips the loop.
        JSONArray rows = Backend.find("traveling", "{}");
        for (int i = 0; i < rows.length(); i++) {
            Backend.delete("traveling", rows.getJSONObject(i).getString("objectId"));
        }
    }

    @Test
    public void eachTabShowsTheRowOfItsTypeOrElseTheNoInternetText() throws Exception {
        String url = "https://example.com/travel/" + run + ".html";
        Backend.create("traveling", "type", "car", "title", "car " + run, "highlight", "Jams on G15",
                "content", "Drive to gate 3", "url", url);
        // Starts at 1 because index 0, the car row, was created above with the extra highlight and
        // url fields; TABS and TYPES share their indexes.
        for (int i = 1; i < TYPES.length; i++) {
            Backend.create("traveling", "type", TYPES[i], "title", TYPES[i] + " " + run, "content", "By " + TYPES[i]);
        }
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        View page = tab(main, R.id.tab_traveling).getView();
        // No tab is clicked first, so the car row is what the page shows on opening, and the title
        // is polled until it carries this run's tag.
        waitFor("the car row", () -> ("car " + run).equals(text(page, R.id.tvTravelingTitle)));
        assertEquals("Jams on G15", text(page, R.id.tvTravelingHighlight));
        assertEquals("Drive to gate 3", text(page, R.id.tvTravelingContent));
        WebView web = (WebView) page.findViewById(R.id.webView);
        assertEquals(View.VISIBLE, web.getVisibility());
        assertEquals(url, shadowOf(web).getLastLoadedUrl());
        // Rows without a highlight or an address hide both.
        for (int i = 1; i < TYPES.length; i++) {
            page.findViewById(TABS[i]).performClick();
            assertEquals(TYPES[i] + " " + run, text(page, R.id.tvTravelingTitle));
            assertEquals("By " + TYPES[i], text(page, R.id.tvTravelingContent));
            assertEquals(View.GONE, page.findViewById(R.id.tvTravelingHighlight).getVisibility());
            assertEquals(View.GONE, web.getVisibility());
        }

        // The server is cleared after the page has loaded, so the check is that an empty reply
        // replaces the rows already shown.
        deleteAll();
        View again = tab(main, R.id.tab_traveling).getView();
        String none = main.getString(R.string.error_traveling_no_internet);
        waitFor("the server's empty list", () -> none.equals(text(again, R.id.tvTravelingTitle)));
        for (int tab : TABS) {
            again.findViewById(tab).performClick();
            assertEquals(none, text(again, R.id.tvTravelingTitle));
            assertEquals(View.GONE, again.findViewById(R.id.tvTravelingContent).getVisibility());
        }
        // the rows gone from the server leave the cache too
        waitFor("the emptied cache", () -> {
            try {
                return ParseQuery.getQuery("traveling").fromLocalDatastore().count() == 0;
            } catch (ParseException e) {
                // count() throws a checked ParseException, so it is rethrown as an AssertionError
                // that keeps the cause.
                throw new AssertionError(e);
            }
        });
    }

    private static String text(View page, int id) {
        return ((TextView) page.findViewById(id)).getText().toString();
    }
}
