/*
 * Robolectric tests that drive LauncherActivity through its real views: finding shown text,
 * tapping, pressing dialog buttons and sending gamepad keys, then reading results back from the
 * status line, dialogs, started intents and stored preferences. Storage access is steered through
 * the all-files app op, and a game folder is built from the launcher's own IMAGES table with
 * contents that fail the digest check. Play and folder checks run on background threads, so tests
 * call settle after such a tap before reading the status; other taps only need the main looper
 * idled, which tap does itself.
 */
package org.rennobex.tlc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Process;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TextView;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class LauncherActivityTest {
    /**
     * Depth-first collection of every shown TextView's text, in child order; isShown also checks
     * ancestors, so views in a hidden panel are left out. Used in failure messages and for broad
     * contains checks.
     */
    static List<String> texts(View view) {
        List<String> found = new ArrayList<>();
        if (view instanceof TextView && view.isShown()) found.add(((TextView) view).getText().toString());
        if (view instanceof ViewGroup group) {
            for (int i = 0; i < group.getChildCount(); i++) found.addAll(texts(group.getChildAt(i)));
        }
        return found;
    }

    /** The shown view whose text is exactly the given one. */
    static TextView find(View view, String text) {
        // Matches the exact full text via contentEquals, not a substring, and returns the first
        // match in depth-first order; buttons qualify since Button extends TextView.
        if (view instanceof TextView shown && view.isShown() && text.contentEquals(shown.getText())) return shown;
        if (view instanceof ViewGroup group) {
            for (int i = 0; i < group.getChildCount(); i++) {
                TextView found = find(group.getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    static void tap(Activity activity, String text) {
        TextView view = find(activity.getWindow().getDecorView(), text);
        // Fails with the list of visible texts, so a missing label shows what was on screen
        // instead.
        assertNotNull(text + " in " + texts(activity.getWindow().getDecorView()), view);
        view.performClick();
        // Runs anything the click posted to the main looper before the caller asserts.
        ShadowLooper.idleMainLooper();
    }

    /** Waits for the launcher's background check to report back. */
    static void settle(LauncherActivity launcher) throws InterruptedException {
        // Polls at most 500 times with a 10 ms sleep, about five seconds, idling the main looper
        // between sleeps so results posted back by the worker are delivered; it exits early once
        // no worker thread is alive.
        for (int i = 0; i < 500 && !noWorker(); i++) {
            Thread.sleep(10);
            ShadowLooper.idleMainLooper();
        }
        // One more idle delivers whatever the worker posted just before it ended.
        ShadowLooper.idleMainLooper();
    }

    private static boolean noWorker() {
        // Worker threads are recognised only by these two name prefixes; a worker with any other
        // name would not be waited for.
        return Thread.getAllStackTraces().keySet().stream().noneMatch(thread ->
                thread.getName().startsWith("validate-") || thread.getName().startsWith("import-"));
    }

    static String status(LauncherActivity launcher) throws Exception {
        // The status TextView is a private field, so it is read by reflection and tied to that
        // field name.
        Field status = LauncherActivity.class.getDeclaredField("status");
        status.setAccessible(true);
        return ((TextView) status.get(launcher)).getText().toString();
    }

    static void allowStorage(boolean allowed) {
        Context app = RuntimeEnvironment.getApplication();
        // Sets the MANAGE_EXTERNAL_STORAGE app op for this app's uid: allowed, or errored to act
        // as a refused all-files grant.
        shadowOf(app.getSystemService(AppOpsManager.class)).setMode(
                AppOpsManager.OPSTR_MANAGE_EXTERNAL_STORAGE, Process.myUid(), app.getPackageName(),
                allowed ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
    }

    /** The game files the launcher checks, by name, from its own table. */
    static List<String> images() throws Exception {
        // Reads the private static IMAGES table; the first column of each row is taken as the
        // relative file name.
        Field field = LauncherActivity.class.getDeclaredField("IMAGES");
        field.setAccessible(true);
        List<String> names = new ArrayList<>();
        for (String[] image : (String[][]) field.get(null)) names.add(image[0]);
        return names;
    }

    static void write(File file, String text) throws IOException {
        // Creates missing parent folders first; the result of mkdirs is ignored, so an existing
        // folder is not an error.
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
    }

    /** A game folder with every required data file and every checked file, none genuine. */
    static File gameFolder(File folder) throws Exception {
        // These three files must exist for the folder to count as game data; deleting one gives
        // the Missing message checked in playReportsEachFailureAndFreesTheButtons.
        for (String data : new String[] {"data/CompiledDefs/game.bin", "data/Levels/FinalAlbion.wad",
                "data/graphics/graphics.big"}) {
            write(new File(folder, data), "data");
        }
        // Every checked file gets text that cannot match a shipped digest, so validation ends at
        // the version error.
        for (String image : images()) write(new File(folder, image), "not the shipped build");
        return folder;
    }

    static LauncherActivity launcherWithExternal(File folder) {
        LauncherActivity launcher = Robolectric.setupActivity(LauncherActivity.class);
        // commit writes synchronously, so the stored folder is in place before the test taps Play;
        // the key lives in the launcher's own activity preferences.
        launcher.getPreferences(Context.MODE_PRIVATE).edit()
                .putString(LauncherActivity.GAME_DIRECTORY, folder.getAbsolutePath()).commit();
        return launcher;
    }

    static AlertDialog dialog() {
        // The cast assumes the latest dialog is an AlertDialog; any other dialog type throws
        // ClassCastException here.
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    static void press(AlertDialog dialog, int which) {
        dialog.getButton(which).performClick();
        ShadowLooper.idleMainLooper();
    }

    static List<String> items(AlertDialog dialog) {
        ListView list = dialog.getListView();
        List<String> names = new ArrayList<>();
        // A dialog without a list, such as a plain message, yields an empty list instead of
        // failing.
        if (list != null) {
            // Items are read through the adapter and turned into strings with String.valueOf, so
            // they compare as their display text.
            for (int i = 0; i < list.getAdapter().getCount(); i++) names.add(String.valueOf(list.getAdapter().getItem(i)));
        }
        return names;
    }

    /** Shared storage as a device has it, so that access to it can be checked. */
    @Before
    public void mountSharedStorage() {
        // Registers an sdcard folder as external storage before each test, so the picker and the
        // access checks have a volume to show.
        ShadowEnvironment.setExternalStorageDirectory(ShadowEnvironment.addExternalDir("sdcard").toPath());
    }

    @Test
    public void opensWithEveryButtonAndAsksForTheGameFolder() {
        // A fresh launcher shows all six buttons plus a prompt to pick the game folder.
        LauncherActivity launcher = Robolectric.setupActivity(LauncherActivity.class);
        List<String> shown = texts(launcher.getWindow().getDecorView());
        for (String label : new String[] {"Play", "Game data folder", "Settings", "Telegram",
                "Last session log", "Licenses"}) {
            assertTrue(label + " in " + shown, shown.contains(label));
        }
        assertTrue(shown.toString(), shown.stream().anyMatch(text ->
                text.startsWith("Select the folder containing") && text.endsWith("the data directory.")));
    }

    @Test
    public void playReportsEachFailureAndFreesTheButtons() throws Exception {
        LauncherActivity launcher = Robolectric.setupActivity(LauncherActivity.class);
        tap(launcher, "Play");
        settle(launcher);
        // With no folder stored and nothing in the app folder, the status names the missing data
        // and Settings is enabled again afterwards.
        assertEquals("Game data unavailable. Connect the drive or select the game data folder.",
                status(launcher));
        assertTrue(find(launcher.getWindow().getDecorView(), "Settings").isEnabled());

        // The app folder first gets the runtime installed, which this build does not ship.
        new File(launcher.getFilesDir(), "Game").mkdirs();
        tap(launcher, "Play");
        settle(launcher);
        // The status is the path of the runtime file that could not be installed.
        assertEquals("runtime/d3dx9_25.dll", status(launcher));

        allowStorage(true);
        File external = gameFolder(new File(launcher.getCacheDir(), "usb"));
        // A new launcher reads the stored external folder, whose files all exist but fail the
        // check.
        launcher = launcherWithExternal(external);
        tap(launcher, "Play");
        settle(launcher);
        assertEquals("Version " + images().get(0) + " differs from the version this build supports.",
                status(launcher));
        // After a failed check no game activity is started.
        assertNull(shadowOf(launcher).getNextStartedActivity());

        new File(external, "data/Levels/FinalAlbion.wad").delete();
        tap(launcher, "Play");
        settle(launcher);
        // The missing-file message replaces the version error, so presence is reported ahead of
        // contents.
        assertEquals("Missing from the game data folder: data/Levels/FinalAlbion.wad", status(launcher));

        allowStorage(false);
        tap(launcher, "Play");
        // With storage access refused, Play opens the access dialog at once, with no background
        // check to settle.
        assertEquals("Storage access", shadowOf(dialog()).getTitle());
    }

    @Test
    public void gameFolderIsAskedForThenBrowsedCheckedAndStored() throws Exception {
        allowStorage(false);
        LauncherActivity launcher = Robolectric.setupActivity(LauncherActivity.class);
        // Puts a file in the app's internal Game folder; the picker's root list later includes an
        // entry for that folder.
        write(new File(launcher.getFilesDir(), "Game/" + images().get(0)), "app data");
        File stored = new File(launcher.getCacheDir(), "old");
        launcher = launcherWithExternal(stored);
        tap(launcher, "Game data folder");
        AlertDialog access = dialog();
        assertEquals("Grant access", access.getButton(DialogInterface.BUTTON_POSITIVE).getText());
        assertEquals("Cancel", access.getButton(DialogInterface.BUTTON_NEGATIVE).getText());
        // The neutral button leaves no stored folder at all: the path stored just above is gone.
        press(access, DialogInterface.BUTTON_NEUTRAL);
        assertNull(launcher.getPreferences(Context.MODE_PRIVATE).getString(LauncherActivity.GAME_DIRECTORY, null));

        tap(launcher, "Game data folder");
        press(dialog(), DialogInterface.BUTTON_POSITIVE);
        // Grant access opens the system all-files access screen for a result; a cancelled result
        // only updates the status.
        Intent request = shadowOf(launcher).getNextStartedActivityForResult().intent;
        assertEquals(android.provider.Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION, request.getAction());
        shadowOf(launcher).receiveResult(request, Activity.RESULT_CANCELED, null);
        assertEquals("Allow file access to select game data on this drive.", status(launcher));

        // Granted, the permission route (below API 30) and the settings route both go on to the
        // picker: volumes, then folders, with "Use this folder" only beside the game files.
        allowStorage(true);
        File root = android.os.Environment.getExternalStorageDirectory();
        File game = gameFolder(new File(root, "Games/Game"));
        new File(root, "Games/Other").mkdirs();
        // Request code 1 with empty arrays; the app op now reads allowed, and the picker opens on
        // the storage roots.
        launcher.onRequestPermissionsResult(1, new String[0], new int[0]);
        ShadowLooper.idleMainLooper();
        // Root entries: the shared volume, then the app's internal folder.
        assertEquals(List.of("Internal storage", "Game data in the app's internal folder"), items(dialog()));
        shadowOf(dialog()).clickOnItem(0);
        assertEquals(List.of("Games"), items(dialog()));
        shadowOf(dialog()).clickOnItem(0);
        assertEquals(List.of("Game", "Other"), items(dialog()));
        // The positive button is hidden in a folder without the game files and appears as Use this
        // folder once inside Game.
        assertEquals(View.GONE, dialog().getButton(DialogInterface.BUTTON_POSITIVE).getVisibility());
        shadowOf(dialog()).clickOnItem(0);
        assertEquals("Use this folder", dialog().getButton(DialogInterface.BUTTON_POSITIVE).getText());
        assertEquals(View.VISIBLE, dialog().getButton(DialogInterface.BUTTON_POSITIVE).getVisibility());
        press(dialog(), DialogInterface.BUTTON_POSITIVE);
        // Choosing the folder starts the background check, hence settle before reading the status.
        settle(launcher);
        // The check fails on the digests, so the error shows and nothing is stored.
        assertEquals("Version " + images().get(0) + " differs from the version this build supports.",
                status(launcher));
        assertNull(launcher.getPreferences(Context.MODE_PRIVATE).getString(LauncherActivity.GAME_DIRECTORY, null));
        // A failed check leaves the chosen folder on disk.
        assertTrue(game.isDirectory());
    }

    /**
     * Depth-first search for the first view of the type; a null description matches any, otherwise
     * the content description must equal it, a missing one being compared as the text null.
     */
    static <T extends View> T first(View view, Class<T> type, String description) {
        if (type.isInstance(view) && (description == null || description.contentEquals(
                String.valueOf(view.getContentDescription())))) return type.cast(view);
        if (view instanceof ViewGroup group) {
            for (int i = 0; i < group.getChildCount(); i++) {
                T found = first(group.getChildAt(i), type, description);
                if (found != null) return found;
            }
        }
        return null;
    }

    static KeyEvent gamepad(int action, int code) {
        // A key event from device id -1 whose source is marked as gamepad; times, repeat count,
        // meta state, scan code and flags are all zero.
        return new KeyEvent(0, 0, action, code, 0, 0, -1, 0, 0, InputDevice.SOURCE_GAMEPAD);
    }

    static void key(Activity activity, int code) {
        // Sends down then up, so handlers acting on either edge see a complete press.
        activity.dispatchKeyEvent(gamepad(KeyEvent.ACTION_DOWN, code));
        activity.dispatchKeyEvent(gamepad(KeyEvent.ACTION_UP, code));
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void settingsOpenCloseApplyAndReset() throws Exception {
        LauncherActivity launcher = Robolectric.setupActivity(LauncherActivity.class);
        View root = launcher.getWindow().getDecorView();
        // Each way out: Back, gamepad B and the back key.
        tap(launcher, "Settings");
        tap(launcher, "Back");
        assertNotNull(find(root, "Play"));
        tap(launcher, "Settings");
        key(launcher, KeyEvent.KEYCODE_BUTTON_B);
        assertNotNull(find(root, "Play"));
        tap(launcher, "Settings");
        launcher.onBackPressed();
        assertNotNull(find(root, "Play"));

        tap(launcher, "Settings");
        // While settings are open the launcher's Play button is not shown.
        assertNull(find(root, "Play"));
        first(root, Switch.class, "FPS counter").setChecked(true);
        first(root, Switch.class, "FXAA anti-aliasing").setChecked(true);
        tap(launcher, "High");
        tap(launcher, "Audio");
        first(root, SeekBar.class, "Music").setProgress(40);
        first(root, Switch.class, "OpenSL ES audio driver").setChecked(true);
        tap(launcher, "Controls");
        first(root, Switch.class, "Invert camera Y-axis").setChecked(true);
        tap(launcher, "Apply");
        LaunchPreferences stored = new LaunchPreferences(launcher);
        assertTrue(stored.displayOptions().counter);
        assertTrue(stored.antialiasing());
        // Only the low byte, the music level, changes: 40 replaces it and the other audio defaults
        // stay.
        assertEquals(LaunchPreferences.AUDIO_DEFAULTS & ~255 | 40, stored.pendingAudio());
        // Choosing High sets the low byte of the pending graphics value to 255.
        assertEquals(255, stored.pendingGraphics() & 255);
        assertTrue(stored.preferOpenSLES());
        // Controls options are saved apart, in TouchControlSettings' preferences.
        assertTrue(new TouchControlSettings(TouchControlSettings.preferences(launcher)).invertCamera);

        // Read back on the next open; Reset restores the tab in view.
        tap(launcher, "Settings");
        assertTrue(first(root, Switch.class, "FPS counter").isChecked());
        tap(launcher, "Reset");
        assertFalse(first(root, Switch.class, "FPS counter").isChecked());
        tap(launcher, "Controls");
        tap(launcher, "Reset");
        assertFalse(first(root, Switch.class, "Invert camera Y-axis").isChecked());
        tap(launcher, "Apply");
        // Apply after both resets stores the defaults for each tab.
        assertFalse(new LaunchPreferences(launcher).displayOptions().counter);
        assertFalse(new TouchControlSettings(TouchControlSettings.preferences(launcher)).invertCamera);
    }

    @Test
    public void controllerBindingsAreCapturedSwappedAndCancelled() {
        LauncherActivity launcher = Robolectric.setupActivity(LauncherActivity.class);
        tap(launcher, "Settings");
        tap(launcher, "Controls");
        tap(launcher, "Controller");
        View root = launcher.getWindow().getDecorView();
        // Binding buttons show key captions, so the Attack button is found by the caption of its
        // default key, Xbox X.
        String attack = ControllerBindings.caption(InputLabels.XBOX, KeyEvent.KEYCODE_BUTTON_X);
        tap(launcher, attack);
        // Tapping a binding starts capture and shows the Press a button prompt.
        assertNotNull(find(root, "Press a button"));
        // Back cancels the capture and leaves the panel open.
        launcher.onBackPressed();
        assertNull(find(root, "Press a button"));
        assertNotNull(find(root, attack));
        // Capturing Attack with A swaps it with Talk.
        tap(launcher, attack);
        key(launcher, KeyEvent.KEYCODE_BUTTON_A);
        tap(launcher, "Apply");
        ControllerBindings bindings = new ControllerBindings(launcher);
        // Action 1 takes A, and action 0, which held A, takes Attack's old X.
        assertEquals(KeyEvent.KEYCODE_BUTTON_A, bindings.key(InputLabels.XBOX, 1));
        assertEquals(KeyEvent.KEYCODE_BUTTON_X, bindings.key(InputLabels.XBOX, 0));
    }

    @Test
    public void hudLayoutEditorResultIsSavedByApply() {
        LauncherActivity launcher = Robolectric.setupActivity(LauncherActivity.class);
        tap(launcher, "Settings");
        tap(launcher, "Controls");
        tap(launcher, "HUD layout and sizes");
        View editor = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        // The first SeekBar in the editor; the asserts read it back as the stick size.
        SeekBar size = first(editor, SeekBar.class, null);
        size.onKeyDown(KeyEvent.KEYCODE_DPAD_RIGHT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT));
        // Apply without Save in the editor keeps the stored stick scale at 1.
        tap(launcher, "Apply");
        assertEquals(1f, new HudPlacement(TouchControlSettings.preferences(launcher)).scale(HudPlacement.STICK), 0f);

        tap(launcher, "Settings");
        tap(launcher, "Controls");
        tap(launcher, "HUD layout and sizes");
        editor = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        size = first(editor, SeekBar.class, null);
        size.onKeyDown(KeyEvent.KEYCODE_DPAD_RIGHT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT));
        find(editor, "Save").performClick();
        ShadowLooper.idleMainLooper();
        tap(launcher, "Apply");
        // After Save, the one right step is kept and Apply stores 1.05.
        assertEquals(1.05f, new HudPlacement(TouchControlSettings.preferences(launcher)).scale(HudPlacement.STICK), 0.001f);
    }

    @Test
    public void logLicencesAndTelegram() throws Exception {
        LauncherActivity launcher = Robolectric.setupActivity(LauncherActivity.class);
        tap(launcher, "Last session log");
        // Before any log file exists, the status explains why nothing opens.
        assertEquals("The log will appear after you run the game for the first time.", status(launcher));
        // The log grows past 16000 characters; only its tail is shown, so the leading word dropped
        // is cut off while the final line last remains.
        StringBuilder log = new StringBuilder("dropped");
        while (log.length() < 16000) log.append(" line");
        write(new File(launcher.getFilesDir(), "logs/runtime.log"), log + " last");
        tap(launcher, "Last session log");
        String shown = texts(ShadowDialog.getLatestDialog().getWindow().getDecorView()).toString();
        assertTrue(shown.contains("Last session log"));
        assertTrue(shown.contains(" line last"));
        assertFalse(shown.contains("dropped"));

        tap(launcher, "Licenses");
        shown = texts(ShadowDialog.getLatestDialog().getWindow().getDecorView()).toString();
        // The licences dialog lists the SDL3.txt entry together with its text.
        assertTrue(shown.contains("SDL3.txt"));
        assertTrue(shown.contains("Permission is granted to anyone to use this software"));

        tap(launcher, "Telegram");
        Intent view = shadowOf(launcher).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("https", view.getData().getScheme());
        assertEquals("t.me", view.getData().getHost());
        assertEquals(launcher.getString(R.string.launcher_telegram_url), view.getData().toString());
        // onTelegramLink is private and is invoked directly with other URLs; none of http, another
        // host or a tg scheme starts an activity, so only the https t.me link opens.
        java.lang.reflect.Method open = LauncherActivity.class.getDeclaredMethod("onTelegramLink", String.class);
        open.setAccessible(true);
        for (String other : new String[] {"http://t.me/x", "https://example.org/x", "tg://resolve"}) {
            open.invoke(launcher, other);
            assertNull(other, shadowOf(launcher).getNextStartedActivity());
        }
    }

    @Test
    public void gamepadAClicksTheFocusedButton() {
        LauncherActivity launcher = Robolectric.setupActivity(LauncherActivity.class);
        TextView settings = find(launcher.getWindow().getDecorView(), "Settings");
        assertTrue(settings.requestFocusFromTouch());
        // Robolectric's activity reports focus from its own record, which the host keeps.
        shadowOf(launcher).setCurrentFocus(settings);
        key(launcher, KeyEvent.KEYCODE_BUTTON_A);
        // Gamepad A clicked the focused Settings button: Play is gone and Apply shows.
        assertNull(find(launcher.getWindow().getDecorView(), "Play"));
        assertNotNull(find(launcher.getWindow().getDecorView(), "Apply"));
    }

    @Test
    @Config(qualifiers = "television")
    public void onATelevisionTheSettingsPanelTakesFocus() {
        LauncherActivity launcher = Robolectric.setupActivity(LauncherActivity.class);
        find(launcher.getWindow().getDecorView(), "Settings").requestFocusFromTouch();
        tap(launcher, "Settings");
        // With the television qualifier, focus moves into the settings panel when it opens.
        View focused = launcher.getWindow().getDecorView().findFocus();
        assertNotNull(focused);
        assertTrue(focused.getParent() != null && isInside(focused, LauncherSettingsView.class));
    }

    private static boolean isInside(View view, Class<?> type) {
        // Walks the parent chain from the view itself and stops at the first parent that is not a
        // View, such as the window root, or at null.
        for (Object parent = view; parent instanceof View; parent = ((View) parent).getParent()) {
            if (type.isInstance(parent)) return true;
        }
        return false;
    }
}
