package com.dradania.casiolib.analytics;

import android.bluetooth.BluetoothDevice;

import com.dradania.casiolib.ble.client.GattClientService;
import com.dradania.casiolib.util.CasioLibUtil;
import com.dradania.casiolib.util.Log;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Sends the usage data received from a watch to the analytics store, one record at a time off the
 * caller's thread. The store's endpoint is not part of the project: the record is only logged.
 */
public class AWSWatchGoogleAnalyticsDataSender {

    private final GattClientService mService;
    private final ExecutorService mExecutor = Executors.newSingleThreadExecutor();

    public AWSWatchGoogleAnalyticsDataSender(GattClientService aService) {
        mService = aService;
    }

    public void send(final WatchGoogleAnalyticsInfo aInfo, final BluetoothDevice aDevice) {
        final String address = aDevice.getAddress();
        mExecutor.execute(new Runnable() {
            @Override
            public void run() {
                Log.d(Log.Tag.OTHER, "AWSWatchGoogleAnalyticsDataSender.send() address=" + address + ", info=" + aInfo
                        + ", data=" + CasioLibUtil.toHexString(aInfo.getData()));
            }
        });
    }

    public void close() {
        mExecutor.shutdown();
    }
}
