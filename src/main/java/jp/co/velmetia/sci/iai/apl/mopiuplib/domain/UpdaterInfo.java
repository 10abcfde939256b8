package jp.co.velmetia.sci.iai.apl.mopiuplib.domain;

/**
 * 更新管理に関する情報
 */
public class UpdaterInfo {

    /** 通過しているマーケットによるインストールか否か */
    public boolean fromMarket = false;
    /** 更新確認が停止しているか否か */
    public boolean checkSuspended = false;
    /** 更新確認を停止した日時 */
    public long checkSuspendedAt = -1L;
}
