/*
 * Looks up user-facing texts by key from a ResourceBundle named "resources" in the package of the
 * imported updater class. The constants here are the keys.
 */
package jp.co.velmetia.sci.iai.apl.mopiuplib.util;

import java.util.ResourceBundle;

import jp.co.velmetia.sci.iai.apl.mopiuplib.QualefenUpdater;

public class MessageUtils {

	public final static String MSG_INITIALIZE_PROGRESS =
		"msg_initialize_progress";

	public final static String MSG_DOWNLOAD_PROGRESS =
		"msg_download_progress";

	public final static String MSG_CONFIRM_UPDATE =
		"msg_confirm_update";

	public final static String MSG_NOTIFY_NEWER =
		"msg_notify_newer";

	public final static String MSG_NOTIFY_GUIDE =
		"msg_notify_guide";

	public final static String LBL_CONFIRM_UPDATE =
		"lbl_confirm_update";

	public final static String BTN_POSITIVE =
		"btn_positive";

	public final static String BTN_NEGATIVE =
		"btn_negative";

	public final static String BTN_NEUTRAL =
		"btn_neutral";

	public final static String ERR_NETWORK_ERROR =
		"err_network_error";

	public final static String ERR_DOWNLOAD_ERROR =
		"err_download_error";

	public final static String ERR_UNLESS_UPDATE =
		"err_unless_update";

	/**
	 * For an unknown key, ResourceBundle throws MissingResourceException rather than returning
	 * null.
	 */
	public static String getMessage(String key) {
		return getResourceBundle().getString(key);
	}

	/**
	 * The looked-up text is a String.format pattern whose placeholders args fills in order.
	 */
	public static String getMessage(String key, Object ... args) {
		return String.format(getMessage(key), args);
	}

	/**
	 * For package a.b the base name is "a.b.resources". getBundle uses the default locale, so a
	 * locale-specific variant is picked when one exists.
	 */
	private static ResourceBundle getResourceBundle() {
		String pkgName =
			QualefenUpdater.class.getPackage().getName();

		String baseName =
			pkgName + ".resources";

		return ResourceBundle.getBundle(baseName);
	}

}
