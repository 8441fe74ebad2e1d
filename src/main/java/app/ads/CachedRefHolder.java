package app.ads;

import java.lang.ref.WeakReference;

import cache.CacheObject;

public enum CachedRefHolder {
    INSTANCE;

    /**
     * Held weakly, so getCached returns null if never set or once collected.
     */
    private static WeakReference<CacheObject> cachedRef;

    public static CacheObject getCached() {
        return cachedRef == null ? null : cachedRef.get();
    }

    public void setCached(CacheObject e) {
        cachedRef = new WeakReference<>(e);
    }
}
