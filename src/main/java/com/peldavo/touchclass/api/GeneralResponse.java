/*
 * Turns a 2xx Retrofit response into a listener callback. A Map body with an errNum is an API
 * error. Codes 9996 to 9999 and 11000 show one shared error dialog, while other codes go to
 * onFailed with a localized message. Any other body goes through convertEntityObject, which
 * recursively runs TCUtil.convertEntity over strings with URL-specific exceptions, and then to
 * onSuccess. Every callback is posted through the executor given to resultResponse, so that method
 * must run before sendObject.
 */
package com.peldavo.touchclass.api;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;

import com.google.gson.internal.LinkedTreeMap;
import com.peldavo.touchclass.R;
import com.peldavo.touchclass.TCApplication;
import com.peldavo.touchclass.TCLoginActivity;
import com.peldavo.touchclass.util.TCUtil;
import com.peldavo.touchclass.view.common.TCDialog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.Executor;

import retrofit2.Response;

public class GeneralResponse<T> {

    /**
     * Numeric API error code from errNum, or null when the body has none.
     */
    Double mError;
    /**
     * Static so that a second dialog is not opened while one is showing, across all responses. It
     * is cleared on the button click and on dismiss.
     */
    static TCDialog mDialog;

    ApiCallbackListener<T> mListener;
    T mProd;
    private Executor mCallbackExecutor = null;

    public T getProd() {
        return mProd;
    }

    public void resultResponse(ApiCallbackListener<T> listener, Response<T> t, String url, Executor executor) {
        mListener = listener;
        mCallbackExecutor = executor;
        String errMsg = null;
        boolean isApiErrorHandled = false;
        if (t.body() instanceof Map) {
            Map object = ((Map) t.body());
            errMsg = (String) object.get("errMsg");
            Object errNum = object.get("errNum");
            mError = 0d;
            // A String errNum is parsed, so "9998" becomes 9998.0, and Gson decodes JSON numbers
            // in untyped maps as Double. A missing errNum leaves mError null, and the body is then
            // delivered as a success.
            if (errNum instanceof String) {
                mError = Double.valueOf((String) errNum);
            } else {
                mError = (Double) errNum;
            }

            if (mError != null) {
                isApiErrorHandled = true;
                final Context context = TCApplication.getCurrentActivity();
                final String msg = getErrorMsg(context, mError, errMsg);
                // If there is no current activity, or a dialog is already showing, no callback is
                // sent for these codes.
                if (mError == 9998d || mError == 9999d || mError == 9997d || mError == 9996d || mError == 11000d) {
                    // error, dialogs
                    if (mDialog == null) {
                        if (context != null) {
                            executor.execute(new Runnable() {
                                @Override
                                public void run() {
                                    // Checked again on the executor's thread because another
                                    // response may have opened the dialog after the first check.
                                    if (mDialog != null) {
                                        return;
                                    }
                                    mDialog = TCUtil.customDialog(context,
                                            context.getResources().getString(R.string.tc_error),
                                            msg,
                                            new View.OnClickListener() {
                                                @Override
                                                public void onClick(View v) {
                                                    mDialog = null;
                                                    // For 11000 the listener gets onFailed after the
                                                    // user taps OK. The other dialog codes send no
                                                    // callback and instead restart at TCLoginActivity
                                                    // with a cleared task, passing the code (for example
                                                    // 9998) as auth_key_expire.
                                                    if (mError == 11000d) {
                                                        if (GeneralResponse.this.mListener != null) {
                                                            sendObject(false, getErrorMsg(context, mError, msg));
                                                        }
                                                    } else {
                                                        Intent intent = new Intent(context, TCLoginActivity.class);
                                                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                                        intent.putExtra("auth_key_expire", mError.intValue());
                                                        context.startActivity(intent);
                                                    }
                                                }
                                            },
                                            null,
                                            context.getResources().getString(R.string.tc_ok),
                                            null);
                                    mDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                                        @Override
                                        public void onDismiss(DialogInterface dialog) {
                                            mDialog = null;
                                        }
                                    });
                                }
                            });
                        }
                    }
                } else {
                    // Other error codes fail at once with the mapped message, or with the server's
                    // errMsg when no string is mapped.
                    if (mListener != null) {
                        sendObject(false, getErrorMsg(context, mError, errMsg));
                    }
                }
            }
        }

        // Success is delivered only when no errNum was found, including for non-Map bodies such as
        // strings from the scalars converter.
        if (mListener != null && !isApiErrorHandled) {
            sendObject(true, convertEntityObject(t.body(), url));
        }
    }

    /**
     * The object is cast to T on success and to String on failure, so failure bodies must be
     * strings.
     */
    private void sendObject(boolean success, Object body) {
        final boolean isSuccess = success;
        final Object object = body;

        mCallbackExecutor.execute(new Runnable() {
            @Override
            public void run() {
                if (isSuccess) {
                    mListener.onSuccess((T) object);
                } else {
                    mListener.onFailed((String) object);
                }
            }
        });
    }

    /**
     * The URL is checked first. data_v4 converts every top-level value except pages and solve,
     * opinion_detail converts only Op_Desc, and comment_write_v4 is returned untouched. Otherwise
     * maps and ArrayLists are copied with converted contents, strings pass through
     * TCUtil.convertEntity, and numbers, booleans and null come back as they are.
     */
    public Object convertEntityObject(Object object, String url) {
        if (url.contains("viewer/data_v4")) {
            Map<Object, Object> newHashMap = new LinkedTreeMap<>();
            Map<Object, Object> map = (Map<Object, Object>) object;

            Object key;
            Iterator it = map.keySet().iterator();
            while (it.hasNext()) {
                key = it.next();
                if (key.equals("pages") || key.equals("solve")) {
                    newHashMap.put(key, map.get(key));
                } else {
                    // Nested values are converted with an empty URL so they take the generic
                    // branches instead of matching data_v4 again.
                    newHashMap.put(key, convertEntityObject(map.get(key), ""));
                }
            }

            return newHashMap;
        } else if (url.contains("lms/opinion_detail")) {
            Map<Object, Object> map = (Map<Object, Object>) object;
            String desc = (String) map.get("Op_Desc");
            // Op_Desc is replaced in the original map, which is returned itself rather than
            // copied. Other fields keep their raw text.
            map.put("Op_Desc", TCUtil.convertEntity(desc));
            return map;
        } else if (url.contains("lms/comment_write_v4")) {
            return object;
        }

        if (object instanceof Map) {
            // LinkedTreeMap keeps the key order of the source map.
            Map<Object, Object> newHashMap = new LinkedTreeMap<>();
            Map<Object, Object> map = (Map<Object, Object>) object;

            Object key;
            Iterator it = map.keySet().iterator();
            while (it.hasNext()) {
                key = it.next();
                newHashMap.put(key, convertEntityObject(map.get(key), url));
            }

            return newHashMap;
        } else if (object instanceof ArrayList) {
            ArrayList<Object> list = (ArrayList<Object>) object;

            ArrayList<Object> newList = new ArrayList<>();
            for (int i = 0; i < list.size(); i++) {
                // The url is passed down unchanged, since it cannot match a special case once
                // those have returned.
                newList.add(convertEntityObject(list.get(i), url));
            }

            return newList;
        } else if (object instanceof String) {
            return TCUtil.convertEntity((String) object);
        }

        return object;
    }

    /**
     * Keys are the integer code followed by " Error", as in "2010 Error". Codes 3000 to 5020
     * listed here share error_default.
     */
    public static final Map<String, Integer> mErrorMsgs = new HashMap<String, Integer>() {
        {
            put("1003 Error", R.string.error_1003);
            put("2000 Error", R.string.error_2000);
            put("2001 Error", R.string.error_2001);
            put("2010 Error", R.string.error_2010);
            put("2020 Error", R.string.error_2020);
            put("2030 Error", R.string.error_2030);
            put("2050 Error", R.string.error_2050);
            put("2060 Error", R.string.error_2060);
            put("2100 Error", R.string.error_2100);
            put("2500 Error", R.string.error_2500);
            put("6500 Error", R.string.error_6500);
            put("7000 Error", R.string.error_7000);
            put("7010 Error", R.string.error_7010);
            put("7030 Error", R.string.error_7030);
            put("9010 Error", R.string.error_9010);
            put("9100 Error", R.string.error_9100);
            put("9900 Error", R.string.error_9900);
            put("9910 Error", R.string.error_9910);
            put("9920 Error", R.string.error_9920);
            put("9996 Error", R.string.error_9996);
            put("9997 Error", R.string.error_9997);
            put("9998 Error", R.string.error_9998);
            put("9999 Error", R.string.error_9999);
            put("3000 Error", R.string.error_default);
            put("3010 Error", R.string.error_default);
            put("3500 Error", R.string.error_default);
            put("3510 Error", R.string.error_default);
            put("4000 Error", R.string.error_default);
            put("4010 Error", R.string.error_default);
            put("4500 Error", R.string.error_default);
            put("4510 Error", R.string.error_default);
            put("5000 Error", R.string.error_default);
            put("5020 Error", R.string.error_default);
            put("11000 Error", R.string.error_11000);
        }
    };

    /**
     * With no context, the server's errMsg is returned as is. Otherwise the code is truncated to
     * int: 2010.0 becomes "2010 Error" and maps to R.string.error_2010, while an unmapped code
     * such as 1234 falls back to errMsg. A null code gives an empty string.
     */
    public String getErrorMsg(Context context, Double error, String errMsg) {
        if (context == null) {
            return errMsg;
        }

        String msg = "";
        if (error != null && error instanceof Double) {
            String key = ((int) ((double) error)) + " Error";
            Integer resId = mErrorMsgs.get(key);
            if (resId != null && context != null) {
                msg = context.getString(resId);
            } else {
                msg = errMsg;
            }
        } else {
            msg = "";
        }
        return msg;
    }
}
