/*
 * Checks sending and receiving photos, files and voice notes in the chat with FRIEND. chat joins,
 * opens ChatActivity and empties the queue of started activities, so later reads see only what a
 * test triggers. pick works the attach sheet and answers its GET_CONTENT request with a file from
 * the cache dir, and arriveWith drops an incoming packet from FRIEND. Voice tests replace the
 * microphone with a ShadowAudioRecord source, drive the record button with raw touches on the
 * decor view, and count played bytes through ShadowAudioTrack listeners. Results are read both
 * from the views and from the engine through Core.
 */
package network.leviculum.loquax;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.time.Duration;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowDialog;

/** Photos, files and voice notes in a chat. */
@RunWith(RobolectricTestRunner.class)
public class MediaTest extends Host {

    /** A joined install with the chat with FRIEND open. */
    static ChatActivity chat() {
        join();
        // Each call removes one recorded start, so the loop ends at the first null and leaves the
        // queue empty.
        ChatActivity chat = launch(ChatActivity.class, new Intent().putExtra(ChatActivity.PEER, FRIEND));
        while (shadowOf(app()).getNextStartedActivity() != null) continue;
        return chat;
    }

    static byte[] jpeg(int w, int h) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Encodes a blank w by h image with the JVM's ImageIO, since the tests run on the host
        // JVM, not on a device.
        ImageIO.write(new java.awt.image.BufferedImage(w, h, java.awt.image.BufferedImage.TYPE_INT_RGB), "jpg", out);
        return out.toByteArray();
    }

    static Uri file(String name, byte[] bytes) throws Exception {
        // The file lies in the app's cache dir and is handed over as a file URI.
        File f = new File(app().getCacheDir(), name);
        Files.write(f.toPath(), bytes);
        return Uri.fromFile(f);
    }

    /** A message from FRIEND with this kind and extra, as FRIEND's engine sends it. */
    static void arriveWith(String kind, Object... extra) {
        // Kind plus nanoTime gives each packet its own id. The extra varargs go to Core.map as
        // they stand.
        Map<String, Object> packet = Core.map("type", "msg", "from", FRIEND, "from_name", "Bo", "id", kind + System.nanoTime(),
                "kind", kind, "body", "", "at", System.currentTimeMillis() / 1000);
        packet.put("extra", Core.map(extra));
        drop(Core.str(Core.me(), "address"), packet);
        // The wait ends on the first message, so it only holds when the chat was empty before the
        // call, as in a fresh test.
        until(() -> !messages().isEmpty());
    }

    static List<Map<String, Object>> messages() {
        return Core.list(Core.messages(FRIEND), "messages");
    }

    /** The first shown view with this id in the message list. */
    static <V extends View> V shown(ChatActivity chat, Class<V> type, int id) {
        // isShown skips views that are gone or inside hidden parents.
        return find(chat.findViewById(R.id.list), type, v -> v.getId() == id && v.isShown());
    }

    static void pick(ChatActivity chat, int row, Uri picked) {
        // The plus button opens the attach sheet as a dialog, and row names its gallery or file
        // entry.
        chat.findViewById(R.id.plus).performClick();
        ShadowDialog.getLatestDialog().findViewById(row).performClick();
        Intent asked = shadowOf(chat).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, asked.getAction());
        // The chosen URI is delivered as the result's data, as a picker would return it.
        shadowOf(chat).receiveResult(asked, Activity.RESULT_OK, new Intent().setData(picked));
    }

    @Test
    public void aPhotoFromTheGalleryShowsInTheChat() throws Exception {
        ChatActivity chat = chat();
        pick(chat, R.id.sheet_gallery, file("beach.jpg", jpeg(400, 300)));
        until(() -> shown(chat, ImageView.class, R.id.photo) != null
                && shown(chat, ImageView.class, R.id.photo).getDrawable() instanceof BitmapDrawable);
        // At the default size a 400 by 300 photo keeps its height of 300 in the engine's message.
        assertEquals(300L, Core.num(messages().get(0), "photo_h"));
    }

    @Test
    public void aPhotoSentSmallComesOutSmaller() throws Exception {
        ChatActivity chat = chat();
        // Picks the small photo size on the chats settings page before sending; a 1600 by 1200
        // photo must then shrink in both sides.
        SettingsTest.page(R.string.settings_chats).findViewById(R.id.photo_size_small).performClick();
        pick(chat, R.id.sheet_gallery, file("hill.jpg", jpeg(1600, 1200)));
        until(() -> shown(chat, ImageView.class, R.id.photo) != null);
        assertTrue(Core.num(messages().get(0), "photo_w") < 1600 && Core.num(messages().get(0), "photo_h") < 1200);
    }

    @Test
    public void aFileIsSentAndOneTooLargeIsRefused() throws Exception {
        ChatActivity chat = chat();
        // "hello" is 5 bytes and is listed as "5 B". The 1,500,000-byte file is refused with a
        // status holding "too large", and the message count stays at 1.
        pick(chat, R.id.sheet_file, file("notes.txt", "hello".getBytes()));
        until(() -> texts(chat.findViewById(R.id.list)).contains("notes.txt\n5 B"));
        pick(chat, R.id.sheet_file, file("big.bin", new byte[1_500_000]));
        until(() -> ((TextView) chat.findViewById(R.id.status)).getText().toString().contains("too large"));
        assertEquals(1, messages().size());
    }

    @Test
    public void aPhotoFromTheCameraAppIsStagedAndSentWithItsCaption() throws Exception {
        // Grants the camera and registers a handler for the capture intent, so the camera button
        // finds an app to start.
        shadowOf(app()).grantPermissions(Manifest.permission.CAMERA);
        ResolveInfo camera = new ResolveInfo();
        camera.activityInfo = new android.content.pm.ActivityInfo();
        camera.activityInfo.packageName = "com.example.camera";
        camera.activityInfo.name = "Shoot";
        shadowOf(app().getPackageManager()).addResolveInfoForIntent(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), camera);
        ChatActivity chat = chat();
        chat.findViewById(R.id.camera).performClick();
        Intent shoot = shadowOf(chat).getNextStartedActivityForResult().intent;
        // The app names where the photo goes in EXTRA_OUTPUT; the test writes a 64 by 48 JPEG
        // there before answering with RESULT_OK and no data.
        try (OutputStream out = app().getContentResolver().openOutputStream(shoot.getParcelableExtra(MediaStore.EXTRA_OUTPUT, Uri.class))) {
            out.write(jpeg(64, 48));
        }
        shadowOf(chat).receiveResult(shoot, Activity.RESULT_OK, null);
        until(() -> ((TextView) chat.findViewById(R.id.staged_words)).getText().toString().contains("64 × 48"));
        ((TextView) chat.findViewById(R.id.compose)).setText("Look");
        // The staged photo goes out with the typed caption as its body, and the staged bar hides
        // afterwards.
        chat.findViewById(R.id.send).performClick();
        until(() -> shown(chat, ImageView.class, R.id.photo) != null);
        assertEquals(View.GONE, chat.findViewById(R.id.staged_bar).getVisibility());
        assertEquals("Look", Core.str(messages().get(0), "body"));
    }

    @Test
    public void theStagedPhotoCanBeRemoved() throws Exception {
        // With the app flagged debuggable and CAMERA_FIXTURE present in the files dir, the camera
        // button stages that file with no activity result, as the wait below shows.
        app().getApplicationInfo().flags |= ApplicationInfo.FLAG_DEBUGGABLE;
        Files.write(new File(app().getFilesDir(), ChatActivity.CAMERA_FIXTURE).toPath(), jpeg(32, 32));
        ChatActivity chat = chat();
        chat.findViewById(R.id.camera).performClick();
        until(() -> chat.findViewById(R.id.staged_bar).isShown()
                && ((ImageView) chat.findViewById(R.id.staged)).getDrawable() != null);
        chat.findViewById(R.id.staged_remove).performClick();
        assertEquals(View.GONE, chat.findViewById(R.id.staged_bar).getVisibility());
        // Removing it must clear the engine's staged value for this chat too.
        assertTrue(Core.str(Core.bar(FRIEND), "staged").isEmpty());
    }

    @Test
    public void aReceivedFileOpensAndSharesThroughTheFilesProvider() throws Exception {
        ChatActivity chat = chat();
        // The chip's click asks for ACTION_VIEW on a content URI that must read back the same 3
        // bytes; a long click asks for a chooser.
        arriveWith("file", "files", List.of(Core.map("name", "plan.pdf", "bytes", "PDF".getBytes())));
        until(() -> texts(chat.findViewById(R.id.list)).contains("plan.pdf"));
        TextView chip = find(chat.findViewById(R.id.files), TextView.class, v -> true);
        chip.performClick();
        Intent[] next = new Intent[1];
        until(() -> (next[0] = shadowOf(chat).getNextStartedActivity()) != null);
        assertEquals(Intent.ACTION_VIEW, next[0].getAction());
        try (InputStream in = app().getContentResolver().openInputStream(next[0].getData())) {
            assertArrayEquals("PDF".getBytes(), in.readAllBytes());
        }
        chip.performLongClick();
        until(() -> (next[0] = shadowOf(chat).getNextStartedActivity()) != null);
        assertEquals(Intent.ACTION_CHOOSER, next[0].getAction());
    }

    // ---- voice ---------------------------------------------------------------------------

    /** The microphone: a paced tone at this amplitude (0 for silence). */
    static void microphone(int amplitude) {
        shadowOf(app()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override public int readInByteArray(byte[] b, int off, int len, boolean blocking) {
                // Writes little-endian 16-bit samples, low byte first; the i + 1 bound leaves a
                // trailing odd byte untouched. Amplitude 0 gives all zeros.
                for (int i = off; i + 1 < off + len; i += 2) {
                    short v = (short) (amplitude * Math.sin(i * 0.1));
                    b[i] = (byte) v;
                    b[i + 1] = (byte) (v >> 8);
                }
                try {
                    // Sleeps len / 64 ms to pace reads in real time; a read of 3200 bytes takes 50
                    // ms.
                    Thread.sleep(len / 64);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
                return len;
            }
        });
    }

    /** Where the finger went down on the microphone button. */
    static float[] down = new float[2];

    /** A finger on the microphone button, moved by dx, dy dp from where it went down. */
    static void finger(ChatActivity chat, int action, int dx, int dy) {
        View mic = chat.findViewById(R.id.record);
        // dx and dy are in dp and scale by density; at density 2, -80 dp is 160 px up.
        float d = chat.getResources().getDisplayMetrics().density;
        if (action == MotionEvent.ACTION_DOWN) {
            int[] at = new int[2];
            mic.getLocationInWindow(at);
            down = new float[] {at[0] + mic.getWidth() / 2f, at[1] + mic.getHeight() / 2f};
        }
        long t = SystemClock.uptimeMillis();
        // Sent to the decor view so the window routes it to the button, and the looper is idled
        // after each event.
        chat.getWindow().getDecorView().dispatchTouchEvent(MotionEvent.obtain(t, t, action, down[0] + dx * d, down[1] + dy * d, 0));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Presses the microphone, waits for its first sound, and records for two seconds of the app's clock. */
    static void record(ChatActivity chat) {
        // Holds the finger down and waits for the wave to show and the engine to hold sound; the
        // timer then reads 0:01 or 0:02 after 2 s of the looper's clock.
        finger(chat, MotionEvent.ACTION_DOWN, 0, 0);
        // The microphone's thread runs in real time: the take holds sound once a level has reached the engine.
        until(() -> ((Voice.Wave) chat.findViewById(R.id.rec_wave)).isShown()
                && ((byte[]) Core.recording(FRIEND).get("wave")).length > 0);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertTrue(((TextView) chat.findViewById(R.id.rec_timer)).getText().toString().matches("0:0[12]"));
    }

    @Test
    public void aVoiceNoteIsRecordedLockedPausedPlayedBackAndSent() {
        microphone(8000);
        ChatActivity chat = chat();
        record(chat);
        // Sliding 80 dp up and lifting there leaves recording going. It is then paused, played
        // back until bytes flow and play shows again, resumed, and sent.
        finger(chat, MotionEvent.ACTION_MOVE, 0, -80);
        finger(chat, MotionEvent.ACTION_UP, 0, -80);
        chat.findViewById(R.id.rec_pause).performClick();
        int[] played = new int[1];
        ShadowAudioTrack.addAudioDataListener((track, bytes, format) -> played[0] += bytes.length);
        chat.findViewById(R.id.rec_play).performClick();
        until(() -> played[0] > 0 && chat.findViewById(R.id.rec_play) != null && chat.findViewById(R.id.rec_play).isShown());
        chat.findViewById(R.id.rec_resume).performClick();
        chat.findViewById(R.id.rec_send).performClick();
        until(() -> shown(chat, View.class, R.id.voice) != null);
        assertTrue(chat.findViewById(R.id.compose_row).isShown());
        // After sending, the compose row returns and the engine marks the note playable.
        assertTrue(Core.bool(messages().get(0), "voice_playable"));
    }

    @Test
    public void aVoiceNoteTooShortOrCancelledSendsNothing() {
        microphone(8000);
        ChatActivity chat = chat();
        // An immediate down and up is too short to send; a later take slid 120 dp left before the
        // lift is cancelled.
        finger(chat, MotionEvent.ACTION_DOWN, 0, 0);
        finger(chat, MotionEvent.ACTION_UP, 0, 0);
        record(chat);
        finger(chat, MotionEvent.ACTION_MOVE, -120, 0);
        finger(chat, MotionEvent.ACTION_UP, -120, 0);
        assertTrue(chat.findViewById(R.id.compose_row).isShown());
        // One more second of looper time gives any late send the chance to show before the empty
        // check.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(messages().isEmpty());
    }

    @Test
    public void aSilentMicrophoneIsAskedForAgain() {
        // A silent source makes the app offer rec_allow. With the permission denied, its click
        // requests RECORD_AUDIO, and answering with Voice.ASK and a grant restores the voice_hold
        // status and the compose row.
        microphone(0);
        ChatActivity chat = chat();
        record(chat);
        until(() -> chat.findViewById(R.id.rec_allow).isShown());
        shadowOf(app()).denyPermissions(Manifest.permission.RECORD_AUDIO);
        chat.findViewById(R.id.rec_allow).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Manifest.permission.RECORD_AUDIO, shadowOf(chat).getLastRequestedPermission().requestedPermissions[0]);
        chat.onRequestPermissionsResult(Voice.ASK, new String[] {Manifest.permission.RECORD_AUDIO},
                new int[] {PackageManager.PERMISSION_GRANTED});
        assertEquals(chat.getString(R.string.voice_hold), ((TextView) chat.findViewById(R.id.status)).getText().toString());
        assertTrue(chat.findViewById(R.id.compose_row).isShown());
    }

    @Test
    public void aReceivedVoiceNotePlays() {
        // 16,000 bytes of samples whose high byte runs through i % 64, sent with a rate of 16000.
        byte[] pcm = new byte[16000];
        for (int i = 0; i < pcm.length; i += 2) pcm[i + 1] = (byte) (i % 64);
        ChatActivity chat = chat();
        arriveWith("voice", "voice_pcm", pcm, "voice_rate", 16000L);
        int[] played = new int[1];
        ShadowAudioTrack.addAudioDataListener((track, bytes, format) -> played[0] += bytes.length);
        until(() -> shown(chat, View.class, R.id.voice) != null);
        View play = find(shown(chat, View.class, R.id.voice), android.widget.ImageButton.class, v -> true);
        assertNotNull(play);
        play.performClick();
        // Playback must write every byte of the note and the engine must report it stopped.
        until(() -> played[0] == pcm.length && !Core.bool(messages().get(0), "voice_playing"));
    }
}
