/*
 * Recognises two-finger taps from raw touch events and reports them to a
 * GestureDetector.SimpleOnGestureListener: onDown when a second finger lands, onDoubleTap for two
 * two-finger taps inside DOUBLE_TAP_TIMEOUT of the first down, and onSingleTapConfirmed for a lone
 * tap once a delayed check on the Handler finds no second tap. onTouchEvent drives all state, and
 * the posted Runnable reads the same fields, so reset() cancels it whenever a new sequence starts.
 */
package com.peldavo.nplayer.utils;

import android.content.Context;
import android.os.Handler;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ViewConfiguration;

public class TwoFingerGestureDetector {
    private final String TAG = "TwoFingerGestureDetector";
    
    private Context mContext;
    private GestureDetector.SimpleOnGestureListener mSimpleOnGestureListener;
    
    private long mFirstDownTime = 0;
    private boolean mSeparateTouches = false;
    private byte mTwoFingerTapCount = 0;
    private MotionEvent mEvent;
    private MotionEvent mSingleTapEvent;
    
    /**
     * Window measured from the first finger's down time, 200 ms wider than the platform double-tap
     * timeout.
     */
    private static final int DOUBLE_TAP_TIMEOUT = ViewConfiguration.getDoubleTapTimeout() + 200;

    
    public TwoFingerGestureDetector(Context context, GestureDetector.SimpleOnGestureListener simpleOnGestureListener) {
        mContext = context;
        mSimpleOnGestureListener = simpleOnGestureListener;
    	
    	Log.i(TAG, "ViewConfiguration.getTapTimeout() : " + android.view.ViewConfiguration.getTapTimeout() );
    	Log.i(TAG, "ViewConfiguration.getDoubleTapTimeout() : " + android.view.ViewConfiguration.getDoubleTapTimeout() );
    	Log.i(TAG, "ViewConfiguration.getLongPressTimeout() : " + android.view.ViewConfiguration.getLongPressTimeout() );
    }
    
    /**
     * Starts a new sequence at the given down time and drops any single-tap check still pending
     * from the previous one.
     */
    private void reset(long time) {
        mFirstDownTime = time;
        mSeparateTouches = false;
        mTwoFingerTapCount = 0;
        mHandler.removeCallbacks(mRunnableSingleTapCheck);
    }
   
    private Runnable mRunnableSingleTapCheck = new Runnable() {
    	public void run() {
            // A double tap or a lift with other than two pointers zeroes mFirstDownTime, and a
            // second tap raises the count, so either one cancels the single tap.
            if (mFirstDownTime != 0 && mTwoFingerTapCount == 1) {
            	Log.i(TAG, "onTwoFingerSingleTap 2  " + mSingleTapEvent.getPointerCount());
				if (mSimpleOnGestureListener != null) 
					mSimpleOnGestureListener.onSingleTapConfirmed(mSingleTapEvent);
            }
    	}
    };

    private Handler mHandler = new Handler();
    
    public boolean onTouchEvent(MotionEvent ev) {
        final int action = ev.getAction();
        switch (action & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_DOWN: {
                // A later down inside the window keeps the count, so the second tap of a pair adds
                // to the first.
                if (mFirstDownTime == 0 || ev.getEventTime() - mFirstDownTime > DOUBLE_TAP_TIMEOUT) {
                    reset(ev.getDownTime());
                }
                break;
            }
            
            case MotionEvent.ACTION_POINTER_DOWN: {
                if (ev.getPointerCount() == 2) {
            		mEvent = ev;
                    if (mSimpleOnGestureListener != null) 
                    	mSimpleOnGestureListener.onDown(ev);
                }
            	break;
            }
            
            case MotionEvent.ACTION_POINTER_UP: {
                // The count still includes the lifting finger, so 2 means one of two fingers is
                // leaving; any other count ends the sequence.
                if (ev.getPointerCount() == 2) {
                    mTwoFingerTapCount ++;
                    mEvent = ev;
                }
                else {
                	mFirstDownTime = 0;
                }

                if( mSeparateTouches == false ) {
                    mSeparateTouches = true;
                    if( mTwoFingerTapCount == 1 && ev.getEventTime() - mFirstDownTime <= DOUBLE_TAP_TIMEOUT 
                    		&& ev.getPointerCount() == 2) {
                    	mEvent = ev;
                    	// A copy is kept so the delayed Runnable has its own event rather than the
                    	// one passed in.
                    	mSingleTapEvent = MotionEvent.obtain(ev);
                    	// Waits for the rest of the window plus 200 ms; e.g. with a 500 ms window
                    	// and a lift 150 ms after the first down, it waits 500 - 150 + 200 = 550
                    	// ms.
                    	mHandler.postDelayed(mRunnableSingleTapCheck, DOUBLE_TAP_TIMEOUT - (ev.getEventTime() - mFirstDownTime) + 200);
                    }
                }
                else if( mTwoFingerTapCount == 2 && ev.getEventTime() - mFirstDownTime < DOUBLE_TAP_TIMEOUT) {
                	if (mSimpleOnGestureListener != null) 
						mSimpleOnGestureListener.onDoubleTap(mEvent);
                	mFirstDownTime = 0;
                    return true;
                }
            	break;
            }
        }
        return false;
    }
}
