/*
 * Builds base addresses for the app's servers and keeps a developer override for them. A shared,
 * lazily created instance loads the override flags and domains from TCPreferences when it is
 * constructed. The five-argument setter writes new values to the same preference keys and applies
 * them at once, so they survive a restart. The static getters check that instance first. They then
 * fall back to a fixed default domain, a domain formed from a cp id, or the session's resource
 * URL. The format-string constants are templates whose %s slots callers fill with String.format.
 */
package com.peldavo.touchclass.util;

import android.text.TextUtils;

import com.peldavo.touchclass.api.TCSession;

public class TCURL {

    // API
    public static final String TOUCHCLASS_API_FILE_URL = "%s/files/download/%s/%s";

    public static final String TOUCHCLASS_API_RESOURCE = "https://img.lesson-app.example";
    // terms site
    public static final String TOUCHCLASS_API_TERM = "%s/member/agree";
    public static final String TOUCHCLASS_CP_DOMAIN = "https://%s-m.lesson-app.example";

    public static final String TOUCHCLASS_API_TERM_PRIVACY = "%s/member/privacy";

    public static final String TOUCHCLASS_API_NOTICE_IMAGE_UPLOAD =  "%s/files/Upload/Notice/";
    public static final String TOUCHCLASS_API_OPINION_IMAGE_UPLOAD = "%s/files/Upload/Photo/";
    // sticker
    public static final String TOUCHCLASS_API_STICKER_LIST_KO = "%s/sticker/total-ko.txt";
    public static final String TOUCHCLASS_API_STICKER_LIST_EN = "%s/sticker/total-en.txt";

    // cloud sticker
    public static final String TOUCHCLASS_API_PREVIEW_IMAGE = "%s/%s/preview/%s.png";
    public static final String TOUCHCLASS_API_STICKER_ICON_ON = "%s/sticker/%s/%s/icon_on.png";
    public static final String TOUCHCLASS_API_STICKER_ITEM = "%s/sticker/%s/%s/%s";
    public static final String TOUCHCLASS_API_STICKER_PACK = "%s/sticker/%s/%s/pack.zip";

    // local asset sticker
    public static final String TOUCHCLASS_API_LOCAL_STICKER_ICON = "%s/%s/%s/icon.png";
    public static final String TOUCHCLASS_API_LOCAL_STICKER_ICON_ON = "%s/%s/%s/icon_on.png";

    // notice css
    public static final String TOUCHCLASS_API_NOTICE_CSS = "https://lesson-app-help.example/help/lesson-app/notice.css";

    /**
     * Shared instance, created on the first getInst call.
     */
    private static TCURL instance;


    /**
     * Creation happens inside a lock on the class, so concurrent first calls build a single
     * instance; the return after the block hands back whatever was stored.
     */
    public static TCURL getInst() {
        synchronized (TCURL.class) {
            if (instance == null) {
                instance = new TCURL();
            }
        }
        return instance;
    }

    /**
     * Loads the saved develop settings, so a fresh instance reflects the values last written by
     * the five-argument setter.
     */
    public TCURL() {
        setDevelopSetting();
    }

    private String mDevelopDomain = null;
    private String mDevelopCpDomain = null;
    private String mCpId;
    /**
     * Both flags start false, but the constructor replaces them with the preference values, which
     * also default to false.
     */
    private boolean isDevelopDomain = false;
    private boolean isCapture = false;

    /**
     * Persists each value under its preference key before updating the fields. The domains are
     * stored as given but held in memory with a scheme added by setProtocol, and the no-argument
     * overload adds it again on reload.
     */
    public void setDevelopSetting(String cpId, String domain, String cpdomain, boolean isUseDevelopDomain, boolean isUseCapture) {
        TCPreferences.getInstance().setStringPreferences("develop_cp_id", cpId);
        TCPreferences.getInstance().setStringPreferences("develop_domain", domain);
        TCPreferences.getInstance().setStringPreferences("develop_cp_domain", cpdomain);
        TCPreferences.getInstance().setBoolPreferences("user_develop_domain", isUseDevelopDomain);
        TCPreferences.getInstance().setBoolPreferences("user_capture", isUseCapture);

        mCpId = cpId;
        isDevelopDomain = isUseDevelopDomain;
        isCapture = isUseCapture;
        mDevelopDomain = setProtocol(domain);
        mDevelopCpDomain = setProtocol(cpdomain);

    }

    public void setDevelopSetting() {
        isDevelopDomain = TCPreferences.getInstance().getBoolPreferences("user_develop_domain", false);
        isCapture = TCPreferences.getInstance().getBoolPreferences("user_capture", false);
        mDevelopDomain = setProtocol(TCPreferences.getInstance().getStringPreferences("develop_domain", null));
        mDevelopCpDomain = setProtocol(TCPreferences.getInstance().getStringPreferences("develop_cp_domain", null));
        mCpId = TCPreferences.getInstance().getStringPreferences("develop_cp_id", null);
    }

    public String setProtocol(String domain) {
        if (domain != null && !domain.startsWith("http://") && !domain.startsWith("https://")) {
            domain = "https://" + domain;
        }
        return domain;
    }

    public String getDevelopDomain() {
        return mDevelopDomain;
    }

    public String getDevelopCpDomain() {
        return mDevelopCpDomain;
    }

    public String getDevelopCpId() {
        return mCpId;
    }

    public boolean isCapture() {
        return isCapture;
    }

    public boolean isDevelopDomain() {
        return isDevelopDomain;
    }

    /**
     * An enabled override is used only when its domain is non-null; otherwise the built-in default
     * is returned.
     */
    public static String getDomain() {
        if (getInst().isDevelopDomain()) {
            String domain = getInst().getDevelopDomain();
            if (domain != null) return domain;
        }

        // default domain
        return "https://kb-m.lesson-app.example";

    }

    public static String getCpDomain() {
        // cp domain 조회
        if (getInst().isDevelopDomain()) {
            String domain = getInst().getDevelopCpDomain();
            if (domain != null) return domain;
        }

        // An empty or null session cp id falls back to getDomain. A cp id of abc is placed into
        // the single slot of TOUCHCLASS_CP_DOMAIN.
        String cpId = TCSession.getInst().getCpId();
        if (!TextUtils.isEmpty(cpId)) {
            return String.format(TOUCHCLASS_CP_DOMAIN, cpId);
        } else {
            return getDomain();
        }
    }

    public static String getCpDomain(String cpId) {
        // cp domain 조회
        if (getInst().isDevelopDomain()) {
            String domain = getInst().getDevelopCpDomain();
            if (domain != null) return domain;
        }

        // Only null falls back here; unlike getCpDomain(), an empty string is formatted into the
        // template.
        if (cpId != null) {
            return String.format(TOUCHCLASS_CP_DOMAIN, cpId);
        } else {
            return getDomain();
        }
    }

    public static String getResourceDomain() {

        String domain = TCSession.getInst().getResourceUrl();
        if (domain == null) {
            domain = TOUCHCLASS_API_RESOURCE;
        } else if (domain != null && !domain.startsWith("http://") && !domain.startsWith("https://")) {
            domain = "https://" + domain;
        }
        return domain;
    }
}
