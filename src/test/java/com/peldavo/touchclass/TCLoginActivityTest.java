/*
 * Exercises the login flow against the stub server's member list: first-run coach marks, field
 * checks, saved accounts with auto-login behind the mobile-data warning, and the password-change
 * screen that either blocks the user or only suggests a change. member looks a member up in the
 * server data so tests can read or change the stored password fields. checkPasswordView and type
 * reach the fields of the change screen directly. Every device is stopped in a finally block, and
 * preferences written on one start are read by the next start in the same test.
 */
package com.peldavo.touchclass;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewParent;
import android.widget.EditText;

import androidx.viewpager.widget.ViewPager;

import com.peldavo.touchclass.lib.indicator.CirclePageIndicator;
import com.peldavo.touchclass.stub.device.Device;
import com.peldavo.touchclass.stub.server.StubServer;
import com.peldavo.touchclass.util.TCPreferences;

import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Coach marks, e-mail/password login with auto-login and the mobile-data warning, forced password change. */
@RunWith(RobolectricTestRunner.class)
public class TCLoginActivityTest {

    @SuppressWarnings("unchecked")
    private static Map<String, Object> member(String mail) {
        // Scans the members list by the Mb_Mail field and returns the live map, so edits to it
        // change what the server holds; returns null when no member has that address.
        for (Map<String, Object> m : (List<Map<String, Object>>) StubServer.data().get("members")) if (mail.equals(m.get("Mb_Mail"))) return m;
        return null;
    }

    @Test
    public void coachMarksShowOnFirstRunOnly() throws Exception {
        Device device = Device.start();
        try {
            View close = device.find("close_button");
            ViewParent parent = close.getParent();
            while (!(parent instanceof CoachMarkView)) parent = parent.getParent();
            CoachMarkView coach = (CoachMarkView) parent;
            ViewPager pager = (ViewPager) coach.findViewById(R.id.view_pager);
            assertTrue(coach.findViewById(R.id.indicator) instanceof CirclePageIndicator);
            // The pager holds one page per coach-mark image of the flavor.
            assertEquals(TCFlavor.FLAVOR_COCHMARK_IMAGES.length, pager.getAdapter().getCount());
            assertTrue(device.screen("").contains("건너뛰기"));
            // Jumping to the last page should swap the skip label for the start label.
            pager.setCurrentItem(pager.getAdapter().getCount() - 1);
            assertTrue(device.step("wait 100").contains("시작하기"));

            String screen = device.step("click close_button");
            // Closing the coach marks stores the first-run flag as false; because the default
            // passed is true, reading false shows it was written.
            assertFalse(TCPreferences.getInstance().getBoolPreferences("coachmark_id", true));
            assertTrue(screen, screen.contains("login_button"));
        } finally {
            device.stop();
        }
        // A second start finds the flag cleared and goes straight to login, with no coach-mark
        // pager.
        device = Device.start();
        try {
            assertTrue(device.top() instanceof TCLoginActivity);
            assertNull(device.find("view_pager"));
        } finally {
            device.stop();
        }
    }

    @Test
    public void loginSavesTheAccountAndTheNextStartLogsInByItself() throws Exception {
        Device device = Device.loggedIn("hong@example.com", "test1234!");
        try {
            assertTrue(device.top() instanceof TCCourseActivity);
            TCPreferences pref = TCPreferences.getInstance();
            assertTrue(pref.isLogin());
            // Both the address and the password are stored, and the next start resends them.
            assertEquals("hong@example.com", pref.getStringPreferences("security_email", ""));
            assertEquals("test1234!", pref.getStringPreferences("security_password", ""));
        } finally {
            device.stop();
        }
        // auto-login: the saved account is sent again after the mobile-data warning
        device = Device.start();
        try {
            String screen = device.screen("start");
            // The auto-login asks about mobile data first; only OK resends the saved account.
            assertTrue(screen, screen.contains("모바일 데이터로 연결되어 있습니다"));
            device.step("click ok_button");
            assertTrue(device.top() instanceof TCCourseActivity);
        } finally {
            device.stop();
        }
        // declining the warning of an auto-login closes the app
        device = Device.start();
        try {
            device.step("click cancel_button");
            assertTrue(device.closed());
        } finally {
            device.stop();
        }
    }

    @Test
    public void emptyFieldsAndAWrongPasswordAreRefused() throws Exception {
        Device device = Device.start();
        try {
            // A fresh start shows the coach marks, so they are closed first to reach the login
            // form.
            device.step("click close_button");
            // With both fields empty, the email check comes first.
            assertTrue(device.step("click login_button").contains("이메일을 확인해 주세요."));
            device.step("click ok_button");
            device.step("type email_edit hong@example.com");
            // A two-character password fails the local check before anything is sent.
            device.step("type password_edit 12");
            assertTrue(device.step("click login_button").contains("비밀번호를 확인해 주세요."));
            device.step("click ok_button");
            device.step("type password_edit wrong");
            device.step("click login_button");
            // declining the mobile-data warning of a typed login keeps the login screen
            device.step("click cancel_button");
            // Cancelling leaves no dialog open and makes no login attempt.
            assertNull(device.dialog());
            device.step("click login_button");
            // This time OK on the warning sends the login, and the server refuses the password
            // with a retry dialog.
            String screen = device.step("click ok_button");
            assertTrue(screen, screen.contains("비밀번호가 일치하지 않습니다."));
            assertTrue(screen, screen.contains("다시 시도"));
            assertFalse(TCPreferences.getInstance().isLogin());
            device.step("click cancel_button");
            // Cancelling the retry dialog keeps the login screen on top.
            assertTrue(device.top() instanceof TCLoginActivity);
        } finally {
            device.stop();
        }
    }

    private static CheckPasswordView checkPasswordView(Device device) {
        // password_desc2 serves only as a child from which to find the enclosing
        // CheckPasswordView.
        ViewParent parent = device.find("password_desc2").getParent();
        while (!(parent instanceof CheckPasswordView)) parent = parent.getParent();
        return (CheckPasswordView) parent;
    }

    /**
     * Sets the text directly on the EditText found under the given view, so the lookup stays
     * inside the password-change screen.
     */
    private static void type(View view, int id, String text) {
        ((EditText) view.findViewById(id)).setText(text);
    }

    @Test
    public void aPasswordMarkedForChangeMustBeChangedBeforeTheCourses() throws Exception {
        Device device = Device.loggedIn("kim@example.com", "kim5678!");
        try {
            // This member is marked for a password change, so login stops on the login screen with
            // the change view instead of opening the courses.
            assertTrue(device.top() instanceof TCLoginActivity);
            CheckPasswordView view = checkPasswordView(device);
            // The skip button is hidden because a password marked for change cannot be kept.
            assertEquals(View.GONE, view.findViewById(R.id.next_save_button).getVisibility());
            assertTrue(device.step("click save_button").contains("현재 비밀번호를 입력해 주세요."));
            device.step("click ok_button");
            type(view, R.id.password_edit, "kim5678!");
            type(view, R.id.password_change_edit, "abc");
            type(view, R.id.password_change_confirm_edit, "abc");
            // "abc" is the same in both new fields but fails the format rule.
            assertTrue(device.step("click save_button").contains("비밀번호 형식이 올바르지 않습니다."));
            device.step("click ok_button");
            type(view, R.id.password_change_edit, "newpass12!");
            type(view, R.id.password_change_confirm_edit, "newpass12?");
            // The new and confirm fields differ only in their last character.
            assertTrue(device.step("click save_button").contains("비밀번호가 일치하지 않습니다."));
            device.step("click ok_button");
            type(view, R.id.password_edit, "wrong999!");
            type(view, R.id.password_change_confirm_edit, "newpass12!");
            // Now the new fields match but the current password is wrong; the refusal shows the
            // same mismatch text, and the stored password stays unchanged, as checked below.
            assertTrue(device.step("click save_button").contains("비밀번호가 일치하지 않습니다."));
            device.step("click ok_button");
            assertEquals("kim5678!", member("kim@example.com").get("password"));

            type(view, R.id.password_edit, "kim5678!");
            device.step("click save_button");
            // With the right current password, the server stores the new one and clears the change
            // flag to "0", and the app replaces its saved password.
            assertEquals("newpass12!", member("kim@example.com").get("password"));
            assertEquals("0", member("kim@example.com").get("is_Changed_Pw"));
            assertEquals("newpass12!", TCPreferences.getInstance().getStringPreferences("security_password", ""));
            device.step("click ok_button");
            assertTrue(device.top() instanceof TCCourseActivity);
        } finally {
            device.stop();
        }
    }

    @Test
    public void aPasswordOlderThanSixMonthsMayBeKept() throws Exception {
        StubServer.start();
        // The server is started first so that the member exists; its last change date is then set
        // far enough back to count as older than six months.
        member("hong@example.com").put("Last_Pw_Date", "2026-01-02 10:00:00");
        Device device = Device.loggedIn("hong@example.com", "test1234!");
        try {
            String screen = device.screen("");
            assertTrue(screen, screen.contains("오랫동안"));
            // Unlike a password marked for change, an old one shows the button for keeping it for
            // now.
            assertEquals(View.VISIBLE, device.find("next_save_button").getVisibility());
            device.step("click next_save_button");
            assertTrue(device.top() instanceof TCCourseActivity);
            // kept: the same password is sent as the new one, which renews its date
            assertEquals("test1234!", member("hong@example.com").get("password"));
            assertFalse("2026-01-02 10:00:00".equals(member("hong@example.com").get("Last_Pw_Date")));
        } finally {
            device.stop();
        }
    }
}
