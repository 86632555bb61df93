/*
 * Part of the stand-in for the native engine (see Engine): one conversation as the engine keeps
 * it, saved with the rest of the State in the home folder.
 */
package stub.engine;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

final class Conv implements Serializable {
    private static final long serialVersionUID = 1;

    /** The peer's address: 32 hex digits, or a group's id. */
    final String peer;
    /** The name the peer announced, or the one it was added under. */
    String name = "";
    /** The name the user gave it. */
    String petname = "";
    boolean pinned;
    boolean archived;
    boolean blocked;
    boolean verified;
    boolean group;
    /** Whether the add-to-contacts banner is still offered. */
    boolean askLink = true;
    /** 0 when not muted, -1 for always, else the unix second the mute ends. */
    long mutedUntil;
    long unread;
    String draft = "";
    String draftReply = "";
    long lastReceived;
    long lastSent;
    final List<Msg> messages = new ArrayList<>();
    /** What the other parts of the engine keep about this conversation. */
    final Map<String, Object> extra = new HashMap<>();

    Conv(String peer) {
        this.peer = peer;
    }

    /** The name to show: the user's, the linked phone contact's, the announced one, or the start of the address. */
    String title() {
        if (!petname.isEmpty()) return petname;
        if (extra.get("link") instanceof Map<?, ?> link && link.get("name") instanceof String n && !n.isEmpty()) return n;
        if (!name.isEmpty()) return name;
        return peer.length() > 8 ? "<" + peer.substring(0, 8) + ">" : peer;
    }

    boolean muted(long now) {
        return mutedUntil < 0 || mutedUntil > now;
    }

    Msg last() {
        return messages.isEmpty() ? null : messages.get(messages.size() - 1);
    }

    Msg byKey(long key) {
        for (Msg m : messages) if (m.key == key) return m;
        return null;
    }

    Msg byId(String id) {
        for (Msg m : messages) if (!id.isEmpty() && id.equals(m.id)) return m;
        return null;
    }
}
