/*
 * Fetches an APK named after the host package from the configured download URL into one private
 * file, then hands that file to the system package installer. downloadApk must run and return true
 * before installApk. installApk only points an ACTION_VIEW intent at whatever file sits under
 * TEMP_FILENAME. The base URL, timeouts and user agent all come from Configs.
 */
package jp.co.velmetia.sci.iai.apl.mopiuplib.util;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.CoreProtocolPNames;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

public class InstallUtils {

	public static final String TEMP_FILENAME = "herpestidae";
	private static final int BUFFER_SIZE = 4096;

	public static void installApk(Context cxt) {
		LogUtils.debug(InstallUtils.class,
				String.format("start install"));
		String filename = TEMP_FILENAME;
		Intent intent = new Intent(Intent.ACTION_VIEW);
		// Needed because cxt may not be an Activity, and starting an activity from another Context
		// requires a new task.
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.setDataAndType(
				Uri.fromFile(new File(getInstallApkFileName(cxt, filename))),
				"application/vnd.android.package-archive");
		cxt.startActivity(intent);
	}

	public static boolean downloadApk(Context cxt)
		throws NotOnlineException {

		// Clears any earlier download first, so a failed or rejected request leaves no stale APK
		// for installApk.
		removeTempFile(cxt);

		String baseUrl = Configs.getDownloadBaseUrl(cxt);
		String filename = getApkFileName(cxt);
		String targetName = TEMP_FILENAME;

		int connectionTimeout = Configs.getConnectionTimeout(cxt);
		int soTimeout = Configs.getSoTimeout(cxt);

		// The request URL is the base URL followed by the package name and ".apk". For example,
		// package com.example.app fetches base + "com.example.app.apk".
		return downloadApk(cxt, baseUrl + filename, targetName,
				connectionTimeout, soTimeout);
	}

	public static void removeTempFile(Context cxt) {
		cxt.deleteFile(TEMP_FILENAME);
	}

	private static boolean downloadApk(
			Context cxt, String url, String targetName,
			int connectionTimeout, int soTimeout)
			throws NotOnlineException {

		LogUtils.debug(InstallUtils.class, String
				.format("start download: url [%s], tempFileName [%s]",
						url, targetName));
		// Being offline is reported before any client is built, with the same exception type used
		// for later failures.
		if (!SystemUtils.isOnline(cxt)) {
			LogUtils.debug(InstallUtils.class, "not online");
			throw new NotOnlineException();
		}
		DefaultHttpClient httpclient = new DefaultHttpClient();
	    HttpParams params = httpclient.getParams();
	    HttpConnectionParams.setConnectionTimeout(params, connectionTimeout);
	    HttpConnectionParams.setSoTimeout(params, soTimeout);
	    params.setBooleanParameter(CoreProtocolPNames.USE_EXPECT_CONTINUE, false);
	    params.setParameter(CoreProtocolPNames.USER_AGENT, Configs.getUserAgent(cxt));

		HttpGet request = new HttpGet(url);
		FileOutputStream output = null;
		InputStream in = null;
		try {
			HttpResponse response = httpclient.execute(request);
			// Any status other than 200 returns false without touching the target file.
			if (response.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
				LogUtils.debug(
						InstallUtils.class,
						"" + response.getStatusLine().getStatusCode());
				return false;
			}

			try {
				cxt.deleteFile(targetName);
				output = cxt.openFileOutput(targetName,
						Context.MODE_WORLD_READABLE);
				in = response.getEntity().getContent();
				byte[] bytes = new byte[BUFFER_SIZE];
				int len, size = 0;
				while ((len = in.read(bytes)) != -1) {
					output.write(bytes, 0, len);
					size += len;
					if (LogUtils.isDebugEnabled()) {
						LogUtils.debug(InstallUtils.class,
								"Length [" + len + "]");
					}
					// lets an interrupt stop the download
					try {
						// Throws only if the thread's interrupt flag is set. The partial file
						// stays on disk, and the finally block still closes both streams.
						Thread.sleep(0);
					} catch (InterruptedException e) {
						LogUtils.debug(InstallUtils.class, "interrupted");
						return false;
					}
				}

				LogUtils.debug(InstallUtils.class,
						"Size [" + size + "](" + response.getStatusLine() + ")");

			} finally {
				if (output != null) {
					try {
						output.flush();
						output.close();
					} catch (Exception e) {
					}
				}

				if (in != null) {
					try {
						in.close();
					} catch (Exception e) {
					}
				}
			}
		} catch (Exception e) {
			// Timeouts, I/O errors and every other failure are rethrown as NotOnlineException, so
			// callers see one exception type whether the device was offline or the transfer
			// failed.
			Log.e(InstallUtils.class.getSimpleName(), "Error", e);
			throw new NotOnlineException(e);

		} finally {
			// Runs on every path, including the early false returns, releasing the client's
			// connections.
			httpclient.getConnectionManager().shutdown();
		}
		return true;
	}

	private static String getApkFileName(Context cxt) {
		return cxt.getPackageName() + ".apk";
	}

	/**
	 * Absolute path of the private file written by openFileOutput, which the installer intent
	 * needs.
	 */
	private static String getInstallApkFileName(Context cxt, String fileName) {
		return cxt.getFileStreamPath(fileName).getPath();
	}

}
