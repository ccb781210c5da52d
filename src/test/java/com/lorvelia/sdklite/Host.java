package com.lorvelia.sdklite;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.ActivityManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.util.Log;

import com.google.android.gms.measurement.AppMeasurementService;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.URI;
import java.util.Collections;
import java.util.List;
import java.util.SimpleTimeZone;
import java.util.TimeZone;
import java.util.function.Supplier;

import org.json.JSONArray;
import org.json.JSONException;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNotificationManager;

import pushserver.PushServer;

/**
 * Android's part under Robolectric, for the tests and the examples: what installing the app, Android's binding of
 * services and the process state do on a device, and the inputs the tests set (clock zone, stored times).
 */
final class Host {
    private static final String PREFS_NAME = "NotificationStorage";

    private Host() {
    }

    /** The installed app with its manifest permissions granted, in the background, FA logging verbose. */
    static Application install() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.INTERNET, Manifest.permission.ACCESS_NETWORK_STATE,
                Manifest.permission.POST_NOTIFICATIONS);
        ShadowLog.setLoggable("FA", Log.VERBOSE);
        setForeground(app, false);
        return app;
    }

    /** Lets Firebase Analytics bind its measurement service, as Android would. */
    static void bindMeasurementService(Application app) {
        ComponentName name = new ComponentName(app, AppMeasurementService.class);
        AppMeasurementService service = Robolectric.buildService(AppMeasurementService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(name,
                service.onBind(new Intent("com.google.android.gms.measurement.START").setComponent(name)));
    }

    static void setForeground(Context context, boolean foreground) {
        ActivityManager.RunningAppProcessInfo process = new ActivityManager.RunningAppProcessInfo();
        process.processName = context.getPackageName();
        process.importance = foreground ? ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND
                : ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED;
        shadowOf((ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE))
                .setProcesses(Collections.singletonList(process));
    }

    /** The service that the manifest declares for FCM's MESSAGING_EVENT, created as Android creates it. */
    static FirebaseMessagingService fcmService(Context context) throws ClassNotFoundException {
        Intent event = new Intent("com.google.firebase.MESSAGING_EVENT").setPackage(context.getPackageName());
        List<ResolveInfo> services = context.getPackageManager().queryIntentServices(event, 0);
        Class<? extends FirebaseMessagingService> type =
                Class.forName(services.get(0).serviceInfo.name).asSubclass(FirebaseMessagingService.class);
        return Robolectric.buildService(type, event).create().get();
    }

    /** Sets the default time zone so that the local time now is hour:minute. */
    static void setLocalTime(int hour, int minute) {
        long day = 24 * 60 * 60 * 1000L;
        long offset = Math.floorMod((hour * 60L + minute) * 60000L - System.currentTimeMillis() % day, day);
        TimeZone.setDefault(new SimpleTimeZone((int) (offset > day / 2 ? offset - day : offset), "host"));
    }

    /** Waits up to ten seconds for a non-null value, letting the main looper run meanwhile. */
    static <T> T await(Supplier<T> value) throws InterruptedException {
        for (int i = 0; i < 100; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            T result = value.get();
            if (result != null) {
                return result;
            }
            Thread.sleep(100);
        }
        return null;
    }

    static List<Notification> shownNotifications(Context context) {
        return notificationManager(context).getAllNotifications();
    }

    static Notification shownNotification(Context context, String tag) {
        return notificationManager(context).getNotification(tag, 0);
    }

    private static ShadowNotificationManager notificationManager(Context context) {
        return shadowOf((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE));
    }

    /** Starts the push server stand-in on the port that push.url names, printing its requests to requests. */
    static HttpServer startPushServer(OutputStream requests) throws IOException {
        return PushServer.start(URI.create(System.getProperty("push.url")).getPort(), new PrintStream(requests, true));
    }

    /** The "Logging event" line that Firebase Analytics writes for the named event and item, once it is logged. */
    static String loggedEvent(String name, String itemId) {
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("FA")) {
            if (item.msg.startsWith("Logging event: origin=app,name=" + name + ",")
                    && item.msg.matches(".*[{ ]item_id=" + itemId + "[,}].*")) {
                return item.msg;
            }
        }
        return null;
    }

    /** Sets the stored times of the normal entries, in stored order. */
    static void setNormalTimes(Context context, long... timestamps) throws JSONException {
        JSONArray list = new JSONArray(NotificationServiceExtension.getStoredNotifications(context));
        for (int i = 0; i < timestamps.length; i++) {
            list.getJSONObject(i).put("timestamp", timestamps[i]);
        }
        prefs(context).edit().putString("stored_notifications", list.toString()).commit();
    }

    /** Sets the time of the last store call, from which the day-range waits count. */
    static void setDayRangeTriggerTime(Context context, long time) {
        prefs(context).edit().putLong("last_day_range_trigger_time", time).commit();
    }

    static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }
}
