/*
 * Implements a player control overlay that inflates a layout, finds its child views by string tag,
 * and wires them to the player through getMediaPlayerControl and the A-B repeat control. Player
 * events arrive through onInfo, which starts or stops a 100 ms timer. That timer refreshes the
 * position text, the seek bars and the playlist buttons on the handler's thread. Shuffle, list
 * repeat, A-B repeat and rotation changes arrive as NotificationCenter posts, which MCObserver
 * handles. A one-second clock timer and a battery broadcast receiver feed the clock and battery
 * icons while system info is shown. onResume and onPause must pair the receiver registration, and
 * close removes the observers and stops both timers.
 */
package com.peldavo.nplayer.media.widget;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.peldavo.common.widget.IconTextView;
import com.peldavo.nplayer.data.DataManager;
import com.peldavo.nplayer.data.SettingManager;
import com.peldavo.nplayer.media.MediaPlayer;
import com.peldavo.nplayer.media.MediaPlayerItem;
import com.peldavo.nplayer.sdk.R;
import com.peldavo.nplayer.utils.NLog;
import com.peldavo.nplayer.utils.NotchHelper;
import com.peldavo.nplayer.utils.NotificationCenter;
import com.peldavo.nplayer.utils.OnTouchPressListener;
import com.peldavo.nplayer.utils.Util;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Observable;
import java.util.Observer;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Each view field is found with findViewWithTag, so a field stays null when the inflated layout
 * lacks that tag; the code checks for null before touching most of them.
 */
public class MediaController extends IMediaController {

    public final String TAG = "MediaController";

    /**
     * Its visibility and label are recomputed each time the open-menu button is clicked, from the
     * hardware decoder control and the player's decoder type.
     */
    private TextView                        mBtnMenuDecoderType;

    private View mTextClose;
    private TextView mTextFileName;
    /**
     * Popup menu whose visibility drives isShowPopupView, blocks auto-hide in isPossibleHideUI,
     * and is closed by the back key once the playlist is closed.
     */
    private View mMenuLayout;
    private View mBtnMenuClose;
    private View mBtnMenuSetting;
    private View mBtnMenuABRepeat;
    /**
     * Holds the playback-rate controls. Its right margin is shifted for a display notch, and its
     * visibility comes from DataManager in init and later from updateControlls.
     */
    private View mPlaybackLayout;
    private View mTopLayout;
    private View mRepeatLayout;
    /**
     * lockUI and unlockUI show one of these two layouts and hide the other, and isLockUI reports
     * whether this one is the visible one.
     */
    private View mLockUILayout;
    private View mUnlockUILayout;
    private View mBtnToggle;
    /**
     * Hidden whenever DataManager reports a screen rotation of 0, both in init and on each
     * onScreenRotationChanged post.
     */
    private View mBtnLockOrientation;

    public static final String ON_LOCK_MODE_CHANGED = "onLockModeChanged";

    /**
     * init passes these strings to findViewWithTag, so a custom layout must give a view exactly
     * this string as its tag for that view to be wired.
     */
    public static final String TAG_BTN_PLAY = "TAG_BTN_PLAY";
    public static final String TAG_TEXT_CUR_TIME = "TAG_TEXT_CUR_TIME";
    public static final String TAG_TEXT_PLAY_TIME = "TAG_TEXT_PLAY_TIME";
    public static final String TAG_TEXT_TOTAL_TIME = "TAG_TEXT_TOTAL_TIME";
    public static final String TAG_SEEK_BAR = "TAG_SEEK_BAR";
    public static final String TAG_TEXT_BATTERY_STATUS = "TAG_TEXT_BATTERY_STATUS";
    public static final String TAG_TEXT_TIME = "TAG_TEXT_TIME";
    public static final String TAG_BTN_FORWARD = "TAG_BTN_FORWARD";
    public static final String TAG_BTN_BACKWARD = "TAG_BTN_BACKWARD";
    public static final String TAG_BTN_PREV_FILE = "TAG_BTN_PREV_FILE";
    public static final String TAG_BTN_NEXT_FILE = "TAG_BTN_NEXT_FILE";
    public static final String TAG_BTN_SHUFFLE = "TAG_BTN_SHUFFLE";
    public static final String TAG_BTN_MEDIA_LIST_REPEAT = "TAG_BTN_MEDIA_LIST_REPEAT";
    public static final String TAG_BTN_PLAY_LIST = "TAG_BTN_PLAY_LIST";

    public static final String TAG_MEDIA_PLAYER_PLAY_LIST = "TAG_MEDIA_PLAYER_PLAY_LIST";

    public static final String TAG_IMAGE_BATTERY_STATUS = "TAG_IMAGE_BATTERY_STATUS";
    public static final String TAG_IMAGE_BATTERY_USB = "TAG_IMAGE_BATTERY_USB";
    public static final String TAG_LOCK_UI_SEEK_BAR = "TAG_LOCK_UI_SEEK_BAR";
    public static final String TAG_BTN_LOCK_UI = "TAG_BTN_LOCK_UI";
    public static final String TAG_BTN_UNLOCK = "TAG_BTN_UNLOCK";
    public static final String TAG_LOCK_UI_LAYOUT = "TAG_LOCK_UI_LAYOUT";
    public static final String TAG_UNLOCK_UI_LAYOUT = "TAG_UNLOCK_UI_LAYOUT";
    public static final String TAG_REPEAT_LAYOUT = "TAG_REPEAT_LAYOUT";
    public static final String TAG_BTN_REPEAT_START = "TAG_BTN_REPEAT_START";
    public static final String TAG_BTN_REPEAT_END = "TAG_BTN_REPEAT_END";

    public static final String TAG_BTN_PLAYBACKRATE_MINUS = "TAG_BTN_PLAYBACKRATE_MINUS";
    public static final String TAG_BTN_PLAYBACKRATE_PLUS = "TAG_BTN_PLAYBACKRATE_PLUS";
    public static final String TAG_TEXT_PLAYBACKRATE = "TAG_TEXT_PLAYBACKRATE";

    //Top Menu Tag
    public static final String TAG_BTN_MENU_AB_REPEAT = "TAG_BTN_MENU_AB_REPEAT";
    public static final String TAG_CHECKBOX_MENU_AB_REPEAT = "TAG_CHECKBOX_MENU_AB_REPEAT";
    public static final String TAG_BTN_MENU_SETTING = "TAG_BTN_MENU_SETTING";
    public static final String TAG_BTN_MENU_CLOSE= "TAG_BTN_MENU_CLOSE";
    public static final String TAG_MENU_LAYOUT = "TAG_MENU_LAYOUT";
    public static final String TAG_PLAYBACKRATE_LAYOUT = "TAG_PLAYBACKRATE_LAYOUT";
    public static final String TAG_TOP_BAR_LAYOUT = "TAG_TOP_BAR_LAYOUT";
    public static final String TAG_BTN_CLOSE = "TAG_BTN_CLOSE";
    public static final String TAG_TEXT_FILE_NAME = "TAG_TEXT_FILE_NAME";
    public static final String TAG_BTN_OPEN_MENU = "TAG_BTN_OPEN_MENU";
    public static final String TAG_BTN_MENU_PLAY = "TAG_BTN_MENU_PLAY";
    public static final String TAG_BTN_MENU_SCREEN = "TAG_BTN_MENU_SCREEN";
    public static final String TAG_LINEAR_LAYOUT1 = "2000";
    public static final String TAG_DECODER_TYPE_LAYOUT = "TAG_DECODER_TYPE_LAYOUT";
    public static final String TAG_BTN_MENU_DECODER_TYPE = "TAG_BTN_MENU_DECODER_TYPE";
    public static final String TAG_BTN_DECODER_TYPE = "TAG_BTN_DECODER_TYPE";


    public static final String TAG_DECODER_TYPE_HW = "TAG_DECODER_TYPE_HW";
    public static final String TAG_DECODER_TYPE_ANDROID = "TAG_DECODER_TYPE_ANDROID";
    public static final String TAG_DECODER_TYPE_SW = "TAG_DECODER_TYPE_SW";
    /**
     * This tag is a numeric string, so the layout must carry exactly this text as the view's tag.
     */
    public static final String TAG_BTN_LOCK_ORIENTATION = "3007";
    public static final String TAG_BTN_TOGGLE = "TAG_BTN_TOGGLE";
    public static final String TAG_BTN_MENU_DRILL_MODE = "TAG_BTN_MENU_DRILL_MODE";

    private TextView mTextCurTime;
    private TextView mTextPlayTime;
    private TextView mTextTotalTime;
    private TextView mTextTime;
    private TextView mTextPlaybackRate;
    private TextView mTextBatteryStatus;

    private ImageView                   mImageBattery;
    private ImageView                   mImageUSB;

    private View						mButtonPlay;
    private SeekBar						mSeekBar;
    private SeekBar                     mSeekBarLockUI;
    private MediaPlayerListView         mMediaPlayListView;

    /**
     * True from the start of a seek-bar drag until its end; while set, isPossibleHideUI returns
     * false so the controller stays on screen during the drag.
     */
    private boolean                     isSeekBarTracking = false;

    /**
     * -1 selects the default media_controller layout. The layoutId constructor overwrites it
     * before init runs, because field initializers run before the constructor body.
     */
    private int                         mLayoutId = -1;

    private OnShowSettingListener mOnShowSettingListener;
    /**
     * Receives the clicked view after this class has handled setting, menu-close, decoder-type,
     * menu-play or menu-screen clicks.
     */
    private View.OnClickListener mOnMenuClickListener;

    /**
     * Non-null only while the position timer runs. onInfo checks for null on buffering end to
     * decide whether it must refresh the time text itself.
     */
    private Timer mTimer;
    /**
     * Created in init on the thread that builds the view, so mTimerRunnable runs on that thread
     * and not on the Timer's background thread, as view updates require.
     */
    private Handler                     mTimerHandler;
    /**
     * Each tick first syncs the playlist buttons, then pushes the current position into the time
     * text and both seek bars. getMediaPlayerControl must be non-null for as long as the timer
     * runs.
     */
    private Runnable                    mTimerRunnable = new Runnable() {
        public void run() {
            updateMediaControllerButton();

            setCurrentTime(getMediaPlayerControl().getCurrentPosition());
        }
    };

    private View                        mBtnPlayList;
    private View                        mBtnRepeatStart;
    private View                        mBtnRepeatEnd;
    private View                        mDecoderTypeLayout;
    private View                        mBtnMediaListRepeat;
    private View                        mBtnShuffle;
    private View                        mBtnPrevFile;
    private View                        mBtnNextFile;
    private View                        mTextOpenMenu;
    private View                        mTextLockUI;
    private View                        mBtnForward;
    private View                        mBtnBackward;
    private View                        mBtnPlaybackRatePlus;
    private View                        mBtnPlaybackRateMinus;
    private View                        mBtnUnlock;
    private CheckBox                    mCheckBoxMenuABRepaet;

    /**
     * Clock timer; it is started only by showSystemInfo(true) and stopped by close or by the next
     * start.
     */
    private Timer                       mPrintTimer;
    private Handler                     mPrintTimerHandler;
    /**
     * Formats the wall-clock time as two-digit hours and minutes, for example 14:05, and does
     * nothing when the layout has no time view.
     */
    private Runnable                    mPrintTimerRunnable = new Runnable() {
        @Override
        public void run() {
            if (mTextTime != null) {
                SimpleDateFormat currentTimeFormat = new SimpleDateFormat("HH:mm");
                String curTime = currentTimeFormat.format(new Date());
                mTextTime.setText(curTime);
            }
        }
    };
    /**
     * Registered in onResume and unregistered in onPause. It updates only the battery and USB
     * icons from ACTION_BATTERY_CHANGED extras.
     */
    private BroadcastReceiver mBatteryInfoReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // While system info is hidden, broadcasts are dropped, so the icons keep whatever
            // state they had when they were hidden.
            if(!isShowSystemInfo) return;

            if(Intent.ACTION_BATTERY_CHANGED.equals(action)){
                String statusString = "Unknown";

                int plugged = intent.getIntExtra(BatteryManager.EXTRA_PLUGGED, 0);
                int level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, 0);
                // Scale defaults to 100 when the extra is missing. The percentage uses integer
                // division: level 45 with scale 100 gives 45, and level 3 with scale 5 gives 60.
                int scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, 100);
                int voltage = intent.getIntExtra(BatteryManager.EXTRA_VOLTAGE, 0);
                int temperature = intent.getIntExtra(BatteryManager.EXTRA_TEMPERATURE, 0);
                String temperatureString = tenthsToFixedString(temperature);
                String technology = intent.getStringExtra(BatteryManager.EXTRA_TECHNOLOGY);
                int health = intent.getIntExtra(BatteryManager.EXTRA_HEALTH, BatteryManager.BATTERY_HEALTH_UNKNOWN);

                // Battery summary text; it is built but not displayed
                String info = "";
                info += "Battery Voltage : "+voltage+" mV\n";
                info += "Battery Level : "+level+"\n";
                info += "Battery Scale : "+scale+"\n";
                info += String.format("Battery Charge Status: %d%% ", level * 100 / scale);

                // A charging battery is labelled (AC) only for the AC plug value; any other
                // non-zero plug value is labelled (USB).
                int status = intent.getIntExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_UNKNOWN);
                if (status == BatteryManager.BATTERY_STATUS_CHARGING) {
                    statusString = "Charging";
                    if (plugged > 0) {
                        statusString += " " + (plugged == BatteryManager.BATTERY_PLUGGED_AC ? "(AC)":"(USB)");
                    }
                } else if (status == BatteryManager.BATTERY_STATUS_DISCHARGING) {
                    statusString = "Discharging";
                } else if (status == BatteryManager.BATTERY_STATUS_NOT_CHARGING) {
                    statusString = "Not charging";
                } else if (status == BatteryManager.BATTERY_STATUS_FULL) {
                    statusString = "Full";
                }

                info += statusString + "\n";
                info += "Battery Temperature : "+ temperatureString + "\ufffd\ufffdC \n";
                info += "Battery technology : "+technology+"\n";
                info += "Battery PlugType : ";

                // The plug value drives the USB icon. AC, USB, or both together (the OR of the two
                // flags) show it, 0 hides it, and any other value leaves it unchanged.
                switch(plugged){
                    case BatteryManager.BATTERY_PLUGGED_AC:
                        if(mImageUSB != null) mImageUSB.setVisibility(View.VISIBLE);
                        info += "AC";
                        break;
                    case BatteryManager.BATTERY_PLUGGED_USB:
                        if(mImageUSB != null) mImageUSB.setVisibility(View.VISIBLE);
                        info += "USB";
                        break;
                    case BatteryManager.BATTERY_PLUGGED_AC | BatteryManager.BATTERY_PLUGGED_USB:
                        if(mImageUSB != null) mImageUSB.setVisibility(View.VISIBLE);
                        info += "AC and USB";
                        break;
                    case 0:
                        if(mImageUSB != null) mImageUSB.setVisibility(View.GONE);
                        info += "Unplugged";
                        break;
                    default:
                        info += "Unknown";
                        break;
                }
                info += "\n";

                info += "Battery Health : ";
                switch(health){
                    case BatteryManager.BATTERY_HEALTH_DEAD :
                        info += "Dead";
                        break;
                    case BatteryManager.BATTERY_HEALTH_GOOD :
                        info += "Good";
                        break;
                    case BatteryManager.BATTERY_HEALTH_OVERHEAT :
                        info += "OverHeat";
                        break;
                    case BatteryManager.BATTERY_HEALTH_OVER_VOLTAGE:
                        info += "Over voltage";
                        break;
                    case BatteryManager.BATTERY_HEALTH_UNSPECIFIED_FAILURE:
                        info += "Unknown error";
                        break;
                    default :
                        info += "Unknown";
                        break;
                }
                info += "\n";

                // The bands test the raw level, not the level/scale percentage. Levels 91 and up
                // pick icon_battery04, 66 to 90 pick icon_battery03, 41 to 65 pick icon_battery02,
                // 11 to 40 pick icon_battery01, and 10 or below pick icon_battery. For example,
                // level 66 picks icon_battery03.
                if (level > 90) {
                    if(mImageBattery != null)
                        mImageBattery.setImageResource(R.drawable.icon_battery04);
                } else if (level > 65) {
                    if(mImageBattery != null)
                        mImageBattery.setImageResource(R.drawable.icon_battery03);
                } else if (level > 40) {
                    if(mImageBattery != null)
                        mImageBattery.setImageResource(R.drawable.icon_battery02);
                } else if (level > 10) {
                    if(mImageBattery != null)
                        mImageBattery.setImageResource(R.drawable.icon_battery01);
                } else {
                    if(mImageBattery != null)
                        mImageBattery.setImageResource(R.drawable.icon_battery);
                }
            }
        }

        // Splits a value in tenths into whole and tenth digits. The battery temperature extra is
        // in tenths of a degree Celsius, so 253 gives tens 25 and remainder 3, hence "25.3".
        private final String tenthsToFixedString(int x) {
            int tens = x / 10;
            return Integer.toString(tens) + "." + (x - 10 * tens);
        }
    };

    /**
     * Called when the menu's setting button is clicked, after the menu has been hidden and before
     * the generic menu click listener runs.
     */
    public static interface OnShowSettingListener {
        void onShow();
    }

    private MCObserver                  mObserver;
    /**
     * Registered in init under four notification names and removed in close. update expects data
     * to be a HashMap that holds the name under "notificationName" and the payload under
     * "userInfo".
     */
    private class MCObserver implements Observer {

        @Override
        public void update(Observable observable, Object data) {
            Log.i(TAG, "update");
            HashMap<String, Object> dic = (HashMap<String, Object>)data;
            String notificationName = (String) dic.get("notificationName");

            Log.i(TAG, "update : " + notificationName);

            // Names are matched ignoring case. A name outside the four handled here is ignored.
            if(notificationName.equalsIgnoreCase("onShuffleChanged")){
                Log.e(TAG, "update : " + notificationName);
                // Applied only when a player control with a playlist exists; the userInfo payload
                // must then be a Boolean.
                if(getMediaPlayerControl() != null && getMediaPlayerControl().getMediaPlayerPlayList() != null) {

                    Boolean shuffle = (Boolean) dic.get("userInfo");

                    setShuffle(shuffle);
                }
            }else if(notificationName.equalsIgnoreCase("onRepeatChanged")){
                if(getMediaPlayerControl() != null && getMediaPlayerControl().getMediaPlayerPlayList() != null) {
                    Boolean repeat = (Boolean) dic.get("userInfo");
                    Log.e(TAG, "update : " + notificationName + " " + repeat);
                    setMediaListRepeat(repeat);
                }
            } else if(notificationName.equalsIgnoreCase("onABRepeatModeChanged")){
                Log.e(TAG, "update : " + notificationName);
                // Only the OPEN and CLOSE values act. Unlike setRepeatMode, this branch leaves the
                // repeat control's mode as it is and updates only the repeat UI and the looping
                // flag.
                Integer abRepeatMode = (Integer) dic.get("userInfo");
                if(abRepeatMode == MediaPlayer.REPEAT_MODE_CLOSE){
                    hideRepeatUI();
                    if(getMediaPlayerControl() != null) {
                        getMediaPlayerControl().setLooping(false);
                    }
                }else if(abRepeatMode == MediaPlayer.REPEAT_MODE_OPEN){
                    showRepeatUI();
                    if(getMediaPlayerControl() != null) {
                        getMediaPlayerControl().setLooping(true);
                    }
                }
            } else if(notificationName.equalsIgnoreCase("onScreenRotationChanged")){
                // The payload is not read here; the rotation is reread from DataManager, using the
                // same rule as init.
                if(mBtnLockOrientation != null){
                    if(DataManager.getInstance(getContext()).getScreenRotation() == 0){
                        mBtnLockOrientation.setVisibility(GONE);
                    }else{
                        mBtnLockOrientation.setVisibility(VISIBLE);
                    }
                }
            }
        }
    }

    /**
     * Set only by showSystemInfo; the battery receiver returns early while it is false.
     */
    private boolean isShowSystemInfo = false;
    /**
     * Every constructor ends in init, which inflates the layout, looks up the views and attaches
     * all listeners.
     */
    public MediaController(Context context) {
        super(context);
        init();
    }

    /**
     * The layout id must be stored before init, because init reads mLayoutId to choose what to
     * inflate.
     */
    public MediaController(Context context, int layoutId) {
        super(context);
        mLayoutId = layoutId;
        init();
    }

    public MediaController(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    /**
     * The bridge to mOnRepeatListener is installed only if that listener is already set when this
     * runs, so the repeat listener has to be set first. The inner null checks cover the listener
     * being cleared afterwards.
     */
    @Override
    public void setABRepeatControl(ABRepeatControl control) {
        super.setABRepeatControl(control);

        if(mOnRepeatListener != null) {
            control.setOnABRepeatListener(new MediaPlayer.OnABRepeatListener() {
                @Override
                public void onSetABRepeatStart(MediaPlayer mp) {
                    if(mOnRepeatListener != null)
                        mOnRepeatListener.onSetRepeatStart();
                }

                @Override
                public void onSetABRepeatEnd(MediaPlayer mp) {
                    if(mOnRepeatListener != null)
                        mOnRepeatListener.onSetRepeatEnd();
                }

                @Override
                public void onABRepeatStart(MediaPlayer mp) {
                    if(mOnRepeatListener != null)
                        mOnRepeatListener.onRepeatStart();
                }

                @Override
                public void onABRepeatEnd(MediaPlayer mp) {
                    if(mOnRepeatListener != null)
                        mOnRepeatListener.onRepeatEnd();
                }
            });
        }
    }

    @Override
    public void setOnCloseListener(OnCloseListener listener) {
        this.mOnCloseListener = listener;
    }

    @Override
    public void setOnMenuClickListener(OnClickListener listener) {
        this.mOnMenuClickListener = listener;
    }

    public void setOnShowSettingListener (OnShowSettingListener l){
        mOnShowSettingListener = l;
    }

    /**
     * Pushes the enabled state to a fixed set of child controls; the play button is not among them
     * and gets its state in onInfo. init ends with setEnabled(false), so these stay disabled until
     * onInfo reports opened, authorized or playing.
     */
    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        if(mBtnBackward != null) {
            mBtnBackward.setEnabled(enabled);
        }

        if(mBtnForward != null) {
            mBtnForward.setEnabled(enabled);
        }

        if(mBtnNextFile != null) {
            mBtnNextFile.setEnabled(enabled);
        }

        if(mBtnMenuABRepeat != null) {
            mBtnMenuABRepeat.setEnabled(enabled);
        }

        if(mBtnPrevFile != null) {
            mBtnPrevFile.setEnabled(enabled);
        }

        if(mBtnToggle != null) {
            mBtnToggle.setEnabled(enabled);
        }

        if(mBtnLockOrientation != null) {
            mBtnLockOrientation.setEnabled(enabled);
        }

        if(mSeekBar != null) {
            mSeekBar.setEnabled(enabled);
        }

        if(mTopLayout != null) {
            mTopLayout.setEnabled(enabled);
        }

        if(mTextClose != null) {
            mTextClose.setEnabled(enabled);
        }

        if(mBtnPlaybackRatePlus != null){
            mBtnPlaybackRatePlus.setEnabled(enabled);
        }

        if(mBtnPlaybackRateMinus != null){
            mBtnPlaybackRateMinus.setEnabled(enabled);
        }

        if(mBtnShuffle != null) {
            mBtnShuffle.setEnabled(enabled);
        }

        if(mBtnPlayList != null) {
            mBtnPlayList.setEnabled(enabled);
        }

        if(mBtnMenuSetting != null) {
            mBtnMenuSetting.setEnabled(enabled);
        }

        if(mTextOpenMenu != null) {
            mTextOpenMenu.setEnabled(enabled);
        }

        Log.i(TAG, "setEnabled : "+enabled);
    }

    /**
     * Shows or hides the clock and battery views together and sets the flag the battery receiver
     * checks. Showing starts the one-second clock timer; hiding leaves that timer running.
     */
    protected void showSystemInfo(boolean isShow){
        if(mTextBatteryStatus != null) mTextBatteryStatus.setVisibility(isShow ? View.VISIBLE : View.GONE);
        if(mTextTime != null) mTextTime.setVisibility(isShow ? View.VISIBLE : View.GONE);
        if(mImageBattery != null) mImageBattery.setVisibility((isShow ? View.VISIBLE : View.GONE));
        if(mImageUSB != null) mImageUSB.setVisibility((isShow ? View.VISIBLE : View.GONE));

        isShowSystemInfo = isShow;

        if(isShowSystemInfo){
            startPrintTimeTimer();
        }
    }

    private void show(int timeout) {
        setVisibility(View.VISIBLE);
    }

    @Override
    public void show() {
        show(0);
    }

    /**
     * With no lock layout in the inflated view, the UI is never reported as locked.
     */
    @Override
    public boolean isLockUI() {
        if(mLockUILayout == null) return false;

        return mLockUILayout.getVisibility() == View.VISIBLE;
    }

    /**
     * Shows the normal layout, hides the lock layout and tells the lock listener false; lockUI
     * mirrors this and passes true.
     */
    @Override
    public void unlockUI() {
        if(mUnlockUILayout != null){
            mUnlockUILayout.setVisibility(View.VISIBLE);
        }

        if(mLockUILayout != null){
            mLockUILayout.setVisibility(View.GONE);
        }

        if(mOnLockListener != null){
            mOnLockListener.onLock(false);
        }
    }

    @Override
    public void lockUI() {
        if(mUnlockUILayout != null){
            mUnlockUILayout.setVisibility(View.GONE);
        }

        if(mLockUILayout != null){
            mLockUILayout.setVisibility(View.VISIBLE);
        }

        if(mOnLockListener != null){
            mOnLockListener.onLock(true);
        }
    }

    @Override
    public void hide() {
        setVisibility(View.GONE);
    }

    /**
     * A position of -1 is treated as 0. Both bars use a max of 1000, set in init: 30000 ms of a
     * 120000 ms duration is 0.25, so progress is set to 250.
     */
    @Override
    public void setCurrentTime(double millisecond) {

        if(millisecond == -1)
            millisecond = 0;

        if (mTextCurTime != null)
            mTextCurTime.setText(timeToString(millisecond));

        if(mTextPlayTime != null){
            // Written as "current/total", for example "00:30/02:00". Whether this view is visible
            // comes from SettingManager, read once in init.
            mTextPlayTime.setText(String.format("%s/%s", timeToString(millisecond), timeToString(getMediaPlayerControl().getDuration())));
        }

        if (mSeekBar != null) {
            double progress = millisecond / getMediaPlayerControl().getDuration();
            mSeekBar.setProgress((int) (progress * (double)mSeekBar.getMax()));
        }

        if(mSeekBarLockUI != null){
            double progress = millisecond / getMediaPlayerControl().getDuration();
            mSeekBarLockUI.setProgress((int) (progress * (double)mSeekBarLockUI.getMax()));
        }
    }

    private boolean isShowPlaybackRateSettingView(){
        if(mPlaybackLayout == null) return false;

        return mPlaybackLayout.getVisibility() == View.VISIBLE;
    }

    /**
     * Does nothing when the layout has no playback-rate layout.
     */
    private void setShowPlaybackRateSettingView(boolean isShow){
        if(mPlaybackLayout == null) return;

        if(isShow){
            mPlaybackLayout.setVisibility(View.VISIBLE);
        }else{
            mPlaybackLayout.setVisibility(View.GONE);
        }
    }

    public void setTitle(String title) {
        if (mTextFileName != null)
            mTextFileName.setText(title);
    }

    /**
     * Styles only an IconTextView button: selected with the menu text color when on, unselected
     * with darker gray when off. The click handler reads the selected state back to tell the
     * player.
     */
    private void setShuffle(boolean isShuffle){

        if(isShuffle){
            if(mBtnShuffle != null && mBtnShuffle instanceof IconTextView){
                mBtnShuffle.setSelected(true);
                ((IconTextView) mBtnShuffle).setTextColor(getContext().getResources().getColor(R.color.menu_text_color));
            }
        }else{
            if(mBtnShuffle != null && mBtnShuffle instanceof IconTextView){
                mBtnShuffle.setSelected(false);
                ((IconTextView)mBtnShuffle).setTextColor(getContext().getResources().getColor(android.R.color.darker_gray));
            }
        }
    }

    /**
     * Unlike setShuffle, the selected state changes for any view type; only the color change needs
     * an IconTextView.
     */
    public void setMediaListRepeat(boolean isRepeat){

        if(mBtnMediaListRepeat == null) return;

        if(isRepeat){
            mBtnMediaListRepeat.setSelected(true);
            if(mBtnMediaListRepeat instanceof IconTextView){
                ((IconTextView)mBtnMediaListRepeat).setTextColor(getContext().getResources().getColor(R.color.menu_text_color));
            }
        }else{
            mBtnMediaListRepeat.setSelected(false);
            if(mBtnMediaListRepeat instanceof IconTextView){
                ((IconTextView)mBtnMediaListRepeat).setTextColor(getContext().getResources().getColor(android.R.color.darker_gray));
            }
        }
    }

    public View getBtnUnlock(){
        return mBtnUnlock;
    }

    private View getBtnMediaPlayList(){
        return mBtnPlayList;
    }

    public View getMediaPlayListView(){
        return mMediaPlayListView;
    }

    public View getPlaybackLayout(){
        return mPlaybackLayout;
    }

    public View getBtnMenuSetting(){
        return mBtnMenuSetting;
    }

    /**
     * onResume and onPause must alternate, since unregistering a receiver that is not registered
     * throws IllegalArgumentException.
     */
    @Override
    public void onResume() {
        getContext().registerReceiver(mBatteryInfoReceiver, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
    }

    @Override
    public void onPause() {
        getContext().unregisterReceiver(mBatteryInfoReceiver);
    }

    /**
     * Recomputes the notch margin on every resize: landscape (w > h) reserves the second element
     * of NotchHelper's size array on the right, and portrait clears it. The cast requires the
     * playback layout to sit inside a RelativeLayout.
     */
    @Override
    public void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);

        NLog.i(TAG, "onSizeChanged : "+w+" "+h);

        if(NotchHelper.hasNotchInScreen(getContext())) {
            int[] notchSize = NotchHelper.getNotchSize(getContext());

            if(mPlaybackLayout != null){
                ViewGroup.LayoutParams layoutParam = mPlaybackLayout.getLayoutParams();
                RelativeLayout.LayoutParams relativeLayoutParam = (RelativeLayout.LayoutParams) layoutParam;

                if(w > h) {
                    //landscape
                    relativeLayoutParam.rightMargin = notchSize[1];
                }else{
                    relativeLayoutParam.rightMargin = 0;
                }

                mPlaybackLayout.requestLayout();
            }

            NLog.i(TAG, "notchSize : " + notchSize);
        }
    }

    /**
     * Scaling modes other than 1, 2 and 3 leave the icon as it is, and a toggle that is not an
     * IconTextView is never relabelled.
     */
    @Override
    public void onScalingModeChanged(int scalingMode) {
        // Each scaling mode shows its own toggle icon
        if(scalingMode == 2){
            if(mBtnToggle != null && mBtnToggle instanceof IconTextView){
                ((IconTextView)mBtnToggle).setText("\ue113");
            }
        }else if(scalingMode == 1){
            if(mBtnToggle != null && mBtnToggle instanceof IconTextView) {
                ((IconTextView) mBtnToggle).setText("\ue118");
            }
        }else if(scalingMode == 3){
            if(mBtnToggle != null && mBtnToggle instanceof IconTextView) {
                ((IconTextView) mBtnToggle).setText("\ue112");
            }
        }
    }

    /**
     * Drives the timer and enabled state from player events. Opened and playing start the position
     * timer; paused, stopped and closed stop it. Playing sets one play-button glyph, and opened,
     * paused and stopped share another.
     */
    @Override
    public void onInfo(MediaPlayerControl mediaPlayerControl, int what, int extra) {
        switch(what) {
            case MediaPlayer.MEDIA_INFO_BUFFERING_END:
                // refresh the current time while the timer is not running
                if(mTimer == null){
                    if(mTextCurTime != null)
                        mTextCurTime.setText(timeToString(getMediaPlayerControl().getCurrentPosition()));
                }

                break;
            case MediaPlayer.MEDIA_INFO_PLAYSTATE_PLAYING:
                // playing
                startTimer();
                // The rate is shown with one decimal and an x suffix, so 1.0 reads "1.0x".
                if(mTextPlaybackRate != null && mTextPlaybackRate instanceof TextView){
                    mTextPlaybackRate.setText(String.format("%.1fx", mediaPlayerControl.getPlaybackRate()));
                }

                if(mButtonPlay != null && mButtonPlay instanceof IconTextView) {
                    mButtonPlay.setEnabled(true);
                    ((IconTextView) mButtonPlay).setText("\ue045");
                }

                // Re-enables every control, which undoes a setEnabled(false) from an earlier
                // authorizing or closed event.
                setEnabled(true);

                break;
            case MediaPlayer.MEDIA_INFO_PLAYSTATE_PAUSED:
                // paused
                stopTimer();
                if(mButtonPlay != null && mButtonPlay instanceof IconTextView) {
                    mButtonPlay.setEnabled(true);
                    ((IconTextView) mButtonPlay).setText("\ue046");
                }
                break;
            case MediaPlayer.MEDIA_INFO_PLAYSTATE_STOPPED:
                stopTimer();
                Log.i(TAG, "MEDIA_INFO_PLAYSTATE_STOPPED");
                if(mButtonPlay != null && mButtonPlay instanceof IconTextView) {
                    mButtonPlay.setEnabled(true);
                    ((IconTextView) mButtonPlay).setText("\ue046");
                }

                // A stop hides the playlist and closes A-B repeat; through setRepeatMode, closing
                // also turns looping off.
                if(getMediaPlayListView() != null){
                    getMediaPlayListView().setVisibility(View.GONE);
                }

                setRepeatMode(MediaPlayer.REPEAT_MODE_CLOSE);
                break;
            case MediaPlayer.MEDIA_INFO_PLAYBACK_RATE_UPDATE:
                // playback rate changed
                if(mTextPlaybackRate != null){
                    mTextPlaybackRate.setText(String.format("%.1fx", mediaPlayerControl.getPlaybackRate()));
                }
                break;
            case MediaPlayer.MEDIA_INFO_OPENSTATE_OPENED:
            {
                startTimer();
                setEnabled(true);
                // This is the only place the total time text is set, so it reflects the duration
                // as reported when the media opened.
                setTotalTime(mediaPlayerControl.getDuration());

                if(mButtonPlay != null && mButtonPlay instanceof IconTextView){
                    mButtonPlay.setEnabled(true);
                    ((IconTextView)mButtonPlay).setText("\ue046");
                }

                Log.i(TAG, "MEDIA_INFO_OPENSTATE_OPEND");
            }
                break;
            // Controls stay disabled from authorizing until authorized, opened or playing is
            // reported.
            case MediaPlayer.MEDIA_INFO_OPENSTATE_AUTHORIZING:
                setEnabled(false);
                break;
            case MediaPlayer.MEDIA_INFO_OPENSTATE_AUTHORIZED:
                setEnabled(true);
                break;
            case MediaPlayer.MEDIA_INFO_OPENSTATE_CLOSED:
                stopTimer();
                setEnabled(false);
                Log.i(TAG, "MEDIA_INFO_OPENSTATE_CLOSED");
                break;
        }
    }

    /** Popup View Method Start */
    public boolean isShowPopupView() {
        return mMenuLayout != null && (mMenuLayout.getVisibility() == View.VISIBLE);
    }

    /**
     * Hides only the popup menu; the playlist view is left as it is.
     */
    public void hidePopupView() {
        if(mMenuLayout != null) {
            mMenuLayout.setVisibility(View.GONE);
        }
    }
    /** Popup View Method End */

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        // While the controller is not VISIBLE, every touch is intercepted so its children receive
        // none; while it is visible, nothing is intercepted.
        return getVisibility() != VISIBLE;
    }

    /**
     * Order matters here: the layout is inflated before any findViewWithTag lookup, and both
     * handlers exist before any timer can post to them.
     */
    private void init() {
        // Focus lets this view receive key events, which onKeyDown needs to close the playlist or
        // menu on back.
        setFocusable(true);
        setFocusableInTouchMode(true);
        requestFocus();
        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        if(mLayoutId == -1) {
            inflater.inflate(R.layout.media_controller, this);
        }else{
            inflater.inflate(mLayoutId, this);
        }

        // close removes exactly these four names, so any name added here needs a matching removal
        // there.
        mObserver = new MCObserver();
        NotificationCenter.defaultCenter().addObserver("onABRepeatModeChanged", mObserver);
        NotificationCenter.defaultCenter().addObserver("onShuffleChanged", mObserver);
        NotificationCenter.defaultCenter().addObserver("onRepeatChanged", mObserver);
        NotificationCenter.defaultCenter().addObserver("onScreenRotationChanged", mObserver);

        // DataManager supplies seconds, scaled here to milliseconds: a setting of 10 makes each
        // forward click add 10000 ms.
        UNIT_FORWARD_SECOND = DataManager.getInstance(getContext()).getFastFoward() * 1000.0f;
        UNIT_BACKWARD_SECOND = DataManager.getInstance(getContext()).getFastBackFoward() * 1000.0f;

        // A Handler built without a Looper binds to the current thread's Looper, which is why both
        // handlers are created here in init.
        mTimerHandler = new Handler();
        mPrintTimerHandler = new Handler();

        mButtonPlay = findViewWithTag(TAG_BTN_PLAY);
        mTextCurTime = (TextView)findViewWithTag(TAG_TEXT_CUR_TIME);
        mTextTotalTime = (TextView)findViewWithTag(TAG_TEXT_TOTAL_TIME);
        mSeekBar = (SeekBar)findViewWithTag(TAG_SEEK_BAR);
        mSeekBarLockUI = (SeekBar)findViewWithTag(TAG_LOCK_UI_SEEK_BAR);
        mTextBatteryStatus = (TextView)findViewWithTag(TAG_TEXT_BATTERY_STATUS);
        mTextTime = (TextView)findViewWithTag(TAG_TEXT_TIME);
        mBtnForward = findViewWithTag(TAG_BTN_FORWARD);
        mBtnBackward = findViewWithTag(TAG_BTN_BACKWARD);
        mBtnToggle = findViewWithTag(TAG_BTN_TOGGLE);
        mImageBattery = (ImageView)findViewWithTag(TAG_IMAGE_BATTERY_STATUS);
        mImageUSB = (ImageView)findViewWithTag(TAG_IMAGE_BATTERY_USB);
        mBtnLockOrientation = findViewWithTag(TAG_BTN_LOCK_ORIENTATION);

        if(mBtnLockOrientation != null){
            if(DataManager.getInstance(getContext()).getScreenRotation() == 0){
                mBtnLockOrientation.setVisibility(GONE);
            }else{
                mBtnLockOrientation.setVisibility(VISIBLE);
            }
        }

        mBtnPlayList = findViewWithTag(TAG_BTN_PLAY_LIST);
        mBtnPrevFile = findViewWithTag(TAG_BTN_PREV_FILE);
        mBtnNextFile = findViewWithTag(TAG_BTN_NEXT_FILE);
        mTextLockUI = findViewWithTag(TAG_BTN_LOCK_UI);
        mBtnMenuABRepeat = findViewWithTag(TAG_BTN_MENU_AB_REPEAT);
        mCheckBoxMenuABRepaet = (CheckBox)findViewWithTag(TAG_CHECKBOX_MENU_AB_REPEAT);
        mBtnRepeatStart = findViewWithTag(TAG_BTN_REPEAT_START);
        mBtnRepeatEnd = findViewWithTag(TAG_BTN_REPEAT_END);
        mBtnShuffle = findViewWithTag(TAG_BTN_SHUFFLE);
        // Shuffle and list repeat start unselected and gray; the first timer tick then syncs them
        // from the playlist if one exists.
        setShuffle(false);
        mBtnMediaListRepeat = findViewWithTag(TAG_BTN_MEDIA_LIST_REPEAT);
        setMediaListRepeat(false);
        mRepeatLayout = findViewWithTag(TAG_REPEAT_LAYOUT);
        mBtnPlaybackRatePlus = findViewWithTag(TAG_BTN_PLAYBACKRATE_PLUS);
        mBtnPlaybackRateMinus = findViewWithTag(TAG_BTN_PLAYBACKRATE_MINUS);
        mTextPlaybackRate = (TextView)findViewWithTag(TAG_TEXT_PLAYBACKRATE);
        mPlaybackLayout = findViewWithTag(TAG_PLAYBACKRATE_LAYOUT);
        mLockUILayout = findViewWithTag(TAG_LOCK_UI_LAYOUT);
        mUnlockUILayout = findViewWithTag(TAG_UNLOCK_UI_LAYOUT);
        // Hiding the lock layout at start makes isLockUI return false until lockUI is called.
        if(mLockUILayout != null) {
            mLockUILayout.setVisibility(View.GONE);
        }

        mBtnUnlock = findViewWithTag(TAG_BTN_UNLOCK);

        mTopLayout = findViewWithTag(TAG_TOP_BAR_LAYOUT);

        mMediaPlayListView = findViewWithTag(TAG_MEDIA_PLAYER_PLAY_LIST);

        mTextClose = (TextView)findViewWithTag(TAG_BTN_CLOSE);
        mTextFileName = (TextView)findViewWithTag(TAG_TEXT_FILE_NAME);
        mTextOpenMenu = findViewWithTag(TAG_BTN_OPEN_MENU);

        mDecoderTypeLayout = findViewWithTag(TAG_DECODER_TYPE_LAYOUT);
        mMenuLayout = findViewWithTag(TAG_MENU_LAYOUT);
        mBtnMenuSetting = findViewWithTag(TAG_BTN_MENU_SETTING);
        mBtnMenuClose = findViewWithTag(TAG_BTN_MENU_CLOSE);
        mTextPlayTime = (TextView)findViewWithTag(TAG_TEXT_PLAY_TIME);

        if(mTextPlayTime != null) {
            if(!SettingManager.getShowTimePlayed(getContext())){
                mTextPlayTime.setVisibility(GONE);
            }else{
                mTextPlayTime.setVisibility(VISIBLE);
            }
        }

        View btnMenuPlay = findViewWithTag(TAG_BTN_MENU_PLAY);
        View btnMenuScreen = findViewWithTag(TAG_BTN_MENU_SCREEN);

        // A null tag matches neither layout constant, so both the menu and the decoder-type layout
        // start hidden.
        showLayout(null);

        if(mMediaPlayListView != null) {
            mMediaPlayListView.setOnCloseListener(new MediaPlayerListView.OnCloseListener() {
                @Override
                public void onClose() {
                    mMediaPlayListView.setVisibility(View.GONE);
                }
            });

            // A new playlist item closes A-B repeat before it starts playing, so a range set on
            // the previous item does not carry over.
            mMediaPlayListView.setOnMediaItemChangeListener(new MediaPlayerListView.OnMediaItemChangeListener() {
                @Override
                public void onItemChange(MediaPlayerItem mediaPlayerItem) {
                    setRepeatMode(MediaPlayer.REPEAT_MODE_CLOSE);
                    getMediaPlayerControl().playMediaPlayItem(mediaPlayerItem);
                }
            });
        }

        mBtnMenuDecoderType = (TextView)findViewWithTag(TAG_BTN_MENU_DECODER_TYPE);

        //Hide SeekBar Thumb
        if(mSeekBar != null)
            mSeekBar.setThumb(ContextCompat.getDrawable(getContext(), android.R.color.transparent));
        if(mSeekBarLockUI != null)
            mSeekBarLockUI.setThumb(ContextCompat.getDrawable(getContext(), android.R.color.transparent));

        // This is the initial state only; updateControlls can later show or hide the same layout
        // by decoder type and API level.
        if(DataManager.getInstance(getContext()).isShowRateSettingView()){
            setShowPlaybackRateSettingView(true);
        }else{
            setShowPlaybackRateSettingView(false);
        };

        // One listener serves most buttons and picks a branch by comparing the clicked view with
        // each field. It reads the current position first, so getMediaPlayerControl must be
        // non-null for any of these clicks. Every click ends by posting onUpdateHideUITime.
        OnClickListener clickListener = new OnClickListener() {
            @Override
            public void onClick(View v) {
                double currentPosition = getMediaPlayerControl().getCurrentPosition();

                if (v == mBtnPrevFile) {
                    getMediaPlayerControl().playPrevFile();
                }else if(v == mBtnNextFile){
                    getMediaPlayerControl().playNextFile();
                }else if(v == mBtnForward){
                    // A seek past the end lands 5 seconds before it: with a duration of 60000, a
                    // position of 58000 and a step of 10000, the target 68000 becomes 55000.
                    double seekTime = UNIT_FORWARD_SECOND + currentPosition;
                    double logTime = currentPosition;

                    if(seekTime > getMediaPlayerControl().getDuration()){
                        seekTime = getMediaPlayerControl().getDuration() - 5000;
                    }

                    Log.i(TAG, String.format("%.1f -> %.1f", currentPosition, seekTime));
                    seekTo((int)seekTime);
                }else if(v == mBtnBackward){
                    // The target is clamped at 0: from 3000 with a 10000 ms step it is 0, and from
                    // 30000 it is 20000.
                    double seekTime = currentPosition - UNIT_BACKWARD_SECOND;

                    if(seekTime < 0) {
                        seekTime = 0;
                    }else{
                        seekTime = currentPosition - UNIT_BACKWARD_SECOND;
                    }

                    Log.i(TAG, String.format("%.1f -> %.1f", currentPosition, seekTime));
                    seekTo((int)seekTime);
                }else if(v == mBtnMediaListRepeat){
                    // The button's selected state is flipped first and then passed on, so the
                    // player receives the new value.
                    if(mBtnMediaListRepeat.isSelected()){
                        setMediaListRepeat(false);
                    }else{
                        setMediaListRepeat(true);
                    }
                    getMediaPlayerControl().setMediaListRepeat(mBtnMediaListRepeat.isSelected());
                }else if(v == mBtnShuffle){
                    if(mBtnShuffle.isSelected()){
                        setShuffle(false);
                    }else{
                        setShuffle(true);
                    }
                    getMediaPlayerControl().setShuffle(mBtnShuffle.isSelected());
                }else if(v == mTextClose){
                    if(mOnCloseListener != null)
                        mOnCloseListener.onClose();
                }else if(v == mTextOpenMenu){

                    //Setting Decoder Type
                    if(mHWDecoderControl != null && mBtnMenuDecoderType != null){

                        // Hardware availability shows the decoder item, but a player decoder type
                        // of 0 hides it regardless. The label then reads the decoder string
                        // followed by either the software or the hardware decoder string.
                        if(!mHWDecoderControl.isHardwareVideoDecodingAvailable()){
                            mBtnMenuDecoderType.setVisibility(GONE);
                        }else{
                            mBtnMenuDecoderType.setVisibility(View.VISIBLE);
                        }

                        if(getMediaPlayerControl().getDecoderType() == 0){
                            mBtnMenuDecoderType.setVisibility(GONE);
                        }

                        String decoderType = "";

                        if(!mHWDecoderControl.isHardwareVideoDecodingEnabled()){
                          decoderType = getContext().getString(R.string.software_decoder);
                        }else{
                            decoderType = getContext().getString(R.string.hardware_decoder);
                        }

                        mBtnMenuDecoderType.setText(String.format("%s %s", getContext().getString(R.string.decoder), decoderType));

                        Log.i(TAG, "openMenu : " + String.format("%s %s", getContext().getString(R.string.decoder), decoderType));
                    }

                    // Toggles the menu: GONE becomes VISIBLE, and any other state, including
                    // INVISIBLE, becomes GONE.
                    if(mMenuLayout != null && mMenuLayout.getVisibility() == View.GONE){
                        mMenuLayout.setVisibility(View.VISIBLE);
                    }else if(mMenuLayout != null){
                        mMenuLayout.setVisibility(View.GONE);
                    }
                }else if(v == mBtnMenuSetting){
                    if(mMenuLayout != null)
                        mMenuLayout.setVisibility(View.GONE);

                    if(mOnShowSettingListener != null)
                        mOnShowSettingListener.onShow();

                    if(mOnMenuClickListener != null)
                        mOnMenuClickListener.onClick(v);
                }else if(v == mBtnMenuClose){
                    if(mMenuLayout != null)
                        mMenuLayout.setVisibility(View.GONE);

                    if(mOnCloseListener != null)
                        mOnCloseListener.onClose();

                    if(mOnMenuClickListener != null)
                        mOnMenuClickListener.onClick(v);
                }else if (v == mBtnPlayList) {
                    if(mMediaPlayListView != null){
                        if(mMediaPlayListView.getVisibility() == View.GONE){
                            mMediaPlayListView.setVisibility(View.VISIBLE);
                            // The list is handed the player's current playlist each time it opens,
                            // so it shows changes made while it was hidden.
                            mMediaPlayListView.setMediaPlayerPlayList(getMediaPlayerControl().getMediaPlayerPlayList());
                        }else{
                            mMediaPlayListView.setVisibility(View.GONE);
                        }
                    }

                }else if(v == mTextLockUI){

                    // The lock button's selected state chooses between locking and unlocking.
                    if(!mTextLockUI.isSelected()){
                        lockUI();

                    }else{
                        unlockUI();
                    }

                }else if(mBtnMenuDecoderType == v){

                    if(mOnMenuClickListener != null)
                        mOnMenuClickListener.onClick(mBtnMenuDecoderType);

                    if(mMenuLayout.getVisibility() == View.GONE){
                        mMenuLayout.setVisibility(View.VISIBLE);
                    }else{
                        mMenuLayout.setVisibility(View.GONE);
                    }

                }else if (v == mButtonPlay) {

                    // Toggles playback; the play-button glyph is then updated when onInfo reports
                    // the playing or paused state.
                    if(getMediaPlayerControl().isPlaying())
                        getMediaPlayerControl().pause();
                    else
                        getMediaPlayerControl().start();

                }
                else if(v == mTextPlaybackRate){

                    if(getMediaPlayerControl() == null) return;

                    // Tapping the rate text resets playback to normal speed and shows "1.0x".
                    getMediaPlayerControl().setPlaybackRate(1.0f);
                    mTextPlaybackRate.setText(String.format("%.1fx", 1.0f));

                }
                else if(v == mBtnLockOrientation){

                    // Landscape requests sensor portrait and stores rotation 2; portrait requests
                    // sensor landscape and stores 1. Other orientations change nothing. The
                    // context must be an Activity for the cast.
                    int orientation = Util.getScreenOrientation(getContext());

                    switch(orientation){
                        case ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE:
                        case ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE:
                            ((Activity)getContext()).setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
                            DataManager.getInstance(getContext()).setScreenRotation(2);
                            break;
                        case ActivityInfo.SCREEN_ORIENTATION_PORTRAIT:
                        case ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT:
                            ((Activity)getContext()).setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
                            DataManager.getInstance(getContext()).setScreenRotation(1);
                            break;
                    }
                }
                else if(v == mBtnToggle){
                    // Screen toggling goes to the video view when one is attached; otherwise the
                    // click only refreshes the hide timer.
                    if(mVideoView != null) {
                        mVideoView.toggleScreen();
                    }
                }
                else if(v == btnMenuPlay){
                    if(mMenuLayout != null)
                        mMenuLayout.setVisibility(View.GONE);
                    if(mOnMenuClickListener != null)
                        mOnMenuClickListener.onClick(v);
                }else if(v == btnMenuScreen){
                    if(mMenuLayout != null)
                        mMenuLayout.setVisibility(View.GONE);
                    if(mOnMenuClickListener != null)
                        mOnMenuClickListener.onClick(v);
                }

                NotificationCenter.defaultCenter().postNotification("onUpdateHideUITime", null);
            }
        };

        if(mButtonPlay != null)
            mButtonPlay.setOnClickListener(clickListener);

        if(mTextLockUI != null)
            mTextLockUI.setOnClickListener(clickListener);


        if(mBtnPlayList != null)
            mBtnPlayList.setOnClickListener(clickListener);

        if(mBtnMenuSetting != null)
            mBtnMenuSetting.setOnClickListener(clickListener);

        if(mBtnMenuClose != null)
            mBtnMenuClose.setOnClickListener(clickListener);

        if(btnMenuPlay != null)
            btnMenuPlay.setOnClickListener(clickListener);

        if(btnMenuScreen != null)
            btnMenuScreen.setOnClickListener(clickListener);

        if(mTextOpenMenu != null)
            mTextOpenMenu.setOnClickListener(clickListener);

        if(mTextClose != null)
            mTextClose.setOnClickListener(clickListener);

        if(mBtnMediaListRepeat != null)
            mBtnMediaListRepeat.setOnClickListener(clickListener);

        if(mBtnShuffle != null)
            mBtnShuffle.setOnClickListener(clickListener);

        if(mBtnForward != null)
            mBtnForward.setOnClickListener(clickListener);

        if(mBtnBackward != null)
            mBtnBackward.setOnClickListener(clickListener);

        if(mBtnNextFile != null)
            mBtnNextFile.setOnClickListener(clickListener);

        if(mBtnPrevFile != null)
            mBtnPrevFile.setOnClickListener(clickListener);

        if(mBtnMenuDecoderType != null)
            mBtnMenuDecoderType.setOnClickListener(clickListener);

        if(mTextPlaybackRate != null)
            mTextPlaybackRate.setOnClickListener(clickListener);

        if(mBtnLockOrientation != null)
            mBtnLockOrientation.setOnClickListener(clickListener);

        if(mBtnToggle != null)
            mBtnToggle.setOnClickListener(clickListener);

        if (mSeekBar != null) {
            // A max of 1000 makes progress a count of thousandths of the duration; setCurrentTime
            // and the drag handlers rely on this.
            mSeekBar.setMax(1000);
            mSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                private boolean mIsPlaying = false;

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                    // The drag pauses playback if it was playing and remembers that, then stops
                    // the timer so ticks do not move the thumb under the finger.
                    mIsPlaying = getMediaPlayerControl().isPlaying();

                    if (mIsPlaying)
                        getMediaPlayerControl().pause();

                    isSeekBarTracking = true;

                    stopTimer();

                    if(mOnSeekBarChangeListener != null) mOnSeekBarChangeListener.onStartTrackingTouch(seekBar);
                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                    // Dropping the thumb at the very end seeks 5 seconds before the end. Otherwise
                    // the target is proportional: progress 250 of 1000 with a duration of 120000
                    // seeks to 30000.
                    if(seekBar.getMax() == seekBar.getProgress()){
                        seekTo((int)(getMediaPlayerControl().getDuration() - 5000));
                    }else{
                        seekTo((int)(getMediaPlayerControl().getDuration()*seekBar.getProgress()/mSeekBar.getMax()));
                    }

                    // Playback resumes only if it was playing when the drag began, and the timer
                    // restarts in either case.
                    if (mIsPlaying)
                        getMediaPlayerControl().start();

                    startTimer();

                    mIsPlaying = false;

                    isSeekBarTracking = false;

                    if(mOnSeekBarChangeListener != null) mOnSeekBarChangeListener.onStopTrackingTouch(seekBar);
                }

                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

                    // Shows the time under the thumb with the same proportional formula. It also
                    // runs when the timer sets progress, not only during a drag.
                    if(mTextCurTime != null)
                        mTextCurTime.setText(timeToString((int)(getMediaPlayerControl().getDuration()*seekBar.getProgress()/mSeekBar.getMax())));

                    if(mOnSeekBarChangeListener != null) mOnSeekBarChangeListener.onProgressChanged(seekBar, progress, fromUser);
                }
            });
        }


        if (mSeekBarLockUI != null) {
            mSeekBarLockUI.setMax(1000);
            // Consuming every touch makes the lock-screen bar a display of progress only.
            mSeekBarLockUI.setOnTouchListener(new OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    return true;
                }
            });
        }

        if(mBtnPlaybackRatePlus != null){
            mBtnPlaybackRatePlus.setOnTouchListener(new OnTouchPressListener() {
                @Override
                public void onPress() {

                    if(getMediaPlayerControl() == null) return;

                    double rate = getMediaPlayerControl().getPlaybackRate();

                    rate += 0.1f;
                    // Compares the rate in rounded tenths so float noise does not trigger the
                    // clamp. 1.9 plus 0.1 rounds to 20 and is kept, while 1.95 plus 0.1 rounds to
                    // 21 and is clamped to 2.0.
                    if((int)Math.round(rate * 10) > Math.round(20.0f)){
                        rate = 2.0f;
                    }

                    getMediaPlayerControl().setPlaybackRate(rate);
                    mTextPlaybackRate.setText(String.format("%.1fx", rate));

                    NotificationCenter.defaultCenter().postNotification("onUpdateHideUITime", null);
                }
            });
        }

        if(mBtnPlaybackRateMinus != null){
            mBtnPlaybackRateMinus.setOnTouchListener(new OnTouchPressListener() {
                @Override
                public void onPress() {

                    if(getMediaPlayerControl() == null) return;

                    double rate = getMediaPlayerControl().getPlaybackRate();
                    rate -= 0.10f;
                    Log.i("OnTouchPressListener", String.format("rate : %f %d", rate, (int)Math.round(rate*10)));
                    // Same rounded-tenths check for the lower bound: 0.5 minus 0.1 gives 0.4,
                    // which rounds to 4, is below 5 and is clamped back to 0.5.
                    if((int)Math.round(rate * 10) < Math.round(5.0f)){
                        rate = 0.5f;
                    }

                    getMediaPlayerControl().setPlaybackRate(rate);
                    mTextPlaybackRate.setText(String.format("%.1fx", rate));

                    NotificationCenter.defaultCenter().postNotification("onUpdateHideUITime", null);
                }
            });
        }

        if(mBtnMenuABRepeat != null){
            mBtnMenuABRepeat.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // With no repeat control attached, the menu button does nothing; otherwise it
                    // flips A-B repeat according to the control's current mode.
                    if(getABRepeatControl() == null) return;

                    if(!getABRepeatControl().isABRepeatMode()){
                        // Turn On AB Repeat Mode
                        setRepeatMode(MediaPlayer.REPEAT_MODE_OPEN);
                    }else{
                        // Turn Off AB Repeat Mode
                        setRepeatMode(MediaPlayer.REPEAT_MODE_CLOSE);
                    }

                }
            });
        }

        if(mBtnRepeatStart != null){
            mBtnRepeatStart.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    double position;

                    // Selecting the start button captures the current position, and deselecting
                    // resets the start to 0; the label and the control are updated in both cases.
                    if(!view.isSelected()){
                        view.setSelected(true);
                        position = getMediaPlayerControl().getCurrentPosition();
                    }else{
                        view.setSelected(false);
                        position = 0;
                    }

                    ((Button)view).setText(Util.timeToString(position));
                    startRepeatMode(position);
                }
            });
        }


        if(mBtnRepeatEnd != null){

            mBtnRepeatEnd.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    double position = getMediaPlayerControl().getCurrentPosition();

                    // Selecting the end button captures the current position, and deselecting
                    // resets the end to the full duration.
                    if(!view.isSelected()){
                        view.setSelected(true);
                    }else{
                        view.setSelected(false);
                        position = getMediaPlayerControl().getDuration();
                    }

                    ((Button)view).setText(Util.timeToString(position));
                    setEndRepeatPosition(position);
                }
            });
        }

        // At construction the notch margin is applied whatever the orientation; onSizeChanged
        // later clears it in portrait.
        if (NotchHelper.hasNotchInScreen(getContext())) {
            int[] notchSize = NotchHelper.getNotchSize(getContext());

            if(mPlaybackLayout != null){
                ViewGroup.LayoutParams layoutParam = mPlaybackLayout.getLayoutParams();
                RelativeLayout.LayoutParams relativeLayoutParam = (RelativeLayout.LayoutParams) layoutParam;
                relativeLayoutParam.rightMargin = notchSize[1];
                mPlaybackLayout.requestLayout();
            }

            NLog.i(TAG, "notchSize : " + notchSize);
        }

        // Controls start disabled and are enabled when onInfo reports authorized, opened or
        // playing.
        setEnabled(false);
    }

    @Override
    public void	beginPreview() {

    }

    @Override
    public void	endPreview() {

    }

    /**
     * Removes the observers registered in init and stops the clock and position timers.
     */
    @Override
    public void close() {

        // Each name matches an addObserver call in init; the same mObserver instance must be
        // passed for it to be found.
        NotificationCenter.defaultCenter().removeObserver("onABRepeatModeChanged", mObserver);
        NotificationCenter.defaultCenter().removeObserver("onShuffleChanged", mObserver);
        NotificationCenter.defaultCenter().removeObserver("onRepeatChanged", mObserver);
        NotificationCenter.defaultCenter().removeObserver("onScreenRotationChanged", mObserver);

        stopPrintTimeTimer();
        stopTimer();
    }

    public void setLockScreenOrientation(boolean isLock){
        Util.setLockScreenOrientation(getContext(), isLock);
    }

    /**
     * OPEN sets the control's mode and reapplies its stored start position through
     * startRepeatMode, which also fires onSetRepeatStart, then shows the UI and turns looping on.
     * CLOSE hides the UI before clearing the mode, so onRepeatModeRelease fires while the layout
     * is still visible. Other values do nothing.
     */
    public void setRepeatMode(int abRepeatMode){
        if(abRepeatMode == MediaPlayer.REPEAT_MODE_OPEN){
            if(getABRepeatControl() != null) {
                getABRepeatControl().setABRepeatMode(MediaPlayer.REPEAT_MODE_OPEN);
                startRepeatMode(getABRepeatControl().getABRepeatStartPosition());
            }

            showRepeatUI();

            if(getMediaPlayerControl() != null) {
                getMediaPlayerControl().setLooping(true);
            }

        }else if(abRepeatMode == MediaPlayer.REPEAT_MODE_CLOSE) {
            hideRepeatUI();

            if(getABRepeatControl() != null) {
                getABRepeatControl().setABRepeatMode(MediaPlayer.REPEAT_MODE_CLOSE);
            }

            if(getMediaPlayerControl() != null) {
                getMediaPlayerControl().setLooping(false);
            }
        }
    }

    @Override
    public boolean isPossibleHideUI() {

        if(mMenuLayout != null && mMenuLayout.getVisibility() == View.VISIBLE){
            return false;
        }

        if(mRepeatLayout != null && mRepeatLayout.getVisibility() ==  View.VISIBLE){
            return false;
        }

        if(mMediaPlayListView != null && mMediaPlayListView.getVisibility() == View.VISIBLE){
            return false;
        }

        return !isSeekBarTracking;
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {

        if(event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
            Log.i(TAG, "dispatchKeyEvent : keycodeback");
        }

        Log.i(TAG, "dispatchKeyEvent : "+event.getAction());

        // Only logs the event; handling is left to the framework and to onKeyDown.
        return super.dispatchKeyEvent(event);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        // Back closes one layer per press, the playlist before the menu, and consumes the key;
        // with neither open, the key goes to the superclass.
        if(keyCode == KeyEvent.KEYCODE_BACK){

            if(mMediaPlayListView != null && mMediaPlayListView.getVisibility() == View.VISIBLE){
                mMediaPlayListView.setVisibility(View.GONE);
                return true;
            }

            if(mMenuLayout != null && mMenuLayout.getVisibility() == View.VISIBLE){
                mMenuLayout.setVisibility(View.GONE);
                return true;
            }
        }

        return super.onKeyDown(keyCode, event);
    }

    /**
     * Runs on every timer tick. With a playlist it shows the navigation, shuffle, repeat and
     * playlist buttons and syncs shuffle and repeat from the playlist; without one it resets both
     * to off and hides those buttons.
     */
    private void updateMediaControllerButton(){

        if(getMediaPlayerControl() != null && getMediaPlayerControl().getMediaPlayerPlayList() != null) {
            setShuffle(getMediaPlayerControl().getMediaPlayerPlayList().isShuffle());

            if(getBtnMediaListRepeat() != null) getBtnMediaListRepeat().setVisibility(View.VISIBLE);
            if(getBtnShuffle() != null) getBtnShuffle().setVisibility(View.VISIBLE);
            if(getBtnPrevFile() != null) getBtnPrevFile().setVisibility(View.VISIBLE);
            if(getBtnNextFile() != null) getBtnNextFile().setVisibility(View.VISIBLE);
            if(getBtnMediaPlayList() != null) getBtnMediaPlayList().setVisibility(View.VISIBLE);
            if(getBtnMediaPlayList() != null) getBtnMediaPlayList().setVisibility(View.VISIBLE);

            setMediaListRepeat(getMediaPlayerControl().getMediaPlayerPlayList().isMediaListRepeat());

        }else{

            setShuffle(false);
            setMediaListRepeat(false);

            if(getBtnMediaListRepeat() != null) getBtnMediaListRepeat().setVisibility(View.GONE);
            if(getBtnShuffle() != null) getBtnShuffle().setVisibility(View.GONE);
            if(getBtnPrevFile() != null) getBtnPrevFile().setVisibility(View.GONE);
            if(getBtnNextFile() != null) getBtnNextFile().setVisibility(View.GONE);
            if(getBtnMediaPlayList() != null) getBtnMediaPlayList().setVisibility(View.GONE);
            if(getBtnMediaPlayList() != null) getBtnMediaPlayList().setVisibility(View.GONE);
        }
    }

    private View getBtnPrevFile(){
        return mBtnPrevFile;
    }

    private View getBtnNextFile(){
        return mBtnNextFile;
    }

    private View getBtnShuffle(){
        return mBtnShuffle;
    }

    private View getBtnMediaListRepeat(){
        return mBtnMediaListRepeat;
    }

    /**
     * Fills the secondary progress to the full width until setEndRepeatPosition narrows it, and
     * labels the start and end buttons from the control's stored positions.
     */
    private void showRepeatUI() {

        if(mRepeatLayout != null){
            mRepeatLayout.setVisibility(View.VISIBLE);
        }

        if(mOnRepeatListener != null){
            mOnRepeatListener.onRepeatModeInit();
        }

        if(getABRepeatControl() != null){
            String startTime = Util.timeToString(getABRepeatControl().getABRepeatStartPosition());
            String endTime = Util.timeToString(getABRepeatControl().getABRepeatEndPosition());

            if(mBtnRepeatStart != null && mBtnRepeatStart instanceof Button){
                ((Button)mBtnRepeatStart).setText(startTime);
            }
            if(mBtnRepeatEnd != null && mBtnRepeatEnd instanceof Button){
                ((Button)mBtnRepeatEnd).setText(endTime);
            }
        }

        if(mSeekBar != null)
            mSeekBar.setSecondaryProgress(mSeekBar.getMax());

        if(mCheckBoxMenuABRepaet != null){
            mCheckBoxMenuABRepaet.setChecked(true);
        }
    }

    /**
     * The release callback fires only if the repeat layout was not already GONE, so repeated close
     * calls notify the listener once.
     */
    private void hideRepeatUI() {

        if (mRepeatLayout != null){
            if(mRepeatLayout.getVisibility() != View.GONE && mOnRepeatListener != null){
                mOnRepeatListener.onRepeatModeRelease();
            }
            mRepeatLayout.setVisibility(View.GONE);
        }


        if(mBtnRepeatStart != null) mBtnRepeatStart.setSelected(false);
        if(mBtnRepeatEnd != null) mBtnRepeatEnd.setSelected(false);
        if(mSeekBar != null) mSeekBar.setSecondaryProgress(0);
        if(mCheckBoxMenuABRepaet != null){
            mCheckBoxMenuABRepaet.setChecked(false);
        }
    }

    /**
     * The position text and bars move to the target before the seek is issued, so the UI jumps
     * even while the timer is stopped. A navigation value of 0 selects the one-argument seek.
     */
    private void seekTo(int pos) {
        setCurrentTime(pos);

        if(DataManager.getInstance(getContext()).getNavigationValue() == 0){
            getMediaPlayerControl().seekTo(pos);
        }else{
            getMediaPlayerControl().seekTo(pos, 0, 0);
        }
    }

    /**
     * Works without a repeat control; the listener is still told that a start position was set.
     */
    private void startRepeatMode(double position) {
        if(getABRepeatControl() != null)
            getABRepeatControl().setABRepeatStartPosition(position);

        if(mOnRepeatListener != null)
        {
            mOnRepeatListener.onSetRepeatStart();
        }
    }

    private void setEndRepeatPosition(double position) {
        if(getABRepeatControl() != null)
            getABRepeatControl().setABRepeatEndPostion(position);

        if(mSeekBar != null) {
            // The end mark shows as secondary progress: an end of 90000 in a 120000 ms duration
            // gives 750 of 1000.
            double progress = position / getMediaPlayerControl().getDuration() * (double)mSeekBar.getMax();
            mSeekBar.setSecondaryProgress((int)progress);
        }
        if(mOnRepeatListener != null) {
            mOnRepeatListener.onSetRepeatEnd();
        }
    }

    /**
     * Hours appear only when non-zero: 3725000 ms gives 1 hour, 2 minutes and 5 seconds, so
     * "01:02:05", while 65000 ms gives "01:05". Fractions of a second are dropped.
     */
    private String timeToString(double msec) {
        double sec = msec/1000.0;
        int min = (int)(sec / 60);
        int hour = min / 60;
        min = min % 60;
        sec = (int)(sec % 60);

        if (hour > 0)
            return String.format("%02d:%02d:%02d", hour, min, (int)sec);
        else
            return String.format("%02d:%02d", min, (int)sec);
    }

    private void setTotalTime(double millisecond) {
        if (mTextTotalTime != null)
            mTextTotalTime.setText(timeToString(millisecond));
    }

    /**
     * Shows at most one of the menu and the decoder-type layout. The tag is compared by reference,
     * so callers pass the constant itself; any other value, including null, hides both.
     */
    private void showLayout(String tag){
        if(TAG_DECODER_TYPE_LAYOUT == tag) {
            if(mMenuLayout != null)
                mMenuLayout.setVisibility(View.GONE);

            if(mDecoderTypeLayout != null)
                mDecoderTypeLayout.setVisibility(View.VISIBLE);
        }else if(TAG_MENU_LAYOUT == tag) {
            if(mMenuLayout != null)
                mMenuLayout.setVisibility(View.VISIBLE);

            if(mDecoderTypeLayout != null)
                mDecoderTypeLayout.setVisibility(View.GONE);
        }else{
            if(mMenuLayout != null)
                mMenuLayout.setVisibility(View.GONE);

            if(mDecoderTypeLayout != null)
                mDecoderTypeLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Stopping first keeps a single timer alive. Ticks start at once and repeat every 100 ms, and
     * removing any queued runnable before posting keeps at most one pending on the handler.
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
     * Nulling mTimer is what lets onInfo see that the timer is stopped on buffering end.
     */
    protected void stopTimer() {
        if (mTimer != null) {
            mTimer.purge();
            mTimer.cancel();
            mTimer = null;

            mTimerHandler.removeCallbacks(mTimerRunnable);
        }
    }

    /**
     * Restarts the clock timer, which ticks at once and then every second; each tick posts the
     * clock runnable to the handler created in init.
     */
    private void startPrintTimeTimer(){
        stopPrintTimeTimer();

        mPrintTimer = new Timer();
        mPrintTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                mPrintTimerHandler.post(mPrintTimerRunnable);
            }
        }, 0, 1000);
    }

    private void stopPrintTimeTimer(){
        if(mPrintTimer != null){
            mPrintTimer.purge();
            mPrintTimer.cancel();
            mPrintTimer = null;

            mPrintTimerHandler.removeCallbacks(mPrintTimerRunnable);
        }
    }

    @Override
    public boolean isShowChildeView() {
        return isShowPopupView();
    }

    @Override
    public void hideChildeView() {
        hidePopupView();
    }

    @Override
    public void setStatusBarMode(int mode) {
        // Mode 0 shows the clock and battery views, and any other mode hides them.
        if(mode == 0){
            showSystemInfo(true);
        }else{
            showSystemInfo(false);
        }
    }

    @Override
    public void updateControlls() {
        // A decoder type of 1, or API level 24 (N) and above, shows the playback-rate layout;
        // otherwise it is hidden. getMediaPlayerControl must be non-null here.
        if(getMediaPlayerControl().getDecoderType() == 1) {
            if(getPlaybackLayout() != null) {
                getPlaybackLayout().setVisibility(View.VISIBLE);
            }
        }else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            if(getPlaybackLayout() != null) {
                getPlaybackLayout().setVisibility(View.VISIBLE);
            }
        }else{
            if(getPlaybackLayout() != null) {
                getPlaybackLayout().setVisibility(View.GONE);
            }
        }
    }
}
