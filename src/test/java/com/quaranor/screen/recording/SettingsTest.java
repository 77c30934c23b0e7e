/*
 * Checks the settings screen under Robolectric against the single AVC encoder registered in setUp.
 * Choices must be saved and restored, and the I-frame interval must survive leaving the screen.
 * Sizes and bitrates beyond that encoder are refused with a toast and the previous position, the
 * audio switch turns audio off, and the chosen language shows on the home screen. Tests reach the
 * spinners through static fields of SettingsActivity, reading them after each open.
 */
package com.quaranor.screen.recording;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.Spinner;

import com.quaranor.screen.recording.view.NamedSpinner;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.MediaCodecInfoBuilder;
import org.robolectric.shadows.ShadowMediaCodecList;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    private final Application app = RuntimeEnvironment.getApplication();

    /** The device's AVC encoder: up to 1920 on each side, 30 fps and 10 Mbps. */
    @Before
    public void setUp() {
        MediaFormat format = new MediaFormat();
        format.setString(MediaFormat.KEY_MIME, MediaFormat.MIMETYPE_VIDEO_AVC);
        format.setString("size-range", "16x16-1920x1920");
        format.setString("frame-rate-range", "1-30");
        format.setString("bitrate-range", "1-10000000");
        // The encoder reports a single profile and level: AVC High at level 4.
        MediaCodecInfo.CodecProfileLevel level = new MediaCodecInfo.CodecProfileLevel();
        level.profile = MediaCodecInfo.CodecProfileLevel.AVCProfileHigh;
        level.level = MediaCodecInfo.CodecProfileLevel.AVCLevel4;
        ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder()
                .setName("OMX.qcom.video.encoder.avc")
                .setIsEncoder(true)
                .setCapabilities(MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder()
                        .setMediaFormat(format)
                        .setIsEncoder(true)
                        .setProfileLevels(new MediaCodecInfo.CodecProfileLevel[]{level})
                        .setColorFormats(new int[]{MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface})
                        .build())
                .build());
    }

    /**
     * Sets the screen up, then lets one second of main-looper work run, so spinner callbacks and
     * stored values are in place before anything is asserted.
     */
    private static SettingsActivity open() {
        SettingsActivity settings = Robolectric.setupActivity(SettingsActivity.class);
        settle();
        return settings;
    }

    private static void settle() {
        // idleFor advances the main looper's clock by one second and runs everything due in that
        // window, delayed tasks included.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    private static void choose(NamedSpinner spinner, int position) {
        // Selection callbacks arrive through the looper, which is why each choice is followed by
        // settle.
        spinner.setSelectedPosition(position);
        settle();
    }

    @Test
    public void choicesAreStoredAndRestored() {
        open();
        // Position 2 of the frame-rate list must be stored as 24, and position 1 of the bitrate
        // list as 8000.
        choose(SettingsActivity.mVideoFramerate, 2);
        choose(SettingsActivity.mVideoBitrate, 1);

        open();
        assertEquals(2, SettingsActivity.mVideoFramerate.getSelectedItemPosition());
        assertEquals(1, SettingsActivity.mVideoBitrate.getSelectedItemPosition());
        assertEquals("24", StoredPreferencesValue.getFramerate("FREAMERATE", app));
        assertEquals("8000", StoredPreferencesValue.getBitrate("BITRATE", app));
    }

    @Test
    public void iFrameIntervalIsKeptWhenTheScreenIsLeft() {
        ActivityController<SettingsActivity> settings = Robolectric.buildActivity(SettingsActivity.class).setup();
        settle();
        choose(SettingsActivity.mIFrameInterval, 2);
        // The first screen is fully destroyed before another opens, so the value must already be
        // stored rather than only held by the view.
        settings.pause().stop().destroy();

        open();
        assertEquals(2, SettingsActivity.mIFrameInterval.getSelectedItemPosition());
        Robolectric.setupActivity(StartServiceActivity.class);
        // Position 2 of the interval list must produce an interval of 5 in the video config.
        assertEquals(5, StartServiceActivity.createVideoConfig().iframeInterval);
    }

    @Test
    public void choicesTheEncoderCannotDoAreRefused() {
        open();
        choose(SettingsActivity.mVieoResolution, 2);
        // 1440x2560 has a long side of 2560, which is over the encoder's 1920. The choice is
        // therefore refused and the spinner returns to position 1, whose 1920x1080 stays stored.
        assertEquals("codec 'OMX.qcom.video.encoder.avc' unsupported size 1440x2560 (Portrait)", ShadowToast.getTextOfLatestToast());
        assertEquals(1, SettingsActivity.mVieoResolution.getSelectedItemPosition());
        assertEquals("1920x1080", StoredPreferencesValue.getResolution("RESOLUTION", app));

        choose(SettingsActivity.mVideoBitrate, 2);
        // 16,000,000 is above the 10,000,000 ceiling, so the bitrate falls back to position 1.
        assertEquals("codec 'OMX.qcom.video.encoder.avc' unsupported bitrate 16000000", ShadowToast.getTextOfLatestToast());
        assertEquals(1, SettingsActivity.mVideoBitrate.getSelectedItemPosition());
    }

    @Test
    public void audioSwitchIsStoredAndHonoured() {
        open();
        SettingsActivity.switch_audio.toggle();
        settle();
        // Toggling must store false under SWITCH, and with audio off the start screen must return
        // no audio config.
        assertFalse(PreferenceManager.getDefaultSharedPreferences(app).getBoolean("SWITCH", true));
        assertNull(Robolectric.setupActivity(StartServiceActivity.class).createAudioConfig());
    }

    @Test
    public void chosenLanguageShowsOnTheOtherScreens() {
        SettingsActivity settings = open();
        ((Spinner) settings.findViewById(R.id.language)).setSelection(1);
        settle();
        assertEquals(1, StoredPreferencesValue.getLanguage("LAN", app));
        HomeActivity home = Robolectric.setupActivity(HomeActivity.class);
        assertTrue(TestSupport.texts(home.findViewById(android.R.id.content)).contains("Démarrer"));
    }
}
