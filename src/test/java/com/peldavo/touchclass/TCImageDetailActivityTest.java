/*
 * Drives the image detail screen through the viewer's JavaScript bridge on a logged-in device and
 * checks both what it shows and what it records in the server's data. Each test builds its own
 * device and stops it in a finally block, so the device is torn down even when an assertion fails.
 * The first test follows a tapped image through paging, element logging and double-tap zoom, then
 * opens an image from a quiz. The second and third tests press the download button under different
 * storage permissions and fetch results, then check the saved file, the media-scan broadcast and
 * the loading dialog. The two private helpers read the zoom scale and send a synthetic double tap.
 */
package com.peldavo.touchclass;

import static com.peldavo.touchclass.ViewerSteps.rows;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Environment;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.peldavo.touchclass.lib.photoview.PhotoView;
import com.peldavo.touchclass.stub.device.Device;
import com.peldavo.touchclass.stub.server.StubServer;
import com.peldavo.touchclass.util.TCURL;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class TCImageDetailActivityTest {

    /** An image tapped in the page opens the column's images at that one; each image shown is logged; a double
     *  tap zooms the image in and a second one back out. */
    @Test
    public void imageDetailPagesTheColumnsImagesAndLogsEach() throws Exception {
        Device device = Device.loggedIn("hong@example.com", "test1234!");
        try {
            ViewerSteps.openViewer(device);
            WebView page = ViewerSteps.pageWith(device, "엑셀을 실행하면");
            // The bridge call returns the screen text, which serves only as the failure message of
            // the next assertion.
            String screen = ViewerSteps.bridge(device, page, "callselectionImageClick", TCURL.getDomain() + "/img/viewer_sheet.png", "904");
            assertTrue(screen, device.top() instanceof TCImageDetailActivity);
            // The tapped image is the second of two images in its column, so the counter opens at
            // "2 / 2" rather than on the first page.
            assertEquals("2 / 2", ((TextView) device.find("image_position_text")).getText().toString());
            Map<String, Object> data = StubServer.data();
            // Showing the tapped image must already have written a log row for it, with the image
            // type, the page id and its source address.
            List<Map<String, Object>> shown = rows(data, "elementlogs", "EType", "image", "Pg_Id", "10111", "Src", TCURL.getDomain() + "/img/viewer_sheet.png");
            assertFalse(shown.isEmpty());

            ((ViewPager) device.find("view_pager")).setCurrentItem(0);
            // Settling after the page change lets the page switch and its logging run before the
            // counter and the logs are read.
            device.settle();
            assertEquals("1 / 2", ((TextView) device.find("image_position_text")).getText().toString());
            assertFalse(rows(data, "elementlogs", "EType", "image", "Src", TCURL.getDomain() + "/img/viewer_ribbon.png").isEmpty());

            ViewPager pager = (ViewPager) device.find("view_pager");
            PhotoView image = null;
            // This loop picks the page that is in view: the pager keeps neighbouring pages as
            // children too, and the current one is the child whose left edge equals the pager's
            // scroll offset. A child with no drawable has not loaded its image yet and is passed
            // over.
            for (int i = 0; i < pager.getChildCount(); i++) {
                View child = pager.getChildAt(i).findViewById(R.id.detail_image);
                if (pager.getChildAt(i).getLeft() == pager.getScrollX() && ((PhotoView) child).getDrawable() != null) image = (PhotoView) child;
            }
            // The fitted scale is read before any tap, so both later checks compare against the
            // image's own starting size rather than a fixed number.
            float fitted = scale(image);
            doubleTap(image);
            // The first double tap doubles the scale (a fitted 0.5 becomes 1.0), checked within
            // 0.001 to allow for float rounding.
            assertEquals(2 * fitted, scale(image), 0.001f);
            doubleTap(image);
            assertEquals(fitted, scale(image), 0.001f);

            // an image in a quiz opens alone
            device.step("back");
            ((ViewPager) device.find("content_view_pager")).setCurrentItem(1);
            // The wait gives the second content page time to load before its markup is searched
            // for the quiz question.
            device.step("wait 1500");
            page = ViewerSteps.pageWith(device, "data-qs_id='Q905'");
            ViewerSteps.bridge(device, page, "callselectionImageClick", TCURL.getDomain() + "/img/viewer_ribbon.png", "905");
            assertTrue(device.top() instanceof TCImageDetailActivity);
            // Inside a quiz the image is not paged with others, so the counter shows one of one.
            assertEquals("1 / 1", ((TextView) device.find("image_position_text")).getText().toString());
        } finally {
            device.stop();
        }
    }

    /** The image shown saved to the gallery (a file in Pictures/touchclass, announced to the media scanner);
     *  with storage refused the app asks, and on a refusal says why and saves nothing. */
    @Test
    public void saveToGalleryAfterStorageIsAllowed() throws Exception {
        Device device = Device.loggedIn("hong@example.com", "test1234!");
        try {
            ViewerSteps.openViewer(device);
            WebView page = ViewerSteps.pageWith(device, "엑셀을 실행하면");
            ViewerSteps.bridge(device, page, "callselectionImageClick", TCURL.getDomain() + "/img/viewer_sheet.png", "904");
            Activity detail = device.top();
            assertTrue(detail instanceof TCImageDetailActivity);
            // The expected save folder is a touchclass folder under the public Pictures directory;
            // it is checked after each attempt to see whether anything was written.
            File folder = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "touchclass");

            // storage refused: the app asks for it; refused again, it explains and saves nothing
            shadowOf(detail.getApplication()).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
            device.step("click down_load_button");
            // With the permission denied, pressing download records a permission request on the
            // shadow activity instead of saving. No system dialog appears, so the test delivers
            // the refusal itself through the activity's result callback, using the recorded
            // request code.
            ShadowActivity.PermissionsRequest asked = shadowOf(detail).getLastRequestedPermission();
            assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, asked.requestedPermissions[0]);
            detail.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[] {PackageManager.PERMISSION_DENIED});
            String screen = device.step("wait 0");
            assertTrue(screen, screen.contains("저장소 접근 권한이 필요합니다."));
            assertTrue(screen, screen.contains("[toast] Permission Denied"));
            // This passes when the folder was never created or is empty.
            assertFalse(folder.exists() && folder.list().length > 0);
            // The explanation dialog is dismissed so that the next download press reaches the
            // activity.
            device.step("click ok_button");

            // allowed in the settings: the image shown is saved
            shadowOf(detail.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
            device.step("click down_load_button");
            // The one-second wait gives the download and the file write time to finish before the
            // folder is listed.
            screen = device.step("wait 1000");
            assertTrue(screen, screen.contains("이미지를 저장했습니다."));
            File[] saved = folder.listFiles();
            // Exactly one file also shows that the earlier refused attempt wrote nothing.
            assertEquals(1, saved.length);
            assertTrue(saved[0].getName().endsWith(".jpg") && saved[0].length() > 0);
            // The last broadcast the application sent is taken as the scan request for the new
            // file.
            Intent scan = shadowOf(detail.getApplication()).getBroadcastIntents().get(shadowOf(detail.getApplication()).getBroadcastIntents().size() - 1);
            assertEquals(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, scan.getAction());
            assertEquals(Uri.fromFile(saved[0]), scan.getData());
        } finally {
            device.stop();
        }
    }

    /** An image that cannot be fetched for saving ends the wait: the loading dialog goes. */
    @Test
    public void saveOfAnImageThatCannotBeFetchedEndsTheWait() throws Exception {
        Device device = Device.loggedIn("hong@example.com", "test1234!");
        try {
            ArrayList<String> images = new ArrayList<>();
            images.add(TCURL.getDomain() + "/img/removed");                      // a dead link
            // The screen is opened directly, bypassing the viewer, with a one-item image list
            // whose address the server cannot serve.
            device.top().startActivity(new Intent(device.top(), TCImageDetailActivity.class).putExtra("image_list", images));
            device.step("wait 0");
            assertTrue(device.top() instanceof TCImageDetailActivity);
            // Permission is granted first, so the download press goes straight to fetching instead
            // of asking.
            shadowOf(device.top().getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
            device.step("click down_load_button");
            String screen = device.step("wait 1000");
            // No dialog after the wait means the failed fetch dismissed the loading dialog instead
            // of leaving it up.
            assertNull(screen, device.dialog());
        } finally {
            device.stop();
        }
    }

    /**
     * Entry 0 of an Android Matrix's values is its horizontal scale, which equals the zoom level
     * when the image is scaled evenly.
     */
    private static float scale(PhotoView image) {
        float[] values = new float[9];
        image.getImageMatrix().getValues(values);
        return values[0];
    }

    private static void doubleTap(PhotoView image) {
        long at = SystemClock.uptimeMillis();
        float x = image.getWidth() / 2f, y = image.getHeight() / 2f;
        int[] actions = {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP, MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP};
        for (int i = 0; i < actions.length; i++) {
            // The events fall at 0, 50, 100 and 150 ms after now. The first down/up pair shares
            // the first down time, and the second pair uses its own down time at 100 ms, so the
            // events read as two closely spaced taps at the view's centre.
            MotionEvent event = MotionEvent.obtain(i < 2 ? at : at + 100, at + 50 * i, actions[i], x, y, 0);
            image.dispatchTouchEvent(event);
            // Each obtained event is recycled once it has been dispatched, as MotionEvent.obtain
            // expects.
            event.recycle();
        }
    }
}
