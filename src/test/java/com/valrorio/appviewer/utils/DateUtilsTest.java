/*
 * Checks DateUtils. parseDateTime honours a Z zone and returns null on bad input, and
 * parseDateWithoutZone drops any zone suffix. isSameDay and isSameMonth compare calendar fields,
 * and formatAge picks the largest units for a resource string.
 */
package com.valrorio.appviewer.utils;

import android.content.res.Resources;

import org.robolectric.RuntimeEnvironment;

import com.transguardgroup.portal.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class DateUtilsTest {

    @Test
    public void parseDateTimeReadsUtcZ() {
        Date date = DateUtils.parseDateTime("2024-05-01T09:00:00Z");
        assertNotNull(date);
        // Read in UTC because Z fixes the instant at 09:00 UTC whatever the device zone.
        Calendar utc = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        utc.setTime(date);
        assertEquals(9, utc.get(Calendar.HOUR_OF_DAY));
        assertNull(DateUtils.parseDateTime("not a date"));
    }

    @Test
    public void parseDateWithoutZoneCutsTheZoneSuffix() {
        Date withOffset = DateUtils.parseDateWithoutZone("2024-05-01T09:00:00+05:00");
        Date withZ = DateUtils.parseDateWithoutZone("2024-05-01T09:00:00Z");
        // Once the suffix is cut, both strings read as the same wall-clock time, so the +05:00
        // offset has no effect.
        assertEquals(withZ, withOffset);
        // Input too short for a date and time gives null, not an exception.
        assertNull(DateUtils.parseDateWithoutZone("short"));
    }

    @Test
    public void sameDayAndMonth() {
        Date a = DateUtils.parseDateWithoutZone("2024-05-01T00:10:00Z");
        Date b = DateUtils.parseDateWithoutZone("2024-05-01T23:50:00Z");
        Date c = DateUtils.parseDateWithoutZone("2024-05-02T00:10:00Z");
        // 00:10 and 23:50 on one date share a day. 23:50 and 00:10 the next day, only 20 minutes
        // apart, do not. All three share a month.
        assertTrue(DateUtils.isSameDay(a, b));
        assertFalse(DateUtils.isSameDay(b, c));
        assertTrue(DateUtils.isSameMonth(a, c));
    }

    @Test
    public void ageUsesTheLargestUnit() {
        Resources res = RuntimeEnvironment.getApplication().getResources();
        long day = 24L * 60 * 60 * 1000;
        // One day plus 3,600,000 ms (1 h) plus 61,000 ms (1 min 1 s) shows as 1 day, 1 hour, 1
        // minute, and the spare second is dropped.
        assertEquals(res.getString(R.string.fts_age_format_days, 1L, 1L, 1L), DateUtils.formatAge(res, day + 61_000L + 3_600_000L));
        // 125,000 ms is 2 min 5 s, shown as 2 minutes.
        assertEquals(res.getString(R.string.fts_age_format_minutes, 2L), DateUtils.formatAge(res, 125_000L));
        // A negative age falls back to the "now" text.
        assertEquals(res.getString(R.string.fts_last_heard_now), DateUtils.formatAge(res, -5));
    }
}
