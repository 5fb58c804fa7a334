package unnamed;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** Stand-in for the crash-reporting service: a recorded throwable goes to the "crashes" log
 * and into the error reports. */
public final class CrashReporter {

    private static final CrashReporter INSTANCE = new CrashReporter();
    private static final Logger LOG = LoggerFactory.getLogger("crashes");

    private CrashReporter() {
    }

    public static CrashReporter getInstance() {
        return INSTANCE;
    }

    public void record(Throwable throwable) {
        LOG.error("Recorded: " + throwable, throwable);
        tv.oblalix.errors.ErrorReporter.report(throwable);
    }
}
