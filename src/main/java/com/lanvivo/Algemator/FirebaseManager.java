/*
 * Central access point for Firebase analytics events and crash reporting. Event names and
 * parameter keys are string constants in nested classes. logEvent sends events through the
 * FirebaseAnalytics instance held by the static sharedInstance, and quietly drops them until
 * setAnalytics has supplied one. The crash-reporting methods call the Crashlytics singleton
 * directly and don't use that instance.
 */
package com.lanvivo.Algemator;

import android.os.Bundle;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

public class FirebaseManager {

    /**
     * Stays null until setAnalytics is called.
     */
    public FirebaseAnalytics mFirebaseAnalytics;

    /**
     * Key names meant for setCustomKey, attached to crash reports.
     */
    public static class CrashlyticsConstants {
        public static final String inputs = "inputs";
    }
    /**
     * Names ending in _parameter_* are bundle keys or values for the event whose name they extend,
     * not events themselves.
     */
    public static class AnalyticsConstants {
        //---------- Rating ---
        public static final String positive_rating = "positive_rating";
        public static final String negative_rating = "negative_rating";
        public static final String review_prompt_shown = "review_prompt_shown";
        //---------- Calculation ---
        public static final String calculation_performed = "calculation_performed";
        /**
         * Example: logEvent(calculation_performed, calculation_performed_parameter_calculation,
         * name) logs calculation_performed with "calculation" set to name.
         */
        public static final String calculation_performed_parameter_calculation = "calculation";
        //---------- Quick Calc ---
        public static final String quick_calculation_performed = "quick_calculation_performed";
        //---------- Subscriptions ---
        public static final String subscribed_one_month = "subscribed_one_month";
        public static final String subscribed_six_months = "subscribed_six_months";
        public static final String subscribed_twelve_months = "subscribed_twelve_months";
        //---------- Tutorial & Learning Course ---
        public static final String tutorial_taken_belated = "tutorial_taken_belated";
        public static final String optional_tutorial_taken = "optional_tutorial_taken";
        public static final String parental_pin_specified_or_changed = "parental_pin_specified_or_changed";
        public static final String skillcourse_started = "skillcourse_started";
        public static final String skillcourse_task_completed = "skillcourse_taskcompleted";
        public static final String skillcourse_example_generated = "skillcourse_example_generated";
        public static final String skillcourse_keyword_clicked = "skillcourse_keyword_clicked";
        public static final String skillcourse_report_viewed = "skillcourse_report_viewed";
        //---------- Trial Phase ---
        public static final String trial_phase_granted = "trial_phase_granted";
        //---------- Interaction ---
        public static final String used_handwriting = "used_handwriting";
        public static final String used_camera = "used_camera";
        //---------- Monetization ---
        public static final String ad_requested = "ad_requested";
        /**
         * The ad_requested event takes the "type" key with one of the three values rewarded,
         * interstitial or banner.
         */
        public static final String ad_requested_parameter_type = "type";
        public static final String ad_requested_parameter_type_rewarded = "rewarded";
        public static final String ad_requested_parameter_type_interstitial = "interstitial";
        public static final String ad_requested_parameter_type_banner = "banner";
        public static final String ad_requested_and_shown = "ad_requested_and_shown";
        public static final String ad_requested_but_not_shown = "ad_requested_but_not_shown";
        public static final String ad_requested_but_not_shown_networkErr = "ad_requested_but_not_shown_networkErr";
        public static final String sbs_ad_requested_and_shown = "sbs_ad_requested_and_shown";
        public static final String sbs_ad_requested_but_not_shown = "sbs_ad_requested_but_not_shown";
        //----------- Practice ---
        public static final String practice_task_correct = "practice_task_correct";
        public static final String practice_task_incorrect = "practice_task_incorrect";
        //---------- Share App Link ---
        public static final String share_app_link = "share_app_link";
    }

    /**
     * Created eagerly, but public and non-final, so it can be replaced or set to null; logEvent
     * checks for that.
     */
    public static FirebaseManager sharedInstance = new FirebaseManager();

    public static void logEvent(String event) { logEvent(event, null, null); }
    /**
     * A bundle is always passed, even an empty one. The parameter is added only when both key and
     * value are non-null, so ("ad_requested", "type", null) logs the event with no parameters.
     */
    public static void logEvent(String event, String parameter, String value) {
        Bundle bundle = new Bundle();
        if(parameter != null && value != null) {
            bundle.putString(parameter, value);
        }
        // Without this check, logging before setAnalytics would dereference a null instance;
        // events sent then are lost rather than queued.
        if(sharedInstance != null && sharedInstance.getAnalytics() != null){
            sharedInstance.getAnalytics().logEvent(event, bundle);
        }
    }

    /**
     * Goes straight to the Crashlytics singleton, with no null or setup check like the one in
     * logEvent.
     */
    public static void recordException(Throwable throwable) {
        FirebaseCrashlytics.getInstance().recordException(throwable);
    }

    /**
     * The key and value are attached to later crash reports, for example under
     * CrashlyticsConstants.inputs.
     */
    public static void setCustomKey(String key, String value) {
        FirebaseCrashlytics.getInstance().setCustomKey(key, value);
    }

    public FirebaseAnalytics getAnalytics(){ return mFirebaseAnalytics; }
    /**
     * Until this is called with a non-null instance, every logEvent call is discarded.
     */
    public void setAnalytics(FirebaseAnalytics analytics) { mFirebaseAnalytics = analytics; }
}
