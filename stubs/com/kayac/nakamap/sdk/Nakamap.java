package com.kayac.nakamap.sdk;

import android.content.Context;
import android.content.Intent;

import com.kayac.libnakamap.utils.NakamapBroadcastManager;

import java.util.HashSet;
import java.util.Set;

/**
 * Stand-in for the Nakamap chat SDK client, which this build does not have; there is no chat
 * server. It keeps the unread count that badgeValue reports, the stamps unlocked and the chat
 * last opened. messageArrived is where a chat message comes in: it counts it as unread and, while
 * the unread observer runs, sends the "received_new_message" broadcast the app listens for.
 */
public class Nakamap {

    private static Nakamap client;

    private int unread = 0;
    private boolean observing = false;
    private String openedTarget = null;
    private final Set<String> unlockedStamps = new HashSet<String>();

    public static synchronized Nakamap sharedClient() {
        if (client == null) {
            client = new Nakamap();
        }
        return client;
    }

    public synchronized String badgeValue() {
        return String.valueOf(unread);
    }

    public synchronized void startUnreadObserver() {
        observing = true;
    }

    public synchronized void stopUnreadObserver() {
        observing = false;
    }

    /** Ready once the client has started observing for the running app. */
    public synchronized boolean isReady() {
        return observing;
    }

    /** Opens the chat for the target; what it shows is read, so the unread count is cleared. */
    public synchronized void openChat(Context context, String target) {
        openedTarget = target;
        unread = 0;
    }

    public synchronized String openedTarget() {
        return openedTarget;
    }

    public synchronized void unlockStamp(String stamp) {
        unlockedStamps.add(stamp);
    }

    public synchronized boolean isStampUnlocked(String stamp) {
        return unlockedStamps.contains(stamp);
    }

    public void messageArrived(Context context) {
        boolean notify;
        synchronized (this) {
            unread++;
            notify = observing;
        }
        if (notify) {
            NakamapBroadcastManager.getInstance(context).sendBroadcast(new Intent("received_new_message"));
        }
    }
}
