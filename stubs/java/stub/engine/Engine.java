/*
 * Stand-in for the app's native engine (libloquax_android.so), which can't be had here.
 * stubs/jni/loquax_android.c exports Native's methods and hands every call to this class.
 * Requests are MessagePack maps {"t": verb, ...}; each part of the engine answers its own verbs
 * (Session, Chats, Media, Geo, Contacts, Settings, Pages) from what it holds in State and
 * what it was told. There is one session per process, as with the real library.
 */
package stub.engine;

import android.graphics.Bitmap;

import java.util.Map;
import java.util.concurrent.TimeUnit;

import static stub.engine.Values.*;

public final class Engine {
    private Engine() {}

    /** The running session, or null. */
    private static Node node;

    static synchronized Node node() {
        return node;
    }

    public static byte[] start(byte[] request) {
        return Wire.pack(Session.start(Wire.unpack(request) instanceof Map<?, ?> m ? cast(m) : ok()));
    }

    static synchronized void running(Node started) {
        node = started;
    }

    /** The next event, waiting up to timeoutMs while taking in what arrives; null when it runs out. */
    public static byte[] nextEvent(int timeoutMs) {
        long end = System.currentTimeMillis() + timeoutMs;
        Node n = node();
        while (true) {
            if (n != null) {
                synchronized (n) {
                    if (n.receive() | Pages.heard(n)) n.changed();
                }
                Map<String, Object> event;
                try {
                    event = n.events.poll(Math.max(0, Math.min(100, end - System.currentTimeMillis())),
                            TimeUnit.MILLISECONDS);
                } catch (InterruptedException e) {
                    return null;
                }
                if (event != null) return Wire.pack(event);
            } else {
                try {
                    Thread.sleep(Math.max(0, Math.min(100, end - System.currentTimeMillis())));
                } catch (InterruptedException e) {
                    return null;
                }
                n = node();
            }
            if (System.currentTimeMillis() >= end) return null;
        }
    }

    public static byte[] command(byte[] command) {
        return Wire.pack(answer(command));
    }

    public static byte[] query(byte[] query) {
        return Wire.pack(answer(query));
    }

    public static byte[] renderMapInto(byte[] scene, Bitmap bitmap) {
        Map<String, Object> m = Wire.unpack(scene) instanceof Map<?, ?> s ? cast(s) : ok();
        Node n = node();
        return Wire.pack(Geo.render(n, m, bitmap));
    }

    /** Ends the session; the app hears "stopped". */
    public static void stop() {
        Node n;
        synchronized (Engine.class) {
            n = node;
            node = null;
        }
        if (n != null) {
            synchronized (n) {
                n.save();
            }
            n.post(map("t", "stopped"));
        }
    }

    public static String scan(byte[] lum, int width, int height, int rowStride) {
        return Codes.scan(lum, width, height, rowStride);
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> cast(Map<?, ?> m) {
        return (Map<String, Object>) m;
    }

    private static Map<String, Object> answer(byte[] bytes) {
        if (!(Wire.unpack(bytes) instanceof Map<?, ?> raw)) return error("not a request");
        Map<String, Object> r = cast(raw);
        String t = str(r, "t");
        Map<String, Object> a = Session.free(t, r);
        if (a != null) return a;
        Node n = node();
        if (n == null) return error("not started");
        synchronized (n) {
            a = Session.handle(n, t, r);
            if (a == null) a = Chats.handle(n, t, r);
            if (a == null) a = Media.handle(n, t, r);
            if (a == null) a = Geo.handle(n, t, r);
            if (a == null) a = Contacts.handle(n, t, r);
            if (a == null) a = Settings.handle(n, t, r);
            if (a == null) a = Pages.handle(n, t, r);
            if (a == null) return error("unknown request " + t);
            n.save();
        }
        return a;
    }
}
