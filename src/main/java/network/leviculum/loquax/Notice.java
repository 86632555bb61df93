package network.leviculum.loquax;

import android.content.Intent;

/** The decision behind the network notice: which state to show, and
 *  whether a change of state posts a fresh note. */
final class Notice {
    enum State {
        STARTING,
        HERE,
        CONNECTED,
        AWAY}

    private Notice() {}

    /** The state a start flag and the two network facts
     *  line up to say. */
    static State of(boolean started, boolean atHereGateway, boolean reticulated) {
        // Not started outranks both network facts.
        if (!started) return State.AWAY;
        // Being at the here gateway outranks being reticulated.
        if (atHereGateway) return State.HERE;
        return reticulated ? State.CONNECTED : State.AWAY;
    }

    /** Whether a state moving to another owns a fresh note. Only actual
     *  change speaks. */
    static boolean posts(State before, State after) {
        // Repeating a state posts nothing, for example CONNECTED to CONNECTED.
        return before != after;
    }

    static final String BOOT_COMPLETED = Intent.ACTION_BOOT_COMPLETED;

    /** Whether a broadcast action should bring the service back: only a
     *  completed boot, and only when the setting allows it. */
    static boolean startsAtBoot(String action, boolean enabled) {
        // The constant is on the left, so a null action gives false.
        return enabled && BOOT_COMPLETED.equals(action);
    }
}
