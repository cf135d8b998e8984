package com.peldavo.touchclass.view.image;

import android.content.Context;

import com.bumptech.glide.load.resource.bitmap.CircleCrop;

/**
 * Crops the image to a centered circle (Glide's CircleCrop).
 */
public class CropCircleTransformation extends CircleCrop {

    public CropCircleTransformation(Context context) {
        super();
    }
}
