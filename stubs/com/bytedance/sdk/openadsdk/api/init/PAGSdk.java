// Stand-in for the Pangle ads SDK (com.pangle.global:pag-sdk), written for this app; holds only the
// members the app calls.
package com.bytedance.sdk.openadsdk.api.init;

import android.content.Context;

import com.bytedance.sdk.openadsdk.api.StandIn;

public final class PAGSdk {
    private static volatile boolean initSuccess;

    public interface PAGInitCallback {
        void success();

        void fail(int code, String msg);
    }

    private PAGSdk() {
    }

    public static void init(Context context, PAGConfig config, PAGInitCallback callback) {
        if (context == null || config == null || config.getAppId() == null || config.getAppId().isEmpty()) {
            StandIn.post(() -> {
                if (callback != null) callback.fail(4000, "app id is empty");
            });
            return;
        }
        StandIn.setContext(context);
        StandIn.post(() -> {
            initSuccess = true;
            if (callback != null) callback.success();
        });
    }

    public static boolean isInitSuccess() {
        return initSuccess;
    }
}
