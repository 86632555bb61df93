/*
 * Robolectric tests of LoquaxService: its notification posted under id 1, its start on
 * ACTION_BOOT_COMPLETED, the network callback it registers, and the prompts of the first runs.
 * says() reads that notification's text, so tests can wait on it with until. running() reads the
 * static foreground field by reflection to reach the live instance. LoquaxService.wanted records
 * whether the service should run, and the boot test shows that value outliving endSession. Several
 * tests stop the stub engine to drive the notification through its not_connected state and back.
 */
package network.leviculum.loquax;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.provider.Settings;
import android.widget.TextView;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNetwork;
import org.robolectric.shadows.ShadowNetworkCapabilities;

/** The session service, its notification, the boot start, the network watch and the first-run asks. */
@RunWith(RobolectricTestRunner.class)
public class ServiceTest extends Host {

    static NotificationManager notifications() {
        return app().getSystemService(NotificationManager.class);
    }

    /** What the persistent notification says, or null when it is not up. */
    static String says() {
        // Only id 1 is read. String.valueOf on a missing text gives the string "null", not a null
        // value, so null comes back only when no notification is there.
        Notification n = shadowOf(notifications()).getNotification(1);
        return n == null ? null : String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TEXT));
    }

    static void boot() {
        // until is given a condition that already holds, so only what until does before checking
        // is wanted here.
        app().sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        until(() -> true);
    }

    /** The service in the foreground, as the app's own mark has it. */
    static LoquaxService running() throws Exception {
        // The private field is read by name, so renaming it makes getDeclaredField throw
        // NoSuchFieldException. Because the field is static, get(null) needs no instance.
        java.lang.reflect.Field foreground = LoquaxService.class.getDeclaredField("foreground");
        foreground.setAccessible(true);
        return (LoquaxService) foreground.get(null);
    }

    @Test
    public void bootStartsTheServiceOnlyWhenWanted() throws Exception {
        boot();
        // Before any join, a boot must start nothing: getNextStartedService is null.
        assertNull(shadowOf(app()).getNextStartedService());
        join();
        // until is used because the wish may be recorded after join returns.
        until(() -> LoquaxService.wanted(app()));
        // The phone restarts: a new process, without the session or the service, keeps the wish.
        endSession();
        boot();
        // The second boot, after endSession, starts LoquaxService, which shows the wish was kept
        // when the session ended.
        assertEquals(LoquaxService.class.getName(),
                shadowOf(app()).getNextStartedService().getComponent().getClassName());
    }

    @Test
    public void stopTakesTheNotificationDownAndEndsTheWish() throws Exception {
        join();
        until(() -> app().getString(R.string.here_running).equals(says()));
        Notification up = shadowOf(notifications()).getNotification(1);
        // The notification's first action is the stop button, and the intent saved in its
        // PendingIntent is replayed next.
        assertEquals(app().getString(R.string.stop), up.actions[0].title.toString());
        LoquaxService service = running();
        // The wrapped intent goes straight to the live instance's onStartCommand, with flags 0 and
        // start id 2, instead of sending the PendingIntent.
        service.onStartCommand(shadowOf(up.actions[0].actionIntent).getSavedIntent(), 0, 2);
        assertEquals(0, shadowOf(notifications()).getActiveNotifications().length);
        assertTrue(shadowOf(service).isStoppedBySelf());
        assertFalse(LoquaxService.wanted(app()));
        // Once stopped, the session shows an error key in Core.me().
        until(() -> Core.me().containsKey("error"));
    }

    @Test
    public void aStoppedSessionIsStartedAgain() {
        join();
        until(() -> app().getString(R.string.here_running).equals(says()));
        // Stopping the stub engine under a running service turns the notification text to
        // not_connected.
        stub.engine.Engine.stop();
        until(() -> app().getString(R.string.not_connected).equals(says()));
        // Idling the main looper for 30 seconds runs the work posted within that span. After it,
        // the session is expected up again with no error in Core.me().
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        until(() -> app().getString(R.string.here_running).equals(says()));
        assertFalse(Core.me().containsKey("error"));
    }

    @Test
    public void withNothingToStartFromTheServiceEndsItself() {
        // No join came first, so the service has no session to start from. It must stop itself,
        // post no notification and clear the wish.
        LoquaxService.start(app());
        LoquaxService service = service();
        until(() -> shadowOf(service).isStoppedBySelf());
        assertEquals(0, shadowOf(notifications()).getActiveNotifications().length);
        assertFalse(LoquaxService.wanted(app()));
    }

    @Test
    public void networkChangesAreToldToTheEngine() {
        ConversationsActivity list = join();
        until(() -> LoquaxService.wanted(app()));
        ConnectivityManager connectivity = app().getSystemService(ConnectivityManager.class);
        // The first registered callback is taken as the service's watch and called directly, with
        // no real network change.
        ConnectivityManager.NetworkCallback watch = shadowOf(connectivity).getNetworkCallbacks().iterator().next();
        // Network 7 is given a wifi transport, so the log line can name the kind of network.
        Network wifi = ShadowNetwork.newInstance(7);
        NetworkCapabilities caps = ShadowNetworkCapabilities.newInstance();
        shadowOf(caps).addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
        shadowOf(connectivity).setNetworkCapabilities(wifi, caps);
        // The log is cleared just before the callback, so only what onAvailable wrote is checked.
        ShadowLog.clear();
        watch.onAvailable(wifi);
        String log = ShadowLog.getLogsForTag("loquax").toString();
        assertTrue(log, log.contains("network wifi"));
        // A network with known capabilities is logged as "network wifi", and the form with a colon
        // must not appear.
        assertFalse(log, log.contains("network: "));
        // Losing the network turns the list's status line to reconnecting.
        watch.onLost(wifi);
        until(() -> app().getString(R.string.reconnecting).contentEquals(((TextView) list.findViewById(R.id.status)).getText()));
        // A new network with a link ends the reconnect, and the line goes.
        watch.onAvailable(ShadowNetwork.newInstance(8));
        until(() -> !list.findViewById(R.id.status).isShown());
    }

    @Test
    public void theFirstRunsAskForNotificationsThenTheBattery() {
        ConversationsActivity list = join();
        // The first join asks the list activity for POST_NOTIFICATIONS.
        assertEquals(Manifest.permission.POST_NOTIFICATIONS,
                shadowOf(list).getLastRequestedPermission().requestedPermissions[0]);
        // Clearing the started activities lets getNextStartedActivity see only what the second
        // launch opens.
        shadowOf(app()).clearNextStartedActivities();
        ConversationsActivity again = launch(ConversationsActivity.class, new Intent());
        // The second launch shows a dialog, and accepting it opens the system page for ignoring
        // battery optimizations.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        until(() -> true);
        assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS,
                shadowOf(again).getNextStartedActivity().getAction());
    }
}
