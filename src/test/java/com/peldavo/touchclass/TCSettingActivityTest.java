/*
 * Logs in as hong, opens the settings screen from the course home and walks its controls in one
 * pass, checking the screen text and the values TCPreferences holds after each tap. Logout comes
 * last because it ends on the login screen.
 */
package com.peldavo.touchclass;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import com.peldavo.touchclass.stub.device.Device;
import com.peldavo.touchclass.util.TCPreferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The settings screen from the course home. */
@RunWith(RobolectricTestRunner.class)
public class TCSettingActivityTest {

    @Test
    public void togglesDeveloperInfoStickersVersionAndLogout() throws Exception {
        Device device = Device.loggedIn("hong@example.com", "test1234!");
        try {
            String screen = device.step("click setting_button");
            assertTrue(device.top() instanceof TCSettingActivity);
            assertTrue(screen.contains("[cp_name_textview] 터치클래스 학습그룹"));
            // The version label is compared with a fixed string, so this fails whenever the app's
            // version name changes.
            assertEquals("1.0.15", ((TextView) device.find("version")).getText().toString());

            // both switches start on and each tap flips the saved value
            assertTrue(device.find("setting_lte_button").isSelected());
            device.step("click setting_lte_button");
            assertFalse(device.find("setting_lte_button").isSelected());
            // Each default passed to getBoolPreferences is the opposite of the expected value, so
            // the asserts prove a value was written and not just that the key is absent.
            assertFalse(TCPreferences.getInstance().getBoolPreferences("lte_network", true));
            // Only the stored value is checked for course_button: two taps must store false and
            // then true.
            device.step("click course_button");
            assertFalse(TCPreferences.getInstance().getBoolPreferences("show_end_course", true));
            device.step("click course_button");
            assertTrue(TCPreferences.getInstance().getBoolPreferences("show_end_course", false));

            // the developer info shows on the sixth tap of the version, not before
            for (int i = 0; i < 5; i++) assertFalse(device.step("click dev_button").contains("auth :"));
            // The sixth tap opens a dialog with hong's mail and an auth line; ok_button closes it
            // before the sticker step.
            screen = device.step("click dev_button");
            assertTrue(screen.contains("hong@example.com"));
            assertTrue(screen.contains("auth :"));
            device.step("click ok_button");

            // Sticker deletion goes through two dialogs, a confirm question and then a done
            // notice, and each is closed with ok_button.
            screen = device.step("click sticker_delete");
            assertTrue(screen.contains("내려받은 스티커를 삭제하시겠습니까?"));
            assertTrue(device.step("click ok_button").contains("스티커를 삭제했습니다."));
            device.step("click ok_button");

            // logout asks first; cancel keeps the session
            device.step("click setting_logout");
            device.step("click cancel_button");
            assertTrue(device.top() instanceof TCSettingActivity);
            device.step("click setting_logout");
            device.step("click ok_button");
            assertTrue(device.top() instanceof TCLoginActivity);
            // isLogin being false after the confirmed logout shows that the stored session is
            // cleared, and not only the screen changed.
            assertFalse(TCPreferences.getInstance().isLogin());
        } finally {
            device.stop();
        }
    }
}
