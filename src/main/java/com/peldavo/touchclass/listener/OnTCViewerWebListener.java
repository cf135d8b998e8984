/*
 * Receives content callbacks: offsets, tag positions as nested lists of doubles, content width,
 * the selected text with its start and end tags and its type, the start and end of selection mode,
 * and errors.
 */
package com.peldavo.touchclass.listener;

import java.util.ArrayList;

public interface OnTCViewerWebListener {
    void onSetLoacation(float offsetTop, int currentNum);
    void onTagLoacation(ArrayList<ArrayList<Double>> locations);
    void onSetContentWidth(float width);
    void onSelectedChange(String text, String startTag, String endTag, String selectedType);
    void onTCEndSelectionMode();
    void onTCStartSelectionMode();
    void onError(String error);
}
