/*
 * Callbacks for the outcome of connecting to the billing client.
 */
package com.yy.mobile.framework.revenue.gppay.diy;

public interface IBillingClientConnectCallback {
    void onSetupFinished(int responseCode);

    void onDisconnected();

    void onTimeOut();
}
