/*
 * Wraps a native UPnP device context: the first constructor hands a device description URL to
 * native code, and the getters read the parsed fields back through native calls. Results arrive
 * through onComplete and onError, which post to a Handler so the OnUPnPDeviceListener runs on the
 * thread whose Looper was current at construction. release drops queued posts before freeing the
 * native context. Equality and hashing rely on getId, the UDN joined with the device type.
 */
package com.peldavo.nplayer.net;

import android.os.Handler;

public class UPnPDevice implements IDevice
{
    private native String getXmlNative();
    private native String getTypeNative();
    private native String getFriendlyNameNative();
    private native String getManufacturerNative();
    private native String getModelDescriptionNative();
    private native String getModelNameNative();
    private native String getModelNumberNative();
    private native String getUpcNative();
    private native String getUdnNative();
    private native String getUrlNative();
    private native String getBaseUrlNative();
    private native String getPresentationNative();
    private native String getManufacturerUrlNative();
    private native String getModelUrlNative();
    private native long getHandleNative();
    private native void cancelNative();
    private native long newNativeContext(String deviceDescriptionUrl);
    private native long newNativeFromNativeContext(long nativeObj);
    private native void releaseNativeContext();

    public interface OnUPnPDeviceListener
    {
        void onComplete(UPnPDevice device);
        void onError(UPnPDevice device, String domain, int errCode, String errorString);
    }

    private OnUPnPDeviceListener mListener = null;
    /**
     * Created in the field initializer, so it binds to the Looper of the constructing thread;
     * release sets it to null, after which onComplete and onError post nothing.
     */
    protected Handler mHandler = new Handler();
    /**
     * Opaque native handle; 0 means no context, so a second release, such as from finalize, does
     * nothing.
     */
    private long mNativeContext;

    public UPnPDevice(String deviceDescriptionUrl, OnUPnPDeviceListener listener)
    {
        mNativeContext = newNativeContext(deviceDescriptionUrl);
        mListener = listener;
    }

    /**
     * Builds from an existing native handle, widened from int to long; no listener is set, so
     * completion posts call nothing.
     */
    public UPnPDevice(int nativeContext)
    {
        mNativeContext = newNativeFromNativeContext(nativeContext);
    }

    @Override
    protected void finalize()
    {
        release();
    }

    @Override
    public int hashCode() {
        // Yields 0 when the UDN is null; otherwise it hashes the same id that equals compares, so
        // equal devices share a bucket in the scanner's HashSets.
        String udn = getUdn();
        return udn != null ? getId().hashCode() : 0;
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof UPnPDevice ? getId().equals(((UPnPDevice)other).getId()) : false;
    }

    public void release()
    {
        // The Handler is cleared under the object lock, the same lock onComplete and onError hold
        // while posting, so no post can be queued after removeCallbacksAndMessages(null) drops the
        // pending ones.
        synchronized (this) {
            if (mHandler!=null) {
                mHandler.removeCallbacksAndMessages(null);
                mHandler = null;
            }
        }

        if (mNativeContext!=0)
        {
            releaseNativeContext();
            mNativeContext = 0;
        }
    }

    public void cancel() { cancelNative(); }

    public String getXml() { return getXmlNative(); }
    public String getType() { return getTypeNative(); }
    public String getFriendlyName() { return getFriendlyNameNative(); }
    public String getManufacturer() { return getManufacturerNative(); }
    public String getModelDescription() { return getModelDescriptionNative(); }
    public String getModelName() { return getModelNameNative(); }
    public String getModelNumber() { return getModelNumberNative(); }
    public String getUpc() { return getUpcNative(); }
    public String getUdn() { return getUdnNative(); }
    public String getUrl() { return getUrlNative(); }
    public String getBaseUrl() { return getBaseUrlNative(); }
    public String getPresentation() { return getPresentationNative(); }
    public String getManufacturerUrl() { return getManufacturerUrlNative(); }
    public String getModelUrl() { return getModelUrlNative(); }
    public long getHandle() { return getHandleNative(); }

    public String getId() {
        // For example, UDN uuid:abc and type urn:x:device:y:1 give uuid:abc::urn:x:device:y:1; the
        // scanner matches removals against this string, ignoring case.
        return getUdn() + "::" + getType();
    }
    public int getDeviceType() {
        return 1;
    }
    protected void onComplete()
    {
        synchronized (UPnPDevice.this) {
            if (mHandler != null) {
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // Checked inside the runnable because mListener stays null for devices
                        // built from a native handle.
                        if (mListener != null) {
                            mListener.onComplete(UPnPDevice.this);
                        }
                    }
                });
            }
        }
    }

    protected void onError(final String domain, final int errCode, final String errString)
    {
        synchronized (UPnPDevice.this) {
            if (mHandler != null) {
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (mListener != null) {
                            mListener.onError(UPnPDevice.this, domain, errCode, errString);
                        }
                    }
                });
            }
        }
    }
}
