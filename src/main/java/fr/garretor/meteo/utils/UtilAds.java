package fr.garretor.meteo.utils;

/**
 * AdMob identifiers. Test and live ids have the same format, so the constant chosen at each call
 * site decides whether real ads are requested. TEST_NATIVE_AD_ID and NATIVE_AD_ID_TEST_2 hold the
 * same id.
 */
public class UtilAds {

    // TEST AD ID
    public static final String TEST_AD_ID = "ca-app-pub-3940256099942544/6300978111";

    // APP ID
    public static final String APP_ID = "YOUR_ADMOB_APP_ID";

    // TEST APP ID
    public static final String APP_ID_TEST = "ca-app-pub-3940256099942544~3347511713";

    // AD UNIT ID
    public static final String AD_UNIT_ID = "YOUR_BANNER_AD_UNIT_ID";
    // MEDIATION AD UNIT ID FOR BANNER
    public static final String MEDIATION_AD_UNIT_ID = "YOUR_BANNER_AD_UNIT_ID";

    // INTERSTITIAL AD ID
    public static final String INTERSTITIAL_AD_ID   = "YOUR_INTERSTITIAL_AD_ID";
    // INTERSTITIAL AD ID 2
    public static final String INTERSTITIAL_AD_ID_2 = "YOUR_INTERSTITIAL_AD_ID_2";
    // INTERSTITIAL AD ID 3
    public static final String INTERSTITIAL_AD_ID_3 = "YOUR_INTERSTITIAL_AD_ID_3";

    // NATIVE AD ID
    public static final String NATIVE_AD_ID = "YOUR_NATIVE_AD_ID";

    // MEDIATION AD ID FOR INTERSTITIAL
    public static final String MEDIATION_INTERSTITIAL_AD_ID = "YOUR_INTERSTITIAL_AD_ID";
    // TEST NATIVE AD ID
    public static final String TEST_NATIVE_AD_ID = "ca-app-pub-3940256099942544/2247696110";
    // TEST NATIVE AD ID
    public static final String NATIVE_AD_ID_TEST = "ca-app-pub-3940256099942544/8135179316";
    // TEST NATIVE AD ID
    public static final String NATIVE_AD_ID_TEST_2 = "ca-app-pub-3940256099942544/2247696110";

}
