/*
 * Opinion events: opening a post by id, editing by page, drag-layout locking and load results.
 */
package com.peldavo.touchclass.listener;

public interface OnOpinionListener {

    void onOpinionDetailEvent(int postId);

    void onShowEditEvent(int page);

    void onDragLayoutLockEvent(boolean isLock);

    void onOpinionLoadEmpty(String method);

    void onOpinionLoadComplete();
}
