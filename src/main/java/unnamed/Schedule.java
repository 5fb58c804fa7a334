package unnamed;

import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;

/**
 * A daily time window (start and end times of day) on some days of the week
 * ({@link Calendar#DAY_OF_WEEK} numbers, 1 = Sunday; no days = every day).
 */
public class Schedule {

    private Date start;
    private Date end;
    private List<Integer> days = Collections.emptyList();

    /** Whether the moment falls in the window on one of the days; a window whose end is before its start runs past midnight. */
    public boolean isOn(Date date) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        int now = secondOfDay(calendar);
        int from = start != null ? secondOfDay(start) : 0;
        int to = end != null ? secondOfDay(end) : 24 * 3600;
        if (from <= to) {
            return isDay(calendar.get(Calendar.DAY_OF_WEEK)) && now >= from && now <= to;
        }
        if (now >= from) {
            return isDay(calendar.get(Calendar.DAY_OF_WEEK));
        }
        calendar.add(Calendar.DAY_OF_MONTH, -1);
        return now <= to && isDay(calendar.get(Calendar.DAY_OF_WEEK));
    }

    /** The first start of this window after the given moment, within a week; null without a start time. */
    public Date nextStart(Date after) {
        if (start == null) {
            return null;
        }
        Calendar startTime = Calendar.getInstance();
        startTime.setTime(start);
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(after);
        calendar.set(Calendar.HOUR_OF_DAY, startTime.get(Calendar.HOUR_OF_DAY));
        calendar.set(Calendar.MINUTE, startTime.get(Calendar.MINUTE));
        calendar.set(Calendar.SECOND, startTime.get(Calendar.SECOND));
        calendar.set(Calendar.MILLISECOND, 0);
        for (int i = 0; i <= 7; i++) {
            if (calendar.getTime().after(after) && isDay(calendar.get(Calendar.DAY_OF_WEEK))) {
                return calendar.getTime();
            }
            calendar.add(Calendar.DAY_OF_MONTH, 1);
        }
        return null;
    }

    private boolean isDay(int dayOfWeek) {
        return days == null || days.isEmpty() || days.contains(dayOfWeek);
    }

    private static int secondOfDay(Date date) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        return secondOfDay(calendar);
    }

    private static int secondOfDay(Calendar calendar) {
        return calendar.get(Calendar.HOUR_OF_DAY) * 3600 + calendar.get(Calendar.MINUTE) * 60
                + calendar.get(Calendar.SECOND);
    }

    public void setStart(Date start) {
        this.start = start;
    }

    public Date getEnd() {
        return end;
    }

    public void setEnd(Date end) {
        this.end = end;
    }

    public void setDays(List<Integer> days) {
        this.days = days;
    }
}
