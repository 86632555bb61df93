/*
 * Builds a profile screen in code: a fixed header with a back button, and a scrolling body that
 * refresh() empties and fills again from Core.me() on every resume. The body holds an avatar, an
 * editable name, a QR image when QrCode.view yields one, the address with copy and share buttons,
 * a picture-share button and, where ScanActivity is available, a scan button. The service link is
 * bound from onStart to onStop. The name is saved through save() on the editor's done action and
 * again in onPause, and a scan result comes back through onActivityResult to AddContact.
 */
package network.leviculum.loquax;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Map;

/**
 * The own profile: the name others see, the contact code as QR with the address, sharing them,
 * and scanning someone else's code to add them.
 */
public class ProfileActivity extends Activity {
    /** Request code of the scanner. */
    private static final int SCAN = 1;

    /**
     * Bound in onStart and unbound in onStop, so it is held only while the screen is started.
     */
    private final ServiceLink link = new ServiceLink(this);
    private LinearLayout body;
    /**
     * Replaced by each refresh() and null before the first one, which save() checks before reading
     * it.
     */
    private EditText name;
    /** The last Core.me() shown. */
    private Map<String, Object> me = Core.map();

    @Override
    protected void onCreate(Bundle saved) {
        super.onCreate(saved);
        // Vertical column: a 64 dp header on top, then the scroll view taking the rest.
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setFitsSystemWindows(true);
        root.setBackgroundColor(getColor(R.color.background));

        LinearLayout header = new LinearLayout(this);
        header.setGravity(Gravity.CENTER_VERTICAL);
        header.setPadding(dp(4), 0, dp(4), 0);
        ImageButton back = new ImageButton(this);
        back.setImageDrawable(new Glyph(Glyph.Kind.BACK, getColor(R.color.text)));
        back.setBackgroundResource(android.R.color.transparent);
        back.setContentDescription(getString(R.string.back));
        back.setPadding(dp(12), dp(12), dp(12), dp(12));
        back.setOnClickListener(v -> finish());
        header.addView(back, new LinearLayout.LayoutParams(dp(48), dp(48)));
        TextView head = text(getString(R.string.profile_title), 20, R.color.text);
        head.setPadding(dp(12), 0, 0, 0);
        header.addView(head);
        root.addView(header, new LinearLayout.LayoutParams(MATCH_PARENT, dp(64)));

        ScrollView scroll = new ScrollView(this);
        body = new LinearLayout(this);
        body.setOrientation(LinearLayout.VERTICAL);
        body.setPadding(dp(24), dp(8), dp(24), dp(24));
        scroll.addView(body);
        // Height 0 with weight 1 lets the scroll view fill whatever the header leaves.
        root.addView(scroll, new LinearLayout.LayoutParams(MATCH_PARENT, 0, 1));
        setContentView(root);
    }

    @Override
    protected void onStart() {
        super.onStart();
        link.bind();
    }

    @Override
    protected void onStop() {
        link.unbind();
        super.onStop();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Rebuilt on every resume, so the page shows Core.me() as it stands when the screen comes
        // back.
        refresh();
    }

    @Override
    protected void onPause() {
        // Leaving the screen keeps a name typed but not yet confirmed.
        save();
        super.onPause();
    }

    private void refresh() {
        me = Core.me();
        String address = Core.str(me, "address");
        // Clearing first keeps a rebuild from stacking a second copy of every view under the
        // first.
        body.removeAllViews();

        AvatarView avatar = new AvatarView(this, null);
        avatar.setId(R.id.profile_avatar);
        avatar.show(address, me);
        LinearLayout.LayoutParams round = new LinearLayout.LayoutParams(dp(96), dp(96));
        round.gravity = Gravity.CENTER_HORIZONTAL;
        body.addView(avatar, round);

        name = new EditText(this);
        name.setId(R.id.profile_name);
        name.setSingleLine(true);
        name.setHint(R.string.profile_name_hint);
        name.setText(Core.str(me, "name"));
        name.setImeOptions(EditorInfo.IME_ACTION_DONE);
        // Returning false leaves the done action unconsumed, so the editor's default handling
        // still runs.
        name.setOnEditorActionListener((v, action, event) -> {
            // The code carries the name, so the page is drawn again with the new one.
            if (save()) refresh();
            return false;
        });
        body.addView(name);

        // When QrCode.view returns null, neither the image nor its caption is added.
        ImageView qr = QrCode.view(this, me, dp(240), Core.str(me, "lxma"));
        if (qr != null) {
            qr.setId(R.id.profile_qr);
            LinearLayout.LayoutParams at = new LinearLayout.LayoutParams(dp(240), dp(240));
            at.gravity = Gravity.CENTER_HORIZONTAL;
            body.addView(qr, at);
            body.addView(text(getString(R.string.profile_qr_caption), 14, R.color.text_secondary));
        }

        body.addView(text(getString(R.string.profile_address), 14, R.color.accent));
        TextView shown = text(address, 16, R.color.text);
        shown.setId(R.id.profile_address);
        shown.setTextIsSelectable(true);
        body.addView(shown);
        // The address is captured when the button is built; a later refresh builds a new button
        // with the new one.
        body.addView(button(R.id.profile_copy_address, R.string.profile_copy_address, v -> {
            getSystemService(ClipboardManager.class)
                    .setPrimaryClip(ClipData.newPlainText("LXMF", address));
            Toast.makeText(this, R.string.address_copied, Toast.LENGTH_SHORT).show();
        }));
        body.addView(button(R.id.profile_share, R.string.share_text, v -> startActivity(
                Intent.createChooser(new Intent(Intent.ACTION_SEND).setType("text/plain")
                        .putExtra(Intent.EXTRA_TEXT, Core.str(me, "lxma")), null))));
        body.addView(button(R.id.profile_share_picture, R.string.profile_share_picture,
                v -> sharePicture()));
        // The result comes back to onActivityResult under the SCAN request code.
        if (ScanActivity.available(this))
            body.addView(button(R.id.profile_scan, R.string.profile_scan, v -> startActivityForResult(
                    new Intent(this, ScanActivity.class).putExtra(ScanActivity.PREFIX, "codes"), SCAN)));
    }

    /** Saves the typed name when it differs from the one held; true when it was saved. */
    private boolean save() {
        if (name == null) return false;
        String typed = name.getText().toString().trim();
        // Comparison is after trimming: typed "Ann " against a held "Ann" returns false without
        // calling Core.rename or showing a toast.
        if (typed.equals(Core.str(me, "name"))) return false;
        String error = Core.rename(Core.str(me, "address"), typed);
        Toast.makeText(this, error == null ? getString(R.string.profile_name_saved) : error,
                Toast.LENGTH_SHORT).show();
        // Updating the held map makes the next comparison see the new name, so the onPause save
        // after a confirmed rename does nothing instead of renaming again.
        if (error == null) me.put("name", typed);
        return error == null;
    }

    /** The QR as a PNG, handed out through QrProvider. */
    private void sharePicture() {
        // Drawn at 480 dp from the raw qr data and qr_size in me; if the bitmap or the written PNG
        // is null, nothing is shared.
        Bitmap code = QrCode.bitmap(me.get("qr"), (int) Core.num(me, "qr_size"), dp(480));
        Uri png = code == null ? null : QrProvider.write(this, code);
        if (png == null) return;
        startActivity(Intent.createChooser(new Intent(Intent.ACTION_SEND).setType("image/png")
                .putExtra(Intent.EXTRA_STREAM, png)
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION), null));
    }

    @Override
    protected void onActivityResult(int request, int result, Intent data) {
        super.onActivityResult(request, result, data);
        // Ignores other request codes, a cancelled scan and a result without data.
        if (request != SCAN || result != RESULT_OK || data == null) return;
        String text = data.getStringExtra(ScanActivity.TEXT);
        // A null text skips AddContact entirely; a toast appears only when take returns a non-null
        // problem.
        String problem = text == null ? null : AddContact.take(this, text, null);
        if (problem != null) Toast.makeText(this, problem, Toast.LENGTH_LONG).show();
    }

    private Button button(int id, int label, View.OnClickListener click) {
        Button b = new Button(this);
        b.setId(id);
        b.setText(label);
        b.setOnClickListener(click);
        return b;
    }

    private TextView text(String s, float sp, int color) {
        TextView t = new TextView(this);
        t.setText(s);
        t.setTextSize(sp);
        t.setTextColor(getColor(color));
        t.setPadding(0, dp(8), 0, dp(8));
        return t;
    }

    private int dp(int v) {
        // Rounds to the nearest pixel: at density 2.625, dp(48) is round(126.0) = 126 and dp(4) is
        // round(10.5) = 11.
        return Math.round(v * getResources().getDisplayMetrics().density);
    }
}
