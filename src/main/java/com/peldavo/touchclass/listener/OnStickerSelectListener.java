/*
 * Single callback that delivers the chosen sticker's info as a raw Map.
 */
package com.peldavo.touchclass.listener;

import java.util.Map;

public interface OnStickerSelectListener {
    void onSelectSticker(Map stickerInfo);
}
