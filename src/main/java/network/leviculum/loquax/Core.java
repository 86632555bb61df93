/*
 * Every engine call sits behind a static method here. The method builds a request map, packs it
 * with MsgPack and passes it to one Native entry point (query, command, start, nextEvent or
 * renderMapInto). It then hands the result back as a decoded map, a string, a list, a bitmap or
 * nothing. The readers at the top (str, num, bool, real, list, words) let callers read decoded
 * answers without null or type checks, because each falls back to an empty, false or zero value.
 * Core holds no fields, so the only state between calls lives in the engine behind Native.
 */
package network.leviculum.loquax;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The app's own seam to Native: every request is a map {"t": verb, ...} packed with MsgPack.
 * Reading calls go through Native.query and answer the decoded map; changing calls go through
 * Native.command and answer its "error" or "line" as a string, or null when there is nothing to
 * say. Nothing here throws at a caller: a failure comes back as an "error" key or an error string.
 */
final class Core {
    /**
     * Only static methods live here, so the class is never instantiated.
     */
    private Core() {}

    // ---- helpers --------------------------------------------------------------------------

    static String str(Map<String, Object> m, String key) {
        // A byte[] value becomes text through new String with the platform's default charset. Any
        // other non-null value goes through String.valueOf, so 42 reads as "42". A null map, a
        // missing key or a null value reads as "", never null.
        Object v = m == null ? null : m.get(key);
        return v == null ? "" : v instanceof byte[] ? new String((byte[]) v) : String.valueOf(v);
    }

    static long num(Map<String, Object> m, String key) {
        // Only Number values count and they are narrowed with longValue, so 2.9 reads as 2. A
        // string such as "7" reads as 0, the same as a missing key.
        Object v = m == null ? null : m.get(key);
        return v instanceof Number ? ((Number) v).longValue() : 0;
    }

    static boolean bool(Map<String, Object> m, String key) {
        // Only a real Boolean true gives true. The string "true", the number 1, a missing key or a
        // null map all read as false.
        Object v = m == null ? null : m.get(key);
        return v instanceof Boolean && (Boolean) v;
    }

    static double real(Map<String, Object> m, String key) {
        // Like num but keeps the fraction; anything that is not a Number reads as 0.0.
        Object v = m == null ? null : m.get(key);
        return v instanceof Number ? ((Number) v).doubleValue() : 0.0;
    }

    @SuppressWarnings("unchecked")
    static List<Map<String, Object>> list(Map<String, Object> m, String key) {
        // The result is a fresh mutable list, empty when the key is missing or not a list.
        // Elements that are not maps are dropped silently. The unchecked cast takes each map's
        // keys to be strings.
        var out = new ArrayList<Map<String, Object>>();
        Object v = m == null ? null : m.get(key);
        if (v instanceof List<?> items)
            for (Object item : items) if (item instanceof Map) out.add((Map<String, Object>) item);
        return out;
    }

    static List<String> words(Map<String, Object> m, String key) {
        var out = new ArrayList<String>();
        Object v = m == null ? null : m.get(key);
        // Null elements are skipped and every other element becomes its String.valueOf text, so
        // [1, "a", null] gives ["1", "a"].
        if (v instanceof List<?> items) for (Object item : items) if (item != null) out.add(String.valueOf(item));
        return out;
    }

    static Map<String, Object> map() {
        // LinkedHashMap keeps insertion order, so a packed request lists its keys in the order
        // they were put.
        return new LinkedHashMap<>();
    }

    /** Alternating keys and values; a value may be null. */
    static Map<String, Object> map(Object... keysAndValues) {
        Map<String, Object> m = new LinkedHashMap<>();
        // Pairs are read two at a time, and the i + 1 bound drops a trailing key that has no
        // value: map("a", 1, "b") gives {"a": 1}. Keys pass through String.valueOf, so a null key
        // becomes "null", and a repeated key keeps its last value.
        for (int i = 0; i + 1 < keysAndValues.length; i += 2)
            m.put(String.valueOf(keysAndValues[i]), keysAndValues[i + 1]);
        return m;
    }

    // ---- the wire -------------------------------------------------------------------------

    private static Map<String, Object> error(String why) {
        // Every failure in this class takes this one shape: a map with a single "error" entry
        // holding the reason.
        return map("error", why);
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> decode(byte[] answer) {
        // A null frame from the engine counts as a failure here, not as an empty answer.
        if (answer == null) return error("no answer");
        Object v = MsgPack.unpack(answer);
        // An answer that unpacks to a bare number, string or list is wrapped as {"value": v}, so
        // callers always get a map.
        return v instanceof Map ? (Map<String, Object>) v : map("value", v);
    }

    /**
     * One call into Native, decoded. A missing library or a frame that does not decode comes back
     * as {"error": …}.
     */
    private static Map<String, Object> call(java.util.function.Supplier<byte[]> call) {
        // Both the supplier and the decoding run inside the try, so an exception thrown by
        // MsgPack.unpack is caught as well. LinkageError includes UnsatisfiedLinkError, which is
        // thrown when the native library is not loaded.
        try {
            return decode(call.get());
        } catch (RuntimeException | LinkageError e) {
            // getMessage may be null; String.valueOf turns that into "null", so the error entry
            // always holds a string.
            return error(String.valueOf(e.getMessage()));
        }
    }

    /** A request to Native.query: the answer map, or {"error": …}. */
    private static Map<String, Object> ask(Map<String, Object> request) {
        // Packing runs inside the supplier, so an exception thrown while packing is also turned
        // into an error map.
        return call(() -> Native.query(MsgPack.pack(request)));
    }

    private static Map<String, Object> ask(String verb, Object... args) {
        Map<String, Object> m = map(args);
        // "t" is put after the arguments, so it overrides any "t" passed among them.
        m.put("t", verb);
        return ask(m);
    }

    /** A request to Native.command: its error or line, or null. */
    private static String say(Map<String, Object> request) {
        Map<String, Object> answer = call(() -> Native.command(MsgPack.pack(request)));
        // An error takes precedence over a line when both are present. A null result means the
        // command succeeded with nothing to report; GroupDialogs shows any non-null result as a
        // toast.
        if (answer.containsKey("error")) return str(answer, "error");
        return answer.containsKey("line") ? str(answer, "line") : null;
    }

    private static String say(String verb, Object... args) {
        Map<String, Object> m = map(args);
        m.put("t", verb);
        return say(m);
    }

    private static Bitmap bitmap(Map<String, Object> answer, int[] size) {
        // An error answer, or an "image" entry that is not raw bytes, gives null.
        if (!(answer.get("image") instanceof byte[] png)) return null;
        // size is filled only when the caller passes at least two slots. The values come from the
        // answer's "w" and "h", not from the decoded bitmap, so they give the full picture's size
        // even when the bitmap is scaled down.
        if (size != null && size.length >= 2) {
            size[0] = (int) num(answer, "w");
            size[1] = (int) num(answer, "h");
        }
        // decodeByteArray returns null when the bytes do not decode as an image.
        return BitmapFactory.decodeByteArray(png, 0, png.length);
    }

    // ---- session, events, device ------------------------------------------------------------

    /** Tells the engine the device facts it words its labels with. */
    static void sense(Context context) {
        // Sends the first configured locale's language code, such as "en", with the device model
        // and the files directory path; the answer is discarded.
        say("sense", "language", context.getResources().getConfiguration().getLocales().get(0).getLanguage(),
                "model", Build.MODEL, "files", context.getFilesDir().getAbsolutePath());
    }

    static Map<String, Object> start(String home, String server, String code, String model) {
        // Unlike say, this returns the whole decoded answer from Native.start, so the caller sees
        // every key and not only error or line.
        return call(() -> Native.start(MsgPack.pack(map("t", "start", "home", home, "server", server,
                "code", code, "model", model))));
    }

    static Map<String, Object> takeBack(String home) {
        // Uses the same Native.start entry point, with only the home path and the "take_back"
        // verb.
        return call(() -> Native.start(MsgPack.pack(map("t", "take_back", "home", home))));
    }

    /** The next event, or null when the wait runs out. */
    static Map<String, Object> nextEvent(int timeoutMs) {
        try {
            // A null from nextEvent means the wait ran out and is passed on as null. decode would
            // instead turn a null into an error map.
            byte[] event = Native.nextEvent(timeoutMs);
            return event == null ? null : decode(event);
        } catch (RuntimeException | LinkageError e) {
            return error(String.valueOf(e.getMessage()));
        }
    }

    static String network(String kind, boolean changed) {
        return say("network", "kind", kind, "changed", changed);
    }

    static void front(boolean front) {
        // The answer, including any error, is discarded.
        say("front", "front", front);
    }

    static String open(String peer) {
        return say("open", "peer", peer);
    }

    static String close() {
        return say("close");
    }

    // ---- conversation list ----------------------------------------------------------------

    static Map<String, Object> conversations(String query) {
        // The map keeps null values, so a null query is still sent under "query".
        return ask("conversations", "query", query);
    }

    static Map<String, Object> archived(String query) {
        return ask("archived", "query", query);
    }

    static String unread(String peer, boolean unread) {
        return say("unread", "peer", peer, "unread", unread);
    }

    static String pin(String peer, boolean pinned) {
        return say("pin", "peer", peer, "pinned", pinned);
    }

    static String archive(String peer, boolean archived) {
        return say("archive", "peer", peer, "archived", archived);
    }

    // ---- chat -----------------------------------------------------------------------------

    static Map<String, Object> messages(String peer) {
        return ask("messages", "peer", peer);
    }

    static Map<String, Object> bar(String peer) {
        return ask("bar", "peer", peer);
    }

    static String sheet(String peer, String sheet) {
        return say("sheet", "peer", peer, "sheet", sheet);
    }

    static String startShare(String peer, String duration) {
        return say("start_share", "peer", peer, "duration", duration);
    }

    static String shareFix(String peer) {
        return say("share_fix", "peer", peer);
    }

    static String stopShare(String peer) {
        return say("stop_share", "peer", peer);
    }

    static String notNow(String peer) {
        return say("not_now", "peer", peer);
    }

    static String unstage(String peer) {
        return say("unstage", "peer", peer);
    }

    static String stage(String peer, byte[] photo) {
        return say("stage", "peer", peer, "photo", photo);
    }

    static Bitmap stagedBitmap(String peer, int edgePx) {
        // Passes no size array, so the answer's width and height are ignored.
        return bitmap(ask("staged_bitmap", "peer", peer, "edge", edgePx), null);
    }

    static String photo(String peer, byte[] photo) {
        return say("photo", "peer", peer, "photo", photo);
    }

    static String file(String peer, String name, byte[] bytes, long size) {
        return say("file", "peer", peer, "name", name, "bytes", bytes, "size", size);
    }

    static String voice(String peer, byte[] pcm, int rate) {
        return say("voice", "peer", peer, "pcm", pcm, "rate", rate);
    }

    static String send(String peer, String text) {
        return say("send", "peer", peer, "text", text);
    }

    static String reply(String peer, String messageId, String text) {
        return say("reply", "peer", peer, "id", messageId, "text", text);
    }

    static void draft(String peer, String text, String replyId) {
        // replyId may be null. The answer is discarded.
        say("draft", "peer", peer, "text", text, "reply", replyId);
    }

    static String react(String peer, String messageId, String glyph) {
        return say("react", "peer", peer, "id", messageId, "glyph", glyph);
    }

    static String used(String glyph) {
        return say("used", "glyph", glyph);
    }

    static List<String> recents() {
        // An error answer has no "recents" key, so a failure reads as an empty list.
        return words(ask("recents"), "recents");
    }

    static String forward(String peer, long key, String target) {
        return say("forward", "peer", peer, "key", key, "target", target);
    }

    static String delete(String peer, List<Long> keys) {
        // The keys are copied into a new list, so the request does not hold the caller's list.
        return say("delete", "peer", peer, "keys", new ArrayList<Object>(keys));
    }

    /** A message's details, or null with the reason in error[0]. */
    static Map<String, Object> info(String peer, long key, String[] error) {
        // The return value carries only the details, so the reason for a failure travels through
        // the out-array instead.
        Map<String, Object> answer = ask("info", "peer", peer, "key", key);
        if (!answer.containsKey("error")) return answer;
        // With a null or empty array the caller still gets null on failure, only without the
        // reason.
        if (error != null && error.length > 0) error[0] = str(answer, "error");
        return null;
    }

    static List<Map<String, Object>> run(String peer, long key) {
        // As with recents, a failed call gives an empty list.
        return list(ask("run", "peer", peer, "key", key), "run");
    }

    static String sendAgain(String peer, long key) {
        return say("send_again", "peer", peer, "key", key);
    }

    static String playVoice(String peer, long key, boolean playing) {
        return say("play_voice", "peer", peer, "key", key, "playing", playing);
    }

    static Map<String, Object> voicePcm(String peer, long key) {
        return ask("voice_pcm", "peer", peer, "key", key);
    }

    static Map<String, Object> saveFile(String peer, long key, int slot) {
        return ask("save_file", "peer", peer, "key", key, "slot", slot);
    }

    static Bitmap photoBitmap(String peer, long key, int edgePx) {
        return bitmap(ask("photo_bitmap", "peer", peer, "key", key, "edge", edgePx), null);
    }

    /** The photo at most maxEdgePx on its longer side; size gets the full picture's width and height. */
    static Bitmap photoBitmap(String peer, long key, int maxEdgePx, int[] size) {
        return bitmap(ask("photo_bitmap", "peer", peer, "key", key, "edge", maxEdgePx), size);
    }

    static String rename(String peer, String petname) {
        return say("rename", "peer", peer, "name", petname);
    }

    static List<Map<String, Object>> suggest(String peer, List<Map<String, Object>> people) {
        // The people rows are packed inside the request as they are; a failure gives an empty
        // list.
        return list(ask("suggest", "peer", peer, "people", people), "suggestions");
    }

    static List<Map<String, Object>> contact(String lookup) {
        return list(ask("contact", "lookup", lookup), "addresses");
    }

    static String link(String peer, Map<String, Object> card) {
        return say("link", "peer", peer, "card", card);
    }

    static String unlink(String peer) {
        return say("unlink", "peer", peer);
    }

    static List<Map<String, Object>> links() {
        return list(ask("links"), "links");
    }

    static void relink(List<Map<String, Object>> rows) {
        // The answer is discarded.
        say("relink", "rows", rows);
    }

    static String group(String verb, String id, String a, String b, boolean flag) {
        // All group changes share the "group" verb, and the meaning of a and b depends on verb.
        // GroupDialogs passes a name and comma-joined member peers for "create", and a member's
        // peer for "remove" or "add".
        return say("group", "verb", verb, "id", id, "a", a, "b", b, "flag", flag);
    }

    // ---- contact page and adding contacts ---------------------------------------------------

    static Map<String, Object> detail(String peer) {
        return ask("detail", "peer", peer);
    }

    static void verify(String peer, boolean verified) {
        say("verify", "peer", peer, "verified", verified);
    }

    static String block(String peer, boolean block) {
        return say("block", "peer", peer, "block", block);
    }

    static void forget(String peer, boolean alsoHome) {
        say("forget", "peer", peer, "home", alsoHome);
    }

    static void mute(String peer, long seconds) {
        say("mute", "peer", peer, "seconds", seconds);
    }

    /** Parses a contact code; works without a running session. */
    static Map<String, Object> lxma(String code) {
        return ask("lxma", "code", code);
    }

    static String addContact(String lxma, String name) {
        return say("add_contact", "lxma", lxma, "name", name);
    }

    // ---- recording --------------------------------------------------------------------------

    static String record(String peer, String event, long at, int x, int y, int level) {
        return say("record", "peer", peer, "event", event, "at", at, "x", x, "y", y, "level", level);
    }

    static String recordingVerb(String peer, String verb) {
        return say("recording_verb", "peer", peer, "verb", verb);
    }

    static Map<String, Object> recording(String peer) {
        return ask("recording", "peer", peer);
    }

    // ---- rooms and browse -------------------------------------------------------------------

    static String rooms(String verb, String arg, int index) {
        return say("rooms", "verb", verb, "arg", arg, "index", index);
    }

    static Map<String, Object> roomsScreen() {
        return ask("rooms_screen");
    }

    static String browse(String action, String node, String value) {
        return say("browse", "action", action, "node", node, "value", value);
    }

    static void browseSize(int cols, int lines) {
        say("browse_size", "cols", cols, "lines", lines);
    }

    static Map<String, Object> browseScreen() {
        return ask("browse_screen");
    }

    // ---- map, location, shares --------------------------------------------------------------

    /** Renders the scene into target, or only answers the frame when target is null. */
    static Map<String, Object> renderMap(Map<String, Object> scene, Bitmap target) {
        // The scene is packed inside the supplier, so a packing failure comes back as an error map
        // too.
        return call(() -> Native.renderMapInto(MsgPack.pack(scene), target));
    }

    /** A wire command built by a caller, such as {"t":"fix",…}. */
    static String command(Map<String, Object> command) {
        // The caller's map goes out unchanged, so it must carry its own "t".
        return say(command);
    }

    static String noFix() {
        return say("no_fix");
    }

    static Map<String, Object> shares() {
        return ask("shares");
    }

    static Map<String, Object> shared() {
        return ask("shared");
    }

    /** The people with a position, for the map, filtered by query when it is not null. */
    static Map<String, Object> people(String query) {
        return ask("people", "query", query);
    }

    static Map<String, Object> mapRegions(String forget, Boolean autoload) {
        // The Boolean parameters are boxed, so null can be passed besides true and false.
        return ask("map_regions", "forget", forget, "autoload", autoload);
    }

    static String deleteRegions() {
        return say("delete_regions");
    }

    static Map<String, Object> mapTheme(String word) {
        return ask("map_theme", "theme", word);
    }

    static Map<String, Object> mapFling(Boolean on) {
        return ask("map_fling", "fling", on);
    }

    // ---- settings, profile, backup ----------------------------------------------------------

    static Map<String, Object> me() {
        return ask("me");
    }

    static Map<String, Object> photoSize(String word) {
        return ask("photo_size", "size", word);
    }

    static Map<String, Object> receipts(Boolean on) {
        return ask("receipts", "on", on);
    }

    static Map<String, Object> blocked() {
        return ask("blocked");
    }

    static Map<String, Object> backup(String passphrase) {
        return ask("backup", "passphrase", passphrase);
    }

    // ---- photo zoom -------------------------------------------------------------------------

    /** The next zoom state after an action; the answer carries the state's keys back. */
    static Map<String, Object> zoom(Map<String, Object> state, String action, Object... keysAndValues) {
        // The extra pairs go in first, and "t", "state" and "action" are put after them, so these
        // three always override extras with the same names.
        Map<String, Object> m = map(keysAndValues);
        m.put("t", "zoom");
        m.put("state", state);
        m.put("action", action);
        return ask(m);
    }
}
