package bible.teenagers.temptinivok;

import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;
import androidx.coordinatorlayout.widget.CoordinatorLayout;

import app.res2.BaseActivity;
import base.Colors;
import base.Ids;
import base.Layouts;
import base.Strings;
import base.Styles;

import bible.teenagers.BibleApplication;
import bible.teenagers.sync.TokenFetcher;

import billing.ConnectionListener;
import billing.ConsumeRequest;
import billing.PurchaseInfo;
import billing.PurchaseQuery;

import com.android.billingclient.api.f_2;
import com.android.billingclient.api.h_2;
import com.google.android.material.appbar.AppBarLayout;
import com.google.common.collect.i_2;

import compat.ColorUtils;

import geometry.EdgeInsets;

import history.ReadingHistory;

import java.util.List;

import insets.InsetsApplier;
import insets.StatusBarHelper;
import insets.WindowController;
import insets.WindowInsets;

public class SubscriptionActivity extends BaseActivity {
    private static String productId;

    private Button buyButton;

    private TextView titleView;

    private TextView priceView;

    private androidx.appcompat.app.c_2 activity;

    private SharedPreferences.Editor prefsEditor;

    private RelativeLayout loadingOverlay;

    private String accountId;

    private String purchaseStatus = "";

    private int retryCount = 1;

    private boolean subscriptionsQueried = false;

    private void onRecoveredPurchaseConsumed(
        PurchaseInfo purchase,
        com.android.billingclient.api.d_2 result
    ) {
        if (result.c() == 0) {
            consumePurchase(purchase);
        }
    }

    private void dismissLoadingSafely() {
        if (!isFinishing() && !isDestroyed()) {
            hideLoadingOverlay();
        }
    }

    private void onPurchasesUpdated(
        com.android.billingclient.api.d_2 result,
        List purchases
    ) {
        if (result.c() == 0 && purchases != null) {
            for (Object obj : purchases) {
                consumeUnacknowledged((PurchaseInfo) obj);
            }
        } else {
            boolean userCancelled = false;
            switch (result.c()) {
                case 1:
                    purchaseStatus = "USER_CANCELED";
                    userCancelled = true;
                    break;
                case 2:
                    purchaseStatus = "SERVICE_UNAVAILABLE";
                    break;
                case 3:
                    purchaseStatus = "BILLING_UNAVAILABLE";
                    break;
                case 4:
                    purchaseStatus = "ITEM_UNAVAILABLE";
                    break;
                case 5:
                    purchaseStatus = "DEVELOPER_ERROR";
                    break;
                case 6:
                    purchaseStatus = "ERROR";
                    break;
                case 7:
                    purchaseStatus = "ITEM_ALREADY_OWNED";
                    break;
                case 8:
                    purchaseStatus = "ITEM_NOT_OWNED";
                    break;
                case -2:
                    purchaseStatus = "FEATURE_NOT_SUPPORTED";
                    break;
                case 12:
                    purchaseStatus = "NETWORK_ERROR";
                    break;
                case -1:
                    purchaseStatus = "SERVICE_DISCONNECTED";
                    break;
                case -3:
                    purchaseStatus = "SERVICE_TIMEOUT";
                    break;
                default:
                    break;
            }

            if (analytics != null) {
                analytics.logAction(
                    "Subscription",
                    "Result",
                    "Error: " + purchaseStatus
                );
            }

            runOnUiThread(() -> dismissLoadingSafely());

            if (!userCancelled) {
                settingsHelper.showToast(
                    getApplicationContext(),
                    getResources().getString(Strings.purchase_error),
                    Toast.LENGTH_LONG,
                    Gravity.CENTER
                );
            }
        }
    }

    private void restorePendingPurchases(
        com.android.billingclient.api.d_2 result,
        List purchases
    ) {
        if (result.c() == 0) {
            for (Object obj : purchases) {
                PurchaseInfo purchase = (PurchaseInfo) obj;
                if (
                    purchase.getPurchaseState() == 1 &&
                    !purchase.isAcknowledged()
                ) {
                    consumePurchase(purchase);
                }
            }
        }
    }

    private void onConsumeFinished(
        PurchaseInfo purchase,
        com.android.billingclient.api.d_2 result
    ) {
        if (result.c() == 0) {
            List products = purchase.getProducts();
            String productId = !products.isEmpty()
                ? (String) products.get(0)
                : "";

            String purchaseToken = purchase.getPurchaseToken();
            String purchaseTime = String.valueOf(
                purchase.getPurchaseTime()
            );
            String orderId = purchase.getOrderId();
            String originalJson = purchase.getOriginalJson();
            String purchaseState = String.valueOf(
                purchase.getPurchaseState()
            );
            boolean autoRenewing = purchase.isAutoRenewing();

            // Pipe-separated purchase record, stored encoded
            String rawInfo =
                (accountId +
                    "|" +
                    productId +
                    "|" +
                    purchaseToken +
                    "|" +
                    purchaseTime +
                    "|" +
                    orderId +
                    "|" +
                    originalJson +
                    "|" +
                    purchaseState +
                    "|" +
                    (autoRenewing ? 1 : 0));

            String encryptedInfo = settingsHelper.encode(rawInfo);

            SharedPreferences.Editor editor = prefs.edit();
            editor.putString("purchaseInfo", encryptedInfo);
            editor.putBoolean("enahashEnrich", true);
            editor.apply();
            TokenFetcher.fetchToken(baseContext);

            if (analytics != null) {
                analytics.logAction(
                    "Subscription",
                    "Result",
                    "Success"
                );
            }

            BibleApplication.personalizedAds = true;

            if (!isFinishing() && !isDestroyed()) {
                Intent intent = new Intent(
                    SubscriptionActivity.this,
                    SubscriptionActivity.class
                );
                settingsHelper.startActivityDebounced(
                    SubscriptionActivity.this,
                    intent
                );
                settingsHelper.finishSafely(SubscriptionActivity.this);
            }
        }
    }

    private void onRemoveAdsClicked(f_2 details, View view) {
        if (!appHelper.isOnline(baseContext)) return;

        prefsEditor.putInt("removeAds", 2).apply();
        launchBillingFlow(details);
    }

    private void onProductDetailsLoaded(
        com.android.billingclient.api.d_2 result,
        h_2 detailsList
    ) {
        for (Object obj : detailsList.a()) {
            f_2 details = (f_2) obj;
            if (!details.c().equals(productId)) continue;

            List offers = details.e();
            if (offers == null || offers.isEmpty()) {
                break;
            }
            if (details.e().get(0) != null) {
                List pricingPhases = ((f_2.e_2) details.e().get(0)).b().a();
                for (Object phaseObj : pricingPhases) {
                    f_2.c_2 phase =
                        (f_2.c_2) phaseObj;
                    String price = phase.a();
                    if (!price.isEmpty()) {
                        runOnUiThread(
                            new Runnable() {
                                @Override
                                public void run() {
                                    if (
                                        !isFinishing() &&
                                        !isDestroyed()
                                    ) {
                                        priceView.setText(
                                            settingsHelper.getFormattedHtml(
                                                baseContext,
                                                Strings.price_format,
                                                price
                                            )
                                        );
                                    }
                                }
                            }
                        );
                    }
                }
            }

            buyButton.setOnClickListener(v ->
                onRemoveAdsClicked(details, v)
            );
        }
    }

    private void endBillingConnection() {
        if (BibleApplication.billingClient != null) {
            BibleApplication.billingClient.b();
            BibleApplication.billingClient = null;
        }
    }

    private void launchBillingFlow(
        f_2 productDetails
    ) {
        if (BibleApplication.billingClient != null) {
            ViewGroup rootView = findViewById(
                android.R.id.content
            );

            hideLoadingOverlay();

            loadingOverlay = new RelativeLayout(baseContext);
            loadingOverlay.setBackgroundColor(
                ColorUtils.getColor(
                    baseContext,
                    Colors.overlay_background
                )
            );

            ProgressBar progressBar = new ProgressBar(
                baseContext,
                null,
                android.R.attr.progressBarStyleLarge
            );
            progressBar.setLayoutParams(
                new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT
                )
            );
            progressBar.setIndeterminate(true);

            RelativeLayout.LayoutParams progressParams =
                new RelativeLayout.LayoutParams(
                    120,
                    120
                );
            progressParams.addRule(RelativeLayout.CENTER_IN_PARENT);

            if (
                activity != null &&
                !activity.isFinishing() &&
                !activity.isDestroyed()
            ) {
                loadingOverlay.addView(
                    progressBar,
                    progressParams
                );
            }

            if (
                activity != null &&
                !activity.isFinishing() &&
                !activity.isDestroyed()
            ) {
                rootView.addView(loadingOverlay);
            }

            if (
                productDetails.e() == null ||
                productDetails.e().isEmpty()
            ) {
                return;
            }

            i_2 productDetailsParamsList =
                i_2.e0(
                    com.android.billingclient.api.c_2.b_2
                        .b()
                        .c(productDetails)
                        .b(
                            ((f_2.e_2) productDetails.e().get(0)).a()
                        )
                        .a()
                );

            com.android.billingclient.api.c_2 billingFlowParams =
                com.android.billingclient.api.c_2.b()
                    .b(productDetailsParamsList)
                    .a();

            BibleApplication.billingClient.d(
                activity,
                billingFlowParams
            );
        }
    }

    private void consumePurchase(PurchaseInfo purchase) {
        if (purchase == null) return;

        ConsumeRequest consumeParams =
            ConsumeRequest.builder()
                .setPurchaseToken(purchase.getPurchaseToken())
                .build();

        BibleApplication.billingClient.a(
            consumeParams,
            (
                result
            ) -> onConsumeFinished(
                purchase,
                result
            )
        );
    }

    private void queryProductDetails() {
        if (BibleApplication.billingClient != null) {
            i_2 products =
                i_2.e0(
                    com.android.billingclient.api.g_2.b_2
                        .b()
                        .b(productId)
                        .c(
                            "subs"
                        )
                        .a()
                );
            com.android.billingclient.api.g_2 queryParams =
                com.android.billingclient.api.g_2.a()
                    .b(products)
                    .a();

            BibleApplication.billingClient.f(
                queryParams,
                (result, detailsList) ->
                    onProductDetailsLoaded(
                        result,
                        detailsList
                    )
            );
        }
    }

    // Connects to billing, retrying once a second up to ten times
    private void startBillingConnection() {
        if (
            BibleApplication.billingClient != null &&
            !subscriptionsQueried &&
            retryCount <= 10
        ) {
            retryCount++;
            BibleApplication.billingClient.h(
                new ConnectionListener() {
                    @Override
                    public void onSetupFinished(
                        com.android.billingclient.api.d_2 result
                    ) {
                        if (
                            result.c() == 0
                        ) {
                            runOnUiThread(
                                new Runnable() {
                                    @Override
                                    public void run() {
                                        if (
                                            !isFinishing() &&
                                            !isDestroyed() &&
                                            buyButton != null
                                        ) {
                                            buyButton.setEnabled(
                                                true
                                            );
                                        }
                                    }
                                }
                            );
                            subscriptionsQueried = true;
                            queryProductDetails();
                        } else {
                            new Handler(
                                Looper.getMainLooper()
                            ).postDelayed(
                                () ->
                                    onErrorRetry(),
                                1000
                            );
                        }
                    }

                    @Override
                    public void onDisconnected() {
                        new Handler(
                            Looper.getMainLooper()
                        ).postDelayed(
                            () ->
                                onDisconnectRetry(),
                            1000
                        );
                    }

                    private void onErrorRetry() {
                        startBillingConnection();
                    }

                    private void onDisconnectRetry() {
                        startBillingConnection();
                    }
                }
            );
        }
    }

    private void showThanksDialog() {
        final Dialog dialog = new Dialog(
            baseContext,
            Styles.dialog_theme
        );
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

        ScrollView scrollView =
            (ScrollView) LayoutInflater.from(
                baseContext
            ).inflate(
                Layouts.dialog_thanks,
                null
            );
        Button okButton =
            (Button) scrollView.findViewById(
                Ids.dialog_ok_button
            );

        if (okButton != null) {
            okButton.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (dialog.isShowing()) {
                            dialog.dismiss();
                        }
                        ReadingHistory.refresh(BibleApplication.getAppContext());
                    }
                }
            );
        }

        dialog.setContentView(scrollView);
        dialog.setCancelable(false);

        if (
            activity != null &&
            !activity.isFinishing()
        ) {
            dialog.show();
        }
    }

    private void consumeUnacknowledged(PurchaseInfo purchase) {
        if (purchase.getPurchaseState() == 1 && !purchase.isAcknowledged()) {
            BibleApplication.billingClient.a(
                ConsumeRequest
                    .builder()
                    .setPurchaseToken(purchase.getPurchaseToken())
                    .build(),
                (
                    result
                ) -> onRecoveredPurchaseConsumed(
                    purchase,
                    result
                )
            );
        }
    }

    private void hideLoadingOverlay() {
        if (
            loadingOverlay != null &&
            loadingOverlay.getParent() != null
        ) {
            ((ViewGroup) loadingOverlay.getParent()).removeView(
                loadingOverlay
            );
            loadingOverlay = null;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (isFinishing()) {
            return;
        }

        StatusBarHelper.setFitsSystemWindows(
            getWindow(),
            false
        );
        setContentView(
            Layouts.activity_subscription
        );

        int primaryColor = settingsHelper.getThemeColor(
            this,
            "inbeAupb"
        );
        int gradientColor = settingsHelper.getThemeColor(
            this,
            "janticProvoki"
        );

        buyButton = findViewById(
            Ids.buy_button
        );
        boolean hasPaid = prefs.getBoolean(
            "enahashEnrich",
            false
        );
        boolean canBuy = prefs.getInt("canbuy", 1) != 0;
        productId = baseContext
            .getResources()
            .getString(Strings.subscription_product_id);
        TextView infoText = findViewById(
            Ids.info_text
        );
        if (infoText != null) {
            infoText.setTextColor(primaryColor);
        }

        if (buyButton != null) {
            buyButton.setBackgroundTintList(
                android.content.res.ColorStateList.valueOf(
                    primaryColor
                )
            );
        }

        priceView = findViewById(
            Ids.price_text
        );
        priceView.setText(
            settingsHelper.getFormattedHtml(
                baseContext,
                Strings.price_format,
                "1 USD"
            )
        );
        Toolbar toolbar = findViewById(
            Ids.toolbar
        );
        X0(toolbar);
        androidx.appcompat.app.a_2 actionBar = O0();
        if (actionBar != null) {
            titleView = findViewById(
                Ids.toolbar_title
            );
            actionBar.s(true);
            actionBar.t(true);
            actionBar.u(false);
        }
        if (titleView != null) {
            titleView.setText(baseContext
                .getResources()
                .getString(Strings.subscription_title));
        }
        activity = this;
        if (analytics != null) {
            analytics.trackScreen(this, "Subscription");
        }
        CoordinatorLayout coordinator = findViewById(
            Ids.coordinator
        );
        AppBarLayout appBar = findViewById(
            Ids.app_bar
        );
        if (coordinator != null) {
            InsetsApplier.setOnApplyInsetsListener(
                coordinator,
                (v, insets) -> {
                    EdgeInsets bars = insets.getInsets(
                        WindowInsets.InsetType.systemBars()
                    );
                    EdgeInsets cutout = insets.getInsets(
                        WindowInsets.InsetType.displayCutout()
                    );
                    int left = Math.max(
                        bars.left,
                        cutout.left
                    );
                    int right = Math.max(
                        bars.right,
                        cutout.right
                    );
                    v.setPadding(
                        left,
                        v.getPaddingTop(),
                        right,
                        v.getPaddingBottom()
                    );
                    return insets;
                }
            );
        }
        if (appBar != null) {
            settingsHelper.setGradientBackground(
                appBar,
                primaryColor,
                gradientColor
            );
            InsetsApplier.setOnApplyInsetsListener(
                appBar,
                (v, insets) -> {
                    EdgeInsets systemBars = insets.getInsets(
                        WindowInsets.InsetType.statusBars()
                    );
                    v.setPadding(
                        v.getPaddingLeft(),
                        systemBars.top,
                        v.getPaddingRight(),
                        v.getPaddingBottom()
                    );
                    return insets;
                }
            );
        }

        accountId = appHelper.getAccountId(
            baseContext
        );
        prefsEditor = prefs.edit();
        prefsEditor.putInt("removeAds", 1).apply();
        if (
            !hasPaid &&
            canBuy &&
            !productId.isEmpty()
        ) {
            if (appHelper.isOnline(baseContext)) {
                settingsHelper.installProviderAsync(baseContext);
                BibleApplication.billingClient =
                    com.android.billingclient.api.a_2
                        .e(
                            BibleApplication.getAppContext()
                        )
                        .b(
                            com.android.billingclient.api.e_2
                                .c()
                                .c()
                                .b()
                                .a()
                        )
                        .c(
                            (
                                res,
                                p
                            ) -> onPurchasesUpdated(
                                res,
                                p
                            )
                        )
                        .a();
                startBillingConnection();
            }
        } else {
            if (buyButton != null) {
                buyButton.setEnabled(false);
                buyButton.setVisibility(View.GONE);
            }
        }
        TextView manageLink = findViewById(
            Ids.manage_subscription
        );
        if (manageLink != null) {
            manageLink.setTextColor(primaryColor);
            manageLink.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (
                            appHelper.isOnline(baseContext)
                        ) {
                            Intent intent = new Intent(
                                Intent.ACTION_VIEW,
                                Uri.parse(
                                    "https://play.google.com/store/account/subscriptions?sku=" +
                                        productId +
                                        "&package=" +
                                        baseContext.getPackageName()
                                )
                            );
                            settingsHelper.startActivityDebounced(
                                    SubscriptionActivity.this,
                                    intent
                                );
                        }
                    }
                }
            );
        }
        androidx.activity.b_2 backCallback =
            new androidx.activity.b_2(true) {
                @Override
                public void d() {
                    settingsHelper.finishSafely(SubscriptionActivity.this);
                }
            };
        c().f(
            this,
            backCallback
        );
    }

    @Override
    public void onDestroy() {
        hideLoadingOverlay();
        endBillingConnection();
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            c().k();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        boolean billingAllowed = appHelper.isOnline(baseContext);
        if (
            billingAllowed &&
            BibleApplication.billingClient != null
        ) {
            BibleApplication.billingClient.g(
                PurchaseQuery
                    .builder()
                    .setProductType(
                        "subs"
                    )
                    .build(),
                (
                    result,
                    purchases
                ) -> restorePendingPurchases(
                    result,
                    purchases
                )
            );
            if (BibleApplication.personalizedAds) {
                showThanksDialog();
                BibleApplication.personalizedAds = false;
            }
        }
        prefs.edit()
            .putString("sfygIqpjn", "")
            .apply();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);

        if (hasFocus) {
            WindowController controller = new WindowController(
                getWindow(),
                getWindow().getDecorView()
            );

            try {
                controller.setLightBars(false);
            } catch (Exception ignored) {}
        }
    }
}
