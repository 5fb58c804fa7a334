package unnamed;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

/**
 * The format mark of the saved descriptor (preference "descriptor.format"): a descriptor saved under an older
 * mark is discarded with its backup when the terminal loads.
 */
public final class DescriptorFormat {

    public static final String PREFERENCE = "descriptor.format";
    public static final int CURRENT = 1;

    private DescriptorFormat() {
    }

    public static boolean isCurrent(int format) {
        return format == CURRENT;
    }

    /**
     * Saves a descriptor where the terminal loads it ({@link Globals#getDescriptorPath()}): the one saved before
     * becomes the ".backup", and the format mark is set.
     */
    public static void save(Context context, String json) throws IOException {
        File file = new File(Globals.getDescriptorPath());
        File parent = file.getParentFile();
        if (parent != null && !parent.isDirectory() && !parent.mkdirs()) {
            throw new IOException("Cannot create " + parent);
        }
        File tmp = new File(file.getAbsolutePath() + ".tmp");
        try (OutputStream out = new FileOutputStream(tmp)) {
            out.write(json.getBytes(StandardCharsets.UTF_8));
        }
        File backup = new File(file.getAbsolutePath() + ".backup");
        if (file.exists()) {
            backup.delete();
            if (!file.renameTo(backup)) {
                throw new IOException("Cannot keep the backup " + backup);
            }
        }
        if (!tmp.renameTo(file)) {
            throw new IOException("Cannot save " + file);
        }
        Globals.getPreferences(context).edit().putInt(PREFERENCE, CURRENT).apply();
    }
}
