package network.leviculum.loquax;

import android.os.Handler;
import android.os.Looper;

import java.util.Map;

/**
 * The single reader thread for engine events. Each event is posted to the main thread and
 * handed to the registered listeners.
 */
final class Events {
    interface Listener {
        void onEvent(Map<String, Object> event);
    }

    /**
     * Every event is handed over here, so listeners only ever run on the main thread.
     */
    private static final Handler MAIN = new Handler(Looper.getMainLooper());

    /** Timeout of one wait for the next event; the loop waits again whenever it runs out. */
    private static final int WAIT_MS = 360_000;

    private static Thread reader;

    private static Listener listener;
    private static Listener service;

    private Events() {
    }

    /** The open screen, if any. */
    static void listen(Listener listener) {
        Events.listener = listener;
    }

    /** The service's listener. */
    static void service(Listener service) {
        Events.service = service;
    }

    /**
     * Synchronized with the reset at the end of read(), so at most one reader exists. A new one
     * can start after the old one has ended.
     */
    static synchronized void start() {
        if (reader != null) {
            return;
        }
        reader = new Thread(new Runnable() {
            @Override
            public void run() {
                read();
            }
        }, "loquax-events");
        // A daemon, so the endless wait does not keep the process alive.
        reader.setDaemon(true);
        reader.start();
    }

    private static void read() {
        for (; ; ) {
            Map<String, Object> event = Core.nextEvent(WAIT_MS);
            if (event == null) {
                // Null means the wait timed out, and the loop simply waits again.
                continue;
            }
            MAIN.post(new Runnable() {
                @Override
                public void run() {
                    // The open screen hears each event before the service does.
                    if (listener != null) {
                        listener.onEvent(event);
                    }
                    if (service != null) {
                        service.onEvent(event);
                    }
                }
            });
            // Checked after posting, so the final "stopped" or error event still reaches the
            // listeners.
            if ("stopped".equals(Core.str(event, "t")) || event.containsKey("error")) {
                break;
            }
        }
        synchronized (Events.class) {
            reader = null;
        }
    }
}
