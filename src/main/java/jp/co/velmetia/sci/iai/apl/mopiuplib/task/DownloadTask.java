/*
 * Background task that asks InstallUtils.downloadApk to fetch the update. It reports COMPLETED (1)
 * or INCOMPLETE (2) to the listener's onPostExecute.
 */
package jp.co.velmetia.sci.iai.apl.mopiuplib.task;

import android.content.Context;

import jp.co.velmetia.sci.iai.apl.mopiuplib.util.InstallUtils;
import jp.co.velmetia.sci.iai.apl.mopiuplib.util.LogUtils;
import jp.co.velmetia.sci.iai.apl.mopiuplib.util.NotOnlineException;

/**
 * ダウンロード非同期処理
 */
public class DownloadTask extends AsyncTaskBase {

    /** 完了フラグ */
    public static final int COMPLETED = 1;

    /** 未完了フラグ */
    public static final int INCOMPLETE = 1 << 1;

    /** コンテキスト */
    private Context context;

    /**
     * コンストラクタ
     *
     * @param context コンテキスト
     * @param listener 非同期処理結果のリスナー
     */
    public DownloadTask(final Context context, final AsyncTaskListener listener) {
        super(listener);

        this.context = context;
    }

    @Override
    protected Integer doInBackground(final Void... params) {
        LogUtils.debug(DownloadTask.class, "doInBackground");

        try {
            if (InstallUtils.downloadApk(this.context)) {
                return COMPLETED;
            }
            return INCOMPLETE;
        } catch (NotOnlineException e) {
            // A false return and a NotOnlineException both yield INCOMPLETE, so the listener
            // cannot tell an offline failure from any other unsuccessful download.
            return INCOMPLETE;
        }
    }

}
