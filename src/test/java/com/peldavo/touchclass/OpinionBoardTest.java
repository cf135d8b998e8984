/*
 * Checks a course's opinion board and its search screen against the stub server's seeded data,
 * mostly by matching the text dump that each device step returns. The first test walks the board's
 * mode toggle, the curriculum panel and a delete, then confirms that the deleted opinion's id is
 * gone from the server's "opinions" list. The second drives the search screen through a too-short
 * query, a hashtag query, a text query and opening a result. Layout checks go through ScreenRows,
 * which relies on native graphics so that measured text widths match what is drawn.
 */
package com.peldavo.touchclass;

import static com.peldavo.touchclass.UserTaps.tapRow;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.peldavo.touchclass.stub.device.Device;
import com.peldavo.touchclass.stub.server.StubServer;

import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/** The opinion board of a course, its modes, curriculum picker and delete; text and hashtag search. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)          // text measured as drawn: the header must fit the screen
@RunWith(RobolectricTestRunner.class)
public class OpinionBoardTest {

    @Test
    public void boardShowsTheCourseAndMyOpinionsAndDeletesMine() throws Exception {
        Device device = Device.loggedIn("hong@example.com", "test1234!");
        try {
            device.step("item course_list 1 0");                 // the first course of the course home
            String screen = device.step("click opinion_button");
            assertTrue(device.top() instanceof TCOpinionActivity);
            // The whole dump is the failure message; both opinions of the course must appear, one
            // with a question and one with a hashtag.
            assertTrue(screen, screen.contains("SUM 말고 다른 함수도 알려주세요") && screen.contains("리본 메뉴 설명이 \"쉬워요\" #엑셀"));
            // The dump pairs a view id in brackets with its text, so this requires the order text
            // to sit in the course_order view.
            assertTrue(screen, screen.contains("[course_order] 1차시 2페이지"));
            // The four title-bar views must lie inside the window's decor view, which holds only
            // when their text is measured at its drawn width.
            ScreenRows.assertInside(device.top().getWindow().getDecorView(), "left_button", "title_bar_text", "curriculum_button", "right_button");

            screen = device.step("click opinion_mode_button");          // my opinions
            // In my-opinions mode the account's own opinion stays and the other member's is
            // hidden.
            assertTrue(screen.contains("SUM 말고") && !screen.contains("리본 메뉴"));
            screen = device.step("click opinion_mode_button");          // the whole course again
            assertTrue(screen.contains("리본 메뉴"));

            screen = device.step("click curriculum_button");
            // Opening the panel lists the course's chapters; both the first and the second chapter
            // must be present.
            assertTrue(screen, screen.contains("[curriculum_description_text] 1장 시작하기") && screen.contains("2장 차트 만들기"));
            // Takes the row that shows the first chapter and requires its four text views not to
            // overlap one another.
            ScreenRows.assertApart(ScreenRows.row(device, "curriculum_description_text", "1장 시작하기"), "curriculum_number_text", "curriculum_description_text", "page_index_text", "page_text");
            // A second click closes the panel again before the delete starts.
            device.step("click curriculum_button");

            device.step("click opinion_modify_button");                 // the newest is mine
            // desc_button is the delete choice in the menu here: afterwards the board no longer
            // shows the opinion, while the other one stays.
            screen = device.step("click desc_button");
            assertFalse(screen, screen.contains("SUM 말고"));
            assertTrue(screen.contains("리본 메뉴"));
            // The server side is checked too: no entry with Op_Id 3002 is left in the stub's list.
            for (Map<String, Object> op : opinions()) assertFalse("3002".equals(op.get("Op_Id")));
        } finally {
            device.stop();
        }
    }

    @Test
    public void searchFindsByTextAndHashtagAndWantsTwoCharacters() throws Exception {
        Device device = Device.loggedIn("hong@example.com", "test1234!");
        try {
            device.step("item course_list 1 0");                 // the first course of the course home
            device.step("click opinion_button");
            device.step("click write_search_button");
            assertTrue(device.top() instanceof TCOpinionSortActivity);

            // A single character is below the app's minimum; its notice must be dismissed with
            // ok_button before the next query.
            device.step("type search_edittext a");
            String screen = device.step("click search_button");
            assertTrue(screen, screen.contains("두 글자 이상 입력해 주세요."));
            device.step("click ok_button");

            device.step("type search_edittext #엑셀");
            screen = device.step("click search_button");
            // A query that starts with # matches by hashtag: the count reads 1 and only the
            // opinion tagged with it is listed.
            assertTrue(screen, screen.contains("[search_count] 1") && screen.contains("리본 메뉴 설명이"));
            assertFalse(screen.contains("SUM 말고"));

            // A plain word matches the text, so now only the other opinion is listed.
            device.step("type search_edittext 함수");
            screen = device.step("click search_button");
            assertTrue(screen, screen.contains("SUM 말고 다른 함수도 알려주세요") && !screen.contains("리본 메뉴 설명이"));

            // tapRow opens the listed result, and its detail page must show that opinion's
            // existing comment.
            screen = tapRow(device, "opinion_description_text");
            assertTrue(device.top() instanceof TCOpinionDetailActivity);
            assertTrue(screen, screen.contains("AVERAGE 함수도 있어요"));
        } finally {
            device.stop();
        }
    }

    @SuppressWarnings("unchecked")
    private static List<Map<String, Object>> opinions() {
        // Reads the "opinions" list from the stub server's data each time it is called, so it
        // reflects the delete made during the test.
        return (List<Map<String, Object>>) StubServer.data().get("opinions");
    }
}
