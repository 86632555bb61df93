/*
 * Builds the Rooms pane's views once in the constructor, then redraws them wholly from the core's
 * rooms screen map each time draw runs. Every user act goes through verb: a tap on a room row, the
 * back arrow, the send button or the keyboard's send action. Verb passes a verb name, an argument
 * and an index to Core.rooms, shows any returned message as a toast, and redraws. Whether the hub
 * list or one room's log shows depends only on whether the core's "room" string is empty. When the
 * core reports the rooms closed, draw hands control to the host instead of drawing.
 */
package network.leviculum.loquax;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.app.Activity;
import android.graphics.Typeface;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.List;
import java.util.Map;

/** The Rooms pane: the hub of rooms, or one room's lines. It mounts into the fixed
 *  Rooms pane. The core shapes the screen; this class draws it and relays a verb
 *  from each tap to the core. It changes no state of its own. */
final class RoomsPane {

    /** The one thing the pane needs from its owner: when the core has the rooms
     *  closed, the pane steps off the Rooms tab. */
    interface Host {
        /**
         * Called from draw when the core's "open" flag is false; draw returns right after, so no
         * view is updated on that pass.
         */
        void left();
    }

    private final Activity screen;
    private final Host host;

    /**
     * Shown in both modes; its text is reset from the core's "hub" string on every draw.
     */
    private final TextView hub;
    /**
     * Visible only while a room is open; holds the back row and the live line.
     */
    private final LinearLayout head;
    private final TextView name, live;
    private final ScrollView scroll;
    /**
     * Holds one clickable row per room in hub mode; emptied and refilled on every hub draw.
     */
    private final LinearLayout list;
    /**
     * Holds the open room's whole log as one styled text, rebuilt on each draw rather than
     * appended to.
     */
    private final TextView lines;
    private final EditText input;

    RoomsPane(Activity screen, Host host) {
        this.screen = screen;
        this.host = host;
        FrameLayout pane = screen.findViewById(R.id.pane_rooms);
        LinearLayout column = new LinearLayout(screen);
        column.setOrientation(LinearLayout.VERTICAL);
        pane.addView(column, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));

        // The hub's state as the core words it.
        hub = new TextView(screen);
        hub.setTextColor(screen.getColor(R.color.text_secondary));
        hub.setPadding(16, 8, 16, 8);
        hub.setTag("rooms_hub");
        column.addView(hub);

        // One room's name, live state and leave control, then its lines.
        head = new LinearLayout(screen);
        head.setOrientation(LinearLayout.VERTICAL);
        LinearLayout headRow = new LinearLayout(screen);
        headRow.setGravity(Gravity.CENTER_VERTICAL);
        ImageButton back = new ImageButton(screen);
        back.setBackground(null);
        back.setImageDrawable(new Glyph(Glyph.Kind.BACK, screen.getColor(R.color.text)));
        back.setContentDescription(screen.getString(R.string.back));
        back.setOnClickListener(new View.OnClickListener() {
            // "show" with index -1 asks the core for the hub, the same request back() sends.
            @Override public void onClick(View v) { verb("show", "", -1); }
        });
        headRow.addView(back);
        name = new TextView(screen);
        name.setTypeface(null, Typeface.BOLD);
        name.setTextColor(screen.getColor(R.color.text));
        headRow.addView(name);
        head.addView(headRow);
        live = new TextView(screen);
        live.setTextColor(screen.getColor(R.color.text_secondary));
        live.setTypeface(null, Typeface.ITALIC);
        live.setPadding(16, 0, 16, 8);
        live.setTag("rooms_live");
        head.addView(live);
        column.addView(head);

        scroll = new ScrollView(screen);
        LinearLayout lineBox = new LinearLayout(screen);
        lineBox.setOrientation(LinearLayout.VERTICAL);
        list = new LinearLayout(screen);
        list.setOrientation(LinearLayout.VERTICAL);
        lineBox.addView(list);
        lines = new TextView(screen);
        lines.setTextColor(screen.getColor(R.color.text));
        lines.setPadding(16, 8, 16, 8);
        lines.setTextIsSelectable(true);
        lines.setTag("rooms_lines");
        lineBox.addView(lines);
        scroll.addView(lineBox);
        // Height 0 with weight 1 gives the scroll all the column height left after the hub, head
        // and input rows.
        column.addView(scroll, new LinearLayout.LayoutParams(MATCH_PARENT, 0, 1));

        LinearLayout inputRow = new LinearLayout(screen);
        inputRow.setGravity(Gravity.CENTER_VERTICAL);
        input = new EditText(screen);
        input.setSingleLine(true);
        input.setImeOptions(EditorInfo.IME_ACTION_SEND);
        input.setTag("rooms_input");
        input.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            // Any editor action submits the line, a hardware Enter on key-down only; returning
            // true marks the action handled.
            @Override public boolean onEditorAction(TextView v, int action, KeyEvent e) {
                if (e != null && e.getAction() != KeyEvent.ACTION_DOWN) return true;
                say();
                return true;
            }
        });
        // Width 0 with weight 1 lets the field take the row width left beside the send button.
        inputRow.addView(input, new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1));
        ImageButton send = new ImageButton(screen);
        send.setBackground(null);
        send.setImageDrawable(new Glyph(Glyph.Kind.SEND, screen.getColor(R.color.text)));
        send.setContentDescription(screen.getString(R.string.send));
        send.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) { say(); }
        });
        inputRow.addView(send);
        column.addView(inputRow);
    }

    /** Tells the core the Rooms tab was activated. */
    void show() {
        // Goes through verb, so any refusal is toasted and the pane is redrawn, or the host is
        // told to leave, straight after.
        verb("tab", "", 0);
    }

    /** Leaves a room for the hub, the way its back control does. Reports whether the
     *  Rooms pane had a room open to leave. */
    boolean back() {
        // An empty "room" means the hub is already showing, so there is nothing to leave and the
        // caller handles back itself.
        if (Core.str(Core.roomsScreen(), "room").isEmpty()) return false;
        verb("show", "", -1);
        return true;
    }

    private void say() {
        // The field's text goes to the core as the argument; the core, not this method, decides
        // what happens to it.
        verb("say", input.getText().toString(), 0);
        // Runs after verb has redrawn; the field is refilled from the core's "input", so what
        // stays is the core's draft, not the text just typed, and the cursor goes to its end.
        input.setText(Core.str(Core.roomsScreen(), "input"));
        input.setSelection(input.getText().length());
    }

    private void verb(String v, String arg, int index) {
        // A non-null return is a message for the user about the verb; null means there is nothing
        // to say.
        String toast = Core.rooms(v, arg, index);
        if (toast != null) {
            Toast.makeText(screen, toast, Toast.LENGTH_SHORT).show();
        }
        // Redraws after every verb, whether or not a message came back.
        draw();
    }

    /** Draws the screen from the core's state. Leaves the tab when the core does not
     *  have it open. */
    void draw() {
        Map<String, Object> state = Core.roomsScreen();
        // Checked first, so a closed core never gets rows or lines drawn; the host moves off the
        // tab instead.
        if (!Core.bool(state, "open")) {
            host.left();
            return;
        }
        hub.setText(Core.str(state, "hub"));
        input.setHint(Core.str(state, "hint"));

        String room = Core.str(state, "room");
        boolean inRoom = !room.isEmpty();
        // Exactly one of the hub list and the room log is visible; the hub line shows in both.
        head.setVisibility(inRoom ? View.VISIBLE : View.GONE);
        list.setVisibility(inRoom ? View.GONE : View.VISIBLE);
        lines.setVisibility(inRoom ? View.VISIBLE : View.GONE);

        if (!inRoom) {
            // Rows are rebuilt from scratch, so each row's index always matches its position in
            // this draw's "rows" list.
            list.removeAllViews();
            List<Map<String, Object>> rows = Core.list(state, "rows");
            for (int i = 0; i < rows.size(); i++) list.addView(row(rows.get(i), i));
            return;
        }
        name.setText(room);
        live.setText(Core.str(state, "live"));
        SpannableStringBuilder body = new SpannableStringBuilder();
        for (Map<String, Object> line : Core.list(state, "lines")) append(body, line);
        lines.setText(body);
        // Posted so the scroll runs after layout has measured the new text; scrolling at once
        // could stop short of the last line.
        scroll.post(new Runnable() {
            @Override public void run() { scroll.fullScroll(View.FOCUS_DOWN); }
        });
    }

    private View row(Map<String, Object> room, final int index) {
        TextView row = new TextView(screen);
        // An unread count above 0 is added after the name and bolds the row; 3 unread in "lobby"
        // reads "lobby  (3)".
        long unread = Core.num(room, "unread");
        String text = Core.str(room, "name");
        row.setText(unread > 0 ? text + "  (" + unread + ")" : text);
        row.setTypeface(null, unread > 0 ? Typeface.BOLD : Typeface.NORMAL);
        row.setTextColor(screen.getColor(R.color.text));
        row.setPadding(16, 16, 16, 16);
        // Tags such as "room_0" key each row by its position.
        row.setTag("room_" + index);
        row.setBackgroundResource(android.R.drawable.list_selector_background);
        row.setOnClickListener(new View.OnClickListener() {
            // Sends the row's position, not its name, so the core must still hold its rows in the
            // order they were drawn.
            @Override public void onClick(View v) { verb("show", "", index); }
        });
        return row;
    }

    /** Turns one of the core's lines into what belongs in the log: an action
     *  italic, a line without a speaker dimmed behind a dash, otherwise the speaker
     *  bold and then the words plain. */
    private void append(SpannableStringBuilder out, Map<String, Object> line) {
        String kind = Core.str(line, "kind");
        String who = Core.str(line, "who");
        // Spans start here, so each style covers only this line's text, not what earlier lines
        // appended.
        int start = out.length();
        if ("action".equals(kind)) {
            // Who "kit" and text "waves" give "* kit waves", all of it italic.
            out.append("* ").append(who).append(' ').append(Core.str(line, "text"));
            out.setSpan(new StyleSpan(android.graphics.Typeface.ITALIC), start, out.length(),
                    Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        } else if (who.isEmpty()) {
            // The dash and the text are both dimmed to the secondary colour.
            out.append("— ").append(Core.str(line, "text"));
            out.setSpan(new ForegroundColorSpan(screen.getColor(R.color.text_secondary)),
                    start, out.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        } else {
            // Bold covers the speaker alone; the two spaces and the words are appended after the
            // span's end, and EXCLUSIVE_EXCLUSIVE keeps the bold from growing onto them.
            out.append(who);
            out.setSpan(new StyleSpan(android.graphics.Typeface.BOLD), start, out.length(),
                    Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            out.append("  ").append(Core.str(line, "text"));
        }
        // Every line ends in a newline, so the log's text also ends with one.
        out.append('\n');
    }
}
