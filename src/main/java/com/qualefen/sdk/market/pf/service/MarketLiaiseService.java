/*
 * Stores a market id and package name, received as intent extras, through SdkMarketInfoDao's
 * upsertMarketInfo. IntentService runs onHandleIntent on its worker thread, one intent at a time.
 * When StringUtils.isEmpty reports either extra empty, nothing is stored and only a debug line is
 * logged, and any exception from building or saving the record is also just logged at debug level.
 */
package com.qualefen.sdk.market.pf.service;

import android.app.IntentService;
import android.content.Intent;

import com.qualefen.sdk.market.pf.common.dao.SdkMarketInfoDao;
import com.qualefen.sdk.market.pf.common.dto.SdkMarketInfo;
import com.qualefen.sdk.market.pf.common.logging.MarketSdkLog;
import com.qualefen.sdk.market.pf.common.util.StringUtils;

public class MarketLiaiseService extends IntentService {

	private static final String APL_MARKET_ID = "apl_market_id";
	private static final String APL_MARKET_PACKAGE = "apl_market_package";

	/**
	 * The public no-argument constructor is what the platform uses to create the service, and it
	 * names the worker thread after the class.
	 */
	public MarketLiaiseService() {
		super(MarketLiaiseService.class.getName());
	}
	public MarketLiaiseService(String name) {
		super(name);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String marketId = intent.getStringExtra(APL_MARKET_ID);
		String packageName = intent.getStringExtra(APL_MARKET_PACKAGE);
		try {
			if (!StringUtils.isEmpty(marketId) && !StringUtils.isEmpty(packageName)) {
				SdkMarketInfo sdkMarketInfo = new SdkMarketInfo();
				sdkMarketInfo.setMarketId(marketId);
				sdkMarketInfo.setPackageName(packageName);
				// A new DAO is built for each intent from the application context.
				SdkMarketInfoDao dao = new SdkMarketInfoDao(getApplicationContext());
				dao.upsertMarketInfo(sdkMarketInfo);
			} else {
				 MarketSdkLog.debug(MarketLiaiseService.class, "onHandleIntent");
			}
		} catch (Exception e) {
			 MarketSdkLog.debug(MarketLiaiseService.class, "onHandleIntent", e);
		}
	}
}
