/*
 * Checks that JSONUtil.convertDate turns UTC server date text into the same instant and back into
 * the same text under several device time zones, and that it returns null for empty, unparsable or
 * null input.
 */
package com.velrilix.rest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.time.Instant;
import java.util.TimeZone;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class JSONUtilTest {

    /**
     * The default zone is JVM-wide, so it is kept here and restored after each test, or later
     * tests would run in the last zone set.
     */
    private final TimeZone saved = TimeZone.getDefault();

    @After
    public void restoreZone() {
        TimeZone.setDefault(saved);
    }

    /** Server dates are UTC: parsing gives that instant, formatting gives the same text back, in any device zone. */
    @Test
    public void utcDatesRoundTripInAnyDeviceZone() {
        // The .999 and .125 fractions check that milliseconds survive both directions, and the
        // late-December time would change day in zones ahead of UTC.
        String[] texts = {"2030-05-01T14:30:00.000Z", "2030-12-31T23:59:59.999Z", "2031-07-15T00:00:00.125Z"};
        // The zones span offsets behind, equal to and ahead of UTC, including the half-hour offset
        // of Kolkata.
        for (String zone : new String[]{"UTC", "America/Bogota", "Asia/Kolkata", "Europe/Madrid"}) {
            TimeZone.setDefault(TimeZone.getTimeZone(zone));
            for (String text : texts) {
                long utc = Instant.parse(text).toEpochMilli();
                assertEquals(zone + " " + text, utc, JSONUtil.convertDate(text).getTime());
                assertEquals(zone + " " + text, text, JSONUtil.convertDate(new java.util.Date(utc)));
            }
        }
        // Empty text, non-date text and a null date all give null instead of throwing.
        assertNull(JSONUtil.convertDate(""));
        assertNull(JSONUtil.convertDate("ayer"));
        assertNull(JSONUtil.convertDate((java.util.Date) null));
    }
}
