/*
 * Walks one user session from a course's opinion detail into the sticker catalogue, downloads and
 * unzips the Basic pack, puts one of its stickers into a comment, and deletes every pack from the
 * settings screen. The session shares three pieces of state: the Device, the app's files/common
 * folder, and the stub server's comments read back through OpinionDetailTest.comments. The steps
 * must run in this order, because the sticker strip has images to click only once the pack's app
 * folder exists, and the delete check needs that same folder to have been made.
 */
package com.peldavo.touchclass;

import static com.peldavo.touchclass.UserTaps.tapRow;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;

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
            // the pack's row is scrolled away while it downloads, and its view comes back for the next pack: that one
            // is not shown as downloaded, and the pack shows its own state when it is in view again
            ListView list = (ListView) device.find("sticker_list");
            // Row 0's view takes the download click and is then handed to getView for position 1,
            // the way a scrolling list reuses a view; the VISIBLE check below proves pack 1 does
            // not inherit pack 0's downloading state.
            View row = list.getChildAt(0);
            row.findViewById(R.id.sticker_download_btn).performClick();
            list.getAdapter().getView(1, row, list);
            File packs = new File(RuntimeEnvironment.getApplication().getFilesDir(), "common");
            // the download runs on its own thread
            for (int i = 0; i < 20 && (new File(packs, "basic-en.zip").exists() || !new File(packs, "basic-en/app").isDirectory()); i++) device.step("wait 500");
            // Gives work queued after the unzip one more step to run before the reused row and the
            // list are checked.
            device.step("wait 500");
            assertEquals(View.VISIBLE, row.findViewById(R.id.sticker_download_btn).getVisibility());
            ((BaseAdapter) list.getAdapter()).notifyDataSetChanged();
            screen = device.step("wait 0");
            assertTrue(screen, screen.contains("[sticker_title] Basic") && screen.contains("완료"));
            assertTrue(Arrays.toString(packs.list()), new File(packs, "basic-en/app").isDirectory());

            device.step("click left_button");
            device.step("wait 500");
            // Takes the first ImageView with a click listener under sticker_first_line, searched
            // depth-first in child order.
            View sticker = firstClickableImage(device.find("sticker_first_line"));
            assertNotNull(sticker);
            sticker.performClick();
            device.step("wait 0");
            device.step("click comment_send_button");
            // The comment at index 1 of opinion 3002 is taken as the one sent here; its Cm_Stk
            // value must point into the Basic pack's folder.
            Map<String, Object> written = OpinionDetailTest.comments("3002").get(1);
            assertTrue(String.valueOf(written.get("Cm_Stk")), String.valueOf(written.get("Cm_Stk")).contains("/sticker/common/basic-en/"));

            // Opens the settings screen directly over the current one, without going through the
            // menus.
            device.top().startActivity(new android.content.Intent(device.top(), TCSettingActivity.class));
            device.step("wait 0");
            device.step("click sticker_delete");
            device.step("click ok_button");
            // Deleting the packs removes the whole common folder, not just basic-en inside it.
            assertFalse(packs.exists());
        } finally {
            device.stop();
        }
    }

    /**
     * Searches pre-order and depth-first, so a parent is tested before its children; a null root
     * or a tree with no clickable ImageView yields null.
     */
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
