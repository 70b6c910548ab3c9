/*
 * Robolectric tests that drive GameActivity with built gamepad, joystick and remote events and
 * check the native calls it records in ShadowGameActivity. Each test starts the activity through
 * GameActivityTest.start, registers a fake device under the id PAD in the shadow InputManager,
 * sets the engine's gui state and lets the poll run with ticks. It then clears CALLS so each
 * assertion sees only the input under test. sticks looks the device up by PAD, so connect must run
 * before any joystick report.
 */
package org.rennobex.tlc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.rennobex.tlc.GameActivityTest.calls;
import static org.rennobex.tlc.GameActivityTest.start;
import static org.rennobex.tlc.GameActivityTest.ticks;
import static org.robolectric.Shadows.shadowOf;

import android.hardware.input.InputManager;
import android.os.SystemClock;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class ControllerTest {
    /**
     * One device id shared by the shadow InputManager entry and by every key and motion event
     * built here, so events and device lookups refer to the same pad.
     */
    static final int PAD = 7;

    /** Connects a gamepad with both sticks and both triggers, as the host reports one. */
    static void connect(GameActivity game, String name, int vendor) {
        // The name doubles as the descriptor; the gamepad and joystick source bits together make
        // the device report both buttons and analog axes.
        InputDevice.Builder pad = new InputDevice.Builder().setId(PAD).setName(name)
                .setVendorId(vendor).setDescriptor(name)
                .setSources(InputDevice.SOURCE_GAMEPAD | InputDevice.SOURCE_JOYSTICK);
        // Left stick X/Y, right stick Z/RZ and both triggers, each with range -1 to 1 and zero
        // flat, fuzz and resolution.
        for (int axis : new int[] {MotionEvent.AXIS_X, MotionEvent.AXIS_Y, MotionEvent.AXIS_Z,
                MotionEvent.AXIS_RZ, MotionEvent.AXIS_LTRIGGER, MotionEvent.AXIS_RTRIGGER}) {
            pad.addMotionRange(axis, InputDevice.SOURCE_JOYSTICK, -1, 1, 0, 0, 0);
        }
        // Removing the id first lets connect run again for the same PAD with a new name or vendor,
        // replacing the earlier device instead of adding a second.
        shadowOf(game.getSystemService(InputManager.class)).removeInputDevice(PAD);
        shadowOf(game.getSystemService(InputManager.class)).addInputDevice(pad.build());
    }

    /**
     * Builds a key event with zero times, no repeat and no meta state, tagged with device PAD and
     * the gamepad source.
     */
    static void key(GameActivity game, int action, int code) {
        game.dispatchKeyEvent(new KeyEvent(0, 0, action, code, 0, 0, PAD, 0, 0,
                InputDevice.SOURCE_GAMEPAD));
    }

    /**
     * Sends a full click, then drains the main looper so anything the activity posted in response
     * has run before the caller asserts.
     */
    static void press(GameActivity game, int code) {
        key(game, KeyEvent.ACTION_DOWN, code);
        key(game, KeyEvent.ACTION_UP, code);
        ShadowLooper.idleMainLooper();
    }

    /** One joystick report: axis, value pairs. */
    static void sticks(GameActivity game, float... axes) {
        // A single pointer; a joystick report carries its axis values in this pointer's
        // coordinates.
        MotionEvent.PointerProperties[] properties = {new MotionEvent.PointerProperties()};
        MotionEvent.PointerCoords[] coords = {new MotionEvent.PointerCoords()};
        // Arguments are read as (axis, value) pairs, with the axis passed as a float and cast
        // back; an odd count reads past the end and throws.
        for (int i = 0; i < axes.length; i += 2) coords[0].setAxisValue((int) axes[i], axes[i + 1]);
        long now = SystemClock.uptimeMillis();
        // ACTION_MOVE with one pointer, no meta or button state, precision 1, device PAD and the
        // joystick source.
        MotionEvent event = MotionEvent.obtain(now, now, MotionEvent.ACTION_MOVE, 1, properties,
                coords, 0, 0, 1, 1, PAD, 0, InputDevice.SOURCE_JOYSTICK, 0);
        // Robolectric's input events report the device the host sets on them.
        shadowOf(event).setDevice(InputDevice.getDevice(PAD));
        game.dispatchGenericMotionEvent(event);
        // Returns the event to the pool once dispatch has returned.
        event.recycle();
    }

    /**
     * Starts a game with an Xbox-named pad, announces it, sets the given gui flags and runs one
     * poll so the activity takes them up, then clears the calls so the test sees only its own.
     */
    static GameActivity gamepadGame(int gui) {
        GameActivity game = start(null);
        connect(game, "Xbox Wireless Controller", 0x045e);
        game.onInputDeviceAdded(PAD);
        ShadowGameActivity.gui = gui;
        ticks(1);
        ShadowGameActivity.CALLS.clear();
        return game;
    }

    @Test
    public void gamepadButtonsSticksTriggersAndDevices() {
        GameActivity game = gamepadGame(GameActivityTest.GAMEPLAY);
        // The pad's name or vendor selects the Xbox label set.
        assertEquals(InputLabels.XBOX, game.inputLabels());
        press(game, KeyEvent.KEYCODE_BUTTON_X);
        // With the default bindings, X sends action 1, once down and once up.
        assertEquals(List.of("1, true", "1, false"), calls("nativeAction"));
        // A rebound key sends its new action.
        game.controllerBindings().bind(InputLabels.XBOX, 4, KeyEvent.KEYCODE_BUTTON_Y);
        ShadowGameActivity.CALLS.clear();
        press(game, KeyEvent.KEYCODE_BUTTON_Y);
        assertEquals(List.of("4, true", "4, false"), calls("nativeAction"));

        ShadowGameActivity.CALLS.clear();

        // Left stick X 0.8 passes through unchanged with Y 0; the right stick's Z does not count
        // as movement.
        sticks(game, MotionEvent.AXIS_X, 0.8f, MotionEvent.AXIS_Z, 1f);
        assertEquals(List.of("0.8, 0.0"), calls("nativeMovement"));
        // The camera follows the right stick once a frame; Robolectric's frames come without
        // pause, so a few are run one by one.
        for (int frame = 0; frame < 5; frame++) {
            // Each round advances the uptime clock 16 ms and then runs exactly one queued task, so
            // every frame sees time pass.
            SystemClock.sleep(16);
            shadowOf(android.os.Looper.getMainLooper()).runOneTask();
        }
        // Only the sign is checked: the right stick held fully on Z turns the camera with a
        // positive first value.
        String[] turn = calls("nativeCamera").get(0).split(", ");
        assertTrue(Float.parseFloat(turn[0]) > 0);
        // Both sticks go back to centre before the trigger readings.
        sticks(game, MotionEvent.AXIS_X, 0f, MotionEvent.AXIS_Z, 0f);
        // The right trigger casts (R2) past 0.55 and lets go below 0.30.
        sticks(game, MotionEvent.AXIS_RTRIGGER, 0.6f);
        // 0.4 lies between the release and press thresholds, so the hold stays and no release is
        // sent yet.
        sticks(game, MotionEvent.AXIS_RTRIGGER, 0.4f);
        assertEquals(List.of("14, true"), calls("nativeAction"));
        sticks(game, MotionEvent.AXIS_RTRIGGER, 0.2f);
        assertEquals(List.of("14, true", "14, false"), calls("nativeAction"));
        // Since the last clear, the controller-experience flag was reported on once and then off
        // once.
        assertEquals(List.of("true", "false"), calls("nativeControllerExperience"));

        // A PlayStation pad by name or vendor, then removed: input goes back to touch.
        connect(game, "Wireless Controller", 0x054c);
        // After the device is replaced, the change callback makes the activity pick PlayStation
        // labels.
        game.onInputDeviceChanged(PAD);
        assertEquals(InputLabels.PLAYSTATION, game.inputLabels());
        // The device leaves the shadow manager before the removal callback, in the order the host
        // uses.
        shadowOf(game.getSystemService(InputManager.class)).removeInputDevice(PAD);
        game.onInputDeviceRemoved(PAD);
        assertEquals(InputLabels.TOUCH, game.inputLabels());
    }

    @Test
    public void dpadNavigatesAnOpenMenu() {
        // gui 0 has no gameplay bit, so the dpad drives the frontend menu shown next.
        GameActivity game = gamepadGame(0);
        GameMenusTest.show(GameMenusTest.menu(3, "1", "0", "0", "0", "0", "0", "", "Start", "Options",
                "Extras"));
        press(game, KeyEvent.KEYCODE_DPAD_DOWN);
        press(game, KeyEvent.KEYCODE_BUTTON_A);
        press(game, KeyEvent.KEYCODE_BUTTON_B);
        // Down moves to row 1 and A confirms it as (revision 3, row 1); B sends back as row -1.
        assertEquals(List.of("3, 1", "3, -1"), calls("nativeFrontendRow"));
    }

    @Test
    @Config(qualifiers = "television")
    public void remoteNavigatesMenusAndConfirmsPrompts() {
        // The television qualifier with no pad connected: input arrives only from the DPAD source.
        GameActivity game = start(null);
        GameMenusTest.show(GameMenusTest.menu(3, "1", "0", "0", "0", "0", "0", "", "Start", "Options"));
        // The first step selects the first row, the next moves on.
        remote(game, KeyEvent.KEYCODE_DPAD_DOWN);
        // Two downs therefore land on row 1, which center then confirms.
        remote(game, KeyEvent.KEYCODE_DPAD_DOWN);
        remote(game, KeyEvent.KEYCODE_DPAD_CENTER);
        assertEquals(List.of("3, 1"), calls("nativeFrontendRow"));
        // Hiding the frontend menu lets center reach the engine's prompts instead.
        GameMenusTest.show(null);
        // Center answers a different prompt in each gui state: gameplay 4, choice 1, dialog that
        // can advance 3, movie 0, in that order.
        for (int gui : new int[] {GameActivityTest.GAMEPLAY, GameActivityTest.CHOICE,
                GameActivityTest.DIALOG | TouchHudTest.CAN_ADVANCE, GameActivityTest.MOVIE}) {
            ShadowGameActivity.gui = gui;
            ticks(1);
            remote(game, KeyEvent.KEYCODE_DPAD_CENTER);
        }
        assertEquals(List.of("4", "1", "3", "0"), calls("nativePrompt"));
        assertEquals(InputLabels.REMOTE, game.inputLabels());
    }

    /**
     * A remote click carries device id -1 and the DPAD source, unlike key, which reports the
     * gamepad PAD.
     */
    static void remote(GameActivity game, int code) {
        game.dispatchKeyEvent(new KeyEvent(0, 0, KeyEvent.ACTION_DOWN, code, 0, 0, -1, 0, 0,
                InputDevice.SOURCE_DPAD));
        game.dispatchKeyEvent(new KeyEvent(0, 0, KeyEvent.ACTION_UP, code, 0, 0, -1, 0, 0,
                InputDevice.SOURCE_DPAD));
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void deadZonesHysteresisCountedHoldsAndTheMenuCursor() {
        // A reading inside the dead zone moves nothing.
        GameActivity game = gamepadGame(GameActivityTest.GAMEPLAY);
        // 0.1 falls inside the dead zone, so movement is still reported, but as zero.
        sticks(game, MotionEvent.AXIS_X, 0.1f);
        assertEquals(List.of("0.0, 0.0"), calls("nativeMovement"));
        // The trigger and the R2 key count as two holds of one action.
        sticks(game, MotionEvent.AXIS_RTRIGGER, 0.7f);
        key(game, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BUTTON_R2);
        // The trigger lets go while the R2 key is still down; one hold remains, so no release is
        // sent.
        sticks(game, MotionEvent.AXIS_RTRIGGER, 0f);
        assertEquals(List.of("14, true"), calls("nativeAction"));
        // The last hold ends and the release goes out.
        key(game, KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BUTTON_R2);
        assertEquals(List.of("14, true", "14, false"), calls("nativeAction"));

        // In a menu, A shows the cursor and the next A taps where it is; the hat leaves neutral
        // past 0.62 and stays held down to 0.42, so only two of these readings step right.
        ShadowGameActivity.gui = 0;
        ticks(1);
        ShadowGameActivity.CALLS.clear();
        // The first A shows the cursor at the centre and the second taps there.
        press(game, KeyEvent.KEYCODE_BUTTON_A);
        press(game, KeyEvent.KEYCODE_BUTTON_A);
        TouchControlsView controls = TouchHudTest.controls(game);
        // A tap arrives as x, y, width, height: here the centre of the touch controls view.
        assertEquals(List.of(controls.getWidth() * 0.5f + ", " + controls.getHeight() * 0.5f + ", "
                + (float) controls.getWidth() + ", " + (float) controls.getHeight()), calls("nativeTap"));
        // The readings go 0.5 (still neutral, below 0.62), 0.7 (leaves neutral: step one), 0.5 and
        // 0.7 (held, since above 0.42: no step), 0.3 (back to neutral), 0.7 (step two).
        sticks(game, MotionEvent.AXIS_HAT_X, 0.5f);
        sticks(game, MotionEvent.AXIS_HAT_X, 0.7f);
        sticks(game, MotionEvent.AXIS_HAT_X, 0.5f);
        sticks(game, MotionEvent.AXIS_HAT_X, 0.7f);
        sticks(game, MotionEvent.AXIS_HAT_X, 0.3f);
        sticks(game, MotionEvent.AXIS_HAT_X, 0.7f);
        // The tap lands at 0.5 + 2 × 0.025 = 0.55 of the width.
        press(game, KeyEvent.KEYCODE_BUTTON_A);
        // Two steps right of 0.025 each.
        assertEquals(controls.getWidth() * 0.55f, Float.parseFloat(calls("nativeTap").get(1).split(", ")[0]), 0.01f);
    }
}
