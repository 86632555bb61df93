package network.leviculum.loquax;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Launching, joining with a home code, and starting again once set up. */
@RunWith(RobolectricTestRunner.class)
public class StartTest extends Host {

    @Test
    public void freshInstallShowsTheWelcome() {
        MainActivity main = launch(MainActivity.class, launcher());
        assertTrue(main.isFinishing());
        WelcomeActivity welcome = follow(WelcomeActivity.class);
        assertTrue(texts(welcome.getWindow().getDecorView()).contains(welcome.getString(R.string.welcome_tagline)));
    }

    @Test
    public void joiningShowsTheAddressThenTheList() {
        launch(MainActivity.class, launcher());
        typeCode(follow(WelcomeActivity.class), HOME_CODE);
        follow(MainActivity.class);
        WelcomeActivity address = follow(WelcomeActivity.class);
        service();
        assertNotNull(address.findViewById(R.id.welcome_qr));
        String shown = texts(address.getWindow().getDecorView());
        assertTrue(shown, shown.contains(address.getString(R.string.address_title)));
        ((TextView) address.findViewById(R.id.welcome_name)).setText("Ada");
        click(address, address.getString(R.string.done));
        follow(ConversationsActivity.class);
        assertTrue(WelcomeActivity.settled(app()));
        assertEquals("Ada", Core.str(Core.me(), "name"));
    }

    @Test
    public void launchingWhenSetUpOpensTheListWithTheServiceUp() {
        join();
        stub.engine.Engine.stop();
        until(() -> true);
        launch(MainActivity.class, launcher());
        follow(ConversationsActivity.class);
        LoquaxService service = service();
        assertNotNull(shadowOf(service).getLastForegroundNotification());
        NotificationManager notifications = app().getSystemService(NotificationManager.class);
        assertEquals(1, shadowOf(notifications).getActiveNotifications().length);
    }

    @Test
    public void anUnreadableCodeShowsTheErrorWithTheFormOpen() {
        MainActivity main = launch(MainActivity.class, new Intent()
                .putExtra(MainActivity.JOIN, true).putExtra(MainActivity.CODE, "lqxh1bad@relay.example"));
        TextView error = main.findViewById(R.id.error);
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
        launch(MainActivity.class, new Intent(Intent.ACTION_SEND).setType("text/plain")
                .putExtra(Intent.EXTRA_TEXT, "Join my home: " + HOME_CODE + " see you"));
        WelcomeActivity address = follow(WelcomeActivity.class);
        assertNotNull(address.findViewById(R.id.welcome_qr));
    }
}
