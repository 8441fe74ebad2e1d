/*
 * Shows one web page in a WebView, taken from the "whoUrl" extra either as a full URL or as a
 * short key added to a base URL. A WebViewClient shows progress, tracks main-frame errors and
 * sends mail, phone, SMS and map links to other apps. A WebChromeClient, installed only when the
 * network is up at creation, cancels JavaScript dialogs and hands popup windows to
 * settingsHelper.openUrl. Popup WebViews are kept in a list so onDestroy can destroy them along
 * with the main view. Back steps through the page history before the screen closes.
 */
package bible.teenagers.temptinivok;

import app.ads.SnackbarHelper;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.MailTo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Message;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import java.util.ArrayList;
import java.util.List;

import androidx.activity.OnBackPressedCallback;
import androidx.appcompat.app.AppCompatActivity;

import app.res2.BaseActivity;
import bible.teenagers.R;

import bible.teenagers.BibleApplication;

import com.google.android.gms.ads.MobileAds;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import androidx.core.graphics.Insets;

import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.WindowInsetsControllerCompat;
import androidx.core.view.ViewCompat;

public class WebViewActivity extends BaseActivity {

    /**
     * Holds this same activity; onDestroy checks its finishing and destroyed state before
     * detaching the WebView.
     */
    private AppCompatActivity activity;
    private WebView webView;
    private String url;
    /**
     * Set by onReceivedError for a main-frame failure, cleared by onPageStarted, and read by
     * onPageFinished to decide whether the WebView is shown.
     */
    private boolean pageError;
    /**
     * Each WebView created for a popup window is added here so onDestroy can destroy it; entries
     * are only removed there.
     */
    private final List<WebView> popupWebViews = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if(isFinishing()) return;

        WindowCompat.setDecorFitsSystemWindows(getWindow(), false);
        activity = this;
        setContentView(R.layout.activity_web_view);

        final ProgressBar progressBar = findViewById(R.id.progress_bar);
        // The bar stays hidden until onPageStarted shows it, and onPageFinished hides it again.
        progressBar.setVisibility(View.GONE);
        progressBar.setProgress(0);

        webView = findViewById(R.id.web_view);

        Bundle bundle = getIntent().getExtras();

        if(bundle != null){
            // getString with a default returns "" for a missing key, so url stays null only when
            // the activity starts without any extras.
            url = bundle.getString("whoUrl", "");

            if(url != null){

                if(analytics != null)
                    analytics.trackScreen(this, url);
            }
        }

        View rootView = findViewById(R.id.root_layout);
        if(rootView != null) {
            // Pads the root by all system bar insets, keeping the page and progress bar clear of
            // the status and navigation bars once edge-to-edge drawing is on.
            ViewCompat.setOnApplyWindowInsetsListener(rootView, (v, insets) -> {
                Insets systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars());
                v.setPadding(systemBars.left, systemBars.top, systemBars.right, systemBars.bottom);
                return insets;
            });
        }

        if(webView != null) {

            // The hardware layer is skipped in child mode; otherwise the WebView renders into one.
            if (!BibleApplication.childMode) {
                webView.setLayerType(View.LAYER_TYPE_HARDWARE, null);
            }

            WebSettings webSettings = webView.getSettings();

            // Third-party cookies are accepted for this WebView, for content the page loads from
            // other domains.
            CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);

            // The chrome client is installed only if the network is available at this moment;
            // without it, none of the popup, dialog or progress handling below applies.
            if(appHelper.isNetworkAvailable(baseContext)) {
                webView.setWebChromeClient(new WebChromeClient() {

                    @Override
                    public boolean onCreateWindow(WebView view, boolean isDialog, boolean isUserGesture, Message resultMsg) {
                        // Создаем новый WebView для окна
                        WebView newWebView = new WebView(view.getContext());
                        // The popup view is never added to the layout, so this list is the only
                        // thing that reaches it later for destruction.
                        popupWebViews.add(newWebView);

                        // Передаем его в системный транспорт
                        WebView.WebViewTransport transport = (WebView.WebViewTransport) resultMsg.obj;
                        // Handing the new WebView back through the transport message gives the
                        // page's window.open a target; returning true then reports that the window
                        // was created.
                        transport.setWebView(newWebView);
                        resultMsg.sendToTarget();

                        // Перехватываем новый WebView, чтобы открыть ссылку через openUrl
                        newWebView.setWebViewClient(new WebViewClient() {
                            @Override
                            public boolean shouldOverrideUrlLoading(WebView v, WebResourceRequest request) {
                                // The request form is routed to the String overload so both paths
                                // send the link to settingsHelper.openUrl.
                                return shouldOverrideUrlLoading(v, request.getUrl().toString());
                            }

                            @Override
                            public boolean shouldOverrideUrlLoading(WebView v, String url) {
                                if (url != null && !url.isEmpty()) {
                                    settingsHelper.openUrl(baseContext, url);
                                }
                                // Returning false lets the hidden popup view load the URL as well,
                                // after it has been passed to openUrl.
                                return false;
                            }
                        });
                        return true;
                    }

                    @Override
                    public boolean onJsAlert(WebView view, String url, String message, final JsResult result) {
                        // Cancelling and returning true means no alert appears; the page carries
                        // on as if it had been dismissed.
                        result.cancel();
                        return true;
                    }

                    @Override
                    public boolean onJsConfirm(WebView view, String url, String message, final JsResult result) {
                        // A cancelled confirm reports false to the page's script.
                        result.cancel();
                        return true;
                    }

                    @Override
                    public boolean onJsPrompt(WebView view, String url, String message, String defaultValue, JsPromptResult result) {
                        result.cancel(); // Отменяем диалог "Введите текст"
                        return true;
                    }

                    @Override
                    public void onProgressChanged(WebView view, int newProgress) {
                        super.onProgressChanged(view, newProgress);
                        // newProgress runs from 0 to 100 and maps directly onto the bar.
                        progressBar.setProgress(newProgress);
                    }
                });
            }

            webSettings.setJavaScriptEnabled(true);
            // Together with setSupportMultipleWindows, this lets script-opened windows reach
            // onCreateWindow above.
            webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
            webSettings.setLoadWithOverviewMode(true);

            webSettings.setDomStorageEnabled(true);
            webSettings.setSupportMultipleWindows(true);
            //если в html есть автоматически запускаемое видео или аудио
            webSettings.setMediaPlaybackRequiresUserGesture(false);

            // Registers the WebView with the Google Mobile Ads SDK.
            MobileAds.registerWebView(webView);

            webView.setWebViewClient(new WebViewClient() {

                @Override
                public void onPageFinished(WebView view, String url) {
                    super.onPageFinished(view, url);

                    progressBar.setVisibility(View.GONE);

                    // INVISIBLE hides a failed page's error content but keeps the view's place in
                    // the layout.
                    if (pageError) {
                        webView.setVisibility(View.INVISIBLE);
                    } else {
                        webView.setVisibility(View.VISIBLE);
                    }
                }

                @Override
                public void onPageStarted(WebView view, String url, Bitmap favicon) {
                    super.onPageStarted(view, url, favicon);

                    // Reset for every new page, so an error on an earlier page does not hide the
                    // next one.
                    pageError = false;
                    webView.requestFocus();

                    progressBar.setProgress(0);
                    progressBar.setVisibility(View.VISIBLE);
                }

                @Override
                public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                    // Failures of subresources such as images or scripts leave pageError false;
                    // only a failed main document hides the view.
                    if (request.isForMainFrame()) {
                        // only when the page fully fails to be shown.
                        pageError = true;
                    }
                }

                @Override
                public boolean shouldOverrideUrlLoading(WebView webView, String url) {

                    // Each scheme is checked in turn; a handled scheme sets processed, and
                    // returning true stops the WebView from loading that URL itself, while http
                    // and other links return false and load in place.
                    boolean processed = false;

                    if (MailTo.isMailTo(url)) {
                        MailTo mt = MailTo.parse(url);
                        // A missing address, subject or body becomes an empty string, so the email
                        // intent never carries null extras.
                        Intent i = newEmailIntent(mt.getTo() != null ? mt.getTo() : "",
                                mt.getSubject() != null ? mt.getSubject() : "",
                                mt.getBody() != null ? mt.getBody() : "");

                        try {
                            startActivity(Intent.createChooser(i, "Send email using:"));
                        } catch (ActivityNotFoundException e) {
                            FirebaseCrashlytics.getInstance().recordException(e);
                        }
                        processed = true;
                    }

                    if(url.startsWith("tel:")){

                        // ACTION_DIAL opens the dialer with the number filled in and does not
                        // place the call.
                        Intent call = new Intent(Intent.ACTION_DIAL, Uri.parse(url));

                        try {
                            settingsHelper.startActivityDebounced(WebViewActivity.this, call);
                        } catch (ActivityNotFoundException e) {
                            FirebaseCrashlytics.getInstance().recordException(e);
                        }

                        processed = true;
                    }

                    if(url.startsWith("sms:") || url.startsWith("smsto:")){

                        Intent smsIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));

                        try {
                            settingsHelper.startActivityDebounced(WebViewActivity.this, smsIntent);
                        } catch (ActivityNotFoundException e) {
                            FirebaseCrashlytics.getInstance().recordException(e);
                        }

                        processed = true;
                    }

                    // whatsapp: links are consumed without opening anything.
                    if(url.startsWith("whatsapp:")){

                        processed = true;
                    }

                    if(url.startsWith("map:")){
                        String toSend = "http://maps.google.com/maps?q=" + url.substring(4) ;

                        Intent geoInent = new Intent(Intent.ACTION_VIEW, Uri.parse(toSend));

                        try {
                            settingsHelper.startActivityDebounced(WebViewActivity.this, geoInent);
                        } catch (ActivityNotFoundException e) {
                            FirebaseCrashlytics.getInstance().recordException(e);
                        }

                        processed = true;
                    }

                    return processed;
                }
            });

            // and we start loading the page
            if(appHelper.isNetworkAvailable(baseContext) && url != null){

                // Values shorter than five characters are treated as page keys, so "faq" loads
                // page_base_url + "faq/"; anything longer is loaded as given.
                if(url.length() < 5){
                    webView.loadUrl(baseContext.getResources().getString(R.string.page_base_url) + url + "/");
                }
                else {
                    webView.loadUrl(url);
                }

            }
            else {
                SnackbarHelper.INSTANCE.showSnackbar(baseContext, findViewById(android.R.id.content), String.valueOf(getResources().getText(R.string.page_load_error)), "LONG", 0);
            }
        }

        OnBackPressedCallback callback = new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {

                // Back walks the WebView's own history first and closes the screen through
                // finishSafely only when there is nothing left to go back to.
                if (webView != null && webView.canGoBack()) {
                    webView.goBack();
                } else {
                    settingsHelper.finishSafely(WebViewActivity.this);
                }
            }
        };

        getOnBackPressedDispatcher().addCallback(this, callback);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Popups are destroyed first; then the main WebView is detached, cleared and destroyed,
        // and nulling the field makes the null checks in onPause, onResume and the back callback
        // skip it.
        for (WebView popup : popupWebViews) {
            popup.destroy();
        }
        popupWebViews.clear();

        if (webView != null) {
            ViewGroup parentViewGroup = (ViewGroup) webView.getParent();

            // The view is detached only while the activity is neither finishing nor destroyed and
            // the view still has a parent.
            if (activity != null && !activity.isFinishing() && !activity.isDestroyed() && parentViewGroup != null) {
                parentViewGroup.removeView(webView);
            }

            webView.removeAllViews();
            webView.destroy();
            webView = null;
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        int id = item.getItemId();

        if (id == android.R.id.home) {

            // Up goes through the back dispatcher, so it also steps back through web history
            // before closing.
            getOnBackPressedDispatcher().onBackPressed();

            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();

        // The WebView is paused and resumed whenever it exists, regardless of the network state.
        if(webView != null)
            webView.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();

        // Pairs with onPause, resuming the WebView's processing when the screen returns.
        if(webView != null)
            webView.onResume();
    }

    /**
     * ACTION_SEND with type message/rfc822 narrows the chooser to apps that declare email
     * handling; EXTRA_EMAIL expects an array, here holding a single address.
     */
    private Intent newEmailIntent(String address, String subject, String body) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.putExtra(Intent.EXTRA_EMAIL, new String[]{address});
        intent.putExtra(Intent.EXTRA_SUBJECT, subject);
        intent.putExtra(Intent.EXTRA_TEXT, body);
        intent.setType("message/rfc822");
        return intent;
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);

        if (hasFocus) {
            // Reapply system bar appearance when the window regains focus
            WindowInsetsControllerCompat controller = new WindowInsetsControllerCompat(getWindow(), getWindow().getDecorView());
            try {
                // false requests light-colored status bar icons; it is reapplied on every focus
                // gain, and any exception is ignored.
                controller.setAppearanceLightStatusBars(false);
            } catch (Exception e) {

            }
        }
    }
}
