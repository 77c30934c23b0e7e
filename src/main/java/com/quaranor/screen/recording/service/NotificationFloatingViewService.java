/*
 * Shows a draggable widget over other apps and, when it is tapped, saves one screenshot as a PNG
 * using the MediaProjection held in SSActivity.ssMediaProjection. A tap hides the widget, waits
 * one second, then builds a virtual display that mirrors the screen into an ImageReader. The
 * reader's listener writes a single frame while flag is set, then shows the widget again. The
 * orientation listener rebuilds the display when the rotation changes, and the projection stop
 * callback tears it down. The capture fields (mDisplay, mDensity, mWidth, mHeight, mImageReader,
 * mVirtualDisplay) are shared across these callbacks.
 */
package com.quaranor.screen.recording.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.hardware.display.DisplayManager;
import android.hardware.display.VirtualDisplay;
import android.media.Image;
import android.media.ImageReader;
import android.media.projection.MediaProjection;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.OrientationEventListener;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.Toast;

import com.quaranor.screen.recording.AppHelper;
import com.quaranor.screen.recording.R;
import com.quaranor.screen.recording.screenshot.SSActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class NotificationFloatingViewService extends Service {

    private static final String SCREENCAP_NAME = "screencap";
    private static int IMAGES_PRODUCED;
    /**
     * Passed to createVirtualDisplay: OWN_CONTENT_ONLY makes the virtual display show only what is
     * rendered into it, and PUBLIC makes it a public display.
     */
    private static final int VIRTUAL_DISPLAY_FLAGS = DisplayManager.VIRTUAL_DISPLAY_FLAG_OWN_CONTENT_ONLY | DisplayManager.VIRTUAL_DISPLAY_FLAG_PUBLIC;

    /**
     * Created in onCreate on the main thread, so the reader listener, display and stop-callback
     * work posted through it run there, one at a time.
     */
    Handler fHandler;
    private int mWidth;
    private int mHeight;
    private int mRotation;
    private OrientationChangeCallback mOrientationChangeCallback;
    public static final String CAPTURE_ACTION = "CaptureAction";
    ImageView N_close_btn;
    View N_collapse_view;
    private View fFloatingView;

    /**
     * Application context, used for the toast, the service intents and the orientation listener.
     */
    Context contex;
    ImageReader mImageReader;
    private int mDensity;
    private WindowManager mWindowManager;
    Display mDisplay;
    VirtualDisplay mVirtualDisplay;
    /**
     * Set by a tap on the widget and cleared after one image is saved, so each capture writes a
     * single file while the virtual display keeps producing frames.
     */
    Boolean flag = false;

    @Override
    public void onCreate() {
        super.onCreate();
        // Inflated with no parent because the window manager attaches it as its own window below.
        fFloatingView = LayoutInflater.from(this).inflate(R.layout.layout_ff_widget, null);

        contex = getApplicationContext();

        int LAYOUT_FLAG;
        // From Android O on, overlay windows must use TYPE_APPLICATION_OVERLAY, while older
        // releases use TYPE_PHONE.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            LAYOUT_FLAG = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
        } else {
            LAYOUT_FLAG = WindowManager.LayoutParams.TYPE_PHONE;
        }
        // WRAP_CONTENT sizes the window to the widget, FLAG_NOT_FOCUSABLE lets key input reach the
        // app underneath, and TRANSLUCENT allows transparent areas.
        params = new WindowManager.LayoutParams(
                WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.WRAP_CONTENT,
                LAYOUT_FLAG,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                PixelFormat.TRANSLUCENT);
        // Top-left gravity makes x and y plain offsets from the screen's top-left corner, which
        // the drag code changes. The widget starts 100 px down.
        params.gravity = Gravity.TOP | Gravity.LEFT;
        params.x = 0;
        params.y = 100;

        //Add the view to the window
        mWindowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
        mWindowManager.addView(fFloatingView, params);

        N_collapse_view = fFloatingView.findViewById(R.id.N_collapse_view);
        N_close_btn = fFloatingView.findViewById(R.id.N_close_btn);

        // Ends the projection, stops the service and hides the widget. onDestroy then removes the
        // view from the window.
        N_close_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
               // Stops the  MediaProjection session
                if (SSActivity.ssMediaProjection != null) {
                    SSActivity.ssMediaProjection.stop();
                }
                stopSelf();
                stopService(new Intent(contex, NotificationFloatingViewService.class));
                fFloatingView.setVisibility(View.GONE);
            }
        });
        fHandler = new Handler();

        // Tells a tap from a drag by how far the finger moved between down and up. Drags move the
        // window, and taps on the collapsed widget start a capture.
        fFloatingView.findViewById(R.id.root_container).setOnTouchListener(new View.OnTouchListener() {
            private int initialX;
            private int initialY;
            private float initialTouchX;
            private float initialTouchY;

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        // Start positions of both the window and the finger, so each move sets an
                        // absolute offset instead of adding up small steps.
                        initialX = params.x;
                        initialY = params.y;
                        initialTouchX = event.getRawX();
                        initialTouchY = event.getRawY();
                        return true;
                    case MotionEvent.ACTION_UP:
                        int Xdiff = (int) (event.getRawX() - initialTouchX);
                        int Ydiff = (int) (event.getRawY() - initialTouchY);
                        // Under 10 px on both axes counts as a tap. Down at (200, 300) and up at
                        // (205, 308) gives 5 and 8, a tap. Up at (215, 300) gives 15 on x and only
                        // ends a drag.
                        if (Math.abs(Xdiff) < 10 && Math.abs(Ydiff) < 10) {
                            if (isViewCollapsed()) {
                                try {
                                    // Hidden first so the widget is not in the picture. It is
                                    // shown again by the image listener or by the error paths.
                                    fFloatingView.setVisibility(View.GONE);
                                    if (SSActivity.ssMediaProjection != null) {
                                        // The folder named by AppHelper.destination is created
                                        // only when the app's external files directory is
                                        // available.
                                        if (getExternalFilesDir(null) != null) {
                                            File destination = new File(String.valueOf(AppHelper.destination));
                                            if (!destination.exists()) {
                                                destination.mkdirs();
                                            }
                                        }
                                        DisplayMetrics metrics = getResources().getDisplayMetrics();
                                        mDensity = metrics.densityDpi;
                                        // Stored for createVirtualDisplay and the orientation
                                        // listener, which read them later.
                                        mDisplay = mWindowManager.getDefaultDisplay();
                                        // start capturing after a short delay so the hidden widget is not captured
                                        new Handler().postDelayed(new Runnable() {
                                            @Override
                                            public void run() {

                                                // Set before the display exists so that the first
                                                // frames it renders are the ones the listener saves.
                                                flag = true;
                                                createVirtualDisplay();
                                                // A listener from an earlier tap is disabled before
                                                // it is replaced, so only one listener rebuilds the
                                                // display.
                                                if (mOrientationChangeCallback != null)
                                                    mOrientationChangeCallback.disable();
                                                mOrientationChangeCallback = new OrientationChangeCallback(contex);
                                                if (mOrientationChangeCallback.canDetectOrientation()) {
                                                    mOrientationChangeCallback.enable();
                                                }
                                                SSActivity.ssMediaProjection.registerCallback(new MediaProjectionStopCallback(), fHandler);
                                            }
                                        }, 1000);
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                        return true;
                    case MotionEvent.ACTION_MOVE:
                        // New position is the start position plus the finger's total movement. For
                        // example, start x 0 and a finger moving from 200 to 260 give x 60.
                        params.x = initialX + (int) (event.getRawX() - initialTouchX);
                        params.y = initialY + (int) (event.getRawY() - initialTouchY);
                        mWindowManager.updateViewLayout(fFloatingView, params);
                        return true;
                }
                // Other actions are not consumed.
                return false;
            }
        });
    }

    WindowManager.LayoutParams params;

    /*Capturing Image*/
    private class ImageAvailableListener implements ImageReader.OnImageAvailableListener {
        @Override
        public void onImageAvailable(ImageReader imageReader) {
            FileOutputStream fos = null;
            Bitmap bitmap = null;
            Image image = null;

            try {
                // acquireLatestImage drops older queued frames and returns null when no frame is
                // ready.
                image = imageReader.acquireLatestImage();
                if (flag && image != null) {
                    Image.Plane[] planes = image.getPlanes();
                    ByteBuffer buffer = planes[0].getBuffer();

                    int pixelStride = planes[0].getPixelStride();
                    int rowStride = planes[0].getRowStride();
                    // Bytes at the end of each row beyond the visible pixels. With width 1080,
                    // pixelStride 4 and rowStride 4352, this gives 4352 − 4320 = 32 bytes, so the
                    // bitmap is 1080 + 8 = 1088 pixels wide and its rows match the buffer's. The
                    // PNG keeps those extra columns.
                    int rowPadding = rowStride - pixelStride * mWidth;

                    // create bitmap
                    bitmap = Bitmap.createBitmap(mWidth + rowPadding / pixelStride, mHeight, Bitmap.Config.ARGB_8888);
                    bitmap.copyPixelsFromBuffer(buffer);
                    SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd-HHmmss", Locale.US);
                    // Named by capture time to the second, in Locale.US so the digits stay ASCII.
                    // Two captures in the same second write to the same path.
                    fos = new FileOutputStream(AppHelper.destination + "/myscreen_" + sdf.format(new Date()) + ".png");
                    bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
                    Toast.makeText(contex, "Capture", Toast.LENGTH_SHORT).show();
                    // After this, later frames are acquired and closed without being written,
                    // while the virtual display keeps running.
                    flag = false;
                    fFloatingView.setVisibility(View.VISIBLE);
                }
            } catch (Exception e) {
                e.printStackTrace();
                // The capture is given up, so the widget comes back for another tap.
                flag = false;
                fFloatingView.setVisibility(View.VISIBLE);
            } finally {
                if (fos != null) {
                    try {
                        fos.close();
                    } catch (IOException ioe) {
                        ioe.printStackTrace();
                    }

                }

                if (bitmap != null) {
                    bitmap.recycle();
                }

                // Closing returns the buffer to the reader, which holds at most two. Without this,
                // acquiring fails once both are held.
                if (image != null) {
                    image.close();
                }
            }
        }

    }

    /*Releases the capture resources when the projection stops*/
    private class MediaProjectionStopCallback extends MediaProjection.Callback {
        @Override
        public void onStop() {
            Log.e("ScreenCapture", "stopping projection.");
            // Cleanup is posted to fHandler, the thread where the reader listener runs, so it
            // never runs in the middle of saving a frame.
            fHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (mVirtualDisplay != null) mVirtualDisplay.release();
                    if (mImageReader != null)
                        mImageReader.setOnImageAvailableListener(null, null);
                    if (mOrientationChangeCallback != null)
                        mOrientationChangeCallback.disable();
                    SSActivity.ssMediaProjection.unregisterCallback(MediaProjectionStopCallback.this);
                }
            });
        }
    }

    // Re-creates the virtual display when the screen rotates
    private class OrientationChangeCallback extends OrientationEventListener {
        OrientationChangeCallback(Context context) {
            super(context);
        }

        @Override
        public void onOrientationChanged(int orientation) {
            // The listener fires on small sensor angle changes, but only a change in the display's
            // rotation value rebuilds anything. mRotation starts at 0, the value of
            // Surface.ROTATION_0.
            final int rotation = mDisplay.getRotation();
            if (rotation != mRotation) {
                mRotation = rotation;
                try {
                    // clean up
                    if (mVirtualDisplay != null) mVirtualDisplay.release();
                    if (mImageReader != null)
                        mImageReader.setOnImageAvailableListener(null, null);
                    // re-create virtual display depending on device width / height
                    createVirtualDisplay();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

    }

    /**
     * Size is read on every call so width and height follow the current rotation. The display and
     * reader of an earlier call are released first. On failure the exception is printed, no
     * capture starts and the widget is shown again.
     */
    private void createVirtualDisplay() {
        // The size is read again here, so after a rotation the width and height swap and the new
        // reader matches the screen.
        try {
            // get width and height
            Point size = new Point();
            mDisplay.getSize(size);
            mWidth = size.x;
            mHeight = size.y;
            if (mVirtualDisplay != null) mVirtualDisplay.release();
            if (mImageReader != null) mImageReader.close();

            // Two buffers let the display fill one frame while another is being read. RGBA_8888
            // gives the four-byte pixels that the listener copies into an ARGB_8888 bitmap.
            mImageReader = ImageReader.newInstance(mWidth, mHeight, PixelFormat.RGBA_8888, 2);
            // Mirrors the screen into the reader's surface at the screen's size and density, with
            // callbacks on fHandler.
            mVirtualDisplay = SSActivity.ssMediaProjection.createVirtualDisplay(SCREENCAP_NAME, mWidth, mHeight, mDensity, VIRTUAL_DISPLAY_FLAGS, mImageReader.getSurface(), null, fHandler);
            mImageReader.setOnImageAvailableListener(new ImageAvailableListener(), fHandler);
        } catch (Exception e) {
            e.printStackTrace();
            flag = false;
            fFloatingView.setVisibility(View.VISIBLE);
        }
    }

    private boolean isViewCollapsed() {
        // True when the collapsed view is visible or there is no widget. Taps start a capture only
        // in that state.
        return fFloatingView == null || fFloatingView.findViewById(R.id.N_collapse_view).getVisibility() == View.VISIBLE;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Removes the overlay window so it does not stay on screen after the service ends.
        if (fFloatingView != null) mWindowManager.removeView(fFloatingView);
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
        // Swiping the app's task away starts the service again, so the widget reappears.
        startService(new Intent(contex,NotificationFloatingViewService.class));
        Log.e("Killed", "App Killed");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // START_STICKY asks the system to recreate the service after it has been killed.
        return START_STICKY;
    }
}
