package com.google.firebase.analytics;

import android.content.Context;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for Firebase Analytics (not served, and no Firebase project here): keeps the events it
 * is given, in order, for the run.
 */
public class FirebaseAnalytics {
    private static final FirebaseAnalytics instance = new FirebaseAnalytics();

    public final List<String> events = new ArrayList<>();

    public static FirebaseAnalytics getInstance(Context context) {
        return instance;
    }

    /**
     * The params are dropped here, unlike Firebase.
     */
    public void logEvent(String name, Bundle params) {
        events.add(name);
    }
}
