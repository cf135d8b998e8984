package com.peldavo.touchclass;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.peldavo.touchclass.stub.device.Device;
import com.peldavo.touchclass.stub.server.StubServer;
import com.peldavo.touchclass.util.TCPreferences;
import com.peldavo.touchclass.util.TCTime;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** The daily ranking popup after the course home's popups, then the rankings by period, group and course. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class TCRankingActivityTest {

    @Test
    public void dailyPopupThenRankingsByPeriodGroupAndCourse() throws Exception {
        Device device = Device.loggedIn("park@example.com", "park1234!");
        try {
            // the notice popup closes, the badge queue is empty: the day's ranking popup opens once
            device.step("click close_button");
            assertTrue(device.top() instanceof TCRankingPopupActivity);
            assertEquals(TCTime.currentDefaultDay(), TCPreferences.getInstance().getStringPreferences("ranking_popup", ""));
            assertEquals(List.of("1 박민수 12", "2 김영희 10", "3 홍길동 0"), rows(device, 0));
            // the popup's window is transparent: its tabs, names and points need a ground of their own
            standOut(device.top().getWindow().getDecorView());
            while (device.top() instanceof TCRankingPopupActivity) device.step("click left_button");

            device.step("click user_image");
            device.step("click ranking_btn");
            assertTrue(device.top() instanceof TCRankingActivity);
            String screen = device.screen("ranking");
            assertTrue(screen, screen.contains("2026.12.01 00:00 ~ 2026.12.31 00:00"));       // the seed's days, in Korean time
            // own rank panel
            assertEquals("박민수", ((TextView) device.find("user_name")).getText().toString());

            // the earlier period (November); the Ready one (January) is not offered
            screen = device.step("click next_image");
            assertTrue(screen, screen.contains("2026.11.01 00:00 ~ 2026.11.30 00:00"));
            assertEquals(List.of("1 박민수 25", "2 홍길동 0", "2 김영희 0"), rows(device, 0));
            assertEquals(View.INVISIBLE, device.find("next_image").getVisibility());

            // department filter: 인사부 (park and kim), of the period shown, kept when the period changes
            device.step("click group_select_btn");
            itemClick(device, (ListView) page(device, 0).findViewById(R.id.course_list), 1);
            assertEquals(List.of("1 박민수 25", "2 김영희 0"), rows(device, 0));
            assertEquals("인사부", ((TextView) page(device, 0).findViewById(R.id.group_text)).getText().toString());
            device.step("click prev_image");
            assertEquals(List.of("1 박민수 12", "2 김영희 10"), rows(device, 0));

            // course tab: a department picked before a course, then the course: its members by course score
            ((ViewPager) device.find("view_pager")).setCurrentItem(1);
            device.settle();
            page(device, 1).findViewById(R.id.group_select_btn).performClick();
            device.settle();
            itemClick(device, (ListView) page(device, 1).findViewById(R.id.course_list), 1);
            page(device, 1).findViewById(R.id.period_select_btn).performClick();
            device.settle();
            itemClick(device, (ListView) page(device, 1).findViewById(R.id.course_list), 0);
            assertEquals("직장인 엑셀 기초", ((TextView) page(device, 1).findViewById(R.id.period_text)).getText().toString());
            assertEquals(List.of("1 김영희 15", "2 박민수 0"), rows(device, 1));
        } finally {
            device.stop();
        }
    }

    /** Pages of 30: scrolling near the end asks for the next page; a short page ends the list. */
    @Test
    public void pagingAsksForTheNextPageNearTheEnd() throws Exception {
        Device device = Device.loggedIn("park@example.com", "park1234!");
        try {
            device.step("click close_button");
            while (device.top() instanceof TCRankingPopupActivity) device.step("click left_button");
            List<Map<String, Object>> members = (List<Map<String, Object>>) StubServer.data().get("members");
            for (int i = 0; i < 40; i++) {
                Map<String, Object> m = new HashMap<>(members.get(members.size() - 1));
                m.put("Mb_Mail", "member" + i + "@example.com");
                m.put("Mb_Name", "회원" + i);
                m.put("points", new ArrayList<>());
                members.add(m);
            }
            device.step("click user_image");
            device.step("click ranking_btn");
            RecyclerView list = page(device, 0).findViewById(R.id.recycler_view);
            assertEquals(30, list.getAdapter().getItemCount());
            list.scrollToPosition(29);
            device.settle();
            assertEquals(43, list.getAdapter().getItemCount());
            list.scrollToPosition(42);
            device.settle();
            assertEquals(43, list.getAdapter().getItemCount());
        } finally {
            device.stop();
        }
    }

    /** Each shown text lies on an opaque colour ground (the nearest one behind it) far from its own colour. */
    private static void standOut(View view) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView && ((TextView) view).length() > 0) {
            int ground = 0;
            for (View v = view; v != null && ground == 0; v = v.getParent() instanceof View ? (View) v.getParent() : null) {
                if (v.getBackground() instanceof ColorDrawable && Color.alpha(((ColorDrawable) v.getBackground()).getColor()) == 255)
                    ground = ((ColorDrawable) v.getBackground()).getColor();
            }
            int text = ((TextView) view).getCurrentTextColor();
            int distance = Math.abs(Color.red(ground) - Color.red(text)) + Math.abs(Color.green(ground) - Color.green(text))
                    + Math.abs(Color.blue(ground) - Color.blue(text));
            assertTrue(((TextView) view).getText() + " has no ground of its own", ground != 0);
            assertTrue(((TextView) view).getText() + " is the colour of its ground", distance > 255);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) standOut(((ViewGroup) view).getChildAt(i));
        }
    }

    private static View page(Device device, int index) {
        ViewPager pager = (ViewPager) device.find("view_pager");
        // pages are the pager's children in the order they were made: total first
        return pager.getChildAt(index);
    }

    private static List<String> rows(Device device, int index) {
        RecyclerView list = page(device, index).findViewById(R.id.recycler_view);
        List<String> out = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            ViewGroup row = (ViewGroup) list.getChildAt(i);
            out.add(text(row, R.id.ranking_number) + " " + text(row, R.id.user_name) + " " + text(row, R.id.ranking_point));
        }
        return out;
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    private static void itemClick(Device device, ListView list, int position) throws Exception {
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
        device.settle();
    }
}
