/*
 * Stand-in for WebpDrawable of Glide's WebP integration (com.zlc.glide:webpdecoder), which no
 * registry serves. A small animated Drawable that hands decoding and playback to Android's own
 * AnimatedImageDrawable (API 28+); only the members the app calls, plus Animatable.
 */
package com.bumptech.glide.integration.webp.decoder;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Animatable;
import android.graphics.drawable.AnimatedImageDrawable;
import android.graphics.drawable.Drawable;

public class WebpDrawable extends Drawable implements Animatable, Drawable.Callback {
    /** Loop count values as in Glide: forever, or as the image itself says. */
    public static final int LOOP_FOREVER = -1;
    public static final int LOOP_INTRINSIC = 0;

    private final AnimatedImageDrawable image;

    public WebpDrawable(AnimatedImageDrawable image) {
        this.image = image;
        image.setCallback(this);
    }

    /** Plays the animation loopCount times in all (LOOP_FOREVER or LOOP_INTRINSIC as in Glide). */
    public void setLoopCount(int loopCount) {
        if (loopCount == LOOP_FOREVER)
            image.setRepeatCount(AnimatedImageDrawable.REPEAT_INFINITE);
        else if (loopCount > 0)
            image.setRepeatCount(loopCount - 1);
    }

    @Override
    public void start() {
        image.start();
    }

    @Override
    public void stop() {
        image.stop();
    }

    @Override
    public boolean isRunning() {
        return image.isRunning();
    }

    @Override
    public void draw(Canvas canvas) {
        image.draw(canvas);
    }

    @Override
    protected void onBoundsChange(Rect bounds) {
        image.setBounds(bounds);
    }

    @Override
    public int getIntrinsicWidth() {
        return image.getIntrinsicWidth();
    }

    @Override
    public int getIntrinsicHeight() {
        return image.getIntrinsicHeight();
    }

    @Override
    public void setAlpha(int alpha) {
        image.setAlpha(alpha);
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        image.setColorFilter(colorFilter);
    }

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }

    @Override
    public void invalidateDrawable(Drawable who) {
        invalidateSelf();
    }

    @Override
    public void scheduleDrawable(Drawable who, Runnable what, long when) {
        scheduleSelf(what, when);
    }

    @Override
    public void unscheduleDrawable(Drawable who, Runnable what) {
        unscheduleSelf(what);
    }
}
