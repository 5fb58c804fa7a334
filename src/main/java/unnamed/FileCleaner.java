/*
 * Moves a file or folder into the trash path by renaming it, and throws IOException when the
 * rename fails.
 */
package unnamed;

import java.io.File;
import java.io.IOException;

/**
 * Moves unused content folders into the trash folder, which TrashManager empties.
 */
public final class FileCleaner {

    private FileCleaner() {
    }

    public static void moveToTrash(File file, String type) throws IOException {
        File trash = new File(Globals.getTrashPath());
        trash.mkdirs();
        // The type prefix and the millisecond suffix keep entries with the same name apart in the
        // trash.
        File target = new File(trash, type + "-" + file.getName() + "-" + System.currentTimeMillis());
        if (!file.renameTo(target)) {
            throw new IOException("unable to move " + file + " to " + target);
        }
    }
}
