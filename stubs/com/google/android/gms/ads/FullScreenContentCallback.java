package com.google.android.gms.ads;

/** Stand-in for Google Mobile Ads' FullScreenContentCallback (not served). */
public abstract class FullScreenContentCallback {
}
