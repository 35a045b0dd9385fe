/*
 * A single helper that copies a file byte for byte through an 8192-byte buffer and creates the
 * missing folders first.
 */
package org.ixvimex.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class FileUtil {
    /**
     * Copies a file, creating the target's folder when it does not exist yet.
     */
    public static void copyFile(String from, String to) throws IOException {
        File target = new File(to);
        File folder = target.getParentFile();
        // isDirectory is checked first because mkdirs returns false for a folder that already
        // exists. A file standing where the folder should be also ends up in this IOException.
        if (folder != null && !folder.isDirectory() && !folder.mkdirs()) {
            throw new IOException("cannot create " + folder);
        }
        // Resources open in the order listed, so a missing source throws before the target is
        // opened and no target file is created. An existing target is truncated and overwritten.
        try (InputStream in = new FileInputStream(from); OutputStream out = new FileOutputStream(target)) {
            byte[] buffer = new byte[8192];
            int read;
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
        }
    }
}
