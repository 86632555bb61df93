/*
 * Part of the stand-in for the native engine (see Engine): groups.
 *
 * A group is a conversation whose peer is the group's id (32 hex digits, chosen by the app when it
 * creates one). Its extra holds "members" (each {peer, name, state, admin}; the states are joined,
 * invited, undelivered and left), "invite" (the inviter's address while an invitation waits) and
 * "ended" (why the group is over for this identity). Messages and reactions go to every member
 * who joined; "group_invite", "group_join", "group_leave", "group_remove" and "group_end" packets
 * carry the rest. An invitation also leaves a message of kind "invite" in the inviter's chat. The
 * chat's header carries the members (with "you"), their count as "group_members", and "admin".
 */
package stub.engine;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static stub.engine.Values.*;

final class Groups {
    private Groups() {}

    private static final String TRUST = "Everyone in the group sees your address and what you write there. "
            + "Join only if you trust its members.";

    @SuppressWarnings("unchecked")
    private static List<Map<String, Object>> members(Conv g) {
        return (List<Map<String, Object>>) g.extra.computeIfAbsent("members", k -> new ArrayList<Map<String, Object>>());
    }

    private static Map<String, Object> member(Conv g, String peer) {
        for (Map<String, Object> m : members(g)) if (str(m, "peer").equals(peer)) return m;
        return null;
    }

    private static boolean admin(Conv g, String peer) {
        Map<String, Object> m = member(g, peer);
        return m != null && bool(m, "admin");
    }

    /** A member's name: the one this identity knows the address by, else the one the group gave. */
    static String name(Node n, Conv g, String peer) {
        if (peer.equals(n.s.address)) return n.s.name.isEmpty() ? new Conv(peer).title() : n.s.name;
        Conv c = n.s.convs.get(peer);
        if (c != null && !c.title().startsWith("<")) return c.title();
        Map<String, Object> m = member(g, peer);
        return m == null || str(m, "name").isEmpty() ? new Conv(peer).title() : str(m, "name");
    }

    /** Why nothing can be sent to this conversation, or null when it can. */
    static String closed(Conv c) {
        if (!c.group) return null;
        if (c.extra.containsKey("ended")) return str(c.extra, "ended");
        return c.extra.containsKey("invite") ? "Join the group first." : null;
    }

    /** The group a packet from this member is for, while this identity is in it; else null. */
    static Conv in(Node n, String group, String from) {
        Conv g = n.s.convs.get(group);
        if (g == null || !g.group || closed(g) != null || member(g, from) == null) return null;
        return g;
    }

    /** Writes a packet for the group to every other member who joined; true when all have it. */
    static boolean deliver(Node n, Conv g, Map<String, Object> packet) {
        packet.put("group", g.peer);
        boolean all = true;
        for (Map<String, Object> m : members(g))
            if (!str(m, "peer").equals(n.s.address) && str(m, "state").equals("joined"))
                all &= Node.deliver(str(m, "peer"), packet);
        return all;
    }

    /** Tells every other member still listed, joined or not. */
    private static void tell(Node n, Conv g, String type, Object... more) {
        Map<String, Object> packet = map("type", type, "from", n.s.address, "from_name", n.s.name, "group", g.peer);
        packet.putAll(map(more));
        for (Map<String, Object> m : members(g))
            if (!str(m, "peer").equals(n.s.address) && !str(m, "state").equals("left")) Node.deliver(str(m, "peer"), packet);
    }

    private static void note(Node n, Conv g, String text) {
        Msg m = new Msg(n.s.key());
        m.kind = "note";
        m.body = text;
        m.at = now();
        g.messages.add(m);
    }

    /** Sends the invitation with the member list; the member's state says whether it got there. */
    private static void invite(Node n, Conv g, Map<String, Object> m) {
        List<Object> list = new ArrayList<>();
        for (Map<String, Object> each : members(g)) list.add(new HashMap<>(each));
        boolean there = Node.deliver(str(m, "peer"), map("type", "group_invite", "from", n.s.address,
                "from_name", n.s.name, "group", g.peer, "name", g.name, "members", list));
        m.put("state", there ? "invited" : "undelivered");
    }

    /** The members and the invitation, for the chat's header. */
    static void header(Node n, Conv g, Map<String, Object> header) {
        if (!g.group) return;
        List<Object> list = new ArrayList<>();
        for (Map<String, Object> m : members(g)) {
            String peer = str(m, "peer");
            list.add(map("peer", peer, "name", name(n, g, peer), "state", str(m, "state"), "admin", bool(m, "admin"),
                    "you", peer.equals(n.s.address)));
        }
        header.put("members", list);
        header.put("group_members", (long) list.size());
        header.put("admin", admin(g, n.s.address));
        if (g.extra.containsKey("ended")) header.put("ended", str(g.extra, "ended"));
        if (g.extra.containsKey("invite")) {
            header.put("invite_title", name(n, g, str(g.extra, "invite")) + " invites you to " + g.title() + ".");
            header.put("invite_trust", TRUST);
        }
    }

    /** The invitation's keys on the message it left in the inviter's chat. */
    static void row(Node n, Conv c, Msg m, Map<String, Object> row) {
        if (!m.kind.equals("invite")) return;
        Conv g = n.s.convs.get(str(m.extra, "group"));
        boolean waits = g != null && g.extra.containsKey("invite");
        row.put("invite_title", "Invitation to the group " + str(m.extra, "name"));
        row.put("invite_trust", TRUST);
        row.put("invite_state", waits ? "" : g == null || g.extra.containsKey("ended") ? "Not joined" : "Joined");
        row.put("invite_group", str(m.extra, "group"));
        row.put("invite_join", waits);
    }

    /** Core.group(verb, id, a, b, flag): create (a name, b members joined by commas), add, again, remove, remove_from_list (a member), leave, delete, join, decline. */
    static Map<String, Object> handle(Node n, Map<String, Object> r) {
        String verb = str(r, "verb"), id = str(r, "id"), a = str(r, "a");
        Conv g = n.s.convs.get(id);
        if (verb.equals("create")) {
            if (a.trim().isEmpty()) return error("Give the group a name.");
            if (!id.matches("[0-9a-f]{32}") || g != null) return error("This group id can't be used.");
            if (str(r, "b").isEmpty()) return error("Pick at least one member.");
            List<Conv> picked = new ArrayList<>();
            for (String p : str(r, "b").split(",")) {
                Conv c = n.s.convs.get(p);
                if (c == null || c.group) return error("Only people can be members of a group.");
                picked.add(c);
            }
            g = n.s.conv(id);
            g.group = true;
            g.name = a.trim();
            members(g).add(new HashMap<>(map("peer", n.s.address, "name", n.s.name, "state", "joined", "admin", true)));
            for (Conv c : picked) members(g).add(new HashMap<>(map("peer", c.peer, "name", c.title(), "state", "invited", "admin", false)));
            note(n, g, "You created the group " + g.name + ".");
            for (Map<String, Object> m : members(g)) if (!bool(m, "admin")) invite(n, g, m);
            n.changed();
            return ok();
        }
        if (g == null || !g.group) return error("There is no group " + id + ".");
        Map<String, Object> m = member(g, a);
        boolean admin = admin(g, n.s.address);
        switch (verb) {
            case "join", "decline": {
                if (!g.extra.containsKey("invite")) return error("There is no invitation to answer.");
                g.extra.remove("invite");
                boolean join = verb.equals("join");
                member(g, n.s.address).put("state", join ? "joined" : "left");
                tell(n, g, join ? "group_join" : "group_leave");
                if (join) note(n, g, "You joined the group.");
                else g.extra.put("ended", "You declined the invitation.");
                break;
            }
            case "leave", "delete": {
                if (closed(g) != null) return error(closed(g));
                if (verb.equals("delete") && !admin) return error("Only the admin can end the group.");
                tell(n, g, verb.equals("leave") ? "group_leave" : "group_end");
                member(g, n.s.address).put("state", "left");
                g.extra.put("ended", verb.equals("leave") ? "You left the group." : "You ended the group.");
                break;
            }
            case "add": {
                Conv c = n.s.convs.get(a);
                if (!admin || closed(g) != null) return error("Only the admin can add members.");
                if (c == null || c.group) return error("Only people can be members of a group.");
                if (m != null && !str(m, "state").equals("left")) return error(c.title() + " is in the group already.");
                if (m == null) members(g).add(m = new HashMap<>(map("peer", a, "name", c.title(), "admin", false)));
                invite(n, g, m);
                note(n, g, "You added " + c.title() + ".");
                break;
            }
            case "again", "remove", "remove_from_list": {
                if (!admin || closed(g) != null) return error("Only the admin can change the members.");
                if (m == null || a.equals(n.s.address)) return error("This is not a member you can change.");
                if (verb.equals("again")) invite(n, g, m);
                else if (verb.equals("remove")) {
                    tell(n, g, "group_remove", "peer", a);
                    note(n, g, "You removed " + name(n, g, a) + ".");
                }
                if (!verb.equals("again")) members(g).remove(m);
                break;
            }
            default:
                return error("unknown group verb " + verb);
        }
        n.changed();
        return ok();
    }

    /** Takes in a group packet; true when anything changed. */
    @SuppressWarnings("unchecked")
    static boolean receive(Node n, Map<String, Object> packet) {
        String from = str(packet, "from"), type = str(packet, "type");
        if (type.equals("group_invite")) {
            Conv g = n.s.convs.get(str(packet, "group"));
            if (g != null && (!g.group || closed(g) == null)) return false;
            Conv inviter = n.s.conv(from);
            if (inviter.name.isEmpty()) inviter.name = str(packet, "from_name");
            g = n.s.conv(str(packet, "group"));
            g.group = true;
            g.name = str(packet, "name");
            g.extra.remove("ended");
            g.extra.put("invite", from);
            members(g).clear();
            for (Map<String, Object> m : list(packet, "members")) members(g).add(new HashMap<>(m));
            if (member(g, n.s.address) == null)
                members(g).add(new HashMap<>(map("peer", n.s.address, "name", n.s.name, "admin", false)));
            member(g, n.s.address).put("state", "invited");
            Msg card = new Msg(n.s.key());
            card.kind = "invite";
            card.body = "Invitation to the group " + g.name;
            card.at = now();
            card.extra.putAll(map("group", g.peer, "name", g.name));
            inviter.messages.add(card);
            g.unread++;
            return true;
        }
        Conv g = in(n, str(packet, "group"), from);
        if (g == null) {
            // A join or leave from someone added after this identity got its list.
            g = n.s.convs.get(str(packet, "group"));
            if (g == null || !g.group || closed(g) != null || !type.equals("group_join")) return false;
            members(g).add(new HashMap<>(map("peer", from, "name", str(packet, "from_name"), "admin", false)));
        }
        String who = name(n, g, from);
        switch (type) {
            case "group_join", "group_leave":
                member(g, from).put("state", type.equals("group_join") ? "joined" : "left");
                note(n, g, who + (type.equals("group_join") ? " joined." : " left."));
                return true;
            case "group_remove", "group_end": {
                if (!admin(g, from)) return false;
                String gone = str(packet, "peer");
                if (type.equals("group_end") || gone.equals(n.s.address)) {
                    member(g, n.s.address).put("state", "left");
                    g.extra.put("ended", type.equals("group_end") ? who + " ended the group."
                            : who + " removed you from the group.");
                } else if (member(g, gone) != null) {
                    note(n, g, who + " removed " + name(n, g, gone) + ".");
                    members(g).remove(member(g, gone));
                }
                return true;
            }
            default:
                return false;
        }
    }
}
