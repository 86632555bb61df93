package network.leviculum.loquax;

import android.app.Activity;

/**
 * The map tab of the list and the body of MapActivity: puts a MapView into R.id.map and drives
 * the card, the friends sheet, the share button and the own position.
 */
final class MapPane {
    /** What the pane asks of the screen it is in. */
    interface Host {
        void chat(String peer);
    }

    private final Activity screen;
    private final Host host;

    MapPane(Activity screen, Host host) {
        this.screen = screen;
        this.host = host;
    }

    void search() {
    }

    void ask() {
    }

    void pause() {
    }

    boolean back() {
        return false;
    }

    void openAt(String peer) {
    }

    void centreAt(long latE6, long lonE6, long zoomMilli) {
    }

    void centreOn(long latE6, long lonE6, String selected) {
    }

    boolean permission(int requestCode) {
        return false;
    }

    void event(String line) {
    }
}
