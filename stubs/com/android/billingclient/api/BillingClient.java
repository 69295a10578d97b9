// Stand-in for Play Billing BillingClient (+Builder, BillingResponseCode, ProductType). Plain: every answer
// is posted on the main looper.
// - startConnection answers OK.
// - queryProductDetailsAsync answers OK with the catalogue entries matching the query; the catalogue is
//   empty until a test or the start example calls
//     BillingClient.addProduct(String productId, long priceAmountMicros, String currencyCode, String formattedPrice)
//   (an in-app product).
// - launchBillingFlow returns OK, then the PurchasesUpdatedListener gets USER_CANCELED (no purchases): the
//   user never pays, unless a test has called BillingClient.approveNextPurchase(); that next flow alone
//   delivers OK with one PURCHASED Purchase (fresh token and order id, the product ids, JSON, signature).
// - acknowledgePurchase / consumeAsync answer OK for a token issued here and not yet consumed, otherwise
//   ITEM_NOT_OWNED (a consumed token can't be consumed again).
// - BillingClient.resetStandIn() empties the catalogue, the approval and the issued tokens.
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import org.json.JSONArray;
import org.json.JSONObject;

public class BillingClient {
    private static final List<ProductDetails> catalogue = Collections.synchronizedList(new ArrayList<>());
    /** Issued purchase token -> consumed. */
    private static final Map<String, Boolean> tokens = Collections.synchronizedMap(new HashMap<>());
    private static volatile boolean approveNext;
    private static int orderCounter;

    private final Context context;
    private final PurchasesUpdatedListener listener;
    private volatile boolean ready;

    private BillingClient(Context context, PurchasesUpdatedListener listener) {
        this.context = context;
        this.listener = listener;
    }

    // ---- test hooks ----
    public static void addProduct(String productId, long priceAmountMicros, String currencyCode, String formattedPrice) {
        catalogue.add(new ProductDetails(productId, ProductType.INAPP,
                new ProductDetails.OneTimePurchaseOfferDetails(priceAmountMicros, currencyCode, formattedPrice)));
    }

    public static void approveNextPurchase() { approveNext = true; }

    public static void resetStandIn() {
        catalogue.clear();
        tokens.clear();
        approveNext = false;
    }

    // ---- API ----
    public static Builder newBuilder(Context context) { return new Builder(context); }

    private static void post(Runnable r) { new Handler(Looper.getMainLooper()).post(r); }

    public boolean isReady() { return ready; }

    public void startConnection(BillingClientStateListener stateListener) {
        // The connection never drops in this stub, so onBillingServiceDisconnected is never
        // called.
        ready = true;
        post(() -> stateListener.onBillingSetupFinished(new BillingResult(BillingResponseCode.OK)));
    }

    /**
     * Neither this query nor launchBillingFlow checks isReady(); Play Billing answers with an
     * error code when it is called before the connection is set up.
     */
    public void queryProductDetailsAsync(QueryProductDetailsParams params, ProductDetailsResponseListener l) {
        List<ProductDetails> found = new ArrayList<>();
        synchronized (catalogue) {
            for (QueryProductDetailsParams.Product p : params.products)
                for (ProductDetails d : catalogue)
                    if (d.getProductId().equals(p.productId) && d.productType.equals(p.productType)) found.add(d);
        }
        post(() -> l.onProductDetailsResponse(new BillingResult(BillingResponseCode.OK), found));
    }

    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        boolean approved = approveNext;
        approveNext = false;
        Purchase purchase = approved ? issuePurchase(params) : null;
        post(() -> {
            if (listener == null) return;
            if (purchase == null) listener.onPurchasesUpdated(new BillingResult(BillingResponseCode.USER_CANCELED), null);
            else listener.onPurchasesUpdated(new BillingResult(BillingResponseCode.OK), Collections.singletonList(purchase));
        });
        return new BillingResult(BillingResponseCode.OK);
    }

    private Purchase issuePurchase(BillingFlowParams params) {
        try {
            JSONArray ids = new JSONArray();
            for (BillingFlowParams.ProductDetailsParams p : params.productDetailsParamsList) ids.put(p.productDetails.getProductId());
            String token = UUID.randomUUID().toString();
            int n;
            synchronized (BillingClient.class) { n = ++orderCounter; }
            String json = new JSONObject()
                    .put("orderId", String.format("GPA.0000-0000-0000-%05d", n))
                    .put("packageName", context.getPackageName())
                    .put("productIds", ids)
                    .put("purchaseTime", System.currentTimeMillis())
                    .put("purchaseState", Purchase.PurchaseState.PURCHASED)
                    .put("purchaseToken", token)
                    .put("quantity", 1)
                    .put("acknowledged", false)
                    .toString();
            String signature = Base64.encodeToString(
                    MessageDigest.getInstance("SHA-256").digest(json.getBytes("UTF-8")), Base64.NO_WRAP);
            tokens.put(token, false);
            return new Purchase(json, signature);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static int owned(String token) {
        return token != null && Boolean.FALSE.equals(tokens.get(token)) ? BillingResponseCode.OK : BillingResponseCode.ITEM_NOT_OWNED;
    }

    /**
     * Acknowledging here leaves the token as it was and leaves "acknowledged" false in the
     * purchase JSON.
     */
    public void acknowledgePurchase(AcknowledgePurchaseParams params, AcknowledgePurchaseResponseListener l) {
        int code = owned(params.purchaseToken);
        post(() -> l.onAcknowledgePurchaseResponse(new BillingResult(code)));
    }

    public void consumeAsync(ConsumeParams params, ConsumeResponseListener l) {
        int code;
        synchronized (tokens) {
            code = owned(params.purchaseToken);
            if (code == BillingResponseCode.OK) tokens.put(params.purchaseToken, true);
        }
        post(() -> l.onConsumeResponse(new BillingResult(code), params.purchaseToken));
    }

    public static final class Builder {
        private final Context context;
        private PurchasesUpdatedListener listener;

        private Builder(Context context) { this.context = context; }

        public Builder setListener(PurchasesUpdatedListener l) { listener = l; return this; }

        /**
         * This call is ignored, and build() also accepts a null listener; Play Billing's build()
         * throws when pending purchases are not enabled or no listener is set.
         */
        public Builder enablePendingPurchases() { return this; }

        public BillingClient build() { return new BillingClient(context, listener); }
    }

    public static final class BillingResponseCode {
        public static final int SERVICE_TIMEOUT = -3;
        public static final int OK = 0;
        public static final int USER_CANCELED = 1;
        public static final int ITEM_ALREADY_OWNED = 7;
        public static final int ITEM_NOT_OWNED = 8;

        private BillingResponseCode() {}
    }

    public static final class ProductType {
        public static final String INAPP = "inapp";

        private ProductType() {}
    }
}
