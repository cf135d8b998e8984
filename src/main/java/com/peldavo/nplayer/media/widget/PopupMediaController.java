/*
 * A compact popup media control bar that mirrors a MediaPlayerControl's state and sends the user's
 * taps back to it. init inflates the layout, wires one shared click listener and a seek bar
 * listener, and registers MCObserver with NotificationCenter for shuffle and repeat changes; close
 * unregisters those observers and stops the timer. Player events arrive through onInfo and
 * setMediaPlayer, which enable or disable the controls and start or stop a 100-step timer. While
 * that timer runs, each tick redraws the repeat, shuffle and play buttons and moves the seek bar
 * and time labels. A seek bar drag pauses that refresh and wraps the seek in
 * beginPreview/endPreview.
 */
package com.peldavo.nplayer.media.widget;

import android.content.Context;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.peldavo.nplayer.media.MediaPlayer;
import com.peldavo.nplayer.media.MediaPlayerPlayList;
import com.peldavo.nplayer.sdk.R;
import com.peldavo.nplayer.utils.NotificationCenter;
import com.peldavo.nplayer.utils.Util;

import java.util.HashMap;
import java.util.Observable;
import java.util.Observer;
import java.util.Timer;
import java.util.TimerTask;

public class PopupMediaController extends IMediaController{
    public final String TAG = PopupMediaController.class.getName();

    private ImageButton mBtnFullScreen;
    private ImageButton mBtnPrevFile, mBtnNextFile;
    private View mBtnClose;
    private SeekBar mSeekBar;

    private ImageButton mBtnBackward;
    private ImageButton mBtnForward;
    private ImageButton mBtnPlay;
    private ImageButton mBtnRepeat;
    private ImageButton mBtnShuffle;

    private TextView mTextCurTime;
    private TextView mTextDuration;
    private TextView mTextTitle;

    /**
     * Whether the player was playing when a preview began; endPreview resumes playback only when
     * this is true, then clears it.
     */
    private boolean mIsPlaying = false;

    private MCObserver mObserver;

    /**
     * Receives the NotificationCenter posts registered in init; arg is a map whose
     * "notificationName" entry picks the branch, and both branches just redraw the repeat and
     * shuffle buttons once a player with a playlist is attached.
     */
    private class MCObserver implements Observer {

        @Override
        public void update(Observable o, Object arg) {
            Log.i(TAG, "update");
            HashMap<String, Object> map = (HashMap<String, Object>)arg;
            String notificationName = (String)map.get("notificationName");

            Log.i(TAG, "update : " + notificationName);
            if(notificationName.equalsIgnoreCase("onShuffleChanged")) {
                Log.e(TAG, "update : " + notificationName);
                if(getMediaPlayerControl() != null && getMediaPlayerControl().getMediaPlayerPlayList() != null) {
                    Boolean isShuffle = (Boolean) map.get("userInfo");
                    updateControlls();
                }
            }else if(notificationName.equalsIgnoreCase("onRepeatChanged")){
                Log.e(TAG, "update : " + notificationName);
                if(getMediaPlayerControl() != null && getMediaPlayerControl().getMediaPlayerPlayList() != null) {
                    updateControlls();
                }
            }
        }
    }

    public PopupMediaController(Context context){
        super(context);
        init();
    }

    @Override
    public void setMediaPlayer(MediaPlayerControl player){
        super.setMediaPlayer(player);
        if(player != null) {
            if (player.getOpenState() == MediaPlayer.MEDIA_INFO_OPENSTATE_OPENED) {
                setEnabled(true);
                setCurrentTime(0);

                if (player.getPlaybackState() == MediaPlayer.MEDIA_INFO_PLAYSTATE_PLAYING) {
                    startTimer();
                } else {
                    updateControlls();
                    setCurrentTime(getMediaPlayerControl().getCurrentPosition());
                }
            } else {
                initController();
                setEnabled(false);
            }
        }
    }

    @Override
    public void setEnabled(boolean enable){
        super.setEnabled(enable);

        boolean isAvailable = false;

        if(getMediaPlayerControl() != null && getMediaPlayerControl().getDuration() > 0)
            isAvailable = true;

        if(mSeekBar != null)
            mSeekBar.setEnabled(enable && isAvailable);
        if(mBtnNextFile != null)
            mBtnNextFile.setEnabled(true);
        if(mBtnBackward != null)
            mBtnBackward.setEnabled(enable && isAvailable);
        if(mBtnPlay != null)
            mBtnPlay.setEnabled(enable);
        if(mBtnForward != null)
            mBtnForward.setEnabled(enable && isAvailable);
        if(mBtnPrevFile != null)
            mBtnPrevFile.setEnabled(true);
    }

    @Override
    public void setTitle(String title){
        initController();
        mTextTitle.setText(title);
    }

    @Override
    public void onScalingModeChanged(int scalingMode){
    }


    @Override
    public void setStatusBarMode(int mode) {
    }

    @Override
    public void onInfo(MediaPlayerControl mediaPlayer, int what, int extra){
        switch(what) {
            // These codes and MEDIA_INFO_OPENSTATE_CLOSED change nothing here.
            case MediaPlayer.MEDIA_INFO_BUFFERING_START:
            case MediaPlayer.MEDIA_INFO_PLAYBACK_RATE_UPDATE:
                break;
            // A new file is loading, so the old position and duration are wiped and the controls
            // disabled until OPENED or AUTHORIZED arrives.
            case MediaPlayer.MEDIA_INFO_OPENSTATE_OPENING:
                initController();
                setEnabled(false);
                break;
            case MediaPlayer.MEDIA_INFO_OPENSTATE_OPENED:
                // Resets the clock before enabling, so setEnabled sees the new file's duration
                // when it decides whether seeking is available.
                setCurrentTime(0);
                setEnabled(true);
                break;
            case MediaPlayer.MEDIA_INFO_OPENSTATE_CLOSED:
                break;
            case MediaPlayer.MEDIA_INFO_OPENSTATE_AUTHORIZING:
                setEnabled(false);
                break;
            case MediaPlayer.MEDIA_INFO_OPENSTATE_AUTHORIZED:
                setEnabled(true);
                break;
            // The periodic refresh runs only while this code is in effect.
            // MEDIA_INFO_PLAYSTATE_PAUSED and MEDIA_INFO_PLAYSTATE_STOPPED stop it.
            case MediaPlayer.MEDIA_INFO_PLAYSTATE_PLAYING:
                // startTimer first cancels any running timer, so repeated PLAYING events leave
                // only one refresh loop.
                setEnabled(true);
                startTimer();

                if(mBtnPlay != null)
                    mBtnPlay.setSelected(true);
                break;
            case MediaPlayer.MEDIA_INFO_PLAYSTATE_PAUSED:
                stopTimer();
                if(mBtnPlay != null)
                    mBtnPlay.setSelected(false);
                break;
            case MediaPlayer.MEDIA_INFO_PLAYSTATE_STOPPED:
                stopTimer();
                break;
        }
    }

    @Override
    public void close(){
        stopTimer();

        NotificationCenter.defaultCenter().removeObserver("onShuffleChanged", mObserver);
        NotificationCenter.defaultCenter().removeObserver("onRepeatChanged", mObserver);
    }

    @Override
    public void onResume() {
        //Nothing
    }

    @Override
    public void onPause() {
        //Nothing
    }


    @Override
    public View getBtnUnlock(){
        return null;
    }

    @Override
    public void lockUI(){
        //nothing
    }

    @Override
    public void unlockUI(){
        //nothing
    }

    @Override
    public boolean isPossibleHideUI(){
        //If possible to hide UI, pass TRUE.
        return true;
    }

    @Override
    public boolean isLockUI() {
        return false;
    }

    @Override
    public boolean isShowChildeView() {
        return false;
    }

    @Override
    public void hideChildeView() {}



    @Override
    public void setCurrentTime(double time){
        if(getMediaPlayerControl().getDuration() <= 0)
            return;

        if(isSeekBarTracking)
            return;

        if(mSeekBar != null)
            mSeekBar.setProgress((int) ((time / getMediaPlayerControl().getDuration()) * mSeekBar.getMax()));

        updateTimeText(time);
    }

    @Override
    public void updateControlls(){
        if(getMediaPlayerControl() == null)
            return;

        if(getMediaPlayerControl().getMediaPlayerPlayList() == null)
            return;

        MediaPlayerPlayList.REPEAT_MODE repeat = getMediaPlayerControl().getMediaPlayerPlayList().getRepeatMode();
        if(repeat == MediaPlayerPlayList.REPEAT_MODE.REPEAT_MODE_NONE) {
            mBtnRepeat.setImageResource(R.drawable.repeat_normal);
            mBtnRepeat.setColorFilter(getResources().getColor(android.R.color.white));
        }else if(repeat == MediaPlayerPlayList.REPEAT_MODE.REPEAT_MODE_ONE) {
            mBtnRepeat.setImageResource(R.drawable.repeat_one_normal);
            mBtnRepeat.setColorFilter(getResources().getColor(android.R.color.white));
        }else if(repeat == MediaPlayerPlayList.REPEAT_MODE.REPEAT_MODE_ALL) {
            mBtnRepeat.setImageResource(R.drawable.repeat_normal);
            mBtnRepeat.setColorFilter(getResources().getColor(R.color.media_controller_icon_color));
        }

        boolean isShuffle = getMediaPlayerControl().getMediaPlayerPlayList().isShuffle();
        if(isShuffle) {
            mBtnShuffle.setImageResource(R.drawable.shuffle_normal);
            mBtnShuffle.setColorFilter(getResources().getColor(R.color.media_controller_icon_color));
        }else  {
            mBtnShuffle.setImageResource(R.drawable.shuffle_normal);
            mBtnShuffle.setColorFilter(getResources().getColor(android.R.color.white));
        }

        // The play button's selected state is synced only while the open state matches
        // MEDIA_INFO_OPENSTATE_OPENED.
        if(getMediaPlayerControl() != null && getMediaPlayerControl().getOpenState() == MediaPlayer.MEDIA_INFO_OPENSTATE_OPENED){
            if(getMediaPlayerControl().isPlaying()){
                if(mBtnPlay != null)
                    mBtnPlay.setSelected(true);
            }else{
                if(mBtnPlay != null)
                    mBtnPlay.setSelected(false);
            }
        }
    }

    @Override
    public void beginPreview() {
        mIsPlaying = getMediaPlayerControl().isPlaying();
        if(mIsPlaying)
            getMediaPlayerControl().suspendPause();
        getMediaPlayerControl().beginPreview();
    }

    @Override
    public void endPreview(){
        if(mIsPlaying) {
            getMediaPlayerControl().suspendResume();
            mIsPlaying = false;
        }
        getMediaPlayerControl().endPreview();
    }

    /**
     * Must run before any other method touches the views; every field set here is read without
     * further lookup afterwards.
     */
    private void init(){
        LayoutInflater inflater = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.popup_media_controller, this);

        mBtnClose = findViewById(R.id.btn_close);

        mSeekBar = (SeekBar)findViewById(R.id.seek_bar);
        mSeekBar.setPadding(0, 0, 0, 0);

        mTextCurTime = (TextView)findViewById(R.id.text_cur_time);
        mTextDuration = (TextView)findViewById(R.id.text_duration);

        mBtnPrevFile = (ImageButton)findViewById(R.id.btn_prev_file);
        mBtnBackward = (ImageButton)findViewById(R.id.btn_backward);
        mBtnPlay = (ImageButton)findViewById(R.id.btn_play);
        mBtnForward = (ImageButton)findViewById(R.id.btn_forward);
        mBtnNextFile = (ImageButton)findViewById(R.id.btn_next_file);

        mTextTitle = (TextView)findViewById(R.id.text_title);
        mBtnFullScreen = (ImageButton)findViewById(R.id.btn_fullsize);

        mBtnRepeat = (ImageButton)findViewById(R.id.btn_repeat_mode);
        mBtnShuffle = (ImageButton)findViewById(R.id.btn_shuffle);

        //Seek bar
        mSeekBar.setThumb(ContextCompat.getDrawable(getContext(), android.R.color.transparent));
        // A maximum of 1000 gives seek positions in thousandths of the duration.
        mSeekBar.setMax(1000);
        mSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            private boolean mIsPlaying = false;

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                beginPreview();

                isSeekBarTracking = true;
                stopTimer();

                if(mOnSeekBarChangeListener != null)
                    mOnSeekBarChangeListener.onStartTrackingTouch(seekBar);
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                endPreview();
                // Releasing at the very end seeks to the duration minus 5000 instead of the end
                // itself; otherwise the target is duration * progress / max, e.g. 120000 * 500 /
                // 1000 = 60000.
                if(seekBar.getMax() == seekBar.getProgress())
                    getMediaPlayerControl().seekTo(getMediaPlayerControl().getDuration() - 5000);
                else
                    getMediaPlayerControl().seekTo((getMediaPlayerControl().getDuration() * seekBar.getProgress()) / mSeekBar.getMax());

                // The refresh restarts before the tracking flag clears, but ticks are posted to
                // the same handler thread, so none runs until this method returns.
                startTimer();

                isSeekBarTracking = false;


                if(mOnSeekBarChangeListener != null)
                    mOnSeekBarChangeListener.onStopTrackingTouch(seekBar);
            }

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Shows the time under the finger while dragging; setCurrentTime returns early in
                // that state, so this is the only label update during a drag.
                if(getMediaPlayerControl().getDuration() > 0)
                    updateTimeText((int) ((getMediaPlayerControl().getDuration() * progress) / mSeekBar.getMax()));

                if(mOnSeekBarChangeListener != null)
                    mOnSeekBarChangeListener.onProgressChanged(seekBar, progress, fromUser);
            }
        });

        View.OnClickListener clickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                    if(v.getId() == R.id.btn_screen_lock) {
                        if(isLockUI())
                            unlockUI();
                        else
                            lockUI();

                    }else if(v.getId() == R.id.btn_prev_file) {
                        // Near the start of the file (under 5000) this goes to the previous file;
                        // later it restarts the current one from 0.
                        if (getMediaPlayerControl().getCurrentPosition() < 5000)
                            getMediaPlayerControl().playPrevFile();
                        else
                            getMediaPlayerControl().seekTo(0);

                    } else if(v.getId() == R.id.btn_backward){
                        double currentPos = getMediaPlayerControl().getCurrentPosition();
                        // Clamps to 0 so a step back near the start never yields a negative
                        // position.
                        if(currentPos - UNIT_BACKWARD_SECOND < 0)
                            currentPos = 0;
                        else
                            currentPos -= UNIT_BACKWARD_SECOND;

                        seekTo((int)currentPos);

                    } else if(v.getId() == R.id.btn_play) {
                        if (!getMediaPlayerControl().isPlaying())
                            getMediaPlayerControl().start();
                        else
                            getMediaPlayerControl().pause();

                    }else if(v.getId() == R.id.btn_forward){
                        double currentPos = getMediaPlayerControl().getCurrentPosition();
                        // A step that would pass the duration lands at the duration minus 5000
                        // instead.
                        if(currentPos + UNIT_FORWARD_SECOND > getMediaPlayerControl().getDuration())
                            currentPos = getMediaPlayerControl().getDuration() - 5000;
                        else
                            currentPos += UNIT_FORWARD_SECOND;

                        seekTo((int)currentPos);

                    }else if(v.getId() == R.id.btn_next_file) {
                        getMediaPlayerControl().playNextFile();
                    }else if(v.getId() == R.id.btn_change_scale_mode){
                        if(mVideoView != null)
                            mVideoView.toggleScreen();
                    }else if(v.getId() == R.id.btn_unlock){
                        unlockUI();
                    } else if (v.getId() == R.id.btn_fullsize || v.getId() == R.id.btn_close) {
                        // Full screen and close are not handled here; they are passed on to the
                        // menu listener, if one is set.
                        if (mOnMenuClickListener != null)
                            mOnMenuClickListener.onClick(v);
                    } else if(v.getId() == R.id.btn_repeat_mode){
                        // Each tap advances the mode in the cycle NONE, ALL, ONE, back to NONE.
                        // The icon is not changed here; updateControlls redraws it on the next
                        // tick or when an onRepeatChanged post reaches MCObserver.
                        MediaPlayerPlayList.REPEAT_MODE repeatMode = getMediaPlayerControl().getMediaPlayerPlayList().getRepeatMode();
                        if(repeatMode == MediaPlayerPlayList.REPEAT_MODE.REPEAT_MODE_NONE)
                            getMediaPlayerControl().getMediaPlayerPlayList().setRepeatMode(MediaPlayerPlayList.REPEAT_MODE.REPEAT_MODE_ALL);
                        else if(repeatMode == MediaPlayerPlayList.REPEAT_MODE.REPEAT_MODE_ALL)
                            getMediaPlayerControl().getMediaPlayerPlayList().setRepeatMode(MediaPlayerPlayList.REPEAT_MODE.REPEAT_MODE_ONE);
                        else if(repeatMode == MediaPlayerPlayList.REPEAT_MODE.REPEAT_MODE_ONE)
                            getMediaPlayerControl().getMediaPlayerPlayList().setRepeatMode(MediaPlayerPlayList.REPEAT_MODE.REPEAT_MODE_NONE);
                    }else if(v.getId() == R.id.btn_shuffle){
                        boolean isShuffle = getMediaPlayerControl().getMediaPlayerPlayList().isShuffle();
                        // The shuffle flag is set through the player rather than the playlist; the
                        // button's tint changes later, in updateControlls.
                        getMediaPlayerControl().setShuffle(!isShuffle);
                    }

                // Posted after every handled tap, whatever the button.
                NotificationCenter.defaultCenter().postNotification("onUpdateHideUITime", null);
            }
        };

        mBtnPrevFile.setOnClickListener(clickListener);
        mBtnBackward.setOnClickListener(clickListener);
        mBtnPlay.setOnClickListener(clickListener);
        mBtnForward.setOnClickListener(clickListener);
        mBtnNextFile.setOnClickListener(clickListener);
        mBtnFullScreen.setOnClickListener(clickListener);
        mBtnClose.setOnClickListener(clickListener);

        mBtnRepeat.setOnClickListener(clickListener);
        mBtnShuffle.setOnClickListener(clickListener);

        mObserver = new MCObserver();
        NotificationCenter.defaultCenter().addObserver("onShuffleChanged", mObserver);
        NotificationCenter.defaultCenter().addObserver("onRepeatChanged", mObserver);
    }

    /**
     * Resets the bar to 0 and both labels to a placeholder so no stale position shows while no
     * file is available.
     */
    private void initController(){
        if(mSeekBar != null)
            mSeekBar.setProgress(0);
        if(mTextCurTime != null)
            mTextCurTime.setText("--:--");
        if(mTextDuration != null)
            mTextDuration.setText("--:--");
    }


    protected void startTimer(){
        // Stopping first keeps at most one timer alive. The TimerTask runs on the Timer's own
        // background thread every 100 after no delay, so it only posts mTimerRunnable to
        // mTimerHandler instead of touching views. Removing the callback before posting leaves at
        // most one refresh queued.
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

    protected void stopTimer(){
        // After cancelling, any refresh already queued on the handler is dropped, so no update
        // runs once the timer is stopped.
        if(mTimer != null){
            mTimer.purge();
            mTimer.cancel();
            mTimer = null;

            mTimerHandler.removeCallbacks(mTimerRunnable);
        }
    }

    private Timer mTimer;

    /**
     * Runs on the handler's thread for each tick and redraws the buttons, the seek bar and the
     * labels from the player's current position.
     */
    private Runnable mTimerRunnable = new Runnable() {
        @Override
        public void run() {
            updateControlls();
            setCurrentTime(getMediaPlayerControl().getCurrentPosition());
        }
    };

    /**
     * Created with the no-argument Handler constructor, so it is bound to the looper of the thread
     * that constructs this view.
     */
    private Handler mTimerHandler = new Handler();

    /**
     * True from the start to the end of a seek bar drag; while set, setCurrentTime leaves the bar
     * and labels alone.
     */
    private boolean isSeekBarTracking;

    private void updateTimeText(double time) {
        // At the normal rate each label has one line. At another rate a second line divides the
        // value by the rate; with time 60 and rate 2.0 the second line shows 30.
        double pbRate = getMediaPlayerControl().getPlaybackRate();
        if(mTextCurTime != null) {
            if(pbRate == 1.0)
                mTextCurTime.setText(Util.timeToString(time));
            else
                mTextCurTime.setText(Util.timeToString(time) + "\n" + Util.timeToString(time / pbRate));
        }
        if(mTextDuration != null) {
            // Shows time minus duration, so the value is negative before the end; with time 30 and
            // duration 90 it is -60.
            double remainingTime = time - getMediaPlayerControl().getDuration();
            if(pbRate == 1.0)
                mTextDuration.setText(Util.timeToString(remainingTime));
            else
                mTextDuration.setText(Util.timeToString(remainingTime) + "\n" + Util.timeToString(remainingTime / pbRate));
        }
    }

    private void seekTo(int currentPos){
        // Moves the bar and labels before asking the player to seek, so the display jumps at once
        // instead of waiting for the next tick.
        setCurrentTime(currentPos);
        getMediaPlayerControl().seekTo(currentPos);
    }
}
