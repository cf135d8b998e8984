/*
 * Stand-in for the Kakao SDK v1 (com.kakao.sdk usermgmt/kakaotalk), which no registry serves.
 * Only the members the app calls; no Kakao session ever opens here.
 */
package com.kakao.auth;

public class KakaoSDK {
    private static KakaoAdapter adapter;

    /** Keeps the adapter; there is no Kakao service to connect to. */
    public static void init(KakaoAdapter kakaoAdapter) {
        adapter = kakaoAdapter;
    }
}
