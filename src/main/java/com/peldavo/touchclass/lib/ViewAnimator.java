/*
 * Collects animation builders for one or more views and plays all their animators as a single
 * AnimatorSet. animate creates a fresh ViewAnimator along with its first builder, and more
 * builders can be added to the same instance. start gathers each builder's animators, applies the
 * shared duration, delay and optional interpolator, and starts the set. The set is kept so cancel
 * can stop it; cancel before start does nothing.
 */
package com.peldavo.touchclass.lib;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.view.View;
import android.view.animation.Interpolator;

import java.util.ArrayList;
import java.util.List;

/**
 * Fluent helper over AnimatorSet: animate(views) gives a builder, every builder of one chain
 * plays together with the same duration, delay and interpolator.
 */
public class ViewAnimator {

    private final List<AnimationBuilder> mBuilders = new ArrayList<>();
    /**
     * Default of 300ms. The duration set on the AnimatorSet overrides each child animator's own
     * duration.
     */
    private long mDuration = 300;
    private long mStartDelay = 0;
    private Interpolator mInterpolator = null;
    private AnimatorSet mAnimatorSet = null;

    public static AnimationBuilder animate(View... views) {
        ViewAnimator viewAnimator = new ViewAnimator();
        return viewAnimator.addAnimationBuilder(views);
    }

    AnimationBuilder addAnimationBuilder(View... views) {
        AnimationBuilder builder = new AnimationBuilder(this, views);
        mBuilders.add(builder);
        return builder;
    }

    ViewAnimator duration(long duration) {
        mDuration = duration;
        return this;
    }

    ViewAnimator startDelay(long startDelay) {
        mStartDelay = startDelay;
        return this;
    }

    ViewAnimator interpolator(Interpolator interpolator) {
        mInterpolator = interpolator;
        return this;
    }

    /**
     * Builders and settings are read when start runs, so they must be set before it. Each call
     * builds and starts a new set and replaces the one that cancel stops.
     */
    ViewAnimator start() {
        List<Animator> animators = new ArrayList<>();
        for (AnimationBuilder builder : mBuilders) {
            animators.addAll(builder.getAnimators());
        }
        mAnimatorSet = new AnimatorSet();
        mAnimatorSet.playTogether(animators);
        mAnimatorSet.setDuration(mDuration);
        mAnimatorSet.setStartDelay(mStartDelay);
        // Without an interpolator the set leaves each animator's own interpolator in place.
        if (mInterpolator != null) {
            mAnimatorSet.setInterpolator(mInterpolator);
        }
        mAnimatorSet.start();
        return this;
    }

    public void cancel() {
        if (mAnimatorSet != null) {
            mAnimatorSet.cancel();
        }
    }
}
