/*
 * Builds and drives the in-game pause screen: a left column of section buttons, a toolbar with
 * back and resume buttons, a grid of entries for a section, a settings page and a card view that
 * can frame a live preview of the game. The native side reports menu state as one packed int
 * through syncMenu, which decides which of these layers is visible. User actions go back to the
 * native side as section numbers through requestSection. The preview works by cutting a hole in
 * this view's painted backdrop so the game view behind shows through, and on the map page that
 * hole also takes pan and tap touches. Gamepad and key input arrives through navigate, which hands
 * it to whichever layer is showing.
 */
package org.rennobex.tlc;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RadialGradient;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.GridLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * Page numbers index PAGE_TITLES, so page 3 is Inventory, 4 Settings, 5 Photo album, 6 Map and 7
 * Hero status, while pages 1 and 2 are both Skills; SECTION_PAGES maps each SECTIONS entry to its
 * page in the same order.
 */
final class PauseControlsView extends FrameLayout {
    private static final String[] SECTIONS = {"Inventory", "Skills", "Hero status", "Map", "Photo album", "Settings"};
    private static final String[] PAGE_TITLES = {"", "Skills", "Skills", "Inventory", "Settings", "Photo album", "Map", "Hero status"};
    private static final int[] SECTION_PAGES = {3, 1, 7, 6, 5, 4};
    private static final String[] SKILLS = {"Will", "Expressions"}, INVENTORY = {"Weapons", "Items", "Clothing", "Fashion discoveries"};
    private static final String[] OPTIONS = {"Save", "Load", "Game settings", "Audio", "Graphics", "Controller", "Exit", "Display and controls", "Quick slots"};
    private static final String[] STATUS = {"Quests", "Log", "Experience", "Personality"};
    private static final String[] STATUS_SUBPAGES = {"", "Active quests", "Completed quests", "Objects", "Towns", "Basics", "History", "Hero", "Combat", "Quests and the Guild", "Books"};
    private static final String[] NO_ITEMS = new String[0];
    private static final int FIRST_ITEM = 8, OPEN_QUICK_SLOTS = 560;
    private static final int BACK_TO_SECTIONS = 6, BACK_TO_OVERVIEW = 7;
    private static final int BACK_TO_PHOTOS = 15;

    private final GameActivity activity;
    /**
     * Fallback that ends the opening state if no new page arrives; requestSection posts it 1200 ms
     * out, and syncMenu runs it at once when the page actually changes.
     */
    private final Runnable touchSettings, clearOpening = () -> { openingSection = false; invalidate(); };
    private final PauseViewport viewport;
    private final int touchSlop;
    private final ScrollView panel, overview;
    private final LinearLayout rows, toolbar;
    private final TextView sectionTitle;
    private final Button backButton, resumeButton;
    private final GridLayout items;
    private final PauseSettingsView settings;
    private final PauseCardView inventory;
    /**
     * Holds one button per section, then Resume game, Display and controls and Save game, in that
     * order; onMeasure and navigate index the last three by offset from SECTIONS.length.
     */
    private final Button[] buttons = new Button[SECTIONS.length + 3];
    private final Paint inventoryPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path previewOpening = new Path();
    private final ArrayList<Button> itemButtons = new ArrayList<>();
    private Rect safe = new Rect();
    private Shader inventoryBackground;
    private boolean ready, browsing, closing, openingSection, sideNavigation, mapTouch, mapDragged;
    /**
     * page, detail, statusSubpage and availableItems mirror the fields unpacked in syncMenu;
     * selected indexes buttons and selectedItem indexes itemButtons, with -1 meaning nothing is
     * highlighted.
     */
    private int page, detail, statusSubpage, availableItems, itemColumns, selectedItem = -1, selected = -1;
    private float downX, downY, lastX, lastY;
    private InputLabels input = InputLabels.TOUCH;

    PauseControlsView(GameActivity activity, View gameView, Runnable touchSettings) {
        super(activity); this.activity = activity; this.touchSettings = touchSettings;
        viewport = new PauseViewport(gameView);
        touchSlop = ViewConfiguration.get(activity).getScaledTouchSlop();
        setVisibility(GONE);
        panel = new ScrollView(activity);
        panel.setVerticalScrollBarEnabled(false);
        panel.setBackground(PauseTheme.sidebar(density()));
        rows = new LinearLayout(activity);
        rows.setOrientation(LinearLayout.VERTICAL);
        rows.setGravity(Gravity.CENTER_VERTICAL);
        panel.setFillViewport(true);
        panel.addView(rows, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        addView(panel, new LayoutParams(dp(324), ViewGroup.LayoutParams.MATCH_PARENT, Gravity.LEFT));

        TextView title = new TextView(activity);
        title.setText("Pause");
        title.setTextSize(29);
        title.setTypeface(Typeface.create("serif", Typeface.BOLD));
        title.setTextColor(PauseTheme.TITLE);
        title.setGravity(Gravity.CENTER);
        title.setPadding(dp(12), dp(4), dp(12), dp(4));
        title.setBackground(PauseTheme.title(density()));
        title.setAccessibilityHeading(true);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(48));
        params.bottomMargin = dp(9);
        rows.addView(title, params);
        for (int i = 0; i < SECTIONS.length; i++) {
            int section = i;
            buttons[i] = addRow(SECTIONS[i] + "   ›", false, () -> selectSection(section));
        }
        buttons[SECTIONS.length] = addRow("Resume game", true, activity::resumeFromPause);
        buttons[SECTIONS.length + 1] = addRow("Display and controls", false, touchSettings);
        buttons[SECTIONS.length + 2] = addRow("Save game", false, () -> GameActivity.nativePauseSection(27));

        toolbar = new LinearLayout(activity);
        toolbar.setGravity(Gravity.CENTER_VERTICAL);
        backButton = button("‹  Categories", false, this::back);
        toolbar.addView(backButton);
        sectionTitle = new TextView(activity);
        sectionTitle.setTextColor(PauseTheme.TITLE);
        sectionTitle.setTextSize(24);
        sectionTitle.setTypeface(Typeface.create("serif", Typeface.BOLD));
        sectionTitle.setGravity(Gravity.CENTER);
        sectionTitle.setMaxLines(1);
        sectionTitle.setEllipsize(TextUtils.TruncateAt.END);
        sectionTitle.setPadding(dp(10), 0, dp(10), 0);
        sectionTitle.setBackground(PauseTheme.title(density()));
        sectionTitle.setAccessibilityHeading(true);
        LinearLayout.LayoutParams labelParams = new LinearLayout.LayoutParams(0, dp(48), 1);
        labelParams.setMargins(dp(7), 0, dp(7), 0);
        toolbar.addView(sectionTitle, labelParams);
        resumeButton = button("Return to game", true, activity::resumeFromPause);
        toolbar.addView(resumeButton);
        addView(toolbar, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(54), Gravity.TOP));

        overview = new ScrollView(activity);
        overview.setFillViewport(true);
        FrameLayout overviewContent = new FrameLayout(activity);
        items = new GridLayout(activity);
        overviewContent.addView(items, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        overview.addView(overviewContent, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        overview.setVisibility(GONE);
        addView(overview, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        settings = new PauseSettingsView(activity, this, null); settings.setVisibility(GONE);
        addView(settings, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        inventory = new PauseCardView(activity, this, viewport); inventory.setVisibility(GONE);
        addView(inventory, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        setClickable(true);
        setWillNotDraw(false);
    }

    void showMenu() {
        // Clears every piece of page state and marks the menu not ready, so section buttons ignore
        // clicks until syncMenu reports the ready bit.
        browsing = false; openingSection = false; removeCallbacks(clearOpening); ready = false; page = detail = statusSubpage = availableItems = 0;
        selected = selectedItem = -1; for (int i = 0; i < SECTIONS.length; i++) buttons[i].setActivated(false);
        panel.setVisibility(VISIBLE); toolbar.setVisibility(GONE); overview.setVisibility(GONE); settings.setVisibility(GONE); inventory.setVisibility(GONE); setVisibility(VISIBLE);
    }

    /**
     * select(-1) removes the highlight from the current row button without choosing another one.
     */
    void close() { browsing = false; openingSection = false; removeCallbacks(clearOpening); page = statusSubpage = availableItems = detail = 0; selectedItem = -1; viewport.reset(); select(-1); setVisibility(GONE); }
    boolean isBrowsing() { return browsing; }
    boolean isClosing() { return closing; }
    void setClosing(boolean closing) { if (this.closing != closing) { this.closing = closing; invalidate(); } }
    /**
     * The live preview cutout is used only on the map page, and only once the native preview is
     * ready, no section is being opened and the viewport has a non-empty frame.
     */
    boolean usesViewport() { return !closing && !openingSection && page == 6 && previewReady() && !viewport.frame().isEmpty(); }
    boolean canPanMap() { return usesViewport() && inventory.rectangularPreview(); }

    @Override protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // While closing, the whole surface is painted with no cutout. Otherwise the cutout is
        // passed only when a card is showing and its preview is ready.
        if (closing) paintPauseBackground(canvas);
        else drawCardBackground(canvas, showsCard() && !openingSection && previewReady() ? viewport.frame() : null);
    }

    /**
     * Asks the native side whether the preview matches the current page, detail, subpage and card
     * revision. This way a stale frame is never cut open.
     */
    private boolean previewReady() { return GameActivity.nativePausePreviewReady(page, detail, statusSubpage, inventory.revision()); }

    private void drawCardBackground(Canvas canvas, RectF portal) {
        // The clip-out is wrapped in save/restore so that the frame strokes drawn afterwards are
        // not clipped away by it.
        int saved = canvas.save();
        boolean clip = portal != null && !portal.isEmpty();
        // Circular previews use half the frame width as the radius, so a 300 px wide frame gives a
        // hole of radius 150 px.
        float radius = clip ? portal.width() * 0.5f : 0f;
        boolean rectangular = clip && inventory.rectangularPreview();
        if (rectangular) {
            canvas.clipOutRect(portal);
        } else if (clip) {
            previewOpening.rewind();
            previewOpening.addCircle(portal.centerX(), portal.centerY(), radius, Path.Direction.CW);
            canvas.clipOutPath(previewOpening);
        }
        paintPauseBackground(canvas);
        canvas.restoreToCount(saved);

        if (!clip) return;
        inventoryPaint.setStyle(Paint.Style.STROKE);
        if (rectangular) {
            inventoryPaint.setStrokeWidth(dp(2));
            inventoryPaint.setColor(PauseTheme.GOLD);
            canvas.drawRect(portal, inventoryPaint);
            return;
        }
        // The three circular rings sit just outside the hole, at radius + 3 dp, + 4 dp and + 8 dp.
        // Because of this they never cover the game view seen through it.
        inventoryPaint.setStrokeWidth(dp(7));
        inventoryPaint.setColor(0xff211812);
        canvas.drawCircle(portal.centerX(), portal.centerY(), radius + dp(3), inventoryPaint);
        inventoryPaint.setStrokeWidth(dp(2));
        inventoryPaint.setColor(PauseTheme.GOLD);
        canvas.drawCircle(portal.centerX(), portal.centerY(), radius + dp(4), inventoryPaint);
        inventoryPaint.setStrokeWidth(dp(1));
        inventoryPaint.setColor(0xff886343);
        canvas.drawCircle(portal.centerX(), portal.centerY(), radius + dp(8), inventoryPaint);
    }

    private void paintPauseBackground(Canvas canvas) {
        inventoryPaint.setStyle(Paint.Style.FILL);
        inventoryPaint.setColor(0xff171b20);
        // Until onSizeChanged has created the gradient, the shader is null and the rect fills with
        // the plain colour.
        inventoryPaint.setShader(inventoryBackground);
        canvas.drawRect(0, 0, getWidth(), getHeight(), inventoryPaint);
        // The shader is cleared because inventoryPaint is shared with the stroke drawing, which
        // expects plain colours.
        inventoryPaint.setShader(null);
    }

    @Override protected void onSizeChanged(int width, int height, int oldWidth, int oldHeight) {
        super.onSizeChanged(width, height, oldWidth, oldHeight);
        // The radius is kept at least 1 because RadialGradient rejects a radius of zero or less,
        // which a zero-size layout would otherwise produce.
        inventoryBackground = new RadialGradient(width * 0.54f, height * 0.24f, Math.max(1, Math.max(width, height) * 0.90f),
                new int[] {0xff393027, 0xff242328, 0xff111a22}, null, Shader.TileMode.CLAMP);
    }

    /**
     * Back has three levels. It returns to the album from an open photo, to the entry grid from a
     * detail page, and to the section list from a grid. It is ignored while no section is open.
     */
    void back() { if (browsing) requestSection(photoOpen() ? BACK_TO_PHOTOS : detail != 0 ? BACK_TO_OVERVIEW : BACK_TO_SECTIONS); }

    void requestSection(int section) {
        // Hides the preview at once so the old page's cutout is not shown while the native side
        // switches pages. Removing before posting keeps only one fallback timer pending.
        openingSection = true; viewport.reset(); invalidate(); removeCallbacks(clearOpening);
        postDelayed(clearOpening, 1200); GameActivity.nativePauseSection(section);
    }

    private boolean photoOpen() { return page == 5 && inventory.rectangularPreview(); }
    /**
     * Clicks do nothing until the menu is ready, on disabled sections, and on the section already
     * open. Skills counts as open on page 1 and on page 2.
     */
    private void selectSection(int section) { if (ready && buttons[section].isEnabled() && !isCurrentSection(section)) requestSection(section); }
    private boolean isCurrentSection(int section) { return page == SECTION_PAGES[section] || (section == 1 && page == 2); }

    void syncMenu(int flags) {
        // Bits 0-7 hold the page, bits 8-13 enable each section, bit 16 is ready, bits 17-23 hold
        // detail, and bits 24-31 hold available entries. For example, 0x05050103 decodes to page
        // 3, section 0 enabled, ready, detail 2, entries 0b101.
        ready = (flags & (1 << 16)) != 0;
        for (int i = 0; i < SECTIONS.length; i++) {
            boolean enabled = ready && (flags & (1 << (8 + i))) != 0;
            buttons[i].setEnabled(enabled); buttons[i].setAlpha(enabled ? 1f : 0.5f);
        }
        int newPage = ready ? flags & 0xff : 0;
        int newDetail = (flags >>> 17) & 0x7f;
        int newItems = flags >>> 24;
        // On page 7 the top byte is split: the low four bits keep the entry mask and the high four
        // bits give the status subpage. So a top byte of 0x21 means subpage 2 with entry 0
        // available.
        int newSubpage = newPage == 7 ? flags >>> 28 : 0;
        if (newPage == 7) newItems &= 0x0f;
        // If nothing has changed, the card and its preview are only refreshed, so selection and
        // grid layout are left alone.
        if (newPage == page && newDetail == detail && newItems == availableItems && newSubpage == statusSubpage) {
            if (showsCard()) { inventory.refresh(); refreshCardPreview(); }
            return;
        }
        page = newPage; detail = newDetail; availableItems = newItems; statusSubpage = newSubpage; browsing = page != 0;
        // A real page change ends the opening state right away and cancels the fallback timer.
        clearOpening.run(); removeCallbacks(clearOpening);
        for (int i = 0; i < SECTIONS.length; i++) buttons[i].setActivated(isCurrentSection(i));
        toolbar.setVisibility(browsing ? VISIBLE : GONE);
        String[] entries = itemLabels();
        String title = page < PAGE_TITLES.length ? PAGE_TITLES[page] : "Pause";
        // A status subpage title wins. Otherwise a detail on any page except Inventory takes its
        // entry label, so page 4 with detail 3 shows "Game settings".
        if (statusSubpage != 0 && statusSubpage < STATUS_SUBPAGES.length) title = STATUS_SUBPAGES[statusSubpage];
        else if (page != 3 && detail > 0 && detail <= entries.length) title = entries[detail - 1];
        sectionTitle.setText(title);
        updateBackButton();
        overview.setVisibility(showsOverview() ? VISIBLE : GONE);
        settings.setVisibility(showsSettings() ? VISIBLE : GONE);
        if (showsSettings()) settings.showPage(detail, GameActivity.nativePauseOptions(), GameActivity::nativeApplyPauseOptions);
        inventory.setVisibility(showsCard() ? VISIBLE : GONE);
        if (showsCard()) {
            // The card gets entries only on Inventory. It also gets the zero-based detail, the
            // entry mask, the base section number for entry requests, flags for the photo and map
            // pages, and the empty-state text that fits the page.
            inventory.open(page == 3 ? INVENTORY : NO_ITEMS, detail - 1, availableItems, FIRST_ITEM, page == 5, page == 6,
                    page == 5 ? "No photos yet" : page == 4 && detail == 1 ? "" : page == 4 && detail == 2 ? "No saves to load"
                            : page == 4 && detail == 7 ? "Quit confirmation unavailable" : page == 7 && statusSubpage == 1 ? "No active quests"
                            : page == 7 && statusSubpage == 2 ? "No completed quests" : page == 3 ? "No entries in this category yet"
                            : "No entries yet");
        }
        // Setting itemColumns to 0 makes the next onMeasure rebuild the entry grid for the new
        // page.
        itemColumns = 0; selectedItem = -1; activity.pausePageChanged(); requestLayout();
    }

    /**
     * The grid shows only at the top level of a section, and only when at least one entry is
     * available. Inventory is the exception and always shows its grid.
     */
    private boolean showsOverview() { return browsing && detail == 0 && (page == 3 || availableItems != 0); }
    private boolean showsSettings() { return page == 4 && detail >= 3 && detail <= 6; }
    /**
     * Pages 2, 5 and 6 always show the card. Pages 1, 3 and 7 show it only with a detail open, and
     * page 4 shows it for any detail that is not a settings page.
     */
    private boolean showsCard() { return page == 2 || page == 5 || page == 6 || (detail > 0 && (page == 1 || page == 3 || page == 7 || (page == 4 && !showsSettings()))); }
    private String[] itemLabels() {
        return switch (page) { case 1 -> SKILLS; case 3 -> INVENTORY; case 4 -> OPTIONS; case 7 -> STATUS; default -> NO_ITEMS; };
    }

    private void layoutItems(int columns) {
        // The grid is rebuilt only when the column count changes, so repeated measure passes keep
        // existing buttons and the current highlight.
        if (!showsOverview() || itemColumns == columns) return;
        itemColumns = columns; items.removeAllViews(); itemButtons.clear(); selectedItem = -1; items.setColumnCount(columns);
        String[] labels = itemLabels();
        for (int i = 0; i < labels.length; i++) {
                boolean settingsEntry = page == 4 && i == OPTIONS.length - 2;
                boolean quickSlots = page == 4 && i == OPTIONS.length - 1;
                // Entries need their bit in availableItems. The two last Settings entries, Display
                // and controls and Quick slots, are always listed and run locally or with their
                // own section number.
                if (!settingsEntry && !quickSlots && (availableItems & (1 << i)) == 0) continue;
                int action = i;
                Button button = button(labels[i] + "   ›", false, () -> {
                    if (settingsEntry) touchSettings.run();
                    else if (quickSlots) requestSection(OPEN_QUICK_SLOTS);
                    else requestSection(FIRST_ITEM + action);
                });
                styleInventoryButton(button, false); button.setTextSize(19); button.setPadding(dp(20), dp(8), dp(20), dp(8));
                int position = itemButtons.size();
                // Grid cells are placed by the number of buttons already added, not by entry
                // index, so gaps close up. In two columns, entries 0 and 2 fill row 0 side by
                // side.
                GridLayout.LayoutParams params = new GridLayout.LayoutParams(GridLayout.spec(position / columns), GridLayout.spec(position % columns, 1f));
                params.width = 0; params.height = dp(64); params.setMargins(dp(5), dp(5), dp(5), dp(5));
                items.addView(button, params);
                itemButtons.add(button);
        }
    }

    private void layoutViewport() {
        if (showsCard()) { refreshCardPreview(); return; }
        viewport.reset(); invalidate();
    }

    private void refreshCardPreview() {
        if (!showsCard()) return;
        if (page == 5) updateBackButton();
        View previewView = inventory.previewView();
        Rect frame = new Rect(); previewView.getDrawingRect(frame); offsetDescendantRectToMyCoords(previewView, frame);
        // The frame is emptied when the preview is not ready, a section is opening, the preview
        // view is hidden, or it has scrolled past the card's top or bottom edge. An empty frame
        // then stops both the cutout and map touches.
        if (!previewReady() || openingSection || previewView.getVisibility() != VISIBLE || frame.top < inventory.getTop() || frame.bottom > inventory.getBottom()) frame.setEmpty();
        // Circular previews are shrunk by 9 dp on each side so the hole and its rings sit inside
        // the card's round frame.
        if (!inventory.rectangularPreview()) frame.inset(dp(9), dp(9));
        viewport.layoutPreview(frame, inventory.previewBounds(), !inventory.rectangularPreview());
        invalidate();
    }

    /**
     * The preview rectangle is recomputed on every layout because scrolling and resizing move the
     * card's preview view.
     */
    @Override protected void onLayout(boolean changed, int left, int top, int right, int bottom) { super.onLayout(changed, left, top, right, bottom); layoutViewport(); }

    private void select(int index) {
        if (selected >= 0) buttons[selected].setSelected(false);
        selected = index;
        if (index < 0) return;
        Button button = buttons[index]; button.setSelected(true);
        Rect visible = new Rect(); button.getDrawingRect(visible); rows.offsetDescendantRectToMyCoords(button, visible);
        // Scrolls the side panel so the newly highlighted row is centred vertically.
        panel.smoothScrollTo(0, visible.centerY() - panel.getHeight() / 2);
    }

    /**
     * Pause resumes and back goes back or resumes; both work before the menu is ready. Any
     * other action is swallowed until ready.
     */
    boolean navigate(int action) {
        // Pause and back are handled before the ready check, so the player can always leave the
        // menu.
        if (action == TouchControlsView.PAUSE) { activity.resumeFromPause(); return true; }
        if (action == TouchControlsView.BACK) {
            if (browsing) back();
            else activity.resumeFromPause();
            return true;
        }
        if (!ready) return true;
        if (showsSettings()) return settings.navigate(action);
        // On the map with a card that has no actions, input is returned unhandled so it can pan
        // the map elsewhere.
        if (showsCard()) { if (usesViewport() && !inventory.hasActions()) return false; return inventory.navigate(action); }
        if (showsOverview()) return navigateItems(action);
        if (browsing) return false;
        if (action == TouchControlsView.CONFIRM || action == TouchControlsView.RIGHT) {
            if (selected < 0 || !buttons[selected].isEnabled()) selectFirst();
            if (selected >= 0 && buttons[selected].isEnabled()) buttons[selected].performClick();
            return true;
        }
        if (action == TouchControlsView.UP || action == TouchControlsView.DOWN) {
            // The first up or down only highlights the first enabled row and does not move.
            if (selected == -1) { selectFirst(); return true; }
            // Steps over disabled rows in the pressed direction. If no enabled row is left before
            // the end of the list, the highlight stays where it is.
            int next = selected + (action == TouchControlsView.UP ? -1 : 1);
            while (next >= 0 && next < buttons.length && !buttons[next].isEnabled()) next += action == TouchControlsView.UP ? -1 : 1;
            if (next >= 0 && next < buttons.length) select(next);
            return true;
        }
        // Left is consumed on the main list without effect.
        return action == TouchControlsView.LEFT;
    }

    void setInputLabels(InputLabels input) {
        // The resume label changes only when the input source changes. With a gamepad it carries
        // the Menu button prompt.
        if (this.input != input) { this.input = input; updateBackButton(); resumeButton.setText(this.input.hasGamepad() ? this.input.prompt(this.input.button("Menu"), "Return to game") : "Return to game"); }
        // On a gamepad, a highlight is always put on the section list when it is showing and
        // nothing is highlighted.
        if (this.input.hasGamepad() && ready && !browsing && selected < 0) selectFirst();
    }

    private void updateBackButton() {
        // When a status subpage is open, the label is the status entry for detail. This relies on
        // detail being at least 1 whenever statusSubpage is nonzero.
        String label = page == 5 ? (photoOpen() ? "Photo album" : "Categories")
                : statusSubpage != 0 ? STATUS[detail - 1] : detail != 0 ? "Back" : "Categories";
        backButton.setText(input.hasGamepad() ? input.prompt(input.back(), label) : "‹  " + label);
    }

    private boolean navigateItems(int action) {
        // Confirm with nothing highlighted clicks the first entry.
        if (action == TouchControlsView.CONFIRM && !itemButtons.isEmpty()) { itemButtons.get(Math.max(0, selectedItem)).performClick(); return true; }
        int delta;
        switch (action) {
            case TouchControlsView.UP -> delta = -itemColumns;
            case TouchControlsView.DOWN -> delta = itemColumns;
            case TouchControlsView.LEFT -> delta = -1;
            case TouchControlsView.RIGHT -> delta = 1;
            default -> { return false; }
        }
        if (selectedItem >= 0 && (action == TouchControlsView.LEFT || action == TouchControlsView.RIGHT)) {
            // Left and right never wrap to another row. In two columns, right from item 1 (row 0)
            // would reach item 2 (row 1), so the press is consumed without moving.
            if (selectedItem + delta < 0 || selectedItem / itemColumns != (selectedItem + delta) / itemColumns) return true;
        }
        int next = selectedItem < 0 ? 0 : selectedItem + delta;
        // Down from a row that is not the last lands on the last button if that column is empty
        // below. With three buttons in two columns, down from item 1 goes to item 2.
        if (selectedItem >= 0 && action == TouchControlsView.DOWN && selectedItem / itemColumns < (itemButtons.size() - 1) / itemColumns)
            next = Math.min(next, itemButtons.size() - 1);
        // Moves that leave the grid, such as up from the first row, are consumed without changing
        // the highlight.
        if (next < 0 || next >= itemButtons.size()) return true;
        if (selectedItem >= 0) itemButtons.get(selectedItem).setSelected(false);
        selectedItem = next;
        Button item = itemButtons.get(selectedItem);
        item.setSelected(true);
        // Asks the enclosing scroll view to bring the highlighted entry fully into view.
        Rect visible = new Rect(); item.getDrawingRect(visible); item.requestRectangleOnScreen(visible);
        return true;
    }

    private void selectFirst() { for (int i = 0; i < buttons.length; i++) if (buttons[i].isEnabled()) { select(i); return; } }

    @Override public boolean onTouchEvent(MotionEvent event) {
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN) activity.useTouchInput();
        // Every touch is consumed so nothing behind the pause screen reacts. Touches are only
        // interpreted while the map cutout is in use.
        if (!usesViewport()) return true;
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN -> {
                downX = lastX = event.getX(); downY = lastY = event.getY();
                mapTouch = viewport.frame().contains(downX, downY); mapDragged = false;
            }
            case MotionEvent.ACTION_MOVE -> {
                if (!mapTouch) break;
                float x = event.getX(), y = event.getY();
                // Panning starts once the finger has moved beyond the system touch slop from the
                // down point. After that, every move pans.
                if (mapDragged || Math.hypot(x - downX, y - downY) > touchSlop) {
                    mapDragged = true;
                    // Movement is scaled to 36 units per frame width or height. Dragging 100 px
                    // left on a 360 px wide frame sends an x pan of 10.
                    GameActivity.nativePanMap((lastX - x) * 36f / viewport.frame().width(),
                            (lastY - y) * 36f / viewport.frame().height());
                    lastX = x; lastY = y;
                }
            }
            case MotionEvent.ACTION_UP -> {
                // A tap counts only if the touch started in the frame, never dragged, and ended
                // within the slop. performClick runs only when the viewport accepts the tap.
                if (mapTouch && !mapDragged && Math.hypot(event.getX() - downX, event.getY() - downY) <= touchSlop
                        && viewport.tap(event.getX(), event.getY()))
                    performClick();
                mapTouch = false;
            }
            case MotionEvent.ACTION_CANCEL -> mapTouch = false;
            default -> { }
        }
        return true;
    }

    /**
     * While closing, all touches are swallowed before children or onTouchEvent see them.
     */
    @Override public boolean dispatchTouchEvent(MotionEvent event) { return closing || super.dispatchTouchEvent(event); }
    @Override public boolean performClick() { super.performClick(); return true; }

    @Override
    public WindowInsets onApplyWindowInsets(WindowInsets insets) {
        Rect next = TouchInsets.from(insets);
        // Layout is redone only when the safe insets actually change.
        if (!safe.equals(next)) { safe = next; requestLayout(); }
        return insets;
    }

    @Override protected void onMeasure(int widthSpec, int heightSpec) {
        int fullWidth = Math.max(0, MeasureSpec.getSize(widthSpec) - safe.left - safe.right);
        // The side panel is 42% of the usable width, kept between 235 and 324 dp. At density 1 and
        // 1000 px wide this gives min(324, max(235, 420)) = 324 px.
        int panelWidth = Math.min(dp(324), Math.max(dp(235), fullWidth * 42 / 100));
        // A wide screen of at least 940 dp keeps the section list beside an open section, except
        // on the map. The panel is capped at a quarter of the width, and Resume and Display and
        // controls are hidden because the toolbar offers them.
        sideNavigation = browsing && page != 6 && fullWidth >= dp(940);
        if (sideNavigation) panelWidth = Math.min(panelWidth, fullWidth / 4);
        panel.setVisibility((browsing && !sideNavigation) ? GONE : VISIBLE);
        buttons[SECTIONS.length].setVisibility(sideNavigation ? GONE : VISIBLE);
        buttons[SECTIONS.length + 1].setVisibility(sideNavigation ? GONE : VISIBLE);
        panel.getLayoutParams().width = panelWidth + safe.left;
        rows.setPadding(dp(18) + safe.left, dp(12) + safe.top, dp(18), dp(12) + safe.bottom);
        LayoutParams toolbarParams = (LayoutParams) toolbar.getLayoutParams();
        toolbarParams.topMargin = safe.top + dp(8);
        toolbarParams.leftMargin = safe.left + (sideNavigation ? panelWidth : 0) + dp(14);
        toolbarParams.rightMargin = safe.right + dp(14);
        LayoutParams overviewParams = (LayoutParams) overview.getLayoutParams();
        overviewParams.topMargin = safe.top + dp(62);
        overviewParams.bottomMargin = safe.bottom + dp(12);
        overviewParams.leftMargin = toolbarParams.leftMargin + dp(10);
        overviewParams.rightMargin = toolbarParams.rightMargin + dp(10);
        LayoutParams settingsParams = (LayoutParams) settings.getLayoutParams();
        // Settings are centred by splitting the width beyond 760 dp equally. At 1600 px with a 324
        // px side panel, 516 px is left over, so 258 px goes to each side.
        int contentWidth = Math.max(0, fullWidth - (sideNavigation ? panelWidth : 0) - dp(760));
        settingsParams.leftMargin = overviewParams.leftMargin + contentWidth / 2;
        settingsParams.rightMargin = overviewParams.rightMargin + contentWidth / 2;
        settingsParams.topMargin = overviewParams.topMargin;
        settingsParams.bottomMargin = overviewParams.bottomMargin;
        LayoutParams cardParams = (LayoutParams) inventory.getLayoutParams();
        cardParams.leftMargin = overviewParams.leftMargin;
        cardParams.rightMargin = overviewParams.rightMargin;
        cardParams.topMargin = overviewParams.topMargin;
        cardParams.bottomMargin = overviewParams.bottomMargin;
        // Two grid columns are used when at least 480 dp remain after the side panel and 48 dp of
        // margins, and one column otherwise. This runs before super.onMeasure so the rebuilt grid
        // is measured in the same pass.
        layoutItems(fullWidth - (sideNavigation ? panelWidth : 0) - dp(48) >= dp(480) ? 2 : 1);
        super.onMeasure(widthSpec, heightSpec);
    }

    private Button addRow(String text, boolean primary, Runnable action) {
        Button button = button(text, primary, action);
        // -1 and -2 are MATCH_PARENT and WRAP_CONTENT, so each row fills the panel width.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-1, -2);
        params.bottomMargin = dp(4);
        rows.addView(button, params);
        return button;
    }

    Button button(String text, boolean primary, Runnable action) {
        Button button = new Button(getContext());
        button.setText(text);
        button.setAllCaps(false);
        button.setTextColor(primary ? PauseTheme.INK : PauseTheme.IVORY);
        button.setTypeface(Typeface.create("serif", Typeface.NORMAL));
        button.setTextSize(17);
        button.setMinHeight(dp(48));
        button.setMinimumHeight(dp(48));
        button.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
        button.setPadding(dp(14), dp(7), dp(14), dp(7));
        button.setBackground(PauseTheme.control(density(), primary));
        // Switch to touch input as soon as a button is pressed; the click itself is still handled normally.
        button.setOnTouchListener((view, event) -> {
            if (event.getActionMasked() == MotionEvent.ACTION_DOWN) activity.useTouchInput();
            // Returning false lets the button's own touch handling go on, so the click still
            // fires.
            return false;
        });
        button.setOnClickListener(view -> action.run());
        return button;
    }

    void styleInventoryButton(Button button, boolean compact) {
        button.setTextSize(compact ? 16 : 18);
        button.setMinHeight(dp(compact ? 48 : 54));
        button.setMinimumHeight(dp(compact ? 48 : 54));
    }

    float density() { return getResources().getDisplayMetrics().density; }
    /**
     * Rounds to whole pixels, so at density 2.75, dp(9) gives 25.
     */
    int dp(int value) { return Math.round(value * density()); }
}
