package com.peldavo.touchclass;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.material.tabs.TabLayout;
import com.peldavo.touchclass.stub.device.Device;
import com.peldavo.touchclass.view.study.ChartView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/** The study report (summary with its chart, courses, opinions) and a course's own report. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class TCStudyReportActivityTest {

    /** The study report: its summary with the chart, the courses and the opinions. */
    @Test
    public void summaryChartCoursesAndOpinions() throws Exception {
        Device device = Device.loggedIn("hong@example.com", "test1234!");
        try {
            String screen = openReport(device);
            assertTrue(screen, screen.contains("[study_cnt_text] 2"));
            assertTrue(screen.contains("[review_cnt_text] 1"));
            assertTrue(screen.contains("[op_cnt_text] 2"));
            assertTrue(screen.contains("[save_cnt_text] 4"));

            // the chart page gets the study seconds per day as minutes once it has loaded
            ChartView chart = (ChartView) find(device.top().getWindow().getDecorView(), ChartView.class);
            assertEquals("file:///android_asset/", shadowOf(chart).getLastLoadDataWithBaseURL().baseUrl);
            shadowOf(chart).getWebViewClient().onPageFinished(chart, "file:///android_asset/");
            assertEquals("javascript:drawChart([5], [\"12.01\"])", shadowOf(chart).getLastLoadedUrl());

            // courses: all, in progress, ended (none)
            tab(device, 1);
            ListView types = (ListView) device.find("course_list");
            // the course type list opens over the course rows on a ground of its own
            assertEquals(255, ((ColorDrawable) types.getBackground()).getAlpha());
            assertTrue(device.step("wait 10").contains("[course_progress_text] 33"));
            types.performItemClick(null, 2, 0);
            device.settle();
            screen = device.step("wait 10");
            assertTrue(screen.contains("[period_text] 종료 과정"));
            assertFalse(screen.contains("[course_progress_text] 33"));
            types.performItemClick(null, 1, 0);
            device.settle();
            assertTrue(device.step("wait 10").contains("[course_progress_text] 33"));

            // opinions: the member's own, of every course
            tab(device, 2);
            screen = device.step("wait 10");
            assertTrue(screen.contains("두괄식 예시 사진입니다"));
            assertTrue(screen.contains("[course_order] 1차시 1쪽"));
            // the author's name and the course's name stand apart
            View name = find(device.top().getWindow().getDecorView(), "홍길동", 0);
            View course = find((View) name.getParent(), "비즈니스 글쓰기", 0);
            assertTrue(TCCourseActivityTest.onScreen(course).left > TCCourseActivityTest.onScreen(name).right);
        } finally {
            device.stop();
        }
    }

    /** A course of the report opens its own report, study tracking and opinions (an opinion opens its detail). */
    @Test
    public void courseReportTrackingAndOpinions() throws Exception {
        Device device = Device.loggedIn("hong@example.com", "test1234!");
        try {
            openReport(device);
            tab(device, 1);
            View row = find(device.top().getWindow().getDecorView(), "직장인 엑셀 기초", 1);
            while (!row.hasOnClickListeners()) row = (View) row.getParent();
            row.performClick();
            device.settle();
            assertTrue(device.top() instanceof TCCourseReportActivity);
            // the pages come in on the screen's second layout pass (a phone's next frame)
            device.top().getWindow().getDecorView().requestLayout();
            String screen = device.step("wait 10");
            assertTrue(screen, screen.contains("[top_course_title] 직장인 엑셀 기초"));
            assertTrue(screen, screen.contains("[course_rate_text] 33"));
            assertTrue(screen, screen.contains("[total_participants] "));
            // the summary row lies on screen below the course's header (not pushed off by a negative header height)
            View header = device.find("action_bar_title");
            shownBelow(header, device.find("course_rate_text"));

            device.step("click studytracking_tab");
            device.step("click three_month_btn");
            device.step("click search_btn");
            screen = device.step("wait 10");
            assertTrue(screen, screen.contains("1차시 1페이지"));
            shownBelow(device.find("period_layout"), find(device.top().getWindow().getDecorView(), "1차시 1페이지 과정 학습을 시작했습니다.", 0));
            device.step("click today_btn");
            screen = device.step("click search_btn");
            assertTrue(screen.contains("내용이 없습니다."));
            assertFalse(screen.contains("1차시 1페이지"));

            screen = device.step("click new_opinion_tab");
            assertTrue(screen.contains("SUM 말고 다른 함수도 알려주세요"));
            View item = device.find("opinion_description_text");
            shownBelow(header, item);
            while (!item.hasOnClickListeners()) item = (View) item.getParent();
            item.performClick();
            device.settle();
            assertTrue(device.top() instanceof TCOpinionDetailActivity);

            // the header's opinion button opens the course's opinion board
            device.step("back");
            device.step("click opinion_button");
            assertTrue(device.top() instanceof TCOpinionActivity);
        } finally {
            device.stop();
        }
    }

    /** The drawer's report row (학습통계), tapped as a finger would. */
    private static String openReport(Device device) throws Exception {
        device.step("click menu_open_button");
        device.step("item menu_category_list 4");
        assertTrue(device.top() instanceof TCStudyReportActivity);
        return device.step("wait 10");
    }

    /** The view has a size and lies on the screen, below the bottom of the view above it. */
    private static void shownBelow(View above, View view) {
        int[] a = new int[2], v = new int[2];
        above.getLocationOnScreen(a);
        view.getLocationOnScreen(v);
        assertTrue(view.getHeight() > 0);
        assertTrue(v[1] + " < " + (a[1] + above.getHeight()), v[1] >= a[1] + above.getHeight());
        assertTrue(v[1] + view.getHeight() <= view.getRootView().getHeight());
    }

    private static void tab(Device device, int index) throws Exception {
        ((TabLayout) device.find("tabs")).getTabAt(index).select();
        device.settle();
    }

    private static View find(View view, Class<?> type) {
        if (type.isInstance(view)) return view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** The n-th (from 0) shown text view with this text. */
    private static View find(View root, String text, int n) {
        java.util.List<View> hits = new java.util.ArrayList<>();
        collect(root, text, hits);
        return hits.get(n);
    }

    private static void collect(View view, String text, java.util.List<View> hits) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) hits.add(view);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collect(((ViewGroup) view).getChildAt(i), text, hits);
        }
    }
}
