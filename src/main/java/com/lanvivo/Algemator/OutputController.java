package com.lanvivo.Algemator;

import algebra.MathNode;
import algebra.StepLog;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.rewarded.RewardedAd;
import com.google.android.gms.ads.rewarded.RewardedAdLoadCallback;

/**
 * The result screen: shows the steps of a calculation (ViewController.presentSolutionOutput
 * stashes the StepLog), hands a reused result back to the calculator and counts the results seen.
 */
public class OutputController extends ViewController implements ReuseButton.ReuseButtonDelegate, WatchAnAdOption.WatchAnAdOptionDelegate {

    public OutputView output;
    public String calculationKey;
    public RewardedAd mRewardedAd;

    /**
     * Logs an ad that could not be loaded, with the kind of ad it was.
     */
    public static void reportForGADError(LoadAdError error, String adType) {
        FirebaseManager.logEvent("ad_load_failed", adType, error.getCode() + ": " + error.getMessage());
    }

    @Override
    public int storeLayoutId() {
        return R.layout.layout_output;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        calculationKey = getIntent().getStringExtra("calculationKey");

        output = new OutputView(this, this, this);
        ((LinearLayout) findViewById(R.id.scrollContent)).addView(output);

        Object[] stash = ObjectStorage.sharedInstance.stash;
        if (stash != null && stash.length > 0 && stash[0] instanceof StepLog) {
            output.displaySteps = ((StepLog) stash[0]).steps;
            output.parseSteps();
        }

        if (savedInstanceState == null) {
            countResultSeen();
        }
    }

    private void countResultSeen() {
        SharedPreferences prefs = getApplicationContext().getSharedPreferences(SharedPreferenceConstants.calculationPreferences, Context.MODE_PRIVATE);
        int seen = prefs.getInt(SharedPreferenceConstants.calculationResultsSeenSinceAppStartValue, 0) + 1;
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt(SharedPreferenceConstants.calculationResultsSeenSinceAppStartValue, seen);
        if (!SubscriptionManager.isPremiumUser()) {
            editor.putInt(SharedPreferenceConstants.calculationsPerformedWithoutPremiumSubscription,
                    prefs.getInt(SharedPreferenceConstants.calculationsPerformedWithoutPremiumSubscription, 0) + 1);
        }
        editor.commit();
        FirebaseManager.logEvent("calculation_result_seen", "calculation", calculationKey);

        UserInteractionManager.stepByStepSolutionViewed(this);
        // The opinion question comes once, after some results; from the review count on, each
        // result offers the review, which shows only once the user has said they like the app.
        if (seen == UserInteractionManager.VIEWED_SOLUTIONS_UNTIL_ASKING_USER_OPINION) {
            UserInteractionManager.askUserForPositiveOrNegativeOpinion(this);
        } else if (seen >= UserInteractionManager.VIEWED_SOLUTIONS_UNTIL_REVIEW_PROMPT) {
            UserInteractionManager.tryToShowReviewDialogAndConsumeIfSuccessfull(this);
        }
    }

    /**
     * The result goes back to the calculator's active box (TaskController.onResume reads it).
     */
    @Override
    public void reuseButtonClicked(MathNode element, View[] actualViews) {
        try {
            ObjectStorage.sharedInstance.stashedObjects.put("evaluatedLatex", new String[]{element.formatLatex(false)});
            finish();
        } catch (Exception e) {
            digestException();
        }
    }

    @Override
    public void requestAd(WatchAnAdOption sender) {
        FirebaseManager.logEvent("ad_requested", "type", "rewarded");
        RewardedAd.load(this, AdConstant.SeeStepByStepRewarded.get(), new AdRequest.Builder().build(), new RewardedAdLoadCallback() {
            @Override
            public void onAdFailedToLoad(LoadAdError loadAdError) {
                mRewardedAd = null;
                FirebaseManager.logEvent("ad_requested_but_not_shown", "type", "rewarded");
                reportForGADError(loadAdError, "rewarded");
            }

            @Override
            public void onAdLoaded(RewardedAd rewardedAd) {
                mRewardedAd = rewardedAd;
                sender.arm();
            }
        });
    }

    @Override
    public void triggerAd(WatchAnAdOption sender) {
        if (mRewardedAd != null) {
            FirebaseManager.logEvent("ad_requested_and_shown", "type", "rewarded");
            mRewardedAd.show(this, reward -> {
                SubscriptionManager.setNowAsLastRewardedAdWatchedForStepByStepDate();
                output.parseSteps();
            });
            mRewardedAd = null;
        }
    }
}
