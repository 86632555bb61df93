package network.leviculum.loquax;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.Toast;

import java.util.Map;

/**
 * A lxma:// code showing up where Loquax already is.
 *
 * A member code asks for a name first. A mailbox card is offered for joining
 * instead.
 */
final class AddContact {

    private static final String PREFIX = "lxma://";

    private AddContact() {}

    static boolean is(String text) {
        return text != null && text.trim().regionMatches(true, 0, PREFIX, 0, PREFIX.length());
    }

    // A reason to stop, or null. onDone runs once a mailbox card is handed on
    // to the joining screen, or once a member has been added under a name.
    static String take(final Activity activity,
                       final String text, final Runnable onDone) {
        // The text must not be null. Any "error" entry stops here, and its text goes back to the
        // caller as the reason.
        final Map<String, Object> parsed = Core.lxma(text.trim());
        if (parsed.containsKey("error")) return Core.str(parsed, "error");

        // onDone runs as soon as the joining screen is started, not when the join finishes.
        if ("mailbox".equals(Core.str(parsed, "kind"))) {
            // A mailbox goes to the joining screen.
            activity.startActivity(new Intent(activity, MainActivity.class)
                    .putExtra(MainActivity.JOIN, true)
                    .putExtra(MainActivity.CODE, Core.str(parsed, "lxma")));
            if (onDone != null) onDone.run();
            return null;
        }

        // The dialog's outcome never reaches the caller's return value. Failures show as a toast,
        // and onDone runs only after a successful add.
        ask(activity, parsed, onDone);
        return null;
    }

    // The name is the advertised one, editable; cancel keeps nothing.
    private static void ask(final Activity activity,
                            final Map<String, Object> card, final Runnable onDone) {
        final String address = Core.str(card, "address");
        final String lxma = Core.str(card, "lxma");

        final EditText name = new EditText(activity);
        name.setInputType(android.text.InputType.TYPE_CLASS_TEXT
                | android.text.InputType.TYPE_TEXT_FLAG_CAP_WORDS);
        name.setSingleLine(true);
        name.setText(Core.str(card, "known"));
        // Puts the cursor after the prefilled name, so typing extends it rather than replacing it.
        name.setSelection(name.getText().length());
        // 24dp in pixels. For example, at density 2.0 this gives 48 px on each side.
        int pad = Math.round(24 * activity.getResources().getDisplayMetrics().density);
        FrameLayout frame = new FrameLayout(activity);
        frame.setPadding(pad, 0, pad, 0);
        frame.addView(name);

        new AlertDialog.Builder(activity)
                .setTitle(R.string.add_contact)
                .setMessage(R.string.add_contact_name)
                .setView(frame)
                .setPositiveButton(R.string.add_contact, (dialog, which) -> {
                    // The name is trimmed before it is stored. The dialog closes on this button
                    // even when adding fails, so the user has to start again.
                    String error = Core.addContact(lxma, name.getText().toString().trim());
                    if (error != null) {
                        Toast.makeText(activity, error, Toast.LENGTH_LONG).show();
                        return;
                    }
                    activity.startActivity(new Intent(activity, ChatActivity.class)
                            .putExtra(ChatActivity.PEER, address));
                    if (onDone != null) onDone.run();
                })
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }
}
