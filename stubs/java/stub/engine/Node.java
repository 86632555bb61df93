/*
 * Part of the stand-in for the native engine (see Engine): a running session. It holds the
 * identity's State, the queue of events for the app, and the inbox it takes messages from.
 *
 * The network is a folder, named by the system property "loquax.net" (default: loquax-net in the
 * system temp folder). A packet for an address is a MessagePack file in the folder named after
 * that address; the engine whose identity has the address takes it in while it waits for its
 * next event.
 */
package stub.engine;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.LinkedBlockingQueue;

final class Node {
    final File home;
    final State s;
    final LinkedBlockingQueue<Map<String, Object>> events = new LinkedBlockingQueue<>();
    /** The conversation open on screen, or null. */
    String open;

    Node(File home, State s) {
        this.home = home;
        this.s = s;
    }

    static File net() {
        return new File(System.getProperty("loquax.net",
                new File(System.getProperty("java.io.tmpdir"), "loquax-net").getPath()));
    }

    void save() {
        s.save(home);
    }

    void post(Map<String, Object> event) {
        events.offer(event);
    }

    void changed() {
        if (events.stream().noneMatch(e -> "changed".equals(e.get("t")))) post(Values.map("t", "changed"));
    }

    /** Writes a packet into the folder of the address it is for; true once it is there. */
    static boolean deliver(String to, Map<String, Object> packet) {
        return write(new File(net(), to), String.format("%020d-%s.msg", System.nanoTime(), UUID.randomUUID()), packet);
    }

    /** An engine's announcement, written over the last one it made, so there is one per identity. */
    static void announce(String address, Map<String, Object> packet) {
        write(new File(net(), ANNOUNCE), address + ".msg", packet);
    }

    private static boolean write(File box, String name, Map<String, Object> packet) {
        box.mkdirs();
        try {
            File tmp = new File(box, name + ".part");
            Files.write(tmp.toPath(), Wire.pack(packet));
            Files.move(tmp.toPath(), new File(box, name).toPath(), StandardCopyOption.ATOMIC_MOVE);
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    /** Takes in every packet waiting for this identity; true when anything changed. */
    @SuppressWarnings("unchecked")
    boolean receive() {
        if (s.address.isEmpty()) return false;
        File[] waiting = new File(net(), s.address).listFiles((dir, n) -> n.endsWith(".msg"));
        if (waiting == null || waiting.length == 0) return false;
        Arrays.sort(waiting);
        post(Values.map("t", "sync", "state", "running"));
        boolean changed = false;
        int messages = 0;
        for (File f : waiting) {
            try {
                Object packet = Wire.unpack(Files.readAllBytes(f.toPath()));
                if (packet instanceof Map<?, ?> m && Chats.receive(this, (Map<String, Object>) m)) {
                    changed = true;
                    // Only messages taken in count: not a duplicate, nor one from a blocked sender.
                    if ("msg".equals(m.get("type"))) messages++;
                }
            } catch (IOException | RuntimeException ignored) {
                // A packet that can't be read is dropped.
            }
            f.delete();
        }
        post(Values.map("t", "sync", "state", "done", "detail", String.valueOf(messages)));
        if (changed) save();
        return changed;
    }

    /**
     * The folder engines with a fix announce themselves in (announce()): packets holding their lxma
     * code and fix. A session hears those written since it started.
     */
    static final String ANNOUNCE = "announce";
    private final long started = System.currentTimeMillis();

    /** The announcements heard. */
    @SuppressWarnings("unchecked")
    List<Map<String, Object>> announced() {
        List<Map<String, Object>> heard = new ArrayList<>();
        File[] all = new File(net(), ANNOUNCE).listFiles((dir, n) -> n.endsWith(".msg") && new File(dir, n).lastModified() >= started);
        if (all == null) return heard;
        for (File f : all) {
            try {
                if (Wire.unpack(Files.readAllBytes(f.toPath())) instanceof Map<?, ?> m) heard.add((Map<String, Object>) m);
            } catch (IOException | RuntimeException ignored) {
                // An announcement that can't be read is not heard.
            }
        }
        return heard;
    }
}
