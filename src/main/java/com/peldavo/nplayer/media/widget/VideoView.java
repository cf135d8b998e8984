/*
 * Plays media inside a FrameLayout by stacking a child layout for the video surface, bitmap
 * subtitles and a decoder icon, plus overlays for text subtitles, lyrics, a time label and a
 * spinner, and forwarding an attached controller's calls to a MediaPlayer that is created on
 * demand. Playback starts from a playlist through setMediaPlayerList, playNext, playPrevious or
 * playMediaPlayItem, which can ask a prepare listener to skip items, and then reaches play. play
 * stops the old player, queues subtitle sources on a fresh player and calls setVideoPath, which
 * attaches a SurfaceView or TextureView and prepares asynchronously. The callbacks installed in
 * initMediaPlayer send player events back into the view: completion advances the playlist, info
 * events drive the spinner, play state and time label, and errors raise a dialog. Showing and
 * hiding the controller and system bars follow the status bar mode and a delayed auto-hide
 * runnable, and close undoes observer and listener registration.
 */
package com.peldavo.nplayer.media.widget;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.text.Spannable;
import android.text.method.MovementMethod;
import android.text.method.ScrollingMovementMethod;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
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
import com.peldavo.nplayer.media.SubtitleInfo;
import com.peldavo.nplayer.media.TrackInfo;
import com.peldavo.nplayer.media.nPlayerSDK;
import com.peldavo.nplayer.net.GooglecastDevice;
import com.peldavo.nplayer.net.IDevice;
import com.peldavo.nplayer.sdk.R;
import com.peldavo.nplayer.utils.NLog;
import com.peldavo.nplayer.utils.NotificationCenter;
import com.peldavo.nplayer.utils.Util;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Observable;
import java.util.Observer;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Implements the controller's playback, A-B repeat and hardware-decoder interfaces by delegating
 * to mMediaPlayer. When no player exists yet, most getters return a fixed fallback such as 0, -1,
 * false or null, so callers should read those as the absence of a player rather than as real
 * values.
 */
public class VideoView extends FrameLayout implements IMediaController.MediaPlayerControl, IMediaController.ABRepeatControl, IMediaController.HardwareDecoderControl, IVideoViewControl {
    /**
     * Notification names used with NotificationCenter. ON_UPATE_HIDE_UI_TIME is observed in init
     * to restart the auto-hide delay. The two stream-changed names are posted from the player
     * callbacks, carrying the new channel count or track index as an Integer.
     */
    public static final String ON_SHOW_LYRICS = "onShowLyrics";
    public static final String ON_VIDEO_STREAM_CHANGED = "onVideoStreamChanged";
    public static final String ON_AUDIO_STREAM_CHANGED = "onAudioStreamChanged";
    public static final String ON_UPATE_HIDE_UI_TIME = "onUpdateHideUITime";
    public final String TAG = "VideoView";
    /**
     * Status bar modes read by showUI, hideUI, setStatusBarMode and recalcMediaControllerLayout.
     * GONE keeps the window fullscreen, OVERLAY lets the bars float over the controller while it
     * is shown, and SHOW clears the fullscreen flag so the bars stay.
     */
    public final static int STATUS_BAR_MODE_GONE = 0;
    public final static int STATUS_BAR_MODE_OVERLAY = 1;
    public final static int STATUS_BAR_MODE_SHOW = 2;

    /**
     * Set to true by onPause and back to false by onResume, following the host's lifecycle calls.
     */
    private boolean mIsBackground = false;

    /**
     * Subtitle layer kinds compared in setSubtitleLayoutType. init records TEXTVIEW, so only a
     * request for WEBVIEW replaces the layout built there.
     */
    public static final int SUBTITLE_LAYER_TYPE_WEBVIEW = 0;
    public static final int SUBTITLE_LAYER_TYPE_TEXTVIEW = 1;
    /**
     * Bounds for the playback rate offered to callers. setPlaybackRate passes its argument to the
     * player as given.
     */
    public static final float MAX_PLAYBACK_RATE = 2.0f;
    public static final float MIN_PLAYBACK_RATE = 0.5f;

    /**
     * Selects SurfaceView rendering in setVideoPath and stopPlayback. It defaults to true for the
     * code constructors, while the XML constructor reads it from attributes with false as the
     * default.
     */
    private boolean mUseSurfaceView = true;

    /**
     * Values held in mDecoderType. initMediaPlayer uses them to pick the MediaPlayer constructor:
     * ANDROID and NPLAYER build a local player with this context, and UPNP and CHROMECAST build
     * one bound to mSelectUPnPDevice.
     */
    public static class DecoderType {
        public static final int ANDROID = 0;
        public static final int NPLAYER = 1;
        public static final int UPNP = 2;
        public static final int CHROMECAST = 3;
    }

    /**
     * Told after showUI or hideUI change the shown state, and also when the system bars reappear
     * on their own.
     */
    public interface OnShowUIListener {
        public void onShowUI();
        public void onHideUI();
    }

    public interface OnShowLyricsListener {
        public void onShowLyrics(boolean show);
    }

    /**
     * Returning false rejects an item. The playlist methods then move to a neighbouring item, or
     * stop playback, before play is called, so this listener decides which items are actually
     * played.
     */
    public interface OnPrepareListener {
        public boolean onPrepare(VideoView videoView, MediaPlayerItem mediaPlayerItem);
    }

    /**
     * Fires only when a TextureView exists, because the mirror is applied as a negative scale on
     * that view. byUser is passed through unchanged from the caller.
     */
    public interface OnVideoMirrorChangedListener {
        void onHorizontalMirrorChanged(VideoView view, boolean enabled, boolean byUser);
        void onVerticalMirrorChanged(VideoView view, boolean enabled, boolean byUser);
    }

    public interface OnResizeVideoListener {
        public void onResizeVideo(View view, int widht, int height);
    }

    public interface OnStopCompleteListener {
        public void onStopComplete();
    }

    /**
     * The start callback is called from setDecoderType when a player already exists. The end
     * callback is called from onPrepared once the next player has finished preparing.
     */
    public interface OnDecoderTypeChangeListener {
        public void onDecoderTypeChangeStart();
        public void onDecoderTypeChangeEnd();
    }

    /**
     * Playlist behind next, previous and completion handling. close sets it to null, after which
     * playlist navigation returns early.
     */
    private MediaPlayerPlayList mMediaPlayerPlayList;
    /**
     * Item last handed to play. setVideoPath reads its file type to decide whether a new
     * TextureView is created.
     */
    private MediaPlayerItem mCurrentMediaPlayerItem;

    /**
     * Current player. It is null until initMediaPlayer runs and again after stopPlayback releases
     * it, and most delegating methods check it for null first.
     */
    private MediaPlayer mMediaPlayer;
    private IMediaController mMediaController;
    private OnAspectRatioChagnedListener mOnAspectRatioChagnedListener;
    private OnSubtitleFontSizeChangedListener mOnSubtitleFontSizeChangedListener;
    private OnSubtitlePositionChangedListener mOnSubtitlePositionChangedListener;
    private OnSubtitleShowChangedListener mOnSubtitleShowChangedListener;
    private OnSubtitleLongPressedListener mOnSubtitleLongPressedListener;
    private OnSubtitleTrackSelectedListener mOnSubtitleTrackSelectedListener;
    private OnScalingModeChangedListener mOnScalingModeChangedListener;
    private OnVideoMirrorChangedListener mOnVideoMirrorChangedListener;
    private OnDecoderTypeChangeListener mOnDecoderTypeChangeListener;
    private OnShowLyricsListener mOnShowLyricsListener;

    private MediaPlayer.OnErrorListener mOnErrorListener;
    private MediaPlayer.OnInfoListener mOnInfoListener;
    private MediaPlayer.OnPreparedListener mOnPreparedListener;
    private MediaPlayer.OnCompletionListener mCompletionListener;
    private MediaPlayer.OnSubtitleDownloadListener mOnSubtitleDownloadListener;
    private MediaPlayer.OnVideoSizeChangedListener mOnVideoSizeChangedListener;
    private MediaPlayer.OnVideoDecoderChangedListener mOnVideoDecoderChangedListener;
    private MediaPlayer.OnAudioStreamChangedListener mOnAudioStreamChangedListener;
    private MediaPlayer.OnVideoStreamChangedListener mOnVideoStreamChangedListener;

    private OnPrepareListener mOnPrepareListener;

    /**
     * Text subtitle overlay. The output-subtitle setting places it either on this view, covering
     * the whole area, or inside mVideoLayout, where it follows the resized video frame.
     */
    private ISubtitleLayout mSubtitleView;
    /**
     * Draws image subtitles and, for audio files, the attached picture, stretched to the bounds of
     * mVideoLayout.
     */
    private BitmapSubtitleView mBitmapSubtiteView;
    /**
     * Spinner shown while the player is opening, authorizing or buffering. It is hidden on the
     * matching end events and when a decoder change completes in onPrepared.
     */
    private ProgressBar mProgressBar;

    private int mSubtitleLayerType;
    /**
     * Remembered so that a player created later in initMediaPlayer receives the same charset.
     */
    private String mSubtitleCharset;

    /**
     * When false, timed text hides the subtitle view and bitmap subtitles are not drawn.
     */
    private boolean mIsShowSubtitle = true;

    /**
     * Checked by _seekTo, the three-argument seekTo and the subtitle swipe-to-seek handlers.
     * setSeekable also pushes it to the subtitle view.
     */
    private boolean mIsSeekable;
    /**
     * Rate applied to every newly prepared player in onPrepared. onInfo updates it whenever the
     * player reports a rate change.
     */
    protected double mPlaybackRate;

    protected String mVideoPath;
    /**
     * When true, recalcMediaControllerLayout ignores the visible display frame in overlay mode and
     * sizes the controller to this view with no offset.
     */
    private boolean mIsMultiWindowMode = false;

    public void setSubtitleTypeface(Typeface typeface, int secondIngex) {
        mSubtitleView.setTypeface(typeface, secondIngex);
    }

    @Override
    public boolean useSurfaceView() {
        return mUseSurfaceView;
    }

    public void setMediaPlayerList(MediaPlayerPlayList playList) {
        setMediaPlayerList(playList, null);
    }

    /**
     * Starts playback of a playlist. With no item given, it advances to the next item, and
     * otherwise it makes the given item current. Under the matching package name, a rejected item
     * stops playback. In other builds the loop keeps advancing until the prepare listener accepts
     * an item, and it stops playback at the end of the list unless list repeat is on.
     */
    public void setMediaPlayerList(MediaPlayerPlayList playList, MediaPlayerItem mediaPlayerItem) {
        mMediaPlayerPlayList = playList;
        if( mOnPrepareListener != null ) {
            // The playlist is dereferenced here, so playList must not be null whenever a prepare
            // listener is set.
            if( mediaPlayerItem == null )
                mediaPlayerItem = mMediaPlayerPlayList.next();
            else
                mMediaPlayerPlayList.setCurrentItem(mediaPlayerItem);

            if( mediaPlayerItem == null )
                return;

            // Under this package name a rejected item is not skipped; the current player is
            // stopped instead.
            if( getContext().getPackageName().equalsIgnoreCase("com.peldavo.nplayer.pro")) {
                if( mOnPrepareListener.onPrepare(this, mediaPlayerItem) == true ) {
                    play(mediaPlayerItem);
                } else {
                    if( mMediaPlayer != null )
                        stopPlayback();
                }
            } else {
                // Each pass moves one item forward and reads back the current item, so the
                // listener sees items in playlist order. With list repeat on, next() is still
                // called at the end of the list.
                while( mOnPrepareListener.onPrepare(this, mediaPlayerItem) == false ) {
                    if (mMediaPlayerPlayList.hasNext())
                        mMediaPlayerPlayList.next();
                    else {
                        if (mMediaPlayerPlayList.isMediaListRepeat() == false) {
                            stopPlayback();
                            return;
                        }
                        mMediaPlayerPlayList.next();
                    }
                    mediaPlayerItem = mMediaPlayerPlayList.getCurrentItem();
                }

                if (mediaPlayerItem != null)
                    play(mediaPlayerItem);
            }
        } else {
            // Without a prepare listener the item goes straight to play, which falls back to the
            // playlist's next item when the given one is not found in the list.
            play(mediaPlayerItem);
        }
    }

    /**
     * Mirrors playNext going backwards, but without the package-name branch. When it runs out of
     * items and repeat is off, it pauses, stops playback and refreshes the controller buttons.
     */
    public void playPrevious() {
        if( mMediaPlayerPlayList == null )
            return;

        // previous() moves the playlist cursor. A null result means there is no earlier item, and
        // playback is left untouched.
        MediaPlayerItem mediaPlayerItem = mMediaPlayerPlayList.previous();
        if( mediaPlayerItem == null )
            return;

        if( mOnPrepareListener != null ) {
            while( mOnPrepareListener.onPrepare(this, mediaPlayerItem) == false ) {
                if (mMediaPlayerPlayList.hasPrevious())
                    mMediaPlayerPlayList.previous();
                else {
                    if (mMediaPlayerPlayList.isMediaListRepeat() == false) {
                        pause();
                        stopPlayback();
                        updateMediaControllerButton();
                        return;
                    }
                    mMediaPlayerPlayList.previous();
                }
                mediaPlayerItem = mMediaPlayerPlayList.getCurrentItem();
            }

            if (mediaPlayerItem != null)
                play(mediaPlayerItem);
        } else {
            play(mediaPlayerItem);
        }
    }

    /**
     * Advances to the next item and consults the prepare listener in the same way as
     * setMediaPlayerList.
     */
    public void playNext() {
        if( mMediaPlayerPlayList == null )
            return;

        // A null next item leaves the current playback running.
        MediaPlayerItem mediaPlayerItem = mMediaPlayerPlayList.next();
        if( mediaPlayerItem == null )
            return;

        if( mOnPrepareListener != null ) {
            // Unlike setMediaPlayerList, this package-name branch leaves the current player
            // playing when the next item is rejected.
            if( getContext().getPackageName().equalsIgnoreCase("com.peldavo.nplayer.pro")) {
                if( mOnPrepareListener.onPrepare(this, mediaPlayerItem) == true )
                    play(mediaPlayerItem);
            } else {
                while( mOnPrepareListener.onPrepare(this, mediaPlayerItem) == false ) {
                    if (mMediaPlayerPlayList.hasNext())
                        mMediaPlayerPlayList.next();
                    else {
                        if (mMediaPlayerPlayList.isMediaListRepeat() == false) {
                            pause();
                            stopPlayback();
                            updateMediaControllerButton();
                            return;
                        }
                        mMediaPlayerPlayList.next();
                    }
                    mediaPlayerItem = mMediaPlayerPlayList.getCurrentItem();
                }

                if (mediaPlayerItem != null)
                    play(mediaPlayerItem);
            }
        } else {
            play(mediaPlayerItem);
        }
    }

    /**
     * With no player, which is the case after stopPlayback, start replays the playlist's current
     * item through setMediaPlayerList, and that path builds a new player.
     */
    @Override
    public void start() {
        if( mMediaPlayer != null ) {
            mMediaPlayer.start();
        } else if( mMediaPlayerPlayList != null ) {
            setMediaPlayerList(mMediaPlayerPlayList, mMediaPlayerPlayList.getCurrentItem());
        }
    }

    @Override
    public void pause() {
        if( mMediaPlayer != null )
            mMediaPlayer.pause();
    }

    /**
     * Removes the render view and releases the player, so the next setVideoPath starts from a
     * fresh surface. The SurfaceView/TextureView test here must stay the inverse of the one in
     * setVideoPath, or the view added there would not be the one removed.
     */
    public void stopPlayback() {
        Log.i(TAG, "stopPlayback");
        // Drops pending mHandler work, including posted layout resizes, the deferred error dialog
        // and the text-overlay removal message.
        mHandler.removeCallbacksAndMessages(null);

        // Matches setVideoPath's TextureView branch: API 14 or later, not the other package name,
        // and SurfaceView not requested.
        if( Build.VERSION.SDK_INT >= 14 && !getContext().getPackageName().equalsIgnoreCase("com.peldavo.newcam") && !mUseSurfaceView ) {
            if( mTextureView != null ) {
                mVideoLayout.removeView(mTextureView);
                mTextureView = null;
            }
            // Clearing mSurface makes the next setVideoPath build a new TextureView instead of
            // reusing the old Surface.
            mSurface = null;
        } else {
            if( mSurfaceView != null ) {
                mVideoLayout.removeView(mSurfaceView);
                mSurfaceView = null;
            }
        }

        if( mSubtitleView != null )
            mSubtitleView.setText("");
        if( mBitmapSubtiteView != null )
            mBitmapSubtiteView.setBitmap(null);

        if( mMediaPlayer != null ) {
            // The looping flag is kept so that initMediaPlayer gives the next player the same
            // setting.
            mIsLooping = mMediaPlayer.isLooping();
            // Listeners are detached before stop and release so the released player no longer
            // calls back into this view's completion, prepare or error handling.
            mMediaPlayer.setOnPreparedListener(null);
            mMediaPlayer.setOnCompletionListener(null);
            mMediaPlayer.setOnErrorListener(null);
            mMediaPlayer.stop();
            mMediaPlayer.release();
            mMediaPlayer = null;
        }
    }

    /**
     * Full teardown for a discarded view. It stops playback, unregisters the hide-time observer,
     * closes the controller and drops the UI handler, so updateHideUITime and the auto-hide path
     * do nothing afterwards.
     */
    public void close() {
        stopPlayback();

        NotificationCenter.defaultCenter().removeObserver(ON_UPATE_HIDE_UI_TIME, mObserver);
        mObserver = null;

        if( mMediaController != null ) {
            mMediaController.close();
            mMediaController = null;
        }

        if( mMediaPlayerPlayList != null )
            mMediaPlayerPlayList = null;

        if( mUIHandler != null ) {
            mUIHandler.removeCallbacks(mUIRunnable);
            mUIHandler.removeMessages(1);
            mUIHandler = null;
        }

        if( mTextureView != null )
            mTextureView = null;
        if( mSurfaceView != null )
            mSurfaceView = null;

        mOnAudioStreamChangedListener = null;
        mOnVideoStreamChangedListener = null;
        mOnVideoDecoderChangedListener = null;
        mOnErrorListener = null;
        mOnInfoListener = null;
        mOnPreparedListener = null;
        mOnPrepareListener = null;
        mOnScalingModeChangedListener = null;
        mOnShowLyricsListener = null;
        mOnShowUIListener = null;
        mOnSubtitleDownloadListener = null;
        mOnSubtitleFontSizeChangedListener = null;
        mOnVideoSizeChangedListener = null;
    }

    /**
     * Stored as well as applied, so a player created later picks up the setting in
     * initMediaPlayer.
     */
    @Override
    public void setLooping(boolean looping) {
        mIsLooping = looping;
        if( mMediaPlayer != null )
            mMediaPlayer.setLooping(looping);
    }

    /**
     * Switches output to a device: it stops the old player, builds a new one and replays the
     * current playlist item on a later main-loop turn. initMediaPlayer chooses the constructor
     * from mDecoderType, so the decoder type should already name the remote kind before this is
     * called.
     */
    public void setUPnPDevice(IDevice device) {
        stopPlayback();

        // a previously selected cast device has to be disconnected first
        if( mSelectUPnPDevice != null && mSelectUPnPDevice.getDeviceType() == 2 )
            ((GooglecastDevice) mSelectUPnPDevice).disconnect();

        mSelectUPnPDevice = device;
        initMediaPlayer();
        updateMediaControllerButton();

        // The replay is posted to run after this call returns. setMediaPlayerList goes through
        // play, which stops the player and builds one for the item.
        synchronized (VideoView.class) {
            if( mHandler != null ) {
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if( getMediaPlayerPlayList() == null )
                            return;
                        MediaPlayerItem currentItem = getMediaPlayerPlayList().getCurrentItem();
                        if( currentItem != null )
                            setMediaPlayerList(getMediaPlayerPlayList(), currentItem);
                    }
                });
            }
        }
    }

    /**
     * Render target on the SurfaceView path. It is added at index 0 of mVideoLayout so the
     * overlays draw above it.
     */
    protected SurfaceView mSurfaceView;
    protected TextureView mTextureView;
    /**
     * Surface wrapping the TextureView's SurfaceTexture. While it is non-null, setVideoPath reuses
     * it instead of creating a new TextureView.
     */
    private Surface mSurface;
    /**
     * Inner layout that holds the video surface and the overlays. setResizeVideo sizes it and
     * centres it for the chosen scaling mode.
     */
    protected FrameLayout mVideoLayout;

    /**
     * Small top-right label showing position and duration. It appears only while the UI is hidden
     * and showPlayTime(true) is set, and it is refreshed every 100 ms while playing.
     */
    private TextView mTextPlayTime;
    /**
     * Non-null while an error dialog is being shown. The error handler returns early in that case,
     * so only one dialog appears at a time.
     */
    private AlertDialog.Builder mAlertError;

    /**
     * Whether the controller is showing. Taps on subtitles and lyrics toggle between showUI and
     * hideUI based on it, and the lyrics touch handling steps aside while it is true.
     */
    private boolean mIsShowUI;

    /**
     * Message code whose arrival removes the transient text created by setText.
     */
    private final int MSG_DELETE_TEXT_VIEW = 4096;

    /**
     * Icon over the video area: a connected icon for remote decoder types, and a music icon for
     * audio that has no attached picture.
     */
    private ImageView mDecoderTypeImageView;

    private IMediaController.ABRepeatControl mAbRepeatControl;
    private IMediaController.HardwareDecoderControl mHardwareDecoderControl;

    private VideoViewObserver mObserver;
    /**
     * Receives NotificationCenter posts. The payload is a map carrying a "notificationName" entry,
     * and only the hide-time name restarts the auto-hide delay.
     */
    private class VideoViewObserver implements Observer {
        @Override
        public void update(Observable observable, Object data) {
            // The payload must be a HashMap with a String under this key for the cast and
            // comparison to work.
            String notificationName = (String) ((HashMap) data).get("notificationName");
            Log.i(TAG, "update : " + notificationName);
            if( notificationName.equalsIgnoreCase(ON_UPATE_HIDE_UI_TIME) ) {
                updateHideUITime();
            }
        }
    }

    /**
     * Auto-hide step posted by updateHideUITime. If the controller refuses to hide, or the hosting
     * activity's window has lost focus, it re-arms the delay instead, so the UI hides only once
     * both checks pass.
     */
    private Runnable mUIRunnable = new Runnable() {
        public void run() {
            if( mMediaController != null && mMediaController.isPossibleHideUI() == false) {
                updateHideUITime();
                return;
            }
            if( getContext() instanceof Activity && hasWindowFocus() == false ) {
                updateHideUITime();
                return;
            }
            hideUI();
        }
    };

    /**
     * Runs the same checks as mUIRunnable for messages sent to it. close removes what=1 messages
     * and then sets the handler to null, which turns the auto-hide calls into no-ops.
     */
    private Handler mUIHandler = new Handler() {
        public void handleMessage(Message msg) {
            if( mMediaController != null && mMediaController.isPossibleHideUI() == false) {
                updateHideUITime();
                return;
            }

            if( getContext() instanceof Activity && hasWindowFocus() == false ) {
                updateHideUITime();
                return;
            }

            hideUI();
        }
    };

    /**
     * Long-lived TextureView listener installed after the first surface becomes available. It
     * forwards size changes to the player and creates or releases mSurface as the texture comes
     * and goes.
     */
    private TextureView.SurfaceTextureListener mSurfaceTextureListener = new TextureView.SurfaceTextureListener() {
        @Override
        public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
            Log.i(TAG, "onSurfaceTextureSizeChanged2 ");
            if( mMediaPlayer != null )
                mMediaPlayer.setSurfaceChanged(mSurface, width, height);
        }

        // Returning true lets TextureView release the SurfaceTexture itself when it is
        // destroyed.
        @Override
        public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
            Log.i(TAG, "onSurfaceTextureDestroyed2 ");
            if( mSurface != null ) {
                mSurface.release();
                mSurface = null;
            }
            return true;
        }

        @Override
        public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
            // Runs when the texture becomes available again. The new Surface is handed to the
            // current player, if there is one.
            mSurface = new Surface(surface);
            if( mMediaPlayer != null )
                mMediaPlayer.setSurface(mSurface);
            Rect rect = new Rect(0, 0, width, height);
        }

        @Override
        public void onSurfaceTextureUpdated(SurfaceTexture surface) {
        }
    };

    /**
     * Finger distance at the start of a pinch. A value of 0 means no baseline yet, and every down
     * event resets it.
     */
    private double mOldDistance = 0;
    /**
     * Font size captured when the pinch began; each move scales this value by the ratio of
     * distances.
     */
    private double mOldFontSize;
    /**
     * Lyrics font size as a fraction of the view width; 0.035 on a 1000-pixel-wide view gives
     * 35-pixel text.
     */
    private double mFontSize = 0.035;
    private final float MAX_FONT_PIXEL_SIZE = 200.f;
    private final float MIN_FONT_PIXEL_SIZE = 30.f;
    private final float FONT_CHANGED_PIXEL_UNIT = 2;

    private boolean mIsShowTextPlayTime = false;
    /**
     * 1 fits the video, 2 fills the view and crops the overflow, and 3 stretches to the view.
     * toggleScreen cycles 2 to 1 to 3 and back to 2.
     */
    private int mScalingMode = 1;
    private boolean mIsLooping = false;
    private int mStatusBarMode = STATUS_BAR_MODE_GONE;
    /**
     * Recomputed only in init, and only for tablets below KitKat.
     */
    private boolean mIsStatusBarTop = true;

    private String mSelectUPnPSubtitlePath = null;

    /**
     * Controller child that had focus when hideUI ran, kept so a caller can restore focus when the
     * UI returns.
     */
    private View mLastFocusChildView = null;

    private NTextView mTextLyrics;
    private boolean mIsShowLyrics = true;

    /**
     * Set to true by the lyrics touch dispatcher, which returns it as whether the touch was
     * consumed.
     */
    private boolean mIsLyricsFlag = false;
    /**
     * The lyrics view's default scrolling movement. The dispatcher restores it when the lyrics are
     * at least as tall as this view.
     */
    private MovementMethod mMovementMethod = null;

    private double mLastDistance = 0;

    /**
     * Updated from play-state info events, which also start and stop the play-time timer.
     */
    private int mPlaybackState = MediaPlayer.MEDIA_INFO_PLAYSTATE_STOPPED;

    public void setMultiWindowMode(boolean flag) {
        mIsMultiWindowMode = flag;
    }

    /**
     * Sizes the controller to this view. In overlay mode on API 17 and later it uses the window's
     * visible display frame, so the controls avoid the system bars unless multi-window mode is
     * set; on older APIs it moves the controller below the status bar. With immediate true, the
     * new params are posted to mHandler rather than applied at once.
     */
    private void recalcMediaControllerLayout(boolean immediate) {
        if( mMediaController != null ) {
            // Edits the controller's own params object in place; setLayoutParams below is what
            // triggers the relayout.
            final FrameLayout.LayoutParams params = (FrameLayout.LayoutParams)mMediaController.getLayoutParams();
            params.width = getWidth();
            params.height = getHeight();

            if( mStatusBarMode == STATUS_BAR_MODE_OVERLAY ) {
                if( getContext() instanceof Activity ) {
                    if (isAvailableNavigationBar()) {
                        View decorView = ((Activity)getContext()).getWindow().getDecorView();
                        Rect rect = new Rect();
                        decorView.getWindowVisibleDisplayFrame(rect);
                        // For example, with a 63-pixel status bar and a 126-pixel navigation bar
                        // both showing on a 1080x1920 portrait screen, the frame has top 63 and
                        // height 1731, so the controls sit between the two bars.
                        params.width = rect.width();
                        params.height = rect.height();
                        params.leftMargin = rect.left;
                        params.topMargin = rect.top;
                        if( mIsMultiWindowMode ) {
                            params.topMargin = 0;
                            params.leftMargin = 0;
                            params.width = getWidth();
                            params.height = getHeight();
                        }
                    } else {
                        // Pre-17 path: shift down by the status bar height and shrink by the same
                        // amount. An 800-pixel-tall view with a 38-pixel bar becomes top 38 and
                        // height 762.
                        params.topMargin = getStatusBarHeight(getContext());
                        params.height = params.height - getStatusBarHeight(getContext());
                    }
                }

                // Above API 24, multi-window mode forces the left margin to 0 even if the display
                // frame reported an offset.
                if (Build.VERSION.SDK_INT > 24) {
                    if( getContext() instanceof Activity ) {
                        if (((Activity) getContext()).isInMultiWindowMode()) {
                            params.leftMargin = 0;
                        }
                    }
                }

            }

            if( immediate ) {
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if( mMediaController != null ) {
                            mMediaController.setLayoutParams(params);
                        }
                    }
                });
            } else {
                mMediaController.setLayoutParams(params);
            }
        }
    }

    /**
     * Re-runs the controller layout and the video scaling. With immediate true, both are posted to
     * mHandler so they run after the current layout pass, once getWidth and getHeight report the
     * new size.
     */
    public void recalcLayout(boolean immediate) {
        recalcMediaControllerLayout(immediate);
        if( immediate ) {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    setScalingMode(getScalingMode());
                }
            });
        } else {
            setScalingMode(getScalingMode());
        }
    }

    /**
     * Compares the full display size with the size available to the app, and treats any difference
     * as a navigation bar. For example, a real size of 1080x1920 against a usable 1080x1794 gives
     * sums of 3000 and 2874, so the method returns true.
     */
    public static boolean hasNavBar(Context context)
    {
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        Point realSize = new Point();

        wm.getDefaultDisplay().getRealSize(realSize);

        DisplayMetrics dm = new DisplayMetrics();
        wm.getDefaultDisplay().getMetrics(dm);

        int h = dm.heightPixels;
        int w = dm.widthPixels;
        if( h + w != realSize.y + realSize.x) {
            return true;
        }
        return false;
    }

    /**
     * Multi-window mode on API 25 and later reports false. Square metrics, or a smallest width of
     * 600dp or more, count as a non-phone and report true. Phones report true in portrait and
     * false in landscape, where width is at least height.
     */
    public static boolean isSystemBarOnBottom(Context context) {
        if( context instanceof Activity ) {
            if (android.os.Build.VERSION.SDK_INT > 24) {

                if (((Activity) context).isInMultiWindowMode()) {
                    return false;
                }
            }
        }
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        Point realSize = new Point();

        wm.getDefaultDisplay().getRealSize(realSize);

        DisplayMetrics dm = new DisplayMetrics();
        wm.getDefaultDisplay().getMetrics(dm);

        Configuration config = context.getResources().getConfiguration();

        boolean isPhone = false;

        if( dm.widthPixels != dm.heightPixels && config.smallestScreenWidthDp < 600 ) {
            isPhone = true;
        }

        if( isPhone == false ) {
            return true;
        }

        if (dm.widthPixels >= dm.heightPixels) {
            return false;
        }

        return true;
    }

    /**
     * Looks up the platform dimen by name and returns 0 when the resource does not exist.
     */
    public static int getStatusBarHeight(Context context) {
        Resources resources = context.getResources();
        int resourceId = resources.getIdentifier("status_bar_height",
                "dimen", "android");
        if (resourceId > 0) {
            return resources.getDimensionPixelSize(resourceId);
        }
        return 0;
    }

    public static int getNavigationBarHeight(Context context) {
        Resources resources = context.getResources();
        int resourceId = resources.getIdentifier("navigation_bar_height",
                "dimen", "android");
        if (resourceId > 0) {
            return resources.getDimensionPixelSize(resourceId);
        }
        return 0;
    }

    /**
     * Treats a non-zero top edge of the visible frame as a status bar at the top. A context that
     * is not an activity reports false.
     */
    private boolean isStatusBarTop() {
        if( getContext() instanceof Activity ) {
            Rect rect = new Rect();
            ((Activity) getContext()).getWindow().getDecorView().getWindowVisibleDisplayFrame(rect);
            if( rect.top != 0 )
                return true;
        }
        return false;
    }

    /**
     * Builds the view tree once per constructor: mVideoLayout with the bitmap subtitle view and
     * decoder icon, the time label, lyrics, the subtitle layer and the spinner. It then applies
     * the saved status bar mode, which calls showUI and arms auto-hide, so the views showUI
     * touches must exist before that last step.
     */
    private void init() {
        // Default audio renderer chosen by API level; initMediaPlayer passes it to MediaPlayer for
        // each player it builds.
        if (Build.VERSION.SDK_INT < 17) {
            mDefaultAudioRenderer = "OpenSLES";
        } else {
            mDefaultAudioRenderer = "AudioTrack";
        }

        if (Util.isTabletDevice(getContext()) && Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT ) {
            mIsStatusBarTop = isStatusBarTop();
        }

        // On API 20 and later, the controller's margins follow the system window insets while the
        // UI is shown, so the controls stay clear of the bars. The insets are returned unchanged
        // for the other children.
        if (Build.VERSION.SDK_INT >= 20) {
            setOnApplyWindowInsetsListener(new OnApplyWindowInsetsListener() {
                @Override
                public WindowInsets onApplyWindowInsets(View v, WindowInsets insets) {

                    FrameLayout.LayoutParams p = null;
                    if (Build.VERSION.SDK_INT >= 20) {
                        int top = insets.getSystemWindowInsetTop();
                        int left = insets.getSystemWindowInsetLeft();
                        int right = insets.getSystemWindowInsetRight();
                        int bottom = insets.getSystemWindowInsetBottom();

                        NLog.i(TAG, "onApplyWindowInsets : " + top + " " + left + " " + right + " " + bottom);

                        if (mMediaController != null && mIsShowUI) {
                            p = (FrameLayout.LayoutParams) mMediaController.getLayoutParams();
                            p.topMargin = top;
                            p.leftMargin = left;
                            p.rightMargin = right;
                            p.bottomMargin = bottom;
                            mMediaController.setLayoutParams(p);
                        }
                    }

                    return insets;
                }
            });
        }

        setBackgroundColor(Color.BLACK);

        mSubtitleLayerType = SUBTITLE_LAYER_TYPE_TEXTVIEW;
        mObserver = new VideoViewObserver();
        // Registered here and removed in close.
        NotificationCenter.defaultCenter().addObserver(ON_UPATE_HIDE_UI_TIME, mObserver);
        mIsShowUI = true;
        mIsSeekable = true;
        mPlaybackRate = 1.0;

        mVideoLayout = new FrameLayout(getContext());
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT);
        lp.gravity = Gravity.CENTER;
        lp.gravity = Gravity.TOP | Gravity.LEFT;

        mVideoLayout.setLayoutParams(lp);
        addView(mVideoLayout);

        mTextPlayTime = new TextView(getContext());
        mTextPlayTime.setTextColor(Color.WHITE);

        mTextPlayTime.setTextSize(Util.spToPixel(getContext(), 7));
        mTextPlayTime.setShadowLayer(.01f, -2, 2, Color.BLACK);
        FrameLayout.LayoutParams textLayoutParams = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.WRAP_CONTENT);
        textLayoutParams.gravity = Gravity.TOP | Gravity.RIGHT;
        textLayoutParams.topMargin = Util.dpToPixel(getContext(), 5);
        textLayoutParams.rightMargin = Util.dpToPixel(getContext(), 5);

        // Placeholder text; the timer replaces it once playback starts.
        mTextPlayTime.setText("00:00/00:00:00");
        mTextPlayTime.setLayoutParams(textLayoutParams);
        addView(mTextPlayTime);
        mTextPlayTime.setVisibility(View.GONE);

        mBitmapSubtiteView = new BitmapSubtitleView(getContext());
        lp = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT);
        mBitmapSubtiteView.setLayoutParams(lp);

        // The bitmap subtitle view and the decoder icon go into mVideoLayout after the surface
        // slot at index 0, so they are resized with the video and draw over it.
        mVideoLayout.addView(mBitmapSubtiteView);
        mDecoderTypeImageView = new ImageView(getContext());
        mDecoderTypeImageView.setScaleType(ImageView.ScaleType.CENTER);
        lp = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT);
        mDecoderTypeImageView.setLayoutParams(lp);

        mVideoLayout.addView(mDecoderTypeImageView);

        // Lyrics setup is wrapped so that a failure is logged and the rest of init still runs.
        try {
            mTextLyrics = new NTextView(getContext());
            mTextLyrics.setGravity(Gravity.CENTER);
            mTextLyrics.setTextColor(Color.WHITE);
            mTextLyrics.setBackgroundColor(Color.argb(125, 0, 0, 0));

            mTextLyrics.setMovementMethod(new ScrollingMovementMethod());

            mTextLyrics.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
            addView(mTextLyrics);

            mMovementMethod = mTextLyrics.getMovementMethod();

            // Confirmed single taps on the lyrics toggle the controller, matching the tap
            // behaviour on subtitles.
            final GestureDetector gestureDetector = new GestureDetector(getContext(), new GestureDetector.SimpleOnGestureListener() {
                @Override
                public boolean onSingleTapConfirmed(MotionEvent e) {
                    Log.i(TAG, "onSingleTapConfirmed");
                    if( mIsShowUI )
                        hideUI();
                    else
                        showUI();
                    return true;
                }
            });

            // Tracks two-finger gestures on the lyrics: a down event with two pointers starts a
            // pinch, and moves with exactly two pointers resize the lyrics font. It returns false
            // so the event still reaches the other handlers.
            final OnTouchListener onTouchListener = new OnTouchListener() {
                private boolean isMultiTouch = false;

                @Override
                public boolean onTouch(View view, MotionEvent event) {
                    switch (event.getAction() & MotionEvent.ACTION_MASK){

                        case MotionEvent.ACTION_DOWN:
                        case MotionEvent.ACTION_POINTER_DOWN:
                            isMultiTouch = false;
                            // Resetting the baseline makes reiszeSubtitle take the next two-finger
                            // move as the new starting distance.
                            mOldDistance = 0;
                            if(event.getPointerCount() == 2)
                                isMultiTouch = true;
                            return false;

                        case MotionEvent.ACTION_POINTER_UP:
                            isMultiTouch = false;
                            return false;

                        case MotionEvent.ACTION_UP:
                            isMultiTouch = false;
                            return false;

                        case MotionEvent.ACTION_MOVE:
                            if( event.getPointerCount() == 2 && isMultiTouch == true ) {
                                reiszeSubtitle(event.getX(0), event.getY(0), event.getX(1), event.getY(1));
                            }
                            return false;
                    }
                    return false;
                }
            };

            // While the UI is shown, the lyrics ignore touches so the controller receives them.
            // Otherwise lyrics shorter than this view drop scrolling and pass the event to this
            // view's onTouchEvent, while taller lyrics keep scrolling and feed the tap detector.
            mTextLyrics.setOnDispathTouchEventListener(new NTextView.OnDispathTouchEventListener() {
                @Override
                public boolean dispatchTouchEvent(MotionEvent event) {
                    if( mIsShowUI )
                        return false;
                    onTouchListener.onTouch(mTextLyrics, event);

                    if (mTextLyrics.getHeight() < getHeight()) {
                        mTextLyrics.setMovementMethod( null );

                        onTouchEvent(event);
                        mIsLyricsFlag = true;

                    } else {
                        gestureDetector.onTouchEvent(event);

                        mTextLyrics.setMovementMethod(mMovementMethod);
                        mIsLyricsFlag = true;
                    }
                    return mIsLyricsFlag;
                }
            });

            // Movement method that lets the lyrics scroll only while the UI is hidden.
            class CusScrollMovement extends ScrollingMovementMethod {
                @Override
                public boolean onTouchEvent (TextView widget, Spannable buffer, MotionEvent event) {
                    if( mIsShowUI )
                        return false;
                    return super.onTouchEvent( widget,  buffer,  event);
                }
            }

            // This replaces the installed movement method, but mMovementMethod still holds the
            // default captured above, and the dispatcher restores that default for tall lyrics.
            mTextLyrics.setMovementMethod(new CusScrollMovement());

        } catch( Exception e ) {
            e.printStackTrace();
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB
                && (mSubtitleLayerType != SUBTITLE_LAYER_TYPE_TEXTVIEW)) {

            if (Build.MODEL.equalsIgnoreCase("LG-SU640")) {
                if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.JELLY_BEAN) {
                    mSubtitleView = new SubtitleTextLayout(getContext());
                } else {
                    mSubtitleView = new SubtitleTextLayout(getContext());
                }
            } else {
                mSubtitleView = new SubtitleTextLayout(getContext());
            }

        } else {
            mSubtitleView = new SubtitleTextLayout(getContext());
        }

        // Output-subtitle setting 0 puts subtitles on this view so they cover the full area. Any
        // other value puts them inside mVideoLayout, where they follow the scaled video frame.
        if( DataManager.getInstance(getContext()).getOutputSubtitle() == 0 )
            addView(mSubtitleView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        else
            mVideoLayout.addView(mSubtitleView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

        mSubtitleView.setVisibility(GONE);
        mSubtitleView.setOnSubtitleClickListener(new ISubtitleLayout.OnSubtitleClickListener() {
            @Override
            public void onClick() {
                if (isShowUI()) {
                    hideUI();
                } else {
                    showUI();
                }
            }
        });
        // Swipe-to-seek on subtitles. A returned time of -1 means there is no neighbouring
        // subtitle, so the controller's time is left alone.
        mSubtitleView.setOnSeekToSubtitlePosListener(new ISubtitleLayout.OnSeekToSubtitlePosListener() {
            @Override
            public void onWillSeekToPreviousSubtitlePos() {
                Log.i(TAG, "onWillSeekToPreviousSubtitlePos " + mIsSeekable);
                if( mIsSeekable == false )
                    return;
                if( mMediaPlayer != null ) {
                    double playTime = mMediaPlayer.seekToPreviousSubtitlePos();
                    if( mMediaController != null && playTime != -1)
                        mMediaController.setCurrentTime(playTime);
                }
            }

            @Override
            public void onWillSeekToNextSubtitlePos() {
                Log.i(TAG, "onWillSeekToNextSubtitlePos " + mIsSeekable);
                if( mIsSeekable == false )
                    return;
                if( mMediaPlayer != null ) {
                    double playTime = mMediaPlayer.seekToNextSubtitlePos();
                    if( mMediaController != null && playTime != -1)
                        mMediaController.setCurrentTime(playTime);
                }
            }
        });
        // Pauses while the user edits the subtitle view, and resumes at onEnd only if it was
        // playing at onStart, so a video that was already paused stays paused.
        mSubtitleView.setOnSubtitleViewModifyListener(new ISubtitleLayout.OnSubtitleViewModifyListener() {
            private boolean mIsPlaying;

            @Override
            public void onStart() {
                if( mMediaPlayer != null ) {
                    mIsPlaying = mMediaPlayer.isPlaying();
                    if( mIsPlaying == true )
                        mMediaPlayer.pause();
                }
            }

            @Override
            public void onEnd() {
                if( mMediaPlayer != null ) {
                    if (mIsPlaying == true)
                        mMediaPlayer.start();
                }
            }
        });

        mSubtitleView.setOnSubtitleSizeChangedListener(new ISubtitleLayout.OnSubtitleSizeChangedListener() {
            @Override
            public void onSizeChanged(double dimension) {
                if( mOnSubtitleFontSizeChangedListener != null )
                    mOnSubtitleFontSizeChangedListener.onFontChanged(dimension);
            }
        });

        mSubtitleView.setOnSubtitlePositionChangedListener(new ISubtitleLayout.OnSubtitlePositionChangedListener() {
            @Override
            public void onPostionChanged(float diff) {
                if( mOnSubtitlePositionChangedListener != null ) {
                    mOnSubtitlePositionChangedListener.onPositionChanged(diff);
                }
            }
        });

        mSubtitleView.setOnSubtitleLongPressListener(new ISubtitleLayout.OnSubtitleLongPressListener() {
            @Override
            public void onLongPress(MotionEvent e) {
                if( mOnSubtitleLongPressedListener != null )
                    mOnSubtitleLongPressedListener.onLongPressed();
            }
        });

        mProgressBar = new ProgressBar(getContext(), null, android.R.attr.progressBarStyle);
        FrameLayout.LayoutParams progressBarParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        progressBarParams.gravity = Gravity.CENTER;
        mProgressBar.setLayoutParams(progressBarParams);
        mProgressBar.setVisibility(GONE);
        addView(mProgressBar);

        // Reacts to system UI changes on API 17 and later. When the bars come back, the controller
        // is relaid out and shown, and the state is updated as in showUI. When the navigation bar
        // hides while the controller is locked, the whole layout is recomputed.
        if( isAvailableNavigationBar() ) {
            setOnSystemUiVisibilityChangeListener(new OnSystemUiVisibilityChangeListener() {
                @Override
                public void onSystemUiVisibilityChange(int visibility) {

                    if( getContext() instanceof Activity == false)
                        return;

                    View decorView = ((Activity)getContext()).getWindow().getDecorView();
                    Rect rect = new Rect();
                    decorView.getWindowVisibleDisplayFrame(rect);

                    NLog.i(TAG, "onSystemUiVisibilityChange1 Handler (" + visibility + ") : " + rect + " " + getNavigationBarHeight(getContext()));

                    // Runs when the fullscreen flag is no longer set, which means the status bar
                    // has come back.
                    if ((visibility & View.SYSTEM_UI_FLAG_VISIBLE) == 0
                            && (visibility & View.SYSTEM_UI_FLAG_FULLSCREEN) == 0) {

                        recalcMediaControllerLayout(false);
                        if( mMediaController != null )
                            mMediaController.show();
                        if( mOnShowUIListener != null )
                            mOnShowUIListener.onShowUI();
                        updateHideUITime();
                        mIsShowUI = true;
                    } else if ((   Build.VERSION.SDK_INT  < Build.VERSION_CODES.KITKAT ? (visibility & View.SYSTEM_UI_FLAG_FULLSCREEN) == View.SYSTEM_UI_FLAG_FULLSCREEN :
                            (visibility & View.SYSTEM_UI_FLAG_HIDE_NAVIGATION) == View.SYSTEM_UI_FLAG_HIDE_NAVIGATION )){
                        NLog.i(TAG, "SYSTEM_UI_FLAG_HIDE_NAVIGATION ");

                        if (getMediaController() != null && getMediaController().isLockUI()) {
                            recalcLayout(true);
                        }
                    }
                }
            });
        }

        // Applies the saved mode, which calls recalcLayout and showUI, so the UI starts out shown
        // and the auto-hide delay starts running.
        mStatusBarMode = SettingManager.getStatusBarMode(getContext());
        setStatusBarMode(mStatusBarMode);
    }

    public VideoView(Context context) {
        super(context);
        init();
    }

    public VideoView(Context context, boolean useSurfaceView) {
        super(context);
        mUseSurfaceView = useSurfaceView;
        init();
    }

    /**
     * The XML constructor reads useSurfaceView from attributes with false as the default, so
     * inflated views prefer a TextureView on API 14 and later unless the attribute is set.
     */
    public VideoView(Context context, AttributeSet attrs) {
        super(context, attrs);

        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.VideoView);
        mUseSurfaceView  = a.getBoolean(R.styleable.VideoView_useSurfaceView, false);
        a.recycle();
        init();
    }

    /**
     * Overridable gate for navigation-bar handling, true on API 17 and later.
     */
    protected boolean isAvailableNavigationBar() {
        return (Build.VERSION.SDK_INT > 16);
    }

    /**
     * Default decoder. initMediaPlayer and setDecoderType turn NPLAYER into ANDROID when only the
     * embedded player is supported.
     */
    private int mDecoderType = DecoderType.NPLAYER;
    private IDevice mSelectUPnPDevice = null;
    /**
     * Set by setDecoderType when a player already exists. onPrepared clears it, hides the spinner
     * and fires the change-end callback.
     */
    private boolean mIsTryDecoderChange = false;

    /**
     * Creates a player first if needed, so the charset is applied before any source is set.
     */
    public void setSubtitleCharset(String subtitleCharset) {
        if( mMediaPlayer == null )
            initMediaPlayer();

        mSubtitleCharset = subtitleCharset;

        if( mMediaPlayer != null )
            mMediaPlayer.setTimedTextCharset(mSubtitleCharset);
    }

    /**
     * Same behaviour as addTimedTextSource. Both create the player when it is missing, so sources
     * queued by play land on the player that setVideoPath then reuses.
     */
    public void addSubtitleSource(String path, String data, String mimeType) {
        if( mMediaPlayer == null )
            initMediaPlayer();

        if( mMediaPlayer != null )
            mMediaPlayer.addTimedTextSource(path, data, mimeType);
    }

    @Override
    public void addTimedTextSource(String path, String data, String mimeType) {
        if( mMediaPlayer == null )
            initMediaPlayer();

        if( mMediaPlayer != null )
            mMediaPlayer.addTimedTextSource(path, data, mimeType);
    }

    /**
     * After removing a source, the remaining subtitles are resynced to the current position. If
     * none remain, the text and bitmap overlays are cleared so the removed track's last line
     * disappears.
     */
    @Override
    public void removeTimedTextSource(String path) {
        if( mMediaPlayer != null )
            mMediaPlayer.removeTimedTextSource(path);

        if( mIsShowSubtitle == true ) {
            if( mMediaPlayer != null ) {
                List<Subtitle> subtitleArray = mMediaPlayer.getSubtitleList();
                if( subtitleArray != null && subtitleArray.size() > 0 ) {
                    for( Subtitle s : subtitleArray) {
                        s.sync(getCurrentPosition());
                    }
                } else {
                    if (mSubtitleView != null)
                        mSubtitleView.setText("");
                    if (mBitmapSubtiteView != null)
                        mBitmapSubtiteView.setBitmap(null);
                }
            }
        }
    }

    @Override
    public double seekToPreviousSubtitlePos() {
        if( mMediaPlayer != null )
            return mMediaPlayer.seekToPreviousSubtitlePos();
        return 0;
    }

    @Override
    public double seekToNextSubtitlePos() {
        if( mMediaPlayer != null )
            return mMediaPlayer.seekToNextSubtitlePos();
        return 0;
    }

    /**
     * Reports the playing state, so pausing is offered only while media plays.
     */
    @Override
    public boolean canPause() {
        if( mMediaPlayer != null )
            return mMediaPlayer.isPlaying();
        return false;
    }

    @Override
    public boolean canSeekBackward() {
        return true;
    }

    @Override
    public boolean canSeekForward() {
        return true;
    }

    @Override
    public boolean isPlaying() {
        if( mMediaPlayer != null )
            return mMediaPlayer.isPlaying();
        return false;
    }

    @Override
    public double getCurrentPosition() {
        if( mMediaPlayer != null )
            return mMediaPlayer.getCurrentPosition();
        return 0;
    }

    @Override
    public double getDuration() {
        if( mMediaPlayer != null )
            return mMediaPlayer.getDuration();
        return 0;
    }

    @Override
    public void playPrevFile() {
        playPrevious();
    }

    @Override
    public void playNextFile() {
        playNext();
    }

    /**
     * Jumps forward by the configured number of seconds and clamps to 5 s before the end. For
     * example, at 118 s of a 120 s file with a 10 s step, 128000 ms exceeds 120000 ms, so it seeks
     * to 115000 ms.
     */
    @Override
    public void doForward() {
        double prevPos = getCurrentPosition();
        prevPos += ((double)DataManager.getInstance(getContext()).getFastFoward()) * 1000;
        if( prevPos > getDuration()) {
            prevPos = getDuration() - (double)5000;
        }
        // seekTo passes through _seekTo, so the jump is dropped when the view is not seekable, and
        // soft subtitles are resynced.
        seekTo((int)prevPos);
    }

    /**
     * Clamps at the start: at 4 s with a 10 s back step, it seeks to 0.
     */
    @Override
    public void doBackward() {
        double prevPos = getCurrentPosition();
        prevPos -= ((double)DataManager.getInstance(getContext()).getFastBackFoward()) * 1000;
        if( prevPos < 0 )
            prevPos = 0;
        seekTo((int)prevPos);
    }

    @Override
    public void doVolumeUp() {

    }

    @Override
    public void doVolumeDown() {

    }

    @Override
    public int getScalingMode() {
        return mScalingMode;
    }

    /**
     * Returns 1.0 without a player, matching the starting value of mPlaybackRate.
     */
    @Override
    public double getPlaybackRate() {
        if (mMediaPlayer == null )
            return 1.0f;
        return mMediaPlayer.getPlaybackRate();
    }

    @Override
    public void setPlaybackRate(double rate) {
        if( mMediaPlayer != null )
            mMediaPlayer.setPlaybackRate(rate);
    }

    @Override
    public void setEnabledEmbeddedSubtitleFonts(boolean enable) {
        if( mMediaPlayer != null ) {
            mMediaPlayer.setEnabledEmbeddedSubtitleFonts(enable);
        }
    }

    @Override
    public double getPlayTime() {
        if( mMediaPlayer != null )
            return mMediaPlayer.getPlayTime();
        // -1 marks the absence of a player for both play-time getters.
        return -1;
    }

    @Override
    public double getRealPlayTime() {
        if( mMediaPlayer != null ) {
            return mMediaPlayer.getRealPlayTime();
        }
        return -1;
    }

    @Override
    public double getAudioDelayTime() {
        if( mMediaPlayer != null )
            return mMediaPlayer.getAudioDelayTime();
        return 0;
    }

    @Override
    public void setAudioDelayTime(double audioDelayTime) {
        if( mMediaPlayer != null )
            mMediaPlayer.setAudioDelayTime(audioDelayTime);
    }

    @Override
    public void setAudioBoost(double audioBoost) {
        if( mMediaPlayer != null )
            mMediaPlayer.setAudioBoost(audioBoost);
    }

    @Override
    public double getAudioBoost() {
        if( mMediaPlayer != null )
            return mMediaPlayer.getAudioBoost();
        // Without a player, 100 is returned as the neutral boost.
        return 100;
    }

    /**
     * Affects only the SurfaceView path on API 17 and later. It must be called after setVideoPath
     * has created the SurfaceView, because stopPlayback discards that view and the next one is
     * created without the flag.
     */
    public void setSecure(boolean enabled) {

        if( Build.VERSION.SDK_INT >= 17 ) {
            if (mSurfaceView != null)
                mSurfaceView.setSecure(enabled);
        }
    }

    /**
     * Replaces any existing controller, closing it first. It then binds this view as the
     * controller's player and as its A-B repeat and hardware-decoder control, anchors it here, and
     * syncs its visibility, scaling mode and status bar mode. The controller must not be null,
     * since it is dereferenced right away.
     */
    public void setMediaController(IMediaController controller) {
        if( mMediaController != null ) {
            mMediaController.close();
            mMediaController = null;
        }

        mMediaController = controller;
        mMediaController.setMediaPlayer(this);
        if( this instanceof IMediaController.ABRepeatControl )
            mMediaController.setABRepeatControl((IMediaController.ABRepeatControl)this);
        if( this instanceof IMediaController.HardwareDecoderControl )
            mMediaController.setHardwareDecoderControl((IMediaController.HardwareDecoderControl)this);
        mMediaController.setAnchorView(this);
        if( mIsShowUI )
            mMediaController.show();
        else
            mMediaController.hide();

        if (mMediaController != null) {
            mMediaController.onScalingModeChanged(getScalingMode());
            mMediaController.setStatusBarMode(mStatusBarMode);
        }
    }

    /**
     * The watermark goes inside mVideoLayout, so it scales and moves with the video frame.
     */
    public void setWaterMarkView(WaterMarkView watermarkView) {
        mVideoLayout.addView(watermarkView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
    }

    public void setOnCompletionListener(MediaPlayer.OnCompletionListener listener) {
        mCompletionListener = listener;
    }

    public void setOnErrorListener(MediaPlayer.OnErrorListener listener) {
        mOnErrorListener = listener;
    }

    public void setOnInfoListener(MediaPlayer.OnInfoListener listener) {
        mOnInfoListener = listener;
    }

    /**
     * Consulted by setMediaPlayerList, playNext, playPrevious and playMediaPlayItem before an item
     * is played.
     */
    public void setOnPrepareListener(OnPrepareListener listener) {
        mOnPrepareListener = listener;
    }

    /**
     * Called from the internal onPrepared after this view has set its overlays and applied the
     * stored playback rate.
     */
    public void setOnPreparedListener(MediaPlayer.OnPreparedListener listener) {
        mOnPreparedListener = listener;
    }

    public void setOnSubtitleDownloadListener(MediaPlayer.OnSubtitleDownloadListener listener) {
        mOnSubtitleDownloadListener = listener;
    }

    public void setOnVideoDecoderChangedListener(MediaPlayer.OnVideoDecoderChangedListener listener) {
        mOnVideoDecoderChangedListener = listener;
    }

    public void setOnShowUIListener(OnShowUIListener listener) {
        mOnShowUIListener = listener;
    }

    public void setOnDecoderChangeListener(OnDecoderTypeChangeListener listener) {
        mOnDecoderTypeChangeListener = listener;
    }

    /**
     * Attaches a render target and starts asynchronous preparation. On the SurfaceView path, a new
     * SurfaceView is added behind the overlays and the source is set at once. On the TextureView
     * path, some file types get a new TextureView and their source is set only once its texture is
     * available; other types, or an existing Surface, set the source right away.
     */
    public void setVideoPath(final String path) throws MediaPlayer.NewinAuthException, IllegalArgumentException, SecurityException, IllegalStateException, IOException {
        if( mMediaPlayer == null )
            initMediaPlayer();

        // Refreshes the controller buttons now that a player exists.
        updateMediaControllerButton();

        mVideoPath = path;
        // Inverse of the TextureView test in stopPlayback; the two must change together.
        if( Build.VERSION.SDK_INT < 14 || getContext().getPackageName().equalsIgnoreCase("com.peldavo.newcam") || mUseSurfaceView ) {
            mSurfaceView = new SurfaceView(getContext());
            // Surfaces before Honeycomb need the push-buffer type for the player to render into
            // them.
            if (Build.VERSION.SDK_INT < 11) {
                mSurfaceView.getHolder().setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
            }

            FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

            mVideoLayout.addView(mSurfaceView, 0, lp);
            if (mMediaPlayer != null)
                mMediaPlayer.setDisplay(mSurfaceView.getHolder());

            if (mMediaPlayer != null) {
                mMediaPlayer.setDataSource(path);
                mMediaPlayer.prepareAsync();
            }

        } else {
            if( mSurface == null ) {
                // Without a current item, the file is treated as video.
                int fileType = mCurrentMediaPlayerItem != null ? mCurrentMediaPlayerItem.getFileType() : MediaPlayerItem.FILE_TYPE_VIDEO;
                // Only these file-type values create a TextureView here; other types go straight
                // to setting the source.
                if (fileType == 5 || fileType == 1 || fileType == 11 || fileType == 196608) {
                    mTextureView = new TextureView(getContext());
                    FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

                    mTextureView.setLayoutParams(lp);
                    mVideoLayout.addView(mTextureView, 0);
                    // One-shot listener for the first surface. It sets the source and prepares
                    // only once the texture exists, then swaps in mSurfaceTextureListener for
                    // later size and destroy events.
                    mTextureView.setSurfaceTextureListener(new TextureView.SurfaceTextureListener() {
                        @Override
                        public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
                            Log.i(TAG, "onSurfaceTextureSizeChanged " + width + " " + height);
                            if( mMediaPlayer != null )
                                mMediaPlayer.setSurfaceChanged(mSurface, width, height);
                        }

                        @Override
                        public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
                            Log.i(TAG, "onSurfaceTextureDestroyed");
                            // Returning false tells the TextureView not to release the
                            // SurfaceTexture itself.
                            return false;
                        }

                        @Override
                        public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
                            Log.i(TAG, "onSurfaceTextureAvailable");
                            mSurface = new Surface(surface);
                            Rect rect = new Rect(0, 0, width, height);
                            if( mMediaPlayer != null ) {
                                mMediaPlayer.setSurface(mSurface);

                                // Exceptions from the deferred setDataSource are only logged,
                                // because this callback cannot rethrow the checked exceptions
                                // setVideoPath declares; prepareAsync still runs afterwards.
                                try {
                                    mMediaPlayer.setDataSource(path);
                                } catch (IllegalArgumentException e) {
                                    e.printStackTrace();
                                } catch (SecurityException e) {
                                    e.printStackTrace();
                                } catch (IllegalStateException e) {
                                    e.printStackTrace();
                                } catch (IOException e) {
                                    e.printStackTrace();
                                } catch (MediaPlayer.NewinAuthException e) {
                                    e.printStackTrace();
                                }

                                mMediaPlayer.prepareAsync();

                                // Later texture events go to the shared listener, which releases
                                // mSurface on destruction, so a later setVideoPath builds a new
                                // TextureView.
                                mTextureView.setSurfaceTextureListener(mSurfaceTextureListener);
                            }
                        }

                        @Override
                        public void onSurfaceTextureUpdated(SurfaceTexture arg0) {
                        }
                    });
                } else {
                    if( mMediaPlayer != null ) {
                        mMediaPlayer.setSurface(mSurface);

                        try {
                            mMediaPlayer.setDataSource(path);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                        mMediaPlayer.prepareAsync();
                    }
                }
            } else {

                // Reuses the existing Surface, and with it the TextureView that owns it.
                if( mMediaPlayer != null ) {
                    mMediaPlayer.setSurface(mSurface);

                    try {
                        mMediaPlayer.setDataSource(path);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    mMediaPlayer.prepareAsync();
                }
            }
        }
    }

    /**
     * Delegates with the URI's string form, so the player receives the URI exactly as toString
     * renders it.
     */
    public void setVideoURI(Uri uri) throws MediaPlayer.NewinAuthException, IllegalArgumentException, SecurityException, IllegalStateException, IOException {
        setVideoPath(uri.toString());
    }

    /**
     * Mirroring flips the TextureView's scale. With a SurfaceView there is nothing to flip, and no
     * callback fires.
     */
    @Override
    public void setHorizontalMirror(boolean enabled, boolean byUser) {
        if( mTextureView != null ) {
            if (enabled == true)
                mTextureView.setScaleX(-1f);
            else
                mTextureView.setScaleX(1f);

            if( mOnVideoMirrorChangedListener != null )
                mOnVideoMirrorChangedListener.onHorizontalMirrorChanged(this, enabled, byUser);
        }
    }

    /**
     * Reads the scale back, so it reports true only while a scale of exactly -1 is set.
     */
    @Override
    public boolean isHorizontalMirror() {
        if( mTextureView != null ) {
            if( mTextureView.getScaleX() == -1 )
                return true;
        }
        return false;
    }

    @Override
    public void setVerticalMirror(boolean enabled, boolean byUser) {
        if( mTextureView != null ) {
            if (enabled == true)
                mTextureView.setScaleY(-1f);
            else
                mTextureView.setScaleY(1f);

            if( mOnVideoMirrorChangedListener != null )
                mOnVideoMirrorChangedListener.onVerticalMirrorChanged(this, enabled, byUser);
        }
    }

    @Override
    public boolean isVerticalMirror() {
        if( mTextureView != null ) {
            if (mTextureView.getScaleY() == -1)
                return true;
        }
        return false;
    }

    @Override
    public void setSPDIFOutput(boolean enabled) {
        if( mMediaPlayer != null )
            mMediaPlayer.setSPDIFOutput(enabled);
    }

    @Override
    public boolean isSPDIFOutput() {
        if( mMediaPlayer != null )
            return mMediaPlayer.isSPDIFOutput();
        return false;
    }

    @Override
    public void setSubtitleDelay(double subtitleDelay) {
        if( mMediaPlayer != null )
            mMediaPlayer.setSubtitleDelay(subtitleDelay);
    }

    @Override
    public double getSubtitleDelay() {
        if( mMediaPlayer != null )
            return mMediaPlayer.getSubtitleDelay();
        return 0;
    }

    /**
     * Hiding takes effect at once, while showing waits for the next timed-text event to make the
     * view visible again.
     */
    @Override
    public void setShowSubtitle(boolean show, boolean userAction) {

        mIsShowSubtitle = show;

        if( mIsShowSubtitle == false )
            mSubtitleView.setVisibility(GONE);

        if( mOnSubtitleShowChangedListener != null )
            mOnSubtitleShowChangedListener.onShowSubtitle(show, userAction);
    }

    @Override
    public boolean isShowSubtitle() {
        return mIsShowSubtitle;
    }

    @Override
    public List<Subtitle> getSubtitleList() {
        if( mMediaPlayer != null )
            return mMediaPlayer.getSubtitleList();
        return null;
    }

    /**
     * Null unless the SurfaceView path is in use and a video has been set.
     */
    public SurfaceHolder getHolder() {
        if( mSurfaceView == null )
            return null;
        return mSurfaceView.getHolder();
    }

    /**
     * Public entry point that also informs the controller. Internal callers such as onPrepared use
     * the two-argument form directly.
     */
    @Override
    public void setScalingMode(int mode) {
        setScalingMode(mode, false);

        if (mMediaController != null) {
            mMediaController.onScalingModeChanged(getScalingMode());
        }
    }

    /**
     * Computes the video frame for a mode and passes it to setResizeVideo. Mode 1 fits inside the
     * view, 2 fills it and overflows one side, and 3 stretches to the view size; any other mode
     * gives a 0x0 frame. Without a player it returns early and keeps the old mode.
     */
    public void setScalingMode(int mode, final boolean immediate) {

        if( mMediaPlayer == null )
            return;

        double videoWidth = mMediaPlayer.getVideoWidth();
        double videoHeight = mMediaPlayer.getVideoHeight();

        Log.i(TAG, "video: " + videoWidth + ", " + videoHeight);

        // A forced aspect ratio replaces the shorter side of the decoded size and keeps the longer
        // one. For example, 720x576 with 16:9 keeps 720 and sets the height to 720*9/16 = 405.
        if( mAspectRatioWidth > 0 && mAspectRatioHeight > 0 ) {
            if( videoWidth >= videoHeight )
                videoHeight = videoWidth * mAspectRatioHeight / mAspectRatioWidth;
            else
                videoWidth = videoHeight * mAspectRatioWidth / mAspectRatioHeight;
        }

        // Guards the divisions below while the video size is still unknown.
        if( videoWidth == 0 )
            videoWidth = 1;
        if( videoHeight == 0 )
            videoHeight = 1;

        final double viewHeight = getHeight();
        final double viewWidth = getWidth();

        int newHeight = 0;
        int newWidth = 0;
        // Fit example: for a 1920x1080 view and a 1280x720 video, 1920/1280*720 = 1080 is not
        // above 1080, so the frame is 1920x1080. A 640x480 video gives 1440 > 1080, so the height
        // becomes 1080 and the width 1080/480*640 = 1440.
        if( mode == 1 ) {
            if( videoHeight < videoWidth ) {
                if (viewWidth / videoWidth * videoHeight > viewHeight) {
                    newHeight = (int) viewHeight;
                    newWidth = (int)(viewHeight / videoHeight * videoWidth);
                } else {
                    newHeight = (int)(viewWidth / videoWidth * videoHeight);
                    newWidth = (int) viewWidth;
                }
            } else {
                // A portrait or square video fits by height unless that makes it wider than the
                // view, in which case it fits by width.
                if (viewHeight / videoHeight * videoWidth > viewWidth) {
                    newHeight = (int)(viewWidth / videoWidth * videoHeight);
                    newWidth = (int) viewWidth;
                } else {
                    newHeight = (int) viewHeight;
                    newWidth = (int)(viewHeight / videoHeight * videoWidth);
                }
            }
        } else if( mode == 2 ) {
            // Fill mode uses the larger of the two scale factors. For a 1920x1080 view and a
            // 640x480 video, 3 > 2.25, so the width fills to 1920 and the height becomes 480 * 3
            // = 1440. The layout margins then crop the extra height.
            if( viewWidth / videoWidth > viewHeight / videoHeight ) {
                newHeight = (int)(videoHeight * (viewWidth / videoWidth));
                newWidth = (int)viewWidth;
            } else {
                newHeight = (int)viewHeight;
                newWidth = (int)(videoWidth * (viewHeight / videoHeight));
            }
        } else if( mode == 3 ) {
            newHeight = (int)viewHeight;
            newWidth = (int)viewWidth;
        }

        setResizeVideo(newWidth, newHeight, immediate);

        // Recorded after resizing, so later recalcLayout calls repeat whatever mode was last
        // given, including one outside 1 to 3.
        mScalingMode = mode;

    }

    /**
     * Main-thread handler for deferred layout, error and UI work. Its only message removes the
     * transient text overlay, and stopPlayback clears all of its callbacks and messages.
     */
    private Handler mHandler = new Handler() {
        public void handleMessage(Message msg) {
            if( MSG_DELETE_TEXT_VIEW == msg.what ) {
                if( mTextDisplay != null ) {
                    removeView(mTextDisplay);
                    mTextDisplay = null;
                }
            }
        }
    };

    private TextView mTextDisplay = null;
    /**
     * Shows a centred transient message. Repeated calls reuse the view and restart the 2-second
     * removal timer, so the text stays for 2 s after the last call.
     */
    public void setText(String text) {
        if( mTextDisplay == null ) {
            mTextDisplay = new TextView(getContext());
            FrameLayout.LayoutParams textLayoutParams = new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.WRAP_CONTENT,
                    FrameLayout.LayoutParams.WRAP_CONTENT,
                    Gravity.CENTER
            );
            mTextDisplay.setTextColor(getContext().getResources().getColor(R.color.menu_text_color));
            mTextDisplay.setBackgroundColor(Color.argb(100, 30, 30, 30));
            mTextDisplay.setPadding(20, 10, 20, 10);
            mTextDisplay.setGravity(Gravity.CENTER);
            addView(mTextDisplay);
            mTextDisplay.setLayoutParams(textLayoutParams);
        }

        mHandler.removeMessages(MSG_DELETE_TEXT_VIEW);

        mTextDisplay.setText(text);
        mHandler.sendEmptyMessageDelayed(MSG_DELETE_TEXT_VIEW, 2000);

    }

    /**
     * Cycles fill, fit and stretch. Any other current mode is left unchanged, but the listener is
     * still told.
     */
    @Override
    public void toggleScreen() {

        if( getScalingMode() == 2 ) {
            setScalingMode(1);
        } else if( getScalingMode() == 1 ) {
            setScalingMode(3);
        } else if( getScalingMode() == 3 ) {
            setScalingMode(2);
        }

        getSubtitleView();
        if( mOnScalingModeChangedListener != null )
            mOnScalingModeChangedListener.onScalingModeChanged(mScalingMode);
        Log.e(TAG, "toggleScreen");
    }

    /**
     * Only records the mode; window flags follow on the next setStatusBarMode, showUI or hideUI.
     */
    public void setFullScreenMode(boolean flag) {
        Log.i(TAG, "setFullScreenMode : " + flag);
        if( flag ) {
            mStatusBarMode = STATUS_BAR_MODE_OVERLAY;
        } else {
            mStatusBarMode = STATUS_BAR_MODE_SHOW;
        }
    }

    /**
     * Applies the window flags for the mode, then recomputes the layout and shows the UI.
     */
    public void setStatusBarMode(int mode) {
        mStatusBarMode = mode;

        switch(mStatusBarMode) {
            case VideoView.STATUS_BAR_MODE_GONE:
                if(getContext() instanceof Activity) {
                    ((Activity)getContext()).getWindow().addFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
                    ((Activity)getContext()).getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
                }
                break;

            case VideoView.STATUS_BAR_MODE_OVERLAY:
                if(getContext() instanceof Activity) {
                    // With navigation-bar support, overlay mode leaves the window flags alone and
                    // relies on the system UI visibility flags set in showUI and hideUI.
                    if (isAvailableNavigationBar() == false) {
                        ((Activity) getContext()).getWindow().addFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
                        ((Activity) getContext()).getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
                    }
                }
                break;

            case VideoView.STATUS_BAR_MODE_SHOW:
                if(getContext() instanceof Activity) {
                    ((Activity)getContext()).getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
                }

                if (isAvailableNavigationBar()) {
                    // Clears any immersive or hidden flags so the bars come back.
                    setSystemUiVisibility(0);
                }
                break;

            default:

                break;
        }

        recalcLayout(false);

        showUI();
    }

    public int getStatusBarMode() {
        return mStatusBarMode;
    }

    /**
     * Reveals the controller and, unless it is locked, lays the view out behind the system bars in
     * GONE and OVERLAY modes without hiding them; SHOW mode sets no flags here. It then records
     * the shown state, notifies the listener and re-arms auto-hide.
     */
    public void showUI() {
        // The time label is shown only while the UI is hidden.
        mTextPlayTime.setVisibility(View.GONE);

        if( getMediaController() == null || getMediaController().isLockUI() == false ) {
            switch( mStatusBarMode ) {
                case STATUS_BAR_MODE_GONE:
                    // Tablets below KitKat get a smaller flag set without the hide-navigation
                    // layout flag.
                    if( isAvailableNavigationBar() && Build.VERSION.SDK_INT < 19 && Util.isTabletDevice(getContext()) ) {
                        setSystemUiVisibility(SYSTEM_UI_FLAG_LAYOUT_STABLE | SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
                    } else if( isAvailableNavigationBar() ) {
                        setSystemUiVisibility(SYSTEM_UI_FLAG_LAYOUT_STABLE
                                | SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                                | SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
                    }
                    break;

                case STATUS_BAR_MODE_OVERLAY:
                    if( getContext() instanceof Activity ) {
                        ((Activity) getContext()).getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
                    }
                    if( isAvailableNavigationBar() && Build.VERSION.SDK_INT < 19 && Util.isTabletDevice(getContext()) ) {
                        setSystemUiVisibility(SYSTEM_UI_FLAG_LAYOUT_STABLE | SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
                    } else if( isAvailableNavigationBar() ) {
                        setSystemUiVisibility(SYSTEM_UI_FLAG_LAYOUT_STABLE
                                | SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                                | SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
                    }
                    break;
            }
        }

        if( mMediaController != null ) {
            mMediaController.show();
        }
        mIsShowUI = true;

        if( mOnShowUIListener != null )
            mOnShowUIListener.onShowUI();

        updateHideUITime();
    }

    @Override
    public void selectSubtitleTrack(int index, boolean selected) {
        if( getMediaPlayer() != null )
            getMediaPlayer().selectSubtitleTrack(index, selected);
    }

    @Override
    public void selectVideoTrack(int index) {
        if( getMediaPlayer() != null )
            getMediaPlayer().selectVideoTrack(index);
    }

    @Override
    public void selectAudioTrack(int index) {
        if( getMediaPlayer() != null )
            getMediaPlayer().selectAudioTrack(index);
    }

    @Override
    public void selectTrack(int index) {
        if( getMediaPlayer() != null )
            getMediaPlayer().selectTrack(index);
    }

    @Override
    public ArrayList<TrackInfo> getTrackInfos() {
        if( getMediaPlayer() != null )
            return getMediaPlayer().getTrackInfo();
        return null;
    }

    @Override
    public ArrayList<TrackInfo> getSubtitleTrackInfos() {
        if( getMediaPlayer() != null )
            return getMediaPlayer().getSubtitleTrackInfos();
        return null;
    }

    @Override
    public void deselectTrack(int index) {
        if( getMediaPlayer() != null )
            getMediaPlayer().deselectTrack(index);
    }

    /**
     * 0 means no forced ratio. initMediaPlayer resets both values to 0 for each new player.
     */
    private double mAspectRatioWidth = 0, mAspectRatioHeight = 0;
    /**
     * Here byUser decides whether the listener is told, whereas the two-argument overload always
     * notifies it.
     */
    public void setAspectRatio(double widthRatio, double heightRatio, boolean byUser) {
        mAspectRatioWidth = widthRatio;
        mAspectRatioHeight = heightRatio;
        if( byUser && mOnAspectRatioChagnedListener != null )
            mOnAspectRatioChagnedListener.onAspectRatioChanged(this, widthRatio, heightRatio);
        setScalingMode(getScalingMode());
    }

    @Override
    public void setAspectRatio(double widthRatio, double heightRatio) {
        mAspectRatioWidth = widthRatio;
        mAspectRatioHeight = heightRatio;
        if( mOnAspectRatioChagnedListener != null )
            mOnAspectRatioChagnedListener.onAspectRatioChanged(this, widthRatio, heightRatio);
        setScalingMode(getScalingMode());
    }

    @Override
    public double getAspectRatioHeight() {
        return mAspectRatioHeight;
    }

    @Override
    public double getAspectRatioWidth() {
        return mAspectRatioWidth;
    }

    public View getLastFocusChildView() {
        return mLastFocusChildView;
    }

    /**
     * First closes an open controller child view and returns, so each hide request removes one
     * layer. Otherwise it cancels the pending auto-hide, shows the time label if enabled, makes
     * the window fullscreen in GONE and OVERLAY modes, with immersive flags on newer APIs, and
     * hides the controller.
     */
    public void hideUI() {

        if( mMediaController != null && mMediaController.isShowChildeView()) {
            mMediaController.hideChildeView();
            return;
        }
        mLastFocusChildView = mMediaController != null ? mMediaController.getFocusedChild() : null;

        Log.e(TAG, "hideUI");
        // The pending auto-hide is cancelled only when a non-zero hide delay is configured.
        if( mUIHandler != null && getContext().getResources().getInteger(R.integer.mc_ui_hide_time) != 0 ){
            mUIHandler.removeCallbacks(mUIRunnable);
        }

        if (mIsShowTextPlayTime == true) {
            mTextPlayTime.setVisibility(View.VISIBLE);
        } else {
            mTextPlayTime.setVisibility(View.GONE);
        }

        switch( mStatusBarMode ) {
            case STATUS_BAR_MODE_GONE:
            case STATUS_BAR_MODE_OVERLAY:

                if(getContext() instanceof Activity) {
                    ((Activity) getContext()).getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
                }

                if (isAvailableNavigationBar() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH ) {
                    if( android.os.Build.VERSION.SDK_INT < 19 && Util.isTabletDevice(getContext()) ) {
                        setSystemUiVisibility(SYSTEM_UI_FLAG_LAYOUT_STABLE
                                | SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                                | SYSTEM_UI_FLAG_FULLSCREEN);
                    } else {
                        int visibility = SYSTEM_UI_FLAG_IMMERSIVE
                                | SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                                | SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                                | SYSTEM_UI_FLAG_LAYOUT_STABLE
                                | SYSTEM_UI_FLAG_FULLSCREEN
                                | SYSTEM_UI_FLAG_HIDE_NAVIGATION;

                        // Above API 19, sticky immersive mode lets the bars reappear briefly on a
                        // swipe without clearing these flags.
                        visibility |= android.os.Build.VERSION.SDK_INT > 19 ? View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY : 0;

                        setSystemUiVisibility(visibility);
                    }
                }
                break;
        }

        if( mMediaController != null ) {
            mMediaController.hide();
        }
        mIsShowUI = false;
        if( mOnShowUIListener != null )
            mOnShowUIListener.onHideUI();
    }

    @Override
    public void onWindowFocusChanged(boolean hasWindowFocus) {
        super.onWindowFocusChanged(hasWindowFocus);
        Log.i(TAG, "onWindowFocusChanged " + hasWindowFocus);
    }

    public ISubtitleLayout getSubtitleView() {
        return mSubtitleView;
    }

    /**
     * Should be paired with onResume from the host's lifecycle; the player and the controller
     * receive matching calls.
     */
    public void onPause() {

        mIsBackground = true;

        if( mMediaPlayer != null )
            mMediaPlayer.onPause();

        if( mMediaController != null )
            mMediaController.onPause();
    }

    /**
     * Besides resuming the player and controller, it re-applies the controller layout and video
     * scaling for the current size.
     */
    public void onResume() {

        mIsBackground = false;

        if( mMediaPlayer != null )
            mMediaPlayer.onResume();

        if( mMediaController != null )
            mMediaController.onResume();
        recalcLayout(false);
    }

    /**
     * Passes the current item to the playlist's shuffle, then refreshes the controller buttons.
     */
    @Override
    public void setShuffle(boolean shuffle) {
        if( mMediaPlayerPlayList != null )
            mMediaPlayerPlayList.setShuffle(shuffle, mMediaPlayerPlayList.getCurrentItem());

        updateMediaControllerButton();
    }

    @Override
    public void setMediaListRepeat(boolean enable) {
        if( mMediaPlayerPlayList != null )
            mMediaPlayerPlayList.setMediaListRepeat(enable);

        updateMediaControllerButton();
    }

    @Override
    public MediaPlayerPlayList getMediaPlayerPlayList() {
        return mMediaPlayerPlayList;
    }

    /**
     * Same item selection as setMediaPlayerList, but with an explicit item. mMediaPlayerPlayList
     * must be set whenever a prepare listener exists.
     */
    @Override
    public void playMediaPlayItem(MediaPlayerItem mediaPlayerItem) {
        if( mOnPrepareListener != null ) {

            mMediaPlayerPlayList.setCurrentItem(mediaPlayerItem);
            if( getContext().getPackageName().equalsIgnoreCase("com.peldavo.nplayer.pro")) {
                if( mOnPrepareListener.onPrepare(this, mediaPlayerItem) == true ) {
                    play(mediaPlayerItem);
                } else {
                    if( mMediaPlayer != null )
                        stopPlayback();
                }
            } else {
                while( mOnPrepareListener.onPrepare(this, mediaPlayerItem) == false ) {
                    if (mMediaPlayerPlayList.hasNext())
                        mMediaPlayerPlayList.next();
                    else {
                        if (mMediaPlayerPlayList.isMediaListRepeat() == false) {
                            stopPlayback();
                            return;
                        }
                        mMediaPlayerPlayList.next();
                    }
                    mediaPlayerItem = mMediaPlayerPlayList.getCurrentItem();
                }

                if (mediaPlayerItem != null)
                    play(mediaPlayerItem);

            }
        } else {
            play(mediaPlayerItem);
        }
    }

    @Override
    public int getDecoderType() {
        return mDecoderType;
    }

    @Override
    public String getDecoderName() {
        if( mMediaPlayer != null )
            return mMediaPlayer.getDecoderName();
        return "";
    }

    /**
     * These methods call the player without a null check, so they need a current player.
     */
    @Override
    public boolean isLooping() {
        return mMediaPlayer.isLooping();
    }

    @Override
    public void startScrubbing(boolean fast) {
        mMediaPlayer.startScrubbing(fast);
    }

    @Override
    public void scrubToTime(double time) {
        mMediaPlayer.scrubToTime(time);
    }

    @Override
    public void stopScrubbing() {
        mMediaPlayer.stopScrubbing();
    }

    @Override
    public boolean isScrubbing() {
        return mMediaPlayer.isScrubbing();
    }

    @Override
    public void showSubtitle(boolean flag) {
        mMediaPlayer.showSubtitle(flag);
    }

    /**
     * A-B repeat calls are dropped without a player, and the position getters return -1.
     */
    @Override
    public void setABRepeatMode(int abRepeatMode) {
        if( mMediaPlayer != null )
            mMediaPlayer.setABRepeatMode(abRepeatMode);
    }

    @Override
    public void setABRepeatStartPosition(double position) {
        if( mMediaPlayer != null )
            mMediaPlayer.setABRepeatStartPosition(position);
    }

    @Override
    public void setABRepeatEndPostion(double position) {
        if( mMediaPlayer != null )
            mMediaPlayer.setABRepeatEndPosition(position);
    }

    @Override
    public double getABRepeatStartPosition() {
        if( mMediaPlayer != null )
            return mMediaPlayer.getABRepeatStartPosition();
        return -1;
    }

    @Override
    public double getABRepeatEndPosition() {
        if( mMediaPlayer != null )
            return mMediaPlayer.getABRepeatEndPosition();
        return -1;
    }

    @Override
    public boolean isABRepeatMode() {
        if( mMediaPlayer != null )
            return mMediaPlayer.isABRepeatMode();
        return false;
    }

    /**
     * Sets the listener on the current player only; initMediaPlayer does not reapply it to later
     * players.
     */
    @Override
    public void setOnABRepeatListener(MediaPlayer.OnABRepeatListener listener) {
        if( mMediaPlayer != null )
            mMediaPlayer.setOnABRepeatListener(listener);
    }

    @Override
    public MediaPlayer.ABRepeatInfo getCurABRepeatInfo() {
        if( mMediaPlayer != null )
            return mMediaPlayer.getCurABRepeatInfo();
        return null;
    }

    @Override
    public boolean isHardwareVideoDecodingAvailable() {
        if( mMediaPlayer != null )
            return mMediaPlayer.isHardwareVideoDecodingAvailable();
        return false;
    }

    @Override
    public boolean isHardwareVideoDecodingEnabled() {
        if( mMediaPlayer != null )
            return mMediaPlayer.isHardwareVideoDecodingEnabled();
        return false;
    }

    @Override
    public void setHardwareVideoDecodingEnabled(boolean enabled) {
        if( mMediaPlayer != null )
            mMediaPlayer.setHardwareVideoDecodingEnabled(enabled);
    }

    @Override
    public boolean getHardwareCodecEnabled(String mimeType) {
        if( mMediaPlayer != null )
            return mMediaPlayer.getHardwareCodecEnabled(mimeType);
        return false;
    }

    @Override
    public void setHardwareCodecEnabled(String mimeType, boolean enabled) {
        if( mMediaPlayer != null )
            mMediaPlayer.setHardwareCodecEnabled(mimeType, enabled);
    }

    /**
     * Fixed values; this view keeps no drill-mode state, and the setters do nothing.
     */
    @Override
    public boolean isDrillMode() {
        return false;
    }

    @Override
    public void setDrillMode(boolean flag) {

    }

    @Override
    public boolean isShowDrillModeSubtitle() {
        return false;
    }

    @Override
    public void setShowDrillModeSubtitle(boolean flag) {

    }

    @Override
    public int getMaxDrillCount() {
        return 0;
    }

    @Override
    public void setMaxDrillCount(int count) {

    }

    public void setOnScalingModeChangedListener(OnScalingModeChangedListener listener) {
        mOnScalingModeChangedListener = listener;
    }

    public void setOnVideoSizeChanged(MediaPlayer.OnVideoSizeChangedListener listener) {
        mOnVideoSizeChangedListener = listener;
    }

    public void setOnAudioStreamChangedListener(MediaPlayer.OnAudioStreamChangedListener listener) {
        mOnAudioStreamChangedListener = listener;
    }
    public void setOnVideoStreamChangedListener(MediaPlayer.OnVideoStreamChangedListener listener) {
        mOnVideoStreamChangedListener = listener;
    }

    protected void updateMediaControllerButton() {
        if( mMediaController == null )
            return;
        mMediaController.updateControlls();
    }

    /**
     * Restarts the auto-hide delay from now when the settings enable auto-hide and the resource
     * delay is non-zero. Each call cancels the previous pending hide, so repeated user activity
     * keeps pushing the hide back.
     */
    public void updateHideUITime() {
        if( mUIHandler != null ){

            if( SettingManager.getAutoHideMenu(getContext()) == false )
                return;

            // Delay in milliseconds, read from an integer resource and passed to postDelayed.
            int hideTime = getContext().getResources().getInteger(R.integer.mc_ui_hide_time);
            if( hideTime == 0 )
                return;

            mUIHandler.removeCallbacks(mUIRunnable);
            mUIHandler.postDelayed(mUIRunnable, hideTime);
        }
    }

    /**
     * Starts one item. It makes the item current, or takes the next item if this one is not in the
     * list, stops the old player, queues the item's embedded and external subtitle sources on a
     * fresh player, and calls setVideoPath. Failures from setVideoPath are sent to the error
     * listener with an unknown-error code instead of being thrown.
     */
    public void play(MediaPlayerItem mediaPlayerItem) {

        if( mMediaPlayerPlayList == null )
            return;

        int index = mMediaPlayerPlayList.indexOfItem(mediaPlayerItem);
        if( index != -1)
            mMediaPlayerPlayList.setCurrentItem(mediaPlayerItem);
        else
            mediaPlayerItem = mMediaPlayerPlayList.next();

        if( mediaPlayerItem == null )
            return;
        // Stopping before the subtitles are added matters: addTimedTextSource then creates the new
        // player that setVideoPath reuses.
        stopPlayback();

        mCurrentMediaPlayerItem = mediaPlayerItem;
        List subtitles = mediaPlayerItem.getSubtitles();
        if( subtitles != null) {
            for (int i = 0; i < subtitles.size(); i++) {
                SubtitleInfo info = (SubtitleInfo) subtitles.get(i);
                addTimedTextSource(info.getName(), info.getUrl(), info.getMimeType());
            }
        }

        List<SubtitleInfo> extSubtitles = mediaPlayerItem.getExtSubtitles();
        if( extSubtitles != null) {
            for (int i = 0; i < extSubtitles.size(); i++) {
                SubtitleInfo info = extSubtitles.get(i);
                addTimedTextSource(info.getName(), info.getUrl(), info.getMimeType());
            }
        }

        try {
            setVideoPath(mediaPlayerItem.getUrl());
        } catch (Exception e) {
            e.printStackTrace();
            if( mOnErrorListener != null )
                mOnErrorListener.onError(mMediaPlayer, android.media.MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
        }

        NLog.i(TAG, "setVideoPath(mIsTryDecoderChange=" + mIsTryDecoderChange + ") : ");
    }

    /**
     * Every size change re-runs the controller layout and the video scaling, posted so they see
     * the new size.
     */
    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        recalcLayout(true);
    }

    @Override
    public int getMediaType() {
        if( mMediaPlayer != null )
            return mMediaPlayer.getMediaType();
        return 0;
    }

    @Override
    public boolean isShowLyrics() {
        return mIsShowLyrics;
    }

    /**
     * Only changes this view's visibility. onPrepared still hides the lyrics for non-audio media
     * and for audio without lyrics.
     */
    @Override
    public void setShowLyrics(boolean enable) {
        mIsShowLyrics = enable;

        int visibility = GONE;
        if( mIsShowLyrics )
            visibility = VISIBLE;
        mTextLyrics.setVisibility(visibility);
        if( mOnShowLyricsListener != null ) {
            mOnShowLyricsListener.onShowLyrics(enable);
        }
    }

    @Override
    public boolean isAvaiableLyrics() {
        if( mMediaPlayer.getLyrics() == null )
            return false;

        if( mMediaPlayer.getLyrics().length() > 0 ) {
            return true;
        }

        return false;
    }

    @Override
    public String getLyrics() {
        if( mMediaPlayer != null ) {
            return mMediaPlayer.getLyrics();
        }
        return null;
    }

    @Override
    public Bitmap getAttachedPicture() {
        if( mMediaPlayer != null )
            return mMediaPlayer.getAttachedPicture();
        return null;
    }

    @Override
    public double getVideoWidth() {
        if( mMediaPlayer != null )
            return mMediaPlayer.getVideoWidth();
        return 0;
    }

    @Override
    public double getVideoHeight() {
        if( mMediaPlayer != null )
            return mMediaPlayer.getVideoHeight();
        return 0;
    }

    @Override
    public int getOpenState() {
        if( mMediaPlayer != null )
            return mMediaPlayer.getOpenState();
        return 0;
    }

    @Override
    public int getPlaybackState() {
        return mPlaybackState;
    }

    public double getNetworkBufferTime() {
        if( mMediaPlayer != null )
            return mMediaPlayer.getNetworkBufferTime();
        return 0;
    }

    public void setNetworkBufferTime(double time) {
        if( mMediaPlayer != null )
            mMediaPlayer.setNetworkBufferTime(time);
    }

    private String mDefaultAudioRenderer = "AudioTrack";
    /**
     * Stored for future players, and applied now as a static MediaPlayer setting only when a
     * player exists.
     */
    public void setDefaultAudioRenderer(String name) {
        mDefaultAudioRenderer = name;
        if( mMediaPlayer != null ) {
            MediaPlayer.setDefaultAudioRenderer(mDefaultAudioRenderer);
        }
    }

    /**
     * A static MediaPlayer setting, applied only when a player exists.
     */
    public void setAudioOutputStereoDownmix(boolean enable) {
        if( mMediaPlayer != null ) {
            MediaPlayer.setAudioOutputStereoDownmix(enable);
        }
    }

    public float getStreamVolume() {
        return 1.0f;
    }

    /**
     * Volume stubs; setStreamVolume is the call that reaches the player.
     */
    @Override
    public void setVolume(double vol) {

    }

    @Override
    public double getVolume() {
        return 1.0;
    }

    @Override
    public void setStreamVolume(double volume) {
        if( mMediaPlayer != null ) {
            mMediaPlayer.setStreamVolume(volume);
        }
    }

    public void suspend() {
    }

    /**
     * Remote decoder types, UPNP and CHROMECAST, ignore suspend calls; local ones call start or
     * pause.
     */
    @Override
    public void suspendResume() {
        if( getDecoderType() == DecoderType.UPNP )
            return;

        if( getDecoderType() == DecoderType.CHROMECAST )
            return;
        start();
    }

    @Override
    public void suspendPause() {
        if( getDecoderType() == DecoderType.UPNP )
            return;
        if( getDecoderType() == DecoderType.CHROMECAST )
            return;

        pause();
    }

    @Override
    public void beginPreview() {
    }

    @Override
    public void endPreview() {
    }

    @Override
    public boolean isBuffering() {
        return true;
    }

    @Override
    public void setBuffering(boolean buffering, boolean enable) {
    }

    public void resume() {
    }

    public void setOnShowLyricsListener(OnShowLyricsListener listener) {
        mOnShowLyricsListener = listener;
    }

    public void setOnSubtitleFontSizeChangedListener(OnSubtitleFontSizeChangedListener listener) {
        mOnSubtitleFontSizeChangedListener = listener;
    }

    public void setOnSubtitlePositionChangedListener(OnSubtitlePositionChangedListener listener) {
        mOnSubtitlePositionChangedListener = listener;
    }

    public void setOnSubtitleTrackSelectedListener(OnSubtitleTrackSelectedListener listener) {
        mOnSubtitleTrackSelectedListener = listener;
    }

    public void setOnSubtitleLongPressedListener(OnSubtitleLongPressedListener listener) {
        mOnSubtitleLongPressedListener = listener;
    }

    public void setOnVideoMirrorChangedListener(OnVideoMirrorChangedListener listener) {
        mOnVideoMirrorChangedListener = listener;
    }

    public void setOnSubtitleShowChangedListener(OnSubtitleShowChangedListener listener) {
        mOnSubtitleShowChangedListener = listener;
    }

    public void setOnAspectRatioChagnedListener(OnAspectRatioChagnedListener listener) {
        mOnAspectRatioChagnedListener = listener;
    }

    /**
     * Reads the size back from the subtitle view rather than echoing the argument to the listener.
     */
    @Override
    public void setSubtitleFontSize(double size) {
        mSubtitleView.setTextSize(size);
        if( mOnSubtitleFontSizeChangedListener != null )
            mOnSubtitleFontSizeChangedListener.onFontChanged(mSubtitleView.getTextSize());
    }

    @Override
    public double getSubtitleFontSize() {
        return mSubtitleView.getTextSize();
    }

    @Override
    public float getSubtitleFontPosition() {
        return mSubtitleView.getPosition();
    }

    @Override
    public void setSubtitleFontPosition(float position) {
        mSubtitleView.setPosition(position);
        if( mOnSubtitlePositionChangedListener != null )
            mOnSubtitlePositionChangedListener.onPositionChanged(mSubtitleView.getPosition());
    }

    /**
     * Changes the label only while the UI is hidden; while the UI is shown, hideUI applies the
     * flag later.
     */
    public void showPlayTime(boolean flag) {
        mIsShowTextPlayTime = flag;
        if( !mIsShowUI && mIsShowTextPlayTime ) {
            mTextPlayTime.setVisibility(View.VISIBLE);
        } else if( !mIsShowUI ) {
            mTextPlayTime.setVisibility(View.GONE);
        }
    }

    /**
     * Creates a player for the current decoder type, restores the remembered settings (renderer,
     * external-subtitle flag, looping and charset) and installs the callbacks that route player
     * events back through this view. If construction throws, it logs the exception and leaves
     * mMediaPlayer as it was.
     */
    private void initMediaPlayer() {
        try {
            // Falls back to the platform decoder when only the embedded player is supported.
            if( mDecoderType == DecoderType.NPLAYER && nPlayerSDK.isOnlyEmbeddedPlayerSupported() ) {
                mDecoderType = DecoderType.ANDROID;
            }

            switch (mDecoderType) {
                case VideoView.DecoderType.ANDROID:
                case VideoView.DecoderType.NPLAYER:
                    mMediaPlayer = new MediaPlayer(getContext(), mDecoderType);
                    break;
                case VideoView.DecoderType.UPNP:
                case VideoView.DecoderType.CHROMECAST:
                    mMediaPlayer = new MediaPlayer(getContext(), mSelectUPnPDevice);
                    break;
            }

        } catch( Exception e ) {
            e.printStackTrace();
            return;
        }

        MediaPlayer.setDefaultAudioRenderer(mDefaultAudioRenderer);
        mMediaPlayer.onPause();

        mMediaPlayer.setExternalSubtitleEnabled(DataManager.getInstance(getContext()).isExternalSubtitle());

        mMediaPlayer.setLooping(mIsLooping);

        if( mSubtitleCharset != null )
            mMediaPlayer.setTimedTextCharset(mSubtitleCharset);

        // On completion without looping, the playlist's repeat mode decides what comes next: NONE
        // plays the next item if there is one, ONE seeks to 0 and starts again, and ALL plays the
        // next item.
        mMediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                Log.i(TAG, "onCompletion");
                if( mCompletionListener != null )
                    mCompletionListener.onCompletion(mp);
                if( mp.isLooping() == false ) {
                    if(mMediaPlayerPlayList != null ) {
                        MediaPlayerPlayList.REPEAT_MODE repeatMode = mMediaPlayerPlayList.getRepeatMode();
                        if( repeatMode == MediaPlayerPlayList.REPEAT_MODE.REPEAT_MODE_NONE ) {
                            if( mMediaPlayerPlayList.hasNext() ) {
                                playNext();
                            }
                        } else if( repeatMode == MediaPlayerPlayList.REPEAT_MODE.REPEAT_MODE_ONE ) {
                            seekTo(0);
                            start();
                        } else if( repeatMode == MediaPlayerPlayList.REPEAT_MODE.REPEAT_MODE_ALL ) {
                            playNext();
                        }
                    }
                } else {
                    Log.i(TAG, "onCompletion looping " + mp.isLooping());
                }
            }
        });

        // Errors are handled on the main thread. The handler hides the UI and lets the client
        // listener claim the error; otherwise it shows a non-cancellable dialog whose OK button
        // finishes the hosting activity. Returning true tells the player the error was handled.
        mMediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {

            @Override
            public boolean onError(final MediaPlayer mp, final int what, final int extra) {

                // The player's completion path is detached, so a failed item does not advance the
                // playlist.
                mp.setOnCompletionListener(null);

                Log.e(TAG, "onError : " + what + " " + extra);

                mHandler.post(new Runnable() {
                    @Override
                    public void run() {

                        hideUI();

                        // While a dialog is up, further errors are ignored, and the client
                        // listener is not called for them.
                        if (mAlertError != null)
                            return;

                        boolean handled = false;

                        if( mOnErrorListener != null )
                            handled = mOnErrorListener.onError(mp, what, extra);
                        // Platform-decoder errors map what and extra to message resources. When
                        // extra is recognised, its text is appended after a colon.
                        if (mDecoderType == DecoderType.ANDROID) {
                            if (handled == false) {
                                mAlertError = new AlertDialog.Builder(getContext());
                                mAlertError.setCancelable(false);
                                String title = "";
                                switch (what) {

                                    case 1:

                                        title = getContext().getString(R.string.media_error_unknown);
                                        break;
                                    case 100:

                                        title = getContext().getString(R.string.media_error_server_died);
                                        break;

                                    default:
                                        title = getContext().getString(R.string.media_error_unknown) + "(" + what + ")";
                                        break;
                                }

                                String subTitle = "";

                                switch (extra) {
                                    case -1004:

                                        subTitle = getContext().getString(R.string.media_error_io);
                                        break;
                                    case -1007:

                                        subTitle = getContext().getString(R.string.media_error_malformed);
                                        break;
                                    case -110:

                                        subTitle = getContext().getString(R.string.media_error_timed_out);
                                        break;
                                    case -1010:

                                        subTitle = getContext().getString(R.string.media_error_unsupported);
                                        break;
                                }

                                if (subTitle.length() > 0)
                                    mAlertError.setMessage(title + " : " + subTitle);
                                else
                                    mAlertError.setMessage(title);
                                mAlertError.setPositiveButton(getContext().getString(R.string.ok), new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {

                                        mAlertError = null;
                                        dialog.dismiss();
                                        if (getContext() instanceof Activity)
                                            mHandler.post(new Runnable() {
                                                @Override
                                                public void run() {
                                                    ((Activity) getContext()).finish();
                                                }
                                            });

                                    }
                                });

                                mAlertError.show();
                            }
                        } else if (mDecoderType != DecoderType.ANDROID) {
                            if (handled == false) {
                                // On the non-platform path, this what value never produces a
                                // dialog.
                                if (what != -38) {

                                    mHandler.post(new Runnable() {
                                        @Override
                                        public void run() {

                                            mAlertError = new AlertDialog.Builder(getContext());
                                            mAlertError.setCancelable(false);

                                            switch (what) {
                                                case 1:
                                                    mAlertError.setMessage(getContext().getString(R.string.media_error_1));
                                                    break;
                                                case 2:
                                                    mAlertError.setMessage(getContext().getString(R.string.media_error_2));
                                                    break;
                                                case 3:
                                                    mAlertError.setMessage(getContext().getString(R.string.media_error_3));
                                                    break;
                                                case 4:
                                                    mAlertError.setMessage(getContext().getString(R.string.media_error_4));
                                                    break;
                                                case 5:
                                                    mAlertError.setMessage(getContext().getString(R.string.media_error_5));
                                                    break;
                                                case 6:
                                                    mAlertError.setMessage(getContext().getString(R.string.media_error_6));
                                                    break;
                                                case 7:
                                                    mAlertError.setMessage(getContext().getString(R.string.media_error_7));
                                                    break;
                                                case 8:
                                                    mAlertError.setMessage(getContext().getString(R.string.media_error_8));
                                                    break;
                                                case 9:
                                                    mAlertError.setMessage(getContext().getString(R.string.media_error_9));
                                                    break;
                                                case 10:
                                                    mAlertError.setMessage(getContext().getString(R.string.media_error_10));
                                                    break;
                                                case 11:
                                                    mAlertError.setMessage(getContext().getString(R.string.media_error_11));
                                                    break;
                                                case 13:
                                                    mAlertError.setMessage(getContext().getString(R.string.media_error_13));
                                                    break;

                                                case -38:
                                                    break;

                                                default:
                                                    // Other codes show a fixed message with the code
                                                    // appended. Two negative codes have their own fixed
                                                    // messages.
                                                    mAlertError.setMessage("알수 없는 에러 " + what);
                                                    break;

                                                case -10002:
                                                    mAlertError.setMessage("인증 요청을 실패 하였습니다. 관리자에게 문의 하거나 다시 시도하여 주십시오.");
                                                    break;

                                                case -10003:
                                                    mAlertError.setMessage("사용자 아이디가 다른 장치에서 사용 중 입니다.");
                                                    break;
                                            }
                                            mAlertError.setPositiveButton(getContext().getString(R.string.ok), new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialog, int which) {

                                                    mAlertError = null;
                                                    dialog.dismiss();
                                                    if (getContext() instanceof Activity)
                                                        mHandler.post(new Runnable() {
                                                            @Override
                                                            public void run() {
                                                                ((Activity) getContext()).finish();
                                                            }
                                                        });

                                                }
                                            });

                                            mAlertError.show();
                                        }
                                    });
                                }
                            }
                        }

                    }
                });

                return true;
            }
        });

        // Info events drive the spinner and the play state first. They then go to this view's
        // onInfo and the controller, and finally to the client listener, whose result is returned.
        mMediaPlayer.setOnInfoListener(new MediaPlayer.OnInfoListener() {

            @Override
            public boolean onInfo(MediaPlayer mp, int what, int extra) {

                switch( what ) {
                    case MediaPlayer.MEDIA_INFO_OPENSTATE_OPENING:

                        // Opening a new file clears the previous bitmap subtitle or cover and
                        // hides the lyrics until onPrepared decides what to show.
                        mProgressBar.setVisibility(ProgressBar.VISIBLE);
                        mBitmapSubtiteView.setBitmap(null);
                        mTextLyrics.setVisibility(GONE);
                        Log.i(TAG, "onInfo MEDIA_INFO_OPENSTATE_OPENING");
                        break;

                    case MediaPlayer.MEDIA_INFO_OPENSTATE_OPENED:
                        mProgressBar.setVisibility(ProgressBar.GONE);
                        Log.i(TAG, "onInfo MEDIA_INFO_OPENSTATE_OPENED");
                        break;

                    case MediaPlayer.MEDIA_INFO_OPENSTATE_AUTHORIZING:
                        mProgressBar.setVisibility(ProgressBar.VISIBLE);
                        FrameLayout.LayoutParams progressBarParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
                        progressBarParams.gravity = Gravity.CENTER;
                        mProgressBar.setLayoutParams(progressBarParams);
                        Log.i(TAG, "onInfo MEDIA_INFO_OPENSTATE_AUTHORIZING");
                        break;

                    case MediaPlayer.MEDIA_INFO_OPENSTATE_AUTHORIZED:
                        mProgressBar.setVisibility(ProgressBar.GONE);
                        Log.i(TAG, "onInfo MEDIA_INFO_OPENSTATE_AUTHORIZED");
                        break;

                    case MediaPlayer.MEDIA_INFO_BUFFERING_START:
                        mProgressBar.setVisibility(ProgressBar.VISIBLE);
                        Log.i(TAG, "onInfo MEDIA_INFO_BUFFERING_START");
                        break;

                    case MediaPlayer.MEDIA_INFO_BUFFERING_END:
                        mProgressBar.setVisibility(ProgressBar.GONE);
                        Log.i(TAG, "onInfo MEDIA_INFO_BUFFERING_END");
                        break;

                    // The play-time timer runs only while the state is playing.
                    case MediaPlayer.MEDIA_INFO_PLAYSTATE_PLAYING:
                        mPlaybackState = MediaPlayer.MEDIA_INFO_PLAYSTATE_PLAYING;
                        startTimer();
                        break;

                    case MediaPlayer.MEDIA_INFO_PLAYSTATE_PAUSED:
                        mPlaybackState = MediaPlayer.MEDIA_INFO_PLAYSTATE_PAUSED;
                        stopTimer();
                        break;

                    case MediaPlayer.MEDIA_INFO_PLAYSTATE_STOPPED:
                        mPlaybackState = MediaPlayer.MEDIA_INFO_PLAYSTATE_STOPPED;
                        stopTimer();
                        break;

                    default:
                        break;

                }
                VideoView.this.onInfo(mp, what, extra);
                if( mMediaController != null )
                    mMediaController.onInfo(VideoView.this, what, extra);
                if( mOnInfoListener != null )
                    return mOnInfoListener.onInfo(mp, what, extra);

                return false;
            }
        });
        // Sets up the overlays for the prepared media. Remote decoder types show the connected
        // icon. Local audio shrinks the surface, shows the attached picture or a music icon, and
        // shows lyrics when they are enabled and present; local video shows the SurfaceView. It
        // then applies the stored rate, completes a pending decoder change and notifies the
        // listeners.
        mMediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {

                Log.i(TAG, "getAttachedPicture : " + mp.getAttachedPicture());

                // The values 2 and 3 equal DecoderType.UPNP and DecoderType.CHROMECAST.
                if( mp.getDecoderType() == 2 ||
                    mp.getDecoderType() == 3 ) {
                    mDecoderTypeImageView.setVisibility(View.VISIBLE);
                    mDecoderTypeImageView.setImageResource(R.drawable.connected_normal);
                    Log.i(TAG, "onPrepared 1 ");
                } else {
                    Log.i(TAG, "onPrepared 2 ");
                    mBitmapSubtiteView.setBitmap(null);
                    mDecoderTypeImageView.setVisibility(View.GONE);

                    mTextLyrics.setVisibility(GONE);
                    if( mp.getMediaType() == MediaPlayer.MEDIA_TYPE_AUDIO ) {
                        Log.i(TAG, "onPrepared 3");
                        hideSurfaceiView();

                        if( mp.getAttachedPicture() != null )
                        {
                            mBitmapSubtiteView.setBitmap(mp.getAttachedPicture());
                            // Rescales so the cover-art frame follows the current scaling mode.
                            setScalingMode(mScalingMode, false);
                        } else {
                            mDecoderTypeImageView.setVisibility(View.VISIBLE);
                            mDecoderTypeImageView.setImageResource(R.drawable.musicplay_normal);
                        }

                        if( mIsShowLyrics == true ) {
                            String lyrics = mp.getLyrics();
                            if (lyrics != null && lyrics.length() > 0) {
                                // Normalises CRLF and lone CR line endings to LF before display.
                                lyrics = lyrics.replaceAll("\r\n", "\n").replaceAll("\r", "\n");
                                mTextLyrics.setText(lyrics);
                                mTextLyrics.setVisibility(VISIBLE);
                            } else {
                                mTextLyrics.setText("");
                                mTextLyrics.setVisibility(GONE);
                            }
                        } else {
                            mTextLyrics.setVisibility(GONE);
                        }
                    } else {

                        Log.i(TAG, "onPrepared 4 : " + mSurfaceView);
                        if( mSurfaceView != null ) {
                            mSurfaceView.setVisibility(VISIBLE);
                            Log.i(TAG, "setDisplay : 1111111");
                        }

                    }
                }

                // The rate kept in mPlaybackRate from earlier playback carries over to each new
                // player.
                mp.setPlaybackRate(mPlaybackRate);

                if(mIsTryDecoderChange == true) {
                    mIsTryDecoderChange = false;
                    mProgressBar.setVisibility(GONE);
                    if( mOnDecoderTypeChangeListener != null )
                        mOnDecoderTypeChangeListener.onDecoderTypeChangeEnd();
                }

                if(mOnPreparedListener != null)
                    mOnPreparedListener.onPrepared(mp);
                if( mMediaController != null ) {
                    mMediaController.setCurrentTime(mp.getCurrentPosition());
                }

                Log.i(TAG, "onPreparedListener");

            }
        });

        // Each event replaces the text and reveals the view while subtitles are enabled; otherwise
        // the view is hidden.
        mMediaPlayer.setOnTimedTextListener(new MediaPlayer.OnTimedTextListener() {
            @Override
            public void onTimedText(MediaPlayer mp, String text) {
                if (mIsShowSubtitle == true) {
                    mSubtitleView.setText(text);
                    mSubtitleView.setVisibility(VISIBLE);
                } else {
                    mSubtitleView.setVisibility(GONE);
                }
            }
        });

        // While subtitles are disabled, bitmaps are ignored, and the last bitmap shown stays until
        // it is replaced or cleared.
        mMediaPlayer.setOnTimedBitmapListener(new MediaPlayer.OnTimedBitmapListener() {
            @Override
            public void onTimedBitmap(MediaPlayer mp, Bitmap bitmap) {
                if( mIsShowSubtitle ) {
                    mBitmapSubtiteView.setBitmap(bitmap);
                    bringChildToFront(mBitmapSubtiteView);
                }
            }
        });

        mMediaPlayer.setOnVideoSizeChangedListener(new MediaPlayer.OnVideoSizeChangedListener() {
            @Override
            public void onVideoSizeChanged(MediaPlayer mp, int width, int height) {
                Log.i("VideoView", "onVideoSizeChanged : " + width + " " + height);
                // Rescales for the new decoded size before telling the client.
                setScalingMode(mScalingMode, false);
                if( mOnVideoSizeChangedListener != null )
                    mOnVideoSizeChangedListener.onVideoSizeChanged(mp, width, height);

            }
        });

        mMediaPlayer.setOnSubtitleDownloadListener(new MediaPlayer.OnSubtitleDownloadListener() {
            @Override
            public void onSubtitleDownloadComplete() {
                Log.i("VideoView", "onSubtitleDownloadComplete");
                if( mOnSubtitleDownloadListener != null )
                    mOnSubtitleDownloadListener.onSubtitleDownloadComplete();
            }
        });

        mMediaPlayer.setOnVideoDecoderChangedListener(new MediaPlayer.OnVideoDecoderChangedListener() {
            @Override
            public void onVideoDecoderChanged(MediaPlayer mp, boolean useHardwareDecoder) {
                if( mOnVideoDecoderChangedListener != null )
                    mOnVideoDecoderChangedListener.onVideoDecoderChanged(mp, useHardwareDecoder);
            }
        });

        mMediaPlayer.setOnAudioStreamChangedListener(new MediaPlayer.OnAudioStreamChangedListener() {
            @Override
            public void onAudioStreamChanged(MediaPlayer mp, int channels) {
                // Broadcast on NotificationCenter as well as to the direct listener.
                NotificationCenter.defaultCenter().postNotification(ON_AUDIO_STREAM_CHANGED, Integer.valueOf(channels));
                if( mOnAudioStreamChangedListener != null )
                    mOnAudioStreamChangedListener.onAudioStreamChanged(mp, channels);
            }
        });

        mMediaPlayer.setOnVideoStreamChangedListener(new MediaPlayer.OnVideoStreamChangedListener() {
            @Override
            public void onVideoStreamChanged(MediaPlayer mp, int track) {
                NotificationCenter.defaultCenter().postNotification(ON_VIDEO_STREAM_CHANGED, Integer.valueOf(track));
                if( mOnVideoStreamChangedListener != null )
                    mOnVideoStreamChangedListener.onVideoStreamChanged(mp, track);

            }
        });

        mMediaPlayer.setOnSubtitleTrackSelectedListener(new MediaPlayer.OnSubtitleTrackSelectedListener() {
            @Override
            public void onTrackSelected(MediaPlayer mp, int index, boolean enabled) {
                if( mOnSubtitleTrackSelectedListener != null )
                    mOnSubtitleTrackSelectedListener.onTrackSelected(VideoView.this, index, enabled);
            }
        });

        if( mSubtitleView != null ) {
            mSubtitleView.setText("");
        }

        // Each new player starts with no forced aspect ratio.
        mAspectRatioWidth = 0;
        mAspectRatioHeight = 0;

    }

    /**
     * Subclass hook called for every info event, before the controller sees it. It keeps
     * mPlaybackRate in step with rate changes so that the next player gets the same rate.
     */
    protected void onInfo(MediaPlayer mp, int what, int extra) {
        if( what == MediaPlayer.MEDIA_INFO_PLAYBACK_RATE_UPDATE ) {
            mPlaybackRate = mp.getPlaybackRate();
        }
    }

    /**
     * Replaces the subtitle layout implementation. It removes the old layout from the parent that
     * the output setting selects, builds the requested type, adds it to that same parent and
     * leaves it hidden until timed text arrives.
     */
    protected void setSubtitleLayoutType(int type) {

        // A request for the type already recorded returns early. init() records the text layout
        // type.
        if( type == mSubtitleLayerType )
            return;
        mSubtitleLayerType = type;

        if( DataManager.getInstance(getContext()).getOutputSubtitle() == 0 ) {
            if( mSubtitleView.getParent() != null )
                removeView(mSubtitleView);
        } else {
            if( mSubtitleView.getParent() != null )
                mVideoLayout.removeView(mSubtitleView);
        }

        if( mSubtitleLayerType == SUBTITLE_LAYER_TYPE_WEBVIEW ) {
            mSubtitleView =  new SubtitleWebViewLayout(getContext());
        } else if( mSubtitleLayerType == SUBTITLE_LAYER_TYPE_TEXTVIEW ) {
            mSubtitleView =  new SubtitleTextLayout(getContext());
        }
        mSubtitleView.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));

        if( DataManager.getInstance(getContext()).getOutputSubtitle() == 0 ) {
            addView(mSubtitleView);
        } else {
            mVideoLayout.addView(mSubtitleView);
        }
        mSubtitleView.setVisibility(GONE);
    }

    /**
     * Records the decoder for the next player built; it does not rebuild the current one. When a
     * player exists, it fires the change-start callback and flags the switch, so the next
     * onPrepared completes it.
     */
    public void setDecoderType(int decoderType) {
        if( mDecoderType == decoderType)
            return;

        if( decoderType == VideoView.DecoderType.UPNP || decoderType == VideoView.DecoderType.CHROMECAST ) {
            Log.i(TAG, "setDecodeType : DecoderType.UPNP");
            mDecoderTypeImageView.setVisibility(View.VISIBLE);
            mDecoderTypeImageView.setImageResource(R.drawable.connected_normal);
        } else {
            if( decoderType == VideoView.DecoderType.NPLAYER ) {
                Log.i(TAG, "setDecodeType : DecoderType.NPLAYER");
                if( nPlayerSDK.isOnlyEmbeddedPlayerSupported() ) {
                    decoderType = VideoView.DecoderType.ANDROID;
                }
            }
            mDecoderTypeImageView.setVisibility(View.GONE);
        }

        if( mMediaPlayer != null ) {
            if( mOnDecoderTypeChangeListener != null )
                mOnDecoderTypeChangeListener.onDecoderTypeChangeStart();

            mIsTryDecoderChange = true;
        }
        mDecoderType = decoderType;
    }

    public boolean isSeekable() {
        return mIsSeekable;
    }

    public void setSeekable(boolean seekable) {
        mIsSeekable = seekable;

        if( mSubtitleView != null )
            mSubtitleView.setSeekable(seekable);
    }

    /**
     * Applies the navigation setting. With value 0, the seek gets an unbounded range on the side
     * it moves toward, or on both sides for a seek to the same position; any other value passes
     * zero ranges. For example, a seek from 60 s to 30 s passes rewind MAX_VALUE and forward 0.
     */
    public void _seekTo(double msec) {
        if( mIsSeekable == false )
            return;

        if( DataManager.getInstance(getContext()).getNavigationValue() == 0 ) {
            double prevTime = getCurrentPosition();
            double nextTime = msec;

            double rewind = 0;
            double forward = 0;

            if( prevTime > nextTime ) {
                rewind = Double.MAX_VALUE;
            } else if( prevTime < nextTime ) {
                forward = Double.MAX_VALUE;
            } else {
                rewind = Double.MAX_VALUE;
                forward = Double.MAX_VALUE;
            }

            seekTo(msec, rewind, forward);
        } else {
            seekTo(msec, 0, 0);
        }
        if( mMediaPlayer != null ) {
            // For Soft Subtitle synchronization
            List<Subtitle> subtitleList = mMediaPlayer.getSubtitleList();
            if( subtitleList != null ) {
                for( Subtitle s : subtitleList ) {
                    s.sync(msec);
                }
            }
        }
    }

    @Override
    public void seekTo(double msec) {
        _seekTo(msec);
    }

    @Override
    public void seekTo(double msec, double rewindRange, double forwardRange) {
        if( mIsSeekable == false )
            return;
        if( mMediaPlayer != null )
            mMediaPlayer.seekTo(msec, rewindRange, forwardRange);
        if( mMediaPlayer != null ) {
            // For Soft Subtitle synchronization
            List<Subtitle> subtitleList = mMediaPlayer.getSubtitleList();
            if( subtitleList != null ) {
                for( Subtitle s : subtitleList ) {
                    s.sync(msec);
                }
            }
        }
    }

    /**
     * Pinch zoom for the lyrics text. The first two-finger move records the distance and the
     * current size, and later moves scale that size by the ratio of distances, clamped to 0.02 to
     * 1.0 of the view width. For example, starting 200 px apart at 0.035 and spreading to 300 px
     * gives 0.035*1.5 = 0.0525.
     */
    private void reiszeSubtitle(float x1, float y1, float x2, float y2) {
        double newDistance = distance(x1, y1, x2, y2);
        if( mOldDistance == 0 ) {
            mOldDistance = newDistance;
            mOldFontSize = mFontSize;
        }
        double diff = newDistance / mOldDistance;

        double newFontSize = mOldFontSize * diff;

        if( newFontSize > 1.0 ) {
            newFontSize = 1.0;
        } else if( newFontSize < 0.02 ) {
            newFontSize = 0.02;
        }
        setTextSize(newFontSize);
    }

    /**
     * Euclidean distance; (0,0) to (3,4) gives 5.
     */
    private double distance(double x1, double y1, double x2, double y2) {
        double xd = Math.pow(Math.abs(x2 - x1), 2);
        double yd = Math.pow(Math.abs(y2 - y1), 2);
        return Math.sqrt(xd + yd);
    }

    /**
     * Posts the frame size to mVideoLayout and centres it with margins. A 1440x1080 frame in a
     * 1920x1080 view gets left and right margins of 240 and top and bottom margins of 0. A frame
     * larger than the view gets negative margins, so fill mode overflows evenly on both sides.
     */
    protected void setResizeVideo(final int width, final int height, boolean immediate) {

        if (immediate == false) {
            mHandler.post(new Runnable() {
                @Override
                public void run() {

                    FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) mVideoLayout.getLayoutParams();
                    lp.height = height;
                    lp.width = width;
                    lp.leftMargin = (getWidth() - lp.width) / 2;
                    lp.topMargin = (getHeight() - lp.height) / 2;
                    lp.rightMargin = getWidth() - (lp.width + lp.leftMargin);
                    lp.bottomMargin = getHeight() - (lp.height + lp.topMargin);

                    // Sets the SurfaceView's own params to the frame size, which also undoes the
                    // 1x1 size that hideSurfaceiView applies for audio.
                    if (mSurfaceView != null) {
                        mSurfaceView.getLayoutParams().width = width;
                        mSurfaceView.getLayoutParams().height = height;
                        mSurfaceView.requestLayout();
                    }
                    mVideoLayout.requestLayout();
                }
            });
        }
    }

    /**
     * Removes the transient text right away through the handler and cancels the scheduled removal.
     */
    protected void clearText() {
        if( mTextDisplay != null ) {
            mHandler.removeMessages(MSG_DELETE_TEXT_VIEW);
            mHandler.sendEmptyMessage(MSG_DELETE_TEXT_VIEW);
        }
    }

    protected IMediaController getMediaController() {
        return mMediaController;
    }

    protected MediaPlayer getMediaPlayer() {
        return mMediaPlayer;
    }

    /**
     * Sets the lyrics font as a fraction of the view width; values above 1 reset to the 0.035
     * default. For example, 0.05 on a 720-pixel-wide view gives 36-pixel text, and before layout,
     * when the width is 0, the size is 0 pixels.
     */
    public void setTextSize(double newFontSize) {

        if( newFontSize > 1 )
            newFontSize = 0.035;
        mFontSize = newFontSize;

        int fontSize = (int) (mFontSize * getWidth());

        mTextLyrics.setTextSize( TypedValue.COMPLEX_UNIT_PX, fontSize );
    }

    private Timer mTimer;

    /**
     * Formats position and duration for the time label; it runs on the main thread through
     * mTimerHandler.
     */
    private Runnable mTimerRunnable = new Runnable() {
        @Override
        public void run() {
            String playTimeString = Util.timeToPlayerString(getCurrentPosition());
            String totalTimeString = Util.timeToPlayerString(getDuration());
            String text = String.format("%s/%s", playTimeString, totalTimeString);
            mTextPlayTime.setText(text);
        }
    };

    private Handler mTimerHandler = new Handler();

    /**
     * Ticks every 100 ms on a Timer thread and posts the label update to the main thread, removing
     * any queued update first so at most one is pending. stopTimer runs first so two timers never
     * overlap.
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
     * Cancels the Timer and any queued label update; it does nothing when no timer exists.
     */
    protected void stopTimer() {
        if( mTimer != null ) {
            mTimer.purge();
            mTimer.cancel();
            mTimer = null;

            mTimerHandler.removeCallbacks(mTimerRunnable);
        }
    }

    public boolean isShowUI() {
        return mIsShowUI;
    }

    /**
     * Audio keeps the SurfaceView but shrinks it to 1x1 pixel so the cover art and lyrics are
     * visible; setResizeVideo restores the size.
     */
    private void hideSurfaceiView() {

        if (mSurfaceView != null) {
            mSurfaceView.getLayoutParams().height = 1;
            mSurfaceView.getLayoutParams().width = 1;
            mSurfaceView.requestLayout();
        }
    }

    private void createSurfaceView() {
    }

    /**
     * Volatile so that the waiting loop in capture sees the worker thread's write.
     */
    private volatile boolean isThreadExit = false;

    private Bitmap bitmap = null;

    /**
     * Draws the SurfaceView into a bitmap the size of this view on a worker thread, while the
     * caller waits until that thread sets isThreadExit. It returns the bitmap field, which still
     * holds the previous capture, or null, when there is no SurfaceView.
     */
    public Bitmap capture(){
        isThreadExit = false;
        Thread thread = new Thread(){
            public void run(){
                try {
                    if( mSurfaceView != null ) {
                        bitmap = Bitmap.createBitmap(getWidth(), getHeight(), Bitmap.Config.ARGB_8888);
                        Canvas canvas = new Canvas(bitmap);

                        Canvas c = mSurfaceView.getHolder().lockCanvas();
                        mSurfaceView.draw(canvas);
                        if (c != null) {
                            mSurfaceView.getHolder().unlockCanvasAndPost(c);
                        }
                    }
                } finally {
                    isThreadExit = true;
                }
            }
        };

        thread.start();
        while(!isThreadExit) {
        }

        return bitmap;
    }

    /**
     * Stretches the current bitmap to the view bounds, which onSizeChanged keeps equal to the view
     * size. Runtime exceptions thrown while drawing are ignored.
     */
    private class BitmapSubtitleView extends View {
        public BitmapSubtitleView(Context context) {
            super(context);
        }

        private Bitmap mBitmap;
        private Rect mBounds;

        public void setBitmap(Bitmap bitmap) {
            mBitmap = bitmap;
            invalidate();
        }

        @Override
        protected void onDraw(Canvas canvas) {
            if (mBitmap != null) {
                try {
                    // A null source rectangle draws the whole bitmap, scaled into mBounds.
                    canvas.drawBitmap(mBitmap, null, mBounds, null);
                } catch (RuntimeException e) {
                }
            }
        }

        @Override
        protected void onSizeChanged(int w, int h, int oldw, int oldh) {
            mBounds = new Rect(0, 0, w, h);
            if (mBitmap != null) {
                Log.i(VideoView.this.TAG, String.format("bitmap subtitle : %d %d %d %d", w, h, mBitmap.getWidth(), mBitmap.getHeight()));
            }
        }
    }

    public interface OnScalingModeChangedListener {
        public void onScalingModeChanged(int mode);
    }

    public interface OnAspectRatioChagnedListener {
        public void onAspectRatioChanged(VideoView view, double widthRatio, double heightRatio);
    }

    /**
     * size is the value reported by the subtitle view, after a pinch or after setSubtitleFontSize.
     */
    public interface OnSubtitleFontSizeChangedListener {
        public void onFontChanged(double size);
    }

    public interface OnSubtitleLongPressedListener {
        public void onLongPressed();
    }

    public interface OnSubtitlePositionChangedListener {
        public void onPositionChanged(float posiition);
    }

    public interface OnSubtitleTrackSelectedListener {
        public void onTrackSelected(VideoView view, int trackIndex, boolean enabled);
    }

    public interface OnSubtitleShowChangedListener {
        public void onShowSubtitle( boolean show, boolean byUser );
    }

    /**
     * Told on every showUI and hideUI, and when the system bars reappear; close clears it.
     */
    private OnShowUIListener mOnShowUIListener;
}
