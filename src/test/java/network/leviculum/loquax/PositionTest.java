/*
 * Covers positions in a chat with Bea: sending the current position once, sharing it live through
 * ShareService with a chip that stops it, turning location on, and opening positions, runs of
 * updates and a contact's positions on MapActivity. Most tests take their position from fixture(),
 * which writes a "lat,lon" text to Locator.FIXTURE; the location test instead grants permission
 * and feeds a shadow LocationManager. chat() makes Bea's conversation exist before the chat opens,
 * and pick() and sheet() act on whichever dialog was shown last.
 */
package network.leviculum.loquax;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import java.io.IOException;
import java.nio.file.Files;
import java.time.Duration;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/** Positions in the chat: the position sheet, live sharing with its chip, and opening a position on the map. */
@RunWith(RobolectricTestRunner.class)
public class PositionTest extends Host {

    /** The fixture that stands in for the GPS in a debuggable build. */
    static void fixture(String latLon) throws IOException {
        // The flag is OR'ed into the application's info, so it stays set for the rest of the test.
        app().getApplicationInfo().flags |= ApplicationInfo.FLAG_DEBUGGABLE;
        // Each call overwrites the file, so a later call moves the position the app reads next.
        Files.writeString(app().getFilesDir().toPath().resolve(Locator.FIXTURE), latLon);
    }

    /** The chat with Bea, after her first message. */
    static ChatActivity chat() {
        join();
        // Delivers "hi" from FRIEND under the name Bea to this device's own address, read from
        // Core.me().
        arrive(Core.str(Core.me(), "address"), FRIEND, "Bea", "hi");
        // Waits for the conversation to be listed before opening its chat.
        until(() -> !Core.list(Core.conversations(null), "conversations").isEmpty());
        return launch(ChatActivity.class, new Intent().putExtra(ChatActivity.PEER, FRIEND));
    }

    static View sheet() {
        return ShadowDialog.getLatestDialog().getWindow().getDecorView();
    }

    /** Taps the row of the open sheet or dialog saying this. */
    static void pick(String label) {
        // contentEquals compares the view's CharSequence text with the label; the first matching
        // view is clicked and the looper drained.
        find(sheet(), TextView.class, v -> label.contentEquals(((TextView) v).getText())).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    static String line(ChatActivity chat) {
        return ((TextView) chat.findViewById(R.id.status)).getText().toString();
    }

    static ChatActivity liveFor15Minutes() throws IOException {
        fixture("52.52,13.405");
        ChatActivity chat = chat();
        chat.findViewById(R.id.locate).performClick();
        pick("Share live for 15 minutes");
        return chat;
    }

    @Test
    public void sharingOnceSendsThePositionIntoTheChat() throws IOException {
        fixture("52.52,13.405");
        ChatActivity chat = chat();
        chat.findViewById(R.id.locate).performClick();
        // The sheet shows five decimals and the accuracy, so the fixture "52.52,13.405" reads
        // "52.52000, 13.40500 · ±5 m".
        assertTrue(texts(sheet()).contains("52.52000, 13.40500 · ±5 m"));
        pick("Send this position");
        assertEquals(chat.getString(R.string.shared_to, "Bea"), line(chat));
        assertTrue(texts(chat.findViewById(R.id.list)).contains("📍 52.52000, 13.40500"));
    }

    @Test
    public void aLiveShareShowsItsChipAndStartsTheShareService() throws IOException {
        ChatActivity chat = liveFor15Minutes();
        assertEquals(View.VISIBLE, chat.findViewById(R.id.share_chip).getVisibility());
        assertTrue(((TextView) chat.findViewById(R.id.share_words)).getText().toString().startsWith("Sharing your position live until"));
        Intent started = shadowOf(app()).getNextStartedService();
        // Skips other started services until ShareService turns up; running out yields null and
        // fails the assertion.
        while (started != null && !started.getComponent().getClassName().equals(ShareService.class.getName()))
            started = shadowOf(app()).getNextStartedService();
        assertTrue(started != null);
    }

    @Test
    public void theShareServiceSendsNewPositionsUntilTheChipStopsTheShare() throws IOException {
        ChatActivity chat = liveFor15Minutes();
        // The service is built directly and given a start command with flags 0 and start id 1,
        // since the started intent alone does not run it.
        ShareService service = Robolectric.buildService(ShareService.class).create().startCommand(0, 1).get();
        fixture("52.53,13.41");
        // Sixteen seconds of looper time let the service read the new fixture and send it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(16));
        List<Map<String, Object>> rows = Core.list(Core.messages(FRIEND), "messages");
        List<Map<String, Object>> run = Core.run(FRIEND, Core.num(rows.get(rows.size() - 1), "key"));
        assertEquals(3, run.size());
        // Positions are stored as degrees times a million, so 52.53 becomes 52,530,000.
        assertEquals(52_530_000L, Core.num(run.get(2), "lat_e6"));
        chat.findViewById(R.id.share_stop).performClick();
        assertEquals(View.GONE, chat.findViewById(R.id.share_chip).getVisibility());
        // After stopping, another sixteen seconds give the service its turn to stop itself.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(16));
        assertTrue(shadowOf(service).isStoppedBySelf());
    }

    @Test
    public void turningLocationOnFindsThePosition() {
        ChatActivity chat = chat();
        chat.findViewById(R.id.locate).performClick();
        // With no fixture the sheet offers to turn location on; its confirming dialog is accepted
        // next.
        pick("Turn location on");
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        shadowOf(app()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        LocationManager manager = app().getSystemService(LocationManager.class);
        shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        Location at = new Location(LocationManager.GPS_PROVIDER);
        at.setLatitude(48.1375);
        at.setLongitude(11.575);
        at.setTime(System.currentTimeMillis());
        shadowOf(manager).simulateLocation(at);
        // The permission result is delivered to the activity directly with Locator.ASK, after the
        // permission, provider and location are in place.
        chat.onRequestPermissionsResult(Locator.ASK, new String[] {Manifest.permission.ACCESS_FINE_LOCATION},
                new int[] {PackageManager.PERMISSION_GRANTED});
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(texts(sheet()).contains("48.13750, 11.57500"));
    }

    @Test
    public void tappingAPositionOpensItOnTheMap() {
        ChatActivity chat = chat();
        // 48137500 in millionths is 48.1375 degrees, shown in the list as "48.13750".
        MapTest.position(FRIEND, "Bea", Core.map("lat_e6", 48137500L, "lon_e6", 11575000L));
        ListView list = chat.findViewById(R.id.list);
        until(() -> texts(list).contains("📍 48.13750"));
        // The last adapter item is the newest message, the position just delivered.
        list.performItemClick(null, list.getAdapter().getCount() - 1, 0);
        MapActivity map = follow(MapActivity.class);
        assertEquals(48137500L, map.getIntent().getLongExtra(MapActivity.LAT_E6, 0));
        until(() -> MapTest.card(map).startsWith("Bea\n"));
    }

    @Test
    public void aPositionsRunOpensEachUpdateOnTheMap() {
        ChatActivity chat = chat();
        long now = System.currentTimeMillis() / 1000;
        // A run of two updates a minute apart, so the menu offers action_run with the count 2.
        MapTest.position(FRIEND, "Bea", Core.map("lat_e6", 48137500L, "lon_e6", 11575000L, "run", List.of(
                Core.map("lat_e6", 48100000L, "lon_e6", 11500000L, "at", now - 60),
                Core.map("lat_e6", 48137500L, "lon_e6", 11575000L, "at", now))));
        ListView list = chat.findViewById(R.id.list);
        until(() -> texts(list).contains("📍 48.13750"));
        int last = list.getAdapter().getCount() - 1;
        // The listener is called directly; the child index is the adapter position minus the first
        // visible position.
        list.getOnItemLongClickListener().onItemLongClick(list, list.getChildAt(last - list.getFirstVisiblePosition()), last, 0);
        pick(chat.getString(R.string.action_run, 2));
        // The first row of the run dialog is the older update at 48.1, which is the latitude the
        // map must open at.
        ShadowAlertDialog.getLatestAlertDialog().getListView().performItemClick(null, 0, 0);
        MapActivity map = follow(MapActivity.class);
        assertEquals(48100000L, map.getIntent().getLongExtra(MapActivity.LAT_E6, 0));
    }

    @Test
    public void aContactsLastPositionOpensOnTheMap() {
        ChatActivity chat = chat();
        MapTest.position(FRIEND, "Bea", Core.map("lat_e6", 48137500L, "lon_e6", 11575000L));
        until(() -> texts(chat.findViewById(R.id.list)).contains("📍 48.13750"));
        ContactActivity page = launch(ContactActivity.class, new Intent().putExtra(ContactActivity.PEER, FRIEND));
        // The map button is found by its content description, which equals the map string.
        find(page.getWindow().getDecorView(), View.class,
                v -> page.getString(R.string.map).contentEquals(String.valueOf(v.getContentDescription()))).performClick();
        MapActivity map = follow(MapActivity.class);
        until(() -> MapTest.card(map).startsWith("Bea\n"));
    }

    @Test
    public void anOlderPositionOpensOnTheMapWhereAndWhenItWas() {
        ChatActivity chat = chat();
        // 7200 seconds puts the older position two hours back.
        long then = System.currentTimeMillis() / 1000 - 7200;
        MapTest.position(FRIEND, "Bea", Core.map("lat_e6", 48100000L, "lon_e6", 11500000L, "at", then));
        MapTest.position(FRIEND, "Bea", Core.map("lat_e6", 48137500L, "lon_e6", 11575000L));
        until(() -> texts(chat.findViewById(R.id.list)).contains("📍 48.13750"));
        ContactActivity page = launch(ContactActivity.class, new Intent().putExtra(ContactActivity.PEER, FRIEND));
        // The clickable view showing "48.10000" is the older position's row on the contact page.
        find(page.getWindow().getDecorView(), View.class,
                v -> v.hasOnClickListeners() && texts(v).contains("48.10000")).performClick();
        MapActivity map = follow(MapActivity.class);
        // The age is formatted by the same call the map uses, so the card's wording is matched
        // exactly.
        String ago = Ui.age(map, then, Ui.nowSecs());
        until(() -> MapTest.card(map).startsWith("Bea\n") && MapTest.card(map).contains(ago));
        MapView view = MapTest.mapOf(map);
        // A tap at the map's centre must leave Bea's card showing.
        MapTest.tap(view, view.getWidth() / 2f, view.getHeight() / 2f);
        assertTrue(MapTest.card(map), MapTest.card(map).startsWith("Bea\n"));
    }
}
