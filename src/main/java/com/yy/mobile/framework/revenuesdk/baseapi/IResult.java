/*
 * Reports the end of one request: a result, or a failure code.
 */
package com.yy.mobile.framework.revenuesdk.baseapi;

public interface IResult<T> {
    void onSuccess(T result, PayCallBackBean bean);

    void onFail(int code, String failReason, PayCallBackBean bean);
}
