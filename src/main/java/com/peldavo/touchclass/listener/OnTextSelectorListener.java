/*
 * Single callback that hands over the TextView where a text selection event occurred.
 */
package com.peldavo.touchclass.listener;

import android.widget.TextView;

public interface OnTextSelectorListener {
    void onTextSelectEvent(TextView textView);
}
