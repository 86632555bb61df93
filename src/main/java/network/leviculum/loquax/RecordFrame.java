package network.leviculum.loquax;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;

/** Routes one touch screen-wide. Once the microphone answers a press, the finger never needs to
 *  stay on it: this frame takes the rest of the stream and hands it to the gesture. */
public class RecordFrame extends LinearLayout {

    /**
     * The gesture claims the stream by returning true from down; afterwards it gets every further
     * event but the down.
     */
    interface Gesture {
        boolean down(MotionEvent pressed);
        void event(MotionEvent moved);
    }

    private View microphone;
    private Gesture gesture;
    private boolean tracking;

    public RecordFrame(Context context) {
        super(context);
    }

    public RecordFrame(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    void hold(View button, Gesture owner) {
        microphone = button;
        gesture = owner;
    }

    /** Whether a screen point lies in the view's visible bounds. */
    static boolean on(View view, float x, float y) {
        // Expects raw screen coordinates. A hidden or fully clipped view never matches, and the
        // cast truncates fractions.
        if (view == null || !view.isShown()) return false;
        Rect bounds = new Rect();
        if (!view.getGlobalVisibleRect(bounds)) return false;
        return bounds.contains((int) x, (int) y);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        // While tracking, every event is taken from the children, so the microphone never sees the
        // rest of the stream.
        if (tracking) return true;
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN
                && gesture != null
                && on(microphone, event.getRawX(), event.getRawY())
                && gesture.down(event)) {
            tracking = true;
            // Keeps ancestors, such as a scrolling parent, from stealing the remaining events.
            getParent().requestDisallowInterceptTouchEvent(true);
            return true;
        }
        return false;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!tracking) return super.onTouchEvent(event);
        // The down already went to Gesture.down during interception, so it is not delivered twice.
        if (event.getActionMasked() != MotionEvent.ACTION_DOWN) gesture.event(event);
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // The stream ends here; the next press is tested afresh against the microphone.
                tracking = false;
                break;
        }
        return true;
    }
}
