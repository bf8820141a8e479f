/*
 * Runs one pass of the pay method on a Robolectric device and prints each callback, so their order
 * and arguments are read from the output rather than asserted. Setup installs the two Play
 * packages, lists two products in the billing stub and caches a pay-page trace; the run then
 * checks support, queries details, pays and lists pending jobs in that order.
 */
package com.yy.mobile.framework.revenue.gppay;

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

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.util.Arrays;
import java.util.List;

/**
 * Does the revenue SDK's and the device's part around a real PayMethodImpl, and prints each
 * callback. Run it with: mvn -q test -Dtest=GpPayExample
 */
@RunWith(RobolectricTestRunner.class)
public class GpPayExample {

    /** Prints every callback that it receives, with its arguments. */
    private static class Printer<T> implements IPayCallback<T> {
        /**
         * Prefix naming the call whose callbacks this printer receives.
         */
        private final String job;

        Printer(String job) {
            this.job = job;
        }

        @Override
        public void onPayStart() {
            System.out.println(job + " onPayStart()");
        }

        @Override
        public void onPayStatus(PurchaseStatus status, PayCallBackBean bean) {
            System.out.println(job + " onPayStatus(" + status + ")");
        }

        @Override
        public void onSuccess(T result, PayCallBackBean bean) {
            System.out.println(job + " onSuccess(" + describe(result) + ")");
        }

        @Override
        public void onFail(int code, String failReason, PayCallBackBean bean) {
            System.out.println(job + " onFail(" + code + ", " + failReason + ")");
        }

        private static String describe(Object result) {
            if (result instanceof List) {
                StringBuilder text = new StringBuilder("[");
                for (Object item : (List<?>) result) {
                    // The separator is added only once the text holds more than the opening
                    // bracket, so the first item gets no leading comma.
                    text.append(text.length() > 1 ? ", " : "").append(describe(item));
                }
                return text.append("]").toString();
            } else if (result instanceof SkuDetailInfo) {
                SkuDetailInfo info = (SkuDetailInfo) result;
                return info.sku + " \"" + info.title + "\" " + info.price;
            } else if (result instanceof PurchaseInfo) {
                return ((PurchaseInfo) result).data;
            }
            // Results of other types, and null, fall back to String.valueOf.
            return String.valueOf(result);
        }
    }

    @Test
    public void run() throws Exception {
        // Sends android.util.Log output, including RLog and TraceReport lines, to the console
        // beside the callback prints.
        ShadowLog.stream = System.out;
        // The billing stub connects only when the Play Store package is installed, and the Play
        // services stub reports support only when its package is installed.
        for (String packageName : Arrays.asList("com.android.vending", "com.google.android.gms")) {
            PackageInfo info = new PackageInfo();
            info.packageName = packageName;
            shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
        }
        // The stub returns details for listed products only and opens its dialog only for them, so
        // no_such_product below is dropped.
        BillingClient.listProduct("{\"productId\":\"coins_100\",\"type\":\"inapp\",\"title\":\"100 coins\","
                + "\"description\":\"A bag of coins\",\"price\":\"$0.99\",\"priceAmountMicros\":990000,\"priceCurrencyCode\":\"USD\"}");
        BillingClient.listProduct("{\"productId\":\"vip_month\",\"type\":\"subs\",\"title\":\"VIP\","
                + "\"price\":\"$4.99\",\"priceAmountMicros\":4990000,\"priceCurrencyCode\":\"USD\",\"subscriptionPeriod\":\"P1M\"}");
        TraceInfo trace = new TraceInfo();
        trace.setApptime(System.currentTimeMillis());
        // PayMethodImplTest caches the same trace before expecting a TraceReport log line from a
        // payment, so paying here runs with one in place.
        TraceReport.getInstance().putCacheInfo("TRACE_FOR_PAY_PAGE", trace);

        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        PayMethodImpl payMethod = new PayMethodImpl();
        System.out.println("isSupported = " + payMethod.isSupported(activity));
        payMethod.querySkuDetails(activity, Arrays.asList("coins_100", "no_such_product"), "inapp",
                new Printer<>("querySkuDetails"));
        ProductInfo product = new ProductInfo();
        product.productId = "coins_100";
        // Nothing here approves payment, so when run alone the stub's dialog answers user
        // cancelled (1) and this payment fails.
        payMethod.requestPay(activity, 10001L, product, "order-1", true, new Printer<>("requestPay"));
        // The dialog's answer is posted to the main looper, so nothing after start arrives until
        // this idles it.
        shadowOf(Looper.getMainLooper()).idle();
        // Runs after the payment has settled, so pending jobs reflect its outcome.
        payMethod.hasHangPayJobs(activity, new Printer<>("hasHangPayJobs"));
    }
}
