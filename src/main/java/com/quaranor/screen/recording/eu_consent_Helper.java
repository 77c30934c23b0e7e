package com.quaranor.screen.recording;

/**
 * AdMob ad unit ids; these are AdMob's public test units.
 */
public class eu_consent_Helper {
    public static final String ad_mob_native_ad_id = "ca-app-pub-3940256099942544/2247696110";
    public static final String admob_interstial_ad_id = "ca-app-pub-3940256099942544/1033173712";
    public static final String admob_banner_ad_unit = "ca-app-pub-3940256099942544/6300978111";
}
