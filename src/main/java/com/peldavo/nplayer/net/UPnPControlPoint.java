/*
 * Controls playback on one UPnP renderer through a native control point built from the device's
 * handle. Callers load a media URL with its item id and title, then play, pause, stop or seek, and
 * can read duration and current time. release, also run by finalize, frees the native context.
 * Transport state, transport status, track duration and end-of-media events pass through private
 * methods that post them to the constructing thread's Handler. There the listener given at
 * construction receives them, with states and statuses as the int codes in State and Status.
 */
package com.peldavo.nplayer.net;

import android.os.Handler;
import android.util.Log;

public class UPnPControlPoint {
    /**
     * Codes for the int that onTransportStateChanged delivers.
     */
    public static class State {
        public static int UPNP_TRANSPORT_STATE_UNKNOWN=0;
        public static int UPNP_TRANSPORT_STATE_STOPPED=1;
        public static int UPNP_TRANSPORT_STATE_PAUSED_PLAYBACK=2;
        public static int UPNP_TRANSPORT_STATE_PAUSED_RECORDING=3;
        public static int UPNP_TRANSPORT_STATE_PLAYING=4;
        public static int UPNP_TRANSPORT_STATE_RECORDING=5;
        public static int UPNP_TRANSPORT_STATE_TRANSITIONING=6;
        public static int UPNP_TRANSPORT_STATE_NO_MEDIA_PRESENT=7;
    }

    /**
     * Codes for the int that onTransportStatusChanged delivers.
     */
    public static class Status {
        public static int UPNP_TRANSPORT_STATUS_UNKNOWN=0;
        public static int UPNP_TRANSPORT_STATUS_OK=1;
        public static int UPNP_TRANSPORT_STATUS_ERROR_OCCURRED=2;
        public static int UPNP_TRANSPORT_STATUS_VENDER=3;
    }

    public final String TAG = "UPnPControlPoint";
    /**
     * Native handle; zero after release, so repeated release calls free it only once.
     */
    private long mNativeContext;

    /**
     * Keeps only the device's native handle, not the UPnPDevice object itself.
     */
    public UPnPControlPoint(UPnPDevice device, OnUPnPControlPointListener listener) {
        mNativeContext = newNativeContext(device.getHandle());
        mListener = listener;
    }

    protected void finalize() {
        release();
    }

    public void release() {
        if (mNativeContext != 0) {
            releaseNativeContext();
            mNativeContext = 0;
        }
    }

    public void load(String url, String itemId, String title) {
        Log.i(TAG, "load : " + url + " " + itemId);
        loadNative(url, itemId, title);
    }
    public void close() {
        closeNative();
    }
    public void play() {
        playNative();
    }
    public void pause() {
        pauseNative();
    }
    public void stop() {
        stopNative();
    }

    /**
     * Takes a position in seconds as a double, so fractional positions are kept.
     */
    public void seek(double seconds) {
        seekNative(seconds);
    }

    /**
     * Each call asks the native side again; no value is cached here.
     */
    public double getDuration() {
        return getDurationNative();
    }

    public double getCurrentTime() {
        return getCurrentTimeNative();
    }

    private OnUPnPControlPointListener mListener;
    /**
     * Created during construction, so events run on the constructing thread's looper, which must
     * exist.
     */
    private Handler mHandler = new Handler();

    /**
     * Logs the raw code at once, then posts it. mListener is checked when the runnable runs, and
     * events reach it in posting order.
     */
    private void onTransportStateChanged(final int state) {
        Log.i(TAG, "onTransportStateChanged : " + state);

        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if (mListener != null) {
                    mListener.onTransportStateChanged(UPnPControlPoint.this, state);
                }
            }
        });
    }

    private void onTransportStatusChanged(final int status) {
        Log.i(TAG, "onTransportStatusChanged : " + status);
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if (mListener != null) {
                    mListener.onTransportStatusChanged(UPnPControlPoint.this, status);
                }
            }
        });
    }

    /**
     * Duration is passed through as given, with no conversion here.
     */
    private void onCurrentTrackDurationChanged(final double duration) {
        Log.i(TAG, "onCurrentTrackDurationChanged : " + duration);
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if (mListener != null) {
                    mListener.onCurrentTrackDurationChanged(UPnPControlPoint.this, duration);
                }
            }
        });
    }

    private void onEndOfMedia() {
        Log.i(TAG, "onEndOfMedia");
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if (mListener != null)
                    mListener.onEndOfMedia(UPnPControlPoint.this);
            }
        });
    }

    /**
     * All four methods are called on mHandler's thread, never directly from the posting method.
     */
    public interface OnUPnPControlPointListener {
        void onTransportStateChanged(UPnPControlPoint controlPoint, int state);
        void onTransportStatusChanged(UPnPControlPoint controlPoint, int status);
        void onCurrentTrackDurationChanged(UPnPControlPoint controlPoint, double duration);
        void onEndOfMedia(UPnPControlPoint controlPoint);
    }

    /**
     * newNativeContext receives the device handle; none of the other native methods takes
     * mNativeContext as an argument.
     */
    private native long newNativeContext(long deviceHandle);
    private native void releaseNativeContext();
    private native void loadNative(String url, String itemId, String title);
    private native void closeNative();
    private native void playNative();
    private native void pauseNative();
    private native void stopNative();
    private native void seekNative(double seconds);

    private native double getDurationNative();
    private native double getCurrentTimeNative();
}
