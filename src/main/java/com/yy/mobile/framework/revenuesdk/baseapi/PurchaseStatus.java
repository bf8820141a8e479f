/*
 * States passed to onPayStatus; PAY_FAIL is the only one.
 */
package com.yy.mobile.framework.revenuesdk.baseapi;

public enum PurchaseStatus {
    PAY_FAIL
}
