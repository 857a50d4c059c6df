package com.dradania.casiolib.application;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;

import androidx.core.content.ContextCompat;

import com.dradania.casiolib.R;
import com.dradania.casiolib.ble.client.ConnectWatchClient;
import com.dradania.casiolib.ble.client.GattClientService;
import com.dradania.casiolib.location.LocationBackground;
import com.dradania.casiolib.notification.CasioLibNotificationListenerService;
import com.dradania.casiolib.util.CasioLibPrefs;
import com.dradania.casiolib.util.CasioLibUtil;
import com.dradania.casiolib.util.Log;

/**
 * Foreground state is kept by counting activities that have started but not stopped. The
 * foreground and background hooks run only when the count goes from 0 to 1 and from 1 to 0.
 */
public class CasioLibActivityLifecycleCallbacks implements Application.ActivityLifecycleCallbacks {
    private final Context mContext;

    private GattClientService mGattClientService = null;

    private int mStartedActivityCount = 0;

    private CasioLibNotificationListenerService mNotificationListenerService = null;

    public CasioLibActivityLifecycleCallbacks(Context aContext) {
        mContext = aContext;
    }

    /**
     * Sets GattClientService.
     *
     * @param aGattClientService GattClientService object
     */
    public void setGattClientService(GattClientService aGattClientService) {
        mGattClientService = aGattClientService;
    }

    public void setNotificationListenerService(CasioLibNotificationListenerService aService) {
        mNotificationListenerService = aService;
    }

    /**
     * Returns whether application is in foreground or not.
     *
     * @return true if application is in foreground. false if application is in background
     */
    public boolean isApplicationInForeground() {
        // False before any activity of the app has started after these callbacks were registered.
        return mStartedActivityCount > 0;
    }

    /**
     * Processes to be done when this application moves from background to foreground.
     * Call the following method.
     * - ConnectWatchClient.onApplicationForeground()
     * - GattClientService.getCountryJudgmentServer().startAlwaysUpdateIfNeeded()
     */
    private void onApplicationForeground() {
        Log.d(Log.Tag.USER, "onApplicationForeground() mGattClientService=" + (mGattClientService == null ? "(null)." : "not null."));

        // set connect mode
        if (CasioLibPrefs.isEnableAutoUpdateConnectMode(mContext)) {
            CasioLibPrefs.setUseAutoConnect(mContext, false);
            if (mGattClientService != null) {
                mGattClientService.reloadScanConnector();
            }
        }

        // set scan mode
        if (CasioLibPrefs.isEnableAutoUpdateScanMode(mContext)) {
            // Low-latency scanning in the foreground, low-power in the background. With both
            // auto-update preferences enabled, the scanner is reloaded twice.
            CasioLibPrefs.setScanMode(mContext, ScanSettings.SCAN_MODE_LOW_LATENCY);
            if (mGattClientService != null) {
                mGattClientService.reloadScanConnector();
            }
        }

        // Invoke Broadcast to notify a permission update when the application moves to the foreground.
        if (mGattClientService != null) {
            // Restricted to this app's package, and sent on both transitions so permission state
            // is rechecked each time.
            Intent intent = new Intent("com.dradania.casiolib.action.UPDATE_PERMISSION");
            intent.setPackage(mGattClientService.getPackageName());
            mGattClientService.sendBroadcast(intent);
        }

        if (mGattClientService != null) {
            // Companion Device Manager: stop observing associations
            if (CasioLibUtil.isUseCompanion()) {
                mGattClientService.stopObservingAllAssociations();
            }

            mGattClientService.getCountryJudgmentServer().startAlwaysUpdateIfNeeded();

            for (ConnectWatchClient connectWatchClient : mGattClientService.getConnectWatchClientList()) {
                connectWatchClient.onApplicationForeground();
            }
        }

        // Registered on every move to the foreground. Nothing in this class unregisters it.
        if (mNotificationListenerService != null) mNotificationListenerService.registerPhoneStateListener();
    }

    /**
     * Processes to be done when this application moves from foreground to background.
     * Call the following method.
     * - ConnectWatchClient.onApplicationBackground()
     */
    private void onApplicationBackground() {
        Log.d(Log.Tag.USER, "onApplicationBackground()");

        // set connect mode
        if (CasioLibPrefs.isEnableAutoUpdateConnectMode(mContext)) {
            CasioLibPrefs.setUseAutoConnect(mContext, true);
            if (mGattClientService != null) {
                mGattClientService.reloadScanConnector();
            }
        }

        // set scan mode
        if (CasioLibPrefs.isEnableAutoUpdateScanMode(mContext)) {
            CasioLibPrefs.setScanMode(mContext, ScanSettings.SCAN_MODE_LOW_POWER);
            if (mGattClientService != null) {
                mGattClientService.reloadScanConnector();
            }
        }

        // Invoke Broadcast to notify a permission update when the application moves to the background.
        if (mGattClientService != null) {
            Intent intent = new Intent("com.dradania.casiolib.action.UPDATE_PERMISSION");
            intent.setPackage(mGattClientService.getPackageName());
            mGattClientService.sendBroadcast(intent);
        }

        if (mGattClientService == null) Log.d(Log.Tag.USER, "onApplicationBackground() GattClientService is null");
        if (mGattClientService != null) {
            // Companion Device Manager: start observing associations
            if (CasioLibUtil.isUseCompanion()) {
                // The "private/scan" request is cancelled before association observing starts.
                mGattClientService.cancel("private/scan");
                mGattClientService.startObservingAllAssociations();
            }

            for (ConnectWatchClient connectWatchClient : mGattClientService.getConnectWatchClientList()) {
                connectWatchClient.onApplicationBackground();
            }

            // Show notification if location permission has not been granted
            if (!mGattClientService.isLocationAccessPermitted()) {
                LocationBackground locationBackground = mGattClientService.getLocationBackground();
                if (locationBackground.isMissionLogRunning()) {
                    CasioLibUtil.notifyMessage(mGattClientService,
                            mGattClientService.getString(R.string.lib_location_access_fallback_title_mission_log),
                            mGattClientService.getString(R.string.lib_location_access_fallback_text),
                            14);
                }
                if (locationBackground.isRunModeRunning()) {
                    CasioLibUtil.notifyMessage(mGattClientService,
                            mGattClientService.getString(R.string.lib_location_access_fallback_title_running),
                            mGattClientService.getString(R.string.lib_location_access_fallback_text),
                            14);
                }
            }
        }
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle bundle) {
        // Set on create, start and resume but never cleared. getCurrentActivity may therefore
        // return an activity that has stopped or been destroyed.
        currentActivity = activity;
    }

    private Activity currentActivity;

    @Override
    public void onActivityStarted(Activity activity) {
        currentActivity = activity;

        //The number incremented here can be argued whether the application is in the foreground or background state.
        ++mStartedActivityCount;
        // Switching between two activities does not trigger the hooks. The new activity starts
        // before the old one stops, so the count goes 1, 2, 1 and never reaches 0.
        if (mStartedActivityCount == 1) {
            //Application moves from background to foreground.
            onApplicationForeground();
        }
    }

    @Override
    public void onActivityStopped(Activity activity) {
        --mStartedActivityCount;
        // Must stay paired with the increment in onActivityStarted. Reaching zero is the only way
        // onApplicationBackground runs.
        if (mStartedActivityCount == 0) {
            //Application moves from foreground to background.
            onApplicationBackground();
        }
    }

    @Override
    public void onActivityResumed(Activity activity) {
        currentActivity = activity;

        // The location permission is granted so a notification is canceled.
        if (ContextCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            CasioLibUtil.cancelNotifyMessage(activity, 11);
        }

        // The permission is granted so a notification is canceled.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            if (ContextCompat.checkSelfPermission(activity, Manifest.permission.BLUETOOTH_CONNECT) == PackageManager.PERMISSION_GRANTED) {
                CasioLibUtil.cancelNotifyMessage(activity, 12);
            }
        }
    }

    @Override
    public void onActivityPaused(Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle bundle) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
    }

    public Activity getCurrentActivity() {
        return currentActivity;
    }
}
