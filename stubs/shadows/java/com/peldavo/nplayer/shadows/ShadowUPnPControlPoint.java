/*
 * Playback is simulated on the main looper: while playing, the position is the saved position plus
 * the seconds elapsed on SystemClock since play or seek, capped at DURATION, and an end-of-media
 * task is posted for the time left. Pause, stop, seek, load, close and release each cancel that
 * task, and play and seek post it again.
 */
package com.peldavo.nplayer.shadows;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Stands in for the native AVTransport control point behind com.peldavo.nplayer.net.UPnPControlPoint
 * and for the renderer's playback (StubRenderer): load checks that the renderer can reach the media
 * (a local file or a URL of 127.0.0.1), which then plays as a clip of ShadowNewinMediaPlayer.DURATION_MS
 * on SystemClock; state, status, duration and end of media are reported through the callbacks the
 * native code calls.
 */
@Implements(className = "com.peldavo.nplayer.net.UPnPControlPoint", isInAndroidSdk = false)
public class ShadowUPnPControlPoint {

	private static final int STOPPED = 1, PAUSED = 2, PLAYING = 4, NO_MEDIA = 7;
	private static final int STATUS_OK = 1, STATUS_ERROR = 2;
	private static final double DURATION = ShadowNewinMediaPlayer.DURATION_MS / 1000;

	@RealObject
	private Object realControlPoint;
	private final Handler mHandler = new Handler(Looper.getMainLooper());
	private final Runnable mEnd = new Runnable() {
		@Override
		public void run() {
			mPosition = DURATION;
			state(STOPPED);
			ReflectionHelpers.callInstanceMethod(realControlPoint, "onEndOfMedia");
		}
	};
	private int mState = NO_MEDIA;
	private double mPosition;
	private long mStartedAt;

	private void state(int state) {
		mState = state;
		ReflectionHelpers.callInstanceMethod(realControlPoint, "onTransportStateChanged", ClassParameter.from(int.class, state));
	}

	private void status(int status) {
		ReflectionHelpers.callInstanceMethod(realControlPoint, "onTransportStatusChanged", ClassParameter.from(int.class, status));
	}

	static boolean reachable(String address) {
		try {
			if (address.startsWith("/") || address.startsWith("file://"))
				return new File(address.startsWith("file://") ? address.substring(7) : address).isFile();
			URL url = new URL(address);
			if (!"127.0.0.1".equals(url.getHost()))
				return false;
			HttpURLConnection connection = (HttpURLConnection) url.openConnection();
			int code = connection.getResponseCode();
			connection.disconnect();
			return code == 200;
		} catch (Exception e) {
			return false;
		}
	}

	private double position() {
		return mState == PLAYING ? Math.min(DURATION, mPosition + (SystemClock.uptimeMillis() - mStartedAt) / 1000.0) : mPosition;
	}

	@Implementation
	protected long newNativeContext(long deviceHandle) {
		return ShadowUPnPDevice.DEVICES.containsKey(deviceHandle) ? 1 : 0;
	}

	@Implementation
	protected void releaseNativeContext() {
		mHandler.removeCallbacks(mEnd);
	}

	@Implementation
	protected void loadNative(String url, String itemId, String title) {
		// the media is whichever argument is an address (UPnPMediaPlayer passes the file name first)
		String media = url != null && (url.contains("://") || url.startsWith("/")) ? url : itemId;
		mHandler.removeCallbacks(mEnd);
		mPosition = 0;
		if (media == null || !reachable(media)) {
			status(STATUS_ERROR);
			state(NO_MEDIA);
			return;
		}
		status(STATUS_OK);
		state(STOPPED);
		ReflectionHelpers.callInstanceMethod(realControlPoint, "onCurrentTrackDurationChanged", ClassParameter.from(double.class, DURATION));
	}

	@Implementation
	protected void closeNative() {
		mHandler.removeCallbacks(mEnd);
		mState = NO_MEDIA;
	}

	@Implementation
	protected void playNative() {
		if (mState == NO_MEDIA || mState == PLAYING)
			return;
		if (mPosition >= DURATION)
			mPosition = 0;
		mStartedAt = SystemClock.uptimeMillis();
		state(PLAYING);
		mHandler.postDelayed(mEnd, (long) ((DURATION - mPosition) * 1000));
	}

	@Implementation
	protected void pauseNative() {
		if (mState != PLAYING)
			return;
		mPosition = position();
		mHandler.removeCallbacks(mEnd);
		state(PAUSED);
	}

	@Implementation
	protected void stopNative() {
		if (mState == NO_MEDIA)
			return;
		mHandler.removeCallbacks(mEnd);
		mPosition = 0;
		state(STOPPED);
	}

	@Implementation
	protected void seekNative(double seconds) {
		mPosition = Math.max(0, Math.min(DURATION, seconds));
		mStartedAt = SystemClock.uptimeMillis();
		if (mState == PLAYING) {
			mHandler.removeCallbacks(mEnd);
			mHandler.postDelayed(mEnd, (long) ((DURATION - mPosition) * 1000));
		}
	}

	@Implementation
	protected double getDurationNative() {
		return mState == NO_MEDIA ? 0 : DURATION;
	}

	@Implementation
	protected double getCurrentTimeNative() {
		return position();
	}
}
