/*
 * Builds the browse tab in code: an address bar with back and menu buttons, a scroll area holding
 * tappable rows above a monospace page of styled text, and a footer with a status line and
 * page-scroll buttons. Every user action goes through verb, which hands it to Core.browse and then
 * redraws the whole pane from Core.browseScreen. Layout changes measure how many monospace cells
 * fit and report them to Core.browseSize, caching the last grid in cols and lines. Each read of
 * the screen first passes on clipboard text or a file, and a screen that is no longer open is
 * reported to the Host.
 */
package network.leviculum.loquax;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.BackgroundColorSpan;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.text.style.UnderlineSpan;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Map;

/**
 * The browse tab, drawing the screen Core lays out and passing the user's actions back to it.
 */
final class BrowsePane {

    /**
     * Called by draw when Core's browse screen is no longer open, so the owner can move away from
     * this tab.
     */
    interface Host {
        void left();
    }

    private final Activity screen;
    private final Host host;
    private final ImageButton back;
    private final EditText address;
    private final TextView status;
    private final TextView page;
    private final LinearLayout rows;

    /**
     * Last grid sent through Core.browseSize; size() compares against these so an unchanged layout
     * neither resends nor redraws.
     */
    private int cols;
    private int lines;

    BrowsePane(Activity screen, Host host) {
        this.screen = screen;
        this.host = host;
        // The pane_browse frame must already be in the activity's current content view, since
        // every view of the pane is added under it.
        FrameLayout parent = screen.findViewById(R.id.pane_browse);
        LinearLayout root = new LinearLayout(screen);
        root.setOrientation(LinearLayout.VERTICAL);
        parent.addView(root, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));

        LinearLayout bar = new LinearLayout(screen);
        bar.setGravity(Gravity.CENTER_VERTICAL);
        back = new ImageButton(screen);
        back.setBackground(null);
        back.setImageDrawable(new Glyph(Glyph.Kind.BACK, screen.getColor(R.color.text)));
        back.setContentDescription(screen.getString(R.string.back));
        back.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View x) {
                verb("back", "", "");
            }
        });
        bar.addView(back);

        address = new EditText(screen);
        address.setSingleLine(true);
        address.setTypeface(Typeface.MONOSPACE);
        address.setImeOptions(EditorInfo.IME_ACTION_GO);
        address.setTag("address");
        // Every editor action is consumed and sends the typed text as "go"; a hardware Enter
        // sends it on key-down only.
        address.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override public boolean onEditorAction(TextView x, int action, KeyEvent e) {
                if (e != null && e.getAction() != KeyEvent.ACTION_DOWN) return true;
                verb("go", "", x.getText().toString());
                return true;
            }
        });
        // Zero width with weight 1 lets the address field take all the width the back and menu
        // buttons leave.
        bar.addView(address, new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1));

        Button menu = new Button(screen);
        menu.setText("\u2630");
        menu.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View x) {
                verb("places", "", "");
            }
        });
        bar.addView(menu);
        root.addView(bar);

        ScrollView scroll = new ScrollView(screen);
        LinearLayout body = new LinearLayout(screen);
        body.setOrientation(LinearLayout.VERTICAL);
        rows = new LinearLayout(screen);
        rows.setOrientation(LinearLayout.VERTICAL);
        body.addView(rows);
        page = new TextView(screen);
        page.setTypeface(Typeface.MONOSPACE);
        page.setTextSize(13);
        page.setTextColor(screen.getColor(R.color.text));
        // Needed for the ClickableSpans that append puts on linked and field runs to respond to
        // taps.
        page.setMovementMethod(LinkMovementMethod.getInstance());
        page.setTag("page");
        body.addView(page);
        scroll.addView(body);
        // Height 0 with weight 1 gives the scroll view all space between bar and footer; size()
        // reads this scroll view's height to count visible lines.
        root.addView(scroll, new LinearLayout.LayoutParams(MATCH_PARENT, 0, 1));

        LinearLayout foot = new LinearLayout(screen);
        foot.setGravity(Gravity.CENTER_VERTICAL);
        status = new TextView(screen);
        status.setTextColor(screen.getColor(R.color.text_secondary));
        foot.addView(status, new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1));
        foot.addView(scrollButton("\u25b2", "pageup"));
        foot.addView(scrollButton("\u25bc", "pagedown"));
        root.addView(foot);

        // Every relayout of the page, including the first, calls size(), which returns early
        // unless the grid actually changed.
        page.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override public void onLayoutChange(View v, int l, int t, int r, int b,
                                                 int ol, int ot, int or, int ob) {
                size();
            }
        });
    }

    /**
     * A footer button that sends the scroll verb with "pageup" or "pagedown" as its value.
     */
    private Button scrollButton(String label, final String action) {
        Button b = new Button(screen);
        b.setText(label);
        b.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View x) {
                verb("scroll", "", action);
            }
        });
        return b;
    }

    /** reloads the screen each time the tab is shown */
    void show() {
        // Going through verb means a toast returned by Core for the tab action is shown before the
        // redraw.
        verb("tab", "", "");
    }

    /** handles the back key; false when the browser has nothing to go back to */
    boolean back() {
        // handOver runs before the check, so pending copy text or a file is passed on even when
        // back then returns false.
        Map<String, Object> s = Core.browseScreen();
        handOver(s);
        if (!Core.bool(s, "back")) return false;
        verb("back", "", "");
        return true;
    }

    /** tells Core how many columns and lines fit the visible page */
    private void size() {
        // The width of "M" in the monospace paint is one cell; e.g. a page 1080 pixels wide
        // without padding and an "M" 24 pixels wide gives 45 columns.
        float cw = page.getPaint().measureText("M");
        int width = page.getWidth() - page.getPaddingLeft() - page.getPaddingRight();
        // Lines are counted from the scroll view's height, the visible window, not the page's own
        // height, which grows with its text.
        View wrap = (View) page.getParent().getParent();
        int nc = cw > 0 ? (int) (width / cw) : 0;
        int nl = page.getLineHeight() > 0 ? wrap.getHeight() / page.getLineHeight() : 0;
        // A zero count (before the first layout or with no measured font) or an unchanged grid
        // stops here, so Core only hears of real changes.
        if (nc <= 0 || nl <= 0 || (nc == cols && nl == lines)) return;
        cols = nc;
        lines = nl;
        // The screen is read and drawn again at once so the page follows the new size.
        Core.browseSize(cols, lines);
        draw();
    }

    /**
     * Core.browse handles the action; a non-null string it returns is shown as a short toast, and
     * the pane is always redrawn afterwards.
     */
    private void verb(String action, String node, String value) {
        String toast = Core.browse(action, node, value);
        if (toast != null) Toast.makeText(screen, toast, Toast.LENGTH_SHORT).show();
        draw();
    }

    /**
     * The rows list and the page text are cleared and rebuilt from Core.browseScreen on every
     * call, not updated in place.
     */
    void draw() {
        Map<String, Object> s = Core.browseScreen();
        handOver(s);
        // handOver has already run, so a copy or file still goes out even when the host is then
        // told the browser has closed.
        if (!Core.bool(s, "open")) {
            host.left();
            return;
        }
        back.setVisibility(Core.bool(s, "back") ? View.VISIBLE : View.GONE);
        // Left alone while focused so a redraw does not overwrite what the user is typing.
        if (!address.hasFocus()) address.setText(Core.str(s, "address"));
        address.setHint(Core.str(s, "address_hint"));
        status.setText(Core.str(s, "status"));
        // This field is separate from the string verb gets from Core.browse, so one action can
        // show two toasts.
        String toast = Core.str(s, "toast");
        if (!toast.isEmpty()) Toast.makeText(screen, toast, Toast.LENGTH_SHORT).show();

        rows.removeAllViews();
        String sheet = Core.str(s, "sheet");
        if (!sheet.isEmpty()) {
            TextView head = new TextView(screen);
            head.setText(sheet);
            head.setTypeface(null, Typeface.BOLD);
            head.setPadding(16, 16, 16, 8);
            rows.addView(head);
        }
        for (Map<String, Object> r : Core.list(s, "rows")) rows.addView(row(r));
        SpannableStringBuilder text = new SpannableStringBuilder();
        // Each line is a list of styled runs; a newline follows every line, the last included, so
        // the page text ends with one.
        for (Map<String, Object> line : Core.list(s, "lines")) {
            for (Map<String, Object> run : Core.list(line, "runs")) append(text, run);
            text.append('\n');
        }
        page.setText(text);
    }

    /** passes on what the screen does not show: copied text to the clipboard, files to another app */
    private void handOver(Map<String, Object> s) {
        // Non-empty copy text replaces the primary clip under the label NomadNet; without a
        // clipboard service it is dropped.
        String copy = Core.str(s, "copy");
        if (!copy.isEmpty()) {
            ClipboardManager clip = screen.getSystemService(ClipboardManager.class);
            if (clip != null) clip.setPrimaryClip(ClipData.newPlainText("NomadNet", copy));
        }
        String path = Core.str(s, "file");
        if (path.isEmpty()) return;
        // A null Uri means the path cannot be offered to other apps, so only a toast is shown.
        Uri uri = FilesProvider.uri(screen, path);
        if (uri == null) {
            Toast.makeText(screen, R.string.file_unreadable, Toast.LENGTH_SHORT).show();
            return;
        }
        String name = Core.str(s, "file_name");
        String type = FilesProvider.type(name);
        Intent send = new Intent(Intent.ACTION_SEND)
                .setType(type)
                .putExtra(Intent.EXTRA_STREAM, uri)
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        send.setClipData(ClipData.newRawUri(name, uri));
        // Both intents carry the read grant so the receiving app can open the Uri; the chooser is
        // used only when no app can view the file.
        Intent offer = Intent.createChooser(send, name).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        Intent view = new Intent(Intent.ACTION_VIEW).setDataAndType(uri, type)
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        // Viewing is tried first, then the share chooser, then a toast; each fallback runs only on
        // ActivityNotFoundException.
        try {
            screen.startActivity(view);
        } catch (ActivityNotFoundException e) {
            try {
                screen.startActivity(offer);
            } catch (ActivityNotFoundException again) {
                Toast.makeText(screen, R.string.file_no_app, Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Heading rows are bold, item rows are tappable and activate their node, and every other kind
     * is drawn in the secondary color and ignores taps.
     */
    private View row(Map<String, Object> r) {
        TextView label = new TextView(screen);
        label.setText(Core.str(r, "text"));
        label.setPadding(16, 12, 16, 12);
        String kind = Core.str(r, "kind");
        final String node = Core.str(r, "node");
        if ("heading".equals(kind)) {
            label.setTypeface(null, Typeface.BOLD);
        } else if ("item".equals(kind)) {
            label.setTag(node);
            label.setBackgroundResource(android.R.drawable.list_selector_background);
            label.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View x) {
                    verb("activate", node, "");
                }
            });
        } else {
            label.setTextColor(screen.getColor(R.color.text_secondary));
        }
        return label;
    }

    /** a color given as "#RRGGBB"; anything else is no color */
    private static Integer ink(String value) {
        // Only seven-character values starting with "#" reach parseColor; e.g. "#FF8000" gives
        // opaque orange, while "#GG0000" makes parseColor throw and yields null.
        if (value.length() != 7 || value.charAt(0) != '#') return null;
        try {
            return Color.parseColor(value);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    /**
     * One run's text is appended and only its own range gets spans; EXCLUSIVE_EXCLUSIVE keeps
     * later runs from taking on its styling.
     */
    private void append(SpannableStringBuilder text, Map<String, Object> run) {
        int start = text.length();
        text.append(Core.str(run, "text"));
        int end = text.length();
        // Reverse swaps which field feeds each color; e.g. fg "#FFFFFF" and bg "#000000" with
        // reverse draw black text on a white background.
        boolean swap = Core.bool(run, "reverse");
        Integer fg = ink(Core.str(run, swap ? "bg" : "fg"));
        Integer bg = ink(Core.str(run, swap ? "fg" : "bg"));
        if (fg != null) text.setSpan(new ForegroundColorSpan(fg), start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        if (bg != null) text.setSpan(new BackgroundColorSpan(bg), start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        // Bold and italic are OR-ed into one style, so a run with both gets a single BOLD_ITALIC
        // span.
        int style = (Core.bool(run, "bold") ? Typeface.BOLD : 0)
                | (Core.bool(run, "italic") ? Typeface.ITALIC : 0);
        if (style != 0) text.setSpan(new StyleSpan(style), start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        if (Core.bool(run, "underline")) {
            text.setSpan(new UnderlineSpan(), start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        final String node = Core.str(run, "node");
        if (!node.isEmpty()) {
            text.setSpan(new ClickableSpan() {
                @Override public void onClick(View x) {
                    // Nodes starting with "field_" are form inputs and open a dialog; every other
                    // node is activated directly.
                    if (node.startsWith("field_")) {
                        fill(node);
                    } else {
                        verb("activate", node, "");
                    }
                }
                // Left empty so the span does not apply the default link color and underline,
                // leaving only the run's own styling.
                @Override public void updateDrawState(TextPaint paint) {}
            }, start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
    }

    /** activates a form field and asks for its value in a dialog */
    private void fill(final String node) {
        // The field is activated before the dialog opens; its value is sent as fill only on OK,
        // and Cancel sends nothing more.
        verb("activate", node, "");
        final EditText input = new EditText(screen);
        input.setSingleLine(true);
        new AlertDialog.Builder(screen).setView(input)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override public void onClick(DialogInterface d, int w) {
                        verb("fill", node, input.getText().toString());
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }
}
