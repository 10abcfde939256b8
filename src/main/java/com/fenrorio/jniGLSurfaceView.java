/*
 * Bridges a native game engine to Android. The renderer drives the engine each frame on the GL
 * thread. The engine calls back into the public jni_* methods to show dialogs, web and video
 * views, play sound, send HTTP requests, read device data, manage private files, build font
 * textures, and reach billing, chat, ad and SQL helpers. Calls that touch views are posted to the
 * UI thread, and their results land in volatile fields that the engine polls on later frames,
 * while lifecycle methods forward pause, resume and teardown to the engine, sound, sensor and
 * database helpers.
 */
package com.fenrorio;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.opengl.GLES10;
import android.opengl.GLSurfaceView;
import android.opengl.GLUtils;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.VideoView;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.ixvalio.cookrecipe.R;
import com.ixvalio.cookrecipe.StartActivity;
import com.jalriLor.v3.IabActivity;
import com.kayac.nakamap.sdk.Nakamap;
import com.solbelia.jnicall;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

import jp.noahapps.sdk.Noah;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

/**
 * ゲーム画面のGLビュー。ネイティブエンジン(jnicall)を描画スレッドから動かし、
 * エンジンからの jni_call_* の要求をAndroid側で処理する。
 * エンジンは描画スレッドから呼ぶので、画面を触る処理はUIスレッドで実行する。
 */
public class jniGLSurfaceView extends GLSurfaceView implements SensorEventListener {

    // ダイアログのボタン結果 (押されるまでは DIALOG_NONE)
    public static final int DIALOG_NONE = 0;
    public static final int DIALOG_OK = 1;
    public static final int DIALOG_NG = 2;
    /**
     * Set only by the text dialog's cancel listener, when the back key closes it.
     */
    public static final int DIALOG_CANCEL = 3;

    // タッチ状態 (jni_get_tp_data(0))
    public static final int TOUCH_NONE = 0;
    /**
     * Only TOUCH_DOWN also updates the press position that the renderer passes to the engine.
     */
    public static final int TOUCH_DOWN = 1;
    public static final int TOUCH_MOVE = 2;
    /**
     * Both ACTION_UP and ACTION_CANCEL are reported as TOUCH_UP, so the engine sees a cancelled
     * gesture as a release.
     */
    public static final int TOUCH_UP = 3;

    /**
     * Milliseconds, used for both the connection timeout and the socket read timeout in execute,
     * so each wait is capped at 10 seconds.
     */
    private static final int HTTP_TIMEOUT = 10000;

    private Activity m_act;
    private FrameLayout m_layout;
    /**
     * The renderer and the lifecycle methods drive the engine through this instance, which is
     * created with this view as its callback target.
     */
    jnicall m_jni;
    private sound m_sound;
    private Sql m_sql;
    private SensorManager m_sensorManager;

    /**
     * Reported by jni_nakamap_is_unread; jni_nakamap_open clears it.
     */
    public boolean m_bNakamapChat = false;

    // タッチ情報: 状態, X, Y, 指の数 と 押した位置
    private volatile int[] m_tp = new int[4];
    /**
     * Position of the latest ACTION_DOWN; move and up events leave it unchanged.
     */
    private volatile int m_downX, m_downY;

    /**
     * Zero means BACK is not consumed, so the activity handles it; any other value routes BACK to
     * the engine.
     */
    private volatile int m_backMode = 0;
    /**
     * Zero makes the renderer pass true as the last render argument; any other value passes false.
     */
    private volatile int m_stereo = 0;
    /**
     * With a value N above zero, only one frame in every N + 1 is drawn; zero or a negative value
     * draws every frame.
     */
    private volatile int m_frameSkip = 0;
    /**
     * Touched only on the GL thread, and advanced only while frame skipping is on.
     */
    private int m_frameCount = 0;

    /**
     * Set to null once the splash is removed, which also turns the constructor's deferred add into
     * a no-op.
     */
    private ImageView m_splash;

    // WebView
    private int m_webW = 0, m_webH = 0;
    private WebView m_webView;
    /**
     * Holds the requested URL until a page finishes loading, then the URL of each finished page.
     */
    private volatile String m_webUrl = null;
    /**
     * Null while a web view is open; set to the last URL when the view closes.
     */
    private volatile String m_webEnd = null;

    // ダイアログ
    private AlertDialog m_dialog;
    /**
     * Reset to DIALOG_NONE before each dialog is posted, then set by the button listener, so the
     * engine polls it until it changes.
     */
    private volatile int m_dialogButton = DIALOG_NONE;
    private AlertDialog m_textDialog;
    private EditText m_textEdit;
    /**
     * Holds the initial field text until OK or NG copies the field's contents; a cancel leaves it
     * unchanged.
     */
    private volatile String m_text = "";
    private volatile int m_textButton = DIALOG_NONE;

    // 動画
    private VideoView m_video;
    /**
     * True when no video is pending; jni_play_movie clears it at once on the calling thread,
     * before the video view exists.
     */
    private volatile boolean m_playEnd = true;

    /**
     * Prefix for request URLs that do not start with http; null sends URLs as given.
     */
    private volatile String m_serverDomain = null;
    /**
     * Stays -1 until jni_nakamap_unlock_check runs, then holds 1 or 0.
     */
    private volatile int m_nakamapCheck = -1;

    public jniGLSurfaceView(Activity act, FrameLayout layout) {
        super(act);
        m_act = act;
        m_layout = layout;
        // The engine bridge and the helpers are created before setRenderer, which starts the GL
        // thread that uses m_jni.
        m_jni = new jnicall(this);
        m_sound = new sound(act);
        m_sql = new Sql(act);
        m_sensorManager = (SensorManager) act.getSystemService(Context.SENSOR_SERVICE);

        setRenderer(new Renderer());
        // Focus in touch mode lets the view keep receiving key events while the screen is being
        // touched.
        setFocusableInTouchMode(true);

        // スプラッシュ: エンジンが jni_splash_disp_off を呼ぶまで表示
        m_splash = new ImageView(act);
        m_splash.setImageResource(R.drawable.icon);
        m_splash.setScaleType(ImageView.ScaleType.CENTER);
        m_splash.setBackgroundColor(Color.BLACK);
        // このビューがレイアウトに追加された後で、その上に重ねる
        layout.post(new Runnable() {
            public void run() {
                // The null check skips the add if jni_splash_disp_off was processed first, so a
                // dismissed splash is never added back.
                if (m_splash != null) {
                    m_layout.addView(m_splash, new FrameLayout.LayoutParams(
                            FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
                }
            }
        });
    }

    // 描画スレッドでエンジンを動かす
    private class Renderer implements GLSurfaceView.Renderer {
        @Override
        public void onSurfaceCreated(GL10 gl, EGLConfig config) {
            // Runs on the GL thread when the surface is created and again whenever the EGL context
            // is recreated, so the engine may be initialised more than once.
            m_jni.init();
        }

        @Override
        public void onSurfaceChanged(GL10 gl, int w, int h) {
            m_jni.resize(w, h);
        }

        @Override
        public void onDrawFrame(GL10 gl) {
            // Example with m_frameSkip 2: counts 0, 1, 2, 3 give remainders 0, 1, 2, 0, so frames
            // 0 and 3 draw while frames 1 and 2 pass no_draw 1. The count advances only while
            // skipping is on, because && short-circuits.
            int no_draw = (m_frameSkip > 0 && (m_frameCount++ % (m_frameSkip + 1)) != 0) ? 1 : 0;
            // Reads m_tp once so X and Y come from the same touch event even if the UI thread
            // swaps the array during this call.
            int[] tp = m_tp;
            m_jni.render(no_draw, m_downX, m_downY, tp[1], tp[2], m_stereo == 0);
        }
    }

    /**
     * runOnUiThread runs the work at once when already on the UI thread and otherwise queues it,
     * so callers on the GL thread return before it runs.
     */
    private void runOnUi(Runnable r) {
        m_act.runOnUiThread(r);
    }

    ////////////////////////////////////////////// ライフサイクル
    @Override
    public void onResume() {
        // super.onResume resumes the GL thread before the engine and sound restart; the
        // accelerometer is registered only if the device has one.
        super.onResume();
        m_jni.resume();
        m_sound.continue_bgm();
        Sensor acc = m_sensorManager == null ? null : m_sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        if (acc != null) {
            m_sensorManager.registerListener(this, acc, SensorManager.SENSOR_DELAY_GAME);
        }
    }

    @Override
    public void onPause() {
        // Sensor callbacks arrive on the UI thread, so unregistering here first means no
        // update_g_sensor call reaches the engine after it is paused.
        super.onPause();
        if (m_sensorManager != null) {
            m_sensorManager.unregisterListener(this);
        }
        m_sound.pause_bgm();
        m_sound.all_stop_se();
        m_jni.pause();
    }

    /**
     * onRestart, onStop and onDestroy are not View callbacks and run only when the host activity
     * calls them; requestRender asks the GL thread for one more frame.
     */
    public void onRestart() {
        requestRender();
    }

    public void onStop() {
        m_jni.suspend();
        m_sql.free_query_sql();
    }

    public void onDestroy() {
        // The web view close is posted to the UI thread, so it may run after the sound and
        // database have been released.
        jni_close_web_view();
        m_sound.release();
        m_sql.free_query_sql();
        m_sql.close();
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        // For the accelerometer the three values are acceleration along the device's X, Y and Z
        // axes.
        m_jni.update_g_sensor(event.values[0], event.values[1], event.values[2]);
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }

    ////////////////////////////////////////////// 入力
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        int state;
        // getActionMasked strips the pointer index, so second-finger down and up events fall to
        // the default branch and are consumed without changing the snapshot.
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                state = TOUCH_DOWN;
                m_downX = (int) event.getX();
                m_downY = (int) event.getY();
                break;
            case MotionEvent.ACTION_MOVE:
                state = TOUCH_MOVE;
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                state = TOUCH_UP;
                break;
            default:
                return true;
        }
        // A fresh array per event keeps the four values consistent for readers on other threads. X
        // and Y are truncated to whole pixels, and the pointer count covers every finger down.
        m_tp = new int[] { state, (int) event.getX(), (int) event.getY(), event.getPointerCount() };
        return true;
    }

    /** 0: 状態, 1: X, 2: Y, 3: 指の数。それ以外は0。 */
    public int jni_get_tp_data(int state) {
        // Example: index 3 returns the pointer count, while index 4 or -1 returns 0.
        int[] tp = m_tp;
        return (state >= 0 && state < tp.length) ? tp[state] : 0;
    }

    /**
     * キーをエンジンに渡す。エンジンが受け取ったら true。
     * MENUは常に、BACKはエンジンが戻るモードを設定している間だけ受け取る。
     */
    public boolean hwkey_event_poll(KeyEvent event) {
        // Both the down and the up event of MENU, and of BACK when enabled, return true, but only
        // the down event reaches the engine.
        boolean down = event.getAction() == KeyEvent.ACTION_DOWN;
        switch (event.getKeyCode()) {
            case KeyEvent.KEYCODE_MENU:
                if (down) m_jni.pressMenu(1);
                return true;
            case KeyEvent.KEYCODE_BACK:
                if (m_backMode == 0) return false;
                if (down) m_jni.pressBack(1);
                return true;
            default:
                return false;
        }
    }

    public void jni_set_back_mode(int back_mode) {
        m_backMode = back_mode;
    }

    public void jni_set_stereo_view(int st) {
        m_stereo = st;
    }

    public void jni_system_frame_skip(int skip) {
        m_frameSkip = skip;
    }

    /**
     * Clearing m_splash here also stops the constructor's deferred add if that has not run yet.
     */
    public void jni_splash_disp_off() {
        runOnUi(new Runnable() {
            public void run() {
                if (m_splash != null) {
                    m_layout.removeView(m_splash);
                    m_splash = null;
                }
            }
        });
    }

    public void jni_resource_install() {
        try {
            // Failures are only logged, so the engine receives no error signal.
            jnicall.copy_resource(m_act);
        } catch (IOException e) {
            Log.e("###jniGLSurfaceView###", "resource install failed", e);
        }
    }

    ////////////////////////////////////////////// WebView
    public void jni_web_set_wh(int w, int h) {
        // Zero or less in either dimension makes jni_web_view fill the layout in that dimension.
        // The size is read when the view is built, so it must be set before jni_web_view.
        m_webW = w;
        m_webH = h;
    }

    public void jni_web_view(final String url) {
        // Both fields are set on the calling thread before the view is built, so the engine sees
        // the requested URL and an open state immediately.
        m_webUrl = url;
        m_webEnd = null;
        runOnUi(new Runnable() {
            public void run() {
                // Any previous web view is removed and destroyed first, so these methods keep at
                // most one web view in the layout.
                removeWebView();
                m_webView = new WebView(m_act);
                m_webView.getSettings().setJavaScriptEnabled(true);
                m_webView.setWebViewClient(new WebViewClient() {
                    @Override
                    public void onPageFinished(WebView view, String page) {
                        // Each finished page, including redirects and links followed inside the
                        // view, overwrites the URL the engine reads.
                        m_webUrl = page;
                    }
                });
                // A set size is centred in the layout by Gravity.CENTER.
                FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
                        m_webW > 0 ? m_webW : FrameLayout.LayoutParams.MATCH_PARENT,
                        m_webH > 0 ? m_webH : FrameLayout.LayoutParams.MATCH_PARENT, Gravity.CENTER);
                m_layout.addView(m_webView, lp);
                m_webView.loadUrl(url);
            }
        });
    }

    public String jni_get_web_view_url() {
        return m_webUrl;
    }

    /** 閉じたときに表示していたURL。開いている間は null。 */
    public String jni_get_web_view_end() {
        return m_webEnd;
    }

    public void jni_close_web_view() {
        runOnUi(new Runnable() {
            public void run() {
                if (m_webView != null) {
                    // Captures the URL before the view is destroyed; with no web view open this
                    // does nothing, and m_webEnd keeps its old value.
                    m_webEnd = m_webUrl;
                    removeWebView();
                }
            }
        });
    }

    private void removeWebView() {
        if (m_webView != null) {
            m_layout.removeView(m_webView);
            m_webView.destroy();
            m_webView = null;
        }
    }

    ////////////////////////////////////////////// サウンド
    public void jni_play_bgm(int idx) {
        m_sound.play_bgm(idx);
    }

    public void jni_stop_bgm() {
        m_sound.stop_bgm();
    }

    public void jni_play_se(int idx) {
        m_sound.play_se(idx);
    }

    public void jni_stop_se(int stop_se) {
        m_sound.stop_se(stop_se);
    }

    public void jni_all_stop_se() {
        m_sound.all_stop_se();
    }

    public boolean jni_is_playing_se(int idx) {
        return m_sound.is_playing_se(idx);
    }

    ////////////////////////////////////////////// ダイアログ
    public void jni_show_alert(String mes, String ok_b, String ok_text) {
        // A null NG label makes dialogBuilder omit the negative button, giving a one-button alert,
        // and ok_text becomes the title.
        showDialog(mes, ok_b, null, ok_text);
    }

    public void jni_show_confirm(String mes, String ok_b, String ng_b, String ok_text) {
        showDialog(mes, ok_b, ng_b, ok_text);
    }

    private void showDialog(final String mes, final String ok_b, final String ng_b, final String title) {
        // Reset before posting so that a poll right after this call sees DIALOG_NONE rather than
        // the previous dialog's button.
        m_dialogButton = DIALOG_NONE;
        runOnUi(new Runnable() {
            public void run() {
                // Not cancelable, so the back key cannot close it without leaving a button result.
                m_dialog = dialogBuilder(false, mes, ok_b, ng_b, title).setCancelable(false).create();
                m_dialog.show();
            }
        });
    }

    /** OKボタンと、空でなければタイトルとNGボタンを持つダイアログ。text なら押したボタンと入力欄の文字を入力欄付きダイアログの結果にする。 */
    private AlertDialog.Builder dialogBuilder(boolean text, String mes, String ok_b, String ng_b, String title) {
        AlertDialog.Builder b = new AlertDialog.Builder(m_act)
                .setMessage(mes)
                .setPositiveButton(ok_b, buttonListener(text, DIALOG_OK));
        if (title != null && title.length() > 0) b.setTitle(title);
        if (ng_b != null && ng_b.length() > 0) b.setNegativeButton(ng_b, buttonListener(text, DIALOG_NG));
        return b;
    }

    /**
     * 入力欄付きのダイアログ。ok_text はタイトル、ng_text は入力欄の初期文字列、
     * ng_b が空ならNGボタンなし、cancel_b が0以外なら戻るキーで閉じられる。
     */
    public void jni_show_text_alert(final String mes, final String ok_b, final String ng_b,
            final String ok_text, final String ng_text, final int cancel_b) {
        // Both results are set on the calling thread before the dialog is built, so polling starts
        // from DIALOG_NONE and the initial text.
        m_textButton = DIALOG_NONE;
        m_text = ng_text == null ? "" : ng_text;
        runOnUi(new Runnable() {
            public void run() {
                m_textEdit = new EditText(m_act);
                m_textEdit.setSingleLine(true);
                m_textEdit.setText(m_text);
                // A nonzero cancel_b lets the back key cancel, which the listener reports as
                // DIALOG_CANCEL; zero leaves OK and NG as the only ways out.
                m_textDialog = dialogBuilder(true, mes, ok_b, ng_b, ok_text)
                        .setView(m_textEdit)
                        .setCancelable(cancel_b != 0)
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            public void onCancel(DialogInterface d) {
                                m_textButton = DIALOG_CANCEL;
                            }
                        })
                        .create();
                m_textDialog.show();
            }
        });
    }

    /**
     * AlertDialog dismisses itself on a button press, so the listener only records which button
     * was pressed and, for the text dialog, the field's text.
     */
    private DialogInterface.OnClickListener buttonListener(final boolean text, final int button) {
        return new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface d, int which) {
                if (text) {
                    // m_text is written before the volatile m_textButton, so an engine thread that
                    // sees the new button value also sees the new text.
                    m_text = m_textEdit.getText().toString();
                    m_textButton = button;
                } else {
                    m_dialogButton = button;
                }
            }
        };
    }

    /**
     * dismiss does not trigger the cancel listener, so m_textButton keeps its last value.
     */
    public void jni_hide_text_alert() {
        runOnUi(new Runnable() {
            public void run() {
                if (m_textDialog != null) {
                    m_textDialog.dismiss();
                    m_textDialog = null;
                }
            }
        });
    }

    public String jni_get_text_alert() {
        return m_text;
    }

    public int jni_get_text_alert_button() {
        return m_textButton;
    }

    public int jni_get_dialog_button() {
        return m_dialogButton;
    }

    /**
     * True while either the plain dialog or the text dialog is still on screen.
     */
    public boolean jni_is_dialog_active() {
        return (m_dialog != null && m_dialog.isShowing()) || (m_textDialog != null && m_textDialog.isShowing());
    }

    public void jni_put_string(String str) {
        Log.i("###jni###", str);
    }

    ////////////////////////////////////////////// ログイン・ゲーム開始
    public void jni_hangame_login() {
        StartActivity.login();
    }

    public void jni_game_start() {
        StartActivity.game_start();
    }

    public void jni_invite() {
        StartActivity.invite();
    }

    /**
     * These login and start flags are static fields on StartActivity, and each is reported as 1 or
     * 0.
     */
    public int jni_is_login() {
        return StartActivity.is_login ? 1 : 0;
    }

    public int jni_is_login_open_webview() {
        return StartActivity.is_login_open_webview ? 1 : 0;
    }

    public int jni_is_game_starting() {
        return StartActivity.is_game_starting ? 1 : 0;
    }

    public int jni_game_start_result() {
        return StartActivity.is_game_success ? 1 : 0;
    }

    // 会員基盤はこのビルドにないので、IDは jnicall.get_hangame_id と同じく無し
    public String get_hangame_id() {
        return jnicall.get_hangame_id();
    }

    public String get_nhn_id() {
        return jnicall.get_hangame_id();
    }

    public int get_nhn_no_exist() {
        // Returns 0 once the ID step is flagged complete and 1 otherwise, the reverse sense of the
        // other flag getters.
        return StartActivity.is_nhn_id_complite ? 0 : 1;
    }

    public void jni_hangame_header(int mode) {
        Log.i("###jni###", "hangame header " + mode + " login " + StartActivity.is_login);
    }

    public void jni_hancoin_charge() {
        Log.i("###jni###", "hancoin charge login " + StartActivity.is_login);
    }

    ////////////////////////////////////////////// 通信
    public void jni_set_server_domain(String domain) {
        m_serverDomain = domain;
    }

    /** 相対URLは jni_set_server_domain のサーバーへ送る。 */
    public void jni_make_request(String url, final String req_data) {
        // Example: with domain D set, url /api/x gives target D + /api/x. A url starting with
        // http, or any url while no domain is set, is used unchanged.
        final String target = (m_serverDomain != null && !url.startsWith("http")) ? m_serverDomain + url : url;
        // Cleared on the calling thread before the worker starts, so a poll right after this call
        // cannot see the previous request's completion.
        StartActivity.is_makeRequest_complete = false;
        // Every request writes to the same set of static result fields on StartActivity.
        new Thread(new Runnable() {
            public void run() {
                String data = "";
                int result;
                try {
                    HttpPost post = new HttpPost(target);
                    StringEntity entity = new StringEntity(req_data == null ? "" : req_data, "UTF-8");
                    entity.setContentType("application/x-www-form-urlencoded");
                    post.setEntity(entity);
                    HttpResponse res = execute(post);
                    // Non-200 statuses are not treated as errors here; their code and body are
                    // reported as they are.
                    result = res.getStatusLine().getStatusCode();
                    data = EntityUtils.toString(res.getEntity(), "UTF-8");
                } catch (Exception e) {
                    Log.e("###jniGLSurfaceView###", "make_request failed: " + target, e);
                    // On any failure the result is -1 and the data stays empty, because data is
                    // assigned only after the whole body has been read.
                    result = -1;
                }
                StartActivity.makeRequest_result_data = data;
                StartActivity.makeRequest_result = result;
                // The completion flag is written after data and result, so a poller that sees it
                // set finds both already stored.
                StartActivity.is_makeRequest_complete = true;
            }
        }).start();
    }

    public int jni_is_make_request_complete() {
        return StartActivity.is_makeRequest_complete ? 1 : 0;
    }

    public String jni_make_request_data() {
        return StartActivity.makeRequest_result_data;
    }

    public int jni_make_request_result() {
        return StartActivity.makeRequest_result;
    }

    private static HttpResponse execute(HttpUriRequest request) throws IOException {
        // Builds a new client for each call and caps both the connect wait and the read wait at
        // HTTP_TIMEOUT.
        DefaultHttpClient client = new DefaultHttpClient();
        HttpConnectionParams.setConnectionTimeout(client.getParams(), HTTP_TIMEOUT);
        HttpConnectionParams.setSoTimeout(client.getParams(), HTTP_TIMEOUT);
        return client.execute(request);
    }

    /** GETしてJSONを返す。失敗したら null。 */
    public static JSONObject get_json_http(String url) {
        try {
            HttpResponse res = execute(new HttpGet(url));
            // Only status 200 is parsed; any other status, an I/O error or a body that is not a
            // JSON object gives null.
            if (res.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
                return null;
            }
            return new JSONObject(EntityUtils.toString(res.getEntity(), "UTF-8"));
        } catch (Exception e) {
            Log.e("###jniGLSurfaceView###", "get_json_http failed: " + url, e);
            return null;
        }
    }

    ////////////////////////////////////////////// 外部アプリ・端末
    private void startActivitySafe(final Intent intent) {
        // The activity is started on the UI thread, and a missing handler app is only logged, so
        // the engine gets no result either way.
        runOnUi(new Runnable() {
            public void run() {
                try {
                    m_act.startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    Log.e("###jniGLSurfaceView###", "no activity for " + intent, e);
                }
            }
        });
    }

    public void jni_mailto(String mail, String title, String body) {
        // Subject and body are sent as extras on a mailto SENDTO intent addressed to the given
        // recipient.
        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + mail));
        intent.putExtra(Intent.EXTRA_SUBJECT, title);
        intent.putExtra(Intent.EXTRA_TEXT, body);
        startActivitySafe(intent);
    }

    public void jni_start_chrome(String to_url) {
        // Opens the URL in whichever app handles ACTION_VIEW for it.
        startActivitySafe(new Intent(Intent.ACTION_VIEW, Uri.parse(to_url)));
    }

    public void jni_play_movie(final String url) {
        m_playEnd = false;
        runOnUi(new Runnable() {
            public void run() {
                // Any earlier video view is stopped and removed first.
                removeVideo();
                m_video = new VideoView(m_act);
                m_video.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                    public void onCompletion(MediaPlayer mp) {
                        endVideo();
                    }
                });
                m_video.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                    public boolean onError(MediaPlayer mp, int what, int extra) {
                        endVideo();
                        // Returning true marks the error as handled, so VideoView shows no error
                        // dialog and does not also report completion.
                        return true;
                    }
                });
                m_layout.addView(m_video, new FrameLayout.LayoutParams(
                        FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT, Gravity.CENTER));
                m_video.setVideoURI(Uri.parse(url));
                m_video.start();
            }
        });
    }

    private void endVideo() {
        removeVideo();
        // Set after the removal, so once the engine sees true the video view is already gone.
        m_playEnd = true;
    }

    private void removeVideo() {
        if (m_video != null) {
            m_video.stopPlayback();
            m_layout.removeView(m_video);
            m_video = null;
        }
    }

    public boolean jni_is_play_end() {
        return m_playEnd;
    }

    public void jni_copy_clipboard(final String str) {
        runOnUi(new Runnable() {
            public void run() {
                ClipboardManager cm = (ClipboardManager) m_act.getSystemService(Context.CLIPBOARD_SERVICE);
                // Runs on the UI thread; the label is only a description attached to the clip.
                cm.setPrimaryClip(ClipData.newPlainText("text", str));
            }
        });
    }

    public void jni_set_wifi_enabled(boolean on_off) {
        WifiManager wm = (WifiManager) m_act.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        // Changes the device-wide Wi-Fi state, not just this app's.
        wm.setWifiEnabled(on_off);
    }

    private Location lastLocation() {
        LocationManager lm = (LocationManager) m_act.getSystemService(Context.LOCATION_SERVICE);
        try {
            // Prefers the last GPS fix and falls back to the network provider's. No fix or no
            // location permission gives null, which the getters report as 0.
            Location loc = lm.getLastKnownLocation(LocationManager.GPS_PROVIDER);
            return loc != null ? loc : lm.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
        } catch (SecurityException e) {
            return null;
        }
    }

    public double jni_get_lat() {
        Location loc = lastLocation();
        return loc == null ? 0 : loc.getLatitude();
    }

    public double jni_get_lon() {
        Location loc = lastLocation();
        return loc == null ? 0 : loc.getLongitude();
    }

    public String jni_get_IMEI() {
        try {
            TelephonyManager tm = (TelephonyManager) m_act.getSystemService(Context.TELEPHONY_SERVICE);
            // A null ID and a missing phone-state permission both give an empty string.
            String id = tm.getDeviceId();
            return id == null ? "" : id;
        } catch (SecurityException e) {
            return "";
        }
    }

    public String jni_get_MACAddress() {
        WifiManager wm = (WifiManager) m_act.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        WifiInfo info = wm.getConnectionInfo();
        // No connection info or no address gives an empty string.
        String mac = info == null ? null : info.getMacAddress();
        return mac == null ? "" : mac;
    }

    public static String get_os_version() {
        return Build.VERSION.RELEASE;
    }

    public static String get_device() {
        return Build.MODEL;
    }

    ////////////////////////////////////////////// ファイル (アプリのfilesフォルダ)
    public void jni_file_write(String file_name, String data) {
        try {
            // MODE_PRIVATE replaces any existing file of that name, and data is stored as UTF-8.
            FileOutputStream out = m_act.openFileOutput(file_name, Context.MODE_PRIVATE);
            out.write(data.getBytes("UTF-8"));
            out.close();
        } catch (IOException e) {
            Log.e("###jniGLSurfaceView###", "file_write failed: " + file_name, e);
        }
    }

    /** ファイルが無ければ null。 */
    public String jni_file_read(String file_name) {
        try {
            // A missing file throws FileNotFoundException, which is an IOException, so it returns
            // null like any other read error.
            InputStream in = m_act.openFileInput(file_name);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            int n;
            while ((n = in.read(buf)) != -1) {
                out.write(buf, 0, n);
            }
            in.close();
            return out.toString("UTF-8");
        } catch (IOException e) {
            return null;
        }
    }

    public void jni_delete_file(String file_name) {
        m_act.deleteFile(file_name);
    }

    public void jni_all_delete_file() {
        // Deletes every file in the app's files folder, including ones not written through
        // jni_file_write.
        for (String name : m_act.fileList()) {
            m_act.deleteFile(name);
        }
    }

    public boolean jni_is_exist_file(String file_name) {
        return m_act.getFileStreamPath(file_name).exists();
    }

    /** filesフォルダにあるGIFのパス。無ければ null。 */
    public String get_gif(String filename) {
        File f = m_act.getFileStreamPath(filename);
        return f.exists() ? f.getAbsolutePath() : null;
    }

    ////////////////////////////////////////////// フォント (1文字1テクスチャ)
    public int jni_get_font_texture_num(String coins) {
        // Counts code points, not chars: a letter followed by a character outside the Basic
        // Multilingual Plane is three chars but yields two textures.
        return coins == null ? 0 : coins.codePointCount(0, coins.length());
    }

    /** 描画スレッドから呼ぶ。各文字を指定色・サイズでテクスチャに描き、IDをエンジンに渡す。 */
    public void jni_get_font_texture(String coins, float red, float green, float blue, float alpha,
            int width, int height, int size) {
        int num = jni_get_font_texture_num(coins);
        int[] ids = new int[num];
        if (num > 0) {
            // No texture names are generated for an empty string, and the engine then receives an
            // empty ID array.
            GLES10.glGenTextures(num, ids, 0);
        }
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setTextSize(size);
        // Channel floats are scaled by 255 and truncated, so 1.0 gives 255 and 0.5 gives 127.
        paint.setARGB((int) (alpha * 255), (int) (red * 255), (int) (green * 255), (int) (blue * 255));
        // One width by height bitmap is reused for every character, and a glyph larger than it is
        // clipped.
        Bitmap bmp = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bmp);
        for (int i = 0, off = 0; i < num; i++) {
            // off advances by code point, so a surrogate pair is read as one character and skipped
            // in one step.
            int cp = coins.codePointAt(off);
            String ch = new String(Character.toChars(cp));
            off += Character.charCount(cp);
            // Cleared for each character so the previous glyph does not show through.
            bmp.eraseColor(Color.TRANSPARENT);
            // Placing the baseline at -ascent puts the top of the font's ascent at y 0.
            canvas.drawText(ch, 0, -paint.ascent(), paint);
            GLES10.glBindTexture(GL10.GL_TEXTURE_2D, ids[i]);
            GLES10.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MIN_FILTER, GL10.GL_LINEAR);
            GLES10.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MAG_FILTER, GL10.GL_LINEAR);
            // Uploads the bitmap as mip level 0 of the texture just bound.
            GLUtils.texImage2D(GL10.GL_TEXTURE_2D, 0, bmp, 0);
        }
        // Recycled only after every upload; each texture already holds its own copy of the pixels.
        bmp.recycle();
        // The engine receives the IDs in string order, one per code point.
        jnicall.jni_call_set_font_tex_info(ids, width, height, size);
    }

    ////////////////////////////////////////////// 課金
    public void jni_call_google_check_out(final String product) {
        // The purchase request starts on the UI thread, and its outcome is polled through
        // jni_get_request_purchase_result.
        runOnUi(new Runnable() {
            public void run() {
                IabActivity.setRequestPurchase(product);
            }
        });
    }

    public void jni_set_purchase_nonce(String nonce) {
        IabActivity.setPurchasePayload(nonce);
    }

    public int jni_get_request_purchase_result() {
        return IabActivity.getPurchaseResult();
    }

    public String jni_get_purchase_signed_data() {
        return IabActivity.getPurchaseData();
    }

    public boolean jni_check_billing_supported() {
        return IabActivity.getPurchaseSupported();
    }

    public void jni_consume_purchase() {
        IabActivity.consumePurchase();
    }

    public void jni_get_purchase() {
        IabActivity.getPurchases();
    }

    public String jni_get_purchase_token() {
        return IabActivity.getPurchaseToken();
    }

    public boolean jni_check_restore_purchase() {
        return IabActivity.checkRestorePurchase();
    }

    public void jni_set_public_key(String public_key) {
        StartActivity.setGooglePublicKey(public_key);
    }

    public String jni_get_gcm_register_id() {
        return StartActivity.GCM_register_id;
    }

    ////////////////////////////////////////////// NAKAMAP
    public boolean jni_nakamap_is_ready() {
        return Nakamap.sharedClient().isReady();
    }

    public void jni_nakamap_open(String opentarget) {
        Nakamap.sharedClient().openChat(m_act, opentarget);
        m_bNakamapChat = false;
    }

    public void jni_nakamap_unlock_stamp(String stamp) {
        Nakamap.sharedClient().unlockStamp(stamp);
    }

    /** 結果は jni_nakamap_check_result: 1 解放済み, 0 未解放, -1 未確認 */
    public void jni_nakamap_unlock_check(String stamp) {
        // The check runs synchronously on the calling thread, and its result is kept for
        // jni_nakamap_check_result.
        m_nakamapCheck = Nakamap.sharedClient().isStampUnlocked(stamp) ? 1 : 0;
    }

    public int jni_nakamap_check_result() {
        return m_nakamapCheck;
    }

    public boolean jni_nakamap_is_unread() {
        return m_bNakamapChat;
    }

    public void jni_nakamap_start_unread_observer() {
        Nakamap.sharedClient().startUnreadObserver();
    }

    public String jni_nakamap_get_message() {
        // Requires the host activity to be StartActivity; any other type throws ClassCastException
        // here and in the ad methods below.
        return ((StartActivity) m_act).nakamapMessage;
    }

    public void jni_nakamap_reset_message() {
        ((StartActivity) m_act).nakamapMessage = null;
    }

    ////////////////////////////////////////////// 広告
    public void jni_set_CARController(final String app_id, final String user_id) {
        // Setup runs on the UI thread, while jni_noah_set_GUID, jni_noah_show_banner and
        // jni_noah_show_offer call the activity directly on the calling thread.
        runOnUi(new Runnable() {
            public void run() {
                ((StartActivity) m_act).setCARController(app_id, user_id);
            }
        });
    }

    public void jni_set_CAROfferWall(final String app_id) {
        runOnUi(new Runnable() {
            public void run() {
                ((StartActivity) m_act).setCAROfferWall(app_id);
            }
        });
    }

    public void jni_noah_set_GUID(String guid) {
        ((StartActivity) m_act).setGUID(guid);
    }

    public void jni_noah_show_banner() {
        ((StartActivity) m_act).showBanner();
    }

    public void jni_noah_close_banner() {
        runOnUi(new Runnable() {
            public void run() {
                Noah.closeBanner();
            }
        });
    }

    public void jni_noah_show_offer() {
        ((StartActivity) m_act).startOffer();
    }

    public boolean jni_noah_is_connected() {
        return Noah.isConnect();
    }

    public boolean jni_noah_is_show_banner() {
        return Noah.isBannerShown();
    }

    public boolean jni_noah_is_show_offer() {
        return Noah.isOfferShown();
    }

    public boolean jni_noah_is_has_new_offer() {
        return Noah.hasNewOffer();
    }

    ////////////////////////////////////////////// SQL
    public boolean jni_exec_sql(String sql) {
        return m_sql.exec_sql(sql);
    }

    public boolean jni_query_sql(String sql) {
        // onStop and onDestroy also call free_query_sql on this same helper.
        return m_sql.query_sql(sql);
    }

    public void jni_free_query_sql() {
        m_sql.free_query_sql();
    }

    public boolean jni_fetch_row() {
        return m_sql.fetch_row();
    }

    public String jni_get_current_row(String column) {
        return m_sql.get_current_row(column);
    }

    public int jni_get_current_row_int(String column) {
        return m_sql.get_current_row_int(column);
    }

    public float jni_get_current_row_float(String column) {
        return m_sql.get_current_row_float(column);
    }

    public int jni_get_row_count() {
        return m_sql.get_row_num();
    }
}
