/*
 * Plain holder for a product's store details; prices come as display text and as amounts in
 * micros, e.g. 990000 for $0.99.
 */
package com.yy.mobile.framework.revenuesdk.payapi.bean;

public class SkuDetailInfo {
    public String description;
    public String freeTrialPeriod;
    public String introductoryPrice;
    public long introductoryPriceAmountMicros;
    public int introductoryPriceCycles;
    public String price;
    public long priceAmountMicros;
    public String priceCurrencyCode;
    public String sku;
    public String subscriptionPeriod;
    public String title;
    public String type;
    public boolean isRewarded;
}
