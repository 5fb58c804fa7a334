/*
 * As an uncaught-exception handler, it logs the failing thread's name and the throwable, records
 * the crash for the overlay and the crash reporter, then restarts the app in a finally block, so a
 * failure while recording still leads to the restart.
 */
package unnamed;

import android.content.Context;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** Handles an uncaught exception: records the crash (overlay state and error report), then restarts the app. */
public final class CrashHandler implements Thread.UncaughtExceptionHandler {
    private static final Logger LOG = LoggerFactory.getLogger(CrashHandler.class);

    private final Context context;

    public CrashHandler(Context context) {
        this.context = context;
    }

    @Override
    public void uncaughtException(Thread thread, Throwable throwable) {
        try {
            Log.errorWithCause(LOG, "Uncaught exception in thread " + thread.getName(), throwable);
            BlackScreenOverlay.recordCrash(context, throwable);
            CrashReporter.getInstance().record(throwable);
        } finally {
            new AppRestarter(context).restart();
        }
    }
}
