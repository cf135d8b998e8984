package com.peldavo.touchclass.lib;

import androidx.interpolator.view.animation.FastOutSlowInInterpolator;

/**
 * Material "fast out, slow in" curve (AndroidX FastOutSlowInInterpolator).
 */
public class TCFastOutSlowInInterpolator extends FastOutSlowInInterpolator {

    public TCFastOutSlowInInterpolator() {
        super();
    }
}
