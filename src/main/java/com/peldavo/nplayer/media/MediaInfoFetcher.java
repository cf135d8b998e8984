/*
 * Wraps a native context that fetches media information for a URL or extracts it from a file name.
 * The constructor creates the context, and fetch, cancel and the language accessors act on it.
 * Native code calls back into the private onFetch and onError, which post the result through
 * mHandler, so the listener runs on the thread whose looper was current when the object was built.
 * release, also run from finalize, drops pending posts and the handler under the instance lock
 * before freeing the context, so callbacks arriving afterwards are discarded.
 */
package com.peldavo.nplayer.media;

import android.os.Handler;

import java.nio.charset.Charset;

import org.json.JSONException;
import org.json.JSONObject;

public class MediaInfoFetcher {
    public interface OnMediaInfoFetcherListener {
        void onFetch(MediaInfoFetcher fetcher, JSONObject jsonObject);
        void onError(MediaInfoFetcher fetcher, String domain, int errCode, String errString);
    }

    /**
     * Clearing mHandler inside the lock makes any later onFetch or onError drop its result, and
     * zeroing mNativeContext keeps a second release from freeing the context again.
     */
    public void release() {
        synchronized (this) {
            if (mHandler != null) {
                mHandler.removeCallbacksAndMessages(null);
                mHandler = null;
            }
        }
        if (mNativeContext != 0) {
            releaseNativeContext();
            mNativeContext = 0;
        }
    }

    public MediaInfoFetcher(String language)
    {
        mNativeContext = newNativeContext(language);
    }

    public void fetch(String url, String referer, OnMediaInfoFetcherListener listener, boolean withThumbnails)
    {
        fetchNative(url, referer, listener, withThumbnails);
    }

    /**
     * Static, so it needs no instance or native context.
     */
    public static String extractMediaFileInfo(String fileName)
    {
        return extractMediaFileInfoNative(fileName);
    }

    public void cancel()
    {
        cancelNative();
    }

    public String getLanguage() { return getLanguageNative(); }
    public void setLanguage(String language) { setLanguageNative(language); }

    private native long newNativeContext(String language);
    private native void releaseNativeContext();
    private native void fetchNative(String url, String referer, Object listener, boolean withThumbnails);
    private static native String extractMediaFileInfoNative(String fileName);
    private native void cancelNative();
    private native String getLanguageNative();
    private native void setLanguageNative(String language);
    private long mNativeContext;
    protected Handler mHandler = new Handler();

    /**
     * The bytes are decoded as UTF-8 on the handler thread; if they are not valid JSON the
     * exception is printed and the listener receives nothing.
     */
    private void onFetch(final OnMediaInfoFetcherListener listener, final byte[] jsonBytes)
    {
        synchronized (this) {
            final MediaInfoFetcher fetcher = this;
            if (mHandler != null) {
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            String jsonString = new String(jsonBytes, Charset.forName("UTF-8"));
                            listener.onFetch(fetcher, new JSONObject(jsonString));
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                });
            }
        }
    }

    private void onError(final OnMediaInfoFetcherListener listener, final String domain, final int errCode, final String errString)
    {
        synchronized (this) {
            final MediaInfoFetcher fetcher = this;
            if (mHandler != null) {
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onError(fetcher, domain, errCode, errString);
                    }
                });
            }
        }
    }

    /**
     * Frees the native context when the owner never called release.
     */
    @Override
    protected void finalize()
    {
        release();
    }
}
