/*
 * Displays one stored photo, identified by the peer and key passed in the launching intent.
 * onCreate builds a PhotoView whose close callback finishes the activity. It then starts a
 * background thread named "photo" that asks Core for a bitmap bounded by a computed edge and posts
 * the result back to the UI thread.
 */
package network.leviculum.loquax;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.widget.Toast;

/** Shows one photo full screen. The photo is decoded on a worker thread at
 *  up to twice the longer display edge, capped at 4096 pixels; back first
 *  unwinds the view's own state and then closes the scene. */
public class PhotoActivity extends Activity {

    /**
     * Intent extra names that the launching code must fill in.
     */
    static final String PEER = "peer";
    static final String KEY = "key";

    private PhotoView image;

    @Override
    protected void onCreate(Bundle saved) {
        super.onCreate(saved);
        image = new PhotoView(
                this,
                new PhotoView.Listener() {
                    @Override
                    public void close() {
                        finish();
                    }
                });
        image.setId(R.id.photo_full);
        image.setBackgroundColor(Color.BLACK);
        image.setContentDescription(getString(R.string.scene_view_photo));
        setContentView(image);

        var peer = getIntent().getStringExtra(PEER);
        // A missing key extra reads as 0.
        var key = getIntent().getLongExtra(KEY, 0);
        var metrics = getResources().getDisplayMetrics();
        // A 1080x2400 display gives 2*2400 = 4800, capped to 4096; a 720x1280 display gives 2560.
        var edge =
                Math.min(
                        4096,
                        2
                                * Math.max(
                                        metrics.widthPixels,
                                        metrics.heightPixels));
        new Thread(
                        () -> {
                            // Two-slot array passed to Core; its slots are read afterwards as the
                            // two dimensions handed to show.
                            var size = new int[2];
                            var decoded =
                                    Core.photoBitmap(
                                            peer, key, edge, size);
                            runOnUiThread(
                                    () -> {
                                        // The activity may have been closed while decoding ran,
                                        // and the result is then dropped.
                                        if (isFinishing()) return;
                                        // A failed decode shows a toast and closes rather than
                                        // leaving an empty black screen.
                                        if (decoded == null) {
                                            Toast.makeText(
                                                            PhotoActivity.this,
                                                            R.string
                                                                    .photo_unreadable,
                                                            Toast.LENGTH_LONG)
                                                    .show();
                                            finish();
                                            return;
                                        }
                                        image.show(
                                                decoded,
                                                size[0],
                                                size[1]);
                                    });
                        },
                        "photo")
                .start();
    }

    @Override
    public void onBackPressed() {
        // The default back behaviour runs only when back() returns true.
        if (image.back()) super.onBackPressed();
    }
}
