package com.peldavo.touchclass.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.view.View;
import android.widget.ImageView;

import com.peldavo.touchclass.R;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

public class TCImage {

    /**
     * Asks the image server for the size class "s", "m" or "l" of a remote image by adding it as
     * the "size" query parameter. Other texts (local paths, empty, null) come back unchanged.
     */
    public static String getResizeImageUrl(String url, String size) {
        if (url == null || size == null || !(url.startsWith("http://") || url.startsWith("https://")))
            return url;
        return Uri.parse(url).buildUpon().appendQueryParameter("size", size).build().toString();
    }

    /**
     * The state icon for a state from TCTime.getMcStatus. An empty or unknown state hides the
     * icon. Both course lists (mode 0 term courses, mode 1 open courses) use the same icons.
     */
    public static void setCoursetStateImage(String state, ImageView imageView, int mode) {
        if (imageView == null)
            return;
        int resId = 0;
        if ("New".equals(state))
            resId = R.drawable.course_state_new;
        else if ("Ready".equals(state))
            resId = R.drawable.course_state_ready;
        else if ("Review".equals(state))
            resId = R.drawable.course_state_review;
        else if ("End".equals(state))
            resId = R.drawable.course_state_end;
        else if ("RegEnd".equals(state))
            resId = R.drawable.course_state_regend;

        if (resId == 0) {
            imageView.setVisibility(View.GONE);
        } else {
            imageView.setImageResource(resId);
            imageView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Decodes the image file scaled down by powers of two and then to at most size pixels on its
     * longer side. Returns null when the file cannot be decoded.
     */
    public static Bitmap resize(String path, int size) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        decode(path, options);
        int longer = Math.max(options.outWidth, options.outHeight);
        int sample = 1;
        while (size > 0 && longer / (sample * 2) >= size)
            sample *= 2;
        options.inJustDecodeBounds = false;
        options.inSampleSize = sample;
        Bitmap bitmap = decode(path, options);
        if (bitmap == null || size <= 0)
            return bitmap;
        longer = Math.max(bitmap.getWidth(), bitmap.getHeight());
        if (longer <= size)
            return bitmap;
        float scale = (float) size / longer;
        return Bitmap.createScaledBitmap(bitmap, Math.max(1, Math.round(bitmap.getWidth() * scale)),
                Math.max(1, Math.round(bitmap.getHeight() * scale)), true);
    }

    /** BitmapFactory.decodeFile over a stream of the file; null when it cannot be read. */
    private static Bitmap decode(String path, BitmapFactory.Options options) {
        try (InputStream in = new FileInputStream(path)) {
            return BitmapFactory.decodeStream(in, null, options);
        } catch (IOException e) {
            return null;
        }
    }

    public static Bitmap drawableToBitmap(Drawable drawable) {
        if (drawable instanceof BitmapDrawable && ((BitmapDrawable) drawable).getBitmap() != null)
            return ((BitmapDrawable) drawable).getBitmap();
        int width = Math.max(1, drawable.getIntrinsicWidth());
        int height = Math.max(1, drawable.getIntrinsicHeight());
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        drawable.setBounds(0, 0, width, height);
        drawable.draw(canvas);
        return bitmap;
    }
}
