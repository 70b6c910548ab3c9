/*
 * Imports a game profile and its saves from user-chosen files into a new folder under a fixed save
 * tree below the parent directory. copy reads and checks Profile.bin and renames the profile to a
 * folder name not yet taken. It blanks slot entries that point at unsafe or unsupplied files,
 * stages the checked saves and the rewritten profile in a temporary directory, and moves that
 * directory into place. Every lookup in the file map goes through key() or a lower-case literal,
 * so callers key it by lower-cased file name. readProfile and writeProfile share the header layout
 * and checksum, and transfer caps every read.
 */
package org.rennobex.tlc;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class SaveProfileImport {
    /**
     * Returned on success: the new profile folder name and the number of saves counted, which
     * leaves out the quick-save companion file.
     */
    static final class Result {
        final String profile;
        final int saves;
        Result(String profile,int saves) { this.profile=profile; this.saves=saves; }
    }

    /**
     * Each call opens the file anew; transfer and copySave report a null stream as a file that
     * could not be opened.
     */
    interface Source { InputStream open() throws IOException; }

    private static final String SAVE_ROOT =
        "fable/drive_c/Documents and Settings/Player/My Documents/My Games/Fable/Saves";
    private static final int PROFILE_HEADER = 16;
    /**
     * Size caps are 1 MiB for Profile.bin and 16 MiB per save, header included; transfer enforces
     * them while streaming.
     */
    private static final int MAX_PROFILE_BYTES = 1 << 20;
    private static final int MAX_SAVE_BYTES = 16 << 20;
    /**
     * Group 1 is exactly the quoted value, which may not hold quotes or line breaks, so copy can
     * splice a new name in by offset.
     */
    private static final Pattern NAME =
        Pattern.compile("(?m)^ProfileName[ \t]+\"([^\"\r\n]*)\";");
    /**
     * Group 1 keeps the key and its spacing, so the rebuilt line changes only the quoted file
     * name.
     */
    private static final Pattern SLOT =
        Pattern.compile("(?m)^(SaveGameNames[0-9]+[ \t]+)\"([^\"\r\n]*)\";");

    /**
     * Calls are serialized, so one import's free-name check and final move cannot interleave with
     * another's.
     */
    static synchronized Result copy(File parent,Map<String,Source> files) throws IOException {
        Source profileSource=files.get("profile.bin");
        if (profileSource == null) throw new IOException("Open the profile folder containing Profile.bin.");
        byte[] profileBytes;
        try (InputStream in=profileSource.open();ByteArrayOutputStream out=new ByteArrayOutputStream()) {
            transfer(in,out,MAX_PROFILE_BYTES); profileBytes=out.toByteArray();
        }
        String text=readProfile(profileBytes);
        Matcher name=NAME.matcher(text);
        if (!name.find()) throw new IOException("Profile.bin contains no profile name.");
        // Example: "Hero One!" becomes "HeroOne"; a name with no letters or digits falls back to
        // Import on the next line.
        String profile=name.group(1).replaceAll("[^A-Za-z0-9]",""); if (profile.length()>16) profile=profile.substring(0,16);
        if (profile.isEmpty()) profile="Import";
        File root=new File(parent,SAVE_ROOT); Files.createDirectories(root.toPath());
        File[] existing=root.listFiles(); if (existing==null) throw new IOException("Could not read the profile list.");
        HashSet<String> names=new HashSet<>();
        for (File f:existing) names.add(key(f.getName()));
        // Folder names are compared case-insensitively; this tries PCHeroOne, then PCHeroOne2,
        // PCHeroOne3 and so on until none clashes.
        String destination="PC"+profile; int suffix=2;
        while (names.contains(key(destination))) destination="PC"+profile+suffix++;
        // The offsets come from the match on the unedited text, so the splice must happen before
        // the slot pass; the stored name then equals the folder name.
        text=text.substring(0,name.start(1))+destination+text.substring(name.end(1));
        LinkedHashMap<String,String> saves=new LinkedHashMap<>();
        Matcher referenced=SLOT.matcher(text); StringBuffer sanitized=new StringBuffer();
        while (referenced.find()) {
            String save=referenced.group(2);
            // Bad or unsupplied names are emptied rather than removed, so each slot line stays in
            // place; repeated names collapse to one entry, and the value keeps the profile's
            // spelling for the target file.
            if (!safeFileName(save) || !files.containsKey(key(save))) save="";
            else saves.put(key(save),save);
            referenced.appendReplacement(sanitized,Matcher.quoteReplacement(referenced.group(1)+"\""+save+"\";"));
        }
        referenced.appendTail(sanitized);
        // The autosave counts as a save even when no slot names it.
        if (files.containsKey("autosave")) saves.put("autosave","AutoSave");
        if (saves.isEmpty()) throw new IOException("This profile folder contains no Fable TLC saves.");
        // Counted before the quick-save file is added, so that file never raises the total; two
        // slots plus the autosave give 3.
        int copied=saves.size();
        if (files.containsKey("autosave.qs")) saves.put("autosave.qs","AutoSave.qs");
        // All output goes to a temporary directory that is moved in as a whole, so a rejected save
        // never leaves a half-filled profile folder under root.
        File staged=Files.createTempDirectory(parent.toPath(),"fable-save-import-").toFile();
        try {
            for (Map.Entry<String,String> entry:saves.entrySet())
                copySave(files.get(entry.getKey()),new File(staged,entry.getValue()));
            Files.write(new File(staged,"Profile.bin").toPath(),writeProfile(profileBytes,sanitized.toString()));
            Files.move(staged.toPath(),new File(root,destination).toPath());
            return new Result(destination,copied);
        } finally {
            // After a successful move the staged path is gone and listFiles returns null, so
            // nothing is deleted; after a failure the flat staged directory and any partial files
            // are removed.
            File[] partial=staged.listFiles();
            if (partial!=null) {
                for (File f:partial) f.delete();
                staged.delete();
            }
        }
    }

    static String key(String name) { return name.toLowerCase(Locale.ROOT); }
    private static boolean safeFileName(String n) {
        // Rejects empty names, names over 100 characters, leading or trailing dots or whitespace,
        // and Profile.bin itself, which the rewritten profile would overwrite.
        if (n.isEmpty() || n.length()>100 || n.startsWith(".") || n.endsWith(".") || !n.equals(n.trim()) || key(n).equals("profile.bin")) return false;
        for (int i=0;i<n.length();i++) {
            // Control characters and path or reserved punctuation are refused, so each name stays
            // a single plain file in the staged folder.
            char c=n.charAt(i); if (c<32 || "/\\<>:\"|?*".indexOf(c)>=0) return false;
        }
        return true;
    }

    /**
     * The expected layout is signature bytes at offset 0 and, at offset 12, a little-endian end
     * offset. The text runs from byte 16 to that end, followed by a 4-byte checksum of everything
     * before it.
     */
    private static String readProfile(byte[] data) throws IOException {
        if (data.length<20 || !signature(data,"FablePro")) throw new IOException("Profile.bin is damaged or uses an unsupported format.");
        int end=littleEndian(data).getInt(12);
        // The end may point at most four bytes before the end of the data, so the stored checksum
        // lies in range; a 2000-byte file allows end up to 1996.
        if (end<PROFILE_HEADER || end>data.length-4 || crc(data,end)!=littleEndian(data).getInt(end)) throw new IOException("Profile.bin is damaged or uses an unsupported format.");
        // ISO-8859-1 maps each byte to one char, so writeProfile turns the edited text back into
        // the same bytes.
        return new String(data,PROFILE_HEADER,end-PROFILE_HEADER,StandardCharsets.ISO_8859_1);
    }

    private static byte[] writeProfile(byte[] original,String text) {
        byte[] payload=text.getBytes(StandardCharsets.ISO_8859_1);
        // Example: a 1000-byte payload puts the checksum at 1016, the content ends at 1020, and
        // the array is padded to 16384 bytes.
        int checksum=PROFILE_HEADER+payload.length,length=checksum+4,size=Math.max(length,16384);
        byte[] data=new byte[size]; System.arraycopy(original,0,data,0,PROFILE_HEADER);
        System.arraycopy(payload,0,data,PROFILE_HEADER,payload.length);
        // The end offset at 12 is written before crc runs, so the checksum covers the updated
        // header as readProfile expects.
        littleEndian(data).putInt(12,checksum).putInt(checksum,crc(data,checksum));
        Arrays.fill(data,length,size,(byte)' '); return data;
    }

    /**
     * Bitwise CRC over the first length bytes, using the reflected CRC-32 polynomial, starting at
     * 0 with no final inversion.
     */
    private static int crc(byte[] data,int length) {
        int crc=0;
        for (int i=0;i<length;i++) { crc^=data[i]&255; for (int b=0;b<8;b++) crc=(((crc&1)!=0)?0xedb88320:0)^(crc>>>1); }
        return crc;
    }
    private static ByteBuffer littleEndian(byte[] data) { return ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN); }
    private static boolean signature(byte[] data,String text) {
        // Compares each byte with the char's code, which only matches for ASCII text; data must be
        // at least as long as text.
        for (int i=0;i<text.length();i++) if (data[i]!=text.charAt(i)) return false; return true;
    }

    private static void copySave(Source source,File target) throws IOException {
        InputStream opened=source.open();
        if (opened==null) throw new IOException("Could not open the selected file.");
        try (DataInputStream in=new DataInputStream(opened);OutputStream out=Files.newOutputStream(target.toPath())) {
            // A save must start with a 28-byte header holding the signature and a fixed
            // little-endian value at offset 8; a shorter file counts as invalid rather than as an
            // I/O error.
            byte[] header=new byte[28];
            try { in.readFully(header); } catch (EOFException e) { throw invalidSave(target); }
            if (!signature(header,"FableSav") || littleEndian(header).getInt(8)!=8549)
                throw invalidSave(target);
            // The body limit subtracts the header so the whole file stays within MAX_SAVE_BYTES,
            // and a header with no body is rejected.
            out.write(header); int body=transfer(in,out,MAX_SAVE_BYTES-header.length);
            if (body==0) throw invalidSave(target);
        }
    }
    private static IOException invalidSave(File target) {
        return new IOException("Save “"+target.getName()+"” is damaged or is not a Fable TLC save.");
    }
    /**
     * Fails as soon as the running total would pass limit, before the overflowing chunk is
     * written; otherwise it copies to end of stream and returns the byte count.
     */
    private static int transfer(InputStream input,OutputStream output,int limit) throws IOException {
        if (input==null) throw new IOException("Could not open the selected file.");
        byte[] buffer=new byte[16384]; int copied=0,read;
        while ((read=input.read(buffer))!=-1) {
            if (read>limit-copied) throw new IOException("One of the save files is too large.");
            output.write(buffer,0,read); copied+=read;
        }
        return copied;
    }
}
