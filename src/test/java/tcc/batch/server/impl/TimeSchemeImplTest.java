/*
 * TimeSchemeImpl takes five fields: minute, hour, day, month and weekday. The tests call trigger
 * on fixed dates and cover exact values, lists, ranges, ranges that wrap past the end, and steps.
 * They also check which patterns the constructor refuses.
 */
package tcc.batch.server.impl;

import static org.junit.jupiter.api.Assertions.*;

import java.util.ArrayList;
import java.util.GregorianCalendar;
import java.util.List;

import org.junit.jupiter.api.Test;

import tcc.batch.server.ProcessingException;

class TimeSchemeImplTest {

    /** Thursday 2026/12/17 at the given time. */
    static boolean at(TimeSchemeImpl scheme, int hour, int minute) {
        // GregorianCalendar counts months from 0, so 11 is December.
        return scheme.trigger(new GregorianCalendar(2026, 11, 17, hour, minute));
    }

    @Test
    void everyFieldMustMatch() {
        // The pattern has minute 30, hour 12, day 17, month 12 and weekday 4, and that date is a
        // Thursday, so only 12:30 matches.
        TimeSchemeImpl scheme = new TimeSchemeImpl("30 12 17 12 4", null);
        assertTrue(at(scheme, 12, 30));
        assertFalse(at(scheme, 12, 31));
        assertFalse(at(scheme, 13, 30));
        assertFalse(new TimeSchemeImpl("30 12 17 12 5", null).trigger(new GregorianCalendar(2026, 11, 17, 12, 30)));
        // Month 11 fails on this December date, which shows that pattern months count from 1.
        assertFalse(new TimeSchemeImpl("30 12 17 11 4", null).trigger(new GregorianCalendar(2026, 11, 17, 12, 30)));
    }

    @Test
    void listsRangesAndWrappingRanges() {
        TimeSchemeImpl list = new TimeSchemeImpl("0,30 * * * *", null);
        assertTrue(at(list, 5, 0));
        assertTrue(at(list, 5, 30));
        assertFalse(at(list, 5, 15));
        TimeSchemeImpl range = new TimeSchemeImpl("* 9-17 * * *", null);
        assertTrue(at(range, 9, 1));
        assertTrue(at(range, 17, 1));
        assertFalse(at(range, 18, 1));
        // 22-2 wraps past midnight and covers the hours 22, 23, 0, 1 and 2.
        TimeSchemeImpl wrapping = new TimeSchemeImpl("* 22-2 * * *", null);
        assertTrue(at(wrapping, 23, 1));
        assertTrue(at(wrapping, 1, 1));
        assertFalse(at(wrapping, 12, 1));
    }

    @Test
    void stepCountsFromTheRangeStart() {
        TimeSchemeImpl scheme = new TimeSchemeImpl("*/15 * * * *", null);
        List<Integer> hits = new ArrayList<Integer>();
        // Minutes 7 to 66 taken modulo 60 cover one full hour from minute 7, so 0 shows up last.
        for (int minute = 7; minute < 67; minute++) {
            if (at(scheme, 8, minute % 60)) {
                hits.add(minute % 60);
            }
        }
        assertEquals(List.of(15, 30, 45, 0), hits);
        // The day field starts at 1, so a step of 2 hits days 1, 3 and 5.
        TimeSchemeImpl days = new TimeSchemeImpl("0 0 */2 * *", null);
        List<Integer> dayHits = new ArrayList<Integer>();
        for (int day = 1; day <= 6; day++) {
            if (days.trigger(new GregorianCalendar(2026, 11, day, 0, 0))) {
                dayHits.add(day);
            }
        }
        assertEquals(List.of(1, 3, 5), dayHits);
    }

    @Test
    void refusesWrongFieldCountAndValuesOutOfRange() {
        // The constructor refuses four fields, six fields, minute 60, an hour range that reaches
        // 24, day 0 and a step of 60.
        for (String bad : new String[] { "* * * *", "* * * * * *", "60 * * * *", "* 20-24 * * *", "* * 0 * *", "*/60 * * * *" }) {
            assertThrows(ProcessingException.class, () -> new TimeSchemeImpl(bad, null), bad);
        }
    }
}
