/*
 * Starts MarketLiaiseService with the market id and package extras, and checks that a market id is
 * saved in the SDK_MARKET_INFO preferences under the package name only when both extras are
 * non-empty. A later id for the same package replaces the earlier one.
 */
package com.qualefen.sdk.market.pf.service;

import static org.junit.Assert.*;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MarketLiaiseServiceTest {

    private static void deliver(String marketId, String pkg) {
        Intent intent = new Intent().putExtra("apl_market_id", marketId).putExtra("apl_market_package", pkg);
        // handleIntent runs the service's intent handling on the test thread, so the preferences
        // can be read as soon as this call returns.
        Robolectric.buildIntentService(MarketLiaiseService.class, intent).create().handleIntent();
    }

    @Test
    public void storesMarketIdByPackageOnlyWhenBothAreGiven() {
        SharedPreferences prefs = RuntimeEnvironment.getApplication().getSharedPreferences("SDK_MARKET_INFO", Context.MODE_PRIVATE);
        deliver("", "com.ixvalio.cookrecipe");
        deliver("m-1", null);
        assertTrue(prefs.getAll().isEmpty());

        deliver("m-1", "com.ixvalio.cookrecipe");
        deliver("m-2", "com.ixvalio.cookrecipe");
        assertEquals(1, prefs.getAll().size());
        assertEquals("m-2", prefs.getString("com.ixvalio.cookrecipe", null));
    }
}
