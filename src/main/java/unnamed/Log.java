/*
 * Static logging helpers that format printf-style messages and pass any Throwable argument to
 * slf4j as the cause. Each level method checks whether its level is enabled and only then formats.
 * causeOf picks the first Throwable as the cause, and format leaves that same one out of the
 * values it substitutes. The errorWith variants put the given cause at the front of the arguments,
 * so it is the one picked.
 */
package unnamed;

import java.util.ArrayList;
import java.util.IllegalFormatException;
import java.util.List;
import java.util.Locale;

import org.slf4j.Logger;

/** Static logging methods over an slf4j logger: printf-style messages, a Throwable among the arguments is the cause. */
public final class Log {

    private Log() {
    }

    public static void trace(Logger logger, String format, Object... args) {
        // The level is checked first, so a disabled level costs no scan and no formatting.
        if (logger.isTraceEnabled()) {
            Throwable cause = causeOf(args);
            logger.trace(format(format, args), cause);
        }
    }

    public static void debug(Logger logger, String format, Object... args) {
        if (logger.isDebugEnabled()) {
            Throwable cause = causeOf(args);
            logger.debug(format(format, args), cause);
        }
    }

    public static void info(Logger logger, String format, Object... args) {
        if (logger.isInfoEnabled()) {
            Throwable cause = causeOf(args);
            logger.info(format(format, args), cause);
        }
    }

    public static void notice(Logger logger, String format, Object... args) {
        // There is no separate notice level; these messages log at info.
        info(logger, format, args);
    }

    public static void warn(Logger logger, String format, Object... args) {
        if (logger.isWarnEnabled()) {
            Throwable cause = causeOf(args);
            logger.warn(format(format, args), cause);
        }
    }

    public static void error(Logger logger, String format, Object... args) {
        if (logger.isErrorEnabled()) {
            Throwable cause = causeOf(args);
            logger.error(format(format, args), cause);
        }
    }

    public static void errorFormat(Logger logger, String format, Object... args) {
        error(logger, format, args);
    }

    public static void errorWithArgs(Logger logger, String format, Throwable cause, Object... args) {
        error(logger, format, withCause(cause, args));
    }

    /**
     * This message is not formatted and the error level is not checked first.
     */
    public static void errorWithCause(Logger logger, String message, Throwable cause) {
        logger.error(message, cause);
    }

    public static void errorWithCauseFormatted(Logger logger, String format, Throwable cause, Object... args) {
        error(logger, format, withCause(cause, args));
    }

    /**
     * The cause goes at index 0, so it is the first Throwable found even when args hold another
     * one.
     */
    private static Object[] withCause(Throwable cause, Object[] args) {
        Object[] all = new Object[args.length + 1];
        all[0] = cause;
        System.arraycopy(args, 0, all, 1, args.length);
        return all;
    }

    /**
     * Returns the first Throwable among the arguments, or null when args is null or holds none.
     */
    private static Throwable causeOf(Object[] args) {
        if (args != null) {
            for (Object arg : args) {
                if (arg instanceof Throwable) {
                    return (Throwable) arg;
                }
            }
        }
        return null;
    }

    /** Formats with the arguments that are not the cause; a message without arguments stays as it is. */
    static String format(String format, Object[] args) {
        if (format == null || args == null || args.length == 0) {
            return format;
        }
        List<Object> values = new ArrayList<>(args.length);
        boolean causeSkipped = false;
        for (Object arg : args) {
            // Only the first Throwable is left out; a second one is substituted like any other
            // value.
            if (!causeSkipped && arg instanceof Throwable) {
                causeSkipped = true;
            } else {
                values.add(arg);
            }
        }
        // When the only argument is the cause, the text is returned unformatted, so a stray % in
        // it cannot throw.
        if (values.isEmpty()) {
            return format;
        }
        try {
            // The US locale keeps number formatting, such as the decimal point, the same on every
            // device.
            return String.format(Locale.US, format, values.toArray());
        } catch (IllegalFormatException e) {
            // A pattern that does not fit its values, such as "n=%d" with "x", gives "n=%d [x]"
            // rather than throwing.
            return format + " " + values;
        }
    }
}
