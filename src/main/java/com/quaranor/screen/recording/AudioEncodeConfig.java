/*
 * Holds the microphone settings of a recording. ScreenRecorder uses the codec name to create the
 * encoder, the sample rate and channel count to set up AudioRecord, and toFormat to configure the
 * encoder.
 */
package com.quaranor.screen.recording;

import android.media.MediaFormat;

/**
 * Audio settings of a recording: the microphone, encoded by the named codec.
 */
public class AudioEncodeConfig {
    final String codecName;
    final String mimeType;
    final int bitRate;
    final int sampleRate;
    final int channelCount;
    final int profile;

    public AudioEncodeConfig(String codecName, String mimeType, int bitRate, int sampleRate,
                             int channelCount, int profile) {
        this.codecName = codecName;
        this.mimeType = mimeType;
        this.bitRate = bitRate;
        this.sampleRate = sampleRate;
        this.channelCount = channelCount;
        this.profile = profile;
    }

    /**
     * Builds the encoder format from the mime type, sample rate and channel count, then adds the
     * AAC profile and bit rate, so the encoder and the microphone share the same values.
     */
    MediaFormat toFormat() {
        MediaFormat format = MediaFormat.createAudioFormat(mimeType, sampleRate, channelCount);
        format.setInteger(MediaFormat.KEY_AAC_PROFILE, profile);
        format.setInteger(MediaFormat.KEY_BIT_RATE, bitRate);
        return format;
    }

    @Override
    public String toString() {
        return "AudioEncodeConfig{codecName='" + codecName + "', mimeType='" + mimeType
                + "', bitRate=" + bitRate + ", sampleRate=" + sampleRate
                + ", channelCount=" + channelCount + ", profile=" + profile + "}";
    }
}
