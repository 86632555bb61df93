package network.leviculum.loquax;

import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.os.PowerManager;
import android.os.SystemClock;
import android.view.Choreographer;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.animation.DecelerateInterpolator;
import android.widget.OverScroller;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;

/** The tile map with its pins. Frames are composed off screen on a worker thread and only a
 *  finished frame is swapped onto the bitmap being drawn, so a frame is always whole; between
 *  frames the last one is panned and scaled locally. */
final class MapView extends View {
    interface Listener {
        /** A finger moved the map. */
        void onFinger();

        /**
         * A tap hit a mark; it receives that mark as it was drawn.
         */
        void onMark(Map<String, Object> mark);

        /** A rendered frame, once it is on screen. */
        void onShown(Map<String, Object> f);

        /**
         * A tap hit no mark.
         */
        void onTapAway();
    }

    /** A pin's diameter in dp. */
    static final int PIN_DP = 40;
    /** Overscan on each side of the frame, as a fraction of the view. */
    private static final float OVERSCAN = 0.25f;
    /** How long the camera takes to fly to a target. */
    private static final long FLY_MS = 450;
    /** Length of one pulse of a live pin's ring. */
    private static final long PULSE_MS = 2000;
    /** Redraw interval while a pulse runs. */
    private static final long PULSE_FRAME_MS = 66;

    private final Listener listener;
    private final String dir;
    private final float density;
    private final Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
    private final Paint circle = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint letters = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint picture = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    private final Paint ring = new Paint(Paint.ANTI_ALIAS_FLAG);
    /** Desaturating paint for the layer a stale pin is drawn into. */
    private final Paint grey = new Paint();
    private final Paint label = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint labelGround = new Paint(Paint.ANTI_ALIAS_FLAG);

    {
        ColorMatrix bw = new ColorMatrix();
        bw.setSaturation(0);
        grey.setColorFilter(new ColorMatrixColorFilter(bw));
    }

    /** The ring around a pin that has one; pulses while the peer is live. */
    private final Paint live = new Paint(Paint.ANTI_ALIAS_FLAG);

    {
        live.setStyle(Paint.Style.STROKE);
    }

    private final RectF labelBox = new RectF();

    /** The frame on screen. */
    private Bitmap bitmap;
    /** A free bitmap handed back for the next compose. */
    private Bitmap spare;
    /** The frame replaced by the last swap; becomes the spare one swap later. */
    private Bitmap retired;
    /** Overscan margins of the frame on screen. */
    private int marginX;
    private int marginY;
    /** Local transform applied to the frame on screen until a new one arrives. */
    private float offX;
    private float offY;
    private float scale = 1f;

    private final Fling fling = new Fling();
    private final float minFling;
    private final float maxFling;
    private VelocityTracker velocity;
    private boolean flingOn = true;
    /** Vertical room the core allows a fling, from the last frame. */
    private long roomNorth;
    private long roomSouth;
    private final Fling.Coast coast;
    private boolean coasting;
    private final Choreographer.FrameCallback coastFrame = new Choreographer.FrameCallback() {
        @Override
        public void doFrame(long frameTimeNanos) {
            int[] m = coast.frame();
            // A null step means nothing to apply; the callback is then not posted again.
            if (m == null) return;
            boolean going = coast.running();
            synchronized (MapView.this) {
                offX += m[0];
                offY += m[1];
                coasting = going;
            }
            invalidate();
            // Each frame asks for a new composition, so frames follow the coast.
            if (going) Choreographer.getInstance().postFrameCallback(this);
            ask();
        }
    };

    private boolean touching;
    private boolean bare;
    /** Whether the window is visible; prefetching only runs while it is. */
    private boolean visible;
    private boolean idle;
    /** The marks of the frame on screen, so taps hit what was drawn. */
    private List<Map<String, Object>> marks = Collections.emptyList();

    /** Asks the next frame to centre on a place, and optionally to select a pin. */
    synchronized void centreOn(long lat, long lon, String petname) {
        atLat = lat;
        atLon = lon;
        // A null petname leaves the current selection as it is.
        if (petname != null) selected = petname;
    }

    /** Jumps the camera to a place and zoom, stopping any flight or coast. */
    void centreAt(long lat, long lon, long zoom) {
        if (fly != null && fly.isRunning()) fly.cancel();
        stopCoast();
        synchronized (this) {
            flying = false;
            atLat = lat;
            atLon = lon;
            atZoom = zoom;
            // owed makes the worker compose even if it was idle.
            owed = true;
            notifyAll();
        }
    }

    /** The owner's position, as passed to the core. */
    private Long ownLat;
    private Long ownLon;
    /** The owner's position in the last frame's coordinates, if the core placed it. */
    private Long ownX;
    private Long ownY;

    /** Sets or clears the owner's position. */
    void own(Long lat, Long lon) {
        synchronized (this) {
            ownLat = lat;
            ownLon = lon;
            // Clearing the position removes the dot at once; setting one waits for a frame to
            // place it.
            if (lat == null) {
                ownX = null;
                ownY = null;
            }
        }
        invalidate();
        ask();
    }

    /** The zoom of the last frame in thousandths of a level, or 0 before the first. */
    synchronized long zoom() {
        return zoomMilli == null ? 0 : zoomMilli;
    }

    void people(Map<String, Map<String, Object>> people, String carded) {
        this.people = people;
        this.carded = carded;
        invalidate();
    }

    /** Whether a new frame has been asked for. */
    private boolean owed;
    private Map<String, Map<String, Object>> people = new HashMap<>();
    private String carded;
    private Thread worker;

    private String selected;
    private Long atLat;
    private Long atLon;
    private Long atZoom;
    /** The camera of the last frame; null until one arrives. */
    private Long x;
    private Long y;
    /** The zoom of the last frame, in thousandths of a level. */
    private Long zoomMilli;
    private int viewW;
    private int viewH;
    private long maxZoom = 20;

    MapView(Context context, String dir, Listener l) {
        super(context);
        this.dir = dir;
        listener = l;
        density = context.getResources().getDisplayMetrics().density;
        ring.setColor(context.getColor(R.color.background));
        label.setColor(context.getColor(R.color.text));
        label.setTextSize(11 * context.getResources().getDisplayMetrics().scaledDensity);
        label.setTextAlign(Paint.Align.CENTER);
        labelGround.setColor(context.getColor(R.color.bar));
        ViewConfiguration cfg = ViewConfiguration.get(context);
        minFling = cfg.getScaledMinimumFlingVelocity();
        maxFling = cfg.getScaledMaximumFlingVelocity();
        OverScroller scroller = new OverScroller(context);
        coast = new Fling.Coast(new Fling.Scroller() {
            @Override
            public void fling(int vx, int vy, int minY, int maxY) {
                // x bounds of ±FREE leave horizontal coasting effectively unbounded, since x wraps
                // around the world; only y is limited, by the room the core allowed.
                scroller.fling(0, 0, vx, vy, -FREE, FREE, minY, maxY);
            }

            @Override
            public boolean step() {
                // True only while the scroller still has motion left.
                return scroller.computeScrollOffset() && !scroller.isFinished();
            }

            @Override
            public int x() {
                return scroller.getCurrX();
            }

            @Override
            public int y() {
                return scroller.getCurrY();
            }

            @Override
            public void stop() {
                scroller.forceFinished(true);
            }
        });
        gestures = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            /** Required for the events that follow to arrive. */
            @Override
            public boolean onDown(MotionEvent e) {
                return true;
            }

            @Override
            public boolean onScroll(MotionEvent a, MotionEvent b, float dx, float dy) {
                listener.onFinger();
                fling.panned(b.getEventTime());
                synchronized (MapView.this) {
                    offX -= dx;
                    offY -= dy;
                }
                invalidate();
                ask();
                return true;
            }

            @Override
            public boolean onSingleTapConfirmed(MotionEvent e) {
                Map<String, Object> mark = markAt(e.getX(), e.getY());
                if (mark != null) listener.onMark(mark);
                else listener.onTapAway();
                return true;
            }

            @Override
            public boolean onDoubleTap(MotionEvent e) {
                listener.onFinger();
                zoomAbout(2, e.getX(), e.getY());
                return true;
            }
        });
        pinch = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector d) {
                listener.onFinger();
                zoomAbout(d.getScaleFactor(), d.getFocusX(), d.getFocusY());
                return true;
            }
        });
    }

    private final GestureDetector gestures;
    private final ScaleGestureDetector pinch;

    /** Zooms the local transform by a factor about a point on screen. */
    private void zoomAbout(float factor, float x, float y) {
        synchronized (this) {
            scale *= factor;
            offX = (offX - x) * factor + x;
            offY = (offY - y) * factor + y;
        }
        invalidate();
        ask();
    }

    /** Asks the worker for a new frame. */
    void ask() {
        synchronized (this) {
            owed = true;
            notifyAll();
        }
    }

    /** The topmost mark within a pin's radius plus a tolerance of a tap. */
    private synchronized Map<String, Object> markAt(float tx, float ty) {
        float tolerance = 6 * density;
        float r = PIN_DP * density / 2 + tolerance;
        // Walks from the end because later marks are drawn on top; the topmost hit wins. The hit
        // radius is half a pin plus 6 dp, e.g. 26 dp for a 40 dp pin.
        for (int i = marks.size() - 1; i >= 0; i--) {
            Map<String, Object> m = marks.get(i);
            float px = offX + scale * Core.num(m, "x");
            float py = offY + scale * Core.num(m, "y");
            if (Math.hypot(px - tx, py - ty) <= r) return m;
        }
        return null;
    }

    /** Where a mark is on screen now. */
    synchronized float[] onScreen(Map<String, Object> m) {
        return new float[]{offX + scale * Core.num(m, "x"), offY + scale * Core.num(m, "y")};
    }

    /** Flies to a mark and zooms in to where it splits. */
    void flyInto(Map<String, Object> m) {
        float[] at = onScreen(m);
        double levels;
        synchronized (this) {
            // Levels to zoom in until the cluster splits, from the last frame's zoom; never
            // negative, so this never zooms out.
            levels = (Core.num(m, "split_milli") - (zoomMilli == null ? 0 : zoomMilli)) / 1000.0;
        }
        fly(at[0], at[1], Math.max(0, levels));
    }

    /** Flies to a place if it is within a few screens; otherwise asks for a frame centred on it. */
    void flyTo(long lat, long lon) {
        float sx, sy;
        double z;
        synchronized (this) {
            // Before the first frame, or before a size is known, there is no camera to fly from,
            // so the place is handed to the next frame.
            if (x == null || zoomMilli == null || viewW == 0) {
                atLat = lat;
                atLon = lon;
                owed = true;
                notifyAll();
                return;
            }
            // World units per frame pixel at the last frame's zoom.
            double unit = Math.pow(2, 24 - zoomMilli / 1000.0);
            // Same wrap rule as place(): dx is the shortest signed distance around the 2^32
            // square.
            long[] at = world(lat, lon);
            long width = 1L << 32, half = 1L << 31;
            long dx = ((at[0] - x + half) & (width - 1)) - half;
            long dy = at[1] - y;
            sx = (float) (offX + scale * (viewW / 2.0 + dx / unit));
            sy = (float) (offY + scale * (viewH / 2.0 + dy / unit));
            // Zooms to at least level 15, never out, and never past the core's max zoom. The local
            // scale already shown, log2(scale) levels, is taken off the remaining zoom.
            double target = Math.min(maxZoom, Math.max(15, zoomMilli / 1000.0));
            z = target - zoomMilli / 1000.0 - Math.log(scale) / Math.log(2);
            // A target more than three view sizes from the centre is not animated; the next frame
            // is asked to centre on it instead.
            if (Math.abs(sx - getWidth() / 2f) > getWidth() * 3
                    || Math.abs(sy - getHeight() / 2f) > getHeight() * 3) {
                atLat = lat;
                atLon = lon;
                owed = true;
                notifyAll();
                return;
            }
        }
        fly(sx, sy, z);
    }

    /** A place's position on the 2^32 Web Mercator square. */
    static long[] world(long lat, long lon) {
        final long N = 1L << 32;
        double la = Math.max(-85.0511287798, Math.min(85.0511287798, lat / 1e6));
        double rad = Math.toRadians(la), lo = lon / 1e6;
        double ty = (1 - Math.log(Math.tan(rad) + 1 / Math.cos(rad)) / Math.PI) / 2 * N;
        long px = (long) Math.floor((lo + 180) / 360 * N);
        long py = (long) Math.max(0, Math.min(N - 1, Math.floor(ty)));
        return new long[]{px & (N - 1), py};
    }

    private ValueAnimator fly;

    /** Animates a screen point to the centre while zooming in by the given levels. */
    private void fly(float sx, float sy, double levels) {
        if (this.fly != null) this.fly.cancel();
        stopCoast();
        synchronized (this) {
            flying = true;
            idle = false;
        }
        float cx = getWidth() / 2f, cy = getHeight() / 2f;
        float[] prev = new float[]{sx, sy, 1};
        this.fly = ValueAnimator.ofFloat(0, 1);
        this.fly.setDuration(FLY_MS);
        this.fly.setInterpolator(new DecelerateInterpolator());
        this.fly.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator a) {
                float t = (float) a.getAnimatedValue();
                float px = sx + (cx - sx) * t, py = sy + (cy - sy) * t;
                float del = (float) Math.pow(2, levels * t);
                /* Only the change since the previous step is applied to the transform. */
                float ratio = del / prev[2];
                synchronized (MapView.this) {
                    offX = (offX - prev[0]) * ratio + px;
                    offY = (offY - prev[1]) * ratio + py;
                    scale *= ratio;
                }
                prev[0] = px;
                prev[1] = py;
                prev[2] = del;
                invalidate();
                ask();
                // The last step clears flying and asks again, so a frame composed at rest follows
                // the animation.
                if (t >= 1) {
                    synchronized (MapView.this) {
                        flying = false;
                    }
                    ask();
                }
            }
        });
        this.fly.start();
    }

    private void stopCoast() {
        coast.stop();
        Choreographer.getInstance().removeFrameCallback(coastFrame);
        synchronized (this) {
            coasting = false;
        }
    }

    private boolean flying;

    @Override
    public boolean onTouchEvent(MotionEvent e) {
        int action = e.getActionMasked();
        if (action == MotionEvent.ACTION_DOWN) {
            stopCoast();
            fling.down(e.getEventTime());
            if (velocity == null) velocity = VelocityTracker.obtain();
            velocity.clear();
        } else if (action == MotionEvent.ACTION_POINTER_DOWN) {
            fling.pointerDown();
        }
        if (velocity != null) velocity.addMovement(e);
        pinch.onTouchEvent(e);
        gestures.onTouchEvent(e);
        // Runs after the detectors have seen the down event; cancelling here stops any flight the
        // touch interrupts.
        if (action == MotionEvent.ACTION_DOWN) {
            if (fly != null && fly.isRunning()) fly.cancel();
            synchronized (this) {
                touching = true;
                idle = false;
                flying = false;
            }
        } else if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
            // A fling hands over to the coast, which clears touching itself; the frame is then
            // asked for by the coast's own frames.
            if (action == MotionEvent.ACTION_UP && startCoast(e)) return true;
            synchronized (this) {
                touching = false;
                // A frame is only owed on release if the one on screen was composed while moving
                // or is still locally transformed.
                if (bare || scale != 1 || offX != 0 || offY != 0) ask();
            }
        }
        return true;
    }

    /** Starts a coast if the release was a fling; returns whether it did. */
    private boolean startCoast(MotionEvent e) {
        if (velocity == null) return false;
        // Velocity in pixels per second, capped at the platform maximum.
        velocity.computeCurrentVelocity(1000, maxFling);
        int id = e.getPointerId(e.getActionIndex());
        float vx = velocity.getXVelocity(id), vy = velocity.getYVelocity(id);
        boolean on;
        synchronized (this) {
            on = flingOn;
        }
        if (!fling.flings(e.getEventTime(), vx, vy, minFling, on)) return false;
        int[] room;
        synchronized (this) {
            room = Fling.room(offY, scale, getHeight(), roomNorth, roomSouth);
            touching = false;
            coasting = true;
        }
        coast.start(vx, vy, room);
        Choreographer.getInstance().postFrameCallback(coastFrame);
        return true;
    }

    @Override
    protected void onSizeChanged(int w, int h, int ow, int oh) {
        super.onSizeChanged(w, h, ow, oh);
        ask();
    }

    @Override
    protected void onWindowVisibilityChanged(int visibility) {
        super.onWindowVisibilityChanged(visibility);
        synchronized (this) {
            // The worker re-checks its wait, since prefetching depends on visibility.
            visible = visibility == VISIBLE;
            notifyAll();
        }
    }

    private boolean saving() {
        PowerManager pm = (PowerManager) getContext().getSystemService(Context.POWER_SERVICE);
        return pm != null && pm.isPowerSaveMode();
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // A new worker is started on each attach and interrupted on detach.
        worker = new Thread(MapView.this::run, "loquax-map");
        worker.start();
    }

    @Override
    protected void onDetachedFromWindow() {
        stopCoast();
        if (velocity != null) {
            velocity.recycle();
            velocity = null;
        }
        if (worker != null) {
            worker.interrupt();
            worker = null;
        }
        super.onDetachedFromWindow();
    }

    @Override
    protected synchronized void onDraw(Canvas canvas) {
        if (bitmap == null) return;
        canvas.save();
        canvas.translate(offX, offY);
        canvas.scale(scale, scale);
        // The frame is composed with overscan margins, so at identity its inner part fills the
        // view exactly and the margins show while panning.
        canvas.drawBitmap(bitmap, -marginX, -marginY, paint);
        canvas.restore();
        drawOwn(canvas);
        drawMarks(canvas);
    }

    /** The owner's dot, if the last frame placed it. */
    private void drawOwn(Canvas canvas) {
        if (ownX == null || ownY == null || ownLat == null) return;
        float cx = offX + scale * ownX;
        float cy = offY + scale * ownY;
        ring.setColor(getContext().getColor(R.color.background));
        canvas.drawCircle(cx, cy, 9 * density, ring);
        circle.setColor(getContext().getColor(R.color.accent));
        canvas.drawCircle(cx, cy, 6 * density, circle);
    }

    private void drawMarks(Canvas canvas) {
        float side = PIN_DP * density;
        /* Width of the ring around a pin. */
        float pad = 2 * density;
        long now = Ui.nowSecs();
        /* Alpha of a live ring, between 0.2 and 1.0 over one pulse. */
        double pulse = 0.6 + 0.4 * Math.cos(SystemClock.uptimeMillis() % PULSE_MS * 2 * Math.PI / PULSE_MS);
        boolean beating = false;
        for (Map<String, Object> mark : marks) {
            float cx = offX + scale * Core.num(mark, "x");
            float cy = offY + scale * Core.num(mark, "y");
            List<String> peers = strings(mark.get("peers"));
            if (peers.isEmpty()) continue;
            if (peers.size() > 1) {
                /* A cluster: a badge with the count. */
                ring.setColor(getContext().getColor(R.color.background));
                canvas.drawCircle(cx, cy, side / 2 + pad, ring);
                circle.setColor(getContext().getColor(R.color.badge));
                canvas.drawCircle(cx, cy, side / 2, circle);
                letters.setColor(getContext().getColor(R.color.badge_text));
                letters.setTextAlign(Paint.Align.CENTER);
                letters.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.BOLD));
                letters.setTextSize(side * 0.42f);
                Paint.FontMetrics fm = letters.getFontMetrics();
                // Subtracting half of ascent plus descent centres the digits vertically on the
                // badge.
                canvas.drawText(String.valueOf(peers.size()), cx, cy - (fm.ascent + fm.descent) / 2, letters);
                continue;
            }
            String peer = peers.get(0);
            Map<String, Object> info = people.get(peer);
            /* An unknown peer gets the first two characters of its id. */
            if (info == null) {
                info = new HashMap<>();
                // An id shorter than two characters shows "?".
                info.put("initials", peer.length() >= 2 ? peer.substring(0, 2).toUpperCase(Locale.ROOT) : "?");
            }
            boolean staleEntry = Core.bool(info, "stale");
            String liveness = Core.str(info, "liveness");
            /* The pin is drawn into a layer: greyed when its liveness is stale, half transparent
             * when the entry is stale. */
            int layer;
            if ("stale".equals(liveness)) {
                grey.setAlpha(staleEntry ? 0x80 : 0xFF);
                // The layer extends two pin sizes below the centre so that the age pill under the
                // pin is inside it.
                layer = canvas.saveLayer(cx - side, cy - side, cx + side, cy + side * 2, grey);
            } else {
                layer = canvas.saveLayerAlpha(cx - side, cy - side, cx + side, cy + side * 2, staleEntry ? 0x80 : 0xFF);
            }
            int ground = getContext().getColor(peer.equals(carded) ? R.color.accent : R.color.background);
            ring.setColor(ground);
            /* The carded peer gets a wider accent ring. */
            canvas.drawCircle(cx, cy, side / 2 + (peer.equals(carded) ? pad * 2 : pad), ring);
            AvatarView.drawAt(canvas, cx, cy, side, peer, info, circle, letters, picture);
            int accent = AvatarView.ring(getContext(), info);
            if (accent != 0) {
                float stroke = side * 0.06f;
                live.setStrokeWidth(stroke);
                live.setColor(accent);
                if ("live".equals(liveness)) {
                    beating = true;
                    live.setAlpha((int) (255 * pulse));
                }
                canvas.drawCircle(cx, cy, side / 2 - stroke / 2, live);
            }
            if (info.containsKey("at")) {
                /* The age of the position, in a pill under the pin. */
                String when = Ui.age(getContext(), Core.num(info, "at"), now);
                Paint.FontMetrics fm = label.getFontMetrics();
                float w = label.measureText(when) + 8 * density;
                float h = fm.descent - fm.ascent + 2 * density;
                float top = cy + side / 2 + 3 * density;
                labelBox.set(cx - w / 2, top, cx + w / 2, top + h);
                canvas.drawRoundRect(labelBox, h / 2, h / 2, labelGround);
                canvas.drawText(when, cx, top + density - fm.ascent, label);
            }
            canvas.restoreToCount(layer);
        }
        // Redraws every 66 ms only while some live ring is pulsing and the view is shown.
        if (beating && isShown()) postInvalidateDelayed(PULSE_FRAME_MS);
    }

    private static List<String> strings(Object o) {
        List<String> out = new ArrayList<>();
        if (o instanceof List) for (Object e : (List<?>) o) out.add(String.valueOf(e));
        return out;
    }

    private boolean dark() {
        return (getResources().getConfiguration().uiMode
                & Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES;
    }

    /** A bitmap of the given size, reusing the spare when it fits. */
    private Bitmap canvasFor(int w, int h) {
        synchronized (this) {
            Bitmap b = spare;
            spare = null;
            // The spare is used only at exactly the needed size; otherwise it is dropped and a new
            // bitmap is allocated.
            if (b != null && b.getWidth() == w && b.getHeight() == h) return b;
        }
        return Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
    }

    /** The worker: composes a frame when one is owed, and prefetches while idle and visible. */
    private void run() {
        while (!Thread.currentThread().isInterrupted()) {
            boolean prefetch;
            int panX, panY, w, h, mx, my;
            synchronized (this) {
                // Sleep until either a frame is owed and the view has a size, or prefetching may
                // run: idle, window visible, no finger down, no coast, and a positive size.
                // notifyAll from ask, centreAt, centreOn-driven asks and visibility changes
                // re-checks this; an interrupt ends the worker.
                while ((!owed || getWidth() == 0 || getHeight() == 0)
                        && (!idle || !visible || touching || coasting || getWidth() <= 0 || getHeight() <= 0))
                    try {
                        wait();
                    } catch (InterruptedException e) {
                        return;
                    }
                // Woken with nothing owed means the prefetch branch; an owed frame always wins
                // over prefetching.
                prefetch = !owed;
                w = getWidth();
                h = getHeight();
            }
            if (prefetch) {
                /* Nothing owed: prefetch, unless the device is saving power. */
                if (saving()) {
                    // Clearing idle stops the prefetch loop from spinning while power saving is
                    // on.
                    synchronized (this) {
                        idle = false;
                    }
                    continue;
                }
                Map<String, Object> report = Core.renderMap(Core.map("dir", dir,
                        "prefetch", true, "w", (long) w, "h", (long) h,
                        "density_milli", (long) Math.round(getResources().getDisplayMetrics().density * 1000f)), null);
                synchronized (this) {
                    // idle survives only while the core keeps prefetching; once it stops,
                    // prefetching waits for the next frame at rest to set idle again.
                    idle = idle && Core.bool(report, "ok") && Core.bool(report, "prefetching");
                }
                continue;
            }
            Bitmap img;
            Map<String, Object> m;
            Map<String, Object> f;
            boolean moving;
            synchronized (this) {
                owed = false;
                idle = false;
                moving = touching || flying || coasting;
                w = getWidth();
                h = getHeight();
                mx = Math.round(w * OVERSCAN);
                my = Math.round(h * OVERSCAN);
                /* The local pan, in frame pixels, for the core to apply. */
                panX = Math.round((w / 2f - offX) / scale - w / 2f);
                panY = Math.round((h / 2f - offY) / scale - h / 2f);
                // zoom_by_milli is log2(scale) in thousandths, so a local scale of 2 asks for
                // +1000.
                m = Core.map("dir", dir,
                        "w", (long) w, "h", (long) h, "margin_x", (long) mx, "margin_y", (long) my,
                        "moving", moving,
                        "density_milli", (long) Math.round(getResources().getDisplayMetrics().density * 1000f),
                        "dark", dark(), "pan_x", (long) panX,
                        "pan_y", (long) panY, "zoom_by_milli", Math.round(Math.log(scale) * 1000 / Math.log(2)),
                        "about_x", (long) (w / 2), "about_y", (long) (h / 2), "avatars", true);
                if (this.x != null) {
                    m.put("x", this.x);
                    m.put("y", this.y);
                    m.put("zoom_milli", this.zoomMilli);
                }
                if (selected != null) m.put("selected", selected);
                if (atLat != null) {
                    m.put("at_lat_e6", atLat);
                    m.put("at_lon_e6", atLon);
                    if (atZoom != null) m.put("at_zoom_milli", atZoom);
                }
                if (ownLat != null) {
                    m.put("own_lat_e6", ownLat);
                    m.put("own_lon_e6", ownLon);
                }
                // A requested target is sent once; later frames follow the camera the core
                // returns.
                atLat = atLon = atZoom = null;
            }
            img = canvasFor(w + 2 * mx, h + 2 * my);
            f = Core.renderMap(m, img);
            if (Core.bool(f, "ok")) synchronized (this) {
                place(f, w, h, moving);
                // Buffers rotate: the frame just replaced is held for one more swap before it is
                // reused, so a compose never writes into the bitmap on screen or the one just
                // taken off it.
                spare = retired;
                retired = bitmap;
                bitmap = img;
                // A frame composed while moving is marked bare so that releasing the finger asks
                // for a settled one.
                bare = moving;
                marginX = (int) Core.num(f, "margin_x");
                marginY = (int) Core.num(f, "margin_y");
                x = Core.num(f, "x");
                y = Core.num(f, "y");
                zoomMilli = Core.num(f, "zoom_milli");
                marks = Core.list(f, "marks");
                ownX = f.get("own_x") instanceof Number ? Core.num(f, "own_x") : null;
                ownY = f.get("own_y") instanceof Number ? Core.num(f, "own_y") : null;
                viewW = w;
                viewH = h;
                maxZoom = Core.num(f, "max_zoom");
                flingOn = Core.bool(f, "fling");
                roomNorth = Core.num(f, "room_north");
                roomSouth = Core.num(f, "room_south");
                Object chosen = f.get("selected");
                // A pin selected while this frame was composed stays selected for the next one.
                if (Objects.equals(selected, m.get("selected")))
                    selected = chosen != null ? String.valueOf(chosen) : null;
            }
            else synchronized (this) {
                // On failure the new bitmap goes back as the spare and the frame on screen stays.
                spare = img;
            }
            post(() -> {
                invalidate();
                listener.onShown(f);
            });
            synchronized (this) {
                // Prefetching may only start after a frame composed at rest that reports
                // prefetching and is not still loading tiles.
                idle = !moving && Core.bool(f, "prefetching") && !Core.bool(f, "loading");
            }
            // pending re-asks at once; filling polls every 250 ms and loading every 1500 ms, until
            // the core stops reporting them.
            if (Core.bool(f, "pending")) {
                ask();
            }
            if (Core.bool(f, "filling")) {
                postDelayed(this::ask, 250);
            } else if (Core.bool(f, "loading")) {
                postDelayed(this::ask, 1500);
            }
        }
    }

    /** Sets the local transform for a new frame: while the camera moves, so that the new frame
     *  lines up with what is on screen; otherwise back to identity. */
    private void place(Map<String, Object> f, int w, int h, boolean moving) {
        long zm = Core.num(f, "zoom_milli");
        // With no previous camera, or nothing in motion and no new frame owed, the new frame
        // matches the view exactly, so the transform goes back to identity. Otherwise it is
        // rebased so the old transform's picture stays put under the new frame.
        if (x == null || zoomMilli == null || y == null || (!moving && !touching && !flying && !coasting && !owed)) {
            scale = 1;
            offX = offY = 0;
            return;
        }
        // Scale change from the old zoom to the new; e.g. a new frame 1000 milli-levels deeper
        // gives delta 0.5, undoing local zoom the core has now applied.
        double delta = Math.pow(2, (zoomMilli - zm) / 1000.0);
        /* World units per frame pixel at the old zoom; x wraps around the 2^32 square. */
        double unit = Math.pow(2, 24 - zoomMilli / 1000.0);
        long span = 1L << 32;
        // Shortest signed x distance across the wrap, in [-2^31, 2^31); e.g. old x 2^32-10 and new
        // x 5 give +15, not about -2^32.
        long dwx = ((Core.num(f, "x") - x + span / 2) & (span - 1)) - span / 2;
        long dwy = Core.num(f, "y") - y;
        double px = w / 2.0, py = h / 2.0;
        offX = (float) (offX + scale * (dwx / unit + px * (1 - delta)));
        offY = (float) (offY + scale * (dwy / unit + py * (1 - delta)));
        scale *= delta;
    }

    /**
     * 2^30 − 1, used as a practically unbounded scroller limit.
     */
    private static final int FREE = 1073741823;
}
