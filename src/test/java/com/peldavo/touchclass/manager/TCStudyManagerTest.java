package com.peldavo.touchclass.manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.peldavo.touchclass.TCViewerActivity;
import com.peldavo.touchclass.stub.device.Device;
import com.peldavo.touchclass.stub.server.StubServer;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TCStudyManagerTest {

    /** Job 16: a course synced with an outside LMS gets its callback with the page studied; an audio element played
     *  and paused is logged start and end. */
    @Test
    @SuppressWarnings("unchecked")
    public void syncedCourseCallsBackAndMediaIsLogged() throws Exception {
        Device device = Device.loggedIn("hong@example.com", "test1234!");
        // the study log is the process's: a fresh one, as on a phone where the app has just started
        TCStudyManager.getInst().studyEnd();
        try {
            // as the course home starts it for a course opened straight in the viewer
            Intent intent = new Intent(device.top(), TCViewerActivity.class);
            intent.putExtra("Mb_Mail", "hong@example.com");
            intent.putExtra("CsT_Id", "102");
            device.top().startActivity(intent);
            device.settle();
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

            WebView page = null;
            for (WebView web : webViews(device.top().getWindow().getDecorView())) {
                if (shadowOf(web).getLastLoadDataWithBaseURL() != null && shadowOf(web).getLastLoadDataWithBaseURL().data.contains("audio_play")) page = web;
            }
            Object bridge = shadowOf(page).getJavascriptInterface("TCWebBridge");
            Method media = bridge.getClass().getMethod("callMediaState", String.class, String.class);
            media.setAccessible(true);
            media.invoke(bridge, "911", "play");
            device.settle();
            List<Map<String, Object>> logs = (List<Map<String, Object>>) data.get("elementlogs");
            assertFalse(logs == null || logs.isEmpty());
            Map<String, Object> log = logs.get(logs.size() - 1);
            assertEquals("audio", log.get("EType"));
            assertTrue(String.valueOf(log.get("Src")).endsWith("/media/report_intro.mp3"));
            assertFalse(log.containsKey("end"));
            media.invoke(bridge, "911", "pause");
            device.settle();
            assertTrue(log.containsKey("end"));
        } finally {
            device.stop();
        }
    }

    private static List<WebView> webViews(View view) {
        List<WebView> out = new ArrayList<>();
        if (view instanceof WebView) out.add((WebView) view);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) out.addAll(webViews(((ViewGroup) view).getChildAt(i)));
        }
        return out;
    }
}
