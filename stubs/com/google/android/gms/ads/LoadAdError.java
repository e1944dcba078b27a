package com.google.android.gms.ads;

/** Stand-in for Google Mobile Ads' LoadAdError (not served): the no-fill answer every load gets. */
public class LoadAdError {
    public static final int ERROR_CODE_NO_FILL = 3;

    public int getCode() {
        return ERROR_CODE_NO_FILL;
    }

    public String getMessage() {
        return "No fill.";
    }

    public String getDomain() {
        return "com.google.android.gms.ads";
    }
}
