/*
 * Writes debug-level Android log lines, with or without a throwable, tagged with the given class's
 * simple name.
 */
package com.qualefen.sdk.market.pf.common.logging;

import android.util.Log;

public class MarketSdkLog {

    public static void debug(Class<?> clazz, String message) {
        Log.d(clazz.getSimpleName(), message);
    }

    public static void debug(Class<?> clazz, String message, Throwable tr) {
        Log.d(clazz.getSimpleName(), message, tr);
    }
}
