/*
 * Callback that receives a drag as horizontal and vertical deltas.
 */
package com.peldavo.touchclass.lib.photoview;

public interface OnViewDragListener {

  void onDrag(float dx, float dy);
}
