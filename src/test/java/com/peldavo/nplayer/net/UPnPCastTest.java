/*
 * Drives UPnP casting on Robolectric's main looper and moves virtual time forward with idleFor
 * instead of waiting in real time. scan attaches a listener, starts the scanner, refreshes it and
 * returns what onAddDevice reported, and the tests expect exactly one renderer. The first test
 * prepares a VideoView from a one-item playlist, switches the decoder type to UPNP, sets the
 * device, and then checks preparation, duration, progress, pause and completion as time advances.
 * The second test does the same switch on a view opened with a plain path. Each test calls
 * nPlayerSDK.init and tearDown releases it.
 */
package com.peldavo.nplayer.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.os.Looper;

import com.peldavo.nplayer.media.MediaPlayer;
import com.peldavo.nplayer.media.MediaPlayerItem;
import com.peldavo.nplayer.media.MediaPlayerPlayList;
import com.peldavo.nplayer.media.nPlayerSDK;
import com.peldavo.nplayer.media.widget.VideoView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** J13: the scanner finds a renderer, and the video view moves its playback onto it. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class UPnPCastTest {

    @After
    public void tearDown() {
        nPlayerSDK.release();
    }

    /**
     * idleFor moves the looper clock forward and runs every task that falls due by then, so
     * idle(3000) advances playback three seconds at once.
     */
    private static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** Starts the scanner, refreshes it once and returns the renderers it reported. */
    private static List<UPnPDevice> scan(UPnPScanner scanner) {
        final List<UPnPDevice> found = new ArrayList<>();
        // The listener is added before start so that devices found by the first search are not
        // missed.
        scanner.addListener(new UPnPScanner.OnUPnPScannerListener() {
            public void onAddDevice(UPnPDevice device) { found.add(device); }
            public void onRemoveDevice(UPnPDevice device) {}
        });
        scanner.start();
        idle(100);
        scanner.refresh();
        idle(100);
        return found;
    }

    @Test
    public void scannerFindsTheRendererAndTheViewPlaysOnIt() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        nPlayerSDK.init(activity);
        UPnPScanner scanner = new UPnPScanner();
        List<UPnPDevice> found = scan(scanner);
        // Both the listener and getDevices count one device, so a renderer found by start and
        // found again by refresh must not be reported twice.
        assertEquals(1, found.size());
        assertEquals(1, scanner.getDevices().size());
        UPnPDevice tv = found.get(0);
        assertEquals("거실 TV", tv.getFriendlyName());
        assertEquals(1, tv.getDeviceType());

        File file = new File(activity.getCacheDir(), "lecture.mp4");
        // The file is created empty; the playlist item only needs a path that exists.
        file.createNewFile();
        VideoView videoView = new VideoView(activity);
        activity.setContentView(videoView);
        final List<String> events = new ArrayList<>();
        // The prepared event records the decoder type, so the assertion below can tell UPNP
        // preparation apart from preparation on another decoder.
        videoView.setOnPreparedListener(mp -> events.add("prepared on " + mp.getDecoderType()));
        videoView.setOnCompletionListener(mp -> events.add("completed"));
        MediaPlayerPlayList list = new MediaPlayerPlayList();
        MediaPlayerItem item = new MediaPlayerItem(file.getPath(), "lecture");
        list.addItem(item);
        videoView.setMediaPlayerList(list, item);
        idle(100);

        // In both tests the decoder type is set before the device, and 200 ms of virtual time is
        // then allowed for the switch.
        videoView.setDecoderType(MediaPlayer.DecoderType.UPNP);
        videoView.setUPnPDevice(tv);
        idle(200);
        assertTrue(events.toString(), events.contains("prepared on " + MediaPlayer.DecoderType.UPNP));
        // Duration must be 10000 ms, within 1 ms.
        assertEquals(10000, videoView.getDuration(), 1);
        videoView.start();
        idle(3000);
        assertTrue(videoView.isPlaying());
        // After 3000 ms of virtual time the position must be within 200 ms of 3000.
        assertEquals(3000, videoView.getCurrentPosition(), 200);
        videoView.pause();
        idle(100);
        assertFalse(videoView.isPlaying());
        videoView.start();
        // Resuming at about 3000 ms and advancing 8000 ms more goes past the 10000 ms duration
        // (3000 + 8000 = 11000), so the completion event must have fired.
        idle(8000);
        assertTrue(events.contains("completed"));
        videoView.stopPlayback();
        scanner.release();
    }

    @Test
    public void choosingTheRendererWhileOneFilePlaysWithoutAPlaylist() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        nPlayerSDK.init(activity);
        UPnPScanner scanner = new UPnPScanner();
        List<UPnPDevice> found = scan(scanner);

        File file = new File(activity.getCacheDir(), "lecture.mp4");
        file.createNewFile();
        VideoView videoView = new VideoView(activity);
        activity.setContentView(videoView);
        // Unlike the first test there is no playlist, only a path, and switching to the renderer
        // must still leave the decoder type at UPNP.
        videoView.setVideoPath(file.getPath());
        idle(100);
        videoView.setDecoderType(MediaPlayer.DecoderType.UPNP);
        videoView.setUPnPDevice(found.get(0));
        idle(200);
        assertEquals(MediaPlayer.DecoderType.UPNP, videoView.getDecoderType());
        videoView.stopPlayback();
        scanner.release();
    }
}
