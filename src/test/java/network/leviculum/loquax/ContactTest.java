/*
 * Robolectric tests that drive the contact page through the app's own flow, so each test starts
 * from an install set up with `join`. In that install, FRIEND has sent a message, and the chat has
 * been opened from the list. The page is then reached by tapping the chat's title. Helpers tap
 * views by their visible text and read every shown text as one string. `detail` fetches the
 * engine's record for FRIEND, so tests can check state behind the screen as well as on it.
 */
package network.leviculum.loquax;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** The contact page, opened from a chat. */
@RunWith(RobolectricTestRunner.class)
public class ContactTest extends Host {

    /** A set-up install where FRIEND wrote first, with FRIEND's chat opened from the list. */
    static ChatActivity chat() {
        ConversationsActivity list = join();
        // The message goes to this install's own address, so it arrives as an incoming message
        // from FRIEND named "Ada Lovelace".
        arrive(Core.str(Core.me(), "address"), FRIEND, "Ada Lovelace", "hello");
        ListView rows = list.findViewById(R.id.list);
        // Waits until the adapter holds more than one row before clicking position 0.
        until(() -> rows.getAdapter().getCount() > 1);
        rows.performItemClick(null, 0, 0);
        // `follow` takes the next activity the app started, so it must run right after the click
        // that starts it.
        return follow(ChatActivity.class);
    }

    /** The contact page, opened by tapping the chat's title. */
    static ContactActivity page(ChatActivity chat) {
        chat.findViewById(R.id.title).performClick();
        return follow(ContactActivity.class);
    }

    /** Taps the row, action or button showing this text. */
    static void tap(Activity screen, String text) {
        // Matches the exact text, then climbs through parents until a view with a click listener
        // is found, because the listener may sit on a row or container rather than on the label
        // itself.
        View v = find(screen.getWindow().getDecorView(), TextView.class, t -> ((TextView) t).getText().toString().equals(text));
        assertNotNull("no view says " + text, v);
        while (!v.hasOnClickListeners()) v = (View) v.getParent();
        v.performClick();
        // A condition that holds at once still idles the main looper one time, so work posted by
        // the click runs before the caller checks anything.
        until(() -> true);
    }

    static String shown(Activity screen) {
        return texts(screen.getWindow().getDecorView());
    }

    static Map<String, Object> detail() {
        return Core.detail(FRIEND);
    }

    @Test
    public void thePageShowsWhatTheEngineKnows() {
        ChatActivity chat = chat();
        drop(Core.str(Core.me(), "address"), Map.of("type", "msg", "from", FRIEND, "id", "p1", "kind", "position",
                "body", "", "at", System.currentTimeMillis() / 1000,
                "extra", Map.of("lat_e6", 52520000L, "lon_e6", 13405000L)));
        until(() -> !Core.list(detail(), "positions").isEmpty());
        // A mute value of -1 is expected to show as the always-muted text.
        Core.mute(FRIEND, -1);
        String page = shown(page(chat));
        assertTrue(page, page.contains(chat.getString(R.string.muted_always)));
        assertTrue(page, page.contains(chat.getString(R.string.positions)));
        assertTrue(page, page.contains("52.52000, 13.40500"));
        assertTrue(page, page.contains(chat.getString(R.string.block)));
    }

    @Test
    public void sharingTheAddressShowsItsCodeAndSendsIt() {
        ContactActivity page = page(chat());
        tap(page, "↗");
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        String fingerprint = Core.str(detail(), "fingerprint");
        // The share dialog must hold an image whose content description equals FRIEND's
        // fingerprint.
        assertNotNull(find(dialog.getWindow().getDecorView(), ImageView.class,
                v -> fingerprint.equals(String.valueOf(v.getContentDescription()))));
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        until(() -> true);
        Intent chooser = shadowOf(page).getNextStartedActivity();
        // The chooser wraps the real send intent in `EXTRA_INTENT`, and the text it sends is
        // FRIEND's address.
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
        assertEquals(FRIEND, send.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void tappingTheFingerprintCopiesTheAddress() {
        ContactActivity page = page(chat());
        // The fingerprint and verify actions are tapped only after expanding the advanced section,
        // whose label ends in two spaces and "▾".
        tap(page, page.getString(R.string.advanced) + "  ▾");
        tap(page, Core.str(detail(), "fingerprint"));
        ClipboardManager clipboard = app().getSystemService(ClipboardManager.class);
        assertEquals(FRIEND, clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals(page.getString(R.string.address_copied), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void markingVerifiedAndClearingIt() {
        ContactActivity page = page(chat());
        tap(page, page.getString(R.string.advanced) + "  ▾");
        tap(page, page.getString(R.string.mark_verified));
        assertTrue(shown(page).contains("✔ " + page.getString(R.string.verified)));
        tap(page, page.getString(R.string.clear_verified));
        assertFalse(shown(page).contains("✔ " + page.getString(R.string.verified)));
        assertFalse(Core.bool(detail(), "verified"));
    }

    @Test
    public void blockingAsksFirstThenClosesTheChat() {
        ChatActivity chat = chat();
        ContactActivity page = page(chat);
        tap(page, page.getString(R.string.block));
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(page.getString(R.string.block_ask, "Ada Lovelace"), shadowOf(ask).getMessage().toString());
        // Blocking waits for confirmation: nothing changes in the engine until the positive button
        // is pressed.
        assertFalse(Core.bool(detail(), "blocked"));
        ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        until(() -> true);
        assertTrue(Core.bool(detail(), "blocked"));
        assertEquals(page.getString(R.string.blocked_done, "Ada Lovelace"), ShadowToast.getTextOfLatestToast());
        assertTrue(page.isFinishing());
        // The page's result is handed to the chat by hand, to check that the chat closes on it.
        shadowOf(chat).receiveResult(new Intent(chat, ContactActivity.class), Activity.RESULT_OK,
                shadowOf(page).getResultIntent());
        assertTrue(chat.isFinishing());
    }

    @Test
    public void unblockingAtOnce() {
        ChatActivity chat = chat();
        // The peer is blocked before the page opens, so the page shows Unblock, which acts without
        // asking.
        Core.block(FRIEND, true);
        ContactActivity page = page(chat);
        tap(page, page.getString(R.string.unblock));
        assertFalse(Core.bool(detail(), "blocked"));
        assertTrue(shown(page).contains(page.getString(R.string.block)));
    }

    @Test
    public void aPeerTheEngineDoesNotKnowShowsItsErrorAndCloses() {
        join();
        // Launched directly with an unknown peer, without going through a chat.
        ContactActivity page = launch(ContactActivity.class, new Intent().putExtra(ContactActivity.PEER, "nobody"));
        assertEquals("There is no conversation with nobody.", ShadowToast.getTextOfLatestToast());
        assertTrue(page.isFinishing());
    }
}
