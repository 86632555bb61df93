/*
 * Part of the stand-in for the native engine (see Engine): the Browse and Rooms panes, served from the network folder.
 */
package stub.engine;

import java.util.Map;

import static stub.engine.Values.*;

final class Pages {
    private Pages() {}

    static Map<String, Object> handle(Node n, String t, Map<String, Object> r) {
        switch (t) {
            default:
                return null;
        }
    }
}
