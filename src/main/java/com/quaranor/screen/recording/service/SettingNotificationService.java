/*
 * Posts an ongoing control notification with id 2 and handles its commands, based on the action of
 * each start intent. Its buttons open the settings, main work, screenshot (SSActivity) and video
 * (VideoActivity) screens directly, and the exit button sends an intent back to this service.
 * SCREENSHOT_ACTION and VIDEO_ACTION sent to the service start the same two activities.
 * STOPNOTIFOREGROUND_ACTION stops the service and cancels id 2.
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
import android.media.projection.MediaProjectionManager;
import android.os.Build;
import android.os.IBinder;
import android.widget.RemoteViews;

import com.quaranor.screen.recording.HomeActivity;
import com.quaranor.screen.recording.MainWorkActivity;
import com.quaranor.screen.recording.R;
import com.quaranor.screen.recording.SettingsActivity;
import com.quaranor.screen.recording.screenshot.SSActivity;
import com.quaranor.screen.recording.video.VideoActivity;

public class SettingNotificationService extends Service {

    RemoteViews settingViews;
    public static NotificationManager notificationManager;
    /**
     * Same channel id and name as in RecordNotificationService, so both notifications are posted
     * to one channel.
     */
    String CHANNEL_ONE_ID = "channel_id";
    String CHANNEL_ONE_NAME = "channel_name";
    MediaProjectionManager mProjectionManager;


    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent or action throws inside the try and is only printed. Actions matching no
        // branch do nothing.
        try {
            // Empty branch that answers the self-start at the end of showSettingNotification.
            if (intent.getAction().equals(HomeActivity.INIT_ACTION)) {
            } else if (intent.getAction().equals(HomeActivity.STARTNOTIFOREGROUND_ACTION)) {
                showSettingNotification();
            } else if (intent.getAction().equals(HomeActivity.SCREENSHOT_ACTION)) {
                startActivity(new Intent(getApplicationContext(),SSActivity.class));
            } else if (intent.getAction().equals(HomeActivity.VIDEO_ACTION)) {
                startActivity(new Intent(getApplicationContext(),VideoActivity.class));
            } else if (intent.getAction().equals(HomeActivity.STOPNOTIFOREGROUND_ACTION)) {
                this.stopSelf();
                stopForeground(true);
                notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                // Id 2 is the id that showSettingNotification posts under.
                notificationManager.cancel(2);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return START_STICKY;
    }

    public void showSettingNotification() {
        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        settingViews = new RemoteViews(getPackageName(), R.layout.settingnotification_layout);

        Intent notificationIntent = new Intent(this, HomeActivity.class);
        notificationIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        notificationIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
        notificationIntent.setAction(HomeActivity.MAIN_ACTION);
        // setFlags replaces the flags added above with the same pair, so the home screen opens in
        // a new, cleared task.
        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        PendingIntent contentIntent = PendingIntent.getActivity(this, 0,
                notificationIntent, 0);

        // Each PendingIntent uses request code 0. They stay distinct because each intent names a
        // different component.
        PendingIntent settingintent = PendingIntent.getActivity(this, 0,
                new Intent(getApplicationContext(), SettingsActivity.class), 0);
        settingViews.setOnClickPendingIntent(R.id.ll_stools, settingintent);

        PendingIntent homeintent = PendingIntent.getActivity(this, 0,
                new Intent(getApplicationContext(), MainWorkActivity.class), 0);
        settingViews.setOnClickPendingIntent(R.id.ll_shome, homeintent);
        Intent screenshotintent = new Intent(getApplicationContext(),SSActivity.class);
        screenshotintent.setAction(HomeActivity.SCREENSHOT_ACTION);
        // Opens SSActivity directly with SCREENSHOT_ACTION set on the intent, without passing
        // through this service's dispatch.
        PendingIntent pssintent = PendingIntent.getActivity(this, 0, screenshotintent, 0);
        settingViews.setOnClickPendingIntent(R.id.ll_screenshot, pssintent);

        Intent videointent = new Intent(getApplicationContext(), VideoActivity.class);
        videointent.setAction(HomeActivity.VIDEO_ACTION);
        PendingIntent pvideointent = PendingIntent.getActivity(this, 0, videointent, 0);
        settingViews.setOnClickPendingIntent(R.id.ll_recorder, pvideointent);

        Intent exitintent = new Intent(this, SettingNotificationService.class);
        exitintent.setAction(HomeActivity.STOPFOREGROUND_ACTION);
        // getService delivers this intent to onStartCommand with the STOPFOREGROUND_ACTION action.
        PendingIntent exitpintent = PendingIntent.getService(this,0,exitintent,0);
        settingViews.setOnClickPendingIntent(R.id.ll_exit, exitpintent);

        long when = System.currentTimeMillis();
        // Ongoing and not auto-cancelled, so the control panel stays posted after it is tapped or
        // swiped.
        Notification.Builder mBuilder = new Notification.Builder(this)
                .setContent(settingViews)
                .setSmallIcon(R.drawable.icon)
                .setWhen(when)
                .setAutoCancel(false)
                .setOngoing(true)
                .setSound(null)
                .setContentIntent(contentIntent);
            /*If The API Level is oreo */
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // From O on, a notification needs a channel. Creating it again with the same id
            // updates the existing one.
            NotificationChannel mChannel = new NotificationChannel(CHANNEL_ONE_ID, CHANNEL_ONE_NAME, NotificationManager.IMPORTANCE_HIGH);
            mChannel.enableLights(true);
            mChannel.setLightColor(Color.RED);
            mChannel.setShowBadge(true);
            mChannel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
            notificationManager.createNotificationChannel(mChannel);
            mBuilder.setChannelId(CHANNEL_ONE_ID);
        }

        // Posted under id 2, separate from the recording notification's id 1, so both can be shown
        // at once.
        notificationManager.notify(2, mBuilder.build());
        Intent initIntent = new Intent(this, SettingNotificationService.class);
        initIntent.setAction(HomeActivity.INIT_ACTION);
        // Starts this service again with INIT_ACTION, which onStartCommand accepts and ignores.
        startService(initIntent);
    }


    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
