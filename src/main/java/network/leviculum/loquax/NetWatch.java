package network.leviculum.loquax;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.os.PowerManager;
import android.util.Log;

/**
 * Tells Core about the default network: when it becomes available, when it
 * is lost, and when the device leaves doze. The first network delivered
 * after registering only reports where the device stands; a later network
 * that is not the last one counts as a change.
 */
final class NetWatch extends ConnectivityManager.NetworkCallback {
    private final Context context;
    private final ConnectivityManager connectivity;
    /**
     * Leaving idle repeats the last kind, not marked as a change. Entering idle reports nothing.
     */
    private final BroadcastReceiver doze = new BroadcastReceiver() {
        @Override
        public void onReceive(Context c, Intent intent) {
            var power = context.getSystemService(PowerManager.class);
            if (power != null && !power.isDeviceIdleMode())
                say(lastKind, false);
        }
    };

    private Network last;
    private boolean heard;

    /** The kind of the current default network. */
    private String lastKind = "none";

    private NetWatch(Context context) {
        // Holds the application context, so the callback and receiver do not keep a caller's
        // activity alive.
        this.context = context.getApplicationContext();
        connectivity = this.context
                .getSystemService(ConnectivityManager.class);
    }

    /** Start watching, refusing quietly where watching cannot begin. */
    static NetWatch start(Context context) {
        var watch = new NetWatch(context);
        // Callers get null when nothing can be watched, and then have nothing to stop.
        if (watch.connectivity == null) return null;
        try {
            // The callback is registered before the receiver, so a failure here leaves nothing
            // registered to undo.
            watch.connectivity.registerDefaultNetworkCallback(watch);
        } catch (RuntimeException e) {
            Log.i("loquax", "no network callback: " + e);
            return null;
        }
        watch.context.registerReceiver(
                watch.doze,
                new IntentFilter(
                        PowerManager.ACTION_DEVICE_IDLE_MODE_CHANGED));
        return watch;
    }

    void stop() {
        try {
            // Failures while unregistering are swallowed, so stop can be called during teardown.
            connectivity.unregisterNetworkCallback(this);
            context.unregisterReceiver(doze);
        } catch (RuntimeException ignored) {}
    }

    /** The transport kind of a network. */
    static String kind(NetworkCapabilities caps) {
        // Missing capabilities count as "other", not "none". "none" means no default network at
        // all.
        if (caps == null) return "other";
        if (caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI))
            return "wifi";
        if (caps.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR))
            return "mobile";
        return "other";
    }

    @Override
    public void onAvailable(Network network) {
        // The first network after registering reports a position, not a change. The same network
        // delivered again is not a change either.
        boolean changed = heard && !network.equals(last);
        heard = true;
        last = network;
        lastKind = kind(connectivity.getNetworkCapabilities(network));
        say(lastKind, changed);
    }

    @Override
    public void onLost(Network network) {
        // Losing a network that is no longer the default is ignored, for example the old one after
        // a switch.
        if (network.equals(last)) {
            last = null;
            lastKind = "none";
            say("none", true);
        }
    }

    private void say(String kind, boolean changed) {
        Log.i("loquax", "network " + kind + (changed ? " changed" : ""));
        var word = Core.network(kind, changed);
        if (word != null) Log.i("loquax", "network: " + word);
    }
}
