/*
 * Drives the password-reset screen through the Device stub against the tables StubServer holds,
 * checking both what the screen shows and what the server rows hold after each tap. The first test
 * walks the mailed-code flow from an empty address, through an unknown one and a wrong code, to
 * the real code, and then logs in with the new password. The second counts taps on the hidden
 * button that opens the develop panel, and then checks what TCURL reports after each of the
 * panel's two save buttons.
 */
package com.peldavo.touchclass;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;

import com.peldavo.touchclass.stub.device.Device;
import com.peldavo.touchclass.stub.server.StubServer;
import com.peldavo.touchclass.util.TCURL;

import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Password reset by a mailed code, and the hidden develop-domain panel of the same screen. */
@RunWith(RobolectricTestRunner.class)
public class TCResetPasswordActivityTest {

    /**
     * Casts the named StubServer table to a list of row maps. A value that is not a List fails at
     * the cast, but wrong row types only fail when a row is read.
     */
    @SuppressWarnings("unchecked")
    private static List<Map<String, Object>> table(String name) {
        return (List<Map<String, Object>>) StubServer.data().get(name);
    }

    /**
     * Scans the members table for an exact Mb_Mail match and returns the first hit, or null when
     * none matches. Because it returns the live row, the test sees the password change the server
     * makes.
     */
    private static Map<String, Object> member(String mail) {
        for (Map<String, Object> m : table("members")) if (mail.equals(m.get("Mb_Mail"))) return m;
        return null;
    }

    @Test
    public void theMailedCodeSetsANewPassword() throws Exception {
        Device device = Device.start();
        try {
            device.step("click close_button");
            device.step("click password_description");
            assertTrue(device.top() instanceof TCResetPasswordActivity);
            // With the email field still empty, the tap must bring up the check-your-email prompt.
            // ok_button closes each such alert so that the next step acts on the screen beneath
            // it.
            assertTrue(device.step("click email_button").contains("이메일을 확인해 주세요."));
            device.step("click ok_button");
            device.step("type email_edit nobody@example.com");
            assertTrue(device.step("click email_button").contains("등록되지 않은 이메일입니다."));
            device.step("click ok_button");

            // A registered address, once its alert is closed, must reveal certification_layout.
            // The code is read from the first mailbox row, so this relies on the mailbox holding
            // no earlier entry.
            device.step("type email_edit hong@example.com");
            device.step("click email_button");
            device.step("click ok_button");
            assertEquals(View.VISIBLE, device.find("certification_layout").getVisibility());
            String code = (String) table("mailbox").get(0).get("Auth_Key");

            // A made-up code must be refused, and the member row must keep its seed password
            // test1234!.
            device.step("type certification_edit 000000");
            device.step("type password_edit newpass1!");
            device.step("type password_confirm_edit newpass1!");
            assertTrue(device.step("click email_button").contains("인증번호가 올바르지 않습니다."));
            device.step("click ok_button");
            assertEquals("test1234!", member("hong@example.com").get("password"));

            // Only the certification field is retyped; both password fields keep their earlier
            // text, so the same email_button tap now succeeds and the row's password changes.
            device.step("type certification_edit " + code);
            assertTrue(device.step("click email_button").contains("비밀번호가 변경되었습니다."));
            assertEquals("newpass1!", member("hong@example.com").get("password"));
            device.step("click ok_button");
            assertTrue(device.top() instanceof TCLoginActivity);

            // Reaching TCCourseActivity with the new password shows that the login check reads the
            // changed row.
            device.step("type email_edit hong@example.com");
            device.step("type password_edit newpass1!");
            device.step("click login_button");
            device.step("click ok_button");
            assertTrue(device.top() instanceof TCCourseActivity);
        } finally {
            device.stop();
        }
    }

    @Test
    public void sixTapsOpenTheDevelopPanelWhichWritesTheSettings() throws Exception {
        Device device = Device.start();
        try {
            device.step("click close_button");
            device.step("click password_description");
            // Five taps leave the panel GONE and the sixth shows it, which pins the tap threshold
            // exactly.
            for (int i = 0; i < 5; i++) device.step("click app_mode_changeview_show_button");
            assertEquals(View.GONE, device.find("develop_setting_layout").getVisibility());
            String screen = device.step("click app_mode_changeview_show_button");
            assertEquals(View.VISIBLE, device.find("develop_setting_layout").getVisibility());
            // the panel shows the stored settings
            assertTrue(screen, screen.contains("[domain_edit] " + StubServer.baseUrl()));
            assertTrue(screen, screen.contains("[cp_id_edit] kb"));

            device.step("type domain_edit dev-api.example");
            device.step("type cp_domain_edit http://127.0.0.1:1");
            device.step("type cp_id_edit sales");
            device.step("click save_setting_button");
            TCURL url = TCURL.getInst();
            assertEquals("dev-api.example", url.getDevelopDomain().replace("https://", ""));
            assertEquals("sales", url.getDevelopCpId());
            assertEquals("https://dev-api.example", TCURL.getDomain());
            assertEquals("http://127.0.0.1:1", TCURL.getCpDomain());

            // After this button the domain still reads as the typed host, but the cp domain and cp
            // id change from the typed values to dev-cp.example and dev.
            device.step("click dev_save_setting_button");
            assertEquals("https://dev-api.example", TCURL.getDomain());
            assertEquals("https://dev-cp.example", TCURL.getCpDomain());
            assertEquals("dev", url.getDevelopCpId());
            assertTrue(url.isDevelopDomain());
            assertTrue(url.isCapture());
        } finally {
            device.stop();
        }
    }
}
