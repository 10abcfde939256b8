/*
 * IntentService started by the alarm that CheckUpdateUtils schedules. On each intent it first
 * books the next alarm. Then, unless a suspension window is active, it asks CheckUpdateUtils
 * whether a newer version exists and shows or clears the update notification to match. Being
 * offline leaves both the notification and the temporary file as they were.
 */
package jp.co.velmetia.sci.iai.apl.mopiuplib.service;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;

import jp.co.velmetia.sci.iai.apl.mopiuplib.util.CheckUpdateUtils;
import jp.co.velmetia.sci.iai.apl.mopiuplib.util.InstallUtils;
import jp.co.velmetia.sci.iai.apl.mopiuplib.util.LogUtils;
import jp.co.velmetia.sci.iai.apl.mopiuplib.util.NotOnlineException;

public class CheckUpdateService extends IntentService {

    /**
     * コンストラクタ
     */
    public CheckUpdateService() {
        super("CheckUpdateService");
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        LogUtils.debug(CheckUpdateService.class, "onHandleIntent");

        Context context = getApplicationContext();

        // Rescheduling comes first, so the periodic chain keeps going whether the check is
        // suspended, fails offline or finds nothing. The new alarm replaces any pending one for
        // this service.
        CheckUpdateUtils.scheduleNextCheckUpdate(context);

        if (CheckUpdateUtils.isCheckUpdateSuspended(context)) {
            LogUtils.debug(CheckUpdateService.class, "suspended check update");
        } else {
            try {
                if (CheckUpdateUtils.needUpdate(context)) {
                    LogUtils.debug(CheckUpdateService.class, "need update");
                    CheckUpdateUtils.showUpdateNotification(context);
                } else {
                    LogUtils.debug(CheckUpdateService.class, "unless update");
                    // When no update is needed, this run removes the temporary file through
                    // InstallUtils and any update notification left from an earlier run.
                    InstallUtils.removeTempFile(context);
                    CheckUpdateUtils.dismissUpdateNotification(context);
                }
            } catch (NotOnlineException e) {
                LogUtils.debug(CheckUpdateService.class, "not online");
            }
        }

        stopSelf();
    }
}
