/*
 * Builds the settings pages as a vertical layout, with a scrolling form of rows above a row of
 * action buttons. showPage clears the previous page and builds the rows for gameplay, graphics,
 * gamepad or, for any other type, audio. Sliders and switches created as ordinary are packed into
 * one int word by apply and unpacked by load, at bit offsets chosen per page by sliderShift and
 * toggleShift. Graphics output and field-of-view controls are not packed; they are read from and
 * written straight to the activity. Every focusable control is appended to one list, and its order
 * drives navigate for controller selection, clicking and value stepping.
 */
package org.rennobex.tlc;

import android.content.res.ColorStateList;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.function.IntConsumer;
import java.util.function.IntFunction;

final class PauseSettingsView extends LinearLayout {
    /**
     * Page types passed to showPage; any value other than GRAPHICS, GAMEPLAY or GAMEPAD is built
     * as the audio page, so SOUND only needs to differ from those three.
     */
    static final int GRAPHICS = 5, SOUND = 4, GAMEPLAY = 3, GAMEPAD = 6;
    /**
     * Packed word the Default button loads on the gameplay page, read with the gameplay layout of
     * sliderShift and toggleShift: switches in bits 0 to 7, the two ordinary sliders in the bytes
     * above them.
     */
    private static final int GAME_DEFAULTS = 6566652;
    private static final ColorStateList GOLD =
            android.content.res.ColorStateList.valueOf(PauseTheme.GOLD);
    /**
     * Audio slider labels; with the audio layout, Music, Sound effects and Speech take bytes at
     * shifts 0, 8 and 16.
     */
    private static final String[] AUDIO = {"Music", "Sound effects", "Speech"};
    /**
     * Gameplay switch labels, packed in order into bits 0 to 7 of the gameplay word, one bit each.
     */
    private static final String[] GAME = {"Invert horizontal camera movement",
            "Invert vertical camera movement", "Recenter camera tilt automatically",
            "Subtitles", "Tutorials", "Guildmaster's guidance", "Interface hints",
            "Lock-on indicator"};
    /**
     * Names shown for sliders whose max is 3, indexed by progress 0 to 3.
     */
    private static final String[] DETAIL_LABELS = {"Minimum", "Low", "Medium", "High"};

    private final GameActivity activity;
    private final PauseControlsView style;
    private final Runnable onBack;
    private final ScrollView scroll;
    private final LinearLayout form, actions;
    /**
     * Every focusable control of the current page in top-to-bottom order, followed by the action
     * buttons; navigate moves through this list by index.
     */
    private final java.util.ArrayList<View> controls = new java.util.ArrayList<>();
    /**
     * Only sliders and switches added as ordinary go here, and their positions decide their bit
     * offsets in the packed word, so adding or reordering one shifts every later value.
     */
    private final java.util.ArrayList<SeekBar> sliders = new java.util.ArrayList<>();
    private final java.util.ArrayList<Switch> toggles = new java.util.ArrayList<>();
    /**
     * Page-specific controls are null whenever their page is not shown; apply and the Default
     * button test fieldOfView and renderScale against null to tell which page is up.
     */
    private SeekBar fieldOfView;
    private SeekBar casSharpness;
    private SeekBar renderScale, resolution, aspect, frameLimit;
    private Switch fpsCounter, antialiasing, casEnabled;
    private TextView renderScaleNote;
    /**
     * selected is an index into controls, or -1 when nothing is highlighted; page is the type last
     * passed to showPage.
     */
    private int selected = -1, page;
    private IntConsumer onApply;
    private InputLabels bindingProfile;
    private Button profileButton;
    /**
     * Rows in the same order as ControllerBindings.ACTIONS, so index i of this list shows action
     * ACTIONS[i].
     */
    private final java.util.ArrayList<Button> bindingRows = new java.util.ArrayList<>();

    PauseSettingsView(GameActivity context, PauseControlsView style, Runnable onBack) {
        super(context);
        activity = context;
        this.style = style;
        this.onBack = onBack;
        setOrientation(VERTICAL);
        // fillViewport lets the centered frame stretch to the scroll height, so a short form sits
        // vertically centered while a long one scrolls.
        scroll = new ScrollView(context);
        scroll.setFillViewport(true);
        var center = new android.widget.FrameLayout(context);
        form = new LinearLayout(context);
        form.setOrientation(VERTICAL);
        center.addView(form, new android.widget.FrameLayout.LayoutParams(-1, -2, Gravity.CENTER));
        scroll.addView(center, new android.widget.FrameLayout.LayoutParams(-1, -2));
        // Height 0 with weight 1 gives the scroll view all the space left after the action row.
        addView(scroll, new LayoutParams(-1, 0, 1));
        actions = new LinearLayout(context);
        actions.setGravity(Gravity.END);
        actions.setPadding(0, style.dp(8), 0, 0);
        addView(actions, new LayoutParams(-1, -2));
    }

    /**
     * Rebuilds the view for one page, starting from an empty form and action row. selectedValue is
     * the page's current packed word, or negative when none is known; in that case Apply stays
     * disabled and the ordinary controls keep their initial zero.
     */
    void showPage(int type, int selectedValue, IntConsumer applyAction) {
        page = type;
        // The incoming word is stored for the page before anything is built; apply stores the new
        // word again later.
        new LaunchPreferences(activity).recordGameOptions(type, selectedValue);
        onApply = applyAction;
        selected = -1;
        form.removeAllViews();
        actions.removeAllViews();
        controls.clear();
        sliders.clear();
        toggles.clear();
        // Resetting these to null keeps apply and Default from touching controls that belong to a
        // page no longer shown.
        fieldOfView = null;
        casSharpness = null;
        renderScale = null;
        frameLimit = null;
        aspect = null;
        resolution = null;
        fpsCounter = null;
        antialiasing = null;
        casEnabled = null;
        renderScaleNote = null;
        // The gamepad page gets no Apply, Default or Back button; its bindings change as soon as a
        // key is captured.
        if (type == GAMEPAD) {
            showGamepad();
            return;
        }
        if (type == GAMEPLAY) {
            addSlider("Profile camera sensitivity");
            // Not ordinary, so it stays out of the packed word; progress 0 to 50 maps to FOV_MIN
            // plus that many degrees.
            fieldOfView = addSlider("Field of view (FOV)", 50,
                    value -> (LaunchPreferences.FOV_MIN + value) + "°", false);
            fieldOfView.setProgress(activity.gameplayFov() - LaunchPreferences.FOV_MIN);
            addSlider("HUD opacity");
            for (String item : GAME) addToggle(item);
        } else if (type == GRAPHICS) {
            DisplayOptions options = activity.displayOptions();
            resolution = addSlider("Game resolution", DisplayOptions.RESOLUTIONS - 1,
                    DisplayOptions::resolutionLabel, false);
            resolution.setProgress(options.resolution);
            aspect = addSlider("Aspect ratio", DisplayOptions.ASPECT_RATIOS - 1,
                    DisplayOptions::aspectLabel, false);
            aspect.setProgress(options.aspect);
            // Progress 0 to 10 maps to 50% through 100% in 5% steps, so a stored scale of 75
            // becomes progress (75 - 50) / 5 = 5.
            renderScale = addSlider("Auto resolution scale", 10,
                    value -> (50 + value * 5) + "%", false);
            renderScale.setProgress((activity.renderScale() - 50) / 5);
            frameLimit = addSlider("Frame rate limit", DisplayOptions.FRAME_LIMITS - 1,
                    DisplayOptions::limitLabel, false);
            frameLimit.setProgress(options.limit);
            fpsCounter = addToggle("FPS counter", false);
            fpsCounter.setChecked(options.counter);
            casEnabled = addToggle("AMD FidelityFX CAS", false);
            casEnabled.setChecked(activity.casEnabled());
            // Progress 0 to 99 shows 1% to 100%, so the stored sharpness is shifted down by one to
            // fit.
            casSharpness = addSlider("AMD CAS sharpness", 99,
                    value -> (1 + value) + "%", false);
            casSharpness.setProgress(activity.casSharpness() - 1);
            // Sharpness can be moved only while CAS is on, both now and whenever the switch
            // changes.
            casSharpness.setEnabled(casEnabled.isChecked());
            casEnabled.setOnCheckedChangeListener((button, checked) ->
                    casSharpness.setEnabled(checked));
            antialiasing = addToggle("FXAA anti-aliasing", false);
            antialiasing.setChecked(activity.antialiasing());
            // Created after the output sliders: updateRenderScaleNote reads renderScale,
            // resolution and aspect, and returns early while this field is null, so the
            // setProgress calls above never reach it before those sliders exist.
            renderScaleNote = addGuideRow("");
            updateRenderScaleNote();
            // These four ordinary sliders come first in the sliders list and take two bits each at
            // shifts 0, 2, 4 and 6; Brightness then takes shift 8 and Vertical sync bit 16.
            for (String item : new String[] {
                    "Textures", "Geometry", "Shadows", "Effects" }) addSlider(item, 3);
            addSlider("Brightness");
            addToggle("Vertical sync");
        } else for (String item : AUDIO) addSlider(item);
        if (onBack != null) {
            Button back = style.button("‹  Back", false, onBack);
            actions.addView(back);
            // A weight-1 spacer pushes Default and Apply to the far end when Back is present.
            actions.addView(new View(activity), new LayoutParams(0, 1, 1));
            controls.add(back);
        }
        // Loads the page's packed defaults into the ordinary controls, then resets the unpacked
        // ones by hand: FOV progress 20, render scale 100%, CAS sharpness 50%, first resolution,
        // aspect and limit entries, and switches off.
        Button defaults = style.button("Default", false, () -> {
            load(type == GAMEPLAY ? GAME_DEFAULTS :
                    type == GRAPHICS ? LaunchPreferences.GRAPHICS_DEFAULTS
                            : LaunchPreferences.AUDIO_DEFAULTS);
            if (fieldOfView != null) fieldOfView.setProgress(20);
            if (renderScale != null) {
                resolution.setProgress(0);
                aspect.setProgress(0);
                frameLimit.setProgress(0);
                fpsCounter.setChecked(false);
                renderScale.setProgress(10);
                casEnabled.setChecked(false);
                antialiasing.setChecked(false);
                casSharpness.setProgress(49);
            }
        });
        LayoutParams resetLayout = new LayoutParams(-2, -2);
        resetLayout.rightMargin = style.dp(8);
        actions.addView(defaults, resetLayout);
        Button apply = style.button("Apply", true, this::apply);
        apply.setEnabled(selectedValue >= 0);
        actions.addView(apply);
        // Action buttons come after the form controls, so DOWN from the last row reaches them.
        controls.add(defaults);
        controls.add(apply);
        // Loaded only after the rows exist; setProgress fires each row's listener, so the row text
        // matches its value.
        if (selectedValue >= 0) load(selectedValue);
        scroll.scrollTo(0, 0);
    }

    /**
     * Builds the binding page for the profile that matches the activity's input labels; any label
     * other than PLAYSTATION starts on the Xbox profile. The profile button flips between the two
     * profiles, each action row starts a capture, and Reset restores the shown profile. Each
     * change goes to the activity's ControllerBindings and is redrawn by refreshBindings.
     */
    private void showGamepad() {
        bindingProfile = activity.inputLabels() == InputLabels.PLAYSTATION
                ? InputLabels.PLAYSTATION : InputLabels.XBOX;
        bindingRows.clear();
        profileButton = style.button("", false, () -> {
            // Any capture in progress is stopped before the profile changes, so a pending key
            // cannot land in the profile being left.
            activity.cancelBindingCapture();
            bindingProfile = bindingProfile == InputLabels.XBOX
                    ? InputLabels.PLAYSTATION : InputLabels.XBOX;
            refreshBindings();
        });
        styleRow(profileButton);
        controls.add(profileButton);
        // Guide rows go into the form but not into controls, so selection skips them.
        addGuideRow("Use the left stick to move and the right stick to look around. In menus and " +
                "panels, navigate with the D-pad, confirm with the bottom face button and close " +
                "with the right face button.");
        addGuideRow("Select an action, then press a controller button. If it is already " +
                "assigned, the two bindings will swap.");
        for (int action : ControllerBindings.ACTIONS) {
            Button binding = style.button("", false, () -> startBinding(action));
            binding.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
            binding.setPadding(style.dp(16), 0, style.dp(16), 0);
            styleRow(binding);
            controls.add(binding);
            bindingRows.add(binding);
        }
        Button cancel = style.button("Clear selection", false, activity::cancelBindingCapture);
        Button reset = style.button("Reset profile", false, () -> {
            activity.cancelBindingCapture();
            activity.controllerBindings().reset(bindingProfile);
            refreshBindings();
        });
        actions.addView(cancel);
        actions.addView(reset);
        controls.add(cancel);
        controls.add(reset);
        refreshBindings();
        scroll.scrollTo(0, 0);
    }

    /**
     * Cancels any earlier capture, shows a prompt on this action's row and asks the activity for
     * the next controller key. The profile is copied into a local first, so the key binds to the
     * profile shown when the row was chosen. A key of 0 binds nothing; refreshing then replaces
     * the prompt with the stored label, and the refresh is skipped once another page is shown.
     */
    private void startBinding(int action) {
        activity.cancelBindingCapture();
        InputLabels profile = bindingProfile;
        for (int index = 0; index < ControllerBindings.ACTIONS.length; index++) {
            if (ControllerBindings.ACTIONS[index] == action) {
                bindingRows.get(index).setText("Press a button for “" +
                        ControllerBindings.name(action) + "”");
            }
        }
        activity.captureBinding(key -> {
            if (key != 0) activity.controllerBindings().bind(profile, action, key);
            if (page == GAMEPAD) refreshBindings();
        });
    }

    /**
     * Rewrites the profile button and every binding row from the activity's bindings for the shown
     * profile; this relies on bindingRows and ACTIONS sharing indices.
     */
    private void refreshBindings() {
        profileButton.setText((bindingProfile == InputLabels.XBOX ?
                "Xbox profile" : "PlayStation profile") + "   ›");
        for (int index = 0; index < bindingRows.size(); index++) {
            int action = ControllerBindings.ACTIONS[index];
            ControllerBindings bindings = activity.controllerBindings();
            String label = bindings.label(bindingProfile, action);
            // An unbound SNEAK falls back to ALTERNATE's button when that one is bound.
            if (action == TouchControlsView.SNEAK &&
                    bindings.key(bindingProfile, TouchControlsView.SNEAK)
                            == ControllerBindings.UNBOUND &&
                    bindings.key(bindingProfile, TouchControlsView.ALTERNATE)
                            != ControllerBindings.UNBOUND) {
                label += " when needed";
            }
            bindingRows.get(index).setText(ControllerBindings.name(action) + "   ·   " + label);
        }
    }

    /**
     * Adds a text row that cannot be focused and returns it, so the graphics page can change the
     * text later.
     */
    private TextView addGuideRow(String value) {
        TextView row = new TextView(activity);
        row.setText(value);
        row.setTextSize(17);
        row.setTextColor(PauseTheme.IVORY);
        row.setTypeface(Typeface.create("serif", Typeface.NORMAL));
        row.setPadding(style.dp(16), style.dp(10), style.dp(16), style.dp(10));
        styleRow(row);
        return row;
    }

    /**
     * Appends a row to the form at full width, with a 10dp gap below and the shared unselected
     * control background; every row, focusable or not, goes through here.
     */
    private void styleRow(View row) {
        row.setBackground(PauseTheme.control(style.density(), false));
        LayoutParams layout = new LayoutParams(-1, -2);
        layout.bottomMargin = style.dp(10);
        form.addView(row, layout);
    }

    private void addSlider(String label) {
        addSlider(label, 100);
    }

    private void addSlider(String label, int max) {
        // Sliders with max 3 show detail names, so progress 2 reads Medium; all others show their
        // progress as a percent.
        addSlider(label, max, value -> max == 3 ? DETAIL_LABELS[value] : value + "%", true);
    }

    /**
     * Adds a labeled slider row whose text shows the label and the formatted value. Every slider
     * joins controls, but only ordinary ones join sliders and so the packed word. The text starts
     * at format(0) to match the bar's initial progress, and the listener keeps it current.
     */
    private SeekBar addSlider(String label, int max, IntFunction<String> format,
                              boolean ordinary) {
        LinearLayout row = new LinearLayout(activity);
        row.setOrientation(VERTICAL);
        row.setPadding(style.dp(20), style.dp(10), style.dp(20), 0);
        styleRow(row);
        TextView text = new TextView(activity);
        text.setTextSize(18);
        text.setTextColor(PauseTheme.IVORY);
        text.setTypeface(Typeface.create("serif", Typeface.NORMAL));
        text.setText(label + "   " + format.apply(0));
        row.addView(text);
        SeekBar bar = new SeekBar(activity);
        bar.setContentDescription(label);
        bar.setMax(max);
        bar.setProgressTintList(GOLD);
        bar.setThumbTintList(GOLD);
        bar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            public void onProgressChanged(SeekBar changed, int progress, boolean user) {
                text.setText(label + "   " + format.apply(progress));
                // Only the three sliders that feed the render mode refresh the note; on other
                // pages these fields are null and never match.
                if (changed == renderScale || changed == resolution || changed == aspect)
                    updateRenderScaleNote();
            }
            // Dragging a slider switches the activity to touch input.
            public void onStartTrackingTouch(SeekBar seek) { activity.useTouchInput(); }
            public void onStopTrackingTouch(SeekBar seek) {}
        });
        row.addView(bar, new LinearLayout.LayoutParams(-1, style.dp(48)));
        controls.add(bar);
        if (ordinary) sliders.add(bar);
        return bar;
    }

    /**
     * Enables the render scale slider only while the first resolution entry is chosen. The note
     * text depends on whether renderModePending reports that the chosen scale in percent,
     * resolution and aspect need a relaunch.
     */
    private void updateRenderScaleNote() {
        if (renderScaleNote == null) return;
        renderScale.setEnabled(resolution.getProgress() == 0);
        boolean changesMode = activity.renderModePending(50 + renderScale.getProgress() * 5,
                resolution.getProgress(), aspect.getProgress());
        renderScaleNote.setText(changesMode
                ? "Resolution and aspect ratio changes take effect the next time you launch the game."
                : "Changes to the FPS counter and frame rate limit take effect immediately.");
    }

    private void addToggle(String label) {
        addToggle(label, true);
    }

    /**
     * Adds a switch row; only ordinary switches join toggles and so the packed word.
     */
    private Switch addToggle(String label, boolean ordinary) {
        Switch item = new Switch(activity);
        item.setText(label);
        item.setTextColor(PauseTheme.IVORY);
        item.setTypeface(Typeface.create("serif", Typeface.NORMAL));
        item.setTextSize(18);
        item.setMinHeight(style.dp(54));
        item.setPadding(style.dp(20), style.dp(7), style.dp(20), style.dp(7));
        // The thumb is gold when checked and a fixed color otherwise.
        item.setThumbTintList(new android.content.res.ColorStateList(new int[][] {
                { android.R.attr.state_checked }, {} },
                new int[] { PauseTheme.GOLD, 0xff908572 }));
        // Returning false leaves the switch to handle the touch itself; the press only tells the
        // activity that touch input is in use.
        item.setOnTouchListener((button, event) -> {
            if (event.getActionMasked() == MotionEvent.ACTION_DOWN)
                activity.useTouchInput();
            return false;
        });
        styleRow(item);
        controls.add(item);
        if (ordinary) toggles.add(item);
        return item;
    }

    // Unpacks slider values and toggle bits from a single packed options word.
    private void load(int packed) {
        // Each slider reads its field at its page offset, masked to 2 bits when its max is 3 and
        // to 8 bits otherwise, and SeekBar clamps any value above max. With the audio layout, the
        // word 6569040 gives Music 80, Sound effects 60 and Speech 100.
        for (int index = 0; index < sliders.size(); index++)
            sliders.get(index).setProgress((packed >>> sliderShift(index))
                    & (sliders.get(index).getMax() == 3 ? 3 : 255));
        // A switch is on when its bit is set; on the graphics page, toggleShift puts the single
        // ordinary switch at bit 16.
        for (int index = 0; index < toggles.size(); index++)
            toggles.get(index).setChecked((packed & (1 << toggleShift(index))) != 0);
    }

    /**
     * Sends the unpacked gameplay or graphics values straight to the activity, then packs the
     * ordinary controls into one word, hands it to onApply and stores it for the page. On the
     * graphics page, details 2, 1, 3, 0, brightness 50 and vertical sync on pack as 2 | 1<<2 |
     * 3<<4 | 0<<6 | 50<<8 | 1<<16 = 78390.
     */
    private void apply() {
        if (fieldOfView != null) activity.applyGameplayFov(fieldOfView.getProgress()
                + LaunchPreferences.FOV_MIN);
        if (renderScale != null) activity.applyGraphicsOutput(50 + renderScale.getProgress() * 5,
                casEnabled.isChecked(), 1 + casSharpness.getProgress(),
                antialiasing.isChecked(), new DisplayOptions(resolution.getProgress(), aspect.getProgress(),
                        frameLimit.getProgress(), fpsCounter.isChecked()));
        int packed = 0;
        for (int index = 0; index < sliders.size(); index++)
            packed |= sliders.get(index).getProgress() << sliderShift(index);
        for (int index = 0; index < toggles.size(); index++)
            if (toggles.get(index).isChecked()) packed |= 1 << toggleShift(index);
        onApply.accept(packed);
        new LaunchPreferences(activity).recordGameOptions(page, packed);
    }

    // Bit offsets of each value inside the packed options word, per page layout.
    private int sliderShift(int index) { return page == GRAPHICS
            ? (index < 4 ? index * 2 : 8) : index * 8 + (page == GAMEPLAY ? 8 : 0); }
    /**
     * The graphics page has a single ordinary switch, at bit 16 above the brightness byte; on
     * other pages switch i takes bit i.
     */
    private int toggleShift(int index) { return page == GRAPHICS ? 16 : index; }
    /**
     * A slider's selection is shown on its whole row, the bar's parent, so the label highlights
     * too; other controls highlight themselves.
     */
    private View focusRing(int index) { var control = controls.get(index);
        return control instanceof SeekBar ? (View) control.getParent() : control; }

    /**
     * Moves the highlight and clamps the index to the list, so UP on the first control or DOWN on
     * the last stays put. It then asks the parents, including the scroll view, to bring the new
     * control into view. Callers must keep controls non-empty.
     */
    private void select(int index) {
        if (selected >= 0) focusRing(selected).setSelected(false);
        selected = Math.max(0, Math.min(controls.size() - 1, index));
        View current = focusRing(selected);
        current.setSelected(true);
        Rect bounds = new Rect();
        current.getDrawingRect(bounds);
        current.requestRectangleOnScreen(bounds);
    }

    /**
     * Handles one controller menu action and returns whether it was consumed; actions outside
     * CONFIRM through RIGHT are left to the caller. The first action after a page is built only
     * highlights the first control, except CONFIRM, which also acts on it.
     */
    boolean navigate(int action) {
        if (action < TouchControlsView.CONFIRM || action > TouchControlsView.RIGHT) return false;
        if (controls.isEmpty()) return false;
        if (selected < 0) { select(0); if (action != TouchControlsView.CONFIRM) return true; }
        View control = controls.get(selected);
        switch (action) {
            case TouchControlsView.UP -> select(selected - 1);
            case TouchControlsView.DOWN -> select(selected + 1);
            // Confirm clicks buttons and switches but not sliders, and a disabled control, such as
            // Apply without a known value, ignores it.
            case TouchControlsView.CONFIRM -> { if (!(control instanceof SeekBar) && control.isEnabled()) control.performClick(); }
            // LEFT and RIGHT step a slider by 1 when its max is 10 or less and by 5 otherwise, so
            // a detail slider moves one level and brightness moves 5%. A switch is set on by RIGHT
            // and off by LEFT rather than flipped, and an action button moves only to a neighbor
            // within the action row.
            case TouchControlsView.LEFT, TouchControlsView.RIGHT -> { if (control instanceof SeekBar bar) { if (bar.isEnabled()) bar.setProgress(bar.getProgress() +
                    (action == TouchControlsView.RIGHT ? 1 : -1) * (bar.getMax() <= 10 ? 1 : 5)); }
                else if (control instanceof Switch) { ((Switch) control).setChecked(action == TouchControlsView.RIGHT); }
                else if (control.getParent() == actions) { int next = selected + (action == TouchControlsView.RIGHT ? 1 : -1);
                    if (next >= 0 && next < controls.size() && controls.get(next).getParent() == actions)
                        select(next); } }
        }
        // Returns true even when nothing changed, so the action is not passed on.
        return true;
    }
}
