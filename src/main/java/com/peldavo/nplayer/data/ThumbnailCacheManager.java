/*
 * Keeps one process-wide map from a key string to a preview path, reached through getInst. The
 * instance is created lazily under a class lock, and put, get and clear each lock the instance, so
 * callers on different threads share one map safely for these calls.
 */
package com.peldavo.nplayer.data;

import java.util.HashMap;

public class ThumbnailCacheManager {
    private static ThumbnailCacheManager _manager;

    public static ThumbnailCacheManager getInst() {
        synchronized (ThumbnailCacheManager.class) {
            if (_manager == null) {
                _manager = new ThumbnailCacheManager();
            }
        }
        return _manager;
    }

    private ThumbnailCacheManager() {
    }

    private HashMap<String, String> mPathMap = new HashMap<>();

    public void put(String key, String previewPath) {
        synchronized (this) {
            mPathMap.put(key, previewPath);
        }
    }

    public String get(String key) {
        synchronized (this) {
            return mPathMap.get(key);
        }
    }

    public void clear() {
        synchronized (this) {
            if (mPathMap != null) {
                mPathMap.clear();
            }
        }
    }

}
