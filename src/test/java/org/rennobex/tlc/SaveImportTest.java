/*
 * Tests importing a PC save profile folder, both through the launcher's folder picker and by
 * calling SaveProfileImport.copy directly. The helpers profile, save and slots build in memory the
 * byte layouts the importer checks, and files wraps them as named sources. Each refusal case
 * checks the exact IOException message the user would see. The picker tests register a documents
 * provider over a cache folder, open the picker from Settings, Saves, Import saves, feed back a
 * tree URI and read the launcher's visible texts.
 */
package org.rennobex.tlc;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ProviderInfo;
import android.provider.DocumentsContract;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.LinkedHashMap;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SaveImportTest {
    /**
     * Relative path under the app's files directory where an imported profile folder is created.
     */
    private static final String SAVES =
            "fable/drive_c/Documents and Settings/Player/My Documents/My Games/Fable/Saves/";

    /** A profile: 16-byte header, payload end at 12, then the CRC the game uses. */
    static byte[] profile(String text) {
        // ISO-8859-1 maps each char below 256 to exactly one byte, so the payload length equals
        // the text length.
        byte[] payload = text.getBytes(StandardCharsets.ISO_8859_1);
        // For the text "ab", end is 18 and the buffer is 22 bytes: the checksum takes the last 4
        // bytes.
        int end = 16 + payload.length;
        ByteBuffer data = ByteBuffer.allocate(end + 4).order(ByteOrder.LITTLE_ENDIAN);
        // The absolute putInt leaves the position after the 8 magic bytes, so position(16) is
        // needed to skip bytes 8 to 15; bytes 8 to 11 stay zero.
        data.put("FablePro".getBytes(StandardCharsets.US_ASCII)).putInt(12, end).position(16);
        data.put(payload);
        // Bitwise CRC over every byte before the checksum, using the reflected CRC-32 polynomial,
        // starting from 0 and with no final inversion.
        int crc = 0;
        for (int i = 0; i < end; i++) {
            crc ^= data.get(i) & 255;
            for (int b = 0; b < 8; b++) crc = ((crc & 1) != 0 ? 0xedb88320 : 0) ^ (crc >>> 1);
        }
        return data.putInt(end, crc).array();
    }

    /**
     * A minimal save: 8 magic bytes, an int at offset 8, and zero bytes for the rest of a 28-byte
     * header plus bodyBytes of body.
     */
    static byte[] save(int bodyBytes) {
        ByteBuffer data = ByteBuffer.allocate(28 + bodyBytes).order(ByteOrder.LITTLE_ENDIAN);
        data.put("FableSav".getBytes(StandardCharsets.US_ASCII)).putInt(8, 8549);
        return data.array();
    }

    /**
     * Builds the profile text that names the profile and lists the saves, one SaveGameNamesN entry
     * per save, numbered from 0 in argument order.
     */
    static String slots(String name, String... saves) {
        StringBuilder text = new StringBuilder("ProfileName \"" + name + "\";\n");
        for (int i = 0; i < saves.length; i++) text.append("SaveGameNames").append(i).append(" \"").append(saves[i]).append("\";\n");
        return text.toString();
    }

    /** Registers the documents stand-in as the host would its storage provider. */
    static void registerProvider() {
        // The authority must match the one used in the tree URI below, or the picker result would
        // not resolve to this provider.
        ProviderInfo info = new ProviderInfo();
        info.authority = FolderDocumentsProvider.AUTHORITY;
        Robolectric.buildContentProvider(FolderDocumentsProvider.class).create(info);
    }

    @Test
    public void importsAProfileFolderThroughTheFolderPicker() throws Exception {
        registerProvider();
        // Holds three slot names, but only Save1 and Save2 exist, plus a subfolder that is not a
        // save.
        File folder = new File(RuntimeEnvironment.getApplication().getCacheDir(), "pc profile");
        folder.mkdirs();
        Files.write(new File(folder, "Profile.bin").toPath(),
                profile(slots("Sir Bob the Brave of Oakvale!", "Save1", "Gone", "Save2")));
        Files.write(new File(folder, "Save1").toPath(), save(10));
        Files.write(new File(folder, "Save2").toPath(), save(20));
        new File(folder, "Screenshots").mkdirs();

        LauncherActivity launcher = Robolectric.setupActivity(LauncherActivity.class);
        LauncherActivityTest.tap(launcher, "Settings");
        LauncherActivityTest.tap(launcher, "Saves");
        LauncherActivityTest.tap(launcher, "Import saves");
        Intent picker = shadowOf(launcher).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, picker.getAction());
        shadowOf(launcher).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(
                DocumentsContract.buildTreeDocumentUri(FolderDocumentsProvider.AUTHORITY, folder.getPath())));
        LauncherActivityTest.settle(launcher);
        assertTrue(LauncherActivityTest.texts(launcher.getWindow().getDecorView()).toString(),
                LauncherActivityTest.texts(launcher.getWindow().getDecorView())
                        .contains("Created profile “PCSirBobtheBraveof”. Saves copied: 2."));
        File created = new File(launcher.getFilesDir(), SAVES + "PCSirBobtheBraveof");
        assertArrayEquals(save(20), Files.readAllBytes(new File(created, "Save2").toPath()));
        String written = new String(Files.readAllBytes(new File(created, "Profile.bin").toPath()),
                StandardCharsets.ISO_8859_1);
        // The slot whose file was missing ("Gone") is written back blank, so the remaining saves
        // keep their slot numbers.
        assertTrue(written.contains("ProfileName \"PCSirBobtheBraveof\";\nSaveGameNames0 \"Save1\";\n"
                + "SaveGameNames1 \"\";\nSaveGameNames2 \"Save2\";"));
    }

    /**
     * Takes alternating name and byte array arguments. The LinkedHashMap keeps their order, and
     * each Source opens a fresh stream over the same array, so it can be read more than once.
     */
    static Map<String, SaveProfileImport.Source> files(Object... nameThenBytes) {
        Map<String, SaveProfileImport.Source> files = new LinkedHashMap<>();
        for (int i = 0; i < nameThenBytes.length; i += 2) {
            byte[] bytes = (byte[]) nameThenBytes[i + 1];
            files.put(SaveProfileImport.key((String) nameThenBytes[i]), () -> new ByteArrayInputStream(bytes));
        }
        return files;
    }

    /**
     * Returns the refusal message, or "imported" if the copy succeeded, so one assertEquals checks
     * both outcomes.
     */
    static String refused(File parent, Map<String, SaveProfileImport.Source> files) {
        try {
            SaveProfileImport.copy(parent, files);
            return "imported";
        } catch (IOException refused) {
            return refused.getMessage();
        }
    }

    @Test
    public void importRulesAndTheirMessages() throws Exception {
        File parent = Files.createTempDirectory("saves").toFile();
        assertEquals("Open the profile folder containing Profile.bin.", refused(parent, files("Save1", save(1))));
        byte[] damaged = profile(slots("Bob", "Save1"));
        // Flipping one bit of the stored checksum makes it disagree with the bytes it covers.
        damaged[damaged.length - 1] ^= 1;
        assertEquals("Profile.bin is damaged or uses an unsupported format.",
                refused(parent, files("Profile.bin", damaged, "Save1", save(1))));
        // Twelve zero bytes are shorter than the 16-byte header and lack the magic.
        assertEquals("Profile.bin is damaged or uses an unsupported format.",
                refused(parent, files("Profile.bin", new byte[12])));
        assertEquals("Profile.bin contains no profile name.",
                refused(parent, files("Profile.bin", profile("SaveGameNames0 \"Save1\";\n"), "Save1", save(1))));
        // Unsafe names are blanked; a folder left with no save, or only AutoSave.qs, is refused.
        assertEquals("This profile folder contains no Fable TLC saves.", refused(parent, files(
                "Profile.bin", profile(slots("Bob", "../x", "Profile.bin")), "../x", save(1),
                "AutoSave.qs", save(1))));
        // Forty zero bytes lack the FableSav magic.
        assertEquals("Save “Save1” is damaged or is not a Fable TLC save.",
                refused(parent, files("Profile.bin", profile(slots("Bob", "Save1")), "Save1", new byte[40])));
        // 16 << 20 is 16 MiB of body, plus the 28 header bytes.
        assertEquals("One of the save files is too large.", refused(parent, files(
                "Profile.bin", profile(slots("Bob", "Save1")), "Save1", save(16 << 20))));
        // A second import of the same name is numbered; AutoSave.qs is copied but not counted.
        Map<String, SaveProfileImport.Source> good = files("Profile.bin", profile(slots("", "Save1")),
                "Save1", save(1), "AutoSave", save(2), "AutoSave.qs", save(3));
        // The empty profile name falls back to "PCImport". Two saves are counted, Save1 and
        // AutoSave, although only Save1 is listed in a slot.
        SaveProfileImport.Result first = SaveProfileImport.copy(parent, good);
        SaveProfileImport.Result second = SaveProfileImport.copy(parent, good);
        assertEquals("PCImport", first.profile);
        assertEquals(2, first.saves);
        assertEquals("PCImport2", second.profile);
        assertTrue(new File(parent, SAVES + "PCImport2/AutoSave.qs").isFile());
    }

    @Test
    public void foldersOfMoreThan4096ChildrenAreRefused() throws Exception {
        registerProvider();
        File folder = new File(RuntimeEnvironment.getApplication().getCacheDir(), "everything");
        folder.mkdirs();
        // The loop runs from 0 to 4096 inclusive, so it creates 4097 files, one more than the
        // limit.
        for (int i = 0; i <= 4096; i++) new File(folder, "f" + i).createNewFile();
        LauncherActivity launcher = Robolectric.setupActivity(LauncherActivity.class);
        LauncherActivityTest.tap(launcher, "Settings");
        LauncherActivityTest.tap(launcher, "Saves");
        LauncherActivityTest.tap(launcher, "Import saves");
        Intent picker = shadowOf(launcher).getNextStartedActivityForResult().intent;
        shadowOf(launcher).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(
                DocumentsContract.buildTreeDocumentUri(FolderDocumentsProvider.AUTHORITY, folder.getPath())));
        LauncherActivityTest.settle(launcher);
        assertTrue(LauncherActivityTest.texts(launcher.getWindow().getDecorView())
                .contains("Open a single Fable TLC profile folder."));
    }
}
