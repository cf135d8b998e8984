/*
 * Receives either the parsed body or an error message string.
 */
package com.peldavo.touchclass.api;

public interface ApiCallbackListener<T> {
    void onSuccess(T prod);
    void onFailed(String errMsg);
}
