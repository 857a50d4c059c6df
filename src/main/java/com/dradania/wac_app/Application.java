package com.dradania.wac_app;

import com.dradania.casio_watch_lib.CasioWatchLibPlugin;

/**
 * The app's Application, named in the manifest. It keeps the running instance for the channels and
 * initialises the watch library once, on the first initCasioWatchLibPlugin call (every
 * MainActivity.onStart and Dart's isInitCasioWatchLibPlugin make one).
 */
public class Application extends android.app.Application {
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
}
