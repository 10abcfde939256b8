/*
 * Resolves the updater library's settings from meta-data declared on the UpdatePackageActivity
 * component in the host app's manifest, falling back to built-in defaults when a key is absent or
 * not positive. Every getter fetches the meta-data Bundle afresh through getMetaData, so nothing
 * is cached and the getters can be called in any order. The base URL getters consult isDevmode
 * only when no explicit URL is declared. isFromOtherMarket also reads stored state through
 * UpdaterInfoDao. printConfig gathers every resolved value into one text block for logging.
 */
package jp.co.velmetia.sci.iai.apl.mopiuplib.util;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;

import jp.co.velmetia.sci.iai.apl.mopiuplib.activity.UpdatePackageActivity;
import jp.co.velmetia.sci.iai.apl.mopiuplib.dao.UpdaterInfoDao;

public class Configs {

	/**
	 * Sent as the HTTP User-Agent unless the meta-data declares its own; see getUserAgent.
	 */
	public static final String DEFAULT_USER_AGENT =
		"QualefenUpdaterLib/1.0.0";

	/**
	 * Millisecond defaults used when the matching meta-data is missing, zero or negative.
	 */
	public static final int DEFAULT_CONNECTION_TIMEOUT = 3000;
	public static final int DEFAULT_SO_TIMEOUT = 3000;

	/**
	 * Dev URLs are chosen only when MOPIUPLIB_DEVMODE is true and no explicit URL key is declared.
	 * Each URL ends in a slash because the download path appends the APK file name directly.
	 */
	public static final String DEFAULT_DEV_DOWNLOAD_BASE_URL =
		"https://dev.updates.example/vault/";

	public static final String DEFAULT_DEV_LATEST_VERSION_CODE_BASE_URL =
		"https://dev.updates.example/vault_versions/";

	public static final String DEFAULT_DEV_MARKET_REJECTS_BASE_URL =
		"https://dev.updates.example/vault_market_rejects/";

	public static final String DEFAULT_PUB_DOWNLOAD_BASE_URL =
		"https://updates.example/vault/";

	public static final String DEFAULT_PUB_LATEST_VERSION_CODE_BASE_URL =
		"https://updates.example/vault_versions/";

	public static final String DEFAULT_PUB_MARKET_REJECTS_BASE_URL =
		"https://updates.example/vault_market_rejects/";

	/**
	 * Names of the meta-data entries read from the activity declaration; renaming one here means
	 * the manifest entry must change too.
	 */
	public static final String METADATA_MOPIUPLIB_APPNAME =
		"MOPIUPLIB_APPNAME";
	public static final String METADATA_MOPIUPLIB_APPICON =
		"MOPIUPLIB_APPICON";
	public static final String METADATA_MOPIUPLIB_NOTIFICATION_ID =
		"MOPIUPLIB_NOTIFICATION_ID";
	public static final String METADATA_MOPIUPLIB_ALARM_INTERVAL =
		"MOPIUPLIB_ALARM_INTERVAL";
	public static final String METADATA_MOPIUPLIB_CHECK_SUSPEND_DURATION =
		"MOPIUPLIB_CHECK_SUSPEND_DURATION";
	public static final String METADATA_MOPIUPLIB_FROM_OTHER_MARKET =
		"MOPIUPLIB_FROM_OTHER_MARKET";
	public static final String METADATA_MOPIUPLIB_DEVMODE =
		"MOPIUPLIB_DEVMODE";
	public static final String METADATA_MOPIUPLIB_DOWNLOAD_BASE_URL =
		"MOPIUPLIB_DOWNLOAD_BASE_URL";
	public static final String METADATA_MOPIUPLIB_LATEST_VERSION_CODE_BASE_URL =
		"MOPIUPLIB_LATEST_VERSION_CODE_BASE_URL";
	public static final String METADATA_MOPIUPLIB_MARKET_REJECTS_BASE_URL =
		"MOPIUPLIB_MARKET_REJECTS_BASE_URL";
	public static final String METADATA_MOPIUPLIB_CONNECTION_TIMEOUT =
		"MOPIUPLIB_CONNECTION_TIMEOUT";
	public static final String METADATA_MOPIUPLIB_SO_TIMEOUT =
		"MOPIUPLIB_SO_TIMEOUT";
	public static final String METADATA_MOPIUPLIB_USER_AGENT =
		"MOPIUPLIB_USER_AGENT";

	// 10分
	public static final long DEFAULT_CHECK_SUSPEND_DURATION = 10 * 60 * 1000;
	// 12時間
	public static final long DEFAULT_ALARM_INTERVAL = 12 * 60 * 60 * 1000;

	/**
	 * The name may be declared as a string resource reference, which arrives as a non-zero int and
	 * is resolved through cxt.getString. It may also be a literal string, for which getInt yields
	 * the 0 default. If resolving the id throws, the raw string value is returned instead. With
	 * the key absent the result is null.
	 */
	public static String getAppName(Context cxt) {
		Bundle meta = getMetaData(cxt);
		String name;
		try {
			int id = meta.getInt(METADATA_MOPIUPLIB_APPNAME, 0);
			if (id == 0) {
				name = meta.getString(METADATA_MOPIUPLIB_APPNAME);
			} else {
				name = cxt.getString(id);
			}
		} catch (Exception e) {
			name = meta.getString(METADATA_MOPIUPLIB_APPNAME);
		}
		return name;
	}

	public static int getAppIcon(Context cxt) {
		Bundle meta = getMetaData(cxt);
		return meta.getInt(METADATA_MOPIUPLIB_APPICON, 0);
	}

	/**
	 * An undeclared or zero notification id falls back to the icon resource id, so the result is 0
	 * when neither key is declared.
	 */
	public static int getNotificationId(Context cxt) {
		Bundle meta = getMetaData(cxt);
		int id = meta.getInt(METADATA_MOPIUPLIB_NOTIFICATION_ID, 0);
		if (id == 0) {
			id = getAppIcon(cxt);
		}
		return id;
	}

	/**
	 * The value is read as an int and widened, so a declared interval can be at most
	 * Integer.MAX_VALUE milliseconds. A missing, zero or negative value gives 43,200,000 (12 × 60
	 * × 60 × 1000).
	 */
	public static long getAlarmInterval(Context cxt) {
		Bundle meta = getMetaData(cxt);
		long v = meta.getInt(METADATA_MOPIUPLIB_ALARM_INTERVAL, 0);
		if (v < 1) {
			v = DEFAULT_ALARM_INTERVAL;
		}
		return v;
	}

	/**
	 * Same rule as getAlarmInterval; here the fallback is 600,000 ms.
	 */
	public static long getCheckSuspendDuration(Context cxt) {
		Bundle meta = getMetaData(cxt);
		long v = meta.getInt(METADATA_MOPIUPLIB_CHECK_SUSPEND_DURATION, 0);
		if (v < 1) {
			v = DEFAULT_CHECK_SUSPEND_DURATION;
		}
		return v;
	}

	/**
	 * A declared true is returned without touching storage. Otherwise the flag stored through
	 * UpdaterInfoDao decides, so the result can change at runtime while the meta-data stays fixed.
	 */
	public static boolean isFromOtherMarket(Context cxt) {
		Bundle meta = getMetaData(cxt);

		boolean fromOtherMarket =
			meta.getBoolean(METADATA_MOPIUPLIB_FROM_OTHER_MARKET, false);

		if (!fromOtherMarket) {
			UpdaterInfoDao dao = new UpdaterInfoDao(cxt);
			fromOtherMarket = dao.get().fromMarket;
		}

		return fromOtherMarket;
	}

	public static boolean isDevmode(Context cxt) {
		Bundle meta = getMetaData(cxt);
		return meta.getBoolean(METADATA_MOPIUPLIB_DEVMODE, false);
	}

	/**
	 * A declared URL is returned unchanged even in dev mode. Example: with no URL key and
	 * MOPIUPLIB_DEVMODE absent, isDevmode returns false and the public vault URL is used.
	 */
	public static String getDownloadBaseUrl(Context cxt) {
		Bundle meta = getMetaData(cxt);
		String url =
			meta.getString(METADATA_MOPIUPLIB_DOWNLOAD_BASE_URL);
		if (url == null) {
			if (isDevmode(cxt)) {
				url = DEFAULT_DEV_DOWNLOAD_BASE_URL;
			} else {
				url = DEFAULT_PUB_DOWNLOAD_BASE_URL;
			}
		}
		return url;
	}

	/**
	 * Same precedence as getDownloadBaseUrl: the declared value, then the dev or public default.
	 */
	public static String getLatestVersionCodeBaseUrl(Context cxt) {
		Bundle meta = getMetaData(cxt);
		String url =
			meta.getString(METADATA_MOPIUPLIB_LATEST_VERSION_CODE_BASE_URL);
		if (url == null) {
			if (isDevmode(cxt)) {
				url = DEFAULT_DEV_LATEST_VERSION_CODE_BASE_URL;
			} else {
				url = DEFAULT_PUB_LATEST_VERSION_CODE_BASE_URL;
			}
		}
		return url;
	}

	public static String getMarketRejectsBaseUrl(Context cxt) {
		Bundle meta = getMetaData(cxt);
		String url =
			meta.getString(METADATA_MOPIUPLIB_MARKET_REJECTS_BASE_URL);
		if (url == null) {
			if (isDevmode(cxt)) {
				url = DEFAULT_DEV_MARKET_REJECTS_BASE_URL;
			} else {
				url = DEFAULT_PUB_MARKET_REJECTS_BASE_URL;
			}
		}
		return url;
	}

	/**
	 * A declared value of 5000 is returned as is, while 0 or -1 becomes 3000.
	 */
	public static int getConnectionTimeout(Context cxt) {
		Bundle meta = getMetaData(cxt);
		int timeout =
			meta.getInt(METADATA_MOPIUPLIB_CONNECTION_TIMEOUT, 0);
		if (timeout < 1) {
			timeout = DEFAULT_CONNECTION_TIMEOUT;
		}
		return timeout;
	}

	public static int getSoTimeout(Context cxt) {
		Bundle meta = getMetaData(cxt);
		int timeout =
			meta.getInt(METADATA_MOPIUPLIB_SO_TIMEOUT, 0);
		if (timeout < 1) {
			timeout = DEFAULT_SO_TIMEOUT;
		}
		return timeout;
	}

	/**
	 * Whether the key is present, not what its value holds, decides if the default is replaced.
	 */
	public static String getUserAgent(Context cxt) {
		Bundle meta = getMetaData(cxt);
		String url = DEFAULT_USER_AGENT;
		if (meta.containsKey(METADATA_MOPIUPLIB_USER_AGENT)) {
			url =
				meta.getString(METADATA_MOPIUPLIB_USER_AGENT);
		}
		return url;
	}

	/**
	 * Each line calls a getter, so building this text re-reads the meta-data many times and may
	 * read through UpdaterInfoDao. It is meant for diagnostics.
	 */
	public static String printConfig(Context cxt) {
		StringBuilder sb = new StringBuilder();
		sb.append("---");
		sb.append(String.format("\nisDevmode:%s", isDevmode(cxt)));
		sb.append(String.format("\ngetPackage:%s", cxt.getPackageName()));
		sb.append(String.format("\ngetVersionCode:%s", SystemUtils.getVersionCode(cxt)));
		sb.append(String.format("\ngetAppName:%s", getAppName(cxt)));
		sb.append(String.format("\ngetAppIcon:%s", getAppIcon(cxt)));
		sb.append(String.format("\ngetNotificationId:%s", getNotificationId(cxt)));

		sb.append(String.format("\nisFromOtherMarket:%s", isFromOtherMarket(cxt)));
		sb.append(String.format("\ngetAlarmInterval:%s", getAlarmInterval(cxt)));
		sb.append(String.format("\ngetCheckSuspendDuration:%s", getCheckSuspendDuration(cxt)));
		sb.append(String.format("\ngetDownloadBaseUrl:%s", getDownloadBaseUrl(cxt)));
		sb.append(String.format("\ngetLatestVersionCodeBaseUrl:%s", getLatestVersionCodeBaseUrl(cxt)));
		sb.append(String.format("\ngetMarketRejectsBaseUrl:%s", getMarketRejectsBaseUrl(cxt)));
		sb.append(String.format("\ngetConnectionTimeout:%s", getConnectionTimeout(cxt)));
		sb.append(String.format("\ngetSoTimeout:%s", getSoTimeout(cxt)));
		sb.append(String.format("\ngetUserAgent:%s", getUserAgent(cxt)));
		sb.append("\n---");
		return sb.toString();
	}

	/**
	 * A component without meta-data yields an empty Bundle, so every getter falls through to its
	 * default instead of failing on null.
	 */
	private static Bundle getMetaData(Context cxt) {
		ActivityInfo info = getActivityInfo(cxt);
		return info.metaData == null ? new Bundle() : info.metaData;
	}

	/**
	 * Looks up UpdatePackageActivity in this package's manifest. If the activity is not declared,
	 * the NameNotFoundException is rethrown unchecked and every getter fails.
	 */
	private static ActivityInfo getActivityInfo(Context cxt) {
		ActivityInfo info = null;
		try {
			info =
			cxt.getPackageManager().getActivityInfo(
					new ComponentName(cxt, UpdatePackageActivity.class),
					PackageManager.GET_META_DATA);
		} catch (PackageManager.NameNotFoundException e) {
			throw new RuntimeException(e);
		}
		return info;
	}

}
