/*
 * Keeps a foreground notice up while the core lists at least one position share, and passes
 * location fixes to Locator.tell. onStartCommand goes foreground, subscribes to platform updates
 * once if a location grant is held, and starts the looking loop on the main thread. Each pass of
 * that loop, and each look call from elsewhere, runs check. Check either rewrites the notification
 * from the current shares or tears everything down through end. The static running field lets look
 * reach the live instance without binding.
 */
package network.leviculum.loquax;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import java.util.List;
import java.util.Map;

/** Publishes this device's position to the peers it is shared with, as a
 *  foreground service while the core lists any share.
 *
 *  Fixes come from the GPS and network providers, and every {@link #LOOK_MS} from
 *  the locator's fixture as well. */
public class ShareService extends Service {

    /**
     * Action carried by the notification's stop button; onStartCommand stops every share when it
     * sees it.
     */
    static final String STOP = "network.leviculum.loquax.STOP_SHARES";

    /**
     * One notification id serves startForeground and the later notify calls, so refreshes replace
     * the foreground notice rather than adding another.
     */
    private static final int ID = 2;
    private static final String CHANNEL = "share";
    /** Between looks at the fixture. */
    private static final long LOOK_MS = 15000;
    /** The least time between the platform's location updates. */
    private static final long FIX_MS = 30000;

    /** The running service, or null. */
    private static ShareService running;

    static void start(Context context) {
        try {
            // The service must call startForeground soon after this; onStartCommand does that
            // first.
            context.startForegroundService(
                    new Intent(context, ShareService.class));
        } catch (RuntimeException e) {
            // Background-start restrictions can refuse this.
        }
    }

    /** Starts the service when there is something to send and none runs; otherwise
     *  has a running one refresh its notice, or end when no share is left. */
    static void look(Context context, boolean send) {
        // With send false and nothing running, nothing happens; with a running service, check runs
        // whatever send is and may end it.
        if (send && running == null) start(context);
        else if (running != null) running.check();
    }

    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * Every platform fix, from either provider, goes straight to Locator.tell on the main looper.
     */
    private final LocationListener listener = new LocationListener() {
        @Override public void onLocationChanged(Location fix) { Locator.tell(fix); }
        @Override public void onStatusChanged(String provider, int status, Bundle extras) {}
        @Override public void onProviderEnabled(String provider) {}
        @Override public void onProviderDisabled(String provider) {}
    };

    private LocationManager manager;

    /** For as long as there is a share, passes on the fixture's location, if any,
     *  every {@link #LOOK_MS}. */
    private final Runnable looking = new Runnable() {
        @Override public void run() {
            // Check also rewrites the notification, so the notice is refreshed every LOOK_MS.
            if (!check()) return;   // Nothing left to run for: ends the service.
            Location fixed = Locator.fixture(ShareService.this);
            if (fixed != null) Locator.tell(fixed);
            // Re-posts itself; end and onDestroy remove it from main to stop the loop.
            main.postDelayed(this, LOOK_MS);
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Creating a channel that already exists with this id does no harm, so this runs on every
        // create.
        getSystemService(NotificationManager.class).createNotificationChannel(new NotificationChannel(
                CHANNEL, getString(R.string.position_sharing),
                NotificationManager.IMPORTANCE_LOW));
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        boolean stop = intent != null && STOP.equals(intent.getAction());
        try {
            // From Android 14 the location foreground type must be passed here.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                startForeground(ID, notification(),
                        ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION);
            } else {
                startForeground(ID, notification());
            }
        } catch (RuntimeException e) {
            // Android may refuse a foreground start; then nothing runs.
            stopSelf();
            return START_NOT_STICKY;
        }

        // The notification's stop action ends every share.
        if (stop) {
            // Each share is stopped by its peer; if the core then lists none, the loop's first
            // pass below ends the service.
            for (Map<String, Object> share : Core.list(Core.shares(), "shares")) {
                Core.stopShare(Core.str(share, "peer"));
            }
        }

        running = this;
        subscribe();
        // Removing first keeps repeated starts from running two loops at once.
        main.removeCallbacks(looking);
        main.post(looking);
        return START_NOT_STICKY;
    }

    /** Asks Android for GPS and network fixes when a location grant is held. */
    private void subscribe() {
        // A later start keeps the existing subscription.
        if (manager != null) return;
        boolean fine = checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION)
                == PackageManager.PERMISSION_GRANTED;
        boolean coarse = checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION)
                == PackageManager.PERMISSION_GRANTED;
        if (!fine && !coarse) return;   // No grant: only the looking loop runs.
        manager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        if (manager == null) return;
        for (String provider : new String[]{LocationManager.GPS_PROVIDER,
                LocationManager.NETWORK_PROVIDER}) {
            try {
                // Providers disabled now are not asked again while this subscription stands, since
                // later starts return at the manager check above.
                if (manager.isProviderEnabled(provider)) {
                    manager.requestLocationUpdates(
                            provider, FIX_MS, 0f, listener, Looper.getMainLooper());
                }
            } catch (IllegalArgumentException | SecurityException e) {
            }
        }
    }

    /** Refreshes the notice, or ends the service when no share is left. */
    private boolean check() {
        List<Map<String, Object>> shares = Core.list(Core.shares(), "shares");
        // An empty list ends the service and returns false, so the looking loop does not re-post.
        if (shares.isEmpty()) {
            end();
            return false;
        }
        getSystemService(NotificationManager.class).notify(ID, notification(shares));
        return true;
    }

    private void end() {
        // Cleared first, so a look call from now on starts a new service instead of reaching this
        // one.
        running = null;
        main.removeCallbacks(looking);
        if (manager != null) {
            manager.removeUpdates(listener);
            manager = null;
        }
        // Drops the foreground state and removes the notice with it.
        stopForeground(STOP_FOREGROUND_REMOVE);
        stopSelf();
    }

    @Override
    public void onDestroy() {
        // Clears running only if it still points at this instance, leaving a newer one in place.
        if (running == this) running = null;
        // A null token removes every pending callback on main, the looking loop included.
        main.removeCallbacksAndMessages(null);
        if (manager != null) manager.removeUpdates(listener);
        super.onDestroy();
    }

    private Notification notification() {
        return notification(Core.list(Core.shares(), "shares"));
    }

    private Notification notification(List<Map<String, Object>> shares) {
        StringBuilder who = new StringBuilder();
        for (Map<String, Object> share : shares) {
            // One line per share, "name: words", joined by newlines; two shares give "A: x" and
            // "B: y" on separate lines.
            if (who.length() > 0) who.append('\n');
            who.append(Core.str(share, "name")).append(": ").append(Core.str(share, "words"));
        }

        // Request code 0 with FLAG_UPDATE_CURRENT: each rebuild updates the same pending intents
        // rather than making new ones.
        PendingIntent stop = PendingIntent.getService(this, 0,
                new Intent(this, ShareService.class).setAction(STOP),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        // CLEAR_TOP brings an existing MainActivity forward instead of stacking another.
        PendingIntent open = PendingIntent.getActivity(this, 0,
                new Intent(this, MainActivity.class).addFlags(
                        Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        // Ongoing, so the notice cannot be swiped away while shares last; the stop action ends
        // them instead.
        return new Notification.Builder(this, CHANNEL)
                .setSmallIcon(android.R.drawable.ic_menu_mylocation)
                .setContentTitle(getString(R.string.share_notice))
                .setContentText(who.toString())
                .setStyle(new Notification.BigTextStyle().bigText(who.toString()))
                .setContentIntent(open)
                .setOngoing(true)
                .setShowWhen(false)
                .addAction(new Notification.Action.Builder(null, getString(R.string.share_stop),
                        stop).build())
                .build();
    }
}
