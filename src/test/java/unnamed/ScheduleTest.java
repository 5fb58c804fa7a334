/*
 * Checks a Descriptor's screen-on windows and its next restart time against fixed local times in
 * one week, with the times built by at and the windows by schedule.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.junit.Test;

public class ScheduleTest {

    private static Date at(int dayOfWeek, int hour, int minute) {
        Calendar calendar = Calendar.getInstance();
        calendar.set(2024, Calendar.JUNE, 2, hour, minute, 0); // a Sunday
        calendar.set(Calendar.MILLISECOND, 0);
        // Calendar.SUNDAY is 1, so MONDAY (2) lands on the 3rd and SATURDAY (7) on the 8th of the
        // same week.
        calendar.add(Calendar.DAY_OF_MONTH, dayOfWeek - Calendar.SUNDAY);
        return calendar.getTime();
    }

    private static Schedule schedule(String start, String end, Integer... days) throws Exception {
        Schedule schedule = new Schedule();
        // A null start or end is left unset; the times are parsed with the schedule format, as in
        // 08:00.
        schedule.setStart(start == null ? null : DateFormats.scheduleFormat().parse(start));
        schedule.setEnd(end == null ? null : DateFormats.scheduleFormat().parse(end));
        // Days are Calendar weekday numbers in a mutable copy, and no days gives an empty list.
        schedule.setDays(new ArrayList<>(Arrays.asList(days)));
        return schedule;
    }

    @Test
    public void screenIsOnInsideItsWindowsOnly() throws Exception {
        Descriptor descriptor = new Descriptor();
        // With no schedules the screen is always on.
        assertTrue(descriptor.isScheduledOn(at(Calendar.SUNDAY, 3, 0)));

        descriptor.setSchedules(Collections.singletonList(schedule("08:00", "20:00", 2, 3, 4, 5, 6)));
        // The 08:00–20:00 window on Monday to Friday includes 08:00 and 19:59 but not 07:59, 20:01
        // or Sunday.
        assertTrue(descriptor.isScheduledOn(at(Calendar.MONDAY, 8, 0)));
        assertTrue(descriptor.isScheduledOn(at(Calendar.FRIDAY, 19, 59)));
        assertFalse(descriptor.isScheduledOn(at(Calendar.MONDAY, 7, 59)));
        assertFalse(descriptor.isScheduledOn(at(Calendar.MONDAY, 20, 1)));
        assertFalse(descriptor.isScheduledOn(at(Calendar.SUNDAY, 12, 0)));

        // A window that crosses midnight belongs to its start day: Friday's 22:00–02:00 covers
        // Friday 23:00 and Saturday 01:30, but not Friday 01:30 or Saturday 23:00.
        descriptor.setSchedules(Collections.singletonList(schedule("22:00", "02:00", 6)));
        assertTrue(descriptor.isScheduledOn(at(Calendar.FRIDAY, 23, 0)));
        assertTrue(descriptor.isScheduledOn(at(Calendar.SATURDAY, 1, 30)));
        assertFalse(descriptor.isScheduledOn(at(Calendar.FRIDAY, 1, 30)));
        assertFalse(descriptor.isScheduledOn(at(Calendar.SATURDAY, 23, 0)));
    }

    @Test
    public void restartDateIsTheNextStartOfARestartSchedule() throws Exception {
        Descriptor descriptor = new Descriptor();
        // No restart schedules means no restart date.
        assertNull(descriptor.getRestartDate());
        // A daily 03:30 with no days, and a 12:00 on Sunday only.
        List<Schedule> restarts = Arrays.asList(schedule("03:30", null), schedule("12:00", null, 1));
        descriptor.setRestartSchedules(restarts);
        // The earliest start after the given time wins: Monday 04:00 gives Tuesday 03:30, Sunday
        // 01:00 gives Sunday 03:30, and Sunday 04:00 gives Sunday 12:00.
        assertEquals(at(Calendar.TUESDAY, 3, 30), descriptor.getRestartDate(at(Calendar.MONDAY, 4, 0)));
        assertEquals(at(Calendar.SUNDAY, 3, 30), descriptor.getRestartDate(at(Calendar.SUNDAY, 1, 0)));
        assertEquals(at(Calendar.SUNDAY, 12, 0), descriptor.getRestartDate(at(Calendar.SUNDAY, 4, 0)));
    }
}
