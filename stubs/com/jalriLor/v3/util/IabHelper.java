/*
 * Keeps the purchase state in memory: the owned list fills from handleActivityResult and empties
 * through consumeAsync, and lastPurchase supplies the token.
 */
package com.jalriLor.v3.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.util.Log;

import org.json.JSONException;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the Play in-app billing helper; no store is reached and this build never pays.
 * Setup succeeds, the inventory starts empty, and a purchase flow opens the store's purchase
 * screen for a result: it ends without a purchase unless the result delivered to
 * handleActivityResult carries purchase data (only a test's own result does), which then becomes
 * owned until consumed. Callbacks go through the handler when one is set.
 */
public class IabHelper {

    public static final int BILLING_RESPONSE_RESULT_OK = 0;
    public static final int IABHELPER_BAD_RESPONSE = -1002;
    public static final int IABHELPER_USER_CANCELLED = -1005;
    public static final int IABHELPER_UNKNOWN_ERROR = -1008;
    public static final String ACTION_PURCHASE = "com.android.vending.billing.PURCHASE";
    public static final String RESPONSE_INAPP_PURCHASE_DATA = "INAPP_PURCHASE_DATA";

    public interface OnIabSetupFinishedListener {
        void onIabSetupFinished(IabResult result);
    }

    public interface QueryInventoryFinishedListener {
        void onQueryInventoryFinished(IabResult result, Inventory inv);
    }

    public interface OnIabPurchaseFinishedListener {
        void onIabPurchaseFinished(IabResult result, Purchase info);
    }

    public interface OnConsumeMultiFinishedListener {
        void onConsumeMultiFinished(List<Purchase> purchases, List<IabResult> results);
    }

    private boolean debug;
    private boolean setupDone;
    private Handler handler;
    private final List<Purchase> owned = new ArrayList<Purchase>();
    private Purchase lastPurchase;
    private int pendingRequestCode = -1;
    private OnIabPurchaseFinishedListener pendingListener;

    /** No store signs anything here, so the key is not used. */
    public IabHelper(Context ctx, String base64PublicKey) {
    }

    public void enableDebugLogging(boolean enable) {
        debug = enable;
    }

    public void setHandler(Handler h) {
        handler = h;
    }

    public void dispose() {
        setupDone = false;
        pendingListener = null;
    }

    public void startSetup(final OnIabSetupFinishedListener listener) {
        setupDone = true;
        final IabResult result = new IabResult(BILLING_RESPONSE_RESULT_OK, "Setup successful.");
        deliver(new Runnable() {
            public void run() {
                listener.onIabSetupFinished(result);
            }
        });
    }

    public void queryInventoryAsync(final QueryInventoryFinishedListener listener) {
        final IabResult result = setupDone
                ? new IabResult(BILLING_RESPONSE_RESULT_OK, "Inventory refresh successful.")
                : new IabResult(IABHELPER_UNKNOWN_ERROR, "IAB helper is not set up.");
        final Inventory inv = new Inventory(owned);
        deliver(new Runnable() {
            public void run() {
                listener.onQueryInventoryFinished(result, inv);
            }
        });
    }

    public void launchPurchaseFlow(Activity act, String sku, int requestCode,
            final OnIabPurchaseFinishedListener listener, String extraData) {
        // When setup has not been done, this version reports an error result to the listener,
        // whereas the public sample helper's setup check throws IllegalStateException.
        if (!setupDone) {
            final IabResult result = new IabResult(IABHELPER_UNKNOWN_ERROR, "IAB helper is not set up.");
            deliver(new Runnable() {
                public void run() {
                    listener.onIabPurchaseFinished(result, null);
                }
            });
            return;
        }
        pendingRequestCode = requestCode;
        pendingListener = listener;
        Intent intent = new Intent(ACTION_PURCHASE);
        intent.putExtra("sku", sku);
        intent.putExtra("developerPayload", extraData);
        act.startActivityForResult(intent, requestCode);
    }

    /** True when the result belongs to the purchase flow in progress, which it then ends. */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode != pendingRequestCode || pendingListener == null) {
            return false;
        }
        OnIabPurchaseFinishedListener listener = pendingListener;
        pendingListener = null;
        pendingRequestCode = -1;

        String json = data == null ? null : data.getStringExtra(RESPONSE_INAPP_PURCHASE_DATA);
        if (resultCode != Activity.RESULT_OK) {
            listener.onIabPurchaseFinished(new IabResult(IABHELPER_USER_CANCELLED, "User canceled."), null);
        } else if (json == null) {
            listener.onIabPurchaseFinished(new IabResult(IABHELPER_BAD_RESPONSE, "No purchase data."), null);
        } else {
            try {
                // Any parseable purchase JSON is accepted here, whereas the public sample helper
                // first verifies the data's signature against the public key and fails the
                // purchase on a mismatch.
                Purchase p = new Purchase(json);
                owned.add(p);
                lastPurchase = p;
                listener.onIabPurchaseFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Success"), p);
            } catch (JSONException e) {
                listener.onIabPurchaseFinished(new IabResult(IABHELPER_BAD_RESPONSE, "Bad purchase data."), null);
            }
        }
        return true;
    }

    public void consumeAsync(List<Purchase> purchases, final OnConsumeMultiFinishedListener listener) {
        final List<Purchase> list = new ArrayList<Purchase>(purchases);
        final List<IabResult> results = new ArrayList<IabResult>();
        for (Purchase p : list) {
            results.add(owned.remove(p)
                    ? new IabResult(BILLING_RESPONSE_RESULT_OK, "Successful consume of sku " + p.getSku())
                    : new IabResult(8, "Item not owned: " + p.getSku()));
        }
        deliver(new Runnable() {
            public void run() {
                listener.onConsumeMultiFinished(list, results);
            }
        });
    }

    /** Token of the latest purchase made, or null before any. */
    public String getPurchaseToken() {
        return lastPurchase == null ? null : lastPurchase.getToken();
    }

    private void deliver(Runnable r) {
        if (debug) {
            Log.d("IabHelper", "delivering result");
        }
        if (handler != null) {
            handler.post(r);
        } else {
            r.run();
        }
    }
}
