// Stand-in for Play Billing ProductDetails (+OneTimePurchaseOfferDetails): one in-app product of the
// stand-in catalogue, made by BillingClient.addProduct (see BillingClient).
package com.android.billingclient.api;

public final class ProductDetails {
    private final String productId;
    /**
     * The type has no public getter here, and there is no name, title or description, all of which
     * Play Billing's ProductDetails offers.
     */
    final String productType;
    private final OneTimePurchaseOfferDetails offer;

    ProductDetails(String productId, String productType, OneTimePurchaseOfferDetails offer) {
        this.productId = productId;
        this.productType = productType;
        this.offer = offer;
    }

    public String getProductId() { return productId; }

    public OneTimePurchaseOfferDetails getOneTimePurchaseOfferDetails() { return offer; }

    public static final class OneTimePurchaseOfferDetails {
        private final long priceAmountMicros;
        private final String priceCurrencyCode;
        private final String formattedPrice;

        OneTimePurchaseOfferDetails(long priceAmountMicros, String priceCurrencyCode, String formattedPrice) {
            this.priceAmountMicros = priceAmountMicros;
            this.priceCurrencyCode = priceCurrencyCode;
            this.formattedPrice = formattedPrice;
        }

        public long getPriceAmountMicros() { return priceAmountMicros; }
        public String getPriceCurrencyCode() { return priceCurrencyCode; }
        public String getFormattedPrice() { return formattedPrice; }
    }
}
