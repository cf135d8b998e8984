/*
 * Checks three TCString helpers against the app's Korean strings: report time as hours, minutes
 * and seconds, badge text chosen by mode, and hashtag markup turned into plain text.
 */
package com.peldavo.touchclass.util;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class TCStringTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void reportTimeKeepsSmallerUnitsOnceALargerOneShows() {
        // 3725 s is 3600 + 120 + 5, giving 1 h 2 min 5 s; 3605 keeps the zero minutes because an
        // hour shows, 120 s has no hour part, and a negative value gives 0 seconds.
        assertEquals("1시간 2분 5초", TCString.convertReportTime(context, 3725));
        assertEquals("1시간 0분 5초", TCString.convertReportTime(context, 3605));
        assertEquals("2분 0초", TCString.convertReportTime(context, 120));
        assertEquals("0초", TCString.convertReportTime(context, -5));
    }

    @Test
    public void badgeDescriptionFormatsTheModesStringAndIgnoresUnknownModes() {
        // The count fills in the mode's string; ProfileEnd's text has no place for it, and an
        // unknown mode gives an empty string.
        assertEquals("의견을 3회 작성했습니다.", TCString.getBadgeDescByMode("OpinionWrite", "3", context));
        assertEquals("프로필을 완성했습니다.", TCString.getBadgeDescByMode("ProfileEnd", "9", context));
        assertEquals("", TCString.getBadgeDescByMode("Unknown", "1", context));
    }

    @Test
    public void hashTagTextCutOffInsideATagStillShows() {
        // The span lacks its closing >, yet the tag text still shows.
        assertEquals("안녕하세요 @김영희", TCString.convertHashTag("안녕하세요 <span class=\"hash_tag\">@김영희</span").toString());
    }
}
