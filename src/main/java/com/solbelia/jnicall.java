/*
 * Connects a native module loaded as "nativemodule" with a jniGLSurfaceView held in gl_view and
 * with app setup done at startup. Each native entry point is private and is reached through a
 * public final Java wrapper of the same purpose. Most of the public jni_call_ instance methods
 * pass their arguments straight to gl_view and return its answer unchanged, so an instance needs a
 * non-null view from the constructor. The static copy_resource fills version_code and version_name
 * from the package info, and copies the packaged resource assets into the app's files directory
 * once per version code. The version getters read those static fields, so they return 0 and null
 * until copy_resource has run.
 */
package com.solbelia;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.os.Build;
import android.util.Log;

import com.ixvalio.cookrecipe.StartActivity;
import com.fenrorio.jniGLSurfaceView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import org.json.JSONException;
import org.json.JSONObject;

public class jnicall {

	/**
	 * Target of every forwarding instance method; if it is null, each of those calls throws
	 * NullPointerException, while the static view calls and the static methods here still work.
	 */
	public jniGLSurfaceView gl_view;
	/**
	 * Shared by all instances and written only by copy_resource; it stays 0 when that method has
	 * not run or the package lookup failed.
	 */
	public static int version_code;
	public static String version_name;
	
	static {
		// Runs once when the class is first initialised, before any native method here can be
		// called; if the library cannot be loaded, an UnsatisfiedLinkError is thrown and the class
		// cannot be used.
		System.loadLibrary("nativemodule");
	}
	
	public jnicall(jniGLSurfaceView v) {
		gl_view = v;
	}

	private native void nativeInit();
	/**
	 * Each wrapper of this kind adds nothing but a public, final entry point over the private
	 * native method, so callers never bind to the native name directly.
	 */
	public final void init() { nativeInit(); }

	private native void nativePause();
	public final void pause() { nativePause(); }
	
	private native void nativeResize(int w, int h);
	public final void resize(int w, int h) { nativeResize(w, h); }

	public void jni_call_web_set_wh(int w, int h)
	{
		gl_view.jni_web_set_wh(w, h);
	}
	
	public void jni_call_web_view(String url)
	{
		gl_view.jni_web_view(url);
	}

	public void jni_call_close_web_view()
	{
		gl_view.jni_close_web_view();
	}

	public String jni_call_get_web_view_url()
	{
		return gl_view.jni_get_web_view_url();
	}
	
	public String jni_call_get_web_view_end()
	{
		return gl_view.jni_get_web_view_end();
	}
	
	public void jni_call_play_bgm(int idx)
	{
		gl_view.jni_play_bgm(idx);
	}

	public void jni_call_stop_bgm()
	{
		gl_view.jni_stop_bgm();
	}

	public void jni_call_play_se(int idx)
	{
		gl_view.jni_play_se(idx);
	}

	public void jni_call_stop_se(int stop_se)
	{
		gl_view.jni_stop_se(stop_se);
	}

	public void jni_call_all_stop_se()
	{
		gl_view.jni_all_stop_se();
	}
	
	public boolean jni_call_is_playing_se(int idx)
	{
		return gl_view.jni_is_playing_se(idx);
	}
	
	public void jni_call_show_text_alert(String mes, String ok_b, String ok_text, String cancel_text, int cancel_b)
	{
		// Uses the same six-argument call as the confirm form below, with null passed as its
		// NG button.
		gl_view.jni_show_text_alert(mes, ok_b, null, ok_text, cancel_text, cancel_b);
	}
	
	public void jni_call_show_text_confirm(String mes, String ok_b, String ng_b, String ok_text, String ng_text, int cancel_b)
	{
		gl_view.jni_show_text_alert(mes, ok_b, ng_b, ok_text, ng_text, cancel_b);
	}

	public void jni_call_hide_text_alert()
	{
		gl_view.jni_hide_text_alert();
	}

	public String jni_call_get_text_alert()
	{
		return gl_view.jni_get_text_alert();
	}
	
	public int jni_call_get_text_alert_button()
	{
		return gl_view.jni_get_text_alert_button();
	}
	
	public void jni_call_show_alert(String mes, String ok_b, String ok_text)
	{
		gl_view.jni_show_alert(mes, ok_b, ok_text);
	}

	public void jni_call_show_confirm(String mes, String ok_b, String ng_b, String ok_text)
	{
		gl_view.jni_show_confirm(mes, ok_b, ng_b, ok_text);
	}
	
	public int jni_call_get_dialog_button()
	{
		return gl_view.jni_get_dialog_button();
	}
	
	public boolean jni_call_is_dialog_active()
	{
		return gl_view.jni_is_dialog_active();
	}
	
	public void jni_call_put_string(String str)
	{
		gl_view.jni_put_string(str);
	}

	public void jni_call_hangame_header(int mode)
	{
		gl_view.jni_hangame_header(mode);
	}

	public void jni_call_hancoin_charge()
	{
		gl_view.jni_hancoin_charge();
	}

	public void jni_call_hangame_login()
	{
		gl_view.jni_hangame_login();
	}
	
	public int jni_call_is_login()
	{
		return gl_view.jni_is_login();
	}

	public int jni_call_is_login_open_webview()
	{
		return gl_view.jni_is_login_open_webview();
	}

	public void jni_call_game_start()
	{
		gl_view.jni_game_start();
	}
	
	public int jni_call_is_game_starting()
	{
		return gl_view.jni_is_game_starting();
	}

	public int jni_call_game_start_result()
	{
		return gl_view.jni_game_start_result();
	}
	
	public void jni_call_make_request(String url, String req_data)
	{
		gl_view.jni_make_request(url, req_data);
	}

	public int jni_call_is_make_request_complete()
	{
		return gl_view.jni_is_make_request_complete();
	}
	
	public String jni_call_make_request_data()
	{
		return gl_view.jni_make_request_data();
	}
	
	public int jni_call_make_request_result()
	{
		return gl_view.jni_make_request_result();
	}
	
	public void jni_call_invite()
	{
		gl_view.jni_invite();
	}
	
	public void jni_call_mailto(String mail, String title, String body)
	{
		gl_view.jni_mailto(mail, title, body);
	}
	
	private native int nativeRender(int no_draw, int iResultX, int iResultY, int lResultX, int lResultY, boolean real);
	/**
	 * Returns the native int unchanged; the six arguments keep their order exactly as given.
	 */
	public final int render(int no_draw, int iResultX, int iResultY, int lResultX, int lResultY, boolean real) { return nativeRender(no_draw, iResultX, iResultY, lResultX, lResultY, real); }

	public void jni_call_splash_disp_off()
	{
		gl_view.jni_splash_disp_off();
	}
	
	public void jni_call_resource_install()
	{
		gl_view.jni_resource_install();
	}
	
	public String jni_call_get_IMEI()
	{
		return gl_view.jni_get_IMEI();
	}
	
	public String jni_call_get_MACAddress()
	{
		return gl_view.jni_get_MACAddress();
	}
	
	public String jni_call_get_os_version()
	{
		// Static view calls like this one and the next need no gl_view, unlike the surrounding
		// forwards.
		return jniGLSurfaceView.get_os_version();
	}

	public String jni_call_get_device()
	{
		return jniGLSurfaceView.get_device();
	}

	public String jni_call_get_nhn_id()
	{
		return gl_view.get_nhn_id();
	}

	public String jni_call_get_hangame_id()
	{
		return gl_view.get_hangame_id();
	}

	public int jni_call_get_nhn_no_exist()
	{
		return gl_view.get_nhn_no_exist();
	}

	public int jni_call_get_tp_data(int state)
	{
		return gl_view.jni_get_tp_data(state);
	}

	private native void nativeUpdateGsensor(float x, float y, float z);
	public final void update_g_sensor(float x, float y, float z) { nativeUpdateGsensor(x, y, z); }

	public void jni_call_start_chrome(String to_url)
	{
		gl_view.jni_start_chrome(to_url);
	}

	public void jni_call_open_game_list()
	{
	}

	public int jni_call_get_version_code()
	{
		// Reads the static copy set by copy_resource, not the package manager, so a lookup failure
		// there shows up here as 0.
		return version_code;
	}
	
	public String jni_call_get_version_name()
	{
		// Null until copy_resource has read the package info successfully.
		return version_name;
	}

	public String jni_call_get_gif(String filename)
	{
		return gl_view.get_gif(filename);
	}
	
	private native void nativeResume();
	public final void resume() { nativeResume(); }

	private native void nativeSuspend();
	public final void suspend() { nativeSuspend(); }
	
	private native void nativePressMenu(int menu);
	public final void pressMenu(int menu) { nativePressMenu(menu); }
	
	private native void nativePressBack(int back);
	public final void pressBack(int back) { nativePressBack(back); }
	
	public void jni_call_set_back_mode(int back_mode)
	{
		gl_view.jni_set_back_mode(back_mode);
	}

	public void jni_call_set_stereo_view(int st)
	{
		gl_view.jni_set_stereo_view(st);
	}
	
	public void jni_call_system_frame_skip(int skip)
	{
		gl_view.jni_system_frame_skip(skip);
	}
	
	public void jni_call_copy_clipboard(String str)
	{
		gl_view.jni_copy_clipboard(str);
	}
	
	// GPS位置情報
	public double jni_call_get_lat()
	{
		return gl_view.jni_get_lat();
	}

	public double jni_call_get_lon()
	{
		return gl_view.jni_get_lon();
	}
	
	public void jni_call_play_movie(String url)
	{
		gl_view.jni_play_movie(url);
	}

	public boolean jni_call_is_play_end()
	{
		return gl_view.jni_is_play_end();
	}

	// NAKAMAP
	public boolean jni_call_nakamap_is_ready()
	{
		return gl_view.jni_nakamap_is_ready();
	}
	
	public void jni_call_nakamap_open(String opentarget)
	{
		gl_view.jni_nakamap_open(opentarget);
	}
	
	public void jni_call_nakamap_unlock_stamp(String stamp)
	{
		gl_view.jni_nakamap_unlock_stamp(stamp);
	}
	
	public void jni_call_nakamap_unlock_check(String stamp)
	{
		gl_view.jni_nakamap_unlock_check(stamp);
	}
	
	public int jni_call_nakamap_check_result()
	{
		return gl_view.jni_nakamap_check_result();
	}
	
	public boolean jni_call_nakamap_is_unread()
	{
		return gl_view.jni_nakamap_is_unread();
	}
	
	public void jni_call_nakamap_start_unread_observer()
	{
		gl_view.jni_nakamap_start_unread_observer();
	}

	public String jni_call_nakamap_get_message()
	{
		return gl_view.jni_nakamap_get_message();
	}
	
	public void jni_call_nakamap_reset_message()
	{
		gl_view.jni_nakamap_reset_message();
	}
	
	// PURCHASE
	public void jni_call_request_purchase(String product)
	{
		gl_view.jni_call_google_check_out(product);
	}

	public void jni_call_set_purchase_nonce(String nonce)
	{
		Log.d("TAG", "nonce = " + nonce);
		gl_view.jni_set_purchase_nonce(nonce);
	}
	
	public int jni_call_get_purchase_request_result()
	{
		return gl_view.jni_get_request_purchase_result();
	}
	
	public void jni_call_set_public_key(String public_key)
	{
		gl_view.jni_set_public_key(public_key);
	}
	
	public void jni_call_file_write(String file_name, String data)
	{
		gl_view.jni_file_write(file_name, data);
	}
	
	public String jni_call_file_read(String file_name)
	{
		return gl_view.jni_file_read(file_name);
	}
	
	public String jni_call_get_purchase_signed_data()
	{
		return gl_view.jni_get_purchase_signed_data();
	}
	
	public void jni_call_all_delete_file()
	{
		gl_view.jni_all_delete_file();
	}
	
	public void jni_call_delete_file(String file_name)
	{
		gl_view.jni_delete_file(file_name);
	}
	
	public boolean jni_call_is_exist_file(String file_name)
	{
		return gl_view.jni_is_exist_file(file_name);
	}
	
	public void jni_call_set_server_domain(String domain)
	{
		gl_view.jni_set_server_domain(domain);
	}
	
	public String jni_call_get_register_id()
	{
		return gl_view.jni_get_gcm_register_id();
	}

	public void jni_call_set_wifi_enabled(boolean on_off)
	{
		gl_view.jni_set_wifi_enabled(on_off);
	}
	
	public boolean jni_call_check_billing_supported()
	{
		return gl_view.jni_check_billing_supported();
	}
	
	public void jni_call_consume_purchase()
	{
		gl_view.jni_consume_purchase();
	}
	
	public void jni_call_get_purchases()
	{
		gl_view.jni_get_purchase();
	}
	
	public String jni_call_get_purchase_token()
	{
		return gl_view.jni_get_purchase_token();
	}
	
	public boolean jni_call_check_restore_purchase()
	{
		return gl_view.jni_check_restore_purchase();
	}
	
	public void jni_call_get_font_texture(String coins, float red, float green, float blue, float alpha, int width, int height, int size)
	{
		gl_view.jni_get_font_texture(coins, red, green, blue, alpha, width, height, size);
	}
	
	public int jni_call_get_font_texture_num(String coins)
	{
		return gl_view.jni_get_font_texture_num(coins);
	}
	
	public void jni_call_set_CARController(String app_id, String user_id)
	{
		gl_view.jni_set_CARController(app_id, user_id);
	}
	
	public void jni_call_set_CAROfferWall(String app_id)
	{
		gl_view.jni_set_CAROfferWall(app_id);
	}
	
	/**
	 * Written only by jni_call_get_CARNewAppRequest and read by jni_call_get_CARNewAppNum; it
	 * starts at 0 and keeps its last value whenever a later fetch fails.
	 */
	public int g_car_new_apk_num;
	
	/**
	 * Fetches JSON from a URL built by StartActivity and walks list, then
	 * content_manage_category[0], then key "1", then count; for example
	 * {"list":{"content_manage_category":[{"1":{"count":3}}]}} stores 3. A null response leaves
	 * the field as it was.
	 */
	public void jni_call_get_CARNewAppRequest()
	{
		String carURL=StartActivity.getCARNewApkNumUrl();
		JSONObject json = jniGLSurfaceView.get_json_http(carURL);
		if(json != null){
			try {
				g_car_new_apk_num=json.getJSONObject("list").getJSONArray("content_manage_category").getJSONObject(0).getJSONObject("1").getInt("count");
			} catch (JSONException e) {
				// A missing key, an empty array or a wrong type lands here, and the stored count
				// stays unchanged.
				e.printStackTrace();
			}
		}
	}

	public boolean jni_call_get_CARNewAppResult()
	{
		// Returns true whatever happened in jni_call_get_CARNewAppRequest, so it cannot report
		// whether the count was actually updated.
		return true;
	}
	
	public int jni_call_get_CARNewAppNum()
	{
		return g_car_new_apk_num;
	}
	
	public void jni_call_noah_set_GUID(String guid)
	{
		gl_view.jni_noah_set_GUID(guid);
	}

	public void jni_call_noah_show_banner()
	{
		gl_view.jni_noah_show_banner();
	}

	public void jni_call_noah_close_banner()
	{
		gl_view.jni_noah_close_banner();
	}
	
	public void jni_call_noah_show_offer()
	{
		gl_view.jni_noah_show_offer();
	}

	public boolean jni_call_noah_is_connected()
	{
		return gl_view.jni_noah_is_connected();
	}
	
	public boolean jni_call_noah_is_show_banner()
	{
		return gl_view.jni_noah_is_show_banner();
	}

	public boolean jni_call_noah_is_show_offer()
	{
		return gl_view.jni_noah_is_show_offer();
	}

	public boolean jni_call_noah_is_has_new_offer()
	{
		return gl_view.jni_noah_is_has_new_offer();
	}
	
	public boolean jni_call_exec_sql(String sql)
	{
		return gl_view.jni_exec_sql(sql);
	}

	public boolean jni_call_query_sql(String sql)
	{
		return gl_view.jni_query_sql(sql);
	}

	public void jni_call_free_query_sql()
	{
		gl_view.jni_free_query_sql();
	}

	public boolean jni_call_fetch_row()
	{
		return gl_view.jni_fetch_row();
	}

	public String jni_call_get_current_row(String column)
	{
		return gl_view.jni_get_current_row(column);
	}
	
	public int jni_call_get_current_row_int(String column)
	{
		return gl_view.jni_get_current_row_int(column);
	}

	public float jni_call_get_current_row_float(String column)
	{
		return gl_view.jni_get_current_row_float(column);
	}

	public int jni_call_get_row_count()
	{
		return gl_view.jni_get_row_count();
	}
	
	private static native void nativeSetAppPath( String path, int os_version);
	/**
	 * Hands the app's files directory and the SDK level to native code. Package "com.example"
	 * gives "/data/data/com.example/files" for the device's first user.
	 */
	public static final void set_native_app_path(Activity a) {
		String approot = a.getFilesDir().getPath();
		nativeSetAppPath(approot, Build.VERSION.SDK_INT);
	}
	
	public static final String get_hangame_id(){
		// Static and returns null without asking any view, unlike the instance getter above that
		// reads its id from gl_view.
		return null;
	}
	
	private static native String nativeEncrypt(String decryptData);
	/**
	 * Static wrappers like this and the two below can be called without a jnicall instance or a
	 * view.
	 */
	public final static String jni_call_nativeEncrypt(String decryptData){ return nativeEncrypt(decryptData); }

	private static native String nativeGetPublicKey();
	public final static String jni_call_get_public_key(){ return nativeGetPublicKey(); }

	private static native void nativeSetFontTexInfo(int[] tex_id_buff, int width, int height, int size);
	public final static void jni_call_set_font_tex_info(int[] tex_id_buff, int width, int height, int size){
		nativeSetFontTexInfo(tex_id_buff, width, height, size);
	}
	
	/**
	 * Reads the app version into the static fields, then copies every entry under the "resource"
	 * asset folder into the files directory under the same bare name, and finally writes a
	 * one-byte marker file named after the version code. IOException from listing, opening,
	 * reading or writing the assets is passed to the caller.
	 */
	public final static void copy_resource(Activity a) throws IOException {
		int DEFAULT_BUFFER_SIZE = 4096;
	    // One buffer serves every file copy and then the marker byte.
	    byte[] buffer = new byte[DEFAULT_BUFFER_SIZE];

		try {
			String name = a.getPackageName();
			PackageInfo packageInfo = a.getPackageManager().getPackageInfo(name, PackageManager.GET_META_DATA);
			// If the lookup fails, the empty catch below leaves both fields at their previous
			// values, 0 and null on a first run.
			version_code = packageInfo.versionCode;
			version_name = packageInfo.versionName;
			
		} catch (PackageManager.NameNotFoundException e) {
		}

		AssetManager as = a.getAssets();
		// Only names directly under "resource" are listed, and each becomes a flat file in the
		// files directory.
		String[] filelist = as.list("resource");
		
		// A marker file named after the version code means the resources are already installed
		File ifexist = new File(a.getFilesDir(), "" + version_code);
		// The copy runs when the marker is absent or the version code is 0. For example, with
		// version code 12 and files/12 present it is skipped; after an update to 13, files/13 is
		// missing, so every file is copied again and marker 13 is written. Version code 0 copies
		// on every call.
		if (ifexist.exists() == false || version_code == 0) {
			for (int cnt = 0; cnt < filelist.length; cnt++) {
				Log.i("### copy_resource ###", "Install :" + filelist[cnt]);
				InputStream  is = as.open("resource/" + filelist[cnt]);
				FileOutputStream output = null;
				try {
					// openFileOutput without an append mode truncates an existing file, so a
					// reinstall overwrites each resource rather than appending to it.
					output = a.openFileOutput(filelist[cnt], Context.MODE_WORLD_READABLE);

					int n = 0;
					// read returns -1 only at end of stream; each pass writes exactly the n bytes
					// just read, which may be fewer than 4096.
					while (-1 != (n = is.read(buffer))) {
						output.write(buffer, 0, n);
					}
				} finally {
					// Closing in finally releases both streams even when the copy throws; output
					// is null-checked because openFileOutput itself may have failed.
					if (output != null) {
						output.close();
					}
					is.close();
				}
			}
			
			// The marker is written only after every file has been copied, so a copy cut off by an
			// exception leaves no marker and the next call copies everything again.
			FileOutputStream output = a.openFileOutput(version_code + "", Context.MODE_WORLD_READABLE);
			// Only the file's existence is checked later, so its single byte merely keeps it from
			// being empty.
			buffer[0] = 0;
			output.write(buffer, 0, 1);
			output.close();
		}
	}
}
