package network.leviculum.loquax;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

/**
 * What the phone does around the app in the tests: starts what the app starts, runs the main
 * looper while the app's threads work, and ends the session after each test.
 */
abstract class Host {
    /** A home code the stand-in reads, naming a server. */
    static final String HOME_CODE = "lqxh1testhome01@relay.example";

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** Runs the main looper until the condition holds; fails after ten seconds. */
    static void until(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10_000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) fail("timed out");
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    static <T extends Activity> T launch(Class<T> screen, Intent intent) {
        return Robolectric.buildActivity(screen, intent.setComponent(new ComponentName(app(), screen)))
                .setup().get();
    }

    /** The launcher's intent for the app. */
    static Intent launcher() {
        return new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
    }

    /** Waits for the next activity the app starts, checks it is the one expected and starts it. */
    static <T extends Activity> T follow(Class<T> screen) {
        Intent[] next = new Intent[1];
        until(() -> (next[0] = shadowOf(app()).getNextStartedActivity()) != null);
        assertEquals(screen.getName(), next[0].getComponent().getClassName());
        return launch(screen, next[0]);
    }

    /** Runs the service the app asked to start, as the system would, and lets screens bind it. */
    static LoquaxService service() {
        Intent[] next = new Intent[1];
        until(() -> (next[0] = shadowOf(app()).getNextStartedService()) != null);
        ServiceController<LoquaxService> controller = Robolectric.buildService(LoquaxService.class, next[0]);
        LoquaxService service = controller.create().startCommand(0, 1).get();
        shadowOf(app()).setComponentNameAndServiceForBindService(
                new ComponentName(app(), LoquaxService.class), service.onBind(next[0]));
        return service;
    }

    /** A fresh install set up as a user would: the welcome, a home code, the address, Done. */
    static ConversationsActivity join() {
        launch(MainActivity.class, launcher());
        WelcomeActivity welcome = follow(WelcomeActivity.class);
        typeCode(welcome, HOME_CODE);
        follow(MainActivity.class);
        WelcomeActivity address = follow(WelcomeActivity.class);
        service();
        click(address, address.getString(R.string.done));
        return follow(ConversationsActivity.class);
    }

    /** Types a code into the welcome's code field and presses Join. */
    static void typeCode(WelcomeActivity welcome, String text) {
        TextView field = find(welcome.findViewById(android.R.id.content), TextView.class,
                v -> v instanceof android.widget.EditText);
        field.setText(text);
        click(welcome, welcome.getString(R.string.join));
    }

    /** Clicks the view showing this text. */
    static void click(Activity screen, String text) {
        View v = find(screen.getWindow().getDecorView(), TextView.class,
                t -> text.contentEquals(((TextView) t).getText()));
        assertNotNull("no view says " + text, v);
        v.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The first view of this class under root that passes the test, or null. */
    static <V extends View> V find(View root, Class<V> type, java.util.function.Predicate<View> test) {
        if (type.isInstance(root) && test.test(root)) return type.cast(root);
        if (root instanceof ViewGroup group)
            for (int i = 0; i < group.getChildCount(); i++) {
                V found = find(group.getChildAt(i), type, test);
                if (found != null) return found;
            }
        return null;
    }

    /** Every text shown under root, in order. */
    static String texts(View root) {
        StringBuilder out = new StringBuilder();
        if (root.getVisibility() != View.VISIBLE) return "";
        if (root instanceof TextView t && t.getText().length() > 0) out.append(t.getText()).append('\n');
        if (root instanceof ViewGroup group)
            for (int i = 0; i < group.getChildCount(); i++) out.append(texts(group.getChildAt(i)));
        return out.toString();
    }

    @After
    public void endSession() throws Exception {
        stub.engine.Engine.stop();
        // The reader ends on "stopped"; it is waited for so it posts nothing into the next test.
        Field reader = Events.class.getDeclaredField("reader");
        reader.setAccessible(true);
        long end = System.currentTimeMillis() + 5_000;
        while (reader.get(null) != null && System.currentTimeMillis() < end) Thread.sleep(10);
        shadowOf(Looper.getMainLooper()).idle();
        Field foreground = LoquaxService.class.getDeclaredField("foreground");
        foreground.setAccessible(true);
        foreground.set(null, null);
        Events.listen(null);
        Events.service(null);
    }
}
