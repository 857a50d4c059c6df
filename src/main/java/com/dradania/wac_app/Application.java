package com.dradania.wac_app;

import android.app.Activity;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.work.Configuration;

import com.dradania.casio_watch_lib.CasioWatchLibPlugin;

/**
 * The app's Application, named in the manifest. It keeps the running instance for the channels and
 * initialises the watch library once, on the first initCasioWatchLibPlugin call: just before
 * MainActivity starts, so the library's activity callbacks count that start (MainActivity.onStart
 * and Dart's isInitCasioWatchLibPlugin make the call too). WorkManager, which the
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
        registerActivityLifecycleCallbacks(new ActivityLifecycleCallbacks() {
            @Override public void onActivityPreStarted(@NonNull Activity activity) {
                if (activity instanceof MainActivity) {
                    initCasioWatchLibPlugin();
                }
            }
            @Override public void onActivityCreated(@NonNull Activity activity, Bundle savedInstanceState) {}
            @Override public void onActivityStarted(@NonNull Activity activity) {}
            @Override public void onActivityResumed(@NonNull Activity activity) {}
            @Override public void onActivityPaused(@NonNull Activity activity) {}
            @Override public void onActivityStopped(@NonNull Activity activity) {}
            @Override public void onActivitySaveInstanceState(@NonNull Activity activity, @NonNull Bundle outState) {}
            @Override public void onActivityDestroyed(@NonNull Activity activity) {}
        });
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
