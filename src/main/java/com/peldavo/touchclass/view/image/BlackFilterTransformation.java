/*
 * Darkens a Glide bitmap by drawing it into a pooled bitmap of the same size and laying
 * half-transparent black over it. equals, hashCode and updateDiskCacheKey all derive from the one
 * ID string, so Glide treats every instance as the same transformation when it builds memory and
 * disk cache keys.
 */
package com.peldavo.touchclass.view.image;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;

import androidx.annotation.NonNull;

import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool;
import com.bumptech.glide.load.resource.bitmap.BitmapTransformation;

import java.nio.charset.Charset;
import java.security.MessageDigest;

/**
 * Darkens the image with a half-transparent black layer, so white text stays readable on it.
 */
public class BlackFilterTransformation extends BitmapTransformation {

    private static final String ID = "com.peldavo.touchclass.view.image.BlackFilterTransformation";
    /**
     * Alpha byte 0x80 is 128 of 255, about 50% opacity, and the colour bytes are zero, which is
     * black.
     */
    private static final int FILTER_COLOR = 0x80000000;

    @Override
    protected Bitmap transform(@NonNull BitmapPool pool, @NonNull Bitmap toTransform, int outWidth, int outHeight) {
        // getConfig can return null for a bitmap whose format has no public Config, so ARGB_8888
        // is used in that case to keep pool.get supplied with a real config.
        Bitmap.Config config = toTransform.getConfig() != null ? toTransform.getConfig() : Bitmap.Config.ARGB_8888;
        // outWidth and outHeight are ignored, so the result always keeps the source's pixel size.
        Bitmap bitmap = pool.get(toTransform.getWidth(), toTransform.getHeight(), config);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawBitmap(toTransform, 0, 0, new Paint(Paint.FILTER_BITMAP_FLAG));
        // drawColor blends with SRC_OVER by default, so the black is layered over the copied image
        // and does not replace it.
        canvas.drawColor(FILTER_COLOR);
        return bitmap;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof BlackFilterTransformation;
    }

    @Override
    public int hashCode() {
        return ID.hashCode();
    }

    @Override
    public void updateDiskCacheKey(@NonNull MessageDigest messageDigest) {
        messageDigest.update(ID.getBytes(Charset.forName("UTF-8")));
    }
}
