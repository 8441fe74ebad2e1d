// Stand-in for Play Billing (com.android.billingclient:billing), which isn't served here; holds only the members the app calls.
package com.android.billingclient.api;

import java.util.Collections;
import java.util.List;

/** A purchase the store holds for this user. */
public final class Purchase {
    private final String productId;
    private final String purchaseToken;
    private final long purchaseTime;
    private boolean acknowledged;

    Purchase(String productId, String purchaseToken, long purchaseTime) {
        this.productId = productId;
        this.purchaseToken = purchaseToken;
        this.purchaseTime = purchaseTime;
    }

    /** 1 = PURCHASED. */
    public int getPurchaseState() {
        // Always PURCHASED; Play Billing can also report PENDING.
        return 1;
    }

    public boolean isAcknowledged() {
        return acknowledged;
    }

    void setAcknowledged() {
        acknowledged = true;
    }

    public List<String> getProducts() {
        return Collections.singletonList(productId);
    }

    public String getPurchaseToken() {
        return purchaseToken;
    }

    public long getPurchaseTime() {
        return purchaseTime;
    }

    public String getOrderId() {
        return "GPA.test-" + purchaseToken;
    }

    public String getOriginalJson() {
        return "{\"productId\":\"" + productId + "\",\"purchaseToken\":\"" + purchaseToken
                + "\",\"purchaseTime\":" + purchaseTime + ",\"purchaseState\":0,\"acknowledged\":" + acknowledged + "}";
    }

    /**
     * Always true here; Play Billing reports whether the subscription still renews.
     */
    public boolean isAutoRenewing() {
        return true;
    }
}
