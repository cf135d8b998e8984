/*
 * Calls onPress repeatedly while a view is held: once right away on touch down, then every 500 ms
 * while the press lasts and no ancestor of the view is GONE. Any up or cancel event stops the
 * repeats. The Handler is created in the constructor and binds to that thread's Looper, so the
 * listener has to be built on a thread with a Looper, normally the main thread, where onPress then
 * runs. onTouch consumes every event.
 */
package com.peldavo.nplayer.utils;

import android.os.Handler;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;

abstract public class OnTouchPressListener implements View.OnTouchListener {
    public final String TAG = "OnTouchPressListener";

    /**
     * Delay in milliseconds between repeated onPress calls after the first one.
     */
    private final int CHECK_PRESS_INTERVAL = 500;
    private Handler handler;
    private int state;
    private View view = null;

    public OnTouchPressListener() {
        handler = new Handler();
        state = 0;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        view = v;
        switch (event.getAction() & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_POINTER_DOWN: //drag 하다가 손가락이 하나 더 눌렸을 때
                Log.i(TAG, "ACTION_DOWN");

                // A press on a view inside a GONE ancestor is consumed but starts no repeats.
                if(!isParentViewVisibilty()) {
                    return true;
                }
                // Pending runs are removed before a new post, so a second finger going down
                // restarts a single repeat chain instead of adding a second one.
                handler.removeCallbacks(runnable);
                state = 1;
                handler.post(runnable);
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_POINTER_UP: //drag 하다가 손가락이 하나 올라갔을 때
            case MotionEvent.ACTION_CANCEL:
                Log.i(TAG, "ACTION_UP & CANCEL");
                // Lifting any one finger ends the repeats, even if other fingers are still down.
                state = 0;
                handler.removeCallbacks(runnable);
                view = null;
                break;
            case MotionEvent.ACTION_MOVE:
                return true;
            case MotionEvent.ACTION_OUTSIDE:
            default:
                return true;
        }

        return true;
    }

    private Runnable runnable = new Runnable() {
        @Override
        public void run() {
            if(state == 1)
            {
                onPress();
                // The next run is scheduled only while no ancestor is GONE, so hiding a parent
                // during a press stops further onPress calls.
                if(isParentViewVisibilty()) {
                    handler.postDelayed(runnable, CHECK_PRESS_INTERVAL);
                }
            }
        }
    };

    /**
     * Walks up the parent chain and reports false as soon as any ViewGroup ancestor is GONE;
     * INVISIBLE ancestors do not count, and with no current view it reports true.
     */
    private boolean isParentViewVisibilty() {
        if(view != null) {
            ViewParent parent = view.getParent();
            while (parent != null) {
                if (parent instanceof ViewGroup) {
                    if (((ViewGroup) parent).getVisibility() == View.GONE) {
                        Log.i(TAG, "runnable ret ");
                        return false;
                    }
                }

                parent = parent.getParent();
            }
        }
        return true;
    }

    /**
     * Called on the Handler's thread, first right after touch down and then every 500 ms until
     * release.
     */
    abstract public void onPress();
}
