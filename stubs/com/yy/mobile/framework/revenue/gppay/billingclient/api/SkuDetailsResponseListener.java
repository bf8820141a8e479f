/*
 * Stand-in for the module's modified Google Play billing client: answers querySkuDetailsAsync.
 */
package com.yy.mobile.framework.revenue.gppay.billingclient.api;

import java.util.List;

public interface SkuDetailsResponseListener {
    void onSkuDetailsResponse(int responseCode, List<SkuDetails> skuDetailsList);
}
