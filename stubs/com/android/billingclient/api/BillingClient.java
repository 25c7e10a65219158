// Stand-in for Google Play Billing's BillingClient (the library is not on Maven Central), with the
// Play Store's side behind it. The store's state is kept across clients: a catalogue that starts
// empty (addProduct) and the purchases owned. Every listener is called on the main thread. The
// store answers unpaid (USER_CANCELED) to every purchase flow unless a test's own call to
// setPaysForTest has set it to pay.
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class BillingClient {
    public @interface BillingResponseCode {
        int SERVICE_DISCONNECTED = -1;
        int FEATURE_NOT_SUPPORTED = -2;
        int OK = 0;
        int USER_CANCELED = 1;
        int SERVICE_UNAVAILABLE = 2;
        int BILLING_UNAVAILABLE = 3;
        int ITEM_UNAVAILABLE = 4;
        int DEVELOPER_ERROR = 5;
        int ERROR = 6;
        int ITEM_ALREADY_OWNED = 7;
        int ITEM_NOT_OWNED = 8;
    }

    public @interface ProductType {
        String INAPP = "inapp";
        String SUBS = "subs";
    }

    public @interface FeatureType {
        String SUBSCRIPTIONS = "subscriptions";
        String PRODUCT_DETAILS = "fff";
    }

    private static final Map<String, ProductDetails> catalogue = new LinkedHashMap<>();
    /** Purchase JSON by purchase token, for every purchase owned and not consumed. */
    private static final Map<String, JSONObject> owned = new LinkedHashMap<>();
    private static boolean paysForTest;

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final PurchasesUpdatedListener listener;
    private boolean ready;

    private BillingClient(PurchasesUpdatedListener listener) {
        this.listener = listener;
    }

    /** The store's side: puts a product into the catalogue. */
    public static void addProduct(String productId, String productType, String formattedPrice, String priceCurrencyCode) {
        catalogue.put(productId, new ProductDetails(productId, productType, formattedPrice, priceCurrencyCode));
    }

    /** For tests only: makes the store pay for (true) or cancel (false) every purchase flow. */
    public static void setPaysForTest(boolean pays) {
        paysForTest = pays;
    }

    /** The store's side: empties the catalogue and the purchases owned, and answers unpaid again. */
    public static void resetStore() {
        catalogue.clear();
        owned.clear();
        paysForTest = false;
    }

    /**
     * The context is ignored; Play Billing uses it to bind to the Play Store's billing service.
     */
    public static Builder newBuilder(Context context) {
        return new Builder();
    }

    public static final class Builder {
        private PurchasesUpdatedListener listener;

        public Builder enablePendingPurchases() {
            return this;
        }

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        /**
         * Builds even when no listener was set; Play Billing's build throws in that case.
         */
        public BillingClient build() {
            return new BillingClient(listener);
        }
    }

    private BillingResult result(int responseCode) {
        return new BillingResult(ready ? responseCode : BillingResponseCode.SERVICE_DISCONNECTED, "");
    }

    /**
     * Marks the client ready at once and always reports OK; Play Billing becomes ready only when
     * setup succeeds, and setup can fail.
     */
    public void startConnection(BillingClientStateListener stateListener) {
        ready = true;
        mainHandler.post(() -> stateListener.onBillingSetupFinished(result(BillingResponseCode.OK)));
    }

    public void endConnection() {
        ready = false;
    }

    public boolean isReady() {
        return ready;
    }

    /**
     * Reports OK for any feature name while connected; Play Billing answers for each feature from
     * the Play Store.
     */
    public BillingResult isFeatureSupported(String feature) {
        return result(BillingResponseCode.OK);
    }

    public void queryProductDetailsAsync(QueryProductDetailsParams params, ProductDetailsResponseListener responseListener) {
        mainHandler.post(() -> {
            List<ProductDetails> found = new ArrayList<>();
            for (QueryProductDetailsParams.Product product : params.productList) {
                ProductDetails details = catalogue.get(product.productId);
                if (details != null && details.getProductType().equals(product.productType)) found.add(details);
            }
            responseListener.onProductDetailsResponse(result(BillingResponseCode.OK), found);
        });
    }

    /**
     * Shows no purchase screen: the outcome comes from the shared store state, where Play Billing
     * leaves it to the user.
     */
    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        if (!ready) return result(BillingResponseCode.SERVICE_DISCONNECTED);
        if (params.productDetailsParamsList.isEmpty()) return result(BillingResponseCode.DEVELOPER_ERROR);
        String productId = params.productDetailsParamsList.get(0).productDetails.getProductId();
        mainHandler.post(() -> {
            for (JSONObject purchase : owned.values()) {
                if (productId.equals(purchase.optString("productId"))) {
                    listener.onPurchasesUpdated(result(BillingResponseCode.ITEM_ALREADY_OWNED), null);
                    return;
                }
            }
            if (!paysForTest) {
                listener.onPurchasesUpdated(result(BillingResponseCode.USER_CANCELED), null);
                return;
            }
            try {
                JSONObject json = new JSONObject()
                        .put("orderId", "GPA." + UUID.randomUUID())
                        .put("productId", productId)
                        .put("purchaseTime", System.currentTimeMillis())
                        .put("purchaseState", Purchase.PurchaseState.PURCHASED)
                        .put("purchaseToken", UUID.randomUUID().toString())
                        .put("obfuscatedAccountId", params.obfuscatedAccountId)
                        .put("obfuscatedProfileId", params.obfuscatedProfileId)
                        .put("acknowledged", false);
                owned.put(json.getString("purchaseToken"), json);
                listener.onPurchasesUpdated(result(BillingResponseCode.OK), Collections.singletonList(toPurchase(json)));
            } catch (JSONException e) {
                listener.onPurchasesUpdated(result(BillingResponseCode.ERROR), null);
            }
        });
        return result(BillingResponseCode.OK);
    }

    public void acknowledgePurchase(AcknowledgePurchaseParams params, AcknowledgePurchaseResponseListener responseListener) {
        mainHandler.post(() -> {
            JSONObject purchase = ready ? owned.get(params.purchaseToken) : null;
            if (purchase != null) {
                try {
                    purchase.put("acknowledged", true);
                } catch (JSONException ignored) {
                }
            }
            responseListener.onAcknowledgePurchaseResponse(result(purchase != null ? BillingResponseCode.OK : BillingResponseCode.ITEM_NOT_OWNED));
        });
    }

    public void consumeAsync(ConsumeParams params, ConsumeResponseListener responseListener) {
        mainHandler.post(() -> {
            boolean removed = ready && owned.remove(params.purchaseToken) != null;
            responseListener.onConsumeResponse(result(removed ? BillingResponseCode.OK : BillingResponseCode.ITEM_NOT_OWNED), params.purchaseToken);
        });
    }

    public void queryPurchasesAsync(QueryPurchasesParams params, PurchasesResponseListener responseListener) {
        mainHandler.post(() -> {
            List<Purchase> purchases = new ArrayList<>();
            for (JSONObject json : owned.values()) {
                ProductDetails details = catalogue.get(json.optString("productId"));
                // Finds each purchase's type through the catalogue, so one whose product was never
                // added is skipped; Play Billing reports it anyway.
                if (details != null && details.getProductType().equals(params.productType)) purchases.add(toPurchase(json));
            }
            responseListener.onQueryPurchasesResponse(result(BillingResponseCode.OK), purchases);
        });
    }

    private static Purchase toPurchase(JSONObject json) {
        try {
            return new Purchase(json.toString(), "");
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }
}
