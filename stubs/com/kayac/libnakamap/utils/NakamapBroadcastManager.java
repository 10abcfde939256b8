package com.kayac.libnakamap.utils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

/**
 * Stand-in for the Nakamap chat SDK's broadcast manager, which this build does not have. It hands
 * on to Android's own broadcast registration in the application context.
 */
public class NakamapBroadcastManager {

    private static NakamapBroadcastManager instance;
    private final Context context;

    private NakamapBroadcastManager(Context context) {
        this.context = context.getApplicationContext();
    }

    public static synchronized NakamapBroadcastManager getInstance(Context context) {
        if (instance == null || instance.context != context.getApplicationContext()) {
            instance = new NakamapBroadcastManager(context);
        }
        return instance;
    }

    public void registerReceiver(BroadcastReceiver receiver, IntentFilter filter) {
        context.registerReceiver(receiver, filter);
    }

    public void unregisterReceiver(BroadcastReceiver receiver) {
        context.unregisterReceiver(receiver);
    }

    public void sendBroadcast(Intent intent) {
        context.sendBroadcast(intent);
    }
}
