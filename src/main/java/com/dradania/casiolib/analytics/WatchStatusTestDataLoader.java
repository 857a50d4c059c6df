/*
 * Loads the time-setting test rows through TestDataAsset and writes the set-time count, the count
 * from other BLE devices and charge power into each listed day's stored status.
 */
package com.dradania.casiolib.analytics;

import android.bluetooth.BluetoothDevice;
import android.content.Context;

import com.dradania.casiolib.R;
import com.dradania.casiolib.application.WatchInfo;

/**
 * Debug: replaces the watch's stored time-setting counts with the bundled test data
 * (R.string.watch_status_test_file_name, testdata/watch_status.csv: daysAgo,setTimeCount,setTimeOtherBLECount,chargePower).
 */
public final class WatchStatusTestDataLoader {

    private WatchStatusTestDataLoader() {
    }

    public static boolean load(Context aContext, BluetoothDevice aDevice) {
        return TestDataAsset.load(aContext, aDevice, aContext.getString(R.string.watch_status_test_file_name), 4, new TestDataAsset.Filler() {
            @Override
            public void fill(WatchInfo.StatusInfo aInfo, int[] aValues) {
                // Adds the gap between the row value and the stored count, with a negative stored
                // count taken as 0; stored 3 and row 5 add 2.
                aInfo.addSetTimeCount(aValues[1] - Math.max(aInfo.getSetTimeCount(), 0));
                aInfo.setSetTimeOtherBLECount(aValues[2]);
                aInfo.setChargePower(aValues[3]);
            }
        });
    }
}
