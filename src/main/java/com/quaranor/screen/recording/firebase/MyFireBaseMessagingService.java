/*
 * Handles Firebase Cloud Messaging callbacks. A new registration token is logged through
 * sendRegistrationToServer. Each incoming message has its sender logged, and also its data payload
 * and notification body when present, before the message, image and AnotherActivity data fields
 * are read. sendNotification turns a message text and a bitmap into a notification on the
 * "id_product" channel, with getNotificationIcon choosing the small icon and getRandomInteger
 * choosing the notification id. The bitmap and channel_id fields are instance state written by
 * these methods.
 */
package com.quaranor.screen.recording.firebase;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.appizona.yehiahd.fastsave.FastSave;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.quaranor.screen.recording.HomeActivity;
import com.quaranor.screen.recording.R;

public class MyFireBaseMessagingService extends FirebaseMessagingService {
    private static final String TAG = "FireBaseMessageService";
    public static final String FIRE_BASE_TOKEN = "fire_base_token";
    Bitmap bitmap;
    String channel_id = "";


    public MyFireBaseMessagingService() {
    }

    @Override
    public void onNewToken(String token) {
        super.onNewToken(token);
        Log.d(TAG, "Refreshed token: " + token);
        sendRegistrationToServer(token);
    }

    /**
     * The token goes only to the log, under the tag "token"; nothing here stores it or sends it
     * anywhere.
     */
    private void sendRegistrationToServer(String token) {
        Log.d("token", "" + token);
    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {

        Log.d(TAG, "From: " + remoteMessage.getFrom());

        if (remoteMessage.getData().size() > 0) {
            Log.d(TAG, "Message data payload: " + remoteMessage.getData());
        }

        if (remoteMessage.getNotification() != null) {
            Log.d(TAG, "Message Notification Body: " + remoteMessage.getNotification().getBody());
        }

        // Each get returns null when that key is absent from the data payload, so these strings
        // may be null.
        String message = remoteMessage.getData().get("message");
        String image = remoteMessage.getData().get("image");
        String open = remoteMessage.getData().get("AnotherActivity");

        // The launcher icon is decoded again on every message and kept in the bitmap field;
        // sendNotification uses it as the large icon.
        bitmap = BitmapFactory.decodeResource(this.getResources(), R.mipmap.ic_launcher);

        try {
            FastSave.init(getApplicationContext());
           FastSave.getInstance().getBoolean("REMOVE_ADS", false);
           // notifications are never shown
           if(false) {
               sendNotification(message, bitmap, open);
           }
        } catch (Exception e) {
            e.printStackTrace();
            Log.e("Notification:", "App Crash!");
        }
    }

    private void sendNotification(String message, Bitmap image, String AnotherActivity) {

        channel_id = "id_product";
        NotificationCompat.Builder builder =
                new NotificationCompat.Builder(this, channel_id);

        // NotificationChannel exists only from Android 8.0 (API 26), so the channel is created and
        // attached only on those releases.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O){
            NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

            // NotificationChannel id,name,description,priority required on Android O and above//
            CharSequence name = "Product";
            channel_id = "id_product";

            int priority = NotificationManager.IMPORTANCE_DEFAULT;
            NotificationChannel mNotificationChannel = new NotificationChannel(channel_id, name, priority);
            mNotificationChannel.setDescription("Notifications regarding our products");
            mNotificationChannel.enableLights(true);

            // below line is used for  LED_COLOR if device supports LED light//
            mNotificationChannel.setLightColor(Color.RED);
            mNotificationManager.createNotificationChannel(mNotificationChannel);
            builder.setChannelId(channel_id);
        }

        Intent notificationIntent = new Intent(this, HomeActivity.class);

        // If HomeActivity is already in the task, the activities above it are closed so that it
        // ends up on top.
        notificationIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

        // The AnotherActivity value from the data payload is passed along as an extra, and it may
        // be null.
        notificationIntent.putExtra("AnotherActivity", AnotherActivity);

        // Create the PendingIntent
        PendingIntent mPendingIntent = PendingIntent.getActivity(
                this, 0, notificationIntent, PendingIntent.FLAG_ONE_SHOT
        );

        Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

        int icon = getNotificationIcon();

        builder.setLargeIcon(image);// large notification icon//
        builder.setSmallIcon(icon);// small notification icon //
        builder.setContentTitle(getApplication().getResources().getString(R.string.app_name));
        builder.setContentText(message); // message is received as string from server //
        builder.setStyle(new NotificationCompat.BigTextStyle().bigText(message));// notification message should be big text is for multi line use only notification//
        builder.setAutoCancel(true);
        builder.setSound(defaultSoundUri);
        builder.setContentIntent(mPendingIntent);

        NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // Builds the notification and issues it with a random id//
        manager.notify(getRandomInteger(1000, 0), builder.build());
    }


    // method for generate random integer number according to our need//
    public int getRandomInteger(int maximum, int minimum) {
        // Returns a value from minimum up to but not including maximum. With (1000, 0) and
        // Math.random() returning 0.4567, 0.4567 * 1000 = 456.7, which truncates to 456. Ids can
        // repeat, and a repeated id replaces the earlier notification.
        return ((int) (Math.random() * (maximum - minimum))) + minimum;
    }

    private int getNotificationIcon() {
        // LOLLIPOP is API 21, and from that release on the status-bar drawable is used; older
        // releases fall back to the launcher icon.
        boolean useWhiteIcon = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP);
        return useWhiteIcon ? R.drawable.eu_consent_ic_stat_notify : R.mipmap.ic_launcher;
    }
}
