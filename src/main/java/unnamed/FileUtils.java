package unnamed;

import java.io.File;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** File operations on the content folders. */
public final class FileUtils {
    public static final Logger LOG = LoggerFactory.getLogger(FileUtils.class);

    private FileUtils() {
    }

    /** Deletes a file or a folder with everything in it; true when nothing is left. */
    public static boolean deleteRecursively(File file) {
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                deleteRecursively(child);
            }
        }
        return file.delete() || !file.exists();
    }

    /** Deletes (recursively) every entry of the folder {@code path} last modified more than {@code maxAge} ms ago. */
    public static void deleteOlderThan(String path, String label, long maxAge) {
        File[] files = new File(path).listFiles();
        if (files == null) {
            return;
        }
        long limit = System.currentTimeMillis() - maxAge;
        for (File file : files) {
            if (file.lastModified() < limit) {
                Log.info(LOG, "Deleting old %s: %s", label, file.getPath());
                deleteRecursively(file);
            }
        }
    }
}
