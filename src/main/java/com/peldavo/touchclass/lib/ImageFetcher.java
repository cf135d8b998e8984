package com.peldavo.touchclass.lib;

import android.content.ContentResolver;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.util.LruCache;
import android.widget.ImageView;

import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Loads MediaStore thumbnails into gallery cells off the main thread, scaled to a square of
 * sizePx and kept in a small memory cache. Media type 3 is a video, the other types are images.
 * A recycled cell shows only the thumbnail it asked for last.
 */
public class ImageFetcher {

    private static final int MEDIA_TYPE_VIDEO = 3;

    private final LruCache<String, Bitmap> mCache = new LruCache<String, Bitmap>(4 * 1024 * 1024) {
        @Override
        protected int sizeOf(String key, Bitmap value) {
            return value.getByteCount();
        }
    };
    private final ExecutorService mExecutor = Executors.newFixedThreadPool(2);
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    // last thumbnail each cell asked for; read and written on the main thread only
    private final Map<ImageView, String> mRequests = new WeakHashMap<>();

    @SuppressWarnings("deprecation")
    public void fetch(final int id, final ImageView imageView, final int sizePx, final int mediaType) {
        final String key = mediaType + ":" + id;
        mRequests.put(imageView, key);
        Bitmap cached = mCache.get(key);
        if (cached != null) {
            imageView.setImageBitmap(cached);
            return;
        }
        imageView.setImageDrawable(null);
        final ContentResolver resolver = imageView.getContext().getContentResolver();
        mExecutor.execute(new Runnable() {
            @Override
            public void run() {
                Bitmap thumb;
                if (mediaType == MEDIA_TYPE_VIDEO) {
                    thumb = MediaStore.Video.Thumbnails.getThumbnail(resolver, id, MediaStore.Video.Thumbnails.MINI_KIND, null);
                } else {
                    thumb = MediaStore.Images.Thumbnails.getThumbnail(resolver, id, MediaStore.Images.Thumbnails.MINI_KIND, null);
                }
                if (thumb == null) {
                    return;
                }
                final Bitmap bitmap = Bitmap.createScaledBitmap(thumb, sizePx, sizePx * thumb.getHeight() / Math.max(1, thumb.getWidth()), true);
                mCache.put(key, bitmap);
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (key.equals(mRequests.get(imageView))) {
                            imageView.setImageBitmap(bitmap);
                        }
                    }
                });
            }
        });
    }
}
