/*
 * Sets up and starts a screen recording. onCreate loads the stored video settings into static
 * strings and asks the system for screen-capture consent. onActivityResult turns that answer into
 * a projection, builds video and optional audio settings, picks an output file and hands a new
 * recorder to SettingsActivity. The recorder's callback starts the notification service and closes
 * this activity once recording begins. On stop it either deletes the file after an error or has
 * the media scanner index it.
 */
package com.quaranor.screen.recording.video;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.util.Log;
import android.widget.Toast;

import com.quaranor.screen.recording.AudioEncodeConfig;
import com.quaranor.screen.recording.HomeActivity;
import com.quaranor.screen.recording.ScreenRecorder;
import com.quaranor.screen.recording.SettingsActivity;
import com.quaranor.screen.recording.StoredPreferencesValue;
import com.quaranor.screen.recording.VideoEncodeConfig;
import com.quaranor.screen.recording.service.RecordNotificationService;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class VideoActivity extends Activity {

    SharedPreferences pref;
    /**
     * Static so the static createVideoConfig can read them; they stay null until onCreate runs,
     * and all but the resolution must parse as integers.
     */
    public static String pref_resolution,
            pref_framerate,
            pref_bitrate,
            pref_oriention,
            pref_frameinterval;

    public static String s;
    public static int i;
    SharedPreferences.Editor editor;
    MediaProjectionManager mMediaProjectionManager;
    private static final int REQUEST_MEDIA_PROJECTION = 1;
    /**
     * Audio flag from the "SWITCH" preference, default true; it decides whether createAudioConfig
     * returns a config and whether hasPermissions checks the microphone.
     */
    public boolean switch_on;
    public static NotificationManager notificationManager;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        pref = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());

        pref_resolution = StoredPreferencesValue.getResolution("RESOLUTION", VideoActivity.this);
        pref_bitrate = StoredPreferencesValue.getBitrate("BITRATE", VideoActivity.this);
        pref_framerate = StoredPreferencesValue.getFramerate("FREAMERATE", VideoActivity.this);
        pref_oriention = StoredPreferencesValue.getoriention("ORIENTION", VideoActivity.this);
        pref_frameinterval = StoredPreferencesValue.getframeinterval("FRAMEINTERVAL", VideoActivity.this);

        switch_on = pref.getBoolean("SWITCH", true);
        mMediaProjectionManager = (MediaProjectionManager) getApplicationContext().getSystemService
                (Context.MEDIA_PROJECTION_SERVICE);

        notificationManager =(NotificationManager)getSystemService(NOTIFICATION_SERVICE);

        // Setup continues in onActivityResult, which uses REQUEST_MEDIA_PROJECTION to recognise
        // the reply to this consent dialog.
        startActivityForResult(mMediaProjectionManager.createScreenCaptureIntent(), REQUEST_MEDIA_PROJECTION);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        if (requestCode != REQUEST_MEDIA_PROJECTION)
            return;

        // A declined dialog gives a non-OK result code, for which the manager returns null, so
        // nothing is started.
        final MediaProjection mediaProjection = mMediaProjectionManager.getMediaProjection(resultCode, intent);
        if (mediaProjection == null) {
            Log.e("@@", "media projection is null");
            return;
        }

        VideoEncodeConfig video = createVideoConfig();
        AudioEncodeConfig audio = createAudioConfig(); // audio can be null
        // Only a missing video config aborts; a null audio config just records without sound.
        if (video == null) {
            Toast.makeText(getApplicationContext(), "Create ScreenRecorder failure", Toast.LENGTH_SHORT).show();
            mediaProjection.stop();
            return;
        }

        File dir = getSavingDir();
        // mkdirs runs only when the folder is absent; if it fails, the recorder is cancelled and
        // the projection released before leaving.
        if (!dir.exists() && !dir.mkdirs()) {
            SettingsActivity.cancelRecorder();
            mediaProjection.stop();
            finish();
            return;
        }
        final SimpleDateFormat format = new SimpleDateFormat("yyyyMMdd-HHmmss", Locale.US);
        // Name is Screen-<yyyyMMdd-HHmmss>-<width>x<height>.mp4, with Locale.US digits and the
        // size read from VideoEncodeConfig's static width and height.
        final File file = new File(dir, "Screen-" + format.format(new Date())
                + "-" + VideoEncodeConfig.width + "x" + VideoEncodeConfig.height + ".mp4");
        Log.d("@@", "Create recorder with :" + video + " \n " + audio + "\n " + file);
        SettingsActivity.mRecorder = newRecorder(mediaProjection, video, audio, file);
        // The recorder is stored before this check and started only if both permissions are
        // already granted; this activity never requests them.
        if (hasPermissions()) {
            SettingsActivity.startRecorder();
        } else {
            // The recorder never started and would not release the projection, so it is stopped
            // here.
            SettingsActivity.cancelRecorder();
            mediaProjection.stop();
            finish();
        }
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public static VideoEncodeConfig createVideoConfig() {
        final String codec = SettingsActivity.getSelectedVideoCodec();
        if (codec == null) {
            // no codec selected
            return null;
        }
        // The first number of the stored resolution is the width in landscape: "1280x720" gives
        // 1280 by 720 in landscape and 720 by 1280 in portrait.
        final int[] selectedWidthHeight = getSelectedWithHeight();
        final boolean landscape = SettingsActivity.isLandscape();
        final int width = landscape ? selectedWidthHeight[0] : selectedWidthHeight[1];
        final int height = landscape ? selectedWidthHeight[1] : selectedWidthHeight[0];
        final int frameRate = Integer.parseInt(pref_framerate);
        final int iFrameInterval = Integer.parseInt(pref_frameinterval);
        // The preference is in thousands, so "4000" becomes 4000000; a non-numeric value makes
        // parseInt throw NumberFormatException.
        final int bitrate = Integer.parseInt(pref_bitrate) * 1000;
        VideoEncodeConfig config = new VideoEncodeConfig(width, height, bitrate,
                frameRate, iFrameInterval, codec, MediaFormat.MIMETYPE_VIDEO_AVC);

        return config;
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public AudioEncodeConfig createAudioConfig() {
        if (!switch_on) {
            return null;
        }

        // Fixed settings: the named AAC encoder, mono, 44100 Hz, 400000 bit/s, Main profile; none
        // come from preferences.
        final String codec = "OMX.google.aac.encoder";
        final String mime = MediaFormat.MIMETYPE_AUDIO_AAC;
        final int bitrate = 400000;
        final int samplerate = 44100;
        final int channelCount = 1;
        final int profile = MediaCodecInfo.CodecProfileLevel.AACObjectMain;

        AudioEncodeConfig config = new AudioEncodeConfig(codec, mime, bitrate, samplerate,
                channelCount, profile);
        return config;
    }


    public static File getSavingDir() {

        return new File(Environment.getExternalStorageDirectory()+"/Mobile Screen Recording");

    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public ScreenRecorder newRecorder(MediaProjection mediaProjection, VideoEncodeConfig video,
                                      AudioEncodeConfig audio, final File output) {
        final ScreenRecorder r = new ScreenRecorder(video, audio, 1, mediaProjection, output.getAbsolutePath());
        r.setCallback(new ScreenRecorder.Callback() {
            long startTime = 0;

            @Override
            public void onStop(Throwable error) {
                // Stopping goes through SettingsActivity on the UI thread and is posted before the
                // error or success handling below.
                runOnUiThread(() -> SettingsActivity.stopRecorder());
                if (error != null) {
                    Toast.makeText(getApplicationContext(), "Recorder error ! See logcat for" +
                            " more details" , Toast.LENGTH_SHORT).show();
                    error.printStackTrace();
                    // After an error the partial file is deleted, so no broken video stays in the
                    // folder.
                    output.delete();
                } else {
                    // On a clean stop, this broadcast asks the media scanner to register the new
                    // file so gallery apps can list it.
                    Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE)
                            .addCategory(Intent.CATEGORY_DEFAULT)
                            .setData(Uri.fromFile(output));
                    sendBroadcast(intent);}

            }

            @Override
            public void onStart() {


                // Starts the notification service in its foreground mode, then finishes so
                // recording goes on with no activity on screen.
                Intent startIntent = new Intent(VideoActivity.this, RecordNotificationService.class);
                startIntent.setAction(HomeActivity.STARTFOREGROUND_ACTION);
                startService(startIntent);
                finish();

            }

            @Override
            public void onRecording(long presentationTimeUs) {
                if (startTime <= 0) {
                    startTime = presentationTimeUs;
                }
                long time = (presentationTimeUs - startTime) / 1000;
            }
        });
        return r;
    }

    public boolean hasPermissions() {

        PackageManager pm = this.getPackageManager();
        String packageName = this.getPackageName();
        int audio = switch_on ? pm.checkPermission(Manifest.permission.RECORD_AUDIO, packageName) : PackageManager.PERMISSION_GRANTED;
        int storage = pm.checkPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE, packageName);
        // PERMISSION_GRANTED is 0 and PERMISSION_DENIED is -1, so the OR is 0 only when both
        // checks pass; with audio off, the microphone check counts as granted.
        return (audio | storage) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Shared scratch array; getSelectedWithHeight returns a fresh copy so callers never hold this
     * one.
     */
    public static int[] arry_split={0,0};
    public static int[] getSelectedWithHeight(){

        // "1920x1080" splits into {1920, 1080}; the static field i is the loop counter.
        String[] splt = pref_resolution.split("x");
        for (i= 0;i<splt.length;i++) {
            arry_split[i]= Integer.parseInt(splt[i]);
        }
        return new int[]{arry_split[0],arry_split[1]};
    }

}
