/*
 * Builds a pause-menu panel from string rows returned by GameActivity.nativePauseCard. The panel
 * has a strip of section tabs, a scrolling list of rows with optional paging buttons, and a detail
 * column holding a preview area and a description. open sets up the tabs and layout weights for
 * one section and then calls refresh. refresh re-reads the card only when nativePauseCardRevision
 * changes, and it rebuilds the list only when the entry rows differ. A row tap opens a quick-slot
 * chooser, switches section, or forwards a game-space tap to the viewport. navigate maps
 * directional input onto the same actions, and onMeasure sizes the preview from the height left
 * over.
 */
package org.rennobex.tlc;

import android.animation.ValueAnimator;
import android.app.Dialog;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;

/** Presents the native pause-card state inside the pause menu. */
final class PauseCardView extends LinearLayout {
    /**
     * Number of header strings before the entry rows. Index 0 is the unsigned preview bounds, 1
     * the description, 2 the rectangle flag "1", 3–6 the up and down paging tap points, and 7 the
     * occupied quick-slot bit mask. Entries follow in groups of six strings.
     */
    private static final int CARD_HEADER = 8;

    private final PauseControlsView style;
    private final PauseViewport viewport;
    private final LinearLayout categories;
    private final LinearLayout listPanel;
    private final LinearLayout details;
    private final View preview;
    private final ScrollView detailScroll;
    private final TextView description;
    private final ScrollView listScroll;
    private final LinearLayout list;
    private final LinearLayout scrollActions;
    private final TextView empty;
    /**
     * Parallel to increaseButtons: index i holds the main button of the i-th clickable entry.
     * focus indexes both lists, and heading rows are not included.
     */
    private final ArrayList<Button> buttons = new ArrayList<>();
    /**
     * Holds the "+" button for each entry, or null when the row has none, so the indices stay
     * aligned with buttons.
     */
    private final ArrayList<Button> increaseButtons = new ArrayList<>();
    private String emptyText;
    private boolean photo;
    private boolean map;
    /**
     * Entry part of the last rendered card. It is compared against the next card so identical
     * content does not rebuild the list.
     */
    private String[] displayedRows = {};
    /**
     * Index of the active section tab. It is set by open, and navigate steps away from it.
     */
    private int category;
    private int categoryCount;
    /**
     * Bit mask of enabled sections: a set bit i means section i gets a tab and can be reached by
     * left/right navigation.
     */
    private int available;
    /**
     * Offset added to a section index to form the id passed to style.requestSection.
     */
    private int firstAction;
    /**
     * Last native card revision applied. open resets it to -1 so refresh does not skip on the
     * previous value.
     */
    private int revision = -1;
    /**
     * Bit mask from header string 7. A set bit p marks quick slot p (0–8) as occupied in the
     * chooser.
     */
    private int occupiedSlots;
    /**
     * Nonzero only when the card has entries or is rectangular. A value of 0 hides the preview
     * view.
     */
    private long previewBounds;
    private boolean rectangle;
    /**
     * Key of the last tapped row, in the same packing as the row target. The matching button is
     * shown activated after a rebuild. open clears it to 0.
     */
    private long markedRow;
    /**
     * Index into buttons of the row selected by directional input, or -1 when none is selected.
     */
    private int focus = -1;

    /**
     * Builds the fixed view tree once. A horizontal tab strip sits above a content row split
     * between listPanel (list scroll plus paging buttons) and details (preview plus description
     * scroll). empty is created here but is attached only by refresh when there are no entries.
     */
    PauseCardView(GameActivity activity, PauseControlsView style, PauseViewport viewport) {
        super(activity);
        this.style = style;
        this.viewport = viewport;
        setOrientation(VERTICAL);

        HorizontalScrollView categoryScroll = new HorizontalScrollView(activity);
        categoryScroll.setHorizontalScrollBarEnabled(false);
        categoryScroll.setFillViewport(true);
        categories = new LinearLayout(activity);
        categoryScroll.addView(categories, new FrameLayout.LayoutParams(
                LayoutParams.WRAP_CONTENT,
                LayoutParams.WRAP_CONTENT));
        LayoutParams categoryParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        categoryParams.bottomMargin = style.dp(14);
        addView(categoryScroll, categoryParams);

        LinearLayout content = new LinearLayout(activity);
        content.setBaselineAligned(false);
        // Zero height with weight 1 gives the content row all the height left below the tabs.
        LayoutParams contentParams = new LayoutParams(LayoutParams.MATCH_PARENT, 0, 1);
        addView(content, contentParams);

        listScroll = new ScrollView(activity);
        listScroll.setFillViewport(true);
        listScroll.setBackground(PauseTheme.list(style.density()));
        list = new LinearLayout(activity);
        list.setOrientation(VERTICAL);
        list.setPadding(style.dp(12), style.dp(12), style.dp(12), style.dp(6));
        listScroll.addView(list, new FrameLayout.LayoutParams(
                LayoutParams.MATCH_PARENT,
                LayoutParams.WRAP_CONTENT));
        listPanel = new LinearLayout(activity);
        listPanel.setOrientation(VERTICAL);
        listPanel.addView(listScroll, new LayoutParams(LayoutParams.MATCH_PARENT, 0, 1));
        scrollActions = new LinearLayout(activity);
        listPanel.addView(scrollActions, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        content.addView(listPanel, new LayoutParams(0, LayoutParams.MATCH_PARENT, 1));

        details = new LinearLayout(activity);
        details.setOrientation(VERTICAL);
        details.setPadding(style.dp(6), style.dp(14), style.dp(6), style.dp(6));
        preview = new View(activity);
        details.addView(preview, new LayoutParams(LayoutParams.MATCH_PARENT, style.dp(210)));
        detailScroll = new ScrollView(activity);
        detailScroll.setFillViewport(true);
        description = text(activity, 18);
        description.setPadding(style.dp(17), style.dp(15), style.dp(17), style.dp(15));
        description.setTypeface(Typeface.create("serif", Typeface.NORMAL));
        description.setTextColor(PauseTheme.INK);
        description.setBackground(PauseTheme.parchment(style.density()));
        detailScroll.addView(description, new FrameLayout.LayoutParams(
                LayoutParams.MATCH_PARENT,
                LayoutParams.WRAP_CONTENT));
        LayoutParams descriptionParams = new LayoutParams(LayoutParams.MATCH_PARENT, 0, 1);
        descriptionParams.topMargin = style.dp(16);
        details.addView(detailScroll, descriptionParams);
        LayoutParams detailsParams = new LayoutParams(0, LayoutParams.MATCH_PARENT, 1);
        detailsParams.leftMargin = style.dp(14);
        content.addView(details, detailsParams);
        empty = text(activity, 20);
        empty.setPadding(style.dp(18), style.dp(20), style.dp(18), style.dp(20));
        empty.setTypeface(Typeface.create("serif", Typeface.NORMAL));
        empty.setGravity(Gravity.CENTER);
    }

    /**
     * Shared TextView styling, with 3dp of extra spacing added to each line.
     */
    private TextView text(GameActivity activity, int size) {
        TextView value = new TextView(activity);
        value.setTextSize(size);
        value.setTextColor(PauseTheme.IVORY);
        value.setLineSpacing(style.dp(3) , 1f);
        return value;
    }

    /**
     * Resets per-section state before a rebuild. Map mode weights the list 0.65 against 1.35 for
     * the details, so the list takes 32.5% of the width instead of half.
     */
    void open(String[] sections, int section, int availableSections, int sectionAction, boolean featuredPhoto,
              boolean fixedMap, String emptyMessage) {
        photo = featuredPhoto;
        map = fixedMap;
        emptyText = emptyMessage;
        LayoutParams listParams = (LayoutParams) listPanel.getLayoutParams();
        LayoutParams featuredParams = (LayoutParams) details.getLayoutParams();
        listParams.weight = map ? .65f : 1f;
        featuredParams.weight = map ? 1.35f : 1f;
        markedRow = 0;
        focus = -1;
        category = section;
        available = availableSections;
        firstAction = sectionAction;
        categoryCount = sections.length;
        ((View) categories.getParent()).setVisibility(categoryCount == 0 ? View.GONE : View.VISIBLE);
        categories.removeAllViews();
        for (int index = 0; index < sections.length; index++) {
            // With availableSections 0b101, tabs are built for sections 0 and 2 only.
            if ((available & 1 << index) == 0) {
                continue;
            }
            int slot = index;
            Button button = style.button(sections[index], false,
                    () -> style.requestSection(sectionAction + slot));
            style.styleInventoryButton(button, true);
            button.setGravity(Gravity.CENTER);
            button.setActivated(index == section);
            LayoutParams params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, 1);
            params.rightMargin = style.dp(6);
            categories.addView(button, params);
            // The post waits until the tab has been laid out, so the rectangle has a real size
            // when the active tab is scrolled into view.
            if (index == section) {
                button.post(() -> button.requestRectangleOnScreen(
                        new Rect(0, 0, button.getWidth(), button.getHeight())));
            }
        }
        // Clearing both the revision and the displayed rows makes the following refresh reread the
        // card and rebuild the list even if the native card is unchanged.
        revision = -1;
        displayedRows = new String[0];
        list.removeAllViews();
        listScroll.scrollTo(0, 0);
        refresh();
    }

    /**
     * Safe to call often: it returns early on an unchanged revision. A null or too-short array
     * leaves the views untouched, but the revision is still recorded, so it is not retried until
     * the revision changes.
     */
    void refresh() {
        int current = GameActivity.nativePauseCardRevision();
        if (revision == current) {
            return;
        }
        revision = current;
        String[] rows = GameActivity.nativePauseCard();
        if (rows == null || rows.length < CARD_HEADER) {
            return;
        }
        occupiedSlots = Integer.parseInt(rows[7]);
        boolean hasEntries = rows.length > CARD_HEADER;
        rectangle = rows[2].equals("1");
        // Parsed as unsigned so all 64 bits survive. Cards with no entries that are not
        // rectangular get 0, which hides the preview.
        previewBounds = hasEntries || rectangle ? Long.parseUnsignedLong(rows[0]) : 0;
        preview.setVisibility(previewBounds == 0 ? View.GONE : View.VISIBLE);
        detailScroll.setVisibility(rows[1].isEmpty() ? View.GONE : View.VISIBLE);
        LayoutParams descriptionParams = (LayoutParams) detailScroll.getLayoutParams();
        // In photo or map mode the description gets a fixed 64dp so the preview keeps the height.
        // Otherwise the description fills the remaining space by weight.
        descriptionParams.height = photo || map ? style.dp(64) : 0;
        descriptionParams.weight = photo || map ? 0 : 1;
        details.setVisibility(previewBounds == 0 && rows[1].isEmpty() ? View.GONE : View.VISIBLE);
        // A rectangular card with no entries hides the list so the details take the whole width.
        listPanel.setVisibility(rectangle && !hasEntries ? View.GONE : View.VISIBLE);
        // Text, scroll position and fade are reset only when the description actually changes, so
        // repeated refreshes keep the reading position.
        if (!rows[1].contentEquals(description.getText())) {
            description.setText(rows[1]);
            detailScroll.scrollTo(0, 0);
            reveal(description);
        }
        setScrollActions(rows);
        String[] nextRows = Arrays.copyOfRange(rows, CARD_HEADER, rows.length);
        // Unchanged entries keep the existing buttons and their focus. A relayout still runs
        // because header values may have changed sizes.
        if (Arrays.equals(displayedRows, nextRows) && list.getChildCount() != 0) {
            requestLayout();
            return;
        }
        displayedRows = nextRows;
        list.removeAllViews();
        buttons.clear();
        increaseButtons.clear();
        // Shows the empty message centered and drops focus, since no buttons exist.
        if (!hasEntries) {
            focus = -1;
            empty.setText(emptyText);
            list.setGravity(Gravity.CENTER);
            list.addView(empty, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
            reveal(list);
            requestLayout();
            return;
        }
        list.setGravity(Gravity.TOP);
        // Each entry has six strings: label, x, y, increaseX, scrollSection and inventorySlot. A
        // trailing incomplete group fails the index + 5 test and is ignored.
        for (int index = CARD_HEADER; index + 5 < rows.length; index += 6) {
            int x = Integer.parseInt(rows[index + 1]);
            int y = Integer.parseInt(rows[index + 2]);
            int increaseX = Integer.parseInt(rows[index + 3]);
            int scrollSection = Integer.parseInt(rows[index + 4]);
            int inventorySlot = Integer.parseInt(rows[index + 5]);
            String label = rows[index];
            LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
            params.bottomMargin = style.dp(7);
            // Heading rows are not clickable and are not added to buttons, so focus indices skip
            // them.
            if (x == 0 && scrollSection < 0 && inventorySlot == 0) {
                TextView heading = text((GameActivity) getContext(), 18);
                heading.setTypeface(Typeface.create("serif", Typeface.NORMAL));
                heading.setTextColor(PauseTheme.INK);
                heading.setText(label);
                heading.setPadding(style.dp(18), style.dp(10), style.dp(18), style.dp(10));
                heading.setBackground(PauseTheme.parchment(style.density()));
                list.addView(heading, params);
                continue;
            }
            // Row key: inventory slot, negative section index, or packed tap point.
            long target = inventorySlot > 0 ? 0x100000000L | inventorySlot
                    : scrollSection >= 0 ? -1L - scrollSection : ((long) y << 16) | x;
            // For example, inventorySlot 3 gives 0x100000003, scrollSection 2 gives -3, and x=10,
            // y=20 gives (20<<16)|10 = 1310730. A click activates only the button tagged with that
            // key, then dispatches in this order: quick-slot chooser, section change (native when
            // tabs exist), then game tap.
            Button button = style.button(label, false, () -> {
                markedRow = target;
                for (Button candidate : buttons) {
                    candidate.setActivated(Long.valueOf(target).equals(candidate.getTag()));
                }
                if (inventorySlot > 0) {
                    chooseQuickSlot(inventorySlot, label);
                } else if (scrollSection >= 0 && categoryCount != 0) {
                    GameActivity.nativePauseSection(scrollSection);
                } else if (scrollSection >= 0) {
                    style.requestSection(scrollSection);
                } else {
                    viewport.tapGamePoint(x, y);
                }
            });
            style.styleInventoryButton(button, false);
            button.setTag(target);
            // Restores the highlight of the last tapped row after a rebuild.
            button.setActivated(target == markedRow);
            // A "+" button appears only when increaseX is positive. It taps the same y at
            // increaseX.
            final Button increase = increaseX > 0 ? style.button("+", false,
                    () -> viewport.tapGamePoint(increaseX, y)) : null;
            if (increase == null) {
                list.addView(button, params);
            } else {
                LinearLayout row = new LinearLayout(getContext());
                // Paired rows prefix the main button with a minus sign. It still fires the row's
                // own target.
                button.setText("\u2212   " + label);
                row.addView(button, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
                increase.setContentDescription("Next value: " + label);
                increase.setGravity(Gravity.CENTER);
                style.styleInventoryButton(increase, true);
                row.addView(increase, new LayoutParams(style.dp(58), LayoutParams.MATCH_PARENT));
                list.addView(row, params);
            }
            buttons.add(button);
            increaseButtons.add(increase);
        }
        // Drops a focus index that no longer fits after the list shrank.
        if (focus >= buttons.size()) {
            focus = -1;
        }
        if (focus >= 0) {
            buttons.get(focus).setSelected(true);
        }
        reveal(list);
        requestLayout();
    }

    /**
     * Integer.MAX_VALUE marks the portal choice, which needs a guild seal. separate is the current
     * portal position, or -1 without a seal. The dialog shows a 3×3 grid of positions 0–8,
     * labelled 1–9, plus Cancel and, for the portal choice, a "Separate quick slot" option.
     */
    private void chooseQuickSlot(int choiceKind, String label) {
        boolean portal = choiceKind == Integer.MAX_VALUE;
        boolean hasSeal = GameActivity.nativeHasGuildSeal();
        if (portal && !hasSeal) {
            return;
        }
        int separate = hasSeal ? TouchControlsView.portalSlot(getContext()) : -1;
        Dialog chooser = new Dialog(getContext());
        LinearLayout choices = new LinearLayout(getContext());
        choices.setOrientation(VERTICAL);
        choices.setPadding(style.dp(18), style.dp(14), style.dp(18), style.dp(14));
        choices.setBackground(PauseTheme.list(style.density()));
        TextView title = text((GameActivity) getContext(), 20);
        title.setText(label);
        title.setGravity(Gravity.CENTER);
        choices.addView(title, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        for (int row = 0; row < 3; row++) {
            LinearLayout rowView = new LinearLayout(getContext());
            choices.addView(rowView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
            for (int column = 0; column < 3; column++) {
                int position = row * 3 + column;
                // With occupiedSlots 0b100000010, positions 1 and 8 read "Replace".
                boolean occupied = (occupiedSlots & 1 << position) != 0;
                // The portal's own position is labelled "Teleport" even when it is also occupied.
                String state = position == separate ? "Teleport" : occupied ? "Replace" : "Unassigned";
                Button slot = style.button((position + 1) + "\n" + state, false, () -> {
                    if (portal) {
                        TouchControlsView.assignPortalSlot(getContext(), position);
                    } else {
                        // Placing another item on the portal's position first detaches the portal
                        // to -1, then assigns the item natively.
                        if (position == separate) {
                            TouchControlsView.assignPortalSlot(getContext(), -1);
                        }
                        GameActivity.nativeAssignQuickSlot(choiceKind, position);
                    }
                    chooser.dismiss();
                });
                style.styleInventoryButton(slot, true);
                slot.setGravity(Gravity.CENTER);
                LayoutParams params = new LayoutParams(0, style.dp(57), 1);
                params.setMargins(style.dp(3), style.dp(5), style.dp(3), 0);
                rowView.addView(slot, params);
            }
        }
        if (portal) {
            Button keepSeal = style.button("Separate quick slot", false, () -> {
                TouchControlsView.assignPortalSlot(getContext(), -1);
                chooser.dismiss();
            });
            style.styleInventoryButton(keepSeal, true);
            choices.addView(keepSeal, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        }
        Button cancel = style.button("Cancel", false, chooser::dismiss);
        style.styleInventoryButton(cancel, true);
        choices.addView(cancel, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        chooser.setContentView(choices);
        GameWindow.immerse(chooser.getWindow());
        chooser.show();
        // The width is capped at 440dp or the screen width minus 36dp. On a 360dp-wide screen that
        // is 324dp.
        if (chooser.getWindow() != null) {
            chooser.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            chooser.getWindow().setLayout(
                    Math.min(style.dp(440), getResources().getDisplayMetrics().widthPixels - style.dp(36)),
                    WindowManager.LayoutParams.WRAP_CONTENT);
            GameWindow.immerse(chooser.getWindow());
        }
        reveal(choices);
    }

    /**
     * Header strings 3–4 hold the up tap point and 5–6 the down tap point. A button is added only
     * when neither coordinate is the string "0", and the bar is hidden when neither button exists.
     */
    private void setScrollActions(String[] rows) {
        scrollActions.removeAllViews();
        boolean up = !rows[3].equals("0") && !rows[4].equals("0");
        boolean down = !rows[5].equals("0") && !rows[6].equals("0");
        if (up) {
            addScrollButton("\u2191  Up", rows[3], rows[4]);
        }
        if (down) {
            addScrollButton("\u2193  Down", rows[5], rows[6]);
        }
        scrollActions.setVisibility(up || down ? View.VISIBLE : View.GONE);
    }

    /**
     * Coordinates are kept as strings and parsed only when the button is clicked.
     */
    private void addScrollButton(String label, String x, String y) {
        Button button = style.button(label, false,
                () -> viewport.tapGamePoint(Integer.parseInt(x), Integer.parseInt(y)));
        style.styleInventoryButton(button, true);
        scrollActions.addView(button, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // This value is in pixels: the height spec minus 20dp and minus the tab strip. The strip's
        // height comes from the previous measure pass, because super.onMeasure runs afterwards.
        int available = MeasureSpec.getSize(heightMeasureSpec) - style.dp(20);
        int tabs = categoryCount == 0 ? 0 : categories.getMeasuredHeight() + style.dp(14);
        available -= tabs;
        // Map mode, or a rectangular card with a photo or a hidden description, gives the preview
        // all the remaining height, leaving 80dp when the description shows. Otherwise the preview
        // takes half the height, clamped to 72–218dp. At density 1 with 600px and no tabs, 580/2 =
        // 290 clamps to 218.
        if (map || rectangle && (photo || detailScroll.getVisibility() == View.GONE)) {
            int minimumText = detailScroll.getVisibility() == View.VISIBLE ? style.dp(80) : 0;
            // Kept at least 1 so the height stays positive when little space remains.
            preview.getLayoutParams().height = Math.max(1, available - minimumText);
        } else {
            preview.getLayoutParams().height = Math.min(style.dp(218), Math.max(style.dp(72), available / 2));
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    /**
     * Any running fade is cancelled first. The view fades from 0.68 to opaque over 145ms only when
     * shown and animations are enabled; otherwise it snaps to opaque so it never stays
     * translucent.
     */
    private void reveal(View view) {
        view.animate().cancel();
        if (isShown() && ValueAnimator.areAnimatorsEnabled()) {
            view.setAlpha(.68f);
            view.animate().alpha(1).setDuration(145).start();
        } else {
            view.setAlpha(1f);
        }
    }

    boolean navigate(int direction) {
        // Left and right step backward and forward. On a row with "+", left taps the minus button
        // and right taps "+".
        if (direction == TouchControlsView.LEFT || direction == TouchControlsView.RIGHT) {
            // Left/right returns true even when nothing moves. Without a "+" row in focus, it
            // scrolls the description by 72dp when there are no tabs, or else steps to the next
            // enabled section.
            if (focus >= 0 && increaseButtons.get(focus) != null) {
                (direction == TouchControlsView.LEFT ? buttons : increaseButtons).get(focus)
                        .performClick();
                return true;
            }
            if (categoryCount == 0 && detailScroll.getVisibility() == View.VISIBLE) {
                detailScroll.smoothScrollBy(0,
                        style.dp(direction == TouchControlsView.LEFT ? -72 : 72));
                return true;
            }
            int delta = direction == TouchControlsView.LEFT ? -1 : 1;
            int next = category;
            // With category 0, available 0b101 and RIGHT, section 1 is skipped and section 2
            // requests firstAction + 2. At either end nothing is requested.
            while ((next += delta) >= 0 && next < categoryCount) {
                if ((available & 1 << next) != 0) {
                    style.requestSection(firstAction + next);
                    break;
                }
            }
            return true;
        }
        // With no clickable rows, up/down scrolls the list by 66dp. Once the list cannot scroll
        // further, it clicks the paging button whose label starts with the matching arrow. Every
        // direction is consumed.
        if (buttons.isEmpty()) {
            if (direction == TouchControlsView.UP || direction == TouchControlsView.DOWN) {
                boolean vertical = direction == TouchControlsView.UP;
                if (!listScroll.canScrollVertically(vertical ? -1 : 1)) {
                    for (int index = 0; index < scrollActions.getChildCount(); index++) {
                        Button action = (Button) scrollActions.getChildAt(index);
                        if (action.getText().toString().startsWith(vertical ? "\u2191" : "\u2193")) {
                            action.performClick();
                            break;
                        }
                    }
                } else {
                    listScroll.smoothScrollBy(0, style.dp(vertical ? -66 : 66));
                }
                return true;
            }
            return true;
        }
        if (direction == TouchControlsView.CONFIRM) {
            // With no focus yet, CONFIRM clicks the first row.
            buttons.get(Math.max(0, focus)).performClick();
            return true;
        }
        if (direction == TouchControlsView.UP || direction == TouchControlsView.DOWN) {
            if (focus >= 0) {
                buttons.get(focus).setSelected(false);
            }
            int movement = direction == TouchControlsView.UP ? -1 : 1;
            // The first up/down from no focus selects row 0. After that, focus clamps at both ends
            // without wrapping.
            focus = focus < 0 ? 0 : Math.max(0, Math.min(buttons.size() - 1, focus + movement));
            Button selected = buttons.get(focus);
            selected.setSelected(true);
            Rect target = new Rect();
            selected.getDrawingRect(target);
            selected.requestRectangleOnScreen(target);
            return true;
        }
        // Reached only for directions this panel does not handle, which are left to the caller.
        return false;
    }

    View previewView() {
        return preview;
    }

    /**
     * Revision of the last card read, or -1 after open until refresh records a new one.
     */
    int revision() {
        return revision;
    }

    long previewBounds() {
        return previewBounds;
    }

    boolean rectangularPreview() {
        return rectangle;
    }

    /**
     * True only when clickable entry rows exist. Headings and the empty message do not count.
     */
    boolean hasActions() {
        return !buttons.isEmpty();
    }
}
