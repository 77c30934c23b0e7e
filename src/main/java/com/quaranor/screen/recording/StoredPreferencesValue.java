/*
 * Every accessor takes its preference key from the caller and goes through preferences, so which
 * setting is read or written depends on the key alone, not on the method name. String values go
 * through get, getPosition and set; only the language is stored as an int.
 */
package com.quaranor.screen.recording;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/**
 * The recording settings in the app's default preferences. Positions default to "0" and each value
 * to the first entry of its picker, so a recording made before Settings was opened is valid.
 */
public class StoredPreferencesValue {

    private static SharedPreferences preferences(Context context) {
        // The application context gives the same preferences file whatever screen or service
        // passes its context.
        return PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
    }

    private static String get(String key, Context context, int defaultArray) {
        // The default is read from resources on every call; for example, it is the first item of
        // R.array.resolutions when no resolution was saved. An empty array would throw
        // ArrayIndexOutOfBoundsException.
        return preferences(context).getString(key, context.getResources().getStringArray(defaultArray)[0]);
    }

    private static String getPosition(String key, Context context) {
        return preferences(context).getString(key, "0");
    }

    private static void set(String key, String value, Context context) {
        // apply writes to disk in the background but updates the in-memory values at once, so a
        // get right after a set already sees the new value.
        preferences(context).edit().putString(key, value).apply();
    }

    public static String getResolution(String key, Context context) {
        return get(key, context, R.array.resolutions);
    }

    /**
     * All setters share set, so a value and a position are told apart only by the key the caller
     * passes.
     */
    public static void setResolution(String key, String value, Context context) {
        set(key, value, context);
    }

    public static String getPosResolution(String key, Context context) {
        return getPosition(key, context);
    }

    public static void setposResolution(String key, String value, Context context) {
        set(key, value, context);
    }

    public static String getBitrate(String key, Context context) {
        return get(key, context, R.array.bitrates);
    }

    public static void setBitrate(String key, String value, Context context) {
        set(key, value, context);
    }

    public static String getPosBitrate(String key, Context context) {
        return getPosition(key, context);
    }

    public static void setPosBitrate(String key, String value, Context context) {
        set(key, value, context);
    }

    public static String getFramerate(String key, Context context) {
        return get(key, context, R.array.framerates);
    }

    public static void setFramerate(String key, String value, Context context) {
        set(key, value, context);
    }

    public static String getPosFramerate(String key, Context context) {
        return getPosition(key, context);
    }

    public static void setPosFramerate(String key, String value, Context context) {
        set(key, value, context);
    }

    public static String getoriention(String key, Context context) {
        return get(key, context, R.array.orientations);
    }

    public static void setoriention(String key, String value, Context context) {
        set(key, value, context);
    }

    public static String getPosoriention(String key, Context context) {
        return getPosition(key, context);
    }

    public static void setPosoriention(String key, String value, Context context) {
        set(key, value, context);
    }

    public static String getframeinterval(String key, Context context) {
        // The key-frame interval has a value getter and setter but no position pair.
        return get(key, context, R.array.iframe_intervals);
    }

    public static void setframeinterval(String key, String value, Context context) {
        set(key, value, context);
    }

    public static int getLanguage(String key, Context context) {
        // The language is kept as an int index, default 0, through getInt and putInt rather than
        // the string helpers.
        return preferences(context).getInt(key, 0);
    }

    public static void setLanguage(String key, int value, Context context) {
        preferences(context).edit().putInt(key, value).apply();
    }
}
