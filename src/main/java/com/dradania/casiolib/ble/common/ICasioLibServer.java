package com.dradania.casiolib.ble.common;

import com.dradania.casiolib.ble.client.ConnectWatchClient;

/**
 * 接続ごとに生成されるサーバーの共通インターフェース
 */
public interface ICasioLibServer {
    /** 接続が終わり、サーバーを破棄する */
    void close();

    /**
     * 接続後のコンフィグレーションが終わった
     * @param aConnectType 接続種別
     * @param aKindsOfConnection 接続の種類(Setting for BLE の値)
     */
    void onFinishedConfiguration(ConnectWatchClient.ConnectType aConnectType, int aKindsOfConnection);
}
