/*
 * Callback that delivers the remote signal-strength history as a plain int array.
 */
package com.dradania.casiolib.ble.common;

/**
 * RSSI の更新通知(新しい順の履歴)
 */
public interface IOnRemoteRssiChangedListener {
    void onChangedRemoteRssi(int[] aRssiArray);
}
