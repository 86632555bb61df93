/*
 * Part of the stand-in for the native engine (see Engine): the map renderer, positions and live location sharing.
 */
package stub.engine;

import android.graphics.Bitmap;

import java.util.Map;

import static stub.engine.Values.*;

final class Geo {
    private Geo() {}

    /** Draws a frame of the scene into the bitmap, or only answers it when the bitmap is null. */
    static Map<String, Object> render(Node n, Map<String, Object> scene, Bitmap bitmap) {
        return error("no map");
    }

    /** Adds the sharing and position keys to a conversation row. */
    static void row(Node n, Conv c, Map<String, Object> row) {
    }

    /** Adds a message's position keys to its row. */
    static void row(Node n, Conv c, Msg m, Map<String, Object> row) {
    }

    /** Adds the live-share chip to the chat's header. */
    static void header(Node n, Conv c, Map<String, Object> header) {
    }

    /** Adds the position sheet to the compose bar. */
    static void bar(Node n, Conv c, Map<String, Object> bar) {
    }

    static Map<String, Object> handle(Node n, String t, Map<String, Object> r) {
        switch (t) {
            default:
                return null;
        }
    }
}
