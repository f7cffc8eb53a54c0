/*
 * Extracts every entry of a zip file into a target folder. unzip reads the archive entry by entry,
 * creating folders and streaming each file's bytes through copy, and reports the outcome as a
 * boolean instead of throwing.
 */
package com.tordazo.lifelineengine;

import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Unzips a downloaded bundle into a folder, keeping the zip's folder structure.
 */
public class Decompress {
    private static final String TAG = "Decompress";
    private final String zipFile;
    private final String location;

    public Decompress(String zipFile, String location) {
        this.zipFile = zipFile;
        this.location = location;
    }

    /** False when the zip can't be read to its end or a file can't be written. */
    public boolean unzip() {
        File root = new File(location);
        try (ZipInputStream zin = new ZipInputStream(new FileInputStream(zipFile))) {
            ZipEntry entry;
            while ((entry = zin.getNextEntry()) != null) {
                File target = new File(root, entry.getName());
                // An entry such as "../x" resolves above root and is skipped. The appended
                // separator keeps a sibling folder like "bundle2" from passing for root "bundle",
                // and also skips an entry that resolves to root itself.
                if (!target.getCanonicalPath().startsWith(root.getCanonicalPath() + File.separator)) {
                    Log.w(TAG, "skipping entry outside target folder: " + entry.getName());
                    continue;
                }
                if (entry.isDirectory()) {
                    target.mkdirs();
                } else {
                    // Creates the parent folders, since a zip can list a file without listing its
                    // folders first.
                    target.getParentFile().mkdirs();
                    try (OutputStream out = new FileOutputStream(target)) {
                        copy(zin, out);
                    }
                }
                // Closes the entry before the next getNextEntry call.
                zin.closeEntry();
            }
        } catch (IOException e) {
            Log.e(TAG, "unzip failed: " + zipFile, e);
            // Files written before the failure are left in place.
            return false;
        }
        return true;
    }

    private static void copy(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[8192];
        int n;
        // ZipInputStream returns -1 at the end of the current entry, so each call copies exactly
        // one entry's data.
        while ((n = in.read(buffer)) > 0) {
            out.write(buffer, 0, n);
        }
    }
}
