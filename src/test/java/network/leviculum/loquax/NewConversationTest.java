/*
 * Drives the new-contact screen under Robolectric through each way a contact code can arrive: the
 * scanner's result, the clipboard, or the typed address field. Each test builds the screen with
 * screen(), then feeds in ListTest's CODE. The offered() helper reads the name prefilled in the
 * latest alert dialog after checking its title, so reaching it shows the code was accepted. Giving
 * that dialog a name, or pasting a code marked as a mailbox, ends the screen.
 */
package network.leviculum.loquax;

import static network.leviculum.loquax.ListTest.CODE;
import static network.leviculum.loquax.ListTest.accept;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

/** Adding a contact: scanned, pasted or typed, then named; a mailbox card goes to joining. */
@RunWith(RobolectricTestRunner.class)
public class NewConversationTest extends Host {

    static NewConversationActivity screen() {
        // join() runs before the launch, and the empty Intent carries no extras to steer how the
        // screen starts.
        join();
        return launch(NewConversationActivity.class, new Intent());
    }

    /** The name the dialog asking for one offers. */
    static String offered() {
        // Takes the most recent alert dialog, so it must be called after the step that shows the
        // naming dialog; any later dialog with another title fails the title check.
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app().getString(R.string.add_contact), shadowOf(ask).getTitle().toString());
        // The predicate accepts every EditText, so this reads whichever field find returns from
        // the dialog's view tree.
        return find(ask.getWindow().getDecorView(), EditText.class, v -> true).getText().toString();
    }

    /** Answers the scanner the screen started with this text. */
    static void scanned(Activity screen, String text) {
        // Needs the scan button to have been clicked first; otherwise there is no started activity
        // and this yields null.
        ShadowActivity.IntentForResult scan = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals("codes", scan.intent.getStringExtra(ScanActivity.PREFIX));
        // Replies with RESULT_OK and the text under ScanActivity.TEXT, as the result for the same
        // request intent.
        shadowOf(screen).receiveResult(scan.intent, Activity.RESULT_OK, new Intent().putExtra(ScanActivity.TEXT, text));
    }

    @Test
    public void aScannedCodeAsksForTheName() {
        // The camera feature is set before screen() builds the activity, so the screen is created
        // on a device that reports a camera.
        shadowOf(app().getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_ANY, true);
        NewConversationActivity screen = screen();
        screen.findViewById(R.id.new_scan).performClick();
        scanned(screen, CODE);
        assertEquals("Bo", offered());
    }

    @Test
    public void aPastedCodeAsksForTheNameAndAnEmptyClipboardSaysSo() {
        NewConversationActivity screen = screen();
        // The first paste runs with an empty clipboard and must put new_nothing in the error view
        // instead of opening a dialog.
        screen.findViewById(R.id.new_paste).performClick();
        assertEquals(screen.getString(R.string.new_nothing), ((TextView) screen.findViewById(R.id.error)).getText().toString());
        app().getSystemService(ClipboardManager.class).setPrimaryClip(ClipData.newPlainText("", CODE));
        screen.findViewById(R.id.new_paste).performClick();
        assertEquals("Bo", offered());
    }

    @Test
    public void aTypedAddressAsksForTheNameAndAJunkOneShowsTheEnginesError() {
        NewConversationActivity screen = screen();
        screen.findViewById(R.id.new_advanced).performClick();
        EditText address = screen.findViewById(R.id.address);
        assertTrue(address.isShown());
        // The expected error comes from Core.lxma on the same input, so the test follows the
        // engine's wording instead of a fixed string.
        address.setText("lxma://zz");
        screen.findViewById(R.id.open).performClick();
        assertEquals(Core.str(Core.lxma("lxma://zz"), "error"), ((TextView) screen.findViewById(R.id.error)).getText().toString());
        address.setText(CODE);
        screen.findViewById(R.id.open).performClick();
        assertEquals("Bo", offered());
    }

    @Test
    public void theNameGivenSavesTheContactAndOpensItsChat() {
        NewConversationActivity screen = screen();
        app().getSystemService(ClipboardManager.class).setPrimaryClip(ClipData.newPlainText("", CODE));
        screen.findViewById(R.id.new_paste).performClick();
        // The name is typed with spaces around it; the stored "Bob" at the end shows they are
        // trimmed before saving.
        find(ShadowAlertDialog.getLatestAlertDialog().getWindow().getDecorView(), EditText.class, v -> true).setText(" Bob ");
        assertEquals(FRIEND, accept().getStringExtra(ChatActivity.PEER));
        assertTrue(screen.isFinishing());
        assertEquals("Bob", Core.str(Core.list(Core.conversations(null), "conversations").get(0), "name"));
    }

    @Test
    public void aMailboxCardGoesToJoining() {
        NewConversationActivity screen = screen();
        // The same code with &k=mailbox appended starts MainActivity with JOIN set, instead of
        // asking for a name.
        app().getSystemService(ClipboardManager.class).setPrimaryClip(ClipData.newPlainText("", CODE + "&k=mailbox"));
        screen.findViewById(R.id.new_paste).performClick();
        Intent join = shadowOf(app()).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), join.getComponent().getClassName());
        assertTrue(join.getBooleanExtra(MainActivity.JOIN, false));
        assertTrue(screen.isFinishing());
    }
}
