/*
 * Plays empty local files through VideoView, first on the default decoder and then on Android's
 * MediaPlayer as simulated by Robolectric's ShadowMediaPlayer. It also runs a two-item repeat-all
 * playlist. setUp records a prepare as 1 and a completion as 2 in events, and the tests move time
 * with idleFor, then check durations, positions and those codes.
 */
package com.peldavo.nplayer.media.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.os.Looper;

import com.peldavo.nplayer.media.MediaPlayer;
import com.peldavo.nplayer.media.MediaPlayerItem;
import com.peldavo.nplayer.media.MediaPlayerPlayList;
import com.peldavo.nplayer.media.nPlayerSDK;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** J3/J5/J6: play local files through VideoView, on Android's MediaPlayer and on the engine stand-in. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class VideoViewPlaybackTest {
    private Activity activity;
    private VideoView videoView;
    /**
     * 1 means prepared and 2 means completed; the list keeps every occurrence in arrival order.
     */
    private final List<Integer> events = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        // The SDK is set up before the VideoView that uses it is built.
        nPlayerSDK.init(activity);
        videoView = new VideoView(activity);
        activity.setContentView(videoView);
        videoView.setOnPreparedListener(mp -> events.add(1));
        videoView.setOnCompletionListener(mp -> events.add(2));
    }

    @After
    public void tearDown() {
        // Stopping before release leaves no player running into the next test.
        videoView.stopPlayback();
        nPlayerSDK.release();
    }

    private String localFile(String name) throws Exception {
        File file = new File(activity.getCacheDir(), name);
        file.createNewFile();
        return file.getPath();
    }

    private void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    @Test
    public void playsALocalFileOnTheEngineStandIn() throws Exception {
        // No decoder type is set, so the default one is used, and a duration of 10000 ms is
        // expected.
        videoView.setVideoPath(localFile("clip.mp4"));
        idle(100);
        assertTrue(events.contains(1));
        assertEquals(10000, videoView.getDuration(), 1);

        videoView.start();
        idle(100);
        assertTrue(videoView.isPlaying());
        idle(3000);
        // The clock ran 100 ms plus 3000 ms after start, which gives 3100. The 200 ms tolerance
        // absorbs scheduling slack.
        assertEquals(3100, videoView.getCurrentPosition(), 200);
        videoView.pause();
        idle(100);
        assertFalse(videoView.isPlaying());

        videoView.start();
        // Resuming near 3100 ms and running 8000 ms more reaches 11100, past the 10000 ms end, so
        // completion is reported.
        idle(8000);
        assertTrue(events.contains(2));
    }

    @Test
    public void playsALocalFileOnAndroidsMediaPlayer() throws Exception {
        String path = localFile("clip.mp4");
        // Registers this path with ShadowMediaPlayer as 4000 ms of media with no preparation
        // delay, so the simulated Android player can prepare it.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(path), new ShadowMediaPlayer.MediaInfo(4000, 0));
        // The decoder type is set before the path, so the file opens on Android's player.
        videoView.setDecoderType(MediaPlayer.DecoderType.ANDROID);
        videoView.setVideoPath(path);
        idle(100);
        assertTrue(events.contains(1));
        assertEquals(4000, videoView.getDuration(), 1);

        videoView.start();
        idle(100);
        assertTrue(videoView.isPlaying());
        // 4500 ms is past the registered 4000 ms, so the completion event has arrived.
        idle(4500);
        assertTrue(events.contains(2));
    }

    @Test
    public void playlistRepeatAllMovesOnAndShuffleKeepsEveryItem() throws Exception {
        MediaPlayerPlayList playList = new MediaPlayerPlayList();
        MediaPlayerItem first = new MediaPlayerItem(localFile("a.mp4"), "a");
        MediaPlayerItem second = new MediaPlayerItem(localFile("b.mp4"), "b");
        playList.addItem(first);
        playList.addItem(second);
        // With repeat-all, finishing the last item wraps to the first.
        playList.setRepeatMode(MediaPlayerPlayList.REPEAT_MODE.REPEAT_MODE_ALL);

        videoView.setMediaPlayerList(playList, first);
        idle(100);
        videoView.start();
        // 10100 ms covers one 10000 ms item plus a margin. After it completes, the list has moved
        // on to second.
        idle(10100);
        assertEquals(second, playList.getCurrentItem());
        // The new item is started explicitly; after it runs out, the list wraps back to first.
        videoView.start();
        idle(10100);
        assertEquals(first, playList.getCurrentItem());

        // Shuffle is turned on with first as the item to keep current. Neither count nor
        // membership changes.
        playList.setShuffle(true, first);
        assertTrue(playList.isShuffle());
        assertEquals(2, playList.getCount());
        assertNotEquals(-1, playList.indexOfItem(second));
    }
}
