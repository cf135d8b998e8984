/*
 * Starts the app from the launcher with an edited version file and checks what the splash screen
 * does with it: release notes, stored switches, a server-maintenance stop, a forced update to the
 * market and an optional update prompt. Each block edits the map returned by versionFile before
 * Device.start, because the splash reads that file when it starts. Each block also stops its
 * device in a finally block. The seed is reloaded after every stop, so edits made for one start do
 * not carry into the next, while the repeat starts depend on what the app stored on an earlier
 * start.
 */
package com.peldavo.touchclass;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.peldavo.touchclass.stub.device.Device;
import com.peldavo.touchclass.stub.server.StubServer;
import com.peldavo.touchclass.util.TCDefine;
import com.peldavo.touchclass.util.TCPreferences;
import com.peldavo.touchclass.view.common.TCUpdateDailog;

import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The splash screen's version check, started from the launcher against the version file the server publishes. */
@RunWith(RobolectricTestRunner.class)
public class TCLoadingActivityTest {

    /** The version file of the next start (the server reloads its seed after each stop). */
    @SuppressWarnings("unchecked")
    private static Map<String, Object> versionFile() throws Exception {
        StubServer.start();
        // Returns the live map of the version file entry, so puts on it change what the server
        // serves on the next start.
        return (Map<String, Object>) ((Map<String, Object>) StubServer.data().get("files")).get("/app/version/android_kb_version.txt");
    }

    @Test
    public void releaseNotesShowOnceAndTheSwitchesAreStored() throws Exception {
        // The reload flag is a static field that outlives a device stop, so it is cleared before
        // each start that checks it.
        TCDefine.isCssReload = 0;
        Map<String, Object> version = versionFile();
        version.put("update_msg", "새 기능:\n학습 보고서");
        version.put("css", "3");
        version.put("send_log", "1");
        version.put("network_restriction_opinion", true);
        Device device = Device.start();
        try {
            assertTrue(device.dialog() instanceof TCUpdateDailog);
            String screen = device.screen("start");
            assertTrue(screen, screen.contains("1.0.15") && screen.contains("학습 보고서"));
            TCPreferences pref = TCPreferences.getInstance();
            assertEquals(1, TCDefine.isCssReload);
            assertEquals(3, pref.getIntPreferences("css_version", 0));
            assertEquals("1", pref.getStringPreferences("send_log", ""));
            assertTrue(pref.getBoolPreferences("network_restriction_opinion", false));
            // The default passed here is true, so reading false shows that the app stored false
            // for this switch rather than leaving it unset.
            assertFalse(pref.getBoolPreferences("network_restriction_viewer_data", true));

            // Closing the notes dialog lets the splash move on to the login screen.
            device.step("click center_button");
            assertTrue(device.top() instanceof TCLoginActivity);
        } finally {
            device.stop();
        }

        // the same version again: no notes, no stylesheet reload
        TCDefine.isCssReload = 0;
        version = versionFile();
        version.put("update_msg", "새 기능:\n학습 보고서");
        version.put("css", "3");
        device = Device.start();
        try {
            assertNull(device.dialog());
            assertTrue(device.top() instanceof TCLoginActivity);
            // The stored stylesheet version already equals 3, so serving the same value does not
            // raise the reload flag again.
            assertEquals(0, TCDefine.isCssReload);
        } finally {
            device.stop();
        }
    }

    @Test
    public void serverCheckClosesForcedUpdateOpensTheMarketOptionalUpdateAsks() throws Exception {
        Map<String, Object> version = versionFile();
        version.put("server_status", "1");
        version.put("server_status_msg", "서버 점검 중입니다.");
        // A forced update is also set, but the maintenance message is what shows, and its OK
        // button closes the app.
        version.put("force_update_version", "99");
        Device device = Device.start();
        try {
            assertTrue(device.screen("start").contains("서버 점검 중입니다."));
            device.step("click ok_button");
            assertTrue(device.closed());
        } finally {
            device.stop();
        }

        versionFile().put("force_update_version", "19");
        device = Device.start();
        try {
            assertTrue(device.top() instanceof TCLoadingActivity);
            device.find("ok_button").performClick();
            // The market intent is taken from the application's record of started activities; the
            // settle after it lets the splash finish closing.
            Intent market = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, market.getAction());
            assertEquals("market://details?id=com.peldavo.touchclass.kb", market.getDataString());
            device.settle();
            assertTrue(device.closed());
        } finally {
            device.stop();
        }

        versionFile().put("release_version", "19");
        device = Device.start();
        try {
            assertTrue(device.top() instanceof TCLoadingActivity);
            // Declining the optional update continues to the login screen rather than closing the
            // app.
            String screen = device.step("click cancel_button");
            assertTrue(screen, device.top() instanceof TCLoginActivity);
        } finally {
            device.stop();
        }
        // asked once per installed version
        versionFile().put("release_version", "19");
        device = Device.start();
        try {
            assertNull(device.dialog());
            assertTrue(device.top() instanceof TCLoginActivity);
        } finally {
            device.stop();
        }
    }
}
