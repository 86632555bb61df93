/*
 * Runs a full-screen camera preview and decodes QR codes from each frame's luminance until one is
 * accepted, then finishes with it. onResume starts a worker thread and, once the camera permission
 * is held and the preview texture exists, opens a camera. onPause closes the session, camera and
 * reader and stops the thread, so each resume opens everything again. Frames arrive on the worker,
 * where frame copies the Y plane, calls the native decoder, and checks the text against the
 * starter's accepted kinds through refusal. Two volatile flags shared by the worker and the UI
 * thread keep decodes from overlapping and stop all work once a code is taken.
 */
package network.leviculum.loquax;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.ImageFormat;
import android.graphics.SurfaceTexture;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CaptureRequest;
import android.media.Image;
import android.media.ImageReader;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Size;
import android.view.Gravity;
import android.view.Surface;
import android.view.TextureView;
import android.widget.FrameLayout;
import android.widget.TextView;

import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;

/** Scans a single QR code with the camera through Camera2.
 *
 *  A TextureView renders the preview and an ImageReader hands the same back
 *  camera's frames to the native decoder.
 *
 *  The reply to the starting Activity is RESULT_OK with the decoded text under
 *  {@link #TEXT}.
 *
 *  Only one frame is decoded at a time on the worker: the raw frame is copied out
 *  and the image closed before decoding. */
public class ScanActivity extends Activity {

    /** The extra that says what this screen may accept: prefixes separated by '|'. */
    static final String PREFIX = "prefix";
    /** The extra under which the decoded text comes back. */
    static final String TEXT = "text";

    /** A prefix extra of only this accepts just the codes the core reads as an lxma
     *  without error. */
    private static final String CODES = "codes";

    /** The largest frame side used for decoding. */
    private static final int MAX_SIDE = 1280;
    /**
     * Request code matched in onRequestPermissionsResult; results for any other code are ignored.
     */
    private static final int ASK_CAMERA = 1;

    private TextureView preview;
    private TextView said;
    /**
     * Split from the PREFIX extra once in onCreate and only read afterwards.
     */
    private String[] prefixes;

    private HandlerThread worker;
    private Handler background;
    private CameraDevice camera;
    private CameraCaptureSession session;
    private ImageReader reader;
    /** Counted down once the camera asked for last has answered, so a pause can wait for it. */
    private volatile CountDownLatch opening = new CountDownLatch(0);
    /**
     * Set on the worker while one frame is copied and decoded; frames arriving meanwhile are
     * closed unread.
     */
    private volatile boolean decoding;
    /**
     * Once true it stays true: later frames are dropped and pending refusal text is not shown, so
     * only one result is ever returned.
     */
    private volatile boolean found;

    @Override
    protected void onCreate(Bundle saved) {
        super.onCreate(saved);
        String kind = getIntent().getStringExtra(PREFIX);
        if (kind == null) kind = "";
        // The -1 limit keeps empty pieces instead of dropping trailing ones; "a|b" gives two
        // prefixes, "a" and "b".
        prefixes = kind.split("\\|", -1);

        FrameLayout screen = new FrameLayout(this);
        screen.setBackgroundColor(Color.BLACK);
        preview = new TextureView(this);
        screen.addView(preview, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));

        said = new TextView(this);
        said.setTextColor(Color.WHITE);
        said.setTextSize(16);
        said.setBackgroundColor(0x99000000);
        said.setPadding(32, 24, 32, 24);
        said.setText(R.string.scan_hint);
        screen.addView(said, new FrameLayout.LayoutParams(
                MATCH_PARENT, WRAP_CONTENT, Gravity.BOTTOM));
        setContentView(screen);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // A fresh thread on each resume, since onPause quits the previous one; camera callbacks
        // and frames run on it.
        worker = new HandlerThread("loquax-scan");
        worker.start();
        background = new Handler(worker.getLooper());
        if (checkSelfPermission(Manifest.permission.CAMERA)
                != PackageManager.PERMISSION_GRANTED) {
            // The camera is then opened from onRequestPermissionsResult if the grant comes.
            requestPermissions(new String[]{Manifest.permission.CAMERA}, ASK_CAMERA);
            return;
        }
        whenShown();
    }

    @Override
    protected void onPause() {
        // Waits for a camera still opening, so its device is there to close, and lets the worker
        // finish queued work, the frame in hand among it, and stop before the camera objects are
        // released.
        try {
            opening.await();
            if (worker != null) {
                worker.quitSafely();
                worker.join();
                worker = null;
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        close();
        super.onPause();
    }

    @Override
    public void onRequestPermissionsResult(int asked, String[] perms, int[] got) {
        if (asked != ASK_CAMERA) return;
        // An empty result counts as refused.
        if (got.length > 0 && got[0] == PackageManager.PERMISSION_GRANTED) {
            // A grant that comes while paused is opened by the next resume, on its live worker.
            if (worker != null) whenShown();
        } else {
            said.setText(R.string.scan_no_camera);
        }
    }

    /** Opens the camera once the preview texture is available, waiting for it when
     *  it is not yet. */
    private void whenShown() {
        // True when the texture from an earlier showing still exists; otherwise the listener below
        // opens the camera once it appears.
        if (preview.isAvailable()) {
            open();
            return;
        }
        preview.setSurfaceTextureListener(new TextureView.SurfaceTextureListener() {
            @Override
            public void onSurfaceTextureAvailable(SurfaceTexture surface, int w, int h) {
                open();
            }

            @Override public void onSurfaceTextureSizeChanged(SurfaceTexture s, int w, int h) {}
            // Returning true lets the TextureView release the texture itself.
            @Override public boolean onSurfaceTextureDestroyed(SurfaceTexture s) { return true; }
            @Override public void onSurfaceTextureUpdated(SurfaceTexture s) {}
        });
    }

    /** Opens the camera that faces back and sizes its frames. With no camera at all
     *  it shows a notice instead. */
    private void open() {
        CameraManager manager = getSystemService(CameraManager.class);
        try {
            String id = backCamera(manager);
            if (id == null) {
                said.setText(R.string.scan_no_camera);
                return;
            }
            CameraCharacteristics characteristics = manager.getCameraCharacteristics(id);
            // YUV_420_888 sizes, matching the reader's format, whose plane 0 is the luminance the
            // decoder reads.
            Size[] frames = characteristics.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP)
                    .getOutputSizes(ImageFormat.YUV_420_888);
            // The biggest frame at or under MAX_SIDE, not the biggest there is.
            final Size size = frameSize(frames);
            reader = ImageReader.newInstance(size.getWidth(), size.getHeight(),
                    ImageFormat.YUV_420_888, 2);
            reader.setOnImageAvailableListener(new ImageReader.OnImageAvailableListener() {
                @Override public void onImageAvailable(ImageReader r) { frame(r); }
            }, background);

            final CountDownLatch answered = new CountDownLatch(1);
            opening = answered;
            manager.openCamera(id, new CameraDevice.StateCallback() {
                @Override
                public void onOpened(CameraDevice opened) {
                    camera = opened;
                    answered.countDown();
                    // The same size is passed on so the preview buffer matches the reader's
                    // frames.
                    capture(size);
                }

                @Override
                public void onDisconnected(CameraDevice gone) {
                    // The device is closed here and the field cleared, so close() skips it later.
                    gone.close();
                    camera = null;
                    answered.countDown();
                }

                @Override
                public void onError(CameraDevice gone, int error) {
                    gone.close();
                    camera = null;
                    answered.countDown();
                    failed();
                }
            }, background);
        } catch (CameraAccessException | RuntimeException e) {
            // Any failure while choosing or opening the camera ends in the no-camera notice;
            // nothing is retried until the next resume.
            opening.countDown();
            failed();
        }
    }

    /** Starts the repeating preview request on the two surfaces the session fills:
     *  the screen and the reader whose frames are the decoder's input. */
    private void capture(final Size size) {
        try {
            SurfaceTexture texture = preview.getSurfaceTexture();
            // Sizes the preview buffer to the chosen frame size, so both outputs share one size.
            texture.setDefaultBufferSize(size.getWidth(), size.getHeight());
            final Surface shown = new Surface(texture);
            final Surface read = reader.getSurface();
            // The session must be given every surface the request later targets.
            List<Surface> targets = Arrays.asList(shown, read);

            camera.createCaptureSession(targets, new CameraCaptureSession.StateCallback() {
                @Override
                public void onConfigured(CameraCaptureSession configured) {
                    session = configured;
                    try {
                        CaptureRequest.Builder request = camera
                                .createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW);
                        // Each repeated capture fills both surfaces, so the decoder sees what the
                        // preview shows.
                        request.addTarget(shown);
                        request.addTarget(read);
                        // Continuous-picture focus refocuses on its own without a trigger, as the
                        // code moves nearer or farther.
                        request.set(CaptureRequest.CONTROL_AF_MODE,
                                CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_PICTURE);
                        // No capture callback: per-capture results are not used; frames come
                        // through the reader.
                        configured.setRepeatingRequest(request.build(), null, background);
                    } catch (CameraAccessException | RuntimeException e) {
                        failed();
                    }
                }

                @Override
                public void onConfigureFailed(CameraCaptureSession missed) {
                    failed();
                }
            }, background);
        } catch (CameraAccessException | RuntimeException e) {
            failed();
        }
    }

    /** Decodes one frame at a time: a decode already running turns the next frame
     *  away rather than piling them up. */
    private void frame(ImageReader r) {
        // Taking the latest image drops older queued ones, so a slow decode skips frames rather
        // than falling behind.
        Image image = r.acquireLatestImage();
        if (image == null) return;
        // The image is closed on every path; one held open would stall the reader once both its
        // images are out.
        if (decoding || found) {
            image.close();
            return;
        }
        decoding = true;
        int width = image.getWidth();
        int height = image.getHeight();
        Image.Plane plane = image.getPlanes()[0];
        // The row stride can exceed the width when rows are padded, so it goes to the decoder with
        // width and height; width 1280 with stride 1344 leaves 64 padding bytes a row.
        int rowBytes = plane.getRowStride();
        ByteBuffer buffer = plane.getBuffer();
        // Copies all of plane 0 as it stands, padding included.
        byte[] luminance = new byte[buffer.remaining()];
        buffer.get(luminance);
        image.close();  // the plane buffer is gone; only our copy remains

        // Null or empty means no code was found in this frame, so the next frame is tried.
        String code = Native.scan(luminance, width, height, rowBytes);
        if (code == null || code.isEmpty()) {
            decoding = false;
            return;
        }

        // Recognising a code is not accepting it: a code of the wrong kind shows
        // why, and scanning keeps going.
        final String why = refusal(code);
        // Cleared before the UI post, so the next frame can be decoded while the message shows.
        decoding = false;
        if (why != null) {
            runOnUiThread(new Runnable() {
                @Override public void run() {
                    // A later frame may have been accepted by the time this runs; then the refusal
                    // is not shown.
                    if (found) return;
                    // Skips setting the same text again, since each frame of the same refused code
                    // yields it anew.
                    if (!why.contentEquals(said.getText())) said.setText(why);
                }
            });
            return;
        }

        // Set on the worker before posting, so frames arriving before finish runs are dropped at
        // the check above.
        found = true;
        runOnUiThread(new Runnable() {
            @Override public void run() {
                Intent result = new Intent().putExtra(TEXT, code);
                setResult(RESULT_OK, result);
                finish();
            }
        });
    }

    /** Null when the starter asked for this kind of code and this is one; otherwise
     *  the reason to show. Under {@link #CODES} the code is held to the core's lxma
     *  reading alone, never to a prefix. */
    private String refusal(String code) {
        // Only a prefix extra that is exactly "codes" selects this mode; "codes|x" is read as two
        // prefixes.
        if (prefixes.length == 1 && CODES.equals(prefixes[0])) {
            Map<String, Object> card = Core.lxma(code);
            // Accepted unless the core's reading has an "error" entry, whose text is then the
            // reason.
            return card.containsKey("error") ? Core.str(card, "error") : null;
        }
        for (String prefix : prefixes) {
            // Case-insensitive match at the start: prefix "abc:" accepts a code starting "ABC:".
            if (code.regionMatches(true, 0, prefix, 0, prefix.length())) return null;
        }
        // No accepted prefix: the core's own error for the code when it has one, the
        // generic one otherwise.
        Map<String, Object> card = Core.lxma(code);
        if (card.containsKey("error")) return Core.str(card, "error");
        return getString(R.string.scan_wrong_kind);
    }

    private void failed() {
        // Camera callbacks call this on the worker, so the text change is posted to the UI thread.
        runOnUiThread(new Runnable() {
            @Override public void run() {
                said.setText(R.string.scan_no_camera);
            }
        });
    }

    /**
     * Session first, then the device it came from, then the reader; each field is nulled, so a
     * second call does nothing.
     */
    private void close() {
        if (session != null) {
            session.close();
            session = null;
        }
        if (camera != null) {
            camera.close();
            camera = null;
        }
        if (reader != null) {
            reader.close();
            reader = null;
        }
    }

    /** The back-facing camera, or the first there is when none faces back. */
    private static String backCamera(CameraManager manager) throws CameraAccessException {
        // The first id seen, used when none faces back; null only when the list is empty.
        String any = null;
        for (String id : manager.getCameraIdList()) {
            CameraCharacteristics characteristics = manager.getCameraCharacteristics(id);
            Integer facing = characteristics.get(CameraCharacteristics.LENS_FACING);
            if (facing != null && facing == CameraCharacteristics.LENS_FACING_BACK) {
                return id;
            }
            if (any == null) any = id;
        }
        return any;
    }

    private static Size frameSize(Size[] available) {
        Size best = null;
        for (Size size : available) {
            // Sizes whose longer side exceeds MAX_SIDE are skipped and the largest area of the
            // rest wins: from 1920x1080, 1280x720 and 640x480, 1280x720 is chosen.
            if (Math.max(size.getWidth(), size.getHeight()) > MAX_SIDE) continue;
            if (best == null
                    || size.getWidth() * size.getHeight()
                            > best.getWidth() * best.getHeight()) {
                best = size;
            }
        }
        // When every size is over the limit, the first one offered is used unchanged.
        return best != null ? best : available[0];
    }

    /** Whether this device has a camera to scan with, asked without opening one. */
    static boolean available(Context context) {
        // Any camera, front or back, counts, matching backCamera's fallback to the first id.
        return context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_ANY);
    }
}
