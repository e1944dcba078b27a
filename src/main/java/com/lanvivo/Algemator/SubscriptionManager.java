/*
 * Derives premium status and reward eligibility from values in Security.sharedInstance. Flags are
 * stored as 'true' or 'false' text and times as epoch milliseconds in text. Time getters return -1
 * when a time is unset, otherwise now minus the stored time. Premium combines a stored purchase
 * flag, a 7-day window after sharing and a 1-day window after first start. The step-by-step reward
 * becomes available again 24 hours after the last recorded ad.
 */
package com.lanvivo.Algemator;

import java.util.ArrayList;
import java.util.Date;

public class SubscriptionManager {

    /**
     * Nothing in this class sets the flag back to false.
     */
    public static void consumeElegibilityForRequestingShareReward () {
        Security.sharedInstance.setValueForID(Security.ValueID.I_STARTED_A_FIRE, "true");
    }

    public static void consumeElegibilityForRequestingTrialPhase () {
        Security.sharedInstance.setValueForID(Security.ValueID.I_ALREADY_HAD_CHOCOLATE, "true");
    }

    /**
     * An unset flag counts as eligible; only a stored true ends eligibility.
     */
    public static boolean isElegibleForRequestingShareReward () {
        return !Security.sharedInstance.getBooleanForID(Security.ValueID.I_STARTED_A_FIRE, false);
    }

    public static boolean isElegibleForRequestingTrialPhase () {
        return !Security.sharedInstance.getBooleanForID(Security.ValueID.I_ALREADY_HAD_CHOCOLATE, false);
    }

    /**
     * If the clock is set back before the stored time, the result is negative, and that value
     * differs from -1 unless it is exactly -1.
     */
    public static long getTimeSinceFirstStartDateInMilliseconds () {
        long firstStart = Security.sharedInstance.getLongForID(Security.ValueID.LIFE_IMPROVED, -1);
        if (firstStart == -1) {
            return -1;
        }
        else {
            Date date = new Date();
            long time = date.getTime();
            return time - firstStart;
        }
    }

    public static void setNowAsFirstStartDate () {
        Security.sharedInstance.setValueForID(Security.ValueID.LIFE_IMPROVED, "" + (new Date()).getTime());
    }

    public static long getTimeSinceShareDateInMilliseconds () {
        long firstStart = Security.sharedInstance.getLongForID(Security.ValueID.CARING_IS_WHAT, -1);
        if (firstStart == -1) {
            return -1;
        }
        else {
            Date date = new Date();
            long time = date.getTime();
            return time - firstStart;
        }
    }

    public static void setNowAsShareDate () {
        Security.sharedInstance.setValueForID(Security.ValueID.CARING_IS_WHAT, "" + (new Date()).getTime());
    }

    /**
     * Compares each '/'-separated stored ID, ignoring case, against ContentParser's topic
     * identifiers and returns true on the first match; an unset value defaults to empty text.
     */
    public static boolean isNonConsumableBuyer () {

        String value = Security.sharedInstance.getValueForID(Security.ValueID.BOUGHT_PACKAGES);

        String[] packageIds = value.split("/");

        ArrayList<Topic> topics = ContentParser.sharedInstance.getTopics();

        for (String packageId : packageIds) {

            for (Topic topic : topics) {
                if (topic.identifier.toLowerCase().equals(packageId.toLowerCase())) {

                    System.out.println("User previously at least bought one package: " + packageId);

                    return true;
                }
            }
        }

        return false;
    }

    public static boolean isPremiumUser () {

        boolean hasPurchasedRemoveAds = Security.sharedInstance.getBooleanForID(Security.ValueID.DO_WE_HAVE_NUTELLA, false);
        long shareGrantedAgo = getTimeSinceShareDateInMilliseconds();
        long firstStartAgo = getTimeSinceFirstStartDateInMilliseconds();

        // The windows are int products: 604,800,000 ms for 7 days and 86,400,000 ms for 1 day,
        // both within int range. A share 3 days ago (259,200,000 ms) counts; negative ages never
        // do.
        return hasPurchasedRemoveAds ||
                (shareGrantedAgo >= 0 && shareGrantedAgo < (7 * 24 * 60 * 60 * 1000)) ||
                (firstStartAgo >= 0 && firstStartAgo < (24 * 60 * 60 * 1000));
    }

    /**
     * Same as isPremiumUser without the first-start day.
     */
    public static boolean isStrictPremiumUser () {

        boolean hasPurchasedRemoveAds = Security.sharedInstance.getBooleanForID(Security.ValueID.DO_WE_HAVE_NUTELLA, false);
        long shareGrantedAgo = getTimeSinceShareDateInMilliseconds();

        return hasPurchasedRemoveAds ||
                (shareGrantedAgo >= 0 && shareGrantedAgo < (7 * 24 * 60 * 60 * 1000));
    }


    public static void setPremiumUserStatus (boolean status) {
        Security.sharedInstance.setValueForID(Security.ValueID.DO_WE_HAVE_NUTELLA, "" + status);
    }


    public static long getTimeSinceRewardedAdWatchedForStepByStepDateInMilliseconds () {
        long rewardedAdWatchedForStepByStepDate = Security.sharedInstance.getLongForID(Security.ValueID.PUT_IN_THE_WORK_NOW_WE_HERE, -1);
        if (rewardedAdWatchedForStepByStepDate == -1) {
            return -1;
        }
        else {
            Date date = new Date();
            long time = date.getTime();
            return time - rewardedAdWatchedForStepByStepDate;
        }
    }

    public static void setNowAsLastRewardedAdWatchedForStepByStepDate () {
        Security.sharedInstance.setValueForID(Security.ValueID.PUT_IN_THE_WORK_NOW_WE_HERE, "" + (new Date()).getTime());
    }

    public static boolean isElegibleForWatchingRewardedAdToGetStepByStep () {
        long timeSince = getTimeSinceRewardedAdWatchedForStepByStepDateInMilliseconds();
        // -1 (never watched) is eligible; otherwise at least 86,400,000 ms must have passed, so an
        // ad 23 hours ago is not enough.
        return timeSince == -1 || (timeSince >= 0 && timeSince >= (24 * 60 * 60 * 1000));
    }

}
