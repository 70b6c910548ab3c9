/*
 * Builds a chain of dialogs that lets the user pick a folder on a mounted storage volume, then
 * hands the chosen folder to a callback. The constructor gathers volume roots into an ordered map
 * keyed by canonical path. show opens either the volume list or a folder inside a known volume,
 * and browse opens a new dialog for each folder visited. A folder can be accepted only when it
 * holds the expected executable file and a data directory. An extra list entry passes null to the
 * callback, meaning the copy already in the app's private files folder.
 */
package org.rennobex.tlc;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Build;
import android.os.Environment;
import android.os.storage.StorageManager;
import android.os.storage.StorageVolume;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.Consumer;

/** Lets the user browse mounted storage volumes for the folder holding the game files. */
final class GameDirectoryPicker {
    private final Activity activity;
    private final Consumer<File> selected;
    /**
     * Maps each canonical volume root to its display label in insertion order, so primary storage
     * is listed first; putIfAbsent keeps the first label when two entries resolve to the same
     * path.
     */
    private final Map<File, String> volumes = new LinkedHashMap<>();
    private final boolean internalCache;

    GameDirectoryPicker(Activity activity, Consumer<File> selected) {
        this.activity = activity;
        this.selected = selected;
        // True when a game executable already exists under the app's private Game folder; when
        // true, the volume list gets one extra final entry.
        internalCache = new File(activity.getFilesDir(), "Game/Fable.exe").isFile();
        StorageManager storage = activity.getSystemService(StorageManager.class);
        // The primary volume is added first, which is why the loop below skips primary volumes.
        addVolume(Environment.getExternalStorageDirectory(), "Internal storage");
        if (storage == null) {
            return;
        }
        for (StorageVolume volume : storage.getStorageVolumes()) {
            if (volume.isPrimary()) {
                continue;
            }
            String state = volume.getState();
            // Only mounted volumes, writable or read-only, are offered; unmounted or removed ones
            // have no usable root.
            if (!Environment.MEDIA_MOUNTED.equals(state) && !Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
                continue;
            }
            // From API 30 the volume exposes its root directly; earlier versions derive it from an
            // app-specific directory, and addVolume drops a null result.
            addVolume(Build.VERSION.SDK_INT >= Build.VERSION_CODES.R
                    ? volume.getDirectory() : legacyRoot(storage, volume), volume.getDescription(activity));
        }
    }


    /** Resolves the volume root from an app-specific path before API 30. */
    private File legacyRoot(StorageManager storage, StorageVolume volume) {
        // Each app-specific external files directory lives on one volume, and only the one whose
        // UUID matches this volume is used.
        for (File directory : activity.getExternalFilesDirs(null)) {
            StorageVolume owner = directory == null ? null : storage.getStorageVolume(directory);
            if (owner == null || !Objects.equals(owner.getUuid(), volume.getUuid())) {
                continue;
            }
            File root = directory;
            // Climbs four parents from the app's files directory, for example from
            // /storage/X/Android/data/pkg/files to /storage/X, and stops early if it runs out of
            // parents.
            for (int up = 0; up < 4 && root != null; up++) {
                root = root.getParentFile();
            }
            return root;
        }
        // No app directory lies on this volume, so the volume is skipped.
        return null;
    }

    private void addVolume(File directory, String label) {
        if (directory == null || !directory.isDirectory()) {
            return;
        }
        try {
            // The canonical form makes different paths to the same root collapse to one key; a
            // root that cannot be resolved is left out without notice.
            volumes.putIfAbsent(directory.getCanonicalFile(), label);
        } catch (IOException ignored) {
        }
    }

    void show(File current) {
        if (current != null) {
            for (File root : volumes.keySet()) {
                // Reopens at the previous folder only if it sits inside a known volume and can
                // still be listed; otherwise the user starts from the volume list.
                if (within(root, current) && current.listFiles() != null) {
                    browse(root, current);
                    return;
                }
            }
        }
        showVolumes();
    }

    private void showVolumes() {
        List<File> roots = new ArrayList<>(volumes.keySet());
        List<String> labels = new ArrayList<>(volumes.values());
        // The extra label comes after all volume labels, so its index equals roots.size() in the
        // click handler.
        if (internalCache) {
            labels.add("Game data in the app's internal folder");
        }
        AlertDialog.Builder dialog = new AlertDialog.Builder(activity)
                .setTitle("Where are your game files?")
                .setNegativeButton("Cancel", null);
        // Empty only when no volume was found and there is no internal copy.
        if (labels.isEmpty()) {
            dialog.setMessage("Connect the USB drive and open the folder picker again.");
        } else {
            dialog.setItems(labels.toArray(new String[0]), (chooser, index) -> {
                if (index == roots.size()) {
                    // Null tells the callback to use the internal copy instead of a folder on a
                    // volume.
                    selected.accept(null);
                } else {
                    browse(roots.get(index), roots.get(index));
                }
            });
        }
        dialog.show();
    }


    private static boolean within(File root, File candidate) {
        try {
            String path = candidate.getCanonicalPath();
            String base = root.getCanonicalPath();
            // Appending the separator stops a sibling such as /mnt/ab from matching the root
            // /mnt/a, and comparing canonical paths keeps links that lead outside the root from
            // passing.
            return path.equals(base) || path.startsWith(base + File.separator);
        } catch (IOException rejected) {
            return false;
        }
    }

    private void browse(File root, File directory) {
        // Lists only visible subfolders that still resolve inside the volume root, so navigation
        // cannot leave the chosen volume; a null result means the folder could not be read.
        File[] children = directory.listFiles(child -> child.isDirectory()
                && !child.isHidden() && within(root, child));
        AlertDialog.Builder dialog = new AlertDialog.Builder(activity)
                .setTitle(directory.equals(root) ? volumes.get(root) : directory.getName())
                .setNegativeButton("Cancel", null)
                .setNeutralButton(directory.equals(root) ? "Drives" : "Up", (chooser, index) -> {
                    if (directory.equals(root)) {
                        showVolumes();
                    } else {
                        browse(root, directory.getParentFile());
                    }
                });
        if (children == null) {
            dialog.setMessage("Folder unavailable. Check the drive connection and file permissions.");
        } else {
            Arrays.sort(children, Comparator.comparing(File::getName, String.CASE_INSENSITIVE_ORDER));
            String[] names = new String[children.length];
            for (int item = 0; item < children.length; item++) {
                names[item] = children[item].getName();
            }
            if (names.length > 0) {
                // Each pick opens a fresh dialog for that subfolder, and the current dialog closes
                // on the item click.
                dialog.setItems(names, (chooser, index) -> browse(root, children[index]));
            }
            // A folder qualifies only when it holds both the executable file and a data subfolder.
            if (new File(directory, "Fable.exe").isFile() && new File(directory, "data").isDirectory()) {
                dialog.setPositiveButton("Use this folder", (chooser, index) -> selected.accept(directory));
            } else if (names.length == 0) {
                dialog.setMessage("Select the folder containing Fable.exe and the data directory.");
            }
        }
        dialog.show();
    }
}
