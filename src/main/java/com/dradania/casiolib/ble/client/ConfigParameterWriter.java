/*
 * Sends the phone's connection parameters, built with a 6000 ms timeout, to the watch as a single
 * Convoy data block under category 0x0D, and reports the outcome through the given listener.
 */
package com.dradania.casiolib.ble.client;

import com.dradania.casiolib.util.Log;

import java.util.Collections;

/**
 * 設定パラメータ(電話側の接続パラメータ)を Convoy でウォッチへ書く。
 */
public final class ConfigParameterWriter {
    /** Data Request SP の種別: 設定パラメータ */
    private static final byte CATEGORY_CONFIG_PARAMETER = 0x0D;
    /** 接続のタイムアウト[ミリ秒] */
    private static final int CONNECTION_TIMEOUT = 6000;

    private ConfigParameterWriter() {
    }

    public static void write(GattClientService aService, ConnectWatchClient aConnectWatchClient,
                             RemoteCasioWatchFeaturesService.IWriteConvoyDataListener aListener) {
        final RemoteCasioWatchFeaturesService service = aConnectWatchClient.getCasioWatchFeaturesService();
        // Without the Watch Features Service the listener is called with false synchronously,
        // before write returns, so a caller must not assume the callback always arrives later.
        if (service == null) {
            Log.w(Log.Tag.BLUETOOTH, "ConfigParameterWriter no Watch Features Service.");
            aListener.onWriteConvoyData(false);
            return;
        }
        final byte[] parameter = RemoteCasioWatchFeaturesService.ConvoyData.createFromConnectionParameterForAndroid(CONNECTION_TIMEOUT).getData();
        service.writeConvoyData(CATEGORY_CONFIG_PARAMETER, Collections.singletonList(parameter), aListener);
    }
}
