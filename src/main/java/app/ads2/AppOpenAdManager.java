package app.ads2;

import android.app.Activity;
import android.content.Context;

import com.bytedance.sdk.openadsdk.api.open.PAGAppOpenAd;
import com.bytedance.sdk.openadsdk.api.open.PAGAppOpenAdInteractionListener;
import com.bytedance.sdk.openadsdk.api.open.PAGAppOpenAdLoadListener;
import com.bytedance.sdk.openadsdk.api.open.PAGAppOpenRequest;

import java.lang.ref.WeakReference;

import app.ads.Analytics;
import bible.teenagers.R;

/**
 * Pangle app-open ad, used at start instead of AppOpenManager (AdMob) while the remote config has
 * not arrived. A loaded ad is shown at once over the activity set with setActivity or attach, if
 * that activity is still alive; otherwise it is held until attach or clearAd.
 */
public final class AppOpenAdManager {
    private static final AppOpenAdManager INSTANCE = new AppOpenAdManager();

    private WeakReference<Activity> activityRef = new WeakReference<>(null);
    private PAGAppOpenAd heldAd;
    private boolean loading;

    private AppOpenAdManager() {
    }

    public static AppOpenAdManager getInstance() {
        return INSTANCE;
    }

    public void setActivity(Activity activity) {
        activityRef = new WeakReference<>(activity);
    }

    /** Sets the activity and shows a held ad over it. */
    public void attach(Activity activity) {
        setActivity(activity);
        showHeldAd();
    }

    public void loadAd(Context context) {
        if (context == null || loading || heldAd != null) {
            return;
        }
        String placementId = context.getString(R.string.pangleAppOpenId);
        if (placementId.isEmpty()) {
            return;
        }
        loading = true;
        PAGAppOpenAd.loadAd(placementId, new PAGAppOpenRequest(), new PAGAppOpenAdLoadListener() {
            @Override
            public void onAdLoaded(PAGAppOpenAd ad) {
                loading = false;
                heldAd = ad;
                showHeldAd();
            }

            @Override
            public void onError(int code, String message) {
                loading = false;
                Analytics.INSTANCE.logAdEvent("openapp", "failed", "pangle", code, message, null);
            }
        });
    }

    /** Drops a held ad that has not been shown. */
    public void clearAd() {
        heldAd = null;
    }

    private void showHeldAd() {
        Activity activity = activityRef.get();
        PAGAppOpenAd ad = heldAd;
        if (ad == null || activity == null || activity.isFinishing() || activity.isDestroyed()) {
            return;
        }
        heldAd = null;
        ad.setAdInteractionListener(new PAGAppOpenAdInteractionListener() {
            @Override
            public void onAdShowed() {
            }

            @Override
            public void onAdClicked() {
                Analytics.INSTANCE.logAdEvent("openapp", "clicked", "pangle", 0, "", null);
            }

            @Override
            public void onAdDismissed() {
                Analytics.INSTANCE.logAdEvent("openapp", "closed", "pangle", 0, "", null);
            }
        });
        ad.show(activity);
    }
}
