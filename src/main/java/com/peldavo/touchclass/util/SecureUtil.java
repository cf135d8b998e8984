package com.peldavo.touchclass.util;

import android.content.Context;

/**
 * URLs and cookies for protected resources. No signing material is bundled with the app, so
 * nothing is signed: every URL goes out as TCUtil.convertUrl gives it, and the signed cookie is
 * empty. TCDefine.SECURE_RESOURCE is off accordingly.
 */
public class SecureUtil {

    public static void init(Context context) {
        // Nothing to load: there is no signing material.
    }

    public static String convertUrl(String url) {
        return TCUtil.convertUrl(url);
    }

    public static String getUrl(String url) {
        return convertUrl(url);
    }

    /**
     * The URL valid for expireMillis from now; unsigned, so the URL itself.
     */
    public static String getSignedUrl(String url, long expireMillis) {
        return convertUrl(url);
    }

    /**
     * "name=value;name=value" cookies for the resource pattern; none without signing material.
     */
    public static String getSignedCookie(String resource, long expireMillis) {
        return "";
    }
}
