/*
 * Shows a full-screen translucent dialog for one pressed message bubble. A bitmap copy of the
 * bubble is drawn at the bubble's own screen position over a dim, with an optional reaction row
 * and an action menu beside it. Both panels are measured when built, and they are positioned only
 * in a layout-change listener, once the root has its real size. Each call to show builds a fresh
 * sheet and dialog. Any tap on an emoji, on the picker button or on an action dismisses the dialog
 * before the listener hears of it, while a tap on the dim only dismisses.
 */
package network.leviculum.loquax;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * The long-press sheet: a dim over the thread, the pressed bubble lifted onto it
 * where it stood, an optional reaction row and a menu of actions beside it.
 */
final class LongPress {

    /**
     * Gets the chosen emoji text, or the action value exactly as it was passed in the actions
     * array; that value is also used as a string resource id for the item's default text.
     */
    interface Listener {
        void react(String emoji);

        void action(int title);
    }

    /**
     * In dp; dp() turns it into pixels, both between the bubble and each panel and between two
     * stacked panels.
     */
    private static final int GAP = 8;

    private final Activity activity;

    private final Listener listener;

    private final Dialog dialog;

    /**
     * Set by show after construction but before open, so actionList can read it.
     */
    private CharSequence[] labels;

    private LongPress(Activity activity, Listener listener) {
        this.activity = activity;
        this.listener = listener;
        // The translucent theme lets the dim colour on the root be the only backdrop.
        this.dialog = new Dialog(activity, android.R.style.Theme_Translucent_NoTitleBar);
        this.dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
    }

    static void show(Activity activity, View bubble, boolean ours, boolean allowReactions, String[] reactions,
            String mine, int[] actions, Listener listener) {
        show(activity, bubble, ours, allowReactions, reactions, mine, actions, null, listener);
    }

    /**
     * The reaction row is drawn only when allowReactions is set. labels, where given,
     * replaces the text of the action at the same index; the listener still gets the
     * action itself.
     */
    static void show(Activity activity, View bubble, boolean ours, boolean allowReactions, String[] reactions,
            String mine, int[] actions, CharSequence[] labels, Listener listener) {
        // A new instance per call, so no labels or dialog carry over from an earlier sheet.
        LongPress sheet = new LongPress(activity, listener);
        sheet.labels = labels;
        sheet.open(bubble, ours, allowReactions, reactions, mine, actions);
    }

    private int dp(float value) {
        // Rounds to whole pixels, e.g. 8 dp at density 2.75 gives 22.
        return Math.round(value * activity.getResources().getDisplayMetrics().density);
    }

    private void open(View bubble, boolean ours, boolean allowReactions, String[] reactions, String mine,
            int[] actions) {
        FrameLayout root = new FrameLayout(activity);
        // A dim, not a blur; a tap on it closes the sheet.
        root.setBackgroundColor(activity.getColor(R.color.dim));
        root.setOnClickListener(v -> dialog.dismiss());

        // The bubble, lifted onto the panel exactly where it stood.
        ImageView lifted = new ImageView(activity);
        lifted.setImageBitmap(snapshot(bubble));
        lifted.setContentDescription(null);
        // Sized to the bubble's own width and height so the copy covers the original exactly once
        // placed.
        root.addView(lifted, new FrameLayout.LayoutParams(bubble.getWidth(), bubble.getHeight()));

        View row = allowReactions ? reactionRow(reactions, mine) : null;
        if (row != null) {
            root.addView(row, wrap());
        }
        View menu = actionList(actions);
        root.addView(menu, wrap());

        // Place everything once the panel has its real size.
        root.addOnLayoutChangeListener(
                (v, l, t, r, b, ol, ot, or, ob) -> place(root, bubble, ours, lifted, row, menu));

        dialog.setContentView(root);
        Window window = dialog.getWindow();
        if (window != null) {
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            // Lay the sheet out over the whole screen, system bars included.
            window.addFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
        }
        dialog.show();
    }

    private static FrameLayout.LayoutParams wrap() {
        return new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    private static Bitmap snapshot(View bubble) {
        // Clamped to at least one pixel, because creating a bitmap with a zero width or height
        // throws.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(bubble.getWidth(), 1), Math.max(bubble.getHeight(), 1),
                Bitmap.Config.ARGB_8888);
        bubble.draw(new Canvas(bitmap));
        return bitmap;
    }

    /**
     * The reaction row goes above the bubble and the menu below when both fit;
     * otherwise both go below, or both above, or the row is pinned to the top and the
     * menu to the bottom with the bubble kept between them. Panels keep to the
     * bubble's own side and stay on screen.
     */
    private void place(FrameLayout root, View bubble, boolean ours, View lifted, View row, View menu) {
        int[] bubbleAt = new int[2];
        bubble.getLocationOnScreen(bubbleAt);
        int[] rootAt = new int[2];
        root.getLocationOnScreen(rootAt);
        // Screen positions are made relative to the root, since margins are applied in the root's
        // frame.
        int bubbleX = bubbleAt[0] - rootAt[0];
        int bubbleY = bubbleAt[1] - rootAt[1];
        int bubbleW = bubble.getWidth();
        int bubbleH = bubble.getHeight();
        int panelH = root.getHeight();
        int screenW = root.getWidth();
        int gap = dp(GAP);
        int margin = dp(16);
        int rowH = row == null ? 0 : row.getMeasuredHeight();
        int menuH = menu.getMeasuredHeight();
        // With no row, the row always counts as fitting above.
        boolean rowFits = row == null || bubbleY - gap - rowH >= margin;
        int below = bubbleY + bubbleH + gap;
        int bottom = panelH - margin;
        boolean menuBelow = below + menuH <= bottom;
        int top = bubbleY;
        int rowY;
        int listY;
        // Example: panel 2000, margin 44, gap 22, bubble at 100 and 300 high, row 150, menu 600.
        // The row does not fit above (100-22-150 < 44), but below is 422 and 422+150+22+600 = 1194
        // <= 1956. The second branch then puts the row at 422 and the menu at 594.
        if (rowFits && menuBelow) {
            rowY = bubbleY - gap - rowH;
            listY = below;
        } else if (!rowFits && below + rowH + gap + menuH <= bottom) {
            rowY = below;
            listY = below + rowH + gap;
        } else if (!menuBelow && bubbleY - gap - rowH - gap - menuH >= margin) {
            listY = bubbleY - gap - menuH;
            rowY = listY - gap - rowH;
        } else {
            // Last resort: the row is pinned to the top margin and the menu to the bottom. The
            // bubble is raised only enough to clear the menu, but never above the row; max is
            // applied last, so the row wins when both limits clash.
            listY = bottom - menuH;
            rowY = margin;
            top = Math.max(Math.min(bubbleY, listY - gap - bubbleH), rowH + margin + gap);
        }

        moveTo(lifted, bubbleX, top);
        if (row != null) {
            moveTo(row, side(ours, bubbleX, bubbleW, row.getMeasuredWidth(), screenW, margin), rowY);
        }
        moveTo(menu, side(ours, bubbleX, bubbleW, menu.getMeasuredWidth(), screenW, margin), listY);
    }

    private static int side(boolean ours, int bubbleX, int bubbleW, int width, int screenW, int margin) {
        // Our bubbles align the panel's right edge with the bubble's, others align the left edges.
        // Example: screen 1080, margin 44, width 550, bubble at 700 and 300 wide. Ours gives 450,
        // which stays, while the other side gives 700, clamped to 486. A panel wider than the
        // screen minus both margins ends at the margin.
        int x = ours ? bubbleX + bubbleW - width : bubbleX;
        return Math.max(margin, Math.min(x, screenW - margin - width));
    }

    private static void moveTo(View view, int x, int y) {
        FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) view.getLayoutParams();
        // Skipping unchanged positions keeps setLayoutParams from requesting another layout, which
        // would call place again.
        if (lp.leftMargin != x || lp.topMargin != y) {
            lp.leftMargin = x;
            lp.topMargin = y;
            // Top-start gravity makes the margins count from the root's top-left corner.
            lp.gravity = Gravity.TOP | Gravity.START;
            view.setLayoutParams(lp);
        }
    }

    private GradientDrawable panel(float radius) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setCornerRadius(radius);
        drawable.setColor(activity.getColor(R.color.panel));
        return drawable;
    }

    private View reactionRow(String[] reactions, String mine) {
        LinearLayout row = new LinearLayout(activity);
        row.setBackground(panel(dp(28)));
        row.setElevation(dp(6));
        row.setPadding(dp(6), dp(4), dp(6), dp(4));
        row.setGravity(Gravity.CENTER_VERTICAL);
        for (String emoji : reactions) {
            TextView cell = new TextView(activity);
            cell.setText(emoji);
            cell.setTextSize(26);
            cell.setGravity(Gravity.CENTER);
            // The reaction already chosen gets a round highlight; a null mine matches nothing.
            if (emoji.equals(mine)) {
                GradientDrawable chosen = new GradientDrawable();
                chosen.setShape(GradientDrawable.OVAL);
                chosen.setColor(activity.getColor(R.color.reaction_ours));
                cell.setBackground(chosen);
            }
            cell.setOnClickListener(v -> {
                dialog.dismiss();
                listener.react(emoji);
            });
            row.addView(cell, new LinearLayout.LayoutParams(dp(44), dp(44)));
        }
        // The rest of the emoji, behind the picker.
        TextView more = new TextView(activity);
        more.setText("\u2026");
        more.setTextSize(22);
        more.setGravity(Gravity.CENTER);
        more.setTextColor(activity.getColor(R.color.text));
        more.setContentDescription(activity.getString(R.string.emoji_more));
        GradientDrawable rest = new GradientDrawable();
        rest.setShape(GradientDrawable.OVAL);
        rest.setColor(activity.getColor(R.color.bar));
        more.setBackground(rest);
        more.setOnClickListener(v -> {
            dialog.dismiss();
            // The emoji picked there goes to the same listener as a row emoji; the sheet is
            // already gone by then.
            EmojiPicker.show(activity, emoji -> listener.react(emoji));
        });
        LinearLayout.LayoutParams moreParams = new LinearLayout.LayoutParams(dp(40), dp(40));
        moreParams.setMarginStart(dp(4));
        row.addView(more, moreParams);
        // The row is a surface of its own: taps that fall on it are not the dim's.
        row.setClickable(true);
        // Measured unconstrained so its natural size is known when the panel is built.
        row.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
        return row;
    }

    private View actionList(int[] actions) {
        LinearLayout list = new LinearLayout(activity);
        list.setOrientation(LinearLayout.VERTICAL);
        list.setBackground(panel(dp(16)));
        list.setElevation(dp(6));
        list.setPadding(0, dp(6), 0, dp(6));
        // Like the row, taps on the list's padding stay with the list and do not reach the dim.
        list.setClickable(true);
        for (int i = 0; i < actions.length; i++) {
            int action = actions[i];
            TextView item = new TextView(activity);
            // A missing, short or null labels entry falls back to the action's own resource text.
            if (labels != null && i < labels.length && labels[i] != null) {
                item.setText(labels[i]);
            } else {
                item.setText(action);
            }
            item.setTextSize(16);
            item.setTextColor(
                    activity.getColor(action == R.string.action_delete ? R.color.failed_mark_on_panel : R.color.text));
            item.setMinWidth(dp(200));
            item.setPadding(dp(20), dp(12), dp(24), dp(12));
            item.setBackgroundResource(android.R.drawable.list_selector_background);
            item.setOnClickListener(v -> {
                dialog.dismiss();
                listener.action(action);
            });
            list.addView(item);
        }
        list.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
        return list;
    }
}
