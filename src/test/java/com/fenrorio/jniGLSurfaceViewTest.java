/*
 * Drives each group of jnicall bridge methods against the jniGLSurfaceView that a fully started
 * StartActivity puts first in its GLFrame, and checks the Android effect of each call. The groups
 * cover web views, sound, dialogs, HTTP requests, outside intents, files, touch and key input,
 * billing, chat, ads and SQL. startGame resets the billing singleton and the media setup before
 * every test, then keeps the activity, frame, view and bridge in fields that all the tests share.
 * Tests run the main looper with idle before they read state that a dialog click, a banner or an
 * offer sets. The request tests poll, because a request can complete after make_request returns.
 */
package com.fenrorio;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.VideoView;

import com.ixvalio.cookrecipe.R;
import com.ixvalio.cookrecipe.StartActivity;
import com.solbelia.jnicall;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;

import jp.co.CAReward_Ack.CARController;
import jp.co.CAReward_Media.CARMIntent;
import jp.noahapps.sdk.Noah;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/** Each group of jni_call_* as the engine calls it, on the view of a started StartActivity. */
@RunWith(RobolectricTestRunner.class)
public class jniGLSurfaceViewTest {

    /**
     * Rebuilt by startGame before every test, so no test sees another test's activity, view or
     * bridge.
     */
    private StartActivity a;
    private FrameLayout frame;
    private jniGLSurfaceView v;
    private jnicall j;

    @Before
    public void startGame() throws Exception {
        // a new process: StartActivity.onDestroy ends it, and with it the billing singleton
        java.lang.reflect.Field instance = com.jalriLor.v3.IabActivity.class.getDeclaredField("instance");
        instance.setAccessible(true);
        // The first null is the target object, which is allowed because the field is static; this
        // clears the class-level instance before the activity builds its own.
        instance.set(null, null);
        // Every MediaPlayer source reports a 500 ms duration and no preparation delay, so the
        // players the activity creates can prepare and play.
        ShadowMediaPlayer.setMediaInfoProvider((DataSource ds) -> new ShadowMediaPlayer.MediaInfo(500, 0));
        // setup runs create, start, postCreate, resume and visible, so the view and its bridge
        // exist by the time get returns.
        a = Robolectric.buildActivity(StartActivity.class).setup().get();
        frame = a.findViewById(R.id.GLFrame);
        // The game view is child 0 of GLFrame, and a splash view sits above it until
        // jni_call_splash_disp_off removes it.
        v = (jniGLSurfaceView) frame.getChildAt(0);
        // This is the bridge held by the view itself, so calls made on it change the state that
        // the view and activity read.
        j = v.m_jni;
    }

    /**
     * Runs every task queued on the main looper, so posted UI work takes effect before the next
     * assertion.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Returns the first GLFrame child that is an instance of type, or null if there is none. Tests
     * use it to see whether the bridge added or removed a WebView or VideoView.
     */
    private <T> T child(Class<T> type) {
        for (int i = 0; i < frame.getChildCount(); i++) {
            if (type.isInstance(frame.getChildAt(i))) return type.cast(frame.getChildAt(i));
        }
        return null;
    }

    @Test
    public void webViewOpensSizedAndReportsItsEnd() {
        // The size is set first, and the WebView opened next takes 300 by 200 as its layout width
        // and height.
        j.jni_call_web_set_wh(300, 200);
        j.jni_call_web_view("http://127.0.0.1/notice.html");
        WebView web = child(WebView.class);
        assertEquals(300, web.getLayoutParams().width);
        assertEquals(200, web.getLayoutParams().height);
        assertEquals("http://127.0.0.1/notice.html", shadowOf(web).getLastLoadedUrl());
        assertEquals("http://127.0.0.1/notice.html", j.jni_call_get_web_view_url());
        // The end URL stays null while the page is open. Closing the page removes the WebView and
        // makes the last URL available as the end value.
        assertNull("open", j.jni_call_get_web_view_end());

        j.jni_call_close_web_view();
        assertNull(child(WebView.class));
        assertEquals("http://127.0.0.1/notice.html", j.jni_call_get_web_view_end());
    }

    @Test
    public void soundPlaysAndStopsThroughTheBridge() {
        // Effects are stopped by number, and all_stop_se stops every effect that is playing,
        // checked here with two at once.
        j.jni_call_play_se(3);
        assertTrue(j.jni_call_is_playing_se(3));
        j.jni_call_stop_se(3);
        assertFalse(j.jni_call_is_playing_se(3));
        j.jni_call_play_se(4);
        j.jni_call_play_se(5);
        j.jni_call_all_stop_se();
        assertFalse(j.jni_call_is_playing_se(4));
        assertFalse(j.jni_call_is_playing_se(5));
    }

    @Test
    public void dialogsReportTheButtonPressed() {
        j.jni_call_show_alert("saved", "OK", "info");
        assertTrue(j.jni_call_is_dialog_active());
        // Button codes as the test expects them: 0 while the dialog is open, 1 for positive and 2
        // for negative. The active flag drops once idle has run the click.
        assertEquals("nothing while open", 0, j.jni_call_get_dialog_button());
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(1, j.jni_call_get_dialog_button());
        assertFalse(j.jni_call_is_dialog_active());

        j.jni_call_show_confirm("delete?", "Yes", "No", "");
        assertEquals(0, j.jni_call_get_dialog_button());
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        idle();
        assertEquals(2, j.jni_call_get_dialog_button());
    }

    @Test
    public void textDialogsGiveTheTextTyped() {
        // The fifth argument fills the EditText. The text present at the positive click becomes
        // get_text_alert's value, with button code 1.
        j.jni_call_show_text_confirm("name?", "OK", "NG", "Chef", "anna", 0);
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        EditText edit = (EditText) shadowOf(d).getView();
        assertEquals("anna", edit.getText().toString());
        assertTrue(j.jni_call_is_dialog_active());
        edit.setText("bruno");
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals("bruno", j.jni_call_get_text_alert());
        assertEquals(1, j.jni_call_get_text_alert_button());

        // With 1 as the last argument, the third string becomes the title and the negative button
        // is hidden. Cancelling the dialog gives button code 3.
        j.jni_call_show_text_alert("comment", "Send", "Back", "", 1);
        d = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Back", shadowOf(d).getTitle().toString());
        assertEquals(View.GONE, d.getButton(AlertDialog.BUTTON_NEGATIVE).getVisibility());
        assertEquals(0, j.jni_call_get_text_alert_button());
        d.cancel();
        idle();
        assertEquals(3, j.jni_call_get_text_alert_button());

        j.jni_call_show_text_alert("comment", "Send", "Back", "", 0);
        d = ShadowAlertDialog.getLatestAlertDialog();
        // hide_text_alert dismisses the dialog from the bridge side and clears the active flag
        // without any button press.
        j.jni_call_hide_text_alert();
        assertFalse(d.isShowing());
        assertFalse(j.jni_call_is_dialog_active());
    }

    @Test
    public void loginAndGameStartStateComeFromStartActivity() {
        // The bridge reads these static StartActivity flags, so the test puts them in a known
        // state first.
        StartActivity.is_login = false;
        StartActivity.is_nhn_id_complite = false;
        j.jni_call_hangame_login();
        assertEquals(1, j.jni_call_is_login_open_webview());
        assertEquals(0, j.jni_call_is_login());
        j.jni_call_game_start();
        assertEquals(1, j.jni_call_is_game_starting());
        assertEquals(0, j.jni_call_game_start_result());
        // game_start_result follows the static is_game_success flag directly: 0 before it is set
        // and 1 after.
        StartActivity.is_game_success = true;
        assertEquals(1, j.jni_call_game_start_result());
        j.jni_call_invite();
        assertTrue(StartActivity.is_invite_open_view);
        assertNull(j.jni_call_get_hangame_id());
        assertEquals(1, j.jni_call_get_nhn_no_exist());
    }

    /**
     * Polls every 25 ms for up to 200 tries, about five seconds, and fails the test if the request
     * has not completed by then.
     */
    private static void await(jnicall j) throws InterruptedException {
        for (int i = 0; i < 200 && j.jni_call_is_make_request_complete() == 0; i++) Thread.sleep(25);
        assertEquals(1, j.jni_call_is_make_request_complete());
    }

    @Test
    public void requestPostsToTheServerDomain() throws Exception {
        // Port 0 lets the system pick a free port, which getAddress reads back to build the server
        // domain.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // The handler echoes the posted body after a fixed prefix, so the assertion shows that the
        // bridge sent the form data as the request body.
        server.createContext("/api/save", ex -> {
            byte[] got = ex.getRequestBody().readAllBytes();
            byte[] body = ("got " + new String(got, StandardCharsets.UTF_8)).getBytes(StandardCharsets.UTF_8);
            ex.sendResponseHeaders(200, body.length);
            ex.getResponseBody().write(body);
            ex.close();
        });
        server.start();
        try {
            j.jni_call_set_server_domain("http://127.0.0.1:" + server.getAddress().getPort());
            // Only the path is passed, so reaching this server depends on the domain set on the
            // line before.
            j.jni_call_make_request("/api/save", "score=120");
            await(j);
            assertEquals(200, j.jni_call_make_request_result());
            assertEquals("got score=120", j.jni_call_make_request_data());
        } finally {
            // stop(0) closes the server at once, and the finally block runs it even when an
            // assertion fails, so the port is released.
            server.stop(0);
        }
    }

    @Test
    public void requestFailureCompletesWithNoData() throws Exception {
        int port;
        // A socket bound to port 0 and closed right away yields a local port that nothing listens
        // on, so the request cannot connect.
        try (ServerSocket s = new ServerSocket(0)) {
            port = s.getLocalPort();
        }
        j.jni_call_make_request("http://127.0.0.1:" + port + "/api/save", "score=1");
        await(j);
        // On failure the result code is -1 and the data is an empty string, and get_json_http
        // returns null for the same unreachable port.
        assertEquals(-1, j.jni_call_make_request_result());
        assertEquals("", j.jni_call_make_request_data());
        assertNull(jniGLSurfaceView.get_json_http("http://127.0.0.1:" + port + "/x"));
    }

    @Test
    public void outsideAppsAndDevice() {
        // getNextStartedActivity hands back started intents in order, so each check must follow
        // its own call.
        j.jni_call_mailto("chef@example.com", "Recipe", "Try this");
        Intent mail = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto:chef@example.com", mail.getDataString());
        assertEquals("Recipe", mail.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals("Try this", mail.getStringExtra(Intent.EXTRA_TEXT));

        j.jni_call_start_chrome("http://127.0.0.1/top");
        Intent web = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, web.getAction());
        assertEquals("http://127.0.0.1/top", web.getDataString());

        j.jni_call_play_movie("file:///sdcard/op.mp4");
        assertFalse(j.jni_call_is_play_end());
        VideoView video = child(VideoView.class);
        // Invoking the completion listener directly stands for the end of playback. It sets the
        // play-end flag and removes the VideoView from the frame.
        shadowOf(video).getOnCompletionListener().onCompletion(null);
        assertTrue(j.jni_call_is_play_end());
        assertNull(child(VideoView.class));

        j.jni_call_copy_clipboard("ABC-123");
        ClipboardManager cm = (ClipboardManager) a.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("ABC-123", cm.getPrimaryClip().getItemAt(0).getText().toString());

        // The WifiManager comes from the application context, and the bridge's change to Wi-Fi is
        // visible there.
        WifiManager wm = (WifiManager) a.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        j.jni_call_set_wifi_enabled(false);
        assertFalse(wm.isWifiEnabled());

        Location loc = new Location(LocationManager.GPS_PROVIDER);
        loc.setLatitude(35.68);
        loc.setLongitude(139.76);
        // The simulated GPS fix is what get_lat and get_lon report, compared to within 1e-9.
        shadowOf((LocationManager) a.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(loc);
        assertEquals(35.68, j.jni_call_get_lat(), 1e-9);
        assertEquals(139.76, j.jni_call_get_lon(), 1e-9);

        // The device ID set on the shadow TelephonyManager is what get_IMEI returns. OS version
        // and model come straight from Build.
        shadowOf((TelephonyManager) a.getSystemService(Context.TELEPHONY_SERVICE)).setDeviceId("356938035643809");
        assertEquals("356938035643809", j.jni_call_get_IMEI());
        assertEquals(android.os.Build.VERSION.RELEASE, j.jni_call_get_os_version());
        assertEquals(android.os.Build.MODEL, j.jni_call_get_device());
    }

    @Test
    public void filesInTheFilesFolder() {
        // File names are relative to the app's files folder. After deletion the file reads as
        // null, and all_delete_file leaves fileList empty.
        j.jni_call_file_write("save.dat", "level=3");
        assertTrue(j.jni_call_is_exist_file("save.dat"));
        assertEquals("level=3", j.jni_call_file_read("save.dat"));
        j.jni_call_delete_file("save.dat");
        assertFalse(j.jni_call_is_exist_file("save.dat"));
        assertNull(j.jni_call_file_read("save.dat"));

        j.jni_call_file_write("a.dat", "1");
        j.jni_call_file_write("b.dat", "2");
        j.jni_call_all_delete_file();
        assertEquals(0, a.fileList().length);
    }

    @Test
    public void resourcesSplashAndKeys() {
        // resource_install puts card.dat into the files folder. get_gif returns the absolute path
        // of a file that exists there, or null otherwise.
        j.jni_call_resource_install();
        assertTrue(new File(a.getFilesDir(), "card.dat").exists());
        assertEquals(1, j.jni_call_get_version_code());
        assertEquals("1.0", j.jni_call_get_version_name());
        assertEquals(new File(a.getFilesDir(), "card.dat").getAbsolutePath(), j.jni_call_get_gif("card.dat"));
        assertNull(j.jni_call_get_gif("none.gif"));

        // There are two children before the call, the game view and the splash. splash_disp_off
        // removes the splash and leaves the game view first.
        assertEquals(2, frame.getChildCount());
        j.jni_call_splash_disp_off();
        assertEquals(1, frame.getChildCount());
        assertSame(v, frame.getChildAt(0));
    }

    @Test
    public void touchIsRecordedForTheEngine() {
        // Slot 0 holds the touch type and slots 1 and 2 the coordinates of the latest event. Slot
        // 3 reads 1 after the move, and slot 9 reads 0.
        v.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 20, 0));
        assertEquals(jniGLSurfaceView.TOUCH_DOWN, j.jni_call_get_tp_data(0));
        v.dispatchTouchEvent(MotionEvent.obtain(0, 5, MotionEvent.ACTION_MOVE, 30, 40, 0));
        assertEquals(jniGLSurfaceView.TOUCH_MOVE, j.jni_call_get_tp_data(0));
        assertEquals(30, j.jni_call_get_tp_data(1));
        assertEquals(40, j.jni_call_get_tp_data(2));
        assertEquals(1, j.jni_call_get_tp_data(3));
        assertEquals(0, j.jni_call_get_tp_data(9));
    }

    @Test
    public void engineTakesMenuAlwaysAndBackOnlyInBackMode() {
        // hwkey_event_poll returns true when the engine takes a key: MENU always, volume up never,
        // and BACK, both down and up, only after set_back_mode(1). Once the engine takes BACK, the
        // activity reports the key as handled and opens no finish dialog.
        KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
        assertTrue(v.hwkey_event_poll(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU)));
        assertFalse(v.hwkey_event_poll(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP)));
        assertFalse(v.hwkey_event_poll(back));

        j.jni_call_set_back_mode(1);
        assertTrue(v.hwkey_event_poll(back));
        assertTrue(v.hwkey_event_poll(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK)));
        assertTrue(a.dispatchKeyEvent(back));
        assertNull("no finish dialog", ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void fontTexturesOnePerCharacter() {
        // Counting is by code point, not by char: a surrogate pair plus one letter counts 2, and
        // two letters plus one non-ASCII char count 3.
        assertEquals(3, j.jni_call_get_font_texture_num("ab\u65e5"));
        assertEquals(2, j.jni_call_get_font_texture_num("\ud83c\udf70x"));
        // Only checks that building the texture completes without throwing.
        j.jni_call_get_font_texture("12", 1f, 1f, 1f, 1f, 32, 32, 24);
    }

    @Test
    public void purchasesGoThroughIabActivity() {
        // idle first lets the start-up work queued on the main looper finish before billing
        // support is checked.
        idle();
        assertTrue(j.jni_call_check_billing_supported());
        j.jni_call_set_purchase_nonce("n-1");
        j.jni_call_request_purchase("coin_100");
        Intent flow = shadowOf(a).getNextStartedActivity();
        assertEquals("n-1", flow.getStringExtra("developerPayload"));
        // Returning RESULT_CANCELED for the purchase flow intent gives result code -1005 and no
        // signed data.
        shadowOf(a).receiveResult(flow, android.app.Activity.RESULT_CANCELED, null);
        assertEquals("user cancelled", -1005, j.jni_call_get_purchase_request_result());
        assertNull(j.jni_call_get_purchase_signed_data());

        // set_public_key only has to complete, and get_register_id reads the static
        // GCM_register_id as it currently stands.
        j.jni_call_set_public_key("KEY");
        StartActivity.GCM_register_id = "reg-9";
        assertEquals("reg-9", j.jni_call_get_register_id());
    }

    @Test
    public void chatThroughTheBridge() {
        // unlock_check sets check_result to 1 for a stamp unlocked earlier and to 0 for one that
        // was not.
        assertTrue(j.jni_call_nakamap_is_ready());
        j.jni_call_nakamap_unlock_stamp("spoon");
        j.jni_call_nakamap_unlock_check("spoon");
        assertEquals(1, j.jni_call_nakamap_check_result());
        j.jni_call_nakamap_unlock_check("fork");
        assertEquals(0, j.jni_call_nakamap_check_result());

        // The unread flag is the view's m_bNakamapChat field, and opening a chat clears it.
        v.m_bNakamapChat = true;
        assertTrue(j.jni_call_nakamap_is_unread());
        j.jni_call_nakamap_open("lobby");
        assertFalse(j.jni_call_nakamap_is_unread());

        // get_message reads the activity's nakamapMessage field, and reset sets it back to null.
        a.nakamapMessage = "recipe=3";
        assertEquals("recipe=3", j.jni_call_nakamap_get_message());
        j.jni_call_nakamap_reset_message();
        assertNull(j.jni_call_nakamap_get_message());
    }

    @Test
    public void adsThroughTheBridge() {
        // set_CARController writes pid and ext_track into static CARController fields, and
        // set_CAROfferWall starts CARMIntent.
        j.jni_call_set_CARController("3", "u-7");
        assertEquals("3", CARController.pid);
        assertEquals("u-7", CARController.ext_track);
        j.jni_call_set_CAROfferWall("u-7");
        assertEquals(CARMIntent.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());

        assertTrue(j.jni_call_noah_is_connected());
        // Banner and offer display take effect only after idle has run the posted work, while
        // closing the banner clears its flag at once.
        j.jni_call_noah_show_banner();
        idle();
        assertTrue(j.jni_call_noah_is_show_banner());
        j.jni_call_noah_close_banner();
        assertFalse(j.jni_call_noah_is_show_banner());
        j.jni_call_noah_set_GUID("g-1");
        j.jni_call_noah_show_offer();
        idle();
        assertTrue(j.jni_call_noah_is_show_offer());
        assertFalse(j.jni_call_noah_is_has_new_offer());
        assertNotNull(Noah.guid);
    }

    @Test
    public void sqlThroughTheBridge() {
        // The bridge follows the same cursor protocol checked in SqlTest. IF NOT EXISTS keeps the
        // create valid if the table is already present, and get_row_count reports the rows of the
        // open query.
        assertTrue(j.jni_call_exec_sql("CREATE TABLE IF NOT EXISTS dish (name TEXT, stars INTEGER, price REAL)"));
        assertTrue(j.jni_call_exec_sql("INSERT INTO dish VALUES ('curry', 4, 7.5)"));
        assertTrue(j.jni_call_query_sql("SELECT * FROM dish"));
        assertTrue(j.jni_call_fetch_row());
        assertEquals("curry", j.jni_call_get_current_row("name"));
        assertEquals(4, j.jni_call_get_current_row_int("stars"));
        assertEquals(7.5f, j.jni_call_get_current_row_float("price"), 0f);
        assertEquals(1, j.jni_call_get_row_count());
        assertFalse(j.jni_call_fetch_row());
        // Releases the cursor so that no query stays open past the test.
        j.jni_call_free_query_sql();
    }
}
