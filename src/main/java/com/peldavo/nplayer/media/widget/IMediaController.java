/*
 * Abstract playback-controller overlay that attaches itself over a video view, fades in and out,
 * and holds the listeners and control objects that its subclasses use. The host first calls
 * setAnchorView to insert the controller. It then wires in a MediaPlayerControl and the optional
 * A-B repeat, hardware decoder and UPnP controls, which subclasses read back through the protected
 * getters. show and hide share mHideAnimatorSet, so showing can stop a fade-out that is still
 * running. The abstract methods are the lifecycle, lock, title, status and preview hooks that each
 * concrete controller supplies, and the nested interfaces state what the player side must offer.
 */
package com.peldavo.nplayer.media.widget;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.LinearInterpolator;
import android.widget.RelativeLayout;
import android.widget.SeekBar;

import com.peldavo.nplayer.media.MediaPlayer;
import com.peldavo.nplayer.media.MediaPlayerItem;
import com.peldavo.nplayer.media.MediaPlayerPlayList;
import com.peldavo.nplayer.media.Subtitle;
import com.peldavo.nplayer.media.TrackInfo;
import com.peldavo.nplayer.net.IDevice;

import java.util.ArrayList;
import java.util.List;

public abstract class IMediaController extends RelativeLayout {
	public interface OnRepeatListener {
	    void onSetRepeatStart();
	    void onSetRepeatEnd();
	    
	    void onRepeatModeInit();
	    void onRepeatModeRelease();
	    
	    void onRepeatStart();
	    void onRepeatEnd();
	}
	
	public interface OnCloseListener {
		void onClose();
	}

	public interface OnLockListener {
		void onLock(boolean locked);
	}

	public interface OnShowSettingListener {
		void onShow();
	}
	
	/**
	 * setAnchorView sets this field only for a VideoView anchor and mVideoViewV2 only for a
	 * VideoViewV2 anchor, so subclasses must allow either one to be null.
	 */
	protected VideoView mVideoView;
	private MediaPlayerControl mPlayer;
	private ABRepeatControl mABRepeatControl;
	protected HardwareDecoderControl mHWDecoderControl;
	private UPnPControl mUPnPControl;
	protected OnRepeatListener mOnRepeatListener;
	private OnShowSettingListener mOnShowSettingListener;
	protected View.OnClickListener mOnMenuClickListener;
	protected SeekBar.OnSeekBarChangeListener mOnSeekBarChangeListener;
	protected OnCloseListener mOnCloseListener;
	protected OnLockListener mOnLockListener;
	protected VideoViewV2 mVideoViewV2;
	/**
	 * Kept so that show can cancel a fade-out still in progress. It is never cleared, so it may
	 * refer to a finished set.
	 */
	private AnimatorSet mHideAnimatorSet;

	/**
	 * These two are non-final so a subclass can change the backward and forward steps. UNIT_END is
	 * final.
	 */
	protected double UNIT_BACKWARD_SECOND = 10000.0;
	protected double UNIT_FORWARD_SECOND = 10000.0;
	protected final double UNIT_END = 5000.0;
	
	public IMediaController(Context context) {
		super(context);
	}

	public IMediaController(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public IMediaController(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	/**
	 * The controller becomes a full-size child of the anchor itself when the anchor is a
	 * ViewGroup, and otherwise of the anchor's parent. A plain view with no parent gets nothing
	 * added. Call it once only, because addView throws if the controller already has a parent.
	 */
	public final void setAnchorView(View view) {

	    ViewGroup anchor = null;
	    
	    if(view instanceof ViewGroup) {
	        anchor = (ViewGroup)view;
	    } else {
	        anchor = (ViewGroup)view.getParent();
	    }
	    
		// These type checks are separate from the parent choice above. A VideoView that is also a
		// ViewGroup is both recorded here and used as the parent.
		if(view instanceof VideoView) {
			mVideoView = (VideoView) view;
		}
        
        if(view instanceof VideoViewV2) {
            mVideoViewV2 = (VideoViewV2) view;
        }		
		
		if (anchor != null) {
			anchor.addView(this, ViewGroup.LayoutParams.MATCH_PARENT,
					ViewGroup.LayoutParams.MATCH_PARENT);
		}
	}

	
	public void show() {
	    // Cancels a running fade-out first so it does not keep lowering alpha while the controller
	    // is being shown.
	    if (mHideAnimatorSet != null && mHideAnimatorSet.isStarted()) {
	        mHideAnimatorSet.cancel();
	    }
	    // If the controller is already visible nothing happens. The fade-in starts from alpha 0,
	    // so running it again would make the controller flash.
	    if (getVisibility() == VISIBLE)
	        return;
	    
	    Log.i("IMEdiaController", "show");
	    
		AnimatorSet mainAnimatorSet = new AnimatorSet();
        
        ObjectAnimator animator = ObjectAnimator.ofFloat(this, View.ALPHA, 0.0f, 1.0f);

        animator.addListener(new Animator.AnimatorListener() {           
            @Override
            public void onAnimationStart(Animator animation) {
                // Visibility changes when the animation starts, not when it ends, so the
                // controller is on screen and takes touches for the whole 200 ms fade from 0 to 1.
                setVisibility(View.VISIBLE);
            }
            
            @Override
            public void onAnimationRepeat(Animator animation) {
                
            }
            
            @Override
            public void onAnimationEnd(Animator animation) {
                
            }
            
            @Override
            public void onAnimationCancel(Animator animation) {
                
            }
        });
        
        animator.setInterpolator(new LinearInterpolator());
        
        mainAnimatorSet.setDuration(200);
        mainAnimatorSet.play(animator);
        mainAnimatorSet.start();
	}
	
	public void hide() {
		// If the controller is already gone this returns at once, so a repeated hide does not
		// restart a fade from alpha 1.
		if(getVisibility() == GONE) return;
		
	    AnimatorSet animatorSet = new AnimatorSet();
	    // Stored before the animation starts so that a show arriving mid-fade can cancel it.
	    mHideAnimatorSet = animatorSet;
        
        ObjectAnimator transAlpha = ObjectAnimator.ofFloat(this, View.ALPHA, 1.0f, 0.0f);

        transAlpha.addListener(new Animator.AnimatorListener() {
            
            @Override
            public void onAnimationStart(Animator animation) {
                
            }
            
            @Override
            public void onAnimationRepeat(Animator animation) {
                
            }
            
            @Override
            public void onAnimationEnd(Animator animation) {
                // Set to GONE only once alpha reaches 0. The controller stays laid out and
                // touchable while it fades, and then leaves the layout.
                setVisibility(View.GONE);
            }
            
            @Override
            public void onAnimationCancel(Animator animation) {
                
            }
        });
        
        transAlpha.setInterpolator(new LinearInterpolator());
        
        animatorSet.setDuration(200);
        animatorSet.play(transAlpha);
        animatorSet.start();
	}
	
	public void setOnMenuClickListener(View.OnClickListener l) {
		mOnMenuClickListener = l;
	}

	public void setMediaPlayer(MediaPlayerControl player) {
		mPlayer = player;
	}

	protected MediaPlayerControl getMediaPlayerControl() {
		return mPlayer;
	}

	public void setABRepeatControl(ABRepeatControl abRepeatControl) {
		mABRepeatControl = abRepeatControl;
	}

	protected ABRepeatControl getABRepeatControl() {
		return mABRepeatControl;
	}
	
	public void setHardwareDecoderControl(HardwareDecoderControl hwDecoder) {
		mHWDecoderControl = hwDecoder;
	}
	
	protected HardwareDecoderControl getHardwareDecoderControl() {
		return mHWDecoderControl;
	}
	
	/**
	 * Unlike the other control setters this one is protected, so only subclasses install the UPnP
	 * control.
	 */
	protected void setUPnPControl(UPnPControl upnpControl) {
		mUPnPControl = upnpControl;
	}
	
	protected UPnPControl getUPnPControl() {
	    return mUPnPControl;
	}
	
	public void setOnRepeatListener(OnRepeatListener l) {
		mOnRepeatListener = l;
	}

	public void setOnCloseListener(OnCloseListener l) {
		mOnCloseListener = l;
	}

	public void setOnSeekBarChangeListener(
			SeekBar.OnSeekBarChangeListener listener) {
		mOnSeekBarChangeListener = listener;
	}
	
	/**
	 * Package-private, so only code in this package can attach the lock listener that subclasses
	 * read through getOnLockListener.
	 */
	void setOnLockListener(OnLockListener listener) {
	    this.mOnLockListener = listener;
	}
	
	protected OnLockListener getOnLockListener() {
	    return this.mOnLockListener;
	}


	public abstract void onResume();

	public abstract void onPause();


	public abstract void lockUI();

	public abstract void unlockUI();
	
	public abstract boolean isLockUI();
	
	public abstract boolean isPossibleHideUI();
	
	public abstract View getBtnUnlock();
	
	public abstract void hideChildeView();
	public abstract boolean isShowChildeView();
	
	public abstract void setTitle(String string);

	public abstract void close();

	public abstract void updateControlls();
	
	public abstract void setCurrentTime(double currentTime);

	public abstract void onScalingModeChanged(int mode);
	public abstract void onInfo(MediaPlayerControl player, int info, int extra);
	public abstract void setStatusBarMode(int statusMode);
	
	public abstract void beginPreview();
	public abstract void endPreview();
	
	/**
	 * Returns false unless a subclass overrides it.
	 */
	public boolean isTracking() {
		return false;
	}

	/**
	 * Gives the controller the A-B repeat mode and its two positions, passed as doubles named
	 * msec.
	 */
	public interface ABRepeatControl {
		void setOnABRepeatListener(MediaPlayer.OnABRepeatListener l);

		boolean isABRepeatMode();

		MediaPlayer.ABRepeatInfo getCurABRepeatInfo();

		void setABRepeatStartPosition(double msec);

		void setABRepeatEndPostion(double msec);

		void setABRepeatMode(int nMode);

		double getABRepeatStartPosition();
		double getABRepeatEndPosition();
	}

	/**
	 * Keeps a global hardware video decoding switch apart from a per-media setting keyed by the
	 * media path string.
	 */
	public interface HardwareDecoderControl {
		boolean isHardwareVideoDecodingEnabled();
		boolean isHardwareVideoDecodingAvailable();
		
		void setHardwareVideoDecodingEnabled(boolean enabled);
		
		boolean getHardwareCodecEnabled(String mediaPath);
		void setHardwareCodecEnabled(String mediaPath, boolean enabled);
	}
	
	/**
	 * Supplies the device list the controller can offer for UPnP output.
	 */
	public interface UPnPControl {
		List<IDevice> getDeviceList();
	}
	
	public interface MediaPlayerControl {
		boolean isSPDIFOutput();
		
		void setShuffle(boolean shuffle);
		
		void setMediaListRepeat(boolean repeat);

		void setVolume(double level);

		double getVolume();

		void playMediaPlayItem(MediaPlayerItem item);

		void setLooping(boolean looping);

		boolean isLooping();

		void pause();

		void start();

		void doForward();
		void doBackward();

		void doVolumeUp();
		void doVolumeDown();
		
		void suspendPause();
		void suspendResume();

		void setStreamVolume(double level);
		void playPrevFile();

		void playNextFile();

		List<Subtitle> getSubtitleList();
		
		void selectTrack(int pos);

		void deselectTrack(int pos);

		void setAudioDelayTime(double msec);
		double getAudioDelayTime();

		void setSubtitleDelay(double msec);
		double getSubtitleDelay();

		double seekToNextSubtitlePos();
		double seekToPreviousSubtitlePos();

		double getDuration();
		double getCurrentPosition();
		double getVideoWidth();
		double getVideoHeight();

		boolean isScrubbing();
		void startScrubbing(boolean keyFrameOnly);
		void stopScrubbing();
		void scrubToTime(double time);
		
		void showSubtitle(boolean visible);

		void addTimedTextSource(String subPath, String mimeType,
				String language);
		void removeTimedTextSource(String subPath);

		void selectAudioTrack(int track);
		void selectSubtitleTrack(int track, boolean show);
		void selectVideoTrack(int track);
		
		boolean isBuffering();
		
		void setBuffering(boolean buffering, boolean isStart);
		
		double getPlayTime();

		boolean isShowLyrics();
		
		void setShowLyrics(boolean isShow);
		
		boolean isAvaiableLyrics();
		
		String getLyrics();
		
		boolean isPlaying();
		
		MediaPlayerPlayList getMediaPlayerPlayList();
		
		boolean canSeekForward();
		boolean canSeekBackward();
		boolean canPause();
		/**
		 * seekTo has two overloads: this one takes only the time, and the one below also passes a
		 * minimum and maximum value.
		 */
		void seekTo(double timeInSec);
		
		void beginPreview();
		void endPreview();
		
		void seekTo(double timeInSec, double minValue, double maxValue);
		ArrayList<TrackInfo> getTrackInfos();
		ArrayList<TrackInfo> getSubtitleTrackInfos();
		void setEnabledEmbeddedSubtitleFonts(boolean enabled);
		void setSPDIFOutput(boolean enabled);
		void toggleScreen();
		void setPlaybackRate(double playbackRate);
		double getRealPlayTime();
		void setDrillMode(boolean enable);
		boolean isDrillMode();
		boolean isShowDrillModeSubtitle();
		void setShowDrillModeSubtitle(boolean enable);
		int getMediaType();
		Bitmap getAttachedPicture();
		double getPlaybackRate();
		int getDecoderType();
		String getDecoderName();
		double getAudioBoost();
		void setAudioBoost(double level);
		int getPlaybackState();
		int getOpenState();
		void setMaxDrillCount(int count);
		int getMaxDrillCount();
	}
}
