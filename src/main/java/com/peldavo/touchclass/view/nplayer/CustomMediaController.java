/*
 * Extends the player library's media controller with a fullscreen layout and a thumbnail layout,
 * each holding its own controls. init, run from the constructor, looks up views by id and tag in
 * the layout given by layoutId and wires them up. The fullscreen and thumbnail buttons and
 * seek-bar touches report to OnCustomMediaControllerListener, and the thumbnail play button
 * reports to OnThumbPlayListener. setFullScreen swaps which layout is visible, and isFullScreen
 * reads that state back. onInfo enables the thumbnail play button once the media opens and swaps
 * its play and pause images as playback state changes.
 */
package com.peldavo.touchclass.view.nplayer;

import android.content.Context;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.SeekBar;

import com.peldavo.common.widget.IconTextView;
import com.peldavo.nplayer.media.MediaPlayer;
import com.peldavo.nplayer.media.widget.IMediaController;
import com.peldavo.nplayer.media.widget.MediaController;
import com.peldavo.touchclass.R;

public class CustomMediaController extends MediaController {
    public final String TAG = "CustomMediaController";
    private Button mPlayBtn;
    private RelativeLayout     mFullScreenLayout;
    private RelativeLayout     mThumbScreenLayout;
    private RelativeLayout     mControllerLayout;

    public interface OnCustomMediaControllerListener {
        public void onSeekTouch(boolean touch);

        public void onFullscreenEvent(boolean full);

        public void onScreenRotateEvent();
    }

    public interface OnThumbPlayListener {
        public void onThumbPlayEvent();
    }

    OnCustomMediaControllerListener mOnCustomMediaControllerListener = null;
    OnThumbPlayListener mOnThumbPlayListener = null;

    public CustomMediaController(Context context, int layoutId) {
        super(context, layoutId);
        init();
    }

    /**
     * Drops the lock listener inherited from MediaController so lock events no longer reach it.
     */
    public void clearLockListener() {
        mOnLockListener = null;
    }

    protected void init() {

        mControllerLayout = (RelativeLayout)findViewById( R.id.media_controller_layout );

        mFullScreenLayout = (RelativeLayout) findViewWithTag("TAG_UNLOCK_UI_LAYOUT");
        mThumbScreenLayout = (RelativeLayout) findViewWithTag("TAG_THUMB_UI_LAYOUT");
        mPlayBtn = (Button) findViewWithTag("TAG_BTN_THUMB_MODE_PLAY");

        ImageButton abRepeatBtn = (ImageButton) findViewById(R.id.btn_ab_repeat);
        // Play stays disabled until onInfo reports the media opened, paused or stopped.
        mPlayBtn.setEnabled(false);

        Button fullscreenBtn = (Button) findViewById(R.id.fullscreen_btn);
        IconTextView thumbScreenBtn = (IconTextView) findViewWithTag("TAG_BTN_THMBSCREEN");

        // The fullscreen and thumbnail buttons call the listener without a null check, so
        // setOnCustomMediaControllerListener must be called before either can be tapped.
        fullscreenBtn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                mOnCustomMediaControllerListener.onFullscreenEvent(true);
            }
        });

        thumbScreenBtn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                mOnCustomMediaControllerListener.onFullscreenEvent(false);
            }
        });

        abRepeatBtn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if(getABRepeatControl() != null) {
                    // Passes 2 when A-B repeat is already on and 1 otherwise; nothing happens when
                    // no A-B repeat control is attached.
                    setRepeatMode(getABRepeatControl().isABRepeatMode() ? 2 : 1);
                }
            }
        });

        mPlayBtn.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {

                if ( mOnThumbPlayListener != null ) {
                    mOnThumbPlayListener.onThumbPlayEvent();
                }
            }
        });


        SeekBar seekbar = (SeekBar)findViewWithTag("TAG_SEEK_BAR");
        // Reports true on touch down and false on up or cancel, so the listener can tell while the
        // user is dragging.
        seekbar.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction( )){
                    case MotionEvent.ACTION_DOWN:
                        if(mOnCustomMediaControllerListener != null){
                            mOnCustomMediaControllerListener.onSeekTouch(true);
                        }
                        break;
                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_CANCEL:
                        if(mOnCustomMediaControllerListener != null){
                            mOnCustomMediaControllerListener.onSeekTouch(false);
                        }
                        break;
                }
                // Returning false leaves the event to the seek bar itself, so dragging still
                // seeks.
                return false;
            }
        });
    }

    public boolean isFullScreen( ) {

        // Fullscreen state is the visibility of the unlock layout, which setFullScreen keeps
        // opposite to the thumbnail layout.
        return(mFullScreenLayout.getVisibility( ) == View.VISIBLE);
    }

    public void setFullScreen( boolean fullscreen ) {

        // Leaving fullscreen also closes AB repeat, before the layouts are swapped.
        if (fullscreen == false) {
            setRepeatMode(MediaPlayer.REPEAT_MODE_CLOSE);
        }

        // The two layouts get opposite visibility here, so one set of controls shows at a time.
        mFullScreenLayout.setVisibility( fullscreen ? View.VISIBLE : View.GONE );
        mThumbScreenLayout.setVisibility( fullscreen ? View.GONE : View.VISIBLE );
    }

    public void setMediaControllerSize( int width, int height ) {

        // Edits the existing layout params in place without requesting layout, so the size takes
        // effect on the next layout pass.
        mControllerLayout.getLayoutParams( ).width = width;
        mControllerLayout.getLayoutParams( ).height = height;
    }

    @Override
    public void onInfo(IMediaController.MediaPlayerControl sender, int what, int extra) {
        // Base handling runs first, then the thumbnail play button follows the player's state.
        super.onInfo(sender, what, extra);

        switch (what) {
            case MediaPlayer.MEDIA_INFO_BUFFERING_END:
                Log.e(TAG, "MEDIA_INFO_BUFFERING_END");
                break;
            case MediaPlayer.MEDIA_INFO_OPENSTATE_OPENED:
                mPlayBtn.setEnabled(true);
                Log.e(TAG, "MEDIA_INFO_OPENSTATE_OPENED");
                break;
            case MediaPlayer.MEDIA_INFO_PLAYSTATE_PAUSED:
            // Paused and stopped share one branch: the button is re-enabled and shows the play
            // image.
            case MediaPlayer.MEDIA_INFO_PLAYSTATE_STOPPED:
                Log.e(TAG, "MEDIA_INFO_PLAYSTATE_PAUSED");
                mPlayBtn.setEnabled(true);
                mPlayBtn.setBackgroundResource(R.drawable.btn_p_play);
                break;
            case MediaPlayer.MEDIA_INFO_PLAYSTATE_PLAYING:
                Log.e(TAG, "MEDIA_INFO_PLAYSTATE_PLAYING");
                // While playing, the button shows the pause image and its enabled state is left
                // unchanged.
                mPlayBtn.setBackgroundResource(R.drawable.btn_p_pause);
                break;

        }
    }

    @Override
    public void show() {
        super.show();

        Log.i(TAG,"show");
    }

    @Override
    public void hide() {
        super.hide();

        Log.i(TAG,"hide");
    }

    public void setOnCustomMediaControllerListener( OnCustomMediaControllerListener listener ) {

        this.mOnCustomMediaControllerListener = listener;
    }

    public void setOnThumbPlayListener( OnThumbPlayListener listener ) {

        this.mOnThumbPlayListener = listener;
    }
}
