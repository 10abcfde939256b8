/*
 * Runs the update flow on screen. onStart suspends the background check service, clears the
 * temporary file and runs a check task, and the task's result opens a confirm, no-update or
 * network-error dialog. Confirming runs a download task, and on success the APK is installed. The
 * activity holds at most one dialog and one task, because setDialog and setTask clear the old one
 * before storing the new. onStop always tears both down and finishes, and unlessUpdate then
 * decides whether the check service restarts or the update notification is cleared.
 */
package jp.co.velmetia.sci.iai.apl.mopiuplib.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;

import jp.co.velmetia.sci.iai.apl.mopiuplib.task.AsyncTaskBase;
import jp.co.velmetia.sci.iai.apl.mopiuplib.task.CheckUpdateTask;
import jp.co.velmetia.sci.iai.apl.mopiuplib.task.DownloadTask;
import jp.co.velmetia.sci.iai.apl.mopiuplib.util.CheckUpdateUtils;
import jp.co.velmetia.sci.iai.apl.mopiuplib.util.Configs;
import jp.co.velmetia.sci.iai.apl.mopiuplib.util.InstallUtils;
import jp.co.velmetia.sci.iai.apl.mopiuplib.util.LogUtils;
import jp.co.velmetia.sci.iai.apl.mopiuplib.util.MessageUtils;

/**
 * 更新インストールを実行するアクティビティ
 * 更新可能な場合、ユーザに確認ダイアログを表示し、確認があればパッケージをダウンロードして<BR>
 * インストールする。
 */
public class UpdatePackageActivity extends Activity {

    /**
     * The dialog on screen, replaced only through setDialog.
     */
    private Dialog dialog;

    /**
     * The running check or download task, cancelled when replaced and in onStop.
     */
    private AsyncTaskBase task;

    /** unlessUpdateレスポンスを受け取った（または更新インストールまで成功完了）ら true をセット */
    private boolean unlessUpdate;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void onStart() {
        super.onStart();

        LogUtils.debug(UpdatePackageActivity.class, "onStart");

        // デフォルトは更新可能
        unlessUpdate = false;

        // 通知を抑止
        CheckUpdateUtils.suspendCheckUpdateService(this);

        // Deletes any temporary file from an earlier download before a new check starts.
        InstallUtils.removeTempFile(this);

        // 更新チェックを開始してダイアログ表示
        setTask(getCheckUpdateTask()).execute();
    }

    @Override
    protected void onPause() {
        super.onPause();
        LogUtils.debug(UpdatePackageActivity.class, "onPause");
    }

    @Override
    protected void onStop() {
        super.onStop();
        LogUtils.debug(UpdatePackageActivity.class, "onStop");

        // Closes the dialog and cancels the task so neither outlives the activity, and a late
        // onPostExecute then skips its switch through the isCancelled guard.
        dismissDialog();
        cancelTask();

        // For example, after NEEDUPDATE or a network error the flag is still false, so the check
        // service restarts, and after UNLESSUPDATE or a completed download it is true, so the
        // notification is cleared.
        if(! unlessUpdate) {
            // 通知を有効化
            CheckUpdateUtils.startCheckUpdateService(this);
        } else {
            // 更新通知を消去
            CheckUpdateUtils.dismissUpdateNotification(this);
        }

        // Finishing here means the activity never comes back from the background, and the next
        // checkUpdate starts a fresh check.
        finish();
    }

    /**
     * Returns the dialog it was given so callers can chain show().
     */
    private Dialog setDialog(Dialog dialog) {
        dismissDialog();
        this.dialog = dialog;
        return dialog;
    }

    /**
     * A dialog that is not showing stays in the field until setDialog replaces it.
     */
    private void dismissDialog() {
        if(dialog != null && dialog.isShowing()) {
            dialog.dismiss();
            dialog = null;
        }
    }

    /**
     * Returns the task so callers can chain execute().
     */
    private AsyncTaskBase setTask(AsyncTaskBase task) {
        cancelTask();
        this.task = task;
        return task;
    }

    private void cancelTask() {
        if(task != null) {
            task.cancel(true);
            task = null;
        }
    }

    /**
     * COMPLETED installs and finishes. INCOMPLETE shows the error dialog. Any other value leaves no
     * dialog visible until the activity stops.
     */
    private DownloadTask getDownloadTask() {
        final Activity activity = this;
        return new DownloadTask(this, new AsyncTaskBase.AsyncTaskListener() {

            @Override
            public void onPreExecute() {
                // ダウンロード中のプログレスを表示
                setDialog(getDownloadProgressDialog()).show();
            }

            @Override
            public void onPostExecute(Integer result) {
                LogUtils.debug(UpdatePackageActivity.class, "DownloadTask#onPostExecute:" + result);
                dismissDialog();

                // A result that arrives after onStop has cancelled the task is ignored.
                if (!isCancelled()) {
                    switch (result) {
                        case DownloadTask.COMPLETED:
                            // インストールが完了したら、更新完了とみなす
                            unlessUpdate = true;
                            // 成功時のみインストール実行して、正常終了
                            InstallUtils.installApk(activity);
                            // finish leads to onStop, which applies the flag set above.
                            finish();
                            break;
                        case DownloadTask.INCOMPLETE:
                            // The flag stays false, so closing this dialog finishes the activity
                            // and onStop restarts the check service.
                            setDialog(getDownloadErrorDialog()).show();
                            break;
                        default:
                            break;
                    }
                }
            }
        });
    }

    /**
     * NEEDUPDATE, UNLESSUPDATE and NETWORKERROR each open a dialog. Any other value leaves the
     * screen with no dialog until it stops.
     */
    private CheckUpdateTask getCheckUpdateTask() {
        return new CheckUpdateTask(this, new AsyncTaskBase.AsyncTaskListener() {

            @Override
            public void onPreExecute() {
                // A cancellable spinner, and the cancel listener from getInitializeProgressDialog
                // finishes the activity.
                setDialog(getInitializeProgressDialog()).show();
            }

            @Override
            public void onPostExecute(Integer result) {
                LogUtils.debug(UpdatePackageActivity.class, "CheckUpdateTask#onPostExecute:" + result);
                dismissDialog();

                if (!isCancelled()) {
                    switch (result) {
                        case CheckUpdateTask.NEEDUPDATE:
                            // 更新版有り
                            setDialog(getConfirmDialog()).show();
                            break;
                        case CheckUpdateTask.UNLESSUPDATE:
                            // 更新版無し
                            unlessUpdate = true;
                            setDialog(getUnlessUpdateDialog()).show();
                            break;
                        case CheckUpdateTask.NETWORKERROR:
                            // ネットワークエラー
                            setDialog(getNetworkErrorDialog()).show();
                            break;
                        default:
                            break;
                    }
                }
            }
        });
    }

    /**
     * ダウンロード開始の意思確認ダイアログ
     *
     * @return Confirm Dialog
     */
    private Dialog getConfirmDialog() {
        final Activity activity = this;
		DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
				case DialogInterface.BUTTON_POSITIVE: // ＯＫ
					// パッケージのダウンロードを開始
					setTask(getDownloadTask()).execute();
					break;
				case DialogInterface.BUTTON_NEGATIVE: // Cancel
					// 更新チェック・サービスを再開
					CheckUpdateUtils.startCheckUpdateService(activity);
					activity.finish();
					break;
				case DialogInterface.BUTTON_NEUTRAL: // 何もしない
				default:
					break;
				}
			}
		};
        return new AlertDialog.Builder(this)
                .setIcon(Configs.getAppIcon(this))
                .setTitle(MessageUtils.getMessage("lbl_confirm_update"))
                .setMessage(MessageUtils.getMessage("msg_confirm_update"))
                .setPositiveButton(MessageUtils.getMessage("btn_positive"), listener)
                .setNegativeButton(MessageUtils.getMessage("btn_negative"), listener)
                .setOnCancelListener(new DialogInterface.OnCancelListener(){

                    // Back or an outside touch finishes without downloading, and onStop restarts
                    // the check service because the flag is false.
                    @Override
                    public void onCancel(DialogInterface arg0) {
                        activity.finish();
                    }})
                .create();
    }

    /**
     * ダウンロード中のプログレスダイアログ
     *
     * @return ダウンロード中プログレスダイアログ
     */
    private Dialog getDownloadProgressDialog() {

        final ProgressDialog progressDialog = new ProgressDialog(this);
        progressDialog.setIcon(Configs.getAppIcon(this));
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.setMessage(MessageUtils.getMessage("msg_download_progress"));
        // Paired with the download listener, this leaves no way to leave the spinner except the
        // download finishing or the activity stopping.
        progressDialog.setCancelable(false);
        return progressDialog;
    }

    /**
     * 初期処理の完了を待つためのプログレスダイアログ
     * キャンセルされた場合はUpdatePackageActivityのfinish()を呼び出す<BR>
     *
     * @return Initialize ProgressDialog
     */
    private Dialog getInitializeProgressDialog() {

        final ProgressDialog progressDialog = new ProgressDialog(this);
        progressDialog.setIcon(Configs.getAppIcon(this));
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.setMessage(MessageUtils.getMessage("msg_initialize_progress"));
        // When the user cancels, the activity finishes, and onStop then cancels the still-running
        // check task.
        progressDialog.setCancelable(true);

        final Activity activity = this;
        progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(final DialogInterface dialog) {
                activity.finish();
            }
        });

        return progressDialog;
    }

    /**
     * パッケージダウンロード中にエラー発生時に表示するダイアログ
     *
     * @return Download Error Dialog
     */
    private Dialog getDownloadErrorDialog() {
        final Activity activity = this;
        // Both the button and cancel finish the activity, leaving the flag false for onStop.
        return new AlertDialog.Builder(this)
                .setMessage(MessageUtils.getMessage("err_download_error"))
                .setNeutralButton(MessageUtils.getMessage("btn_neutral"),
                        new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                activity.finish();
                            }
                        })
                .setOnCancelListener(new DialogInterface.OnCancelListener() {

                    @Override
                    public void onCancel(DialogInterface arg0) {
                        activity.finish();
                    }
                })
                .create();
    }

    /**
     * 更新パッケージの準備中にネットワークエラーが発生した場合に表示するダイアログ
     *
     * @return Network Error Dialog
     */
    private Dialog getNetworkErrorDialog() {
        final Activity activity = this;
        return new AlertDialog.Builder(this)
                .setMessage(MessageUtils.getMessage("err_network_error"))
                .setNeutralButton(MessageUtils.getMessage("btn_neutral"),
                        new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                activity.finish();
                            }
                        })
                .setOnCancelListener(new DialogInterface.OnCancelListener() {

                    @Override
                    public void onCancel(DialogInterface arg0) {
                        activity.finish();
                    }
                })
                .create();
    }

    /**
     * UpdaterServerから更新不可のレスポンスを受けた場合に表示するダイアログ
     *
     * @return Unless Update Dialog
     */
    private Dialog getUnlessUpdateDialog() {
        final Activity activity = this;
        // When this dialog appears, unlessUpdate is already true, so either way of closing it
        // clears the notification in onStop.
        return new AlertDialog.Builder(this)
                .setMessage(MessageUtils.getMessage("err_unless_update"))
                .setNeutralButton(MessageUtils.getMessage("btn_neutral"),
                        new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                activity.finish();
                            }
                        })
                .setOnCancelListener(new DialogInterface.OnCancelListener() {

                    @Override
                    public void onCancel(DialogInterface arg0) {
                        activity.finish();
                    }
                })
                .create();
    }
}
