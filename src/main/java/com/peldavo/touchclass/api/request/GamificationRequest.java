/*
 * Wraps the gamification GET endpoints for rankings, badges, frames and user data, all on the CP
 * domain and all sending the session auth UUID. Callers choose the ranking kind with an int: 0
 * selects the ranking endpoints, and 1 selects the course ranking endpoints. For lists only, 2
 * also selects the course endpoint. Favorite toggles map a boolean onto separate set and delete
 * endpoints.
 */
package com.peldavo.touchclass.api.request;

import android.text.TextUtils;

import com.peldavo.touchclass.api.ApiCall;
import com.peldavo.touchclass.api.ApiProvider;
import com.peldavo.touchclass.api.TCSession;
import com.peldavo.touchclass.util.TCURL;

import java.util.ArrayList;
import java.util.Map;

import retrofit2.http.GET;
import retrofit2.http.Query;

public class GamificationRequest {
    interface Service {

        @GET("/gamification/user_data")
        ApiCall<Map<String, Object>> userData(
                @Query("oAuth_Uuid") String oAuth_Uuid,
                @Query("Mb_Mail") String Mb_Mail
        );

        @GET("/gamification/ranking_list")
        ApiCall<ArrayList<Map<String, Object>>> rankingList(
                @Query("oAuth_Uuid") String oAuth_Uuid
        );

        @GET("/gamification/ranking_data_v2")
        ApiCall<Map<String, Object>> rankingData(
                @Query("oAuth_Uuid") String oAuth_Uuid,
                @Query("Ranking_Uuid") String Ranking_Uuid,
                @Query("Page") int Page,
                @Query("Cnt") int Cnt,
                @Query("buseo") String buseo
        );

        @GET("/gamification/ranking_course_list")
        ApiCall<ArrayList<Map<String, Object>>> rankingCourseList(
                @Query("oAuth_Uuid") String oAuth_Uuid
        );

        @GET("/gamification/ranking_course_data_v2")
        ApiCall<Map<String, Object>> rankingCourseData(
                @Query("oAuth_Uuid") String oAuth_Uuid,
                @Query("CsT_Id") String CsT_Id,
                @Query("Page") int Page,
                @Query("Cnt") int Cnt,
                @Query("buseo") String buseo
        );

        @GET("/gamification/badge_list")
        ApiCall<Map<String, Object>> badgeList(
                @Query("oAuth_Uuid") String oAuth_Uuid
        );

        @GET("/gamification/set_badge_favorite")
        ApiCall<Map<String, Object>> badgeFavoriteSet(
                @Query("oAuth_Uuid") String oAuth_Uuid,
                @Query("Badge_ID") String Badge_ID
        );

        @GET("/gamification/del_badge_favorite")
        ApiCall<Map<String, Object>> badgeFavoriteDel(
                @Query("oAuth_Uuid") String oAuth_Uuid,
                @Query("Badge_ID") String Badge_ID
        );

        @GET("/gamification/frame_list")
        ApiCall<ArrayList<Map<String, Object>>> frameList(
                @Query("oAuth_Uuid") String oAuth_Uuid
        );

        @GET("/gamification/set_frame_favorite")
        ApiCall<Map<String, Object>> frameFavoriteSet(
                @Query("oAuth_Uuid") String oAuth_Uuid,
                @Query("Frame_ID") String Frame_ID
        );

        @GET("/gamification/del_frame_favorite")
        ApiCall<Map<String, Object>> frameFavoriteDel(
                @Query("oAuth_Uuid") String oAuth_Uuid,
                @Query("Frame_ID") String Frame_ID
        );
    }

    /**
     * Builds a fresh provider on each call, so the CP domain is read again for every request.
     */
    private static Service service(){
        ApiProvider util = new ApiProvider(TCURL.getCpDomain());
        return util.get(Service.class);
    }

    public static ApiCall<ArrayList<Map<String, Object>>> rankingList(int rank){
        // 0 gives ranking_list, and 1 or 2 give ranking_course_list. Any other value returns null,
        // so callers must check the result before using it.
        switch (rank){
            case 0:
                return service().rankingList(TCSession.getInst().getAuthUuid());

            case 1:
            case 2:
                return service().rankingCourseList(TCSession.getInst().getAuthUuid());
        }

        return null;
    }

    public static ApiCall<Map<String, Object>> rankingData(int rank, String ranking_uuid, int page, String buseo){
        // Only 0 and 1 are handled here. 2, which rankingList accepts, returns null here like any
        // other value. The page size is fixed at 30 for both endpoints.
        switch (rank){
            case 0:

                // An empty buseo is sent as null, and Retrofit leaves out a null @Query. So both
                // "" and null omit the buseo parameter instead of sending an empty buseo=.
                if(!TextUtils.isEmpty(buseo)){
                    return service().rankingData(TCSession.getInst().getAuthUuid(), ranking_uuid, page, 30, buseo);
                }
                return service().rankingData(TCSession.getInst().getAuthUuid(), ranking_uuid, page, 30, null);

            case 1:

                // Applies the same rule as the ranking branch: an empty or null buseo drops the
                // parameter from the course ranking request.
                if(!TextUtils.isEmpty(buseo)){
                    return service().rankingCourseData(TCSession.getInst().getAuthUuid(), ranking_uuid, page, 30, buseo);
                }
                return service().rankingCourseData(TCSession.getInst().getAuthUuid(), ranking_uuid, page, 30, null);
        }

        return null;
    }

    public static ApiCall<Map<String, Object>> badgeList(){
        return service().badgeList(TCSession.getInst().getAuthUuid());
    }

    public static ApiCall<Map<String, Object>> badgeState(String badge_id, boolean isState){

        // true calls set_badge_favorite and false calls del_badge_favorite, both with the same
        // badge id and session UUID.
        if(isState){
            return service().badgeFavoriteSet(TCSession.getInst().getAuthUuid(), badge_id);
        }else{
            return service().badgeFavoriteDel(TCSession.getInst().getAuthUuid(), badge_id);
        }
    }

    public static ApiCall<ArrayList<Map<String, Object>>> frameList(){
        return service().frameList(TCSession.getInst().getAuthUuid());
    }

    public static ApiCall<Map<String, Object>> frameState(String frame_id, boolean isState){

        // true calls set_frame_favorite and false calls del_frame_favorite for the given frame id.
        if(isState){
            return service().frameFavoriteSet(TCSession.getInst().getAuthUuid(), frame_id);
        }else{
            return service().frameFavoriteDel(TCSession.getInst().getAuthUuid(), frame_id);
        }
    }

    public static ApiCall<Map<String, Object>> userData(String email){
        // The caller's email is sent as Mb_Mail alongside the session UUID, not the session's own
        // email.
        return service().userData(TCSession.getInst().getAuthUuid(), email);
    }
}
