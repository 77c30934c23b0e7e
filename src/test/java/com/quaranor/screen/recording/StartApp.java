/*
 * Launches the app as the launcher would: it resolves the package's launcher activity and builds
 * it with the launcher intent. It then runs each started service until the started-service queue
 * is empty. Finally it prints the home screen's title, class and visible texts, followed by the
 * texts of each posted notification's inflated layout. Nothing is asserted; the output is meant
 * for reading.
 */
package com.quaranor.screen.recording;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Starts the app as Android's launcher does, on Robolectric: the launcher activity of the manifest
 * and the services it starts, then prints what the home screen and the notifications show.
 * Run with: mvn -q test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    @SuppressWarnings("unchecked")
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(app.getPackageName());
        // Takes the first match; an app with no launcher activity makes get(0) throw.
        ResolveInfo info = app.getPackageManager().queryIntentActivities(launcher, 0).get(0);
        Activity home = Robolectric.buildActivity(
                (Class<? extends Activity>) Class.forName(info.activityInfo.name), launcher).setup().get();
        Intent service;
        // Running a service can start further services, so the loop keeps draining the queue until
        // it returns null.
        while ((service = shadowOf(app).getNextStartedService()) != null) {
            TestSupport.run((Class<? extends Service>) Class.forName(service.getComponent().getClassName()), service);
        }

        System.out.println("== " + home.getTitle() + " (" + info.activityInfo.name + ")");
        TestSupport.texts(home.findViewById(android.R.id.content)).forEach(text -> System.out.println("  [" + text + "]"));
        for (Notification notification : shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications()) {
            System.out.println("== notification");
            // Each notification's RemoteViews are inflated into a throwaway parent so that their
            // text views can be read.
            TestSupport.texts(notification.contentView.apply(app, new FrameLayout(app)))
                    .forEach(text -> System.out.println("  [" + text + "]"));
        }
    }
}
