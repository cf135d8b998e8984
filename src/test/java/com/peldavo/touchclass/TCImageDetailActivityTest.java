package com.peldavo.touchclass;

import static com.peldavo.touchclass.ViewerSteps.rows;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.webkit.WebView;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.peldavo.touchclass.stub.device.Device;
import com.peldavo.touchclass.stub.server.StubServer;
import com.peldavo.touchclass.util.TCURL;

import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TCImageDetailActivityTest {

    /** Job 19: an image tapped in the page opens the column's images at that one; each image shown is logged. */
    @Test
    public void imageDetailPagesTheColumnsImagesAndLogsEach() throws Exception {
        Device device = Device.loggedIn("hong@example.com", "test1234!");
        try {
            ViewerSteps.openViewer(device);
            WebView page = ViewerSteps.pageWith(device, "엑셀을 실행하면");
            String screen = ViewerSteps.bridge(device, page, "callselectionImageClick", TCURL.getDomain() + "/img/viewer_sheet.png", "904");
            assertTrue(screen, device.top() instanceof TCImageDetailActivity);
            assertEquals("2 / 2", ((TextView) device.find("image_position_text")).getText().toString());
            Map<String, Object> data = StubServer.data();
            List<Map<String, Object>> shown = rows(data, "elementlogs", "EType", "image", "Pg_Id", "10111", "Src", TCURL.getDomain() + "/img/viewer_sheet.png");
            assertFalse(shown.isEmpty());

            ((ViewPager) device.find("view_pager")).setCurrentItem(0);
            device.settle();
            assertEquals("1 / 2", ((TextView) device.find("image_position_text")).getText().toString());
            assertFalse(rows(data, "elementlogs", "EType", "image", "Src", TCURL.getDomain() + "/img/viewer_ribbon.png").isEmpty());
        } finally {
            device.stop();
        }
    }
}
