/*
 * Starts a new conversation from a scanned code, a new group, the clipboard, or an address typed
 * into a collapsible section. Scanning, pasting, the open button and the keyboard's go action all
 * funnel into take. take hands the text to AddContact along with a callback that finishes this
 * activity, and shows any returned problem under the field. The service link is bound only between
 * onStart and onStop, and the section's open state survives recreation through the saved bundle.
 */
package network.leviculum.loquax;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

/**
 * The place a conversation starts: a QR scan, a group, or the address in
 * the clipboard, with the address typed underneath the advanced toggle.
 * Every path that yields a contact address goes through {@link AddContact}
 * and then closes.
 */
public class NewConversationActivity extends Activity {
    /**
     * Request code matched in onActivityResult to recognise the scanner's reply.
     */
    private static final int SCAN = 1;
    /**
     * Bundle key that records whether the advanced section was open.
     */
    private static final String ADVANCED_OPEN = "advanced";

    /**
     * Created with the activity but connected only while it is started; see onStart and onStop.
     */
    private final ServiceLink link = new ServiceLink(this);
    private EditText address;
    private TextView error, advanced;
    private View advancedBody;

    @Override
    protected void onCreate(Bundle saved) {
        super.onCreate(saved);
        setContentView(R.layout.activity_new);
        address = findViewById(R.id.address);
        error = findViewById(R.id.error);
        advanced = findViewById(R.id.new_advanced);
        advancedBody = findViewById(R.id.new_advanced_body);

        var back = (ImageButton) findViewById(R.id.back);
        back.setImageDrawable(
                new Glyph(Glyph.Kind.BACK, getColor(R.color.text)));
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        var scan = findViewById(R.id.new_scan);
        // Without a scanner the button is removed from the layout entirely rather than disabled.
        if (ScanActivity.available(this)) {
            scan.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    startActivityForResult(
                            new Intent(
                                    NewConversationActivity.this,
                                    ScanActivity.class)
                                    .putExtra(ScanActivity.PREFIX, "codes"),
                            SCAN);
                }
            });
        } else {
            scan.setVisibility(View.GONE);
        }
        findViewById(R.id.new_group).setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        GroupDialogs.newGroup(
                                NewConversationActivity.this);
                    }
                });
        findViewById(R.id.new_paste).setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        paste();
                    }
                });
        advanced.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Toggles the section: a visible body closes, a hidden one opens.
                showAdvanced(advancedBody.getVisibility() != View.VISIBLE);
            }
        });
        // A fresh launch (saved is null) starts collapsed; a recreated activity restores the
        // stored state.
        showAdvanced(
                saved != null && saved.getBoolean(ADVANCED_OPEN));

        findViewById(R.id.open).setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        take(address.getText().toString());
                    }
                });
        address.setOnEditorActionListener(
                new TextView.OnEditorActionListener() {
                    @Override
                    public boolean onEditorAction(
                            TextView view, int action, KeyEvent event) {
                        // Only the go action is consumed; returning false leaves other editor
                        // actions to default handling.
                        if (action == EditorInfo.IME_ACTION_GO) {
                            take(address.getText().toString());
                            return true;
                        }
                        return false;
                    }
                });
    }

    @Override
    protected void onSaveInstanceState(Bundle out) {
        super.onSaveInstanceState(out);
        // Stored so that rotation or recreation reopens the section as the user left it.
        out.putBoolean(
                ADVANCED_OPEN, advancedBody.getVisibility() == View.VISIBLE);
    }

    @Override
    protected void onStart() {
        super.onStart();
        link.bind();
    }

    @Override
    protected void onStop() {
        // Unbinds before super.onStop, mirroring the bind after super.onStart.
        link.unbind();
        super.onStop();
    }

    @Override
    protected void onActivityResult(int request, int result, Intent data) {
        // Only a successful scan that carries data reaches take; cancelled scans and other request
        // codes are ignored.
        if (request == SCAN && result == RESULT_OK && data != null)
            take(String.valueOf(data.getStringExtra(ScanActivity.TEXT)));
    }

    private void showAdvanced(boolean open) {
        // The arrow suffix shows the state: up when open, down when closed.
        advanced.setText(
                getString(R.string.advanced) + (open ? "  ▴" : "  ▾"));
        advancedBody.setVisibility(open ? View.VISIBLE : View.GONE);
        // Focusing the field on open puts the cursor straight into the address.
        if (open) address.requestFocus();
    }

    /**
     * Read the clipboard through the same piece of parsing the typed
     * field uses, so a string that cannot be read is an error on screen.
     */
    private void paste() {
        var clipboard = getSystemService(ClipboardManager.class);
        // A missing clipboard service, an empty clip, or whitespace-only text all end in the same
        // "nothing" message.
        var clip = clipboard == null ? null : clipboard.getPrimaryClip();
        CharSequence text = null;
        if (clip != null && clip.getItemCount() > 0)
            text = clip.getItemAt(0).coerceToText(this);
        if (text == null || text.toString().trim().isEmpty())
            error.setText(R.string.new_nothing);
        else
            take(text.toString());
    }

    private void take(String value) {
        // Blank input is ignored silently, leaving any earlier error on screen.
        if (value.trim().isEmpty()) return;
        var problem = AddContact.take(this, value, new Runnable() {
            @Override
            public void run() {
                finish();
            }
        });
        // A null problem clears any previous error; otherwise the returned text is shown.
        error.setText(problem == null ? "" : problem);
    }
}
