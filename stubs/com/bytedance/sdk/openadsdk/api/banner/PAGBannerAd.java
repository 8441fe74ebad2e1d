// Stand-in for the Pangle ads SDK (com.pangle.global:pag-sdk), written for this app; holds only the
// members the app calls.
package com.bytedance.sdk.openadsdk.api.banner;

import android.content.Context;
import android.view.View;

import com.bytedance.sdk.openadsdk.api.StandIn;

/** A banner whose view is the placeholder at the requested size; it counts as shown once attached. */
public class PAGBannerAd {
    private final View bannerView;
    private PAGBannerAdInteractionListener listener;
    private boolean destroyed;

    PAGBannerAd(View bannerView) {
        this.bannerView = bannerView;
        bannerView.setOnClickListener(v -> {
            if (listener != null && !destroyed) listener.onAdClicked();
        });
        bannerView.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
            @Override
            public void onViewAttachedToWindow(View v) {
                if (listener != null && !destroyed) listener.onAdShowed();
            }

            @Override
            public void onViewDetachedFromWindow(View v) {
            }
        });
    }

    /**
     * The placementId is ignored, so every load that passes the checks gives the same placeholder.
     */
    public static void loadAd(String placementId, PAGBannerRequest request, PAGBannerAdLoadListener listener) {
        String error = StandIn.loadError();
        int code = StandIn.loadErrorCode();
        StandIn.post(() -> {
            if (error != null) {
                listener.onError(code, error);
                return;
            }
            Context context = StandIn.context();
            View view = StandIn.placeholder(context);
            float density = context.getResources().getDisplayMetrics().density;
            view.setMinimumWidth(Math.round(request.getAdSize().getWidth() * density));
            view.setMinimumHeight(Math.round(request.getAdSize().getHeight() * density));
            listener.onAdLoaded(new PAGBannerAd(view));
        });
    }

    public View getBannerView() {
        return bannerView;
    }

    public void setAdInteractionListener(PAGBannerAdInteractionListener listener) {
        this.listener = listener;
    }

    public void destroy() {
        destroyed = true;
    }
}
