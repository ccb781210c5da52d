/*
 * Posts local notifications on the one channel that the constructor registers, with an optional
 * downloaded picture. sendNotificationWithImage picks a tag, builds a tap intent that opens the
 * app with the msg_id and source extras, and fetches the picture on the calling thread. It then
 * posts under that tag with id 0, so a later post with the same tag replaces the earlier one.
 */
package com.lorvelia.sdklite;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;

/**
 * 显示本地通知：标题、内容、应用图标，图片能取到时作为大图标和大图
 */
public class NotificationHelper {
    private static final String CHANNEL_ID = "push_notifications";
    // 普通通知列表的通知共用一个tag，新的替换旧的；其他通知以msg_id为tag并排显示
    private static final String NORMAL_TAG = "normal";
    /**
     * Used as both the connect and the read timeout, so one fetch can hold the caller ten seconds
     * to connect and up to ten more per stalled read.
     */
    private static final int TIMEOUT_MILLIS = 10000;
    private final NotificationManager notificationManager;

    public NotificationHelper(Context context) {
        notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // This must run before any notify call, because Android does not show notifications posted
        // to an unregistered channel. Registering an existing channel again keeps its importance.
        notificationManager.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
                context.getString(R.string.push_channel_name), NotificationManager.IMPORTANCE_DEFAULT));
    }

    /**
     * 显示通知，点击打开应用并带上msg_id和来源（unlock/active）
     * @param replaceNormal true时替换普通通知列表上次显示的通知
     */
    public void sendNotificationWithImage(String title, String message, String imageUrl, String msgId, String source, boolean replaceNormal, Context context) {
        // Example: replaceNormal true gives tag "normal" for every normal post, while false with
        // msgId "31" gives tag "31". msgId must be non-null when replaceNormal is false, because
        // tag.hashCode() is called below.
        String tag = replaceNormal ? NORMAL_TAG : msgId;
        Intent open = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        if (open == null) {
            open = new Intent().setPackage(context.getPackageName());
        }
        open.putExtra("msg_id", msgId);
        open.putExtra("is_unlock", source);
        // The request code comes from the tag, so each tag keeps its own PendingIntent.
        // FLAG_UPDATE_CURRENT lets a repost with the same tag carry its new extras.
        PendingIntent tap = PendingIntent.getActivity(context, tag.hashCode(), open,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        Notification.Builder builder = new Notification.Builder(context, CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_notification)
                .setContentTitle(title)
                .setContentText(message)
                .setContentIntent(tap)
                .setAutoCancel(true);
        Bitmap picture = fetchPicture(imageUrl);
        if (picture != null) {
            builder.setLargeIcon(picture).setStyle(new Notification.BigPictureStyle().bigPicture(picture));
        }
        // Android keys a notification by tag and id, and the id is always 0, so the tag alone
        // decides replacement.
        notificationManager.notify(tag, 0, builder.build());
    }

    /**
     * 在调用线程上取图片；地址为空、无法访问或不是图片时返回null，通知只显示文字
     */
    private static Bitmap fetchPicture(String imageUrl) {
        if (imageUrl == null || imageUrl.isEmpty()) {
            return null;
        }
        try {
            URLConnection connection = new URL(imageUrl).openConnection();
            connection.setConnectTimeout(TIMEOUT_MILLIS);
            connection.setReadTimeout(TIMEOUT_MILLIS);
            try (InputStream in = connection.getInputStream()) {
                // decodeStream returns null when the bytes are not an image, and the notification
                // then stays text-only.
                return BitmapFactory.decodeStream(in);
            }
        } catch (Exception e) {
            // Any failure, such as a malformed address, a timeout or an I/O error, falls back to
            // text only.
            return null;
        }
    }
}
