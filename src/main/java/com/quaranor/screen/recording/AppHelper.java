package com.quaranor.screen.recording;

import java.io.File;

/**
 * State shared by the screenshot screens: the screenshots folder and the image that ViewActivity
 * shows.
 */
public class AppHelper {
    public static File destination;
    public static String saved_image_path;
}
