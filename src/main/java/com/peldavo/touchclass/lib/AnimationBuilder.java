/*
 * Collects the animators for one group of views for ViewAnimator. Each property call adds one
 * ObjectAnimator per view to mAnimators, which ViewAnimator reads through getAnimators; timing
 * calls are forwarded to the shared ViewAnimator, and andAnimate continues with a builder for
 * other views, so one chain can describe several groups before start.
 */
package com.peldavo.touchclass.lib;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Interpolator;

import java.util.ArrayList;
import java.util.List;

/**
 * Builder returned by ViewAnimator.animate(...). Property values work as in ObjectAnimator: a
 * single value animates from the current one.
 */
public class AnimationBuilder {

    private final ViewAnimator mViewAnimator;
    private final View[] mViews;
    private final List<Animator> mAnimators = new ArrayList<>();

    AnimationBuilder(ViewAnimator viewAnimator, View... views) {
        mViewAnimator = viewAnimator;
        mViews = views;
    }

    List<Animator> getAnimators() {
        return mAnimators;
    }

    /**
     * For animate(a, b).alpha(0f, 1f) this adds two animators, one per view, each running alpha
     * from 0 to 1.
     */
    private AnimationBuilder property(String propertyName, float... values) {
        for (View view : mViews) {
            mAnimators.add(ObjectAnimator.ofFloat(view, propertyName, values));
        }
        return this;
    }

    public AnimationBuilder alpha(float... alpha) {
        return property("alpha", alpha);
    }

    public AnimationBuilder translationX(float... x) {
        return property("translationX", x);
    }

    public AnimationBuilder translationY(float... y) {
        return property("translationY", y);
    }

    public AnimationBuilder scaleY(float... scaleY) {
        return property("scaleY", scaleY);
    }

    /**
     * Adds two animators per view, scaleX and scaleY, with the same values.
     */
    public AnimationBuilder scale(float... scale) {
        property("scaleX", scale);
        return property("scaleY", scale);
    }

    public AnimationBuilder rotation(float... rotation) {
        return property("rotation", rotation);
    }

    /**
     * A plain ValueAnimator per view, not tied to any property; with a null update it still runs
     * but changes nothing.
     */
    public AnimationBuilder custom(final AnimationListener.Update update, float... values) {
        for (final View view : mViews) {
            ValueAnimator valueAnimator = ValueAnimator.ofFloat(values);
            if (update != null) {
                valueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                    @Override
                    public void onAnimationUpdate(ValueAnimator animation) {
                        // The value is a Float because the animator was built with ofFloat.
                        update.update(view, (Float) animation.getAnimatedValue());
                    }
                });
            }
            mAnimators.add(valueAnimator);
        }
        return this;
    }

    public AnimationBuilder andAnimate(View... views) {
        return mViewAnimator.addAnimationBuilder(views);
    }

    /**
     * Stored on the shared ViewAnimator rather than on this builder's animators, as are startDelay
     * and interpolator.
     */
    public AnimationBuilder duration(long duration) {
        mViewAnimator.duration(duration);
        return this;
    }

    public AnimationBuilder startDelay(long startDelay) {
        mViewAnimator.startDelay(startDelay);
        return this;
    }

    public AnimationBuilder interpolator(Interpolator interpolator) {
        mViewAnimator.interpolator(interpolator);
        return this;
    }

    public AnimationBuilder accelerate() {
        return interpolator(new AccelerateInterpolator());
    }

    /**
     * Starts the ViewAnimator this builder belongs to, so any builder in a chain can end it.
     */
    public ViewAnimator start() {
        return mViewAnimator.start();
    }
}
