/*
 * fetchNative does all its work on the calling thread and answers before it returns, through the
 * real object's onFetch or onError reached by reflection. A failing step, even a JSON error, ends
 * in onError with code -1 and the exception's message. The other hooks keep the language, return
 * null or do nothing.
 */
package com.peldavo.nplayer.shadows;

import org.json.JSONObject;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * Stands in for the native media probe behind com.peldavo.nplayer.media.MediaInfoFetcher, which cannot
 * be had. It decodes nothing: a local file or a URL of 127.0.0.1 that answers is reported as the
 * engine stand-in's clip (ShadowNewinMediaPlayer: DURATION_MS, 640x360) with its name and size,
 * through onFetch; anything else through onError. No thumbnails are made.
 */
@Implements(className = "com.peldavo.nplayer.media.MediaInfoFetcher", isInAndroidSdk = false)
public class ShadowMediaInfoFetcher {

	@RealObject
	private Object realFetcher;
	private String mLanguage;

	@Implementation
	protected long newNativeContext(String language) {
		mLanguage = language;
		return 1;
	}

	@Implementation
	protected void releaseNativeContext() {
	}

	@Implementation
	protected void fetchNative(String url, String referer, Object listener, boolean withThumbnails) {
		Class<?> type = ReflectionHelpers.loadClass(realFetcher.getClass().getClassLoader(),
				"com.peldavo.nplayer.media.MediaInfoFetcher$OnMediaInfoFetcherListener");
		try {
			long size;
			String name;
			if (url.startsWith("/") || url.startsWith("file://")) {
				File file = new File(url.startsWith("file://") ? url.substring(7) : url);
				if (!file.isFile())
					throw new Exception("not found: " + url);
				size = file.length();
				name = file.getName();
			} else {
				URL u = new URL(url);
				if (!"127.0.0.1".equals(u.getHost()))
					throw new Exception("only local sources: " + url);
				HttpURLConnection connection = (HttpURLConnection) u.openConnection();
				if (connection.getResponseCode() != 200)
					throw new Exception("HTTP " + connection.getResponseCode());
				size = connection.getContentLengthLong();
				connection.disconnect();
				name = u.getPath().substring(u.getPath().lastIndexOf('/') + 1);
			}
			JSONObject info = new JSONObject().put("url", url).put("fileName", name).put("fileSize", size)
					.put("duration", ShadowNewinMediaPlayer.DURATION_MS / 1000).put("width", 640).put("height", 360);
			ReflectionHelpers.callInstanceMethod(realFetcher, "onFetch", ClassParameter.from(type, listener),
					ClassParameter.from(byte[].class, info.toString().getBytes(StandardCharsets.UTF_8)));
		} catch (Exception e) {
			ReflectionHelpers.callInstanceMethod(realFetcher, "onError", ClassParameter.from(type, listener),
					ClassParameter.from(String.class, "MediaInfoFetcher"), ClassParameter.from(int.class, -1),
					ClassParameter.from(String.class, String.valueOf(e.getMessage())));
		}
	}

	@Implementation
	protected static String extractMediaFileInfoNative(String fileName) {
		return null;
	}

	@Implementation
	protected void cancelNative() {
	}

	@Implementation
	protected String getLanguageNative() {
		return mLanguage;
	}

	@Implementation
	protected void setLanguageNative(String language) {
		mLanguage = language;
	}
}
