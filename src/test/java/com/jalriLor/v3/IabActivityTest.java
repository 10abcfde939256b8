/*
 * Runs IabActivity's static billing API inside a real StartActivity under Robolectric, and checks
 * the result code, purchase data, token and restore flag it reports after setup, purchase flows, a
 * restore query and a consume. Each test starts from a freshly set-up StartActivity with
 * IabActivity's instance and purchase statics reset by reflection. purchaseFlow is the common
 * first step: the test itself answers the launched purchase screen through receiveResult.
 */
package com.jalriLor.v3;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;

import com.ixvalio.cookrecipe.StartActivity;
import com.jalriLor.v3.util.IabHelper;

import java.lang.reflect.Field;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;

/** Billing as StartActivity sets it up, over the billing stand-in that answers unpaid. */
@RunWith(RobolectricTestRunner.class)
public class IabActivityTest {

    private static final String COIN = "{\"productId\":\"coin_100\",\"purchaseToken\":\"tok-1\"}";
    private StartActivity a;

    @Before
    public void startGame() throws Exception {
        // a new process: StartActivity.onDestroy ends it, and with it these statics
        Field instance = IabActivity.class.getDeclaredField("instance");
        // setAccessible lets reflection read and write the field whatever its declared access.
        instance.setAccessible(true);
        // For a static field the object argument to set is ignored, so null is passed.
        instance.set(null, null);
        Field purchase = IabActivity.class.getDeclaredField("purchase");
        purchase.setAccessible(true);
        ((List<?>) purchase.get(null)).clear();
        a = Robolectric.buildActivity(StartActivity.class).setup().get();
        // Idling runs anything setup posted to the main looper, such as the inventory answer,
        // before the first assertion.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private IntentForResult purchaseFlow(String sku) {
        IabActivity.requestPurchase(sku);
        // -1 is the value the tests read as a pending request.
        assertEquals("no result yet", -1, IabActivity.getPurchaseResult());
        IntentForResult flow = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(IabHelper.ACTION_PURCHASE, flow.intent.getAction());
        // 10001 is the request code the tests expect IabActivity to use, and isPurchaseResult is
        // tested with it below.
        assertEquals(10001, flow.requestCode);
        return flow;
    }

    @Test
    public void setupQueriesAnEmptyInventory() {
        assertTrue(IabActivity.getPurchaseSupported());
        // After setup, an empty inventory is expected to report result 0, empty data, nothing to
        // restore and no token.
        assertEquals(0, IabActivity.getPurchaseResult());
        assertEquals("", IabActivity.getPurchaseData());
        assertFalse(IabActivity.checkRestorePurchase());
        assertNull(IabActivity.getPurchaseToken());
    }

    @Test
    public void purchaseFlowEndsUnpaidUnlessTheResultCarriesAPurchase() {
        IntentForResult flow = purchaseFlow("coin_100");
        // A cancelled result reaches the helper's handleActivityResult with resultCode not OK,
        // which reports -1005 before any purchase data is read.
        shadowOf(a).receiveResult(flow.intent, Activity.RESULT_CANCELED, null);
        assertEquals(-1005, IabActivity.getPurchaseResult());
        assertNull(IabActivity.getPurchaseData());
        // The error dialog only appears once the main looper has run.
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog error = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue("the error is shown", error.isShowing());
        assertTrue(shadowOf(error).getMessage().toString().startsWith("Error: Error purchasing"));

        flow = purchaseFlow("coin_100");
        // RESULT_OK with no purchase extra gives -1002, and nothing is added to the owned list.
        shadowOf(a).receiveResult(flow.intent, Activity.RESULT_OK, new Intent());
        assertEquals(-1002, IabActivity.getPurchaseResult());
        assertFalse(IabActivity.checkRestorePurchase());

        flow = purchaseFlow("coin_100");
        shadowOf(a).receiveResult(flow.intent, Activity.RESULT_OK,
                new Intent().putExtra(IabHelper.RESPONSE_INAPP_PURCHASE_DATA, COIN));
        assertEquals(0, IabActivity.getPurchaseResult());
        assertEquals(COIN, IabActivity.getPurchaseData());
        // "tok-1" is the purchaseToken field inside COIN.
        assertEquals("tok-1", IabActivity.getPurchaseToken());
        assertTrue(IabActivity.checkRestorePurchase());

        IabActivity.consumePurchase();
        shadowOf(Looper.getMainLooper()).idle();
        // Consuming removes the purchase from the helper's owned list, so there is nothing left to
        // restore.
        assertFalse(IabActivity.checkRestorePurchase());
    }

    @Test
    public void onlyThePendingPurchaseResultIsTaken() {
        IabActivity iab = IabActivity.getInstance(a, null, "");
        // Before any flow starts, nothing is pending, so even request code 10001 is turned away.
        assertFalse("no flow pending", iab.isPurchaseResult(10001, Activity.RESULT_OK, null));

        IntentForResult flow = purchaseFlow("coin_100");
        // A different request code leaves the pending flow in place, so the later cancel still
        // ends it with -1005.
        assertFalse("another request", iab.isPurchaseResult(7, Activity.RESULT_OK, null));
        assertEquals(-1, IabActivity.getPurchaseResult());
        shadowOf(a).receiveResult(flow.intent, Activity.RESULT_CANCELED, null);
        assertEquals(-1005, IabActivity.getPurchaseResult());
    }

    @Test
    public void restoreSeesWhatTheInventoryHolds() {
        IntentForResult flow = purchaseFlow("coin_100");
        shadowOf(a).receiveResult(flow.intent, Activity.RESULT_OK,
                new Intent().putExtra(IabHelper.RESPONSE_INAPP_PURCHASE_DATA, COIN));
        IabActivity.getPurchases();
        // getPurchases gives no answer until the main looper runs, so the result reads -1 until
        // the idle below.
        assertEquals(-1, IabActivity.getPurchaseResult());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, IabActivity.getPurchaseResult());
        assertEquals(COIN, IabActivity.getPurchaseData());
    }
}
