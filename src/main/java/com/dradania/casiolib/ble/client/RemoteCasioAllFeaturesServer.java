/*
 * Forwards a single feature write, an ID plus value bytes, to the connection's Watch Features
 * Service; close and onFinishedConfiguration do nothing.
 */
package com.dradania.casiolib.ble.client;

import com.dradania.casiolib.ble.common.ICasioLibServer;
import com.dradania.casiolib.util.Log;

/**
 * CASIO_ALL_FEATURES キャラクタリスティックへ [ID, 値...] を書くサーバー。
 * 書き込みはウォッチ機能サービスの書き込み列に並べ、その応答順を保つ。
 */
public class RemoteCasioAllFeaturesServer implements ICasioLibServer {
    private final ConnectWatchClient mConnectWatchClient;

    public RemoteCasioAllFeaturesServer(ConnectWatchClient aConnectWatchClient) {
        mConnectWatchClient = aConnectWatchClient;
    }

    /** @return 要求を出せたら true */
    public boolean writeRequest(byte aId, byte[] aValue) {
        final RemoteCasioWatchFeaturesService service = mConnectWatchClient.getCasioWatchFeaturesService();
        // If there is no service yet, no request is made and false is returned with only a warning
        // logged; otherwise the service's own result is passed through.
        if (service == null) {
            Log.w(Log.Tag.BLUETOOTH, "RemoteCasioAllFeaturesServer.writeRequest() no Watch Features Service.");
            return false;
        }
        return service.writeAllFeatures(aId, aValue);
    }

    @Override
    public void close() {
    }

    @Override
    public void onFinishedConfiguration(ConnectWatchClient.ConnectType aConnectType, int aKindsOfConnection) {
    }
}
