/*
 * Walks the sign-up form from the login screen, checking each validation alert in turn, then the
 * member row StubServer creates and where the app goes after success. Each failing case leaves one
 * field wrong. The row is checked absent before the last consent, so a refused submit is shown to
 * create nothing.
 */
package com.peldavo.touchclass;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.View;

import com.peldavo.touchclass.stub.device.Device;
import com.peldavo.touchclass.stub.server.StubServer;

import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Sign-up. The flavor hides its button on the login screen; the button still starts the screen when tapped. */
@RunWith(RobolectricTestRunner.class)
public class TCSignUpActivityTest {

    /**
     * Scans the members table for an exact Mb_Mail match and returns the live row, or null when
     * none matches. The list cast is unchecked.
     */
    @SuppressWarnings("unchecked")
    private static Map<String, Object> member(String mail) {
        for (Map<String, Object> m : (List<Map<String, Object>>) StubServer.data().get("members")) if (mail.equals(m.get("Mb_Mail"))) return m;
        return null;
    }

    @Test
    public void aNewMemberSignsUpIntoTheFixedGroupAndIsLoggedIn() throws Exception {
        Device device = Device.start();
        try {
            device.step("click close_button");
            assertEquals(View.GONE, device.find("signup_button").getVisibility());
            device.step("click signup_button");
            assertTrue(device.top() instanceof TCSignUpActivity);

            device.step("type email_edit hong@example");
            assertTrue(device.step("click email_check_button").contains("이메일 형식이 올바르지 않습니다."));
            device.step("click ok_button");
            // The seed address passes the format check but is reported as already taken in the
            // email_desc text, not in an alert, which is why no ok_button step follows.
            device.step("type email_edit hong@example.com");
            assertTrue(device.step("click email_check_button").contains("[email_desc] 이미 가입된 이메일입니다."));
            device.step("type email_edit new@example.com");
            assertTrue(device.step("click email_check_button").contains("사용할 수 있는 이메일입니다."));

            // A single-character name must be refused with the name prompt; 신규회원 then passes.
            device.step("type first_name_edit 신");
            assertTrue(device.step("click confirm_button").contains("이름을 입력해 주세요."));
            device.step("click ok_button");
            device.step("type first_name_edit 신규회원");
            device.step("type password_edit newpass1!");
            device.step("type confirm_password_edit newpass1!");
            // Only the use-terms box is ticked, so the alert must ask for the privacy-policy
            // consent.
            device.step("click use_term_checkbox_text");
            assertTrue(device.step("click confirm_button").contains("개인정보 처리방침에 동의해 주세요."));
            device.step("click ok_button");
            assertNull(member("new@example.com"));
            device.step("click privacy_term_checkbox_text");
            assertTrue(device.step("click confirm_button").contains("신규회원 님, 환영합니다."));
            Map<String, Object> created = member("new@example.com");
            assertEquals("newpass1!", created.get("password"));
            // The groups map keys the company id kb to group 3.
            assertEquals("3", ((Map<?, ?>) created.get("groups")).get("kb"));

            // "login" goes back to the login screen, which logs the new member in: the group still has to approve
            device.step("click ok_button");
            assertTrue(device.top() instanceof TCLoginActivity);
            // This ok_button belongs to the login screen's own dialog. Pending group approval
            // routes to TCGroupStatusChangeActivity with the waiting text, not to the course home.
            String screen = device.step("click ok_button");
            assertTrue(screen, device.top() instanceof TCGroupStatusChangeActivity);
            assertTrue(screen, screen.contains("가입 승인 대기"));
        } finally {
            device.stop();
        }
    }
}
