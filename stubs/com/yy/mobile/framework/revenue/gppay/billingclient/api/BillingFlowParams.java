/*
 * Stand-in for the module's modified Google Play billing client: what one purchase flow buys. The payload and
 * the account id are stored in the purchase; an old SKU makes the flow replace that subscription.
 */
package com.yy.mobile.framework.revenue.gppay.billingclient.api;

public class BillingFlowParams {
    String sku;
    String type;
    String payload;
    String accountId;
    String oldSku;
    int prorationMode;

    public static Builder newBuilder() {
        return new Builder();
    }

    public static class Builder {
        private final BillingFlowParams params = new BillingFlowParams();

        public Builder setSku(String sku) {
            params.sku = sku;
            return this;
        }

        public Builder setType(String type) {
            params.type = type;
            return this;
        }

        public Builder setPayload(String payload) {
            params.payload = payload;
            return this;
        }

        public Builder setAccountId(String accountId) {
            params.accountId = accountId;
            return this;
        }

        public Builder setOldSku(String oldSku) {
            params.oldSku = oldSku;
            return this;
        }

        public Builder setReplaceSkusProrationMode(int prorationMode) {
            params.prorationMode = prorationMode;
            return this;
        }

        public BillingFlowParams build() {
            return params;
        }
    }
}
