/*
 * Robolectric tests of SettingsActivity: the overview, launched without extras, and each page,
 * launched with a string resource id in the PAGE extra. The helpers set up a joined install with
 * started activities cleared, gather all text under a window, write map area files into
 * files/regions, click an overview row by its title, and confirm the latest dialog. Most tests
 * change a setting through the page, then read it back from the engine through Core, often waiting
 * with until for the page to redraw. Some tests place files in the engine's folders or stop the
 * stub engine to see how the pages react.
 */
package network.leviculum.loquax;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.provider.Settings;
import android.view.View;
import android.widget.RadioButton;
import android.widget.Switch;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** The settings overview and each of its pages. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest extends Host {

    /** A set-up install showing the list, with the first run's permission request answered. */
    static ConversationsActivity joined() {
        ConversationsActivity list = join();
        // The activity the first run started is dropped, so later getNextStartedActivity calls see
        // only what the test itself opens.
        shadowOf(app()).clearNextStartedActivities();
        return list;
    }

    /** A settings page as the overview opens it. */
    static SettingsActivity page(int page) {
        // A page is chosen by the same string resource id that titles its row in the overview.
        return launch(SettingsActivity.class, new Intent().putExtra(SettingsActivity.PAGE, page));
    }

    static String shown(SettingsActivity screen) {
        return texts(screen.getWindow().getDecorView());
    }

    /** A map area the engine keeps under home: its head line, then some tiles. */
    static File region(String name) throws Exception {
        File dir = new File(app().getFilesDir(), "regions");
        // mkdirs returns false when the folder already exists, and the result is not needed.
        dir.mkdirs();
        File f = new File(dir, name);
        // The first two numbers of the head line come back in the expected row text through
        // Ui.place. The 1000 "x" characters give the file content after the head line.
        Files.write(f.toPath(), ("52520000 13400000 5 14\n" + "x".repeat(1000)).getBytes());
        return f;
    }

    /** Clicks the overview's row of a page. */
    static void entry(SettingsActivity overview, int page) {
        // Every overview row shares R.id.settings_entry, so a row is told apart by its title text
        // matching the page's string. find then returns the match to click.
        find(overview.getWindow().getDecorView(), View.class, v -> v.getId() == R.id.settings_entry
                && overview.getString(page).contentEquals(((TextView) v.findViewById(R.id.settings_entry_title)).getText()))
                .performClick();
    }

    /**
     * The positive button of the latest dialog is pressed, so this must follow right after the
     * action that opens the confirmation. The cast fails if the latest dialog is not an
     * AlertDialog.
     */
    static void confirm() {
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    @Test
    public void theOverviewOpensEachPage() {
        joined();
        SettingsActivity overview = launch(SettingsActivity.class, new Intent());
        entry(overview, R.string.settings_profile);
        // The profile row opens ProfileActivity rather than a settings page.
        follow(ProfileActivity.class);
        // The same overview still serves a second row after the profile opened from it.
        entry(overview, R.string.settings_privacy);
        SettingsActivity privacy = follow(SettingsActivity.class);
        assertTrue(shown(privacy).contains(privacy.getString(R.string.read_receipts)));
    }

    @Test
    public void theMailboxPageSaysWhereTheMailboxIs() throws Exception {
        joined();
        SettingsActivity mailbox = page(R.string.mailbox);
        // With no holder file in the network folder, the page says the mailbox is here.
        assertTrue(shown(mailbox).contains(mailbox.getString(R.string.mailbox_here)));
        // Another phone starts the identity: its engine records its home in the network folder.
        File box = new File(System.getProperty("loquax.net"), Core.str(Core.me(), "address"));
        Files.writeString(new File(box, "holder").toPath(), "/another/phone");
        // A new page is launched because the first one was drawn before the holder file appeared.
        SettingsActivity away = page(R.string.mailbox);
        assertTrue(shown(away).contains(away.getString(R.string.mailbox_away)));
    }

    @Test
    public void aMapThemeIsKept() {
        joined();
        SettingsActivity screen = page(R.string.settings_appearance);
        RadioButton auto = find(screen.getWindow().getDecorView(), RadioButton.class,
                v -> screen.getString(R.string.map_theme_auto).contentEquals(((RadioButton) v).getText()));
        // until is used because the page may set its checked choice after it is drawn.
        until(auto::isChecked);
        // click finds the button by its text. Choosing dark must both reach the engine's theme and
        // uncheck auto.
        click(screen, screen.getString(R.string.map_theme_dark));
        until(() -> "dark".equals(Core.str(Core.mapTheme(null), "theme")) && !auto.isChecked());
    }

    @Test
    public void aPhotoSizeIsKept() {
        joined();
        SettingsActivity screen = page(R.string.settings_chats);
        assertTrue(((RadioButton) screen.findViewById(R.id.photo_size_phone)).isChecked());
        screen.findViewById(R.id.photo_size_small).performClick();
        // assertEquals follows the click directly, without until, so the size must reach the
        // engine before performClick returns.
        assertEquals("small", Core.str(Core.photoSize(null), "size"));
        assertFalse(((RadioButton) screen.findViewById(R.id.photo_size_phone)).isChecked());
    }

    @Test
    public void theConnectionNoticeOpensItsChannelSettings() {
        joined();
        SettingsActivity screen = page(R.string.settings_notifications);
        screen.findViewById(R.id.connection_notice).performClick();
        // The activity is read from the application's shadow, which is why joined() cleared the
        // queue first.
        Intent next = shadowOf(app()).getNextStartedActivity();
        assertEquals(Settings.ACTION_CHANNEL_NOTIFICATION_SETTINGS, next.getAction());
        assertEquals(LoquaxService.SESSION_CHANNEL, next.getStringExtra(Settings.EXTRA_CHANNEL_ID));
    }

    @Test
    public void readReceiptsTurnOff() {
        joined();
        Switch receipts = page(R.string.settings_privacy).findViewById(R.id.privacy_receipts);
        // Receipts start on. One click must turn off both the switch and the engine's receipts
        // value.
        assertTrue(receipts.isChecked());
        receipts.performClick();
        assertFalse(receipts.isChecked());
        assertFalse(Core.bool(Core.receipts(null), "on"));
    }

    @Test
    public void thePrivacyListsShowBlockedSharesAndSharedWith() {
        joined();
        // cy holds the Host's OTHER address: FRIEND is blocked, and cy gets a position share
        // started after a fix is recorded.
        String cy = OTHER;
        Core.addContact("lxma://" + FRIEND, "Bo");
        Core.addContact("lxma://" + cy, "Cy");
        Core.block(FRIEND, true);
        Core.command(Core.map("t", "fix", "lat_e6", 52520000L, "lon_e6", 13400000L));
        Core.startShare(cy, "1_h");
        SettingsActivity screen = page(R.string.settings_privacy);
        String shown = shown(screen);
        // texts() joins view texts with newlines, so a blocked contact shows as its name followed
        // by the unblock label.
        assertTrue(shown, shown.contains("Bo\n" + screen.getString(R.string.unblock)));
        // Each shared-with row carries a stop control tagged share_stop_ plus the peer's address.
        assertNotNull(screen.getWindow().getDecorView().findViewWithTag("share_stop_" + cy));
        assertTrue(texts(screen.findViewById(R.id.privacy_shared_row)).startsWith("Cy\n"));
        // Unblocking the only blocked contact leaves the list showing blocked_none.
        click(screen, screen.getString(R.string.unblock));
        assertTrue(shown(screen).contains(screen.getString(R.string.blocked_none)));
    }

    @Test
    public void mapAreasAreListedAndAutoDownloadTurnsOff() throws Exception {
        joined();
        region("berlin");
        SettingsActivity screen = page(R.string.settings_maps);
        // The region row appears only once the page has the engine's answer, so the test waits for
        // maps_region.
        until(() -> screen.findViewById(R.id.maps_region) != null);
        // The row names the area by the head line's coordinates, formatted by Ui.place.
        assertTrue(shown(screen).contains(screen.getString(R.string.maps_region, Ui.place(52520000, 13400000))));
        Switch auto = screen.findViewById(R.id.maps_auto);
        assertTrue(auto.isChecked());
        auto.performClick();
        // The click flips the switch at once; the page redrawn from the engine's answer has a new one.
        until(() -> screen.findViewById(R.id.maps_auto) != auto && !((Switch) screen.findViewById(R.id.maps_auto)).isChecked());
        // Reading the regions back from the engine shows that autoload was turned off there, not
        // only on screen.
        assertFalse(Core.bool(Core.mapRegions(null, null), "autoload"));
    }

    @Test
    public void oneMapAreaIsDeleted() throws Exception {
        joined();
        File berlin = region("berlin");
        SettingsActivity screen = page(R.string.settings_maps);
        until(() -> screen.findViewById(R.id.maps_region) != null);
        // Deleting asks first. After confirming, the list shows maps_none and the berlin file is
        // gone from disk.
        click(screen, screen.getString(R.string.maps_delete));
        confirm();
        until(() -> shown(screen).contains(screen.getString(R.string.maps_none)));
        assertFalse(berlin.exists());
    }

    @Test
    public void allMapAreasAreDeleted() throws Exception {
        joined();
        region("berlin");
        region("paris");
        SettingsActivity screen = page(R.string.settings_maps);
        until(() -> screen.findViewById(R.id.maps_delete_all) != null);
        screen.findViewById(R.id.maps_delete_all).performClick();
        // The question is formatted with the number of areas, 2 for berlin and paris.
        assertEquals(screen.getString(R.string.maps_delete_all_ask, 2),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        confirm();
        until(() -> shown(screen).contains(screen.getString(R.string.maps_none)));
        // With no areas left, the delete-all button stays on the page but is disabled.
        assertFalse(screen.findViewById(R.id.maps_delete_all).isEnabled());
    }

    @Test
    public void theBackupPageOpensTheBackup() {
        joined();
        SettingsActivity screen = page(R.string.settings_backup);
        // The row titled backup_title on the backup page opens BackupActivity.
        click(screen, screen.getString(R.string.backup_title));
        follow(BackupActivity.class);
    }

    @Test
    public void mapFlingIsKeptAndStopAsksTheServiceToStop() {
        joined();
        // Fling is turned off through Core before the page opens, so the switch must start
        // unchecked.
        Core.mapFling(false);
        SettingsActivity screen = page(R.string.advanced);
        Switch fling = screen.findViewById(R.id.map_fling);
        until(() -> !fling.isChecked());
        fling.performClick();
        until(() -> fling.isChecked() && Core.bool(Core.mapFling(null), "fling"));
        // Clearing started services leaves only the one the stop button starts, which must carry
        // the STOP action.
        shadowOf(app()).clearStartedServices();
        click(screen, screen.getString(R.string.stop_service));
        assertEquals(LoquaxService.STOP, shadowOf(app()).getNextStartedService().getAction());
    }

    @Test
    public void refusalsShowTheEnginesError() throws Exception {
        joined();
        File gone = region("berlin");
        SettingsActivity maps = page(R.string.settings_maps);
        until(() -> maps.findViewById(R.id.maps_region) != null);
        // The file is removed while the page still lists it, so the delete reaches the engine for
        // an area that no longer exists.
        gone.delete();
        click(maps, maps.getString(R.string.maps_delete));
        confirm();
        until(() -> shown(maps).contains(maps.getString(R.string.maps_none)));
        // The engine's refusal text reaches the user as a toast, and the list still redraws to
        // maps_none.
        assertEquals("There is no map area berlin.", ShadowToast.getTextOfLatestToast());

        Switch receipts = page(R.string.settings_privacy).findViewById(R.id.privacy_receipts);
        stub.engine.Engine.stop();
        // With the engine stopped, the switch's change is refused: it ends up checked again, and
        // the toast carries the engine's "not started" error.
        receipts.performClick();
        assertTrue(receipts.isChecked());
        assertEquals("not started", ShadowToast.getTextOfLatestToast());
    }
}
