/*
 * Stand-in for the module's modified Google Play billing client: answers queryPurchaseHistoryAsync.
 */
package com.yy.mobile.framework.revenue.gppay.billingclient.api;

import java.util.List;

public interface PurchaseHistoryResponseListener {
    void onPurchaseHistoryResponse(int responseCode, List<Purchase> purchasesList);
}
