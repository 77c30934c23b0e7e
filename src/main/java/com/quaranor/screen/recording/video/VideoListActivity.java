/*
 * Shows the files in the app's recording folder as a two-column grid, with a banner area beneath
 * the consent logic. onCreate picks the folder, on external storage when it is mounted and in
 * app-private storage otherwise, then applies the saved language. Each onResume runs loadVideoList
 * again. Its background step rebuilds video_list from the folder's entries, and its UI step shows
 * either the grid or an empty message. The ad branch reads consent and store flags from FastSave
 * to decide between loading a banner and hiding its container.
 */
package com.quaranor.screen.recording.video;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.akexorcist.localizationactivity.ui.LocalizationActivity;
import com.appizona.yehiahd.fastsave.FastSave;
import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.quaranor.screen.recording.R;
import com.quaranor.screen.recording.StoredPreferencesValue;
import com.quaranor.screen.recording.adapter.VideoData;
import com.quaranor.screen.recording.adapter.VideolistAdapter;
import com.quaranor.screen.recording.eu_consent_Class;
import com.quaranor.screen.recording.eu_consent_Helper;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;

public class VideoListActivity extends LocalizationActivity {

    /**
     * Set in onResume; activity is passed to the consent process as its second argument.
     */
    public static Activity activity,my_work_activity;
    TextView message_tv;
    RecyclerView videos_rv;
    RelativeLayout rel_videos_rv,rel_ad_layout;
    ArrayList<VideoData> video_list = new ArrayList<>();
    /**
     * Static folder reference set by CheckFolder in onCreate, before onResume triggers the first
     * listing.
     */
    public static File destination;
    File filelistpath;
    String[] fileList;
    VideolistAdapter videolistAdapter;
    boolean isPresent;
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_videolist);

        videos_rv = findViewById(R.id.videos_rv);
        message_tv = findViewById(R.id.message_tv);
        rel_videos_rv = findViewById(R.id.rel_videos_rv);
        CheckFolder();
        pref_get_lan = StoredPreferencesValue.getLanguage("LAN", this);
        lan();
    }

    private void CheckFolder() {

        // Only a mounted, writable volume counts; read-only or removed states fall back to private
        // storage.
        isPresent = Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
        if (isPresent) {

                // Public folder named by the app_name string resource, at the top level of
                // external storage.
                destination = Environment.getExternalStoragePublicDirectory( getString(R.string.app_name));
                {
                    if (!destination.exists())
                        destination.mkdirs();

                }

        } else {

            // getDir creates the private folder when needed; the mkdirs check below covers both
            // branches.
            destination = getDir(getString(R.string.app_name),
                    Context.MODE_PRIVATE);
        }

        if(!destination.exists())
            destination.mkdirs();

    }

    public void GetVideoList(){
        try {

            // removeAll with the list itself empties it, so each load rebuilds the list instead of
            // adding duplicates.
            if (video_list != null)
                video_list.removeAll(video_list);
            filelistpath = new File(destination + "");

            // list() returns bare entry names, including any subfolders, in no guaranteed order.
            if (filelistpath.isDirectory()) {
                fileList = filelistpath.list();
            } else {
                if (fileList != null) {
                    fileList = null;
                }
            }

            if (fileList.length != 0) {
                for (int k = 0; k < fileList.length; k++) {

                    // Example: folder dir and entry a.mp4 give path dir/a.mp4 and name a.mp4.
                    String filepath = filelistpath + "/"
                            + fileList[k];

                    String filename = fileList[k];
                    // Each entry shows its own file's modification time.
                    String Duration = new Date(new File(filepath).lastModified()).toString();

                    VideoData videoData = new VideoData();
                    videoData.videoPath = filepath;
                    videoData.videoName = filename;
                    videoData.Duration = Duration;

                    video_list.add(videoData);
                }
            }

        }catch(Exception e)
        {
            // Any exception ends the load quietly; entries already added stay in video_list.
            e.toString();
        }
    }

    int pref_get_lan;
    /**
     * Maps stored index 0 to 12 onto a language code in this fixed order; any other value leaves
     * the current language unchanged.
     */
    public void lan(){
        if (pref_get_lan == 0) {

            setLanguage("en");

        }else if(pref_get_lan == 1){
            setLanguage("fr");
        }
        else if(pref_get_lan == 2){
            setLanguage("hi");
        }

        else if(pref_get_lan == 3){
            setLanguage("in");
        }

        else if(pref_get_lan == 4){
            setLanguage("pl");
        }
        else if(pref_get_lan == 5){
            setLanguage("ru");
        }
        else if(pref_get_lan == 6){
            setLanguage("es");
        }

        else if(pref_get_lan == 7){
            setLanguage("ta");
        }
        else if(pref_get_lan == 8){
            setLanguage("kn");
        }

        else if(pref_get_lan == 9){
            setLanguage("gu");
        }

        else if(pref_get_lan == 10){
            setLanguage("pa");
        }

        else if(pref_get_lan == 11){
            setLanguage("bn");
        }

        else if(pref_get_lan == 12){
            setLanguage("te");
        }
    }

    @Override
    public void onResume(){
        try {
            super.onResume();
            // Reloads on every resume so recordings made meanwhile appear; views change only in
            // onPostExecute on the UI thread. activity is set next, before AdMobConsent passes it
            // on.
            new loadVideoList().execute();
            activity = this;
            AdMobConsent();
        }catch (Exception e)
        {
            e.toString();
        }
    }

    AdRequest banner_adRequest;
    private void AdMobConsent() {
        FastSave.getInstance().getBoolean("REMOVE_ADS", false);
        // Ads are turned off: the consent and ad branch below is never taken
        boolean is_ad_enabled = true;
        if(is_ad_enabled==false) {
            if (eu_consent_Class.isOnline(this)) {
                // EEA users need stored consent before ads load; without it the consent process
                // runs instead, while other users go straight to AdsProcess.
                boolean is_eea_user = FastSave.getInstance().getBoolean("EEA_USER", false);
                if(is_eea_user==true)
                {
                    boolean ads_consent_set= FastSave.getInstance().getBoolean("ADS_CONSENT_SET", false);
                    if(ads_consent_set==true)
                    {
                        // Consent already given, load ads accordingly
                        AdsProcess();
                    }
                    else {
                        // Do Consent process
                        eu_consent_Class.DoConsentProcess(this,activity);
                    }
                }
                else
                {
                    // Implement Ads normally
                    AdsProcess();
                }

            }
            else {
                // Offline, the ad area is hidden rather than left empty.
                HideViews();
            }
        }
        else {
            HideViews();
        }
    }

    private void AdsProcess() {
        // A banner loads only when this FastSave flag is true; otherwise the ad area is hidden.
        boolean google_play_store_users_only = FastSave.getInstance().getBoolean("GOOGLE_PLAY_STORE_USERS_ONLY", false);
        if(google_play_store_users_only ==true)
        {
            LoadAd();
        }
        else {
            HideViews();
        }
    }

    private void LoadAd() {
        try {

            Bundle extras = new Bundle();
            // "npa" set to "1" is AdMob's non-personalised ads flag; the bundle is attached only
            // when that preference is on.
            extras.putString("npa", "1");
            boolean show_non_personalize_ads = FastSave.getInstance().getBoolean("SHOW_NON_PERSONALIZE_ADS", false);
            if(show_non_personalize_ads==true)
            {
                // Request non personalize ads
                banner_adRequest = new AdRequest.Builder()
                        .addNetworkExtrasBundle(AdMobAdapter.class, extras)
                        .build();

            }
            else {
                banner_adRequest = new AdRequest.Builder()
                        .build();
            }

            // The banner is built in code and added at full width and content height to ad_layout
            // each time LoadAd runs.
            AdView adView = new AdView(this);
            adView.setAdSize(AdSize.SMART_BANNER);
            adView.setAdUnitId(eu_consent_Helper.admob_banner_ad_unit);
            adView.loadAd(banner_adRequest);
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            rel_ad_layout = findViewById(R.id.ad_layout);
            rel_ad_layout.addView(adView,params);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    private void HideViews() {

        rel_ad_layout = findViewById(R.id.ad_layout);
        rel_ad_layout.setVisibility(View.GONE);
    }

    /**
     * doInBackground fills the shared video_list off the UI thread, and onPostExecute reads it
     * afterwards on the UI thread.
     */
    private class loadVideoList extends AsyncTask<Void, Void, Boolean> {

        @Override
        protected Boolean doInBackground(Void... voids) {

            GetVideoList();
            return true;
        }

        @Override
        protected void onPreExecute() {

        }

        @Override
        protected void onPostExecute(Boolean aBoolean) {
            // The message is hidden first and shown again only when the folder has no entries.
            message_tv.setVisibility(View.GONE);
            if(video_list.size()>0) {
                rel_videos_rv.setVisibility(View.VISIBLE);
                videos_rv.setHasFixedSize(true);
                // A new two-column grid and adapter are set on each load, replacing the previous
                // ones.
                GridLayoutManager layoutManager = new GridLayoutManager(getApplicationContext(), 2);
                videos_rv.setLayoutManager(layoutManager);
                videolistAdapter = new VideolistAdapter(VideoListActivity.this, video_list, VideoListActivity.this);
                videos_rv.setAdapter(videolistAdapter);
                message_tv.setVisibility(View.GONE);
            }
            else {

                rel_videos_rv.setVisibility(View.GONE);
                message_tv.setVisibility(View.VISIBLE);

            }
        }
    }
}
