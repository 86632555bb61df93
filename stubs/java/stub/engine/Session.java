/*
 * Part of the stand-in for the native engine (see Engine): starting a session, the own identity,
 * contact codes and the conversation list.
 */
package stub.engine;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import static stub.engine.Values.*;

final class Session {
    private Session() {}

    /**
     * Start or take back: a stored identity starts; a home code makes one; nothing asks for a code.
     * A stored identity that the network names as running in another home answers "moved", unless
     * it is taken back or its home was copied here from another (a phone move).
     */
    static Map<String, Object> start(Map<String, Object> r) {
        File home = new File(str(r, "home"));
        String code = str(r, "code");
        boolean takeBack = str(r, "t").equals("take_back");
        synchronized (Engine.class) {
            Node running = Engine.node();
            if (running != null && running.home.equals(home) && code.isEmpty()) {
                if (takeBack) hold(running.s, home);
                return started(running);
            }
            State s = running != null && running.home.equals(home) ? running.s : State.load(home);
            String holder = s == null || takeBack ? "" : holder(s);
            if (!holder.isEmpty() && s.home.equals(home.getAbsolutePath()) && !holder.equals(s.home))
                return map("error", "Another phone started this identity after this one. Take it back to use it here.",
                        "need", "moved");
            if (!code.isEmpty()) {
                String[] h = Codes.home(code);
                if (h == null)
                    return map("error", "This home code can't be read. Check it and try again.", "need", "code",
                            "details", "not a home code: " + code);
                String server = h[1].isEmpty() ? str(r, "server") : h[1];
                if (server.isEmpty())
                    return map("error", "The code names no server. Enter the server as well.", "need", "server");
                if (s == null) {
                    s = new State();
                    s.secret = Codes.secret();
                    s.address = Codes.address(s.secret);
                }
                s.homeCode = h[0];
                s.server = server;
            } else if (s == null) {
                return map("error", "This phone has no account yet. Enter a home code.", "need", "code");
            }
            if (running != null && running.s != s) Engine.stop();
            home.mkdirs();
            hold(s, home);
            s.save(home);
            Node n = running != null && running.s == s ? running : new Node(home, s);
            Engine.running(n);
            return started(n);
        }
    }

    private static Map<String, Object> started(Node n) {
        return map("ok", true, "here", here(n), "link", !n.s.server.isEmpty(), "address", n.s.address);
    }

    /** The file in the address's network folder naming the home the identity last started in. */
    private static File holderFile(State s) {
        return new File(new File(Node.net(), s.address), "holder");
    }

    /** The home the identity last started in, or "" when none is recorded. */
    private static String holder(State s) {
        try {
            return Files.readString(holderFile(s).toPath()).trim();
        } catch (IOException e) {
            return "";
        }
    }

    /** Records this home as the one the identity runs in. */
    private static void hold(State s, File home) {
        s.home = home.getAbsolutePath();
        holderFile(s).getParentFile().mkdirs();
        try {
            Files.writeString(holderFile(s).toPath(), s.home);
        } catch (IOException ignored) {
            // Without the record no other home is told it moved.
        }
    }

    /** Whether this session's home is still the one its identity runs in. */
    static boolean here(Node n) {
        return holder(n.s).equals(n.home.getAbsolutePath());
    }

    /** Verbs that need no session: reading a code, the device facts and the photo zoom. */
    static Map<String, Object> free(String t, Map<String, Object> r) {
        switch (t) {
            case "lxma": return Codes.parse(str(r, "code"));
            case "sense": return ok();
            case "zoom": return Media.zoom(r);
            default: return null;
        }
    }

    static Map<String, Object> handle(Node n, String t, Map<String, Object> r) {
        State s = n.s;
        switch (t) {
            case "front":
                return ok();
            case "network":
                // A changed network means reconnecting; the link follows whether there is one, and
                // with a link the folder network is reachable at once.
                if (bool(r, "changed")) {
                    boolean up = !str(r, "kind").equals("none");
                    n.post(map("t", "network", "state", "reconnecting"));
                    n.post(map("t", "link", "up", up));
                    if (up) n.post(map("t", "network", "state", "connected"));
                }
                return ok();
            case "me":
                return me(n);
            case "open": {
                String peer = str(r, "peer");
                if (!Chats.known(n, peer)) return error("There is no conversation with " + peer + ".");
                n.open = peer;
                Chats.read(n, s.conv(peer));
                n.changed();
                return ok();
            }
            case "close":
                n.open = null;
                return ok();
            case "add_contact": {
                Map<String, Object> card = Codes.parse(str(r, "lxma"));
                if (card.containsKey("error")) return card;
                String address = str(card, "address");
                if (address.equals(s.address)) return error("This is your own code.");
                Conv c = s.conv(address);
                String name = str(r, "name");
                c.name = name.isEmpty() ? str(card, "known") : name;
                c.archived = false;
                n.changed();
                return ok();
            }
            case "rename":
                // Renaming the own address sets the name others see; any other sets the petname.
                if (str(r, "peer").equals(s.address)) s.name = str(r, "name").trim();
                else if (s.convs.containsKey(str(r, "peer"))) s.conv(str(r, "peer")).petname = str(r, "name").trim();
                else return error("There is no conversation with " + str(r, "peer") + ".");
                n.changed();
                return ok();
            case "unread":
            case "pin":
            case "archive":
            case "mute":
            case "forget": {
                Conv c = s.convs.get(str(r, "peer"));
                if (c == null) return error("There is no conversation with " + str(r, "peer") + ".");
                switch (t) {
                    case "unread" -> c.unread = bool(r, "unread") ? Math.max(1, c.unread) : 0;
                    case "pin" -> c.pinned = bool(r, "pinned");
                    case "archive" -> c.archived = bool(r, "archived");
                    case "mute" -> c.mutedUntil = num(r, "seconds") <= 0 ? num(r, "seconds") : now() + num(r, "seconds");
                    default -> s.convs.remove(c.peer);
                }
                n.changed();
                return ok();
            }
            case "conversations":
            case "archived":
                return list(n, t.equals("archived"), str(r, "query"));
            default:
                return null;
        }
    }

    static Map<String, Object> me(Node n) {
        State s = n.s;
        Map<String, Object> me = map("here", here(n), "address", s.address, "name", s.name,
                "lxma", Codes.lxma(s.address, s.name), "initials", initials(s.name.isEmpty() ? s.address : s.name));
        me.putAll(Codes.qr(Codes.lxma(s.address, s.name)));
        return me;
    }

    /** The list answer: own avatar, the counts and one row per conversation. */
    static Map<String, Object> list(Node n, boolean archived, String query) {
        State s = n.s;
        String q = query.trim().toLowerCase(Locale.ROOT);
        List<Conv> shown = new ArrayList<>();
        long archivedCount = 0;
        for (Conv c : s.convs.values()) {
            if (c.blocked) continue;
            if (c.archived) archivedCount++;
            if (c.archived != archived) continue;
            if (!q.isEmpty() && !c.title().toLowerCase(Locale.ROOT).contains(q)
                    && !c.peer.startsWith(q)) continue;
            shown.add(c);
        }
        shown.sort(Comparator.comparing((Conv c) -> !c.pinned).thenComparing(c -> -activity(c)));
        List<Object> rows = new ArrayList<>();
        for (Conv c : shown) rows.add(row(n, c));
        Map<String, Object> answer = map("address", s.address, "name", s.name,
                "initials", initials(s.name.isEmpty() ? s.address : s.name),
                "home_link", !s.server.isEmpty(), "home_client", !s.server.isEmpty(), "archived", archivedCount);
        answer.put("conversations", rows);
        return answer;
    }

    private static long activity(Conv c) {
        Msg last = c.last();
        return last == null ? 0 : last.at;
    }

    /** One conversation row, with the avatar keys. */
    static Map<String, Object> row(Node n, Conv c) {
        Msg last = c.last();
        Map<String, Object> row = map("peer", c.peer, "name", c.title(), "initials", initials(c.title()),
                "unread", c.unread, "pinned", c.pinned, "muted", c.muted(now()), "draft", c.draft,
                "at", last == null ? 0L : last.at);
        if (last != null) {
            row.put("ours", last.ours);
            row.put("state", last.state);
            row.put("read_at", last.readAt);
            row.put("kind", last.kind);
            row.put("last", Chats.preview(last));
        }
        Geo.row(n, c, row);
        return row;
    }

    /** Up to two initials of a name, or the first two characters of an address. */
    static String initials(String name) {
        StringBuilder out = new StringBuilder();
        for (String w : name.trim().split("\\s+")) {
            if (w.isEmpty() || out.length() >= 2) continue;
            out.appendCodePoint(Character.toUpperCase(w.codePointAt(0)));
        }
        return out.toString();
    }
}
