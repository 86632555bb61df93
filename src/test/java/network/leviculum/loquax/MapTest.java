/*
 * Exercises the map in both of its hosts, the map tab of ConversationsActivity and MapActivity.
 * Positions enter as "position" packets dropped to the own address with their coordinates in
 * extra; each test then waits for the MapView to report a nonzero zoom before touching it.
 * Gestures are raw MotionEvents sent by touch and tap, and results are read through card, which
 * gives the card's text while it is visible and "" otherwise. Assertions check the name line at
 * the card's start, the pane shown after each back press, and the screen started from card
 * buttons.
 */
package network.leviculum.loquax;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import java.time.Duration;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/** The map tab, MapActivity and the pane in them: pins, cards, gestures and the friends sheet. */
@RunWith(RobolectricTestRunner.class)
public class MapTest extends Host {

    /** A position from a friend arrives, as that friend's engine sends it. */
    static void position(String from, String name, Map<String, Object> extra) {
        // Seconds since the epoch; putIfAbsent keeps a caller's own "at" in extra, so the map
        // passed in must accept puts.
        long now = System.currentTimeMillis() / 1000;
        extra.putIfAbsent("at", now);
        // A fresh random id gives each packet its own id, so repeated positions from one friend
        // are separate packets.
        drop(Core.str(Core.me(), "address"), Core.map("type", "msg", "from", from, "from_name", name,
                "id", java.util.UUID.randomUUID().toString(), "kind", "position", "body", "", "at", now, "extra", extra));
    }

    /** Bea at the Brandenburg Gate, taken in once the list shows her pin. */
    static View beaOnTheList(ConversationsActivity list) {
        // The pin is any visible view with id R.id.pin in the window. The one-element array
        // carries it out of the lambda, since a captured local must be effectively final.
        position(FRIEND, "Bea", Core.map("lat_e6", 52516275L, "lon_e6", 13377704L, "accuracy_e2", 500L));
        View[] pin = new View[1];
        until(() -> (pin[0] = find(list.getWindow().getDecorView(), View.class,
                v -> v.getId() == R.id.pin && v.getVisibility() == View.VISIBLE)) != null);
        return pin[0];
    }

    static MapView mapOf(Activity screen) {
        // Takes the first MapView in the tree; a zoom of 0 is treated as not yet ready, so callers
        // never touch a map before that changes.
        MapView map = find(screen.getWindow().getDecorView(), MapView.class, v -> true);
        until(() -> map.zoom() != 0);
        return map;
    }

    static void touch(View v, long t, int action, float x, float y) {
        // Down time and event time are both t, and the meta state is 0.
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, action, x, y, 0));
    }

    static void tap(View v, float x, float y) {
        // Down and up 50 ms apart make one short press. Idling the main looper for 400 ms lets any
        // delayed handling of the tap run before the caller reads the card.
        long t = SystemClock.uptimeMillis();
        touch(v, t, MotionEvent.ACTION_DOWN, x, y);
        touch(v, t + 50, MotionEvent.ACTION_UP, x, y);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
    }

    static String card(Activity screen) {
        View card = screen.findViewById(R.id.card);
        // Returns "" while the card is hidden, so callers can test with isEmpty or startsWith.
        return card.getVisibility() == View.VISIBLE ? texts(card) : "";
    }

    static ConversationsActivity mapTab(ConversationsActivity list) {
        // Returns the same list so the tab switch can be chained into mapOf or findViewById.
        list.findViewById(R.id.tab_map).performClick();
        return list;
    }

    @Test
    public void theMapTabShowsThePinAndTappingItOpensTheCard() {
        ConversationsActivity list = join();
        beaOnTheList(list);
        MapView map = mapOf(mapTab(list));
        assertEquals(View.GONE, list.findViewById(R.id.map_empty).getVisibility());
        // The tap at the middle relies on the map placing its only pin there; Bea's card then
        // starts with her name line.
        tap(map, map.getWidth() / 2f, map.getHeight() / 2f);
        assertTrue(card(list), card(list).startsWith("Bea\n"));
        list.findViewById(R.id.card_chat).performClick();
        assertEquals(FRIEND, follow(ChatActivity.class).getIntent().getStringExtra(ChatActivity.PEER));
    }

    @Test
    public void aListPinOpensTheMapAtThatFriendAndBackReturnsToChats() {
        ConversationsActivity list = join();
        // The pin in the list row switches to the map pane with her card already open, and back
        // returns to the chats pane.
        beaOnTheList(list).performClick();
        assertEquals(View.VISIBLE, list.findViewById(R.id.pane_map).getVisibility());
        assertTrue(card(list).startsWith("Bea\n"));
        list.onBackPressed();
        assertEquals(View.VISIBLE, list.findViewById(R.id.pane_chats).getVisibility());
    }

    @Test
    public void doubleTapZoomsInAndADragMovesThePins() {
        ConversationsActivity list = join();
        beaOnTheList(list);
        MapView map = mapOf(mapTab(list));
        // Two down-up pairs 50 ms apart form a double tap, and the zoom is awaited at 16000. A
        // drag then moves the content 200 px right, so Bea should sit under x + 200.
        float x = map.getWidth() / 2f, y = map.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        touch(map, t, MotionEvent.ACTION_DOWN, x, y);
        touch(map, t + 50, MotionEvent.ACTION_UP, x, y);
        touch(map, t + 100, MotionEvent.ACTION_DOWN, x, y);
        touch(map, t + 150, MotionEvent.ACTION_UP, x, y);
        until(() -> map.zoom() == 16000);
        touch(map, t + 200, MotionEvent.ACTION_DOWN, x, y);
        touch(map, t + 220, MotionEvent.ACTION_MOVE, x + 100, y);
        touch(map, t + 240, MotionEvent.ACTION_MOVE, x + 200, y);
        // Held still before lifting, so the drag does not coast.
        touch(map, t + 400, MotionEvent.ACTION_UP, x + 200, y);
        // The tap is repeated inside the wait until the card opens, giving any motion still
        // running after the lift time to settle.
        until(() -> {
            tap(map, x + 200, y);
            return card(list).startsWith("Bea\n");
        });
    }

    @Test
    public void theFriendsSheetFindsAFriendByName() {
        ConversationsActivity list = join();
        beaOnTheList(list);
        mapTab(list).findViewById(R.id.search).performClick();
        // The sheet is the latest dialog. "zz" matches no one and shows friends_no_match; "be"
        // leaves Bea's row, whose click opens her card on the map.
        View sheet = ShadowDialog.getLatestDialog().findViewById(R.id.friends_sheet);
        EditText query = find(sheet, EditText.class, v -> true);
        query.setText("zz");
        assertEquals(list.getString(R.string.friends_no_match),
                ((TextView) sheet.findViewById(R.id.friends_empty)).getText().toString());
        query.setText("be");
        sheet.findViewById(R.id.friend_row).performClick();
        assertTrue(card(list).startsWith("Bea\n"));
    }

    @Test
    public void mapActivityOpensAtAFriendAndBackStepsOut() {
        beaOnTheList(join());
        // Opened with the FRIEND extra, the screen starts on Bea's card; the first back closes the
        // card and only the second finishes the screen.
        MapActivity screen = launch(MapActivity.class, new Intent().putExtra(MapActivity.FRIEND, FRIEND));
        assertTrue(card(screen).startsWith("Bea\n"));
        screen.onBackPressed();
        assertEquals("", card(screen));
        screen.onBackPressed();
        assertTrue(screen.isFinishing());
    }

    @Test
    public void tappingAGroupAtWorldZoomFliesInUntilOnePersonsCardOpens() {
        join();
        // Both positions lie close together, and the wait for two people ensures both reached the
        // engine before the map opens at 0, 0 with zoom 2000.
        position(FRIEND, "Bea", Core.map("lat_e6", 158000L, "lon_e6", 158000L));
        position(OTHER, "Cai", Core.map("lat_e6", 170000L, "lon_e6", 180000L));
        until(() -> Core.list(Core.people(null), "people").size() == 2);
        MapActivity screen = launch(MapActivity.class, new Intent().putExtra(MapActivity.LAT_E6, 0L)
                .putExtra(MapActivity.LON_E6, 0L).putExtra(MapActivity.ZOOM_MILLI, 2000L));
        MapView map = mapOf(screen);
        // Both are one group in the middle; the middle is tapped again once each flight has ended.
        long[] zoom = {map.zoom(), 0};
        // zoom[0] keeps the last zoom and zoom[1] counts 100 ms steps without change. After 20
        // still steps, 2 s of looper time, the middle is tapped once, since the count then goes on
        // to 21 until a flight changes the zoom and resets it to 0.
        until(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            zoom[1] = zoom[0] == map.zoom() ? zoom[1] + 1 : 0;
            zoom[0] = map.zoom();
            if (zoom[1] == 20) tap(map, map.getWidth() / 2f, map.getHeight() / 2f);
            return !card(screen).isEmpty();
        });
        // Either name is accepted, since the test does not fix which of the two the last tap lands
        // on.
        assertTrue(card(screen), card(screen).startsWith("Bea\n") || card(screen).startsWith("Cai\n"));
    }

    @Test
    public void someoneNearbyIsOnTheMapAndAddAsksTheirName() {
        ConversationsActivity list = join();
        // Someone who is no contact announces their code and fix, as their engine does.
        drop("announce", Core.map("lxma", "lxma://00112233445566778899aabbccddeeff?n=Dora",
                "lat_e6", 52516275L, "lon_e6", 13377704L, "at", System.currentTimeMillis() / 1000));
        MapView map = mapOf(mapTab(list));
        tap(map, map.getWidth() / 2f, map.getHeight() / 2f);
        // A stranger's card hides chat and share; its add button opens the add_contact dialog.
        assertTrue(card(list), card(list).startsWith("Dora\n"));
        assertEquals(View.GONE, list.findViewById(R.id.card_chat).getVisibility());
        assertEquals(View.GONE, list.findViewById(R.id.card_share).getVisibility());
        list.findViewById(R.id.card_add).performClick();
        assertEquals(list.getString(R.string.add_contact),
                String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle()));
    }

    @Test
    public void noPositionAndNobodyToShareWithAreSaid() {
        ConversationsActivity list = join();
        // With no conversation, share reports share_nobody on the chip, and map_empty shows
        // because no position has arrived.
        mapTab(list).findViewById(R.id.map_share).performClick();
        TextView chip = list.findViewById(R.id.chip);
        assertEquals(list.getString(R.string.share_nobody), chip.getText().toString());
        assertEquals(View.VISIBLE, list.findViewById(R.id.map_empty).getVisibility());
        arrive(Core.str(Core.me(), "address"), FRIEND, "Bea", "hello");
        until(() -> !Core.list(Core.conversations(null), "conversations").isEmpty());
        // After a plain message from Bea her conversation exists but holds no position, so
        // MapActivity opened at her reports no_position.
        MapActivity screen = launch(MapActivity.class, new Intent().putExtra(MapActivity.FRIEND, FRIEND));
        assertEquals(screen.getString(R.string.no_position), ((TextView) screen.findViewById(R.id.chip)).getText().toString());
    }
}
