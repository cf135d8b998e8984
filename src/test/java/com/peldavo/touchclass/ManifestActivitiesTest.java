/*
 * Reads the app's activities from the PackageManager, keeps those in the com.peldavo.touchclass
 * package, and for each one runs setup with the intent from intentOf, settles the stub device, and
 * then pauses, stops and destroys it. Failures are collected rather than stopping the loop, so one
 * run names every activity that fails; the collected text must be empty and more than 40
 * activities must have started. The device starts logged in, and empty course files are written
 * first for screens that read them.
 */
package com.peldavo.touchclass;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;

import com.peldavo.touchclass.stub.device.Device;
import com.peldavo.touchclass.util.TCUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.HashMap;

/** Every activity the manifest declares for the app is created, started and shown with the intent its callers send. */
@RunWith(RobolectricTestRunner.class)
public class ManifestActivitiesTest {

    @Test
    public void everyActivityOfTheManifestComesUp() throws Exception {
        Device device = Device.loggedIn("hong@example.com", "test1234!");
        StringBuilder failed = new StringBuilder();
        int started = 0;
        try {
            Application app = RuntimeEnvironment.getApplication();
            // TCCourseActivity leaves the course maps in these files for the search screen
            TCUtil.writeToFile(app, "{}", "mycourse");
            TCUtil.writeToFile(app, "{}", "opencourse");
            // Without GET_ACTIVITIES the activities array is not filled in.
            ActivityInfo[] activities = app.getPackageManager()
                    .getPackageInfo(app.getPackageName(), PackageManager.GET_ACTIVITIES).activities;
            for (ActivityInfo info : activities) {
                // Activities declared by libraries outside the app's package are skipped.
                if (!info.name.startsWith("com.peldavo.touchclass.")) continue;
                // The class lookup is outside the try, so a declared name that cannot be loaded as
                // an Activity subclass fails the whole test at once instead of being collected.
                Class<? extends Activity> type = Class.forName(info.name).asSubclass(Activity.class);
                try {
                    ActivityController<? extends Activity> controller =
                            Robolectric.buildActivity(type, intentOf(app, type)).setup();
                    device.settle();
                    // Each activity is taken down before the next one starts, so started screens
                    // do not pile up on the device.
                    controller.pause().stop().destroy();
                    started++;
                } catch (Throwable e) {
                    failed.append(info.name).append(": ").append(e).append('\n');
                }
            }
        } finally {
            device.stop();
        }
        assertEquals("", failed.toString());
        // The count check stops an empty or wrongly filtered activity list from passing with no
        // failures.
        assertEquals(true, started > 40);
    }

    /** A plain intent, with the extras its callers always pass where a screen can't start without them. */
    private static Intent intentOf(Application app, Class<? extends Activity> type) {
        // The same course map is passed as coursedata to the three course screens that need it.
        Intent intent = new Intent(app, type);
        HashMap<String, String> course = new HashMap<>();
        course.put("CsT_Id", "101");
        course.put("Mc_Id", "7001");
        course.put("Cs_Name", "직장인 엑셀 기초");
        if (type == ActionViewActivity.class) {
            // ActionViewActivity gets a VIEW link whose Mb_Mail matches the logged-in account.
            intent.setAction(Intent.ACTION_VIEW).setData(Uri.parse("touchclass://open?Mb_Mail=hong@example.com"));
        } else if (type == TCAlarmShareActivity.class) {
            Bundle push = new Bundle();
            push.putString("Type", "Store");
            intent.putExtra("push_bundle", push);
        } else if (type == TCGroupStatusChangeActivity.class) {
            HashMap<String, String> group = new HashMap<>();
            group.put("Cp_Id", "kb");
            group.put("Cp_Name", "터치클래스 학습그룹");
            group.put("Mb_Status", "0");
            intent.putExtra("groupData", group).putExtra("status", "0");
        } else if (type == TCMyCourseDetailActivity.class || type == TCOpenCourseDetailAcitivity.class
                || type == TCCourseReportActivity.class) {
            intent.putExtra("coursedata", course);
        } else if (type == TCViewerSearchActivity.class) {
            intent.putExtra("CsT_Id", "101").putExtra("Cc_Id", "1011").putExtra("Op_Text", "엑셀");
        } else if (type == TCMemoDetailActivity.class) {
            HashMap<String, String> memo = new HashMap<>();
            memo.put("Mm_Id", "2801");
            memo.put("CsT_Id", "101");
            memo.put("Mm_Desc", "탭 키로도 이동 가능");
            // The memo screen takes the whole memo map under the key "Mm_Id", together with a type
            // of "store".
            intent.putExtra("Mm_Id", memo).putExtra("type", "store");
        } else if (type == TCImageDetailActivity.class) {
            ArrayList<String> images = new ArrayList<>();
            images.add("http://127.0.0.1/img/course101.png");
            // image_list_position 0 points at the only image in the list.
            intent.putExtra("image_list", images).putExtra("image_list_position", 0);
        } else if (type == TCOpinionDetailActivity.class) {
            HashMap<String, String> opinion = new HashMap<>();
            opinion.put("Op_Id", "3001");
            // As with memos, the opinion screen gets a map under "Op_Id", not a plain id.
            intent.putExtra("Op_Id", opinion);
        } else if (type == TCPopupActivity.class) {
            // The popup gets a result flag, a file name and path, and a URL.
            intent.putExtra("success", "ok").putExtra("fileName", "a.pdf").putExtra("filePath", "/sdcard/a.pdf")
                    .putExtra("url", "http://127.0.0.1/files/a.pdf");
        }
        return intent;
    }
}
