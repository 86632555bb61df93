/*
 * Part of the stand-in for the native engine (see Engine): photos, files, voice notes, the recording bar and the photo zoom.
 *
 * A message's media travel in its extra: "photo" (the bytes as sent) with "photo_w"/"photo_h",
 * "files" (a list of {name, bytes}), "voice_pcm" (16-bit mono PCM) with "voice_rate". A staged
 * photo waits in the conversation's extra. Pictures are decoded and scaled with javax.imageio and
 * handed to the app as PNG ("image") with the full size ("w", "h"). The recording and the note
 * playing are kept in memory only, one of each per session.
 */
package stub.engine;

import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.WeakHashMap;

import javax.imageio.ImageIO;

import static stub.engine.Values.*;

final class Media {
    private Media() {}

    /** Largest file kept; the app cuts files at this size and then says their full size. */
    static final int FILE_MAX = 1000000;
    /** A voice note shorter than this is not sent. */
    static final long VOICE_MIN_MS = 1000;
    /** A recording ends and is sent at this length; the timer turns amber 30 s before. */
    static final long VOICE_CAP_MS = 300_000;
    /** Silence this long while recording brings up the microphone notice. */
    static final long SILENT_MS = 2000;
    static final int WINDOW_MS = 50;
    static final int WAVE_SLOTS = 60;
    static final int CANCEL_DP = 96;
    static final int LOCK_DP = 64;
    /** Bars in a voice note's level row. */
    static final int NOTE_BARS = 40;
    static final double DOUBLE_TAP_SCALE = 2.5;
    static final double MAX_SCALE = 8;
    /** The longer side of a photo sent at each photo size; "original" sends it as given. */
    private static final Map<String, Integer> EDGES = Map.of("small", 800, "phone", 1920);

    /** What a session holds only in memory: the recording and the note playing. */
    private static final class Live {
        final Recording rec = new Recording();
        String playingPeer = "";
        long playing = -1;
    }

    private static final Map<Node, Live> LIVE = Collections.synchronizedMap(new WeakHashMap<>());

    private static Live live(Node n) {
        return LIVE.computeIfAbsent(n, k -> new Live());
    }

    // ---- photo zoom ---------------------------------------------------------------------

    /**
     * The next photo-zoom state. Scale 1 fits the picture in the view; the pan is the picture
     * centre's offset from the view centre, kept so the picture never leaves an edge open where
     * it is larger than the view. The answer is the state with the action applied and the drawn
     * rectangle, the rest flag and the room left to pan each way.
     */
    @SuppressWarnings("unchecked")
    static Map<String, Object> zoom(Map<String, Object> r) {
        if (!(r.get("state") instanceof Map<?, ?> given)) return error("There is no zoom state.");
        Map<String, Object> s = new LinkedHashMap<>((Map<String, Object>) given);
        double vw = real(s, "view_w"), vh = real(s, "view_h"), pw = real(s, "picture_w"), ph = real(s, "picture_h");
        if (vw <= 0 || vh <= 0 || pw <= 0 || ph <= 0) return error("There is no picture to zoom.");
        double scale = Math.max(1, real(s, "scale")), px = real(s, "pan_x"), py = real(s, "pan_y");
        double fromX = px, fromY = py;
        boolean close = false;
        switch (str(r, "action")) {
            case "pan" -> {
                px += real(r, "dx");
                py += real(r, "dy");
            }
            case "doubletap", "pinch" -> {
                double to = str(r, "action").equals("pinch")
                        ? Math.max(1, Math.min(MAX_SCALE, scale * real(r, "factor")))
                        : scale > 1 ? 1 : DOUBLE_TAP_SCALE;
                // The picture point under the finger stays under it.
                double fx = real(r, "x") - vw / 2, fy = real(r, "y") - vh / 2;
                px = fx - (fx - px) * to / scale;
                py = fy - (fy - py) * to / scale;
                scale = to;
            }
            case "back" -> {
                close = scale <= 1;
                scale = 1;
            }
            case "swipe" -> close = scale <= 1 && Math.abs(real(r, "dy")) > vh * 0.15
                    && Math.abs(real(r, "dy")) > Math.abs(real(r, "dx"));
            case "none", "resize" -> {
            }
            default -> {
                return error("Unknown zoom action " + str(r, "action") + ".");
            }
        }
        double fit = Math.min(vw / pw, vh / ph), w = pw * fit * scale, h = ph * fit * scale;
        double mx = Math.max(0, (w - vw) / 2), my = Math.max(0, (h - vh) / 2);
        px = Math.max(-mx, Math.min(mx, px));
        py = Math.max(-my, Math.min(my, py));
        s.putAll(map("ok", true, "close", close, "at_rest", scale <= 1, "scale", scale, "pan_x", px, "pan_y", py,
                "moved_x", px - fromX, "moved_y", py - fromY, "left", (vw - w) / 2 + px, "top", (vh - h) / 2 + py,
                "width", w, "height", h, "room_left", px + mx, "room_right", mx - px, "room_up", py + my,
                "room_down", my - py));
        return s;
    }

    // ---- rows and bar -------------------------------------------------------------------

    /** Adds a message's photo, files and voice keys to its row. */
    @SuppressWarnings("unchecked")
    static void row(Node n, Conv c, Msg m, Map<String, Object> row) {
        if (m.extra.get("photo") instanceof byte[]) {
            long w = num(m.extra, "photo_w"), h = num(m.extra, "photo_h");
            row.putAll(map("photo", "photo", "photo_w", w, "photo_h", h, "photo_words", "Photo, " + w + " × " + h));
        }
        List<Object> files = new ArrayList<>();
        for (Map<String, Object> f : list(m.extra, "files")) {
            String size = size(bytes(f, "bytes").length);
            files.add(map("name", str(f, "name"), "size", size, "words", "File " + str(f, "name") + ", " + size));
        }
        if (!files.isEmpty()) row.put("files", files);
        byte[] pcm = bytes(m.extra, "voice_pcm");
        long rate = num(m.extra, "voice_rate");
        if (pcm.length > 0 && rate > 0) {
            String duration = clock(pcm.length / 2 * 1000L / rate);
            Live l = live(n);
            row.putAll(map("voice_mode", 1L, "voice_words", "Voice note, " + duration, "voice_duration", duration,
                    "voice_playing", l.playing == m.key && l.playingPeer.equals(c.peer), "voice_playable", true,
                    "voice_levels", levels(pcm)));
        }
    }

    /** Adds the staged photo and the recording to the compose bar. */
    static void bar(Node n, Conv c, Map<String, Object> bar) {
        if (c.extra.get("staged") instanceof byte[] photo)
            bar.put("staged", "Photo " + num(c.extra, "staged_w") + " × " + num(c.extra, "staged_h") + ", " + size(photo.length));
        Recording rec = live(n).rec;
        if (!rec.phase.equals("idle") && rec.peer.equals(c.peer)) bar.put("recording", "voice:" + c.peer);
    }

    /** Sends the staged photo with the text as its caption; false when nothing is staged. */
    static boolean sendStaged(Node n, Conv c, String text) {
        if (!(c.extra.get("staged") instanceof byte[] photo)) return false;
        Msg m = new Msg(n.s.key());
        m.kind = "photo";
        m.body = text.trim();
        m.extra.putAll(map("photo", photo, "photo_w", c.extra.get("staged_w"), "photo_h", c.extra.get("staged_h")));
        unstage(c);
        // The caption was the draft.
        c.draft = "";
        c.draftReply = "";
        Chats.post(n, c, m);
        return true;
    }

    private static void unstage(Conv c) {
        c.extra.remove("staged");
        c.extra.remove("staged_w");
        c.extra.remove("staged_h");
    }

    // ---- verbs --------------------------------------------------------------------------

    static Map<String, Object> handle(Node n, String t, Map<String, Object> r) {
        switch (t) {
            case "stage", "unstage", "staged_bitmap", "photo", "file", "save_file", "photo_bitmap", "voice",
                    "voice_pcm", "play_voice", "record", "recording_verb", "recording":
                break;
            default:
                return null;
        }
        String peer = str(r, "peer");
        if (!Chats.known(n, peer)) return error("There is no conversation with " + peer + ".");
        Conv c = n.s.conv(peer);
        switch (t) {
            case "stage": {
                byte[] photo = sized(n, bytes(r, "photo"));
                int[] size = size(photo);
                if (size == null) return error("This photo can't be read.");
                c.extra.putAll(map("staged", photo, "staged_w", (long) size[0], "staged_h", (long) size[1]));
                return ok();
            }
            case "unstage":
                unstage(c);
                return ok();
            case "staged_bitmap":
                return picture(bytes(c.extra, "staged"), (int) num(r, "edge"));
            case "photo": {
                byte[] photo = sized(n, bytes(r, "photo"));
                int[] size = size(photo);
                if (size == null) return error("This photo can't be read.");
                Msg m = new Msg(n.s.key());
                m.kind = "photo";
                m.extra.putAll(map("photo", photo, "photo_w", (long) size[0], "photo_h", (long) size[1]));
                Chats.post(n, c, m);
                return ok();
            }
            case "file": {
                String name = str(r, "name").isEmpty() ? "file" : str(r, "name");
                if (num(r, "size") > FILE_MAX || bytes(r, "bytes").length > FILE_MAX)
                    return error(name + " is too large to send (" + size(Math.max(num(r, "size"), bytes(r, "bytes").length))
                            + "); files may be up to " + size(FILE_MAX) + ".");
                Msg m = new Msg(n.s.key());
                m.kind = "file";
                ArrayList<Object> files = new ArrayList<>();
                files.add(new HashMap<>(map("name", name, "bytes", bytes(r, "bytes"))));
                m.extra.put("files", files);
                Chats.post(n, c, m);
                return ok();
            }
            case "voice": {
                if (bytes(r, "pcm").length < 2 || num(r, "rate") <= 0) return error("Nothing was recorded.");
                Msg m = new Msg(n.s.key());
                m.kind = "voice";
                m.extra.putAll(map("voice_pcm", bytes(r, "pcm"), "voice_rate", num(r, "rate")));
                Chats.post(n, c, m);
                return ok();
            }
            case "voice_pcm": {
                Msg m = c.byKey(num(r, "key"));
                if (m == null || bytes(m.extra, "voice_pcm").length == 0)
                    return map("ok", false, "error", "That message holds no voice note.");
                return map("ok", true, "pcm", bytes(m.extra, "voice_pcm"), "rate", num(m.extra, "voice_rate"));
            }
            case "play_voice": {
                Live l = live(n);
                if (bool(r, "playing")) {
                    l.playing = num(r, "key");
                    l.playingPeer = peer;
                } else if (l.playing == num(r, "key")) {
                    l.playing = -1;
                }
                return ok();
            }
            case "photo_bitmap": {
                Msg m = c.byKey(num(r, "key"));
                return picture(m == null ? new byte[0] : bytes(m.extra, "photo"), (int) num(r, "edge"));
            }
            case "save_file":
                return save(n, c, num(r, "key"), (int) num(r, "slot"));
            default:
                return Recording.handle(live(n).rec, peer, t, r);
        }
    }

    /** Writes a message's file to files/<key>/<name> under the home folder, the app's files folder. */
    private static Map<String, Object> save(Node n, Conv c, long key, int slot) {
        Msg m = c.byKey(key);
        List<Map<String, Object>> files = m == null ? List.of() : list(m.extra, "files");
        if (slot < 0 || slot >= files.size()) return map("ok", false, "error", "That message holds no such file.");
        String name = new File(str(files.get(slot), "name")).getName();
        if (name.isEmpty() || name.equals(".") || name.equals("..")) name = "file";
        File out = new File(new File(new File(n.home, "files"), String.valueOf(key)), name);
        try {
            out.getParentFile().mkdirs();
            Files.write(out.toPath(), bytes(files.get(slot), "bytes"));
        } catch (IOException e) {
            return map("ok", false, "error", "The file can't be saved: " + e.getMessage());
        }
        return map("ok", true, "path", out.getPath(), "name", name);
    }

    // ---- pictures, sizes, levels ---------------------------------------------------------

    /** Width and height of a picture, or null when it can't be read. */
    private static int[] size(byte[] bytes) {
        BufferedImage image = decode(bytes);
        return image == null ? null : new int[] {image.getWidth(), image.getHeight()};
    }

    private static BufferedImage decode(byte[] bytes) {
        try {
            return bytes.length == 0 ? null : ImageIO.read(new ByteArrayInputStream(bytes));
        } catch (IOException | RuntimeException e) {
            return null;
        }
    }

    /** The picture scaled down to fit edge px on its longer side (0: any), in an image of this type. */
    private static BufferedImage fit(BufferedImage image, int edge, int type) {
        int w = image.getWidth(), h = image.getHeight();
        double k = edge > 0 ? Math.min(1, (double) edge / Math.max(w, h)) : 1;
        BufferedImage out = new BufferedImage(Math.max(1, (int) Math.round(w * k)), Math.max(1, (int) Math.round(h * k)), type);
        Graphics2D g = out.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
        g.drawImage(image, 0, 0, out.getWidth(), out.getHeight(), null);
        g.dispose();
        return out;
    }

    /** The picture scaled down to fit edge px on its longer side, as PNG, with its full size. */
    private static Map<String, Object> picture(byte[] bytes, int edge) {
        BufferedImage image = decode(bytes);
        if (image == null) return error("There is no picture to show.");
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        try {
            ImageIO.write(fit(image, edge, BufferedImage.TYPE_INT_ARGB), "png", png);
        } catch (IOException e) {
            return error("The picture can't be drawn.");
        }
        return map("image", png.toByteArray(), "w", (long) image.getWidth(), "h", (long) image.getHeight());
    }

    /** A photo to send, as JPEG within the stored photo size; one that fits, or can't be read, stays as given. */
    private static byte[] sized(Node n, byte[] photo) {
        Integer edge = EDGES.get(String.valueOf(Settings.value(n.s, "photo_size")));
        BufferedImage image = decode(photo);
        if (edge == null || image == null || Math.max(image.getWidth(), image.getHeight()) <= edge) return photo;
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        try {
            ImageIO.write(fit(image, edge, BufferedImage.TYPE_INT_RGB), "jpg", jpeg);
        } catch (IOException e) {
            return photo;
        }
        return jpeg.toByteArray();
    }

    static String size(long bytes) {
        if (bytes < 1000) return bytes + " B";
        if (bytes < 1000_000) return Math.round(bytes / 1000.0) + " KB";
        return String.format(Locale.ROOT, "%.1f MB", bytes / 1000_000.0);
    }

    /** m:ss */
    static String clock(long ms) {
        long s = ms / 1000;
        return String.format(Locale.ROOT, "%d:%02d", s / 60, s % 60);
    }

    /** A note's levels, 0-100 from each part's RMS, -60..0 dBFS as the app's Levels measures them. */
    private static byte[] levels(byte[] pcm) {
        int samples = pcm.length / 2, bars = Math.min(NOTE_BARS, samples);
        byte[] out = new byte[bars];
        for (int b = 0; b < bars; b++) {
            int from = b * samples / bars, to = (b + 1) * samples / bars;
            double sum = 0;
            for (int i = from; i < to; i++) {
                int v = (short) ((pcm[2 * i] & 0xFF) | pcm[2 * i + 1] << 8);
                sum += (double) v * v;
            }
            double rms = Math.sqrt(sum / Math.max(1, to - from));
            out[b] = (byte) (rms <= 0 ? 0 : Math.max(0, Math.min(100, Math.round((20 * Math.log10(rms / 32768) + 60) * 100 / 60))));
        }
        return out;
    }
}
