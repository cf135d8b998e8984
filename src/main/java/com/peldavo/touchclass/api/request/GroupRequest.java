/*
 * Builds member-group calls: a search on the main domain, plus form POSTs to a given CP's domain
 * for registration, accepting, declining and group home data. groupChange picks the endpoint and
 * its form fields from a command number, and every POST builds a new parameter map per call.
 */
package com.peldavo.touchclass.api.request;

import com.peldavo.touchclass.api.ApiCall;
import com.peldavo.touchclass.api.ApiProvider;
import com.peldavo.touchclass.api.TCSession;
import com.peldavo.touchclass.util.TCURL;

import java.util.HashMap;
import java.util.Map;

import retrofit2.http.FieldMap;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Query;

public class GroupRequest {
    interface Service{

        @GET("/member/group_search")
        ApiCall<Map<String, Object>> groupSearch(
                @Query("q") String search
        );

        @FormUrlEncoded
        @POST("/member/registration")
        ApiCall<Object> groupRegistration(
                @FieldMap Map<String, Object> param
        );

        @FormUrlEncoded
        @POST("/member/thanks")
        ApiCall<Object> groupThanks(
                @FieldMap Map<String, Object> param
        );

        @FormUrlEncoded
        @POST("/member/nothanks")
        ApiCall<Object> groupNoThanks(
                @FieldMap Map<String, Object> param
        );

        @FormUrlEncoded
        @POST("/member/group_home_v4")
        ApiCall<Map<String, Object>> groupHome(
                @FieldMap Map<String, Object> param
        );
    }

    /**
     * 그룹 검색
     */
    public static ApiCall<Map<String, Object>> groupSearch(String search){
        // Uses TCURL.getDomain() rather than a CP domain, so the search does not depend on any CP
        // id.
        ApiProvider util = new ApiProvider(TCURL.getDomain());
        return util.get(Service.class).groupSearch(search);
    }

    /**
     * 그룹 설정
     * @param cmd 0:등록 / 1:승인 / 2:거절
     */
    public static ApiCall<Object> groupChange(String cpId, int cmd, String data){
        // Targets the CP named by the caller rather than the session's CP.
        ApiProvider util = new ApiProvider(TCURL.getCpDomain(cpId));
        Service service = util.get(Service.class);

        Map<String, Object> param = new HashMap<>();

        // For example, cmd 0 with data "A" posts Mb_Mail (the session email, or "" if unset) and
        // Mb_Name=A. Commands 1 and 2 ignore data and send only the auth UUID. Any other cmd
        // returns null.
        switch (cmd) {
            // 회원가입 정보 등록
            case 0:
                param.put("Mb_Mail", TCSession.getInst().getEmail());
                param.put("Mb_Name", data);

                return service.groupRegistration(param);

            // 가입 승인
            case 1:
                param.put("oAuth_Uuid", TCSession.getInst().getAuthUuid());
                return service.groupThanks(param);

            // 가입 거절
            case 2:
                param.put("oAuth_Uuid", TCSession.getInst().getAuthUuid());
                return service.groupNoThanks(param);
        }
        return null;
    }

    /**
     * 그룹 데이터 요청
     */
    public static ApiCall<Map<String, Object>> requestGroupSet(String cpId, String agent){
        ApiProvider util = new ApiProvider(TCURL.getCpDomain(cpId));
        Service service = util.get(Service.class);

        Map<String, Object> param = new HashMap<>();
        // Posts the session UUID and the caller's agent string as form fields to group_home_v4.
        param.put("oAuth_Uuid", TCSession.getInst().getAuthUuid());
        param.put("Agent", agent);

        return service.groupHome(param);
    }
}
