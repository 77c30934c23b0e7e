/*
 * Stand-in for TedPermission 2.x (the served 3.x has another API): check() reports granted when
 * every permission is granted. Otherwise a FragmentActivity is asked for the missing ones through
 * a headless Fragment, and the answer is reported: granted when all were granted, else denied with
 * the refused ones. Any other context is asked directly and reported as denied at once.
 */
package com.gun0912.tedpermission;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.ContextCompat;

import java.util.ArrayList;

public class TedPermission {

    private static final int REQUEST_CODE = 2000;

    private final Context context;
    private String[] permissions = new String[0];
    private PermissionListener listener;

    private TedPermission(Context context) {
        this.context = context;
    }

    public static TedPermission with(Context context) {
        return new TedPermission(context);
    }

    public TedPermission setPermissions(String... permissions) {
        this.permissions = permissions;
        return this;
    }

    public TedPermission setPermissionListener(PermissionListener listener) {
        this.listener = listener;
        return this;
    }

    private static ArrayList<String> missing(Context context, String[] permissions) {
        ArrayList<String> denied = new ArrayList<>();
        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
                denied.add(permission);
            }
        }
        return denied;
    }

    public void check() {
        ArrayList<String> denied = missing(context, permissions);
        if (denied.isEmpty()) {
            listener.onPermissionGranted();
            return;
        }
        if (context instanceof FragmentActivity) {
            RequestFragment fragment = new RequestFragment();
            fragment.listener = listener;
            fragment.asked = denied.toArray(new String[0]);
            ((FragmentActivity) context).getSupportFragmentManager().beginTransaction().add(fragment, null).commitNow();
            fragment.requestPermissions(fragment.asked, REQUEST_CODE);
            return;
        }
        if (context instanceof Activity) {
            ActivityCompat.requestPermissions((Activity) context, denied.toArray(new String[0]), REQUEST_CODE);
        }
        listener.onPermissionDenied(denied);
    }

    /**
     * Makes the request; once it is answered, removes itself and reports the asked permissions
     * that are still not granted (all of them when the request was cancelled). After its activity
     * was recreated (rotation) it has no listener and reports nothing.
     */
    public static class RequestFragment extends Fragment {

        private PermissionListener listener;
        private String[] asked;

        @Override
        public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
            getFragmentManager().beginTransaction().remove(this).commitAllowingStateLoss();
            if (listener == null) {
                return;
            }
            ArrayList<String> denied = missing(getActivity(), asked);
            if (denied.isEmpty()) {
                listener.onPermissionGranted();
            } else {
                listener.onPermissionDenied(denied);
            }
        }
    }
}
