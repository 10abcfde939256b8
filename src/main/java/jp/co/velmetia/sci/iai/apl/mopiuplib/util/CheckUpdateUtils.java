/*
 * Static helpers behind the update check. They schedule CheckUpdateService through AlarmManager,
 * decide whether an update is needed by fetching a per-package text file over HTTP, and show or
 * cancel the notification that opens UpdatePackageActivity. Suspension is stored through
 * UpdaterInfoDao as a flag plus a timestamp; the alarm chain keeps running while suspended, and
 * the service consults isCheckUpdateSuspended on each run. Both HTTP paths go through request,
 * which turns being offline and every transport failure into NotOnlineException.
 */
package jp.co.velmetia.sci.iai.apl.mopiuplib.util;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.text.SimpleDateFormat;
import java.util.Date;

import jp.co.velmetia.sci.iai.apl.mopiuplib.activity.UpdatePackageActivity;
import jp.co.velmetia.sci.iai.apl.mopiuplib.dao.UpdaterInfoDao;
import jp.co.velmetia.sci.iai.apl.mopiuplib.domain.UpdaterInfo;
import jp.co.velmetia.sci.iai.apl.mopiuplib.service.CheckUpdateService;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.entity.BufferedHttpEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.CoreProtocolPNames;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

/**
 * 更新確認ユーティリティ
 */
public class CheckUpdateUtils {

    /**
     * 更新確認を開始
     *
     * @param context アプリケーションコンテキスト
     */
    public static void startCheckUpdateService(final Context context) {
        LogUtils.debug(CheckUpdateUtils.class, "startCheckUpdateService");

        // 更新確認の停止状態を解除
        UpdaterInfoDao dao = new UpdaterInfoDao(context);
        // The flag is cleared before scheduling so the run about one second later is not skipped
        // as suspended. That one-second alarm replaces any pending periodic alarm, and the run it
        // triggers books the regular interval again.
        dao.updateCheckSuspended(false);

        // すぐに更新確認を実行させる
        CheckUpdateUtils.scheduleNextCheckUpdate(context, 1000);
    }

    /**
     * 更新確認を停止
     *
     * @param context アプリケーションコンテキスト
     */
    public static void suspendCheckUpdateService(final Context context) {
        LogUtils.debug(CheckUpdateUtils.class, "suspendCheckUpdateService");

        // 更新確認の停止状態に切替え
        UpdaterInfoDao dao = new UpdaterInfoDao(context);
        UpdaterInfo dto = dao.get();
        dto.checkSuspended = true;
        // No alarm is cancelled here. CheckUpdateService keeps waking on schedule and skips the
        // check until the suspension duration, counted from this timestamp, has passed.
        dto.checkSuspendedAt = System.currentTimeMillis();
        dao.update(dto);
    }

    /**
     * ローカルアプリケーションのバージョンと確認先のバージョンを比較し、
     * 更新が必要か否かを確認する
     *
     * @param context アプリケーションコンテキスト
     * @return 更新が必要な場合にtrue
     * @throws NotOnlineException オンラインでない場合にスローされます
     */
    public static boolean needUpdate(final Context context) throws NotOnlineException {
        boolean ret = false;

        // For installs from another market, the question becomes whether the app is rejected
        // there, and a rejection counts as needing an update. No version codes are compared on
        // that path.
        if (Configs.isFromOtherMarket(context)) {
            // 別マーケットからインストールされている場合
            ret = CheckUpdateUtils.isMarketRejected(context);
        } else {
            // ローカルアプリケーションのバージョンと確認先のバージョンを比較
            int curVersionCode = SystemUtils.getVersionCode(context);
            int latestVersionCode = CheckUpdateUtils.getLatestVersionCode(context);
            // An update is needed only when the server value is strictly larger and is not
            // SystemUtils.INVALID_VERSION_CODE. Local 12 and server 13 give true; 13 and 13, or 14
            // and 13, give false.
            if (latestVersionCode != SystemUtils.INVALID_VERSION_CODE && curVersionCode < latestVersionCode) {
                ret = true;
            }
            if (LogUtils.isDebugEnabled()) {
                LogUtils.debug(CheckUpdateUtils.class, String.format("checked need update : %s, cur [%d], latest [%d]", ret, curVersionCode, latestVersionCode));
            }
        }

        return ret;
    }

    /**
     * 更新確認が停止しているかどうかを返します
     *
     * @param context アプリケーションコンテキスト
     * @return 更新確認が停止している場合にtrue
     */
    public static boolean isCheckUpdateSuspended(final Context context) {
        UpdaterInfoDao dao = new UpdaterInfoDao(context);

        // Suspension holds while checkSuspendedAt plus the configured duration is still in the
        // future. If it was set at 1,000,000 with an 86,400,000 ms duration, it lasts until
        // 87,399,999 and ends at 87,400,000, because the comparison is strict. A false flag means
        // not suspended, whatever the timestamp.
        UpdaterInfo dto = dao.get();

        // 更新確認停止状態が有効か否か
        return (dto.checkSuspended && (dto.checkSuspendedAt + Configs.getCheckSuspendDuration(context)) > System.currentTimeMillis());
    }

    /**
     * ローカルアプリケーションがマーケットからリジェクトされているか否かを確認する
     *
     * @param context アプリケーションコンテキスト
     * @return ローカルアプリケーションがマーケットからリジェクトされているか否か
     * @throws NotOnlineException オンラインでない場合にスローされます
     */
    public static boolean isMarketRejected(final Context context) throws NotOnlineException {
        boolean ret = false;

        String baseUrl = Configs.getMarketRejectsBaseUrl(context);
        String requestUrl = baseUrl + getFileName(context);

        // HTTPコネクションタイムアウト(ミリ秒単位)
        int httpConnectionTimeout = Configs.getConnectionTimeout(context);
        // HTTPソケットタイムアウト(ミリ秒単位)
        int httpSoTimeout = Configs.getSoTimeout(context);
        // A non-200 reply does not throw here; only the offline state and transport failures
        // inside request become NotOnlineException.
        HttpResponse response = CheckUpdateUtils.request(context, requestUrl, httpConnectionTimeout, httpSoTimeout);

        // Only HTTP 200 counts as rejected; any other status counts as not rejected.
        if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
            ret = true;
        }

        if (LogUtils.isDebugEnabled()) {
            LogUtils.debug(CheckUpdateUtils.class, String.format("checked market rejected : %s", ret));
        }

        return ret;
    }

    /**
     * 確認先からのバージョン(コード)の取得
     *
     * @param context アプリケーションコンテキスト
     * @return 確認先からのバージョン(コード)
     * @throws NotOnlineException オンラインでない場合にスローされます
     */
    public static int getLatestVersionCode(final Context context) throws NotOnlineException {
        String baseUrl = Configs.getLatestVersionCodeBaseUrl(context);
        String requestUrl = baseUrl + getFileName(context);

        // HTTPコネクションタイムアウト(ミリ秒単位)
        int httpConnectionTimeout = Configs.getConnectionTimeout(context);
        // HTTPソケットタイムアウト(ミリ秒単位)
        int httpSoTimeout = Configs.getSoTimeout(context);
        // This uses the same file name as isMarketRejected but under the latest-version base URL.
        // request has already buffered the body, so it can still be read after the connection
        // manager was shut down.
        HttpResponse response = CheckUpdateUtils.request(context, requestUrl, httpConnectionTimeout, httpSoTimeout);

        if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
            BufferedReader in = null;
            try {
                in = new BufferedReader(new InputStreamReader(response.getEntity().getContent()));

                // Only the first line is parsed, in base 10, so a body starting with "42" yields
                // 42. An empty body (readLine returns null), a null entity or text such as "v42"
                // throws, and that is reported as NotOnlineException.
                return Integer.parseInt(in.readLine(), 10);
            } catch (Exception e) {
                throw new NotOnlineException();
            } finally {
                if (in != null) {
                    try {
                        in.close();
                    } catch (Exception ignore) {
                    }
                }
            }
        } else {
            // A non-200 status is also reported as NotOnlineException, so callers see a server
            // error the same way as being offline.
            throw new NotOnlineException();
        }
    }

    /**
     * 新しいバージョンが公開されていることを通知する
     *
     * @param context アプリケーションコンテキスト
     */
    public static void showUpdateNotification(final Context context) {
        String appName = Configs.getAppName(context);
        int icon = Configs.getAppIcon(context);
        // dismissUpdateNotification uses this same configured id, and notifying with it replaces a
        // notification already shown instead of adding another.
        int notificationId = Configs.getNotificationId(context);

        String title = MessageUtils.getMessage("msg_notify_newer", appName);
        String message = MessageUtils.getMessage("msg_notify_guide");

        // 最新版情報画面を表示するインテントを取得
        Intent intent = CheckUpdateUtils.getUpdatePackageActivityIntent(context);
        // With request code 0 and no flags, repeated calls with an equal intent get the existing
        // PendingIntent back.
        PendingIntent contentIntent = PendingIntent.getActivity(context, 0, intent, 0);
        // ステータスバーに通知を表示
        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification n = new Notification(icon, appName, System.currentTimeMillis());
        n.setLatestEventInfo(context, title, message, contentIntent);
        nm.notify(notificationId, n);
    }

    /**
     * 最新版の情報を表示するインテントを返します
     *
     * @param context アプリケーションコンテキスト
     * @return 最新版の情報を表示するインテント
     */
    public static Intent getUpdatePackageActivityIntent(final Context context) {
        // 最新版情報を表示するインテントを取得
        Intent intent = new Intent(context, UpdatePackageActivity.class);
        // This flag is needed because the caller may hold an application or service context, and
        // starting an activity from one requires a new task.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        return intent;
    }

    /**
     * 最新版が公開されていることの通知を閉じる
     *
     * @param context アプリケーションコンテキスト
     */
    public static void dismissUpdateNotification(final Context context) {
        int notificationId = Configs.getNotificationId(context);
        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        nm.cancel(notificationId);
    }

    /**
     * 次回の更新確認を登録
     *
     * @param context アプリケーションコンテキスト
     * @return 次回の実行時刻
     */
    public static long scheduleNextCheckUpdate(final Context context) {
        // 次にアラームを実行する間隔
        long alarmInterval = Configs.getAlarmInterval(context);

        return CheckUpdateUtils.scheduleNextCheckUpdate(context, alarmInterval);
    }

    /**
     * 次回の更新確認を登録
     *
     * @param context アプリケーションコンテキスト
     * @param millis 次にアラームを実行する間隔(ミリ秒)
     * @return 次回の実行時刻
     */
    private static long scheduleNextCheckUpdate(final Context context, final long millis) {
        // For example, now 1,000,000 ms plus an interval of 3,600,000 ms gives a nextTime of
        // 4,600,000, the absolute time that is returned.
        long nextTime = System.currentTimeMillis() + millis;

        Intent intent = new Intent(context, CheckUpdateService.class);
        // Request code 0 with no flags yields the same PendingIntent on every call, so set
        // replaces the previous alarm and at most one check stays pending.
        PendingIntent pending = PendingIntent.getService(context, 0, intent, 0);
        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // RTC uses wall-clock time and does not wake a sleeping device. The alarm fires once and
        // is renewed when the service runs.
        am.set(AlarmManager.RTC, nextTime, pending);

        if (LogUtils.isDebugEnabled()) {
            LogUtils.debug(CheckUpdateUtils.class, String.format("scheduled next update : at [%s], interval [%d]ms", new SimpleDateFormat("yyyy/MM/dd HH:mm:ss").format(new Date(nextTime)), millis));
        }

        return nextTime;
    }

    /**
     * 確認先にリクエストを送信
     *
     * @param context アプリケーションのコンテキスト
     * @param requestUrl リクエストURL
     * @param httpConnectionTimeout HTTPコネクションタイムアウト(ミリ秒単位)
     * @param httpSoTimeout HTTPソケットタイムアウト(ミリ秒単位)
     * @return 取得結果
     * @throws NotOnlineException オンラインでない場合にスローされます
     */
    private static HttpResponse request(final Context context, final String requestUrl, final int httpConnectionTimeout, final int httpSoTimeout) throws NotOnlineException {
        // Offline throws, so neither caller mistakes it for an answer from the server.
        if (!SystemUtils.isOnline(context)) {
            LogUtils.debug(CheckUpdateUtils.class, "not online");
            throw new NotOnlineException();
        }

        // 戻り値
        HttpResponse response = null;

        // HTTPクライアントのインスタンスを生成
        HttpClient client = new DefaultHttpClient();

        // HTTPクライアントに各種設定を行う
        HttpParams params = client.getParams();
        HttpConnectionParams.setConnectionTimeout(params, httpConnectionTimeout);
        HttpConnectionParams.setSoTimeout(params, httpSoTimeout);
        // This disables the Expect: 100-continue handshake and sends the configured User-Agent
        // with every check.
        params.setBooleanParameter(CoreProtocolPNames.USE_EXPECT_CONTINUE, false);

        params.setParameter(CoreProtocolPNames.USER_AGENT, Configs.getUserAgent(context));

        // HTTPリクエストに必要な設定を行う
        HttpGet request = new HttpGet(requestUrl);

        try {
            // リクエストを送信
            response = client.execute(request);
            // The small body is read here, so the connection can be closed before returning.
            if (response.getEntity() != null) {
                response.setEntity(new BufferedHttpEntity(response.getEntity()));
            }
        } catch (Exception e) {
            // Any failure while sending or reading, timeouts included, is reported as offline.
            throw new NotOnlineException(e);
        } finally {
            // Shutdown runs on success and failure alike and frees the client's connections. Each
            // call builds its own client, so nothing is shared between checks.
            client.getConnectionManager().shutdown();
        }

        // Any status code is returned as is; the callers decide what a non-200 reply means.
        return response;
    }

    /**
     * 確認先のデータファイル名を返す
     *
     * @param context アプリケーションコンテキスト
     * @return 確認先のデータファイル名
     */
    private static String getFileName(final Context context) {
        // Package a.b yields "a.b.txt", and both base URLs append this same name.
        return context.getPackageName() + ".txt";
    }
}
