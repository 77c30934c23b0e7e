/*
 * Drives the home and my-work screens, the shortcut notification service, the push message service
 * and the morning receiver under Robolectric. Each test checks which activity or service an action
 * starts and which dialogs and notifications appear. Permissions and the overlay setting start
 * ungranted in each test, so tests that need them grant them before the click that reads them. All
 * helpers share one Application, whose shadow queues started activities and services until a test
 * takes them.
 */
package com.quaranor.screen.recording;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.google.firebase.messaging.RemoteMessage;
import com.quaranor.screen.recording.firebase.MorningReceiver;
import com.quaranor.screen.recording.firebase.MyFireBaseMessagingService;
import com.quaranor.screen.recording.screenshot.ScreenshotActivity;
import com.quaranor.screen.recording.service.SettingNotificationService;
import com.quaranor.screen.recording.video.VideoListActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowSettings;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class HomeTest {

    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Grants the three permissions the buttons are tested against. Without them, the my-work and
     * settings clicks start nothing.
     */
    private void grantPermissions() {
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.RECORD_AUDIO);
    }

    /**
     * Clicks the view and runs queued main-looper work so posted handlers run. It then pops the
     * next started activity and returns its class name, or null when nothing was started or the
     * intent has no component.
     */
    private String clickAndGetStarted(android.app.Activity activity, int button) {
        activity.findViewById(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent next = shadowOf(app).getNextStartedActivity();
        return next == null || next.getComponent() == null ? null : next.getComponent().getClassName();
    }

    private NotificationManager notifications() {
        return app.getSystemService(NotificationManager.class);
    }

    @Test
    public void startWithoutOverlayPermissionOffersItsSettings() {
        HomeActivity home = Robolectric.setupActivity(HomeActivity.class);
        // Overlay drawing is not allowed by default, so the click must show the overlay dialog
        // instead of starting an activity.
        assertNull(clickAndGetStarted(home, R.id.ll_start));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Screen Overlay", shadowOf(dialog).getTitle().toString());
        // The negative button only dismisses the dialog; the home screen has to stay open.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(dialog.isShowing());
        assertFalse(home.isFinishing());
    }

    @Test
    public void startAsksForThePermissionsThenOpensTheStartScreen() {
        // With overlay allowed, the click moves on to requesting runtime permissions instead of
        // showing the dialog.
        ShadowSettings.setCanDrawOverlays(true);
        HomeActivity home = Robolectric.setupActivity(HomeActivity.class);
        assertNull(clickAndGetStarted(home, R.id.ll_start));
        ShadowActivity.PermissionsRequest request = shadowOf(home).getLastRequestedPermission();
        assertTrue(Arrays.asList(request.requestedPermissions).contains(Manifest.permission.RECORD_AUDIO));

        grantPermissions();
        // The results array is all zeros, which equals PackageManager.PERMISSION_GRANTED. The
        // shadow grants the permissions just before, so the callback sees every one as given and
        // opens the start screen.
        home.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[request.requestedPermissions.length]);
        Intent next = shadowOf(app).getNextStartedActivity();
        assertEquals(StartServiceActivity.class.getName(), next.getComponent().getClassName());
    }

    @Test
    public void myWorkAndSettingsNeedThePermissions() {
        HomeActivity home = Robolectric.setupActivity(HomeActivity.class);
        // Without the storage and audio permissions, neither click starts an activity.
        assertNull(clickAndGetStarted(home, R.id.ll_mywork));
        assertNull(clickAndGetStarted(home, R.id.ll_setting));

        grantPermissions();
        assertEquals(MainWorkActivity.class.getName(), clickAndGetStarted(home, R.id.ll_mywork));
        assertEquals(SettingsActivity.class.getName(), clickAndGetStarted(home, R.id.ll_setting));
    }

    @Test
    public void infoOpensTheInfoScreen() {
        HomeActivity home = Robolectric.setupActivity(HomeActivity.class);
        home.findViewById(R.id.img_info).performClick();
        Intent info = shadowOf(app).getNextStartedActivity();
        assertEquals(Admob_Native_Admob_Intersital_SettingsActivity.class.getName(), info.getComponent().getClassName());
        // The captured intent is fed back in to build the info screen, because Robolectric does
        // not launch activities from startActivity on its own.
        Admob_Native_Admob_Intersital_SettingsActivity screen =
                Robolectric.buildActivity(Admob_Native_Admob_Intersital_SettingsActivity.class, info).setup().get();
        assertEquals("Version 1.0", ((TextView) screen.findViewById(R.id.version)).getText().toString());
    }

    @Test
    public void backAsksBeforeLeaving() {
        HomeActivity home = Robolectric.setupActivity(HomeActivity.class);
        home.onBackPressed();
        // The exit dialog is a support-library AlertDialog, which ShadowAlertDialog does not
        // track, so the generic latest dialog is cast instead.
        android.support.v7.app.AlertDialog dialog = (android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog();
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        assertFalse(home.isFinishing());

        home.onBackPressed();
        // A second back press shows a fresh dialog, and confirming it must finish the activity.
        TestSupport.confirm();
        assertTrue(home.isFinishing());
    }

    @Test
    public void myWorkOpensVideosAndScreenshots() {
        grantPermissions();
        MainWorkActivity work = Robolectric.setupActivity(MainWorkActivity.class);
        assertEquals(VideoListActivity.class.getName(), clickAndGetStarted(work, R.id.ll_video));
        assertEquals(ScreenshotActivity.class.getName(), clickAndGetStarted(work, R.id.ll_screenshot));
        work.onBackPressed();
        assertTrue(work.isFinishing());
    }

    @Test
    public void shortcutNotificationExitRemovesIt() {
        // Runs the service directly with the start action, doing the create and start-command
        // steps that startService would trigger.
        TestSupport.run(SettingNotificationService.class,
                new Intent(app, SettingNotificationService.class).setAction(HomeActivity.STARTFOREGROUND_ACTION));
        Notification shortcut = shadowOf(notifications()).getNotification(2);
        assertNotNull(shortcut);
        assertEquals(HomeActivity.class.getName(), shadowOf(shortcut.contentIntent).getSavedIntent().getComponent().getClassName());
        // Clears the queue so the next started service read below can only come from the exit
        // button.
        shadowOf(app).clearStartedServices();

        // The notification's RemoteViews are inflated into a real view tree so that the exit
        // button's pending intent can be clicked.
        shortcut.contentView.apply(app, new FrameLayout(app)).findViewById(R.id.ll_exit).performClick();
        Intent exit = shadowOf(app).getNextStartedService();
        assertEquals(HomeActivity.STOPFOREGROUND_ACTION, exit.getAction());
        // The exit intent also has to be run by hand; only after that must notification 2 be gone.
        TestSupport.run(SettingNotificationService.class, exit);
        assertNull(shadowOf(notifications()).getNotification(2));
    }

    @Test
    public void pushMessageIsLoggedWithoutANotification() {
        // RemoteMessage treats the from key as the sender rather than data. That is why the
        // expected log line shows only the message entry.
        Bundle message = new Bundle();
        message.putString("from", "sender-1");
        message.putString("message", "hello");
        Robolectric.buildService(MyFireBaseMessagingService.class).create().get()
                .onMessageReceived(new RemoteMessage(message));
        assertTrue(ShadowLog.getLogsForTag("FireBaseMessageService").stream()
                .anyMatch(log -> log.msg.equals("Message data payload: {message=hello}")));
        // A count of 0 means the handler logs the payload and posts no notification at all.
        assertEquals(0, shadowOf(notifications()).size());
    }

    @Test
    public void reminderPostsANotificationThatOpensHome() {
        // The receiver is called directly with an empty intent, so it must not depend on any
        // action or extras.
        new MorningReceiver().onReceive(app, new Intent());
        Notification reminder = shadowOf(notifications()).getNotification(10000);
        assertEquals("Good morning! Ready to record your screen?", shadowOf(reminder).getContentText().toString());
        assertEquals(HomeActivity.class.getName(),
                shadowOf(reminder.contentIntent).getSavedIntent().getComponent().getClassName());
    }
}
