/*
 * Part of the stand-in for the native engine (see Engine): the settings, privacy lists, map regions and the backup.
 */
package stub.engine;

import java.util.Map;

import static stub.engine.Values.*;

final class Settings {
    private Settings() {}

    static Map<String, Object> handle(Node n, String t, Map<String, Object> r) {
        switch (t) {
            default:
                return null;
        }
    }
}
