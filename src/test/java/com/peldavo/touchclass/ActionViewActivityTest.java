/*
 * Sends browser-style VIEW intents carrying touchclass links to ActionViewActivity while the stub
 * Device and StubServer stand in for phone and server. After each link the test inspects the top
 * activity, the screen text, the session, the stored preferences and the server-side data. The SSO
 * test logs in with a one-time token and then checks that reusing the token fails. The other test
 * starts logged in and covers the query and Base64 JSON forms of the open link, a link for another
 * account that is first declined and then accepted, and a link with no parameters that logs out.
 */
package com.peldavo.touchclass;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Base64;

import com.peldavo.touchclass.api.TCSession;
import com.peldavo.touchclass.stub.device.Device;
import com.peldavo.touchclass.stub.server.StubServer;
import com.peldavo.touchclass.util.TCPreferences;

import java.nio.charset.StandardCharsets;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Links a browser opens (scheme touchclass, hosts open and sso) and the SSO token login they lead to. */
@RunWith(RobolectricTestRunner.class)
public class ActionViewActivityTest {

    /** The VIEW intent a browser sends for the link, as the system delivers it to the manifest's ActionViewActivity. */
    private static String open(Device device, String link) throws Exception {
        // Adds the BROWSABLE category as a browser would, runs the activity through setup, and
        // settles the device so any screens it starts come up. It returns the device's screen
        // text, in which the tests look for expected messages.
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(link));
        intent.addCategory(Intent.CATEGORY_BROWSABLE);
        Robolectric.buildActivity(ActionViewActivity.class, intent).setup();
        device.settle();
        return device.screen(link);
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> ssoTokens() {
        // The stub server keeps the SSO tokens it still accepts in this map.
        return (Map<String, Object>) StubServer.data().get("ssoTokens");
    }

    @Test
    public void ssoLinkLogsInWithItsToken() throws Exception {
        Device device = Device.start();
        try {
            // close_button is clicked first, before the link is opened.
            device.step("click close_button");
            open(device, "touchclass://sso?cp_id=kb&tokenkey=sso-token-hong");
            assertTrue(device.top() instanceof TCCourseActivity);
            Bundle push = device.top().getIntent().getBundleExtra("push_bundle");
            // The course screen is reached with a push_bundle whose Type is "SSO".
            assertEquals("SSO", push.getString("Type"));
            assertEquals("hong@example.com", TCSession.getInst().getEmail());
            assertEquals("hong@example.com", TCPreferences.getInstance().getStringPreferences("security_email", ""));
            assertTrue(TCPreferences.getInstance().isLogin());
            // The server drops the token once it has been used, which is why the second try below
            // fails.
            assertFalse(ssoTokens().containsKey("sso-token-hong"));

            // a token used once is refused
            String screen = open(device, "touchclass://sso?cp_id=kb&tokenkey=sso-token-hong");
            // The reused token ends on the login screen with an error message, and the app is no
            // longer logged in.
            assertTrue(device.top() instanceof TCLoginActivity);
            assertTrue(screen, screen.contains("로그인 정보가 올바르지 않습니다."));
            assertFalse(TCPreferences.getInstance().isLogin());
        } finally {
            device.stop();
        }
    }

    @Test
    public void openLinksCarryTheCourseAndTheAccountAndAnEmptyOneLogsOut() throws Exception {
        Device device = Device.loggedIn("hong@example.com", "test1234!");
        try {
            // the query form: parameters renamed, URL-decoded; the course home opens the course
            open(device, "touchclass://open?cp_id=kb&user_id=hong%40example.com&course_id=101");
            assertTrue(device.top() instanceof TCMyCourseDetailActivity);
            assertEquals("101", ((Map<?, ?>) device.top().getIntent().getSerializableExtra("coursedata")).get("CsT_Id"));
            // The link's user matches the account already logged in, so the stored email is
            // unchanged.
            assertEquals("hong@example.com", TCPreferences.getInstance().getStringPreferences("security_email", ""));

            // the Base64 JSON form gives the same map
            String json = "{\"Cp_Id\":\"kb\",\"Mb_Mail\":\"hong@example.com\",\"CsT_Id\":\"102\"}";
            // NO_WRAP keeps the Base64 text on one line, so no line break ends up in the link's
            // query.
            open(device, "touchclass://open/?p=" + Base64.encodeToString(json.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP));
            assertTrue(device.top() instanceof TCMyCourseDetailActivity);
            assertEquals("102", ((Map<?, ?>) device.top().getIntent().getSerializableExtra("coursedata")).get("CsT_Id"));

            // another account's link asks first; keeping the current one drops the link's data
            String screen = open(device, "touchclass://open?cp_id=kb&user_id=kim%40example.com&course_id=C1");
            assertTrue(screen, screen.contains("다른 이메일 계정으로 로그인되어 있습니다."));
            // Declining keeps the current account and lands on its course home.
            device.step("click cancel_button");
            assertTrue(device.top() instanceof TCCourseActivity);
            assertEquals("hong@example.com", TCPreferences.getInstance().getStringPreferences("security_email", ""));

            // another member's link, confirmed: not the old member's home, but the login screen's own auto-login
            json = "{\"Cp_Id\":\"kb\",\"Mb_Mail\":\"park@example.com\",\"Mb_Pw\":\"park1234!\"}";
            screen = open(device, "touchclass://open/?p=" + Base64.encodeToString(json.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP));
            // ok_button on the account prompt accepts the switch, and the login screen then signs
            // in with the mail and password from the link.
            device.step("click ok_button");
            assertTrue(device.top() instanceof TCLoginActivity);
            device.step("click ok_button");                                       // the mobile-data warning
            assertTrue(device.top() instanceof TCCourseActivity);
            assertEquals("park@example.com", TCSession.getInst().getEmail());

            // a link without parameters while logged in ends the session at the server and shows the login screen
            String session = TCSession.getInst().getAuthUuid();
            open(device, "touchclass://open");
            assertTrue(device.top() instanceof TCLoginActivity);
            // The "\\A" delimiter makes next() return the whole reply; an errNum of "9999" for the
            // old id shows the server has ended that session.
            try (java.util.Scanner answer = new java.util.Scanner(new java.net.URL(StubServer.baseUrl() + "/member/data?oAuth_Uuid=" + session).openStream())) {
                assertTrue(answer.useDelimiter("\\A").next().contains("\"errNum\":\"9999\""));
            }
            assertFalse(TCPreferences.getInstance().isLogin());
            // Passing null as the default means the empty string must really have been stored, not
            // simply be missing.
            assertEquals("", TCPreferences.getInstance().getStringPreferences("security_email", null));
            @SuppressWarnings("unchecked")
            java.util.List<Map<String, Object>> logouts = (java.util.List<Map<String, Object>>) StubServer.data().get("logouts");
            // Exactly one logout reaches the server, and it carries the device type "Android".
            assertEquals(1, logouts.size());
            assertEquals("Android", logouts.get(0).get("Dc_Type"));
        } finally {
            device.stop();
        }
    }
}
