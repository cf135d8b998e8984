/*
 * Checks the push settings screen against the stub server's config map for one member. Clicks on
 * the switches are checked right away in that map through config(), then read back by restarting
 * the activity and by opening it anew. A second test blocks notifications through the shadow
 * NotificationManager and checks that turning all pushes on then saves nothing.
 */
package com.peldavo.touchclass;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;

import androidx.test.platform.app.InstrumentationRegistry;

import com.peldavo.touchclass.stub.device.Device;
import com.peldavo.touchclass.stub.server.StubServer;

import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The push switches, read from the server and saved there. */
@RunWith(RobolectricTestRunner.class)
public class TCAlarmSettingActivityTest {

    /**
     * Scans the seeded members for this mail and returns its config map, or throws AssertionError
     * when there is none; it is called again after each click so each check reads the server's
     * current values.
     */
    @SuppressWarnings("unchecked")
    private static Map<String, Object> config() {
        for (Map<String, Object> m : (List<Map<String, Object>>) StubServer.data().get("members"))
            if ("hong@example.com".equals(m.get("Mb_Mail"))) return (Map<String, Object>) m.get("config");
        throw new AssertionError("no member");
    }

    @Test
    public void switchesAreSavedAtTheServerAndReadBackOnTheNextVisit() throws Exception {
        Device device = Device.loggedIn("hong@example.com", "test1234!");
        try {
            device.step("click setting_button");
            device.step("click setting_alarm");
            assertTrue(device.top() instanceof TCAlarmSettingActivity);
            // the seed has hashtag pushes off
            assertTrue(device.find("notice_setting_button").isSelected());
            assertFalse(device.find("hashtag_setting_button").isSelected());

            // Turning notice and comment off and hashtag on leaves "Notice,Comment" as the list of
            // pushes turned off, with Cf_NoticePush at "0" and Cf_HashtagPush at "1".
            device.step("click notice_setting_button");
            device.step("click comment_setting_button");
            device.step("click hashtag_setting_button");
            assertEquals("Notice,Comment", config().get("Cf_NoPushDetail"));
            assertEquals("0", config().get("Cf_NoticePush"));
            assertEquals("1", config().get("Cf_HashtagPush"));
            // back on this screen from another one, the switches show what was saved
            InstrumentationRegistry.getInstrumentation().callActivityOnRestart(device.top());
            assertFalse(device.find("notice_setting_button").isSelected());
            assertTrue(device.find("hashtag_setting_button").isSelected());

            // the next visit reads them back from the server
            while (device.top() instanceof TCAlarmSettingActivity) device.step("click left_button");
            device.step("click setting_alarm");
            assertFalse(device.find("notice_setting_button").isSelected());
            assertFalse(device.find("comment_setting_button").isSelected());
            assertTrue(device.find("hashtag_setting_button").isSelected());
            assertTrue(device.find("opinion_setting_button").isSelected());

            // all pushes off: the categories no longer take clicks
            device.step("click full_push_button");
            assertEquals("Notice,Comment,ALL", config().get("Cf_NoPushDetail"));
            assertFalse(device.find("full_push_button").isSelected());
            assertFalse(device.find("opinion_setting_button").isClickable());
        } finally {
            device.stop();
        }
    }

    /** With the phone's notifications blocked, turning all pushes on asks to open the app's notification settings
     *  and saves nothing. */
    @Test
    public void blockedNotificationsKeepAllPushesOff() throws Exception {
        Device device = Device.loggedIn("hong@example.com", "test1234!");
        try {
            NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
            // Blocks the app's notifications before the settings screen is opened, so it starts
            // with all pushes off.
            shadowOf(manager).setNotificationsEnabled(false);
            device.step("click setting_button");
            device.step("click setting_alarm");
            assertFalse(device.find("full_push_button").isSelected());
            // The value is kept from before the click so the check below can show that the refused
            // click sent nothing to the server.
            Object saved = config().get("Cf_NoPushDetail");

            String screen = device.step("click full_push_button");
            assertTrue(screen, screen.contains(RuntimeEnvironment.getApplication().getString(R.string.tc_alarm_error)));
            assertFalse(device.find("full_push_button").isSelected());
            assertEquals(saved, config().get("Cf_NoPushDetail"));
        } finally {
            device.stop();
        }
    }
}
