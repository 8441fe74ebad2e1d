// Stand-in for Play Billing (com.android.billingclient:billing), which isn't served here; holds only the members the app calls.
package com.android.billingclient.api;

public interface AcknowledgePurchaseResponseListener {
    void onAcknowledgePurchaseResponse(BillingResult billingResult);
}
