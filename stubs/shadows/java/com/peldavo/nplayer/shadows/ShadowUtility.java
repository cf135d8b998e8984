package com.peldavo.nplayer.shadows;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stands in for the native ffmpeg version probe behind com.peldavo.nplayer.media.Utility: every
 * library reports the same version, so an external libffmpeg.so is taken (its load is a no-op here).
 */
@Implements(className = "com.peldavo.nplayer.media.Utility", isInAndroidSdk = false)
public class ShadowUtility {

	@Implementation
	protected static String getFFmepgVersionNative(String library) {
		return "host";
	}
}
