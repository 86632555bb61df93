/*
 * Drives BackupActivity under Robolectric after joining through SettingsTest.joined. Each test
 * first fills both passphrase fields with typed. Saving answers the ACTION_CREATE_DOCUMENT picker
 * itself and points the content URI at a cache file through the shadow content resolver. Printing
 * swaps PrintManager for the Printer shadow, which keeps the adapter the activity hands over, and
 * the test then lays it out on A4. The last test covers a short passphrase, a mismatched pair and
 * a URI with no stream behind it.
 */
package network.leviculum.loquax;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintDocumentInfo;
import android.print.PrintJob;
import android.print.PrintManager;
import android.widget.EditText;
import android.widget.ImageView;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/** Sealing the identity with a passphrase: to a file, on paper, and printed. */
@RunWith(RobolectricTestRunner.class)
public class BackupTest extends Host {

    /** The backup screen with both passphrase fields filled in. */
    static BackupActivity typed(String passphrase, String again) {
        // The first EditText found gets the passphrase. The second lookup excludes that view, so
        // the confirmation always lands in a different field.
        BackupActivity backup = launch(BackupActivity.class, new Intent());
        EditText first = find(backup.getWindow().getDecorView(), EditText.class, v -> true);
        first.setText(passphrase);
        find(backup.getWindow().getDecorView(), EditText.class, v -> v != first).setText(again);
        return backup;
    }

    /** Where the phone's document picker puts the new file. */
    static final Uri DOCUMENT = Uri.parse("content://com.android.externalstorage.documents/document/backup.txt");

    static String shown(Activity screen) {
        return texts(screen.getWindow().getDecorView());
    }

    /** The phone's printer: it takes the document the app hands it. */
    @Implements(PrintManager.class)
    public static class Printer {
        /**
         * Static, so the test can read the adapter after the click has passed it to print. It is
         * set only in tests that install this shadow, and print returns no job.
         */
        static PrintDocumentAdapter document;

        @Implementation
        protected PrintJob print(String name, PrintDocumentAdapter adapter, PrintAttributes attributes) {
            document = adapter;
            return null;
        }
    }

    @Test
    public void aSealedBackupIsSavedToAFile() throws Exception {
        SettingsTest.joined();
        BackupActivity backup = typed("correct horse", "correct horse");
        click(backup, backup.getString(R.string.backup_file));
        // The file button starts the system document picker for a result. The test reads that
        // intent and answers it itself.
        Intent pick = shadowOf(backup).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, pick.getAction());
        File file = new File(app().getCacheDir(), "backup.txt");
        // The stream must be registered before receiveResult hands the URI back, so that the
        // activity's write lands in the cache file.
        shadowOf(app().getContentResolver()).registerOutputStream(DOCUMENT, new FileOutputStream(file));
        shadowOf(backup).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(DOCUMENT));
        assertTrue(shown(backup).contains(backup.getString(R.string.backup_saved)));
        // The first line must be the header string and the third must be the sealed code beginning
        // "lqxb1". The second line is not checked.
        String[] lines = new String(Files.readAllBytes(file.toPath())).split("\n");
        assertEquals(backup.getString(R.string.backup_file_head), lines[0]);
        assertTrue(lines[2], lines[2].startsWith("lqxb1"));
    }

    @Test
    public void thePaperBackupShowsTheCodeAndTheLine() {
        SettingsTest.joined();
        BackupActivity backup = typed("correct horse", "correct horse");
        click(backup, backup.getString(R.string.backup_paper));
        // The paper view's QR is found by its content description, which must equal the
        // backup_paper label.
        assertNotNull(find(backup.getWindow().getDecorView(), ImageView.class,
                v -> backup.getString(R.string.backup_paper).contentEquals(v.getContentDescription())));
        assertTrue(shown(backup).contains("lqxb1"));
    }

    @Test
    @Config(shadows = Printer.class)
    public void thePaperBackupIsPrinted() throws Exception {
        SettingsTest.joined();
        BackupActivity backup = typed("correct horse", "correct horse");
        click(backup, backup.getString(R.string.backup_paper));
        click(backup, backup.getString(R.string.print));
        PrintDocumentAdapter document = Printer.document;
        // A one-element array lets the anonymous callback hand out the layout info. onLayout gets
        // null for the old attributes, the cancellation signal and the extras, and the test
        // expects the A4 layout to fit on one page.
        PrintDocumentInfo[] laid = new PrintDocumentInfo[1];
        document.onLayout(null, new PrintAttributes.Builder().setMediaSize(PrintAttributes.MediaSize.ISO_A4).build(),
                null, new PrintDocumentAdapter.LayoutResultCallback() {
                    @Override public void onLayoutFinished(PrintDocumentInfo info, boolean changed) { laid[0] = info; }
                }, null);
        assertEquals(1, laid[0].getPageCount());
    }

    @Test
    public void mistakesSaySo() {
        SettingsTest.joined();
        // "short" falls under the minimum length, and the message is formatted with
        // MIN_PASSPHRASE. The next pair differs only in the case of its last letter.
        BackupActivity backup = typed("short", "short");
        click(backup, backup.getString(R.string.backup_file));
        assertTrue(shown(backup).contains(backup.getString(R.string.passphrase_short, BackupActivity.MIN_PASSPHRASE)));
        backup = typed("correct horse", "correct horsE");
        click(backup, backup.getString(R.string.backup_paper));
        assertTrue(shown(backup).contains(backup.getString(R.string.passphrase_differs)));
        // After the mismatch, no picker may have been started on that screen.
        assertNull(shadowOf(backup).getNextStartedActivityForResult());

        backup = typed("correct horse", "correct horse");
        click(backup, backup.getString(R.string.backup_file));
        Intent pick = shadowOf(backup).getNextStartedActivityForResult().intent;
        shadowOf(backup).receiveResult(pick, Activity.RESULT_OK,
                new Intent().setData(Uri.parse("content://nowhere/backup.txt")));
        assertTrue(shown(backup).contains(backup.getString(R.string.backup_not_saved, "")));
    }
}
