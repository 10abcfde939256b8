/*
 * Gates debug logging on the host app's debuggable flag, which initialize reads once. Until
 * initialize runs, debug stays silent, while info and error always log. Every message is tagged
 * with the caller's simple class name.
 */
package jp.co.velmetia.sci.iai.apl.mopiuplib.util;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.util.Log;

public class LogUtils {

	private static boolean initialized = false;
	private static boolean debuggable = false;

	/**
	 * The first call fixes the flag, and later calls change nothing, even when given another
	 * Context.
	 */
	public static void initialize(Context cxt) {
		if (!initialized) {
			initialized = true;
			PackageManager manager = cxt.getPackageManager();
			ApplicationInfo info;
			try {
				info = manager.getApplicationInfo(cxt.getPackageName(), 0);
			} catch (PackageManager.NameNotFoundException e) {
				debuggable = false;
				return;
			}
			if (info != null &&
					(info.flags & ApplicationInfo.FLAG_DEBUGGABLE)
					== ApplicationInfo.FLAG_DEBUGGABLE) {
				debuggable = true;
			} else {
				debuggable = false;
			}

		}
	}

	public static boolean isDebugEnabled() {
		return debuggable;
	}

	public static void info(Class<?> clazz, String message) {
		Log.i(clazz.getSimpleName(), message);
	}

	public static void error(Class<?> clazz, String message) {
		Log.e(clazz.getSimpleName(), message);
	}

	public static void error(Class<?> clazz, String message, Throwable tr) {
		Log.e(clazz.getSimpleName(), message, tr);
	}

	public static void debug(Class<?> clazz, String message) {
		if (debuggable) {
			Log.d(clazz.getSimpleName(), message);
		}
	}

}
