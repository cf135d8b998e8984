/*
 * Sets app-wide Glide defaults so that decodes prefer ARGB_8888 and never use hardware bitmaps,
 * applied only above API 16 (JELLY_BEAN); on older devices Glide's own defaults stay in place.
 */
package com.peldavo.touchclass;

import android.content.Context;
import android.os.Build;

import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.module.AppGlideModule;
import com.bumptech.glide.request.RequestOptions;

public class GlideConfiguration extends AppGlideModule
{
    @Override
    public void applyOptions(Context context, GlideBuilder builder) {
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN) {
            builder.setDefaultRequestOptions(
                    new RequestOptions()
                            .format(DecodeFormat.PREFER_ARGB_8888)
                            .disallowHardwareConfig());
        }
    }
}
