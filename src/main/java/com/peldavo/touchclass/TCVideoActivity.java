/*
 * Plays one video full screen and hands the playback position back to the caller when the user
 * leaves. The URL, start time, index and element data come from the intent on first launch or from
 * the saved bundle after recreation. They must be set before initVideo uses them. Player callbacks
 * seek to the start time once prepared, report play and pause to TCStudyManager as element start
 * and end, and rewind on completion. Leaving by back or the full-screen button goes through
 * finishWidthData, which closes the element and returns time, index and play state as the result.
 */
package com.peldavo.touchclass;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Bundle;
import android.util.Log;

import com.peldavo.nplayer.media.MediaPlayer;
import com.peldavo.touchclass.api.TCSession;
import com.peldavo.touchclass.manager.TCStudyManager;
import com.peldavo.touchclass.util.TCUtil;
import com.peldavo.touchclass.view.nplayer.CustomMediaController;
import com.peldavo.touchclass.view.nplayer.NewinVideoView;

import java.util.HashMap;
import java.util.Map;

/**
 * 비디오를 수행하는 Activity
 */
public class TCVideoActivity extends TCStudyCheckActivity {
    static final String TAG = "TCVideoActivity";

    private String mUrl;
    /**
     * Start offset for the first seek; it is not updated during playback, so a saved bundle stores
     * the value received, not the current position.
     */
    private double mTime;
    private int mPosition;
    private NewinVideoView mVideoView;
    private Map mPageHashData;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_tv_video);

        // The bundle takes precedence so a recreated activity restores the fields it saved rather
        // than rereading the intent.
        if (savedInstanceState != null) onRestoreInstance(savedInstanceState);
        else initIntent();

        mVideoView = (NewinVideoView) findViewById(R.id.video_view);

        TCUtil.sendNameGoogleAnalytics(getApplication(), "TCVideoActivity");

        initVideo();

        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        TCSession.getInst().onSaveInstanceState(this, outState);

        outState.putString("video_url", mUrl);
        outState.putDouble("video_time", mTime);
        outState.putInt("video_index", mPosition);
        // The cast requires the element data to be a HashMap or null; any other Map type throws
        // ClassCastException here.
        outState.putSerializable("Element_data", (HashMap) mPageHashData);
    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);

        // Reassigns the same fields that onCreate already restored from this bundle.
        onRestoreInstance(savedInstanceState);
    }

    @Override
    public void onRestoreInstance(Bundle savedInstanceState)
    {
        super.onRestoreInstance(savedInstanceState);

        mUrl = savedInstanceState.getString("video_url");
        mTime = savedInstanceState.getDouble("video_time", 0);
        mPosition = savedInstanceState.getInt("video_index");
        // Keys match those written in onSaveInstanceState and read in initIntent, so both paths
        // fill the fields the same way.
        mPageHashData = (Map) savedInstanceState.getSerializable("Element_data");
    }

    @Override
    protected void initIntent() {
        Intent intent = this.getIntent();
        mUrl = intent.getStringExtra("video_url");
        mTime = intent.getDoubleExtra("video_time", 0);
        mPosition = intent.getIntExtra("video_index", 0);
        mPageHashData = (Map) intent.getSerializableExtra("Element_data");

        super.initIntent();
    }

    @Override
    protected void onStart(){
        super.onStart();
        TCUtil.sendStartGoogleAnalytics(this);
    }

    @Override
    protected void onStop(){
        super.onStop();
        TCUtil.sendStopGoogleAnalytics(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        mVideoView.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();

        mVideoView.onPause();
        if (mVideoView.isPlaying()) {
            mVideoView.pause();
        }

        // Playback is stopped only when the activity is finishing; otherwise the video is just
        // paused.
        if (isFinishing()) {
            mVideoView.stopPlayback();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        mVideoView.stopPlayback();
        mVideoView.close();
        // Cleared after closing; toggleRotation checks for null before using the view.
        mVideoView = null;
    }

    private void initVideo(){
        mVideoView.setFullScreen(true);

        mVideoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {

                // A zero or negative time starts from the beginning; for example a time of 12.5
                // seeks to 12.5 before start is called.
                if (mTime > 0) {
                    mp.seekTo(mTime);
                }
                mp.start();
            }
        });

        mVideoView.setOnInfoListener(new MediaPlayer.OnInfoListener() {
            @Override
            public boolean onInfo(MediaPlayer mp, int what, int extra) {

                switch (what) {
                    case MediaPlayer.MEDIA_INFO_OPENSTATE_OPENED:
                        Log.i(TAG, "MEDIA_INFO_OPENSTATE_OPENED");
                        break;
                    case MediaPlayer.MEDIA_INFO_BUFFERING_END:
                        Log.i(TAG, "MEDIA_INFO_BUFFERING_END");
                        break;
                    case MediaPlayer.MEDIA_INFO_PLAYBACK_RATE_UPDATE:
                        Log.i(TAG, "MEDIA_INFO_PLAYBACK_RATE_UPDATE");
                        break;
                    case MediaPlayer.MEDIA_INFO_PLAYSTATE_PLAYING:
                        // Playing and paused states mark the start and end of the study element in
                        // TCStudyManager; finishWidthData also ends the element on exit.
                        TCStudyManager.getInst().setElementStart();
                        break;
                    case MediaPlayer.MEDIA_INFO_PLAYSTATE_PAUSED:
                        TCStudyManager.getInst().setElementEnd();
                        break;
                }

                return false;
            }
        });

        mVideoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                // Rewinds after the video ends so the next play starts at the beginning; nothing
                // here restarts playback.
                mp.seekTo(0.0);
            }
        });

        mVideoView.setOnCustomMediaControllerListener(new CustomMediaController.OnCustomMediaControllerListener() {
            @Override
            public void onScreenRotateEvent() {
                toggleRotation();
            }

            @Override
            public void onFullscreenEvent(boolean isFullscreen) {
                // Leaving full screen ends the activity with its result, requesting portrait as it
                // finishes.
                finishWidthData();
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
            }

            @Override
            public void onSeekTouch(boolean isTouch) {

            }
        });

        // With no URL there is nothing to play, so the activity finishes right away.
        if( mUrl != null )
            mVideoView.setVideoURL(mUrl);
        else
            finish();
    }

    @Override
    public void onBackPressed() {
        // Back does not call super, so the result intent is set before the activity finishes.
        finishWidthData();
    }

    private void finishWidthData() {
        TCStudyManager.getInst().setElementEnd();
        // Runs before the position is read below.
        mVideoView.saveCurrentPostition();

        Intent intent = new Intent();
        // The caller receives the current playback position, the unchanged index, and whether the
        // video was still playing at exit.
        intent.putExtra("video_time", mVideoView.getCurrentPosition());
        intent.putExtra("video_index", mPosition);
        intent.putExtra("video_isplay", mVideoView.isPlaying());
        setResult(RESULT_OK, intent);
        finish();
    }

    private void toggleRotation() {
        if (mVideoView == null) {
            return;
        }
        // Picks the opposite of the current configuration, so each rotate press swaps between
        // sensor portrait and sensor landscape.
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            // start SENSOR PORTRAIT ORIENTATION
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
        } else {
            // start SENSOR LANDSCAPE ORIENTATION
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
        }
    }
}
