/*
 * Runs a long-poll loop on one daemon thread. Each GET to the terminal's "sync" resource lets the
 * server hold the answer up to WAIT_SECONDS, and a 200 body names a request that handle passes to
 * SyncCallbacks. start and stop are synchronized and switch the running flag and the thread. The
 * loop thread writes the volatile state and connectedSince, which getConnectionState and
 * isUpToDate read from other threads. Any failure sets the state to disconnected, then the loop
 * waits RETRY_MS before polling again.
 */
package unnamed;

import android.content.Context;
import android.net.Uri;

import java.io.IOException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A connection to the server that waits for its requests (long polling): "status", "screenshot" and "update"
 * are answered through the callbacks.
 */
public class TerminalSync {

    public static final Logger LOG = LoggerFactory.getLogger(TerminalSync.class);
    public static final String CONNECTING = "connecting";
    public static final String CONNECTED = "connected";
    public static final String DISCONNECTED = "disconnected";
    /** How long the server may hold one poll before answering that nothing is asked. */
    public static final int WAIT_SECONDS = 25;
    /**
     * Pause after a failed poll, in milliseconds: 30 s.
     */
    public static final long RETRY_MS = 30000L;

    private final Context context;
    private final SyncCallbacks callbacks;
    private volatile String state = DISCONNECTED;
    /**
     * Wall-clock time of the last switch to CONNECTED; isUpToDate compares it with
     * lastUpdateRequest, so the caller's times must come from the same clock.
     */
    private volatile long connectedSince;
    private volatile boolean running;
    private Thread thread;

    public TerminalSync(Context context, SyncCallbacks callbacks) {
        this.context = context;
        this.callbacks = callbacks;
    }

    public synchronized void start() {
        // Calling start while the loop is running returns without making a second thread.
        if (running) {
            return;
        }
        running = true;
        state = CONNECTING;
        // The thread keeps the application context, not the context passed to the constructor.
        Context app = context.getApplicationContext();
        thread = new Thread(() -> run(app), "TerminalSync");
        thread.setDaemon(true);
        thread.start();
    }

    public synchronized void stop() {
        running = false;
        state = DISCONNECTED;
        if (thread != null) {
            // The interrupt ends a retry sleep at once; during a request, the cleared running flag
            // ends the loop after that request returns.
            thread.interrupt();
            thread = null;
        }
    }

    public String getConnectionState() {
        return state;
    }

    /**
     * Whether a periodic update may be skipped: the connection has been up since the last update request (so the
     * server would have asked for any change), and that request is less than two periods old.
     */
    public boolean isUpToDate(long lastUpdateRequest, long now, long updatePeriod) {
        // Example with updatePeriod 60000, connectedSince 1000 and lastUpdateRequest 5000: at now
        // 100000, 1000 <= 5000 and 95000 < 120000, so this returns true; at now 130000, it returns
        // false.
        return CONNECTED.equals(state) && connectedSince <= lastUpdateRequest
                && now - lastUpdateRequest < 2 * updatePeriod;
    }

    private void run(Context app) {
        while (running) {
            try {
                HttpHelper.Response response = HttpHelper.request(app, "GET", UrlBuilder.buildUrl(app, "sync",
                        "?wait=" + WAIT_SECONDS + "&client=" + Uri.encode(callbacks.getClientVersion())), null, null);
                // A 204 means the wait ended with nothing asked; any code other than 200 or 204
                // goes to the failure path.
                if (response.code != 200 && response.code != 204) {
                    throw new IOException("Server answered " + response.code + " to the sync request");
                }
                // connectedSince is set only on the switch to CONNECTED, so it holds the time of
                // the first good poll after a failure.
                if (!CONNECTED.equals(state)) {
                    connectedSince = System.currentTimeMillis();
                    state = CONNECTED;
                }
                // running is checked again so that an answer arriving after stop is not acted on.
                if (running && response.code == 200) {
                    // The body is trimmed so that a trailing newline still matches the case
                    // labels.
                    handle(app, response.text().trim());
                }
            } catch (Exception e) {
                // An exception thrown by handle or a callback also lands here and counts as a lost
                // connection.
                state = DISCONNECTED;
                Log.warn(LOG, "Sync connection lost: %s", e.toString());
                try {
                    Thread.sleep(RETRY_MS);
                } catch (InterruptedException interrupted) {
                    // An interrupt during the wait, as from stop, ends the thread.
                    return;
                }
            }
        }
    }

    private void handle(Context app, String request) throws IOException {
        Log.info(LOG, "Server requested: %s", request);
        switch (request) {
            case "status":
                callbacks.onStatusRequested();
                break;
            case "screenshot":
                byte[] image = callbacks.captureScreen();
                if (image != null) {
                    HttpHelper.Response response = HttpHelper.request(app, "POST",
                            UrlBuilder.buildSimpleUrl(app, "screenshot"), "image/" + ScreenCapture.getFormat(), image);
                    // A non-2xx answer to the upload is only logged; no exception is thrown, so
                    // polling goes on.
                    if (response.code / 100 != 2) {
                        Log.warn(LOG, "Server answered %s to the screenshot", response.code);
                    }
                }
                break;
            case "update":
                callbacks.onUpdateRequested();
                break;
            default:
                Log.warn(LOG, "Unknown server request: %s", request);
                break;
        }
    }
}
