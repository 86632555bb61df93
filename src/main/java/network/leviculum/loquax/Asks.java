/*
 * Shows the notification permission prompt and a battery-optimisation exemption dialog, each at
 * most once while these preferences last. Each ask's flag is written before that ask is shown, so
 * nothing repeats it. once() handles notifications first on Android 13 and later, and returns
 * after requesting that permission, so the battery ask waits for a later call. asked() sets both
 * flags without showing anything, which turns later once() calls into no-ops.
 */
package network.leviculum.loquax;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.PowerManager;
import android.provider.Settings;

/**
 * The phone's two standing asks, carried by the chat screen.
 *
 * Notifications and the battery exemption are each asked once, for good.
 */
final class Asks {

    /**
     * A private preference file and its two flag keys; a flag that reads true stops once() from
     * making that ask again.
     */
    private static final String FILE = "asks";
    private static final String NOTIFICATIONS = "notifications";
    private static final String BATTERY = "battery";

    private Asks() {}

    static void once(Activity activity) {
        SharedPreferences asked = activity.getSharedPreferences(FILE, Context.MODE_PRIVATE);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
                && !asked.getBoolean(NOTIFICATIONS, false)) {
            // The flag is set before the permission check, so a phone that already grants it is
            // also marked, and a refused prompt is not shown again.
            asked.edit().putBoolean(NOTIFICATIONS, true).apply();
            if (activity.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS)
                    != PackageManager.PERMISSION_GRANTED) {
                activity.requestPermissions(
                        new String[]{Manifest.permission.POST_NOTIFICATIONS}, 0);
                // Returning here keeps the permission prompt and the battery dialog from both
                // appearing in one call; the battery ask comes on the next call.
                return;
            }
        }

        if (asked.getBoolean(BATTERY, false)) return;
        // Marked before checking for an exemption, so an app that is already exempt is not checked
        // again, and an exemption withdrawn later is not asked for again.
        asked.edit().putBoolean(BATTERY, true).apply();
        if (activity.getSystemService(PowerManager.class)
                .isIgnoringBatteryOptimizations(activity.getPackageName())) return;
        battery(activity);
    }

    // Marks both as asked without asking.
    static void asked(Activity activity) {
        activity.getSharedPreferences(FILE, Context.MODE_PRIVATE).edit()
                .putBoolean(NOTIFICATIONS, true).putBoolean(BATTERY, true).apply();
    }

    /**
     * Offers the system's exemption request for this package only; the negative button just closes
     * the dialog.
     */
    private static void battery(final Activity screen) {
        new AlertDialog.Builder(screen)
                .setTitle(R.string.battery_title)
                .setMessage(R.string.battery_text)
                .setPositiveButton(R.string.battery_yes, (dialog, which) -> {
                    Intent intent = new Intent(
                            Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS,
                            Uri.parse("package:" + screen.getPackageName()));
                    try {
                        screen.startActivity(intent);
                    } catch (RuntimeException e) {
                        // No screen for it on this phone.
                    }
                })
                .setNegativeButton(R.string.battery_no, null)
                .show();
    }
}
