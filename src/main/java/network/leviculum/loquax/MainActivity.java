package network.leviculum.loquax;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import java.util.Map;

/**
 * Launcher: start the node against the stored state and open the conversation list, or ask for a
 * code if this install is not set up yet. Shown only until the start answers, then it leaves.
 */
public class MainActivity extends Activity {
    /**
     * Extra that lets this screen open before the welcome is settled.
     */
    static final String JOIN = "join";
    /** Extra carrying a scanned code. */
    static final String CODE = "code";

    private TextView error;
    private View form;
    private EditText code;
    private EditText server;
    private Button join;
    /** A conversation to open once the session is up, or null for the list alone. */
    private String imto;
    /** A contact code to add once the session is up, handed to the list. */
    private String contact;
    private Button retry;
    /**
     * Set when the last start answered need "moved". It turns Retry into taking the identity back.
     */
    private boolean moved;
    private TextView detailsToggle;
    private TextView details;

    @Override
    protected void onCreate(Bundle saved) {
        super.onCreate(saved);

        Intent given = getIntent();
        // Taken only on a fresh create, not when the activity is recreated from saved state.
        contact = saved == null ? contactCode(given) : null;

        // Kept before showing anything, or one fresh install would both ask and then wait.
        if (!WelcomeActivity.settled(this)
            && !given.getBooleanExtra(JOIN, false)
            // A share without a contact code in it is handled here rather than by the welcome.
            && (!Intent.ACTION_SEND.equals(given.getAction()) || contactCode(given) != null)) {
            startActivity(new Intent(this, WelcomeActivity.class));
            finish();
            return;
        }

        setContentView(R.layout.activity_main);
        error = findViewById(R.id.error);
        form = findViewById(R.id.form);
        code = findViewById(R.id.code);
        server = findViewById(R.id.server);
        join = findViewById(R.id.join);
        retry = findViewById(R.id.join_retry);
        detailsToggle = findViewById(R.id.join_details_toggle);
        details = findViewById(R.id.join_details);

        retry.setOnClickListener(new View.OnClickListener() { @Override public void onClick(View v) {
                                                                  // After a "moved" answer, Retry asks before taking
                                                                  // back. Otherwise it joins with what is in the form.
                                                                  if (moved) askTakeBack();
                                                                  else start(true); }});

        detailsToggle.setOnClickListener(new View.OnClickListener() { @Override public void onClick(View v) {
                                                                        showDetails(details.getVisibility() != View.VISIBLE); }});

        // The form stays hidden until a start fails.
        form.setVisibility(View.GONE);
        join.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                start(true);
            }
        });
        code.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence text, int start, int count, int after) { }
            @Override public void onTextChanged(CharSequence text, int start, int before, int count) { }
            @Override public void afterTextChanged(Editable text) { fillServer(text.toString()); }});

        imto = Book.imtoPeer(getIntent());

        // Only a fresh create starts here. A shared or scanned code naming a server, such as
        // "lqxh1…@host", joins at once. One without a server is only written into the form, and
        // the start uses the stored state.
        start(null == saved && (shared(getIntent()) || scanned(getIntent())));
    }

    /** Notifications and links arriving while this is open, rather than to a fresh start. */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        imto = Book.imtoPeer(intent);
        contact = contactCode(intent);
        // A shared code naming a server joins. A link or notification only starts from the stored
        // state so it can be opened.
        if (shared(intent)) start(true);
        else if (null != imto || null != contact) start(false);
    }

    /**
     * An address to add, from the two ways one can come in: a link, and a share.
     */
    private static String contactCode(Intent given) {
        if (given == null) return null;

        // The lxma scheme is matched case-insensitively, and the whole link is the code.
        if (Intent.ACTION_VIEW.equals(given.getAction()) && null != given.getData()
            && "lxma".equalsIgnoreCase(given.getData().getScheme()))
            return given.getData().toString();

        // From a share, only a contact code that is not a mailbox is taken, and not when the text
        // carries a home code.
        if (!Intent.ACTION_SEND.equals(given.getAction())) return null;

        CharSequence text = given.getCharSequenceExtra(Intent.EXTRA_TEXT);
        // Text that carries a home code is left to shared(), so one share never both joins and
        // adds a contact.
        if (null == text || !homeCode(text.toString()).isEmpty()) return null;

        for (String token : text.toString().split("\\s+"))
            if (AddContact.is(token)) {
                Map<String, Object> parsed = Core.lxma(token);
                // An "error" key means the token did not parse. The first token that parses and is
                // not a mailbox is taken.
                if (!parsed.containsKey("error") && !"mailbox".equals(Core.str(parsed, "kind")))
                    return token;
            }

        return null;
    }

    /**
     * A home code arriving by share. It is put into the form; whether to join at once depends on
     * it naming a server.
     */
    private boolean shared(Intent given) {
        if (given == null || !Intent.ACTION_SEND.equals(given.getAction())) return false;
        CharSequence text = given.getCharSequenceExtra(Intent.EXTRA_TEXT);
        String found = null == text ? "" : homeCode(text.toString());
        if (found.isEmpty()) return false;
        code.setText(found);
        // Without a server behind it, the form is shown rather than guessed at.
        return found.indexOf('@') > 0;
    }

    /** A scanned code goes in exactly as a shared one would. */
    private boolean scanned(Intent given) {
        String extra = null == given ? null : given.getStringExtra(CODE);
        String found = null == extra ? "" : homeCode(extra);
        if (found.isEmpty()) return false;
        code.setText(found);
        return found.indexOf('@') > 0;
    }

    /** A share can carry anything, from a naked code through a URL to a page's whole paragraph. */
    static String homeCode(String shared) {
        // The first token starting with "lqxh1", in any case, is taken. The result is "" rather
        // than null when none is found.
        for (String token : shared.split("\\s+"))
            if (token.regionMatches(true, 0, "lqxh1", 0, 5)) return token;
        return "";
    }

    private void fillServer(String text) {
        int at = text.indexOf('@');
        // Only an empty server field is filled, so a server the user typed is never overwritten.
        // For example, "code@relay" gives "relay".
        if (at < 0 || !server.getText().toString().trim().isEmpty()) return;
        String host = text.substring(at + 1).trim();
        if (!host.isEmpty()) server.setText(host);
    }

    private String home() {
        return getFilesDir().getAbsolutePath();
    }

    /** @param fromForm whether to start with the code and server typed into the form */
    private void start(final boolean fromForm) {
        // Captured here because the UI is only readable on the main thread.
        final String code = fromForm ? this.code.getText().toString().trim() : null;
        final String server = fromForm ? this.server.getText().toString().trim() : null;
        // True only with a typed code. It decides whether success leads to the address screen or
        // to the list.
        final boolean join = null != code && !code.isEmpty();

        // Stays disabled until started() answers, so a second tap cannot start a second thread.
        this.join.setEnabled(false);
        retry.setVisibility(View.GONE);
        detailsToggle.setVisibility(View.GONE);
        details.setVisibility(View.GONE);
        error.setText(getString(fromForm ? R.string.joining : R.string.starting));

        final String home = home();
        // Off the main thread, since starting the session may block.
        new Thread(new Runnable() {
            @Override
            public void run() {
                Core.sense(getApplicationContext());
                // Empty fields go to the core as null.
                final Map<String, Object> answer =
                        Core.start(home, server == null || server.isEmpty() ? null : server, code != null && !code.isEmpty() ? code : null, Build.MODEL);

                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        started(answer, join);
                    }
                });
            }
        }, "loquax-start").start();
    }

    /** Asks before taking the identity back. */
    private void askTakeBack() {
        new AlertDialog.Builder(this)
                .setTitle(R.string.take_back)
                .setMessage(R.string.take_back_warning)
                .setNegativeButton(android.R.string.cancel, null)
                .setPositiveButton(R.string.take_back, new DialogInterface.OnClickListener() {
                    @Override public void onClick(DialogInterface dialog, int which) { takeBack(); }})
                .show();
    }

    private void takeBack() {
        moved = false;
        retry.setVisibility(View.GONE);
        error.setText(getString(R.string.starting));
        final String home = home();
        new Thread(new Runnable() {
            @Override public void run() {
                Core.sense(getApplicationContext());
                final Map<String, Object> answer = Core.takeBack(home);
                // Answered as a plain start, so success opens the list rather than the address
                // screen.
                runOnUiThread(new Runnable() { @Override public void run() { started(answer, false); }});
            }
        }, "loquax-take-back").start();
    }

    private void showDetails(boolean open) {
        detailsToggle.setText(getString(R.string.details) + (open ? "  ▴" : "  ▾"));
        // Details open only when there is text to show.
        details.setVisibility(open && !details.getText().toString().isEmpty() ? View.VISIBLE : View.GONE);
    }

    private void started(Map<String, Object> answer, boolean joining) {
        join.setEnabled(true);

        if (Core.bool(answer, "ok")) {
            Events.start(); // only now that there is a session to read events from
            LoquaxService.start(this);
            // A link or notification naming a conversation takes priority over showing the new
            // address.
            if (joining && null == imto) {
                // After a join, the welcome screen shows the new address.
                startActivity(new Intent(this, WelcomeActivity.class).putExtra("show", "address"));
            } else {
                // The contact code is handed to the list, which adds it.
                Intent list = new Intent(this, ConversationsActivity.class);
                if (null != contact) {
                    list.putExtra(ConversationsActivity.ADD_CODE, contact);
                    // Cleared, so the same code is handed on only once.
                    contact = null;
                }
                startActivity(list);
                if (null != imto)
                    startActivity(new Intent(this, ChatActivity.class).putExtra(ChatActivity.PEER, imto));
            }
            finish();
            return;
        }

        String need = Core.str(answer, "need");
        // Any other "need" shows the form again, with focus on the field it names.
        moved = "moved".equals(need);
        if (moved) {
            // The identity is in use elsewhere: no form, only the offer to take it back.
            form.setVisibility(View.GONE);
            error.setText(getString(R.string.moved_title) + "\n\n" + Core.str(answer, "error"));
            retry.setText(R.string.take_back);
            retry.setVisibility(View.VISIBLE);
            detailsToggle.setVisibility(View.GONE);
            return;
        }

        retry.setText(R.string.try_again);
        form.setVisibility(View.VISIBLE);
        error.setText(Core.str(answer, "error"));
        retry.setVisibility(View.VISIBLE);
        String raw = Core.str(answer, "details");
        details.setText(raw);
        detailsToggle.setVisibility(raw.isEmpty() ? View.GONE : View.VISIBLE);
        showDetails(false);
        if ("server".equals(need)) server.requestFocus();
        else if ("code".equals(need)) code.requestFocus();
    }
}
