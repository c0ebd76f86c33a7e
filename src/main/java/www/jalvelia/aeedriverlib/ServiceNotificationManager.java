/*
 * Builds and posts notifications on one shared high-importance channel, keeping the
 * NotificationManager and channel in static fields that checkNotifyManager creates lazily.
 * createNotification returns a notification for the caller to use, notify posts one itself, and
 * removeNotification tears the channel down for the next call to rebuild. Below Android 8.0 (API
 * 26), every method either does nothing or returns null.
 */
package www.jalvelia.aeedriverlib;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;

import androidx.annotation.RequiresApi;
import androidx.core.app.NotificationCompat;

public class ServiceNotificationManager {
    static final String ChannelID = "AEEDriverChannel";
    public final static int NOTIFICATION_FOREGROUND_ID = 1;
    public final static int NOTIFICATION_NOTIFY_ID = 2;
    public static NotificationManager mNotificationManager;
    private static NotificationChannel mChannel;

    /**
     * The manager comes from the first context passed in and is reused after that. The channel,
     * whose ID and name are both ChannelID, is created once and recreated only after
     * removeNotification clears it.
     */
    static void checkNotifyManager(Context context) {
        if (android.os.Build.VERSION.SDK_INT < Build.VERSION_CODES.O)
            return;
        if (mNotificationManager == null) {
            mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        }
        if (mChannel == null) {
            mChannel = new NotificationChannel(ChannelID, ChannelID, NotificationManager.IMPORTANCE_HIGH);
            mNotificationManager.createNotificationChannel(mChannel);
        }
    }

    @RequiresApi(api = Build.VERSION_CODES.O)
    public static Notification createNotification(Context context, String text) {
        if (android.os.Build.VERSION.SDK_INT < Build.VERSION_CODES.O)
            return null;
        checkNotifyManager(context);
        // If the app's notifications are turned off, null is returned, so callers must handle
        // null.
        if (!mNotificationManager.areNotificationsEnabled()) {
            //没有通知权限
            return null;
        }

        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, ChannelID)
                .setSmallIcon(R.drawable.ic_outline_notifications_24)
                .setContentTitle(text);
        // Text longer than 16 characters gets an expanded style. For a 20-character text, the
        // summary is its first 16 characters plus "...", and the full text shows when expanded.
        // text must not be null.
        if (text.length() > 16) {
            NotificationCompat.BigTextStyle bigTextStyle = new NotificationCompat.BigTextStyle();
            bigTextStyle.setBigContentTitle("Notify")
                    // 注意我这里把显示的文字截取一下，直接使用会产生文字显示不全的情况
                    .setSummaryText(text.substring(0, 16) + "...")
                    .bigText(text);
            builder.setStyle(bigTextStyle);
        }

        return builder.build();
    }

    /**
     * Cancels only the foreground ID and deletes the channel, so the next notification call
     * depends on checkNotifyManager to recreate it.
     */
    public static void removeNotification() {
        if (mNotificationManager == null)
            return;
        if (android.os.Build.VERSION.SDK_INT < Build.VERSION_CODES.O)
            return;
        mNotificationManager.cancel(NOTIFICATION_FOREGROUND_ID);
        mNotificationManager.deleteNotificationChannel(ChannelID);
        mChannel = null;
    }

    @RequiresApi(api = Build.VERSION_CODES.O)
    public static void notify(Context context, String text) {
        if (android.os.Build.VERSION.SDK_INT < Build.VERSION_CODES.O)
            return;
        checkNotifyManager(context);
        if (!mNotificationManager.areNotificationsEnabled()) {
            //没有通知权限
            return;
        }
        // Unlike createNotification, this notification is dismissed when the user taps it.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, ChannelID)
                .setSmallIcon(R.drawable.ic_outline_notifications_24)
                .setContentTitle(text)
                .setAutoCancel(true);
        if (text.length() > 16) {
            NotificationCompat.BigTextStyle bigTextStyle = new NotificationCompat.BigTextStyle();
            bigTextStyle.setBigContentTitle("Notify")
                    // 注意我这里把显示的文字截取一下，直接使用会产生文字显示不全的情况
                    .setSummaryText(text.substring(0, 16) + "...")
                    .bigText(text);
            builder.setStyle(bigTextStyle);
        }

        // The ID is fixed, so each call replaces the previous notification instead of adding
        // another.
        mNotificationManager.notify(NOTIFICATION_NOTIFY_ID, builder.build());
    }
}
