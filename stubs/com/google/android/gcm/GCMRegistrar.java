package com.google.android.gcm;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;

import java.util.Arrays;

/**
 * Stand-in for the GCM client library's registrar, which this build does not have. No push server
 * is reached: register only sends the request intent. The id arrives when the GCM registration
 * intent is delivered to the app's GCMBaseIntentService, which stores it here.
 */
public final class GCMRegistrar {

    static final String PREFS = "gcm_client";
    static final String KEY_REG_ID = "registration_id";
    public static final String PERMISSION_RECEIVE = "com.google.android.c2dm.permission.RECEIVE";

    private GCMRegistrar() {
    }

    /** GCM needs Android 2.2 (API 8) or newer. */
    public static void checkDevice(Context context) {
        if (Build.VERSION.SDK_INT < 8) {
            throw new UnsupportedOperationException("Device must be at least API Level 8 (instead of " + Build.VERSION.SDK_INT + ")");
        }
    }

    /** The app must ask for the permission to receive GCM messages. */
    public static void checkManifest(Context context) {
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_PERMISSIONS);
            if (info.requestedPermissions == null || !Arrays.asList(info.requestedPermissions).contains(PERMISSION_RECEIVE)) {
                throw new IllegalStateException("Application does not define permission " + PERMISSION_RECEIVE);
            }
        } catch (PackageManager.NameNotFoundException e) {
            throw new IllegalStateException("Could not get package info for " + context.getPackageName(), e);
        }
    }

    /** The stored registration id, or "" when there is none. */
    public static String getRegistrationId(Context context) {
        return prefs(context).getString(KEY_REG_ID, "");
    }

    public static void register(Context context, String... senderIds) {
        Intent intent = new Intent("com.google.android.c2dm.intent.REGISTER");
        intent.setPackage("com.google.android.gsf");
        intent.putExtra("app", context.getPackageName());
        intent.putExtra("sender", String.join(",", senderIds));
        context.startService(intent);
    }

    static void setRegistrationId(Context context, String regId) {
        prefs(context).edit().putString(KEY_REG_ID, regId).commit();
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }
}
