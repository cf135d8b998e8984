/*
 * Callback pair for an asynchronous JSON result: typed data or error text.
 */
package com.peldavo.touchclass.listener;

public interface OnJsonListener<T> {
    void onJsonComplete(T data);
    void onJsonError(String error);
}
