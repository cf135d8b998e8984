/*
 * Drives the screen that holds notices and alarms in a ViewPager: switching tabs, the notice sort
 * list, alarm paging in pages of 30, opening items, an empty alarm list, and a sort tried without
 * network. The tests feed data by editing StubServer.data() in place and by swapping the shadow
 * connectivity state, so any edit must happen before the screen that loads that data is opened.
 * Each test builds its own logged-in Device and stops it in finally.
 */
package com.peldavo.touchclass;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;
import android.widget.ListView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.peldavo.touchclass.stub.device.Device;
import com.peldavo.touchclass.stub.server.StubServer;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNetworkInfo;

/** The notices and alarms list, its tabs, the notice sort, paging and opening an item. */
@RunWith(RobolectricTestRunner.class)
public class TCAlarmActivityTest {

    @Test
    public void tabsSortAndOpeningANotice() throws Exception {
        Device device = Device.loggedIn("hong@example.com", "test1234!");
        try {
            String screen = device.step("click alarm_button");
            assertTrue(device.top() instanceof TCAlarmActivity);
            ViewPager pager = (ViewPager) device.find("view_pager");
            // The screen opens on page 1 (alarms); page 0 holds the notices.
            assertEquals(1, pager.getCurrentItem());
            assertTrue(screen, screen.contains("AVERAGE 함수도 있어요"));
            assertTrue(screen, screen.contains("[course_order] 1차시 2페이지"));
            // The seed has 3 alarms, and the count label shows the same number.
            assertEquals(3, ((RecyclerView) device.find("alarm_list")).getAdapter().getItemCount());
            assertEquals("3", ((android.widget.TextView) device.find("alarm_count")).getText().toString());
            // The filter button belongs to the notices tab and is hidden while alarms show.
            assertEquals(View.GONE, device.find("filter_button").getVisibility());

            device.step("click notic_button");
            assertEquals(0, pager.getCurrentItem());
            assertEquals(View.VISIBLE, device.find("filter_button").getVisibility());
            ListView notices = (ListView) device.find("notice_list");
            assertEquals(3, notices.getAdapter().getCount());

            // sort: course notices only (row 2 of the sort list)
            device.step("click filter_button");
            assertEquals(View.VISIBLE, device.find("sort_layout").getVisibility());
            ListView sort = (ListView) device.find("sort_list");
            // Clicks the sort row's laid-out child view at position 2, so the sort list must
            // already be laid out with that row visible.
            sort.performItemClick(sort.getChildAt(2), 2, 0);
            screen = device.step("wait 500");
            // Of the 3 notices, only 1 is a course notice; picking a sort also closes the sort
            // panel.
            assertEquals(1, notices.getAdapter().getCount());
            assertTrue(screen, screen.contains("엑셀 과정 개설"));
            assertFalse(screen, screen.contains("시스템 점검 안내"));
            assertEquals(View.GONE, device.find("sort_layout").getVisibility());

            // general notices (row 1)
            device.step("click filter_button");
            sort.performItemClick(sort.getChildAt(1), 1, 0);
            device.step("wait 500");
            // The 2 general notices plus the 1 course notice make up the 3 shown unsorted.
            assertEquals(2, notices.getAdapter().getCount());

            // opening a notice
            notices.performItemClick(notices.getChildAt(0), 0, 0);
            screen = device.step("wait 500");
            assertTrue(device.top() instanceof TCNoticeActivity);
            assertTrue(screen, screen.contains("[notice_title_text] 12월 학습 이벤트 안내"));
        } finally {
            device.stop();
        }
    }

    @SuppressWarnings("unchecked")
    @Test
    public void alarmsPageByThirtyOpenTheirItemAndAnEmptyListSaysSo() throws Exception {
        Device device = Device.loggedIn("hong@example.com", "test1234!");
        try {
            // Adds the alarms to the stub server's live list before the alarm screen is opened, so
            // its first load already sees all of them.
            List<Map<String, Object>> alarms = (List<Map<String, Object>>) StubServer.data().get("alarms");
            for (int i = 0; i < 35; i++) {
                Map<String, Object> push = new HashMap<>();
                push.put("Type", "Push");
                push.put("Link", "");
                Map<String, Object> alarm = new HashMap<>();
                // Ids are built by string concatenation: i = 5 gives "705" and i = 12 gives
                // "7012".
                alarm.put("Ar_Id", "70" + i);
                alarm.put("Mb_Mail", "hong@example.com");
                // The day cycles through 1 to 28: i = 0 and i = 28 both give day 01, and i = 30
                // gives day 03.
                alarm.put("Ar_Date", String.format("2026-10-%02d 09:00:00", 1 + i % 28));
                alarm.put("is_Read", "1");
                alarm.put("Push", push);
                alarm.put("Ps_Msg", "메시지 " + i);
                alarms.add(alarm);
            }
            device.step("click alarm_button");
            RecyclerView list = (RecyclerView) device.find("alarm_list");
            // The first load holds only 30 items, while the count label shows the server's total:
            // 3 seeded + 35 added = 38.
            assertEquals(30, list.getAdapter().getItemCount());
            assertEquals("38", ((android.widget.TextView) device.find("alarm_count")).getText().toString());

            // scrolled near the end: the next page joins the list
            list.scrollToPosition(29);
            device.step("wait 500");
            assertEquals(38, list.getAdapter().getItemCount());

            // the newest alarm (a comment on my opinion) opens the opinion
            list.scrollToPosition(0);
            device.step("wait 200");
            list.findViewHolderForAdapterPosition(0).itemView.performClick();
            device.step("wait 500");
            assertTrue(device.top() instanceof TCOpinionDetailActivity);

            // a member with no alarms gets the empty text
            while (!(device.top() instanceof TCAlarmActivity)) device.step("back");
            alarms.clear();
            while (device.top() instanceof TCAlarmActivity) device.step("click left_button");
            device.step("click alarm_button");
            assertEquals(View.VISIBLE, device.find("empty_text").getVisibility());
        } finally {
            device.stop();
        }
    }

    /** A notice sort tried offline says so and stops loading; back online, the next sort loads. */
    @Test
    public void aNoticeSortTriedOfflineLeavesTheNextOneWorking() throws Exception {
        Device device = Device.loggedIn("hong@example.com", "test1234!");
        try {
            device.step("click alarm_button");
            device.step("click notic_button");
            ListView notices = (ListView) device.find("notice_list");
            ListView sort = (ListView) device.find("sort_list");
            ConnectivityManager cm = (ConnectivityManager) device.top().getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo mobile = cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
            // A mobile network entry marked disconnected, with subtype 0, takes the place of the
            // real one; the original was saved above so it can be put back.
            shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
                    ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.DISCONNECTED));
            device.step("click filter_button");
            sort.performItemClick(sort.getChildAt(2), 2, 0);
            device.step("wait 500");
            // Dismisses the dialog the offline sort brought up.
            device.step("click ok_button");

            // Back online with the saved entry; the second sort must still load its 2 notices and
            // leave the progress view hidden, showing that the failed sort left no loading state
            // behind.
            shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, mobile);
            device.step("click filter_button");
            sort.performItemClick(sort.getChildAt(1), 1, 0);
            device.step("wait 500");
            assertEquals(2, notices.getAdapter().getCount());
            assertEquals(View.GONE, device.find("loading_progress").getVisibility());
        } finally {
            device.stop();
        }
    }
}
