/*
 * On any broadcast it receives, this receiver calls updateFromMarket(true) on a fresh
 * UpdaterInfoDao and then starts the updater service. It ignores the intent's contents.
 */
package jp.co.velmetia.sci.iai.apl.mopiuplib.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import jp.co.velmetia.sci.iai.apl.mopiuplib.QualefenUpdater;
import jp.co.velmetia.sci.iai.apl.mopiuplib.dao.UpdaterInfoDao;
import jp.co.velmetia.sci.iai.apl.mopiuplib.util.LogUtils;

public class MarketInstallReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(final Context context, final Intent intent) {
        LogUtils.debug(MarketInstallReceiver.class, "onReceive");

        // アプリがマーケットからインストールされたことを記録
        UpdaterInfoDao dao = new UpdaterInfoDao(context);
        dao.updateFromMarket(true);

        // Called only after the DAO write has returned, so the service is started after the flag
        // update.
        QualefenUpdater.startUpdaterService(context);
    }
}
