/*
 * A popup for choosing between hardware and software video decoding, built on DragPopupView.
 * init() inflates the layout, tints both checkboxes and reads the current availability and enabled
 * flags from mHardwareDecoderControl to set the initial check marks. If hardware decoding is
 * unavailable, it locks the controls to software. Each of the four click handlers writes the
 * choice back to the control and then closes the popup 300 ms later through the shared Handler.
 * Only the two checkbox handlers also notify the listener and resync the check marks.
 */
package com.peldavo.nplayer.widget.setting;

import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;

import androidx.core.content.res.ResourcesCompat;

import com.peldavo.common.widget.DragPopupView;
import com.peldavo.nplayer.media.widget.IMediaController;
import com.peldavo.nplayer.sdk.R;

public class DecoderSettingView extends DragPopupView {

    /**
     * Receives true or false only from the two checkbox click handlers; the row-button handlers
     * change the decoder without calling it.
     */
    public interface OnDecoderChangedListener {
        void onDecoderChanged(boolean isHardwareDecoder);
    }

    public final String TAG = "DecoderSettingView";
    private IMediaController.HardwareDecoderControl mHardwareDecoderControl;
    private OnDecoderChangedListener mOnDecoderChangedListener;
    private View mBtnHardwareDecoder;
    private View mBtnSoftwareDecoder;
    private CheckBox mCheckHardware;
    private CheckBox mCheckSoftware;
    /**
     * Shared by all four click handlers to schedule close() 300 ms after a choice is made.
     */
    private Handler mHandler = new Handler();

    /**
     * Without a listener argument, mOnDecoderChangedListener stays null, so the checkbox handlers
     * skip the notification step.
     */
    public DecoderSettingView(Context context, IMediaController.HardwareDecoderControl hardwareDecoderControl) {
        super(context);
        this.mHardwareDecoderControl = hardwareDecoderControl;
        // The control is assigned before init() runs because init() queries
        // mHardwareDecoderControl right away for the initial state.
        init();
    }

    public DecoderSettingView(Context context, IMediaController.HardwareDecoderControl hardwareDecoderControl, OnDecoderChangedListener onDecoderChangedListener) {
        super(context);
        this.mHardwareDecoderControl = hardwareDecoderControl;
        this.mOnDecoderChangedListener = onDecoderChangedListener;
        init();
    }

    @Override
    protected void init() {
        super.init();

        LayoutInflater inflater = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.decoder_setting_view, this);

        mCheckHardware = findViewById(R.id.check_hardware);
        mCheckSoftware = findViewById(R.id.check_software);

        PorterDuff.Mode mode = PorterDuff.Mode.MULTIPLY;
        // Each checkbox gets a drawable from the same selector, and each is tinted with the menu
        // text color in MULTIPLY mode before being set as that box's button image.
        Drawable drawableHardware = ResourcesCompat.getDrawable(getContext().getResources(), R.drawable.selector_checkbox, null);
        drawableHardware.setColorFilter(getContext().getResources().getColor(R.color.menu_text_color), mode);
        Drawable drawableSoftware = ResourcesCompat.getDrawable(getContext().getResources(), R.drawable.selector_checkbox, null);
        drawableSoftware.setColorFilter(getContext().getResources().getColor(R.color.menu_text_color), mode);
        mCheckHardware.setButtonDrawable(drawableHardware);
        mCheckSoftware.setButtonDrawable(drawableSoftware);

        mBtnHardwareDecoder = findViewById(R.id.btn_hardware_decoder);
        mBtnSoftwareDecoder = findViewById(R.id.btn_software_decoder);



        // These log lines call the same two queries that the branch below calls again.
        Log.i(TAG, "isHardwareVideoDecodingAvailable : " + mHardwareDecoderControl.isHardwareVideoDecodingAvailable());
        Log.i(TAG, "isHardwareVideoDecodingEnabled : " + mHardwareDecoderControl.isHardwareVideoDecodingEnabled());
        // If hardware decoding is available, the boxes mirror the enabled flag. Otherwise all four
        // controls are disabled and software is shown as checked, whatever the enabled flag says.
        if(mHardwareDecoderControl.isHardwareVideoDecodingAvailable()) {
            updateUI(mHardwareDecoderControl.isHardwareVideoDecodingEnabled());
        } else {
            mCheckHardware.setEnabled(false);
            mCheckSoftware.setEnabled(false);
            mBtnHardwareDecoder.setEnabled(false);
            mBtnSoftwareDecoder.setEnabled(false);

            // Only the hardware row is removed from layout; the software row stays visible but
            // disabled.
            mBtnHardwareDecoder.setVisibility(View.GONE);

            updateUI(false);
        }

        // A row-button click writes true to the control, leaves the check marks as they are and
        // does not call the listener. The popup closes after 300 ms.
        mBtnHardwareDecoder.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.i(TAG, "setHardwareVideoDecodingEnabled : true");
                mHardwareDecoderControl.setHardwareVideoDecodingEnabled(true);
                mHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        close();
                    }
                }, 300);
            }
        });

        mBtnSoftwareDecoder.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.i(TAG, "setHardwareVideoDecodingEnabled : false");
                mHardwareDecoderControl.setHardwareVideoDecodingEnabled(false);
                mHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        close();
                    }
                }, 300);

            }
        });

        // The checkbox path runs in this order: update the control, notify the optional listener,
        // resync both boxes, then close after 300 ms.
        mCheckHardware.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                mHardwareDecoderControl.setHardwareVideoDecodingEnabled(true);
                if(mOnDecoderChangedListener != null) mOnDecoderChangedListener.onDecoderChanged(true);
                // The click may have toggled this box either way, so both boxes are reset to keep
                // exactly one checked.
                updateUI(true);
                mHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        close();
                    }
                }, 300);
            }
        });

        // This mirrors the hardware checkbox handler with false, and it also logs the call.
        mCheckSoftware.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.i(TAG, "setHardwareVideoDecodingEnabled : false");
                mHardwareDecoderControl.setHardwareVideoDecodingEnabled(false);
                if(mOnDecoderChangedListener != null) mOnDecoderChangedListener.onDecoderChanged(false);
                updateUI(false);
                mHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        close();
                    }
                }, 300);
            }
        });
    }

    /**
     * Sets exactly one box checked and only touches checked state, never the enabled state. For
     * example, false leaves hardware unchecked and software checked.
     */
    private void updateUI(boolean isHardwareDecoder) {
        if(isHardwareDecoder) {
            mCheckHardware.setChecked(true);
            mCheckSoftware.setChecked(false);
        } else {
            mCheckHardware.setChecked(false);
            mCheckSoftware.setChecked(true);
        }
    }
}
