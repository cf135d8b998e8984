package com.peldavo.nplayer.shadows;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;

/**
 * Stands in for the native local HTTP server and proxy behind com.peldavo.nplayer.net.HttpServer.
 * The JDK's own HTTP server serves GET requests for the files under the document root on 127.0.0.1;
 * proxy URLs hand the URL on unchanged (no proxying, no HLS sessions, no credentials, no uploads).
 */
@Implements(className = "com.peldavo.nplayer.net.HttpServer", isInAndroidSdk = false)
public class ShadowHttpServer {

	private HttpServer mServer;
	private int mPort;
	private String mDocumentRoot;

	@Implementation
	protected static String getLocalAddressNative() {
		return "127.0.0.1";
	}

	@Implementation
	protected long newNativeContext(int port) {
		// a new context is a new server
		stopNative();
		mPort = port;
		return 1;
	}

	@Implementation
	protected void releaseNativeContext() {
		stopNative();
	}

	@Implementation
	protected void startNative() {
		if (mServer != null)
			return;
		try {
			mServer = HttpServer.create(new InetSocketAddress("127.0.0.1", mPort), 0);
		} catch (IOException e) {
			e.printStackTrace();
			return;
		}
		mServer.createContext("/", new HttpHandler() {
			@Override
			public void handle(HttpExchange exchange) throws IOException {
				File file = mDocumentRoot == null ? null : new File(mDocumentRoot, exchange.getRequestURI().getPath());
				if (!"GET".equals(exchange.getRequestMethod()) || file == null || !file.isFile()
						|| !file.getCanonicalPath().startsWith(new File(mDocumentRoot).getCanonicalPath())) {
					exchange.sendResponseHeaders(404, -1);
					exchange.close();
					return;
				}
				exchange.sendResponseHeaders(200, file.length());
				OutputStream out = exchange.getResponseBody();
				Files.copy(file.toPath(), out);
				out.close();
			}
		});
		mServer.start();
		// port 0 picks a free port once; a restart keeps it
		mPort = mServer.getAddress().getPort();
	}

	@Implementation
	protected void stopNative() {
		if (mServer != null) {
			mServer.stop(0);
			mServer = null;
		}
	}

	@Implementation
	protected void restartNative() {
		stopNative();
		startNative();
	}

	@Implementation
	protected void setDocumentRootNative(String path) {
		mDocumentRoot = path;
	}

	@Implementation
	protected String getDocumentRootNative() {
		return mDocumentRoot;
	}

	@Implementation
	protected String getProxyUrlNative(String url) {
		return url;
	}

	@Implementation
	protected String getUPnPProxyUrlNative(String serviceType, String url) {
		return url;
	}

	@Implementation
	protected boolean isRunningNative() {
		return mServer != null;
	}

	@Implementation
	protected int getPortNative() {
		return mPort;
	}
}
