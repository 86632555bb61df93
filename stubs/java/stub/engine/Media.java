/*
 * Part of the stand-in for the native engine (see Engine): photos, files, voice notes, the recording bar and the photo zoom.
 */
package stub.engine;

import java.util.Map;

import static stub.engine.Values.*;

final class Media {
    private Media() {}

    /** The next photo-zoom state. */
    static Map<String, Object> zoom(Map<String, Object> r) {
        return error("zoom is not ready");
    }

    /** Adds a message's photo, files and voice keys to its row. */
    static void row(Node n, Conv c, Msg m, Map<String, Object> row) {
    }

    /** Adds the staged photo and the recording to the compose bar. */
    static void bar(Node n, Conv c, Map<String, Object> bar) {
    }

    static Map<String, Object> handle(Node n, String t, Map<String, Object> r) {
        switch (t) {
            default:
                return null;
        }
    }
}
