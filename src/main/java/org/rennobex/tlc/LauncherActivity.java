/*
 * Runs the launcher screen: it finds the game data, checks it against expected file digests and
 * starts GameActivity. The data comes from one of two places. One is the app-private "Game"
 * folder. The other is an external folder whose canonical path is saved in this activity's
 * preferences under GAME_DIRECTORY, and using it requires shared-storage access. That access is
 * requested through a runtime permission or a system settings screen, and both routes resume in
 * storageAccessReturned. Validation, save import and shader-cache seeding run on worker threads
 * and report back through runOnUiThread, with busy() disabling the buttons meanwhile. The
 * settingsVisible flag decides how back and gamepad keys behave and how LauncherLayout splits the
 * artwork from the panel.
 */
package org.rennobex.tlc;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.DocumentsContract;
import android.provider.Settings;
import android.util.Log;
import android.util.TypedValue;
import android.view.DisplayCutout;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import np.dcc.protect.EntryPoint;

public class LauncherActivity extends Activity {
    static {
        EntryPoint.stub(0);
    }

    /**
     * Expected lowercase hex SHA-256 of Fable.exe, used as the first IMAGES entry; validateGame
     * compares it with a string built in the same 64-character format.
     */
    private static final String HASH = "4cc55276568d7e7f58119d5eb6b40bd07eb8f3b06bf8b38310f364355916a210";

    // SHA-256 digests of the game binaries this build supports.
    private static final String[][] IMAGES = {
            {"Fable.exe", HASH},
            {"msvcr71.dll", "8094af5ee310714caebccaeee7769ffb08048503ba478b879edfef5f1a24fefe"},
            {"msvcp71.dll", "df96156f6a548fd6fe5672918de5ae4509d3c810a57bffd2a91de45a3ed5b23b"},
            {
                    "ConfigDetect.dll",
                    "d5714938af8f9378557648b7701f0a704e569970a7afb4c33e6313a3c269eaf1"
            },
            {"Eula.dll", "b21ab97e0dd830d240e3f5de46df25f6817c98f2479e1b713f46ec51395ac7a1"},
            {"strings.dll", "6591f93ea78b4d6817c688760a6860f8685727324cdaf44d06de848dae0cfb6c"},
            {"d3dx9_25.dll", "4c54df27ce84d21b2924e64ff79b13e7876ce85d8e0c9c1d0abd8da73888187a"}
    };

    /**
     * Used in two places: as the preference key for the stored external path, and as the Intent
     * extra name that carries that path to GameActivity.
     */
    static final String GAME_DIRECTORY = "game-directory";
    /**
     * Request code shared by the runtime permission request and the all-files settings screen;
     * both routes end in storageAccessReturned, so it must differ from SAVE_IMPORT_FOLDER.
     */
    private static final int STORAGE_ACCESS = 1;
    private static final int SAVE_IMPORT_FOLDER = 2;

    private ScrollView home;
    private Button launch;
    private Button choose;
    private Button settingsButton;
    private TextView status;
    private LauncherSettingsView settings;
    private LauncherLayout layout;
    /**
     * True while the settings panel replaces the home view. onBackPressed, dispatchKeyEvent and
     * LauncherLayout.onMeasure all read it.
     */
    private boolean settingsVisible;

    /**
     * Default game location inside app storage, used whenever no external path is stored.
     */
    private File game() {
        return new File(getFilesDir(), "Game");
    }

    /**
     * Returns null only when no path is stored. The path is not checked here, so a disconnected
     * drive still yields a non-null File.
     */
    private File externalGame() {
        String stored = getPreferences(MODE_PRIVATE).getString(GAME_DIRECTORY, null);
        return stored == null ? null : new File(stored);
    }

    /**
     * A stored external folder takes precedence over the app folder. An empty message hides the
     * status line, so a ready app-folder install shows no text at all.
     */
    private void updateGameLocation() {
        File external = externalGame();
        if (external != null) {
            message(
                    new File(external, "Fable.exe").isFile()
                            ? "Game data: " + external.getName()
                            : "Game data unavailable. Connect the drive or select another folder.");
        } else {
            message(
                    new File(game(), "Fable.exe").isFile()
                            ? ""
                            : "Select the folder containing Fable.exe and the data directory.");
        }
    }

    /**
     * Hands the link to openTelegram, which ignores anything that is not an https t.me link.
     */
    private void onTelegramLink(String link) {
        openTelegram(link);
    }

    /**
     * Height and margin are in dp. Auto-sizing lets the label shrink from its current size down to
     * 14sp in 1sp steps. The upper bound converts the pixel text size to sp by dividing by
     * scaledDensity, so 36px at density 2.0 gives 18sp.
     */
    private void addMenuButton(
            LinearLayout assembled, Button button, int height, int bottomMargin) {
        LinearLayout.LayoutParams params =
                new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT, LauncherTheme.dp(this, height));
        params.bottomMargin = LauncherTheme.dp(this, bottomMargin);
        assembled.addView(button, params);
        button.setAutoSizeTextTypeUniformWithConfiguration(
                14,
                (int) (button.getTextSize() / getResources().getDisplayMetrics().scaledDensity),
                1,
                TypedValue.COMPLEX_UNIT_SP);
    }

    /**
     * Builds a borderless button with gold serif text and a 44dp minimum height; each click runs
     * the given action.
     */
    private Button utility(String label, Runnable action) {
        Button button =
                new Button(
                        this,
                        null,
                        android.R.attr.borderlessButtonStyle);
        button.setAllCaps(false);
        button.setText(label);
        button.setTextColor(LauncherTheme.CREAM);
        button.setTypeface(LauncherTheme.SERIF);
        button.setMinHeight(LauncherTheme.dp(this, 44));
        button.setOnClickListener(view -> action.run());
        return button;
    }

    /**
     * Empty text sets GONE rather than INVISIBLE, so the status line takes no space when there is
     * nothing to say.
     */
    private void message(String text) {
        status.setVisibility(text.isEmpty() ? View.GONE : View.VISIBLE);
        status.setText(text);
    }

    /**
     * requestLayout is needed because onMeasure shrinks the artwork share when settingsVisible
     * flips. On a television, focus moves into the panel so D-pad navigation starts inside it.
     */
    private void openSettings() {
        settingsVisible = true;
        settings.open();
        settings.setVisibility(View.VISIBLE);
        home.setVisibility(View.GONE);
        layout.requestLayout();
        if (GameWindow.isTelevision(this)) {
            settings.requestFocus(View.FOCUS_FORWARD);
        }
    }

    /**
     * Focus returns to the settings button so a gamepad or D-pad user lands where they left.
     */
    private void closeSettings() {
        settingsVisible = false;
        settings.setVisibility(View.GONE);
        home.setVisibility(View.VISIBLE);
        layout.requestLayout();
        settingsButton.requestFocus();
    }

    /**
     * Re-applies immersive mode every time the window regains focus, because system bars can
     * return while focus is elsewhere.
     */
    @Override
    public void onWindowFocusChanged(boolean focused) {
        super.onWindowFocusChanged(focused);
        if (focused) {
            GameWindow.immerse(getWindow());
        }
    }

    /**
     * While settings are open, the first back press cancels an in-progress capture when
     * cancelCapture reports one. Otherwise the panel closes. Only from the home view does back
     * reach the default handling.
     */
    @Override
    public void onBackPressed() {
        if (settingsVisible) {
            if (!settings.cancelCapture()) {
                closeSettings();
            }
        } else {
            super.onBackPressed();
        }
    }

    /**
     * Order matters: the settings panel sees every key first so a binding capture can take any
     * button. Next, B closes settings, and A clicks the focused enabled button. For both, the down
     * and up events are consumed but the action fires only on release, so one press acts once.
     */
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        if (settingsVisible && settings.capture(event)) {
            return true;
        }
        if (settingsVisible && event.getKeyCode() == KeyEvent.KEYCODE_BUTTON_B) {
            if (event.getAction() == KeyEvent.ACTION_UP) closeSettings();
            return true;
        }
        View focused = getCurrentFocus();
        if (event.getKeyCode() == KeyEvent.KEYCODE_BUTTON_A
                && focused instanceof Button
                && focused.isEnabled()) {
            if (event.getAction() == KeyEvent.ACTION_UP) focused.performClick();
            return true;
        }
        return super.dispatchKeyEvent(event);
    }

    /**
     * With storage access already granted, this goes straight to the folder picker. Otherwise a
     * dialog offers the permission request. The extra "App game data" button appears only when an
     * external path is stored and the app folder has Fable.exe; choosing it clears the stored
     * path.
     */
    private void selectGameDirectory() {
        if (canReadSharedStorage()) {
            browseGameDirectory();
            return;
        }

        AlertDialog.Builder dialog =
                new AlertDialog.Builder(this)
                        .setTitle("Storage access")
                        .setMessage(
                                "Allow file access so the game can read its data directly from a USB drive or shared storage.")
                        .setPositiveButton("Grant access", (ignored, which) -> requestStorageAccess())
                        .setNegativeButton("Cancel", null);
        if (externalGame() != null && new File(game(), "Fable.exe").isFile()) {
            dialog.setNeutralButton(
                    "App game data", (ignored, which) -> rememberGameDirectory(null));
        }
        dialog.show();
    }

    /**
     * On API 30 and later, reading arbitrary shared storage requires all-files access; below that,
     * the READ_EXTERNAL_STORAGE runtime permission is enough.
     */
    private boolean canReadSharedStorage() {
        return Build.VERSION.SDK_INT >= 30
                ? Environment.isExternalStorageManager()
                : checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE)
                        == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Below API 30, the system permission dialog answers in onRequestPermissionsResult. From API
     * 30 on, the per-app all-files settings screen is opened, falling back to the general list
     * when the device lacks it. The answer arrives in onActivityResult.
     */
    private void requestStorageAccess() {
        if (Build.VERSION.SDK_INT < 30) {
            requestPermissions(
                    new String[] {Manifest.permission.READ_EXTERNAL_STORAGE},
                    STORAGE_ACCESS);
            return;
        }

        try {
            Intent settings =
                    new Intent(
                            Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION,
                            Uri.parse("package:" + getPackageName()));
            startActivityForResult(settings, STORAGE_ACCESS);
        } catch (ActivityNotFoundException missingScreen) {
            try {
                startActivityForResult(
                        new Intent(Settings.ACTION_MANAGE_ALL_FILES_ACCESS_PERMISSION),
                        STORAGE_ACCESS);
            } catch (ActivityNotFoundException unavailable) {
                message("The storage permission screen is unavailable on this device.");
            }
        }
    }

    /**
     * The picker opens at the current external folder, or with null when none is stored, and
     * passes the chosen folder to rememberGameDirectory.
     */
    private void browseGameDirectory() {
        new GameDirectoryPicker(this, this::rememberGameDirectory).show(externalGame());
    }

    /**
     * Null clears the stored path and returns to the app folder at once. Any other folder is
     * checked off the UI thread, and its canonical path is saved only if validateGame passes. On
     * failure the exception text is shown and the previous preference stays as it was.
     */
    private void rememberGameDirectory(File directory) {
        if (directory == null) {
            getPreferences(MODE_PRIVATE).edit().remove(GAME_DIRECTORY).apply();
            updateGameLocation();
            return;
        }

        busy(true);
        message("Checking game data…");
        new Thread(
                        () -> {
                            try {
                                String path = directory.getCanonicalPath();
                                validateGame(new File(path));
                                runOnUiThread(
                                        () -> {
                                            getPreferences(MODE_PRIVATE)
                                                    .edit()
                                                    .putString(GAME_DIRECTORY, path)
                                                    .apply();
                                            busy(false);
                                            updateGameLocation();
                                        });
                            } catch (Exception rejected) {
                                runOnUiThread(
                                        () -> {
                                            busy(false);
                                            message(rejected.getMessage());
                                        });
                            }
                        },
                        "validate-external-game")
                .start();
    }

    /**
     * Access is re-checked instead of trusting a result code, because the settings screen does not
     * report whether the user granted anything.
     */
    private void storageAccessReturned() {
        if (canReadSharedStorage()) {
            browseGameDirectory();
        } else {
            message("Allow file access to select game data on this drive.");
        }
    }

    /**
     * STORAGE_ACCESS is handled whatever the result code, since storageAccessReturned re-checks
     * access itself. A save import needs RESULT_OK and a returned tree URI.
     */
    @Override
    protected void onActivityResult(int request, int result, Intent data) {
        super.onActivityResult(request, result, data);
        if (request == STORAGE_ACCESS) storageAccessReturned();
        if (request == SAVE_IMPORT_FOLDER
                && result == RESULT_OK
                && data != null
                && data.getData() != null) {
            importSaveFolder(data.getData());
        }
    }

    /**
     * Asks the system for a document tree. A missing picker is reported in the settings panel's
     * import status, not in the home status line.
     */
    private void selectSaveFolder() {
        Intent picker = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
        picker.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        try {
            startActivityForResult(picker, SAVE_IMPORT_FOLDER);
        } catch (ActivityNotFoundException unavailable) {
            settings.setImportStatus(false, "The system folder picker is unavailable on this device.");
        }
    }

    /**
     * The picker result can arrive while the home view is showing, so the panel is opened and
     * switched to the saved-games section first. Folder listing and copying run on a worker
     * thread. IOException text is shown as is, any other runtime failure gets a generic message,
     * and a null message falls back to "Could not import saves."
     */
    private void importSaveFolder(Uri tree) {
        if (!settingsVisible) openSettings();
        settings.showSavedGames();
        busy(true);
        settings.setImportStatus(true, "Importing saves…");
        new Thread(
                        () -> {
                            String outcome;
                            try {
                                SaveProfileImport.Result imported =
                                        SaveProfileImport.copy(getFilesDir(), readSaveFolder(tree));
                                outcome =
                                        "Created profile “"
                                                + imported.profile
                                                + "”. Saves copied: "
                                                + imported.saves
                                                + ".";
                            } catch (IOException rejected) {
                                outcome = rejected.getMessage();
                            } catch (RuntimeException unexpected) {
                                outcome = "Could not read the selected folder.";
                            }
                            String finalOutcome =
                                    outcome == null ? "Could not import saves." : outcome;
                            runOnUiThread(
                                    () -> {
                                        busy(false);
                                        settings.setImportStatus(false, finalOutcome);
                                    });
                        },
                        "import-fable-saves")
                .start();
    }

    /**
     * Lists only the direct children of the picked tree; nothing is read recursively. Column
     * indexes 0, 1 and 2 follow the order of the columns array. More than 4096 children is
     * rejected before any entry is read.
     */
    private Map<String, SaveProfileImport.Source> readSaveFolder(Uri tree)
            throws IOException {
        Uri children =
                DocumentsContract.buildChildDocumentsUriUsingTree(
                        tree, DocumentsContract.getTreeDocumentId(tree));
        String[] columns = {
            DocumentsContract.Document.COLUMN_DOCUMENT_ID,
            DocumentsContract.Document.COLUMN_DISPLAY_NAME,
            DocumentsContract.Document.COLUMN_MIME_TYPE
        };
        Map<String, SaveProfileImport.Source> sources = new LinkedHashMap<>();
        try (Cursor cursor =
                getContentResolver().query(children, columns, null, null, null)) {
            if (cursor == null) throw new IOException("Folder unavailable.");
            if (cursor.getCount() > 4096) {
                throw new IOException("Open a single Fable TLC profile folder.");
            }
            while (cursor.moveToNext()) {
                String name = cursor.getString(1);
                // Subfolders and rows without a display name are skipped, so only files can become
                // import sources.
                if (name == null
                        || DocumentsContract.Document.MIME_TYPE_DIR.equals(cursor.getString(2))) {
                    continue;
                }
                Uri document = DocumentsContract.buildDocumentUriUsingTree(tree, cursor.getString(0));
                // Names that map to the same SaveProfileImport.key keep the first document listed,
                // because putIfAbsent ignores later ones. Each source opens its stream only when
                // called, so nothing is read until SaveProfileImport.copy asks. A null stream from
                // the resolver becomes an IOException naming the file.
                sources.putIfAbsent(SaveProfileImport.key(name), () -> {
                    InputStream input = getContentResolver().openInputStream(document);
                    if (input == null) throw new IOException("Could not open “" + name + "».");
                    return input;
                });
            }
        }
        return sources;
    }

    /**
     * This is the pre-API 30 route; it shares storageAccessReturned with the settings-screen
     * route.
     */
    @Override
    public void onRequestPermissionsResult(
            int request, String[] permissions, int[] results) {
        super.onRequestPermissionsResult(request, permissions, results);
        if (request == STORAGE_ACCESS) storageAccessReturned();
    }

    /**
     * Only https links whose host is t.me (any letter case) are opened; everything else returns
     * silently without a message.
     */
    private void openTelegram(String link) {
        Uri uri = Uri.parse(link);
        if (!("https".equals(uri.getScheme()) && "t.me".equalsIgnoreCase(uri.getHost()))) {
            return;
        }
        try {
            startActivity(new Intent(Intent.ACTION_VIEW, uri));
        } catch (ActivityNotFoundException unavailable) {
            message("Could not open Telegram.");
        }
    }

    /**
     * Shows at most the last 16000 bytes of the log. For a 50000-byte file it seeks to 34000 and
     * reads 16000; a shorter file is read whole from offset 0.
     */
    private void showLog() {
        File log = new File(getFilesDir(), "logs/runtime.log");
        if (!log.isFile()) {
            message("The log will appear after you run the game for the first time.");
            return;
        }
        try (RandomAccessFile input = new RandomAccessFile(log, "r")) {
            int bytes = (int) Math.min(input.length(), 16000);
            byte[] tail = new byte[bytes];
            input.seek(input.length() - bytes);
            input.readFully(tail);
            showText("Last session log", new String(tail, StandardCharsets.UTF_8));
        } catch (IOException unavailable) {
            message(unavailable.toString());
        }
    }

    /**
     * Each asset under "licenses" is shown as its file name followed by its UTF-8 text. A null
     * listing yields an empty dialog rather than an error.
     */
    private void showLicenses() {
        try {
            StringBuilder licenses = new StringBuilder();
            String[] files = getAssets().list("licenses");
            if (files != null) {
                for (String file : files) {
                    licenses.append(file).append("\n\n");
                    try (InputStream input = getAssets().open("licenses/" + file);
                            ByteArrayOutputStream text = new ByteArrayOutputStream()) {
                        byte[] buffer = new byte[16384];
                        int read;
                        while ((read = input.read(buffer)) != -1) {
                            text.write(buffer, 0, read);
                        }
                        licenses.append(text.toString("UTF-8")).append("\n\n");
                    }
                }
            }
            showText("Component licenses", licenses.toString());
        } catch (IOException unavailable) {
            message(unavailable.toString());
        }
    }

    /**
     * Text is selectable except on televisions, where the view is meant to be scrolled with a
     * D-pad.
     */
    private void showText(String title, String content) {
        ScrollView scroll = new ScrollView(this);
        TextView text = LauncherTheme.text(this, content, 14.0F, LauncherTheme.CREAM, false);
        text.setTextIsSelectable(!GameWindow.isTelevision(this));
        text.setPadding(
                LauncherTheme.dp(this, 20),
                LauncherTheme.dp(this, 12),
                LauncherTheme.dp(this, 20),
                LauncherTheme.dp(this, 12));
        scroll.addView(text);
        new AlertDialog.Builder(this)
                .setTitle(title)
                .setView(scroll)
                .setPositiveButton("Close", null)
                .show();
    }

    /**
     * Disables launch, choose and settings together, so a second background check or import cannot
     * start while one is running.
     */
    private void busy(boolean busy) {
        launch.setEnabled(!busy);
        choose.setEnabled(!busy);
        settingsButton.setEnabled(!busy);
    }

    /**
     * An external folder without current storage access goes back through selectGameDirectory
     * instead of failing later. The app folder gets the bundled runtime DLL before validation,
     * since d3dx9_25.dll is one of the hashed IMAGES. Shaders are seeded only after validation
     * passes. The GAME_DIRECTORY extra is added only for an external folder.
     */
    private void validateAndLaunch() {
        File selectedExternal = externalGame();
        if (selectedExternal != null && !canReadSharedStorage()) {
            selectGameDirectory();
            return;
        }
        busy(true);
        message("Checking game version…");
        new Thread(
                        () -> {
                            try {
                                File gameDirectory =
                                        selectedExternal != null ? selectedExternal : game();
                                if (selectedExternal == null) {
                                    installLocalRuntime(gameDirectory);
                                }
                                validateGame(gameDirectory);
                                prepareShaderCache();
                                File launchDirectory = gameDirectory;
                                runOnUiThread(
                                        () -> {
                                            busy(false);
                                            updateGameLocation();
                                            Intent game =
                                                    new Intent(this, GameActivity.class);
                                            if (selectedExternal != null) {
                                                game.putExtra(
                                                        GAME_DIRECTORY,
                                                        launchDirectory.getAbsolutePath());
                                            }
                                            startActivity(game);
                                        });
                            } catch (Exception rejected) {
                                runOnUiThread(
                                        () -> {
                                            busy(false);
                                            message(rejected.getMessage());
                                        });
                            }
                        },
                        "validate-game")
                .start();
    }

    /**
     * Does nothing when the folder is missing (validateGame then reports it) or when the DLL
     * already exists; an existing copy is judged later by its digest. The asset is written to a
     * .tmp file and then renamed, so an interrupted copy never appears under the final name.
     */
    private void installLocalRuntime(File gameDirectory) throws IOException {
        if (!gameDirectory.isDirectory()) return;
        File runtime = new File(gameDirectory, "d3dx9_25.dll");
        if (runtime.isFile()) return;
        File next = new File(gameDirectory, "d3dx9_25.dll.tmp");
        try (InputStream input = getAssets().open("runtime/d3dx9_25.dll");
                OutputStream output = new FileOutputStream(next)) {
            byte[] buffer = new byte[65536];
            int read;
            while ((read = input.read(buffer)) != -1) output.write(buffer, 0, read);
        }
        if (!next.renameTo(runtime)) {
            throw new IOException("Could not install the D3DX runtime");
        }
    }

    /**
     * Required data files are checked first, then every IMAGES entry by SHA-256. The first failure
     * throws an IOException whose message is shown to the user as is.
     */
    private void validateGame(File gameDirectory) throws Exception {
        if (!gameDirectory.isDirectory()) {
            throw new IOException(
                    "Game data unavailable. Connect the drive or select the game data folder.");
        }
        String[] requiredFiles = {
            "data/CompiledDefs/game.bin",
            "data/Levels/FinalAlbion.wad",
            "data/graphics/graphics.big"
        };
        for (String required : requiredFiles) {
            if (!new File(gameDirectory, required).isFile()) {
                throw new IOException("Missing from the game data folder: " + required);
            }
        }

        // One read buffer is reused for every file; a fresh MessageDigest is created per file so
        // digests never mix.
        byte[] buffer = new byte[65536];
        for (String[] image : IMAGES) {
            File file = new File(gameDirectory, image[0]);
            if (!file.isFile()) {
                throw new IOException("Missing from the game data folder: " + image[0]);
            }
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            try (InputStream input = new FileInputStream(file)) {
                int read;
                while ((read = input.read(buffer)) != -1) digest.update(buffer, 0, read);
            }
            StringBuilder found = new StringBuilder();
            // Each byte becomes two lowercase hex digits, giving 64 characters for a 32-byte
            // digest, the same form as the IMAGES strings.
            for (byte value : digest.digest()) {
                found.append(String.format("%02x", value & 0xff));
            }
            if (!image[1].equals(found.toString())) {
                throw new IOException(
                        "Version " + image[0] + " differs from the version this build supports.");
            }
        }
    }

    /**
     * Unpacks the bundled precompiled shaders once per bundled version. The version string is the
     * first read of the identity asset (up to 128 bytes), trimmed. Anything other than 64
     * lowercase hex characters skips seeding silently.
     */
    private void prepareShaderCache() {
        try {
            String version;
            try (InputStream input = getAssets().open("runtime/spirv-v1.sha256")) {
                byte[] identity = new byte[128];
                int read = input.read(identity);
                version =
                        read > 0
                                ? new String(identity, 0, read, StandardCharsets.US_ASCII).trim()
                                : "";
            }
            if (!version.matches("[0-9a-f]{64}")) return;

            File directory = new File(getFilesDir(), "cache/spirv-v1");
            // Records which bundled shader set has already been unpacked.
            File marker = new File(directory, "bundled-version");
            // A marker holding the same version means this shader set is already unpacked, so
            // nothing is rewritten.
            if (marker.isFile()) {
                try (InputStream input = new FileInputStream(marker)) {
                    byte[] current = new byte[128];
                    int read = input.read(current);
                    if (read > 0
                            && version.equals(
                                    new String(current, 0, read, StandardCharsets.US_ASCII)
                                            .trim())) {
                        return;
                    }
                }
            }
            if (!directory.isDirectory() && !directory.mkdirs()) return;

            try (ZipInputStream archive =
                    new ZipInputStream(getAssets().open("runtime/spirv-v1.zip"))) {
                byte[] buffer = new byte[65536];
                ZipEntry entry;
                int entries = 0;
                while ((entry = archive.getNextEntry()) != null) {
                    // Rejects the whole archive after 10000 entries or on any entry name that is
                    // not 16 lowercase hex digits plus ".spv". Names therefore cannot contain path
                    // separators, and every file lands directly in the cache folder.
                    if (++entries > 10000 || !entry.getName().matches("[0-9a-f]{16}\\.spv")) {
                        throw new IOException("Invalid shader cache entry");
                    }
                    File file = new File(directory, entry.getName());
                    File next = new File(directory, entry.getName() + ".seed.tmp");
                    int bytes = 0;
                    // Each entry is capped at 8 MiB (8388608 bytes) while streaming, and is
                    // written to a .seed.tmp file that is renamed only when complete.
                    try (OutputStream output = new FileOutputStream(next)) {
                        int read;
                        while ((read = archive.read(buffer)) != -1) {
                            bytes += read;
                            if (bytes > 8 * 1024 * 1024) {
                                throw new IOException("Oversized shader cache entry");
                            }
                            output.write(buffer, 0, read);
                        }
                    }
                    if (!next.renameTo(file)) {
                        throw new IOException("Cannot seed shader cache");
                    }
                    archive.closeEntry();
                }
            }
            // The marker is written only after every entry is in place, so an interrupted unpack
            // runs again on the next launch.
            try (OutputStream output = new FileOutputStream(marker)) {
                output.write(version.getBytes(StandardCharsets.US_ASCII));
            }
        } catch (IOException unavailable) {
            Log.w("Fable", "Precompiled shader cache unavailable", unavailable);
        }
    }

    /**
     * Creates the views and assigns home, launch, choose, settingsButton, status, settings and
     * layout, because the methods here use them without null checks.
     */
    @Override
    public void onCreate(Bundle saved) {
        super.onCreate(saved);
        LinearLayout assembled = new LinearLayout(this);
        assembled.setOrientation(LinearLayout.VERTICAL);
        assembled.setGravity(Gravity.CENTER_HORIZONTAL);
        ImageView crest = new ImageView(this);
        crest.setImageResource(R.drawable.app_crest);
        assembled.addView(
                crest,
                new LinearLayout.LayoutParams(
                        LauncherTheme.dp(this, 72), LauncherTheme.dp(this, 72)));
        assembled.addView(
                new LauncherTheme.Ornament(this),
                new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT, LauncherTheme.dp(this, 18)));
        status = LauncherTheme.text(this, "", 15.0F, LauncherTheme.CREAM, false);
        status.setGravity(Gravity.CENTER);
        status.setPadding(0, LauncherTheme.dp(this, 6), 0, LauncherTheme.dp(this, 8));
        assembled.addView(
                status,
                new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT));
        launch =
                LauncherTheme.button(
                        this, "Play", LauncherTheme.Icon.PLAY, true, 22, this::validateAndLaunch);
        addMenuButton(assembled, launch, 60, 10);
        choose =
                LauncherTheme.button(
                        this,
                        "Game data folder",
                        LauncherTheme.Icon.FOLDER,
                        false,
                        18,
                        this::selectGameDirectory);
        addMenuButton(assembled, choose, 52, 8);
        settingsButton =
                LauncherTheme.button(
                        this, "Settings", LauncherTheme.Icon.SETTINGS, false, 18, this::openSettings);
        addMenuButton(assembled, settingsButton, 52, 8);
        addMenuButton(
                assembled,
                LauncherTheme.button(
                        this,
                        "Telegram",
                        LauncherTheme.Icon.TELEGRAM,
                        false,
                        18,
                        () -> onTelegramLink(getString(R.string.launcher_telegram_url))),
                52,
                8);
        LinearLayout links = new LinearLayout(this);
        links.addView(
                utility("Last session log", this::showLog),
                new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        links.addView(
                utility("Licenses", this::showLicenses),
                new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        assembled.addView(
                links,
                new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT));
        home = new ScrollView(this);
        home.setFillViewport(true);
        home.addView(assembled);
        settings = new LauncherSettingsView(this, this::closeSettings, this::selectSaveFolder);
        settings.setVisibility(View.GONE);
        layout = new LauncherLayout();
        layout.panel.addView(home);
        layout.panel.addView(settings);
        setContentView(layout);
        updateGameLocation();
    }

    /**
     * Places the artwork and the control panel side by side or stacked. Padding combines a fixed
     * margin (26×20dp on television, 16×10dp elsewhere) with the display cutout's safe insets, so
     * with a 16dp margin and an 80px left cutout inset, the left padding is 16dp plus 80px. Insets
     * are passed on unchanged.
     */
    private final class LauncherLayout extends LinearLayout {
        private final LauncherTheme.Artwork artwork;
        private final FrameLayout panel;

        LauncherLayout() {
            super(LauncherActivity.this);
            setBackground(LauncherTheme.backdrop());
            artwork = new LauncherTheme.Artwork(getContext());
            panel = new FrameLayout(getContext());
            addView(artwork, new LayoutParams(0, LayoutParams.MATCH_PARENT));
            addView(panel, new LayoutParams(0, LayoutParams.MATCH_PARENT, 1));
            boolean television = GameWindow.isTelevision(getContext());
            setOnApplyWindowInsetsListener(
                    (view, insets) -> {
                        DisplayCutout cutout = insets.getDisplayCutout();
                        int horizontal = LauncherTheme.dp(getContext(), television ? 26 : 16);
                        int vertical = LauncherTheme.dp(getContext(), television ? 20 : 10);
                        setPadding(
                                horizontal
                                        + (cutout == null ? 0 : cutout.getSafeInsetLeft()),
                                vertical + (cutout == null ? 0 : cutout.getSafeInsetTop()),
                                horizontal
                                        + (cutout == null ? 0 : cutout.getSafeInsetRight()),
                                vertical
                                        + (cutout == null ? 0 : cutout.getSafeInsetBottom()));
                        return insets;
                    });
        }

        /**
         * Orientation follows the measured aspect: narrower than tall stacks vertically. Side by
         * side, the artwork takes 53% of the usable width, or 35% while settings show; on 2000px
         * usable that is 1060px or 700px, and the weighted panel fills the rest. Stacked, the
         * artwork takes 43% or 24% of the usable height. The sizes must be set before
         * super.onMeasure reads the layout params.
         */
        @Override
        protected void onMeasure(int widthSpec, int heightSpec) {
            int width = MeasureSpec.getSize(widthSpec);
            int height = MeasureSpec.getSize(heightSpec);
            int orientation = width < height ? VERTICAL : HORIZONTAL;
            setOrientation(orientation);
            LayoutParams artworkParams = (LayoutParams) artwork.getLayoutParams();
            LayoutParams panelParams = (LayoutParams) panel.getLayoutParams();
            int usableWidth = Math.max(0, width - getPaddingLeft() - getPaddingRight());
            int usableHeight = Math.max(0, height - getPaddingTop() - getPaddingBottom());
            if (orientation == HORIZONTAL) {
                artworkParams.width =
                        Math.round(usableWidth * (settingsVisible ? 0.35f : 0.53f));
                artworkParams.height = LayoutParams.MATCH_PARENT;
                panelParams.width = 0;
                panelParams.height = LayoutParams.MATCH_PARENT;
            } else {
                artworkParams.width = LayoutParams.MATCH_PARENT;
                artworkParams.height =
                        Math.round(usableHeight * (settingsVisible ? 0.24f : 0.43f));
                panelParams.width = LayoutParams.MATCH_PARENT;
                panelParams.height = 0;
            }
            super.onMeasure(widthSpec, heightSpec);
        }
    }

}
