// Stand-in for Play Billing BillingFlowParams (+Builder, ProductDetailsParams +Builder): what to buy.
package com.android.billingclient.api;

import java.util.ArrayList;
import java.util.List;

public final class BillingFlowParams {
    final List<ProductDetailsParams> productDetailsParamsList;

    private BillingFlowParams(List<ProductDetailsParams> list) { productDetailsParamsList = list; }

    public static Builder newBuilder() { return new Builder(); }

    public static final class Builder {
        private List<ProductDetailsParams> list = new ArrayList<>();

        public Builder setProductDetailsParamsList(List<ProductDetailsParams> params) { list = new ArrayList<>(params); return this; }

        /**
         * Play Billing's build() throws when the product list is empty; this stub builds with an
         * empty list.
         */
        public BillingFlowParams build() { return new BillingFlowParams(list); }
    }

    public static final class ProductDetailsParams {
        final ProductDetails productDetails;

        private ProductDetailsParams(ProductDetails details) { productDetails = details; }

        public static Builder newBuilder() { return new Builder(); }

        public static final class Builder {
            private ProductDetails details;

            public Builder setProductDetails(ProductDetails productDetails) { details = productDetails; return this; }

            /**
             * A null ProductDetails is accepted here; Play Billing requires one.
             */
            public ProductDetailsParams build() { return new ProductDetailsParams(details); }
        }
    }
}
