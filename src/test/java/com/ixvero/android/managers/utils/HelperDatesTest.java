/*
 * Checks how server date strings become instants and back. HmDate must turn "Z", "+0000", "-06:00"
 * and "-0500" suffixes into the matching UTC time. A string from Helper.formatStandardDate must
 * parse back to the date it came from. HmSimpleDate must split a date-only value into its fields.
 */
package com.ixvero.android.managers.utils;

import com.ixvero.android.managers.core.HmDate;
import com.ixvero.android.managers.core.HmSimpleDate;

import org.junit.Test;

import java.util.Date;
import java.util.TimeZone;

import static org.junit.Assert.assertEquals;

public class HelperDatesTest {

    // 2026-12-17T15:30:00Z
    private static final long UTC_1530 = 1797521400000L;

    @Test
    public void serverDateTimesParseWithAndWithoutZone() {
        assertEquals(UTC_1530, new HmDate("2026-12-17T15:30:00.000Z").getDate().getTime());
        assertEquals(UTC_1530, new HmDate("2026-12-17T15:30:00.000+0000").getDate().getTime());
        // A negative offset means the local wall time is behind UTC, so 15:30 at -06:00 is 21:30
        // UTC, six hours after UTC_1530; the colon-less "-0500" form is read the same way.
        assertEquals(UTC_1530 + 6 * 3600000L, new HmDate("2026-12-17T15:30:00.000-06:00").getDate().getTime());
        assertEquals(UTC_1530 + 5 * 3600000L, new HmDate("2026-12-17T15:30:00.000-0500").getDate().getTime());
    }

    @Test
    public void standardDatesSentToTheServerReadBack() {
        Date date = new Date(UTC_1530);
        String chicago = Helper.formatStandardDate(date, TimeZone.getTimeZone("America/Chicago"));
        // 15:30 UTC shown in America/Chicago in December is 09:30 at -06:00, with milliseconds and
        // a colon in the offset.
        assertEquals("2026-12-17T09:30:00.000-06:00", chicago);
        assertEquals(UTC_1530, new HmDate(chicago).getDate().getTime());
        // The overload without a zone must also read back to the same instant, whatever zone the
        // JVM runs in.
        assertEquals(UTC_1530, new HmDate(Helper.formatStandardDate(date)).getDate().getTime());
    }

    @Test
    public void dateOnlyValuesParse() {
        HmSimpleDate birthdate = new HmSimpleDate("1990-05-01");
        assertEquals(1990, birthdate.getYear());
        // May comes back as 4, so the month is zero-based, as in java.util.Calendar.
        assertEquals(4, birthdate.getMonth());
        assertEquals(1, birthdate.getDay());
    }
}
