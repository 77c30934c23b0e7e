/*
 * Base for the daily reminder receivers. Each subclass passes its notification id and message
 * string, and each broadcast posts one notification with that text that opens HomeActivity when
 * tapped.
 */
package com.quaranor.screen.recording.firebase;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;

import com.quaranor.screen.recording.HomeActivity;
import com.quaranor.screen.recording.R;

/**
 * A daily reminder: posts one notification with the given text that opens HomeActivity.
 */
public abstract class ReminderReceiver extends BroadcastReceiver {

    private static final String CHANNEL_ID = "reminders";

    /**
     * Also used as the pending intent's request code, so each reminder keeps its own notification
     * and tap intent. Two reminders sharing an id would replace each other.
     */
    private final int notificationId;
    private final int message;

    protected ReminderReceiver(int notificationId, int message) {
        this.notificationId = notificationId;
        this.message = message;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Notification channels exist only from Android O. Creating the same channel again on a
        // later broadcast does nothing once it exists.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID, "Reminders",
                    NotificationManager.IMPORTANCE_DEFAULT));
        }
        PendingIntent open = PendingIntent.getActivity(context, notificationId,
                new Intent(context, HomeActivity.class), PendingIntent.FLAG_UPDATE_CURRENT);
        manager.notify(notificationId, new NotificationCompat.Builder(context, CHANNEL_ID)
                .setSmallIcon(R.drawable.eu_consent_ic_stat_notify)
                .setContentTitle(context.getString(R.string.app_name))
                .setContentText(context.getString(message))
                .setContentIntent(open)
                .setAutoCancel(true)
                .build());
    }
}
