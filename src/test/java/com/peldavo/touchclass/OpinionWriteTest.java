/*
 * Writes and edits opinions and comments through TCOpinionWriteActivity, and checks what TCService
 * uploads to the stub server's "opinions" list. The gallery is fed by the Media content provider,
 * whose static cursor is registered under the MediaStore authority; OpinionDetailTest uses it too.
 * A test fills Media.rows before registering the provider and before opening the gallery. Offline
 * sends are made by swapping the mobile network info in Robolectric's connectivity manager, and
 * the failed upload's notification carries the intent of the retry popup. opinionCount and latest
 * read the server list when called, so a count taken before a send can be compared after it.
 */
package com.peldavo.touchclass;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.provider.MediaStore;
import android.widget.GridView;

import com.peldavo.touchclass.stub.device.Device;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

/** Writing an opinion with pictures or a video picked in the gallery, uploaded by TCService; a comment
 *  edited; an edit with a link
 *  preview. The pictures' upload fails offline and is sent again from the notification's retry popup. */
@RunWith(RobolectricTestRunner.class)
public class OpinionWriteTest {
    /**
     * Robolectric's application for the running test, used for permissions, system services and
     * the cache dir where the pictures and the video are written.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void writeWithTwoPicturesFromTheGalleryFailsOfflineAndIsSentAgainFromTheRetryPopup() throws Exception {
        Device device = Device.loggedIn("hong@example.com", "test1234!");
        try {
            shadowOf(app).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES);
            MatrixCursor rows = new MatrixCursor(new String[] {MediaStore.MediaColumns._ID, MediaStore.MediaColumns.DATA,
                    MediaStore.MediaColumns.SIZE, MediaStore.Images.ImageColumns.ORIENTATION});
            // Three picture rows with their own ids; the second has an orientation of 90 and the
            // others 0.
            rows.addRow(new Object[] {11, picture("a.jpg").getPath(), 2000L, 0});
            rows.addRow(new Object[] {12, picture("b.jpg").getPath(), 2000L, 90});
            rows.addRow(new Object[] {13, picture("c.jpg").getPath(), 2000L, 0});
            Media.rows = rows;
            Robolectric.buildContentProvider(Media.class).create(MediaStore.AUTHORITY);

            // the viewer opens the board of one paragraph
            device.top().startActivity(new Intent(device.top(), TCOpinionActivity.class)
                    .putExtra("CsT_Id", "101").putExtra("Pa_Id", "501").putExtra("Op_Cnt", "0"));
            // A zero wait lets the board started above come to the top before its write button is
            // clicked.
            device.step("wait 0");
            device.step("click write_search_button");
            assertTrue(device.top() instanceof TCOpinionWriteActivity);

            String screen = device.step("click right_button");              // nothing written: the app's own check
            assertNotNull(screen, device.dialog());
            device.step("click ok_button");

            device.step("type opinion_write_edit 셀 입력 팁 #엑셀");
            device.step("click picture_button");
            assertTrue(device.top() instanceof TCGalleryActivity);
            GridView grid = (GridView) device.find("gallery_grid");
            // All three cursor rows reach the gallery grid.
            assertEquals(3, grid.getCount());
            // Items 0 and 1 are selected; right_button then returns both, shown as 2 attachments
            // out of a limit of 5.
            grid.performItemClick(grid.getChildAt(0), 0, 0);
            grid.performItemClick(grid.getChildAt(1), 1, 1);
            screen = device.step("click right_button");
            assertTrue(device.top() instanceof TCOpinionWriteActivity);
            assertTrue(screen, screen.contains("[attach_count] 첨부 2 / 5"));

            // Taken before sending, so both the failed upload and the retried one are measured
            // against it.
            int before = opinionCount();
            ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
            // The real mobile network info is kept so that it can be put back before the retry.
            NetworkInfo mobile = cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
            shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
                    ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.DISCONNECTED));
            device.step("click right_button");
            device.step("wait 1500");                                         // TCService runs the upload
            // Nothing reached the server while the network was down.
            assertEquals(before, opinionCount());

            NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
            Notification failed = null;
            // The last posted notification that has a content intent is taken as the failure
            // notice.
            for (Notification n : shadowOf(nm).getAllNotifications()) if (n.contentIntent != null) failed = n;
            assertNotNull(failed);
            // getSavedIntent gives the intent wrapped in the PendingIntent; the test starts it
            // directly, as a tap would. Its "errorupload" value marks an upload failure.
            Intent popup = shadowOf(failed.contentIntent).getSavedIntent();
            assertEquals("errorupload", popup.getStringExtra("success"));

            // The network is restored before the popup opens, so the retry can succeed.
            shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, mobile);
            device.top().startActivity(popup);                                   // the user taps the notification
            screen = device.step("wait 0");
            assertTrue(device.top() instanceof TCPopupActivity);
            device.step("click left_button");                                    // retry
            device.step("wait 1500");                                         // TCService runs the upload
            // Exactly one opinion was added, tied to paragraph 501 as given to the board.
            assertEquals(before + 1, opinionCount());
            Map<String, Object> written = latest();
            assertEquals("셀 입력 팁 #엑셀", written.get("Op_Desc"));
            assertEquals("501", written.get("Pa_Id"));
            // The two chosen pictures fill Op_Img1 and Op_Img2 with server paths, and Op_Img3
            // stays an empty string.
            assertTrue(String.valueOf(written.get("Op_Img1")).contains("/files/"));
            assertTrue(String.valueOf(written.get("Op_Img2")).contains("/files/"));
            assertEquals("", written.get("Op_Img3"));
        } finally {
            device.stop();
        }
    }

    @Test
    public void editWithALinkPreview() throws Exception {
        Device device = Device.loggedIn("hong@example.com", "test1234!");
        try {
            device.step("item course_list 1 0");                 // the first course of the course home
            device.step("click opinion_button");
            device.step("click opinion_modify_button");
            // In the menu of the account's own opinion, asc_button opens the editor with that
            // opinion.
            device.step("click asc_button");
            assertTrue(device.top() instanceof TCOpinionWriteActivity);
            device.step("type opinion_write_edit 함수 목록 링크를 붙입니다");
            device.step("click lock_button");
            device.step("click link_button");
            device.step("type link_edit https://help.service.example/excel");
            // link_show_button fetches the preview, whose title must show before next_button
            // attaches it.
            String screen = device.step("click link_show_button");
            assertTrue(screen, screen.contains("엑셀 도움말"));
            screen = device.step("click next_button");
            assertTrue(screen, screen.contains("[preview_title_text] 엑셀 도움말"));

            device.step("click right_button");
            device.step("wait 1500");                                         // TCService runs the upload
            // The edit changes opinion 3002 in place: new text, Op_Secret "1" from the lock
            // button, and Op_Link as a JSON string holding the preview title.
            Map<String, Object> op = OpinionDetailTest.opinion("3002");
            assertEquals("함수 목록 링크를 붙입니다", op.get("Op_Desc"));
            assertEquals("1", op.get("Op_Secret"));
            assertTrue(String.valueOf(op.get("Op_Link")), String.valueOf(op.get("Op_Link")).contains("\"title\":\"엑셀 도움말\""));
        } finally {
            device.stop();
        }
    }

    @Test
    public void editMyCommentAndWriteWithAVideo() throws Exception {
        Device device = Device.loggedIn("hong@example.com", "test1234!");
        try {
            device.step("item course_list 1 0");                 // the first course of the course home
            device.step("click opinion_button");
            // Opens the opinion whose visible description contains the given text.
            UserTaps.tap(device, UserTaps.shown(device.top().getWindow().getDecorView(), "opinion_description_text", "리본 메뉴"));
            assertTrue(device.top() instanceof TCOpinionDetailActivity);
            // Opens the menu of the visible comment, which belongs to the logged-in account;
            // asc_button then edits it.
            UserTaps.tap(device, UserTaps.shown(device.top().getWindow().getDecorView(), "comment_modify_btn", null));
            device.step("click asc_button");
            assertTrue(device.top() instanceof TCOpinionWriteActivity);
            device.step("type opinion_write_edit 다시 보니 정말 쉬워요");
            device.step("click right_button");
            device.step("wait 1500");                                         // TCService runs the upload
            // The edited comment is the first comment of opinion 3001.
            assertEquals("다시 보니 정말 쉬워요", OpinionDetailTest.comments("3001").get(0).get("Cm_Desc"));
            while (!(device.top() instanceof TCOpinionDetailActivity)) device.step("back");
            String screen = device.step("wait 0");
            assertTrue(screen, screen.contains("[comment_desc_text] 다시 보니 정말 쉬워요"));

            // a video from the gallery for a new opinion of the same paragraph
            File movie = new File(app.getCacheDir(), "clip.mp4");
            // 2048 zero bytes are enough, since the file only has to exist with the size its row
            // reports.
            Files.write(movie.toPath(), new byte[2048]);
            shadowOf(app).grantPermissions(Manifest.permission.READ_MEDIA_VIDEO);
            // This cursor has no orientation column, only id, path and size.
            MatrixCursor rows = new MatrixCursor(new String[] {MediaStore.MediaColumns._ID, MediaStore.MediaColumns.DATA, MediaStore.MediaColumns.SIZE});
            rows.addRow(new Object[] {21, movie.getPath(), 2048L});
            Media.rows = rows;
            // The provider is registered again, so the video cursor replaces the one set earlier.
            Robolectric.buildContentProvider(Media.class).create(MediaStore.AUTHORITY);
            device.top().startActivity(new Intent(device.top(), TCOpinionActivity.class)
                    .putExtra("CsT_Id", "101").putExtra("Pa_Id", "500").putExtra("Op_Cnt", "1"));
            device.step("wait 0");
            device.step("click write_search_button");
            device.step("type opinion_write_edit 리본 메뉴 시연 영상");
            device.step("click video_button");
            assertTrue(device.top() instanceof TCGalleryActivity);
            GridView grid = (GridView) device.find("gallery_grid");
            grid.performItemClick(grid.getChildAt(0), 0, 0);                        // one video returns on the tap
            device.step("wait 0");
            assertTrue(device.top() instanceof TCOpinionWriteActivity);
            device.step("click right_button");
            device.step("wait 1500");                                         // TCService runs the upload
            Map<String, Object> written = latest();
            assertEquals("리본 메뉴 시연 영상", written.get("Op_Desc"));
            // Op_Mov holds a server path under /files/movie/ once the upload has run.
            assertTrue(String.valueOf(written.get("Op_Mov")), String.valueOf(written.get("Op_Mov")).contains("/files/movie/"));
        } finally {
            device.stop();
        }
    }

    /** A link previewed and closed again before any text is typed: nothing is left to post, so posting goes off. */
    @Test
    public void closingTheLinkPreviewOfAnEmptyOpinionTurnsPostingOff() throws Exception {
        Device device = Device.loggedIn("hong@example.com", "test1234!");
        try {
            device.top().startActivity(new Intent(device.top(), TCOpinionActivity.class)
                    .putExtra("CsT_Id", "101").putExtra("Pa_Id", "500").putExtra("Op_Cnt", "1"));
            device.step("wait 0");
            device.step("click write_search_button");
            assertTrue(device.top() instanceof TCOpinionWriteActivity);
            device.step("click link_button");
            device.step("type link_edit https://help.service.example/excel");
            device.step("click link_show_button");
            String screen = device.step("click next_button");
            assertTrue(screen, screen.contains("[preview_title_text] 엑셀 도움말"));
            // With the preview attached the post button is on; closing it with no text turns it
            // off.
            assertTrue(device.find("right_button").isEnabled());
            device.step("click preview_close");
            assertFalse(device.find("right_button").isEnabled());
        } finally {
            device.stop();
        }
    }

    /** The phone's media store, holding the rows a test puts in. */
    public static class Media extends android.content.ContentProvider {
        /**
         * Static, so a test can set it before the provider instance exists; each test that uses
         * the gallery sets it again.
         */
        static android.database.Cursor rows;

        @Override public boolean onCreate() { return true; }
        /**
         * Returns the same cursor for any uri, projection, selection or order; null until a test
         * sets rows.
         */
        @Override public android.database.Cursor query(android.net.Uri uri, String[] projection, String selection, String[] args, String order) { return rows; }
        /**
         * No type is reported, and inserts, deletes and updates change nothing, returning null or
         * 0.
         */
        @Override public String getType(android.net.Uri uri) { return null; }
        @Override public android.net.Uri insert(android.net.Uri uri, android.content.ContentValues values) { return null; }
        @Override public int delete(android.net.Uri uri, String selection, String[] args) { return 0; }
        @Override public int update(android.net.Uri uri, android.content.ContentValues values, String selection, String[] args) { return 0; }
    }

    @SuppressWarnings("unchecked")
    private static int opinionCount() {
        return ((java.util.List<Map<String, Object>>) com.peldavo.touchclass.stub.server.StubServer.data().get("opinions")).size();
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> latest() {
        // The newest opinion is the last element; an empty list makes get throw.
        java.util.List<Map<String, Object>> all = (java.util.List<Map<String, Object>>) com.peldavo.touchclass.stub.server.StubServer.data().get("opinions");
        return all.get(all.size() - 1);
    }

    private File picture(String name) throws Exception {
        // Writes an 8×8 JPEG at quality 80 into the cache dir, overwriting any file of the same
        // name, and returns it for the cursor's path column.
        File file = new File(app.getCacheDir(), name);
        Bitmap bitmap = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 80, out);
        }
        return file;
    }
}
