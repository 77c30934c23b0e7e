/*
 * Stops an active screen recording when a stop broadcast arrives, shutting down the notification
 * service and cancelling its notification; with no recorder, a stop broadcast opens the video
 * activity instead.
 */
package com.quaranor.screen.recording;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.widget.Toast;

import com.quaranor.screen.recording.service.RecordNotificationService;
import com.quaranor.screen.recording.video.VVActivity;

import java.io.File;

public class MyReceiver extends BroadcastReceiver {

    public static final String ACTION_STOP = "com.quaranor.screen.recording.action.STOP";

    @Override
    public void onReceive(Context context, Intent intent) {
        if (SettingsActivity.mRecorder != null) {
            // The saved path is read before the recorder is stopped, so the toast can still report
            // it.
            File file = new File(SettingsActivity.mRecorder.getSavedPath());
            Log.e("Action",intent.getAction());
            if (ACTION_STOP.equals(intent.getAction())) {

                SettingsActivity.stopRecorder();
                Intent serviceIntent = new Intent(context, RecordNotificationService.class);
                context.stopService(serviceIntent);
                // Cancels the notification with id 1.
                RecordNotificationService.notificationManager.cancel(1);
            }
            // This toast appears for any action received while a recorder exists, not only for
            // stop.
            Toast.makeText(context, "Recorder stopped!\n Saved file " + file, Toast.LENGTH_LONG).show();
        }else{
            if (ACTION_STOP.equals(intent.getAction())) {
                Intent stopIntent=new Intent(context,VVActivity.class);
                // A receiver's context is not an activity, so the activity needs a new task.
                stopIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(stopIntent);
            }
        }
    }
}
