/*
 * Builds the app's settings screens in code, with one activity instance per page. With no page
 * extra it lists every page, and each row opens either the profile screen or another instance of
 * this activity carrying that page's string resource id. The current page is rebuilt into the
 * scroll body by refresh on every resume and on each "changed" event. Each section reads or writes
 * its setting through Core calls that return maps with keys such as "ok", "error" and the current
 * value. Map theme, map regions, region deletion and map fling run on named background threads and
 * post their results back with runOnUiThread, while the other Core calls run on the UI thread.
 */
package network.leviculum.loquax;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.text.format.Formatter;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import java.util.List;
import java.util.Map;

/** One settings page. Without a page extra it shows the overview, which opens
 *  each page as its own screen. */
public class SettingsActivity extends Activity implements Events.Listener {
    /**
     * Intent extra key for the page. Its value is one of the string resource ids in PAGES, and a
     * missing extra gives 0, the overview.
     */
    static final String PAGE = "page";
    /**
     * Page ids in the order the overview lists them. Each id is both the key passed in PAGE and
     * the title shown in that page's header.
     */
    private static final int[] PAGES = {R.string.settings_profile, R.string.mailbox,
        R.string.settings_appearance, R.string.settings_chats,
        R.string.settings_notifications, R.string.settings_privacy,
        R.string.settings_maps, R.string.settings_backup, R.string.advanced};
    /**
     * Summary lines parallel to PAGES. The overview pairs PAGES[i] with SUMMARIES[i], so both
     * arrays must keep the same length and order.
     */
    private static final int[] SUMMARIES = {R.string.settings_profile_summary,
        R.string.settings_mailbox_summary, R.string.settings_appearance_summary,
        R.string.settings_chats_summary, R.string.settings_notifications_summary,
        R.string.settings_privacy_summary, R.string.settings_maps_summary,
        R.string.settings_backup_summary, R.string.settings_advanced_summary};
    /**
     * Bound in onStart and unbound in onStop, so it is bound only while the screen is started.
     */
    private final ServiceLink link = new ServiceLink(this);
    /**
     * Scroll content that refresh empties and refills; the section builders append to it in order.
     */
    private LinearLayout body;
    private int page;

    @Override protected void onCreate(Bundle saved) {
        super.onCreate(saved);
        // Either a string resource id or 0. refresh shows the overview for 0 and for any id it has
        // no branch for.
        page = getIntent().getIntExtra(PAGE, 0);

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
        back.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View view) { finish(); }
        });
        header.addView(back, new LinearLayout.LayoutParams(dp(48), dp(48)));
        // Because the page is itself a string resource, it doubles as the header title; the
        // overview uses the generic settings title instead.
        TextView head = text(getString(page == 0 ? R.string.settings : page),
                20, R.color.text);
        head.setPadding(dp(12), 0, 0, 0);
        header.addView(head);
        root.addView(header, new LinearLayout.LayoutParams(MATCH_PARENT, dp(64)));

        ScrollView scroll = new ScrollView(this);
        body = new LinearLayout(this);
        body.setOrientation(LinearLayout.VERTICAL);
        scroll.addView(body);
        // Zero height with weight 1 lets the scroll view take all the height left below the 64 dp
        // header.
        root.addView(scroll, new LinearLayout.LayoutParams(MATCH_PARENT, 0, 1));
        setContentView(root);
    }

    @Override protected void onStart() {
        super.onStart();
        link.bind();
    }

    @Override protected void onStop() {
        link.unbind();
        super.onStop();
    }

    @Override protected void onResume() {
        super.onResume();
        // The listener is set only while resumed, so events that arrive while another screen
        // covers this one do not rebuild it. The refresh right after catches up on anything
        // missed.
        Events.listen(this);
        refresh();
    }

    @Override protected void onPause() {
        // Clears the listener set in onResume before the screen leaves the foreground.
        Events.listen(null);
        super.onPause();
    }

    @Override public void onEvent(Map<String, Object> event) {
        // "changed" rebuilds the current page from fresh values, "stopped" closes the screen, and
        // any other type is ignored.
        String type = Core.str(event, "t");
        if ("changed".equals(type)) refresh();
        else if ("stopped".equals(type)) finish();
    }

    private void refresh() {
        // Every builder appends to body, so it must be emptied first or a second refresh would
        // show each section twice.
        body.removeAllViews();
        // settings_profile has no branch because the overview opens ProfileActivity for it. If
        // that id arrived here, it would fall through to entries.
        if (page == R.string.mailbox) mailbox();
        else if (page == R.string.settings_appearance) appearance();
        else if (page == R.string.settings_chats) chats();
        else if (page == R.string.settings_notifications) notifications();
        else if (page == R.string.settings_privacy) privacy();
        else if (page == R.string.settings_maps) maps(null, null);
        else if (page == R.string.settings_backup) backup();
        else if (page == R.string.advanced) advanced();
        else entries();
    }

    /* ---- overview ------------------------------------------------------ */

    private void entries() {
        for (int i = 0; i < PAGES.length; i++) {
            // Copied into a final local so each row's click listener captures its own page id.
            final int target = PAGES[i];
            LinearLayout row = new LinearLayout(this);
            row.setOrientation(LinearLayout.VERTICAL);
            row.setPadding(dp(16), dp(12), dp(16), dp(12));
            row.setBackgroundResource(android.R.drawable.list_selector_background);
            row.setId(R.id.settings_entry);
            TextView title = text(getString(target), 16, R.color.text);
            title.setId(R.id.settings_entry_title);
            row.addView(title);
            TextView summary = text(getString(SUMMARIES[i]), 14, R.color.text_secondary);
            summary.setId(R.id.settings_entry_summary);
            row.addView(summary);
            row.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View view) {
                    // The profile entry goes to its own activity. Every other entry starts a new
                    // instance of this activity with the page id in PAGE, so going back returns to
                    // the overview.
                    startActivity(target == R.string.settings_profile
                        ? new Intent(SettingsActivity.this, ProfileActivity.class)
                        : new Intent(SettingsActivity.this, SettingsActivity.class)
                            .putExtra(PAGE, target));
                }
            });
            body.addView(row, new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));
        }
    }

    /* ---- mailbox ------------------------------------------------------- */

    private void mailbox() {
        // The "here" flag of Core.me() picks which of two fixed messages this page shows; the page
        // has no controls.
        boolean here = Core.bool(Core.me(), "here");
        body.addView(padded(text(getString(here ? R.string.mailbox_here
                : R.string.mailbox_away), 15, R.color.text_secondary)));
    }

    /* ---- appearance ---------------------------------------------------- */

    private void appearance() {
        TextView head = text(getString(R.string.settings_map_theme), 14, R.color.accent);
        head.setPadding(dp(16), dp(16), dp(16), dp(4));
        body.addView(head);
        // Values sent to Core.mapTheme. labels and buttons share the same index, so buttons[i]
        // stands for themes[i].
        final String[] themes = {"auto", "light", "dark"};
        int[] labels = {R.string.map_theme_auto, R.string.map_theme_light,
            R.string.map_theme_dark};
        final RadioButton[] buttons = new RadioButton[themes.length];
        RadioGroup group = new RadioGroup(this);
        group.setPadding(dp(16), 0, dp(16), dp(8));
        for (int i = 0; i < themes.length; i++) {
            final String word = themes[i];
            RadioButton option = new RadioButton(this);
            // RadioGroup tracks its checked button by view id, so each option gets a fresh unique
            // one.
            option.setId(View.generateViewId());
            option.setText(labels[i]);
            option.setTextSize(16);
            option.setTextColor(getColor(R.color.text));
            option.setMinHeight(dp(48));
            option.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View view) {
                    // Only sends the choice. Which button ends up checked is set by theme from the
                    // returned "theme" value, not by the click itself.
                    theme(word, buttons, themes);
                }
            });
            buttons[i] = option;
            group.addView(option);
        }
        body.addView(group);
        body.addView(padded(text(getString(R.string.settings_app_theme_text),
            14, R.color.text_secondary)));
        // A null word reads the stored theme without changing it, so the buttons start out
        // matching it.
        theme(null, buttons, themes);
    }

    private void theme(final String word, final RadioButton[] buttons,
            final String[] themes) {
        // Core.mapTheme runs off the UI thread, and its result is applied inside runOnUiThread
        // because the buttons may only be touched there.
        new Thread(new Runnable() {
            @Override public void run() {
                final Map<String, Object> result = Core.mapTheme(word);
                runOnUiThread(new Runnable() {
                    @Override public void run() {
                        if (!Core.bool(result, "ok")) {
                            Toast.makeText(SettingsActivity.this,
                                Core.str(result, "error"), Toast.LENGTH_LONG).show();
                            // After a failed change the stored value is read again, so the pressed
                            // button does not stay checked for a refused choice. For example, if
                            // picking "dark" fails, theme(null) checks whatever "theme" now
                            // returns. A failed read does not retry, which keeps this from
                            // looping.
                            if (word != null) theme(null, buttons, themes);
                            return;
                        }
                        String current = Core.str(result, "theme");
                        // A "theme" value matching none of the three words leaves all buttons
                        // unchecked.
                        for (int i = 0; i < themes.length; i++)
                            buttons[i].setChecked(themes[i].equals(current));
                    }
                });
            }
        }, "loquax-theme").start();
    }

    /* ---- chats --------------------------------------------------------- */

    private void chats() {
        TextView head = text(getString(R.string.photo_size), 14, R.color.accent);
        head.setPadding(dp(16), dp(16), dp(16), dp(4));
        body.addView(head);
        // Sizes sent to Core.photoSize. labels, ids and buttons are parallel to it by index, and
        // unlike the theme options these buttons get fixed resource ids.
        final String[] sizes = {"small", "phone", "original"};
        int[] labels = {R.string.photo_small, R.string.photo_phone,
            R.string.photo_original};
        int[] ids = {R.id.photo_size_small, R.id.photo_size_phone,
            R.id.photo_size_original};
        final RadioButton[] buttons = new RadioButton[sizes.length];
        RadioGroup group = new RadioGroup(this);
        group.setPadding(dp(16), 0, dp(16), dp(8));
        for (int i = 0; i < sizes.length; i++) {
            final String word = sizes[i];
            RadioButton option = new RadioButton(this);
            option.setId(ids[i]);
            option.setText(labels[i]);
            option.setTextSize(16);
            option.setTextColor(getColor(R.color.text));
            option.setMinHeight(dp(48));
            option.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View view) {
                    photoSize(word, buttons, sizes);
                }
            });
            buttons[i] = option;
            group.addView(option);
        }
        body.addView(group);
        body.addView(padded(text(getString(R.string.photo_size_text),
            14, R.color.text_secondary)));
        // A null word reads the stored size without changing it.
        photoSize(null, buttons, sizes);
    }

    /**
     * Runs Core.photoSize on the calling thread, unlike theme. It follows the same rule: a null
     * word reads, a non-null word sets, and a failed set shows a toast and reads back once.
     */
    private void photoSize(String word, RadioButton[] buttons, String[] sizes) {
        Map<String, Object> result = Core.photoSize(word);
        if (!Core.bool(result, "ok")) {
            Toast.makeText(this, Core.str(result, "error"), Toast.LENGTH_LONG).show();
            if (word != null) photoSize(null, buttons, sizes);
            return;
        }
        String current = Core.str(result, "size");
        // Only the button whose word equals the returned "size" ends up checked.
        for (int i = 0; i < sizes.length; i++)
            buttons[i].setChecked(sizes[i].equals(current));
    }

    /* ---- privacy ------------------------------------------------------- */

    private void privacy() {
        // Section order on the page: read receipts, blocked contacts, running shares, then the
        // contacts that can see this device.
        receipts();

        TextView head = text(getString(R.string.blocked_contacts), 14, R.color.accent);
        head.setPadding(dp(16), dp(16), dp(16), dp(4));
        body.addView(head);
        Map<String, Object> result = Core.blocked();
        List<Map<String, Object>> blocked = Core.list(result, "conversations");
        // An "error" key replaces the "none" message; the row loop below runs over whatever list
        // Core.list returned in either case.
        if (result.containsKey("error"))
            body.addView(padded(text(Core.str(result, "error"), 15, R.color.text_secondary)));
        else if (blocked.isEmpty())
            body.addView(padded(text(getString(R.string.blocked_none), 15,
                R.color.text_secondary)));
        for (Map<String, Object> conversation : blocked)
            body.addView(blocked(conversation));

        runningShares();
        sharedPositions();
    }

    /** The shares that are running, each with a button to stop it. */
    private void runningShares() {
        Map<String, Object> result = Core.shares();
        // The heading, empty text and button label all come from this result map, not from string
        // resources.
        TextView head = text(Core.str(result, "title"), 14, R.color.accent);
        head.setPadding(dp(16), dp(24), dp(16), dp(4));
        body.addView(head);
        // On error the section shows only the message and adds no rows.
        if (result.containsKey("error")) {
            body.addView(padded(text(Core.str(result, "error"), 15, R.color.text_secondary)));
            return;
        }
        List<Map<String, Object>> shares = Core.list(result, "shares");
        if (shares.isEmpty())
            body.addView(padded(text(Core.str(result, "empty"), 15, R.color.text_secondary)));
        for (Map<String, Object> share : shares) {
            final String peer = Core.str(share, "peer");
            LinearLayout row = new LinearLayout(this);
            row.setTag(Core.str(share, "id"));
            row.setGravity(Gravity.CENTER_VERTICAL);
            row.setPadding(dp(16), dp(8), dp(4), dp(8));
            LinearLayout labels = new LinearLayout(this);
            labels.setOrientation(LinearLayout.VERTICAL);
            labels.addView(text(Core.str(share, "name"), 16, R.color.text));
            labels.addView(text(Core.str(share, "words"), 14, R.color.text_secondary));
            row.addView(labels, new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1));
            Button stop = new Button(this, null, android.R.attr.borderlessButtonStyle);
            stop.setText(Core.str(result, "stop"));
            stop.setTextColor(getColor(R.color.accent));
            // The tag and content description carry the peer and the share's name, so each stop
            // button can be told apart.
            stop.setTag("share_stop_" + peer);
            stop.setContentDescription(Core.str(result, "stop") + ", " + Core.str(share, "name"));
            stop.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View view) {
                    // Core.stopShare returns an error text or null. On error a toast is shown, and
                    // the steps after it run in both cases.
                    String error = Core.stopShare(peer);
                    if (error != null)
                        Toast.makeText(SettingsActivity.this, error, Toast.LENGTH_LONG).show();
                    ShareService.look(SettingsActivity.this, false);
                    // recreate rebuilds the whole activity, which runs onResume and refresh again,
                    // so the share list is read anew after the stop.
                    recreate();
                }
            });
            row.addView(stop);
            body.addView(row);
        }
    }

    /* ---- maps ---------------------------------------------------------- */

    private void maps(final String forget, final Boolean autoload) {
        // forget names a region to delete and autoload carries a new autoload state; both null is
        // a plain read. Core.mapRegions runs on its own thread, and its result is handled on the
        // UI thread.
        new Thread(new Runnable() {
            @Override public void run() {
                final Map<String, Object> result = Core.mapRegions(forget, autoload);
                runOnUiThread(new Runnable() {
                    @Override public void run() {
                        // Drops the result when the activity is finishing or is not showing the
                        // maps page.
                        if (page != R.string.settings_maps || isFinishing()) return;
                        /* A failed delete or autoload change shows its error,
                         * then the list is loaded again */
                        if (!Core.bool(result, "ok") && (forget != null || autoload != null)) {
                            Toast.makeText(SettingsActivity.this,
                                Core.str(result, "error"), Toast.LENGTH_LONG).show();
                            // Reloads with both arguments null. A failed reload goes to showMaps,
                            // which shows a toast and does not retry, so this cannot loop.
                            maps(null, null);
                            return;
                        }
                        showMaps(result);
                    }
                });
            }
        }, "loquax-regions").start();
    }

    /**
     * Called from a posted result, after refresh may already have emptied or filled body, so it
     * clears body itself.
     */
    private void showMaps(Map<String, Object> result) {
        body.removeAllViews();
        // A failed load still draws the page, using whatever values the result map holds.
        if (!Core.bool(result, "ok"))
            Toast.makeText(this, Core.str(result, "error"), Toast.LENGTH_LONG).show();

        LinearLayout auto = new LinearLayout(this);
        auto.setGravity(Gravity.CENTER_VERTICAL);
        auto.setPadding(dp(16), dp(12), dp(16), dp(12));
        LinearLayout labels = new LinearLayout(this);
        labels.setOrientation(LinearLayout.VERTICAL);
        labels.addView(text(getString(R.string.maps_auto), 16, R.color.text));
        labels.addView(text(getString(R.string.maps_auto_text), 14, R.color.text_secondary));
        auto.addView(labels, new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1));
        final Switch flip = new Switch(this);
        flip.setId(R.id.maps_auto);
        // Starts from the stored autoload flag in the result.
        flip.setChecked(Core.bool(result, "autoload"));
        flip.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View view) {
                // By the time the click fires, the switch has already flipped, so isChecked is the
                // requested state. The page is then redrawn from the returned result, or reloaded
                // on failure.
                maps(null, flip.isChecked());
            }
        });
        auto.addView(flip);
        body.addView(auto, new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));

        // region_bytes is shown as a short human-readable size in the heading.
        TextView used = text(getString(R.string.maps_used,
                Formatter.formatShortFileSize(this, Core.num(result, "region_bytes"))),
            14, R.color.accent);
        used.setId(R.id.maps_used);
        used.setPadding(dp(16), dp(16), dp(16), dp(4));
        body.addView(used);
        List<Map<String, Object>> regions = Core.list(result, "regions");
        if (regions.isEmpty())
            body.addView(padded(text(getString(R.string.maps_none), 15, R.color.text_secondary)));
        for (Map<String, Object> region : regions)
            body.addView(region(region));
        // Count, total bytes and autoload come from the same result, so the button's label and
        // question match the list above it.
        body.addView(deleteAll(regions.size(), Core.num(result, "region_bytes"),
            Core.bool(result, "autoload")));
    }

    /** A button that deletes all regions after asking, showing the space they take. */
    private View deleteAll(final int count, final long bytes, final boolean autoload) {
        // The button sits inside a padded holder so it spans the width with a 16 dp margin.
        Button button = new Button(this);
        button.setId(R.id.maps_delete_all);
        // The label includes the space that deleting would free, formatted like the heading.
        button.setText(getString(R.string.maps_delete_all,
            Formatter.formatShortFileSize(this, bytes)));
        /* Nothing to free, so there is nothing to press */
        button.setEnabled(count > 0);
        button.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View view) {
                /* The question depends on whether autoload is on */
                int ask = autoload ? R.string.maps_delete_all_ask
                    : R.string.maps_delete_all_ask_manual;
                // The count fills the question's placeholder; for 3 regions the message names 3.
                new AlertDialog.Builder(SettingsActivity.this)
                    .setMessage(getString(ask, count))
                    .setPositiveButton(R.string.maps_delete_all_yes,
                        new DialogInterface.OnClickListener() {
                            @Override public void onClick(DialogInterface dialog, int which) {
                                deleteAllRegions();
                            }
                        })
                    .setNegativeButton(android.R.string.cancel, null)
                    .show();
            }
        });
        LinearLayout holder = new LinearLayout(this);
        holder.setPadding(dp(16), dp(16), dp(16), dp(16));
        holder.addView(button, new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));
        return holder;
    }

    private void deleteAllRegions() {
        // Core.deleteRegions runs off the UI thread and returns an error text or null.
        new Thread(new Runnable() {
            @Override public void run() {
                final String error = Core.deleteRegions();
                runOnUiThread(new Runnable() {
                    @Override public void run() {
                        if (error != null && !isFinishing())
                            Toast.makeText(SettingsActivity.this, error,
                                Toast.LENGTH_LONG).show();
                        // Reloads in every case, so after an error the list still shows what is
                        // stored. maps itself drops the result if the activity is finishing.
                        maps(null, null);
                    }
                });
            }
        }, "loquax-regions-all").start();
    }

    private View region(Map<String, Object> region) {
        // The region's name is the key passed as forget when this row is deleted.
        final String name = Core.str(region, "name");
        LinearLayout row = new LinearLayout(this);
        row.setId(R.id.maps_region);
        row.setGravity(Gravity.CENTER_VERTICAL);
        row.setPadding(dp(16), dp(8), dp(8), dp(8));
        LinearLayout labels = new LinearLayout(this);
        labels.setOrientation(LinearLayout.VERTICAL);
        // The lat_e6 and lon_e6 numbers go to Ui.place, whose text fills the title.
        TextView title = text(getString(R.string.maps_region,
            Ui.place(Core.num(region, "lat_e6"), Core.num(region, "lon_e6"))),
            16, R.color.text);
        title.setId(R.id.maps_region_name);
        labels.addView(title);
        long seconds = Core.num(region, "modified");
        // "modified" is in seconds and 0 gives an empty date. Otherwise it is multiplied by 1000
        // for milliseconds, so 1,000 s becomes 1,000,000 ms.
        String when = seconds == 0 ? "" : DateUtils.formatDateTime(this, seconds * 1000,
            DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_MONTH);
        // Size, date and the zoom range fill the line's format; the zooms are cast to int.
        TextView line = text(getString(R.string.maps_region_line,
            Formatter.formatShortFileSize(this, Core.num(region, "bytes")), when,
            (int) Core.num(region, "min_zoom"), (int) Core.num(region, "max_zoom")),
            14, R.color.text_secondary);
        line.setId(R.id.maps_region_line);
        labels.addView(line);
        row.addView(labels, new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1));
        Button delete = new Button(this);
        delete.setText(R.string.maps_delete);
        delete.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View view) {
                // Asks first; only the positive button deletes.
                new AlertDialog.Builder(SettingsActivity.this)
                    .setMessage(R.string.maps_delete_ask)
                    .setPositiveButton(R.string.maps_delete, new DialogInterface.OnClickListener() {
                        @Override public void onClick(DialogInterface dialog, int which) {
                            // Deletes this one region by name through maps, which then redraws the
                            // list from the returned result.
                            maps(name, null);
                        }
                    })
                    .setNegativeButton(android.R.string.cancel, null)
                    .show();
            }
        });
        row.addView(delete);
        return row;
    }

    /* ---- read receipts ------------------------------------------------- */

    private void receipts() {
        LinearLayout row = new LinearLayout(this);
        row.setGravity(Gravity.CENTER_VERTICAL);
        row.setPadding(dp(16), dp(12), dp(16), dp(12));
        LinearLayout labels = new LinearLayout(this);
        labels.setOrientation(LinearLayout.VERTICAL);
        labels.addView(text(getString(R.string.read_receipts), 16, R.color.text));
        labels.addView(text(getString(R.string.read_receipts_text), 14, R.color.text_secondary));
        row.addView(labels, new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1));
        final Switch on = new Switch(this);
        on.setId(R.id.privacy_receipts);
        on.setContentDescription(getString(R.string.read_receipts));
        // Core.receipts(null) reads the stored setting without changing it.
        on.setChecked(Core.bool(Core.receipts(null), "on"));
        on.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View view) {
                // The click has already toggled the switch, so isChecked is the requested state.
                Map<String, Object> result = Core.receipts(on.isChecked());
                if (result.containsKey("error")) {
                    Toast.makeText(SettingsActivity.this,
                        Core.str(result, "error"), Toast.LENGTH_LONG).show();
                    // On error the switch is flipped back to its state before the click.
                    on.setChecked(!on.isChecked());
                } else
                    on.setChecked(Core.bool(result, "on"));
            }
        });
        row.addView(on);
        body.addView(row, new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));
    }

    /* ---- who we share with -------------------------------------------- */

    /** The contacts allowed to see where this device is, with when each was shared. */
    private void sharedPositions() {
        TextView head = text(getString(R.string.privacy_shared), 14, R.color.accent);
        head.setPadding(dp(16), dp(24), dp(16), dp(4));
        body.addView(head);
        Map<String, Object> result = Core.shared();
        List<Map<String, Object>> shared = Core.list(result, "shared");
        // The error check comes after Core.list is called, and on error no rows are drawn.
        if (result.containsKey("error")) {
            /* Show the error rather than an empty list */
            body.addView(padded(text(Core.str(result, "error"), 15, R.color.text_secondary)));
            return;
        }
        if (shared.isEmpty())
            body.addView(padded(text(getString(R.string.privacy_shared_none), 15,
                R.color.text_secondary)));
        // Each row shows an avatar, the contact's name cut off with an ellipsis on one line, and
        // how long ago it was shared.
        for (final Map<String, Object> contact : shared) {
            final String peer = Core.str(contact, "peer");
            LinearLayout row = new LinearLayout(this);
            row.setId(R.id.privacy_shared_row);
            row.setGravity(Gravity.CENTER_VERTICAL);
            row.setPadding(dp(16), dp(8), dp(16), dp(8));
            AvatarView avatar = new AvatarView(this, null);
            avatar.show(peer, contact);
            row.addView(avatar, new LinearLayout.LayoutParams(dp(40), dp(40)));
            TextView name = text(Core.str(contact, "name"), 16, R.color.text);
            name.setPadding(dp(16), 0, dp(8), 0);
            name.setSingleLine(true);
            name.setEllipsize(TextUtils.TruncateAt.END);
            row.addView(name, new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1));
            // "at" is in seconds and is turned into milliseconds for DateUtils. For example, at
            // 120 becomes 120,000 ms, shown relative to the current time in whole-minute steps.
            long at = Core.num(contact, "at") * 1000;
            row.addView(text(DateUtils.getRelativeTimeSpanString(at, System.currentTimeMillis(),
                    DateUtils.MINUTE_IN_MILLIS).toString(), 14, R.color.text_secondary));
            body.addView(row);
        }
    }

    /* ---- notifications ------------------------------------------------- */

    private void notifications() {
        body.addView(padded(text(getString(R.string.settings_notifications_text), 15,
            R.color.text_secondary)));

        LinearLayout row = new LinearLayout(this);
        row.setOrientation(LinearLayout.VERTICAL);
        row.setPadding(dp(16), dp(12), dp(16), dp(12));
        row.setBackgroundResource(android.R.drawable.list_selector_background);
        row.setId(R.id.connection_notice);
        row.addView(text(getString(R.string.connection_notice), 16, R.color.text));
        row.addView(text(getString(R.string.connection_notice_text), 14, R.color.text_secondary));
        row.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View view) {
                // LoquaxService.channels is called with this context before either system screen
                // is opened.
                LoquaxService.channels(SettingsActivity.this);
                /* Open the system settings of the session channel, or the app's
                 * notification settings where that screen is missing */
                try {
                    // Opens the system screen for the session channel of this package.
                    startActivity(new Intent(Settings.ACTION_CHANNEL_NOTIFICATION_SETTINGS)
                        .putExtra(Settings.EXTRA_APP_PACKAGE, getPackageName())
                        .putExtra(Settings.EXTRA_CHANNEL_ID, LoquaxService.SESSION_CHANNEL));
                } catch (ActivityNotFoundException gone) {
                    // Devices without the channel screen throw ActivityNotFoundException and get
                    // the app-wide notification settings instead.
                    startActivity(new Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
                        .putExtra(Settings.EXTRA_APP_PACKAGE, getPackageName()));
                }
            }
        });
        body.addView(row, new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));
    }

    /* ---- backup ------------------------------------------------------- */

    private void backup() {
        // Backup is offered only while Core.me() reports "here"; otherwise the page shows a
        // message instead.
        if (!Core.bool(Core.me(), "here")) {
            body.addView(padded(text(getString(R.string.settings_backup_away), 15,
                R.color.text_secondary)));
            return;
        }
        TextView row = text(getString(R.string.backup_title), 16, R.color.text);
        row.setPadding(dp(16), dp(12), dp(16), dp(12));
        row.setBackgroundResource(android.R.drawable.list_selector_background);
        // The row opens BackupActivity as a separate screen.
        row.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View view) {
                startActivity(new Intent(SettingsActivity.this, BackupActivity.class));
            }
        });
        body.addView(row, new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));
    }

    /* ---- advanced ----------------------------------------------------- */

    private void advanced() {
        // Reads the stored fling state. It starts before the switch exists, but its result is
        // posted to the UI thread and runs only after advanced returns, by which time the switch
        // is in body.
        mapFling(null);
        TextView head = text(getString(R.string.propagation_node), 16, R.color.text);
        head.setPadding(dp(16), dp(16), dp(16), 0);
        body.addView(head);
        body.addView(padded(text(getString(R.string.propagation_node_text), 14,
            R.color.text_secondary)));

        LinearLayout row = new LinearLayout(this);
        row.setGravity(Gravity.CENTER_VERTICAL);
        row.setPadding(dp(16), dp(16), dp(16), dp(4));
        LinearLayout labels = new LinearLayout(this);
        labels.setOrientation(LinearLayout.VERTICAL);
        labels.addView(text(getString(R.string.map_fling), 16, R.color.text));
        labels.addView(text(getString(R.string.map_fling_text), 14, R.color.text_secondary));
        row.addView(labels, new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1));
        final Switch flings = new Switch(this);
        flings.setId(R.id.map_fling);
        // Placeholder state until the read started above returns and sets the stored value.
        flings.setChecked(true);
        flings.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View view) {
                // The switch has already flipped, so isChecked is the state to store.
                mapFling(flings.isChecked());
            }
        });
        row.addView(flings);
        body.addView(row, new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));

        TextView stop = text(getString(R.string.stop_service), 16, R.color.text);
        stop.setPadding(dp(16), dp(24), dp(16), dp(16));
        stop.setBackgroundResource(android.R.drawable.list_selector_background);
        // Sends the STOP action to LoquaxService; onEvent closes this screen when a "stopped"
        // event arrives.
        stop.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View view) {
                /* Asks the service to stop itself */
                startService(new Intent(SettingsActivity.this, LoquaxService.class)
                    .setAction(LoquaxService.STOP));
            }
        });
        body.addView(stop, new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));
    }

    /* ---- map navigation ----------------------------------------------- */

    private void mapFling(final Boolean on) {
        new Thread(new Runnable() {
            @Override public void run() {
                final Map<String, Object> result = Core.mapFling(on);
                runOnUiThread(new Runnable() {
                    @Override public void run() {
                        // A failure still goes on to set the switch from whatever "fling" the
                        // result holds.
                        if (!Core.bool(result, "ok"))
                            Toast.makeText(SettingsActivity.this,
                                Core.str(result, "error"), Toast.LENGTH_LONG).show();
                        // Looked up by id because the switch is created after the call starts. If
                        // it is not in body, only the toast takes effect.
                        View flings = body.findViewById(R.id.map_fling);
                        if (flings instanceof Switch)
                            ((Switch) flings).setChecked(Core.bool(result, "fling"));
                    }
                });
            }
        }, "loquax-fling").start();
    }

    private View blocked(Map<String, Object> contact) {
        // The peer is captured for the unblock call and also passed to AvatarView with the contact
        // map.
        final String peer = Core.str(contact, "peer");
        LinearLayout row = new LinearLayout(this);
        row.setGravity(Gravity.CENTER_VERTICAL);
        row.setPadding(dp(16), dp(8), dp(8), dp(8));
        AvatarView avatar = new AvatarView(this, null);
        avatar.show(peer, contact);
        row.addView(avatar, new LinearLayout.LayoutParams(dp(40), dp(40)));
        TextView name = text(Core.str(contact, "name"), 16, R.color.text);
        name.setPadding(dp(16), 0, dp(8), 0);
        row.addView(name, new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1));
        Button unblock = new Button(this);
        unblock.setText(R.string.unblock);
        unblock.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View view) {
                // Core.block with false unblocks this peer. refresh then rebuilds the privacy
                // page, so the row is gone if the peer is no longer listed.
                Core.block(peer, false);
                refresh();
            }
        });
        row.addView(unblock);
        return row;
    }

    private View padded(TextView view) {
        // Standard 16 dp side and 8 dp vertical padding for single lines of text.
        view.setPadding(dp(16), dp(8), dp(16), dp(8));
        return view;
    }

    private TextView text(String string, float sp, int color) {
        TextView view = new TextView(this);
        view.setText(string);
        // setTextSize takes sp, so sizes scale with the user's font setting. The color argument is
        // a resource id resolved through getColor.
        view.setTextSize(sp);
        view.setTextColor(getColor(color));
        return view;
    }

    private int dp(int value) {
        // Converts dp to pixels by screen density, rounded. With density 2.625, dp(16) is 42 px
        // and dp(48) is 126 px.
        return Math.round(value * getResources().getDisplayMetrics().density);
    }
}
