/*
 * Stand-in for the module's modified Google Play billing client: tells how a connection to the billing service ended.
 */
package com.yy.mobile.framework.revenue.gppay.billingclient.api;

public interface BillingClientStateListener {
    void onBillingSetupFinished(int responseCode);

    void onBillingServiceDisconnected();
}
