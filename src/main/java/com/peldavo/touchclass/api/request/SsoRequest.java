/*
 * Builds Retrofit calls for single sign-on. ssoLogin posts a token key with device details to the
 * domain TCURL derives from a cpId. ssoToken fetches a token key for the session's current
 * oAuth_Uuid from a host built directly from the cpId.
 */
package com.peldavo.touchclass.api.request;

import android.content.Context;
import android.os.Build;

import com.peldavo.touchclass.api.ApiCall;
import com.peldavo.touchclass.api.ApiProvider;
import com.peldavo.touchclass.api.TCSession;
import com.peldavo.touchclass.fcm.FCMToken;
import com.peldavo.touchclass.util.TCURL;

import java.util.HashMap;
import java.util.Map;

import retrofit2.http.FieldMap;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Query;

public class SsoRequest {
    /**
     * Sends the same device fields as MemberRequest.login (Dc_Type, Dc_Id, Dc_Name, Dc_Key), but
     * as plain form fields beside tokenkey instead of one encoded string.
     */
    public static ApiCall<Map> ssoLogin(final String cpId, final String tokenKey, final Context context) {
        Service service = new ApiProvider(TCURL.getCpDomain(cpId)).get(Service.class);
        String uuid = TCSession.getUuid(context);
        Map<String, Object> params = new HashMap<>();
        params.put("tokenkey", tokenKey);
        params.put("Dc_Type", "Android");
        params.put("Dc_Id", FCMToken.getFCMToken());
        params.put("Dc_Name", Build.MODEL);
        params.put("Dc_Key",uuid);
        return service.login(params);
    }

    public static ApiCall<Map> ssoToken(final String cpId) {
        // The host is formatted from the cpId followed by a fixed -m suffix, so cpId abc gives
        // abc-m under a fixed domain, bypassing the TCURL cp domain.
        return new ApiProvider(String.format("https://%s-m.learnapp.example", cpId)).get(Service.class).ssoToken(TCSession.getInst().getAuthUuid());
    }

    interface Service {
        @FormUrlEncoded
        @POST("/member/ssologin")
        ApiCall<Map> login(@FieldMap Map<String, Object> params);

        @GET("/member/getTokenKey")
        ApiCall<Map> ssoToken(@Query("oAuth_Uuid") String uuid);

    }
}
