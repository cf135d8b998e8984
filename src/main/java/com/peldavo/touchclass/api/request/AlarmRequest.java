/*
 * Builds Retrofit GET calls for the alarm count, the alarm list and the notice list, each against
 * the CP domain from TCURL and each sending an auth UUID.
 */
package com.peldavo.touchclass.api.request;

import com.peldavo.touchclass.api.ApiCall;
import com.peldavo.touchclass.api.ApiProvider;
import com.peldavo.touchclass.api.TCSession;
import com.peldavo.touchclass.util.TCURL;
import com.peldavo.touchclass.util.TCUtil;

import java.util.Map;

import retrofit2.http.GET;
import retrofit2.http.Header;
import retrofit2.http.Path;
import retrofit2.http.Query;

public class AlarmRequest {
    interface Service{
        @GET("/lms/alarm_cnt_v4")
        ApiCall<Map<String, Object>> alarmCount(
                @Query("oAuth_Uuid") String oAuth_Uuid,
                @Query("q") String is_Read
        );

        @GET("/lms/alarm_list_v5")
        ApiCall<Map<String, Object>> alarmList(
                @Query("oAuth_Uuid") String oAuth_Uuid,
                @Query("s") String Ar_Date_desc,
                @Query("page") int page,
                @Query("cnt") int cnt
        );

        @GET("/lms/notice_list/{mode}")
        ApiCall<Map<String, Object>> noticeList(
                @Header("Referer") String Referer,
                @Path("mode") String mode,
                @Query("oAuth_Uuid") String oAuth_Uuid,
                @Query("page") String Page,
                @Query("cnt") String Cnt
        );
    }

    /**
     * A new ApiProvider and service are built on every call, so each request uses whatever CP
     * domain TCURL reports at that moment.
     */
    private static Service cpService(){
        ApiProvider util = new ApiProvider(TCURL.getCpDomain());
        return util.get(Service.class);
    }

    public static ApiCall<Map<String, Object>> alarmCount(){
        // The q filter "is_Read:0" restricts the count to alarms whose is_Read equals 0.
        return cpService().alarmCount(TCSession.getInst().getAuthUuid(), "is_Read:0");
    }

    public static ApiCall<Map<String, Object>> alarmList(int page, int cnt){
        // Sorts by Ar_Date in descending order through the s parameter; page and cnt are passed
        // through unchanged.
        return cpService().alarmList(TCSession.getInst().getAuthUuid(), "Ar_Date:DESC",page,cnt);
    }

    public static ApiCall<Map<String, Object>> noticeList(String oAuth_Uuid, String Page, String Cnt, int mode){
        // mode becomes the path segment, so 2 gives /lms/notice_list/2. Unlike the other two
        // calls, the UUID comes from the caller, and a Referer header from TCUtil.getRefererCpId
        // is added.
        return cpService().noticeList(TCUtil.getRefererCpId(),Integer.toString(mode),oAuth_Uuid,Page,Cnt);
    }
}
