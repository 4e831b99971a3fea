/*
 * Wraps the Google Play BillingClient in a lazily created singleton: getInstance connects while
 * there is no client, and connect does nothing unless the use_google_play resource is true.
 * Product queries, the purchase flow and the purchase query each check isConnected first, and
 * otherwise answer at once with a failure or an empty list. Store results of a flow arrive in
 * onPurchasesUpdated, which keeps only PURCHASED items, caches them in purchases and hands them to
 * the one pending flowListener; queryUserPurchases refreshes the same cache.
 */
package ag.a24h.system;

import ag.a24h.R;
import ag.common.tools.WinTools;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.PendingPurchasesParams;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.android.billingclient.api.QueryPurchasesParams;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Google Play billing, used only when R.bool.use_google_play is set. It never grants anything by
 * itself: purchases it gets from the store are handed to the caller, which reports them to the
 * server (Billing.notifyPayment); without a store connection every query answers empty.
 */
public class BillingWrapper {
    private static final String TAG = "BillingWrapper";

    /**
     * Created by getInstance on first use, with no locking.
     */
    private static BillingWrapper instance;

    public interface Query {
        void onResult(List<ProductDetails> list);

        void onFailed();
    }

    public interface PurchasesListener {
        void onResult(List<Purchase> list);
    }

    private BillingClient client;
    /**
     * Set by the setup callback and cleared on disconnect; isConnected also asks the client
     * itself.
     */
    private boolean connected = false;
    /**
     * Listener of the purchase flow in progress; a later launch replaces it, and it is cleared as
     * soon as it is called.
     */
    private PurchasesListener flowListener;
    /**
     * Starts as an empty array and is only ever replaced by arrays, so callers never get null.
     */
    private Purchase[] purchases = new Purchase[0];

    public static BillingWrapper getInstance() {
        if (instance == null) instance = new BillingWrapper();
        // A connect attempt runs on each call while client is null, so a missing store or a failed
        // build is tried again next time.
        if (instance.client == null) instance.connect();
        return instance;
    }

    protected void connect() {
        Context context = WinTools.getContext();
        // With no context or with the flag off, client stays null and every query answers failed
        // or empty.
        if (context == null || !context.getResources().getBoolean(R.bool.use_google_play)) return;
        try {
            // The application context keeps the client from holding an activity; setListener
            // routes flow results to onPurchasesUpdated.
            client = BillingClient.newBuilder(context.getApplicationContext())
                    .setListener(this::onPurchasesUpdated)
                    .enablePendingPurchases(PendingPurchasesParams.newBuilder().enableOneTimeProducts().build())
                    .build();
            client.startConnection(new BillingClientStateListener() {
                @Override
                public void onBillingSetupFinished(BillingResult result) {
                    // Only an OK setup counts as connected. After a disconnect, connected stays
                    // false, because getInstance rebuilds the client only when client is null.
                    connected = result.getResponseCode() == BillingClient.BillingResponseCode.OK;
                    Log.i(TAG, "setup: " + result.getResponseCode());
                }

                @Override
                public void onBillingServiceDisconnected() {
                    connected = false;
                }
            });
        } catch (RuntimeException | LinkageError e) {
            Log.i(TAG, "billing unavailable", e);
            // Dropping the client makes the next getInstance try to connect again.
            client = null;
            connected = false;
        }
    }

    public boolean isConnected() {
        try {
            // isReady may throw; any runtime exception counts as not connected.
            return connected && client != null && client.isReady();
        } catch (RuntimeException e) {
            return false;
        }
    }

    /** Looks up one subscription product in the store. */
    public void querySubs(String productId, Query query) {
        // Fails at once, so the caller still gets a callback when there is no store.
        if (!isConnected()) {
            query.onFailed();
            return;
        }
        List<QueryProductDetailsParams.Product> products = new ArrayList<>();
        products.add(QueryProductDetailsParams.Product.newBuilder()
                .setProductId(productId)
                .setProductType(BillingClient.ProductType.SUBS)
                .build());
        client.queryProductDetailsAsync(QueryProductDetailsParams.newBuilder().setProductList(products).build(),
                (result, list) -> {
                    // A null list on OK becomes an empty list; any other response code reports
                    // failure.
                    if (result.getResponseCode() == BillingClient.BillingResponseCode.OK)
                        query.onResult(list == null ? Collections.emptyList() : list);
                    else
                        query.onFailed();
                });
    }

    /**
     * Opens the store's purchase screen. The listener gets what the store reports afterwards;
     * a cancelled or failed flow gives an empty list.
     */
    public void launchPurchaseFlow(ProductDetails productDetails, String oldToken, PurchasesListener listener) {
        Activity activity = WinTools.CurrentActivity();
        // A missing store, activity or product ends the flow at once with an empty list, the same
        // answer as a cancelled purchase.
        if (!isConnected() || activity == null || productDetails == null) {
            listener.onResult(Collections.emptyList());
            return;
        }
        BillingFlowParams.ProductDetailsParams.Builder pdp = BillingFlowParams.ProductDetailsParams.newBuilder()
                .setProductDetails(productDetails);
        List<ProductDetails.SubscriptionOfferDetails> offers = productDetails.getSubscriptionOfferDetails();
        // Only the first offer's token is used, so whichever offer the store lists first is the
        // one bought.
        if (offers != null && !offers.isEmpty()) pdp.setOfferToken(offers.get(0).getOfferToken());
        List<BillingFlowParams.ProductDetailsParams> list = new ArrayList<>();
        list.add(pdp.build());
        BillingFlowParams.Builder params = BillingFlowParams.newBuilder().setProductDetailsParamsList(list);
        // With an old purchase token, the flow replaces that subscription with time-based
        // proration instead of adding a second one.
        if (oldToken != null && !oldToken.isEmpty())
            params.setSubscriptionUpdateParams(BillingFlowParams.SubscriptionUpdateParams.newBuilder()
                    .setOldPurchaseToken(oldToken)
                    .setSubscriptionReplacementMode(BillingFlowParams.SubscriptionUpdateParams.ReplacementMode.WITH_TIME_PRORATION)
                    .build());
        // Stored before the launch so that onPurchasesUpdated finds it when the store reports the
        // result.
        flowListener = listener;
        BillingResult result = client.launchBillingFlow(activity, params.build());
        // A refused launch clears the pending listener and answers it here with an empty list.
        if (result.getResponseCode() != BillingClient.BillingResponseCode.OK) {
            flowListener = null;
            listener.onResult(Collections.emptyList());
        }
    }

    private void onPurchasesUpdated(BillingResult result, List<Purchase> list) {
        List<Purchase> done = new ArrayList<>();
        // Errors, cancels and PENDING purchases all leave done empty.
        if (result.getResponseCode() == BillingClient.BillingResponseCode.OK && list != null)
            for (Purchase p : list)
                if (p.getPurchaseState() == Purchase.PurchaseState.PURCHASED) done.add(p);
        // An empty result keeps the previous cache, whereas queryUserPurchases always overwrites
        // it.
        if (!done.isEmpty()) purchases = done.toArray(new Purchase[0]);
        PurchasesListener listener = flowListener;
        // The listener is read and cleared before the call, so updates with no flow pending go to
        // no one, and a new flow started inside the callback keeps its own listener.
        flowListener = null;
        if (listener != null) listener.onResult(done);
    }

    /** The store purchases last seen by this wrapper. */
    public Purchase[] getPurchases() {
        // Returns the cached array itself.
        return purchases;
    }

    /** The user's active store subscriptions; empty when the store is not connected. */
    public void queryUserPurchases(PurchasesListener listener) {
        if (!isConnected()) {
            listener.onResult(Collections.emptyList());
            return;
        }
        client.queryPurchasesAsync(QueryPurchasesParams.newBuilder().setProductType(BillingClient.ProductType.SUBS).build(),
                (result, list) -> {
                    List<Purchase> owned = new ArrayList<>();
                    if (result.getResponseCode() == BillingClient.BillingResponseCode.OK && list != null)
                        for (Purchase p : list)
                            if (p.getPurchaseState() == Purchase.PurchaseState.PURCHASED) owned.add(p);
                    // Overwritten even when the query failed, in which case the cache becomes
                    // empty.
                    purchases = owned.toArray(new Purchase[0]);
                    listener.onResult(owned);
                });
    }
}
