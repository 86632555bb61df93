/*
 * Exercises the Browse and Rooms tabs of the conversations list against plain files written under
 * the folder named by the loquax.net system property. Each test writes its pages or room logs with
 * put() and opens a tab with open(), which stores the list and the tab's pane in fields that the
 * other helpers read. tagged(), type() and tap() find views by tag inside that pane, and each
 * action that posts work is followed by idle() so assertions see the settled screen. clearNet()
 * removes the pages and rooms folders after every test so files do not carry over.
 */
package network.leviculum.loquax;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Looper;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.util.Comparator;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** The list's Browse and Rooms tabs, served by the stand-in from the network folder. */
@RunWith(RobolectricTestRunner.class)
public class PagesTest extends Host {
    /**
     * Both stay null until open() runs; tagged() searches pane, so every helper built on it needs
     * open() first.
     */
    private ConversationsActivity list;
    private View pane;

    /** Writes a file under the network folder. */
    private static File put(String path, String text) throws IOException {
        // Paths are relative to the loquax.net folder, and mkdirs creates missing parents so
        // nested paths such as pages/home/index can be written directly.
        File f = new File(System.getProperty("loquax.net"), path);
        f.getParentFile().mkdirs();
        Files.writeString(f.toPath(), text);
        return f;
    }

    @After
    public void clearNet() throws IOException {
        // Only these two folders are removed; anything else under the network folder stays.
        for (String sub : new String[] {"pages", "rooms"}) {
            File dir = new File(System.getProperty("loquax.net"), sub);
            if (!dir.exists()) continue;
            // try-with-resources closes the directory stream that Files.walk keeps open.
            try (var all = Files.walk(dir.toPath())) {
                // Reverse order puts each child before its parent, so each folder is already empty
                // when its turn to be deleted comes.
                all.sorted(Comparator.reverseOrder()).forEach(p -> p.toFile().delete());
            }
        }
    }

    private void open(int tab, int paneId) {
        list = join();
        // Checking visibility first makes a hidden tab fail here, rather than as a click that
        // silently does nothing.
        assertEquals(View.VISIBLE, list.findViewById(tab).getVisibility());
        list.findViewById(tab).performClick();
        // The tab's content is produced through the main looper, so it is drained before the pane
        // is looked up.
        idle();
        pane = list.findViewById(paneId);
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private <V extends View> V tagged(Class<V> type, String tag) {
        // tag.equals tolerates views whose tag is null, which simply do not match.
        return find(pane, type, v -> tag.equals(v.getTag()));
    }

    /** Types into a tagged field and presses the keyboard's action. */
    private void type(String tag, String text) {
        TextView field = tagged(EditText.class, tag);
        field.setText(text);
        // Action code 0 is IME_ACTION_UNSPECIFIED, sent the way the keyboard's enter key would, so
        // the field's editor action listener runs.
        field.onEditorAction(0);
        idle();
    }

    /** Taps the page's link or field showing this text. */
    private void tap(String label) {
        TextView page = tagged(TextView.class, "page");
        Spanned s = (Spanned) page.getText();
        // Matches a link only when its covered text equals the label exactly; the first match is
        // clicked and the looper drained.
        for (ClickableSpan c : s.getSpans(0, s.length(), ClickableSpan.class))
            if (label.equals(s.subSequence(s.getSpanStart(c), s.getSpanEnd(c)).toString())) {
                c.onClick(page);
                idle();
                return;
            }
        fail("no link " + label + " in " + s);
    }

    private String shown() {
        return texts(pane);
    }

    private void browse() throws IOException {
        // The page uses a light markup: "# Home" shows as "Home", and "[about](/about)" shows as
        // "about" with a link to /about.
        put("pages/home/index", "# Home\nSee [about](/about).\n");
        put("pages/home/about", "About this node\n");
        open(R.id.tab_browse, R.id.pane_browse);
    }

    @Test
    public void aPageOpensAtItsAddressAndItsLinkIsFollowed() throws IOException {
        browse();
        assertTrue(shown(), shown().contains("Type an address"));
        type("address", "home");
        assertTrue(shown(), shown().contains("Home\nSee about."));
        tap("about");
        assertTrue(shown(), shown().contains("About this node"));
        // The absolute link /about is resolved against the node "home", giving "home/about" in the
        // address field.
        assertEquals("home/about", tagged(EditText.class, "address").getText().toString());
    }

    @Test
    public void anAddressWithNoPageShowsTheStandInsToast() throws IOException {
        browse();
        type("address", "nowhere");
        assertEquals("There is no page at nowhere.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void thePlacesMenuOpensANode() throws IOException {
        browse();
        // The ☰ control opens the places menu, which lists the nodes found under the pages folder.
        click(list, "\u2630");
        assertTrue(shown(), shown().contains("Places\nNodes\nhome"));
        tagged(TextView.class, "home").performClick();
        idle();
        assertTrue(shown(), shown().contains("See about."));
        // Choosing a node closes the menu, so its "Places" heading must be gone.
        assertFalse(shown().contains("Places"));
    }

    @Test
    public void aFormFieldTakesTheTypedValue() throws IOException {
        // The {name} placeholder shows as a blank of eight underscores, which is the label tapped
        // below.
        put("pages/form/index", "Name: {name}\n");
        open(R.id.tab_browse, R.id.pane_browse);
        type("address", "form");
        tap("________");
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        find(dialog.getWindow().getDecorView(), EditText.class, v -> true).setText("Ada");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(shown(), shown().contains("Name: Ada"));
    }

    @Test
    public void pageDownAndUpMoveThroughALongPage() throws IOException {
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < 60; i++) text.append("line ").append(i).append('\n');
        put("pages/long/index", text.toString());
        open(R.id.tab_browse, R.id.pane_browse);
        type("address", "long");
        assertTrue(shown().contains("line 0\n"));
        click(list, "\u25bc");
        assertFalse(shown(), shown().contains("line 0\n"));
        click(list, "\u25b2");
        assertTrue(shown(), shown().contains("line 0\n"));
    }

    @Test
    public void backReturnsToTheLastPageThenLeavesTheTab() throws IOException {
        browse();
        type("address", "home");
        tap("about");
        // The only visible ImageButton in the pane is taken as the back arrow, which returns from
        // "about" to the home page.
        find(pane, ImageButton.class, v -> v.getVisibility() == View.VISIBLE).performClick();
        idle();
        assertTrue(shown(), shown().contains("See about."));
        // From the first page, back leaves the tab: the chats pane shows again and the browse
        // screen reports itself closed.
        list.onBackPressed();
        assertEquals(View.VISIBLE, list.findViewById(R.id.pane_chats).getVisibility());
        assertFalse(Core.bool(Core.browseScreen(), "open"));
    }

    @Test
    public void copiedTextGoesToTheClipboardAndADownloadIsOffered() throws IOException {
        // The copy: scheme puts its text on the clipboard, and file: names a file in the same
        // node's folder.
        put("pages/home/index", "[copy](copy:secret words) [get](file:notes.txt)\n");
        put("pages/home/notes.txt", "the notes");
        open(R.id.tab_browse, R.id.pane_browse);
        type("address", "home");
        tap("copy");
        ClipboardManager clip = list.getSystemService(ClipboardManager.class);
        assertEquals("secret words", clip.getPrimaryClip().getItemAt(0).getText().toString());
        tap("get");
        Intent view = shadowOf(app()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("content://network.leviculum.loquax.files/home/notes.txt", view.getData().toString());
        // The download is copied under the app's files/home folder, and the content URI points at
        // that copy.
        assertEquals("the notes", Files.readString(new File(list.getFilesDir(), "files/home/notes.txt").toPath()));
    }

    private File rooms() throws IOException {
        // Each log line is a sender, a tab, then the text; "/me waves" is shown as "* kit waves".
        // The quiet room starts empty.
        File lobby = put("rooms/lobby", "kit\thello\nkit\t/me waves\n");
        put("rooms/quiet", "");
        open(R.id.tab_rooms, R.id.pane_rooms);
        return lobby;
    }

    private String lines() {
        return tagged(TextView.class, "rooms_lines").getText().toString();
    }

    @Test
    public void theHubListsTheRoomsWithTheirUnreadLines() throws IOException {
        rooms();
        TextView lobby = tagged(TextView.class, "room_0");
        // Two unread lines give the lobby a "(2)" count and a bold face; the empty quiet room
        // shows just its name.
        assertEquals("lobby  (2)", lobby.getText().toString());
        assertEquals(Typeface.BOLD, lobby.getTypeface().getStyle());
        assertEquals("quiet", tagged(TextView.class, "room_1").getText().toString());
    }

    @Test
    public void aRoomShowsItsLinesAndWhatAnotherHomeSays() throws IOException {
        File lobby = rooms();
        tagged(TextView.class, "room_0").performClick();
        idle();
        assertEquals("kit  hello\n* kit waves\n", lines());
        // The line is appended to the file from outside the app, and until() keeps polling until
        // the open room shows it.
        Files.writeString(lobby.toPath(), "bo\tlate news\n", StandardOpenOption.APPEND);
        until(() -> lines().contains("bo  late news"));
    }

    @Test
    public void backGoesToTheHubThenLeavesTheTab() throws IOException {
        rooms();
        tagged(TextView.class, "room_0").performClick();
        idle();
        list.onBackPressed();
        // Back from the room returns to the hub, where the lobby now shows no unread count.
        assertEquals("lobby", tagged(TextView.class, "room_0").getText().toString());
        list.onBackPressed();
        assertEquals(View.VISIBLE, list.findViewById(R.id.pane_chats).getVisibility());
        assertFalse(Core.bool(Core.roomsScreen(), "open"));
    }

    @Test
    public void aLineSaidShowsInTheRoom() throws IOException {
        File lobby = rooms();
        tagged(TextView.class, "room_0").performClick();
        idle();
        type("rooms_input", "hi all");
        // The shown line ends with two spaces and the text, the file line with a tab and the text,
        // and the input is cleared afterwards.
        assertTrue(lines(), lines().endsWith("  hi all\n"));
        assertTrue(Files.readString(lobby.toPath()).endsWith("\thi all\n"));
        assertEquals("", tagged(EditText.class, "rooms_input").getText().toString());
    }

    @Test
    public void noLineIsSaidOnTheHub() throws IOException {
        File lobby = rooms();
        // Typing while on the hub only shows a toast; the log file must keep exactly the two lines
        // it started with.
        type("rooms_input", "hello");
        assertEquals("You are not in a room.", ShadowToast.getTextOfLatestToast());
        assertEquals("kit\thello\nkit\t/me waves\n", Files.readString(lobby.toPath()));
    }
}
