/*
 * Stand-in for the module's modified Google Play billing client: receives the answers of a purchase flow
 * (300 while the purchase dialog is up).
 */
package com.yy.mobile.framework.revenue.gppay.billingclient.api;

import java.util.List;

public interface PurchasesUpdatedListener {
    void onPurchasesUpdated(int responseCode, List<Purchase> purchases);
}
