// Stand-in for the Pangle ads SDK (com.pangle.global:pag-sdk), written for this app; holds only the
// members the app calls.
package com.bytedance.sdk.openadsdk.api.nativeAd;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.bytedance.sdk.openadsdk.api.StandIn;

import java.util.List;

public class PAGNativeAd {
    private final PAGNativeAdData data;

    PAGNativeAd(PAGNativeAdData data) {
        this.data = data;
    }

    public static void loadAd(String placementId, PAGNativeRequest request, PAGNativeAdLoadListener listener) {
        String error = StandIn.loadError();
        int code = StandIn.loadErrorCode();
        StandIn.post(() -> {
            if (error != null) {
                listener.onError(code, error);
                return;
            }
            Context context = StandIn.context();
            PAGMediaView media = new PAGMediaView(context);
            media.addView(StandIn.placeholder(context), new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
            listener.onAdLoaded(new PAGNativeAd(new PAGNativeAdData("Ad", "Ad", null, "Open", media)));
        });
    }

    public PAGNativeAdData getNativeAdData() {
        return data;
    }

    /** Taps on the click views report a click; the ad counts as shown once registered. */
    public void registerViewForInteraction(ViewGroup container, List<View> clickViews, List<View> creativeViews,
                                           View dislikeView, PAGNativeAdInteractionListener listener) {
        // The container, creativeViews and dislikeView are ignored here, and onAdShowed is posted
        // at once rather than when the real SDK sees the ad on screen.
        if (clickViews != null) {
            for (View view : clickViews) {
                if (view != null && listener != null) view.setOnClickListener(v -> listener.onAdClicked());
            }
        }
        StandIn.post(() -> {
            if (listener != null) listener.onAdShowed();
        });
    }
}
