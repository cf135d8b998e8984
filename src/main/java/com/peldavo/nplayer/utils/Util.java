/*
 * Gathers the player's static helpers. Settings go through the default SharedPreferences, with
 * doubles stored as the raw long bits of the value. Time and path strings are formatted with plain
 * arithmetic and lastIndexOf. Display helpers read and set brightness and orientation on an
 * Activity window, and the setters do nothing unless given an Activity. Network checks read the
 * active NetworkInfo. No state is kept besides the fixed subtitle-extension list.
 */
package com.peldavo.nplayer.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.UiModeManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.AssetManager;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Surface;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.StringTokenizer;

/**
 * Static helpers of the player: settings on the default SharedPreferences, time and file-name
 * formatting, display and network state.
 */
public class Util {

	/**
	 * This order sets subtitle preference in getSubtitleExtensionIndex: smi is 0, lrc is 8, and
	 * anything else is 9.
	 */
	private static final List<String> SUBTITLE_EXTENSIONS = Arrays.asList("smi", "smil", "srt", "ass", "ssa", "vtt", "sub", "idx", "lrc");

	private static SharedPreferences prefs(Context context) {
		return PreferenceManager.getDefaultSharedPreferences(context);
	}

	public static boolean getBoolForKey(Context context, String key, boolean defValue) {
		return prefs(context).getBoolean(key, defValue);
	}

	public static void setBoolForKey(Context context, String key, boolean value) {
		prefs(context).edit().putBoolean(key, value).apply();
	}

	/** Throws ClassCastException when the key holds a string (a ListPreference value). */
	public static int getIntegerForKey(Context context, String key, int defValue) {
		// SettingManager catches that exception and falls back to parsing the stored string.
		return prefs(context).getInt(key, defValue);
	}

	public static void setIntegerForKey(Context context, String key, int value) {
		prefs(context).edit().putInt(key, value).apply();
	}

	public static String getStringForKey(Context context, String key, String defValue) {
		return prefs(context).getString(key, defValue);
	}

	public static void setStringForKey(Context context, String key, String value) {
		// apply writes to disk asynchronously, but readers see the new value in memory at once.
		prefs(context).edit().putString(key, value).apply();
	}

	public static double getDoubleForKey(Context context, String key, double defValue) {
		SharedPreferences p = prefs(context);
		// A missing key returns defValue directly. A present key must have been written by
		// setDoubleForKey, since its long is reinterpreted as double bits.
		if (!p.contains(key))
			return defValue;
		return Double.longBitsToDouble(p.getLong(key, Double.doubleToLongBits(defValue)));
	}

	public static void setDoubleForKey(Context context, String key, double value) {
		// Stored as the IEEE-754 bit pattern in a long, so the exact double survives; 1.5 is
		// stored as 0x3FF8000000000000.
		prefs(context).edit().putLong(key, Double.doubleToLongBits(value)).apply();
	}

	/** Milliseconds as mm:ss, or hh:mm:ss from an hour on: 125000 gives "02:05", 3725000 "01:02:05". */
	public static String timeToString(double msec) {
		if (msec < 0)
			msec = 0;
		// Fractions of a second are truncated, so 125999 ms is 125 s and is shown as 02:05.
		int total = (int) (msec / 1000);
		int hour = total / 3600;
		int min = (total / 60) % 60;
		int sec = total % 60;
		// Hours are not wrapped, so 90000000 ms (25 h) gives 25:00:00.
		if (hour > 0)
			return String.format(Locale.US, "%02d:%02d:%02d", hour, min, sec);
		return String.format(Locale.US, "%02d:%02d", min, sec);
	}

	/** Milliseconds as hh:mm:ss, for the play-time overlay. */
	public static String timeToPlayerString(double msec) {
		if (msec < 0)
			msec = 0;
		int total = (int) (msec / 1000);
		// Always three fields, so 125000 gives 00:02:05.
		return String.format(Locale.US, "%02d:%02d:%02d", total / 3600, (total / 60) % 60, total % 60);
	}

	public static int dpToPixel(Context context, int dp) {
		// applyDimension returns a float that the cast truncates; 10 dp at density 1.5 gives 15.
		return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, context.getResources().getDisplayMetrics());
	}

	public static float spToPixel(Context context, int sp) {
		return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, sp, context.getResources().getDisplayMetrics());
	}

	public static boolean isTabletDevice(Context context) {
		// Masks out the size bits, so LARGE and XLARGE both count as tablet.
		return (context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK)
				>= Configuration.SCREENLAYOUT_SIZE_LARGE;
	}

	public static boolean is_gtv_device_type_tv(Context context) {
		UiModeManager uiModeManager = (UiModeManager) context.getSystemService(Context.UI_MODE_SERVICE);
		return uiModeManager != null && uiModeManager.getCurrentModeType() == Configuration.UI_MODE_TYPE_TELEVISION;
	}

	/** 0..255: the window's own brightness when an Activity set one, else the system setting. */
	public static int getScreenBrightness(Context context) {
		if (context instanceof Activity) {
			// screenBrightness is negative when the window follows the system, so only a 0..1
			// override is scaled; 0.5 gives 127.
			float brightness = ((Activity) context).getWindow().getAttributes().screenBrightness;
			if (brightness >= 0)
				return (int) (brightness * 255);
		}
		return Settings.System.getInt(context.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, 127);
	}

	/** Sets the brightness (0..255) of the Activity's window. */
	public static void setScreenBrightness(Context context, int brightness) {
		if (!(context instanceof Activity))
			return;
		WindowManager.LayoutParams lp = ((Activity) context).getWindow().getAttributes();
		// The value is clamped to 0..255 and then mapped to the window's 0..1 scale, so 300
		// becomes 1.0 and 51 becomes 0.2.
		lp.screenBrightness = Math.max(0, Math.min(255, brightness)) / 255.0f;
		((Activity) context).getWindow().setAttributes(lp);
	}

	/** The current orientation as an ActivityInfo.SCREEN_ORIENTATION_* value (reverse ones included). */
	public static int getScreenOrientation(Context context) {
		int rotation = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getRotation();
		DisplayMetrics dm = context.getResources().getDisplayMetrics();
		// A device counts as natural portrait when its reported size agrees with its rotation:
		// taller at 0 or 180 degrees, or wider at 90 or 270.
		boolean naturalPortrait = ((rotation == Surface.ROTATION_0 || rotation == Surface.ROTATION_180) && dm.heightPixels > dm.widthPixels)
				|| ((rotation == Surface.ROTATION_90 || rotation == Surface.ROTATION_270) && dm.widthPixels > dm.heightPixels);
		switch (rotation) {
			case Surface.ROTATION_90:
				// At 90 degrees a natural-portrait device is in landscape, while a
				// natural-landscape one is in reverse portrait; the other rotations follow the
				// same pattern.
				return naturalPortrait ? ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE : ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT;
			case Surface.ROTATION_180:
				return naturalPortrait ? ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT : ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE;
			case Surface.ROTATION_270:
				return naturalPortrait ? ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE : ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
			default:
				return naturalPortrait ? ActivityInfo.SCREEN_ORIENTATION_PORTRAIT : ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
		}
	}

	/** Locks the Activity to its current orientation, or lets the sensor turn it again. */
	public static void setLockScreenOrientation(Context context, boolean isLock) {
		if (!(context instanceof Activity))
			return;
		((Activity) context).setRequestedOrientation(isLock ? getScreenOrientation(context) : ActivityInfo.SCREEN_ORIENTATION_SENSOR);
	}

	private static NetworkInfo activeNetwork(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		return cm == null ? null : cm.getActiveNetworkInfo();
	}

	public static boolean isCellular(Context context) {
		NetworkInfo info = activeNetwork(context);
		// The active network must be connected and of mobile type. A connected Wi-Fi network makes
		// this false even when mobile data is also up.
		return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_MOBILE;
	}

	public static boolean isWifi(Context context) {
		NetworkInfo info = activeNetwork(context);
		return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_WIFI;
	}

	public static void hideKeyboard(Context context, View view) {
		InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
		// Does nothing without the service or a view, since the window token comes from the view.
		if (imm != null && view != null)
			imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
	}

	public static void showAlert(Context context, String title, String message, String button) {
		new AlertDialog.Builder(context).setTitle(title).setMessage(message).setPositiveButton(button, null).show();
	}

	public static void showAlert(Context context, String message) {
		new AlertDialog.Builder(context).setMessage(message).setPositiveButton(android.R.string.ok, null).show();
	}

	/** "dir/name.ext" gives "name.ext". */
	public static String getFileName(String path) {
		if (path == null)
			return null;
		// With no slash, lastIndexOf is -1, so the whole path is returned.
		return path.substring(path.lastIndexOf('/') + 1);
	}

	/** "dir/name.ext" gives "dir". */
	public static String getFilePath(String path) {
		if (path == null)
			return null;
		int i = path.lastIndexOf('/');
		// With no slash, the directory is the empty string.
		return i < 0 ? "" : path.substring(0, i);
	}

	/** "dir/name.ext" gives "ext" (no dot; empty without one). */
	public static String getFileExtenstion(String path) {
		String name = getFileName(path);
		if (name == null)
			return null;
		int i = name.lastIndexOf('.');
		// The dot is searched only in the file name, so "a.b/c" has no extension and "x.tar.gz"
		// gives "gz".
		return i < 0 ? "" : name.substring(i + 1);
	}

	/** "dir/name.ext" gives "name". */
	public static String getFileOnlyName(String path) {
		String name = getFileName(path);
		if (name == null)
			return null;
		int i = name.lastIndexOf('.');
		// Only the last extension is dropped, so "x.tar.gz" gives "x.tar".
		return i < 0 ? name : name.substring(0, i);
	}

	public static void deleteRecursive(File file) {
		// listFiles returns null for a plain file, which ends the recursion. Children are removed
		// before their parent because a non-empty directory cannot be deleted.
		File[] children = file.listFiles();
		if (children != null)
			for (File child : children)
				deleteRecursive(child);
		file.delete();
	}

	/** Copies the asset file or directory assetPath to targetDir/assetPath. */
	public static void copyFileOrDir(Context context, String targetDir, String assetPath) {
		AssetManager assets = context.getAssets();
		try {
			String[] children = assets.list(assetPath);
			// A null or empty listing is treated as a file and copied byte by byte. Otherwise the
			// folder is created and each child is handled recursively under the same targetDir.
			if (children == null || children.length == 0) {
				try (InputStream in = assets.open(assetPath);
						OutputStream out = new FileOutputStream(new File(targetDir, assetPath))) {
					byte[] buf = new byte[8192];
					int len;
					while ((len = in.read(buf)) > 0)
						out.write(buf, 0, len);
				}
			} else {
				new File(targetDir, assetPath).mkdirs();
				for (String child : children)
					copyFileOrDir(context, targetDir, assetPath + "/" + child);
			}
		} catch (IOException e) {
			// An IOException is logged and ends only the current path's copy; a parent's loop goes
			// on with its other children.
			e.printStackTrace();
		}
	}

	public static String urlDecoding(String text, String charset) {
		try {
			return URLDecoder.decode(text, charset);
		} catch (Exception e) {
			// On an unsupported charset or malformed input, the text comes back unchanged.
			return text;
		}
	}

	public static String urlEncoding(String text, String charset) {
		try {
			return URLEncoder.encode(text, charset);
		} catch (Exception e) {
			return text;
		}
	}

	public static ArrayList<String> str_tokenizer(String text, String delim) {
		ArrayList<String> list = new ArrayList<String>();
		// StringTokenizer skips empty tokens between adjacent delimiters, and each token is
		// trimmed. With "," as the delimiter, "a,,b" gives [a, b] and "a, ,b" gives [a, "", b].
		StringTokenizer st = new StringTokenizer(text, delim);
		while (st.hasMoreTokens())
			list.add(st.nextToken().trim());
		return list;
	}

	/** Preference order of subtitle formats (lower first); unknown extensions come last. */
	public static int getSubtitleExtensionIndex(String ext) {
		int i = ext == null ? -1 : SUBTITLE_EXTENSIONS.indexOf(ext.toLowerCase());
		// Null or unknown extensions get the list size, 9, so they sort after every known one; the
		// match ignores case.
		return i < 0 ? SUBTITLE_EXTENSIONS.size() : i;
	}

	public static String convert_stream_to_string(InputStream is) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try {
			byte[] buf = new byte[4096];
			int len;
			// Reads to the end of the stream and decodes all bytes as UTF-8 at once, so multi-byte
			// characters split across buffers stay intact.
			while ((len = is.read(buf)) > 0)
				out.write(buf, 0, len);
			return out.toString("UTF-8");
		} catch (IOException e) {
			e.printStackTrace();
			// On a read error, the partial content is discarded and an empty string is returned.
			return "";
		}
	}

	public static String getDeviceName() {
		String manufacturer = Build.MANUFACTURER;
		String model = Build.MODEL;
		// Avoids repeating the maker when the model already starts with it, case-sensitively.
		// Maker "Acme" with model "Acme X1" gives "Acme X1", and with model "X1" also gives "Acme
		// X1".
		if (model != null && manufacturer != null && model.startsWith(manufacturer))
			return model;
		return manufacturer + " " + model;
	}

	public static String getDefaultUserAgent() {
		return System.getProperty("http.agent");
	}

	/** The region (ISO country code) of a time-zone id, e.g. "America/New_York" gives "US"; "" when unknown. */
	public static String convertTimeZoneToCountry(String timeZoneId) {
		try {
			// Any exception from the lookup is mapped to the empty string.
			return android.icu.util.TimeZone.getRegion(timeZoneId);
		} catch (Exception e) {
			return "";
		}
	}
}
