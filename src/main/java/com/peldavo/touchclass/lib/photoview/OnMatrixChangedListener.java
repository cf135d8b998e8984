package com.peldavo.touchclass.lib.photoview;

import android.graphics.RectF;

/**
 * Callback when the Matrix has changed.
 */
public interface OnMatrixChangedListener {

  /**
   * Receives the new bounds as a RectF after each matrix change.
   */
  void onMatrixChanged(RectF rect);
}
