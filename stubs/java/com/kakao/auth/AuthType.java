/*
 * Stand-in for the Kakao SDK v1 (com.kakao.sdk usermgmt/kakaotalk), which no registry serves.
 * Only the members the app calls; no Kakao session ever opens here.
 */
package com.kakao.auth;

public enum AuthType {
    KAKAO_LOGIN_ALL
}
