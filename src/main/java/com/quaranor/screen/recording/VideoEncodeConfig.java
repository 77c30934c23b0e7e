package com.quaranor.screen.recording;

import android.media.MediaCodecInfo;
import android.media.MediaFormat;

/**
 * Video settings of a recording. The size is static: the screens read it through the class to name
 * the file of the recording they just configured.
 */
public class VideoEncodeConfig {
    public static int width;
    public static int height;
    final int bitrate;
    final int framerate;
    final int iframeInterval;
    final String codecName;
    final String mimeType;

    public VideoEncodeConfig(int width, int height, int bitrate, int framerate, int iframeInterval,
                             String codecName, String mimeType) {
        VideoEncodeConfig.width = width;
        VideoEncodeConfig.height = height;
        this.bitrate = bitrate;
        this.framerate = framerate;
        this.iframeInterval = iframeInterval;
        this.codecName = codecName;
        this.mimeType = mimeType;
    }

    /**
     * The format the encoder is configured with; its input is a surface.
     */
    MediaFormat toFormat() {
        MediaFormat format = MediaFormat.createVideoFormat(mimeType, width, height);
        format.setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface);
        format.setInteger(MediaFormat.KEY_BIT_RATE, bitrate);
        format.setInteger(MediaFormat.KEY_FRAME_RATE, framerate);
        format.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, iframeInterval);
        return format;
    }

    @Override
    public String toString() {
        return "VideoEncodeConfig{width=" + width + ", height=" + height + ", bitrate=" + bitrate
                + ", framerate=" + framerate + ", iframeInterval=" + iframeInterval
                + ", codecName='" + codecName + "', mimeType='" + mimeType + "'}";
    }
}
