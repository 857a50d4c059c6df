/*
 * Reads the Tx Power Level characteristic and tells listeners only the status, never the value.
 * The nested TxPowerReader repeats that read on the service handler at a fixed interval up to a
 * set count, then runs a timeout task once. Start and stop share one lock with the repeating task,
 * so a restart resets the count and replaces the timeout.
 */
package com.dradania.casiolib.ble.client;

import android.bluetooth.BluetoothGatt;
import android.os.Handler;

import com.dradania.casiolib.ble.common.BleConstants.GattUuid;
import com.dradania.casiolib.util.CasioLibUtil;
import com.dradania.casiolib.util.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Tx Power サービス(0x1804)のクライアント
 */
public class RemoteTxPowerService extends RemoteGattServiceBase {
    private final List<IRemoteTxPowerServiceListener> mListeners = new CopyOnWriteArrayList<>();

    public RemoteTxPowerService(BluetoothGattWrapper aBluetoothGatt, CasioLibUtil.DeviceType aDeviceType) {
        super(aBluetoothGatt, aDeviceType, GattUuid.TX_POWER_SERVICE);
    }

    public void addListener(IRemoteTxPowerServiceListener aListener) {
        mListeners.add(aListener);
    }

    public void removeListener(IRemoteTxPowerServiceListener aListener) {
        mListeners.remove(aListener);
    }

    public void readTxPowerLevel() {
        if (!readCharacteristic(GattUuid.TX_POWER_LEVEL)) {
            // A read that cannot be sent is reported at once as GATT_FAILURE, on the caller's
            // thread.
            notifyOnReadTxPowerLevel(BluetoothGatt.GATT_FAILURE);
        }
    }

    @Override
    public boolean onCharacteristicRead(GattUuid aService, GattUuid aCharacteristic, int aStatus, byte[] aValue) {
        if (aService == GattUuid.TX_POWER_SERVICE && aCharacteristic == GattUuid.TX_POWER_LEVEL) {
            // Only the status reaches listeners. The byte value in aValue is dropped.
            notifyOnReadTxPowerLevel(aStatus);
            return true;
        }
        return false;
    }

    private void notifyOnReadTxPowerLevel(int aStatus) {
        for (IRemoteTxPowerServiceListener listener : new ArrayList<>(mListeners)) {
            listener.onReadTxPowerLevel(aStatus);
        }
    }

    public interface IRemoteTxPowerServiceListener {
        void onReadTxPowerLevel(int aStatus);
    }

    /**
     * 接続を保つため、一定間隔で Tx Power を読む。回数を使い切るとタイムアウトのタスクを実行する。
     */
    public static class TxPowerReader {
        private final ConnectWatchClient mConnectWatchClient;
        private final Handler mHandler;
        private final long mInterval;
        private final int mRetryCount;
        private final Object mLock = new Object();
        /**
         * Guarded by mLock and reset to 0 by each start. It counts attempts, including attempts
         * made when no service was available.
         */
        private int mReadCount;
        /**
         * Cleared whenever it is taken or stopped, so each start runs it at most once.
         */
        private Runnable mTimeoutTask;
        private final Runnable mReadTask = new Runnable() {
            @Override
            public void run() {
                final Runnable timeoutTask;
                synchronized (mLock) {
                    // For example, with a count of 3 and an interval of 1000 ms, reads happen at
                    // about 0, 1000 and 2000 ms. The run at about 3000 ms finds the count at 3 and
                    // runs the timeout task instead.
                    if (mReadCount < mRetryCount) {
                        mReadCount++;
                        // The service is fetched on each run, so it can appear or disappear
                        // between reads. A missing service still uses up one attempt.
                        final RemoteTxPowerService service = (mConnectWatchClient == null) ? null : mConnectWatchClient.getTxPowerService();
                        if (service != null) {
                            service.readTxPowerLevel();
                        } else {
                            Log.d(Log.Tag.BLUETOOTH, "TxPowerReader no Tx Power Service.");
                        }
                        // The task posts itself again while still inside the lock, so a stop that
                        // takes the lock afterward removes this new post.
                        mHandler.postDelayed(this, mInterval);
                        return;
                    }
                    // The task is taken inside the lock but run after leaving it, so outside code
                    // never runs while mLock is held.
                    timeoutTask = mTimeoutTask;
                    mTimeoutTask = null;
                }
                if (timeoutTask != null) {
                    timeoutTask.run();
                }
            }
        };

        public TxPowerReader(GattClientService aService, ConnectWatchClient aConnectWatchClient, long aInterval, int aRetryCount) {
            mConnectWatchClient = aConnectWatchClient;
            // All reads and the timeout task run on this handler's thread.
            mHandler = aService.getServiceHandler();
            mInterval = aInterval;
            mRetryCount = aRetryCount;
        }

        public void startReadTxPower(Runnable aTimeoutTask) {
            synchronized (mLock) {
                // Pending runs are removed first so that a restart never leaves two chains of
                // reads going.
                mHandler.removeCallbacks(mReadTask);
                mReadCount = 0;
                mTimeoutTask = aTimeoutTask;
                // The first read is posted without delay. Only the later reads wait for the
                // interval.
                mHandler.post(mReadTask);
            }
        }

        public void stopReadTxPower() {
            synchronized (mLock) {
                // Stopping cancels the pending run and drops the timeout task so it never fires.
                // The count stays where it is until the next start resets it.
                mHandler.removeCallbacks(mReadTask);
                mTimeoutTask = null;
            }
        }
    }
}
