/*
 * Checks a notice's replies against the stub server, looking at both the server's stored replies
 * (through replies) and the on-screen adapter after each action. openNotice goes from the alarm
 * button to the notices tab and opens the first notice, then returns its reply list for the tests
 * to drive with device.step commands. The first test follows a reply through its whole life in
 * order: a refused empty send, a secret reply, a reply with a picture from a simulated gallery
 * result, an edit in the opinion writer, a deletion, and closing with the panel open. Each step's
 * counts build on the one before: 1, 2, 3, then back to 2. The second test fakes the keyboard by
 * shrinking the root view's layout.
 */
package com.peldavo.touchclass;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.view.View;
import android.widget.ListView;

import com.peldavo.touchclass.item.AttachItem;
import com.peldavo.touchclass.stub.device.Device;
import com.peldavo.touchclass.stub.server.StubServer;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** A notice with its replies: write one with an image and as a secret, edit and delete it. */
@RunWith(RobolectricTestRunner.class)
public class TCNoticeActivityTest {

    /**
     * Returns the live Reply list stored on the matching notice, so a size read after an action
     * shows the server's current state. An unknown id fails the test with an AssertionError
     * instead of returning null.
     */
    @SuppressWarnings("unchecked")
    private static List<Map<String, Object>> replies(String ntId) {
        for (Map<String, Object> nt : (List<Map<String, Object>>) StubServer.data().get("notices"))
            if (ntId.equals(nt.get("Nt_Id"))) return (List<Map<String, Object>>) nt.get("Reply");
        throw new AssertionError("no notice " + ntId);
    }

    /** Opens the first notice (201, replies allowed) from the notices tab. */
    private static ListView openNotice(Device device) throws Exception {
        device.step("click alarm_button");
        device.step("click notic_button");
        ListView notices = (ListView) device.find("notice_list");
        // performItemClick calls the list's item-click listener for row 0 directly, and the wait
        // gives the notice activity time to start.
        notices.performItemClick(notices.getChildAt(0), 0, 0);
        device.step("wait 500");
        assertTrue(device.top() instanceof TCNoticeActivity);
        return (ListView) device.find("notice_comment_list");
    }

    @Test
    public void repliesAreWrittenWithAnImageAndAsASecretEditedAndDeleted() throws Exception {
        Device device = Device.loggedIn("hong@example.com", "test1234!");
        try {
            ListView comments = openNotice(device);
            // The notice begins with one reply, and it is counted both in the adapter and in the
            // count view.
            assertEquals(1, comments.getAdapter().getCount());
            assertEquals("1", ((android.widget.TextView) device.find("comment_count_view")).getText().toString());

            // an empty reply is refused by the screen
            String screen = device.step("click comment_send_button");
            // The expected text comes from the app's own string resource, so the check still holds
            // if the wording changes. The dump is passed as the message to show what appeared
            // instead.
            assertTrue(screen, screen.contains(RuntimeEnvironment.getApplication().getString(R.string.tc_input_comment)));
            device.step("click ok_button");
            // Dismissing the refusal must leave the server with the same single reply.
            assertEquals(1, replies("201").size());

            // a secret reply
            device.step("type comment_edit 비밀 댓글입니다");
            device.step("click lock_button");
            assertTrue(device.find("lock_button").isSelected());
            ScreenRows.assertSendable(device);
            device.step("click comment_send_button");
            device.step("wait 500");
            // The new reply is appended, so it sits at index 1, after the reply that was there
            // from the start.
            assertEquals(2, replies("201").size());
            Map<String, Object> secret = replies("201").get(1);
            assertEquals("비밀 댓글입니다", secret.get("Re_Desc"));
            assertEquals("1", secret.get("Re_Secret"));
            // The lock is cleared after sending, so the next reply is not secret unless it is
            // locked again.
            assertFalse(device.find("lock_button").isSelected());
            assertEquals("2", ((android.widget.TextView) device.find("comment_count_view")).getText().toString());

            // a reply with an image, picked in the gallery (its result as the gallery returns it)
            Activity notice = device.top();
            device.step("click content_add_button");
            // The gallery's starting intent is captured so that receiveResult can match it to the
            // pending request.
            Intent galleryIntent = device.top().getIntent();
            assertEquals(TCGalleryActivity.class.getName(), galleryIntent.getComponent().getClassName());
            while (device.top() != notice) device.step("back");
            // The result carries the list that picture() builds under attach_file, in the same
            // form the gallery returns.
            shadowOf(notice).receiveResult(galleryIntent, Activity.RESULT_OK, new Intent().putExtra("attach_file", picture()));
            device.step("wait 500");
            assertEquals(View.VISIBLE, device.find("attach_item_layout").getVisibility());
            device.step("type comment_edit 사진 댓글");
            device.step("click comment_send_button");
            // The longer wait leaves room for the picture upload before the server's list is read.
            device.step("wait 1000");
            assertEquals(3, replies("201").size());
            Map<String, Object> pictured = replies("201").get(2);
            assertEquals("사진 댓글", pictured.get("Re_Desc"));
            assertEquals("0", pictured.get("Re_Secret"));
            // Only the text notice is required in the stored image path. The full value is used as
            // the message so a failure shows it.
            assertTrue(String.valueOf(pictured.get("Re_Img")), String.valueOf(pictured.get("Re_Img")).contains("notice"));

            // the rows pressed below are on screen: the reply panel opened
            device.step("click comment_open_button");
            device.step("wait 500");
            // With the panel open, the third row has to be laid out. The row lookups below rely on
            // this.
            assertNotNull(comments.getChildAt(2));
            View row = ScreenRows.row(device, "comment_desc_text", "비밀 댓글입니다");         // the secret reply's row
            ScreenRows.assertLockShown(row);
            ScreenRows.assertApart(row, "comment_user_image", "comment_user_name_text", "lock_image", "comment_date_text", "comment_desc_text");
            // edit my secret reply: long press, modify, the editor's upload service saves it and the list follows
            device.step("hold notice_comment_list 1");
            device.step("click asc_button");
            assertTrue(device.top() instanceof TCOpinionWriteActivity);
            device.step("type opinion_write_edit 고친 댓글");
            device.step("click right_button");
            while (device.top() != notice) device.step("back");
            device.step("wait 1000");
            assertEquals("고친 댓글", replies("201").get(1).get("Re_Desc"));
            // Adapter items are the reply maps themselves, so the edited text is read from the
            // same keys the server stores.
            assertEquals("고친 댓글", ((Map<?, ?>) comments.getAdapter().getItem(1)).get("Re_Desc"));

            // delete it
            device.step("hold notice_comment_list 1");
            device.step("click desc_button");
            device.step("wait 1000");
            assertEquals(2, replies("201").size());
            // Deleting drops the count to 2 both at the server and in the adapter.
            assertEquals(2, comments.getAdapter().getCount());

            // the opened panel leaves the title bar to the finger: its 닫기 closes the notice
            assertEquals(View.GONE, device.find("comment_info_layout").getVisibility());
            // The close button is reached by a touch instead of a click call, so the assertion
            // depends on the touch landing on it while the panel is open.
            UserTaps.touch(device, device.find("left_button"));
            assertTrue("닫기 under the reply panel", notice.isFinishing());
        } finally {
            device.stop();
        }
    }

    /** The keyboard shows as the screen's root shrinking: the reply panel opens over the notice. */
    @Test
    public void theKeyboardOpensTheReplyPanel() throws Exception {
        Device device = Device.loggedIn("hong@example.com", "test1234!");
        try {
            openNotice(device);
            View info = device.find("comment_info_layout");
            assertEquals(View.VISIBLE, info.getVisibility());
            View body = device.find("body");
            // Laying the body out 300 pixels shorter is the shrink the screen reads as the
            // keyboard opening.
            body.layout(0, 0, body.getWidth(), body.getHeight() - 300);
            device.step("wait 500");
            assertEquals(View.GONE, info.getVisibility());
        } finally {
            device.stop();
        }
    }

    /**
     * Writes a 40×30 PNG to the app cache and wraps its absolute path in a single AttachItem
     * inside an ArrayList, the type the attach_file extra carries.
     */
    private static ArrayList<AttachItem> picture() throws Exception {
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), "reply.png");
        Bitmap bitmap = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(0xFF3366CC);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        AttachItem item = new AttachItem();
        item.setUrl(file.getAbsolutePath());
        item.setType(5);
        ArrayList<AttachItem> list = new ArrayList<>();
        list.add(item);
        return list;
    }
}
