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

    /** Takes in one packet from the network folder; true when anything changed. */
    static boolean receive(Node n, Map<String, Object> packet) {
        return false;
    }

    static Map<String, Object> handle(Node n, String t, Map<String, Object> r) {
        switch (t) {
            default:
                return null;
        }
    }
}
