/*
 * Shows the settings from R.xml.preferences and refreshes the hosting MainActivity whenever a
 * default shared preference changes. Tapping "pin" opens the parental PIN flow. With no PIN
 * stored, a dialog asks for a new one. Otherwise the current PIN is asked for first, again after
 * each wrong entry, and a match opens the same new-PIN dialog, whose outcome ends in pinEntered.
 */
package com.lanvivo.Algemator;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.InputType;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceManager;

public class PreferencesFragment extends PreferenceFragmentCompat implements SharedPreferences.OnSharedPreferenceChangeListener {

    /**************************************Private Slots*******************************************/

    private void presentSettingOfParentalPin() {
        Activity finalThisInstance = getActivity();
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getContext());

        //set title
        String alertTitle = AppLocalizationUtil.getString(getResources(), R.string.mainmenucontroller_pinsetting_8);
        alertDialogBuilder.setTitle(alertTitle);

        //set message
        String alertMessage = AppLocalizationUtil.getString(getResources(), R.string.mainmenucontroller_pinsetting_9);
        alertDialogBuilder.setMessage(alertMessage);

        //set text view to enter PIN
        final EditText input = new EditText(getContext());
        input.setInputType(InputType.TYPE_CLASS_NUMBER);
        input.setHint(R.string.mainmenucontroller_pinsetting_10);
        // TYPE_CLASS_NUMBER brings up a numeric keyboard and the filter stops input at four
        // characters; the text is otherwise passed to setParentalPin as typed, including an empty
        // field.
        input.setFilters(new InputFilter[] {new InputFilter.LengthFilter(4)});
        alertDialogBuilder.setView(input);

        //set cancel button
        alertDialogBuilder.setNegativeButton(AppLocalizationUtil.getString(getResources(), R.string.mainmenucontroller_pinsetting_11), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                // Cancelling leaves the stored PIN untouched and still shows a notice;
                // pinEntered(false) runs only once that notice's OK is tapped.
                DialogBuilder.showOkDialog(AppLocalizationUtil.getString(getResources(), R.string.mainmenucontroller_pinsetting_5), AppLocalizationUtil.getString(getResources(), R.string.mainmenucontroller_pinsetting_7), finalThisInstance, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        pinEntered(false);
                    }
                });
            }
        });

        //set OK button
        alertDialogBuilder.setPositiveButton(AppLocalizationUtil.getString(getResources(), R.string.mainmenucontroller_pinsetting_12), new DialogInterface.OnClickListener() {
            // The PIN is saved as soon as OK is tapped, before the confirmation notice appears;
            // pinEntered(true) follows only when that notice's button is tapped.
            public void onClick(DialogInterface dialog, int id) {
                //set PIN
                ParentalPinManager.setParentalPin(input.getText().toString(), finalThisInstance);

                //show confirmation
                DialogBuilder.showOkDialog(AppLocalizationUtil.getString(getResources(), R.string.mainmenucontroller_pinsetting_6), AppLocalizationUtil.getString(getResources(), R.string.mainmenucontroller_pinsetting_7), finalThisInstance, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        pinEntered(true);
                    }
                });
            }
        });

        //show it
        alertDialogBuilder.show();
    }

    /**
     * A null from getParentalPin means no PIN exists yet, so the new-PIN dialog opens directly;
     * otherwise the current PIN must be confirmed first.
     */
    private void trySettingPin() {
        //no parental pin set?
        if (ParentalPinManager.getParentalPin(getContext()) == null) presentSettingOfParentalPin();
        else { //parental pin set!
            //compare with input
            Activity finalThisInstance = getActivity();
            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getContext());

            //set title
            String alertTitle = AppLocalizationUtil.getString(getResources(), R.string.extendedsettingscontroller_14);
            alertDialogBuilder.setTitle(alertTitle);

            //set message
            String alertMessage = AppLocalizationUtil.getString(getResources(), R.string.extendedsettingscontroller_15);
            alertDialogBuilder.setMessage(alertMessage);

            //set text view to enter PIN
            final EditText input = new EditText(getContext());
            input.setInputType(InputType.TYPE_CLASS_NUMBER);
            input.setHint(R.string.extendedsettingscontroller_16);
            input.setFilters(new InputFilter[] {new InputFilter.LengthFilter(4)});
            alertDialogBuilder.setView(input);

            //set cancel button
            alertDialogBuilder.setNegativeButton(AppLocalizationUtil.getString(getResources(), R.string.extendedsettingscontroller_17), new DialogInterface.OnClickListener() {
                // Cancelling the check just closes the dialog; unlike the new-PIN dialog,
                // pinEntered is not called.
                public void onClick(DialogInterface dialog, int id) {
                    dialog.cancel();
                }
            });

            //set OK button
            alertDialogBuilder.setPositiveButton(AppLocalizationUtil.getString(getResources(), R.string.extendedsettingscontroller_18), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    // Exact string comparison against the stored PIN, which is read again on each
                    // tap, so "0123" and "123" count as different PINs.
                    boolean enteredCorrectPin = input.getText().toString().equals(ParentalPinManager.getParentalPin(finalThisInstance));

                    //correct pin?
                    if (enteredCorrectPin) {
                        presentSettingOfParentalPin();
                    } else {
                        // A wrong entry rebuilds this whole prompt with an empty field, so the
                        // user loops here until the PIN matches or Cancel is pressed.
                        trySettingPin();
                    }
                }
            });

            //show it
            alertDialogBuilder.show();
        }
    }

    /*****************************************Methods**********************************************/

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        //load preferences from file
        setPreferencesFromResource(R.xml.preferences, rootKey);

        //register SharedPreferenceChangeListener
        PreferenceManager.getDefaultSharedPreferences(getActivity()).registerOnSharedPreferenceChangeListener(this);

        //define parental pin
        Preference pinPref = findPreference("pin");
        // The XML must define a preference with key "pin", since the result is used without a null
        // check; returning true marks the click as handled.
        pinPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference pref) {
                //try to set pin
                trySettingPin();

                return true;
            }
        });
    }

    /**
     * Receives true after a new PIN was stored and its confirmation tapped, false after setting
     * one was cancelled; the body is empty.
     */
    private void pinEntered(boolean completed) {}

    /**
     * Runs for a change to any key in the default shared preferences, because the listener is
     * registered on that whole store rather than on single preferences.
     */
    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        //reload the UI of the MainActivity
        MainActivity mainAcitivity = ((MainActivity) getActivity());
        // getActivity() is null while the fragment is detached, and then no refresh happens;
        // otherwise the host is cast to MainActivity.
        if (mainAcitivity != null) mainAcitivity.updateUI();
    }
}
