/*
 * Robolectric tests drive the screenshot feature from the capture prompt to the saved files. An
 * accepted prompt starts the floating button service, a tap on its button captures one frame into
 * the public "Mobile Screenshots" folder, and the grid activity lists, opens, shares and deletes
 * the PNGs found there. ShadowFrame gives each captured image a pixel buffer, so a posted frame
 * can become a file. The main looper is idled after most UI steps so that posted work has run
 * before the assertions.
 */
package com.quaranor.screen.recording.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.hardware.display.DisplayManager;
import android.media.Image;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.OrientationEventListener;
import android.view.Surface;
import android.view.View;
import android.widget.ImageView;

import com.quaranor.screen.recording.AppHelper;
import com.quaranor.screen.recording.R;
import com.quaranor.screen.recording.StartServiceActivity;
import com.quaranor.screen.recording.TestSupport;
import com.quaranor.screen.recording.ViewActivity;
import com.quaranor.screen.recording.screenshot.SSActivity;
import com.quaranor.screen.recording.screenshot.ScreenshotActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowImageReader;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.ByteBuffer;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ScreenshotTest.ShadowFrame.class)
public class ScreenshotTest {

    /** A captured frame with its pixels, which Robolectric's image leaves out. */
    @Implements(className = "android.media.ImageReader$SurfaceImage")
    public static class ShadowFrame extends ShadowImageReader.ShadowSurfaceImage {
        /**
         * Returns one plane of width × height × 4 zero bytes, with a row stride of width × 4 and a
         * pixel stride of 4. The pixels are packed with no row padding, so a 720-wide frame has a
         * 2880-byte row stride. Each call allocates a new buffer, which that plane's getBuffer
         * then always returns.
         */
        @Implementation
        protected Image.Plane[] getPlanes() {
            ByteBuffer pixels = ByteBuffer.allocate(getWidth() * getHeight() * 4);
            return new Image.Plane[]{new Image.Plane() {
                @Override
                public int getRowStride() {
                    return getWidth() * 4;
                }

                @Override
                public int getPixelStride() {
                    return 4;
                }

                @Override
                public ByteBuffer getBuffer() {
                    return pixels;
                }
            }};
        }
    }

    private final Application app = RuntimeEnvironment.getApplication();
    private File folder;

    @Before
    public void setUp() {
        TestSupport.deviceStorage();
        // The folder is resolved for each test but not created here, so the first grid in the
        // empty-folder test may find no folder at all.
        folder = Environment.getExternalStoragePublicDirectory("Mobile Screenshots");
    }

    /**
     * Writes a 4×4 ARGB PNG at quality 100, creating the folder first. Only the file's name and
     * presence matter to the grid. The stream is closed before returning, so the file is complete
     * before any activity reads it.
     */
    private File screenshot(String name) throws Exception {
        folder.mkdirs();
        File file = new File(folder, name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }

    private ScreenshotActivity grid() {
        // A fresh activity is built for each call, so files written since the last grid are
        // listed.
        ScreenshotActivity grid = Robolectric.setupActivity(ScreenshotActivity.class);
        shadowOf(Looper.getMainLooper()).idle();
        return grid;
    }

    /** The capture prompt that the activity asked for, past the overlay settings request. */
    private static Intent capturePrompt(Activity activity) {
        // Skips every request for a result whose code is not 100. If none has that code, the next
        // lookup returns null and reading its request code throws.
        ShadowActivity.IntentForResult prompt;
        do {
            prompt = shadowOf(activity).getNextStartedActivityForResult();
        } while (prompt.requestCode != 100);
        return prompt.intent;
    }

    private static void touch(View view, int action) {
        long now = SystemClock.uptimeMillis();
        // Sends a single event at (10, 10) with no meta state. A tap takes two calls, DOWN and
        // then UP.
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, 10, 10, 0));
    }

    @Test
    public void floatingButtonFromTheStartScreenSavesOneScreenshotATap() throws Exception {
        StartServiceActivity start = Robolectric.setupActivity(StartServiceActivity.class);
        start.findViewById(R.id.ll_screenshot).performClick();
        // Accepting the prompt is what starts the floating service and sets SSActivity's static
        // projection.
        shadowOf(start).receiveResult(capturePrompt(start), Activity.RESULT_OK, TestSupport.acceptedCapture());

        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(NotificationFloatingViewService.class.getName(), started.getComponent().getClassName());
        assertNotNull(SSActivity.ssMediaProjection);
        NotificationFloatingViewService floating = TestSupport.run(NotificationFloatingViewService.class, started);
        // The collapse view's root is the whole floating window, so touches go to the window's own
        // handling.
        View button = floating.N_collapse_view.getRootView();
        touch(button, MotionEvent.ACTION_DOWN);
        touch(button, MotionEvent.ACTION_UP);
        // The button is hidden at once, and a second later a virtual display exists and flag is
        // set, waiting for a frame.
        assertEquals(View.GONE, button.getVisibility());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertNotNull(floating.mVirtualDisplay);
        assertTrue(floating.flag);

        // One frame gives one saved file, shows the button again and clears flag.
        frame(floating);
        assertEquals(1, folder.list().length);
        assertEquals(View.VISIBLE, button.getVisibility());
        assertFalse(floating.flag);

        // The private orientation listener is fetched by reflection and called directly with the
        // display turned 90 degrees. Because flag stays false, a rotation while idle starts no
        // capture.
        shadowOf(floating.mDisplay).setRotation(Surface.ROTATION_90);
        ((OrientationEventListener) ReflectionHelpers.getField(floating, "mOrientationChangeCallback")).onOrientationChanged(90);
        assertFalse(floating.flag);

        touch(button, MotionEvent.ACTION_DOWN);
        touch(button, MotionEvent.ACTION_UP);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // After the second tap there are two displays in all: the default one plus one virtual
        // display.
        assertEquals(2, app.getSystemService(DisplayManager.class).getDisplays().length);
    }

    /** The screen shows a new frame to the floating button's capture. */
    private static void frame(NotificationFloatingViewService floating) {
        Surface surface = floating.mImageReader.getSurface();
        // Locking and posting an empty canvas on the reader's surface makes a frame available to
        // the reader. Idling then runs whatever handles that frame.
        surface.unlockCanvasAndPost(surface.lockCanvas(null));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void declinedPromptStartsNoFloatingButton() {
        SSActivity ss = Robolectric.setupActivity(SSActivity.class);
        // A cancelled result with no data must start no service at all.
        shadowOf(ss).receiveResult(capturePrompt(ss), Activity.RESULT_CANCELED, null);
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void gridListsTheFolderOrSaysItIsEmpty() throws Exception {
        // With nothing saved, the empty message is shown.
        assertEquals(View.VISIBLE, grid().findViewById(R.id.message_tv).getVisibility());

        screenshot("myscreen_1.png");
        screenshot("myscreen_2.png");
        ScreenshotActivity grid = grid();
        // With two PNGs present, the message is hidden and the adapter holds one tile per file.
        assertEquals(View.GONE, grid.findViewById(R.id.message_tv).getVisibility());
        assertEquals(2, ((RecyclerView) grid.findViewById(R.id.screenshot_rv)).getAdapter().getItemCount());
    }

    @Test
    public void tileOpensTheScreenshotFullScreen() throws Exception {
        File file = screenshot("myscreen_1.png");
        RecyclerView tiles = grid().findViewById(R.id.screenshot_rv);
        // Tapping the thumbnail must both start ViewActivity and put the file's absolute path in
        // AppHelper.saved_image_path.
        tiles.getChildAt(0).findViewById(R.id.thumbnail).performClick();

        Intent next = shadowOf(app).getNextStartedActivity();
        assertEquals(ViewActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(file.getAbsolutePath(), AppHelper.saved_image_path);
        // Building ViewActivity from the started intent shows a drawable only if the saved PNG is
        // loaded.
        ViewActivity view = Robolectric.buildActivity(ViewActivity.class, next).setup().get();
        assertNotNull(((ImageView) view.findViewById(R.id.image)).getDrawable());
    }

    @Test
    public void shareSendsAContentUri() throws Exception {
        screenshot("myscreen_1.png");
        RecyclerView tiles = grid().findViewById(R.id.screenshot_rv);
        tiles.getChildAt(0).findViewById(R.id.ic_over).performClick();
        // Menu item 0 is share.
        TestSupport.chooseFromPopupMenu(0);

        Intent chooser = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        Uri stream = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("image/png", send.getType());
        // The content URI joins the provider authority, an "external" path name, the folder and
        // the file name. The space in the folder name is encoded as %20.
        assertEquals("content://com.quaranor.screen.recording.provider/external/Mobile%20Screenshots/myscreen_1.png",
                stream.toString());
    }

    @Test
    public void deleteAfterYesRemovesFileAndTile() throws Exception {
        File file = screenshot("myscreen_1.png");
        RecyclerView tiles = grid().findViewById(R.id.screenshot_rv);
        tiles.getChildAt(0).findViewById(R.id.ic_over).performClick();
        // Menu item 1 is delete, and it takes effect only after the confirmation.
        TestSupport.chooseFromPopupMenu(1);
        TestSupport.confirm();

        assertFalse(file.exists());
        // tiles is the grid's own RecyclerView, so its adapter must have been updated in place.
        assertEquals(0, tiles.getAdapter().getItemCount());
    }
}
