/*
 * Writes each error report to its own JSON file under the errors folder of the data path, and
 * lists the files not yet sent. All three report overloads end in the synchronized string form,
 * which builds the JSON, creates the folder on demand and writes it as UTF-8 bytes. A Throwable is
 * first turned into its description plus its printed stack trace. File names lead with the write
 * time in milliseconds, so sorting them by name in pending orders them mainly by write time.
 * Failures are logged and give null instead of throwing.
 */
package tv.oblalix.errors;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import unnamed.Globals;
import unnamed.Log;

/**
 * Keeps error reports on the device, one JSON file each ({type, message, details, time}) in the
 * errors folder, until ErrorSenderWorker has sent them.
 */
public final class ErrorReporter {
    private static final Logger LOG = LoggerFactory.getLogger(ErrorReporter.class);
    /**
     * Gives two reports written in the same millisecond different names; it restarts at 1 in each
     * process, and the timestamp keeps names apart across runs.
     */
    private static final AtomicInteger SEQUENCE = new AtomicInteger();

    private ErrorReporter() {
    }

    public static File getErrorsDir() {
        return new File(Globals.getDataPath(), "errors");
    }

    /**
     * The context is not used; this only delegates to the string form.
     */
    public static File report(Context context, String type, String message, String details) {
        return report(type, message, details);
    }

    /** A crash or recorded exception: its description and stack trace. */
    public static File report(Throwable throwable) {
        StringWriter stack = new StringWriter();
        // printStackTrace into a StringWriter captures the trace, with its causes, as the text
        // kept in details.
        throwable.printStackTrace(new PrintWriter(stack));
        return report("crash", String.valueOf(throwable), stack.toString());
    }

    /**
     * Returns the written file, or null when the JSON cannot be built, the folder cannot be
     * created or the write fails; callers never get an exception from here.
     */
    public static synchronized File report(String type, String message, String details) {
        File dir = getErrorsDir();
        long now = System.currentTimeMillis();
        File file = new File(dir, now + "-" + SEQUENCE.incrementAndGet() + ".json");
        try {
            JSONObject json = new JSONObject().put("type", type).put("message", message)
                    .put("details", details).put("time", now);
            // The folder is created only when missing; a failed mkdirs becomes an IOException,
            // which the catch below logs and turns into null.
            if (!dir.isDirectory() && !dir.mkdirs()) {
                throw new IOException("cannot create " + dir);
            }
            try (FileOutputStream out = new FileOutputStream(file)) {
                out.write(json.toString().getBytes(StandardCharsets.UTF_8));
            }
            Log.info(LOG, "Error report kept: %s (%s)", file.getName(), message);
            return file;
        } catch (IOException | JSONException e) {
            Log.errorWithCause(LOG, "Error report not kept: " + message, e);
            return null;
        }
    }

    /** The reports not sent yet, oldest first. */
    public static List<File> pending() {
        // listFiles gives null when the folder does not exist or cannot be read, and the next line
        // treats that as an empty list.
        File[] files = getErrorsDir().listFiles((dir, name) -> name.endsWith(".json"));
        List<File> list = new ArrayList<>(files != null ? Arrays.asList(files) : List.of());
        // Sorting by name follows the leading timestamp, for example "1000-3.json" before
        // "2000-1.json".
        list.sort(Comparator.comparing(File::getName));
        return list;
    }
}
