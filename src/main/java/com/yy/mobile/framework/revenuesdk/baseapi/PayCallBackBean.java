/*
 * Carries one request's identifiers, times, payload and purchase data to callbacks beside the
 * outcome; every field is public and mutable, so a receiver reads or changes them directly.
 */
package com.yy.mobile.framework.revenuesdk.baseapi;

/**
 * What a pay method tells the SDK about one request when it reports a result.
 */
public class PayCallBackBean {
    public String orderId;
    public String productId;
    public String chOrderId;
    public long requestTime;
    /**
     * responseTime is text while requestTime is a long; the constructor stores each as given
     * without converting.
     */
    public String responseTime;
    public String payload;
    public String purchaseData;
    public String purchaseSign;
    public PurchaseStatus status;

    public PayCallBackBean(String orderId, String productId, String chOrderId, long requestTime, String responseTime,
                           String payload, String purchaseData, String purchaseSign, PurchaseStatus status) {
        this.orderId = orderId;
        this.productId = productId;
        this.chOrderId = chOrderId;
        this.requestTime = requestTime;
        this.responseTime = responseTime;
        this.payload = payload;
        this.purchaseData = purchaseData;
        this.purchaseSign = purchaseSign;
        this.status = status;
    }
}
