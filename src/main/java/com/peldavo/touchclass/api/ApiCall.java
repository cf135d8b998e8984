/*
 * Cancelable, cloneable request handle whose results arrive through an ApiCallbackListener.
 */
package com.peldavo.touchclass.api;

import android.content.Context;

public interface ApiCall<T> {

    void cancel();

    void enqueue(Context context, ApiCallbackListener<T> listener);

    ApiCall<T> clone();
}
