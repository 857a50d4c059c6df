package com.dradania.casiolib.analytics;

import android.bluetooth.BluetoothDevice;
import android.content.Context;

import com.dradania.casiolib.application.CasioLib;
import com.dradania.casiolib.application.WatchInfo;
import com.dradania.casiolib.gts.TimeCorrectInfo;
import com.dradania.casiolib.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * Bundled test data of the watch status: each line of the asset is "daysAgo,value,..."; a row
 * fills the stored status of that day, which the loaders then save in place of the received one.
 */
final class TestDataAsset {

    /** Fills one day's status from the row's values. */
    interface Filler {
        void fill(WatchInfo.StatusInfo aStatusInfo, int[] aValues);
    }

    private TestDataAsset() {
    }

    /** False when the asset can't be read or holds no valid row. */
    static boolean load(Context aContext, BluetoothDevice aDevice, String aAssetName, int aColumns, Filler aFiller) {
        List<WatchInfo.StatusInfo> list = new ArrayList<>();
        long now = TimeCorrectInfo.getInstance().currentTimeMillis();
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(aContext.getAssets().open(aAssetName), StandardCharsets.UTF_8))) {
            String line;
            while ((line = reader.readLine()) != null) {
                String[] items = line.split(",");
                if (line.startsWith("#") || items.length != aColumns) {
                    continue;
                }
                int[] values = new int[aColumns];
                for (int i = 0; i < aColumns; i++) {
                    values[i] = Integer.parseInt(items[i].trim());
                }
                int date = WatchInfo.StatusInfo.getDateFromTime(now - values[0] * 86400000L);
                WatchInfo.StatusInfo info = CasioLib.getInstance().getDBHelper().getWatchStatus(aDevice, date);
                if (info == null) {
                    info = new WatchInfo.StatusInfo(date, 0);
                }
                aFiller.fill(info, values);
                list.add(info);
            }
        } catch (IOException | NumberFormatException e) {
            Log.w(Log.Tag.OTHER, "catch:", e);
            return false;
        }
        if (list.isEmpty()) {
            return false;
        }
        CasioLib.getInstance().getDBHelper().insertOrUpdateWatchStatusList(aDevice, list);
        return true;
    }
}
