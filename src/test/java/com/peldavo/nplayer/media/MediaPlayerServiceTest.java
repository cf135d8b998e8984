/*
 * Drives MediaPlayerService through its local binder the way a client would. setUp creates and
 * binds the service, installs a prepare gate, and builds a two-item playlist of empty cache files.
 * Each test hands that playlist to the service and then advances the main looper by fixed steps,
 * so that asynchronous prepares and state changes land before the assertions. The tests cover
 * play, pause, skipping and stopping, the prepared callback, a decoder type of 2, and the
 * drill-mode popup of NPlayerVideoViewV2 once it is joined to the service. tearDown closes the
 * service and releases the SDK.
 */
package com.peldavo.nplayer.media;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.peldavo.nplayer.media.widget.NPlayerVideoViewV2;
import com.peldavo.nplayer.sdk.R;
import com.peldavo.nplayer.widget.setting.DrillModeSettingView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** J11: the background playback service as a caller binds it and drives it; its view (V2) with the drill mode popup. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class MediaPlayerServiceTest {
    private MediaPlayerService service;
    private MediaPlayerPlayList playList;
    private MediaPlayerItem first, second;

    @Before
    public void setUp() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        nPlayerSDK.init(app);
        // create runs the service's onCreate without a real bind; onBind is then called directly
        // and its LocalBinder gives the service the tests drive.
        MediaPlayerService created = Robolectric.buildService(MediaPlayerService.class).create().get();
        service = ((MediaPlayerService.LocalBinder) created.onBind(new Intent(app, MediaPlayerService.class))).getService();
        // the caller decides which items may play
        service.setOnPrepareListener(item -> !item.getUrl().contains("blocked"));
        // The service works on this same playlist object, so the test can read the current item
        // from it after a skip.
        playList = new MediaPlayerPlayList();
        first = new MediaPlayerItem(localFile("a.mp4"), "a");
        second = new MediaPlayerItem(localFile("b.mp4"), "b");
        playList.addItem(first);
        playList.addItem(second);
    }

    @After
    public void tearDown() {
        service.close();
        nPlayerSDK.release();
    }

    private String localFile(String name) throws Exception {
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), name);
        // createNewFile leaves an existing file in place, and a new one is empty; the items need
        // only a path that exists.
        file.createNewFile();
        return file.getPath();
    }

    private void idle(long ms) {
        // idleFor moves the shadow clock forward and runs every main-looper task that falls due in
        // that window.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    @Test
    public void boundServicePlaysPausesSkipsAndStops() {
        // first is the starting item.
        service.setMediaPlayerPlayList(playList, first, true);
        idle(100);
        service.start();
        // One second of looper time is enough for the prepare and the start to settle; the
        // duration is expected to be 10000 ms within 1 ms.
        idle(1000);
        assertTrue(service.isPlaying());
        assertEquals(10000, service.getDuration(), 1);
        service.pause();
        idle(100);
        assertFalse(service.isPlaying());

        // Moves the shared playlist's current item to second.
        service.playNextFile();
        idle(100);
        assertEquals(second, playList.getCurrentItem());
        // start is called again after the skip, and only then is isPlaying checked.
        service.start();
        idle(100);
        assertTrue(service.isPlaying());
        // Goes back from second to first.
        service.playPrevFile();
        idle(100);
        assertEquals(first, playList.getCurrentItem());

        service.stopPlayback();
        idle(100);
        // stopPlayback leaves the service not playing.
        assertFalse(service.isPlaying());
        // the media browser face refuses every client
        assertNull(service.onGetRoot("com.example.car", 1000, null));
    }

    @Test
    public void callersPreparedListenerHearsTheItemIsReady() {
        final List<MediaPlayer> prepared = new ArrayList<>();
        // Every MediaPlayer passed to the callback is added to the list, so its size counts
        // prepare events.
        service.setOnPreparedListener(prepared::add);
        service.setMediaPlayerPlayList(playList, first, true);
        idle(100);
        // Preparing the first item produces exactly one prepared call.
        assertEquals(1, prepared.size());
    }

    @Test
    public void playingWithARendererDecoderTypeDoesNotCrash() {
        // The raw value 2 is passed as is; the test only checks that preparing with it throws
        // nothing and leaves the service not playing.
        service.setDecoderType(2);
        service.setMediaPlayerPlayList(playList, first, true);
        idle(100);
        assertFalse(service.isPlaying());
    }

    @Test
    public void viewJoinedToTheServiceOpensTheDrillModePopup() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // The view is built and placed in the activity before the service gets it, and the
        // playlist is prepared before setVideoView is called.
        NPlayerVideoViewV2 view = new NPlayerVideoViewV2(activity);
        activity.setContentView(view);
        service.setMediaPlayerPlayList(playList, first, true);
        idle(100);
        service.setVideoView(view);

        // Robolectric's latest popup window holds what showDrillModeSettingView opened, and its
        // content view is the setting view.
        view.showDrillModeSettingView(null);
        View drill = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        assertTrue(drill instanceof DrillModeSettingView);
        ((CompoundButton) drill.findViewById(R.id.switch_drill_mode)).setChecked(true);
        // Checking the switch in the popup turns drill mode on in the service itself.
        assertTrue(service.isDrillMode());
        // Once drill mode is on, the repeat button is visible.
        assertEquals(View.VISIBLE, drill.findViewById(R.id.btn_drill_mode_repeat).getVisibility());
        drill.findViewById(R.id.btn_drill_mode_repeat).performClick();
        // clickOnItem is zero-based, so item 4 is the fifth entry. After it the service's max
        // drill count is 5, and the popup's count label shows "5".
        shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(4);
        assertEquals(5, service.getMaxDrillCount());
        assertEquals("5", ((TextView) drill.findViewById(R.id.text_drill_mode_count)).getText().toString());
    }
}
