package com.peldavo.nplayer.shadows;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stands in for the native licence-server client behind com.peldavo.nplayer.net.URLAuth: every
 * licensed (_LIC_=) URL is refused with ERROR_LICENSE_NOT_FOUND.
 */
@Implements(className = "com.peldavo.nplayer.net.URLAuth", isInAndroidSdk = false)
public class ShadowURLAuth {

	private static final int ERROR_LICENSE_NOT_FOUND = -10002;

	@Implementation
	protected long newNativeContext() {
		return 1;
	}

	@Implementation
	protected int initNative(String url) {
		return ERROR_LICENSE_NOT_FOUND;
	}

	@Implementation
	protected int keepaliveNative() {
		return ERROR_LICENSE_NOT_FOUND;
	}
}
