/*
 * Holds the market ID and the package name that SdkMarketInfoDao writes as value and key. Both are
 * null until their setters are called.
 */
package com.qualefen.sdk.market.pf.common.dto;

/**
 * マーケット連携情報
 */
public class SdkMarketInfo {

    private String marketId;
    private String packageName;

    public String getMarketId() {
        return marketId;
    }

    public void setMarketId(String marketId) {
        this.marketId = marketId;
    }

    public String getPackageName() {
        return packageName;
    }

    public void setPackageName(String packageName) {
        this.packageName = packageName;
    }
}
