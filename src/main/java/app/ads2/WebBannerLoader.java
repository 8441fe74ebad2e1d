package app.ads2;

import android.app.Activity;
import android.content.Context;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import app.res2.ResIdsC;

/**
 * The app's own web banner, the last fallback of every banner slot: a WebView showing the server's
 * banner page for the screen (base_url + package name + BannerAdManager.getActivityAdSuffix). A
 * link tapped in it opens through CustomTabLauncher.
 */
public final class WebBannerLoader {
    public static final WebBannerLoader INSTANCE = new WebBannerLoader();
    public static final WebBannerLoader instance = INSTANCE;

    /** Set: the banner replaces what the container shows. Clear: something already shown there stays. */
    public volatile boolean clearOnShow;

    private WebBannerLoader() {
    }

    public void showBanner(Context context, Activity activity, FrameLayout container) {
        if (context == null || activity == null || container == null
                || activity.isFinishing() || activity.isDestroyed()) {
            return;
        }
        if (!clearOnShow && container.getChildCount() > 0) {
            return;
        }
        BannerAdManager manager = BannerAdManager.getInstance();
        String url = context.getString(ResIdsC.base_url) + context.getPackageName()
                + manager.getActivityAdSuffix(activity);
        WebView webView = new WebView(activity);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                CustomTabLauncher.INSTANCE.openUrl(context, request.getUrl().toString());
                return true;
            }
        });
        container.removeAllViews();
        container.addView(webView, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        manager.setBannerLayout(container);
        manager.setWebView(webView);
        webView.loadUrl(url);
    }
}
