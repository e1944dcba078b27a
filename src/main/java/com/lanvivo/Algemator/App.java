package com.lanvivo.Algemator;

import android.app.Application;

/**
 * Application entry point: runs the start-up loaders before any screen opens.
 */
public class App extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        // Security comes first: HistoryInterface loads its histories from it on first use.
        Security.sharedInstance.reloadTuples(this, true);
        ExampleInputSetManager.sharedInstance.reloadExampleInputSets(this, true);
    }
}
