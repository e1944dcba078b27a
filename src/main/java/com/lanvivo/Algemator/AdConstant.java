/*
 * Holds ad unit identifiers, one static instance per ad placement. Each instance pairs its own
 * production key with one of three shared test keys. get() chooses between the two keys using the
 * global testingMode flag, so changing that one flag switches every placement at once.
 */
package com.lanvivo.Algemator;

public class AdConstant {
    public static String bannerTestKey         = "ca-app-pub-3940256099942544/6300978111";
    public static String interstitialTestKey   = "ca-app-pub-3940256099942544/1033173712";
    public static String rewardedTestKey       = "ca-app-pub-3940256099942544/5224354917";

    /**
     * get() reads this flag on every call, so changing it at runtime affects later ad requests
     * without rebuilding the instances.
     */
    public static Boolean testingMode = false;

    public static AdConstant TrainingTaskBanner = new AdConstant("YOUR_AD_UNIT_ID_TRAINING_TASK_BANNER",bannerTestKey);
    public static AdConstant CalculationResultInterstitial = new AdConstant("YOUR_AD_UNIT_ID_CALCULATION_RESULT_INTERSTITIAL", interstitialTestKey);
    public static AdConstant CalculationResultRewarded = new AdConstant("YOUR_AD_UNIT_ID_CALCULATION_RESULT_REWARDED", rewardedTestKey);
    public static AdConstant SeeStepByStepRewarded = new AdConstant("YOUR_AD_UNIT_ID_SEE_STEP_BY_STEP_REWARDED", rewardedTestKey);
    public static AdConstant StartupInterstitial = new AdConstant("YOUR_AD_UNIT_ID_STARTUP_INTERSTITIAL", interstitialTestKey);

    public String key,testkey;
    public AdConstant(String key, String testkey){
        this.key = key;
        this.testkey = testkey;
    }
    /**
     * Returns the test key while testingMode is true and the production key otherwise.
     */
    public String get(){
        if (testingMode) return testkey;
        return key;
    }
}
