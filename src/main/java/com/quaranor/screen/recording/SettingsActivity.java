/*
 * Settings screen for screen recording: it holds the encoder choices, checks them against the
 * device's AVC encoder, and runs one static ScreenRecorder. onCreate reads the stored choices,
 * wires the spinner listeners and looks up encoders in the background. Each spinner change is
 * checked against the codec's capabilities, stepped back one position if the encoder rejects it,
 * and saved through StoredPreferencesValue. A granted permission request opens the screen-capture
 * consent screen. onActivityResult then builds the video config and the optional audio config from
 * the spinners and starts the recorder. Views and the recorder are static so the static helpers
 * and the stop receiver can reach them without an instance.
 */
package com.quaranor.screen.recording;

import android.Manifest.permission;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.media.MediaCodecInfo;
import android.media.MediaCodecInfo.AudioCapabilities;
import android.media.MediaCodecInfo.CodecProfileLevel;
import android.media.MediaCodecInfo.VideoCapabilities;
import android.media.MediaFormat;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.os.StrictMode;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.Toast;

import com.akexorcist.localizationactivity.ui.LocalizationActivity;
import com.appizona.yehiahd.fastsave.FastSave;
import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.quaranor.screen.recording.service.RecordNotificationService;
import com.quaranor.screen.recording.view.NamedSpinner;
import com.suke.widget.SwitchButton;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Locale;

public class SettingsActivity extends LocalizationActivity {
	private static final int REQUEST_MEDIA_PROJECTION = 1;
	private static final int REQUEST_PERMISSIONS = 2;

	/**
	 * Set in onResume and passed to the consent helper as the activity that shows its dialog.
	 */
	public static Activity activity;
	/**
	 * Static so isLandscape and the static config builders can read the selection; position 1 is
	 * treated as landscape throughout.
	 */
	public static NamedSpinner mOrientation;
	public static SwitchButton switch_audio ;
	public static NotificationManager notificationManager = null;

	// Settings part
	public static NamedSpinner	mVieoResolution;
	/**
	 * Framerate and bitrate items are numeric strings; the bitrate value is multiplied by 1000
	 * before use.
	 */
	public static NamedSpinner	mVideoFramerate;
	public static NamedSpinner	mIFrameInterval;
	public static NamedSpinner	mVideoBitrate;
    Spinner spinner_language;
    SharedPreferences pref;
    SharedPreferences.Editor editor;

	//ads init
	InterstitialAd admob_interstitial;
	AdRequest banner_adRequest, interstitial_adRequest;
	RelativeLayout rel_ad_layout;

	MediaProjectionManager mMediaProjectionManager;

	/**
	 * Only recorder instance: newRecorder assigns it, stopRecorder clears it to null, and the stop
	 * receiver and start/stop helpers all act on this field.
	 */
	public static ScreenRecorder	mRecorder;

	/**
	 * Encoder lists filled either by the async lookups in onCreate or lazily by the getters; both
	 * stay null until one of these runs.
	 */
	MediaCodecInfo[] mAvcCodecInfos;
	MediaCodecInfo[] mAacCodecInfos;

	/**
	 * Raw strings read from StoredPreferencesValue in init; the pos* values must parse as integers
	 * because init passes them to Integer.parseInt.
	 */
	String pref_resolution,pref_bitrate,pref_framerate,pref_oriention,pref_switch,pref_frameinterval;
    String pref_posresolution,pref_posbitrate,pref_posframerate,pref_posoriention;
    boolean switch_on;
    int pref_get_lan;
    public static final String ACTION_STOP = "com.quaranor.screen.recording.action.STOP";

    /**
     * Handles the stop broadcast: stops the recorder, clears notification 1, shows the saved path
     * and offers to open the video in another app.
     */
    private BroadcastReceiver mStopActionReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The path is read before the action check, so mRecorder must be non-null when any
            // broadcast arrives here; stopRecorder later sets it to null.
            final File file = new File(mRecorder.getSavedPath());
            if (ACTION_STOP.equals(intent.getAction())) {
                stopRecorder();
                RecordNotificationService.notificationManager.cancel(1);
            }

            // The toast and the view attempt run for every received intent, not only ACTION_STOP.
            Toast.makeText(context, "Recorder stopped!\n Saved file " + file, Toast.LENGTH_LONG).show();
            StrictMode.VmPolicy vmPolicy = StrictMode.getVmPolicy();
            try {
                // disable detecting FileUriExposure on public file
                StrictMode.setVmPolicy(new StrictMode.VmPolicy.Builder().build());
                viewResult(file);
            } finally {
                StrictMode.setVmPolicy(vmPolicy);
            }
        }
        
        // Opens the saved file as AVC video in a new task; the Uri is a plain file Uri, so the
        // caller relaxes StrictMode for this call.
        private void viewResult(File file) {
            Intent view = new Intent(Intent.ACTION_VIEW);
            view.addCategory(Intent.CATEGORY_DEFAULT);
            view.setDataAndType(Uri.fromFile(file), MediaFormat.MIMETYPE_VIDEO_AVC);
            view.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            try {
                startActivity(view);
            } catch (ActivityNotFoundException e) {
                // no activity can open this video
            }
        }
    };
 
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Layout must be set before init, because init looks up every spinner and switch by id.
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_settings);
		pref = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		mMediaProjectionManager = (MediaProjectionManager) getApplicationContext().getSystemService(MEDIA_PROJECTION_SERVICE);

        notificationManager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
        
		// init runs before the encoder lookups finish, so early validation inside it falls back to
		// the synchronous lookup in getVideoCodecInfo.
		init();
		// Once the AVC encoders are known, the four video spinners are restored from the positions
		// saveSelections stored under their resource entry names.
		Utils.findEncodersByTypeAsync(MediaFormat.MIMETYPE_VIDEO_AVC, infos -> {
			logCodecInfos(infos, MediaFormat.MIMETYPE_VIDEO_AVC);
			mAvcCodecInfos = infos;
			restoreSelections(mVieoResolution, mVideoFramerate, mIFrameInterval, mVideoBitrate);
		});

		Utils.findEncodersByTypeAsync(MediaFormat.MIMETYPE_AUDIO_AAC, infos -> {
			logCodecInfos(infos, MediaFormat.MIMETYPE_AUDIO_AAC);
			mAacCodecInfos = infos;
		});
	}

	/**
	 * Loads stored values, binds the static view fields, sets initial selections and attaches the
	 * listeners that validate and persist every change.
	 */
	public void init(){
        pref_resolution = StoredPreferencesValue.getResolution("RESOLUTION",SettingsActivity.this);
        pref_posresolution = StoredPreferencesValue.getPosResolution("POS_RESOLUTION",SettingsActivity.this);

        pref_bitrate = StoredPreferencesValue.getBitrate("BITRATE",SettingsActivity.this);
        pref_posbitrate = StoredPreferencesValue.getPosBitrate("POS_BITRATE",SettingsActivity.this);

	    pref_framerate = StoredPreferencesValue.getFramerate("FREAMERATE",SettingsActivity.this);
        pref_posframerate = StoredPreferencesValue.getPosFramerate("POS_FRAMERATE",SettingsActivity.this);

        pref_oriention = StoredPreferencesValue.getoriention("ORIENTION",SettingsActivity.this);
        pref_posoriention = StoredPreferencesValue.getPosoriention("POS_ORIENTION",SettingsActivity.this);

        pref_get_lan = StoredPreferencesValue.getLanguage("LAN",SettingsActivity.this);

        // Audio recording defaults to on when the SWITCH key has never been written.
        switch_on = pref.getBoolean("SWITCH", true);

		SettingsActivity.mVieoResolution = findViewById(R.id.resolution);
		SettingsActivity.mVideoFramerate = findViewById(R.id.framerate);
		SettingsActivity.mIFrameInterval = findViewById(R.id.iframe_interval);
		SettingsActivity.mVideoBitrate = findViewById(R.id.video_bitrate);
		SettingsActivity.mOrientation = findViewById(R.id.orientation);
		SettingsActivity.switch_audio = findViewById(R.id.switch_audio);
        spinner_language = findViewById(R.id.language);

        if(switch_on){
            SettingsActivity.switch_audio.setChecked(true);
        }else{
            SettingsActivity.switch_audio.setChecked(false);
        }

        // Writes the new switch state synchronously with commit, so a following hasPermissions or
        // createAudioConfig sees the same value on the next read.
        SettingsActivity.switch_audio.setOnCheckedChangeListener(new SwitchButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(SwitchButton view, boolean isChecked) {
                if(isChecked){
                    editor = pref.edit();
                    editor.putBoolean("SWITCH", true);
                    editor.commit();
                    SettingsActivity.switch_audio.setChecked(true);
                }else{
                    editor = pref.edit();
                    editor.putBoolean("SWITCH", false);
                    editor.commit();
                    SettingsActivity.switch_audio.setChecked(false);
                }
            }
        });

        // The stored index from the LAN key selects the spinner entry, so the spinner's item order
        // must match the index-to-locale table in the listener below.
        spinner_language.setSelection(pref_get_lan);

        spinner_language.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                 // Each index maps to one locale code and stores that index back under LAN; for
                 // example, position 1 applies "fr" and stores 1. Indexes above 12 change nothing.
                 if(i == 0){
                    setLanguage("en");
                    StoredPreferencesValue.setLanguage("LAN",i,SettingsActivity.this);
                }else if(i == 1){
                    setLanguage("fr");
                    StoredPreferencesValue.setLanguage("LAN",i,SettingsActivity.this);
                }else  if(i == 2){
                    setLanguage("hi");
                    StoredPreferencesValue.setLanguage("LAN",i,SettingsActivity.this);
                }else if(i == 3){
                    setLanguage("in");
                    StoredPreferencesValue.setLanguage("LAN",i,SettingsActivity.this);
                }else if(i == 4){
                    setLanguage("pl");
                    StoredPreferencesValue.setLanguage("LAN",i,SettingsActivity.this);
                }else if(i == 5){
                    setLanguage("ru");
                    StoredPreferencesValue.setLanguage("LAN",i,SettingsActivity.this);
                }else if(i == 6){
                    setLanguage("es");
                    StoredPreferencesValue.setLanguage("LAN",i,SettingsActivity.this);
                }else if(i == 7){
                    setLanguage("ta");
                    StoredPreferencesValue.setLanguage("LAN",i,SettingsActivity.this);
                }else if(i == 8){
                    setLanguage("kn");
                    StoredPreferencesValue.setLanguage("LAN",i,SettingsActivity.this);
                }else if(i == 9){
                    setLanguage("gu");
                    StoredPreferencesValue.setLanguage("LAN",i,SettingsActivity.this);
                }else if(i == 10){
                    setLanguage("pa");
                    StoredPreferencesValue.setLanguage("LAN",i,SettingsActivity.this);
                }else if(i == 11){
                    setLanguage("bn");
                    StoredPreferencesValue.setLanguage("LAN",i,SettingsActivity.this);
                }else if(i == 12){
                    setLanguage("te");
                    StoredPreferencesValue.setLanguage("LAN",i,SettingsActivity.this);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });

		// Starts the orientation spinner on landscape when the device is already in landscape.
		if(getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE){
			SettingsActivity.mOrientation.setSelectedPosition(1);
		}
		
		// Note: For the sake of space, We've hard coded codec infos.
		onVideoCodecSelected( "OMX.qcom.video.encoder.avc"); //"video/avc"
		onAudioCodecSelected( "OMX.google.aac.encoder"); //"audio/mp4a-latm"

        // Stored positions are applied before the listeners are attached, so restoring them is not
        // validated or written back.
        mVieoResolution.setSelectedPosition(Integer.parseInt(pref_posresolution));
		// Position 0 is ignored. Any other choice is checked by onResolutionChanged, which may
		// step the spinner back, and is then stored as both the item text and its position.
		mVieoResolution.setOnItemSelectedListener((spinner, i) -> {
			if (i == 0) {
				return;
			}
			onResolutionChanged(i, (String) spinner.getSelectedItem());
            Log.v("VideoResolution", (String) spinner.getSelectedItem());
			StoredPreferencesValue.setResolution("RESOLUTION",(String) spinner.getSelectedItem(),SettingsActivity.this);
            StoredPreferencesValue.setposResolution("POS_RESOLUTION", String.valueOf(i),SettingsActivity.this);

		});

        // Same pattern as resolution: validate through onFramerateChanged, then persist the text
        // and the position.
        mVideoFramerate.setSelectedPosition(Integer.parseInt(pref_posframerate));
		mVideoFramerate.setOnItemSelectedListener((spinner, i) -> {
			if (i == 0) {
				return;
			}
			onFramerateChanged(i, (String) spinner.getSelectedItem());
            Log.v("Framerate", (String) spinner.getSelectedItem());
            StoredPreferencesValue.setFramerate("FREAMERATE",(String) spinner.getSelectedItem(),SettingsActivity.this);
            StoredPreferencesValue.setPosFramerate("POS_FRAMERATE", String.valueOf(i),SettingsActivity.this);

		});

        // The stored bitrate text is in the spinner's units; the ×1000 scaling happens only in
        // onBitrateChanged and getSelectedVideoBitrate.
        mVideoBitrate.setSelectedPosition(Integer.parseInt(pref_posbitrate));
		mVideoBitrate.setOnItemSelectedListener((spinner, i) -> {
			if (i == 0) {
				return;
			}
			onBitrateChanged(i, (String) spinner.getSelectedItem());
            Log.v("Bitrate", (String) spinner.getSelectedItem());
            StoredPreferencesValue.setBitrate("BITRATE",(String) spinner.getSelectedItem(),SettingsActivity.this);
            StoredPreferencesValue.setPosBitrate("POS_BITRATE", String.valueOf(i),SettingsActivity.this);

		});

        // The orientation selection is not restored from preferences here; it starts from the
        // device orientation set above.
        mOrientation.setOnItemSelectedListener((spinner, i) -> {
			if (i == 0) {
				return;
			}
			onOrientationChanged(i, (String) spinner.getSelectedItem());
            Log.v("Orientation", (String) spinner.getSelectedItem());
            StoredPreferencesValue.setoriention("ORIENTION",(String) spinner.getSelectedItem(),SettingsActivity.this);
            StoredPreferencesValue.setPosoriention("POS_ORIENTION", String.valueOf(i),SettingsActivity.this);
		});
	}
	
	@TargetApi(Build.VERSION_CODES.M)
	private void requestPermissions() {
        final String[] permissions ;

        if(switch_audio.isChecked()){
            permissions = new String[]{
                    permission.WRITE_EXTERNAL_STORAGE,permission.RECORD_AUDIO
            };
        }else{
            permissions = new String[]{
                    permission.WRITE_EXTERNAL_STORAGE
            };
        }

        boolean showRationale = false;
		// OR-ing means one permission that needs a rationale is enough to show the dialog before
		// the request.
		for (String perm : permissions) {
			showRationale |= shouldShowRequestPermissionRationale(perm);
		}
		if (!showRationale) {
			requestPermissions(permissions, REQUEST_PERMISSIONS);
			return;
		}
		new AlertDialog.Builder(this)
				.setMessage("Using your mic to record audio and your sd card to save video file")
				.setCancelable(false)
				.setPositiveButton(android.R.string.ok, (dialog, which) -> requestPermissions(permissions, REQUEST_PERMISSIONS))
				.setNegativeButton(android.R.string.cancel, null)
				.create()
				.show();
	}

	/**
	 * PERMISSION_GRANTED is 0 and a denial is -1, so OR-ing the checks gives 0 only when every
	 * checked permission is granted. The microphone is checked only when the audio switch is on.
	 */
	public boolean hasPermissions() {
		PackageManager pm = getPackageManager();
		String packageName = getPackageName();
		int granted = 0;
        if(switch_audio.isChecked()){
            granted = PackageManager.PERMISSION_GRANTED | pm.checkPermission(permission.RECORD_AUDIO, packageName);
        }
		granted |= pm.checkPermission(permission.WRITE_EXTERNAL_STORAGE, packageName);
		return granted == PackageManager.PERMISSION_GRANTED;
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);

		if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
			mOrientation.setSelectedPosition(1);
		}else{
			mOrientation.setSelectedPosition(0);
		}

		getResources().getDimension(R.dimen.activity_horizontal_margin);
		getResources().getDimension(R.dimen.activity_vertical_margin);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// The order matters: valid projection, then a video config, then a writable directory,
		// then the output file. Each early exit stops the projection so it is not left open.
		if (requestCode == REQUEST_MEDIA_PROJECTION){
			MediaProjection mediaProjection = mMediaProjectionManager.getMediaProjection(resultCode, data);
			if (mediaProjection == null) {
				Log.e("@@", "media projection is null");
				return;
			}
			// video size
			final VideoEncodeConfig video = createVideoConfig();
			// Null when the audio switch is off, which gives a recorder with video only.
			final AudioEncodeConfig audio = createAudioConfig(); // audio can be null
			if (video == null) {
				Toast.makeText(getApplicationContext(), "Create ScreenRecorder failure", Toast.LENGTH_SHORT).show();
				mediaProjection.stop();
				return;
			}
			
			File dir = getSavingDir();
			// The recording is abandoned if the folder is missing and cannot be created.
			if (!dir.exists() && !dir.mkdirs()) {
				cancelRecorder();
				mediaProjection.stop();
				return;
			}
			final SimpleDateFormat format = new SimpleDateFormat("yyyyMMdd-HHmmss", Locale.US);
			// File name carries the capture time and the oriented size, e.g. a portrait 1920x1080
			// choice gives "Screen-<yyyyMMdd-HHmmss>-1080x1920.mp4".
			File file = new File(dir, "Screen-" + format.format(new Date())
					+ "-" + video.width + "x" + video.height + ".mp4");
			Log.d("@@", "Create recorder with :" + video + " \n " + audio + "\n " + file);
			mRecorder = newRecorder(mediaProjection, video, audio, file);
			// Permissions are checked again after the recorder is built; when they are missing,
			// the new recorder is quit and cleared instead of started.
			if (hasPermissions()) {
				startRecorder();
			} else {
				cancelRecorder();
			}
		}
	}

	/**
	 * Builds the recorder and attaches its callback: start launches the notification service, a
	 * clean stop asks the media scanner to index the file, and an error deletes it.
	 */
	public ScreenRecorder newRecorder(MediaProjection mediaProjection, VideoEncodeConfig video,
									  AudioEncodeConfig audio, final File output) {
		final ScreenRecorder r = new ScreenRecorder(video, audio, 1, mediaProjection, output.getAbsolutePath());

		r.setCallback(new ScreenRecorder.Callback() {
			long startTime = 0;
			
			@Override
			public void onStop(Throwable error) {
				// stopRecorder is posted to the UI thread so the static mRecorder is cleared
				// there, whatever thread delivers onStop.
				runOnUiThread(() -> stopRecorder());
				if (error != null) {
					Toast.makeText(getApplicationContext(), "Recorder error ! See logcat for more details", Toast.LENGTH_SHORT).show();
					error.printStackTrace();
					output.delete();
				} else {
					// Scanning the finished file makes it visible to apps that read the media
					// store.
					Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE)
							.addCategory(Intent.CATEGORY_DEFAULT)
							.setData(Uri.fromFile(output));
					sendBroadcast(intent);
				}
			}
			
			@Override
			public void onStart() {
                // Tells RecordNotificationService to run its foreground start action with the same
                // action string HomeActivity uses.
                Intent intent = new Intent(SettingsActivity.this,RecordNotificationService.class);
                intent.setAction(HomeActivity.STARTFOREGROUND_ACTION);
                startService(intent);
            }
			
			@Override
			public void onRecording(long presentationTimeUs) {
				// The first presentation time is stored so that later frames are measured from the
				// start of the recording.
				if (startTime <= 0) {
					startTime = presentationTimeUs;
				}
				long time = (presentationTimeUs - startTime) / 1000;
			}
		});
		return r;
	}

	/**
	 * Static so it can be built without an instance; it reads the static audio switch and returns
	 * a fixed AAC config: 400000 bps, 44100 Hz, one channel, AAC Main profile.
	 */
	public static AudioEncodeConfig createAudioConfig() {
        if(!switch_audio.isChecked()){
            return null;
        }
		String codec = "OMX.google.aac.encoder";
		String mime = MediaFormat.MIMETYPE_AUDIO_AAC;
		int bitrate = 400000;
		int samplerate = 44100;
		int channelCount = 1;
		int profile = CodecProfileLevel.AACObjectMain;
		AudioEncodeConfig config = new AudioEncodeConfig(codec, mime, bitrate, samplerate, channelCount, profile);
		return config;
	}
	
	/**
	 * Returns null only when no codec name is available. Width and height come from the resolution
	 * string and are swapped unless landscape is selected: "1920x1080" in portrait gives 1080 wide
	 * and 1920 high.
	 */
	public VideoEncodeConfig createVideoConfig() {
		final String codec = getSelectedVideoCodec();
		
		if (codec == null) {
			// no selected codec
			return null;
		}
		int[] selectedWithHeight = getSelectedWithHeight();
		int width = selectedWithHeight[isLandscape() ? 0 : 1];
		int height = selectedWithHeight[isLandscape() ? 1 : 0];
		int framerate = getSelectedFramerate();
		int iframe = getSelectedIFrameInterval();
		int bitrate = getSelectedVideoBitrate();
		VideoEncodeConfig config = new VideoEncodeConfig(width, height, bitrate,
				framerate, iframe, codec, MediaFormat.MIMETYPE_VIDEO_AVC);
		return config;
	}
    public static String getSelectedVideoCodec() {
        return "OMX.qcom.video.encoder.avc";
    }

	/**
	 * Recordings go to the "Mobile Screen Recording" folder at the root of external storage.
	 */
	public static File getSavingDir() {
		return new File(Environment.getExternalStorageDirectory()+"/Mobile Screen Recording");
	}
	
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// The results are OR-ed, so one denial (-1) blocks the capture intent. An empty results
		// array leaves granted at 0 and opens it.
		if (requestCode == REQUEST_PERMISSIONS) {
			int granted = 0;
			for (int r : grantResults) {
				granted |= r;
			}
			if (granted == PackageManager.PERMISSION_GRANTED) {
				startCaptureIntent();
			} else {
				toast("No Permission!");
			}
		}
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		// Selections are saved on every pause, so restoreSelections sees the latest positions on
		// the next launch.
		saveSelections();
		// Called only for its side effect of storing the current I-frame interval under
		// FRAMEINTERVAL.
		getSelectedIFrameInterval();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
	private void startCaptureIntent() {
		// The user's answer comes back in onActivityResult under REQUEST_MEDIA_PROJECTION.
		startActivityForResult(mMediaProjectionManager.createScreenCaptureIntent(),
                REQUEST_MEDIA_PROJECTION);
	}
	/**
	 * Does nothing when no recorder has been built.
	 */
	public static void startRecorder() {
		if (mRecorder == null){
		    return;
        }
		mRecorder.start();
	}
	
	/**
	 * Quits any running recorder and always clears the field, so a second call has no effect.
	 */
	public static void stopRecorder() {
		if (mRecorder != null) {
			mRecorder.quit();
		}
		mRecorder = null;
	}
	public static void cancelRecorder() {
		if (mRecorder == null){
            return;
        }
		stopRecorder();
	}

    // do a lot of check
	private void onResolutionChanged(int selected, String value) {
		String codec = getSelectedVideoCodec();

		MediaCodecInfo info = getVideoCodecInfo(codec);
		if (info == null) {
			return;
		}

		VideoCapabilities cap = info.getCapabilitiesForType(MediaFormat.MIMETYPE_VIDEO_AVC).getVideoCapabilities();
		String[] wh = value.split("x");
		// Any item without exactly one "x" separator is rejected here before parsing.
		if (wh.length != 2) {
			throw new IllegalArgumentException();
		}
		int width = Integer.parseInt(wh[isLandscape() ? 0 : 1]);
		int height = Integer.parseInt(wh[isLandscape() ? 1 : 0]);

		double rate = getSelectedFramerate();
		int prev = selected - 1;
		int prevIndex = prev < 0 ? 0 : prev;
		if (!cap.isSizeSupported(width, height)) {
			mVieoResolution.setSelectedPosition(prevIndex);
			toast("codec '%s' unsupported size %dx%d (%s)", codec, width, height, mOrientation.getSelectedItem());

			Log.w("@@", codec + " height range: " + cap.getSupportedHeights() + "\n width range: " + cap.getSupportedWidths());
		} else {
			if (!cap.areSizeAndRateSupported(width, height, rate)) {
				mVieoResolution.setSelectedPosition(prevIndex);
				toast("codec '%s' unsupported size %dx%d(%s)\nwith framerate %d", codec,
						width, height, mOrientation.getSelectedItem(), (int) rate);
			}
		}
	}
	
	/**
	 * The spinner value is scaled by 1000 before the range check, e.g. "4000" is checked as
	 * 4000000. An out-of-range value moves the spinner back one position and logs the supported
	 * range.
	 */
	private void onBitrateChanged(int selected, String value) {
		
		String codec = getSelectedVideoCodec();
        MediaCodecInfo info = getVideoCodecInfo(codec);
		if (info == null) {
			return;
		}
		
		VideoCapabilities cap = info.getCapabilitiesForType(MediaFormat.MIMETYPE_VIDEO_AVC).getVideoCapabilities();
		
		int bitrate = Integer.parseInt(value);
		bitrate *= 1000;
		int prev = selected - 1;
		int prevIndex = prev < 0 ? 0 : prev;

		if (!cap.getBitrateRange().contains(bitrate)) {
			mVideoBitrate.setSelectedPosition(prevIndex);
			toast("codec '%s' unsupported bitrate %d", codec, bitrate);
			Log.w("@@", codec + " bitrate range: " + cap.getBitrateRange());
		}
	}

    /**
     * Uses the orientation the user just picked (1 = landscape) rather than isLandscape. If that
     * size is rejected, the resolution spinner steps back, not the orientation spinner. Otherwise
     * the screen is turned only when it is currently portrait.
     */
    private void onOrientationChanged(int selected, String value){
        String codec = getSelectedVideoCodec();
        MediaCodecInfo info = getVideoCodecInfo(codec);
        if (info == null) {
            return;
        }

        VideoCapabilities cap = info.getCapabilitiesForType(MediaFormat.MIMETYPE_VIDEO_AVC).getVideoCapabilities();

        int[] selectedWithHeight = getSelectedWithHeight();
        int width = selectedWithHeight[selected == 1 ? 0 : 1];
        int height = selectedWithHeight[selected == 1 ? 1 : 0];

        // The step-back position is taken from the resolution spinner's current position, since
        // that is the spinner being corrected.
        int prev = mVieoResolution.getSelectedItemPosition() - 1;
        int prevIndex = prev < 0 ? 0 : prev;

        if (!cap.isSizeSupported(width, height)) {
            mVieoResolution.setSelectedPosition(prevIndex);
            toast("codec '%s' unsupported size %dx%d (%s)", codec, width, height, value);
        } else {
            int orientation = getResources().getConfiguration().orientation;
            if (selected == 1 && orientation == Configuration.ORIENTATION_PORTRAIT) {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
            } else if (selected != 1 && orientation == Configuration.ORIENTATION_PORTRAIT) {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            }
        }
    }
	
	/**
	 * Checks the framerate on its own first, then with the current oriented resolution; either
	 * failure steps the framerate spinner back one position.
	 */
	private void onFramerateChanged(int selected, String value) {
		
		String codec = getSelectedVideoCodec();

		MediaCodecInfo info = getVideoCodecInfo(codec);
		if (info == null) {
			return;
		}
		
		VideoCapabilities cap = info.getCapabilitiesForType(MediaFormat.MIMETYPE_VIDEO_AVC).getVideoCapabilities();
		
		int[] selectedWithHeight = getSelectedWithHeight();
		int targetFrameRate = Integer.parseInt(value);
		
		int width = selectedWithHeight[isLandscape() ? 0 : 1];
		int height = selectedWithHeight[isLandscape() ? 1 : 0];
		
		int prev = selected - 1;
		int prevIndex = prev < 0 ? 0 : prev;
		
		if (!cap.getSupportedFrameRates().contains(targetFrameRate)) {
			mVideoFramerate.setSelectedPosition(prevIndex);
			toast("codec '%s' unsupported framerate %d", codec, targetFrameRate);
		} else {
			if (!cap.areSizeAndRateSupported(width, height, targetFrameRate)) {
				mVideoFramerate.setSelectedPosition(prevIndex);
				toast("codec '%s' unsupported size %dx%d\nwith framerate %d", codec, width, height, targetFrameRate);
			}
		}
	}
	
	/**
	 * Looks up the named encoder and returns when it is absent; with a match it also returns
	 * without changing anything.
	 */
	private void onVideoCodecSelected(String codecName) {
		// check selected codec work with current settings
		MediaCodecInfo codecInfo = getVideoCodecInfo(codecName);
		if (codecInfo == null) {
			return;
		}
	}
	
	private void onAudioCodecSelected(String codecName) {
		// check selected codec work with current settings
		MediaCodecInfo codecInfo = getAudioCodecInfo(codecName);
		if (codecInfo == null) {
			return;
		}
	}

    /**
     * Falls back to a blocking encoder lookup when the async one in onCreate has not filled the
     * array yet. Returns null for a null name or when no encoder has that exact name, and the
     * validators treat null as skip.
     */
    private MediaCodecInfo getVideoCodecInfo(String codecName) {
        if (codecName == null) {
            return null;
        }
        if (mAvcCodecInfos == null) {
            mAvcCodecInfos = Utils.findEncodersByType(MediaFormat.MIMETYPE_VIDEO_AVC);
        }
        MediaCodecInfo avcCodecInfo = null;
		for (MediaCodecInfo info : mAvcCodecInfos) {
			if (info.getName().equals(codecName)) {
				avcCodecInfo = info;
				break;
			}
		}
		return avcCodecInfo;
	}

	/**
	 * Same lookup as getVideoCodecInfo over the AAC encoder list.
	 */
	private MediaCodecInfo getAudioCodecInfo(String codecName) {
		if (codecName == null) {
			return null;
		}
		if (mAacCodecInfos == null) {
			mAacCodecInfos = Utils.findEncodersByType(MediaFormat.MIMETYPE_AUDIO_AAC);
		}
		MediaCodecInfo aacCodecInfo = null;
		for (MediaCodecInfo info : mAacCodecInfos) {
			if (info.getName().equals(codecName)) {
				aacCodecInfo = info;
				break;
			}
		}
		if (aacCodecInfo == null) {
			return null;
		}
		return aacCodecInfo;
	}
	
	/**
	 * False when the spinner is not bound yet, so configs built before init default to the
	 * portrait width/height order.
	 */
	public static boolean isLandscape() {
		return mOrientation != null && mOrientation.getSelectedItemPosition() == 1;
	}
	/**
	 * Throws until init has bound the spinner; the item text must be a plain integer.
	 */
	public static int getSelectedFramerate() {
		if (mVideoFramerate == null) {
			throw new IllegalStateException();
		}
		return Integer.parseInt((String) mVideoFramerate.getSelectedItem());
	}
	/**
	 * Returns bits per second: the spinner text times 1000, e.g. "8000" gives 8000000.
	 */
	public static int getSelectedVideoBitrate() {
		if (mVideoBitrate == null) {
			throw new IllegalStateException();
		}
		return  Integer.parseInt((String) mVideoBitrate.getSelectedItem()) * 1000;
	}
	/**
	 * Stores the current item under FRAMEINTERVAL on each call, then parses it; 5 is the value
	 * used when the spinner field is null.
	 */
	public int getSelectedIFrameInterval() {
        StoredPreferencesValue.setframeinterval("FRAMEINTERVAL",(String) mIFrameInterval.getSelectedItem(), this);
        return mIFrameInterval != null ? Integer.parseInt((String) mIFrameInterval.getSelectedItem()) : 5;
	}
	
	/**
	 *
	 * @return width and height of the selected resolution
	 */
	public static int[] getSelectedWithHeight() {
		// Returns the two numbers in the order written in the item, with no orientation swap;
		// callers apply the swap themselves.
		if (mVieoResolution == null) {
			throw new IllegalStateException();
		}
		String resolution = (String) mVieoResolution.getSelectedItem();
		String[] resArr = resolution.split("x");
		if (resArr.length != 2) {
			throw new IllegalArgumentException();
		}
		int[] res = new int[]{Integer.parseInt(resArr[0]), Integer.parseInt(resArr[1])};
		return res;
	}
	
	/**
	 * Formats only when arguments are given, so a plain message with a '%' is shown as is. The
	 * toast is posted to the main thread when called from another thread.
	 */
	private void toast(String log, Object... args) {
		if (args.length > 0) {
			log = String.format(Locale.US, log, args);
		}
		final Toast toast = Toast.makeText(SettingsActivity.this, log, Toast.LENGTH_SHORT);
		if (Looper.myLooper() != Looper.getMainLooper()) {
			runOnUiThread(toast::show);
		} else {
			toast.show();
		}
	}
	
	/**
	 * Maps each encoder to its name, keeping the array order.
	 */
	private static String[] codecInfoNames(MediaCodecInfo[] infos) {
		String[] names = new String[infos.length];
		for (int i = 0; i < infos.length; i++) {
			names[i] = infos[i].getName();
		}
		return names;
	}
	
	
	/**
	 * Writes one log entry per encoder with its capabilities. Video details appear only when video
	 * capabilities exist, AVC profile levels only for the AVC type, and audio details only when
	 * audio capabilities exist.
	 */
	private static void logCodecInfos(MediaCodecInfo[] infos, String type) {
		for (MediaCodecInfo info : infos) {
			StringBuilder builder = new StringBuilder(512);
			MediaCodecInfo.CodecCapabilities caps = info.getCapabilitiesForType(type);
			builder.append("Encoder '").append(info.getName()).append('\'');
			builder.append("\n  supported : ").append(Arrays.toString(info.getSupportedTypes()));
			
			VideoCapabilities videoCaps = caps.getVideoCapabilities();
			if (videoCaps != null) {
				builder.append("\n  Video capabilities:")
						.append("\n  Widths: ").append(videoCaps.getSupportedWidths())
						.append("\n  Heights: ").append(videoCaps.getSupportedHeights())
						.append("\n  Frame Rates: ").append(videoCaps.getSupportedFrameRates())
						.append("\n  Bitrate: ").append(videoCaps.getBitrateRange());
				if (MediaFormat.MIMETYPE_VIDEO_AVC.equals(type)) {
					CodecProfileLevel[] levels = caps.profileLevels;
					builder.append("\n  Profile-levels: ");
					for (CodecProfileLevel level : levels) {
						builder.append("\n  ").append(Utils.avcProfileLevelToString(level));
					}
				}
				builder.append("\n  Color-formats: ");
				for (int c : caps.colorFormats) {
					builder.append("\n  ").append(Utils.toHumanReadable(c));
				}
			}
			AudioCapabilities audioCaps = caps.getAudioCapabilities();
			if (audioCaps != null) {
				builder.append("\n Audio capabilities:")
						.append("\n Sample Rates: ").append(Arrays.toString(audioCaps.getSupportedSampleRates()))
						.append("\n Bit Rates: ").append(audioCaps.getBitrateRange())
						.append("\n Max channels: ").append(audioCaps.getMaxInputChannelCount());
			}
			Log.i("@@@", builder.toString());
		}
	}

	/**
	 * Runs from the AVC lookup callback in onCreate. Each spinner's key is its view id's resource
	 * entry name, the same key saveSelectionToPreferences writes.
	 */
	private void restoreSelections(NamedSpinner... spinners) {
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		for (NamedSpinner spinner : spinners) {
			restoreSelectionFromPreferences(pref, spinner);
		}
	}
	
	private void saveSelections() {
		SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit();
		for (NamedSpinner spinner : new NamedSpinner[]{mVieoResolution, mVideoFramerate, mIFrameInterval, mVideoBitrate}) {
			saveSelectionToPreferences(editor, spinner);
		}
		// The switch state is stored under the switch view's entry name, a different key from the
		// SWITCH key that init reads.
		editor.putBoolean(getResources().getResourceEntryName(switch_audio.getId()), switch_audio.isChecked());
		editor.apply();
	}
	
	private void saveSelectionToPreferences(SharedPreferences.Editor editor, NamedSpinner spinner) {
		int id = spinner.getId();
		String entry = getResources().getResourceEntryName(id);
		int pos = spinner.getSelectedItemPosition();
		// A negative position means nothing is selected, and it is not stored.
		if (pos >= 0) {
			editor.putInt(entry, pos);
		}
	}
	
	private void restoreSelectionFromPreferences(SharedPreferences pref, NamedSpinner spinner) {
		int id = spinner.getId();
		String entry = getResources().getResourceEntryName(id);
		// -1 marks a missing key; a spinner without an adapter is skipped, since it has no items
		// to select.
		int pos = pref.getInt(entry, -1);
		if (pos >= 0 && spinner.getAdapter() != null) {
			spinner.setSelectedPosition(pos);
		}
	}

	@Override
	public void onResume() {
		try {
			super.onResume();
			// activity is set before the consent check because DoConsentProcess receives it. Any
			// exception from resume or the ad setup is caught here and not rethrown.
			activity = this;
			AdMobConsent();
		} catch (Exception e) {
			String error = e.toString();
		}
	}

	/**
	 * Remove_Ads_Enable is fixed at true, so this call hides the ad layout; the online, EEA and
	 * consent checks run only when that constant is false.
	 */
	private void AdMobConsent() {
		FastSave.getInstance().getBoolean("REMOVE_ADS", false);
		final boolean Remove_Ads_Enable = true;
		if (!Remove_Ads_Enable) {
			if (eu_consent_Class.isOnline(this)) {
				if (FastSave.getInstance().getBoolean("EEA_USER", false)) {
					if (FastSave.getInstance().getBoolean("ADS_CONSENT_SET", false)) {
						/*
						 Ads consent already set
						 */
						AdsProcess();
					} else {
						/*
						 Ads consent not set yet
						 */
						eu_consent_Class.DoConsentProcess(SettingsActivity.this, activity);
					}
				} else {
					// user outside the EEA region, no consent needed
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
	 * Ads load only when the GOOGLE_PLAY_STORE_USERS_ONLY flag is set; otherwise the ad area is
	 * hidden.
	 */
	private void AdsProcess() {
		if (FastSave.getInstance().getBoolean("GOOGLE_PLAY_STORE_USERS_ONLY", false)) {
			LoadAd();
		} else {
			HideViews();
		}
	}

	/**
	 * GONE removes the ad container from layout, so it takes no space.
	 */
	private void HideViews() {
		rel_ad_layout = findViewById(R.id.ad_layout);
		rel_ad_layout.setVisibility(View.GONE);
	}

	private void LoadAd() {
		try {
			Bundle extras = new Bundle();
			// "npa" set to "1" is the AdMob extra for non-personalized ads; the bundle is attached
			// only when SHOW_NON_PERSONALIZE_ADS is set.
			extras.putString("npa", "1");
			if (FastSave.getInstance().getBoolean("SHOW_NON_PERSONALIZE_ADS", false)) {
				// non personalise ads Related work
				banner_adRequest = new AdRequest.Builder().addNetworkExtrasBundle(AdMobAdapter.class, extras).build();
				interstitial_adRequest = new AdRequest.Builder().addNetworkExtrasBundle(AdMobAdapter.class, extras).build();
			} else {
				// personalise ads Related work
				banner_adRequest = new AdRequest.Builder().build();
				interstitial_adRequest = new AdRequest.Builder().build();
			}

			// ads mob banner
			AdView adView = new AdView(this);
			adView.setAdSize(AdSize.SMART_BANNER);
			adView.setAdUnitId(eu_consent_Helper.admob_banner_ad_unit);
			adView.loadAd(banner_adRequest);
			RelativeLayout.LayoutParams adParamsGoogle = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
			rel_ad_layout = findViewById(R.id.ad_layout);
			// The banner is created in code and added to the ad_layout container at full width.
			rel_ad_layout.addView(adView, adParamsGoogle);

			// init interstitial ads
			admob_interstitial = new InterstitialAd(this);
			admob_interstitial.setAdUnitId(eu_consent_Helper.admob_interstial_ad_id);
			admob_interstitial.loadAd(interstitial_adRequest);
			admob_interstitial.setAdListener(new AdListener() {
				@Override
				public void onAdLoaded() {

				}

				@Override
				public void onAdFailedToLoad(int i) {

				}

				// Closing the interstitial leaves the screen through BackScreen, the same exit
				// used when no ad is shown.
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

	@Override
	public void onBackPressed() {
		// With Remove_Ads_Enable fixed at true, back runs the default handling and then
		// BackScreen.
		super.onBackPressed();

		FastSave.getInstance().getBoolean("REMOVE_ADS", false);
		final boolean Remove_Ads_Enable = true;
		if (!Remove_Ads_Enable) {
			ShowInterstitialAd();
		} else {
			BackScreen();
		}
	}

	/**
	 * Shows the interstitial only when it exists and has loaded; otherwise leaves at once.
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

	/**
	 * Finishes with no exit animation.
	 */
	private void BackScreen() {
		finish();
		overridePendingTransition(0, 0);
	}

}
