/*
 * Connects a billing client to the pay-method interface used by the rest of the SDK. Each public
 * request checks whether the shared client is ready. If it isn't, the request opens a connection
 * guarded by a 60-second timeout, then runs the matching internal step: purchase, subscription,
 * upgrade, history query, sku detail query or consumption. Connection failures become onFail calls
 * with status codes, and requestPay also sends a PAY_FAIL bean through onPayStatus. Purchase flows
 * report back through onPurchasesUpdated, which forwards the result to the last stored payCallback
 * and traces it. That method and appHasReturnToForegroud share isPayStatus and a posted fallback
 * task.
 */
package com.yy.mobile.framework.revenue.gppay;

import android.app.Activity;
import android.app.Application;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.yy.mobile.framework.revenue.gppay.billingclient.api.BillingClient;
import com.yy.mobile.framework.revenue.gppay.billingclient.api.BillingClientStateListener;
import com.yy.mobile.framework.revenue.gppay.billingclient.api.BillingFlowParams;
import com.yy.mobile.framework.revenue.gppay.billingclient.api.Purchase;
import com.yy.mobile.framework.revenue.gppay.billingclient.api.PurchasesUpdatedListener;
import com.yy.mobile.framework.revenue.gppay.billingclient.api.SkuDetails;
import com.yy.mobile.framework.revenue.gppay.billingclient.api.SkuDetailsParams;
import com.yy.mobile.framework.revenue.gppay.diy.IBillingClientConnectCallback;
import com.yy.mobile.framework.revenuesdk.baseapi.IResult;
import com.yy.mobile.framework.revenuesdk.baseapi.PayCallBackBean;
import com.yy.mobile.framework.revenuesdk.baseapi.PurchaseStatus;
import com.yy.mobile.framework.revenuesdk.baseapi.log.RLog;
import com.yy.mobile.framework.revenuesdk.baseapi.reporter.trace.TraceInfo;
import com.yy.mobile.framework.revenuesdk.baseapi.reporter.trace.TraceReport;
import com.yy.mobile.framework.revenuesdk.baseapi.utils.MD5Utils;
import com.yy.mobile.framework.revenuesdk.baseapi.utils.Singleton;
import com.yy.mobile.framework.revenuesdk.baseapi.utils.ThreadPool;
import com.yy.mobile.framework.revenuesdk.payapi.IPayCallback;
import com.yy.mobile.framework.revenuesdk.payapi.bean.ProductInfo;
import com.yy.mobile.framework.revenuesdk.payapi.bean.PurchaseInfo;
import com.yy.mobile.framework.revenuesdk.payapi.bean.SkuDetailInfo;
import com.yy.mobile.framework.revenuesdk.payapi.payservice.DefaultPayMethod;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Registered as the client's PurchasesUpdatedListener in create() below, so the result of every
 * launched flow arrives in onPurchasesUpdated on this object.
 */
public class PayMethodImpl extends DefaultPayMethod implements PurchasesUpdatedListener {

    private static final String TAG = "PayMethodImpl";
    /**
     * Set only by the in-progress code 300 and cleared by every final code and by the foreground
     * fallback, so it is true exactly while a purchase is waiting for its final result.
     */
    private boolean isPayStatus = false;
    /**
     * The fallback that appHasReturnToForegroud posted last. A final code or a newer return to the
     * foreground removes it.
     */
    private Runnable foregroundTimeoutTask;
    /**
     * Read by the billing client's create(). The entry points that receive an Activity set it
     * before isReady() first touches the client.
     */
    private Application application;
    /**
     * Callback of the latest requestPay, requestSubscription or updateSubscription. Each call
     * replaces it, so onPurchasesUpdated and the foreground fallback report to the most recent
     * request only.
     */
    private IPayCallback<PurchaseInfo> payCallback;
    /**
     * Start time of the latest requestPay, copied into the PayCallBackBean that is sent when the
     * connection fails.
     */
    private long requestTime;
    /**
     * 60 000 ms. GpConnectTaskInfo posts onTimeOut after this delay unless a listener answer
     * releases it first.
     */
    private static final long CONNECT_TIME_OUT = 60*1000; //连接gpservice的兜底超时
    /**
     * 15 000 ms delay before the foreground fallback reports PAY_DIALOG_EXIT_WITHOUT_CALLBACK.
     */
    private static final long FOREGROUND_TIME_OUT = 15*1000; //返回页面
    private long responeTime;
    /**
     * Supplies the shared billing client. create() builds it from the application field with this
     * object as listener, so purchase updates from every flow come back here.
     */
    private Singleton<BillingClient> billingClient = new Singleton<BillingClient>() {
        @Override
        protected BillingClient create() {
            return BillingClient.newBuilder(application).setListener(PayMethodImpl.this).build();
        }
    };

    /**
     * 支付结果通知-回调
     * 300 表示支付进行中，0 表示支付成功，其余返回码按失败处理，并上报支付结果
     */

    @Override
    public void onPurchasesUpdated(int responseCode, @Nullable List<Purchase> purchases) {
        // Without a stored callback the whole update is dropped, including the trace and the
        // removal of a posted fallback.
        if (payCallback==null) return;
        // Outcome marker: -1 while in progress, 0 for success, 1 for failure. It chooses the
        // "Success" or "Fail" string in the trace below.
        int result = -1;
        RLog.info(TAG, "onPurchasesUpdated responseCode = %d",responseCode);
        // Example: a 300 update calls onPayStart and sets isPayStatus, leaving result at -1, so
        // nothing is traced and any posted fallback stays pending.
        if(responseCode == 300){
            //支付过度阶段
            payCallback.onPayStart();
            isPayStatus = true;
        }else if (responseCode == GPInAppBillingStatus.OK.getCode()) {
            isPayStatus = false;
            // Only the first purchase is forwarded. An OK code with a null or empty list is
            // reported as an UNKNOWN failure, with result 1.
            if(purchases!=null && purchases.size()>0){
                PurchaseInfo purchaseInfo = new PurchaseInfo(purchases.get(0).getOriginalJson(),purchases.get(0).getSignature());
                RLog.info(TAG, String.format(Locale.ENGLISH,"onPurchasesUpdate -- PurchaseInfo：data =%s , sign =%s",purchaseInfo.data,purchaseInfo.signature));
                payCallback.onSuccess(purchaseInfo,null);
                result = 0;
            }else{
                payCallback.onFail(GPInAppBillingStatus.UNKNOWN.getCode(),GPInAppBillingStatus.UNKNOWN.getMessage(),null);
                result = 1;

            }
        }else{
            isPayStatus = false;
            // Every other code is mapped through valueOf to its status code and message. This
            // includes the feature-check codes passed in by requestPaySubscription and
            // requestUpdateSubscription.
            GPInAppBillingStatus status = GPInAppBillingStatus.valueOf(responseCode);
            payCallback.onFail(status.getCode(),status.getMessage(),null);
            result = 1;
        }
        // result stays -1 only for the in-progress code 300. Only a final success or failure is
        // traced, once per update, and it removes a posted foreground fallback.
        if (result != -1) {
            ThreadPool.getDefault().mainThreadIO().removeCallback(foregroundTimeoutTask);
            try {
                // The trace entry is taken from the report cache under this key. Its completion
                // time is now minus its app time: with apptime 1000 and now 4000 it records 3000.
                TraceInfo traceInfo = TraceReport.getInstance().getCacheInfo("TRACE_FOR_PAY_PAGE");
                traceInfo.setCompletetime(System.currentTimeMillis() - traceInfo.getApptime());
                traceInfo.setResult(result == 0 ? "Success" : "Fail");
                traceInfo.setReturncode(String.valueOf(responseCode));
                TraceReport.getInstance().doReport(traceInfo);
            } catch (Exception e) {
                RLog.error(TAG, "TraceReport onPurchasesUpdated error.", e);
                e.printStackTrace();
            }
        }
    }

    //正在等待支付回调时回到前台，15s后回调支付弹窗退出无回调的失败
    public void appHasReturnToForegroud() {
        RLog.info(TAG, "appHasReturnToForegroud isPayStatus = "+isPayStatus);
        // The fallback is armed only while a code 300 update is the latest state. A final code or
        // the fallback itself clears isPayStatus, so later returns to the foreground post nothing.
        if (isPayStatus){
            // The callback check sits inside the branch, so a null callback leaves isPayStatus set
            // and posts nothing.
            if (payCallback==null) return;
            // When it runs, it clears isPayStatus and reports PAY_DIALOG_EXIT_WITHOUT_CALLBACK to
            // the callback stored at that moment, which may differ from the one stored when it was
            // posted.
            Runnable timeoutTask = new Runnable() {
                @Override
                public void run() {
                    isPayStatus = false;
                    RLog.info(TAG, "appHasReturnToForegroud onFail = %d"+GPInAppBillingStatus.PAY_DIALOG_EXIT_WITHOUT_CALLBACK.getCode());
                    payCallback.onFail(GPInAppBillingStatus.PAY_DIALOG_EXIT_WITHOUT_CALLBACK.getCode(),GPInAppBillingStatus.PAY_DIALOG_EXIT_WITHOUT_CALLBACK.getMessage(),null);
                }
            };
            // Removing the earlier task first keeps at most one fallback pending. Two returns 5 s
            // apart therefore give one failure, 15 s after the second return.
            ThreadPool.getDefault().mainThreadIO().removeCallback(foregroundTimeoutTask);
            // Kept in the field so a final onPurchasesUpdated, or a later return to the
            // foreground, can remove it.
            foregroundTimeoutTask = timeoutTask;
            ThreadPool.getDefault().mainThreadIO().postDelay(timeoutTask, FOREGROUND_TIME_OUT);
        }
    }

    /**
     * Queries unconsumed "inapp" purchases, connecting first when needed. The answer always
     * arrives through iResult, and the method returns true whether or not the query succeeds.
     */
    public boolean hasHangPayJobs(@org.jetbrains.annotations.Nullable Activity act, @org.jetbrains.annotations.Nullable IResult<List<PurchaseInfo>> iResult) {
        RLog.info(TAG,"---hasHangPayJobs---");
        application = act.getApplication();
        if (!isReady()) {
            startConnection(new IBillingClientConnectCallback() {
                @Override
                public void onSetupFinished(int responseCode) {
                    // Only BILLING_UNAVAILABLE stops here. Any other setup code goes on to
                    // queryPurchases, which then reports its own code.
                    if (responseCode ==  GPInAppBillingStatus.BILLING_UNAVAILABLE.getCode()){
                        iResult.onFail(responseCode, GPInAppBillingStatus.BILLING_UNAVAILABLE.getMessage(),null);
                    } else {
                        hasHangJobInternal("inapp",iResult);
                    }
                }

                @Override
                public void onDisconnected() {
                    // A disconnect or the 60-second timeout ends the request with the matching
                    // status; no query is attempted.
                    iResult.onFail(GPInAppBillingStatus.SERVICE_DISCONNECTED.getCode(), GPInAppBillingStatus.SERVICE_DISCONNECTED.getMessage(),null);
                }

                @Override
                public void onTimeOut() {
                    iResult.onFail(GPInAppBillingStatus.SERVICE_TIMEOUT.getCode(), GPInAppBillingStatus.SERVICE_TIMEOUT.getMessage(),null);
                }       
            });
        } else {
            hasHangJobInternal("inapp", iResult);
        }

        return true;
    }

    /**
     * Follows the same connect-then-query sequence as hasHangPayJobs, but for "subs" purchases.
     */
    public boolean hasHangSubscribeJobs(@org.jetbrains.annotations.Nullable Activity act, @org.jetbrains.annotations.Nullable IResult<List<PurchaseInfo>> iResult) {
        RLog.info(TAG,"---hasHangSubscribeJobs---");
        application = act.getApplication();
        if (!isReady()) {
            startConnection(new IBillingClientConnectCallback() {
                @Override
                public void onSetupFinished(int responseCode) {
                    // As in hasHangPayJobs, every setup code except BILLING_UNAVAILABLE leads on
                    // to the query.
                    if (responseCode ==  GPInAppBillingStatus.BILLING_UNAVAILABLE.getCode()){
                        iResult.onFail(responseCode, GPInAppBillingStatus.BILLING_UNAVAILABLE.getMessage(),null);
                    } else {
                        hasHangJobInternal("subs",iResult);
                    }
                }

                @Override
                public void onDisconnected() {
                    iResult.onFail(GPInAppBillingStatus.SERVICE_DISCONNECTED.getCode(), GPInAppBillingStatus.SERVICE_DISCONNECTED.getMessage(),null);
                }

                @Override
                public void onTimeOut() {
                    iResult.onFail(GPInAppBillingStatus.SERVICE_TIMEOUT.getCode(), GPInAppBillingStatus.SERVICE_TIMEOUT.getMessage(),null);
                }
            });
        } else {
            hasHangJobInternal("subs", iResult);
        }
        return true;
    }


    /**
     * 按 skuType 查询未消耗的应用内购买或订阅
     *
     * @param act
     * @param skuType "inapp" 或 "subs"，其他类型直接回调失败
     */
    public boolean queryHistoryPurchaseBySkuType(@NonNull Activity act,String skuType, IResult<List<PurchaseInfo>> iResult) {
        // skuType must be non-null because equals is called on it. The result arrives only through
        // iResult, and this method returns false on every path even though both delegates return
        // true.
        if (skuType.equals("inapp")){
            hasHangPayJobs(act,iResult);
        }else if (skuType.equals("subs")){
            hasHangSubscribeJobs(act,iResult);
        }else{
            iResult.onFail(-1,"no support skutype",null);
        }
        return false;
    }

    /**
     * 消耗商品
     *
     * @param purchaseInfo 待消耗的购买凭证
     * @param iResult 前端异步回调
     */
    public boolean doHangJob(@NonNull PurchaseInfo purchaseInfo, IResult<String> iResult) {
        // Consumes one purchase, connecting first if needed, and hands the purchase token to
        // iResult on success. It doesn't set application, so the client may already have to exist
        // from an earlier call.
        if (!isReady()) {
            startConnection(new IBillingClientConnectCallback() {
                @Override
                public void onSetupFinished(int responseCode) {
                    if (responseCode ==  GPInAppBillingStatus.BILLING_UNAVAILABLE.getCode()){
                        iResult.onFail(responseCode, GPInAppBillingStatus.BILLING_UNAVAILABLE.getMessage(),null);
                    } else {
                        doHangJobInternal(purchaseInfo,iResult);
                    }
                }

                @Override
                public void onDisconnected() {
                    iResult.onFail(GPInAppBillingStatus.SERVICE_DISCONNECTED.getCode(), GPInAppBillingStatus.SERVICE_DISCONNECTED.getMessage(),null);
                }

                @Override
                public void onTimeOut() {
                    iResult.onFail(GPInAppBillingStatus.SERVICE_TIMEOUT.getCode(), GPInAppBillingStatus.SERVICE_TIMEOUT.getMessage(),null);
                }          
            });
        } else {
            doHangJobInternal(purchaseInfo, iResult);
        }
        return true;
    }

    /**
     * Checks Play services availability directly, without creating or touching the billing client.
     */
    public boolean isSupported(Activity act) {
        return GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(act) == ConnectionResult.SUCCESS;
    }

    /**
     * 请求GP支付
     *
     * @param act
     * @param productInfo 商品信息
     * @param payload     自定义信息
     * @param callback    支付回调
     */
    public void requestPay(Activity act, long uid, ProductInfo productInfo, String payload, boolean isUseChannelType, IPayCallback<PurchaseInfo> callback) {
        // Only productId is taken from productInfo; the other arguments are passed through
        // unchanged.
        requestPay(act, uid,productInfo.productId, payload, isUseChannelType,callback);
    }

    /**
     * 请求GP支付
     *
     * @param act
     * @param productId 商品id
     * @param payload   自定义信息
     * @param callback  支付回调
     */
    public void requestPay(Activity act, long uid, String productId, String payload,  boolean isUseChannelType, final IPayCallback<PurchaseInfo> callback) {
        // A null callback returns before any state changes, so the previous payCallback and
        // requestTime stay in place.
        if (callback == null)  return;
        requestTime = System.currentTimeMillis();
        // Stored before connecting because the flow's result arrives later in onPurchasesUpdated,
        // which reads this field rather than the parameter.
        payCallback = callback;
        application = act.getApplication();
        RLog.info(TAG, String.format(Locale.ENGLISH,"---requestPay uid = %d,productId = %s, payload = %s ,requestTime = %s ---", uid, productId, payload,requestTime));
        if (!isReady()) {
            startConnection(new IBillingClientConnectCallback() {
                @Override
                public void onSetupFinished(int responseCode) {
                    if (responseCode ==  GPInAppBillingStatus.BILLING_UNAVAILABLE.getCode()){
                        // A connection failure builds a PAY_FAIL bean from this request's product,
                        // payload and time. It reports that bean twice: through onFail and through
                        // onPayStatus.
                        PayCallBackBean payCallBackBean = new PayCallBackBean(null,productId, null,requestTime,null,payload,null,null,PurchaseStatus.PAY_FAIL);
                        callback.onFail(responseCode, GPInAppBillingStatus.BILLING_UNAVAILABLE.getMessage(),payCallBackBean);
                        callback.onPayStatus(PurchaseStatus.PAY_FAIL,payCallBackBean);
                    } else {
                        // The launch code returned by requestPayInternal is discarded, so the
                        // outcome of the flow is known only through onPurchasesUpdated.
                        requestPayInternal(act, productId, payload,uid,isUseChannelType);

                    }
                }

                @Override
                public void onDisconnected() {
                    PayCallBackBean payCallBackBean = new PayCallBackBean(null,productId, null,requestTime,null,payload,null,null,PurchaseStatus.PAY_FAIL);
                    callback.onFail(GPInAppBillingStatus.SERVICE_DISCONNECTED.getCode(), GPInAppBillingStatus.SERVICE_DISCONNECTED.getMessage(),payCallBackBean);
                    callback.onPayStatus(PurchaseStatus.PAY_FAIL,payCallBackBean);

                }

                @Override
                public void onTimeOut() {
                    PayCallBackBean payCallBackBean = new PayCallBackBean(null,productId, null,requestTime,null,payload,null,null,PurchaseStatus.PAY_FAIL);
                    callback.onFail(GPInAppBillingStatus.SERVICE_TIMEOUT.getCode(), GPInAppBillingStatus.SERVICE_TIMEOUT.getMessage(),payCallBackBean);
                    callback.onPayStatus(PurchaseStatus.PAY_FAIL,payCallBackBean);
                }         
            });
        } else {
            requestPayInternal(act, productId, payload,uid,isUseChannelType);
        }

    }

    /**
     *  订阅请求
     * @param act
     * @param uid
     * @param productId
     * @param payload
     * @param callback
     */
    public void requestSubscription(Activity act, long uid, String productId, String payload,  boolean isUseChannelType,final IPayCallback<PurchaseInfo> callback) {
        // Unlike requestPay, this method leaves requestTime unchanged, and its connection failures
        // pass a null bean without calling onPayStatus.
        if (callback == null)  return;
        payCallback = callback;
        application = act.getApplication();
        RLog.info(TAG, String.format(Locale.ENGLISH,"---requestSubscription uid = %d,productId = %s, payload = %s---", uid, productId, payload));
        if (!isReady()) {
            startConnection(new IBillingClientConnectCallback() {
                @Override
                public void onSetupFinished(int responseCode) {
                    if (responseCode ==  GPInAppBillingStatus.BILLING_UNAVAILABLE.getCode()){
                        callback.onFail(responseCode, GPInAppBillingStatus.BILLING_UNAVAILABLE.getMessage(),null);
                    } else {
                        // requestPaySubscription checks the subscriptions feature first. An
                        // unsupported code reaches payCallback as a failure through
                        // onPurchasesUpdated.
                        requestPaySubscription(act, productId, payload,uid,isUseChannelType);

                    }
                }

                @Override
                public void onDisconnected() {
                    callback.onFail(GPInAppBillingStatus.SERVICE_DISCONNECTED.getCode(), GPInAppBillingStatus.SERVICE_DISCONNECTED.getMessage(),null);

                }

                @Override
                public void onTimeOut() {
                    callback.onFail(GPInAppBillingStatus.SERVICE_TIMEOUT.getCode(), GPInAppBillingStatus.SERVICE_TIMEOUT.getMessage(),null);
                }         
            });
        } else {
            requestPaySubscription(act, productId, payload,uid,isUseChannelType);
        }
    }

    /**
     * 升级降级订阅
     * @param act
     * @param uid
     * @param oldproductId
     * @param productId
     * @param prorationMode
     * @param payload
     * @param callback
     */
    public void updateSubscription(Activity act, long uid, String oldproductId,String productId,int prorationMode, String payload,  boolean isUseChannelType,final IPayCallback<PurchaseInfo> callback) {
        // Like requestSubscription, this stores the callback before connecting and reports
        // connection failures with a null bean.
        if (callback == null)  return;
        payCallback = callback;
        application = act.getApplication();
        RLog.info(TAG, String.format(Locale.ENGLISH,"---updateSubscription uid = %d,oldProductId = %s, newProductId = %s,prorationMode = %d,payload = %s---",
                uid, oldproductId,productId,prorationMode, payload));
        if (!isReady()) {
            startConnection(new IBillingClientConnectCallback() {
                @Override
                public void onSetupFinished(int responseCode) {
                    if (responseCode ==  GPInAppBillingStatus.BILLING_UNAVAILABLE.getCode()){
                        callback.onFail(responseCode, GPInAppBillingStatus.BILLING_UNAVAILABLE.getMessage(),null);
                    } else {
                        // The argument order changes here: the new productId comes before
                        // oldproductId in requestUpdateSubscription.
                        requestUpdateSubscription(act, productId,oldproductId, payload,uid,prorationMode,isUseChannelType);

                    }
                }

                @Override
                public void onDisconnected() {
                    callback.onFail(GPInAppBillingStatus.SERVICE_DISCONNECTED.getCode(), GPInAppBillingStatus.SERVICE_DISCONNECTED.getMessage(),null);

                }

                @Override
                public void onTimeOut() {
                    callback.onFail(GPInAppBillingStatus.SERVICE_TIMEOUT.getCode(), GPInAppBillingStatus.SERVICE_TIMEOUT.getMessage(),null);

                }           
            });
        } else {
            requestUpdateSubscription(act, productId, oldproductId, payload,uid,prorationMode,isUseChannelType);
        }

    }

    /**
     * 查询ProductId单个商品
     *
     * @param product
     * @param iResult
     */
    public boolean queryHistoryPurchaseByProductId(String product, IResult<PurchaseInfo> iResult) {
        // Doesn't set application. The answer comes only through iResult, and the method returns
        // true on every path.
        if (!isReady()) {
            startConnection(new IBillingClientConnectCallback() {
                @Override
                public void onSetupFinished(int responseCode) {
                    if (responseCode ==  GPInAppBillingStatus.BILLING_UNAVAILABLE.getCode()){
                        iResult.onFail(responseCode, GPInAppBillingStatus.BILLING_UNAVAILABLE.getMessage(),null);
                    } else {
                        queryHistoryPurchaseByProductIdInternal(product,iResult);
                    }
                }

                @Override
                public void onDisconnected() {
                    iResult.onFail(GPInAppBillingStatus.SERVICE_DISCONNECTED.getCode(), GPInAppBillingStatus.SERVICE_DISCONNECTED.getMessage(),null);

                }

                @Override
                public void onTimeOut() {
                    iResult.onFail(GPInAppBillingStatus.SERVICE_TIMEOUT.getCode(), GPInAppBillingStatus.SERVICE_TIMEOUT.getMessage(),null);

                }           
            });
        } else {
            queryHistoryPurchaseByProductIdInternal(product, iResult);

        }
        return true;
    }

    private void queryHistoryPurchaseByProductIdInternal(String product, IResult<PurchaseInfo> iResult) {
        // Searches the "inapp" history in list order and reports the first purchase whose sku
        // equals product. The return that follows keeps onFail from also being called.
        billingClient.get().queryPurchaseHistoryAsync("inapp", (responseCode, purchasesList) -> {
            if (responseCode == GPInAppBillingStatus.OK.getCode() && purchasesList !=null) {
                for (Purchase purchase:purchasesList) {
                    if (product.equals(purchase.getSku())){
                        iResult.onSuccess(new PurchaseInfo(purchase.getOriginalJson(), purchase.getSignature()),null);
                        return;
                    }
                }
            }
            // Reached for a non-OK code, a null list, or no match. When the code is OK but nothing
            // matches, the failure carries the OK code.
            iResult.onFail(responseCode,"query fail!",null);
        });

    }

    public boolean querySkuDetails(Activity act, List<String> skusList, String skuType, IResult<List<SkuDetailInfo>> iResult) {
        // With no iResult there is nothing to answer, so the method returns before connecting. It
        // returns false on every path.
        if (iResult == null)  return false;
        application = act.getApplication();
        if (!isReady()) {
            startConnection(new IBillingClientConnectCallback() {
                @Override
                public void onSetupFinished(int responseCode) {
                    if (responseCode ==  GPInAppBillingStatus.BILLING_UNAVAILABLE.getCode()){
                        iResult.onFail(responseCode, GPInAppBillingStatus.BILLING_UNAVAILABLE.getMessage(),null);
                    } else {
                        querySkuDetailsInternal(skusList, skuType, iResult);
                    }
                }

                @Override
                public void onDisconnected() {
                    iResult.onFail(GPInAppBillingStatus.SERVICE_DISCONNECTED.getCode(), GPInAppBillingStatus.SERVICE_DISCONNECTED.getMessage(),null);
                }

                @Override
                public void onTimeOut() {
                    iResult.onFail(GPInAppBillingStatus.SERVICE_TIMEOUT.getCode(), GPInAppBillingStatus.SERVICE_TIMEOUT.getMessage(),null);
                }          
            });
        } else {
            querySkuDetailsInternal(skusList, skuType, iResult);
        }

        return false;
    }

    private void querySkuDetailsInternal(List<String> skusList, String skuType, IResult<List<SkuDetailInfo>> iResult) {
        SkuDetailsParams skuDetailsParams = getSkuDetailsParams(skusList, skuType);

        // The list is filled inside the async callback and is handed over only after the loop has
        // finished.
        List<SkuDetailInfo> skuInfoList = new ArrayList<>();
        billingClient.get().querySkuDetailsAsync(skuDetailsParams,
                (responseCode, skuDetailsList) -> {
                    // Null entries are skipped, so the success list can be shorter than skusList.
                    // An OK code with a null list goes to the failure branch.
                    if (responseCode == GPInAppBillingStatus.OK.getCode() && skuDetailsList!=null) {
                        for (SkuDetails skuDetails:skuDetailsList) {
                            if (skuDetails != null){
                                SkuDetailInfo skuDetailInfo = new SkuDetailInfo();
                                skuDetailInfo.description = skuDetails.getDescription();
                                skuDetailInfo.freeTrialPeriod = skuDetails.getFreeTrialPeriod();
                                skuDetailInfo.introductoryPrice = skuDetails.getIntroductoryPrice();
                                skuDetailInfo.introductoryPriceAmountMicros = skuDetails.getIntroductoryPriceAmountMicros();
                                skuDetailInfo.introductoryPriceCycles = skuDetails.getIntroductoryPriceCycles();
                                skuDetailInfo.price = skuDetails.getPrice();
                                skuDetailInfo.priceAmountMicros = skuDetails.getPriceAmountMicros();
                                skuDetailInfo.priceCurrencyCode = skuDetails.getPriceCurrencyCode();
                                skuDetailInfo.sku = skuDetails.getSku();
                                skuDetailInfo.subscriptionPeriod = skuDetails.getSubscriptionPeriod();
                                skuDetailInfo.title = skuDetails.getTitle();
                                skuDetailInfo.type = skuDetails.getType();
                                skuDetailInfo.isRewarded = skuDetails.isRewarded();
                                skuInfoList.add(skuDetailInfo);
                            }
                        }
                        iResult.onSuccess(skuInfoList,null);
                    }else{
                        iResult.onFail(responseCode,"querySkuDetails fail!",null);
                    }
                });
    }

    private SkuDetailsParams getSkuDetailsParams(List<String> skusList, String skuType) {
        return SkuDetailsParams.newBuilder()
                .setSkusList(skusList).setType(skuType).build();
    }

    public boolean isPayingStatus() {
        return isPayStatus;
    }

    /**
     * Returns the launch code from launchBillingFlow; requestPay ignores it.
     */
    private int requestPayInternal(Activity act, String productId, String payload,long uid,boolean isUseChannelType) {
        BillingFlowParams flowParams = getBillingFlowParams(productId, payload,uid,isUseChannelType);
        return billingClient.get().launchBillingFlow(act, flowParams);
    }

    private BillingFlowParams getBillingFlowParams(String productId, String payload, long uid, boolean isUseChannelType) {
        // The uid is sent only as its MD5 hash, and only when isUseChannelType is set. Otherwise
        // no account id is attached.
        String MD5Uid = MD5Utils.md5(String.valueOf(uid));
        BillingFlowParams flowParams;
        if(isUseChannelType){
            flowParams = BillingFlowParams.newBuilder()
                    .setSku(productId)
                    .setType("inapp")
                    .setPayload(payload)
                    .setAccountId(MD5Uid)
                    .build();
        }else{
            flowParams = BillingFlowParams.newBuilder()
                    .setSku(productId)
                    .setType("inapp")
                    .setPayload(payload)
                    .build();
        }
        return flowParams;
    }

    /**
     * A non-zero "subscriptions" feature-check code is reported through onPurchasesUpdated and
     * returned without launching the flow. Otherwise it returns the launch result.
     */
    private int requestPaySubscription(Activity act, String productId, String payload,long uid,boolean isUseChannelType) {
        int r = billingClient.get().isFeatureSupported("subscriptions");
        if (r != GPInAppBillingStatus.OK.getCode()){
            // Passing null purchases with a non-OK code drives the failure branch of
            // onPurchasesUpdated. The stored payCallback gets onFail, the failure is traced and
            // any fallback is removed.
            onPurchasesUpdated(r, null);
            return r;
        }
        BillingFlowParams flowParams = getPaySubscriptionBillingFlowParams(productId, payload,uid,isUseChannelType);
        return billingClient.get().launchBillingFlow(act, flowParams);
    }

    private BillingFlowParams getPaySubscriptionBillingFlowParams(String productId, String payload, long uid, boolean isUseChannelType) {
        // Builds the same flow parameters as getBillingFlowParams, except that the type is "subs".
        String MD5Uid = MD5Utils.md5(String.valueOf(uid));

        BillingFlowParams flowParams;
        if(isUseChannelType){
            flowParams = BillingFlowParams.newBuilder()
                    .setSku(productId)
                    .setType("subs")
                    .setPayload(payload)
                    .setAccountId(MD5Uid)
                    .build();
        }else{
            flowParams = BillingFlowParams.newBuilder()
                    .setSku(productId)
                    .setType("subs")
                    .setPayload(payload)
                    .build();
        }
        return flowParams;
    }

    private int requestUpdateSubscription(Activity act, String productId, String oldProductId, String payload,long uid,int prorationMode,boolean isUseChannelType) {
        // Applies the same subscriptions feature gate as requestPaySubscription before an upgrade
        // or downgrade is launched.
        int r = billingClient.get().isFeatureSupported("subscriptions");
        if (r != GPInAppBillingStatus.OK.getCode()){
            onPurchasesUpdated(r, null);
            return r;
        }
        BillingFlowParams flowParams = getUpdateSubscriptionBillingFlowParams(productId,oldProductId,payload,uid,prorationMode,isUseChannelType);
        return billingClient.get().launchBillingFlow(act, flowParams);
    }

    private BillingFlowParams getUpdateSubscriptionBillingFlowParams(String productId, String oldProductId, String payload, long uid, int prorationMode, boolean isUseChannelType) {
        String MD5Uid = MD5Utils.md5(String.valueOf(uid));

        BillingFlowParams flowParams;
        if(isUseChannelType){
            // No type is set in this builder, unlike the other two. The old sku and the proration
            // mode describe the replacement.
            flowParams = BillingFlowParams.newBuilder()
                    .setSku(productId)
                    .setOldSku(oldProductId)
                    .setPayload(payload)
                    .setReplaceSkusProrationMode(prorationMode)
                    .setAccountId(MD5Uid)
                    .build();
        }else{
            flowParams = BillingFlowParams.newBuilder()
                    .setSku(productId)
                    .setOldSku(oldProductId)
                    .setPayload(payload)
                    .setReplaceSkusProrationMode(prorationMode)
                    .build();
        }

        return flowParams;
    }

    private void doHangJobInternal(PurchaseInfo info, IResult<String> result){
        try {
            // The purchase is rebuilt from its stored JSON and signature to obtain its token. Any
            // exception while building it or starting the consume ends in onFail with -1.
            Purchase purchase = new Purchase(info.data, info.signature);
            billingClient.get().consumeAsync(purchase.getPurchaseToken(), (responseCode, purchaseToken) -> {
                RLog.info(TAG, String.format(Locale.ENGLISH,"onConsumeResponse responseCode = %d,purchaseToken=%s",responseCode,purchaseToken));
                // When result is null, the consume still runs and only the log records its
                // outcome.
                if (result!=null){
                    if (responseCode == GPInAppBillingStatus.OK.getCode()) {
                        RLog.info(TAG, String.format(Locale.ENGLISH,"onConsumeResponse---onSuccess responseCode = %d, purchaseToken=%s",responseCode,purchaseToken));
                        result.onSuccess(purchaseToken,null);
                    } else {
                        RLog.error(TAG, String.format(Locale.ENGLISH,"onConsumeResponse---onFail responseCode = %d, purchaseToken=%s",responseCode,purchaseToken));
                        result.onFail(responseCode, "consume fail", null);
                    }
                }
            });
        } catch (Exception e) {
            RLog.error(TAG, "onPaySuccess errorMsg = " + e.getMessage());
            if (result!=null) result.onFail(-1, "consume fail! Exception:" + e.getMessage(), null);
        }
    }

    /**
     * @param skuType  "inapp" 应用内购买, "subs" 订阅
     * @param iResult
     */
    private boolean hasHangJobInternal(String skuType, IResult<List<PurchaseInfo>> iResult) {
        // queryPurchases returns its result directly, so iResult is called before this method
        // returns.
        Purchase.PurchasesResult result = billingClient.get().queryPurchases(skuType);
        return onHasHangJobInternal(result,iResult);
    }

    private boolean onHasHangJobInternal( Purchase.PurchasesResult result, IResult<List<PurchaseInfo>> iResult) {
        // OK with a non-empty list sends every purchase as a PurchaseInfo. OK with an empty or
        // null list fails with 301 but still returns true. Any other code fails with that code and
        // returns false.
        if (result.getResponseCode() == GPInAppBillingStatus.OK.getCode()) {
            List<Purchase> list = result.getPurchasesList();
            if (list != null && list.size() != 0) {
                List<PurchaseInfo> resultList = new ArrayList<>();
                for (Purchase purchase : list) {
                    resultList.add(new PurchaseInfo(purchase.getOriginalJson(), purchase.getSignature()));
                }
                iResult.onSuccess(resultList, null);
            } else {
                iResult.onFail(301,  "purchases List size=0",null);
            }
            return true;
        }
        iResult.onFail(result.getResponseCode(),"query fail!",null);
        return false;
    }

    public void clearHangPayJob(Activity act, int hangPayJobType, IResult<PurchaseInfo> iResult) {
        // Always clears "inapp" purchases, connecting first when needed.
        application = act.getApplication();
        if (!isReady()) {
            startConnection(new IBillingClientConnectCallback() {
                @Override
                public void onSetupFinished(int responseCode) {
                    if (responseCode ==  GPInAppBillingStatus.BILLING_UNAVAILABLE.getCode()){
                        iResult.onFail(responseCode, GPInAppBillingStatus.BILLING_UNAVAILABLE.getMessage(),null);
                    } else {
                        clearAllHangPayJobInternal(iResult);
                    }
                }

                @Override
                public void onDisconnected() {
                    iResult.onFail(GPInAppBillingStatus.SERVICE_DISCONNECTED.getCode(), GPInAppBillingStatus.SERVICE_DISCONNECTED.getMessage(),null);
                }

                @Override
                public void onTimeOut() {
                    iResult.onFail(GPInAppBillingStatus.SERVICE_TIMEOUT.getCode(), GPInAppBillingStatus.SERVICE_TIMEOUT.getMessage(),null);
                }          
            });
        } else {
            clearAllHangPayJobInternal(iResult);
        }
    }

    /**
     * Only "inapp" purchases are cleared. A non-zero query code fails with that code, and an empty
     * or null list fails with -1. Each consume then reports onSuccess, or onFail with its code.
     */
    private void clearAllHangPayJobInternal(IResult<PurchaseInfo> iResult) {

                // The query result arrives synchronously; only the consumes that follow answer
                // asynchronously.
                Purchase.PurchasesResult result = billingClient.get().queryPurchases("inapp");
                if (result.getResponseCode() != GPInAppBillingStatus.OK.getCode()) {
                    iResult.onFail(result.getResponseCode(), "BillingResponse not ok", null);
                    return ;
                }
                List<Purchase> purchaseList = result.getPurchasesList();
                if (purchaseList == null || purchaseList.isEmpty()) {
                    iResult.onFail(-1, "no unConsume pay", null);
                    return;
                }
                try {
                    // Each purchase gets its own consume, so iResult is called once per consume
                    // response. Three pending purchases produce three callbacks, each a success or
                    // a failure.
                    for (Purchase info : purchaseList) {
                        Purchase  purchase = new Purchase(info.getOriginalJson(), info.getSignature());
                        billingClient.get().consumeAsync(purchase.getPurchaseToken(), (responseCode, purchaseToken) -> {
                            RLog.info(TAG, String.format(Locale.ENGLISH,"onConsumeResponse responseCode = %d,purchaseToken=%s",responseCode,purchaseToken));
                            if (responseCode == GPInAppBillingStatus.OK.getCode()) {
                                // The success callback carries the JSON and signature of the
                                // purchase consumed in that iteration, captured by the lambda.
                                iResult.onSuccess(new PurchaseInfo(purchase.getOriginalJson(), purchase.getSignature()), null);
                            } else {
                                iResult.onFail(responseCode, "consume fail", null);
                            }
                        });
                    }
                } catch (Exception e) {
                    // An exception ends the loop. Consumes already started still answer, but the
                    // remaining purchases get no callback, and iResult isn't told about the
                    // exception.
                    RLog.error(TAG, "onPaySuccess errorMsg = " + e.getMessage());
                }
            }

    /**
     * Pairs a connect callback with its timeout task. The task is posted in the constructor, so
     * creating an instance starts the 60-second clock.
     */
    private static class GpConnectTaskInfo {
        IBillingClientConnectCallback callback;
        GpConnectTaskInfo(IBillingClientConnectCallback connectCallback){
            this.callback = connectCallback;
            ThreadPool.getDefault().mainThreadIO().postDelay(timeoutTask,CONNECT_TIME_OUT);
        }
        /**
         * Field initializers run before the constructor body, so timeoutTask already exists when
         * the constructor posts it.
         */
        Runnable timeoutTask = new Runnable() {
            @Override
            public void run() {
                callback.onTimeOut();
            }
        };
        /**
         * Called from both listener methods, so an answer from the connection cancels the pending
         * onTimeOut.
         */
        void release(){
            ThreadPool.getDefault().mainThreadIO().removeCallback(timeoutTask);
        }


    }
    private boolean isReady(){
        // In the entry points this is usually the first access to the client, so the client's
        // create() may run here.
        return billingClient.get().isReady();
    }

    private void startConnection(final IBillingClientConnectCallback callback) {
        // Created before startConnection, so the timeout is already pending even if the service
        // never calls back.
        final GpConnectTaskInfo gpConnectTaskInfo = new GpConnectTaskInfo(callback);

        billingClient.get().startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(int responseCode) {
                // The timeout is released before the callback runs, so that callback's own work
                // isn't cut short by onTimeOut.
                gpConnectTaskInfo.release();
                callback.onSetupFinished(responseCode);
            }

            @Override
            public void onBillingServiceDisconnected() {
                // A disconnect also releases the timeout, so the caller receives onDisconnected
                // and not a later onTimeOut.
                gpConnectTaskInfo.release();
                callback.onDisconnected();
            }
        });
    }
}
