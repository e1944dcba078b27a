/*
 * Finds Android string resources by field name, using reflection on the generated R.string class.
 * It can also fill numbered placeholders of the form %p1%, %p2% with the given parameters.
 */
package com.lanvivo.Algemator;

import android.content.res.Resources;

import app.helpers.TextBuilders;

import java.lang.reflect.Field;

public class AppLocalizationUtil {
    public static int getResId(String variableName, Class<?> c) {

        try {
            Field idField = c.getDeclaredField(variableName);
            // The field is static, so the object argument is ignored. Any lookup failure returns
            // -1.
            return idField.getInt(idField);
        } catch (Exception e) {
            e.printStackTrace();
            return -1;
        }
    }
    public static String getString(Resources res, int resId){
        return res.getString(resId);
    }
    public static String getString(Resources res, int resId, String... parameters){
        String str = res.getString(resId);
        for (int a = 0; a < parameters.length; a++){
            // Placeholders count from one: parameters[0] replaces every "%p1%". For example, "%p1%
            // of %p2%" with ("3","5") becomes "3 of 5".
            str = str.replace(TextBuilders.newBuilderWith("%p").append(a+1).append("%").toString(), parameters[a]);
        }
        return str;
    }
    public static String getString(Resources res, String resString){
        int resID = getResId(resString, R.string.class);
        return getString(res, resID);
    }
}
