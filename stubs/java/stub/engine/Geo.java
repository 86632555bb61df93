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

    static Map<String, Object> handle(Node n, String t, Map<String, Object> r) {
        switch (t) {
            default:
                return null;
        }
    }
}
