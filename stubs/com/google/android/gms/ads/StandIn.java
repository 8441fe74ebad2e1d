// Stand-in for Google Mobile Ads (play-services-ads), written for this app: the shared parts of
// the stand-in. Not part of the real SDK.
package com.google.android.gms.ads;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

/**
 * Ads load as a plain placeholder (a solid-coloured view showing the word "Ad"), and results are
 * reported to the registered callbacks on the main looper. Loading fails only when a test sets
 * {@link #failLoads}.
 */
public final class StandIn {
    /** Set only by a test: every later ad load reports "no fill". */
    public static volatile boolean failLoads;

    private static final Handler MAIN = new Handler(Looper.getMainLooper());

    private StandIn() {
    }

    public static void post(Runnable task) {
        MAIN.post(task);
    }

    public static LoadAdError noFill() {
        return new LoadAdError(AdRequest.ERROR_CODE_NO_FILL, "No fill.", MobileAds.ERROR_DOMAIN);
    }

    /** The placeholder an ad shows. */
    public static View placeholder(Context context) {
        TextView view = new TextView(context);
        view.setText("Ad");
        view.setGravity(Gravity.CENTER);
        view.setTextColor(Color.WHITE);
        view.setBackgroundColor(Color.rgb(0x3F, 0x51, 0xB5));
        return view;
    }

    /**
     * Shows a full-screen ad as a dialog over the activity: tapping it counts as a click, and
     * closing it (back) dismisses the ad. An ad is shown at most once.
     */
    public static void showFullScreen(Activity activity, FullScreenContentCallback callback, boolean alreadyShown) {
        if (alreadyShown || activity == null || activity.isFinishing() || activity.isDestroyed()) {
            AdError error = new AdError(alreadyShown ? 1 : 4,
                    alreadyShown ? "The ad has already been shown." : "The activity is not available.",
                    MobileAds.ERROR_DOMAIN);
            post(() -> {
                if (callback != null) callback.onAdFailedToShowFullScreenContent(error);
            });
            return;
        }
        Dialog dialog = new Dialog(activity, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
        View content = placeholder(activity);
        content.setOnClickListener(v -> {
            if (callback != null) callback.onAdClicked();
        });
        dialog.setContentView(content);
        dialog.setOnDismissListener(d -> {
            if (callback != null) callback.onAdDismissedFullScreenContent();
        });
        dialog.show();
        post(() -> {
            if (callback != null) {
                callback.onAdShowedFullScreenContent();
                callback.onAdImpression();
            }
        });
    }
}
