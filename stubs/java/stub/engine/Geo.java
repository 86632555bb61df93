/*
 * Part of the stand-in for the native engine (see Engine): the map renderer, positions and live location sharing.
 *
 * There is no map data here: a frame is a plain ground in the stored theme, ruled along the tile
 * edges, with the camera, the marks of the people with a position and the own position worked
 * out on the 2^32 Web Mercator square. Positions go
 * out as messages of kind "position" whose extra holds the fix (lat_e6, lon_e6, alt_e2,
 * accuracy_e2, at), the updates so far ("run") and, for a live share, "live", "until" (unix
 * seconds, 0 until stopped) and "ended" once it is over.
 */
package stub.engine;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;

import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;

import static stub.engine.Values.*;

final class Geo {
    private Geo() {}

    private static final long WORLD = 1L << 32;
    private static final long MAX_ZOOM = 19;
    /** The zoom a frame takes when it centres on a place without one, in thousandths. */
    private static final long CLOSE_MILLI = 15000;
    /** A pin's diameter in dp, as the app draws it: marks closer than this fall together. */
    private static final double PIN_DP = 40;
    /** A position older than this is stale on the map. */
    private static final long STALE_S = 24 * 3600;
    private static final Map<String, Long> DURATIONS = Map.of("15_min", 900L, "1_h", 3600L, "8_h", 28800L,
            "until_stopped", 0L);

    // ---- the map -------------------------------------------------------------------------------

    /** Draws a frame of the scene into the bitmap, or only answers it when the bitmap is null. */
    static Map<String, Object> render(Node n, Map<String, Object> scene, Bitmap bitmap) {
        if (bitmap == null) return map("ok", true, "prefetching", false);
        long w = num(scene, "w"), h = num(scene, "h");
        List<Map<String, Object>> people = new ArrayList<>();
        boolean fling = true, dark = bool(scene, "dark");
        if (n != null) synchronized (n) {
            if (opened(n, scene)) n.changed();
            people = people(n, "");
            fling = !Boolean.FALSE.equals(n.s.settings.get("map_fling"));
            // The stored theme decides; only "auto" follows the phone.
            Object theme = Settings.value(n.s, "map_theme");
            dark = "dark".equals(theme) || "auto".equals(theme) && dark;
        }
        long x, y, zoom;
        boolean own = scene.containsKey("own_lat_e6");
        if (scene.containsKey("x")) {
            x = num(scene, "x");
            y = num(scene, "y");
            zoom = num(scene, "zoom_milli");
        } else {
            // No camera yet: the own position, else the newest person, else the whole world.
            Map<String, Object> on = own ? map("lat_e6", scene.get("own_lat_e6"), "lon_e6", scene.get("own_lon_e6"))
                    : people.isEmpty() ? null : people.get(0);
            long[] at = on == null ? new long[] {WORLD / 2, WORLD / 2} : world(on);
            x = at[0];
            y = at[1];
            zoom = on == null ? 2000 : CLOSE_MILLI;
        }
        if (scene.containsKey("at_lat_e6")) {
            long[] at = world(map("lat_e6", scene.get("at_lat_e6"), "lon_e6", scene.get("at_lon_e6")));
            x = at[0];
            y = at[1];
            if (scene.containsKey("at_zoom_milli")) zoom = num(scene, "at_zoom_milli");
            else if (!scene.containsKey("x")) zoom = CLOSE_MILLI;
        }
        // The local pan is in frame pixels at the old zoom; the zoom then turns about a point.
        double unit = unit(zoom);
        x = (x + Math.round(num(scene, "pan_x") * unit)) & (WORLD - 1);
        y = clampY(y + Math.round(num(scene, "pan_y") * unit));
        long zoomed = Math.max(0, Math.min(MAX_ZOOM * 1000, zoom + num(scene, "zoom_by_milli")));
        double ax = num(scene, "about_x") - w / 2.0, ay = num(scene, "about_y") - h / 2.0;
        x = (x + Math.round(ax * (unit - unit(zoomed)))) & (WORLD - 1);
        y = clampY(y + Math.round(ay * (unit - unit(zoomed))));
        zoom = zoomed;
        unit = unit(zoom);

        bitmap.eraseColor(dark ? 0xFF263238 : 0xFFF2EFE9);
        grid(bitmap, x, y, zoom, dark ? 0xFF37474F : 0xFFD9D2C5);
        double pin = PIN_DP * Math.max(1, num(scene, "density_milli")) / 1000.0;
        List<Object> marks = new ArrayList<>();
        List<List<long[]>> spots = new ArrayList<>();
        for (Map<String, Object> p : people) {
            long[] at = world(p);
            double px = w / 2.0 + dx(at[0], x) / unit, py = h / 2.0 + (at[1] - y) / unit;
            if (px < -num(scene, "margin_x") - pin || px > w + num(scene, "margin_x") + pin
                    || py < -num(scene, "margin_y") - pin || py > h + num(scene, "margin_y") + pin) continue;
            // A person joins the last mark whose first member lies within a pin, measured unrounded.
            int together = -1;
            for (int i = 0; i < spots.size(); i++) {
                long[] first = spots.get(i).get(0);
                if (Math.hypot(dx(at[0], first[0]), at[1] - first[1]) / unit < pin) together = i;
            }
            if (together < 0) {
                together = marks.size();
                marks.add(map("x", Math.round(px), "y", Math.round(py), "peers", new ArrayList<Object>()));
                spots.add(new ArrayList<>());
            }
            @SuppressWarnings("unchecked") List<Object> peers = (List<Object>) cast(marks.get(together)).get("peers");
            peers.add(str(p, "peer"));
            spots.get(together).add(at);
        }
        for (int i = 0; i < marks.size(); i++) {
            // A cluster splits where its farthest member lies a pin from its first. The app flies to
            // the mark's whole pixel, whose rounding doubles with each level, so one tap flies at most
            // log2(pin / 2) levels: the cluster lands within half a pin of it and the next tap goes on.
            double far = 0;
            long[] first = spots.get(i).get(0);
            for (long[] b : spots.get(i)) far = Math.max(far, Math.hypot(dx(first[0], b[0]), first[1] - b[1]));
            long split = far == 0 ? MAX_ZOOM * 1000 : (long) Math.ceil(1000 * (24 - Math.log(far / pin) / Math.log(2)));
            split = Math.min(split, zoom + (long) (1000 * Math.log(pin / 2) / Math.log(2)));
            cast(marks.get(i)).put("split_milli", Math.max(0, Math.min(MAX_ZOOM * 1000, split)));
        }
        Map<String, Object> f = map("ok", true, "margin_x", num(scene, "margin_x"), "margin_y", num(scene, "margin_y"),
                "x", x, "y", y, "zoom_milli", zoom, "marks", marks, "max_zoom", MAX_ZOOM, "fling", fling,
                "room_north", Math.round(y / unit - h / 2.0), "room_south", Math.round((WORLD - y) / unit - h / 2.0),
                "selected", scene.get("selected"), "prefetching", false, "loading", false, "pending", false,
                "filling", false);
        if (own) {
            long[] at = world(map("lat_e6", scene.get("own_lat_e6"), "lon_e6", scene.get("own_lon_e6")));
            f.put("own_x", Math.round(w / 2.0 + dx(at[0], x) / unit));
            f.put("own_y", Math.round(h / 2.0 + (at[1] - y) / unit));
        }
        return f;
    }

    /** Plain lines along the tile edges of the frame's zoom level, so panning and zooming show on the ground. */
    private static void grid(Bitmap bitmap, long x, long y, long zoom, int colour) {
        Canvas canvas = new Canvas(bitmap);
        Paint line = new Paint();
        line.setColor(colour);
        double unit = unit(zoom), tile = WORLD >> (zoom / 1000), cx = bitmap.getWidth() / 2.0, cy = bitmap.getHeight() / 2.0;
        for (double wx = Math.ceil((x - cx * unit) / tile) * tile; wx <= x + cx * unit; wx += tile) {
            float px = (float) (cx + (wx - x) / unit);
            canvas.drawLine(px, 0, px, bitmap.getHeight(), line);
        }
        // Rows stop at the poles, where the world ends.
        for (double wy = Math.max(0, Math.ceil((y - cy * unit) / tile) * tile); wy <= Math.min(WORLD, y + cy * unit); wy += tile) {
            float py = (float) (cy + (wy - y) / unit);
            canvas.drawLine(0, py, bitmap.getWidth(), py, line);
        }
    }

    /** World units per frame pixel at a zoom in thousandths: 256 pixels a tile. */
    private static double unit(long zoomMilli) {
        return Math.pow(2, 24 - zoomMilli / 1000.0);
    }

    private static long clampY(long y) {
        return Math.max(0, Math.min(WORLD - 1, y));
    }

    /** The shortest signed distance from b to a around the wrapping x. */
    private static long dx(long a, long b) {
        return ((a - b + WORLD / 2) & (WORLD - 1)) - WORLD / 2;
    }

    /** A position's place on the 2^32 Web Mercator square. */
    private static long[] world(Map<String, Object> p) {
        double lat = Math.max(-85.0511287798, Math.min(85.0511287798, num(p, "lat_e6") / 1e6));
        double rad = Math.toRadians(lat);
        double y = (1 - Math.log(Math.tan(rad) + 1 / Math.cos(rad)) / Math.PI) / 2 * WORLD;
        long x = (long) Math.floor((num(p, "lon_e6") / 1e6 + 180) / 360 * WORLD);
        return new long[] {x & (WORLD - 1), clampY((long) Math.floor(y))};
    }

    // ---- positions -----------------------------------------------------------------------------

    /** The own last fix, or null before the first. */
    @SuppressWarnings("unchecked")
    private static Map<String, Object> fix(Node n) {
        return (Map<String, Object>) n.s.extra.get("fix");
    }

    /** The running live shares, by peer: the key of the live message. */
    @SuppressWarnings("unchecked")
    private static Map<String, Long> shares(Node n) {
        return (Map<String, Long>) n.s.extra.computeIfAbsent("shares", k -> new HashMap<String, Long>());
    }

    /** A fix from a fix or share command, or null when it is not on the earth. */
    private static HashMap<String, Object> reading(Map<String, Object> r) {
        if (Math.abs(num(r, "lat_e6")) > 90_000_000 || Math.abs(num(r, "lon_e6")) > 180_000_000) return null;
        HashMap<String, Object> fix = new HashMap<>();
        for (String k : new String[] {"lat_e6", "lon_e6", "alt_e2", "accuracy_e2", "at"}) fix.put(k, num(r, k));
        if (num(r, "at") == 0) fix.put("at", now());
        return fix;
    }

    /** Sends a position message from the own fix; a live one carries when it ends. */
    private static Msg post(Node n, Conv c, Map<String, Object> fix, boolean live, long until) {
        Msg m = new Msg(n.s.key());
        m.kind = "position";
        m.extra.putAll(fix);
        ArrayList<Object> run = new ArrayList<>();
        run.add(new HashMap<>(fix));
        m.extra.put("run", run);
        if (live) {
            m.extra.put("live", true);
            m.extra.put("until", until);
        }
        Chats.post(n, c, m);
        return m;
    }

    /** Passes a live message's new state on to the peer. */
    private static void send(Node n, Conv c, Msg m) {
        Map<String, Object> packet = map("type", "position", "from", n.s.address, "id", m.id);
        packet.put("extra", new HashMap<>(m.extra));
        Node.deliver(c.peer, packet);
    }

    /** Takes in the new state of a live position the peer sent before; true when it changed one. */
    @SuppressWarnings("unchecked")
    static boolean receive(Node n, Conv c, Map<String, Object> packet) {
        Msg m = c.byId(str(packet, "id"));
        if (!"position".equals(str(packet, "type")) || m == null || m.ours
                || !(packet.get("extra") instanceof Map<?, ?> extra)) return false;
        m.extra.clear();
        m.extra.putAll((Map<String, Object>) extra);
        return true;
    }

    /** Ends the live share with a peer: its message stops being live, here and there. */
    private static void end(Node n, String peer) {
        Long key = shares(n).remove(peer);
        Conv c = n.s.convs.get(peer);
        Msg m = key == null || c == null ? null : c.byKey(key);
        if (m == null) return;
        m.extra.put("ended", now());
        send(n, c, m);
    }

    /** Ends the shares whose time is up. */
    private static void expire(Node n) {
        for (String peer : new ArrayList<>(shares(n).keySet())) {
            Conv c = n.s.convs.get(peer);
            Msg m = c == null ? null : c.byKey(shares(n).get(peer));
            if (m == null || live(m).isEmpty()) end(n, peer);
        }
    }

    /** A new own fix; every live share sends it on as an update of its message. */
    private static void told(Node n, HashMap<String, Object> fix) {
        n.s.extra.put("fix", fix);
        n.s.extra.remove("no_fix");
        // An engine with a fix announces itself: its code and where it is.
        Node.announce(n.s.address, map("lxma", Codes.lxma(n.s.address, n.s.name), "lat_e6", num(fix, "lat_e6"),
                "lon_e6", num(fix, "lon_e6"), "accuracy_e2", num(fix, "accuracy_e2"), "at", num(fix, "at")));
        expire(n);
        for (Map.Entry<String, Long> share : shares(n).entrySet()) {
            Conv c = n.s.conv(share.getKey());
            Msg m = c.byKey(share.getValue());
            m.extra.putAll(fix);
            @SuppressWarnings("unchecked") List<Object> run = (List<Object>) m.extra.get("run");
            run.add(new HashMap<>(fix));
            send(n, c, m);
        }
        n.changed();
    }

    /** "Live until 14:30", "Live", or "" once the share is over. */
    private static String live(Msg m) {
        long until = num(m.extra, "until");
        if (!bool(m.extra, "live") || num(m.extra, "ended") != 0 || (until != 0 && until <= now())) return "";
        return until == 0 ? "Live" : "Live until " + clock(until);
    }

    private static String clock(long unix) {
        return DateTimeFormatter.ofPattern("HH:mm").format(Instant.ofEpochSecond(unix).atZone(ZoneId.systemDefault()));
    }

    private static String place(Map<String, Object> fix) {
        return String.format(Locale.ROOT, "%.5f, %.5f", num(fix, "lat_e6") / 1e6, num(fix, "lon_e6") / 1e6);
    }

    private static String accuracy(Map<String, Object> fix) {
        return num(fix, "accuracy_e2") > 0 ? "±" + Math.round(num(fix, "accuracy_e2") / 100.0) + " m" : "";
    }

    /** The newest position the peer sent, or null. */
    private static Msg latest(Conv c) {
        for (int i = c.messages.size() - 1; i >= 0; i--) {
            Msg m = c.messages.get(i);
            if (!m.ours && "position".equals(m.kind)) return m;
        }
        return null;
    }

    /** The people with a position, newest first, whose name holds the query; the nearby ones too. */
    static List<Map<String, Object>> people(Node n, String query) {
        List<Map<String, Object>> out = new ArrayList<>();
        String q = query.trim().toLowerCase(Locale.ROOT);
        Map<String, Object> opened = cast(n.s.extra.get("opened"));
        for (Conv c : n.s.convs.values()) {
            Msg m = latest(c);
            if (c.blocked || m == null || !c.title().toLowerCase(Locale.ROOT).contains(q)) continue;
            // The map opened at an older fix of this peer shows them there, as they were then.
            Map<String, Object> fix = opened != null && c.peer.equals(str(opened, "peer")) ? opened : m.extra;
            String live = fix == m.extra ? live(m) : "";
            long at = num(fix, "at");
            out.add(map("peer", c.peer, "name", c.title(), "initials", Session.initials(c.title()),
                    "lat_e6", num(fix, "lat_e6"), "lon_e6", num(fix, "lon_e6"), "at", at,
                    "liveness", !live.isEmpty() ? "live" : bool(fix, "live") ? "stale" : "",
                    "ring", live.isEmpty() ? "" : "accent", "stale", now() - at > STALE_S,
                    "words", (live.isEmpty() ? "" : live + " · ") + accuracy(fix)));
        }
        // Announced identities that are no contact are nearby: a grey pin, added by their code.
        for (Map<String, Object> a : n.announced()) {
            Map<String, Object> card = Codes.parse(str(a, "lxma"));
            String peer = str(card, "address"), name = str(card, "known").isEmpty() ? "Someone nearby" : str(card, "known");
            if (card.containsKey("error") || peer.equals(n.s.address) || n.s.convs.containsKey(peer)
                    || !name.toLowerCase(Locale.ROOT).contains(q)) continue;
            out.add(map("peer", peer, "name", name, "nearby", true, "lxma", str(card, "lxma"),
                    "lat_e6", num(a, "lat_e6"), "lon_e6", num(a, "lon_e6"), "at", num(a, "at"),
                    "stale", now() - num(a, "at") > STALE_S, "words", accuracy(a)));
        }
        out.sort((a, b) -> Long.compare(num(b, "at"), num(a, "at")));
        return out;
    }

    /**
     * Keeps the fix of the selected peer the scene was opened at while the map stays on that peer,
     * unless it is their newest; true when that changed, so the screens ask for people anew.
     */
    private static boolean opened(Node n, Map<String, Object> scene) {
        Object was = n.s.extra.get("opened");
        Object is = scene.containsKey("at_lat_e6")
                ? older(n, str(scene, "selected"), num(scene, "at_lat_e6"), num(scene, "at_lon_e6"))
                : was != null && str(cast(was), "peer").equals(str(scene, "selected")) ? was : null;
        if (Objects.equals(was, is)) return false;
        if (is == null) n.s.extra.remove("opened");
        else n.s.extra.put("opened", is);
        return true;
    }

    /** The fix the peer sent at that point, or null when there is none or it is their newest. */
    private static Map<String, Object> older(Node n, String peer, long lat, long lon) {
        Conv c = n.s.convs.get(peer);
        Msg newest = c == null ? null : latest(c);
        if (newest == null || num(newest.extra, "lat_e6") == lat && num(newest.extra, "lon_e6") == lon) return null;
        Map<String, Object> fix = null;
        for (Msg m : c.messages) {
            if (m.ours || !"position".equals(m.kind)) continue;
            @SuppressWarnings("unchecked") List<Object> run = (List<Object>) m.extra.get("run");
            for (Object u : run == null ? List.of((Object) m.extra) : run)
                if (num(cast(u), "lat_e6") == lat && num(cast(u), "lon_e6") == lon)
                    fix = map("peer", peer, "lat_e6", lat, "lon_e6", lon, "at", num(cast(u), "at"),
                            "accuracy_e2", num(cast(u), "accuracy_e2"));
        }
        return fix;
    }

    // ---- what the screens show -----------------------------------------------------------------

    /** Adds the sharing and position keys to a conversation row. */
    static void row(Node n, Conv c, Map<String, Object> row) {
        expire(n);
        row.put("sharing", shares(n).containsKey(c.peer));
        Msg theirs = latest(c);
        if (theirs != null) {
            row.put("pin", live(theirs).isEmpty() ? "secondary" : "accent");
            row.put("pin_label", "Show " + c.title() + " on the map");
        }
        Msg last = c.last();
        if (last != null && "position".equals(last.kind)) {
            row.put("live", live(last));
            row.put("last", "📍 " + place(last.extra));
        }
    }

    /** Adds a message's position keys to its row. */
    static void row(Node n, Conv c, Msg m, Map<String, Object> row) {
        if (!"position".equals(m.kind)) return;
        @SuppressWarnings("unchecked") List<Object> run = (List<Object>) m.extra.get("run");
        row.put("lat_e6", num(m.extra, "lat_e6"));
        row.put("lon_e6", num(m.extra, "lon_e6"));
        row.put("place", place(m.extra));
        row.put("accuracy", accuracy(m.extra));
        row.put("fix_at", num(m.extra, "at"));
        row.put("live", live(m));
        row.put("updates", run == null ? 1L : run.size());
        row.put("since", run == null || run.isEmpty() ? num(m.extra, "at") : num(cast(run.get(0)), "at"));
        if (bool(m.extra, "live") && live(m).isEmpty())
            row.put("stale_at", num(m.extra, "ended") != 0 ? num(m.extra, "ended") : num(m.extra, "until"));
    }

    /** Adds the live-share chip to the chat's header. */
    static void header(Node n, Conv c, Map<String, Object> header) {
        expire(n);
        Long key = shares(n).get(c.peer);
        if (key == null) return;
        long until = num(c.byKey(key).extra, "until");
        header.put("share", "Sharing your position live " + (until == 0 ? "until you stop" : "until " + clock(until)));
        header.put("share_stop", "Stop");
    }

    /** Adds the open sheet to the compose bar: the attach sheet, or the position sheet with the own fix. */
    static void bar(Node n, Conv c, Map<String, Object> bar) {
        String sheet = str(c.extra, "sheet");
        bar.put("sheet", sheet);
        List<Object> rows = new ArrayList<>();
        if (sheet.equals("attach")) {
            bar.put("sheet_title", "Send");
            rows.add(map("id", "sheet_gallery", "label", "Photo"));
            rows.add(map("id", "sheet_file", "label", "File"));
            rows.add(map("id", "sheet_position", "label", "Position"));
        } else if (sheet.equals("position")) {
            Map<String, Object> fix = fix(n);
            bar.put("sheet_title", "Your position");
            bar.put("has_fix", fix != null);
            if (fix != null) {
                String accuracy = accuracy(fix);
                bar.put("fix_words", place(fix) + (accuracy.isEmpty() ? "" : " · " + accuracy));
                bar.put("fix_lat_e6", num(fix, "lat_e6"));
                bar.put("fix_lon_e6", num(fix, "lon_e6"));
                rows.add(map("id", "sheet_share_now", "label", "Send this position"));
                rows.add(map("id", "sheet_share_15_min", "label", "Share live for 15 minutes"));
                rows.add(map("id", "sheet_share_1_h", "label", "Share live for 1 hour"));
                rows.add(map("id", "sheet_share_8_h", "label", "Share live for 8 hours"));
                rows.add(map("id", "sheet_share_until_stopped", "label", "Share live until I stop"));
            } else {
                bar.put("fix_words", bool(n.s.extra, "no_fix") ? "No position: location is off." : "Finding your position…");
            }
            if (bool(n.s.extra, "no_fix")) rows.add(map("id", "sheet_location_on", "label", "Turn location on"));
        }
        if (!sheet.isEmpty()) bar.put("sheet_rows", rows);
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> cast(Object o) {
        return (Map<String, Object>) o;
    }

    static Map<String, Object> handle(Node n, String t, Map<String, Object> r) {
        String peer = str(r, "peer");
        switch (t) {
            case "fix": {
                HashMap<String, Object> fix = reading(r);
                if (fix == null) return error("That position is not on the earth.");
                told(n, fix);
                return ok();
            }
            case "no_fix":
                n.s.extra.put("no_fix", true);
                n.changed();
                return line("No position yet: location is off or can't be found.");
            case "shares": {
                expire(n);
                List<Object> rows = new ArrayList<>();
                for (Map.Entry<String, Long> share : shares(n).entrySet()) {
                    Conv c = n.s.conv(share.getKey());
                    rows.add(map("peer", c.peer, "id", c.peer, "name", c.title(), "words", live(c.byKey(share.getValue()))));
                }
                Map<String, Object> answer = map("title", "Live positions", "empty", "You aren't sharing your position live.",
                        "stop", "Stop");
                answer.put("shares", rows);
                return answer;
            }
            case "people": {
                Map<String, Object> answer = ok();
                answer.put("people", new ArrayList<Object>(people(n, str(r, "query"))));
                return answer;
            }
            case "sheet":
            case "start_share":
            case "share_fix":
            case "stop_share":
            case "share":
            case "run":
                break;
            default:
                return null;
        }
        if (!Chats.known(n, peer)) return error("There is no conversation with " + peer + ".");
        Conv c = n.s.conv(peer);
        switch (t) {
            case "sheet":
                c.extra.put("sheet", str(r, "sheet"));
                return ok();
            case "share": {
                HashMap<String, Object> fix = reading(r);
                if (fix == null) return error("That position is not on the earth.");
                told(n, fix);
                post(n, c, fix, false, 0);
                return ok();
            }
            case "run": {
                Msg m = c.byKey(num(r, "key"));
                if (m == null || !"position".equals(m.kind)) return error("That message holds no position.");
                List<Object> run = new ArrayList<>();
                @SuppressWarnings("unchecked") List<Object> updates = (List<Object>) m.extra.get("run");
                for (Object u : updates == null ? List.of((Object) m.extra) : updates)
                    run.add(map("at", num(cast(u), "at"), "lat_e6", num(cast(u), "lat_e6"),
                            "lon_e6", num(cast(u), "lon_e6"), "place", place(cast(u)), "accuracy", accuracy(cast(u))));
                Map<String, Object> answer = ok();
                answer.put("run", run);
                return answer;
            }
            case "stop_share":
                if (!shares(n).containsKey(c.peer)) return error("You aren't sharing your position with " + c.title() + ".");
                end(n, c.peer);
                n.changed();
                return ok();
            default:
                break;
        }
        // Sharing once or live needs a position to start from; either closes the sheet.
        Map<String, Object> fix = fix(n);
        Long seconds = DURATIONS.get(str(r, "duration"));
        if (t.equals("start_share") && seconds == null) return error("Unknown duration " + str(r, "duration") + ".");
        if (fix == null) return error("There is no position to share yet.");
        c.extra.put("sheet", "");
        if (t.equals("share_fix")) {
            post(n, c, fix, false, 0);
            return ok();
        }
        long until = seconds == 0 ? 0 : now() + seconds;
        Long key = shares(n).get(c.peer);
        Msg m = key == null ? null : c.byKey(key);
        if (m != null) {
            m.extra.put("until", until);
            send(n, c, m);
            n.changed();
        } else {
            shares(n).put(c.peer, post(n, c, fix, true, until).key);
        }
        return ok();
    }
}
