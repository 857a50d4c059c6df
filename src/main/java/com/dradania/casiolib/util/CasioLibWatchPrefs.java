/*
 * Keeps a few per-watch values in a SharedPreferences file named after the device address, one
 * file per address. getInstance opens that file. Every getter reads one key with a fixed default,
 * and every setter writes that key alone through apply().
 */
package com.dradania.casiolib.util;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Settings kept per watch, in a preferences file of its own for each device address.
 */
public final class CasioLibWatchPrefs {

    private static final String FILE_NAME_PREFIX = "CasioLibWatchPrefs_";

    private static final String KEY_NORDIC_BLE_FIRM_STEP = "nordic_ble_firm_step";
    private static final String KEY_NORDIC_BLE_FIRM_WATCH_SOFT_DEVICE_VER_FOR_OLDAPP = "nordic_ble_firm_watch_soft_device_ver_for_oldapp";
    private static final String KEY_WRITE_WATCH_HT_DST_ON = "write_watch_ht_dst_on";
    private static final String KEY_NOTIFICATION_MANAGER_LAST_UPDATE_WATCH_TIME = "notification_manager_last_update_watch_time";
    private static final String KEY_NOTIFICATION_MANAGER_VALUE = "notification_manager_value";

    private final SharedPreferences mPrefs;

    private CasioLibWatchPrefs(SharedPreferences aPrefs) {
        mPrefs = aPrefs;
    }

    /** @param aAddress the watch's device address */
    public static CasioLibWatchPrefs getInstance(Context aContext, String aAddress) {
        // Colons are dropped from the address for the file name, e.g. "A1:B2" gives
        // "CasioLibWatchPrefs_A1B2". A null address gives the bare prefix, so all such calls share
        // one file.
        String name = FILE_NAME_PREFIX + ((aAddress != null) ? aAddress.replace(":", "") : "");
        return new CasioLibWatchPrefs(aContext.getSharedPreferences(name, Context.MODE_PRIVATE));
    }

    /** @return the step (0 to 4) of the BLE firmware update in progress, 0 when none */
    public int getNordicBleFirmStep() {
        return mPrefs.getInt(KEY_NORDIC_BLE_FIRM_STEP, 0);
    }

    public void setNordicBleFirmStep(int aStep) {
        // apply() updates the in-memory value at once and writes to disk in the background, so a
        // following get sees the new step even before the write ends.
        mPrefs.edit().putInt(KEY_NORDIC_BLE_FIRM_STEP, aStep).apply();
    }

    public int getNordicBleFirmWatchSoftDeviceVerForOldapp() {
        return mPrefs.getInt(KEY_NORDIC_BLE_FIRM_WATCH_SOFT_DEVICE_VER_FOR_OLDAPP, 0);
    }

    public void setNordicBleFirmWatchSoftDeviceVerForOldapp(int aVersion) {
        mPrefs.edit().putInt(KEY_NORDIC_BLE_FIRM_WATCH_SOFT_DEVICE_VER_FOR_OLDAPP, aVersion).apply();
    }

    public boolean isWriteWatchHTDstOn() {
        return mPrefs.getBoolean(KEY_WRITE_WATCH_HT_DST_ON, false);
    }

    public void setWriteWatchHTDstOn(boolean aOn) {
        mPrefs.edit().putBoolean(KEY_WRITE_WATCH_HT_DST_ON, aOn).apply();
    }

    public long getNotificationManagerLastUpdateWatchTime() {
        // Reads 0 until a time has been stored.
        return mPrefs.getLong(KEY_NOTIFICATION_MANAGER_LAST_UPDATE_WATCH_TIME, 0);
    }

    public void setNotificationManagerLastUpdateWatchTime(long aTime) {
        mPrefs.edit().putLong(KEY_NOTIFICATION_MANAGER_LAST_UPDATE_WATCH_TIME, aTime).apply();
    }

    /** @return the notification-manager setting last written to the watch, or null when none */
    public byte[] getNotificationManagerValue() {
        String value = mPrefs.getString(KEY_NOTIFICATION_MANAGER_VALUE, null);
        // The value is stored as the string from CasioLibUtil.toHexStringNoSpace and read back
        // with CasioLibUtil.toByteArrayFromHaxStringNoSpace. A missing key gives null without
        // calling the converter.
        return (value == null) ? null : CasioLibUtil.toByteArrayFromHaxStringNoSpace(value);
    }

    public void setNotificationManagerValue(byte[] aValue) {
        if (aValue == null) {
            // A null argument removes the key rather than storing text, so the getter reports null
            // again.
            mPrefs.edit().remove(KEY_NOTIFICATION_MANAGER_VALUE).apply();
        } else {
            mPrefs.edit().putString(KEY_NOTIFICATION_MANAGER_VALUE, CasioLibUtil.toHexStringNoSpace(aValue)).apply();
        }
    }
}
