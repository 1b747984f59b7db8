/*
 * Drives the map tab in a signed-up session. The host has shadow motion sensors and a set WiFi
 * scan, and native graphics let the map be drawn to a bitmap whose pixels can be read. Tests move
 * the app and its engine forward by advancing the main looper's clock. location() polls until the
 * engine's location marker appears, groupAction() and pick() walk the find-friend dialogs, and
 * rows() reads the user's saved locations from the server. tearDown stops the friend finder and
 * deletes the groups and location rows the test made.
 */
package com.tallevia.smartairshow.map;

import static com.tallevia.smartairshow.AppSteps.checkServer;
import static com.tallevia.smartairshow.AppSteps.errorMessage;
import static com.tallevia.smartairshow.AppSteps.latestDialog;
import static com.tallevia.smartairshow.AppSteps.signUp;
import static com.tallevia.smartairshow.AppSteps.tab;
import static com.tallevia.smartairshow.AppSteps.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.fenrovia.engine.SAILSMapView;
import com.fenrovia.engine.core.model.GeoPoint;
import com.fenrovia.engine.overlay.ListOverlay;
import com.fenrovia.engine.overlay.OrientationMarker;
import com.fenrovia.engine.overlay.Overlay;
import com.parse.ParseQuery;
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
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowScanResult;
import org.robolectric.shadows.ShadowSensor;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * The map tab: the venue, the location the host's WiFi and motion sensors give, its tracking and
 * the friend finder. The engine's clocks follow Robolectric's here.
 */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "com.fenrovia.engine")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MapFragmentTest {
    /**
     * Shared by all tests of the class in the JVM. It is 1 in the first test's setUp and 2 in the
     * second, so the clock goes 1 hour ahead, then 2 hours.
     */
    private static int runs;

    /**
     * Names handed out by group(); tearDown deletes all rows with these names.
     */
    private final List<String> groups = new ArrayList<>();
    private MainActivity main;
    /**
     * Matches UserLocation rows whose user is this test's user. It is never changed, so tearDown's
     * delete still matches every row, including the shop ones.
     */
    private JSONObject mine;
    /**
     * The map tab's root view, which holds the find-friend button and the friends list text.
     */
    private View map;
    private SAILSMapView mapView;
    private WifiManager wifi;
    private SensorManager sensors;

    /**
     * Signs up, puts the host's motion sensors in place, has it hear 1F's WiFi fingerprint at
     * 113.37080 and opens the map.
     */
    @Before
    public void setUp() throws Exception {
        checkServer();
        // The engine keeps the time of its last floor and building checks in static fields, while
        // Robolectric's clock starts again with each test: each test starts an hour later.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofHours(++runs));
        // signUp() leaves a signed-in user, and that user's id ties the location rows to this
        // test.
        main = signUp();
        mine = new JSONObject().put("user", pointer(ParseUser.getCurrentUser().getObjectId()));
        sensors = (SensorManager) main.getSystemService(Context.SENSOR_SERVICE);
        // The sensors are added and the scan is set before the map tab is opened below.
        shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
        shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_MAGNETIC_FIELD));
        shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_GYROSCOPE));
        wifi = (WifiManager) main.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        shadowOf(wifi).setScanResults(Arrays.asList(ap(1, -81), ap(2, -63), ap(3, -44)));
        map = tab(main, R.id.tab_map).getView();
        mapView = (SAILSMapView) map.findViewById(R.id.mapView);
        // Granted only after the tab has opened; the first test checks that opening the tab
        // requested it.
        shadowOf(main.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
    }

    @After
    public void tearDown() throws Exception {
        // These calls go to the class itself, so its friend-finder state outlives the activity and
        // is cleared here for the next test.
        FindFriend.stopFindFriend();
        FindFriend.setJoinFriendGroup(null);
        for (String name : groups) {
            delete("FriendGroup", Backend.find("FriendGroup", new JSONObject().put("name", name).toString()));
        }
        // rows() gives an empty array when the query fails, so tearDown also passes when no
        // location was saved.
        delete("UserLocation", rows(mine));
        ParseTestHelper.destroy();
    }

    private static void delete(String className, JSONArray rows) throws Exception {
        for (int i = 0; i < rows.length(); i++) {
            Backend.delete(className, rows.getJSONObject(i).getString("objectId"));
        }
    }

    @Test
    public void theMapAsksForTheLocationAndShowsTheVenueWithIt() throws Exception {
        // Passes if fine location is among the permissions in the last request.
        assertTrue(Arrays.asList(shadowOf(main).getLastRequestedPermission().requestedPermissions)
                .contains(Manifest.permission.ACCESS_FINE_LOCATION));
        assertEquals("1F", mapView.getCurrentBrowseFloorName());
        GeoPoint location = location();
        // The longitude must be within 1e-4 and the latitude within 1e-6 of the 1F fingerprint's
        // place.
        assertEquals(113.37080, location.longitude, 1e-4);
        assertEquals(22.01030, location.latitude, 1e-6);
    }

    @Test
    public void upstairsTheMapShowsTheUpperFloorWithTheLocation() throws Exception {
        location();
        // 2F's WiFi fingerprint at 113.37050
        shadowOf(wifi).setScanResults(Arrays.asList(ap(4, -71), ap(5, -53), ap(6, -70)));
        // Each poll advances the clock by 100 ms, so scans and floor checks keep running while the
        // test waits.
        waitFor("2F on the map", () -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            return "2F".equals(mapView.getCurrentBrowseFloorName());
        });
        // the fingerprint tracking misses the upper floor's prints far from the last fix, then settles again there
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        // A tolerance of 1e-4 keeps the two fingerprints apart, since 113.37080 and 113.37050
        // differ by 3e-4.
        assertEquals(113.37050, location().longitude, 1e-4);
    }

    @Test
    public void whileLocatedTheLocationIsSavedEveryFiveSecondsWithTheShopItIsIn() throws Exception {
        // the map opened again: its engine is the one tracked
        tab(main, R.id.tab_event);
        mapView = (SAILSMapView) tab(main, R.id.tab_map).getView().findViewById(R.id.mapView);
        location();
        // Five seconds of clock, one saving interval, pass before the first row is expected.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        waitFor("a row in the hall", () -> rows(mine).length() > 0);
        JSONObject hall = rows(mine).getJSONObject(0);
        assertEquals(113.37080, hall.getDouble("longitude"), 1e-4);
        assertEquals(22.01030, hall.getDouble("latitude"), 1e-6);
        // No POI name is saved while the user is in the hall.
        assertFalse(hall.has("in_poi"));

        // no more scans; fourteen seconds of two steps a second, the phone flat and its top to the north
        shadowOf(wifi).setScanResults(Collections.<ScanResult>emptyList());
        Sensor accelerometer = sensors.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        Sensor magnetometer = sensors.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);
        // 700 steps of 20 ms make 14 s. The sine's period is 2 × 12.5 = 25 steps, or 0.5 s, so z
        // swings between 9.8 − 4 and 9.8 + 4 twice a second.
        for (int i = 0; i < 700; i++) {
            shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(accelerometer)
                    .setValues(new float[] {0, 0, 9.8f + 4 * (float) Math.sin(Math.PI * i / 12.5)}).build());
            shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(magnetometer)
                    .setValues(new float[] {0, 20f, -28.7f}).build());
            // Advancing the clock between samples puts them 20 ms apart in the looper's time.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        }
        // One more saving interval after the walk.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        // A copy, so mine keeps matching every row of the user; the POI name must match exactly.
        JSONObject inShop = new JSONObject(mine.toString()).put("in_poi", "纪念品商店");
        waitFor("a row in the shop", () -> rows(inShop).length() > 0);
        // North of the starting latitude of 22.01030 by more than 1e-4.
        assertTrue(rows(inShop).getJSONObject(0).getDouble("latitude") > 22.01040);
    }

    @Test
    public void twoUsersInOneGroupSeeEachOthersAliasOnTheMapAndInTheList() throws Exception {
        location();
        String name = group();
        // Typed in turn: the group name, its code and this user's alias.
        groupAction(R.string.findfriend_create_group, name, "1234", "甲");
        assertEquals(main.getString(R.string.findfriend_joined, name), errorMessage());
        // another visitor has joined, from the souvenir shop
        String other = "friend" + System.nanoTime();
        String id = Backend.create("_User", "username", other, "password", "secret");
        // Written straight to the server as the other user's membership row at the given lon and
        // lat, with no app running for that user.
        Backend.create("FriendGroup", "name", name, "alias", "乙", "join", pointer(id), "lon", 113.37080, "lat", 22.01048);
        TextView friends = (TextView) map.findViewById(R.id.tvFriends);
        groupAction(R.string.findfriend_start);
        // The list entry reads the alias, " - ", then the app's string for now.
        waitFor("乙 in the list", () -> friends.getText().toString().equals("乙 - " + main.getString(R.string.now)));
        // Kept for the later draws; each draw paints over it.
        Bitmap bitmap = Bitmap.createBitmap(mapView.getWidth(), mapView.getHeight(), Bitmap.Config.ARGB_8888);
        assertTrue(draw(bitmap).contains("乙"));
        // GeoPoint takes the latitude first, then the longitude.
        Point shop = mapView.getProjection().toPixels(new GeoPoint(22.01048, 113.37080), null);
        // An opaque ARGB colour, read 12 px above the projected point.
        assertEquals(0xFFE64A19, bitmap.getPixel(shop.x, shop.y - 12));
        groupAction(R.string.findfriend_set_alias, "阿甲");

        // the other visitor picks the group and sees the first under the new alias, where the map located them
        ParseUser.logIn(other, "secret");
        // Picking lists the groups this user has joined, each as the name, " - ", and the user's
        // own alias.
        groupAction(R.string.findfriend_pick_group);
        waitFor("the joined groups", () -> latestDialog().getItems() != null && latestDialog().getItems().contains(name + " - 乙"));
        pick(name + " - 乙");
        // Ten seconds of clock for the friend finder to fetch.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        waitFor("阿甲 in the list", () -> friends.getText().toString().startsWith("阿甲 - "));
        assertTrue(draw(bitmap).contains("阿甲"));
        // The row found by the new alias holds the location the map fixed for the first user.
        JSONObject first = Backend.find("FriendGroup", new JSONObject().put("name", name).put("alias", "阿甲").toString()).getJSONObject(0);
        assertEquals(113.37080, first.getDouble("lon"), 1e-4);
        assertEquals(22.01030, first.getDouble("lat"), 1e-6);

        // stopping takes the friends off the map and the list
        groupAction(R.string.findfriend_stop);
        assertFalse(draw(bitmap).contains("阿甲"));
        // The friends list is left empty.
        assertEquals("", friends.getText().toString());
    }

    @Test
    public void aGroupNameIsTakenOnceAndJoiningNeedsItsCodeAndASignedInUser() throws Exception {
        String name = group(), other = group();
        groupAction(R.string.findfriend_create_group, name, "1234", "甲");
        assertEquals(main.getString(R.string.findfriend_joined, name), errorMessage());
        // Only the name is typed; the taken name stops the dialogs there.
        groupAction(R.string.findfriend_create_group, name);
        assertEquals(main.getString(R.string.findfriend_gorup_name_used), errorMessage());

        groupAction(R.string.findfriend_join_group, name, "4321", "乙");
        assertEquals(main.getString(R.string.findfriend_group_authcode_error), errorMessage());
        // the owner is a member already: joining again adds no row
        groupAction(R.string.findfriend_join_group, name, "1234", "乙");
        assertEquals(main.getString(R.string.findfriend_joined, name), errorMessage());
        // The group still has only one row.
        assertEquals(1, Backend.find("FriendGroup", new JSONObject().put("name", name).toString()).length());
        // The other name was never created, so the group is not found.
        groupAction(R.string.findfriend_join_group, other, "1234", "乙");
        assertEquals(main.getString(R.string.findfriend_groupname_notfound), errorMessage());
        // another visitor reads the group without its code: the server checks the one typed
        String visitor = "friend" + System.nanoTime();
        Backend.create("_User", "username", visitor, "password", "secret");
        ParseUser.logIn(visitor, "secret");
        assertFalse(ParseQuery.getQuery("FriendGroup").whereEqualTo("name", name).getFirst().has("authcode"));
        groupAction(R.string.findfriend_join_group, name, "4321", "乙");
        assertEquals(main.getString(R.string.findfriend_group_authcode_error), errorMessage());
        groupAction(R.string.findfriend_join_group, name, "1234", "乙");
        assertEquals(main.getString(R.string.findfriend_joined, name), errorMessage());
        // Only one of the two rows holds code 1234; the visitor's membership row doesn't carry it.
        assertEquals(1, Backend.find("FriendGroup", new JSONObject().put("name", name).put("authcode", "1234").toString()).length());
        assertEquals(2, Backend.find("FriendGroup", new JSONObject().put("name", name).toString()).length());

        // Once signed out, both creating and joining stop with the not-registered message.
        ParseUser.logOut();
        groupAction(R.string.findfriend_create_group, other, "1234", "甲");
        assertEquals(main.getString(R.string.findfriend_user_not_register), errorMessage());
        groupAction(R.string.findfriend_join_group, name, "1234", "乙");
        assertEquals(main.getString(R.string.findfriend_user_not_register), errorMessage());
    }

    /** The venue's WiFi AP number n (1 to 3 on 1F, 4 to 6 on 2F) heard at the level. */
    private static ScanResult ap(int n, int level) {
        // An open network on 2412 MHz. The BSSID ends in n, so n must be a single digit.
        return ShadowScanResult.newInstance("AIRSHOW-AP-" + n, "00:11:22:33:44:0" + n, "", level, 2412);
    }

    private static JSONObject pointer(String userId) throws Exception {
        // Parse's JSON pointer form, used both in queries and as a field value.
        return new JSONObject().put("__type", "Pointer").put("className", "_User").put("objectId", userId);
    }

    /** None while the query fails: the app's first save creates the class and its columns one by one. */
    private static JSONArray rows(JSONObject where) {
        try {
            return Backend.find("UserLocation", where.toString());
        } catch (Exception | AssertionError e) {
            return new JSONArray();
        }
    }

    /** Waits for the location marker on the map and returns where it stands. */
    private GeoPoint location() throws InterruptedException {
        // A one-element array lets the lambda set the marker; the last marker found in any overlay
        // wins.
        OrientationMarker[] marker = new OrientationMarker[1];
        waitFor("the location on the map", () -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            // Every dynamic overlay is cast to ListOverlay.
            for (Overlay overlay : mapView.getDynamicOverlays()) {
                for (Object item : ((ListOverlay) overlay).getOverlayItems()) {
                    if (item instanceof OrientationMarker) {
                        marker[0] = (OrientationMarker) item;
                    }
                }
            }
            return marker[0] != null;
        });
        return marker[0].getGeoPoint();
    }

    /** Draws the map on the bitmap and returns the texts drawn. */
    private List<String> draw(Bitmap bitmap) {
        List<String> texts = new ArrayList<>();
        // Only the drawText(String, float, float, Paint) overload is recorded; texts drawn through
        // other overloads are missed.
        mapView.draw(new Canvas(bitmap) {
            @Override
            public void drawText(String text, float x, float y, Paint paint) {
                texts.add(text);
                // Still draws, so the bitmap gets the real pixels.
                super.drawText(text, x, y, paint);
            }
        });
        return texts;
    }

    private String group() {
        // nanoTime gives a different name on each call, so groups from different tests don't clash
        // on the server.
        String name = "Group " + System.nanoTime();
        groups.add(name);
        return name;
    }

    /** Taps the map's find-friend button, picks the action and types the inputs it asks for. */
    private void groupAction(int action, String... inputs) throws InterruptedException {
        // Opens the list dialog of actions.
        map.findViewById(R.id.bFindFriend).performClick();
        pick(main.getString(action));
        for (String input : inputs) {
            // Each input waits for a showing dialog with an input field; its positive button then
            // leads to the next dialog.
            waitFor("an input dialog", () -> latestDialog().isShowing() && latestDialog().getInputEditText() != null);
            MaterialDialog dialog = latestDialog();
            dialog.getInputEditText().setText(input);
            dialog.getActionButton(DialogAction.POSITIVE).performClick();
        }
    }

    /** Taps the item of the latest list dialog. */
    private static void pick(String item) {
        MaterialDialog dialog = latestDialog();
        // Lets the list lay out first, because findViewHolderForAdapterPosition gives null for a
        // position that is not laid out.
        shadowOf(Looper.getMainLooper()).idle();
        RecyclerView list = dialog.getRecyclerView();
        // indexOf gives -1 for a missing item, and then no holder is found.
        list.findViewHolderForAdapterPosition(dialog.getItems().indexOf(item)).itemView.performClick();
    }
}
