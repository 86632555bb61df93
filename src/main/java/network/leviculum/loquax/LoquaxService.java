package network.leviculum.loquax;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.graphics.Bitmap;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.Log;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Foreground service that owns the native session: it starts it, keeps the persistent notification
 * up to date, posts message notifications and retries after a failed start or a lost session.
 */
public class LoquaxService extends Service implements Events.Listener {
    private static final String PREFS = "service";
    /** Whether the user wants the service running, kept across restarts. */
    private static final String WANTED = "wanted";
    /** Channel of the persistent notification. */
    static final String SESSION_CHANNEL = "session";
    /** Notification id of the persistent notification. */
    private static final int SESSION_ID = 1;
    /** Channel of the message notifications. */
    private static final String MESSAGES_CHANNEL = "messages";
    /**
     * Action of the Stop button on the persistent notification. onStartCommand ends the session on
     * it instead of starting one.
     */
    static final String STOP = "network.leviculum.loquax.STOP";
    /** Delay before starting again after a failed start or a lost session. */
    private static final long RETRY_MS = 30_000;
    /** The instance running in the foreground, or null. */
    private static LoquaxService foreground;

    /** Watches the network while the session is running. */
    private NetWatch netWatch;

    /** What the persistent notification should say. */
    private Notice.State state = Notice.State.STARTING;
    /** What was last put up there, once it is up at all. */
    private Notice.State shown;
    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * Unread count per peer from the last successful look(). It stays null until the first answer,
     * which is how that answer is known to have no baseline.
     */
    private Map<String, Long> unread;
    /** On-screen activities of this process, so a delivery that is already in front of the user
     *  does not arrive again as a notification. */
    private int screens;
    /**
     * True from a successful start until end() or a "stopped" event. It keeps onStartCommand from
     * starting a second session on top of a running one.
     */
    private boolean running;
    private boolean linkUp;
    private boolean here;
    /** Set on STOP, so the session is not started over. */
    private boolean stopping;

    private final Binder binder = new Local();

    /** Starts the service unless it is already in the foreground. */
    static void start(Context context) {
        if (foreground != null) return;
        context.startForegroundService(new Intent(context, LoquaxService.class));
    }

    /** Whether the user has the connection switched on. */
    static boolean wanted(Context context) {
        // False until a session has started successfully, and false again once the user stops it.
        return context.getSharedPreferences(PREFS, MODE_PRIVATE).getBoolean(WANTED, false);
    }

    private static void want(Context context, boolean wanted) {
        context.getSharedPreferences(PREFS, MODE_PRIVATE).edit().putBoolean(WANTED, wanted).apply();
    }

    /** Both channels. Creating a channel again changes nothing, so this is safe to call as often. */
    static void channels(Context context) {
        NotificationManager manager = context.getSystemService(NotificationManager.class);
        manager.createNotificationChannel(new NotificationChannel(
                SESSION_CHANNEL, context.getString(R.string.channel_session),
                NotificationManager.IMPORTANCE_LOW));
        NotificationChannel messages = new NotificationChannel(
                MESSAGES_CHANNEL, context.getString(R.string.channel_messages),
                NotificationManager.IMPORTANCE_DEFAULT);
        manager.createNotificationChannel(messages);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        channels(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // A null intent means the system restarted the sticky service, and it is treated as a
        // plain start. Stop is checked first, so stopping never puts the notification up before
        // taking it down.
        if (intent != null && STOP.equals(intent.getAction())) { end(); return START_NOT_STICKY; }

        // Only the first command of an instance goes to the foreground. Later commands only
        // register the listener again and start if nothing is running.
        if (foreground != this) {
            /*
             * Going to the foreground can throw when the app is not allowed to start a foreground
             * service from the background; the service then gives up.
             */
            try {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE)
                    startForeground(SESSION_ID, persistent(), ServiceInfo.FOREGROUND_SERVICE_TYPE_REMOTE_MESSAGING);
                else startForeground(SESSION_ID, persistent());
            } catch (RuntimeException not_allowed_to_start_in_the_background) {
                stopSelf();
                return START_NOT_STICKY;
            }
            // Until this point shown is null, so show() only records the state. From here on it
            // may repost the notification.
            shown = state;
            foreground = this;
        }

        Events.service(this);
        if (!running) begin();
        return START_STICKY;
    }

    private void begin() {
        String home = getFilesDir().getAbsolutePath();
        // Off the main thread, since starting the session may block.
        new Thread(new Runnable() { @Override public void run() {
                        Core.sense(getApplicationContext());
                        // Starts from the stored state alone, with no server, code or device
                        // model, so this call never joins.
                        final Map<String, Object> answer = Core.start(home, null, null, null);
                        main.post(new Runnable() { @Override public void run() { started(answer); } }); }},
        "loquax-service-start").start();
    }

    private void started(Map<String, Object> answer) {
        // A stop that arrived while the start thread was running wins, and the answer is dropped.
        if (stopping) return;
        if (Core.bool(answer, "ok")) {
            running = true;
            want(this, true); // only now that it is true, or a failed start would restart itself
            linkUp = Core.bool(answer, "link");
            here = Core.bool(answer, "here");
            Events.start();
            look(false);    // what already arrived must not wait for the next change
            Book.observe(this);
            if (netWatch == null) netWatch = NetWatch.start(this);
            return;
        }
        // A non-empty "need" means the stored state cannot start by itself. end() also clears the
        // wish, so nothing retries.
        if (!Core.str(answer, "need").isEmpty()) { end(); return; } // nothing to start from
        Log.i("loquax", "start failed: " + Core.str(answer, "error"));
        show(Notice.State.AWAY);
        retryLater();
    }

    private void retryLater() {
        // The condition is checked when the delay is up, so a stop or a successful start in the
        // meantime makes the retry do nothing.
        main.postDelayed(new Runnable() { @Override public void run() {
                                            if (!running && !stopping) begin(); }}, RETRY_MS);
    }

    private void end() {
        // Guarded, so a second Stop or a late "need" answer does nothing. foreground is cleared so
        // that start() can bring up a new instance later.
        if (stopping) return;
        stopping = true;
        running = false;
        want(this, false); // this is not a failure and must not be retried
        foreground = null;
        // Off the main thread, like starting.
        new Thread(new Runnable() { @Override public void run() { Native.stop(); }},
                "loquax-stop").start();
        // Takes down the message notifications as well as the persistent one.
        getSystemService(NotificationManager.class).cancelAll();
        stopForeground(Service.STOP_FOREGROUND_REMOVE);
        stopSelf();
    }

    @Override
    public void onDestroy() {
        // Cleared only if the mark still points at this instance.
        if (foreground == this) foreground = null;
        if (netWatch != null) { netWatch.stop(); netWatch = null; }
        Events.service(null);
        // Drops pending retries and start answers posted to this handler, so none of them reaches
        // a destroyed instance.
        main.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) { return binder; }

    /** Counts activities coming on and going off screen. */
    void screen(boolean up) { screens = Math.max(0, screens + (up ? 1 : -1)); }

    @Override
    public void onEvent(Map<String, Object> event) {
        // "changed" reads the conversations again, "link" updates the notification, and "stopped"
        // while running schedules a restart.
        String kind = Core.str(event, "t");
        if ("changed".equals(kind)) look(true);
        else if ("link".equals(kind)) { linkUp = Core.bool(event, "up"); describe(); }
        else if ("stopped".equals(kind) && running) {
            // The session ended without `end()`, so it is started again later.
            running = false;
            Log.i("loquax", "session ended: " + Core.str(event, "detail"));
            show(Notice.State.AWAY);
            if (!stopping) retryLater();
        }
    }

    @SuppressWarnings("unchecked")
    private void look(boolean arrived) {
        Map<String, Object> answer = Core.conversations(null);
        if (answer.containsKey("error")) return; // what is on screen already is still what is there

        List<Map<String, Object>> all =
                Core.list(answer, "conversations");
        Map<String, Long> previous = unread;
        Map<String, Long> now = new HashMap<String, Long>();
        NotificationManager notifications = getSystemService(NotificationManager.class);
        boolean sharing = false;

        for (Map<String, Object> conversation : all) {
            String id = Core.str(conversation, "peer");
            sharing |= Core.bool(conversation, "sharing");
            // This local shadows the field. The field keeps the previous answer until the loop
            // ends.
            long unread = Core.num(conversation, "unread");
            now.put(id, unread);

            Long seen = null == previous ? null : previous.get(id);
            long was = null == seen ? 0 : seen;

            // Tagged by peer with id 0, so a conversation read elsewhere loses its notification on
            // the next look.
            if (0 == unread) { notifications.cancel(id, 0); continue; }
            // On the first answer there is no baseline to be new over, and re-announcing what was
            // already unread would post an unseen conversation's preview after every start.
            if (!arrived || previous == null || unread <= was || screens > 0 || Core.bool(conversation, "muted")) continue;

            // Reached only when the count rose. For example, 2 then 3 unread posts a notification,
            // while staying at 3 or dropping to 1 posts nothing. The same tag replaces the peer's
            // earlier notification.
            notifications.notify(id, 0, message(conversation));
        }

        // Replaced even when nothing was posted, so the next look compares against this answer.
        unread = now;
        ShareService.look(this, sharing);
        describe();
    }

    /** Updates the persistent notification from the session's state. */
    private void describe() {
        // Without a session, the AWAY or STARTING text that was set last stays.
        if (!running) return;
        show(Notice.of(running, here, linkUp));
    }

    private void show(Notice.State state) {
        this.state = state;
        // The state is always recorded, so persistent() picks it up when going to the foreground.
        // Posting waits until something is shown and Notice.posts allows the step from it.
        if (stopping || null == shown || !Notice.posts(shown, state)) return;
        shown = state;
        getSystemService(NotificationManager.class).notify(SESSION_ID, persistent());
    }

    private String line() {
        // STARTING and any other state fall through to the starting text.
        switch (state) {
            case HERE:
                return getString(R.string.here_running);
            case CONNECTED:
                return getString(R.string.connected);
            case AWAY:
                return getString(R.string.not_connected);
            default:
                return getString(R.string.starting);
        }
    }

    /** The persistent notification, with a Stop action. */
    private Notification persistent() {
        PendingIntent stop = PendingIntent.getService(this, 0,
                new Intent(this, LoquaxService.class).setAction(STOP),
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        PendingIntent open = PendingIntent.getActivity(this, 0,
                new Intent(this, MainActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP),
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);

        return new Notification.Builder(this, SESSION_CHANNEL)
                .setSmallIcon(android.R.drawable.stat_notify_sync_noanim)
                .setContentTitle(getString(R.string.app_name))
                .setContentText(line())
                .setContentIntent(open)
                .setOngoing(true)
                .setShowWhen(false)
                .addAction(new Notification.Action.Builder(null, getString(R.string.stop), stop).build())
                .build();
    }

    private Notification message(Map<String, Object> conversation) {
        String peer = Core.str(conversation, "peer");
        // A request code per peer keeps each conversation's intent with its own peer extra. With
        // one shared code, FLAG_UPDATE_CURRENT would overwrite the extra. The list is put under
        // the chat, so Back from the chat lands on it.
        PendingIntent open = PendingIntent.getActivities(this, peer.hashCode(),
                new Intent[]{ new Intent(this, ConversationsActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP),
                        new Intent(this, ChatActivity.class).putExtra(ChatActivity.PEER, peer) },
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);

        Notification.Builder builder = new Notification.Builder(this, MESSAGES_CHANNEL)
                .setSmallIcon(android.R.drawable.stat_notify_chat)
                .setContentTitle(Core.str(conversation, "name"))
                .setContentText(Ui.preview(this, conversation))
                .setNumber((int) Math.min(Integer.MAX_VALUE, Core.num(conversation, "unread")))
                .setContentIntent(open)
                .setAutoCancel(true);
        Bitmap picture = AvatarView.photo(Core.str(conversation, "photo"));
        // Without a photo the notification has no large icon.
        if (picture != null) builder.setLargeIcon(picture);
        return builder.build();
    }

    final class Local extends Binder {
        LoquaxService service() { return LoquaxService.this; }
    }
}
