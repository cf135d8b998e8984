/*
 * Builds the Retrofit client used to create API service interfaces and delivers their results
 * through ApiCall. Each request passes an OkHttp interceptor that resets the User-Agent and may
 * add a Referer. Bodies are converted by the scalars converter or by a Gson instance that skips
 * @Exclude fields. Service methods returning ApiCall<T> are wrapped in an ApiCallAdapter, whose
 * enqueue sends 2xx responses to GeneralResponse and other outcomes to onFailed. Results are
 * dropped when the call was canceled or the Activity is finishing, and failures are logged to
 * Crashlytics when the send_log preference is "1".
 */
package com.peldavo.touchclass.api;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.gson.ExclusionStrategy;
import com.google.gson.FieldAttributes;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.peldavo.touchclass.api.annotation.Exclude;
import com.peldavo.touchclass.util.TCPreferences;
import com.peldavo.touchclass.util.TCUtil;

import java.io.IOException;
import java.lang.annotation.Annotation;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.concurrent.Executor;
import java.util.concurrent.TimeUnit;

import javax.annotation.Nullable;

import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import retrofit2.Call;
import retrofit2.CallAdapter;
import retrofit2.Callback;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;
import retrofit2.converter.scalars.ScalarsConverterFactory;

public class ApiProvider {

    /**
     * Set only by the base-URL constructors. The no-argument constructor leaves it null, so get
     * needs an instance built with a URL.
     */
    private Retrofit mRetrofit;

    public ApiProvider() {}

    public ApiProvider(String baseUrl) {
        this(baseUrl, true);
    }

    /**
     * Connect, read and write each time out after 60 seconds. enableSerializeNulls makes Gson
     * write null fields as JSON null instead of omitting them.
     */
    public ApiProvider(String baseUrl, boolean enableSerializeNulls) {

        OkHttpClient.Builder httpClient = new OkHttpClient.Builder();
        httpClient.readTimeout(60, TimeUnit.SECONDS)
                .writeTimeout(60, TimeUnit.SECONDS)
                .connectTimeout(60, TimeUnit.SECONDS);

        httpClient.addInterceptor(new Interceptor() {
            @Override
            public Response intercept(Chain chain) throws IOException {
                Request original = chain.request();

                // Request customization: add request headers
                Request.Builder requestBuilder = original.newBuilder();
                // Any existing User-Agent is removed first so the request carries a single value.
                // Referer is added only when the cpId is non-empty.
                String cpId = TCUtil.getRefererCpId();
                if (!TextUtils.isEmpty(cpId)) {
                    requestBuilder.removeHeader("User-Agent")
                            .addHeader("User-Agent", "TouchClass/1.0.15 Android")
                            .addHeader("Referer", cpId);
                } else {
                    requestBuilder.removeHeader("User-Agent")
                            .addHeader("User-Agent", "TouchClass/1.0.15 Android");
                }

                Request request = requestBuilder.build();
                return chain.proceed(request);
            }
        });

        // Fields annotated with @Exclude are skipped in both directions, and lenient mode lets
        // Gson accept malformed JSON.
        GsonBuilder gsonBuilder = new GsonBuilder()
                .setExclusionStrategies(new ExclusionStrategy() {
                    @Override
                    public boolean shouldSkipField(FieldAttributes f) {
                        return (f.getAnnotation(Exclude.class) != null);
                    }

                    @Override
                    public boolean shouldSkipClass(Class<?> clazz) {
                        return false;
                    }
                }).setLenient();
        if (enableSerializeNulls) {
            gsonBuilder.serializeNulls();
        }
        Gson gson = gsonBuilder.create();

        // Retrofit uses the first converter factory that can handle a type. String and primitive
        // bodies therefore go through the scalars converter, and everything else goes through
        // Gson.
        mRetrofit = new Retrofit.Builder()
                .baseUrl(baseUrl)
                .client(httpClient.build())
                .addConverterFactory(ScalarsConverterFactory.create())
                .addConverterFactory(GsonConverterFactory.create(gson))
                .addCallAdapterFactory(new HandlingCallAdapterFactory())
                .build();
    }

    public <T> T get(Class<T> service) {
        return mRetrofit.create(service);
    }

    /**
     * mContext is set on each enqueue and is used only to check whether an Activity is finishing.
     */
    static class ApiCallAdapter<T> implements ApiCall<T> {
        private final Call<T> call;
        private final Executor callbackExecutor;
        private String mSendLog;
        private Context mContext;

        ApiCallAdapter(Call<T> call, Executor executor) {
            this.call = call;
            this.callbackExecutor = executor;

            // Read once per adapter. clone builds a new adapter, which reads it again.
            this.mSendLog = TCPreferences.getInstance().getStringPreferences("send_log", "");
        }

        @Override public void cancel() {
            call.cancel();
        }

        @Override
        public void enqueue(Context context, final ApiCallbackListener<T> callback) {
            mContext = context;

            call.enqueue(new Callback<T>() {
                @Override
                public void onResponse(Call<T> call, final retrofit2.Response<T> response) {
                    // Only the path is used for the finishing check.
                    String r = call.request().url().url().getPath();

                    if (call.isCanceled() || isCurrentActivityFinishing(r)) {
                        return;
                    }

                    int statusCode = response.code();
                    String url = response.raw().request().url().toString();
                    // Any 2xx status counts as a transport success, and GeneralResponse then
                    // decides from the body whether it is an API error. Other statuses report the
                    // HTTP reason phrase, such as Not Found for a 404.
                    if (statusCode >= 200 && statusCode < 300) {
                        GeneralResponse resp = new GeneralResponse();
                        resp.resultResponse(callback, response, url, callbackExecutor);
                    } else {
                        final String message =  response.message();
                        sendErrorMessageToMainThread(callback, message);
                        networkErrorSendReport(url, message);
                    }
                }

                @Override
                public void onFailure(Call<T> call, Throwable t) {
                    String a = call.request().url().host();
                    String r = call.request().url().url().getPath();
                    // The logged URL here is host plus path, without scheme or query, unlike the
                    // full URL logged in onResponse.
                    String url = a + r;

                    if (call.isCanceled() || isCurrentActivityFinishing(r)) {
                        return;
                    }

                    // The throwable's message may be null and is passed on as it is.
                    final String message =  t.getMessage();
                    sendErrorMessageToMainThread(callback, message);
                    networkErrorSendReport(url, message);
                }
            });
        }

        @Override
        public ApiCall<T> clone() {
            return new ApiCallAdapter<>(call.clone(), callbackExecutor);
        }

        /**
         * Posts onFailed through Retrofit's callback executor, which defaults to the main thread
         * on Android.
         */
        private void sendErrorMessageToMainThread(final ApiCallbackListener<T> callback, String msg) {
            final String message = msg;
            callbackExecutor.execute(new Runnable() {
                @Override
                public void run() {
                    callback.onFailed(message);
                }
            });
        }

        private void networkErrorSendReport(String url, String message) {
            // Logging runs only when the preference read at construction equals exactly "1". User
            // id and cpId come from the session at the time of failure.
            if (mSendLog.equals("1")) {
                FirebaseCrashlytics.getInstance().setUserId(TCSession.getInst().getEmail());
                FirebaseCrashlytics.getInstance().setCustomKey("cpId", TCSession.getInst().getCpId());
                FirebaseCrashlytics.getInstance().setCustomKey("api", url);
                FirebaseCrashlytics.getInstance().log("Api failed - " + message);
            }
        }

        /**
         * Returns true only for an Activity context that is finishing. The study_end and
         * study_delete paths are never suppressed, so their results arrive even while the screen
         * closes.
         */
        private boolean isCurrentActivityFinishing(String r) {
            if (mContext instanceof Activity) {
                if (r.equals("/viewer/study_end") || r.equals("/viewer/study_delete")) {
                    return false;
                } else if (((Activity) mContext).isFinishing()) {
                    return true;
                }
            }
            return false;
        }
    }

    /**
     * Handles only return types whose raw type is ApiCall. Returning null lets Retrofit try other
     * factories for everything else.
     */
    public static class HandlingCallAdapterFactory extends CallAdapter.Factory {
        @Nullable
        @Override
        public CallAdapter<?, ?> get(Type type, Annotation[] annotations, Retrofit retrofit) {
            Class<?> rawType = getRawType(type);
            if (rawType != ApiCall.class) {
                return null;
            }

            if (!(type instanceof ParameterizedType)) {
                throw new IllegalStateException("ApiCall must have generic type (e.g., ApiCall<ResponseBody>)");
            }
            // For ApiCall<Map<String, Object>> the response type is Map<String, Object>, which is
            // what the converters deserialize into.
            Type responseType = getParameterUpperBound(0, (ParameterizedType)type);

            final Executor executor = retrofit.callbackExecutor();
            return new HandlingCallAdapter<>(responseType, executor);
        }

        private static final class HandlingCallAdapter<R> implements CallAdapter<R, ApiCall<R>> {
            private final Type responseType;
            private final Executor callbackExecutor;

            HandlingCallAdapter(Type responseType, Executor executor) {
                this.responseType = responseType;
                this.callbackExecutor = executor;
            }

            @Override
            public Type responseType() {
                return responseType;
            }

            @Override
            public ApiCall<R> adapt(Call<R> call) {
                return new ApiCallAdapter<>(call, callbackExecutor);
            }
        }
    }
}
