/*
 * Holds the signed-in member's session as one process-wide object. setSessionValue copies the
 * login response fields in, the request classes read the auth UUID and CP id from it, and activity
 * state bundles save and restore most of its string fields. The auth UUID and CP id are also
 * written to TCPreferences, and getAuthUuid reads the stored UUID back when the in-memory one is
 * empty. Logout tears down the Facebook session before calling MemberRequest.logout. getUuid
 * derives a per-install device id that is persisted under its own preference key.
 */
package com.peldavo.touchclass.api;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.provider.Settings;
import android.text.TextUtils;

import com.facebook.AccessToken;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.HttpMethod;
import com.facebook.login.LoginManager;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.peldavo.touchclass.api.request.MemberRequest;
import com.peldavo.touchclass.util.TCPreferences;
import com.peldavo.touchclass.util.TCURL;

import java.util.Map;
import java.util.UUID;

public class TCSession {
    /**
     * Created lazily by getInst and then shared by every caller; only its creation is guarded by
     * the class lock.
     */
    private static TCSession instance;
    private String mEmail = null;
    private String mMbImage = null;
    private String mAuthUuid = null;
    private String mCpId = null;
    private String mDcKey = null;
    private String mCpName = null;
    private String mName = null;
    private String mDesc = null;
    private String mCpSiteImage = null;
    private String mFrameUrl = null;
    private String mResourceUrl = null;
    /**
     * Kept as a string flag with a default of "0"; setSupport replaces it with whatever it is
     * given.
     */
    private String isSupport = "0";
    /**
     * Public, so it can be written directly; within this class only setSessionValue writes it, and
     * only to true.
     */
    public boolean isSession = false;
    private Map<String,String> mSelBuseo = null;
    private Drawable mCstImage = null;

    private TCSession(){}

    /**
     * Creation happens inside the class lock so two threads cannot each build an instance; the
     * read for the return happens after the lock is released.
     */
    public static TCSession getInst(){
        synchronized (TCSession.class) {
            if(instance == null)
                instance = new TCSession();
        }
        return instance;
    }

    public void setSupport(String isSupport){
        this.isSupport = isSupport;
    }

    public String isSupport(){
        return isSupport;
    }

    public Map<String,String> getBuseo(){
        return mSelBuseo;
    }

    public void setBuseo(Map<String,String> selBuseo){
        mSelBuseo = selBuseo;
    }

    public String getFrame(){
        return mFrameUrl;
    }

    public void setFrame(String frameUrl){
        mFrameUrl = frameUrl;
    }

    public Drawable getCstImage(){
        return mCstImage;
    }

    public void setCstImage(Drawable CstImage){
        mCstImage = CstImage;
    }

    public void setCpSiteImage(String cpSiteImage){
        mCpSiteImage = cpSiteImage;
    }

    public void setResourceUrl(String resourceUrl){
        mResourceUrl = resourceUrl;
    }

    public String getCpSiteImage(){
        return mCpSiteImage;
    }

    public void setCpName(String cpName){
        mCpName = cpName;
    }

    public String getCpName(){
        return mCpName;
    }


    public void setCpId(String cpId){
        mCpId = cpId;
    }

    /**
     * Does not return the stored mCpId. On the develop domain it returns the develop CP id when
     * that is non-null, and in every other case it returns the constant "kb". For example, on a
     * non-develop domain the result is "kb" even after setCpId("abc").
     */
    public String getCpId(){
        if(TCURL.getInst().isDevelopDomain()){
            String developCpid = TCURL.getInst().getDevelopCpId();
            if(developCpid != null) {
                return developCpid;
            }
        }
        return "kb";
    }

    public String getResourceUrl(){
        return mResourceUrl;
    }

    public String getMbImage(){
        return mMbImage;
    }

    public String getEmail(){
        // Null is mapped to an empty string, so callers that build parameters from it get ""
        // rather than null.
        return mEmail == null ? "" : mEmail;
    }

    public String getAuthUuid(){
        // When the field is null or empty, it falls back to the UUID that setSessionValue saved
        // under "oAuth_Uuid". That value is cached in the field, and the result is "" if nothing
        // was saved.
        if(TextUtils.isEmpty(mAuthUuid)){
            mAuthUuid = TCPreferences.getInstance().getStringPreferences( "oAuth_Uuid","");
        }

        return mAuthUuid ;
    }


    public String getName(){
        return mName;
    }

    public String getDesc(){
        return mDesc;
    }

    public void setEmail(String email){ mEmail = email; }

    public void setMbImage(String mbImage){
        mMbImage = mbImage;
    }

    public void setDesc(String desc){ mDesc = desc; }

    public void setName(String name){ mName = name; }

    public void setAuthUuid(String authUuid){
        mAuthUuid = authUuid;
    }

    public String getDcKey(){
        return mDcKey;
    }

    /**
     * The auth UUID and name are put even when they are null; the other fields are put only when
     * set. mMbImage, mSelBuseo, mCstImage, isSupport and isSession are not saved.
     */
    public void onSaveInstanceState(Context context, Bundle outState){
        outState.putString("oAuth_Uuid", mAuthUuid);
        outState.putString("Mb_Name", mName);

        if(mEmail != null) {
            outState.putString("mEmail", mEmail);
        }

        if(mResourceUrl != null) {
            outState.putString("mResourceUrl", mResourceUrl);
        }

        if(mCpId != null) {
            outState.putString("mCpId", mCpId);
        }

        if(mCpName != null) {
            outState.putString("mCpName", mCpName);
        }

        if(mDesc != null) {
            outState.putString("mDesc", mDesc);
        }

        if(mCpSiteImage != null) {
            outState.putString("mCpSiteImage",mCpSiteImage);
        }

        if(mFrameUrl != null) {
            outState.putString("mFrameUrl", mFrameUrl);
        }

        if(mDcKey != null) {
            outState.putString("mDcKey", mDcKey);
        }
    }

    public void onRestoreInstanceState(Context context, Bundle savedInstanceState){
        // Bundle.getString returns null for a missing key. Any field skipped on save therefore
        // comes back as null here and overwrites the current value.
        mAuthUuid = savedInstanceState.getString("oAuth_Uuid");
        mName = savedInstanceState.getString("Mb_Name");
        mResourceUrl = savedInstanceState.getString("mResourceUrl");
        mEmail = savedInstanceState.getString("mEmail");
        mCpId = savedInstanceState.getString("mCpId");
        mDesc = savedInstanceState.getString("mDesc");
        mCpName = savedInstanceState.getString("mCpName");
        mCpSiteImage = savedInstanceState.getString("mCpSiteImage");
        mFrameUrl = savedInstanceState.getString("mFrameUrl");
        mDcKey = savedInstanceState.getString("mDcKey");
    }

    /**
     * The first call computes the id and stores it under "android_uuid"; later calls return the
     * stored value. The id therefore stays fixed for the install until preferences are cleared.
     */
    public static String getUuid(Context context){
        String uuid = TCPreferences.getInstance().getStringPreferences( "android_uuid","");

        if(TextUtils.isEmpty(uuid)){
            String androidId = Settings.Secure.getString(context.getContentResolver(),Settings.Secure.ANDROID_ID);

            // When ANDROID_ID is present and differs from this value, the UUID is name-derived from it,
            // so the same input always gives the same UUID. Otherwise a fresh random UUID is used instead.
            if(androidId != null && !"9774d56d682e549c".equals(androidId)){
                uuid = UUID.nameUUIDFromBytes(androidId.getBytes()).toString();
            }else{
                uuid = UUID.randomUUID().toString();
            }
            TCPreferences.getInstance().setStringPreferences("android_uuid",uuid);
        }

        return uuid;
    }

    public void graphRevokeUserStatusPermission(){
        final AccessToken accessToken = AccessToken.getCurrentAccessToken();
        // Without a Facebook access token there is nothing to revoke, so no request is sent.
        if(accessToken == null) return;
        final GraphRequest request = GraphRequest.newGraphPathRequest(accessToken,"/me/permissions", new GraphRequest.Callback() {
            @Override
            public void onCompleted(GraphResponse graphResponse) {

            }
        });

        // The Graph path request defaults to GET; switching it to DELETE on /me/permissions asks
        // for the app's permissions to be removed. The callback ignores the response.
        request.setHttpMethod(HttpMethod.DELETE);
        request.executeAsync();
    }

    private void disconnecteSnsSession(){
        LoginManager.getInstance().logOut();
        graphRevokeUserStatusPermission();
    }

    public void requestLogout(){
        // The Facebook session is disconnected first, and only then is the server logout request
        // made.
        disconnecteSnsSession();
        MemberRequest.logout();
    }

    public void setSessionValue(Map jsonObj){
        // Each value is cast straight to String, so a non-string value in the map throws
        // ClassCastException. A missing key sets the matching field to null.
        TCSession.getInst().isSession = true;
        setAuthUuid((String) jsonObj.get("oAuth_Uuid"));
        setName((String) jsonObj.get("Mb_Name"));
        setEmail((String) jsonObj.get("Mb_Mail"));
        setMbImage((String)jsonObj.get("Mb_Img"));
        setDesc((String) jsonObj.get("Mb_Desc"));
        setCpId((String)jsonObj.get("Cp_Id"));

        // Stores the value getCpId computes (the develop id or "kb"), not the Cp_Id from the map.
        // The auth UUID stored here is what getAuthUuid later falls back to.
        TCPreferences.getInstance().setStringPreferences("Cp_Id", TCSession.getInst().getCpId());
        TCPreferences.getInstance().setStringPreferences("oAuth_Uuid", TCSession.getInst().getAuthUuid());

        // Tags crash reports with the member's email; mEmail is null here when Mb_Mail is absent
        // from the map.
        FirebaseCrashlytics.getInstance().setUserId(mEmail);
    }

}
