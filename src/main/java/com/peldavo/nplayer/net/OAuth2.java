/*
 * Wraps a native OAuth2 client for one of several cloud storage providers, chosen by a factory
 * method that hands a provider name to the native side. A caller reads the authorize URL and
 * redirect URI and obtains a code, then passes that code to login. The outcome arrives as a parsed
 * JSON response or an error on the Handler of the constructing thread. release, also run by
 * finalize, frees the native context once.
 */
package com.peldavo.nplayer.net;

import android.os.Handler;

import org.json.JSONException;
import org.json.JSONObject;

public class OAuth2 {
    /**
     * Native handle; zero after release, so a second release does nothing.
     */
    private long mNativeContext;

    public static OAuth2 newGoogleDrive() {
        return new OAuth2("Google Drive");
    }

    public static OAuth2 newDropBox() {
        return new OAuth2("Dropbox");
    }

    public static OAuth2 newBox() {
        return new OAuth2("Box");
    }

    public static OAuth2 newOneDrive() {
        return new OAuth2("OneDrive");
    }

    public static OAuth2 newAmazonCloudDrive() {
        return new OAuth2("Amazon Cloud Drive");
    }

    public static OAuth2 newPCloud() {
        return new OAuth2("pCloud");
    }

    /**
     * Private, so instances come only from the factory methods, each passing its fixed provider
     * name.
     */
    private OAuth2(String type) {
        mNativeContext = newNativeContext(type);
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

    /**
     * The private onLogin and onError methods relay the outcome of this request to the given
     * listener through mHandler.
     */
    public void login(String code, OnOAuth2Listener listener) {
        loginNative(code, listener);
    }

    public interface OnOAuth2Listener {
        void onLogin(OAuth2 auth2, JSONObject response);
        void onError(OAuth2 auth2, String domain, int errCode, String errString);

    }
    /**
     * Bound to the looper of the constructing thread, which must have one; every listener call is
     * posted here.
     */
    protected Handler mHandler = new Handler();

    /**
     * The response is parsed into a JSONObject on the handler thread. If it is not valid JSON,
     * the stack trace is printed and onError is called instead of onLogin.
     */
    private void onLogin(final OnOAuth2Listener listener, final String info) {
        final OAuth2 thiz = this;
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    listener.onLogin(thiz, new JSONObject(info));
                } catch (JSONException e) {
                    e.printStackTrace();
                    listener.onError(thiz, "OAuth2", -1, e.getMessage());
                }
            }
        });

    }

    /**
     * Arguments are captured as finals and delivered unchanged on the handler thread.
     */
    private void onError(final OnOAuth2Listener listener, final String domain, final int errCode, final String errString) {
        final OAuth2 thiz = this;
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                listener.onError(thiz, domain, errCode, errString);
            }
        });
    }

    public String getAuthorizeUrl() {
        return getAuthorizeUrlNative();
    }
    public String getRedirectUri() {
        return getRedirectUriNative();
    }

    private native long newNativeContext(String type);
    private native void releaseNativeContext();
    private native void loginNative(String code, Object obj);
    private native String getAuthorizeUrlNative();
    private native String getRedirectUriNative();
}
