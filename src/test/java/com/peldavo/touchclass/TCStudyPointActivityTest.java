/*
 * Logs in, clears the popups the course home raises and opens the profile. For park it reads the
 * study-point history rows; for the support account hong it checks that the profile hides both
 * points entries.
 */
package com.peldavo.touchclass;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.peldavo.touchclass.stub.device.Device;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.util.ArrayList;
import java.util.List;

/** The study-point history from the profile, newest first. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class TCStudyPointActivityTest {

    @Test
    public void historyNewestFirst() throws Exception {
        Device device = Device.loggedIn("park@example.com", "park1234!");
        try {
            // After the notice closes, the ranking popup can open more than once, so the loop taps
            // left_button until none is on top.
            device.step("click close_button");
            while (device.top() instanceof TCRankingPopupActivity) device.step("click left_button");
            String screen = device.step("click user_image");
            // The count 37 equals the sum of the three rows below: 12 + 15 + 10.
            assertTrue(screen, screen.contains("[study_cnt_text] 37"));
            device.step("click study_point");
            assertTrue(device.top() instanceof TCStudyPointActivity);
            RecyclerView list = (RecyclerView) device.find("study_list");
            List<String> rows = new ArrayList<>();
            // Only the RecyclerView's attached children are read, so all three rows must fit on
            // the screen to be counted.
            for (int i = 0; i < list.getChildCount(); i++) {
                View row = list.getChildAt(i);
                rows.add(text(row, R.id.title_text) + " " + text(row, R.id.point_text));
            }
            assertEquals(List.of("학습 시작(직장인 엑셀 기초) + 12", "의견 작성 + 15", "학습 시작(직장인 엑셀 기초) + 10"), rows);
        } finally {
            device.stop();
        }
    }

    /** A support account's profile offers neither the ranking nor the study points. */
    @Test
    public void supportAccountHasNoPointsEntry() throws Exception {
        Device device = Device.loggedIn("hong@example.com", "test1234!");
        try {
            // hong can get alert dialogs after the notice closes; each is dismissed with ok_button
            // before the popup loop runs.
            device.step("click close_button");
            while (device.dialog() != null) device.step("click ok_button");
            while (device.top() instanceof TCRankingPopupActivity) device.step("click left_button");
            device.step("click user_image");
            assertTrue(device.top() instanceof TCProfileActivity);
            assertEquals(View.GONE, device.find("study_point").getVisibility());
            assertEquals(View.GONE, device.find("ranking_btn").getVisibility());
        } finally {
            device.stop();
        }
    }

    /**
     * Reads the text of the row's child with this id; a row without that id throws a
     * NullPointerException.
     */
    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }
}
