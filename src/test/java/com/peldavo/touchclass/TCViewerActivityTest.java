package com.peldavo.touchclass;

import static com.peldavo.touchclass.ViewerSteps.rows;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;

import com.peldavo.touchclass.manager.TCStudyManager;
import com.peldavo.touchclass.stub.device.Device;
import com.peldavo.touchclass.stub.server.StubServer;

import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TCViewerActivityTest {

    /** The course's pages from viewer/data_v4 in the page WebView, study start and the 20 s update, bookmark
     *  off and on again, a stored highlight marked and one written from the page's selection. */
    @Test
    public void viewerShowsPagesLogsStudyKeepsBookmarksAndHighlights() throws Exception {
        Device device = Device.loggedIn("hong@example.com", "test1234!");
        // the study log is the process's: a fresh one, as on a phone where the app has just started
        TCStudyManager.getInst().studyEnd();
        try {
            String screen = ViewerSteps.openViewer(device);
            assertTrue(device.top() instanceof TCViewerActivity);
            assertTrue(screen.contains("1장 시작하기"));
            WebView page = ViewerSteps.pageWith(device, "엑셀을 실행하면");
            assertNotNull(page);
            // the member's stored highlight is marked in the page's HTML
            assertTrue(shadowOf(page).getLastLoadDataWithBaseURL().data.contains("<span class=hi_yellow id=2701 >리본 메뉴</span>"));
            assertEquals("file:///android_asset/", shadowOf(page).getLastLoadDataWithBaseURL().baseUrl);

            // the study start goes out a moment after the page shows
            device.step("wait 1500");
            Map<String, Object> data = StubServer.data();
            assertFalse(rows(data, "studylogs", "Mb_Mail", "hong@example.com", "Pg_Id", "10111", "seconds", "0").isEmpty());
            device.step("wait 21000");
            boolean counted = false;
            for (Map<String, Object> log : rows(data, "studylogs", "Mb_Mail", "hong@example.com", "Pg_Id", "10111")) {
                counted |= log.containsKey("at") && !"0".equals(log.get("seconds"));
            }
            assertTrue("study_end sent after 20 s", counted);

            // the seed bookmark of this page goes, then a new one comes
            screen = device.step("click favorite_button");
            assertTrue(screen.contains("즐겨찾기를 해제했습니다."));
            assertTrue(rows(data, "favorites", "Fv_Id", "2601").isEmpty());
            device.step("click ok_button");
            device.step("click favorite_button");
            assertEquals(1, rows(data, "favorites", "Mb_Mail", "hong@example.com", "Pg_Id", "10111").size());

            ViewerSteps.bridge(device, page, "callHighLightByWrite", "{\"cuId\":\"900\",\"idx\":3,\"word\":\"시트\"}", "green");
            assertEquals(1, rows(data, "highlights", "Cu_Id", "900", "Hl_Word", "시트", "Hl_Class", "green").size());
            assertTrue(shadowOf(page).getLastLoadedUrl().startsWith("javascript:setHighLightWrite("));
            assertTrue(shadowOf(page).getLastLoadedUrl().contains("시트"));
        } finally {
            device.stop();
        }
    }
}
