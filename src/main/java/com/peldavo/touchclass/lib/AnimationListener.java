package com.peldavo.touchclass.lib;

import android.view.View;

/**
 * Callbacks of the ViewAnimator builder.
 */
public class AnimationListener {

    /**
     * Called on every frame of a custom(...) animation with the animated value.
     */
    public interface Update<V extends View> {
        void update(V view, float value);
    }
}
