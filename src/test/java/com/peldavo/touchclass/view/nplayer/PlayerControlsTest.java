/*
 * Drives the app's NewinVideoView, and in one test the library's own NPlayerVideoView, inside a
 * Robolectric activity sized by the landscape 640x360 qualifiers, finding controls by their view
 * tags. Time moves through idle, which advances the main looper's clock and runs whatever falls
 * due, while touch and drag dispatch synthetic MotionEvents straight to a view. setUp initialises
 * the player SDK before it builds the view, and tearDown stops playback and releases the SDK. The
 * lyric check also sleeps in real time, because the subtitle timer runs off the main looper.
 */
package com.peldavo.touchclass.view.nplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.peldavo.common.widget.IconTextView;
import com.peldavo.common.widget.NavigationLayout;
import com.peldavo.nplayer.media.MediaPlayerItem;
import com.peldavo.nplayer.media.MediaPlayerPlayList;
import com.peldavo.nplayer.media.nPlayerSDK;
import com.peldavo.nplayer.media.widget.MediaController;
import com.peldavo.nplayer.media.widget.NPlayerVideoView;
import com.peldavo.nplayer.media.widget.WaterMarkView;
import com.peldavo.nplayer.sdk.R;
import com.peldavo.nplayer.utils.Util;
import com.peldavo.touchclass.ScreenRows;
import com.peldavo.touchclass.TCCourseActivityTest;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;

/** J9, J10, J18, J19, J22: the app's video view and controller driven by touches, lyrics, watermark, shared widgets. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class, qualifiers = "w640dp-h360dp-land")
public class PlayerControlsTest {
    /**
     * A plain Activity from Robolectric; the test files go into its cache dir.
     */
    private Activity activity;
    private NewinVideoView videoView;

    @Before
    public void setUp() {
        // The SDK is initialised before any NewinVideoView is constructed.
        NewinVideoView.initNPlayerSDK(RuntimeEnvironment.getApplication());
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        videoView = new NewinVideoView(activity);
        activity.setContentView(videoView);
    }

    @After
    public void tearDown() {
        videoView.stopPlayback();
        // The SDK is released after playback stops, and the next setUp initialises it again.
        nPlayerSDK.release();
    }

    private File localFile(String name, String text) throws Exception {
        File file = new File(activity.getCacheDir(), name);
        // The text is written as UTF-8; an empty text leaves a zero-length file, and the tests
        // only pass that file's path to the player.
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
        return file;
    }

    private void idle(long ms) {
        // Advances the main looper's clock by ms and runs every task due in that span, without
        // real waiting.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    private void touch(View view, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        // Down time and event time are both now, with one pointer and no meta state; the event
        // goes straight to the view, not through the window.
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
    }

    private void drag(View view, float x0, float y0, float x1, float y1) {
        // Ten moves 16 ms apart, each a tenth further along the line, so the fifth lands halfway;
        // the final idle lets the view act on the release.
        touch(view, MotionEvent.ACTION_DOWN, x0, y0);
        for (int i = 1; i <= 10; i++) {
            idle(16);
            touch(view, MotionEvent.ACTION_MOVE, x0 + (x1 - x0) * i / 10, y0 + (y1 - y0) * i / 10);
        }
        touch(view, MotionEvent.ACTION_UP, x1, y1);
        idle(100);
    }

    @Test
    public void controllerPlaysPausesShowsTimesAndLocks() throws Exception {
        // The idle lets the view prepare the path before play is pressed.
        videoView.setVideoPath(localFile("clip.mp4", "").getPath());
        idle(100);
        View play = videoView.findViewWithTag("TAG_BTN_PLAY");
        play.performClick();
        idle(2100);
        assertTrue(videoView.isPlaying());
        assertTrue(videoView.findViewWithTag("TAG_BTN_THUMB_MODE_PLAY").isEnabled());
        // The thumb-mode play button is enabled while playing, and pressing it pauses playback.
        videoView.findViewWithTag("TAG_BTN_THUMB_MODE_PLAY").performClick();
        idle(100);
        assertFalse(videoView.isPlaying());
        // The total time may read MM:SS or 00:MM:SS; the regex drops a zero hour so that both
        // compare as 00:10.
        assertEquals("00:10", ((TextView) videoView.findViewWithTag("TAG_TEXT_TOTAL_TIME")).getText().toString().replaceFirst("^00:(\\d\\d:\\d\\d)$", "$1"));

        SeekBar seekBar = videoView.findViewWithTag("TAG_SEEK_BAR");
        assertTrue(seekBar.getMax() > 0);
        play.performClick();
        idle(100);
        assertTrue(videoView.isPlaying());

        // Locking shows the lock layout and hides the normal controls, and the unlock button
        // brings them back.
        videoView.findViewWithTag("TAG_BTN_LOCK_UI").performClick();
        assertEquals(View.VISIBLE, videoView.findViewWithTag("TAG_LOCK_UI_LAYOUT").getVisibility());
        assertEquals(View.GONE, videoView.findViewWithTag("TAG_UNLOCK_UI_LAYOUT").getVisibility());
        videoView.findViewWithTag("TAG_BTN_UNLOCK").performClick();
        assertEquals(View.VISIBLE, videoView.findViewWithTag("TAG_UNLOCK_UI_LAYOUT").getVisibility());
    }

    /** The library's own controller (media_controller) on the 640x360 player, its menu and A-B points open: rows apart, all inside, words kept. */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)          // words measured as drawn
    public void libraryControllerLaysItsControlsApartOnThePlayer() throws Exception {
        // The library's view with its own MediaController, not NewinVideoView, set to the first of
        // two items.
        NPlayerVideoView player = new NPlayerVideoView(activity);
        activity.setContentView(player);
        player.setMediaController(new MediaController(activity));
        MediaPlayerPlayList list = new MediaPlayerPlayList();
        MediaPlayerItem first = new MediaPlayerItem(localFile("a.mp4", "").getPath(), "a");
        list.addItem(first);
        list.addItem(new MediaPlayerItem(localFile("b.mp4", "").getPath(), "b"));
        player.setMediaPlayerList(list, first);
        idle(100);
        player.start();
        idle(500);
        // Opening the menu and then A-B repeat puts the menu and the repeat controls on screen
        // together for the layout checks.
        player.findViewWithTag("TAG_BTN_OPEN_MENU").performClick();
        player.findViewWithTag("TAG_BTN_MENU_AB_REPEAT").performClick();
        idle(100);
        View controller = player.findViewWithTag("TAG_UNLOCK_UI_LAYOUT");
        // The controller fills the 640x360 screen that the qualifiers set.
        assertEquals(640, controller.getWidth());
        assertEquals(360, controller.getHeight());
        TCCourseActivityTest.textsApart(controller);
        ScreenRows.assertInside(controller, "TAG_BTN_CLOSE", "TAG_BTN_OPEN_MENU", "TAG_BTN_MENU_PLAY", "TAG_BTN_MENU_CLOSE",
                "TAG_BTN_REPEAT_START", "TAG_BTN_REPEAT_END", "TAG_BTN_PLAYBACKRATE_MINUS", "TAG_BTN_PLAYBACKRATE_PLUS",
                "TAG_SEEK_BAR", "TAG_BTN_LOCK_UI", "TAG_BTN_PREV_FILE", "TAG_BTN_PLAY", "TAG_BTN_NEXT_FILE", "TAG_BTN_TOGGLE");
        for (String tag : new String[] {"TAG_BTN_PLAY", "TAG_BTN_NEXT_FILE", "TAG_BTN_TOGGLE"}) {   // words, not glyphs our icon font lacks
            TextView button = player.findViewWithTag(tag);
            // [가-힣]+ matches Hangul syllables only, so each label must be a word, with no icon
            // glyph or any other character in it.
            assertTrue(tag + " " + button.getText(), button.getText().toString().matches("[가-힣]+"));
        }
        player.stopPlayback();
    }

    @Test
    public void gesturesSeekAndChangeBrightnessInFullScreen() throws Exception {
        videoView.setVideoPath(localFile("clip.mp4", "").getPath());
        idle(100);
        videoView.start();
        idle(100);
        videoView.setFullScreen(true);
        idle(100);
        // Sizes are read after switching to full screen and idling, and they must be positive
        // before the drags use fractions of them.
        int w = videoView.getWidth(), h = videoView.getHeight();
        assertTrue(w > 0 && h > 0);

        double before = videoView.getCurrentPosition();
        // A horizontal drag across half the width at mid-height must seek forward by more than
        // 1000 ms.
        drag(videoView, w * 0.3f, h * 0.5f, w * 0.8f, h * 0.5f);
        assertTrue(videoView.getCurrentPosition() > before + 1000);

        int brightness = Util.getScreenBrightness(activity);
        // An upward drag near the left edge, from 60% to 10% of the height, must raise the screen
        // brightness.
        drag(videoView, w * 0.1f, h * 0.6f, w * 0.1f, h * 0.1f);
        assertTrue(Util.getScreenBrightness(activity) > brightness);
    }

    @Test
    public void audioFileShowsEachLyricLineAtItsTimeAndTheWatermarkCycles() throws Exception {
        // The .lrc file shares the audio file's name and uses CRLF lines. Its [ti:] header is not
        // a lyric line, and one text line carries two time tags, 3.5 s and 6 s.
        localFile("song.lrc", "[ti:노래]\r\n[00:01.00]첫 줄\r\n[00:03.50][00:06.00]둘째 줄\r\n");
        videoView.setVideoPath(localFile("song.mp3", "").getPath());
        idle(100);
        videoView.start();
        // At 1.5 s the line tagged 1 s is due.
        idle(1500);
        assertEquals("첫 줄", shownLyric());
        // 4 s lies between the 3.5 s tag and the 6 s tag, so the second line shows.
        videoView.seekTo(4000);
        assertEquals("둘째 줄", shownLyric());

        WaterMarkView watermark = new WaterMarkView(activity);
        // After the watermark view is set and resumed, it must still be attached to the window
        // after three seconds of looper time.
        watermark.setProperty(WaterMarkView.WMOptions.WMOptionsCenter, "홍길동", "#FFFFFF", 0.5, 20, 1, 1);
        videoView.setWaterMarkView(watermark);
        watermark.resume();
        idle(3000);
        assertTrue(watermark.isAttachedToWindow());
    }

    /** The one lyric line shown over the player (no raw LRC tags, no header tag as a line). */
    private String shownLyric() throws InterruptedException {
        Thread.sleep(300); // the player's subtitle timer runs on a thread of its own, in real time
        // The idle runs the view updates that the timer thread posted to the main looper.
        idle(100);
        View line = null;
        // Both lyric lines contain 줄 and the title does not, so the search finds the shown lyric;
        // the first child that holds a match wins.
        for (int i = 0; i < videoView.getChildCount() && line == null; i++)
            line = findText(videoView.getChildAt(i), "줄");
        assertNotNull(line);
        assertTrue(line.isShown());
        return ((TextView) line).getText().toString().trim();
    }

    /**
     * Searches depth-first, the view itself before its children in order, and returns the first
     * TextView whose text contains the given text, or null if there is none.
     */
    private static View findText(View view, String text) {
        if (view instanceof TextView && ((TextView) view).getText().toString().contains(text))
            return view;
        if (view instanceof android.view.ViewGroup) {
            android.view.ViewGroup group = (android.view.ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                View found = findText(group.getChildAt(i), text);
                if (found != null)
                    return found;
            }
        }
        return null;
    }

    @Test
    public void sharedWidgetsNavigateAndUseTheIconFont() {
        IconTextView thumb = videoView.findViewWithTag("TAG_BTN_THMBSCREEN");
        // The icon button must carry a typeface, which is the icon font.
        assertNotNull(thumb.getTypeface());

        videoView.showScreenSettingView();
        // The screen settings open as a popup window, read back as the application shadow's latest
        // popup.
        View screen = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        NavigationLayout navigation = screen.findViewById(R.id.navigation_layout);
        // Navigation starts with one page. Fixed landscape pushes a page that holds
        // btn_screen_auto, and back takes that page off again, each after a 600 ms idle.
        assertEquals(1, navigation.getChildCount());
        screen.findViewById(R.id.btn_fixed_landscape).performClick();
        idle(600);
        assertNotNull(screen.findViewById(R.id.btn_screen_auto));
        screen.findViewById(R.id.btn_back).performClick();
        idle(600);
        assertEquals(null, screen.findViewById(R.id.btn_screen_auto));
    }
}
