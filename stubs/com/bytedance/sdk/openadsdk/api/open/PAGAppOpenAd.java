// Stand-in for the Pangle ads SDK (com.pangle.global:pag-sdk), written for this app; holds only the
// members the app calls.
package com.bytedance.sdk.openadsdk.api.open;

import android.app.Activity;

import com.bytedance.sdk.openadsdk.api.StandIn;

/** A full-screen ad shown at app start: show() puts the placeholder in a full-screen dialog over the activity. */
public class PAGAppOpenAd {
    private PAGAppOpenAdInteractionListener listener;

    PAGAppOpenAd() {
    }

    public static void loadAd(String placementId, PAGAppOpenRequest request, PAGAppOpenAdLoadListener listener) {
        String error = StandIn.loadError();
        int code = StandIn.loadErrorCode();
        StandIn.post(() -> {
            if (error != null) {
                listener.onError(code, error);
            } else {
                listener.onAdLoaded(new PAGAppOpenAd());
            }
        });
    }

    public void setAdInteractionListener(PAGAppOpenAdInteractionListener listener) {
        this.listener = listener;
    }

    public void show(Activity activity) {
        StandIn.showFullScreen(activity, () -> {
            if (listener != null) listener.onAdShowed();
        }, () -> {
            if (listener != null) listener.onAdClicked();
        }, () -> {
            if (listener != null) listener.onAdDismissed();
        });
    }
}
