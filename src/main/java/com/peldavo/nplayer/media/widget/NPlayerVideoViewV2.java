/*
 * Adds touch gestures, zoom, on-screen feedback and settings popups to the VideoViewV2 player.
 * onTouchEvent sorts each touch into a one-finger drag or a two-finger "zoom" touch. On the first
 * real move it picks horizontal or vertical and left or right half. It then hands every later move
 * to onLeftRightDragGesture or onUpDownDragGesture, which act by the mode read from SettingManager
 * in init. Taps and long presses go through on_gesture, and pinches go through ScaleListener into
 * applyScale and setPos, which move mVideoLayout by its margins. Fields such as mStartPos,
 * mStartPosition, mMode and the mIs* flags hold one touch's state and are reset on down, up and
 * cancel. The show*Text overlays and the repeating seek and brightness timers all report back
 * through handlers on the thread that created them.
 */
package com.peldavo.nplayer.media.widget;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Point;
import android.graphics.PointF;
import android.media.AudioManager;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.FrameLayout;
import android.widget.PopupWindow;

import com.peldavo.common.widget.DonutProgress;
import com.peldavo.nplayer.data.DataManager;
import com.peldavo.nplayer.data.SettingManager;
import com.peldavo.nplayer.media.MediaPlayer;
import com.peldavo.nplayer.media.SubtitleInfo;
import com.peldavo.nplayer.sdk.R;
import com.peldavo.nplayer.utils.NLog;
import com.peldavo.nplayer.utils.NotificationCenter;
import com.peldavo.nplayer.utils.TwoFingerGestureDetector;
import com.peldavo.nplayer.utils.Util;
import com.peldavo.nplayer.widget.setting.DecoderSettingView;
import com.peldavo.nplayer.widget.setting.DrillModeSettingView;
import com.peldavo.nplayer.widget.setting.PlaySettingView;
import com.peldavo.nplayer.widget.setting.PlayerSettingView;
import com.peldavo.nplayer.widget.setting.RateSettingView;
import com.peldavo.nplayer.widget.setting.RepeatSettingView;
import com.peldavo.nplayer.widget.setting.ScreenSettingView;
import com.peldavo.nplayer.widget.setting.SubtitleSettingView;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

public class NPlayerVideoViewV2 extends VideoViewV2 {
    final public static int REPEAT_MODE_OPEN = 1;
    final public static int REPEAT_MODE_CLOSE = 2;

    final public String TAG = "NPlayerVideoViewV2";

    /**
     * Tap actions returned by the SettingManager tap, double-tap and long-press settings and
     * dispatched by on_gesture; NONE and POPUP_PLAY have no case there, and POPUP_PLAY is only
     * checked in onDoubleTap to reset zoom.
     */
    final public static int TAP_MODE_NONE = 0;
    final public static int TAP_MODE_SHOW_HIDE_MENU = 1;
    final public static int TAP_MODE_PLAY_PAUSE = 2;
    final public static int TAP_MODE_VIDEO_SCACLE = 3;
    final public static int TAP_MODE_SCREEN_LOCK = 4;
    final public static int TAP_MODE_POPUP_PLAY = 5;
    final public static int TAP_MODE_FAST_FORWARD_BACKWARD = 6;
    final public static int TAP_MODE_TRACK = 7;
    final public static int TAP_MODE_DEFAULT_PLAYBACK_RATE = 8;

    /**
     * Drag actions chosen per direction and finger count; the horizontal handler has no cases for
     * PLAYBACK_RATE or DEFAULT_PLAYBACK_RATE, and the vertical handler has none for the
     * forward/backward, reverse-seek or track modes, so those do nothing there. GESTURE_MODE_NONE
     * has the same value 0 as the private GesTURE_MODE_NONE and is used to reset mMode.
     */
    final public static int GESTURE_MODE_NONE = 0;
    final public static int GESTURE_MODE_DRAG_BRIGHT = 1;
    final public static int GESTURE_MODE_DRAG_VOLUME = 2;
    final public static int GESTURE_MODE_DRAG_SEEK = 3;
    final public static int GESTURE_MODE_REVERSE_SEEK = 4;
    final public static int GESTURE_MODE_FORWARD_BACKWARD = 5;
    final public static int GESTURE_MODE_REVERSE_FORWARD_BACKWARD = 6;
    final public static int GESTURE_MODE_NEXT_TRACK = 7;
    final public static int GESTURE_MODE_PREV_TRACK = 8;
    final public static int GESTURE_MODE_VIDEO_PAN = 9;
    final public static int GESTURE_MODE_PLAYBACK_RATE = 10;
    final public static int GESTURE_MODE_DEFAULT_PLAYBACK_RATE = 11;

    /**
     * Returning true from onGestureCommand consumes the action so on_gesture skips its built-in
     * handling.
     */
    public interface OnGestureCommandListener {
        boolean onGestureCommand(int action);
    }

    public interface OnSeekChangeListener {
        void onSeekStartTouch(NPlayerVideoView playerView);
        void onSeekEndTouch(NPlayerVideoView playerView);
    }

    /**
     * Animates a view's FrameLayout margins from its current edges toward the target values over
     * 10 ms, requesting layout of the view and of mSurfaceView on every frame.
     */
    public class ResizeMoveAnimation extends Animation {
        final private String TAG = "ResizeMoveAnimation";
        int fromLeft, fromTop, fromRight, fromBottom;
        int toLeft, toTop, toRight, toBottom;
        int width, height;
        View view;

        /**
         * The starting edges and size are captured here, so the animation runs from where the view
         * was when it was built, not from where it is when it starts.
         */
        public ResizeMoveAnimation( View view, int toLeft, int toTop, int toRight, int toBottom) {
            this.view = view;
            this.toLeft = toLeft;
            this.toTop = toTop;
            this.toRight = toRight;
            this.toBottom = toBottom;
            this.fromLeft = view.getLeft();
            this.fromTop = view.getTop();
            this.fromRight = view.getRight();
            this.fromBottom = view.getBottom();
            this.width = view.getWidth();
            this.height = view.getHeight();
            this.setDuration(10);
        }


        @Override
        protected void applyTransformation(float interpolatedTime, Transformation t) {
            // Linear interpolation of each edge: from 0 to 100 at interpolatedTime 0.5 gives 50,
            // truncated to int when written to the margins.
            float left = fromLeft + (toLeft - fromLeft) * interpolatedTime;
            float top = fromTop + (toTop - fromTop) * interpolatedTime;
            float right = fromRight + (toRight - fromRight) * interpolatedTime;
            float bottom = fromBottom + (toBottom - fromBottom) * interpolatedTime;
            FrameLayout.LayoutParams params = (FrameLayout.LayoutParams)this.view.getLayoutParams();
            params.leftMargin = (int)left;
            params.topMargin = (int)top;
            params.rightMargin = (int)right;
            params.bottomMargin = (int)bottom;
            // Width and height are the captured size plus the two interpolated margins on that
            // axis.
            params.width = (int)(width + left + right);
            params.height = (int)(height + top + bottom);
            NLog.i(TAG, "applyTransformation : " + left + " " + right + " " + interpolatedTime);
            this.view.requestLayout();

            // The surface must relayout too, or it keeps its old size inside the moved container.
            if( mSurfaceView != null) {
                mSurfaceView.requestLayout();
            }
        }
    }

    public void setOnGestureCommandListener(NPlayerVideoView.OnGestureCommandListener onGestureCommandListener) {
        mOnGestureCommandListener = onGestureCommandListener;
    }

    @Override
    public void doForward() {
        // Jumps ahead by the fast-forward setting in seconds; from 60000 ms with a 10 s setting
        // the target is 70000 ms, but if the duration is 65000 ms the target becomes 60000 ms
        // (duration minus 5000).
        double playTimeMs = getCurrentPosition();
        double seekTimeMs = DataManager.getInstance(getContext()).getFastFoward() * 1000.0f;
        double newTimeMs = playTimeMs + seekTimeMs;
        if (newTimeMs > getDuration()) {
            newTimeMs = getDuration() - 5000;
        }

        // The value is a millisecond position despite the name; seekTo and setCurrentTime both
        // take it in ms.
        int newTimeSec = (int)newTimeMs;
        seekTo(newTimeSec);

        // Text shows the jump size on the first line and the new position in brackets on the
        // second.
        String text = String.format("%s\n[%s]", Util.timeToString(newTimeMs - playTimeMs), Util.timeToString(newTimeMs));
        // The seek overlay is shown only when Util.is_gtv_device_type_tv reports true.
        if (Util.is_gtv_device_type_tv(getContext())) {
            showSeekingText(text, false);
        }

        // Moves the controller's displayed time at once, without waiting for the player to report
        // the new position.
        if (getMediaController() != null) {
            getMediaController().setCurrentTime(newTimeSec);
        }
    }

    @Override
    public void doBackward() {
        // Mirror of doForward using the fast-backward setting; the target is clamped at 0, so from
        // 4000 ms with a 10 s setting it goes to 0.
        double playTimeMs = getCurrentPosition();
        double seekTimeMs = DataManager.getInstance(getContext()).getFastBackFoward() * 1000.0f;
        double newTimeMs = playTimeMs - seekTimeMs;
        if (newTimeMs < 0) {
            newTimeMs = 0;
        }
        int newTimeSec = (int)newTimeMs;
        seekTo(newTimeSec);

        String text = String.format("%s\n[%s]", Util.timeToString(newTimeMs - playTimeMs), Util.timeToString(newTimeMs));
        if (Util.is_gtv_device_type_tv(getContext())) {
            showSeekingText(text, true);
        }

        if (getMediaController() != null) {
            getMediaController().setCurrentTime(newTimeSec);
        }
    }

    @Override
    public void doVolumeUp() {
        // Raises volume one step: one stream unit normally, or 0.05 of the player's own volume
        // when the device volume is fixed.
        double volume = (double)mAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
        double maxVolume = (double)(mMaxVolume / 100.0f);

        boolean isFixedVolume = isVolumeFixed();
        boolean useVolumePercent = false;
        // With fixed volume the player volume is used instead of the stream; maxVolume of 0.01
        // makes the later division return the value unchanged.
        if (isFixedVolume) {
            volume = mMediaPlayerControl.getVolume();
            maxVolume = 0.01;
            useVolumePercent = true;
        }

        if (!useVolumePercent)
            volume += 1;
        else
            volume += 0.05f;

        // In fixed mode mMaxVolume is 1, so the player volume tops out at 1.
        if (volume > (double)mMaxVolume)
            volume = (double)mMaxVolume;

        // Normalises to 0..1: stream 7 of 15 raised to 8 gives 8 / 0.15 / 100 = 0.533, and 53.3
        // after the scale by 100.
        double volumeVal = volume / maxVolume / 100.0;
        if (volumeVal < 0.0)
            volumeVal = 0.0;
        if (volumeVal > 1.0)
            volumeVal = 1.0;

        volumeVal *= 100.0;
        setStreamVolume(volumeVal / 100.0);

        // Stream mode writes the new unit count to the system, showing the system volume UI only
        // with Bluetooth A2DP or a wired headset on; fixed mode sets the player volume and shows a
        // rounded percent.
        if (!useVolumePercent) {
            int vol = (int)volume;
            mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, vol, mAudioManager.isBluetoothA2dpOn() || mAudioManager.isWiredHeadsetOn() ? AudioManager.FLAG_SHOW_UI : 0);
            showVolumeText(vol, mMaxVolume);
        } else {
            setVolume(volumeVal / 100.0);
            showVolumeText(Math.round(volumeVal));
        }
    }

    @Override
    public void doVolumeDown() {
        // Same steps as doVolumeUp but lowering by one unit or 0.05, with the raw value clamped at
        // 0 before normalising.
        double volume = (double)mAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
        double maxVolume = (double)(mMaxVolume / 100.0f);

        boolean isFixedVolume = isVolumeFixed();
        boolean useVolumePercent = false;
        if (isFixedVolume) {
            volume = mMediaPlayerControl.getVolume();
            maxVolume = 0.01;
            useVolumePercent = true;
        }

        if (!useVolumePercent)
            volume -= 1;
        else
            volume -= 0.05f;

        if (volume < 0.0)
            volume = 0.0;

        double volumeVal = volume / maxVolume / 100.0;
        if (volumeVal < 0.0)
            volumeVal = 0.0;
        if (volumeVal > 1.0)
            volumeVal = 1.0;

        volumeVal *= 100.0;
        setStreamVolume(volumeVal / 100.0);

        if (!useVolumePercent) {
            int vol = (int)volume;
            mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, vol, mAudioManager.isBluetoothA2dpOn() || mAudioManager.isWiredHeadsetOn() ? AudioManager.FLAG_SHOW_UI : 0);
            showVolumeText(vol, mMaxVolume);
        } else {
            setVolume(volumeVal / 100.0);

            showVolumeText(Math.round(volumeVal));
        }
    }

    @Override
    public void onInfo(MediaPlayer mp, int what, int extra) {
        super.onInfo(mp, what, extra);
        // Closing every settings popup once playback reports stopped keeps no popup open over a
        // finished player.
        if (what == MediaPlayer.MEDIA_INFO_PLAYSTATE_STOPPED) {
            hideAllSettingView();
        }
    }

    private void on_gesture(int action, float x, float y) {
        // The external listener is only asked while a controller exists and the UI is unlocked;
        // while locked, built-in handling always runs.
        if (mOnGestureCommandListener != null && getMediaController() != null && !getMediaController().isLockUI()) {
            if (mOnGestureCommandListener.onGestureCommand(action)) {
                return;
            }
        }

        switch (action) {
            // Toggles the controller by its current visibility; without a controller this tap does
            // nothing.
            case TAP_MODE_SHOW_HIDE_MENU:
                if (getMediaController() != null) {
                    if (getMediaController().getVisibility() == View.VISIBLE) {
                        hideUI();
                    } else {
                        showUI();
                    }
                }
                break;
            case TAP_MODE_PLAY_PAUSE:
                if (isPlaying()) {
                    pause();
                } else {
                    start();
                }
                break;
            case TAP_MODE_VIDEO_SCACLE:
                // Scale toggling is ignored while the UI is locked.
                if (getMediaController() != null && !getMediaController().isLockUI()) {
                    toggleScreen();
                }
                break;
            case TAP_MODE_SCREEN_LOCK:
                // Locks only if not already locked, then always shows the UI so the lock state is
                // visible.
                if (getMediaController() != null) {
                    if (!getMediaController().isLockUI()) {
                        getMediaController().lockUI();
                    }

                    showUI();
                }
                break;
            case TAP_MODE_FAST_FORWARD_BACKWARD:
            {
                // The view is split into thirds by integer width: at 900 px, x above 600 jumps
                // forward, x below 300 jumps back, and the middle toggles play/pause.
                if (x > (getWidth()/3)*2) {
                    doForward();
                } else if (x < (getWidth()/3)*1) {
                    doBackward();
                } else {
                    if (isPlaying()) {
                        pause();
                    } else {
                        start();
                    }
                }
            }
            break;
            case TAP_MODE_TRACK:
            {
                // Right half plays the next file, left half (including the exact centre) the
                // previous one.
                if (x > (getWidth()/2)) {
                    playNextFile();
                } else {
                    playPrevFile();
                }
            }
            break;
            case TAP_MODE_DEFAULT_PLAYBACK_RATE:
            {
                setPlaybackRate(1.0);
            }
            break;
        }
    }

    @Override
    public void setMediaController(IMediaController mediaController) {
        super.setMediaController(mediaController);
        // Locking disables the subtitle view and hides system bars; unlocking re-enables subtitles
        // and shows the UI.
        mediaController.setOnLockListener(new IMediaController.OnLockListener() {
            @Override
            public void onLock(boolean locked) {
                if (locked) {
                    getSubtitleView().setEnabled(false);

                    if (isAvailableNavigationBar() && Build.VERSION.SDK_INT >= 14) {
                        // API 19 and later, or any non-tablet, get immersive full screen with a
                        // hidden navigation bar; older tablets only get stable full-screen layout
                        // flags.
                        if (Build.VERSION.SDK_INT >= 19 || !Util.isTabletDevice(getContext())) {
                            setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE|View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN|View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION|View.SYSTEM_UI_FLAG_FULLSCREEN|View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
                        } else {
                            setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN|View.SYSTEM_UI_FLAG_LAYOUT_STABLE|View.SYSTEM_UI_FLAG_FULLSCREEN);
                        }

                        // When the UI is hidden the layout is recalculated for the new system UI
                        // flags.
                        if (!isShowUI()) {
                            recalcLayout(false);
                        }
                    }
                } else {
                    getSubtitleView().setEnabled(true);
                    showUI();
                }
            }
        });
    }

    @Override
    public void stopPlayback() {
        // The main settings popup is closed and dropped before playback stops so it cannot act on
        // a stopped player.
        if( mPlayerSettingView != null ) {
            mPlayerSettingView.close();
            mPlayerSettingView = null;
        }
        super.stopPlayback();
    }

    private void init() {
        // Gesture mappings are read once here; later changes to these settings need init to run
        // again, unlike tap modes, which are read on each tap.
        mIsZoomInOut = (SettingManager.getVideoScalable(getContext()) == 1) ? true : false;
        gestureDragLeftRight = SettingManager.getScreenHorizontalDragMode(getContext());
        gestureDragLeftUpDownMode = SettingManager.getScreenLeftVerticalDrag(getContext());
        gestureDragRightUpDownMode = SettingManager.getScreenRightVerticalDrag(getContext());

        twoFingerGestureDragLeftRight = SettingManager.getTwoFingerScreenHorizontalDragMode(getContext());
        twoFingerGestureDragLeftUpDownMode = SettingManager.getTwoFingerScreenLeftVerticalDrag(getContext());
        twoFingerGestureDragRightUpDownMode = SettingManager.getTwoFingerScreenRightVerticalDrag(getContext());

        mScaleDetector = new ScaleGestureDetector(this.getContext(), new ScaleListener());
        mAudioManager = (AudioManager)this.getContext().getSystemService(Context.AUDIO_SERVICE);

        // Names NPlayerVideoView.RemoteControlReceiver as the media button target; registration
        // itself happens in onResume.
        mRemoteControlResponder = new ComponentName(getContext().getPackageName(),
                NPlayerVideoView.RemoteControlReceiver.class.getName());
        initRemoteControlRegisterationMethods();


        // With fixed volume the maximum becomes 1 so volume math works in fractions of the player
        // volume instead of stream units.
        mMaxVolume = mAudioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        if (isVolumeFixed()) {
            mMaxVolume = 1;
        }

        mDisplayTextColor = this.getContext().getResources().getColor(R.color.menu_text_color);

        int subtitleFontSize = SettingManager.getSubtitleFontSize(getContext());
        getSubtitleView().setTextSize(subtitleFontSize);
        // Long presses on subtitles are consumed with no action.
        getSubtitleView().setOnSubtitleLongPressListener(new ISubtitleLayout.OnSubtitleLongPressListener() {
            @Override
            public void onLongPress(MotionEvent ev) {

            }
        });

        mSubtitleSettingView = null;

        // Two-finger taps are mapped by their own settings, read on each tap, and run through the
        // same on_gesture dispatcher as one-finger taps.
        mTwoFingerGestureDetector = new TwoFingerGestureDetector( getContext(), new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onSingleTapConfirmed(MotionEvent e) {
                NLog.i(TAG, "onSingleTapConfirmed");
                int action = SettingManager.getTwoFingerSingleTapMode(getContext());
                on_gesture(action, e.getX(), e.getY());
                return true;
            }

            @Override
            public boolean onDoubleTap(MotionEvent e) {
                int action = SettingManager.getTwoFingerDoubleTapMode(getContext());
                on_gesture(action, e.getX(), e.getY());
                return true;
            }

            @Override
            public boolean onDown(MotionEvent e) {
                return true;
            }
        } );
    }

    public NPlayerVideoViewV2(Context context) {
        super(context);
        init();
    }

    public NPlayerVideoViewV2(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    @Override
    protected void setResizeVideo(int width, int height, boolean isLandscape) {
        super.setResizeVideo(width, height, isLandscape);

        // The base video size is stored so applyScale can multiply it by the zoom factor.
        mVideoHeight = height;
        mVideoWidth = width;

        // Posting lets the current zoom be re-applied after the superclass resize has finished
        // rather than inside it.
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                applyScale(mScaleFactor);
            }
        });
    }

    @Override
    public boolean onDown(MotionEvent e) {
        return super.onDown(e);
    }

    @Override
    public boolean onSingleTapConfirmed(MotionEvent e) {
        super.onSingleTapConfirmed(e);
        NLog.i(TAG, "onSingleTapConfirmed");
        // The tap mode is read on every tap, so a settings change takes effect without
        // reinitialising.
        singleTapMode = SettingManager.getSingleTapMode(getContext());
        on_gesture(singleTapMode, e.getX(), e.getY());

        return true;
    }

    @Override
    public boolean onDoubleTap(MotionEvent e) {
        super.onDoubleTap(e);

        if (getMediaController() != null && !getMediaController().isLockUI()) {
            doubleTapMode = SettingManager.getDoubleTapMode(getContext());

            // In popup-play mode a double tap on a zoomed video only resets zoom to 1.0 and does
            // not run the popup action.
            if (doubleTapMode == TAP_MODE_POPUP_PLAY && mScaleFactor != 1.0) {
                mScaleFactor = 1.0f;
                showScaleText(mScaleFactor);
                applyScale(mScaleFactor);

                return true;
            }

            on_gesture(doubleTapMode, e.getX(), e.getY());
        }

        return true;
    }

    @Override
    public void onLongPress(MotionEvent e) {
        super.onLongPress(e);

        if (e.getPointerCount() == 1) {
            // The long-press action is skipped only when isLongTouchPress and isDrillMode are true
            // and isShowDrillModeSubtitle is false.
            if( !(isLongTouchPress() && isDrillMode() && !isShowDrillModeSubtitle()) ) {
                longPressMode = SettingManager.getLongPressMode(getContext());
                on_gesture(longPressMode, e.getX(), e.getY());
            }
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // Super and the two-finger detector see every event, including those that arrive while the
        // UI is locked.
        super.onTouchEvent(ev);

        if (mTwoFingerGestureDetector != null)
            mTwoFingerGestureDetector.onTouchEvent( ev );

        // While locked, all gesture handling below is skipped but the event is still consumed.
        if( getMediaController() != null && getMediaController().isLockUI()) {
            return true;
        }

        // Pinch zoom runs only when zoom is enabled, on API 11 or later, and for video media.
        if (mIsZoomInOut) {
            if (android.os.Build.VERSION.SDK_INT >= 11 && getMediaType() == MediaPlayer.MEDIA_TYPE_VIDEO) {
                mScaleDetector.onTouchEvent(ev);
            }
        }


        // getContext() must be an Activity here; any other context makes this cast throw.
        WindowManager manager = ((Activity)getContext()).getWindowManager();
        DisplayMetrics metrics = new DisplayMetrics();
        manager.getDefaultDisplay().getMetrics(metrics);

        switch (ev.getAction() & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_DOWN:
                // Touches that start under a visible status bar are ignored so they do not start a
                // drag.
                if (getStatusBarMode() == View.STATUS_BAR_VISIBLE && ev.getY(0) < VideoView.getStatusBarHeight(getContext())) {
                    return true;
                }

                // Each touch starts a one-finger drag and records the touch point and media
                // position that later moves are measured from.
                mMode = GesTURE_MODE_DRAG;
                mStartPos = new PointF(ev.getX(), ev.getY());
                mStartPosition = getCurrentPosition();
                mIsFirstMoveEvent = true;

                mIsLeftRightDrag = false;
                mIsVolumeControl = false;
                mIsBrightControl = false;
                mIsPaused = false;
                break;
            case MotionEvent.ACTION_POINTER_DOWN:
                // A second finger turns the touch into a two-finger gesture only if no one-finger
                // control has started yet.
                if (!mIsBrightControl && !mIsVolumeControl && !mIsLeftRightDrag) {
                    mMode = GesTURE_MODE_ZOOM;
                    // With exactly two pointers the reference point becomes their midpoint, so
                    // two-finger moves are measured by how the centre moves.
                    if (ev.getPointerCount() == 2) {
                        mStartPos = new PointF(ev.getX(0), ev.getY(0));
                        float x = (ev.getX(0) + ev.getX(1)) / 2;
                        float y = (ev.getY(0) + ev.getY(1)) / 2;
                        mCenter = new PointF(x, y);
                        mStartPos = mCenter;
                    }
                }
                break;
            case MotionEvent.ACTION_CANCEL:
                // A cancelled horizontal drag still ends its preview, and a drag-induced pause is
                // resumed before all state is cleared.
                if (mStartPos != null && mIsLeftRightDrag) {
                    onLeftRightEndGesture(new PointF(ev.getX(), ev.getY()), mMode == GesTURE_MODE_ZOOM);
                }
                if (mIsPaused)
                    suspendResume();
                mIsPaused = false;
                mStartPos = null;
                mIsStartSeek = false;
                mMode = GesTURE_MODE_NONE;
                mIsVolumeControl = false;
                mIsBrightControl = false;
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_POINTER_UP:
                // When the second finger lifts, the end handler gets the midpoint of both
                // pointers; after that handler clears mStartPos, the last finger's ACTION_UP
                // returns early.
                if (ev.getPointerCount() == 2) {
                    if (mMode == GesTURE_MODE_ZOOM) {
                        float x = (ev.getX(0) + ev.getX(1)) / 2;
                        float y = (ev.getY(0) + ev.getY(1)) / 2;
                        PointF pf = new PointF(x, y);
                        if (mIsLeftRightDrag) {
                            onLeftRightEndGesture(pf, true);
                        } else if (mIsBrightControl) {
                            onUpDownEndGesture(true, pf);
                        } else if (mIsVolumeControl) {
                            onUpDownEndGesture(false, pf);
                        }

                        if (mIsPaused)
                            suspendResume();
                    }
                } else {
                    // No start point means the gesture was already ended or never started, so
                    // there is nothing to finish.
                    if (mStartPos == null)
                        return true;

                    if (mIsLeftRightDrag) {
                        onLeftRightEndGesture(new PointF(ev.getX(), ev.getY()), false);
                    } else if (mIsBrightControl) {
                        onUpDownEndGesture(true, new PointF(ev.getX(), ev.getY()));
                    } else if (mIsVolumeControl) {
                        onUpDownEndGesture(false, new PointF(ev.getX(), ev.getY()));
                    }

                    if (mIsPaused)
                        suspendResume();
                }

                // mIsLeftRightDrag is not cleared here; the next ACTION_DOWN resets it.
                mMode = GesTURE_MODE_NONE;
                mIsVolumeControl = false;
                mIsBrightControl = false;
                break;
            case MotionEvent.ACTION_MOVE:
                // Two-finger moves are handled only in zoom mode; once ScaleListener sets mode 3
                // they are ignored.
                if (ev.getPointerCount() == 2) {
                    if (mMode == GesTURE_MODE_ZOOM) {
                        float x = (ev.getX(0) + ev.getX(1)) / 2;
                        float y = (ev.getY(0) + ev.getY(1)) / 2;
                        PointF pf = new PointF(x, y);

                        if (mStartPos == null)
                            return true;

                        double distX = Math.abs(mStartPos.x - pf.x);
                        double distY = Math.abs(mStartPos.y - pf.y);

                        // Direction is locked on the first move past 50 px along the dominant
                        // axis: dx 30, dy 60 is vertical; dx 60, dy 40 is horizontal; dx 60, dy 70
                        // waits because dy is under 50.
                        if (mIsFirstMoveEvent) {
                            if (distX < distY) {
                                if (distY < MIN_CONTROL_DISTANCE) {
                                    return true;
                                }
                            } else {
                                if (distX < MIN_CONTROL_DISTANCE) {
                                    return true;
                                }

                                mIsLeftRightDrag = true;
                            }

                            // Start volume, rate and brightness are captured once so later moves
                            // set absolute values from these bases instead of adding up small
                            // steps.
                            mStartVolume = isVolumeFixed() ? mMediaPlayerControl.getVolume() : mAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
                            mStartPlaybackRate = getPlaybackRate();
                            mStartBrightness = Util.getScreenBrightness(getContext());

                            NLog.i(TAG, "StartBrightness " + mStartBrightness);
                            // The start point's half of the view picks volume (right) or
                            // brightness (left); for a horizontal drag these flags only matter to
                            // the end handler order.
                            if (mStartPos.x > getWidth()/2) {
                                mIsVolumeControl = true;
                                mIsBrightControl = false;
                            } else {
                                mIsVolumeControl = false;
                                mIsBrightControl = true;
                            }


                            mIsFirstMoveEvent = false;
                        }

                        if (!mIsLeftRightDrag) {
                            if (mIsVolumeControl) {
                                onUpDownDragGesture(false, pf, true);
                            } else {
                                onUpDownDragGesture(true, pf, true);
                            }
                        } else {
                            onLeftRightDragGesture(pf, true);
                        }
                    }

                } else {
                    // One-finger moves are ignored after ACTION_CANCEL or an end handler cleared
                    // the start point.
                    if (mStartPos == null)
                        return true;

                    // Only drag mode is handled here; a one-shot action that set mMode to 0 stops
                    // further moves for the rest of the touch.
                    if (mMode == GesTURE_MODE_DRAG) {
                        double distX = Math.abs(mStartPos.x - ev.getX());
                        double distY = Math.abs(mStartPos.y - ev.getY());

                        if (mIsFirstMoveEvent) {
                            if (distX < distY) {
                                if (distY < MIN_CONTROL_DISTANCE) {
                                    return true;
                                }
                            } else {
                                if (distX < MIN_CONTROL_DISTANCE) {
                                    return true;
                                }

                                mIsLeftRightDrag = true;
                            }

                            mStartVolume = isVolumeFixed() ? mMediaPlayerControl.getVolume() : mAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
                            // mPrevVolume is recorded only for one-finger drags.
                            mPrevVolume = mStartVolume;

                            mStartPlaybackRate = getPlaybackRate();

                            mStartBrightness = Util.getScreenBrightness(getContext());

                            NLog.i(TAG, "StartBrightness " + mStartBrightness);
                            if (mStartPos.x > getWidth()/2) {
                                mIsVolumeControl = true;
                                mIsBrightControl = false;
                            } else {
                                mIsVolumeControl = false;
                                mIsBrightControl = true;
                            }


                            mIsFirstMoveEvent = false;
                        }

                        if (!mIsLeftRightDrag) {
                            if (mIsVolumeControl) {
                                onUpDownDragGesture(false, new PointF(ev.getX(), ev.getY()), false);
                            } else {
                                onUpDownDragGesture(true, new PointF(ev.getX(), ev.getY()), false);
                            }
                        } else {
                            onLeftRightDragGesture(new PointF(ev.getX(), ev.getY()), false);
                        }
                    }
                }

                break;
        }

        return true;
    }

    void onTwoFingerLeftRightEndGesture( MotionEvent ev ) {

    }

    void onLeftRightEndGesture(PointF pf, boolean twoFinger) {
        // Two-finger horizontal drags use their own mapping, by default video pan.
        int gestureValue = gestureDragLeftRight;
        if( twoFinger )
            gestureValue = twoFingerGestureDragLeftRight;

        switch (gestureValue) {
            case GESTURE_MODE_DRAG_SEEK:
            case GESTURE_MODE_REVERSE_SEEK:
                // For an unknown duration the end handler returns before clearing mStartPos and
                // mIsStartSeek, unlike every other path.
                if (getDuration() <= 0)
                    return;

                // Ends the controller preview that onLeftRightDragGesture began on the first
                // seeking move.
                if (getMediaController() != null) {
                    getMediaController().endPreview();
                }

                mIsStartSeek = false;
                clearText();

                break;
        }

        // Clearing the start point ends the drag; further moves of this touch return early.
        mStartPos = null;
        mIsStartSeek = false;
    }

    void onLeftRightDragGesture(PointF pf, boolean twoFinger) {
        // Called on every horizontal move after direction is locked; each mode sets absolute
        // values from the start state, except pan, which moves by the distance since the last
        // move.
        int gestureValue = gestureDragLeftRight;
        if( twoFinger )
            gestureValue = twoFingerGestureDragLeftRight;

        switch (gestureValue) {
            case GESTURE_MODE_DRAG_SEEK:
            case GESTURE_MODE_REVERSE_SEEK:
            {
                if (getDuration() <= 0)
                    return;

                if( !isSeekable() ) {
                    return;
                }

                // Playback is paused while scrubbing and mIsPaused makes the up or cancel handler
                // resume it.
                if (isPlaying()) {
                    suspendPause();
                    mIsPaused = true;
                }

                // The controller preview begins once per drag; without a controller mIsStartSeek
                // stays false and no preview starts.
                if (!mIsStartSeek) {
                    NLog.i(TAG, "isCellular : " + Util.isCellular(getContext()));
                    NLog.i(TAG, "isWifi : " + Util.isWifi(getContext()));
                    if (getMediaController() != null) {
                        getMediaController().beginPreview();
                        mIsStartSeek = true;
                    }
                }

                // pixels per second of media time
                float screenWidth = getWidth();
                // Width 1800 px and a 600 s duration give min(180, 600) = 180, so 10 px per
                // second; a 60 s clip gives 30 px per second, so one full width covers the whole
                // clip.
                double step = screenWidth / Math.min(SECOND_WIDTH_UNIT, getDuration() / 1000);

                double seekTime;
                // A 250 px rightward drag at 10 px/s is +25000 ms; reverse seek negates it.
                if (gestureValue == GESTURE_MODE_DRAG_SEEK)
                    seekTime = (pf.x - mStartPos.x) / step * 1000;
                else
                    seekTime = (mStartPos.x - pf.x) / step * 1000;


                // The target is the position at touch down plus the drag offset, clamped to
                // 0..duration.
                double nextTime = mStartPosition + seekTime;

                if( nextTime > getDuration() ) {
                    nextTime = getDuration();
                }
                if( nextTime < 0 ) {
                    nextTime = 0;
                }

                String text = String.format("%s (%s)", Util.timeToString(nextTime - mStartPosition), Util.timeToString(nextTime));
                // Backward icons are chosen when the target is behind the touch-down position.
                if (nextTime - mStartPosition < 0) {
                    showSeekingText(text, true);
                } else {
                    showSeekingText(text, false);
                }

                // This branch only moves the controller's displayed time and shows text; it does
                // not call seekTo itself.
                if (getMediaController() != null) {
                    getMediaController().setCurrentTime((int)nextTime);
                }
            }
            break;
            case GESTURE_MODE_DRAG_VOLUME:
            {
                // Dragging left raises volume: starting at 5 of 15 and moving a quarter width left
                // gives 0.333 + 0.25 = 0.583.
                double volume = mStartVolume / mMaxVolume + ((mStartPos.x - pf.x) / this.getWidth());
                if (volume < 0)
                    volume = 0;
                if (volume > 1) {
                    volume = 1;
                }

                // Truncation turns 15 × 0.583 = 8.75 into 8 units.
                int newVol = (int)(mMaxVolume * volume);

                mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, newVol, mAudioManager.isBluetoothA2dpOn() || mAudioManager.isWiredHeadsetOn() ? AudioManager.FLAG_SHOW_UI : 0);

                // The normalised 0..1 value is also passed to setStreamVolume; with fixed volume
                // the overlay shows it as a percent.
                setStreamVolume(volume);

                if( isVolumeFixed() ) {
                    showVolumeText(volume * 100.0);
                } else {
                    showVolumeText(newVol, mMaxVolume);
                }
            }
            break;
            case GESTURE_MODE_DRAG_BRIGHT:
            {
                // Dragging right raises brightness on a 0..255 scale: start 128 plus half a width
                // gives 0.502 + 0.5, clamped to 1.0, which is 255.
                float brightness = mStartBrightness / 255.0f + (pf.x - mStartPos.x) / getWidth();
                if (brightness > 1.0f) {
                    brightness = 1.0f;
                }
                if (brightness < 0) {
                    brightness = 0.0f;
                }

                float brightnessValue = brightness * 255;
                // A zero result is raised to 1, so this gesture never sets brightness to 0.
                if (brightnessValue == 0.0f) {
                    brightnessValue = 1;
                }

                Util.setScreenBrightness(getContext(), (int)brightnessValue);

                DataManager.getInstance(getContext()).setScreenBrightnessValue((int)brightnessValue);

                showBrigntnessText(brightness * 100);
            }
            break;
            case GESTURE_MODE_FORWARD_BACKWARD:
            case GESTURE_MODE_REVERSE_FORWARD_BACKWARD:
            {
                // A one-shot jump: nothing happens until the drag equals 10 seconds of timeline,
                // 100 px at the 10 px/s example, then one fast-forward or fast-back step is taken.
                if( !isSeekable() ) {
                    return;
                }

                float screenWidth = getWidth();
                double step = screenWidth / Math.min(SECOND_WIDTH_UNIT, getDuration() / 1000);

                double deltaSec = (pf.x - mStartPos.x) / step;

                double nextPosition = 0;
                if( Math.abs(deltaSec) >= 10 ) {
                    double fastForwardSec = DataManager.getInstance(getContext()).getFastFoward();
                    double fastBackwardSec = DataManager.getInstance(getContext()).getFastBackFoward();
                    nextPosition = 0;
                    // Jumps are from the current position, not the touch-down position; the
                    // reverse mode swaps directions so a rightward drag goes back.
                    if( gestureValue == GESTURE_MODE_FORWARD_BACKWARD ) {
                        if (deltaSec>0) {
                            nextPosition = getCurrentPosition()+fastForwardSec*1000;
                        }
                         else {
                            nextPosition = getCurrentPosition()-fastBackwardSec*1000;
                        }
                    } else {
                        if (deltaSec>0) {
                            nextPosition = getCurrentPosition()-fastBackwardSec*1000;
                        }
                         else {
                            nextPosition = getCurrentPosition()+fastForwardSec*1000;
                        }
                    }

                    if( nextPosition > getDuration() ) {
                        nextPosition = getDuration();
                    }
                    if( nextPosition < 0 ) {
                        nextPosition = 0;
                    }

                    if( getMediaController() != null ) {
                        getMediaController().setCurrentTime((int)nextPosition);
                    }

                    double seekStartPosition = 0;
                    double seekEndPosition = 0;
                    // With navigation value 0, a forward jump passes 0 and Double.MAX_VALUE, a
                    // backward jump the reverse, and no change both MAX_VALUE; otherwise both stay
                    // 0. The three-argument seekTo consumes them.
                    if( SettingManager.getNavigationValue(getContext()) == 0 ) {
                        if (nextPosition - mStartPosition > 0) {
                            seekStartPosition = 0;
                            seekEndPosition = Double.MAX_VALUE;
                        } else if (nextPosition - mStartPosition < 0) {
                            seekStartPosition = Double.MAX_VALUE;
                            seekEndPosition = 0;
                        } else {
                            seekStartPosition = Double.MAX_VALUE;
                            seekEndPosition = Double.MAX_VALUE;
                        }

                    }
                    seekTo(nextPosition, seekStartPosition, seekEndPosition);
                    // Setting mode 0 ends handling for this touch, since later moves match neither
                    // drag nor zoom, so one drag gives at most one jump.
                    mMode = GESTURE_MODE_NONE;
                }
            }
            break;
            case GESTURE_MODE_VIDEO_PAN:
                {
                    PointF newPos = new PointF(pf.x, pf.y);
                    float disX = pf.x - mStartPos.x;
                    float disY = pf.y - mStartPos.y;

                    float newX;
                    float newY;
                    Point p = getPos();

                    float videoX = p.x;
                    float videoY = p.y;

                    // A video narrower than the view is centred; a wider one may move only between
                    // view width minus video width and 0, so at 1000 px view and 1500 px video the
                    // left margin stays in -500..0.
                    if( mVideoLayout.getWidth() < getWidth() ) {
                        newX = (getWidth() - mVideoLayout.getWidth())/2.0f;
                    } else {
                        newX = videoX + disX;
                        if (newX > 0) {
                            newX = 0;
                        }
                        if (newX < getWidth() - mVideoLayout.getWidth()) {
                            newX = getWidth() - mVideoLayout.getWidth();
                        }
                    }

                    if( mVideoLayout.getHeight() < getHeight() ) {
                        newY = (getHeight() - mVideoLayout.getHeight())/2.0f;
                    } else {
                        newY = videoY + disY;
                        if (newY > 0)
                            newY = 0;
                        if (newY < getHeight() - mVideoLayout.getHeight())
                            newY = getHeight() - mVideoLayout.getHeight();
                    }
                    setPos((int)newX, (int)newY);

                    // The start point moves with the finger, so each move pans by the distance
                    // since the previous move.
                    mStartPos = newPos;
                }
                break;

            case GESTURE_MODE_NEXT_TRACK:
                // A rightward drag (start x less than current x) plays the next file and a
                // leftward one the previous; PREV_TRACK swaps these, and both fire once per touch.
                if ((mStartPos.x - pf.x) < 0) {
                    playNextFile();
                } else {
                    playPrevFile();
                }
                mMode = GESTURE_MODE_NONE;
                break;
            case GESTURE_MODE_PREV_TRACK:
                if ((mStartPos.x - pf.x) > 0) {
                    playNextFile();
                } else {
                    playPrevFile();
                }
                mMode = GESTURE_MODE_NONE;
                break;
        }
    }

    void onUpDownEndGesture(boolean bright, PointF pf) {
        WindowManager manager = ((Activity) getContext()).getWindowManager();
        DisplayMetrics metrics = new DisplayMetrics();
        manager.getDefaultDisplay().getMetrics(metrics);

        // Only clears the drag state; the direction flag and point passed in are not used.
        mStartPos = null;
        mIsStartSeek = false;
    }

    void onUpDownDragGesture(boolean bright, PointF pf, boolean twoDrag) {
        // bright means the drag started on the left half; twoDrag switches to the two-finger
        // mappings, which default to pan.
        int gestureValue = bright ? gestureDragLeftUpDownMode : gestureDragRightUpDownMode;
        if( twoDrag )
            gestureValue = bright ? twoFingerGestureDragLeftUpDownMode : twoFingerGestureDragRightUpDownMode;

        switch (gestureValue) {
            case GESTURE_MODE_DRAG_BRIGHT:
            {
                // Dragging up raises brightness: start 100 on a 1000 px height plus 300 px up
                // gives 0.392 + 0.3 = 0.692, which is 176.
                float brightness = mStartBrightness/255.0f + (mStartPos.y - pf.y) / getHeight();
                if (brightness > 1.0f) {
                    brightness = 1.0f;
                }
                if (brightness < 0) {
                    brightness = 0.0f;
                }

                float brightnessValue = brightness * 255;
                if (brightnessValue == 0.0f) {
                    brightnessValue = 1;
                }

                Util.setScreenBrightness(getContext(), (int)brightnessValue);

                DataManager.getInstance(getContext()).setScreenBrightnessValue((int)brightnessValue);

                showBrigntnessText(brightness * 100);
            }
            break;
            case GESTURE_MODE_DRAG_VOLUME:
            {
                // Dragging up raises volume: 200 px up on 1000 px from 5 of 15 gives 0.2 + 0.333 =
                // 0.533, which truncates to 8 units.
                double vol = (double)(mStartPos.y - pf.y) / getHeight() + (mStartVolume / mMaxVolume);
                if (vol < 0)
                    vol = 0.0;
                if (vol > 1)
                    vol = 1.0;

                int newVol = (int)(mMaxVolume * vol);

                mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, newVol, mAudioManager.isBluetoothA2dpOn() || mAudioManager.isWiredHeadsetOn() ? AudioManager.FLAG_SHOW_UI : 0);

                double volumeVal = vol * 100.0;

                NLog.i(TAG, "volumePercent : " + vol + " " + volumeVal);

                setStreamVolume(vol);

                // Stream mode shows units out of the maximum; fixed mode shows a percent.
                if (!isVolumeFixed())
                    showVolumeText(newVol, mMaxVolume);
                else
                    showVolumeText(volumeVal);
            }
            break;
            case GESTURE_MODE_DRAG_SEEK:
            {
                if (getDuration() <= 0)
                    return;

                if( !isSeekable() ) {
                    return;
                }

                // Unlike the horizontal seek, mIsPaused guards against pausing again on later
                // moves.
                if (isPlaying() && !mIsPaused) {
                    suspendPause();
                    mIsPaused = true;
                }

                if (!mIsStartSeek) {
                    mIsStartSeek = true;
                }

                // pixels per second of media time
                float screenHeight = getHeight();
                double step = screenHeight / Math.min(SECOND_WIDTH_UNIT, getDuration() / 1000);

                // Dragging down moves forward; with a 1800 px height and 180 s scale, 10 px per
                // second, so 300 px down is +30000 ms.
                double nextTime = mStartPosition + (pf.y - mStartPos.y) / step * 1000;

                if( nextTime > getDuration() ) {
                    nextTime = getDuration();
                }
                if( nextTime < 0 ) {
                    nextTime = 0;
                }

                // Vertical seeking seeks the player on every move, unlike horizontal seeking,
                // which only previews.
                seekTo(nextTime);

                String text = String.format("%s\n[%s]", Util.timeToString(nextTime - mStartPosition), Util.timeToString(nextTime));
                if(nextTime - mStartPosition < 0) {
                    showSeekingText(text, true);
                } else {
                    showSeekingText(text, false);
                }

                if (getMediaController() != null) {
                    getMediaController().setCurrentTime((int)nextTime);
                }
            }
            break;
            case GESTURE_MODE_VIDEO_PAN:
            {
                float disX = pf.x - mStartPos.x;
                float disY = pf.y - mStartPos.y;

                float newX;
                float newY;
                Point p = getPos();

                float videoX = p.x;
                float videoY = p.y;

                // Same clamping as horizontal pan, using the incremental distance since the
                // previous move.
                if( mVideoLayout.getWidth() < getWidth() ) {
                    newX = (getWidth() - mVideoLayout.getWidth())/2.0f;
                } else {
                    newX = videoX + disX;
                    if (newX > 0) {
                        newX = 0;
                    }
                    if (newX < getWidth() - mVideoLayout.getWidth()) {
                        newX = getWidth() - mVideoLayout.getWidth();
                    }
                }

                if( mVideoLayout.getHeight() < getHeight() ) {
                    newY = (getHeight() - mVideoLayout.getHeight())/2.0f;
                } else {
                    newY = videoY + disY;
                    if (newY > 0)
                        newY = 0;
                    if (newY < getHeight() - mVideoLayout.getHeight())
                        newY = getHeight() - mVideoLayout.getHeight();
                }
                setPos((int)newX, (int)newY);

                mStartPos = pf;
            }
            break;
            case GESTURE_MODE_PLAYBACK_RATE:
            {
                // A full-height upward drag adds 4.0 to the rate: start 1.0 plus a quarter height
                // up gives (0.25 + 0.25) × 4 = 2.0, clamped to 0.1..4.0.
                double rate = ((mStartPlaybackRate / 4.0) + ((mStartPos.y - pf.y) / getHeight())) * 4.0;

                if( rate < 0.1f )
                    rate = 0.1f;
                if( rate > 4.0f )
                    rate = 4.0f;

                // Rounding to one decimal with US symbols keeps the separator a dot, so
                // Float.valueOf can parse the string under any default locale.
                DecimalFormat df = new DecimalFormat("#.#", new DecimalFormatSymbols(Locale.US));

                float f = Float.valueOf(df.format(rate));
                setPlaybackRate(f);
            }
            break;
            case GESTURE_MODE_DEFAULT_PLAYBACK_RATE:
                setPlaybackRate(1.0);
                // A one-shot reset: mode 0 stops further moves in this touch.
                mMode = GESTURE_MODE_NONE;
                break;
        }
    }

    /**
     * Euclidean distance: (0,0) to (3,4) is 5.
     */
    public double getDistance(PointF a, PointF b) {
        return Math.sqrt(Math.pow(Math.abs(b.x - a.x), 2) + Math.pow(Math.abs(b.y - a.y), 2));
    }

    /**
     * Each popup is closed and its field nulled so the next show call builds a new one.
     */
    public void hideAllSettingView() {
        if (mPlayerSettingView != null) {
            mPlayerSettingView.close();
            mPlayerSettingView = null;
        }

        if (mDecoderSettingView != null) {
            mDecoderSettingView.close();
            mDecoderSettingView = null;
        }

        if (mPlaySettingView != null) {
            mPlaySettingView.close();
            mPlaySettingView = null;
        }

        if (mRepeatSettingView != null) {
            mRepeatSettingView.close();
            mRepeatSettingView = null;
        }

        if (mScreenSettingView != null) {
            mScreenSettingView.close();
            mScreenSettingView = null;
        }

        if (mDrillModeSettingView != null) {
            mDrillModeSettingView.close();
            mDrillModeSettingView = null;
        }

        if (mRateSettingView != null) {
            mRateSettingView.close();
            mRateSettingView = null;
        }
    }

    /**
     * Any open main settings popup is closed first so at most one is shown.
     */
    public void showSettingView(PlayerSettingView.OnWillSubtitleListener onWillSubtitleListener, ArrayList<SubtitleInfo> subtitleInfos) {
        if (mPlayerSettingView != null) {
            mPlayerSettingView.close();
            mPlayerSettingView = null;
        }

        // Built on the application context rather than the view's context.
        mPlayerSettingView = new PlayerSettingView(getContext().getApplicationContext(), this, this, this);
        mPlayerSettingView.setOnWillAddSubtitleListener(onWillSubtitleListener);
        mPlayerSettingView.setSubtitleInfos(subtitleInfos);
        // The dismiss listener nulls the field, so it only refers to a popup that is still open.
        mPlayerSettingView.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                mPlayerSettingView = null;
            }
        });
        mPlayerSettingView.show(this);

    }

    /**
     * Same close-then-recreate pattern as showSettingView, with the field nulled on dismiss.
     */
    public void showScreenSettingView() {
        if (mScreenSettingView != null) {
            mScreenSettingView.close();
            mScreenSettingView = null;
        }
        mScreenSettingView = new ScreenSettingView(getContext(), this);
        mScreenSettingView.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                mScreenSettingView = null;
            }
        });
        mScreenSettingView.show(this);
    }


    public void showPlaySettingView() {
        if (mPlaySettingView != null) {
            mPlaySettingView.close();
            mPlaySettingView = null;
        }

        mPlaySettingView = new PlaySettingView(getContext(), this, this);
        mPlaySettingView.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                mPlaySettingView = null;
            }
        });
        mPlaySettingView.show(this);
    }


    public void showDecoderSettingView(DecoderSettingView.OnDecoderChangedListener onDecoderChangedListener) {
        if (mDecoderSettingView != null) {
            mDecoderSettingView.close();
            mDecoderSettingView = null;
        }
        mDecoderSettingView = new DecoderSettingView(getContext(), this, onDecoderChangedListener);
        mDecoderSettingView.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                mDecoderSettingView = null;
            }
        });
        mDecoderSettingView.show(this);
    }

    public void showRepeatSettingView() {
        if (mRepeatSettingView != null) {
            mRepeatSettingView.close();
            mRepeatSettingView = null;
        }
        mRepeatSettingView = new RepeatSettingView(getContext(), this);
        mRepeatSettingView.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                mRepeatSettingView = null;
            }
        });
        mRepeatSettingView.show(this);

    }

    public void showDrillModeSettingView(DrillModeSettingView.OnDrillModeChangedListener onDrillModeChangedListener) {
        if (mDrillModeSettingView != null) {
            mDrillModeSettingView.close();
            mDrillModeSettingView = null;
        }
        mDrillModeSettingView = new DrillModeSettingView(getContext(), this, onDrillModeChangedListener);
        mDrillModeSettingView.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                mDrillModeSettingView = null;
            }
        });
        mDrillModeSettingView.show(this);
    }

    public void showRateSettingView() {
        if (mRateSettingView != null) {
            mRateSettingView.close();
            mRateSettingView = null;
        }

        // No dismiss listener is set here, so the field keeps the popup after it is dismissed
        // until the next show or hideAllSettingView.
        mRateSettingView = new RateSettingView(getContext(), this);
        mRateSettingView.show(this);
    }

    /**
     * Both updates this view and persists the choice as 1 or 0 for the next init.
     */
    public void setZoomInOutEnable(boolean enable) {
        mIsZoomInOut = enable;
        SettingManager.setVideoScalable(getContext(), enable?1:0);
    }

    /**
     * These drawable ids are passed to the gesture overlay on each show call; setting them later
     * affects only later overlays.
     */
    public void setGestureVolumeResourceId(int anId) {
        mGestureVolumeResourceId = anId;
    }

    public void setGestureBrightnessResourceId(int anId) {
        mGestureBrightnessResourceId = anId;
    }

    public void setGestureForwardResourceId(int anId) {
        mGestureForwardResourceId = anId;
    }

    public void setGestureBackwardRecsoureId(int anId) {
        mGestureBackwardRecsourdId = anId;
    }

    public void setDisplayTextColor(int color) {
        this.mDisplayTextColor = color;
    }

    /**
     * Zoom is reset to 1.0 before the superclass toggles the screen mode.
     */
    @Override
    public void toggleScreen() {
        mScaleFactor = 1.0f;
        applyScale(mScaleFactor);
        super.toggleScreen();
    }

    /**
     * Media button registration is tied to the resume/pause lifecycle so the receiver is only
     * registered while resumed.
     */
    @Override
    public void onResume() {
        super.onResume();

        registerRemoteControl();
    }

    @Override
    public void onPause() {
        super.onPause();

        unregisterRemoteControl();
    }

    public boolean isVolumeControl() {
        return mIsVolumeControl;
    }


    /**
     * Steps brightness by 10% of 255 every 200 ms, first step at once, until endBrightness; a
     * second call while running or a call on a disabled view is ignored.
     */
    public void beginBrightness( final boolean bright ) {
        if (mBrightnessTimer != null)
            return;

        if (!isEnabled()) {
            return;
        }

        mBrightnessTimer = new Timer();
        mBrightnessTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                // Timer tasks run on the timer thread, so the change is posted to mHandler's
                // thread.
                mHandler.post( new Runnable() {
                    @Override
                    public void run() {
                        // Each step reads the current brightness; from 50% up gives 60%, 153 out
                        // of 255.
                        float brightness = Util.getScreenBrightness(getContext()) / 255.0f;
                        if( bright ) {
                            brightness += 0.1f;
                            if (brightness > 1.0f) {
                                brightness = 1.0f;
                            }

                            int brightnessValue = (int)(brightness * 255.0f);
                            Util.setScreenBrightness(getContext(), brightnessValue);
                            DataManager.getInstance(getContext()).setScreenBrightnessValue(brightnessValue);
                            showBrigntnessText(brightness * 100);
                        } else {
                            brightness -= 0.1f;
                            if( brightness < 0 )
                                brightness = 0;

                            float brightnessValue = brightness * 255.0f;
                            // Stepping down keeps brightness at least 1, as the drag handlers do.
                            if (brightnessValue == 0.0f) {
                                brightnessValue = 1;
                            }

                            Util.setScreenBrightness(getContext(), (int)brightnessValue);
                            DataManager.getInstance(getContext()).setScreenBrightnessValue((int)brightnessValue);
                            showBrigntnessText(brightness * 100);
                        }
                    }
                });
            }
        }, 0, 200);


    }

    /**
     * Cancelling and nulling the timer lets the next beginBrightness start a new one.
     */
    public void endBrightness() {
        if( mBrightnessTimer != null ) {
            mBrightnessTimer.purge();
            mBrightnessTimer.cancel();
            mBrightnessTimer = null;
        }
    }

    public void beginForward() {
        beginSeek(true);
    }

    public void endForward() {
        endSeek();
    }

    public void beginBackward() {
        beginSeek(false);
    }

    public void endBackward() {
        endSeek();
    }

    /**
     * Repeats doForward or doBackward every 200 ms, starting at once, while a controller is
     * enabled and duration is known; a call while a timer runs is ignored.
     */
    private void beginSeek( final boolean forward) {
        if (mSeekingTimer != null)
            return;

        if (getDuration() <= 0 || getMediaController() == null || !getMediaController().isEnabled()) {
            return;
        }


        mSeekingTimer = new Timer();
        // The handler binds to the calling thread's looper, so steps run on that thread.
        mSeekingHandler = new Handler();
        mSeekingTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                // Reading the field into a local means endSeek nulling it between the check and
                // the post cannot cause a null dereference.
                Handler handler = mSeekingHandler;
                if (handler == null)
                    return;
                handler.post( new Runnable() {
                    @Override
                    public void run() {
                        if( forward ) {
                            doForward();
                        } else {
                            doBackward();
                        }
                        // Each step notifies "onUpdateHideUITime" so the controller does not
                        // auto-hide during a held seek.
                        NotificationCenter.defaultCenter().postNotification("onUpdateHideUITime", null);
                    }
                });
            }
        }, 0, 200);

    }

    private void endSeek() {
        if( mSeekingTimer != null ) {
            mSeekingTimer.purge();
            mSeekingTimer.cancel();
            mSeekingTimer = null;
        }

        if( mSeekingHandler != null ) {
            // Removing posted steps means no seek runs after endSeek, even if the timer already
            // queued one.
            mSeekingHandler.removeCallbacksAndMessages(null);
            mSeekingHandler = null;
        }
    }

    /**
     * The overlay is created on first use; message 0 is removed and re-sent so it disappears 500
     * ms after the last update, not the first.
     */
    private void showScaleText(float scale) {
        if (mGestureDisplayLayout == null) {
            mGestureDisplayLayout = new GestureDisplayLayout(getContext());

            mGestureDisplayLayout.setTextColor(mDisplayTextColor);
            this.addView(mGestureDisplayLayout);
        }

        mHandler.removeMessages(0);
        mGestureDisplayLayout.setScaleText(scale);
        mHandler.sendEmptyMessageDelayed(0, 500);
    }

    /**
     * Shows stream units out of the maximum, e.g. 8 of 15.
     */
    public void showVolumeText(int vol, int volMax) {
        if( mGestureDisplayLayout == null ) {
            mGestureDisplayLayout = new GestureDisplayLayout(getContext());

            mGestureDisplayLayout.setTextColor(mDisplayTextColor);
            this.addView(mGestureDisplayLayout);
        }

        mHandler.removeMessages(0);
        mGestureDisplayLayout.setVolumeDisplay(vol, volMax, mGestureVolumeResourceId);
        mHandler.sendEmptyMessageDelayed(0, 500);
    }

    /**
     * Shows a percent, used when the device volume is fixed.
     */
    public void showVolumeText(double volPercent) {
        if (mGestureDisplayLayout == null) {
            mGestureDisplayLayout = new GestureDisplayLayout(getContext());

            mGestureDisplayLayout.setTextColor(mDisplayTextColor);
            this.addView(mGestureDisplayLayout);
        }

        mHandler.removeMessages(0);
        mGestureDisplayLayout.setVolumeDisplay(volPercent, mGestureVolumeResourceId);
        mHandler.sendEmptyMessageDelayed(0, 500);
    }

    private void showBrigntnessText(float brightness) {
        if( mGestureDisplayLayout == null ) {
            mGestureDisplayLayout = new GestureDisplayLayout(getContext());

            mGestureDisplayLayout.setTextColor(mDisplayTextColor);
            this.addView(mGestureDisplayLayout);
        }

        mHandler.removeMessages(0);
        mGestureDisplayLayout.setBrightnessDisplay(brightness, mGestureBrightnessResourceId);
        mHandler.sendEmptyMessageDelayed(0, 500);
    }

    private void showSeekingText(String text, boolean back) {
        if( mGestureDisplayLayout == null ) {
            mGestureDisplayLayout = new GestureDisplayLayout(getContext());

            mGestureDisplayLayout.setTextColor(mDisplayTextColor);
            this.addView(mGestureDisplayLayout);
        }

        mHandler.removeMessages(0);
        mGestureDisplayLayout.setSeekingDisplay(text, back, mGestureBackwardRecsourdId, mGestureForwardResourceId);
        mHandler.sendEmptyMessageDelayed(0, 500);
    }

    public void showPlaybackRateText( double playbackRate) {
        if( mGestureDisplayLayout == null ) {
            mGestureDisplayLayout = new GestureDisplayLayout(getContext());

            mGestureDisplayLayout.setTextColor(mDisplayTextColor);
            this.addView(mGestureDisplayLayout);
        }

        mHandler.removeMessages(0);
        mGestureDisplayLayout.setPlaybackRate(playbackRate);
        mHandler.sendEmptyMessageDelayed(0, 500);
    }

    /**
     * The video position is its left and top margins inside the frame.
     */
    private Point getPos() {
        FrameLayout.LayoutParams param = (FrameLayout.LayoutParams) mVideoLayout.getLayoutParams();

        return new Point(param.leftMargin, param.topMargin);
    }

    private void setPos(int x, int y) {
        FrameLayout.LayoutParams param = (FrameLayout.LayoutParams) mVideoLayout.getLayoutParams();

        param.leftMargin = x;
        param.topMargin = y;

        // A left margin above 0 is pulled back to 0 only when the video is wider; a narrower video
        // is centred; a margin below the minimum is raised to it.
        if (param.leftMargin > 0 && getWidth() < param.width) {
            param.leftMargin = 0;
        } else if (getWidth() > param.width) {
            param.leftMargin = (getWidth()-param.width)/2;
        } else if (param.leftMargin < getWidth() - param.width) {
            param.leftMargin = getWidth() - param.width;
        }

        if (param.topMargin > 0 && getHeight() < param.height) {
            param.topMargin = 0;
        } else if (getHeight() > param.height) {
            param.topMargin = (getHeight() - param.height)/2;
        }else if (param.topMargin < getHeight() - param.height)
            param.topMargin = getHeight() - param.height;


        // Right and bottom margins make left + width + right equal the view size; view 1000, video
        // 1500, left -250 gives right -250.
        param.rightMargin = getWidth() - (param.width + param.leftMargin);
        param.bottomMargin = getHeight() - (param.height + param.topMargin);
        // The surface is resized to match the container so the picture fills the moved layout.
        if (mSurfaceView != null) {
            mSurfaceView.getLayoutParams().width = param.width;
            mSurfaceView.getLayoutParams().height = param.height;

            mSurfaceView.requestLayout();
        }

        mVideoLayout.requestLayout();

    }

    /**
     * Resizes mVideoLayout to the base video size times the scale, keeping its centre where
     * possible; only on API 11 and later, though mScaleFactor is always stored.
     */
    public void applyScale(float scale) {
        mScaleFactor = scale;
        NLog.i(TAG, "applyScale : " + scale);

        if( android.os.Build.VERSION.SDK_INT >= 11 ) {
            FrameLayout.LayoutParams params = (FrameLayout.LayoutParams)mVideoLayout.getLayoutParams();
            // When the size already matches, margins are left as they are, so repeated calls with
            // the same scale do not move the video.
            if( params.height == (int)(mVideoHeight * scale) && params.width == (int)(mVideoWidth * scale) ) {
                return;
            }

            // center of the video before resizing
            int keepX = params.leftMargin + params.width / 2;
            int keepY = params.topMargin + params.height / 2;

            // Both values are truncated: 1280 × 1.5 gives 1920.
            params.height = (int)(mVideoHeight * scale);
            params.width = (int)(mVideoWidth * scale);

            // At scale 1.0 margins are not set here; recalcLayout(false) lays the video out again.
            if( scale == 1.0f ) {
                if( mSurfaceView != null ) {
                    mSurfaceView.getLayoutParams().width = params.width;
                    mSurfaceView.getLayoutParams().height = params.height;

                    mSurfaceView.requestLayout();
                }

                mVideoLayout.requestLayout();

                recalcLayout(false);

                NLog.e(TAG, "applyScale");
            } else {


                // A video wider than the view keeps its old centre, clamped to the view: view
                // 1000, width 1500 and centre 500 gives left -250, inside -500..0.
                if (getWidth() < params.width) {
                    params.leftMargin = keepX - params.width / 2;
                    if (params.leftMargin < getWidth() - params.width) {
                        params.leftMargin = getWidth() - params.width;
                    }
                    else if (params.leftMargin > 0) {
                        params.leftMargin = 0;
                    }
                }
                else if (getWidth() > params.width)
                    params.leftMargin = (getWidth() - params.width) / 2;
                else if (params.leftMargin < getWidth() - params.width)
                    params.leftMargin = getWidth() - params.width;

                // Vertical placement follows the same rules as horizontal, using the centre saved
                // before the resize.
                if (getHeight() < params.height) {
                    params.topMargin = keepY - params.height / 2;
                    if (params.topMargin < getHeight() - params.height) {
                        params.topMargin = getHeight() - params.height;
                    }
                    else if (params.topMargin > 0) {
                        params.topMargin = 0;
                    }
                }
                else if (getHeight() > params.height)
                    params.topMargin = (getHeight() - params.height) / 2;
                else if (params.topMargin < getHeight() - params.height)
                    params.topMargin = getHeight() - params.height;

                if (mSurfaceView != null) {
                    mSurfaceView.getLayoutParams().width = params.width;
                    mSurfaceView.getLayoutParams().height = params.height;

                    mSurfaceView.requestLayout();
                }

                mVideoLayout.requestLayout();

                NLog.i(TAG, String.format("applyScale size : %d %d %d %d", getWidth(), getHeight(), params.width, params.height));
                NLog.i(TAG, String.format("applyScale margin : %d %d %d %d", params.leftMargin, params.topMargin, params.rightMargin, params.bottomMargin));
            }
        }
    }

    /**
     * Turns pinch gestures into mScaleFactor changes, starting only after the pinch moves the
     * scale by more than 10% from where it began.
     */
    @TargetApi(11)
    private class ScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {
        private float startScaleFactor;
        private float mCurScaleFactor;
        private int mPrevPercent;
        private float mS = 1;

        @Override
        public boolean onScaleBegin(ScaleGestureDetector detector) {
            // Each pinch starts its accumulated factor at 1 and snapshots the current zoom.
            mS = 1;
            mCurScaleFactor = mScaleFactor;
            mPrevPercent = (int)(mScaleFactor * 100);
            return true;
        }

        @Override
        public boolean onScale(ScaleGestureDetector detector) {
            // Pinches are ignored once a one-finger drag control has started.
            if( mIsLeftRightDrag || mIsVolumeControl || mIsBrightControl || mMode == 4 ) {
                return true;
            }

            // mode 3 marks a pinch zoom in progress
            if( mMode != 3 ) {
                mS *= detector.getScaleFactor();

                // Scaling starts only after the pinch grows or shrinks the scale by more than 10%,
                // e.g. 1.12 or 0.88, so small finger shifts do not zoom.
                if (!(Math.abs(1 - mS) > 0.1f))
                    return true;

                mMode = 3;
            }


            NLog.i(TAG, "onScale start : " + (Math.abs(mScaleFactor - mCurScaleFactor) < 0.01f));
            // Each step multiplies the zoom by the detector's factor and clamps it to 0.1..3.0.
            mScaleFactor *= detector.getScaleFactor();
            mScaleFactor = Math.max( 0.1f, Math.min(mScaleFactor, 3.0f ) );
            applyScale(mScaleFactor);

            showScaleText(mScaleFactor);
            return true;
        }

        @Override
        public void onScaleEnd(ScaleGestureDetector detector) {
        }

        private Runnable mScaleRunnable = new Runnable() {
            @Override
            public void run() {
                NLog.i(TAG, "onScale - " + mCurScaleFactor + " / " + mScaleFactor + " " + Math.abs(mScaleFactor - mCurScaleFactor));
                if( mCurScaleFactor > mScaleFactor ) {
                    mCurScaleFactor -= 0.01f;
                } else {
                    mCurScaleFactor += 0.01f;
                }

                if( Math.abs(mScaleFactor - mCurScaleFactor) > 0.01f ) {
                    applyScale(mCurScaleFactor);
                    NLog.i(TAG, "onScale :" + mCurScaleFactor + " / " + mScaleFactor);

                    showScaleText(mCurScaleFactor);
                    post(mScaleRunnable);
                } else {
                    mCurScaleFactor = mScaleFactor;
                }
            }
        };

    }

    private boolean mIsVolumeControl = false;
    /**
     * Reference point for the current touch; null means no gesture is active, and pan handlers
     * move it on every move.
     */
    private PointF mStartPos = null;
    /**
     * Stream units, or the player volume in fixed mode, read on the first move of a drag.
     */
    private double mStartVolume;
    private double mStartPlaybackRate;
    private double mPrevVolume;
    /**
     * Media position in ms at touch down, the base for drag seeking.
     */
    private double mStartPosition;
    /**
     * Screen brightness on a 0..255 scale, read on the first move of a drag.
     */
    private int mStartBrightness;

    /**
     * Set when the first move is mainly horizontal; it takes priority over the volume and
     * brightness flags in move and end handling.
     */
    private boolean mIsLeftRightDrag = false;
    private boolean mIsBrightControl = false;
    private boolean mIsFirstMoveEvent = false;
    /**
     * Set when a seek drag paused playback, so the end of the touch resumes it.
     */
    private boolean mIsPaused = false;

    private AudioManager mAudioManager;
    private ComponentName mRemoteControlResponder;
    private Timer mSeekingTimer;
    private Timer mBrightnessTimer;
    private Handler mSeekingHandler;

    private int mDisplayTextColor;
    private DonutProgress mDonutProgress;
    private GestureDisplayLayout mGestureDisplayLayout;
    /**
     * Stream maximum units, or 1 when the device volume is fixed.
     */
    private int mMaxVolume;
    private ScaleGestureDetector mScaleDetector;
    private TwoFingerGestureDetector mTwoFingerGestureDetector;
    /**
     * Current zoom, 1.0 meaning the base video size; pinches keep it within 0.1..3.0.
     */
    private float mScaleFactor = 1.0f;
    /**
     * Holds the private GesTURE modes 0 to 2, or 3 while a pinch zoom is in progress.
     */
    private int mMode = GesTURE_MODE_NONE;
    private PointF mCenter = null;
    /**
     * Base video size set by setResizeVideo and multiplied by the zoom in applyScale.
     */
    private int mVideoHeight;
    private int mVideoWidth;

    private PlaySettingView mPlaySettingView;
    private DecoderSettingView mDecoderSettingView;
    private RepeatSettingView mRepeatSettingView;
    private DrillModeSettingView mDrillModeSettingView;
    private ScreenSettingView mScreenSettingView;
    private RateSettingView mRateSettingView;

    private boolean mIsZoomInOut = true;
    private boolean mIsStartSeek = false;

    NPlayerVideoView.ResizeMoveAnimation anim;

    private PlayerSettingView mPlayerSettingView;

    private SubtitleSettingView mSubtitleSettingView;

    /**
     * Default overlay icons, replaceable through the setGesture*ResourceId setters.
     */
    private int mGestureVolumeResourceId = R.drawable.gesture_speaker;
    private int mGestureBrightnessResourceId = R.drawable.gesture_bright;
    private int mGestureForwardResourceId = R.drawable.gesture_right;
    private int mGestureBackwardRecsourdId = R.drawable.gesture_left;

    private NPlayerVideoView.OnGestureCommandListener mOnGestureCommandListener;

    private final static int GesTURE_MODE_NONE = 0;
    private final static int GesTURE_MODE_DRAG = 1;
    private final static int GesTURE_MODE_ZOOM = 2;

    /**
     * Timeline seconds that span one view width or height; shorter media span the whole view.
     */
    private final static double SECOND_WIDTH_UNIT = 180.0;
    /**
     * Pixels a first move must travel before a drag direction is chosen.
     */
    private final static double MIN_CONTROL_DISTANCE = 50;
    private final static float MAX_BRIGHTNESS = 255;

    /**
     * Defaults are replaced in init by the stored settings.
     */
    private int gestureDragLeftUpDownMode = GESTURE_MODE_DRAG_BRIGHT;
    private int gestureDragRightUpDownMode = GESTURE_MODE_DRAG_VOLUME;
    private int gestureDragLeftRight = GESTURE_MODE_DRAG_SEEK;


    /**
     * Two-finger drags default to panning the zoomed video in every direction.
     */
    private int twoFingerGestureDragLeftUpDownMode = GESTURE_MODE_VIDEO_PAN;
    private int twoFingerGestureDragRightUpDownMode = GESTURE_MODE_VIDEO_PAN;
    private int twoFingerGestureDragLeftRight = GESTURE_MODE_VIDEO_PAN;

    /**
     * Defaults are replaced on each tap by the current settings.
     */
    private int singleTapMode = TAP_MODE_SHOW_HIDE_MENU;
    private int doubleTapMode = TAP_MODE_VIDEO_SCACLE;
    private int longPressMode = TAP_MODE_SCREEN_LOCK;

    /**
     * Only logs media button intents; it takes no playback action.
     */
    public class RemoteControlReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            NLog.i(TAG, "RemoteControlReceiver : " + intent.getAction() );
            if (Intent.ACTION_MEDIA_BUTTON.equals(intent.getAction())) {
                NLog.i(TAG, "Intent.ACTION_MEDIA_BUTTON");
            }
        }
    }

    /**
     * Message 0 removes the gesture overlay; show*Text methods delay it 500 ms after each update.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (mGestureDisplayLayout != null) {
                NPlayerVideoViewV2.this.removeView(mGestureDisplayLayout);
                mGestureDisplayLayout = null;
            }
        }
    };

    /**
     * Media button methods found by reflection; they stay null when AudioManager lacks them, and
     * register and unregister then do nothing.
     */
    private Method mRegisterMediaButtonEventReceiver;
    private Method mUnregisterMediaButtonEventReceiver;

    /**
     * Looked up once; a missing method is ignored and leaves its field null.
     */
    private void initRemoteControlRegisterationMethods() {
        try {
            if (mRegisterMediaButtonEventReceiver == null) {
                mRegisterMediaButtonEventReceiver = AudioManager.class.getMethod(
                        "registerMediaButtonEventReceiver",
                        new Class[] { ComponentName.class });
            }
            if (mUnregisterMediaButtonEventReceiver == null) {
                mUnregisterMediaButtonEventReceiver = AudioManager.class.getMethod(
                        "unregisterMediaButtonEventReceiver",
                        new Class[] { ComponentName.class });
            }
        } catch (NoSuchMethodException e) {
        }
    }

    private void registerRemoteControl() {
        try {
            if (mRegisterMediaButtonEventReceiver == null) {
                return;
            }
            mRegisterMediaButtonEventReceiver.invoke(mAudioManager,mRemoteControlResponder);
        } catch (InvocationTargetException ite) {
            // The wrapped cause is rethrown as-is when it is unchecked, and any checked cause is
            // wrapped in a RuntimeException.
            Throwable cause = ite.getCause();
            if (cause instanceof RuntimeException) {
                throw (RuntimeException) cause;
            } else if (cause instanceof Error) {
                throw (Error) cause;
            } else {
                throw new RuntimeException(ite);
            }
        } catch (IllegalAccessException ie) {
            ie.printStackTrace();
        }
    }

    /**
     * Mirror of registerRemoteControl, but an IllegalAccessException is printed to standard error
     * instead of as a stack trace.
     */
    private void unregisterRemoteControl() {
        try {
            if (mUnregisterMediaButtonEventReceiver == null) {
                return;
            }
            mUnregisterMediaButtonEventReceiver.invoke(mAudioManager, mRemoteControlResponder);
        } catch (InvocationTargetException ite) {
            /* unpack original exception when possible */
            Throwable cause = ite.getCause();
            if (cause instanceof RuntimeException) {
                throw (RuntimeException) cause;
            } else if (cause instanceof Error) {
                throw (Error) cause;
            } else {
                /* unexpected checked exception; wrap and re-throw */
                throw new RuntimeException(ite);
            }
        } catch (IllegalAccessException ie) {
            System.err.println("unexpected " + ie);
        }
    }

    /**
     * AudioManager.isVolumeFixed exists only from API 21, so older devices always report a
     * non-fixed volume.
     */
    private boolean isVolumeFixed() {
        return (Build.VERSION.SDK_INT >= 21 && mAudioManager.isVolumeFixed());
    }
}
