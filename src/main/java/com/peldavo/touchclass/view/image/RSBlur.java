/*
 * Blurs a bitmap in place with the RenderScript blur intrinsic and returns the same bitmap object.
 */
package com.peldavo.touchclass.view.image;

import android.content.Context;
import android.graphics.Bitmap;
import android.renderscript.Allocation;
import android.renderscript.Element;
import android.renderscript.RSRuntimeException;
import android.renderscript.RenderScript;
import android.renderscript.ScriptIntrinsicBlur;

public class RSBlur {
    /**
     * Pixels go from the bitmap into an input allocation, are blurred into a second allocation of
     * the same type, then are copied back over the original. The RGBA-8888 element expects a
     * 32-bit ARGB bitmap, and the intrinsic rejects radii outside 0 < r <= 25. The context is
     * destroyed in finally even when a step throws.
     */
    public static Bitmap blur(Context context, Bitmap blurTemplate, int radius) throws RSRuntimeException{
        RenderScript renderScript = null;
        Allocation input = null;
        Allocation output = null;
        ScriptIntrinsicBlur blur = null;
        try{
            renderScript = RenderScript.create(context);
            renderScript.setMessageHandler(new RenderScript.RSMessageHandler());
            input = Allocation.createFromBitmap(renderScript, blurTemplate, Allocation.MipmapControl.MIPMAP_NONE, Allocation.USAGE_SCRIPT);
            output = Allocation.createTyped(renderScript, input.getType());
            blur = ScriptIntrinsicBlur.create(renderScript, Element.U8_4(renderScript));

            blur.setInput(input);
            blur.setRadius(Float.valueOf(radius));
            blur.forEach(output);

            output.copyTo(blurTemplate);
        }finally {
            if(renderScript != null){
                renderScript.destroy();
            }
        }
        return blurTemplate;
    }
}
