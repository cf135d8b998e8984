package com.peldavo.touchclass.util;

import com.peldavo.touchclass.R;

public class TCDefine {

    public enum ViewStatus {
        NONE, LOADING, COMPLETE, EMPTY, ERROR
    }

    /**
     * Protected resources need signed cookies. No signing material is bundled (see SecureUtil),
     * so resources are fetched unsigned.
     */
    public static final boolean SECURE_RESOURCE = false;

    /**
     * 1 when a newer stylesheet version arrived and the web views must drop their cache; set to 2
     * once done.
     */
    public static int isCssReload = 0;

    /**
     * Default avatars. Index 0 is the "random" cell; 1..10 are the avatars themselves.
     */
    public static int[] defaultProfile = {
            R.drawable.default_profile_random,
            R.drawable.default_profile_01, R.drawable.default_profile_02, R.drawable.default_profile_03,
            R.drawable.default_profile_04, R.drawable.default_profile_05, R.drawable.default_profile_06,
            R.drawable.default_profile_07, R.drawable.default_profile_08, R.drawable.default_profile_09,
            R.drawable.default_profile_10
    };
}
