package network.leviculum.loquax;

/**
 * The coasting of a fling, as plain arithmetic.
 *
 * A fling only starts while the finger is still moving when it lifts: a finger that had
 * stopped before letting go does not coast.
 */
final class Fling {

    /** Whether a second touch went down during the gesture. */
    private boolean many;

    /** When the finger last moved. */
    private long movedAt;

    /** Whether the current drag ever moved. */
    private boolean panned;

    /** A touch went down: from here on the gesture is judged as a whole. */
    void down(long now) {
        // Each new gesture starts clean, so a pinch or a drag from before does not carry over.
        panned = false;
        many = false;
        movedAt = now;
    }

    /** A second touch: the gesture is a pinch now, and a pinch must not coast. */
    void pointerDown() {
        many = true;
    }

    /** The finger moved. */
    void panned(long now) {
        panned = true;
        movedAt = now;
    }

    /**
     * Whether this lift-off should coast.
     *
     * [vx], [vy] are the velocities; [minSpeed] is the least speed that starts a coast, and a
     * finger that has not moved for longer than {@link #STOPPED_MS} does not coast.
     */
    boolean flings(long now, float vx, float vy, float minSpeed, boolean enabled) {
        if (!enabled || many || !panned) {
            return false;
        }
        // With the last move at 1000 ms, a lift at 1040 still coasts but one at 1041 does not.
        if (now - movedAt > STOPPED_MS) {
            return false;
        }
        // Speeds of 300 and 400 combine to 500, compared against minSpeed.
        return Math.hypot(vx, vy) >= minSpeed;
    }

    /** Longer than this without movement means the finger had stopped before it lifted. */
    static final long STOPPED_MS = 40;

    /**
     * The scroller that performs a coast.
     */
    interface Scroller {
        void fling(int velocityX, int velocityY, int minY, int maxY);

        /** One frame further. Returns false once the deceleration is over. */
        boolean step();

        int x();

        int y();

        void stop();
    }

    /**
     * A coast in progress. The frame callback asks {@link #frame()} how far the content
     * moved.
     */
    static final class Coast {
        private final Scroller scroller;
        private int lastX;
        private int lastY;
        private boolean running;

        Coast(Scroller scroller) {
            this.scroller = scroller;
        }

        void start(float vx, float vy, int[] room) {
            // Scroller positions are counted from 0 at the fling start, so the last values restart
            // at 0.
            lastX = 0;
            lastY = 0;
            running = true;
            scroller.fling(Math.round(vx), Math.round(vy), room[0], room[1]);
        }

        /** Whether the coast is still moving. */
        boolean running() {
            return running;
        }

        /** The movement since the last frame, or null when the coast is not running. */
        int[] frame() {
            if (!running) {
                return null;
            }
            // Even when this step ends the coast, its position is still reported, so the final bit
            // of movement is not lost.
            running = scroller.step();
            int x = scroller.x();
            int y = scroller.y();
            // The delta since the previous frame, not the absolute position.
            int[] moved = new int[]{x - lastX, y - lastY};
            lastX = x;
            lastY = y;
            return moved;
        }

        void stop() {
            // Stopping twice, or before any start, leaves the scroller alone.
            if (running) {
                scroller.stop();
                running = false;
            }
        }
    }

    /**
     * The room a fling may use along one axis: how far back and forward it may travel,
     * clamped to the int range, with the back limit at most 0 and the forward one at least 0.
     */
    static int[] room(float pan, float scale, int size, long minX, long maxX) {
        // With pan 0, scale 1, size 100, minX -50 and maxX 150, origin is 0 and the result is
        // {-150, 0}.
        float center = size / 2f;
        double origin = (center - pan) / scale - center;
        long max = (long) Math.floor((minX + origin) * scale);
        long min = (long) -Math.floor((maxX - origin) * scale);
        return new int[]{
                (int) Math.min(0, Math.max(Integer.MIN_VALUE, min)),
                (int) Math.max(0, Math.min(Integer.MAX_VALUE, max)),
        };
    }
}
