/*
 * Stand-in for an ad exit-screen library (an ad service, not rebuilt): OpenExitScreen asks
 * whether to leave and finishes the activity given to init.
 */
package rb.exit.nativelibrary;

import android.app.Activity;
import android.app.AlertDialog;

public class MyExitView {

    private static Activity activity;

    public static void init(Activity exitActivity) {
        activity = exitActivity;
    }

    public static void OpenExitScreen(boolean showAd, Boolean eeaUser, Boolean consentSet,
                                      Boolean nonPersonalizedAds, String adUnitId) {
        new AlertDialog.Builder(activity)
                .setMessage("Do you want to exit?")
                .setPositiveButton(android.R.string.yes, (dialog, which) -> activity.finish())
                .setNegativeButton(android.R.string.no, null)
                .show();
    }
}
