/*
 * Wraps a native playback engine behind the IMediaPlayer interface, forwarding most calls to JNI
 * methods on the context that init creates. Native code calls back into the private on* methods.
 * These post Runnables to a Handler made at construction, so listeners run on that Handler's
 * thread, and the listeners are dropped once release or stop clears the Handler. prepare blocks on
 * a lock and condition until the OPENED callback or an error callback sets mPrepareDone. Track
 * indices form one flat space: native tracks first, then each added Subtitle's tracks in list
 * order, and getTrackInfo, selectTrack and deselectTrack all walk that same layout. A surface
 * arrives either through setDisplay plus the SurfaceHolder callbacks, or directly through
 * setSurface and setSurfaceChanged.
 */
package com.peldavo.nplayer.media;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Handler;
import android.util.Log;
import android.view.Surface;
import android.view.SurfaceHolder;

import com.peldavo.nplayer.net.URLConnection;
import com.peldavo.nplayer.utils.NLog;
import com.peldavo.nplayer.utils.Util;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements SurfaceHolder.Callback so setDisplay can register this player on a holder and receive
 * its surface lifecycle events.
 */
class NewinMediaPlayer implements IMediaPlayer, SurfaceHolder.Callback {
	public static final String TAG = NewinMediaPlayer.class.getName();

	public static final int MEDIA_INFO_UNKNOWN = 1;
	/**
	 * The player just pushed the very first video frame for rendering.
	 */
	public static final int MEDIA_INFO_VIDEO_RENDERING_START = 3;

	/**
	 * The video is too complex for the decoder: it can't decode frames fast
	 * enough. Possibly only the audio plays fine at this stage.
	 */

	public static final int MEDIA_INFO_VIDEO_TRACK_LAGGING = 700;

	/**
	 * The video is streamed and its container is not valid for progressive
	 * playback i.e the video's index (e.g moov atom) is not at the start of the
	 * file.
	 */
	public static final int MEDIA_INFO_BAD_INTERLEAVING = 800;

	/**
	 * The media cannot be seeked (e.g live stream)
	 */
	public static final int MEDIA_INFO_NOT_SEEKABLE = 801;

	/**
	 * A new set of metadata is available.
	 */
	public static final int MEDIA_INFO_METADATA_UPDATE = 802;

	/**
	 * Subtitle track was not supported by the media framework.
	 */
	public static final int MEDIA_INFO_UNSUPPORTED_SUBTITLE = 901;

	/**
	 * Reading the subtitle track takes too long.
	 */
	public static final int MEDIA_INFO_SUBTITLE_TIMED_OUT = 902;

	/**
	 * Codes for the state passed to onOpenStateChanged; only OPENING, OPENED and CLOSED reach the
	 * info listener, while CLOSING and LOADED match no case in its switch and produce no callback.
	 */
	private class OpenState {
		public static final int OPENING = 0;
		public static final int OPENED = 1;
		public static final int CLOSING = 2;
		public static final int CLOSED = 3;
		public static final int LOADED = 4;
	}
	
	/**
	 * Codes compared against playStateNative in isPlaying and against the state passed to
	 * onPlayStateChanged.
	 */
	private class PlayState {
		public static final int PLAYING = 0;
		public static final int PAUSED = 1;
		public static final int STOPPED = 2;
	}
	
	private class SubtitleInfo {
		public String url;
		public String mimeType;
	}

	/**
	 * Handle returned by newNativeContext; release sets it to 0 after freeing, so the later call
	 * from finalize skips releaseNativeContext.
	 */
	private long mNativeContext;

	/**
	 * Written only by onVideoSizeChanged; both stay 0 until the first size callback.
	 */
	private int mVideoWidth;
	private int mVideoHeight;

	private Timer mTimer;
	/**
	 * Bound to the constructing thread's Looper by init; release and stop null it under the object
	 * monitor, and every on* callback checks it under that monitor before posting, so no callback
	 * posts to a Handler that has just been cleared.
	 */
	private Handler mHandler;

	/**
	 * Created fresh by each blocking prepare and nulled when it returns; callbacks test
	 * mPrepareCond to know whether a prepare is waiting to be woken.
	 */
	private Lock mLock;
	private Condition mPrepareCond;
	/**
	 * Set true under mLock by the OPENED or error callback; the await loop in prepare re-checks it
	 * after each wake-up.
	 */
	private boolean mPrepareDone;

	private URLConnection mSubtitleConnection;
	private ArrayList<SubtitleInfo> mSubtitleDownloadQueue;
	/**
	 * External subtitles whose tracks follow the native tracks in the flat index space; created in
	 * init and null after release.
	 */
	private ArrayList<Subtitle> mSubtitleList;

	private SurfaceHolder mSurfaceHolder;

	/**
	 * Tells surfaceChanged whether surfaceCreatedNative has already run for the current surface;
	 * when false, surfaceChanged sends the creation first.
	 */
	private boolean mIsSurfaceCreated = false;
	private boolean mIsLooping = false;

	/**
	 * Cache for getMediaType; only a non-unknown result sticks.
	 */
	private int mMediaType = MediaPlayer.MEDIA_TYPE_UNKNOWN;

	// Native
	private native long newNativeContext(Context context);

	private native int setURLNative(String url);

	private native void prepareToPlayNative();

	private native void playNative();

	private native void pauseNative();

	private native void stopNative();

	private native void activityPauseNative();

	private native void activityResumeNative();

	private native void setAutoPlayNative(boolean autoPlay);

	private native boolean autoPlayNative();

	private native void resetNative();

	private native void releaseNativeContext();

	/**
	 * Takes seconds; seekTo and scrubToTime divide their millisecond arguments by 1000 before
	 * calling.
	 */
	private native void seekNative(double position);

	private native void seekAccNative(double position, double prevFrame, double nextFrame);

	private native Bitmap getSnapshotNative();

	private native void setVolumeNative(double volume);

	private native double getVolumeNative();

	private native void setAudioBoostNative(double boost);

	private native double getAudioBoostNative();

	private native void setSPDIFOutputNative(boolean enabled);

	private native boolean isSPDIFOutputNative();

	private native boolean isHardwareVideoDecodingAvailableNative();

	private native boolean isHardwareVideoDecodingEnabledNative();

	private native boolean getHardwareCodecEnabledNative(String codecName);

	private native void setHardwareVideoDecodingEnabledNative(boolean enabled);

	private native void setHardwareCodecEnabledNative(String codecName, boolean enabled);

	private native double getAudioDelayTimeNative();

	private native void setAudioDelayTimeNative(double delay);

	/**
	 * Result is scaled by 1000 in getDuration, as the other time getters do, to give milliseconds.
	 */
	private native double durationNative();

	private native int openStateNative();

	private native int playStateNative();

	private native double currentPlaybackTimeNative();

	private native void setCurrentPlaybackRateNative(double rate);

	private native double currentPlaybackRateNative();

	private native int scalingModeNative();

	private native Bitmap getAttachedPictureNative();

	private native void setScalingModeNative(int mode);

	private native int getFrameWidthNative();

	private native int getFrameHeightNative();

	/**
	 * A zero handle means there is no embedded subtitle; getEmbeddedSubtitle checks for it.
	 */
	private native long getSubtitleNative();

	private native double getNetworkBufferTimeNative();
	
	private native void setNetworkBufferTimeNative(double millis);

	private native double getPlayTimeNative();

	private native double getRealPlayTimeNative();

	private native void setUserAgentNative(String userAgent);

	private native int getTrackCountNative();

	private native int getCurrentAudioStreamIndexNative();

	private native int getCurrentVideoStreamIndexNative();

	private native String getFileHashNative();

	private native void selectTrackNative(int index);

	private native void deselectTrackNative(int index);

	private native int getSelectedAudioStreamIndexNative();

	private native int getSelectedVideoStreamIndexNative();

	private native void setNetworkCacheSizeNative(int size);
	
	private native int getNetworkCacheSizeNative();

	private native void surfaceCreatedNative(Surface surface);

	private native void surfaceChangedNatvie(Surface surface, int format, int width, int height);

	private native void surfaceDestroyedNative(Surface surface);

	/**
	 * Returns a JSON track description; getTrackInfo treats null or empty as a track with no
	 * description.
	 */
	private native String getTrackNative(int index);

	private native String getLyricsNative();

	@Override
	protected void finalize() {
		release();
	}

	/**
	 * Order matters: the Handler is cleared first so no queued or new callback reaches a listener,
	 * then external subtitles are released, and last the native context is freed.
	 */
	@Override
	public void release() {
		Log.e(TAG, "release");

		synchronized (this) {
			if (mHandler != null) {
				// A null token removes every pending Runnable, including callbacks already posted
				// from native code but not yet run.
				mHandler.removeCallbacksAndMessages(null);
				mHandler = null;
			}
		}

		if (mSubtitleList != null) {
			for (Subtitle subtitle : mSubtitleList) {
				subtitle.release();
			}
			mSubtitleList.clear();
			mSubtitleList = null;
		}
		if (mNativeContext != 0) {
			releaseNativeContext();
			mNativeContext = 0;
		}

	}

	@Override
	public void setDisplay(SurfaceHolder sh) {
		if (mSurfaceHolder != null) {
			mSurfaceHolder.removeCallback(this);
			mIsSurfaceCreated = false;
		}

		mSurfaceHolder = sh;

		if (sh != null) {
			sh.addCallback(this);
		}

		if (sh != null && sh.isCreating()) {
			mIsSurfaceCreated = true;
			surfaceCreatedNative(sh.getSurface());
		} else {
			mIsSurfaceCreated = false;
		}

		NLog.i(TAG, "190122 surface setDisplay : " + sh);
	}

	@Override
	public void setSurface(Surface surface) {
		NLog.i(TAG, "setSurface");
		mSurfaceHolder = null;
		surfaceCreatedNative(surface);
		mIsSurfaceCreated = true;
	}

	@Override
	public void setSurfaceChanged(Surface surface, int width, int height) {
		NLog.i(TAG, "setSurfaceChanged");
		surfaceChangedNatvie(surface, 0, width, height);
	}

	@Override
	public void setDataSource(String url) {
		setAutoPlayNative(false);
		setURLNative(url);
	}

	@Override
	public void reset() {
		for (Subtitle subtitleTrack : mSubtitleList) {
			subtitleTrack.release();
		}
		mSubtitleList.clear();

		resetNative();
	}

	@Override
	public void prepare() {
		NLog.i(TAG, "prepare START");

		mLock = new ReentrantLock();
		mPrepareCond = mLock.newCondition();
		mPrepareDone = false;

		prepareToPlayNative();

		try {
			mLock.lock();
			// Looping on the flag guards against spurious wake-ups and against a signal that came
			// before await was reached.
			while (!mPrepareDone) {
				mPrepareCond.await();
			}
			mLock.unlock();
			// Clearing these afterwards tells later OPENED or error callbacks that no prepare is
			// waiting, so they skip the signal.
			mLock = null;
			mPrepareCond = null;
		}
		catch (InterruptedException e) {
			e.printStackTrace();
		}

		NLog.i(TAG, "prepare END");
	}

	@Override
	public void prepareAsync() {
		NLog.i(TAG, "prepareAsync START");

		prepareToPlayNative();

		NLog.i(TAG, "prepareAsync END");
	}

	@Override
	public void start() {
		NLog.i(TAG, "190122 start START");
		playNative();
		NLog.i(TAG, "190122 start END");
	}

	@Override
	public void pause() {
		NLog.i(TAG, "190122 pause START");
		pauseNative();
		NLog.i(TAG, "190122 pause END");
	}

	@Override
	public void stop() {
		Log.e(TAG, "stop !!!!!!!!!!!!!!!!!!!");

		stopNative();

		if (mSurfaceHolder != null) {
			mSurfaceHolder.removeCallback(this);
			mSurfaceHolder = null;
		}

		synchronized (this) {
			if (mHandler != null) {
				mHandler.removeCallbacksAndMessages(null);
				mHandler = null;
			}
		}

	}

	@Override
	public void setStreamVolume(double volume) {
	}

	@Override
	public void setLooping(boolean b) {
		mIsLooping = b;
	}

	@Override
	public boolean isLooping() {
		return mIsLooping;
	}

	@Override
	public Bitmap getAttachedPicture() {
		return getAttachedPictureNative();
	}

	@Override
	public Bitmap getSnapshot() {
		return getSnapshotNative();
	}

	@Override
	public String getLyrics() {
		return getLyricsNative();
	}

	@Override
	public void seekTo(double msec) {
		seekNative(msec / 1000.0);
	}

	@Override
	public void seekTo(double pts, double prevPTS, double nextPTS) {
		seekAccNative(pts / 1000.0, prevPTS, nextPTS);
	}

	@Override
	public void selectTrack(int index) {
		if (index >= getTrackCountNative()) {
			int total = getTrackCountNative();
			for (Subtitle subtitle : mSubtitleList) {
				int subtitleTrackCount = subtitle.getTrackCount();
				if (index < total + subtitleTrackCount) {
					// index is in range of this subtitle track count
					NLog.i(TAG, "selectTrack subtitle START : " + index);
					int subtitleTrackIndex = index - total;
					String json = subtitle.getTrack(subtitleTrackIndex);
					try {
						JSONObject jsonObject = new JSONObject(json);
						// Before a bitmap-type track is selected, every bitmap subtitle track in
						// the track list is deselected. If the description is not valid JSON, the
						// trace is printed and the track is selected without that step.
						String dataType = jsonObject.getString("dataType");
						if (dataType.equalsIgnoreCase("bitmap")) {
							deselectAllBitmapSubtitleTrack();
						}
					}
					catch (JSONException e) {
						e.printStackTrace();
					}
					subtitle.selectTrack(subtitleTrackIndex);
					NLog.i(TAG, "selectTrack subtitle END : " + index);
					break;
				}
				total += subtitle.getTrackCount();
			}

		}
		else {
			selectTrackNative(index);
		}
	}

	@Override
	public void selectVideoTrack(int index) {
		ArrayList<TrackInfo> trackInfoList = getTrackInfo();

		if (trackInfoList != null) {
			int videoTrackIndex = 0;
			int i = 0;
			for (TrackInfo trackInfo : trackInfoList) {
				// 1: video track
				if (trackInfo.getTrackType() == TrackInfo.MEDIA_TRACK_TYPE_VIDEO) {
					if (videoTrackIndex == index) {
						selectTrack(i);
						break;
					}
					videoTrackIndex++;
				}
				i++;
			}
		}
	}

	@Override
	public void selectAudioTrack(int index) {
		ArrayList<TrackInfo> trackInfoList = getTrackInfo();

		if (trackInfoList != null) {
			int audioTrackIndex = 0;
			int i = 0;
			for (TrackInfo trackInfo : trackInfoList) {
				// 2: audio track
				if (trackInfo.getTrackType() == TrackInfo.MEDIA_TRACK_TYPE_AUDIO) {
					if (audioTrackIndex == index) {
						selectTrack(i);
						break;
					}
					audioTrackIndex++;
				}
				i++;
			}
		}
	}

	@Override
	public void selectSubtitleTrack(int index, boolean select) {
		ArrayList<TrackInfo> trackInfoList = getTrackInfo();

		if (trackInfoList != null) {
			int subtitleTrackIndex = 0;
			int i = 0;
			for (TrackInfo trackInfo : trackInfoList) {
				// 3: subtitle track
				if (trackInfo.getTrackType() == TrackInfo.MEDIA_TRACK_TYPE_SUBTITLE) {
					if (subtitleTrackIndex == index) {
						if (select == true) {
							selectTrack(i);
						}
						else {
							deselectTrack(i);
						}

						if (mOnSubtitleTrackSelectedListener != null) {
							mOnSubtitleTrackSelectedListener.onSubtitleTrackSelected(index, select);
						}

						break;
					}
					subtitleTrackIndex++;
				}
				i++;
			}
		}
	}

	@Override
	public void deselectTrack(int index) {
		if (index >= getTrackCountNative()) {
			// Subtitle section
			int total = getTrackCountNative();
			for (Subtitle subtitleTrack : mSubtitleList) {
				if (index < total + subtitleTrack.getTrackCount()) {
					subtitleTrack.deselectTrack(index - total);
					break;
				}
				total += subtitleTrack.getTrackCount();
			}
		}
		else {
			deselectTrackNative(index);
		}
	}

	// number of tracks reported by the native player
	@Override
	public int getTrackCount() {
		int trackCount = getTrackCountNative();

		return trackCount;
	}

	@Override
	public int getCurrentAudioStreamIndex() {
		return getCurrentAudioStreamIndexNative();
	}

	@Override
	public int getCurrentVideoStreamIndex() {
		return getCurrentVideoStreamIndexNative();
	}

	@Override
	public int getSelectedAudioStreamIndex() {
		return getSelectedAudioStreamIndexNative();
	}

	@Override
	public int getSelectedVideoStreamIndex() {
		return getSelectedVideoStreamIndexNative();
	}

	private void deselectAllBitmapSubtitleTrack() {
		// Relies on positions in getTrackInfo matching the flat indices that deselectTrack
		// expects, because it passes the list position straight through.
		ArrayList<TrackInfo> trackInfoList = getTrackInfo();

		for (int i = 0; i < trackInfoList.size(); i++) {
			TrackInfo trackInfo = trackInfoList.get(i);

			if (trackInfo.getTrackType() == TrackInfo.MEDIA_TRACK_TYPE_SUBTITLE) {
				Map<String, String> fmt = trackInfo.getMediaFormat();
				String dataType = fmt.get("dataType");
				if (dataType.equalsIgnoreCase("bitmap")) {
					deselectTrack(i);
				}
			}
		}
	}

	@Override
	public ArrayList<TrackInfo> getTrackInfo() {
		ArrayList<TrackInfo> info = new ArrayList<TrackInfo>();
		for (int i = 0; i < getTrackCountNative(); i++) {
			String json = getTrackNative(i);

			// A null or empty description still adds a placeholder with type 0, so later list
			// positions keep matching native track indices.
			if (json == null || json.length() == 0) {
				// no track description
				info.add(new TrackInfo(0, null, null, 0, null, false));
				continue;
			}

			try {
				info.add(new TrackInfo(json));
			}
			catch (JSONException e) {
				e.printStackTrace();
			}
		}

		// Add subtitle track
		for (Subtitle subtitleTrack : mSubtitleList) {
			for (int i = 0; i < subtitleTrack.getTrackCount(); i++) {
				String json = subtitleTrack.getTrack(i);
				try {
					// Each external track's JSON must carry name, language, dataType and enabled;
					// if any is missing, getString or getBoolean throws and that track is left out
					// of the list.
					JSONObject jsonObject = new JSONObject(json);
					String label = jsonObject.getString("name");
					String lang = jsonObject.getString("language");
					String dataType = jsonObject.getString("dataType");
					boolean enabled = jsonObject.getBoolean("enabled");

					Map<String, String> fmt = new HashMap<String, String>();
					fmt.put("dataType", dataType);

					// Type 3 is the subtitle code noted in selectSubtitleTrack; the format map
					// carries only dataType, which deselectAllBitmapSubtitleTrack reads.
					info.add(new TrackInfo(3, fmt, label, 0, lang, enabled));
				}
				catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}

		return info;
	}

	@Override
	public boolean isPlaying() {
		return (playState() == PlayState.PLAYING);
	}

	public int openState() {
		return openStateNative();
	}

	public int playState() {
		return playStateNative();
	}

	@Override
	public double getDuration() {
		return (int) (durationNative() * 1000);
	}

	@Override
	public double getCurrentPosition() {
		return (currentPlaybackTimeNative() * 1000);
	}

	@Override
	public double getPlaybackRate() {
		return currentPlaybackRateNative();
	}

	@Override
	public void setPlaybackRate(double rate) {
		setCurrentPlaybackRateNative(rate);
	}

	@Override
	public void setEnabledEmbeddedSubtitleFonts(boolean enabled) {
		setEnabledEmbeddedSubtitleFontsNative(enabled);
	}

	@Override
	public void setFullyStyledAss(boolean enabled) {
		setFullyStyledAssNative(enabled);
	}

	@Override
	public boolean isFullyStyledAss() {
		return isFullyStyledAssNative();
	}

	@Override
	public void setAudioDelayTime(double millis) {
		setAudioDelayTimeNative(millis);
		if (mOnInfoListener != null) {
			mOnInfoListener.onInfo(this, MediaPlayer.MEDIA_INFO_PLAYBACK_AUDIO_DELAY_UPDATE, 0);
		}
	}

	@Override
	public double getAudioDelayTime() {
		return getAudioDelayTimeNative();
	}
	
	@Override
	public void setVolume(double volume) {
		setVolumeNative(volume);
		if (mOnInfoListener != null) {
			mOnInfoListener.onInfo(this, MediaPlayer.MEDIA_INFO_PLAYBACK_VOLUME_CHANGED, 0);
		}
	}

	@Override
	public double getVolume() {
		return getVolumeNative();
	}
	
	@Override
	public void setAudioBoost(double boost) {
		setAudioBoostNative(boost);
		if (mOnInfoListener != null) {
			mOnInfoListener.onInfo(this, MediaPlayer.MEDIA_INFO_PLAYBACK_AUDIO_BOOST_UPDATE, 0);
		}
	}

	@Override
	public double getAudioBoost() {
		return getAudioBoostNative();
	}

	@Override
	public boolean isSPDIFOutput() {
		return isSPDIFOutputNative();
	}

	@Override
	public void setSPDIFOutput(boolean enabled) {
		setSPDIFOutputNative(enabled);
	}

	@Override
	public boolean isHardwareVideoDecodingAvailable() {
		return isHardwareVideoDecodingAvailableNative();
	}

	@Override
	public boolean isHardwareVideoDecodingEnabled() {
		return isHardwareVideoDecodingEnabledNative();
	}

	@Override
	public void setHardwareVideoDecodingEnabled(boolean enabled) {
		setHardwareVideoDecodingEnabledNative(enabled);
	}

	@Override
	public boolean getHardwareCodecEnabled(String codecName) {
		return getHardwareCodecEnabledNative(codecName);
	}

	@Override
	public void setHardwareCodecEnabled(String codecName, boolean enabled) {
		setHardwareCodecEnabledNative(codecName, enabled);
	}

	public int getScalingMode() {
		return scalingModeNative();
	}

	public void setScalingMode(int scalingMode) {
		setScalingModeNative(scalingMode);
	}

	@Override
	public int getVideoWidth() {
		return mVideoWidth;
	}

	@Override
	public int getVideoHeight() {
		return mVideoHeight;
	}

	@Override
	public int getFrameWidth() {
		return getFrameWidthNative();
	}

	@Override
	public int getFrameHeight() {
		return getFrameHeightNative();
	}

	@Override
	public Subtitle getEmbeddedSubtitle() {
		Subtitle subtitle = null;
		if (getSubtitleNative() != 0) {
			subtitle = new Subtitle(getSubtitleNative(), getFrameWidthNative(), getFrameHeightNative());
			if (subtitle.getTrackCount() <= 0) {
				subtitle = null;
			}
		}

		return subtitle;
	}

	/**
	 * The result is cached once it is non-zero. An unknown type is detected again on every
	 * call. Any video track makes the media video, even if audio tracks are present.
	 */
	@Override
	public int getMediaType() {
		if (mMediaType == MediaPlayer.MEDIA_TYPE_UNKNOWN) {
			// media type detection
			
			int videoStreamCount = 0;
			int audioStreamCount = 0;
			
			for (TrackInfo trackInfo : getTrackInfo()) {
				if (trackInfo.getTrackType() == TrackInfo.MEDIA_TRACK_TYPE_VIDEO) {
					videoStreamCount++;
				}
				else if (trackInfo.getTrackType() == TrackInfo.MEDIA_TRACK_TYPE_AUDIO) {
					audioStreamCount++;
				}
			}

			if (videoStreamCount > 0) {
				mMediaType = MediaPlayer.MEDIA_TYPE_VIDEO;
			}
			else if (audioStreamCount > 0) {
				mMediaType = MediaPlayer.MEDIA_TYPE_AUDIO;
			}
			else {
				mMediaType = MediaPlayer.MEDIA_TYPE_UNKNOWN;
			}
		}
		return mMediaType;
	}

	@Override
	public String getFileHash() {
		return getFileHashNative();
	}

	@Override
	public double getPlayTime() {
		return getPlayTimeNative() * 1000;
	}

	@Override
	public double getRealPlayTime() {
		return getRealPlayTimeNative() * 1000;
	}

	@Override
	public void setUserAgent(String userAgent) {
		setUserAgentNative(userAgent);
	}

	public int getNetworkCacheSize() {
		return getNetworkCacheSizeNative();
	}

	@Override
	public void setNetworkCacheSize(int networkCacheSize) {
		setNetworkCacheSizeNative(networkCacheSize);
	}
	
	@Override
	public double getNetworkBufferTime() {
		return getNetworkBufferTimeNative();
	}

	@Override
	public void setNetworkBufferTime(double millis) {
		setNetworkBufferTimeNative(millis);
	}

	private OnPreparedListener mOnPreparedListener;

	@Override
	public void setOnPreparedListener(OnPreparedListener listener) {
		mOnPreparedListener = listener;
	}

	private OnCompletionListener mOnCompletionListener;
	/**
	 * Fired both from Runnables posted by the on* callbacks and directly by the volume, boost and
	 * audio-delay setters.
	 */
	private OnInfoListener mOnInfoListener;
	private OnErrorListener mOnErrorListener;
	private OnVideoSizeChangedListener mOnVideoSizeChangedListener;
	private OnVideoDecoderChangedListener mOnVideoDecoderChangedListener;
	private OnVideoStreamChangedListener mOnVideoStreamChangedListener;
	private OnAudioStreamChangedListener mOnAudioStreamChangedListener;
	private OnSubtitleTrackSelectedListener mOnSubtitleTrackSelectedListener;
	private OnFontCacheUpdateListener mOnFontCacheUpdateListener;

	@Override
	public void setOnCompletionListener(OnCompletionListener listener) {
		mOnCompletionListener = listener;
	}

	@Override
	public void setOnInfoListener(OnInfoListener listener) {
		mOnInfoListener = listener;
	}

	@Override
	public void setOnErrorListener(OnErrorListener listener) {
		mOnErrorListener = listener;
	}

	@Override
	public void setOnVideoSizeChangedListener(OnVideoSizeChangedListener listener) {
		mOnVideoSizeChangedListener = listener;
	}

	@Override
	public void setOnVideoDecoderChangedListener(OnVideoDecoderChangedListener listener) {
		mOnVideoDecoderChangedListener = listener;
	}

	@Override
	public void setOnVideoStreamChangedListener(OnVideoStreamChangedListener listener) {
		mOnVideoStreamChangedListener = listener;
	}

	@Override
	public void setOnAudioStreamChangedListener(OnAudioStreamChangedListener listener) {
		mOnAudioStreamChangedListener = listener;
	}

	@Override
	public void setOnSubtitleTrackSelectedListener(OnSubtitleTrackSelectedListener listener) {
		mOnSubtitleTrackSelectedListener = listener;
	}

	@Override
	public void setOnFontCacheUpdateListener(OnFontCacheUpdateListener listener) {
		mOnFontCacheUpdateListener = listener;
	}

	@Override
	public void onPause() {
		activityPauseNative();
	}

	@Override
	public void onResume() {
		activityResumeNative();
	}

	private void init(Context context) {
		// The native context is created before setScalingMode, which is the first native call made
		// on this instance.
		mNativeContext = newNativeContext(context);
		// The no-argument Handler binds to the Looper of the thread running the constructor, so
		// that thread must have a Looper, and every listener callback later runs on it.
		mHandler = new Handler();
		mSubtitleList = new ArrayList<Subtitle>();

		setScalingMode(3);
		NLog.i(TAG, "user-agent : " + Util.getDefaultUserAgent());
	}

	/**
	 * Package-private: instances are created only from within this package.
	 */
	NewinMediaPlayer(Context context) throws Exception {
		init(context);
	}

	// /////////////////////////////////////////////////////////////////////
	// Internal Callbacks
	// /////////////////////////////////////////////////////////////////////
	private void onOpenStateChanged(final int state) {
		NLog.i(TAG, "onOpenStateChanged(" + state + ")");

		if (state == OpenState.OPENING) {
			NLog.i(TAG, "");
		}

		synchronized (this) {
			if (mHandler != null) {
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						if (mOnInfoListener != null) {
							switch (state) {
							case OpenState.OPENING:
								mOnInfoListener.onInfo(NewinMediaPlayer.this, MediaPlayer.MEDIA_INFO_OPENSTATE_OPENING, 0);
								break;
							case OpenState.OPENED:
								if (mOnInfoListener != null) {
									mOnInfoListener.onInfo(NewinMediaPlayer.this, MediaPlayer.MEDIA_INFO_OPENSTATE_OPENED, 0);
								}
								
								// wake up a blocking prepare()
								if (mPrepareCond != null) {
									mLock.lock();
									mPrepareDone = true;
									mPrepareCond.signal();
									mLock.unlock();
								}
								
								// The log line queries rate, position and duration, so those
								// native getters are called before onPrepared.
								if (mOnPreparedListener != null) {
									NLog.i(TAG, "onPrepared " + getPlaybackRate() + " " + getCurrentPosition() + " / " + getDuration());
									mOnPreparedListener.onPrepared(NewinMediaPlayer.this);
								}
								break;
							case OpenState.CLOSED:
								if (mOnInfoListener != null) {
									mOnInfoListener.onInfo(NewinMediaPlayer.this, MediaPlayer.MEDIA_INFO_OPENSTATE_CLOSED, 0);
								}
								break;
							}
						}
					}
				});
			}
		}
	}

	private void onPlayStateChanged(final int state) {
		// Maps each play state to its info code on the Handler thread; any other value is ignored.
		NLog.i(TAG, "onPlayStateChanged(" + state + ")");

		synchronized (this) {
			if (mHandler != null) {
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						switch (state) {
						case PlayState.PLAYING:
							if (mOnInfoListener != null) {
								mOnInfoListener.onInfo(NewinMediaPlayer.this, MediaPlayer.MEDIA_INFO_PLAYSTATE_PLAYING, 0);
							}
							break;
						case PlayState.PAUSED:
							if (mOnInfoListener != null) {
								mOnInfoListener.onInfo(NewinMediaPlayer.this, MediaPlayer.MEDIA_INFO_PLAYSTATE_PAUSED, 0);
							}
							break;
						case PlayState.STOPPED:
							if (mOnInfoListener != null) {
								mOnInfoListener.onInfo(NewinMediaPlayer.this, MediaPlayer.MEDIA_INFO_PLAYSTATE_STOPPED, 0);
							}
							break;
						}
					}
				});
			}
		}
	}

	/**
	 * The listener is checked before posting and again inside the Runnable, because it may be
	 * replaced or cleared between the two.
	 */
	private void onBufferingData(final boolean start) {
		NLog.i(TAG, "onBufferingData(" + start + ")");

		if (mOnInfoListener != null) {
			synchronized (this) {
				if (mHandler != null) {
					mHandler.post(new Runnable() {
						@Override
						public void run() {
							if (mOnInfoListener != null) {
								if (start) {
									mOnInfoListener.onInfo(NewinMediaPlayer.this, MediaPlayer.MEDIA_INFO_BUFFERING_START, 0);
								}
								else {
									mOnInfoListener.onInfo(NewinMediaPlayer.this, MediaPlayer.MEDIA_INFO_BUFFERING_END, 0);
								}
							}
						}
					});
				}
			}
		}
	}

	/**
	 * Posts the completion to the listener on the Handler thread; nothing is posted when no
	 * listener is set at call time.
	 */
	private void onPlaybackCompleted() {
		NLog.i(TAG, "onPlaybackCompleted()");

		if (mOnCompletionListener != null) {
			synchronized (this) {
				if (mHandler != null) {
					mHandler.post(new Runnable() {
						@Override
						public void run() {
							if (mOnCompletionListener != null) {
								mOnCompletionListener.onCompletion(NewinMediaPlayer.this);
							}
						}
					});
				}
			}
		}
	}

	private void onPlaybackRateChanged(final double playbackRate) {
		NLog.i(TAG, "onPlaybackRateChanged(" + playbackRate + ")");

		if (mOnInfoListener != null) {
			synchronized (this) {
				if (mHandler != null) {
					mHandler.post(new Runnable() {
						@Override
						public void run() {
							if (mOnInfoListener != null) {
								mOnInfoListener.onInfo(NewinMediaPlayer.this, MediaPlayer.MEDIA_INFO_PLAYBACK_RATE_UPDATE, 0);
							}
						}
					});
				}
			}
		}
	}

	/**
	 * The size fields are written on the calling thread before posting, so getVideoWidth returns
	 * the new size even before the listener runs.
	 */
	private void onVideoSizeChanged(final int width, final int height) {
		mVideoWidth = width;
		mVideoHeight = height;

		synchronized (this) {
			if (mHandler != null) {
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						if (mOnVideoSizeChangedListener != null) {
							mOnVideoSizeChangedListener.onVideoSizeChanged(NewinMediaPlayer.this, width, height);
						}
					}
				});
			}
		}
	}

	private void onVideoDecoderChanged(final boolean decoderState) {
		synchronized (this) {
			if (mHandler != null) {
				mHandler.post(new Runnable() {
					@Override
					public void run() {
					}
				});
				// The listener is checked at post time and again when the Runnable runs.
				if (mOnVideoDecoderChangedListener != null) {
					mHandler.post(new Runnable() {
						@Override
						public void run() {
							if (mOnVideoDecoderChangedListener != null) {
								mOnVideoDecoderChangedListener.onVideoDecoderChanged(NewinMediaPlayer.this, decoderState);
							}
						}
					});
				}
			}
		}
	}

	/**
	 * Wakes a blocking prepare directly on the calling thread, without going through mHandler,
	 * then posts the error code to the listener with 0 as the extra value.
	 */
	private void onError(final int error) {
		NLog.i(TAG, "onError(" + error + ")");
		if (mPrepareCond != null) {
			mLock.lock();
			mPrepareDone = true;
			mPrepareCond.signal();
			mLock.unlock();
		}

		if (mOnErrorListener != null) {
			synchronized (this) {
				if (mHandler != null) {
					mHandler.post(new Runnable() {
						@Override
						public void run() {
							if (mOnErrorListener != null) {
								mOnErrorListener.onError(NewinMediaPlayer.this, error, 0);
							}
						}
					});
				}
			}
		}
	}

	/**
	 * Same wake-up as the int overload; only code reaches the listener, while protocol and title
	 * are only logged.
	 */
	private void onError(final String protocol, final int code, final String title) {
		NLog.i(TAG, "onError(" + protocol + ": " + title + " (" + code + "))");
		if (mPrepareCond != null) {
			mLock.lock();
			mPrepareDone = true;
			mPrepareCond.signal();
			mLock.unlock();
		}

		if (mOnErrorListener != null) {
			synchronized (this) {
				if (mHandler != null) {
					mHandler.post(new Runnable() {
						@Override
						public void run() {
							if (mOnErrorListener != null) {
								mOnErrorListener.onError(NewinMediaPlayer.this, code, 0);
							}
						}
					});
				}
			}
		}
	}

	/**
	 * Posts the new audio track number to its listener on the Handler thread.
	 */
	private void onAudioStreamChanged(final int track) {
		NLog.i(TAG, "onAudioStreamChanged : " + track);

		synchronized (this) {
			if (mHandler != null) {
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						if (mOnAudioStreamChangedListener != null) {
							mOnAudioStreamChangedListener.onAudioStreamChanged(NewinMediaPlayer.this, track);
						}
					}
				});
			}
		}
	}

	/**
	 * Posts the new video track number to its listener on the Handler thread.
	 */
	private void onVideoStreamChanged(final int track) {
		NLog.i(TAG, "onVideoStreamChanged : " + track);

		synchronized (this) {
			if (mHandler != null) {
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						if (mOnVideoStreamChangedListener != null) {
							mOnVideoStreamChangedListener.onVideoStreamChanged(NewinMediaPlayer.this, track);
						}
					}
				});
			}
		}
	}

	/**
	 * Posts the font-cache update flag to its listener on the Handler thread.
	 */
	private void onFontCacheUpdate(final boolean updated) {
		NLog.i(TAG, "onFontCacheUpdate : " + updated);

		synchronized (this) {
			if (mHandler != null) {
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						if (mOnFontCacheUpdateListener != null) {
							mOnFontCacheUpdateListener.onFontCacheUpdate(NewinMediaPlayer.this, updated);
						}
					}
				});
			}
		}
	}

	// /////////////////////////////////////////////////////////////////////
	// Callbacks
	// /////////////////////////////////////////////////////////////////////
	@Override
	public void surfaceCreated(SurfaceHolder sh) {
		Log.e(TAG, "190122 surfaceCreated " + sh + " " + sh.isCreating());
		if (sh != null && sh.isCreating()) {
			mIsSurfaceCreated = true;
			surfaceCreatedNative(sh.getSurface());
		}
	}

	@Override
	public void surfaceChanged(SurfaceHolder sh, int format, int width, final int height) {
		Log.e(TAG, "190122 surfaceChanged START : " + mIsSurfaceCreated);
		if (mIsSurfaceCreated == false) {
			mSurfaceHolder = sh;
			surfaceCreatedNative(sh.getSurface());

			mIsSurfaceCreated = true;
		}
		surfaceChangedNatvie(sh.getSurface(), format, width, height);
		Log.e(TAG, "190122 surfaceChanged END : " + width + ", " + height);
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder sh) {
		Log.e(TAG, "190122 surfaceDestroyed : ");
		if (sh != null) {
			surfaceDestroyedNative(sh.getSurface());
		}
		mIsSurfaceCreated = false;
	}

	@Override
	public String getDecoderName() {
		return Build.MODEL;
	}
	
	public boolean isHardwareCodecAvailable(String codecName) {
		return isHardwareCodecAvailableNative(codecName);
	}

	@Override
	public void startScrubbing() {
		startScrubbingNative();
	}

	@Override
	public void scrubToTime(double time) {
		scrubNative(time / 1000.0);
	}

	@Override
	public void stopScrubbing() {
		stopScrubbingNative();
	}

	@Override
	public boolean isScrubbing() {
		return isScrubbingNative();
	}

	@Override
	public void addSubtitle(Subtitle subtitle) {
		if (mSubtitleList != null) {
			mSubtitleList.add(subtitle);
		}
	}

	@Override
	public void removeSubtitle(Subtitle subtitle) {
		// Removing a subtitle shifts the flat indices of every subtitle added after it.
		if (mSubtitleList != null) {
			mSubtitleList.remove(subtitle);
		}
	}

	@Override
	public List<Subtitle> getSubtitles() {
		return mSubtitleList != null ? Collections.synchronizedList(mSubtitleList) : null;
	}

	/*****************************************************************************
	 * native
	 *****************************************************************************/
	protected native static boolean isHardwareCodecAvailableNative(String codecName);

	static native void setAudioOutputStereoDownmixNative(boolean enabled);
	static native void setDTSHeadphoneXEnabledNative(boolean enabled);

	static native void initLibNative(Context context);

	static native String getDefaultEncodingNative();
	static native void setDefaultEncodingNative(String encoding);
	static native void setCDNAuthParamNative(String auth);
	static native void setAssFontDirNative(String path);
	static native void setDefaultAudioRendererNative(String name);

	native void setFullyStyledAssNative(boolean enabled);
	native boolean isFullyStyledAssNative();
	native boolean isEnabledEmbeddedSubtitleFontsNative();
	native void setEnabledEmbeddedSubtitleFontsNative(boolean enabled);

	native void startScrubbingNative();
	native void scrubNative(double pts);
	native void stopScrubbingNative();
	native boolean isScrubbingNative();

	static native boolean installLicense(String codec, byte[] rawData);
	static native boolean installDTSDecoderLicense(byte[] dtsAppIdHex);
}
