/*
 * Loads the self-check test rows from the bundled asset through TestDataAsset and writes two hand
 * maximums and four error flags into each listed day's stored status.
 */
package com.dradania.casiolib.analytics;

import android.bluetooth.BluetoothDevice;
import android.content.Context;

import com.dradania.casiolib.R;
import com.dradania.casiolib.application.WatchInfo;

/**
 * Debug: replaces the watch's stored self-check values with the bundled test data
 * (R.string.self_check_test_file_name, testdata/self_check.csv: daysAgo,secondHandMax,minuteHandMax,secondPolarityError,
 * secondGearError,minuteGearError,pulseControllerError; errors as 0 or 1).
 */
public final class SelfCheckTestDataLoader {

    private SelfCheckTestDataLoader() {
    }

    public static boolean load(Context aContext, BluetoothDevice aDevice) {
        // Seven fields per row; lines of another length or starting with # are skipped.
        return TestDataAsset.load(aContext, aDevice, aContext.getString(R.string.self_check_test_file_name), 7, new TestDataAsset.Filler() {
            @Override
            public void fill(WatchInfo.StatusInfo aInfo, int[] aValues) {
                aInfo.setSecondHandPositionAutoDetectionMaxValue(aValues[1]);
                aInfo.setMinuteHandPositionAutoDetectionMaxValue(aValues[2]);
                // Any non-zero value counts as an error, so a 2 in this column sets the flag just
                // as 1 does.
                aInfo.setSecondHandPositionAutoDetectionPolarityError(aValues[3] != 0);
                aInfo.setSecondHandPositionAutoDetectionGearError(aValues[4] != 0);
                aInfo.setMinuteHandPositionAutoDetectionGearError(aValues[5] != 0);
                aInfo.setPulseControllerError(aValues[6] != 0);
            }
        });
    }
}
