package network.leviculum.loquax;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * Starts the app in its host as a phone's launcher would, on a fresh home with the stand-in
 * engine: the screen the package manager's launch intent names, then each screen the app opens in
 * turn. It prints each screen's visible text and writes its screenshot to target/screens/. Run by
 * the README's start command, not by the test suite.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LaunchApp extends Host {

    @Test
    public void launch() throws IOException {
        File dir = new File("target/screens");
        dir.mkdirs();
        Intent start = app().getPackageManager().getLaunchIntentForPackage(app().getPackageName());
        Activity screen = launch(activity(start), start);
        for (int n = 1, shot = 1; n <= 8; n++) {
            // A screen that finished without a layout, handing on at once, has nothing to show.
            boolean shown = ((android.view.ViewGroup) screen.findViewById(android.R.id.content)).getChildCount() > 0;
            if (shown) show(screen, new File(dir, shot++ + "-" + screen.getClass().getSimpleName() + ".png"));
            Intent next = null;
            long end = System.currentTimeMillis() + 5_000;
            while (next == null && System.currentTimeMillis() < end) {
                shadowOf(Looper.getMainLooper()).idle();
                next = shadowOf(app()).getNextStartedActivity();
            }
            if (next == null) break;
            screen = launch(activity(next), next);
        }
    }

    @SuppressWarnings("unchecked")
    private static Class<? extends Activity> activity(Intent intent) {
        try {
            return (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    private static void show(Activity screen, File png) throws IOException {
        View root = screen.getWindow().getDecorView();
        System.out.println("== " + screen.getClass().getSimpleName() + (screen.isFinishing() ? " (finished)" : ""));
        System.out.print(texts(root));
        int w = Math.max(1, root.getWidth()), h = Math.max(1, root.getHeight());
        Bitmap shot = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(shot));
        try (FileOutputStream out = new FileOutputStream(png)) {
            shot.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("-> " + png.getPath());
    }
}
