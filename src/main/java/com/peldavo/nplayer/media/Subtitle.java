/*
 * Wraps a native subtitle engine whose handle lives in mNativeContext: a constructor creates the
 * context sized to the render width and height, and then load, loadFromString or the pointer
 * constructor feed subtitle data into it. Playback code passes times to sync and seek, which
 * divide them by 1000 before the native call, while the previous and next time getters multiply
 * native results by 1000. Rendered text and bitmaps reach the registered listener through
 * onSubtitleChanged and onSubtitleBitmapChanged. release frees the context once and zeroes the
 * handle, so later calls, including the one from finalize, do nothing.
 */
package com.peldavo.nplayer.media;

import android.graphics.Bitmap;
import android.util.Log;

import com.ibm.icu.text.CharsetDetector;
import com.ibm.icu.text.CharsetMatch;
import com.peldavo.nplayer.utils.Util;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StringWriter;
import java.io.Writer;

public class Subtitle {

	public final String TAG = "Subtitle";

	// used by the native code
	@SuppressWarnings("unused")
	private long mNativeContext;

	private OnSubtitleListener mOnSubtitleListener;
	private String mFileName;
	private String mPath;
	private String mUrl;
	/**
	 * Starts empty, so getLastSubtitleText returns an empty string rather than null until text has
	 * been delivered.
	 */
	private String mLastSubtitleText = new String();

	/**
	 * Only stores the URL and creates the native context; no subtitle data is loaded until a load
	 * call.
	 */
	public Subtitle(String url, int rtWidth, int rtHeight) {
		mUrl = url;
		mNativeContext = newNativeContext(rtWidth, rtHeight);
	}

	/**
	 * Hands an existing native subtitle handle to the new context; mUrl, mPath and mFileName stay
	 * null, so a later loadFromString would name it "unknown.<format>".
	 */
	public Subtitle(long ptr, int rtWidth, int rtHeight) {
		mNativeContext = newNativeContext(rtWidth, rtHeight);
		setSubtitleNative(ptr);
	}

	/**
	 * Frees the native context at garbage collection if release was never called; an earlier
	 * release makes this a no-op through the zero check.
	 */
	protected void finalize() {
		release();
	}

	public void release() {
		if (mNativeContext != 0) {
			releaseNativeContext();
			mNativeContext = 0;
		}
	}

	/**
	 * The extension is the text after the last dot of the file name, or empty if there is none;
	 * "movie.en.srt" gives "srt". The native loader receives the full path plus that extension.
	 */
	public boolean load(String path) {
		mPath = path;
		mFileName = Util.getFileName(path);

		String extension = "";
		int dotPos = mFileName.lastIndexOf('.');
		if (dotPos != -1) {
			extension = mFileName.substring(dotPos + 1);
		}

		return loadNative(path, extension);
	}

	/**
	 * Same as load(path) except the extension comes from the given name rather than from the path.
	 */
	public boolean load(String path, String name) {
		mPath = path;
		mFileName = name;

		String extension = "";
		int dotPos = mFileName.lastIndexOf('.');
		if (dotPos != -1) {
			extension = mFileName.substring(dotPos + 1);
		}

		return loadNative(path, extension);
	}

	/**
	 * Decodes the whole stream into one string and loads it through loadFromString with the name's
	 * extension; mPath is left unchanged. name must be non-null because lastIndexOf is called on
	 * it.
	 */
	public boolean load(InputStream stream, String name, String charset) throws IOException {
		mFileName = name;

		String extension = "";
		int dotPos = mFileName.lastIndexOf('.');
		if (dotPos != -1) {
			extension = mFileName.substring(dotPos + 1);
		}

		// A null charset or "auto" triggers ICU detection; if no match is found, UTF-8 is used.
		if (charset == null || charset.equalsIgnoreCase("auto")) {
            CharsetDetector detector = new CharsetDetector();
            // ICU reads a sample from the stream and returns it to its start, which requires a
            // stream that supports mark and reset; the read loop below then starts from the
            // beginning.
            detector.setText(stream);
            CharsetMatch charsetMatch = detector.detect();
            if (charsetMatch != null) {
                charset = charsetMatch.getName();
                Log.i(null, "Charset1 : " + charset);
            } else {
                charset = "UTF-8";
                Log.i(null, "Charset2 : " + charset);
            }
		}

		// An unknown charset name makes InputStreamReader throw UnsupportedEncodingException, an
		// IOException, which reaches the caller.
		BufferedReader br = new BufferedReader(new InputStreamReader(stream, charset));
		try {
			// Reads 1024 chars at a time until read returns -1, writing only readedLength chars so
			// a short final chunk adds no leftover buffer contents.
			char[] buf = new char[1024];
			Writer writer = new StringWriter();
			while (true) {
				int readedLength = br.read(buf);
				if (readedLength == -1) {
					break;
				}
				writer.write(buf, 0, readedLength);
			}
			return loadFromString(writer.toString(), extension);
		} finally {
			// Closing the reader also closes the caller's stream.
			br.close();
		}
	}

	/**
	 * When no name is known yet, one is built from the format, so format "ass" gives "unknown.ass"
	 * and getFileName is non-null afterwards.
	 */
	public boolean loadFromString(String text, String format) {
		if(mFileName==null) mFileName = "unknown."+format;
		return loadFromStringNative(text, format);
	}

	/**
	 * The value is divided by 1000 for the native side, so 1500 becomes 1.5.
	 */
	public void sync(double pts_sec) {
		syncNative(pts_sec/1000);
	}

	/**
	 * Uses the same divide-by-1000 conversion as sync.
	 */
	public void seek(double pos_sec) {
		seekNative(pos_sec/1000);
	}

	public int getTrackCount() {
		return getTrackCountNative();
	}

	public String getTrack(int index) {
		return getTrackNative(index);
	}

	public void selectTrack(int index) {
		selectTrackNative(index);
	}

	public void deselectTrack(int index) {
		deselectTrackNative(index);
	}

	/**
	 * Scales the native value back by 1000, so 2.25 becomes 2250, matching the unit sync and seek
	 * take.
	 */
	public double getPreviousTime() {
		return getPreviousTimeNative()*1000;
	}

	public double getNextTime() {
		return getNextTimeNative()*1000;
	}

	/**
	 * Unlike the timing getters, the delay is passed through unscaled in both directions.
	 */
	public double getDelay() {
		return getDelayNative();
	}

	public void setDelay(double delay) {
		setDelayNative(delay);
	}

	public int getFrameWidth() {
		return getFrameWidthNative();
	}

	public int getFrameHeight() {
		return getFrameHeightNative();
	}

	public String getFileName() {
		return mFileName;
	}

	public String getUrl() {
		return mUrl;
	}

	public String getPath() {
		return mPath;
	}

	public String getLastSubtitleText() {
		return mLastSubtitleText;
	}

	public void updateFontCache() {
		updateFontCacheNative();
	}

	public boolean exportSRT(int trackId, String path) {
		return exportSRTNative(trackId, path);
	}

	public boolean exportVTT(int trackId, String path) {
		return exportVTTNative(trackId, path);
	}

	/**
	 * Returns the native array as is, with no unit conversion.
	 */
	public double[] currentTimingInfo() {
		return currentTimingInfoNative();
	}

	public void setOnSubtitleListener(OnSubtitleListener listener) {
        mOnSubtitleListener = listener;
	}

	/**
	 * The last text is stored only while a listener is set; without one, getLastSubtitleText keeps
	 * its previous value.
	 */
	private void onSubtitleChanged(String text) {
        if (mOnSubtitleListener != null) {
            mLastSubtitleText = text;
			mOnSubtitleListener.onSubtitleText(this, text);
        }
	}

	/**
	 * Bitmaps are forwarded only and never stored, unlike text.
	 */
	private void onSubtitleBitmapChanged(Bitmap image) {
		if (mOnSubtitleListener != null) {
			mOnSubtitleListener.onSubtitleBitmap(this, image);
		}
	}

	/**
	 * Both callbacks receive the Subtitle that produced the update, so one listener can serve
	 * several instances.
	 */
	public interface OnSubtitleListener
	{
		void onSubtitleText(Subtitle subtitle, String text);
		void onSubtitleBitmap(Subtitle subtitle, Bitmap image);
	}

	private native void releaseNativeContext();
	private native long newNativeContext(int width, int height);
	private native void setSubtitleNative(long ptr);

	private native boolean loadNative(String url, String extension);
	private native boolean loadFromStringNative(String text, String format);

	private native void syncNative(double pts);
	private native void seekNative(double pos);

	private native int getTrackCountNative();
	private native String getTrackNative(int index);
	private native void selectTrackNative(int index);
	private native void deselectTrackNative(int index);

	private native double getPreviousTimeNative();
	private native double getNextTimeNative();
	private native int getFrameWidthNative();
	private native int getFrameHeightNative();

	private native double getDelayNative();
	private native void setDelayNative(double delay);

	private native void updateFontCacheNative();
	private native boolean exportSRTNative(int trackId, String path);
	private native boolean exportVTTNative(int trackId, String path);
	private native double[] currentTimingInfoNative();
}
