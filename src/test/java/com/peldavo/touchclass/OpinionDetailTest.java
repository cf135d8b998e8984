/*
 * Exercises the opinion detail screen, reached from the board or from the search, and checks both
 * the screen dump and the comments and likes the stub server stores. The first test covers an
 * empty send that the app rejects, a secret comment that mentions another member, the like and
 * scrap counters, unliking, and deleting the comment. The second feeds a fake media store with one
 * JPEG so that the gallery can return a picture for a comment. The third cuts the mobile network
 * so that a comment fails, then deletes that comment from its row. The static opinion and comments
 * helpers look entries up by Op_Id in the shared stub data and are reused by OpinionWriteTest.
 */
package com.peldavo.touchclass;

import static com.peldavo.touchclass.UserTaps.shown;
import static com.peldavo.touchclass.UserTaps.tap;
import static com.peldavo.touchclass.UserTaps.tapRow;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.EditText;

import com.peldavo.touchclass.stub.device.Device;
import com.peldavo.touchclass.stub.server.StubServer;

import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/** An opinion's detail, reached from the search: a secret comment with an @mention, like, scrap, comment delete;
 *  a comment with one picture from the gallery. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)          // text measured as drawn: rows checked as they show
@RunWith(RobolectricTestRunner.class)
public class OpinionDetailTest {

    @Test
    public void commentWithMentionLikeScrapAndDeleteTheComment() throws Exception {
        Device device = Device.loggedIn("hong@example.com", "test1234!");
        try {
            device.step("item course_list 1 0");                 // the first course of the course home
            device.step("click opinion_button");
            device.step("click write_search_button");
            device.step("type search_edittext 함수");
            device.step("click search_button");
            device.find("link_layout").performClick();                          // the result's link preview opens its link
            // getNextStartedActivity takes the intent off Robolectric's record of started
            // activities, so only the link's data string is checked and the device stays on the
            // search screen.
            assertEquals("https://help.service.example/excel", shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getDataString());
            tapRow(device, "opinion_description_text");
            assertTrue(device.top() instanceof TCOpinionDetailActivity);

            String screen = device.step("click comment_send_button");      // nothing typed: the app's own check
            assertNotNull(screen, device.dialog());
            device.step("click ok_button");
            // The rejected send left the server's list at its one seeded comment.
            assertEquals(1, comments("3002").size());

            device.step("click comment_user_name_text");                     // @김영희
            ((EditText) device.find("comment_edit")).append("감사합니다");
            // The lock makes the comment secret, which the server records as Cm_Secret "1".
            device.step("click lock_button");
            ScreenRows.assertSendable(device);
            screen = device.step("click comment_send_button");
            // The new comment is the second entry, after the seeded one at index 0.
            Map<String, Object> written = comments("3002").get(1);
            // The mentioned member's mail is stored in Hash_Tag, and Cm_Desc wraps the mention in
            // a span whose data-mb_mail attribute holds the same mail, followed by the typed
            // words.
            assertEquals("kim@example.com", written.get("Hash_Tag"));
            assertEquals("1", written.get("Cm_Secret"));
            assertTrue(String.valueOf(written.get("Cm_Desc")), String.valueOf(written.get("Cm_Desc")).contains("data-mb_mail=\"kim@example.com\">@김영희</span> 감사합니다"));
            if (device.dialog() != null) screen = device.step("click ok_button");      // the first-comment badge
            assertTrue(screen, screen.contains("감사합니다"));
            assertTrue(screen, screen.contains("초 전"));                          // written just now, in the phone's time
            android.view.View row = ScreenRows.row(device, "comment_desc_text", "감사합니다");    // the secret comment's row
            ScreenRows.assertLockShown(row);
            // The secret comment's six views (picture, name, lock, date, text and modify button)
            // must not overlap one another.
            ScreenRows.assertApart(row, "comment_user_image", "comment_user_name_text", "lock_image", "comment_date_text", "comment_desc_text", "comment_modify_btn");

            // Like is a toggle: this click raises the count to 1 and a later click brings it back
            // to 0.
            screen = device.step("click like_layout");
            assertTrue(screen, screen.contains("[opinion_like_count_text] 1"));
            screen = device.step("click store_layout");
            // Scrapping raises the save count and shows a saved notice, which must be dismissed
            // before the next click.
            assertTrue(screen, screen.contains("[opinion_save_count_text] 1") && screen.contains("보관함에 저장했습니다."));
            device.step("click ok_button");
            screen = device.step("click like_layout");                         // unlike
            assertTrue(screen, screen.contains("[opinion_like_count_text] 0"));
            // After the unlike, the opinion's likes list on the server is empty, not just the
            // count on screen.
            assertEquals(0, ((List<?>) opinion("3002").get("likes")).size());

            // The comment's modify button opens its menu; desc_button then deletes, leaving the
            // server with only the seeded comment.
            tap(device, shown(device.top().getWindow().getDecorView(), "comment_modify_btn", null));
            screen = device.step("click desc_button");
            assertFalse(screen, screen.contains("감사합니다"));
            assertEquals(1, comments("3002").size());
        } finally {
            device.stop();
        }
    }

    @Test
    public void commentWithOnePictureFromTheGallery() throws Exception {
        Device device = Device.loggedIn("hong@example.com", "test1234!");
        try {
            android.app.Application app = org.robolectric.RuntimeEnvironment.getApplication();
            // A real 8×8 JPEG is written to the cache dir, so the gallery row points at a file
            // that can be read.
            java.io.File file = new java.io.File(app.getCacheDir(), "photo.jpg");
            try (java.io.FileOutputStream out = new java.io.FileOutputStream(file)) {
                android.graphics.Bitmap.createBitmap(8, 8, android.graphics.Bitmap.Config.ARGB_8888).compress(android.graphics.Bitmap.CompressFormat.JPEG, 80, out);
            }
            // The gallery reads the media store only once the image permission is granted.
            org.robolectric.Shadows.shadowOf(app).grantPermissions(android.Manifest.permission.READ_MEDIA_IMAGES);
            // Media returns this cursor for every query, whatever projection is asked for; its one
            // row, id 31, points at the file written above with its real length.
            android.database.MatrixCursor rows = new android.database.MatrixCursor(new String[] {android.provider.MediaStore.MediaColumns._ID,
                    android.provider.MediaStore.MediaColumns.DATA, android.provider.MediaStore.MediaColumns.SIZE, android.provider.MediaStore.Images.ImageColumns.ORIENTATION});
            rows.addRow(new Object[] {31, file.getPath(), file.length(), 0});
            OpinionWriteTest.Media.rows = rows;
            // Registers the Media provider under the MediaStore authority, so the app's media
            // queries get the cursor set just before.
            org.robolectric.Robolectric.buildContentProvider(OpinionWriteTest.Media.class).create(android.provider.MediaStore.AUTHORITY);

            device.step("item course_list 1 0");                 // the first course of the course home
            device.step("click opinion_button");
            tapRow(device, "opinion_description_text");
            device.step("click content_add_button");
            assertTrue(device.top() instanceof TCGalleryActivity);
            android.widget.GridView grid = (android.widget.GridView) device.find("gallery_grid");
            grid.performItemClick(grid.getChildAt(0), 0, 0);                          // one picture returns on the tap
            // A zero wait lets the gallery finish and the detail screen come back to the top.
            device.step("wait 0");
            assertTrue(device.top() instanceof TCOpinionDetailActivity);
            device.step("type comment_edit 예시 화면입니다");
            device.step("click comment_send_button");
            // The comment and its picture are uploaded during this wait; afterwards Cm_Img holds a
            // server path under /files/photo/.
            device.step("wait 1000");
            Map<String, Object> written = comments("3002").get(1);
            assertEquals("예시 화면입니다", written.get("Cm_Desc"));
            assertTrue(String.valueOf(written.get("Cm_Img")), String.valueOf(written.get("Cm_Img")).contains("/files/photo/"));
        } finally {
            device.stop();
        }
    }

    @Test
    public void aCommentThatFailedToSendIsDeleted() throws Exception {
        Device device = Device.loggedIn("hong@example.com", "test1234!");
        try {
            device.step("item course_list 1 0");                 // the first course of the course home
            device.step("click opinion_button");
            tapRow(device, "opinion_description_text");
            // Robolectric's connectivity manager is told that the mobile network is disconnected,
            // so the comment's upload fails.
            android.net.ConnectivityManager cm = (android.net.ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(android.content.Context.CONNECTIVITY_SERVICE);
            shadowOf(cm).setNetworkInfo(android.net.ConnectivityManager.TYPE_MOBILE, org.robolectric.shadows.ShadowNetworkInfo.newInstance(android.net.NetworkInfo.DetailedState.DISCONNECTED,
                    android.net.ConnectivityManager.TYPE_MOBILE, 0, true, android.net.NetworkInfo.State.DISCONNECTED));
            device.step("type comment_edit 나중에 보낼 댓글");
            device.step("click comment_send_button");              // offline: the row stays, marked failed
            while (device.dialog() != null) device.step("click ok_button");
            String screen = device.step("wait 500");
            // The failed comment is still listed on the detail screen after the dialogs are
            // closed.
            assertTrue(screen, screen.contains("나중에 보낼 댓글"));

            tap(device, shown(device.top().getWindow().getDecorView(), "comment_modify_btn", null));
            device.step("click ok_button");                                      // delete the failed row
            // After the wait the failed row is gone from the screen.
            screen = device.step("wait 1000");
            assertFalse(screen, screen.contains("나중에 보낼 댓글"));
        } finally {
            device.stop();
        }
    }

    @SuppressWarnings("unchecked")
    static Map<String, Object> opinion(String id) {
        for (Map<String, Object> op : (List<Map<String, Object>>) StubServer.data().get("opinions")) if (id.equals(op.get("Op_Id"))) return op;
        return null;
    }

    @SuppressWarnings("unchecked")
    static List<Map<String, Object>> comments(String id) {
        return (List<Map<String, Object>>) opinion(id).get("comment");
    }
}
