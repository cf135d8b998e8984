/*
 * Receives the tapped view and tap coordinates, returning a boolean result.
 */
package com.peldavo.touchclass.lib.photoview;

import android.view.View;

public interface OnViewTapListener {
    boolean onViewTap(View view, float x, float y);
}
