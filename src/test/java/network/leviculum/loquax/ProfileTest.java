/*
 * Robolectric tests of the own profile screen, which every test reaches through profile() by
 * clicking the avatar on the list that join() gives back. shared() unwraps the share that the
 * profile's chooser carries in EXTRA_INTENT, and the share tests read it. The tests cover four
 * things: the name field saving on the keyboard's done action into Core.me(), the address going to
 * the clipboard, the code shared as text and as a square picture read back through a content URI,
 * and a scanned contact code leading to the name prompt.
 */
package network.leviculum.loquax;

import static network.leviculum.loquax.ListTest.CODE;
import static network.leviculum.loquax.ListTest.next;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import java.io.InputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** The own profile: the name, the code and address, sharing them, and scanning a contact. */
@RunWith(RobolectricTestRunner.class)
public class ProfileTest extends Host {

    /**
     * Each call joins first, so a test gets a joined install and a profile opened the way a user
     * opens it, from the avatar.
     */
    static ProfileActivity profile() {
        join().findViewById(R.id.avatar).performClick();
        return follow(ProfileActivity.class);
    }

    /** What the chooser the profile opened offers to share. */
    static Intent shared() {
        // next() comes from ListTest. The chooser wraps the real share in EXTRA_INTENT, and
        // getParcelableExtra gives null when that extra is absent.
        return next().getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
    }

    @Test
    public void theAvatarOpensTheProfileWhereTheNameIsSaved() {
        ProfileActivity profile = profile();
        assertNotNull(profile.findViewById(R.id.profile_qr));
        EditText name = profile.findViewById(R.id.profile_name);
        name.setText("Ada");
        // The save is set off by calling the editor action with IME_ACTION_DONE, which stands in
        // for the keyboard's done key.
        name.onEditorAction(EditorInfo.IME_ACTION_DONE);
        assertEquals("Ada", Core.str(Core.me(), "name"));
        assertEquals(profile.getString(R.string.profile_name_saved), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void theAddressIsCopiedAndTheCodeSharedAsText() {
        ProfileActivity profile = profile();
        String address = ((TextView) profile.findViewById(R.id.profile_address)).getText().toString();
        assertEquals(Core.str(Core.me(), "address"), address);
        profile.findViewById(R.id.profile_copy_address).performClick();
        // The clip's first item must equal the text the address view showed, which has just been
        // matched to the address in Core.me().
        assertEquals(address, app().getSystemService(ClipboardManager.class).getPrimaryClip().getItemAt(0).getText());
        profile.findViewById(R.id.profile_share).performClick();
        // Sharing as text sends the lxma value from Core.me(), not the address shown on screen.
        assertEquals(Core.str(Core.me(), "lxma"), shared().getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void theCodeIsSharedAsAPictureQrProviderServes() throws Exception {
        profile().findViewById(R.id.profile_share_picture).performClick();
        // The picture share carries a stream URI, and opening it through the content resolver also
        // checks that a provider serves it.
        Uri png = shared().getParcelableExtra(Intent.EXTRA_STREAM, Uri.class);
        try (InputStream in = app().getContentResolver().openInputStream(png)) {
            Bitmap picture = BitmapFactory.decodeStream(in);
            // A QR picture is square, so equal width and height shows that a real image was
            // decoded from the stream.
            assertEquals(picture.getWidth(), picture.getHeight());
        }
    }

    @Test
    public void aScannedContactCodeAsksForTheName() {
        // A camera is declared on the shadow package manager before the profile opens, so the
        // screen is built on a device that reports one.
        shadowOf(app().getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_ANY, true);
        ProfileActivity profile = profile();
        profile.findViewById(R.id.profile_scan).performClick();
        // ListTest's CODE is handed back as the scan result, and the name prompt that follows is
        // expected to offer Bo.
        NewConversationTest.scanned(profile, CODE);
        assertEquals("Bo", NewConversationTest.offered());
    }
}
