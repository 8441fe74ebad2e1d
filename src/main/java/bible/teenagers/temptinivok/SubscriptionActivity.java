/*
 * Sells one subscription through the billing client kept in a static field on BibleApplication,
 * and records the result in preferences. onCreate builds the client only if the user has not paid,
 * buying is allowed, a product id is set and the network is up. startBillingConnection then
 * enables the buy button and queries product details, and the first offer supplies the shown price
 * and the token for the purchase flow. Acknowledged purchases store an encoded record, set the
 * paid flag and restart this screen. onResume then shows a thanks dialog whose button restarts the
 * app process.
 */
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
import bible.teenagers.gedalsofte.PushMessagingService;

import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.QueryPurchasesParams;

import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.QueryProductDetailsResult;
import com.google.android.material.appbar.AppBarLayout;
import com.google.common.collect.ImmutableList;

import androidx.core.content.ContextCompat;

import androidx.core.graphics.Insets;

import com.jakewharton.processphoenix.ProcessPhoenix;

import java.util.List;

import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsControllerCompat;
import androidx.core.view.WindowInsetsCompat;

public class SubscriptionActivity extends BaseActivity {
    /**
     * Static, so it is shared by all instances; onCreate reloads it from a string resource, and an
     * empty value turns purchasing off.
     */
    private static String productId;

    private Button buyButton;

    private TextView titleView;

    private TextView priceView;

    private androidx.appcompat.app.AppCompatActivity activity;

    /**
     * Opened in onCreate; writes removeAds as 1 on create and as 2 when the buy button is pressed.
     */
    private SharedPreferences.Editor prefsEditor;

    /**
     * Built by launchBillingFlow; hideLoadingOverlay detaches it and resets this field to null.
     */
    private RelativeLayout loadingOverlay;

    /**
     * User id from appHelper; it becomes the first field of the stored purchase record.
     */
    private String accountId;

    /**
     * Name of the last failed billing response, sent to analytics; a code with no case in the
     * switch keeps the previous value, which starts out empty.
     */
    private String purchaseStatus = "";

    /**
     * Incremented before each connection attempt and never reset: starting at 1 with the check
     * retryCount <= 10, attempts 1 through 10 pass, so startConnection is called at most ten times
     * per instance.
     */
    private int retryCount = 1;

    /**
     * Set once setup succeeds; from then on startBillingConnection does nothing, so a later
     * disconnect does not start a new attempt.
     */
    private boolean subscriptionsQueried = false;

    /**
     * Callback for the acknowledgement sent by consumeUnacknowledged. On code 0 (OK) it passes the
     * purchase to consumePurchase, which sends a second acknowledgement whose callback stores the
     * record.
     */
    private void onRecoveredPurchaseConsumed(
        Purchase purchase,
        com.android.billingclient.api.BillingResult result
    ) {
        if (result.getResponseCode() == 0) {
            consumePurchase(purchase);
        }
    }

    /**
     * Billing callbacks can arrive after the screen is gone, so the overlay is only removed while
     * the activity is alive.
     */
    private void dismissLoadingSafely() {
        if (!isFinishing() && !isDestroyed()) {
            hideLoadingOverlay();
        }
    }

    /**
     * Purchase listener set on the billing client. Code 0 with a list sends each purchase to
     * consumeUnacknowledged. Any other result, including code 0 with a null list, is reported: the
     * code is mapped to its response name and logged, the overlay is removed, and an error toast
     * appears unless the user cancelled.
     */
    private void onPurchasesUpdated(
        com.android.billingclient.api.BillingResult result,
        List purchases
    ) {
        if (result.getResponseCode() == 0 && purchases != null) {
            for (Object obj : purchases) {
                consumeUnacknowledged((Purchase) obj);
            }
        } else {
            // Only USER_CANCELED (1) suppresses the error toast, because the user closed the flow
            // on purpose.
            boolean userCancelled = false;
            switch (result.getResponseCode()) {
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

            // The overlay is a view, so its removal is posted to the UI thread;
            // dismissLoadingSafely skips it if the activity is finishing.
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

    /**
     * Callback for the subscription query in onResume. With code 0, each purchase in state 1
     * (PURCHASED) that is not yet acknowledged goes to consumePurchase; any other code is ignored.
     */
    private void restorePendingPurchases(
        com.android.billingclient.api.BillingResult result,
        List purchases
    ) {
        if (result.getResponseCode() == 0) {
            for (Object obj : purchases) {
                Purchase purchase = (Purchase) obj;
                if (
                    purchase.getPurchaseState() == 1 &&
                    !purchase.isAcknowledged()
                ) {
                    consumePurchase(purchase);
                }
            }
        }
    }

    /**
     * Runs when the acknowledgement from consumePurchase returns. On code 0 it saves the purchase,
     * marks the user as paid and restarts this screen; on any other code nothing happens.
     */
    private void onConsumeFinished(
        Purchase purchase,
        com.android.billingclient.api.BillingResult result
    ) {
        if (result.getResponseCode() == 0) {
            List products = purchase.getProducts();
            // Hides the static productId: this is the purchase's own first product, or an empty
            // string when the list is empty.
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

            // For example, account "u1", product "p", token "t", time 1000, order "o", json "{}",
            // state 1 and auto-renewing give "u1|p|t|1000|o|{}|1|1"; the stored string is what
            // settingsHelper.toCharCodes returns for it.
            String encryptedInfo = settingsHelper.toCharCodes(rawInfo);

            SharedPreferences.Editor editor = prefs.edit();
            editor.putString("purchaseInfo", encryptedInfo);
            // onCreate reads enahashEnrich as hasPaid, so from now on the buy button is hidden and
            // no billing client is built.
            editor.putBoolean("enahashEnrich", true);
            editor.apply();
            PushMessagingService.fetchToken(baseContext);

            if (analytics != null) {
                analytics.logAction(
                    "Subscription",
                    "Result",
                    "Success"
                );
            }

            // onResume reads this flag to show the thanks dialog once, then clears it.
            BibleApplication.personalizedAds = true;

            // A new instance of this same activity starts and the current one finishes, so the
            // screen is rebuilt from the updated preferences.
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

    /**
     * Click handler set in onProductDetailsLoaded. Offline it does nothing; online it stores
     * removeAds as 2 (onCreate stores 1) before opening the purchase flow.
     */
    private void onRemoveAdsClicked(ProductDetails details, View view) {
        if (!appHelper.isNetworkAvailable(baseContext)) return;

        prefsEditor.putInt("removeAds", 2).apply();
        launchBillingFlow(details);
    }

    /**
     * Details callback. Only the entry whose id matches productId is used; if it has no
     * subscription offers, the loop stops before the button gets a handler. Otherwise each
     * non-empty formatted price among the first offer's pricing phases is posted to priceView in
     * order. For example, phases "$0.99" then "$1.99" leave "$1.99" shown. The buy button is then
     * wired to these details.
     */
    private void onProductDetailsLoaded(
        com.android.billingclient.api.BillingResult result,
        QueryProductDetailsResult detailsList
    ) {
        for (Object obj : detailsList.getProductDetailsList()) {
            ProductDetails details = (ProductDetails) obj;
            if (!details.getProductId().equals(productId)) continue;

            List offers = details.getSubscriptionOfferDetails();
            if (offers == null || offers.isEmpty()) {
                break;
            }
            if (details.getSubscriptionOfferDetails().get(0) != null) {
                List pricingPhases = ((ProductDetails.SubscriptionOfferDetails) details.getSubscriptionOfferDetails().get(0)).getPricingPhases().getPricingPhaseList();
                for (Object phaseObj : pricingPhases) {
                    ProductDetails.PricingPhase phase =
                        (ProductDetails.PricingPhase) phaseObj;
                    String price = phase.getFormattedPrice();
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

    /**
     * Ends the shared connection and nulls the static field so all code here sees no client; a
     * second call does nothing.
     */
    private void endBillingConnection() {
        if (BibleApplication.billingClient != null) {
            BibleApplication.billingClient.endConnection();
            BibleApplication.billingClient = null;
        }
    }

    /**
     * Does nothing without a client. Otherwise it puts up a full-screen overlay with a centered,
     * indeterminate 120×120 spinner, then launches the purchase for the first subscription offer.
     * The overlay is removed by onPurchasesUpdated on error or by onDestroy.
     */
    private void launchBillingFlow(
        ProductDetails productDetails
    ) {
        if (BibleApplication.billingClient != null) {
            ViewGroup rootView = findViewById(
                android.R.id.content
            );

            // Removing the previous overlay first stops repeated clicks from stacking overlays on
            // the content root.
            hideLoadingOverlay();

            loadingOverlay = new RelativeLayout(baseContext);
            loadingOverlay.setBackgroundColor(
                ContextCompat.getColor(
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

            // Both attachments are skipped once the activity field is unset, finishing or
            // destroyed.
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

            // Without an offer there is no offer token for the flow, so nothing is launched.
            if (
                productDetails.getSubscriptionOfferDetails() == null ||
                productDetails.getSubscriptionOfferDetails().isEmpty()
            ) {
                return;
            }

            // Uses only the first offer's token, the same offer whose pricing phases
            // onProductDetailsLoaded showed.
            ImmutableList productDetailsParamsList =
                ImmutableList.of(
                    com.android.billingclient.api.BillingFlowParams.ProductDetailsParams
                        .newBuilder()
                        .setProductDetails(productDetails)
                        .setOfferToken(
                            ((ProductDetails.SubscriptionOfferDetails) productDetails.getSubscriptionOfferDetails().get(0)).getOfferToken()
                        )
                        .build()
                );

            com.android.billingclient.api.BillingFlowParams billingFlowParams =
                com.android.billingclient.api.BillingFlowParams.newBuilder()
                    .setProductDetailsParamsList(productDetailsParamsList)
                    .build();

            BibleApplication.billingClient.launchBillingFlow(
                activity,
                billingFlowParams
            );
        }
    }

    /**
     * Ignores null. Sends an acknowledgement for the purchase token and passes the response to
     * onConsumeFinished. It is reached from onRecoveredPurchaseConsumed and
     * restorePendingPurchases and calls the shared client without a null check, so the client must
     * still exist.
     */
    private void consumePurchase(Purchase purchase) {
        if (purchase == null) return;

        AcknowledgePurchaseParams consumeParams =
            AcknowledgePurchaseParams.newBuilder()
                .setPurchaseToken(purchase.getPurchaseToken())
                .build();

        BibleApplication.billingClient.acknowledgePurchase(
            consumeParams,
            (
                result
            ) -> onConsumeFinished(
                purchase,
                result
            )
        );
    }

    /**
     * Asks for the details of the single configured product as a subscription ("subs"); the answer
     * goes to onProductDetailsLoaded. Does nothing without a client.
     */
    private void queryProductDetails() {
        if (BibleApplication.billingClient != null) {
            ImmutableList products =
                ImmutableList.of(
                    com.android.billingclient.api.QueryProductDetailsParams.Product
                        .newBuilder()
                        .setProductId(productId)
                        .setProductType(
                            "subs"
                        )
                        .build()
                );
            com.android.billingclient.api.QueryProductDetailsParams queryParams =
                com.android.billingclient.api.QueryProductDetailsParams.newBuilder()
                    .setProductList(products)
                    .build();

            BibleApplication.billingClient.queryProductDetailsAsync(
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
        // An attempt runs only if a client exists, setup has not yet succeeded and attempts
        // remain.
        if (
            BibleApplication.billingClient != null &&
            !subscriptionsQueried &&
            retryCount <= 10
        ) {
            retryCount++;
            BibleApplication.billingClient.startConnection(
                new BillingClientStateListener() {
                    @Override
                    public void onBillingSetupFinished(
                        com.android.billingclient.api.BillingResult result
                    ) {
                        // Code 0 is OK: the buy button is enabled on the UI thread, the flag is
                        // set so no further attempts run, and product details are requested.
                        if (
                            result.getResponseCode() == 0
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
                            // A failed setup and a lost connection both schedule another attempt
                            // one second later on the main looper; the guard above ends the chain
                            // after the tenth attempt.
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
                    public void onBillingServiceDisconnected() {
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

    /**
     * Builds an untitled dialog from the thanks layout. Its OK button closes the dialog and
     * restarts the whole app process through ProcessPhoenix. The dialog is shown only while the
     * activity field is set and not finishing.
     */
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
                        ProcessPhoenix.triggerRebirth(BibleApplication.getAppContext());
                    }
                }
            );
        }

        dialog.setContentView(scrollView);
        // Not cancelable, so back and outside taps do not close it; the OK button is the only way
        // out.
        dialog.setCancelable(false);

        if (
            activity != null &&
            !activity.isFinishing()
        ) {
            dialog.show();
        }
    }

    /**
     * Acknowledges only purchases in state 1 (PURCHASED) that are not yet acknowledged, and skips
     * pending or already acknowledged ones; the response goes to onRecoveredPurchaseConsumed.
     */
    private void consumeUnacknowledged(Purchase purchase) {
        if (purchase.getPurchaseState() == 1 && !purchase.isAcknowledged()) {
            BibleApplication.billingClient.acknowledgePurchase(
                AcknowledgePurchaseParams
                    .newBuilder()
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

    /**
     * Detaches the overlay and clears the field; an overlay that exists but was never attached is
     * left as it is.
     */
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

    /**
     * Builds the screen and decides whether buying is possible. The client is created and
     * connected only when the paid flag is false, canbuy is not 0 (default 1), the product id is
     * not empty and the network is up. If any of the first three fails, the buy button is disabled
     * and hidden. With no network, no client is created and the button is left as the layout
     * defines it.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The base onCreate may already have finished the activity, and nothing below should run
        // in that case.
        if (isFinishing()) {
            return;
        }

        // The window draws edge to edge, so the two insets listeners below must add the system bar
        // padding themselves.
        WindowCompat.setDecorFitsSystemWindows(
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
        // Placeholder price, shown until onProductDetailsLoaded posts the real one.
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
        setSupportActionBar(toolbar);
        androidx.appcompat.app.ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            titleView = findViewById(
                Ids.toolbar_title
            );
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setDisplayShowHomeEnabled(true);
            actionBar.setDisplayShowTitleEnabled(false);
        }
        if (titleView != null) {
            titleView.setText(baseContext
                .getResources()
                .getString(Strings.subscription_title));
        }
        // launchBillingFlow and showThanksDialog check this field before touching the window.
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
            ViewCompat.setOnApplyWindowInsetsListener(
                coordinator,
                (v, insets) -> {
                    Insets bars = insets.getInsets(
                        WindowInsetsCompat.Type.systemBars()
                    );
                    Insets cutout = insets.getInsets(
                        WindowInsetsCompat.Type.displayCutout()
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
            ViewCompat.setOnApplyWindowInsetsListener(
                appBar,
                (v, insets) -> {
                    Insets systemBars = insets.getInsets(
                        WindowInsetsCompat.Type.statusBars()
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

        accountId = appHelper.getOrCreateUserId(
            baseContext
        );
        prefsEditor = prefs.edit();
        // Reset to 1 on every create; the buy click sets it to 2.
        prefsEditor.putInt("removeAds", 1).apply();
        if (
            !hasPaid &&
            canBuy &&
            !productId.isEmpty()
        ) {
            if (appHelper.isNetworkAvailable(baseContext)) {
                settingsHelper.installProviderAsync(baseContext);
                // Stored in the static BibleApplication field that every billing method here
                // reads; its listener sends purchase updates to onPurchasesUpdated.
                BibleApplication.billingClient =
                    com.android.billingclient.api.BillingClient
                        .newBuilder(
                            BibleApplication.getAppContext()
                        )
                        .enablePendingPurchases(
                            com.android.billingclient.api.PendingPurchasesParams
                                .newBuilder()
                                .enablePrepaidPlans()
                                .enableOneTimeProducts()
                                .build()
                        )
                        .setListener(
                            (
                                res,
                                p
                            ) -> onPurchasesUpdated(
                                res,
                                p
                            )
                        )
                        .build();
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
                            appHelper.isNetworkAvailable(baseContext)
                        ) {
                            // Opens the Play Store subscription management page for this product
                            // and package; does nothing offline.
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
        // Back goes through finishSafely, and onOptionsItemSelected sends the toolbar home button
        // to this same callback.
        androidx.activity.OnBackPressedCallback backCallback =
            new androidx.activity.OnBackPressedCallback(true) {
                @Override
                public void handleOnBackPressed() {
                    settingsHelper.finishSafely(SubscriptionActivity.this);
                }
            };
        getOnBackPressedDispatcher().addCallback(
            this,
            backCallback
        );
    }

    /**
     * Removes the overlay and ends and clears the shared billing client before the base teardown
     * runs.
     */
    @Override
    public void onDestroy() {
        hideLoadingOverlay();
        endBillingConnection();
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            getOnBackPressedDispatcher().onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    /**
     * On each resume with network and a live client, it checks subscriptions for purchases still
     * unacknowledged and shows the thanks dialog once if a purchase just completed. The sfygIqpjn
     * preference is set to an empty string on every resume, with or without network.
     */
    @Override
    public void onResume() {
        super.onResume();
        boolean billingAllowed = appHelper.isNetworkAvailable(baseContext);
        if (
            billingAllowed &&
            BibleApplication.billingClient != null
        ) {
            BibleApplication.billingClient.queryPurchasesAsync(
                QueryPurchasesParams
                    .newBuilder()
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

        // Each time focus returns, the status bar is set to its non-light appearance, which gives
        // light icons; any exception from the controller is ignored.
        if (hasFocus) {
            WindowInsetsControllerCompat controller = new WindowInsetsControllerCompat(
                getWindow(),
                getWindow().getDecorView()
            );

            try {
                controller.setAppearanceLightStatusBars(false);
            } catch (Exception ignored) {}
        }
    }
}
