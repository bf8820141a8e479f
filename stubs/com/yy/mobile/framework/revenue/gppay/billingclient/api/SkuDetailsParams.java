/*
 * Stand-in for the module's modified Google Play billing client: which products of which type to look up.
 */
package com.yy.mobile.framework.revenue.gppay.billingclient.api;

import java.util.List;

public class SkuDetailsParams {
    List<String> skusList;
    String type;

    public static Builder newBuilder() {
        return new Builder();
    }

    public static class Builder {
        private final SkuDetailsParams params = new SkuDetailsParams();

        public Builder setSkusList(List<String> skusList) {
            params.skusList = skusList;
            return this;
        }

        public Builder setType(String type) {
            params.type = type;
            return this;
        }

        public SkuDetailsParams build() {
            return params;
        }
    }
}
