/*
 * Draws a round avatar: a photo cropped to a circle when one loads, otherwise a filled circle in
 * the owner's colours or a palette colour, with centred initials. The view can add a coloured ring
 * around the face and a status dot. show() reads an avatar map through Core into fields that
 * onDraw() uses, and drawAt() applies the same colour and photo rules to any canvas with the
 * caller's paints. Both routes end in paint(), so circle, crop and letter size match wherever a
 * face appears. Nearby avatars are grey with no initials or photo, and decoded photos are shared
 * by all views through a static cache.
 */
package network.leviculum.loquax;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.util.LruCache;
import android.view.View;

import java.io.File;
import java.util.Map;

/**
 * The face Loquax gives a conversation.
 *
 * Everyone gets a colour derived from their address and initials on it, and
 * a photo the user has put there replaces the circle and its initials.
 */
public class AvatarView extends View {

    // The live ring's width, as a share of the avatar's size.
    static final float RING = 0.06f;

    // Grey for nearby people, who have no face of their own.
    static final int NEARBY = 0xFF9E9E9E;

    // Fallback colours, picked by the first byte of the address.
    private static final int[] PALETTE = {
            0xFF8E4B8A, 0xFF3D6FB6, 0xFFB0503A, 0xFF2F7A6E,
            0xFF7A5FB8, 0xFFA2526A, 0xFF5B6B2F, 0xFF8A6420,
    };

    /**
     * Reused between draws: show() and paint() recolour or reshade circle, letters and picture,
     * dot() sets dot and ring, and onDraw() sets live.
     */
    private final Paint circle = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint letters = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint picture = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    private final Paint dot = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint ring = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint live = new Paint(Paint.ANTI_ALIAS_FLAG);

    /**
     * ARGB colour of the live ring as returned by ring(); 0 draws no ring and leaves the face at
     * full size.
     */
    private int liveRing;

    private String initials = "";
    /**
     * When null, paint() falls back to the coloured circle with initials.
     */
    private Bitmap photo;

    // null: no dot at all.
    private Boolean up;

    // One decode per file, until the file changes.
    private static final LruCache<String, Bitmap> PHOTOS = new LruCache<>(32);

    public AvatarView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Alignment and bold face are set once for this view's paint; drawAt() sets them on each
        // call because its paints belong to the caller.
        letters.setTextAlign(Paint.Align.CENTER);
        letters.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.BOLD));
    }

    void show(String address, Map<String, Object> avatar) {
        // A nearby avatar ignores any initials or photo in the map; invalidate() makes the new
        // values appear on the next draw.
        boolean nearby = Core.bool(avatar, "nearby");
        initials = nearby ? "" : Core.str(avatar, "initials");
        int[] colours = colours(address, avatar);
        circle.setColor(colours[0]);
        letters.setColor(colours[1]);
        photo = nearby ? null : photo(Core.str(avatar, "photo"));
        liveRing = ring(getContext(), avatar);
        setContentDescription(Core.str(avatar, "name"));
        invalidate();
    }

    // The live ring's colour, or 0 for none.
    static int ring(android.content.Context context, Map<String, Object> avatar) {
        switch (Core.str(avatar, "ring")) {
            case "accent": return context.getColor(R.color.accent);
            case "secondary": return context.getColor(R.color.text_secondary);
            default: return 0;
        }
    }

    // Background and letter colour: the owner's own pair when both are set,
    // otherwise a palette colour with white letters.
    static int[] colours(String address, Map<String, Object> avatar) {
        if (Core.bool(avatar, "nearby")) return new int[]{NEARBY, Color.WHITE};
        int bg = colour(Core.str(avatar, "icon_bg"));
        int fg = colour(Core.str(avatar, "icon_fg"));
        // Either colour missing or malformed drops both, so an owner's background is never paired
        // with white letters. Example: an address starting "3f" gives 63, 63 % 8 = 7, the last
        // palette entry; a non-hex start such as "zz" or an address shorter than two characters
        // stays at index 0.
        if (bg == 0 || fg == 0) {
            int index = 0;
            try {
                if (address.length() >= 2) index = Integer.parseInt(address.substring(0, 2), 16);
            } catch (NumberFormatException ignored) {}
            bg = PALETTE[index % PALETTE.length];
            fg = Color.WHITE;
        }
        return new int[]{bg, fg};
    }

    // The avatar for a canvas that is not this view.
    static void drawAt(Canvas canvas, float cx, float cy, float diameter,
                       String address, Map<String, Object> avatar,
                       Paint circle, Paint letters, Paint picture) {
        // Same colour rules as show(), so a face drawn elsewhere matches this view.
        int[] colours = colours(address, avatar);
        circle.setColor(colours[0]);
        letters.setColor(colours[1]);
        letters.setTextAlign(Paint.Align.CENTER);
        letters.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.BOLD));
        boolean nearby = Core.bool(avatar, "nearby");
        paint(canvas, cx, cy, diameter,
                nearby ? null : photo(Core.str(avatar, "photo")),
                nearby ? "" : Core.str(avatar, "initials"),
                circle, letters, picture);
    }

    // The one place a face becomes pixels.
    private static void paint(Canvas canvas, float cx, float cy, float diameter,
                              Bitmap photo, String initials,
                              Paint circle, Paint letters, Paint picture) {
        if (photo != null && diameter > 0) {
            BitmapShader shader = new BitmapShader(photo,
                    Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
            // The photo is scaled until its shorter side equals the diameter and then centred on
            // (cx, cy); the circle shows only its middle. Example: a 200x100 photo at diameter 50
            // gets scale 0.5, becomes 100x50, and the circle shows the central 50x50.
            float scale = diameter / Math.min(photo.getWidth(), photo.getHeight());
            Matrix matrix = new Matrix();
            matrix.setScale(scale, scale);
            matrix.postTranslate(cx - photo.getWidth() * scale / 2,
                    cy - photo.getHeight() * scale / 2);
            shader.setLocalMatrix(matrix);
            // The picture paint keeps this shader after the draw; each photo draw sets a new one.
            picture.setShader(shader);
            canvas.drawCircle(cx, cy, diameter / 2, picture);
            return;
        }
        canvas.drawCircle(cx, cy, diameter / 2, circle);
        // Two or more code points get 38% of the diameter, one or none 45%; counting code points
        // keeps a single letter made of a surrogate pair at the larger size. Example: diameter 100
        // with "AB" gives size 38.
        letters.setTextSize(diameter * (initials.codePointCount(0, initials.length()) > 1
                ? 0.38f : 0.45f));
        Paint.FontMetrics line = letters.getFontMetrics();
        // Ascent is negative, so subtracting half of ascent plus descent moves the baseline down
        // until the glyphs sit centred on cy.
        canvas.drawText(initials, cx, cy - (line.ascent + line.descent) / 2, letters);
    }

    /**
     * null hides the dot; colours are looked up only when it is shown. The ring paint uses the
     * background colour, giving the dot a border that separates it from the face.
     */
    void dot(Boolean status) {
        up = status;
        if (status != null) {
            dot.setColor(getContext().getColor(status
                    ? R.color.status_up : R.color.status_down));
            ring.setColor(getContext().getColor(R.color.background));
        }
        invalidate();
    }

    static Bitmap photo(String path) {
        if (path == null || path.isEmpty()) return null;
        File file = new File(path);
        // The modification time is part of the key, so a file replaced at the same path is decoded
        // again; the old entry stays until the 32-entry cache evicts it.
        String key = path + "@" + file.lastModified();
        Bitmap cached = PHOTOS.get(key);
        if (cached == null && file.isFile()) {
            cached = BitmapFactory.decodeFile(path);
            // A failed decode is not cached, so the next call tries the file again.
            if (cached != null) PHOTOS.put(key, cached);
        }
        return cached;
    }

    // 0 when it is not one.
    private static int colour(String hex) {
        // Only exactly six hex digits count, read as RGB with full alpha; "000000" becomes opaque
        // black, which is not 0, so 0 is left to mean missing or malformed.
        if (hex.length() != 6) return 0;
        try {
            return 0xFF000000 | Integer.parseInt(hex, 16);
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // The face fits the shorter side and is centred, so a non-square view still draws a
        // circle.
        float size = Math.min(getWidth(), getHeight());
        float cx = getWidth() / 2f;
        float cy = getHeight() / 2f;

        // The live ring takes its room from the face.
        if (liveRing != 0 && size > 0) {
            live.setStyle(Paint.Style.STROKE);
            live.setStrokeWidth(size * RING);
            live.setColor(liveRing);
            // The stroke straddles its radius, so the circle is drawn half a stroke inside to keep
            // the ring within the view. Example: size 100 gives stroke 6, radius 47 and an outer
            // edge at 50; the face then shrinks to 82, radius 41, leaving a gap inside the ring's
            // inner edge at 44.
            canvas.drawCircle(cx, cy, size / 2 - size * RING / 2, live);
            size *= 0.82f;
        }

        paint(canvas, cx, cy, size, photo, initials, circle, letters, picture);

        // The dot sits at 60% of the face radius toward the lower right, measured from the
        // possibly shrunken face. The ring circle (radius 17%) is drawn first, so the 12% dot
        // keeps a background-coloured border. Example: size 100 puts the centre 30 right and 30
        // down.
        if (up != null && size > 0) {
            float x = cx + size / 2 * 0.6f;
            float y = cy + size / 2 * 0.6f;
            canvas.drawCircle(x, y, size * 0.17f, ring);
            canvas.drawCircle(x, y, size * 0.12f, dot);
        }
    }
}
