package com.crashlytics.android;

import android.content.Context;
import android.util.Log;

/**
 * Stand-in for the Crashlytics crash-report SDK, which this build does not have. start only logs;
 * no report is sent anywhere.
 */
public class Crashlytics {

    public static void start(Context context) {
        Log.i("Crashlytics", "started for " + context.getPackageName());
    }
}
