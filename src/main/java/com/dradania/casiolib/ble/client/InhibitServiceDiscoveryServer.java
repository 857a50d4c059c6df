/*
 * Decides from the connected device's Bluetooth address whether the link counts as limited; its
 * lifecycle callbacks do nothing.
 */
package com.dradania.casiolib.ble.client;

import com.dradania.casiolib.ble.common.ICasioLibServer;

/**
 * サービス探索を控える接続かを判断するサーバー。
 * 解決可能なプライベートアドレスの機器は接続ごとにアドレスが変わるため、限定的な接続として扱う。
 */
public class InhibitServiceDiscoveryServer implements ICasioLibServer {
    private final GattClientService mGattClientService;
    private final ConnectWatchClient mConnectWatchClient;

    public InhibitServiceDiscoveryServer(GattClientService aGattClientService, ConnectWatchClient aConnectWatchClient) {
        mGattClientService = aGattClientService;
        mConnectWatchClient = aConnectWatchClient;
    }

    /**
     * @return 接続先のアドレスが解決可能なプライベートアドレス(上位2ビットが 01)なら true
     */
    public boolean isLimitedRandomAddress() {
        final String address = mConnectWatchClient.getDevice().getAddress();
        // Only the first octet of the colon-separated address is parsed as hex. For example 4A
        // gives 0x4A & 0xC0 = 0x40, so true, while C3 gives 0xC0, so false.
        final int top = Integer.parseInt(address.substring(0, 2), 16);
        return (top & 0xC0) == 0x40;
    }

    @Override
    public void close() {
    }

    @Override
    public void onFinishedConfiguration(ConnectWatchClient.ConnectType aConnectType, int aKindsOfConnection) {
    }
}
