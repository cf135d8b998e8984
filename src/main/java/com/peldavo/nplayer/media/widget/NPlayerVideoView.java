/*
 * Extends the base video view with touch control of playback: one- and two-finger drags, taps,
 * long presses and pinches become brightness, volume, seek, playback-rate, pan, zoom and
 * track-change actions. onTouchEvent passes every event to a GestureDetector, a
 * TwoFingerGestureDetector and a ScaleGestureDetector. It then runs its own drag state machine
 * over shared fields (mMode, mStartPos, mIsFirstMoveEvent and the control flags), which calls
 * onLeftRightDragGesture or onUpDownDragGesture on each move and the matching end method on finger
 * up. Which action each gesture runs comes from SettingManager. Results show in a
 * GestureDisplayLayout overlay that mHandler removes 500 ms after the last update. The class also
 * opens the setting popups, requests audio focus in onResume and releases it in onPause, and
 * registers a media button receiver through reflection.
 */
package com.peldavo.nplayer.media.widget;

import android.annotation.SuppressLint;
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
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.FrameLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.peldavo.nplayer.data.DataManager;
import com.peldavo.nplayer.data.SettingManager;
import com.peldavo.nplayer.media.MediaPlayer;
import com.peldavo.nplayer.media.SubtitleInfo;
import com.peldavo.nplayer.sdk.R;
import com.peldavo.nplayer.utils.TwoFingerGestureDetector;
import com.peldavo.nplayer.utils.Util;
import com.peldavo.nplayer.widget.setting.DecoderSettingView;
import com.peldavo.nplayer.widget.setting.PlaySettingView;
import com.peldavo.nplayer.widget.setting.PlayerSettingView;
import com.peldavo.nplayer.widget.setting.RateSettingView;
import com.peldavo.nplayer.widget.setting.RepeatSettingView;
import com.peldavo.nplayer.widget.setting.ScreenSettingView;
import com.peldavo.nplayer.widget.setting.SubtitleSettingView;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;

public class NPlayerVideoView extends VideoView {

	/**
	 * Drag mode ids. SettingManager returns one of these for each drag direction, and
	 * onLeftRightDragGesture and onUpDownDragGesture switch on the stored value; mMode also reuses
	 * GESTURE_MODE_NONE as its idle value.
	 */
	public final static int GESTURE_MODE_DEFAULT_PLAYBACK_RATE = 11;
	public final static int GESTURE_MODE_REVERSE_FORWARD_BACKWARD = 6;
	public final static int GESTURE_MODE_PLAYBACK_RATE = 10;
	public final static int GESTURE_MODE_NONE = 0;
	public final static int GESTURE_MODE_DRAG_BRIGHT = 1;
	public final static int GESTURE_MODE_DRAG_VOLUME = 2;
	public final static int GESTURE_MODE_DRAG_SEEK = 3;
	public final static int GESTURE_MODE_REVERSE_SEEK = 4;
	public final static int GESTURE_MODE_FORWARD_BACKWARD = 5;
	public final static int GESTURE_MODE_VIDEO_PAN = 9;
	public final static int GESTURE_MODE_NEXT_TRACK = 7;
	public final static int GESTURE_MODE_PREV_TRACK = 8;

	/**
	 * Tap mode ids that on_gesture switches on; single, double and long press, and the two-finger
	 * taps, each read one of these from SettingManager when they fire.
	 */
	public final static int TAP_MODE_NONE = 0;
	public final static int TAP_MODE_SHOW_HIDE_MENU = 1;
	public final static int TAP_MODE_PLAY_PAUSE = 2;
	public final static int TAP_MODE_VIDEO_SCACLE = 3;
	public final static int TAP_MODE_SCREEN_LOCK = 4;
	public final static int TAP_MODE_POPUP_PLAY = 5;
	public final static int TAP_MODE_FAST_FORWARD_BACKWARD = 6;
	public final static int TAP_MODE_TRACK = 7;
	public final static int TAP_MODE_DEFAULT_PLAYBACK_RATE = 8;

	public final static int REPEAT_MODE_CLOSE = 2;
	public final static int REPEAT_MODE_OPEN = 1;
	
	public interface OnSeekChangeListener {
		void onSeekStartTouch(NPlayerVideoView v);
		void onSeekEndTouch(NPlayerVideoView v);
	}
	
	/**
	 * Consulted first by on_gesture, but only while a controller exists and is unlocked; returning
	 * true consumes the gesture and skips the built-in action.
	 */
	public interface OnGestureCommandListener {
		boolean onGestureCommand(int mode); 
	}

	public final String TAG = "NPlayerVideoView";

	ResizeMoveAnimation anim;
	private TwoFingerGestureDetector mTwoFingerGestureDetector;
	private AudioManager mAudioManager;
	/**
	 * Maximum index of STREAM_MUSIC, read once in init; every volume path divides or multiplies by
	 * it to convert between a stream index and a 0..1 ratio.
	 */
	private int mMaxVolume;
	private ScaleGestureDetector mScaleDetector;
	/**
	 * Component for RemoteControlReceiver plus the reflective AudioManager methods looked up in
	 * initRemoteControlRegisterationMethods; a null Method makes register and unregister return
	 * without doing anything.
	 */
	private ComponentName mRemoteControlResponder;
	private Method mRegisterMediaButtonEventReceiver;
	private Method mUnregisterMediaButtonEventReceiver;
	/**
	 * Bound to the thread that constructs the view. Any message removes the overlay and nulls the
	 * field, so the next show call builds a new one. Each show method removes pending message 0
	 * and sends a new one after 500 ms, so the overlay goes away 500 ms after its last update.
	 * Runnables posted to this handler run on their own and never reach handleMessage.
	 */
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if(mGestureDisplayLayout != null) {
				removeView(mGestureDisplayLayout);
				mGestureDisplayLayout = null;
			}
		}
	};
	private int mDisplayTextColor;
	/**
	 * Seconds a drag across the whole view covers, capped at the media duration. For example, with
	 * width 1080 px and a 3600 s file, displaySize is 180, giving 6 px per second, so a 300 px
	 * drag is 50 s.
	 */
	private final double SECOND_WIDTH_UNIT = 180;
	/**
	 * Pixels the first move must travel along its dominant axis before the drag's direction and
	 * side are fixed; shorter moves are ignored.
	 */
	private final double MIN_CONTROL_DISTANCE = 50;
	/**
	 * Full-scale brightness; dividing Util.getScreenBrightness by it gives the 0..1 ratio the
	 * brightness drags add to.
	 */
	private final float MAX_BRIGHTNESS = 255.0f;
	private GestureDetector mGestureDetector;
	private TextView mTextPlayTime;
	/**
	 * The three control flags are set by the first move that passes MIN_CONTROL_DISTANCE.
	 * mIsLeftRightDrag is set when horizontal travel dominates. Volume or brightness is chosen by
	 * which half of the view the drag started in.
	 */
	private boolean mIsVolumeControl = false;
	private double mStartVolume;
	private double mStartPlaybackRate;
	/**
	 * Anchor of the current drag in view pixels. Pan modes move it to every new pointer position,
	 * so their deltas are incremental; the end methods set it to null.
	 */
	private PointF mStartPos = null;
	private boolean mIsLeftRightDrag = false;
	private boolean mIsBrightControl = false;
	private boolean mIsFirstMoveEvent = false;
	private int mStartBrightness;
	/**
	 * Playback position in ms captured at ACTION_DOWN; seek drags add their offset to this fixed
	 * origin rather than to the current position.
	 */
	private double mStartPosition;
	/**
	 * Set when a seek drag suspends playback; the finger-up branches of onTouchEvent call
	 * suspendResume when it is true.
	 */
	private boolean mIsPaused = false;
	private PlayerSettingView mPlayerSettingView;
	private ScreenSettingView mScreenSettingView;
	private PlaySettingView mPlaySettingView;
	private DecoderSettingView mDecoderSettingView;
	private RepeatSettingView mRepeatSettingView;
	private RateSettingView mRateSettingView;
	
	private SubtitleSettingView mSubtitleSettingView;
	/**
	 * Current zoom factor, kept within 0.1..3.0 by ScaleListener. Double tap (while unlocked) and
	 * toggleScreen reset it to 1.0, and setResizeVideo re-applies it.
	 */
	private float mScaleFactor = 1.0f;
	private double mPrevVolume;
	// touch state: 0 idle, 1 one finger down, 2 two fingers down, 3 scaling
	private int mMode = GESTURE_MODE_NONE;
	private android.graphics.PointF mCenter = null;
	/**
	 * Loaded from SettingManager in init. When false, ACTION_POINTER_DOWN breaks before mMode
	 * becomes 2, so neither pinch zoom nor two-finger drags run.
	 */
	private boolean mIsZoomInOut = true;
	/**
	 * True once a seek drag has begun, so the horizontal preview starts only once per drag; both
	 * end methods clear it.
	 */
	private boolean mIsStartSeek = false;

	private int mGestureVolumeResourceId = R.drawable.gesture_speaker;
	private int mGestureBrightnessResourceId = R.drawable.gesture_bright;
	private int mGestureForwardResourceId = R.drawable.gesture_right;
	private int mGestureBackwardRecsourdId = R.drawable.gesture_left;
	private OnGestureCommandListener mOnGestureCommandListener;
	private OnSeekChangeListener mOnSeekChangeListener;
	/**
	 * Defaults only; init overwrites all six drag modes from SettingManager.
	 */
	private int gestureDragLeftUpDownMode = GESTURE_MODE_DRAG_BRIGHT;
	private int gestureDragRightUpDownMode = GESTURE_MODE_DRAG_VOLUME;
	private int gestureDragLeftRight = GESTURE_MODE_DRAG_SEEK;
	private int twoFingerGestureDragLeftUpDownMode = GESTURE_MODE_VIDEO_PAN;
	private int twoFingerGestureDragRightUpDownMode = GESTURE_MODE_VIDEO_PAN;
	private int twoFingerGestureDragLeftRight = GESTURE_MODE_VIDEO_PAN;
	/**
	 * The tap handlers re-read these from SettingManager on every tap, so these fields hold only
	 * the last value read.
	 */
	private int singleTapMode = TAP_MODE_SHOW_HIDE_MENU;
	private int doubleTapMode = TAP_MODE_VIDEO_SCACLE;
	private int longPressMode = TAP_MODE_SCREEN_LOCK;

	/**
	 * Every constructor runs init after super, because init uses getSubtitleView and other state
	 * the base class sets up.
	 */
	public NPlayerVideoView(Context context) {
		super(context);
		init();
	}

	public NPlayerVideoView(Context context, boolean split) {
		super(context, split);
		init();
	}

	public NPlayerVideoView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}
	
	
	public void setOnGestureCommandListener(OnGestureCommandListener gestureCommandListener) {
		mOnGestureCommandListener = gestureCommandListener;
	}
	
	public void setOnSeekChangeListener(OnSeekChangeListener seekChangeListener) {
		mOnSeekChangeListener = seekChangeListener;
	}

	/**
	 * The rate overlay appears only when the player reports a rate different from the inherited
	 * mPlaybackRate; the comparison happens before super.onInfo sees the event.
	 */
	@Override
	protected void onInfo(MediaPlayer mp, int infoCode, int arg) {
		if(infoCode == MediaPlayer.MEDIA_INFO_PLAYBACK_RATE_UPDATE) {
			if(mPlaybackRate != mp.getPlaybackRate()) 
				showPlaybackRateText(mp.getPlaybackRate());
		}
		super.onInfo(mp, infoCode, arg);
	}

	@Override
	public void doForward() {
		double currentPosition = getCurrentPosition();
		double seekPos = currentPosition + DataManager.getInstance(getContext()).getFastFoward() * 1000;
		if (seekPos > getDuration())
			seekPos = getDuration() - 5000;
		
		seekTo((double) (int) seekPos);
		
		double deltaPos = seekPos - currentPosition;
		showSeekingText(String.format("%s\r\n[%s]", Util.timeToString(deltaPos), Util.timeToString(seekPos)), false);
		
		if(getMediaController() != null) {
			getMediaController().setCurrentTime((int) seekPos);
		}
	}

	@Override
	public void doBackward() {
		// Subtracts the rewind step and clamps at 0. The overlay is given reverse=true so it shows
		// the backward icon.
		double currentPosition = getCurrentPosition();
		double seekPos = currentPosition - DataManager.getInstance(getContext()).getFastBackFoward() * 1000;

		if (seekPos < 0)
			seekPos = 0;

		seekTo((double) (int) seekPos);
		
		double deltaPos = seekPos - currentPosition;
		showSeekingText(String.format("%s\r\n[%s]", Util.timeToString(deltaPos), Util.timeToString(seekPos)), true);

		if(getMediaController() != null) {
			getMediaController().setCurrentTime((int) seekPos);
		}
	}
	
	/**
	 * AudioManager.isVolumeFixed exists only from API 21; on older devices the && short-circuits
	 * and the volume is treated as adjustable.
	 */
	private boolean isVolumeFixed() {
		boolean isFixed = android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP && mAudioManager.isVolumeFixed();
		return isFixed;
	}

	@SuppressLint("WrongConstant")
	@Override
	public void doVolumeUp() {
		
		boolean isVolumeFixed = isVolumeFixed();

		double vol = mAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC);

		vol = vol / (mMaxVolume / 100.0f) / 100.0f + 0.1f;

		if (vol < 0.0f)
			vol = 0;

		if (vol > 1.0f)
			vol = 1.0f;

		double newVol = mMaxVolume * vol;
		vol *= 100.0f;

		if(!isVolumeFixed) {
			mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, (int)newVol,
					mAudioManager.isBluetoothA2dpOn() || mAudioManager.isWiredHeadsetOn() ? 
							AudioManager.FLAG_SHOW_UI : 0);
			showVolumeText((int) newVol, mMaxVolume);
		} else {
			setVolume(vol / 100.0);
			showVolumeText(Math.round(vol));
		}

	}

	@SuppressLint("WrongConstant")
	@Override
	public void doVolumeDown() {
		
		boolean isVolumeFixed = isVolumeFixed();

		double vol = mAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC);

		vol = vol / (mMaxVolume / 100.0f) / 100.0f - 0.1f;

		if (vol < 0.0f)
			vol = 0;

		if (vol > 1.0f)
			vol = 1.0f;

		double newVol = mMaxVolume * vol;
		vol *= 100.0f;
		
		setStreamVolume(vol / 100.0);

		if(!isVolumeFixed) {
			mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, (int)newVol,
					mAudioManager.isBluetoothA2dpOn() || mAudioManager.isWiredHeadsetOn() ? 
							AudioManager.FLAG_SHOW_UI : 0);
			showVolumeText((int) newVol, mMaxVolume);
		} else {
			setVolume(vol / 100.0);
			showVolumeText(Math.round(vol));
		}
	}

	/**
	 * Dispatches a tap-mode id together with the gesture position. For fast forward and track
	 * modes, x in the right half of the view means forward or next, and x in the left half means
	 * backward or previous. Ids without a case, including TAP_MODE_POPUP_PLAY, do nothing.
	 */
	private void on_gesture(int gestureId, float x, float y) {
		if(mOnGestureCommandListener != null && getMediaController() != null && !getMediaController().isLockUI()) {
			if(mOnGestureCommandListener.onGestureCommand(gestureId))
				return;
		}
		
		switch (gestureId) {
		case TAP_MODE_NONE:
			break;
		case TAP_MODE_SHOW_HIDE_MENU:
			if(getMediaController() != null) {
				if(getMediaController().getVisibility() == View.VISIBLE) {
					hideUI();
				} else {
					showUI();
				}
			} 
			break;
		case TAP_MODE_PLAY_PAUSE:
			if (isPlaying())
				pause();
			else
				start();
			break;
		// Scaling is refused while the UI is locked.
		case TAP_MODE_VIDEO_SCACLE:
			if(getMediaController() != null && !getMediaController().isLockUI())
				toggleScreen();
			break;
		// Locks the controller if it is not already locked, then shows the UI, so the lock overlay
		// with its unlock button becomes visible.
		case TAP_MODE_SCREEN_LOCK:
			if(getMediaController() != null) {
				if(!getMediaController().isLockUI())
					getMediaController().lockUI();
				
				showUI();
			}
			break;
		case TAP_MODE_FAST_FORWARD_BACKWARD:
			if (x > (getWidth() / 2))
				doForward();
			else
				doBackward();
			break;
		case TAP_MODE_DEFAULT_PLAYBACK_RATE:
			setPlaybackRate(1.0d);
			break;
		case TAP_MODE_TRACK:
			if (x > (getWidth() / 2))
				playNextFile();
			else
				playPrevFile();
			break;
		default:
			break;
		};
	}

	@Override
	public void setMediaController(IMediaController controller) {
		super.setMediaController(controller);
		
		if(controller.getBtnUnlock() != null)
			controller.getBtnUnlock().setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					getMediaController().unlockUI();
					showUI();
				}
			});

		controller.setOnLockListener(new IMediaController.OnLockListener() {
			@Override
			public void onLock(boolean bLocked) {
				if (bLocked) {

					getSubtitleView().setEnabled(false);

					if (isAvailableNavigationBar() && (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.ICE_CREAM_SANDWICH)
							) {

						if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.KITKAT
								&& Util.isTabletDevice(getContext())) {
							setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
									| View.SYSTEM_UI_FLAG_LAYOUT_STABLE
									| View.SYSTEM_UI_FLAG_FULLSCREEN);
						} else {
							setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
									| View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
									| View.SYSTEM_UI_FLAG_FULLSCREEN
									| View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
									| View.SYSTEM_UI_FLAG_IMMERSIVE);
						}

						if (!isShowUI())
							recalcLayout(false);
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
		if (mPlayerSettingView != null) {
			mPlayerSettingView.close();
			mPlayerSettingView = null;
		}
		
		super.stopPlayback();
	}

	@SuppressLint("NewApi")
	private void init() {

		mIsZoomInOut = SettingManager.getVideoScalable(getContext()) == 1;

		gestureDragLeftRight = SettingManager.getScreenHorizontalDragMode(getContext());
		gestureDragLeftUpDownMode = SettingManager.getScreenLeftVerticalDrag(getContext());
		gestureDragRightUpDownMode = SettingManager.getScreenRightVerticalDrag(getContext());

		twoFingerGestureDragLeftRight = SettingManager.getTwoFingerScreenHorizontalDragMode(getContext());
		twoFingerGestureDragLeftUpDownMode = SettingManager.getTwoFingerScreenLeftVerticalDrag(getContext());
		twoFingerGestureDragRightUpDownMode = SettingManager.getTwoFingerScreenRightVerticalDrag(getContext());
		
		// ScaleListener is an inner class, so it reads and writes this view's mScaleFactor, mMode
		// and drag flags directly.
		mScaleDetector = new ScaleGestureDetector(getContext(), new ScaleListener());

		mAudioManager = (AudioManager) getContext().getSystemService(Context.AUDIO_SERVICE);
		// Names the inner RemoteControlReceiver class as the media button target passed to the
		// reflective register and unregister calls.
		mRemoteControlResponder = new ComponentName(getContext().getPackageName(), RemoteControlReceiver.class.getName());
		initRemoteControlRegisterationMethods();
		mMaxVolume = mAudioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);

		mDisplayTextColor = getContext().getResources().getColor(R.color.menu_text_color);
		
		getSubtitleView().setTextSize(SettingManager.getSubtitleFontSize(getContext()));
		getSubtitleView().setOnSubtitleLongPressListener(new ISubtitleLayout.OnSubtitleLongPressListener() {
			@Override
			public void onLongPress(MotionEvent e) {
			}
		});
		
		mSubtitleSettingView = null;

		// Two-finger taps map to the two-finger tap modes and are dispatched at the midpoint of
		// the first two pointers.
		mTwoFingerGestureDetector = new TwoFingerGestureDetector(getContext(),
				new GestureDetector.SimpleOnGestureListener() {

					@SuppressLint("NewApi")
					@Override
					public boolean onSingleTapConfirmed(MotionEvent e) {
						Log.i(TAG, "onSingleTapConfirmed");
						int twoFingerSingleTapMode = SettingManager.getTwoFingerSingleTapMode(getContext());
						// The configured action runs only if the confirming event still carries
						// two pointers; otherwise the tap is consumed without effect.
						if (e.getPointerCount() == 2) {
							float x = (e.getX(0) + e.getX(1)) / 2;
							float y = (e.getY(0) + e.getY(1)) / 2;

							on_gesture(twoFingerSingleTapMode, x, y);
						}
						return true;
					}

					@Override
					public boolean onDoubleTap(MotionEvent e) {

						// A double tap reported with fewer than two pointers is consumed without
						// running any action.
						if (e.getPointerCount() < 2)
							return true;

						int twoFingerDoubleTapMode = SettingManager.getTwoFingerDoubleTapMode(getContext());
						
						float x1 = e.getX(0);
						float x2 = e.getX(1);
						float y1 = e.getY(0);
						float y2 = e.getY(1);
						on_gesture(twoFingerDoubleTapMode, (x1 + x2)/2.0f, (y1 + y2) / 2.0f);
						return true;
					}

					@Override
					public boolean onDown(MotionEvent e) {
						return true;
					}
				});

		mGestureDetector = new GestureDetector(getContext(), new GestureDetector.SimpleOnGestureListener() {

			@Override
			public boolean onSingleTapConfirmed(MotionEvent e) {
				Log.i(TAG, "onSingleTapConfirmed");
				// Read fresh on each tap, so a settings change applies without rebuilding the
				// view.
				singleTapMode = SettingManager.getSingleTapMode(getContext());
				on_gesture(singleTapMode, e.getX(), e.getY());
				return true;
			}

			@Override
			public boolean onDoubleTap(MotionEvent e) {

				// While zoomed and unlocked, the first double tap only resets the zoom to 1.0 and
				// skips the configured double-tap action. For example, after pinching to 1.5 the
				// first double tap restores 1.0 and the next one runs doubleTapMode.
				if (getMediaController() != null && !getMediaController().isLockUI() && mScaleFactor != 1.0f) {
					mScaleFactor = 1.0f;

					showScaleText(mScaleFactor);
					applyScale(mScaleFactor);

					return true;
				} else {
					doubleTapMode = SettingManager.getDoubleTapMode(getContext());
					on_gesture(doubleTapMode, e.getX(), e.getY());
					return true;
				}
			}

			@Override
			public boolean onDown(MotionEvent e) {
				return true;
			}

			@Override
			public void onLongPress(MotionEvent e) {
				// Long press acts only when exactly one pointer is down.
				if(e.getPointerCount() == 1) {
					longPressMode = SettingManager.getLongPressMode(getContext());
					
					on_gesture(longPressMode, e.getX(), e.getY());
				}
			}
		});

		mTextPlayTime = new TextView(getContext());
	}
	
	


	@Override
	protected void setResizeVideo(int width, int height, boolean invalidateLayout) {
		super.setResizeVideo(width, height, invalidateLayout);
		mVideoHeight = height;
		mVideoWidth = width;
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				applyScale(mScaleFactor);
			}
		});

	}
	
	@SuppressLint("ClickableViewAccessibility")
	@Override
	public boolean onTouchEvent(MotionEvent event) {

		super.onTouchEvent(event);

		mGestureDetector.onTouchEvent(event);
		
		mTwoFingerGestureDetector.onTouchEvent(event);
		
		if (getMediaController() != null
				&& getMediaController().isLockUI())
			return true;

		if (mIsZoomInOut && Build.VERSION.SDK_INT >= 11 && getMediaType() == MediaPlayer.MEDIA_TYPE_VIDEO) {
			mScaleDetector.onTouchEvent(event);
		}

		((Activity) getContext()).getWindowManager().getDefaultDisplay().getMetrics(new DisplayMetrics());

		final int action = event.getAction();
		switch (action & MotionEvent.ACTION_MASK) {

		case MotionEvent.ACTION_DOWN:
			
			// With STATUS_BAR_MODE_GONE, a touch that starts inside the status bar strip starts
			// no gesture.
			if (getStatusBarMode() == STATUS_BAR_MODE_GONE
					&& event.getY(0) < getStatusBarHeight(getContext()))
				break;

			// mMode 1 means a single finger is down. The per-drag flags are reset so the next
			// qualifying move chooses a new direction and side. mStartPosition fixes the seek
			// origin.
			mMode = 1;
			mStartPos = new PointF(event.getX(), event.getY());
			mStartPosition = getCurrentPosition();
			mIsFirstMoveEvent = true;
			mIsLeftRightDrag = false;
			mIsVolumeControl = false;
			mIsBrightControl = false;
			mIsPaused = false;
			break;

		// A second finger switches to two-finger mode only when zoom is enabled and no
		// single-finger drag has fixed its direction yet.
		case MotionEvent.ACTION_POINTER_DOWN:
			
			if(!mIsZoomInOut) 
				break;
			
			if (mIsBrightControl || mIsVolumeControl || mIsLeftRightDrag) {
				break;

			}

			mMode = 2;
			if (event.getPointerCount() == 1)
				break;

			if (event.getPointerCount() == 2) {
				// The anchor becomes the midpoint of the first two pointers; the first-pointer
				// assignment is overwritten by mCenter straight after.
				mStartPos = new PointF(event.getX(0), event.getY(0));
				float x = (event.getX(0) + event.getX(1)) / 2;
				float y = (event.getY(0) + event.getY(1)) / 2;
				mCenter = new PointF(x, y);
				mStartPos = mCenter;
			}
			break;
		case MotionEvent.ACTION_POINTER_UP:
		case MotionEvent.ACTION_UP:

			// During ACTION_POINTER_UP the lifting pointer is still counted, so two pointers here
			// means a two-finger gesture is ending; it is finished at the pointers' midpoint.
			if (event.getPointerCount() == 2) {

				if (mMode == 2) {

					float x = (event.getX(0) + event.getX(1)) / 2;
					float y = (event.getY(0) + event.getY(1)) / 2;

					PointF pos = new PointF(x, y);

					if (mIsLeftRightDrag) {
						onLeftRightEndGesture(pos, true);
					} else if (mIsBrightControl) {
						onUpDownEndGesture(true, pos);
					} else if (mIsVolumeControl) {
						onUpDownEndGesture(false, pos);
					}

					if (mIsPaused)
						suspendResume();
				}

			} else {
				// A null anchor means an end method has already cleared it, so there is nothing to
				// finish.
				if (mStartPos == null)
					break;

				if (mIsLeftRightDrag) {
					onLeftRightEndGesture(new PointF(event.getX(), event.getY()), false);
				} else if (mIsBrightControl) {
					onUpDownEndGesture(true, new PointF(event.getX(), event.getY()));
				} else if (mIsVolumeControl) {
					onUpDownEndGesture(false, new PointF(event.getX(), event.getY()));
				}

				if (mIsPaused) {
					suspendResume();
				}
			}

			// mIsLeftRightDrag is not cleared here; the next ACTION_DOWN resets it.
			mIsVolumeControl = false;
			mIsBrightControl = false;
			mMode = GESTURE_MODE_NONE;
			break;

		case MotionEvent.ACTION_MOVE:

			// Two-finger moves drive drags only in mMode 2. Once ScaleListener sets mMode to 3,
			// the pinch owns the gesture until the fingers lift.
			if (event.getPointerCount() == 2) {

				if (mMode == 2) {

					float x = (event.getX(0) + event.getX(1)) / 2;
					float y = (event.getY(0) + event.getY(1)) / 2;

					PointF newPos = new PointF(x, y);

					// Fixes direction and side on the first move past 50 px along the dominant
					// axis. For example, a start x of 800 in a 1080 px view is in the right half,
					// so the volume flag is set; the start volume, rate and brightness are
					// captured here as drag origins.
					if (mIsFirstMoveEvent) {
						double diffX = Math.abs(mStartPos.x - newPos.x);
						double diffY = Math.abs(mStartPos.y - newPos.y);

						if (diffX < diffY) {
							if (diffY < MIN_CONTROL_DISTANCE)
								break;
						} else {
							if (diffX < MIN_CONTROL_DISTANCE)
								break;

							mIsLeftRightDrag = true;
						}
						mStartVolume = mAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
						mStartPlaybackRate = getPlaybackRate();
						mStartBrightness = Util.getScreenBrightness(getContext());
						Log.i(TAG, "StartBrightness " + mStartBrightness);
						if (mStartPos.x > (getWidth() / 2)) {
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
							onUpDownDragGesture(false, newPos, true);

						} else {
							onUpDownDragGesture(true, newPos, true);
						}
					} else {
						onLeftRightDragGesture(newPos, true);
					}

				}
			} else {
				
				if (mStartPos == null)
					break;
				
				// Single-pointer moves count only in mMode 1. After a pinch, a one-step action or
				// a second finger has changed mMode, the remaining finger cannot start a drag
				// until the next ACTION_DOWN.
				if(mMode != 1) {
					break;
				}

				double diffX = Math.abs(mStartPos.x - event.getX());
				double diffY = Math.abs(mStartPos.y - event.getY());

				// Same first-move test as the two-finger path. A vertical move under 50 px is
				// ignored, and a horizontal move of at least 50 px sets mIsLeftRightDrag. The
				// volume, rate and brightness at that moment become the drag origins.
				if (mIsFirstMoveEvent) {

					if (diffX < diffY) {
						if (diffY < MIN_CONTROL_DISTANCE)
							break;
					} else {
						if (diffX < MIN_CONTROL_DISTANCE)
							break;

						mIsLeftRightDrag = true;
					}

					mStartVolume = mAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
					mPrevVolume = mStartVolume;
					mStartPlaybackRate = getPlaybackRate();
					mStartBrightness = Util.getScreenBrightness(getContext());
					Log.i(TAG, "StartBrightness " + mStartBrightness);

					if (mStartPos.x > (getWidth() / 2)) {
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
						onUpDownDragGesture(false, new PointF(event.getX(), event.getY()), false);

					} else {
						onUpDownDragGesture(true, new PointF(event.getX(), event.getY()), false);
					}
				} else {
					onLeftRightDragGesture(new PointF(event.getX(), event.getY()), false);
				}
			}
			break;

		case MotionEvent.ACTION_CANCEL: {
			mIsVolumeControl = false;
			mIsBrightControl = false;
			mMode = GESTURE_MODE_NONE;
			break;
		}
		}
		return true;
	}

	void onTwoFingerLeftRightEndGesture(MotionEvent event) {
		
	}

	/**
	 * Horizontal seek drags commit only here; during the drag just the overlay and controller time
	 * change. The preview is ended before the seek. The target uses the same scale as the drag,
	 * but an overshoot is pulled to 5 s before the end. For example, start 100 s, width 1080 and
	 * duration 3600 s give 6 px/s, so +540 px seeks to 190000 ms. Every mode clears the anchor and
	 * the seek flag.
	 */
	void onLeftRightEndGesture(PointF pos, boolean multiTouch) {
		
		int gestureMode = gestureDragLeftRight;

		if(multiTouch) {
			gestureMode = twoFingerGestureDragLeftRight;
		}

		if (gestureMode == GESTURE_MODE_DRAG_SEEK
				|| gestureMode == GESTURE_MODE_REVERSE_SEEK) {
			if (getDuration() <= 0) 
				return;

			if(getMediaController() != null) 
				getMediaController().endPreview();
			
			double width = getWidth();
			double displaySize = Math.min(SECOND_WIDTH_UNIT, getDuration() / 1000.0);
			double pos_per_pixel = width / displaySize;
			double processWidth = gestureMode == GESTURE_MODE_DRAG_SEEK ? 
					pos.x - mStartPos.x :
					mStartPos.x - pos.x;

			double seekTime = processWidth / pos_per_pixel * 1000;
			double seekPos = mStartPosition + seekTime;
			
			if(seekPos > getDuration())
				seekPos = (int) (getDuration() - 5000);
			
			if(seekPos < 0f)
				seekPos = 0f;

			seekTo(seekPos);
			
			// show text
			String str = String.format("%s\r\n[%s]", Util.timeToString(seekPos - mStartPosition), Util.timeToString(seekPos));
			if((seekPos - mStartPosition) < 0) {
				showSeekingText(str, true);
			} else {
				showSeekingText(str, false);
			}
			
			clearText();
		}

		mStartPos = null;
		mIsStartSeek = false;
	}

	/**
	 * Called on every move of a horizontal drag; the two-finger setting replaces the one-finger
	 * mode when multiTouch is true.
	 */
	void onLeftRightDragGesture(PointF pos, boolean multiTouch) {
		
		int gestureMode = gestureDragLeftRight;

		if(multiTouch) {
			gestureMode = twoFingerGestureDragLeftRight;
		}
		
		switch (gestureMode) {
		case GESTURE_MODE_DRAG_BRIGHT: {
			// Adds the horizontal fraction to the starting brightness ratio and clamps it to
			// 0.1..1. For example, start 128 (about 0.502) plus a 270 px drag in 1080 px (0.25)
			// gives 0.752, which is 191. The value is also saved through DataManager.
			float ratio = (pos.x - mStartPos.x) / getWidth() + (mStartBrightness / MAX_BRIGHTNESS);
			if (ratio > 1.0f)
				ratio = 1.0f;
			if (ratio < 0.1f)
				ratio = 0.1f;

			float result = MAX_BRIGHTNESS * ratio;
			Util.setScreenBrightness(getContext(), (int) result);
			DataManager.getInstance(getContext()).setScreenBrightnessValue((int) result);
			showBrigntnessText(ratio * 100.0f);
			break;
		}
		case GESTURE_MODE_DRAG_VOLUME: {
			// Uses start minus current x, so moving left raises the volume. For example, max 15,
			// start index 6 and a 216 px move left in 1080 px give 0.4 + 0.2 = 0.6, which is index
			// 9.
			double processWidth = (mStartPos.x - pos.x) / getWidth();
			double ratio = (mStartVolume / mMaxVolume) + processWidth;
			if (ratio < 0.0f)
				ratio = 0.0f;
			if (ratio > 1.0f)
				ratio = 1.0f;

			double newVol = mMaxVolume * ratio;
			mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, (int) newVol, AudioManager.FLAG_SHOW_UI);

			ratio *= 100.0f;
			if(isVolumeFixed()) {
				showVolumeText(ratio);
			} else {
				showVolumeText((int) newVol, mMaxVolume);
			}
			break;
		}
		case GESTURE_MODE_DRAG_SEEK:
		case GESTURE_MODE_REVERSE_SEEK: {
			if (getDuration() <= 0)
				return;
			
			if(!isSeekable())
				return;

			if (isPlaying()) {
				suspendPause();
				mIsPaused = true;
			}
			
			if(!mIsStartSeek) {
				Log.i(TAG, "isCellular : " + Util.isCellular(getContext()));
				Log.i(TAG, "isWifi : " + Util.isWifi(getContext()));
				
				if(getMediaController() != null) {
					
					if(mVideoPath.startsWith("file://") || !Util.isCellular(getContext())) {
						getMediaController().beginPreview();
					}
				}
				
				mIsStartSeek = true;
			}
			
			double width = getWidth();
			double displaySize = Math.min(SECOND_WIDTH_UNIT, getDuration() / 1000.0);
			double pos_per_pixel = width / displaySize;
			double processWidth = gestureMode == GESTURE_MODE_DRAG_SEEK ? 
									pos.x - mStartPos.x :
									mStartPos.x - pos.x;
									
			double seekTime = processWidth / pos_per_pixel * 1000;
			double seekPos = mStartPosition + seekTime;
			
			// Unlike the end method, the drag preview clamps to the full duration; the
			// controller's time display follows the finger without seeking.
			if(seekPos > getDuration())
				seekPos = getDuration();
			
			if(seekPos < 0f)
				seekPos = 0f;
			
			// show text
			String str = String.format("%s\r\n[%s]", Util.timeToString(seekPos - mStartPosition), Util.timeToString(seekPos));
			if((seekPos - mStartPosition) < 0) {
				showSeekingText(str, true);
			} else {
				showSeekingText(str, false);
			}
			
			if(getMediaController() != null) {
				getMediaController().setCurrentTime((int) seekPos);
			}
			
			break;
			
		}

		// The offset here is in seconds with no ×1000; it must reach 10 s before anything happens,
		// which is 60 px at 6 px/s. The step then jumps one fast-forward or rewind step from the
		// current position, and the reverse mode swaps the directions.
		case GESTURE_MODE_FORWARD_BACKWARD:
		case GESTURE_MODE_REVERSE_FORWARD_BACKWARD: {

			if(!isSeekable())
				return;
			
			double width = getWidth();
			double displaySize = Math.min(SECOND_WIDTH_UNIT, getDuration() / 1000.0);
			double pos_per_pixel = width / displaySize;
			double processWidth = pos.x - mStartPos.x;

			// dragged distance in seconds
			double seekTime = processWidth / pos_per_pixel;
			
			if(Math.abs(seekTime) < 10) {
				break;
			}

			float mSeekStep = DataManager.getInstance(getContext()).getFastFoward() * 1000;
			float mRewStep = DataManager.getInstance(getContext()).getFastBackFoward() * 1000;
			
			double seekPos = 0;
			
			if(gestureMode == GESTURE_MODE_FORWARD_BACKWARD) {
				if(seekTime > 0) {
					seekPos = getCurrentPosition() + mSeekStep;
				} else {
					seekPos = getCurrentPosition() - mRewStep;
				}
			} else {
				if(seekTime > 0) {
					seekPos = getCurrentPosition() - mRewStep;
				} else {
					seekPos = getCurrentPosition() + mSeekStep;
				}
			}

			if (seekPos > getDuration())
				seekPos = getDuration();

			if (seekPos < 0)
				seekPos = 0;

			if(getMediaController() != null) {
				getMediaController().setCurrentTime((int) seekPos);
			}

			double prePos;
			double newPos = 0;

			// With navigation setting 0, seekTo gets bounds from the sign of the change: forward
			// gives (0, MAX), backward gives (MAX, 0) and no change gives (MAX, MAX). Any other
			// setting passes (0, 0).
			if(SettingManager.getNavigationValue(getContext()) == 0) {
				double deltaPos = seekPos - mStartPosition;
				prePos = Double.MAX_VALUE;
				
				if(deltaPos > 0) {
					prePos = 0;
					newPos = Double.MAX_VALUE;
				} else if(!(deltaPos < 0)) {
					newPos = Double.MAX_VALUE;
				}
			} else {
				prePos = 0;
				newPos = 0;
			}

			seekTo(seekPos, prePos, newPos);

			// Resetting mMode stops further moves in this touch, so one drag makes one step.
			mMode = GESTURE_MODE_NONE;
			break;
		}
		
		// A drag to the right plays the next file and anything else the previous; mMode is then
		// reset, so each touch changes track once.
		case GESTURE_MODE_NEXT_TRACK:
			if (mStartPos.x - pos.x < 0)
				playNextFile();
			else
				playPrevFile();
			mMode = GESTURE_MODE_NONE;
			break;
			
		// The mapping is mirrored: a drag to the left plays the next file.
		case GESTURE_MODE_PREV_TRACK:
			if (mStartPos.x - pos.x > 0)
				playNextFile();
			else
				playPrevFile();
			mMode = GESTURE_MODE_NONE;
			break;
			
		// Moves the video by the delta since the last move. An axis smaller than the view is
		// centered; a larger one is clamped so no gap shows. For example, view 1080 and layout
		// 1620 give left in [-540, 0]. The anchor moves forward so the next delta is incremental.
		case GESTURE_MODE_VIDEO_PAN:
		{
			PointF newPos = new PointF(pos.x, pos.y);
			float diffX = pos.x - mStartPos.x;
			float diffY = pos.y - mStartPos.y;
			
			Point prevPos = getPos();
			float newLeft;
			if(mVideoLayout.getWidth() < getWidth()) {
				newLeft = (getWidth() - mVideoLayout.getWidth()) / 2.0f;	
			} else {
				newLeft = prevPos.x + diffX;
				if(newLeft > 0)
					newLeft = 0;
				
				if(newLeft < getWidth() - mVideoLayout.getWidth())
					newLeft = getWidth() - mVideoLayout.getWidth();
			}
			
			float newTop;
			if(mVideoLayout.getHeight() < getHeight()) {
				newTop = (getHeight() - mVideoLayout.getHeight()) / 2.0f;
			} else {
				newTop = prevPos.y + diffY;

				if(newTop > 0)
					newTop = 0;
				
				if(newTop < getHeight() - mVideoLayout.getHeight())
					newTop = getHeight() - mVideoLayout.getHeight();
			}
			
			setPos((int) newLeft, (int) newTop);
			mStartPos = newPos;
		}
		break;
		}
	}

	/**
	 * Only clears the anchor and the seek flag. Each vertical mode applies its effect during the
	 * moves, so nothing remains to commit.
	 */
	void onUpDownEndGesture(boolean checkBright, PointF pos) {
		((Activity) getContext()).getWindowManager().getDefaultDisplay().getMetrics(new DisplayMetrics());

		mStartPos = null;
		mIsStartSeek = false;
	}

	/**
	 * checkBright selects the left-half drag setting and false the right-half one; with multiTouch
	 * the two-finger setting for the same side replaces it.
	 */
	void onUpDownDragGesture(boolean checkBright, PointF pos, boolean multiTouch) {
		int gestureMode;
				
		if(checkBright) {
			gestureMode = gestureDragLeftUpDownMode;
		} else {
			gestureMode = gestureDragRightUpDownMode;
		}
		
		if(multiTouch) {
			if(checkBright) {
				gestureMode = twoFingerGestureDragLeftUpDownMode;
			} else {
				gestureMode = twoFingerGestureDragRightUpDownMode;
			}
		}
		
		switch (gestureMode) {
		case GESTURE_MODE_DRAG_BRIGHT: {
			// An upward drag (smaller y) raises brightness. For example, a 480 px upward move in
			// 1920 px adds 0.25 to the starting ratio before the 0.1..1 clamp.
			double processHeight = mStartPos.y - pos.y;
			double height = getHeight();
			float ratio = (float) (processHeight / height) + (mStartBrightness / MAX_BRIGHTNESS);
			if (ratio > 1.0f)
				ratio = 1.0f;
			if (ratio < 0.1f)
				ratio = 0.1f;

			float result = MAX_BRIGHTNESS * ratio;
			Util.setScreenBrightness(getContext(), (int) result);
			DataManager.getInstance(getContext()).setScreenBrightnessValue((int) result);
			showBrigntnessText(ratio * 100.0f);
			break;
		}
		case GESTURE_MODE_DRAG_VOLUME: {
			// An upward drag raises the volume. The fraction of view height travelled is added to
			// the starting index ratio, then clamped to 0..1.
			double processHeight = mStartPos.y - pos.y;
			double height = getHeight();
			double ratio = (processHeight / height) + (mStartVolume / mMaxVolume);
			if (ratio < 0.0f)
				ratio = 0.0f;
			if (ratio > 1.0f)
				ratio = 1.0f;

			double newVol = mMaxVolume * ratio;
			mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, (int) newVol, AudioManager.FLAG_SHOW_UI);
			
			ratio *= 100.0f;
			if(isVolumeFixed()) {
				showVolumeText(ratio);
			} else {
				showVolumeText((int) newVol, mMaxVolume);
			}
			break;
		}
		// Vertical seek uses view height as the scale and seeks on every move. A downward drag
		// moves forward: 1920 px over 180 s is about 10.67 px/s, so 320 px down is 30 s. Playback
		// is paused once per drag, and no preview is started.
		case GESTURE_MODE_DRAG_SEEK: {
			if (getDuration() <= 0)
				return;
			
			if(!isSeekable())
				return;
			
			if (isPlaying() && !mIsPaused) {
				suspendPause();
				mIsPaused = true;
			}
			
			if(!mIsStartSeek) {
				mIsStartSeek = true;
			}
			
			double height = getHeight();
			double displaySize = Math.min(SECOND_WIDTH_UNIT, getDuration() / 1000.0);
			double pos_per_pixel = height / displaySize;
			double processHeight = pos.y - mStartPos.y;
			double seekTime = processHeight / pos_per_pixel * 1000;
			double seekPos = mStartPosition + seekTime;
			
			if(seekPos > getDuration())
				seekPos = getDuration();
			
			if(seekPos < 0f)
				seekPos = 0f;
			
			seekTo(seekPos);
			
			// show text
			String str = String.format("%s\r\n[%s]", Util.timeToString(seekPos - mStartPosition), Util.timeToString(seekPos));
			if((seekPos - mStartPosition) < 0) {
				showSeekingText(str, true);
			} else {
				showSeekingText(str, false);
			}
			
			if(getMediaController() != null) {
				getMediaController().setCurrentTime((int) seekPos);
			}
			break;
		}
		// Resets the rate to 1.0 once and clears mMode, so the rest of the touch is ignored.
		case GESTURE_MODE_DEFAULT_PLAYBACK_RATE: {
			setPlaybackRate(1.0d);
			mMode = GESTURE_MODE_NONE;
			break;
		}
		case GESTURE_MODE_PLAYBACK_RATE: {
			// newRate equals the starting rate plus twice the fraction of height dragged upward.
			// For example, start 1.0 and half the height upward give (0.5 + 0.5) × 2 = 2.0. The
			// result is clamped to 0.5..2.0.
			float ratio = (mStartPos.y - pos.y) / getHeight();
			double newRate = (mStartPlaybackRate / 2.0 + ratio) * 2.0;
			
			if(newRate < 0.5f) 
				newRate = 0.5f;
			
			if(newRate > 2.0f) 
				newRate = 2.0f;
			
			setPlaybackRate(newRate);
			break;
		}
		// Same incremental, clamped pan as the horizontal case.
		case GESTURE_MODE_VIDEO_PAN: {
			PointF newPos = new PointF(pos.x, pos.y);
			float diffX = pos.x - mStartPos.x;
			float diffY = pos.y - mStartPos.y;
			
			Point prevPos = getPos();
			float newLeft;
			if(mVideoLayout.getWidth() < getWidth()) {
				newLeft = (getWidth() - mVideoLayout.getWidth()) / 2.0f;	
			} else {
				newLeft = prevPos.x + diffX;
				if(newLeft > 0)
					newLeft = 0;
				
				if(newLeft < getWidth() - mVideoLayout.getWidth())
					newLeft = getWidth() - mVideoLayout.getWidth();
			}
			
			float newTop;
			if(mVideoLayout.getHeight() < getHeight()) {
				newTop = (getHeight() - mVideoLayout.getHeight()) / 2.0f;
			} else {
				newTop = prevPos.y + diffY;

				if(newTop > 0)
					newTop = 0;
				
				if(newTop < getHeight() - mVideoLayout.getHeight())
					newTop = getHeight() - mVideoLayout.getHeight();
			}
			
			setPos((int) newLeft, (int) newTop);
			mStartPos = newPos;
		}
		break;
		}
	}

	/**
	 * Euclidean distance between the two points in pixels.
	 */
	public double getDistance(PointF p1, PointF p2) {
		return Math.sqrt(Math.pow(Math.abs(p2.x - p1.x), 2) + Math.pow(Math.abs(p2.y - p1.y), 2));
	}

	/**
	 * Closes each listed popup that is open and drops its reference.
	 */
	public void hideAllSettingView() {
		if(mPlayerSettingView != null) {
			mPlayerSettingView.close();
			mPlayerSettingView = null;
		}
		
		if(mDecoderSettingView != null) {
			mDecoderSettingView.close();
			mDecoderSettingView = null;
		}
		
		if(mPlaySettingView != null) {
			mPlaySettingView.close();
			mPlaySettingView = null;
		}
		
		if(mRepeatSettingView != null) {
			mRepeatSettingView.close();
			mRepeatSettingView = null;
		}
		
		if(mScreenSettingView != null) {
			mScreenSettingView.close();
			mScreenSettingView = null;
		}
	}

	/**
	 * Closes any open player popup first, even when no media player exists; in that case nothing
	 * new is shown. The popup is built on the application context. The dismiss listener clears the
	 * field so a popup already gone is not closed again.
	 */
	public void showSettingView(PlayerSettingView.OnWillSubtitleListener listener, ArrayList<SubtitleInfo> subtitleInfos) {
		
		if (mPlayerSettingView != null) {
			mPlayerSettingView.close();
			mPlayerSettingView = null;
		}
		
		if(getMediaPlayer() == null)
			return;

		mPlayerSettingView = new PlayerSettingView(getContext().getApplicationContext(), this, this, this);
		mPlayerSettingView.setOnWillAddSubtitleListener(listener);
		mPlayerSettingView.setSubtitleInfos(subtitleInfos);

		mPlayerSettingView.setOnDismissListener(new PopupWindow.OnDismissListener() {
			@Override
			public void onDismiss() {
				mPlayerSettingView = null;
			}
		});
		mPlayerSettingView.show(NPlayerVideoView.this);
	}

	/**
	 * Same replace-then-show pattern: close any open instance, build a new one, and clear the
	 * field when it is dismissed.
	 */
	public void showScreenSettingView(){
		if(mScreenSettingView != null) {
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

	public void showPlaySettingView(){
		if(mPlaySettingView != null) {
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
	
	public void showDecoderSettingView(){
		if(mDecoderSettingView != null) {
        	mDecoderSettingView.close();
        	mDecoderSettingView = null;
        }
		
		mDecoderSettingView = new DecoderSettingView(getContext(), this);
		mDecoderSettingView.setOnDismissListener(new PopupWindow.OnDismissListener() {
			@Override
			public void onDismiss() {
				mDecoderSettingView = null;
			}
		});
		mDecoderSettingView.show(this);
	}
	
	public void showRepeatSettingView(){
		if(mRepeatSettingView != null) {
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

	/**
	 * No dismiss listener is set, so the field keeps the popup until the next call closes it.
	 */
	public void showRateSettingView(){
		if(mRateSettingView != null) {
        	mRateSettingView.close();
        	mRateSettingView = null;
        }
		
		mRateSettingView = new RateSettingView(getContext(), this);
		mRateSettingView.show(this);
	}


	/**
	 * Saving to SettingManager makes views built later read the same choice in init.
	 */
	public void setZoomInOutEnable(boolean enable) {
		mIsZoomInOut = enable;

		SettingManager.setVideoScalable(getContext(), mIsZoomInOut ? 1 : 0);
	}

	/**
	 * Each overlay drawable id is passed to GestureDisplayLayout at the next overlay update of
	 * that kind.
	 */
	public void setGestureVolumeResourceId(int resId) {
		mGestureVolumeResourceId = resId;
	}

	public void setGestureBrightnessResourceId(int resId) {
		mGestureBrightnessResourceId = resId;
	}

	public void setGestureForwardResourceId(int resId) {
		mGestureForwardResourceId = resId;
	}

	public void setGestureBackwardRecsoureId(int resId) {
		mGestureBackwardRecsourdId = resId;
	}

	
	/**
	 * The color is applied only when a new overlay is created; an overlay already showing keeps
	 * its color until mHandler removes it.
	 */
	public void setDisplayTextColor(int color) {
		mDisplayTextColor = color;
	}
	

	@Override
	public void toggleScreen() {
		mScaleFactor = 1.0f;

		applyScale(mScaleFactor);

		super.toggleScreen();
	}

	private AudioManager.OnAudioFocusChangeListener afChangeListener;

	/**
	 * Requests lasting music focus with a new listener on each resume. A transient loss pauses
	 * playback; a permanent loss only abandons focus. The media button receiver is registered
	 * afterwards.
	 */
	@Override
	public void onResume() {
		super.onResume();

		afChangeListener = new AudioManager.OnAudioFocusChangeListener() {
            public void onAudioFocusChange(int focusChange) {
                Log.i(TAG, "onAudioFocusChange " + focusChange);
                
                if (focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT) {
                    // Pause playback
                	pause();
                } else if (focusChange == AudioManager.AUDIOFOCUS_LOSS) {
                    mAudioManager.abandonAudioFocus(afChangeListener);
                }
            }
        };
        
        // Request audio focus for playback
        mAudioManager.requestAudioFocus(afChangeListener,
                // Use the music stream.
                AudioManager.STREAM_MUSIC,
                // Request permanent focus.
                AudioManager.AUDIOFOCUS_GAIN);
        
        registerRemoteControl();
	}

	@Override
	public void onPause() {
		super.onPause();
		
		if(afChangeListener != null)
			mAudioManager.abandonAudioFocus(afChangeListener);
		
		unregisterRemoteControl();
	}

	private GestureDisplayLayout mGestureDisplayLayout;
	/**
	 * Pinch zoom. mS collects the detector's factors since onScaleBegin, and zoom starts only once
	 * it moves more than 10 % from 1. For example, three events of 1.04 give about 1.125. From
	 * then on mMode stays 3 and each event multiplies mScaleFactor by its own factor.
	 */
	private class ScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {

		private float mS = 1.0f;
		private float mCurScaleFactor;
		private int mPrevPercent;
		private float startScaleFactor;
		
		private Runnable mScaleRunnable = new Runnable() {
			@Override
			public void run() {
				
				Log.i(TAG, "onScale - " + mCurScaleFactor + " / " + mScaleFactor + " " + Math.abs(mScaleFactor - mCurScaleFactor));
				if(mCurScaleFactor > mScaleFactor)
					mCurScaleFactor -= 0.01f;
				else
					mCurScaleFactor += 0.01f;

				if (Math.abs(mScaleFactor - mCurScaleFactor) > 0.01f) {
					applyScale(mCurScaleFactor);
					
					Log.i(TAG, "onScale :" + mCurScaleFactor + " / " + mScaleFactor);
					
					showScaleText(mCurScaleFactor);

					post(this);
				} else {
					mCurScaleFactor = mScaleFactor;
				}
			}
		};

		@Override
		public boolean onScaleBegin(ScaleGestureDetector detector) {
			
			mS = 1.0f;
			mCurScaleFactor = mScaleFactor;
			mPrevPercent = (int) (mScaleFactor * 100);
			
			return true;
		}

		@Override
		public boolean onScale(ScaleGestureDetector detector) {
			
			// A pinch is ignored while a one-finger drag has already fixed its direction or side.
			if(mIsLeftRightDrag || mIsVolumeControl || mIsBrightControl || mMode == 4)
				return true;
			
			if (mMode != 3) {
				mS *= detector.getScaleFactor();
				if (Math.abs(1.0f - mS) > 0.1f) {
					mMode = 3;
				} else {
					return true;
				}
			}
			
			Log.i(TAG, "onScale start : " + (Math.abs(mScaleFactor - mCurScaleFactor) < 0.01f));
			
			mScaleFactor *= detector.getScaleFactor();
			// Clamps the zoom to 0.1..3.0 before resizing the video layout and updating the
			// overlay.
			mScaleFactor = Math.max(0.1f, Math.min(mScaleFactor, 3.0f));
			applyScale(mScaleFactor);
			showScaleText(mScaleFactor);
			
			return true;
		}
		
		@Override
		public void onScaleEnd(ScaleGestureDetector detector) {
		}
	}
	
	/**
	 * Each show method builds the overlay on first use with the current text color, cancels the
	 * pending removal, updates the content and schedules removal 500 ms later.
	 */
	private void showScaleText(float scale) {
		if (mGestureDisplayLayout == null) {
			mGestureDisplayLayout = new GestureDisplayLayout(getContext());
			mGestureDisplayLayout.setTextColor(mDisplayTextColor);
			addView(mGestureDisplayLayout);
		}
		
		mHandler.removeMessages(0);
		mGestureDisplayLayout.setScaleText(scale);
		mHandler.sendEmptyMessageDelayed(0, 500);
	}
	
	
	/**
	 * Shows a stream index against its maximum; the percentage overload below is used when the
	 * device volume is fixed.
	 */
	public void showVolumeText(int curVolume, int maxVolume) {
		if (mGestureDisplayLayout == null) {
			mGestureDisplayLayout = new GestureDisplayLayout(getContext());
			mGestureDisplayLayout.setTextColor(mDisplayTextColor);
			addView(mGestureDisplayLayout);
		}
		
		mHandler.removeMessages(0);
		mGestureDisplayLayout.setVolumeDisplay(curVolume, maxVolume, mGestureVolumeResourceId);
		mHandler.sendEmptyMessageDelayed(0, 500);
	}
	
	private void showVolumeText(double volumePercent) {
		if (mGestureDisplayLayout == null) {
			mGestureDisplayLayout = new GestureDisplayLayout(getContext());
			mGestureDisplayLayout.setTextColor(mDisplayTextColor);
			addView(mGestureDisplayLayout);
		}
		
		mHandler.removeMessages(0);
		mGestureDisplayLayout.setVolumeDisplay(volumePercent, mGestureVolumeResourceId);
		mHandler.sendEmptyMessageDelayed(0, 500);
	}

	private void showBrigntnessText(float percent) {
		if (mGestureDisplayLayout == null) {
			mGestureDisplayLayout = new GestureDisplayLayout(getContext());
			mGestureDisplayLayout.setTextColor(mDisplayTextColor);
			addView(mGestureDisplayLayout);
		}
		
		mHandler.removeMessages(0);
		mGestureDisplayLayout.setBrightnessDisplay(percent, mGestureBrightnessResourceId);
		mHandler.sendEmptyMessageDelayed(0, 500);
	}
	
	/**
	 * reverse selects the backward drawable, otherwise the forward one; callers pass true when the
	 * target is before the origin.
	 */
	private void showSeekingText(String str, boolean reverse) {
		if (mGestureDisplayLayout == null) {
			mGestureDisplayLayout = new GestureDisplayLayout(getContext());
			mGestureDisplayLayout.setTextColor(mDisplayTextColor);
			addView(mGestureDisplayLayout);
		}
		
		mHandler.removeMessages(0);
		mGestureDisplayLayout.setSeekingDisplay(str, 
				reverse, 
				mGestureBackwardRecsourdId, 
				mGestureForwardResourceId);
		mHandler.sendEmptyMessageDelayed(0, 500);
	}

	
	public void showPlaybackRateText(double rate) {
		if (mGestureDisplayLayout == null) {
			mGestureDisplayLayout = new GestureDisplayLayout(getContext());
			mGestureDisplayLayout.setTextColor(mDisplayTextColor);
			addView(mGestureDisplayLayout);
		}
		
		mHandler.removeMessages(0);
		mGestureDisplayLayout.setPlaybackRate(rate);
		mHandler.sendEmptyMessageDelayed(0, 500);
	}
	
	/**
	 * The video layout's offset inside this view, read from its FrameLayout margins.
	 */
	private Point getPos() {
		FrameLayout.LayoutParams lp =
				(FrameLayout.LayoutParams) mVideoLayout.getLayoutParams();
		
		Point p = new Point(lp.leftMargin, lp.topMargin);
		
		return p;
	}	
	
	/**
	 * Clamps each axis to the range where the video still covers the view, or centers it when it
	 * is smaller. Right and bottom margins are then set so margins plus size equal the view size.
	 * For example, view 1080, width 1620 and left -600 give left -540 and right 0. The surface
	 * view gets the same size.
	 */
	private void setPos(int left, int top) {
		
		FrameLayout.LayoutParams lp =
				(FrameLayout.LayoutParams) mVideoLayout.getLayoutParams();
		
		if(left > 0 && getWidth() < lp.width) {
			left = 0;
		} else if(getWidth() > lp.width) {
			left = (getWidth() - lp.width) / 2;
		} else if(left < getWidth() - lp.width) {
			left = getWidth() - lp.width;
		}
        
        if(top > 0 && getHeight() < lp.height) {
        	top = 0;
        } else if(getHeight() > lp.height) {
        	top = (getHeight() - lp.height) / 2;
        } else if(top < getHeight() - lp.height) {
        	top = getHeight() - lp.height;
        }
        
		lp.leftMargin = left;
		lp.topMargin = top;
		lp.rightMargin = getWidth() - (lp.width + lp.leftMargin);
		lp.bottomMargin = getHeight() - (lp.height + lp.topMargin);

		if(mSurfaceView != null) {
			mSurfaceView.getLayoutParams().width = lp.width;
			mSurfaceView.getLayoutParams().height = lp.height;
			mSurfaceView.requestLayout();
		}
		
		mVideoLayout.requestLayout();
	}
	
	/**
	 * Unscaled video size from setResizeVideo; applyScale multiplies these by the zoom factor.
	 */
	private int mVideoHeight;

	private int mVideoWidth;
	
	/**
	 * Does nothing below API 11, or when the layout already has the scaled size. Scale 1.0 leaves
	 * placement to recalcLayout. Otherwise a layout larger than the view keeps its center and is
	 * clamped to cover the view. For example, view and base 1080×608 at scale 1.5 give 1620×912,
	 * with left -270 and top -152.
	 */
	private void applyScale(float scale) {
		Log.i(TAG, "applyScale : " + scale);
		if (Build.VERSION.SDK_INT >= 11) {
			
			FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) mVideoLayout.getLayoutParams();
			
			if (lp.height == (int) (mVideoHeight * scale) &&
					lp.width == (int) (mVideoWidth * scale))
				return;
			
			int cx = lp.leftMargin + lp.width / 2;
			int cy = lp.topMargin + lp.height / 2;

			lp.height = (int) (mVideoHeight * scale);
			lp.width = (int) (mVideoWidth * scale);
			
			if(scale == 1.0f) {
				if(mSurfaceView != null) {
					mSurfaceView.getLayoutParams().width = lp.width;
					mSurfaceView.getLayoutParams().height = lp.height;
					mSurfaceView.requestLayout();
				}
				
				mVideoLayout.requestLayout();
				recalcLayout(false);
				Log.e(TAG, "applyScale");
				
				return;
			}
	        
	        if(getWidth() < lp.width) {
				lp.leftMargin = cx - lp.width/2;
				if (lp.leftMargin < getWidth() - lp.width)
					lp.leftMargin = getWidth() - lp.width;
				else if (lp.leftMargin > 0)
					lp.leftMargin = 0;
			} else if(getWidth() > lp.width) {
				lp.leftMargin = (getWidth() - lp.width) / 2;
			} else if(lp.leftMargin < getWidth() - lp.width) {
				lp.leftMargin = getWidth() - lp.width;
			} 
	        
	        if(getHeight() < lp.height) {
				lp.topMargin = cy - lp.height/2;
				if (lp.topMargin < getHeight() - lp.height)
					lp.topMargin = getHeight() - lp.height;
				else if (lp.topMargin > 0)
					lp.topMargin = 0;
			} else if(getHeight() > lp.height) {
	        	lp.topMargin = (getHeight() - lp.height) / 2;
	        } else if(lp.topMargin < getHeight() - lp.height) {
	        	lp.topMargin = getHeight() - lp.height;
	        } 

			if(mSurfaceView != null) {
				mSurfaceView.getLayoutParams().width = lp.width;
				mSurfaceView.getLayoutParams().height = lp.height;
				mSurfaceView.requestLayout();
			}
			
			mVideoLayout.requestLayout();
			Log.i(TAG, String.format("applyScale size : %d %d %d %d", getWidth(), getHeight(), lp.width, lp.height));
			Log.i(TAG, String.format("applyScale margin : %d %d %d %d", lp.leftMargin, lp.topMargin, lp.rightMargin, lp.bottomMargin));
		}
	}


	/**
	 * Interpolates the view's margins from its left, top, right and bottom positions at
	 * construction time to the given targets over 10 ms. Width and height are recomputed as the
	 * starting size plus the current left+right and top+bottom, and both the view and the surface
	 * view are re-laid out.
	 */
	public class ResizeMoveAnimation extends Animation {

		private final String TAG = "ResizeMoveAnimation";
		View view;
		int fromLeft;
		int fromTop;
		int fromRight;
		int fromBottom;
		int toLeft;
		int toTop;
		int toRight;
		int toBottom;
		int height;
		int width;

		public ResizeMoveAnimation(View v, int toLeftMargin, int toTopMargin, int toRightMargin, int toBottomMargin) {
			view = v;
			toLeft = toLeftMargin;
			toTop = toTopMargin;
			toRight = toRightMargin;
			toBottom = toBottomMargin;
			
			fromLeft = v.getLeft();
			fromTop = v.getTop();
			fromRight = v.getRight();
			fromBottom = v.getBottom();
			width = view.getWidth();
			height = view.getHeight();

			setDuration(10);
		}

		@Override
		protected void applyTransformation(float interpolatedTime, Transformation t) {

			float left = fromLeft + (toLeft - fromLeft) * interpolatedTime;
			float top = fromTop + (toTop - fromTop) * interpolatedTime;
			float right = fromRight + (toRight - fromRight) * interpolatedTime;
			float bottom = fromBottom + (toBottom - fromBottom) * interpolatedTime;
					
			FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) view.getLayoutParams();
			lp.leftMargin = (int) left;
			lp.topMargin = (int) top;
			lp.rightMargin = (int) right;
			lp.bottomMargin = (int) bottom;
			
			lp.width = (int) (width + left + right);
			lp.height = (int) (height + top + bottom);
			
			Log.i(TAG, "applyTransformation : " + left + " " + right + " " + interpolatedTime);
			
			view.requestLayout();
			
			if(mSurfaceView != null) 
				mSurfaceView.requestLayout();
		}
	}

	/**
	 * Looks up each AudioManager method once. If a method is missing, NoSuchMethodException leaves
	 * its field null, and registration then returns early.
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
		}
		catch (NoSuchMethodException e) {
			// method not available; remote control registration is skipped
		}
	}
	
	/**
	 * Unchecked exceptions and errors thrown inside the reflective call are rethrown as
	 * themselves; checked ones are wrapped in RuntimeException. An access failure is only printed.
	 */
	private void registerRemoteControl() {
		try {
			if (mRegisterMediaButtonEventReceiver == null) {
				return;
			}
			mRegisterMediaButtonEventReceiver.invoke(mAudioManager, mRemoteControlResponder);
		}
		catch (InvocationTargetException ite) { 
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
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		}
	}
	
	private void unregisterRemoteControl() {
		try {
			if (mUnregisterMediaButtonEventReceiver == null) {
				return;
			}
			mUnregisterMediaButtonEventReceiver.invoke(mAudioManager, mRemoteControlResponder);
		}
		catch (InvocationTargetException ite) {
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
	 * Target named by mRemoteControlResponder. It logs each received action and notes a media
	 * button intent; it performs no playback action.
	 */
	public class RemoteControlReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        	Log.i(TAG, "RemoteControlReceiver : " + intent.getAction());
        	if(Intent.ACTION_MEDIA_BUTTON.equals(intent.getAction())) {
        		Log.i(TAG, "Intent.ACTION_MEDIA_BUTTON");
        	}
        }
    }

}
