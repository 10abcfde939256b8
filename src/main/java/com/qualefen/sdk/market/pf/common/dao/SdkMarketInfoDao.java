/*
 * Keeps each package's market ID in a private SharedPreferences file, keyed by package name. The
 * constructor opens the file once. upsertMarketInfo then writes one string entry per call, and
 * commit stores it before the method returns.
 */
package com.qualefen.sdk.market.pf.common.dao;

import android.content.Context;
import android.content.SharedPreferences;

import com.qualefen.sdk.market.pf.common.dto.SdkMarketInfo;

/**
 * SdkMarketInfo 用DAO
 * パッケージ名をキーにマーケットIDをSharedPreferencesに保存する。
 */
public class SdkMarketInfoDao {

    private static final String PREFERENCES_NAME = "SDK_MARKET_INFO";

    private SharedPreferences sharedPreferences;

    public SdkMarketInfoDao(Context context) {
        this.sharedPreferences = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
    }

    /**
     * 登録済みのパッケージなら上書き、未登録なら追加する。
     *
     * @param info マーケット連携情報
     */
    public void upsertMarketInfo(SdkMarketInfo info) {
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString(info.getPackageName(), info.getMarketId());
        editor.commit();
    }
}
