/*
 * Drives the conversation list in Robolectric and checks what it shows and which screen it asks
 * for next. Most tests start from withBo, which joins, feeds one incoming message from FRIEND and
 * returns once Bo's row is on screen. From there, shown reads the window's visible text, next
 * takes the next requested screen without starting it, and rowMenu works the long-press menu of
 * row 0. Link and share tests launch MainActivity with an intent, follow it to the list, and
 * answer the dialog there with accept. The @Before hook runs first in every test, so no list
 * raises the battery prompt.
 */
package network.leviculum.loquax;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.os.PowerManager;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

/** The conversation list: rows, opening, filtering, the row menu, the archive, tabs, and links. */
@RunWith(RobolectricTestRunner.class)
public class ListTest extends Host {
    /** FRIEND's contact code, naming Bo. */
    static final String CODE = "lxma://" + FRIEND + "?n=Bo";

    /** A set-up install whose list shows one conversation: Bo said "hello there". */
    static ConversationsActivity withBo() {
        // The message is addressed to the own address from Core.me, as FRIEND's engine would send
        // it. The list is returned only after its text holds Bo, so callers can read row 0 at
        // once.
        ConversationsActivity list = join();
        arrive(Core.str(Core.me(), "address"), FRIEND, "Bo", "hello there");
        until(() -> shown(list).contains("Bo"));
        return list;
    }

    /**
     * Reads the whole decor view, so header, tabs, rows and footer all count; tests match with
     * contains, not equality.
     */
    static String shown(Activity screen) {
        return texts(screen.getWindow().getDecorView());
    }

    /** The next screen the app asked for, not started. */
    static Intent next() {
        // Each call removes one recorded start from the shadow application, so a second call sees
        // the following one; null means nothing more was asked for.
        return shadowOf(app()).getNextStartedActivity();
    }

    /** Clicks the positive button of the dialog showing; returns the screen that opened. */
    static Intent accept() {
        // Idling after the click lets work the dialog posted run before the started intent is
        // read.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return next();
    }

    /** Long-presses the first row and picks an item of its menu. */
    private static void rowMenu(ConversationsActivity list, int item) {
        // The listener is called directly with position 0 and id 0, and the popup item is picked
        // by its id, which here is the string resource of its title.
        ListView rows = list.findViewById(R.id.list);
        rows.getOnItemLongClickListener().onItemLongClick(rows, rows.getChildAt(0), 0, 0);
        ShadowPopupMenu.getLatestPopupMenu().getMenu().performIdentifierAction(item, 0);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Only child 0 is read; with withBo's single conversation that is Bo's row.
     */
    private static View row(ConversationsActivity list) {
        return ((ListView) list.findViewById(R.id.list)).getChildAt(0);
    }

    /** The battery ask of a list opened again is answered already. */
    @Before
    public void exempt() {
        // Marks the package as ignoring battery optimizations in the shadow PowerManager before
        // each test.
        shadowOf(app().getSystemService(PowerManager.class)).setIgnoringBatteryOptimizations(app().getPackageName(), true);
    }

    @Test
    public void theListShowsTheRowWithItsPreviewAndUnreadCount() {
        ConversationsActivity list = withBo();
        // One arrived message gives the row's preview, an unread count of 1 on the row and the
        // same 1 on the chats tab badge.
        assertEquals("hello there", ((TextView) row(list).findViewById(R.id.last)).getText().toString());
        assertEquals("1", ((TextView) row(list).findViewById(R.id.unread)).getText().toString());
        assertEquals("1", ((TextView) list.findViewById(R.id.tab_chats_badge)).getText().toString());
    }

    @Test
    public void tappingARowOpensItsChat() {
        ConversationsActivity list = withBo();
        ListView rows = list.findViewById(R.id.list);
        // The click hands row 0 to the list, which asks for ChatActivity with FRIEND as its PEER
        // extra.
        rows.performItemClick(rows.getChildAt(0), 0, 0);
        Intent chat = next();
        assertEquals(ChatActivity.class.getName(), chat.getComponent().getClassName());
        assertEquals(FRIEND, chat.getStringExtra(ChatActivity.PEER));
    }

    @Test
    public void theFilterNarrowsTheListAndShowsTheEmptyTextWhenNothingMatches() {
        ConversationsActivity list = withBo();
        // Opening search reveals the query field. "bo" finds "Bo", so the filter ignores case
        // here; the query that matches nothing is awaited through the empty view rather than
        // checked at once.
        list.findViewById(R.id.search).performClick();
        EditText query = list.findViewById(R.id.query);
        query.setText("bo");
        assertTrue(shown(list).contains("hello there"));
        query.setText("zzzz");
        until(() -> list.findViewById(R.id.empty).isShown());
        assertTrue(shown(list).contains(list.getString(R.string.no_conversations)));
    }

    @Test
    public void theWriteButtonOpensANewConversation() {
        // join's list is used straight away; no conversation is needed for the write button.
        join().findViewById(R.id.write).performClick();
        assertEquals(NewConversationActivity.class.getName(), next().getComponent().getClassName());
    }

    @Test
    public void theMenuOpensSettings() {
        ConversationsActivity list = join();
        list.findViewById(R.id.menu).performClick();
        // Menu items are picked by the string resource of their title, as in rowMenu.
        ShadowPopupMenu.getLatestPopupMenu().getMenu().performIdentifierAction(R.string.settings, 0);
        assertEquals(SettingsActivity.class.getName(), next().getComponent().getClassName());
    }

    @Test
    public void theMenuOpensHelp() {
        ConversationsActivity list = join();
        list.findViewById(R.id.menu).performClick();
        ShadowPopupMenu.getLatestPopupMenu().getMenu().performIdentifierAction(R.string.help, 0);
        // Help is checked by the data of the started intent, which must equal the parsed help_url.
        assertEquals(Uri.parse(list.getString(R.string.help_url)), next().getData());
    }

    @Test
    public void theRowMenuMarksReadAndUnread() {
        ConversationsActivity list = withBo();
        // The same item toggles: the first pick hides the unread count of 1, the second brings it
        // back.
        rowMenu(list, R.string.mark_read);
        assertFalse(row(list).findViewById(R.id.unread).isShown());
        rowMenu(list, R.string.mark_read);
        assertTrue(row(list).findViewById(R.id.unread).isShown());
    }

    @Test
    public void theRowMenuPinsAndUnpins() {
        ConversationsActivity list = withBo();
        rowMenu(list, R.string.pin);
        // Pinning appends a mark after the name with a space; the second pick removes it from all
        // the text.
        assertTrue(shown(list).contains("Bo \uD83D\uDCCC"));
        rowMenu(list, R.string.pin);
        assertFalse(shown(list).contains("\uD83D\uDCCC"));
    }

    @Test
    public void theRowMenuMutesForAnHourAndUnmutes() {
        ConversationsActivity list = withBo();
        // Mute opens a choice dialog and its item 0 is clicked; the mark is awaited. Picking Mute
        // again clears it with no dialog answered.
        rowMenu(list, R.string.mute);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        until(() -> shown(list).contains("Bo \uD83D\uDD15"));
        rowMenu(list, R.string.mute);
        assertFalse(shown(list).contains("\uD83D\uDD15"));
    }

    @Test
    public void theRowMenuArchivesIntoTheFooter() {
        ConversationsActivity list = withBo();
        // After archiving, the preview leaves the list and the footer reads archived_count
        // formatted with 1.
        rowMenu(list, R.string.archive);
        String s = shown(list);
        assertFalse(s, s.contains("hello there"));
        assertTrue(s, s.contains(list.getString(R.string.archived_count, 1L)));
    }

    @Test
    public void theRowMenuDeletesHere() {
        ConversationsActivity list = withBo();
        // The delete dialog is answered with its neutral button, and the engine's conversation
        // list must then be empty too.
        rowMenu(list, R.string.delete);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        until(() -> list.findViewById(R.id.empty).isShown());
        assertTrue(Core.list(Core.conversations(null), "conversations").isEmpty());
    }

    @Test
    public void theArchivedViewShowsArchivesAndUnarchives() {
        // With Bo archived, row 0 is the footer. Clicking it opens a second ConversationsActivity
        // that lists the archive without the write button; archiving there again unarchives and
        // leaves archived_none.
        ConversationsActivity list = withBo();
        rowMenu(list, R.string.archive);
        ListView rows = list.findViewById(R.id.list);
        rows.performItemClick(rows.getChildAt(0), 0, 0);
        ConversationsActivity archived = follow(ConversationsActivity.class);
        assertTrue(shown(archived).contains("hello there"));
        assertFalse(archived.findViewById(R.id.write).isShown());
        rowMenu(archived, R.string.archive);
        assertTrue(shown(archived).contains(list.getString(R.string.archived_none)));
    }

    @Test
    public void theMapTabAndBackReturnToTheChats() {
        // Back steps out in order: map pane to chats, an open search to closed, and only then
        // finishes the screen.
        ConversationsActivity list = join();
        list.findViewById(R.id.tab_map).performClick();
        assertTrue(list.findViewById(R.id.pane_map).isShown());
        list.onBackPressed();
        assertTrue(list.findViewById(R.id.pane_chats).isShown());
        list.findViewById(R.id.search).performClick();
        list.onBackPressed();
        assertFalse(list.findViewById(R.id.query).isShown());
        list.onBackPressed();
        assertTrue(list.isFinishing());
    }

    @Test
    public void sharedTextWithAContactCodeAsksForItsName() {
        join();
        // The code sits inside other words of the shared text, so the list must find it there; the
        // dialog's positive button then opens the chat with FRIEND.
        launch(MainActivity.class, new Intent(Intent.ACTION_SEND).setType("text/plain")
                .putExtra(Intent.EXTRA_TEXT, "Add me: " + CODE));
        follow(ConversationsActivity.class);
        assertEquals(FRIEND, accept().getStringExtra(ChatActivity.PEER));
    }

    @Test
    public void aContactLinkAsksForItsName() {
        join();
        // Besides the chat, the name from the link's n parameter must be stored on the new
        // conversation.
        launch(MainActivity.class, new Intent(Intent.ACTION_VIEW, Uri.parse(CODE)));
        follow(ConversationsActivity.class);
        assertEquals(FRIEND, accept().getStringExtra(ChatActivity.PEER));
        assertEquals("Bo", Core.str(Core.list(Core.conversations(null), "conversations").get(0), "name"));
    }

    @Test
    public void aContactLinkThatDoesNotParseShowsTheEnginesError() {
        join();
        // The expected toast is the error the engine gives for the same link, so the test does not
        // depend on its wording.
        String bad = "lxma://garbage";
        launch(MainActivity.class, new Intent(Intent.ACTION_VIEW, Uri.parse(bad)));
        follow(ConversationsActivity.class);
        assertEquals(Core.str(Core.lxma(bad), "error"), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void anImtoLinkOpensTheChatOverTheList() {
        join();
        // The chat is asked for before the list, so next is read first and the list is followed
        // after it.
        launch(MainActivity.class, new Intent(Intent.ACTION_VIEW, Uri.parse("imto://lxmf/" + FRIEND)));
        assertEquals(FRIEND, next().getStringExtra(ChatActivity.PEER));
        follow(ConversationsActivity.class);
    }
}
