/*
 * Keeps working copies of launcher display, audio, graphics, touch-control and controller-binding
 * settings, and writes them back only when Apply is pressed. open() loads every working field from
 * LaunchPreferences, TouchControlSettings, HudPlacement and per-pad ControllerBindings snapshots.
 * selectTab then rebuilds the scrolling form for one tab, and each control writes straight into
 * those fields. Reset restores one tab's defaults in memory and rebuilds it, and Back closes
 * without saving. open() must run before tabs are shown, since the builders read touch, placement
 * and mappings. capture() and cancelCapture() are package-level entry points for key handling
 * while a binding row waits for a button.
 */
package org.rennobex.tlc;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.Gravity;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.function.Consumer;
import java.util.function.IntConsumer;
import java.util.function.IntFunction;

/** Launcher settings with graphics, audio, controls and save import tabs. */
final class LauncherSettingsView extends LinearLayout {
    /**
     * Bit flag inside the packed graphics int. The low 8 bits hold the quality level and are
     * masked separately, so vsync and quality never overwrite each other.
     */
    private static final int VSYNC = 0x00010000;
    private static final String[] TABS = {"Graphics", "Audio", "Controls", "Saves"};
    private static final String[] QUALITY = {"Minimum", "Low", "Medium", "High"};
    /**
     * Order defines the index used by pad and mappings; showBindings labels index 0 "Xbox" and
     * index 1 "DualShock".
     */
    private static final InputLabels[] PADS = {InputLabels.XBOX, InputLabels.PLAYSTATION};

    private final LaunchPreferences preferences;
    private final SharedPreferences touchPreferences;
    private final ControllerBindings bindings;
    /**
     * Parallel to TABS; index 3 is the Saves tab, for which Reset is disabled.
     */
    private final Button[] tabs = new Button[TABS.length];
    private final ScrollView scroll;
    private final LinearLayout form;
    private final Button reset;
    /**
     * Key buttons in ControllerBindings.ACTIONS order, cleared and refilled each time the
     * controller page is built, so position i matches mappings[pad][i] and capture.
     */
    private final ArrayList<Button> mappingRows = new ArrayList<>();
    /**
     * One working key-code array per pad, filled from bindings.snapshot in open(). It is edited in
     * place by capture(), swapped for defaults by reset, and compared with a fresh snapshot in
     * apply().
     */
    private final int[][] mappings = new int[PADS.length][];
    private final Runnable importSaves;

    /**
     * capture is the action row waiting for a button, or -1 when none. capturedKey holds the key
     * just bound until its ACTION_UP, so that key's repeat and release events are swallowed. scale
     * is a percentage from 50 to 100 in steps of 5.
     */
    private int tab, pad, capture = -1, capturedKey = 0, scale, resolution, aspect, limit;
    private int audio, graphics, sharpness;
    /**
     * graphicsEdited gates queueGraphics in apply(); only the quality buttons, the vsync switch or
     * a graphics reset set it.
     */
    private boolean fpsCounter, casEnabled, antialiasing, preferOpenSLES, graphicsEdited, importing;
    private String importResult = "";
    /**
     * open() does not reset touchPage or pad, so the Controls tab reopens on the page and pad last
     * viewed.
     */
    private boolean touchPage = true, touchChanged, placementChanged;
    private SeekBar renderScaleControl;
    private TouchControlSettings touch;
    private HudPlacement placement;

    /**
     * Builds the fixed chrome: heading, tab row, weighted scroll area and footer. The form stays
     * empty until open() selects a tab.
     */
    LauncherSettingsView(Context c, Runnable close, Runnable importSaves) {
        super(c);
        this.importSaves = importSaves;
        preferences = new LaunchPreferences(c);
        touchPreferences = TouchControlSettings.preferences(c);
        bindings = new ControllerBindings(c);
        setOrientation(VERTICAL); setPadding(LauncherTheme.dp(c, 9), LauncherTheme.dp(c, 6), LauncherTheme.dp(c, 9), LauncherTheme.dp(c, 6));
        setBackground(LauncherTheme.panel(false));

        TextView h = LauncherTheme.text(c, "Settings", 26, LauncherTheme.INK, true);
        h.setGravity(Gravity.CENTER);
        h.setPadding(LauncherTheme.dp(c, 52), 0, LauncherTheme.dp(c, 29), 0);
        h.setBackground(LauncherTheme.heading()); h.setAccessibilityHeading(true);
        LinearLayout.LayoutParams hp = new LayoutParams(LayoutParams.WRAP_CONTENT, LauncherTheme.dp(c, 46)); hp.gravity = Gravity.CENTER_HORIZONTAL; addView(h, hp);

        LinearLayout row = new LinearLayout(c); addView(row, new LayoutParams(LayoutParams.MATCH_PARENT, LauncherTheme.dp(c, 50)));
        for (int i = 0; i < TABS.length; i++) {
            final int index = i;
            tabs[i] = LauncherTheme.button(c, TABS[i], null, false, 16, () -> selectTab(index));
            tabs[i].setPadding(LauncherTheme.dp(c, 8), 2, LauncherTheme.dp(c, 8), 2); row.addView(tabs[i], new LayoutParams(0, LayoutParams.MATCH_PARENT, 1));
        }
        scroll = new ScrollView(c); scroll.setFillViewport(true);
        scroll.setBackground(LauncherTheme.panel(true)); form = new LinearLayout(c); form.setOrientation(VERTICAL);
        form.setPadding(LauncherTheme.dp(c, 14), LauncherTheme.dp(c, 8), LauncherTheme.dp(c, 14), LauncherTheme.dp(c, 8)); scroll.addView(form, new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        LayoutParams sp = new LayoutParams(LayoutParams.MATCH_PARENT, 0, 1); sp.topMargin = LauncherTheme.dp(c, 4); sp.bottomMargin = LauncherTheme.dp(c, 5); addView(scroll, sp);

        row = new LinearLayout(c); addView(row, new LayoutParams(LayoutParams.MATCH_PARENT, LauncherTheme.dp(c, 48)));
        reset = footerButton("Reset", false, this::resetTab); row.addView(reset, new LayoutParams(0, LayoutParams.MATCH_PARENT, 1));
        // Apply saves every working value and then closes. Back only closes, so unapplied edits
        // are dropped and reloaded by the next open().
        row.addView(footerButton("Apply", true, () -> { apply(); close.run(); }), new LayoutParams(0, LayoutParams.MATCH_PARENT, 1.3f));
        row.addView(footerButton("Back", false, close), new LayoutParams(0, LayoutParams.MATCH_PARENT, 1));
    }

    private Button footerButton(String label, boolean accent, Runnable action) {
        Button b = LauncherTheme.button(getContext(), label, null, accent, 16, action);
        b.setPadding(5, 2, 5, 2);
        return b;
    }

    /**
     * Reloads all working state from storage, discarding edits from a previous session that was
     * closed without Apply.
     */
    void open() {
        scale = preferences.scale();
        DisplayOptions options = preferences.displayOptions();
        resolution = options.resolution; aspect = options.aspect; limit = options.limit;
        fpsCounter = options.counter; casEnabled = preferences.casEnabled();
        antialiasing = preferences.antialiasing(); preferOpenSLES = preferences.preferOpenSLES(); sharpness = preferences.sharpness();
        graphics = preferences.graphics(); graphicsEdited = false; audio = preferences.audio();
        touch = new TouchControlSettings(touchPreferences); placement = new HudPlacement(touchPreferences); placementChanged = false; touchChanged = false;
        // Snapshots keep binding edits out of ControllerBindings until apply().
        for (int i = 0; i < PADS.length; i++) mappings[i] = bindings.snapshot(PADS[i]);
        selectTab(0);
    }

    private void selectTab(int index) {
        // Any pending capture is cleared because the binding rows are about to be rebuilt. Reset
        // is disabled on Saves, where resetTab has nothing to restore.
        tab = index; capture = -1; form.removeAllViews(); reset.setEnabled(index != 3);
        for (int i = 0; i < tabs.length; i++) tabs[i].setSelected(i == index);
        switch (tab) { case 0 -> showGraphics(); case 1 -> showSound(); case 2 -> showControlModes(); default -> showSaveImport(); }
        scroll.scrollTo(0, 0);
    }

    private void showSaveImport() {
        Context c = getContext();
        Button importButton = LauncherTheme.button(c, "Import saves", LauncherTheme.Icon.FOLDER, true, 19, importSaves);
        importButton.setEnabled(!importing);
        form.addView(importButton, new LayoutParams(LayoutParams.MATCH_PARENT, LauncherTheme.dp(c, 56)));
        TextView detail = LauncherTheme.text(c, "Select the PC profile folder containing Profile.bin and your saves. This creates a separate profile. Open it with “Change Profile” in the game.", 16, LauncherTheme.INK, false);
        detail.setPadding(LauncherTheme.dp(c, 8), LauncherTheme.dp(c, 12), LauncherTheme.dp(c, 8), LauncherTheme.dp(c, 8)); form.addView(detail, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        if (!importResult.isEmpty()) { TextView status = LauncherTheme.text(c, importResult, 16, LauncherTheme.INK, true); status.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE); form.addView(status, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT)); }
    }

    /**
     * Rebuilds the Saves tab only when it is showing, so the import button's enabled state and the
     * status line refresh. Otherwise the new values appear the next time tab 3 is selected.
     */
    void setImportStatus(boolean active, String status) { importing = active; importResult = status; if (tab == 3) selectTab(3); }
    void showSavedGames() { selectTab(3); }

    /**
     * Adds a labelled row followed by a one-pixel separator and returns the row for the caller's
     * control. The label is child 0, which is why vertical rows resize getChildAt(0).
     */
    private LinearLayout row(String label) {
        Context c = getContext(); LinearLayout row = new LinearLayout(c); row.setGravity(Gravity.CENTER_VERTICAL);
        row.setMinimumHeight(LauncherTheme.dp(c, 43)); row.setPadding(0, LauncherTheme.dp(c, 3), 0, LauncherTheme.dp(c, 3));
        row.addView(LauncherTheme.text(c, label, 16, LauncherTheme.INK, false), new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
        form.addView(row, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        View separator = new View(c); separator.setBackgroundColor(0x50723D21); form.addView(separator, new LayoutParams(LayoutParams.MATCH_PARENT, 1));
        return row;
    }
    private TextView value(LinearLayout row, String label) { TextView v = LauncherTheme.text(getContext(), label, 15, LauncherTheme.INK, true); v.setGravity(Gravity.END | Gravity.CENTER_VERTICAL); row.addView(v, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT)); return v; }

    private void showGraphics() {
        Context c = getContext();
        TextView display = value(row("Display resolution"), displayResolution());
        // Recomputes on every layout change because getDisplay() is null until the view is
        // attached, in which case displayResolution shows "Auto".
        display.addOnLayoutChangeListener((__, ___, ____, _____, ______, _______, ________, _________, __________) ->
                display.setText(displayResolution()));
        slider("Game resolution", DisplayOptions.RESOLUTIONS - 1, resolution,
                DisplayOptions::resolutionLabel, value -> {
            resolution = value;
            // Auto scale only matters when game resolution index 0 is chosen, so the scale slider
            // is enabled only in that case.
            renderScaleControl.setEnabled(value == 0);
        });
        slider("Aspect ratio", DisplayOptions.ASPECT_RATIOS - 1, aspect,
                DisplayOptions::aspectLabel, value -> aspect = value);
        // Progress 0–10 maps to scale 50–100 in steps of 5. For example, a stored scale of 75
        // gives progress (75−50)/5 = 5, labelled 50+5·5 = "75%".
        renderScaleControl = slider("Auto resolution scale", 10, (scale - 50) / 5, 50,
                5, value -> scale = 50 + value * 5);
        renderScaleControl.setEnabled(resolution == 0);
        showFrameLimit();
        toggle("FPS counter", fpsCounter).setOnCheckedChangeListener((__, value) -> fpsCounter = value);
        LinearLayout quality = row("Graphics quality"); quality.setOrientation(VERTICAL);
        quality.getChildAt(0).setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        LinearLayout qualityRow = new LinearLayout(c); quality.addView(qualityRow, new LayoutParams(LayoutParams.MATCH_PARENT, LauncherTheme.dp(c, 44)));
        Button[] options = new Button[QUALITY.length];
        for (int i = 0; i < QUALITY.length; i++) {
            final int value = i;
            Button option = LauncherTheme.button(c, QUALITY[i], null, false, 14, () -> {
                // Clears the low byte and stores value·85, so Minimum, Low, Medium and High give
                // 0, 85, 170 and 255 while keeping VSYNC. For example, 0x100AA with High gives
                // 0x100FF.
                graphics = graphics & ~255 | value * 85;
                graphicsEdited = true;
                selectQuality(options);
            });
            option.setPadding(LauncherTheme.dp(c, 5), 0, LauncherTheme.dp(c, 5), 0);
            option.setMinHeight(0);
            option.setAutoSizeTextTypeUniformWithConfiguration(11, 14, 1, 2);
            options[i] = option;
            qualityRow.addView(option, new LayoutParams(0, LayoutParams.MATCH_PARENT, 1));
        }
        // A stored low byte that is not an exact multiple of 85 leaves no quality button selected.
        selectQuality(options);
        toggle("Vertical sync", (graphics & VSYNC) != 0).setOnCheckedChangeListener((__, value) -> {
            graphics = graphics & ~VSYNC | (value ? VSYNC : 0); graphicsEdited = true;
        });
        Switch cas = toggle("AMD FidelityFX CAS", casEnabled);
        // Stored sharpness runs 1–100 against progress 0–99. A sharpness of 50 gives progress 49,
        // displayed as 1+1·49 = "50%".
        SeekBar sharp = slider("AMD CAS sharpness", 99, sharpness - 1, 1, 1,
                value -> sharpness = value + 1);
        sharp.setEnabled(casEnabled);
        // The sharpness slider is only usable while CAS is switched on.
        cas.setOnCheckedChangeListener((__, value) -> { casEnabled = value; sharp.setEnabled(value); });
        toggle("FXAA anti-aliasing", antialiasing).setOnCheckedChangeListener((__, value) -> antialiasing = value);
        value(row("Menu language"), "English");
        value(row("Launcher translation"), "translation.example");
    }
    /**
     * Reports the full physical display size from getRealMetrics, formatted as width×height.
     */
    private String displayResolution() {
        DisplayMetrics metrics = new DisplayMetrics();
        Display display = getDisplay();
        if (display == null) return "Auto";
        display.getRealMetrics(metrics);
        return metrics.widthPixels + "×" + metrics.heightPixels;
    }
    /**
     * One selectable button per frame-limit index, highlighted from limit. The first button gets
     * weight 1.65, so it is wider than the rest.
     */
    private void showFrameLimit() {
        Context c = getContext(); LinearLayout row = row("Frame rate limit");
        row.setOrientation(VERTICAL); row.getChildAt(0).setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        LinearLayout values = new LinearLayout(c); row.addView(values, new LayoutParams(LayoutParams.MATCH_PARENT, LauncherTheme.dp(c, 46)));
        Button[] options = new Button[DisplayOptions.FRAME_LIMITS];
        for (int i = 0; i < options.length; i++) {
            final int value = i;
            Button option = LauncherTheme.button(c, DisplayOptions.limitLabel(i), null, false, 14, () -> {
                limit = value;
                for (int j = 0; j < options.length; j++) options[j].setSelected(j == value);
            });
            option.setSelected(i == limit);
            option.setPadding(LauncherTheme.dp(c, 4), 0, LauncherTheme.dp(c, 4), 0);
            option.setAutoSizeTextTypeUniformWithConfiguration(11, 14, 1, 2);
            options[i] = option;
            values.addView(option, new LayoutParams(0, LayoutParams.MATCH_PARENT, i == 0 ? 1.65f : 1));
        }
    }
    /**
     * Compares the low byte with i·85 for each button in turn.
     */
    private void selectQuality(Button[] options) { for (int i = 0; i < options.length; i++) options[i].setSelected((graphics & 255) == i * 85); }

    private void showSound() {
        String[] label = {"Music", "Sound effects", "Speech"};
        for (int i = 0; i < label.length; i++) {
            // Three 8-bit volumes share one int: music in bits 0–7, effects in 8–15, speech in
            // 16–23. Setting speech to 80 (0x50) clears 0xFF0000 and ORs in 0x500000.
            final int shift = i * 8;
            slider(label[i], 100, (audio >>> shift) & 255, 0, 1, value -> audio = audio & ~(255 << shift) | (value << shift));
        }
        toggle("OpenSL ES audio driver", preferOpenSLES)
                .setOnCheckedChangeListener((__, value) -> preferOpenSLES = value);
    }

    private void showControlModes() {
        Context c = getContext(); LinearLayout type = new LinearLayout(c);
        // Switching page rebuilds the whole tab through selectTab, which also cancels any pending
        // capture.
        Button physical = LauncherTheme.button(c, "Touchscreen", null, false, 16, () -> { touchPage = true; selectTab(tab); });
        Button bindings = LauncherTheme.button(c, "Controller", null, false, 16, () -> { touchPage = false; selectTab(tab); });
        physical.setSelected(touchPage); bindings.setSelected(!touchPage);
        type.addView(physical, new LayoutParams(0, LayoutParams.MATCH_PARENT, 1));
        type.addView(bindings, new LayoutParams(0, LayoutParams.MATCH_PARENT, 1));
        form.addView(type, new LayoutParams(LayoutParams.MATCH_PARENT, LauncherTheme.dp(c, 48)));
        if (touchPage) showTouch(); else showBindings();
    }

    /**
     * The layout editor returns a new HudPlacement through its callback. Sliders edit touch in
     * place and mark touchChanged so apply() saves it.
     */
    private void showTouch() {
        Context c = getContext();
        Button layout = LauncherTheme.button(c, "HUD layout and sizes", null, false, 17,
                () -> TouchControlsView.editLayout(this, touch, placement, value -> {
                    placement = value;
                    placementChanged = true;
                }));
        form.addView(layout, new LayoutParams(LayoutParams.MATCH_PARENT, LauncherTheme.dp(c, 48)));
        for (TouchControlSettings.Percent percent : TouchControlSettings.Percent.values()) {
            // Sliders run from 0 so progress is offset by percent.min. For a percent with min 20
            // and max 150, progress spans 0–130 and progress 30 stores 50.
            slider(percent.label, percent.max - percent.min, touch.get(percent) - percent.min,
                    percent.min, 1, value -> {
                int stored = percent.min + value;
                // Only a real change to the stored value marks touch as dirty.
                if (stored != touch.get(percent)) touchChanged = true;
                touch.set(percent, stored);
            });
        }
        touchToggle("Invert camera Y-axis", touch.invertCamera, value -> touch.invertCamera = value);
        touchToggle("Run at full forward stick tilt", touch.autoSprint, value -> touch.autoSprint = value);
    }

    /**
     * Any flip marks touch settings dirty before the new value is stored.
     */
    private void touchToggle(String label, boolean value, Consumer<Boolean> store) {
        toggle(label, value).setOnCheckedChangeListener((__, checked) -> {
            touchChanged = true;
            store.accept(checked);
        });
    }

    /**
     * Returns the Switch so callers can attach their own listener; the checked state is set before
     * any listener exists.
     */
    private Switch toggle(String label, boolean value) {
        Context c = getContext(); Switch control = new Switch(c);
        control.setContentDescription(label); control.setChecked(value);
        control.setThumbTintList(ColorStateList.valueOf(LauncherTheme.AMBER));
        row(label).addView(control, new LayoutParams(LayoutParams.WRAP_CONTENT, LauncherTheme.dp(c, 44))); return control;
    }

    /**
     * Percentage overload whose readout is offset + step·progress followed by "%".
     */
    private SeekBar slider(String label, int max, int progress, int offset, int step,
                           IntConsumer change) {
        return slider(label, max, progress,
                value -> offset + step * value + "%", change);
    }

    private SeekBar slider(String label, int max, int progress, IntFunction<String> format,
                           IntConsumer change) {
        Context c = getContext(); LinearLayout row = row(label);
        // Progress is set before the listener is attached, so building the row never calls change.
        SeekBar bar = new SeekBar(c); bar.setContentDescription(label); bar.setMax(max); bar.setProgress(progress);
        bar.setProgressTintList(ColorStateList.valueOf(0xFFA25619));
        bar.setThumbTintList(ColorStateList.valueOf(0xFFB56525));
        row.addView(bar, new LayoutParams(0, LauncherTheme.dp(c, 48), 0.82f));
        TextView readout = value(row, format.apply(progress)); readout.setMinWidth(LauncherTheme.dp(c, 46));
        bar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            public void onProgressChanged(SeekBar s, int value, boolean user) { readout.setText(format.apply(value)); change.accept(value); }
            public void onStartTrackingTouch(SeekBar s) {}
            public void onStopTrackingTouch(SeekBar s) {}
        });
        return bar;
    }

    /**
     * Tapping a key button starts capture for that action, and tapping the same button again
     * cancels it. Choosing a profile switches pad and rebuilds the page.
     */
    private void showBindings() {
        Context c = getContext(); mappingRows.clear();
        LinearLayout profile = row("Controller profile");
        for (int i = 0; i < PADS.length; i++) {
            final int value = i;
            Button option = LauncherTheme.button(c, i == 0 ? "Xbox" : "DualShock", null, false, 15, () -> { pad = value; selectTab(tab); });
            option.setSelected(i == pad); profile.addView(option, new LayoutParams(LayoutParams.WRAP_CONTENT, LauncherTheme.dp(c, 44)));
        }
        for (int position = 0; position < ControllerBindings.ACTIONS.length; position++) {
            LinearLayout line = row(ControllerBindings.name(ControllerBindings.ACTIONS[position]));
            final int index = position;
            Button key = LauncherTheme.button(c, "", null, false, 14,
                    () -> { if (capture == index) cancelCapture(); else { capture = index; refreshBindings(); } });
            line.addView(key, new LayoutParams(LauncherTheme.dp(c, 158), LauncherTheme.dp(c, 44)));
            mappingRows.add(key);
        }
        refreshBindings();
    }
    /**
     * The waiting row shows a prompt and an accessibility hint, and every other row shows the
     * current pad's caption for its bound key code.
     */
    private void refreshBindings() {
        for (int i = 0; i < mappingRows.size(); i++) {
            Button key = mappingRows.get(i);
            key.setText(i == capture ? "Press a button"
                    : ControllerBindings.caption(PADS[pad], mappings[pad][i]));
            key.setContentDescription(i == capture
                    ? "Waiting for a controller button. Tap to cancel." : null);
            key.setSelected(i == capture);
        }
    }
    /**
     * Returns whether a capture was pending, so the caller can tell if the event was used up here.
     */
    boolean cancelCapture() { if (capture < 0) return false; capture = -1; refreshBindings(); return true; }
    /**
     * Returns true when the event is consumed. Events for the key just bound are swallowed until
     * its release. Keys from non-controller sources, or keys that cannot be bound, pass through
     * with false. Key-ups and repeats during capture are consumed without binding.
     */
    boolean capture(KeyEvent event) {
        if (capturedKey != 0 && event.getKeyCode() == capturedKey) {
            if (event.getAction() == KeyEvent.ACTION_UP) capturedKey = 0;
            return true;
        }
        if (capture < 0 || !ControllerBindings.canBind(event.getKeyCode())) return false;
        InputDevice device = event.getDevice();
        boolean controllerSource = event.isFromSource(InputDevice.SOURCE_GAMEPAD)
                || device != null && (device.supportsSource(InputDevice.SOURCE_GAMEPAD)
                || device.supportsSource(InputDevice.SOURCE_JOYSTICK));
        if (!controllerSource) return false;
        if (event.getAction() != KeyEvent.ACTION_DOWN || event.getRepeatCount() != 0) return true;
        // A key already bound elsewhere takes over the previous binding of the captured action
        int[] row = mappings[pad]; int code = event.getKeyCode();
        // Swaps rather than duplicates. With row [A, B, X], capturing action 0 and pressing X sets
        // row[2] to A and then row[0] to X, giving [X, B, A].
        for (int i = 0; i < row.length; i++) if (row[i] == code) { row[i] = row[capture]; break; }
        // Remembering the code makes the pending key-up of this same press be swallowed instead of
        // reaching other handlers.
        row[capture] = code; capturedKey = code; capture = -1; refreshBindings(); return true;
    }

    /**
     * Resets only in-memory values for the visible tab; nothing is stored until apply(). On
     * Controls it resets only the visible page: touch settings, or the current pad's bindings.
     */
    private void resetTab() {
        switch (tab) {
            case 0 -> { scale = 100; limit = 0; aspect = 0; resolution = 0; fpsCounter = false; casEnabled = false;
                antialiasing = false; sharpness = LaunchPreferences.CAS_DEFAULT_STRENGTH; graphics = LaunchPreferences.GRAPHICS_DEFAULTS; graphicsEdited = true; }
            case 1 -> { audio = LaunchPreferences.AUDIO_DEFAULTS; preferOpenSLES = false; }
            case 2 -> {
                // Both dirty flags are set so the defaults are saved by apply() even when the
                // values did not change.
                if (touchPage) { touch = new TouchControlSettings(); placement.reset(); placementChanged = true; touchChanged = true; }
                else mappings[pad] = ControllerBindings.defaults();
            }
            default -> { }
        }
        selectTab(tab);
    }

    /**
     * Output settings are always written. Audio and the OpenSL ES choice are written only when
     * they differ from storage, graphics only when edited, and each pad's bindings only when its
     * array differs from a fresh snapshot.
     */
    private void apply() {
        preferences.setOutput(scale, casEnabled, sharpness, antialiasing,
                new DisplayOptions(resolution, aspect, limit, fpsCounter));
        if (audio != preferences.audio()) preferences.queueAudio(audio);
        if (preferOpenSLES != preferences.preferOpenSLES()) preferences.setPreferOpenSLES(preferOpenSLES);
        if (graphicsEdited) preferences.queueGraphics(graphics);
        if (touchChanged) touch.save(touchPreferences);
        if (placementChanged) placement.save(touchPreferences);
        for (int i = 0; i < PADS.length; i++) if (!Arrays.equals(mappings[i], bindings.snapshot(PADS[i]))) bindings.replace(PADS[i], mappings[i]);
    }
}
