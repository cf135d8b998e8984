/*
 * Serializable data holder with no logic of its own: it carries string settings, two lists of
 * untyped maps, a list of PopupImg entries and one Gamification record, and enforces no values or
 * formats.
 */
package com.peldavo.touchclass.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Map;

import lombok.Data;

/**
 * Lombok builds accessors from each field name as written, so Cp_Id gives getCp_Id and s3_url
 * gives getS3_url.
 */
@Data
public class SelectGroupData implements Serializable {
    private String Cp_Id;
    private String Cp_Name;
    private String Cp_Mail;
    private String Cp_Title;
    private String Cp_SiteLogo;
    private String Cp_LoginBg;
    private String Cp_AppLogo;
    private String Cp_SplashLogo;
    private String Cp_AdminTopLogo;
    private String Cp_Favicon;
    private String Cp_Public;
    private String Cp_Nick;
    private String Cp_Ad_Ip_Protect;
    private String Cp_Web_Ip_Protect;
    private String Cp_App_Ip_Protect;
    private String Cp_isOpen;
    private String Cp_SsoUrl;
    private String Cp_Push;

    private String Timezone;
    private String DateFormat;
    private String Language;

    private String s3_url;
    private String http_url;
    /**
     * Kept as text like every other scalar here, so reading it as a number is left to callers.
     */
    private String alarm_cnt;
    private ArrayList<PopupImg> popup_img;
    private Gamification gamification;
    /**
     * Raw Map elements carry no key or value types, so values read from them need casts.
     */
    private ArrayList<Map> badge_img;
    private ArrayList<Map> frame_img;


    /**
     * Not static, so each instance is tied to an enclosing SelectGroupData instance.
     */
    @Data
    public class Gamification implements Serializable {
        private String isUse;
        private String View;
        private String Active;
    }

    /**
     * Also not static; the start and end date strings are stored as given, with no parsing or
     * order check.
     */
    @Data
    public class PopupImg implements Serializable {
        private String Pop_Id;
        private String Ad_Mail;
        private String Pop_Title;
        private String Pop_Img;
        private String Pop_SDate;
        private String Pop_EDate;
        private String Pop_Link;
        private String Pop_Order;
        private String Pop_Visible;
        private String Pop_Device;
        private String Pop_CsT_Id;
        private String Pop_Gr_Id;
        private String Pop_Date;
    }
}
