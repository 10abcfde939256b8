/*
 * Receiver that, on any broadcast delivered to it, logs the call and passes the context to
 * QualefenUpdater.startUpdaterService. It does not look at the intent's action or extras.
 */
package jp.co.velmetia.sci.iai.apl.mopiuplib.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import jp.co.velmetia.sci.iai.apl.mopiuplib.QualefenUpdater;
import jp.co.velmetia.sci.iai.apl.mopiuplib.util.LogUtils;

public class BootCompletedBroadCastReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(final Context context, final Intent intent) {
        LogUtils.debug(BootCompletedBroadCastReceiver.class, "onReceive");

        QualefenUpdater.startUpdaterService(context);
    }
}
