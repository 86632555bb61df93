package network.leviculum.loquax;

import android.content.Context;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

/**
 * The emoji table behind the picker, read from the asset {@value #ASSET}.
 *
 * <p>The asset is UTF-8 text built from emojibase-data (Unicode/CLDR groups, order and names).
 * Every line with a tab is one entry with four tab-separated fields: the base emoji, its five
 * uniform skin-tone variants separated by spaces (empty when it has none), the English name and
 * the German name. Of the lines without a tab, {@code =key} starts a category and all others are
 * comments. The tab decides, not a leading {@code #}, because the keycap entry starts with one.
 * The categories come in the order of the picker tabs: smileys, people, animals, food, travel,
 * activities, objects, symbols, flags.
 */
final class Emoji {
    private static final String ASSET = "emoji.txt";
    private static final String[] NONE = new String[0];

    /** Loaded on first use and kept for the life of the process. */
    private static List<Category> table;

    private Emoji() {
    }

    static final class Category {
        final String key;
        final List<Entry> entries;

        Category(String key, List<Entry> entries) {
            this.key = key;
            this.entries = entries;
        }
    }

    static final class Entry {
        /** The base glyph, in its Unicode fully-qualified form. */
        final String text;
        /** Skin-tone variants, light to dark; empty when the emoji takes no tone. */
        final String[] variants;
        final String en;
        final String de;

        Entry(String text, String[] variants, String en, String de) {
            this.text = text;
            this.variants = variants;
            this.en = en;
            this.de = de;
        }
    }

    /**
     * Returns the categories in tab order. A missing or unreadable asset gives an empty list, and
     * the next call tries again.
     */
    static synchronized List<Category> table(Context context) {
        if (table == null) {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(
                    context.getAssets().open(ASSET), StandardCharsets.UTF_8))) {
                table = parse(in);
            } catch (IOException e) {
                Log.w("loquax", "emoji table unreadable", e);
                return Collections.emptyList();
            }
        }
        return table;
    }

    /**
     * Entries from all categories whose English or German name contains the trimmed query,
     * ignoring case. Names with a word starting with the query come first, each group in table
     * order. A blank query gives no entries.
     */
    static List<Entry> search(Context context, String query) {
        String needle = query.trim().toLowerCase(Locale.ROOT);
        List<Entry> words = new ArrayList<>();
        List<Entry> inside = new ArrayList<>();
        if (needle.isEmpty()) return words;
        for (Category category : table(context)) {
            for (Entry entry : category.entries) {
                int en = rank(entry.en, needle);
                int de = rank(entry.de, needle);
                if (en == 2 || de == 2) {
                    words.add(entry);
                } else if (en == 1 || de == 1) {
                    inside.add(entry);
                }
            }
        }
        words.addAll(inside);
        return words;
    }

    /** 2 when a word of the name starts with the needle, 1 for any other match, else 0. */
    private static int rank(String name, String needle) {
        String hay = name.toLowerCase(Locale.ROOT);
        int at = hay.indexOf(needle);
        if (at < 0) return 0;
        for (; at >= 0; at = hay.indexOf(needle, at + 1)) {
            if (at == 0 || !Character.isLetterOrDigit(hay.charAt(at - 1))) return 2;
        }
        return 1;
    }

    private static List<Category> parse(BufferedReader in) throws IOException {
        List<Category> categories = new ArrayList<>();
        List<Entry> entries = null;
        String line;
        while ((line = in.readLine()) != null) {
            if (line.indexOf('\t') < 0) {
                if (line.startsWith("=")) {
                    entries = new ArrayList<>();
                    categories.add(new Category(line.substring(1),
                            Collections.unmodifiableList(entries)));
                }
                continue;
            }
            String[] fields = line.split("\t", -1);
            // Lines before the first header or with missing fields are skipped.
            if (entries == null || fields.length < 4) continue;
            String[] variants = fields[1].isEmpty() ? NONE : fields[1].split(" ");
            entries.add(new Entry(fields[0], variants, fields[2], fields[3]));
        }
        return Collections.unmodifiableList(categories);
    }
}
