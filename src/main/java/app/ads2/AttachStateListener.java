/*
 * Watches the native ad view that NativeAdLoadedListener attaches it to. A reattach cancels the
 * controller's pending retry cleanup, and a detach while the activity is alive is ignored. Once
 * the activity is finishing or destroyed, a detach calls destroy at once and posts a retry that,
 * 30 s later, destroys again if the manager's native view is missing or detached, and removes this
 * listener if the view is still detached.
 */
package app.ads2;

import android.app.Activity;
import android.view.View;

class AttachStateListener implements View.OnAttachStateChangeListener {
    final NativeAdLoadedListener parent;

    AttachStateListener(NativeAdLoadedListener parentV) {
        this.parent = parentV;
    }

    @Override
    public void onViewAttachedToWindow(View v) {
        if (parent.controller.getRetryTask() != null) {
            parent.controller.getMainHandler().removeCallbacks(parent.controller.getRetryTask());
        }
    }

    private void cleanupIfDetached(BannerAdManager manager, Activity activity, View view, View.OnAttachStateChangeListener listener) {
        View current = manager.getNativeAdView();
        if (current == null || !current.isAttachedToWindow()) {
            parent.controller.destroy(manager, activity);
            manager.destroyNativeAd(activity);
            if (!view.isAttachedToWindow()) {
                try {
                    view.removeOnAttachStateChangeListener(listener);
                } catch (Exception ignored) {
                }
            }
        }
    }

    @Override
    public void onViewDetachedFromWindow(View view) {
        if (!parent.activity.isFinishing() && !parent.activity.isDestroyed()) {
            return;
        }
        NativeAdLoadedListener parentC = this.parent;
        parentC.controller.destroy(parentC.manager, parentC.activity);
        if (parent.controller.getRetryTask() != null) {
            parent.controller.getMainHandler().removeCallbacks(parent.controller.getRetryTask());
        }
        NativeAdLoadedListener chain = parent;
        BannerAdManager adManager = chain.manager;
        Activity activity = chain.activity;
        AttachStateListener self = this;
        // Stored on the controller before posting so onViewAttachedToWindow and destroy can cancel
        // it.
        parent.controller.setRetryTask(() -> self.cleanupIfDetached(adManager, activity, view, self));
        parent.controller.getMainHandler().postDelayed(parent.controller.getRetryTask(), 30000);
    }
}
