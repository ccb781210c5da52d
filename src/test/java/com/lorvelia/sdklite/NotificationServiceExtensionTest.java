/*
 * Drives the FCM service the way Android creates it from the manifest, and calls sendPush and
 * sendPushLocal directly. The tests then check three results: Firebase Analytics log lines, posted
 * notifications and what stays stored. Each test starts from Host.install(), with permissions
 * granted and the app in the background. tearDown puts back the default time zone that
 * Host.setLocalTime replaces.
 */
package com.lorvelia.sdklite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.content.Intent;
import android.graphics.Bitmap;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.TimeZone;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Jobs 1 to 4: the FCM service as Android starts it, and sendPushLocal as the app calls it. */
@RunWith(RobolectricTestRunner.class)
public class NotificationServiceExtensionTest {
    /**
     * A file URL to the app's own notification icon, so fetchPicture reads it through
     * URLConnection with no network.
     */
    static final String PICTURE = new File("src/main/res/drawable/ic_notification.png").toURI().toString();
    /**
     * Captured when the test instance is built, before any test changes the default zone.
     */
    private final TimeZone zone = TimeZone.getDefault();
    private Application app;

    @Before
    public void setUp() {
        app = Host.install();
    }

    @After
    public void tearDown() {
        TimeZone.setDefault(zone);
    }

    /**
     * Takes alternating keys and values, for example message("msg_id", "77", "is_unlock",
     * "unlock"). An odd count would index past the end.
     */
    private static RemoteMessage message(String... keysAndValues) {
        RemoteMessage.Builder builder = new RemoteMessage.Builder("sender@fcm.googleapis.com");
        for (int i = 0; i < keysAndValues.length; i += 2) {
            builder.addData(keysAndValues[i], keysAndValues[i + 1]);
        }
        return builder.build();
    }

    /**
     * The window opens an hour before now and closes an hour after, so the entry is open when a
     * message arrives.
     */
    private void storeTimeRangeEntryAroundNow() {
        long now = System.currentTimeMillis();
        NotificationServiceExtension.storeTimeRangeNotificationData("Weekend event", "Double coins", 1, 31,
                PICTURE, now - 3600000L, now + 3600000L, app);
    }

    private static String title(Notification notification) {
        return notification.extras.getString(Notification.EXTRA_TITLE);
    }

    @Test
    public void messageWithMsgIdLogsTheShowEventAndShowsNothing() throws Exception {
        // Without this binding, Firebase Analytics has no measurement service and the show event
        // would never reach the FA log.
        Host.bindMeasurementService(app);
        Host.setLocalTime(9, 10);
        storeTimeRangeEntryAroundNow();

        FirebaseMessagingService service = Host.fcmService(app);
        service.onMessageReceived(message("msg_id", "77", "is_unlock", "unlock"));
        service.onMessageReceived(message("msg_id", "78"));

        // Host.await polls for up to ten seconds while idling the main looper, because the log
        // line appears only after Analytics processes the event.
        String event = Host.await(() -> Host.loggedEvent("w_tuisong_show", "77"));
        assertNotNull("the event reaches analytics", event);
        assertTrue(event, event.contains("source=unlock"));
        String withoutSource = Host.await(() -> Host.loggedEvent("w_tuisong_show", "78"));
        // A source key followed directly by a comma or brace means an empty value, because the
        // second message had no is_unlock.
        assertTrue(withoutSource, withoutSource.matches(".*source=[,}].*"));
        assertTrue(Host.shownNotifications(app).isEmpty());
    }

    @Test
    public void messageWithoutMsgIdInsideThePushHoursShowsTheNextStoredNotification() throws Exception {
        Host.setLocalTime(9, 10);
        storeTimeRangeEntryAroundNow();

        // There is no msg_data, and at 09:10 the test expects a notification, so 9 is among the
        // hours used when none are sent.
        Host.fcmService(app).onMessageReceived(message("is_unlock", "active"));

        // The tag is the stored entry's msg_id, 31, because this is not a normal-list post.
        Notification shown = Host.await(() -> Host.shownNotification(app, "31"));
        assertNotNull("shown on the push thread", shown);
        assertEquals("Weekend event", title(shown));
    }

    @Test
    public void messageWithoutMsgIdOutsideThePushHoursOrWithMalformedHoursShowsNothing() throws Exception {
        storeTimeRangeEntryAroundNow();
        FirebaseMessagingService service = Host.fcmService(app);

        // At 12:10, outside the hours, nothing is taken. At 09:10 the hour list "9|x|21" fails to
        // parse, so nothing is taken either.
        Host.setLocalTime(12, 10);
        service.onMessageReceived(message("is_unlock", "active"));
        Host.setLocalTime(9, 10);
        service.onMessageReceived(message("msg_data", "9|x|21"));

        // A fixed sleep is used because there is no value to await when the expected result is
        // that nothing appears.
        Thread.sleep(1000);
        assertTrue(Host.shownNotifications(app).isEmpty());
        // A lastTriggerTime of 0 shows the time-range entry was never taken by either message.
        assertEquals("not taken", 0, new JSONArray(NotificationServiceExtension.getStoredTimeRangeNotifications(app))
                .getJSONObject(0).optLong("lastTriggerTime"));
    }

    @Test
    public void newTokenIsSentBySendPush() throws Exception {
        Host.fcmService(app).onNewToken("token-from-fcm");
        NotificationServiceExtension.storeNotificationData("Daily puzzle", "New levels", 1, 5, "", app);
        // Dates the single normal entry a minute ago so that sendPush finds one due.
        Host.setNormalTimes(app, System.currentTimeMillis() - 60000L);
        ByteArrayOutputStream log = new ByteArrayOutputStream();
        HttpServer server = Host.startPushServer(log);
        try {
            NotificationServiceExtension.sendPush(false, app);
        } finally {
            // Stopped in finally so the push.url port is released even if sendPush throws.
            server.stop(0);
        }
        assertTrue(log.toString(), log.toString().contains("\"fcm_token\":\"token-from-fcm\""));
    }

    @Test
    public void sendPushLocalTakesDayRangeThenTimeRangeThenNormalAndNothingInTheForeground() throws Exception {
        long now = System.currentTimeMillis();
        NotificationServiceExtension.storeNotificationData("Normal", "Come back", 1, 11, PICTURE, app);
        NotificationServiceExtension.storeTimeRangeNotificationData("Timed", "Ends soon", 1, 22, "", now - 60000L, now + 3600000L, app);
        NotificationServiceExtension.storeDayRangeNotificationData("Daily", "Day two", 1, 33, "", 2, app);
        // Two days since the last store is what lets the entry with dayStart 2 be taken.
        Host.setDayRangeTriggerTime(app, now - 2 * 24 * 3600000L);
        Host.setNormalTimes(app, now - 60000L);

        // true shows the day-range entry first, and its tap intent carries is_unlock "unlock". The
        // next call with false takes the open time-range entry ahead of the due normal one.
        NotificationServiceExtension.sendPushLocal(true, app);
        assertEquals("Daily", title(Host.shownNotification(app, "33")));
        NotificationServiceExtension.sendPushLocal(false, app);
        assertEquals("Timed", title(Host.shownNotification(app, "22")));
        // Taking the day-range entry reset the normal times to later slots, so they are dated a
        // minute ago again to make the normal entry due.
        Host.setNormalTimes(app, now - 60000L);
        NotificationServiceExtension.sendPushLocal(false, app);

        Notification normal = Host.shownNotification(app, "normal");
        assertEquals("Normal", title(normal));
        assertEquals("Come back", normal.extras.getString(Notification.EXTRA_TEXT));
        // The icon file decodes to a bitmap 24 pixels wide, which shows the picture was fetched
        // and attached.
        assertEquals(24, ((Bitmap) normal.extras.getParcelable(Notification.EXTRA_PICTURE)).getWidth());
        Intent tap = shadowOf(normal.contentIntent).getSavedIntent();
        assertEquals("11", tap.getStringExtra("msg_id"));
        assertEquals("active", tap.getStringExtra("is_unlock"));
        assertEquals("unlock", shadowOf(Host.shownNotification(app, "33").contentIntent).getSavedIntent()
                .getStringExtra("is_unlock"));
        // Tags 33, 22 and "normal" differ, so all three notifications stay side by side.
        assertEquals(3, Host.shownNotifications(app).size());

        Host.setForeground(app, true);
        Host.setNormalTimes(app, now - 60000L);
        NotificationServiceExtension.sendPushLocal(false, app);
        // In the foreground nothing is posted, and the normal entry's timestamp is untouched, so
        // it was not taken or rescheduled.
        assertEquals(3, Host.shownNotifications(app).size());
        assertEquals(now - 60000L, new JSONArray(NotificationServiceExtension.getStoredNotifications(app))
                .getJSONObject(0).getLong("timestamp"));
    }
}
