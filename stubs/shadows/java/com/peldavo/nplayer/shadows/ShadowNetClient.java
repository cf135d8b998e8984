package com.peldavo.nplayer.shadows;

import org.json.JSONObject;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.File;
import java.nio.charset.StandardCharsets;

/**
 * Stands in for the native network file client behind com.peldavo.nplayer.net.NetClient, which cannot
 * be had. It serves local paths (a path or file:) only: enumerate reports one JSON item per entry of
 * the folder (type Directory or File, name, URL, fileSize, fileModifiedDate), remove deletes each path
 * and reports it, through the same callbacks the native code calls (onSetup, onItem, onComplete or
 * onError, onTearDown). Any other kind of server reports an error: no outside address is contacted.
 */
@Implements(className = "com.peldavo.nplayer.net.NetClient", isInAndroidSdk = false)
public class ShadowNetClient {

	@RealObject
	private Object realClient;

	private void callback(String name, Class<?> listenerType, Object listener, ClassParameter<?>... more) {
		ClassParameter<?>[] args = new ClassParameter<?>[more.length + 1];
		args[0] = ClassParameter.from(listenerType, listener);
		System.arraycopy(more, 0, args, 1, more.length);
		ReflectionHelpers.callInstanceMethod(realClient, name, args);
	}

	private static File local(String path) {
		if (path.startsWith("file://"))
			return new File(path.substring(7));
		return path.startsWith("/") ? new File(path) : null;
	}

	private static byte[] item(File file) throws Exception {
		JSONObject item = new JSONObject();
		item.put("type", file.isDirectory() ? "Directory" : "File");
		item.put("name", file.getName());
		item.put("URL", file.getPath());
		item.put("fileSize", file.length());
		item.put("fileModifiedDate", file.lastModified() / 1000);
		return item.toString().getBytes(StandardCharsets.UTF_8);
	}

	@Implementation
	protected long newNativeContext(String type) {
		return 1;
	}

	@Implementation
	protected void releaseNativeContext() {
	}

	@Implementation
	protected void enumerateNative(String path, Object listener) {
		Class<?> type = ReflectionHelpers.loadClass(realClient.getClass().getClassLoader(), "com.peldavo.nplayer.net.NetClient$OnEnumerateListener");
		callback("onSetup", type, listener);
		File dir = local(path);
		try {
			File[] files = dir == null ? null : dir.listFiles();
			if (files == null)
				throw new Exception("cannot list " + path);
			for (File file : files)
				callback("onItem", type, listener, ClassParameter.from(byte[].class, item(file)));
			callback("onComplete", type, listener);
		} catch (Exception e) {
			callback("onError", type, listener, ClassParameter.from(String.class, "NetClient"), ClassParameter.from(int.class, -1),
					ClassParameter.from(String.class, e.getMessage()));
		}
		callback("onTearDown", type, listener);
	}

	@Implementation
	protected void removeNative(String[] paths, Object listener) {
		Class<?> type = ReflectionHelpers.loadClass(realClient.getClass().getClassLoader(), "com.peldavo.nplayer.net.NetClient$OnRemoveListener");
		callback("onSetup", type, listener);
		try {
			for (String path : paths) {
				File file = local(path);
				if (file == null || !file.delete())
					throw new Exception("cannot remove " + path);
				callback("onItem", type, listener, ClassParameter.from(byte[].class, path.getBytes(StandardCharsets.UTF_8)));
			}
			callback("onComplete", type, listener);
		} catch (Exception e) {
			callback("onError", type, listener, ClassParameter.from(String.class, "NetClient"), ClassParameter.from(int.class, -1),
					ClassParameter.from(String.class, e.getMessage()));
		}
		callback("onTearDown", type, listener);
	}

	@Implementation
	protected void cancelNative() {
	}
}
