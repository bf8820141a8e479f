/*
 * Stand-in for the module's modified Google Play billing client together with the Play Store
 * billing service behind it. Neither is rebuilt: one in-memory store for the device holds the
 * app's catalogue, the owned purchases and the purchase history. It connects when the Play Store
 * package is installed, and its purchase dialog answers unpaid (user cancelled) unless a test has
 * approved payment with setPaymentApproved.
 */
package com.yy.mobile.framework.revenue.gppay.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONException;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class BillingClient {

    private static final String PLAY_STORE = "com.android.vending";
    private static final Map<String, SkuDetails> catalogue = new LinkedHashMap<>();
    private static final List<Purchase> owned = new ArrayList<>();
    /** Every purchase made, newest first. */
    private static final List<Purchase> history = new ArrayList<>();
    private static boolean paymentApproved;
    private static boolean subscriptionsSupported = true;

    private final Context context;
    private final PurchasesUpdatedListener listener;
    private boolean ready;

    private BillingClient(Context context, PurchasesUpdatedListener listener) {
        this.context = context;
        this.listener = listener;
    }

    /** Lists a product in the app's catalogue, from its JSON (see SkuDetails). */
    public static synchronized void listProduct(String skuDetailsJson) throws JSONException {
        SkuDetails details = new SkuDetails(skuDetailsJson);
        catalogue.put(details.getSku(), details);
    }

    /** For tests only: whether the purchase dialog's user pays. */
    public static synchronized void setPaymentApproved(boolean approved) {
        paymentApproved = approved;
    }

    /** For tests only: whether the device's Play Store supports subscriptions. */
    public static synchronized void setSubscriptionsSupported(boolean supported) {
        subscriptionsSupported = supported;
    }

    /** For tests only: empties the store, withdraws the approval and supports subscriptions. */
    public static synchronized void reset() {
        catalogue.clear();
        owned.clear();
        history.clear();
        paymentApproved = false;
        subscriptionsSupported = true;
    }

    public static Builder newBuilder(Context context) {
        return new Builder(context);
    }

    public boolean isReady() {
        return ready;
    }

    /**
     * Answers synchronously on the calling thread, where the real client binds to the Play Store
     * service and answers later.
     */
    public void startConnection(BillingClientStateListener stateListener) {
        try {
            context.getPackageManager().getPackageInfo(PLAY_STORE, 0);
            ready = true;
        } catch (PackageManager.NameNotFoundException e) {
            ready = false;
        }
        stateListener.onBillingSetupFinished(ready ? 0 : 3);
    }

    /**
     * Every feature but subscriptions reads as unsupported (-2) here, whereas the real client asks
     * the Play Store about each feature.
     */
    public int isFeatureSupported(String feature) {
        return "subscriptions".equals(feature) && subscriptionsSupported ? 0 : -2;
    }

    /**
     * Answers 4 for a product that the catalogue does not list for the flow's type and 7 for one
     * that is owned. Else the dialog opens (300), and its answer is posted to the main thread.
     */
    public int launchBillingFlow(Activity activity, BillingFlowParams params) {
        String type = params.oldSku != null ? "subs" : params.type;
        int code = 0;
        synchronized (BillingClient.class) {
            SkuDetails details = catalogue.get(params.sku);
            if (details == null || !details.getType().equals(type)) {
                code = 4;
            } else if (find(owned, params.sku) != null) {
                code = 7;
            }
        }
        if (code != 0) {
            listener.onPurchasesUpdated(code, null);
            return code;
        }
        listener.onPurchasesUpdated(300, null);
        new Handler(Looper.getMainLooper()).post(() -> answerDialog(params));
        return 0;
    }

    private void answerDialog(BillingFlowParams params) {
        Purchase purchase;
        synchronized (BillingClient.class) {
            if (!paymentApproved) {
                purchase = null;
            } else {
                purchase = newPurchase(params);
                owned.remove(find(owned, params.oldSku));
                owned.add(purchase);
                history.add(0, purchase);
            }
        }
        if (purchase == null) {
            listener.onPurchasesUpdated(1, null);
        } else {
            listener.onPurchasesUpdated(0, Collections.singletonList(purchase));
        }
    }

    private static Purchase newPurchase(BillingFlowParams params) {
        try {
            JSONObject json = new JSONObject()
                    .put("orderId", "GPA." + history.size())
                    .put("productId", params.sku)
                    .put("purchaseTime", System.currentTimeMillis())
                    .put("purchaseToken", UUID.randomUUID().toString())
                    .put("developerPayload", params.payload);
            if (params.accountId != null) {
                json.put("accountId", params.accountId);
            }
            String data = json.toString();
            // The signature is a SHA-256 hash of the data, not the Play Store's RSA signature, so
            // it will not verify against the app's public key.
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(data.getBytes(StandardCharsets.UTF_8));
            return new Purchase(data, Base64.getEncoder().encodeToString(digest));
        } catch (JSONException | NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Answers at once on the caller's thread, while the real consumeAsync answers later.
     */
    public void consumeAsync(String purchaseToken, ConsumeResponseListener consumeListener) {
        boolean consumed;
        synchronized (BillingClient.class) {
            consumed = owned.removeIf(purchase -> purchase.getPurchaseToken().equals(purchaseToken));
        }
        consumeListener.onConsumeResponse(consumed ? 0 : 8, purchaseToken);
    }

    public Purchase.PurchasesResult queryPurchases(String skuType) {
        return new Purchase.PurchasesResult(0, ofType(owned, skuType));
    }

    /**
     * Returns every purchase, newest first; the real history keeps only the most recent purchase
     * of each product.
     */
    public void queryPurchaseHistoryAsync(String skuType, PurchaseHistoryResponseListener historyListener) {
        historyListener.onPurchaseHistoryResponse(0, ofType(history, skuType));
    }

    public void querySkuDetailsAsync(SkuDetailsParams params, SkuDetailsResponseListener detailsListener) {
        List<SkuDetails> found = new ArrayList<>();
        synchronized (BillingClient.class) {
            for (String sku : params.skusList) {
                SkuDetails details = catalogue.get(sku);
                if (details != null && details.getType().equals(params.type)) {
                    found.add(details);
                }
            }
        }
        detailsListener.onSkuDetailsResponse(0, found);
    }

    private static synchronized List<Purchase> ofType(List<Purchase> purchases, String skuType) {
        List<Purchase> result = new ArrayList<>();
        for (Purchase purchase : purchases) {
            if (catalogue.get(purchase.getSku()).getType().equals(skuType)) {
                result.add(purchase);
            }
        }
        return result;
    }

    private static Purchase find(List<Purchase> purchases, String sku) {
        for (Purchase purchase : purchases) {
            if (purchase.getSku().equals(sku)) {
                return purchase;
            }
        }
        return null;
    }

    public static class Builder {
        private final Context context;
        private PurchasesUpdatedListener listener;

        private Builder(Context context) {
            this.context = context;
        }

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        public BillingClient build() {
            return new BillingClient(context, listener);
        }
    }
}
