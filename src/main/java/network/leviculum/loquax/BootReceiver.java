/*
 * Passes the broadcast's action and LoquaxService.wanted to Notice.startsAtBoot and starts the
 * service only when that returns true; a RuntimeException from starting is logged, not thrown.
 */
package network.leviculum.loquax;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

/**
 * Starts the service after boot when it is wanted.
 */
public class BootReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        if (!Notice.startsAtBoot(intent.getAction(), LoquaxService.wanted(context))) return;
        try {
            LoquaxService.start(context);
        } catch (RuntimeException e) {
            Log.i("loquax", "start at boot refused: " + e);
        }
    }
}
