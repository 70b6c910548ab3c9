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
import android.net.Uri;
import android.os.Process;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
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
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class LauncherActivityTest {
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
        assertNotNull(text + " in " + texts(activity.getWindow().getDecorView()), view);
        view.performClick();
        ShadowLooper.idleMainLooper();
    }

    /** Waits for the launcher's background check to report back. */
    static void settle(LauncherActivity launcher) throws InterruptedException {
        TextView play = find(launcher.getWindow().getDecorView(), "Play");
        for (int i = 0; i < 500 && !(play.isEnabled() && noWorker()); i++) {
            Thread.sleep(10);
            ShadowLooper.idleMainLooper();
        }
        ShadowLooper.idleMainLooper();
    }

    private static boolean noWorker() {
        return Thread.getAllStackTraces().keySet().stream().noneMatch(thread ->
                thread.getName().startsWith("validate-") || thread.getName().startsWith("import-"));
    }

    static String status(LauncherActivity launcher) throws Exception {
        Field status = LauncherActivity.class.getDeclaredField("status");
        status.setAccessible(true);
        return ((TextView) status.get(launcher)).getText().toString();
    }

    static void allowStorage(boolean allowed) {
        Context app = RuntimeEnvironment.getApplication();
        shadowOf(app.getSystemService(AppOpsManager.class)).setMode(
                AppOpsManager.OPSTR_MANAGE_EXTERNAL_STORAGE, Process.myUid(), app.getPackageName(),
                allowed ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
    }

    /** The game files the launcher checks, by name, from its own table. */
    static List<String> images() throws Exception {
        Field field = LauncherActivity.class.getDeclaredField("IMAGES");
        field.setAccessible(true);
        List<String> names = new ArrayList<>();
        for (String[] image : (String[][]) field.get(null)) names.add(image[0]);
        return names;
    }

    static void write(File file, String text) throws IOException {
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
    }

    /** A game folder with every required data file and every checked file, none genuine. */
    static File gameFolder(File folder) throws Exception {
        for (String data : new String[] {"data/CompiledDefs/game.bin", "data/Levels/FinalAlbion.wad",
                "data/graphics/graphics.big"}) {
            write(new File(folder, data), "data");
        }
        for (String image : images()) write(new File(folder, image), "not the shipped build");
        return folder;
    }

    static LauncherActivity launcherWithExternal(File folder) {
        LauncherActivity launcher = Robolectric.setupActivity(LauncherActivity.class);
        launcher.getPreferences(Context.MODE_PRIVATE).edit()
                .putString(LauncherActivity.GAME_DIRECTORY, folder.getAbsolutePath()).commit();
        return launcher;
    }

    static AlertDialog dialog() {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    static void press(AlertDialog dialog, int which) {
        dialog.getButton(which).performClick();
        ShadowLooper.idleMainLooper();
    }

    static List<String> items(AlertDialog dialog) {
        ListView list = dialog.getListView();
        List<String> names = new ArrayList<>();
        if (list != null) {
            for (int i = 0; i < list.getAdapter().getCount(); i++) names.add(String.valueOf(list.getAdapter().getItem(i)));
        }
        return names;
    }

    /** Shared storage as a device has it, so that access to it can be checked. */
    @Before
    public void mountSharedStorage() {
        ShadowEnvironment.setExternalStorageDirectory(ShadowEnvironment.addExternalDir("sdcard").toPath());
    }

    @Test
    public void opensWithEveryButtonAndAsksForTheGameFolder() {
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
        assertEquals("Game data unavailable. Connect the drive or select the game data folder.",
                status(launcher));
        assertTrue(find(launcher.getWindow().getDecorView(), "Settings").isEnabled());

        // The app folder first gets the runtime installed, which this build does not ship.
        new File(launcher.getFilesDir(), "Game").mkdirs();
        tap(launcher, "Play");
        settle(launcher);
        assertEquals("runtime/d3dx9_25.dll", status(launcher));

        allowStorage(true);
        File external = gameFolder(new File(launcher.getCacheDir(), "usb"));
        launcher = launcherWithExternal(external);
        tap(launcher, "Play");
        settle(launcher);
        assertEquals("Version " + images().get(0) + " differs from the version this build supports.",
                status(launcher));
        assertNull(shadowOf(launcher).getNextStartedActivity());

        new File(external, "data/Levels/FinalAlbion.wad").delete();
        tap(launcher, "Play");
        settle(launcher);
        assertEquals("Missing from the game data folder: data/Levels/FinalAlbion.wad", status(launcher));

        allowStorage(false);
        tap(launcher, "Play");
        assertEquals("Storage access", shadowOf(dialog()).getTitle());
    }

    @Test
    public void gameFolderIsAskedForThenBrowsedCheckedAndStored() throws Exception {
        allowStorage(false);
        LauncherActivity launcher = Robolectric.setupActivity(LauncherActivity.class);
        write(new File(launcher.getFilesDir(), "Game/" + images().get(0)), "app data");
        File stored = new File(launcher.getCacheDir(), "old");
        launcher = launcherWithExternal(stored);
        tap(launcher, "Game data folder");
        AlertDialog access = dialog();
        assertEquals("Grant access", access.getButton(DialogInterface.BUTTON_POSITIVE).getText());
        assertEquals("Cancel", access.getButton(DialogInterface.BUTTON_NEGATIVE).getText());
        press(access, DialogInterface.BUTTON_NEUTRAL);
        assertNull(launcher.getPreferences(Context.MODE_PRIVATE).getString(LauncherActivity.GAME_DIRECTORY, null));

        tap(launcher, "Game data folder");
        press(dialog(), DialogInterface.BUTTON_POSITIVE);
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
        launcher.onRequestPermissionsResult(1, new String[0], new int[0]);
        ShadowLooper.idleMainLooper();
        assertEquals(List.of("Internal storage", "Game data in the app's internal folder"), items(dialog()));
        shadowOf(dialog()).clickOnItem(0);
        assertEquals(List.of("Games"), items(dialog()));
        shadowOf(dialog()).clickOnItem(0);
        assertEquals(List.of("Game", "Other"), items(dialog()));
        assertEquals(View.GONE, dialog().getButton(DialogInterface.BUTTON_POSITIVE).getVisibility());
        shadowOf(dialog()).clickOnItem(0);
        assertEquals("Use this folder", dialog().getButton(DialogInterface.BUTTON_POSITIVE).getText());
        assertEquals(View.VISIBLE, dialog().getButton(DialogInterface.BUTTON_POSITIVE).getVisibility());
        press(dialog(), DialogInterface.BUTTON_POSITIVE);
        settle(launcher);
        // The check fails on the digests, so the error shows and nothing is stored.
        assertEquals("Version " + images().get(0) + " differs from the version this build supports.",
                status(launcher));
        assertNull(launcher.getPreferences(Context.MODE_PRIVATE).getString(LauncherActivity.GAME_DIRECTORY, null));
        assertTrue(game.isDirectory());
    }
}
