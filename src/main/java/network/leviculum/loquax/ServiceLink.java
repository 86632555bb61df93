/*
 * Ties one activity's hold on LoquaxService to bind and unbind: binding with flags 0 connects only
 * to a service that is already running, onServiceConnected then calls screen(true), and unbind
 * calls screen(false) before releasing the binding.
 */
package network.leviculum.loquax;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

/** Binds one screen to {@link LoquaxService} and tells the service while the screen
 *  holds it. */
final class ServiceLink implements ServiceConnection {

    private final Activity screen;
    private LoquaxService service;
    /**
     * What bindService returned; unbindService is called only when it was true.
     */
    private boolean bound;

    ServiceLink(Activity screen) {
        this.screen = screen;
    }

    /** Binds to the service; it arrives in {@link #onServiceConnected}. */
    void bind() {
        bound = screen.bindService(
                new Intent(screen, LoquaxService.class), this, 0);
    }

    /** Tells the service the screen is gone, then unbinds. */
    void unbind() {
        if (service != null) {
            service.screen(false);
            // Cleared so a repeated unbind does not report the screen gone twice.
            service = null;
        }
        if (bound) {
            screen.unbindService(this);
            bound = false;
        }
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder binder) {
        service = ((LoquaxService.Local) binder).service();
        service.screen(true);
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        service = null;
    }
}
