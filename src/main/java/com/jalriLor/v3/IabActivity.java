/*
 * Wraps an IabHelper for in-app billing behind one shared instance and static state that callers
 * poll. getInstance stores the activity, handler and helper on its first call and ignores its
 * arguments after that; the static billing calls use the helper it made, so getInstance must come
 * first. startSetUp starts the helper and, when setup succeeds, queries owned items. The inventory
 * and purchase listeners fill the purchase list, purchaseData and purchaseResult; requestPurchase
 * sets the result to -1 until its listener replaces it. consumePurchase consumes the held
 * purchases, and errors are shown in dialogs posted through the handler.
 */
package com.jalriLor.v3;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Handler;
import android.util.Log;

import com.jalriLor.v3.util.IabHelper;
import com.jalriLor.v3.util.IabResult;
import com.jalriLor.v3.util.Inventory;
import com.jalriLor.v3.util.Purchase;

import java.util.ArrayList;
import java.util.List;

public class IabActivity {

    private static Activity cntx;
    private static Handler mHandler;
    /**
     * Original JSON of the last purchase, or of all owned items joined together after an inventory
     * query; null while a purchase flow is pending.
     */
    private static String purchaseData = null;
    /**
     * -1 while a query or purchase is pending, otherwise the code a listener stored.
     */
    private static int purchaseResult;

    private static IabActivity instance;
    /**
     * Purchases known to be owned, from inventory queries and finished purchases; consumePurchase
     * hands the whole list to the helper, and items are removed once consumed.
     */
    private static List<Purchase> purchase = new ArrayList<Purchase>();
    // Developer payload passed to the purchase flow
    private static String payload = null;

    /**
     * Only the first call's arguments are used; later calls return the same instance, which keeps
     * the first activity, handler and key.
     */
    public static IabActivity getInstance(Activity cn, Handler ha, String base64) {
        if (instance == null)
            instance = new IabActivity(cn, ha, base64);

        return instance;
    }

    private IabActivity(Activity cn, Handler ha, String base64) {
        cntx = cn;
        mHandler = ha;
        mHelper = new IabHelper(cn, base64);
        mHelper.enableDebugLogging(true);
        // The helper gets the same handler that alert posts its dialogs to.
        mHelper.setHandler(ha);
    }

    /**
     * Disposes of the helper and drops it; the instance itself is kept.
     */
    public void onDestroy() {
        if (mHelper != null) {
            mHelper.dispose();
            mHelper = null;
        }
    }

    // The helper object
    static IabHelper mHelper;
    /**
     * Request code sent with every purchase flow.
     */
    static final int requestCode = 10001;
    static final String TAG = "IabActivity";
    /**
     * Set by the setup callback; queryInventoryAsync and getPurchaseSupported read it.
     */
    static boolean mIsSetup = false;

    // Listener that's called when we finish querying the items and subscriptions we own
    static IabHelper.QueryInventoryFinishedListener mGotInventoryListener = new IabHelper.QueryInventoryFinishedListener() {
        @Override
        public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
            Log.d(TAG, "Query inventory finished.");

            // Is it a failure?
            if (result.isFailure()) {
                // On failure, purchaseResult keeps what it held (for example -1 after
                // getPurchases), and the error is shown in a dialog.
                complain("Failed to query inventory: " + result);
                return;
            }
            // 여기서 구매이력 확인 가능함
            Log.d(TAG, "Query inventory was successful.");
            String tmp = "";
            int i;
            // Each query adds to the list kept from earlier queries and purchases rather than
            // replacing it.
            List<Purchase> tmpInven = inventory.getAllPurchases();
            int cnt = tmpInven.size();
            Log.d(TAG, "You have " + cnt + " sku data");
            for (i = 0; i < cnt; i++) {
                purchase.add(tmpInven.get(i));
                // The JSON strings are joined with no separator, so two items give "{...}{...}"
                // and an empty inventory gives "" rather than null; the result 0 that follows
                // marks the query finished.
                tmp += tmpInven.get(i).getOriginalJson();
            }
            setPurchaseData(tmp);
            setPurchaseResult(0);
        }
    };

    // Listener that's called when a purchase flow finishes
    static IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {
        @Override
        public void onIabPurchaseFinished(IabResult result, Purchase info) {
            Log.d(TAG, "Purchase finished: " + result + ", purchase: " + info);

            // A failed purchase leaves purchaseData at the null set by requestPurchase.
            if (result.isFailure()) {
                complain("Error purchasing: " + result);
            } else {
                Log.d(TAG, "Purchase successful.");
                if (info != null) {
                    purchase.add(info);
                    purchaseData = info.getOriginalJson();
                }
            }

            // Each listed code is logged by name and stored unchanged as purchaseResult; any other
            // code leaves the -1 set by requestPurchase, so a caller polling the result keeps
            // waiting.
            switch (result.getResponse()) {
                case -1000:

                    Log.d(TAG, "IABHELPER_ERROR_BASE");
                    setPurchaseResult(-1000);
                    break;
                case -1001:

                    Log.d(TAG, "IABHELPER_REMOTE_EXCEPTION");
                    setPurchaseResult(-1001);
                    break;
                case -1002:

                    Log.d(TAG, "IABHELPER_BAD_RESPONSE");
                    setPurchaseResult(-1002);
                    break;
                case -1003:

                    Log.d(TAG, "IABHELPER_VERIFICATION_FAILED");
                    setPurchaseResult(-1003);
                    break;
                case -1004:

                    Log.d(TAG, "IABHELPER_SEND_INTENT_FAILED");
                    setPurchaseResult(-1004);
                    break;
                case -1005:

                    Log.d(TAG, "IABHELPER_USER_CANCELLED");
                    setPurchaseResult(-1005);
                    break;
                case -1006:

                    Log.d(TAG, "IABHELPER_UNKNOWN_PURCHASE_RESPONSE");
                    setPurchaseResult(-1006);
                    break;
                case -1007:

                    Log.d(TAG, "IABHELPER_MISSING_TOKEN");
                    setPurchaseResult(-1007);
                    break;
                case -1008:

                    Log.d(TAG, "IABHELPER_UNKNOWN_ERROR");
                    setPurchaseResult(-1008);
                    break;
                case 0:

                    Log.d(TAG, "RESULT_OK");
                    setPurchaseResult(0);
                    break;
                case 1:

                    Log.d(TAG, "RESULT_USER_CANCELED");
                    setPurchaseResult(1);
                    break;
                case 3:

                    Log.d(TAG, "RESULT_BILLING_UNAVAILABLE");
                    setPurchaseResult(3);
                    break;
                case 4:

                    Log.d(TAG, "RESULT_ITEM_UNAVAILABLE");
                    setPurchaseResult(4);
                    break;
                case 5:

                    Log.d(TAG, "RESULT_DEVELOPER_ERROR");
                    setPurchaseResult(5);
                    break;
                case 6:

                    Log.d(TAG, "RESULT_ERROR");
                    setPurchaseResult(6);
                    break;
                case 7:

                    Log.d(TAG, "RESULT_ITEM_ALREADY_OWNED");
                    setPurchaseResult(7);
                    break;
                case 8:

                    Log.d(TAG, "RESULT_ITEM_NOT_OWNED");
                    setPurchaseResult(8);
                    break;
            }
        } // onIabPurchaseFinished
    };

    // Listener that's called when we consume multi sku
    static IabHelper.OnConsumeMultiFinishedListener mConsumeFinishedListener =
            new IabHelper.OnConsumeMultiFinishedListener() {
                public void onConsumeMultiFinished(List<Purchase> purchases, List<IabResult> results) {

                    // results is read at the same index as purchases, one result per purchase.
                    int i, cnt = purchases.size();

                    for (i = 0; i < cnt; i++) {
                        IabResult result = results.get(i);

                        if (result.isSuccess()) {
                            // Successfully consumed, so drop it from the owned purchases
                            Log.d(TAG, "Consumption finished. Purchase: " + purchases.get(i) + ", result: " + results.get(i));
                            purchase.remove(purchases.get(i));

                        } else {

                            // A failed consume leaves the purchase in the list, so
                            // checkRestorePurchase still counts it.
                            complain("Error while consuming: " + results.get(i));
                        }
                    }
                }
            };

    public static void requestPurchase(String str) {

        Log.d(TAG, "User is clicked ProductId; launching purchase flow.");
        // Clearing both values before launching lets a caller polling them tell the new outcome
        // from the previous one.
        purchaseData = null;
        setPurchaseResult(-1);
        mHelper.launchPurchaseFlow(cntx, str, requestCode,
                mPurchaseFinishedListener, payload);
    }

    public boolean isPurchaseResult(int _requestCode, int resultCode, Intent data) {

        // Returns the helper's answer on whether it handled this activity result.
        if (!mHelper.handleActivityResult(_requestCode, resultCode, data)) {
            return false;
        }
        return true;
    }

    public static void consumePurchase() {
        // Hands the whole purchase list to the helper in one asynchronous call.
        if (purchase != null)
            mHelper.consumeAsync(purchase, mConsumeFinishedListener);
    }

    public static void getPurchases() { // 주신 품목 검색
        // Unlike queryInventoryAsync, this resets purchaseResult to -1 and does not check
        // mIsSetup.
        setPurchaseResult(-1);
        mHelper.queryInventoryAsync(mGotInventoryListener);
    }

    public void queryInventoryAsync() {
        // Does nothing until setup has succeeded.
        if (mIsSetup)
            mHelper.queryInventoryAsync(mGotInventoryListener);
    }

    /*
     * ADD - initialize Purchase Product
     */
    public void startSetUp() {
        mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
            public void onIabSetupFinished(IabResult result) {
                Log.d(TAG, "Setup finished");

                // A failed setup leaves mIsSetup false, so queryInventoryAsync does nothing and
                // getPurchaseSupported reports false.
                if (!result.isSuccess()) {
                    complain("Problem setting up in-app billing; " + result);
                    mIsSetup = false;
                    return;
                }
                // result is OK
                Log.d(TAG, "Setup successful.");

                mIsSetup = true;
                // Owned items are queried right after a successful setup, which fills the purchase
                // list and purchaseData.
                mHelper.queryInventoryAsync(mGotInventoryListener);
            }
        });
    }

    // Logs the error and passes it on to alert.
    static void complain(String message) {
        Log.e(TAG, "**** Error: " + message);
        alert("Error: " + message);
    }

    static void alert(final String message) {
        // Posts to the handler given at construction and builds and shows the dialog with the
        // stored activity.
        mHandler.post(new Runnable() {
            public void run() {
                AlertDialog.Builder bld = new AlertDialog.Builder(cntx);
                bld.setMessage(message);
                bld.setNeutralButton("OK", null);
                Log.d(TAG, "Showing alert dialog: " + message);
                bld.create().show();
            }
        });
    }

    public static String getPurchaseData() {
        return purchaseData;
    }

    public static void setPurchaseData(String _purchaseData) {
        Log.d(TAG, "QueryInventory finished. PurchaseData:" + _purchaseData);
        purchaseData = _purchaseData;
    }

    public static int getPurchaseResult() {
        return purchaseResult;
    }

    public static void setPurchaseResult(int _purchaseResult) {
        purchaseResult = _purchaseResult;
    }

    /**
     * true only after setup has finished successfully.
     */
    public static boolean getPurchaseSupported() {
        return mIsSetup;
    }

    public static void setRequestPurchase(String str) {
        requestPurchase(str);
    }

    public static void setPurchasePayload(String str) {
        // Stored for the next requestPurchase; null until set.
        payload = str;
    }

    public static String getPurchaseToken() {
        String token = mHelper.getPurchaseToken();
        return token;
    }

    public static boolean checkRestorePurchase() {
        // true when the list holds any purchase from a query or purchase that has not been
        // consumed successfully.
        int cnt = purchase.size();
        if (cnt != 0) {
            Log.d(TAG, "checkRestorePurchase purchase active");
            return true;
        } else {
            Log.d(TAG, "checkRestorePurchase purchase non");
            return false;
        }
    }
}
