/*
 * Forwards a library argument to a native call and returns its version string.
 */
package com.peldavo.nplayer.media;

public class Utility {
	public static String getFFmpegVersion(String library) {
		return getFFmepgVersionNative(library);
    }
	
	private static native String getFFmepgVersionNative(String library);
}
