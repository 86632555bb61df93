/*
 * Checks the full-screen photo viewer's gestures by reading back where PhotoView drew its bitmap.
 * drawn() renders the view onto a Robolectric Canvas and parses the shadow canvas's description,
 * and touch() builds MotionEvents for one or two pointers. The gesture test compares those
 * rectangles before and after a double tap, a drag, a pinch and back, then ends the viewer with a
 * downward drag. The second test opens the viewer for a message key that holds no photo.
 */
package network.leviculum.loquax;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.ImageView;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** A photo in the chat, full screen. */
@RunWith(RobolectricTestRunner.class)
public class PhotoTest extends Host {

    /** Where the view draws the picture: left, top, width and height; null while it draws none. */
    static float[] drawn(PhotoView view) {
        Canvas canvas = new Canvas();
        view.draw(canvas);
        // The groups capture x, y, height and width in that order; for "at (10,20) with height=300
        // and width=400" the result is {10, 20, 400, 300}, width before height.
        Matcher m = Pattern.compile(" at \\(([^,]+),([^)]+)\\) with height=(\\S+) and width=(\\S+)")
                .matcher(shadowOf(canvas).getDescription());
        // No match gives null, as when nothing has been drawn yet.
        return m.find() ? new float[] {Float.parseFloat(m.group(1)), Float.parseFloat(m.group(2)),
                Float.parseFloat(m.group(4)), Float.parseFloat(m.group(3))} : null;
    }

    /** One finger (or two, the second mirrored about the first's start) at these points and times. */
    static void touch(PhotoView view, long down, long at, int action, float x, float y, float x2) {
        // A negative x2 means one finger; a second finger shares the first's y.
        int fingers = x2 < 0 ? 1 : 2;
        MotionEvent.PointerProperties[] ids = new MotionEvent.PointerProperties[fingers];
        MotionEvent.PointerCoords[] points = new MotionEvent.PointerCoords[fingers];
        for (int i = 0; i < fingers; i++) {
            ids[i] = new MotionEvent.PointerProperties();
            ids[i].id = i;
            points[i] = new MotionEvent.PointerCoords();
            points[i].x = i == 0 ? x : x2;
            points[i].y = y;
        }
        // The trailing arguments are metaState 0, buttonState 0, x and y precision 1, deviceId 0,
        // edgeFlags 0, source 0 and flags 0.
        view.dispatchTouchEvent(MotionEvent.obtain(down, at, action, fingers, ids, points, 0, 0, 1, 1, 0, 0, 0, 0));
    }

    @Test
    public void aPhotoOpensFullScreenZoomsPansAndCloses() throws Exception {
        ChatActivity chat = MediaTest.chat();
        // An 800×600 JPEG arrives with its width and height in the message fields.
        MediaTest.arriveWith("photo", "photo", MediaTest.jpeg(800, 600), "photo_w", 800L, "photo_h", 600L);
        until(() -> MediaTest.shown(chat, ImageView.class, R.id.photo) != null);
        MediaTest.shown(chat, ImageView.class, R.id.photo).performClick();
        PhotoActivity photo = follow(PhotoActivity.class);
        PhotoView view = photo.findViewById(R.id.photo_full);
        // Polls until the picture is drawn, since it does not appear synchronously after the
        // viewer opens.
        until(() -> drawn(view) != null);
        float[] rest = drawn(view);
        long t = SystemClock.uptimeMillis();
        float cx = view.getWidth() / 2f, cy = view.getHeight() / 2f;
        // Two taps at the centre, 100 ms apart and each 50 ms long, form a double tap, which must
        // scale the drawn width by 2.5.
        touch(view, t, t, MotionEvent.ACTION_DOWN, cx, cy, -1);
        touch(view, t, t + 50, MotionEvent.ACTION_UP, cx, cy, -1);
        touch(view, t + 100, t + 100, MotionEvent.ACTION_DOWN, cx, cy, -1);
        touch(view, t + 100, t + 150, MotionEvent.ACTION_UP, cx, cy, -1);
        float[] zoomed = drawn(view);
        assertEquals(2.5 * rest[2], zoomed[2], 0.01);
        touch(view, t + 1000, t + 1000, MotionEvent.ACTION_DOWN, cx, cy, -1);
        // Dragging down 60 pixels while zoomed must move the picture's top edge down.
        touch(view, t + 1000, t + 1500, MotionEvent.ACTION_MOVE, cx, cy + 60, -1);
        touch(view, t + 1000, t + 2000, MotionEvent.ACTION_UP, cx, cy + 60, -1);
        assertTrue(drawn(view)[1] > zoomed[1]);
        touch(view, t + 3000, t + 3000, MotionEvent.ACTION_DOWN, cx, cy, -1);
        // The second pointer's index 1 is shifted into the action; the loop then spreads that
        // finger from cx+10 to cx+410 in eight moves.
        touch(view, t + 3000, t + 3000, MotionEvent.ACTION_POINTER_DOWN | 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT, cx, cy, cx + 10);
        for (int i = 1; i <= 8; i++) touch(view, t + 3000, t + 3000 + i * 20, MotionEvent.ACTION_MOVE, cx, cy, cx + 10 + i * 50);
        assertTrue(drawn(view)[2] > zoomed[2]);
        // Back while zoomed resets to the resting rectangle instead of finishing the activity.
        photo.onBackPressed();
        assertFalse(photo.isFinishing());
        assertArrayEquals(rest, drawn(view), 0.01f);
        touch(view, t + 9000, t + 9000, MotionEvent.ACTION_DOWN, cx, cy, -1);
        // At rest, a 300 ms drag down by a third of the view's height closes the viewer.
        touch(view, t + 9000, t + 9300, MotionEvent.ACTION_UP, cx, cy + view.getHeight() / 3f, -1);
        assertTrue(photo.isFinishing());
    }

    @Test
    public void aPhotoThatIsNotThereSaysSoAndCloses() {
        MediaTest.chat();
        // Key 99 names no photo in the chat, so the viewer shows photo_unreadable and finishes.
        PhotoActivity photo = launch(PhotoActivity.class, new Intent().putExtra(PhotoActivity.PEER, FRIEND).putExtra(PhotoActivity.KEY, 99L));
        until(photo::isFinishing);
        assertEquals(photo.getString(R.string.photo_unreadable), ShadowToast.getTextOfLatestToast());
    }
}
