/*
 * Robolectric tests that drive the course home of a logged-in Device through step commands and
 * check what the screen text shows, what TCPreferences keeps and what StubServer's data holds. The
 * static helpers find a view by its exact text, tap its nearest clickable ancestor, compare the
 * on-screen rectangles of visible texts, read a view's text by id, pick the newest showing dialog
 * of a type and step back to the course home; the search and group tests reuse several of them.
 * The preferences singleton carries values set by one step into later asserts, and every test
 * stops its Device in a finally block.
 */
package com.peldavo.touchclass;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.peldavo.touchclass.stub.device.Device;
import com.peldavo.touchclass.stub.server.StubServer;
import com.peldavo.touchclass.util.TCPreferences;
import com.peldavo.touchclass.util.TCTime;
import com.peldavo.touchclass.view.common.TCAlarmSettingDailog;
import com.peldavo.touchclass.view.common.TCBadgeDailog;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

/** The course home, driven from the start with the device stand-in. A tall screen shows the whole drawer. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h1400dp")
public class TCCourseActivityTest {

    /** The first view under root (hidden drawers included) showing exactly this text. */
    static View text(View root, String text) {
        // A GONE subtree is pruned, but INVISIBLE views and their children are still searched.
        if (root.getVisibility() == View.GONE) return null;
        // The whole text must match, so a view whose text merely contains the wanted text is not
        // returned.
        if (root instanceof TextView && text.equals(((TextView) root).getText().toString())) return root;
        if (root instanceof ViewGroup) {
            // Children are walked in order, depth first, so the first match in layout order wins
            // and later duplicates are never returned.
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                View found = text(((ViewGroup) root).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        // Null when neither root nor anything under it shows the text.
        return null;
    }

    /** Taps the row (the nearest clickable parent) that shows this text, as a finger on it would. */
    static String tap(Device device, View root, String text) throws Exception {
        View view = text(root, text);
        // Fails with the missing text in the message instead of a NullPointerException in the
        // climb below.
        assertNotNull("no row " + text, view);
        while (!view.hasOnClickListeners() && view.getParent() instanceof View) view = (View) view.getParent();
        // The climb stops at a view with a click listener or at the topmost View whose parent is
        // not a View; in the latter case the click lands on that top view.
        view.performClick();
        // Returns what the device gives back for a 300 ms wait, which the tests read as the screen
        // text after the tap.
        return device.step("wait 300");
    }

    static Rect onScreen(View view) {
        // getLocationOnScreen fills the x and then the y of the top-left corner.
        int[] at = new int[2];
        view.getLocationOnScreen(at);
        // Example: a view at (10, 20) that is 100 wide and 40 tall gives Rect(10, 20, 110, 60).
        return new Rect(at[0], at[1], at[0] + view.getWidth(), at[1] + view.getHeight());
    }

    private static void shownTexts(View view, List<View> out) {
        // A hidden or fully transparent view prunes its whole subtree, unlike text(), which keeps
        // INVISIBLE views.
        if (view.getVisibility() != View.VISIBLE || view.getAlpha() == 0) return;
        // Empty TextViews and ones of height 0 are left out, so they cannot cause false overlaps.
        if (view instanceof TextView && ((TextView) view).length() > 0 && view.getHeight() > 0) out.add(view);
        if (view instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) shownTexts(((ViewGroup) view).getChildAt(i), out);
    }

    /** Fails when two shown texts under root are laid out over each other (and so drawn over each other). */
    public static void textsApart(View root) {
        List<View> texts = new ArrayList<>();
        shownTexts(root, texts);
        // An empty collection fails too, so a list that rendered nothing cannot pass by having no
        // pairs.
        assertFalse("no texts under " + root, texts.isEmpty());
        for (int i = 0; i < texts.size(); i++) {
            // Each unordered pair is checked once, j starting after i; 4 texts give 6 checks.
            for (int j = i + 1; j < texts.size(); j++) {
                // Rect.intersects needs a positive overlap, so a row ending at y=100 and the next
                // starting at y=100 pass.
                assertFalse(((TextView) texts.get(i)).getText() + " drawn over " + ((TextView) texts.get(j)).getText(),
                        Rect.intersects(onScreen(texts.get(i)), onScreen(texts.get(j))));
            }
        }
    }

    /** Fails unless the view showing this text starts below the bottom of upper (a list row under a header). */
    static void below(View upper, View root, String text) {
        View row = text(root, text);
        assertNotNull("no " + text, row);
        // Equal edges pass: a row whose top is exactly the header's bottom counts as below it.
        assertTrue(text + " is not below the header", onScreen(row).top >= onScreen(upper).bottom);
    }

    static String title(Device device, String id) {
        // The view is cast to TextView, so an id naming another kind of view fails with
        // ClassCastException.
        return ((TextView) device.find(id)).getText().toString();
    }

    static <T extends Dialog> T shown(Class<T> type) {
        // Robolectric keeps every dialog shown so far, dismissed ones included, which is why
        // isShowing is checked below.
        List<Dialog> dialogs = ShadowDialog.getShownDialogs();
        // Scanning from the end returns the most recently shown dialog of that type that is still
        // showing.
        for (int i = dialogs.size() - 1; i >= 0; i--) if (type.isInstance(dialogs.get(i)) && dialogs.get(i).isShowing()) return type.cast(dialogs.get(i));
        // Null when no such dialog shows, which ends the reward loop in the first test.
        return null;
    }

    /** Closes screens that came on top (the daily ranking popup) until the course home shows. */
    static void backHome(Device device) throws Exception {
        // At most four back steps, so a deeper stack fails the assert below instead of looping.
        for (int i = 0; i < 4 && !(device.top() instanceof TCCourseActivity); i++) device.step("back");
        assertTrue(device.top() instanceof TCCourseActivity);
    }

    @Test
    public void homeShowsCoursesPopupRankingCategorySortAndStyles() throws Exception {
        Device device = Device.loggedIn("hong@example.com", "test1234!");
        try {
            // In the screen text a labelled view appears as "[id] text", which the badge check
            // relies on.
            String screen = device.screen("home");
            assertTrue(screen.contains("직장인 엑셀 기초"));
            assertTrue(screen.contains("비즈니스 글쓰기"));
            assertTrue(screen.contains("가치를 전하는 기획서"));
            // The unread count badge shows 2 on first load.
            assertTrue(screen.contains("[alarm_image] 2"));
            // The drawer's texts are found without opening it, since text() skips only GONE
            // subtrees.
            View drawer = device.find("menu_category_list");
            assertNotNull(text(drawer, "홍길동"));
            assertNotNull(text(drawer, "열심히 배우는 중입니다"));
            assertNotNull(text(drawer, "공개 과정"));

            // the group's notice popup, dismissed for today; then the daily ranking popup
            assertTrue(screen.contains("[not_show_button]"));
            // Dismissing the notice popup stores today's date inside the "poup_data" string,
            // checked with contains because the value holds more than the date.
            device.step("click not_show_button");
            String today = TCTime.currentDefaultDay();
            assertTrue(TCPreferences.getInstance().getStringPreferences("poup_data", "").contains(today));
            // Each round closes the newest showing badge dialog and waits 300 ms for the next; the
            // loop ends when shown() returns null.
            for (TCBadgeDailog reward; (reward = shown(TCBadgeDailog.class)) != null; device.step("wait 300")) {
                reward.findViewById(R.id.ok_button).performClick();
            }
            // With the rewards closed the ranking popup is on top, and its preference holds
            // exactly today's date.
            assertTrue(device.top() instanceof TCRankingPopupActivity);
            assertEquals(today, TCPreferences.getInstance().getStringPreferences("ranking_popup", ""));
            // Closes the ranking popup so the category steps act on the course home.
            backHome(device);

            // category overlay: one group only
            device.step("click course_category_button");
            textsApart(device.find("category_list"));
            // Choosing a category filters the list to that group's courses and stores "G3" under
            // "gr_id".
            screen = tap(device, device.find("category_list"), "교양");
            assertEquals("교양", title(device, "course_category_title"));
            assertTrue(screen.contains("비즈니스 글쓰기"));
            assertFalse(screen.contains("직장인 엑셀 기초"));
            assertEquals("G3", TCPreferences.getInstance().getStringPreferences("gr_id", ""));

            // sort by name, kept for my courses
            device.step("click course_sort_button");
            ListView sorts = (ListView) device.find("sort_list");
            textsApart(sorts);
            // Position 1 picks the second sort row, and that index is what lands in
            // "sort_my_type".
            sorts.performItemClick(null, 1, 1);
            device.step("wait 500");
            assertEquals("과정명순", title(device, "course_sort_text"));
            assertEquals(1, TCPreferences.getInstance().getIntPreferences("sort_my_type", 0));

            // view styles: list, then back to the slider
            device.step("click course_mode_button");
            // The view-style overlay reuses the sort_list id; row 2 selects the list style.
            device.step("item sort_list 2");
            screen = device.step("wait 500");
            // Across the three style checks the stored mode is 10 plus the chosen row: row 2 gives
            // 12, row 3 gives 13, row 0 gives 10.
            assertEquals(12, TCPreferences.getInstance().getIntPreferences("course_mode", 0));
            assertTrue(screen.contains("비즈니스 글쓰기"));
            // The list, the drawer and the terms area are each checked for overlapping texts in
            // this style.
            textsApart(device.find("course_list"));
            textsApart(device.find("menu_category_list"));
            textsApart(device.find("access_terms_layout"));
            device.step("item course_list 0");                                 // a finger on a row opens its course
            assertTrue(device.top() instanceof TCMyCourseDetailActivity);
            assertEquals("가치를 전하는 기획서", title(device, "course_title"));
            // Returns from the course detail so the style button is reachable again.
            backHome(device);
            device.step("click course_mode_button");
            device.step("item sort_list 3");
            device.step("wait 500");
            assertEquals(13, TCPreferences.getInstance().getIntPreferences("course_mode", 0));
            textsApart(device.find("course_list"));
            device.step("click course_mode_button");
            device.step("item sort_list 0");
            screen = device.step("wait 500");
            assertEquals(10, TCPreferences.getInstance().getIntPreferences("course_mode", 0));
            assertTrue(screen.contains("비즈니스 글쓰기"));
            device.step("item course_list 0 1");                               // the slider's row holds the group's courses
            // The nested row's second item opens its course detail, whose title is checked.
            assertEquals("비즈니스 글쓰기", title(device, "course_title"));
        } finally {
            // Stopping in finally releases the device even when an assertion fails midway.
            device.stop();
        }
    }

    /**
     * Covers the alarm-setting nag, the two rewards handed out with the group home, the unread
     * count sent by broadcast and a pull-to-refresh that picks up a course added on the server.
     */
    @Test
    public void pushNagRewardsAlarmCountAndPullToRefresh() throws Exception {
        // the nag waits for its interval after the first run; the notice popup was dismissed today
        TCPreferences.getInstance().setStringPreferences("popup_alarm_show_date", "2026-01-01");
        // Marking the notice popup with key "1" as shown today keeps it off the screen during the
        // dialog checks below.
        TCPreferences.getInstance().setStringPreferences("poup_data", "{\"1\":\"" + TCTime.currentDefaultDay() + "\"}");
        Device device = Device.loggedIn("hong@example.com", "test1234!");
        try {
            // The nag is expected right after login, before any step.
            TCAlarmSettingDailog nag = shown(TCAlarmSettingDailog.class);
            assertNotNull(nag);
            assertTrue(((TextView) nag.findViewById(R.id.dialog_content)).getText().toString().contains("7일"));

            // the rewards the server handed over with the group home: a badge, then a frame
            TCBadgeDailog badge = shown(TCBadgeDailog.class);
            // The first reward dialog is the profile badge.
            assertNotNull(badge);
            assertEquals("프로필 완성", ((TextView) badge.findViewById(R.id.badge_name)).getText().toString());
            badge.findViewById(R.id.ok_button).performClick();
            // After the wait, the newest showing badge dialog is the frame reward.
            device.step("wait 300");
            TCBadgeDailog frame = shown(TCBadgeDailog.class);
            assertNotNull(frame);
            assertEquals("새싹 액자", ((TextView) frame.findViewById(R.id.badge_name)).getText().toString());
            frame.findViewById(R.id.ok_button).performClick();
            device.step("wait 300");
            // The back steps may also close the nag, hence the isShowing check below.
            backHome(device);

            // The settings path is tried only when the nag survived the back steps.
            if (nag.isShowing()) {
                nag.findViewById(R.id.setting_button).performClick();
                device.step("wait 300");
                assertTrue(device.top() instanceof TCAlarmSettingActivity);
                backHome(device);
            }

            // the unread count as a push brings it; zero hides the badge
            Activity home = device.top();
            // The count travels as a String extra under "alarm_cnt".
            Intent count = new Intent("com.peldavo.touchclass.broadcast.alarm'").putExtra("alarm_cnt", "5");
            // Sent through the home activity, whose receiver updates the badge.
            home.sendBroadcast(count);
            assertTrue(device.step("wait 10").contains("[alarm_image] 5"));
            // The same intent is reused; putExtra replaces "alarm_cnt" with "0".
            home.sendBroadcast(count.putExtra("alarm_cnt", "0"));
            // A zero count hides the badge, so its label vanishes from the screen text.
            assertFalse(device.step("wait 10").contains("[alarm_image]"));

            // pull-to-refresh brings a course the server added meanwhile
            Map<String, Object> taken = new java.util.HashMap<>();
            // A new enrollment in course 103 is added straight to the server's "mycourses" list;
            // the home sees it only after reloading.
            taken.put("Mc_Id", "7999");
            taken.put("Mb_Mail", "hong@example.com");
            taken.put("CsT_Id", "103");
            taken.put("Mc_StartDate", "2026-03-02 09:00:00");
            taken.put("Mc_EndDate", "2027-12-31 23:59:59");
            taken.put("Mc_ReviewDate", "2027-12-31 23:59:59");
            taken.put("Mc_Favorite", "0");
            taken.put("Mc_Seq", "9");
            ((List<Object>) StubServer.data().get("mycourses")).add(taken);
            SwipeRefreshLayout refresh = (SwipeRefreshLayout) device.find("course_list_refresh_layout");
            // SwipeRefreshLayout keeps its listener in the private field mListener and
            // setRefreshing(true) does not call it, so reflection fires the callback a pull would.
            Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
            listener.setAccessible(true);
            ((SwipeRefreshLayout.OnRefreshListener) listener.get(refresh)).onRefresh();
            // The reload shows course 103 by its title.
            assertTrue(device.step("wait 300").contains("파이썬 입문 (공개)"));
        } finally {
            device.stop();
        }
    }

    /**
     * A push handed to the course home as extras is routed on; then logout leads to the login
     * screen with the login flag cleared.
     */
    @Test
    public void pushThatOpenedTheAppIsRoutedAndLogoutReturnsToLogin() throws Exception {
        Device device = Device.loggedIn("hong@example.com", "test1234!");
        try {
            // The bundle carries the push keys Type, Link and LinkID.
            Bundle push = new Bundle();
            push.putString("Type", "Push");
            push.putString("Link", "Notice");
            push.putString("LinkID", "2");
            // The extras mark this start as coming from a push; a Notice link with id 2 must end
            // on TCNoticeActivity.
            device.top().startActivity(new Intent(RuntimeEnvironment.getApplication(), TCCourseActivity.class)
                    .putExtra("loading_alarm", true).putExtra("push_bundle", push));
            device.step("wait 300");
            assertTrue(device.top() instanceof TCNoticeActivity);

            backHome(device);
            // The logout button only asks; ok_button ends the session.
            device.step("click logout_and_back_button");
            assertTrue(device.screen("logout").contains("로그아웃하시겠습니까?"));
            device.step("click ok_button");
            assertTrue(device.top() instanceof TCLoginActivity);
            assertFalse(TCPreferences.getInstance().isLogin());
        } finally {
            device.stop();
        }
    }
}
