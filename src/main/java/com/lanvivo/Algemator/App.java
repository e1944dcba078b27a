package com.lanvivo.Algemator;

import android.app.Application;

/**
 * Application entry point adding nothing beyond the base class.
 */
public class App extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
    }
}
