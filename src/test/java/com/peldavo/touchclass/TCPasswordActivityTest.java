/*
 * Changes the password from the settings screen, covering the phone's own checks, a wrong current
 * password the server turns down, a successful change, and the login that follows. Each message is
 * dismissed with ok_button before the next input. Typed fields keep their text between attempts,
 * so later steps retype only the fields that change. After logging out, the old password must fail
 * and the new one must reach the course home.
 */
package com.peldavo.touchclass;

import static org.junit.Assert.assertTrue;

import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.widget.Button;

import com.peldavo.touchclass.stub.device.Device;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Change the password from the settings; the next login takes the new one only. */
@RunWith(RobolectricTestRunner.class)
public class TCPasswordActivityTest {

    @Test
    public void theServerChecksTheCurrentOneAndTheNextLoginTakesTheNewOne() throws Exception {
        Device device = Device.loggedIn("hong@example.com", "test1234!");
        try {
            device.step("click setting_button");
            device.step("click setting_password");
            assertTrue(device.top() instanceof TCPasswordActivity);

            // checked on the phone: empty current password, confirmation that differs
            assertTrue(device.step("click ok_button").contains("현재 비밀번호를 입력해 주세요."));
            device.step("click ok_button");
            device.step("type password_edit test1234!");
            // the not yet usable 확인 is black text on a light ground (it was on a near-black fill)
            Button ok = (Button) device.find("ok_button");
            // The button's ground is read as the fill color of its GradientDrawable. This cast
            // fails if the background is some other drawable type.
            int ground = ((GradientDrawable) ok.getBackground()).getColor().getDefaultColor();
            int text = ok.getCurrentTextColor();
            // The sum of channel differences measures contrast. Black text on a ground of 0xEE in
            // each channel gives 3×238 = 714 and passes, while a fill of 0x20 in each gives 96 and
            // fails.
            assertTrue(Math.abs(Color.red(ground) - Color.red(text)) + Math.abs(Color.green(ground) - Color.green(text))
                    + Math.abs(Color.blue(ground) - Color.blue(text)) > 255);
            device.step("type password_change_edit newpass12!");
            device.step("type password_change_confirm_edit newpass99!");
            assertTrue(device.step("click ok_button").contains("비밀번호가 일치하지 않습니다."));
            device.step("click ok_button");

            // checked by the server: a wrong current password
            device.step("type password_edit wrongpw1!");
            // The confirmation is retyped to match the new password so the phone's check passes
            // and the request reaches the server. The new password field still holds the earlier
            // text.
            device.step("type password_change_confirm_edit newpass12!");
            String screen = device.step("click ok_button");
            assertTrue(screen.contains("[dialog_title] 알림"));
            assertTrue(screen.contains("비밀번호가 일치하지 않습니다."));
            device.step("click ok_button");

            // Only the current password changes. The new pair typed before still matches.
            device.step("type password_edit test1234!");
            assertTrue(device.step("click ok_button").contains("비밀번호가 변경되었습니다."));
            device.step("click ok_button");

            // Screens are closed until settings is on top, so the logout entry can be reached.
            TCInformationPagesTest.closeUntil(device, TCSettingActivity.class);
            device.step("click setting_logout");
            device.step("click ok_button");
            assertTrue(device.top() instanceof TCLoginActivity);

            device.step("type email_edit hong@example.com");
            device.step("type password_edit test1234!");
            device.step("click login_button");
            // The old password is refused at login, and cancel keeps the login screen open for a
            // second try.
            assertTrue(device.step("click ok_button").contains("비밀번호가 일치하지 않습니다."));
            device.step("click cancel_button");
            device.step("type password_edit newpass12!");
            device.step("click login_button");
            device.step("click ok_button");
            assertTrue(device.top() instanceof TCCourseActivity);
        } finally {
            device.stop();
        }
    }
}
