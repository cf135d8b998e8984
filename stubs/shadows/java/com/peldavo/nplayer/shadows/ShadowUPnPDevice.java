package com.peldavo.nplayer.shadows;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stands in for the native UPnP device behind com.peldavo.nplayer.net.UPnPDevice, which cannot be had:
 * it reads the device description at the given address (127.0.0.1 only) and reports onComplete or
 * onError; the getters read the description's fields. Handles name the read descriptions, so that a
 * control point or a copy made from a handle finds the same device.
 */
@Implements(className = "com.peldavo.nplayer.net.UPnPDevice", isInAndroidSdk = false)
public class ShadowUPnPDevice {

	static final Map<Long, String[]> DEVICES = new ConcurrentHashMap<>();
	private static long sNextHandle = 1;

	@RealObject
	private Object realDevice;
	private long mHandle;
	private String[] mDevice = new String[3]; // url, base url, xml

	private String field(String name) {
		Matcher m = Pattern.compile("<" + name + ">(.*?)</" + name + ">", Pattern.DOTALL).matcher(mDevice[2] == null ? "" : mDevice[2]);
		return m.find() ? m.group(1).trim() : null;
	}

	@Implementation
	protected long newNativeContext(String deviceDescriptionUrl) {
		try {
			URL url = new URL(deviceDescriptionUrl);
			if (!"127.0.0.1".equals(url.getHost()))
				throw new java.io.IOException("only local devices: " + deviceDescriptionUrl);
			String xml;
			try (InputStream in = url.openStream()) {
				xml = new String(in.readAllBytes(), StandardCharsets.UTF_8);
			}
			mDevice = new String[] {deviceDescriptionUrl, url.getProtocol() + "://" + url.getAuthority(), xml};
			synchronized (ShadowUPnPDevice.class) {
				mHandle = sNextHandle++;
			}
			DEVICES.put(mHandle, mDevice);
			ReflectionHelpers.callInstanceMethod(realDevice, "onComplete");
		} catch (Exception e) {
			ReflectionHelpers.callInstanceMethod(realDevice, "onError", ClassParameter.from(String.class, "UPnPDevice"),
					ClassParameter.from(int.class, -1), ClassParameter.from(String.class, String.valueOf(e.getMessage())));
		}
		return 1;
	}

	@Implementation
	protected long newNativeFromNativeContext(long nativeObj) {
		mHandle = nativeObj;
		String[] device = DEVICES.get(nativeObj);
		if (device != null)
			mDevice = device;
		return 1;
	}

	@Implementation
	protected void releaseNativeContext() {
	}

	@Implementation
	protected void cancelNative() {
	}

	@Implementation
	protected long getHandleNative() {
		return mHandle;
	}

	@Implementation
	protected String getXmlNative() {
		return mDevice[2];
	}

	@Implementation
	protected String getUrlNative() {
		return mDevice[0];
	}

	@Implementation
	protected String getBaseUrlNative() {
		return mDevice[1];
	}

	@Implementation
	protected String getTypeNative() {
		return field("deviceType");
	}

	@Implementation
	protected String getFriendlyNameNative() {
		return field("friendlyName");
	}

	@Implementation
	protected String getManufacturerNative() {
		return field("manufacturer");
	}

	@Implementation
	protected String getModelDescriptionNative() {
		return field("modelDescription");
	}

	@Implementation
	protected String getModelNameNative() {
		return field("modelName");
	}

	@Implementation
	protected String getModelNumberNative() {
		return field("modelNumber");
	}

	@Implementation
	protected String getUpcNative() {
		return field("UPC");
	}

	@Implementation
	protected String getUdnNative() {
		return field("UDN");
	}

	@Implementation
	protected String getPresentationNative() {
		return field("presentationURL");
	}

	@Implementation
	protected String getManufacturerUrlNative() {
		return field("manufacturerURL");
	}

	@Implementation
	protected String getModelUrlNative() {
		return field("modelURL");
	}
}
