/*
 * Drives a logged-in simulated device through replying to a notice and then editing that same
 * reply, and checks the change in the stub server's data. The test opens TCNoticeActivity directly
 * with a notice map as extras and posts a reply. It finds that reply as the last entry of the
 * notice's "Reply" list, then long-presses its row, goes through the opinion editor and waits for
 * the background upload before reading the same map again. The replies helper reads the stub
 * server's shared data on each call, so its size and entries reflect whatever the app has sent so
 * far.
 */
package com.peldavo.touchclass;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.peldavo.touchclass.stub.device.Device;
import com.peldavo.touchclass.stub.server.StubServer;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** A notice reply: an own reply is long-pressed, edited in the opinion editor and sent through TCService. */
@RunWith(RobolectricTestRunner.class)
public class NoticeReplyEditTest {

    @Test
    public void editMyReplyToANotice() throws Exception {
        // Each test builds its own logged-in device and stops it in the finally block, so a
        // failing assertion still releases it.
        Device device = Device.loggedIn("hong@example.com", "test1234!");
        try {
            // The keys are the ones the notice screen reads from its extras; "Nt_Id" 201 must
            // match the notice that the replies helper looks for in the stub server's data.
            HashMap<String, String> notice = new HashMap<>();                                 // the notice list's item
            notice.put("Nt_Id", "201");
            notice.put("Nt_Title", "12월 학습 이벤트 안내");
            notice.put("Nt_Date", "2026-12-01 09:00:00");
            notice.put("Nt_Desc", "<p>12월 한 달 동안 의견을 남기면 포인트를 드립니다.</p>");
            notice.put("is_Reply", "1");
            device.top().startActivity(new Intent(device.top(), TCNoticeActivity.class)       // as the notice list opens it
                    .putExtra("notice_data", notice).putExtra("notice_type", "Notice"));
            // A zero wait lets the started activity come to the top before its class is checked.
            device.step("wait 0");
            assertTrue(device.top() instanceof TCNoticeActivity);
            device.step("type comment_edit 저도 참여합니다");
            String screen = device.step("click comment_send_button");
            // A dialog may or may not follow the send; it is dismissed only when one is showing,
            // so the flow goes on either way.
            if (device.dialog() != null) screen = device.step("click ok_button");
            // The reply just sent is expected at the end of the list; the map is kept so the last
            // check reads this very entry after the edit.
            Map<String, Object> mine = replies().get(replies().size() - 1);
            assertEquals("hong@example.com", mine.get("Mb_Mail"));

            device.step("click comment_open_button");                           // the reply panel opened
            // The row index is the list size minus one: with three replies the long press goes to
            // row 2, the reply sent above.
            screen = device.step("hold notice_comment_list " + (replies().size() - 1));      // a long press on my reply
            // Passing the screen dump as the message shows what was on screen if no menu dialog
            // opened.
            assertNotNull(screen, device.dialog());
            device.step("click asc_button");
            assertTrue(device.top() instanceof TCOpinionWriteActivity);
            device.step("type opinion_write_edit 이벤트에 꼭 참여하겠습니다");
            device.step("click right_button");
            device.step("wait 1500");                                         // TCService runs the upload
            // Reads Re_Desc from the map kept earlier, so the check passes only if the server
            // changed that entry in place rather than adding a new one.
            assertEquals("이벤트에 꼭 참여하겠습니다", mine.get("Re_Desc"));
        } finally {
            device.stop();
        }
    }

    @SuppressWarnings("unchecked")
    private static List<Map<String, Object>> replies() {
        for (Map<String, Object> nt : (List<Map<String, Object>>) StubServer.data().get("notices"))
            if ("201".equals(nt.get("Nt_Id"))) return (List<Map<String, Object>>) nt.get("Reply");
        return null;
    }
}
