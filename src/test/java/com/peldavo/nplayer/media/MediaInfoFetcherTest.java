/*
 * Checks MediaInfoFetcher against files served by the shared HttpServer. An existing file yields
 * one JSON info object, a missing file yields an error, and a fetch made after release reports
 * nothing. The listener only appends to two lists, and the test counts them after idling the main
 * looper, because results are delivered through it.
 */
package com.peldavo.nplayer.media;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.os.Looper;

import com.peldavo.nplayer.net.HttpServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/** J17: media information of a served file is fetched; an address that does not answer reports an error. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class MediaInfoFetcherTest {

    @After
    public void tearDown() {
        // Releases the SDK after each test, so the next test's init starts from a fresh state.
        nPlayerSDK.release();
    }

    @Test
    public void fetchesInfoOfAServedFileAndReportsAMissingOne() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // init has to come before any HttpServer call, since the server is used right after it.
        nPlayerSDK.init(context);
        File root = Files.createTempDirectory("htdoc").toFile();
        // A 4096-byte file of zeros; the fileSize assertion below expects exactly this length.
        Files.write(new File(root, "lecture.mp4").toPath(), new byte[4096]);
        HttpServer.sharedServer().setDocumentRoot(root.getPath());
        // The port is read from the running server, so the URL is built at runtime rather than
        // fixed.
        String base = "http://127.0.0.1:" + HttpServer.sharedServer().getPort();

        final List<JSONObject> infos = new ArrayList<>();
        final List<String> errors = new ArrayList<>();
        MediaInfoFetcher.OnMediaInfoFetcherListener listener = new MediaInfoFetcher.OnMediaInfoFetcherListener() {
            public void onFetch(MediaInfoFetcher f, JSONObject info) { infos.add(info); }
            public void onError(MediaInfoFetcher f, String domain, int code, String message) { errors.add(message); }
        };
        MediaInfoFetcher fetcher = new MediaInfoFetcher("kor");
        // Both fetches are queued before the looper is idled, so a single idle has to deliver one
        // success and one failure.
        fetcher.fetch(base + "/lecture.mp4", null, listener, false);
        fetcher.fetch(base + "/missing.mp4", null, listener, false);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, infos.size());
        // The info carries the served file's name without its path.
        assertEquals("lecture.mp4", infos.get(0).getString("fileName"));
        assertEquals(4096, infos.get(0).getLong("fileSize"));
        assertEquals(10, infos.get(0).getDouble("duration"), 0.001);
        // Only the count of errors is checked; the message text is not.
        assertEquals(1, errors.size());

        // a fetch after release reports nothing
        fetcher.release();
        // Made on the released fetcher; the unchanged info count after idling shows that no
        // onFetch arrived.
        fetcher.fetch(base + "/lecture.mp4", null, listener, false);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, infos.size());
    }
}
