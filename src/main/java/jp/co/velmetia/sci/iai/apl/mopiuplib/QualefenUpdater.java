/*
 * Offers two static entry points to the updater. startUpdaterService initializes logging first,
 * deletes the leftover temporary file, starts the background check service, and logs the
 * configuration in debug mode. checkUpdate opens the update screen with the intent that
 * CheckUpdateUtils builds.
 */
package jp.co.velmetia.sci.iai.apl.mopiuplib;

import android.content.Context;
import android.content.Intent;

import jp.co.velmetia.sci.iai.apl.mopiuplib.util.CheckUpdateUtils;
import jp.co.velmetia.sci.iai.apl.mopiuplib.util.Configs;
import jp.co.velmetia.sci.iai.apl.mopiuplib.util.InstallUtils;
import jp.co.velmetia.sci.iai.apl.mopiuplib.util.LogUtils;

/**
 * 更新チェック機能の呼び出し口。<BR>
 * startUpdaterServiceで更新チェック・サービスを開始し、<BR>
 * checkUpdateで更新確認用のActivityを起動する。<BR>
 */
public class QualefenUpdater {

    /**
     * 更新チェック サービスを実行する。<BR>
     */
    public static void startUpdaterService(Context context) {
        LogUtils.initialize(context);
        InstallUtils.removeTempFile(context);
        CheckUpdateUtils.startCheckUpdateService(context);
        // The guard means the configuration text is built only when debug logging is on.
        if(LogUtils.isDebugEnabled()){
            LogUtils.debug(QualefenUpdater.class, Configs.printConfig(context));
        }
    }

    /**
     * 更新チェックを開始する。<BR>
     */
    public static void checkUpdate(Context context){
        Intent intent = CheckUpdateUtils.getUpdatePackageActivityIntent(context);
        context.startActivity(intent);
    }
}
