/*
 * Walks from settings into the group withdrawal screen on a logged-in stub device. It checks that
 * the button is refused until the agreement box is ticked, that confirming sets the member's
 * withdrawn field at the stub server, and that a later login meets the disabled-account message.
 * member reads the member row by mail from the server data on every call, so each assertion sees
 * the current state.
 */
package com.peldavo.touchclass;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.peldavo.touchclass.stub.device.Device;
import com.peldavo.touchclass.stub.server.StubServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;
import java.util.Map;

/** Withdraw from the group; afterwards the login is refused. */
@RunWith(RobolectricTestRunner.class)
public class TCWithdrawActivityTest {

    @Test
    public void withdrawNeedsTheAgreementAndThenTheLoginIsRefused() throws Exception {
        Device device = Device.loggedIn("hong@example.com", "test1234!");
        try {
            device.step("click setting_button");
            String screen = device.step("click setting_withdraw");
            assertTrue(device.top() instanceof TCWithdrawActivity);
            assertTrue(screen.contains("[group_name_text] 터치클래스 학습그룹"));

            assertTrue(device.step("click withdraw_button").contains("그룹 탈퇴에 동의해 주세요."));
            device.step("click ok_button");
            // The refused attempt leaves the withdrawn field unset, so it reads null rather than a
            // value.
            assertEquals(null, member().get("withdrawn"));

            device.step("click withdraw_checkbox");
            assertTrue(device.step("click withdraw_button").contains("터치클래스 학습그룹 그룹에서 탈퇴하시겠습니까?"));
            assertTrue(device.step("click ok_button").contains("터치클래스 학습그룹 그룹에서 탈퇴했습니다."));
            // The server stores the flag as the string "1".
            assertEquals("1", member().get("withdrawn"));

            // back at the login, which logs in with the saved account and is refused
            device.step("click ok_button");
            assertTrue(device.top() instanceof TCLoginActivity);
            // The account is typed in by hand only when the form is up with no dialog over it.
            // Either way, a dialog with an ok button follows.
            if (device.find("login_button") != null && device.dialog() == null) {
                device.step("type email_edit hong@example.com");
                device.step("type password_edit test1234!");
                device.step("click login_button");
            }
            assertTrue(device.step("click ok_button").contains("사용이 중지된 계정입니다."));
            assertTrue(device.top() instanceof TCLoginActivity);
        } finally {
            device.stop();
        }
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> member() {
        for (Map<String, Object> m : (List<Map<String, Object>>) StubServer.data().get("members")) {
            if ("hong@example.com".equals(m.get("Mb_Mail"))) return m;
        }
        // An AssertionError turns a missing member into a test failure instead of a null.
        throw new AssertionError("no member");
    }
}
