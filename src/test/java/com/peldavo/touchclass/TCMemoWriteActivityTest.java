/*
 * Drives memo writing, viewing, editing and deleting through the viewer's JavaScript bridge and
 * checks each change in the server's memo rows. The write call carries the word the page selected,
 * and the select call opens, by its id, a memo that is already in the server's data.
 */
package com.peldavo.touchclass;

import static com.peldavo.touchclass.ViewerSteps.rows;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.webkit.WebView;

import com.peldavo.touchclass.stub.device.Device;
import com.peldavo.touchclass.stub.server.StubServer;

import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TCMemoWriteActivityTest {

    /** A memo on a word the page selected (an empty one refused), then a memo the page shows opened, edited
     *  and deleted. */
    @Test
    public void memoWrittenFromSelectionThenViewedEditedDeleted() throws Exception {
        Device device = Device.loggedIn("hong@example.com", "test1234!");
        try {
            ViewerSteps.openViewer(device);
            WebView page = ViewerSteps.pageWith(device, "셀에 값을 입력하고");
            // The JSON gives the unit id, the selection index and the selected word that the new
            // memo is attached to.
            ViewerSteps.bridge(device, page, "callMemoDataByWrite", "{\"cuId\":\"901\",\"idx\":0,\"word\":\"값\"}");
            assertTrue(device.top() instanceof TCMemoWriteActivity);
            // Saving with empty text is refused with a dialog and writes nothing.
            String screen = device.step("click right_button");
            assertTrue(screen.contains("[dialog_content] 메모를 입력해 주세요."));
            device.step("click ok_button");
            device.step("type memo_write_edit 값은 숫자나 글자");
            device.step("click right_button");
            Map<String, Object> data = StubServer.data();
            // Exactly one matching row shows that the save kept the unit, word and text and was
            // not doubled; after saving, the writer returns to the viewer.
            assertEquals(1, rows(data, "memos", "Cu_Id", "901", "Mm_Word", "값", "Mm_Desc", "값은 숫자나 글자").size());
            assertTrue(device.top() instanceof TCViewerActivity);

            screen = ViewerSteps.bridge(device, page, "callMemoSelect", "{\"Cu_Id\":\"901\",\"Mm_Id\":\"2801\"}");
            assertTrue(device.top() instanceof TCMemoDetailActivity);
            assertTrue(screen, screen.contains("탭 키로도 이동 가능"));
            device.step("click modify_button");
            // From the modify menu, asc_button opens the writer filled with the memo's current
            // text.
            screen = device.step("click asc_button");
            assertTrue(device.top() instanceof TCMemoWriteActivity);
            assertTrue(screen.contains("[memo_write_edit] 탭 키로도 이동 가능"));
            device.step("type memo_write_edit 탭 키나 Enter 키");
            device.step("click right_button");
            // Saving an edit updates the same memo id and returns to the detail screen.
            assertEquals(1, rows(data, "memos", "Mm_Id", "2801", "Mm_Desc", "탭 키나 Enter 키").size());
            assertTrue(device.top() instanceof TCMemoDetailActivity);
            device.step("click modify_button");
            // desc_button in the same menu deletes the memo, leaving no row with its id.
            device.step("click desc_button");
            assertTrue(rows(data, "memos", "Mm_Id", "2801").isEmpty());
        } finally {
            device.stop();
        }
    }
}
