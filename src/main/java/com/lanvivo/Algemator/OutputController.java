package com.lanvivo.Algemator;

import algebra.MathNode;
import algebra.OutputItem;
import algebra.StepLog;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;

import androidx.appcompat.widget.Toolbar;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.rewarded.RewardedAd;
import com.google.android.gms.ads.rewarded.RewardedAdLoadCallback;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;

/**
 * The result screen: shows the steps of a calculation (ViewController.presentSolutionOutput
 * stashes the StepLog), hands a reused result back to the calculator and counts the results seen.
 */
public class OutputController extends ViewController implements ReuseButton.ReuseButtonDelegate, WatchAnAdOption.WatchAnAdOptionDelegate {

    public OutputView output;
    public String calculationKey;
    public RewardedAd mRewardedAd;
    public DetailLevelView detailLevelView;
    // the steps of the calculation as it gave them (serialized)
    private byte[] steps;
    public static final int maxDetailLevel = 3;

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

        // The detail level in the toolbar: each tap shows one level more, after the last the first.
        detailLevelView = new DetailLevelView(this);
        // The view is a 32dp square at the end of the toolbar, with a 16dp right margin.
        int size = (int) Utility.toDp(this, 32);
        Toolbar.LayoutParams pars = new Toolbar.LayoutParams(size, size, Gravity.END);
        pars.rightMargin = (int) Utility.toDp(this, 16);
        detailLevelView.setLayoutParams(pars);
        detailLevelView.setColors(getColor(R.color.background), getColor(R.color.textcolor), getColor(R.color.themecolor), getColor(R.color.spacerfill));
        detailLevelView.setMaxDetailLevel(maxDetailLevel);
        // This cycles the level: 1 goes to 2, 2 goes to 3, and 3 wraps back to 1 (3 % 3 + 1).
        detailLevelView.setOnClickListener(v -> showDetailLevel(detailLevelView.detailLevel % maxDetailLevel + 1));
        ((Toolbar) findViewById(R.id.toolbar)).addView(detailLevelView);

        // The StepLog is expected in the first stash slot. Anything else, or an empty stash, gives
        // an empty step list.
        Object[] stash = ObjectStorage.sharedInstance.stash;
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // The steps are kept serialized so that every level can read a fresh, unmodified copy.
        try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
            out.writeObject(stash != null && stash.length > 0 && stash[0] instanceof StepLog ? ((StepLog) stash[0]).steps : new ArrayList<OutputItem>());
        } catch (IOException e) {
            digestException();
        }
        steps = bytes.toByteArray();
        // Level = show_options - 1, so the first rebuild uses the level OutputView starts with.
        showDetailLevel(output.show_options - 1);

        // Results are counted only on the first creation, not again after a rotation.
        if (savedInstanceState == null) {
            countResultSeen();
        }
    }

    /**
     * Level 1 shows the steps, 2 also the optional ones, 3 also marks what each step changed
     * (OutputView's show_options 2, 3 and 4); the long lines of the rebuilt steps wrap.
     */
    @SuppressWarnings("unchecked")
    public void showDetailLevel(int level) {
        detailLevelView.setDetailLevel(level);
        // Levels 1 to 3 map to show_options 2 to 4.
        output.show_options = level + 1;
        // parseSteps rewrites the steps it lays out for its level, so each level starts afresh
        try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(steps))) {
            output.displaySteps = (ArrayList<OutputItem>) in.readObject();
        } catch (IOException | ClassNotFoundException e) {
            digestException();
        }
        output.parseSteps();
        // Lines wrap to the screen width in pixels.
        output.applyLineWrapping(getResources().getDisplayMetrics().widthPixels);
    }

    private void countResultSeen() {
        SharedPreferences prefs = getApplicationContext().getSharedPreferences(SharedPreferenceConstants.calculationPreferences, Context.MODE_PRIVATE);
        // This is the count including the result being shown now.
        int seen = prefs.getInt(SharedPreferenceConstants.calculationResultsSeenSinceAppStartValue, 0) + 1;
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt(SharedPreferenceConstants.calculationResultsSeenSinceAppStartValue, seen);
        // Only users without premium add to this counter.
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
     * The result goes back into the calculator's box (TaskController.onResume reads it).
     */
    @Override
    public void reuseButtonClicked(MathNode element, View[] actualViews) {
        try {
            // The result is stored as LaTeX in a one-element array.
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
                // Clearing the ad makes a later triggerAd do nothing until a new load succeeds.
                mRewardedAd = null;
                FirebaseManager.logEvent("ad_requested_but_not_shown", "type", "rewarded");
                reportForGADError(loadAdError, "rewarded");
            }

            @Override
            public void onAdLoaded(RewardedAd rewardedAd) {
                mRewardedAd = rewardedAd;
                // armed also in every rebuild of the steps
                output.armAdButton();
            }
        });
    }

    @Override
    public void triggerAd(WatchAnAdOption sender) {
        // With no loaded ad, the tap does nothing.
        if (mRewardedAd != null) {
            FirebaseManager.logEvent("ad_requested_and_shown", "type", "rewarded");
            mRewardedAd.show(this, reward -> {
                SubscriptionManager.setNowAsLastRewardedAdWatchedForStepByStepDate();
                // After the reward is recorded, the steps are rebuilt at the level already chosen.
                showDetailLevel(detailLevelView.detailLevel);
            });
            // An ad is shown once; a further reward needs a new requestAd.
            mRewardedAd = null;
        }
    }
}
