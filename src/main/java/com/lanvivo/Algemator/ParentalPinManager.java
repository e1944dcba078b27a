package com.lanvivo.Algemator;

import android.content.Context;
import android.content.SharedPreferences;

public class ParentalPinManager {//class that saves and allows access to a pin stored in the SharedPreferences under the key "pin"

    public static String getParentalPin(Context ctx) {
        SharedPreferences storedPreferences = ctx.getApplicationContext().getSharedPreferences("PINPrefs", Context.MODE_PRIVATE);

        // Returns null when no pin has been set.
        return storedPreferences.getString("pin", null);
    }

    public static void setParentalPin(String newPin, Context ctx) {
        // The event is logged before saving, so it is sent even if the write fails.
        FirebaseManager.logEvent("parental_pin_specified_or_changed");

        SharedPreferences storedPreferences = ctx.getApplicationContext().getSharedPreferences("PINPrefs", Context.MODE_PRIVATE);

        SharedPreferences.Editor preferenceEditor = storedPreferences.edit();

        preferenceEditor.putString("pin", newPin);

        // commit writes synchronously, so the new pin is stored before the method returns.
        preferenceEditor.commit();
    }
}
