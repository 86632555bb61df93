/*
 * Part of the stand-in for the native engine (see Engine): one message as the engine keeps it.
 */
package stub.engine;

import java.io.Serializable;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

final class Msg implements Serializable {
    private static final long serialVersionUID = 1;

    /** Stable id on this device. */
    final long key;
    /** The wire id both sides know; empty until it is sent. */
    String id = "";
    boolean ours;
    String body = "";
    /** Unix seconds. */
    long at;
    /** Delivery word for our own messages: sending, delivered, read, failed. */
    String state = "";
    long readAt;
    /** text, photo, file, voice, position, note. */
    String kind = "text";
    /** The author's address in a group. */
    String writer = "";
    /** The id of the message this one replies to. */
    String quote = "";
    /** Reactions by address. */
    final Map<String, String> reactions = new LinkedHashMap<>();
    /** What the other parts of the engine keep about this message (photo, files, voice, position). */
    final Map<String, Object> extra = new HashMap<>();

    Msg(long key) {
        this.key = key;
    }
}
