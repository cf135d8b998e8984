/*
 * Declares the contract each playback backend implements, so that MediaPlayer can drive any of
 * them the same way. It covers the data source and preparation, transport control, rendering
 * surfaces, audio and network tuning, track and subtitle selection, decoder options, scrubbing and
 * lifecycle hooks. Events come back through the nested single-method listener interfaces
 * registered with the set...Listener methods. reset is the only method with a default body.
 */
package com.peldavo.nplayer.media;

import android.graphics.Bitmap;
import android.view.Surface;
import android.view.SurfaceHolder;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * One playback backend behind MediaPlayer: AndroidMediaPlayer, NewinMediaPlayer, UPnPMediaPlayer, GooglecastMediaClient.
 */
public interface IMediaPlayer {

	interface OnPreparedListener {
		void onPrepared(IMediaPlayer mp);
	}

	interface OnCompletionListener {
		void onCompletion(IMediaPlayer mp);
	}

	interface OnErrorListener {
		/**
		 * The boolean result reports whether the listener handled the error.
		 */
		boolean onError(IMediaPlayer mp, int what, int extra);
	}

	interface OnInfoListener {
		/**
		 * The boolean result reports whether the listener handled the info event.
		 */
		boolean onInfo(IMediaPlayer mp, int what, int extra);
	}

	interface OnVideoSizeChangedListener {
		void onVideoSizeChanged(IMediaPlayer mp, int width, int height);
	}

	interface OnVideoDecoderChangedListener {
		/**
		 * isHardware tells listeners whether the video now decodes in hardware.
		 */
		void onVideoDecoderChanged(IMediaPlayer mp, boolean isHardware);
	}

	interface OnAudioStreamChangedListener {
		void onAudioStreamChanged(IMediaPlayer mp, int index);
	}

	interface OnVideoStreamChangedListener {
		void onVideoStreamChanged(IMediaPlayer mp, int index);
	}

	interface OnSubtitleTrackSelectedListener {
		/**
		 * Unlike the other callbacks, this one receives no player, only the track index and
		 * whether that track was selected or deselected.
		 */
		void onSubtitleTrackSelected(int trackIndex, boolean select);
	}

	interface OnFontCacheUpdateListener {
		void onFontCacheUpdate(IMediaPlayer mp, boolean update);
	}

	void setDataSource(String path) throws IllegalArgumentException, SecurityException, IllegalStateException, IOException;
	/**
	 * prepare declares IOException and IllegalStateException. prepareAsync declares no checked
	 * exceptions, so its outcome can reach callers only through the registered listeners.
	 */
	void prepare() throws IllegalStateException, IOException;
	void prepareAsync();
	void start();
	void pause();
	void stop();
	void release();

	/** AndroidMediaPlayer keeps no state to reset. */
	default void reset() {
	}

	/**
	 * The target is a double in milliseconds. The three-argument form also takes prev and next
	 * times alongside the target.
	 */
	void seekTo(double msec);
	void seekTo(double msec, double prev, double next);

	/**
	 * A backend can be given a SurfaceHolder or a bare Surface, and is told separately of surface
	 * size changes, creation and destruction.
	 */
	void setDisplay(SurfaceHolder holder);
	void setSurface(Surface surface);
	void setSurfaceChanged(Surface surface, int width, int height);
	void surfaceCreated(SurfaceHolder holder);
	void surfaceDestroyed(SurfaceHolder holder);

	boolean isPlaying();
	boolean isLooping();
	void setLooping(boolean looping);

	/**
	 * Duration, position and the other time values are doubles, like seekTo's argument.
	 */
	double getDuration();
	double getCurrentPosition();
	double getPlaybackRate();
	void setPlaybackRate(double rate);
	double getVolume();
	void setVolume(double volume);
	void setStreamVolume(double volume);
	double getAudioBoost();
	void setAudioBoost(double audioBoost);
	double getAudioDelayTime();
	void setAudioDelayTime(double audioDelayTime);
	double getNetworkBufferTime();
	void setNetworkBufferTime(double networkBufferTime);
	void setNetworkCacheSize(int networkCacheSize);
	double getPlayTime();
	double getRealPlayTime();
	void setUserAgent(String userAgent);

	int getVideoWidth();
	int getVideoHeight();
	int getFrameWidth();
	int getFrameHeight();
	int getMediaType();

	int getTrackCount();
	ArrayList<TrackInfo> getTrackInfo();
	/**
	 * Tracks are addressed by index. selectTrack and deselectTrack cover the generic case, with
	 * per-type selection for audio, video and subtitles. Current and selected stream indices are
	 * reported separately.
	 */
	void selectTrack(int index);
	void deselectTrack(int index);
	void selectAudioTrack(int index);
	void selectVideoTrack(int index);
	void selectSubtitleTrack(int index, boolean select);
	int getCurrentAudioStreamIndex();
	int getCurrentVideoStreamIndex();
	int getSelectedAudioStreamIndex();
	int getSelectedVideoStreamIndex();

	List<Subtitle> getSubtitles();
	Subtitle getEmbeddedSubtitle();
	void addSubtitle(Subtitle subtitle);
	void removeSubtitle(Subtitle subtitle);
	boolean isFullyStyledAss();
	void setFullyStyledAss(boolean enabled);
	void setEnabledEmbeddedSubtitleFonts(boolean enabled);

	Bitmap getSnapshot();
	Bitmap getAttachedPicture();
	String getLyrics();
	String getFileHash();
	String getDecoderName();

	boolean isSPDIFOutput();
	void setSPDIFOutput(boolean enable);
	boolean isHardwareVideoDecodingAvailable();
	boolean isHardwareVideoDecodingEnabled();
	void setHardwareVideoDecodingEnabled(boolean enable);
	/**
	 * The codec is named by a string, while the global switch goes through
	 * setHardwareVideoDecodingEnabled.
	 */
	boolean getHardwareCodecEnabled(String codec);
	void setHardwareCodecEnabled(String codec, boolean enable);

	/**
	 * Scrubbing has its own start and stop calls, with scrubToTime to move the position and
	 * isScrubbing to query the state.
	 */
	void startScrubbing();
	void stopScrubbing();
	void scrubToTime(double time);
	boolean isScrubbing();

	void onPause();
	void onResume();

	void setOnPreparedListener(OnPreparedListener listener);
	void setOnCompletionListener(OnCompletionListener listener);
	void setOnErrorListener(OnErrorListener listener);
	void setOnInfoListener(OnInfoListener listener);
	void setOnVideoSizeChangedListener(OnVideoSizeChangedListener listener);
	void setOnVideoDecoderChangedListener(OnVideoDecoderChangedListener listener);
	void setOnAudioStreamChangedListener(OnAudioStreamChangedListener listener);
	void setOnVideoStreamChangedListener(OnVideoStreamChangedListener listener);
	void setOnSubtitleTrackSelectedListener(OnSubtitleTrackSelectedListener listener);
	void setOnFontCacheUpdateListener(OnFontCacheUpdateListener listener);
}
