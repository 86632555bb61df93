/*
 * Robolectric tests of how the app starts. MainActivity, launched from the launcher, finishes and
 * hands over to WelcomeActivity or the conversation list. Joining with HOME_CODE passes through
 * MainActivity again, then to a second WelcomeActivity that shows the address QR, where a name is
 * set before the list opens. Other tests cover a launch once set up after the engine stopped, a
 * launch after another home started the identity, an unreadable code passed in the JOIN extras,
 * and a home code shared as plain text.
 */
package network.leviculum.loquax;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Launching, joining with a home code, and starting again once set up. */
@RunWith(RobolectricTestRunner.class)
public class StartTest extends Host {

    @Test
    public void joiningShowsTheAddressThenTheList() {
        // On a fresh install, MainActivity finishes at once and WelcomeActivity with the tagline
        // follows.
        assertTrue(launch(MainActivity.class, launcher()).isFinishing());
        WelcomeActivity welcome = follow(WelcomeActivity.class);
        assertTrue(texts(welcome.getWindow().getDecorView()).contains(welcome.getString(R.string.welcome_tagline)));
        typeCode(welcome, HOME_CODE);
        // Typing the code leads back through MainActivity, which then opens the address step as a
        // second WelcomeActivity.
        follow(MainActivity.class);
        WelcomeActivity address = follow(WelcomeActivity.class);
        // service() is called for the service that joining started, and its result is not kept.
        service();
        assertNotNull(address.findViewById(R.id.welcome_qr));
        String shown = texts(address.getWindow().getDecorView());
        assertTrue(shown, shown.contains(address.getString(R.string.address_title)));
        ((TextView) address.findViewById(R.id.welcome_name)).setText("Ada");
        click(address, address.getString(R.string.done));
        follow(ConversationsActivity.class);
        // After done, settled reports the install as set up, and the typed name is the name in
        // Core.me().
        assertTrue(WelcomeActivity.settled(app()));
        assertEquals("Ada", Core.str(Core.me(), "name"));
    }

    @Test
    public void launchingWhenSetUpOpensTheListWithTheServiceUp() {
        join();
        // The engine is stopped so the launch has to bring it back. The service then runs in the
        // foreground with exactly one active notification.
        stub.engine.Engine.stop();
        until(() -> true);
        launch(MainActivity.class, launcher());
        follow(ConversationsActivity.class);
        LoquaxService service = service();
        assertNotNull(shadowOf(service).getLastForegroundNotification());
        NotificationManager notifications = app().getSystemService(NotificationManager.class);
        assertEquals(1, shadowOf(notifications).getActiveNotifications().length);
    }

    /** Once another phone started the identity, this one shows it moved and takes it back. */
    @Test
    public void anIdentityMovedToAnotherPhoneIsTakenBack() throws Exception {
        join();
        stub.engine.Engine.stop();
        until(() -> true);
        // The other phone gets the identity as a phone move does: this home copied there, in the build folder.
        Path mine = app().getFilesDir().toPath();
        // The copy goes into a fresh temporary folder named with the other-phone prefix, beside
        // the loquax.net folder under its parent.
        Path other = Files.createTempDirectory(Path.of(System.getProperty("loquax.net")).getParent(), "other-phone");
        try (var files = Files.walk(mine)) {
            // Files.walk yields each directory before its contents, so Files.copy creates every
            // folder before the files inside it. The walk's root is skipped because the new folder
            // stands for it.
            for (Path f : (Iterable<Path>) files::iterator)
                if (!f.equals(mine)) Files.copy(f, other.resolve(mine.relativize(f).toString()));
        }
        // Starting the copied home under the name "other" succeeds, so that copy takes the
        // identity.
        assertTrue(Core.bool(Core.start(other.toString(), null, null, "other"), "ok"));
        // The engine is stopped again, so the launch below starts it on this phone's home and
        // finds the identity moved.
        stub.engine.Engine.stop();
        MainActivity main = launch(MainActivity.class, launcher());
        until(() -> texts(main.getWindow().getDecorView()).contains(main.getString(R.string.moved_title)));
        click(main, main.getString(R.string.take_back));
        // The take-back confirmation is the latest alert dialog, pressed through
        // SettingsTest.confirm.
        SettingsTest.confirm();
        follow(ConversationsActivity.class);
        // After the take-back, starting the copy answers need "moved", so the identity is back on
        // this phone.
        assertEquals("moved", Core.str(Core.start(other.toString(), null, null, "other"), "need"));
    }

    @Test
    public void anUnreadableCodeShowsTheErrorWithTheFormOpen() {
        // The code in the extras cannot be read, yet its server part still fills the server field
        // of the form.
        MainActivity main = launch(MainActivity.class, new Intent()
                .putExtra(MainActivity.JOIN, true).putExtra(MainActivity.CODE, "lqxh1bad@relay.example"));
        TextView error = main.findViewById(R.id.error);
        // The form is waited for first. Then the error must say the code can't be read, and the
        // code field must hold focus.
        until(() -> main.findViewById(R.id.form).getVisibility() == View.VISIBLE);
        assertTrue(error.getText().toString().contains("can't be read"));
        assertTrue(main.findViewById(R.id.code).hasFocus());
        // The form joins with what is typed into it, the server filled from the code.
        ((TextView) main.findViewById(R.id.code)).setText(HOME_CODE);
        assertEquals("relay.example", ((TextView) main.findViewById(R.id.server)).getText().toString());
        main.findViewById(R.id.join).performClick();
        follow(WelcomeActivity.class);
    }

    @Test
    public void aSharedHomeCodeJoinsAtOnce() {
        // The shared text surrounds the code with other words. MainActivity picks the home code
        // out of it and goes straight to the address step.
        launch(MainActivity.class, new Intent(Intent.ACTION_SEND).setType("text/plain")
                .putExtra(Intent.EXTRA_TEXT, "Join my home: " + HOME_CODE + " see you"));
        WelcomeActivity address = follow(WelcomeActivity.class);
        assertNotNull(address.findViewById(R.id.welcome_qr));
    }
}
