/*
 * Implements the on-screen playback controller view: it inflates a caller-chosen layout into
 * itself, binds buttons, seek bars and menus in init, and forwards user actions to the player, A-B
 * repeat and UPnP controls and the listeners inherited from IMediaController. Player state comes
 * back through setMediaPlayer and onInfo. These enable or reset the controls and start or stop a
 * 100 ms timer that polls the position and redraws the seek bars and time labels on the handler
 * thread. Hold-to-repeat seeking and rate changes use java.util.Timer tasks that post each step to
 * the same handler. Overlays are tracked purely by view visibility and close one at a time in a
 * fixed order. NotificationCenter observers registered in init keep the A-B repeat and rotation UI
 * in step, and close() removes them and stops the timer.
 */
package com.peldavo.nplayer.media.widget;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Build;
import android.os.Handler;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.peldavo.nplayer.data.DataManager;
import com.peldavo.nplayer.media.MediaPlayer;
import com.peldavo.nplayer.media.MediaPlayerItem;
import com.peldavo.nplayer.media.MediaPlayerPlayList;
import com.peldavo.nplayer.net.GooglecastDevice;
import com.peldavo.nplayer.net.GooglecastManager;
import com.peldavo.nplayer.net.IDevice;
import com.peldavo.nplayer.net.UPnPDevice;
import com.peldavo.nplayer.net.UPnPScanner;
import com.peldavo.nplayer.sdk.R;
import com.peldavo.nplayer.utils.NLog;
import com.peldavo.nplayer.utils.NotchHelper;
import com.peldavo.nplayer.utils.NotificationCenter;
import com.peldavo.nplayer.utils.Util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Observable;
import java.util.Observer;
import java.util.Timer;
import java.util.TimerTask;

/**
 * The layout resource is passed in by the caller. The ids looked up in init are expected to exist
 * in it, and many of them are used without a null check.
 */
public class MediaControllerV2 extends IMediaController {
    public final String TAG = "MediaControllerV2";

    protected View mBtnForward;
    protected View mBtnPlay;
    protected View mBtnBackward;

    protected View mBtnSetting;
    protected View mBtnABRepeat;
    protected View mBtnChangeScaleMode;
    protected View mBtnPrevFile;
    protected View mBtnRotate;
    protected View mBtnScreenLock;
    protected View mBtnNextFile;

    /**
     * mMenuUnderLayout is shown behind the menu or the cast list while either is open, and a tap
     * on it closes both.
     */
    private View mMenuLayout;
    private View mMenuUnderLayout;

    private View mBtnMenuClose;
    private View mBtnUPnP;
    private ViewGroup mUPnPListLayout;
    private ListView mUPnPListView;
    private View mBtnClose;

    private TextView mTextCurTime;
    private TextView mTextDuration;
    private TextView mTextTitle;
    private View mBtnMenu;
    private SeekBar mSeekBar;
    private Switch mSwitchLyrics;
    private CompoundButton mSwitchRandomPlay;
    private View mBtnUnlock;
    private View mBtnMenuPopupPlay;
    private View mBtnMenuDecoderType;
    private TextView mTextDecoderTypeStatus;
    private View mBtnMenuDrillMode;
    private TextView mTextDrillModeStatus;
    private View mBtnMenuLyricsLayout;
    private View mBtnMenuRepeat;
    private TextView mTextMenuRepeat;
    private View mBtnMenuRandomPlay;
    private View mBtnMenuPlayList;

    private View mBtnHeadphoneX;
    private View mImageDTS;

    private View mPlaybackRateLayout;
    private TextView mTextPlaybackRate;
    private View mBtnPlaybackRatePlus;
    private View mBtnPlaybackRateMinus;
    private Button mBtnABRepeatStart;
    private Button mBtnABRepeatEnd;
    private ImageButton mBtnABRepeatAdd;
    private View.OnClickListener mOnABRepeatAddClickListener;
    private View.OnClickListener mOnABRepeatStartClickListener;
    private View.OnClickListener mOnABRepeatEndClickListener;
    private LinearLayout mABRepeatBtnLayout;

    /**
     * The playlist overlay. It may be absent from the layout, so every use checks it for null
     * except hidePlayList.
     */
    private MediaPlayerListView mPlayListView;

    private double mLastUpdatedPlayheadTime;

    private View mLeftSettingLayout;

    /**
     * Records whether playback was running when a seek bar drag began. beginPreview sets it and
     * endPreview clears it.
     */
    private boolean mIsPlaying;

    private View mLockModeLayout;
    private View mUnlockModeLayout;
    private SeekBar mLockModeSeekBar;

    /**
     * The adapter for the cast device list. It is created near the end of init, so
     * updateUPnPButton depends on init having run.
     */
    private UPnPAdpater mAdapter;

    private OnUPnPListener mOnUPnPListener;

    private ImageView mImageNetworkStatus;
    private ImageView mImageWifiStatus;

    private static final String LTE_TAG = "LTE_Tag";
    private static final String LTE_SIGNAL_STRENGTH = "getLteSignalStrength";

    /**
     * Keeps mDeviceList in step with cast devices reported by GooglecastManager. A removal matches
     * by getId and drops only the first match, while additions are appended without a duplicate
     * check. Each change refreshes the cast button and the list size through updateUPnPButton.
     */
    private GooglecastManager.OnCastManagerListener mOnCastScannerListener = new GooglecastManager.OnCastManagerListener() {
        @Override
        public void onRemoveDevice(GooglecastDevice device) {
            int size = mDeviceList.size();
            for(int i=0; i<size; i++)
            {
                if(mDeviceList.get(i).getId().equals(device.getId()))
                {
                    // The loop breaks right after the removal, so the cached size is never used to
                    // index past the shrunken list.
                    mDeviceList.remove(i);
                    break;
                }
            }
            updateUPnPButton();
        }

        @Override
        public void onRouteChanged(GooglecastDevice device) {

        }

        @Override
        public void onRouteSelected(GooglecastDevice device) {

        }

        @Override
        public void onAddDevice(GooglecastDevice device) {
            mDeviceList.add(device);
            updateUPnPButton();
        }
    };

    /**
     * Same bookkeeping for devices found by UPnPScanner. Both listeners write to one mDeviceList,
     * so the list can hold devices of either kind side by side.
     */
    private UPnPScanner.OnUPnPScannerListener mOnUPnPScannerListener = new UPnPScanner.OnUPnPScannerListener() {

        @Override
        public void onAddDevice(UPnPDevice device) {
            NLog.i(TAG, "Added - " + device.getFriendlyName());
            NLog.i(TAG, "udn - " + device.getUdn() + " upc - " + device.getUpc());
            mDeviceList.add(device);
            updateUPnPButton();
        }

        @Override
        public void onRemoveDevice(UPnPDevice device) {
            NLog.i(TAG, "Removed - " + device.getId() + " " + device.hashCode());

            int size = mDeviceList.size();
            for(int i=0; i<size; i++)
            {
                if(mDeviceList.get(i).getId().equals(device.getId()))
                {
                    mDeviceList.remove(i);
                    break;
                }
            }

            updateUPnPButton();
        }
    };

    /**
     * The fallback device list. UPnPAdpater and updateUPnPButton read it only while
     * getUPnPControl() returns null; once a control is set, that control's own list is shown
     * instead.
     */
    private List<IDevice> mDeviceList = new ArrayList<>();

    /**
     * Callback for the cast list. onSelectDevice receives null when row 0, the local device, is
     * picked.
     */
    public interface OnUPnPListener {
        void onSelectDevice(IDevice device);

        void onDisconnect();
    }

    private int mLayoutId = -1;

    /**
     * A single observer registered under six notification names in init and removed under the same
     * six names in close.
     */
    private MCObserver mObserver;

    /**
     * Inflates the layout into this view before init runs, because init finds every child by id
     * and attaches listeners to them.
     */
    public MediaControllerV2(Context context, int resId) {
        super(context);
        mLayoutId = resId;
        LayoutInflater inflate = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflate.inflate(mLayoutId, this);

        init();
    }

    /**
     * Open state comes from visibility alone, so an INVISIBLE menu also counts as open.
     */
    public boolean isMenuOpened(){
        if(mMenuLayout.getVisibility() == GONE) return false;
        else return true;
    }

    @Override
    public void setHardwareDecoderControl(HardwareDecoderControl hardwareDecoderControl)
    {
        super.setHardwareDecoderControl(hardwareDecoderControl);
        if(!hardwareDecoderControl.isHardwareVideoDecodingAvailable())
            mBtnMenuDecoderType.setVisibility(View.VISIBLE);
        else
            mBtnMenuDecoderType.setVisibility(View.VISIBLE);
    }

    /**
     * Resyncs the whole UI with a newly attached player. A player that has not yet opened gets
     * blank labels and disabled controls. An opened player gets its lyrics row, shuffle switch and
     * play state restored. A null player leaves the UI unchanged.
     */
    @Override
    public void setMediaPlayer(MediaPlayerControl mediaPlayerControl)
    {
        super.setMediaPlayer(mediaPlayerControl);
        if(mediaPlayerControl != null) {
            if(mediaPlayerControl.getOpenState() != MediaPlayer.MEDIA_INFO_OPENSTATE_OPENED) {
                initController();
                setEnabled(false);
            }
            else{
                setEnabled(true);
                setCurrentTime(0);
                if(mediaPlayerControl.getMediaType() == MediaPlayer.MEDIA_TYPE_VIDEO) {
                    mBtnMenuLyricsLayout.setVisibility(View.GONE);
                } else if(getMediaPlayerControl().getMediaType() == MediaPlayer.MEDIA_TYPE_AUDIO){
                    if(mediaPlayerControl.isAvaiableLyrics()) {
                        mBtnMenuLyricsLayout.setVisibility(View.VISIBLE);
                        mSwitchLyrics.setChecked(getMediaPlayerControl().isShowLyrics());
                    }
                    else {
                        mBtnMenuLyricsLayout.setVisibility(View.GONE);
                    }
                }

                // CompoundButton.setChecked fires the switch's change listener whenever the state
                // actually changes. That listener calls setShuffle with the same value, so this
                // sync also writes back to the player.
                if(mediaPlayerControl.getMediaPlayerPlayList() != null && mediaPlayerControl.getMediaPlayerPlayList().isShuffle())
                    mSwitchRandomPlay.setChecked(true);
                else
                    mSwitchRandomPlay.setChecked(false);

                // While the player is playing, the 100 ms timer takes over the updates. Otherwise
                // a single immediate refresh draws the paused position, because no timer tick will
                // do it.
                if(mediaPlayerControl.getPlaybackState() == MediaPlayer.MEDIA_INFO_PLAYSTATE_PLAYING) {
                    startTimer();
                }
                else {
                    updateControlls();
                    setCurrentTime(getMediaPlayerControl().getCurrentPosition());
                }
            }
        }
    }

    /**
     * A non-null control refreshes the cast button from its device list. A null control hides both
     * the button and the list.
     */
    @Override
    public void setUPnPControl(UPnPControl upnpControl)
    {
        super.setUPnPControl(upnpControl);
        if(upnpControl != null) {
            updateUPnPButton();
        }
        else {
            hideUPnPListLayout();
            if(mBtnUPnP!=null)
                mBtnUPnP.setVisibility(GONE);
        }
    }

    @Override
    public void setTitle(String title)
    {
        // Also blanks the time labels and progress, so setting a new title prepares the bar for a
        // new item.
        initController();
        mTextTitle.setText(title);
    }
    @Override
    public boolean isLockUI()
    {
        // Lock state has no flag of its own; it is whether the lock layout is visible. lockUI and
        // unlockUI must therefore keep the lock and unlock layouts opposite to each other.
        return mLockModeLayout.getVisibility() == View.VISIBLE;
    }

    @Override
    public void unlockUI()
    {
        // Shows the normal controls, hides the lock layout and reports the change to
        // mOnLockListener. On a TV it also moves focus to the lock button, so the D-pad lands on a
        // visible control.
        mBtnScreenLock.setSelected(false);
        mUnlockModeLayout.setVisibility(View.VISIBLE);
        mLockModeLayout.setVisibility(View.GONE);
        if(mOnLockListener!=null)
            mOnLockListener.onLock(false);
        if(Util.is_gtv_device_type_tv(getContext()))
            mBtnScreenLock.requestFocus();
    }

    @Override
    public void lockUI()
    {
        // Mirror of unlockUI. On a TV, focus moves to mBtnUnlock so it can be pressed straight
        // away.
        mBtnScreenLock.setSelected(true);
        mUnlockModeLayout.setVisibility(View.GONE);
        mLockModeLayout.setVisibility(View.VISIBLE);
        if(mOnLockListener!=null)
            mOnLockListener.onLock(true);
        if(Util.is_gtv_device_type_tv(getContext()))
            mBtnUnlock.requestFocus();
    }

    @Override
    public void onSizeChanged (int w, int h, int oldw, int oldh)
    {
        // Moves controls clear of a display notch whenever the size changes. The work is posted to
        // a Handler so the new margins are applied in a later layout pass, not inside the pass
        // that reported the size. With no notch, nothing is changed.
        super.onSizeChanged(w, h, oldw, oldh);
        NLog.i(TAG, "onSizeChanged : " + w + " " + h + " " + NotchHelper.hasNotchInScreen(getContext()));

        new Handler().post(new Runnable() {
            @Override
            public void run() {
                if(NotchHelper.hasNotchInScreen(getContext()) == true)
                {
                    int[] notchSize = NotchHelper.getNotchSize(getContext());
                    NLog.i(TAG, "onSizeChanged notchSize : " + notchSize[0] + " " + notchSize[1]);
                    RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)mLeftSettingLayout.getLayoutParams();
                    // Landscape (w > h) insets the left settings column by notchSize[1]. For
                    // example, a 2340x1080 view with notchSize[1] = 80 gets an 80 px left margin;
                    // portrait resets the margin to 0.
                    if(w>h) {
                        params.leftMargin = notchSize[1];
                        NLog.i(TAG, "onSizeChanged notchSize set");
                    }
                    else {
                        params.leftMargin = 0;
                        NLog.i(TAG, "onSizeChanged notchSize disable");
                    }
                    mLeftSettingLayout.setLayoutParams(params);
                    mLeftSettingLayout.requestLayout();

                    params = (RelativeLayout.LayoutParams)mPlaybackRateLayout.getLayoutParams();
                    if(w>h) {
                        params.rightMargin = notchSize[1];
                    }
                    else {
                        params.rightMargin = 0;
                    }
                    mPlaybackRateLayout.setLayoutParams(params);
                    mPlaybackRateLayout.requestLayout();

                    // The cast list keeps a 5 dp base margin in both orientations. Landscape adds
                    // the notch inset on top of it, giving 80 px plus 5 dp in the example above.
                    params = (RelativeLayout.LayoutParams)mUPnPListLayout.getLayoutParams();
                    if(w>h) {
                        params.leftMargin = notchSize[1] + Util.dpToPixel(getContext(), 5);
                    }
                    else {
                        params.leftMargin = Util.dpToPixel(getContext(), 5);
                    }
                    mUPnPListLayout.setLayoutParams(params);
                    mUPnPListLayout.requestLayout();

                    requestLayout();
                }
            }
        });
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        NLog.i(TAG, "dispatchKeyEvent " + event.getKeyCode());
        // Back closes at most one overlay per press, checked in the order playlist, menu, cast
        // list, and returns focus to the menu button. The event is consumed so the host does not
        // also handle it. With no overlay open, Back goes to the normal dispatch.
        if(event.getKeyCode() == KeyEvent.KEYCODE_BACK)
        {
            if(mPlayListView != null && mPlayListView.getVisibility() == View.VISIBLE)
            {
                hidePlayList();
                if(mBtnMenu != null) {
                    mBtnMenu.requestFocus();
                }
                return true;
            }
            else if(mMenuLayout != null && mMenuLayout.getVisibility() == View.VISIBLE)
            {
                hideMenuLayout();
                if(mBtnMenu != null) {
                    mBtnMenu.requestFocus();
                }
                return true;
            }
            else if(mUPnPListLayout != null && mUPnPListLayout.getVisibility() == View.VISIBLE)
            {
                hideUPnPListLayout();
                if(mBtnMenu != null) {
                    mBtnMenu.requestFocus();
                }
                return true;
            }
        }

        return super.dispatchKeyEvent(event);
    }

    @Override
    public void onScalingModeChanged(int scalingMode)
    {
        // Maps scaling modes 1, 2 and 3 to icons on the scale button. Any other value leaves the
        // current icon, and a scale button that is not an ImageButton is never changed.
        if(mBtnChangeScaleMode == null)
            return;
        if (scalingMode == 2) {
            if(mBtnChangeScaleMode instanceof ImageButton)
                ((ImageButton)mBtnChangeScaleMode).setImageResource(R.drawable.selector_resize_ratio);
        } else if (scalingMode == 1) {
            if(mBtnChangeScaleMode instanceof ImageButton)
                ((ImageButton)mBtnChangeScaleMode).setImageResource(R.drawable.selector_resize_full);
        } else if (scalingMode == 3) {
            if(mBtnChangeScaleMode instanceof ImageButton)
                ((ImageButton)mBtnChangeScaleMode).setImageResource(R.drawable.selector_resize_ratio_full);
        }
    }

    @Override
    public void onInfo(MediaPlayerControl mp, int infoId, int ext) {
        // Drives UI state from player events. Opening resets and disables the controls. Opened and
        // authorized enable them. Playing starts the position timer and marks the play button
        // selected. Paused clears that mark and stops the timer. Stopped stops the timer and also
        // closes the menu.
        switch (infoId) {
            case MediaPlayer.MEDIA_INFO_OPENSTATE_OPENED: {
                setCurrentTime(0);
                if(!getHardwareDecoderControl().isHardwareVideoDecodingAvailable())
                    mBtnMenuDecoderType.setVisibility(View.VISIBLE);
                else
                    mBtnMenuDecoderType.setVisibility(View.VISIBLE);
                if(getMediaPlayerControl().getMediaType() == MediaPlayer.MEDIA_TYPE_VIDEO) {
                    mBtnMenuLyricsLayout.setVisibility(View.GONE);
                } else if(getMediaPlayerControl().getMediaType() == MediaPlayer.MEDIA_TYPE_AUDIO){
                    if(getMediaPlayerControl().isAvaiableLyrics()) {
                        mBtnMenuLyricsLayout.setVisibility(View.VISIBLE);
                        mSwitchLyrics.setChecked(getMediaPlayerControl().isShowLyrics());
                    }
                    else {
                        mBtnMenuLyricsLayout.setVisibility(View.GONE);
                    }
                }

                // Like setMediaPlayer, syncing the switch here reaches setShuffle through the
                // switch's change listener.
                if(getMediaPlayerControl().getMediaPlayerPlayList().isShuffle())
                    mSwitchRandomPlay.setChecked(true);
                else
                    mSwitchRandomPlay.setChecked(false);

                setEnabled(true);
                break;
            }
            case MediaPlayer.MEDIA_INFO_OPENSTATE_OPENING: {
                initController();
                setEnabled(false);
                break;
            }
            case MediaPlayer.MEDIA_INFO_OPENSTATE_AUTHORIZING: {
                setEnabled(false);
                break;
            }
            case MediaPlayer.MEDIA_INFO_OPENSTATE_AUTHORIZED: {
                setEnabled(true);
                break;
            }
            case MediaPlayer.MEDIA_INFO_PLAYSTATE_PLAYING: {
                setEnabled(true);
                startTimer();
                if(mBtnPlay != null)
                    mBtnPlay.setSelected(true);
                break;
            }
            case MediaPlayer.MEDIA_INFO_PLAYSTATE_PAUSED: {
                stopTimer();
                if(mBtnPlay != null)
                    mBtnPlay.setSelected(false);
                break;
            }
            case MediaPlayer.MEDIA_INFO_PLAYSTATE_STOPPED: {
                stopTimer();
                if(mMenuLayout!=null) hideMenuLayout();
                break;
            }
            case MediaPlayer.MEDIA_INFO_PLAYBACK_RATE_UPDATE: {
                // The label shows one decimal in the default locale; for example, a rate of 1.5
                // renders as 1.5x.
                if(mTextPlaybackRate!=null)
                    mTextPlaybackRate.setText(String.format("%.1fx", mp.getPlaybackRate()));
                break;
            }
        }
    }

    @Override
    public void close() {
        // Must be called before the view is discarded. It removes the six registrations made in
        // init, then stops the position timer.
        NotificationCenter.defaultCenter().removeObserver("onABRepeatModeChanged", mObserver);
        NotificationCenter.defaultCenter().removeObserver("onABRepeatStartPositionChanged", mObserver);
        NotificationCenter.defaultCenter().removeObserver("onABRepeatEndPositionChanged", mObserver);
        NotificationCenter.defaultCenter().removeObserver("onShuffleChanged", mObserver);
        NotificationCenter.defaultCenter().removeObserver("onRepeatChanged", mObserver);
        NotificationCenter.defaultCenter().removeObserver("onScreenRotationChanged", mObserver);

        stopTimer();
    }

    @Override
    public boolean isShowChildeView()
    {
        // True while any of the three overlays is visible, checked with the same views as
        // dispatchKeyEvent.
        if(mPlayListView != null && mPlayListView.getVisibility() == View.VISIBLE)
        {
            return true;
        }
        else if(mMenuLayout != null && mMenuLayout.getVisibility() == View.VISIBLE)
        {
            return true;
        }
        else if(mUPnPListLayout != null && mUPnPListLayout.getVisibility() == View.VISIBLE)
        {
            return true;
        }
        return false;
    }

    @Override
    public void hideChildeView()
    {
        // Closes only the first visible overlay in playlist, menu, cast-list order. Callers that
        // need all of them closed must call it again.
        NLog.i(TAG, "hideChildeview");
        if(mPlayListView != null && mPlayListView.getVisibility() == View.VISIBLE)
        {
            hidePlayList();
        }
        else if(mMenuLayout != null && mMenuLayout.getVisibility() == View.VISIBLE)
        {
            hideMenuLayout();
        }
        else if(mUPnPListLayout != null && mUPnPListLayout.getVisibility() == View.VISIBLE)
        {
            hideUPnPListLayout();
        }
    }

    @Override
    public boolean isPossibleHideUI()
    {
        // Auto-hide is refused while an overlay is open or the user is dragging the seek bar, so
        // the controls stay during either interaction.
        if(mPlayListView != null && mPlayListView.getVisibility() == View.VISIBLE)
        {
            return false;
        }
        else if(mMenuLayout != null && mMenuLayout.getVisibility() == View.VISIBLE)
        {
            return false;
        }
        else if(mUPnPListLayout != null && mUPnPListLayout.getVisibility() == View.VISIBLE)
        {
            return false;
        }
        else if(mIsSeekBarTracking)
            return false;
        return true;
    }

    private void updateTimeText(double playheadTime)
    {
        // Formats the current and remaining time for a playhead in milliseconds. While the player
        // reports scrubbing, the same time also goes to scrubToTime, so seek-bar drags move the
        // scrub position through here. Nothing is drawn for a non-positive duration, and a
        // playhead past the end blanks both labels.
        mLastUpdatedPlayheadTime = playheadTime;
        boolean isScrubbing = getMediaPlayerControl().isScrubbing();
        if(isScrubbing){
            getMediaPlayerControl().scrubToTime(playheadTime);
        }
        if(getMediaPlayerControl().getOpenState() == MediaPlayer.MEDIA_INFO_OPENSTATE_OPENED) {
            double playbackRate = getMediaPlayerControl().getPlaybackRate();
            double duration = getMediaPlayerControl().getDuration();

            if(duration <= 0) return;

            if (duration - playheadTime < 0) {
                if (mTextCurTime != null)
                    mTextCurTime.setText("--:--");
                if (mTextDuration != null)
                    mTextDuration.setText("--:--");
            } else {
                if (mTextCurTime != null) {
                    // At any rate other than 1.0, a second line shows the time divided by the
                    // rate. For example, a playhead of 60000 at rate 2.0 shows 01:00 over 00:30.
                    if (playbackRate == 1.0) {
                        mTextCurTime.setText(timeToString(playheadTime));
                    } else {
                        mTextCurTime.setText(timeToString(playheadTime) + "\n" + timeToString(playheadTime / playbackRate));
                    }
                }
                if (mTextDuration != null) {
                    // Remaining time is playhead minus duration, so it is zero or negative and
                    // prints with a leading minus. For example, 60000 of 180000 at rate 2.0 shows
                    // -02:00 over -01:00.
                    double remainTime = playheadTime - getMediaPlayerControl().getDuration();
                    if (playbackRate == 1.0) {
                        mTextDuration.setText(timeToString(remainTime));
                    } else {
                        mTextDuration.setText(timeToString(remainTime) + "\n" + timeToString(remainTime / playbackRate));
                    }
                }
            }
        }
    }

    @Override
    public void setCurrentTime(double time) {
        // Moves both seek bars to time divided by duration on their 0..1000 scale, then redraws
        // the labels. For example, 30000 of 120000 gives progress 250. It returns early for a
        // non-positive duration, which keeps the division defined. It also returns early during a
        // drag, so timer ticks do not move the thumb under the user's finger.
        if(getMediaPlayerControl().getDuration()<=0)
            return;

        if(mIsSeekBarTracking)
            return;

        if (mSeekBar != null) {
            mSeekBar.setProgress((int) (time / getMediaPlayerControl().getDuration() * mSeekBar.getMax()));
        }
        if (mLockModeSeekBar != null) {
            mLockModeSeekBar.setProgress((int) (time / getMediaPlayerControl().getDuration() * mLockModeSeekBar.getMax()));
        }
        updateTimeText(time);
    }

    public void showDTSLogo()
    {
        // Visibility toggles for the DTS logo. initController hides it again whenever the controls
        // are reset.
        if(mImageDTS!=null)
            mImageDTS.setVisibility(VISIBLE);
    }

    public void hideDTSLogo()
    {
        if(mImageDTS!=null)
            mImageDTS.setVisibility(GONE);
    }

    @Override
    public void updateControlls() {
        // Called on every timer tick as well as directly. The rate group is shown for decoder type
        // 1 or on Android N and later, and hidden otherwise.
        if (getMediaPlayerControl().getDecoderType() == 1) {
            if(mPlaybackRateLayout != null)
                mPlaybackRateLayout.setVisibility(View.VISIBLE);
        } else if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N) {
            if(mPlaybackRateLayout != null)
                mPlaybackRateLayout.setVisibility(View.VISIBLE);
        } else {
            if(mPlaybackRateLayout != null)
                mPlaybackRateLayout.setVisibility(View.GONE);
        }

        if (getMediaPlayerControl() != null) {
            // Before the media opens, the rate label shows 1.0x instead of querying the player.
            if (getMediaPlayerControl().getOpenState() == MediaPlayer.MEDIA_INFO_OPENSTATE_OPENED) {
                if (getMediaPlayerControl().isPlaying()) {
                    if(mBtnPlay != null)
                        mBtnPlay.setSelected(true);
                } else {
                    if(mBtnPlay != null)
                        mBtnPlay.setSelected(false);
                }

                if(mTextPlaybackRate != null)
                    mTextPlaybackRate.setText(String.format("%.1fx", getMediaPlayerControl().getPlaybackRate()));

            } else {
                if(mTextPlaybackRate != null)
                    mTextPlaybackRate.setText(String.format("1.0x"));
            }
        }

        // The drill mode menu row appears only when mVideoViewV2 is set.
        if(mVideoViewV2 != null) {
            mBtnMenuDrillMode.setVisibility(View.VISIBLE);
            getMediaPlayerControl().isDrillMode();
        }
        else {
            mBtnMenuDrillMode.setVisibility(View.GONE);
        }
    }

    @Override
    public boolean isEnabled()
    {
        return super.isEnabled();
    }

    @Override
    public void setEnabled(boolean enable) {
        // Enables or disables the transport controls as a group.
        NLog.i(TAG, "setEnabled : " + enable);
        super.setEnabled(enable);

        MediaPlayerControl mediaController = getMediaPlayerControl();
        boolean hasDuration = false;
        if(mediaController != null)
            hasDuration = getMediaPlayerControl().getDuration() > 0;

        if(mBtnMenu != null) mBtnMenu.setEnabled(enable);

        // The seek bar, backward and forward buttons also require a positive duration, so they
        // stay disabled for media without one even when enable is true.
        if(mSeekBar != null)mSeekBar.setEnabled(enable && hasDuration);
        if(mTextPlaybackRate != null) mTextPlaybackRate.setEnabled(enable);
        if(mBtnPlaybackRatePlus != null) mBtnPlaybackRatePlus.setEnabled(enable);
        if(mBtnPlaybackRateMinus != null) mBtnPlaybackRateMinus.setEnabled(enable);

        if (mBtnABRepeat != null) mBtnABRepeat.setEnabled(enable);
        if (mBtnSetting != null) mBtnSetting.setEnabled(enable);
        if(mBtnNextFile != null) mBtnNextFile.setEnabled(true);
        if (mBtnBackward != null) mBtnBackward.setEnabled(enable && hasDuration);
        if (mBtnPlay != null) mBtnPlay.setEnabled(enable);
        if (mBtnForward != null) mBtnForward.setEnabled(enable && hasDuration);

        // The previous and next file buttons are set to enabled whatever the flag is.
        if(mBtnPrevFile != null) mBtnPrevFile.setEnabled(true);
        if(mBtnChangeScaleMode != null) mBtnChangeScaleMode.setEnabled(enable);
        if(mBtnUPnP != null) mBtnUPnP.setEnabled(enable);
    }

    public void setHeadphoneXButtonEnabled(boolean enable)
    {
        // Selected state shows whether the effect is on. showHeadphoneXButton handles visibility
        // separately.
        if(mBtnHeadphoneX!=null)
            mBtnHeadphoneX.setSelected(enable);
    }

    public void showHeadphoneXButton(boolean visible){
        if(mBtnHeadphoneX!=null) {
            if (visible) mBtnHeadphoneX.setVisibility(View.VISIBLE);
            else mBtnHeadphoneX.setVisibility(View.GONE);
        }
    }

    @Override
    public void show()
    {
        // Restores focus to the child that last held it. The focus listeners attached at the end
        // of init record that child, so D-pad navigation resumes where it left off.
        super.show();
        if(mLastFocusChildView != null) {
            mLastFocusChildView.requestFocus();
            NLog.i(TAG, "lastFocusChildView requestFocus : " + mLastFocusChildView.getId());
        }
    }

    public View getLastFocusChildView() {
        return mLastFocusChildView;
    }
    private void initController() {
        // Returns progress and time labels to the blank state and hides the DTS logo. Called when
        // a new item starts opening or a title is set.
        if(mImageDTS!=null)
            mImageDTS.setVisibility(GONE);
        if (mSeekBar != null)
            mSeekBar.setProgress(0);
        if (mLockModeSeekBar != null)
            mLockModeSeekBar.setProgress(0);
        if (mTextCurTime != null)
            mTextCurTime.setText("--:--");
        if (mTextDuration != null)
            mTextDuration.setText("--:--");
    }

    @Override
    protected void finalize() {
        NLog.i(TAG, "finalize");
    }
    /**
     * Binds every child view, applies saved settings and attaches all listeners. It finishes with
     * the controls disabled until setMediaPlayer or onInfo enables them.
     */
    protected void init() {
        long start = System.currentTimeMillis();
        NLog.i(TAG, "init - 1 : " +(System.currentTimeMillis()-start));
        setFocusable(true);
        setFocusableInTouchMode(true);
        requestFocus();

        // The saved skip steps are multiplied by 1000, matching the millisecond positions used
        // throughout this view.
        UNIT_FORWARD_SECOND = DataManager.getInstance(getContext()).getFastFoward() * 1000.0f;
        UNIT_BACKWARD_SECOND = DataManager.getInstance(getContext()).getFastBackFoward() * 1000.0f;

        mLockModeLayout = findViewById(R.id.lock_ui_layout);
        mUnlockModeLayout = findViewById(R.id.unlock_ui_layout);

        mLockModeSeekBar = (SeekBar) findViewById(R.id.lock_mode_seek_bar);
        // The lock-mode bar only mirrors progress; it is disabled so it cannot be dragged.
        mLockModeSeekBar.setEnabled(false);
        NLog.i(TAG, "init - 2 : " +(System.currentTimeMillis()-start));
        mBtnClose = findViewById(R.id.btn_close);
        mBtnMenu = findViewById(R.id.btn_menu);
        mSeekBar = (SeekBar) findViewById(R.id.seek_bar);
        mTextCurTime = (TextView) findViewById(R.id.text_cur_time);
        mTextDuration = (TextView) findViewById(R.id.text_duration);
        mTextTitle = (TextView) findViewById(R.id.text_title);

        mLeftSettingLayout = findViewById(R.id.left_setting_layout);
        mPlaybackRateLayout = findViewById(R.id.playback_layout);
        mTextPlaybackRate = (TextView) findViewById(R.id.text_playback_rate);
        mBtnPlaybackRatePlus = findViewById(R.id.btn_playback_rate_plus);
        mBtnPlaybackRateMinus = findViewById(R.id.btn_playback_rate_minus);
        mBtnRotate = findViewById(R.id.btn_rotate);
        mBtnABRepeat = findViewById(R.id.btn_ab_repeat);
        mBtnSetting = findViewById(R.id.btn_setting);
        mABRepeatBtnLayout = (LinearLayout) findViewById(R.id.ab_repeat_btn_layout);
        mBtnScreenLock = findViewById(R.id.btn_screen_lock);

        mBtnPrevFile = findViewById(R.id.btn_prev_file);
        mBtnBackward = findViewById(R.id.btn_backward);
        mBtnPlay = findViewById(R.id.btn_play);
        mBtnForward = findViewById(R.id.btn_forward);
        mBtnNextFile = findViewById(R.id.btn_next_file);
        mBtnChangeScaleMode = findViewById(R.id.btn_change_scale_mode);
        mBtnUnlock = findViewById(R.id.btn_unlock);

        mMenuLayout = findViewById(R.id.v2_menu_layout);
        mMenuUnderLayout = findViewById(R.id.v2_menu_underground);
        mBtnMenuClose = findViewById(R.id.btn_menu_close);
        mBtnMenuDecoderType = findViewById(R.id.btn_menu_decoder_type);
        mTextDecoderTypeStatus = (TextView) findViewById(R.id.text_menu_decoder_type_status);
        mBtnMenuRepeat = findViewById(R.id.btn_menu_repeat);
        mTextMenuRepeat = (TextView) findViewById(R.id.text_menu_repeat);
        mBtnMenuPlayList = findViewById(R.id.btn_menu_play_list);

        mImageNetworkStatus = (ImageView) findViewById(R.id.image_network_status);
        mImageWifiStatus = (ImageView) findViewById(R.id.image_wifi_status);

        mPlayListView = (MediaPlayerListView) findViewById(R.id.media_play_list_view);

        mBtnUPnP = findViewById(R.id.btn_upnp);
        mUPnPListLayout = (ViewGroup)findViewById(R.id.upnp_list_layout);
        mUPnPListView = (ListView)findViewById(R.id.upnp_list_view);

        mBtnMenuLyricsLayout = findViewById(R.id.btn_menu_lyrics);
        mSwitchLyrics = (Switch) findViewById(R.id.switch_lyrics);

        mBtnMenuRandomPlay = findViewById(R.id.btn_menu_random_play);
        mSwitchRandomPlay = (CompoundButton) findViewById(R.id.switch_random_play);

        mBtnMenuDrillMode = findViewById(R.id.btn_menu_drill_mode);
        mTextDrillModeStatus = (TextView) findViewById(R.id.text_menu_drill_mode_status);

        mBtnHeadphoneX = findViewById(R.id.btn_dts_headphone_x);
        // Starts hidden. Only showHeadphoneXButton shows it.
        mBtnHeadphoneX.setVisibility(GONE);

        mImageDTS = findViewById(R.id.image_dts);
        // Starts hidden. showDTSLogo shows it and initController hides it again.
        mImageDTS.setVisibility(GONE);

        NLog.i(TAG, "init - 3 : " +(System.currentTimeMillis()-start));

        // Dims these ImageButtons with a black filter at alpha 178 of 255, about 70 percent.
        if(mBtnPlaybackRatePlus != null && mBtnPlaybackRatePlus instanceof ImageButton)
            ((ImageButton) mBtnPlaybackRatePlus).setColorFilter(Color.argb(178, 0, 0, 0));
        if(mBtnPlaybackRateMinus != null && mBtnPlaybackRateMinus instanceof ImageButton)
            ((ImageButton) mBtnPlaybackRateMinus).setColorFilter(Color.argb(178, 0, 0, 0));
        if(mBtnRotate != null && mBtnRotate instanceof ImageButton)
            ((ImageButton) mBtnRotate).setColorFilter(Color.argb(178, 0, 0, 0));
        if(mBtnABRepeat != null && mBtnABRepeat instanceof ImageButton)
            ((ImageButton) mBtnABRepeat).setColorFilter(Color.argb(178, 0, 0, 0));
        if(mBtnSetting != null && mBtnSetting instanceof ImageButton)
            ((ImageButton) mBtnSetting).setColorFilter(Color.argb(178, 0, 0, 0));

        NLog.i(TAG, "init - 4 : " +(System.currentTimeMillis()-start));


        mMenuUnderLayout.setOnClickListener(new OnClickListener()
        {

            @Override
            public void onClick(View v) {
                // The underlay serves both overlays, so a tap outside closes the menu and the cast
                // list together.
                hideMenuLayout();
                hideUPnPListLayout();
            }

        });

        mBtnUPnP.setOnClickListener(new OnClickListener()
        {

            @Override
            public void onClick(View v) {
                // Before the list opens, its rows and size are recomputed from the current
                // devices. Either way, it then posts onUpdateHideUITime.
                if(mUPnPListLayout.getVisibility() == GONE)
                {
                    updateUPnPButton();
                    showUPnPListLayout();
                }
                else
                {
                    hideUPnPListLayout();
                }
                NotificationCenter.defaultCenter().postNotification("onUpdateHideUITime",null);
            }
        });

        mUPnPListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if(mUPnPListLayout != null) hideUPnPListLayout();
                // Row 0 is this device and selects null. Other rows are shifted by one because
                // UPnPAdpater.getItem indexes the device list directly.
                if(position == 0)
                {
                    if(mOnUPnPListener != null)
                    {
                        mOnUPnPListener.onSelectDevice(null);
                    }
                }
                else
                {
                    IDevice device = mAdapter.getItem(position-1);
                    if(mOnUPnPListener != null)
                    {
                        mOnUPnPListener.onSelectDevice(device);
                    }
                }
            }
        });

        // Both close buttons report the same onClose event to mOnCloseListener.
        mBtnClose.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mOnCloseListener != null)
                    mOnCloseListener.onClose();
            }
        });
        mBtnMenuClose.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mOnCloseListener != null)
                    mOnCloseListener.onClose();
            }
        });

        mBtnMenu.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {

                // Toggles the menu. Before opening, each row is refreshed from the current player.
                // The decoder row is hidden for decoder type 0. Popup play is shown for video
                // except on a TV. Lyrics are shown for audio that has lyrics. The decoder, repeat
                // and drill mode status texts are filled in.
                if(mMenuLayout.getVisibility() == View.VISIBLE)
                {
                    if(mBtnMenu != null)
                    {
                        mBtnMenu.requestFocus();
                    }
                    hideMenuLayout();
                }
                else
                {
                    if(!getHardwareDecoderControl().isHardwareVideoDecodingAvailable())
                        mBtnMenuDecoderType.setVisibility(View.VISIBLE);
                    else
                        mBtnMenuDecoderType.setVisibility(View.VISIBLE);

                    if(getMediaPlayerControl().getDecoderType() == 0){
                        mBtnMenuDecoderType.setVisibility(View.GONE);
                    }

                    if(getMediaPlayerControl().getMediaType() == MediaPlayer.MEDIA_TYPE_VIDEO) {
                        if(!Util.is_gtv_device_type_tv(getContext()))
                            mBtnMenuPopupPlay.setVisibility(View.VISIBLE);
                        mBtnMenuLyricsLayout.setVisibility(View.GONE);
                    } else if(getMediaPlayerControl().getMediaType() == MediaPlayer.MEDIA_TYPE_AUDIO){
                        mBtnMenuPopupPlay.setVisibility(View.GONE);
                        if(getMediaPlayerControl().isAvaiableLyrics()) {
                            mBtnMenuLyricsLayout.setVisibility(View.VISIBLE);
                            mSwitchLyrics.setChecked(getMediaPlayerControl().isShowLyrics());
                        }
                        else {
                            mBtnMenuLyricsLayout.setVisibility(View.GONE);
                        }
                    }
                    else {
                        mBtnMenuPopupPlay.setVisibility(View.GONE);
                    }

                    String decoderTypeInfo;
                    if (getHardwareDecoderControl().isHardwareVideoDecodingEnabled() == false) {
                        decoderTypeInfo = getContext().getString(R.string.software_decoder);
                    } else {
                        decoderTypeInfo = getContext().getString(R.string.hardware_decoder);
                    }

                    // Three labels based on the playlist's repeat mode. Any mode other than all or
                    // one shows as off.
                    MediaPlayerPlayList.REPEAT_MODE repeatMode = getMediaPlayerControl().getMediaPlayerPlayList().getRepeatMode();
                    String repeatModeToString;
                    if(repeatMode == MediaPlayerPlayList.REPEAT_MODE.REPEAT_MODE_ALL)
                        repeatModeToString = getContext().getString(R.string.all_repeat);
                    else if(repeatMode == MediaPlayerPlayList.REPEAT_MODE.REPEAT_MODE_ONE)
                        repeatModeToString = getContext().getString(R.string.one_repeat);
                    else
                        repeatModeToString = getContext().getString(R.string.off_repeat);

                    mTextMenuRepeat.setText(repeatModeToString);

                    mTextDecoderTypeStatus.setText(decoderTypeInfo);
                    if(mVideoViewV2 != null) {
                        mBtnMenuDrillMode.setVisibility(View.VISIBLE);
                        if(getMediaPlayerControl().isDrillMode()) {
                            mTextDrillModeStatus.setText(getContext().getString(R.string.on));
                        }
                        else {
                            mTextDrillModeStatus.setText(getContext().getString(R.string.off));
                        }
                    }
                    else {
                        mBtnMenuDrillMode.setVisibility(View.GONE);
                    }
                    // D-pad down from the menu button now enters the menu, and up from its first
                    // row comes back. hideMenuLayout points down back at the rate plus button.
                    mBtnMenu.setNextFocusDownId(R.id.btn_menu_decoder_type);
                    mBtnMenuDecoderType.setNextFocusUpId(R.id.btn_menu);
                    showMenuLayout();
                }


            }
        });

        mBtnRotate.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Toggles orientation lock. When the button is selected, the stored rotation is
                // cleared to 0 and the sensor decides again. Otherwise the current orientation is
                // locked and stored as 2 for portrait or 1 for landscape. A stored 3 only flips to
                // the opposite orientation and stores nothing. Neither branch changes the button's
                // selected state; init and the onScreenRotationChanged observer derive it from the
                // stored value.
                if(mBtnRotate.isSelected())
                {
                    DataManager.getInstance(getContext()).setScreenRotation(0);
                    ((Activity)getContext()).setRequestedOrientation(
                            ActivityInfo.SCREEN_ORIENTATION_SENSOR);
                }
                else
                {
                    int screenRotation = DataManager.getInstance(getContext()).getScreenRotation();
                    int orientation = ((Activity)getContext()).getResources().getConfiguration().orientation;

                    if(screenRotation == 3)
                    {
                        if(orientation == Configuration.ORIENTATION_PORTRAIT)
                        {
                            Log.i(TAG, "Configuration.ORIENTATION_PORTRAIT");
                            ((Activity)getContext()).setRequestedOrientation(
                                    ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
                        }
                        else if(orientation == Configuration.ORIENTATION_LANDSCAPE)
                        {
                            Log.i(TAG, "Configuration.ORIENTATION_LANDSCAPE");
                            ((Activity)getContext()).setRequestedOrientation(
                                    ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
                        }
                    }
                    else
                    {
                        if(orientation == Configuration.ORIENTATION_PORTRAIT)
                        {
                            DataManager.getInstance(getContext()).setScreenRotation(2);
                            ((Activity)getContext()).setRequestedOrientation(
                                    ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
                        }
                        else if(orientation == Configuration.ORIENTATION_LANDSCAPE)
                        {
                            DataManager.getInstance(getContext()).setScreenRotation(1);
                            ((Activity)getContext()).setRequestedOrientation(
                                    ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
                        }
                    }
                }

                NLog.i(TAG, "rotate : " + mBtnRotate.isSelected());
            }
        });

        mSwitchRandomPlay.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Both user taps and programmatic setChecked calls arrive here and reach
                // setShuffle.
                getMediaPlayerControl().setShuffle(isChecked);
            }
        });

        NLog.i(TAG, "init - 5 : " +(System.currentTimeMillis()-start));

        // A stored value of 0 or 3 shows the rotate button unselected, and any other value shows
        // it selected. The observer applies the same rule.
        int screenRotation = DataManager.getInstance(getContext()).getScreenRotation();
        if (screenRotation != 0 && screenRotation != 3) {
            mBtnRotate.setSelected(true);
        } else {
            mBtnRotate.setSelected(false);
        }

        NLog.i(TAG, "init - 6 : " +(System.currentTimeMillis()-start));

        // Both bars use a transparent thumb, no padding and a 0..1000 scale. setCurrentTime and
        // onProgressChanged convert between that scale and milliseconds.
        mSeekBar.setThumb(ContextCompat.getDrawable(getContext(), android.R.color.transparent));
        mSeekBar.setProgress(0);
        mSeekBar.setMax(1000);

        mLockModeSeekBar.setThumb(ContextCompat.getDrawable(getContext(), android.R.color.transparent));
        mLockModeSeekBar.setMax(1000);

        mSeekBar.setPadding(0,0,0,0);
        mLockModeSeekBar.setPadding(0,0,0,0);

        mSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            private boolean mIsPlaying;

            // A drag sets mIsSeekBarTracking, which stops timer ticks from moving the bar and
            // blocks auto-hide, then pauses through beginPreview. On release the preview ends
            // before the flag drops.
            public void onStartTrackingTouch(SeekBar bar) {
                mIsSeekBarTracking = true;
                if(mOnSeekBarChangeListener != null)
                    mOnSeekBarChangeListener.onStartTrackingTouch(bar);

                beginPreview();
            }

            public void onStopTrackingTouch(SeekBar bar) {
                endPreview();
                mIsSeekBarTracking = false;
                if(mOnSeekBarChangeListener != null)
                    mOnSeekBarChangeListener.onStopTrackingTouch(bar);
            }

            public void onProgressChanged(SeekBar bar, int progress, boolean fromuser) {
                // Progress changes, including those made by setCurrentTime, redraw the labels from
                // progress. Cast to int, the time moves in steps of duration/1000. For example,
                // progress 250 of duration 120000 shows 00:30.
                if (getMediaPlayerControl().getOpenState() == MediaPlayer.MEDIA_INFO_OPENSTATE_OPENED) {
                    double duration = getMediaPlayerControl().getDuration();
                    long max = mSeekBar.getMax();
                    updateTimeText((int) (duration * progress / max));
                }
                // On a TV, user-driven changes seek at once unless the decoder type is 2 or 3.
                if (fromuser && Util.is_gtv_device_type_tv(getContext())
                        && (getMediaPlayerControl().getDecoderType() != 2)
                        && (getMediaPlayerControl().getDecoderType() != 3)) {
                    getMediaPlayerControl().seekTo((int) (getMediaPlayerControl().getDuration() * progress / mSeekBar.getMax()));
                }
                if(mOnSeekBarChangeListener != null)
                    mOnSeekBarChangeListener.onProgressChanged(bar, progress, fromuser);
            }
        });
        // Holding the button repeats doForward every 200 ms, starting at once, until release or
        // cancel. Consuming the touch means no click follows. The backward button below works the
        // same way.
        mBtnForward.setOnTouchListener(new OnTouchListener() {
            private Timer mTimer;

            @Override
            public boolean onTouch(View v, MotionEvent motionEvent) {
                if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
                    beginForward();
                    return true;
                }else if (motionEvent.getAction() == MotionEvent.ACTION_UP || motionEvent.getAction() == MotionEvent.ACTION_CANCEL) {
                    endForward();
                    return true;
                }
                return false;
            }
        });
        mBtnBackward.setOnTouchListener(new OnTouchListener() {
            private Timer mTimer;

            @Override
            public boolean onTouch(View v, MotionEvent motionEvent) {
                if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
                    beginBackward();
                    return true;
                }else if (motionEvent.getAction() == MotionEvent.ACTION_UP || motionEvent.getAction() == MotionEvent.ACTION_CANCEL) {
                    endBackward();
                    return true;
                }
                return false;
            }
        });

        mBtnPlaybackRatePlus.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                playbackRateUp();
            }
        });
        mBtnPlaybackRateMinus.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                playbackRateDown();
            }
        });

        // Hold-to-repeat rate increase. The first step runs at once and then every 200 ms on the
        // handler thread, and the last returned rate is kept. On release or cancel the timer stops
        // and that rate is applied once more. Holding from 1.0 for about half a second gives three
        // steps, ending at 1.3.
        mBtnPlaybackRatePlus.setOnTouchListener(new OnTouchListener() {
            private Timer mTimer;
            private double mRate;
            @Override
            public boolean onTouch(View v, MotionEvent motionEvent) {
                if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
                    // Seeded with the player's rate so that a release before the first posted step
                    // re-applies the current rate rather than 0.
                    mRate = getMediaPlayerControl().getPlaybackRate();
                    if (mTimer != null) {
                        mTimer.cancel();
                    }
                    mTimer = new Timer();
                    mTimer.schedule(new TimerTask() {
                        @Override
                        public void run() {
                            mTimerHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    mRate = playbackRateUp();
                                }
                            });
                        }
                    }, 0, 200);
                    return true;
                }
                else if (motionEvent.getAction() == MotionEvent.ACTION_UP || motionEvent.getAction() == MotionEvent.ACTION_CANCEL) {
                    if (mTimer != null) {
                        mTimer.purge();
                        mTimer.cancel();
                        mTimer = null;
                    }
                    getMediaPlayerControl().setPlaybackRate(mRate);
                    NotificationCenter.defaultCenter().postNotification("onUpdateHideUITime",null);
                    return true;
                }
                return false;
            }
        });

        // Same as the plus button but stepping down, with the lower clamp of 0.1.
        mBtnPlaybackRateMinus.setOnTouchListener(new OnTouchListener() {
            private Timer mTimer;
            private double mRate;
            @Override
            public boolean onTouch(View v, MotionEvent motionEvent) {
                if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
                    mRate = getMediaPlayerControl().getPlaybackRate();
                    if (mTimer != null) {
                        mTimer.cancel();
                    }
                    mTimer = new Timer();
                    mTimer.schedule(new TimerTask() {
                        @Override
                        public void run() {
                            mTimerHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    mRate = playbackRateDown();
                                }
                            });
                        }
                    }, 0, 200);
                    return true;
                }
                else if (motionEvent.getAction() == MotionEvent.ACTION_UP || motionEvent.getAction() == MotionEvent.ACTION_CANCEL) {
                    if (mTimer != null) {
                        mTimer.purge();
                        mTimer.cancel();
                        mTimer = null;
                    }
                    getMediaPlayerControl().setPlaybackRate(mRate);
                    NotificationCenter.defaultCenter().postNotification("onUpdateHideUITime",null);
                    return true;
                }
                return false;
            }
        });

        mTextPlaybackRate.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                // Tapping the rate label resets playback to normal speed.
                getMediaPlayerControl().setPlaybackRate(1.0);
                NotificationCenter.defaultCenter().postNotification("onUpdateHideUITime",null);
            }
        });

        if(mBtnABRepeat != null) {
            // Opens A-B repeat when its button row is hidden and closes it otherwise. Only the
            // mode is set here; MCObserver shows or hides the row when onABRepeatModeChanged
            // arrives.
            mBtnABRepeat.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {

                    if (mABRepeatBtnLayout.getVisibility() == View.GONE) {
                        getABRepeatControl().setABRepeatMode(MediaPlayer.REPEAT_MODE_OPEN);
                    } else {
                        getABRepeatControl().setABRepeatMode(MediaPlayer.REPEAT_MODE_CLOSE);
                    }
                    NotificationCenter.defaultCenter().postNotification("onUpdateHideUITime",null);
                }
            });
        }

        mOnABRepeatAddClickListener = new OnClickListener() {
            @Override
            public void onClick(View view) {
                // Add hides itself and freezes the start and end buttons, then switches the mode
                // to add.
                mBtnABRepeatAdd.setVisibility(View.GONE);
                mBtnABRepeatStart.setEnabled(false);
                mBtnABRepeatEnd.setEnabled(false);
                getABRepeatControl().setABRepeatMode(MediaPlayer.REPEAT_MODE_ADD);
            }
        };

        mOnABRepeatStartClickListener = new OnClickListener() {
            @Override
            public void onClick(View view) {
                // With no start set (button unselected), the current position becomes point A.
                // Pressing a start that is already set clears it to 0. The text updates at once,
                // and MCObserver sets the selected state from the stored position.
                double time = 0;

                if (!view.isSelected()) {
                    time = getMediaPlayerControl().getCurrentPosition();
                }
                ((Button) view).setText(Util.timeToString(time));
                startABRepeatMode(time);
                NotificationCenter.defaultCenter().postNotification("onUpdateHideUITime",null);
            }
        };

        if(mBtnABRepeatStart != null)
            mBtnABRepeatStart.setOnClickListener(mOnABRepeatStartClickListener);

        mOnABRepeatEndClickListener = new OnClickListener() {
            @Override
            public void onClick(View view) {
                // An unselected end sets point B at the current position. Pressing an end that is
                // already set resets B to the full duration and hides the add button.
                double currentPostion = getMediaPlayerControl().getCurrentPosition();

                if (view.isSelected()) {
                    currentPostion = getMediaPlayerControl().getDuration();

                    if (mBtnABRepeatAdd != null) {
                        mBtnABRepeatAdd.setVisibility(View.GONE);
                    }
                }

                ((Button) view).setText(Util.timeToString(currentPostion));
                setEndABRepeatPosition(currentPostion);
                NotificationCenter.defaultCenter().postNotification("onUpdateHideUITime",null);
            }
        };

        if(mBtnABRepeatEnd != null)
            mBtnABRepeatEnd.setOnClickListener(mOnABRepeatEndClickListener);

        if(mPlayListView != null)
        {
            mPlayListView.setOnCloseListener(new MediaPlayerListView.OnCloseListener() {
                @Override
                public void onClose() {
                    hidePlayList();
                }
            });


            mPlayListView.setOnMediaItemChangeListener(new MediaPlayerListView.OnMediaItemChangeListener() {
                @Override
                public void onItemChange(MediaPlayerItem item) {

                    // Closes A-B repeat before starting the chosen item.
                    getABRepeatControl().setABRepeatMode(MediaPlayer.REPEAT_MODE_CLOSE);
                    getMediaPlayerControl().playMediaPlayItem(item);
                }
            });
        }

        NLog.i(TAG, "init - 6 : " +(System.currentTimeMillis()-start));

        // Initial rate-group visibility depends on API level alone. updateControlls later also
        // shows the group for decoder type 1.
        if(android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.N)
        {
            mPlaybackRateLayout.setVisibility(View.GONE);
        }
        else {
            mPlaybackRateLayout.setVisibility(View.VISIBLE);
        }

        // Each of these registrations has a matching removal in close.
        mObserver = new MCObserver();
        NotificationCenter.defaultCenter().addObserver("onABRepeatModeChanged", mObserver);
        NotificationCenter.defaultCenter().addObserver("onABRepeatStartPositionChanged", mObserver);
        NotificationCenter.defaultCenter().addObserver("onABRepeatEndPositionChanged", mObserver);
        NotificationCenter.defaultCenter().addObserver("onShuffleChanged", mObserver);
        NotificationCenter.defaultCenter().addObserver("onRepeatChanged", mObserver);
        NotificationCenter.defaultCenter().addObserver("onScreenRotationChanged", mObserver);

        View.OnClickListener onMenuClickListener = new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Shared by the menu rows and the settings button. Six ids go to
                // mOnMenuClickListener, and the playlist row toggles the playlist view here. After
                // any handled click the menu closes. With no mOnMenuClickListener set, clicks do
                // nothing, including the playlist row.
                if(mOnMenuClickListener == null) return;

                if(v.getId() == R.id.btn_setting
                        || v.getId() == R.id.btn_menu_decoder_type
                        || v.getId() == R.id.btn_menu_repeat
                        || v.getId() == R.id.btn_dts_headphone_x
                        || v.getId() == R.id.btn_menu_popup_play
                        || v.getId() == R.id.btn_menu_drill_mode)
                {
                    mOnMenuClickListener.onClick(v);
                }
                else if(v.getId() == R.id.btn_menu_play_list)
                {
                    if(mPlayListView != null) {
                        if(mPlayListView.getVisibility() == GONE) {
                            mPlayListView.setVisibility(VISIBLE);
                            // The playlist is handed over each time the view opens, so it shows
                            // the player's current list.
                            mPlayListView.setMediaPlayerPlayList(getMediaPlayerControl().getMediaPlayerPlayList());
                            NLog.i(TAG, "playListView visible");
                        }
                        else {
                            hidePlayList();
                            NLog.i(TAG, "playListView gone");
                        }
                    }
                    else {
                        NLog.i(TAG, "playListView is null");
                    }
                }
                hideMenuLayout();
            }
        };

        mSwitchLyrics.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                // As with the shuffle switch, programmatic setChecked calls in setMediaPlayer,
                // onInfo and the menu handler also reach setShowLyrics.
                getMediaPlayerControl().setShowLyrics(b);
            }
        });

        // Looked up here, after onMenuClickListener exists. The menu button's handler reads this
        // field only at click time.
        mBtnMenuPopupPlay = findViewById(R.id.btn_menu_popup_play);
        if(mBtnMenuPopupPlay != null)
            mBtnMenuPopupPlay.setOnClickListener(onMenuClickListener);

        if(mBtnSetting != null)
            mBtnSetting.setOnClickListener(onMenuClickListener);

        mBtnMenuDecoderType.setOnClickListener(onMenuClickListener);
        mBtnMenuRepeat.setOnClickListener(onMenuClickListener);
        mBtnMenuPlayList.setOnClickListener(onMenuClickListener);
        mBtnHeadphoneX.setOnClickListener(onMenuClickListener);
        mBtnMenuDrillMode.setOnClickListener(onMenuClickListener);

        View.OnClickListener onClickListener = new OnClickListener() {
            @Override
            public void onClick(View view) {

                // Shared handler for the transport, lock and rate buttons, dispatched by view id.
                // After each click it posts onUpdateHideUITime.
                if (view.getId() == (R.id.btn_screen_lock)) {
                    if (isLockUI())
                        unlockUI();
                    else
                        lockUI();
                }
                else if (view.getId() == (R.id.btn_prev_file)) {
                    NLog.i(TAG, "btn_prev_file : " +getMediaPlayerControl().getCurrentPosition());
                    // Within the first 5000 ms, previous goes to the previous file; later it
                    // restarts the current item and redraws the bar at once instead of waiting for
                    // a tick. For example, at 3200 ms the previous file plays, while at 12000 ms
                    // playback seeks to 0.
                    if(getMediaPlayerControl().getCurrentPosition() < 5 * 1000) {
                        getMediaPlayerControl().playPrevFile();
                    }
                    else {
                        getMediaPlayerControl().seekTo(0);
                        setCurrentTime(0);
                    }
                }
                else if (view.getId() == (R.id.btn_backward)) {
                    // A single step for key or click input. Held touches go through the repeating
                    // seek timer instead.
                    getMediaPlayerControl().doBackward();
                }
                else if (view.getId() == (R.id.btn_play)) {
                    if (!getMediaPlayerControl().isPlaying()) {
                        getMediaPlayerControl().start();
                    } else {
                        getMediaPlayerControl().pause();
                    }
                }
                else if (view.getId() == (R.id.btn_forward)) {
                    getMediaPlayerControl().doForward();
                }
                else if(view.getId() == (R.id.btn_next_file)) {
                    getMediaPlayerControl().playNextFile();
                }
                else if(view.getId() == (R.id.btn_change_scale_mode)){
                    getMediaPlayerControl().toggleScreen();
                }
                else if (view.getId() == (R.id.btn_unlock)) {
                   unlockUI();
                }
                else if(view.getId() == (R.id.btn_playback_rate_minus)) {
                    playbackRateDown();
                }
                else if(view.getId() == (R.id.btn_playback_rate_plus)) {
                    playbackRateUp();
                }
                NotificationCenter.defaultCenter().postNotification("onUpdateHideUITime",null);
            }
        };

        if(mBtnScreenLock != null)
            mBtnScreenLock.setOnClickListener(onClickListener);

        mBtnPrevFile.setOnClickListener(onClickListener);

        mBtnPlay.setOnClickListener(onClickListener);

        mBtnBackward.setOnClickListener(onClickListener);
        mBtnForward.setOnClickListener(onClickListener);

        // These replace the click listeners set on the rate buttons earlier, since a view keeps
        // one click listener.
        mBtnPlaybackRateMinus.setOnClickListener(onClickListener);
        mBtnPlaybackRatePlus.setOnClickListener(onClickListener);

        mBtnNextFile.setOnClickListener(onClickListener);
        mBtnChangeScaleMode.setOnClickListener(onClickListener);
        mBtnUnlock.setOnClickListener(onClickListener);
        // The adapter reads devices live from the UPnP control or mDeviceList, not from its own
        // array.
        mAdapter = new UPnPAdpater(getContext());
        mUPnPListView.setAdapter(mAdapter);


        setEnabled(false);
        // On a TV below Android O, the play button takes initial focus and popup play is hidden.
        if(Util.is_gtv_device_type_tv(getContext()) && Build.VERSION.SDK_INT < Build.VERSION_CODES.O){
            mBtnPlay.requestFocus();
            mBtnMenuPopupPlay.setVisibility(View.GONE);
        }

        // Records the last focused descendant so that show() can restore it.
        setOnFocusListener(this, new View.OnFocusChangeListener(){

            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                if(hasFocus)
                {
                    mLastFocusChildView = view;
                }
            }
        });

        // Applies the notch inset once at start without checking orientation; onSizeChanged
        // recomputes it per orientation afterwards. The params are edited in place, so
        // requestLayout is enough to apply them.
        if(NotchHelper.hasNotchInScreen(getContext()) == true)
        {
            int[] notchSize = NotchHelper.getNotchSize(getContext());
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)mLeftSettingLayout.getLayoutParams();
            params.leftMargin = notchSize[1];
            mLeftSettingLayout.requestLayout();

            params = (RelativeLayout.LayoutParams)mPlaybackRateLayout.getLayoutParams();
            params.rightMargin = notchSize[1];
            mPlaybackRateLayout.requestLayout();

            NLog.i(TAG, "notchSize : " + notchSize);
        }
    }

    /**
     * Depth-first walk that sets the listener on every descendant, groups included. Any focus
     * listener a child already had is replaced.
     */
    private void setOnFocusListener(ViewGroup container, View.OnFocusChangeListener listener)
    {
        int childCount = container.getChildCount();
        for(int i = 0; i < childCount; i++)
        {
            View child = container.getChildAt(i);
            if(child instanceof ViewGroup) {
                child.setOnFocusChangeListener(listener);
                setOnFocusListener((ViewGroup) child, listener);
            }
            else {
                child.setOnFocusChangeListener(listener);
            }
        }
    }

    /**
     * Raises the rate by 0.1, rounds to one decimal, caps at 4.0, applies the result and returns
     * it. Adding 0.05 before truncating makes the int cast round to nearest, so a stored 1.0999999
     * becomes 1.1, not 1.0. From 1.0: 1.15 times 10 is 11.5, cast to 11, giving 1.1.
     */
    private double playbackRateUp() {
        double rate = getMediaPlayerControl().getPlaybackRate();
        rate += 0.1;
        rate += 0.05;
        rate = ((int) (rate * 10)) / 10.0;
        if (rate > 4.0)
            rate = 4.0;

        getMediaPlayerControl().setPlaybackRate(rate);
        NotificationCenter.defaultCenter().postNotification("onUpdateHideUITime", null);
        return rate;
    }

    /**
     * Lowers the rate by 0.1 with the same rounding and a floor of 0.1. For 1.0: 0.95 times 10 is
     * 9.5, truncated to 9, giving 0.9. From 0.1 the result is 0.05, which truncates to 0.0 and is
     * raised back to the floor.
     */
    private double playbackRateDown() {
        double rate = getMediaPlayerControl().getPlaybackRate();
        rate -= 0.1;
        rate += 0.05;
        rate = ((int) (rate * 10)) / 10.0;
        if (rate < 0.1f)
            rate = 0.1f;

        getMediaPlayerControl().setPlaybackRate(rate);
        NotificationCenter.defaultCenter().postNotification("onUpdateHideUITime", null);
        return rate;
    }
    /**
     * Non-null only while a forward or backward hold is repeating. beginSeek uses it to ignore a
     * second start.
     */
    private Timer mSeekingTimer;

    /**
     * Starts repeating doForward or doBackward every 200 ms, with the first step at once. Timer
     * tasks run on their own thread, so each step is posted to the handler thread. Nothing starts
     * for a non-positive duration, a disabled controller, or while another seek hold is running.
     */
    private void beginSeek(final boolean isForward)
    {
        if (mSeekingTimer != null) {
            return;
        }
        boolean controlEnabled = false;
        if (getMediaPlayerControl().getDuration() > 0)
            controlEnabled = true;
        if (controlEnabled && this.isEnabled()) {
            mSeekingTimer = new Timer();
            mSeekingTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    mTimerHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            if(isForward)
                                getMediaPlayerControl().doForward();
                            else
                                getMediaPlayerControl().doBackward();

                            NotificationCenter.defaultCenter().postNotification("onUpdateHideUITime",null);
                        }
                    });
                }
            }, 0, 200);
        }
    }

    private void endSeek()
    {
        // Does nothing when no hold is running. Cancelling stops further ticks, but a step already
        // posted to the handler may still run.
        if (mSeekingTimer != null) {
            mSeekingTimer.purge();
            mSeekingTimer.cancel();
            mSeekingTimer = null;
        }
    }

    /**
     * Public hold-to-repeat rate change with the same guards as beginSeek. It steps through
     * playbackRateUp or playbackRateDown every 200 ms until endPlaybackRate.
     */
    public void beginPlaybackRate(final boolean isUp) {
        if (mPlaybackRateTimer != null) {
            return;
        }
        boolean controlEnabled = false;
        if (getMediaPlayerControl().getDuration() > 0)
            controlEnabled = true;
        if (controlEnabled && this.isEnabled()) {
            mPlaybackRateTimer = new Timer();
            mPlaybackRateTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    mTimerHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            if(isUp)
                                playbackRateUp();
                            else
                                playbackRateDown();
                        }
                    });
                }
            }, 0, 200);
        }
    }

    public void endPlaybackRate()
    {
        if (mPlaybackRateTimer != null) {
            mPlaybackRateTimer.purge();
            mPlaybackRateTimer.cancel();
            mPlaybackRateTimer = null;
        }
    }

    /**
     * Entry points for external hold controls. Forward and backward share one timer, so a backward
     * begin during a forward hold is ignored until endForward or endBackward.
     */
    public void beginForward()
    {
        beginSeek(true);
    }
    public void endForward()
    {
        endSeek();
    }

    public void beginBackward()
    {
        beginSeek(false);
    }
    public void endBackward()
    {
        endSeek();
    }

    private void seek(double seekTime) {
        if (getMediaPlayerControl().getDuration() > 5) {
            seekTime = Math.min(seekTime, getMediaPlayerControl().getDuration() - 5);
        }

        getMediaPlayerControl().seekTo(seekTime);
    }

    private void seek(double seekTime, double playbackRate, double volume) {
        if (getMediaPlayerControl().getDuration() > 5) {
            seekTime = Math.min(seekTime, getMediaPlayerControl().getDuration() - 5);
        }

        getMediaPlayerControl().seekTo(seekTime, playbackRate, volume);
    }

    @Override
    public void beginPreview()
    {
        // Called when a seek bar drag starts. It remembers whether the player was playing,
        // suspends it if so, then enters preview mode.
        mIsPlaying = getMediaPlayerControl().isPlaying();
        if (mIsPlaying)
            getMediaPlayerControl().suspendPause();

        getMediaPlayerControl().beginPreview();
    }

    @Override
    public void endPreview()
    {
        // Resumes only a player that beginPreview suspended, then clears the flag, so a player
        // that was already paused stays paused after the drag.
        if (mIsPlaying) {
            getMediaPlayerControl().suspendResume();
            mIsPlaying = false;
        }
        getMediaPlayerControl().endPreview();
    }

    @Override
    public void onResume() {
    }

    @Override
    public void onPause() {
    }

    @Override
    public View getBtnUnlock() {
        return mBtnUnlock;
    }

    @Override
    public void setStatusBarMode(int type)
    {
    }

    public void setOnUPnPListener(OnUPnPListener onUPnPListener)
    {
        mOnUPnPListener = onUPnPListener;
    }

    @Override
    public void setABRepeatControl(ABRepeatControl abRepeatControl)
    {
        // If the control is already in A-B mode, the button row is rebuilt at once instead of
        // waiting for a mode notification.
        super.setABRepeatControl(abRepeatControl);
        if(abRepeatControl != null && abRepeatControl.isABRepeatMode() == true)
        {
            showABRepeatUI();
        }
    }

    /**
     * Position polling timer, non-null only between startTimer and stopTimer.
     */
    private Timer mTimer;

    protected void startTimer()
    {
        // Restarts polling. Every 100 ms the timer thread drops any refresh still pending and
        // posts a fresh one, so at most one refresh waits in the handler queue even if the UI
        // thread falls behind.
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

    protected void stopTimer()
    {
        if (mTimer != null) {
            mTimer.purge();
            mTimer.cancel();
            mTimer = null;
            // Also removes a refresh already queued in the handler.
            mTimerHandler.removeCallbacks(mTimerRunnable);
        }
    }

    private Runnable mTimerRunnable = new Runnable() {
        @Override
        public void run() {
            // One refresh: controls and play state first, then both seek bars and labels from the
            // player position.
            updateControlls();
            setCurrentTime(getMediaPlayerControl().getCurrentPosition());
        }
    };
    /**
     * Created with the view, so posted work runs on the thread that constructed the controller and
     * owns its views.
     */
    private Handler mTimerHandler = new Handler();
    /**
     * Set while the user drags the main seek bar. Read by setCurrentTime and isPossibleHideUI.
     */
    private boolean mIsSeekBarTracking = false;
    private View mLastFocusChildView = null;
    /**
     * Timer for beginPlaybackRate, separate from the rate buttons' own per-listener timers.
     */
    private Timer mPlaybackRateTimer;

    /**
     * Formats milliseconds as mm:ss, or as hh:mm:ss from one hour up. Fractions are truncated, and
     * negative input gets a minus. For example, -75500 gives -01:15 and 3725000 gives 01:02:05.
     */
    private String timeToString(double time) {
        double milis = Math.abs(time);
        double seconds = (milis / 1000);
        int min = (int) (seconds / 60);
        int hour = min / 60;

        min = min % 60;
        seconds %= 60;

        String sign = "";
        if (time < 0){
            sign = "-";
        }

        if (hour > 0)
            return String.format("%s%02d:%02d:%02d", sign, hour, min, (int) seconds);
        else
            return String.format("%s%02d:%02d", sign, min, (int) seconds);
    }

    /**
     * Creates a fresh RepeatBtnLayout, adds it to the row and wires its start, end and add buttons
     * to the listeners built in init. The start button shows selected when point A is not 0. The
     * end button shows selected when B differs from the duration, and then the secondary progress
     * marks B; otherwise the secondary progress fills the bar.
     */
    private void showABRepeatUI()
    {
        if(mABRepeatBtnLayout !=null)
        {
            mABRepeatBtnLayout.setVisibility(View.VISIBLE);
        }
        RepeatBtnLayout repeatBtnLayout = new RepeatBtnLayout(getContext());
        mBtnABRepeatStart = repeatBtnLayout.getBtnStart();
        mBtnABRepeatEnd = repeatBtnLayout.getBtnEnd();
        mBtnABRepeatAdd = repeatBtnLayout.getBtnAdd();
        mABRepeatBtnLayout.addView(repeatBtnLayout);

        mBtnABRepeatStart.setOnClickListener(mOnABRepeatStartClickListener);
        mBtnABRepeatEnd.setOnClickListener(mOnABRepeatEndClickListener);
        mBtnABRepeatAdd.setOnClickListener(mOnABRepeatAddClickListener);

        if(mOnRepeatListener != null)
            mOnRepeatListener.onRepeatModeInit();

        if(getABRepeatControl() != null) {
            String startText = Util.timeToString(getABRepeatControl().getABRepeatStartPosition());
            String endText = Util.timeToString(getABRepeatControl().getABRepeatEndPosition());
            if (mBtnABRepeatStart != null && mBtnABRepeatStart instanceof Button) {
                mBtnABRepeatStart.setText(startText);
                if (getABRepeatControl().getABRepeatStartPosition() == 0)
                    mBtnABRepeatStart.setSelected(false);
                else
                    mBtnABRepeatStart.setSelected(true);
            }
            if (mBtnABRepeatEnd != null && mBtnABRepeatEnd instanceof Button) {
                mBtnABRepeatEnd.setText(endText);
                if (getABRepeatControl().getABRepeatEndPosition() == getMediaPlayerControl().getDuration())
                    mBtnABRepeatEnd.setSelected(false);
                else {
                    mBtnABRepeatEnd.setSelected(true);
                    // For example, B at 90000 of 120000 gives secondary progress 750.
                    mSeekBar.setSecondaryProgress((int) (getABRepeatControl().getABRepeatEndPosition() / getMediaPlayerControl().getDuration() * mSeekBar.getMax() ));
                }
            }
        }

        if(mSeekBar!=null && (mBtnABRepeatEnd == null || !mBtnABRepeatEnd.isSelected())) mSeekBar.setSecondaryProgress(mSeekBar.getMax());
    }

    private void hideABRepeatUI()
    {
        // Tells mOnRepeatListener only if the row was visible, then empties the row so the next
        // showABRepeatUI builds a new layout. The seek bar's secondary marker is cleared.
        if(mABRepeatBtnLayout != null)
        {
            if(mABRepeatBtnLayout.getVisibility() != View.GONE && mOnRepeatListener != null)
                mOnRepeatListener.onRepeatModeRelease();

            mABRepeatBtnLayout.setVisibility(View.GONE);
            mABRepeatBtnLayout.removeAllViews();
        }

        if (mBtnABRepeatStart != null) mBtnABRepeatStart.setSelected(false);
        if (mBtnABRepeatEnd != null) mBtnABRepeatEnd.setSelected(false);
        if(mSeekBar!=null) mSeekBar.setSecondaryProgress(0);
    }

    private void startABRepeatMode(double startTime)
    {
        // Stores point A when a control is set, then notifies mOnRepeatListener either way.
        if(getABRepeatControl() != null)
        {
            getABRepeatControl().setABRepeatStartPosition(startTime);
        }

        if(mOnRepeatListener != null)
            mOnRepeatListener.onSetRepeatStart();
    }
    private void setEndABRepeatPosition(double endTime)
    {
        // Stores point B and marks it as secondary progress. For example, B at 60000 of 240000
        // gives 250 of 1000.
        if(getABRepeatControl() != null) {
            getABRepeatControl().setABRepeatEndPostion(endTime);
        }
        if(mSeekBar != null)
        {
            mSeekBar.setSecondaryProgress((int) (endTime / getMediaPlayerControl().getDuration() * mSeekBar.getMax()));
        }

        if(mOnRepeatListener != null)
            mOnRepeatListener.onSetRepeatEnd();
    }

    private void hidePlayList()
    {
        // On a TV, focus goes back to the menu button after the list is hidden.
        mPlayListView.setVisibility(View.GONE);
        if(Util.is_gtv_device_type_tv(getContext())){
            mBtnMenu.requestFocus();
        }
    }

    private void showMenuLayout()
    {
        // Fades the menu in over 200 ms and shows the underlay that closes it on an outside tap.
        mMenuLayout.setVisibility(View.VISIBLE);
        AlphaAnimation outAnimation = new AlphaAnimation(0.0f, 1.0f);

        outAnimation.setDuration(200);
        mMenuLayout.startAnimation(outAnimation);
        mBtnMenu.requestFocus();
        mMenuUnderLayout.setVisibility(View.VISIBLE);
    }

    private void hideMenuLayout()
    {
        // Returns early when already hidden, so the fade-out is not replayed. Restores the menu
        // button's down-focus target that was changed when the menu opened.
        if(mMenuLayout.getVisibility() == View.GONE) return;
        mMenuLayout.setVisibility(View.GONE);
        AlphaAnimation outAnimation = new AlphaAnimation(1.0f, 0.0f);

        outAnimation.setDuration(200);
        mMenuLayout.startAnimation(outAnimation);
        mMenuUnderLayout.setVisibility(View.GONE);
        mBtnMenu.setNextFocusDownId(R.id.btn_playback_rate_plus);
        if(Util.is_gtv_device_type_tv(getContext())) {
            mBtnMenu.requestFocus();
        }
    }

    /**
     * Adapter over a live device list that stores no items of its own. It reads the UPnP control's
     * list when one is set and mDeviceList otherwise.
     */
    private class UPnPAdpater extends ArrayAdapter<IDevice>
    {
        public UPnPAdpater(Context context)
        {
            super(context, android.R.layout.simple_list_item_1);
        }

        // one extra row for this device, shown first
        public int getCount() {
            // Counts the same list that getItem reads, so row positions and lookups stay
            // consistent.
            int count = 0;
            if(getUPnPControl() != null)
                count = getUPnPControl().getDeviceList().size();
            else
                count = mDeviceList.size();

            return count + 1;
        }

        /**
         * Indexes the device list directly, without the row offset; callers subtract one from the
         * row position first.
         */
        public IDevice getItem(int position) {
            IDevice item;
            if(getUPnPControl() != null)
                item = getUPnPControl().getDeviceList().get(position);
            else
                item = mDeviceList.get(position);

            return item;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            TextView textView;
            if (convertView != null) {
                textView = (TextView) convertView;
            } else {
                textView = new TextView(getContext());
                textView.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, AbsListView.LayoutParams.WRAP_CONTENT));
            }

            int v_padding = Util.dpToPixel(getContext(), 7);
            int h_padding = Util.dpToPixel(getContext(), 7);
            textView.setPadding(h_padding, v_padding, h_padding, v_padding);

            if (position == 0)
            {
                textView.setText(Build.MODEL);

                if (Build.MODEL.equals(getMediaPlayerControl().getDecoderName()))
                    textView.setTextColor(getContext().getResources().getColor(R.color.menu_text_color));
                else
                    textView.setTextColor(getContext().getResources().getColor(android.R.color.darker_gray));
            }
            else
            {
                IDevice item = getItem(position-1);

                String device = item.getFriendlyName();
                String curDevice = getMediaPlayerControl().getDecoderName();
                textView.setText(item.getFriendlyName());

                if (curDevice.equalsIgnoreCase(device))
                    textView.setTextColor(getContext().getResources().getColor(R.color.menu_text_color));
                else
                    textView.setTextColor(getContext().getResources().getColor(android.R.color.darker_gray));
            }

            return textView;
        }
    }

    private void updateUPnPButton()
    {
        // Shows the cast button and sizes its list when there are devices, and hides both when
        // there are none. Devices come from the UPnP control when one is set, otherwise from
        // mDeviceList.
        NLog.i(TAG, "updateUPnPButton START");
        if(getUPnPControl() != null) {
            NLog.i(TAG, "updateUPnPButton : " + getUPnPControl().getDeviceList().size());
            if(getUPnPControl().getDeviceList().size() == 0) {
                hideUPnPListLayout();
                if(mBtnUPnP!=null)
                    mBtnUPnP.setVisibility(GONE);
            }
            else {
                int iWidth = 0;
                int iHeight = 0;
                int iCount = mAdapter.getCount();
                // size the list to its widest row and at most five rows high
                for( int i = 0; i < iCount; i++) {
                    View item = mAdapter.getView(i, null, mUPnPListLayout);
                    // measure(0, 0) passes UNSPECIFIED specs, so each row reports its natural
                    // size.
                    item.measure(0,0);

                    int width = item.getMeasuredWidth();
                    if(width > iWidth)
                        iWidth = width;
                    int height = item.getMeasuredHeight();
                    if(i < 5) {
                        iHeight += height;
                    }
                }

                // Width is the widest row plus 20 percent, but not below the list's minimum width,
                // which is only read on Jelly Bean and later. For example, a widest row of 250 px
                // and seven 40 px rows give a 300 px by 200 px list.
                mUPnPListView.getLayoutParams().width = (int)(iWidth * 1.2);
                if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN) {
                    if (mUPnPListView.getMinimumWidth() > mUPnPListView.getLayoutParams().width) {
                        mUPnPListView.getLayoutParams().width = mUPnPListView.getMinimumWidth();
                    }
                }
                mUPnPListView.getLayoutParams().height = iHeight;
                mAdapter.notifyDataSetChanged();
                mAdapter.notifyDataSetInvalidated();

                if(mBtnUPnP!=null)
                    mBtnUPnP.setVisibility(VISIBLE);

                if(mUPnPListView != null)
                {
                    mUPnPListView.setVisibility(VISIBLE);
                }

                mAdapter.notifyDataSetChanged();
            }

        }
        else if(mDeviceList.size() == 0)
        {
            if(mBtnUPnP!=null)
                mBtnUPnP.setVisibility(GONE);
            hideUPnPListLayout();
        } else {
            // The adapter's rows read the player's decoder name, so sizing is skipped while no
            // player is attached.
            if(getMediaPlayerControl() == null) return;

            int iWidth = 0;
            int iHeight = 0;
            int iCount = mAdapter.getCount();
            for( int i = 0; i < iCount; i++) {
                View item = mAdapter.getView(i, null, mUPnPListLayout);
                item.measure(0,0);

                int width = item.getMeasuredWidth();
                if(width > iWidth)
                    iWidth = width;
                int height = item.getMeasuredHeight();
                if(i < 5) {
                    iHeight += height;
                }
            }

            mUPnPListView.getLayoutParams().width = (int)(iWidth * 1.2);
            if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN) {
                if (mUPnPListView.getMinimumWidth() > mUPnPListView.getLayoutParams().width) {
                    mUPnPListView.getLayoutParams().width = mUPnPListView.getMinimumWidth();
                }
            }
            mUPnPListView.getLayoutParams().height = iHeight;
            mAdapter.notifyDataSetChanged();
            mAdapter.notifyDataSetInvalidated();

            if(mBtnUPnP!=null)
                mBtnUPnP.setVisibility(VISIBLE);

            if(mUPnPListView != null)
            {
                mUPnPListView.setVisibility(VISIBLE);
            }

            mAdapter.notifyDataSetChanged();
        }
        NLog.i(TAG, "updateUPnPButton END");
    }

    private void showUPnPListLayout()
    {
        // Fades the list in and shows the underlay so a tap outside closes it.
        mUPnPListLayout.setVisibility(View.VISIBLE);
        AlphaAnimation outAnimation = new AlphaAnimation(0.0f, 1.0f);

        outAnimation.setDuration(200);
        mUPnPListLayout.startAnimation(outAnimation);
        mMenuUnderLayout.setVisibility(View.VISIBLE);
    }

    private void hideUPnPListLayout()
    {
        // Same early return and fade-out as hideMenuLayout. The underlay is hidden here too,
        // whichever overlay it was serving.
        if(mUPnPListLayout.getVisibility() == View.GONE) return;
        mUPnPListLayout.setVisibility(View.GONE);
        AlphaAnimation outAnimation = new AlphaAnimation(1.0f, 0.0f);

        outAnimation.setDuration(200);
        mUPnPListLayout.startAnimation(outAnimation);
        mMenuUnderLayout.setVisibility(View.GONE);
    }

    /**
     * Receives NotificationCenter posts as a map with notificationName and userInfo entries and
     * routes them by name, ignoring case.
     */
    private class MCObserver implements Observer
    {
        public void update(Observable observable, Object data) {
            NLog.i(TAG, "update");
            HashMap<String, Object> hashMap = (HashMap<String, Object>)data;

            String notificationName = (String)hashMap.get("notificationName");
            NLog.i(TAG, "update : " + notificationName);
            if(notificationName.equalsIgnoreCase("onShuffleChanged")==true){
                Boolean isChecked;
                NLog.e(TAG, "update : " + notificationName);
                if(getMediaPlayerControl() != null && getMediaPlayerControl().getMediaPlayerPlayList() != null)
                    isChecked = (Boolean) hashMap.get("userInfo");
            }
            else if(notificationName.equalsIgnoreCase("onRepeatChanged")==true){
                Boolean isChecked;
                NLog.e(TAG, "update : " + notificationName);
                if(getMediaPlayerControl() != null && getMediaPlayerControl().getMediaPlayerPlayList() != null)
                    isChecked = (Boolean) hashMap.get("userInfo");
            }
            else if(notificationName.equalsIgnoreCase("onABRepeatModeChanged") == true) {
                NLog.e(TAG, "update : " + notificationName);
                // userInfo carries the A-B mode. 2 hides the row and turns looping off, 1 shows
                // the row and turns looping on, and 3 only rebuilds the row.
                Integer state = (Integer) hashMap.get("userInfo");
                if (state == 2) {
                    hideABRepeatUI();
                    mABRepeatBtnLayout.setVisibility(View.GONE);
                    if (getMediaPlayerControl() != null) getMediaPlayerControl().setLooping(false);
                } else if (state == 1) {
                    showABRepeatUI();
                    mABRepeatBtnLayout.setVisibility(View.VISIBLE);
                    if (getMediaPlayerControl() != null) getMediaPlayerControl().setLooping(true);
                } else if (state == 3) {
                    showABRepeatUI();
                }
            }
            else if(notificationName.equalsIgnoreCase("onABRepeatStartPositionChanged") == true)
            {
                // Refreshes the start button after point A changes: selected unless A is 0, with A
                // as its text. The buttons must already exist from showABRepeatUI.
                if (getABRepeatControl().getABRepeatStartPosition() == 0)
                    mBtnABRepeatStart.setSelected(false);
                else
                    mBtnABRepeatStart.setSelected(true);

                mBtnABRepeatStart.setText(Util.timeToString(getABRepeatControl().getABRepeatStartPosition()));
                NotificationCenter.defaultCenter().postNotification("onUpdateHideUITime",null);
            }
            else if(notificationName.equalsIgnoreCase("onABRepeatEndPositionChanged") == true)
            {
                // The end button is unselected when B equals the duration and selected otherwise,
                // and its text shows B.
                if (getABRepeatControl().getABRepeatEndPosition() == getMediaPlayerControl().getDuration())
                    mBtnABRepeatEnd.setSelected(false);
                else
                    mBtnABRepeatEnd.setSelected(true);
                mBtnABRepeatEnd.setText(Util.timeToString(getABRepeatControl().getABRepeatEndPosition()));
                NotificationCenter.defaultCenter().postNotification("onUpdateHideUITime",null);
            }
            else if(notificationName.equalsIgnoreCase("onScreenRotationChanged") == true){
                // Same rule as init: a stored rotation of 0 or 3 unselects the rotate button, and
                // any other value selects it.
                if(mBtnRotate != null) {
                    if(DataManager.getInstance(getContext()).getScreenRotation() == 0 || DataManager.getInstance(getContext()).getScreenRotation() == 3)
                        mBtnRotate.setSelected(false);
                    else
                        mBtnRotate.setSelected(true);
                }
            }
        }
    }
}
