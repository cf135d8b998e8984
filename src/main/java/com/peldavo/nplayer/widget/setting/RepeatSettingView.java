/*
 * Shows a draggable popup with three rows that set the play list's repeat mode to none, all or
 * one. init tints each row's checkbox and wires each row so that a tap checks only its own box.
 * The tap also writes the mode to the player's MediaPlayerPlayList and closes the popup 300 ms
 * later through mHandler. Last, init checks the box that matches the current mode.
 */
package com.peldavo.nplayer.widget.setting;

import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;

import androidx.core.content.res.ResourcesCompat;

import com.peldavo.common.widget.DragPopupView;
import com.peldavo.nplayer.media.MediaPlayerPlayList;
import com.peldavo.nplayer.media.widget.IMediaController;
import com.peldavo.nplayer.sdk.R;

public class RepeatSettingView extends DragPopupView {
    private IMediaController.MediaPlayerControl mMediaPlayerControl;

    /**
     * Created in init on the thread that runs it; used only to delay close after a choice.
     */
    private Handler mHandler;
    private CheckBox mCheckOffRepeat;
    private CheckBox mCheckAllRepeat;
    private CheckBox mCheckOneRepeat;

    public RepeatSettingView(Context context, IMediaController.MediaPlayerControl mediaPlayerControl) {
        super(context);
        mMediaPlayerControl = mediaPlayerControl;
        init();
    }

    @Override
    protected void init() {
        super.init();

        mHandler = new Handler();

        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.repeat_setting_view, this);

        mCheckOffRepeat = (CheckBox)findViewById(R.id.check_off_repeat);
        mCheckAllRepeat = (CheckBox)findViewById(R.id.check_all_repeat);
        mCheckOneRepeat = (CheckBox)findViewById(R.id.check_one_repeat);

        // MULTIPLY scales each pixel of the checkbox image by the menu text color, tinting it.
        final PorterDuff.Mode MODE = PorterDuff.Mode.MULTIPLY;

        // Each checkbox gets its own drawable from a separate lookup, since a drawable holds state
        // such as checked or unchecked for one view at a time.
        Drawable drawable1 = ResourcesCompat.getDrawable(getContext().getResources(), R.drawable.selector_checkbox, null);
        drawable1.setColorFilter(getContext().getResources().getColor(R.color.menu_text_color), MODE);

        Drawable drawable2 = ResourcesCompat.getDrawable(getContext().getResources(), R.drawable.selector_checkbox, null);
        drawable2.setColorFilter(getContext().getResources().getColor(R.color.menu_text_color), MODE);

        Drawable drawable3 = ResourcesCompat.getDrawable(getContext().getResources(), R.drawable.selector_checkbox, null);
        drawable3.setColorFilter(getContext().getResources().getColor(R.color.menu_text_color), MODE);

        mCheckOffRepeat.setButtonDrawable(drawable1);
        mCheckAllRepeat.setButtonDrawable(drawable2);
        mCheckOneRepeat.setButtonDrawable(drawable3);

        // Each row's click sets all three boxes, leaving exactly one checked, so the boxes behave
        // like a single choice.
        View view = findViewById(R.id.btn_off_repeat);
        view.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                mCheckOffRepeat.setChecked(true);
                mCheckAllRepeat.setChecked(false);
                mCheckOneRepeat.setChecked(false);
                mMediaPlayerControl.getMediaPlayerPlayList().setRepeatMode(MediaPlayerPlayList.REPEAT_MODE.REPEAT_MODE_NONE);
                // The 300 ms wait lets the new check mark show before the popup closes.
                mHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        close();
                    }
                }, 300);
            }
        });

        view = findViewById(R.id.btn_all_repeat);
        view.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                mCheckOffRepeat.setChecked(false);
                mCheckAllRepeat.setChecked(true);
                mCheckOneRepeat.setChecked(false);
                mMediaPlayerControl.getMediaPlayerPlayList().setRepeatMode(MediaPlayerPlayList.REPEAT_MODE.REPEAT_MODE_ALL);
                mHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        close();
                    }
                }, 300);
            }
        });

        // Writes the mode before updating the boxes, unlike the other two rows; the end state is
        // the same.
        view = findViewById(R.id.btn_one_repeat);
        view.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                mMediaPlayerControl.getMediaPlayerPlayList().setRepeatMode(MediaPlayerPlayList.REPEAT_MODE.REPEAT_MODE_ONE);
                mCheckOffRepeat.setChecked(false);
                mCheckAllRepeat.setChecked(false);
                mCheckOneRepeat.setChecked(true);
                mHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        close();
                    }
                }, 300);
            }
        });

        // Syncs the boxes to the mode the play list already has; a mode matching none of the three
        // leaves the check states from the layout.
        MediaPlayerPlayList.REPEAT_MODE repeatMode = mMediaPlayerControl.getMediaPlayerPlayList().getRepeatMode();

        if (repeatMode == MediaPlayerPlayList.REPEAT_MODE.REPEAT_MODE_NONE) {
            mCheckOffRepeat.setChecked(true);
            mCheckAllRepeat.setChecked(false);
            mCheckOneRepeat.setChecked(false);
        } else if (repeatMode == MediaPlayerPlayList.REPEAT_MODE.REPEAT_MODE_ALL) {
            mCheckOffRepeat.setChecked(false);
            mCheckAllRepeat.setChecked(true);
            mCheckOneRepeat.setChecked(false);
        } else if (repeatMode == MediaPlayerPlayList.REPEAT_MODE.REPEAT_MODE_ONE) {
            mCheckOffRepeat.setChecked(false);
            mCheckAllRepeat.setChecked(false);
            mCheckOneRepeat.setChecked(true);
        }
    }
}
