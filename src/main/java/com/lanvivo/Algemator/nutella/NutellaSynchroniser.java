/*
 * Runs the remote check and applies its result to the premium status. The riddle the server
 * returns goes through NutellaVault; the boolean it gives is stored in SubscriptionManager and
 * then passed to the optional listener. On any error the premium status is set to false, and the
 * optional error handler is called.
 */
package com.lanvivo.Algemator.nutella;

import android.util.Log;

import androidx.core.util.Consumer;

import com.lanvivo.Algemator.SubscriptionManager;

public class NutellaSynchroniser {

    /**
     * Created when the class loads, so every check shares one client.
     */
    public static final NutellaApi sApi = new NutellaApi();

    public static void checkIfWeHaveNutella(String orderId, String hash) {
        // Fire-and-forget form: the premium status still updates, but no caller is notified.
        checkIfWeHaveNutella(orderId, hash, null, null);
    }

    public static void checkIfWeHaveNutella(String orderId, String hash, Consumer<Boolean> onEndListener,
                                            NutellaSynchroniserErrorHandler errorHandler) {
        sApi.doWeHaveNutella(orderId, hash, new Consumer<String>() {
            @Override
            public void accept(String riddle) {
                boolean weHaveNutella = NutellaVault.solveNutellaRiddle(riddle);
                Log.d("NutellaSynchroniser.Security", "We have nutella: " + weHaveNutella);
                // The status is stored before the listener runs, so the listener sees the updated
                // state.
                SubscriptionManager.setPremiumUserStatus(weHaveNutella);
                if (onEndListener != null) {
                    onEndListener.accept(weHaveNutella);
                }
            }
        }, new Consumer<Throwable>() {
            @Override
            public void accept(Throwable throwable) {
                Log.e("Security", "Error", throwable);
                // Failures always revoke premium status instead of keeping the previous value.
                SubscriptionManager.setPremiumUserStatus(false);
                if (errorHandler != null) {
                    errorHandler.errorWhilePerformingCheck();
                }
            }
        });
    }

    public interface NutellaSynchroniserErrorHandler {
        void errorWhilePerformingCheck();
    }
}
