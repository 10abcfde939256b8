/*
 * Receives push registration results and messages from the GCM base service. A registration ID is
 * stored in a static field on StartActivity for the game to read. Each message becomes a
 * notification that opens StartActivity when tapped.
 */
package com.ixvalio.cookrecipe;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.fenrorio.jniGLSurfaceView;
import com.google.android.gcm.GCMBaseIntentService;

/**
 * GCMからの登録結果とプッシュメッセージを受け取るサービス
 */
public class GCMIntentService extends GCMBaseIntentService {

    private static final String TAG = "GCMIntentService";
    private static final int NOTIFICATION_ID = 1;
    /**
     * Set by setjniGLView and read here only to log whether a game view is set.
     */
    private static jniGLSurfaceView mView = null;

    public GCMIntentService() {
        super("YOUR_GCM_SENDER_ID");
    }

    // 起動中のゲーム画面を保持
    public static void setjniGLView(jniGLSurfaceView view) {
        mView = view;
    }

    @Override
    protected void onRegistered(Context context, String registrationId) {
        Log.v(TAG, "registID:" + registrationId);
        // Stored statically so that jni_get_gcm_register_id can return it.
        StartActivity.GCM_register_id = registrationId;
    }

    @Override
    protected void onUnregistered(Context context, String registrationId) {
        Log.v(TAG, "unregistered:" + registrationId);
    }

    @Override
    protected void onMessage(Context context, Intent intent) {
        String message = intent.getStringExtra("message");
        Log.v(TAG, "message:" + message + " game running:" + (mView != null));

        // 通知をタップするとゲームを起動
        Intent start = new Intent(context, StartActivity.class);
        // NEW_TASK is required because the activity is started from a service context rather than
        // an activity.
        start.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        PendingIntent contentIntent = PendingIntent.getActivity(context, 0, start, 0);
        Notification n = new Notification.Builder(context)
                .setSmallIcon(R.drawable.icon)
                .setContentTitle(context.getString(R.string.app_name))
                .setContentText(message)
                .setContentIntent(contentIntent)
                .setAutoCancel(true)
                .build();
        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // A fixed ID, so each new message replaces the previous notification instead of stacking.
        nm.notify(NOTIFICATION_ID, n);
    }

    @Override
    protected void onError(Context context, String errorId) {
        Log.e(TAG, "error:" + errorId);
    }
}
