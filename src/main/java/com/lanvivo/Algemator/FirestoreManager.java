/*
 * Builds a device identifier by putting "Android_" in front of the platform's ANDROID_ID, and
 * holds two collection-name constants.
 */
package com.lanvivo.Algemator;

import android.app.Activity;
import android.provider.Settings;

import app.helpers.TextBuilders;

public class FirestoreManager {
	public static final String CollectionGrantedTrialPhases = "grantedTrialPhases";
	public static final String CollectionGrantedShareRewards = "grantedShareRewards";

	public static String getDeviceID(Activity activity){

		return TextBuilders.newBuilderWith("Android_").append(getAndroidID(activity)).toString();
	}

	/**
	 * Reads the per-device ANDROID_ID setting through the activity's content resolver.
	 */
	private static String getAndroidID(Activity activity){
		return Settings.Secure.getString(
				activity.getContentResolver(),
				Settings.Secure.ANDROID_ID);
	}
}
