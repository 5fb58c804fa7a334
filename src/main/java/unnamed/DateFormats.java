package unnamed;

import android.content.Context;
import android.provider.Settings;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/** The date formats of the descriptor and of the reports, and the checks on the device clock. */
public final class DateFormats {

    /** 2020-01-01T00:00:00Z: a device clock before it has not been set. */
    private static final long EARLIEST_VALID_TIME = 1577836800000L;

    private DateFormats() {
    }

    /** Daily times of a schedule, e.g. "08:30". */
    public static SimpleDateFormat scheduleFormat() {
        return new SimpleDateFormat("HH:mm", Locale.US);
    }

    /** Start and end days of a playlist item, e.g. "2024-05-31". */
    public static SimpleDateFormat startFormat() {
        return new SimpleDateFormat("yyyy-MM-dd", Locale.US);
    }

    /** When a media last changed, e.g. "2024-05-31T10:15:30.250Z". */
    public static SimpleDateFormat modifiedFormat() {
        return new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSXXX", Locale.US);
    }

    /** Drops the milliseconds, so that a date compares with file times of whole seconds. */
    public static Date normalize(Date date) {
        return date == null ? null : new Date(date.getTime() / 1000L * 1000L);
    }

    /** Local date and time as the reports and the JSON services write them, e.g. "2024-05-31 10:15:30". */
    public static SimpleDateFormat getDateFormat() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
    }

    /** An ISO 8601 time with its zone offset, which {@link #parseIsoDate} reads back. */
    public static String formatDate(Date date) {
        return new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ", Locale.US).format(date);
    }

    /** Reads an ISO 8601 time with an offset like "+0000", with or without milliseconds. */
    public static Date parseIsoDate(String text) throws ParseException {
        try {
            return new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ", Locale.US).parse(text);
        } catch (ParseException e) {
            return new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", Locale.US).parse(text);
        }
    }

    /** Whether the device clock has been set at all (it is not before 2020). */
    public static boolean isClockValid(Context context) {
        return System.currentTimeMillis() >= EARLIEST_VALID_TIME;
    }

    public static boolean isAutoTimeEnabled(Context context) {
        return Settings.Global.getInt(context.getContentResolver(), Settings.Global.AUTO_TIME, 0) == 1;
    }
}
