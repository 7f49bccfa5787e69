/*
 * Runs the app under Robolectric, with BrowserShadow doing the WebView's page loading, against an
 * EsqlServer that each test starts on a fresh temporary folder. A typical test seeds the app's
 * files and the server's folder, launches the activity, fires the alarm it scheduled and drains
 * the main looper. It then checks the notifications posted, the files the server wrote or deleted,
 * and the URLs the shadow fetched.
 */
package com.veldador.eliel.redecompleta;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.os.Bundle;
import android.os.Looper;
import android.webkit.WebView;

import com.google.firebase.messaging.RemoteMessage;
import com.sun.net.httpserver.HttpServer;

import esql.EsqlServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = BrowserShadow.class)
public class AppTest {
    @Rule public TemporaryFolder site = new TemporaryFolder();
    private final Context context = RuntimeEnvironment.getApplication();
    private final NotificationManager notifications = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    private HttpServer server;

    @Before
    public void startSite() throws Exception {
        // Port 0 lets the OS choose a free port. Writing the real port into
        // FullscreenActivity.server before any launch makes onCreate load this test's server.
        server = EsqlServer.start(0, site.getRoot());
        FullscreenActivity.server = "http://localhost:" + server.getAddress().getPort() + "/esql.php";
    }

    @After
    public void stopSite() {
        server.stop(0);
    }

    /**
     * Runs the activity through onCreate, checks that the WebView was asked to load the server
     * URL, and returns the alarm that onCreate scheduled.
     */
    private ScheduledAlarm launch() {
        FullscreenActivity activity = Robolectric.buildActivity(FullscreenActivity.class).setup().get();
        WebView page = (WebView) shadowOf(activity).getContentView();
        assertEquals(FullscreenActivity.server, shadowOf(page).getLastLoadedUrl());
        return shadowOf((AlarmManager) context.getSystemService(Context.ALARM_SERVICE)).getNextScheduledAlarm();
    }

    private void alarmFires() throws Exception {
        PendingIntent alarm = launch().operation;
        // This first idle runs the initial page load that the shadow posted. That load happens
        // before fetched is cleared, so only the requests caused by the broadcast are recorded.
        shadowOf(Looper.getMainLooper()).idle();
        BrowserShadow.fetched.clear();
        alarm.send();
        // The second idle runs the broadcast and every page load it posts to the main looper, so
        // their effects are complete before the test checks anything.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void userData(String name, String text) throws Exception {
        // Writes into the same folder that LerArqUniv reads, so the receiver finds these files as
        // the app's own stored data.
        Files.writeString(new File(FullscreenActivity.UNIVERSALDIR(context), name).toPath(), text);
    }

    private void assertNotified(String text) {
        assertEquals(1, shadowOf(notifications).size());
        Notification n = shadowOf(notifications).getAllNotifications().get(0);
        assertEquals("REDECOMPLETA", shadowOf(n).getContentTitle());
        assertEquals(text, shadowOf(n).getContentText());
        // Besides the title and text, this checks that tapping the notification opens
        // FullscreenActivity.
        assertEquals(FullscreenActivity.class.getName(), shadowOf(n.contentIntent).getSavedIntent().getComponent().getClassName());
    }

    @Test
    public void launchSetsRepeatingAlarmForAlarmReceiver() {
        ScheduledAlarm alarm = launch();
        assertTrue(alarm.getIntervalMs() > 0);
        assertTrue(shadowOf(alarm.operation).isBroadcastIntent());
        assertEquals(AlarmReceiver.class.getName(), shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());
    }

    @Test
    public void waitingMessageIsNotifiedOnceAndAcknowledged() throws Exception {
        // The trailing newline must not reach the request, because the server looks up exactly
        // 42.msg and writes 42.token.
        userData("id.db", "42\n");
        userData("token.db", "tok-1");
        // The text holds non-ASCII letters, '+' and '%', and it must come through the server's URL
        // encoding and the shadow's escaping unchanged.
        Files.writeString(new File(site.getRoot(), "42.msg").toPath(), "Olá, 2+1 e 50% off");
        alarmFires();
        assertNotified("Olá, 2+1 e 50% off");
        assertEquals("tok-1", Files.readString(new File(site.getRoot(), "42.token").toPath()));
        assertFalse(new File(site.getRoot(), "42.msg").exists());

        // Cancelling first means the count below only sees notifications from the second firing.
        // Because checkmsg2 deleted 42.msg, the server now answers .NADA. and nothing is posted.
        notifications.cancelAll();
        alarmFires();
        assertEquals(0, shadowOf(notifications).size());
    }

    @Test
    public void withoutIdNoRequestReachesTheSite() throws Exception {
        userData("token.db", "tok-1");
        alarmFires();
        // fetched was cleared before send, so an empty list means the broadcast opened no page at
        // all.
        assertTrue(BrowserShadow.fetched.isEmpty());
    }

    @Test
    public void newAssetIsDownloadedOnlyWhenMissing() throws Exception {
        userData("id.db", "42");
        // Bytes FB FF BF 00 encode to "+/+/AA==", which uses both '+' and '/'. The check below
        // shows that the app stores the Base64 text itself rather than decoding it.
        Files.write(site.newFolder("assets").toPath().resolve("logo.png"), new byte[] {-5, -1, -65, 0});
        alarmFires();
        assertEquals("+/+/AA==", FullscreenActivity.LerArqUniv(context, "logo.png"));

        // The server still offers logo.png on this firing, so skipping getb64 is decided on the
        // app's side, because the file now exists locally.
        alarmFires();
        assertFalse(BrowserShadow.fetched.isEmpty());
        assertTrue(BrowserShadow.fetched.stream().noneMatch(url -> url.contains("getb64")));
    }

    @Test
    public void pushWithNotificationIsShownAndDataOnlyIsNot() {
        MyFirebaseMessageService service = Robolectric.setupService(MyFirebaseMessageService.class);
        Bundle dataOnly = new Bundle();
        dataOnly.putString("k", "v");
        // A bundle with only data keys carries no notification payload, so nothing may be shown.
        service.onMessageReceived(new RemoteMessage(dataOnly));
        assertEquals(0, shadowOf(notifications).size());

        Bundle push = new Bundle();
        // The gcm.n.* keys give the RemoteMessage a notification payload whose body is "Novo
        // post".
        push.putString("gcm.n.e", "1");
        push.putString("gcm.n.body", "Novo post");
        service.onMessageReceived(new RemoteMessage(push));
        assertNotified("Novo post");
    }

    @Test
    public void postOpens() {
        // Only checks that Post gets through create, start and resume without finishing itself.
        assertFalse(Robolectric.buildActivity(Post.class).setup().get().isFinishing());
    }
}
