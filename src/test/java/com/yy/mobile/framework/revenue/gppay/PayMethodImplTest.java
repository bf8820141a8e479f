/*
 * Checks PayMethodImpl against the in-memory billing stub and Robolectric's package and looper
 * shadows. setUp empties the stub's store, lists two one-time products and two subscriptions,
 * installs both Play packages, caches a pay-page trace and builds a fresh activity and pay method.
 * Calls records callbacks as short words whose order most tests assert. Dialog answers are posted
 * to the main looper, so helpers idle it before results are read.
 */
package com.yy.mobile.framework.revenue.gppay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.pm.PackageInfo;
import android.os.Looper;

import com.yy.mobile.framework.revenue.gppay.billingclient.api.BillingClient;
import com.yy.mobile.framework.revenuesdk.baseapi.PayCallBackBean;
import com.yy.mobile.framework.revenuesdk.baseapi.PurchaseStatus;
import com.yy.mobile.framework.revenuesdk.baseapi.reporter.trace.TraceInfo;
import com.yy.mobile.framework.revenuesdk.baseapi.reporter.trace.TraceReport;
import com.yy.mobile.framework.revenuesdk.payapi.IPayCallback;
import com.yy.mobile.framework.revenuesdk.payapi.bean.ProductInfo;
import com.yy.mobile.framework.revenuesdk.payapi.bean.PurchaseInfo;
import com.yy.mobile.framework.revenuesdk.payapi.bean.SkuDetailInfo;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PayMethodImplTest {

    private Activity activity;
    private PayMethodImpl payMethod;

    /** Records each callback as a word ("start", "success", "fail:CODE", "status:STATUS"). */
    private static class Calls<T> implements IPayCallback<T> {
        /**
         * Events in arrival order, so tests compare whole sequences such as start then success.
         */
        final List<String> events = new ArrayList<>();
        final List<T> results = new ArrayList<>();
        /**
         * Keeps the bean of the most recent onPayStatus or onFail, overwriting earlier ones.
         */
        PayCallBackBean bean;

        @Override
        public void onPayStart() {
            events.add("start");
        }

        @Override
        public void onPayStatus(PurchaseStatus status, PayCallBackBean bean) {
            events.add("status:" + status);
            this.bean = bean;
        }

        @Override
        public void onSuccess(T result, PayCallBackBean bean) {
            events.add("success");
            results.add(result);
        }

        @Override
        public void onFail(int code, String failReason, PayCallBackBean bean) {
            events.add("fail:" + code);
            this.bean = bean;
        }
    }

    @Before
    public void setUp() throws Exception {
        // The stub's store is static and shared across tests, so without emptying it an earlier
        // test's purchase would stay owned and a new payment would fail with 7.
        BillingClient.reset();
        BillingClient.listProduct("{\"productId\":\"coins\",\"type\":\"inapp\",\"title\":\"Coins\",\"price\":\"$0.99\",\"priceAmountMicros\":990000}");
        BillingClient.listProduct("{\"productId\":\"gems\",\"type\":\"inapp\"}");
        BillingClient.listProduct("{\"productId\":\"vip_month\",\"type\":\"subs\"}");
        BillingClient.listProduct("{\"productId\":\"vip_year\",\"type\":\"subs\"}");
        install("com.android.vending");
        install("com.google.android.gms");
        TraceInfo trace = new TraceInfo();
        trace.setApptime(System.currentTimeMillis());
        TraceReport.getInstance().putCacheInfo("TRACE_FOR_PAY_PAGE", trace);
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        payMethod = new PayMethodImpl();
    }

    private void install(String packageName) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
    }

    /**
     * Sets the dialog's answer before paying, then idles the main looper so the posted answer is
     * delivered before the calls are returned.
     */
    private Calls<PurchaseInfo> pay(String productId, boolean approved) {
        BillingClient.setPaymentApproved(approved);
        Calls<PurchaseInfo> calls = new Calls<>();
        ProductInfo product = new ProductInfo();
        product.productId = productId;
        payMethod.requestPay(activity, 10001L, product, "payload-1", true, calls);
        ShadowLooper.idleMainLooper();
        return calls;
    }

    private Calls<PurchaseInfo> subscribe(String productId) {
        BillingClient.setPaymentApproved(true);
        Calls<PurchaseInfo> calls = new Calls<>();
        payMethod.requestSubscription(activity, 10001L, productId, "payload-2", false, calls);
        ShadowLooper.idleMainLooper();
        return calls;
    }

    /**
     * Returns the product ids the pay method lists for a type, or an empty list when it reported
     * no success; each PurchaseInfo's data is the stub's purchase JSON.
     */
    private List<String> listedSkus(String skuType) throws Exception {
        Calls<List<PurchaseInfo>> calls = new Calls<>();
        payMethod.queryHistoryPurchaseBySkuType(activity, skuType, calls);
        List<String> skus = new ArrayList<>();
        // results is empty when the query failed, so the loop then reads nothing instead of
        // throwing on get(0).
        for (PurchaseInfo info : calls.results.isEmpty() ? Collections.<PurchaseInfo>emptyList() : calls.results.get(0)) {
            skus.add(new JSONObject(info.data).getString("productId"));
        }
        return skus;
    }

    @Test
    public void isSupportedFollowsPlayServices() {
        assertTrue(payMethod.isSupported(activity));
        // Support must turn false with only Play services removed, though the Play Store is still
        // installed.
        shadowOf(activity.getPackageManager()).removePackage("com.google.android.gms");
        assertFalse(payMethod.isSupported(activity));
    }

    @Test
    public void querySkuDetailsReturnsListedProductsOnly() {
        Calls<List<SkuDetailInfo>> calls = new Calls<>();
        // unknown is not in the catalogue, so it is dropped silently rather than failing the whole
        // query.
        payMethod.querySkuDetails(activity, Arrays.asList("coins", "unknown"), "inapp", calls);
        assertEquals(Collections.singletonList("success"), calls.events);
        List<SkuDetailInfo> details = calls.results.get(0);
        assertEquals(1, details.size());
        assertEquals("coins", details.get(0).sku);
        assertEquals("Coins", details.get(0).title);
        assertEquals("$0.99", details.get(0).price);
        assertEquals(990000L, details.get(0).priceAmountMicros);
        assertEquals("inapp", details.get(0).type);
    }

    @Test
    public void requestPaySucceedsAndReportsTrace() throws Exception {
        Calls<PurchaseInfo> calls = pay("coins", true);
        assertEquals(Arrays.asList("start", "success"), calls.events);
        JSONObject data = new JSONObject(calls.results.get(0).data);
        assertEquals("coins", data.getString("productId"));
        // The payload given to requestPay reaches the store's purchase JSON as developerPayload.
        assertEquals("payload-1", data.getString("developerPayload"));
        assertEquals("d89f3a35931c386956c1a402a8e09941", data.getString("accountId"));
        assertFalse(payMethod.isPayingStatus());
        // The first TraceReport line carries Success and code 0, so the trace is reported once the
        // payment ends.
        assertTrue(ShadowLog.getLogsForTag("TraceReport").get(0).msg.contains("result = Success, returncode = 0"));
    }

    @Test
    public void requestSubscriptionIsListedAsSubscription() throws Exception {
        assertEquals(Arrays.asList("start", "success"), subscribe("vip_month").events);
        assertEquals(Collections.singletonList("vip_month"), listedSkus("subs"));
        // With the feature off, requestSubscription fails at once with -2 and never reaches start.
        BillingClient.setSubscriptionsSupported(false);
        assertEquals(Collections.singletonList("fail:" + GPInAppBillingStatus.FEATURE_NOT_SUPPORTED.getCode()),
                subscribe("vip_year").events);
    }

    @Test
    public void updateSubscriptionReplacesOldOne() throws Exception {
        subscribe("vip_month");
        Calls<PurchaseInfo> calls = new Calls<>();
        payMethod.updateSubscription(activity, 10001L, "vip_month", "vip_year", 1, "payload-3", false, calls);
        ShadowLooper.idleMainLooper();
        assertEquals(Arrays.asList("start", "success"), calls.events);
        // Only vip_year is expected: the stub drops the old owned purchase on replacement, while
        // its history would still hold both.
        assertEquals(Collections.singletonList("vip_year"), listedSkus("subs"));
        BillingClient.setSubscriptionsSupported(false);
        Calls<PurchaseInfo> unsupported = new Calls<>();
        payMethod.updateSubscription(activity, 10001L, "vip_year", "vip_month", 1, "payload-3", false, unsupported);
        // Checked without idling the looper, so this failure must be reported synchronously.
        assertEquals(Collections.singletonList("fail:" + GPInAppBillingStatus.FEATURE_NOT_SUPPORTED.getCode()), unsupported.events);
    }

    @Test
    public void returnToForegroundWhileWaitingFailsOnceAfterFifteenSeconds() {
        Calls<PurchaseInfo> calls = new Calls<>();
        // Overload taking the product id as a string instead of a ProductInfo.
        payMethod.requestPay(activity, 10001L, "coins", "payload-1", false, calls);
        assertTrue(payMethod.isPayingStatus());
        // Clearing the queue discards the stub's posted answer, so no callback would ever arrive
        // for this request.
        shadowOf(Looper.getMainLooper().getQueue()).reset(); // the dialog closes without an answer
        payMethod.appHasReturnToForegroud();
        // A second return while the fallback is pending must not schedule another, since exactly
        // one failure is expected.
        payMethod.appHasReturnToForegroud();
        // At 14999 ms the fallback has not fired; 1 ms more makes it due, 15000 ms after the
        // returns.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(14999));
        assertEquals(Collections.singletonList("start"), calls.events);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1));
        // Returning after the fallback failed the request must not fail it again; the 15000 ms
        // idle below would reveal a second one.
        payMethod.appHasReturnToForegroud();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(15000));
        int exitCode = GPInAppBillingStatus.PAY_DIALOG_EXIT_WITHOUT_CALLBACK.getCode();
        assertEquals(Arrays.asList("start", "fail:" + exitCode), calls.events);
        // An answer within the 15 s withdraws the fallback.
        BillingClient.setPaymentApproved(true);
        Calls<PurchaseInfo> answered = new Calls<>();
        // The queued answer runs at the start of the idle, ahead of any fallback due at 15000 ms,
        // so only success follows start.
        payMethod.requestPay(activity, 10001L, "gems", "payload-1", false, answered);
        payMethod.appHasReturnToForegroud();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(15000));
        assertEquals(Arrays.asList("start", "success"), answered.events);
    }

    @Test
    public void unconsumedPurchaseIsListed() throws Exception {
        pay("coins", true);
        assertEquals(Collections.singletonList("coins"), listedSkus("inapp"));
    }

    @Test
    public void doHangJobConsumesPurchase() throws Exception {
        PurchaseInfo purchase = pay("coins", true).results.get(0);
        Calls<String> calls = new Calls<>();
        // Consumption goes through the purchase's token, which comes back synchronously as the
        // success result.
        payMethod.doHangJob(purchase, calls);
        assertEquals(Collections.singletonList("success"), calls.events);
        assertEquals(new JSONObject(purchase.data).getString("purchaseToken"), calls.results.get(0));
        Calls<List<PurchaseInfo>> listed = new Calls<>();
        payMethod.hasHangPayJobs(activity, listed);
        assertEquals(Collections.singletonList("fail:301"), listed.events);
    }

    @Test
    public void clearHangPayJobConsumesEveryInAppPurchase() throws Exception {
        pay("coins", true);
        pay("gems", true);
        Calls<PurchaseInfo> calls = new Calls<>();
        payMethod.clearHangPayJob(activity, 0, calls);
        assertEquals(Arrays.asList("success", "success"), calls.events);
        assertTrue(listedSkus("inapp").isEmpty());
        pay("coins", true);
        PurchaseInfo gems = pay("gems", true).results.get(0);
        // This callback consumes gems inside the first success, so when the pay method reaches
        // gems the stub answers 8 and the second report is fail:8.
        Calls<PurchaseInfo> raced = new Calls<PurchaseInfo>() {
            @Override
            public void onSuccess(PurchaseInfo result, PayCallBackBean bean) {
                super.onSuccess(result, bean);
                payMethod.doHangJob(gems, null); // another job consumes gems first
            }
        };
        payMethod.clearHangPayJob(activity, 0, raced);
        assertEquals(Arrays.asList("success", "fail:" + GPInAppBillingStatus.ITEM_NOT_OWNED.getCode()), raced.events);
    }

    @Test
    public void historyFindsPurchaseByProductIdAfterConsumption() throws Exception {
        PurchaseInfo purchase = pay("coins", true).results.get(0);
        // Consuming first shows that lookup by product id still finds a purchase no longer owned.
        payMethod.doHangJob(purchase, null);
        Calls<PurchaseInfo> calls = new Calls<>();
        payMethod.queryHistoryPurchaseByProductId("coins", calls);
        assertEquals(Collections.singletonList("success"), calls.events);
        assertEquals(purchase.data, calls.results.get(0).data);
    }

    @Test
    public void withoutPlayStoreSetupFailsWithBillingUnavailable() {
        shadowOf(activity.getPackageManager()).removePackage("com.android.vending");
        Calls<PurchaseInfo> calls = pay("coins", true);
        // The failure comes without start and is followed by a PAY_FAIL status, whose bean carries
        // the requested product and payload.
        assertEquals(Arrays.asList("fail:3", "status:PAY_FAIL"), calls.events);
        assertEquals("coins", calls.bean.productId);
        assertEquals("payload-1", calls.bean.payload);
        Calls<List<SkuDetailInfo>> query = new Calls<>();
        payMethod.querySkuDetails(activity, Collections.singletonList("coins"), "inapp", query);
        assertEquals(Collections.singletonList("fail:3"), query.events);
    }

    @Test
    public void purchaseFailuresMapToBillingStatus() {
        // An unapproved dialog answers 1 after start, and the trace is logged as Fail with
        // returncode 1.
        Calls<PurchaseInfo> unpaid = pay("coins", false);
        assertEquals(Arrays.asList("start", "fail:" + GPInAppBillingStatus.USER_CANCELED.getCode()), unpaid.events);
        assertTrue(ShadowLog.getLogsForTag("TraceReport").get(0).msg.contains("result = Fail, returncode = 1"));
        // unknown is not listed, so the stub's launchBillingFlow answers 4 at once and no start
        // precedes it.
        assertEquals(Collections.singletonList("fail:" + GPInAppBillingStatus.ITEM_UNAVAILABLE.getCode()),
                pay("unknown", true).events);
        Calls<PurchaseInfo> empty = pay("coins", false);
        // Though this request already failed with 1, code 0 with no purchases still reaches the
        // same callback, ending it with UNKNOWN (303).
        payMethod.onPurchasesUpdated(0, Collections.emptyList());
        assertEquals("fail:" + GPInAppBillingStatus.UNKNOWN.getCode(), empty.events.get(empty.events.size() - 1));
        assertEquals(GPInAppBillingStatus.UNKNOWN, GPInAppBillingStatus.valueOf(12345));
    }

    @Test
    public void unsupportedSkuTypeAndNothingToClearFail() {
        Calls<List<PurchaseInfo>> query = new Calls<>();
        payMethod.queryHistoryPurchaseBySkuType(activity, "other", query);
        // A type other than inapp or subs fails with -1 rather than querying the store.
        assertEquals(Collections.singletonList("fail:-1"), query.events);
        Calls<PurchaseInfo> clear = new Calls<>();
        payMethod.clearHangPayJob(activity, 0, clear);
        assertEquals(Collections.singletonList("fail:-1"), clear.events);
    }
}
