// Stand-in for Google Play Billing's client. There is no store here: it connects, knows no products and no
// purchases, and every purchase flow ends with USER_CANCELED. Only a test's own call (addTestProduct,
// addTestPurchase, clearTestData) may put products or purchases in the "store"; the app never calls them.
// Answers reach the listeners on the main thread after the call returns, as the store's would.
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class BillingClient {
    private static final Map<String, SkuDetails> storeProducts = new LinkedHashMap<>();
    private static final Map<String, Purchase> storePurchases = new LinkedHashMap<>();
    private final Handler main = new Handler(Looper.getMainLooper());
    private final PurchasesUpdatedListener listener;
    private boolean ready;

    /**
     * Only a few of the library's response codes are defined here; the library has more, such as
     * BILLING_UNAVAILABLE and ERROR.
     */
    public static final class BillingResponseCode {
        public static final int SERVICE_DISCONNECTED = -1;
        public static final int OK = 0;
        public static final int USER_CANCELED = 1;
        public static final int ITEM_UNAVAILABLE = 4;
        public static final int DEVELOPER_ERROR = 5;
        public static final int ITEM_ALREADY_OWNED = 7;
    }

    /**
     * Only INAPP exists here, while the library also defines SUBS for subscriptions.
     */
    public static final class SkuType {
        public static final String INAPP = "inapp";
    }

    private BillingClient(PurchasesUpdatedListener listener) {
        this.listener = listener;
    }

    /**
     * The context is ignored here, unlike the library, whose client binds to the Play Store
     * service through it.
     */
    public static Builder newBuilder(Context context) {
        return new Builder();
    }

    public static class Builder {
        private PurchasesUpdatedListener listener;

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        /**
         * A no-op here, so build() succeeds without it, whereas the library's build() throws
         * IllegalArgumentException when pending purchases were not enabled.
         */
        public Builder enablePendingPurchases() {
            return this;
        }

        public BillingClient build() {
            if (listener == null) throw new IllegalArgumentException("Please provide a valid listener for purchases updates.");
            return new BillingClient(listener);
        }
    }

    private static BillingResult result(int code, String message) {
        return BillingResult.newBuilder().setResponseCode(code).setDebugMessage(message).build();
    }

    private BillingResult notReady() {
        return ready ? null : result(BillingResponseCode.SERVICE_DISCONNECTED, "Billing service is not connected");
    }

    public boolean isReady() {
        return ready;
    }

    public void startConnection(final BillingClientStateListener stateListener) {
        // The client reports ready at once, before the setup callback runs, while the library's
        // client stays not ready until its service connection is made.
        ready = true;
        main.post(new Runnable() {
            public void run() {
                stateListener.onBillingSetupFinished(result(BillingResponseCode.OK, ""));
            }
        });
    }

    public void endConnection() {
        ready = false;
    }

    public void querySkuDetailsAsync(SkuDetailsParams params, final SkuDetailsResponseListener responseListener) {
        final BillingResult error = notReady();
        final List<SkuDetails> found = new ArrayList<>();
        synchronized (storeProducts) {
            for (String sku : params.getSkusList()) {
                SkuDetails details = storeProducts.get(sku);
                if (details != null && params.getSkuType().equals(details.getType())) found.add(details);
            }
        }
        main.post(new Runnable() {
            public void run() {
                responseListener.onSkuDetailsResponse(error != null ? error : result(BillingResponseCode.OK, ""),
                        error != null ? null : found);
            }
        });
    }

    /**
     * The type is ignored and every held purchase is returned, unlike the library, which returns
     * only purchases of the asked type.
     */
    public Purchase.PurchasesResult queryPurchases(String skuType) {
        BillingResult error = notReady();
        if (error != null) return new Purchase.PurchasesResult(error, null);
        synchronized (storePurchases) {
            return new Purchase.PurchasesResult(result(BillingResponseCode.OK, ""),
                    new ArrayList<>(storePurchases.values()));
        }
    }

    /** Opens no store screen: the flow ends at once as if the user backed out (USER_CANCELED). */
    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        BillingResult error = notReady();
        if (error != null) return error;
        synchronized (storeProducts) {
            if (!storeProducts.containsKey(params.getSkuDetails().getSku()))
                return result(BillingResponseCode.ITEM_UNAVAILABLE, "Unknown product");
        }
        main.post(new Runnable() {
            public void run() {
                listener.onPurchasesUpdated(result(BillingResponseCode.USER_CANCELED, "User canceled"), null);
            }
        });
        return result(BillingResponseCode.OK, "");
    }

    public void acknowledgePurchase(AcknowledgePurchaseParams params, final AcknowledgePurchaseResponseListener responseListener) {
        BillingResult answer = notReady();
        if (answer == null) {
            answer = result(BillingResponseCode.DEVELOPER_ERROR, "Unknown purchase token");
            synchronized (storePurchases) {
                for (Purchase p : storePurchases.values()) {
                    if (p.getPurchaseToken().equals(params.getPurchaseToken())) {
                        p.acknowledged = true;
                        answer = result(BillingResponseCode.OK, "");
                    }
                }
            }
        }
        final BillingResult finalAnswer = answer;
        main.post(new Runnable() {
            public void run() {
                responseListener.onAcknowledgePurchaseResponse(finalAnswer);
            }
        });
    }

    /** Test only: makes the store offer an in-app product at this price. */
    public static void addTestProduct(String sku, String price) throws JSONException {
        SkuDetails details = new SkuDetails(new JSONObject().put("productId", sku).put("type", SkuType.INAPP)
                .put("price", price).toString());
        synchronized (storeProducts) {
            storeProducts.put(sku, details);
        }
    }

    /** Test only: makes the store hold a (not yet acknowledged) purchase of this product. */
    public static void addTestPurchase(String sku) throws JSONException {
        Purchase purchase = new Purchase(new JSONObject().put("productId", sku).put("purchaseToken", "test-token-" + sku)
                .put("purchaseState", Purchase.PurchaseState.PURCHASED).put("acknowledged", false).toString(), "");
        synchronized (storePurchases) {
            storePurchases.put(sku, purchase);
        }
    }

    /** Test only: empties the store again. */
    public static void clearTestData() {
        synchronized (storeProducts) {
            storeProducts.clear();
        }
        synchronized (storePurchases) {
            storePurchases.clear();
        }
    }
}
