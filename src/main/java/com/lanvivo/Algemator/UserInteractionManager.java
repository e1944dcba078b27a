/*
 * Decides when unregistered users see a share reminder or a Scripty ad at startup, and gates the
 * Play in-app review behind a stored flag. appStarted keeps its counters in the "sharereminder"
 * preferences, while the flag is kept by Security under ME_LIKEY_A_LOT. Only a positive answer in
 * askUserForPositiveOrNegativeOpinion sets the flag. tryToShowReviewDialogAndConsumeIfSuccessfull
 * runs the review flow only while the flag is set and clears it once the flow completes.
 */
package com.lanvivo.Algemator;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;

import com.google.android.play.core.review.ReviewInfo;
import com.google.android.play.core.review.ReviewManager;
import com.google.android.play.core.review.ReviewManagerFactory;
import com.google.android.play.core.tasks.OnSuccessListener;
import com.google.android.play.core.tasks.Task;
import com.google.android.play.core.tasks.TaskExecutors;

@SuppressWarnings("FieldCanBeLocal")
public class UserInteractionManager {

    public final static int SHARE_NTH_STARTUP = 7;
    public final static int SHARE_MTH_TRY = 3 ;

    public final static int SCRIPTY_NTH_STARTUP = 2;
    public final static int SCRIPTY_MTH_TRY = 3 ;

    public final static int VIEWED_SOLUTIONS_UNTIL_REVIEW_PROMPT = 3;
    public final static int VIEWED_SOLUTIONS_UNTIL_ASKING_USER_OPINION = 5;

    /**
     * Reads the flag with false as the default, so an absent value means no review flow is
     * pending.
     */
    public static boolean flagForPresentingReviewFlowIsSet() {
        boolean corruptionCheck = Security.sharedInstance.getBooleanForID(Security.ValueID.ME_LIKEY_A_LOT,false);
        return corruptionCheck;
    }

    /**
     * The boolean is stored as its text form, "true" or "false".
     */
    public static void setFlagForPresentingReviewFlow(boolean aValue) {
        Security.sharedInstance.setValueForID(Security.ValueID.ME_LIKEY_A_LOT, aValue + "");
    }

    public static void stepByStepSolutionViewed(Activity anActivity) {
    }

    public static void appStarted(Context context, boolean isRegistered, MainActivity mainActivity) {

        // Registered users return before the counter is read, so their startups are never counted.
        if (isRegistered) {return;}

        SharedPreferences prefs = context.getSharedPreferences("sharereminder", Context.MODE_PRIVATE);

        SharedPreferences.Editor editor = prefs.edit();

        long startupCount = prefs.getLong("startup_count", 0);

        startupCount++;

        editor.putLong("startup_count", startupCount);

        // With 7 and 3 the reminder shows on startups 7, 14 and 21; at 28 the quotient 28 / 7 = 4
        // exceeds SHARE_MTH_TRY, so it stops.
        if (startupCount % SHARE_NTH_STARTUP == 0 && (startupCount / SHARE_NTH_STARTUP) <= SHARE_MTH_TRY) {
            showShareReminder(context);
        }

        long scriptyCount = prefs.getLong("scripty_ad_count", 0);

        // Incremented locally on every startup but written back only when the ad is shown, so the
        // stored value counts ads shown rather than startups.
        scriptyCount++;

        // Even startups are candidates, so the ad shows on startups 2, 4 and 6; at 8 the candidate
        // count 4 is over the limit and is neither saved nor shown.
        if (startupCount % SCRIPTY_NTH_STARTUP == 0 && (scriptyCount) <= SCRIPTY_MTH_TRY) {
            editor.putLong("scripty_ad_count", scriptyCount);
            mainActivity.showScriptyAd();
        }

        editor.commit();

    }

    public static void showShareReminder(Context context) {
        DialogBuilder.showOkDialog(
                AppLocalizationUtil.getString(context.getResources(), R.string.userinteractionmanager_6),
                AppLocalizationUtil.getString(context.getResources(), R.string.userinteractionmanager_7),
                AppLocalizationUtil.getString(context.getResources(), R.string.userinteractionmanager_8), context);
    }

    public static void askUserForPositiveOrNegativeOpinion(final Activity anActivity) {

        DialogBuilder.showTwowayDialog(
                AppLocalizationUtil.getString(anActivity.getResources(), R.string.userinteractionmanager_9),
                AppLocalizationUtil.getString(anActivity.getResources(), R.string.userinteractionmanager_10),
                AppLocalizationUtil.getString(anActivity.getResources(), R.string.userinteractionmanager_11),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        FirebaseManager.logEvent("positive_rating");
                        // Only the positive answer arms the review flow; the negative one leaves
                        // the flag as it was.
                        setFlagForPresentingReviewFlow(true);
                    }
                }, AppLocalizationUtil.getString(anActivity.getResources(), R.string.userinteractionmanager_12),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        FirebaseManager.logEvent("negative_rating");
                    }
                }, anActivity);

    }

    public static void tryToShowReviewDialogAndConsumeIfSuccessfull(final Activity anActivity) {

        // Returns early unless a positive answer has set the flag.
        if (flagForPresentingReviewFlowIsSet() == false) {
            System.out.println("Rating: App already rated.");
            return;
        }

        // Prefers the application context for the ReviewManager and falls back to the activity
        // when it is null.
        Context context = anActivity.getApplicationContext();
        if (context == null) {
            context = anActivity;
        }

        final ReviewManager manager = ReviewManagerFactory.create(context);
        System.out.println("Rating: requestReviewFlow() ");

        // Both tasks are asynchronous, with listeners posted to the main thread; if the request
        // does not succeed no listener runs and the flag stays set, so a later call tries again.
        Task<ReviewInfo> request = manager.requestReviewFlow();
        request.addOnSuccessListener(TaskExecutors.MAIN_THREAD,new OnSuccessListener<ReviewInfo>() {
            @Override
            public void onSuccess(ReviewInfo result) {
                System.out.println("Rating: launchReviewFlow() ");

                // Launching needs the activity itself and the ReviewInfo from the request that
                // just succeeded.
                Task<Void> flow = manager.launchReviewFlow(anActivity, result);
                flow.addOnSuccessListener(TaskExecutors.MAIN_THREAD,new OnSuccessListener<Void>() {
                    @Override
                    public void onSuccess(Void result) {
                        //The flow has finished.
                        FirebaseManager.logEvent("review_prompt_shown");
                        // Clearing the flag consumes it, so later calls return early until the
                        // user answers positively again.
                        UserInteractionManager.setFlagForPresentingReviewFlow(false);
                        System.out.println("Rating: launchReviewFlow() success ");
                    }
                });

            }
        });

    }

}
