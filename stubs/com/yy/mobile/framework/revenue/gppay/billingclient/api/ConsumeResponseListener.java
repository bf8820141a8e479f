/*
 * Stand-in for the module's modified Google Play billing client: answers consumeAsync.
 */
package com.yy.mobile.framework.revenue.gppay.billingclient.api;

public interface ConsumeResponseListener {
    void onConsumeResponse(int responseCode, String purchaseToken);
}
