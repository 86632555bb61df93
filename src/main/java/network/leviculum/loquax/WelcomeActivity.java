/*
 * Runs the first-run flow in one of two forms, chosen by the "show" extra. The join form takes a
 * home code from the keyboard, the clipboard or the scanner. Every path goes through go, which
 * passes the code to MainActivity with the JOIN flag and then finishes. The address form shows the
 * user's own QR, address and name, with Share and Done buttons. Only Done calls settle, which sets
 * the one stored flag that the static settled() reads. Each form creates only its own fields, so
 * code and error are null in the address form, and name is null in the join form.
 */
package network.leviculum.loquax;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.Map;

/**
 * First run: take a home code, typed, pasted or scanned, and join through MainActivity. After a
 * join, with the extra "show" = "address", it shows the new address until Done opens the list.
 */
public class WelcomeActivity extends Activity {
    /**
     * The preference file and its key. The flag reads false until Done on the address screen has
     * run settle at least once.
     */
    private static final String PREFS = "welcome";
    private static final String SETTLED = "settled";
    /** Request code of the scanner. */
    private static final int SCAN = 1;

    /**
     * Each form fills only its own fields: code and error are set by join, and name by address.
     * Each handler touches only the fields of the form that created it.
     */
    private EditText code;
    private TextView error;
    private EditText name;

    /** Whether the welcome is done with, so the launcher starts the session at once. */
    static boolean settled(Context context) {
        // On a fresh install the file has no entry, so this falls back to false.
        return context.getSharedPreferences(PREFS, MODE_PRIVATE).getBoolean(SETTLED, false);
    }

    private void settle() {
        // apply writes to disk in the background, but the in-memory value changes at once, so
        // settled() sees true straight after this call in the same process.
        getSharedPreferences(PREFS, MODE_PRIVATE).edit().putBoolean(SETTLED, true).apply();
    }

    @Override
    protected void onCreate(Bundle saved) {
        super.onCreate(saved);
        LinearLayout body = new LinearLayout(this);
        body.setOrientation(LinearLayout.VERTICAL);
        body.setPadding(dp(24), dp(32), dp(24), dp(24));
        ScrollView root = new ScrollView(this);
        root.setFitsSystemWindows(true);
        root.setBackgroundColor(getColor(R.color.background));
        root.addView(body);
        setContentView(root);

        // Only the exact string "address" picks the address screen. A missing extra, or any other
        // value, builds the join form.
        if ("address".equals(getIntent().getStringExtra("show"))) address(body);
        else join(body);
    }

    /** The home code form. */
    private void join(LinearLayout body) {
        body.addView(text(getString(R.string.app_name), 28, R.color.text));
        body.addView(text(getString(R.string.welcome_tagline), 16, R.color.text_secondary));
        body.addView(text(getString(R.string.code_label), 16, R.color.text));
        code = new EditText(this);
        code.setSingleLine(true);
        code.setHint(R.string.code_hint);
        code.setImeOptions(EditorInfo.IME_ACTION_GO);
        code.setOnEditorActionListener((v, action, event) -> {
            // A hardware Enter goes on key-down only, so the join starts once.
            if (event != null && event.getAction() != KeyEvent.ACTION_DOWN) return true;
            // When the soft keyboard's Go action arrives without a key event, event is null, so it
            // passes the check above and joins. Returning true consumes the action either way.
            go(code.getText().toString());
            return true;
        });
        body.addView(code);
        // Starts empty. Only paste writes to it, when the clipboard holds no home code.
        error = text("", 14, R.color.failed_mark_on_panel);
        body.addView(error);
        body.addView(button(getString(R.string.join), v -> go(code.getText().toString())));
        body.addView(button(getString(R.string.paste_code), v -> paste()));
        // The scan button appears only when ScanActivity.available says so. The scanner is given
        // the "lqxh1" prefix, and its answer comes back to onActivityResult under the request code
        // SCAN.
        if (ScanActivity.available(this))
            body.addView(button(getString(R.string.scan_code), v -> startActivityForResult(
                    new Intent(this, ScanActivity.class).putExtra(ScanActivity.PREFIX, "lqxh1"), SCAN)));
    }

    /**
     * Reads only the first clip item. coerceToText turns a URI or intent item into text before
     * homeCode looks for a code in it. If nothing is found, the error is shown and the field is
     * left as it was. If a code is found, it is written into the field and the join starts at
     * once.
     */
    private void paste() {
        ClipboardManager clipboard = getSystemService(ClipboardManager.class);
        ClipData clip = clipboard == null ? null : clipboard.getPrimaryClip();
        // A missing clipboard service, no primary clip or a clip with zero items each give a null
        // text, which becomes "" and so takes the error branch.
        CharSequence text = clip == null || clip.getItemCount() == 0 ? null
                : clip.getItemAt(0).coerceToText(this);
        String found = text == null ? "" : MainActivity.homeCode(text.toString());
        if (found.isEmpty()) {
            error.setText(R.string.join_no_code);
            return;
        }
        code.setText(found);
        go(found);
    }

    /** Hands the code to the start screen, which joins at once when it names a server. */
    private void go(String typed) {
        // The input is trimmed before homeCode sees it. If no code is recognised, for example from
        // "   ", focus goes back to the field and no message is shown here.
        String found = MainActivity.homeCode(typed.trim());
        if (found.isEmpty()) {
            code.requestFocus();
            return;
        }
        // finish takes the welcome screen off the back stack, so Back from MainActivity does not
        // return here.
        startActivity(new Intent(this, MainActivity.class)
                .putExtra(MainActivity.JOIN, true).putExtra(MainActivity.CODE, found));
        finish();
    }

    @Override
    protected void onActivityResult(int request, int result, Intent data) {
        super.onActivityResult(request, result, data);
        // A cancelled scan, an empty result or a missing TEXT extra leave the form untouched. The
        // scanned text still goes through go, so text without a recognisable code only refocuses
        // the field.
        if (request == SCAN && result == RESULT_OK && data != null) {
            String text = data.getStringExtra(ScanActivity.TEXT);
            if (text != null) {
                code.setText(text);
                go(text);
            }
        }
    }

    /** The new address: its QR, the name others see, sharing it, and Done. */
    private void address(LinearLayout body) {
        // me is read once for the QR, the address and the prefilled name. QrCode.view uses its
        // "qr" and "qr_size" entries and returns null without them. In that case the image is
        // skipped and the rest of the screen still builds.
        Map<String, Object> me = Core.me();
        body.addView(text(getString(R.string.address_title), 24, R.color.text));
        body.addView(text(getString(R.string.address_text), 16, R.color.text_secondary));
        ImageView qr = QrCode.view(this, me, dp(240), Core.str(me, "lxma"));
        if (qr != null) {
            qr.setId(R.id.welcome_qr);
            // Fresh LinearLayout params of the same 240 dp square replace the plain ones
            // QrCode.view set. This is what lets the image be centred in the vertical layout.
            LinearLayout.LayoutParams at = new LinearLayout.LayoutParams(dp(240), dp(240));
            at.gravity = Gravity.CENTER_HORIZONTAL;
            body.addView(qr, at);
        }
        // Selectable, so the address can be copied by hand as well as shared.
        TextView address = text(Core.str(me, "address"), 14, R.color.text);
        address.setTextIsSelectable(true);
        body.addView(address);
        name = new EditText(this);
        name.setId(R.id.welcome_name);
        name.setSingleLine(true);
        name.setHint(R.string.name_for_others);
        // Uses the name the core already holds. When that is empty, it falls back to
        // Book.ownerName.
        name.setText(Core.str(me, "name").isEmpty() ? Book.ownerName(this) : Core.str(me, "name"));
        body.addView(name);
        // The typed name is saved first. The shared text is then read again from Core.me(), not
        // from the captured me, so it reflects the state after keepName has run.
        Button share = button(getString(R.string.share_text), v -> {
            keepName(me);
            startActivity(Intent.createChooser(new Intent(Intent.ACTION_SEND).setType("text/plain")
                    .putExtra(Intent.EXTRA_TEXT, Core.str(Core.me(), "lxma")), null));
        });
        share.setId(R.id.welcome_share);
        body.addView(share);
        // Order matters here: the name is saved and the flag is set before the list opens. finish
        // then removes the welcome screen from the back stack.
        body.addView(button(getString(R.string.done), v -> {
            keepName(me);
            settle();
            startActivity(new Intent(this, ConversationsActivity.class));
            finish();
        }));
    }

    /** Saves the typed name, if any, as the name others see. */
    private void keepName(Map<String, Object> me) {
        // An empty or whitespace-only entry leaves the stored name unchanged. The rename is keyed
        // by the address read from me.
        String typed = name.getText().toString().trim();
        if (!typed.isEmpty()) Core.rename(Core.str(me, "address"), typed);
    }

    private Button button(String label, View.OnClickListener click) {
        Button b = new Button(this);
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
        // Converts dp to pixels, rounded to the nearest pixel. For example, 24 dp at a density of
        // 2.625 gives 63 px.
        return Math.round(v * getResources().getDisplayMetrics().density);
    }
}
