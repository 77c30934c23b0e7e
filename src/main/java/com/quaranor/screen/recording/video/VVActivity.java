/*
 * Ends a recording without showing any screen: it stops the shared recorder, cancels notification
 * 1, stops RecordNotificationService and closes every activity in this task.
 */
package com.quaranor.screen.recording.video;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Bundle;

import com.quaranor.screen.recording.SettingsActivity;
import com.quaranor.screen.recording.service.RecordNotificationService;

public class VVActivity extends Activity {


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        SettingsActivity.stopRecorder();
        NotificationManager notificationManager =(NotificationManager)getSystemService(NOTIFICATION_SERVICE);
        notificationManager.cancel(1);

        stopService(new Intent(VVActivity.this,
                RecordNotificationService.class));
        finishAffinity();

    }
}
