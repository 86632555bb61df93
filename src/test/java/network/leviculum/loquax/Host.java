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
import android.widget.PopupMenu;
import android.widget.TextView;

import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowPopupMenu;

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

    /** An address of a peer that is not this install. */
    static final String FRIEND = "0123456789abcdef0123456789abcdef";
    /** Another such address. */
    static final String OTHER = "fedcba9876543210fedcba9876543210";

    /** Picks this entry of the chat's menu. */
    static void menu(ChatActivity chat, int item) {
        chat.findViewById(R.id.menu).performClick();
        PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
        shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().findItem(item));
        until(() -> true);
    }

    /**
     * A message from another identity, written into the network folder for the address given, as
     * that identity's engine would write it.
     */
    static void arrive(String to, String from, String fromName, String body) {
        java.util.Map<String, Object> packet = new java.util.LinkedHashMap<>();
        packet.put("type", "msg");
        packet.put("from", from);
        packet.put("from_name", fromName);
        packet.put("id", java.util.UUID.randomUUID().toString());
        packet.put("kind", "text");
        packet.put("body", body);
        packet.put("at", System.currentTimeMillis() / 1000);
        drop(to, packet);
    }

    /** Writes a packet into the folder of the address it is for. */
    static void drop(String to, java.util.Map<String, Object> packet) {
        java.io.File box = new java.io.File(System.getProperty("loquax.net"), to);
        box.mkdirs();
        try {
            java.io.File part = new java.io.File(box, String.format("%020d.part", System.nanoTime()));
            java.nio.file.Files.write(part.toPath(), MsgPack.pack(packet));
            java.nio.file.Files.move(part.toPath(), new java.io.File(box, part.getName().replace(".part", ".msg")).toPath());
        } catch (java.io.IOException e) {
            throw new AssertionError(e);
        }
    }

    @After
    public void endSession() throws Exception {
        // Starts and stops still under way finish first, so none of them acts on the next test.
        for (Thread t : Thread.getAllStackTraces().keySet())
            if (t.getName().matches("loquax-(start|service-start|take-back|stop)")) t.join(5_000);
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
