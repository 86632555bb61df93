/*
 * Part of the stand-in for the native engine (see Engine): the voice-recording bar of one session.
 *
 * The app tells it the finger's press, moves and release, a clock tick while the recording runs,
 * a level per window the microphone gave, and the bar's buttons; it answers what the bar shows
 * and the effects the app plays out (start, pause, resume, finish, discard, play, ...). The time
 * recorded is measured on the clock the app's events carry. Phases: idle, holding (the finger
 * is down), locked (recording hands-free) and paused (where the take can be played back).
 */
package stub.engine;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import static stub.engine.Values.*;

final class Recording {
    String peer = "";
    String phase = "idle";
    /** The latest time the app's events gave, the start of the running stretch (-1 until the next event), and the time recorded before it. */
    private long clock, start, done;
    private int x, y;
    private boolean armed, previewing;
    private long silent;
    private String notice = "";
    private final List<Integer> levels = new ArrayList<>();
    /** Effects for the app, handed over with the next answer. */
    private final List<String> effects = new ArrayList<>();

    private boolean running() {
        return phase.equals("holding") || phase.equals("locked");
    }

    private boolean on(String p) {
        return !phase.equals("idle") && peer.equals(p);
    }

    long elapsed() {
        return done + (running() && start >= 0 ? Math.max(0, clock - start) : 0);
    }

    static Map<String, Object> handle(Recording rec, String peer, String t, Map<String, Object> r) {
        String said;
        if (t.equals("recording")) return rec.answer(peer);
        if (t.equals("record"))
            said = rec.event(peer, str(r, "event"), num(r, "at"), (int) num(r, "x"), (int) num(r, "y"), (int) num(r, "level"));
        else said = rec.verb(peer, str(r, "verb"));
        return said == null ? ok() : line(said);
    }

    private String event(String p, String event, long at, int x, int y, int level) {
        if (event.equals("press")) {
            if (!phase.equals("idle")) return null;
            peer = p;
            phase = "holding";
            clock = start = at;
            done = silent = this.x = this.y = 0;
            armed = previewing = false;
            notice = "";
            levels.clear();
            effects.add("start");
            effects.add("haptic_start");
            return null;
        }
        if (!on(p)) return null;
        if (at > 0) {
            clock = Math.max(clock, at);
            if (running() && start < 0) start = at;
        }
        switch (event) {
            case "slide":
                if (!phase.equals("holding")) break;
                this.x = x;
                this.y = y;
                armed = -x >= Media.CANCEL_DP;
                if (-y >= Media.LOCK_DP) lock();
                break;
            case "release":
                if (!phase.equals("holding")) break;
                return armed ? end("discard", "Voice note cancelled.") : send();
            case "cancel":
                if (phase.equals("holding")) end("discard", null);
                break;
            case "level":
                if (!running()) break;
                levels.add(Math.max(0, Math.min(100, level)));
                silent = level == 0 ? silent + Media.WINDOW_MS : 0;
                if (silent >= Media.SILENT_MS && notice.isEmpty())
                    notice = "The microphone gives only silence. Is it allowed?";
                break;
            case "played":
                previewing = false;
                break;
            default:
                break;
        }
        if (running() && elapsed() >= Media.VOICE_CAP_MS) {
            effects.add("haptic_cap");
            send();
            return "Voice notes stop at " + Media.clock(Media.VOICE_CAP_MS) + "; this one was sent.";
        }
        return null;
    }

    private String verb(String p, String verb) {
        switch (verb) {
            case "rec_allow":
                notice = "";
                effects.add("ask_microphone");
                return null;
            case "rec_lock":
                if (on(p) && phase.equals("holding")) lock();
                return null;
            case "rec_send":
                return on(p) ? send() : null;
            case "rec_discard":
                return on(p) ? end("discard", null) : null;
            case "rec_pause":
                if (!on(p) || !phase.equals("locked")) return null;
                done = elapsed();
                start = -1;
                phase = "paused";
                effects.add("pause");
                return null;
            case "rec_resume":
                if (!on(p) || !phase.equals("paused")) return null;
                if (previewing) effects.add("stop_play");
                previewing = false;
                phase = "locked";
                start = -1;
                effects.add("resume");
                return null;
            case "rec_play":
            case "rec_stop_play":
                if (!on(p) || !phase.equals("paused") || previewing == verb.equals("rec_play")) return null;
                previewing = !previewing;
                effects.add(previewing ? "play" : "stop_play");
                return null;
            default:
                return "Unknown recording verb " + verb + ".";
        }
    }

    private void lock() {
        phase = "locked";
        armed = false;
        effects.add("haptic_lock");
    }

    /** Sends the take when it is long enough; a shorter one is dropped. */
    private String send() {
        if (elapsed() < Media.VOICE_MIN_MS) return end("discard", "Too short: hold the microphone button to record.");
        if (previewing) effects.add("stop_play");
        return end("finish", null);
    }

    private String end(String effect, String said) {
        effects.add(effect);
        phase = "idle";
        return said;
    }

    private Map<String, Object> answer(String p) {
        boolean shown = on(p), holding = shown && phase.equals("holding"), locked = shown && !holding;
        long elapsed = shown ? elapsed() : 0;
        byte[] wave = new byte[shown ? Math.min(levels.size(), Media.WAVE_SLOTS) : 0];
        for (int i = 0; i < wave.length; i++) wave[i] = (byte) (int) levels.get(levels.size() - wave.length + i);
        List<Object> buttons = new ArrayList<>();
        if (locked) buttons.add(map("id", "rec_discard", "label", "Discard"));
        if (shown && phase.equals("locked")) buttons.add(map("id", "rec_pause", "label", "Pause"));
        if (shown && phase.equals("paused")) {
            buttons.add(map("id", "rec_resume", "label", "Record more"));
            buttons.add(previewing ? map("id", "rec_stop_play", "label", "Stop playing") : map("id", "rec_play", "label", "Play back"));
        }
        if (locked) buttons.add(map("id", "rec_send", "label", "Send voice note"));
        Map<String, Object> a = map("ok", true, "effects", new ArrayList<Object>(peer.equals(p) ? effects : List.of()),
                "window_ms", (long) Media.WINDOW_MS, "shown", shown, "phase", shown ? phase : "idle",
                "moving", shown && running(), "pulsing", shown && running(), "timer", Media.clock(elapsed),
                "amber", elapsed >= Media.VOICE_CAP_MS - 30_000, "wave", wave, "wave_slots", (long) Media.WAVE_SLOTS,
                "wave_label", shown ? "Recorded " + Media.clock(elapsed) : "", "cancel_dp", (long) Media.CANCEL_DP,
                "cancel", holding ? armed ? "Release to cancel" : "Slide to cancel" : "", "armed", holding && armed,
                "cancel_progress", holding ? Math.max(0, Math.min(100, -x * 100L / Media.CANCEL_DP)) : 0L,
                "held", holding ? "Recording: release to send" : "",
                "lock", holding ? "Slide up to lock" : locked ? "Locked" : "", "lock_closed", locked,
                "lock_progress", holding ? Math.max(0, Math.min(100, -y * 100L / Media.LOCK_DP)) : locked ? 100L : 0L,
                "notice", shown ? notice : "", "notice_allow", shown && !notice.isEmpty() ? "Allow" : "");
        a.put("buttons", buttons);
        if (peer.equals(p)) effects.clear();
        return a;
    }
}
