/*
 * Tracks UPnP devices found by a native discovery context and tells registered listeners when
 * devices appear or disappear. onAddDevice and onRemoveDevice hop onto a Handler, so set changes
 * and listener calls all run on the Looper thread that built the scanner. A new device waits in
 * mPendingDevices while its description loads and moves to mDevices only when its load completes
 * and no equal device, one with the same UDN and type, is present. release clears both sets, drops
 * queued posts under a class-wide lock and frees the native context.
 */
package com.peldavo.nplayer.net;

import android.os.Handler;
import android.util.Log;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;

public class UPnPScanner
{
    // Native methods
    private native long newNativeContext();
    private native void releaseNativeContext();
    private native void startNative();
    private native void stopNative();
    private native void refreshNative();
    private native void setFilterCriteriaNative(String filterCriteria);
    private native String getFilterCriteriaNative();

    /**
     * 0 once released; release checks it, so a second call, such as from finalize, does nothing.
     */
    private long mNativeContext;
    private HashSet<UPnPDevice> mDevices;
    /**
     * Holds devices whose description is still loading, keeping a reference to each until its
     * onComplete or onError removes it.
     */
    private HashSet<UPnPDevice> mPendingDevices;
    private ArrayList<OnUPnPScannerListener> mListeners;
    private Handler mHandler;

    public UPnPScanner()
    {
        mListeners = new ArrayList<>();
        mHandler = new Handler();
        mDevices = new HashSet<>();
        mPendingDevices = new HashSet<>();

        mNativeContext = newNativeContext();
    }

    @Override
    protected void finalize()
    {
        release();
    }

    public void release()
    {
        clear();

        // The lock is the class object, shared with every post in this class, so once mHandler is
        // null no new runnable can be queued.
        synchronized (UPnPScanner.class) {
            if (mHandler != null) {
                mHandler.removeCallbacksAndMessages(null);
                mHandler = null;
            }
        }

        Log.i("UPnPScanner", "release");

        if (mNativeContext!=0)
        {
            releaseNativeContext();
            mNativeContext = 0;
        }
    }

    public void start() { startNative(); }
    public void stop() { stopNative(); }
    public void refresh() { refreshNative(); }
    public String getFilterCriteria() { return getFilterCriteriaNative(); }
    public void setFilterCriteria(String filterCriteria) { setFilterCriteriaNative(filterCriteria); }
    /**
     * Returns a copy, so callers can iterate it without touching the set the handler thread
     * changes.
     */
    public ArrayList<UPnPDevice> getDevices() { return new ArrayList<>(mDevices); }

    /**
     * Only forgets the devices; it neither releases them nor tells listeners.
     */
    public void clear()
    {
        mPendingDevices.clear();
        mDevices.clear();
    }

    public void addListener(OnUPnPScannerListener listener)
    {
        mListeners.add(listener);
    }
    public void removeListener(OnUPnPScannerListener listener)
    {
        mListeners.remove(listener);
    }

    public interface OnUPnPScannerListener
    {
        void onAddDevice(UPnPDevice device);
        void onRemoveDevice(UPnPDevice device);
    }

    protected void onAddDevice(final String url)
    {
        synchronized (UPnPScanner.class) {
            if (mHandler != null) {
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {

                        // Runs on the handler thread and hands the URL to a new native device
                        // context; its outcome comes back through the listener below.
                        UPnPDevice upnpDevice = new UPnPDevice(url, new UPnPDevice.OnUPnPDeviceListener() {
                            @Override
                            public void onError(final UPnPDevice device, String domain, int errCode, final String errString) {
                                synchronized (UPnPScanner.class) {
                                    if (mHandler != null) {
                                        // Each device result is posted again onto the scanner's
                                        // handler, so set updates stay on one thread and stop once
                                        // release nulls mHandler.
                                        mHandler.post(new Runnable() {
                                            @Override
                                            public void run() {
                                                Log.i("UPnPScanner", "onError:" + errString);
                                                mPendingDevices.remove(device);
                                            }
                                        });
                                    }
                                }
                            }

                            @Override
                            public void onComplete(UPnPDevice device) {
                                synchronized (UPnPScanner.class) {
                                    if (mHandler != null) {
                                        mHandler.post(new Runnable() {
                                            @Override
                                            public void run() {
                                                mPendingDevices.remove(device);
                                                // Equality is by UDN and type, so a device announced
                                                // again is dropped here and listeners hear of it
                                                // only once.
                                                if (!mDevices.contains(device)) {
                                                    mDevices.add(device);

                                                    Iterator<OnUPnPScannerListener> listenerIterator = mListeners.iterator();
                                                    while (listenerIterator.hasNext()) {
                                                        OnUPnPScannerListener listener = listenerIterator.next();
                                                        listener.onAddDevice(device);
                                                    }

                                                    Log.i("UPnPScanner", "onAddDevice(" + device.getFriendlyName() + ")");
                                                }
                                            }
                                        });
                                    }
                                }
                            }
                        });

                        // Added after construction; the device's own callbacks are posted rather
                        // than run inline, so they cannot reach the remove calls before this add.
                        mPendingDevices.add(upnpDevice);
                    }
                });
            }
        }
    }

    protected void onRemoveDevice(final String deviceId)
    {
        synchronized (UPnPScanner.class) {
            if (mHandler != null) {
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        Iterator<UPnPDevice> deviceIterator = mDevices.iterator();
                        while (deviceIterator.hasNext()) {
                            UPnPDevice device = deviceIterator.next();

                            // Ids are compared ignoring case, with deviceId expected in the getId
                            // form of UDN and type.
                            if (deviceId.equalsIgnoreCase(device.getId()) == true) {

                                // Listeners are told before the device leaves mDevices, so during
                                // onRemoveDevice it still shows in getDevices.
                                Iterator<OnUPnPScannerListener> listenerIterator = mListeners.iterator();
                                while (listenerIterator.hasNext()) {
                                    OnUPnPScannerListener listener = listenerIterator.next();
                                    listener.onRemoveDevice(device);
                                }

                                mDevices.remove(device);

                                Log.i("UPnPScanner", "onRemoveDevice(" + device.getFriendlyName() + ")");
                                // Leaving the loop right after removing from the set avoids the
                                // ConcurrentModificationException the iterator would throw on its
                                // next step.
                                break;
                            }
                        }
                    }
                });
            }
        }
    }
}
