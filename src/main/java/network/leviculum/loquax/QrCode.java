package network.leviculum.loquax;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.view.ViewGroup;
import android.widget.ImageView;

import java.util.List;
import java.util.Map;

/**
 * Draws a QR module matrix the engine has already computed; nothing is encoded here. The matrix
 * is one entry per module, row-major, nonzero = dark, as a byte[] or a List of numbers.
 */
final class QrCode {
    private QrCode() {}

    /** Light modules around the code on every side, as the QR spec asks. */
    private static final int QUIET = 4;

    /**
     * An px×px view of m's "qr" and "qr_size" with the given content description, or null when m
     * carries no usable code.
     */
    static ImageView view(Context context, Map<String, Object> m, int px, String description) {
        Bitmap bitmap = bitmap(m == null ? null : m.get("qr"), (int) Core.num(m, "qr_size"), px);
        if (bitmap == null) return null;
        // No filtering when fitted to the view, so module edges stay sharp.
        BitmapDrawable drawable = new BitmapDrawable(context.getResources(), bitmap);
        drawable.setFilterBitmap(false);
        ImageView view = new ImageView(context);
        view.setImageDrawable(drawable);
        view.setScaleType(ImageView.ScaleType.FIT_CENTER);
        view.setLayoutParams(new ViewGroup.LayoutParams(px, px));
        view.setContentDescription(description);
        return view;
    }

    /**
     * Black modules on white with the quiet zone, each module a whole number of pixels so the
     * side is at most px (one pixel per module when px is smaller than that). Null when qr is not
     * a size×size matrix.
     */
    static Bitmap bitmap(Object qr, int size, int px) {
        boolean[] dark = modules(qr, size);
        if (dark == null) return null;
        int total = size + 2 * QUIET;
        int scale = Math.max(1, px / total);
        int side = total * scale;
        int[] pixels = new int[side * side];
        for (int y = 0; y < side; y++) {
            int row = y / scale - QUIET;
            for (int x = 0; x < side; x++) {
                int column = x / scale - QUIET;
                boolean on = row >= 0 && row < size && column >= 0 && column < size
                        && dark[row * size + column];
                pixels[y * side + x] = on ? Color.BLACK : Color.WHITE;
            }
        }
        return Bitmap.createBitmap(pixels, side, side, Bitmap.Config.ARGB_8888);
    }

    /** The matrix as dark flags, or null when it is missing, of the wrong length or not numbers. */
    private static boolean[] modules(Object qr, int size) {
        if (size <= 0) return null;
        int count = size * size;
        boolean[] dark = new boolean[count];
        if (qr instanceof byte[]) {
            byte[] bytes = (byte[]) qr;
            if (bytes.length != count) return null;
            for (int i = 0; i < count; i++) dark[i] = bytes[i] != 0;
            return dark;
        }
        if (qr instanceof List) {
            List<?> list = (List<?>) qr;
            if (list.size() != count) return null;
            for (int i = 0; i < count; i++) {
                Object v = list.get(i);
                if (!(v instanceof Number)) return null;
                dark[i] = ((Number) v).longValue() != 0;
            }
            return dark;
        }
        return null;
    }
}
