package com.lanvivo.Algemator;

import algebra.Messages;

import android.app.Application;

import com.google.firebase.analytics.FirebaseAnalytics;

/**
 * Application entry point: runs the start-up loaders before any screen opens.
 */
public class App extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        // The engine looks its texts up by resource name in these resources.
        Messages.resources = getResources();
        FirebaseManager.sharedInstance.setAnalytics(FirebaseAnalytics.getInstance(this));
        // Security comes first: HistoryInterface loads its histories from it on first use.
        Security.sharedInstance.reloadTuples(this, true);
        ContentParser.sharedInstance.reloadTopics(this, true);
        ExampleInputSetManager.sharedInstance.reloadExampleInputSets(this, true);
    }
}
