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
 * The JDK's own HTTP server serves GET requests for the files under the document root on 127.0.0.1
 * (a folder by its index.html), stores PUT uploads there and reports each through onPutFile, and asks
 * for basic authentication once credentials were added. Until a document root is set it serves the
 * app's cache directory. A proxy URL of a file: URL under the document root is that file's address on
 * this server; other URLs are handed on unchanged (no proxying, no HLS sessions).
 */
@Implements(className = "com.peldavo.nplayer.net.HttpServer", isInAndroidSdk = false)
public class ShadowHttpServer {

	private HttpServer mServer;
	private int mPort;
	private String mDocumentRoot;
	private final java.util.Map<String, String> mCredentials = new java.util.concurrent.ConcurrentHashMap<>();

	@org.robolectric.annotation.RealObject
	private Object realServer;

	@Implementation
	protected static String getLocalAddressNative() {
		return "127.0.0.1";
	}

	@Implementation
	protected long newNativeContext(int port) {
		// a new context is a new server
		stopNative();
		mPort = port;
		if (mDocumentRoot == null)
			mDocumentRoot = org.robolectric.RuntimeEnvironment.getApplication().getCacheDir().getPath();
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
				if (!mCredentials.isEmpty() && !authorized(exchange.getRequestHeaders().getFirst("Authorization"))) {
					exchange.getResponseHeaders().add("WWW-Authenticate", "Basic realm=\"nPlayer\"");
					exchange.sendResponseHeaders(401, -1);
					exchange.close();
					return;
				}
				String path = exchange.getRequestURI().getPath();
				File file = mDocumentRoot == null ? null : new File(mDocumentRoot, path);
				if (file != null && file.isDirectory())
					file = new File(file, "index.html");
				String method = exchange.getRequestMethod();
				if (file == null || !file.getCanonicalPath().startsWith(new File(mDocumentRoot).getCanonicalPath())
						|| !("PUT".equals(method) || "GET".equals(method) && file.isFile())) {
					exchange.sendResponseHeaders(404, -1);
					exchange.close();
					return;
				}
				if ("PUT".equals(method)) {
					file.getParentFile().mkdirs();
					long size = Files.copy(exchange.getRequestBody(), file.toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
					exchange.sendResponseHeaders(201, -1);
					exchange.close();
					org.robolectric.util.ReflectionHelpers.callInstanceMethod(realServer, "onPutFile",
							org.robolectric.util.ReflectionHelpers.ClassParameter.from(String.class, file.getPath()),
							org.robolectric.util.ReflectionHelpers.ClassParameter.from(long.class, size),
							org.robolectric.util.ReflectionHelpers.ClassParameter.from(long.class, size));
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

	private boolean authorized(String header) {
		if (header == null || !header.startsWith("Basic "))
			return false;
		String[] pair = new String(java.util.Base64.getDecoder().decode(header.substring(6).trim()), java.nio.charset.StandardCharsets.UTF_8).split(":", 2);
		return pair.length == 2 && pair[1].equals(mCredentials.get(pair[0]));
	}

	@Implementation
	protected void addCredentialNative(String user, String password) {
		mCredentials.put(user, password);
	}

	@Implementation
	protected void removeCredentialNative(String user) {
		mCredentials.remove(user);
	}

	@Implementation
	protected void removeCredentialAllNative() {
		mCredentials.clear();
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
		if (url != null && url.startsWith("file://") && mServer != null && mDocumentRoot != null) {
			try {
				String root = new File(mDocumentRoot).getCanonicalPath() + "/";
				String file = new File(url.substring(7)).getCanonicalPath();
				if (file.startsWith(root))
					return "http://127.0.0.1:" + mPort + "/" + file.substring(root.length());
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return url;
	}

	@Implementation
	protected String getUPnPProxyUrlNative(String serviceType, String url) {
		// the one caller (UPnPMediaPlayer) passes the media URL first and the subtitle URL second;
		// the media URL is handed on
		return serviceType;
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
