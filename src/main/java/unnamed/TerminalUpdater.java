/*
 * Fetches the terminal's descriptor from the "descriptor" resource and parses it. It saves the
 * descriptor through DescriptorFormat unless the stored file already holds the same bytes under
 * the current format. requestUpdate runs this on a single background daemon thread. When something
 * was saved, it fires TerminalEvents on the main thread.
 */
package unnamed;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** Fetches this terminal's descriptor from the server, saves it (with a backup and the format mark) and tells TerminalEvents. */
public class TerminalUpdater {

    public static final Logger LOG = LoggerFactory.getLogger(TerminalUpdater.class);

    private final TerminalProvider provider;
    /**
     * True from the moment an update is queued until its task starts running.
     */
    private final AtomicBoolean pending = new AtomicBoolean();
    private final ExecutorService executor = Executors.newSingleThreadExecutor(runnable -> {
        Thread thread = new Thread(runnable, "TerminalUpdater");
        thread.setDaemon(true);
        return thread;
    });

    public TerminalUpdater(TerminalProvider provider) {
        this.provider = provider;
    }

    /** Runs an update in the background; requests made while one waits to run join it. */
    public void requestUpdate(Context context) {
        Context app = context.getApplicationContext();
        // Only the caller that flips the flag from false to true queues a task; the others return,
        // and the already queued task serves them.
        if (!pending.compareAndSet(false, true)) {
            return;
        }
        executor.execute(() -> {
            // The flag is cleared before update runs, so a request made during an update queues
            // one more run, which can fetch a newer descriptor.
            pending.set(false);
            try {
                if (update(app)) {
                    // Listeners are called on the main looper, so they may touch views.
                    new Handler(Looper.getMainLooper()).post(() -> TerminalEvents.getInstance().fireTerminalUpdated());
                }
            } catch (Exception e) {
                // A failure is only logged; nothing here retries.
                Log.errorWithCause(LOG, "Error updating the terminal", e);
            }
        });
    }

    /** Fetches and saves the descriptor; false when the server does not know the terminal or nothing changed. */
    public boolean update(Context context) throws Exception {
        HttpHelper.Response response = HttpHelper.request(context, "GET",
                UrlBuilder.buildSimpleUrl(context, "descriptor"), null, null);
        if (response.code == 404) {
            Log.info(LOG, "The server does not know terminal %s yet", Globals.getTerminalId(context));
            return false;
        }
        if (response.code != 200) {
            throw new IOException("Server answered " + response.code + " to the descriptor request");
        }
        // Parsing comes before the compare and the save, so if the body fails to parse, nothing is
        // written.
        Descriptor fetched = DescriptorLoader.parser.parse(new ByteArrayInputStream(response.body), context);
        File file = new File(Globals.getDescriptorPath());
        // A missing preference reads as format 0.
        int format = Globals.getPreferences(context).getInt(DescriptorFormat.PREFERENCE, 0);
        // Identical bytes skip the save only when the stored format is current; otherwise the same
        // bytes are saved again through DescriptorFormat.
        if (DescriptorFormat.isCurrent(format) && file.exists() && Arrays.equals(Files.readAllBytes(file.toPath()), response.body)) {
            Log.debug(LOG, "Terminal descriptor not changed");
            return false;
        }
        DescriptorFormat.save(context, response.text());
        // The previous descriptor is used only for the log line.
        Descriptor previous = provider.getTerminal();
        Log.info(LOG, "Terminal descriptor saved: modified %s (was %s)", fetched.getModified(),
                previous != null ? previous.getModified() : null);
        return true;
    }
}
