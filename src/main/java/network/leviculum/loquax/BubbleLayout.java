package network.leviculum.loquax;

import android.content.Context;
import android.text.Layout;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * The chat bubble's internal layout: quote strip and media above the body,
 * the time cluster tucked into the body's last line when it fits, on its own
 * line under it when it does not.
 */
public class BubbleLayout extends ViewGroup {

    private static final int[] MEDIA = {R.id.photo, R.id.files, R.id.voice};

    private int maxWidth = Integer.MAX_VALUE;
    private int gap;
    /** Height of the row holding the body, and the time cluster when it sits beside it. */
    private int bodyRow;
    /** True when the time cluster could not fit on the body's last line. */
    private boolean below;

    public BubbleLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        gap = Math.round(8f * context.getResources().getDisplayMetrics().density);
    }

    /** Caps the bubble's width; no bubble may grow past it. */
    void setMaxWidth(int px) {
        // Only a real change triggers another layout pass.
        if (px != maxWidth) {
            maxWidth = px;
            requestLayout();
        }
    }

    private View shown(int id) {
        View v = findViewById(id);
        return (v != null && v.getVisibility() != GONE) ? v : null;
    }

    @Override
    protected void onMeasure(int widthSpec, int heightSpec) {
        int pad = getPaddingLeft() + getPaddingRight();
        // Padding wider than the offered width clamps the content width to zero.
        int available = Math.max(0, (MeasureSpec.getMode(widthSpec) == MeasureSpec.UNSPECIFIED
                ? maxWidth : Math.min(MeasureSpec.getSize(widthSpec), maxWidth)) - pad);
        int any = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);

        int blockWidth = 0, blockHeight = 0;

        // Quote strip and media get the bubble's width and their own height.
        View quote = shown(R.id.quote);
        if (quote != null) {
            quote.measure(MeasureSpec.makeMeasureSpec(available, MeasureSpec.AT_MOST), any);
            blockWidth = quote.getMeasuredWidth();
        }
        for (int id : MEDIA) {
            View v = shown(id);
            if (v == null) {
                continue;
            }
            // A known size is honoured, scaled down to the available width
            // with its aspect ratio kept.
            LayoutParams lp = v.getLayoutParams();
            if (lp.width > 0 && lp.height > 0) {
                int w = Math.min(lp.width, available);
                // The long product keeps a large declared height times width from overflowing int.
                // For example, 1200×800 with 600 available gives 600×400.
                int h = (int) ((long) lp.height * w / lp.width);
                v.measure(MeasureSpec.makeMeasureSpec(w, MeasureSpec.EXACTLY),
                        MeasureSpec.makeMeasureSpec(h, MeasureSpec.EXACTLY));
            } else {
                v.measure(MeasureSpec.makeMeasureSpec(available, MeasureSpec.AT_MOST), any);
            }
            blockWidth = Math.max(blockWidth, v.getMeasuredWidth());
            blockHeight += v.getMeasuredHeight() + gap / 2;
        }

        // The body grows until the time clears it, and not a pixel more.
        TextView body = (TextView) shown(R.id.body);
        View meta = shown(R.id.meta);
        int bodyWidth = 0;
        // This field is read by onLayout, so it is reset on every measure.
        bodyRow = 0;
        if (body != null) {
            body.measure(MeasureSpec.makeMeasureSpec(available, MeasureSpec.AT_MOST), any);
            bodyWidth = body.getMeasuredWidth();
            bodyRow = body.getMeasuredHeight();
        }
        below = true;
        if (meta != null) {
            meta.measure(any, any);
            int m = meta.getMeasuredWidth();
            int mh = meta.getMeasuredHeight();
            Layout layout = body == null ? null : body.getLayout();
            // The last line's drawn width plus the body's horizontal padding. A null Layout,
            // before the text has been laid out, counts as an empty line.
            int last = layout == null ? 0 : (int) Math.ceil(
                    layout.getLineWidth(layout.getLineCount() - 1))
                    + body.getPaddingLeft() + body.getPaddingRight();
            // The cluster stays beside the body only if the last line, the gap and its width fit.
            // For example, 180 + 8 + 60 = 248 fits within 300 available.
            if (body == null || last + gap + m > available) {
                // No room beside the last line, or no body at all: the time
                // cluster goes on its own line beneath.
                blockWidth = Math.max(blockWidth, m);
                blockHeight += mh;
            } else {
                below = false;
                bodyWidth = Math.max(bodyWidth, last + gap + m);
                bodyRow = Math.max(bodyRow, mh);
            }
        }
        blockWidth = Math.max(blockWidth, bodyWidth);
        blockHeight += bodyRow;
        // Without body or meta, the trailing gap after the last media block is dropped.
        if (body == null && blockHeight > 0) {
            blockHeight -= meta == null ? gap / 2 : 0;
        }

        // Quote above the body, too, gets the full width.
        if (quote != null) {
            // This is a second pass. The first pass only fed the quote's width into blockWidth;
            // now it is stretched to the final bubble width, so it must run after media and body.
            quote.measure(MeasureSpec.makeMeasureSpec(blockWidth, MeasureSpec.EXACTLY), any);
            blockHeight += quote.getMeasuredHeight() + gap / 2;
        }

        setMeasuredDimension(blockWidth + pad, blockHeight + getPaddingTop() + getPaddingBottom());
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        int x = getPaddingLeft();
        int y = getPaddingTop();

        View quote = shown(R.id.quote);
        if (quote != null) {
            quote.layout(x, y, x + quote.getMeasuredWidth(), y + quote.getMeasuredHeight());
            // Offsets follow the measure order so the summed heights line up.
            y += quote.getMeasuredHeight() + gap / 2;
        }
        for (int id : MEDIA) {
            View v = shown(id);
            if (v != null) {
                v.layout(x, y, x + v.getMeasuredWidth(), y + v.getMeasuredHeight());
                y += v.getMeasuredHeight() + gap / 2;
            }
        }

        View body = shown(R.id.body);
        if (body != null) {
            // Bottom-aligned within the body's row.
            int bodyTop = y + bodyRow - body.getMeasuredHeight();
            body.layout(x, bodyTop, x + body.getMeasuredWidth(), bodyTop + body.getMeasuredHeight());
        }

        View meta = shown(R.id.meta);
        if (meta != null) {
            int innerRight = getWidth() - getPaddingRight();
            int innerBottom = getHeight() - getPaddingBottom();
            // The time cluster sits in the bottom trailing corner.
            meta.layout(innerRight - meta.getMeasuredWidth(), innerBottom - meta.getMeasuredHeight(),
                    innerRight, innerBottom);
        }
    }
}
