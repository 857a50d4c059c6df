/*
 * Callback contract for Bluetooth adapter state, watch connection state, the end of an air version
 * read, advertise state changes and scan failures. Connection changes carry their details in one
 * args object whose public fields the sender fills and the listener reads.
 */
package com.dradania.casiolib.ble.common;

import android.bluetooth.BluetoothDevice;

import com.dradania.casiolib.application.WatchInfo;
import com.dradania.casiolib.ble.client.ConnectWatchClient;

/**
 * 接続状態の変化通知
 */
public interface IOnConnectionStateChangeListener {
    void onBluetoothStateChange(int aState);

    void onConnectionStateChange(ConnectionStateChangeArgs aArgs);

    void onFinishedReadAirVersion(boolean aSuccess);

    void onChangedAdvertiseState(WatchInfo aWatchInfo);

    void onScanCallBackFailed();

    /**
     * 接続状態の変化の内容
     */
    class ConnectionStateChangeArgs {
        /**
         * None of the fields has an initializer, so any field the sender leaves unset reads as
         * null, 0 or false.
         */
        public BluetoothDevice mDevice;
        public int mStatus;
        public ConnectWatchClient.ConnectionState mConnectionState;
        public int mWfsBlefKindsOfConnection;
        public boolean mIsNewConnect;
        public boolean mIsDisconnectedForUpdateWatchSoft;
        public String mConnectedMessage;
        public boolean mWaitForConnection;
    }
}
