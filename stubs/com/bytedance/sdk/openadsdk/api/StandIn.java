// Stand-in for the Pangle ads SDK (com.pangle.global:pag-sdk), written for this app: the shared
// parts of the stand-in. Not part of the real SDK.
package com.bytedance.sdk.openadsdk.api;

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
 * reported to the registered listeners on the main looper. Loading fails only when a test sets
 * {@link #failLoads}, or before PAGSdk.init was called.
 */
public final class StandIn {
    /** Set only by a test: every later ad load reports "no ad". */
    public static volatile boolean failLoads;
    public static final int NO_AD = 20001;
    public static final int NOT_INITIALIZED = 40000;

    private static final Handler MAIN = new Handler(Looper.getMainLooper());
    private static volatile Context appContext;

    private StandIn() {
    }

    public static void setContext(Context context) {
        appContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    /** The context given to PAGSdk.init, or null before it. */
    public static Context context() {
        return appContext;
    }

    public static void post(Runnable task) {
        MAIN.post(task);
    }

    /** Null when the ad loads, else the error to report. */
    public static String loadError() {
        if (appContext == null) return "sdk not initialized";
        return failLoads ? "no ad" : null;
    }

    public static int loadErrorCode() {
        return appContext == null ? NOT_INITIALIZED : NO_AD;
    }

    public static View placeholder(Context context) {
        TextView view = new TextView(context);
        view.setText("Ad");
        view.setGravity(Gravity.CENTER);
        view.setTextColor(Color.WHITE);
        view.setBackgroundColor(Color.rgb(0x00, 0x96, 0x88));
        return view;
    }

    /** Shows a full-screen ad as a dialog over the activity; tapping it is a click, closing it (back) a dismiss. */
    public static void showFullScreen(Activity activity, Runnable onShowed, Runnable onClicked, Runnable onDismissed) {
        if (activity == null || activity.isFinishing() || activity.isDestroyed()) return;
        Dialog dialog = new Dialog(activity, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
        View content = placeholder(activity);
        content.setOnClickListener(v -> onClicked.run());
        dialog.setContentView(content);
        dialog.setOnDismissListener(d -> onDismissed.run());
        dialog.show();
        post(onShowed);
    }
}
