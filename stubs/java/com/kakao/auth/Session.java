/*
 * Stand-in for the Kakao SDK v1 (com.kakao.sdk usermgmt/kakaotalk), which no registry serves.
 * Only the members the app calls; no Kakao session ever opens here.
 */
package com.kakao.auth;

import android.content.Intent;

import java.util.ArrayList;
import java.util.List;

public class Session {
    private static final Session current = new Session();
    private final List<ISessionCallback> callbacks = new ArrayList<>();

    public static Session getCurrentSession() {
        return current;
    }

    /** Never opens: there is no Kakao sign-in. */
    public boolean isOpened() {
        return false;
    }

    /** No Kakao login activity is ever started, so no result belongs to this session. */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        return false;
    }

    public void addCallback(ISessionCallback callback) {
        if (callback != null && !callbacks.contains(callback))
            callbacks.add(callback);
    }

    public void removeCallback(ISessionCallback callback) {
        callbacks.remove(callback);
    }
}
