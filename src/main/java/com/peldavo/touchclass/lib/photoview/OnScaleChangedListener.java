/*
 * Callback taking a scale factor plus the focus point coordinates.
 */
package com.peldavo.touchclass.lib.photoview;

public interface OnScaleChangedListener {
    void onScaleChange(float scaleFactor, float focusX, float focusY);
}
