/*
 * Lets the user pick a start and an end on two seek bars, in milliseconds, and copies that span of
 * the recording into a new MP4 in the same folder without re-encoding. onCreate reads the source
 * duration to size both bars, and a shared listener refreshes both time labels on any change. save
 * checks the range, names the output and calls trim, which moves samples from MediaExtractor to
 * MediaMuxer one track at a time. A failed trim deletes the partial output and keeps the screen
 * open; a successful one returns RESULT_OK and finishes.
 */
package com.quaranor.screen.recording.video;

import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.media.MediaMetadataRetriever;
import android.media.MediaMuxer;
import android.net.Uri;
import android.os.Bundle;
import android.text.format.DateUtils;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.akexorcist.localizationactivity.ui.LocalizationActivity;
import com.quaranor.screen.recording.R;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Trims the recording given as a file URI in the "edit_video" extra: the part between the chosen
 * start and end is saved as a new MP4 beside it.
 */
public class EditVideoActivity extends LocalizationActivity {

    File source;
    SeekBar seek_start, seek_end;
    TextView start_label, end_label;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_video);
        // The extra must be a URI string whose path part names the source file.
        source = new File(Uri.parse(getIntent().getStringExtra("edit_video")).getPath());
        // A duration of 0, from a missing key or an unreadable file, gives bars of size zero, so
        // save always refuses with the range message.
        int durationMs = readDurationMs(source);

        ((TextView) findViewById(R.id.video_name)).setText(source.getName());
        ((TextView) findViewById(R.id.video_length)).setText(DateUtils.formatElapsedTime(durationMs / 1000));
        start_label = findViewById(R.id.start_label);
        end_label = findViewById(R.id.end_label);
        seek_start = findViewById(R.id.seek_start);
        seek_end = findViewById(R.id.seek_end);

        SeekBar.OnSeekBarChangeListener showTimes = new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                start_label.setText(getString(R.string.trim_start) + " " + DateUtils.formatElapsedTime(seek_start.getProgress() / 1000));
                end_label.setText(getString(R.string.trim_end) + " " + DateUtils.formatElapsedTime(seek_end.getProgress() / 1000));
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        };
        seek_start.setOnSeekBarChangeListener(showTimes);
        seek_end.setOnSeekBarChangeListener(showTimes);
        // Both bars count in milliseconds. The end starts at the full length and the start at 0,
        // so saving without moving either bar copies the whole video.
        seek_start.setMax(durationMs);
        seek_end.setMax(durationMs);
        seek_end.setProgress(durationMs);
        // Called once by hand so the labels show the initial times before any bar moves.
        showTimes.onProgressChanged(seek_start, 0, false);

        findViewById(R.id.btn_save).setOnClickListener(v -> save());
    }

    private static int readDurationMs(File video) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(video.getPath());
            String duration = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
            return duration == null ? 0 : Integer.parseInt(duration);
        } catch (RuntimeException e) {
            return 0;
        } finally {
            try {
                retriever.release();
            } catch (IOException | RuntimeException ignored) {
                // nothing left to free
            }
        }
    }

    private void save() {
        // Milliseconds become microseconds, the unit MediaExtractor uses. The long literal keeps
        // large values from overflowing int.
        long startUs = seek_start.getProgress() * 1000L;
        long endUs = seek_end.getProgress() * 1000L;
        if (endUs <= startUs) {
            Toast.makeText(this, "The end must come after the start", Toast.LENGTH_SHORT).show();
            return;
        }
        SimpleDateFormat format = new SimpleDateFormat("yyyyMMdd-HHmmss", Locale.US);
        // The name is Trim-, the local time as yyyyMMdd-HHmmss, a dash, then the source name, in
        // the source's folder.
        File output = new File(source.getParentFile(), "Trim-" + format.format(new Date()) + "-" + source.getName());
        try {
            trim(source.getPath(), output.getPath(), startUs, endUs);
        } catch (IOException | RuntimeException e) {
            e.printStackTrace();
            // The muxer may already have created the file, so a failed trim removes the partial
            // output.
            output.delete();
            Toast.makeText(this, "Could not trim the video", Toast.LENGTH_SHORT).show();
            return;
        }
        Toast.makeText(this, "Saved file " + output, Toast.LENGTH_LONG).show();
        setResult(RESULT_OK);
        finish();
    }

    /**
     * Copies each track's samples from the sync sample at or before startUs up to endUs.
     */
    static void trim(String sourcePath, String outputPath, long startUs, long endUs) throws IOException {
        MediaExtractor extractor = new MediaExtractor();
        MediaMuxer muxer = null;
        try {
            extractor.setDataSource(sourcePath);
            muxer = new MediaMuxer(outputPath, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
            // Every track is added before start, because the muxer accepts no new track once
            // started. tracks[i] maps extractor index i to its muxer track.
            int[] tracks = new int[extractor.getTrackCount()];
            for (int i = 0; i < tracks.length; i++) {
                tracks[i] = muxer.addTrack(extractor.getTrackFormat(i));
            }
            muxer.start();
            MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
            for (int i = 0; i < tracks.length; i++) {
                MediaFormat format = extractor.getTrackFormat(i);
                // Sized from the track's KEY_MAX_INPUT_SIZE when present, else 1 << 20 bytes,
                // which is 1 MiB.
                ByteBuffer buffer = ByteBuffer.allocate(format.containsKey(MediaFormat.KEY_MAX_INPUT_SIZE)
                        ? format.getInteger(MediaFormat.KEY_MAX_INPUT_SIZE) : 1 << 20);
                extractor.selectTrack(i);
                // Only one track is selected at a time, so each seek and read walks that track
                // alone. The seek lands on the key frame at or before startUs, so the output may
                // begin slightly before the chosen start.
                extractor.seekTo(startUs, MediaExtractor.SEEK_TO_PREVIOUS_SYNC);
                // Ends when readSampleData returns a negative size at the track's end, or at the
                // first sample after endUs. Sample times are copied unchanged.
                while ((info.size = extractor.readSampleData(buffer, 0)) >= 0 && extractor.getSampleTime() <= endUs) {
                    info.offset = 0;
                    info.presentationTimeUs = extractor.getSampleTime();
                    info.flags = (extractor.getSampleFlags() & MediaExtractor.SAMPLE_FLAG_SYNC) != 0
                            ? MediaCodec.BUFFER_FLAG_KEY_FRAME : 0;
                    muxer.writeSampleData(tracks[i], buffer, info);
                    buffer.clear();
                    extractor.advance();
                }
                extractor.unselectTrack(i);
            }
            muxer.stop();
        } finally {
            if (muxer != null) {
                muxer.release();
            }
            extractor.release();
        }
    }
}
