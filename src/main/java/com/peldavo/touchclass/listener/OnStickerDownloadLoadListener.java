/*
 * Download outcome callbacks; TCStickerManager reports progress per pack name as a percentage.
 */
package com.peldavo.touchclass.listener;

public interface OnStickerDownloadLoadListener {
    void onDownloadComplete();
    void onDownloadProgress(String key, Integer progress);
    void onDownloadFail();
}
