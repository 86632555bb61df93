package network.leviculum.loquax;

import java.util.function.IntConsumer;

/**
 * Cuts mono 16-bit little-endian PCM into fixed windows and reports one level 0–100 per window,
 * from the window's RMS on an absolute scale: -60 dBFS and below is 0, full scale is 100.
 */
final class Levels {
    private final int samples;
    private final IntConsumer sink;
    /** Sum of squares and sample count of the window being filled. */
    private long sum;
    private int count;
    /** The low byte of a sample split across two feed() calls, or -1. */
    private int odd = -1;

    /** {@code sink} is called on the feeding thread, once per completed window. */
    Levels(int rate, int windowMs, IntConsumer sink) {
        // At least one sample, so a window can always complete.
        this.samples = Math.max(1, rate * windowMs / 1000);
        this.sink = sink;
    }

    /** 16-bit samples per window: rate * windowMs / 1000, 800 at 16 kHz and 50 ms. */
    int samples() {
        return samples;
    }

    /** Takes any number of bytes; partial windows and a stray odd byte wait for the next call. */
    void feed(byte[] buf, int off, int len) {
        int end = off + len;
        int i = off;
        if (odd >= 0 && i < end) {
            add((short) (odd | buf[i] << 8));
            odd = -1;
            i++;
        }
        for (; i + 1 < end; i += 2) add((short) ((buf[i] & 0xFF) | buf[i + 1] << 8));
        if (i < end) odd = buf[i] & 0xFF;
    }

    private void add(int sample) {
        sum += (long) sample * sample;
        if (++count < samples) return;
        int level = level(Math.sqrt((double) sum / count));
        sum = 0;
        count = 0;
        sink.accept(level);
    }

    /** -60..0 dBFS mapped to 0..100, clamped; silence is 0. */
    private static int level(double rms) {
        if (rms <= 0) return 0;
        double db = 20 * Math.log10(rms / 32768);
        long level = Math.round((db + 60) * 100 / 60);
        return (int) Math.max(0, Math.min(100, level));
    }
}
