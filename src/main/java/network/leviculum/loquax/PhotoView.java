/*
 * Shows one bitmap stretched into a rectangle whose left, top, width and height come from a state
 * map that Core.zoom returns, and turns every gesture into a Core.zoom action whose answer
 * replaces that state only when it reports ok. Each touch goes first to the scale detector, then
 * to the gesture detector, and is then checked on release, where it either closes the viewer
 * through the listener or starts a coast. A coast drives an OverScroller through Fling.Coast, and
 * a Choreographer frame callback feeds each frame's delta back in as a pan. Touches are ignored
 * until show supplies a bitmap.
 */
package network.leviculum.loquax;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.Log;
import android.view.Choreographer;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.OverScroller;

import java.util.Locale;
import java.util.Map;

import static network.leviculum.loquax.Core.bool;
import static network.leviculum.loquax.Core.map;
import static network.leviculum.loquax.Core.real;
import static network.leviculum.loquax.Core.str;
import static network.leviculum.loquax.Core.zoom;

/*
 * Full-screen picture viewer: pinch and double-tap zoom, panning, flinging
 * with a coast, and closing by tap or swipe when the picture is at rest.
 * The zoom state itself is computed by Core.zoom.
 */
final class PhotoView extends View {
    static final String TAG = "loquax";

    interface Listener {
        void close();
    }

    private final Listener listener;
    private Bitmap bitmap;
    /**
     * Starts empty, so onDraw draws nothing until show has stored an answer carrying ok.
     */
    private Map<String, Object> state = map();
    private final Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
    private final RectF at = new RectF();
    private final GestureDetector gestures;
    private final ScaleGestureDetector pinch;
    private final OverScroller scroller;
    private final Fling.Coast coast;
    private final Fling fling = new Fling();
    private VelocityTracker velocity;
    private final float maxFling;
    private final float minFling;
    private float downX;
    private float downY;
    /**
     * True when the current touch cannot be a closing swipe: the picture was zoomed at touch-down,
     * or a second finger went down.
     */
    private boolean many;
    /**
     * Horizontal fling bounds, set by startCoast just before coast.start and read by the scroller
     * adapter when the coast begins.
     */
    private int coastMinX;
    private int coastMaxX;
    private final Choreographer.FrameCallback coastFrame = new Choreographer.FrameCallback() {
        public void doFrame(long time) {
            int[] delta = coast.frame();
            // A null delta ends the loop because no further frame is posted.
            if (delta == null) return;
            Map<String, Object> next = zoom(state, "pan", "dx", delta[0], "dy", delta[1]);
            boolean running = coast.running();
            // A rejected pan keeps the old state, and the loop still continues while the coast
            // runs.
            if (bool(next, "ok")) {
                state = next;
                invalidate();
                // A requested step that moved nothing means the coast hit a wall.
                boolean wall = real(next, "moved_x") == 0 && real(next, "moved_y") == 0;
                // The nonzero check keeps a frame that asked for no movement, such as (0,0), from
                // being read as a wall.
                if (wall && (delta[0] != 0 || delta[1] != 0)) {
                    coast.stop();
                    running = false;
                }
            }
            if (running) Choreographer.getInstance().postFrameCallback(this);
            else logState();
        }
    };

    PhotoView(Context context, Listener listener) {
        super(context);
        this.listener = listener;
        setBackgroundColor(Color.BLACK);
        ViewConfiguration configuration = ViewConfiguration.get(context);
        maxFling = configuration.getScaledMaximumFlingVelocity();
        minFling = configuration.getScaledMinimumFlingVelocity();
        scroller = new OverScroller(context);
        coast = new Fling.Coast(new Fling.Scroller() {
            public void fling(int vx, int vy, int minY, int maxY) {
                // The scroller always starts at the origin, so its bounds and positions are
                // offsets from where the finger lifted.
                scroller.fling(0, 0, vx, vy, coastMinX, coastMaxX, minY, maxY);
            }

            public boolean step() {
                return scroller.computeScrollOffset() && !scroller.isFinished();
            }

            public int x() {
                return scroller.getCurrX();
            }

            public int y() {
                return scroller.getCurrY();
            }

            public void stop() {
                scroller.forceFinished(true);
            }
        });
        gestures = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent event) {
                // Returning true here is required, or GestureDetector drops the rest of the
                // gesture and never reports scrolls or taps.
                return true;
            }

            @Override
            public boolean onScroll(MotionEvent first, MotionEvent last, float dx, float dy) {
                // Pan only outside a pinch and when the picture is not at rest.
                boolean panning = !pinch.isInProgress() && !bool(state, "at_rest");
                if (panning) {
                    fling.panned(last.getEventTime());
                    // GestureDetector reports the previous position minus the current one, so both
                    // distances are negated to make the picture follow the finger.
                    apply(zoom(state, "pan", "dx", -dx, "dy", -dy));
                }
                return true;
            }

            @Override
            public boolean onSingleTapConfirmed(MotionEvent event) {
                // This fires only after the double-tap timeout passes, so a double tap zooms
                // without closing.
                if (bool(state, "at_rest")) listener.close();
                return true;
            }

            @Override
            public boolean onDoubleTap(MotionEvent event) {
                apply(zoom(state, "doubletap", "x", event.getX(), "y", event.getY()));
                logState();
                return true;
            }
        });
        pinch = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                apply(zoom(
                    state,
                    "pinch",
                    "factor",
                    detector.getScaleFactor(),
                    "x",
                    detector.getFocusX(),
                    "y",
                    detector.getFocusY()
                ));
                return true;
            }
        });
        // With quick scale off, a double tap followed by a drag does not zoom; double taps reach
        // onDoubleTap instead.
        pinch.setQuickScaleEnabled(false);
    }

    void show(Bitmap bitmap, int pictureW, int pictureH) {
        this.bitmap = bitmap;
        // Before layout the view can measure 0 by 0, so the size is clamped to 1; onSizeChanged
        // later writes the real size and runs resize.
        state = map(
            "view_w",
            (double) Math.max(1, getWidth()),
            "view_h",
            (double) Math.max(1, getHeight()),
            "picture_w",
            (double) pictureW,
            "picture_h",
            (double) pictureH,
            "scale",
            1.0,
            "pan_x",
            0.0,
            "pan_y",
            0.0
        );
        // The no-op action lets Core.zoom derive the drawing rectangle and at_rest from the raw
        // inputs.
        apply(zoom(state, "none"));
        logState();
    }

    // Returns true when the back press should close the viewer.
    boolean back() {
        stopCoast();
        Map<String, Object> answer = zoom(state, "back");
        apply(answer);
        logState();
        // A failed answer also closes, so a zoom error cannot trap the user in the viewer.
        return !bool(answer, "ok") || bool(answer, "close");
    }

    private void apply(Map<String, Object> answer) {
        if (!bool(answer, "ok")) {
            Log.w(TAG, "zoom: " + str(answer, "error"));
            return;
        }
        state = answer;
        invalidate();
    }

    private void logState() {
        if (bitmap == null) return;
        Log.i(
            TAG,
            String.format(
                Locale.ROOT,
                "PHOTO_ZOOM scale=%.3f left=%.1f top=%.1f width=%.1f height=%.1f view=%dx%d",
                real(state, "scale"),
                real(state, "left"),
                real(state, "top"),
                real(state, "width"),
                real(state, "height"),
                getWidth(),
                getHeight()
            )
        );
    }

    private void stopCoast() {
        coast.stop();
        Choreographer.getInstance().removeFrameCallback(coastFrame);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        if (bitmap == null) return;
        // The live state map is updated in place, so resize sees the new view size together with
        // the current scale and pan.
        state.put("view_w", (double) w);
        state.put("view_h", (double) h);
        apply(zoom(state, "resize"));
        logState();
    }

    @Override
    protected void onDetachedFromWindow() {
        // Detaching stops the coast so no frame callback outlives the view, and gives the
        // tracker back; a later touch obtains a new one.
        stopCoast();
        if (velocity != null) {
            velocity.recycle();
            velocity = null;
        }
        super.onDetachedFromWindow();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (bitmap == null || !bool(state, "ok")) return;
        float left = (float) real(state, "left");
        float top = (float) real(state, "top");
        // A null source rectangle draws the whole bitmap scaled into the rectangle.
        at.set(left, top, left + (float) real(state, "width"), top + (float) real(state, "height"));
        canvas.drawBitmap(bitmap, null, at, paint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (bitmap == null) return true;
        int action = event.getActionMasked();
        if (action == MotionEvent.ACTION_DOWN) {
            // A new touch stops any running coast, so the finger takes hold of the picture where
            // it is.
            stopCoast();
            fling.down(event.getEventTime());
            downX = event.getX();
            downY = event.getY();
            // A touch starting on a zoomed picture never counts as a closing swipe.
            many = !bool(state, "at_rest");
            if (velocity == null) velocity = VelocityTracker.obtain();
            // Clearing drops movements left over from the previous gesture before this one is
            // recorded.
            velocity.clear();
        } else if (action == MotionEvent.ACTION_POINTER_DOWN) {
            fling.pointerDown();
            many = true;
        }
        if (velocity != null) velocity.addMovement(event);
        // The pinch detector runs first so that onScroll sees this event's isInProgress value.
        pinch.onTouchEvent(event);
        gestures.onTouchEvent(event);
        if (action == MotionEvent.ACTION_UP) {
            // The swipe is measured from the touch-down point to the lift point.
            if (!many && bool(zoom(state, "swipe", "dx", event.getX() - downX, "dy", event.getY() - downY), "close")) {
                listener.close();
            } else if (!startCoast(event)) {
                logState();
            }
        } else if (action == MotionEvent.ACTION_CANCEL) {
            logState();
        }
        return true;
    }

    // Starts a coast from the lifted finger's velocity; returns whether one was started.
    private boolean startCoast(MotionEvent event) {
        if (velocity == null || bool(state, "at_rest")) return false;
        // Passing 1000 gives pixels per second, capped at the system's maximum fling velocity.
        velocity.computeCurrentVelocity(1000, maxFling);
        // On ACTION_UP the action index points to the finger being lifted, so its own velocity is
        // used.
        int id = event.getPointerId(event.getActionIndex());
        float vx = velocity.getXVelocity(id);
        float vy = velocity.getYVelocity(id);
        // When Fling decides there is no fling, nothing starts and the caller logs the resting
        // state.
        if (!fling.flings(event.getEventTime(), vx, vy, minFling, true)) return false;
        // Flooring keeps each bound inside the available room; for example, room_left 12.7 and
        // room_right 40.2 give x bounds of -12 to 40.
        coastMinX = (int) -Math.floor(real(state, "room_left"));
        coastMaxX = (int) Math.floor(real(state, "room_right"));
        int[] rooms = {(int) -Math.floor(real(state, "room_up")), (int) Math.floor(real(state, "room_down"))};
        coast.start(vx, vy, rooms);
        Choreographer.getInstance().postFrameCallback(coastFrame);
        return true;
    }
}
