/*
 * Home screen of the screen recorder. onCreate registers a receiver for ACTION_STOP, sends
 * STARTFOREGROUND_ACTION to SettingNotificationService, applies the stored language and wires four
 * buttons to other screens. The start button runs checkDrawOverlayPermission, which on API 23+
 * needs overlay permission before StartSevice asks for storage and audio access and opens
 * StartServiceActivity. On each resume, AdMobConsent reads FastSave flags and either hides the ad
 * areas, runs the consent process or loads a native ad. PopulateUnifiedNativeAdView fills that ad
 * and keeps it for onPause and onDestroy to release, while back presses choose between an exit
 * dialog and an exit screen using the same flags.
 */
package com.quaranor.screen.recording;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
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
import com.google.android.gms.ads.VideoController;
import com.google.android.gms.ads.VideoOptions;
import com.google.android.gms.ads.formats.MediaView;
import com.google.android.gms.ads.formats.NativeAdOptions;
import com.google.android.gms.ads.formats.UnifiedNativeAd;
import com.google.android.gms.ads.formats.UnifiedNativeAdView;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;
import com.gun0912.tedpermission.PermissionListener;
import com.gun0912.tedpermission.TedPermission;
import com.quaranor.screen.recording.firebase.EveningReceiver;
import com.quaranor.screen.recording.firebase.MorningReceiver;
import com.quaranor.screen.recording.firebase.MyFireBaseMessagingService;
import com.quaranor.screen.recording.service.SettingNotificationService;

import java.util.ArrayList;
import java.util.Calendar;

import rb.exit.nativelibrary.MyExitView;

public class HomeActivity extends LocalizationActivity {

    /**
     * Intent action strings; ACTION_STOP is the only one this activity's receiver filters on, and
     * STARTFOREGROUND_ACTION is sent to the service in onCreate.
     */
    public static String INIT_ACTION = "com.quaranor.screen.recording.action.init";
    public static String INIT_ACTION_BREAK = "com.quaranor.screen.recording.action.initbreak";
    public static String MAIN_ACTION =  "com.quaranor.screen.recording.action.main";
    public static String VIDEO_ACTION =  "com.quaranor.screen.recording.action.video";
    public static String SCREENSHOT_ACTION =  "com.quaranor.screen.recording.action.screenshot";
    public static final String ACTION_STOP = "com.quaranor.screen.recording.action.STOP";
    public static String STARTFOREGROUND_ACTION = "com.quaranor.screen.recording.action.startforeground";
    public static String STOPFOREGROUND_ACTION = "com.quaranor.screen.recording.action.stopforeground";
    /**
     * Holds the same string as STARTFOREGROUND_ACTION, and STOPNOTIFOREGROUND_ACTION holds the
     * same string as STOPFOREGROUND_ACTION, so an intent's action cannot tell either pair apart.
     */
    public static String STARTNOTIFOREGROUND_ACTION = "com.quaranor.screen.recording.action.startforeground";
    public static String STOPNOTIFOREGROUND_ACTION = "com.quaranor.screen.recording.action.stopforeground";
    public static String STOP_ACTION = "com.quaranor.screen.recording.action.stopaction";
    /**
     * Request code for the system overlay settings screen, matched again in onActivityResult.
     */
    public static final int Draw_OnWindow = 101;

    RelativeLayout ll_start,ll_mywork,ll_setting;
    MyReceiver mReceiver;
    ImageView img_info;
    Animation push_animation;
    int pref_get_lan;

    /**
     * Set to this in onCreate and passed to eu_consent_Class next to the activity context.
     */
    Activity home_activity=null;
    RelativeLayout rel_native_ad,rel_static_ad_layout;
    /**
     * The last native ad shown, kept so onPause and onDestroy can release it; it is null until an
     * ad loads.
     */
    UnifiedNativeAd unified_native_ad;
    AdRequest native_ad_request;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_home);

        home_activity=this;

        MyExitView.init(this);

        // FastSave returns the false default when REMOVE_ADS has never been stored.
        Boolean remove_ad_pref_value = FastSave.getInstance().getBoolean("REMOVE_ADS", false);
        Boolean remove_ad_pref_variable = remove_ad_pref_value;
        // ads and the daily notification alarms are always turned off
        remove_ad_pref_variable=true;

        if (remove_ad_pref_variable==false){
            // The token arrives asynchronously. The listener is bound to this activity, so it is
            // dropped if the activity stops first, and the alarms are scheduled only after the
            // token is saved.
            FirebaseInstanceId.getInstance().getInstanceId().addOnSuccessListener(HomeActivity.this, new OnSuccessListener<InstanceIdResult>() {
                @Override
                public void onSuccess(InstanceIdResult instanceIdResult) {
                    String newToken = instanceIdResult.getToken();
                    Log.e("newToken",newToken);
                    FastSave.getInstance().saveString(MyFireBaseMessagingService.FIRE_BASE_TOKEN, newToken);

                    MorningTask();
                    EveningTask();
                }
            });

        }

        // The receiver listens only for ACTION_STOP, until onDestroy unregisters it.
        mReceiver = new MyReceiver();
        IntentFilter mFilter = new IntentFilter();
        mFilter.addAction(ACTION_STOP);
        registerReceiver(mReceiver, mFilter);
        // Sent on every onCreate, so a recreated activity, for example after rotation, sends
        // STARTFOREGROUND_ACTION again.
        Intent startIntent = new Intent(this, SettingNotificationService.class);
        startIntent.setAction(STARTFOREGROUND_ACTION);
        startService(startIntent);

        push_animation = AnimationUtils.loadAnimation(HomeActivity.this, R.anim.button_push);

        ll_start=findViewById(R.id.ll_start);
        ll_mywork=findViewById(R.id.ll_mywork);
        ll_setting=findViewById(R.id.ll_setting);
        img_info=findViewById(R.id.img_info);

        // The stored language index is read here, and lan() turns it into a locale.
        pref_get_lan = StoredPreferencesValue.getLanguage("LAN",HomeActivity.this);
        lan();

        // All three buttons play the shared push animation first; start then goes through the
        // overlay check rather than straight to permissions.
        ll_start.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                view.startAnimation(push_animation);
                checkDrawOverlayPermission();
            }
        });

        ll_mywork.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                view.startAnimation(push_animation);

                // Storage and audio permissions are requested before the work list opens; a denial
                // does nothing, so the user stays here and a later tap asks again.
                TedPermission.with(HomeActivity.this)
                        .setPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE,Manifest.permission.RECORD_AUDIO)
                        .setPermissionListener(new PermissionListener() {
                            @Override
                            public void onPermissionGranted() {
                                startActivity(new Intent(HomeActivity.this,MainWorkActivity.class));
                            }

                            @Override
                            public void onPermissionDenied(ArrayList<String> deniedPermissions) {
                            }
                        })
                        .check();
            }
        });

        ll_setting.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                view.startAnimation(push_animation);

                // Uses the same permission gate as the work button before opening settings.
                TedPermission.with(HomeActivity.this)
                        .setPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE,Manifest.permission.RECORD_AUDIO)
                        .setPermissionListener(new PermissionListener() {
                            @Override
                            public void onPermissionGranted() {
                                startActivity(new Intent(HomeActivity.this,SettingsActivity.class));
                            }

                            @Override
                            public void onPermissionDenied(ArrayList<String> deniedPermissions) {
                            }
                        })
                        .check();
            }
        });

        img_info.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // This screen opens without any permission check.
                startActivity(new Intent(HomeActivity.this,Admob_Native_Admob_Intersital_SettingsActivity.class));
            }
        });
    }

    /**
     * Last step of the start flow, reached only after the overlay question is settled.
     * TedPermission requests storage and microphone access, and StartServiceActivity opens only
     * when all of them are granted.
     */
    private void StartSevice() {
        TedPermission.with(HomeActivity.this)
                .setPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.RECORD_AUDIO)
                .setPermissionListener(new PermissionListener() {
                    @Override
                    public void onPermissionGranted() {
                        startActivity(new Intent(HomeActivity.this,StartServiceActivity.class));
                    }

                    @Override
                    public void onPermissionDenied(ArrayList<String> deniedPermissions) {
                    }
                })
                .check();
    }

    public void checkDrawOverlayPermission() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // Without overlay permission a dialog explains the need. Settings opens the overlay
            // page for this package with request code Draw_OnWindow, and the outcome is handled in
            // onActivityResult, while Cancel only closes the dialog.
            if (!Settings.canDrawOverlays(HomeActivity.this)){
                new AlertDialog.Builder(HomeActivity.this)
                        .setTitle("Screen Overlay")
                        .setMessage("Mobile Screen Recording will not run without Screen Overlay permissions.")
                        .setPositiveButton("Settings", new DialogInterface.OnClickListener() {
                            @TargetApi(Build.VERSION_CODES.LOLLIPOP)
                            public void onClick(DialogInterface dialog, int which) {
                                Intent i = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:" + getPackageName()));
                                startActivityForResult(i, Draw_OnWindow);
                            }
                        }).setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int i) {
                        dialog.dismiss();
                    }
                }).setIcon(android.R.drawable.ic_dialog_alert).create().show();
            }
            else {
                StartSevice();
            }
        }
        else{
            StartSevice();
        }
    }

    /**
     * Maps the stored index to a language code for LocalizationActivity.setLanguage; for example,
     * 1 gives "fr" and 12 gives "te". Any index outside 0 to 12 leaves the current language
     * unchanged.
     */
    public void lan(){
        if(pref_get_lan==0){ setLanguage("en"); }
        else if(pref_get_lan==1){ setLanguage("fr"); }
        else if(pref_get_lan==2){ setLanguage("hi"); }
        else if(pref_get_lan==3){ setLanguage("in"); }
        else if(pref_get_lan==4){ setLanguage("pl"); }
        else if(pref_get_lan==5){ setLanguage("ru"); }
        else if(pref_get_lan==6){ setLanguage("es"); }
        else if(pref_get_lan==7){ setLanguage("ta"); }
        else if(pref_get_lan==8){ setLanguage("kn"); }
        else if(pref_get_lan==9){ setLanguage("gu"); }
        else if(pref_get_lan==10){ setLanguage("pa"); }
        else if(pref_get_lan==11){ setLanguage("bn"); }
        else if(pref_get_lan==12){ setLanguage("te"); }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        // The overlay settings screen always returns a cancel result, so the permission itself is
        // checked before going on to the storage and audio check.
        if (requestCode == Draw_OnWindow) {
            // If the user returns without granting, nothing more happens until start is tapped
            // again.
            if (Settings.canDrawOverlays(HomeActivity.this)) {
                StartSevice();
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // Runs on every resume, so coming back from settings or the consent flow re-evaluates the
        // ad layout.
        AdMobConsent();
    }

    /**
     * Decision tree for the ad area: offline hides everything; an EEA user without stored consent
     * goes to the consent process; otherwise a native ad loads only when
     * GOOGLE_PLAY_STORE_USERS_ONLY is true.
     */
    private void AdMobConsent() {
        Boolean pref_remove_ads_true_false = FastSave.getInstance().getBoolean("REMOVE_ADS",false);

        Boolean pref_remove_ads_variable = pref_remove_ads_true_false;
        // ads are always turned off
        pref_remove_ads_variable=true;

        Boolean true_false_eea_user_variable;
        Boolean true_false_consent_eu_user;
        Boolean true_false_google_play_store_users_only_variable;

        if (pref_remove_ads_variable==true){
            Hide_Ad_Layout(); //remove ads
        }else{
            // When offline, both the native and the static ad areas are hidden.
            boolean check_online_or_offline = eu_consent_Class.isOnline(HomeActivity.this);

            if (check_online_or_offline){
                true_false_eea_user_variable = FastSave.getInstance().getBoolean("EEA_USER",false);

                // EEA users need ADS_CONSENT_SET before any load, and without it the consent
                // process runs instead. Non-EEA users go straight to the store-only check.
                if (true_false_eea_user_variable==true){
                    true_false_consent_eu_user = FastSave.getInstance().getBoolean("ADS_CONSENT_SET",false);

                    if (true_false_consent_eu_user==true){
                        true_false_google_play_store_users_only_variable = FastSave.getInstance().getBoolean("GOOGLE_PLAY_STORE_USERS_ONLY",false);

                        // When GOOGLE_PLAY_STORE_USERS_ONLY is false, only the native container is
                        // hidden and the static ad area stays as laid out.
                        if (true_false_google_play_store_users_only_variable==true){
                            LoadAd();
                        }else{
                            Hide_Only_Ad_Layout();
                        }
                    }else{
                        eu_consent_Class.DoConsentProcess(HomeActivity.this,home_activity);
                    }
                }else{
                    true_false_google_play_store_users_only_variable = FastSave.getInstance().getBoolean("GOOGLE_PLAY_STORE_USERS_ONLY",false);

                    if (true_false_google_play_store_users_only_variable==true){
                        LoadAd();
                    }else{
                        Hide_Only_Ad_Layout();
                    }
                }
            }else{
                Hide_Ad_Layout();
            }
        }
    }

    /**
     * Hides both the native container and the static area; the views are looked up again on each
     * call and stored in the fields.
     */
    private void Hide_Ad_Layout() {
        rel_native_ad = findViewById(R.id.ad_layout);
        rel_native_ad.setVisibility(View.GONE);

        rel_static_ad_layout = findViewById(R.id.rel_staticad);
        rel_static_ad_layout.setVisibility(View.GONE);
    }

    /**
     * Hides the native container only, leaving the static area untouched.
     */
    private void Hide_Only_Ad_Layout() {
        rel_native_ad = findViewById(R.id.ad_layout);
        rel_native_ad.setVisibility(View.GONE);
    }

    /**
     * Makes the container visible before the request so a loaded ad has somewhere to appear. Any
     * exception thrown during setup is printed and swallowed.
     */
    private void LoadAd() {
        try {
            rel_native_ad = findViewById(R.id.ad_layout);
            rel_native_ad.setVisibility(View.VISIBLE);

            LoadUnifiedNativeAd();
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    private void LoadUnifiedNativeAd() {
        AdLoader.Builder builder = new AdLoader.Builder(HomeActivity.this, eu_consent_Helper.ad_mob_native_ad_id);

        builder.forUnifiedNativeAd(new UnifiedNativeAd.OnUnifiedNativeAdLoadedListener() {
            @Override

            public void onUnifiedNativeAdLoaded(UnifiedNativeAd unifiedNativeAd) {
                // Each loaded ad inflates a fresh template. removeAllViews runs first, so when
                // loads repeat on later resumes only the newest ad remains.
                FrameLayout frameLayout = findViewById(R.id.native_ad_layout);
                UnifiedNativeAdView adView = (UnifiedNativeAdView)
                        getLayoutInflater().inflate(R.layout.native_ad_unified, null);
                PopulateUnifiedNativeAdView(unifiedNativeAd, adView);
                frameLayout.removeAllViews();
                frameLayout.addView(adView);
            }
        });

        // Video ads start with sound on.
        VideoOptions videoOptions = new VideoOptions.Builder().setStartMuted(false).build();

        NativeAdOptions adOptions = new NativeAdOptions.Builder().setVideoOptions(videoOptions).build();

        builder.withNativeAdOptions(adOptions);

        // A failed load is only logged, and the container that LoadAd made visible stays visible.
        AdLoader adLoader = builder.withAdListener(new AdListener() {
            @Override
            public void onAdFailedToLoad(int errorCode) {
                Log.e("Unified Native:", "Failed to load native ad!");
            }
        }).build();

        Bundle extras = new Bundle();
        // Setting npa to "1" in the AdMob network extras requests non-personalised ads; the bundle
        // is attached only when SHOW_NON_PERSONALIZE_ADS is true.
        extras.putString("npa", "1");

        if (FastSave.getInstance().getBoolean("SHOW_NON_PERSONALIZE_ADS",false)) {
            native_ad_request = new AdRequest.Builder().addNetworkExtrasBundle(AdMobAdapter.class, extras).build();
        } else {
            native_ad_request = new AdRequest.Builder().build();
        }

        adLoader.loadAd(native_ad_request);
    }

    private void PopulateUnifiedNativeAdView(UnifiedNativeAd unifiedNativeAd, UnifiedNativeAdView unifiedNativeAdView) {
        // Stored in the field so onPause and onDestroy can release this ad.
        unified_native_ad = unifiedNativeAd;

        VideoController vc = unified_native_ad.getVideoController();

        // The callback only passes onVideoEnd on to the default behaviour.
        vc.setVideoLifecycleCallbacks(new VideoController.VideoLifecycleCallbacks() {
            @Override
            public void onVideoEnd() {
                super.onVideoEnd();
            }
        });

        // Each template view is registered with the ad view, so the SDK knows which view shows
        // which asset and can handle clicks. The casts below assume the template's view types.
        View nativeAdAppIcon = unifiedNativeAdView.findViewById(R.id.ad_app_icon);
        View nativeAdHeadline = unifiedNativeAdView.findViewById(R.id.ad_headline);
        View nativeAdBody = unifiedNativeAdView.findViewById(R.id.ad_body);
        View nativeAdStars = unifiedNativeAdView.findViewById(R.id.ad_stars);
        View nativeAdPrice = unifiedNativeAdView.findViewById(R.id.ad_price);
        View nativeAdStore = unifiedNativeAdView.findViewById(R.id.ad_store);
        View nativeAdAdvertiser = unifiedNativeAdView.findViewById(R.id.ad_advertiser);
        View nativeAdCallToAction = unifiedNativeAdView.findViewById(R.id.ad_call_to_action);

        unifiedNativeAdView.setIconView(nativeAdAppIcon);
        unifiedNativeAdView.setHeadlineView(nativeAdHeadline);
        unifiedNativeAdView.setBodyView(nativeAdBody);
        unifiedNativeAdView.setStarRatingView(nativeAdStars);
        unifiedNativeAdView.setPriceView(nativeAdPrice);
        unifiedNativeAdView.setStoreView(nativeAdStore);
        unifiedNativeAdView.setAdvertiserView(nativeAdAdvertiser);
        unifiedNativeAdView.setCallToActionView(nativeAdCallToAction);
        MediaView nativeAdMedia = unifiedNativeAdView.findViewById(R.id.ad_media);
        unifiedNativeAdView.setMediaView(nativeAdMedia);

        ImageView nativeAdImage = unifiedNativeAdView.findViewById(R.id.ad_image);
        // The separate image view is hidden because the MediaView shows the main image or video.
        nativeAdImage.setVisibility(View.GONE);

        ((TextView) nativeAdHeadline).setText(unifiedNativeAd.getHeadline());
        ((TextView) nativeAdBody).setText(unifiedNativeAd.getBody());
        ((Button) nativeAdCallToAction).setText(unifiedNativeAd.getCallToAction());

        // Optional assets are hidden when the ad lacks them. A missing icon becomes GONE, while
        // missing price, store, rating and advertiser become INVISIBLE and keep their space.
        if (unifiedNativeAd.getIcon() == null) {
            nativeAdAppIcon.setVisibility(View.GONE);
        } else {
            ((ImageView) nativeAdAppIcon).setImageDrawable(
                    unifiedNativeAd.getIcon().getDrawable());
            nativeAdAppIcon.setVisibility(View.VISIBLE);
        }

        if (unifiedNativeAd.getPrice() == null) {
            nativeAdPrice.setVisibility(View.INVISIBLE);
        } else {
            nativeAdPrice.setVisibility(View.VISIBLE);
            ((TextView) nativeAdPrice).setText(unifiedNativeAd.getPrice());
        }


        if (unifiedNativeAd.getStore() == null) {
            nativeAdStore.setVisibility(View.INVISIBLE);
        } else {
            nativeAdStore.setVisibility(View.VISIBLE);
            ((TextView) nativeAdStore).setText(unifiedNativeAd.getStore());
        }

        if (unifiedNativeAd.getStarRating() == null) {
            nativeAdStars.setVisibility(View.INVISIBLE);
        } else {
            ((RatingBar) nativeAdStars).setRating(unifiedNativeAd.getStarRating().floatValue());
            nativeAdStars.setVisibility(View.VISIBLE);
        }

        if (unifiedNativeAd.getAdvertiser() == null) {
            nativeAdAdvertiser.setVisibility(View.INVISIBLE);
        } else {
            ((TextView) nativeAdAdvertiser).setText(unifiedNativeAd.getAdvertiser());
            nativeAdAdvertiser.setVisibility(View.VISIBLE);
        }

        // These calls override the null checks above. Body, stars and advertiser always end up
        // visible, and store and price always end up gone, whatever the ad contains.
        nativeAdBody.setVisibility(View.VISIBLE);
        nativeAdStars.setVisibility(View.VISIBLE);
        nativeAdAdvertiser.setVisibility(View.VISIBLE);

        nativeAdStore.setVisibility(View.GONE);
        nativeAdPrice.setVisibility(View.GONE);

        // The ad is bound last, after every asset view is registered.
        unifiedNativeAdView.setNativeAd(unifiedNativeAd);
    }

    @Override
    public void onBackPressed() {
        // Back presses read the same REMOVE_ADS flag that AdMobConsent uses.
        Boolean pref_remove_ads_true_false = FastSave.getInstance().getBoolean("REMOVE_ADS",false);

        Boolean pref_remove_ads_variable = pref_remove_ads_true_false;
        // ads are always turned off
        pref_remove_ads_variable=true;

        Boolean true_false_eea_user_variable;
        Boolean true_false_consent_eu_user;
        Boolean true_false_show_non_personalized_ads;

        // With ads off, the exit dialog from eu_consent_Class is shown. Online users with ads get
        // the exit screen, which receives the consent flags and the native ad id, and offline
        // users also get the dialog.
        if (pref_remove_ads_variable==true){

            eu_consent_Class.ExitDialog(HomeActivity.this,home_activity);
        } else {

            boolean check_online_or_offline = eu_consent_Class.isOnline(HomeActivity.this);

            if (check_online_or_offline) {
                true_false_eea_user_variable = FastSave.getInstance().getBoolean("EEA_USER",false);
                true_false_consent_eu_user = FastSave.getInstance().getBoolean("ADS_CONSENT_SET",false);
                true_false_show_non_personalized_ads = FastSave.getInstance().getBoolean("SHOW_NON_PERSONALIZE_ADS",false);

                //Show Exit Screen by animation
                MyExitView.OpenExitScreen(true, true_false_eea_user_variable, true_false_consent_eu_user, true_false_show_non_personalized_ads,eu_consent_Helper.ad_mob_native_ad_id);}
            else{
                eu_consent_Class.ExitDialog(HomeActivity.this,home_activity);
            }
        }
    }

    /**
     * Schedules a daily broadcast to MorningReceiver at 10:00 local time.
     */
    public void MorningTask(){

        // next 10:00, today or tomorrow
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.HOUR_OF_DAY, 10);
        calendar.set(Calendar.MINUTE, 00);
        calendar.set(Calendar.SECOND, 00);
        calendar.set(Calendar.MILLISECOND, 0);

        // Example: at 11:30 today's 10:00 has passed, so the first alarm moves to 10:00 tomorrow,
        // while at 09:00 it stays today. At exactly 10:00:00.000, after() is false, so today is
        // kept.
        Calendar cal = Calendar.getInstance();
        if(cal.after(calendar)) {
            calendar.add(Calendar.DATE, 1);
        }

        Intent intent = new Intent(this, MorningReceiver.class);
        // Both alarms use request code 10000, but their intents name different receivers, so they
        // remain separate PendingIntents. A repeat call reuses this one, and setRepeating replaces
        // the alarm already set with it, so calls do not stack.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(this, 10000, intent, PendingIntent.FLAG_UPDATE_CURRENT);

        AlarmManager manager = (AlarmManager)getSystemService(ALARM_SERVICE);
        // RTC_WAKEUP fires at wall-clock time even while the device sleeps and then repeats every
        // INTERVAL_DAY; from API 19 repeating alarms are inexact, so delivery can drift.
        manager.setRepeating(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), AlarmManager.INTERVAL_DAY, pendingIntent);

    }

    /**
     * Works like MorningTask but uses 18:00 and EveningReceiver; for example, at 19:00 the first
     * alarm is 18:00 tomorrow.
     */
    public void EveningTask(){

        // next 18:00, today or tomorrow
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.HOUR_OF_DAY, 18);
        calendar.set(Calendar.MINUTE, 00);
        calendar.set(Calendar.SECOND, 00);
        calendar.set(Calendar.MILLISECOND, 0);

        Calendar cal = Calendar.getInstance();
        if(cal.after(calendar)) {
            calendar.add(Calendar.DATE, 1);
        }

        Intent intent = new Intent(this, EveningReceiver.class);
        PendingIntent pendingIntent = PendingIntent.getBroadcast(this, 10000, intent, PendingIntent.FLAG_UPDATE_CURRENT);

        AlarmManager manager = (AlarmManager)getSystemService(ALARM_SERVICE);
        manager.setRepeating(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), AlarmManager.INTERVAL_DAY, pendingIntent);

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Pairs with the registerReceiver call in onCreate; unregistering a receiver that is not
        // registered throws IllegalArgumentException.
        unregisterReceiver(mReceiver);

        if (unified_native_ad != null) {
            Log.e("Destroy :","Native Ad destroyed...");
            unified_native_ad.destroy();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Releases the ad when the activity leaves the foreground. AdMobConsent runs again on the
        // next resume and loads a new ad when ads are on.
        if (unified_native_ad != null) {
            Log.e("Pause :","Native Ad paused...");
            unified_native_ad.destroy();
        }
    }
}
