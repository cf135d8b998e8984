/*
 * Stand-in for the Kakao SDK v1 (com.kakao.sdk usermgmt/kakaotalk), which no registry serves.
 * Only the members the app calls; no Kakao session ever opens here.
 */
package com.kakao.util.helper.log;

public class Logger {
    public static void e(Throwable t) {
        android.util.Log.e("Kakao", String.valueOf(t), t);
    }
}
