package network.leviculum.loquax;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/** The conversation list -- the front page of a running app. */
public class ConversationsActivity extends Activity implements Events.Listener {

    /** Intent extra naming the peer to open the map on. */
    static final String MAP_AT = "map_at";

    /** Intent extra carrying a code to hand to AddContact. */
    static final String ADD_CODE = "add_code";

    /** Intent extra that opens the archived view, which strips the live chrome. */
    static final String ARCHIVED = "archived";

    private TextView status;
    private AvatarView own;
    private TextView title;
    private EditText query;

    private final List<Map<String, Object>> all = new ArrayList<>();
    private final List<Map<String, Object>> rows = new ArrayList<>();
    private Adapter adapter;
    private ImageButton search;
    private boolean onMap;
    private boolean onRooms;
    private RoomsPane roomsPane;
    private boolean onBrowse;
    private BrowsePane browsePane;
    private MapPane mapPane;
    /** The last load's home_client flag, passed on to the delete dialog. */
    private boolean homeClient;
    private final ServiceLink link = new ServiceLink(this);
    /** Saved-state key: whether the map tab was showing. */
    private static final String TAB = "tab";
    /** The map was opened from a pin, so back returns to the chats tab. */
    private boolean mapFromPin;
    /** View state -- the archived view shows only archived chats. */
    private boolean archivedView;
    /** The archived-chats entry, shown once archives exist. */
    private TextView archivedRow;

    /** Reloads the list every 30 seconds while resumed. */
    private final Handler ticker = new Handler(Looper.getMainLooper());
    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            refresh();
            // Reposting itself keeps the reload running until onPause removes the pending
            // callback.
            ticker.postDelayed(this, 30_000);
        }
    };

    @Override
    protected void onCreate(Bundle saved) {
        super.onCreate(saved);
        setContentView(R.layout.activity_conversations);
        status = findViewById(R.id.status);
        title = findViewById(R.id.title);
        query = findViewById(R.id.query);
        own = findViewById(R.id.avatar);
        /* The archived view is a sub-screen of the chat list: it owns a
           back arrow and drops everything that belongs to the live list. */
        archivedView = getIntent().getBooleanExtra(ARCHIVED, false);
        int icon = getColor(R.color.text);
        own.setOnClickListener(v -> startActivity(new Intent(this, ProfileActivity.class)));

        ListView list = findViewById(R.id.list);
        /* Archives collapse out of sight -- one footer row is the way
           back in. */
        archivedRow = new TextView(this);
        archivedRow.setTextColor(getColor(R.color.text_secondary));
        archivedRow.setTextSize(15f);
        archivedRow.setGravity(Gravity.CENTER);
        // 16dp in pixels, rounded; at density 2.0 that is 32 px on each side.
        int pad = Math.round(16 * getResources().getDisplayMetrics().density);
        archivedRow.setPadding(pad, pad, pad, pad);
        archivedRow.setVisibility(View.GONE);
        // Marking the footer selectable lets the item click listener receive taps on it.
        list.addFooterView(archivedRow, null, true);
        adapter = new Adapter();
        list.setAdapter(adapter);
        list.setEmptyView(findViewById(R.id.empty));
        list.setOnItemClickListener((parent, v, pos, id) -> {
            // The footer row sits right after the last chat, at position rows.size(), so any
            // position at or past that is the archived entry rather than a chat.
            if (pos >= rows.size()) {
                archived();
                return;
            }
            chat(Core.str(rows.get(pos), "peer"));
        });
        /* Long-press opens the per-row actions, anchored at the row. */
        list.setOnItemLongClickListener((parent, v, pos, id) -> {
            // Returning false for the footer means a long press there opens no row menu.
            if (pos >= rows.size()) return false;
            rowMenu(v, rows.get(pos));
            return true;
        });

        /* Search lives in the top bar: it expands into the filter field
           and back. */
        search = findViewById(R.id.search);
        if (archivedView) {
            title.setText(R.string.archived);
            ((TextView) findViewById(R.id.empty)).setText(R.string.archived_none);
            // The archived view offers no new-conversation button.
            findViewById(R.id.write).setVisibility(View.GONE);
            subView(this);
        } else tabs(saved != null && saved.getBoolean(TAB));
        // Extras are handled only on a fresh start; a recreated screen must not reopen the map or
        // add the same contact again.
        if (saved == null) {
            mapAt(getIntent());
            addCode(getIntent());
        }

        search.setImageDrawable(new Glyph(Glyph.Kind.SEARCH, icon));
        search.setOnClickListener(v -> {
            // Over the map, the search button runs the map pane's friend search instead of the
            // list filter.
            if (onMap) {
                mapPane.search();
                return;
            }
            searching(query.getVisibility() != View.VISIBLE);
        });
        query.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int a, int b, int c) {}
            @Override
            public void onTextChanged(CharSequence s, int a, int b, int c) {}
            @Override
            public void afterTextChanged(Editable s) {
                filter();
            }
        });
        /* The top-right menu. */
        ImageButton menu = findViewById(R.id.menu);
        menu.setImageDrawable(new Glyph(Glyph.Kind.MENU, icon));
        menu.setOnClickListener(v -> showMenu(menu));
        ImageButton write = findViewById(R.id.write);
        write.setImageDrawable(new Glyph(Glyph.Kind.PENCIL, getColor(R.color.on_send)));
        write.setOnClickListener(v ->
                startActivity(new Intent(this, NewConversationActivity.class)));
        Asks.once(this);
    }

    /** Turns the screen into a sub-screen of the list: hides the avatar
     *  and the tabs, shows a back arrow that finishes it. */
    static void subView(Activity screen) {
        screen.findViewById(R.id.avatar).setVisibility(View.GONE);
        screen.findViewById(R.id.tabs).setVisibility(View.GONE);
        final ImageButton back = screen.findViewById(R.id.back);
        back.setVisibility(View.VISIBLE);
        back.setImageDrawable(new Glyph(Glyph.Kind.BACK, screen.getColor(R.color.text)));
        back.setOnClickListener(v -> screen.finish());
    }

    /** The bottom tabs: chats is the list, map is the other entry; browse
     *  and rooms show only when the core has them enabled. */
    private void tabs(boolean openMap) {
        findViewById(R.id.tab_chats).setOnClickListener(v -> {
            mapFromPin = false;
            select(false);
        });
        findViewById(R.id.tab_map).setOnClickListener(v -> {
            mapFromPin = false;
            select(true);
        });
        findViewById(R.id.tab_browse).setOnClickListener(v -> browse());
        tint(R.id.tab_browse_icon, R.id.tab_browse_label, Glyph.Kind.SEARCH, false);
        findViewById(R.id.tab_browse).setVisibility(Core.bool(Core.browseScreen(), "enabled")
                ? View.VISIBLE : View.GONE);
        findViewById(R.id.tab_rooms).setOnClickListener(v -> rooms());
        tint(R.id.tab_rooms_icon, R.id.tab_rooms_label, Glyph.Kind.HASH, false);
        findViewById(R.id.tab_rooms).setVisibility(Core.bool(Core.roomsScreen(), "enabled")
                ? View.VISIBLE : View.GONE);
        select(openMap);
    }

    /** Rooms replaces the list pane. */
    private void rooms() {
        if (query.getVisibility() == View.VISIBLE) searching(false);
        // The map pane is paused as it is hidden; select() resumes it through ask().
        if (onMap && mapPane != null) mapPane.pause();
        leaveBrowse();
        onMap = false;
        onRooms = true;
        if (roomsPane == null) {
            roomsPane = new RoomsPane(this, new RoomsPane.Host() {
                // left() acts only while rooms is still the current tab, so a late callback cannot
                // pull the user off another tab.
                public void left() {
                    if (onRooms) select(false);
                }
            });
        }
        findViewById(R.id.pane_chats).setVisibility(View.GONE);
        findViewById(R.id.pane_map).setVisibility(View.GONE);
        findViewById(R.id.pane_rooms).setVisibility(View.VISIBLE);
        title.setText(R.string.tab_rooms);
        tint(R.id.tab_chats_icon, R.id.tab_chats_label, Glyph.Kind.CHAT, false);
        tint(R.id.tab_map_icon, R.id.tab_map_label, Glyph.Kind.PIN, false);
        tint(R.id.tab_rooms_icon, R.id.tab_rooms_label, Glyph.Kind.HASH, true);
        findViewById(R.id.tab_chats).setSelected(false);
        findViewById(R.id.tab_map).setSelected(false);
        findViewById(R.id.tab_rooms).setSelected(true);
        roomsPane.show();
    }

    /** Leaving the rooms tab resets the core's rooms state to the empty
     *  path and hides the pane. */
    private void leaveRooms() {
        if (!onRooms) return;
        onRooms = false;
        // Both paths are emptied so the core drops its rooms state.
        Core.rooms("chats", "", 0);
        findViewById(R.id.pane_rooms).setVisibility(View.GONE);
        tint(R.id.tab_rooms_icon, R.id.tab_rooms_label, Glyph.Kind.HASH, false);
        findViewById(R.id.tab_rooms).setSelected(false);
    }

    /** Same rule as Rooms -- the empty path resets the browse state. */
    private void leaveBrowse() {
        if (!onBrowse) return;
        onBrowse = false;
        Core.browse("chats", "", "");
        findViewById(R.id.pane_browse).setVisibility(View.GONE);
        tint(R.id.tab_browse_icon, R.id.tab_browse_label, Glyph.Kind.SEARCH, false);
        findViewById(R.id.tab_browse).setSelected(false);
    }

    /** The browser replaces the list pane, like Map does. */
    private void browse() {
        if (query.getVisibility() == android.view.View.VISIBLE) searching(false);
        if (onMap && mapPane != null) mapPane.pause();
        leaveRooms();
        onMap = false;
        onBrowse = true;
        if (browsePane == null) {
            browsePane = new BrowsePane(this, new BrowsePane.Host() {
                // Same guard as rooms: a late callback from a pane that is no longer shown does
                // nothing.
                public void left() {
                    if (onBrowse) select(false);
                }
            });
        }
        findViewById(R.id.pane_chats).setVisibility(android.view.View.GONE);
        findViewById(R.id.pane_map).setVisibility(android.view.View.GONE);
        findViewById(R.id.pane_browse).setVisibility(android.view.View.VISIBLE);
        title.setText(R.string.tab_browse);
        tint(R.id.tab_chats_icon, R.id.tab_chats_label, Glyph.Kind.CHAT, false);
        tint(R.id.tab_map_icon, R.id.tab_map_label, Glyph.Kind.PIN, false);
        tint(R.id.tab_browse_icon, R.id.tab_browse_label, Glyph.Kind.SEARCH, true);
        findViewById(R.id.tab_chats).setSelected(false);
        findViewById(R.id.tab_map).setSelected(false);
        findViewById(R.id.tab_browse).setSelected(true);
        browsePane.show();
    }

    /** Show the chats or the map pane and mark its tab. */
    private void select(boolean map) {
        // Only the map tab closes the filter field; returning to chats leaves it as it was.
        if (map && query.getVisibility() == View.VISIBLE) searching(false);
        onMap = map;
        leaveBrowse();
        leaveRooms();
        if (map && mapPane == null) {
            mapPane = new MapPane(this, new MapPane.Host() {
                public void chat(String peer) {
                    ConversationsActivity.this.chat(peer);
                }
            });
        }
        findViewById(R.id.pane_chats).setVisibility(map ? View.GONE : View.VISIBLE);
        findViewById(R.id.pane_map).setVisibility(map ? View.VISIBLE : View.GONE);
        title.setText(map ? R.string.map : R.string.tab_chats);
        int icon = getColor(R.color.text);
        search.setImageDrawable(new Glyph(Glyph.Kind.SEARCH, icon));
        search.setContentDescription(getString(map ? R.string.friends_search : R.string.search));
        tint(R.id.tab_chats_icon, R.id.tab_chats_label, Glyph.Kind.CHAT, !map);
        tint(R.id.tab_map_icon, R.id.tab_map_label, Glyph.Kind.PIN, map);
        findViewById(R.id.tab_chats).setSelected(!map);
        findViewById(R.id.tab_map).setSelected(map);
        if (map) mapPane.ask();
        else if (mapPane != null) mapPane.pause();
    }

    /** Open the map centred on one conversation partner. */
    private void openMapAt(String peer) {
        // The archived view never sets up the tabs or the map pane, so the map opens as its own
        // screen there.
        if (archivedView) {
            startActivity(new Intent(this, MapActivity.class)
                    .putExtra(MapActivity.FRIEND, peer));
            return;
        }
        if (query.getVisibility() == View.VISIBLE) searching(false);
        select(true);
        mapPane.openAt(peer);
        // Set after select(true), because back checks this flag first and returns to chats instead
        // of stepping through the map.
        mapFromPin = true;
    }

    /** Handles a map_at extra once: opens the map centred on that peer. */
    private void mapAt(Intent intent) {
        String peer = intent == null ? null : intent.getStringExtra(MAP_AT);
        if (peer == null || peer.isEmpty()) return;
        // Removing the extra makes a second pass over the same intent do nothing, so the map opens
        // at most once per request.
        intent.removeExtra(MAP_AT);
        openMapAt(peer);
    }

    /** Handles an add_code extra once by passing it to AddContact. */
    private void addCode(Intent intent) {
        String code = intent == null ? null : intent.getStringExtra(ADD_CODE);
        if (code == null || code.isEmpty()) return;
        intent.removeExtra(ADD_CODE);
        String out = AddContact.take(this, code, null);
        if (out != null) Toast.makeText(this, out, Toast.LENGTH_LONG).show();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent keeps getIntent pointing at the newest request, the one whose extras were just
        // handled and cleared.
        setIntent(intent);
        mapAt(intent);
        addCode(intent);
    }

    /** Start this activity asking for a map centred on one peer. */
    static void openMapAt(Activity activity, String peer) {
        // CLEAR_TOP with SINGLE_TOP reuses a running list screen, drops the screens above it, and
        // delivers the extra through onNewIntent.
        activity.startActivity(new Intent(activity, ConversationsActivity.class)
                .putExtra(MAP_AT, peer)
                .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
                        | Intent.FLAG_ACTIVITY_SINGLE_TOP));
    }

    @Override
    public void onRequestPermissionsResult(int request, String[] perms, int[] grant) {
        // The map pane claims its own request codes; anything else goes on to the platform.
        if (mapPane != null && mapPane.permission(request)) return;
        super.onRequestPermissionsResult(request, perms, grant);
    }

    private void tint(int icon, int label, Glyph.Kind kind, boolean active) {
        int color = getColor(active ? R.color.accent : R.color.text_secondary);
        ((ImageView) findViewById(icon)).setImageDrawable(new Glyph(kind, color));
        ((TextView) findViewById(label)).setTextColor(color);
        ((TextView) findViewById(label)).setTypeface(null, active ? Typeface.BOLD : Typeface.NORMAL);
    }

    @Override
    protected void onSaveInstanceState(Bundle out) {
        super.onSaveInstanceState(out);
        // Only the map tab is saved; rooms and browse are not restored.
        out.putBoolean(TAB, onMap);
    }

    /** Settings and help. */
    private void showMenu(View anchor) {
        showMenu(this, anchor);
    }

    /** The top-right menu: settings, and help opening the help URL. */
    static void showMenu(Activity screen, View anchor) {
        PopupMenu menu = new PopupMenu(screen, anchor);
        // The string resource ids double as item ids, so the listener can match items without
        // separate constants.
        menu.getMenu().add(0, R.string.settings, 0, R.string.settings);
        menu.getMenu().add(0, R.string.help, 1, R.string.help);
        menu.setOnMenuItemClickListener(item -> {
            if (item.getItemId() == R.string.help) {
                String url = screen.getString(R.string.help_url);
                try {
                    screen.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                } catch (android.content.ActivityNotFoundException e) {
                    // Without a browser, the help address is at least shown on screen.
                    Toast.makeText(screen, url, Toast.LENGTH_LONG).show();
                }
            } else {
                screen.startActivity(new Intent(screen, SettingsActivity.class));
            }
            return true;
        });
        menu.show();
    }

    /** Open the archived-chats view. */
    private void archived() {
        startActivity(new Intent(this, ConversationsActivity.class).putExtra(ARCHIVED, true));
    }

    /** The per-row actions: read state, pin, mute, archive, delete. */
    private void rowMenu(View anchor, Map<String, Object> row) {
        String peer = Core.str(row, "peer");
        String name = Core.str(row, "name");
        boolean unread = Core.num(row, "unread") > 0;
        boolean pinned = Core.bool(row, "pinned");
        boolean muted = Core.bool(row, "muted");
        /* The row stays highlighted while the menu is open. */
        anchor.setBackgroundColor(getColor(R.color.selected_row));
        PopupMenu menu = new PopupMenu(this, anchor, Gravity.END);
        // The read entry keeps one item id for both labels; the handler flips the state with
        // !unread.
        menu.getMenu().add(0, R.string.mark_read, 0,
                unread ? R.string.mark_read : R.string.mark_unread);
        // Pinning is offered only in the live list, not among archived chats.
        if (!archivedView)
            menu.getMenu().add(0, R.string.pin, 1, pinned ? R.string.unpin : R.string.pin);
        menu.getMenu().add(0, R.string.mute, 2, muted ? R.string.unmute : R.string.mute);
        // In the archived view this entry unarchives, because the handler passes !archivedView.
        menu.getMenu().add(0, R.string.archive, 3,
                archivedView ? R.string.unarchive : R.string.archive);
        menu.getMenu().add(0, R.string.delete, 4, R.string.delete);
        // Clearing to transparent undoes the highlight set above, whichever way the menu closes.
        menu.setOnDismissListener(m -> anchor.setBackgroundColor(Color.TRANSPARENT));
        Runnable after = () -> refresh();
        menu.setOnMenuItemClickListener(item -> {
            int id = item.getItemId();
            if (id == R.string.mark_read) say(Core.unread(peer, !unread));
            else if (id == R.string.pin) say(Core.pin(peer, !pinned));
            else if (id == R.string.mute) ContactActivity.muteDialog(this, peer, muted, after);
            else if (id == R.string.archive)
                say(Core.archive(peer, !archivedView));
            else if (id == R.string.delete)
                ContactActivity.deleteDialog(this, peer, name, homeClient, after);
            // Every choice reloads at once; mute and delete also reload through after when their
            // dialogs finish.
            refresh();
            return true;
        });
        menu.show();
    }

    /** Show or hide the filter field. */
    private void searching(boolean on) {
        InputMethodManager im = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        title.setVisibility(on ? View.GONE : View.VISIBLE);
        query.setVisibility(on ? View.VISIBLE : View.GONE);
        search.setImageDrawable(new Glyph(on ? Glyph.Kind.CLOSE : Glyph.Kind.SEARCH,
                getColor(R.color.text)));
        search.setContentDescription(getString(on ? R.string.close_search : R.string.search));
        if (on) {
            query.requestFocus();
            im.showSoftInput(query, InputMethodManager.SHOW_IMPLICIT);
        } else {
            // Clearing the text fires afterTextChanged, which reruns filter and restores the full
            // list.
            query.setText("");
            im.hideSoftInputFromWindow(query.getWindowToken(), 0);
        }
    }

    @Override
    public void onBackPressed() {
        // Back closes the filter field first, then the pane's own steps, then leaves a non-chats
        // tab, and only then leaves the screen.
        if (query.getVisibility() == View.VISIBLE) {
            searching(false);
            return;
        }
        if (onRooms) {
            /* The rooms pane handles back first; only when it has nothing
               left does back return to the chats tab. */
            if (!roomsPane.back()) select(false);
            return;
        }
        if (onBrowse) {
            if (!browsePane.back()) select(false);
            return;
        }
        // A map opened from a pin unwinds the pane once and returns straight to chats, skipping
        // the pane's own back steps.
        if (onMap && mapFromPin) {
            mapFromPin = false;
            mapPane.back();
            select(false);
            return;
        }
        /* Inside the map the pane's own back steps come first. */
        if (onMap && mapPane.back()) return;
        if (onMap) {
            select(false);
            return;
        }
        super.onBackPressed();
    }

    /** Open one conversation. */
    private void chat(String peer) {
        startActivity(new Intent(this, ChatActivity.class).putExtra(ChatActivity.PEER, peer));
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The service link is held from onStart to onStop, a wider span than the event listener
        // and ticker, which are held only while resumed.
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
        Events.listen(this);
        /* The core isn't running -- go back to the start screen. */
        if (Ui.NOT_STARTED.equals(Core.close())) {
            startActivity(new Intent(this, MainActivity.class));
            finish();
            return;
        }
        /* Tell the core the app is in front. */
        Core.front(true);
        refresh();
        if (onMap) mapPane.ask();
        // refresh ran just above, so the first tick waits the full 30 seconds; onPause removes it,
        // leaving at most one chain running.
        ticker.postDelayed(tick, 30_000);
    }

    @Override
    protected void onPause() {
        if (mapPane != null) mapPane.pause();
        ticker.removeCallbacks(tick);
        /* The app is no longer in front. */
        Core.front(false);
        // Clearing the listener stops events from reaching this screen while it is paused.
        Events.listen(null);
        super.onPause();
    }

    private void say(String s) {
        if (s != null) line(s);
    }

    private void line(String s) {
        Ui.showLine(status, s, true);
    }

    private void refresh() {
        // A null query asks the core for the unfiltered list.
        Map<String, Object> st = archivedView ? Core.archived(null) : Core.conversations(null);
        // On error the old list stays on screen; only the status line changes.
        if (st.containsKey("error")) {
            line(Core.str(st, "error"));
            return;
        }
        own.show(Core.str(st, "address"), st);
        if (!archivedView) {
            /* The avatar dot shows whether the mailbox link is up. */
            boolean linked = Core.bool(st, "home_link");
            own.dot(linked);
            own.setContentDescription(getString(linked ? R.string.mailbox_connected
                    : R.string.mailbox_not_connected));
        }
        homeClient = Core.bool(st, "home_client");
        long archives = Core.num(st, "archived");
        // The entry shows only in the live list and only when the count is above zero.
        archivedRow.setVisibility(!archivedView && archives > 0 ? View.VISIBLE : View.GONE);
        archivedRow.setText(getString(R.string.archived_count, archives));
        all.clear();
        // all is the full unfiltered list; filter() rebuilds rows from it, so a reload keeps the
        // current search applied.
        all.addAll(Core.list(st, "conversations"));
        filter();
        if (!archivedView) badge();
    }

    /** The chats tab shows how many chats have unread messages. */
    private void badge() {
        int unread = 0;
        // This counts chats with unread messages, not messages: three chats with 2, 0 and 5 unread
        // give a badge of 2.
        for (Map<String, Object> r : all)
            if (Core.num(r, "unread") > 0) unread++;
        TextView b = findViewById(R.id.tab_chats_badge);
        b.setVisibility(unread > 0 ? View.VISIBLE : View.GONE);
        b.setText(String.valueOf(unread));
        findViewById(R.id.tab_chats).setContentDescription(unread > 0
                ? getString(R.string.tab_chats_unread, unread) : getString(R.string.tab_chats));
    }

    /** Apply the filter -- an empty query shows everything, otherwise the
     *  core searches. */
    private void filter() {
        String text = query.getText().toString().trim();
        rows.clear();
        // An empty or all-blank query reuses the last load; any other text asks the core again on
        // every keystroke.
        if (text.isEmpty()) {
            rows.addAll(all);
        } else {
            Map<String, Object> found = archivedView
                    ? Core.archived(text) : Core.conversations(text);
            rows.addAll(Core.list(found, "conversations"));
        }
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onEvent(Map<String, Object> ev) {
        String t = Core.str(ev, "t");
        // A change reloads the list and refreshes whichever other pane is showing.
        if ("changed".equals(t)) {
            refresh();
            if (onRooms) roomsPane.draw();
            if (onMap) mapPane.ask();
        } else if ("stopped".equals(t)) finish();
        else {
            String text = Ui.eventLine(this, ev);
            if (onMap) {
                /* Over the map, events go to the map pane; sync events
                   are dropped. */
                if (!"sync".equals(t)) mapPane.event(text);
            } else if (text != null) Ui.showLine(status, text, Ui.stays(ev));
        }
    }

    private final class Adapter extends BaseAdapter {
        @Override public int getCount() { return rows.size(); }
        // The list stays shown while the archived entry is, even with no chats left above it.
        @Override public boolean isEmpty() {
            return rows.isEmpty() && archivedRow.getVisibility() != View.VISIBLE;
        }
        @Override public Object getItem(int p) { return rows.get(p); }
        /**
         * Ids are plain positions, so they are not stable across reloads.
         */
        @Override public long getItemId(int p) { return p; }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View v = convertView;
            if (v == null) v = getLayoutInflater().inflate(R.layout.row_conversation, parent, false);
            Map<String, Object> row = rows.get(position);
            long unread = Core.num(row, "unread");

            TextView name = v.findViewById(R.id.name);
            /* Pinned and muted rows say it in two glyphs after the name. */
            String marks = (Core.bool(row, "pinned") ? " \uD83D\uDCCC" : "")
                    + (Core.bool(row, "muted") ? " \uD83D\uDD15" : "");
            name.setText(Core.str(row, "name") + marks);
            // Bold marks a chat that has unread messages.
            name.setTypeface(null, unread > 0 ? Typeface.BOLD : Typeface.NORMAL);

            /* An unsent draft wins the preview line, in italics. */
            String draft = Core.str(row, "draft");
            TextView last = v.findViewById(R.id.last);
            last.setText(draft.isEmpty()
                    ? Ui.preview(ConversationsActivity.this, row) : draft);
            // The typeface is set on every bind so a recycled row that held a draft does not stay
            // italic.
            last.setTypeface(null, draft.isEmpty() ? Typeface.NORMAL : Typeface.ITALIC);

            TextView at = v.findViewById(R.id.at);
            at.setText(Ui.listTime(ConversationsActivity.this, Core.num(row, "at"), Ui.nowSecs()));
            at.setTextColor(getColor(unread > 0 ? R.color.accent : R.color.text_secondary));

            String peer = Core.str(row, "peer");
            ((AvatarView) v.findViewById(R.id.avatar)).show(peer, row);
            /* Live-location marker. */
            v.findViewById(R.id.sharing).setVisibility(
                    Core.bool(row, "sharing") ? View.VISIBLE : View.GONE);
            /* Pin badge, accent or neutral as the core says; a tap opens
               the map centred on this peer. */
            String pin = Core.str(row, "pin");
            ImageView pinView = v.findViewById(R.id.pin);
            pinView.setVisibility(pin.isEmpty() ? View.GONE : View.VISIBLE);
            if (!pin.isEmpty()) {
                int color = getColor("accent".equals(pin)
                        ? R.color.accent : R.color.text_secondary);
                pinView.setImageDrawable(new Glyph(Glyph.Kind.PIN, color));
                pinView.setContentDescription(Core.str(row, "pin_label"));
                // The lambda captures this row's peer, so a tap always opens the map on the row it
                // was bound to.
                pinView.setOnClickListener(pv -> openMapAt(peer));
            } else {
                // Recycled rows may carry a listener from an earlier peer, so it is cleared
                // whenever this row has no pin.
                pinView.setOnClickListener(null);
                pinView.setClickable(false);
            }

            TextView badge = v.findViewById(R.id.unread);
            badge.setVisibility(unread > 0 ? View.VISIBLE : View.GONE);
            badge.setText(String.valueOf(unread));

            /* Rows whose last message is ours carry a delivery mark,
               shown when nothing is unread. */
            String state = Core.bool(row, "ours") ? Core.str(row, "state") : "";
            // The mark is looked up by tag, not by id, because setId below replaces its id with
            // one per mark kind, so an id lookup on a recycled row would miss it.
            ImageView dot = v.findViewWithTag("mark");
            // The mark is hidden while anything is unread, even when a state exists.
            dot.setVisibility(unread == 0 && !state.isEmpty() ? View.VISIBLE : View.GONE);
            // The drawable is rebuilt only when there is a state; with none the view is hidden
            // instead.
            if (!state.isEmpty()) {
                Glyph.Kind mark = Glyph.mark(state);
                int tint = getColor(mark == Glyph.Kind.TICKS_READ
                        ? R.color.accent : R.color.text_secondary);
                dot.setImageDrawable(new Glyph(mark, tint,
                        getColor(R.color.list_failed_ground), getColor(R.color.list_failed_mark)));
                dot.setId(Glyph.resource(mark));
                dot.setContentDescription(Ui.state(ConversationsActivity.this, state,
                        Core.num(row, "read_at")));
            }
            return v;
        }
    }
}
