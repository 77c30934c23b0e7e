/*
 * Shows each entry of the screenshot folder in a three-column grid, or a message view when nothing
 * is found. onCreate picks the folder through CheckFolder, which sets AppHelper.destination.
 * getFromSdcard then fills the static array_mywork with absolute paths, and ScreenshotAdapter is
 * given that list. On Android 6.0 and later it also asks for the draw-over-other-apps permission
 * when it is missing. Each resume stores the activity in the static activity field and runs the ad
 * consent flow, which either hides the ad layout or adds a banner to it.
 */
package com.quaranor.screen.recording.screenshot;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.Settings;
import android.support.annotation.RequiresApi;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.appizona.yehiahd.fastsave.FastSave;
import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.quaranor.screen.recording.AppHelper;
import com.quaranor.screen.recording.R;
import com.quaranor.screen.recording.adapter.ScreenshotAdapter;
import com.quaranor.screen.recording.eu_consent_Class;
import com.quaranor.screen.recording.eu_consent_Helper;

import java.io.File;
import java.util.ArrayList;

public class ScreenshotActivity extends AppCompatActivity {
    public static final int Draw_OnWindow = 101;
    private static final int REQUEST_CODE = 100;
    RecyclerView screenshot_rv;
    /**
     * Static, so the list outlives any one activity instance; onCreate clears it before refilling,
     * so reopening the screen does not append a second copy of the paths.
     */
    public static ArrayList<String> array_mywork = new ArrayList<>();
    public static File[] listFile;
    TextView message_tv;
    boolean isPresent;
    public static ScreenshotAdapter screenshotAdapter;
    public static Activity activity = null;
    AdRequest banner_adRequest;
    RelativeLayout rel_ad_layout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_screenshot);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            checkDrawOverlayPermission();
        }
        screenshot_rv = findViewById(R.id.screenshot_rv);
        message_tv = findViewById(R.id.message_tv);

        GridLayoutManager gridLayoutManager = new GridLayoutManager(this, 3);
        screenshot_rv.setHasFixedSize(true);
        screenshot_rv.setLayoutManager(gridLayoutManager);
        array_mywork.clear();
        CheckFolder();

        getFromSdcard();
        // An adapter is created only when there is at least one path; otherwise message_tv is
        // shown and the grid gets no adapter.
        if(array_mywork.size()>0){
            message_tv.setVisibility(View.GONE);
            screenshotAdapter = new ScreenshotAdapter(array_mywork,this);
            screenshot_rv.setAdapter(screenshotAdapter);
        }else{
            message_tv.setVisibility(View.VISIBLE);
        }
    }

    @RequiresApi(api = Build.VERSION_CODES.M)
    public void checkDrawOverlayPermission() {
        if (!Settings.canDrawOverlays(this)) {
            /** if not construct intent to request permission */
            Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:" + getPackageName()));
            /** request permission via start activity for result */
            startActivityForResult(intent, Draw_OnWindow);

        }
    }

    /**
     * Makes the same folder choice as SSActivity's CheckFolder, and both write the shared
     * AppHelper.destination.
     */
    private void CheckFolder() {
        isPresent = (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED));

        if (isPresent) {
            AppHelper.destination = Environment.getExternalStoragePublicDirectory(getString(R.string.folder_name));
            if (!AppHelper.destination.exists()) {
                AppHelper.destination.mkdirs();
            }
        } else {
            AppHelper.destination = getDir(getString(R.string.folder_name), MODE_PRIVATE);
        }
        if (!AppHelper.destination.exists()) {
            AppHelper.destination.mkdirs();
        }
    }

    public void getFromSdcard() {
        // The folder that CheckFolder chose, public or the private fallback.
        File file = AppHelper.destination;
        // If the destination is not a directory, nothing is added and the empty-list message
        // appears.
        if (file.isDirectory()) {
            listFile = file.listFiles();
            // listFiles() returns null when the folder can't be read
            if (listFile == null) {
                return;
            }
            // Subfolders are added too, in whatever order listFiles returns, which java.io.File
            // does not guarantee. The method only appends, so callers clear array_mywork first.
            for (int i = 0; i < listFile.length; i++) {
                array_mywork.add(listFile[i].getAbsolutePath());
            }
        }
    }

    @Override
    public void onResume() {
        try {
            super.onResume();
            // activity must be set before AdMobConsent runs, because the consent branch passes it
            // to eu_consent_Class.DoConsentProcess.
            activity = this;
            AdMobConsent();
        } catch (Exception e) {
            e.toString();
        }
    }

    private void AdMobConsent() {
        FastSave.getInstance().getBoolean("REMOVE_ADS", false);

        // ads are never shown, the ad layout is always hidden
        if (false) {
            // When offline, the ad layout is hidden. Online users in the EEA need a stored consent
            // flag before ads; without it they go through the consent process. Everyone else goes
            // straight to AdsProcess.
            if (eu_consent_Class.isOnline(this)) {
                boolean EEA_USER = FastSave.getInstance().getBoolean("EEA_USER", false);
                if (EEA_USER) {
                    boolean ADS_CONSENT_SET = FastSave.getInstance().getBoolean("ADS_CONSENT_SET", false);
                    if (ADS_CONSENT_SET) {
                        AdsProcess();
                    } else {
                        eu_consent_Class.DoConsentProcess(this, activity);
                    }
                } else {
                    AdsProcess();
                }
            } else {
                HideViews();
            }
        } else {
            HideViews();
        }
    }

    private void AdsProcess() {
        boolean GOOGLE_PLAY_STORE_USERS_ONLY = FastSave.getInstance().getBoolean("GOOGLE_PLAY_STORE_USERS_ONLY", false);
        // The flag defaults to false, so an unset flag hides the ad layout instead of loading a
        // banner.
        if (GOOGLE_PLAY_STORE_USERS_ONLY) {
            LoadAd();
        } else {
            HideViews();
        }
    }

    private void HideViews() {
        rel_ad_layout = findViewById(R.id.ad_layout);
        rel_ad_layout.setVisibility(View.GONE);
    }

    private void LoadAd() {
        try {
            Bundle extras = new Bundle();
            // The AdMob extra npa=1 requests non-personalized ads, and the bundle is attached only
            // when SHOW_NON_PERSONALIZE_ADS is stored as true.
            extras.putString("npa", "1");

            boolean SHOW_NON_PERSONALIZE_ADS = FastSave.getInstance().getBoolean("SHOW_NON_PERSONALIZE_ADS", false);
            if (SHOW_NON_PERSONALIZE_ADS) {
                banner_adRequest = new AdRequest.Builder()
                        .addNetworkExtrasBundle(AdMobAdapter.class, extras)
                        .build();
            } else {
                banner_adRequest = new AdRequest.Builder()
                        .build();
            }
            // The banner is built in code at smart size and added to ad_layout at full width and
            // content height; any failure here is caught and printed.
            AdView banner_adView = new AdView(this);
            banner_adView.setAdSize(AdSize.SMART_BANNER);
            banner_adView.setAdUnitId(eu_consent_Helper.admob_banner_ad_unit);
            banner_adView.loadAd(banner_adRequest);
            RelativeLayout.LayoutParams banner_adParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            rel_ad_layout = findViewById(R.id.ad_layout);
            rel_ad_layout.addView(banner_adView, banner_adParams);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}
