/*
 * Builds a day range at a fixed afternoon moment in UTC and checks that it starts at that day's
 * midnight and ends no earlier than the moment.
 */
package com.raldaro.wcf.core.timerange;

import com.raldaro.wcf.core.TestHome;
import com.raldaro.wcf.data.wcfdo.SpecificTimeRange;

import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.TimeZone;

import org.junit.BeforeClass;
import org.junit.Test;

import static org.junit.Assert.*;

public class CalendarAlignedTimeRangeTest {

    /** The site settings that bound a time range are read through the started services. */
    @BeforeClass
    public static void startHome() throws Exception {
        TestHome.start();
    }

    @Test
    public void todayResolvesFromMidnight() {
        Calendar now = new GregorianCalendar(TimeZone.getTimeZone("UTC"));
        // clear zeroes the seconds and milliseconds, so midnight differs from now only in the hour
        // and minute set below.
        now.clear();
        now.set(2020, Calendar.MARCH, 15, 13, 45);
        Calendar midnight = (Calendar) now.clone();
        midnight.set(Calendar.HOUR_OF_DAY, 0);
        midnight.set(Calendar.MINUTE, 0);

        SpecificTimeRange range = new CalendarAlignedTimeRange(CalendarAlignedTimeRange.Unit.day, 0, 0).createTimeRange(now);

        assertEquals(midnight.getTime(), range.getStart());
        assertFalse(range.getEnd().before(now.getTime()));
    }
}
