/*
 * Reports a version check outcome: whether an update applies, or the error text.
 */
package com.peldavo.touchclass.listener;

public interface OnVersionCheckListener {
    void onVersionUpdateEvent(boolean isUpdate);
    void onVersionErrorEvent(String error);
}
