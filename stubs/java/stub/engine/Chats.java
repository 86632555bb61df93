/*
 * Part of the stand-in for the native engine (see Engine): the chat: messages, the compose bar, sending and what arrives from the network folder.
 */
package stub.engine;

import java.util.Map;

import static stub.engine.Values.*;

final class Chats {
    private Chats() {}

    /** Whether a peer can be opened: a conversation exists, or it is an address. */
    static boolean known(Node n, String peer) {
        return n.s.convs.containsKey(peer) || peer.matches("[0-9a-f]{32}");
    }

    /** The conversation is on screen: what arrived counts as read. */
    static void read(Node n, Conv c) {
        c.unread = 0;
    }

    /** The preview line of a message in the list. */
    static String preview(Msg m) {
        return m.body;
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
        m.state = Node.deliver(c.peer, packet) ? "delivered" : "failed";
        n.changed();
    }

    /** Takes in one packet from the network folder; true when anything changed. */
    @SuppressWarnings("unchecked")
    static boolean receive(Node n, Map<String, Object> packet) {
        String from = str(packet, "from");
        if (from.isEmpty()) return false;
        Conv c = n.s.conv(from);
        if (c.blocked) return false;
        if (c.name.isEmpty()) c.name = str(packet, "from_name");
        switch (str(packet, "type")) {
            case "msg": {
                if (c.byId(str(packet, "id")) != null) return false;
                Msg m = new Msg(n.s.key());
                m.id = str(packet, "id");
                m.kind = str(packet, "kind");
                m.body = str(packet, "body");
                m.at = num(packet, "at");
                m.quote = str(packet, "quote");
                if (packet.get("extra") instanceof Map<?, ?> extra) m.extra.putAll((Map<String, Object>) extra);
                c.messages.add(m);
                c.lastReceived = now();
                c.archived = false;
                if (!from.equals(n.open)) c.unread++;
                return true;
            }
            default:
                return false;
        }
    }

    /** One message row as the chat draws it. */
    static Map<String, Object> row(Node n, Conv c, Msg m) {
        Map<String, Object> row = map("key", m.key, "id", m.id, "ours", m.ours, "body", m.body, "at", m.at,
                "state", m.state, "read_at", m.readAt, "meta", true);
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
        Geo.header(n, c, header);
        Contacts.header(n, c, header);
        header.putAll(bar(n, peer));
        java.util.List<Object> rows = new java.util.ArrayList<>();
        for (Msg m : c.messages) rows.add(row(n, c, m));
        header.put("messages", rows);
        return header;
    }

    /** The compose bar: its buttons, hint, staged photo, sheet and recording. */
    static Map<String, Object> bar(Node n, String peer) {
        Conv c = n.s.conv(peer);
        Map<String, Object> bar = map("hint", "Message");
        java.util.List<Object> buttons = new java.util.ArrayList<>();
        for (String id : new String[] {"emoji", "locate", "camera", "record", "plus", "send"})
            buttons.add(map("id", id, "label", id));
        bar.put("buttons", buttons);
        Media.bar(n, c, bar);
        Geo.bar(n, c, bar);
        return bar;
    }

    static Map<String, Object> handle(Node n, String t, Map<String, Object> r) {
        switch (t) {
            case "messages":
                return messages(n, str(r, "peer"));
            case "bar":
                return bar(n, str(r, "peer"));
            default:
                return null;
        }
    }
}
