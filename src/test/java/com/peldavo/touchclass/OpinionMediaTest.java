/*
 * Covers media on the opinion board of the third course. The first test plays an opinion's video
 * inline, has TCDBManager save its position on leaving, resumes it later, carries it into
 * TCVideoActivity and brings the position back. The second opens an attachment as a download link
 * and fetches it again through the retry of TCPopupActivity. A third test builds a version-1
 * database by hand and checks that video times can still be stored and read when TCDBManager opens
 * it. toWritingBoard brings the device to the board, and find walks the view tree depth first for
 * the first view of a given class.
 */
package com.peldavo.touchclass;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;

import com.peldavo.touchclass.db.TCDBManager;
import com.peldavo.touchclass.stub.device.Device;
import com.peldavo.touchclass.util.TCURL;
import com.peldavo.touchclass.view.nplayer.NewinVideoView;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** On the board of the writing course: an opinion's video inline and full screen, resumed at the saved
 *  time and going on in the full-screen player; an opinion's attachment opened, downloaded by TCService, and a failed download retried from its popup. */
@RunWith(RobolectricTestRunner.class)
public class OpinionMediaTest {

    @Test
    public void videoPlaysInlineFromTheSavedTimeAndGoesOnInFullScreen() throws Exception {
        Device device = Device.loggedIn("hong@example.com", "test1234!");
        try {
            toWritingBoard(device);
            // The saved time is keyed by this full URL, so it must match the video's address on
            // the server exactly.
            String url = TCURL.getCpDomain() + "/files/movie/opinion3004.mp4";
            device.step("click video_thumb_play_btn");
            device.step("wait 1000");                                            // watched a while, then left
            device.step("back");
            // The stored time is a string; since the video played through a wait of 1000 before
            // leaving, it must exceed 1000.
            double saved = Double.parseDouble((String) TCDBManager.getInst(device.top()).getVideoTime(url).get("time"));
            assertTrue(String.valueOf(saved), saved > 1000);
            device.step("click opinion_button");

            device.step("click video_thumb_play_btn");                           // opened again: resumed where it was left
            NewinVideoView inline = find(device.top().getWindow().getDecorView(), NewinVideoView.class);
            assertNotNull(inline);
            assertTrue(inline.isPlaying());
            // Resuming is checked by position: the inline player must be at or past the saved
            // time.
            assertTrue(String.valueOf(inline.getCurrentPosition()), inline.getCurrentPosition() >= saved);

            device.step("click fullscreen_btn");
            assertTrue(device.top() instanceof TCVideoActivity);                 // full screen goes on from where it was
            Intent full = device.top().getIntent();
            assertEquals(url, full.getStringExtra("video_url"));
            // The full-screen activity receives the inline position in the video_time extra, so it
            // is at least the saved time too.
            assertTrue(String.valueOf(full.getDoubleExtra("video_time", 0)), full.getDoubleExtra("video_time", 0) >= saved);
            NewinVideoView player = (NewinVideoView) device.find("video_view");
            assertTrue(player.isPlaying());
            assertTrue(String.valueOf(player.getCurrentPosition()), player.getCurrentPosition() >= saved);
            for (String tag : new String[] {"TAG_BTN_PLAY", "TAG_BTN_TOGGLE", "TAG_TEXT_CUR_TIME", "TAG_BTN_THMBSCREEN"}) {   // words, light on the black player
                android.widget.TextView button = device.top().getWindow().getDecorView().findViewWithTag(tag);
                // Each control must be visible, its label only Hangul syllables, digits and
                // colons, and its text color pure white.
                assertTrue(tag + " " + button.getText(), button.isShown() && button.getText().toString().matches("[가-힣0-9:]+"));
                assertEquals(tag, android.graphics.Color.WHITE, button.getCurrentTextColor());
            }
            device.step("wait 1000");
            // The full-screen position is kept before going back; the inline player must then be
            // at or beyond it.
            double left = player.getCurrentPosition();
            device.step("back");                                                  // back hands the time to the inline player
            assertTrue(device.top() instanceof TCOpinionActivity);
            inline = find(device.top().getWindow().getDecorView(), NewinVideoView.class);
            assertTrue(inline.getCurrentPosition() + " < " + left, inline.getCurrentPosition() >= left);
        } finally {
            device.stop();
        }
    }

    @Test
    public void attachmentOpensDownloadsAndIsRetried() throws Exception {
        Device device = Device.loggedIn("hong@example.com", "test1234!");
        try {
            toWritingBoard(device);
            ((android.widget.ListView) device.find("opinion_list")).setSelection(2);   // scrolled down to the third
            // A zero wait lets the list lay out the rows scrolled into view before the dump is
            // read.
            String screen = device.step("wait 0");
            assertTrue(screen, screen.contains("회의록_양식.txt"));
            device.find("opinion_item_file").performClick();                 // the browser gets the signed download link
            // peekNextStartedActivity reads the intent without removing it from Robolectric's
            // record.
            Intent browser = shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, browser.getAction());
            String link = browser.getDataString();
            // The download link ends with the attachment's opinion id, 3005.
            assertEquals(TCURL.getCpDomain() + "/files/download/opinion/3005", link);
            device.step("wait 0");

            // TCFileDownload's popup after a failed download: the retry runs TCService's download
            Intent failed = new Intent(device.top(), TCPopupActivity.class).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    .putExtra("success", "error").putExtra("url", link);
            // The "error" value of "success" and the link in "url" make the popup show a failed
            // download with its retry.
            device.top().startActivity(failed);
            screen = device.step("wait 0");
            assertTrue(device.top() instanceof TCPopupActivity);
            device.step("click left_button");                                    // TCService downloads in the background
            screen = device.step("wait 500");
            // Polls up to 40 more times at 500 ms each, about 20 seconds, and stops as soon as the
            // popup is on top again.
            for (int i = 0; i < 40 && !(device.top() instanceof TCPopupActivity); i++) screen = device.step("wait 500");
            assertTrue(device.top() instanceof TCPopupActivity);
            assertTrue(screen, screen.contains("다운로드"));
            // The download is saved under touchclass/ with the opinion id as its name; its content
            // must equal the expected text byte for byte as UTF-8.
            File saved = new File(Environment.getExternalStorageDirectory(), "touchclass/3005");
            assertEquals("회의록_양식.txt\n", new String(Files.readAllBytes(saved.toPath()), StandardCharsets.UTF_8));
        } finally {
            device.stop();
        }
    }

    @Test
    public void videoTimeIsStillSavedAfterAnAppUpdate() {
        android.content.Context app = RuntimeEnvironment.getApplication();
        // Creates the database file directly, with only createInstallInfo's table and version 1.
        // The later insert and read pass only if TCDBManager still gives a working video-time
        // store on opening it.
        android.database.sqlite.SQLiteDatabase old = app.openOrCreateDatabase("TouchClass.db", 0, null);   // as the first version left it
        new com.peldavo.touchclass.db.TCDBHelper(app).createInstallInfo(old);
        old.setVersion(1);
        old.close();
        TCDBManager db = new TCDBManager(app);
        // Any string works as the key; here it is the bare file name rather than a full URL.
        db.insertVideoTime("opinion3004.mp4", "1500");
        assertEquals("1500", db.getVideoTime("opinion3004.mp4").get("time"));
    }

    private static void toWritingBoard(Device device) throws Exception {
        device.step("item course_list 3 0");                                  // 비즈니스 글쓰기
        device.step("click opinion_button");
        assertTrue(device.top() instanceof TCOpinionActivity);
    }

    private static <T extends View> T find(View root, Class<T> type) {
        // Checks the root first, then its children in index order; returns null when no view of
        // the class exists.
        if (type.isInstance(root)) return type.cast(root);
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                T found = find(((ViewGroup) root).getChildAt(i), type);
                if (found != null) return found;
            }
        }
        return null;
    }
}
