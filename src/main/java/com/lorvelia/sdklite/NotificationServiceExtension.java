/*
 * Keeps three JSON lists of pending notifications in one SharedPreferences file and, when a
 * data-only FCM message arrives inside an allowed hour window, picks one entry and shows it
 * locally. onMessageReceived either logs an Analytics show event (when msg_id is present) or
 * checks the msg_data hour list and queues sendPushLocal on a single background executor.
 * sendPushLocal tries the day-range list first, then the time-range list, then the general list;
 * each picker that returns an entry also rewrites stored timestamps or order, so the next call
 * chooses differently. The store methods fill the lists, and the minute interval from
 * getConfigValue spaces general-list timestamps and gates the time-range list. sendPush is a
 * separate path that posts the earliest ready general entry to a remote endpoint instead of
 * displaying it.
 */
package com.lorvelia.sdklite;

import android.app.ActivityManager;
import android.content.Context;
import android.os.Bundle;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Runs as the FCM messaging service, but every other member is static and works only through the
 * Context passed in, so scheduling or UI code can call them without the service instance.
 */
public class NotificationServiceExtension extends FirebaseMessagingService {
    /**
     * All three lists, the last-success time, the day-range trigger time and the interval setting
     * share this private preferences file; the FCM token lives separately in FCMPrefs.
     */
    private static final String PREFS_NAME = "NotificationStorage";
    /**
     * JSON array of general entries with title, message, level, timestamp, msg_id and image_url;
     * storeNotificationData keeps at most one entry per level.
     */
    private static final String NOTIFICATIONS_KEY = "stored_notifications";
    /**
     * Entries carry startTime and endTime in epoch millis plus an optional lastTriggerTime;
     * storeTimeRangeNotificationData keeps one entry per msg_id.
     */
    private static final String TIME_RANGE_NOTIFICATIONS_KEY = "time_range_notifications"; // 按时间段触发的通知数据key
    /**
     * Entries carry dayStart and are kept sorted ascending by it; each one is removed once it is
     * picked.
     */
    private static final String DAY_RANGE_NOTIFICATIONS_KEY = "day_range_notifications"; // 按天数触发的通知数据key
    // The system property push.url points sendPush at another server, such as a stand-in on this machine.
    private static final String PUSH_URL = System.getProperty("push.url", "https://c.push-service.example/api/v1/push");
    /**
     * Sent as the code field of every sendPush request body.
     */
    private static final String PUSH_CODE = "YOUR_PUSH_CODE";
    /**
     * Epoch millis written after an HTTP 200 from sendPush or after a time-range entry is picked;
     * reads as 0 when never set.
     */
    private static final String LAST_SUCCESS_TIME_KEY = "last_success_push_time";
    /**
     * Minute interval read by getConfigValue, default 60; it spaces general-list timestamps and
     * sets the minimum gap before a time-range entry can be picked.
     */
    private static final String CUSTOM_CONFIG_KEY = "custom_config_value";
    /**
     * Written whenever a general or day-range entry is stored, not when one is shown; the day
     * count and the six-hour gate in getDayRangeNotificationAndRemove both measure from it.
     */
    private static final String LAST_DAY_RANGE_TRIGGER_TIME_KEY = "last_day_range_trigger_time"; // 上次按天数触发的时间
    /**
     * Guards replacement of sPushExecutor so two threads that both find it dead do not each
     * install a new executor.
     */
    private static final Object PUSH_EXECUTOR_LOCK = new Object();
    /**
     * A single worker thread means tasks queued here run one at a time in submission order;
     * volatile lets the unlocked fast path in getPushExecutor see a replacement made by another
     * thread.
     */
    private static volatile ExecutorService sPushExecutor =
            Executors.newSingleThreadExecutor();

    /**
     * Double-checked lookup: returns the live executor without locking, otherwise rechecks under
     * the lock and, when recreate is true or the executor is shut down or terminated, stops the
     * old one and installs a fresh single-thread executor.
     */
    private static ExecutorService getPushExecutor(boolean recreate) {
        ExecutorService localRef = sPushExecutor;
        if (!recreate && localRef != null && !localRef.isShutdown() && !localRef.isTerminated()) {
            return localRef;
        }
        synchronized (PUSH_EXECUTOR_LOCK) {
            localRef = sPushExecutor;
            // Another thread may already have replaced the executor while this one waited for the
            // lock, so the live check is repeated before replacing anything.
            if (!recreate && localRef != null && !localRef.isShutdown() && !localRef.isTerminated()) {
                return localRef;
            }
            if (localRef != null) {
                try {
                    // shutdownNow interrupts a running task and drops queued ones on the old
                    // executor; its errors are ignored so the replacement below still happens.
                    localRef.shutdownNow();
                } catch (Exception ignored) {
                }
            }
            sPushExecutor = Executors.newSingleThreadExecutor();
            return sPushExecutor;
        }
    }

    /**
     * Submits a task to the push executor, retries once on a forcibly recreated executor if it is
     * rejected, and as a last resort runs it on the calling thread, so a failed submission still
     * runs the task.
     */
    private static void executePushTask(Runnable task) {
        try {
            ExecutorService executor = getPushExecutor(false);
            executor.execute(task);
        } catch (RejectedExecutionException e) {
            try {
                ExecutorService fallback = getPushExecutor(true);
                fallback.execute(task);
            } catch (Exception inner) {
                // Inline fallback blocks the caller, here the FCM callback thread, for the whole
                // duration of the task.
                task.run();
            }
        } catch (Exception e) {
            task.run();
        }
    }

    /**
     * Handles two kinds of data messages: with a non-empty msg_id it only logs w_tuisong_show to
     * Analytics; without it, it treats msg_data as a pipe-separated hour list and, if now falls
     * inside one of the windows, queues sendPushLocal off the callback thread. Every exception is
     * swallowed.
     */
    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        super.onMessageReceived(remoteMessage);

        // 获取推送数据
        Map<String, String> data = remoteMessage.getData();
        // The application context outlives this service instance, so the queued task captures it
        // instead of the service.
        Context appContext = getApplicationContext();
        // Messages with no data payload do nothing here.
        if (data == null || data.isEmpty()) {
            return;
        }
        try {
            String msgIdStr = data.get("msg_id");
            String isUnlock = data.get("is_unlock");
            // An empty msg_id counts as absent and falls through to the scheduling branch.
            if (msgIdStr != null && msgIdStr.length() > 0) {
                // 有 msgId → 本次只记录通知展示事件
                Bundle bundle = new Bundle();
                bundle.putString("item_id", msgIdStr);
                // source carries the raw is_unlock value, or an empty string when the key is
                // missing.
                bundle.putString("source", isUnlock != null ? isUnlock : "");
                FirebaseAnalytics firebaseAnalytics = FirebaseAnalytics.getInstance(appContext);
                firebaseAnalytics.logEvent("w_tuisong_show", bundle);
            } else {
                // 没有 msgId → 判断是否在允许推送时间段
                // 默认：支持 "9|15|21" 这种格式
                String msgData = data.get("msg_data");
                // A missing msg_data uses hours 9, 15 and 21; an empty or non-numeric value makes
                // isCurrentTimeInPushRange return false, so nothing is queued.
                String effective = msgData != null ? msgData : "9|15|21";
                boolean inRange = isCurrentTimeInPushRange(effective);
                if (inRange) {
                    executePushTask(() -> {
                        if (appContext != null) {
                            try {
                                // isUnlock false tags the shown notification as active rather than
                                // unlock.
                                sendPushLocal(false, appContext); // 本地通知发送
                            } catch (Exception e) {
                                // Execution failure handling: ignored
                            }
                        }
                    });
                }
            }
        } catch (Exception ignore) {
            // Failure handling: ignored
        }
    }

    /**
     * 发送本地推送通知（不依赖后台）
     */
    public static void sendPushLocal(boolean isUnlock, Context context) throws Exception {
        // Nothing is shown while the app's main process is in the foreground; if the check itself
        // throws, the method carries on as if the app were in the background.
        try {
            if (isAppInForeground(context)) {
                return;
            }
        } catch (Exception ignored) {
        }

        // 0. 先尝试从按天数触发的通知列表获取（优先级最高）
        int daysSinceLastTrigger = getDaysSinceLastDayRangeTrigger(context);
        // The count is -1 when no entry was ever stored; in that case the picker returns null
        // anyway because the stored trigger time is 0.
        JSONObject dayRangeNotification = getDayRangeNotificationAndRemove(daysSinceLastTrigger, context);

        // 1. 如果按天数触发的列表中没有，再尝试从时间段触发的通知列表获取
        JSONObject notification = null;
        boolean isFromDayRange = false;
        boolean isFromTimeRange = false;
        // Preference order is day-range, then time-range, then the earliest ready general entry;
        // only a general-list pick reaches NotificationHelper with its final flag true.
        if (dayRangeNotification == null) {
            notification = getTimeRangeNotificationAndRemove(context);
            if (notification == null) {
                // 如果都没有，再从普通通知列表获取
                notification = getEarliestReadyNotificationAndDelay(context);
            } else {
                isFromTimeRange = true;
            }
        } else {
            notification = dayRangeNotification;
            isFromDayRange = true;
        }

        // Reached when every list is empty, gated, or has nothing due, so no notification is
        // shown.
        if (notification == null) {
            return;
        }

        // 2. 提取通知数据
        String title = notification.getString("title");
        String message = notification.getString("message");
        int msg_id = notification.getInt("msg_id");
        // getString and getInt throw JSONException when a key is absent (org.json drops a key
        // whose value was put as null), and that exception leaves this method to the caller.
        String imageUrl = notification.getString("image_url");

        // 3. 创建一个本地通知，使用图片版本
        NotificationHelper notificationHelper = new NotificationHelper(context);
        //延迟推送就更新通知栏
        notificationHelper.sendNotificationWithImage(title, message, imageUrl, String.valueOf(msg_id), (isUnlock ? "unlock" : "active"), !(isFromTimeRange || isFromDayRange), context);
    }

    /**
     * 发送推送请求
     */
    public static void sendPush(boolean isUnlock, Context context) throws Exception {
        // Selecting the entry already rewrites and commits the general list's timestamps, before
        // and regardless of the outcome of the HTTP request below.
        JSONObject earliestNotification = getEarliestReadyNotificationAndDelay(context);
        if (earliestNotification == null) {
            return;
        }

        // Empty string until onNewToken has stored a token; the request is sent either way.
        String fcmToken = getFCMToken(context);
        String title = earliestNotification.getString("title");
        String message = earliestNotification.getString("message");
        int msg_id = earliestNotification.getInt("msg_id");
        String imageUrl = earliestNotification.getString("image_url");

        // Body field names differ from the stored ones: message goes out as msg, and msg_id is
        // sent as a string.
        JSONObject requestBody = new JSONObject();
        requestBody.put("code", PUSH_CODE);
        requestBody.put("fcm_token", fcmToken);
        requestBody.put("title", title);
        requestBody.put("msg", message);
        requestBody.put("msg_id", String.valueOf(msg_id));
        requestBody.put("image_url", imageUrl);
        requestBody.put("is_unlock", isUnlock ? "unlock" : "active");

        String jsonPayload = requestBody.toString();

        // 发送HTTP请求
        URL url = new URL(PUSH_URL);
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        connection.setUseCaches(false);
        // setDoOutput must be set before getOutputStream; with POST and fixed-length streaming,
        // the exact byte count is sent as Content-Length without buffering the body.
        connection.setDoOutput(true);
        connection.setDoInput(true);
        connection.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
        connection.setRequestProperty("Accept", "application/json");
        connection.setRequestMethod("POST");

        // 发送请求体
        byte[] requestBytes = jsonPayload.getBytes(StandardCharsets.UTF_8);
        // The length is the UTF-8 byte count, not the character count, so titles with non-ASCII
        // text are sized correctly.
        connection.setFixedLengthStreamingMode(requestBytes.length);
        // Network I/O runs on the calling thread; on Android that must not be the main thread,
        // where the platform throws NetworkOnMainThreadException.
        java.io.OutputStream os = connection.getOutputStream();
        os.write(requestBytes);
        os.flush();
        os.close();

        // 读取响应
        int responseCode = connection.getResponseCode();

        // Only HTTP 200 records a success time. Other codes read the error body, if there is one.
        if (responseCode == HttpURLConnection.HTTP_OK) {
            // 推送接口调用成功，记录时间
            recordLastSuccessTime(context);

            // Reads the whole response as UTF-8 lines joined without separators.
            BufferedReader br = new BufferedReader(new InputStreamReader(
                    connection.getInputStream(), StandardCharsets.UTF_8));
            StringBuilder response = new StringBuilder();
            String responseLine;
            while ((responseLine = br.readLine()) != null) {
                response.append(responseLine);
            }
            br.close();
        } else if (connection.getErrorStream() != null) {
            BufferedReader br = new BufferedReader(new InputStreamReader(
                    connection.getErrorStream(), StandardCharsets.UTF_8));
            StringBuilder errorResponse = new StringBuilder();
            String responseLine;
            while ((responseLine = br.readLine()) != null) {
                errorResponse.append(responseLine);
            }
            br.close();
        }

        // An IOException from connecting, writing or getResponseCode escapes before this point and
        // propagates to the caller.
        connection.disconnect();
    }

    /**
     * 记录推送接口调用成功的时间
     */
    private static void recordLastSuccessTime(Context context) {
        try {
            // apply writes to disk asynchronously but updates the in-memory map at once, so
            // getLastSuccessTime sees the new value immediately.
            long currentTime = System.currentTimeMillis();
            android.content.SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
            android.content.SharedPreferences.Editor editor = prefs.edit();
            editor.putLong(LAST_SUCCESS_TIME_KEY, currentTime);
            editor.apply();
        } catch (Exception e) {
            // Storage failure handling: ignored
        }
    }

    /**
     * 获取上次推送接口调用成功的时间
     * @return 上次推送接口调用成功的时间戳，如果从未调用过则返回0
     */
    public static long getLastSuccessTime(Context context) {
        // Returns 0 when unset or on error; the elapsed time is then the whole epoch time, so the
        // interval gate in getTimeRangeNotificationAndRemove passes.
        try {
            android.content.SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
            return prefs.getLong(LAST_SUCCESS_TIME_KEY, 0);
        } catch (Exception e) {
            return 0;
        }
    }

    /**
     * 存储通知数据
     */
    public static void storeNotificationData(String title, String message, int level, int msgId, String imageUrl, Context context) {
        // Stores a general entry keyed by level: an existing entry with the same level is
        // overwritten in place, otherwise the entry is appended. Afterwards resetNearbyTimestamps
        // rebuilds every general timestamp, so the one-hour timestamp set here is replaced by the
        // level-ordered schedule. Storing also restarts the day-range counter.
        try {
            // 记录按天数触发的时间
            recordDayRangeTriggerTime(context);

            // 设置触发时间为当前时间的1小时后
            long triggerTimestamp = new Date().getTime() + 3600000L; // 3600000毫秒 = 1小时

            JSONObject newNotification = new JSONObject();
            newNotification.put("title", title);
            newNotification.put("message", message);
            newNotification.put("level", level);
            newNotification.put("timestamp", triggerTimestamp);
            newNotification.put("msg_id", msgId);
            newNotification.put("image_url", imageUrl);

            android.content.SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
            String existingJson = prefs.getString(NOTIFICATIONS_KEY, "[]");
            JSONArray notifications = new JSONArray(existingJson);

            // 检查是否存在相同level的通知，如果存在则替换
            boolean foundSameLevel = false;
            for (int i = 0; i < notifications.length(); i++) {
                JSONObject existingNotification = notifications.getJSONObject(i);
                // Entries without a level key never match, and only the first entry with the same
                // level is replaced.
                if (existingNotification.has("level") && existingNotification.getInt("level") == level) {
                    // 替换相同level的通知
                    notifications.put(i, newNotification);
                    foundSameLevel = true;
                    break;
                }
            }

            // 如果没有找到相同level的通知，则添加新通知
            if (!foundSameLevel) {
                notifications.put(newNotification);
            }

            android.content.SharedPreferences.Editor editor = prefs.edit();
            editor.putString(NOTIFICATIONS_KEY, notifications.toString());
            // apply updates the in-memory map immediately, so resetNearbyTimestamps below reads
            // the list including this entry.
            editor.apply();

            // 每次成功保存通知数据后，重置附近的时间戳
            resetNearbyTimestamps(context);

        } catch (JSONException e) {
            // Storage failure handling: ignored
        }
    }

    /**
     * 获取所有存储的通知数据
     */
    public static String getStoredNotifications(Context context) {
        // Raw JSON text of the general list, or [] when nothing is stored.
        android.content.SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        return prefs.getString(NOTIFICATIONS_KEY, "[]");
    }

    /**
     * 清除所有存储的通知数据
     */
    public static void clearStoredNotifications(Context context) {
        // Removes only the general list; the time-range and day-range lists and the stored times
        // stay.
        android.content.SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        android.content.SharedPreferences.Editor editor = prefs.edit();
        editor.remove(NOTIFICATIONS_KEY);
        editor.apply();
    }

    /**
     * 从存储中获取当前时间已到达触发时间的最早通知，并将该条通知移动到日期最大位置
     * 触发一次后，按配置值重新设置所有通知的时间戳
     */
    public static JSONObject getEarliestReadyNotificationAndDelay(Context context) {
        // Sorts general entries by timestamp (missing counts as 0), takes the first one that is
        // not in the future, moves it to the end, and reassigns every timestamp from now: index i
        // gets now + (floor(0.85·c) + c·i) minutes, where c is the interval. With c = 60 and
        // entries A (due), B and C, the order becomes B, C, A with delays of 51, 111 and 171
        // minutes, so the returned A is scheduled last.
        try {
            long currentTimestamp = System.currentTimeMillis();

            android.content.SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
            String existingJson = prefs.getString(NOTIFICATIONS_KEY, "[]");
            JSONArray notifications = new JSONArray(existingJson);

            if (notifications.length() == 0) {
                return null;
            }

            // 按时间戳排序
            java.util.List<JSONObject> notificationList = new ArrayList<>();
            for (int i = 0; i < notifications.length(); i++) {
                notificationList.add(notifications.getJSONObject(i));
            }

            // Collections.sort is stable, so entries with equal timestamps keep their stored
            // order.
            Collections.sort(notificationList, new Comparator<JSONObject>() {
                @Override
                public int compare(JSONObject o1, JSONObject o2) {
                    try {
                        long timestamp1 = o1.optLong("timestamp", 0);
                        long timestamp2 = o2.optLong("timestamp", 0);
                        return Long.compare(timestamp1, timestamp2);
                    } catch (Exception e) {
                        return 0;
                    }
                }
            });

            // 找到时间已到达的最早通知
            JSONObject earliestNotification = null;
            int earliestIndex = -1;

            for (int i = 0; i < notificationList.size(); i++) {
                JSONObject notification = notificationList.get(i);
                // Entries without a timestamp sort as 0 but are skipped here, so they are never
                // picked.
                if (notification.has("timestamp")) {
                    long timestamp = notification.getLong("timestamp");
                    if (currentTimestamp >= timestamp) {
                        // The copy is taken before timestamps are rewritten, so the caller
                        // receives the entry's old timestamp.
                        earliestNotification = new JSONObject(notification.toString());
                        earliestIndex = i;
                        break;
                    }
                }
            }

            // When nothing is due yet, the stored list is left untouched.
            if (earliestIndex == -1) {
                return null;
            }

            // 将触发时间最早的数据放到触发日期最大的位置
            JSONObject triggeredNotification = notificationList.remove(earliestIndex);
            notificationList.add(triggeredNotification);

            // 按顺序重新设置所有通知的时间戳
            for (int i = 0; i < notificationList.size(); i++) {
                JSONObject notification = notificationList.get(i);
                // getConfigValue is read on every pass; with c = 1 the base is (long) 0.85 = 0, so
                // the first entry is due immediately.
                long timeIncrement = (long)(getConfigValue(context) * 0.85);
                long delayMillis = (timeIncrement + getConfigValue(context)*i) * 60000L;
                long newTimestamp = currentTimestamp + delayMillis; // 当前时间 + (当前index+0.85)*配置值分钟
                notification.put("timestamp", newTimestamp);
            }

            // 更新存储
            JSONArray updatedNotifications = new JSONArray();
            for (JSONObject notification : notificationList) {
                updatedNotifications.put(notification);
            }

            android.content.SharedPreferences.Editor editor = prefs.edit();
            editor.putString(NOTIFICATIONS_KEY, updatedNotifications.toString());
            // commit writes synchronously, so the rotated order is on disk before the entry is
            // returned.
            editor.commit();

            return earliestNotification;

        } catch (JSONException e) {
            return null;
        }
    }

    /**
     * 重置所有通知的触发时间戳
     * 调用时机：存储通知数据后，或按level删除通知后
     * 功能：按level排序后，将通知触发时间戳设置为当前时间360分钟后起，依次间隔配置值分钟
     */
    public static int resetNearbyTimestamps(Context context) {
        // Sorts general entries by level ascending (missing counts as 0) and gives index i a
        // timestamp of now + (360 + c·i) minutes, so nothing is due for six hours. With c = 60 and
        // levels 3, 1, 2, level 1 gets +360, level 2 gets +420 and level 3 gets +480 minutes.
        // Returns the number of entries rewritten, or 0 when the list is empty, the commit fails
        // or parsing throws.
        try {
            long currentTimestamp = System.currentTimeMillis();

            android.content.SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
            String existingJson = prefs.getString(NOTIFICATIONS_KEY, "[]");
            JSONArray notifications = new JSONArray(existingJson);

            if (notifications.length() == 0) {
                return 0;
            }

            // 按level排序
            java.util.List<JSONObject> notificationList = new ArrayList<>();
            for (int i = 0; i < notifications.length(); i++) {
                notificationList.add(notifications.getJSONObject(i));
            }

            Collections.sort(notificationList, new Comparator<JSONObject>() {
                @Override
                public int compare(JSONObject o1, JSONObject o2) {
                    try {
                        int level1 = o1.optInt("level", 0);
                        int level2 = o2.optInt("level", 0);
                        return Integer.compare(level1, level2);
                    } catch (Exception e) {
                        return 0;
                    }
                }
            });

            int adjustedCount = 0;

            // 将所有通知的时间戳设置为当前时间向后顺延
            for (int i = 0; i < notificationList.size(); i++) {
                JSONObject notification = notificationList.get(i);

                // 计算新时间戳：当前时间 + (360 + 当前index*配置值)分钟
                long delayMinutes = getConfigValue(context) * i + 360;
                long newTimestamp = currentTimestamp + (delayMinutes * 60000L);

                // 更新时间戳
                notification.put("timestamp", newTimestamp);
                adjustedCount++;
            }

            // 保存更新后的数据
            JSONArray updatedNotifications = new JSONArray();
            for (JSONObject notification : notificationList) {
                updatedNotifications.put(notification);
            }

            android.content.SharedPreferences.Editor editor = prefs.edit();
            editor.putString(NOTIFICATIONS_KEY, updatedNotifications.toString());
            // commit is used so its result can decide the return value.
            boolean success = editor.commit();

            if (!success) {
                return 0;
            }

            return adjustedCount;

        } catch (JSONException e) {
            return 0;
        }
    }

    /**
     * 从存储中获取时间戳最早的通知（不删除），并轮换所有通知的时间戳：
     * 每条通知取下一条的时间戳，最后一条取第一条的时间戳
     */
    public static JSONObject getEarliestReadyNotificationAndRearrange(Context context) {
        // Unlike the Delay variant, this ignores whether anything is due: it returns a copy of the
        // smallest-timestamp entry and rotates the timestamps one step. With sorted A = 10, B = 20
        // and C = 30, the result is A = 20, B = 30 and C = 10, so C becomes the earliest on the
        // next call.
        try {
            android.content.SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
            String existingJson = prefs.getString(NOTIFICATIONS_KEY, "[]");
            JSONArray notifications = new JSONArray(existingJson);

            if (notifications.length() == 0) {
                return null;
            }

            // 按时间戳排序
            java.util.List<JSONObject> notificationList = new ArrayList<>();
            for (int i = 0; i < notifications.length(); i++) {
                notificationList.add(notifications.getJSONObject(i));
            }

            Collections.sort(notificationList, new Comparator<JSONObject>() {
                @Override
                public int compare(JSONObject o1, JSONObject o2) {
                    try {
                        long timestamp1 = o1.optLong("timestamp", 0);
                        long timestamp2 = o2.optLong("timestamp", 0);
                        return Long.compare(timestamp1, timestamp2);
                    } catch (Exception e) {
                        return 0;
                    }
                }
            });

            // 获取第一条通知（必须存在）
            JSONObject earliestNotification = new JSONObject(notificationList.get(0).toString());

            // 如果只有一条通知，直接返回，不需要修改时间戳
            if (notificationList.size() == 1) {
                // A single entry has nothing to rotate with, so storage is not rewritten.
                return earliestNotification;
            }

            // 存储所有原始时间戳
            long[] originalTimestamps = new long[notificationList.size()];
            for (int i = 0; i < notificationList.size(); i++) {
                originalTimestamps[i] = notificationList.get(i).optLong("timestamp", 0);
            }

            // 更新时间戳：每条数据取下条数据的时间戳，最后一条取第一条原始时间戳
            for (int i = 0; i < notificationList.size(); i++) {
                if (i == notificationList.size() - 1) {
                    // 最后一条数据使用第一条数据的原始时间戳
                    notificationList.get(i).put("timestamp", originalTimestamps[0]);
                } else {
                    // 其他数据使用下一条数据的时间戳
                    notificationList.get(i).put("timestamp", originalTimestamps[i + 1]);
                }
            }

            // 更新存储
            JSONArray updatedNotifications = new JSONArray();
            for (JSONObject notification : notificationList) {
                updatedNotifications.put(notification);
            }

            android.content.SharedPreferences.Editor editor = prefs.edit();
            editor.putString(NOTIFICATIONS_KEY, updatedNotifications.toString());
            editor.commit();

            return earliestNotification;

        } catch (JSONException e) {
            return null;
        }
    }

    /**
     * 清除所有FCM推送的通知
     * 清除所有系统通知和应用图标上的数字
     */
    public static void clearAllFCMNotifications(Context context) {
        // cancelAll removes every notification this app has posted, including but not limited to
        // those shown here.
        try {
            // 清除所有系统通知
            android.app.NotificationManager notificationManager = (android.app.NotificationManager)
                context.getSystemService(Context.NOTIFICATION_SERVICE);
            if (notificationManager != null) {
                notificationManager.cancelAll();
            }

            // 清除应用图标上的数字
            android.content.Intent badgeIntent = new android.content.Intent("android.intent.action.BADGE_COUNT_UPDATE");
            badgeIntent.putExtra("badge_count", 0);
            badgeIntent.putExtra("badge_count_package_name", context.getPackageName());
            // An empty class name is sent when no launcher activity resolves.
            badgeIntent.putExtra("badge_count_class_name", getLauncherClassName(context));
            context.sendBroadcast(badgeIntent);

        } catch (Exception e) {
            // Execution failure handling: ignored
        }
    }

    /**
     * 获取应用的启动Activity类名（标准方法）
     */
    private static String getLauncherClassName(Context context) {
        // Queries this package's MAIN/LAUNCHER activities and returns the class name of the first
        // match; returns an empty string when there is none or the query throws.
        try {
            android.content.pm.PackageManager packageManager = context.getPackageManager();
            android.content.Intent intent = new android.content.Intent(android.content.Intent.ACTION_MAIN);
            intent.addCategory(android.content.Intent.CATEGORY_LAUNCHER);
            intent.setPackage(context.getPackageName());

            java.util.List<android.content.pm.ResolveInfo> resolveInfos = packageManager.queryIntentActivities(intent, 0);
            if (resolveInfos != null && resolveInfos.size() > 0) {
                android.content.pm.ResolveInfo resolveInfo = resolveInfos.get(0);
                return resolveInfo.activityInfo.name;
            }
        } catch (Exception e) {
            android.util.Log.w("NotificationStore", "获取启动Activity类名失败: " + e.getMessage());
        }
        return "";
    }

    /**
     * 判断当前时间是否在目标时间列表的范围内（目标整点前1分钟到后29分钟）
     * @param targetTimes 目标时间列表（小时），如 [9, 15, 21]
     * @return 如果当前时间在任一目标时间的范围内，返回true；否则返回false
     */
    public static boolean isCurrentTimeInTargetRange(int[] targetTimes) {
        // Each target hour h gives a window from minute h·60−1 to h·60+29 of the local day, both
        // ends inclusive. For h = 9 that is 08:59 through 09:29.
        try {
            // 获取当前时间
            Calendar currentTime = Calendar.getInstance();
            int currentHour = currentTime.get(Calendar.HOUR_OF_DAY);
            int currentMinute = currentTime.get(Calendar.MINUTE);

            // 将当前时间转换为总分钟数
            int currentTotalMinutes = currentHour * 60 + currentMinute;

            // 检查当前时间是否在任一目标时间的范围内
            for (int targetHour : targetTimes) {
                int targetTotalMinutes = targetHour * 60; // 目标时间精确到分钟（xx:00）

                // 计算目标时间的前1分钟和后29分钟
                int startTime = targetTotalMinutes - 1; // 前1分钟
                int endTime = targetTotalMinutes + 29;   // 后29分钟

                // 处理跨天情况（如23:59到00:29）
                if (startTime < 0) {
                    // 如果开始时间小于0，说明跨天了，需要处理
                    startTime = 24 * 60 + startTime;
                    // For h = 0 the start wraps to minute 1439, so 23:59 or any time from 00:00 to
                    // 00:29 matches.
                    if (currentTotalMinutes >= startTime || currentTotalMinutes <= endTime) {
                        return true;
                    }
                } else if (endTime >= 24 * 60) {
                    // 如果结束时间大于等于24小时，说明跨天了
                    endTime = endTime - 24 * 60;
                    // Reached only for hours of 24 or more; h = 24 gives 1439 to 1469, whose end
                    // wraps to 29, the same window as h = 0.
                    if (currentTotalMinutes >= startTime || currentTotalMinutes <= endTime) {
                        return true;
                    }
                } else {
                    // 正常情况，在同一天内
                    if (currentTotalMinutes >= startTime && currentTotalMinutes <= endTime) {
                        return true;
                    }
                }
            }

            // An empty hour array returns false.
            return false;

        } catch (Exception e) {
            return false;
        }
    }

    /**
     * 判断当前时间是否在推送时间范围内（支持字符串格式）
     * @param timeRange 时间范围字符串，格式如 "9|15|21"
     * @return 如果当前时间在任一目标时间的范围内，返回true；否则返回false
     */
    public static boolean isCurrentTimeInPushRange(String timeRange) {
        // Splits on a literal | and trims each part, so "9 | 15" works; a trailing | is dropped by
        // split and is harmless, but an empty middle part as in "9||15", a non-integer, or a null
        // string makes the method return false.
        try {
            // 解析时间范围字符串为数组
            String[] timeParts = timeRange.split("\\|");
            int[] targetTimes = new int[timeParts.length];

            for (int i = 0; i < timeParts.length; i++) {
                targetTimes[i] = Integer.parseInt(timeParts[i].trim());
            }

            // 使用原有的方法进行判断
            return isCurrentTimeInTargetRange(targetTimes);

        } catch (Exception e) {
            return false;
        }
    }

    /**
     * 根据level等级删除通知
     * @param level 要删除的通知等级
     * @param context 上下文
     * @return 是否删除成功
     */
    public static boolean removeNotificationByLevel(int level, Context context) {
        // Removes only the first entry with that level from the general list, then re-spaces the
        // rest through resetNearbyTimestamps; returns false when nothing matched or the stored
        // JSON fails to parse.
        try {
            // 获取当前存储的通知数据
            android.content.SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
            String existingJson = prefs.getString(NOTIFICATIONS_KEY, "[]");
            JSONArray notifications = new JSONArray(existingJson);

            // 查找并删除指定level的通知
            boolean removed = false;
            for (int i = 0; i < notifications.length(); i++) {
                JSONObject notification = notifications.getJSONObject(i);
                if (notification.has("level") && notification.getInt("level") == level) {
                    // 使用安全的方法删除JSONArray元素
                    notifications = removeJSONArrayElement(notifications, i);
                    removed = true;
                    break;
                }
            }

            if (!removed) {
                return false;
            }

            // 保存更新后的数据
            android.content.SharedPreferences.Editor editor = prefs.edit();
            editor.putString(NOTIFICATIONS_KEY, notifications.toString());
            // apply updates the in-memory map at once, so the reset below reads the shortened
            // list.
            editor.apply();

            // 删除后重置附近的时间戳
            resetNearbyTimestamps(context);

            return true;

        } catch (JSONException e) {
            return false;
        }
    }

    /**
     * 安全地从JSONArray中删除指定索引的元素
     * @param array 原始JSONArray
     * @param index 要删除的索引
     * @return 删除元素后的新JSONArray
     */
    private static JSONArray removeJSONArrayElement(JSONArray array, int index) throws JSONException {
        // Copies every element except the one at index into a new array; an out-of-range index
        // returns an unchanged copy.
        JSONArray newArray = new JSONArray();
        for (int i = 0; i < array.length(); i++) {
            if (i != index) {
                newArray.put(array.get(i));
            }
        }
        return newArray;
    }

    /**
     * 判断App是否在前台运行
     * @param context 上下文
     * @return 如果App在前台返回true，否则返回false
     */
    private static boolean isAppInForeground(Context context) {
        ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        String packageName = context.getPackageName();

        if (activityManager == null) {
            return false;
        }

        // 查找当前应用的进程
        for (ActivityManager.RunningAppProcessInfo processInfo : activityManager.getRunningAppProcesses()) {
            // Matches only the process named exactly after the package, so a secondary process
            // with a suffixed name never matches.
            if (processInfo.processName.equals(packageName)) {
                // 进程状态为 IMPORTANCE_FOREGROUND 表示在前台
                return processInfo.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND;
            }
        }

        // With no matching process in the list, the app counts as background.
        return false;
    }

    @Override
    public void onNewToken(String token) {
        super.onNewToken(token);
        // Persisted so sendPush can include the token later; the service instance itself keeps
        // nothing.
        saveFCMToken(token, getApplicationContext());
    }

    /**
     * Reads from the separate FCMPrefs file; returns an empty string until a token has been saved.
     */
    private static String getFCMToken(Context context) {
        return context.getSharedPreferences("FCMPrefs", Context.MODE_PRIVATE)
                .getString("fcm_token", "");
    }

    public static void saveFCMToken(String token, Context context) {
        android.content.SharedPreferences prefs = context.getSharedPreferences("FCMPrefs", Context.MODE_PRIVATE);
        android.content.SharedPreferences.Editor editor = prefs.edit();
        editor.putString("fcm_token", token);
        editor.apply();
    }

    /**
     * 存储按时间段触发的通知数据（相同msg_id则替换）
     */
    public static void storeTimeRangeNotificationData(String title, String message, int level, int msgId, String imageUrl, long startTimestamp, long endTimestamp, Context context) {
        // Entries are matched by msg_id; a replacement carries no lastTriggerTime, so the replaced
        // entry can be picked again at once, subject only to the global interval gate. Storing
        // here does not touch the day-range trigger time.
        try {
            JSONObject newNotification = new JSONObject();
            newNotification.put("title", title);
            newNotification.put("message", message);
            newNotification.put("level", level);
            newNotification.put("msg_id", msgId);
            newNotification.put("image_url", imageUrl);
            newNotification.put("startTime", startTimestamp);
            newNotification.put("endTime", endTimestamp);

            android.content.SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
            String existingJson = prefs.getString(TIME_RANGE_NOTIFICATIONS_KEY, "[]");
            JSONArray notifications = new JSONArray(existingJson);

            // 检查是否存在相同msg_id的通知，如果存在则替换
            boolean foundSameMsgId = false;
            for (int i = 0; i < notifications.length(); i++) {
                JSONObject existingNotification = notifications.getJSONObject(i);
                // optInt returns 0 for a missing msg_id, so a msgId of 0 also matches such
                // entries.
                if (existingNotification.optInt("msg_id") == msgId) {
                    notifications.put(i, newNotification);
                    foundSameMsgId = true;
                    break;
                }
            }

            // 如果没有找到相同msg_id的通知，则添加新通知
            if (!foundSameMsgId) {
                notifications.put(newNotification);
            }

            android.content.SharedPreferences.Editor editor = prefs.edit();
            editor.putString(TIME_RANGE_NOTIFICATIONS_KEY, notifications.toString());
            editor.apply();

        } catch (JSONException e) {
            // Storage failure handling: ignored
        }
    }

    /**
     * 获取所有存储的按时间段触发的通知数据
     */
    public static String getStoredTimeRangeNotifications(Context context) {
        // Raw JSON text of the time-range list, or [] when nothing is stored.
        android.content.SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        return prefs.getString(TIME_RANGE_NOTIFICATIONS_KEY, "[]");
    }

    /**
     * 清除所有存储的按时间段触发的通知数据
     */
    public static void clearStoredTimeRangeNotifications(Context context) {
        // Removes only the time-range list; the global last-success time stays.
        android.content.SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        android.content.SharedPreferences.Editor editor = prefs.edit();
        editor.remove(TIME_RANGE_NOTIFICATIONS_KEY);
        editor.apply();
    }

    /**
     * 获取按时间段触发的通知（按顺序轮询，获取后将该条数据移动到最后）
     * 条件：
     * 1. 当前时间在开始时间和结束时间之间
     * 2. 距该条数据的lastTriggerTime至少24小时减12分钟
     */
    public static JSONObject getTimeRangeNotificationAndRemove(Context context) {
        // Despite the name, the entry is kept: the first entry in stored order whose [startTime,
        // endTime] contains now and whose lastTriggerTime is at least 23 h 48 min old gets
        // lastTriggerTime = now and is moved to the end of the list. A global gate runs first: if
        // fewer than c minutes have passed since the last success time, nothing is chosen.
        try {
            // 检查时间间隔限制
            long lastSuccessTime = getLastSuccessTime(context);
            long currentTime = System.currentTimeMillis();
            long timeSinceLastSuccess = currentTime - lastSuccessTime;

            // 如果时间间隔小于配置值，则返回null，不发送推送
            long minInterval = getConfigValue(context) * 60000L; // 转换为毫秒
            // With c = 60 and the last success at 10:00, every call before 11:00 returns null.
            if (timeSinceLastSuccess < minInterval) {
                return null;
            }

            android.content.SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
            String existingJson = prefs.getString(TIME_RANGE_NOTIFICATIONS_KEY, "[]");
            JSONArray notifications = new JSONArray(existingJson);

            if (notifications.length() == 0) {
                return null;
            }

            // 查找满足条件的通知
            JSONObject validNotification = null;
            int validIndex = -1;

            for (int i = 0; i < notifications.length(); i++) {
                JSONObject notification = notifications.getJSONObject(i);

                // Missing startTime and endTime read as 0, so an entry without them never contains
                // the current time.
                long startTime = notification.optLong("startTime", 0);
                long endTime = notification.optLong("endTime", 0);
                long lastTriggerTime = notification.optLong("lastTriggerTime", 0);

                // 检查条件：
                // 1. 当前时间在开始时间和结束时间之间
                // 2. 距lastTriggerTime至少24小时减12分钟
                boolean inTimeRange = currentTime >= startTime && currentTime <= endTime;
                boolean notTriggeredRecently = currentTime - lastTriggerTime >= 24 * 60 * 60 * 1000L - 12*60*1000L; // 24小时 - 12分钟

                if (inTimeRange && notTriggeredRecently) {
                    validNotification = notification;
                    validIndex = i;
                    break;
                }
            }

            if (validNotification != null && validIndex != -1) {
                // 更新lastTriggerTime为当前时间
                validNotification.put("lastTriggerTime", currentTime);
                // The copy taken after setting lastTriggerTime carries it; %d substitution applies
                // only to this copy, so the stored title and message keep their placeholder.
                JSONObject result = new JSONObject(validNotification.toString());

                // 处理title和message中的天数替换
                long endTime = result.optLong("endTime", 0);
                if (endTime > 0) {
                    // 计算距离结束时间的天数（向上取整）
                    long timeDifference = endTime - currentTime;
                    if (timeDifference > 0) {
                        // Days round up: 1.2 days left gives 2, exactly 24 hours gives 1; when now
                        // equals endTime the difference is 0 and %d is left as it is.
                        int daysRemaining = (int) Math.ceil((double) timeDifference / (24 * 60 * 60 * 1000L));

                        // 替换title中的%d
                        String title = result.optString("title", "");
                        if (title.contains("%d")) {
                            // String.replace substitutes every occurrence of %d, not just the
                            // first.
                            title = title.replace("%d", String.valueOf(daysRemaining));
                            result.put("title", title);
                        }

                        // 替换message中的%d
                        String message = result.optString("message", "");
                        if (message.contains("%d")) {
                            message = message.replace("%d", String.valueOf(daysRemaining));
                            result.put("message", message);
                        }
                    }
                }

                // 将该条数据移动到最后
                JSONArray updatedNotifications = removeJSONArrayElement(notifications, validIndex);
                // validNotification is the object from the parsed array, so the stored copy
                // carries the new lastTriggerTime.
                updatedNotifications.put(validNotification); // 将更新后的数据放到最后

                // 更新存储
                android.content.SharedPreferences.Editor editor = prefs.edit();
                editor.putString(TIME_RANGE_NOTIFICATIONS_KEY, updatedNotifications.toString());
                editor.apply();
                // Picking a time-range entry also counts as a success, which restarts the c-minute
                // gate for the next pick.
                recordLastSuccessTime(context);
                return result;
            }

            return null;

        } catch (JSONException e) {
            return null;
        }
    }

    /**
     * 存储按天数触发的通知数据（按dayStart正序排列）
     */
    public static void storeDayRangeNotificationData(String title, String message, int level, int msgId, String imageUrl, int dayStart, Context context) {
        // Always appends, with no duplicate check by msg_id or level, then re-sorts the whole list
        // by dayStart ascending; the stable sort keeps earlier insertions ahead among equal
        // dayStart values. Storing also restarts the day counter and the six-hour gate through
        // recordDayRangeTriggerTime.
        try {
            // 记录按天数触发的时间
            recordDayRangeTriggerTime(context);

            JSONObject newNotification = new JSONObject();
            newNotification.put("title", title);
            newNotification.put("message", message);
            newNotification.put("level", level);
            newNotification.put("msg_id", msgId);
            newNotification.put("image_url", imageUrl);
            newNotification.put("dayStart", dayStart);
            newNotification.put("created_time", System.currentTimeMillis());

            android.content.SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
            String existingJson = prefs.getString(DAY_RANGE_NOTIFICATIONS_KEY, "[]");
            JSONArray notifications = new JSONArray(existingJson);

            notifications.put(newNotification);

            // 按dayStart正序排列
            java.util.List<JSONObject> notificationList = new ArrayList<>();
            for (int i = 0; i < notifications.length(); i++) {
                notificationList.add(notifications.getJSONObject(i));
            }

            Collections.sort(notificationList, new Comparator<JSONObject>() {
                @Override
                public int compare(JSONObject o1, JSONObject o2) {
                    try {
                        int dayStart1 = o1.optInt("dayStart", 0);
                        int dayStart2 = o2.optInt("dayStart", 0);

                        // 正序排列：dayStart小的在前面，dayStart大的在后面
                        return Integer.compare(dayStart1, dayStart2);

                    } catch (Exception e) {
                        return 0;
                    }
                }
            });

            // 重新构建JSONArray
            JSONArray sortedNotifications = new JSONArray();
            for (JSONObject notification : notificationList) {
                sortedNotifications.put(notification);
            }

            android.content.SharedPreferences.Editor editor = prefs.edit();
            editor.putString(DAY_RANGE_NOTIFICATIONS_KEY, sortedNotifications.toString());
            editor.apply();

        } catch (JSONException e) {
            // Storage failure handling: ignored
        }
    }

    /**
     * 获取所有存储的按天数触发的通知数据
     */
    public static String getStoredDayRangeNotifications(Context context) {
        // Raw JSON text of the day-range list, or [] when nothing is stored.
        android.content.SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        return prefs.getString(DAY_RANGE_NOTIFICATIONS_KEY, "[]");
    }

    /**
     * 清除所有存储的按天数触发的通知数据
     */
    public static void clearStoredDayRangeNotifications(Context context) {
        // Removes only the day-range list; the recorded trigger time stays, so the day count
        // continues.
        android.content.SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        android.content.SharedPreferences.Editor editor = prefs.edit();
        editor.remove(DAY_RANGE_NOTIFICATIONS_KEY);
        editor.apply();
    }

    /**
     * 记录按天数触发的时间
     * 调用时机：storeNotificationData和storeDayRangeNotificationData方法运行时调用
     */
    private static void recordDayRangeTriggerTime(Context context) {
        try {
            // Overwrites any earlier value, so every store restarts the count from now.
            long currentTime = System.currentTimeMillis();
            android.content.SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
            android.content.SharedPreferences.Editor editor = prefs.edit();
            editor.putLong(LAST_DAY_RANGE_TRIGGER_TIME_KEY, currentTime);
            editor.apply();
        } catch (Exception e) {
            // Storage failure handling: ignored
        }
    }

    /**
     * 自然天数差计算
     * @return 自然天数差（今天=0，明天=1，后天=2等）
     */
    public static int getDaysSinceLastDayRangeTrigger(Context context) {
        // Counts calendar-day boundaries in the device's time zone, not 24-hour periods: stored at
        // 23:50 and read at 00:10 the next day gives 1. Returns -1 when nothing was ever stored or
        // on error.
        try {
            android.content.SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
            long lastTriggerTime = prefs.getLong(LAST_DAY_RANGE_TRIGGER_TIME_KEY, 0);

            if (lastTriggerTime == 0) {
                // 如果从未记录过，返回-1
                return -1;
            }

            long currentTime = System.currentTimeMillis();
            Calendar currentCal = Calendar.getInstance();
            currentCal.setTimeInMillis(currentTime);
            Calendar lastTriggerCal = Calendar.getInstance();
            lastTriggerCal.setTimeInMillis(lastTriggerTime);

            // 计算自然天数差
            int naturalDays = calculateNaturalDaysDifference(lastTriggerCal, currentCal);

            return naturalDays;
        } catch (Exception e) {
            return -1;
        }
    }

    /**
     * 计算自然天数差
     * @param startCal 开始日期
     * @param endCal 结束日期
     * @return 自然天数差
     */
    private static int calculateNaturalDaysDifference(Calendar startCal, Calendar endCal) {
        // 将时间设置为当天的开始时间（00:00:00）
        Calendar startOfDay = Calendar.getInstance();
        // Truncates to local midnight; the six-argument set does not touch milliseconds, so they
        // are cleared on the next line to keep the difference an exact multiple of a day.
        startOfDay.set(startCal.get(Calendar.YEAR), startCal.get(Calendar.MONTH), startCal.get(Calendar.DAY_OF_MONTH), 0, 0, 0);
        startOfDay.set(Calendar.MILLISECOND, 0);

        Calendar endOfDay = Calendar.getInstance();
        endOfDay.set(endCal.get(Calendar.YEAR), endCal.get(Calendar.MONTH), endCal.get(Calendar.DAY_OF_MONTH), 0, 0, 0);
        endOfDay.set(Calendar.MILLISECOND, 0);

        // 计算自然天数差
        long diffInMillis = endOfDay.getTimeInMillis() - startOfDay.getTimeInMillis();
        // Rounding rather than truncating absorbs a daylight-saving shift, so a 23- or 25-hour
        // span between midnights still counts as one day.
        return (int) Math.round(diffInMillis / (24.0 * 60 * 60 * 1000));
    }

    /**
     * 根据自然天数差获取按天数触发的通知并从存储中删除
     * 条件：
     * 1. 距上次按天数触发的时间至少6小时
     * 2. 列表按dayStart正序排列，取第一个dayStart小于等于daysSinceLastTrigger的通知
     */
    public static JSONObject getDayRangeNotificationAndRemove(int daysSinceLastTrigger, Context context) {
        // Picks the first entry in stored order whose dayStart is no greater than the day count,
        // removes it for good, then re-spaces the general list. Because the list is ascending, the
        // first match is the smallest dayStart: with entries at 0, 2 and 5 and a count of 3, the
        // dayStart 0 entry goes first, then 2 on a later call.
        try {
            android.content.SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);

            // 检查推送条件：上次按天数触发后要间隔6小时才继续发送
            long lastTriggerTime = prefs.getLong(LAST_DAY_RANGE_TRIGGER_TIME_KEY, 0);
            long currentTime = System.currentTimeMillis();

            // Nothing was ever stored, so there is no day-range entry to pick.
            if (lastTriggerTime == 0) {
                return null;
            }

            // 6·60·60·1000 = 21,600,000 fits in an int, so the int arithmetic here is exact.
            long sixHoursInMillis = 6 * 60 * 60 * 1000;
            if (currentTime - lastTriggerTime < sixHoursInMillis) {
                return null;
            }

            String existingJson = prefs.getString(DAY_RANGE_NOTIFICATIONS_KEY, "[]");
            JSONArray notifications = new JSONArray(existingJson);

            if (notifications.length() == 0) {
                return null;
            }

            JSONObject selectedNotification = null;
            int selectedIndex = -1;

            // 数组已经按dayStart正序排列。直接找到第一个不大于daysSinceLastTrigger的值即可
            for (int i = 0; i < notifications.length(); i++) {
                JSONObject notification = notifications.getJSONObject(i);
                int dayStart = notification.optInt("dayStart", 0);

                if (daysSinceLastTrigger >= dayStart) {
                    selectedNotification = new JSONObject(notification.toString());
                    selectedIndex = i;
                    break;
                }
            }

            if (selectedIndex == -1) {
                return null;
            }

            // 删除选中的数据
            JSONArray updatedNotifications = removeJSONArrayElement(notifications, selectedIndex);

            android.content.SharedPreferences.Editor editor = prefs.edit();
            editor.putString(DAY_RANGE_NOTIFICATIONS_KEY, updatedNotifications.toString());
            // Committed synchronously before the general list is re-spaced.
            editor.commit();

            // 删除通知后，重置普通通知的附近时间戳
            resetNormalNearbyTimestamps(context);

            return selectedNotification;

        } catch (JSONException e) {
            return null;
        }
    }

    /**
     * 重置普通通知的附近时间戳
     * 当从getDayRangeNotificationAndRemove获取到数据并删除时，需要重置普通通知的时间戳
     */
    public static void resetNormalNearbyTimestamps(Context context) {
        // Uses the same spacing as the Delay method without moving any entry: sorted by timestamp,
        // index i gets now + (floor(0.85·c) + c·i) minutes. With c = 60, the earliest entry
        // becomes due in 51 minutes and the next in 111.
        try {
            long currentTimestamp = System.currentTimeMillis();

            android.content.SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
            String existingJson = prefs.getString(NOTIFICATIONS_KEY, "[]");
            JSONArray notifications = new JSONArray(existingJson);

            if (notifications.length() == 0) {
                return;
            }

            // 按时间戳排序
            java.util.List<JSONObject> notificationList = new ArrayList<>();
            for (int i = 0; i < notifications.length(); i++) {
                notificationList.add(notifications.getJSONObject(i));
            }

            Collections.sort(notificationList, new Comparator<JSONObject>() {
                @Override
                public int compare(JSONObject o1, JSONObject o2) {
                    try {
                        long timestamp1 = o1.optLong("timestamp", 0);
                        long timestamp2 = o2.optLong("timestamp", 0);
                        return Long.compare(timestamp1, timestamp2);
                    } catch (Exception e) {
                        return 0;
                    }
                }
            });

            // 将所有通知的时间戳设置为当前时间向后顺延
            for (int i = 0; i < notificationList.size(); i++) {
                JSONObject notification = notificationList.get(i);

                // 计算新时间戳：当前时间 + (当前index+0.85)*配置值分钟
                long delayMillis = ((long)(getConfigValue(context) * 0.85) + getConfigValue(context) * i) * 60000L;
                long newTimestamp = currentTimestamp + delayMillis;

                // 更新时间戳
                notification.put("timestamp", newTimestamp);
            }

            // 保存更新后的数据
            JSONArray updatedNotifications = new JSONArray();
            for (JSONObject notification : notificationList) {
                updatedNotifications.put(notification);
            }

            android.content.SharedPreferences.Editor editor = prefs.edit();
            editor.putString(NOTIFICATIONS_KEY, updatedNotifications.toString());
            editor.commit();

        } catch (JSONException e) {
            // Failure handling: ignored
        }
    }

    /**
     * 根据msgId删除通知
     * @param msgId 要删除的通知消息ID
     * @param context 上下文
     */
    public static void removeNotificationByMsgId(int msgId, Context context) {
        // Removes matching entries from all three lists independently; unlike the removal by
        // level, it does not re-space the remaining timestamps.
        try {
            android.content.SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);

            // 从时间段触发通知列表中删除
            removeMsgIdFromList(prefs, TIME_RANGE_NOTIFICATIONS_KEY, msgId);

            // 从按天数触发通知列表中删除
            removeMsgIdFromList(prefs, DAY_RANGE_NOTIFICATIONS_KEY, msgId);

            // 从普通通知列表中删除
            removeMsgIdFromList(prefs, NOTIFICATIONS_KEY, msgId);

        } catch (Exception e) {
            // Failure handling: ignored
        }
    }

    /**
     * 从指定列表中删除匹配msgId的所有通知
     * @param prefs SharedPreferences对象
     * @param key 存储key
     * @param msgId 要删除的msgId
     */
    private static void removeMsgIdFromList(android.content.SharedPreferences prefs, String key, int msgId) {
        // Removes every match rather than only the first, rebuilding the array after each removal.
        try {
            String existingJson = prefs.getString(key, "[]");
            JSONArray notifications = new JSONArray(existingJson);

            boolean removed = false;
            // 从后往前遍历，避免删除元素后索引变化的问题
            for (int i = notifications.length() - 1; i >= 0; i--) {
                JSONObject notification = notifications.getJSONObject(i);
                // optInt gives 0 for a missing or non-numeric msg_id, so a msgId of 0 also removes
                // such entries.
                if (notification.optInt("msg_id") == msgId) {
                    notifications = removeJSONArrayElement(notifications, i);
                    removed = true;
                }
            }

            // Storage is rewritten only when something was actually removed.
            if (removed) {
                android.content.SharedPreferences.Editor editor = prefs.edit();
                editor.putString(key, notifications.toString());
                editor.apply();
            }
        } catch (Exception e) {
            // Failure handling: ignored
        }
    }

    /**
     * 重置时间段触发通知的lastTriggerTime为0
     * 允许时间段触发的通知立即被触发
     */
    public static void resetTimeRangeNotificationCooldown(Context context) {
        // Clears per-entry cooldowns only; the global c-minute gate measured from the last success
        // time still applies.
        try {
            android.content.SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
            String existingJson = prefs.getString(TIME_RANGE_NOTIFICATIONS_KEY, "[]");
            JSONArray notifications = new JSONArray(existingJson);

            // 重置所有时间段触发通知的lastTriggerTime为0
            for (int i = 0; i < notifications.length(); i++) {
                JSONObject notification = notifications.getJSONObject(i);
                // Entries that were never picked have no lastTriggerTime key and are left as they
                // are.
                if (notification.has("lastTriggerTime")) {
                    notification.put("lastTriggerTime", 0);
                }
            }

            // 保存更新后的数据
            android.content.SharedPreferences.Editor editor = prefs.edit();
            editor.putString(TIME_RANGE_NOTIFICATIONS_KEY, notifications.toString());
            editor.apply();

        } catch (Exception e) {
            // Failure handling: ignored
        }
    }

    /**
     * 设置自定义配置值
     * @param context 上下文
     * @param value 配置值（分钟）
     */
    public static void setConfigValue(Context context, int value) {
        // Takes effect on the next read; existing timestamps stay until a store, removal or pick
        // re-spaces them. Zero or negative values are stored as given; with 0 the Delay and
        // general re-spacing both place every entry at now, and the time-range gate always passes.
        try {
            android.content.SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
            android.content.SharedPreferences.Editor editor = prefs.edit();
            editor.putInt(CUSTOM_CONFIG_KEY, value);
            editor.apply();
        } catch (Exception e) {
            android.util.Log.e("NotificationStore", "设置配置值时出错", e);
        }
    }

    /**
     * 获取自定义配置值
     * @param context 上下文
     * @return 配置值（分钟），默认为60分钟
     */
    public static int getConfigValue(Context context) {
        // Called on every pass of the re-spacing loops; the default of 60 applies both when the
        // key is unset and when the read throws.
        try {
            android.content.SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
            return prefs.getInt(CUSTOM_CONFIG_KEY, 60); // 默认60分钟
        } catch (Exception e) {
            android.util.Log.e("NotificationStore", "获取配置值时出错", e);
            return 60; // 出错时返回默认值
        }
    }
}
