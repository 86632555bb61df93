package network.leviculum.loquax;

import android.content.Context;
import android.graphics.Canvas;
import android.os.SystemClock;
import android.view.View;

/**
 * The voice parts: the recorder with its live level feed, the player, and
 * the views that draw levels.
 */
final class Voice {
    private Voice() {}

    static final int ASK = 22050;

    /**
     * Stands in for the microphone: if this file exists on a debuggable
     * install, its raw 16-bit mono PCM at 16 kHz is the "recorded" signal,
     * read once at the normal pace.
     */
    static final String FIXTURE = "voice-fixture.pcm";

    /** Live voice recorder: PCM captured on a thread, a level reported per window. */
    static final class Recorder {
        private final android.content.Context context;
        private final int windowMs;
        private final Feed feed;
        private android.media.AudioRecord record;
        private int rate;
        private volatile boolean running;
        private volatile boolean paused;
        private Thread reader;
        private final java.io.ByteArrayOutputStream pcm = new java.io.ByteArrayOutputStream();

        /** Where every window's level goes: uptime in ms and the level 0–100. */
        interface Feed { void level(long uptimeMs, int level); }

        Recorder(android.content.Context context, int windowMs, Feed feed) {
            this.context = context;
            // A non-positive window falls back to 50 ms.
            this.windowMs = windowMs > 0 ? windowMs : 50;
            this.feed = feed;
        }

        boolean start() {
            // Each start begins a new capture, and PCM from the previous one is discarded.
            pcm.reset();
            // Debuggable builds play a fixture file when one is present (see FIXTURE).
            java.io.File fixture = new java.io.File(context.getFilesDir(), FIXTURE);
            if ((context.getApplicationInfo().flags & android.content.pm.ApplicationInfo.FLAG_DEBUGGABLE) != 0
                    && fixture.isFile()) {
                // The fixture is fixed at 16 kHz, so no device rate is probed for it.
                rate = 16000;
                running = true;
                reader = new Thread(() -> readFixture(fixture), "voice-fixture");
                reader.start();
                return true;
            }
            // Rates are tried in this order, and the first one the device initializes is kept.
            int[] rates = {16000, 48000, 44100};
            for (int candidate : rates) {
                int min = android.media.AudioRecord.getMinBufferSize(candidate,
                        android.media.AudioFormat.CHANNEL_IN_MONO, android.media.AudioFormat.ENCODING_PCM_16BIT);
                try {
                    if (min <= 0) continue;
                    // The buffer holds at least 100 ms. candidate / 5 bytes is 3200 at 16 kHz,
                    // which is 1600 16-bit samples.
                    android.media.AudioRecord r = new android.media.AudioRecord(
                            android.media.MediaRecorder.AudioSource.MIC, candidate,
                            android.media.AudioFormat.CHANNEL_IN_MONO, android.media.AudioFormat.ENCODING_PCM_16BIT,
                            Math.max(min, candidate / 5));
                    if (r.getState() == android.media.AudioRecord.STATE_INITIALIZED) {
                        record = r;
                        rate = candidate;
                        break;
                    }
                    // An instance that failed to initialize is released before the next rate is
                    // tried.
                    r.release();
                } catch (SecurityException | IllegalArgumentException e) {
                    // A refused microphone permission or rejected arguments abandon recording
                    // rather than trying the remaining rates.
                    return false;
                }
            }
            if (record == null) return false;
            record.startRecording();
            running = true;
            // The thread reads through a local copy, so stop() clearing the field cannot null it
            // mid-loop.
            android.media.AudioRecord source = record;
            final Levels levels = levels();
            reader = new Thread(() -> {
                // The buffer holds levels.samples() 16-bit samples, at two bytes each.
                byte[] buf = new byte[levels.samples() * 2];
                while (running) {
                    if (paused) {
                        pause(10);
                        continue; // not recording: capture nothing, drive nothing
                    }
                    int read = source.read(buf, 0, buf.length);
                    // Zero or an error code backs off briefly instead of spinning.
                    if (read <= 0) {
                        pause(10);
                        continue;
                    }
                    // pcm() copies from another thread, so writes take the same lock.
                    synchronized (pcm) {
                        pcm.write(buf, 0, read);
                    }
                    levels.feed(buf, 0, read);
                }
            }, "voice-record");
            reader.start();
            return true;
        }

        private Levels levels() {
            return new Levels(rate, windowMs, level -> feed.level(SystemClock.uptimeMillis(), level));
        }

        private void readFixture(java.io.File file) {
            final Levels levels = levels();
            byte[] buf = new byte[levels.samples() * 2];
            try (java.io.FileInputStream in = new java.io.FileInputStream(file)) {
                while (running) {
                    if (paused) { Thread.sleep(10); continue; }
                    int read = in.read(buf);
                    if (read <= 0) break; // one pass: a fixture is a file, not a loop
                    synchronized (pcm) { pcm.write(buf, 0, read); }
                    // Sleeping one window per buffer hands the file out at recording pace rather
                    // than all at once.
                    Thread.sleep(windowMs);
                    levels.feed(buf, 0, read);
                }
            } catch (java.io.IOException | InterruptedException ignored) {}
        }

        private static void pause(long ms) {
            try { Thread.sleep(ms); } catch (InterruptedException e) { Thread.currentThread().interrupt(); }
        }

        int rate() { return rate; }

        /** Stops capturing until resume(); a recorder that can't stop is ignored. */
        void pause() {
            // The flag goes up before the recorder stops, so the reader stops calling read() on
            // it.
            paused = true;
            if (record != null) try { record.stop(); } catch (IllegalStateException ignored) {}
        }

        /** Restarts capture; stays paused if the recorder can't restart. */
        void resume() {
            // paused clears only once capture has restarted, so the reader never reads from a
            // stopped recorder.
            if (record != null) try { record.startRecording(); } catch (IllegalStateException e) { return; }
            paused = false;
        }

        byte[] pcm() {
            synchronized (pcm) {
                return pcm.toByteArray();
            }
        }

        /** Stops capture and returns the captured PCM. */
        byte[] stop() {
            // The reader gets up to 500 ms to leave its loop before the recorder is stopped and
            // released.
            running = false;
            if (reader != null) {
                try {
                    reader.join(500);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
            }
            if (record != null) {
                try {
                    record.stop();
                } catch (IllegalStateException ignored) {
                }
                record.release();
                record = null;
            }
            // On the fixture path record is null, and only the captured bytes are returned.
            return pcm();
        }
    }

    /** View: a level wave — bars centered vertically. With {@code growing},
     *  it keeps at least {@code expected} slots and anchors samples to the right
     *  edge (the live recording composer); without, its bars fill the width. */
    static final class Wave extends View {
        Wave(Context context) {
            super(context);
        }

        /** Growing mode provides {@code expected} baseline slots even before the first
         *  sample so recording starts low and expands — wide recordings grow additional bars. */
        void set(byte[] levels, boolean growing, int expected, int color) {
            this.levels = levels == null ? new byte[0] : levels;
            this.growing = growing;
            // At least one slot is kept.
            this.expected = Math.max(1, expected);
            this.color = color;
            invalidate();
        }

        @Override
        protected void onDraw(Canvas canvas) {
            byte[] src = levels;
            int count = src.length;
            if (count == 0) return;
            // Each sample scales its own magnitude — absolute, never peak-relative.
            float w = getWidth();
            // Growing with expected 60 and 10 samples gives 60 slots and an offset of 50, so the
            // samples fill the rightmost 10.
            int bars = growing ? Math.max(expected, count) : count;
            float bar = w / bars;
            float h = getHeight();
            // Anchor real samples to the RIGHT (newest edge) so new ones arrive at
            // the wave's edge and push it left, not stretch it from full flat.
            int offset = bars - count;
            paint.setColor(color);
            for (int i = 0; i < count; i++) {
                // & 0xff reads the byte as 0–255 rather than signed, and anything above 100 is
                // clamped.
                int v = Math.min(100, src[i] & 0xff);
                // Every bar is at least 8% of the height, so silence still shows.
                float bh = Math.max(h * 0.08f, v * h / 100f);
                // Alpha runs from 90 at level 0 to 255 at level 100.
                paint.setAlpha(90 + v * 165 / 100);
                // Each bar is 64% of its slot, inset 18%, so it sits centered in the slot.
                float x = (offset + i) * bar + bar * 0.18f;
                canvas.drawRoundRect(x, (h - bh) / 2f, x + bar * 0.64f, (h + bh) / 2f,
                        bar * 0.32f, bar * 0.32f, paint);
            }
        }

        private final android.graphics.Paint paint = new android.graphics.Paint(android.graphics.Paint.ANTI_ALIAS_FLAG);
        private byte[] levels = new byte[0];
        private boolean growing;
        private int expected = 60;
        private int color;
    }

    /** View: a level bar with a progress fraction; bars past the fraction are dimmed. */
    static final class Bar extends View {
        Bar(Context context) {
            super(context);
        }

        void set(byte[] levels, int color, float progress) {
            this.levels = levels == null ? new byte[0] : levels;
            this.color = color;
            this.progress = progress;
            invalidate();
        }

        void progress(float p) {
            progress = p;
            invalidate();
        }

        @Override
        protected void onDraw(Canvas canvas) {
            byte[] src = levels;
            // With no levels, 32 placeholder bars at level 40 are drawn.
            int n = src.length == 0 ? 32 : src.length;
            float w = getWidth();
            float bar = w / n;
            float h = getHeight();
            for (int i = 0; i < n; i++) {
                int v = src.length == 0 ? 40 : (src[i] & 0xff);
                // Each bar keeps its own (absolute) magnitude.
                float bh = Math.max(h * 0.12f, v * h / 100f);
                paint.setColor(color);
                // A bar is lit once progress reaches its center. With 32 bars at progress 0.5,
                // bars 0–15 are lit, and bar 16 (center 0.516) is dimmed.
                paint.setAlpha((i + 0.5f) / n <= progress ? 255 : 110);
                canvas.drawRoundRect(bar * i + bar * 0.2f, (h - bh) / 2f,
                        bar * i + bar * 0.8f, (h + bh) / 2f, bar * 0.3f, bar * 0.3f, paint);
            }
        }

        private final android.graphics.Paint paint = new android.graphics.Paint(android.graphics.Paint.ANTI_ALIAS_FLAG);
        private byte[] levels = new byte[0];
        private int color;
        private float progress;
    }

    /**
     * A soft status dot. Pulsing is a calm breathe (never a blink); otherwise
     * it holds steady.
     */
    static final class Dot extends View {
        Dot(Context context) {
            super(context);
        }

        void set(boolean pulsing, int color) {
            this.color = color;
            if (this.pulsing != pulsing) {
                this.pulsing = pulsing;
                setSelected(pulsing);
            }
            invalidate();
        }

        @Override
        protected void onDraw(Canvas canvas) {
            float r = Math.min(getWidth(), getHeight()) / 2f;
            int alpha = 255;
            if (pulsing) {
                // 1.2s calm breathe, animated on the view's own clock.
                double t = (SystemClock.uptimeMillis() % 1200L) / 1200.0;
                // Alpha is 255 at the start of each 1200 ms period and falls to 110 halfway
                // through.
                alpha = (int) (110 + 145 * (0.5 + 0.5 * Math.cos(t * 2 * Math.PI)));
                // The dot keeps scheduling redraws only while pulsing. A steady dot draws once.
                postInvalidateOnAnimation();
            }
            paint.setColor(color);
            paint.setAlpha(alpha);
            canvas.drawCircle(getWidth() / 2f, getHeight() / 2f, r * 0.8f, paint);
        }

        private final android.graphics.Paint paint = new android.graphics.Paint(android.graphics.Paint.ANTI_ALIAS_FLAG);
        private boolean pulsing;
        private int color;
    }

    /** Called on the main thread for each written chunk, and once when the clip ends. */
    interface Listener {
        void progress(long key, float fraction);
        void ended(long key);
    }

    /**
     * Voice-note playback into a MODE_STREAM AudioTrack, written in 100ms
     * chunks with progress reported on the main thread. play() blocks until
     * the clip ends or stop() is called, so it runs off the main thread; the
     * stopped flag lets it wind down fast enough that a new play() can't
     * briefly overlap.
     */
    static final class Player {
        /** Which clip is playing (MIN_VALUE when silent). */
        long playing() { return playing; }

        void play(long key, byte[] pcm, int rate, Listener listener) {
            // Any current clip is stopped first, so its buffered audio is flushed and its loop
            // sees stopped until this clip's track replaces its own.
            stop();
            int min = android.media.AudioTrack.getMinBufferSize(rate,
                    android.media.AudioFormat.CHANNEL_OUT_MONO,
                    android.media.AudioFormat.ENCODING_PCM_16BIT);
            // The buffer holds at least 200 ms. rate / 5 * 2 bytes is 6400 at 16 kHz.
            android.media.AudioTrack t = new android.media.AudioTrack.Builder()
                    .setAudioAttributes(new android.media.AudioAttributes.Builder()
                            .setUsage(android.media.AudioAttributes.USAGE_MEDIA)
                            .setContentType(android.media.AudioAttributes.CONTENT_TYPE_SPEECH)
                            .build())
                    .setAudioFormat(new android.media.AudioFormat.Builder()
                            .setEncoding(android.media.AudioFormat.ENCODING_PCM_16BIT)
                            .setSampleRate(rate)
                            .setChannelMask(android.media.AudioFormat.CHANNEL_OUT_MONO)
                            .build())
                    .setBufferSizeInBytes(Math.max(min, rate / 5 * 2))
                    .setTransferMode(android.media.AudioTrack.MODE_STREAM)
                    .build();
            track = t;
            stopped = false;
            playing = key;
            t.play();
            int chunk = rate / 10 * 2; // 100ms of mono 16-bit
            // In MODE_STREAM, write blocks until the track takes the data, so this loop runs at
            // playback speed and checks stopped, and that no newer clip took over, every 100 ms.
            // The chunk size is always even, so no 16-bit sample is split.
            for (int i = 0; i < pcm.length && !stopped && track == t; i += chunk) {
                int n = Math.min(chunk, pcm.length - i);
                t.write(pcm, i, n);
                // This is the fraction of bytes handed to the track. A 32000-byte clip reads 0.1
                // after its first 3200-byte chunk.
                float f = (float) (i + n) / pcm.length;
                ui.post(() -> listener.progress(key, f));
            }
            if (!stopped) {
                // Let the tail drain before releasing the track.
                try {
                    Thread.sleep(200);
                } catch (InterruptedException ignored) {
                    Thread.currentThread().interrupt();
                }
            }
            t.release();
            // A newer play() may already own these fields, so only this clip's own track and key
            // are cleared.
            if (track == t) track = null;
            if (playing == key) playing = Long.MIN_VALUE;
            // ended is posted whether the clip finished or was stopped, and also for an empty
            // clip.
            ui.post(() -> listener.ended(key));
        }

        void stop() {
            stopped = true;
            android.media.AudioTrack t = track;
            if (t != null) {
                try {
                    // This silences the current clip at once and drops its buffered audio. A track
                    // its play() has already released throws here, and that is ignored.
                    t.pause();
                    t.flush();
                } catch (IllegalStateException ignored) {
                }
            }
        }

        private final android.os.Handler ui = new android.os.Handler(android.os.Looper.getMainLooper());
        private volatile boolean stopped;
        private volatile android.media.AudioTrack track;
        private volatile long playing = Long.MIN_VALUE;
    }
}
