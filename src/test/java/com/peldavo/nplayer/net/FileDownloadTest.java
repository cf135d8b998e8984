/*
 * Downloads a 50000-byte file from the shared HttpServer with FileURLConnection in three ways:
 * fresh, resumed from a 20000-byte partial file, and paused then resumed before the looper runs.
 * Each connection writes to a .part path and a final path. follow attaches a listener that records
 * connect, complete and error events, and each case checks that the saved bytes equal the served
 * content.
 */
package com.peldavo.nplayer.net;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.os.Looper;

import com.peldavo.nplayer.media.nPlayerSDK;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** J16: a file downloads from the local server, and a broken-off download resumes where it stopped. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class FileDownloadTest {

    @After
    public void tearDown() {
        nPlayerSDK.release();
    }

    /**
     * The list is returned empty and fills only as the looper runs, so follow has to be called
     * before idling. Error messages are kept in the entry so a failed assertion shows them.
     */
    private static List<String> follow(FileURLConnection download) {
        final List<String> events = new ArrayList<>();
        download.setOnFileURLConnectionListener(new FileURLConnection.OnFileURLConnectionListener() {
            public void onSetup(FileURLConnection d) {}
            public void onConnect(FileURLConnection d, URLResponse response) { events.add("connect"); }
            public void onRecevieData(FileURLConnection d, byte[] data) {}
            public void onTearDown(FileURLConnection d) {}
            public void onComplete(FileURLConnection d) { events.add("complete"); }
            public void onError(FileURLConnection d, String domain, int code, String message) { events.add("error " + message); }
        });
        return events;
    }

    @Test
    public void downloadsAndResumesFromTheLocalServer() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        nPlayerSDK.init(context);
        File served = Files.createTempDirectory("htdoc").toFile();
        byte[] content = new byte[50000];
        // Each byte holds its index modulo 256. A resumed range joined at the wrong offset would
        // therefore differ from the content, where zero-filled data would not.
        for (int i = 0; i < content.length; i++)
            content[i] = (byte) i;
        Files.write(new File(served, "lecture.mp4").toPath(), content);
        HttpServer.sharedServer().setDocumentRoot(served.getPath());
        String url = "http://127.0.0.1:" + HttpServer.sharedServer().getPort() + "/lecture.mp4";
        // The test never creates this directory, and the later Files.write of the partial file
        // needs it, so it relies on the first download having made it.
        File dir = new File(context.getCacheDir(), "downloads");

        File part = new File(dir, "lecture.mp4.part");
        File saved = new File(dir, "lecture.mp4");
        // Passes the partial path, the final path, 0 and the URL; the download runs once the
        // looper is idled.
        List<String> events = follow(new FileURLConnection(context, part.getPath(), saved.getPath(), 0, url));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(events.toString(), events.contains("complete"));
        // The finished file under the final name holds every served byte in order.
        assertArrayEquals(content, Files.readAllBytes(saved.toPath()));

        // a download that stopped after 20000 bytes goes on from there
        File part2 = new File(dir, "again.mp4.part");
        File saved2 = new File(dir, "again.mp4");
        // Simulates a broken-off download: the partial file holds the first 20000 bytes.
        Files.write(part2.toPath(), Arrays.copyOf(content, 20000));
        // The trailing 20000 is the offset to continue from, matching the partial file's length.
        FileURLConnection resumed = new FileURLConnection(context, part2.getPath(), saved2.getPath(), 0, url, 20000);
        events = follow(resumed);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(events.toString(), events.contains("complete"));
        // The total counts the whole 50000-byte file, not just the 30000 bytes fetched in this
        // run.
        assertEquals(50000, resumed.getTotalBytes());
        assertArrayEquals(content, Files.readAllBytes(saved2.toPath()));

        // a paused download, resumed, still reports to its listener
        File saved3 = new File(dir, "paused.mp4");
        FileURLConnection paused = new FileURLConnection(context, new File(dir, "paused.mp4.part").getPath(), saved3.getPath(), 0, url);
        events = follow(paused);
        // pause and resume both happen before any idle, so the listener attached by follow must
        // still get complete once the work runs.
        paused.pause();
        paused.resume();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(events.toString(), events.contains("complete"));
        assertArrayEquals(content, Files.readAllBytes(saved3.toPath()));
    }
}
