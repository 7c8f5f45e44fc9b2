package com.lorrolia.laguuntukkamualyssadezekmp3;

import android.app.Application;
import android.content.Context;

/**
 * The app's Application: it hands its context to the parts that are called without one
 * (ConnectivityChecker, AudioCacheMap).
 */
public class MainApplication extends Application {
    private static Context context;

    @Override
    public void onCreate() {
        super.onCreate();
        context = getApplicationContext();
    }

    static Context getContext() {
        return context;
    }
}
