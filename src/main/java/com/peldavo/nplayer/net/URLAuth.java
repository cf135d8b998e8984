/*
 * Holds numeric error codes and a native context for licensed URLs: init hands a URL to native
 * code and returns its status, keepalive and close act on that session, and release frees the
 * context once.
 */
package com.peldavo.nplayer.net;

public class URLAuth {
    public static final int ERROR_ABORT = -10099;
    public static final int ERROR_UNKNOWN = -10001;
    public static final int ERROR_LICENSE_NOT_FOUND = -10002;
    public static final int ERROR_MULTIPLE_CONNECTIONS = -10003;

    public static boolean isAuthURL(String url)
    {
        boolean bAuth = false;

        if (url != null) {
            if (url.indexOf("_LIC_=")!=-1) {
                bAuth = true;
            }
        }

        return bAuth;
    }

    private long mNativeContext;
    private native long newNativeContext();
    private native void releaseNativeContext();
    private native int initNative(String url);
    private native void closeNative();
    private native int keepaliveNative();
    private native String getUrlNative();

    public URLAuth()
    {
        mNativeContext = newNativeContext();
    }

    @Override
    protected void finalize()
    {
        release();
    }

    public void release()
    {
        // Zeroing the handle makes a second release, such as from finalize, do nothing.
        if (mNativeContext!=0)
        {
            releaseNativeContext();
            mNativeContext = 0;
        }
    }

    public int init(String url)
    {
        return initNative(url);
    }
    public void close()
    {
        closeNative();
    }

    public int keepalive()
    {
        return keepaliveNative();
    }

    public String getUrl()
    {
        return getUrlNative();
    }
}
