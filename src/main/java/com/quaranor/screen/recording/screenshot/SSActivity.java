/*
 * Asks for screen capture permission as soon as the activity is created. Before that, it chooses
 * the storage folder and, on Android 6.0 and later, asks for the draw-over-other-apps permission
 * when it is missing. When the capture request returns, the granted MediaProjection is stored in
 * the static ssMediaProjection and NotificationFloatingViewService is started. A refusal stops
 * that service if it is running. CheckFolder writes the chosen folder into the shared
 * AppHelper.destination.
 */
package com.quaranor.screen.recording.screenshot;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Intent;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.Settings;
import android.support.annotation.RequiresApi;

import com.quaranor.screen.recording.AppHelper;
import com.quaranor.screen.recording.R;
import com.quaranor.screen.recording.service.NotificationFloatingViewService;

public class SSActivity extends Activity {
    private static final int REQUEST_CODE = 100;
    public static final int Draw_OnWindow = 101;
    MediaProjectionManager mProjectionManager;
    /**
     * Static, so the projection outlives this activity instance and can be reached through the
     * class.
     */
    public static MediaProjection ssMediaProjection;
    boolean isPresent;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        CheckFolder();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            checkDrawOverlayPermission();
        }
        mProjectionManager = (MediaProjectionManager) getSystemService(MEDIA_PROJECTION_SERVICE);
        // Both requests are started without waiting for each other, and each result arrives
        // separately in onActivityResult, told apart by its request code.
        startActivityForResult(mProjectionManager.createScreenCaptureIntent(), REQUEST_CODE);
    }

    @RequiresApi(api = Build.VERSION_CODES.M)
    public void checkDrawOverlayPermission() {
        if (!Settings.canDrawOverlays(SSActivity.this)) {
            /** if not construct intent to request permission */
            Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:" + getPackageName()));
            /** request permission via start activity for result */
            startActivityForResult(intent, Draw_OnWindow);
        }
    }

    @Override
    @RequiresApi(api = Build.VERSION_CODES.M)
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == Draw_OnWindow) {
            if (!Settings.canDrawOverlays(this)) {
            }
        }
        if (requestCode == REQUEST_CODE) {
            // getMediaProjection returns null when the user declined, and that null decides
            // between starting and stopping the service below.
            ssMediaProjection = mProjectionManager.getMediaProjection(resultCode, data);
            if (ssMediaProjection != null) {
                try {
                    startService(new Intent(this, NotificationFloatingViewService.class));
                }catch (Exception e){
                    e.printStackTrace();
                }

            } else if (isMyServiceRunning(NotificationFloatingViewService.class)) {
                stopService(new Intent(this, NotificationFloatingViewService.class));
            }

        }
    }
    /**
     * Matches on the fully qualified class name against every running service the system reports,
     * asking for up to Integer.MAX_VALUE entries.
     */
    public boolean isMyServiceRunning(Class<?> serviceClass) {
        ActivityManager manager = (ActivityManager)getSystemService(ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo service: manager.getRunningServices(Integer.MAX_VALUE)) {
            if (serviceClass.getName().equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }
    private void CheckFolder() {
        // If external storage is mounted, the public folder named by R.string.folder_name is used;
        // otherwise an app-private directory of that name from getDir is used.
        isPresent = (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED));

        if (isPresent) {
            AppHelper.destination = Environment.getExternalStoragePublicDirectory(getString(R.string.folder_name));
            if (!AppHelper.destination.exists()) {
                AppHelper.destination.mkdirs();
            }
        } else {
            AppHelper.destination = getDir(getString(R.string.folder_name),MODE_PRIVATE);
        }
        // This check runs after both branches, so the folder exists whichever branch was taken.
        if (!AppHelper.destination.exists()) {
            AppHelper.destination.mkdirs();
        }
    }

}
