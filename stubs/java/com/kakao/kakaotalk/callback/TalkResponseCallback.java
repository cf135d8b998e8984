/*
 * Stand-in for the Kakao SDK v1 (com.kakao.sdk usermgmt/kakaotalk), which no registry serves.
 * Only the members the app calls; no Kakao session ever opens here.
 */
package com.kakao.kakaotalk.callback;

import com.kakao.network.ErrorResult;

public abstract class TalkResponseCallback<T> {
    public abstract void onSuccess(T result);

    public abstract void onNotSignedUp();

    public abstract void onSessionClosed(ErrorResult errorResult);

    public abstract void onNotKakaoTalkUser();

    public abstract void onFailure(ErrorResult errorResult);

    public void onDidStart() {
    }

    public void onDidEnd() {
    }
}
