package network.leviculum.loquax;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * Reads the location providers and builds the fix and share commands for the core.
 *
 * The permission is asked for only when a feature needs it, with the reason on
 * screen first.
 */
final class Locator {

    /** Where a line of feedback for the user goes. */
    interface Say {
        void line(String text);
    }

    /** A fix, or null when there is none to be had right now. */
    interface Fix {
        void on(Location at);
    }

    /**
     * Request code that result() matches against. Any other code passed to result() is left for
     * the caller.
     */
    static final int ASK = 4289;

    static final String FIXTURE = "fix-fixture.txt";

    /**
     * Minimum distance between watch updates, in metres. It is also the accuracy given to the
     * fixture.
     */
    private static final float WATCH_M = 5f;
    /**
     * Minimum time between watch updates, in milliseconds.
     */
    private static final long WATCH_MS = 5000L;

    /** A cached reading younger than this satisfies a single request. */
    private static final long FRESH_MS = 2 * 60 * 1000L;

    /** How long a single request waits for an update before falling back. */
    private static final long WAIT_MS = 30_000L;

    private final Activity activity;
    /**
     * The timeout in once() is posted here, and listeners deliver on the same main looper. So the
     * done flag is only ever touched from one thread.
     */
    private final Handler main = new Handler(Looper.getMainLooper());
    private LocationManager manager;
    private Fix watcher;
    private Runnable granted;
    private Runnable refused;

    Locator(Activity activity) {
        this.activity = activity;
    }

    /**
     * Fetched lazily and may stay null. Callers check for null before use.
     */
    private LocationManager manager() {
        if (manager == null) {
            manager = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
        }
        return manager;
    }

    /**
     * Either permission is enough, so coarse alone counts as allowed.
     */
    boolean allowed() {
        return activity.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) ==
                PackageManager.PERMISSION_GRANTED
            || activity.checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) ==
                PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Runs onGranted at once when the permission is held. Otherwise a prompt states
     * why first; continuing asks the system, "not now" or cancelling runs onRefused.
     */
    void ask(Runnable onGranted, Runnable onRefused) {
        if (allowed()) {
            onGranted.run();
            return;
        }
        new AlertDialog.Builder(activity)
            .setMessage(R.string.location_why)
            .setPositiveButton(R.string.location_continue, (d, w) -> {
                // Kept only once the system is really asked. result() consumes them, and a second
                // ask before the result replaces them.
                granted = onGranted;
                refused = onRefused;
                activity.requestPermissions(new String[] {
                    Manifest.permission.ACCESS_FINE_LOCATION,
                    Manifest.permission.ACCESS_COARSE_LOCATION,
                }, ASK);
            })
            .setNegativeButton(R.string.location_not_now, (d, w) -> onRefused.run())
            .setOnCancelListener(d -> onRefused.run())
            .show();
    }

    /** Called from Activity.onRequestPermissionsResult. True when the request was ours. */
    boolean result(int requestCode) {
        if (requestCode != ASK) {
            return false;
        }
        // Cleared before running, so a repeated result cannot run the same callback twice.
        Runnable go = allowed() ? granted : refused;
        granted = refused = null;
        if (go != null) {
            go.run();
        }
        return true;
    }

    /** The enabled providers, GPS first. */
    private List<String> providers() {
        List<String> found = new ArrayList<>();
        LocationManager lm = manager();
        // GPS is listed first, but last() picks by time. GPS wins only a tie.
        for (String name : new String[] { LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER }) {
            try {
                if (lm != null && lm.isProviderEnabled(name)) {
                    found.add(name);
                }
            } catch (IllegalArgumentException ignored) {
                // A device without the provider is not an error.
            }
        }
        return found;
    }

    /** The freshest cached position any provider holds, without waking the radio. */
    Location last() {
        LocationManager lm = manager();
        if (!allowed() || lm == null) {
            return null;
        }
        Location best = null;
        try {
            for (String name : providers()) {
                Location at = lm.getLastKnownLocation(name);
                // Newest by timestamp, not by accuracy.
                if (at != null && (best == null || at.getTime() > best.getTime())) {
                    best = at;
                }
            }
        } catch (SecurityException gone) {
            // Revoked between the check and here.
            return null;
        }
        return best;
    }

    /** The fixture, in a debuggable build and only there. Null otherwise. */
    Location fixture() {
        return fixture(activity);
    }

    /**
     * A fixed "lat,lon" point read from FIXTURE in filesDir, in a debuggable build
     * and only there. Null when there is no such file or it does not parse.
     */
    static Location fixture(Context context) {
        if ((context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) == 0) {
            return null;
        }
        File file = new File(context.getFilesDir(), FIXTURE);
        if (!file.isFile()) {
            return null;
        }
        String text;
        try (FileInputStream in = new FileInputStream(file)) {
            byte[] raw = new byte[64];
            // One access: the length and the contents are the same read.
            int n = in.read(raw);
            // An empty file makes read() return -1. That gives an empty text, whose split yields
            // one part, so the result is null. A file longer than 64 bytes is cut at 64.
            text = new String(raw, 0, Math.max(n, 0), StandardCharsets.US_ASCII).trim();
        } catch (IOException gone) {
            return null;
        }
        // "12.5,-3.25" gives two parts. No comma or a second comma answers null.
        String[] parts = text.split(",");
        if (parts.length != 2) {
            return null;
        }
        try {
            Location at = new Location("fixture");
            at.setLatitude(Double.parseDouble(parts[0].trim()));
            at.setLongitude(Double.parseDouble(parts[1].trim()));
            // Stamped now, so fresh() accepts it.
            at.setAccuracy(WATCH_M);
            at.setTime(System.currentTimeMillis());
            return at;
        } catch (NumberFormatException not) {
            return null;
        }
    }

    /** A reading younger than FRESH_MS. */
    static boolean fresh(Location at) {
        // FRESH_MS is 120000, so a reading taken 119 s ago counts and one taken 121 s ago does
        // not.
        return at != null && System.currentTimeMillis() - at.getTime() < FRESH_MS;
    }

    /**
     * One position, then silence.
     *
     * A cached reading that is still young enough is answered without waking the
     * radio. Otherwise the enabled providers are asked together for a single update;
     * the first answer stops the rest. Used with the permission already held, never
     * asked for here.
     */
    void once(Fix fix) {
        Location last = last();
        if (fresh(last)) {
            fix.on(last);
            return;
        }
        List<String> names = providers();
        LocationManager lm = manager();
        // With no provider, the cached reading is answered even when stale, or null when there is
        // none.
        if (names.isEmpty() || lm == null) {
            fix.on(last);
            return;
        }
        // Arrays let the timeout and the listener share state. done makes sure only the first of
        // them answers.
        final boolean[] done = { false };
        final LocationListener[] one = new LocationListener[1];
        Runnable give = () -> {
            if (done[0]) {
                return;
            }
            done[0] = true;
            // The timeout answers the freshest cached reading, which may still be null.
            lm.removeUpdates(one[0]);
            fix.on(last());
        };
        one[0] = new Listener() {
            @Override
            public void onLocationChanged(Location at) {
                if (done[0]) {
                    return;
                }
                done[0] = true;
                // The pending timeout is dropped so it cannot answer a second time.
                main.removeCallbacks(give);
                lm.removeUpdates(this);
                fix.on(at);
            }
        };
        try {
            for (String name : names) {
                // Intervals of zero take the first update any provider delivers. One listener
                // serves every provider.
                lm.requestLocationUpdates(name, 0L, 0f, one[0], Looper.getMainLooper());
            }
        } catch (SecurityException gone) {
            // Revoked between the check and here: the same answer as having none.
            done[0] = true;
            // Null even when a stale cached reading existed.
            fix.on(null);
            return;
        }
        // Position reception is not instant, and the request must not be left hanging
        // on it forever: after WAIT_MS the freshest cached position is answered.
        main.postDelayed(give, WAIT_MS);
    }

    /**
     * Starts watching. A previous watch is stopped first, so a mode change cannot
     * leave two listeners reporting.
     */
    void watch(Fix fix) {
        // Stopping first clears the previous listener registration.
        stop();
        LocationManager lm = manager();
        if (!allowed() || lm == null) {
            return;
        }
        watcher = fix;
        // The cached reading is reported at once, however old, before live updates arrive.
        Location start = last();
        if (start != null) {
            fix.on(start);
        }
        try {
            for (String name : providers()) {
                // The same listener serves every provider, so one removeUpdates in stop() ends
                // them all.
                lm.requestLocationUpdates(name, WATCH_MS, WATCH_M, watching, Looper.getMainLooper());
            }
        } catch (SecurityException gone) {
            // Registrations made before the failure stay in place but report nothing.
            watcher = null;
        }
    }

    void stop() {
        watcher = null;
        // The field, not manager(): if it was never fetched, nothing was registered.
        if (manager != null) {
            manager.removeUpdates(watching);
        }
    }

    /**
     * One instance for the whole life of the object, so stop() removes exactly what watch() added.
     */
    private final LocationListener watching = new Listener() {
        @Override
        public void onLocationChanged(Location at) {
            if (watcher != null) {
                watcher.on(at);
            }
        }
    };

    /**
     * A fix event for the core, built with the core's own builder: the JSON is never
     * assembled here. Null is answered with the core's "no fix" result rather than a
     * fabricated position.
     */
    static String tell(Location at) {
        if (at == null) {
            return Core.noFix();
        }
        // Degrees become integer millionths: 52.520008 gives 52520008. Metres become hundredths:
        // 34.56 gives 3456. The time is in seconds: 1700000000123 ms gives 1700000000. A missing
        // altitude or accuracy is sent as 0.
        return Core.command(Core.map(
            "t", "fix",
            "lat_e6", Math.round(at.getLatitude() * 1e6),
            "lon_e6", Math.round(at.getLongitude() * 1e6),
            "alt_e2", at.hasAltitude() ? Math.round(at.getAltitude() * 100) : 0L,
            "accuracy_e2", at.hasAccuracy() ? Math.round(at.getAccuracy() * 100.0) : 0L,
            "at", at.getTime() / 1000L));
    }

    /**
     * Asks for the permission if it is missing, then shares the position to one
     * peer. Refusing shares nothing.
     */
    void shareWith(String peer, String name, Fix written, Say say) {
        // Refusal only reports that location is off. No position is read.
        ask(() -> {
            say.line(activity.getString(R.string.location_finding));
            once(fix -> {
                // once() answers null when no position could be had.
                if (fix == null) {
                    say.line(activity.getString(R.string.location_none));
                    return;
                }
                String error = share(peer, fix);
                say.line(error == null
                    ? activity.getString(R.string.shared_to, name)
                    : activity.getString(R.string.share_failed, error));
                // Reported only once the share was sent without error.
                if (error == null && written != null) {
                    written.on(fix);
                }
            });
        }, () -> say.line(activity.getString(R.string.location_off)));
    }

    /**
     * Build the share command for one peer, with the core's own builder, so the JSON
     * is never assembled here. Returns the core's error, or null on success.
     */
    static String share(String peer, Location at) {
        // at must be non-null. shareWith() checks this before calling. The fields are scaled as in
        // tell().
        return Core.command(Core.map(
            "t", "share",
            "peer", peer,
            "lat_e6", Math.round(at.getLatitude() * 1e6),
            "lon_e6", Math.round(at.getLongitude() * 1e6),
            "alt_e2", at.hasAltitude() ? Math.round(at.getAltitude() * 100) : 0L,
            "accuracy_e2", at.hasAccuracy() ? Math.round(at.getAccuracy() * 100.0) : 0L,
            "at", at.getTime() / 1000L));
    }

    /** Empty bodies for the callbacks that are not used; only onLocationChanged matters. */
    private static abstract class Listener implements LocationListener {
        /**
         * Only onLocationChanged is left for subclasses to write.
         */
        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
        }

        @Override
        public void onProviderEnabled(String provider) {
        }

        @Override
        public void onProviderDisabled(String provider) {
        }
    }
}
