/*
 * Plain holder for one listed recording: its path, name and duration text, set by direct field
 * writes.
 */
package com.quaranor.screen.recording.adapter;

/**
 * One recording of the videos list.
 */
public class VideoData {
    public String videoPath;
    public String videoName;
    public String Duration;

    public String getVideoPath() {
        return videoPath;
    }

    public String getVideoName() {
        return videoName;
    }
}
