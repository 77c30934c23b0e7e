package com.quaranor.screen.recording;

import static org.robolectric.Shadows.shadowOf;

import android.app.Service;
import android.compat.Compatibility;
import android.content.Intent;
import android.media.projection.MediaProjection;
import android.os.Binder;
import android.os.Environment;
import android.os.IInterface;
import android.os.Looper;
import android.support.v4.content.FileProvider;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * Helpers of the tests, with the device's stand-in for the system's screen capture.
 */
public final class TestSupport {

    private TestSupport() {
    }

    /**
     * The result of an accepted capture prompt: its binder stands in for the system's
     * IMediaProjection and answers every call with a default value.
     */
    public static Intent acceptedCapture() throws ClassNotFoundException {
        // The app targets SDK 28, for which the device asks for no projection callback before a
        // capture starts.
        long callbackRequired = ReflectionHelpers.getStaticField(MediaProjection.class, "MEDIA_PROJECTION_REQUIRES_CALLBACK");
        Compatibility.setBehaviorChangeDelegate(new Compatibility.BehaviorChangeDelegate() {
            @Override
            public boolean isChangeEnabled(long changeId) {
                return changeId != callbackRequired;
            }
        });
        Class<?> type = Class.forName("android.media.projection.IMediaProjection");
        Binder binder = new Binder();
        Object projection = Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type},
                (proxy, method, args) -> {
                    if (method.getName().equals("asBinder")) {
                        return binder;
                    }
                    Class<?> result = method.getReturnType();
                    if (result == boolean.class) {
                        return false;
                    }
                    if (result == int.class) {
                        return 0;
                    }
                    return result == long.class ? (Object) 0L : null;
                });
        binder.attachInterface((IInterface) projection, type.getName());
        Intent data = new Intent();
        data.putExtra("android.media.projection.extra.EXTRA_MEDIA_PROJECTION", binder);
        return data;
    }

    /**
     * Mounted external storage whose public folders lie in it, as on a device. Each test has new
     * folders, so the FileProvider forgets the roots it cached.
     */
    public static void deviceStorage() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ShadowEnvironment.setExternalStoragePublicDirectory(Environment.getExternalStorageDirectory().toPath());
        ((Map<?, ?>) ReflectionHelpers.getStaticField(FileProvider.class, "sCache")).clear();
    }

    /** Runs the service that the intent names, as the system would on startService. */
    public static <T extends Service> T run(Class<T> service, Intent intent) {
        return Robolectric.buildService(service, intent).create().startCommand(0, 1).get();
    }

    /** Runs the main looper until the condition holds, letting other threads work meanwhile. */
    public static void waitFor(BooleanSupplier condition) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 10_000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > deadline) {
                throw new AssertionError("condition not met in time");
            }
            Thread.sleep(20);
        }
    }

    /** Picks the item at the index of the popup menu that is up. */
    public static void chooseFromPopupMenu(int index) {
        shadowOf(Looper.getMainLooper()).idle();
        ListView list = find(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView(), ListView.class);
        list.performItemClick(null, index, index);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Presses the yes button of the confirmation dialog that is up. */
    public static void confirm() {
        ((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog())
                .getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static <T extends View> T find(View view, Class<T> type) {
        if (type.isInstance(view)) {
            return type.cast(view);
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            T found = find(((ViewGroup) view).getChildAt(i), type);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** The texts of the visible text views under the view. */
    public static List<String> texts(View view) {
        List<String> texts = new ArrayList<>();
        if (view.getVisibility() != View.VISIBLE) {
            return texts;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts.addAll(texts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return texts;
    }
}
