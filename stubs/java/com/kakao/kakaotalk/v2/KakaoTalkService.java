/*
 * Stand-in for the Kakao SDK v1 (com.kakao.sdk usermgmt/kakaotalk), which no registry serves.
 * Only the members the app calls; no Kakao session ever opens here.
 */
package com.kakao.kakaotalk.v2;

import com.kakao.kakaotalk.callback.TalkResponseCallback;
import com.kakao.kakaotalk.response.KakaoTalkProfile;
import com.kakao.network.ErrorResult;

public class KakaoTalkService {
    private static final KakaoTalkService instance = new KakaoTalkService();

    public static KakaoTalkService getInstance() {
        return instance;
    }

    /** With no open session the request ends on the session-closed path. */
    public void requestProfile(TalkResponseCallback<KakaoTalkProfile> callback) {
        callback.onDidStart();
        callback.onSessionClosed(new ErrorResult("session closed"));
        callback.onDidEnd();
    }
}
