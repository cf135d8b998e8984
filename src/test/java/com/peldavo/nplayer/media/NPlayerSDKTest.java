/*
 * Checks SDK bootstrap. A plain init reports the library loaded and starts the shared HttpServer.
 * getProxyUrl passes a local URL through unchanged, the server serves files from a document root,
 * and a MediaPlayer can then be built. The licensed init path, with a key and a licence file, is
 * expected to fail, and after it no MediaPlayer can be created.
 */
package com.peldavo.nplayer.media;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Application;
import android.content.Context;

import com.peldavo.nplayer.net.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;

/** J1: SDK bootstrap on the host's engine stand-in; the licence check stays in force. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class NPlayerSDKTest {
    /**
     * JUnit builds a new test instance per test method, so each test gets the current Robolectric
     * application.
     */
    private final Context context = RuntimeEnvironment.getApplication();

    @After
    public void tearDown() {
        // Releasing after each test keeps a loaded library or a running server from leaking into
        // the licence test.
        nPlayerSDK.release();
    }

    @Test
    public void plainInitLoadsTheEngineAndStartsTheLocalServer() throws Exception {
        nPlayerSDK.init(context);

        assertTrue(nPlayerSDK.isLibInitSuccessed());
        HttpServer server = HttpServer.sharedServer();
        assertTrue(server.isRunning());
        // the proxy hands URLs on; the server serves its document root on 127.0.0.1
        assertTrue(server.getProxyUrl("http://127.0.0.1/a.mp4").equals("http://127.0.0.1/a.mp4"));
        // Documents are served from a fresh temporary directory, so only this file is there.
        File root = Files.createTempDirectory("htdoc").toFile();
        Files.write(new File(root, "a.txt").toPath(), "hello".getBytes("UTF-8"));
        server.setDocumentRoot(root.getPath());
        // The server picks its port, so it is read back before the URL is built.
        InputStream in = new URL("http://127.0.0.1:" + server.getPort() + "/a.txt").openStream();
        // readAllBytes reads to end of stream, so the body must be exactly the five UTF-8 bytes of
        // "hello".
        assertArrayEquals("hello".getBytes("UTF-8"), in.readAllBytes());
        in.close();
        // a MediaPlayer can now be built
        new MediaPlayer(context, MediaPlayer.DecoderType.NPLAYER).release();
    }

    @Test
    public void licensedInitIsRefused() {
        // initLibrary with this key string and a three-byte array returns false, with no
        // exception.
        assertFalse(MediaPlayer.initLibrary(context, "YOUR_NPLAYER_LICENSE_KEY", new byte[] {1, 2, 3}));
        try {
            // If init returns normally, fail throws an AssertionError, which is an Error rather
            // than an Exception. The catch below does not swallow it, so the test fails.
            nPlayerSDK.init(context, "YOUR_NPLAYER_LICENSE_KEY", "nPlayerSDK.lic");
            fail("licensed init must fail");
        } catch (Exception expected) {
        }
        // The refused init must leave the library flag unset.
        assertFalse(nPlayerSDK.isLibInitSuccessed());
        try {
            // Without a loaded library the MediaPlayer constructor is expected to throw.
            new MediaPlayer(context, MediaPlayer.DecoderType.NPLAYER);
            fail("no player without a library");
        } catch (Exception expected) {
        }
    }
}
