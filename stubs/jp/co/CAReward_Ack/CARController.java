package jp.co.CAReward_Ack;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

/**
 * Stand-in for the CAReward conversion SDK, which this build does not have; no ad server is
 * reached. The app sets the launch parameters in these fields; the notices log them.
 */
public class CARController {

    public static String appkey;
    public static String cid;
    public static String pid;
    public static boolean mcwait;
    public static int nor;
    public static String cpi;
    public static String ext_track;
    public static boolean analytics;

    public static void notifyAppLaunch(Context context, Intent intent) {
        Log.i("CARController", "launch appkey=" + appkey + " cid=" + cid + " pid=" + pid + " cpi=" + cpi + " nor=" + nor);
    }

    public static void notifyAnalyticsStart(Context context) {
        Log.i("CARController", "analytics start appkey=" + appkey + " analytics=" + analytics);
    }
}
