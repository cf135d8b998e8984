/*
 * Exercises two local HTTP servers under Robolectric. The first test starts NPHttpServer with a
 * user and password, waits for its start callback by sleeping and idling the main looper, checks
 * that only the right Basic credentials get through, and uploads a file with PUT that onPutFile
 * must report. The second test fakes a Wi-Fi address through the WifiManager shadow, writes a file
 * into external storage, fetches it from WebServer on port 8080, and then reads the service name
 * NsdHelper holds. nPlayerSDK is released after each test so that SDK state set up by one test is
 * not seen by the next.
 */
package com.peldavo.nplayer.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Environment;
import android.os.Looper;

import com.peldavo.nplayer.media.nPlayerSDK;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

/** J14, J15: the Wi-Fi transfer server with user and password, and the file-sharing server announced through NsdHelper. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class LocalServersTest {

    @After
    public void tearDown() {
        nPlayerSDK.release();
    }

    /**
     * Builds the connection but does not connect; it connects only when the caller asks for a
     * response code or a stream. A non-null user adds an Authorization header of "Basic " plus the
     * UTF-8 Base64 of user, colon and password. A null user sends no header at all, which is how
     * the test reaches the unauthenticated 401 case.
     */
    private static HttpURLConnection open(String url, String method, String user, String password) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setRequestMethod(method);
        if (user != null)
            connection.setRequestProperty("Authorization", "Basic "
                    + Base64.getEncoder().encodeToString((user + ":" + password).getBytes(StandardCharsets.UTF_8)));
        return connection;
    }

    @Test
    public void wifiTransferServerAsksForItsUserAndTakesUploads() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        File root = new File(activity.getFilesDir(), "htdoc");
        final List<String> events = new ArrayList<>();
        NPHttpServer server = new NPHttpServer();
        // Each callback records a string in events; an upload is stored as file name, colon and
        // size (for example "lecture.mp4:1000"), so the polling loop below can wait for one
        // specific upload.
        server.setOnServerListener(new NPHttpServer.OnServerListener() {
            public void onStart() { events.add("start"); }
            public void onStop() { events.add("stop"); }
            public void onPutFile(NPHttpServer s, String path, long offset, long size) { events.add(new File(path).getName() + ":" + size); }
        });
        // start is expected to return false here even though the server does come up, so success
        // is judged by the onStart event and isRunning. The port argument is 0, and the real port
        // is read back from getPort afterwards.
        assertFalse(server.start(activity, "nPlayer", root.getPath(), 0, "hong", "1234"));
        // Polls at most 50 times at 20 ms, about one second in all, and idles the main looper each
        // round so that callbacks posted to it can run; without the idle the start event would not
        // be recorded.
        for (int i = 0; i < 50 && !events.contains("start"); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(events.contains("start"));
        assertTrue(server.isRunning());
        // Starting the server leaves an index.html in the document root, and that page is what the
        // authorised GET below returns.
        assertTrue(new File(root, "index.html").isFile());
        String base = "http://127.0.0.1:" + server.getPort();

        // Requests with no credentials and with a wrong password both get 401; only the configured
        // pair gets 200 and an HTML page.
        assertEquals(401, open(base + "/", "GET", null, null).getResponseCode());
        assertEquals(401, open(base + "/", "GET", "hong", "wrong").getResponseCode());
        HttpURLConnection page = open(base + "/", "GET", "hong", "1234");
        assertEquals(200, page.getResponseCode());
        assertTrue(new String(page.getInputStream().readAllBytes(), StandardCharsets.UTF_8).contains("<html"));

        // setDoOutput must be set before getOutputStream, and the try block closes the stream so
        // the 1000-byte body is complete before the response code is read.
        HttpURLConnection put = open(base + "/lecture.mp4", "PUT", "hong", "1234");
        put.setDoOutput(true);
        try (OutputStream out = put.getOutputStream()) {
            out.write(new byte[1000]);
        }
        assertEquals(201, put.getResponseCode());
        // The onPutFile event can arrive after the 201 response, so the test polls for it in the
        // same way as it did for start.
        for (int i = 0; i < 50 && !events.contains("lecture.mp4:1000"); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(events.contains("lecture.mp4:1000"));
        assertEquals(1000, new File(root, "lecture.mp4").length());

        server.stop(activity);
        assertFalse(server.isRunning());
    }

    @Test
    public void fileSharingServerServesOnWifiAndAnnouncesItself() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        WifiManager wifi = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        wifi.setWifiEnabled(true);
        WifiInfo info = wifi.getConnectionInfo();
        shadowOf(info).setInetAddress(java.net.InetAddress.getByName("192.168.0.7"));
        shadowOf(wifi).setConnectionInfo(info);
        // The file sits under the external storage root, and the server serves it at the matching
        // relative path /Movies/a.txt.
        File shared = new File(Environment.getExternalStorageDirectory(), "Movies/a.txt");
        shared.getParentFile().mkdirs();
        Files.write(shared.toPath(), "hello".getBytes(StandardCharsets.UTF_8));

        WebServer server = new WebServer(context);
        server.startServer();
        try {
            assertTrue(server.isStarting());
            assertEquals("192.168.0.7", server.getWifiIpAddress());
            // The request goes to loopback on port 8080 even though the reported address is the
            // faked one.
            HttpURLConnection get = open("http://127.0.0.1:8080/Movies/a.txt", "GET", null, null);
            assertEquals("hello", new String(get.getInputStream().readAllBytes(), StandardCharsets.UTF_8));
            // Idling lets the work queued on the main looper run before mServiceName is read; the
            // expected name is "nPlayer : " followed by address, colon and port.
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals("nPlayer : 192.168.0.7:8080", NsdHelper.getInst(context).mServiceName);
        } finally {
            // release runs in finally so the server is released even when an assertion fails;
            // afterwards isStarting must report false.
            server.release();
        }
        assertFalse(server.isStarting());
    }
}
