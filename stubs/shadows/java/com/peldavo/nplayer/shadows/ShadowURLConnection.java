/*
 * Fetches in one pass on the main looper, so no callback comes until that looper runs. userAgent
 * and isNativeCallback are ignored, and cancelNative only stops a fetch that has not started yet.
 */
package com.peldavo.nplayer.shadows;

import android.os.Handler;
import android.os.Looper;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;

/**
 * Stands in for the native downloader behind com.peldavo.nplayer.net.URLConnection. It reads
 * local files (a path or file:) and http URLs of 127.0.0.1 only, on the main looper right after the
 * connection was made, and reports through the same callbacks the native code calls:
 * onSetup, onConnect, onReceiveData, onComplete or onError, onTearDown.
 */
@Implements(className = "com.peldavo.nplayer.net.URLConnection", isInAndroidSdk = false)
public class ShadowURLConnection {

	@RealObject
	private Object realConnection;

	private boolean mCanceled;

	private void callback(String name, ClassParameter<?>... args) {
		ReflectionHelpers.callInstanceMethod(realConnection, name, args);
	}

	@Implementation
	protected long newNativeContext(final String url, final long pos, String userAgent, boolean isNativeCallback) {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				if (!mCanceled)
					fetch(url, pos);
			}
		});
		return 1;
	}

	private void fetch(String url, long pos) {
		callback("onSetup");
		try {
			URL u = url.contains("://") ? new URL(url) : new java.io.File(url).toURI().toURL();
			if (!u.getProtocol().equals("file") && !"127.0.0.1".equals(u.getHost()))
				throw new java.io.IOException("only local sources: " + url);
			URLConnection connection = u.openConnection();
			String name = u.getPath().substring(u.getPath().lastIndexOf('/') + 1);
			callback("onConnect", ClassParameter.from(String.class, url),
					ClassParameter.from(long.class, Math.max(0, connection.getContentLengthLong() - pos)), ClassParameter.from(String.class, name));
			InputStream in = connection.getInputStream();
			try {
				in.skip(pos);
				byte[] buf = new byte[8192];
				int len;
				while ((len = in.read(buf)) > 0)
					callback("onReceiveData", ClassParameter.from(byte[].class, java.util.Arrays.copyOf(buf, len)));
			} finally {
				in.close();
			}
			callback("onComplete");
		} catch (Exception e) {
			callback("onError", ClassParameter.from(String.class, "URLConnection"), ClassParameter.from(int.class, -1),
					ClassParameter.from(String.class, String.valueOf(e.getMessage())));
		}
		callback("onTearDown");
	}

	@Implementation
	protected void cancelNative() {
		mCanceled = true;
	}
}
