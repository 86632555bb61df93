package network.leviculum.loquax;

import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.view.View;

/**
 * A placeholder icon: one solid shape per kind in the given colour, with the kind's short word on
 * it in a contrasting colour. Its intrinsic size is 24 dp, as the layouts' icons, and it draws into
 * the largest square centred in its bounds, so a view that sizes it decides how big it is.
 */
final class Glyph extends Drawable {
    /** The icons. The last five are the delivery marks that mark() and resource() know. */
    enum Kind {
        BACK("back", false),
        BIN("bin", false),
        CAMERA("cam", false),
        CHAT("chat", false),
        CLOSE("×", true),
        EMOJI("☺", true),
        HASH("#", false),
        LOCATE("me", true),
        LOCK("lock", false),
        MENU("⋮", true),
        MIC("mic", true),
        PAUSE("❚❚", true),
        PENCIL("new", true),
        PIN("pin", true),
        PLAY("▶", true),
        PLUS("+", true),
        SEARCH("find", true),
        SEND("send", true),
        STOP("■", true),
        UNLOCK("open", false),
        CLOCK("…", true),
        TICK("✓", true),
        TICKS("✓✓", true),
        TICKS_READ("✓✓", true),
        FAILED("!", true);

        /** What is written on the shape, so kinds are told apart. */
        final String word;
        /** A disc when true, a rounded square otherwise. */
        final boolean disc;

        Kind(String word, boolean disc) {
            this.word = word;
            this.disc = disc;
        }
    }

    private final Kind kind;
    private final int ground;
    private final int ink;
    private final Paint shape = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint text = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF square = new RectF();
    private int alpha = 255;

    /** The icon in one colour, with its word in black or white, whichever contrasts. */
    Glyph(Kind kind, int color) {
        this(kind, color, color, contrast(color));
    }

    /**
     * A delivery mark in {@code tint}. Only FAILED uses the other two: a disc in
     * {@code failedGround} with the mark in {@code failedMark}.
     */
    Glyph(Kind kind, int tint, int failedGround, int failedMark) {
        this.kind = kind;
        this.ground = kind == Kind.FAILED ? failedGround : tint;
        this.ink = kind == Kind.FAILED ? failedMark : contrast(tint);
        text.setTextAlign(Paint.Align.CENTER);
    }

    /** The mark for a delivery state; an empty or unknown state shows the clock, never null. */
    static Kind mark(String state) {
        if (state == null) return Kind.CLOCK;
        switch (state) {
            case "unconfirmed":
            case "mailbox":
                return Kind.TICK;
            case "delivered":
                return Kind.TICKS;
            case "read":
                return Kind.TICKS_READ;
            case "failed":
                return Kind.FAILED;
            default:
                return Kind.CLOCK; // "sending" included
        }
    }

    /** The view id for a mark kind, or View.NO_ID for any other kind. */
    static int resource(Kind mark) {
        switch (mark) {
            case CLOCK: return R.id.state_clock;
            case TICK: return R.id.state_tick;
            case TICKS: return R.id.state_ticks;
            case TICKS_READ: return R.id.state_ticks_read;
            case FAILED: return R.id.state_failed;
            default: return View.NO_ID;
        }
    }

    /** Black on light colours, white on dark ones, keeping the colour's own alpha. */
    private static int contrast(int color) {
        double luma = 0.299 * Color.red(color) + 0.587 * Color.green(color)
                + 0.114 * Color.blue(color);
        return luma > 150 ? Color.argb(Color.alpha(color), 0, 0, 0)
                : Color.argb(Color.alpha(color), 255, 255, 255);
    }

    /** The colour with the drawable's alpha multiplied into its own. */
    private int faded(int color) {
        return (color & 0x00FFFFFF) | ((Color.alpha(color) * alpha / 255) << 24);
    }

    @Override
    public void draw(Canvas canvas) {
        Rect b = getBounds();
        float side = Math.min(b.width(), b.height());
        if (side <= 0) return;
        float left = b.exactCenterX() - side / 2;
        float top = b.exactCenterY() - side / 2;
        square.set(left, top, left + side, top + side);

        shape.setColor(faded(ground));
        if (kind.disc) {
            canvas.drawOval(square, shape);
        } else {
            canvas.drawRoundRect(square, side / 5, side / 5, shape);
        }

        // The word starts at half the side and shrinks until it fits in 80% of it.
        text.setColor(faded(ink));
        text.setTextSize(side / 2);
        float width = text.measureText(kind.word);
        if (width > side * 0.8f) text.setTextSize(side / 2 * side * 0.8f / width);
        Paint.FontMetrics fm = text.getFontMetrics();
        float baseline = square.centerY() - (fm.ascent + fm.descent) / 2;
        canvas.drawText(kind.word, square.centerX(), baseline, text);
    }

    @Override
    public void setAlpha(int alpha) {
        this.alpha = alpha;
        invalidateSelf();
    }

    @Override
    public void setColorFilter(ColorFilter filter) {
        shape.setColorFilter(filter);
        text.setColorFilter(filter);
        invalidateSelf();
    }

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }

    @Override
    public int getIntrinsicWidth() {
        return Math.round(24 * Resources.getSystem().getDisplayMetrics().density);
    }

    @Override
    public int getIntrinsicHeight() {
        return getIntrinsicWidth();
    }
}
