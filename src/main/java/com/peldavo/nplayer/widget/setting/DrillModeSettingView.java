/*
 * A popup for drill-mode settings, with three controls: a switch that turns drill mode on, a
 * button that opens a dialog to choose the repeat count, and a switch for showing subtitles.
 * updateControllers() reads isDrillMode, getMaxDrillCount and isShowDrillModeSubtitle from
 * mMediaPlayerControl, then shows or hides the dependent rows and, when asked, pushes those values
 * into the switches. The switch listeners and the dialog write changes into the control and then
 * report them to the optional listener. Its isSwitchCheck flag keeps a call made from inside a
 * switch callback from setting switches again.
 */
package com.peldavo.nplayer.widget.setting;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.Switch;
import android.widget.TextView;

import com.peldavo.common.widget.DragPopupView;
import com.peldavo.nplayer.media.widget.IMediaController;
import com.peldavo.nplayer.sdk.R;

public class DrillModeSettingView extends DragPopupView {
    public interface OnDrillModeChangedListener {
        void onDrillModeEnabled(boolean enabled);
        void onDrillModeRepeatCount(int repeatCount);
        void onDrillModeShowSubtitle(boolean showSubtitle);
    }

    private  IMediaController.MediaPlayerControl mMediaPlayerControl;
    private  OnDrillModeChangedListener mOnDrillModeChangedListener;
    private Switch mSwitchDrillMode;
    private View mBtnDrillModeRepeat;
    private TextView mTextDrillModeRepeatCount;
    private View mShowSubtitleLayout;
    private Switch mSwitchShowSubtitle;
    private AlertDialog mDialog;

    /**
     * Both fields are set before init() because init() calls updateControllers(), which queries
     * mMediaPlayerControl.
     */
    public DrillModeSettingView(Context context, IMediaController.MediaPlayerControl mediaPlayerControl, OnDrillModeChangedListener onDrillModeChangedListener) {
        super(context);

        this.mMediaPlayerControl = mediaPlayerControl;
        this.mOnDrillModeChangedListener = onDrillModeChangedListener;

        init();
    }

    @Override
    protected void init() {
        super.init();

        LayoutInflater inflater = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.drill_mode_setting_view, this);

        mSwitchDrillMode = findViewById(R.id.switch_drill_mode);
        mBtnDrillModeRepeat = findViewById(R.id.btn_drill_mode_repeat);
        mTextDrillModeRepeatCount = findViewById(R.id.text_drill_mode_count);
        mShowSubtitleLayout = findViewById(R.id.show_subtitle_layout);
        mSwitchShowSubtitle = findViewById(R.id.switch_show_subtitle);

        // This runs before any listener is attached, so setting switches here from the control's
        // state fires no callbacks.
        updateControllers(false);

        mSwitchDrillMode.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // The control is updated first so that updateControllers() sees the new drill-mode
                // state when it decides row visibility.
                mMediaPlayerControl.setDrillMode(isChecked);
                updateControllers(true);
                if(mOnDrillModeChangedListener != null) mOnDrillModeChangedListener.onDrillModeEnabled(isChecked);
            }
        });

        mSwitchShowSubtitle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // The new subtitle flag goes only to the listener. updateControllers(true)
                // refreshes visibility without touching either switch.
                updateControllers(true);
                if(mOnDrillModeChangedListener != null) mOnDrillModeChangedListener.onDrillModeShowSubtitle(isChecked);
            }
        });

        mBtnDrillModeRepeat.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                showSelectDrillModeRepeatCount(mMediaPlayerControl.getMaxDrillCount());
            }
        });
    }

    /**
     * When isSwitchCheck is true, only visibility and the count text change. When it is false,
     * each switch is set only if it differs from the control, so setChecked never fires for a
     * value the switch already holds.
     */
    private void updateControllers(boolean isSwitchCheck) {
        if(mMediaPlayerControl.isDrillMode()) {
            mBtnDrillModeRepeat.setVisibility(View.VISIBLE);
            mShowSubtitleLayout.setVisibility(View.VISIBLE);
            // If this call is made after the listeners are attached, for example from the dialog,
            // setChecked here fires the drill switch listener, which writes the same true back to
            // the control.
            if(!isSwitchCheck && !mSwitchDrillMode.isChecked()) mSwitchDrillMode.setChecked(true);

            mTextDrillModeRepeatCount.setText(mMediaPlayerControl.getMaxDrillCount() + "");

            if(mMediaPlayerControl.isShowDrillModeSubtitle()) {
                if(!isSwitchCheck && !mSwitchShowSubtitle.isChecked()) mSwitchShowSubtitle.setChecked(true);
            } else {
                if(!isSwitchCheck && mSwitchShowSubtitle.isChecked()) mSwitchShowSubtitle.setChecked(false);
            }
        } else {
            // INVISIBLE rather than GONE keeps the space of the hidden rows in the layout.
            mBtnDrillModeRepeat.setVisibility(View.INVISIBLE);
            mShowSubtitleLayout.setVisibility(View.INVISIBLE);
            if(!isSwitchCheck && mSwitchDrillMode.isChecked()) mSwitchDrillMode.setChecked(false);
        }
    }

    /**
     * Builds the choices "1" to "20" at positions 0 to 19 and "100" at position 20. The
     * preselected row is checkPos: 5 gives 4, 100 gives 20, and any other value such as 0 or 50
     * leaves it at -1, so no row is checked.
     */
    private void showSelectDrillModeRepeatCount(int maxDrillCount) {
        final ArrayAdapter<String> arrayAdapter = new ArrayAdapter<String>(getContext(), R.layout.checked_text_view);

        int checkPos = -1;
        for(int i = 1; i <= 20; ++i) {
            arrayAdapter.add(String.valueOf(i));
            if(i == maxDrillCount) {
                checkPos = i - 1;
            }
        }

        arrayAdapter.add(String.valueOf(100));

        if(maxDrillCount == 100) {
            checkPos = 20;
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setTitle(getContext().getString(R.string.drill_mode_repeat));
        builder.setSingleChoiceItems(arrayAdapter, checkPos, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The chosen label is parsed back to an int, so position 20 yields 100. After the
                // control and listener are updated, updateControllers(false) refreshes the count
                // text.
                int repeatCount = Integer.valueOf(arrayAdapter.getItem(which));
                mMediaPlayerControl.setMaxDrillCount(repeatCount);
                if(mOnDrillModeChangedListener != null) mOnDrillModeChangedListener.onDrillModeRepeatCount(repeatCount);
                updateControllers(false);

                dialog.dismiss();
            }
        });

        builder.setNegativeButton(getContext().getString(R.string.cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });

        mDialog = builder.show();
    }
}
