package com.peldavo.touchclass;

import static com.peldavo.touchclass.ViewerSteps.rows;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.peldavo.touchclass.manager.TCStudyManager;
import com.peldavo.touchclass.stub.device.Device;
import com.peldavo.touchclass.stub.server.StubServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TCViewerSearchActivityTest {

    /** A word searched from the viewer's bottom bar lists the paragraphs holding it; the one picked opens
     *  its page. An empty word sends nothing, a word not in the course shows the empty result. */
    @Test
    public void searchListsParagraphsAndOpensThePageFound() throws Exception {
        Device device = Device.loggedIn("hong@example.com", "test1234!");
        // the study log is the process's: a fresh one, as on a phone where the app has just started
        TCStudyManager.getInst().studyEnd();
        try {
            ViewerSteps.openViewer(device);
            device.step("click show_searchlayout_button");
            device.step("click search_button");
            assertTrue(device.top() instanceof TCViewerActivity);

            device.step("type search_edittext 피벗");
            String screen = device.step("click search_button");
            assertTrue(device.top() instanceof TCViewerSearchActivity);
            assertTrue(screen, screen.contains("검색 결과가 없습니다."));
            device.step("click close_button");
            assertTrue(device.top() instanceof TCViewerActivity);

            device.step("type search_edittext 합계");
            screen = device.step("click search_button");
            assertTrue(screen, screen.contains("[search_word_text] 합계"));
            assertTrue(screen.contains("SUM 함수로 합계를 구합니다."));
            device.step("item viewer_search_list 0");
            device.step("wait 1500");
            assertTrue(device.top() instanceof TCViewerActivity);
            assertEquals("10112", device.top().getIntent().getStringExtra("Pg_Id"));
            // the page found is the one studied now
            assertFalse(rows(StubServer.data(), "studylogs", "Mb_Mail", "hong@example.com", "Pg_Id", "10112").isEmpty());
        } finally {
            device.stop();
        }
    }
}
