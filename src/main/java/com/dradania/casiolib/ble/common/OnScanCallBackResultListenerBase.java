/*
 * Thread-safe counter of scan failures that starts again from zero whenever the pairing flag
 * flips.
 */
package com.dradania.casiolib.ble.common;

/**
 * スキャン失敗の回数を数える。ペアリングの開始と終了で数え直す。
 */
public class OnScanCallBackResultListenerBase {
    private int mFailedCount = 0;
    private boolean mIsPairing = false;

    public OnScanCallBackResultListenerBase() {
    }

    /**
     * スキャン失敗を1回数える
     * @return これまでの失敗回数
     */
    public synchronized int onScanCallBackFailedCounter() {
        mFailedCount++;
        return mFailedCount;
    }

    public synchronized void setIsPairing(boolean aIsPairing) {
        // Setting the same value again keeps the count; only a real change, false to true or true
        // to false, resets it to zero.
        if (mIsPairing != aIsPairing) {
            mFailedCount = 0;
        }
        mIsPairing = aIsPairing;
    }
}
