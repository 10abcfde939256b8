/*
 * Persists the three UpdaterInfo fields in a private SharedPreferences file named UPDATER_INFO,
 * one key per field. get reads all three. When a key is absent, the suspension time defaults to -1
 * and both flags default to false. update writes all three in one edit, and the two single-field
 * methods change one key while the other stored values stay as they were. Each write uses commit,
 * which writes synchronously on the calling thread.
 */
package jp.co.velmetia.sci.iai.apl.mopiuplib.dao;

import android.content.Context;
import android.content.SharedPreferences;

import jp.co.velmetia.sci.iai.apl.mopiuplib.domain.UpdaterInfo;

/**
 * UpdaterInfo 用DAO
 * SharedPreferencesに保存する。
 */
public class UpdaterInfoDao {

    /**
     * Each key below holds one UpdaterInfo field.
     */
    private static final String PREFERENCES_NAME = "UPDATER_INFO";

    /**
     * Stored as a long, and get returns -1 when the key was never written.
     */
    private static final String CHECK_SUSPENDED_AT = "CHECK_SUSPENDED_AT";

    private static final String FROM_MARKET = "FROM_MARKET";

    private static final String CHECK_SUSPENDED = "CHECK_SUSPENDED";

    private SharedPreferences sharedPreferences;

    /**
     * コンストラクタ
     * @param context コンテキスト
     */
    public UpdaterInfoDao(Context context){
        // MODE_PRIVATE limits the file to this app.
        this.sharedPreferences = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
    }

    /**
     * UpdaterInfo 取得
     *
     * @return 取得したデータ
     */
    public UpdaterInfo get() {
        UpdaterInfo dto = new UpdaterInfo();
        // -1 stands for a value that was never stored, so a record that was never saved gives -1,
        // false, false.
        dto.checkSuspendedAt = sharedPreferences.getLong(CHECK_SUSPENDED_AT, -1);
        dto.fromMarket = sharedPreferences.getBoolean(FROM_MARKET, false);
        dto.checkSuspended = sharedPreferences.getBoolean(CHECK_SUSPENDED, false);
        return dto;
    }

    /**
     * UpdaterInfo 更新
     *
     * @param dto 更新情報
     */
    public void update(UpdaterInfo dto) {
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putLong(CHECK_SUSPENDED_AT, dto.checkSuspendedAt);
        editor.putBoolean(FROM_MARKET, dto.fromMarket);
        editor.putBoolean(CHECK_SUSPENDED, dto.checkSuspended);
        // All three keys are saved together, so a reader never sees half of this update.
        editor.commit();
    }

    /**
     * マーケットからダウンロードしたファイルによる新規インストールならtrue、非ならfalse
     *
     * @param fromMarket マーケットダウンロードフラグ
     */
    public void updateFromMarket(boolean fromMarket) {
        SharedPreferences.Editor editor = sharedPreferences.edit();
        // Only FROM_MARKET changes, and the suspension time and suspended flag keep their stored
        // values.
        editor.putBoolean(FROM_MARKET, fromMarket);
        editor.commit();
    }

    /**
     * 更新チェック保留フラグ更新
     *
     * @param checkSuspended 保留フラグ
     */
    public void updateCheckSuspended(boolean checkSuspended) {
        SharedPreferences.Editor editor = sharedPreferences.edit();
        // Only CHECK_SUSPENDED changes, and the timestamp is left as stored.
        editor.putBoolean(CHECK_SUSPENDED, checkSuspended);
        editor.commit();
    }
}
