/*
 * Part of the stand-in for the native engine (see Engine): everything an identity holds, kept
 * in memory and saved to the home folder after each change.
 */
package stub.engine;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

final class State implements Serializable {
    private static final long serialVersionUID = 1;
    private static final String FILE = "loquax-state.bin";

    /** Own address, 32 hex digits. */
    String address = "";
    /** The secret the address is made from. */
    byte[] secret = new byte[0];
    String name = "";
    /** The home server joined with the home code. */
    String server = "";
    String homeCode = "";
    /** The home folder this identity last started in; another means the folder was copied. */
    String home = "";
    long nextKey = 1;
    final Map<String, Conv> convs = new LinkedHashMap<>();
    /** Settings by name: receipts, photo_size, map_theme, map_fling, autoload. */
    final Map<String, Object> settings = new HashMap<>();
    final List<String> recents = new ArrayList<>();
    /** What the other parts of the engine keep for the whole identity. */
    final Map<String, Object> extra = new HashMap<>();

    static State load(File home) {
        File f = new File(home, FILE);
        if (!f.isFile()) return null;
        try (var in = new ObjectInputStream(new FileInputStream(f))) {
            return (State) in.readObject();
        } catch (IOException | ClassNotFoundException e) {
            return null;
        }
    }

    void save(File home) {
        File tmp = new File(home, FILE + ".new");
        try (var out = new ObjectOutputStream(new FileOutputStream(tmp))) {
            out.writeObject(this);
        } catch (IOException e) {
            return;
        }
        tmp.renameTo(new File(home, FILE));
    }

    Conv conv(String peer) {
        return convs.computeIfAbsent(peer, Conv::new);
    }

    long key() {
        return nextKey++;
    }
}
