/*
 * A popup with toggle rows for repeat, whole-list repeat, shuffle and A-B repeat. Each row's click
 * handler reads its checkbox and writes the opposite state to the playlist or to the A-B control,
 * then flips the box. At the end of init() the boxes are loaded from current state. When there is
 * no playlist, the shuffle and list-repeat rows are hidden.
 */
package com.peldavo.nplayer.widget.setting;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;

import com.peldavo.common.widget.DragPopupView;
import com.peldavo.nplayer.media.MediaPlayer;
import com.peldavo.nplayer.media.widget.IMediaController;
import com.peldavo.nplayer.sdk.R;

public class PlaySettingView extends DragPopupView {

    private IMediaController.MediaPlayerControl mMediaPlayerControl;
    private IMediaController.ABRepeatControl mAbRepeatControl;
    private CheckBox mCheckRepeat;
    private CheckBox mCheckAllRepeat;
    private CheckBox mCheckShuffle;
    private CheckBox mCheckABRepeat;

    /**
     * Both controls must be set before init(), which dereferences each of them at its end.
     */
    public PlaySettingView(Context context, IMediaController.MediaPlayerControl mediaPlayerControl, IMediaController.ABRepeatControl abRepeatControl) {
        super(context);
        this.mMediaPlayerControl = mediaPlayerControl;
        this.mAbRepeatControl = abRepeatControl;
        init();
    }

    @Override
    protected void init() {
        super.init();

        LayoutInflater inflater = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.play_setting_view, this);

        mCheckRepeat = findViewById(R.id.check_repeat);
        mCheckAllRepeat = findViewById(R.id.check_all_repeat);
        mCheckShuffle = findViewById(R.id.check_shuffle);
        mCheckABRepeat = findViewById(R.id.check_ab_repeat);

        findViewById(R.id.btn_repeat).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                mCheckRepeat.isChecked();
            }
        });

        // Toggles on the box's current state: checked turns list repeat off and unchecks the box,
        // unchecked does the reverse. When getMediaPlayerPlayList() returned null at init, this
        // row is GONE.
        findViewById(R.id.btn_all_repeat).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if(mCheckAllRepeat.isChecked()){
                    mMediaPlayerControl.getMediaPlayerPlayList().setMediaListRepeat(false);
                    mCheckAllRepeat.setChecked(false);
                } else{
                    mMediaPlayerControl.getMediaPlayerPlayList().setMediaListRepeat(true);
                    mCheckAllRepeat.setChecked(true);
                }
            }
        });

        findViewById(R.id.btn_shuffle).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Both branches pass the playlist's current item along with the new shuffle flag.
                if(mCheckShuffle.isChecked()){
                    mMediaPlayerControl.getMediaPlayerPlayList().setShuffle(false, mMediaPlayerControl.getMediaPlayerPlayList().getCurrentItem());
                    mCheckShuffle.setChecked(false);
                } else{
                    mMediaPlayerControl.getMediaPlayerPlayList().setShuffle(true, mMediaPlayerControl.getMediaPlayerPlayList().getCurrentItem());
                    mCheckShuffle.setChecked(true);
                }
            }
        });

        findViewById(R.id.btn_ab_repeat).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // A checked box maps to REPEAT_MODE_CLOSE and an unchecked one to
                // REPEAT_MODE_OPEN, and the box is then flipped to match.
                if(mCheckABRepeat.isChecked()){
                    mAbRepeatControl.setABRepeatMode(MediaPlayer.REPEAT_MODE_CLOSE);
                    mCheckABRepeat.setChecked(false);
                } else{
                    mAbRepeatControl.setABRepeatMode(MediaPlayer.REPEAT_MODE_OPEN);
                    mCheckABRepeat.setChecked(true);
                }
            }
        });

        // The checked states are set after the click listeners are attached, but these are
        // row-button listeners, so setChecked here triggers none of them.
        if(mMediaPlayerControl.getMediaPlayerPlayList() != null) {
            mCheckShuffle.setChecked(mMediaPlayerControl.getMediaPlayerPlayList().isShuffle());
            mCheckAllRepeat.setChecked(mMediaPlayerControl.getMediaPlayerPlayList().isMediaListRepeat());
        } else {
            findViewById(R.id.btn_shuffle).setVisibility(GONE);
            findViewById(R.id.btn_all_repeat).setVisibility(GONE);
        }
        // The A-B box is loaded unconditionally, so mAbRepeatControl must be non-null.
        mCheckABRepeat.setChecked(mAbRepeatControl.isABRepeatMode());
    }
}
