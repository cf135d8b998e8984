/*
 * Wraps the viewer endpoints of the content server as static calls that each return a
 * Retrofit-backed ApiCall for the caller to run. Each wrapper gets a fresh Service proxy from
 * cpService() and forwards to the matching method of the nested Service interface. Some wrappers
 * build the form map themselves and add the current session's auth uuid, while others forward a
 * caller-built map unchanged. The URL-based methods let a callback address take the place of a
 * fixed path.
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
import retrofit2.http.QueryMap;
import retrofit2.http.Url;

public class ViewerRequest {
	
	/**
	 * Builds a new ApiProvider from TCURL.getCpDomain() on every call, so each request uses the
	 * domain current at that moment, and every relative path in Service resolves against it.
	 */
	private static Service cpService() {
		return new ApiProvider(TCURL.getCpDomain()).get(Service.class);
	}
	
	/**
	 * Puts the session's auth uuid and the six arguments into a form map; a null argument stores a
	 * null value, which Retrofit's FieldMap rejects with an IllegalArgumentException when it
	 * builds the request.
	 */
	public static ApiCall<String> elementStart(String CsT_Id, String Cc_Id, String Pg_Id, String Src, String EType, String Agent) {
		Map<String, Object> param = new HashMap<>();
		param.put("oAuth_Uuid", TCSession.getInst().getAuthUuid());
		param.put("CsT_Id", CsT_Id);
		param.put("Cc_Id", Cc_Id);
		param.put("Pg_Id", Pg_Id);
		param.put("Src", Src);
		param.put("EType", EType);
		param.put("Agent", Agent);
		return cpService().elementStart(param);
	}
	
	/**
	 * Sends only the auth uuid and the given seq, so the caller must already hold the seq value
	 * for the element.
	 */
	public static ApiCall<String> elementEnd(String seq) {
		Map<String, Object> param = new HashMap<>();
		param.put("oAuth_Uuid", TCSession.getInst().getAuthUuid());
		param.put("seq", seq);
		return cpService().elementEnd(param);
	}
	
	/**
	 * No auth uuid is added here, unlike favoriteDelete, so the caller's map is the entire form
	 * body.
	 */
	public static ApiCall<Map> favoriteWrite(Map param) {
		return cpService().favoriteWrite(param);
	}
	
	public static ApiCall<Map> favoriteDelete(String Fv_Id) {
		Map<String, Object> param = new HashMap<>();
		param.put("oAuth_Uuid", TCSession.getInst().getAuthUuid());
		param.put("Fv_Id", Fv_Id);
		return cpService().favoriteDelete(param);
	}
	
	public static ApiCall<Map> highlightWrite(Map param) {
		return cpService().highlightWrite(param);
	}
	
	public static ApiCall<String> highlightEdit(Map param) {
		return cpService().highlightEdit(param);
	}
	
	public static ApiCall<String> highlightDelete(String Hl_Id) {
		Map<String, Object> param = new HashMap<>();
		param.put("oAuth_Uuid", TCSession.getInst().getAuthUuid());
		param.put("Hl_Id", Hl_Id);
		return cpService().highlightDelete(param);
	}
	
	public static ApiCall<Map> memoWrite(Map param) {
		return cpService().memoWrite(param);
	}
	
	public static ApiCall<Map> memoEdit(Map param) {
		return cpService().memoEdit(param);
	}
	
	public static ApiCall<Map> memoDelete(String Mm_Id) {
		Map<String, Object> param = new HashMap<>();
		param.put("oAuth_Uuid", TCSession.getInst().getAuthUuid());
		param.put("Mm_Id", Mm_Id);
		return cpService().memoDelete(param);
	}
	
	public static ApiCall<Map> questionSolve(Map param) {
		return cpService().questionSolve(param);
	}
	
	public static ApiCall<Map> questionConfirm(Map param) {
		return cpService().questionConfirm(param);
	}
	
	public static ApiCall<Map> studyStart(Map param) {
		return cpService().studyStart(param);
	}
	
	public static ApiCall<Map> studyUpdate(Map param) {
		return cpService().studyUpdate(param);
	}
	
	public static ApiCall<Map> studyDelete(Map param) {
		return cpService().studyDelete(param);
	}
	
	public static ApiCall<Map> viewerData(String CsT_Id, String Cc_Id, String Cc_Order) {
		return cpService().viewerData(
				TCSession.getInst().getAuthUuid(), CsT_Id, Cc_Id, Cc_Order);
	}
	
	public static ApiCall<Map> orderCheck(String CsT_Id, String Cc_Id, String Pg_Id) {
		return cpService().orderCheck(
				TCSession.getInst().getAuthUuid(), CsT_Id, Cc_Id, Pg_Id);
	}
	
	public static ApiCall<String> validateCallback(String url) {
		return cpService().validateCallback(url);
	}
	
	public static ApiCall<Map> callbackData(String url) {
		return cpService().callbackData(url);
	}
	
	public static ApiCall<String> callback(String url) {
		return cpService().callback(url);
	}
	
	/**
	 * Same target as the one-argument callback, but as a form-encoded POST carrying param as its
	 * fields.
	 */
	public static ApiCall<String> callback(String url, Map param) {
		return cpService().callback(url, param);
	}
	
	//학습자료검색
	public static ApiCall<Map> viewerSearch(Map<String, String> param) {
		return cpService().viewerSearch(param);
	}
	
	/**
	 * Retrofit interface that ApiProvider turns into a proxy; each annotation fixes the HTTP
	 * method, the path and how arguments are encoded.
	 */
	interface Service {
		@FormUrlEncoded
		@POST("/viewer/element/start") ApiCall<String> elementStart(
				@FieldMap Map<String, Object> param);
		
		@FormUrlEncoded
		@POST("/viewer/element/end") ApiCall<String> elementEnd(
				@FieldMap Map<String, Object> param);
		
		@FormUrlEncoded
		@POST("/viewer/favorite/write") ApiCall<Map> favoriteWrite(
				@FieldMap Map<String, Object> param);
		
		@FormUrlEncoded
		@POST("/viewer/favorite/delete") ApiCall<Map> favoriteDelete(
				@FieldMap Map<String, Object> param);
		
		@FormUrlEncoded
		@POST("/viewer/highlight/write") ApiCall<Map> highlightWrite(
				@FieldMap Map<String, Object> param);
		
		@FormUrlEncoded
		@POST("/viewer/highlight/edit") ApiCall<String> highlightEdit(
				@FieldMap Map<String, Object> param);
		
		@FormUrlEncoded
		@POST("/viewer/highlight/delete") ApiCall<String> highlightDelete(
				@FieldMap Map<String, Object> param);
		
		@FormUrlEncoded
		@POST("/viewer/memo/write") ApiCall<Map> memoWrite(
				@FieldMap Map<String, Object> param);
		
		@FormUrlEncoded
		@POST("/viewer/memo/edit") ApiCall<Map> memoEdit(
				@FieldMap Map<String, Object> param);
		
		@FormUrlEncoded
		@POST("/viewer/memo/delete") ApiCall<Map> memoDelete(
				@FieldMap Map<String, Object> param);
		
		@FormUrlEncoded
		@POST("/viewer/question/solve_v2") ApiCall<Map> questionSolve(
				@FieldMap Map<String, Object> param);
		
		@FormUrlEncoded
		@POST("/viewer/question/confirm") ApiCall<Map> questionConfirm(
				@FieldMap Map<String, Object> param);
		
		@FormUrlEncoded
		@POST("/viewer/study_start") ApiCall<Map> studyStart(
				@FieldMap Map<String, Object> param);
		
		/**
		 * studyUpdate is mapped to the study_end path, not to an update path.
		 */
		@FormUrlEncoded
		@POST("/viewer/study_end") ApiCall<Map> studyUpdate(
				@FieldMap Map<String, Object> param);

		@FormUrlEncoded
		@POST("/viewer/study_delete") ApiCall<Map> studyDelete(
				@FieldMap Map<String, Object> param);
		
		@GET("/viewer/data_v4") ApiCall<Map> viewerData(
				@Query("oAuth_Uuid") String authUuid, @Query("CsT_Id") String CsT_Id,
				@Query("Cc_Id") String Cc_Id, @Query("Cc_Order") String Cc_Order);
		
		@GET("/viewer/order_check") ApiCall<Map> orderCheck(
				@Query("oAuth_Uuid") String authUuid, @Query("CsT_Id") String CsT_Id,
				@Query("Cc_Id") String Cc_Id, @Query("Pg_Id") String Pg_Id);
		
		@GET
		ApiCall<String> validateCallback(@Url String url);
		
		@GET
		ApiCall<Map> callbackData(@Url String url);

		@GET
		ApiCall<String> callback(@Url String url);
		
		@FormUrlEncoded
		@POST
		ApiCall<String> callback(@Url String url, @FieldMap Map<String, Object> param);
		
		//학습자료검색
		@GET("/viewer/search") ApiCall<Map> viewerSearch(
				@QueryMap Map<String, String> param);
	}
}
