/*
 * Starts a JDK HttpServer on loopback with a free port, points StubNetwork at it, and calls
 * JandiSenderApplication.sendLog on a separate thread, waiting up to 15 seconds for that thread.
 * The handler records each request's path and body and answers 200 with "{}". The test then checks
 * that exactly one post arrived, that it went to the webhook path ending in CHANNEL, and that its
 * JSON holds the app version text and the log message.
 */
package com.peldavo.nplayer.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.peldavo.touchclass.stub.server.StubNetwork;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/** J21: the log reporter posts to its fixed webhook host; the JVM's routing hands the post to a receiver on 127.0.0.1. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class JandiSenderApplicationTest {

    @Test
    public void logIsPostedToTheWebhookAndReceivedHere() throws Exception {
        final List<String> paths = new ArrayList<>();
        final List<String> bodies = new ArrayList<>();
        // Port 0 lets the system pick a free port, which is read back through
        // getAddress().getPort() when StubNetwork is set up.
        HttpServer receiver = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        receiver.createContext("/", exchange -> {
            paths.add(exchange.getRequestURI().getPath());
            bodies.add(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            byte[] reply = "{}".getBytes(StandardCharsets.UTF_8);
            // The exact reply length is sent before the body is written, and close ends the
            // exchange so the sender's read of the reply can finish.
            exchange.sendResponseHeaders(200, reply.length);
            exchange.getResponseBody().write(reply);
            exchange.close();
        });
        receiver.start();
        try {
            StubNetwork.apply("http://127.0.0.1:" + receiver.getAddress().getPort());
            // the reporter sends off the main thread, as its LogSendTask does
            Thread sender = new Thread(() -> JandiSenderApplication.sendLog(RuntimeEnvironment.getApplication(), "재생 오류 로그"));
            sender.start();
            // join with a timeout returns even if the sender hangs, so a lost post shows up as a
            // failed count assertion instead of a test that never ends.
            sender.join(15000);

            assertEquals(1, bodies.size());
            assertEquals("/connect-api/webhook/" + JandiSenderApplication.CHANNEL, paths.get(0));
            JSONObject pay = new JSONObject(bodies.get(0));
            assertTrue(pay.getString("body").contains("AppVersion"));
            // The log text must come back unchanged as the description of the first connectInfo
            // entry.
            assertEquals("재생 오류 로그", pay.getJSONArray("connectInfo").getJSONObject(0).getString("description"));
        } finally {
            // stop(0) in finally frees the port at once, whether or not the assertions pass.
            receiver.stop(0);
        }
    }
}
