package com.peldavo.touchclass;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.webkit.WebView;
import android.widget.SeekBar;

import com.peldavo.touchclass.stub.device.Device;
import com.peldavo.touchclass.util.TCPreferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TCViewerFontSizeTest {

    /** Font size: the bottom bar's slider changes the text of the open page by the step moved, "default" takes
     *  it back, and the size chosen is kept for the pages of the next opening. */
    @Test
    public void fontSizeChangesThePageAndIsKeptForTheNextOpening() throws Exception {
        Device device = Device.loggedIn("hong@example.com", "test1234!");
        try {
            ViewerSteps.openViewer(device);
            device.step("wait 1500");
            WebView page = ViewerSteps.pageWith(device, "엑셀을 실행하면");
            assertNotNull(page);
            assertTrue(shadowOf(page).getLastLoadDataWithBaseURL().data.contains("fontSizeChange('0')"));

            device.step("click font_size_icon_button");
            assertEquals(View.VISIBLE, device.find("font_setting_layout").getVisibility());
            // the thumb let go near the right end: the largest size
            SeekBar slider = (SeekBar) device.find("course_progress_seekbar");
            slider.setProgress(37);
            shadowOf(slider).getOnSeekBarChangeListener().onStopTrackingTouch(slider);
            device.settle();
            assertEquals(40, slider.getProgress());
            assertEquals(4, TCPreferences.getInstance().getIntPreferences("font_size", 0));
            assertEquals("javascript:fontSizeChange('4')", shadowOf(page).getLastLoadedUrl());

            device.step("click font_default");
            assertEquals(20, slider.getProgress());
            assertEquals("javascript:fontSizeChange('-4')", shadowOf(page).getLastLoadedUrl());
            slider.setProgress(28);
            shadowOf(slider).getOnSeekBarChangeListener().onStopTrackingTouch(slider);
            device.settle();
            assertEquals("javascript:fontSizeChange('2')", shadowOf(page).getLastLoadedUrl());

            // closed and opened again: the page is built at the size kept
            device.step("click viewer_close_button");
            assertTrue(device.top() instanceof TCMyCourseDetailActivity);
            device.step("click start_button");
            device.step("wait 1500");
            page = ViewerSteps.pageWith(device, "엑셀을 실행하면");
            assertTrue(shadowOf(page).getLastLoadDataWithBaseURL().data.contains("fontSizeChange('2')"));
            // the slider stands where the size kept was chosen
            assertEquals(30, ((SeekBar) device.find("course_progress_seekbar")).getProgress());
        } finally {
            device.stop();
        }
    }
}
