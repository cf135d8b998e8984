/*
 * Follows an open course from the drawer's category list to its detail screen and registration,
 * checking the stub server's mycourses records. taken counts the records for one member and
 * course, so a registration must add exactly one record and a refusal none. The test registers
 * course 103 from the full listing and declines to move to it. It then returns home, where the
 * list shows the new course next to an existing one. Last, it closes registration for course 105
 * in the stub data after the listing has loaded, so only the server's answer can refuse it.
 */
package com.peldavo.touchclass;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.view.View;

import com.peldavo.touchclass.stub.device.Device;
import com.peldavo.touchclass.stub.server.StubServer;

import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** Open-course detail and registration, from the drawer's open courses. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h1400dp")
public class TCOpenCourseDetailAcitivityTest {

    /**
     * Counts the mycourses maps where both Mb_Mail and CsT_Id match. Duplicates are counted
     * separately, so registering twice gives 2 and fails the assertEquals(1, ...) below.
     */
    private static int taken(String mail, String cstId) {
        int n = 0;
        for (Map<?, ?> mc : (List<Map<?, ?>>) StubServer.data().get("mycourses")) {
            if (mail.equals(mc.get("Mb_Mail")) && cstId.equals(mc.get("CsT_Id"))) n++;
        }
        return n;
    }

    @Test
    public void registeredCourseJoinsMyCoursesAndAClosedOneIsRefused() throws Exception {
        Device device = Device.loggedIn("hong@example.com", "test1234!");
        try {
            device.step("click not_show_button");
            TCCourseActivityTest.backHome(device);
            // The open-course category is tapped first and its full-list entry second, because the
            // list entry is picked from the category's contents.
            TCCourseActivityTest.tap(device, device.find("menu_category_list"), "공개 과정");
            String screen = TCCourseActivityTest.tap(device, device.find("menu_category_list"), "전체 과정");
            assertTrue(screen.contains("[course_list_title] 파이썬 입문 (공개)"));
            assertTrue(screen.contains("[course_list_title] 데이터 분석 입문 (공개)"));
            // Every text in the course list must stay clear of the others, checked before any
            // course is opened.
            TCCourseActivityTest.textsApart(device.find("course_list"));

            screen = TCCourseActivityTest.tap(device, device.top().getWindow().getDecorView(), "파이썬 입문 (공개)");
            assertTrue(device.top() instanceof TCOpenCourseDetailAcitivity);
            assertTrue(screen.contains("[curriculum_description_text] 1장 설치"));
            assertTrue(screen.contains("[register_text] 수강 신청"));
            View header = device.find("action_bar_title");
            TCCourseActivityTest.textsApart(header);
            TCCourseActivityTest.below(header, device.find("open_container_view"), "1장 설치");
            TCCourseActivityTest.textsApart(device.find("open_container_view"));
            // the curriculum scrolled halfway up (the course's three chapters don't fill a phone) fades the course's
            // dates, not the header with its picture
            ((TCOpenCourseDetailAcitivity) device.top()).setTitleAlpha(0.5f);
            assertEquals(1f, header.getAlpha(), 0f);
            assertTrue(device.find("course_detail_data_layout").getAlpha() < 1f);

            device.step("click start_button");
            // The confirmation dialog must ask before anything is sent, and the registration only
            // goes ahead with its ok button.
            assertTrue(device.screen("ask").contains("과정을 신청하시겠습니까?"));
            screen = device.step("click ok_button");
            // After ok, the stub holds exactly one record for this member and course.
            assertEquals(1, taken("hong@example.com", "103"));
            assertTrue(screen.contains("[register_text] 신청 완료"));
            assertTrue(screen.contains("과정으로 이동하시겠습니까?"));
            // Cancel declines moving to the new course, so closing the detail screen goes back to
            // the course home.
            device.step("click cancel_button");
            screen = device.step("click close_button");
            assertTrue(device.top() instanceof TCCourseActivity);
            // the registration broadcast brought the course home back to my courses, with the new one
            assertTrue(screen.contains("[course_list_title] 파이썬 입문 (공개)"));
            assertTrue(screen.contains("[course_list_title] 직장인 엑셀 기초"));

            // registration closed at the server after the list was loaded: its refusal is shown, nothing is taken
            TCCourseActivityTest.tap(device, device.find("menu_category_list"), "공개 과정");
            TCCourseActivityTest.tap(device, device.find("menu_category_list"), "전체 과정");
            for (Map<String, Object> c : (List<Map<String, Object>>) StubServer.data().get("courses")) {
                // Only the stub's stored course changes, so the listing already loaded on screen
                // still shows the course as open.
                if ("105".equals(c.get("CsT_Id"))) c.put("CsT_Reg_EndDate", "2026-01-31");
            }
            TCCourseActivityTest.tap(device, device.top().getWindow().getDecorView(), "데이터 분석 입문 (공개)");
            device.step("click start_button");
            screen = device.step("click ok_button");
            assertTrue(screen, screen.contains("수강 신청이 마감되었습니다."));
            // The refused course adds no record for the member.
            assertEquals(0, taken("hong@example.com", "105"));
        } finally {
            device.stop();
        }
    }
}
