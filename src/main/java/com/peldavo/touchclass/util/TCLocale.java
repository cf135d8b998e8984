package com.peldavo.touchclass.util;

import java.util.Locale;

public class TCLocale {

    /**
     * The device's language code, e.g. "ko" or "en".
     */
    public static String getCurrentLanguage() {
        return Locale.getDefault().getLanguage();
    }
}
