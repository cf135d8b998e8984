/*
 * Shows one video opinion as a thumbnail with a play button; the player view is built on the first
 * play tap and released on detach or destroyMedia. setData stores the Op_Mov URL and loads a
 * preview image named after the video file. Tapping play wires the player's listeners and hands it
 * that URL. When playback starts, the item broadcasts its Op_Id, and every attached item of this
 * class with a player and a different id pauses its own player. isOterVideoStart marks that pause
 * so it is not reported to TCStudyManager as an element end.
 */
package com.peldavo.touchclass.view.opinion;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.peldavo.nplayer.media.MediaPlayer;
import com.peldavo.touchclass.R;
import com.peldavo.touchclass.api.TCSession;
import com.peldavo.touchclass.manager.TCStudyManager;
import com.peldavo.touchclass.util.Log;
import com.peldavo.touchclass.util.SecureUtil;
import com.peldavo.touchclass.util.TCImage;
import com.peldavo.touchclass.util.TCURL;
import com.peldavo.touchclass.view.nplayer.CustomMediaController;
import com.peldavo.touchclass.view.nplayer.NewinVideoView;

import java.util.Map;

public class OpinionVideoItemView extends OpinionItemView {
    private NewinVideoView mVideoView;
    private ImageView mThumbImageView;
    private RelativeLayout mThumbLayout;
    /**
     * Set by setData from Op_Mov and handed to the player again on every play tap.
     */
    String mUrl;
    /**
     * Non-null only while registered, so registerReceiver and unRegisterReceiver can each be
     * called repeatedly without registering twice or unregistering an unknown receiver.
     */
    private BroadcastReceiver mOtherVideoStartReceiver = null;
    /**
     * True only between another item's broadcast pausing this player and the PAUSED event that
     * follows; PLAYING and PAUSED both reset it.
     */
    private boolean isOterVideoStart = false;
    /**
     * Reset to 0 in initVideo; the shown code reads it nowhere else.
     */
    private int mRepeatCount = 0;

    /**
     * Only this constructor runs initVideo; the AttributeSet constructor leaves the thumbnail
     * views and click handlers unset.
     */
    public OpinionVideoItemView(Context context, int excuteType) {
        super(context, excuteType);
        initVideo();
    }

    public OpinionVideoItemView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onDetachedFromWindow() {
        // Unregistering before releasing the player means no pause broadcast can reach a player
        // that is being closed. Unlike destroyMedia, no position is saved here.
        super.onDetachedFromWindow();
        unRegisterReceiver();
        if (mVideoView != null) {
            mVideoView.stopPlayback();
            mVideoView.close();
            mThumbLayout.removeView(mVideoView);
            // Nulling the field makes the next play tap build a fresh player.
            mVideoView = null;
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        registerReceiver();
    }

    private void showDetail() {
        if (mOnContentListener != null) {
            mOnContentListener.onOpinionDetailEvent(mPosition);
        }
    }

    private void initVideo() {
        mRepeatCount = 0;
        findViewById(R.id.stub_video).setVisibility(View.VISIBLE);
        mThumbLayout = (RelativeLayout) findViewById(R.id.video_thumb_layout);
        mThumbImageView = (ImageView) findViewById(R.id.video_thumb_iamge);
        findViewById(R.id.click_view).setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View arg0) {
                // execute type 3 opens the detail view instead of controlling playback
                if (mExcuteTeyp != 3) {
                    // Before the first play tap there is no player, so taps on click_view do
                    // nothing.
                    if (mVideoView != null) {
                        mVideoView.toggleVideoController();
                    }
                } else {
                    showDetail();
                }
            }
        });

        findViewById(R.id.video_thumb_play_btn).setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                if (mExcuteTeyp != 3) {
                    // The player is built once; later taps reuse it and only call setURL again.
                    if (mVideoView == null) {
                        mVideoView = new NewinVideoView(getContext());
                        mThumbLayout.addView(mVideoView);
                        // The thumbnail image and the controller's default size both take the
                        // layout's current size, read at tap time.
                        mThumbImageView.getLayoutParams().width = mThumbLayout.getWidth();
                        mThumbImageView.getLayoutParams().height = mThumbLayout.getHeight();
                        mVideoView.setMediaControllerDefaultSize(mThumbLayout.getWidth(), mThumbLayout.getHeight());
                        mVideoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {

                            @Override
                            public void onPrepared(MediaPlayer mp) {
                                // A positive last position from the player resumes there; 0 or
                                // less starts from the beginning.
                                double seekTime = mVideoView.getLastPosition();
                                if(seekTime>0){
                                    mp.seekTo(seekTime);
                                }
                                mp.start();
                            }
                        });

                        mVideoView.setOnInfoListener(new MediaPlayer.OnInfoListener() {
                            @Override
                            public boolean onInfo(MediaPlayer mp, int arg1, int arg2) {
                                switch (arg1) {
                                    case MediaPlayer.MEDIA_INFO_OPENSTATE_OPENED:
                                        android.util.Log.i("OpinionItemView", "MEDIA_INFO_OPENSTATE_OPENED");
                                        break;
                                    case MediaPlayer.MEDIA_INFO_BUFFERING_END:
                                        android.util.Log.i("OpinionItemView", "MEDIA_INFO_BUFFERING_END");
                                        break;

                                    case MediaPlayer.MEDIA_INFO_PLAYBACK_RATE_UPDATE:
                                        android.util.Log.i("OpinionItemView", "MEDIA_INFO_PLAYBACK_RATE_UPDATE");
                                        break;
                                    // playback started
                                    case MediaPlayer.MEDIA_INFO_PLAYSTATE_PLAYING:
                                        // Clearing the flag here stops a stale true from hiding a
                                        // later genuine pause. The broadcast then tells other
                                        // items to pause.
                                        isOterVideoStart = false;
                                        sendBroadCast();
                                        TCStudyManager.getInst().setElementStart();
                                        break;
                                    // playback paused
                                    case MediaPlayer.MEDIA_INFO_PLAYSTATE_PAUSED:
                                        com.peldavo.touchclass.util.Log.e("OpinionItemView", "MEDIA_INFO_PLAYSTATE_PAUSED " + isOterVideoStart + " " + (String) mOpinionItem.get("Op_Id"));
                                        // A pause caused by another item starting is not recorded
                                        // as an element end, because that other item's PLAYING
                                        // event reports its own start. A pause the user makes
                                        // still calls setElementEnd.
                                        if (!isOterVideoStart) {
                                            TCStudyManager.getInst().setElementEnd();
                                        }
                                        isOterVideoStart = false;
                                        break;

                                }
                                return false;
                            }
                        });
                        mVideoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {

                            @Override
                            public void onCompletion(MediaPlayer mp) {
                                // Rewinding to 0 after completion means the next play starts from
                                // the beginning; it does not restart playback.
                                mp.seekTo(0.0);
                            }
                        });
                        mVideoView.setOnCustomMediaControllerListener(new CustomMediaController.OnCustomMediaControllerListener() {

                            @Override
                            public void onSeekTouch(boolean isTouch) {
                            }

                            @Override
                            public void onScreenRotateEvent() {
                            }

                            @Override
                            public void onFullscreenEvent(boolean isFullscreen) {
                                if(mOnContentListener != null) {
                                    // The host receives the URL, this row's position and the
                                    // current time, so it can continue full-screen playback from
                                    // the same point.
                                    mOnContentListener.onVideoFullScreenEvent((String)mOpinionItem.get("Op_Mov"), mPosition, mVideoView.getCurrentPosition());
                                }
                            }
                        });
                    }
                    // The URL is set on every tap, including when the player already exists.
                    mVideoView.setURL(mUrl);
                } else {
                    showDetail();
                }
            }
        });
    }

    @Override
    public void setData(Map data) {
        super.setData(data);
        // The value must be a path whose file name contains a dot, because setThumbImageUrl cuts
        // the name at the last "/" and the last ".".
        mUrl = (String) data.get("Op_Mov");
        mThumbLayout.setVisibility(View.VISIBLE);
        setThumbImageUrl(mUrl);
    }

    public void setThumbImageUrl(String videoRealUrl) {
        String imageUrl;
        // Example: "a/b/clip.mp4" gives the name "clip" between the last "/" and the last ".", so
        // the URL becomes domain + "/" + cpId + "/preview/clip.png". A URL with no "." makes
        // substring throw.
        imageUrl = TCURL.getResourceDomain() + "/" + TCSession.getInst().getCpId() + "/preview/" + videoRealUrl.substring(videoRealUrl.lastIndexOf("/") + 1, videoRealUrl.lastIndexOf(".")) + ".png";
        Log.e(getClass().getName(), imageUrl);
        Glide.with(getContext()).load(SecureUtil.getUrl(TCImage.getResizeImageUrl(imageUrl, "s"))).listener(new RequestListener<Drawable>() {
            @Override
            public boolean onLoadFailed(GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                return false;
            }

            @Override
            public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                // The 100 ms delay lets the image view be laid out with the loaded image before
                // its width and height are read. If no player exists yet, nothing is resized.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (mVideoView != null) {
                            mVideoView.setMediaControllerLoadSize(mThumbImageView.getWidth(), mThumbImageView.getHeight());
                        }
                    }
                }, 100);
                // Returning false lets Glide still place the drawable into the image view.
                return false;
            }
        }).into(mThumbImageView);
    }

    @Override
    public void pauseMedia() {
        if (mVideoView != null) {
            // The position is saved whether or not the player is playing; pause is only called
            // while playing.
            mVideoView.saveCurrentPostition();
            if (mVideoView.isPlaying())
                mVideoView.pause();
        }
    }

    @Override
    public void destroyMedia() {
        if (mVideoView != null) {
            // Same teardown as onDetachedFromWindow, except the position is saved first; the
            // receiver stays registered.
            mVideoView.saveCurrentPostition();
            mVideoView.stopPlayback();
            mVideoView.close();
            mThumbLayout.removeView(mVideoView);
            mVideoView = null;
        }
    }

    @Override
    public void setMediaTime(int position, double time, boolean bPlay) {
        if (mVideoView != null) {
            // Hosts can call this on every item: only the item whose mPosition matches seeks, and
            // it starts only when bPlay is true.
            if (mPosition == position) {
                mVideoView.seekTo(time);

                if (bPlay) {
                    mVideoView.start();
                }
            }
        }
    }

    @Override
    public void resumeMedia() {
        if (mVideoView != null) {
            mVideoView.resume();
        }
    }

    private void sendBroadCast() {
        // The action string must match the filter in registerReceiver exactly, or no item receives
        // the event.
        Intent intent = new Intent("com.peldavo.touchclass.broadcast.video'");
        intent.putExtra("Op_Id", (String) mOpinionItem.get("Op_Id"));
        getContext().sendBroadcast(intent);
    }

    private void registerReceiver() {
        // The guard stops a second attach from registering a second receiver.
        if (mOtherVideoStartReceiver == null) {
            IntentFilter intent = new IntentFilter("com.peldavo.touchclass.broadcast.video'");
            mOtherVideoStartReceiver = new BroadcastReceiver() {

                @Override
                public void onReceive(Context arg0, Intent intent) {
                    String opId = intent.getStringExtra("Op_Id");
                    String myId = (String) mOpinionItem.get("Op_Id");
                    if (mVideoView != null) {
                        // The sender also receives its own broadcast, but its id matches, so it
                        // keeps playing. A missing id pauses every other item that has a player.
                        if (opId == null || !opId.equals(myId)) {
                            isOterVideoStart = true;
                            mVideoView.pause();
                        }
                    }

                    com.peldavo.touchclass.util.Log.e("OpinionItemView", "registerReceiver " + isOterVideoStart + " " + (String) mOpinionItem.get("Op_Id"));
                }
            };
            getContext().registerReceiver(mOtherVideoStartReceiver, intent);
        }
    }

    private void unRegisterReceiver() {
        if (mOtherVideoStartReceiver != null) {
            getContext().unregisterReceiver(mOtherVideoStartReceiver);
        }
        // The field is cleared even when nothing was registered, so a repeated detach does
        // nothing.
        mOtherVideoStartReceiver = null;
    }
}
