package com.lanvivo.Algemator;

import algebra.Messages;
import algebra.Settings2;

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
        // The colours the engine writes into the steps: changed parts, carried and borrowed digits.
        Settings2.instance.highlightColor = String.format("#%06X", 0xFFFFFF & getColor(R.color.themecolor));
        Settings2.instance.accentColor = String.format("#%06X", 0xFFFFFF & getColor(R.color.accentcolor));
        FirebaseManager.sharedInstance.setAnalytics(FirebaseAnalytics.getInstance(this));
        // Security comes first: HistoryInterface loads its histories from it on first use.
        Security.sharedInstance.reloadTuples(this, true);
        ContentParser.sharedInstance.reloadTopics(this, true);
        ExampleInputSetManager.sharedInstance.reloadExampleInputSets(this, true);
    }
}
