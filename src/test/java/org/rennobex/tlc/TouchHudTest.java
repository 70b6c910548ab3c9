/*
 * Drives the touch HUD of the game screen, TouchControlsView, through real MotionEvents and checks
 * which native engine calls ShadowGameActivity records. A test sets ShadowGameActivity.gui and
 * related fields, and ticks let the view pick them up. Controls are located without knowing their
 * layout: centre scans the view and calls a private hit test by reflection, and tap presses at the
 * centre of the matching area. Settings are written to preferences before a game starts, or
 * changed through the in-game dialogs, and are read back from the same preferences.
 */
package org.rennobex.tlc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.rennobex.tlc.GameActivityTest.calls;
import static org.rennobex.tlc.GameActivityTest.start;
import static org.rennobex.tlc.GameActivityTest.ticks;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.SystemClock;
import android.view.InputDevice;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.SeekBar;

import java.lang.reflect.Method;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class TouchHudTest {
    // Roles of TouchControlsView's hit test, and capability bits of the engine's gui value.
    static final int STICK = -2, CAMERA = -1, CONTEXT = -13, MINIMAP = -14, PORTAL = -15,
            MORE_SLOTS = -16, QUICK_SLOT_FIRST = -20, SKIP = -7, ACCEPT = -9, DECLINE = -10,
            NEXT = -11, MINI_FIRST = -40;
    /**
     * Masks combined by OR with GameActivityTest's mode values to form the gui value a test puts
     * in ShadowGameActivity.gui.
     */
    static final int CAN_INTERACT = 1 << 6, CAN_ATTACK = 1 << 7, HAS_MELEE = 1 << 8,
            HAS_MAGIC = 1 << 9, HAS_RANGED = 1 << 11, HAS_TARGET = 1 << 12, CAN_FLOURISH = 1 << 15,
            CAN_SKIP = 1 << 18, HOSTILE = 1 << 21, CAN_ADVANCE = 1 << 22, CAN_SNEAK = 1 << 29,
            CINEMATIC = 1 << 2, TUTORIAL = 1 << 10, FISHING = 1 << 26, FIREHEART = 1 << 27,
            FIREHEART_CHOICE = 1 << 28;

    /**
     * Finds the touch overlay in the game's view hierarchy.
     */
    static TouchControlsView controls(GameActivity game) {
        return GameActivityTest.view(game, TouchControlsView.class);
    }

    static int hit(TouchControlsView controls, float x, float y) throws Exception {
        return test(controls, "hit", x, y);
    }

    /** What one of the view's private hit tests answers for a point. */
    static int test(TouchControlsView controls, String name, float x, float y) throws Exception {
        // The hit tests are private methods taking two floats in view coordinates and returning a
        // role or an index.
        Method test = TouchControlsView.class.getDeclaredMethod(name, float.class, float.class);
        test.setAccessible(true);
        return (int) test.invoke(controls, x, y);
    }

    /** The centre of the area where a touch hits the role, or null when none does. */
    static float[] where(TouchControlsView controls, int role) throws Exception {
        return centre(controls, "hit", role);
    }

    /** The centre of the points for which the named hit test answers the value, or null. */
    static float[] centre(TouchControlsView controls, String name, int value) throws Exception {
        // Samples every second pixel on both axes and averages the points that match. For example,
        // an area spanning x 100 to 110 yields samples 100, 102, up to 110, so its centre x is
        // 105. The result is null when no sample matches.
        float sumX = 0, sumY = 0;
        int count = 0;
        for (int y = 0; y < controls.getHeight(); y += 2) {
            for (int x = 0; x < controls.getWidth(); x += 2) {
                if (test(controls, name, x, y) == value) {
                    sumX += x;
                    sumY += y;
                    count++;
                }
            }
        }
        return count == 0 ? null : new float[] {sumX / count, sumY / count};
    }

    static void touch(GameActivity game, int action, float x, float y) {
        // The activity dispatches in window coordinates, so the view-local point is shifted by the
        // view's offset in the window.
        int[] at = new int[2];
        controls(game).getLocationInWindow(at);
        long now = SystemClock.uptimeMillis();
        MotionEvent event = MotionEvent.obtain(now, now, action, x + at[0], y + at[1], 0);
        // Marks the event as finger input on a touchscreen.
        event.setSource(InputDevice.SOURCE_TOUCHSCREEN);
        game.dispatchTouchEvent(event);
        // Returns the event to MotionEvent's pool once dispatch is done.
        event.recycle();
    }

    static void tap(GameActivity game, int role) throws Exception {
        float[] at = where(controls(game), role);
        // The failure message names the role and the view's current mode, since a role only exists
        // in some modes.
        assertNotNull("role " + role + " in mode " + controls(game).mode(), at);
        touch(game, MotionEvent.ACTION_DOWN, at[0], at[1]);
        touch(game, MotionEvent.ACTION_UP, at[0], at[1]);
    }

    /** A game in the given state; engine fields set by the caller take effect on the next tick. */
    static GameActivity game(int gui, Runnable engine) {
        // The engine lambda runs after gui is set and before the ticks, and two ticks let the view
        // adopt both.
        GameActivity game = start(null);
        ShadowGameActivity.gui = gui;
        engine.run();
        ticks(2);
        // Clearing the recorded calls after setup means later assertions see only calls caused by
        // the test's own touches.
        ShadowGameActivity.CALLS.clear();
        return game;
    }

    @Test
    public void gameplayHudSendsItsControls() throws Exception {
        // Saved before the game starts, so the view reads invertCamera when it loads its settings.
        TouchControlSettings settings = new TouchControlSettings();
        settings.invertCamera = true;
        settings.save(TouchControlSettings.preferences(RuntimeEnvironment.getApplication()));
        int state = GameActivityTest.GAMEPLAY | CAN_INTERACT | CAN_ATTACK | HAS_MELEE | HAS_RANGED
                | HAS_TARGET | HOSTILE | CAN_SNEAK;
        GameActivity game = game(state, () -> {
            ShadowGameActivity.experienceAvailable = true;
            ShadowGameActivity.minimapVisible = true;
            ShadowGameActivity.quickSlots = 0b11;
        });
        TouchControlsView controls = controls(game);

        float[] stick = where(controls, STICK);
        touch(game, MotionEvent.ACTION_DOWN, stick[0], stick[1]);
        // A drag of 300 pixels upward goes beyond the stick's reach, so forward movement saturates
        // near -1 and action 4 is pressed as well.
        touch(game, MotionEvent.ACTION_MOVE, stick[0], stick[1] - 300);
        String[] moved = calls("nativeMovement").get(calls("nativeMovement").size() - 1).split(", ");
        assertTrue(Float.parseFloat(moved[1]) < -0.99f);
        assertEquals(List.of("4, true"), calls("nativeAction"));
        touch(game, MotionEvent.ACTION_UP, stick[0], stick[1] - 300);
        // Releasing the stick zeroes the movement and releases action 4.
        assertEquals("0.0, 0.0", calls("nativeMovement").get(calls("nativeMovement").size() - 1));
        assertEquals(List.of("4, true", "4, false"), calls("nativeAction"));

        // A point in the upper middle-right, checked first to make sure it lies in the camera
        // area.
        float[] camera = {controls.getWidth() * 0.6f, controls.getHeight() * 0.3f};
        assertEquals(CAMERA, hit(controls, camera[0], camera[1]));
        touch(game, MotionEvent.ACTION_DOWN, camera[0], camera[1]);
        touch(game, MotionEvent.ACTION_MOVE, camera[0] + 40, camera[1] + 40);
        touch(game, MotionEvent.ACTION_UP, camera[0] + 40, camera[1] + 40);
        String[] turn = calls("nativeCamera").get(0).split(", ");
        assertTrue(Float.parseFloat(turn[0]) > 0);
        // With invertCamera, a downward drag gives a negative vertical turn.
        assertTrue("inverted", Float.parseFloat(turn[1]) < 0);

        // An available flourish shows its button, and blocks running.
        ShadowGameActivity.gui = state | CAN_FLOURISH;
        // One tick lets the view take the new gui value before buttons are located.
        ticks(1);
        for (int action : new int[] {TouchControlsView.ATTACK, TouchControlsView.BLOCK,
                TouchControlsView.WEAPON, TouchControlsView.RANGED, TouchControlsView.MAGIC,
                TouchControlsView.ALTERNATE, TouchControlsView.SNEAK}) {
            // Cleared for each button, so the list holds only that button's press and release,
            // each carrying its own action code.
            ShadowGameActivity.CALLS.clear();
            tap(game, action);
            assertEquals(List.of(action + ", true", action + ", false"), calls("nativeAction"));
        }
        ShadowGameActivity.CALLS.clear();
        // Role -21 is quick slot 1, which quickSlots 0b11 makes present.
        tap(game, QUICK_SLOT_FIRST - 1);
        assertEquals(List.of("1, true", "1, false"), calls("nativeQuickSlot"));
        tap(game, TouchControlsView.EXPERIENCE);
        assertEquals(List.of("true", "false"), calls("nativeExperienceHeld"));
        tap(game, TouchControlsView.TARGET);
        assertEquals(1, calls("nativeToggleTouchTarget").size());
        tap(game, CONTEXT);
        assertEquals(List.of("4"), calls("nativePrompt"));
        tap(game, MINIMAP);
        // Only action 6 remains, because the experience, target and context taps record no
        // nativeAction.
        assertEquals(List.of("6, true", "6, false"), calls("nativeAction"));
    }

    @Test
    public void holdingTheMinimapChargesTheTeleport() throws Exception {
        GameActivity game = game(GameActivityTest.GAMEPLAY, () -> {
            ShadowGameActivity.minimapVisible = true;
            ShadowGameActivity.hasGuildSeal = true;
        });
        float[] map = where(controls(game), MINIMAP);
        touch(game, MotionEvent.ACTION_DOWN, map[0], map[1]);
        // Holding for one second of looper time, with a guild seal, presses action 17 while the
        // finger is still down.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertEquals(List.of("17, true"), calls("nativeAction"));
        touch(game, MotionEvent.ACTION_UP, map[0], map[1]);
        assertEquals(List.of("17, true", "17, false"), calls("nativeAction"));
    }

    @Test
    public void pressingThePortalSlotAsksForARedraw() throws Exception {
        // Committed before the game starts, so the portal appears on quick slot 0.
        TouchControlSettings.preferences(RuntimeEnvironment.getApplication()).edit()
                .putInt("portal.quickSlot", 0).commit();
        GameActivity game = game(GameActivityTest.GAMEPLAY, () -> ShadowGameActivity.hasGuildSeal = true);
        float[] portal = where(controls(game), PORTAL);
        // Cleared after locating the portal, so only an invalidation caused by the press counts.
        shadowOf(controls(game)).clearWasInvalidated();
        touch(game, MotionEvent.ACTION_DOWN, portal[0], portal[1]);
        // 20 ms of looper time lets callbacks posted by the press run.
        ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS);
        assertTrue(shadowOf(controls(game)).wasInvalidated());
    }

    @Test
    public void promptsInEachMode() throws Exception {
        GameActivity game = game(GameActivityTest.MOVIE, () -> { });
        tap(game, SKIP);
        ShadowGameActivity.gui = CINEMATIC;
        ticks(1);
        // A cinematic without CAN_SKIP has no skip area at all.
        assertEquals(null, where(controls(game), SKIP));
        ShadowGameActivity.gui = CINEMATIC | CAN_SKIP;
        ticks(1);
        tap(game, SKIP);
        ShadowGameActivity.gui = GameActivityTest.DIALOG | CAN_ADVANCE;
        ticks(1);
        tap(game, NEXT);
        ShadowGameActivity.gui = TUTORIAL;
        ticks(1);
        assertEquals(TouchControlsView.Mode.MESSAGE, controls(game).mode());
        tap(game, NEXT);
        // Both skips send prompt 0. Advancing a dialog and dismissing a tutorial message both send
        // prompt 3.
        assertEquals(List.of("0", "0", "3", "3"), calls("nativePrompt"));
        ShadowGameActivity.CALLS.clear();
        ShadowGameActivity.gui = GameActivityTest.CHOICE;
        // A new choiceRevision makes the view take the new labels.
        ShadowGameActivity.choiceRevision = 1;
        ShadowGameActivity.choiceLabels = new String[] {"Give the coin", " "};
        ticks(1);
        tap(game, ACCEPT);
        tap(game, DECLINE);
        assertEquals(List.of("1", "2"), calls("nativePrompt"));
        java.lang.reflect.Field accept = TouchControlsView.class.getDeclaredField("acceptLabel");
        java.lang.reflect.Field decline = TouchControlsView.class.getDeclaredField("declineLabel");
        accept.setAccessible(true);
        decline.setAccessible(true);
        assertEquals("Give the coin", accept.get(controls(game)));
        // The blank second label is replaced with "No".
        assertEquals("No", decline.get(controls(game)));
    }

    @Test
    public void miniGamesConfirmBackAndDirectionsWhereAllowed() throws Exception {
        GameActivity game = game(FISHING, () -> { });
        // In fishing, roles -47 and -48 send prompts 6 and 7.
        tap(game, -47);
        tap(game, -48);
        assertEquals(List.of("6", "7"), calls("nativePrompt"));
        for (int direction = 9; direction <= 12; direction++) {
            // Roles -49 to -52 are absent while fishing.
            assertEquals(null, where(controls(game), MINI_FIRST - direction));
        }
        ShadowGameActivity.CALLS.clear();
        ShadowGameActivity.gui = FIREHEART;
        ticks(1);
        for (int direction = 9; direction <= 12; direction++) tap(game, MINI_FIRST - direction);
        tap(game, -48);
        // In the fireheart game, roles -49 to -52, tapped in that order, send prompts 8, 10, 11
        // and 9, and role -48 sends 7.
        assertEquals(List.of("8", "10", "11", "9", "7"), calls("nativePrompt"));
        ShadowGameActivity.CALLS.clear();
        ShadowGameActivity.gui = FIREHEART | FIREHEART_CHOICE;
        ticks(1);
        tap(game, -47);
        tap(game, -48);
        assertEquals(List.of("6", "7"), calls("nativePrompt"));
    }

    /** The centre of the picker cell at the given index. */
    static float[] cell(TouchControlsView controls, int index) throws Exception {
        // hitPicker returns the index of the picker cell under a point, so the scan finds the
        // cell's centre.
        float[] centre = centre(controls, "hitPicker", index);
        assertNotNull("picker cell " + index, centre);
        return centre;
    }

    /** Lets the picker's closing animation play out, as the host's frames would. */
    static void frames(GameActivity game) {
        // After 300 ms of looper time, one draw to an offscreen bitmap lets state that the view
        // advances while drawing catch up.
        ShadowLooper.idleMainLooper(300, TimeUnit.MILLISECONDS);
        TouchControlsView controls = controls(game);
        controls.draw(new android.graphics.Canvas(android.graphics.Bitmap.createBitmap(
                controls.getWidth(), controls.getHeight(), android.graphics.Bitmap.Config.ARGB_8888)));
    }

    static void tapAt(GameActivity game, float[] at) {
        touch(game, MotionEvent.ACTION_DOWN, at[0], at[1]);
        touch(game, MotionEvent.ACTION_UP, at[0], at[1]);
    }

    @Test
    public void quickSlotAndSpellSetPickersChooseAndClose() throws Exception {
        GameActivity game = game(GameActivityTest.GAMEPLAY | HAS_MAGIC,
                () -> ShadowGameActivity.quickSlots = 0b11111);
        tap(game, MORE_SLOTS);
        // The picker lists every slot; the chosen one is pressed and released, then it closes.
        tapAt(game, cell(controls(game), 4));
        assertEquals(List.of("4, true", "4, false"), calls("nativeQuickSlot"));
        frames(game);
        tap(game, MORE_SLOTS);
        // BACK is consumed while the picker is open. Once it has closed, the view declines BACK.
        assertTrue(controls(game).handlePickerAction(TouchControlsView.BACK));
        frames(game);
        assertFalse(controls(game).handlePickerAction(TouchControlsView.BACK));

        // Will: the spell-set picker opens from the sets button in magic mode.
        ShadowGameActivity.spellSetState = 0b1011 | 1 << 16;
        tap(game, TouchControlsView.MAGIC);
        // Only the press of action 14 is recorded for the magic tap.
        assertEquals(List.of("14, true"), calls("nativeAction"));
        frames(game);
        tap(game, 18);
        tapAt(game, cell(controls(game), 2));
        // The expected 3 for cell 2 matches cells listing only the set bits 0, 1 and 3, in order.
        assertEquals(List.of("3"), calls("nativeSelectSpellSet"));
    }

    @Test
    public void inGameTouchSettingsApplyEditAndReset() throws Exception {
        GameActivity game = game(GameActivityTest.GAMEPLAY, () -> { });
        controls(game).showSettings();
        ShadowLooper.idleMainLooper();
        Dialog dialog = ShadowDialog.getLatestDialog();
        View root = dialog.getWindow().getDecorView();
        // The sliders follow TouchControlSettings.Percent; the last is the subtitle size.
        List<SeekBar> bars = new java.util.ArrayList<>();
        collect(root, SeekBar.class, bars);
        // A progress of 55 stands for 140 percent, so the slider's progress runs from a minimum of
        // 85.
        bars.get(bars.size() - 1).setProgress(140 - 85);
        ((CheckBox) LauncherActivityTest.find(root, "Invert camera Y-axis")).setChecked(true);
        LauncherActivityTest.find(root, "Apply").performClick();
        ShadowLooper.idleMainLooper();
        TouchControlSettings saved = new TouchControlSettings(
                TouchControlSettings.preferences(game));
        assertEquals(140, saved.get(TouchControlSettings.Percent.SUBTITLES));
        assertTrue(saved.invertCamera);
        // Applying pushes the HUD layout to the engine exactly once.
        assertEquals(1, calls("nativeHudLayout").size());
        // The 18 sp caption scales to 140 percent, 25.2 sp.
        assertEquals(18 * 1.4f, movieCaptionSize(game), 0.01f);

        // The layout editor saves a moved element.
        controls(game).showSettings();
        ShadowLooper.idleMainLooper();
        LauncherActivityTest.find(ShadowDialog.getLatestDialog().getWindow().getDecorView(),
                "HUD layout and sizes").performClick();
        ShadowLooper.idleMainLooper();
        View editor = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        LauncherActivityTest.find(editor, "Move").performClick();
        // Pressing Move gives the preview focus, so it receives the arrow key that shifts the
        // selected element.
        View preview = editor.findFocus();
        assertNotNull(preview);
        preview.onKeyDown(android.view.KeyEvent.KEYCODE_DPAD_RIGHT,
                new android.view.KeyEvent(android.view.KeyEvent.ACTION_DOWN, android.view.KeyEvent.KEYCODE_DPAD_RIGHT));
        LauncherActivityTest.find(editor, "Save").performClick();
        ShadowLooper.idleMainLooper();
        // The moved element's x position is saved under its hud key; NaN is the default that marks
        // a missing key.
        assertFalse(Float.isNaN(TouchControlSettings.preferences(game).getFloat("hud.19.x", Float.NaN)));

        // Reset clears them.
        controls(game).showSettings();
        ShadowLooper.idleMainLooper();
        LauncherActivityTest.find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "Reset")
                .performClick();
        ShadowLooper.idleMainLooper();
        // Reset removes every key from the touch preferences, and the caption returns to 18 sp.
        assertTrue(TouchControlSettings.preferences(game).getAll().isEmpty());
        assertEquals(18f, movieCaptionSize(game), 0.01f);
    }

    /** The movie caption's size in sp, which follows the subtitle size. */
    static float movieCaptionSize(GameActivity game) throws Exception {
        java.lang.reflect.Field field = GameActivity.class.getDeclaredField("movieCaption");
        field.setAccessible(true);
        android.widget.TextView caption = (android.widget.TextView) field.get(game);
        // Dividing the pixel size by scaledDensity converts it back to sp.
        return caption.getTextSize() / game.getResources().getDisplayMetrics().scaledDensity;
    }

    /**
     * Depth-first and pre-order, so the list follows the views' order in the hierarchy, including
     * the root itself if it matches.
     */
    static <T extends View> void collect(View view, Class<T> type, List<T> found) {
        if (type.isInstance(view)) found.add(type.cast(view));
        if (view instanceof android.view.ViewGroup group) {
            for (int i = 0; i < group.getChildCount(); i++) collect(group.getChildAt(i), type, found);
        }
    }

    @Test
    public void theRoleATouchHitsFollowsTheMode() throws Exception {
        GameActivity game = game(GameActivityTest.LOADING, () -> { });
        TouchControlsView controls = controls(game);
        float x = controls.getWidth() / 2f, y = controls.getHeight() / 2f;
        // While loading, the centre of the screen answers -8.
        assertEquals(-8, hit(controls, x, y));
        // Menus and modal screens take every touch as a tap passed to the game.
        for (int gui : new int[] {0, 1 << 17}) {
            ShadowGameActivity.gui = gui;
            ticks(1);
            assertEquals(-3, hit(controls, x, y));
            // Both the centre and a point near the corner answer -3.
            assertEquals(-3, hit(controls, 1, 1));
        }
        ShadowGameActivity.CALLS.clear();
        tapAt(game, new float[] {x, y});
        // The tap passes the view-local point and the view's size as floats, so the engine can
        // scale the point.
        assertEquals(List.of(x + ", " + y + ", " + (float) controls.getWidth() + ", "
                + (float) controls.getHeight()), calls("nativeTap"));
        // A choice takes only its two answers.
        ShadowGameActivity.gui = GameActivityTest.CHOICE;
        ticks(1);
        // In a choice, a corner away from the two answers answers -8.
        assertEquals(-8, hit(controls, 1, 1));
    }
}
