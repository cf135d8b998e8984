/*
 * Exercises Google Cast through GooglecastManager and VideoView, with ShadowCastContext in place
 * of the cast framework's shared state and reset after each test. The first test scans, finds a
 * single receiver, and switches a VideoView with one SRT subtitle to the CHROMECAST decoder. It
 * then checks the media info sent, the subtitle exported as WebVTT and served by the local
 * HttpServer, and that play, pause and seek are mirrored on the RemoteMediaClient; stopping ends
 * the session. The second test adds routes from another provider and checks that the speaker route
 * is reported, that the Bluetooth headset is not, and that removal is reported.
 */
package com.peldavo.nplayer.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.IntentFilter;
import android.os.Looper;

import androidx.mediarouter.media.MediaRouteDescriptor;
import androidx.mediarouter.media.MediaRouteProvider;
import androidx.mediarouter.media.MediaRouteProviderDescriptor;
import androidx.mediarouter.media.MediaRouter;

import com.google.android.gms.cast.CastMediaControlIntent;
import com.google.android.gms.cast.MediaInfo;
import com.google.android.gms.cast.MediaStatus;
import com.google.android.gms.cast.MediaTrack;
import com.google.android.gms.cast.framework.CastContext;
import com.google.android.gms.cast.framework.SessionManager;
import com.google.android.gms.cast.framework.media.RemoteMediaClient;
import com.peldavo.nplayer.media.MediaPlayer;
import com.peldavo.nplayer.media.MediaPlayerItem;
import com.peldavo.nplayer.media.MediaPlayerPlayList;
import com.peldavo.nplayer.media.nPlayerSDK;
import com.peldavo.nplayer.media.widget.VideoView;
import com.peldavo.nplayer.shadows.ShadowCastContext;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** J12: the manager finds the Cast receiver, and the video view casts the media with its subtitle to it. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class GooglecastTest {

    @After
    public void tearDown() {
        nPlayerSDK.release();
        // Clears the shadow's shared cast state so a session or receiver from one test does not
        // carry into the next.
        ShadowCastContext.reset();
    }

    private static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    @Test
    public void managerFindsTheReceiverAndTheViewCastsToIt() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        nPlayerSDK.init(activity);
        final List<GooglecastDevice> found = new ArrayList<>();
        // Uses the default media receiver app ID; the same ID is used for the route filter in the
        // second test.
        GooglecastManager manager = new GooglecastManager(activity, CastMediaControlIntent.DEFAULT_MEDIA_RECEIVER_APPLICATION_ID);
        manager.scanStart(new GooglecastManager.OnCastManagerListener() {
            public void onAddDevice(GooglecastDevice device) { found.add(device); }
            public void onRouteSelected(GooglecastDevice device) {}
            public void onRouteChanged(GooglecastDevice device) {}
            public void onRemoveDevice(GooglecastDevice device) {}
        });
        // 100 ms of looper time is enough for the scan to report the receiver, and exactly one
        // device is found.
        idle(100);
        assertEquals(1, found.size());
        GooglecastDevice tv = found.get(0);
        assertEquals("거실 TV", tv.getFriendlyName());
        assertEquals(2, tv.getDeviceType());

        File media = new File(activity.getCacheDir(), "lecture.mp4");
        media.createNewFile();
        File srt = new File(activity.getCacheDir(), "lecture.srt");
        // One SRT cue from 1 s to 4 s; SRT writes milliseconds after a comma.
        Files.write(srt.toPath(), "1\n00:00:01,000 --> 00:00:04,000\n안녕하세요\n".getBytes(StandardCharsets.UTF_8));
        VideoView videoView = new VideoView(activity);
        activity.setContentView(videoView);
        final List<String> events = new ArrayList<>();
        videoView.setOnPreparedListener(mp -> events.add("prepared on " + mp.getDecoderType()));
        MediaPlayerPlayList list = new MediaPlayerPlayList();
        MediaPlayerItem item = new MediaPlayerItem(media.getPath(), "lecture");
        // The subtitle is attached to the item under its file name with the language tag "ko".
        item.addSubtitle("lecture.srt", srt.getPath(), "ko");
        list.addItem(item);
        // The list is first prepared on the default decoder; the switch to casting comes after.
        videoView.setMediaPlayerList(list, item);
        idle(100);

        videoView.setDecoderType(MediaPlayer.DecoderType.CHROMECAST);
        // Setting the device after the decoder type hands playback to that receiver.
        videoView.setUPnPDevice(tv);
        // the subtitles are exported to VTT on an AsyncTask thread before the load
        for (int i = 0; i < 100 && !events.contains("prepared on " + MediaPlayer.DecoderType.CHROMECAST); i++) {
            // Each round runs 50 ms of looper time and sleeps 10 ms of real time, so the export
            // thread can finish and post back. The loop stops once the CHROMECAST prepare appears,
            // or after 100 rounds.
            idle(50);
            Thread.sleep(10);
        }
        assertTrue(events.toString(), events.contains("prepared on " + MediaPlayer.DecoderType.CHROMECAST));
        SessionManager sessions = CastContext.getSharedInstance(activity).getSessionManager();
        RemoteMediaClient receiver = sessions.getCurrentCastSession().getRemoteMediaClient();
        MediaInfo info = receiver.getMediaInfo();
        // The receiver is given the local file path as its content ID.
        assertEquals(media.getPath(), info.getContentId());
        assertEquals(1, info.getMediaTracks().size());
        MediaTrack track = info.getMediaTracks().get(0);
        assertEquals("text/vtt", track.getContentType());
        // The subtitle track points at the local HTTP server, so the receiver fetches the exported
        // file from it.
        assertTrue(track.getContentId(), track.getContentId().startsWith("http://127.0.0.1:"));
        String vtt;
        try (InputStream in = new URL(track.getContentId()).openStream()) {
            vtt = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
        // The export adds the WEBVTT header and writes milliseconds after a dot, so 00:00:01,000
        // becomes 00:00:01.000 while the cue text stays the same.
        assertTrue(vtt, vtt.startsWith("WEBVTT") && vtt.contains("00:00:01.000 --> 00:00:04.000\n안녕하세요"));
        // The view reports the same 10000 ms duration as on the local decoder.
        assertEquals(10000, videoView.getDuration(), 1);

        videoView.start();
        idle(3000);
        assertTrue(receiver.isPlaying());
        // Three seconds of looper time moves the view's position to about 3000 ms, within 200 ms.
        assertEquals(3000, videoView.getCurrentPosition(), 200);
        videoView.pause();
        idle(100);
        // Pausing the view pauses the receiver, and the view no longer reports playing.
        assertEquals(MediaStatus.PLAYER_STATE_PAUSED, receiver.getPlayerState());
        assertFalse(videoView.isPlaying());
        videoView.seekTo(6000);
        idle(200);
        // The seek reaches the receiver exactly, and the view reads its position back from it.
        assertEquals(6000, receiver.getApproximateStreamPosition());
        assertEquals(6000, videoView.getCurrentPosition(), 1);

        // Stopping playback and then the scan ends the cast session and leaves the receiver idle
        // with no media.
        videoView.stopPlayback();
        manager.scanStop();
        idle(100);
        assertNull(sessions.getCurrentCastSession());
        assertNull(receiver.getMediaInfo());
        assertEquals(MediaStatus.PLAYER_STATE_IDLE, receiver.getPlayerState());
    }

    @Test
    public void onlyTvAndSpeakerRoutesAreOffered() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Both extra routes carry this same Cast control category, so the headset is left out for
        // its device type and not for its filter.
        IntentFilter cast = new IntentFilter();
        cast.addCategory(CastMediaControlIntent.categoryForCast(CastMediaControlIntent.DEFAULT_MEDIA_RECEIVER_APPLICATION_ID));
        // MediaRouteProvider is abstract, so an empty anonymous subclass is used just to publish
        // the descriptor below.
        MediaRouteProvider others = new MediaRouteProvider(activity) {};
        others.setDescriptor(new MediaRouteProviderDescriptor.Builder()
                .addRoute(new MediaRouteDescriptor.Builder("speaker", "주방 스피커").addControlFilter(cast)
                        .setDeviceType(MediaRouter.RouteInfo.DEVICE_TYPE_SPEAKER).setEnabled(true).build())
                .addRoute(new MediaRouteDescriptor.Builder("headset", "블루투스 헤드셋").addControlFilter(cast)
                        .setDeviceType(MediaRouter.RouteInfo.DEVICE_TYPE_BLUETOOTH).setEnabled(true).build())
                .build());
        MediaRouter router = MediaRouter.getInstance(activity);
        // The provider is added and the looper idled before the manager exists, so its routes are
        // already known when the scan starts.
        router.addProvider(others);
        idle(100);
        // finally removes the provider even when an assertion fails, so the shared MediaRouter
        // does not keep these routes for other tests.
        try {
            final List<String> names = new ArrayList<>();
            GooglecastManager manager = new GooglecastManager(activity, CastMediaControlIntent.DEFAULT_MEDIA_RECEIVER_APPLICATION_ID);
            GooglecastManager.OnCastManagerListener listener = new GooglecastManager.OnCastManagerListener() {
                public void onAddDevice(GooglecastDevice device) { names.add("+" + device.getFriendlyName()); }
                public void onRouteSelected(GooglecastDevice device) {}
                public void onRouteChanged(GooglecastDevice device) {}
                public void onRemoveDevice(GooglecastDevice device) { names.add("-" + device.getFriendlyName()); }
            };
            // routes known before the scan are listed at once, the receiver found by the scan follows
            manager.scanStart(listener);
            // Within 100 ms the known speaker route is listed first, and then the receiver found
            // by the scan follows.
            idle(100);
            // The headset never appears, since only the speaker and the TV are offered.
            assertEquals(Arrays.asList("+주방 스피커", "+거실 TV"), names);
            // A null descriptor withdraws both extra routes. Only the speaker was ever added, so
            // only its removal is reported.
            others.setDescriptor(null);
            idle(100);
            assertEquals(Arrays.asList("+주방 스피커", "+거실 TV", "-주방 스피커"), names);
            // Stops the scan before the provider is taken away.
            manager.scanStop();
        } finally {
            router.removeProvider(others);
        }
    }
}
