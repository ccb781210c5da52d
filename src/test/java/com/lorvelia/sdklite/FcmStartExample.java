package com.lorvelia.sdklite;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The start (README.md; not run by the plain test command): Robolectric hosts the app in the background at 09:10
 * local time, and this does FCM's part. It hands the service that the manifest declares a new token, a message with
 * msg_id and is_unlock, and one without msg_id inside its msg_data hours, then prints what the app made of them.
 */
@RunWith(RobolectricTestRunner.class)
public class FcmStartExample {
    @Test
    public void run() throws Exception {
        Application app = Host.install();
        Host.bindMeasurementService(app);
        Host.setLocalTime(9, 10);
        long now = System.currentTimeMillis();
        // Stored by the app earlier: a time-range notification whose window is open now.
        NotificationServiceExtension.storeTimeRangeNotificationData("Weekend event", "Only %d days left", 1, 31,
                NotificationServiceExtensionTest.PICTURE, now - 3600000L, now + 36 * 3600000L, app);

        FirebaseMessagingService service = Host.fcmService(app);
        service.onNewToken("example-fcm-token");
        service.onMessageReceived(new RemoteMessage.Builder("sender@fcm.googleapis.com")
                .addData("msg_id", "1001").addData("is_unlock", "unlock").build());
        service.onMessageReceived(new RemoteMessage.Builder("sender@fcm.googleapis.com")
                .addData("msg_data", "9|15|21").build());

        System.out.println("saved token: " + app.getSharedPreferences("FCMPrefs", Context.MODE_PRIVATE)
                .getString("fcm_token", ""));
        System.out.println("analytics: " + Host.await(() -> Host.loggedEvent("w_tuisong_show", "1001")));
        Notification shown = Host.await(() -> Host.shownNotification(app, "31"));
        Bitmap picture = shown.extras.getParcelable(Notification.EXTRA_PICTURE);
        Intent tap = shadowOf(shown.contentIntent).getSavedIntent();
        System.out.println("notification: " + shown.extras.getString(Notification.EXTRA_TITLE) + " / "
                + shown.extras.getString(Notification.EXTRA_TEXT) + ", picture "
                + (picture == null ? "none" : picture.getWidth() + "x" + picture.getHeight())
                + ", tap extras msg_id=" + tap.getStringExtra("msg_id") + " is_unlock=" + tap.getStringExtra("is_unlock"));
    }
}
