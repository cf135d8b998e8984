/*
 * Drives the course viewer through a simulated logged-in device backed by a stub server, with no
 * real network. Each test opens the viewer through ViewerSteps, plays the page's part by calling
 * its script bridge with JSON, and answers the dialogs by clicking their buttons. It then checks
 * the rows the stub server stored and the javascript: addresses the viewer loads back into the
 * page's WebView. The quiz test relies on step order: answer, confirm, then submit. The order test
 * needs the refusal dialog answered before the next opening.
 */
package com.peldavo.touchclass;

import static com.peldavo.touchclass.ViewerSteps.rows;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.webkit.WebView;

import androidx.viewpager.widget.ViewPager;

import com.peldavo.touchclass.stub.device.Device;
import com.peldavo.touchclass.stub.server.StubServer;

import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TCViewerQuizTest {

    /** Quizzes: a wrong answer leaves a try, the right one closes the question, and the confirmed quiz comes
     *  back from data_v4 shown as ended. */
    @Test
    public void quizSolvedWrongThenRightThenConfirmed() throws Exception {
        Device device = Device.loggedIn("hong@example.com", "test1234!");
        try {
            ViewerSteps.openViewer(device);
            ((ViewPager) device.find("content_view_pager")).setCurrentItem(1);
            device.step("wait 1500");
            WebView page = ViewerSteps.pageWith(device, "data-qs_id='Q905'");
            assertNotNull(page);
            assertTrue(shadowOf(page).getLastLoadDataWithBaseURL().data.contains("수식은 = 기호로 시작한다."));

            // The first try sends the answers N then Y with a count of "1", which the server
            // scores as wrong.
            String screen = ViewerSteps.bridge(device, page, "callQuizConfirm",
                    "{\"Cu_Id\":\"905\",\"Qs_Id\":\"Q905\",\"Cu_Type\":\"QUIZ\",\"q\":[{\"ans\":\"N\"},{\"ans\":\"Y\"}],\"cnt\":\"1\"}");
            assertTrue(screen.contains("정답을 확인하시겠습니까?"));
            device.step("click ok_button");
            Map<String, Object> data = StubServer.data();
            // The row is fetched only once. The check after the second try reads this same map, so
            // it passes only if the stub server updates this row in place rather than adding a new
            // one.
            Map<String, Object> solve = rows(data, "solves", "Mb_Mail", "hong@example.com", "Cu_Id", "905").get(0);
            assertEquals("N", ((Map<?, ?>) solve.get("QsS_Desc")).get("is_ans"));
            assertTrue(shadowOf(page).getLastLoadedUrl(), shadowOf(page).getLastLoadedUrl().startsWith("javascript:question_solve("));
            // The wrong answer is handed back to the page's question_solve script with '0' and 'N'
            // among its arguments.
            assertTrue(shadowOf(page).getLastLoadedUrl().contains("'0','N'"));

            ViewerSteps.bridge(device, page, "callQuizConfirm",
                    "{\"Cu_Id\":\"905\",\"Qs_Id\":\"Q905\",\"Cu_Type\":\"QUIZ\",\"q\":[{\"ans\":\"Y\"},{\"ans\":\"N\"}],\"cnt\":\"0\"}");
            device.step("click ok_button");
            assertEquals("Y", ((Map<?, ?>) solve.get("QsS_Desc")).get("is_ans"));

            screen = ViewerSteps.bridge(device, page, "callQuestionResultConfirm", "{\"Cu_Type\":\"QUIZ\",\"Cu_Id\":\"905\",\"Cc_Order\":\"1\",\"Pg_Order\":\"2\"}");
            assertTrue(screen.contains("퀴즈를 제출하시겠습니까?"));
            device.step("click ok_button");
            assertFalse(rows(data, "confirms", "Mb_Mail", "hong@example.com", "Cu_Id", "905").isEmpty());
            // Once the quiz is submitted, the page is built again from the course data and carries
            // the ended mark.
            assertNotNull(ViewerSteps.pageWith(device, "data-qs_end='Y'"));
        } finally {
            device.stop();
        }
    }

    /** Study order: in a course studied in order, a page whose earlier pages are not studied yet is refused
     *  and the viewer closes; a page already studied opens without the check. */
    @Test
    public void orderedCourseRefusesAPageAheadOfTheStudy() throws Exception {
        Device device = Device.loggedIn("hong@example.com", "test1234!");
        try {
            // as the my-course curriculum list starts it for a page picked in chapter 2
            ViewerSteps.open(device, "Mb_Mail", "hong@example.com", "CsT_Id", "101", "Cc_Id", "1012", "Pg_Id", "10121");
            String screen = device.screen("chapter 2");
            assertTrue(screen, screen.contains("이전 차시를 먼저 학습해 주세요."));
            // The dialog's context can be a wrapper, so base contexts are unwrapped until an
            // Activity is found. This shows which screen owns the refusal.
            Context owner = device.dialog().getContext();
            while (!(owner instanceof Activity)) owner = ((ContextWrapper) owner).getBaseContext();
            assertTrue(owner instanceof TCViewerActivity);
            device.step("click ok_button");
            assertTrue(((Activity) owner).isFinishing() || ((Activity) owner).isDestroyed());
            // The refused page never counts as studied, so no study log is written for it.
            assertTrue(rows(StubServer.data(), "studylogs", "Mb_Mail", "hong@example.com", "Pg_Id", "10121").isEmpty());

            // Page 10111 of chapter 1 is already studied, so it opens past the order check.
            ViewerSteps.open(device, "CsT_Id", "101", "Cc_Id", "1011", "Pg_Id", "10111");
            assertTrue(device.top() instanceof TCViewerActivity);
            assertNotNull(ViewerSteps.pageWith(device, "엑셀을 실행하면"));
        } finally {
            device.stop();
        }
    }
}
