package network.leviculum.loquax;

import android.view.View;
import android.widget.TextView;

import java.util.Locale;

/**
 * Presentation mappings shared by several screens: timestamps, previews,
 * delivery state words and the transient status line.
 */
final class Ui {
    private Ui() {}

    /**
     * Whole days between two unix-second instants — calendar days, not
     * elapsedMillis/86400000, so the separator lands at midnight.
     */
    static int daysBetween(long aSecs, long bSecs) {
        // Steps a forward one calendar day at a time until it reaches b's year and day. If a is
        // already on or after b's day, the result is 0.
        java.util.Calendar a = java.util.Calendar.getInstance();
        a.setTimeInMillis(aSecs * 1000L);
        java.util.Calendar b = java.util.Calendar.getInstance();
        b.setTimeInMillis(bSecs * 1000L);
        int days = 0;
        while (a.get(java.util.Calendar.YEAR) < b.get(java.util.Calendar.YEAR)
                || (a.get(java.util.Calendar.DAY_OF_YEAR) < b.get(java.util.Calendar.DAY_OF_YEAR)
                    && a.get(java.util.Calendar.YEAR) == b.get(java.util.Calendar.YEAR))) {
            a.add(java.util.Calendar.DAY_OF_YEAR, 1);
            days++;
            // The result therefore never exceeds 8, and anything older also reads as 8. listTime
            // only asks whether it is under 7.
            if (days > 7) break; // counting stops past a week
        }
        return days;
    }

    /** Micro-degrees, not doubles — kept integral in JSON so parsing stays exact. */
    static String place(long latMicro, long lonMicro) {
        // The hemisphere comes from the sign and the figure from the magnitude, so latMicro
        // -33868800 gives "33.87° S". The decimal mark follows the default locale.
        return String.format(Locale.getDefault(), "%.2f° %s, %.2f° %s",
                Math.abs(latMicro) / 1e6, latMicro < 0 ? "S" : "N",
                Math.abs(lonMicro) / 1e6, lonMicro < 0 ? "W" : "E");
    }

    /** A message's time of day. Callers must substitute a receive-time fallback
     *  for the 0 sentinel a sender-less delivery carries. */
    static String clock(long unix) {
        // The value is in unix seconds, while Date takes milliseconds.
        return java.text.DateFormat.getTimeInstance(java.text.DateFormat.SHORT)
                .format(new java.util.Date(unix * 1000L));
    }

    /**
     * Relative age as its own short phrase — "3 min ago", or null
     * past an hour (where a time of day is what's wanted). The fine-grained
     * companion to {@link #listTime}.
     */
    static String ago(android.content.Context c, long unix, long now) {
        long d = now - unix;
        // A future instant (negative d) and anything an hour or older both yield null. Otherwise d
        // = 150 gives "2" minutes, since the division rounds down.
        if (d < 0 || d >= 3600) return null;
        return d < 60 ? c.getString(R.string.just_now)
                : c.getString(R.string.minutes_ago, (int) (d / 60));
    }

    /**
     * How long ago, rounded coarser the further it is: "Now" inside a minute,
     * "5 min"/"2 hrs" inside a day, then "1 day"/"3 days" — never a clock time.
     * A message list wants {@link #listTime}.
     */
    static String age(android.content.Context c, long unix, long now) {
        // A timestamp ahead of now is clamped to 0 and reads as "Now". Each step rounds down, so
        // 7199 s still reads as 1 hour.
        long d = Math.max(0, now - unix);
        if (d < 60) return c.getString(R.string.just_now);
        if (d < 3600) return c.getString(R.string.minutes_ago, (int) (d / 60));
        if (d < 86400) return c.getString(R.string.hours_ago, (int) (d / 3600));
        return c.getString(R.string.days_ago, (int) (d / 86400));
    }

    /**
     * A chat-list timestamp that loses its precision smoothly: "Now" inside a
     * minute, "5 min"/"2 hr" inside a day, then the weekday, then the date.
     * No leap from "2 hr" to a clock reading.
     */
    static String listTime(android.content.Context c, long unix, long now) {
        // A zero or negative time means there is no time, and nothing is shown.
        if (unix <= 0) return "";
        long d = now - unix;
        // Unlike age(), a future timestamp is not clamped here. Its negative d also lands in this
        // branch as "Now".
        if (d < 60) return c.getString(R.string.just_now);
        if (d < 3600) return c.getString(R.string.minutes_ago, (int) (d / 60));
        if (d < 86400) return c.getString(R.string.list_hours, (int) (d / 3600));
        java.util.Date when = new java.util.Date(unix * 1000L);
        // Past 24 hours but under 7 calendar days, the weekday is shown. The cap of 8 in
        // daysBetween still fails this test.
        if (daysBetween(unix, now) < 7)
            return new java.text.SimpleDateFormat("EEE", Locale.getDefault()).format(when);
        java.util.Calendar wc = java.util.Calendar.getInstance();
        wc.setTime(when);
        java.util.Calendar nc = java.util.Calendar.getInstance();
        nc.setTimeInMillis(now * 1000L);
        // This year: day and month in the device's own pattern for the locale —
        // no hard-coded field order. Older: the short full date.
        return wc.get(java.util.Calendar.YEAR) == nc.get(java.util.Calendar.YEAR)
                ? new java.text.SimpleDateFormat(
                        android.text.format.DateFormat.getBestDateTimePattern(Locale.getDefault(), "dMMM"),
                        Locale.getDefault()).format(when)
                : java.text.DateFormat.getDateInstance(java.text.DateFormat.SHORT).format(when);
    }

    /**
     * What the chat list shows for a conversation: a location says where, a
     * reaction says who reacted with what, everything else shows the last
     * text. Empty before anything has been said.
     */
    static String preview(android.content.Context c, java.util.Map<String, Object> r) {
        String kind = Core.str(r, "kind");
        // A position without a live value, or a reaction without its reaction value, falls through
        // to the last text.
        if ("position".equals(kind) && !Core.str(r, "live").isEmpty())
            return "📍 " + Core.str(r, "live");
        String reaction = Core.str(r, "reaction");
        if ("reaction".equals(kind) && !reaction.isEmpty())
            return c.getString(Core.bool(r, "ours") ? R.string.you_reacted : R.string.reacted, reaction);
        return Core.str(r, "last");
    }

    /**
     * A delivery state word mapped to localized text in one place.
     *
     * <p><b>Unknown wire values map to the raw word, not an invented label.</b>
     */
    static String state(android.content.Context c, String s, long detail) {
        switch (s) {
            case "sending": return c.getString(R.string.state_sending);
            case "delivered": return c.getString(R.string.state_delivered);
            case "mailbox": return c.getString(R.string.state_mailbox);
            case "unconfirmed": return c.getString(R.string.state_unconfirmed);
            // For "read", detail is the read time in unix seconds and is shown as a clock time.
            // The other states ignore it.
            case "read": return c.getString(R.string.state_read, clock(detail));
            case "failed": return c.getString(R.string.state_failed);
            default: return s;
        }
    }

    /** Wall-clock seconds. */
    static long nowSecs() {
        return System.currentTimeMillis() / 1000L;
    }


    /** Whether the network is mid-flight: a running sync or a reconnect. */
    static boolean stays(java.util.Map<String, Object> e) {
        String t = Core.str(e, "t");
        String s = Core.str(e, "state");
        return ("sync".equals(t) && "running".equals(s))
                || ("network".equals(t) && "reconnecting".equals(s));
    }

    /** How long a transient status line stays on screen. */
    static final long LINE_MS = 4000;

    static final String NOT_STARTED = "not started";

    /**
     * Shows a status line, hidden when empty. Unless {@code sticky}, a
     * non-empty line hides itself after {@link #LINE_MS}.
     */
    static void showLine(TextView status, String s, boolean sticky) {
        status.setText(s);
        status.setVisibility(s.isEmpty() ? View.GONE : View.VISIBLE);
        // A fresh object per call acts as this line's token. Every call replaces it, even a sticky
        // or empty one. Any hide still pending from an earlier line then finds a different tag and
        // does nothing.
        Object shown = new Object();
        status.setTag(shown);
        if (!sticky && !s.isEmpty()) {
            status.postDelayed(() -> {
                // A newer line has replaced the tag: leave that one alone.
                if (status.getTag() == shown) status.setVisibility(View.GONE);
            }, LINE_MS);
        }
    }

    /**
     * The shared sync voice — meaning only, never hardcoded English. Null events
     * leave the current line untouched. A {@code {"error":…}} event wins and
     * shows its reason as given.
     */
    static String eventLine(android.content.Context c, java.util.Map<String, Object> e) {
        if (e.containsKey("error")) return Core.str(e, "error");
        String t = Core.str(e, "t");
        if ("notice".equals(t)) return Core.str(e, "text");
        if ("network".equals(t)) {
            // Other network states return an empty line, which showLine hides.
            return "reconnecting".equals(Core.str(e, "state"))
                    ? c.getString(R.string.reconnecting) : "";
        }
        if ("stopped".equals(t)) {
            // The daemon's own exit line where it has one, the localized
            // default otherwise.
            String d = Core.str(e, "detail");
            return d.isEmpty() ? c.getString(R.string.stopped) : d;
        }
        if ("sync".equals(t)) {
            String st = Core.str(e, "state");
            if ("running".equals(st)) return c.getString(R.string.pulling);
            if ("done".equals(st)) {
                int n = 0;
                // A missing or non-numeric count is treated as zero and reads as nothing pulled.
                try { n = Integer.parseInt(Core.str(e, "detail")); } catch (NumberFormatException ignored) {}
                return n == 0 ? c.getString(R.string.pulled_nothing)
                        : c.getResources().getQuantityString(R.plurals.pulled, n, n);
            }
            // Any sync state other than running or done is reported as a failure. Its detail goes
            // only to the log.
            android.util.Log.i("loquax", "pull failed: " + Core.str(e, "detail"));
            return c.getString(R.string.pull_failed);
        }
        // Event types without a line of their own return null, so the caller keeps what is shown.
        return null;
    }

}
