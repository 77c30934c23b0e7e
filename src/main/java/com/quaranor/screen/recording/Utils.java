package com.quaranor.screen.recording;

import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.os.Handler;
import android.os.Looper;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;

/**
 * Encoder look-ups and readable names of codec constants for the log.
 */
public class Utils {

    public interface Callback {
        void onResult(MediaCodecInfo[] infos);
    }

    /**
     * Looks the encoders up on another thread and hands them to the callback on the main thread.
     */
    public static void findEncodersByTypeAsync(String mimeType, Callback callback) {
        Handler main = new Handler(Looper.getMainLooper());
        new Thread(() -> {
            MediaCodecInfo[] infos = findEncodersByType(mimeType);
            main.post(() -> callback.onResult(infos));
        }, "EncoderLookup").start();
    }

    /**
     * The encoders of the device that take the given mime type.
     */
    public static MediaCodecInfo[] findEncodersByType(String mimeType) {
        List<MediaCodecInfo> infos = new ArrayList<>();
        for (MediaCodecInfo info : new MediaCodecList(MediaCodecList.REGULAR_CODECS).getCodecInfos()) {
            if (!info.isEncoder()) {
                continue;
            }
            for (String type : info.getSupportedTypes()) {
                if (type.equalsIgnoreCase(mimeType)) {
                    infos.add(info);
                    break;
                }
            }
        }
        return infos.toArray(new MediaCodecInfo[0]);
    }

    public static String avcProfileLevelToString(MediaCodecInfo.CodecProfileLevel avcProfileLevel) {
        return constantName(MediaCodecInfo.CodecProfileLevel.class, "AVCProfile", avcProfileLevel.profile)
                + "-" + constantName(MediaCodecInfo.CodecProfileLevel.class, "AVCLevel", avcProfileLevel.level);
    }

    public static String toHumanReadable(int colorFormat) {
        return constantName(MediaCodecInfo.CodecCapabilities.class, "COLOR_", colorFormat);
    }

    /**
     * The name of the public static int constant of the class that has the prefix and the value,
     * or the value itself when there is none.
     */
    private static String constantName(Class<?> type, String prefix, int value) {
        for (Field field : type.getFields()) {
            try {
                if (Modifier.isStatic(field.getModifiers()) && field.getType() == int.class
                        && field.getName().startsWith(prefix) && field.getInt(null) == value) {
                    return field.getName().substring(prefix.length());
                }
            } catch (IllegalAccessException ignored) {
                // public fields are readable
            }
        }
        return String.valueOf(value);
    }
}
