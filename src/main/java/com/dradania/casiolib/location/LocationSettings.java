package com.dradania.casiolib.location;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.LocationManager;
import android.provider.Settings;

import androidx.core.content.ContextCompat;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * A class to check location settings.
 *
 */
public class LocationSettings {

    /** Location setting's state(on/off) change listener. */
    public interface IOnStateChangeListener {

        /**
         * Called when location service's state changed.
         *
         * @param enabled true: enabled / false: disabled.
         */
        void onSettingsStateChange(boolean enabled);
    }

    /** Location service notification state. */
    private enum LastNotifyState {
        /** Event was not notified. */
        NONE,
        /** The location service was enabled. */
        ENABLED,
        /** The location service was disabled. */
        DISABLED,
    }

    /** Notified state.
     * If multiple events is notified in a row with the same state(ENABLED => ENABLED)
     * then only first one is notified and later ones are ignored.
     */
    private final BroadcastReceiver mModeChangedReceiver = new BroadcastReceiver() {
        private LastNotifyState mLastNotifyState = LastNotifyState.NONE;
        @Override
        public void onReceive(final Context context, final Intent intent) {

            // The current state is queried instead of read from the intent, so the value reflects
            // the setting at delivery time.
            final boolean enabled = isEnabled();

            // Listeners hear only real transitions. The first broadcast always notifies because
            // the state starts as NONE, and repeats of the same state are dropped.
            if (!(mLastNotifyState == LastNotifyState.ENABLED && enabled) &&
                    !(mLastNotifyState == LastNotifyState.DISABLED && !enabled)) {
                mLastNotifyState = enabled ? LastNotifyState.ENABLED : LastNotifyState.DISABLED;
                // Iteration runs over a snapshot of the CopyOnWriteArrayList, so a listener may
                // add or remove listeners during the callback without a
                // ConcurrentModificationException.
                for (final IOnStateChangeListener listener : mListeners) {
                    listener.onSettingsStateChange(enabled);
                }
            }

        }
    };

    /** The context. */
    private final Context mContext;
    /** Listeners. */
    private final List<IOnStateChangeListener> mListeners;

    /**
     * Constructor.
     *
     * @param context A context
     */
    public LocationSettings(final Context context) {
        mContext = context;
        mListeners = new CopyOnWriteArrayList<>();
        // ContextCompat.registerReceiver requires an explicit export flag. Nothing is notified
        // until the first MODE_CHANGED_ACTION broadcast arrives.
        ContextCompat.registerReceiver(context,
                mModeChangedReceiver,
                new IntentFilter(LocationManager.MODE_CHANGED_ACTION),
                ContextCompat.RECEIVER_EXPORTED);
    }

    /**
     * Close.
     *
     */
    public void close() {
        // Call this once per instance. A second call throws IllegalArgumentException because the
        // receiver is no longer registered.
        mContext.unregisterReceiver(mModeChangedReceiver);
    }

    /**
     * Add location service state change listener.
     *
     * @param listener IOnStateChangeListener instance.
     */
    public void addListener(final IOnStateChangeListener listener) {
        mListeners.add(listener);
    }

    /**
     * Remove location service state change listener.
     *
     * @param listener IOnStateChangeListener instance.
     */
    public void removeListener(final IOnStateChangeListener listener) {
        mListeners.remove(listener);
    }

    /**
     * Check if location service is enabled.
     * LocationManager#isLocationEnabled() is used to check location service state.
     *
     * @return true: enabled / false: not enabled.
     */
    public boolean isEnabled() {
        return isEnabledSince28();
    }

    /**
     * Check if location service is enabled.
     * LocationManager#isLocationEnabled() is used to check location service state.
     *
     * @return true: enabled / false: not enabled.
     */
    public boolean isEnabledSince28() {
        final LocationManager manager = (LocationManager) mContext.getSystemService(Context.LOCATION_SERVICE);
        // LocationManager.isLocationEnabled exists from API 28.
        return manager.isLocationEnabled();
    }

    /**
     * Check if location service is enabled.
     * Settings#Secure.getInt will be used to check location service state.
     *
     * @return true: enabled / false: not enabled.
     */
    public boolean isEnabledBefore27() {
        int value = 0;
        try {
            value = Settings.Secure.getInt(mContext.getContentResolver(), Settings.Secure.LOCATION_MODE);
        } catch (final Settings.SettingNotFoundException e) {
            // A missing setting counts as disabled.
            return false;
        }
        // Any of the three active modes counts as enabled, so only LOCATION_MODE_OFF or an unknown
        // value gives false.
        return value == Settings.Secure.LOCATION_MODE_BATTERY_SAVING ||
                value == Settings.Secure.LOCATION_MODE_HIGH_ACCURACY ||
                value == Settings.Secure.LOCATION_MODE_SENSORS_ONLY;
    }
}
