/*
 * Keeps per-watch analytics flags and the result of the data sequences, keyed by the device's
 * address string, and hands out one ICasioLibServer per connection that reports them to the log.
 * Every public method and both server callbacks lock this instance, so the three collections are
 * only touched under one monitor. A watch's entries are dropped when it connects again, when its
 * connection server closes, and all together when this object closes.
 */
package com.dradania.casiolib.analytics;

import android.bluetooth.BluetoothDevice;

import com.dradania.casiolib.ble.client.ConnectWatchClient;
import com.dradania.casiolib.ble.client.GattClientService;
import com.dradania.casiolib.ble.client.WatchDataSequenceResultInfo;
import com.dradania.casiolib.ble.common.ICasioLibServer;
import com.dradania.casiolib.util.Log;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Per-connection analytics state of each watch: whether analytics is off for the current
 * connection, whether the user ended it, and the result of the data sequences run on it. The
 * state of a watch starts anew on each connection and ends with the connection's server.
 */
public class AnalyticsServer {

    private final GattClientService mService;
    /**
     * A missing key means no result yet, which getAirDataSequenceResultInfo returns as null.
     */
    private final Map<String, WatchDataSequenceResultInfo> mResultInfoMap = new HashMap<>();
    private final Set<String> mDisabledSet = new HashSet<>();
    /**
     * Sets ignore duplicate adds, so marking a watch twice has the same effect as once.
     */
    private final Set<String> mDisconnectedFromUserSet = new HashSet<>();

    public AnalyticsServer(GattClientService aService) {
        mService = aService;
    }

    public synchronized void close() {
        mResultInfoMap.clear();
        mDisabledSet.clear();
        mDisconnectedFromUserSet.clear();
    }

    public synchronized void onConnected(BluetoothDevice aDevice) {
        // Clearing on connect keeps flags and results from an earlier connection from carrying
        // over to this one.
        clear(aDevice.getAddress());
    }

    public synchronized void setDisconnectedFromUser(BluetoothDevice aDevice) {
        mDisconnectedFromUserSet.add(aDevice.getAddress());
    }

    public synchronized void setDisableAnalyticsOnCurrentConnection(BluetoothDevice aDevice) {
        mDisabledSet.add(aDevice.getAddress());
    }

    public synchronized WatchDataSequenceResultInfo getAirDataSequenceResultInfo(BluetoothDevice aDevice) {
        return mResultInfoMap.get(aDevice.getAddress());
    }

    public synchronized void setAirDataSequenceResultInfo(BluetoothDevice aDevice, WatchDataSequenceResultInfo aResultInfo) {
        mResultInfoMap.put(aDevice.getAddress(), aResultInfo);
    }

    /**
     * Not synchronized itself; every caller already holds the lock on this instance.
     */
    private void clear(String aAddress) {
        mResultInfoMap.remove(aAddress);
        mDisabledSet.remove(aAddress);
        mDisconnectedFromUserSet.remove(aAddress);
    }

    /** The server of one connection: it logs the finished configuration and clears the state on close. */
    public ICasioLibServer getCasioLibServer(final BluetoothDevice aDevice) {
        // The address is read once here, so the server keeps working on the same key for its whole
        // life.
        final String address = aDevice.getAddress();
        return new ICasioLibServer() {
            @Override
            public void close() {
                // Locks the outer instance rather than the anonymous server, so this shares the
                // monitor with the synchronized methods above.
                synchronized (AnalyticsServer.this) {
                    Log.d(Log.Tag.OTHER, "AnalyticsServer close address=" + address
                            + ", disconnectedFromUser=" + mDisconnectedFromUserSet.contains(address)
                            + ", resultInfo=" + mResultInfoMap.get(address));
                    // Clears only this connection's address; onFinishedConfiguration below only
                    // reads the state and leaves it in place.
                    clear(address);
                }
            }

            @Override
            public void onFinishedConfiguration(ConnectWatchClient.ConnectType aConnectType, int aKindsOfConnection) {
                synchronized (AnalyticsServer.this) {
                    Log.d(Log.Tag.OTHER, "AnalyticsServer configured address=" + address + ", type=" + aConnectType
                            + ", kinds=" + aKindsOfConnection + ", disabled=" + mDisabledSet.contains(address));
                }
            }
        };
    }
}
