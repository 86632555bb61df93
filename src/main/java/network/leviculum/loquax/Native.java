package network.leviculum.loquax;

import android.graphics.Bitmap;

/**
 * The seam to loquax_android.so.
 */
final class Native {
    static {
        // Runs once, on the first use of Native. If the library is absent, that first use fails
        // with UnsatisfiedLinkError.
        System.loadLibrary("loquax_android");
    }

    private Native() {}

    static native byte[] start(byte[] request);

    static native byte[] nextEvent(int timeoutMs);

    static native byte[] command(byte[] command);

    static native byte[] query(byte[] query);

    /** Render a scene onto the bitmap handed in. */
    static native byte[] renderMapInto(byte[] scene, Bitmap bitmap);

    static native void stop();

    /** Decode a scanned luminance frame to text. */
    static native String scan(
            byte[] lum, int width, int height, int rowStride);
}
