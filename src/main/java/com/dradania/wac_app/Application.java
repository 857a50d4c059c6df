package com.dradania.wac_app;

import androidx.annotation.NonNull;
import androidx.work.Configuration;

import com.dradania.casio_watch_lib.CasioWatchLibPlugin;

/**
 * The app's Application, named in the manifest. It keeps the running instance for the channels and
 * initialises the watch library once, on the first initCasioWatchLibPlugin call (every
 * MainActivity.onStart and Dart's isInitCasioWatchLibPlugin make one). WorkManager, which the
 * library uses, starts on demand from this Application's configuration when the manifest's
 * start-up provider has not run.
 */
public class Application extends android.app.Application implements Configuration.Provider {
    private static Application sInstance;

    private boolean mInitCasioWatchLibPlugin = false;

    public static Application getInstance() {
        return sInstance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        sInstance = this;
    }

    /** Initialises the watch library through its plugin unless that was done already. */
    public void initCasioWatchLibPlugin() {
        if (mInitCasioWatchLibPlugin) {
            return;
        }
        CasioWatchLibPlugin.initLibrary(getApplicationContext());
        mInitCasioWatchLibPlugin = true;
    }

    public boolean isInitCasioWatchLibPlugin() {
        return mInitCasioWatchLibPlugin;
    }

    @NonNull
    @Override
    public Configuration getWorkManagerConfiguration() {
        return new Configuration.Builder().build();
    }
}
