/*
 * Checks TCTime's date rules against the real clock. Server times written for Seoul are converted
 * to and from the device zone, and day limits decide newness, course end, the alarm popup and
 * same-day checks. Course states are picked from course maps, and day counts are taken between
 * dates. Every test runs with Seoul as the default zone: at() writes a time offset from now in
 * that zone and course() builds the maps, so the expected answers hold whenever the test runs.
 */
package com.peldavo.touchclass.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.TimeZone;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class TCTimeTest {
    /**
     * Offsets in milliseconds for at().
     */
    private static final long HOUR = 60 * 60 * 1000L;
    private static final long DAY = 24 * HOUR;
    /**
     * The zone in force before the test; tearDown puts it back because TimeZone.setDefault changes
     * it for the whole JVM.
     */
    private TimeZone deviceZone;

    @Before
    public void setUp() {
        deviceZone = TimeZone.getDefault();
        // With Seoul as the device zone, the texts from at() read as server times with no shift.
        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Seoul"));
    }

    @After
    public void tearDown() {
        TimeZone.setDefault(deviceZone);
    }

    /** A server date-time text offset from now, in the device zone. */
    private static String at(long offset) {
        // Formats in the current default zone, so a test that changes the zone also changes these
        // texts.
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(System.currentTimeMillis() + offset));
    }

    private static Map<String, String> course(String... keyValues) {
        Map<String, String> map = new HashMap<>();
        // Keys and values alternate; an odd count throws on the last key.
        for (int i = 0; i < keyValues.length; i += 2)
            map.put(keyValues[i], keyValues[i + 1]);
        return map;
    }

    @Test
    public void serverTimesMoveBetweenSeoulAndTheDeviceZoneInTheirOwnPattern() {
        // In UTC a Seoul time lies nine hours behind, so 09:00 becomes 00:00 on the same day.
        TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
        assertEquals("2020-03-01 00:00:00", TCTime.time("2020-03-01 09:00:00"));
        // A trailing .0 is accepted and dropped from the answer.
        assertEquals("2020-03-01 00:00:00", TCTime.time("2020-03-01 09:00:00.0"));
        // A date alone is read as Seoul midnight, which is 15:00 on the previous day in UTC; 2020
        // is a leap year, so that day is 2020-02-29, and the answer keeps the date-only pattern.
        assertEquals("2020-02-29", TCTime.time("2020-03-01"));
        assertEquals("2020-03-01 09:00:00", TCTime.defaultTime("2020-03-01 00:00:00"));
        // Text that does not parse comes back unchanged, and null comes back as null.
        assertEquals("soon", TCTime.time("soon"));
        assertNull(TCTime.time(null));
    }

    @Test
    public void newnessCourseEndAndAlarmPopupFollowTheirDayLimits() {
        // Eight days and an hour old still counts as new, but nine days and an hour does not; text
        // that does not parse counts as new.
        assertTrue(TCTime.isNew(at(-8 * DAY - HOUR)));
        assertFalse(TCTime.isNew(at(-9 * DAY - HOUR)));
        assertTrue(TCTime.isNew("soon"));

        // A course whose end is an hour past has ended, and one that ends in an hour has not; text
        // that does not parse counts as ended.
        assertTrue(TCTime.isCourseStateEnd(at(-HOUR)));
        assertFalse(TCTime.isCourseStateEnd(at(HOUR)));
        assertTrue(TCTime.isCourseStateEnd("soon"));

        // A time of right now does not show the popup with a count of 1. A day-old time shows it
        // with a count of 0 or 1, but not with 2. Text that does not parse shows it.
        assertFalse(TCTime.isAlarmSettingPopup(at(0), 1));
        assertTrue(TCTime.isAlarmSettingPopup(at(-DAY), 1));
        assertTrue(TCTime.isAlarmSettingPopup(at(-DAY), 0));
        assertFalse(TCTime.isAlarmSettingPopup(at(-DAY), 2));
        assertTrue(TCTime.isAlarmSettingPopup("soon", 3));

        // An empty date passes, as does today's date; yesterday's date fails.
        assertTrue(TCTime.isValidationDay(""));
        assertTrue(TCTime.isValidationDay(at(0).substring(0, 10)));
        assertFalse(TCTime.isValidationDay(at(-DAY).substring(0, 10)));
    }

    @Test
    public void termCourseStateGoesReadyNewReviewEnd() {
        // Mode 1: a start tomorrow gives Ready, a start a day ago gives New, and a start four days
        // ago gives no mark. A past end with Mc_ReviewDate still ahead gives Review, and a passed
        // Mc_ReviewDate gives End. Without Mc_ReviewDate there is no mark, even a day after the
        // start.
        assertEquals("Ready", TCTime.getMcStatus(course("Mc_StartDate", at(DAY), "Mc_EndDate", at(5 * DAY), "Mc_ReviewDate", at(9 * DAY)), 1));
        assertEquals("New", TCTime.getMcStatus(course("Mc_StartDate", at(-DAY), "Mc_EndDate", at(5 * DAY), "Mc_ReviewDate", at(9 * DAY)), 1));
        assertEquals("", TCTime.getMcStatus(course("Mc_StartDate", at(-4 * DAY), "Mc_EndDate", at(5 * DAY), "Mc_ReviewDate", at(9 * DAY)), 1));
        assertEquals("Review", TCTime.getMcStatus(course("Mc_StartDate", at(-20 * DAY), "Mc_EndDate", at(-DAY), "Mc_ReviewDate", at(5 * DAY)), 1));
        assertEquals("End", TCTime.getMcStatus(course("Mc_StartDate", at(-20 * DAY), "Mc_EndDate", at(-9 * DAY), "Mc_ReviewDate", at(-DAY)), 1));
        assertEquals("", TCTime.getMcStatus(course("Mc_StartDate", at(-DAY), "Mc_EndDate", at(5 * DAY)), 1));
    }

    @Test
    public void courseListStateCountsNewForAWeekAndEndsRegistration() {
        // Mode 2: a course with status reg that is five days old still counts as New.
        assertEquals("New", TCTime.getMcStatus(course("Cst_Status", "reg", "Cs_Date", at(-5 * DAY),
                "Mc_StartDate", at(-5 * DAY), "Mc_EndDate", at(5 * DAY), "Mc_ReviewDate", at(9 * DAY)), 2));
        // Without Cst_Status, CsT_Type 2 stays New at three days old and loses the mark at eight.
        assertEquals("New", TCTime.getMcStatus(course("CsT_Type", "2", "Cs_Date", at(-3 * DAY)), 2));
        assertEquals("", TCTime.getMcStatus(course("CsT_Type", "2", "Cs_Date", at(-8 * DAY)), 2));
        // CsT_Type 1 with registration closed an hour ago shows RegEnd even at two days old; with
        // registration open until tomorrow it shows New.
        assertEquals("RegEnd", TCTime.getMcStatus(course("CsT_Type", "1", "Cs_Date", at(-2 * DAY), "CsT_Reg_EndDate", at(-HOUR)), 2));
        assertEquals("New", TCTime.getMcStatus(course("CsT_Type", "1", "Cs_Date", at(-2 * DAY), "CsT_Reg_EndDate", at(DAY)), 2));
    }

    @Test
    public void alwaysOpenRegistrationRunsFromNowAndDayCountsTruncate() {
        Map<String, String> course = course("CsT_Type", "2", "CsT_Day", "7", "CsT_ReviewDay", "3");
        // setMcStatus fills the map in place: status reg, then start, end and review dates. The
        // end comes CsT_Day (7) days after the start, and the review comes a further CsT_ReviewDay
        // (3) days later, so 10 days after the start.
        TCTime.setMcStatus(course);
        assertEquals("reg", course.get("Cst_Status"));
        assertEquals(7, TCTime.diffOfDate(course.get("Mc_StartDate"), course.get("Mc_EndDate")));
        assertEquals(10, TCTime.diffOfDate(course.get("Mc_StartDate"), course.get("Mc_ReviewDate")));

        // diffOfDate counts whole days and drops the rest, so 2.5 days gives 2; input that does
        // not parse gives 0.
        assertEquals(2, TCTime.diffOfDate("2020-03-01 00:00:00", "2020-03-03 12:00:00"));
        assertEquals(0, TCTime.diffOfDate("soon", "later"));
        // The open-course count includes both end days: the same day gives 1, and the 1st to the
        // 10th gives 10.
        assertEquals("1", TCTime.getOpenCourseStudyDay("2020-03-01 00:00:00", "2020-03-01 00:00:00"));
        assertEquals("10", TCTime.getOpenCourseStudyDay("2020-03-01 00:00:00", "2020-03-10 00:00:00"));
        // A range from a day ago to 36 hours ahead gives 2, and a range that lies wholly in the
        // past gives 0.
        assertEquals("2", TCTime.getCourseStudyDay(at(-DAY), at(36 * HOUR)));
        assertEquals("0", TCTime.getCourseStudyDay(at(-5 * DAY), at(-3 * DAY)));
    }
}
