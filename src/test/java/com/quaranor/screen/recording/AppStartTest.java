/*
 * Launches the home activity under Robolectric and checks two things: the visible texts of its
 * content view, in order, and the single service it starts. Once that service is run by hand, it
 * must post the notification with id 2.
 */
package com.quaranor.screen.recording;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.content.Intent;

import com.quaranor.screen.recording.service.SettingNotificationService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    @Test
    public void homeShowsItsButtonsAndTheShortcutNotification() {
        HomeActivity home = Robolectric.setupActivity(HomeActivity.class);
        assertEquals(Arrays.asList("Start", "My Work", "Settings"),
                TestSupport.texts(home.findViewById(android.R.id.content)));

        Application app = RuntimeEnvironment.getApplication();
        // Taking the next started service also removes it from the shadow's queue. The first
        // service started by the activity is therefore expected to be the shortcut notification
        // service.
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(SettingNotificationService.class.getName(), started.getComponent().getClassName());
        TestSupport.run(SettingNotificationService.class, started);
        NotificationManager notifications = app.getSystemService(NotificationManager.class);
        assertNotNull(shadowOf(notifications).getNotification(2));
    }
}
