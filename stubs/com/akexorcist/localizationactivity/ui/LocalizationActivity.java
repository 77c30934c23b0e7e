/*
 * Stand-in for the localization library's LocalizationActivity, whose served releases no longer
 * have this API: an AppCompatActivity whose texts use the language last given to setLanguage.
 */
package com.akexorcist.localizationactivity.ui;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import java.util.Locale;

public class LocalizationActivity extends AppCompatActivity {

    private static final String PREFERENCES = "localization_activity";
    private static final String KEY_LANGUAGE = "language";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        String language = preferences().getString(KEY_LANGUAGE, null);
        if (language != null) {
            applyLanguage(language);
        }
        super.onCreate(savedInstanceState);
    }

    /**
     * Remembers the language and, when it differs from the one in use, applies it and recreates
     * the activity so that its texts are loaded again.
     */
    public void setLanguage(String language) {
        String current = preferences().getString(KEY_LANGUAGE,
                getResources().getConfiguration().locale.getLanguage());
        preferences().edit().putString(KEY_LANGUAGE, language).apply();
        if (!new Locale(language).getLanguage().equals(new Locale(current).getLanguage())) {
            applyLanguage(language);
            recreate();
        }
    }

    private void applyLanguage(String language) {
        Locale locale = new Locale(language);
        Locale.setDefault(locale);
        Resources resources = getResources();
        Configuration configuration = new Configuration(resources.getConfiguration());
        configuration.setLocale(locale);
        resources.updateConfiguration(configuration, resources.getDisplayMetrics());
    }

    private SharedPreferences preferences() {
        return getApplicationContext().getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
    }
}
