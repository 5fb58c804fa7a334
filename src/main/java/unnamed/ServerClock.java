package unnamed;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/** The server's time: the offset of this device's clock from the server's, measured on each server reply. */
public final class ServerClock {

    public static final ServerClock INSTANCE = new ServerClock();

    /** An offset beyond this means the device's own clock is wrong. */
    public static final long WRONG_CLOCK_MS = 60000L;

    private volatile Offset lastOffset;

    private ServerClock() {
    }

    public static Date now() {
        return INSTANCE.currentTime();
    }

    public boolean isSynchronized() {
        return lastOffset != null;
    }

    public Date currentTime() {
        Offset offset = lastOffset;
        return new Date(System.currentTimeMillis() + (offset != null ? offset.getOffsetMs() : 0L));
    }

    public Offset getLastOffset() {
        return lastOffset;
    }

    public boolean isSystemClockWrong() {
        Offset offset = lastOffset;
        return offset != null && Math.abs(offset.getOffsetMs()) > WRONG_CLOCK_MS;
    }

    /** Takes the server's time of a reply to a request sent at sentAt and received at receivedAt (device times). */
    public void update(long serverTime, long sentAt, long receivedAt) {
        long rtt = Math.max(0L, receivedAt - sentAt);
        lastOffset = new Offset(serverTime + rtt / 2 - receivedAt, rtt);
    }

    /** One measurement: how far the server's clock is ahead of this device's, and the round trip it took. */
    public static final class Offset {
        private final long offsetMs;
        private final long rttMs;

        public Offset(long offsetMs, long rttMs) {
            this.offsetMs = offsetMs;
            this.rttMs = rttMs;
        }

        public long getOffsetMs() {
            return offsetMs;
        }

        public long getRttMs() {
            return rttMs;
        }
    }

    public static final class Formatter {
        private Formatter() {
        }

        public static String format(long millis) {
            return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS Z", Locale.US).format(new Date(millis));
        }
    }
}
