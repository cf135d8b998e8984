package com.peldavo.touchclass;

import static com.peldavo.touchclass.UserTaps.tapRow;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;

import com.peldavo.touchclass.stub.device.Device;

import java.io.File;
import java.util.Arrays;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The sticker catalogue, a pack downloaded and unzipped, a sticker put in a comment, the packs deleted in the settings. */
@RunWith(RobolectricTestRunner.class)
public class StickerTest {

    @Test
    public void downloadAPackPickAStickerIntoACommentAndDeleteThePacks() throws Exception {
        Device device = Device.loggedIn("hong@example.com", "test1234!");
        try {
            device.step("item course_list 1 0");                 // the first course of the course home
            device.step("click opinion_button");
            tapRow(device, "opinion_description_text");
            assertTrue(device.top() instanceof TCOpinionDetailActivity);
            String screen = device.step("click sticker_button");
            assertTrue(screen, screen.contains("[sticker_download_btn]"));               // no pack yet
            screen = device.step("click sticker_download_btn");
            assertTrue(device.top() instanceof TCStickerAddAcitivity);
            assertTrue(screen, screen.contains("[sticker_title] Basic") && screen.contains("[sticker_title] Group friends"));
            device.step("click sticker_download_btn");
            screen = device.step("wait 1500");
            for (int i = 0; i < 10 && !screen.contains("완료"); i++) screen = device.step("wait 500"); // the download runs on its own thread
            assertTrue(screen, screen.contains("완료"));
            File packs = new File(RuntimeEnvironment.getApplication().getFilesDir(), "common");
            assertTrue(Arrays.toString(packs.list()), new File(packs, "basic-en/app").isDirectory());

            device.step("click left_button");
            device.step("wait 500");
            View sticker = firstClickableImage(device.find("sticker_first_line"));
            assertNotNull(sticker);
            sticker.performClick();
            device.step("wait 0");
            device.step("click comment_send_button");
            Map<String, Object> written = OpinionDetailTest.comments("3002").get(1);
            assertTrue(String.valueOf(written.get("Cm_Stk")), String.valueOf(written.get("Cm_Stk")).contains("/sticker/common/basic-en/"));

            device.top().startActivity(new android.content.Intent(device.top(), TCSettingActivity.class));
            device.step("wait 0");
            device.step("click sticker_delete");
            device.step("click ok_button");
            assertFalse(packs.exists());
        } finally {
            device.stop();
        }
    }

    private static View firstClickableImage(View root) {
        if (root == null) return null;
        if (root instanceof android.widget.ImageView && root.hasOnClickListeners()) return root;
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                View found = firstClickableImage(((ViewGroup) root).getChildAt(i));
                if (found != null) return found;
            }
        }
        return null;
    }
}
