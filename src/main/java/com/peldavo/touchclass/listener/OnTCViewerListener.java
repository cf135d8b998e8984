/*
 * Declares the events a viewer sends to its host, and every one returns void: menu hiding, quiz
 * display and updates, search, memo writing, text-to-speech and sound playback, page clicks,
 * changes and scrolling, swipe prevention, moving to the next page and full-screen video toggling.
 */
package com.peldavo.touchclass.listener;

import java.util.Map;

public interface OnTCViewerListener {


    void onHideMenuEvent();

    void onShowQuizViewEvent(String item_name);

    void onSearchEvent(String keyword);

    void onMemoWriteEvent(String item_name, int pageNumber, String item_title);

    void onTTSEvent(String str);

    void onTTSFinishByOtherMediaEvent();

    void onSoundEvent(String url);

    void onPageClickEvent();

    void onElementShowEvent();

    void onPageChangeEvent(int pageNumber);

    void onPageScrolled(int pageNumber, float positionOffset, int positionOffsetPixels);

    void onUpdateQuizEvent(Map quizData, String item_name, String mode);

    void onWebivewProgressInitEvent(float progress);

    void onPageEndEvent();

    void onPreventPageSwipe(String pos);

    void onMoveNextPageEvent();

    void onWebivewScrollEvent(float startY, float endY, int page, boolean isHideMenu);

    void onWebivewScrollStartEvent();

    void onVideoFullScreenEvent(boolean isFull);

    void onPargraphProgressShowEvent(Boolean isVisible);
}
