package com.peldavo.nplayer.shadows;

import android.os.Environment;

import com.sun.net.httpserver.HttpServer;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;

/**
 * Stands in for the native file-sharing server behind com.peldavo.nplayer.net.WebServer, which
 * cannot be had. The JDK's own HTTP server answers on 127.0.0.1:8080, the port WebServer announces,
 * and serves GET requests for the files of the device's shared storage.
 */
@Implements(className = "com.peldavo.nplayer.net.WebServer", isInAndroidSdk = false)
public class ShadowWebServer {

	private HttpServer mServer;

	@Implementation
	protected void start() {
		if (mServer != null)
			return;
		final File root = Environment.getExternalStorageDirectory();
		try {
			mServer = HttpServer.create(new InetSocketAddress("127.0.0.1", 8080), 0);
		} catch (IOException e) {
			e.printStackTrace();
			return;
		}
		mServer.createContext("/", exchange -> {
			File file = new File(root, exchange.getRequestURI().getPath());
			if (!"GET".equals(exchange.getRequestMethod()) || !file.isFile()
					|| !file.getCanonicalPath().startsWith(root.getCanonicalPath())) {
				exchange.sendResponseHeaders(404, -1);
				exchange.close();
				return;
			}
			exchange.sendResponseHeaders(200, file.length());
			OutputStream out = exchange.getResponseBody();
			Files.copy(file.toPath(), out);
			out.close();
		});
		mServer.start();
	}

	@Implementation
	protected void stop() {
		if (mServer != null) {
			mServer.stop(0);
			mServer = null;
		}
	}

	@Implementation
	public boolean isStarting() {
		return mServer != null;
	}
}
