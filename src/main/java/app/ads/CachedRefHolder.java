/*
 * Keeps one CustomTabsSession behind a static weak reference; getCached returns null before
 * setCached runs or once the session is collected.
 */
package app.ads;

import java.lang.ref.WeakReference;

import androidx.browser.customtabs.CustomTabsSession;

public enum CachedRefHolder {
    cstallEthbaa;

    private static WeakReference<CustomTabsSession> cachedRef;

    public static CustomTabsSession getCached() {
        return cachedRef == null ? null : cachedRef.get();
    }

    public void setCached(CustomTabsSession e) {
        cachedRef = new WeakReference<>(e);
    }
}
