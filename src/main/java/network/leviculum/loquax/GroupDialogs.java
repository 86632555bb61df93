package network.leviculum.loquax;

import android.app.Activity;

/** The group dialogs: a new group, its members, and an invitation. */
final class GroupDialogs {
    private GroupDialogs() {}

    static void newGroup(Activity activity) {
    }

    static void members(Activity activity, String peer, Runnable again) {
    }

    static void invitation(Activity activity, String peer, String title, String trust, Runnable again) {
    }
}
