/*
 * Copies two display flags between the engine's GlobalFlags and the values stored in Security, in
 * either direction. One flag selects derivative notation and the other controls determinant
 * display. Values are written as "true"/"false" text, and reading passes true and false
 * respectively as the fallbacks.
 */
package com.lanvivo.Algemator;

import algebra.GlobalFlags;

import app.helpers.TextBuilders;

public class CASConfigurationInterface {
    public static void refreshAppStorageToCASConfigurationValues(){
        Security.sharedInstance.setValueForID(Security.ValueID.CUSTOM_DIFF_DISPLAY, TextBuilders.newBuilderWith("").append(GlobalFlags.instance.leibnizNotation).toString());
        Security.sharedInstance.setValueForID(Security.ValueID.CUSTOM_DET_DISPLAY, TextBuilders.newBuilderWith("").append(GlobalFlags.instance.showDeterminant).toString());

    }
    public static void refreshCASConfigurationValuesToAppStorage(){
        GlobalFlags.instance.leibnizNotation = Security.sharedInstance.getBooleanForID(Security.ValueID.CUSTOM_DIFF_DISPLAY,true);
        GlobalFlags.instance.showDeterminant = Security.sharedInstance.getBooleanForID(Security.ValueID.CUSTOM_DET_DISPLAY,false);
    }
}
