/*
 * Wraps the LMS endpoints of a Retrofit service in static helpers. Each helper reads the current
 * auth uuid from TCSession when it is called and returns an unexecuted ApiCall to its caller.
 * Every helper first gets a Service from cpService(), bound to the CP domain. It then passes
 * values either as query and path parameters or as a freshly built form field map. In the form
 * maps, optional fields are left out when null or empty. Opinion helpers hand their map to
 * TCOpinion, which fills in the link, attachment and filter entries.
 */
package com.peldavo.touchclass.api.request;

import android.text.TextUtils;

import com.peldavo.touchclass.api.ApiCall;
import com.peldavo.touchclass.api.ApiProvider;
import com.peldavo.touchclass.api.TCOpinion;
import com.peldavo.touchclass.api.TCSession;
import com.peldavo.touchclass.util.TCTime;
import com.peldavo.touchclass.util.TCURL;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import retrofit2.http.Field;
import retrofit2.http.FieldMap;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Path;
import retrofit2.http.Query;

/**
 * LMS API
 */
public class LmsRequest {

    /**
     * A new ApiProvider is built from TCURL.getCpDomain() on every call, so the domain is read at
     * request time and no Service instance is kept between requests.
     */
    private static Service cpService()
    {
        return new ApiProvider(TCURL.getCpDomain()).get(Service.class);
    }

    interface Service {
        // ---------------------
        // LMS
        // ---------------------
        @GET("/lms/main")
        ApiCall<Map> myCourse(@Query("oAuth_Uuid") String uuid);

        @GET("/lms/opencourse")
        ApiCall<ArrayList> openCourse(@Query("oAuth_Uuid") String uuid);

        @GET("/lms/Report")
        ApiCall<Map> report(@Query("oAuth_Uuid") String uuid);

        @GET("/lms/ReportList")
        ApiCall<Map> reportList(@Query("oAuth_Uuid") String uuid);

        @GET("/lms/ReportOpinion")
        ApiCall<Map> reportOpinion(@Query("oAuth_Uuid") String uuid);

        /**
         * The course id is substituted into the URL path while the uuid still travels as a query
         * parameter.
         */
        @GET("/lms/ReportOpinion/{CsT_Id}")
        ApiCall<Map> reportOpinionCst(@Path("CsT_Id") String cst_id, @Query("oAuth_Uuid") String uuid);

        @GET("/lms/ReportEnd")
        ApiCall<Map> reportEnd(@Query("oAuth_Uuid") String uuid);

        @GET("/lms/ReportStudy")
        ApiCall<Map> reportStudy(@Query("oAuth_Uuid") String uuid);

        /**
         * Unlike the other report endpoints this one is a form POST, carrying the uuid and the
         * date range as SDate and EDate fields.
         */
        @FormUrlEncoded
        @POST("/lms/ReportTracking/{CsT_Id}")
        ApiCall<Map> reportTrackingCst(@Path("CsT_Id") String cst_id, @Field("oAuth_Uuid") String uuid, @Field("SDate") String startDate, @Field("EDate") String endDate);

        @GET("/lms/ReportDetail/{Mc_Id}")
        ApiCall<Map> reportDetail(@Path("Mc_Id") String mc_id, @Query("oAuth_Uuid") String uuid);

        //----------------------------------
        // Course
        //----------------------------------
        @GET("/lms/curr_list")
        ApiCall<Map> currList(@Query("oAuth_Uuid") String uuid, @Query("CsT_Id") String cst_id);

        @GET("/lms/study_data_v2")
        ApiCall<Map> studyData(@Query("oAuth_Uuid") String uuid, @Query("CsT_Id") String cst_id);

        @GET("/lms/course_data/{CsT_Id}")
        ApiCall<Map> courseData(@Path("CsT_Id") String cst_id, @Query("oAuth_Uuid") String uuid);

        /**
         * All three identifiers go in the query string; Cc_Id takes the value the helper receives
         * as cc_id.
         */
        @GET("/lms/page_list")
        ApiCall<Map> pageList(@Query("oAuth_Uuid") String uuid, @Query("CsT_Id") String cst_id, @Query("Cc_Id") String contents_id);

        @FormUrlEncoded
        @POST("/lms/course_registration")
        ApiCall<Map> courseRegistration(@FieldMap Map<String, Object> map);

        // ---------------------
        // Opinion
        // ---------------------
        @GET("/lms/opinion_detail")
        ApiCall<Map> opinionDetail(@Query("oAuth_Uuid") String uuid, @Query("Op_Id") String op_Id);

        @FormUrlEncoded
        @POST("/lms/opinion_list_v2")
        ApiCall<Map> opinionList(@FieldMap Map<String, Object> map);

        @FormUrlEncoded
        @POST("/lms/opinion_cnt_v2")
        ApiCall<Map> opinionCount(@FieldMap Map<String, Object> map);

        @FormUrlEncoded
        @POST("lms/opinion_delete")
        ApiCall<Map> opinionDelete(@FieldMap Map<String, Object> map);

        @FormUrlEncoded
        @POST("/lms/opinion_write_v4")
        ApiCall<Map> opinionWrite(@FieldMap Map<String, Object> map);

        @FormUrlEncoded
        @POST("/lms/opinion_edit")
        ApiCall<Map> opinionEdit(@FieldMap Map<String, Object> map);

        @FormUrlEncoded
        @POST("/lms/comment_write_v4")
        ApiCall<Map> commentWrite(@FieldMap Map<String, Object> map);

        @FormUrlEncoded
        @POST("/lms/comment_delete")
        ApiCall<Map> commentDelete(@FieldMap Map<String, Object> map);

        @FormUrlEncoded
        @POST("/lms/comment_edit")
        ApiCall<Map> commentEdit(@FieldMap Map<String, Object> map);

        @FormUrlEncoded
        @POST("/lms/reply_edit")
        ApiCall<Map> replyEdit(@FieldMap Map<String, Object> map);

        // ---------------------
        // Like
        // ---------------------
        @FormUrlEncoded
        @POST("/lms/like_delete")
        ApiCall<Map> likeDelete(@FieldMap Map<String, Object> map);

        @FormUrlEncoded
        @POST("/lms/like_write")
        ApiCall<Map> likeWrite(@FieldMap Map<String, Object> map);

        // ---------------------
        // Store
        // ---------------------
        @GET("/lms/store_list")
        ApiCall<Map> storeListType(@Query("oAuth_Uuid") String uuid, @Query("St_Type") String st_type, @Query("page") String page, @Query("cnt") String cnt);

        @FormUrlEncoded
        @POST("/lms/store_delete")
        ApiCall<Map> storeDelete(@FieldMap Map<String, Object> map);

        @FormUrlEncoded
        @POST("/lms/store_write")
        ApiCall<Map> storeSave(@FieldMap Map<String, Object> map);

        // ---------------------
        // Etc
        // ---------------------
        @GET("/lms/get_site_data")
        ApiCall<Map> getSiteData(@Query("oAuth_Uuid") String uuid, @Query("url") String url);

        @GET("/lms/notice_detail")
        ApiCall<Map> noticeDetail(@Query("oAuth_Uuid") String uuid, @Query("Nt_Id") String nt_Id);

        // ---------------------
        // Reply
        // ---------------------
        @FormUrlEncoded
        @POST("/lms/reply_write")
        ApiCall<Map> replyWrite(@FieldMap Map<String, Object> map);

        @FormUrlEncoded
        @POST("/lms/reply_delete")
        ApiCall<Map> replyDelete(@FieldMap Map<String, Object> map);
    }

    /**
     * Loads the signed-in user's course overview as a map.
     */
    public static ApiCall<Map> myCourse() {
        return cpService().myCourse(TCSession.getInst().getAuthUuid());
    }

    /**
     * The only helper typed as ApiCall<ArrayList> rather than ApiCall<Map>.
     */
    public static ApiCall<ArrayList> openCourse() {
        return cpService().openCourse(TCSession.getInst().getAuthUuid());
    }

    /**
     * Chooses the report endpoint by type: 0 report, 1 reportList, 2 opinion report, 3
     * reportStudy, 4 reportEnd. csTId is consulted only for type 2, so requestReport(2, "17")
     * calls reportOpinionCst("17", uuid), while requestReport(3, "17") ignores the id.
     */
    public static ApiCall<Map> requestReport(int type, String csTId) {
        String uuid = TCSession.getInst().getAuthUuid();
        switch (type) {
            case 0: return cpService().report(uuid);
            case 1: return cpService().reportList(uuid);
            case 2:
                // TextUtils.isEmpty treats null and "" alike, so both fall back to the
                // course-independent opinion report.
                if (TextUtils.isEmpty(csTId)) {
                    return cpService().reportOpinion(uuid);
                } else {
                    return cpService().reportOpinionCst(csTId, uuid);
                }

            case 3: return cpService().reportStudy(uuid);
            case 4: return cpService().reportEnd(uuid);
            // Any type outside 0 to 4 yields null instead of a call, so callers must check the
            // result before using it.
            default: return null;
        }
    }

    public static ApiCall<Map> opinionDetail(String op_id) {
        return cpService().opinionDetail(TCSession.getInst().getAuthUuid(), op_id);
    }

    public static ApiCall<Map> reportDetail(String mc_id) {
        return cpService().reportDetail(mc_id, TCSession.getInst().getAuthUuid());
    }

    public static ApiCall<Map> reportTracking(String cst_id, String startDate, String endDate) {
        // Both dates are passed through TCTime.defaultTime before being posted as SDate and EDate.
        return cpService().reportTrackingCst(cst_id, TCSession.getInst().getAuthUuid(), TCTime.defaultTime(startDate), TCTime.defaultTime(endDate));
    }

    /**
     * Builds the comment form: uuid, Op_Id and Cm_Desc are always put, while secret, sticker and
     * image are added only when non-empty.
     */
    public static ApiCall<Map> commentWrite(String op_id, String cmDesc, String cmImg, ArrayList<String> tagList, String cmStk, String secret) {
        Map<String, Object> map = new HashMap<>();
        map.put("oAuth_Uuid", TCSession.getInst().getAuthUuid());
        map.put("Op_Id", op_id); // opinion id
        map.put("Cm_Desc", cmDesc);

        if (!TextUtils.isEmpty(secret))
            map.put("Cm_Secret", secret);

        // Each tag becomes an indexed field, e.g. ["a", "b"] is sent as Hash_Tag[0]=a and
        // Hash_Tag[1]=b; a null or empty list sends no tag fields.
        if (tagList != null && tagList.size() > 0) {
            for (int i = 0; i < tagList.size(); i++) {
                map.put("Hash_Tag[" + i + "]", tagList.get(i));
            }
        }

        if (!TextUtils.isEmpty(cmStk))
            map.put("Cm_Stk", cmStk);

        if (!TextUtils.isEmpty(cmImg))
            map.put("Cm_Img", cmImg);

        return cpService().commentWrite(map);
    }

    /**
     * page and cnt are passed through as strings and sent as the page and cnt query parameters
     * alongside the St_Type filter.
     */
    public static ApiCall<Map> storeList(String stType, String page, String cnt)
    {
        return cpService().storeListType(TCSession.getInst().getAuthUuid(), stType, page, cnt);
    }

    /**
     * The opinion id is stored as St_Target, and type is forwarded as St_Type.
     */
    public static ApiCall<Map> storeSave(String op_id, String type)
    {
        Map<String, Object> map = new HashMap<>();
        map.put("oAuth_Uuid", TCSession.getInst().getAuthUuid());
        map.put("St_Target", op_id); // store target
        map.put("St_Type", type);
        return cpService().storeSave(map);
    }

    /**
     * Removes a stored item by its St_Id, not by the target id used when saving.
     */
    public static ApiCall<Map> storeDelete(String st_id)
    {
        Map<String, Object> map = new HashMap<>();
        map.put("oAuth_Uuid", TCSession.getInst().getAuthUuid());
        map.put("St_Id", st_id);
        return cpService().storeDelete(map);
    }

    public static ApiCall<Map> currList(String cst_id)
    {
        return cpService().currList(TCSession.getInst().getAuthUuid(), cst_id);
    }

    public static ApiCall<Map> studyData(String cst_id)
    {
        return cpService().studyData(TCSession.getInst().getAuthUuid(), cst_id);
    }

    public static ApiCall<Map> commentDelete(String cm_id)
    {
        Map<String, Object> map = new HashMap<>();
        map.put("oAuth_Uuid", TCSession.getInst().getAuthUuid());
        map.put("Cm_Id", cm_id);
        return cpService().commentDelete(map);
    }

    /**
     * Unlike commentWrite, Cm_Stk is always put here, and the secret is sent whenever it is
     * non-null, even if it is an empty string.
     */
    public static ApiCall<Map> commentEdit(String cm_id, String cmDesc, String cmStk, ArrayList<String> urls, String secret) {

        Map<String, Object> map = new HashMap<>();
        map.put("oAuth_Uuid", TCSession.getInst().getAuthUuid());
        map.put("Cm_Id", cm_id);
        map.put("Cm_Desc", cmDesc);
        map.put("Cm_Stk", cmStk);

        if(secret != null)
            map.put("Cm_Secret", secret);

        // Only the first URL is used, e.g. urls ["x", "y"] sends Cm_Img=x and drops y; a null or
        // empty list sends no image field.
        if (urls != null && urls.size() > 0) {
            map.put("Cm_Img", urls.get(0));
        }
        return cpService().commentEdit(map);
    }

    /**
     * Mirrors commentEdit for replies: Re_Secret is sent when non-null, and only the first URL
     * becomes Re_Img.
     */
    public static ApiCall<Map> replyEdit(String re_id, String reDesc, ArrayList<String> urls, String secret) {

        Map<String, Object> map = new HashMap<>();
        map.put("oAuth_Uuid", TCSession.getInst().getAuthUuid());
        map.put("Re_Id", re_id);
        map.put("Re_Desc", reDesc);

        if(secret != null)
            map.put("Re_Secret", secret);

        if (urls != null && urls.size() > 0) {
            map.put("Re_Img", urls.get(0));
        }
        return cpService().replyEdit(map);
    }

    /**
     * Builds the edit form in order: optional secret, identity and text, then link fields from
     * TCOpinion.getLink, the sticker, and attachments from TCOpinion.addAttachUrl, with type
     * passed on to decide how urls are attached.
     */
    public static ApiCall<Map> opinionEdit(String op_Id, String desc, String linkUrl, String linkTitle, String linkSummary, String linkImgUrl, String linkSite, String stock, String secret, int type, ArrayList<String> urls) {
        Map<String, Object> map = new HashMap<>();

        if(secret != null)
            map.put("Op_Secret", secret);

        map.put("oAuth_Uuid", TCSession.getInst().getAuthUuid());
        map.put("Op_Id", op_Id);
        map.put("Op_Desc", desc);

        // TCOpinion.getLink receives the same map, so the link fields it adds are part of the
        // posted form.
        TCOpinion.getLink(map, linkUrl, linkTitle, linkSummary, linkImgUrl, linkSite);

        map.put("Op_Stk", stock);

        TCOpinion.addAttachUrl(map, urls, type);

        return cpService().opinionEdit(map);
    }

    /**
     * Registers the current user for the course identified by cst_id.
     */
    public static ApiCall<Map> courseRegistration(String cst_id) {
        Map<String, Object> map = new HashMap<>();
        map.put("oAuth_Uuid", TCSession.getInst().getAuthUuid());
        map.put("CsT_Id", cst_id);
        return cpService().courseRegistration(map);
    }

    public static ApiCall<Map> courseData(String cst_id) {
        return cpService().courseData(cst_id, TCSession.getInst().getAuthUuid());
    }

    /**
     * A like is removed by its own Lk_Id, while likeWrite below creates one against an opinion's
     * Op_Id.
     */
    public static ApiCall<Map> likeDelete(String lk_id) {
        Map<String, Object> map = new HashMap<>();
        map.put("oAuth_Uuid", TCSession.getInst().getAuthUuid());
        map.put("Lk_Id", lk_id);
        return cpService().likeDelete(map);
    }

    public static ApiCall<Map> likeWrite(String op_id) {
        Map<String, Object> map = new HashMap<>();
        map.put("oAuth_Uuid", TCSession.getInst().getAuthUuid());
        map.put("Op_Id", op_id);
        return cpService().likeWrite(map);
    }

    public static ApiCall<Map> getSiteData(String url) {
        return cpService().getSiteData(TCSession.getInst().getAuthUuid(), url);
    }

    public static ApiCall<Map> noticeDetail(String nt_id) {
        return cpService().noticeDetail(TCSession.getInst().getAuthUuid(), nt_id);
    }

    /**
     * The filter is converted to form values by TCOpinion.makeOpinionValues; the put that follows
     * replaces any Sorting entry already in that map, so lists always come newest first by
     * Op_Date.
     */
    public static ApiCall<Map> opinionList(Map<String, String> filter) {
        Map<String, Object> map = TCOpinion.makeOpinionValues(filter);

        map.put("Sorting", "Op_Date-DESC");

        return cpService().opinionList(map);
    }

    /**
     * Sends the same filter-derived fields as opinionList but without a Sorting entry.
     */
    public static ApiCall<Map> opinionCount(Map<String, String> filter) {
        Map<String, Object> map = TCOpinion.makeOpinionValues(filter);

        return cpService().opinionCount(map);
    }

    public static ApiCall<Map> opinionDelete(String op_id) {
        Map<String, Object> map = new HashMap<>();
        map.put("oAuth_Uuid", TCSession.getInst().getAuthUuid());
        map.put("Op_Id", op_id);
        return cpService().opinionDelete(map);
    }

    /**
     * Writes a new opinion. op_id is not sent to the server.
     */
    public static ApiCall<Map> opinionWrite(String op_id, String cst_id, String re_id, String desc, String linkUrl, String linkTitle, String linkSummary, String linkImgUrl, String linkSite, String stock, String secret, int type, ArrayList<String> urls) {
        // The map is built in the same order as in opinionEdit, but it carries CsT_Id and Pa_Id
        // instead of Op_Id.
        Map<String, Object> map = new HashMap<>();

        if(secret != null)
            map.put("Op_Secret", secret);

        map.put("oAuth_Uuid", TCSession.getInst().getAuthUuid());
        map.put("CsT_Id", cst_id);
        // re_id is sent under the Pa_Id key.
        map.put("Pa_Id", re_id);
        map.put("Op_Desc", desc);
        map.put("Op_Stk", stock);

        TCOpinion.getLink(map, linkUrl, linkTitle, linkSummary, linkImgUrl, linkSite);

        TCOpinion.addAttachUrl(map, urls, type);

        return cpService().opinionWrite(map);
    }

    public static ApiCall<Map> pageList(String cst_id, String cc_id) {
        return cpService().pageList(TCSession.getInst().getAuthUuid(), cst_id, cc_id);
    }

    /**
     * Posts a reply against the given Nt_Id; image and secret are skipped only when null, so an
     * empty string is still sent, unlike commentWrite's isEmpty checks.
     */
    public static ApiCall<Map> replyWrite(String nt_Id, String re_desc, String re_img, String re_secret)
    {
        Map<String, Object> map = new HashMap<>();

        map.put("oAuth_Uuid", TCSession.getInst().getAuthUuid());
        map.put("Nt_Id", nt_Id);
        map.put("Re_Desc", re_desc);

        if(re_img != null)
            map.put("Re_Img", re_img);

        if(re_secret != null)
            map.put("Re_Secret", re_secret);

        return cpService().replyWrite(map);
    }

    /**
     * Deletes a reply by its Re_Id with the current uuid.
     */
    public static ApiCall<Map> replyDelete(String re_id)
    {
        Map<String, Object> map = new HashMap<>();
        map.put("oAuth_Uuid", TCSession.getInst().getAuthUuid());
        map.put("Re_Id", re_id);
        return cpService().replyDelete(map);
    }
}
