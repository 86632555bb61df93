/*
 * Part of the stand-in for the native engine (see Engine): small helpers for the request and
 * answer maps.
 */
package stub.engine;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

final class Values {
    private Values() {}

    static String str(Map<String, Object> m, String key) {
        Object v = m == null ? null : m.get(key);
        return v == null ? "" : String.valueOf(v);
    }

    static long num(Map<String, Object> m, String key) {
        Object v = m == null ? null : m.get(key);
        return v instanceof Number n ? n.longValue() : 0;
    }

    static double real(Map<String, Object> m, String key) {
        Object v = m == null ? null : m.get(key);
        return v instanceof Number n ? n.doubleValue() : 0;
    }

    static boolean bool(Map<String, Object> m, String key) {
        return m != null && Boolean.TRUE.equals(m.get(key));
    }

    @SuppressWarnings("unchecked")
    static List<Map<String, Object>> list(Map<String, Object> m, String key) {
        var out = new ArrayList<Map<String, Object>>();
        if (m != null && m.get(key) instanceof List<?> items)
            for (Object item : items) if (item instanceof Map) out.add((Map<String, Object>) item);
        return out;
    }

    static byte[] bytes(Map<String, Object> m, String key) {
        return m != null && m.get(key) instanceof byte[] b ? b : new byte[0];
    }

    static Map<String, Object> map(Object... keysAndValues) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int i = 0; i + 1 < keysAndValues.length; i += 2) m.put((String) keysAndValues[i], keysAndValues[i + 1]);
        return m;
    }

    /** A plain success: nothing to say. */
    static Map<String, Object> ok() {
        return new LinkedHashMap<>();
    }

    static Map<String, Object> error(String why) {
        return map("error", why);
    }

    /** A line the app shows as it is. */
    static Map<String, Object> line(String text) {
        return map("line", text);
    }

    static long now() {
        return System.currentTimeMillis() / 1000;
    }
}
