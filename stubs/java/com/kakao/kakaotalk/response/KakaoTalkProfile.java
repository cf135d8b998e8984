/*
 * Stand-in for the Kakao SDK v1 (com.kakao.sdk usermgmt/kakaotalk), which no registry serves.
 * Only the members the app calls; no Kakao session ever opens here.
 */
package com.kakao.kakaotalk.response;

public class KakaoTalkProfile {
    private final String nickName;
    private final String profileImageUrl;

    public KakaoTalkProfile(String nickName, String profileImageUrl) {
        this.nickName = nickName;
        this.profileImageUrl = profileImageUrl;
    }

    public String getNickName() {
        return nickName;
    }

    public String getProfileImageUrl() {
        return profileImageUrl;
    }
}
