/*
 * Posts an ongoing custom notification for a recording session and removes it again, based on the
 * action of each start intent. STARTFOREGROUND_ACTION builds the notification with id 1. Its
 * buttons open the main work and settings screens or broadcast MyReceiver.ACTION_STOP to
 * MyReceiver. STOPFOREGROUND_ACTION stops the service and cancels id 1. After posting, the service
 * starts itself again with INIT_ACTION, which the dispatch accepts and ignores.
 */
package com.quaranor.screen.recording.service;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.CountDownTimer;
import android.os.IBinder;
import android.support.annotation.Nullable;
import android.widget.RemoteViews;

import com.quaranor.screen.recording.HomeActivity;
import com.quaranor.screen.recording.MainWorkActivity;
import com.quaranor.screen.recording.MyReceiver;
import com.quaranor.screen.recording.R;
import com.quaranor.screen.recording.SettingsActivity;

public class RecordNotificationService extends Service {

    private static final int id = 8191;
    public static NotificationManager notificationManager;
    RemoteViews bigViews;
    private Notification.Builder mBuilder;
    private Notification.Action mStopAction;
    String abc;
    int cnt;
    CountDownTimer t;
    Runnable r;
    private static long mLastFiredTime;
    String CHANNEL_ONE_ID = "channel_id";
    String CHANNEL_ONE_NAME = "channel_name";

    private long mStartTime = 0L;

    @Override
    public void onDestroy() {
        super.onDestroy();
    }


    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        try {
            // Empty on purpose in effect: it only answers the self-start at the end of
            // showNotification.
            if (intent.getAction().equals(HomeActivity.INIT_ACTION)) {
            } else if (intent.getAction().equals(HomeActivity.STARTFOREGROUND_ACTION)) {
                showNotification();
            } else if (intent.getAction().equals(HomeActivity.STOPFOREGROUND_ACTION)) {
                this.stopSelf();
                stopForeground(true);
                // Fetched again here because the static field is still null if showNotification
                // has not run in this process.
                notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                // Id 1 is the id that showNotification posts under.
                notificationManager.cancel(1);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return START_STICKY;
    }


    public void showNotification() {

        try {
            notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            bigViews = new RemoteViews(getPackageName(), R.layout.recordingnotification_layout);
            Intent notificationIntent = new Intent(this, HomeActivity.class);
            notificationIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            notificationIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
            notificationIntent.setAction(HomeActivity.MAIN_ACTION);
            // setFlags replaces the flags added above with the same pair, so the home screen opens
            // in a new, cleared task.
            notificationIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            PendingIntent contentIntent = PendingIntent.getActivity(this, 0,
                    notificationIntent, 0);

            Intent buttonIntent = new Intent(this, RecordNotificationService.class);
            buttonIntent.setAction(HomeActivity.STOPFOREGROUND_ACTION);
            // Every PendingIntent here uses request code 0. They stay distinct because their
            // intents name different components.
            PendingIntent homeintent = PendingIntent.getActivity(this, 0,
                    new Intent(getApplicationContext(), MainWorkActivity.class), 0);
            bigViews.setOnClickPendingIntent(R.id.ll_home, homeintent);

            PendingIntent settingintent = PendingIntent.getActivity(this, 0,
                    new Intent(getApplicationContext(), SettingsActivity.class), 0);
            bigViews.setOnClickPendingIntent(R.id.ll_tools, settingintent);

            Intent intent = new Intent(this, MyReceiver.class);
            intent.setAction(MyReceiver.ACTION_STOP);
            // FLAG_CANCEL_CURRENT replaces any earlier stop broadcast, so only this notification's
            // intent stays valid.
            PendingIntent pIntent = PendingIntent.getBroadcast(this, 0, intent, PendingIntent.FLAG_CANCEL_CURRENT);

            bigViews.setOnClickPendingIntent(R.id.ll_stop, pIntent);

            long when = System.currentTimeMillis();
            // Ongoing and not auto-cancelled, so it cannot be swiped away and tapping it leaves it
            // posted.
            Notification.Builder mBuilder = new Notification.Builder(this)
                    .setContent(bigViews)
                    .setSmallIcon(R.drawable.ic_stat_recording)
                    .setWhen(when)
                    .setAutoCancel(false)
                    .setOngoing(true)
                    .setSound(null)
                    .setContentIntent(contentIntent);
            /*If The API Level is oreo */
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // From O on, a notification needs a channel. Creating a channel whose id already
                // exists updates that channel rather than adding a second one.
                NotificationChannel mChannel = new NotificationChannel(CHANNEL_ONE_ID, CHANNEL_ONE_NAME, NotificationManager.IMPORTANCE_HIGH);
                mChannel.enableLights(true);
                mChannel.setLightColor(Color.RED);
                mChannel.setShowBadge(true);
                mChannel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
                notificationManager.createNotificationChannel(mChannel);
                mBuilder.setChannelId(CHANNEL_ONE_ID);
            }

            // Posting again under id 1 replaces the earlier notification instead of adding one.
            notificationManager.notify(1, mBuilder.build());
            intent = new Intent(this, RecordNotificationService.class);
            intent.setAction(HomeActivity.INIT_ACTION);
            startService(intent);
        } catch (Exception e) {
            // On failure the notification is not shown, and the error is logged.
            e.printStackTrace();
        }
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
