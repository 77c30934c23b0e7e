package com.quaranor.screen.recording;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.v7.app.AlertDialog;

import com.appizona.yehiahd.fastsave.FastSave;

/**
 * Network check, exit dialog and the EEA ads consent question shared by the screens.
 */
public class eu_consent_Class {

    public static boolean isOnline(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = manager.getActiveNetworkInfo();
        return network != null && network.isConnected();
    }

    /**
     * Asks whether to leave the app: yes finishes the activity, no only closes the dialog.
     */
    public static void ExitDialog(Context context, final Activity activity) {
        new AlertDialog.Builder(context)
                .setMessage("Are you sure you want to exit?")
                .setPositiveButton(android.R.string.yes, (dialog, which) -> activity.finish())
                .setNegativeButton(android.R.string.no, (dialog, which) -> dialog.dismiss())
                .show();
    }

    /**
     * Asks a user in the EEA whether ads may be personalised and stores the answer.
     */
    public static void DoConsentProcess(Context context, Activity activity) {
        new AlertDialog.Builder(context)
                .setTitle("Personalised ads")
                .setMessage("May we show you ads that are personalised to your interests?")
                .setCancelable(false)
                .setPositiveButton(android.R.string.yes, (dialog, which) -> storeConsent(false))
                .setNegativeButton(android.R.string.no, (dialog, which) -> storeConsent(true))
                .show();
    }

    private static void storeConsent(boolean nonPersonalisedAds) {
        FastSave.getInstance().saveBoolean("ADS_CONSENT_SET", true);
        FastSave.getInstance().saveBoolean("SHOW_NON_PERSONALIZE_ADS", nonPersonalisedAds);
    }
}
