/*
 * Small platform queries: whether a network is connected, and the host package's versionCode.
 */
package jp.co.velmetia.sci.iai.apl.mopiuplib.util;

import android.content.Context;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class SystemUtils {

	public final static int INVALID_VERSION_CODE = -1;

	public static boolean isOnline(Context cxt) {
        ConnectivityManager cm =
            (ConnectivityManager)cxt.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo ni = cm.getActiveNetworkInfo();
        // Having no active network counts as offline.
        return ni == null ? false : ni.isConnected();
    }

	/**
	 * Returns INVALID_VERSION_CODE (-1) when the package lookup fails.
	 */
	public static int getVersionCode(Context cxt) {
		int ver = INVALID_VERSION_CODE;
		try {
			ver = cxt.getPackageManager().getPackageInfo(
					cxt.getPackageName(), PackageManager.GET_ACTIVITIES).versionCode;
		} catch (PackageManager.NameNotFoundException e) {
		}
		return ver;
	}

}
