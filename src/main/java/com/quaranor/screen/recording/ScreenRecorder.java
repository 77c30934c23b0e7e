/*
 * Drives a screen recording on one background thread. prepare builds the video encoder, whose
 * input surface backs a virtual display of the projection, an optional audio encoder fed from an
 * AudioRecord, and a MediaMuxer. The loop moves encoded output into the muxer and microphone
 * buffers into the audio encoder until quit sets the flag. It then sends end of stream, drains for
 * at most STOP_TIMEOUT_MS and releases everything. setCallback must be called before start,
 * because onStart, onRecording and onStop are all posted to the main thread through mCallback.
 */
package com.quaranor.screen.recording;

import android.hardware.display.DisplayManager;
import android.hardware.display.VirtualDisplay;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaCodec;
import android.media.MediaMuxer;
import android.media.MediaRecorder;
import android.media.projection.MediaProjection;
import android.os.Handler;
import android.os.Looper;
import android.view.Surface;

import java.nio.ByteBuffer;

/**
 * Records the screen of a media projection, and the microphone when an audio config is given, into
 * an MP4 file. The work runs on its own thread; the callback is called on the main thread.
 */
public class ScreenRecorder {

    public interface Callback {
        void onStop(Throwable error);

        void onStart();

        void onRecording(long presentationTimeUs);
    }

    /**
     * Wait for a codec buffer, in microseconds: 10_000 µs is 10 ms per dequeue.
     */
    private static final long TIMEOUT_US = 10_000;
    /** How long the end waits for the encoders' end of stream before releasing them anyway. */
    private static final long STOP_TIMEOUT_MS = 500;

    private final VideoEncodeConfig mVideoConfig;
    private final AudioEncodeConfig mAudioConfig;
    private final int mDpi;
    private final MediaProjection mProjection;
    private final String mDstPath;
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());
    /**
     * Volatile because quit is called from other threads, such as the projection callback on the
     * main thread, while the recording thread polls the flag.
     */
    private volatile boolean mQuit;
    private Callback mCallback;

    private MediaCodec mVideoEncoder;
    private MediaCodec mAudioEncoder;
    private AudioRecord mMic;
    private Surface mSurface;
    private VirtualDisplay mVirtualDisplay;
    private MediaMuxer mMuxer;
    private int mVideoTrack = -1;
    private int mAudioTrack = -1;
    private boolean mMuxerStarted;
    private boolean mVideoEnded;
    private boolean mAudioEnded;

    /**
     * When the projection is stopped from outside, the recording ends as if quit had been called.
     */
    private final MediaProjection.Callback mProjectionCallback = new MediaProjection.Callback() {
        @Override
        public void onStop() {
            quit();
        }
    };

    public ScreenRecorder(VideoEncodeConfig video, AudioEncodeConfig audio, int dpi,
                          MediaProjection projection, String dstPath) {
        mVideoConfig = video;
        mAudioConfig = audio;
        mDpi = dpi;
        mProjection = projection;
        mDstPath = dstPath;
    }

    public void setCallback(Callback callback) {
        mCallback = callback;
    }

    public String getSavedPath() {
        return mDstPath;
    }

    public void start() {
        new Thread(this::record, "ScreenRecorder").start();
    }

    /**
     * Ends the recording; the recorder then finishes the file and calls onStop.
     */
    public void quit() {
        mQuit = true;
    }

    private void record() {
        Throwable error = null;
        try {
            prepare();
            // Posted only after prepare succeeds, so onStart never comes for a recording that
            // failed to set up. A failed prepare goes straight to release and then to onStop with
            // the error.
            mMainHandler.post(mCallback::onStart);
            while (!mQuit) {
                drainVideo();
                if (mAudioEncoder != null) {
                    feedMicrophone(false);
                    drainAudio();
                }
            }
            // The video input is a surface, so its end of stream is signalled on the codec. Audio
            // instead gets an empty buffer flagged as the last.
            mVideoEncoder.signalEndOfInputStream();
            if (mAudioEncoder != null) {
                feedMicrophone(true);
            }
            // 500 ms becomes 500_000_000 ns. The loop stops once both encoders report end of
            // stream or this deadline passes, so a codec that never ends cannot hang the thread.
            long deadline = System.nanoTime() + STOP_TIMEOUT_MS * 1_000_000;
            while ((!mVideoEnded || (mAudioEncoder != null && !mAudioEnded))
                    && System.nanoTime() < deadline) {
                drainVideo();
                if (mAudioEncoder != null) {
                    drainAudio();
                }
            }
        } catch (Exception e) {
            error = e;
        }
        Throwable releaseError = release();
        // A failure during recording is reported in preference to a failure during release.
        Throwable result = error != null ? error : releaseError;
        mMainHandler.post(() -> mCallback.onStop(result));
    }

    private void prepare() throws Exception {
        mVideoEncoder = MediaCodec.createByCodecName(mVideoConfig.codecName);
        mVideoEncoder.configure(mVideoConfig.toFormat(), null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
        // The input surface must be created after configure and before start, as MediaCodec
        // requires.
        mSurface = mVideoEncoder.createInputSurface();
        mVideoEncoder.start();
        if (mAudioConfig != null) {
            mAudioEncoder = MediaCodec.createByCodecName(mAudioConfig.codecName);
            mAudioEncoder.configure(mAudioConfig.toFormat(), null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
            mAudioEncoder.start();
            int channels = mAudioConfig.channelCount == 2 ? AudioFormat.CHANNEL_IN_STEREO : AudioFormat.CHANNEL_IN_MONO;
            int bufferSize = AudioRecord.getMinBufferSize(mAudioConfig.sampleRate, channels, AudioFormat.ENCODING_PCM_16BIT);
            mMic = new AudioRecord(MediaRecorder.AudioSource.MIC, mAudioConfig.sampleRate, channels,
                    AudioFormat.ENCODING_PCM_16BIT, Math.max(bufferSize, 4096) * 2);
            mMic.startRecording();
        }
        mMuxer = new MediaMuxer(mDstPath, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
        mProjection.registerCallback(mProjectionCallback, mMainHandler);
        // The display size comes from the static fields of VideoEncodeConfig, which hold the
        // values of the config built last.
        mVirtualDisplay = mProjection.createVirtualDisplay("ScreenRecorder-display",
                VideoEncodeConfig.width, VideoEncodeConfig.height, mDpi,
                DisplayManager.VIRTUAL_DISPLAY_FLAG_PUBLIC, mSurface, null, null);
    }

    /**
     * Moves one buffer of microphone sound into the audio encoder, marked as the last one at the
     * end.
     */
    private void feedMicrophone(boolean last) {
        // While recording, the call does not wait, so a busy encoder only skips this round. The
        // final end-of-stream buffer waits up to TIMEOUT_US.
        int index = mAudioEncoder.dequeueInputBuffer(last ? TIMEOUT_US : 0);
        if (index < 0) {
            return;
        }
        ByteBuffer buffer = mAudioEncoder.getInputBuffer(index);
        // A negative read result is clamped to 0, so a microphone error queues an empty buffer
        // instead of failing the loop.
        int read = last ? 0 : Math.max(0, mMic.read(buffer, buffer.capacity()));
        long presentationTimeUs = System.nanoTime() / 1000;
        mAudioEncoder.queueInputBuffer(index, 0, read, presentationTimeUs,
                last ? MediaCodec.BUFFER_FLAG_END_OF_STREAM : 0);
    }

    /*
     * An encoder's output is taken only once the muxer runs or while its format is still unknown,
     * so that no sample comes before the muxer has every track.
     */
    private void drainVideo() {
        // For example, when video reports its format first it gets track 0, but the muxer waits
        // for audio. Video output then stays in the codec until the audio format arrives and
        // starts the muxer.
        if (mVideoTrack < 0 || mMuxerStarted) {
            mVideoEnded |= drain(mVideoEncoder, true);
        }
    }

    private void drainAudio() {
        if (mAudioTrack < 0 || mMuxerStarted) {
            mAudioEnded |= drain(mAudioEncoder, false);
        }
    }

    /**
     * Takes one output of the encoder into the muxer; true at its end of stream.
     */
    private boolean drain(MediaCodec encoder, boolean video) {
        MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
        int index = encoder.dequeueOutputBuffer(info, TIMEOUT_US);
        if (index == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
            int track = mMuxer.addTrack(encoder.getOutputFormat());
            if (video) {
                mVideoTrack = track;
            } else {
                mAudioTrack = track;
            }
            // The muxer starts as soon as every expected track exists: video alone, or video and
            // audio when an audio encoder exists.
            if (mVideoTrack >= 0 && (mAudioEncoder == null || mAudioTrack >= 0)) {
                mMuxer.start();
                mMuxerStarted = true;
            }
            return false;
        }
        if (index < 0) {
            return false;
        }
        // Codec config data is already in the track's format.
        if ((info.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) == 0 && info.size > 0) {
            ByteBuffer data = encoder.getOutputBuffer(index);
            data.position(info.offset).limit(info.offset + info.size);
            mMuxer.writeSampleData(video ? mVideoTrack : mAudioTrack, data, info);
            long presentationTimeUs = info.presentationTimeUs;
            mMainHandler.post(() -> mCallback.onRecording(presentationTimeUs));
        }
        // The buffer goes back to the codec even when nothing was written, or the encoder would
        // run out of output buffers.
        encoder.releaseOutputBuffer(index, false);
        return (info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0;
    }

    /**
     * Releases everything in turn, even after a failed step, and returns the first failure.
     */
    private Throwable release() {
        // In this order the display stops drawing into the surface before the encoders and surface
        // are released. The muxer is stopped only if it started, since stopping an unstarted
        // MediaMuxer throws.
        Runnable[] steps = {
                () -> mProjection.unregisterCallback(mProjectionCallback),
                () -> { if (mVirtualDisplay != null) mVirtualDisplay.release(); },
                mProjection::stop,
                () -> { if (mMic != null) { mMic.stop(); mMic.release(); } },
                () -> { if (mVideoEncoder != null) { mVideoEncoder.stop(); mVideoEncoder.release(); } },
                () -> { if (mAudioEncoder != null) { mAudioEncoder.stop(); mAudioEncoder.release(); } },
                () -> { if (mSurface != null) mSurface.release(); },
                () -> { if (mMuxer != null) { if (mMuxerStarted) mMuxer.stop(); mMuxer.release(); } },
        };
        Throwable error = null;
        // Only RuntimeException is caught. The null checks inside the steps cover fields that a
        // failed prepare left unset.
        for (Runnable step : steps) {
            try {
                step.run();
            } catch (RuntimeException e) {
                if (error == null) {
                    error = e;
                }
            }
        }
        return error;
    }
}
