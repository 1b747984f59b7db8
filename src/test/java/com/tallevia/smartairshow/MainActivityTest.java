/*
 * Drives the main screen against the running test Parse server: the update download and its
 * install prompt, analytics sent on leaving the screen, and each page's local cache against online
 * loads. Each test first checks the server is up. Rows a test creates are listed in rows and
 * deleted afterwards, and Parse's state is then dropped so the next test's Application can
 * initialise it again. Waits poll the main looper, where Parse callbacks arrive, until a condition
 * holds.
 */
package com.tallevia.smartairshow;

import static com.tallevia.smartairshow.AppSteps.checkServer;
import static com.tallevia.smartairshow.AppSteps.mixpanelQueue;
import static com.tallevia.smartairshow.AppSteps.position;
import static com.tallevia.smartairshow.AppSteps.settle;
import static com.tallevia.smartairshow.AppSteps.signUp;
import static com.tallevia.smartairshow.AppSteps.tab;
import static com.tallevia.smartairshow.AppSteps.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.parse.ParseConfig;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseTestHelper;
import com.parse.ParseUser;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDownloadManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * The class name and objectId of each row a test created; tearDown deletes whatever is still
     * listed.
     */
    private final List<String[]> rows = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        checkServer();
    }

    @After
    public void tearDown() throws Exception {
        for (String[] row : rows) {
            Backend.delete(row[0], row[1]);
        }
        ParseTestHelper.destroy();
    }

    @Test
    public void theUpdateTheServerNamesIsDownloadedAndItsCompletionPromptsTheInstall() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ShadowDownloadManager downloads = shadowOf((DownloadManager) main.getSystemService(Context.DOWNLOAD_SERVICE));
        // The request is enqueued asynchronously after start-up, hence the wait for exactly one.
        waitFor("the download", () -> downloads.getRequestCount() == 1);
        Cursor enqueued = ((DownloadManager) main.getSystemService(Context.DOWNLOAD_SERVICE)).query(new DownloadManager.Query());
        enqueued.moveToFirst();
        long id = enqueued.getLong(enqueued.getColumnIndex(DownloadManager.COLUMN_ID));
        DownloadManager.Request request = downloads.getRequest(id);
        // The request fetches the URL held under the update key in the current server config.
        assertEquals(Uri.parse(ParseConfig.getCurrentConfig().getString(DownloadFile.UPDATEAPP)), shadowOf(request).getUri());

        // A failed download prompts nothing; a completed one the install of its file.
        Intent done = new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id);
        // The same broadcast is sent twice; only the request's status differs between the two.
        shadowOf(request).setStatus(DownloadManager.STATUS_FAILED);
        main.sendBroadcast(done);
        settle();
        assertNull(shadowOf(main).getNextStartedActivity());
        shadowOf(request).setStatus(DownloadManager.STATUS_SUCCESSFUL);
        main.sendBroadcast(done);
        settle();
        Intent install = shadowOf(main).getNextStartedActivity();
        // The install prompt views the downloaded file as an Android package.
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        assertEquals("file", install.getData().getScheme());
    }

    @Test
    public void leavingTheScreenSendsTheLastViewOnceWhenItLastedOverThreeSeconds() throws Exception {
        // nanoTime makes the plane name unique to this run, so only this test's row matches.
        String plane = "Seen " + System.nanoTime();
        rows.add(new String[]{"event", Backend.create("event", "day", "1", "num", 0, "plane", plane)});
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        ListView list = (ListView) controller.get().findViewById(R.id.lvEvent);
        // The server's rows select the first day again: that view is the one kept.
        waitFor("the server's rows", () -> position(list, "plane", plane) >= 0);
        // Keeps the screen up just over three seconds before leaving it.
        Thread.sleep(3100);
        controller.pause().stop();
        waitFor("the day's view sent", () -> count("看第一天表演") > 0);
        int sent = count("看第一天表演");

        // Leaving again with nothing new viewed sends nothing.
        controller.restart().resume().pause().stop();
        // Tracks a later event and waits until it reaches the queue, giving the second leave time
        // to have queued anything before the count is compared.
        GeneralUsage.trackWithoutFilter("marker", new HashMap<String, String>());
        waitFor("the marker", () -> count("marker") == 1);
        assertEquals(sent, count("看第一天表演"));
    }

    private static int count(String event) {
        int n = 0;
        for (String data : mixpanelQueue()) {
            // Matches the event name as a substring of each queued JSON text.
            if (data.contains("\"event\":\"" + event + "\"")) {
                n++;
            }
        }
        return n;
    }

    @Test
    public void eachPageKeepsItsCacheUntilAGoodOnlineLoadReplacesIt() throws Exception {
        MainActivity main = signUp();
        // Clears every traveling row on the server, so the travel page can only show this run's
        // rows.
        JSONArray travel = Backend.find("traveling", "{}");
        for (int i = 0; i < travel.length(); i++) {
            Backend.delete("traveling", travel.getJSONObject(i).getString("objectId"));
        }
        // A base-36 run id keeps the A and B names unique across runs.
        String run = Long.toString(System.nanoTime(), 36), a = "A " + run, b = "B " + run;
        List<String[]> first = seed(a);
        assertShown(main, a);
        // The server's rows change: a good load puts its rows in place of the cached ones.
        delete(first);
        seed(b);
        assertShown(main, b);
        // After the good load, the cache holds no A rows and one B row of each class.
        assertCached(a, 0);
        assertCached(b, 1);
        // The session ends on the server: the online load fails, the cached rows stay.
        Backend.endSession(ParseUser.getCurrentUser().getSessionToken());
        // Copied because delete removes from rows while iterating over its argument.
        delete(new ArrayList<>(rows));
        assertShown(main, b);
        // The settle gives the failing online load time to return; the page still shows B and the
        // cache keeps it.
        settle();
        assertShown(main, b);
        assertCached(b, 1);
    }

    private List<String[]> seed(String name) throws Exception {
        List<String[]> added = new ArrayList<>();
        // num comes from the clock: nanoTime % 1000000 lies between -999999 and 999999, so num
        // lies between 1,000,001 and 2,999,999.
        int num = (int) (System.nanoTime() % 1000000) + 2000000;
        added.add(new String[]{"event", Backend.create("event", "day", "1", "num", num, "plane", name)});
        added.add(new String[]{"info", Backend.create("info", "show", true, "num", num, "title", name, "content_type", "txt")});
        added.add(new String[]{"traveling", Backend.create("traveling", "type", "car", "title", name)});
        rows.addAll(added);
        return added;
    }

    private void delete(List<String[]> some) throws Exception {
        for (String[] row : some) {
            Backend.delete(row[0], row[1]);
            rows.remove(row);
        }
    }

    /** Opens each page anew and waits until it shows the rows named so. */
    private static void assertShown(MainActivity main, String name) throws InterruptedException {
        ListView events = (ListView) tab(main, R.id.tab_event).getView().findViewById(R.id.lvEvent);
        waitFor("the schedule with " + name, () -> position(events, "plane", name) >= 0);
        ListView news = (ListView) tab(main, R.id.tab_info).getView().findViewById(R.id.list);
        waitFor("the news with " + name, () -> position(news, "title", name) >= 0);
        View travel = tab(main, R.id.tab_traveling).getView();
        waitFor("the travel page with " + name, () ->
                name.equals(((TextView) travel.findViewById(R.id.tvTravelingTitle)).getText().toString()));
    }

    private static void assertCached(String name, int count) throws InterruptedException {
        // All three classes must reach the count in the same poll.
        waitFor(count + " cached rows named " + name + " (event, info, traveling)", () -> cached("event", "plane", name) == count
                && cached("info", "title", name) == count && cached("traveling", "title", name) == count);
    }

    private static int cached(String className, String key, String name) {
        try {
            // Counts only in the local datastore, the app's cache, without asking the server.
            return new ParseQuery<ParseObject>(className).fromLocalDatastore().whereEqualTo(key, name).count();
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }
}
