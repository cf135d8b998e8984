/*
 * Hosts a video player's screen: an inner frame holds the render surface, bitmap subtitles and a
 * status icon, and outer overlays hold text subtitles, lyrics, a spinner, clock labels and a media
 * controller. Most player calls go to an attached IMediaController.MediaPlayerControl and return
 * fixed defaults when none is attached. A-B repeat and hardware decoder calls go to their own
 * controls. Player callbacks such as onPrepare, onPrepared, onInfo, onTimedText and
 * onVideoSizeChanged update overlays and sizes. setScalingMode computes a frame that
 * setResizeVideo centres with margins, showUI and hideUI drive controller and system bar
 * visibility, and close releases timers, handlers and the observer.
 */
package com.peldavo.nplayer.media.widget;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.text.Spannable;
import android.text.method.MovementMethod;
import android.text.method.ScrollingMovementMethod;
import android.util.AttributeSet;
import android.util.Log;
import android.util.TypedValue;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.OrientationEventListener;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.TextureView;
import android.view.View;
import android.view.WindowInsets;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.peldavo.common.widget.NTextView;
import com.peldavo.nplayer.data.DataManager;
import com.peldavo.nplayer.data.SettingManager;
import com.peldavo.nplayer.media.MediaPlayer;
import com.peldavo.nplayer.media.MediaPlayerItem;
import com.peldavo.nplayer.media.MediaPlayerPlayList;
import com.peldavo.nplayer.media.Subtitle;
import com.peldavo.nplayer.media.TrackInfo;
import com.peldavo.nplayer.media.nPlayerSDK;
import com.peldavo.nplayer.sdk.R;
import com.peldavo.nplayer.utils.NLog;
import com.peldavo.nplayer.utils.NotificationCenter;
import com.peldavo.nplayer.utils.Util;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Observable;
import java.util.Observer;
import java.util.Timer;
import java.util.TimerTask;

/**
 * The view implements the same control interfaces it wraps, so setMediaController can hand the
 * controller this view and every controller call passes through the null guards below before
 * reaching mMediaPlayerControl, mAbRepeatControl or mHardwareDecoderControl.
 */
public class VideoViewV2 extends FrameLayout implements IMediaController.MediaPlayerControl, IMediaController.ABRepeatControl, IMediaController.HardwareDecoderControl, IVideoViewControl  {
    /**
     * Notification names are matched case-insensitively by VideoViewObserver.update against the
     * "notificationName" entry of the posted map; init registers the observer for
     * ON_UPATE_HIDE_UI_TIME.
     */
    public static final String ON_SHOW_LYRICS = "onShowLyrics";
    public static final String ON_UPATE_HIDE_UI_TIME = "onUpdateHideUITime";
    public static final String ON_AUDIO_STREAM_CHANGED = "onAudioStreamChanged";
    public static final String ON_VIDEO_STREAM_CHANGED = "onVideoStreamChanged";
    /**
     * Bounds for a playback rate; setPlaybackRate below passes its argument on as given, so
     * keeping a rate inside this range is up to the caller.
     */
    public static final float MAX_PLAYBACK_RATE = 4.0f;
    public static final float MIN_PLAYBACK_RATE = 0.1f;
    public static final String TAG = "VideoViewV2";
    /**
     * Status bar modes read by setStatusBarMode, showUI, hideUI and recalcMediaControllerLayout:
     * GONE keeps the window fullscreen, OVERLAY lets the controller sit under a shown status bar,
     * SHOW clears the fullscreen flag. setFullScreenMode maps true to OVERLAY and false to SHOW.
     */
    public static final int STATUS_BAR_MODE_GONE = 0;
    public static final int STATUS_BAR_MODE_OVERLAY = 1;
    public static final int STATUS_BAR_MODE_SHOW = 2;
    /**
     * Values for setSubtitleLayoutType: 0 builds a SubtitleWebViewLayout, 1 a SubtitleTextLayout;
     * init starts with the text layout.
     */
    public static final int SUBTITLE_LAYER_TYPE_WEBVIEW = 0;
    public static final int SUBTITLE_LAYER_TYPE_TEXTVIEW = 1;

    /**
     * Long-press state for drill mode: onLongPress snapshots whether drill subtitles are shown and
     * sets mIsLongTouchPress, and onTouchEvent uses both on ACTION_UP or ACTION_CANCEL to turn
     * drill mode back on in the subtitle view.
     */
    private boolean mIsShowDrillModeSubtitle = false;
    private boolean mIsLongTouchPress = false;
    /**
     * Message code handled by mHandler to remove the transient mTextDisplay label; setText
     * schedules it 2000 ms ahead and clearText sends it at once.
     */
    private final int MSG_DELETE_TEXT_VIEW = 0x1000;
    /**
     * Target of nearly every delegating method below; most check it for null first, but the
     * scrubbing, preview and onInfo buffering paths dereference it directly and so need a control
     * attached.
     */
    protected IMediaController.MediaPlayerControl mMediaPlayerControl;
    private MediaPlayerPlayList mMediaPlayerPlayList;
    private IMediaController mMediaController;
    private ProgressBar mProgressBar;
    /**
     * Text subtitle layer; setSubtitleLayoutType can replace it, and its parent is this view or
     * mVideoLayout depending on DataManager's output subtitle setting, so removal and re-adding
     * must use the same test.
     */
    private ISubtitleLayout mSubtitleView;
    /**
     * Lives inside mVideoLayout and is stretched over the video frame; it draws bitmap subtitles
     * from onTimedBitmap and also the attached picture (cover art) for audio media.
     */
    private BitmapSubtitleView mBitmapSubtiteView;
    /**
     * Created lazily by setText and removed again by mHandler, so it is null whenever no transient
     * text is on screen.
     */
    private TextView mTextDisplay;
    /**
     * Clock labels shown only while the UI is hidden: mTextPlayTime shows position/duration,
     * mTextSystemTime shows wall-clock now/projected end; showUI hides both and hideUI shows
     * whichever is enabled.
     */
    private TextView mTextPlayTime;
    private TextView mTextSystemTime;
    private NTextView mTextLyrics;
    private GestureDetector mGestureDetector;
    /**
     * mTimer fires every 100 ms and mSystemTimer every 1000 ms on their own threads; each only
     * posts a runnable to a main-thread handler, so the labels are changed on the UI thread.
     */
    private Timer mTimer;
    private Timer mSystemTimer;
    /**
     * Surface wrapping the TextureView's SurfaceTexture; set in onSurfaceTextureAvailable,
     * released in onSurfaceTextureDestroyed and nulled in stopPlayback, and createSurfaceView
     * builds a new TextureView only while it is null.
     */
    private Surface mSurface;
    private boolean mIsSeekable;
    /**
     * Set to 1.0 in init; getPlaybackRate reads the rate from the control rather than from this
     * field.
     */
    protected double mPlaybackRate;
    private MediaPlayer.OnCompletionListener mCompletionListener;
    private MediaPlayer.OnInfoListener mOnInfoListener;
    private MediaPlayer.OnPreparedListener mOnPreparedListener;
    private MediaPlayer.OnVideoSizeChangedListener mOnVideoSizeChangedListener;
    private OnDecoderTypeChangeListener mOnDecoderTypeChangeListener;
    private OnPrepareListener mOnPrepareListener;
    private OnShowUIListener mOnShowUIListener;
    private OrientationEventListener mOrientationEventListener;
    private IMediaController.HardwareDecoderControl mHardwareDecoderControl;
    private IMediaController.ABRepeatControl mAbRepeatControl;
    private OnShowLyricsListener mOnShowLyricsListener;
    /**
     * True while the controller overlay counts as shown; showUI and hideUI flip it, tap handlers
     * use it to toggle, and the lyrics touch handlers refuse to scroll or forward touches while it
     * is true.
     */
    private boolean mIsShowUI;
    /**
     * mIsShowSubtitle gates onTimedText and onTimedBitmap; mIsShowLyrics decides whether loaded
     * lyrics become visible.
     */
    private boolean mIsShowSubtitle = true;
    private boolean mIsShowLyrics = true;
    protected boolean mIsLocalPlay = true;
    /**
     * Render views: one of mSurfaceView or mTextureView is used, chosen by mUseSurfaceView.
     * mVideoLayout is the inner frame that setResizeVideo sizes and centres, so every child added
     * to it follows the video frame.
     */
    protected SurfaceView mSurfaceView;
    protected TextureView mTextureView;
    protected FrameLayout mVideoLayout;
    /**
     * Aspect ratio override; when both are above 0 setScalingMode rewrites one video dimension
     * from them, and a 0 in either turns the override off.
     */
    private double mAspectRatioWidth = 0.0;
    private double mAspectRatioHeight = 0.0;

    /**
     * Reports a new lyrics font size as a fraction of view width, fired from the pinch handler in
     * reiszeSubtitle.
     */
    public interface OnLyricsSizeChangedListener {
        void onSizeChanged(double size);
    }
    public interface OnStopCompleteListener {
        void onStopComplete();
    }

    public interface OnSubtitleLongPressedListener {
        void onLongPressed();
    }

    /**
     * Fired by the two-argument setAspectRatio every time, and by the three-argument form only
     * when fakeNotify is true.
     */
    public interface OnAspectRatioChagnedListener {
        void onAspectRatioChanged(VideoViewV2 view, double aspectRatioWidth, double aspectRatioHeight);
    }

    /**
     * fromUser is passed through unchanged from setShowSubtitle so listeners can tell user toggles
     * from programmatic ones.
     */
    public interface OnSubtitleShowChangedListener {
        void onShowSubtitle(boolean show, boolean fromUser);

    }

    public interface OnSubtitleTrackSelectedListener {
        void onTrackSelected(VideoViewV2 view, int trackIndex, boolean selected);
    }

    public interface OnSubtitlePositionChangedListener {
        void onPositionChanged(float position);
    }

    public interface OnSubtitleFontSizeChangedListener {
        void onFontChanged(double size);
    }

    /**
     * Fired by setHorizontalMirror and setVerticalMirror only when a TextureView exists, since
     * mirroring is done by scaling that view.
     */
    public interface OnVideoMirrorChangedListener {
        void onHorizontalMirrorChanged(VideoViewV2 view, boolean isMirror, boolean fromUser);
        void onVerticalMirrorChanged(VideoViewV2 view, boolean isMirror, boolean fromUser);
    }

    public interface OnShowLyricsListener {

        void onShowLyrics(boolean isShow);
    }

    /**
     * Fired by toggleScreen with the resulting mode; setScalingMode itself does not call it.
     */
    private OnScalingModeChangedListener mOnScalingModeChangedListener;

    public interface OnScalingModeChangedListener {
        void onScalingModeChanged(int scalingMode);
    }

    private OnSubtitleFontSizeChangedListener mOnSubtitleFontSizeChangedListener;
    private OnSubtitlePositionChangedListener mOnSubtitlePositionChangedListener;
    private OnLyricsSizeChangedListener mOnLyricsSizeChangedListener;
    private OnAspectRatioChagnedListener mOnAspectRatioChagnedListener;
    private OnSubtitleShowChangedListener mOnSubtitleShowChangedListener;
    private OnVideoMirrorChangedListener mOnVideoMirrorChangedListener;
    private OnSubtitleLongPressedListener mOnSubtitleLongPressedListener;
    /**
     * Focused controller child captured in hideUI before the controller hides, so a caller can
     * restore focus after showing it again.
     */
    private View mLastFocusChildView;

    /**
     * Values compared with the control's getDecoderType. UPNP and CHROMECAST are treated as
     * remote: the connected icon is shown instead of local video, and suspendPause and
     * suspendResume do nothing for them.
     */
    public static class DecoderType {
        public static final int ANDROID = 0;
        public static final int NPLAYER = 1;
        public static final int UPNP    = 2;
        public static final int CHROMECAST = 3;
    }

    /**
     * onDecoderTypeChangeEnd is fired from onPrepared when mIsTryDecoderChange is set.
     */
    public interface OnDecoderTypeChangeListener {
        void onDecoderTypeChangeStart();
        void onDecoderTypeChangeEnd();
    }

    public interface OnShowUIListener {
        void onShowUI();
        void onHideUI();
    }

    public interface OnResizeVideoListener {
        public void onResizeVideo(View view, int videoWidth, int videoHeight);
    }

    /**
     * The returned boolean becomes onPrepare's result; without a listener onPrepare returns true.
     */
    public interface OnPrepareListener {
        public boolean onPrepare(VideoViewV2 videoView, MediaPlayerItem mediaPlayItem);
    }

    /**
     * When true, onPrepared clears it, hides the spinner and fires onDecoderTypeChangeEnd on
     * mOnDecoderTypeChangeListener.
     */
    private boolean mIsTryDecoderChange;

    /**
     * Both constructors run init, which builds the whole child hierarchy, so the view is usable
     * straight after construction.
     */
    public VideoViewV2(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public VideoViewV2(Context context) {
        super(context);
        init();
    }

    public void setTitle(String name) {
        if(mMediaController != null) {
            mMediaController.setTitle(name);
        }
    }

    public void setIsLocalPlay(boolean isLocalPlay) {
        mIsLocalPlay = isLocalPlay;
    }

    /**
     * Stored for the hardware decoder methods below and handed to the current controller;
     * setMediaController later gives the controller this view instead, which forwards to the
     * stored control.
     */
    public void setHardwareDecoderControl(IMediaController.HardwareDecoderControl hardwareDecoderControl) {
        mHardwareDecoderControl = hardwareDecoderControl;
        if (mMediaController != null) {
            mMediaController.setHardwareDecoderControl(hardwareDecoderControl);
        }
    }

    public void setAbRepeatControl(IMediaController.ABRepeatControl abRepeatControl) {
        mAbRepeatControl = abRepeatControl;
        if (mMediaController != null) {
            mMediaController.setABRepeatControl(abRepeatControl);
        }
    }

    /**
     * Brings the overlays in line with a control that may already be open, such as when attaching
     * to a running player. The controller receives this view rather than the control so its calls
     * go through the null guards here.
     */
    public void setMediaPlayerControl(IMediaController.MediaPlayerControl mediaPlayerControl) {
        mMediaPlayerControl = mediaPlayerControl;

        if(mMediaController != null) {
            mMediaController.setMediaPlayer(this);
        }

        // Any open state other than MEDIA_INFO_OPENSTATE_OPENED is treated as still loading: the
        // spinner is shown and lyrics are hidden.
        if(mMediaPlayerControl != null)
        {
            if(mMediaPlayerControl.getOpenState() != MediaPlayer.MEDIA_INFO_OPENSTATE_OPENED) {
                if(mProgressBar != null) {
                    mProgressBar.setVisibility(View.VISIBLE);
                }

                if(mTextLyrics != null) {
                    mTextLyrics.setVisibility(View.GONE);
                }
            } else {
                if(mProgressBar != null) {
                    mProgressBar.setVisibility(View.GONE);
                }

                // Each subtitle is seeked and synced to the current position so cues line up with
                // where the already running player is, instead of starting from the beginning.
                List<Subtitle> subtitleList = mMediaPlayerControl.getSubtitleList();
                if (subtitleList != null)
                {
                    for (Subtitle subtitle : subtitleList)
                    {
                        subtitle.seek(mMediaPlayerControl.getCurrentPosition());
                        subtitle.sync(mMediaPlayerControl.getCurrentPosition());
                    }
                }

                // Remote decoders show the centred connected icon and leave the bitmap layer and
                // lyrics as they are.
                if(mMediaPlayerControl.getDecoderType() == DecoderType.UPNP ||
                   mMediaPlayerControl.getDecoderType() == DecoderType.CHROMECAST
                   )
                {
                    mDecoderTypeImageView.setVisibility(View.VISIBLE);
                    mDecoderTypeImageView.setImageResource(R.drawable.connected_normal );
                }
                else
                {
                    // For local playback the cover art and status icon are cleared first, so a
                    // previous item's picture does not linger when the new one has none.
                    mBitmapSubtiteView.setBitmap(null);
                    mDecoderTypeImageView.setVisibility(View.GONE);
                    mTextLyrics.setVisibility(View.GONE);
                    // media type 2: audio
                    if(mMediaPlayerControl.getMediaType() == MediaPlayer.MEDIA_TYPE_AUDIO)
                    {
                        // Audio has no picture stream: the SurfaceView is removed and the attached
                        // picture is drawn in the bitmap layer. setScalingMode with 0 and 0 turns
                        // both sizes into 1, a ratio of 1.0, so in fit mode a 1920x1080 view gets
                        // a 1080x1080 square frame.
                        hideSurfaceiView();
                        if(mMediaPlayerControl.getAttachedPicture() != null)
                        {
                            mBitmapSubtiteView.setBitmap(mMediaPlayerControl.getAttachedPicture());
                            setScalingMode(mScalingMode, 0.0, 0.0, false);
                        }
                        else
                        {
                            // Audio without a picture shows the music icon instead.
                            mDecoderTypeImageView.setVisibility(View.VISIBLE);
                            mDecoderTypeImageView.setImageResource(R.drawable.musicplay_normal);
                        }
                    }
                    else
                    {
                        // Video needs the SurfaceView visible again, since audio playback can
                        // leave it hidden.
                        if (mSurfaceView != null)
                            mSurfaceView.setVisibility(View.VISIBLE);
                    }
                }


                // Lyrics are loaded here for any local media type, not only audio.
                String strLyrics = mMediaPlayerControl.getLyrics();

                if(strLyrics != null && strLyrics.length() > 0)
                {
                    // CRLF is replaced before lone CR, so "a\r\nb" becomes "a\nb" rather than
                    // "a\n\nb".
                    strLyrics = strLyrics.replaceAll("\r\n", "\n");
                    strLyrics = strLyrics.replaceAll("\r", "\n");

                    mTextLyrics.setText(strLyrics);

                    if(mIsShowLyrics)
                        mTextLyrics.setVisibility(View.VISIBLE);
                    else
                        mTextLyrics.setVisibility(View.GONE);
                }
                else
                {
                    mTextLyrics.setText("");
                    mTextLyrics.setVisibility(View.GONE);
                }

                // Runs synchronously: re-lays out the controller and rescales the video with the
                // current mode and the control's video size.
                recalcLayout(false);

                if(mMediaPlayerControl.getPlaybackState() == MediaPlayer.MEDIA_INFO_PLAYSTATE_PLAYING)
                {
                    // The spinner follows the buffering state, and the play-time timer is started
                    // only while playing (playback state MEDIA_INFO_PLAYSTATE_PLAYING).
                    if(mMediaPlayerControl.isBuffering())
                    {
                        if(mProgressBar != null)
                            mProgressBar.setVisibility(View.VISIBLE);
                    }
                    else
                    {
                        if(mProgressBar != null)
                            mProgressBar.setVisibility(View.GONE);
                    }

                    NLog.i(TAG, "setMediaPlayerControl : " + mMediaPlayerControl.isBuffering());
                    // The play-time timer runs only while playing; onInfo starts and stops it
                    // later on play state changes.
                    startTimer();
                }
            }
        }
    }

    /**
     * Passed only to the current controller and not stored, so a controller set later through
     * setMediaController does not receive it.
     */
    public void setUPnPControl(IMediaController.UPnPControl UPnPControl) {
        if(mMediaController != null) {
            mMediaController.setUPnPControl(UPnPControl);
        }

    }

    /**
     * Applies to the current subtitle layout only; a layout built later by setSubtitleLayoutType
     * starts from its own defaults.
     */
    public void setSubtitleTypeface(Typeface tf, int style) {
        mSubtitleView.setTypeface(tf, style);
    }

    public void setOnScalingModeChangedListener(OnScalingModeChangedListener onScalingModeChangedListener) {
        mOnScalingModeChangedListener = onScalingModeChangedListener;
    }

    public void setOnVideoSizeChanged(MediaPlayer.OnVideoSizeChangedListener onVideoSizeChangedListener) {
        this.mOnVideoSizeChangedListener = onVideoSizeChangedListener;
    }

    public void setOnLyricsSizeChangedListener(OnLyricsSizeChangedListener onLyricsSizeChangedListener) {
        mOnLyricsSizeChangedListener = onLyricsSizeChangedListener;
    }


    /**
     * Asks the controller to refresh its buttons, used after shuffle or repeat changes.
     */
    protected void updateMediaControllerButton()
    {
        if(mMediaController == null)
            return;

        mMediaController.updateControlls();
    }

    /**
     * Restarts the auto-hide countdown by removing any pending mUIRunnable and posting it again
     * after the mc_ui_hide_time resource delay. It does nothing when auto-hide is off in the
     * settings, when that delay is 0, or after close has nulled mUIHandler.
     */
    public void updateHideUITime()
    {
        if(mUIHandler != null)
        {
            if(!SettingManager.getAutoHideMenu(getContext()))
                return;

            int hideTime = getContext().getResources().getInteger(R.integer.mc_ui_hide_time);
            if(hideTime != 0) {
                mUIHandler.removeCallbacks(mUIRunnable);
                mUIHandler.postDelayed(mUIRunnable, hideTime);
            }
        }
    }

    /**
     * mUseSurfaceView decides the render path in createSurfaceView and stopPlayback: true uses a
     * SurfaceView, false a TextureView.
     */
    public  boolean useSurfaceView() {
        return mUseSurfaceView;
    }

    public void start() {
        if(mMediaPlayerControl != null) {
            mMediaPlayerControl.start();
        }
    }

    /**
     * Remote decoders keep their state when the view is suspended; only local decoders are
     * restarted.
     */
    public void suspendResume() {
        if(getDecoderType() == DecoderType.UPNP)
            return;
        if(getDecoderType() == DecoderType.CHROMECAST)
            return;

        start();
    }

    public void pause() {
        if(mMediaPlayerControl != null) {
            mMediaPlayerControl.pause();
        }
    }

    /**
     * Same remote-decoder check as suspendResume, so suspending the view does not pause remote
     * playback.
     */
    public void suspendPause() {
        if(getDecoderType() == DecoderType.UPNP)
            return;
        if(getDecoderType() == DecoderType.CHROMECAST)
            return;

        pause();
    }

    /**
     * Tears down the render view so that the next createSurfaceView builds a fresh one. Clearing
     * mHandler drops every pending message and posted runnable, including queued layout passes and
     * the text-removal message.
     */
    public void stopPlayback() {
        NLog.i(TAG, "stopPlayback");

        mHandler.removeCallbacksAndMessages(null);
        // The TextureView path is taken from API 14 on unless the app's package name equals one
        // specific value or SurfaceView mode is on; nulling mSurface lets createSurfaceView create
        // a new TextureView next time.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH && !getContext().getPackageName().equalsIgnoreCase("com.peldavo.newcam")
                && !mUseSurfaceView) {
            if (mTextureView != null) {
                mVideoLayout.removeView(mTextureView);
                mTextureView = null;
            }

            mSurface = null;

        }
        else
        {
            if (mSurfaceView != null) {
                mVideoLayout.removeView(mSurfaceView);
                mSurfaceView = null;
            }
        }

        // Both subtitle layers are emptied so no cue from the stopped item stays on screen.
        if(mSubtitleView != null)
        {
            mSubtitleView.setText("");
        }

        if(mBitmapSubtiteView != null)
        {
            mBitmapSubtiteView.setBitmap(null);
        }

        if(mTextLyrics != null)
        {
        }
    }

    /**
     * Releases everything this view registered: timers first so no more label updates are posted,
     * then pending messages, the notification observer, the render view and the controller. Once
     * mUIHandler is null, updateHideUITime becomes a no-op, and listeners are dropped so no
     * callbacks reach the owner after close.
     */
    public void close() {
        stopTimer();
        stopSystemTimer();

        mHandler.removeCallbacksAndMessages(null);
        NotificationCenter.defaultCenter().removeObserver(ON_UPATE_HIDE_UI_TIME, mObserver);
        mObserver = null;

        removeSurfaceView();

        if(mMediaController != null) {
            mMediaController.close();
            mMediaController = null;
        }

        if(mMediaPlayerPlayList != null) {
            mMediaPlayerPlayList = null;
        }

        if(mUIHandler != null) {
            mUIHandler.removeCallbacks(mUIRunnable);
            mUIHandler.removeMessages(1);
            mUIHandler = null;
        }

        if(mTextureView != null)
        {
            mTextureView = null;
        }
        if(mSurfaceView != null)
        {
            mSurfaceView = null;
        }

        mOnInfoListener = null;
        mOnPreparedListener = null;
        mOnPrepareListener = null;
        mOnScalingModeChangedListener = null;
        mOnShowLyricsListener = null;
        mOnShowUIListener = null;
        mOnSubtitleFontSizeChangedListener = null;
        mOnVideoSizeChangedListener = null;
        if(mOrientationEventListener != null) {
            mOrientationEventListener.disable();
            mOrientationEventListener = null;
        }
    }

    public void setLooping(boolean looping) {
        if(mMediaPlayerControl != null) {
            mMediaPlayerControl.setLooping(looping);
        }
    }

    /**
     * Only updates the status icon for the given decoder type; the decoder itself is chosen by the
     * control, whose getDecoderType the other methods read.
     */
    public void setDecoderType(int decoderType)
    {
        if(decoderType == DecoderType.UPNP ||
                decoderType == DecoderType.CHROMECAST) {
            NLog.i(TAG, "setDecodeType : DecoderType.UPNP");
            mDecoderTypeImageView.setVisibility(View.VISIBLE);
            mDecoderTypeImageView.setImageResource(R.drawable.connected_normal);
        } else if(decoderType == DecoderType.NPLAYER)
        {
            NLog.i(TAG, "setDecodeType : DecoderType.NPLAYER");
            nPlayerSDK.isOnlyEmbeddedPlayerSupported();

            mDecoderTypeImageView.setVisibility(View.GONE);
        } else {
            mDecoderTypeImageView.setVisibility(View.GONE);
        }
    }

    public boolean isSeekable() {
        return mIsSeekable;
    }

    /**
     * Mirrored into the subtitle view; the subtitle seek listeners also check mIsSeekable and
     * ignore previous or next requests while it is false.
     */
    public void setSeekable(boolean isSeekable) {
        mIsSeekable = isSeekable;
        if (mSubtitleView != null)
            mSubtitleView.setSeekable(isSeekable);
    }

    /**
     * Positions are passed on in the control's units (named milliseconds); begin and end in the
     * three-argument form go to the control unchanged.
     */
    public void seekTo(double miliseconds) {
        if(mMediaPlayerControl != null) {
            mMediaPlayerControl.seekTo(miliseconds);
        }
    }

    public void seekTo(double miliseconds, double begin, double end) {
        if(mMediaPlayerControl != null) {
            mMediaPlayerControl.seekTo(miliseconds, begin, end);
        }
    }


    /**
     * Without a control pausing reports false while both seek directions report true; callers see
     * these defaults rather than an error.
     */
    public boolean canPause() {
        if(mMediaPlayerControl != null) {
            return mMediaPlayerControl.canPause();
        }

        return false;
    }

    public boolean canSeekBackward() {
        if(mMediaPlayerControl != null) {
            return mMediaPlayerControl.canSeekBackward();
        }

        return true;
    }

    public boolean canSeekForward() {
        if(mMediaPlayerControl != null) {
            return mMediaPlayerControl.canSeekForward();
        }

        return true;
    }

    public boolean isPlaying() {
        if(mMediaPlayerControl != null) {
            return mMediaPlayerControl.isPlaying();
        }
        return false;
    }

    public double getCurrentPosition() {
        if(mMediaPlayerControl != null) {
            return mMediaPlayerControl.getCurrentPosition();
        }

        return 0;
    }

    public double getDuration() {
        if(mMediaPlayerControl != null) {
            return mMediaPlayerControl.getDuration();
        }

        return 0;
    }

    public void playPrevFile() {
        if(mMediaPlayerControl != null) {
            mMediaPlayerControl.playPrevFile();
        }
    }

    public void playNextFile() {
        if(mMediaPlayerControl != null) {
            mMediaPlayerControl.playNextFile();
        }
    }

    /**
     * After the jump the controller's time display is set to the new position at once instead of
     * waiting for the next progress update.
     */
    public void doForward() {
        if(mMediaPlayerControl != null) {
            mMediaPlayerControl.doForward();

            if(mMediaController != null) {
                mMediaController.setCurrentTime(mMediaPlayerControl.getCurrentPosition());
            }
        }
    }

    public void doBackward() {
        if(mMediaPlayerControl != null) {
            mMediaPlayerControl.doBackward();

            if(mMediaController != null) {
                mMediaController.setCurrentTime(mMediaPlayerControl.getCurrentPosition());
            }
        }
    }

    /**
     * 1.0 when no control is attached; this value also divides the remaining time in
     * mSystemTimerRunnable.
     */
    public double getPlaybackRate() {
        if(mMediaPlayerControl != null) {
            return mMediaPlayerControl.getPlaybackRate();
        }

        return 1.0;
    }
    /**
     *
     * @brief playback 의 재생속도를 조절한다.
     * @param rate : 재생속도
     */
    public void setPlaybackRate(double rate) {
        if(mMediaPlayerControl != null) {
            mMediaPlayerControl.setPlaybackRate(rate);
        }
    }

    public void setSPDIFOutput(boolean enabled) {
        if(mMediaPlayerControl != null) {
            mMediaPlayerControl.setSPDIFOutput(enabled);
        }
    }

    public boolean isSPDIFOutput() {
        if(mMediaPlayerControl != null) {
            return mMediaPlayerControl.isSPDIFOutput();
        } else {
            return false;
        }
    }

    public void  setSubtitleDelay(double delay) {
        if(mMediaPlayerControl != null) {
            mMediaPlayerControl.setSubtitleDelay(delay);
        }
    }

    public double getSubtitleDelay() {
        if(mMediaPlayerControl != null) {
            return mMediaPlayerControl.getSubtitleDelay();
        } else {
            return 0;
        }
    }

    public List<Subtitle> getSubtitleList() {
        if(mMediaPlayerControl != null) {
            return mMediaPlayerControl.getSubtitleList();
        } else {
            return null;
        }
    }

    public void addTimedTextSource(String path, String language, String type) {
        if(mMediaPlayerControl != null) {
            mMediaPlayerControl.addTimedTextSource(path, language, type);
        }
    }

    /**
     * The layers are cleared only if subtitles are shown and the list is still non-empty after the
     * removal, since the list is fetched after the control has dropped the source.
     */
    public void removeTimedTextSource(String path) {
        if(mMediaPlayerControl != null) {
            mMediaPlayerControl.removeTimedTextSource(path);

            if(mIsShowSubtitle && getSubtitleList() != null && getSubtitleList().size() > 0) {
                if(mSubtitleView != null) {
                    mSubtitleView.setText("");
                }

                if(mBitmapSubtiteView != null) {
                    mBitmapSubtiteView.setBitmap(null);
                }
            }
        }
    }

    /**
     * 0 without a control; the subtitle seek listeners treat -1 as no move and skip updating the
     * controller's time.
     */
    public double seekToPreviousSubtitlePos() {
        if(mMediaPlayerControl != null) {
            return mMediaPlayerControl.seekToPreviousSubtitlePos();
        }

        return 0;
    }

    public double seekToNextSubtitlePos() {
        if(mMediaPlayerControl != null) {
            return mMediaPlayerControl.seekToNextSubtitlePos();
        }

        return 0;
    }

    public double getAudioDelayTime() {
        if(mMediaPlayerControl != null) {
            return mMediaPlayerControl.getAudioDelayTime();
        } else {
            return 0;
        }
    }

    public void setAudioDelayTime(double delayTime) {
        if(mMediaPlayerControl != null) {
            mMediaPlayerControl.setAudioDelayTime(delayTime);
        }
    }

    public void setAudioBoost(double audioBoost) {
        if(mMediaPlayerControl != null) {
            mMediaPlayerControl.setAudioBoost(audioBoost);
        }
    }

    /**
     * 100.0 when no control is attached.
     */
    public double getAudioBoost() {
        if(mMediaPlayerControl != null) {
            return mMediaPlayerControl.getAudioBoost();
        } else {
            return 100.0;
        }
    }

    public void setVolume(double volume) {
        if(mMediaPlayerControl != null) {
            mMediaPlayerControl.setVolume(volume);
        }
    }


    public void setStreamVolume(double volume) {
        if(mMediaPlayerControl != null) {
            mMediaPlayerControl.setStreamVolume(volume);
        }
    }

    public void doVolumeDown() {

    }

    public void doVolumeUp() {

    }

    public double getVolume() {
        return 1.0;
    }

    /**
     * The controller buttons are refreshed even without a control so the shuffle and repeat icons
     * match the request.
     */
    public void setShuffle(boolean enabled) {
        if (mMediaPlayerControl != null) {
            mMediaPlayerControl.setShuffle(enabled);
        }

        updateMediaControllerButton();
    }

    public void setMediaListRepeat(boolean enabled) {
        if(mMediaPlayerControl != null) {
            mMediaPlayerControl.setMediaListRepeat(enabled);
        }

        updateMediaControllerButton();
    }

    public MediaPlayerPlayList getMediaPlayerPlayList() {
        if(mMediaPlayerControl != null) {
            return mMediaPlayerControl.getMediaPlayerPlayList();
        } else {
            return null;
        }
    }

    public void playMediaPlayItem(MediaPlayerItem item) {
        if(mMediaPlayerControl != null) {
            mMediaPlayerControl.playMediaPlayItem(item);
        }
    }

    /**
     * 0 equals DecoderType.ANDROID, so without a control the suspend methods fall through to start
     * and pause, which are themselves guarded.
     */
    public int getDecoderType() {
        if(mMediaPlayerControl != null) {
            return mMediaPlayerControl.getDecoderType();
        } else {
            return 0;
        }
    }

    public String getDecoderName() {
        if(mMediaPlayerControl != null) {
            return mMediaPlayerControl.getDecoderName();
        } else {
            return "";
        }
    }

    public boolean isLooping() {
        if(mMediaPlayerControl != null) {
            return mMediaPlayerControl.isLooping();
        }

        return false;
    }



    public void selectSubtitleTrack(int trackIndex, boolean isAll) {
        if(mMediaPlayerControl != null) {
            mMediaPlayerControl.selectSubtitleTrack(trackIndex, isAll);
        }
    }

    public void selectVideoTrack(int trackIndex) {
        if(mMediaPlayerControl != null) {
            mMediaPlayerControl.selectVideoTrack(trackIndex);
        }
    }

    public void selectAudioTrack(int trackIndex) {
        if(mMediaPlayerControl != null) {
            mMediaPlayerControl.selectAudioTrack(trackIndex);
        }
    }

    public void selectTrack(int trackIndex) {
        if(mMediaPlayerControl != null) {
            mMediaPlayerControl.selectTrack(trackIndex);
        }
    }

    public ArrayList<TrackInfo> getSubtitleTrackInfos() {
        if(mMediaPlayerControl != null) {
            return mMediaPlayerControl.getSubtitleTrackInfos();
        } else {
            return null;
        }
    }

    public void deselectTrack(int trackIndex) {
        if(mMediaPlayerControl != null) {
            mMediaPlayerControl.deselectTrack(trackIndex);
        }
    }

    /**
     * SurfaceView.setSecure exists from API 17, hence the version check; TextureView mode gets no
     * secure flag here.
     */
    public void setSecure(boolean isSecure) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            if (mSurfaceView != null)
                mSurfaceView.setSecure(isSecure);
        }

        if (mTextureView != null)
        {

        }
    }


    /**
     * The subtitle view is switched before the control so its display mode already matches when
     * the control sends the next cue.
     */
    public void setDrillMode(boolean isDrillMode)
    {
        mSubtitleView.setDrillMode(isDrillMode);

        if(mMediaPlayerControl != null) {
            mMediaPlayerControl.setDrillMode(isDrillMode);
        }
    }

    public boolean isDrillMode()
    {
        if(mMediaPlayerControl != null) {
            return mMediaPlayerControl.isDrillMode();
        } else {
            return false;
        }
    }

    public void setMaxDrillCount(int count)
    {
        if(mMediaPlayerControl != null) {
            mMediaPlayerControl.setMaxDrillCount(count);
        }
    }

    public int getMaxDrillCount()
    {
        if(mMediaPlayerControl != null) {
            return mMediaPlayerControl.getMaxDrillCount();
        } else {
            return 0;
        }
    }

    /**
     * The parameter goes to the control as given; while drill mode is on, the subtitle view gets
     * its negation, so true leads to setDrillMode(false) on the view.
     */
    public void setShowDrillModeSubtitle(boolean isDisable)
    {
        if(mMediaPlayerControl != null) {
            mMediaPlayerControl.setShowDrillModeSubtitle(isDisable);
        }

        if(isDrillMode())
            mSubtitleView.setDrillMode(!isDisable);
    }

    public boolean isShowDrillModeSubtitle()
    {
        if(mMediaPlayerControl != null) {
            return mMediaPlayerControl.isShowDrillModeSubtitle();
        } else {
            return false;
        }
    }

    /**
     * Replaces the controller: the old one is closed first, then the new one receives this view as
     * player, A-B repeat and hardware decoder control. It is anchored here and shown or hidden to
     * match mIsShowUI, and then given the current scaling and status bar modes. The argument must
     * not be null.
     */
    public void setMediaController(IMediaController controller) {
        if(mMediaController != null) {
            mMediaController.close();
            mMediaController = null;
        }

        mMediaController = controller;
        mMediaController.setMediaPlayer(this);

        if(this instanceof IMediaController.ABRepeatControl) {
            IMediaController.ABRepeatControl control = this;
            mMediaController.setABRepeatControl(control);
        }

        if(this instanceof IMediaController.HardwareDecoderControl) {
            IMediaController.HardwareDecoderControl control = this;
            mMediaController.setHardwareDecoderControl(control);
        }

        mMediaController.setAnchorView(this);

        if(mIsShowUI)
            mMediaController.show();
        else
            mMediaController.hide();

        if(mMediaController != null) {
            mMediaController.onScalingModeChanged(getScalingMode());
            mMediaController.setStatusBarMode(mStatusBarMode);
        }
    }

    /**
     * Added to mVideoLayout so the watermark is sized and positioned with the video frame rather
     * than the whole view.
     */
    public void setWaterMarkView(WaterMarkView waterMarkView) {
        mVideoLayout.addView(waterMarkView, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
    }

    public void setOnCompletionListener(MediaPlayer.OnCompletionListener listener) {
        mCompletionListener = listener;
    }

    public void setOnInfoListener(MediaPlayer.OnInfoListener listener) {
        mOnInfoListener = listener;
    }

    public void setOnPreparedListener(MediaPlayer.OnPreparedListener listener) {
        mOnPreparedListener = listener;
    }

    public void setOnShowUIListener(OnShowUIListener listener) {
        mOnShowUIListener = listener;
    }

    public void setOnDecoderChangeListener(OnDecoderTypeChangeListener listener) {
        mOnDecoderTypeChangeListener = listener;
    }

    /**
     * Receives NotificationCenter posts; data must be a HashMap<String, String> with a
     * "notificationName" entry, or the cast or equalsIgnoreCase call throws.
     */
    private class VideoViewObserver implements Observer {

        @Override
        public void update(Observable observable, Object data) {
            HashMap<String, String   > userInfo = (HashMap<String, String>) data;
            String notificationName = userInfo.get("notificationName");
            NLog.i("VideoViewV2", "update : " + notificationName);
            if(notificationName.equalsIgnoreCase(ON_UPATE_HIDE_UI_TIME))
            {
                updateHideUITime();
            }
            else if(notificationName.equalsIgnoreCase(ON_SHOW_LYRICS))
            {

            }
        }

    }
    private VideoViewObserver mObserver;

    /**
     * Creates the render view once per playback. The SurfaceView is created only while the field
     * is null and, like the TextureView, starts with 1x1 layout params until setResizeVideo sizes
     * it; index 0 keeps it beneath the bitmap subtitle and icon layers. Before Honeycomb a
     * SurfaceView needs push buffers for video output.
     */
    public void createSurfaceView() {

        if(mUseSurfaceView) {
            if (mSurfaceView == null) {
                mSurfaceView = new SurfaceView(getContext());
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
                    mSurfaceView.getHolder().setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
                }
                LayoutParams layoutParams = new LayoutParams(1, 1);
                mVideoLayout.addView(mSurfaceView, 0, layoutParams);
            }
        }
        else {

            // The TextureView path keys on mSurface, which is set only once the texture becomes
            // available and is cleared when it is destroyed or in stopPlayback.
            if(mSurface == null) {
                mTextureView = new TextureView(getContext());
                LayoutParams layoutParams = new LayoutParams(1, 1);
                mTextureView.setLayoutParams(layoutParams);
                mVideoLayout.addView(mTextureView, 0);

                mTextureView.setSurfaceTextureListener(new TextureView.SurfaceTextureListener() {

                    @Override
                    public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
                        Log.i(TAG, "onSurfaceTextureSizeChanged " + width + " " + height);
                    }

                    // Returning true lets TextureView release the SurfaceTexture itself.
                    @Override
                    public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
                        Log.i(TAG, "onSurfaceTextureDestroyed");
                        if(mSurface != null) {
                            mSurface.release();
                            mSurface = null;
                        }
                        return true;
                    }

                    @Override
                    public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
                        Log.i(TAG, "onSurfaceTextureAvailable");
                        // The Surface wraps the new SurfaceTexture; it is what mSurface holds for
                        // the player to render into.
                        mSurface = new Surface(surface);
                    }

                    @Override
                    public void onSurfaceTextureUpdated(SurfaceTexture surface) {

                    }
                });
            }
        }

    }

    /**
     * Only the SurfaceView is removed; a TextureView stays in mVideoLayout until stopPlayback.
     */
    public void removeSurfaceView() {

        if(mSurfaceView != null) {
            mVideoLayout.removeView(mSurfaceView);
            mSurfaceView = null;
        }
    }

    /**
     * Mirroring flips the TextureView with a scale of -1 on the axis; without a TextureView
     * nothing changes and the listener is not called.
     */
    public void setHorizontalMirror(boolean isMirror, boolean fromUser)
    {
        if(mTextureView != null)
        {
            if(isMirror)
                mTextureView.setScaleX(-1.0f);
            else
                mTextureView.setScaleX(1.0f);

            if(mOnVideoMirrorChangedListener != null)
                mOnVideoMirrorChangedListener.onHorizontalMirrorChanged(this, isMirror, fromUser);
        }
    }

    /**
     * Reads mirroring back from the scale, so it reports false whenever no TextureView exists.
     */
    public boolean isHorizontalMirror()
    {
        if(mTextureView != null)
        {
            return (mTextureView.getScaleX() == -1.0f);
        }
        return false;
    }

    public void setVerticalMirror(boolean isMirror, boolean fromUser)
    {
        if(mTextureView != null)
        {
            if(isMirror)
                mTextureView.setScaleY(-1.0f);
            else
                mTextureView.setScaleY(1.0f);

            if(mOnVideoMirrorChangedListener != null)
                mOnVideoMirrorChangedListener.onVerticalMirrorChanged(this, isMirror, fromUser);
        }
    }

    public boolean isVerticalMirror()
    {
        if(mTextureView != null)
        {
            return (mTextureView.getScaleY() == -1.0f);
        }
        return false;
    }

    /**
     * Null in TextureView mode or after the SurfaceView has been removed.
     */
    public SurfaceHolder getHolder()
    {
        if (mSurfaceView == null)
            return null;

        return mSurfaceView.getHolder();
    }

    /**
     * Uses the control's current video size; without a control nothing happens. The controller is
     * told the stored mode afterwards so its toggle icon stays in step.
     */
    public void setScalingMode(int scalingMode) {
        if(mMediaPlayerControl == null)
            return;
        setScalingMode(scalingMode, mMediaPlayerControl.getVideoWidth(), mMediaPlayerControl.getVideoHeight(), false);
        if(mMediaController != null) {
            mMediaController.onScalingModeChanged(getScalingMode());
        }
    }

    /**
     * Computes a frame size from the view size and video size and hands it to setResizeVideo.
     * Modes are 1 fit, 2 fit with cropping and 3 fill; nothing happens without a control. The
     * chosen mode is stored even when isHandling skips the resize.
     */
    public void setScalingMode(int scalingMode, double videoWidth, double videoHeight, boolean isHandling) {
        if(mMediaPlayerControl == null)
            return;
        // The override keeps the larger video dimension and derives the other: with 4:3 set, a
        // 1920x1080 video becomes 1920x1440, and a 1080x1920 one becomes 2560x1920.
        if(mAspectRatioWidth > 0 && mAspectRatioHeight > 0)
        {
            if(videoWidth < videoHeight)
                videoWidth = videoHeight * mAspectRatioWidth / mAspectRatioHeight;
            else
                videoHeight = videoWidth * mAspectRatioHeight / mAspectRatioWidth;
        }

        // Zero sizes become 1 to avoid dividing by zero; 0x0 therefore gives a ratio of 1.0.
        if(videoWidth == 0)
            videoWidth = 1;

        if(videoHeight == 0)
            videoHeight = 1;

        // Before the first layout the view measures 0x0, which yields a 0x0 frame; onSizeChanged
        // calls recalcLayout again once real sizes exist.
        double displayHeight = this.getHeight();
        double displayWidth  = this.getWidth();

        double videoAspectRatio = videoWidth / videoHeight;

        double windowAspectRatio = displayWidth / displayHeight;


        int frameWidth = 0;
        int frameHeight = 0;

        // Any mode outside 1 to 3 leaves the frame at 0x0, so setResizeVideo shrinks the video
        // frame to nothing.
        switch (scalingMode) {
            case 1:
                // Fit: the axis where the video is relatively larger is matched. A 1920x1080 view
                // (1.78) with a 1440x1080 video (1.33) gives 1440x1080 with side bars.
                if (windowAspectRatio > videoAspectRatio) {

                    frameHeight = (int) displayHeight;
                    frameWidth = (int) (frameHeight * videoAspectRatio);

                } else {

                    frameWidth = (int) displayWidth;
                    frameHeight = (int) (frameWidth / videoAspectRatio);
                }
                NLog.i(TAG, "setScalingMode VIDEO_SCALING_MODE_SCALE_TO_FIT : " + frameWidth + " " + frameHeight + " video : " + videoWidth + " " + videoHeight);
                break;
            case 2:
                // Crop: the opposite comparison makes the frame cover the view and overflow one
                // axis. The same view and video give 1920x1440, which setResizeVideo centres with
                // -180 top and bottom margins.
                if (windowAspectRatio < videoAspectRatio) {

                    frameHeight = (int) displayHeight;
                    frameWidth = (int) (frameHeight * videoAspectRatio);

                } else {

                    frameWidth = (int) displayWidth;
                    frameHeight = (int) (frameWidth / videoAspectRatio);
                }
                NLog.i(TAG, "setScalingMode VIDEO_SCALING_MODE_SCALE_TO_FIT_WITH_CROPPING : " + frameWidth + " " + frameHeight + " video : " + videoWidth + " " + videoHeight);
                break;

            case 3:
                // Fill: the frame is exactly the view size, stretching the video if the ratios
                // differ.
                frameHeight = (int) displayHeight;
                frameWidth = (int) displayWidth;
                NLog.i(TAG, "setScalingMode VIDEO_SCALING_MODE_SCALE_TO_FILL : " + frameWidth + " " + frameHeight + " video : " + videoWidth + " " + videoHeight);
                break;
        }

        setResizeVideo(frameWidth, frameHeight, isHandling);

        mScalingMode = scalingMode;
    }

    public int getScalingMode() {
        return mScalingMode;
    }
    /**
     * Centre-scaled icon inside mVideoLayout showing the connected icon for remote decoders or the
     * music icon for audio without a picture; gone for local video.
     */
    private ImageView mDecoderTypeImageView;

    /**
     * Shows a short-lived centred label. Each call cancels any pending removal and schedules a new
     * one 2000 ms later, so repeated calls keep it on screen; after removal the next call builds a
     * new label.
     */
    public void setText(String text) {
        if(mTextDisplay == null) {
            mTextDisplay = new TextView(getContext());
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER);
            mTextDisplay.setTextColor(getContext().getResources().getColor(R.color.menu_text_color));
            mTextDisplay.setBackgroundColor(Color.argb(100, 30, 30, 30));
            mTextDisplay.setPadding(20, 10, 20, 10);
            mTextDisplay.setGravity(Gravity.CENTER_HORIZONTAL);
            addView(mTextDisplay);
            mTextDisplay.setLayoutParams(params);
        }

        mHandler.removeMessages(MSG_DELETE_TEXT_VIEW);
        mTextDisplay.setText(text);
        mHandler.sendEmptyMessageDelayed(MSG_DELETE_TEXT_VIEW, 2000);
    }

    private boolean mUseSurfaceView = true;

    /**
     * Auto-hide task posted by updateHideUITime. If the controller says it cannot hide yet, or the
     * host Activity window lacks focus, it reschedules itself through updateHideUITime instead of
     * hiding.
     */
    private Runnable mUIRunnable = new Runnable() {

        @Override
        public void run() {
            if(mMediaController != null && !mMediaController.isPossibleHideUI())
            {
                updateHideUITime();
                return;
            }
            else
            {
                if (getContext() instanceof Activity && !hasWindowFocus()) {
                    updateHideUITime();
                    return;
                }
            }
            hideUI();
        }
    };

    /**
     * Handler that carries mUIRunnable; handleMessage applies the same postpone-or-hide rule to
     * any message sent to it, and close removes message code 1 before dropping it.
     */
    private Handler mUIHandler = new Handler()
    {
        @Override
        public void handleMessage(Message msg) {
            if(mMediaController != null && !mMediaController.isPossibleHideUI())
            {
                updateHideUITime();
                return;
            }
            else
            {
                if (getContext() instanceof Activity && !hasWindowFocus()) {
                    updateHideUITime();
                    return;
                }
            }
            hideUI();
        }
    };

    /**
     * Texture listener that only captures the Surface; returning false from
     * onSurfaceTextureDestroyed leaves releasing the SurfaceTexture to the code that owns it.
     */
    private TextureView.SurfaceTextureListener mSurfaceTextureListener = new TextureView.SurfaceTextureListener() {

        @Override
        public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
            NLog.i(TAG, "onSurfaceTextureSizeChanged2 ");
        }

        @Override
        public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
            NLog.i(TAG, "onSurfaceTextureDestroyed2 ");
            return false;
        }

        @Override
        public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
            mSurface = new Surface(surface);
            new Rect(0, 0, width, height);
        }

        @Override
        public void onSurfaceTextureUpdated(SurfaceTexture surface) {

        }
    };

    /**
     * Only records the mode; flags and layout are applied when setStatusBarMode, showUI, hideUI or
     * recalcMediaControllerLayout next read mStatusBarMode.
     */
    public void setFullScreenMode(boolean isFullScreenMode) {
        NLog.i(TAG, "setFullScreenMode : " + isFullScreenMode);
        if (isFullScreenMode) {
            mStatusBarMode = STATUS_BAR_MODE_OVERLAY;
        } else {
            mStatusBarMode = STATUS_BAR_MODE_SHOW;
        }
    }

    /**
     * Centres the inner frame with margins since its gravity is left/top. A 1920x1080 view and
     * 1440x1080 frame give left and right 240, top and bottom 0. With integer division a 1081-high
     * view and 1080-high frame give top 0 and bottom 1. With isHandling true nothing is changed.
     */
    protected void setResizeVideo(int width, int height, boolean isHandling) {
        NLog.i(TAG, "setResizeVideo : " + getWidth() + " " + getHeight() +  " " + width + " " + height);


        if (!isHandling)
        {

            LayoutParams layoutParams = (LayoutParams)mVideoLayout.getLayoutParams();
            layoutParams.height = height;
            layoutParams.width = width;
            layoutParams.leftMargin = (getWidth() - layoutParams.width) / 2;
            layoutParams.topMargin = (getHeight() - layoutParams.height) / 2;
            layoutParams.rightMargin = getWidth() - (layoutParams.width + layoutParams.leftMargin);
            layoutParams.bottomMargin = getHeight() - (layoutParams.height + layoutParams.topMargin);


            // The SurfaceView's own params start at 1x1 rather than match-parent, so they are set
            // to the frame size as well.
            if(mSurfaceView != null) {
                mSurfaceView.getLayoutParams().width = width;
                mSurfaceView.getLayoutParams().height = height;

                mSurfaceView.requestLayout();
            }
            mVideoLayout.requestLayout();
        }

    }


    /**
     * Sends the removal message now instead of waiting for the 2000 ms delay; the label disappears
     * when mHandler processes it.
     */
    protected void clearText()
    {
        if(mTextDisplay != null)
        {
            mHandler.removeMessages(MSG_DELETE_TEXT_VIEW);
            mHandler.sendEmptyMessage(MSG_DELETE_TEXT_VIEW);
        }
    }



    protected IMediaController getMediaController()
    {
        return mMediaController;
    }

    private int mStatusBarMode;

    /**
     * A non-zero top of the visible display frame means something covers the top of the window;
     * non-Activity contexts always report false.
     */
    private boolean isStatusBarTop()
    {
        if(getContext() instanceof Activity)
        {
            Rect rect = new Rect();
            ((Activity) getContext()).getWindow().getDecorView().getWindowVisibleDisplayFrame(rect);

            if ( rect.top != 0)
            {
                return true;
            }
        }
        return false;
    }

    /**
     * Latest insets from the apply-insets listener, used from Lollipop on to turn system bar sizes
     * into controller margins.
     */
    private WindowInsets mWindowInsets;

    private void init()
    {

        // The insets listener API starts at API 20. Insets are stored and, while the UI is shown,
        // the controller is re-laid out; they are returned unconsumed so children still receive
        // them.
        if(Build.VERSION.SDK_INT >= 20) {
            setOnApplyWindowInsetsListener(new OnApplyWindowInsetsListener() {

                @Override
                public WindowInsets onApplyWindowInsets(View v, WindowInsets insets) {
                    if (Build.VERSION.SDK_INT >= 20) {
                        NLog.i(TAG, "onApplyWindowInsets : "
                                + insets.getSystemWindowInsetTop() + " "
                                + insets.getSystemWindowInsetLeft() + " "
                                + insets.getSystemWindowInsetRight() + " "
                                + insets.getSystemWindowInsetBottom());


                        mWindowInsets = insets;

                        if (mIsShowUI) {
                            recalcMediaControllerLayout(false);
                        }
                    }
                    return insets;
                }
        });
        }


        // Black shows around a letterboxed or pillarboxed frame.
        setBackgroundColor(Color.BLACK);
        mSubtitleLayerType = SUBTITLE_LAYER_TYPE_TEXTVIEW;

        // Registered here so posts of ON_UPATE_HIDE_UI_TIME restart the auto-hide countdown; close
        // removes the observer again.
        mObserver = new VideoViewObserver();
        NotificationCenter.defaultCenter().addObserver(ON_UPATE_HIDE_UI_TIME, mObserver);
        mIsShowUI = true;
        mIsSeekable = true;
        mPlaybackRate = 1.0;

        // The second gravity assignment wins; left/top is what setResizeVideo assumes, since it
        // computes margins from the top-left corner.
        mVideoLayout = new FrameLayout(getContext());
        LayoutParams videoLayoutParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        videoLayoutParams.gravity = Gravity.CENTER;
        videoLayoutParams.gravity = Gravity.LEFT|Gravity.TOP;
        mVideoLayout.setLayoutParams(videoLayoutParams);
        addView(mVideoLayout);

        mTextPlayTime = new TextView(getContext());
        mTextPlayTime.setTextColor(Color.WHITE);
        mTextPlayTime.setTextSize(Util.spToPixel(getContext(), 7));
        mTextPlayTime.setShadowLayer(0.01f, -2, +2, Color.BLACK);
        FrameLayout.LayoutParams textLayoutParams = new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        textLayoutParams.gravity = Gravity.RIGHT | Gravity.TOP;
        textLayoutParams.topMargin = Util.dpToPixel(getContext(), 5);
        textLayoutParams.rightMargin = Util.dpToPixel(getContext(), 5);
        mTextPlayTime.setText("--:--/--:--");
        mTextPlayTime.setLayoutParams(textLayoutParams);
        addView(mTextPlayTime);
        mTextPlayTime.setVisibility(View.GONE);

        mTextSystemTime = new TextView(getContext());
        mTextSystemTime.setTextColor(Color.WHITE);
        mTextSystemTime.setTextSize(Util.spToPixel(getContext(), 7));
        mTextSystemTime.setShadowLayer(0.01f, -2, +2, Color.BLACK);
        FrameLayout.LayoutParams systemTextLayoutParams = new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        systemTextLayoutParams.gravity = Gravity.LEFT | Gravity.TOP;
        systemTextLayoutParams.topMargin = Util.dpToPixel(getContext(), 5);
        systemTextLayoutParams.rightMargin = Util.dpToPixel(getContext(), 5);
        mTextSystemTime.setText("--:--/--:--");
        mTextSystemTime.setLayoutParams(systemTextLayoutParams);
        addView(mTextSystemTime);
        mTextSystemTime.setVisibility(View.GONE);

        // Added to mVideoLayout before the icon view, so the icon draws above the bitmap
        // subtitles; both are match-parent and follow the video frame.
        mBitmapSubtiteView = new BitmapSubtitleView(getContext());
        mBitmapSubtiteView.setLayoutParams(new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        mVideoLayout.addView(mBitmapSubtiteView);

        mDecoderTypeImageView = new ImageView(getContext());
        mDecoderTypeImageView.setScaleType(ImageView.ScaleType.CENTER);
        mDecoderTypeImageView.setLayoutParams(new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        mVideoLayout.addView(mDecoderTypeImageView);


        // Lyrics setup runs inside a try so an exception here is only printed and the subtitle
        // layer, spinner and gestures below are still set up.
        try {
            mTextLyrics = new NTextView(getContext());

            mTextLyrics.setGravity(Gravity.CENTER);
            mTextLyrics.setTextColor(Color.WHITE);
            mTextLyrics.setBackgroundColor(Color.argb(125, 0, 0, 0));
            mTextLyrics.setMovementMethod(new ScrollingMovementMethod());
            mTextLyrics.setLayoutParams(new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER));
            addView(mTextLyrics);

            // Keeps the plain scrolling method so the dispatch listener can put it back after
            // removing it for short lyrics.
            mMovementMethod = mTextLyrics.getMovementMethod();

            // Gesture detector for the lyrics view: a confirmed single tap toggles the controller
            // overlay.
            final GestureDetector gestureDetector = new GestureDetector(getContext(), new GestureDetector.SimpleOnGestureListener()  {
                @Override
                public void onLongPress(MotionEvent e) {
                    NLog.i(TAG, "onLongPress");

                }

                @Override
                public boolean onSingleTapConfirmed(MotionEvent e) {
                    NLog.i(TAG, "onSingleTapConfirmed");
                    if(mIsShowUI)
                        hideUI();
                    else
                        showUI();
                    return true;
                }

            });


            // Tracks two-finger pinches on the lyrics. Every down event resets mOldDistance to 0
            // so reiszeSubtitle takes a new baseline on the next move; a pointer count other than
            // 2 does not start a pinch. It returns false and never consumes the event.
            final OnTouchListener onTouchListener = new OnTouchListener() {
                private boolean isMultiTouch = false;
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    switch (event.getAction() & MotionEvent.ACTION_MASK) {
                        case MotionEvent.ACTION_DOWN:
                        case MotionEvent.ACTION_POINTER_DOWN:
                            isMultiTouch = false;
                            mOldDistance = 0;

                            if (event.getPointerCount() == 2) {
                                isMultiTouch = true;
                            }
                            break;
                        case MotionEvent.ACTION_MOVE:
                            if (event.getPointerCount() == 2 && isMultiTouch) {
                                reiszeSubtitle(event.getX(0), event.getY(0), event.getX(1), event.getY(1));
                            }
                            break;
                        case MotionEvent.ACTION_UP:
                        case MotionEvent.ACTION_POINTER_UP:
                            isMultiTouch = false;
                            break;
                    }
                    return false;
                }
            };

            // Decides who handles a touch on the lyrics. While the UI is shown it returns false.
            // Otherwise lyrics shorter than this view lose scrolling and the event goes to this
            // view's onTouchEvent (long press and drill mode), while taller lyrics get tap
            // handling and scrolling back. Both branches set mIsLyricsFlag to true, so the event
            // is consumed.
            mTextLyrics.setOnDispathTouchEventListener(new NTextView.OnDispathTouchEventListener() {

                @Override
                public boolean dispatchTouchEvent(MotionEvent event) {

                    if (mIsShowUI) {
                        return false;
                    }

                    onTouchListener.onTouch(mTextLyrics, event);

                    if(mTextLyrics.getHeight() < getHeight())
                    {
                        mTextLyrics.setMovementMethod(null);
                        onTouchEvent(event);
                        mIsLyricsFlag = true;
                    }
                    else
                    {
                        gestureDetector.onTouchEvent(event);
                        mTextLyrics.setMovementMethod(mMovementMethod);
                        mIsLyricsFlag = true;
                    }


                    return mIsLyricsFlag;
                }
            });

            // Scrolling method that refuses scroll gestures while the UI is shown; the tall-lyrics
            // branch above later swaps in mMovementMethod, the plain method captured earlier.
            class CusScrollMovement extends ScrollingMovementMethod {
                @Override
                public boolean onTouchEvent(TextView widget, Spannable buffer, MotionEvent event) {
                    if(mIsShowUI)
                        return false;
                    else
                        return super.onTouchEvent(widget, buffer, event);
                }
            }


            mTextLyrics.setMovementMethod(new CusScrollMovement());
        } catch (Exception e) {
            e.printStackTrace();
        }


        // mSubtitleLayerType was just set to the text type, and every branch here builds a
        // SubtitleTextLayout; setSubtitleLayoutType can switch to the web layout later.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB && mSubtitleLayerType != SUBTITLE_LAYER_TYPE_TEXTVIEW) {
            if (android.os.Build.MODEL.equalsIgnoreCase("LG-SU640") && android.os.Build.VERSION.SDK_INT <= android.os.Build.VERSION_CODES.JELLY_BEAN) {
                mSubtitleView = new SubtitleTextLayout(getContext());
            } else {
                mSubtitleView = new SubtitleTextLayout(getContext());
            }
        }
        else {
            mSubtitleView = new SubtitleTextLayout(getContext());
        }

        // Output setting 0 puts subtitles on this view so they can use the whole screen, including
        // bars; any other value puts them in mVideoLayout, bound to the video frame.
        if(DataManager.getInstance(getContext()).getOutputSubtitle() == 0) {
            addView(mSubtitleView, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        } else {
            mVideoLayout.addView(mSubtitleView, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        }
        // Stays hidden until onTimedText shows it; listeners must be attached to every subtitle
        // view, which is why setSubtitleLayoutType calls setSubtitleViewListeners as well.
        mSubtitleView.setVisibility(View.GONE);
        setSubtitleViewListeners();

        // Centred spinner shown while opening or buffering and hidden on open, authorization or
        // buffering end.
        mProgressBar = new ProgressBar(getContext(), null, android.R.attr.progressBarStyle );

        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        params.gravity = Gravity.CENTER;
        mProgressBar.setLayoutParams(params);


        mProgressBar.setVisibility(View.GONE);
        addView(mProgressBar);


        // System UI changes are watched only where isAvailableNavigationBar is true, that is above
        // API 16.
        if(isAvailableNavigationBar())
        {
            setOnSystemUiVisibilityChangeListener(new OnSystemUiVisibilityChangeListener() {

                @Override
                public void onSystemUiVisibilityChange(final int visibility) {

                    if (!(getContext() instanceof Activity))
                        return;
                    View decorView = ((Activity) getContext()).getWindow().getDecorView();
                    Rect r = new Rect();
                    decorView.getWindowVisibleDisplayFrame(r);
                    NLog.i(TAG, "onSystemUiVisibilityChange1 noHandler (" + visibility + ") : " + r + " " + getNavigationBarHeight(getContext()));

                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            View decorView = ((Activity) getContext()).getWindow().getDecorView();
                            Rect r = new Rect();
                            decorView.getWindowVisibleDisplayFrame(r);
                            NLog.i(TAG, "onSystemUiVisibilityChangeHandler (" + visibility + ") : " + r + " " + getNavigationBarHeight(getContext()));
                        }
                    });

                    // When the fullscreen flag is no longer set the bars are back, so the
                    // controller is re-laid out and shown, listeners told and auto-hide restarted.
                    // Before KitKat this is deferred 500 ms.
                    if( (visibility & 0) == 0
                            && (visibility & SYSTEM_UI_FLAG_FULLSCREEN) == 0)
                    {
                        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
                            mHandler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    recalcMediaControllerLayout(false);
                                    if(mMediaController != null)
                                        mMediaController.show();

                                    if(mOnShowUIListener != null)
                                        mOnShowUIListener.onShowUI();

                                    updateHideUITime();
                                    mIsShowUI = true;
                                }
                            }, 500);
                        } else {
                            recalcMediaControllerLayout(false);
                            if(mMediaController != null)
                                mMediaController.show();

                            if(mOnShowUIListener != null)
                                mOnShowUIListener.onShowUI();

                            updateHideUITime();
                            mIsShowUI = true;
                        }
                    }
                    else
                    {
                        // When the bars are hidden and the controller is locked, layout is
                        // recalculated through a posted recalcLayout(true).
                        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT ? (visibility & SYSTEM_UI_FLAG_FULLSCREEN) == SYSTEM_UI_FLAG_FULLSCREEN : (visibility & 2) == 2)
                        {
                            NLog.i(TAG, "SYSTEM_UI_FLAG_HIDE_NAVIGATION ");
                            if(mStatusBarMode == STATUS_BAR_MODE_OVERLAY || mStatusBarMode == STATUS_BAR_MODE_SHOW) {
                                if(getContext() instanceof Activity) {
                                }
                            }

                            if(getMediaController() != null && getMediaController().isLockUI())
                                recalcLayout(true);
                        }
                    }
                }
            });
        }

        // Main gesture detector, fed from onTouchEvent; it forwards to the public onDown,
        // onSingleTapConfirmed, onDoubleTap and onLongPress hooks so subclasses can override them.
        mGestureDetector = new GestureDetector(getContext(), new GestureDetector.SimpleOnGestureListener()
        {

            @Override
            public boolean onDown(MotionEvent e) {
                return VideoViewV2.this.onDown(e);
            }

            @Override
            public boolean onSingleTapConfirmed(MotionEvent e) {
                return VideoViewV2.this.onSingleTapConfirmed(e);
            }

            @Override
            public boolean onDoubleTap(MotionEvent e) {
                return VideoViewV2.this.onDoubleTap(e);
            }

            @Override
            public void onLongPress(MotionEvent e) {
                VideoViewV2.this.onLongPress(e);
            }

        });

        if(mOrientationEventListener != null && mOrientationEventListener.canDetectOrientation())
            mOrientationEventListener.enable();

        // Applies the saved status bar mode, which also runs recalcLayout and showUI, so the view
        // starts with the UI shown.
        setStatusBarMode(SettingManager.getStatusBarMode(getContext()));
        NLog.i(TAG, "init");

    }

    /**
     * Applies a status bar mode to the window. GONE adds fullscreen and no-limits flags. OVERLAY
     * adds them only where no navigation bar is available, as elsewhere showUI and hideUI handle
     * it through system UI flags. SHOW clears fullscreen and resets system UI visibility. All
     * modes end with recalcLayout and showUI.
     */
    public void setStatusBarMode(int statusBarMode) {
        mStatusBarMode = statusBarMode;

        switch (mStatusBarMode) {
            case STATUS_BAR_MODE_GONE:
                if(getContext() instanceof Activity)
                    ((Activity) getContext()).getWindow().addFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
                if(getContext() instanceof Activity)
                    ((Activity) getContext()).getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);

                break;
            case STATUS_BAR_MODE_OVERLAY:

                if (getContext() instanceof Activity && !isAvailableNavigationBar()) {
                    ((Activity) getContext()).getWindow().addFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
                    ((Activity) getContext()).getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);


                }

                break;
            case STATUS_BAR_MODE_SHOW:
                if (getContext() instanceof Activity) {
                    ((Activity) getContext()).getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
                }

                if(isAvailableNavigationBar())
                {
                    setSystemUiVisibility(0);
                }

                break;

        }

        recalcLayout(false);
        showUI();
    }

    public int getStatusBarMode() {
        return mStatusBarMode;
    }

    /**
     * Looks up the platform's status bar height by resource name; 0 when the resource does not
     * exist. getNavigationBarHeight works the same way.
     */
    public static int getStatusBarHeight(Context ctx) {
        int result = 0;
        Resources res = ctx.getResources();

        int resourceId = res.getIdentifier("status_bar_height", "dimen", "android");
        if (resourceId > 0) {
            return res.getDimensionPixelSize(resourceId);
        }
        return result;
    }

    public static int getNavigationBarHeight(Context ctx) {
        int result = 0;
        Resources res = ctx.getResources();

        int resourceId = res.getIdentifier("navigation_bar_height", "dimen", "android");
        if (resourceId > 0) {
            return res.getDimensionPixelSize(resourceId);
        }
        return result;
    }

    /**
     * Stores the override and rescales with the current mode; the listener is called only when
     * fakeNotify is true. Passing 0 for either value turns the override off.
     */
    public void setAspectRatio(double aspectRatioWidth, double aspectRatioHeight, boolean fakeNotify) {
        mAspectRatioWidth = aspectRatioWidth;
        mAspectRatioHeight = aspectRatioHeight;

        if(fakeNotify) {
            if(mOnAspectRatioChagnedListener != null)
                mOnAspectRatioChagnedListener.onAspectRatioChanged(this, aspectRatioWidth, aspectRatioHeight);
        }

        setScalingMode(getScalingMode());
    }

    /**
     * Same as the three-argument form except the listener is always notified.
     */
    public void setAspectRatio(double aspectRatioWidth, double aspectRatioHeight) {
        mAspectRatioWidth = aspectRatioWidth;
        mAspectRatioHeight = aspectRatioHeight;

        if(mOnAspectRatioChagnedListener != null) {
            mOnAspectRatioChagnedListener.onAspectRatioChanged(this, aspectRatioWidth, aspectRatioHeight);
        }

        setScalingMode(getScalingMode());
    }

    public double getAspectRatioHeight() {
        return mAspectRatioHeight;
    }

    public double getAspectRatioWidth() {
        return mAspectRatioWidth;
    }

    /**
     * Shows the controller overlay. Clocks are hidden while it shows. If the controller is locked
     * the system UI flags are left alone. GONE lays content out under the bars without hiding
     * them, leaving out the hide-navigation layout flag on pre-KitKat tablets. OVERLAY clears the
     * window fullscreen flag so the status bar appears over content. The auto-hide countdown
     * restarts at the end.
     */
    public void showUI()
    {
        mTextPlayTime.setVisibility(View.GONE);
        mTextSystemTime.setVisibility(View.GONE);

        boolean isAvailableNavigationBar = isAvailableNavigationBar();
        if(getMediaController() == null || !getMediaController().isLockUI()) {
            switch (mStatusBarMode) {
                case STATUS_BAR_MODE_GONE:
                    if (isAvailableNavigationBar)
                    {
                        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT && Util.isTabletDevice(getContext()))
                        {
                            setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
                        }
                        else
                        {

                            setSystemUiVisibility(
                                            View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                                            | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                                            | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
                        }
                    }
                    break;
                case STATUS_BAR_MODE_OVERLAY:
                    if (getContext() instanceof Activity) {
                        ((Activity) getContext()).getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
                    }

                    if (isAvailableNavigationBar) {
                        setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
                    }
                    break;
            }
        }
        if (mMediaController != null)
            mMediaController.show();

        mIsShowUI = true;
        if(mOnShowUIListener != null)
            mOnShowUIListener.onShowUI();

        SurfaceView surfaceView = mSurfaceView;
        updateHideUITime();
    }

    
    
    /**
     * Builds "now/end" in HH:mm:ss. The end is now plus remaining time divided by rate, treated as
     * milliseconds: duration 600000, position 240000 and rate 2.0 give now plus 180000 ms, three
     * minutes. The text is empty unless the media is open with a positive duration.
     */
    private Runnable mSystemTimerRunnable = new Runnable() {
		
		@Override
		public void run() {
			
			if(getOpenState() == MediaPlayer.MEDIA_INFO_OPENSTATE_OPENED && getDuration() > 0) {
				Date date = new Date(System.currentTimeMillis());
			
	
				SimpleDateFormat sdf = new SimpleDateFormat("HH:mm:ss");
			    String startDateTime = sdf.format(date);
			    
			    Date date2 = new Date(System.currentTimeMillis() + (long)((getDuration() - getCurrentPosition()) / getPlaybackRate()));
			    sdf = new SimpleDateFormat("HH:mm:ss");
			    String endDateTime = sdf.format(date2);

                String strTime = startDateTime + "/" + endDateTime;

                mTextSystemTime.setText(strTime);
			} else {
                mTextSystemTime.setText("");
            }
		}
	};
	
	/**
	 * Shows position/duration using Util.timeToPlayerString; with no positive duration the label
	 * is emptied.
	 */
	private Runnable mTimerRunnable = new Runnable() {
		
		@Override
		public void run() {
			if(getDuration() > 0) {
				String strTime = String.format("%s/%s", Util.timeToPlayerString(getCurrentPosition()), Util.timeToPlayerString(getDuration()));
				mTextPlayTime.setText(strTime);
			}
			else
				mTextPlayTime.setText("");
		}
	};
	
	/**
	 * Created without a Looper argument, so they post to the thread that built the view, normally
	 * the main thread; the Timer threads rely on that to update labels.
	 */
	private Handler mTimerHandler = new Handler();
	private Handler mSystemTimerHandler = new Handler();
	
	/**
	 * Only one play-time timer runs, as any previous one is stopped first. Each tick removes a
	 * still-pending runnable before posting, so a busy UI thread gets at most one queued update
	 * rather than a backlog.
	 */
	protected void startTimer() {
		stopTimer();
		mTimer = new Timer();
    	mTimer.schedule(new TimerTask() {
			
			@Override
			public void run() {
				mTimerHandler.removeCallbacks(mTimerRunnable);
				mTimerHandler.post(mTimerRunnable);
			}
		}, 0, 100);
	}
	
	/**
	 * Besides cancelling the timer, the pending runnable is removed so no label update lands after
	 * stopping.
	 */
	protected void stopTimer() {
		if(mTimer != null)
		{
			mTimer.purge();
			mTimer.cancel();
			mTimer = null;
			
			mTimerHandler.removeCallbacks(mTimerRunnable);
		}
		
		
	}
	
	/**
	 * Same pattern as startTimer with a one-second period, since the clock shows whole seconds.
	 */
	protected void startSystemTimer() {
        stopSystemTimer();
        mSystemTimer = new Timer();
        mSystemTimer.schedule(new TimerTask() {

            @Override
            public void run() {
                mSystemTimerHandler.removeCallbacks(mSystemTimerRunnable);
                mSystemTimerHandler.post(mSystemTimerRunnable);
            }
        }, 0, 1000);
	}
	
	protected void stopSystemTimer() {
	    if(mSystemTimer != null)
	    {
	        mSystemTimer.purge();
	        mSystemTimer.cancel();
	        mSystemTimer = null;

	        mSystemTimerHandler.removeCallbacks(mSystemTimerRunnable);
	    }
	}
	
	

    /**
     * Hides the controller overlay. If the controller has a child view open, only that child is
     * closed and the overlay stays. The focused child is recorded with findFocus winning over
     * getFocusedChild, auto-hide is cancelled, clock labels follow their flags, and in GONE or
     * OVERLAY mode the system bars are hidden.
     */
    public void hideUI()
    {

        if(mMediaController != null && mMediaController.isShowChildeView()) {
            mMediaController.hideChildeView();
            return;
        }

        View focusedView = mMediaController != null ? mMediaController.getFocusedChild() : null;
        if(focusedView != null) {
            NLog.i(TAG, "" + focusedView.getId());
            mLastFocusChildView = focusedView;
        }

        View findFocusedView = mMediaController != null ? mMediaController.findFocus() : null;
        if(findFocusedView != null) {
            NLog.i(TAG, "" + findFocusedView.getId());
            mLastFocusChildView = findFocusedView;

        }
        
        Log.e(TAG, "hideUI");

        if(mUIHandler != null && getContext().getResources().getInteger(R.integer.mc_ui_hide_time) != 0)
            mUIHandler.removeCallbacks(mUIRunnable);


        if(mIsShowTextPlayTime) {
            mTextPlayTime.setVisibility(View.VISIBLE);
        }
        else
            mTextPlayTime.setVisibility(View.GONE);

        if(mIsShowSystemTime) {
            mTextSystemTime.setVisibility(View.VISIBLE);
        }
        else
            mTextSystemTime.setVisibility(View.GONE);

        if(mMediaController != null)
            mMediaController.hide();
        mIsShowUI = false;

        if(mOnShowUIListener != null)
            mOnShowUIListener.onHideUI();

        if(mStatusBarMode == STATUS_BAR_MODE_GONE || mStatusBarMode == STATUS_BAR_MODE_OVERLAY) {

            // The else belongs to the tablet check; without a navigation bar (API 16 and below) no
            // flags are set. Pre-KitKat tablets only go fullscreen, others also hide navigation in
            // immersive mode, made sticky above KitKat.
            if(isAvailableNavigationBar() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH)
                if(Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT && Util.isTabletDevice(getContext()))
                    setSystemUiVisibility( View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                                            | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                                            | View.SYSTEM_UI_FLAG_FULLSCREEN);
                else {

                    setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                            | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                            | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                            // Hide the nav bar and status bar
                            | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                            | View.SYSTEM_UI_FLAG_FULLSCREEN
                            | View.SYSTEM_UI_FLAG_IMMERSIVE
                            | (Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT ? View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY : 0));
                }
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasWindowFocus) {
        super.onWindowFocusChanged(hasWindowFocus);
        NLog.i(TAG, "onWindowFocusChanged " + hasWindowFocus);
    }
    
    public boolean isShowUI(){
    	return mIsShowUI;
    }

	/**
	 * Main-thread handler for the text-removal message and posted work such as deferred layout
	 * passes; stopPlayback and close clear everything queued on it.
	 */
	private Handler mHandler = new Handler() {
    	@Override
		public void handleMessage(Message msg) {
    		if(MSG_DELETE_TEXT_VIEW == msg.what) {
    			if(mTextDisplay != null) {
    		    	removeView(mTextDisplay);
    		    	mTextDisplay = null;
    			}
    	
    		}
    	}
    };
    
    private volatile boolean isThreadExit = false;
    private Bitmap bitmap = null;
 
    public  Bitmap capture() 
    {
        isThreadExit =false;
    	new Thread() {
                    
                        public void run() {
                                if(mSurfaceView!=null)
                                {
                                        bitmap = Bitmap.createBitmap(getWidth(), getHeight(), Bitmap.Config.ARGB_8888);
                                        Canvas c = new Canvas(bitmap);
                                        Canvas lockCanvas = mSurfaceView.getHolder().lockCanvas();
                                        mSurfaceView.draw(c);
                                        if(lockCanvas != null)
                                        	mSurfaceView.getHolder().unlockCanvasAndPost(lockCanvas);
          
                                }
                                isThreadExit = true;
                        }

                }.start();
    	while(!isThreadExit);
    	return bitmap;
    }

    public void resume() {

	}

	public void suspend() {

	}

    /**
     * Pinch state for lyrics: mOldDistance is the finger spacing at gesture start (0 means no
     * baseline yet), mOldFontSize the size then, and mFontSize the lyrics size as a fraction of
     * view width, 0.035 by default.
     */
    private double mOldDistance = 0.0;
    private double mOldFontSize;
    private double mFontSize = 0.035;

    /**
     * Controller lifecycle hooks; onResume also runs recalcLayout synchronously so the controller
     * and video frame match the current view size.
     */
    public void onPause() {
        NLog.i(TAG, "onPause");

        if(mMediaController != null) {
            mMediaController.onPause();
        }
    }

    public void onResume() {
        NLog.i(TAG, "onResume");
        if(mMediaController != null) {
            mMediaController.onResume();
        }

        recalcLayout(false);
    }

    private boolean mIsShowTextPlayTime = false;
    private boolean mIsShowSystemTime = false;
    /**
     * The label's visibility is changed now only while the UI is hidden; otherwise the next hideUI
     * applies the flag. Its text comes from mTimer, which runs while playing.
     */
    public void showPlayTime(boolean isShow)
    {
        mIsShowTextPlayTime = isShow;

        if(!mIsShowUI) {
            if (mIsShowTextPlayTime) {
                mTextPlayTime.setVisibility(View.VISIBLE);
            } else {
                mTextPlayTime.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Turning it on starts the one-second timer and shows the label if the UI is hidden; turning
     * it off only stops the timer, and the label's visibility follows the next showUI or hideUI.
     */
    public void setShowSystemTime(boolean isShow) {
        mIsShowSystemTime = isShow;

        if(mIsShowSystemTime) {
            if (!mIsShowUI) {
                mTextSystemTime.setVisibility(View.VISIBLE);
            }
            startSystemTimer();
        } else {
            stopSystemTimer();
        }
    }

    /**
     * A-B repeat calls go to mAbRepeatControl, not to the player control; the getters return -1
     * positions and false when none is set.
     */
    public void setABRepeatMode(int mode) {
        if(mAbRepeatControl != null) {
            mAbRepeatControl.setABRepeatMode(mode);
        }
    }

    public void setABRepeatStartPosition(double position) {
        if(mAbRepeatControl != null) {
            mAbRepeatControl.setABRepeatStartPosition(position);
        }
    }

    public void setABRepeatEndPostion(double position) {
        if(mAbRepeatControl != null) {
            mAbRepeatControl.setABRepeatEndPostion(position);
        }
    }

    public double getABRepeatStartPosition() {
        if(mAbRepeatControl != null) {
            return mAbRepeatControl.getABRepeatStartPosition();
        } else {
            return -1;
        }

    }

    public double getABRepeatEndPosition() {
        if(mAbRepeatControl != null) {
            return mAbRepeatControl.getABRepeatEndPosition();
        } else {
            return -1;
        }
    }

    public boolean isABRepeatMode() {
        if(mAbRepeatControl != null) {
            return mAbRepeatControl.isABRepeatMode();
        } else {
            return false;
        }
    }

    public void setOnABRepeatListener(MediaPlayer.OnABRepeatListener listener) {
        if(mAbRepeatControl != null) {
            mAbRepeatControl.setOnABRepeatListener(listener);
        }
    }

    public MediaPlayer.ABRepeatInfo getCurABRepeatInfo() {
        if(mAbRepeatControl != null) {
            return mAbRepeatControl.getCurABRepeatInfo();
        }

        return null;
    }

    /**
     * Hardware decoding calls go to mHardwareDecoderControl and report false or do nothing when
     * none is set.
     */
    public boolean isHardwareVideoDecodingAvailable() {
        if(mHardwareDecoderControl != null) {
            return mHardwareDecoderControl.isHardwareVideoDecodingAvailable();
        } else {
            return false;
        }
    }
    public boolean isHardwareVideoDecodingEnabled() {
        if(mHardwareDecoderControl != null) {
            return mHardwareDecoderControl.isHardwareVideoDecodingEnabled();
        } else {
            return false;
        }
    }

    public void setHardwareVideoDecodingEnabled(boolean enabled) {
        if(mHardwareDecoderControl != null) {
            mHardwareDecoderControl.setHardwareVideoDecodingEnabled(enabled);
        }
    }

    public boolean getHardwareCodecEnabled(String codecName) {
        if(mHardwareDecoderControl != null) {
            return mHardwareDecoderControl.getHardwareCodecEnabled(codecName);
        } else {
            return false;
        }
    }

    public void setHardwareCodecEnabled(String codecName, boolean enabled) {
        if(mHardwareDecoderControl != null) {
            mHardwareDecoderControl.setHardwareCodecEnabled(codecName, enabled);
        }
    }

    /**
     * Jelly Bean is API 16, so this is true from API 17 on; it selects system UI flag handling
     * over plain window flags.
     */
    protected boolean isAvailableNavigationBar() {
        return Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN;
    }



    /**
     * Before Lollipop the layout is recalculated at once; from Lollipop on it is posted to
     * mHandler so it runs after the current layout pass.
     */
    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);

        NLog.i(TAG, "onSizeChanged " + w + " " + h);

        if (getContext() instanceof Activity)
        {
            View decorView = ((Activity) getContext()).getWindow().getDecorView();
            int width = decorView.getWidth();
            int height = decorView.getHeight();

            NLog.i(TAG, "onSizeChanged2 " + decorView.getWidth() + " " + decorView.getHeight());
        }


        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP ) {
            recalcLayout(false);
        } else {
            recalcLayout(true);
        }

    }

    private boolean mIsMultiWindowMode = false;
    private boolean mIsLyricsFlag = false;
    /**
     * 1 is fit mode; toggleScreen cycles 2, 1 and 3.
     */
    private int mScalingMode = 1;
    private MovementMethod mMovementMethod = null;

    /**
     * Read only by the pre-Lollipop OVERLAY path in recalcMediaControllerLayout, where it makes
     * the controller cover the whole view.
     */
    public void setMultiWindowMode(boolean isInMulitWindowMode) {
        mIsMultiWindowMode = isInMulitWindowMode;
    }
    /**
     * Sizes the controller overlay to avoid the system bars. Before Lollipop it uses explicit
     * pixel sizes; from Lollipop on it matches the parent and uses window insets as margins.
     */
    private void recalcMediaControllerLayout(boolean isHandling)
    {
        if(mMediaController != null) {
            if(Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                LayoutParams params = (LayoutParams) mMediaController.getLayoutParams();
                if (params != null) {

                    // The controller starts at this view's full size; only OVERLAY mode shrinks it
                    // below.
                    params.width = getWidth();
                    params.height = getHeight();

                    if(mStatusBarMode == STATUS_BAR_MODE_OVERLAY || mStatusBarMode == STATUS_BAR_MODE_SHOW)
                        if (getContext() instanceof Activity) {
                            ((Activity) getContext()).getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
                        }


                    if (mStatusBarMode == STATUS_BAR_MODE_OVERLAY) {
                        if (getContext() instanceof Activity) {
                            // With a navigation bar the visible display frame gives the area not
                            // covered by bars. Without one the status bar height is subtracted: a
                            // 1280x800 view with a 50 px bar gives top margin 50 and height 750.
                            if (isAvailableNavigationBar()) {

                                View decorView = ((Activity) getContext()).getWindow().getDecorView();
                                Rect r = new Rect();
                                decorView.getWindowVisibleDisplayFrame(r);
                                params.width = r.width();
                                params.height = r.height();
                                params.leftMargin = r.left;
                                params.topMargin = r.top;

                                if(mIsMultiWindowMode)
                                {
                                    params.topMargin = 0;
                                    params.leftMargin = 0;
                                    params.width = getWidth();
                                    params.height = getHeight();
                                }
                            } else {
                                params.topMargin = getStatusBarHeight(getContext());
                                params.height -= getStatusBarHeight(getContext());
                            }
                        }


                        if (Build.VERSION.SDK_INT > 24 && getContext() instanceof Activity && ((Activity) getContext()).isInMultiWindowMode()) {
                            params.leftMargin = 0;
                        }
                    }


                    if (mMediaController != null) {
                        mMediaController.setLayoutParams(params);
                    }
                }


            }
            else {
                LayoutParams params = (LayoutParams) mMediaController.getLayoutParams();
                if (params != null)
                {
                    // Match-parent plus margins; without stored insets the existing margins are
                    // kept.
                    params.width = LayoutParams.MATCH_PARENT;
                    params.height = LayoutParams.MATCH_PARENT;

                    if(mWindowInsets != null) {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {

                            // When this view hides the navigation bar only the top inset is kept,
                            // so the controller extends over the navigation area; otherwise all
                            // four insets become margins.
                            if((getSystemUiVisibility() & View.SYSTEM_UI_FLAG_HIDE_NAVIGATION) ==  View.SYSTEM_UI_FLAG_HIDE_NAVIGATION ) {
                                params.leftMargin = 0;
                                params.topMargin = mWindowInsets.getSystemWindowInsetTop();

                                params.rightMargin = 0;
                                params.bottomMargin = 0;
                                NLog.i(TAG, "recalcMediaControllerLayout : HIDE_NAVI");
                            }
                            else
                            {
                                params.leftMargin = mWindowInsets.getSystemWindowInsetLeft();
                                params.rightMargin = mWindowInsets.getSystemWindowInsetRight();
                                params.topMargin = mWindowInsets.getSystemWindowInsetTop();
                                params.bottomMargin = mWindowInsets.getSystemWindowInsetBottom();

                                NLog.i(TAG, "recalcMediaControllerLayout : SHOW_NAVI");
                            }


                        }
                    }

                    mMediaController.setLayoutParams(params);
                    mMediaController.requestLayout();
                }
            }
        }
    }

    /**
     * Re-lays out the controller and rescales the video; isHandling true only defers both to
     * mHandler. The resize still happens, since setScalingMode(int) always passes false.
     */
    public void recalcLayout(final boolean isHandling) {

        if (isHandling) {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    recalcMediaControllerLayout(isHandling);
                    setScalingMode(getScalingMode());
                }
            });
        }
        else {
            recalcMediaControllerLayout(isHandling);
            setScalingMode(getScalingMode());
        }
    }

    public ISubtitleLayout getSubtitleView() {
        return mSubtitleView;
    }

    private int mSubtitleLayerType;
    /**
     * Swaps the subtitle layout type; the same type does nothing. The old view is removed from the
     * parent chosen by the same output setting test used to add it. An unknown type keeps the old
     * view and re-adds it. The new layout starts from its own defaults, so settings given to the
     * old one are not copied.
     */
    public void setSubtitleLayoutType(int type) {

        if(type == mSubtitleLayerType)
            return;

        mSubtitleLayerType = type;

        if(DataManager.getInstance(getContext()).getOutputSubtitle() == 0) {
            if(mSubtitleView.getParent() != null) {
                removeView(mSubtitleView);
            }
        } else {
            if(mSubtitleView.getParent() != null) {
                mVideoLayout.removeView(mSubtitleView);
            }
        }



        if(mSubtitleLayerType == SUBTITLE_LAYER_TYPE_WEBVIEW)
            mSubtitleView = new SubtitleWebViewLayout(getContext());
        else if(mSubtitleLayerType == SUBTITLE_LAYER_TYPE_TEXTVIEW)
            mSubtitleView = new SubtitleTextLayout(getContext());

        mSubtitleView.setLayoutParams(new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        // A new subtitle view has no listeners, so taps, seeks, edits, size and position changes
        // would be lost without this call.
        setSubtitleViewListeners();


        if(DataManager.getInstance(getContext()).getOutputSubtitle() == 0) {
            addView(mSubtitleView);
        } else {
            mVideoLayout.addView(mSubtitleView);
        }

        mSubtitleView.setVisibility(View.GONE);
    }


    /**
     * Wires a subtitle view to this view: taps toggle the UI, seek gestures move to neighbouring
     * cues, editing pauses playback, and size, position and long-press events go to this view's
     * listeners.
     */
    private void setSubtitleViewListeners() {
        mSubtitleView.setOnSubtitleClickListener(new ISubtitleLayout.OnSubtitleClickListener() {
            @Override
            public void onClick() {
                if(isShowUI())
                    hideUI();
                else
                    showUI();
            }
        });

        mSubtitleView.setOnSeekToSubtitlePosListener(new ISubtitleLayout.OnSeekToSubtitlePosListener() {
            @Override
            public void onWillSeekToPreviousSubtitlePos() {
                NLog.i(TAG, "onWillSeekToPreviousSubtitlePos " + mIsSeekable);
                if(!mIsSeekable)
                    return;

                if(mMediaPlayerControl != null) {
                    double destPosition = seekToPreviousSubtitlePos();

                    // -1 means no cue to move to, so the controller's time stays as it is.
                    if(mMediaController != null && destPosition != -1)
                        mMediaController.setCurrentTime(destPosition);
                }

            }

            @Override
            public void onWillSeekToNextSubtitlePos() {
                NLog.i(TAG, "onWillSeekToNextSubtitlePos " + mIsSeekable);
                if(!mIsSeekable)
                    return;

                if(mMediaPlayerControl != null) {
                    double destPosition = mMediaPlayerControl.seekToNextSubtitlePos();
                    if(mMediaController != null && destPosition != -1)
                        mMediaController.setCurrentTime(destPosition);
                }
            }
        });

        // Playback is paused while the user edits the subtitle view and resumed at the end only if
        // it was playing at the start, so a paused video stays paused.
        mSubtitleView.setOnSubtitleViewModifyListener(new ISubtitleLayout.OnSubtitleViewModifyListener() {
            private boolean mIsPlaying;
            @Override
            public void onStart() {
                if(mMediaPlayerControl != null) {
                    mIsPlaying = mMediaPlayerControl.isPlaying();
                    if(mIsPlaying)
                        mMediaPlayerControl.pause();
                }
            }

            @Override
            public void onEnd() {
                if(mMediaPlayerControl != null) {
                    if(mIsPlaying)
                        mMediaPlayerControl.start();
                }
            }
        });

        mSubtitleView.setOnSubtitleSizeChangedListener(new ISubtitleLayout.OnSubtitleSizeChangedListener() {
            @Override
            public void onSizeChanged(double size) {
                if(mOnSubtitleFontSizeChangedListener != null)
                    mOnSubtitleFontSizeChangedListener.onFontChanged(size);
            }
        });
        mSubtitleView.setOnSubtitlePositionChangedListener(new ISubtitleLayout.OnSubtitlePositionChangedListener() {
            @Override
            public void onPostionChanged(float position) {
                if(mOnSubtitlePositionChangedListener != null)
                    mOnSubtitlePositionChangedListener.onPositionChanged(position);
            }
        });

        mSubtitleView.setOnSubtitleLongPressListener(new ISubtitleLayout.OnSubtitleLongPressListener() {
            @Override
            public void onLongPress(MotionEvent event) {
                if(mOnSubtitleLongPressedListener != null)
                    mOnSubtitleLongPressedListener.onLongPressed();
            }
        });
    }

    /**
     * Called before an item opens: shows the spinner and clears cover art and lyrics left from the
     * previous item. The title comes from the item's file name, and a registered OnPrepareListener
     * decides the return value.
     */
    public boolean onPrepare(MediaPlayerItem mediaPlayItem) {
        mProgressBar.setVisibility(View.VISIBLE);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        params.gravity = Gravity.CENTER;
        mProgressBar.setLayoutParams(params);
        mBitmapSubtiteView.setBitmap(null);
        mTextLyrics.setText("");
        mTextLyrics.setVisibility(View.GONE);

        if(mMediaController != null) {
            mMediaController.setTitle(mediaPlayItem.getFileName());
        }

        if(mOnPrepareListener != null)
            return mOnPrepareListener.onPrepare(this, mediaPlayItem);

        return true;
    }

    /**
     * Sets the overlays for a just-prepared player the same way setMediaPlayerControl does, but
     * reads mp directly. Unlike that method, lyrics are loaded only for audio and the cover art is
     * not rescaled here.
     */
    public void onPrepared(final MediaPlayer mp) {
        NLog.i(TAG, "getAttachedPicture : " + mp.getAttachedPicture());
        if(mp.getDecoderType() == DecoderType.UPNP ||
                mp.getDecoderType() == DecoderType.CHROMECAST) {
            mDecoderTypeImageView.setVisibility(View.VISIBLE);
            mDecoderTypeImageView.setImageResource(R.drawable.connected_normal );
        } else {
            mBitmapSubtiteView.setBitmap(null);
            mDecoderTypeImageView.setVisibility(View.GONE);
            mTextLyrics.setVisibility(View.GONE);
            // media type 2: audio
            if(mp.getMediaType() == MediaPlayer.MEDIA_TYPE_AUDIO)
            {
                hideSurfaceiView();
                if(mp.getAttachedPicture() != null)
                {
                    mBitmapSubtiteView.setBitmap(mp.getAttachedPicture());
                }
                else
                {
                    mDecoderTypeImageView.setVisibility(View.VISIBLE);
                    mDecoderTypeImageView.setImageResource(R.drawable.musicplay_normal);
                }

                String strLyrics = mp.getLyrics();

                if(strLyrics != null && strLyrics.length() > 0)
                {
                    strLyrics = strLyrics.replaceAll("\r\n", "\n");
                    strLyrics = strLyrics.replaceAll("\r", "\n");

                    mTextLyrics.setText(strLyrics);

                    if(mIsShowLyrics)
                        mTextLyrics.setVisibility(View.VISIBLE);
                    else
                        mTextLyrics.setVisibility(View.GONE);
                }
                else
                {
                    mTextLyrics.setText("");
                    mTextLyrics.setVisibility(View.GONE);
                }

            }
            else
            {
                if (mSurfaceView != null)
                    mSurfaceView.setVisibility(View.VISIBLE);
            }
        }

        // Ends a decoder change: the flag is cleared and the spinner hidden before the change
        // listener is told.
        if(mIsTryDecoderChange) {
            mIsTryDecoderChange = false;
            mProgressBar.setVisibility(View.GONE);
            if(mOnDecoderTypeChangeListener != null)
                mOnDecoderTypeChangeListener.onDecoderTypeChangeEnd();
        }

        if(mOnPreparedListener != null)
            mOnPreparedListener.onPrepared(mp);


        // The controller's time is synced to the prepared position so its seek bar does not start
        // from a stale value.
        if(mMediaController != null) {
            mMediaController.setCurrentTime(mp.getCurrentPosition());
        }

        NLog.i(TAG, "onPreparedListener");
    }

    /**
     * Visibility follows mIsShowSubtitle on every cue, so showing subtitles again takes effect
     * with the next cue.
     */
    public void onTimedText(MediaPlayer mp, String text) {
        if(mIsShowSubtitle) {

            mSubtitleView.setText(text);
            mSubtitleView.setVisibility(View.VISIBLE);

        }
        else {
            mSubtitleView.setVisibility(View.GONE);
        }
    }

    /**
     * Reacts to player info codes by toggling the spinner and play-time timer, then forwards the
     * event to the controller and mOnInfoListener. The buffering branch reads the control's
     * playlist, so it needs a control with a playlist attached.
     */
    public void onInfo(MediaPlayer mp, int what, int extra) {
        switch(what) {
            case MediaPlayer.MEDIA_INFO_BUFFERING_START:
            {
                String filePath = null;
                MediaPlayerPlayList playerPlayList = mMediaPlayerControl.getMediaPlayerPlayList();
                MediaPlayerItem curItem = playerPlayList.getCurrentItem();
                if(curItem != null)
                    filePath = curItem.getUrl();

                boolean isShow = true;
                if(mMediaPlayerControl.getDecoderType() == DecoderType.NPLAYER) {
                    if(mMediaController == null || mMediaController.isTracking() || filePath == null || filePath.startsWith("file://"))
                        isShow = false;
                    else
                        mProgressBar.setVisibility(View.VISIBLE);
                } else{
                    mProgressBar.setVisibility(View.VISIBLE);


                }

                NLog.i(TAG, "onInfo MEDIA_INFO_BUFFERING_START " + isShow);
            }
            break;
            case MediaPlayer.MEDIA_INFO_BUFFERING_END:
                mProgressBar.setVisibility(View.GONE);

                NLog.i(TAG, "onInfo MEDIA_INFO_BUFFERING_END");
                break;
            case MediaPlayer.MEDIA_INFO_OPENSTATE_OPENING:
                NLog.i(TAG, "onInfo MEDIA_INFO_OPENSTATE_OPENING");
                break;
            case MediaPlayer.MEDIA_INFO_OPENSTATE_OPENED:
                mProgressBar.setVisibility(View.GONE);
                NLog.i(TAG, "onInfo MEDIA_INFO_OPENSTATE_OPENED");
                break;
            case MediaPlayer.MEDIA_INFO_OPENSTATE_AUTHORIZING:
                NLog.i(TAG, "onInfo MEDIA_INFO_OPENSTATE_AUTHORIZING");
                break;
            case MediaPlayer.MEDIA_INFO_OPENSTATE_AUTHORIZED:
                mProgressBar.setVisibility(View.GONE);
                NLog.i(TAG, "onInfo MEDIA_INFO_OPENSTATE_AUTHORIZED");
                break;

            // playing
            case MediaPlayer.MEDIA_INFO_PLAYSTATE_PLAYING:
                // The play-time timer runs only between playing and paused or stopped states.
                startTimer();
                break;
            // stopped, paused
            case MediaPlayer.MEDIA_INFO_PLAYSTATE_PAUSED:
            case MediaPlayer.MEDIA_INFO_PLAYSTATE_STOPPED:
                stopTimer();

                break;
        }

        if(mMediaController != null && mMediaPlayerControl != null) {
            mMediaController.onInfo(mMediaPlayerControl, what, extra);
        }

        if(mOnInfoListener != null)
            mOnInfoListener.onInfo(mp, what, extra);
    }

    public void onCompletion(MediaPlayer mp) {
        if(mCompletionListener != null)
            mCompletionListener.onCompletion(mp);
    }

    /**
     * The new size is applied with the current scaling mode before listeners hear of it, so they
     * see the resized frame.
     */
    public void onVideoSizeChanged(MediaPlayer mp, int width, int height) {
        setScalingMode(mScalingMode, width, height, false);

        if(mOnVideoSizeChangedListener != null)
            mOnVideoSizeChangedListener.onVideoSizeChanged(mp, width, height);
    }

    /**
     * Shows the bitmap layer only while subtitles are enabled; otherwise a visible layer is hidden
     * and the bitmap is ignored.
     */
    public void onTimedBitmap(MediaPlayer mp, Bitmap bitmap) {
        if(mIsShowSubtitle) {
            mBitmapSubtiteView.setBitmap(bitmap);
            if(mBitmapSubtiteView.getVisibility() == View.GONE) {
                mBitmapSubtiteView.setVisibility(VISIBLE);
            }
            this.bringChildToFront(mBitmapSubtiteView);
        }
        else
        {
            if(mBitmapSubtiteView.getVisibility() == View.VISIBLE) {
                mBitmapSubtiteView.setVisibility(GONE);
            }
        }
    }

    public void onSubtitleDownloadComplete(MediaPlayer mp) {
        List<Subtitle> subtitleList = mp.getSubtitleList();
        if(subtitleList != null) {
            for (Subtitle subtitle : subtitleList) {
                mp.getCurrentPosition();
            }
        }
    }

    /**
     * Overridable gesture hooks; by default they report the gesture as handled and do nothing
     * else.
     */
    public boolean onDown(MotionEvent e) {
        return true;
    }

    public boolean onSingleTapConfirmed(MotionEvent e) {
        return true;
    }

    public boolean onDoubleTap(MotionEvent e) {
        return true;
    }

    /**
     * In drill mode with drill subtitles hidden, a long press shows the subtitles until the finger
     * lifts; onTouchEvent switches drill mode back on.
     */
    public void onLongPress(MotionEvent e) {
        mIsShowDrillModeSubtitle = isShowDrillModeSubtitle();
        NLog.i(TAG, "onLongPress " + mIsShowDrillModeSubtitle);

        if(isDrillMode() && !mIsShowDrillModeSubtitle) {
            mIsLongTouchPress = true;
            mSubtitleView.setDrillMode(false);
        }
    }

    /**
     * Affects only the main gesture detector, not the lyrics view's detector.
     */
    public void setIsLongpressEnabled(boolean isLongpressEnable)
    {
        mGestureDetector.setIsLongpressEnabled(isLongpressEnable);
    }

    /**
     * Feeds the main gesture detector and ends a drill-mode long press on ACTION_UP or
     * ACTION_CANCEL, restoring drill mode only if it was the long press that turned it off.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        super.onTouchEvent(event);
        mGestureDetector.onTouchEvent(event);

            switch (event.getAction() & MotionEvent.ACTION_MASK) {
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:

                    if(mIsLongTouchPress && isDrillMode() && !mIsShowDrillModeSubtitle) {
                        mSubtitleView.setDrillMode(true);
                    }

                    mIsLongTouchPress = false;

                    break;
            }
        return false;
    }

    public View getLastFocusChildView() {
        return mLastFocusChildView;
    }
    protected boolean isLongTouchPress()
    {
        return mIsLongTouchPress;
    }


    /**
     * Euclidean distance between two touch points: (0,0) and (300,400) give 500.
     */
    private double distance(double x1, double y1, double x2, double y2)
    {
        return Math.sqrt(Math.pow(Math.abs(x2 - x1), 2) +Math.pow(Math.abs(y2 - y1), 2));
    }

    /**
     * Sets the lyrics size as a fraction of view width. Values above 1.0 reset to the 0.035
     * default rather than being clamped: with a width of 1080, 0.035 gives (int) 37.8 = 37 px.
     */
    public void setTextSize(double fontSize)
    {
        if( fontSize > 1.0) {
            fontSize = 0.035;
        }

        mFontSize = fontSize;
        mTextLyrics.setTextSize(TypedValue.COMPLEX_UNIT_PX, (int) (mFontSize * getWidth()));
    }
    /**
     * Scales the lyrics font by how far the fingers have moved apart since the baseline. From 200
     * px apart at 0.035, moving to 300 px gives 1.5 times 0.035 = 0.0525. Results are clamped to
     * 0.02 to 1.0 before setTextSize, and the lyrics listener gets the clamped size.
     */
    private void reiszeSubtitle(float x1, float y1, float x2, float y2)
    {
        double newDistance = distance(x1, y1, x2, y2);

        if(mOldDistance == 0) {
            mOldDistance = newDistance;
            mOldFontSize = mFontSize;
        }

        double fontScale = newDistance / mOldDistance;

        double fontSize = mOldFontSize * fontScale;

        if(fontSize > 1.0)
            fontSize = 1.0;
        else if( fontSize < 0.02)
            fontSize = 0.020;
        setTextSize(fontSize);

        if (mOnLyricsSizeChangedListener != null)
            mOnLyricsSizeChangedListener.onSizeChanged(fontSize);
    }


    /**
     * Draws its bitmap stretched over its own bounds; as a match-parent child of mVideoLayout that
     * is the video frame, so the bitmap's aspect ratio is not kept.
     */
    private class BitmapSubtitleView extends View
    {
        private Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private Bitmap mBitmap;
        private Rect mBounds;
        public BitmapSubtitleView(Context context) {
            super(context);
        }


        public void setBitmap(Bitmap bitmap) {
            mBitmap = bitmap;
            invalidate();
        }

        @Override
        protected void onDraw(Canvas canvas) {
            if(mBitmap != null) {
                // A RuntimeException from drawing, such as one for a recycled bitmap, is swallowed
                // and the frame is drawn without the bitmap.
                try {
                    canvas.drawBitmap(mBitmap, null, mBounds, null);
                }catch(RuntimeException e)
                {

                }

            }
        }

        @Override
        protected void onSizeChanged(int w, int h, int oldw, int oldh) {
            // Bounds are recreated on each size change so the bitmap always fills the current
            // frame.
            mBounds = new Rect(0, 0, w, h);
            if(mBitmap != null) {
                NLog.i(TAG, String.format("bitmap subtitle : %d %d %d %d", w, h, mBitmap.getWidth(), mBitmap.getHeight()));
            }
        }
    }

    /**
     * Forwards only to the control; setShowSubtitle is the method that also updates local
     * visibility and listeners.
     */
    public void showSubtitle(boolean isShowSubtitle) {
        if(mMediaPlayerControl != null) {
            mMediaPlayerControl.showSubtitle(isShowSubtitle);
        }
    }

    /**
     * Visibility is set immediately whether or not lyrics are loaded, and the flag also decides
     * visibility when later lyrics arrive.
     */
    public void setShowLyrics(boolean isShowLyrics) {
        mIsShowLyrics = isShowLyrics;
        mTextLyrics.setVisibility(isShowLyrics?View.VISIBLE:View.GONE);
        if(mOnShowLyricsListener != null)
            mOnShowLyricsListener.onShowLyrics(isShowLyrics);
    }

    public void setOnShowLyricsListener(OnShowLyricsListener onShowLyricsListener) {
        mOnShowLyricsListener = onShowLyricsListener;
    }

    public boolean isAvaiableLyrics()
    {
        if(mMediaPlayerControl != null) {
            return mMediaPlayerControl.isAvaiableLyrics();
        } else {
            return false;
        }
    }

    public void setOnSubtitleFontSizeChangedListener(OnSubtitleFontSizeChangedListener onSubtitleFontSizeChangedListener) {
        mOnSubtitleFontSizeChangedListener = onSubtitleFontSizeChangedListener;
    }

    public void setOnSubtitlePositionChangedListener(OnSubtitlePositionChangedListener onSubtitlePositionChangedListener) {
        this.mOnSubtitlePositionChangedListener = onSubtitlePositionChangedListener;
    }

    public void setOnSubtitleShowChangedListener(OnSubtitleShowChangedListener onSubtitleShowChangedListener) {
        mOnSubtitleShowChangedListener = onSubtitleShowChangedListener;
    }

    public void setOnAspectRatioChagnedListener(OnAspectRatioChagnedListener onAspectRatioChagnedListener) {
        mOnAspectRatioChagnedListener = onAspectRatioChagnedListener;
    }

    public String getLyrics()
    {
        if(mMediaPlayerControl != null) {
            return mMediaPlayerControl.getLyrics();
        } else {
            return	null;
        }
    }

    public Bitmap getAttachedPicture() {
        if(mMediaPlayerControl != null) {
            return mMediaPlayerControl.getAttachedPicture();
        } else {
            return null;
        }
    }

    /**
     * Default 1280x720 when no control is attached; setScalingMode itself returns early without a
     * control, so it never uses these defaults.
     */
    public double getVideoWidth() {
        if(mMediaPlayerControl != null) {
            return mMediaPlayerControl.getVideoWidth();
        } else {
            return 1280;
        }
    }

    public double getVideoHeight() {
        if(mMediaPlayerControl != null) {
            return mMediaPlayerControl.getVideoHeight();
        } else {
            return 720;
        }
    }

    /**
     * The scrubbing and preview methods below call the control directly and throw if none is
     * attached.
     */
    public void startScrubbing(boolean autoPause) {
        IMediaController.MediaPlayerControl control = mMediaPlayerControl;
        control.startScrubbing(autoPause);

    }

    public void scrubToTime(double miliseconds) {
        mMediaPlayerControl.scrubToTime(miliseconds);
    }

    public void stopScrubbing() {
        mMediaPlayerControl.stopScrubbing();
    }


    public boolean isScrubbing() {
        return mMediaPlayerControl.isScrubbing();

    }

    public void beginPreview() {
        mMediaPlayerControl.beginPreview();
    }

    public void endPreview() {
        mMediaPlayerControl.endPreview();
    }

    public boolean isShowSubtitle() {
        return mIsShowSubtitle;
    }

    /**
     * Hiding hides both subtitle layers at once; showing only sets the flag, and the layers
     * reappear with the next onTimedText or onTimedBitmap. The listener hears about the change
     * before the control does.
     */
    public void setShowSubtitle(boolean isShowSubtitle, boolean fromUser) {
        mIsShowSubtitle = isShowSubtitle;
        if(!mIsShowSubtitle) {
            mSubtitleView.setVisibility(GONE);
            mBitmapSubtiteView.setVisibility(View.GONE);
        }

        if (mOnSubtitleShowChangedListener != null)
            mOnSubtitleShowChangedListener.onShowSubtitle(isShowSubtitle, fromUser);

        showSubtitle(isShowSubtitle);
    }


    /**
     * The listener receives the size the layout reports after setting it, not the argument.
     */
    public void setSubtitleFontSize(double fontSize) {
        mSubtitleView.setTextSize(fontSize);
        if(mOnSubtitleFontSizeChangedListener != null)
            mOnSubtitleFontSizeChangedListener.onFontChanged(mSubtitleView.getTextSize());
    }

    public double getSubtitleFontSize() {
        return mSubtitleView.getTextSize();
    }

    public float getSubtitleFontPosition() {
        return mSubtitleView.getPosition();
    }



    /**
     * As with the font size, the listener receives the position the layout reports back.
     */
    public void setSubtitleFontPosition(float position) {
        mSubtitleView.setPosition(position);
        if(mOnSubtitlePositionChangedListener != null)
            mOnSubtitlePositionChangedListener.onPositionChanged(mSubtitleView.getPosition());
    }



    /**
     * 0 when no control is attached; setMediaPlayerControl and mSystemTimerRunnable compare open
     * state with MEDIA_INFO_OPENSTATE_OPENED.
     */
    public int getOpenState() {
        if(mMediaPlayerControl != null) {
            return mMediaPlayerControl.getOpenState();
        } else {
            return 0;
        }
    }

    @Override
    public int getPlaybackState() {
        if(mMediaPlayerControl != null) {
            return mMediaPlayerControl.getPlaybackState();
        } else {
            return 0;
        }
    }

    public boolean isBuffering() {
        if(mMediaPlayerControl != null) {
            return mMediaPlayerControl.isBuffering();
        } else {
            return false;
        }
    }

    public void setBuffering(boolean isBuffering, boolean needShow) {
        if(mMediaPlayerControl != null) {
            mMediaPlayerControl.setBuffering(isBuffering, needShow);
        }
    }


    public void setEnabledEmbeddedSubtitleFonts(boolean enable) {
        if(mMediaPlayerControl != null) {
            mMediaPlayerControl.setEnabledEmbeddedSubtitleFonts(enable);
        }
    }

    public double getPlayTime() {
        if(mMediaPlayerControl != null) {
            return mMediaPlayerControl.getPlayTime();
        } else {
            return -1;
        }
    }

    public double getRealPlayTime() {
        if(mMediaPlayerControl != null) {
            return mMediaPlayerControl.getRealPlayTime();
        } else {
            return -1;
        }
    }

    public ArrayList<TrackInfo> getTrackInfos() {
        if(mMediaPlayerControl != null) {
            return mMediaPlayerControl.getTrackInfos();
        } else {
            return null;
        }
    }

    public int getMediaType() {
        if(mMediaPlayerControl != null) {
            return mMediaPlayerControl.getMediaType();
        } else {
            return 0;
        }
    }

    public boolean isShowLyrics() {
        return mIsShowLyrics;
    }

    /**
     * Modes outside 1 to 3 are left as they are, but the listener is still called with the current
     * mode.
     */
    @Override
    public void toggleScreen() {
        // 1: fit, 2: fit with cropping, 3: fill
        if(getScalingMode() == 2) {
            setScalingMode(1);
        } else if (getScalingMode() == 1) {
            setScalingMode(3);
        } else if (getScalingMode() == 3) {
            setScalingMode(2);
        }

        getSubtitleView();

        if(mOnScalingModeChangedListener != null) {
            mOnScalingModeChangedListener.onScalingModeChanged(mScalingMode);
        }

        Log.e(TAG, "toggleScreen");

    }


    /**
     * Shrinks the SurfaceView to 1x1 and removes it for audio playback, so the inner frame shows
     * only a black background. Video afterwards needs createSurfaceView to build a new
     * SurfaceView.
     */
    private void hideSurfaceiView() {
        if(mSurfaceView != null) {
            if(mSurfaceView.getLayoutParams() != null) {
                mSurfaceView.getLayoutParams().height = 1;
                mSurfaceView.getLayoutParams().width = 1;
                mSurfaceView.requestLayout();
            }
            mVideoLayout.removeView(mSurfaceView);
            mSurfaceView = null;
        }
        mVideoLayout.setBackgroundColor(Color.BLACK);
    }
}
