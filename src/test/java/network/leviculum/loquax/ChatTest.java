/*
 * Tests the chat screen and groups under Robolectric. Outgoing packets are files under a directory
 * named by the recipient's address, inside the directory given by the "loquax.net" system
 * property. packets reads them back through MsgPack. chat joins, lets Ann's messages arrive and
 * opens her chat from the list. press, answer and item work the long-press sheet and dialogs.
 * packet builds incoming packets from Ann for drop. Before each test, the FRIEND and OTHER
 * directories are emptied so earlier packets cannot match. hikers sets up a group for the admin
 * tests.
 */
package network.leviculum.loquax;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ClipboardManager;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/** The chat: reading, writing, the long-press actions, the menu, incoming messages and groups. */
@RunWith(RobolectricTestRunner.class)
public class ChatTest extends Host {
    /**
     * A fixed 32-hex-digit group id, used by the invitation test.
     */
    static final String GROUP = "00112233445566778899aabbccddeeff";

    @Before
    public void emptyBoxes() {
        // Files are deleted first because a directory can only be deleted once it is empty. This
        // also clears the way for a plain file to be put at a box path.
        for (String box : new String[] {FRIEND, OTHER}) {
            File[] old = new File(System.getProperty("loquax.net"), box).listFiles();
            if (old != null) for (File f : old) f.delete();
            new File(System.getProperty("loquax.net"), box).delete();
        }
    }

    static String me() {
        return Core.str(Core.me(), "address");
    }

    /** Joins, lets these messages from Ann arrive and opens her chat from the list. */
    static ChatActivity chat(String... bodies) {
        // At least one body is needed, since the wait looks for the last one on the list before
        // the chat is opened.
        ConversationsActivity list = join();
        for (String body : bodies) arrive(me(), FRIEND, "Ann", body);
        until(() -> texts(list.getWindow().getDecorView()).contains(bodies[bodies.length - 1]));
        return open(list, FRIEND);
    }

    /** Taps the list's row of this peer. */
    @SuppressWarnings("unchecked")
    static ChatActivity open(ConversationsActivity list, String peer) {
        // Clicks every row whose "peer" matches. follow then takes the ChatActivity that the click
        // started.
        ListView rows = list.findViewById(R.id.list);
        for (int i = 0; i < rows.getCount(); i++)
            if (rows.getItemAtPosition(i) instanceof Map<?, ?> row && peer.equals(Core.str((Map<String, Object>) row, "peer")))
                rows.performItemClick(null, i, i);
        return follow(ChatActivity.class);
    }

    static View row(ChatActivity chat, int i) {
        ListView list = chat.findViewById(R.id.list);
        // Builds a fresh row from the adapter each time, so it reflects the current data rather
        // than a view already on screen.
        return list.getAdapter().getView(i, null, list);
    }

    /** Every row's text as the chat draws it. */
    static String shown(ChatActivity chat) {
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < ((ListView) chat.findViewById(R.id.list)).getCount(); i++) out.append(texts(row(chat, i)));
        return out.toString();
    }

    static String status(ChatActivity chat) {
        return ((TextView) chat.findViewById(R.id.status)).getText().toString();
    }

    /** Long-presses a row, then taps the entry saying this in the sheet. */
    static void press(ChatActivity chat, int i, String entry) {
        ListView list = chat.findViewById(R.id.list);
        // Calls the long-click listener directly with a freshly built row. The entry is found in
        // the newest dialog by its exact text. On a miss, the assertion message lists all of that
        // dialog's text.
        list.getOnItemLongClickListener().onItemLongClick(list, row(chat, i), i, i);
        View root = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        View tapped = find(root, TextView.class, v -> entry.contentEquals(((TextView) v).getText()));
        assertNotNull(texts(root), tapped);
        tapped.performClick();
        until(() -> true);
    }

    /** Types into the latest dialog's field and presses its positive button. */
    static void answer(String text) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // A null text confirms without typing, which is how the tests use it for yes/no dialogs.
        if (text != null) find(dialog.getWindow().getDecorView(), EditText.class, v -> true).setText(text);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        until(() -> true);
    }

    static void item(String text) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        List<CharSequence> items = Arrays.asList(shadowOf(dialog).getItems());
        // Matches by prefix, so "Ann" also matches "Ann · joined". The first entry that matches is
        // the one clicked.
        assertTrue(items + " has " + text, items.stream().anyMatch(t -> t.toString().startsWith(text)));
        shadowOf(dialog).clickOnItem(items.indexOf(items.stream().filter(t -> t.toString().startsWith(text)).findFirst().get()));
        until(() -> true);
    }

    static void send(ChatActivity chat, String text) {
        ((EditText) chat.findViewById(R.id.compose)).setText(text);
        chat.findViewById(R.id.send).performClick();
    }

    /** The packets of this type written for an address. */
    @SuppressWarnings("unchecked")
    static List<Map<String, Object>> packets(String to, String type) {
        List<Map<String, Object>> out = new ArrayList<>();
        // Only ".msg" files are read. A missing directory gives an empty list, and an unreadable
        // file fails the test.
        File[] files = new File(System.getProperty("loquax.net"), to).listFiles((d, n) -> n.endsWith(".msg"));
        for (File f : files == null ? new File[0] : files) {
            try {
                Map<String, Object> p = (Map<String, Object>) MsgPack.unpack(Files.readAllBytes(f.toPath()));
                if (type.equals(p.get("type"))) out.add(p);
            } catch (IOException e) {
                throw new AssertionError(e);
            }
        }
        return out;
    }

    static Map<String, Object> packet(Object... keysAndValues) {
        // Core.map takes alternating keys and values. The result is copied into a LinkedHashMap so
        // the sender fields can be added.
        Map<String, Object> p = new LinkedHashMap<>(Core.map(keysAndValues));
        p.put("from", FRIEND);
        p.put("from_name", "Ann");
        return p;
    }

    /** What arrives while no screen is up is notified; the tap opens it. */
    @Test
    public void anArrivingMessageShowsInTheListAndNotifiesWhileNoScreenIsUp() {
        ConversationsActivity list = join();
        // Home is pressed: the list leaves the screen.
        list.onPause();
        list.onStop();
        arrive(me(), FRIEND, "Ann", "Are you there?");
        NotificationManager manager = app().getSystemService(NotificationManager.class);
        until(() -> shadowOf(manager).getNotification(FRIEND, 0) != null);
        // The notification is tagged with the sender's address and has id 0.
        Notification note = shadowOf(manager).getNotification(FRIEND, 0);
        assertEquals("Ann", note.extras.getString(Notification.EXTRA_TITLE));
        // The tap opens the chat over the list.
        Intent[] tapped = shadowOf(note.contentIntent).getSavedIntents();
        // The tap carries two intents: the list first, then the chat on top of it.
        assertEquals(ConversationsActivity.class.getName(), tapped[0].getComponent().getClassName());
        assertEquals(ChatActivity.class.getName(), tapped[1].getComponent().getClassName());
        ConversationsActivity shownList = launch(ConversationsActivity.class, tapped[0]);
        until(() -> texts(shownList.getWindow().getDecorView()).contains("Are you there?"));
        TextView badge = find(shownList.findViewById(R.id.list), TextView.class, v -> v.getId() == R.id.unread);
        // One unread message shows as "1" on the row's badge.
        assertEquals("1", badge.getText().toString());
        ChatActivity chat = launch(ChatActivity.class, tapped[1]);
        assertTrue(shown(chat).contains("Are you there?"));
    }

    /** The messages show, and with receipts on the sender hears they were read. */
    @Test
    public void readingAConversationShowsItAndTellsTheSender() {
        ChatActivity chat = chat("First", "Second");
        assertEquals("Ann", ((TextView) chat.findViewById(R.id.title)).getText().toString());
        assertTrue(shown(chat).contains("First") && shown(chat).contains("Second"));
        // A single receipt packet covers both messages, so its "ids" list has two entries.
        assertEquals(2, ((List<?>) packets(FRIEND, "receipt").get(0).get("ids")).size());
    }

    /** The draft and the message it replies to are back after leaving. */
    @Test
    public void theDraftAndItsReplyStayAcrossLeaving() {
        ChatActivity chat = chat("Lunch?");
        press(chat, 0, chat.getString(R.string.action_reply));
        ((EditText) chat.findViewById(R.id.compose)).setText("Half a tho");
        // onPause is where the draft and the reply target are kept. A new screen for the same peer
        // brings both back.
        chat.onPause();
        ChatActivity again = launch(ChatActivity.class, new Intent().putExtra(ChatActivity.PEER, FRIEND));
        assertEquals("Half a tho", ((EditText) again.findViewById(R.id.compose)).getText().toString());
        assertEquals(View.VISIBLE, again.findViewById(R.id.reply_bar).getVisibility());
    }

    /** A text goes out, is delivered, then read; a blank one does nothing. */
    @Test
    public void sendingATextDeliversItAndABlankOneDoesNothing() {
        ChatActivity chat = chat("Hi");
        send(chat, "   ");
        // Only spaces: nothing is added to the list and nothing is written. The one row is the
        // incoming "Hi".
        assertEquals(1, ((ListView) chat.findViewById(R.id.list)).getCount());
        assertTrue(packets(FRIEND, "msg").isEmpty());
        send(chat, "Hello Ann");
        assertEquals("", ((EditText) chat.findViewById(R.id.compose)).getText().toString());
        Map<String, Object> sent = packets(FRIEND, "msg").get(0);
        assertEquals("Hello Ann", sent.get("body"));
        // The sent message is row 1, and its mark reads delivered once written. A receipt carrying
        // its id then turns the mark to a description starting with "Read".
        View mark = row(chat, 1).findViewWithTag("mark");
        assertEquals(chat.getString(R.string.state_delivered), mark.getContentDescription());
        drop(me(), packet("type", "receipt", "ids", List.of(sent.get("id")), "at", Ui.nowSecs()));
        until(() -> row(chat, 1).findViewWithTag("mark").getContentDescription().toString().startsWith("Read"));
    }

    /** Send shows on the first key and goes once the field is cleared; one key is sent. */
    @Test
    public void oneKeyOffersSendAndIsSent() {
        ChatActivity chat = chat("Hi");
        EditText compose = chat.findViewById(R.id.compose);
        compose.setText("k");
        until(() -> chat.findViewById(R.id.send).isShown());
        // An empty field shows the record button in place of send. A one-character text must still
        // bring send back and go out.
        compose.setText("");
        until(() -> chat.findViewById(R.id.record).isShown() && !chat.findViewById(R.id.send).isShown());
        compose.setText("k");
        until(() -> chat.findViewById(R.id.send).isShown());
        chat.findViewById(R.id.send).performClick();
        assertEquals("k", packets(FRIEND, "msg").get(0).get("body"));
    }

    /** A reply quotes its message; a message without an id can't be replied to. */
    @Test
    public void aReplyQuotesItsMessageAndOneWithoutAnIdSaysSo() {
        ChatActivity chat = chat("Which train?");
        press(chat, 0, chat.getString(R.string.action_reply));
        assertEquals("Which train?", ((TextView) chat.findViewById(R.id.reply_text)).getText().toString());
        send(chat, "The 9:40");
        // The quote is the id of the first message in Core.messages for Ann.
        assertEquals(packets(FRIEND, "msg").get(0).get("quote"),
                Core.str(Core.list(Core.messages(FRIEND), "messages").get(0), "id"));
        assertEquals(View.VISIBLE, row(chat, 1).findViewById(R.id.quote).getVisibility());
        // This packet has no "id". Replying to it, as the third row, leaves the no_id_yet status
        // instead of a reply bar.
        drop(me(), packet("type", "msg", "kind", "text", "body", "No id", "at", Ui.nowSecs()));
        until(() -> shown(chat).contains("No id"));
        press(chat, 2, chat.getString(R.string.action_reply));
        assertEquals(chat.getString(R.string.no_id_yet), status(chat));
    }

    /** A picked emoji goes into the field and shows among the recent ones next time. */
    @Test
    public void anEmojiIsInsertedAndRemembered() {
        ChatActivity chat = chat("Hi");
        chat.findViewById(R.id.emoji).performClick();
        Dialog picker = ShadowDialog.getLatestDialog();
        // The first cell of the picker's grid is tapped, and its glyph is expected as the field's
        // whole text. Opening the picker again must show the recent section.
        find(picker.getWindow().getDecorView(), GridView.class, v -> true).performItemClick(null, 0, 0);
        assertEquals("\uD83D\uDE00", ((EditText) chat.findViewById(R.id.compose)).getText().toString());
        chat.findViewById(R.id.emoji).performClick();
        assertTrue(texts(ShadowDialog.getLatestDialog().getWindow().getDecorView())
                .contains(chat.getString(R.string.emoji_recent)));
    }

    /** A quick reaction shows under the message and goes to the sender. */
    @Test
    public void aReactionShowsAndGoesOut() {
        ChatActivity chat = chat("Got the job!");
        // The quick reaction is found in the sheet by its glyph text. It must show in the row's
        // chips and go out as a "react" packet.
        press(chat, 0, "\uD83D\uDC4D");
        assertTrue(texts(row(chat, 0).findViewById(R.id.chips)).contains("\uD83D\uDC4D"));
        assertEquals("\uD83D\uDC4D", packets(FRIEND, "react").get(0).get("glyph"));
    }

    /** A message forwarded to another conversation goes out there. */
    @Test
    public void aForwardedMessageGoesToTheOtherConversation() {
        ChatActivity chat = chat("Meet at 5");
        arrive(me(), OTHER, "Bob", "Hey");
        // The wait for Bob's conversation is needed so that he is in the forward list.
        until(() -> Core.list(Core.conversations(null), "conversations").size() == 2);
        press(chat, 0, chat.getString(R.string.action_forward));
        item("Bob");
        assertEquals(chat.getString(R.string.forwarded, "Bob"), status(chat));
        assertEquals("Meet at 5", packets(OTHER, "msg").get(0).get("body"));
    }

    /** Copying one message, and selecting two and copying them. */
    @Test
    public void copyingOneOrASelection() {
        ChatActivity chat = chat("One", "Two");
        ClipboardManager clip = app().getSystemService(ClipboardManager.class);
        press(chat, 1, chat.getString(R.string.action_copy));
        // A single copy is the bare body. A selection of two is joined with a blank line, and
        // copying it closes the selection bar.
        assertEquals("Two", clip.getPrimaryClip().getItemAt(0).getText().toString());
        press(chat, 0, chat.getString(R.string.action_select));
        ((ListView) chat.findViewById(R.id.list)).performItemClick(null, 1, 1);
        assertEquals(chat.getString(R.string.selected, 2),
                ((TextView) chat.findViewById(R.id.selection_count)).getText().toString());
        chat.findViewById(R.id.selection_copy).performClick();
        assertEquals("One\n\nTwo", clip.getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals(View.GONE, chat.findViewById(R.id.selection_bar).getVisibility());
    }

    /** The details say who sent it. */
    @Test
    public void messageDetailsShowTheSender() {
        ChatActivity chat = chat("Details please");
        press(chat, 0, chat.getString(R.string.action_info));
        String details = texts(ShadowAlertDialog.getLatestAlertDialog().getWindow().getDecorView());
        assertTrue(details, details.contains("From") && details.contains("Ann"));
    }

    /** A pinned message shows above the thread until a long press unpins it. */
    @Test
    public void aPinnedMessageShowsUntilUnpinned() {
        ChatActivity chat = chat("Door code 4711");
        press(chat, 0, chat.getString(R.string.action_pin));
        TextView pinned = chat.findViewById(R.id.pinned);
        assertTrue(pinned.getText().toString().endsWith("Door code 4711"));
        // A long press on the pinned line unpins it and hides the line.
        pinned.performLongClick();
        assertEquals(View.GONE, pinned.getVisibility());
    }

    /** A deleted message is gone after asking. */
    @Test
    public void aDeletedMessageIsGone() {
        ChatActivity chat = chat("Oops");
        press(chat, 0, chat.getString(R.string.action_delete));
        // Deleting asks first with the delete_one_home text. answer(null) confirms, which empties
        // the list.
        assertEquals(chat.getString(R.string.delete_one_home), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
        answer(null);
        assertEquals(0, ((ListView) chat.findViewById(R.id.list)).getCount());
    }

    /** A message that could not be written out is sent again by tapping its mark. */
    @Test
    public void aFailedMessageIsSentAgain() throws IOException {
        ChatActivity chat = chat("Hi");
        // With the box emptied and an empty file placed where FRIEND's directory would be, writing
        // the packet fails and the mark shows failed. Once the file is removed, tapping the mark
        // sends it again and it reaches delivered.
        emptyBoxes();
        File box = new File(System.getProperty("loquax.net"), FRIEND);
        Files.write(box.toPath(), new byte[0]);
        send(chat, "Are you ok?");
        View mark = row(chat, 1).findViewWithTag("mark");
        assertEquals(chat.getString(R.string.state_failed), mark.getContentDescription());
        box.delete();
        mark.performClick();
        until(() -> row(chat, 1).findViewWithTag("mark").getContentDescription()
                .equals(chat.getString(R.string.state_delivered)));
        assertEquals("Are you ok?", packets(FRIEND, "msg").get(0).get("body"));
    }

    /** The name opens the contact page. */
    @Test
    public void theNameOpensTheContactPage() {
        ChatActivity chat = chat("Hi");
        chat.findViewById(R.id.title).performClick();
        // The title starts the contact page for a result, passing the peer under
        // ChatActivity.PEER.
        Intent next = shadowOf(chat).getNextStartedActivityForResult().intent;
        assertEquals(ContactActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(FRIEND, next.getStringExtra(ChatActivity.PEER));
    }

    /** A search finds a message; one without a hit says so. */
    @Test
    public void searchingFindsAMessageOrSaysThereIsNone() {
        ChatActivity chat = chat("Bring the map", "Bring snacks");
        menu(chat, R.string.chat_search);
        answer("map");
        // "map" occurs only in "Bring the map", and the expected status is chat_search_found
        // formatted with 1 and 1.
        assertEquals(chat.getString(R.string.chat_search_found, 1, 1), status(chat));
        menu(chat, R.string.chat_search);
        answer("qqqq");
        assertEquals(chat.getString(R.string.chat_search_none), status(chat));
    }

    /** Renaming the contact changes the chat's title. */
    @Test
    public void renamingTheContactChangesTheTitle() {
        ChatActivity chat = chat("Hi");
        menu(chat, R.string.rename);
        answer("Annie");
        assertEquals("Annie", ((TextView) chat.findViewById(R.id.title)).getText().toString());
    }

    /** Creates the group "Hikers" with Ann from the new-conversation screen; its chat opens. */
    static ChatActivity hikers() {
        ConversationsActivity list = join();
        arrive(me(), FRIEND, "Ann", "Hi");
        until(() -> texts(list.getWindow().getDecorView()).contains("Ann"));
        // The path is write, then new conversation, then new group, then the name "Hikers", then
        // picking Ann, then confirming. The group's chat is the activity started last.
        list.findViewById(R.id.write).performClick();
        NewConversationActivity start = follow(NewConversationActivity.class);
        start.findViewById(R.id.new_group).performClick();
        answer("Hikers");
        item("Ann");
        answer(null);
        return follow(ChatActivity.class);
    }

    /** A new group invites its members and opens its chat. */
    @Test
    public void aNewGroupInvitesItsMembers() {
        ChatActivity group = hikers();
        assertEquals("Hikers", ((TextView) group.findViewById(R.id.title)).getText().toString());
        assertEquals("Hikers", packets(FRIEND, "group_invite").get(0).get("name"));
    }

    /** The members with their states; the admin removes one. */
    @Test
    public void theAdminSeesAndRemovesMembers() {
        ChatActivity group = hikers();
        String id = group.getIntent().getStringExtra(ChatActivity.PEER);
        // A group_join from Ann turns her state to joined. Removing her as admin sends a
        // group_remove from this address and leaves the member count at 1.
        drop(me(), packet("type", "group_join", "group", id));
        until(() -> shown(group).contains("Ann joined."));
        menu(group, R.string.group_members);
        item("Ann \u00B7 " + group.getString(R.string.group_state_joined));
        item(group.getString(R.string.group_remove));
        answer(null);
        assertEquals(me(), packets(FRIEND, "group_remove").get(0).get("from"));
        assertEquals(1, Core.num(Core.messages(id), "group_members"));
    }

    /** An invitation is asked once the group's chat opens; joining tells the others. */
    @Test
    public void anInvitationIsAnsweredAndTheGroupTalks() {
        ConversationsActivity list = join();
        // Ann is listed as a joined admin. Opening the group's chat asks about the invitation, and
        // accepting it sends a group_join to Ann.
        Map<String, Object> invite = packet("type", "group_invite", "group", GROUP, "name", "Choir", "members",
                List.of(Map.of("peer", FRIEND, "name", "Ann", "state", "joined", "admin", true)));
        drop(me(), invite);
        until(() -> texts(list.getWindow().getDecorView()).contains("Choir"));
        ChatActivity group = open(list, GROUP);
        assertEquals("Ann invites you to Choir.", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
        answer(null);
        assertEquals(GROUP, packets(FRIEND, "group_join").get(0).get("group"));
        drop(me(), packet("type", "msg", "group", GROUP, "id", "m1", "kind", "text", "body", "Practice at 7",
                "at", Ui.nowSecs()));
        until(() -> shown(group).contains("Practice at 7"));
        // A group message shows its sender's name as well as its body.
        assertTrue(shown(group).contains("Ann"));
        // Ended, then invited again: the compose row comes back.
        drop(me(), packet("type", "group_end", "group", GROUP));
        until(() -> !group.findViewById(R.id.compose_row).isShown());
        // The same invitation arriving again after group_end is expected to bring the compose row
        // back.
        drop(me(), invite);
        until(() -> group.findViewById(R.id.compose_row).isShown());
    }
}
