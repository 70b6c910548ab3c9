/*
 * Builds a frontend screen from a string array sent by native code and reports choices back
 * through GameActivity's native calls, each tagged with the menu's revision. showMenu rebuilds
 * everything from the array and shows one of three stacked pages: the trade view, a settings page,
 * or a scrolling column of buttons above a footer. button creates each button, adds it to buttons
 * and wires its click, focus and optional hold-to-delete handlers. navigate and goBack send
 * gamepad or touch-control actions to the visible page, and moveSelection picks the nearest button
 * by position. onMeasure sets the compact and wide flags from the available size and posts a
 * rebuild when either flag changes.
 */
package org.rennobex.tlc;

import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.text.InputFilter;
import android.text.InputType;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.WindowInsets;
import android.view.animation.DecelerateInterpolator;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.ArrayList;

/** Presents frontend menus sent by native code and tracks gamepad focus. */
final class FrontendMenuView extends FrameLayout {
    /**
     * Index of the first row label in the menu array; the entries before it are header fields read
     * by showMenu, and a shorter array counts as no menu. A row's number is its index minus this
     * value, so menu[18] is row 0.
     */
    static final int FIRST_ROW = 18;
    /**
     * Added to a row number for the delete button, so deleting row 2 sends 258. The two negative
     * values below are handled in the click listener and never reach native code, and -1 is Back.
     */
    private static final int DELETE_PROFILE = 256;
    private static final int MOBILE_SETTINGS = -2;
    private static final int CREATE_PROFILE = -3;
    private static final long PROFILE_HOLD_MS = 3_000L;
    private final PauseSettingsView settings;
    private final TradeMenuView trade;
    private final LinearLayout footer;
    private final LinearLayout settingsPage;
    private final TextView settingsTitle;
    private final ScrollView scroll;
    private final LinearLayout column;
    private final LinearLayout menuPage;
    private final GradientDrawable menuBackground;
    private final ColorDrawable worldBackground = new ColorDrawable(TradeMenuView.WORLD_BACKGROUND);
    private final Runnable openMobileSettings;
    private final ArrayList<Button> buttons = new ArrayList<>();
    /**
     * Kept so that onMeasure can rebuild the same menu and so that button can read the hold flags
     * in entry 17.
     */
    private String[] currentMenu;
    private InputLabels input = InputLabels.TOUCH;
    /**
     * Parsed from menu[0] as a long and narrowed to int. It goes with every native callback, and
     * addProfileHold compares against it to drop holds from an older menu.
     */
    private int revision;
    /**
     * Index into buttons of the highlighted button, or -1 when none is highlighted; each rebuild
     * resets it.
     */
    private int selected = -1;
    private boolean canGoBack;
    private boolean hasMenu;
    private boolean compact;
    private boolean wide;
    /**
     * Non-null only while the profile name page is built. It lets showMenu hide the keyboard and
     * stops onMeasure from rebuilding over typed text.
     */
    private EditText profileName;
    /**
     * Cleared by every showMenu, so setInputLabels finds Back at footer index 0 again.
     */
    private Button deleteButton;
    private Button startButton;
    private final float density;

    /**
     * Stacks three full-size children in the frame: the menu page (a scroll column above a
     * footer), the settings page (a title above PauseSettingsView) and the trade view. The view
     * starts GONE until syncVisibility shows it, and the settings view uses goBack as its back
     * action.
     */
    FrontendMenuView(GameActivity activity, PauseControlsView controls, Runnable openMobileSettings) {
        super(activity);
        this.openMobileSettings = openMobileSettings;
        density = getResources().getDisplayMetrics().density;
        menuBackground = new GradientDrawable(GradientDrawable.Orientation.TL_BR,
                new int[] {0x22132028, 0x46131418, 0xAD151411});
        setBackground(menuBackground);
        setClickable(true);
        setVisibility(GONE);

        menuPage = new LinearLayout(activity);
        menuPage.setOrientation(LinearLayout.VERTICAL);
        addView(menuPage, new LayoutParams(-1, -1, Gravity.CENTER));
        scroll = new ScrollView(activity);
        scroll.setFillViewport(true);
        column = new LinearLayout(activity);
        column.setOrientation(LinearLayout.VERTICAL);
        column.setGravity(Gravity.CENTER);
        column.setPadding(dp(12), dp(20), dp(12), dp(20));
        scroll.addView(column, new LayoutParams(-1, -2));
        // A zero height with weight 1 lets the scroll take whatever space the footer leaves, which
        // keeps the footer pinned to the bottom.
        menuPage.addView(scroll, new LinearLayout.LayoutParams(-1, 0, 1f));
        footer = new LinearLayout(activity);
        footer.setGravity(Gravity.CENTER);
        menuPage.addView(footer, new LinearLayout.LayoutParams(-1, -2));

        settingsPage = new LinearLayout(activity);
        settingsPage.setOrientation(LinearLayout.VERTICAL);
        settingsPage.setPadding(dp(16), dp(12), dp(16), dp(12));
        settingsPage.setBackground(PauseTheme.loading(density));
        settingsTitle = new TextView(activity);
        settingsTitle.setTextSize(25); settingsTitle.setTextColor(PauseTheme.TITLE);
        settingsTitle.setTypeface(Typeface.create("serif", Typeface.BOLD));
        settingsTitle.setGravity(Gravity.CENTER); settingsTitle.setAccessibilityHeading(true);
        settingsTitle.setBackground(PauseTheme.title(density));
        settingsPage.addView(settingsTitle, new LinearLayout.LayoutParams(-1, dp(48)));
        settings = new PauseSettingsView(activity, controls, this::goBack);
        LinearLayout.LayoutParams settingsParams = new LinearLayout.LayoutParams(-1, 0, 1f);
        settingsParams.topMargin = dp(10); settingsPage.addView(settings, settingsParams);
        settingsPage.setVisibility(GONE);
        addView(settingsPage, new LayoutParams(-1, -1, Gravity.CENTER));

        trade = new TradeMenuView(activity, controls); trade.setVisibility(GONE);
        addView(trade, new LayoutParams(-1, -1, Gravity.CENTER));
    }

    private int dp(float value) { return Math.round(value * density); }

    /**
     * Header fields are read by fixed index, and each Integer or Long parse throws on a
     * non-numeric entry. Every non-trade call clears the buttons, footer, selection and scroll
     * before it reads anything, so a null or short array leaves an empty menu page.
     */
    void showMenu(String[] menu) {
        currentMenu = menu; deleteButton = null; hasMenu = menu != null && menu.length >= FIRST_ROW;
        // menu[8] other than "0" selects the trade view. A world panel additionally needs menu[8]
        // other than "1" and menu[10] equal to "0".
        boolean tradeMenu = hasMenu && !"0".equals(menu[8]);
        boolean isWorldPanel = tradeMenu && !"1".equals(menu[8]) && "0".equals(menu[10]);
        // Stops the trade preview whenever the trade view is not the page being shown.
        if (!tradeMenu) trade.hidePreview();
        trade.setVisibility(tradeMenu ? VISIBLE : GONE);
        // A world panel gets the solid world colour, any other trade menu no background, and all
        // other menus the gradient.
        setBackground(isWorldPanel ? worldBackground : tradeMenu ? null : menuBackground);
        if (tradeMenu) {
            menuPage.setVisibility(GONE); settingsPage.setVisibility(GONE);
            trade.showMenu(menu);
            return;
        }
        // The keyboard is hidden before the column is cleared below, while the old field is still
        // attached.
        if (profileName != null) {
            keyboard().hideSoftInputFromWindow(profileName.getWindowToken(), 0); profileName = null;
        }
        buttons.clear(); startButton = null; column.removeAllViews(); footer.removeAllViews();
        footer.setVisibility(GONE);
        // Uses the compact flag from the last measure; onMeasure reposts this method when that
        // flag changes.
        column.setPadding(dp(6), dp(compact ? 6 : 16), dp(6), dp(compact ? 6 : 16));
        selected = -1; scroll.scrollTo(0, 0);
        menuPage.setVisibility(VISIBLE); settingsPage.setVisibility(GONE);
        // Cancelling stops a fade from an earlier menu from running on the new content.
        column.animate().cancel(); settingsPage.animate().cancel();
        if (!hasMenu) return;
        revision = (int) Long.parseLong(menu[0]);
        canGoBack = "1".equals(menu[3]);
        boolean tapToContinue = "1".equals(menu[7]);
        int settingsLevel = Integer.parseInt(menu[5]);
        // A positive settings level replaces the menu with the settings page; menu[6] is passed
        // through to it.
        if (settingsLevel > 0) {
            menuPage.setVisibility(GONE); settingsPage.setVisibility(VISIBLE);
            settingsTitle.setText(menu[1]);
            // The lambda reads revision when an option is applied, not when the page opens, so
            // updates go out with whatever revision is current then.
            settings.showPage(settingsLevel, Integer.parseInt(menu[6]), update -> GameActivity.nativeApplyFrontendOptions(revision, update));
            settingsPage.setAlpha(.82f); settingsPage.animate().alpha(1f).setDuration(150).start();
            requestLayout();
            return;
        }

        // A menu without Back counts as a startup screen; that affects the wide row pairing and
        // the top margin set in onMeasure.
        boolean startup = !canGoBack;
        TextView title = new TextView(getContext());
        title.setText(menu[1]); title.setTextSize(compact ? 22 : 27); title.setTextColor(PauseTheme.TITLE);
        title.setGravity(Gravity.CENTER); title.setTypeface(Typeface.create("serif", Typeface.BOLD));
        title.setAccessibilityHeading(true); title.setPadding(dp(12), dp(compact ? 6 : 11), dp(12), dp(compact ? 6 : 11));
        title.setBackground(PauseTheme.title(density));
        // The title row is shown only on menus that can go back.
        if (canGoBack) addRow(title, 12);
        // A positive menu[15] is the profile name length limit; that page shows a text field
        // instead of rows.
        int profileLimit = Integer.parseInt(menu[15]);
        if (profileLimit > 0) addProfileName(menu[16], profileLimit);
        else {
            if (!tapToContinue) addBody(menu[2], false);
            addMenuRows(menu, tapToContinue, startup);
        }
        // Appended after all rows and uses the sentinel row, so a click opens the mobile settings
        // instead of calling native code.
        if ("1".equals(menu[4])) addButton("Display and controls", MOBILE_SETTINGS, false);

        if (canGoBack) {
            footer.setVisibility(VISIBLE); footer.setPadding(dp(6), dp(3), dp(6), dp(compact ? 4 : 10));
            if (profileLimit > 0) {
                // Back uses row -1, so a click sends nativeFrontendRow(revision, -1). Footer
                // buttons are added to buttons after the rows, so gamepad navigation can reach
                // them.
                footer.addView(button(backPrompt(), -1, false), new LinearLayout.LayoutParams(0, -2, 1f));
                LinearLayout.LayoutParams create = new LinearLayout.LayoutParams(0, -2, 1f); create.leftMargin = dp(6);
                footer.addView(button("Create", CREATE_PROFILE, true), create);
            } else {
                footer.addView(button(backPrompt(), -1, false), new LinearLayout.LayoutParams(-1, -2));
            }
        }
        // With a gamepad the first button is highlighted at once; touch input starts with nothing
        // selected.
        if (input.hasGamepad()) focusButton(0);
        // The column fades in from 8dp lower on every rebuild.
        column.setAlpha(0f); column.setTranslationY(dp(8));
        column.animate().alpha(1f).translationY(0f).setDuration(180).setInterpolator(new DecelerateInterpolator()).start();
    }

    /**
     * Picks one of three layouts. Tap-to-continue shows only row 0, labelled with the continue
     * prompt, with the body centred below it. The wide layout puts row 0 at full width and pairs
     * the rest. Otherwise every row gets its own line, and only the first is styled as primary.
     */
    private void addMenuRows(String[] menu, boolean tapToContinue, boolean startup) {
        if (tapToContinue && menu.length > FIRST_ROW) {
            startButton = button(startPrompt(), 0, true); addRow(startButton, 12); addBody(menu[2], true);
        } else if (wide && ((startup && menu.length - FIRST_ROW > 3) || (compact && menu[2].trim().isEmpty() && menu.length - FIRST_ROW == 3))) {
            addButton(menu[FIRST_ROW], 0, true);
            for (int index = FIRST_ROW + 1; index < menu.length; index += 2) {
                LinearLayout pair = new LinearLayout(getContext()); pair.setOrientation(LinearLayout.HORIZONTAL);
                pair.addView(button(menu[index], index - FIRST_ROW, false), new LinearLayout.LayoutParams(0, -2, 1f));
                if (index + 1 < menu.length) {
                    LinearLayout.LayoutParams second = new LinearLayout.LayoutParams(0, -2, 1f); second.leftMargin = dp(6);
                    pair.addView(button(menu[index + 1], index + 1 - FIRST_ROW, false), second);
                }
                addRow(pair, 6);
            }
        } else {
            for (int index = FIRST_ROW; index < menu.length; ++index) addButton(menu[index], index - FIRST_ROW, index == FIRST_ROW);
        }
    }

    /**
     * Returns whether the view is now shown; the trade video is synced only when this view and the
     * trade view are both visible.
     */
    boolean syncVisibility(boolean frontendWanted) {
        boolean visible = hasMenu && frontendWanted;
        setVisibility(visible ? VISIBLE : GONE);
        if (visible && trade.getVisibility() == VISIBLE) trade.syncVideo(); else trade.hidePreview();
        return visible;
    }

    /**
     * For a world panel, everything outside the trade view's bounds is filled with the world
     * colour before the children draw; save and restore keep the clip from reaching them.
     */
    @Override protected void dispatchDraw(Canvas canvas) {
        if (trade.isWorldPanel()) {
            int saved = canvas.save();
            canvas.clipOutRect(trade.getLeft(), trade.getTop(), trade.getRight(), trade.getBottom());
            canvas.drawColor(TradeMenuView.WORLD_BACKGROUND);
            canvas.restoreToCount(saved);
        }
        super.dispatchDraw(canvas);
    }

    /**
     * Relabels the existing buttons in place instead of rebuilding, so the current selection
     * survives a change of input device.
     */
    void setInputLabels(InputLabels labels) {
        if (input == labels) return;
        input = labels;
        if (startButton != null) startButton.setText(startPrompt());
        // Back is the footer's first button, or its second once a delete button stands before it.
        int back = deleteButton != null ? 1 : 0;
        if (footer.getChildCount() > back && footer.getChildAt(back) instanceof Button) ((Button) footer.getChildAt(back)).setText(backPrompt());
        trade.setInputLabels(labels);
        // Switching to a gamepad with nothing selected highlights the first button, but only when
        // the menu page is the one showing.
        if (labels.hasGamepad() && selected < 0 && menuPage.getVisibility() == VISIBLE) focusButton(0);
    }

    /**
     * With a gamepad the label comes from input.prompt using the back control; touch input shows a
     * plain arrow label.
     */
    private String backPrompt() { return input.hasGamepad() ? input.prompt(input.back(), "Back") : "‹  Back"; }
    private String startPrompt() { return input == InputLabels.TOUCH ? "Tap to continue" : "Press " + input.confirm() + " to continue"; }

    private void addBody(String text, boolean centred) {
        // A blank or whitespace-only body adds no row.
        if (text.trim().isEmpty()) return;
        TextView body = new TextView(getContext());
        body.setText(text); body.setTextSize(centred ? 15 : 18); body.setTextColor(PauseTheme.IVORY);
        body.setTypeface(Typeface.create("serif", Typeface.NORMAL));
        body.setPadding(dp(16), dp(centred ? 8 : 12), dp(16), dp(centred ? 8 : 12));
        if (centred) { body.setGravity(Gravity.CENTER); body.setShadowLayer(dp(2), 0, dp(1), 0xFF000000); }
        addRow(body, centred ? 0 : 12);
    }

    private void addRow(View view, int bottomMargin) {
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-1, -2);
        params.bottomMargin = dp(bottomMargin);
        column.addView(view, params);
    }

    private void addButton(String text, int row, boolean first) { addRow(button(text, row, first), 6); }

    private InputMethodManager keyboard() {
        return getContext().getSystemService(InputMethodManager.class);
    }

    /**
     * Builds the single-line name field that stands in for the menu rows. The DONE action and the
     * Create button both end in submitProfileName.
     */
    private void addProfileName(String value, int limit) {
        EditText field = new EditText(getContext()); profileName = field;
        field.setSingleLine(true); field.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_WORDS);
        // The length filter caps typed or pasted text at limit characters.
        field.setFilters(new InputFilter[] {new InputFilter.LengthFilter(limit)});
        field.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI | EditorInfo.IME_ACTION_DONE);
        field.setHint("Profile name"); field.setText(value); field.setTextColor(PauseTheme.IVORY);
        field.setHintTextColor(PauseTheme.IVORY); field.setPadding(dp(16), dp(10), dp(16), dp(10));
        field.setBackground(PauseTheme.control(density, false)); field.setSelectAllOnFocus(true);
        field.setOnEditorActionListener((v, action, e) -> {
            if (action != EditorInfo.IME_ACTION_DONE) return false;
            submitProfileName();
            return true;
        });
        addRow(field, 10);
        // Posted so that focus is requested after the field is attached. The identity check skips
        // a field that a later showMenu has replaced or dropped, and the keyboard is not shown
        // when a gamepad is in use.
        field.post(() -> {
            if (profileName == field && field.isShown() && field.requestFocus() && !input.hasGamepad())
                keyboard().showSoftInput(field, InputMethodManager.SHOW_IMPLICIT);
        });
    }

    /**
     * Trims the text, then rejects an empty name, "." and "..", and anything with a backslash,
     * slash, colon, asterisk, question mark, double quote, angle bracket, pipe or control
     * character. For example, " Hero " is sent as "Hero", while "My:Save" shows the error and
     * sends nothing.
     */
    private void submitProfileName() {
        if (profileName == null) return;
        String value = profileName.getText().toString().trim();
        if (value.isEmpty() || value.equals(".") || value.equals("..")
                || !value.matches("[^\\\\/:*?\"<>|\\p{Cntrl}]+")) {
            profileName.setError("Enter a name without special characters");
            return;
        }
        keyboard().hideSoftInputFromWindow(profileName.getWindowToken(), 0);
        GameActivity.nativeProfileName(revision, value);
    }

    /**
     * A negative row other than -1 is a local action; every other value is sent as is. The focus
     * listener maps real view focus onto the selection index through indexOf.
     */
    private Button button(String text, int row, boolean first) {
        Button result = new Button(getContext()); result.setText(text); result.setAllCaps(false);
        result.setTextSize(compact ? 16 : 19); result.setGravity(Gravity.CENTER);
        result.setTypeface(Typeface.create("serif", Typeface.BOLD));
        result.setMinHeight(0); result.setMinimumHeight(dp(compact ? 44 : 51));
        result.setPadding(dp(compact ? 9 : 16), dp(compact ? 5 : 9), dp(compact ? 9 : 16), dp(compact ? 5 : 9));
        result.setTextColor(first ? PauseTheme.INK : PauseTheme.IVORY);
        result.setBackground(PauseTheme.control(density, first));
        result.setOnClickListener(v -> {
            if (row == MOBILE_SETTINGS) openMobileSettings.run();
            else if (row == CREATE_PROFILE) submitProfileName();
            else GameActivity.nativeFrontendRow(revision, row);
        });
        // indexOf finds the button because it is added to buttons below, before any focus can
        // occur.
        result.setOnFocusChangeListener((v, hasFocus) -> { if (hasFocus) focusButton(buttons.indexOf(result)); });
        // currentMenu[17] holds one flag per row; a '1' at the row's position enables
        // hold-to-delete. Rows past its length get none.
        if (row >= 0 && currentMenu != null && currentMenu[17].length() > row && currentMenu[17].charAt(row) == '1') addProfileHold(result, row, text);
        buttons.add(result);
        return result;
    }

    /**
     * The listener returns false on ACTION_DOWN so the normal press and click still run. Once the
     * hold reveals the delete button, held turns true and the following UP returns true, so that
     * release does not also click the row.
     */
    private void addProfileHold(Button result, int profileRow, String label) {
        // Captured so that a reveal firing after showMenu has loaded a menu with a different
        // revision does nothing.
        int menuRevision = revision;
        float touchSlop = ViewConfiguration.get(getContext()).getScaledTouchSlop();
        result.setOnTouchListener(new View.OnTouchListener() {
            private float downX, downY;
            private boolean held;
            private final Runnable reveal = () -> {
                if (!result.isShown() || menuRevision != revision) return;
                held = true; result.setPressed(false);
                // Any earlier delete button is removed from both the footer and buttons, so only
                // one is present.
                if (deleteButton != null) { footer.removeView(deleteButton); buttons.remove(deleteButton); }
                deleteButton = button("Delete profile “" + label + "”", DELETE_PROFILE + profileRow, false);
                // Delete is inserted before Back with weight 2, so it takes two thirds of the
                // footer; a menu without Back shows it in the footer alone.
                footer.addView(deleteButton, 0, new LinearLayout.LayoutParams(0, -2, 2f));
                footer.setVisibility(VISIBLE);
                // Resets Back to weight 1 against the delete button's weight 2.
                if (footer.getChildCount() > 1) footer.getChildAt(1).setLayoutParams(new LinearLayout.LayoutParams(0, -2, 1f));
            };

            @Override public boolean onTouch(View view, MotionEvent event) {
                switch (event.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    downX = event.getX(); downY = event.getY(); held = false;
                    result.postDelayed(reveal, PROFILE_HOLD_MS);
                    return false;
                case MotionEvent.ACTION_MOVE:
                    // Moving farther than the system touch slop cancels the pending reveal, so a
                    // scroll does not count as a hold.
                    if (Math.hypot(event.getX() - downX, event.getY() - downY) > touchSlop)
                        result.removeCallbacks(reveal);
                    return held;
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    result.removeCallbacks(reveal);
                    return held;
                default:
                    return false;
                }
            }
        });
    }

    /**
     * Ignores out-of-range rows and the current row, unselects the previous button, and asks
     * ancestors to scroll the new one into view.
     */
    private void focusButton(int row) {
        if (row < 0 || row >= buttons.size() || row == selected) return;
        if (selected >= 0) buttons.get(selected).setSelected(false);
        selected = row; Button next = buttons.get(row); next.setSelected(true);
        Rect rectangle = new Rect(); next.getDrawingRect(rectangle);
        next.requestRectangleOnScreen(rectangle);
    }

    /**
     * The trade view handles its own back. Otherwise -1 goes to native code only when the menu
     * allows it, yet true is always returned so the back action is consumed even on startup
     * screens.
     */
    boolean goBack() {
        if (trade.getVisibility() == VISIBLE) return trade.navigate(TouchControlsView.BACK);
        if (canGoBack) GameActivity.nativeFrontendRow(revision, -1);
        return true;
    }

    // Pause and confirm activate, back goes back and the four directions move the selection.
    boolean navigate(int action) {
        if (getVisibility() != VISIBLE) return false;
        if (trade.getVisibility() == VISIBLE) return trade.navigate(action);
        if (settingsPage.getVisibility() == VISIBLE) {
            return action == TouchControlsView.BACK ? goBack() : settings.navigate(action);
        }
        switch (action) {
        case TouchControlsView.UP: case TouchControlsView.DOWN:
        case TouchControlsView.LEFT: case TouchControlsView.RIGHT:
            moveSelection(action); break;
        case TouchControlsView.PAUSE: case TouchControlsView.CONFIRM:
            // With no selection, pause or confirm clicks the first button.
            if (!buttons.isEmpty()) buttons.get(Math.max(0, selected)).performClick();
            break;
        case TouchControlsView.BACK: return goBack();
        }
        return true;
    }

    /**
     * Scores each other enabled, shown button as its gap in the move direction plus 0.05 times its
     * centre offset across it. Going down, a button 10px below and 40px off-centre scores 12 and
     * beats an aligned one 30px below. Buttons behind or overlapping the current one are skipped.
     */
    private void moveSelection(int action) {
        if (buttons.isEmpty()) return;
        if (selected < 0) { focusButton(0); return; }
        boolean vertical = action == TouchControlsView.UP || action == TouchControlsView.DOWN;
        int direction = action == TouchControlsView.UP || action == TouchControlsView.LEFT ? -1 : 1;
        int best = -1;
        float bestScore = Float.POSITIVE_INFINITY;
        Rect current = new Rect(), candidate = new Rect();
        Button currentView = buttons.get(selected);
        // Converting to menuPage coordinates makes buttons in pairs, the column and the footer
        // comparable.
        currentView.getDrawingRect(current); menuPage.offsetDescendantRectToMyCoords(currentView, current);
        Rect source = new Rect(current);
        for (int i = 0; i < buttons.size(); ++i) {
            Button view = buttons.get(i);
            if (i == selected || !view.isEnabled() || !view.isShown()) continue;
            view.getDrawingRect(candidate);
            menuPage.offsetDescendantRectToMyCoords(view, candidate);
            int primary, lateral;
            if (vertical) {
                primary = direction > 0 ? candidate.top - source.bottom : source.top - candidate.bottom;
                lateral = Math.abs(candidate.centerX() - source.centerX());
            } else {
                // Left and right moves only consider buttons whose vertical span overlaps the
                // current one, such as the other half of a pair.
                if (candidate.top >= source.bottom || candidate.bottom <= source.top) continue;
                primary = direction > 0 ? candidate.left - source.right : source.left - candidate.right;
                lateral = Math.abs(candidate.centerY() - source.centerY());
            }
            if (primary < 0) continue;
            float score = primary + lateral * .05f;
            if (score < bestScore) { best = i; bestScore = score; }
        }
        if (best >= 0) focusButton(best);
    }

    @Override public WindowInsets onApplyWindowInsets(WindowInsets windowInsets) {
        Rect insets = TouchInsets.from(windowInsets);
        // Keeps the insets plus 14dp on each side and returns them unconsumed.
        setPadding(insets.left + dp(14), insets.top, insets.right + dp(14), insets.bottom);
        return windowInsets;
    }

    /**
     * Height under 380dp makes the layout compact, and width of 505dp or more makes it wide. A
     * change is rebuilt through post rather than here, and not while the name field, settings or
     * trade page is up.
     */
    @Override protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec) - getPaddingLeft() - getPaddingRight();
        int height = MeasureSpec.getSize(heightMeasureSpec) - getPaddingTop() - getPaddingBottom();
        boolean nextCompact = height < dp(380);
        boolean nextWide = width >= dp(505);
        if (nextCompact != compact || nextWide != wide) {
            compact = nextCompact; wide = nextWide;
            post(() -> { if (currentMenu != null && profileName == null && settingsPage.getVisibility() != VISIBLE && trade.getVisibility() != VISIBLE) showMenu(currentMenu); });
        }
        FrameLayout.LayoutParams page = (FrameLayout.LayoutParams) menuPage.getLayoutParams();
        // The menu page is at most 600dp wide on wide screens and 500dp otherwise, and never wider
        // than the padded width.
        page.width = Math.min(dp(wide ? 600 : 500), Math.max(0, width));
        // Startup menus sit lower, at the smaller of a fifth of the height and the height minus
        // 350dp, never below 0. At density 1, a height of 600 gives 120, and a height of 400 gives
        // 50.
        page.topMargin = canGoBack ? 0 : Math.max(0, Math.min(height / 5, height - dp(350)));
        FrameLayout.LayoutParams settingsPageLayout = (FrameLayout.LayoutParams) settingsPage.getLayoutParams();
        settingsPageLayout.width = Math.min(dp(680), Math.max(0, width));
        settingsPageLayout.topMargin = settingsPageLayout.bottomMargin = dp(compact ? 4 : 12);
        settingsTitle.getLayoutParams().height = dp(compact ? 36 : 48);
        ((LinearLayout.LayoutParams) settings.getLayoutParams()).topMargin = dp(compact ? 5 : 10);
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
}
