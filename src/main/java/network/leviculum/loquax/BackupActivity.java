/*
 * Builds a scrolling form in code where the user types a passphrase twice. The user can then save
 * the sealed backup line to a chosen text document or show it as a code image and text with a
 * print button. seal() checks the two fields and calls Core.backup, keeping the resulting map in
 * sealed. Both buttons call seal() first, and onActivityResult(), showPaper() and the print
 * adapter all read from that map. The Paper adapter lays out a single PDF page sized to the chosen
 * paper, holding the heading, the code image and the line wrapped into fixed-width rows.
 */
package network.leviculum.loquax;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.pdf.PdfDocument;
import android.net.Uri;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.ParcelFileDescriptor;
import android.print.PageRange;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintDocumentInfo;
import android.print.PrintManager;
import android.text.InputType;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Map;

/**
 * The account, and how not to lose it.
 *
 * The kit is sealed with a passphrase and either saved as a text file or
 * shown on paper for printing.
 */
public class BackupActivity extends Activity {

    /**
     * SAVE matches the document request to its result in onActivityResult(); MIN_PASSPHRASE counts
     * characters and is also passed into the too-short message.
     */
    private static final int SAVE = 1;
    static final int MIN_PASSPHRASE = 8;

    private EditText passphrase;
    private EditText again;
    /**
     * paper is emptied and refilled by each showPaper(); said carries validation errors, sealing
     * errors and the save outcome.
     */
    private android.widget.LinearLayout paper;
    private TextView said;

    // Kept with its passphrase, so the same passphrase is not sealed again.
    private Map<String, Object> sealed;

    @Override
    protected void onCreate(Bundle saved) {
        super.onCreate(saved);

        ScrollView scroller = new ScrollView(this);
        scroller.setFitsSystemWindows(true);
        scroller.setBackgroundColor(getColor(R.color.background));

        LinearLayout screen = new LinearLayout(this);
        screen.setOrientation(LinearLayout.VERTICAL);
        screen.setPadding(dp(24), dp(24), dp(24), dp(24));

        screen.addView(text(getString(R.string.backup_title), 22, true), matchWrap());
        screen.addView(gap(text(getString(R.string.backup_text), 15, false), 8, 12), matchWrap());

        passphrase = secret(getString(R.string.passphrase));
        screen.addView(passphrase, matchWrap());
        again = secret(getString(R.string.passphrase_again));
        screen.addView(again, matchWrap());

        Button asFile = button(getString(R.string.backup_file));
        asFile.setOnClickListener(v -> {
            // Sealing must succeed before the picker opens, because onActivityResult() writes the
            // line from sealed without sealing again.
            if (!seal()) return;
            // The title is only a suggested name; the user picks where and under what name the
            // document is created.
            startActivityForResult(new Intent(Intent.ACTION_CREATE_DOCUMENT)
                    .addCategory(Intent.CATEGORY_OPENABLE)
                    .setType("text/plain")
                    .putExtra(Intent.EXTRA_TITLE, "loquax-backup.txt"), SAVE);
        });
        screen.addView(asFile, wrap());

        Button onPaper = button(getString(R.string.backup_paper));
        onPaper.setOnClickListener(v -> {
            // Sealing again on every tap means the paper always reflects what the fields hold now.
            if (seal()) showPaper();
        });
        screen.addView(onPaper, wrap());

        said = text("", 15, false);
        screen.addView(gap(said, 12, 0), matchWrap());

        paper = new android.widget.LinearLayout(this);
        paper.setOrientation(android.widget.LinearLayout.VERTICAL);
        screen.addView(paper, matchWrap());

        scroller.addView(screen);
        setContentView(scroller);
    }

    // False with the reason already in said.
    private boolean seal() {
        String secret = passphrase.getText().toString();
        // Length is checked before the two fields are compared; example: "abc" is refused as
        // shorter than 8 even if both fields match. said is cleared only once both checks pass.
        if (secret.length() < MIN_PASSPHRASE) {
            said.setText(getString(R.string.passphrase_short, MIN_PASSPHRASE));
            return false;
        }
        if (!secret.equals(again.getText().toString())) {
            said.setText(R.string.passphrase_differs);
            return false;
        }
        said.setText("");
        // The same passphrase reuses the previous kit without calling Core.backup again, so saving
        // and printing in one visit give the same line.
        if (sealed != null && secret.equals(sealed.get("passphrase"))) return true;
        Map<String, Object> kit = Core.backup(secret);
        // An empty line counts as failure, and the map's error entry is shown instead.
        if (Core.str(kit, "line").isEmpty()) {
            said.setText(Core.str(kit, "error"));
            return false;
        }
        // The passphrase is stored in the kit itself so the check above can compare against it.
        kit.put("passphrase", secret);
        sealed = kit;
        return true;
    }

    @Override
    protected void onActivityResult(int request, int result, Intent back) {
        // Other request codes, a cancelled picker or a result without a URI write nothing.
        if (request != SAVE || result != RESULT_OK || back == null || back.getData() == null) return;
        Uri uri = back.getData();
        try (OutputStream out = getContentResolver().openOutputStream(uri)) {
            // A null stream is turned into an IOException carrying the URI, so it reaches the same
            // message as a failed write.
            if (out == null) throw new IOException(uri.toString());
            out.write(fileText().getBytes(StandardCharsets.UTF_8));
            said.setText(R.string.backup_saved);
        } catch (IOException | RuntimeException e) {
            said.setText(getString(R.string.backup_not_saved, e.getMessage()));
        }
    }

    /**
     * The file holds the heading, a blank line, the sealed line and a final newline, and is
     * written as UTF-8.
     */
    private String fileText() {
        return getString(R.string.backup_file_head) + "\n\n"
                + Core.str(sealed, "line") + "\n";
    }

    // --- Paper ---
    // The sealed kit as a code and a line, with a printable page of both.

    private void showPaper() {
        // Clearing first keeps repeated taps from stacking old codes and buttons.
        paper.removeAllViews();

        ImageView view = QrCode.view(this, sealed, dp(280), getString(R.string.backup_paper));
        // When no image comes back, the paper still shows the selectable line and the print
        // button.
        if (view != null) {
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(dp(280), dp(280));
            params.gravity = Gravity.CENTER_HORIZONTAL;
            params.topMargin = dp(16);
            paper.addView(view, params);
        }

        TextView line = text(Core.str(sealed, "line"), 12, false);
        line.setTypeface(android.graphics.Typeface.MONOSPACE);
        line.setTextIsSelectable(true);
        paper.addView(gap(line, 8, 8), matchWrap());

        Button print = button(getString(R.string.print));
        // Printing draws a fresh bitmap from the kit's qr and qr_size entries; Paper copes with a
        // null bitmap by leaving the space blank.
        print.setOnClickListener(v -> getSystemService(PrintManager.class).print(
                "Loquax",
                new Paper(this, QrCode.bitmap(sealed.get("qr"),
                        (int) Core.num(sealed, "qr_size"), 600),
                        Core.str(sealed, "line"),
                        getString(R.string.backup_paper_head)),
                null));
        paper.addView(print, wrap());
    }

    private EditText secret(String hint) {
        EditText field = new EditText(this);
        // A password field with autofill turned off, so the passphrase is masked and not offered
        // to autofill services.
        field.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        field.setHint(hint);
        field.setImportantForAutofill(View.IMPORTANT_FOR_AUTOFILL_NO);
        return field;
    }

    private Button button(String label) {
        Button button = new Button(this);
        button.setText(label);
        button.setAllCaps(false);
        return button;
    }

    private TextView text(String content, float sp, boolean strong) {
        TextView view = new TextView(this);
        view.setText(content);
        view.setTextSize(sp);
        view.setTextColor(getColor(R.color.text));
        if (strong) view.setTypeface(android.graphics.Typeface.DEFAULT_BOLD);
        return view;
    }

    private <V extends View> V gap(V view, int topDp, int bottomDp) {
        // Only top and bottom padding are replaced; left and right padding stay as they were.
        view.setPadding(view.getPaddingLeft(), dp(topDp), view.getPaddingRight(), dp(bottomDp));
        return view;
    }

    private static LinearLayout.LayoutParams matchWrap() {
        return new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    private LinearLayout.LayoutParams wrap() {
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // The 8dp top margin spaces each button from the view above it.
        params.topMargin = dp(8);
        return params;
    }

    private int dp(int value) {
        // Rounds to whole pixels; example: 24dp at density 2.625 is 63 pixels.
        return Math.round(value * getResources().getDisplayMetrics().density);
    }

    /** One page: the head, the code, its line. */
    private static final class Paper extends PrintDocumentAdapter {

        private final Context context;
        private final Bitmap code;
        private final String line;
        private final String head;
        /**
         * Set in onLayout() and read in onWrite(); while it is null the page falls back to A4.
         */
        private PrintAttributes attributes;

        Paper(Context context, Bitmap code, String line, String head) {
            this.context = context;
            this.code = code;
            this.line = line;
            this.head = head;
        }

        @Override
        public void onLayout(PrintAttributes old, PrintAttributes next,
                             CancellationSignal cancel, LayoutResultCallback done, Bundle extras) {
            // Always one page, and the layout is reported as changed each time.
            attributes = next;
            done.onLayoutFinished(new PrintDocumentInfo.Builder("loquax-backup.pdf")
                    .setContentType(PrintDocumentInfo.CONTENT_TYPE_DOCUMENT)
                    .setPageCount(1).build(), true);
        }

        @Override
        public void onWrite(PageRange[] pages, ParcelFileDescriptor dest,
                            CancellationSignal cancel, WriteResultCallback done) {
            PrintAttributes.MediaSize size = attributes != null && attributes.getMediaSize() != null
                    ? attributes.getMediaSize() : PrintAttributes.MediaSize.ISO_A4;
            // Mils are thousandths of an inch and PDF points are 72 per inch, rounded down;
            // example: A4 at 8268 x 11693 mils gives 595 x 841 points.
            int width = size.getWidthMils() * 72 / 1000;
            int height = size.getHeightMils() * 72 / 1000;

            PdfDocument document = new PdfDocument();
            PdfDocument.Page page = document.startPage(new PdfDocument.PageInfo.Builder(width, height, 1).create());
            Canvas canvas = page.getCanvas();
            Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

            // y is a text baseline in points, starting 62 from the top; heading lines sit 20 apart
            // at a 48-point left margin.
            float y = 62;
            paint.setTextSize(14);
            for (String part : head.split("\n")) {
                canvas.drawText(part, 48, y, paint);
                y += 20;
            }

            // The code is a square of at most 320 points that keeps 48 points clear on each side,
            // centred, 12 below the last heading baseline. Example: A4 width 595 gives min(499,
            // 320) = 320 and a left edge at 137. y moves past the square even when there is no
            // code, leaving the space blank.
            int qr = Math.min(width - 96, 320);
            if (code != null) {
                int left = (width - qr) / 2;
                canvas.drawBitmap(code, null,
                        new android.graphics.Rect(left, (int) y + 12, left + qr, (int) y + 12 + qr), null);
            }
            y += qr + 40;

            // Wrapped by hand, so the whole line is on the page.
            paint.setTypeface(android.graphics.Typeface.MONOSPACE);
            paint.setTextSize(9);
            // Rows of 64 characters, 13 points apart, in 9-point monospace; example: a
            // 150-character line becomes rows 0–63, 64–127 and 128–149.
            int per = 64;
            for (int at = 0; at < line.length(); at += per) {
                canvas.drawText(line.substring(at, Math.min(line.length(), at + per)), 48, y, paint);
                y += 13;
            }

            document.finishPage(page);
            // The document is closed in finally whether writing succeeds or fails, and success is
            // reported for all pages.
            try (FileOutputStream out = new FileOutputStream(dest.getFileDescriptor())) {
                document.writeTo(out);
                done.onWriteFinished(new PageRange[]{PageRange.ALL_PAGES});
            } catch (IOException e) {
                done.onWriteFailed(e.getMessage());
            } finally {
                document.close();
            }
        }
    }
}
