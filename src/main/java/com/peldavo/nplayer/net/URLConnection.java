/*
 * Wraps a native URL transfer and relays its events (setup, connect, data, completion, errors and
 * teardown) to one OnURLConnectionListener. Each constructor creates a native context from the
 * URL, a start position, a user agent and a callback flag. cancel and release clear the listener
 * under the object lock that most callbacks hold while calling it, so a callback already inside
 * the lock finishes first. cancel also sets mIsCanceled so later callbacks return at once.
 */
package com.peldavo.nplayer.net;

import java.nio.ByteBuffer;

public class URLConnection
{
    private native long newNativeContext(String url, long pos, String userAgent, boolean isNativeCallback);
    private native void releaseNativeContext();
    public native void cancelNative();

    public interface OnURLConnectionListener
    {
        void onSetup(URLConnection connection);
        void onTearDown(URLConnection connection);
        void onConnect(URLConnection connection, URLResponse response);
        void onRecevieData(URLConnection connection, ByteBuffer data);
        void onRecevieData(URLConnection connection, byte[] data);
        void onComplete(URLConnection connection);
        void onError(URLConnection connection, String domain, int errCode, String errorString);
    }

    private OnURLConnectionListener mOnURLConnectionListener;
    private long mNativeContext;
    /**
     * Set before the listener is cleared, so a callback that runs after cancel returns without
     * taking the lock.
     */
    private boolean mIsCanceled = false;

    public URLConnection(String url, OnURLConnectionListener onURLConnectionListener)
    {
        mOnURLConnectionListener = onURLConnectionListener;
        // Starts at position 0 with an empty user agent and the native callback flag true.
        mNativeContext = newNativeContext(url, 0, "", true);
    }
    public URLConnection(String url, long pos, OnURLConnectionListener onURLConnectionListener)
    {
        mOnURLConnectionListener = onURLConnectionListener;
        mNativeContext = newNativeContext(url, pos, "", true);
    }
    public URLConnection(String url, long pos, OnURLConnectionListener onURLConnectionListener, String userAgent)
    {
        mOnURLConnectionListener = onURLConnectionListener;
        mNativeContext = newNativeContext(url, pos, userAgent, true);
    }

    public URLConnection(String url, OnURLConnectionListener onURLConnectionListener, boolean isNoVolumeUrl)
    {
        mOnURLConnectionListener = onURLConnectionListener;
        // The flag given here goes into the isNativeCallback slot, where the other constructors
        // always pass true.
        mNativeContext = newNativeContext(url, 0, "", isNoVolumeUrl);
    }

    @Override
    protected void finalize()
    {
        release();
    }

    public void release()
    {
        // Waits for any callback holding the lock to finish before clearing the listener, then
        // frees the native context; the zeroed handle makes a second call a no-op.
        synchronized (this)
        {
            mOnURLConnectionListener = null;
        }

        if (mNativeContext!=0)
        {
            releaseNativeContext();
            mNativeContext = 0;
        }
    }

    public void cancel()
    {
        mIsCanceled = true;

        synchronized (this)
        {
            mOnURLConnectionListener = null;
        }

        // Called outside the lock, after the listener is gone, so events the native side still
        // sends find no listener.
        cancelNative();
    }

    protected void onSetup()
    {
        if (mIsCanceled)
            return;

        // Read once into a local without the lock, so a concurrent cancel cannot null it between
        // the check and the call.
        OnURLConnectionListener listener = mOnURLConnectionListener;
        if (listener != null)
            listener.onSetup(this);
    }

    protected void onTearDown()
    {
        if (mIsCanceled)
            return;

        synchronized (this)
        {
            if (mOnURLConnectionListener != null)
                mOnURLConnectionListener.onTearDown(this);
        }
    }

    protected void onConnect(String url, long contentLen, String contentLocation)
    {
        if (mIsCanceled)
            return;

        synchronized (this)
        {
            if (mOnURLConnectionListener != null)
                mOnURLConnectionListener.onConnect(this, new URLResponse(url, contentLen, contentLocation));
        }
    }

    protected void onReceiveData(byte[] data)
    {
        if (mIsCanceled)
            return;

        synchronized (this)
        {
            if (mOnURLConnectionListener != null)
                mOnURLConnectionListener.onRecevieData(this, data);
        }
    }

    protected void onReceiveData(ByteBuffer buffer)
    {
        if (mIsCanceled)
            return;

        synchronized (this)
        {
            if (mOnURLConnectionListener != null)
                mOnURLConnectionListener.onRecevieData(this, buffer);
        }
    }

    protected void onComplete()
    {
        if (mIsCanceled)
            return;

        synchronized (this)
        {
            if (mOnURLConnectionListener != null)
                mOnURLConnectionListener.onComplete(this);
        }
    }

    protected void onError(final String domain, final int errCode, final String errString)
    {
        if (mIsCanceled)
            return;

        synchronized (this)
        {
            if (mOnURLConnectionListener != null)
                mOnURLConnectionListener.onError(this, domain, errCode, errString);
        }
    }
}
