/*
 * Checks the course detail screen a logged-in member opens by tapping a course on the course home,
 * run under Robolectric against the stub server's in-memory data. Each test dismisses the prompt
 * shown after login, goes back home and taps the course by its title. device.step and tap return a
 * screen dump whose lines pair a bracketed view id with its text, and the assertions search that
 * text. The second test edits the stub's study logs before the course is opened. Both stop the
 * device in finally, so a failed assertion still shuts it down.
 */
package com.peldavo.touchclass;

import static org.junit.Assert.assertEquals;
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

/** My-course detail: a course tapped on the course home, its four tabs. A tall screen shows the rows under the header. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h1400dp")
public class TCMyCourseDetailActivityTest {

    @Test
    public void curriculumIntroductionOpinionsAndRanking() throws Exception {
        Device device = Device.loggedIn("hong@example.com", "test1234!");
        try {
            device.step("click not_show_button");
            TCCourseActivityTest.backHome(device);
            String screen = TCCourseActivityTest.tap(device, device.top().getWindow().getDecorView(), "직장인 엑셀 기초");
            assertTrue(device.top() instanceof TCMyCourseDetailActivity);
            assertTrue(screen.contains("[course_title] 직장인 엑셀 기초"));

            // curriculum with the study progress (one of three pages studied)
            assertTrue(screen.contains("[curriculum_description_text] 1장 시작하기"));
            assertTrue(screen.contains("[curriculum_description_text] 2장 차트 만들기"));
            // One page studied out of three is 33.3 percent, and only the whole part, 33, is shown
            // in the rate text.
            assertEquals("33", TCCourseActivityTest.title(device, "course_rate_text"));
            assertTrue(screen.contains("[start_text] 이어서 학습하기"));
            // the header's texts apart, the curriculum rows below it and apart
            View header = device.find("action_bar_title");
            // The header is checked on its own first, so a failure here points at the title bar
            // rather than at the rows.
            TCCourseActivityTest.textsApart(header);
            // The second chapter's row is used, so the check covers a row further down the
            // curriculum and not only the first.
            TCCourseActivityTest.below(header, device.find("pager"), "2장 차트 만들기");
            TCCourseActivityTest.textsApart(device.find("pager"));
            // Expanding the first curriculum replaces the dump, so the page cells are read from
            // the returned screen.
            screen = device.step("click page_show_button");
            // the first curriculum opens to its two pages, as numbered cells
            assertTrue(screen.contains("[page_number_text] 1"));
            assertTrue(screen.contains("[page_number_text] 2"));

            screen = device.step("click introduce_tab");
            assertTrue(screen.contains("[introduce_text] 엑셀의 기본 기능을 배웁니다."));

            // Each tab swaps the pager's content, so the layout checks below run again on the same
            // pager for every tab that lists rows.
            screen = device.step("click new_opinion_tab");
            assertTrue(screen.contains("SUM 말고 다른 함수도 알려주세요"));
            assertTrue(screen.contains("[opinion_user_name_text] 김영희"));
            TCCourseActivityTest.below(header, device.find("pager"), "SUM 말고 다른 함수도 알려주세요");
            TCCourseActivityTest.textsApart(device.find("pager"));

            screen = device.step("click ranking_tab");
            assertTrue(screen.contains("[user_name] 홍길동"));
            // The ranking rows are located by another member's name, which appears in that tab's
            // list.
            TCCourseActivityTest.below(header, device.find("pager"), "김영희");
            TCCourseActivityTest.textsApart(device.find("pager"));

            // Closing the detail screen must land back on the course home activity, not on some
            // other screen.
            device.step("click close_button");
            assertTrue(device.top() instanceof TCCourseActivity);
        } finally {
            device.stop();
        }
    }

    /** The last page studied lies in a curriculum the course no longer lists: the start bar opens the first one. */
    @SuppressWarnings("unchecked")
    @Test
    public void resumeFromACurriculumNoLongerListedOpensTheFirst() throws Exception {
        Device device = Device.loggedIn("hong@example.com", "test1234!");
        try {
            device.step("click not_show_button");
            TCCourseActivityTest.backHome(device);
            // The stub data is a live list of maps, so pointing every one of this member's logs at
            // curriculum 1019 changes what the server answers from then on.
            for (Map<String, Object> log : (List<Map<String, Object>>) StubServer.data().get("studylogs"))
                if ("hong@example.com".equals(log.get("Mb_Mail"))) log.put("Cc_Id", "1019");
            TCCourseActivityTest.tap(device, device.top().getWindow().getDecorView(), "직장인 엑셀 기초");
            device.step("click start_button");
            assertTrue(device.top() instanceof TCViewerActivity);
            // The viewer receives the first listed curriculum's id, 1011, instead of the logged
            // one.
            assertEquals("1011", device.top().getIntent().getStringExtra("Cc_Id"));
        } finally {
            device.stop();
        }
    }
}
