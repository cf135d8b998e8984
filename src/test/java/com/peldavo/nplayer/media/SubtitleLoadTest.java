/*
 * Loads a two-cue SAMI subtitle into a prepared MediaPlayer and checks that syncing the subtitle
 * to 1500 ms sends the first cue's text to the timed-text listener. Each asynchronous step
 * (prepare, adding the source, syncing) is followed by idling the main looper before the next step
 * or assertion.
 */
package com.peldavo.nplayer.media;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.os.Looper;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/** J7: an external subtitle is fetched, parsed and shown at its time. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class SubtitleLoadTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @After
    public void tearDown() {
        nPlayerSDK.release();
    }

    @Test
    public void smiSubtitleLoadsAndShowsItsLineAtItsTime() throws Exception {
        nPlayerSDK.init(context);
        File video = new File(context.getCacheDir(), "lecture.mp4");
        video.createNewFile();
        File smi = new File(context.getCacheDir(), "lecture.smi");
        // The first cue starts at 1000 ms, and a second cue at 2000 ms holds only a non-breaking
        // space, so 1500 ms falls inside the first cue.
        Files.write(smi.toPath(), ("<SAMI><BODY>\n<SYNC Start=1000><P Class=KRCC>안녕하세요\n"
                + "<SYNC Start=2000><P Class=KRCC>&nbsp;\n</BODY></SAMI>\n").getBytes(StandardCharsets.UTF_8));

        MediaPlayer mp = new MediaPlayer(context, MediaPlayer.DecoderType.NPLAYER);
        final List<String> shown = new ArrayList<>();
        // Every text the player reports is collected in order.
        mp.setOnTimedTextListener((player, text) -> shown.add(text));
        mp.setDataSource(video.getPath());
        // The player is prepared on an empty file before the subtitle is added.
        mp.prepareAsync();
        shadowOf(Looper.getMainLooper()).idle();

        // The source is added under the file's name and its path, with null as the third argument.
        mp.addTimedTextSource(smi.getName(), smi.getPath(), null);
        shadowOf(Looper.getMainLooper()).idle();
        // The added source shows up as the only entry in the subtitle list.
        assertEquals(1, mp.getSubtitleList().size());

        // 1500 lies between the 1000 and 2000 starts, so the first cue is the one due.
        mp.getSubtitleList().get(0).sync(1500);
        shadowOf(Looper.getMainLooper()).idle();
        // contains is used rather than an exact match, so other texts reported along the way do
        // not matter.
        assertTrue(shown.contains("안녕하세요"));
        mp.release();
    }
}
