/*
 * Tests sendPush end to end. setUp installs the host app, starts a local push server that logs
 * into a byte buffer, and stores two entries with past times. Each test then calls sendPush and
 * reads the logged request and the stored state. One test saves a token and expects a 200 with
 * every field and a recorded success time; the other saves none and expects a 400 and no time.
 */
package com.lorvelia.sdklite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Job 5: sendPush posts the earliest due entry to the push server stand-in that push.url points at. */
@RunWith(RobolectricTestRunner.class)
public class SendPushTest {
    /**
     * JUnit makes a new instance for each test, so each test reads only its own requests.
     */
    private final ByteArrayOutputStream requests = new ByteArrayOutputStream();
    private HttpServer server;
    private Application app;

    @Before
    public void setUp() throws Exception {
        app = Host.install();
        server = Host.startPushServer(requests);
        long now = System.currentTimeMillis();
        NotificationServiceExtension.storeNotificationData("Daily puzzle", "New levels", 1, 5, "https://img.example/5.png", app);
        NotificationServiceExtension.storeNotificationData("Streak", "Keep it up", 2, 6, "", app);
        // 120000 and 60000 ms put the times two minutes and one minute before now; the first test
        // expects entry 5 to be the one sent.
        Host.setNormalTimes(app, now - 120000L, now - 60000L);
    }

    @After
    public void tearDown() {
        // Zero means the server does not wait for open exchanges before stopping.
        server.stop(0);
    }

    @Test
    public void dueEntryAndTokenReachTheServerAndTheSuccessTimeIsRecorded() throws Exception {
        NotificationServiceExtension.saveFCMToken("device-token", app);
        long before = System.currentTimeMillis();

        NotificationServiceExtension.sendPush(true, app);

        String request = requests.toString().trim();
        assertTrue(request, request.startsWith("POST /api/v1/push -> 200 "));
        // The logged line puts the method, path and status before the body, so the JSON starts at
        // the first brace.
        JSONObject body = new JSONObject(request.substring(request.indexOf('{')));
        assertEquals("YOUR_PUSH_CODE", body.getString("code"));
        assertEquals("device-token", body.getString("fcm_token"));
        assertEquals("Daily puzzle", body.getString("title"));
        assertEquals("New levels", body.getString("msg"));
        assertEquals("5", body.getString("msg_id"));
        assertEquals("https://img.example/5.png", body.getString("image_url"));
        assertEquals("unlock", body.getString("is_unlock"));
        // With two stored entries, index 1 is the last one.
        JSONArray stored = new JSONArray(NotificationServiceExtension.getStoredNotifications(app));
        assertEquals("moved to the back", 5, stored.getJSONObject(1).getInt("msg_id"));
        assertTrue(NotificationServiceExtension.getLastSuccessTime(app) >= before);
    }

    @Test
    public void refusedBodyRecordsNoSuccessTime() throws Exception {
        NotificationServiceExtension.sendPush(false, app);

        assertTrue(requests.toString(), requests.toString().startsWith("POST /api/v1/push -> 400 "));
        // Zero is expected when no send has succeeded.
        assertEquals(0, NotificationServiceExtension.getLastSuccessTime(app));
    }
}
