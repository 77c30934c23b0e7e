/*
 * Runs the recording paths end to end under Robolectric. The start screen and the video shortcut
 * ask for screen capture and receive an accepted result from TestSupport. That starts the
 * recording notification service, whose stop button ends the recording. Encoders that copy input
 * to output and an audio source returning fixed bytes let the recorder write a real file, which is
 * then checked in the recording folder. Further tests cover the bitrate unit, a declined prompt,
 * missing permissions, an unusable storage root, the record button's enabled state and the stop
 * paths.
 */
package com.quaranor.screen.recording;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Environment;
import android.view.View;
import android.widget.FrameLayout;

import com.quaranor.screen.recording.service.RecordNotificationService;
import com.quaranor.screen.recording.video.VVActivity;
import com.quaranor.screen.recording.video.VideoActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaCodec;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class RecordingTest {

    /**
     * Every audio read returns these same bytes, so the written file is compared against them.
     */
    private static final byte[] SOUND = {1, 2, 3, 4, 5, 6, 7, 8};

    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        // Each encoder copies its input buffer straight into its output buffer. The two 64s are
        // the input and output buffer sizes the shadow allocates.
        ShadowMediaCodec.CodecConfig copy = new ShadowMediaCodec.CodecConfig(64, 64, (in, out) -> out.put(in));
        ShadowMediaCodec.addEncoder("OMX.qcom.video.encoder.avc", copy);
        ShadowMediaCodec.addEncoder("OMX.google.aac.encoder", copy);
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInDirectBuffer(ByteBuffer buffer, int size, boolean blocking) {
                buffer.put(SOUND);
                return SOUND.length;
            }
        });
    }

    @After
    public void tearDown() {
        // The recorder is a static field of SettingsActivity, so it is stopped after every test to
        // keep it from carrying into the next one.
        SettingsActivity.stopRecorder();
    }

    /**
     * Expects exactly one file in the folder. A missing folder makes listFiles return null, and
     * the length check then fails with an exception.
     */
    private File onlyRecording() {
        File[] files = new File(Environment.getExternalStorageDirectory(), "Mobile Screen Recording").listFiles();
        assertEquals(1, files.length);
        return files[0];
    }

    private void recordThenStop() throws Exception {
        // The service start may not be queued yet when the capture result arrives. The main looper
        // is pumped, for up to ten seconds, until one is waiting; peek leaves it in the queue for
        // the next line.
        TestSupport.waitFor(() -> shadowOf(app).peekNextStartedService() != null);
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(HomeActivity.STARTFOREGROUND_ACTION, started.getAction());
        TestSupport.run(RecordNotificationService.class, started);
        Notification recording = shadowOf(app.getSystemService(NotificationManager.class)).getNotification(1);
        assertNotNull(recording);
        assertEquals(HomeActivity.class.getName(), shadowOf(recording.contentIntent).getSavedIntent().getComponent().getClassName());

        // Inflates the notification layout and clicks its stop button. The recording counts as
        // finished once a media-scanner broadcast has been sent.
        recording.contentView.apply(app, new FrameLayout(app)).findViewById(R.id.ll_stop).performClick();
        TestSupport.waitFor(() -> shadowOf(app).getBroadcastIntents().stream()
                .anyMatch(i -> Intent.ACTION_MEDIA_SCANNER_SCAN_FILE.equals(i.getAction())));
        // By then the static recorder must be cleared and notification 1 removed.
        assertNull(SettingsActivity.mRecorder);
        assertNull(shadowOf(app.getSystemService(NotificationManager.class)).getNotification(1));
        byte[] written = Files.readAllBytes(onlyRecording().toPath());
        assertTrue(written.length >= SOUND.length);
        // The file has to begin with the exact bytes the audio source produced.
        assertArrayEquals(SOUND, Arrays.copyOf(written, SOUND.length));
    }

    @Test
    public void recordsFromTheStartScreenUntilTheNotificationStops() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        StartServiceActivity start = Robolectric.setupActivity(StartServiceActivity.class);
        start.findViewById(R.id.ll_start_video).performClick();
        Intent prompt = shadowOf(start).getNextStartedActivityForResult().intent;
        shadowOf(start).receiveResult(prompt, Activity.RESULT_OK, TestSupport.acceptedCapture());
        recordThenStop();
        // The expected name is Screen-, then eight digits and six digits, then the 720x1280 size
        // used with default settings.
        assertTrue(onlyRecording().getName().matches("Screen-\\d{8}-\\d{6}-720x1280\\.mp4"));
    }

    @Test
    public void recordsFromTheShortcutNotification() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        VideoActivity video = Robolectric.setupActivity(VideoActivity.class);
        // VideoActivity asks for capture as soon as it is set up, with no click needed.
        Intent prompt = shadowOf(video).getNextStartedActivityForResult().intent;
        shadowOf(video).receiveResult(prompt, Activity.RESULT_OK, TestSupport.acceptedCapture());
        recordThenStop();
        // The shortcut activity must be finishing once the recording has gone through.
        assertTrue(video.isFinishing());
    }

    @Test
    public void storedBitrateIsKilobitsPerSecond() {
        // A stored value of 8000 must become 8,000,000 in the video config, that is 8000
        // multiplied by 1000.
        StoredPreferencesValue.setBitrate("BITRATE", "8000", app);
        Robolectric.setupActivity(StartServiceActivity.class);
        assertEquals(8_000_000, StartServiceActivity.createVideoConfig().bitrate);
    }

    @Test
    public void declinedPromptOrMissingPermissionsMakeNoRecording() throws Exception {
        // Leaves the package with no requested permissions, for the missing-permissions half of
        // this test.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).requestedPermissions = new String[0];
        StartServiceActivity start = Robolectric.setupActivity(StartServiceActivity.class);
        start.findViewById(R.id.ll_start_video).performClick();
        Intent prompt = shadowOf(start).getNextStartedActivityForResult().intent;
        // A cancelled prompt with no data must create no recorder.
        shadowOf(start).receiveResult(prompt, Activity.RESULT_CANCELED, null);
        assertNull(SettingsActivity.mRecorder);

        // Accepting without permissions must still leave the recorder null, and the capture that
        // was obtained must be stopped exactly once.
        shadowOf(start).receiveResult(prompt, Activity.RESULT_OK, TestSupport.acceptedCapture());
        assertNull(SettingsActivity.mRecorder);
        assertEquals(1, projectionStops());
    }

    /**
     * Counts stopped captures from the lines logged under the MediaProjection tag.
     */
    private static long projectionStops() {
        return ShadowLog.getLogsForTag("MediaProjection").stream()
                .filter(log -> log.msg.equals("Content Recording: stopping projection")).count();
    }

    @Test
    public void folderThatCannotBeMadeReleasesTheCapture() throws Exception {
        // Storage whose root is a file, so no folder can be made in it.
        ShadowEnvironment.setExternalStorageDirectory(Files.createTempFile("storage", null));
        VideoActivity video = Robolectric.setupActivity(VideoActivity.class);
        // When the folder cannot be made, the shortcut path must finish its activity and stop its
        // capture.
        shadowOf(video).receiveResult(shadowOf(video).getNextStartedActivityForResult().intent, Activity.RESULT_OK, TestSupport.acceptedCapture());
        assertTrue(video.isFinishing());
        assertEquals(1, projectionStops());

        StartServiceActivity start = Robolectric.setupActivity(StartServiceActivity.class);
        start.findViewById(R.id.ll_start_video).performClick();
        shadowOf(start).receiveResult(shadowOf(start).getNextStartedActivityForResult().intent, Activity.RESULT_OK, TestSupport.acceptedCapture());
        // The start-screen path must stop its capture as well, which raises the count from 1 to 2.
        assertEquals(2, projectionStops());
    }

    @Test
    public void recordButtonWorksAgainOnceTheRecordingServiceHasStopped() {
        // Reports the recording service as running, so the click must leave the record button
        // disabled.
        ActivityManager.RunningServiceInfo recording = new ActivityManager.RunningServiceInfo();
        recording.service = new ComponentName(app, RecordNotificationService.class);
        shadowOf(app.getSystemService(ActivityManager.class)).setServices(List.of(recording));
        ActivityController<StartServiceActivity> start = Robolectric.buildActivity(StartServiceActivity.class).setup();
        View record = start.get().findViewById(R.id.ll_start_video);
        record.performClick();
        assertFalse(record.isEnabled());

        shadowOf(app.getSystemService(ActivityManager.class)).setServices(List.of());
        // After the service list is emptied, a pause and resume must enable the button again; the
        // state is rechecked on resume.
        start.pause().resume();
        assertTrue(record.isEnabled());
    }

    @Test
    public void stopActionRemovesTheNotificationInANewProcess() {
        TestSupport.run(RecordNotificationService.class,
                new Intent(app, RecordNotificationService.class).setAction(HomeActivity.STARTFOREGROUND_ACTION));
        // Clearing the static manager leaves the service as a new process would find it. The stop
        // action must still remove notification 1.
        RecordNotificationService.notificationManager = null;
        TestSupport.run(RecordNotificationService.class,
                new Intent(app, RecordNotificationService.class).setAction(HomeActivity.STOPFOREGROUND_ACTION));
        assertNull(shadowOf(app.getSystemService(NotificationManager.class)).getNotification(1));
    }

    @Test
    public void stopWithoutRecorderClosesTheApp() {
        // With no recorder running, the stop broadcast must open VVActivity, which is finishing as
        // soon as it is created.
        app.sendBroadcast(new Intent(MyReceiver.ACTION_STOP));
        shadowOf(android.os.Looper.getMainLooper()).idle();
        Intent next = shadowOf(app).getNextStartedActivity();
        assertEquals(VVActivity.class.getName(), next.getComponent().getClassName());
        Activity closing = Robolectric.buildActivity(VVActivity.class, next).create().get();
        assertTrue(closing.isFinishing());
    }
}
