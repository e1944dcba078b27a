package com.lanvivo.Algemator;

/**
 * Names of SharedPreferences files and keys, held in one place so the code that writes a value and
 * the code that reads it use the same text.
 */
public class SharedPreferenceConstants {

    public static String calculationPreferences = "calculationPreferences";

    public static String surveyPreferences = "surveyPreferences";

    public static String calculationResultsSeenSinceAppStartValue = "calculationResultsSeenSinceAppStartValue";

    public static String surveyPlayedSurveysValue = "surveyPlayedSurveysValue";


    public static String calculationsPerformedWithoutPremiumSubscription = "calculationsPerformedWithoutPremiumSubscription";
}
