/*
 * When a broadcast arrives, a Notification carried in the intent is posted under an integer id
 * also read from the intent. The notification channel is created on every call, before the
 * notification is posted. The two public fields hold the extra keys; onReceive uses the same
 * literal strings.
 */
package com.lanvivo.Algemator.Alarm;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class NotificationPublisher extends BroadcastReceiver {

    public static String notificationIdExtra = "notification-id";
    public static String notificationExtra = "notification";

    @Override
    public void onReceive(Context context, Intent intent) {
        NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification notification = intent.getParcelableExtra("notification");

        // Recreated on each broadcast; creating a channel whose id already exists does not add a
        // second one.
        NotificationChannel mChannel = new NotificationChannel("10001", "NOTIFICATION_CHANNEL_NAME", NotificationManager.IMPORTANCE_HIGH);

        mNotificationManager.createNotificationChannel(mChannel);
        // If the intent has no "notification-id" extra, the id falls back to 0, so such
        // notifications replace one another.
        mNotificationManager.notify(intent.getIntExtra("notification-id", 0), notification);
    }
}
