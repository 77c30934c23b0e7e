/*
 * Robolectric tests cover the recordings list over the public "Mobile Screen Recording" folder:
 * listing, opening and sharing through content URIs, deleting, and trimming. For trimming,
 * editFirst registers a video track and an audio track of ten 4-byte samples each, plus a 10000 ms
 * duration, under the file's path. ShadowTimedExtractor times sample n at n seconds and marks
 * every sample as a sync sample. The trim tests can then predict exactly which bytes a cut keeps:
 * the chosen video samples, then the chosen audio samples.
 */
package com.quaranor.screen.recording.video;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Environment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.quaranor.screen.recording.R;
import com.quaranor.screen.recording.TestSupport;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowMediaExtractor;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = VideoListTest.ShadowTimedExtractor.class)
public class VideoListTest {

    /**
     * Bytes per sample. It is also the tracks' max input size and the seek buffer's size, and the
     * trim test's expected bytes assume sample n covers bytes 4n to 4n+3.
     */
    private static final int SAMPLE_SIZE = 4;

    /** Serves samples of SAMPLE_SIZE bytes one second apart, every one a sync sample. */
    @Implements(MediaExtractor.class)
    public static class ShadowTimedExtractor extends ShadowMediaExtractor {
        /**
         * Index of the current sample. It grows on each advance and restarts at zero when a track
         * is unselected.
         */
        private int sample;

        @Implementation
        protected long getSampleTime() {
            // Microseconds: sample 3 gives 3_000_000.
            return sample * 1_000_000L;
        }

        @Implementation
        protected int getSampleFlags() {
            return MediaExtractor.SAMPLE_FLAG_SYNC;
        }

        @Implementation
        @Override
        protected boolean advance() {
            // The counter is raised before delegating, so it still grows when super reports the
            // end.
            sample++;
            return super.advance();
        }

        /**
         * Ignores mode and only reads forward from the current sample until its time reaches
         * timeUs or the data runs out. From sample 0, seeking to 3_000_000 reads and advances past
         * samples 0, 1 and 2 and stops at sample 3. An earlier time leaves the position unchanged.
         */
        @Implementation
        protected void seekTo(long timeUs, int mode) {
            ByteBuffer buffer = ByteBuffer.allocate(SAMPLE_SIZE);
            while (getSampleTime() < timeUs && readSampleData(buffer, 0) > 0) {
                buffer.clear();
                advance();
            }
        }

        @Implementation
        @Override
        protected void unselectTrack(int index) {
            sample = 0;
            super.unselectTrack(index);
        }
    }

    private final Application app = RuntimeEnvironment.getApplication();
    private File folder;

    @Before
    public void setUp() {
        TestSupport.deviceStorage();
        folder = Environment.getExternalStoragePublicDirectory("Mobile Screen Recording");
        // Creating the folder here means the list always finds an existing, possibly empty folder.
        folder.mkdirs();
    }

    /**
     * The bytes only make the file exist. editFirst registers the media data separately under the
     * file's path.
     */
    private File recording(String name, byte[] content) throws Exception {
        File file = new File(folder, name);
        Files.write(file.toPath(), content);
        return file;
    }

    private RecyclerView list() throws InterruptedException {
        VideoListActivity list = Robolectric.setupActivity(VideoListActivity.class);
        RecyclerView videos = list.findViewById(R.id.videos_rv);
        View message = list.findViewById(R.id.message_tv);
        // Waits until either the adapter is set or the empty message shows, because either one
        // ends loading.
        TestSupport.waitFor(() -> videos.getAdapter() != null || message.getVisibility() == View.VISIBLE);
        return videos;
    }

    /**
     * Opens the first tile's overflow menu. The tests use item 0 to share, 1 to edit and 2 to
     * delete.
     */
    private void openMenuOfFirst(RecyclerView videos, int item) {
        videos.getChildAt(0).findViewById(R.id.ic_overflow).performClick();
        TestSupport.chooseFromPopupMenu(item);
    }

    @Test
    public void listsTheRecordingsOrSaysThereAreNone() throws Exception {
        // The empty message is reached through the list's grandparent view.
        assertEquals(View.VISIBLE, ((View) list().getParent().getParent()).findViewById(R.id.message_tv).getVisibility());

        recording("Screen-1.mp4", new byte[]{1});
        recording("Screen-2.mp4", new byte[]{2});
        RecyclerView videos = list();
        assertEquals(2, videos.getAdapter().getItemCount());
        // The order of the files is not fixed, so the first tile may show either name.
        assertTrue(Arrays.asList("Screen-1.mp4", "Screen-2.mp4").contains(
                ((TextView) videos.getChildAt(0).findViewById(R.id.fileName)).getText().toString()));
    }

    @Test
    public void tappingARecordingOpensItThroughTheProvider() throws Exception {
        recording("Screen-1.mp4", new byte[]{1});
        list().getChildAt(0).findViewById(R.id.videoCard).performClick();
        Intent view = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("content://com.quaranor.screen.recording.provider/external/Mobile%20Screen%20Recording/Screen-1.mp4",
                view.getData().toString());
    }

    @Test
    public void shareBuildsAChooser() throws Exception {
        recording("Screen-1.mp4", new byte[]{1});
        openMenuOfFirst(list(), 0);
        Intent chooser = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Uri stream = ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("content", stream.getScheme());
    }

    @Test
    public void deleteAfterYesRemovesFileAndTile() throws Exception {
        File file = recording("Screen-1.mp4", new byte[]{1});
        RecyclerView videos = list();
        openMenuOfFirst(videos, 2);
        TestSupport.confirm();
        assertFalse(file.exists());
        assertEquals(0, videos.getAdapter().getItemCount());
    }

    private EditVideoActivity editFirst(File source) throws Exception {
        // Each byte's value shows its track and position: video bytes run 0 to 39 and audio bytes
        // 100 to 139. The 10000 ms duration matches ten samples one second apart.
        MediaFormat video = MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, 720, 1280);
        video.setInteger(MediaFormat.KEY_MAX_INPUT_SIZE, SAMPLE_SIZE);
        MediaFormat audio = MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_AAC, 44100, 1);
        audio.setInteger(MediaFormat.KEY_MAX_INPUT_SIZE, SAMPLE_SIZE);
        byte[] videoSamples = new byte[10 * SAMPLE_SIZE];
        byte[] audioSamples = new byte[10 * SAMPLE_SIZE];
        for (int i = 0; i < videoSamples.length; i++) {
            videoSamples[i] = (byte) i;
            audioSamples[i] = (byte) (100 + i);
        }
        DataSource data = DataSource.toDataSource(source.getPath());
        ShadowMediaExtractor.addTrack(data, video, videoSamples);
        ShadowMediaExtractor.addTrack(data, audio, audioSamples);
        ShadowMediaMetadataRetriever.addMetadata(data, MediaMetadataRetriever.METADATA_KEY_DURATION, "10000");

        VideoListActivity list = Robolectric.setupActivity(VideoListActivity.class);
        RecyclerView videos = list.findViewById(R.id.videos_rv);
        TestSupport.waitFor(() -> videos.getAdapter() != null);
        openMenuOfFirst(videos, 1);
        ShadowActivity.IntentForResult edit = shadowOf(list).getNextStartedActivityForResult();
        // Edit is started for a result with request code 1004, and the editor is built from that
        // same intent.
        assertEquals(1004, edit.requestCode);
        return Robolectric.buildActivity(EditVideoActivity.class, edit.intent).setup().get();
    }

    /**
     * The progress values are passed in milliseconds, as the 3000 and 6000 in the tests show.
     */
    private static void trim(EditVideoActivity edit, int startMs, int endMs) {
        ((SeekBar) edit.findViewById(R.id.seek_start)).setProgress(startMs);
        ((SeekBar) edit.findViewById(R.id.seek_end)).setProgress(endMs);
        edit.findViewById(R.id.btn_save).performClick();
    }

    @Test
    public void editWritesOnlyTheChosenPartBesideTheOriginal() throws Exception {
        File source = recording("Screen-1.mp4", new byte[]{1});
        EditVideoActivity edit = editFirst(source);
        // The 10000 ms duration is shown as "00:10".
        assertEquals("00:10", ((TextView) edit.findViewById(R.id.video_length)).getText().toString());
        trim(edit, 3000, 6000);

        // The trimmed copy is written beside the source, named Trim-, something, then
        // -Screen-1.mp4.
        File[] trimmed = folder.listFiles((dir, name) -> name.startsWith("Trim-") && name.endsWith("-Screen-1.mp4"));
        assertEquals(1, trimmed.length);
        // seconds 3 to 6 of each track: bytes 12 to 27 of the video, then of the sound
        byte[] expected = new byte[32];
        // Sixteen bytes per track is four samples, at 3, 4, 5 and 6 seconds, so the sample at the
        // end time is kept.
        for (int i = 0; i < 16; i++) {
            expected[i] = (byte) (12 + i);
            expected[16 + i] = (byte) (112 + i);
        }
        assertArrayEquals(expected, Files.readAllBytes(trimmed[0].toPath()));
        // A successful save ends the editor with RESULT_OK.
        assertEquals(Activity.RESULT_OK, shadowOf(edit).getResultCode());
    }

    @Test
    public void editRefusesAnEndBeforeTheStart() throws Exception {
        EditVideoActivity edit = editFirst(recording("Screen-1.mp4", new byte[]{1}));
        trim(edit, 6000, 3000);
        // Only the source remains in the folder, and the editor stays open.
        assertEquals(1, folder.listFiles().length);
        assertFalse(edit.isFinishing());
    }
}
