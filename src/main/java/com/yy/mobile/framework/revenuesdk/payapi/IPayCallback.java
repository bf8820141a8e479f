/*
 * Adds start and status notices to a request's result callback; onPayStatus passes a status with
 * the request's details.
 */
package com.yy.mobile.framework.revenuesdk.payapi;

import com.yy.mobile.framework.revenuesdk.baseapi.IResult;
import com.yy.mobile.framework.revenuesdk.baseapi.PayCallBackBean;
import com.yy.mobile.framework.revenuesdk.baseapi.PurchaseStatus;

public interface IPayCallback<T> extends IResult<T> {
    void onPayStart();

    void onPayStatus(PurchaseStatus status, PayCallBackBean bean);
}
