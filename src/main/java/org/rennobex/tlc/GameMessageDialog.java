/*
 * Shows a full-screen message with a row of choice buttons on the UI thread and blocks the calling
 * thread until the dialog closes, then returns the choice value of the pressed button. The caller
 * waits on a one-count latch that only the dismiss listener or the early-exit path releases. The
 * chosen value comes back through an atomic integer shared with the click handlers. A key listener
 * adds gamepad and keyboard control: left and right move focus across the buttons, confirm keys
 * click the focused one, and back keys pick a declining option or just dismiss.
 */
package org.rennobex.tlc;

import android.app.Dialog;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.view.Gravity;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Consumer;

/** A full-screen modal dialog that blocks the calling thread until a choice is made. */
final class GameMessageDialog {
    private GameMessageDialog() {}

    /**
     * The three arrays are parallel, one entry per button; mismatched lengths or no buttons return
     * -1 without showing anything. Call this off the main thread: the work is posted to the UI
     * thread and this thread then waits, so a call from the UI thread would block the thread that
     * delivers the button clicks.
     */
    static int show(GameActivity activity, String title, String message,
            int[] flags, int[] choices, String[] labels) {
        if (flags.length != choices.length || choices.length != labels.length
                || choices.length == 0) {
            return -1;
        }
        CountDownLatch latch = new CountDownLatch(1);
        // Stays -1 unless a button click sets it, so a dismiss without a choice, such as a back
        // key with no declining option, returns -1.
        AtomicInteger result = new AtomicInteger(-1);
        activity.runOnUiThread(() -> {
            // A finishing or destroyed activity cannot host a dialog, so the latch is released at
            // once and the caller gets -1.
            if (activity.isFinishing() || activity.isDestroyed()) {
                latch.countDown();
                return;
            }
            Dialog dialog = new Dialog(activity, android.R.style.Theme_Material_NoActionBar_Fullscreen);
            float scale = activity.getResources().getDisplayMetrics().density;
            // Converts 12 density-independent units to pixels, for example 36 px at density 3.
            int padding = Math.round(12f * scale);
            FrameLayout root = new FrameLayout(activity);
            root.setBackground(PauseTheme.sidebar(scale));
            // Adds the system bar and cutout insets to the base padding, so the card stays clear
            // of them even though the window draws edge to edge.
            root.setOnApplyWindowInsetsListener((view, insets) -> {
                Rect bars = TouchInsets.from(insets);
                view.setPadding(padding + bars.left, padding + bars.top,
                        padding + bars.right, padding + bars.bottom);
                return insets;
            });
            LinearLayout card = new LinearLayout(activity);
            card.setOrientation(LinearLayout.VERTICAL);
            card.setPadding(padding, padding, padding, padding);
            card.setBackground(PauseTheme.loading(scale));
            // The card is at most 850 dp wide but never wider than the screen minus four paddings;
            // for example, a 1080 px wide screen at density 3 gives min(2550, 1080 - 144) = 936
            // px.
            root.addView(card, new FrameLayout.LayoutParams(
                    Math.min(Math.round(850f * scale),
                            activity.getResources().getDisplayMetrics().widthPixels - padding * 4),
                    ViewGroup.LayoutParams.MATCH_PARENT, Gravity.CENTER));

            TextView heading = new TextView(activity);
            heading.setText(title);
            heading.setTextSize(22f);
            heading.setMaxLines(2);
            heading.setGravity(Gravity.CENTER);
            heading.setTextColor(PauseTheme.TITLE);
            heading.setTypeface(Typeface.SERIF, Typeface.BOLD);
            heading.setAccessibilityHeading(true);
            card.addView(heading, new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            ScrollView scroll = new ScrollView(activity);
            scroll.setFillViewport(true);
            TextView body = new TextView(activity);
            body.setText(message);
            body.setTextSize(15f);
            body.setTextColor(PauseTheme.IVORY);
            body.setPadding(padding, padding, padding, padding);
            scroll.addView(body, new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            // Zero height with weight 1 lets the scrolling body take all the space left after the
            // heading and the buttons.
            card.addView(scroll, new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));

            LinearLayout commands = new LinearLayout(activity);
            commands.setGravity(Gravity.CENTER);
            Button[] options = new Button[labels.length];
            for (int index = 0; index < labels.length; index++) {
                // Captured per button, so each click stores its own choice value rather than the
                // loop index.
                int choice = choices[index];
                Button action = new Button(activity);
                action.setAllCaps(false);
                action.setText(labels[index]);
                action.setTextColor(PauseTheme.IVORY);
                action.setBackground(PauseTheme.control(scale, false));
                action.setMinHeight(Math.round(48f * scale));
                action.setOnClickListener(view -> {
                    // The value is set before dismiss, so it is already in place when the dismiss
                    // listener releases the waiting thread.
                    result.set(choice);
                    dialog.dismiss();
                });
                // Selection follows focus, so the control background can show which button a
                // gamepad has reached.
                action.setOnFocusChangeListener((view, focused) -> view.setSelected(focused));
                LinearLayout.LayoutParams parameters = new LinearLayout.LayoutParams(
                        0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f);
                int gap = padding / 3;
                parameters.setMargins(gap, gap, gap, 0);
                commands.addView(action, parameters);
                options[index] = action;
            }
            card.addView(commands, new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

            TextView buttons = new TextView(activity);
            buttons.setGravity(Gravity.CENTER);
            buttons.setTextColor(PauseTheme.IVORY);
            buttons.setPadding(0, padding / 2, 0, 0);
            card.addView(buttons, new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            // The prompt line under the buttons shows only for gamepad label sets and names the
            // confirm and back buttons in that family's terms.
            Consumer<InputLabels> updateButtons = input -> {
                buttons.setVisibility(input.hasGamepad() ? View.VISIBLE : View.GONE);
                if (input.hasGamepad()) {
                    buttons.setText(input.prompt(input.confirm(), "Select")
                            + "    \u00b7    " + input.prompt(input.back(), "Back"));
                }
            };
            updateButtons.accept(activity.inputLabels());
            dialog.setOnKeyListener((ignored, keyCode, event) -> {
                InputDevice device = event.getDevice();
                // A key from a joystick or gamepad switches the prompt to that device's family, so
                // the labels follow the controller actually in use.
                if (device != null && (device.supportsSource(InputDevice.SOURCE_JOYSTICK)
                        || device.supportsSource(InputDevice.SOURCE_GAMEPAD))) {
                    updateButtons.accept(InputLabels.forDevice(device));
                }
                if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT || keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) {
                    if (event.getAction() == KeyEvent.ACTION_DOWN) {
                        // Worked cases with three buttons: focus on 1 plus right gives 2; focus on
                        // 2 plus right stays on 2 by clamping; nothing focused plus left jumps to
                        // the last button; nothing focused plus right gives max(0, min(2, 0)) = 0.
                        int focused = -1;
                        for (int index = 0; index < options.length; index++) {
                            if (options[index].hasFocus()) {
                                focused = index;
                            }
                        }
                        int direction = keyCode == KeyEvent.KEYCODE_DPAD_RIGHT ? 1 : -1;
                        options[focused < 0 && direction < 0 ? options.length - 1
                                : Math.max(0, Math.min(options.length - 1, focused + direction))]
                                .requestFocus();
                    }
                    // Both down and up events are consumed, so the default focus search does not
                    // also move focus.
                    return true;
                }
                if (keyCode == KeyEvent.KEYCODE_BUTTON_A || keyCode == KeyEvent.KEYCODE_DPAD_CENTER
                        || keyCode == KeyEvent.KEYCODE_ENTER) {
                    for (Button option : options) {
                        if (option.hasFocus()) {
                            // The click fires on key release only while the press is still
                            // consumed, so one press produces a single click.
                            if (event.getAction() == KeyEvent.ACTION_UP) {
                                option.performClick();
                            }
                            return true;
                        }
                    }
                    // With no button focused, the first confirm only focuses the first button and
                    // does not choose it.
                    if (event.getAction() == KeyEvent.ACTION_UP) {
                        options[0].requestFocus();
                    }
                    return true;
                } else if (keyCode == KeyEvent.KEYCODE_BUTTON_B
                        || keyCode == KeyEvent.KEYCODE_ESCAPE || keyCode == KeyEvent.KEYCODE_BACK) {
                    if (event.getAction() == KeyEvent.ACTION_UP) {
                        for (int index = 0; index < flags.length; index++) {
                            // Clicks the first button whose flag has bit value 2 set, or whose
                            // label reads Decline in any case; without one the dialog closes and
                            // the result stays -1.
                            if ((flags[index] & 2) != 0
                                    || labels[index].equalsIgnoreCase("Decline")) {
                                options[index].performClick();
                                return true;
                            }
                        }
                        dialog.dismiss();
                    }
                    return true;
                }
                return false;
            });
            // The key listener above handles back keys, so the system cancel path is turned off.
            dialog.setCancelable(false);
            // The only point that releases the caller once the dialog is showing, covering both
            // button clicks and a plain dismiss.
            dialog.setOnDismissListener(ignored -> latch.countDown());
            dialog.setContentView(root);
            Window window = dialog.getWindow();
            GameWindow.immerse(window);
            dialog.show();
            window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            GameWindow.immerse(window);
            // Initial focus goes to the scroll view, so no button is focused until the user moves
            // or confirms, which the key handling above relies on.
            scroll.requestFocus();
            // Asks for a fresh inset pass so the padding listener runs on the now attached view.
            root.requestApplyInsets();
        });
        try {
            latch.await();
        } catch (InterruptedException ignored) {
            // Restores the interrupt flag for the caller and returns -1; the dialog itself stays
            // on screen.
            Thread.currentThread().interrupt();
            return -1;
        }
        return result.get();
    }
}
