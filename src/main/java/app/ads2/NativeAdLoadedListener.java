/*
 * Handles a native ad delivered for one loadNative request. It claims the request's shared done
 * flag, so an ad arriving after the timeout or a failure has been handled is ignored, then cancels
 * the timeout and releases the native loading flag. An ad the screen can't show is destroyed.
 * Otherwise the previous ad is destroyed and the new one is kept weakly on the controller; a view
 * is then inflated, tinted for the screen, given a fresh AttachStateListener, filled by
 * populateNativeAd and placed centered in the slot. The native failure count is zeroed at the end.
 */
package app.ads2;

import android.app.Activity;
import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.gms.ads.nativead.NativeAd;
import com.google.android.gms.ads.nativead.NativeAdView;

import java.lang.ref.WeakReference;
import java.util.concurrent.atomic.AtomicBoolean;

import app.ads.AppUtils;
import app.res2.ResIdsX;

class NativeAdLoadedListener implements NativeAd.OnNativeAdLoadedListener {

    final Activity activity;
    final AtomicBoolean done;
    final FrameLayout layout;
    final BannerAdManager manager;
    final AdController controller;
    final Context context;
    /**
     * Passed on to populateNativeAd as isnonReward; loadNative sets it true only for the
     * nativeUnitAlt request.
     */
    final boolean withMedia;

    NativeAdLoadedListener(AdController ls, AtomicBoolean done, Activity cn, FrameLayout bl, BannerAdManager manager, Context context, boolean isifReward) {
        this.controller = ls;
        this.done = done;
        this.activity = cn;
        this.layout = bl;
        this.manager = manager;
        this.context = context;
        this.withMedia = isifReward;
    }

    @Override
    public void onNativeAdLoaded(NativeAd nativeAd) {
        if (!done.compareAndSet(false, true)) {
            return;
        }
        if (controller.getNativeHandler() != null && controller.getNativeTimeout() != null) {
            controller.getNativeHandler().removeCallbacks(controller.getNativeTimeout());
        }
        controller.getNativeLoading().set(false);

        // If the screen cannot show the ad (finishing, changing configuration, layout detached, or
        // no window focus), destroy() is called on it and nothing is shown. No failure is counted and no
        // fallback is loaded.
        if (activity.isDestroyed() || activity.isFinishing() || activity.isChangingConfigurations()) {
            nativeAd.destroy();
            return;
        }
        if (layout.getWindowToken() == null || !layout.isAttachedToWindow()) {
            nativeAd.destroy();
            return;
        }

        if (!activity.hasWindowFocus()) {
            nativeAd.destroy();
            return;
        }
        // destroy() is called on the previous ad before this one replaces it in the weak reference.
        NativeAd existing = controller.getNativeAdRef().get();
        if (existing != null) {
            existing.destroy();
        }
        controller.setNativeAdRef(new WeakReference<>(nativeAd));

        // The layout resource id comes from manager.getLoadCount(); inflating with a null parent
        // leaves the layout params to be set when the view is added below.
        NativeAdView adView =
                (NativeAdView) activity.getLayoutInflater().inflate(manager.getLoadCount(), null);

        // One theme color, looked up by the key as given, tints the view per screen: container
        // background and button text on temptinivok.DecreeBroke, button tint with white text and
        // headline color on the other two; other screens keep the inflated colors.
        int themeColor = AppUtils.INSTANCE.getThemeColor(context, "inbeAupb");
        LinearLayout container = adView.findViewById(ResIdsX.adContainer);
        Button ctaButton = adView.findViewById(ResIdsX.adCallToAction);
        TextView headlineText = adView.findViewById(ResIdsX.adHeadline);

        if (activity.getLocalClassName().equals("temptinivok.DecreeBroke")) {
            if (container != null) {
                container.setBackgroundColor(themeColor);
            }
            if (ctaButton != null) {
                ctaButton.setTextColor(themeColor);
            }
        } else if (activity.getLocalClassName().equals("temptinivok.AshesStren") ||
                activity.getLocalClassName().equals("CitieFlying")) {
            if (ctaButton != null) {
                ctaButton.setBackgroundTintList(ColorStateList.valueOf(themeColor));
                ctaButton.setTextColor(Color.WHITE);
            }
            if (headlineText != null) {
                headlineText.setTextColor(themeColor);
            }
        }

        // The old listener is removed from the previous view when that view is still attached,
        // before the controller's field is replaced.
        if (controller.getAttachListener() != null && manager.getNativeAdView() != null) {
            View prevView = manager.getNativeAdView();
            if (prevView.isAttachedToWindow()) {
                try {
                    prevView.removeOnAttachStateChangeListener(controller.getAttachListener());
                } catch (Exception ignored) {
                }
            }
        }
        // The new listener keeps this object, which gives AttachStateListener the activity,
        // manager and controller it needs for cleanup.
        controller.setAttachListener(new AttachStateListener(this));
        adView.addOnAttachStateChangeListener(controller.getAttachListener());
        manager.setNativeAdView(adView);
        controller.populateNativeAd(nativeAd, manager.getNativeAdView(), withMedia);
        manager.setBannerLayout(layout);
        if (!activity.isFinishing() && !activity.isDestroyed() && activity.hasWindowFocus()) {
            ViewGroup layoutView = manager.getBannerLayout();
            if (layoutView != null) {
                // Existing children, such as an earlier banner or native view, are removed so the
                // new ad is the slot's only child.
                layoutView.removeAllViews();
                FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
                        FrameLayout.LayoutParams.MATCH_PARENT,
                        FrameLayout.LayoutParams.MATCH_PARENT,
                        Gravity.CENTER);
                layoutView.addView(adView, lp);
            }
        }
        // Static fields reached through the instance; they are zeroed even when the view was not
        // added.
        controller.nativeFailures = 0;
        controller.nativeFailTime = 0;
    }
}
