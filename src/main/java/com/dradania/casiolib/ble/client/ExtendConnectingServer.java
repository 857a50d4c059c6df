/*
 * Keeps the connection to the watch alive by periodically reading a watch setting through
 * RemoteCasioWatchFeaturesService, at most once per write interval. requestExtention ignores
 * requests while disabled, while a delayed task is already scheduled, or within 1 s of the last
 * accepted request. A request that comes too soon after the last write is delayed through
 * GattClientService under a per-device task key. The feature is enabled only after configuration
 * finishes with a NORMAL connection, and close() cancels the task and disables it.
 */
package com.dradania.casiolib.ble.client;

import android.app.AlarmManager;
import android.content.Context;
import android.os.SystemClock;

import com.dradania.casiolib.ble.client.ConnectWatchClient.ConnectType;
import com.dradania.casiolib.ble.common.ICasioLibServer;
import com.dradania.casiolib.ble.common.ScheduledTaskService;
import com.dradania.casiolib.util.CasioLibUtil.DeviceType;
import com.dradania.casiolib.util.Log;

/**
 * コネクション延長サーバ
 *
 */
public class ExtendConnectingServer implements ICasioLibServer {
    /** 書き込み間隔 (正確なアラームが使用可能な場合) [ミリ秒] */
    private static final long WRITE_INTERVAL = 2 * 60 * 1000;
    /** 書き込み間隔 (正確なアラームが使用できない場合) [ミリ秒] */
    private static final long WRITE_INTERVAL_INEXACT = 100 * 1000;
    /** 連続リクエストを無視する間隔 [ミリ秒] */
    private static final long SERIAL_REQUEST_PROTECT_TIME = 1000;

    // GATTクライアントサービス
    private final GattClientService mGattClientService;
    // 対構クライアント
    private final ConnectWatchClient mConnectWatchClient;
    // 各種BLEサービス
    private final RemoteCasioWatchFeaturesService mWatchFeaturesService;
    // スケジュール済みの処理実体
    private final Runnable mTask = new Runnable() {
        // Run by GattClientService when a delay scheduled in requestExtention expires.
        @Override
        public void run() {
            executeExtention();
        }
    };
    // デバイス種別
    private final DeviceType mDeviceType;

    // 有効フラグ
    private boolean mIsEnable = false;
    // 最終リクエスト時刻
    private long mLastRequestTime = 0;
    // 最終書き込み時刻
    private long mLastWriteTime = 0;

    /**
     * コンストラクタ
     *
     * @param service GATTクライアントサービス
     * @param client 対構機器クライアント
     * @param deviceType デバイス種別
     */
    public ExtendConnectingServer(GattClientService service, ConnectWatchClient client, DeviceType deviceType) {
        mGattClientService = service;
        mConnectWatchClient = client;
        // May be null; executeExtention then only updates the write time.
        mWatchFeaturesService = client.getCasioWatchFeaturesService();
        mDeviceType = deviceType;
    }

    /**
     * Only the connect type decides enabling; the status argument is not consulted.
     */
    @Override
    public void onFinishedConfiguration(ConnectType connectType, int status) {
        // 初期化完了時に通常接続だった場合に限って、延長接続を有効にする
        mIsEnable = (connectType == ConnectType.NORMAL);
    }

    @Override
    public void close() {
        // Cancels any pending delayed write for this device before disabling further requests.
        mGattClientService.cancel(ScheduledTaskService.getType("private/extend_connecting", mConnectWatchClient.getDevice()));
        mIsEnable = false;
    }

    /**
     * コネクション延長要求
     */
    public void requestExtention() {
        // 無効時、既に延長処理待機されている場合は無視
        if (!mIsEnable || mGattClientService.hasTask(ScheduledTaskService.getType("private/extend_connecting", mConnectWatchClient.getDevice()))) {
            return;
        }

        // elapsedRealtime counts from boot, so with mLastWriteTime still 0 the first request
        // writes at once unless the device booted less than two minutes ago.
        long now = SystemClock.elapsedRealtime();

        // 連続リクエストは無視
        if (now - mLastRequestTime < SERIAL_REQUEST_PROTECT_TIME) {
            return;
        }
        // Updated only for requests that pass the 1 s guard: with requests at 0, 500 and 1000 ms,
        // the 500 ms one is ignored and the 1000 ms one is accepted, since 1000 is not less than
        // 1000.
        mLastRequestTime = now;

        // 書き込み間隔が空いているか確認
        long timeFromWrite = now - mLastWriteTime;
        Log.d(Log.Tag.BLUETOOTH, "requestExtention() timeFromWrite=" + timeFromWrite);
        // Example: with a write 30000 ms ago, timeFromWrite is 30000, below 120000, so the request
        // is delayed rather than written now.
        if (timeFromWrite >= WRITE_INTERVAL) {
            executeExtention();
        } else {
            // 書き込み間隔が開くまで遅延させる
            long delay = 0;
            // Continuing the example, exact alarms give a delay of 120000 - 30000 = 90000 ms;
            // otherwise 100000 - 30000 = 70000 ms.
            if (((AlarmManager) mGattClientService.getSystemService(Context.ALARM_SERVICE)).canScheduleExactAlarms()) {
                delay = WRITE_INTERVAL - timeFromWrite;
            } else {
                delay = WRITE_INTERVAL_INEXACT - timeFromWrite;
            }
            mGattClientService.schedule(ScheduledTaskService.getType("private/extend_connecting", mConnectWatchClient.getDevice()), mTask, delay);
        }
    }

    /**
     * コネクション延長処理のキャンセル
     */
    public void cancelExtentionTask() {
        // Setting the request time to now makes any request within the next 1 s be ignored.
        mLastRequestTime = SystemClock.elapsedRealtime();
        // With the write time reset, the next accepted request usually writes immediately instead
        // of being delayed.
        mLastWriteTime = 0;
        mGattClientService.cancel(ScheduledTaskService.getType("private/extend_connecting", mConnectWatchClient.getDevice()));
    }

    /**
     * 延長処理実行
     */
    private void executeExtention() {
        // The write time is recorded before the read is issued, and even when no features service
        // exists, so the interval counts from this attempt.
        mLastWriteTime = SystemClock.elapsedRealtime();
        if (mWatchFeaturesService != null) {
            // Device types that ask for it read the STW setting; all others, including a null
            // device type, read the BLE setting.
            if (mDeviceType != null && mDeviceType.isUseSTWOnExtendConnecting()) {
                mWatchFeaturesService.readCasioSettingForSTW();
            } else {
                mWatchFeaturesService.readCasioSettingForBLE();
            }
        }
    }
}
