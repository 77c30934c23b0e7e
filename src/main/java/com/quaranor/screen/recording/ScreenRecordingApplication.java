package com.quaranor.screen.recording;

import android.app.Application;

import com.appizona.yehiahd.fastsave.FastSave;

/**
 * Prepares FastSave before any screen reads it.
 */
public class ScreenRecordingApplication extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        FastSave.init(this);
    }
}
