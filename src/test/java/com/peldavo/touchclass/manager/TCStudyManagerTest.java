package com.peldavo.touchclass.manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.webkit.WebView;

import com.peldavo.touchclass.TCViewerActivity;
import com.peldavo.touchclass.ViewerSteps;
import com.peldavo.touchclass.stub.device.Device;
import com.peldavo.touchclass.stub.server.StubServer;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TCStudyManagerTest {

    /** A course synced with an outside LMS gets its callback with the page studied; an audio element played
     *  and paused is logged start and end. */
    @Test
    @SuppressWarnings("unchecked")
    public void syncedCourseCallsBackAndMediaIsLogged() throws Exception {
        Device device = Device.loggedIn("hong@example.com", "test1234!");
        // the study log is the process's: a fresh one, as on a phone where the app has just started
        TCStudyManager.getInst().studyEnd();
        try {
            // as the course home starts it for a course opened straight in the viewer
            ViewerSteps.open(device, "Mb_Mail", "hong@example.com", "CsT_Id", "102");
            device.step("wait 1500");
            assertTrue(device.top() instanceof TCViewerActivity);

            Map<String, Object> data = StubServer.data();
            boolean called = false;
            for (Map<String, Object> call : (List<Map<String, Object>>) data.getOrDefault("syncCalls", new ArrayList<>())) {
                Map<String, Object> params = (Map<String, Object>) call.get("params");
                called |= "10211".equals(params.get("lms[Pg_Id]")) && "course=102".equals(params.get("callback_data"))
                        && "hong@example.com".equals(params.get("lms[Mb_Mail]"));
            }
            assertTrue("LMS callback with the page studied", called);

            WebView page = ViewerSteps.pageWith(device, "audio_play");
            ViewerSteps.bridge(device, page, "callMediaState", "911", "play");
            List<Map<String, Object>> logs = (List<Map<String, Object>>) data.get("elementlogs");
            assertFalse(logs == null || logs.isEmpty());
            Map<String, Object> log = logs.get(logs.size() - 1);
            assertEquals("audio", log.get("EType"));
            assertTrue(String.valueOf(log.get("Src")).endsWith("/media/report_intro.mp3"));
            assertFalse(log.containsKey("end"));
            ViewerSteps.bridge(device, page, "callMediaState", "911", "pause");
            assertTrue(log.containsKey("end"));
        } finally {
            device.stop();
        }
    }
}
