/*
 * Bridges java.util.logging into LogSink: each published record is passed on with its logger name,
 * a level chosen by LogLevels.of, and its formatted message and throwable.
 */
package unnamed;

import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.SimpleFormatter;

public final class ForwardingLogHandler extends Handler {
    public static final ForwardingLogHandler INSTANCE = new ForwardingLogHandler();

    @Override // java.util.logging.Handler
    public void publish(final LogRecord record) {
        Checks.checkParameterNotNull(record, "record");
        // formatMessage applies the record's resource bundle and parameters only, not the full
        // SimpleFormatter line layout.
        LogSink.INSTANCE.log(record.getLoggerName(), LogLevels.of(record), new SimpleFormatter().formatMessage(record), record.getThrown());
    }

    @Override // java.util.logging.Handler
    public void flush() {
    }

    @Override // java.util.logging.Handler
    public void close() {
    }
}
