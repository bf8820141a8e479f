/*
 * Pairs purchase data with its signature, both stored as given.
 */
package com.yy.mobile.framework.revenuesdk.payapi.bean;

public class PurchaseInfo {
    public String data;
    public String signature;

    public PurchaseInfo(String data, String signature) {
        this.data = data;
        this.signature = signature;
    }
}
