/*
 * Reads the zip's entries in order. A directory entry becomes a folder under the target. A file
 * entry is copied through one 8 KB buffer into a file at its path under the target, replacing any
 * existing file there.
 */
package unnamed;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/** Unpacks a zip file (a layout's zip, the ROM zip) into a folder. */
public class ZipExtractor {

    public void extract(String zipPath, String targetDir) throws IOException {
        File target = new File(targetDir);
        // Creates the target folder and any missing parents; the result is not checked, so a
        // failure shows up later when a file cannot be opened.
        target.mkdirs();
        byte[] buffer = new byte[8192];
        try (InputStream in = new FileInputStream(zipPath); ZipInputStream zip = new ZipInputStream(in)) {
            ZipEntry entry;
            while ((entry = zip.getNextEntry()) != null) {
                // The entry name is taken as a path relative to the target folder.
                File file = new File(target, entry.getName());
                if (entry.isDirectory()) {
                    file.mkdirs();
                    continue;
                }
                // Parent folders are made here because a zip need not list a directory entry
                // before the files inside it.
                file.getParentFile().mkdirs();
                try (OutputStream out = new FileOutputStream(file)) {
                    int read;
                    // read returns -1 at the end of the current entry, not of the whole archive,
                    // so each pass copies exactly one entry.
                    while ((read = zip.read(buffer)) != -1) {
                        out.write(buffer, 0, read);
                    }
                }
            }
        }
    }
}
