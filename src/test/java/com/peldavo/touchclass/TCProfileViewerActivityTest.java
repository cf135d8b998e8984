/*
 * Opens another member's profile by tapping an avatar in the ranking popup shown after login, and
 * checks the figures the stub server holds for that member. tapAvatar takes the first child of the
 * view pager, finds the RecyclerView in it and clicks the avatar in the given row, then returns a
 * screen dump. After the first visit the member is removed from the stub data, so the same tap
 * hits the app's error. Finally, the logged-in member's own row opens the editable profile screen
 * instead of the viewer.
 */
package com.peldavo.touchclass;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.peldavo.touchclass.stub.device.Device;
import com.peldavo.touchclass.stub.server.StubServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.util.List;
import java.util.Map;

/** Another member's profile from an avatar tap in a ranking; one's own avatar opens one's own profile. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class TCProfileViewerActivityTest {

    @Test
    public void avatarTapOpensTheMembersProfile() throws Exception {
        Device device = Device.loggedIn("park@example.com", "park1234!");
        try {
            device.step("click close_button");
            // Closing the first screen leaves the ranking popup on top, and its list holds the
            // avatars tapped below.
            assertTrue(device.top() instanceof TCRankingPopupActivity);
            // row 2 of the day's ranking: 김영희
            String screen = tapAvatar(device, 1);
            assertTrue(device.top() instanceof TCProfileViewerActivity);
            assertTrue(screen, screen.contains("[name_text] 김영희"));
            assertTrue(screen, screen.contains("[member_email_text] kim@example.com"));
            assertTrue(screen, screen.contains("[bueso_text] 인사부"));
            assertTrue(screen, screen.contains("[ranking_cnt_text] 3"));
            assertTrue(screen, screen.contains("[study_cnt_text] 23"));
            assertTrue(screen, screen.contains("[badge_cnt_text] 1"));
            while (device.top() instanceof TCProfileViewerActivity) device.step("click left_button");

            // a member no longer at the server: the app's error
            List<Map<String, Object>> members = (List<Map<String, Object>>) StubServer.data().get("members");
            // removeIf edits the stub's live list, so the next profile request finds no such
            // member.
            members.removeIf(m -> "kim@example.com".equals(m.get("Mb_Mail")));
            screen = tapAvatar(device, 1);
            assertTrue(screen, screen.contains("[dialog_title] 알림"));
            device.step("click ok_button");
            while (device.top() instanceof TCProfileViewerActivity) device.step("click left_button");

            // one's own avatar (row 1, 박민수) opens one's own profile
            tapAvatar(device, 0);
            // Tapping one's own row opens the editable profile activity, not the viewer.
            assertTrue(device.top() instanceof TCProfileActivity);
        } finally {
            device.stop();
        }
    }

    private static String tapAvatar(Device device, int row) throws Exception {
        // The row index is a RecyclerView child index, so only rows already laid out can be
        // tapped. The pager's first child is taken as the page on show.
        RecyclerView list = ((ViewPager) device.find("view_pager")).getChildAt(0).findViewById(R.id.recycler_view);
        ((ViewGroup) list.getChildAt(row)).findViewById(R.id.user_image).performClick();
        // Settling lets the started activity or dialog come up before the screen is dumped.
        device.settle();
        return device.screen("tap avatar " + row);
    }
}
