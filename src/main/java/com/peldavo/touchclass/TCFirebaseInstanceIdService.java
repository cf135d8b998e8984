/*
 * Receives each new messaging token and, only while the session has an auth id, sends it with the
 * session email, a fixed "Android" type and the session device key to the member device endpoint.
 * Both result callbacks are empty, so the outcome is not acted on here.
 */
package com.peldavo.touchclass;

import android.text.TextUtils;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.peldavo.touchclass.api.ApiCallbackListener;
import com.peldavo.touchclass.api.TCSession;
import com.peldavo.touchclass.api.request.MemberRequest;
import com.peldavo.touchclass.util.Log;

import java.util.HashMap;
import java.util.Map;

public class TCFirebaseInstanceIdService extends FirebaseMessagingService {
    public TCFirebaseInstanceIdService() {
    }

    @Override
    public void onNewToken(String token) {
        super.onNewToken(token);
        requestToken(token);
    }

    public void requestToken(String token){//FCM 등록토큰을 서버에 등록하는 메소드


        // With no auth id the new token is not sent from here.
        if(!TextUtils.isEmpty(TCSession.getInst().getAuthUuid())){
            Log.e("", "token reg");


            Map params = new HashMap<>();
            params.put("Mb_Mail", TCSession.getInst().getEmail());//이메일
            params.put("Dc_Type", "Android");//고정값
            params.put("Dc_Id", token);//디바이스 토큰값
            params.put("Dc_Key", TCSession.getInst().getDcKey());
            MemberRequest.inputDevice(params).enqueue(this, new ApiCallbackListener<Map>() {
                @Override
                public void onSuccess(Map data) {
                }

                @Override
                public void onFailed(String message) {
                }
            });

        }
    }
}
