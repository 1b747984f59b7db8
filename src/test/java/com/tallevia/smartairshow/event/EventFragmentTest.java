/*
 * Checks the event list against three rows this test writes to the server: two on day 1 and one on
 * day 2. Each row is named with a per-run suffix, so lookups by plane only match them. setUp
 * writes the rows, opens the main activity and waits until the rows of both days are in the list
 * adapter. Each test then builds row views from the adapter, taps items and follows the POI screen
 * they start. tearDown deletes the rows by the ids that create returned.
 */
package com.tallevia.smartairshow.event;

import static com.tallevia.smartairshow.AppSteps.checkServer;
import static com.tallevia.smartairshow.AppSteps.start;
import static com.tallevia.smartairshow.AppSteps.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.facebook.cache.common.CacheKey;
import com.facebook.drawee.backends.pipeline.PipelineDraweeController;
import com.facebook.drawee.view.SimpleDraweeView;
import com.parse.ParseTestHelper;
import com.tallevia.smartairshow.AppSteps;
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

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class EventFragmentTest {
    private static final String IMG = "https://example.com/planes/j20.png";
    /**
     * System.nanoTime() in base 36, appended to every name and text this test writes.
     */
    private final String run = Long.toString(System.nanoTime(), 36);
    /**
     * show has a time, a duration, a highlight, an image and content; plain has only an image;
     * other is the only day-2 row.
     */
    private final String show = "J-20 " + run, plain = "Y-20 " + run, other = "AG600 " + run;
    private final List<String> rows = new ArrayList<>();
    private MainActivity main;
    private ListView list;

    @Before
    public void setUp() throws Exception {
        checkServer();
        // Own num values keep this run's two day-1 rows next to each other in the list.
        int num = (int) (System.nanoTime() % 1000000);
        rows.add(Backend.create("event", "day", "1", "num", num, "time", "10:30", "duration", "15'",
                "plane", show, "highlight", true, "img_url", IMG, "content", "Stealth fighter " + run));
        rows.add(Backend.create("event", "day", "1", "num", num + 1, "plane", plain, "img_url", IMG));
        rows.add(Backend.create("event", "day", "2", "num", num, "plane", other));
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        list = (ListView) main.findViewById(R.id.lvEvent);
        // The day-2 row is expected in the adapter while day 1 is selected; it is only collapsed.
        waitFor("the server's rows", () -> position(show) >= 0 && position(other) >= 0);
    }

    @After
    public void tearDown() throws Exception {
        for (String id : rows) {
            Backend.delete("event", id);
        }
        ParseTestHelper.destroy();
    }

    @Test
    public void theServersRowsShowByDayAndARowWithDetailOpensThePOIScreen() throws Exception {
        // The adapter keeps the rows of every day; those of the unselected day have their
        // llEventList GONE.
        assertEquals(View.VISIBLE, row(show).findViewById(R.id.llEventList).getVisibility());
        assertEquals(View.GONE, row(other).findViewById(R.id.llEventList).getVisibility());
        assertEquals("10:30", text(row(show), R.id.tvTime));
        assertEquals("15'", text(row(show), R.id.tvDuration));
        assertEquals(show, text(row(show), R.id.tvPlane));

        // Taps the row that has content. The intent it starts is taken from the main activity's
        // shadow and handed to start() to bring up POIActivity.
        list.performItemClick(null, position(show), 0);
        POIActivity poi = start(POIActivity.class, shadowOf(main).getNextStartedActivity());
        assertEquals(show, text(poi.findViewById(android.R.id.content), R.id.tvPOITitle));
        assertEquals("Stealth fighter " + run, text(poi.findViewById(android.R.id.content), R.id.tvPOIContent));
        // The image is fetched off the JVM's reach: the view's controller holds its address.
        Field key = PipelineDraweeController.class.getDeclaredField("mCacheKey");
        key.setAccessible(true);
        Object controller = ((SimpleDraweeView) poi.findViewById(R.id.ivPOIImage)).getController();
        assertTrue(((CacheKey) key.get(controller)).containsUri(Uri.parse(IMG)));
        // With text content, the web view stays hidden.
        assertEquals(View.GONE, poi.findViewById(R.id.wvPOI).getVisibility());
    }

    @Test
    public void aDayTabShowsItsRowsInItsColoursAndOnlyRowsWithDetailOpenOne() {
        // Outside the show's month the first day is selected.
        TextView day1 = (TextView) main.findViewById(R.id.tvDay1), day2 = (TextView) main.findViewById(R.id.tvDay2);
        assertSelected(day1, day2);

        // The highlighted row's plane is red and the other row's is dark grey.
        assertEquals(Color.RED, ((TextView) row(show).findViewById(R.id.tvPlane)).getCurrentTextColor());
        assertEquals(Color.DKGRAY, ((TextView) row(plain).findViewById(R.id.tvPlane)).getCurrentTextColor());
        // Row backgrounds alternate between two colours. Because the two day-1 rows are
        // neighbours, their stripes must differ.
        int stripe = ((ColorDrawable) row(show).getBackground()).getColor();
        assertTrue(stripe == Color.parseColor("#DDDDEE") || stripe == Color.parseColor("#CCCCDD"));
        assertNotEquals(stripe, ((ColorDrawable) row(plain).getBackground()).getColor());

        // An image without content is no detail: no marker, and a tap opens nothing.
        assertEquals(View.VISIBLE, row(show).findViewById(R.id.ivEventHL).getVisibility());
        // INVISIBLE rather than GONE, so the marker's space in the row is kept.
        assertEquals(View.INVISIBLE, row(plain).findViewById(R.id.ivEventHL).getVisibility());
        list.performItemClick(null, position(plain), 0);
        // getNextStartedActivity gives null when nothing has been started since the last call.
        assertNull(shadowOf(main).getNextStartedActivity());

        // After the switch, the shown rows and the collapsed rows trade places.
        day2.performClick();
        assertSelected(day2, day1);
        assertEquals(View.VISIBLE, row(other).findViewById(R.id.llEventList).getVisibility());
        assertEquals(View.GONE, row(show).findViewById(R.id.llEventList).getVisibility());
    }

    /**
     * Both tabs are checked, so a switch that leaves the old tab looking selected also fails.
     */
    private void assertSelected(TextView selected, TextView other) {
        assertEquals(main.getResources().getColor(R.color.colorPrimaryDark), selected.getCurrentTextColor());
        assertEquals(Color.parseColor("#ddddee"), ((ColorDrawable) selected.getBackground()).getColor());
        assertEquals(Color.GRAY, other.getCurrentTextColor());
        assertEquals(Color.WHITE, ((ColorDrawable) other.getBackground()).getColor());
    }

    private int position(String plane) {
        // Non-negative once a row with that plane value is in the adapter.
        return AppSteps.position(list, "plane", plane);
    }

    private View row(String plane) {
        // A null convertView makes the adapter build a new row view. Checks therefore don't depend
        // on the list having laid out its children, and each call returns a fresh view.
        return list.getAdapter().getView(position(plane), null, list);
    }

    private static String text(View parent, int id) {
        // A missing id gives null here and then a NullPointerException.
        return ((TextView) parent.findViewById(id)).getText().toString();
    }
}
