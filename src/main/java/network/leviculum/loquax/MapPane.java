package network.leviculum.loquax;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.location.Location;
import android.net.Uri;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * The map tab of the list and the body of MapActivity: puts a MapView into R.id.map and drives
 * the card, the friends sheet, the share button and the own position.
 */
final class MapPane {
    /** What the pane asks of the screen it is in. */
    interface Host {
        void chat(String peer);
    }

    private final Activity screen;
    private final Host host;
    private final MapView map;
    private final Locator locator;
    private final TextView chip;
    private final TextView credit;
    private final View empty;
    private final View card;

    /** The people with a position, by peer, as Core.people answered them. */
    private Map<String, Map<String, Object>> people = new LinkedHashMap<>();
    /** The peer on the card, or null. */
    private String carded;
    /** The selection of the last frame, so a new one opens its card once. */
    private String framed;
    /** A said or event line over the map; empty for none. */
    private String line = "";
    private Map<String, Object> frame = Core.map();
    private Location own;
    private boolean watching;
    private boolean following;
    private Dialog friends;

    MapPane(Activity screen, Host host) {
        this.screen = screen;
        this.host = host;
        locator = new Locator(screen);
        chip = screen.findViewById(R.id.chip);
        credit = screen.findViewById(R.id.credit);
        empty = screen.findViewById(R.id.map_empty);
        card = screen.findViewById(R.id.card);
        map = new MapView(screen, screen.getFilesDir().getAbsolutePath(), new MapView.Listener() {
            @Override public void onFinger() {
                following = false;
                chip();
            }

            @Override public void onMark(Map<String, Object> mark) {
                // A cluster zooms in until it splits; a single pin opens its card.
                if (!(mark.get("peers") instanceof List<?> ids) || ids.isEmpty()) return;
                if (ids.size() > 1) map.flyInto(mark);
                else card(String.valueOf(ids.get(0)));
            }

            @Override public void onShown(Map<String, Object> f) {
                frame = f;
                credit.setText(Core.str(f, "credit"));
                Object chosen = f.get("selected");
                String selected = chosen == null ? null : String.valueOf(chosen);
                if (selected != null && !selected.equals(framed) && people.containsKey(selected)) card(selected);
                framed = selected;
                chip();
            }

            @Override public void onTapAway() {
                uncard();
            }
        });
        ((ViewGroup) screen.findViewById(R.id.map))
                .addView(map, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));
        chip.setOnClickListener(v -> {
            // The chip shows locate while it has nothing to say, and then follows the own position.
            if (own == null || !line.isEmpty() || !status().isEmpty()) return;
            following = true;
            map.flyTo(Math.round(own.getLatitude() * 1e6), Math.round(own.getLongitude() * 1e6));
            chip();
        });
        screen.findViewById(R.id.map_share).setOnClickListener(v -> shareTo());
        screen.findViewById(R.id.friends).setOnClickListener(v -> friends(false));
        screen.findViewById(R.id.card_chat).setOnClickListener(v -> { if (carded != null) host.chat(carded); });
        screen.findViewById(R.id.card_navigate).setOnClickListener(v -> navigate());
        screen.findViewById(R.id.card_share).setOnClickListener(v -> {
            Map<String, Object> p = people.get(carded);
            if (p != null) locator.shareWith(carded, Core.str(p, "name"), this::own, this::say);
        });
        screen.findViewById(R.id.card_add).setOnClickListener(v -> {
            Map<String, Object> p = people.get(carded);
            if (p != null) say(AddContact.take(screen, Core.str(p, "lxma"), this::ask));
        });
    }

    /** The friends sheet; search puts the cursor in its search field. */
    void search() {
        friends(true);
    }

    void ask() {
        load();
        if (carded != null && people.containsKey(carded)) card(carded);
        else if (carded != null) uncard();
        // The own position: the debug fixture where there is one, the location providers where
        // they may be read.
        if (!watching) {
            watching = true;
            Location fixture = locator.fixture();
            if (fixture != null) own(fixture);
            else locator.watch(this::own);
        }
        map.ask();
    }

    void pause() {
        locator.stop();
        watching = false;
    }

    boolean back() {
        if (friends != null) {
            friends.dismiss();
            return true;
        }
        if (carded != null) {
            uncard();
            return true;
        }
        return false;
    }

    void openAt(String peer) {
        load();
        Map<String, Object> p = people.get(peer);
        if (p == null) {
            say(screen.getString(R.string.no_position));
            return;
        }
        card(peer);
        map.centreOn(Core.num(p, "lat_e6"), Core.num(p, "lon_e6"), peer);
        map.ask();
    }

    void centreAt(long latE6, long lonE6, long zoomMilli) {
        map.centreAt(latE6, lonE6, zoomMilli);
    }

    void centreOn(long latE6, long lonE6, String selected) {
        map.centreOn(latE6, lonE6, selected);
        map.ask();
    }

    boolean permission(int requestCode) {
        return locator.result(requestCode);
    }

    void event(String line) {
        if (line == null) return;
        this.line = line;
        chip();
    }

    /** Reloads the people from the core and hands them to the map. */
    private void load() {
        Map<String, Object> answer = Core.people(null);
        if (answer.containsKey("error")) return;
        people = new LinkedHashMap<>();
        for (Map<String, Object> p : Core.list(answer, "people")) people.put(Core.str(p, "peer"), p);
        map.people(people, carded);
        empty.setVisibility(people.isEmpty() ? View.VISIBLE : View.GONE);
    }

    /** Shows the card of one person and rings its pin. */
    private void card(String peer) {
        Map<String, Object> p = people.get(peer);
        if (p == null) return;
        carded = peer;
        map.people(people, peer);
        ((AvatarView) screen.findViewById(R.id.card_avatar)).show(peer, p);
        ((TextView) screen.findViewById(R.id.card_name)).setText(Core.str(p, "name"));
        String words = Core.str(p, "words");
        ((TextView) screen.findViewById(R.id.card_line)).setText(
                screen.getString(R.string.card_ago, Ui.age(screen, Core.num(p, "at"), Ui.nowSecs()))
                        + (words.isEmpty() ? "" : " · " + words));
        boolean nearby = Core.bool(p, "nearby");
        // A stranger nearby is reached through Add, which asks for their name.
        screen.findViewById(R.id.card_add).setVisibility(nearby ? View.VISIBLE : View.GONE);
        screen.findViewById(R.id.card_chat).setVisibility(nearby ? View.GONE : View.VISIBLE);
        screen.findViewById(R.id.card_share).setVisibility(nearby ? View.GONE : View.VISIBLE);
        card.setVisibility(View.VISIBLE);
    }

    private void uncard() {
        carded = null;
        map.people(people, null);
        card.setVisibility(View.GONE);
    }

    /** Opens the carded position in a navigation app. */
    private void navigate() {
        Map<String, Object> p = people.get(carded);
        if (p == null) return;
        String at = String.format(Locale.ROOT, "%.6f,%.6f", Core.num(p, "lat_e6") / 1e6, Core.num(p, "lon_e6") / 1e6);
        try {
            screen.startActivity(new Intent(Intent.ACTION_VIEW,
                    Uri.parse("geo:" + at + "?q=" + at + "(" + Uri.encode(Core.str(p, "name")) + ")")));
        } catch (android.content.ActivityNotFoundException e) {
            // Without a map app, the position is at least shown on screen.
            Toast.makeText(screen, at, Toast.LENGTH_LONG).show();
        }
    }

    /** The own position moved: the dot follows, and the camera too while following. */
    private void own(Location at) {
        own = at;
        long lat = Math.round(at.getLatitude() * 1e6), lon = Math.round(at.getLongitude() * 1e6);
        map.own(lat, lon);
        if (following) map.flyTo(lat, lon);
        chip();
    }

    /** Share my position: picks a conversation, then shares once with it. */
    private void shareTo() {
        List<Map<String, Object>> to = Core.list(Core.conversations(null), "conversations");
        if (to.isEmpty()) {
            say(screen.getString(R.string.share_nobody));
            return;
        }
        String[] names = new String[to.size()];
        for (int i = 0; i < names.length; i++) names[i] = Core.str(to.get(i), "name");
        new AlertDialog.Builder(screen)
                .setTitle(R.string.share_with)
                .setItems(names, (d, i) -> locator.shareWith(Core.str(to.get(i), "peer"), names[i], this::own, this::say))
                .show();
    }

    /** A line over the map for a while. */
    private void say(String text) {
        if (text == null) return;
        line = text;
        chip();
        chip.postDelayed(() -> {
            // A newer line has replaced it: leave that one alone.
            if (line == text) {
                line = "";
                chip();
            }
        }, Ui.LINE_MS);
    }

    /** The map's own state as words, or "" when it has none to tell. */
    private String status() {
        if (Core.bool(frame, "loading")) return screen.getString(R.string.map_loading);
        if (Core.bool(frame, "offline")) return screen.getString(R.string.map_offline);
        if (Core.bool(frame, "no_map")) return screen.getString(R.string.map_no_map);
        return "";
    }

    /** The chip: a line first, then the map's state, then locate or following once the own position is known. */
    private void chip() {
        String text = !line.isEmpty() ? line : status();
        if (text.isEmpty() && own != null) text = screen.getString(following ? R.string.following : R.string.locate);
        chip.setText(text);
        chip.setVisibility(text.isEmpty() ? View.GONE : View.VISIBLE);
    }

    /** The friends sheet: everyone with a position, the older ones last, with a search field. */
    private void friends(boolean searching) {
        if (friends != null) friends.dismiss();
        float d = screen.getResources().getDisplayMetrics().density;
        int pad = Math.round(16 * d);
        Dialog dialog = new Dialog(screen);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        LinearLayout body = new LinearLayout(screen);
        body.setOrientation(LinearLayout.VERTICAL);
        body.setId(R.id.friends_sheet);
        body.setBackgroundResource(R.drawable.sheet);
        body.setPadding(0, Math.round(8 * d), 0, pad);
        TextView title = new TextView(screen);
        title.setText(R.string.friends);
        title.setTextColor(screen.getColor(R.color.text));
        title.setTextSize(20);
        title.setPadding(pad, 0, pad, Math.round(8 * d));
        body.addView(title);
        EditText query = new EditText(screen);
        query.setHint(R.string.friends_search);
        query.setSingleLine(true);
        LinearLayout.LayoutParams qp = new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT);
        qp.setMargins(pad, 0, pad, Math.round(8 * d));
        body.addView(query, qp);
        LinearLayout rows = new LinearLayout(screen);
        rows.setOrientation(LinearLayout.VERTICAL);
        body.addView(rows);
        fill(rows, "");
        query.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int a, int b, int c) {}
            @Override public void onTextChanged(CharSequence s, int a, int b, int c) {}
            @Override public void afterTextChanged(Editable s) {
                fill(rows, s.toString());
            }
        });
        dialog.setContentView(body);
        Window w = dialog.getWindow();
        if (w != null) {
            w.setBackgroundDrawableResource(android.R.color.transparent);
            w.setGravity(Gravity.BOTTOM);
            w.setLayout(MATCH_PARENT, WRAP_CONTENT);
        }
        dialog.setOnDismissListener(x -> { if (friends == dialog) friends = null; });
        friends = dialog;
        dialog.show();
        if (searching) query.requestFocus();
    }

    /** The sheet's rows for a search: fresh positions first, then the older ones under their header. */
    private void fill(LinearLayout rows, String query) {
        rows.removeAllViews();
        float d = screen.getResources().getDisplayMetrics().density;
        int pad = Math.round(16 * d);
        List<Map<String, Object>> found = Core.list(Core.people(query.trim().isEmpty() ? null : query), "people");
        if (found.isEmpty()) {
            TextView none = new TextView(screen);
            none.setId(R.id.friends_empty);
            none.setText(query.trim().isEmpty() ? R.string.friends_none : R.string.friends_no_match);
            none.setTextColor(screen.getColor(R.color.text_secondary));
            none.setPadding(pad, pad, pad, pad);
            rows.addView(none);
            return;
        }
        long now = Ui.nowSecs();
        boolean older = false;
        for (Map<String, Object> p : found) {
            if (Core.bool(p, "stale") && !older) {
                older = true;
                TextView head = new TextView(screen);
                head.setId(R.id.friends_older);
                head.setText(R.string.friends_older);
                head.setTextColor(screen.getColor(R.color.text_secondary));
                head.setPadding(pad, Math.round(8 * d), pad, Math.round(4 * d));
                rows.addView(head);
            }
            String peer = Core.str(p, "peer");
            LinearLayout row = new LinearLayout(screen);
            row.setId(R.id.friend_row);
            row.setGravity(Gravity.CENTER_VERTICAL);
            row.setMinimumHeight(Math.round(56 * d));
            row.setPadding(pad, 0, pad, 0);
            row.setBackgroundResource(android.R.drawable.list_selector_background);
            AvatarView avatar = new AvatarView(screen, null);
            avatar.show(peer, p);
            row.addView(avatar, new LinearLayout.LayoutParams(Math.round(40 * d), Math.round(40 * d)));
            TextView name = new TextView(screen);
            name.setId(R.id.friend_name);
            name.setText(Core.str(p, "name"));
            name.setTextColor(screen.getColor(R.color.text));
            name.setTextSize(17);
            name.setPadding(Math.round(12 * d), 0, 0, 0);
            row.addView(name, new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1));
            TextView age = new TextView(screen);
            age.setId(R.id.friend_age);
            age.setText(Ui.age(screen, Core.num(p, "at"), now));
            age.setTextColor(screen.getColor(R.color.text_secondary));
            row.addView(age);
            row.setOnClickListener(v -> {
                friends.dismiss();
                load();
                card(peer);
                map.flyTo(Core.num(p, "lat_e6"), Core.num(p, "lon_e6"));
            });
            rows.addView(row);
        }
    }
}
