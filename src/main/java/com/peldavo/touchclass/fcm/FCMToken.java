/*
 * Returns the Firebase instance ID token, or an empty string when no token exists yet.
 */
package com.peldavo.touchclass.fcm;

import com.google.firebase.iid.FirebaseInstanceId;

public class FCMToken {
    public static String getFCMToken(){
        String tokenStr = FirebaseInstanceId.getInstance().getToken();
        if(tokenStr == null) tokenStr = "";
        return tokenStr;
    }
}
