package com.peldavo.touchclass;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.peldavo.touchclass.stub.device.Device;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Local course search: the course home's lists, matched by Korean initial consonants. */
@RunWith(RobolectricTestRunner.class)
public class TCCourseSearchActivityTest {

    @Test
    public void initialConsonantsFindCoursesInBothLists() throws Exception {
        Device device = Device.loggedIn("hong@example.com", "test1234!");
        try {
            device.step("click not_show_button");
            TCCourseActivityTest.backHome(device);
            device.step("click search_button");
            assertTrue(device.top() instanceof TCCourseSearchActivity);

            // ㄱ finds the course whose name starts with 가 (and every name with a ㄱ syllable)
            String screen = device.step("type search_edit ㄱ");
            assertTrue(screen.contains("[course_list_title] 가치를 전하는 기획서"));
            assertEquals("3", TCCourseActivityTest.title(device, "mycourse_count_text"));
            assertEquals("2", TCCourseActivityTest.title(device, "opencourse_count_text"));
            TCCourseActivityTest.textsApart(device.find("course_search_pager"));

            // consonants in a row must follow one another: 가치를 only
            screen = device.step("type search_edit ㄱㅊㄹ");
            assertEquals("1", TCCourseActivityTest.title(device, "mycourse_count_text"));
            assertTrue(screen.contains("가치를 전하는 기획서"));
            assertFalse(screen.contains("직장인 엑셀 기초"));

            // plain syllables and letters, in the open courses' page
            device.step("click opencourse_layout");
            screen = device.step("type search_edit 데이터");
            assertEquals("0", TCCourseActivityTest.title(device, "mycourse_count_text"));
            assertEquals("1", TCCourseActivityTest.title(device, "opencourse_count_text"));
            assertTrue(screen.contains("데이터 분석 입문 (공개)"));
            TCCourseActivityTest.textsApart(device.find("course_search_pager"));

            // no match: both pages say so
            screen = device.step("type search_edit ㅋㅋ");
            assertEquals("0", TCCourseActivityTest.title(device, "opencourse_count_text"));
            assertTrue(screen.contains("검색 결과가 없습니다."));

            device.step("click close_button");
            assertTrue(device.top() instanceof TCCourseActivity);
        } finally {
            device.stop();
        }
    }

    /** The search made anew, as when the phone is turned: typing still searches both lists. */
    @Test
    public void typingStillSearchesAfterTheScreenIsMadeAnew() throws Exception {
        Device device = Device.loggedIn("hong@example.com", "test1234!");
        try {
            device.step("click not_show_button");
            TCCourseActivityTest.backHome(device);
            device.step("click search_button");
            device.top().recreate();
            device.settle();
            assertTrue(device.top() instanceof TCCourseSearchActivity);
            String screen = device.step("type search_edit ㄱ");
            assertTrue(screen, screen.contains("[course_list_title] 가치를 전하는 기획서"));
            assertEquals("3", TCCourseActivityTest.title(device, "mycourse_count_text"));
            assertEquals("2", TCCourseActivityTest.title(device, "opencourse_count_text"));
        } finally {
            device.stop();
        }
    }
}
