/*
 * Deletes each entry directly inside the trash folder and leaves the folder itself in place.
 */
package unnamed;

import java.io.File;

/**
 * Empties the trash folder that FileCleaner fills.
 */
public final class TrashManager {

    private TrashManager() {
    }

    public static void emptyTrash() {
        File[] files = new File(Globals.getTrashPath()).listFiles();
        // listFiles gives null when the folder is missing or unreadable; then nothing is deleted.
        if (files != null) {
            for (File file : files) {
                FileUtils.deleteRecursively(file);
            }
        }
    }
}
