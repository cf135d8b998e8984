package com.peldavo.touchclass;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.peldavo.touchclass.stub.device.Device;
import com.peldavo.touchclass.stub.server.StubServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/** The badge list from the profile; choosing and dropping favourites, at the server and back on the profile. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class TCBadgeActivityTest {

    @Test
    public void listAndChooseFavourites() throws Exception {
        Device device = Device.loggedIn("park@example.com", "park1234!");
        try {
            device.step("click close_button");
            while (device.top() instanceof TCRankingPopupActivity) device.step("click left_button");
            device.step("click user_image");
            String screen = device.step("click badge_btn");
            assertTrue(device.top() instanceof TCBadgeActivity);
            assertEquals("2 /", text(device, "badge_cnt_text"));
            assertEquals(4, list(device, 0).getAdapter().getItemCount());   // all badges
            assertEquals(2, list(device, 1).getAdapter().getItemCount());   // earned ones
            // a row's name, description and date stand one under the other; the favourite 첫 학습 shows its mark
            View row = list(device, 0).getChildAt(0);
            assertTrue(TCCourseActivityTest.onScreen(row.findViewById(R.id.badge_name)).bottom <= TCCourseActivityTest.onScreen(row.findViewById(R.id.badge_desc)).top);
            assertTrue(TCCourseActivityTest.onScreen(row.findViewById(R.id.badge_desc)).bottom <= TCCourseActivityTest.onScreen(row.findViewById(R.id.date_text)).top);
            View check = row.findViewById(R.id.check_image);
            assertTrue(check.isShown() && check.getWidth() > 0 && check.getHeight() > 0);

            // a badge not earned (프로필 완성) cannot be chosen: nothing is sent
            screen = tap(device, 2);
            assertTrue(screen, screen.contains("사용할 수 없는 배지입니다."));
            device.step("click ok_button");
            assertEquals(List.of("B1", "B2"), favourites());

            // the favourite 첫 학습 is dropped, then chosen again into the free slot
            tap(device, 0);
            assertEquals(List.of("B2"), favourites());
            assertEquals("1 /", text(device, "badge_cnt_text"));
            tap(device, 0);
            assertEquals(List.of("B2", "B1"), favourites());
            assertEquals("2 /", text(device, "badge_cnt_text"));
            // a tap on its slot (the first) drops it again
            device.step("click badge_left_image");
            assertEquals(List.of("B2"), favourites());

            // back on the profile the favourite row follows
            while (device.top() instanceof TCBadgeActivity) device.step("click left_button");
            assertTrue(device.top() instanceof TCProfileActivity);
            assertEquals("첫 의견", text(device, "badge_left_name"));
            assertEquals(View.GONE, device.find("badge_center_layout").getVisibility());

            // three favourites are the most: a fourth is refused before any request
            Map<String, Object> park = park();
            ((Map<String, Object>) park.get("badges")).put("B3", "2026-12-01 09:00:00");
            ((Map<String, Object>) park.get("badges")).put("B4", "2026-12-02 09:00:00");
            ((List<Object>) park.get("Favorite_Badge")).addAll(List.of("B1", "B3"));
            device.step("click badge_btn");
            assertEquals("3 /", text(device, "badge_cnt_text"));
            screen = tap(device, 3);
            assertTrue(screen, screen.contains("배지는 최대 3개까지 설정할 수 있습니다."));
            assertEquals(List.of("B2", "B1", "B3"), favourites());
        } finally {
            device.stop();
        }
    }

    private static Map<String, Object> park() {
        for (Map<String, Object> m : (List<Map<String, Object>>) StubServer.data().get("members"))
            if ("park@example.com".equals(m.get("Mb_Mail"))) return m;
        return null;
    }

    private static List<Object> favourites() {
        return new ArrayList<>((List<Object>) park().get("Favorite_Badge"));
    }

    private static RecyclerView list(Device device, int page) {
        return ((ViewPager) device.find("view_pager")).getChildAt(page).findViewById(R.id.recycler_view);
    }

    private static String tap(Device device, int row) throws Exception {
        list(device, 0).getChildAt(row).performClick();
        device.settle();
        return device.screen("tap badge " + row);
    }

    private static String text(Device device, String id) {
        return ((TextView) device.find(id)).getText().toString();
    }
}
