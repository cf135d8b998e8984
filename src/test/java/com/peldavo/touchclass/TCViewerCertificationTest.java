package com.peldavo.touchclass;

import static com.peldavo.touchclass.ViewerSteps.rows;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import androidx.viewpager.widget.ViewPager;

import com.peldavo.touchclass.manager.TCStudyManager;
import com.peldavo.touchclass.stub.device.Device;
import com.peldavo.touchclass.stub.server.StubServer;
import com.peldavo.touchclass.util.TCURL;

import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class TCViewerCertificationTest {

    /** The external certification page: the course's CsT_Cert_Page "1-0, 2-all" puts the certification page
     *  over the first page of curriculum 1 once, and over every page of curriculum 2; the study starts only after the
     *  page reports success, and any other answer closes the viewer. */
    @Test
    public void certificationPageComesBeforeTheStudy() throws Exception {
        Device device = Device.loggedIn("park@example.com", "park1234!");
        TCStudyManager.getInst().studyEnd();
        try {
            device.step("item course_item_list 1");
            device.top().getWindow().getDecorView().requestLayout();
            device.settle();
            device.step("click start_button");
            assertTrue(device.top() instanceof TCViewerActivity);
            WebView cert = certificationWeb(device.top());
            assertNotNull(cert);
            String url = TCURL.getDomain() + "/cert/check.html?Agent=Android&Mb_Mail=park@example.com&CsT_Id=196&Cc_Id=1961&Pg_Id=19611&Cc_Order=1&Pg_Order=1";
            assertEquals(url, shadowOf(cert).getLastLoadedUrl());
            device.step("wait 1500");
            Map<String, Object> data = StubServer.data();
            assertTrue(rows(data, "studylogs", "Mb_Mail", "park@example.com").isEmpty());

            // the page asks to be loaded again, then reports success: the overlay goes and the study starts
            answer(device, cert, "touchclass://cert?status=reload");
            assertEquals(url, shadowOf(cert).getLastLoadedUrl());
            answer(device, cert, "touchclass://cert?status=success");
            device.step("wait 1500");
            assertNull(certificationWeb(device.top()));
            assertFalse(rows(data, "studylogs", "Mb_Mail", "park@example.com", "Pg_Id", "19611").isEmpty());

            // "0" is once per curriculum: the next page opens without it
            ((ViewPager) device.find("content_view_pager")).setCurrentItem(1);
            device.step("wait 1500");
            assertNull(certificationWeb(device.top()));
            assertFalse(rows(data, "studylogs", "Mb_Mail", "park@example.com", "Pg_Id", "19612").isEmpty());

            // curriculum 2 asks on every page; a failed certification closes the viewer without study
            Activity viewer = open(device, "1962");
            cert = certificationWeb(viewer);
            assertTrue(shadowOf(cert).getLastLoadedUrl().contains("&Cc_Id=1962&Pg_Id=19621&Cc_Order=2&Pg_Order=1"));
            answer(device, cert, "touchclass://cert?status=fail");
            assertTrue(viewer.isFinishing() || viewer.isDestroyed());
            assertTrue(rows(data, "studylogs", "Mb_Mail", "park@example.com", "Pg_Id", "19621").isEmpty());
        } finally {
            device.stop();
        }
    }

    /** The idle pause: with CsT_CountDown 1 (minute) and no touch, the pause dialog shows and the study time
     *  ends; answering it starts the study again. */
    @Test
    public void idleViewerPausesTheStudyUntilAnswered() throws Exception {
        Device device = Device.loggedIn("park@example.com", "park1234!");
        TCStudyManager.getInst().studyEnd();
        try {
            Activity viewer = open(device, "1961");
            answer(device, certificationWeb(viewer), "touchclass://cert?status=success");
            device.step("wait 1500");
            Map<String, Object> data = StubServer.data();
            Map<String, Object> log = rows(data, "studylogs", "Mb_Mail", "park@example.com", "Pg_Id", "19611").get(0);

            String screen = device.step("wait 70000");
            assertTrue(screen, screen.contains("학습이 일시 정지되었습니다. 다시 시작하시겠습니까?"));
            assertFalse("0".equals(log.get("seconds")));
            assertEquals(1, rows(data, "studylogs", "Mb_Mail", "park@example.com", "Pg_Id", "19611").size());

            device.step("click ok_button");
            device.step("wait 1500");
            assertNull(device.dialog());
            assertEquals(2, rows(data, "studylogs", "Mb_Mail", "park@example.com", "Pg_Id", "19611").size());
        } finally {
            device.stop();
        }
    }

    /** The SSO link-out: an image in SSO mode asks first; cancelled, nothing opens; confirmed, a token is
     *  fetched from the group's SSO host and the browser gets the SSO address with it. */
    @Test
    @SuppressWarnings("unchecked")
    public void ssoImageOpensTheBrowserWithAToken() throws Exception {
        Device device = Device.loggedIn("park@example.com", "park1234!");
        try {
            answer(device, certificationWeb(open(device, "1961")), "touchclass://cert?status=success");
            WebView page = ViewerSteps.pageWith(device, "학습 전에 본인 확인을 마칩니다.");
            String image = TCURL.getDomain() + "/img/viewer_sso.png";
            String screen = ViewerSteps.bridge(device, page, "callselectionImageClick", image, "963");
            assertTrue(screen, screen.contains("이름 정보가 없습니다. 계속하시겠습니까?"));
            device.step("click cancel_button");
            assertNull(shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity());

            ViewerSteps.bridge(device, page, "callselectionImageClick", image, "963");
            device.find("ok_button").performClick();
            Intent browser = null;
            for (int i = 0; i < 500 && browser == null; i++) {
                shadowOf(Looper.getMainLooper()).idle();
                browser = shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity();
                Thread.sleep(10);
            }
            assertNotNull(browser);
            assertEquals(Intent.ACTION_VIEW, browser.getAction());
            String link = browser.getDataString();
            assertTrue(link, link.startsWith(TCURL.getDomain() + "/sso/login?tokenkey=sso-"));
            Map<String, Object> tokens = (Map<String, Object>) StubServer.data().get("ssoTokens");
            assertEquals("park@example.com", tokens.get(link.substring(link.indexOf("tokenkey=") + 9)));
            device.settle();
        } finally {
            device.stop();
        }
    }

    /** The rules of CsT_Cert_Page ("all", or curriculum-page pairs where page "0" means once per curriculum and "all"
     *  every page), checked in the order the viewer applies them. */
    @Test
    public void certificationRulesByCurriculumAndPage() {
        TCViewerActivity viewer = Robolectric.buildActivity(TCViewerActivity.class).get();
        assertFalse(viewer.isExtenalCertification("1", "1"));
        viewer.setExtenalCertificationData("1-0, 1-2, 2-all, 3-2");
        assertTrue(viewer.isExtenalCertification("1", "3"));
        // once: not again in curriculum 1, not even on its listed page 2
        assertFalse(viewer.isExtenalCertification("1", "1"));
        assertFalse(viewer.isExtenalCertification("1", "2"));
        assertTrue(viewer.isExtenalCertification("2", "7"));
        assertTrue(viewer.isExtenalCertification("3", "2"));
        assertFalse(viewer.isExtenalCertification("3", "1"));
        assertFalse(viewer.isExtenalCertification("4", "2"));
        // the viewer's data loaded again: the once rule is due again
        viewer.setExtenalCertificationData("1-0, 1-2, 2-all, 3-2");
        assertTrue(viewer.isExtenalCertification("1", "1"));
        viewer.setExtenalCertificationData("all");
        assertTrue(viewer.isExtenalCertification("4", "9"));
    }

    /** Opens curriculum ccId of course 196 in the viewer, as the my-course curriculum list starts it. */
    private static Activity open(Device device, String ccId) throws Exception {
        ViewerSteps.open(device, "Mb_Mail", "park@example.com", "CsT_Id", "196", "Cc_Id", ccId);
        assertTrue(device.top() instanceof TCViewerActivity);
        return device.top();
    }

    /** The certification page's WebView over the viewer, or null when none shows. */
    private static WebView certificationWeb(Activity activity) {
        View overlay = find(activity.getWindow().getDecorView());
        return overlay == null ? null : (WebView) overlay.findViewById(R.id.notic_desc_web);
    }

    private static View find(View view) {
        if (view instanceof ExternalCertificationView) return view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i));
                if (found != null) return found;
            }
        }
        return null;
    }

    /** The certification page navigating to its answer, as the WebView hands the app's client a new address. */
    private static void answer(Device device, WebView web, String url) throws Exception {
        if (!shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, url)) web.loadUrl(url);
        device.settle();
    }
}
