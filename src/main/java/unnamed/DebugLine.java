/*
 * Immutable record of one log line: a timestamp, a single-character level, a tag and a message,
 * with value equality over all four fields. Tag and message are checked for null both on
 * construction and on copy, and copyDefault lets a caller replace only chosen fields.
 */
package unnamed;

import kotlin.jvm.internal.Intrinsics;

public final class DebugLine {
    public final long timestamp;
    public final char level;
    public final String tag;
    public final String message;

    public DebugLine(long timestamp, char level, String tag, String message) {
        // checkNotNullParameter throws at once on null, naming the parameter, so tag and message
        // are never null afterwards.
        Intrinsics.checkNotNullParameter(tag, "tag");
        Intrinsics.checkNotNullParameter(message, "message");
        this.timestamp = timestamp;
        this.level = level;
        this.tag = tag;
        this.message = message;
    }

    /**
     * Each set mask bit keeps the existing field and each clear bit takes the argument: bit 1 is
     * timestamp, 2 is level, 4 is tag and 8 is message. With mask 3 the copy keeps the line's
     * timestamp and level but uses the given tag and message.
     */
    public static DebugLine copyDefault(DebugLine line, long timestamp, char level, String tag, String message, int mask, Object ignore) {
        return line.copy((mask & 1) != 0 ?
                        line.timestamp : timestamp,
                        (mask & 2) != 0 ?
                                line.level : level,
                        (mask & 4) != 0 ?
                                line.tag : tag,
                        (mask & 8) != 0 ?
                                line.message : message);
    }

    public final DebugLine copy(long timestamp, char level, String tag, String message) {
        Intrinsics.checkNotNullParameter(tag, "tag");
        Intrinsics.checkNotNullParameter(message, "message");
        return new DebugLine(timestamp, level, tag, message);
    }

    public final long getTimestamp() {
        return this.timestamp;
    }
    public final char getLevel() {
        return this.level;
    }
    public final String getTag() {
        return this.tag;
    }
    public final String getMessage() {
        return this.message;
    }

    public String toString() {
        return "DebugLine(at=" + this.timestamp + ", level=" + this.level + ", tag=" + this.tag + ", message=" + this.message + ")";
    }

    public int hashCode() {
        // Folds the four fields with multiplier 31, over the same fields equals compares, so equal
        // lines hash equally.
        return (((((Long.hashCode(this.timestamp) * 31) + Character.hashCode(this.level)) * 31) + this.tag.hashCode()) * 31) + this.message.hashCode();
    }

    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof DebugLine)) {
            return false;
        }
        DebugLine line = (DebugLine) other;
        if (this.timestamp != line.timestamp) {
            return false;
        }
        if (this.level != line.level) {
            return false;
        }
        if (!Intrinsics.areEqual(this.tag, line.tag)) {
            return false;
        }
        return Intrinsics.areEqual(this.message, line.message);
    }
}
