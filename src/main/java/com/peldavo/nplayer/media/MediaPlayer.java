/*
 * Wraps one of several IMediaPlayer back ends and forwards playback calls to it, adding its own
 * features on top. The back end is the native decoder, Android's player, a UPnP renderer or a Cast
 * client, chosen by decoder type or device. init builds the back end and installs relay listeners
 * that track mOpenState, start or stop the 66 ms subtitle render timer, and re-dispatch each event
 * to this class's listeners with this wrapper as the source. External subtitles queued by
 * addTimedTextSource are downloaded one at a time into the cache directory once the media opens,
 * then merged with embedded and lyrics subtitles and set up from the player item's Config. Auth
 * URLs are resolved through URLAuth in prepare or prepareAsync, and A-B repeat and drill mode
 * clamp or redirect seeks through timers that post back to handlers; work posted after stop or
 * release nulls mHandler is dropped.
 */
package com.peldavo.nplayer.media;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.view.Surface;
import android.view.SurfaceHolder;

import com.peldavo.nplayer.data.MediaPlayerConfig;
import com.peldavo.nplayer.net.HttpServer;
import com.peldavo.nplayer.net.IDevice;
import com.peldavo.nplayer.net.URLAuth;
import com.peldavo.nplayer.net.URLConnection;
import com.peldavo.nplayer.net.URLResponse;
import com.peldavo.nplayer.utils.LocaleHelper;
import com.peldavo.nplayer.utils.NLog;
import com.peldavo.nplayer.utils.NotificationCenter;
import com.peldavo.nplayer.utils.Util;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

public class MediaPlayer {
		
	// constants
	public static final int NONE = 0;

	/**
	 * Modes for setABRepeatMode: OPEN appends a section, turns looping on and starts the check
	 * timer; CLOSE stops the timer and drops every section; ADD appends a section without touching
	 * looping or the timer.
	 */
	public static final int REPEAT_MODE_OPEN = 1;
	public static final int REPEAT_MODE_CLOSE = 2;
	public static final int REPEAT_MODE_ADD = 3;

	/**
	 * MEDIA CODEC
	 */
	public static final String MEDIA_CODEC_MPEG4 = "mpeg4";
	public static final String MEDIA_CODEC_MPEG2 = "mpeg2";
	public static final String MEDIA_CODEC_MPEG1 = "mpeg1";
	public static final String MEDIA_CODEC_MSMPEG4V1 = "mpg4";
	public static final String MEDIA_CODEC_MSMPEG4V2 = "mp42";
	public static final String MEDIA_CODEC_MSMPEG4V3 = "mp43";
	public static final String MEDIA_CODEC_H263 = "h.263";
	public static final String MEDIA_CODEC_H264 = "h.264";
	public static final String MEDIA_CODEC_H264HI10P = "h.264(hi10p)";
	public static final String MEDIA_CODEC_HEVC = "hevc";
	public static final String MEDIA_CODEC_VP9 = "vp9";
	public static final String MEDIA_CODEC_VP8 = "vp8";
	public static final String MEDIA_CODEC_VC1 = "vc1";
	public static final String MEDIA_CODEC_WMV3 = "wmv";
	public static final String MEDIA_CODEC_WMV2 = "wmv2";
	public static final String MEDIA_CODEC_WMV1 = "wmv1";
	public static final String MEDIA_CODEC_MJPEG = "mjpeg";
	public static final String MEDIA_CODEC_FLV1 = "flv1";
	public static final String MEDIA_CODEC_WMV = "wmv";

	/**
	 * media type
	 */
	public static final int MEDIA_TYPE_UNKNOWN = 0;
	/**
	 * Values from getMediaType; getSnapshot only captures when the type is video and the media is
	 * opened.
	 */
	public static final int MEDIA_TYPE_VIDEO = 1;
	public static final int MEDIA_TYPE_AUDIO = 2;

	/**
	 * info type
	 */
	public static final int MEDIA_INFO_SUBTITLE_DOWNLOAD_COMPLETE = 0x20000000;
	/**
	 * Delay-changed is sent by setSubtitleDelay; request-download from the back end makes the info
	 * relay sort the queue and start the first subtitle download.
	 */
	public static final int MEDIA_INFO_SUBTITLE_DELAYTIME_CHANGED = 0x20000001;
	public static final int MEDIA_INFO_SUBTITLE_REQUEST_DOWNLOAD = 0x20000002;

	/**
	 * Volume-changed is sent by setVolume only after a back end accepted the value.
	 */
	public static final int MEDIA_INFO_PLAYBACK_RATE_UPDATE = 0x10000020;
	public static final int MEDIA_INFO_PLAYBACK_VOLUME_CHANGED = 0x10000100;

	/**
	 * Open-state codes; OPENED sets mOpenState, which addTimedTextSource checks to decide whether
	 * to download at once, and AUTHORIZING and AUTHORIZED are posted by authorize around
	 * URLAuth.init.
	 */
	public static final int MEDIA_INFO_OPENSTATE_OPENING = 0x10000001;
	public static final int MEDIA_INFO_OPENSTATE_OPENED = 0x10000002;
	public static final int MEDIA_INFO_OPENSTATE_CLOSED = 0x10000003;
	public static final int MEDIA_INFO_OPENSTATE_AUTHORIZING = 0x10000004;
	public static final int MEDIA_INFO_OPENSTATE_AUTHORIZED = 0x10000005;

	/**
	 * PLAYING starts the subtitle render timer, PAUSED stops it, and STOPPED stops it and marks
	 * the media closed.
	 */
	public static final int MEDIA_INFO_PLAYSTATE_PLAYING = 0x10000011;
	public static final int MEDIA_INFO_PLAYSTATE_PAUSED = 0x10000012;
	public static final int MEDIA_INFO_PLAYSTATE_STOPPED = 0x10000013;

	public static final int MEDIA_INFO_PLAYBACK_AUDIO_DELAY_UPDATE = 0x10000021;
	public static final int MEDIA_INFO_PLAYBACK_AUDIO_BOOST_UPDATE = 0x10000022;
	/**
	 * Sent synchronously by setSPDIFOutput with extra 1 for on and 0 for off.
	 */
	public static final int MEDIA_INFO_SPDIFOUTPUT_CHANGED = 0x20000010;

	/**
	 * Same numbers as Android's buffering info codes, so they pass through the relay untouched.
	 */
	public static final int MEDIA_INFO_BUFFERING_START = 701;
	public static final int MEDIA_INFO_BUFFERING_END = 702;

	/**
	 * Posted by postFontCacheUpdateNotification, with extra 1 while font caches are rebuilt and 0
	 * when the rebuild ends.
	 */
	public static final int MEDIA_INFO_ASS_FONT_CACHE_UPDATE = 0x20000020;

	/**
	 * AUDIO_RENDERER
	 */
	public static final String AUDIO_RENDERER_AUDIO_TRACK = "AudioTrack";
	public static final String AUDIO_RENDERER_OPENSLES = "OpenSLES";	

	/**
	 * MIME TYPES
	 */
	public static final String MEDIA_MIMETYPE_TEXT_LRC = "application/x-lrc";
	public static final String MEDIA_MIMETYPE_TEXT_SUBRIP = "application/x-subrip";
	public static final String MEDIA_MIMETYPE_TEXT_SAMI = "application/smil";
	public static final String MEDIA_MIMETYPE_TEXT_SUB = "application/x-sub";
	public static final String MEDIA_MIMETYPE_TEXT_IDXSUB = "application/x-idxsub";
	public static final String MEDIA_MIMETYPE_TEXT_SSA = "application/x-ssa";

	/**
	 * NotificationCenter names: the general download-complete one carries null, the per-file one
	 * carries the SubtitleInfo, and the A-B mode one carries the mode int.
	 */
	public static final String ON_SUBTITLE_DOWNLOAD_COMPLETE = "onSubtitleDownloadComplete";
	public static final String ON_SUBTITLE_FILE_DOWNLOAD_COMPLETE = "onSubtitleFileDownloadComplete";
	public static final String ON_AB_REPEAT_MODE_CHENAGED = "onABRepeatModeChanged";
	public static final String ON_AB_REPEAT_START_POSITION_CHENAGED = "onABRepeatStartPositionChanged";
	public static final String ON_AB_REPEAT_END_POSITION_CHENAGED = "onABRepeatEndPositionChanged";
	public static final String ON_ASS_FONT_CACHE_UPDATE = "onASSFontCacheUpdate";

	public static final int MODE_FILL = 3;	

	public static final int VIDEO_SCALING_MODE_SCALE_TO_FIT = 1;
	public static final int VIDEO_SCALING_MODE_SCALE_TO_FIT_WITH_CROPPING = 2;
	public static final int VIDEO_SCALING_MODE_SCALE_TO_FILL = 3;

	public static final int AUDIO_OUTPUT_CHANNLES_STEREO = 0;
	public static final int AUDIO_OUTPUT_CHANNLES_ORIGINAL = 1;

	public static final int ASPECT_FIT = 1;
	public static final int ASPECT_FILL = 2;

	/**
	 * decoder types
	 */
	public static class DecoderType {
		/**
		 * Back-end selector read in init; NPLAYER is turned into ANDROID when the SDK reports that
		 * only the embedded player is supported.
		 */
		public static final int ANDROID = 0;
		public static final int NPLAYER = 1;
		public static final int UPNP = 2;
		public static final int CHROMECAST = 3;
	}
	
		
	// private variables	
	public final String TAG = MediaPlayer.class.getName();

	/**
	 * The active back end; release sets it to null, which is why most forwarding methods test it
	 * first.
	 */
	private IMediaPlayer mMediaPlayer = null;
	
	/**
	 * This wrapper's own listeners; the relays built in init call them with this instance as the
	 * player argument.
	 */
	private OnPreparedListener mOnPreparedListener;
	private OnCompletionListener mOnCompletionListener;
	private OnInfoListener mOnInfoListener;
	private OnErrorListener mOnErrorListener;
	private OnVideoSizeChangedListener mOnVideoSizeChangedListener;
	private OnAudioStreamChangedListener mOnAudioStreamChangedListener;
	private OnVideoStreamChangedListener mOnVideoStreamChangedListener;
	private OnTimedTextListener mOnTimedTextListener;
	private OnTimedBitmapListener mOnTimedBitmapListener;
	private OnVideoDecoderChangedListener mOnVideoDecoderChangedListener;
	private OnSubtitleDownloadListener mOnSubtitleDownloadListener;
	private OnSubtitleTrackSelectedListener mOnSubtitleTrackSelectedListener;

	private Context mContext;
	/**
	 * Scrubbing state: whether a scrub is running, whether each step goes live to the back end,
	 * and the last requested time that stopScrubbing applies.
	 */
	private boolean mIsScrubbing = false;
	private boolean mIsLiveScrubbingAvailable = true;
	private double mLastScrubbingTime;

	/**
	 * mIsEmbeddedSubtitleEnabled decides whether the embedded subtitle joins the list once the
	 * download queue is empty.
	 */
	private boolean mIsExternalSubtitleEnabled = true;
	private boolean mIsEmbeddedSubtitleEnabled = true;
	/**
	 * Set by REPEAT_MODE_OPEN or ADD and cleared by CLOSE; adjustSeekTime clamps seeks only while
	 * it is set and a current section exists.
	 */
	private boolean mIsABRepeatMode = false;
	
	private OnABRepeatListener mOnABRepeatListener;

	
	// constructors
	public MediaPlayer(Context context) throws Exception {
		// mDecoderType keeps its default 0, which is DecoderType.ANDROID, so init builds the
		// Android back end and never reads the config.
		init(context);		
	}
	
	/**
	 * Device type 1 selects UPNP and 2 selects CHROMECAST; any other type leaves the default
	 * ANDROID. mDevice is stored before init because the UPnP and Cast back ends are built from
	 * it.
	 */
	public MediaPlayer(Context context, IDevice device) throws Exception {
		if(device.getDeviceType()==1)
			mDecoderType = DecoderType.UPNP;
		else if(device.getDeviceType()==2)
			mDecoderType = DecoderType.CHROMECAST;			
		mDevice = device;
		init(context);
	}

	/**
	 * May be replaced in init by ANDROID when the SDK allows only the embedded player;
	 * getDecoderType reports the final value.
	 */
	private int mDecoderType;
	/**
	 * Hardware decoding preferences, read only when init builds the NPLAYER back end.
	 */
	private MediaPlayerConfig mVideoDecoderConfig;

	/**
	 * construct with the given decoder type and a {@link MediaPlayerConfig} created from the context
	 * @param context
	 * @param decoderType
	 * @throws Exception
	 */
	public MediaPlayer(Context context, int decoderType) throws Exception{
		mDecoderType = decoderType;
		mVideoDecoderConfig = new MediaPlayerConfig(context);
		init(context);
	}

	/**
	 * Same as the two-argument form but takes a caller config; for NPLAYER it must be non-null
	 * because init reads every hardware flag from it.
	 */
	public MediaPlayer(Context context, int decoderType, MediaPlayerConfig config) throws Exception{
		mDecoderType = decoderType;
		mVideoDecoderConfig = config;
		init(context);
	}
	/**
	 * 
	 * @param filepath
	 * @return mime type of the subtitle
	 */
	public static String getSubtitleMimeType(String filepath)
	{
		// The query string is cut off first so only the path's extension counts, e.g.
		// "a/b.srt?x=1" becomes "a/b.srt" and yields the SubRip type.
		int iq = filepath.lastIndexOf("?");
		if(iq != -1)
			filepath = filepath.substring(0, iq);
		
		// Extensions match case-insensitively; smi and smil share the SAMI type and ssa and ass
		// share SSA. An unknown extension, or no dot at all, returns null.
		int i = filepath.lastIndexOf(".");
		if(i != -1)
		{
			String extension = filepath.substring(i+1);
			if("srt".equalsIgnoreCase(extension))
				return MEDIA_MIMETYPE_TEXT_SUBRIP;
			else if("smi".equalsIgnoreCase(extension) || "smil".equalsIgnoreCase(extension))
				return MEDIA_MIMETYPE_TEXT_SAMI;
			else if("ssa".equalsIgnoreCase(extension) || "ass".equalsIgnoreCase(extension))
				return MEDIA_MIMETYPE_TEXT_SSA;
			else if("idx".equalsIgnoreCase(extension))
				return MEDIA_MIMETYPE_TEXT_IDXSUB;
			else if("sub".equalsIgnoreCase(extension))
				return MEDIA_MIMETYPE_TEXT_SUB;
			else if("lrc".equalsIgnoreCase(extension))
				return MEDIA_MIMETYPE_TEXT_LRC;
		}
		
        return null;
	}
	
	public static void setCDNAuthParam(String value)
	{
		NewinMediaPlayer.setCDNAuthParamNative(value);
	}
	
	/**
	 * Loads the native library for the context, then returns whether installing the license with
	 * the given name and bytes succeeded.
	 */
	public static boolean initLibrary(Context context, String reg_name, byte[] basecode) {
		NewinMediaPlayer.initLibNative(context);
		return NewinMediaPlayer.installLicense(reg_name, basecode);
	}
	
	public static boolean installDTSDecoderLicense(byte[] key) {
		return NewinMediaPlayer.installDTSDecoderLicense(key);
	}
	
	public static boolean isHardwareCodecAvailableNative(String codec) {
		return NewinMediaPlayer.isHardwareCodecAvailableNative(codec);
	}
	
	public static void setDefaultEncoding(String encoding) {
		NewinMediaPlayer.setDefaultEncodingNative(encoding);
	}
	
	public static void setAssFontDir(String dir) {
		NewinMediaPlayer.setAssFontDirNative(dir);
	}
	
	public static void setDTSHeadphoneXEnabled(boolean enabled) {
		NewinMediaPlayer.setDTSHeadphoneXEnabledNative(enabled);
	}
	
	public static void setDefaultAudioRenderer(String audioRenderer) {
		NewinMediaPlayer.setDefaultAudioRendererNative(audioRenderer);
	}
	
	public static void setAudioOutputStereoDownmix(boolean download) {
		NewinMediaPlayer.setAudioOutputStereoDownmixNative(download);
	}
		
	/**
	 * Gates only this class's text path: onRenderSubtitle and updateSubtitle return at once while
	 * it is false. The item's Config can overwrite it during subtitle setup.
	 */
	public void showSubtitle(boolean show) {
		mIsShowSubtitle = show;
	}

	/**
	 * Drill mode replays the current subtitle cue. mMaxDrillCount is the number of passes, and
	 * mCurDrillCount counts down the passes left, starting at -1 before anything is armed.
	 */
	private boolean mIsDrillMode = false;

	private int mMaxDrillCount = 3;
	private int mCurDrillCount = -1;


	/**
	 * Start and length of the cue being drilled, on the player's millisecond scale; time -1 and
	 * duration 0 mean no cue is armed, which onRenderSubtitle treats as nothing to replay.
	 */
	private class SubtitleTimingInfo {
		public long time;
		public long duration;

		public SubtitleTimingInfo(long time, long duration) {
			this.time = time;
			this.duration = duration;
		}
	}

	private SubtitleTimingInfo mCurrentSubtitleTimingInfo = new SubtitleTimingInfo(-1, 0);

	/**
	 * Clears both the counter and the armed cue, so the next processDrillMode picks a fresh cue at
	 * the current position.
	 */
	public void resetDrillCount() {
		mCurDrillCount = 0;
		mCurrentSubtitleTimingInfo = new SubtitleTimingInfo(-1, 0);
	}

	/**
	 * Turning drill on arms a cue right away from the subtitles' current timing; turning it off
	 * only clears the state.
	 */
	public void setDrillMode(boolean drill) {
		mIsDrillMode = drill;
		resetDrillCount();

		if(mIsDrillMode)
			processDrillMode();
	}

	public boolean isDrillMode() {
		return mIsDrillMode;
	}

	/**
	 * Resets and re-arms from the current cue; processDrillMode does nothing while drill mode is
	 * off.
	 */
	public void setMaxDrillCount(int count) {
		mMaxDrillCount = count;
		resetDrillCount();

		processDrillMode();
	}

	public int getMaxDrillCount() {
		return mMaxDrillCount;
	}

	/**
	 * Arms a cue only if the count is positive and no cue with positive duration is armed. The
	 * first subtitle whose currentTimingInfo start is not negative wins: its values are scaled by
	 * 1000, e.g. {12.5, 2.0} gives time 12500 and duration 2000, and the counter is set to
	 * mMaxDrillCount.
	 */
	public void processDrillMode() {
		if(mIsDrillMode) {
			SubtitleTimingInfo timingInfo = null;
			// A counter at zero or below means the last cue is used up, so it is dropped before
			// the search for a new one.
			if(mCurDrillCount<=0) {
				mCurrentSubtitleTimingInfo = new SubtitleTimingInfo(-1, 0);
			}
			List<Subtitle> subtitles = mMediaPlayer.getSubtitles();
			for(Subtitle subtitle : subtitles) {
				if(mMaxDrillCount>0 && mCurrentSubtitleTimingInfo.duration<=0) {
					timingInfo = new SubtitleTimingInfo((long)(subtitle.currentTimingInfo()[0]*1000), (long)(subtitle.currentTimingInfo()[1]*1000));
					NLog.i(TAG, "processDrillMode : "+timingInfo.time+" "+timingInfo.duration);
					if(timingInfo.time>=0) {
						mCurrentSubtitleTimingInfo = timingInfo;
						mCurDrillCount = mMaxDrillCount;
					}
				}
			}

		}
	}

	private boolean mIsShowSubtitle = true;

	/**
	 * Each constructor sets mDecoderType, and for NPLAYER mVideoDecoderConfig, before calling
	 * this, because the back end choice below depends on both.
	 */
	private void init(Context context) throws Exception {
		mContext = context;
		// Starts closed, so addTimedTextSource only queues items until the back end reports
		// OPENED.
		mOpenState = MEDIA_INFO_OPENSTATE_CLOSED;

		// Throws with an empty message when the native SDK did not initialize, before any back end
		// is built.
		if(!nPlayerSDK.isLibInitSuccessed())
		{
			throw new Exception("");
		}

		// Handler() binds to the calling thread's Looper, so the player must be built on a thread
		// that has one; every posted callback in this class runs there.
		mHandler = new Handler();
		mSubtitleDownloadQueue = new ArrayList<>();

		// In this case the config is never read, because the Android back end is built instead.
		if(mDecoderType==DecoderType.NPLAYER && nPlayerSDK.isOnlyEmbeddedPlayerSupported()) {
			mDecoderType = DecoderType.ANDROID;
		}

		if (mDecoderType == DecoderType.NPLAYER) {
			// Applies the general hardware decoding flag, then one per-codec flag for each codec
			// name from the config.
			mMediaPlayer = new NewinMediaPlayer(context);
			mMediaPlayer.setHardwareVideoDecodingEnabled(mVideoDecoderConfig.useHardwareVideoDecoder());
			mMediaPlayer.setHardwareCodecEnabled(MEDIA_CODEC_HEVC, mVideoDecoderConfig.useHardwareVideoDecoderHEVC());
			mMediaPlayer.setHardwareCodecEnabled(MEDIA_CODEC_H264, mVideoDecoderConfig.useHardwareVideoDecoderH264());
			mMediaPlayer.setHardwareCodecEnabled(MEDIA_CODEC_H264HI10P, mVideoDecoderConfig.useHardwareVideoDecoderH264_HI10P());
			mMediaPlayer.setHardwareCodecEnabled(MEDIA_CODEC_H263, mVideoDecoderConfig.useHardwareVideoDecoderH263());
			mMediaPlayer.setHardwareCodecEnabled(MEDIA_CODEC_MPEG4, mVideoDecoderConfig.useHardwareVideoDecoderMPEG4());
			mMediaPlayer.setHardwareCodecEnabled(MEDIA_CODEC_MPEG2, mVideoDecoderConfig.useHardwareVideoDecoderMPEG2());
			mMediaPlayer.setHardwareCodecEnabled(MEDIA_CODEC_MPEG1, mVideoDecoderConfig.useHardwareVideoDecoderMPEG1());
			mMediaPlayer.setHardwareCodecEnabled(MEDIA_CODEC_MSMPEG4V3, mVideoDecoderConfig.useHardwareVideoDecoderMSMPEG4V3());
			mMediaPlayer.setHardwareCodecEnabled(MEDIA_CODEC_MSMPEG4V2, mVideoDecoderConfig.useHardwareVideoDecoderMSMPEG4V2());
			mMediaPlayer.setHardwareCodecEnabled(MEDIA_CODEC_MSMPEG4V1, mVideoDecoderConfig.useHardwareVideoDecoderMSMPEG4V1());
			mMediaPlayer.setHardwareCodecEnabled(MEDIA_CODEC_VP9, mVideoDecoderConfig.useHardwareVideoDecoderVP9());
			mMediaPlayer.setHardwareCodecEnabled(MEDIA_CODEC_VP8, mVideoDecoderConfig.useHardwareVideoDecoderVP8());
			mMediaPlayer.setHardwareCodecEnabled(MEDIA_CODEC_VC1, mVideoDecoderConfig.useHardwareVideoDecoderVC1());
			mMediaPlayer.setHardwareCodecEnabled(MEDIA_CODEC_WMV3, mVideoDecoderConfig.useHardwareVideoDecoderWMV3());
			mMediaPlayer.setHardwareCodecEnabled(MEDIA_CODEC_WMV2, mVideoDecoderConfig.useHardwareVideoDecoderWMV2());
			mMediaPlayer.setHardwareCodecEnabled(MEDIA_CODEC_WMV1, mVideoDecoderConfig.useHardwareVideoDecoderWMV1());
			mMediaPlayer.setHardwareCodecEnabled(MEDIA_CODEC_MJPEG, mVideoDecoderConfig.useHardwareVideoDecoderMJPEG());
			mMediaPlayer.setHardwareCodecEnabled(MEDIA_CODEC_FLV1, mVideoDecoderConfig.useHardwareVideoDecoderFLV1());
		} else if(mDecoderType==DecoderType.ANDROID) {
			mMediaPlayer = new AndroidMediaPlayer();
		} else if(mDecoderType==DecoderType.UPNP) {
			mMediaPlayer = new UPnPMediaPlayer(mDevice, this);
		} else if(mDecoderType==DecoderType.CHROMECAST) {
			mMediaPlayer = new GooglecastMediaClient(mContext, mDevice);
		}
		
		// Relay listeners: each one runs this class's own steps first, then passes the event to
		// the matching app listener.
		mMediaPlayer.setOnPreparedListener(new IMediaPlayer.OnPreparedListener() {
			
			@Override
			public void onPrepared(IMediaPlayer mp) {
				// Before the app hears onPrepared, the item's saved tracks are restored: an
				// explicit audio index wins over the preferred audio language list, and a video
				// index of -1 leaves video as it is.
				if(mPlayerItem!=null)
				{
					MediaPlayerItem.Config config = mPlayerItem.getConfig();
					if(config!=null)
					{
						if(config.selectAudioTrackIndex!=-1)
							selectTrack(config.selectAudioTrackIndex);
						else
							applyTrackLanguage(TrackInfo.MEDIA_TRACK_TYPE_AUDIO, config.audioLanguage);
						
						if(config.selectVideoTrackIndex!=-1)
							selectTrack(config.selectVideoTrackIndex);
					}
				}
				
				NLog.i(TAG, "onPrepared "+mp.getPlaybackRate()+" "+mp.getCurrentPosition()+" / "+mp.getDuration());
				if(mOnPreparedListener!=null)
					mOnPreparedListener.onPrepared(MediaPlayer.this);
			}
		});
		
		mMediaPlayer.setOnCompletionListener(new IMediaPlayer.OnCompletionListener() {
			
			@Override
			public void onCompletion(IMediaPlayer mp) {
				// Looping restart runs only inside this block, so it needs an app completion
				// listener; it seeks to 0 with a 0,0 window and starts again.
				if(mOnCompletionListener!=null) {
					mOnCompletionListener.onCompletion(MediaPlayer.this);

					if(mMediaPlayer!=null && mMediaPlayer.isLooping()) {
						seekTo(0, 0, 0);
						start();
					}
				}
			}
		});
		
		mMediaPlayer.setOnErrorListener(new IMediaPlayer.OnErrorListener() {
			
			@Override
			public boolean onError(IMediaPlayer mp, int what, int extra) {
				if(mOnErrorListener!=null)
					return mOnErrorListener.onError(MediaPlayer.this, what, extra);
				return false;
			}
		});
		
		
		mMediaPlayer.setOnVideoSizeChangedListener(new IMediaPlayer.OnVideoSizeChangedListener() {
			
			@Override
			public void onVideoSizeChanged(IMediaPlayer mp, int width, int height) 
			{
				NLog.i(TAG, "onVideoSizeChanged "+width+" "+height);
				if(mOnVideoSizeChangedListener!=null)
					mOnVideoSizeChangedListener.onVideoSizeChanged(MediaPlayer.this, width, height);
				
			}
		});
		
		// Internal handling runs first; the result is the app listener's return value, or false
		// when none is set.
		mMediaPlayer.setOnInfoListener(new IMediaPlayer.OnInfoListener() {
			
			@Override
			public boolean onInfo(IMediaPlayer mp, int what, int extra) {
				boolean ret = false;
				switch(what)
				{
				// The back end asks for subtitles, so the queue is sorted by extension rank and
				// the first item is downloaded.
				case MEDIA_INFO_SUBTITLE_REQUEST_DOWNLOAD:
					startDownloadSubtitle();
					break;
				case MEDIA_INFO_OPENSTATE_OPENING:
					NLog.i(TAG, "MEDIA_INFO_OPENSTATE_OPENING");
					break;
				case MEDIA_INFO_OPENSTATE_OPENED:
					{
						NLog.i(TAG, "MEDIA_INFO_OPENSTATE_OPENED STARTs");
						// On open, the embedded subtitle is captured and an LRC subtitle is built
						// from the back end's lyrics if it has any. Local decoders then start the
						// download queue; the UPnP and Cast paths skip it here.
						if(mMediaPlayer!=null)
						{
							mEmbeddedSubtitle = mMediaPlayer.getEmbeddedSubtitle();

							{
								// getLyrics only asks the back end while mLyricsSubtitle is null,
								// so an existing lyrics subtitle is not rebuilt.
								String lyrics = getLyrics();
								if(lyrics!=null) {
									Subtitle subtitle = new Subtitle(null, 0, 0);
									if(subtitle.loadFromString(lyrics, "lrc"))
										mLyricsSubtitle = subtitle;
								}
							}

							if(getDecoderType()!=MediaPlayer.DecoderType.UPNP && getDecoderType()!=MediaPlayer.DecoderType.CHROMECAST)
							{
								startDownloadSubtitle();
							}
						}
						// Set after the queue has been started; from here on addTimedTextSource
						// downloads new items straight away instead of only queuing them.
						mOpenState = MEDIA_INFO_OPENSTATE_OPENED;
						NLog.i(TAG, "MEDIA_INFO_OPENSTATE_OPENED END");
					}
					break;
				case MEDIA_INFO_PLAYSTATE_PLAYING:
					NLog.i(TAG, "MEDIA_INFO_PLAYSTATE_PLAYING");
					// startTimer cancels any earlier timer first, so repeated PLAYING events never
					// leave two render timers running.
					startTimer();
					break;
				case MEDIA_INFO_PLAYSTATE_PAUSED:
					NLog.i(TAG, "MEDIA_INFO_PLAYSTATE_PAUSE");
					stopTimer();
					break;
				case MEDIA_INFO_PLAYSTATE_STOPPED:
					{
						NLog.i(TAG, "MEDIA_INFO_PLAYSTATE_STOPPED");
						stopTimer();
						// Marks the media closed, so subtitle sources added after a stop wait in
						// the queue.
						mOpenState = MEDIA_INFO_OPENSTATE_CLOSED;
					}
					break;
					
				}
				
				
				if(mOnInfoListener!=null)
					ret = mOnInfoListener.onInfo(MediaPlayer.this, what, extra);
				
				return ret;
			}
		});
		
		mMediaPlayer.setOnVideoDecoderChangedListener(new IMediaPlayer.OnVideoDecoderChangedListener() {

			@Override
			public void onVideoDecoderChanged(IMediaPlayer mp, boolean isHardware) {
				NLog.i(TAG, "onVideoDecoderChanged isHardware : " + isHardware);
				if(mOnVideoDecoderChangedListener!=null)
					mOnVideoDecoderChangedListener.onVideoDecoderChanged(MediaPlayer.this, isHardware);
			}
		});

		mMediaPlayer.setOnAudioStreamChangedListener(new IMediaPlayer.OnAudioStreamChangedListener() {

			@Override
			public void onAudioStreamChanged(IMediaPlayer mp, int index) {
				if(mOnAudioStreamChangedListener!=null)
					mOnAudioStreamChangedListener.onAudioStreamChanged(MediaPlayer.this, index);
			}
		});

		mMediaPlayer.setOnVideoStreamChangedListener(new IMediaPlayer.OnVideoStreamChangedListener() {

			@Override
			public void onVideoStreamChanged(IMediaPlayer mp, int index) {
				if(mOnVideoStreamChangedListener!=null)
					mOnVideoStreamChangedListener.onVideoStreamChanged(MediaPlayer.this, index);
			}
		});

		mMediaPlayer.setOnSubtitleTrackSelectedListener(new IMediaPlayer.OnSubtitleTrackSelectedListener() {
			@Override
			public void onSubtitleTrackSelected(int trackIndex, boolean select) {
				if(mOnSubtitleTrackSelectedListener!=null)
					mOnSubtitleTrackSelectedListener.onTrackSelected(MediaPlayer.this, trackIndex, select);
			}
		});

		// Font cache updates are posted through mHandler, so the info listener runs on the handler
		// thread.
		mMediaPlayer.setOnFontCacheUpdateListener(new IMediaPlayer.OnFontCacheUpdateListener() {
			@Override
			public void onFontCacheUpdate(IMediaPlayer mp, boolean update) {
				postFontCacheUpdateNotification(update);
			}
		});
	}

	/**
	 * Takes the instance lock to read mHandler, the same lock stop and release hold when they
	 * clear it. After teardown the post is skipped.
	 */
	private void postFontCacheUpdateNotification(final boolean update) {
		synchronized (this) {
			if (mHandler != null) {
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						if (mOnInfoListener != null) {
							mOnInfoListener.onInfo(MediaPlayer.this, MEDIA_INFO_ASS_FONT_CACHE_UPDATE, update ? 1 : 0);
						}
					}
				});
			}
		}
	}
	
	/**
	 * Teardown order: both timers are stopped, the download listener is cleared, queued handler
	 * work is removed and mHandler nulled so later posts are skipped, then the back end is
	 * released and any auth session is closed on a side thread.
	 */
	public void release() {		
		stopTimer();
		stopABRepeatCheckTimer();
		setOnSubtitleDownloadListener(null);
		synchronized(this)
		{
			if(mHandler!=null)
				mHandler.removeCallbacksAndMessages(null);
			mHandler = null;
		}
		if(mMediaPlayer!=null) {
			mMediaPlayer.release();
			mMediaPlayer = null;
		}
		closeAuth();
	}
	
	public final void setDisplay(SurfaceHolder sh) {
		if(mMediaPlayer!=null)
			mMediaPlayer.setDisplay(sh);
	}

	public void setSurface(Surface surface) {
		if(mMediaPlayer!=null)
			mMediaPlayer.setSurface(surface);
	}

	public void surfaceCreated(SurfaceHolder holder) {
		if (mMediaPlayer != null)
			mMediaPlayer.surfaceCreated(holder);
	}

	public void setSurfaceChanged(Surface surface, int width, int height) {
		if (mMediaPlayer != null)
			mMediaPlayer.setSurfaceChanged(surface, width, height);
	}
	
	public void surfaceDestroyed(SurfaceHolder surface) {
		if (mMediaPlayer != null)
			mMediaPlayer.surfaceDestroyed(surface);
	}
	
	// internal vars
	private Handler mHandler;
	/**
	 * One of the OPENSTATE codes: CLOSED from init and on STOPPED, OPENED when the back end
	 * reports it.
	 */
	private int mOpenState;

	/**
	 * Set only when authorize succeeds; isAuthURL reports whether it exists, and closeAuth
	 * detaches and closes it.
	 */
	private URLAuth mURLAuth;
	private Thread mAuthThread;
	/**
	 * Carries the URLAuth result code; getMessage returns a Korean user-facing text, with the
	 * account-in-use message for -10003 and a general failure message for every other code.
	 */
	public class NewinAuthException extends Exception {

		private int errorCode;
		private NewinAuthException(int code) {
			errorCode = code;
		}
		
		public int getError() {
			return errorCode;
		}

		@Override
		public String getMessage() 
		{
			// -10003: the account is in use on another device
			if(errorCode != -10003)
				return "인증 요청을 실패 하였습니다. 관리자에게 문의 하거나 다시 시도하여 주십시오.";
			return "사용자 아이디가 다른 장치에서 사용 중 입니다.";
		}
	}
	
	public final boolean isAuthURL() {
		return mURLAuth!=null;
	}
	
	/**
	 * Returns 0 when there is no auth session. Results below -10000 are logged, with names for
	 * -10002 and -10003, and thrown as NewinAuthException; any other value is returned, e.g.
	 * -10003 throws while -5 returns -5.
	 */
	public final int keepAlive() throws NewinAuthException{
		if(isAuthURL()) {
			int ret = mURLAuth.keepalive();
			
			if(ret<-10000) {
				if(ret==-10002) {
					Log.e(TAG, "URLAuth.ERROR_LICENSE_NOT_FOUND");
				} else if(ret==-10003) {
					Log.e(TAG, "URLAuth.ERROR_MULTIPLE_CONNECTIONS");
				} else {
					Log.e(TAG, "URLAuth.ERROR "+String.valueOf(ret));
				}
				throw new NewinAuthException(ret);
			}

			return ret;
		}
		return 0;
	}
	
	private MediaPlayerItem mPlayerItem;

	/**
	 * Keeps the item so onPrepared and the subtitle setup can read its Config later, then sets its
	 * URL as the source.
	 */
	public void setPlayerItem(MediaPlayerItem item) throws IllegalArgumentException, SecurityException, IllegalStateException, IOException, NewinAuthException
	{
		mPlayerItem = item;
		setDataSource(mPlayerItem.getUrl());
	}
	
	private String mVideoURL;
	
	/**
	 * The URL is stored even with no back end. Auth URLs are not handed over here; prepare or
	 * prepareAsync pass them once authorize has turned them into a stream URL.
	 */
	public void setDataSource(String url) throws IllegalArgumentException, SecurityException, IllegalStateException, IOException, NewinAuthException{
		
		NLog.i(TAG, "setDataSource : "+url);
		
		mVideoURL = url;
		
		if(mMediaPlayer==null)
			return;

		if (!URLAuth.isAuthURL(url))
			mMediaPlayer.setDataSource(url);


	}
	
	/**
	 * Also drops any auth session, so the next auth URL is authorized again from scratch.
	 */
	public void reset() {
		if(mMediaPlayer!=null)
			mMediaPlayer.reset();
		closeAuth();
	}
	
	/**
	 * Blocks on URLAuth.init, which is why prepare runs it on the caller's thread and prepareAsync
	 * runs it on a worker. AUTHORIZING is posted before the call and AUTHORIZED after it, whatever
	 * the result. On 0 the session is kept and its URL returned; on any other code the error
	 * listener gets that code synchronously and the original URL is returned.
	 */
	private String authorize(final String url) throws NewinAuthException {

		synchronized(MediaPlayer.this)
		{
			if(mHandler!=null) {
				mHandler.post(new Runnable() {

					@Override
					public void run() {
						if(mOnInfoListener!=null)
							mOnInfoListener.onInfo(MediaPlayer.this, MEDIA_INFO_OPENSTATE_AUTHORIZING, 0);
					}
				});
			}
		}
		
		URLAuth urlAuth = new URLAuth();

		int ret = urlAuth.init(url);
		
		synchronized(MediaPlayer.this)
		{
			if(mHandler!=null) {
				mHandler.post(new Runnable() {

					@Override
					public void run() {
						if(mOnInfoListener!=null)
							mOnInfoListener.onInfo(MediaPlayer.this, MEDIA_INFO_OPENSTATE_AUTHORIZED, 0);
					}
				});
			}
		}
		

		String streamUrl = url;
		if(ret == 0) {
			mURLAuth = urlAuth;
			// Android's player is given the resolved URL through the local HttpServer proxy; other
			// back ends take the URLAuth URL as it is.
			if(mMediaPlayer instanceof AndroidMediaPlayer) {
				NLog.i(TAG, "AndroidNativePlayer mode");
				streamUrl = HttpServer.sharedServer().getProxyUrl(mURLAuth.getUrl());
				NLog.i(TAG, "getProxyUrl "+streamUrl);
			} else {
				streamUrl = mURLAuth.getUrl();
			}
			
		} else {
			
			if(mOnErrorListener!=null)
				mOnErrorListener.onError(this, ret, 0);
		}
		
		return streamUrl;
	}
	
	/**
	 * Synchronous prepare. Auth URLs are resolved and set first, because setDataSource skipped
	 * them.
	 */
	public void prepare() throws IllegalStateException, IOException, NewinAuthException {

		if(mMediaPlayer==null)
			return;

		if (URLAuth.isAuthURL(mVideoURL)) {
			String streamUrl = authorize(mVideoURL);
			
			mMediaPlayer.setDataSource(streamUrl);
			mMediaPlayer.prepare();
		} else {
			mMediaPlayer.prepare();
		}
		
		// With nothing queued, download-complete is posted here, so listeners hear it even when no
		// external subtitle exists.
		if(mSubtitleDownloadQueue==null || mSubtitleDownloadQueue.size()==0) {
			synchronized(MediaPlayer.this) {
				if(mHandler!=null) {
					mHandler.post(new Runnable() {
						
						
						@Override
						public void run() {
							NotificationCenter.defaultCenter().postNotification(ON_SUBTITLE_DOWNLOAD_COMPLETE, null);
							if(mOnSubtitleDownloadListener!=null)
								mOnSubtitleDownloadListener.onSubtitleDownloadComplete();
						}
					});
				}
			}
		}
	}
	
	/**
	 * Authorization runs on its own thread. The resolved URL is handed back to the handler thread
	 * to set the source and call prepareAsync there. If stop or release has already dropped the
	 * handler, the result is discarded. Auth exceptions are only printed; player exceptions are
	 * printed and reported to the error listener.
	 */
	public void prepareAsync() {
		if(mMediaPlayer==null)
			return;

		if (URLAuth.isAuthURL(mVideoURL)) {
			mAuthThread = new Thread(new Runnable() {
				
				@Override
				public void run() {
					try {
						final String url = authorize(mVideoURL);
						
						NLog.i(TAG, "authorize : "+url);

						synchronized(MediaPlayer.this) {
							if(mHandler!=null) {
								mHandler.post(new Runnable() {
									
									@Override
									public void run() {
										// Checked again on the handler thread because release may
										// have nulled the back end while authorize was running.
										if(mMediaPlayer!=null) {
											try {
												mMediaPlayer.setDataSource(url);
												mMediaPlayer.prepareAsync();	
												
												NLog.i(TAG, "prepareAsync : "+url);
											} catch (IllegalArgumentException e) {
												e.printStackTrace();
												if(mOnErrorListener!=null) mOnErrorListener.onError(MediaPlayer.this, android.media.MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
											} catch (SecurityException e) {
												e.printStackTrace();
												if(mOnErrorListener!=null) mOnErrorListener.onError(MediaPlayer.this, android.media.MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
											} catch (IllegalStateException e) {
												e.printStackTrace();
												if(mOnErrorListener!=null) mOnErrorListener.onError(MediaPlayer.this, android.media.MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
											} catch (IOException e) {
												e.printStackTrace();
												if(mOnErrorListener!=null) mOnErrorListener.onError(MediaPlayer.this, android.media.MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
											}
										}
									}
								});
							}
						}
					} catch (NewinAuthException e) {
						e.printStackTrace();
					}
				}
			});
			
			mAuthThread.start();
		} else {
			mMediaPlayer.prepareAsync();
		}

		// UPnP and Cast skip downloading on open, so download-complete is posted here when no
		// download is running and nothing is queued.
		if((getDecoderType()==MediaPlayer.DecoderType.UPNP || getDecoderType()==MediaPlayer.DecoderType.CHROMECAST) && mSubtitleConnection == null) {
			if(mSubtitleDownloadQueue==null || mSubtitleDownloadQueue.size()==0) {
				synchronized(MediaPlayer.this) {
					if(mHandler!=null) {
						mHandler.post(new Runnable() {
									
									
							@Override
							public void run() {
								NotificationCenter.defaultCenter().postNotification(ON_SUBTITLE_DOWNLOAD_COMPLETE, null);
								if(mOnSubtitleDownloadListener!=null)
									mOnSubtitleDownloadListener.onSubtitleDownloadComplete();
							}
						});
					}
				}
			}
		}
	}

	public void start(){
		if(mMediaPlayer!=null)
			mMediaPlayer.start();
	}
	
	public void pause() {
		if(mMediaPlayer!=null)
			mMediaPlayer.pause();
	}

		
	/**
	 * Cancels the running download and empties the queue, and nulls mHandler before stopping the
	 * back end, so callbacks posted later are dropped. Only init creates mHandler, so after stop
	 * this instance posts nothing more.
	 */
	public void stop() {
		
		stopTimer();

		if(mSubtitleConnection!=null) {
			mSubtitleConnection.cancel();
			mSubtitleConnection = null;
		}
		
		synchronized(MediaPlayer.this)
		{
			if(mHandler!=null)
				mHandler.removeCallbacksAndMessages(null);
			mHandler = null;
		}
		
		synchronized(MediaPlayer.this)
		{
			if(mSubtitleDownloadQueue!=null && mSubtitleDownloadQueue.size()>0)
				mSubtitleDownloadQueue.clear();
		}
		
		if (mMediaPlayer != null) {
			mMediaPlayer.stop();
		}
		
		closeAuth();
	}

	public void setLooping(boolean loop) {
		if(mMediaPlayer!=null)
			mMediaPlayer.setLooping(loop);
	}
	
	public boolean isLooping() {
		if(mMediaPlayer!=null)
			return mMediaPlayer.isLooping();
		return false;
	}

	/**
	 * Clamps into the current A-B section while repeat mode is on, e.g. with a 10000–20000
	 * section, 5000 becomes 10000 and 25000 becomes 20000; otherwise the value passes through
	 * unchanged.
	 */
	private double adjustSeekTime(double millis) {
		if(mIsABRepeatMode && mCurABRepeatInfo!=null)
		{
			if(millis<mCurABRepeatInfo.startPosition)
				millis = mCurABRepeatInfo.startPosition;
			if(millis>mCurABRepeatInfo.endPosition)
				millis = mCurABRepeatInfo.endPosition;
		}
		return millis;
	}

	/**
	 * Target of the last subtitle jump; while it is still ahead of the playback position,
	 * onRenderSubtitle skips syncing. It is reset to 0 after the first sync.
	 */
	private double mSubtitleStartTime = 0;
	
	/**
	 * Subtitles are moved first, then the back end seeks with a window chosen from the direction.
	 * Backward seeks pass min MAX_VALUE and max 0, a seek to the current spot passes MAX_VALUE for
	 * both, and forward seeks pass 0 and MAX_VALUE. Drill mode is re-armed at the new spot.
	 */
	public void seekTo(double millis) {

		double newMillis = adjustSeekTime(millis);

		List<Subtitle> subtitles = mMediaPlayer.getSubtitles();
		for (Subtitle subtitle : subtitles) {
			subtitle.seek(newMillis);
		}

		if(mMediaPlayer!=null) {
			double minTime = 0;
			double maxTime = Double.MAX_VALUE;
			if(getCurrentPosition()>newMillis) {
				minTime = Double.MAX_VALUE;
				maxTime = 0;
			} else if(!(getCurrentPosition()<newMillis)) {
				minTime = Double.MAX_VALUE;
				maxTime = Double.MAX_VALUE;
			}

		
			mMediaPlayer.seekTo(newMillis, minTime, maxTime);

			if(isDrillMode()) {
				resetDrillCount();
				processDrillMode();
			}
		}
	}
	
	/**
	 * Caller-chosen window; this class uses 0,0 for loop restarts, subtitle jumps and A-B jumps.
	 */
	public void seekTo(double millis, double minDelay, double maxDelay) {
		double newMillis = adjustSeekTime(millis);		
		
		List<Subtitle> subtitles = mMediaPlayer.getSubtitles();
		for (Subtitle subtitle : subtitles) {
			subtitle.seek(newMillis);
		}

		if(mMediaPlayer!=null) {
			mMediaPlayer.seekTo(newMillis, minDelay, maxDelay);

			if(isDrillMode()) {
				resetDrillCount();
				processDrillMode();
			}
		}
	}
	
	public boolean isSPDIFOutput() {
		if(mMediaPlayer!=null)
			return mMediaPlayer.isSPDIFOutput();
		return false;
	}
	
	/**
	 * The info listener is told synchronously on the caller's thread, only when a back end exists.
	 */
	public void setSPDIFOutput(boolean bUse) {
		if(mMediaPlayer!=null) {
			mMediaPlayer.setSPDIFOutput(bUse);
			if(mOnInfoListener!=null)
				mOnInfoListener.onInfo(this, MEDIA_INFO_SPDIFOUTPUT_CHANGED, bUse?1:0);
		}
	}
	
	public String getFileHash() {
		if(mMediaPlayer!=null)
			return mMediaPlayer.getFileHash();
		return null;
	}
	
	public double getPlayTime() {
		if(mMediaPlayer!=null)
			return mMediaPlayer.getPlayTime();
		return -1;		
	}
	
	public double getRealPlayTime() {
		if(mMediaPlayer!=null)
			return mMediaPlayer.getRealPlayTime();
		return -1;
	}

	public void setUserAgent(String userAgent) {
		if(mMediaPlayer!=null)
			mMediaPlayer.setUserAgent(userAgent);
	}

	public boolean isPlaying()
	{
		if (mMediaPlayer != null)
			return mMediaPlayer.isPlaying();
		return false;
	}

	public double getDuration() {
		if (mMediaPlayer != null)
			return mMediaPlayer.getDuration();
		return -1;
	}

	/**
	 * Negative positions from the back end are reported as 0; -1 only means that there is no back
	 * end.
	 */
	public double getCurrentPosition() {
		if (mMediaPlayer != null) {
			double curPos = mMediaPlayer.getCurrentPosition();
			if(curPos<0.0)
				curPos = 0.0;
			return curPos;
		}
		return -1;
	}

	public int getVideoWidth() {
		if (mMediaPlayer != null)
			return mMediaPlayer.getVideoWidth();
		return -1;
	}

	public int getVideoHeight() {
		if (mMediaPlayer != null)
			return mMediaPlayer.getVideoHeight();
		return -1;
	}
	
	public void onResume() {
		if(mMediaPlayer!=null)
			mMediaPlayer.onResume();
	}
	
	public void onPause() {
		if(mMediaPlayer!=null)
			mMediaPlayer.onPause();
	}
	
	/**
	 * Takes the previous cue time from the first subtitle that reports one of 0 or more, records
	 * it as the jump target and seeks there with a 0,0 window. Returns -1 and does not seek when
	 * no subtitle has one.
	 */
	public double seekToPreviousSubtitlePos() {
		List<Subtitle> subtitles = mMediaPlayer.getSubtitles();
		double pos = -1;
		for (Subtitle subtitle : subtitles) {
			double time = subtitle.getPreviousTime();
			if(time>=0) {
				pos = time;
				break;
			}
		}

		if(pos>=0)
		{
			mSubtitleStartTime = pos;
			seekTo(pos, 0, 0);
		}
		return pos;
	}
	
	/**
	 * Same as the previous-cue jump, but uses each subtitle's getNextTime.
	 */
	public double seekToNextSubtitlePos() {
		List<Subtitle> subtitles = mMediaPlayer.getSubtitles();
		double pos = -1;
		for (Subtitle subtitle : subtitles) {
			double time = subtitle.getNextTime();
			if(time>=0) {
				pos = time;
				break;
			}
		}
		if(pos>=0)
		{
			mSubtitleStartTime = pos;
			seekTo(pos, 0, 0);
		}
		return pos;
	}
	
	/**
	 * 트랙 선택, 인덱스는 {@link #getTrackInfo()}에서 반환하는 리스트 인덱스.  
	 * @param index {@link #getTrackInfo()} 에서 반환하는 리스트의 인덱스를 입력하세요. 
	 */
	public void selectTrack(int index) {
		if(mMediaPlayer!=null)
			mMediaPlayer.selectTrack(index);
	}	
	
	public void selectVideoTrack(int index) {
		if(mMediaPlayer!=null)
			mMediaPlayer.selectVideoTrack(index);
	}
	
	public void selectAudioTrack(int index) {
		if(mMediaPlayer!=null)
			mMediaPlayer.selectAudioTrack(index);
	}
	
	public void selectSubtitleTrack(int index, boolean render) {
		if(mMediaPlayer!=null)
			mMediaPlayer.selectSubtitleTrack(index, render);

		NLog.i(TAG, "selectSubtitleTrack : "+index+" "+render);
	}

	/**
	 * Deselects each subtitle track whose format dataType equals "bitmap", ignoring case, by its
	 * position in getTrackInfo.
	 */
	private void deselectAllBitmapSubtitleTrack()
	{
		ArrayList<TrackInfo> trackInfos = getTrackInfo();
		for(int i=0;i<trackInfos.size();i++)
		{
			TrackInfo trackInfo = trackInfos.get(i);
			if(trackInfo.getTrackType() == TrackInfo.MEDIA_TRACK_TYPE_SUBTITLE) {
				String dataType = trackInfo.getMediaFormat().get("dataType");
				if(dataType.equalsIgnoreCase("bitmap"))
					deselectTrack(i);
			}
		}
	}
	
	public void deselectTrack(int index) {
		if(mMediaPlayer!=null)
			mMediaPlayer.deselectTrack(index);
	}
	
	/**
	 * 전체 트랙 정보를 가져온다. 인덱스로 트랙을 선택할 수 있음.
	 * @return list of {@link TrackInfo}
	 */
	public ArrayList<TrackInfo> getTrackInfo()
	{		
		// Returns an empty list, not null, when there is no back end.
		ArrayList<TrackInfo> trackInfos = new ArrayList<>();
		if(mMediaPlayer!=null)
			trackInfos = mMediaPlayer.getTrackInfo();
		
		return trackInfos;
	}
	
	
	/**
	 * Returns null when there is no back end or no track list. Positions in the filtered result
	 * are not the getTrackInfo indexes that selectTrack expects.
	 */
	public ArrayList<TrackInfo> getSubtitleTrackInfos()
	{
		ArrayList<TrackInfo> retTrackInfo = null;
		if(mMediaPlayer!=null)
		{
			ArrayList<TrackInfo> trackInfos = mMediaPlayer.getTrackInfo();
			if(trackInfos!=null)
			{
				retTrackInfo = new ArrayList<>();
				for(int i=0;i<trackInfos.size();i++)
				{
					TrackInfo trackInfo = trackInfos.get(i);
					if(trackInfo.getTrackType()==TrackInfo.MEDIA_TRACK_TYPE_SUBTITLE)
					{
						retTrackInfo.add(trackInfo);
					}
				}
			}
		}
		return retTrackInfo;
	}
	
	
	/**
	 * Without a back end the current indexes default to 0 and the selected indexes to -1.
	 */
	public int getCurrentAudioStreamIndex() {
		if(mMediaPlayer!=null)
			return mMediaPlayer.getCurrentAudioStreamIndex();
		return 0;
	}
	
	public int getCurrentVideoStreamIndex() {
		if(mMediaPlayer!=null)
			return mMediaPlayer.getCurrentVideoStreamIndex();
		return 0;
	}
	
	public int getSelectedAudioStreamIndex() {
		if(mMediaPlayer!=null)
			return mMediaPlayer.getSelectedAudioStreamIndex();
		return -1;
	}
	
	public int getSelectedVideoStreamIndex() {
		if(mMediaPlayer!=null)
			return mMediaPlayer.getSelectedVideoStreamIndex();
		return -1;
	}
	
	
	/**
	 * Writes the same static native setting as setDefaultEncoding, so it is not per instance.
	 */
	public void setTimedTextCharset(String charset) {
		NewinMediaPlayer.setDefaultEncodingNative(charset);
	}
	
	/**
	 * 외부 자막을 {@link #mSubtitleDownloadQueue}에 추가 한다. 미디어가 열려 있으면
	 * {@link URLConnection}을 사용하여 바로 다운로드 한다.
	 * @param source 자막 서버 URL
	 * @param filename 자막 파일 이름
	 * @param enc 자막 파일 인코딩
	 */
	public void addTimedTextSource(String source, String filename, String enc) {

		NLog.i("MediaPlayer", "add subtitle:"+filename+" - "+mIsExternalSubtitleEnabled);
		SubtitleInfo subtitleInfo = new SubtitleInfo(source, filename, enc);
		mSubtitleDownloadQueue.add(subtitleInfo);

		// Before OPENED the item only waits. downloadNextSubtitle returns at once while a download
		// runs, so items are fetched one at a time.
		if(mOpenState!=MEDIA_INFO_OPENSTATE_CLOSED)
			downloadNextSubtitle();
	}
	
	/**
	 * Removes only the first loaded subtitle whose URL equals source; queued items that are not
	 * yet downloaded stay.
	 */
	public void removeTimedTextSource(String source)
	{
		if(mMediaPlayer!=null)
		{
			List<Subtitle> subtitles = mMediaPlayer.getSubtitles();
			if(subtitles!=null && subtitles.size()>0)
			{
	
				for (Subtitle subtitle : subtitles) {
					String url = subtitle.getUrl();
					if(url!=null && url.equals(source))
					{
						mMediaPlayer.removeSubtitle(subtitle);
						break;
					}
				}
			}
		}
	}

	/**
	 * The running download; while it is non-null, downloadNextSubtitle does nothing. onTearDown
	 * clears it before posting the next step.
	 */
	private URLConnection mSubtitleConnection;
	public int getOpenState() {
		return mOpenState;
	}
	
	/**
	 * Pending external subtitles, taken from the front by downloadNextSubtitle.
	 */
	private ArrayList<SubtitleInfo> mSubtitleDownloadQueue;
	
	/**
	 * Orders the queue by Util.getSubtitleExtensionIndex of each file extension, lowest first;
	 * Collections.sort is stable, so items of equal rank keep their order of addition.
	 */
	private void startDownloadSubtitle() {
		
		if(mSubtitleDownloadQueue.size()>0)
		{
    		Collections.sort(mSubtitleDownloadQueue, new Comparator<SubtitleInfo>() {
    			
    			@Override
    			public int compare(SubtitleInfo lhs, SubtitleInfo rhs) {
    				String ext1 = Util.getFileExtenstion(lhs.getName());
    				String ext2 = Util.getFileExtenstion(rhs.getName());
    				
    				int order1 = Util.getSubtitleExtensionIndex(ext1);
    				int order2 = Util.getSubtitleExtensionIndex(ext2);
    				
    				return Integer.valueOf(order1).compareTo(Integer.valueOf(order2));
    			}
    		});
		}
		downloadNextSubtitle();
	}
	
	/**
	 * Either starts a download for the head of the queue or, once the queue is empty, finishes
	 * setup. Finishing adds the embedded and lyrics subtitles, syncs them, applies the item's
	 * saved settings, announces completion and rebuilds font caches. onTearDown posts the next
	 * call, so the chain runs until the queue is empty.
	 */
	private void downloadNextSubtitle() {
		
		
		if(mSubtitleConnection!=null)
			return;

		if(mSubtitleDownloadQueue.size()>0)
		{
			final SubtitleInfo info = mSubtitleDownloadQueue.get(0);
			NLog.i("MediaPlayer", "Subtitle Download ready: "+info.getUrl());
			// Removed before connecting, so a download that fails is not tried again.
			mSubtitleDownloadQueue.remove(0);
			
			// mOutputStream and mFile belong to this one download; onConnect opens the file and
			// the data callbacks write into it.
			mSubtitleConnection = new URLConnection(info.getUrl(), new URLConnection.OnURLConnectionListener() {
			private OutputStream mOutputStream;
			private File mFile;


			@Override
			public void onSetup(URLConnection connection) {

			}

			@Override
			public void onTearDown(URLConnection connection) {
				// mSubtitleConnection is cleared before the post, so the posted
				// downloadNextSubtitle is not blocked by this finished download.
				if (mOutputStream != null) {
					try {
						mOutputStream.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
				mOutputStream = null;
				mSubtitleConnection = null;
				synchronized (MediaPlayer.this) {
					if (mHandler != null) {
						mHandler.post(new Runnable() {

							@Override
							public void run() {
								downloadNextSubtitle();
							}
						});
					}
				}
			}

			@Override
			public void onConnect(URLConnection connection, URLResponse response) {
				// The server's file name becomes the cache file name under cacheDir/app_temp; with
				// no context or cache dir, a fixed app data path is used instead.
				String filepath = Util.getFileName(response.getFilename());

				NLog.i("MediaPlayer", "Subtitle connect: " + response.getFilename());
				if (mContext != null && mContext.getCacheDir() != null) {
					File dir = new File(mContext.getCacheDir().getPath() + "/app_temp");

					NLog.i("MediaPlayer", "Subtitle temp path : " + dir.getPath());

					if (!dir.exists()) {
						dir.mkdirs();
					}

					mFile = new File(dir.getPath(), filepath);
				} else {
					File dir = new File("/data/data/com.peldavo.nplayer.pro/app_temp");
					if (!dir.exists()) {
						dir.mkdirs();
					}

					mFile = new File("/data/data/com.peldavo.nplayer.pro/app_temp", filepath);
				}

				try {
					// If the file cannot be opened, mOutputStream stays null, so received data is
					// dropped and load finds no file content.
					mOutputStream = new FileOutputStream(mFile);
				} catch (FileNotFoundException e) {
					e.printStackTrace();
				}
			}

			@Override
			public void onError(URLConnection connection, String url, int errorCode, String errorMessage) {

			}

			@Override
			public void onComplete(URLConnection connection) {

				if (mMediaPlayer != null) {

					NLog.i(TAG, "prev new Subtitle : ");

					// The frame size goes to the subtitle only when the back end renders fully
					// styled ASS; otherwise 0 by 0 is passed.
					int frameWidth = mMediaPlayer.getFrameWidth();
					int frameHeight = mMediaPlayer.getFrameHeight();
					if(!mMediaPlayer.isFullyStyledAss()) {
						frameWidth = frameHeight = 0;
					}

					final Subtitle subtitle = new Subtitle(info.getUrl(), frameWidth, frameHeight);

					if (mFile != null) {
						// Parses the saved file using the original name. On success the subtitle
						// is added on the handler thread; on failure only the per-file
						// notification is posted, with no info event.
						if (subtitle.load(mFile.getPath(), info.getName())) {
							NLog.i(TAG, "end new Subtitle1");

							synchronized (MediaPlayer.this) {
								if (mHandler != null) {
									mHandler.post(new Runnable() {

	                                    @Override
	                                    public void run() {
	                                        if(mMediaPlayer==null)
	                                            return;

	                                        // Seeks the new subtitle to the playback position so
	                                        // it is in step with the video when added.
	                                        subtitle.seek(mMediaPlayer.getCurrentPosition());

	                                        addSubtitle(subtitle);

	                                        NotificationCenter
	                                                .defaultCenter()
	                                                .postNotification(ON_SUBTITLE_FILE_DOWNLOAD_COMPLETE, info);
	                                        if (mOnInfoListener != null)
	                                            mOnInfoListener.onInfo(MediaPlayer.this,
	                                                    MediaPlayer.MEDIA_INFO_SUBTITLE_DOWNLOAD_COMPLETE,
	                                                    0);
	                                    }
	                                });
								}
							}
						} else {
							synchronized (MediaPlayer.this) {
								if (mHandler != null) {
									mHandler.post(new Runnable() {

										@Override
										public void run() {
											NotificationCenter
													.defaultCenter()
													.postNotification(ON_SUBTITLE_FILE_DOWNLOAD_COMPLETE, info);
										}
									});

								}
							}

						}
					}
				}

				// The stream is flushed and closed whether or not a subtitle was built.
				if (mOutputStream != null) {
					try {
						mOutputStream.flush();
						mOutputStream.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}

			@Override
			public void onRecevieData(URLConnection connection, byte[] buffer) {
				try {
					if (mOutputStream != null)
						mOutputStream.write(buffer);
				} catch (IOException e) {
					e.printStackTrace();
				}				
			}

			// Copies the buffer's remaining bytes, from position to limit, into an array and
			// writes them through the byte[] overload.
			@Override
			public void onRecevieData ( URLConnection connection, ByteBuffer buffer){
				byte[] array = new byte[buffer.remaining()];
				buffer.get(array);

				onRecevieData(connection, array);
			}
			});
		}
		else 
		{
			// Finishing branch: runs whenever the queue is empty, including once after the last
			// download's teardown.
			if(mMediaPlayer!=null) {

				// Embedded and lyrics subtitles are added only after all external ones, and only
				// if not already present, so repeated passes do not add them twice.
				if(mIsEmbeddedSubtitleEnabled && mEmbeddedSubtitle!=null) {
					if(!mMediaPlayer.getSubtitles().contains(mEmbeddedSubtitle))
						addSubtitle(mEmbeddedSubtitle);
				}

				if(mLyricsSubtitle!=null) {
					if(!mMediaPlayer.getSubtitles().contains(mLyricsSubtitle))
						addSubtitle(mLyricsSubtitle);
				}

				// Skipped entirely when there is no subtitle at all, so no completion event or
				// font task comes from this path in that case.
				if(mMediaPlayer.getSubtitles()!=null && mMediaPlayer.getSubtitles().size()>0) {
					List<Subtitle> subtitles = getSubtitleList();
					if(subtitles!=null) {
						for(Subtitle subtitle : subtitles) {
							double curPos = getCurrentPosition();
							subtitle.sync(curPos);
						}
					}

					if(mPlayerItem!=null) {
						MediaPlayerItem.Config config = mPlayerItem.getConfig();
						if(config!=null)
						{
							// A saved per-track selection map wins over the language list. The
							// config's delay and show flag are applied either way.
							if(config.selectSubtitleTrackMap!=null)
							{
								HashMap<Integer, Boolean> selectmap = config.selectSubtitleTrackMap;
								Set<Integer> keys = selectmap.keySet();
								for(Integer key : keys)
								{
									// Each key is a subtitle track index passed to
									// selectSubtitleTrack with render set to the saved Boolean.
									Boolean select = selectmap.get(key);
									selectSubtitleTrack(key, select);
								}
							} else {
								applyTrackLanguage(TrackInfo.MEDIA_TRACK_TYPE_SUBTITLE, mPlayerItem.getConfig().subtitleLanguage);
							}
							setSubtitleDelay(config.subtitleDelayTime);
							mIsShowSubtitle = config.showSubtitle;
						}
					}

					updateSubtitle();

					synchronized(MediaPlayer.this)
					{
						if(mHandler!=null) {
							mHandler.post(new Runnable() {
								
								@Override
								public void run() {
									NotificationCenter.defaultCenter().postNotification(ON_SUBTITLE_DOWNLOAD_COMPLETE, null);
									if(mOnSubtitleDownloadListener!=null)
										mOnSubtitleDownloadListener.onSubtitleDownloadComplete();
								}
							});
						}
					}

					// A new font task starts each time this branch reaches this point.
					mFontCacheUpdateTask = new FontCacheUpdateTask();
					mFontCacheUpdateTask.execute();
				}
			}
		}
	}

	private FontCacheUpdateTask mFontCacheUpdateTask = null;

	/**
	 * Rebuilds each subtitle's font cache in the background, with a font-cache info event of 1
	 * before and 0 after. If the back end was playing when the task began, start is called again
	 * at the end.
	 */
	private class FontCacheUpdateTask extends AsyncTask<Void, Void, Void> {

		private boolean mIsPlaying;

		@Override
		public void onPreExecute() {
			super.onPreExecute();

			mIsPlaying = mMediaPlayer.isPlaying();

			postFontCacheUpdateNotification(true);
		}

		@Override
		protected Void doInBackground(Void... voids) {
			if (mMediaPlayer != null) {
				List<Subtitle> subtitles = mMediaPlayer.getSubtitles();
				for (Subtitle subtitle : subtitles) {
					subtitle.updateFontCache();
				}
			}
			return null;
		}

		@Override
		public void onPostExecute(Void result) {
			postFontCacheUpdateNotification(false);
			if(mIsPlaying && mMediaPlayer!=null)
				mMediaPlayer.start();
		}
	}

	/**
	 * Gives every loaded subtitle the same delay, then tells the info listener synchronously with
	 * extra 0.
	 */
	public void setSubtitleDelay(double t)
	{
		List<Subtitle> subtitles = mMediaPlayer.getSubtitles();
		for (Subtitle subtitle2 : subtitles) {
			subtitle2.setDelay(t);
		}		
		if(mOnInfoListener!=null)
			mOnInfoListener.onInfo(this, MEDIA_INFO_SUBTITLE_DELAYTIME_CHANGED, 0);
	}
	
	/**
	 * Returns the first subtitle's delay, which setSubtitleDelay sets alike on all of them; with
	 * no subtitle loaded it returns 0.
	 */
	public double getSubtitleDelay()
	{
		List<Subtitle> subtitles = mMediaPlayer.getSubtitles();
		for (Subtitle subtitle2 : subtitles) {
			return subtitle2.getDelay();
		}
		
		return 0.0;
	}

	/**
	 * Defaults without a back end: rate 1.0, audio delay 0.0, boost 100.0, volume 1.0.
	 */
	public double getPlaybackRate()
	{
		if(mMediaPlayer!=null)
			return mMediaPlayer.getPlaybackRate();
		return 1.0;
	}
	
	public void setPlaybackRate(double rate)
	{
		if(mMediaPlayer!=null)
			mMediaPlayer.setPlaybackRate(rate);
	}

	public void setEnabledEmbeddedSubtitleFonts(boolean enabled)
	{
		if(mMediaPlayer!=null)
			mMediaPlayer.setEnabledEmbeddedSubtitleFonts(enabled);
	}

	public void setFullyStyledAss(boolean enabled)
	{
		if(mMediaPlayer!=null)
			mMediaPlayer.setFullyStyledAss(enabled);
	}
	
	public double getAudioDelayTime()
	{
		if(mMediaPlayer!=null)
			return mMediaPlayer.getAudioDelayTime();
		return 0.0;
	}
	
	public void setAudioDelayTime(double t)
	{
		if(mMediaPlayer!=null)
			mMediaPlayer.setAudioDelayTime(t);
	}
	
	public void setAudioBoost(double volume)
	{	
		if(mMediaPlayer!=null)
			mMediaPlayer.setAudioBoost(volume);
	}
	
	public double getAudioBoost()
	{	
		if(mMediaPlayer!=null)
			return mMediaPlayer.getAudioBoost();
		return 100.0;
	}
	
	
	public double getVolume() {
		if(mMediaPlayer!=null)
			return mMediaPlayer.getVolume();
		return 1.0;
	}
	
	public void setVolume(double volume) {
		if(mMediaPlayer!=null) {
			mMediaPlayer.setVolume(volume);
			
			if(mOnInfoListener!=null)
				mOnInfoListener.onInfo(this, MEDIA_INFO_PLAYBACK_VOLUME_CHANGED, 0);
		}
	}
	
	public Bitmap getAttachedPicture() {
		return mMediaPlayer.getAttachedPicture();
	}	
	
	/**
	 * Returns null unless the media is opened and reported as video.
	 */
	public Bitmap getSnapshot() {
		if(getOpenState()==MEDIA_INFO_OPENSTATE_OPENED && getMediaType()==MEDIA_TYPE_VIDEO)
			return mMediaPlayer.getSnapshot();
		return null;
	}
	
	/**
	 * Asks the back end only until mLyricsSubtitle exists; after that it returns null.
	 */
	public String getLyrics() {
		if(mLyricsSubtitle==null)
			return mMediaPlayer.getLyrics();
		return null;
	}	
	
	/**
	 * OPEN and ADD both append a section and make it current: the first starts at 0, later ones
	 * start at the current section's end, and all run to the duration. E.g. with a 60000 clip,
	 * OPEN gives 0–60000; after the end is set to 20000, ADD gives 20000–60000. The mode
	 * notification is posted for any value.
	 */
	public void setABRepeatMode(int mode) {
		if(mode==REPEAT_MODE_OPEN) {
			mIsABRepeatMode = true;
			
			if(mABRepeatInfos==null) {
				mABRepeatInfos = new ArrayList<ABRepeatInfo>();
			}
			
			ABRepeatInfo info = new ABRepeatInfo();
			
			if(mABRepeatInfos.size()==0) {
				info = new ABRepeatInfo();
				info.startPosition = 0;
				info.endPosition = getDuration();
			} else {
				info.startPosition = mCurABRepeatInfo.endPosition;
				info.endPosition = getDuration();
			}
			mABRepeatInfos.add(info);
			
			mCurABRepeatInfo = info;
			
			setLooping(true);
			startABRepeatCheckTimer();

		} else if(mode==REPEAT_MODE_CLOSE) {
			setLooping(false);
			mIsABRepeatMode = false;
			stopABRepeatCheckTimer();
			mCurABRepeatInfo = null;
			
			if(mABRepeatInfos!=null) {
				mABRepeatInfos.clear();
				mABRepeatInfos = null;
			}
		} else if(mode==REPEAT_MODE_ADD) {
			mIsABRepeatMode = true;
			
			if(mABRepeatInfos==null) {
				mABRepeatInfos = new ArrayList<ABRepeatInfo>();
			}
			
			ABRepeatInfo info = new ABRepeatInfo();
			
			if(mABRepeatInfos.size()==0) {
				info = new ABRepeatInfo();
				info.startPosition = 0;
				info.endPosition = getDuration();
			} else {
				info.startPosition = mCurABRepeatInfo.endPosition;
				info.endPosition = getDuration();
			}
			mABRepeatInfos.add(info);
			
			mCurABRepeatInfo = info;

			// Moves only forward: if playback is already past the new start, nothing seeks.
			if(getCurrentPosition()<info.startPosition)
				seekTo(info.startPosition, 0, 0);
		}
		
		NotificationCenter.defaultCenter().postNotification(ON_AB_REPEAT_MODE_CHENAGED, mode);
	}
	
	/**
	 * Changes the current section in place; the listener and the notification fire even when no
	 * section is current.
	 */
	public void setABRepeatStartPosition(double position) {
		if(mCurABRepeatInfo!=null)
			mCurABRepeatInfo.startPosition = position;
		
		if(mOnABRepeatListener!=null)
			mOnABRepeatListener.onSetABRepeatStart(this);
		
		NotificationCenter.defaultCenter().postNotification(ON_AB_REPEAT_START_POSITION_CHENAGED, null);
	}
	
	public void setABRepeatEndPosition(double position) {
		if(mCurABRepeatInfo!=null)
			mCurABRepeatInfo.endPosition = position;
		
		if(mOnABRepeatListener!=null)
			mOnABRepeatListener.onSetABRepeatEnd(this);
		
		NotificationCenter.defaultCenter().postNotification(ON_AB_REPEAT_END_POSITION_CHENAGED, null);
	}
	
	/**
	 * Both getters return 0.0 when no section is current.
	 */
	public double getABRepeatStartPosition() {
		if(mCurABRepeatInfo!=null)
			return mCurABRepeatInfo.startPosition;
		return 0.0;
	}
	
	public double getABRepeatEndPosition() {
		if(mCurABRepeatInfo!=null)
			return mCurABRepeatInfo.endPosition;
		return 0.0;
	}
	
	public boolean isABRepeatMode() {
		return mIsABRepeatMode;
	}

	public void setOnABRepeatListener(OnABRepeatListener listener) {
		mOnABRepeatListener = listener;
	}

	public ABRepeatInfo getCurABRepeatInfo() {
		return mCurABRepeatInfo;
	}
	
	
	/**
	 * mABRepeatHandler also serves as the alive flag for the repeat check: stopping nulls it, and
	 * both the timer task and the posted runnable return while it is null.
	 */
	private Handler mABRepeatHandler;
	private Timer mRepeatModeCheckTimer;
	private ABRepeatInfo mCurABRepeatInfo;

	private void stopABRepeatCheckTimer() {
		if(mABRepeatHandler!=null) {
			mABRepeatHandler.removeCallbacksAndMessages(null);
			mABRepeatHandler = null;
		}

		if(mRepeatModeCheckTimer!=null) {
			mRepeatModeCheckTimer.cancel();
			mRepeatModeCheckTimer = null;
		}
	}

	private void startABRepeatCheckTimer() {
		// Stops any earlier timer first, so only one check runs; the new Handler binds to the
		// calling thread's Looper, where each check body then runs.
		stopABRepeatCheckTimer();

		mABRepeatHandler = new Handler();
		mRepeatModeCheckTimer = new Timer();
		// every 100 ms, jump back to the next repeat section once playback passes the current end
		mRepeatModeCheckTimer.schedule(new TimerTask() {

			@Override
			public void run() {
				synchronized(MediaPlayer.this) {
					if(mABRepeatHandler==null)
						return;

					mABRepeatHandler.post(new Runnable() {

						@Override
						public void run() {
							if(mABRepeatHandler==null)
								return;

							// Jumps only while playing, at or after the section start, past its
							// end, and when the end lies more than 500 before the duration. E.g.
							// with duration 60000, an end of 59600 never jumps, and an end of
							// 20000 jumps at 20100.
							if(isPlaying() && !(getCurrentPosition()<getABRepeatStartPosition())
									&& getABRepeatEndPosition()<getDuration()-500.0
									&& getCurrentPosition()>getABRepeatEndPosition()) {
								int index = mABRepeatInfos.indexOf(mCurABRepeatInfo);

								if(mOnABRepeatListener!=null)
									mOnABRepeatListener.onABRepeatEnd(MediaPlayer.this);

								// Moves to the next section, wrapping to the first after the last,
								// then seeks to its start with a 0,0 window.
								int next = index+1;
								if(next<mABRepeatInfos.size())
									mCurABRepeatInfo = mABRepeatInfos.get(next);
								else
									mCurABRepeatInfo = mABRepeatInfos.get(0);

								seekTo(getABRepeatStartPosition(), 0, 0);

								if(mOnABRepeatListener!=null)
									mOnABRepeatListener.onABRepeatStart(MediaPlayer.this);
							}
						}
					});
				}
			}
		}, 0, 100);
	}

	/**
	 * onSetABRepeatStart and End fire from the setters; onABRepeatEnd and onABRepeatStart come
	 * before and after each automatic jump by the check timer.
	 */
	public interface OnABRepeatListener {
		public void onSetABRepeatStart(MediaPlayer player);
		public void onSetABRepeatEnd(MediaPlayer player);
		public void onABRepeatStart(MediaPlayer player);
		public void onABRepeatEnd(MediaPlayer player);
	}

	/**
	 * Receives back-end codes and the MEDIA_INFO codes above; its return value is what the relay
	 * gives back to the back end.
	 */
	public interface OnInfoListener {
		public boolean onInfo(MediaPlayer player, int what, int extra);
	}
	

	/**
	 * Also called directly by authorize with the URLAuth result code, and with Android's
	 * MEDIA_ERROR_UNKNOWN when the async prepare step throws.
	 */
	public interface OnErrorListener {
		public boolean onError(MediaPlayer player, int what, int extra);
	}
	

	public interface OnCompletionListener {
		public void onCompletion(MediaPlayer player);
	}
	

	public interface OnPreparedListener {
		public void onPrepared(MediaPlayer player);
	}
	
	/**
	 * Start and end on the same scale as getDuration and getCurrentPosition.
	 */
	public class ABRepeatInfo {
		public double startPosition;
		public double endPosition;
	}
	
	/**
	 * Sections in the order they were added; the check timer cycles through them by index.
	 */
	private ArrayList<ABRepeatInfo> mABRepeatInfos;
	
	public void setOnPreparedListener(OnPreparedListener listener) {
		mOnPreparedListener = listener;
	}
	
	public void setOnCompletionListener(OnCompletionListener listener) {
		mOnCompletionListener = listener;
	}
	
	public void setOnInfoListener(OnInfoListener listener) {
		mOnInfoListener = listener;
	}
	
	public void setOnErrorListener(OnErrorListener listener) {
		mOnErrorListener = listener;
	}
	
	public void setOnVideoSizeChangedListener(OnVideoSizeChangedListener listener) {
		mOnVideoSizeChangedListener = listener;
	}

	public void setOnAudioStreamChangedListener(OnAudioStreamChangedListener listener) {
		mOnAudioStreamChangedListener = listener;
	}

	public void setOnVideoStreamChangedListener(OnVideoStreamChangedListener listener) {
		mOnVideoStreamChangedListener = listener;
	}
	
	public void setOnTimedTextListener(OnTimedTextListener listener)
	{
		mOnTimedTextListener = listener;
	}
	
	public void setOnTimedBitmapListener(OnTimedBitmapListener listener)
	{
		mOnTimedBitmapListener = listener;
	}
	
	public void setOnVideoDecoderChangedListener(OnVideoDecoderChangedListener listener)
	{
		mOnVideoDecoderChangedListener = listener;
	}
	
	public void setOnSubtitleDownloadListener(OnSubtitleDownloadListener listener)
	{
		mOnSubtitleDownloadListener = listener;
	}
	
	public void setOnSubtitleTrackSelectedListener(OnSubtitleTrackSelectedListener listener)
	{
		mOnSubtitleTrackSelectedListener = listener;
	}
	
	/**
	 * Set only by the device constructor and passed to the UPnP and Cast back ends in init.
	 */
	private IDevice mDevice = null;
	
	
	public boolean isAndroidNativePlayer() {
		return mMediaPlayer instanceof AndroidMediaPlayer;
	}
	
	public int getDecoderType() {
		return mDecoderType;
	}
	
	public String getDecoderName() {
		return mMediaPlayer.getDecoderName();
	}
	
	public int getMediaType() {
		if(mMediaPlayer!=null)
			return mMediaPlayer.getMediaType();
		return MEDIA_TYPE_UNKNOWN;
	}

	public double getNetworkBufferTime() {
		if(mMediaPlayer!=null)
			return mMediaPlayer.getNetworkBufferTime();
		return 0;
	}

	public void setNetworkBufferTime(double time) {
		if(mMediaPlayer!=null)
			mMediaPlayer.setNetworkBufferTime(time);
	}

	/**
	 * set network cache size
	 * @param size cache size
	 */
	public void setNetworkCacheSize(int size) {
		if(mMediaPlayer!=null)
			mMediaPlayer.setNetworkCacheSize(size);
	}
	
	public void setStreamVolume(double volume) {
		if(mMediaPlayer!=null) {
			mMediaPlayer.setStreamVolume(volume);
		}
	}

	/**
	 * Takes a comma list of language codes in priority order and selects the first track of
	 * trackType whose language has the same three-letter ISO code. For audio it first returns
	 * unchanged if an enabled audio track already matches any listed language. The index passed on
	 * counts only tracks of that type, e.g. audio tracks at list positions 1 and 3 get indexes 0
	 * and 1.
	 */
	private void applyTrackLanguage(int trackType, String lang) {
		if(lang==null || lang.length()==0)
			return;

		ArrayList<String> langList = Util.str_tokenizer(lang, ",");
		ArrayList<Locale> localeList = new ArrayList<Locale>();
		for(String trackLang : langList) {
			try {
				localeList.add(new Locale(trackLang));
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		if(trackType==TrackInfo.MEDIA_TRACK_TYPE_AUDIO) {
			// keep the current audio track if an enabled one already matches a preferred language
			for (Locale trackLang : localeList) {
				ArrayList<TrackInfo> trackInfos = getTrackInfo();
				for (TrackInfo trackInfo : trackInfos) {
					if (trackInfo.getTrackType() == trackType && trackInfo.isEnabled() == true) {
						try {
							// Languages without a three-letter code throw MissingResourceException
							// and are skipped.
							Locale locale = new Locale(trackInfo.getLanguage());
							if (locale.getISO3Language().equalsIgnoreCase(trackLang.getISO3Language())) {
								return;
							}
						} catch (MissingResourceException e) {
							e.printStackTrace();
						}
					}
				}
			}
		}
		
		for (Locale trackLang : localeList) {
			ArrayList<TrackInfo> trackInfos = getTrackInfo();
			int selectIndex = 0;
			for (TrackInfo trackInfo : trackInfos) {
				if (trackInfo.getTrackType() == trackType) {
					try {
						Locale locale = new Locale(trackInfo.getLanguage());
						if (locale.getISO3Language().equalsIgnoreCase(trackLang.getISO3Language())) {
							
							if(trackType == TrackInfo.MEDIA_TRACK_TYPE_AUDIO)
							{
								selectAudioTrack(selectIndex);
							} else if(trackType == TrackInfo.MEDIA_TRACK_TYPE_SUBTITLE) {
								selectSubtitleTrack(selectIndex, true);
							}
							
							return;
						}
					} catch (MissingResourceException e) {
						e.printStackTrace();
					}
					selectIndex++;
				}
			}
		}
	}

	/**
	 * Unlike the subtitle path of applyTrackLanguage, track languages go through
	 * LocaleHelper.isoBCodeToTCode first, and full getTrackInfo indexes are used: the match is
	 * selected and every other subtitle track is deselected.
	 */
	private void applySubtitleLanguage(String langs) {
		if(langs==null || langs.length()==0)
			return;

		ArrayList<String> langList = Util.str_tokenizer(langs, ",");

		ArrayList<Locale> localeList = new ArrayList<Locale>();
		for(String trackLang : langList) {
			try {
				localeList.add(new Locale(trackLang));
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		for (Locale trackLang : localeList) {
			ArrayList<TrackInfo> trackInfos = getTrackInfo();
			for (TrackInfo trackInfo : trackInfos) {
				if (trackInfo.getTrackType() == TrackInfo.MEDIA_TRACK_TYPE_SUBTITLE) {
					try {
						Locale locale = new Locale(LocaleHelper.isoBCodeToTCode(trackInfo.getLanguage()));
						if (locale.getISO3Language().equalsIgnoreCase(trackLang.getISO3Language())) {
							int selectIndex = trackInfos.indexOf(trackInfo);
							int trackCount = trackInfos.size();
							for(int i=0;i<trackCount;i++) {
								TrackInfo trackInfo2 = trackInfos.get(i);
								if (trackInfo2.getTrackType() == TrackInfo.MEDIA_TRACK_TYPE_SUBTITLE) {
									if(i==selectIndex) {
										selectTrack(i);
									} else {
										deselectTrack(i);
									}
								}
							}
							return;
						}
					} catch (MissingResourceException e) {
						e.printStackTrace();
					}
				}
			}
		}
	}
	
	/**
	 * Runs on the render Timer's thread every 66 ms. It advances drill mode when playback passes
	 * the armed cue, then syncs every subtitle to the position unless a subtitle jump target is
	 * still ahead.
	 */
	private  void onRenderSubtitle() {

		if(!mIsShowSubtitle)
			return;

		if(mCurrentSubtitleTimingInfo!=null && mCurrentSubtitleTimingInfo.duration>0 && getCurrentPosition()>mCurrentSubtitleTimingInfo.time+mCurrentSubtitleTimingInfo.duration) {
			// With a count of 3 the cue plays three times: the counter goes 3→2 and 2→1 with a
			// seek back each time, 1→0 lets playback continue, and the next tick at -1 arms
			// whatever cue is current.
			mCurDrillCount--;
			if(mCurDrillCount>0) {
				if(mHandler!=null) {
					mHandler.post(new Runnable() {
						@Override
						public void run() {
							if (mCurrentSubtitleTimingInfo != null) {
								// Seeks 100 before the cue start, clamped into the A-B section, so
								// the start of the cue is replayed; it is posted so the seek runs
								// on the handler thread.
								double newMillis = mCurrentSubtitleTimingInfo.time - 100;
								newMillis = adjustSeekTime(newMillis);

								List<Subtitle> subtitles = mMediaPlayer.getSubtitles();
								for (Subtitle subtitle : subtitles) {
									subtitle.seek(newMillis);
								}

								if (mMediaPlayer != null) {
									mMediaPlayer.seekTo(newMillis, 0, 0);
								}
							}
						}
					});
				}
			} else if(mCurDrillCount<0) {
				processDrillMode();
			}


		}

		try {
			double curPos = getCurrentPosition();

			if(mMediaPlayer!=null && mMediaPlayer.getSubtitles()!=null) {
				// 선택된 시간으로 자막을 이동하였을때 현재 시간보다 자막의 시간이 더 클때 자막 업데이트를 하지 않는다.
				if(mSubtitleStartTime>0 && mSubtitleStartTime>curPos) {
					return;
				}

				List<Subtitle> subtitles = mMediaPlayer.getSubtitles();
				for (Subtitle subtitle : subtitles) {
					subtitle.sync(curPos);
				}

				// Cleared after the first sync that reaches the jump target, so later ticks sync
				// normally.
				mSubtitleStartTime = 0;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

	}
	
	/**
	 * Subtitle render timer; created on PLAYING and cancelled on PAUSED, STOPPED, stop and
	 * release.
	 */
	private Timer mTimer;
	private void startTimer()
	{
		
		stopTimer();
		mTimer = new Timer();
		// Fires at once and then every 66 ms on the Timer's own thread, not on the handler thread.
		mTimer.schedule( new TimerTask() {

			@Override
			public void run() {
				onRenderSubtitle();
			}
		}, 0, 66);
		
	}
	
	private void stopTimer()
	{
        if(mTimer!=null)
		{
			mTimer.cancel();
			mTimer.purge();
			mTimer = null;
		}
	}
	
	/**
	 * Detaches the session first so isAuthURL is false at once, then closes it on a new thread so
	 * the caller does not wait; close failures are only printed.
	 */
	private void closeAuth() {
		if(mURLAuth!=null)
		{
			final URLAuth auth = mURLAuth;
			mURLAuth = null;
			new Thread(new Runnable() {
				
				@Override
				public void run() {
					try {
						auth.close();
					} catch (Exception e) {
						e.printStackTrace();
					}					
				}
			}).start();
		}
	}

	/**
	 * These hardware calls use mMediaPlayer without a null test, so they are valid only before
	 * release.
	 */
	public boolean isHardwareVideoDecodingAvailable() {
		return mMediaPlayer.isHardwareVideoDecodingAvailable();
	}

	public boolean isHardwareVideoDecodingEnabled() {
		return mMediaPlayer.isHardwareVideoDecodingEnabled();
	}

	public void setHardwareVideoDecodingEnabled(boolean enabled) {
		mMediaPlayer.setHardwareVideoDecodingEnabled(enabled);
		
	}

	public boolean getHardwareCodecEnabled(String codecName) {
		return mMediaPlayer.getHardwareCodecEnabled(codecName);
	}

	public void setHardwareCodecEnabled(String codecName, boolean enabled) {
		mMediaPlayer.setHardwareCodecEnabled(codecName, enabled);

	}
	
	/**
	 * Joins the latest non-empty text of each subtitle with "<br/>", calls processDrillMode so a
	 * cue can be armed for the new text, and passes the string to the timed text listener on the
	 * handler thread. Each subtitle's text callback and the download setup call it.
	 */
	private void updateSubtitle()
	{
		if(!mIsShowSubtitle)
			return;

		// Built as a final list because the posted runnable reads it later.
		final ArrayList<String> sutitles = new ArrayList<String>();
		List<Subtitle> subtitles = mMediaPlayer.getSubtitles();
		for(Subtitle subtitle : subtitles)
		{
			if(subtitle.getLastSubtitleText().length()>0)
				sutitles.add(subtitle.getLastSubtitleText());
		}

		processDrillMode();

		Log.i(TAG, "");

		synchronized(MediaPlayer.this)
		{
			if(mHandler!=null) {
				mHandler.post(new Runnable() {
					
					@Override
					public void run() {
						if(mOnTimedTextListener!=null)
							mOnTimedTextListener.onTimedText(MediaPlayer.this, TextUtils.join("<br/>", sutitles));
					}
				});
			}
		}
	}

	/**
	 * Both are built on OPENED and added to the list only once the external download queue is
	 * empty.
	 */
	private Subtitle mEmbeddedSubtitle;
	private Subtitle mLyricsSubtitle;
		
	/**
	 * Hooks the text and bitmap callbacks and deselects all of the subtitle's tracks. Track 0 is
	 * selected only when this is the first subtitle given to the back end, so later ones start
	 * with nothing selected.
	 */
	private void addSubtitle(Subtitle subtitle)
	{
		NLog.i(TAG, "addSubtitle START" );
		subtitle.setOnSubtitleListener(new Subtitle.OnSubtitleListener() {
			
			
			@Override
			public void onSubtitleText(Subtitle subtile, String subtitle) {
				try {
					updateSubtitle();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			
			@Override
			public void onSubtitleBitmap(Subtitle subtile, final Bitmap bitmap) {
		
				// Checked here to skip the post, and again in the runnable because the listener
				// may be cleared in between.
				if(mOnTimedBitmapListener!=null)
				{
					synchronized(MediaPlayer.this) {
						if(mHandler!=null) {
							mHandler.post(new Runnable() {
								
								@Override
								public void run() {
									if(mOnTimedBitmapListener!=null)
										mOnTimedBitmapListener.onTimedBitmap(MediaPlayer.this, bitmap);
								}
							});
						}
					}
				}
			}
		});	
		
		int count = subtitle.getTrackCount();
		for(int i=0;i<count;i++)
			subtitle.deselectTrack(i);
		
		if(mMediaPlayer!=null) {
			if(mMediaPlayer.getSubtitles().size()==0)
				subtitle.selectTrack(0);
			
			mMediaPlayer.addSubtitle(subtitle);
		}
		
		if(subtitle.getUrl()==null)
		{
			NLog.i(TAG, "null");
		}
		NLog.i(TAG, "addSubtitle END" );
	
	}
	
	public List<Subtitle> getSubtitleList() {
		return mMediaPlayer.getSubtitles();
	}

	public boolean isExternalSubtitleEnabled() {
		return mIsExternalSubtitleEnabled;
	}

	public void setExternalSubtitleEnabled(boolean enabled)
	{
		mIsExternalSubtitleEnabled = enabled;
	}


	/**
	 * 비트맵 형식 자막이 표시될 때 알림
	 *
	 */
	public interface OnTimedBitmapListener {
		public void onTimedBitmap(MediaPlayer player, Bitmap bmp);
	}

	public interface OnTimedTextListener {
		public void onTimedText(MediaPlayer player, String text);
	}

	public interface OnVideoSizeChangedListener {
		public void onVideoSizeChanged(MediaPlayer player, int width, int height);
	}

	public interface OnAudioStreamChangedListener {
		public void onAudioStreamChanged(MediaPlayer player, int streamIndex);
	}

	public interface OnVideoStreamChangedListener {
		public void onVideoStreamChanged(MediaPlayer player, int streamIndex);
	}

	/**
	 * 비디오 디코더 변경시 알림
	 *
	 */
	public interface OnVideoDecoderChangedListener {
		public void onVideoDecoderChanged(MediaPlayer player, boolean isHardware);
	}	

	/**
	 * 자막 다운로드 완료시 알림
	 *
	 */
	public interface OnSubtitleDownloadListener {
		public void onSubtitleDownloadComplete();
	}	
	
	/**
	 * 자막 트랙이 변경 되었을시 알림
	 *
	 */
	public interface OnSubtitleTrackSelectedListener {
		public void onTrackSelected(MediaPlayer player, int trackIndex, boolean select);
	}	

	/**
	 * With livePreview, each scrubToTime moves the subtitles and the back end at once; without it,
	 * only the time is remembered, and stopScrubbing does a single seekTo.
	 */
	public void startScrubbing(boolean livePreview) {
		mIsScrubbing = true;
		mIsLiveScrubbingAvailable = livePreview;

		mMediaPlayer.startScrubbing();
	}

	/**
	 * Ignored unless a scrub is running. In live mode the time is clamped into the A-B section
	 * before it is used and stored.
	 */
	public void scrubToTime(double time) {
		if(!mIsScrubbing)
			return;

		if(mIsLiveScrubbingAvailable) {
			time = adjustSeekTime(time);

			List<Subtitle> subtitles = mMediaPlayer.getSubtitles();
			for (Subtitle subtitle : subtitles) {
				subtitle.seek(time);
			}

			mMediaPlayer.scrubToTime(time);
		}

		mLastScrubbingTime = time;
	}

	/**
	 * Live scrubs move the subtitles to the last time and end with the back end's stopScrubbing.
	 * Other scrubs do a normal seekTo, which clamps the time and re-arms drill mode.
	 */
	public void stopScrubbing() {
		if(!mIsScrubbing)
			return;

		if(mIsLiveScrubbingAvailable) {
			List<Subtitle> subtitles = mMediaPlayer.getSubtitles();
			for (Subtitle subtitle : subtitles) {
				subtitle.seek(mLastScrubbingTime);
			}
			mMediaPlayer.stopScrubbing();
		} else {
			seekTo(mLastScrubbingTime);
		}

		mIsScrubbing = false;
	}

	public boolean isScrubbing() {
		return mIsScrubbing;
	}

}
