/*
 * Shows the info layout and fills its version line with the version string resource, a space, and
 * the installed package's versionName.
 */
package com.quaranor.screen.recording;

import android.content.pm.PackageManager;
import android.os.Bundle;
import android.widget.TextView;

import com.akexorcist.localizationactivity.ui.LocalizationActivity;

/**
 * The info screen: the app's name and version.
 */
public class Admob_Native_Admob_Intersital_SettingsActivity extends LocalizationActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_info);
        TextView version = findViewById(R.id.version);
        // If the app's own package is not found, the trace is logged and the version line keeps
        // its layout text.
        try {
            version.setText(getString(R.string.version) + " "
                    + getPackageManager().getPackageInfo(getPackageName(), 0).versionName);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
    }
}
