/*
 * Holds fixed settings for one branded build: server addresses, feature switches, the service
 * name, the FAQ page and the coach-mark images.
 */
package com.peldavo.touchclass;

import android.graphics.Color;

public class TCFlavor {

    /**
     * The private constructor keeps the class to its static constants.
     */
    private TCFlavor() {

    }

    //서버세팅
    public static final String TOUCHCLASS_API_VERSION = "https://img.service.example/app/version/android_version.txt";
    public static final String TOUCHCLASS_DOMAIN = "https://m.service.example";

    public static final boolean IS_FLAVOR = true;
    public static final boolean CAPTURE_ALLOW = false;//캡쳐허용여부
    /**
     * Also used as both the id and the display name of the notification channel group.
     */
    public static final String FLAVOR_NAME = "Example Academy";//서비스이름
    public static final int DEFAULT_COURSE_VIEW_STYLE = 10;//코스뷰 보는 방식
    public static final String FLAVOR_CPID = "kb";//cpid값 아니면 null
    public static final boolean FLAVOR_USE_EMAIL = true;
    /**
     * Loaded by the FAQ screen's WebView.
     */
    public static final String FLAVOR_FAQ_URL = "https://help.service.example/help/faq.html";//FAQ 주소
    public static final int FLAVOR_SPLASH_COLOR = Color.WHITE;
    public static final boolean FLAVOR_SIGNUP = false;//회원가입 여부
    public static final int[] FLAVOR_COCHMARK_BACKIDS = {  };//코치마크 화면 배경 색
    public static final int[] FLAVOR_COCHMARK_IMAGES = { R.drawable.coach01, R.drawable.coach02, R.drawable.coach03, R.drawable.coach04, R.drawable.coach05 };
}
