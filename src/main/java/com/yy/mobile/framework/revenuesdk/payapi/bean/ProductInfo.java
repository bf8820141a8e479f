/*
 * Names the product to pay for by its productId.
 */
package com.yy.mobile.framework.revenuesdk.payapi.bean;

public class ProductInfo {
    public String productId;
}
