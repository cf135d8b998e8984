/*
 * Forwards info and error messages to android.util.Log, writing the text "null" in place of a null
 * message.
 */
package com.peldavo.nplayer.utils;

import android.util.Log;

/**
 * Log wrapper of the player.
 */
public class NLog {

	public static void i(String tag, String msg) {
		Log.i(tag, msg == null ? "null" : msg);
	}

	public static void e(String tag, String msg) {
		Log.e(tag, msg == null ? "null" : msg);
	}
}
