/*
 * Background task that tells a listener whether a newer version is available. doInBackground maps
 * the outcome of CheckUpdateUtils.needUpdate to one of three result codes, which are delivered to
 * onPostExecute. Unlike CheckUpdateService, it ignores the suspension state, schedules no alarm
 * and touches no notification.
 */
package jp.co.velmetia.sci.iai.apl.mopiuplib.task;

import android.content.Context;

import jp.co.velmetia.sci.iai.apl.mopiuplib.util.CheckUpdateUtils;
import jp.co.velmetia.sci.iai.apl.mopiuplib.util.LogUtils;
import jp.co.velmetia.sci.iai.apl.mopiuplib.util.NotOnlineException;
import jp.co.velmetia.sci.iai.apl.mopiuplib.util.SystemUtils;

/**
 * 更新確認非同期処理
 */
public class CheckUpdateTask extends AsyncTaskBase {

    /** 新しいバージョンが公開されている */
    public static final int NEEDUPDATE = 0x0101;
    /** 新しいバージョンは公開されていない */
    public static final int UNLESSUPDATE = NEEDUPDATE + 1;
    /** オンラインでない */
    public static final int NETWORKERROR = UNLESSUPDATE + 1;

    /** コンテキスト */
    private Context context;

    /**
     * コンストラクタ
     *
     * @param context コンテキスト
     * @param listener 非同期処理結果のリスナー
     */
    public CheckUpdateTask(final Context context, final AsyncTaskListener listener) {
        super(listener);

        this.context = context;
    }

    @Override
    protected Integer doInBackground(final Void... params) {
        LogUtils.debug(CheckUpdateTask.class, "doInBackground");

        // Offline is reported as NETWORKERROR before any request is tried.
        if (!SystemUtils.isOnline(this.context)) {
            return NETWORKERROR;
        }

        try {
            // The codes are 0x0101 (257) for an update, 258 for none and 259 for a network error.
            // NotOnlineException here also covers timeouts, non-200 replies and version data that
            // cannot be parsed, all raised inside CheckUpdateUtils.
            if (CheckUpdateUtils.needUpdate(context)) {
                return NEEDUPDATE;
            }

            return UNLESSUPDATE;
        } catch (NotOnlineException e) {
            return NETWORKERROR;
        }
    }
}
