/*
 * Starts StartActivity under Robolectric and checks what it sets up and how it reacts. The checks
 * cover the game view and splash in GLFrame, the banner layout, ad and chat clients, and lifecycle
 * effects on sound and connections. They also cover the BACK-key finish dialog, chat broadcasts,
 * banner markers by screen size, shared Noah retry counting, the offer wall and new-app count
 * request, and first-install resource copying. The helpers build a fully set-up activity, find its
 * game view, run the main looper and send a BACK key down. Static fields on StartActivity, Noah
 * and CARController carry state that the tests read or reset directly.
 */
package com.ixvalio.cookrecipe;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.fenrorio.jniGLSurfaceView;
import com.kayac.nakamap.sdk.Nakamap;
import com.solbelia.jnicall;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

import jp.co.CAReward_Ack.CARController;
import jp.co.CAReward_Media.CARMIntent;
import jp.noahapps.sdk.Noah;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class StartActivityTest {

    private static StartActivity start() {
        return Robolectric.buildActivity(StartActivity.class).setup().get();
    }

    /**
     * Child 0 of GLFrame is the game view, as startBringsUpGameViewAndBanner confirms.
     */
    private static jniGLSurfaceView view(StartActivity a) {
        return (jniGLSurfaceView) ((FrameLayout) a.findViewById(R.id.GLFrame)).getChildAt(0);
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Returns whether the activity reports the BACK key as handled.
     */
    private static boolean back(StartActivity a) {
        return a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
    }

    @Test
    public void startBringsUpGameViewAndBanner() {
        StartActivity a = start();
        FrameLayout frame = a.findViewById(R.id.GLFrame);
        assertTrue(frame.getChildAt(0) instanceof jniGLSurfaceView);
        assertEquals(2, frame.getChildCount()); // the splash lies over the game until the engine ends it
        RelativeLayout rel = a.findViewById(R.id.relative_layout);
        // The last child of relative_layout is the banner container LinearLayout.
        assertTrue(rel.getChildAt(rel.getChildCount() - 1) instanceof LinearLayout);
        // Start-up sets is_booting, connects Noah and fills CARController's static settings with
        // these values.
        assertTrue(StartActivity.is_booting);
        assertTrue(Noah.isConnect());
        assertEquals("YOUR_CAR_APPKEY", CARController.appkey);
        assertEquals("1", CARController.pid);
        assertEquals(1, CARController.nor);
        assertEquals("1", CARController.cpi);
        assertFalse(CARController.analytics);
    }

    @Test
    public void lifecycleReachesTheGameView() throws Exception {
        ShadowMediaPlayer.setMediaInfoProvider((DataSource ds) -> new ShadowMediaPlayer.MediaInfo(500, 0));
        ActivityController<StartActivity> c = Robolectric.buildActivity(StartActivity.class).setup();
        // A new jnicall wrapping the activity's view sees that view's sound state, so the effect
        // of pausing is visible through it.
        jnicall j = new jnicall(view(c.get()));
        j.jni_call_play_se(2);
        // Pausing stops effects, clears is_booting and leaves the chat client not ready. The stop,
        // restart, start, resume sequence brings both back and reconnects Noah.
        c.pause();
        assertFalse("SE stop on pause", j.jni_call_is_playing_se(2));
        assertFalse(StartActivity.is_booting);
        assertFalse(Nakamap.sharedClient().isReady());
        c.stop().restart().start().resume();
        assertTrue(StartActivity.is_booting);
        assertTrue(Nakamap.sharedClient().isReady());
        assertTrue("reconnected", Noah.isConnect());
    }

    @Test
    public void backKeyAsksBeforeFinishing() {
        StartActivity a = start();
        // The first BACK shows a finish dialog, and a second BACK while it shows reuses it. The
        // negative button keeps the activity. A later BACK builds a fresh dialog whose positive
        // button finishes the activity.
        assertTrue(back(a));
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(d.isShowing());
        back(a);
        assertSame("a second BACK stacks no dialog", d, ShadowAlertDialog.getLatestAlertDialog());

        d.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        idle();
        assertFalse(a.isFinishing());

        assertTrue(back(a));
        AlertDialog d2 = ShadowAlertDialog.getLatestAlertDialog();
        assertNotSame(d, d2);
        d2.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(a.isFinishing());
    }

    @Test
    public void backKeyOpensNoDialogWhileTheEnginesDialogIsUp() {
        StartActivity a = start();
        // While a dialog from the engine is open, BACK is still reported handled, but no finish
        // dialog is opened over it.
        new jnicall(view(a)).jni_call_show_alert("engine", "OK", "");
        AlertDialog engine = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(back(a));
        assertSame(engine, ShadowAlertDialog.getLatestAlertDialog());
        assertFalse(a.isFinishing());
    }

    @Test
    public void chatNoticesSetUnreadAndKeepLinkData() {
        StartActivity a = start();
        jniGLSurfaceView v = view(a);
        // A message that arrives after openChat with "reset" sets the view's unread flag. With
        // "lobby" open, the received_new_message broadcast leaves the flag false. An
        // app_link_clicked broadcast copies app_link_data into nakamapMessage.
        Nakamap.sharedClient().openChat(a, "reset");
        Nakamap.sharedClient().messageArrived(a);
        idle();
        assertTrue(v.m_bNakamapChat);

        Nakamap.sharedClient().openChat(a, "lobby");
        a.sendBroadcast(new Intent("received_new_message"));
        idle();
        assertFalse(v.m_bNakamapChat);

        a.sendBroadcast(new Intent("app_link_clicked").putExtra("app_link_data", "recipe=12"));
        idle();
        assertEquals("recipe=12", a.nakamapMessage);
    }

    @Test
    public void bannerMarkerFollowsScreenInches() {
        // Three screen configurations of growing size give markers 201, 301 and 303, recorded per
        // run and compared at the end. Calling showBanner twice still leaves one child in the
        // banner container.
        int[] markers = new int[3];
        String[] screens = { "w320dp-h470dp-mdpi", "w400dp-h700dp-mdpi", "w1280dp-h800dp-mdpi" };
        for (int i = 0; i < 3; i++) {
            // setQualifiers changes the configuration before the next activity is built, so each
            // pass of the loop starts its own activity with that screen.
            RuntimeEnvironment.setQualifiers(screens[i]);
            StartActivity a = start();
            a.showBanner();
            idle();
            markers[i] = Noah.bannerMarker;
            RelativeLayout rel = a.findViewById(R.id.relative_layout);
            LinearLayout banner = (LinearLayout) rel.getChildAt(rel.getChildCount() - 1);
            assertEquals(1, banner.getChildCount());
            a.showBanner();
            idle();
            assertEquals("a repeated banner replaces the last", 1, banner.getChildCount());
        }
        assertArrayEquals(new int[] { 201, 301, 303 }, markers);
    }

    @Test
    public void guidIsKeptOnceAndOfferWaitsForIt() throws Exception {
        // NOAH_user_id is a private static field. It is cleared through reflection, along with
        // Noah.offerGuid, so no value from another test applies.
        Field id = StartActivity.class.getDeclaredField("NOAH_user_id");
        id.setAccessible(true);
        id.set(null, null);
        Noah.offerGuid = null;
        StartActivity a = start();

        // Without a GUID, startOffer starts no offer. Only the first setGUID value is kept, and
        // the later offer uses it with orientation value 4.
        a.startOffer();
        idle();
        assertNull(Noah.offerGuid);

        a.setGUID("chef-1");
        a.setGUID("chef-2");
        idle();
        assertEquals("chef-1", Noah.guid);
        a.startOffer();
        idle();
        assertEquals("chef-1", Noah.offerGuid);
        assertEquals(4, Noah.offerOrientation);
    }

    @Test
    public void noahFailuresShareTenRetries() {
        StartActivity a = start();
        // Error 901 reconnects only ten times in twelve callbacks, and the same counter then
        // blocks onGUID. Any other result, such as 900 from onBanner, resets the counter, after
        // which onGUID and onCommit each retry once.
        int connects = Noah.connectCount;
        for (int i = 0; i < 12; i++) a.onConnect(901);
        assertEquals(connects + 10, Noah.connectCount);

        int guids = Noah.guidCount;
        a.onGUID(901);
        assertEquals("the count is shared", guids, Noah.guidCount);

        a.onBanner(900); // any other result resets it
        a.onGUID(901);
        assertEquals(guids + 1, Noah.guidCount);
        int commits = Noah.commitCount;
        a.onCommit(901, "act");
        assertEquals(commits + 1, Noah.commitCount);
    }

    @Test
    public void carOfferWallAndNewAppCount() throws Exception {
        StartActivity a = start();
        // An empty id leaves ext_track unchanged. The offer wall intent carries the user id and a
        // url extra built from the settings.
        a.setCARController("2", "user9");
        assertEquals("user9", CARController.ext_track);
        a.setCARController("2", "");
        assertEquals("an empty id keeps the last", "user9", CARController.ext_track);

        a.setCAROfferWall("user9");
        Intent wall = shadowOf(a).getNextStartedActivity();
        assertEquals(CARMIntent.class.getName(), wall.getComponent().getClassName());
        assertEquals("user9", wall.getStringExtra("user_id"));
        assertEquals("http://car.mobadme.jp/spg/spnew/YOUR_CAR_OWNERID/YOUR_CAR_MID/index.php", wall.getStringExtra("url"));

        // src/test/resources/hosts (jdk.net.hosts.file) maps the API host to this machine
        final String[] answer = { "{\"list\":{\"content_manage_category\":[{\"1\":{\"count\":7}}]}}" };
        // The handler lambda can only capture effectively final variables, so one-element arrays
        // let it read an answer the test changes later and write back the query it received.
        final String[] query = new String[1];
        // Binds port 80 on the loopback address, so the test needs a machine that allows binding
        // that port.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0);
        server.createContext("/reward/newapi/api_new/ApiNew.php", ex -> {
            query[0] = ex.getRequestURI().getQuery();
            byte[] body = answer[0].getBytes(StandardCharsets.UTF_8);
            ex.sendResponseHeaders(200, body.length);
            ex.getResponseBody().write(body);
            ex.close();
        });
        server.start();
        try {
            jnicall j = new jnicall(view(a));
            // The query and the count are read right after this call with no wait, so the test
            // relies on the request completing before the call returns.
            j.jni_call_get_CARNewAppRequest();
            assertEquals("api_key=YOUR_CAR_APIKEY&m_id=YOUR_CAR_MID&content_manage_category=1", query[0]);
            // The count of 7 comes from key "1" inside content_manage_category in the JSON answer.
            assertTrue(j.jni_call_get_CARNewAppResult());
            assertEquals(7, j.jni_call_get_CARNewAppNum());
            answer[0] = "{\"list\":{}}";
            j.jni_call_get_CARNewAppRequest();
            assertEquals("a missing key keeps the count", 7, j.jni_call_get_CARNewAppNum());
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void firstInstallCopiesResourcesOnce() throws Exception {
        // A fresh install reports first time until copy_resource runs. That call sets the static
        // version fields and writes card.dat plus a marker file named 1 into the files folder.
        StartActivity a = start();
        assertTrue(a.isFirstTimeInstall());
        jnicall.copy_resource(a);
        assertEquals(1, jnicall.version_code);
        assertEquals("1.0", jnicall.version_name);
        assertTrue(new File(a.getFilesDir(), "card.dat").exists());
        assertTrue("the version marker", new File(a.getFilesDir(), "1").exists());
        assertFalse(a.isFirstTimeInstall());
    }
}
