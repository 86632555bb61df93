/*
 * Builds the group screens from AlertDialogs that lead one into the next. newGroup opens pick,
 * members opens member or add, and each confirmed change passes through ask to answer. The member
 * list comes from Core.messages for the group's peer, with the admin flag read from the same
 * answer, and the people to choose from come from Core.conversations(null). Apart from group
 * creation, every change ends in answer, which runs the caller's again callback after any toast. A
 * successful create instead opens the new chat and finishes the activity. Core.group's last
 * argument is false in every call here.
 */
package network.leviculum.loquax;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * The group dialogs: a new group, its members, and an invitation. Every change goes to the engine
 * as Core.group(verb, group, member or name, members, false); an answer that is not null is shown
 * as a toast.
 */
final class GroupDialogs {
    /**
     * Only static methods live here, so the class is never instantiated.
     */
    private GroupDialogs() {}

    /**
     * Asks for a name, then for the members among the conversations, and creates the group. The
     * group's id is made here, so its chat can be opened at once; it replaces the calling screen.
     */
    static void newGroup(Activity activity) {
        // The name is read and trimmed only when Next is tapped; an empty name is passed on
        // unchanged.
        EditText name = new EditText(activity);
        name.setSingleLine(true);
        name.setHint(R.string.group_name_hint);
        new AlertDialog.Builder(activity)
                .setTitle(R.string.group_new)
                .setView(padded(activity, name))
                .setPositiveButton(R.string.group_next, (d, w) -> pick(activity, name.getText().toString().trim()))
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }

    private static void pick(Activity activity, String name) {
        // An error answer has no "conversations" key, so the picker then shows no rows.
        List<Map<String, Object>> all = Core.list(Core.conversations(null), "conversations");
        String[] names = new String[all.size()];
        // names and all share their indices, so dialog item w is all.get(w).
        for (int i = 0; i < names.length; i++) names[i] = Core.str(all.get(i), "name");
        // The checkbox listener and the Create handler share this array; it starts all false, so
        // the count starts at 0.
        boolean[] picked = new boolean[names.length];
        TextView count = new TextView(activity);
        count.setText(activity.getString(R.string.group_picked, 0));
        TextView trust = new TextView(activity);
        trust.setText(R.string.group_trust_create);
        LinearLayout box = padded(activity, count);
        box.setOrientation(LinearLayout.VERTICAL);
        box.addView(trust);
        new AlertDialog.Builder(activity)
                .setTitle(R.string.group_pick_title)
                .setMultiChoiceItems(names, picked, (d, w, on) -> {
                    picked[w] = on;
                    // The count is recomputed from the whole array on every toggle.
                    int n = 0;
                    for (boolean p : picked) if (p) n++;
                    count.setText(activity.getString(R.string.group_picked, n));
                })
                .setView(box)
                .setPositiveButton(R.string.group_create, (d, w) -> {
                    // Picked peers are joined with commas in list order, for example "p1,p3". With
                    // nothing picked the string is empty and the create request still goes out.
                    StringBuilder members = new StringBuilder();
                    for (int i = 0; i < picked.length; i++) {
                        if (!picked[i]) continue;
                        if (members.length() > 0) members.append(',');
                        members.append(Core.str(all.get(i), "peer"));
                    }
                    // 16 random bytes become 32 lowercase hex digits, so bytes 0x0a 0xff begin the
                    // id "0aff". Locale.ROOT keeps the digits ASCII.
                    byte[] random = new byte[16];
                    new SecureRandom().nextBytes(random);
                    StringBuilder id = new StringBuilder();
                    for (byte b : random) id.append(String.format(Locale.ROOT, "%02x", b));
                    String answer = Core.group("create", id.toString(), name, members.toString(), false);
                    // Any answer text means the group was not created: it is shown and the screen
                    // stays open.
                    if (answer != null) {
                        say(activity, answer);
                        return;
                    }
                    // On success the new chat opens with the made id as its peer, and the calling
                    // screen is finished.
                    activity.startActivity(new Intent(activity, ChatActivity.class)
                            .putExtra(ChatActivity.PEER, id.toString()));
                    activity.finish();
                })
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }

    /**
     * The members with their part and state, from the group's header. A tap on another member lets
     * the admin remove, invite again or drop from the list; the buttons add a member, and leave the
     * group or, for the admin, end it.
     */
    static void members(Activity activity, String peer, Runnable again) {
        // The group's header is taken from the messages answer for its peer.
        Map<String, Object> group = Core.messages(peer);
        if (group.containsKey("error")) {
            say(activity, Core.str(group, "error"));
            return;
        }
        boolean admin = Core.bool(group, "admin");
        List<Map<String, Object>> all = Core.list(group, "members");
        String[] rows = new String[all.size()];
        for (int i = 0; i < rows.length; i++) {
            Map<String, Object> m = all.get(i);
            rows[i] = Core.str(m, "name")
                    + (Core.bool(m, "you") ? " (" + activity.getString(R.string.group_you) + ")" : "")
                    + (Core.bool(m, "admin") ? " \u00B7 " + activity.getString(R.string.group_admin) : "")
                    + " \u00B7 " + state(activity, Core.str(m, "state"));
        }
        AlertDialog.Builder dialog = new AlertDialog.Builder(activity)
                .setTitle(activity.getString(R.string.group_member_count, rows.length))
                .setItems(rows, (d, w) -> {
                    // A tap on one's own row, or any tap when not admin, only closes the list.
                    if (admin && !Core.bool(all.get(w), "you")) member(activity, peer, all.get(w), again);
                })
                .setNegativeButton(android.R.string.cancel, null);
        // Admins get Add and Delete, and everyone else gets Leave. Delete and leave both send an
        // empty member.
        if (admin) {
            dialog.setPositiveButton(R.string.group_add, (d, w) -> add(activity, peer, all, again));
            dialog.setNeutralButton(R.string.group_delete,
                    (d, w) -> ask(activity, activity.getString(R.string.group_delete_ask), "delete", peer, "", again));
        } else {
            dialog.setNeutralButton(R.string.group_leave,
                    (d, w) -> ask(activity, activity.getString(R.string.group_leave_ask), "leave", peer, "", again));
        }
        dialog.show();
    }

    /** What the admin may do with one member, by its state. */
    private static void member(Activity activity, String peer, Map<String, Object> m, Runnable again) {
        // A missing state reads as "", which counts as not left, so only remove is offered.
        String state = Core.str(m, "state");
        String who = Core.str(m, "peer");
        List<String> labels = new ArrayList<>();
        List<String> verbs = new ArrayList<>();
        // Options by state: joined gives remove; invited gives remove and again; undelivered gives
        // all three; left gives only remove_from_list.
        if (!state.equals("left")) {
            labels.add(activity.getString(R.string.group_remove));
            verbs.add("remove");
        }
        if (state.equals("invited") || state.equals("undelivered")) {
            labels.add(activity.getString(R.string.group_again));
            verbs.add("again");
        }
        if (state.equals("left") || state.equals("undelivered")) {
            labels.add(activity.getString(R.string.group_remove_from_list));
            verbs.add("remove_from_list");
        }
        new AlertDialog.Builder(activity)
                .setTitle(Core.str(m, "name"))
                .setItems(labels.toArray(new String[0]), (d, w) -> {
                    // Only remove asks for confirmation first; again and remove_from_list are sent
                    // at once.
                    if (verbs.get(w).equals("remove")) {
                        ask(activity, activity.getString(R.string.group_remove_ask, Core.str(m, "name")), "remove",
                                peer, who, again);
                    } else {
                        answer(activity, Core.group(verbs.get(w), peer, who, "", false), again);
                    }
                })
                .show();
    }

    /** Offers the conversations not yet in the group. */
    private static void add(Activity activity, String peer, List<Map<String, Object>> members, Runnable again) {
        List<String> in = new ArrayList<>();
        // The list holds every member peer, the "you" row included, so the user is never offered
        // to themself.
        for (Map<String, Object> m : members) in.add(Core.str(m, "peer"));
        List<Map<String, Object>> others = new ArrayList<>();
        for (Map<String, Object> c : Core.list(Core.conversations(null), "conversations"))
            if (!in.contains(Core.str(c, "peer")) && !Core.str(c, "peer").equals(peer)) others.add(c);
        String[] names = new String[others.size()];
        for (int i = 0; i < names.length; i++) names[i] = Core.str(others.get(i), "name");
        new AlertDialog.Builder(activity)
                .setTitle(R.string.group_add)
                .setItems(names, (d, w) -> ask(activity,
                        activity.getString(R.string.group_add_confirm, names[w]), "add", peer,
                        Core.str(others.get(w), "peer"), again))
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }

    /** The invitation: join, or decline it. */
    static void invitation(Activity activity, String peer, String title, String trust, Runnable again) {
        // Join and decline send no member, and again runs after either one.
        new AlertDialog.Builder(activity)
                .setTitle(title)
                .setMessage(trust)
                .setPositiveButton(R.string.group_yes,
                        (d, w) -> answer(activity, Core.group("join", peer, "", "", false), again))
                .setNegativeButton(R.string.group_no,
                        (d, w) -> answer(activity, Core.group("decline", peer, "", "", false), again))
                .show();
    }

    /** Asks before a change, then makes it. */
    private static void ask(Activity activity, String question, String verb, String peer, String member,
            Runnable again) {
        // Cancel drops the change and does not run again.
        new AlertDialog.Builder(activity)
                .setMessage(question)
                .setPositiveButton(android.R.string.ok,
                        (d, w) -> answer(activity, Core.group(verb, peer, member, "", false), again))
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }

    private static void answer(Activity activity, String answer, Runnable again) {
        // again runs even after an error, so the calling screen is refreshed either way.
        if (answer != null) say(activity, answer);
        again.run();
    }

    private static void say(Activity activity, String text) {
        Toast.makeText(activity, text, Toast.LENGTH_LONG).show();
    }

    /** A member state word as shown; unknown words are shown as they are. */
    private static String state(Activity activity, String state) {
        // state comes from Core.str and is never null, so the switch cannot throw on null.
        switch (state) {
            case "joined": return activity.getString(R.string.group_state_joined);
            case "invited": return activity.getString(R.string.group_state_invited);
            case "delivering": return activity.getString(R.string.group_state_delivering);
            case "waiting": return activity.getString(R.string.group_state_waiting);
            case "undelivered": return activity.getString(R.string.group_state_undelivered);
            case "left": return activity.getString(R.string.group_state_left);
            default: return state;
        }
    }

    private static LinearLayout padded(Activity activity, View view) {
        LinearLayout box = new LinearLayout(activity);
        // 20 dp on the sides, half that on top and none below; at density 2.0 that is 40 px and 20
        // px.
        int pad = Math.round(20 * activity.getResources().getDisplayMetrics().density);
        box.setPadding(pad, pad / 2, pad, 0);
        box.addView(view, new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));
        return box;
    }
}
