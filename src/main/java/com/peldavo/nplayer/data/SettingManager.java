/*
 * Reads and writes the player's settings by key through Util's default-preferences helpers, and
 * each getter supplies its own default. Integers are written as strings by setInt. getInt first
 * tries the stored value as an int; when Util's int read throws ClassCastException because the key
 * holds a string, it parses that string instead, and falls back to the default when the string is
 * not a number. Boolean settings, including the per-codec hardware-decoder switches, are read
 * directly as booleans.
 */
package com.peldavo.nplayer.data;

import android.content.Context;
import android.graphics.Color;

import com.peldavo.nplayer.utils.Util;

/**
 * Player settings on the default SharedPreferences (the same store DataManager reads through Util).
 * Numbers are stored as strings, the way the settings screen's list preferences keep them, and read
 * back from either form.
 */
public class SettingManager {

	public static final String KEY_STATUS_BAR_MODE = "status_bar_mode";
	public static final String KEY_NAVIGATION = "navigation";

	/**
	 * An int-typed entry is returned as is. A string entry such as "3" throws on the int read and
	 * is parsed to 3. A string such as "abc" yields defValue.
	 */
	private static int getInt(Context context, String key, int defValue) {
		try {
			return Util.getIntegerForKey(context, key, defValue);
		} catch (ClassCastException e) {
			try {
				// The default is passed as a string so that a missing key parses back to defValue.
				return Integer.parseInt(Util.getStringForKey(context, key, String.valueOf(defValue)));
			} catch (NumberFormatException ne) {
				return defValue;
			}
		}
	}

	private static void setInt(Context context, String key, int value) {
		// Stored as a string so the value has the same form as list preference entries, and is
		// read back through getInt's parse branch.
		Util.setStringForKey(context, key, String.valueOf(value));
	}

	public static void setStringForKey(Context context, String key, String value) {
		// Passes straight to Util, for keys that callers set as raw strings.
		Util.setStringForKey(context, key, value);
	}

	// 0: gone, 1: overlay, 2: show
	public static int getStatusBarMode(Context context) {
		// Returns 1 when the key is missing or not a number.
		return getInt(context, KEY_STATUS_BAR_MODE, 1);
	}

	public static void setStatusBarMode(Context context, int mode) {
		setInt(context, KEY_STATUS_BAR_MODE, mode);
	}

	public static int getVideoScalable(Context context) {
		// video_scalable has no constant, so its readers and writers must use this same literal
		// key.
		return getInt(context, "video_scalable", 1);
	}

	public static void setVideoScalable(Context context, int value) {
		setInt(context, "video_scalable", value);
	}

	// gesture modes: NPlayerVideoView.GESTURE_MODE_* / TAP_MODE_*
	public static int getScreenHorizontalDragMode(Context context) {
		// Defaults differ per gesture: horizontal drag 3, left vertical drag 1 and right vertical
		// drag 2. The two-finger variants all default to 0.
		return getInt(context, "screen_horizontal_drag_mode", 3);
	}

	public static int getScreenLeftVerticalDrag(Context context) {
		return getInt(context, "screen_left_vertical_drag", 1);
	}

	public static int getScreenRightVerticalDrag(Context context) {
		return getInt(context, "screen_right_vertical_drag", 2);
	}

	public static int getTwoFingerScreenHorizontalDragMode(Context context) {
		return getInt(context, "two_finger_screen_horizontal_drag_mode", 0);
	}

	public static int getTwoFingerScreenLeftVerticalDrag(Context context) {
		return getInt(context, "two_finger_screen_left_vertical_drag", 0);
	}

	public static int getTwoFingerScreenRightVerticalDrag(Context context) {
		return getInt(context, "two_finger_screen_right_vertical_drag", 0);
	}

	public static int getTwoFingerSingleTapMode(Context context) {
		return getInt(context, "two_finger_single_tap_mode", 0);
	}

	public static int getTwoFingerDoubleTapMode(Context context) {
		return getInt(context, "two_finger_double_tap_mode", 0);
	}

	public static int getSingleTapMode(Context context) {
		// Single tap defaults to 1, double tap to 2 and long press to 0.
		return getInt(context, "single_tap_mode", 1);
	}

	public static int getDoubleTapMode(Context context) {
		return getInt(context, "double_tap_mode", 2);
	}

	public static void setDoubleapMode(Context context, int mode) {
		// Writes the same double_tap_mode key that getDoubleTapMode reads.
		setInt(context, "double_tap_mode", mode);
	}

	public static int getLongPressMode(Context context) {
		return getInt(context, "long_press_mode", 0);
	}

	public static void setLongPressMode(Context context, int mode) {
		setInt(context, "long_press_mode", mode);
	}

	// 0: quick, other: precise
	public static int getNavigationValue(Context context) {
		// The default 2 falls in the "other" case of the comment above, so an unset value means
		// precise.
		return getInt(context, KEY_NAVIGATION, 2);
	}

	public static int getSubtitleHorizontalDragMode(Context context) {
		return getInt(context, "subtitle_horizontal_drag_mode", 1);
	}

	public static int getSubtitleVerticalDragMode(Context context) {
		return getInt(context, "subtitle_vertical_drag_mode", 1);
	}

	public static int getSubtitleScalable(Context context) {
		return getInt(context, "subtitle_scalable", 1);
	}

	public static int getSubtitleColor(Context context) {
		// The default is the packed ARGB int of Color.WHITE, and a stored colour must likewise be
		// an int entry or a decimal int string.
		return getInt(context, "subtitle_color", Color.WHITE);
	}

	public static int getSubtitleFontSize(Context context) {
		return getInt(context, "subtitle_text_size", 20);
	}

	// percent
	public static float getSubtitleLineSpacing(Context context) {
		// The int from getInt widens to float; the default is 100 percent.
		return getInt(context, "subtitle_line_spacing", 100);
	}

	public static boolean getAutoHideMenu(Context context) {
		// Boolean settings are read with getBoolForKey directly and have no string fallback.
		return Util.getBoolForKey(context, "auto_hide_menu", true);
	}

	public static boolean getShowTimePlayed(Context context) {
		return Util.getBoolForKey(context, "show_time_played", false);
	}

	public static boolean getDolbyAC3PassthroughChromecastEnabled(Context context) {
		return Util.getBoolForKey(context, "dolby_ac3_passthrough_chromecast", false);
	}

	public static boolean getDolbyEAC3PassthroughChromecastEnabled(Context context) {
		return Util.getBoolForKey(context, "dolby_eac3_passthrough_chromecast", false);
	}

	// hardware video decoding: on unless turned off, for all codecs and each one
	private static boolean hw(Context context, String codec) {
		// The key is the base name plus the codec suffix: "" gives use_hardware_video_decoder, and
		// "_hevc" gives use_hardware_video_decoder_hevc. Each key defaults to true when unset.
		return Util.getBoolForKey(context, "use_hardware_video_decoder" + codec, true);
	}

	/**
	 * The master switch and each per-codec switch are separate keys, and none of these getters
	 * combines them.
	 */
	public static boolean getUseHardwareVideoDecoder(Context context) { return hw(context, ""); }
	public static boolean getUseHardwareVideoDecoderHEVC(Context context) { return hw(context, "_hevc"); }
	public static boolean getUseHardwareVideoDecoderH264(Context context) { return hw(context, "_h264"); }
	public static boolean getUseHardwareVideoDecoderH264HI10P(Context context) { return hw(context, "_h264_hi10p"); }
	public static boolean getUseHardwareVideoDecoderH263(Context context) { return hw(context, "_h263"); }
	public static boolean getUseHardwareVideoDecoderMPEG4(Context context) { return hw(context, "_mpeg4"); }
	public static boolean getUseHardwareVideoDecoderMPEG2(Context context) { return hw(context, "_mpeg2"); }
	public static boolean getUseHardwareVideoDecoderMPEG1(Context context) { return hw(context, "_mpeg1"); }
	public static boolean getUseHardwareVideoDecoderMSMPEG4V3(Context context) { return hw(context, "_msmpeg4v3"); }
	public static boolean getUseHardwareVideoDecoderMSMPEG4V2(Context context) { return hw(context, "_msmpeg4v2"); }
	public static boolean getUseHardwareVideoDecoderMSMPEG4V1(Context context) { return hw(context, "_msmpeg4v1"); }
	public static boolean getUseHardwareVideoDecoderVP9(Context context) { return hw(context, "_vp9"); }
	public static boolean getUseHardwareVideoDecoderVP8(Context context) { return hw(context, "_vp8"); }
	public static boolean getUseHardwareVideoDecoderVC1(Context context) { return hw(context, "_vc1"); }
	public static boolean getUseHardwareVideoDecoderWMV3(Context context) { return hw(context, "_wmv3"); }
	public static boolean getUseHardwareVideoDecoderWMV2(Context context) { return hw(context, "_wmv2"); }
	public static boolean getUseHardwareVideoDecoderWMV1(Context context) { return hw(context, "_wmv1"); }
	public static boolean getUseHardwareVideoDecoderMJPEG(Context context) { return hw(context, "_mjpeg"); }
	public static boolean getUseHardwareVideoDecoderFLV1(Context context) { return hw(context, "_flv1"); }
}
