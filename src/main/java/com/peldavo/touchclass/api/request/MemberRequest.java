/*
 * Builds Retrofit calls for member account, login, settings, group and version endpoints. Each
 * public method packs its arguments and session values into form fields or query parameters and
 * returns the ApiCall from the Service interface below. Most calls go through service(), which
 * uses TCURL.getDomain(), or cpService(), which uses TCURL.getCpDomain(). signUp and mailCheck
 * instead target the domain derived from a cpId, and passChangeStep1 targets a base URL given by
 * the caller. Every oAuth_Uuid sent is read from TCSession.getInst() when the method runs, and
 * login alone reshapes its fields into one encoded Ss_Key string before sending.
 */
package com.peldavo.touchclass.api.request;

import android.content.Context;
import android.os.Build;
import android.util.Base64;

import com.google.gson.Gson;
import com.peldavo.touchclass.api.ApiCall;
import com.peldavo.touchclass.api.ApiProvider;
import com.peldavo.touchclass.api.TCSession;
import com.peldavo.touchclass.fcm.FCMToken;
import com.peldavo.touchclass.util.SecureUtil;
import com.peldavo.touchclass.util.TCURL;
import com.peldavo.touchclass.util.TCUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import retrofit2.http.Field;
import retrofit2.http.FieldMap;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Query;
import retrofit2.http.Url;

public class MemberRequest {
    /**
     * A new ApiProvider is built on every call, and TCURL.getDomain() is read each time, so the
     * next request uses whatever domain it returns then.
     */
    private static Service service() {
        return new ApiProvider(TCURL.getDomain()).get(Service.class);
    }

    private static Service cpService() {
        return new ApiProvider(TCURL.getCpDomain()).get(Service.class);
    }

    public static ApiCall<Map> signUp(final String cpId, final String mail, final String password, final String name) {
        // Sign-up targets the domain TCURL derives from the cpId argument rather than the default
        // cp domain, and the password goes out as given, unlike login, which passes it through
        // TCUtil.secretP.
        Service service = new ApiProvider(TCURL.getCpDomain(cpId)).get(Service.class);
        Map<String, Object> params = new HashMap<>();
        params.put("Mb_Mail", mail);
        params.put("Mb_Pw", password);
        params.put("Mb_Name", name);
        return service.signUp(params);
    }

    public static ApiCall<Map> login(final String mail, final String password, final Context context) {
        String uuid = TCSession.getUuid(context);
        String secPw = TCUtil.secretP(password);

        // Real fields are interleaved with filler entries whose key is the first 4 and value the
        // first 8 characters of fresh random UUIDs. Those characters are hex digits, so a filler
        // key never equals a real key, since every real key contains an underscore, though two
        // filler keys can collide and leave one entry fewer. Because this is a HashMap, Gson
        // writes the entries in hash order, not in the order they are put here.
        Map<String, Object> partData = new HashMap<>();
        partData.put(UUID.randomUUID().toString().substring(0,4), UUID.randomUUID().toString().substring(0,8));
        partData.put("Mb_Mail", mail);
        partData.put(UUID.randomUUID().toString().substring(0,4), UUID.randomUUID().toString().substring(0,8));
        partData.put("Mb_Pw_E", secPw);
        partData.put(UUID.randomUUID().toString().substring(0,4), UUID.randomUUID().toString().substring(0,8));
        partData.put("Dc_Type", "Android");
        partData.put(UUID.randomUUID().toString().substring(0,4), UUID.randomUUID().toString().substring(0,8));
        partData.put("Dc_Id", FCMToken.getFCMToken());
        partData.put(UUID.randomUUID().toString().substring(0,4), UUID.randomUUID().toString().substring(0, 8));
        partData.put("Dc_Name", Build.MODEL);
        partData.put(UUID.randomUUID().toString().substring(0,4), UUID.randomUUID().toString().substring(0, 8));
        partData.put("Dc_Key",uuid);
        partData.put(UUID.randomUUID().toString().substring(0,4), UUID.randomUUID().toString().substring(0, 8));

        Gson gson = new Gson();
        String zz = gson.toJson(partData);

        // Gson output for a string-valued map starts with {" and ends with "}, so cutting two
        // characters from each end leaves the inner text, e.g. {"a":"b"} becomes a":"b.
        zz = zz.substring(2,zz.length()-2);
        String ee = null;
        ArrayList<String> ss = new ArrayList<>();
        try {
            // The UTF-8 bytes of the trimmed text are Base64-encoded, and the line breaks that
            // Base64.DEFAULT inserts are turned into spaces.
            String dd = Base64.encodeToString(zz.getBytes("UTF-8"), Base64.DEFAULT);
            dd = dd.replaceAll(System.getProperty("line.separator")," ");

            // Splits the first encoding into two-character chunks, and when the length is odd the
            // final chunk holds one character.
            for(int i=0;dd.length()>i;i+=2){
                int diff = dd.length()-i >= 2 ? 2 : dd.length()-i;
                ss.add(dd.substring(i,diff+i));
            }
            String hh = "";
            // Each even-indexed chunk is written after its right-hand neighbour, and odd-indexed
            // chunks are skipped because they were already consumed with the previous one.
            // Adjacent pairs therefore swap: chunks AB, CD, EF, G give CDABGEF, with a lone final
            // chunk keeping its place.
            for(int n=0;n<ss.size();n++){
                if(n%2 != 1 && ss.size() > n+1){
                    hh+=ss.get(n+1);
                    hh+=ss.get(n);
                }else if(n%2 != 1){
                    hh+=ss.get(n);
                }
            }
            // The swapped text is Base64-encoded again, with line breaks again replaced by spaces,
            // and this second encoding is the only login field sent, as Ss_Key.
            ee = Base64.encodeToString(hh.getBytes("UTF-8"), Base64.DEFAULT);
            ee = ee.replaceAll(System.getProperty("line.separator")," ");
        }catch (Exception e){}

        Map<String, String> params = new HashMap<>();
        params.put("Ss_Key", ee);
        return service().login(ee);
    }

    public static ApiCall<Map> logout() {
        Map<String, Object> params = new HashMap<>();
        params.put("Dc_Type", "Android");
        params.put("Dc_Id", FCMToken.getFCMToken());
        return service().logout(params);
    }

    public static ApiCall<Map> memberData() {
        // The session's oAuth_Uuid goes as a query parameter on a GET, and Retrofit leaves out a
        // @Query whose value is null.
        return cpService().memberData(TCSession.getInst().getAuthUuid());
    }

    public static ApiCall<Map> memberEdit(String name, String desc) {
        Map<String, Object> params = new HashMap<>();
        params.put("oAuth_Uuid", TCSession.getInst().getAuthUuid());
        params.put("Mb_Name", name);
        params.put("Mb_Desc", desc);
        return cpService().memberEdit(params);
    }

    public static ApiCall<Map> mailCheck(String cpId, String mail) {
        return new ApiProvider(TCURL.getCpDomain(cpId)).get(Service.class).mailCheck(mail);
    }

    /**
     * Step one goes to a base URL the caller supplies, while step two goes to the default domain
     * through service().
     */
    public static ApiCall<Map> passChangeStep1(String requestUrl, String email) {
        Service service = new ApiProvider(requestUrl).get(Service.class);
        Map<String, Object> params = new HashMap<>();
        params.put("Mb_Mail", email);
        return service.passChangeStep1(params);
    }

    public static ApiCall<Map> passChangeStep2(String email, String key, String newPw) {
        Map<String, Object> params = new HashMap<>();
        params.put("Mb_Mail", email);
        params.put("Auth_Key", key);
        params.put("Mb_Pw", newPw);
        return service().passChangeStep2(params);
    }

    public static ApiCall<Map> changePassword(String passwd, String changedPassword) {
        Map<String, Object> params = new HashMap<>();
        params.put("oAuth_Uuid", TCSession.getInst().getAuthUuid());
        params.put("Passwd", passwd);
        params.put("Changed_Passwd", changedPassword);
        return cpService().changePassword(params);
    }

    public static ApiCall<Map> configData() {
        Map<String, Object> params = new HashMap<>();
        params.put("oAuth_Uuid", TCSession.getInst().getAuthUuid());
        return cpService().configData(params);
    }

    /**
     * Adds oAuth_Uuid straight into the caller's map, overwriting any entry with that key, so the
     * map must be mutable and the caller sees the added key afterwards.
     */
    public static ApiCall<Map> configEditV2(Map params) {
        params.put("oAuth_Uuid", TCSession.getInst().getAuthUuid());
        return cpService().configEditV2(params);
    }

    public static ApiCall<Map> configEdit(String noPushDetail) {
        Map<String, Object> params = new HashMap<>();
        params.put("oAuth_Uuid", TCSession.getInst().getAuthUuid());
        params.put("Cf_NoPushDetail", noPushDetail);
        return cpService().configEdit(params);
    }

    public static ApiCall<ArrayList> pointData() {
        return cpService().pointData(TCSession.getInst().getAuthUuid());
    }

    public static ApiCall<Map> groupList() {
        return service().groupList(TCSession.getInst().getAuthUuid());
    }

    /**
     * Forwards the caller's map untouched and adds no oAuth_Uuid, unlike the other session calls,
     * so any such field must already be in it.
     */
    public static ApiCall<Map> inputDevice(Map params) {
        return cpService().inputDevice(params);
    }

    public static ApiCall<Map> searchGroup(String query) {
        return service().groupSearch(query);
    }

    public static ApiCall<Map> withdraw() {
        Map<String, Object> params = new HashMap<>();
        params.put("oAuth_Uuid", TCSession.getInst().getAuthUuid());
        return cpService().withdraw(params);
    }

    public static ApiCall<Map> version() {
        // The absolute signed URL passed as @Url replaces the provider's base domain, so this
        // request goes wherever SecureUtil.getSignedUrl points rather than to TCURL.getDomain().
        return service().version(SecureUtil.getSignedUrl("https://img.learnapp.example/app/version/android_kb_version.txt", 90000L));
    }

    interface Service {
        @FormUrlEncoded
        @POST("/member/join")
        ApiCall<Map> signUp(@FieldMap Map<String, Object> params);

        @FormUrlEncoded
        @POST("/member/login")
        ApiCall<Map> login(@Field("Ss_Key") String login);

        @FormUrlEncoded
        @POST("/member/logout")
        ApiCall<Map> logout(@FieldMap Map<String, Object> params);

        @GET("/member/data")
        ApiCall<Map> memberData(@Query("oAuth_Uuid") String authUuid);

        @FormUrlEncoded
        @POST("/member/edit")
        ApiCall<Map> memberEdit(@FieldMap Map<String, Object> params);

        @GET("/member/mail_check")
        ApiCall<Map> mailCheck(@Query("Mb_Mail") String email);

        @FormUrlEncoded
        @POST("/member/pass_change/step1")
        ApiCall<Map> passChangeStep1(@FieldMap Map<String, Object> params);

        @FormUrlEncoded
        @POST("/member/pass_change/step2")
        ApiCall<Map> passChangeStep2(@FieldMap Map<String, Object> params);

        @FormUrlEncoded
        @POST("/member/change_passwd")
        ApiCall<Map> changePassword(@FieldMap Map<String, Object> params);

        @FormUrlEncoded
        @POST("/member/config/data")
        ApiCall<Map> configData(@FieldMap Map<String, Object> params);

        @FormUrlEncoded
        @POST("/member/config/edit")
        ApiCall<Map> configEdit(@FieldMap Map<String, Object> params);

        @FormUrlEncoded
        @POST("/member/config/edit_v2")
        ApiCall<Map> configEditV2(@FieldMap Map<String, Object> params);

        /**
         * Unlike the other paths, this one has no leading slash, so Retrofit resolves it against
         * the base URL's path rather than the host root, and the response is read as a list, not a
         * map.
         */
        @GET("member/pointdata")
        ApiCall<ArrayList> pointData(@Query("oAuth_Uuid") String uuid);

        @GET("/member/group_list")
        ApiCall<Map> groupList(@Query("oAuth_Uuid") String uuid);

        @FormUrlEncoded
        @POST("/member/input_device")
        ApiCall<Map> inputDevice(@FieldMap Map<String, Object> params);

        @GET("/member/group_search")
        ApiCall<Map> groupSearch(@Query("q") String query);

        @FormUrlEncoded
        @POST("/member/withdraw")
        ApiCall<Map> withdraw(@FieldMap Map<String, Object> params);

        @GET
        ApiCall<Map> version(@Url String url);

    }
}
