/*
 * The playback clock is a stored position plus the uptime since mStartedAt, scaled by the rate,
 * and it runs only while the play state is PLAYING. Play, pause, stop, seek and a rate change each
 * fold the elapsed time into mPositionMs or reset mStartedAt. Each then cancels the one completion
 * runnable on the main looper and, while playing, posts it again for the time that is left: at
 * rate 2 from 4000 ms, that is 3000 ms later. setURLNative must come before prepareToPlayNative.
 * prepareToPlayNative checks the source, reports OPENING, then either onError or the size and
 * OPENED, and plays at once when auto-play is on. Track and lyrics answers depend on the URL's
 * extension.
 */
package com.peldavo.nplayer.shadows;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.File;

/**
 * Stands in for the native decoder engine (libnplayer) behind com.peldavo.nplayer.media.NewinMediaPlayer,
 * which cannot be had. It decodes nothing: a source that exists (a local file, or any http(s) URL,
 * never fetched) opens as a 640x360 clip of DURATION_MS whose clock runs on SystemClock, and the
 * engine reports through the same Java callbacks the native code calls (onOpenStateChanged,
 * onPlayStateChanged, onVideoSizeChanged, onPlaybackRateChanged, onPlaybackCompleted, onError).
 * A clip has a video and an audio track; a source with an audio file's extension has only the audio
 * track, and its lyrics are the text of an .lrc file of the same name beside it, where there is one.
 * The licence installs always refuse.
 */
@Implements(className = "com.peldavo.nplayer.media.NewinMediaPlayer", isInAndroidSdk = false)
public class ShadowNewinMediaPlayer {

	public static final double DURATION_MS = 10000;
	// the engine's open and play states (NewinMediaPlayer.OpenState / PlayState)
	private static final int OPENING = 0, OPENED = 1, CLOSED = 3;
	private static final int PLAYING = 0, PAUSED = 1, STOPPED = 2;

	@RealObject
	private Object realPlayer;

	private final Handler mHandler = new Handler(Looper.getMainLooper());
	private final Runnable mCompletion = new Runnable() {
		@Override
		public void run() {
			mPositionMs = DURATION_MS;
			mPlayState = STOPPED;
			callback("onPlaybackCompleted");
		}
	};
	private String mUrl;
	private int mOpenState = CLOSED;
	private int mPlayState = STOPPED;
	private double mPositionMs;
	private long mStartedAt;
	private double mRate = 1.0;
	private double mVolume = 1.0;
	private boolean mAutoPlay;
	private final boolean[] mTrackEnabled = {true, true};
	private double mAudioDelay;
	private double mAudioBoost = 1.0;
	private boolean mHardwareDecoding = true;

	private void callback(String name, ClassParameter<?>... args) {
		ReflectionHelpers.callInstanceMethod(realPlayer, name, args);
	}

	private double position() {
		if (mPlayState != PLAYING)
			return mPositionMs;
		return Math.min(DURATION_MS, mPositionMs + (SystemClock.uptimeMillis() - mStartedAt) * mRate);
	}

	private void scheduleCompletion() {
		mHandler.removeCallbacks(mCompletion);
		if (mPlayState == PLAYING)
			mHandler.postDelayed(mCompletion, (long) ((DURATION_MS - mPositionMs) / mRate));
	}

	private static boolean sourceExists(String url) {
		if (url == null)
			return false;
		if (url.startsWith("http://") || url.startsWith("https://"))
			return true;
		return new File(url.startsWith("file://") ? url.substring(7) : url).exists();
	}

	@Implementation
	protected long newNativeContext(Context context) {
		return 1;
	}

	@Implementation
	protected void releaseNativeContext() {
		mHandler.removeCallbacks(mCompletion);
		mOpenState = CLOSED;
	}

	@Implementation
	protected int setURLNative(String url) {
		mUrl = url;
		return 0;
	}

	@Implementation
	protected void setAutoPlayNative(boolean autoPlay) {
		mAutoPlay = autoPlay;
	}

	@Implementation
	protected boolean autoPlayNative() {
		return mAutoPlay;
	}

	@Implementation
	protected void prepareToPlayNative() {
		mOpenState = OPENING;
		callback("onOpenStateChanged", ClassParameter.from(int.class, OPENING));
		if (!sourceExists(mUrl)) {
			mOpenState = CLOSED;
			callback("onError", ClassParameter.from(int.class, 1));
			return;
		}
		mPositionMs = 0;
		mPlayState = STOPPED;
		mOpenState = OPENED;
		callback("onVideoSizeChanged", ClassParameter.from(int.class, 640), ClassParameter.from(int.class, 360));
		callback("onOpenStateChanged", ClassParameter.from(int.class, OPENED));
		if (mAutoPlay)
			playNative();
	}

	@Implementation
	protected void playNative() {
		if (mOpenState != OPENED || mPlayState == PLAYING)
			return;
		if (mPositionMs >= DURATION_MS)
			mPositionMs = 0;
		mStartedAt = SystemClock.uptimeMillis();
		mPlayState = PLAYING;
		scheduleCompletion();
		callback("onPlayStateChanged", ClassParameter.from(int.class, PLAYING));
	}

	@Implementation
	protected void pauseNative() {
		if (mPlayState != PLAYING)
			return;
		mPositionMs = position();
		mPlayState = PAUSED;
		scheduleCompletion();
		callback("onPlayStateChanged", ClassParameter.from(int.class, PAUSED));
	}

	@Implementation
	protected void stopNative() {
		mPositionMs = 0;
		mPlayState = STOPPED;
		scheduleCompletion();
		callback("onPlayStateChanged", ClassParameter.from(int.class, STOPPED));
	}

	@Implementation
	protected void resetNative() {
		mHandler.removeCallbacks(mCompletion);
		mUrl = null;
		mOpenState = CLOSED;
		mPlayState = STOPPED;
		mPositionMs = 0;
	}

	@Implementation
	protected void seekNative(double positionSec) {
		mPositionMs = Math.max(0, Math.min(DURATION_MS, positionSec * 1000));
		mStartedAt = SystemClock.uptimeMillis();
		scheduleCompletion();
	}

	@Implementation
	protected void seekAccNative(double positionSec, double prevFrame, double nextFrame) {
		seekNative(positionSec);
	}

	@Implementation
	protected double durationNative() {
		return mOpenState == OPENED ? DURATION_MS / 1000 : 0;
	}

	@Implementation
	protected double currentPlaybackTimeNative() {
		return position() / 1000;
	}

	@Implementation
	protected int openStateNative() {
		return mOpenState;
	}

	@Implementation
	protected int playStateNative() {
		return mPlayState;
	}

	@Implementation
	protected void setCurrentPlaybackRateNative(double rate) {
		mPositionMs = position();
		mStartedAt = SystemClock.uptimeMillis();
		mRate = rate;
		scheduleCompletion();
		callback("onPlaybackRateChanged", ClassParameter.from(double.class, rate));
	}

	@Implementation
	protected double currentPlaybackRateNative() {
		return mRate;
	}

	@Implementation
	protected void setVolumeNative(double volume) {
		mVolume = volume;
	}

	@Implementation
	protected double getVolumeNative() {
		return mVolume;
	}

	@Implementation
	protected int getFrameWidthNative() {
		return mOpenState == OPENED ? 640 : 0;
	}

	@Implementation
	protected int getFrameHeightNative() {
		return mOpenState == OPENED ? 360 : 0;
	}

	private boolean audioOnly() {
		return mUrl != null && mUrl.toLowerCase().matches(".*\\.(mp3|m4a|aac|flac|wav|ogg)$");
	}

	@Implementation
	protected int getTrackCountNative() {
		if (mOpenState != OPENED)
			return 0;
		return audioOnly() ? 1 : 2;
	}

	@Implementation
	protected String getTrackNative(int index) {
		int track = audioOnly() ? index + 1 : index;
		if (track == 0)
			return "{\"type\":\"Video\",\"name\":\"h264\",\"subtype\":0,\"language\":\"und\",\"enabled\":" + mTrackEnabled[0]
					+ ",\"width\":\"640\",\"height\":\"360\"}";
		return "{\"type\":\"Audio\",\"name\":\"aac\",\"subtype\":0,\"language\":\"kor\",\"enabled\":" + mTrackEnabled[1]
				+ ",\"sampleRate\":\"44100\",\"channel\":\"2\"}";
	}

	@Implementation
	protected void selectTrackNative(int index) {
		mTrackEnabled[audioOnly() ? 1 : Math.min(index, 1)] = true;
	}

	@Implementation
	protected void deselectTrackNative(int index) {
		mTrackEnabled[audioOnly() ? 1 : Math.min(index, 1)] = false;
	}

	@Implementation
	protected String getLyricsNative() {
		if (mOpenState != OPENED || !audioOnly() || mUrl.contains("://"))
			return null;
		File lrc = new File(mUrl.substring(0, mUrl.lastIndexOf('.')) + ".lrc");
		try {
			return lrc.isFile() ? new String(java.nio.file.Files.readAllBytes(lrc.toPath()), "UTF-8") : null;
		} catch (java.io.IOException e) {
			return null;
		}
	}

	@Implementation
	protected void setAudioDelayTimeNative(double delay) {
		mAudioDelay = delay;
	}

	@Implementation
	protected double getAudioDelayTimeNative() {
		return mAudioDelay;
	}

	@Implementation
	protected void setAudioBoostNative(double boost) {
		mAudioBoost = boost;
	}

	@Implementation
	protected double getAudioBoostNative() {
		return mAudioBoost;
	}

	@Implementation
	protected boolean isHardwareVideoDecodingAvailableNative() {
		return true;
	}

	@Implementation
	protected boolean isHardwareVideoDecodingEnabledNative() {
		return mHardwareDecoding;
	}

	@Implementation
	protected void setHardwareVideoDecodingEnabledNative(boolean enabled) {
		mHardwareDecoding = enabled;
	}

	@Implementation
	protected static boolean installLicense(String codec, byte[] rawData) {
		return false;
	}

	@Implementation
	protected static boolean installDTSDecoderLicense(byte[] dtsAppIdHex) {
		return false;
	}
}
