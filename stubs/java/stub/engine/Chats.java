/*
 * Part of the stand-in for the native engine (see Engine): the chat: messages, the compose bar, sending and what arrives from the network folder.
 *
 * Packets between identities: "msg" (a message, with "group" when it is a group's), "receipt" (the
 * ids of messages the reader opened, sent while receipts are on), "react" (a reaction, an empty
 * glyph takes it back) and the "group_…" packets Groups reads.
 */
package stub.engine;

import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import static stub.engine.Values.*;

final class Chats {
    private Chats() {}

    /** Emoji kept as recently used. */
    private static final int RECENTS = 24;
    /** Messages from the same side less than this many seconds apart join into one run. */
    private static final long JOINS_S = 300;

    /** Whether a peer can be opened: a conversation exists, or it is an address. */
    static boolean known(Node n, String peer) {
        return n.s.convs.containsKey(peer) || peer.matches("[0-9a-f]{32}");
    }

    /**
     * The conversation is on screen: what arrived counts as read. With receipts on, the sender
     * hears which of its messages were read; each message is told once.
     */
    static void read(Node n, Conv c) {
        c.unread = 0;
        List<Object> ids = new ArrayList<>();
        for (Msg m : c.messages)
            if (!m.ours && m.readAt == 0) {
                m.readAt = now();
                if (!m.id.isEmpty()) ids.add(m.id);
            }
        if (c.group || ids.isEmpty() || Boolean.FALSE.equals(n.s.settings.get("receipts"))) return;
        Node.deliver(c.peer, map("type", "receipt", "from", n.s.address, "ids", ids, "at", now()));
    }

    /** The preview line of a message in the list. */
    static String preview(Msg m) {
        if (!m.body.isEmpty()) return m.body;
        if (m.extra.get("photo") instanceof byte[]) return "\uD83D\uDCF7 Photo";
        List<Map<String, Object>> files = list(m.extra, "files");
        if (!files.isEmpty()) return "\uD83D\uDCCE " + str(files.get(0), "name");
        if (m.extra.get("voice_pcm") instanceof byte[]) return "\uD83C\uDFA4 Voice note";
        return "";
    }

    /**
     * Sends one of our messages: it is stored in the conversation and written to the peer's
     * folder as a "msg" packet carrying the message and its extra (photo, files, voice,
     * position). The state moves from sending to delivered once the folder holds it.
     */
    static void post(Node n, Conv c, Msg m) {
        m.ours = true;
        if (m.at == 0) m.at = now();
        if (m.id.isEmpty()) m.id = java.util.UUID.randomUUID().toString();
        m.state = "sending";
        if (!c.messages.contains(m)) c.messages.add(m);
        c.lastSent = m.at;
        Map<String, Object> packet = map("type", "msg", "from", n.s.address, "from_name", n.s.name,
                "id", m.id, "kind", m.kind, "body", m.body, "at", m.at, "quote", m.quote);
        packet.put("extra", new java.util.HashMap<>(m.extra));
        m.state = (c.group ? Groups.deliver(n, c, packet) : Node.deliver(c.peer, packet)) ? "delivered" : "failed";
        n.changed();
    }

    /** Takes in one packet from the network folder; true when anything changed. */
    @SuppressWarnings("unchecked")
    static boolean receive(Node n, Map<String, Object> packet) {
        String from = str(packet, "from");
        if (from.isEmpty()) return false;
        Conv known = n.s.convs.get(from);
        if (known != null && known.blocked) return false;
        String type = str(packet, "type");
        if (type.startsWith("group_")) return Groups.receive(n, packet);
        String group = str(packet, "group");
        Conv c = group.isEmpty() ? n.s.conv(from) : Groups.in(n, group, from);
        if (c == null) return false;
        if (c.name.isEmpty()) c.name = str(packet, "from_name");
        switch (type) {
            case "msg": {
                if (c.byId(str(packet, "id")) != null) return false;
                Msg m = new Msg(n.s.key());
                m.id = str(packet, "id");
                m.kind = str(packet, "kind");
                m.body = str(packet, "body");
                m.at = num(packet, "at");
                m.quote = str(packet, "quote");
                m.writer = group.isEmpty() ? "" : from;
                if (packet.get("extra") instanceof Map<?, ?> extra) m.extra.putAll((Map<String, Object>) extra);
                c.messages.add(m);
                c.lastReceived = now();
                c.archived = false;
                if (!c.peer.equals(n.open)) c.unread++;
                else read(n, c);
                return true;
            }
            case "receipt": {
                boolean changed = false;
                for (Object id : packet.get("ids") instanceof List<?> ids ? ids : List.of()) {
                    Msg m = c.byId(String.valueOf(id));
                    if (m == null || !m.ours) continue;
                    m.state = "read";
                    m.readAt = num(packet, "at");
                    changed = true;
                }
                return changed;
            }
            case "react": {
                Msg m = c.byId(str(packet, "id"));
                if (m == null) return false;
                if (str(packet, "glyph").isEmpty()) m.reactions.remove(from);
                else m.reactions.put(from, str(packet, "glyph"));
                return true;
            }
            default:
                return Geo.receive(n, c, packet);
        }
    }

    /** One message row as the chat draws it. */
    static Map<String, Object> row(Node n, Conv c, Msg m) {
        Map<String, Object> row = map("key", m.key, "id", m.id, "ours", m.ours, "body", m.body, "at", m.at,
                "state", m.state, "read_at", m.readAt, "meta", true);
        if (m.kind.equals("note")) row.put("note", true);
        if (!m.writer.isEmpty() && !m.ours) row.put("writer", Groups.name(n, c, m.writer));
        Msg quoted = c.byId(m.quote);
        if (quoted != null) {
            row.put("quote", quoted.body);
            row.put("quote_ours", quoted.ours);
        }
        Map<String, Map<String, Object>> chips = new LinkedHashMap<>();
        for (Map.Entry<String, String> r : m.reactions.entrySet()) {
            Map<String, Object> chip = chips.computeIfAbsent(r.getValue(), g -> map("content", g, "count", 0L, "ours", false));
            chip.put("count", num(chip, "count") + 1);
            if (r.getKey().equals(n.s.address)) chip.put("ours", true);
        }
        if (!chips.isEmpty()) row.put("chips", new ArrayList<Object>(chips.values()));
        Groups.row(n, c, m, row);
        Media.row(n, c, m, row);
        Geo.row(n, c, m, row);
        return row;
    }

    /** The whole conversation: the header, with the bar's keys, and one row per message. */
    static Map<String, Object> messages(Node n, String peer) {
        if (!known(n, peer)) return error("There is no conversation with " + peer + ".");
        Conv c = n.s.conv(peer);
        Map<String, Object> header = map("name", c.title(), "initials", Session.initials(c.title()),
                "verified", c.verified, "home_client", !n.s.server.isEmpty(), "draft", c.draft,
                "draft_reply", c.draftReply, "petname", c.petname, "announced", c.name);
        Groups.header(n, c, header);
        Geo.header(n, c, header);
        Contacts.header(n, c, header);
        header.putAll(bar(n, peer));
        java.util.List<Object> rows = new java.util.ArrayList<>();
        for (int i = 0; i < c.messages.size(); i++) {
            Msg m = c.messages.get(i);
            Msg before = i > 0 ? c.messages.get(i - 1) : null;
            Msg after = i + 1 < c.messages.size() ? c.messages.get(i + 1) : null;
            Map<String, Object> row = row(n, c, m);
            boolean newDay = before == null || !day(before.at).equals(day(m.at));
            if (newDay && m.at > 0) row.put("day", day(m.at));
            boolean joinsAfter = after != null && joins(m, after);
            row.put("joins_before", !newDay && joins(before, m));
            row.put("joins_after", joinsAfter);
            row.put("meta", !joinsAfter);
            row.put("newest", after == null);
            rows.add(row);
        }
        header.put("messages", rows);
        return header;
    }

    /** Whether b follows a in one run: same side and writer, same day, close in time, no note. */
    private static boolean joins(Msg a, Msg b) {
        return a.ours == b.ours && a.writer.equals(b.writer) && !a.kind.equals("note") && !b.kind.equals("note")
                && day(a.at).equals(day(b.at)) && b.at - a.at < JOINS_S;
    }

    /** The day divider's words for a time. */
    static String day(long at) {
        LocalDate day = Instant.ofEpochSecond(at).atZone(ZoneId.systemDefault()).toLocalDate();
        LocalDate today = LocalDate.now();
        if (day.equals(today)) return "Today";
        if (day.equals(today.minusDays(1))) return "Yesterday";
        return day.format(DateTimeFormatter.ofPattern("EEEE, d MMMM yyyy", Locale.ENGLISH));
    }

    /** The compose bar: its buttons, hint, staged photo, sheet and recording. */
    static Map<String, Object> bar(Node n, String peer) {
        // Asking about a peer does not make a conversation with it.
        Conv c = n.s.convs.containsKey(peer) ? n.s.conv(peer) : new Conv(peer);
        Map<String, Object> bar = map("hint", "Message");
        // Send takes the microphone's place once there is something to send.
        boolean sendable = !c.draft.isBlank() || c.extra.get("staged") instanceof byte[];
        java.util.List<Object> buttons = new java.util.ArrayList<>();
        buttons.add(map("id", "emoji", "label", "Emoji"));
        buttons.add(map("id", "locate", "label", "Position"));
        buttons.add(map("id", "camera", "label", "Camera"));
        buttons.add(sendable ? map("id", "send", "label", "Send") : map("id", "record", "label", "Record a voice note"));
        buttons.add(map("id", "plus", "label", "Attach"));
        bar.put("buttons", buttons);
        Media.bar(n, c, bar);
        Geo.bar(n, c, bar);
        return bar;
    }

    /** A message's details: who, when and how far it got, with the wire facts behind a button. */
    private static Map<String, Object> info(Node n, Conv c, Msg m) {
        DateTimeFormatter at = DateTimeFormatter.ofPattern("d MMMM yyyy, HH:mm:ss", Locale.ENGLISH)
                .withZone(ZoneId.systemDefault());
        List<Object> rows = new ArrayList<>();
        String who = m.ours ? c.title() : m.writer.isEmpty() ? c.title() : Groups.name(n, c, m.writer);
        rows.add(map("label", m.ours ? "To" : "From", "value", who));
        rows.add(map("label", "Sent", "value", at.format(Instant.ofEpochSecond(m.at))));
        if (m.ours) rows.add(map("label", "State", "value", m.state.equals("read")
                ? "Read " + at.format(Instant.ofEpochSecond(m.readAt)) : m.state));
        Map<String, Object> info = map("rows", rows);
        info.put("advanced", List.of("id " + m.id, "key " + m.key, "kind " + m.kind,
                "from " + (m.ours ? n.s.address : m.writer.isEmpty() ? c.peer : m.writer)));
        return info;
    }

    static Map<String, Object> handle(Node n, String t, Map<String, Object> r) {
        switch (t) {
            case "messages":
                return messages(n, str(r, "peer"));
            case "bar":
                return bar(n, str(r, "peer"));
            case "used":
                n.s.recents.remove(str(r, "glyph"));
                n.s.recents.add(0, str(r, "glyph"));
                while (n.s.recents.size() > RECENTS) n.s.recents.remove(RECENTS);
                return ok();
            case "recents":
                return map("recents", new ArrayList<Object>(n.s.recents));
            case "group":
                return Groups.handle(n, r);
            case "send", "reply", "draft", "react", "forward", "delete", "info", "send_again":
                break;
            default:
                return null;
        }
        String peer = str(r, "peer");
        if (!known(n, peer)) return error("There is no conversation with " + peer + ".");
        Conv c = n.s.conv(peer);
        Msg m = r.containsKey("key") ? c.byKey(num(r, "key")) : c.byId(str(r, "id"));
        switch (t) {
            case "draft":
                // The bar was asked before this draft came: a draft turning blank or back redraws it.
                if (c.draft.isBlank() != str(r, "text").isBlank()) n.changed();
                c.draft = str(r, "text");
                c.draftReply = str(r, "reply");
                return ok();
            case "send", "reply": {
                String closed = Groups.closed(c);
                if (closed != null) return error(closed);
                if (t.equals("send") && Media.sendStaged(n, c, str(r, "text"))) return ok();
                if (str(r, "text").trim().isEmpty()) return error("There is nothing to send.");
                if (t.equals("reply") && m == null) return error("The message replied to is not here any more.");
                Msg sent = new Msg(n.s.key());
                sent.body = str(r, "text");
                if (m != null) sent.quote = m.id;
                c.draft = "";
                c.draftReply = "";
                post(n, c, sent);
                return ok();
            }
            case "react": {
                if (m == null) return error("This message is not here any more.");
                String glyph = str(r, "glyph").equals(m.reactions.get(n.s.address)) ? "" : str(r, "glyph");
                if (glyph.isEmpty()) m.reactions.remove(n.s.address);
                else m.reactions.put(n.s.address, glyph);
                Map<String, Object> packet = map("type", "react", "from", n.s.address, "id", m.id, "glyph", glyph);
                if (c.group) Groups.deliver(n, c, packet);
                else Node.deliver(c.peer, packet);
                n.changed();
                return ok();
            }
            case "forward": {
                Conv to = n.s.convs.get(str(r, "target"));
                if (m == null) return error("This message is not here any more.");
                if (to == null) return error("There is no conversation to forward to.");
                String closed = Groups.closed(to);
                if (closed != null) return error(closed);
                Msg copy = new Msg(n.s.key());
                copy.kind = m.kind;
                copy.body = m.body;
                copy.extra.putAll(m.extra);
                post(n, to, copy);
                return ok();
            }
            case "delete": {
                List<Object> keys = r.get("keys") instanceof List<?> l ? new ArrayList<>(l) : List.of();
                c.messages.removeIf(gone -> keys.contains(gone.key));
                n.changed();
                return ok();
            }
            case "info":
                return m == null ? error("This message is not here any more.") : info(n, c, m);
            default: {
                if (m == null || !m.ours) return error("This message is not here any more.");
                if (!m.state.equals("failed")) return error("This message went out already.");
                post(n, c, m);
                return m.state.equals("failed") ? error("The message could not be sent again.") : ok();
            }
        }
    }
}
