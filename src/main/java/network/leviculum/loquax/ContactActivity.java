/*
 * Builds a contact's detail screen entirely in code, as a fixed back bar above a scrolling body.
 * refresh() fills the body from the map that Core.detail(peer) returns, and it runs on every
 * resume and every "changed" event; a "stopped" event closes the page. Each section appends rows
 * to the shared field body, in the order head, actions, settings, advanced, positions, bottom.
 * advanced() briefly points body at its collapsible fold. Actions the caller must finish (search,
 * close, link) end the page with a result carrying THEN. muteDialog and deleteDialog are static
 * and take the host activity, so they need no instance state.
 */
package network.leviculum.loquax;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * A contact's page: who this is, what can be done, then the details.
 */
public class ContactActivity extends Activity implements Events.Listener {
    /**
     * Intent extra key for the peer. onCreate reads it once, and every Core call on this page is
     * keyed by it.
     */
    static final String PEER = "peer";
    /** What the caller should do once the page closes. */
    static final String THEN = "then";
    /**
     * Values that back() puts under THEN: search from the search action, close after a block or a
     * delete, and link when the phone-contact entry is tapped for an unlinked peer.
     */
    static final String THEN_SEARCH = "search", THEN_CLOSE = "close", THEN_LINK = "link";

    private String peer;
    /**
     * Replaced as a whole by each successful refresh(). Click handlers read whichever map is
     * current when they fire.
     */
    private Map<String, Object> detail = Core.map();
    /**
     * The container that rows are appended to; advanced() swaps it for the fold while its sections
     * build, then puts it back.
     */
    private LinearLayout body;
    /**
     * Kept as a field, so a refresh() rebuild keeps the fold open or closed as the user left it.
     * It is not written to the Bundle here.
     */
    private boolean advancedOpen;
    /**
     * Bound in onStart and unbound in onStop, so the binding lasts only while the page is visible.
     */
    private final ServiceLink link = new ServiceLink(this);

    /**
     * Builds only the fixed frame. The scrolling body stays empty until onResume calls refresh().
     */
    @Override protected void onCreate(Bundle b) {
        super.onCreate(b);
        peer = getIntent().getStringExtra(PEER);

        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setFitsSystemWindows(true);
        root.setBackgroundColor(getColor(R.color.background));

        LinearLayout bar = new LinearLayout(this);
        bar.setGravity(Gravity.CENTER_VERTICAL);
        bar.setPadding(dp(4), 0, dp(4), 0);
        ImageButton back = new ImageButton(this);
        back.setImageDrawable(new Glyph(Glyph.Kind.BACK, getColor(R.color.text)));
        back.setBackgroundResource(android.R.color.transparent);
        back.setContentDescription(getString(R.string.back));
        back.setPadding(dp(12), dp(12), dp(12), dp(12));
        back.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) { finish(); }
        });
        bar.addView(back, new LinearLayout.LayoutParams(dp(48), dp(48)));
        root.addView(bar, new LinearLayout.LayoutParams(MATCH_PARENT, dp(56)));

        ScrollView scroll = new ScrollView(this);
        // Giving the ScrollView an id lets the platform save and restore its scroll offset when
        // the activity is recreated.
        scroll.setId(R.id.contact_scroll);
        body = new LinearLayout(this);
        body.setOrientation(LinearLayout.VERTICAL);
        body.setPadding(0, 0, 0, dp(32));
        scroll.addView(body);
        // A height of 0 with weight 1 makes the scroll view take all the height left under the
        // 56dp bar.
        root.addView(scroll, new LinearLayout.LayoutParams(MATCH_PARENT, 0, 1));
        setContentView(root);
    }

    @Override protected void onStart() { super.onStart(); link.bind(); }
    /**
     * Unbinds before super.onStop(), mirroring onStart, which binds after super.onStart().
     */
    @Override protected void onStop() { link.unbind(); super.onStop(); }

    @Override protected void onResume() {
        super.onResume();
        // The listener is registered only while resumed; onPause passes null to drop it.
        // Core.front(true) here is paired with Core.front(false) in onPause.
        Events.listen(this);
        Core.front(true);
        // Rebuilds on every resume, so changes made on other screens show up when the user
        // returns.
        refresh();
    }

    @Override protected void onPause() {
        Core.front(false);
        Events.listen(null);
        super.onPause();
    }

    /**
     * Reads the event type from key "t". Any type other than "changed" or "stopped" is ignored.
     */
    @Override public void onEvent(Map<String, Object> ev) {
        String t = Core.str(ev, "t");
        if ("changed".equals(t)) refresh();
        else if ("stopped".equals(t)) finish();
    }

    /**
     * A detail map with an "error" key shows that text and closes the page. Otherwise the map
     * replaces detail and the whole body is rebuilt from scratch; removeAllViews keeps a second
     * refresh from stacking duplicate rows.
     */
    private void refresh() {
        Map<String, Object> d = Core.detail(peer);
        if (d.containsKey("error")) {
            Toast.makeText(this, Core.str(d, "error"), Toast.LENGTH_LONG).show();
            finish();
            return;
        }
        detail = d;
        body.removeAllViews();
        head();
        actions();
        settings();
        advanced();
        positions();
        bottom();
    }

    // — the head: avatar, name and verification —

    private void head() {
        // Passes null attributes because the view is created in code.
        AvatarView avatar = new AvatarView(this, null);
        avatar.show(peer, detail);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(dp(96), dp(96));
        lp.gravity = Gravity.CENTER_HORIZONTAL;
        lp.topMargin = dp(8);
        body.addView(avatar, lp);

        // The › marks the name as tappable; a tap goes through phoneContact(), the same path as
        // the phone-contact setting.
        TextView name = text(Core.str(detail, "name") + "  " + "›", 24, R.color.text);
        name.setGravity(Gravity.CENTER);
        name.setPadding(dp(16), dp(12), dp(16), 0);
        name.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) { phoneContact(); }
        });
        body.addView(name, matchWrap());

        // The verified line is added only when the flag is set, so unverified contacts show
        // nothing here.
        if (Core.bool(detail, "verified")) {
            TextView verified = text("✔ " + getString(R.string.verified), 14, R.color.accent);
            verified.setGravity(Gravity.CENTER);
            body.addView(verified, matchWrap());
        }
    }

    // — the actions that the page leads with —

    private void actions() {
        LinearLayout row = new LinearLayout(this);
        row.setGravity(Gravity.CENTER_HORIZONTAL);
        row.setPadding(0, dp(20), 0, dp(12));

        // The mute action's glyph and label follow the current state; the handler itself is the
        // same mute() either way.
        final boolean muted = Core.bool(detail, "muted");
        row.addView(action(muted ? "🔕" : "🔔",
                getString(muted ? R.string.muted_mark : R.string.mute),
                new Runnable() { @Override public void run() { mute(); } }));
        row.addView(action("🔍", getString(R.string.chat_search),
                new Runnable() { @Override public void run() { back(THEN_SEARCH); } }));
        // The map action appears only when there are positions, and it opens the first entry in
        // the list.
        final List<Map<String, Object>> fixes = Core.list(detail, "positions");
        if (!fixes.isEmpty()) {
            row.addView(action("🗺️", getString(R.string.map),
                    new Runnable() {
                        @Override public void run() {
                            map(fixes.get(0));
                        }
                    }));
        }
        row.addView(action("↗", getString(R.string.share),
                new Runnable() { @Override public void run() { share(); } }));
        body.addView(row, matchWrap());
    }

    // — settings —

    private void settings() {
        // isEmpty() is called directly, so Core.str must give a non-null string for a missing key.
        // An empty petname shows the nickname_none text instead.
        String petname = Core.str(detail, "petname");
        setting("✏️", getString(R.string.nickname),
                petname.isEmpty() ? getString(R.string.nickname_none) : petname,
                new Runnable() { @Override public void run() { rename(); } });

        setting("🔔", getString(R.string.sounds), muteLine(),
                new Runnable() { @Override public void run() { mute(); } });

        // A linked contact shows the contact's name; otherwise a placeholder. Both cases open
        // phoneContact().
        setting("📇", getString(R.string.phone_contact),
                Core.bool(detail, "linked") ? Core.str(detail, "name")
                        : getString(R.string.phone_contact_none),
                new Runnable() { @Override public void run() { phoneContact(); } });
    }

    // — the advanced fold: identity and network —

    private void advanced() {
        // The arrow shows the fold's state: ▴ when open, ▾ when closed.
        final TextView toggle = text(getString(R.string.advanced)
                + (advancedOpen ? "  ▴" : "  ▾"), 16, R.color.text);
        toggle.setId(R.id.contact_advanced);
        toggle.setPadding(dp(16), dp(24), dp(16), dp(12));
        toggle.setBackgroundResource(android.R.drawable.list_selector_background);
        body.addView(toggle, matchWrap());

        final LinearLayout fold = new LinearLayout(this);
        fold.setId(R.id.contact_advanced_body);
        fold.setOrientation(LinearLayout.VERTICAL);
        // Starts from the stored flag, so a rebuild restores the fold as it was.
        fold.setVisibility(advancedOpen ? View.VISIBLE : View.GONE);
        body.addView(fold, matchWrap());
        // A toggle only flips visibility and the arrow text in place, without a refresh().
        toggle.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                advancedOpen = !advancedOpen;
                fold.setVisibility(advancedOpen ? View.VISIBLE : View.GONE);
                toggle.setText(getString(R.string.advanced)
                        + (advancedOpen ? "  ▴" : "  ▾"));
            }
        });
        // The sections below add their rows to body; point it at the fold meanwhile.
        LinearLayout outer = body;
        body = fold;
        // The finally block restores body even if a section throws, so positions and bottom never
        // land inside the fold.
        try {
            identity();
            network();
        } finally {
            body = outer;
        }
    }

    private void identity() {
        header(getString(R.string.identity));
        // The fingerprint; a tap copies the full address.
        TextView fp = text(Core.str(detail, "fingerprint"), 18, R.color.text);
        // Monospace keeps the fingerprint's characters evenly spaced.
        fp.setTypeface(Typeface.MONOSPACE);
        fp.setGravity(Gravity.CENTER);
        fp.setPadding(dp(16), dp(4), dp(16), dp(8));
        // The clip holds peer, the full address, not the fingerprint shown; "LXMF" is only the
        // clip's label.
        fp.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                ((ClipboardManager) getSystemService(CLIPBOARD_SERVICE))
                        .setPrimaryClip(ClipData.newPlainText("LXMF", peer));
                Toast.makeText(ContactActivity.this, R.string.address_copied, Toast.LENGTH_SHORT).show();
            }
        });
        body.addView(fp, matchWrap());

        // qr() may return null, and then no code is shown.
        ImageView qr = qr(dp(200));
        if (qr != null) {
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(dp(200), dp(200));
            lp.gravity = Gravity.CENTER_HORIZONTAL;
            body.addView(qr, lp);
        }
        TextView why = text(getString(R.string.identity_why), 13, R.color.text_secondary);
        why.setPadding(dp(16), dp(8), dp(16), dp(4));
        body.addView(why, matchWrap());

        // Captured at build time. The tap sets the opposite state, then refresh() redraws the row
        // with the new glyph and label.
        final boolean verified = Core.bool(detail, "verified");
        setting(verified ? "✔" : "☐",
                getString(verified ? R.string.clear_verified : R.string.mark_verified),
                null, new Runnable() {
                    @Override public void run() {
                        Core.verify(peer, !verified);
                        refresh();
                    }
                });
    }

    private void network() {
        header(getString(R.string.network));
        long now = Ui.nowSecs();
        // A timestamp of 0 stands for never, both here and for last_sent.
        long from = Core.num(detail, "last_received");
        fact(getString(R.string.last_from_them),
                from == 0 ? getString(R.string.never) : Ui.ago(this, from, now));
        long to = Core.num(detail, "last_sent");
        String how = Core.str(detail, "last_sent_how");
        // Trace: to=0 and how="" gives never; to=0 and how="relay" gives "relay"; to>0 and how=""
        // gives only the age; both set gives "<age> · relay". The separator appears only when both
        // parts are present.
        fact(getString(R.string.last_to_them),
                to == 0 && how.isEmpty() ? getString(R.string.never)
                        : (to == 0 ? "" : Ui.ago(this, to, now))
                                + (how.isEmpty() ? "" : (to == 0 ? "" : " · ") + how));
        // The path fact is shown only for a home client.
        if (Core.bool(detail, "home_client")) {
            fact(getString(R.string.path), getString(R.string.path_home));
        }
    }

    /**
     * Returns before adding the header when there are no positions, so the section vanishes
     * entirely.
     */
    private void positions() {
        final List<Map<String, Object>> fixes = Core.list(detail, "positions");
        if (fixes.isEmpty()) return;
        header(getString(R.string.positions));
        long now = Ui.nowSecs();
        for (final Map<String, Object> fix : fixes) {
            long at = Core.num(fix, "at");
            // Coordinates are stored in millionths of a degree, so 52520000 prints as 52.52000.
            // Locale.ROOT keeps a dot as the decimal mark in every device locale.
            String where = String.format(Locale.ROOT, "%.5f, %.5f",
                    Core.num(fix, "lat_e6") / 1e6, Core.num(fix, "lon_e6") / 1e6);
            // The title pairs the fix's day with its clock time. The final loop variable lets each
            // row's runnable open the map at its own fix.
            setting("📍", Core.str(fix, "day") + " " + Ui.clock(at),
                    where + " · " + Ui.age(this, at, now),
                    new Runnable() { @Override public void run() { map(fix); } });
        }
    }

    private void bottom() {
        // Breathing room, then the things nobody should reach by accident.
        body.addView(new View(this), new LinearLayout.LayoutParams(1, dp(16)));

        // Unblocking happens at once; blocking goes through the confirmation in askBlock().
        final boolean blocked = Core.bool(detail, "blocked");
        TextView block = danger(getString(blocked ? R.string.unblock : R.string.block));
        block.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                if (blocked) {
                    Core.block(peer, false);
                    refresh();
                } else {
                    askBlock();
                }
            }
        });
        body.addView(block, matchWrap());

        TextView delete = danger(getString(R.string.delete_conversation));
        delete.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) { askDelete(); }
        });
        body.addView(delete, matchWrap());
    }

    /**
     * Passes back(THEN_CLOSE) as done, so once the conversation is forgotten this page closes and
     * tells the caller to close too.
     */
    private void askDelete() {
        deleteDialog(this, peer, Core.str(detail, "name"),
                Core.bool(detail, "home_client"), new Runnable() {
                    @Override public void run() { back(THEN_CLOSE); }
                });
    }

    /** Asks before deleting a conversation; `done` runs after Core.forget. */
    static void deleteDialog(android.app.Activity host, final String peer,
            String name, boolean homeClient, final Runnable done) {
        android.app.AlertDialog.Builder ask = new android.app.AlertDialog.Builder(host)
                .setTitle(host.getString(R.string.delete_conversation_ask, name))
                .setNegativeButton(android.R.string.cancel, null);
        // One listener serves both the neutral button in the home-client case and the positive
        // button otherwise.
        final android.content.DialogInterface.OnClickListener here =
                new android.content.DialogInterface.OnClickListener() {
                    @Override public void onClick(android.content.DialogInterface d, int w) {
                        Core.forget(peer, false);
                        done.run();
                    }
                };
        if (homeClient) {
            ask.setNeutralButton(R.string.delete_here, here)
               .setPositiveButton(R.string.delete_home,
                       new android.content.DialogInterface.OnClickListener() {
                           @Override public void onClick(
                                   android.content.DialogInterface d, int w) {
                               Core.forget(peer, true);
                               done.run();
                           }
                       });
        } else {
            ask.setPositiveButton(R.string.delete, here);
        }
        ask.show();
    }

    /**
     * Core.block returns null on success or an error text; the toast shows whichever applies, and
     * back(THEN_CLOSE) runs in both cases.
     */
    private void askBlock() {
        final String name = Core.str(detail, "name");
        new android.app.AlertDialog.Builder(this)
                .setMessage(getString(R.string.block_ask, name))
                .setPositiveButton(R.string.block, new android.content.DialogInterface.OnClickListener() {
                    @Override public void onClick(android.content.DialogInterface d, int w) {
                        String error = Core.block(peer, true);
                        Toast.makeText(ContactActivity.this,
                                error == null ? getString(R.string.blocked_done, name) : error,
                                Toast.LENGTH_SHORT).show();
                        back(THEN_CLOSE);
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }

    // — actions —

    /** Mute durations in seconds, in the order muteDialog offers them; -1 is always. */
    private static final long[] MUTES = { 3600, 8 * 3600, 604800, -1 };

    /**
     * Passes refresh() as done, so the icon, label and sounds row redraw after any change.
     */
    private void mute() {
        muteDialog(this, peer, Core.bool(detail, "muted"), new Runnable() {
            @Override public void run() { refresh(); }
        });
    }

    /** Unmutes at once if muted; otherwise asks how long to mute for. */
    static void muteDialog(android.app.Activity host, final String peer,
            boolean muted, final Runnable done) {
        // A muted peer is unmuted at once with a duration of 0, with no dialog.
        if (muted) {
            Core.mute(peer, 0);
            done.run();
            return;
        }
        // Order must match MUTES: choosing index 0 gives 3600 s (an hour), 1 gives 28800 s, 2
        // gives 604800 s (seven days), and 3 gives -1 (always).
        String[] choices = {
            host.getString(R.string.mute_hour), host.getString(R.string.mute_8h),
            host.getString(R.string.mute_week), host.getString(R.string.mute_always) };
        new android.app.AlertDialog.Builder(host)
                .setTitle(R.string.mute_for)
                .setItems(choices, new android.content.DialogInterface.OnClickListener() {
                    @Override public void onClick(android.content.DialogInterface d, int which) {
                        Core.mute(peer, MUTES[which]);
                        done.run();
                    }
                })
                .show();
    }

    /**
     * Not muted gives notifications_on, and a negative muted_until gives muted_always. Otherwise
     * muted_until is seconds since the epoch, multiplied by 1000 for Date's milliseconds.
     */
    private String muteLine() {
        if (!Core.bool(detail, "muted")) return getString(R.string.notifications_on);
        long until = Core.num(detail, "muted_until");
        if (until < 0) return getString(R.string.muted_always);
        Date when = new Date(until * 1000);
        // The date part follows the device's locale and format; Ui.clock adds the time of day.
        String day = DateFormat.getMediumDateFormat(this).format(when)
                + " " + Ui.clock(until);
        return getString(R.string.muted_until, day);
    }

    /**
     * The field starts with the current petname and the cursor at its end. OK sends the text as
     * typed, even when empty, to Core.rename, then refreshes.
     */
    private void rename() {
        final EditText field = new EditText(this);
        field.setSingleLine(true);
        field.setText(Core.str(detail, "petname"));
        field.setSelection(field.getText().length());
        field.setHint(R.string.rename_hint);
        LinearLayout wrap = new LinearLayout(this);
        wrap.setPadding(dp(20), dp(8), dp(20), 0);
        wrap.addView(field, matchWrap());
        new android.app.AlertDialog.Builder(this)
                .setTitle(R.string.nickname)
                .setView(wrap)
                .setPositiveButton(android.R.string.ok, new android.content.DialogInterface.OnClickListener() {
                    @Override public void onClick(android.content.DialogInterface d, int w) {
                        Core.rename(peer, field.getText().toString());
                        refresh();
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }

    /**
     * An unlinked peer closes the page with THEN_LINK. A linked one opens the phone contact by id
     * and lookup key, with a toast if Book.open reports failure.
     */
    private void phoneContact() {
        if (!Core.bool(detail, "linked")) {
            back(THEN_LINK);
            return;
        }
        if (!Book.open(this, Core.num(detail, "contact_id"), Core.str(detail, "lookup"))) {
            Toast.makeText(this, R.string.no_contacts_app, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * The dialog shows a 260dp code and the fingerprint. Its share button sends peer, the full
     * address, as plain text through the system chooser.
     */
    private void share() {
        LinearLayout v = new LinearLayout(this);
        v.setOrientation(LinearLayout.VERTICAL);
        v.setGravity(Gravity.CENTER_HORIZONTAL);
        v.setPadding(dp(16), dp(16), dp(16), 0);
        ImageView qr = qr(dp(260));
        if (qr != null) v.addView(qr, new LinearLayout.LayoutParams(dp(260), dp(260)));
        TextView fp = text(Core.str(detail, "fingerprint"), 16, R.color.text);
        fp.setTypeface(Typeface.MONOSPACE);
        fp.setGravity(Gravity.CENTER);
        fp.setPadding(0, dp(12), 0, 0);
        v.addView(fp, matchWrap());

        new android.app.AlertDialog.Builder(this)
                .setTitle(Core.str(detail, "name"))
                .setView(v)
                .setPositiveButton(R.string.share_text, new android.content.DialogInterface.OnClickListener() {
                    @Override public void onClick(android.content.DialogInterface d, int w) {
                        Intent i = new Intent(Intent.ACTION_SEND)
                                .setType("text/plain")
                                .putExtra(Intent.EXTRA_TEXT, peer);
                        startActivity(Intent.createChooser(i, getString(R.string.share)));
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }

    /**
     * Passes the raw millionth-degree values rather than degrees, plus this peer as the selected
     * marker.
     */
    private void map(Map<String, Object> fix) {
        Intent intent = new Intent(this, MapActivity.class)
                .putExtra(MapActivity.LAT_E6, Core.num(fix, "lat_e6"))
                .putExtra(MapActivity.LON_E6, Core.num(fix, "lon_e6"))
                .putExtra(MapActivity.SELECTED, peer);
        startActivity(intent);
    }

    /**
     * RESULT_OK carries THEN for the caller to act on after the page closes.
     */
    private void back(String then) {
        setResult(RESULT_OK, new Intent().putExtra(THEN, then));
        finish();
    }

    // — widgets —

    private ImageView qr(int px) { return QrCode.view(this, detail, px, Core.str(detail, "fingerprint")); }

    /**
     * A 56dp round glyph above a 76dp label. The content description is set to the label, so
     * screen readers announce words rather than the emoji.
     */
    private View action(String glyph, String label, final Runnable run) {
        LinearLayout v = new LinearLayout(this);
        v.setOrientation(LinearLayout.VERTICAL);
        v.setGravity(Gravity.CENTER_HORIZONTAL);
        v.setPadding(dp(10), 0, dp(10), 0);
        TextView icon = text(glyph, 22, R.color.text);
        icon.setGravity(Gravity.CENTER);
        GradientDrawable circle = new GradientDrawable();
        circle.setShape(GradientDrawable.OVAL);
        circle.setColor(getColor(R.color.bar));
        icon.setBackground(circle);
        v.addView(icon, new LinearLayout.LayoutParams(dp(56), dp(56)));
        TextView tag = text(label, 12, R.color.text_secondary);
        tag.setGravity(Gravity.CENTER);
        tag.setPadding(0, dp(6), 0, 0);
        v.addView(tag, new LinearLayout.LayoutParams(dp(76), WRAP_CONTENT));
        v.setContentDescription(label);
        v.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View view) { run.run(); }
        });
        return v;
    }

    /**
     * Appends to whatever body points at, which is the fold while advanced() runs. An empty or
     * null value skips the second line, and a null run leaves the row without a click handler.
     */
    private void setting(String glyph, String title, String value, final Runnable run) {
        LinearLayout row = new LinearLayout(this);
        row.setGravity(Gravity.CENTER_VERTICAL);
        row.setPadding(dp(16), dp(12), dp(16), dp(12));
        row.setBackgroundResource(android.R.drawable.list_selector_background);

        TextView icon = text(glyph, 20, R.color.text);
        icon.setGravity(Gravity.CENTER);
        row.addView(icon, new LinearLayout.LayoutParams(dp(40), WRAP_CONTENT));

        LinearLayout col = new LinearLayout(this);
        col.setOrientation(LinearLayout.VERTICAL);
        col.setPadding(dp(16), 0, 0, 0);
        col.addView(text(title, 16, R.color.text), matchWrap());
        if (value != null && !value.isEmpty()) {
            col.addView(text(value, 14, R.color.text_secondary), matchWrap());
        }
        // Width 0 with weight 1 lets the text column fill what the 40dp glyph column leaves.
        row.addView(col, new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1));
        if (run != null) {
            row.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View view) { run.run(); }
            });
        }
        body.addView(row, matchWrap());
    }

    /** A row with no glyph and no action. */
    private void fact(String title, String value) { setting("", title, value, null); }

    /**
     * Section headings use the accent colour at 14sp, with extra space above.
     */
    private void header(String text) {
        TextView h = text(text, 14, R.color.accent);
        h.setPadding(dp(16), dp(20), dp(16), dp(4));
        body.addView(h, matchWrap());
    }

    /**
     * The 72dp left padding lines the label up with the setting rows' text: 16 row padding + 40
     * glyph column + 16 column padding = 72.
     */
    private TextView danger(String label) {
        TextView t = text(label, 16, R.color.failed_mark_on_panel);
        t.setPadding(dp(72), dp(14), dp(16), dp(14));
        t.setBackgroundResource(android.R.drawable.list_selector_background);
        return t;
    }

    /**
     * The size is in sp, the unit setTextSize(float) uses, so text scales with the user's font
     * setting.
     */
    private TextView text(String s, float sp, int color) {
        TextView t = new TextView(this);
        t.setText(s);
        t.setTextSize(sp);
        t.setTextColor(getColor(color));
        return t;
    }

    /**
     * Each call returns new params, because a LayoutParams instance belongs to a single view once
     * added.
     */
    private static LinearLayout.LayoutParams matchWrap() {
        return new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT);
    }

    /**
     * Converts dp to pixels with rounding; at density 2.75, dp(56) = 154 px.
     */
    private int dp(int v) { return Math.round(v * getResources().getDisplayMetrics().density); }
}
