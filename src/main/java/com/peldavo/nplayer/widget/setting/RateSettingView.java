/*
 * Shows a draggable popup with plus and minus buttons that change the player's subtitle delay in
 * 0.05 steps for as long as a button is held. init inflates the layout, shows the current delay in
 * seconds and attaches one touch listener to each button, and each listener keeps its own Timer
 * and running value. A press reads the delay from the player and starts a Timer that ticks every
 * 200 ms. Each tick posts a step to mHandler, so the label and player are updated on the handler's
 * thread, and release stops the timer. setRate writes an x-prefixed one-decimal value into the
 * same text view.
 */
package com.peldavo.nplayer.widget.setting;

import android.content.Context;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.peldavo.common.widget.DragPopupView;
import com.peldavo.nplayer.media.widget.IMediaController;
import com.peldavo.nplayer.sdk.R;

import java.util.Timer;
import java.util.TimerTask;

public class RateSettingView extends DragPopupView {
    private IMediaController.MediaPlayerControl mMediaPlayerControl;
    private TextView mTextDelay;
    private View mBtnClose;
    private View mBtnPlus;
    private View mBtnMinus;
    /**
     * Created as a field when the object is built, so it is bound to the Looper of the
     * constructing thread; every timer step is posted here.
     */
    private Handler mHandler = new Handler();

    public RateSettingView(Context context, IMediaController.MediaPlayerControl mediaPlayerControl) {
        super(context);
        mMediaPlayerControl = mediaPlayerControl;
        init();
    }

    /**
     * Replaces the delay text, for example 1.5 becomes x1.5; the next button step writes the delay
     * again.
     */
    public void setRate(double rate) {
        mTextDelay.setText(String.format("x%.1f", rate));
    }

    /**
     * Callers may attach listeners to these buttons, but setting a new OnTouchListener would
     * replace the repeat-step one installed in init.
     */
    public View getBtnPlus() {
        return mBtnPlus;
    }

    public View getBtnMinus() {
        return mBtnMinus;
    }

    @Override
    protected void init() {
        super.init();

        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.rate_setting_view, this);

        mTextDelay = (TextView)findViewById(R.id.text_rate);
        mBtnClose = findViewById(R.id.btn_rate_setting_close);
        mBtnPlus = findViewById(R.id.btn_rate_plus);
        mBtnMinus = findViewById(R.id.btn_rate_minus);

        // String.format uses the default locale, so the decimal mark follows the device language.
        mTextDelay.setText(String.format("%.2f s", mMediaPlayerControl.getSubtitleDelay()));

        mBtnPlus.setOnTouchListener(new OnTouchListener() {
            private Timer mTimer;
            private double mRate;

            // Adds 0.05, kept to two decimals. For example, -0.3 becomes -0.25.
            private void rateUp() {
                // Rounding after every step keeps binary fraction error from building up over many
                // ticks.
                mRate = Math.round((mRate + 0.05) * 100) / 100.0;
                mMediaPlayerControl.setSubtitleDelay(mRate);
                mTextDelay.setText(String.format("%.2f s", mRate));
            }

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Each press re-reads the delay from the player, so a value changed elsewhere
                // between presses is picked up.
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    mRate = mMediaPlayerControl.getSubtitleDelay();
                    mTimer = new Timer();
                    // A delay of 0 queues the first step at once, then one more every 200 ms;
                    // Timer runs on its own thread, hence the post to mHandler.
                    mTimer.schedule(new TimerTask() {
                        @Override
                        public void run() {
                            mHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    rateUp();
                                }
                            });
                        }
                    }, 0, 200);
                    return true;
                } else if (event.getAction() == MotionEvent.ACTION_UP
                        || event.getAction() == MotionEvent.ACTION_CANCEL) {
                    // Stopping the timer ends the steps; the final value is then written to the
                    // player and label once more.
                    if (mTimer != null) {
                        mTimer.purge();
                        mTimer.cancel();
                        mTimer = null;
                    }
                    mMediaPlayerControl.setSubtitleDelay(mRate);
                    mTextDelay.setText(String.format("%.2f s", mRate));
                    return true;
                }
                // Other actions, such as moves, are not consumed.
                return false;
            }
        });

        mBtnMinus.setOnTouchListener(new OnTouchListener() {
            private Timer mTimer;
            private double mRate;

            // Mirrors the plus listener with the step reversed.
            private void rateDown() {
                // Subtracts 0.05, kept to two decimals. For example, 0.3 becomes 0.25.
                mRate = Math.round((mRate - 0.05) * 100) / 100.0;
                mMediaPlayerControl.setSubtitleDelay(mRate);
                mTextDelay.setText(String.format("%.2f s", mRate));
            }

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    mRate = mMediaPlayerControl.getSubtitleDelay();
                    mTimer = new Timer();
                    mTimer.schedule(new TimerTask() {
                        @Override
                        public void run() {
                            mHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    rateDown();
                                }
                            });
                        }
                    }, 0, 200);
                    return true;
                } else if (event.getAction() == MotionEvent.ACTION_UP
                        || event.getAction() == MotionEvent.ACTION_CANCEL) {
                    if (mTimer != null) {
                        mTimer.purge();
                        mTimer.cancel();
                        mTimer = null;
                    }
                    mMediaPlayerControl.setSubtitleDelay(mRate);
                    mTextDelay.setText(String.format("%.2f s", mRate));
                    return true;
                }
                return false;
            }
        });
    }
}
