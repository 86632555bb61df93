/*
 * Shows a voice-recording bar in place of the compose row and keeps it in step with the core's
 * recording state for the current peer. Touches that start on the microphone come in through the
 * hosting RecordFrame; press and gesture turn them into record events, and the bar's buttons turn
 * clicks into verbs. Each event or verb goes to Core, and then answer reads back the recording
 * map, runs its effects on the recorder, the player and haptics, and redraws the views from it.
 * While the map says the recording is moving, a main-thread tick feeds the clock to the core every
 * 250 ms.
 */
package network.leviculum.loquax;

import static android.view.View.GONE;
import static android.view.View.VISIBLE;
import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;
import static android.widget.LinearLayout.HORIZONTAL;

import android.app.Activity;
import android.content.pm.ApplicationInfo;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;
import android.view.Gravity;
import android.view.HapticFeedbackConstants;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.accessibility.AccessibilityEvent;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/** The voice-recording bar shown in place of the compose row. The core decides its state,
 *  labels and buttons; this class plays out the effects and draws the answer. */
final class RecordingBar {

    /**
     * The owner's side of the bar. peer names the conversation passed to every Core call.
     * mayRecord can refuse a press. send receives the finished PCM and its sample rate. line
     * receives Core output and error text.
     */
    interface Host {
        String peer();
        boolean mayRecord();
        void stopPlaying();
        void send(byte[] pcm, int rate);
        void line(String text);
        void askMicrophone();
    }

    /**
     * Gap between clock ticks while the recording moves, which is four ticks a second.
     */
    private static final long TICK_MS = 250;

    /**
     * Drops content-changed accessibility events, so the dot, timer and wave do not flood screen
     * readers while they redraw. All other events pass through unchanged.
     */
    private static final View.AccessibilityDelegate QUIET = new View.AccessibilityDelegate() {
        @Override
        public void sendAccessibilityEventUnchecked(View host, AccessibilityEvent event) {
            if (event.getEventType() == AccessibilityEvent.TYPE_WINDOW_CONTENT_CHANGED) return;
            super.sendAccessibilityEventUnchecked(host, event);
        }
    };

    private final Activity screen;
    private final RecordFrame frame;
    private final View compose;
    private final Host host;
    /**
     * Main-thread handler for recorder level callbacks, deferred verbs and the clock tick. Routing
     * these through it keeps all Core calls and view changes on the UI thread.
     */
    private final Handler ui = new Handler(Looper.getMainLooper());
    /**
     * A single thread plays the preview, so playback never blocks the UI thread and two previews
     * never run at once.
     */
    private final ExecutorService preview = Executors.newSingleThreadExecutor();
    private final boolean debuggable;
    private final float density;

    private final FrameLayout chipArea;
    private final ImageButton chip;
    /**
     * How far the lock chip rises when lock_progress reaches 100. The chip area's height also
     * includes this distance.
     */
    private int chipRise;
    private final LinearLayout bar;
    private final Voice.Dot dot;
    private final TextView timer;
    private final Voice.Wave wave;
    private final TextView cancel;
    private final LinearLayout buttons;
    private final FrameLayout round;
    private final ImageView held;
    private final ImageButton send;
    /**
     * Maps each verb name to its view. The names match the views' resource entry names, and draw
     * looks up the core's button ids here.
     */
    private final Map<String, View> verbs = new HashMap<>();
    private final LinearLayout noticeRow;
    private final TextView notice;
    private final Button allow;

    private Voice.Recorder recorder;
    private final Voice.Player player = new Voice.Player();
    /**
     * Raw screen position of the press. Slide offsets are measured from this point.
     */
    private float fromX, fromY;
    /**
     * The last slide offset sent, in dp. gesture sends a slide only when the rounded value
     * changes.
     */
    private int saidX, saidY;
    /**
     * The last debug line written, so log writes a line only when the state changes.
     */
    private String logged = "";
    /**
     * Cancel distance from the core, clamped to at least 1. Only min(cancelDp, 48) dp of it moves
     * the cancel label.
     */
    private int cancelDp = 96;

    RecordingBar(Activity activity, RecordFrame container, View rowView,
                 View microphone, Host owner) {
        screen = activity;
        frame = container;
        compose = rowView;
        host = owner;
        density = activity.getResources().getDisplayMetrics().density;
        debuggable = (activity.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
        int ink = activity.getColor(R.color.text);
        int ashed = activity.getColor(R.color.text_secondary);
        int armed = activity.getColor(R.color.rec_red);

        chipArea = new FrameLayout(activity);
        chipArea.setVisibility(GONE);
        // Lets the chip draw outside the area's bounds when it is translated upward.
        chipArea.setClipChildren(false);
        chipRise = dp(24);

        chip = new ImageButton(activity);
        chip.setId(R.id.rec_lock);
        chip.setBackground(activity.getDrawable(R.drawable.chip));
        chip.setPadding(dp(8), dp(6), dp(8), dp(6));
        chip.setScaleType(ImageView.ScaleType.FIT_CENTER);
        chip.setOnClickListener(new OnClickListener() {
            public void onClick(View v) { verb("rec_lock"); }
        });
        FrameLayout.LayoutParams chipGeometry = new FrameLayout.LayoutParams(
                dp(40), dp(52), Gravity.BOTTOM | Gravity.END);
        // Puts the 40 dp chip over the centre of the 56 dp round button: the bar's 8 dp end
        // padding plus (56 − 40) / 2 = 8 dp gives a 16 dp margin.
        chipGeometry.setMarginEnd(dp(8) + (dp(56) - dp(40)) / 2);
        chipGeometry.bottomMargin = dp(4);
        chipArea.addView(chip, chipGeometry);

        bar = new LinearLayout(activity);
        bar.setId(R.id.rec_bar);
        bar.setOrientation(HORIZONTAL);
        bar.setGravity(Gravity.CENTER_VERTICAL);
        bar.setPadding(dp(8), dp(4), dp(8), dp(8));
        bar.setVisibility(GONE);

        LinearLayout pill = new LinearLayout(activity);
        pill.setOrientation(HORIZONTAL);
        pill.setGravity(Gravity.CENTER_VERTICAL);
        pill.setBackground(activity.getDrawable(R.drawable.compose_pill));
        pill.setMinimumHeight(dp(48));
        pill.setPadding(dp(12), 0, dp(4), 0);

        dot = new Voice.Dot(activity);
        dot.setId(R.id.rec_dot);
        dot.setAccessibilityDelegate(QUIET);
        pill.addView(dot, new LinearLayout.LayoutParams(dp(12), dp(12)));

        timer = new TextView(activity);
        timer.setId(R.id.rec_timer);
        timer.setTextSize(20);
        timer.setTypeface(Typeface.create(Typeface.MONOSPACE, Typeface.BOLD));
        timer.setTextColor(ink);
        timer.setSingleLine(true);
        timer.setAccessibilityDelegate(QUIET);
        LinearLayout.LayoutParams timerGeometry =
                new LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT);
        timerGeometry.setMarginStart(dp(8));
        timerGeometry.setMarginEnd(dp(8));
        pill.addView(timer, timerGeometry);

        wave = new Voice.Wave(activity);
        wave.setId(R.id.rec_wave);
        wave.setAccessibilityDelegate(QUIET);
        // Weight 1 with width 0 makes the wave take whatever pill width the timer, cancel label
        // and buttons leave free.
        pill.addView(wave, new LinearLayout.LayoutParams(0, dp(32), 1));

        cancel = new TextView(activity);
        cancel.setId(R.id.rec_cancel);
        cancel.setTextSize(14);
        cancel.setTextColor(ashed);
        cancel.setSingleLine(true);
        LinearLayout.LayoutParams slideGeometry =
                new LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT);
        slideGeometry.setMarginStart(dp(8));
        slideGeometry.setMarginEnd(dp(8));
        pill.addView(cancel, slideGeometry);

        buttons = new LinearLayout(activity);
        buttons.setOrientation(HORIZONTAL);
        buttons.setGravity(Gravity.CENTER_VERTICAL);
        pill.addView(buttons, new LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT));

        // The pill takes all the bar's width except the fixed 56 dp round slot.
        bar.addView(pill, new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1));

        // Each key must equal its id's resource entry name, because button() sends that name as
        // the verb on click.
        verbs.put("rec_discard", button(R.id.rec_discard, Glyph.Kind.BIN, ashed));
        verbs.put("rec_pause", button(R.id.rec_pause, Glyph.Kind.PAUSE, ink));
        verbs.put("rec_resume", button(R.id.rec_resume, Glyph.Kind.MIC, armed));
        verbs.put("rec_play", button(R.id.rec_play, Glyph.Kind.PLAY, ink));
        verbs.put("rec_stop_play", button(R.id.rec_stop_play, Glyph.Kind.STOP, ink));

        // The held-mic bubble and the send button are stacked in the same 56 dp slot. draw shows
        // at most the one the core asks for.
        round = new FrameLayout(activity);
        LinearLayout.LayoutParams roundGeometry = new LinearLayout.LayoutParams(dp(56), dp(56));
        roundGeometry.setMarginStart(dp(4));
        bar.addView(round, roundGeometry);

        held = new ImageView(activity);
        held.setId(R.id.rec_held);
        GradientDrawable bubble = new GradientDrawable();
        bubble.setShape(GradientDrawable.OVAL);
        bubble.setColor(armed);
        held.setBackground(bubble);
        held.setImageDrawable(new Glyph(Glyph.Kind.MIC, activity.getColor(R.color.on_send)));
        held.setPadding(dp(14), dp(14), dp(14), dp(14));
        round.addView(held, new FrameLayout.LayoutParams(dp(56), dp(56)));

        send = new ImageButton(activity);
        send.setId(R.id.rec_send);
        send.setBackground(activity.getDrawable(R.drawable.send_circle));
        send.setImageDrawable(new Glyph(Glyph.Kind.SEND, activity.getColor(R.color.on_send)));
        send.setPadding(dp(15), dp(15), dp(15), dp(15));
        send.setOnClickListener(new OnClickListener() {
            public void onClick(View v) { verb("rec_send"); }
        });
        round.addView(send, new FrameLayout.LayoutParams(dp(56), dp(56)));
        // Registered like the other verbs, but draw shows send in the round slot instead of adding
        // it to the button row.
        verbs.put("rec_send", send);

        noticeRow = new LinearLayout(activity);
        noticeRow.setOrientation(HORIZONTAL);
        noticeRow.setGravity(Gravity.CENTER_VERTICAL);
        noticeRow.setPadding(dp(20), 0, dp(12), dp(6));
        noticeRow.setVisibility(GONE);

        notice = new TextView(activity);
        notice.setId(R.id.rec_notice);
        notice.setTextSize(14);
        notice.setTextColor(ink);
        noticeRow.addView(notice, new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1));

        allow = new Button(activity, null, android.R.attr.borderlessButtonStyle);
        allow.setId(R.id.rec_allow);
        allow.setAllCaps(false);
        allow.setTextColor(activity.getColor(R.color.accent));
        allow.setOnClickListener(new OnClickListener() {
            public void onClick(View v) { verb("rec_allow"); }
        });
        noticeRow.addView(allow);

        // Inserting each view at the compose row's current index pushes that row down. From index
        // r the result is chip area, bar, notice row, then compose at r + 3.
        int rowIndex = container.indexOfChild(rowView);
        // Height is 52 dp for the chip, plus 24 dp of rise, plus its 4 dp bottom margin, which is
        // 80 dp in all.
        container.addView(chipArea, rowIndex,
                new LinearLayout.LayoutParams(MATCH_PARENT, dp(52) + chipRise + dp(4)));
        container.addView(bar, rowIndex + 1,
                new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));
        container.addView(noticeRow, rowIndex + 2,
                new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));

        // From now on, a press on the microphone goes to press, and the rest of that touch stream
        // goes to gesture.
        container.hold(microphone, new RecordFrame.Gesture() {
            public boolean down(MotionEvent pressed) { return press(pressed); }
            public void event(MotionEvent moved) { gesture(moved); }
        });
    }

    /**
     * The verb a button sends is its id's entry name, such as "rec_pause" for R.id.rec_pause.
     */
    private ImageButton button(int id, Glyph.Kind kind, int tint) {
        ImageButton button = new ImageButton(screen);
        button.setId(id);
        button.setImageDrawable(new Glyph(kind, tint));
        button.setBackground(null);
        button.setPadding(dp(10), dp(10), dp(10), dp(10));
        button.setLayoutParams(new LinearLayout.LayoutParams(dp(44), dp(44)));
        final String verb = screen.getResources().getResourceEntryName(id);
        button.setOnClickListener(new OnClickListener() {
            public void onClick(View v) { verb(verb); }
        });
        return button;
    }

    /**
     * Rounds to whole pixels. For example, 24 dp at density 2.75 is 66 px.
     */
    private int dp(float value) {
        return Math.round(value * density);
    }

    boolean shown() {
        return bar.getVisibility() == VISIBLE;
    }

    /**
     * Returning false means RecordFrame does not take over the touch. Any playback is stopped
     * first, and the origin and last slide are reset, so slides from this press start at 0,0.
     */
    private boolean press(MotionEvent pressed) {
        if (!host.mayRecord()) return false;
        host.stopPlaying();
        fromX = pressed.getRawX();
        fromY = pressed.getRawY();
        saidX = 0;
        saidY = 0;
        input("press", pressed.getEventTime(), 0, 0, 0);
        return true;
    }

    /**
     * Only the frame's tracked stream arrives here, because RecordFrame drops the initial
     * ACTION_DOWN.
     */
    private void gesture(MotionEvent moved) {
        switch (moved.getActionMasked()) {
            case MotionEvent.ACTION_MOVE:
                // Converts the pixel offset to dp. For example, a finger 110 px left of the press
                // at density 2.75 gives x = −40.
                int x = Math.round((moved.getRawX() - fromX) / density);
                int y = Math.round((moved.getRawY() - fromY) / density);
                // Moves that round to the same dp as the last slide send nothing, which avoids
                // flooding the core with identical events.
                if (x == saidX && y == saidY) break;
                saidX = x;
                saidY = y;
                input("slide", 0, x, y, 0);
                break;
            case MotionEvent.ACTION_UP:
                // The release carries its event time, so the core can compare it with the press
                // time.
                input("release", moved.getEventTime(), 0, 0, 0);
                break;
            case MotionEvent.ACTION_CANCEL:
                input("cancel", 0, 0, 0, 0);
                break;
            case MotionEvent.ACTION_POINTER_DOWN:
                // A second finger on the lock chip sends the lock verb, wherever the first is.
                int index = moved.getActionIndex();
                // getX and getY are relative to the frame, so the frame's on-screen origin is
                // added. This puts the point in the same screen terms as the raw coordinates used
                // for the microphone test.
                int[] origin = new int[2];
                frame.getLocationOnScreen(origin);
                if (RecordFrame.on(chip,
                        origin[0] + moved.getX(index), origin[1] + moved.getY(index))) {
                    verb("rec_lock");
                }
                break;
            default:
                break;
        }
    }

    /**
     * Core.record may return a line for the host. Whatever it returns, answer then applies the new
     * state.
     */
    private void input(String event, long at, int x, int y, int level) {
        String line = Core.record(host.peer(), event, at, x, y, level);
        if (line != null) host.line(line);
        answer();
    }

    /**
     * Button verbs follow the same path as touch events: Core, then an optional host line, then
     * answer.
     */
    void verb(String verb) {
        String line = Core.recordingVerb(host.peer(), verb);
        if (line != null) host.line(line);
        answer();
    }

    /**
     * Discards only when something is recording or the bar is visible, but always stops the
     * player.
     */
    void leave() {
        if (recorder != null || shown()) verb("rec_discard");
        player.stop();
    }

    /**
     * A non-empty path discards a recording that has no live recorder. While a recorder is
     * running, or when the path is empty, nothing happens.
     */
    void adopt(String path) {
        if (!path.isEmpty()) {
            if (recorder != null) return;
            verb("rec_discard");
            return;
        }
    }

    /**
     * shutdownNow interrupts any preview still running on the executor thread.
     */
    void destroy() {
        player.stop();
        preview.shutdownNow();
    }

    /**
     * If the map is not ok, the error goes to the host, and no effects run and the views are not
     * redrawn. Otherwise the effects run in the order the core lists them, before the views are
     * redrawn.
     */
    private void answer() {
        Map<String, Object> recording = Core.recording(host.peer());
        if (!Core.bool(recording, "ok")) {
            host.line(Core.str(recording, "error"));
            return;
        }
        for (String effect : Core.words(recording, "effects")) run(effect, recording);
        draw(recording);
    }

    private void run(String effect, Map<String, Object> recording) {
        switch (effect) {
            case "start":
                // The recorder may report levels off the main thread, so each level is posted to
                // the UI thread. A level that arrives after the recorder was cleared by finish or
                // discard is dropped.
                Voice.Recorder taking = new Voice.Recorder(screen,
                        (int) Core.num(recording, "window_ms"),
                        new Voice.Recorder.Feed() {
                            public void level(final long at, final int level) {
                                ui.post(new Runnable() {
                                    public void run() {
                                        if (recorder != null) {
                                            input("level", at, 0, 0, level);
                                        }
                                    }
                                });
                            }
                        });
                // The discard is posted rather than called here, because a direct call would start
                // a new answer in the middle of this one's effect loop and draw.
                if (!taking.start()) {
                    host.line(screen.getString(R.string.voice_no_microphone));
                    ui.post(new Runnable() {
                        public void run() { verb("rec_discard"); }
                    });
                    return;
                }
                // The recorder is kept only after start succeeds, so a failed start leaves
                // recorder null.
                recorder = taking;
                break;
            case "pause":
            case "stop":
                // Both pause and stop only pause capture. The recorder stays alive for a later
                // play, finish or discard.
                if (recorder != null) recorder.pause();
                break;
            case "resume":
                if (recorder != null) recorder.resume();
                break;
            case "finish":
                player.stop();
                // recorder is cleared before its audio is taken, so level posts still in the queue
                // find null and are ignored.
                Voice.Recorder spoken = recorder;
                recorder = null;
                if (spoken != null) host.send(spoken.stop(), spoken.rate());
                break;
            case "discard":
                player.stop();
                Voice.Recorder thrown = recorder;
                recorder = null;
                // The audio returned by stop is dropped.
                if (thrown != null) thrown.stop();
                break;
            case "play":
                // The PCM and rate are read on the UI thread, then played on the preview thread.
                // When playback ends, a "played" event goes back to the core.
                if (recorder == null) return;
                final byte[] taken = recorder.pcm();
                final int rate = recorder.rate();
                preview.execute(new Runnable() {
                    public void run() {
                        player.play(0, taken, rate, new Voice.Listener() {
                            public void progress(long key, float fraction) {
                            }

                            public void ended(long key) {
                                input("played", 0, 0, 0, 0);
                            }
                        });
                    }
                });
                break;
            case "stop_play":
                player.stop();
                break;
            case "ask_microphone":
                // Posted, so the permission request runs after this answer has finished drawing.
                ui.post(new Runnable() {
                    public void run() { host.askMicrophone(); }
                });
                break;
            case "haptic_lock":
            case "haptic_cap":
                // The lock and cap effects both use the long-press haptic.
                frame.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);
                break;
            case "haptic_start":
                frame.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
                break;
            default:
                break;
        }
    }

    /**
     * Removing any pending tick before posting again keeps a single tick queued. moving is true
     * only while the bar is shown.
     */
    private void draw(Map<String, Object> recording) {
        boolean shown = Core.bool(recording, "shown");
        String phase = Core.str(recording, "phase");
        moving = shown && Core.bool(recording, "moving");
        ui.removeCallbacks(tick);
        if (moving) ui.postDelayed(tick, TICK_MS);
        log(recording, phase);

        // When hidden, all three recording rows are gone and the compose row returns.
        if (!shown) {
            chipArea.setVisibility(GONE);
            bar.setVisibility(GONE);
            noticeRow.setVisibility(GONE);
            compose.setVisibility(VISIBLE);
            return;
        }
        compose.setVisibility(GONE);
        bar.setVisibility(VISIBLE);
        int rec = screen.getColor(R.color.rec_red);
        int accent = screen.getColor(R.color.accent);

        dot.set(Core.bool(recording, "pulsing"), rec);

        String stamp = Core.str(recording, "timer");
        // Text is set only when it changes, which avoids a relayout on every tick.
        if (!stamp.contentEquals(timer.getText())) timer.setText(stamp);
        timer.setTextColor(screen.getColor(
                Core.bool(recording, "amber") ? R.color.rec_amber : R.color.text));
        bar.setContentDescription(stamp);

        // Any value that is not a byte array is passed to the wave as null.
        Object levels = recording.get("wave");
        wave.set(levels instanceof byte[] ? (byte[]) levels : null, moving,
                (int) Core.num(recording, "wave_slots"), accent);
        wave.setContentDescription(Core.str(recording, "wave_label"));

        cancelDp = (int) Math.max(1, Core.num(recording, "cancel_dp"));
        String slide = Core.str(recording, "cancel");
        cancel.setVisibility(slide.isEmpty() ? GONE : VISIBLE);
        if (!slide.isEmpty()) {
            String text = "\u2039 " + slide;
            if (!text.contentEquals(cancel.getText())) cancel.setText(text);
            boolean armed = Core.bool(recording, "armed");
            cancel.setTextColor(armed ? rec :
                    screen.getColor(R.color.text_secondary));
            // cancel_progress is a percentage of the label's travel. With progress 50 and cancelDp
            // 96, the cap is 48, so the label moves 0.5 × 48 = 24 dp to the left.
            cancel.setTranslationX(-Core.num(recording, "cancel_progress") / 100f
                    * Math.min(cancelDp, 48) * density);
        }

        String aside = Core.str(recording, "held");
        held.setVisibility(aside.isEmpty() ? GONE : VISIBLE);
        held.setContentDescription(aside);
        // The held bubble is drawn 15% larger whenever it is shown.
        held.setScaleX(aside.isEmpty() ? 1f : 1.15f);
        held.setScaleY(aside.isEmpty() ? 1f : 1.15f);

        String lock = Core.str(recording, "lock");
        chipArea.setVisibility(lock.isEmpty() ? GONE : VISIBLE);
        if (!lock.isEmpty()) {
            boolean closed = Core.bool(recording, "lock_closed");
            chip.setImageDrawable(new Glyph(closed ? Glyph.Kind.LOCK : Glyph.Kind.UNLOCK,
                    closed ? accent : screen.getColor(R.color.text)));
            chip.setContentDescription(lock);
            chip.setSelected(closed);
            // Once the lock is closed, the chip shows the accent lock icon and no longer takes
            // clicks.
            chip.setEnabled(!closed);
            // A lock_progress of 100 lifts the chip by the full chipRise, which is 24 dp.
            chip.setTranslationY(-Core.num(recording, "lock_progress") / 100f * chipRise);
        }

        // The button row is rebuilt in the core's order on every draw. Ids with no view in verbs
        // are skipped.
        buttons.removeAllViews();
        send.setVisibility(GONE);
        for (Map<String, Object> button : Core.list(recording, "buttons")) {
            String verb = Core.str(button, "id");
            View view = verbs.get(verb);
            if (view == null) continue;
            view.setContentDescription(Core.str(button, "label"));
            if (view == send) send.setVisibility(VISIBLE);
            else buttons.addView(view);
        }

        String above = Core.str(recording, "notice");
        noticeRow.setVisibility(above.isEmpty() ? GONE : VISIBLE);
        // Like the timer, the notice text is replaced only when it changes.
        if (!above.contentEquals(notice.getText())) notice.setText(above);
        String asks = Core.str(recording, "notice_allow");
        allow.setVisibility(asks.isEmpty() ? GONE : VISIBLE);
        allow.setText(asks);
    }

    /**
     * Set by draw and read by tick. Clearing it makes a tick that is already queued do nothing.
     */
    private boolean moving;

    private final Runnable tick = new Runnable() {
        public void run() {
            // Stops the tick chain once draw has found the recording no longer moving or the bar
            // hidden.
            if (!moving) return;
            // Feeds the core a clock tick while the recording moves.
            input("tick", SystemClock.uptimeMillis(), 0, 0, 0);
            ui.postDelayed(this, TICK_MS);
        }
    };

    /**
     * Logs only in debuggable builds. Each line sums up the phase, flags and the comma-joined
     * button ids.
     */
    private void log(Map<String, Object> recording, String phase) {
        if (!debuggable) return;
        StringBuilder shown = new StringBuilder();
        for (Map<String, Object> button : Core.list(recording, "buttons")) {
            if (shown.length() > 0) shown.append(',');
            shown.append(Core.str(button, "id"));
        }
        String line = "REC_BAR phase=" + phase
                + " pulsing=" + Core.bool(recording, "pulsing")
                + " locked=" + Core.bool(recording, "lock_closed")
                + " armed=" + Core.bool(recording, "armed")
                + " buttons=" + shown
                + " notice=" + Core.str(recording, "notice");
        // An unchanged line is skipped, so ticks that change nothing write nothing.
        if (line.equals(logged)) return;
        logged = line;
        Log.i("loquax", line);
    }
}
