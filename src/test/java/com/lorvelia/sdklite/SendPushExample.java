package com.lorvelia.sdklite;

import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Runs sendPush as the app calls it, against the push server that the system property push.url points at
 * (README.md: start the stand-in first; not run by the plain test command).
 */
@RunWith(RobolectricTestRunner.class)
public class SendPushExample {
    @Test
    public void run() throws Exception {
        Application app = Host.install();
        NotificationServiceExtension.saveFCMToken("example-fcm-token", app);
        NotificationServiceExtension.storeNotificationData("Daily puzzle", "New levels are waiting", 1, 1001, "", app);
        // Six hours on, the stored entry is due.
        Host.setNormalTimes(app, System.currentTimeMillis());

        NotificationServiceExtension.sendPush(false, app);

        System.out.println("sent to " + System.getProperty("push.url") + "; last success time "
                + NotificationServiceExtension.getLastSuccessTime(app));
    }
}
