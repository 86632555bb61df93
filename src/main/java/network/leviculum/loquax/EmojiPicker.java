/*
 * Builds a bottom-sheet dialog for choosing an emoji, with a search field, a row of recent emoji
 * when there are any, a scrollable row of category tabs and an eight-column grid. The grid always
 * reads the shared list shown: select refills it with one category's entries, filter refills it
 * with search results, and both then notify the Cells adapter. Every selection path (a recent
 * cell, a grid cell or a tone variant) ends in pick, which dismisses the dialog before handing the
 * emoji to the listener. Callers go through show, which builds the picker first and only then
 * sizes and places the dialog window.
 */
package network.leviculum.loquax;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

/**
 * The emoji sheet, shown as a dialog at the bottom of the screen.
 */
final class EmojiPicker {
    /**
     * Receives the chosen emoji text once the dialog has been dismissed.
     */
    interface Listener {
        void picked(String emoji);
    }

    /** Cells per row. */
    private static final int COLUMNS = 8;

    /** One glyph per category tab, in table order. */
    private static final String[] TAB_ICONS = {
            "😀", "👋", "🐻", "🍔", "🚗", "⚽", "💡", "🔣", "🏁",
    };

    /** Category names, used as the content descriptions of the tabs. */
    private static final int[] TAB_NAMES = {
            R.string.emoji_smileys,
            R.string.emoji_people,
            R.string.emoji_animals,
            R.string.emoji_food,
            R.string.emoji_travel,
            R.string.emoji_activities,
            R.string.emoji_objects,
            R.string.emoji_symbols,
            R.string.emoji_flags,
    };

    private final Activity activity;
    private final Listener listener;
    private final Dialog dialog;
    /**
     * Categories loaded once, in the same order as TAB_ICONS and TAB_NAMES; a category past the
     * end of those arrays falls back to its key as the tab glyph.
     */
    private final List<Emoji.Category> table;
    /**
     * The entries the grid displays right now; grid click positions index straight into this list,
     * so it must only change together with notifyDataSetChanged.
     */
    private final List<Emoji.Entry> shown = new ArrayList<>();
    /**
     * One view per table category, in table order, lit or dimmed by select and filter.
     */
    private final List<TextView> tabs = new ArrayList<>();
    private final Cells cells = new Cells();
    /**
     * Read once per picker from the default locale; it picks the German or the English name as
     * each grid cell's content description.
     */
    private final boolean german = "de".equals(Locale.getDefault().getLanguage());
    /**
     * The last tab chosen, which filter returns to when the query becomes blank.
     */
    private int category;

    /**
     * The table must be loaded before content() because the tabs are built from it, and select(0)
     * runs last because it needs the tabs and the adapter in place.
     */
    private EmojiPicker(Activity activity, Listener listener) {
        this.activity = activity;
        this.listener = listener;
        this.table = Emoji.table(activity);
        dialog = new Dialog(activity);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(content());
        select(0);
    }

    static void show(Activity activity, Listener listener) {
        EmojiPicker picker = new EmojiPicker(activity, listener);
        picker.dialog.show();
        Window window = picker.dialog.getWindow();
        if (window != null) {
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            // With bottom gravity and the layout below, the window becomes a full-width sheet 55%
            // of the display height, e.g. 1100 px on a 2000 px display; these settings are skipped
            // when getWindow() returns null.
            window.setGravity(Gravity.BOTTOM);
            // A share of the screen height.
            window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT,
                    Math.round(activity.getResources().getDisplayMetrics().heightPixels * 0.55f));
            // Lets the window resize when the keyboard opens for the search field.
            window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        }
    }

    /**
     * Converts density-independent units to whole pixels, e.g. 20 at density 2.75 gives 55.
     */
    private int dp(float value) {
        return Math.round(value * activity.getResources().getDisplayMetrics().density);
    }

    private View content() {
        LinearLayout layout = new LinearLayout(activity);
        layout.setOrientation(LinearLayout.VERTICAL);
        GradientDrawable sheet = new GradientDrawable();
        // Radius in pixels; the radii array takes an x and y value per corner, starting top-left
        // and going clockwise, so the last four zeros square off the bottom.
        float round = dp(20);
        // Only the top corners rounded.
        sheet.setCornerRadii(new float[]{round, round, round, round, 0, 0, 0, 0});
        sheet.setColor(activity.getColor(R.color.background));
        layout.setBackground(sheet);
        // Bottom padding stays 0 so the grid runs to the sheet's lower edge.
        layout.setPadding(dp(8), dp(12), dp(8), 0);

        EditText search = new EditText(activity);
        search.setHint(R.string.emoji_search);
        search.setSingleLine(true);
        search.setTextColor(activity.getColor(R.color.text));
        search.setHintTextColor(activity.getColor(R.color.text_secondary));
        search.setBackgroundResource(R.drawable.compose_pill);
        search.setPadding(dp(16), dp(10), dp(16), dp(10));
        search.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence text, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence text, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable editable) {
                // Every edit reruns filter with the whole text, and a blank text brings back the
                // selected category.
                filter(editable.toString());
            }
        });
        layout.addView(search, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        // When Core has no recent emoji, neither the label nor the row is added.
        List<String> recent = Core.recents();
        if (!recent.isEmpty()) {
            HorizontalScrollView scroll = new HorizontalScrollView(activity);
            scroll.setHorizontalScrollBarEnabled(false);
            LinearLayout row = new LinearLayout(activity);
            for (String emoji : recent) {
                TextView cell = cell(emoji);
                cell.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        pick(emoji);
                    }
                });
                row.addView(cell, new LinearLayout.LayoutParams(dp(44), dp(48)));
            }
            scroll.addView(row);
            layout.addView(label(R.string.emoji_recent));
            layout.addView(scroll);
        }

        HorizontalScrollView tabBar = new HorizontalScrollView(activity);
        tabBar.setHorizontalScrollBarEnabled(false);
        LinearLayout tabRow = new LinearLayout(activity);
        for (int index = 0; index < table.size(); index++) {
            // Categories beyond TAB_ICONS show their key as tab text, and those beyond TAB_NAMES
            // get no content description.
            String icon = index < TAB_ICONS.length ? TAB_ICONS[index] : table.get(index).key;
            TextView tab = cell(icon);
            tab.setTextSize(20f);
            if (index < TAB_NAMES.length) {
                tab.setContentDescription(activity.getString(TAB_NAMES[index]));
            }
            // Copied to a final local so that each listener captures its own tab's index.
            final int position = index;
            tab.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Clearing the search fires afterTextChanged, so filter("") first calls select
                    // on the old category; select(position) then switches to the new one.
                    search.setText("");
                    select(position);
                }
            });
            tabs.add(tab);
            tabRow.addView(tab, new LinearLayout.LayoutParams(dp(44), dp(44)));
        }
        tabBar.addView(tabRow);
        layout.addView(tabBar, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        GridView grid = new GridView(activity);
        grid.setNumColumns(COLUMNS);
        grid.setStretchMode(GridView.STRETCH_COLUMN_WIDTH);
        grid.setAdapter(cells);
        grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The position indexes shown, which holds either a category or search results at
                // the moment of the click.
                pick(shown.get(position).text);
            }
        });
        grid.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position,
                                           long id) {
                Emoji.Entry entry = shown.get(position);
                // Entries without variants leave the long press unconsumed.
                if (entry.variants.length == 0) {
                    return false;
                }
                tones(view, entry);
                return true;
            }
        });
        layout.addView(grid, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
        return layout;
    }

    private TextView label(int text) {
        TextView label = new TextView(activity);
        label.setText(text);
        label.setTextSize(13f);
        label.setTextColor(activity.getColor(R.color.text_secondary));
        label.setPadding(dp(8), dp(8), dp(8), 0);
        return label;
    }

    private TextView cell(String emoji) {
        TextView cell = new TextView(activity);
        cell.setText(emoji);
        cell.setTextSize(26f);
        cell.setGravity(Gravity.CENTER);
        cell.setBackgroundResource(android.R.drawable.list_selector_background);
        return cell;
    }

    /**
     * Only the chosen tab is drawn at full opacity; an index past the table leaves the grid empty.
     */
    private void select(int category) {
        this.category = category;
        for (int index = 0; index < tabs.size(); index++) {
            tabs.get(index).setAlpha(index == category ? 1f : 0.45f);
        }
        shown.clear();
        if (category < table.size()) {
            shown.addAll(table.get(category).entries);
        }
        cells.notifyDataSetChanged();
    }

    /**
     * A blank or whitespace-only query returns to the remembered category; otherwise every tab
     * dims and shown holds the search results, while category is kept for later.
     */
    private void filter(String query) {
        if (query.trim().isEmpty()) {
            select(category);
            return;
        }
        for (TextView tab : tabs) {
            tab.setAlpha(0.45f);
        }
        shown.clear();
        shown.addAll(Emoji.search(activity, query));
        cells.notifyDataSetChanged();
    }

    /**
     * Offers the base emoji followed by its variants in a popup row; tapping one dismisses the
     * popup and then goes through pick.
     */
    private void tones(View anchor, Emoji.Entry entry) {
        LinearLayout row = new LinearLayout(activity);
        GradientDrawable back = new GradientDrawable();
        back.setCornerRadius(dp(24));
        back.setColor(activity.getColor(R.color.bar));
        row.setBackground(back);
        row.setPadding(dp(4), dp(4), dp(4), dp(4));
        PopupWindow popup = new PopupWindow(row, ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, true);
        List<String> all = new ArrayList<>();
        all.add(entry.text);
        Collections.addAll(all, entry.variants);
        for (String emoji : all) {
            TextView cell = cell(emoji);
            cell.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    popup.dismiss();
                    pick(emoji);
                }
            });
            row.addView(cell, new LinearLayout.LayoutParams(dp(44), dp(48)));
        }
        // showAsDropDown places the popup below the anchor, so an offset of minus the cell's
        // height moves it up to the cell's top, and the extra 60 dp lifts the row clear above the
        // cell.
        popup.setElevation(dp(6));
        // Shown above the cell.
        popup.showAsDropDown(anchor, 0, -anchor.getHeight() - dp(60));
    }

    /**
     * Dismisses before notifying, so the listener runs with the sheet already closing.
     */
    private void pick(String emoji) {
        dialog.dismiss();
        listener.picked(emoji);
    }

    /**
     * Adapter over shown, using each item's position as its id.
     */
    private final class Cells extends BaseAdapter {
        @Override
        public int getCount() {
            return shown.size();
        }

        @Override
        public Object getItem(int position) {
            return shown.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convert, ViewGroup parent) {
            // Recycled TextViews are reused; otherwise a new cell is made with empty text, which
            // is set just below.
            TextView cell = convert instanceof TextView ? (TextView) convert : cell("");
            Emoji.Entry entry = shown.get(position);
            cell.setText(entry.text);
            cell.setContentDescription(german ? entry.de : entry.en);
            // Keeps each grid row at least 48 dp tall.
            cell.setMinHeight(dp(48));
            return cell;
        }
    }
}
