/*
 * Upgrades a one-line suspend.pending file under roms/ to two lines: its single field, then the
 * lowercase hex SHA-1 of the matching .sav, or "missing" when there is no .sav. upgrade derives
 * both paths from the ROM name, reads them with readAll and hashes with sha1. It writes the new
 * content to a synced temp file and renames it over the marker, so a failed write or rename leaves
 * the old marker as it was. Any IO or digest error is only logged.
 */
package com.dranerel.mother3recomp;

import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Locale;

/**
 * Upgrades a one-line suspend.pending sidecar to the two-line schema: the
 * original field followed by the SHA-1 of the .sav (or "missing" when there
 * is no .sav).
 */
final class SuspendMarker {

    private static final String TAG = "Mother3Suspend";

    private SuspendMarker() {}

    /**
     * Rewrites a one-line roms/&lt;rom&gt;.suspend.pending to the two-line
     * schema; other contents are left untouched.
     */
    static void upgrade(File filesDir, String rom) {
        // Only the last extension is stripped: "mother3.en.gba" gives "mother3.en", and a name
        // without a dot is used whole.
        String baseName = rom.contains(".")
                ? rom.substring(0, rom.lastIndexOf('.'))
                : rom;
        File pending = new File(filesDir, "roms/" + baseName + ".suspend.pending");
        if (!pending.isFile()) {
            return;
        }
        try {
            String line = new String(readAll(pending), StandardCharsets.US_ASCII).trim();
            String[] fields = line.split("\\s+");
            // The content is trimmed and split on whitespace, so an empty file yields one empty
            // field and is skipped. An upgraded two-line file yields two fields and is also
            // skipped, so repeated calls do nothing more.
            if (fields.length != 1 || fields[0].isEmpty()) {
                return; // already upgraded or unrecognizable: leave it alone
            }
            File sav = new File(filesDir, "roms/" + baseName + ".sav");
            String hash = sav.isFile() ? sha1(readAll(sav)) : "missing";
            File tmp = new File(pending.getPath() + ".tmp");
            try (FileOutputStream out = new FileOutputStream(tmp)) {
                out.write((fields[0] + "\n" + hash + "\n").getBytes(StandardCharsets.US_ASCII));
                // Flushes the temp file to disk before the rename, so the file that replaces the
                // marker is complete.
                out.getFD().sync();
            }
            if (!tmp.renameTo(pending)) {
                tmp.delete();
                throw new IOException("cannot write " + pending);
            }
        } catch (IOException | NoSuchAlgorithmException e) {
            Log.w(TAG, "cannot upgrade " + pending.getName(), e);
        }
    }

    private static String sha1(byte[] data) throws NoSuchAlgorithmException {
        StringBuilder hex = new StringBuilder();
        for (byte b : MessageDigest.getInstance("SHA-1").digest(data)) {
            // Masking to 0..255 keeps negative bytes from printing as ffffffxx. Each byte gives
            // two digits, 40 in all.
            hex.append(String.format(Locale.US, "%02x", b & 0xFF));
        }
        return hex.toString();
    }

    private static byte[] readAll(File file) throws IOException {
        try (InputStream in = new FileInputStream(file)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[65536];
            int n;
            while ((n = in.read(buf)) > 0) {
                out.write(buf, 0, n);
            }
            return out.toByteArray();
        }
    }
}
