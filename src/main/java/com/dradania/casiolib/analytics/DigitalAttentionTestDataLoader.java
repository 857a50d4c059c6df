/*
 * Loads the digital-attention test rows from the bundled asset through TestDataAsset and writes
 * nine status values into each listed day's stored status.
 */
package com.dradania.casiolib.analytics;

import android.bluetooth.BluetoothDevice;
import android.content.Context;

import com.dradania.casiolib.R;
import com.dradania.casiolib.application.WatchInfo;

/**
 * Debug: replaces the watch's stored digital-attention values with the bundled test data
 * (R.string.digital_attention_test_file_name, testdata/digital_attention.csv: daysAgo,chargePowerDa,chargePower,batteryPeak,sleepTime,
 * gpsTimePlaceGetCount,autoHandSetHands,tideCalcCount,lightCount,buzzerCount).
 */
public final class DigitalAttentionTestDataLoader {

    private DigitalAttentionTestDataLoader() {
    }

    public static boolean load(Context aContext, BluetoothDevice aDevice) {
        // A row needs exactly 10 fields or TestDataAsset skips it; any field that isn't an integer
        // makes the whole load return false with nothing saved.
        return TestDataAsset.load(aContext, aDevice, aContext.getString(R.string.digital_attention_test_file_name), 10, new TestDataAsset.Filler() {
            @Override
            public void fill(WatchInfo.StatusInfo aInfo, int[] aValues) {
                // Index 0 holds days ago and TestDataAsset uses it to pick the day, so filling
                // starts at 1; a row starting with 3 fills the status of three days before now.
                aInfo.setChargePowerDa(aValues[1]);
                aInfo.setChargePower(aValues[2]);
                aInfo.setBatteryPeak(aValues[3]);
                aInfo.setSleepTime(aValues[4]);
                aInfo.setGpsTimePlaceGetCount(aValues[5]);
                aInfo.setAutoHandSetHands(aValues[6]);
                aInfo.setTideCalcCount(aValues[7]);
                aInfo.setLightCount(aValues[8]);
                aInfo.setBuzzerCount(aValues[9]);
            }
        });
    }
}
