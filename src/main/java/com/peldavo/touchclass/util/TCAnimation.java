package com.peldavo.touchclass.util;

import android.content.Context;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;

/**
 * The view animations of the app's screens. Each runs once on the view; a listener given is set
 * on the animation, so its onAnimationEnd follows the end of the animation.
 */
public class TCAnimation {

    private static final int DURATION = 300;

    /**
     * A view that is not on screen (null, e.g. a list row scrolled away) has nothing to animate: the
     * listener hears the start and the end at once.
     */
    private static void start(View view, Animation animation, Animation.AnimationListener listener) {
        if (listener != null)
            animation.setAnimationListener(listener);
        if (view != null) {
            view.startAnimation(animation);
        } else if (listener != null) {
            listener.onAnimationStart(animation);
            listener.onAnimationEnd(animation);
        }
    }

    /**
     * Slides the view down by height pixels, out of sight.
     */
    public static void slideToDown(View view, int height, Animation.AnimationListener listener) {
        Animation animation = new TranslateAnimation(0, 0, 0, height);
        animation.setDuration(DURATION);
        start(view, animation, listener);
    }

    /**
     * Slides the view up from height pixels below into its place.
     */
    public static void slideToAbove(View view, int height, Animation.AnimationListener listener) {
        Animation animation = new TranslateAnimation(0, 0, height, 0);
        animation.setDuration(DURATION);
        start(view, animation, listener);
    }

    /**
     * Fades the view in over duration milliseconds.
     */
    public static void showView(View view, int duration) {
        Animation animation = new AlphaAnimation(0f, 1f);
        animation.setDuration(duration);
        view.startAnimation(animation);
    }

    /**
     * Fades the view out.
     */
    public static void hideView(View view) {
        Animation animation = new AlphaAnimation(1f, 0f);
        animation.setDuration(DURATION);
        view.startAnimation(animation);
    }

    /**
     * Fades the view in for View.VISIBLE and out for anything else; the caller sets the
     * visibility itself.
     */
    public static void showHideView(View view, int visibility) {
        if (visibility == View.VISIBLE)
            showView(view, DURATION);
        else
            hideView(view);
    }

    /**
     * Enables the view and makes it visible at full opacity, or disables it and leaves it dimmed.
     */
    public static void viewEnableAni(Context context, View view, boolean enable) {
        view.setEnabled(enable);
        if (enable)
            view.setVisibility(View.VISIBLE);
        Animation animation = enable ? new AlphaAnimation(0.4f, 1f) : new AlphaAnimation(1f, 0.4f);
        animation.setDuration(DURATION);
        animation.setFillAfter(true);
        view.startAnimation(animation);
    }

    /**
     * A new list row grows in from the top while it fades in.
     */
    public static void listAddAnimation(Context context, View view, Animation.AnimationListener listener) {
        AnimationSet set = new AnimationSet(true);
        set.addAnimation(new AlphaAnimation(0f, 1f));
        set.addAnimation(new ScaleAnimation(1f, 1f, 0f, 1f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0f));
        set.setDuration(DURATION);
        start(view, set, listener);
    }

    /**
     * A removed list row slides out to the left while it fades out. No fill after: the caller
     * drops the row in onAnimationEnd and the recycled view must come back untouched.
     */
    public static void listRemoveAnimation(Context context, View view, Animation.AnimationListener listener) {
        AnimationSet set = new AnimationSet(true);
        set.addAnimation(new AlphaAnimation(1f, 0f));
        set.addAnimation(new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0f, Animation.RELATIVE_TO_SELF, -1f,
                Animation.RELATIVE_TO_SELF, 0f, Animation.RELATIVE_TO_SELF, 0f));
        set.setDuration(DURATION);
        start(view, set, listener);
    }

    /**
     * The cover image pops: it grows from half size to full size around its centre.
     */
    public static void changeCoverAnimation(Context context, ImageView view, Animation.AnimationListener listener) {
        Animation animation = new ScaleAnimation(0.5f, 1f, 0.5f, 1f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        animation.setDuration(DURATION);
        start(view, animation, listener);
    }
}
