/*
 * Runs the app's main menu, where two tiles lead to the video list and the screenshot screen, and
 * back press closes the menu. Each tile click asks for runtime permissions through TedPermission;
 * on grant it sets onNextClick and calls BackScreen, which picks the destination from that value.
 * The interstitial's close callback also ends in BackScreen, so onNextClick must hold the chosen
 * destination before any ad is shown. On every resume the screen runs the consent and ad decision,
 * which currently hides the ad layout. When ads load, LoadAd builds the requests, and
 * LoadUnifiedNativeAd and PopulateUnifiedNativeAdView fill the native slot.
 */
package com.quaranor.screen.recording;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.akexorcist.localizationactivity.ui.LocalizationActivity;
import com.appizona.yehiahd.fastsave.FastSave;
import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdLoader;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.VideoController;
import com.google.android.gms.ads.VideoOptions;
import com.google.android.gms.ads.formats.NativeAd;
import com.google.android.gms.ads.formats.NativeAdOptions;
import com.google.android.gms.ads.formats.UnifiedNativeAd;
import com.google.android.gms.ads.formats.UnifiedNativeAdView;
import com.gun0912.tedpermission.PermissionListener;
import com.gun0912.tedpermission.TedPermission;
import com.quaranor.screen.recording.screenshot.ScreenshotActivity;
import com.quaranor.screen.recording.video.VideoListActivity;

import java.util.ArrayList;

/**
 * Extends LocalizationActivity so that lan() can switch the UI locale with setLanguage.
 */
public class MainWorkActivity extends LocalizationActivity {

    /**
     * Static reference to the most recently resumed instance, refreshed in onResume and passed to
     * the consent process next to this.
     */
    public static Activity activity;
    AdRequest interstitial_adRequest;
    AdRequest native_ad_request;
    InterstitialAd admob_interstitial;
    UnifiedNativeAd unified_native_ad;
    RelativeLayout rel_native_ad;
    Animation push_animation;
    RelativeLayout ll_video, ll_screenshot;
    int pref_get_lan;
    /**
     * Routing code read by BackScreen: 0 finishes this screen, 1 opens the video list, 2 opens the
     * screenshot screen. It can be read later from the interstitial close callback, so the value
     * set at click time decides where the user goes.
     */
    int onNextClick;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        // Loaded once and shared by both tiles as their press feedback.
        push_animation = AnimationUtils.loadAnimation(MainWorkActivity.this, R.anim.button_push);

        ll_video = findViewById(R.id.ll_video);
        ll_screenshot = findViewById(R.id.ll_screenshot);
        // Stored language index under key "LAN"; it has to be read before lan() runs, because
        // lan() maps it to a locale code.
        pref_get_lan = StoredPreferencesValue.getLanguage("LAN", MainWorkActivity.this);
        lan();

        ll_video.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                v.startAnimation(push_animation);
                // Asks for storage write and audio recording. The denied handler is empty, so a
                // refusal leaves the user on this screen with no message.
                TedPermission.with(MainWorkActivity.this).setPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.RECORD_AUDIO).setPermissionListener(new PermissionListener() {
                    @Override
                    public void onPermissionGranted() {
                        // Set before routing so that BackScreen, or a later interstitial close,
                        // opens the video list.
                        onNextClick = 1;
                        FastSave.getInstance().getBoolean("REMOVE_ADS", false);
                        // Interstitial ads are switched off
                        if (false) {
                            ShowInterstitialAd();
                        } else {
                            // With onNextClick at 1 this starts VideoListActivity.
                            BackScreen();
                        }
                    }

                    @Override
                    public void onPermissionDenied(ArrayList<String> deniedPermissions) {

                    }
                }).check();
            }
        });

        ll_screenshot.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                v.startAnimation(push_animation);
                // The screenshot path also asks for storage read, so all three permissions must be
                // granted before it continues.
                TedPermission.with(MainWorkActivity.this).setPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.RECORD_AUDIO).setPermissionListener(new PermissionListener() {
                    @Override
                    public void onPermissionGranted() {
                        // Set before routing so that BackScreen opens ScreenshotActivity.
                        onNextClick = 2;
                        FastSave.getInstance().getBoolean("REMOVE_ADS", false);
                        // Interstitial ads are switched off
                        if (false) {
                            ShowInterstitialAd();
                        } else {
                            BackScreen();
                        }
                    }

                    @Override
                    public void onPermissionDenied(ArrayList<String> deniedPermissions) {

                    }
                }).check();
            }
        });

    }

    /**
     * Maps indexes 0 to 12 to locale codes in a fixed order, for example a stored 6 gives "es" and
     * 0 gives "en". Any other index leaves the current locale unchanged.
     */
    public void lan() {
        if (pref_get_lan == 0) {
            this.setLanguage("en");
        } else if (pref_get_lan == 1) {
            this.setLanguage("fr");
        } else if (pref_get_lan == 2) {
            this.setLanguage("hi");
        } else if (pref_get_lan == 3) {
            this.setLanguage("in");
        } else if (pref_get_lan == 4) {
            this.setLanguage("pl");
        } else if (pref_get_lan == 5) {
            this.setLanguage("ru");
        } else if (pref_get_lan == 6) {
            this.setLanguage("es");
        } else if (pref_get_lan == 7) {
            this.setLanguage("ta");
        } else if (pref_get_lan == 8) {
            this.setLanguage("kn");
        } else if (pref_get_lan == 9) {
            this.setLanguage("gu");
        } else if (pref_get_lan == 10) {
            this.setLanguage("pa");
        } else if (pref_get_lan == 11) {
            this.setLanguage("bn");
        } else if (pref_get_lan == 12) {
            this.setLanguage("te");
        }
    }

    /**
     * Any exception from the base onResume or the consent flow is caught here and not rethrown, so
     * the screen stays open.
     */
    @Override
    public void onResume() {
        try {
            super.onResume();
            // Updated on every resume so that the static field points at the live instance.
            activity = this;
            AdMobConsent();
        } catch (Exception ex) {
            ex.toString();
        }
    }

    /**
     * In the enabled branch, an offline device hides the ad slot. An EEA user with stored consent
     * goes to AdsProcess, and one without stored consent goes through the consent process. A
     * non-EEA user goes straight to AdsProcess. The constant condition currently sends every call
     * to HideViews.
     */
    private void AdMobConsent() {
        FastSave.getInstance().getBoolean("REMOVE_ADS", false);
        // Ads are switched off, so the ad views are always hidden
        if (false) {
            if (eu_consent_Class.isOnline(MainWorkActivity.this)) {
                if (FastSave.getInstance().getBoolean("EEA_USER", false)) {
                    if (FastSave.getInstance().getBoolean("ADS_CONSENT_SET", false)) {
                        AdsProcess();
                    } else {
                        eu_consent_Class.DoConsentProcess(MainWorkActivity.this, activity);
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

    /**
     * Ads load only when the stored flag GOOGLE_PLAY_STORE_USERS_ONLY is true; the default false
     * hides the slot.
     */
    private void AdsProcess() {
        if (FastSave.getInstance().getBoolean("GOOGLE_PLAY_STORE_USERS_ONLY", false)) {
            LoadAd();
        } else {
            HideViews();
        }
    }

    /**
     * Looks up the layout each time because rel_native_ad may not have been assigned yet. GONE
     * also frees the slot's space in the layout.
     */
    private void HideViews() {
        rel_native_ad = findViewById(R.id.ad_layout);
        rel_native_ad.setVisibility(View.GONE);
    }

    /**
     * Builds the interstitial request, shows the native slot, starts the native load and prepares
     * an interstitial. Any exception is only printed, which leaves the screen usable without ads.
     */
    private void LoadAd() {
        try {
            Bundle extras = new Bundle();
            // The AdMob "npa" extra with value "1" asks for non-personalized ads; it is attached
            // only when SHOW_NON_PERSONALIZE_ADS is true.
            extras.putString("npa", "1");

            if (FastSave.getInstance().getBoolean("SHOW_NON_PERSONALIZE_ADS", false)) {
                interstitial_adRequest = new AdRequest.Builder()
                        .addNetworkExtrasBundle(AdMobAdapter.class, extras)
                        .build();
            } else {
                interstitial_adRequest = new AdRequest.Builder().build();
            }
            //set native ad on screen
            rel_native_ad = findViewById(R.id.ad_layout);
            // Shown before the native ad arrives, so the frame stays empty until
            // onUnifiedNativeAdLoaded fills it.
            rel_native_ad.setVisibility(View.VISIBLE);
            LoadUnifiedNativeAd();
            // Prepare the Interstitial Ad

            admob_interstitial = new InterstitialAd(MainWorkActivity.this);
            // Insert the Ad Unit ID
            admob_interstitial.setAdUnitId(eu_consent_Helper.admob_interstial_ad_id);
            admob_interstitial.loadAd(interstitial_adRequest);
            // Prepare an Interstitial Ad Listener
            admob_interstitial.setAdListener(new AdListener() {
                public void onAdLoaded() {

                }

                @Override
                public void onAdClosed() {
                    super.onAdClosed();
                    // Closing the interstitial resumes navigation with whatever onNextClick holds
                    // at that moment.
                    BackScreen();
                }

                public void onAdFailedToLoad(int errorCode) {

                }
            });
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Configures an AdLoader for the native unit id, with a load callback that renders into
     * native_ad_layout, then sends a request built by the same npa rule as LoadAd.
     */
    private void LoadUnifiedNativeAd() {
        AdLoader.Builder builder = new AdLoader.Builder(MainWorkActivity.this, eu_consent_Helper.ad_mob_native_ad_id);
        builder.forUnifiedNativeAd(
                new UnifiedNativeAd.OnUnifiedNativeAdLoadedListener() {
                    @Override
                    public void onUnifiedNativeAdLoaded(UnifiedNativeAd unifiedNativeAd) {
                        // Inflates a fresh template for each loaded ad and clears the frame first,
                        // so only one ad view is ever inside it.
                        FrameLayout frameLayout = findViewById(R.id.native_ad_layout);
                        UnifiedNativeAdView adView = (UnifiedNativeAdView) getLayoutInflater()
                                .inflate(R.layout.native_ad_unified, null);
                        PopulateUnifiedNativeAdView(unifiedNativeAd, adView);
                        frameLayout.removeAllViews();
                        frameLayout.addView(adView);

                    }

                });
        // setStartMuted(false) makes native video ads start with sound.
        VideoOptions videoOptions = new VideoOptions.Builder().setStartMuted(false).build();

        NativeAdOptions adOptions = new NativeAdOptions.Builder().setVideoOptions(videoOptions).build();

        builder.withNativeAdOptions(adOptions);

        AdLoader adLoader = builder.withAdListener(
                new AdListener() {
                    @Override
                    public void onAdFailedToLoad(int errorCode) {
                        // A failed load is only logged, and the slot made visible in LoadAd stays
                        // visible but empty.
                        Log.e("Unified Native:", "Failed to load native ad!");
                    }
                })
                .build();

        Bundle extras = new Bundle();
        extras.putString("npa", "1");

        if (FastSave.getInstance().getBoolean("SHOW_NON_PERSONALIZE_ADS", false)) {
            native_ad_request = new AdRequest.Builder()
                    .addNetworkExtrasBundle(AdMobAdapter.class, extras)
                    .build();
        } else {
            native_ad_request = new AdRequest.Builder().build();
        }

        adLoader.loadAd(native_ad_request);
    }

    /**
     * Keeps the ad in a field so that onPause and onDestroy can release it. It then registers each
     * asset view with the ad view, fills text and images, and adjusts visibility for assets the ad
     * lacks.
     */
    private void PopulateUnifiedNativeAdView(UnifiedNativeAd unifiedNativeAd, UnifiedNativeAdView adView) {
        this.unified_native_ad = unifiedNativeAd;
        VideoController videoController = unifiedNativeAd.getVideoController();
        videoController.setVideoLifecycleCallbacks(new VideoController.VideoLifecycleCallbacks() {
            @Override
            public void onVideoEnd() {
                super.onVideoEnd();
            }
        });

        // Media is shown through the registered media view, and the separate ad_image view is
        // always hidden.
        adView.setMediaView(adView.findViewById(R.id.ad_media));

        View iconView = adView.findViewById(R.id.ad_app_icon);
        View headlineView = adView.findViewById(R.id.ad_headline);
        View bodyView = adView.findViewById(R.id.ad_body);
        View starRatingView = adView.findViewById(R.id.ad_stars);
        View priceView = adView.findViewById(R.id.ad_price);
        View storeView = adView.findViewById(R.id.ad_store);
        View advertiserView = adView.findViewById(R.id.ad_advertiser);
        View callToActionView = adView.findViewById(R.id.ad_call_to_action);

        adView.setIconView(iconView);
        adView.setHeadlineView(headlineView);
        adView.setBodyView(bodyView);
        adView.setStarRatingView(starRatingView);
        adView.setPriceView(priceView);
        adView.setStoreView(storeView);
        adView.setAdvertiserView(advertiserView);
        adView.setCallToActionView(callToActionView);
        ImageView imageView = adView.findViewById(R.id.ad_image);
        imageView.setVisibility(View.GONE);
        ((TextView) headlineView).setText(unifiedNativeAd.getHeadline());
        ((TextView) bodyView).setText(unifiedNativeAd.getBody());
        ((Button) callToActionView).setText(unifiedNativeAd.getCallToAction());

        NativeAd.Image icon = unifiedNativeAd.getIcon();
        // Without an icon the view is GONE and takes no space; otherwise it shows the icon's
        // drawable.
        if (icon == null) {
            iconView.setVisibility(View.GONE);
        } else {
            ((ImageView) iconView).setImageDrawable(
                    unifiedNativeAd.getIcon().getDrawable());
            iconView.setVisibility(View.VISIBLE);
        }

        if (unifiedNativeAd.getPrice() == null) {

            // INVISIBLE keeps the view's space, so the layout does not shift when the price is
            // missing.
            priceView.setVisibility(View.INVISIBLE);

        } else {

            priceView.setVisibility(View.VISIBLE);

            ((TextView) priceView).setText(unifiedNativeAd.getPrice());
        }

        if (unifiedNativeAd.getStore() == null) {

            storeView.setVisibility(View.INVISIBLE);

        } else {

            storeView.setVisibility(View.VISIBLE);

            ((TextView) storeView).setText(unifiedNativeAd.getStore());
        }

        if (unifiedNativeAd.getStarRating() == null) {

            starRatingView.setVisibility(View.INVISIBLE);

        } else {

            ((RatingBar) starRatingView)

                    .setRating(unifiedNativeAd.getStarRating().floatValue());

            starRatingView.setVisibility(View.VISIBLE);

        }

        if (unifiedNativeAd.getAdvertiser() == null) {

            advertiserView.setVisibility(View.INVISIBLE);

        } else {

            ((TextView) advertiserView).setText(unifiedNativeAd.getAdvertiser());

            advertiserView.setVisibility(View.VISIBLE);

        }

        // These unconditional calls override the checks above: body, stars and advertiser end up
        // visible and store and price end up gone. For example, a null star rating first sets the
        // bar INVISIBLE, then this makes it VISIBLE again with its previous rating.
        bodyView.setVisibility(View.VISIBLE);

        starRatingView.setVisibility(View.VISIBLE);

        advertiserView.setVisibility(View.VISIBLE);

        storeView.setVisibility(View.GONE);
        priceView.setVisibility(View.GONE);
        // This method tells the Google Mobile Ads SDK that you have finished populating your
        // native ad view with this native ad.
        adView.setNativeAd(unifiedNativeAd);
    }

    @Override
    public void onBackPressed() {
        // 0 makes BackScreen finish this screen instead of opening another.
        onNextClick = 0;
        FastSave.getInstance().getBoolean("REMOVE_ADS", false);
        // Interstitial ads are switched off
        if (false) {
            ShowInterstitialAd();
        } else {
            BackScreen();
        }
    }

    /**
     * Falls back to BackScreen when no interstitial exists or it has not finished loading, so
     * navigation never waits on an ad.
     */
    private void ShowInterstitialAd() {
        if (admob_interstitial != null) {
            if (admob_interstitial.isLoaded()) {
                admob_interstitial.show();
            } else {
                BackScreen();
            }
        } else {
            BackScreen();
        }
    }

    private void BackScreen() {
        // Any value other than 0, 1 or 2 does nothing.
        switch (onNextClick) {
            case 0:
                finish();
                // Zero animation ids after finish() remove the exit transition.
                overridePendingTransition(0, 0);
                break;
            case 1:
                Intent intent = new Intent(MainWorkActivity.this, VideoListActivity.class);
                // Starts on top of this screen without finishing it, so Back from the list returns
                // here.
                startActivity(intent);
                break;
            case 2:
                Intent intent1 = new Intent(MainWorkActivity.this, ScreenshotActivity.class);
                startActivity(intent1);
                break;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Only an ad that reached PopulateUnifiedNativeAdView is held here; if none loaded,
        // nothing is released.
        if (unified_native_ad != null) {
            Log.e("Destroy :", "Native Ad destroyed...");
            unified_native_ad.destroy();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Releases the held native ad whenever the screen leaves the foreground.
        if (unified_native_ad != null) {
            Log.e("Pause :", "Native Ad paused...");
            unified_native_ad.destroy();
        }
    }
}
