/*
 * Tests the update library against an HttpServer bound to a free local port. The server serves the
 * latest version code as text and the APK bytes, and pointAt rewrites the UpdatePackageActivity
 * meta-data so that the library's base URLs point at it. The tests cover three routes: the
 * interactive check (the UpdatePackageActivity dialogs, download and install intent), the
 * alarm-driven CheckUpdateService with its notification, and the boot and market-install
 * receivers. await polls the main looper with short sleeps, because these results appear only
 * after work the test does not drive directly.
 */
package jp.co.velmetia.sci.iai.apl.mopiuplib;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Application;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import jp.co.velmetia.sci.iai.apl.mopiuplib.activity.UpdatePackageActivity;
import jp.co.velmetia.sci.iai.apl.mopiuplib.dao.UpdaterInfoDao;
import jp.co.velmetia.sci.iai.apl.mopiuplib.receiver.BootCompletedBroadCastReceiver;
import jp.co.velmetia.sci.iai.apl.mopiuplib.receiver.MarketInstallReceiver;
import jp.co.velmetia.sci.iai.apl.mopiuplib.service.CheckUpdateService;
import jp.co.velmetia.sci.iai.apl.mopiuplib.util.CheckUpdateUtils;
import jp.co.velmetia.sci.iai.apl.mopiuplib.util.Configs;
import jp.co.velmetia.sci.iai.apl.mopiuplib.util.MessageUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/** The update library against an update server started on 127.0.0.1 (the manifest's URLs are settings). */
@RunWith(RobolectricTestRunner.class)
public class QualefenUpdaterTest {

    /**
     * The server returns these bytes for the APK path, and the successful update test expects them
     * in the file "herpestidae".
     */
    private static final byte[] APK = "new apk".getBytes(StandardCharsets.UTF_8);
    private Application app;
    private HttpServer server;
    /**
     * The server's dispatcher thread reads this field while tests write it, hence volatile.
     * sameVersionSaysNoUpdate treats "1" as the installed version, so the default "2" is newer.
     */
    private volatile String latest = "2";

    @Before
    public void startServer() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // Port 0 lets the system choose a free port, and a backlog of 0 uses the system default.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", ex -> {
            String path = ex.getRequestURI().getPath();
            // Only the version file and the APK path for this package have bodies, so every other
            // request, the market-rejects URL included, gets a 404.
            byte[] body = path.equals("/vault_versions/com.ixvalio.cookrecipe.txt") ? latest.getBytes(StandardCharsets.UTF_8)
                    : path.equals("/vault/com.ixvalio.cookrecipe.apk") ? APK : null;
            // A length of -1 tells HttpExchange that no body follows. Otherwise the exact length
            // is sent.
            ex.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
            if (body != null) ex.getResponseBody().write(body);
            ex.close();
        });
        server.start();
        // getAddress reports the port that was actually bound, which the base URLs then use.
        pointAt("http://127.0.0.1:" + server.getAddress().getPort());
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    private void pointAt(String base) throws Exception {
        Bundle meta = app.getPackageManager().getActivityInfo(
                new ComponentName(app, UpdatePackageActivity.class), PackageManager.GET_META_DATA).metaData;
        // Each base ends in "/" because the server expects the package name plus ".txt" or ".apk"
        // directly after it.
        meta.putString("MOPIUPLIB_LATEST_VERSION_CODE_BASE_URL", base + "/vault_versions/");
        meta.putString("MOPIUPLIB_DOWNLOAD_BASE_URL", base + "/vault/");
        meta.putString("MOPIUPLIB_MARKET_REJECTS_BASE_URL", base + "/vault_market_rejects/");
    }

    /** Opens the update screen as checkUpdate asks and waits for the check's dialog. */
    private UpdatePackageActivity checkUpdate() throws Exception {
        QualefenUpdater.checkUpdate(app);
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(UpdatePackageActivity.class.getName(), intent.getComponent().getClassName());
        // Robolectric does not launch started activities, so the test builds the activity from the
        // intent that checkUpdate started.
        UpdatePackageActivity a = Robolectric.buildActivity(UpdatePackageActivity.class, intent).setup().get();
        // The check's first dialog is the confirm, no-update or network-error message, and it is
        // awaited before anything is asserted.
        await(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        return a;
    }

    private static void await(java.util.function.BooleanSupplier done) throws InterruptedException {
        // The poll gives up after 300 rounds of about 20 ms, roughly six seconds, and then the
        // assert below fails the test.
        for (int i = 0; i < 300 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertTrue(done.getAsBoolean());
    }

    private static String message(AlertDialog d) {
        return shadowOf(d).getMessage().toString();
    }

    @Test
    public void newerVersionIsConfirmedDownloadedAndInstalled() throws Exception {
        UpdatePackageActivity a = checkUpdate();
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(MessageUtils.getMessage(MessageUtils.MSG_CONFIRM_UPDATE), message(confirm));
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The click's work is queued on the main looper, so the test idles it.
        shadowOf(Looper.getMainLooper()).idle();

        // The activity finishing marks the end of the download, after which the install intent is
        // checked.
        await(a::isFinishing);
        Intent install = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        assertArrayEquals(APK, Files.readAllBytes(new File(a.getFilesDir(), "herpestidae").toPath()));
    }

    @Test
    public void sameVersionSaysNoUpdate() throws Exception {
        latest = "1";
        checkUpdate();
        assertEquals(MessageUtils.getMessage(MessageUtils.ERR_UNLESS_UPDATE), message(ShadowAlertDialog.getLatestAlertDialog()));
    }

    @Test
    public void unreadableVersionOrNoServerIsANetworkError() throws Exception {
        // A version body that is not a number is expected to be reported as a network error, just
        // as an unreachable server is.
        latest = "version two";
        checkUpdate();
        assertEquals(MessageUtils.getMessage(MessageUtils.ERR_NETWORK_ERROR), message(ShadowAlertDialog.getLatestAlertDialog()));

        // Without the reset, await would find the previous error dialog at once and the assert
        // would check a stale message.
        ShadowAlertDialog.reset();
        server.stop(0);
        checkUpdate();
        assertEquals(MessageUtils.getMessage(MessageUtils.ERR_NETWORK_ERROR), message(ShadowAlertDialog.getLatestAlertDialog()));
    }

    private static Intent scheduledCheck(Context c) {
        AlarmManager am = (AlarmManager) c.getSystemService(Context.ALARM_SERVICE);
        // This reads the intent held by the PendingIntent of the next scheduled alarm, which is
        // what the alarm would start.
        return shadowOf(shadowOf(am).peekNextScheduledAlarm().operation).getSavedIntent();
    }

    private void runCheckService() {
        // The service is run with the exact intent the alarm carries, not with a new one.
        Robolectric.buildIntentService(CheckUpdateService.class, scheduledCheck(app)).create().handleIntent();
    }

    @Test
    public void checkServiceNotifiesWhileANewerVersionIsOut() {
        QualefenUpdater.startUpdaterService(app);
        assertEquals(CheckUpdateService.class.getName(), scheduledCheck(app).getComponent().getClassName());
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);

        runCheckService();
        assertEquals(1, shadowOf(nm).size());
        assertEquals(MessageUtils.getMessage(MessageUtils.MSG_NOTIFY_NEWER, "クックレシピ"),
                shadowOf(shadowOf(nm).getAllNotifications().get(0)).getContentTitle());

        // Once the server reports the installed version again, the check is expected to clear the
        // notification it posted.
        latest = "1";
        runCheckService();
        assertEquals(0, shadowOf(nm).size());
    }

    private void goOffline() {
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
    }

    @Test
    public void offlineMarketRejectCheckKeepsTheNotification() {
        QualefenUpdater.startUpdaterService(app);
        runCheckService();
        // The market referrer broadcast sets fromMarket, as bootAndMarketInstallStartTheService
        // shows, so the next check also involves the market-rejects URL.
        new MarketInstallReceiver().onReceive(app, new Intent("com.android.vending.INSTALL_REFERRER"));
        // With no active network, the check cannot reach the server, and the earlier notification
        // is expected to stay.
        goOffline();
        runCheckService();
        assertEquals(1, shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).size());
    }

    @Test
    public void checkServiceWithoutSettingsUsesTheDefaultInterval() throws Exception {
        ActivityInfo info = app.getPackageManager().getActivityInfo(
                new ComponentName(app, UpdatePackageActivity.class), PackageManager.GET_META_DATA);
        // Clearing the meta-data and re-registering the activity info leaves the library with no
        // URLs or interval settings.
        info.metaData = null;
        shadowOf(app.getPackageManager()).addOrUpdateActivity(info);
        QualefenUpdater.startUpdaterService(app);
        goOffline();
        long before = System.currentTimeMillis();
        runCheckService();
        AlarmManager am = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        // The rescheduled alarm must lie at least DEFAULT_ALARM_INTERVAL after the moment the
        // check started.
        assertTrue(shadowOf(am).peekNextScheduledAlarm().triggerAtTime >= before + Configs.DEFAULT_ALARM_INTERVAL);
    }

    @Test
    public void suspendedCheckNotifiesNothing() {
        CheckUpdateUtils.suspendCheckUpdateService(app);
        assertTrue(CheckUpdateUtils.isCheckUpdateSuspended(app));
        // The check is scheduled after suspension, so the service does run, and the test shows it
        // posts nothing.
        CheckUpdateUtils.scheduleNextCheckUpdate(app);
        runCheckService();
        assertEquals(0, shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).size());
    }

    @Test
    public void bootAndMarketInstallStartTheService() {
        new BootCompletedBroadCastReceiver().onReceive(app, new Intent(Intent.ACTION_BOOT_COMPLETED));
        assertEquals(CheckUpdateService.class.getName(), scheduledCheck(app).getComponent().getClassName());

        // A fresh install is not marked as coming from the market until the referrer broadcast
        // arrives.
        assertFalse(new UpdaterInfoDao(app).get().fromMarket);
        new MarketInstallReceiver().onReceive(app, new Intent("com.android.vending.INSTALL_REFERRER"));
        assertTrue(new UpdaterInfoDao(app).get().fromMarket);
        assertEquals(CheckUpdateService.class.getName(), scheduledCheck(app).getComponent().getClassName());
    }
}
