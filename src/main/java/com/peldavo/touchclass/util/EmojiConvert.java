package com.peldavo.touchclass.util;

import android.content.Context;

public class EmojiConvert {

    /**
     * True when the text holds an emoji (pictographs, symbols and dingbats, regional flags or the
     * emoji variation selector). Callers stop silently on true, so nothing is shown here.
     */
    public static boolean isEmoji(String text, Context context) {
        if (text == null)
            return false;
        for (int i = 0; i < text.length(); ) {
            int cp = text.codePointAt(i);
            if ((cp >= 0x1F000 && cp <= 0x1FAFF) || (cp >= 0x2600 && cp <= 0x27BF) || cp == 0xFE0F) {
                return true;
            }
            i += Character.charCount(cp);
        }
        return false;
    }
}
