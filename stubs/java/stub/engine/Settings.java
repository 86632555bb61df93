/*
 * Part of the stand-in for the native engine (see Engine): the settings, privacy lists, map regions and the backup.
 *
 * The settings live in State.settings under their verb's name; value() gives the stored one or its
 * default. Map regions are the files in home/regions: the first line of each is
 * "lat_e6 lon_e6 min_zoom max_zoom", the rest its tiles. The backup is the stored identity
 * sealed with the passphrase (PBKDF2 and AES-GCM) into one line: "lqxb1" and the URL-safe
 * Base64 of salt, nonce and sealed bytes.
 */
package stub.engine;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

import static stub.engine.Values.*;

final class Settings {
    private Settings() {}

    private static final Map<String, Object> DEFAULTS = Map.of("receipts", true, "photo_size", "phone",
            "map_theme", "auto", "map_fling", true, "autoload", true);
    private static final List<String> THEMES = List.of("auto", "light", "dark");
    private static final List<String> SIZES = List.of("small", "phone", "original");
    private static final SecureRandom RANDOM = new SecureRandom();

    /** A setting as stored, or its default. */
    static Object value(State s, String name) {
        return s.settings.getOrDefault(name, DEFAULTS.get(name));
    }

    static Map<String, Object> handle(Node n, String t, Map<String, Object> r) {
        State s = n.s;
        switch (t) {
            case "receipts":
                if (r.get("on") instanceof Boolean on) s.settings.put(t, on);
                return map("on", value(s, t));
            case "map_fling":
                if (r.get("fling") instanceof Boolean on) s.settings.put(t, on);
                return map("ok", true, "fling", value(s, t));
            case "photo_size":
                return word(s, t, str(r, "size"), SIZES, "size");
            case "map_theme":
                return word(s, t, str(r, "theme"), THEMES, "theme");
            case "map_regions": {
                String forget = str(r, "forget");
                if (!forget.isEmpty()) {
                    File f = new File(regions(n), forget);
                    if (forget.contains("/") || !f.isFile()) return error("There is no map area " + forget + ".");
                    if (!f.delete()) return error("The map area " + forget + " could not be deleted.");
                }
                if (r.get("autoload") instanceof Boolean on) s.settings.put("autoload", on);
                return regions(n, s);
            }
            case "delete_regions": {
                File[] all = regions(n).listFiles(File::isFile);
                if (all != null)
                    for (File f : all)
                        if (!f.delete()) return error("The map area " + f.getName() + " could not be deleted.");
                return ok();
            }
            case "blocked": {
                List<Object> rows = new ArrayList<>();
                for (Conv c : s.convs.values())
                    if (c.blocked)
                        rows.add(map("peer", c.peer, "name", c.title(), "initials", Session.initials(c.title())));
                return map("conversations", rows);
            }
            case "shared":
                return shared(n);
            case "backup":
                return backup(s, str(r, "passphrase"));
            default:
                return null;
        }
    }

    /** Sets a setting to one of its words when one is given; answers the stored word. */
    private static Map<String, Object> word(State s, String name, String word, List<String> words, String key) {
        if (!word.isEmpty()) {
            if (!words.contains(word)) return error("Unknown " + name.replace('_', ' ') + ": " + word);
            s.settings.put(name, word);
        }
        return map("ok", true, key, value(s, name));
    }

    private static File regions(Node n) {
        return new File(n.home, "regions");
    }

    /** The regions kept under home, with their total size and the autoload setting. */
    private static Map<String, Object> regions(Node n, State s) {
        File[] files = regions(n).listFiles(File::isFile);
        if (files == null) files = new File[0];
        Arrays.sort(files);
        List<Object> rows = new ArrayList<>();
        long total = 0;
        for (File f : files) {
            long[] head = new long[4];
            try (var in = new BufferedReader(new FileReader(f, StandardCharsets.UTF_8))) {
                String line = in.readLine();
                String[] parts = line == null ? new String[0] : line.trim().split("\\s+");
                for (int i = 0; i < head.length && i < parts.length; i++) head[i] = Long.parseLong(parts[i]);
            } catch (IOException | NumberFormatException e) {
                // A region without a readable head is listed with zeros.
            }
            total += f.length();
            rows.add(map("name", f.getName(), "lat_e6", head[0], "lon_e6", head[1], "min_zoom", head[2],
                    "max_zoom", head[3], "bytes", f.length(), "modified", f.lastModified() / 1000));
        }
        Map<String, Object> answer = map("ok", true, "autoload", value(s, "autoload"), "region_bytes", total);
        answer.put("regions", rows);
        return answer;
    }

    /** The contacts allowed to see my position: those I sent a position to, with when I last did. */
    private static Map<String, Object> shared(Node n) {
        List<Object> rows = new ArrayList<>();
        for (Conv c : n.s.convs.values()) {
            long at = 0;
            for (Msg m : c.messages) if (m.ours && m.kind.equals("position")) at = Math.max(at, m.at);
            if (at > 0) rows.add(map("peer", c.peer, "name", c.title(), "initials", Session.initials(c.title()), "at", at));
        }
        return map("shared", rows);
    }

    /** The identity sealed with the passphrase, as a line and its QR code. */
    private static Map<String, Object> backup(State s, String passphrase) {
        if (s.secret.length == 0) return error("There is no identity to back up.");
        byte[] salt = new byte[16];
        byte[] nonce = new byte[12];
        RANDOM.nextBytes(salt);
        RANDOM.nextBytes(nonce);
        byte[] sealed;
        try {
            byte[] key = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256")
                    .generateSecret(new PBEKeySpec(passphrase.toCharArray(), salt, 100_000, 256)).getEncoded();
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"), new GCMParameterSpec(128, nonce));
            sealed = cipher.doFinal((s.address + ":" + HexFormat.of().formatHex(s.secret))
                    .getBytes(StandardCharsets.UTF_8));
        } catch (GeneralSecurityException e) {
            return error("The backup could not be sealed: " + e.getMessage());
        }
        byte[] all = new byte[salt.length + nonce.length + sealed.length];
        System.arraycopy(salt, 0, all, 0, salt.length);
        System.arraycopy(nonce, 0, all, salt.length, nonce.length);
        System.arraycopy(sealed, 0, all, salt.length + nonce.length, sealed.length);
        String line = "lqxb1" + Base64.getUrlEncoder().withoutPadding().encodeToString(all);
        Map<String, Object> answer = line(line);
        answer.putAll(Codes.qr(line));
        return answer;
    }
}
