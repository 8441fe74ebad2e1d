// Stand-in for Play Billing (com.android.billingclient:billing), which isn't served here; holds only the members the app calls.
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

/**
 * Connects at once and offers every product asked for, at one price, as a subscription with one
 * offer. The store holds no purchase, so a purchase flow ends cancelled by the user, unless a test
 * has recorded a purchase with {@link #recordPurchaseForTest}. Answers come on the main looper; a call
 * made before the connection is set up, or after it ended, answers SERVICE_DISCONNECTED.
 */
public class BillingClient {
    private static final int OK = 0;
    private static final int USER_CANCELED = 1;
    private static final int ITEM_ALREADY_OWNED = 7;
    private static final int ITEM_NOT_OWNED = 8;
    private static final int SERVICE_DISCONNECTED = -1;
    private static final String PRICE = "US$1.99";

    private static final List<Purchase> storePurchases = new ArrayList<>();

    private final PurchasesUpdatedListener purchasesListener;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private boolean ready;

    private BillingClient(PurchasesUpdatedListener purchasesListener) {
        this.purchasesListener = purchasesListener;
    }

    public static Builder newBuilder(Context context) {
        return new Builder();
    }

    /** For tests only: the store now holds an unacknowledged purchase of this product. */
    public static synchronized void recordPurchaseForTest(String productId) {
        storePurchases.add(new Purchase(productId, "token-" + productId + "-" + storePurchases.size(), System.currentTimeMillis()));
    }

    /** For tests only: the store holds no purchase again. */
    public static synchronized void clearPurchasesForTest() {
        storePurchases.clear();
    }

    private static synchronized Purchase findPurchase(String productId, String purchaseToken) {
        for (Purchase purchase : storePurchases) {
            if (purchase.getProducts().get(0).equals(productId) || purchase.getPurchaseToken().equals(purchaseToken)) {
                return purchase;
            }
        }
        return null;
    }

    private static synchronized List<Purchase> copyPurchases() {
        return new ArrayList<>(storePurchases);
    }

    public boolean isReady() {
        return ready;
    }

    /**
     * This stub always reports OK on the next main-looper turn and never calls
     * onBillingServiceDisconnected, whereas Play Billing's connection can fail.
     */
    public void startConnection(BillingClientStateListener listener) {
        handler.post(() -> {
            ready = true;
            listener.onBillingSetupFinished(new BillingResult(OK));
        });
    }

    public void endConnection() {
        ready = false;
    }

    public void queryProductDetailsAsync(QueryProductDetailsParams params, ProductDetailsResponseListener listener) {
        handler.post(() -> {
            if (!ready) {
                listener.onProductDetailsResponse(new BillingResult(SERVICE_DISCONNECTED), new QueryProductDetailsResult(new ArrayList<>()));
                return;
            }
            List<ProductDetails> details = new ArrayList<>();
            for (QueryProductDetailsParams.Product product : params.productList) {
                details.add(new ProductDetails(product.productId, "offer-" + product.productId, PRICE));
            }
            listener.onProductDetailsResponse(new BillingResult(OK), new QueryProductDetailsResult(details));
        });
    }

    /**
     * Play Billing shows its purchase screen; this stub settles at once from the recorded
     * purchases: none gives USER_CANCELED, an acknowledged one ITEM_ALREADY_OWNED, otherwise OK
     * with that purchase.
     */
    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        if (!ready) {
            return new BillingResult(SERVICE_DISCONNECTED);
        }
        String productId = params.productDetailsParamsList.get(0).productDetails.getProductId();
        handler.post(() -> {
            Purchase purchase = findPurchase(productId, null);
            if (purchase == null) {
                purchasesListener.onPurchasesUpdated(new BillingResult(USER_CANCELED), null);
            } else if (purchase.isAcknowledged()) {
                purchasesListener.onPurchasesUpdated(new BillingResult(ITEM_ALREADY_OWNED), null);
            } else {
                List<Purchase> bought = new ArrayList<>();
                bought.add(purchase);
                purchasesListener.onPurchasesUpdated(new BillingResult(OK), bought);
            }
        });
        return new BillingResult(OK);
    }

    public void acknowledgePurchase(AcknowledgePurchaseParams params, AcknowledgePurchaseResponseListener listener) {
        if (!ready) {
            handler.post(() -> listener.onAcknowledgePurchaseResponse(new BillingResult(SERVICE_DISCONNECTED)));
            return;
        }
        handler.post(() -> {
            Purchase purchase = findPurchase("", params.purchaseToken);
            if (purchase == null) {
                listener.onAcknowledgePurchaseResponse(new BillingResult(ITEM_NOT_OWNED));
                return;
            }
            purchase.setAcknowledged();
            listener.onAcknowledgePurchaseResponse(new BillingResult(OK));
        });
    }

    public void queryPurchasesAsync(QueryPurchasesParams params, PurchasesResponseListener listener) {
        if (!ready) {
            handler.post(() -> listener.onQueryPurchasesResponse(new BillingResult(SERVICE_DISCONNECTED), new ArrayList<>()));
            return;
        }
        handler.post(() -> listener.onQueryPurchasesResponse(new BillingResult(OK),
                "subs".equals(params.productType) ? copyPurchases() : new ArrayList<>()));
    }

    public static final class Builder {
        private PurchasesUpdatedListener listener;

        private Builder() {
        }

        public Builder enablePendingPurchases(PendingPurchasesParams params) {
            return this;
        }

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        /**
         * Play Billing's build throws without a purchases listener or with pending purchases not
         * enabled; this stub checks neither and ignores the context.
         */
        public BillingClient build() {
            return new BillingClient(listener);
        }
    }
}
