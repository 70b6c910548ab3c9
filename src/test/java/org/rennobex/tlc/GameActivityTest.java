/*
 * Robolectric tests of GameActivity against the ShadowGameActivity shadow, plus helpers the other
 * test classes import. start resets the shadow and builds a focused activity. ticks advances the
 * main looper in 80 ms steps, so the activity's poll reads the shadow's static fields. calls
 * returns the recorded native calls of one method. The tests cover the command line built from
 * LaunchPreferences, the modes and overlays that follow the engine's gui flags, the priority order
 * of back, blocking message boxes answered from another thread, and the calls made on pause and
 * resume.
 */
package org.rennobex.tlc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.text.Spanned;
import android.text.style.StyleSpan;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import java.util.concurrent.TimeUnit;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class GameActivityTest {
    /**
     * The controller of the latest start, kept static so tests can drive pause and resume on the
     * activity after setup.
     */
    static ActivityController<GameActivity> controller;

    /**
     * Starts the game screen as the launcher does, with its window focused so the poll runs, on a
     * fresh engine stand-in: Robolectric resets only its own shadows between tests.
     */
    static GameActivity start(String gameDirectory) {
        ShadowGameActivity.reset();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), GameActivity.class);
        // Without a directory the extra is left out entirely, not set to null.
        if (gameDirectory != null) intent.putExtra(LauncherActivity.GAME_DIRECTORY, gameDirectory);
        controller = Robolectric.buildActivity(GameActivity.class, intent).setup();
        controller.windowFocusChanged(true);
        return controller.get();
    }

    /** Lets the 80 ms poll run the given number of times. */
    static void ticks(int count) {
        // Each round advances the looper clock by 80 ms and runs whatever has fallen due by then.
        for (int i = 0; i < count; i++) ShadowLooper.idleMainLooper(80, TimeUnit.MILLISECONDS);
    }

    /**
     * Returns the arguments of each recorded call to method as the shadow formats them, for
     * example "1, true" for an action press.
     */
    static List<String> calls(String method) {
        return ShadowGameActivity.calls(method);
    }

    @Test
    public void launcherSettingsReachTheEngineAsItsCommandLine() {
        // Preferences written before start are what the activity turns into engine arguments.
        LaunchPreferences preferences = new LaunchPreferences(RuntimeEnvironment.getApplication());
        preferences.setOutput(75, true, 40, true, new DisplayOptions(3, 5, 2, true));
        preferences.setGameplayFov(100);
        preferences.queueAudio(12);
        preferences.queueGraphics(34);
        preferences.setPreferOpenSLES(true);
        // Clearing the log first leaves only this start's SDL lines.
        ShadowLog.clear();
        start("/storage/usb/game");
        // Library loads and the argument line are all logged under the SDL tag, and the check
        // relies on their order.
        List<String> logged = ShadowLog.getLogsForTag("SDL").stream().map(item -> item.msg).toList();
        assertEquals(List.of("load library SDL3", "load library fable",
                "main arguments: --render-scale=75 --render-resolution=720 --render-aspect=5"
                        + " --fps-limit=60 --fps-counter=1 --gameplay-fov=100 --launcher-audio=12"
                        + " --launcher-graphics=34 --prefer-opensles=1"
                        + " --game-directory=/storage/usb/game"), logged);
    }

    /**
     * gui flag bits for the shadow to report; tests set one, sometimes OR'd with another, to pick
     * the activity's mode.
     */
    static final int GAMEPLAY = 1 << 19, PAUSED = 1 << 1, DIALOG = 1 << 16, CHOICE = 1 << 5,
            MOVIE = 1 << 3, LOADING = 1 << 4;

    /**
     * Returns the first view of the type anywhere under the decor view, with no text filter.
     */
    static <T extends View> T view(GameActivity game, Class<T> type) {
        return LauncherActivityTest.first(game.getWindow().getDecorView(), type, null);
    }

    /**
     * Returns every text shown under the decor view, for contains checks.
     */
    static List<String> shown(GameActivity game) {
        return LauncherActivityTest.texts(game.getWindow().getDecorView());
    }

    @Test
    public void syncFollowsTheEngineState() {
        LaunchPreferences preferences = new LaunchPreferences(RuntimeEnvironment.getApplication());
        preferences.setOutput(100, true, 40, true, new DisplayOptions(0, 0, 0, true));
        preferences.queueAudio(12);
        GameActivity game = start(null);
        TouchControlsView controls = view(game, TouchControlsView.class);
        ticks(1);
        ShadowGameActivity.CALLS.clear();

        ShadowGameActivity.gui = GAMEPLAY;
        // Applied options whose low 32 bits equal the queued audio value 12; the test expects this
        // to clear the pending audio to -1.
        ShadowGameActivity.appliedLaunchOptions = 0xFFFFFFFF00000000L | 12;
        ticks(2);
        assertEquals(TouchControlsView.Mode.GAMEPLAY, controls.mode());
        assertEquals(List.of("40, true"), calls("nativePresentationEffects"));
        assertEquals(-1, new LaunchPreferences(game).pendingAudio());
        // Acknowledged, the poll stops taking applied options.
        ShadowGameActivity.appliedLaunchOptions = 5;
        // A frame count for the FPS readout that the test expects to appear.
        ShadowGameActivity.presentedFrameCount = 60;
        ticks(14);
        assertEquals(5, ShadowGameActivity.appliedLaunchOptions);
        assertTrue(shown(game).toString(), shown(game).stream().anyMatch(text -> text.endsWith(" FPS")));

        ShadowGameActivity.gui = DIALOG;
        // Raising the revision makes the poll take the new dialogue text.
        ShadowGameActivity.dialogueRevision = 1;
        ShadowGameActivity.dialogue = "Well met, traveller.";
        ticks(1);
        assertEquals(TouchControlsView.Mode.DIALOG, controls.mode());
        assertTrue(shown(game).contains("Well met, traveller."));
        // Entering the dialog adds a second presentation call that turns the effects off with "0,
        // false".
        assertEquals(List.of("40, true", "0, false"), calls("nativePresentationEffects"));

        ShadowGameActivity.gui = CHOICE;
        ticks(1);
        assertEquals(TouchControlsView.Mode.CHOICE, controls.mode());

        ShadowGameActivity.gui = MOVIE;
        ShadowGameActivity.movieCaptionRevision = 1;
        ShadowGameActivity.movieCaption = "The hero wakes.";
        ticks(1);
        assertEquals(TouchControlsView.Mode.MOVIE, controls.mode());
        assertTrue(shown(game).contains("The hero wakes."));
        // The movie caption replaces the earlier dialogue text rather than adding to it.
        assertFalse(shown(game).contains("Well met, traveller."));

        ShadowGameActivity.gui = LOADING;
        ShadowGameActivity.loadingRevision = 1;
        // The text before the blank line is the heading: the single bold span covers exactly
        // "Oakvale", characters 0 to 7.
        ShadowGameActivity.loadingText = "Oakvale\n\nA quiet village.";
        ticks(1);
        assertEquals(TouchControlsView.Mode.LOADING, controls.mode());
        TextView loading = LauncherActivityTest.find(game.getWindow().getDecorView(),
                "Oakvale\n\nA quiet village.");
        Spanned styled = (Spanned) loading.getText();
        StyleSpan[] bold = styled.getSpans(0, styled.length(), StyleSpan.class);
        assertEquals(1, bold.length);
        assertEquals(0, styled.getSpanStart(bold[0]));
        assertEquals("Oakvale".length(), styled.getSpanEnd(bold[0]));

        ShadowGameActivity.gui = PAUSED;
        ShadowGameActivity.loadingRevision = 2;
        // A new revision with null text clears the loading text.
        ShadowGameActivity.loadingText = null;
        ticks(1);
        assertEquals(View.VISIBLE, view(game, PauseControlsView.class).getVisibility());
        // Entering the pause state reports the pipeline cache as idle.
        assertEquals(List.of("true"), calls("nativePipelineCacheIdle"));
    }

    @Test
    public void backFollowsItsPriorityOrder() throws Exception {
        GameActivity game = start(null);
        ShadowGameActivity.gui = GAMEPLAY;
        ShadowGameActivity.questRevision = 1;
        // The first field, "3", belongs to the notice; the rest are its title, texts and button
        // label.
        ShadowGameActivity.questNotice = new String[] {"3", "Quest", "Title", "", "", "Go"};
        ticks(1);
        ShadowGameActivity.CALLS.clear();
        // The quest notice keeps back to itself; then an open picker closes first.
        game.onBackPressed();
        // Not even an empty call is recorded: back is swallowed.
        assertEquals(List.of(), ShadowGameActivity.CALLS);
        ShadowGameActivity.questRevision = 2;
        ShadowGameActivity.questNotice = null;
        ShadowGameActivity.quickSlots = 0b1111;
        ticks(1);
        ShadowGameActivity.CALLS.clear();
        // Opens the quick-slot picker that back should close first.
        TouchHudTest.tap(game, TouchHudTest.MORE_SLOTS);
        // This back only closes the picker and sends no action.
        game.onBackPressed();
        assertEquals(List.of(), calls("nativeAction"));
        TouchHudTest.frames(game);
        game.onBackPressed();
        // With nothing open, back in gameplay sends action 6 down and then up.
        assertEquals(List.of("6, true", "6, false"), calls("nativeAction"));

        ShadowGameActivity.gui = MOVIE;
        ticks(1);
        game.onBackPressed();
        // Back during a movie answers prompt 0.
        assertEquals(List.of("0"), calls("nativePrompt"));

        ShadowGameActivity.gui = PAUSED;
        ticks(1);
        game.onBackPressed();
        // Back while paused sends section 26, the same section Resume game sends.
        assertEquals(List.of("26"), calls("nativePauseSection"));

        int[] captured = {-1};
        // A pending binding capture takes back before the pause menu: it receives code 0 and no
        // second section is sent.
        game.captureBinding(code -> captured[0] = code);
        game.onBackPressed();
        assertEquals(0, captured[0]);
        assertEquals(List.of("26"), calls("nativePauseSection"));

        ShadowGameActivity.gui = 0;
        ShadowGameActivity.frontendRevision = 1;
        ShadowGameActivity.frontendMenu = new String[] {"4", "Options", "", "1", "0", "0", "0",
                "0", "0", "", "", "", "", "", "", "0", "", "", "Sound"};
        ticks(1);
        game.onBackPressed();
        // A frontend menu with Back enabled gets back as row -1 of revision 4.
        assertEquals(List.of("4, -1"), calls("nativeFrontendRow"));
    }

    /** Runs a message box off the UI thread as the engine does, and answers it. */
    static int messageBox(GameActivity game, int[] flags, int[] ids, String[] labels,
            java.util.function.Consumer<android.app.Dialog> answer) throws Exception {
        // The call blocks until the box is answered, so it runs on its own thread while this one
        // pumps the main looper.
        java.util.concurrent.FutureTask<Integer> box = new java.util.concurrent.FutureTask<>(() ->
                game.messageboxShowMessageBox(0, "Save", "Overwrite the save?", flags, ids, labels, null));
        new Thread(box).start();
        android.app.Dialog dialog = null;
        // Waits up to 500 × 10 ms = 5 s, draining the main looper each round so the dialog can
        // appear, and stops early if the box has already returned without one.
        for (int i = 0; i < 500 && dialog == null && !box.isDone(); i++) {
            Thread.sleep(10);
            ShadowLooper.idleMainLooper();
            dialog = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        }
        // When no dialog appeared, answer is never called and the result comes from the box alone.
        if (dialog != null) answer.accept(dialog);
        ShadowLooper.idleMainLooper();
        // Resetting keeps the next call from finding this dialog as the latest.
        org.robolectric.shadows.ShadowDialog.reset();
        // Fails after 5 s if the answer never released the background call.
        return box.get(5, TimeUnit.SECONDS);
    }

    @Test
    public void messageBoxesReturnTheChosenButton() throws Exception {
        GameActivity game = start(null);
        int[] flags = {0, 2};
        int[] ids = {10, 20};
        String[] labels = {"Overwrite", "Keep"};
        // Clicking a labelled button returns that button's id.
        assertEquals(10, messageBox(game, flags, ids, labels, dialog ->
                LauncherActivityTest.find(dialog.getWindow().getDecorView(), "Overwrite").performClick()));
        // Back returns 20, the id of the second button, the one flagged 2.
        assertEquals(20, messageBox(game, flags, ids, labels, dialog -> {
            dialog.getWindow().getDecorView().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
            dialog.getWindow().getDecorView().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        }));
        // Three ids against two labels: the test expects -1 and answers nothing.
        assertEquals(-1, messageBox(game, flags, new int[] {1, 2, 3}, labels, dialog -> { }));
        // One button: SDL's own box.
        assertEquals(7, messageBox(game, new int[] {0}, new int[] {7}, new String[] {"OK"}, dialog ->
                ((android.app.AlertDialog) dialog).getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick()));
    }

    @Test
    public void pauseAndResumeReleaseInputAndTellTheEngine() {
        GameActivity game = start(null);
        ShadowGameActivity.CALLS.clear();
        controller.pause();
        // Pausing sends exactly these three calls, in this order.
        assertEquals(List.of("nativePerformanceHintsForeground(false)", "nativeRelease()",
                "nativePipelineCacheIdle(true)"), ShadowGameActivity.CALLS);
        ShadowGameActivity.CALLS.clear();
        controller.resume();
        // Resuming turns the foreground hint back on and the pipeline cache out of idle.
        assertEquals(List.of("nativePerformanceHintsForeground(true)",
                "nativePipelineCacheIdle(false)"), ShadowGameActivity.CALLS);
    }
}
