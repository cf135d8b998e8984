/*
 * Opens each of the player's setting popups the way NewinVideoView does, from its controller menu
 * or through its show methods, presses the popup's controls and checks the change on the view or
 * on the shared play list. setUp initialises the SDK, builds the view and gives it a two-item list
 * of empty files; tearDown stops playback and releases the SDK. popup() reads only the latest
 * popup window and only while it shows, so assertNull(popup()) confirms that the last popup opened
 * has closed. Held buttons step on timer threads, so press sleeps in real time.
 */
package com.peldavo.touchclass.view.nplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.ListPreference;
import android.preference.PreferenceFragment;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.peldavo.nplayer.data.SettingManager;
import com.peldavo.nplayer.media.MediaPlayer;
import com.peldavo.nplayer.media.MediaPlayerItem;
import com.peldavo.nplayer.media.MediaPlayerPlayList;
import com.peldavo.nplayer.media.SubtitleInfo;
import com.peldavo.nplayer.media.nPlayerSDK;
import com.peldavo.nplayer.sdk.R;
import com.peldavo.nplayer.widget.setting.DecoderSettingView;
import com.peldavo.nplayer.widget.setting.PlaySettingView;
import com.peldavo.nplayer.widget.setting.PlayerSettingView;
import com.peldavo.nplayer.widget.setting.RateSettingView;
import com.peldavo.nplayer.widget.setting.RepeatSettingView;
import com.peldavo.nplayer.widget.setting.ScreenSettingView;
import com.peldavo.nplayer.widget.setting.SettingActivity;
import com.peldavo.nplayer.widget.setting.TrackInfoSettingView;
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
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Locale;

/** J8: the player's setting popups as the app's video view opens them from its controller menu, and SettingActivity. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class PlayerSettingsTest {
    /**
     * The activity that hosts the view; its cache dir holds the test files.
     */
    private Activity activity;
    private NewinVideoView videoView;
    /**
     * The same object the view plays from, so repeat and shuffle changes made in the popups can be
     * read here.
     */
    private MediaPlayerPlayList playList;

    @Before
    public void setUp() throws Exception {
        NewinVideoView.initNPlayerSDK(RuntimeEnvironment.getApplication());
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        videoView = new NewinVideoView(activity);
        activity.setContentView(videoView);
        playList = new MediaPlayerPlayList();
        MediaPlayerItem first = new MediaPlayerItem(localFile("a.mp4"), "a");
        playList.addItem(first);
        playList.addItem(new MediaPlayerItem(localFile("b.mp4"), "b"));
        videoView.setMediaPlayerList(playList, first);
        idle(100);
    }

    @After
    public void tearDown() {
        videoView.stopPlayback();
        nPlayerSDK.release();
    }

    private String localFile(String name) throws Exception {
        File file = new File(activity.getCacheDir(), name);
        // Creates an empty file; if the file already exists, createNewFile returns false and
        // leaves it as it is.
        file.createNewFile();
        return file.getPath();
    }

    private void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    private View popup() {
        PopupWindow window = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        // Null both when no popup has been shown and when the latest one has been dismissed.
        return window != null && window.isShowing() ? window.getContentView() : null;
    }

    private void menu(String tag) {
        // Clicks the controller button with this tag; the 50 ms idle lets the popup open before
        // popup() reads it.
        videoView.findViewWithTag(tag).performClick();
        idle(50);
    }

    private void press(View button) throws InterruptedException {
        long now = SystemClock.uptimeMillis();
        button.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 0, 0, 0));
        Thread.sleep(100); // the button steps on its own timer thread while held
        idle(10);
        // The up event keeps the down time and is stamped 10 ms later. How many steps the held
        // button takes depends on real time, so the tests check the direction of the change, not
        // an exact value.
        button.dispatchTouchEvent(MotionEvent.obtain(now, now + 10, MotionEvent.ACTION_UP, 0, 0, 0));
        idle(10);
    }

    @Test
    public void controllerMenuOpensPlayScreenAndDecoderPopups() {
        menu("TAG_BTN_MENU_PLAY");
        View play = popup();
        assertTrue(play instanceof PlaySettingView);
        // All-repeat, shuffle and A-B repeat, pressed in turn, set flags on the play list and on
        // the view.
        play.findViewById(R.id.btn_all_repeat).performClick();
        play.findViewById(R.id.btn_shuffle).performClick();
        play.findViewById(R.id.btn_ab_repeat).performClick();
        assertTrue(playList.isMediaListRepeat());
        assertTrue(playList.isShuffle());
        assertTrue(videoView.isABRepeatMode());

        menu("TAG_BTN_MENU_SCREEN");
        View screen = popup();
        assertTrue(screen instanceof ScreenSettingView);
        // Zoom shows the scaling choices after 500 ms, and scale-to-fill sets scaling mode 3.
        screen.findViewById(R.id.btn_video_zoom).performClick();
        idle(500);
        screen.findViewById(R.id.btn_scale_to_fill).performClick();
        assertEquals(3, videoView.getScalingMode());

        menu("TAG_BTN_MENU_DECODER_TYPE");
        View decoder = popup();
        assertTrue(decoder instanceof DecoderSettingView);
        // Choosing the software decoder turns hardware video decoding off and closes the popup
        // within 400 ms.
        decoder.findViewById(R.id.btn_software_decoder).performClick();
        assertFalse(videoView.isHardwareVideoDecodingEnabled());
        idle(400);
        assertNull(popup());
    }

    @Test
    public void repeatAndRatePopupsChangeThePlayer() throws Exception {
        videoView.showRepeatSettingView();
        View repeat = popup();
        assertTrue(repeat instanceof RepeatSettingView);
        // One-repeat sets REPEAT_MODE_ONE on the list, and the popup closes itself within 400 ms.
        repeat.findViewById(R.id.btn_one_repeat).performClick();
        assertEquals(MediaPlayerPlayList.REPEAT_MODE.REPEAT_MODE_ONE, playList.getRepeatMode());
        idle(400);
        assertNull(popup());

        File srt = new File(activity.getCacheDir(), "a.srt");
        // One SRT cue from 1 s to 2 s, enough to give the view one subtitle.
        Files.write(srt.toPath(), "1\n00:00:01,000 --> 00:00:02,000\n안녕하세요\n\n".getBytes(StandardCharsets.UTF_8));
        videoView.addTimedTextSource(srt.getName(), srt.getPath(), null);
        idle(100);
        assertEquals(1, videoView.getSubtitleList().size());
        // The delay is set to zero first, so the rate popup opens at 0.00 s.
        videoView.setSubtitleDelay(0);
        videoView.showRateSettingView();
        View rate = popup();
        assertTrue(rate instanceof RateSettingView);
        assertEquals("0.00 s", ((TextView) rate.findViewById(R.id.text_rate)).getText().toString());
        // each step is 0.05 s either way, from zero too
        press(rate.findViewById(R.id.btn_rate_plus));
        // Holding plus raises the delay from zero by at least one 0.05 s step.
        double up = videoView.getSubtitleDelay();
        assertTrue(up >= 0.05);
        press(rate.findViewById(R.id.btn_rate_minus));
        press(rate.findViewById(R.id.btn_rate_minus));
        // Two held minus presses leave the delay below the raised value, and the label shows it
        // with two decimals and " s", formatted in the default locale.
        double delay = videoView.getSubtitleDelay();
        assertTrue(delay < up);
        assertEquals(String.format("%.2f s", delay), ((TextView) rate.findViewById(R.id.text_rate)).getText().toString());
    }

    @Test
    public void settingTabsChangeVideoAudioAndSubtitle() {
        ArrayList<SubtitleInfo> subtitles = new ArrayList<>();
        // No listener and an empty subtitle list.
        videoView.showSettingView(null, subtitles);
        View settings = popup();
        assertTrue(settings instanceof PlayerSettingView);
        ViewPager pager = settings.findViewById(R.id.pager);

        settings.findViewById(R.id.btn_tab1).performClick();
        idle(500);
        pager.findViewById(R.id.btn_aspect_ratio).performClick();
        // Index 3 picks the fourth item of the aspect ratio dialog, 4:3, which sets width 4 and
        // height 3 and the label 4:3.
        shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(3);
        assertEquals(4.0, videoView.getAspectRatioWidth(), 0.001);
        assertEquals(3.0, videoView.getAspectRatioHeight(), 0.001);
        assertEquals("4:3", ((TextView) pager.findViewById(R.id.text_aspect_ratio_value)).getText().toString());

        settings.findViewById(R.id.btn_tab2).performClick();
        idle(500);
        double delay = videoView.getAudioDelayTime();
        // One press of plus adds 0.05 to the audio delay.
        pager.findViewById(R.id.btn_audio_delay_time_plus).performClick();
        assertEquals(delay + 0.05, videoView.getAudioDelayTime(), 0.001);
        // where the decimal mark is a comma, OK on the delay the dialog shows keeps that delay
        Locale locale = Locale.getDefault();
        // The German locale writes decimals with a comma; Locale.setDefault applies to the whole
        // JVM, so finally restores the old default.
        Locale.setDefault(Locale.GERMANY);
        try {
            pager.findViewById(R.id.text_audio_delay_time).performClick();
            ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        } finally {
            Locale.setDefault(locale);
        }
        // The delay is unchanged after OK under that locale.
        assertEquals(delay + 0.05, videoView.getAudioDelayTime(), 0.001);

        settings.findViewById(R.id.btn_tab3).performClick();
        idle(500);
        CompoundButton show = pager.findViewById(R.id.switch_show_subtitle);
        // Flipping the switch must set the view's show-subtitle flag to match.
        show.setChecked(!show.isChecked());
        assertEquals(show.isChecked(), videoView.isShowSubtitle());

        settings.findViewById(R.id.btn_close).performClick();
        idle(100);
        // Close dismisses the whole settings popup.
        assertNull(popup());
    }

    /** Each tab of the settings popup on a landscape 640x360 player: its words whole (on one line) and apart, inside the popup. */
    @Test
    @Config(qualifiers = "w640dp-h360dp-land")
    @GraphicsMode(GraphicsMode.Mode.NATIVE)          // words measured as drawn
    public void settingTabsShowTheirWordsWholeAndApart() {
        // A listener that does nothing; this test passes a non-null one, where
        // settingTabsChangeVideoAudioAndSubtitle passes null.
        videoView.showSettingView(new PlayerSettingView.OnWillSubtitleListener() {
            @Override public void onWillAddSubtitle() {}
            @Override public void OnWillRemoveSubtitle(String url) {}
        }, new ArrayList<>());
        View settings = popup();
        int[] tabs = {R.id.btn_tab1, R.id.btn_tab2, R.id.btn_tab3};
        // One row of view id names for each tab, checked only on that tab's page.
        String[][] words = {{"text_track_name", "text_track_info", "text_aspect_ratio_value"},
                {"text_track_name", "text_track_info", "text_audio_delay_time", "btn_audio_delay_time_plus"},
                {"switch_show_subtitle", "btn_add_subtitle", "text_subtitle_scale"}};
        for (int i = 0; i < tabs.length; i++) {
            settings.findViewById(tabs[i]).performClick();
            idle(500);
            TCCourseActivityTest.textsApart(settings);
            ScreenRows.assertInside(settings.getRootView(), "text_title", "btn_close", "text_tab1", "text_tab2", "text_tab3", "pager");
            ScreenRows.assertOneLine(settings, "text_title", "btn_close", "text_tab1", "text_tab2", "text_tab3");
            // Page i carries the tag i + 1, so the first tab's page has tag 1.
            View page = settings.findViewById(R.id.pager).findViewWithTag(i + 1);   // the tab's page (the pager keeps its neighbours aside)
            ScreenRows.assertInside(page, words[i]);
            ScreenRows.assertOneLine(page, words[i]);
        }
    }

    @Test
    public void trackInfoPopupListsTheEnginesTracks() throws Exception {
        // An engine player built separately with the NPLAYER decoder on an empty file, then handed
        // to the track popup together with the view.
        MediaPlayer player = new MediaPlayer(activity, MediaPlayer.DecoderType.NPLAYER);
        player.setDataSource(localFile("c.mp4"));
        player.prepareAsync();
        idle(100);
        TrackInfoSettingView tracks = new TrackInfoSettingView(activity, videoView, player);
        tracks.show(videoView);
        assertTrue(popup() instanceof TrackInfoSettingView);
        ViewGroup audio = tracks.findViewById(R.id.audio_track_info_layout);
        // The popup lists one audio track and one video track, and the audio track starts checked.
        assertEquals(1, audio.getChildCount());
        assertEquals(1, ((ViewGroup) tracks.findViewById(R.id.video_track_info_layout)).getChildCount());
        CompoundButton audioCheck = audio.getChildAt(0).findViewById(R.id.check_track_enabled);
        assertTrue(audioCheck.isChecked());
        tracks.findViewById(R.id.btn_close).performClick();
        idle(100);
        assertNull(popup());
    }

    @Test
    public void settingActivityShowsAndStoresPreferences() {
        SettingActivity settings = Robolectric.buildActivity(SettingActivity.class).setup().get();
        idle(100);
        // The preference fragment sits in android.R.id.content.
        PreferenceFragment fragment = (PreferenceFragment) settings.getFragmentManager().findFragmentById(android.R.id.content);
        ListPreference statusBar = (ListPreference) fragment.findPreference("status_bar_mode");
        // Setting the list value updates its summary and what SettingManager reads, here status
        // bar mode 0.
        statusBar.setValue("0");
        assertEquals(settings.getString(R.string.status_bar_mode_gone), statusBar.getSummary().toString());
        assertEquals(0, SettingManager.getStatusBarMode(settings));
        ListPreference buffer = (ListPreference) fragment.findPreference("buffer_size");
        // The buffer summary is the value followed by the string for seconds.
        buffer.setValue("10");
        assertEquals("10" + settings.getString(R.string.second), buffer.getSummary().toString());
    }
}
