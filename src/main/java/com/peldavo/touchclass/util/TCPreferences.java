/*
 * Wraps one private SharedPreferences file behind a process-wide instance: init builds it, and
 * every typed getter and setter then goes through getInstance to read or write that file. Setters
 * use apply, so a write shows in the next read at once and reaches disk in the background. Besides
 * the general key-value pairs, the class keeps a login flag and the versionCode that last answered
 * the update prompt.
 */
package com.peldavo.touchclass.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;

/**
 * The app's settings in one SharedPreferences file. init runs once in TCApplication.onCreate.
 */
public class TCPreferences {

    private static final String PREF_NAME = "touchclass";
    private static final String KEY_LOGIN = "login";
    // The versionCode that last showed the optional update prompt.
    private static final String KEY_UPDATE_NOTIFICATION = "update_notification_version";

    private static volatile TCPreferences instance = null;

    private final Context mContext;
    private final SharedPreferences mPref;

    private TCPreferences(Context context) {
        // The application context is kept so the instance does not hold on to an Activity passed
        // in; when that is null, the given context is used instead.
        mContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        mPref = mContext.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
    }

    public static void init(Context context) {
        // Each call replaces the instance; getInstance returns null until the first call.
        instance = new TCPreferences(context);
    }

    public static TCPreferences getInstance() {
        return instance;
    }

    public String getStringPreferences(String key, String defValue) {
        return mPref.getString(key, defValue);
    }

    public void setStringPreferences(String key, String value) {
        mPref.edit().putString(key, value).apply();
    }

    public int getIntPreferences(String key, int defValue) {
        return mPref.getInt(key, defValue);
    }

    public void setIntPreferences(String key, int value) {
        mPref.edit().putInt(key, value).apply();
    }

    public boolean getBoolPreferences(String key, boolean defValue) {
        return mPref.getBoolean(key, defValue);
    }

    public void setBoolPreferences(String key, boolean value) {
        mPref.edit().putBoolean(key, value).apply();
    }

    public long getLongPreferences(String key, long defValue) {
        return mPref.getLong(key, defValue);
    }

    public void setLongPreferences(String key, long value) {
        mPref.edit().putLong(key, value).apply();
    }

    public boolean isLogin() {
        return mPref.getBoolean(KEY_LOGIN, false);
    }

    public void setLogin(boolean login) {
        mPref.edit().putBoolean(KEY_LOGIN, login).apply();
    }

    /**
     * True until the optional update prompt has been answered in this installed version. A newer
     * install asks again.
     */
    public boolean isAppUpdateNotification() {
        // The default -1 stands for never answered. Example: nothing stored and versionCode 12
        // gives -1 != 12, so true; once updateAppUpdateNotification stores 12 it is false until an
        // install with another versionCode.
        return mPref.getInt(KEY_UPDATE_NOTIFICATION, -1) != getVersionCode();
    }

    public void updateAppUpdateNotification() {
        mPref.edit().putInt(KEY_UPDATE_NOTIFICATION, getVersionCode()).apply();
    }

    private int getVersionCode() {
        try {
            return mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            Log.e("TCPreferences", e.toString());
            return 0;
        }
    }
}
