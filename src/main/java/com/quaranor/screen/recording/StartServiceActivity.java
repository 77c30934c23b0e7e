/*
 * Front screen that starts either screen recording or screenshot capture through the system
 * media-projection consent dialog. onCreate loads the language and encoder settings into static
 * fields, and each button asks for projection consent under its own request code. onActivityResult
 * then either hands the projection to the floating screenshot service or builds a ScreenRecorder
 * kept in SettingsActivity and starts it. The recorder callback starts the recording notification
 * service and registers the finished file with the media scanner. The rest loads or hides AdMob
 * ads on resume and closes the screen without a transition on back.
 */
package com.quaranor.screen.recording;

import android.Manifest;
import android.app.Activity;
import android.app.ActivityManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.annotation.RequiresApi;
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
import android.widget.Toast;

import com.akexorcist.localizationactivity.ui.LocalizationActivity;
import com.appizona.yehiahd.fastsave.FastSave;
import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdLoader;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.VideoController;
import com.google.android.gms.ads.VideoOptions;
import com.google.android.gms.ads.formats.MediaView;
import com.google.android.gms.ads.formats.NativeAdOptions;
import com.google.android.gms.ads.formats.UnifiedNativeAd;
import com.google.android.gms.ads.formats.UnifiedNativeAdView;
import com.quaranor.screen.recording.screenshot.SSActivity;
import com.quaranor.screen.recording.service.NotificationFloatingViewService;
import com.quaranor.screen.recording.service.RecordNotificationService;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class StartServiceActivity extends LocalizationActivity {
    /**
     * Default shared preferences; only the "SWITCH" audio flag is read from it here, while the
     * other settings come through StoredPreferencesValue.
     */
    SharedPreferences pref;
    /**
     * Static so the screenshot projection outlives this activity; onActivityResult copies it into
     * SSActivity.ssMediaProjection as well.
     */
    public static MediaProjection sMediaProjection;
    RelativeLayout ll_screenshot, ll_start_video;
    MediaProjectionManager mProjectionManager;
    /**
     * Audio toggle read from "SWITCH" with default true. It decides both whether createAudioConfig
     * returns a config and whether hasPermissions also checks RECORD_AUDIO.
     */
    public boolean switch_on;
    /**
     * Request code for the screenshot consent dialog, answered in the REQUEST_CODE branch of
     * onActivityResult.
     */
    private static final int REQUEST_CODE = 100;
    /**
     * Request code for the recording consent dialog; any other code returns from onActivityResult
     * before the recorder is built.
     */
    private static final int REQUEST_MEDIA_PROJECTION = 1;
    /**
     * Raw preference strings, static so the static createVideoConfig and getSelectedWithHeight can
     * parse them; they are null until onCreate has run.
     */
    public static String pref_resolution, pref_bitrate, pref_framerate, pref_oriention, pref_frameinterval;
    /**
     * Static scratch array that getSelectedWithHeight fills from the resolution string; a slot the
     * string does not reach keeps its earlier value, 0 on first use.
     */
    public static int[] arry_split = {0, 0};
    /**
     * Static loop counter shared by every call of getSelectedWithHeight.
     */
    public static int i;
    Animation push_animation;
    /**
     * Set to the resumed instance in onResume and passed to the consent process as the activity to
     * work on.
     */
    public static Activity activity = null;
    int pref_get_lan;
    boolean isPresent;

    /*Native Ad*/
    UnifiedNativeAd unified_native_ad;
    /**
     * Ad container, looked up again in HideViews and LoadAd each time it is used.
     */
    RelativeLayout rel_native_ad;
    AdRequest native_ad_request;

    /*interstitial ad*/
    InterstitialAd admob_interstitial;
    AdRequest interstitial_adRequest;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_start_service);
        push_animation = AnimationUtils.loadAnimation(StartServiceActivity.this, R.anim.button_push);
        pref = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        // The stored language index is applied through lan() before any other setup.
        pref_get_lan = StoredPreferencesValue.getLanguage("LAN", StartServiceActivity.this);
        lan();
        pref_resolution = StoredPreferencesValue.getResolution("RESOLUTION", StartServiceActivity.this);
        pref_bitrate = StoredPreferencesValue.getBitrate("BITRATE", StartServiceActivity.this);
        pref_framerate = StoredPreferencesValue.getFramerate("FREAMERATE", StartServiceActivity.this);
        pref_oriention = StoredPreferencesValue.getoriention("ORIENTION", StartServiceActivity.this);
        pref_frameinterval = StoredPreferencesValue.getframeinterval("FRAMEINTERVAL", StartServiceActivity.this);
        // Missing key gives true, so audio is recorded unless the user turned it off.
        switch_on = pref.getBoolean("SWITCH", true);
        ll_start_video = findViewById(R.id.ll_start_video);
        ll_screenshot = findViewById(R.id.ll_screenshot);
        mProjectionManager = (MediaProjectionManager) StartServiceActivity.this.getApplicationContext().getSystemService(MEDIA_PROJECTION_SERVICE);
        // Sets AppHelper.destination before any button can be pressed.
        CheckFolder();

        // Settings.canDrawOverlays and the overlay settings screen exist from API 23, so older
        // devices skip the check.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            checkDrawOverlayPermission();
        }

        ll_start_video.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                v.startAnimation(push_animation);
                // A disabled view gets no further clicks, so once disabled here only other code
                // can enable it again: onResume does, and the next click checks the service anew.
                if (!isMyServiceRunning(RecordNotificationService.class)) {
                    Intent captureIntent = mProjectionManager.createScreenCaptureIntent();
                    startActivityForResult(captureIntent, REQUEST_MEDIA_PROJECTION);
                    ll_start_video.setEnabled(true);
                } else {
                    ll_start_video.setEnabled(false);
                }
            }
        });

        ll_screenshot.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                v.startAnimation(push_animation);
                // Screenshot consent is only requested while the floating service is not running,
                // so a second tap cannot start a second one.
                if (!isMyServiceRunning(NotificationFloatingViewService.class)) {
                    startActivityForResult(mProjectionManager.createScreenCaptureIntent(),
                            REQUEST_CODE);
                    ll_screenshot.setEnabled(true);
                } else {
                    ll_screenshot.setEnabled(false);
                }
            }
        });
    }

    @Override
    @RequiresApi(api = Build.VERSION_CODES.M)
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Result of the overlay settings screen started by checkDrawOverlayPermission.
        if (requestCode == Draw_OnWindow) {
            boolean retVal = Settings.canDrawOverlays(this);
        }

        if (requestCode == REQUEST_CODE) {
            // A declined dialog makes this null, which takes the else branch below.
            sMediaProjection = mProjectionManager.getMediaProjection(resultCode, data);
            SSActivity.ssMediaProjection = sMediaProjection;

            // Consent given: the floating service takes over screenshot capture, and a failure to
            // start it is only printed.
            if (sMediaProjection != null) {
                Intent intent = new Intent(StartServiceActivity.this, NotificationFloatingViewService.class);
                try {
                    startService(intent);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else {
                // Consent refused: a floating service that is still running is stopped, so it is
                // not left without a projection.
                if (isMyServiceRunning(NotificationFloatingViewService.class)) {
                    Intent intent = new Intent(StartServiceActivity.this, NotificationFloatingViewService.class);
                    stopService(intent);
                }
            }
        }


        //..Recording..//
        if (requestCode != REQUEST_MEDIA_PROJECTION) {
            return;
        }

        // Only the recording request reaches this point; a null projection aborts before any
        // config or file is made.
        MediaProjection mediaProjection = mProjectionManager.getMediaProjection(resultCode, data);
        if (mediaProjection == null) {
            Log.e("@@", "media projection is null");
            return;
        }

        // Video is required, and without a codec there is no recorder, so the projection is
        // stopped at once.
        VideoEncodeConfig video = createVideoConfig();
        AudioEncodeConfig audio = createAudioConfig(); // audio can be null
        if (video == null) {
            Toast.makeText(StartServiceActivity.this.getApplicationContext(), "Create ScreenRecorder failure", Toast.LENGTH_SHORT).show();
            mediaProjection.stop();
            return;
        }

        // If the folder is absent and cannot be created, the recorder is cancelled and the
        // projection released.
        File dir = getSavingDir();
        if (!dir.exists() && !dir.mkdirs()) {
            SettingsActivity.cancelRecorder();
            mediaProjection.stop();
            return;
        }
        // The name holds a yyyyMMdd-HHmmss stamp and the size, for example
        // "Screen-<stamp>-720x1280.mp4", so recordings a second apart differ.
        final SimpleDateFormat format = new SimpleDateFormat("yyyyMMdd-HHmmss", Locale.US);
        final File file = new File(dir, "Screen-" + format.format(new Date()) + "-"
                + VideoEncodeConfig.width + "x" + VideoEncodeConfig.height + ".mp4");
        Log.d("@@", "Create recorder with :" + video + " \n " + audio + "\n " + file);
        SettingsActivity.mRecorder = newRecorder(mediaProjection, video, audio, file);
        // The recorder is built before the permission check. Without the needed permissions it is
        // cancelled instead of started, and the projection it never used is stopped.
        if (hasPermissions()) {
            SettingsActivity.startRecorder();
        } else {
            SettingsActivity.cancelRecorder();
            mediaProjection.stop();
        }
    }

    /**
     * Builds the AVC encoder settings from the static preference strings; null when
     * SettingsActivity has no codec selected.
     */
    public static VideoEncodeConfig createVideoConfig() {
        final String codec = SettingsActivity.getSelectedVideoCodec();
        if (codec == null) {
            // no selected codec ??
            return null;
        }

        // Width and height swap by orientation. With "1280x720", portrait gives idx 0, so width =
        // [1] = 720 and height = [0] = 1280; landscape gives idx 1, so width 1280 and height 720.
        int[] selectedWidthHeight = getSelectedWithHeight();
        int idxWidthHeight = SettingsActivity.isLandscape() ? 1 : 0;
        int width = selectedWidthHeight[idxWidthHeight ^ 1];
        int height = selectedWidthHeight[idxWidthHeight];
        // Each string must hold a plain integer, or parseInt throws NumberFormatException.
        int frameRate = Integer.parseInt(pref_framerate);
        int iFrameInterval = Integer.parseInt(pref_frameinterval);
        // The stored value is multiplied by 1000, so "6000" yields a bitrate of 6000000.
        int bitrate = Integer.parseInt(pref_bitrate) * 1000;

        final String mimeType = MediaFormat.MIMETYPE_VIDEO_AVC;
        return new VideoEncodeConfig(width, height, bitrate,
                frameRate, iFrameInterval, codec, mimeType);
    }

    /**
     * Returns null when the audio toggle is off, which the recorder receives as no audio track.
     */
    public AudioEncodeConfig createAudioConfig() {
        if (!switch_on) {
            return null;
        }
        // Fixed settings: the software AAC encoder, 400000 bit/s, 44100 Hz, mono, AAC Main
        // profile.
        final String codec = "OMX.google.aac.encoder";
        final String mimeType = MediaFormat.MIMETYPE_AUDIO_AAC;
        int bitRate = 400000;
        int sampleRate = 44100;
        int channelCount = 1;
        int profile = MediaCodecInfo.CodecProfileLevel.AACObjectMain;
        return new AudioEncodeConfig(codec, mimeType, bitRate, sampleRate, channelCount, profile);
    }

    /**
     * Recording folder under the external storage root; onActivityResult creates it if it is
     * missing.
     */
    public static File getSavingDir() {
        return new File(Environment.getExternalStorageDirectory(), "Mobile Screen Recording");
    }

    public ScreenRecorder newRecorder(MediaProjection mediaProjection, VideoEncodeConfig video,
                                      AudioEncodeConfig audio, final File output) {
        // The output path is passed as a string, while the File is kept so the callback can delete
        // it or scan it.
        final ScreenRecorder r = new ScreenRecorder(video, audio, 1, mediaProjection, output.getAbsolutePath());
        r.setCallback(new ScreenRecorder.Callback() {
            // Holds the timestamp of the first frame reported to onRecording; 0 means no frame
            // yet.
            long startTime = 0;


            @Override
            public void onStop(Throwable error) {
                // Stopping is posted to the UI thread because SettingsActivity.stopRecorder is run
                // through runOnUiThread.
                StartServiceActivity.this.runOnUiThread(() -> SettingsActivity.stopRecorder());
                if (error != null) {
                    Toast.makeText(StartServiceActivity.this.getApplicationContext(), "Recorder error ! See logcat for more details", Toast.LENGTH_SHORT).show();
                    error.printStackTrace();
                    // On error the partly written file is deleted rather than left behind.
                    output.delete();
                } else {
                    // After a clean stop, the scan broadcast makes the new file visible to gallery
                    // and media apps.
                    Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE)
                            .addCategory(Intent.CATEGORY_DEFAULT)
                            .setData(Uri.fromFile(output));
                    StartServiceActivity.this.sendBroadcast(intent);
                }
            }

            @Override
            public void onStart() {
                // Recording has begun, so the notification service is started with the
                // start-foreground action defined in HomeActivity.
                Intent serviceIntent = new Intent(StartServiceActivity.this, RecordNotificationService.class);
                serviceIntent.setAction(HomeActivity.STARTFOREGROUND_ACTION);
                StartServiceActivity.this.startService(serviceIntent);
            }

            @Override
            public void onRecording(long presentationTimeUs) {
                // The first frame sets startTime; every later frame is measured against it.
                if (startTime <= 0) {
                    startTime = presentationTimeUs;
                }
                long time = (presentationTimeUs - startTime) / 1000;
            }
        });
        return r;
    }


    /**
     * Works by OR-ing the checkPermission results. PERMISSION_GRANTED is 0 and PERMISSION_DENIED
     * is -1, so a single denial makes the total -1.
     */
    public boolean hasPermissions() {
        PackageManager pm = this.getPackageManager();
        String packageName = this.getPackageName();
        int granted = 0;
        // Microphone permission only counts when audio recording is on.
        if (switch_on)
            granted |= pm.checkPermission(Manifest.permission.RECORD_AUDIO, packageName);
        granted |= pm.checkPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE, packageName);
        return granted == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Splits pref_resolution on "x": "1280x720" yields {1280, 720}, with the first value at index
     * 0.
     */
    public static int[] getSelectedWithHeight() {
        String[] parts = pref_resolution.split("x");

        i = 0;
        while (i < parts.length) {
            arry_split[i] = Integer.parseInt(parts[i]);
            i = i + 1;
        }
        return new int[]{arry_split[0], arry_split[1]};
    }


    /**
     * Matches running services by fully qualified class name, so each button can tell whether its
     * service is already running.
     */
    public boolean isMyServiceRunning(Class<?> serviceClass) {
        ActivityManager manager = (ActivityManager) this.getSystemService(ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (serviceClass.getName().equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Chooses AppHelper.destination: a public external folder named by R.string.folder_name when
     * storage is mounted, otherwise a private app directory of that name.
     */
    private void CheckFolder() {
        isPresent = Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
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

    /**
     * Request code for the overlay settings screen, checked in onActivityResult.
     */
    public static final int Draw_OnWindow = 101;

    /**
     * Opens this package's overlay permission page only when drawing over other apps is not yet
     * allowed.
     */
    @RequiresApi(api = Build.VERSION_CODES.M)
    public void checkDrawOverlayPermission() {
        if (!Settings.canDrawOverlays(this)) {
            Intent myIntent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:" + getPackageName()));
            startActivityForResult(myIntent, Draw_OnWindow);
        }
    }

    /**
     * Maps stored indexes 0 to 12 to language codes; any other index leaves the current language
     * unchanged.
     */
    public void lan() {
        if (pref_get_lan == 0) {
            setLanguage("en");
        } else if (pref_get_lan == 1) {
            setLanguage("fr");
        } else if (pref_get_lan == 2) {
            setLanguage("hi");
        } else if (pref_get_lan == 3) {
            setLanguage("in");
        } else if (pref_get_lan == 4) {
            setLanguage("pl");
        } else if (pref_get_lan == 5) {
            setLanguage("ru");
        } else if (pref_get_lan == 6) {
            setLanguage("es");
        } else if (pref_get_lan == 7) {
            setLanguage("ta");
        } else if (pref_get_lan == 8) {
            setLanguage("kn");
        } else if (pref_get_lan == 9) {
            setLanguage("gu");
        } else if (pref_get_lan == 10) {
            setLanguage("pa");
        } else if (pref_get_lan == 11) {
            setLanguage("bn");
        } else if (pref_get_lan == 12) {
            setLanguage("te");
        }
    }

    /*GDPR & Admob Ad Start*/
    @Override
    public void onResume() {
        // Any exception during resume is caught and discarded.
        try {
            super.onResume();
            activity = this;
            // Re-enables both buttons that an earlier tap disabled while a service was running.
            ll_start_video.setEnabled(true);
            ll_screenshot.setEnabled(true);

            /*Load Admob Ads*/
            AdMobConsent();

        } catch (Exception e) {
            e.toString();
        }
    }


    /**
     * Decides between loading ads and hiding the ad area. Ads load only with a network connection
     * and, for EEA users, only after consent is set; EEA users without consent go through
     * DoConsentProcess.
     */
    private void AdMobConsent() {
        /*Check Remove Ads*/
        FastSave.getInstance().getBoolean("REMOVE_ADS", false);
        /*Ads are always treated as removed*/
        boolean remove_ads = true;
        if (remove_ads == false) {
            /*Load Ads*/
            if (eu_consent_Class.isOnline(StartServiceActivity.this)) {
                /*Check is it EU User or Not Yet?*/
                boolean eu_user = FastSave.getInstance().getBoolean("EEA_USER", false);
                if (eu_user == true) {
                    /*Check Consent Settings*/
                    boolean consent_set = FastSave.getInstance().getBoolean("ADS_CONSENT_SET", false);
                    if (consent_set) {
                        AdsProcess();
                    } else {
                        eu_consent_Class.DoConsentProcess(StartServiceActivity.this, activity);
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

    /*GDPR Consent Process This Part*/

    private void AdsProcess() {
        // Ads are loaded only when the stored Play-Store-only flag is true; otherwise the ad area
        // is hidden.
        boolean Google_PlayStore_Users_Only = FastSave.getInstance().getBoolean("GOOGLE_PLAY_STORE_USERS_ONLY", false);
        if (Google_PlayStore_Users_Only == true) {
            LoadAd();
        } else {
            HideViews();
        }
    }

    /**
     * Hides the ad container so no empty space is shown.
     */
    private void HideViews() {

        rel_native_ad = findViewById(R.id.ad_layout);
        rel_native_ad.setVisibility(View.GONE);
    }

    private void LoadAd() {
        try {
            Bundle extras = new Bundle();
            // The "npa" extra asks AdMob for non-personalized ads; it is attached only when
            // SHOW_NON_PERSONALIZE_ADS is true.
            extras.putString("npa", "1");
            boolean personalize_ad = FastSave.getInstance().getBoolean("SHOW_NON_PERSONALIZE_ADS", false);
            if (personalize_ad) {
                interstitial_adRequest = new AdRequest.Builder().addNetworkExtrasBundle(AdMobAdapter.class, extras).build();
            } else {
                interstitial_adRequest = new AdRequest.Builder().build();
            }
            /*Load Native Ad*/
            rel_native_ad = findViewById(R.id.ad_layout);
            rel_native_ad.setVisibility(View.VISIBLE);
            LoadUnifiedNativeAd();
            /*Load Interstitial Ad*/
            admob_interstitial = new InterstitialAd(StartServiceActivity.this);
            admob_interstitial.setAdUnitId(eu_consent_Helper.admob_interstial_ad_id);
            admob_interstitial.loadAd(interstitial_adRequest);
            admob_interstitial.setAdListener(new AdListener() {
                @Override
                public void onAdLoaded() {

                }

                @Override
                public void onAdFailedToLoad(int i) {

                }

                // Closing the interstitial finishes this screen through BackScreen.
                @Override
                public void onAdClosed() {
                    super.onAdClosed();
                    BackScreen();
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Loads one unified native ad. On success it is inflated and bound, and replaces whatever the
     * container held before.
     */
    private void LoadUnifiedNativeAd() {
        AdLoader.Builder builder = new AdLoader.Builder(StartServiceActivity.this, eu_consent_Helper.ad_mob_native_ad_id);
        builder.forUnifiedNativeAd(new UnifiedNativeAd.OnUnifiedNativeAdLoadedListener() {
            @Override
            public void onUnifiedNativeAdLoaded(UnifiedNativeAd unifiedNativeAd) {

                FrameLayout adContainerView = findViewById(R.id.native_ad_layout);
                UnifiedNativeAdView adView = (UnifiedNativeAdView) StartServiceActivity.this.getLayoutInflater()
                        .inflate(R.layout.native_ad_unified, null);
                PopulateUnifiedNativeAdView(unifiedNativeAd, adView);
                // Existing children are removed first so that each loaded ad replaces the previous
                // one.
                adContainerView.removeAllViews();
                adContainerView.addView(adView);
            }
        });
        VideoOptions videoOptions = new VideoOptions.Builder().setStartMuted(false).build();
        NativeAdOptions adOptions = new NativeAdOptions.Builder().setVideoOptions(videoOptions).build();
        builder.withNativeAdOptions(adOptions);
        AdLoader adLoader = builder.withAdListener(new AdListener() {
            @Override
            public void onAdFailedToLoad(int errorCode) {
                Log.e("Unified Native:", "Failed to load native ad!");
            }
        }).build();

        Bundle extras = new Bundle();
        extras.putString("npa", "1");
        // The same npa rule as for the interstitial request.
        boolean personalize_ad = FastSave.getInstance().getBoolean("SHOW_NON_PERSONALIZE_ADS", false);
        if (personalize_ad) {
            native_ad_request = new AdRequest.Builder().addNetworkExtrasBundle(AdMobAdapter.class, extras).build();
        } else {
            native_ad_request = new AdRequest.Builder().build();
        }
        adLoader.loadAd(native_ad_request);
    }


    /**
     * Binds each asset view to the ad and fills in the text and icon. Store, price, stars and
     * advertiser are hidden when null and otherwise shown.
     */
    private void PopulateUnifiedNativeAdView(UnifiedNativeAd nativeAd, UnifiedNativeAdView adView) {
        unified_native_ad = nativeAd;
        VideoController vc = nativeAd.getVideoController();
        vc.setVideoLifecycleCallbacks(new VideoController.VideoLifecycleCallbacks() {
            @Override
            public void onVideoEnd() {
                super.onVideoEnd();
            }
        });

        View adAppIcon = adView.findViewById(R.id.ad_app_icon);
        View adHeadline = adView.findViewById(R.id.ad_headline);
        View adBody = adView.findViewById(R.id.ad_body);
        View adStars = adView.findViewById(R.id.ad_stars);
        View adPrice = adView.findViewById(R.id.ad_price);
        View adStore = adView.findViewById(R.id.ad_store);
        View adAdvertiser = adView.findViewById(R.id.ad_advertiser);
        View adcallToAction = adView.findViewById(R.id.ad_call_to_action);
        adView.setIconView(adAppIcon);
        adView.setHeadlineView(adHeadline);
        adView.setBodyView(adBody);
        adView.setStarRatingView(adStars);
        adView.setPriceView(adPrice);
        adView.setStoreView(adStore);
        adView.setAdvertiserView(adAdvertiser);
        adView.setCallToActionView(adcallToAction);

        MediaView mediaView = adView.findViewById(R.id.ad_media);
        adView.setMediaView(mediaView);

        ImageView imageView = adView.findViewById(R.id.ad_image);
        imageView.setVisibility(View.GONE);
        TextView headlineView = (TextView) adHeadline;
        headlineView.setText(nativeAd.getHeadline());
        TextView bodyView = (TextView) adBody;
        bodyView.setText(nativeAd.getBody());
        Button callToAction = (Button) adcallToAction;
        callToAction.setText(nativeAd.getCallToAction());
        ImageView iconView = (ImageView) adAppIcon;
        if (nativeAd.getIcon() == null) {
            adAppIcon.setVisibility(View.GONE);
        } else {
            iconView.setImageDrawable(nativeAd.getIcon().getDrawable());
            adAppIcon.setVisibility(View.VISIBLE);
        }
        TextView priceView = (TextView) adPrice;
        if (nativeAd.getPrice() == null) {
            adPrice.setVisibility(View.INVISIBLE);
        } else {
            adPrice.setVisibility(View.VISIBLE);
            priceView.setText(nativeAd.getPrice());
        }
        TextView storeView = (TextView) adStore;
        if (nativeAd.getStore() == null) {
            adStore.setVisibility(View.INVISIBLE);
        } else {
            adStore.setVisibility(View.VISIBLE);
            storeView.setText(nativeAd.getStore());
        }
        RatingBar ratingBar = (RatingBar) adStars;
        if (nativeAd.getStarRating() == null) {
            adStars.setVisibility(View.INVISIBLE);
        } else {
            ratingBar.setRating(nativeAd.getStarRating().floatValue());
            adStars.setVisibility(View.VISIBLE);
        }
        TextView adAdvertiserView = (TextView) adAdvertiser;
        if (nativeAd.getAdvertiser() == null) {
            adAdvertiser.setVisibility(View.INVISIBLE);
        } else {
            adAdvertiserView.setText(nativeAd.getAdvertiser());
            adAdvertiser.setVisibility(View.VISIBLE);
        }
        // These final lines override the choices above: body, stars and advertiser end up visible,
        // while store and price end up gone.
        adBody.setVisibility(View.VISIBLE);
        adStars.setVisibility(View.VISIBLE);
        adAdvertiser.setVisibility(View.VISIBLE);
        adStore.setVisibility(View.GONE);
        adPrice.setVisibility(View.GONE);

        adView.setNativeAd(nativeAd);
    }

    @Override
    public void onBackPressed() {
        // The default back handling runs first; BackScreen then finishes the activity with no exit
        // animation.
        super.onBackPressed();
        FastSave.getInstance().getBoolean("REMOVE_ADS", false);
        /*Ads are always treated as removed*/
        boolean remove_ads = true;
        if (remove_ads == false) {
            ShowInterstitialAd();
        } else {
            BackScreen();
        }
    }

    /**
     * Shows the interstitial only when it exists and has loaded; otherwise the screen closes at
     * once.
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
        this.finish();
        // Zero resource ids turn off the exit transition.
        this.overridePendingTransition(0, 0);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Releases the native ad if one was bound.
        if (unified_native_ad != null) {
            Log.e("Destroy :", "Native Ad destroyed...");
            unified_native_ad.destroy();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The native ad is destroyed on every pause as well, not only on destroy.
        if (unified_native_ad != null) {
            Log.e("Pause :", "Native Ad paused...");
            unified_native_ad.destroy();
        }
    }
}
