/*
 * Runs one watch's BLE link from the connect request to teardown, and exposes the GATT service
 * wrappers and feature servers built for that link. connect() posts a GATT connect to the
 * scan-connect handler. The inner callback class then waits for bonding on a worker thread,
 * discovers services, builds services and servers, and runs one BleConfiguration; its result sets
 * CONNECTED and starts RSSI and Tx power polling. Each disconnect path ends in disconnected(),
 * which cancels timers and releases the GATT, services and servers. A token queue lets one feature
 * task run at a time, gated by foreground state and an app-setting lock.
 */
package com.dradania.casiolib.ble.client;

import android.Manifest;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.ScanFilter;
import android.companion.AssociationInfo;
import android.companion.AssociationRequest;
import android.companion.BluetoothLeDeviceFilter;
import android.companion.CompanionDeviceManager;
import android.content.IntentSender;
import android.content.pm.PackageManager;
import android.net.MacAddress;
import android.os.Build;
import android.os.ConditionVariable;
import android.os.Handler;
import android.os.SystemClock;

import com.dradania.casiolib.airdata.ServerCheckService;
import com.dradania.casiolib.application.CasioLib;
import com.dradania.casiolib.application.WatchInfo;
import com.dradania.casiolib.ble.client.BleConfiguration.FailureCause;
import com.dradania.casiolib.ble.client.RemoteCasioWatchFeaturesService.RemoteWatchFeatureServiceListenerBase;
import com.dradania.casiolib.ble.common.BleConstants;
import com.dradania.casiolib.ble.common.BleConstants.GattUuid;
import com.dradania.casiolib.ble.common.ICasioLibServer;
import com.dradania.casiolib.ble.common.IOnRemoteRssiChangedListener;
import com.dradania.casiolib.ble.common.ScheduledTaskService;
import com.dradania.casiolib.calendar.CalendarServer;
import com.dradania.casiolib.calendar.ScheduleTimerServer;
import com.dradania.casiolib.dfu.DfuAdapter;
import com.dradania.casiolib.email.MailServer;
import com.dradania.casiolib.location.LocationAndHeightServer;
import com.dradania.casiolib.location.RunModeLocationServer;
import com.dradania.casiolib.notification.NotificationManagerServer;
import com.dradania.casiolib.phonefinder.PhoneFinderServer;
import com.dradania.casiolib.synchronousbuzzer.SynchronousBuzzerServer;
import com.dradania.casiolib.timeadjustment.TimeAdjustmentServer;
import com.dradania.casiolib.timeadjustment.TimeAdjustmentServerForAlwaysConnect;
import com.dradania.casiolib.util.CasioLibPrefs;
import com.dradania.casiolib.util.CasioLibUtil;
import com.dradania.casiolib.util.CasioLibWatchPrefs;
import com.dradania.casiolib.util.Log;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

/**
 * BLE接続中ウォッチに関連する情報を管理するクラス.<br>
 * <br>
 * サービスやサーバーはServiceDiscovery完了時に生成し、切断時に解放する.<br>
 */
public class ConnectWatchClient {

    /**
     * 接続方式を表す定数.<br>
     */
    public static enum ConnectType {
        /**
         * The chosen type is kept in mConnectType. FINDME makes Tx power polling read the GAP
         * device name every 550 ms, and initReadRemoteRssi skips RSSI polling for it.
         */
        NORMAL, // 通常接続
        FINDME, // Find Me接続
    }

    /**
     * 通知保留状態を表す定数.<br>
     */
    public static enum PendingNotificationType {
        /**
         * isDuringLLE() is true only for DISABLE_DURING_LLE. The field starts as ENABLE and
         * changes only through setPendingNotification.
         */
        ENABLE,
        DISABLE_DURING_LLE
    }

    /**
     * 接続状態を表す定数.<br>
     * {@link #DISCONNECTED},{@link #CONNECTING},{@link #CONNECTED}.<br>
     */
    public static enum ConnectionState {
        /**
         * getConnectionState() can report CONNECTING while the stored value is DISCONNECTED. This
         * happens during the 8 second window after a connect request, when link failures are
         * retried instead of reported.
         */
        DISCONNECTED, // 切断中
        CONNECTING,  // 接続中
        CONNECTED,   // 接続済み
    }

    /**
     * GATTサービスの種類を指す定数.<br>
     * {@link #GAP_SERVICE},{@link #IMMEDIATE_ALERT_SERVICE},{@link #LINK_LOSS_SERVICE},{@link #MORE_ALERT_NOTIFICATION_SERVICE},<br>
     * {@link #TX_POWER_SERVICE},{@link #CASIO_WATCH_FEATURES_SERVICE},{@link #CASIO_PHONE_ALERT_STATUS_SERVICE}.<br>
     * {@link #CASIO_CURRENT_TIME_SERVICE},{@link #CASIO_IMMEDIATE_ALERT_SERVICE},{@link #CASIO_ALERT_NOTIFICATION_SERVICE}.<br>
     * {@link #CASIO_VIRTUAL_SERVER_SERVICE}.<br>
     */
    private static enum RemoteGattService {
        /**
         * Keys of mRemoteGattServicesMap. readyRemoteGattServices fills an entry when the watch
         * exposes that service, or, for every key except GAP_SERVICE, when the all-features
         * characteristic exists. disconnected() clears the map.
         */
        GAP_SERVICE,
        IMMEDIATE_ALERT_SERVICE,
        LINK_LOSS_SERVICE,
        MORE_ALERT_NOTIFICATION_SERVICE,
        TX_POWER_SERVICE,
        CASIO_WATCH_FEATURES_SERVICE,
        CASIO_PHONE_ALERT_STATUS_SERVICE,
        CASIO_CURRENT_TIME_SERVICE,
        CASIO_IMMEDIATE_ALERT_SERVICE,
        CASIO_ALERT_NOTIFICATION_SERVICE,
        CASIO_VIRTUAL_SERVER_SERVICE,
    }

    /**
     * {@link ICasioLibServer} の種類を指す定数.<br>
     * {@link #BLE_CONFIGURATION_SERVER},{@link #APP_CONTROL_SERVER},{@link #INCOMING_CALL_SERVER},{@link #CALENDAR_SERVER},<br>
     * {@link #PHONE_FINDER_SERVER},{@link #TIME_ADJUSTMENT_SERVER},{@link #MAIL_SERVER},{@link #CONVOY_DATA_RECEIVE_SERVER},<br>
     * {@link #INHIBIT_SERVICE_DISCOVERY_SERVER},{@link #GMIX_SERVER},{@link #ANALYTICS_SERVER},<br>
     * {@link #ALL_FEATURES_SERVER},{@link #MULTIPLE_ALL_FEATURES_SERVER},{@link #LOCATION_AND_HEIGHT_SERVER},<br>
     * {@link #EXTEND_CONNECTING_SERVER},{@link #TIME_ADJUSTMENT_SERVER_FOR_ALWAYS_CONNECT}<br>
     * {@link #SCHEDULE_TIMER_SERVER},{@link #NOTIFICATION_MANAGER_SERVER},{@link #RUN_MODE_LOCATION_SERVER}.<br>
     * {@link #SYNCHRONOUS_BUZZER_SERVER}.<br>
     */
    private static enum CasioLibServer {
        /**
         * Keys of mCasioLibServerMap. Some servers are always created; others depend on the device
         * type or on discovered characteristics, so the getters for those can return null.
         */
        BLE_CONFIGURATION_SERVER,
        APP_CONTROL_SERVER,
        INCOMING_CALL_SERVER,
        CALENDAR_SERVER,
        PHONE_FINDER_SERVER,
        TIME_ADJUSTMENT_SERVER,
        TIME_ADJUSTMENT_SERVER_FOR_ALWAYS_CONNECT,
        MAIL_SERVER,
        CONVOY_DATA_RECEIVE_SERVER,
        EXTEND_CONNECTING_SERVER,
        INHIBIT_SERVICE_DISCOVERY_SERVER,
        GMIX_SERVER,
        ANALYTICS_SERVER,
        ALL_FEATURES_SERVER,
        MULTIPLE_ALL_FEATURES_SERVER,
        LOCATION_AND_HEIGHT_SERVER,
        NOTIFICATION_MANAGER_SERVER,
        SCHEDULE_TIMER_SERVER,
        RUN_MODE_LOCATION_SERVER,
        SYNCHRONOUS_BUZZER_SERVER,
    }

    /**
     * BluetoothGattコールバッククラス.<br>
     */
    private class CasioLibBluetoothGattCallback extends BluetoothGattCallback {

        /**
         * Single thread, so a bond-wait task from a new link starts only after the previous one
         * returns. Only close() shuts it down.
         */
        private final ExecutorService mWaitBondingExecutor = Executors.newSingleThreadExecutor();

        /**
         * The configuration being run for the current link, guarded by mCurrentConfigurationLock.
         * It is set in onServicesDiscovered and cleared by its own onFinish or by disconnected().
         * While it is set, a second discovery result starts nothing.
         */
        private BleConfiguration mCurrentConfiguration = null;
        private final Object mCurrentConfigurationLock = new Object();

        /**
         * Handle to the current bond-wait task. disconnected() cancels it with interrupt, and the
         * task checks for cancellation through its own captured copy.
         */
        private volatile Future<?> mWaitBondingFuture = null;

        /**
         * True from just before discoverServices() is called until onServicesDiscovered or
         * disconnected() clears it.
         */
        private volatile boolean mIsServiceDiscovering = false;
        private final Set<BluetoothDevice> mWaitFirstWriteDevices = new CopyOnWriteArraySet<>();
        /**
         * Cleared when the adapter turns on and set on every new link, so it tells whether a link
         * has been made since Bluetooth last came up. It is passed to
         * isCallConnectionPriorityOnConnect.
         */
        private volatile boolean mIsConnectedAfterBtBoot = false;
        /**
         * Set when the adapter turns on, if the platform check asks for it and this watch is
         * bonded. It is handed to BleConfiguration. A successful configuration clears it, and so
         * does a connect attempt to an unbonded device.
         */
        private volatile boolean mIsWaitFirstWrite = false;
        /**
         * Raised by FORCE_BT_REBOOT_ON_DISCONNECT while a link exists. disconnected() consumes it
         * once and then asks the service to reset Bluetooth.
         */
        private volatile boolean mIsResetBluetoothOnDisconnect = false;
        /**
         * Reported by the connection timeout and by failed link callbacks. connect() resets it,
         * and configurationFailed records the configuration's cause in it.
         */
        private volatile FailureCause mLastFailureCause = FailureCause.UNKNWON;
        /**
         * Bond state seen on the first pass of the bond-wait loop, or -1 before that pass. Any
         * value other than BONDED tells BleConfiguration that bonding is in use on this link.
         */
        private volatile int mConnectBondState = -1;

        /**
         * -1 means no discovery result on this link. Otherwise it holds the number of services the
         * last discovery returned, which is compared with the device type's expected count.
         */
        private volatile int mServiceSize = -1;

        /**
         * Records which phase the shared timeout was armed for: true for reaching the link (10 s),
         * false for service discovery (20 s). onConnectionStateChange cancels the timer only when
         * this is true, and onServicesDiscovered only when it is false.
         */
        private volatile boolean mConnectionTimeoutForConnected = false;
        /**
         * Starts open. A configuration's onFinish closes it for its duration, so
         * onConnectionStateChange waits, up to 2 s, for the result to be applied before acting on
         * a new link state.
         */
        private final ConditionVariable mConnectionStateConditionVariable = new ConditionVariable(true);

        public CasioLibBluetoothGattCallback() {}

        /**
         * Stops the bond-wait thread and interrupts a task that is sleeping. After this,
         * submitting a new bond-wait task is rejected, so the owning client must not connect
         * again.
         */
        public void close() {
            mWaitBondingExecutor.shutdownNow();
        }

        /**
         * Called when the adapter turns on. When isWaitFirstWriteOnBluetoothChanged holds, the
         * first-write wait is armed only if this watch is among the bonded devices. On API 31+
         * without BLUETOOTH_CONNECT the bonded list counts as absent, so the flag becomes false.
         * When the check does not hold, the flag keeps its previous value.
         */
        public void onBluetoothStateEnabled() {
            mIsConnectedAfterBtBoot = false;
            if (CasioLibUtil.isWaitFirstWriteOnBluetoothChanged()) {
                final Set<BluetoothDevice> bondedDevices;
                if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
                        && (mGattClientService.checkSelfPermission(Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED)) {
                    Log.w(Log.Tag.BLUETOOTH, "Need BLUETOOTH_CONNECT permission.");
                    bondedDevices = null;
                } else {
                    bondedDevices = mGattClientService.getBluetoothAdapter().getBondedDevices();
                }
                mIsWaitFirstWrite = (bondedDevices != null)
                        && (bondedDevices.contains(mDevice));
            }
        }

        private void addConnectedAfterBootDevice() {
            mIsConnectedAfterBtBoot = true;
        }

        public boolean isConnectedAfterBootDevice() {
            return mIsConnectedAfterBtBoot;
        }

        public void removeWaitFirstWriteDevice() {
            mIsWaitFirstWrite = false;
        }

        private boolean isWaitFirstWriteDevice() {
            return mIsWaitFirstWrite;
        }

        public boolean isServiceDiscovering() {
            return mIsServiceDiscovering;
        }

        public FailureCause getLastFailureCause() {
            return mLastFailureCause;
        }
        public void setLastFailureCause(FailureCause aFailureCause) {
            mLastFailureCause = aFailureCause;
        }

        /**
         * True when the last discovery found at least as many services as the device type expects.
         * A null type gives -1, so any count passes. With a type expecting 5 services and
         * mServiceSize still -1, -1 <= 5... rather, 5 <= -1 is false, so the result is false until
         * a discovery reports 5 or more.
         */
        public boolean isDiscoveredAllServices(CasioLibUtil.DeviceType aDeviceType) {
            int sizeOfDevice = (aDeviceType == null) ? -1 : aDeviceType.getServiceSize();
            Log.d(Log.Tag.BLUETOOTH, "service size connect=" + mServiceSize + ", device=" + sizeOfDevice);
            return (sizeOfDevice <= mServiceSize);
        }

        /**
         * 接続が成功していることとGATTオブジェクトの状態が想定どおりの状態かチェックします.
         */
        private boolean tryToConnection(BluetoothGatt aGatt, boolean aSuccessConnection) {
            // Decides whether a link callback belongs to this client. While CONNECTING or
            // CONNECTED, it is accepted only when it is for the held GATT's device. While
            // DISCONNECTED, only a successful link is adopted, which lets a link opened by the
            // scan connector become this client's connection.
            BluetoothDevice clientDevice = aGatt.getDevice();
            // The lock is held across the checks and the swap, so no other thread can close or
            // replace mBluetoothGatt between them.
            synchronized (mBluetoothGattLock) {
                if ((mConnectionState == ConnectionState.CONNECTING) || (mConnectionState == ConnectionState.CONNECTED)) {
                    if (mBluetoothGatt == null) {
                        Log.w(Log.Tag.BLUETOOTH, "not connect. connectionState is connecting, but bluetoothGatt is null.");
                        return false;
                    }
                    final BluetoothDevice gattDevice = mBluetoothGatt.getDevice();
                    if (!clientDevice.equals(gattDevice)) {
                        Log.w(Log.Tag.BLUETOOTH, "not connect. mismatch device. gattDevice=" + gattDevice);
                        return false;
                    }
                    return true;
                } else {
                    // A failure reported while already disconnected has nothing to clean up, so it
                    // is ignored.
                    if (!aSuccessConnection) {
                        return false;
                    }
                    // A GATT held for another device is closed before the new link is adopted.
                    if ((mBluetoothGatt != null) && !clientDevice.equals(mBluetoothGatt.getDevice())) {
                        closeBluetoothGatt();
                    }
                    // If the scan connector holds no GATT for this device, mBluetoothGatt stays as
                    // it was and is checked below. In that case a null handle rejects the
                    // callback.
                    BluetoothGatt newConnectGatt = mGattClientService.getBluetoothGattFromScanConnector(clientDevice);
                    if (newConnectGatt != null) {
                        // The callback's own instance is kept because later callbacks arrive on
                        // it. The connector's separate instance is closed when permission allows,
                        // so a second client object is not left open.
                        if (newConnectGatt != aGatt) {
                            Log.w(Log.Tag.BLUETOOTH, "close newConnectGatt and use callback Gatt instance.");
                            if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) && (mGattClientService.checkSelfPermission(Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED)) {
                                Log.w(Log.Tag.BLUETOOTH, "Need BLUETOOTH_CONNECT permission.");
                            } else {
                                newConnectGatt.close();
                            }
                        }
                        mBluetoothGatt = BluetoothGattWrapper.newInstance(mGattClientService, aGatt);
                    }
                    if (mBluetoothGatt == null) {
                        Log.w(Log.Tag.BLUETOOTH, "not connect. failed to try new connect.");
                        return false;
                    }
                    final BluetoothDevice gattDevice = mBluetoothGatt.getDevice();
                    if (!clientDevice.equals(gattDevice)) {
                        Log.w(Log.Tag.BLUETOOTH, "not connect. mismatch device. try close gatt. gattDevice=" + gattDevice);
                        closeBluetoothGatt();
                        return false;
                    }
                    // 新しい接続に切り替える.
                    Log.d(Log.Tag.BLUETOOTH, "set to new connect gatt.");
                    // The adopted link always counts as NORMAL, and CONNECTING is reported as a
                    // new connect when the watch is not yet paired.
                    mConnectType = ConnectType.NORMAL;
                    WatchInfo watchInfo = getWatchInfo();
                    setAndNotifyOnConnectionStateChange(ConnectionState.CONNECTING, true, !watchInfo.isPaired());
                    return true;
                }
            }
        }

        /**
         * Handles link up and link down. It first waits for any configuration result being
         * applied, then acts only on callbacks that tryToConnection accepts. Within the 8 s retry
         * window a failure quietly tears down and reconnects; outside it, the failure is reported
         * with the last recorded cause. A successful link goes to connected().
         */
        @Override
        public void onConnectionStateChange(BluetoothGatt aGatt, int aStatus, int aNewState) {
            BluetoothDevice device = aGatt.getDevice();
            Log.d(Log.Tag.BLUETOOTH, "onConnectionStateChange - client device=" + device + ", status=" + aStatus + ", newState=" + aNewState);
            // Blocks at most 2000 ms. If a configuration's onFinish is running, this callback is
            // handled after it; after the timeout it carries on regardless.
            mConnectionStateConditionVariable.block(2000);
            Log.d(Log.Tag.BLUETOOTH, "  onConnectionStateChange opened condition variable.");
            // Success needs both values, for example STATE_CONNECTED with GATT_SUCCESS.
            // STATE_CONNECTED with an error status counts as a failure.
            final boolean successConnection = (aNewState == BluetoothProfile.STATE_CONNECTED && aStatus == BluetoothGatt.GATT_SUCCESS);
            if (tryToConnection(aGatt, successConnection)) {
                if (mConnectionTimeoutForConnected) {
                    // The 10 s link timeout has served its purpose once any accepted callback
                    // arrives for this link.
                    mGattClientService.cancel(getScheduledType("private/connection_timeout"));
                }
                // Example: a request made at elapsed time 100000 ms and a callback at 105000 ms
                // give 5000 < 8000, so a failure is retried. At 109000 ms the window has closed,
                // and the failure is reported.
                final boolean isAllowedConnectionFailed = isAllowedConnectFailed();
                Log.d(Log.Tag.BLUETOOTH, "connection state successConnection=" + successConnection + ", isAllowedConnectionFailed=" + isAllowedConnectionFailed);
                if ((mConnectionState == ConnectionState.CONNECTING) || (mConnectionState == ConnectionState.CONNECTED)) {
                    if (aNewState ==  BluetoothProfile.STATE_CONNECTED) {
                        if (aStatus == BluetoothGatt.GATT_SUCCESS) {
                            connected(aGatt);
                        } else {
                            // Retry: disconnected(false) tears down locally without the notify
                            // flag, then connectInternal runs again without resetting the request
                            // time. The window still closes 8 s after the first request, which
                            // bounds the number of retries.
                            if (isAllowedConnectionFailed) {
                                disconnected(false);
                                connectInternal(mConnectType, false);
                            } else {
                                failToConnect(true, getLastFailureCause());
                            }
                        }
                    } else {
                        // A link loss with an error status outside the window is a failure. A
                        // clean loss, or any loss within the window, goes through disconnected(),
                        // which notifies only outside the window. Within the window a reconnect
                        // follows.
                        if ((aStatus != BluetoothGatt.GATT_SUCCESS) && !isAllowedConnectionFailed) {
                            failToConnect(true, getLastFailureCause());
                        } else {
                            disconnected(!isAllowedConnectionFailed);
                        }
                        if (isAllowedConnectionFailed) {
                            connectInternal(mConnectType, false);
                        }
                    }
                } else {
                    // This is reachable only if the state became DISCONNECTED after
                    // tryToConnection accepted the callback. A link that arrives that late is torn
                    // down.
                    if (aNewState == BluetoothProfile.STATE_CONNECTED) {
                        failToConnect(true);
                    }
                }
            }
        }
        /**
         * @param aIsDeviceConnectedTimeoutTask trueの場合は接続までのタイムアウト、falseの場合はServiceDiscovery完了までのタイムアウト
         */
        private void setConnectionTimeoutTask(boolean aIsDeviceConnectedTimeoutTask) {
            // Both phases use the device-scoped key "private/connection_timeout", so one cancel of
            // that key stops whichever phase is armed. When it fires, the attempt fails with the
            // last recorded cause. The link phase lasts 10000 ms and the discovery phase 20000 ms.
            mConnectionTimeoutForConnected = aIsDeviceConnectedTimeoutTask;
            mGattClientService.schedule(getScheduledType("private/connection_timeout"), new Runnable() {
                @Override
                public void run() {
                    Log.w(Log.Tag.BLUETOOTH, "connection timeout.");
                    failToConnect(true, getLastFailureCause());
                }
            }, aIsDeviceConnectedTimeoutTask ? CONNECTION_TIMEOUT_FOR_CONNECTED : CONNECTION_TIMEOUT_FOR_SERVICE_DISCOVERED);
        }

        /**
         * Runs on every successful link. It resets per-link state, records the connection for
         * analytics and the boot-tracking lists, then submits the bond-wait task. That task ends
         * by calling discoverServices(), which leads to onServicesDiscovered.
         */
        private void connected(final BluetoothGatt aGatt) {
            // 新接続時は既存データをクリアする.
            mRemoteValueCache.clear();

            // 常時接続のパートタイムリンクの場合は前回接続時の値を引き継ぐ.
            if (getDeviceType().isPartTimeLinkAndAlwaysConnect()) {
                // WatchInfo holds the cache that updateRemoteValueCacheToConnectingWatchInfo saved
                // from an earlier link.
                mRemoteValueCache.replaceData(getWatchInfo().getRemoteValueCache().getData());
            }

            // No discovery result yet on this link; disconnected() skips the refresh check while
            // the value is -1.
            mServiceSize = -1;
            mGattClientService.getAnalyticsServer().onConnected(mDevice);
            addConnectedAfterBootDevice();
            mGattClientService.removeNotConnectedAfterBootCompletedDevice(mDevice);
            // A bond-wait task from an earlier link may still be running. It is only logged;
            // because the executor has one thread, the new task starts after it returns.
            if ((mWaitBondingFuture != null) && !mWaitBondingFuture.isDone()) {
                Log.d(Log.Tag.BLUETOOTH, "before fueture is running");
            }

            // ボンディングを待ってからServiceを検索する
            final CasioLibUtil.DeviceType deviceType = getDeviceType();
            final boolean usePairing = CasioLibUtil.isPairingOnConnect(mGattClientService, deviceType);
            // Cleared before submitting. If the task starts before submit() returns, it sees null
            // and keeps trying on later passes until it captures its own Future.
            mWaitBondingFuture = null;

            mWaitBondingFuture = mWaitBondingExecutor.submit(new Runnable() {

                // This task's own handle, captured from the shared field, so that isEnable() sees
                // cancellation of this task.
                private Future<?> mFuture = null;
                // Counts polls: on the third poll (index 2, about 600 ms in at 300 ms per poll)
                // the overlay is shown, and later polls extend its close time.
                private int mWaitCount = 0;
                // Counts polls that saw BOND_NONE. After 10 of them, about 3 s, the wait ends even
                // though the device is unbonded. BONDING polls do not count.
                private int mBondNoneCount = 0;

                @Override
                public void run() {
                    mConnectBondState = -1;
                    // The loop continues only while the framework reports the device connected,
                    // the state is still CONNECTING, and this task has not been cancelled. A
                    // disconnect therefore ends it within one 300 ms sleep.
                    while (isEnable()) {
                        if (mFuture == null) {
                            mFuture = mWaitBondingFuture;
                        }
                        int bondState;
                        if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
                                && (mGattClientService.checkSelfPermission(Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED)) {
                            Log.w(Log.Tag.BLUETOOTH, "Need BLUETOOTH_CONNECT permission.");
                            // Without permission the bond state reads as BOND_NONE. With pairing
                            // required, the loop then waits ten polls and handles the device as
                            // unbonded.
                            bondState = BluetoothDevice.BOND_NONE;
                        } else {
                            bondState = mDevice.getBondState();
                        }
                        Log.d(Log.Tag.BLUETOOTH, "device bond state = " + bondState);

                        // The first observed state is kept for BleConfiguration's useBonding flag,
                        // even though bonding may complete later in this loop.
                        if (mConnectBondState == -1) {
                            mConnectBondState = bondState;
                        }
                        // Waits while pairing is required and no bond exists. A device stuck in
                        // BONDING keeps the loop going for as long as isEnable() holds, because
                        // only BOND_NONE polls count toward the limit of 10.
                        if (usePairing && (bondState != BluetoothDevice.BOND_BONDED) && (mBondNoneCount < WAIT_BOND_NONE_COUNT)) {
                            Log.d(Log.Tag.BLUETOOTH, "wait for bonding...");
                            if (mWaitCount == OVERLAY_WAITE_COUNT) {
                                mGattClientService.showOverlay();
                            } else if (mWaitCount > OVERLAY_WAITE_COUNT) {
                                mGattClientService.updateOverlayCloseTime();
                            }
                            mWaitCount++;
                            if (bondState == BluetoothDevice.BOND_NONE) {
                                mBondNoneCount++;
                            }
                            SystemClock.sleep(WAIT_BONDING_INTERVAl);
                            continue;
                        }
                        // Pairing is required but the device is still unbonded after the wait.
                        // Unless one of the branches below fails the attempt or bonds and loops,
                        // discovery proceeds unbonded.
                        if (usePairing && (bondState == BluetoothDevice.BOND_NONE)) {
                            // When the platform does not allow calling createBond, the attempt
                            // fails unless the device type supports app control. With app control,
                            // discovery continues unbonded.
                            if (!CasioLibUtil.isEnableCallCreateBondApi()) {
                                if ((deviceType == null) || !deviceType.isEnableAppControl()) {
                                    // API呼び出しが許可されず、アプリ制御も使えない場合は失敗
                                    failToConnect(true);
                                    break;
                                }
                            } else if ((mConnectType == ConnectType.NORMAL) && CasioLibUtil.isCallPairingOnConnect(mGattClientService)) {
                                mBondNoneCount = 0;
                                mGattClientService.closeOverlay();
                                Log.d(Log.Tag.BLUETOOTH, "waiting before create bond...");
                                long waitTimeForPairing = CasioLibUtil.getWaitTimeForPairing(mGattClientService);
                                waitTimeForPairing -= 3000; // 3秒短くする
                                if (waitTimeForPairing > 0) {
                                    SystemClock.sleep(waitTimeForPairing);
                                }
                                // The sleep can outlast the link, so the state is checked again
                                // before bonding starts.
                                if (!isEnable()) {
                                    break;
                                }
                                if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
                                        && (mGattClientService.checkSelfPermission(Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED)) {
                                    Log.w(Log.Tag.BLUETOOTH,
                                            "Need BLUETOOTH_CONNECT permission.");
                                } else {
                                    Log.d(Log.Tag.BLUETOOTH, "create bond from API");
                                    mDevice.createBond();
                                }
                                continue;
                            }
                        }
                        // Reached when bonded, when pairing is not used, or when proceeding
                        // unbonded. Discovery is requested once and the loop ends.
                        mIsServiceDiscovering = true;
                        boolean discoverResult;
                        if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
                                && (mGattClientService.checkSelfPermission(Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED)) {
                            Log.w(Log.Tag.BLUETOOTH, "Need BLUETOOTH_CONNECT permission.");
                            // Without permission, discovery is not requested.
                            // mIsServiceDiscovering stays true until disconnected() clears it.
                            discoverResult = false;
                        } else {
                            discoverResult = aGatt.discoverServices();
                        }
                        Log.d(Log.Tag.BLUETOOTH, "called discoverServices() ret=" + discoverResult);
                        break;
                    }
                    // Runs on every exit from the loop, including cancellation, failure and the
                    // permission path.
                    mGattClientService.closeOverlay();
                }
                // Checked before each poll and after the pairing sleep. Any false result stops the
                // task without calling discoverServices().
                private boolean isEnable() {
                    if (!isConnectedOnFW() || (mConnectionState != ConnectionState.CONNECTING)) {
                        return false;
                    }
                    if ((mFuture != null) && mFuture.isCancelled()) {
                        return false;
                    }
                    return true;
                }
            });
        }

        /**
         * Variant without a known cause; it reports UNKNWON.
         */
        private void failToConnect(boolean aNotify) {
            failToConnect(aNotify, FailureCause.UNKNWON);
        }

        /**
         * Ends a failed attempt. It first forgets the retry window, so later callbacks are not
         * retried. For NOT_FOUND_SERVICE it tears down locally without calling GATT disconnect;
         * every other cause calls disconnect on the GATT first. The GATT is closed in both cases.
         */
        private void failToConnect(boolean aNotify, FailureCause aFailureCause) {
            Log.d(Log.Tag.BLUETOOTH, "failToConnect FailureCause=" + aFailureCause);
            resetAllowedConnectFailed();
            if (aFailureCause == FailureCause.NOT_FOUND_SERVICE) {
                disconnected(aNotify);
            } else {
                disconnectInternal(aNotify);
            }
            closeBluetoothGatt();
        }

        /**
         * Common teardown for every disconnect path; the argument becomes the notify flag of the
         * DISCONNECTED state change. The order matters: the refresh needs the GATT before
         * closeBluetoothGatt drops it, and the state change, which also empties the token queue,
         * comes before timers, services and servers are released.
         */
        public void disconnected(boolean isRetryConnecting) {
            mGattClientService.restartScanIfNeeded();
            mIsServiceDiscovering = false;
            CasioLibUtil.DeviceType deviceType = getDeviceType();
            // After a discovery that found fewer services than the device type expects, the GATT
            // is refreshed, when the platform setting asks for it, to clear the service cache
            // before the handle is closed.
            if (mServiceSize != -1) {
                if (!isDiscoveredAllServices(deviceType) && CasioLibUtil.isCallRefreshOnDisconnect(mGattClientService)) {
                    synchronized (mBluetoothGattLock) {
                        if (mBluetoothGatt != null) {
                            mBluetoothGatt.refresh();
                        }
                    }
                }
                mServiceSize = -1;
            }
            closeBluetoothGatt();
            // Only device types flagged for it have the notification manager server reset on
            // disconnect. The server exists only for types that use it.
            if ((deviceType != null) && deviceType.isClearCurrentWatchNotificationList()) {
                NotificationManagerServer notificationManagerserver = getNotificationManagerServer();
                if (notificationManagerserver != null) {
                    notificationManagerserver.onDisconnected();
                }
            }
            setAndNotifyOnConnectionStateChange(ConnectionState.DISCONNECTED, isRetryConnecting, false);
            // cancel(true) interrupts a bond-wait task that is sleeping. Its isEnable() also sees
            // the cancellation and the state change.
            if (mWaitBondingFuture != null) {
                mWaitBondingFuture.cancel(true);
            }
            cancelReadRemoteRssi();
            cancelReadTxPower();
            mGattClientService.cancel(getScheduledType("private/terminate_timeout"));
            // A configuration cut off by the disconnect is cancelled and forgotten, so the next
            // discovery can start a fresh one.
            synchronized (mCurrentConfigurationLock) {
                if (mCurrentConfiguration != null) {
                    // 設定中に切断された場合はキャンセルする
                    mCurrentConfiguration.cancel();
                    mCurrentConfiguration = null;
                }
            }
            mRemoteGattServicesMap.clear();
            // Servers are closed on the service handler after any work already queued there. Until
            // then, the server getters still return them.
            mGattClientService.getServiceHandler().post(new Runnable() {
                @Override
                public void run() {
                    closeCasioLibServers();
                }
            });

            // The flag is read and cleared before the reset is requested, so one request causes at
            // most one reset.
            final boolean isResetBluetoothOnDisconnect = mIsResetBluetoothOnDisconnect;
            mIsResetBluetoothOnDisconnect = false;
            // Find Me UI is hidden for part-time link types and when the device type is unknown.
            if ((deviceType == null) || deviceType.isPartTimeLink()) {
                CasioLib.getInstance().hideFindMe();
            }
            if (isResetBluetoothOnDisconnect) {
                mGattClientService.requestResetBluetooth();
            }
        }

        /**
         * Counts the discovered services. Zero services while the link is still up leads to a
         * refresh and a second discovery. Otherwise it logs the service table, builds services and
         * servers, and starts one BleConfiguration whose onFinish passes to
         * onBleConfigurationFinish.
         */
        @Override
        public void onServicesDiscovered(final BluetoothGatt aGatt, int aStatus) {
            // Only a discovery-phase timeout is cancelled here; a link-phase timeout was cancelled
            // when the link callback arrived.
            if (!mConnectionTimeoutForConnected) {
                mGattClientService.cancel(getScheduledType("private/connection_timeout"));
            }

            mServiceSize = aGatt.getServices().size();
            Log.d(Log.Tag.BLUETOOTH, "onServicesDiscovered() service size=" + mServiceSize);
            mIsServiceDiscovering = false;

            // Count zero while the framework still reports a link: refresh, then discover again.
            // The next onServicesDiscovered repeats the check.
            if ((mServiceSize == 0) && isConnectedOnFW()) {
                synchronized (mBluetoothGattLock) {
                    // サービスが0件の場合はキャッシュをクリアして再検索する.
                    mBluetoothGatt.refresh();
                    mBluetoothGatt.discoverServices();
                }
            } else {
                for (BluetoothGattService gattService : aGatt.getServices()) {
                    Log.d(Log.Tag.BLUETOOTH, "onDiscovered service=" + gattService.getUuid().toString());
                    for (BluetoothGattCharacteristic gattCharacteristic : gattService.getCharacteristics()) {
                        Log.d(Log.Tag.BLUETOOTH, "   characteristic=" + gattCharacteristic.getUuid().toString()
                                + ", prop=" + gattCharacteristic.getProperties() + ", perm=" + gattCharacteristic.getPermissions());
                    }
                }
                // Reset on every discovery, so isNeedWaitForConnection can ask for a wait again on
                // this link.
                mIsSetWaitForConnectionResult = false;
                synchronized (mCurrentConfigurationLock) {
                    if (mCurrentConfiguration == null) {
                        readyRemoteGattServices();
                        final boolean isNewConnect = !getWatchInfo().isPaired();
                        // For example, a first bond poll that saw BOND_BONDING gives true. BONDED
                        // gives false, and so does -1 when the loop never ran.
                        final boolean useBonding = (mConnectBondState != -1) && (mConnectBondState != BluetoothDevice.BOND_BONDED);
                        mCurrentConfiguration = new BleConfiguration(mGattClientService, isNewConnect, useBonding, isWaitFirstWriteDevice(),
                                mConnectType, ConnectWatchClient.this, new BleConfiguration.IOnBleConfigurationListener() {
                                    @Override
                                    public void onFinish(boolean aSuccessConfiguration, FailureCause aFailureCause, int aWfsBlefKindsOfConnection, String aDEXData) {
                                        // Closing first makes a concurrent onConnectionStateChange
                                        // block until the result has been applied, so a link drop
                                        // cannot interleave with the move to CONNECTED.
                                        mConnectionStateConditionVariable.close();
                                        // Cleared before the result is applied, so a later
                                        // discovery can start a new configuration.
                                        synchronized (mCurrentConfigurationLock) {
                                            mCurrentConfiguration = null;
                                        }
                                        onBleConfigurationFinish(aSuccessConfiguration, aFailureCause, aWfsBlefKindsOfConnection, aDEXData, mDevice, isNewConnect);
                                        mConnectionStateConditionVariable.open();
                                    }
                                });
                        mCurrentConfiguration.runAsync();
                    } else {
                        // A second discovery while a configuration runs is ignored; the running
                        // configuration continues.
                        Log.w(Log.Tag.BLUETOOTH, "before configuration is running. cancel this configuration.");
                    }
                }
            }
        }
        /**
         * Within the retry window, a configuration failure reconnects unless the cause is
         * MISMATCH_AI or MISMATCH_KINDS_OF_CONNECTION, or a firmware-update disconnect or scan is
         * pending. Every other case closes the window and fails with the cause. The cause is
         * recorded first so a later timeout reports it too.
         */
        private void configurationFailed(FailureCause aFailureCause, boolean isAllowedConnectionFailed){
            setLastFailureCause(aFailureCause);
            if (isAllowedConnectionFailed 
                    && (aFailureCause != FailureCause.MISMATCH_AI)
                    && (aFailureCause != FailureCause.MISMATCH_KINDS_OF_CONNECTION)
                    && !mIsDisconnectedForUpdateNordicBleFirm && (mNordicBleFirmScanConnector == null)) {
                disconnected(false);
                connectInternal(mConnectType, false);
            } else {
                resetAllowedConnectFailed();
                failToConnect(true, aFailureCause);
            }
        }

        /**
         * Applies a configuration result. Success also needs the WatchInfo DB insert to have
         * worked. Only a link still in CONNECTING moves to CONNECTED and starts the servers'
         * post-configuration work. The failure cause then selects the follow-up actions, and some
         * of those causes also arrive with a success.
         */
        private void onBleConfigurationFinish(boolean isSuccessConfiguration, FailureCause aFailureCause, int aWfsBlefKindsOfConnection, String aDEXData,
                BluetoothDevice aDevice, boolean isNewConnect) {
            final boolean isAllowedConnectionFailed = isAllowedConnectFailed();
            Log.d(Log.Tag.BLUETOOTH, "configuration state successConfiguration=" + isSuccessConfiguration + ", cause=" + aFailureCause + ", isAllowedConnectionFailed=" + isAllowedConnectionFailed);
            WatchInfo watchInfo = getWatchInfo();
            if (isSuccessConfiguration) {
                // A failed DB insert is treated as a configuration failure with DB_INSERT_ERROR,
                // and goes through the same retry rules.
                if (watchInfo.getIsSuccessDBInsert()) {
                    removeWaitFirstWriteDevice();
                    resetAllowedConnectFailed();
                    mGattClientService.updateWatchInfoConnectedTime(watchInfo, aWfsBlefKindsOfConnection);
                    watchInfo.saveConnectionHistory(aWfsBlefKindsOfConnection);
                    // A link that dropped during configuration has already left CONNECTING, so a
                    // success is only logged.
                    if (mConnectionState == ConnectionState.CONNECTING) {
                        // SUCCESS_FINDME switches the type before the notification, so the servers
                        // and the Tx power polling see FINDME.
                        if (aFailureCause == FailureCause.SUCCESS_FINDME) {
                            mConnectType = ConnectType.FINDME;
                        }
                        setAndNotifyOnConnectionStateChange(0, ConnectionState.CONNECTED, true, aWfsBlefKindsOfConnection, isNewConnect, aDEXData);
                        notifyOnFinishedConfiguration(mConnectType, aWfsBlefKindsOfConnection);

                        // Only for this test device type, a terminate task is scheduled 2000 ms
                        // after the connection. disconnected() cancels it through the same key.
                        if (watchInfo.getDeviceType() == CasioLibUtil.DeviceType.MODID_TEST_5501) {
                            mGattClientService.schedule(getScheduledType("private/terminate_timeout"),
                                    new BleConfigurationHandlers.ModidTest5501TerminateTimeoutTask(ConnectWatchClient.this), 2000);
                        }
                    } else {
                        Log.d(Log.Tag.BLUETOOTH, "configuration is success. bat device is disconnected.");
                    }
                } else {
                    // DB処理に失敗した
                    configurationFailed(FailureCause.DB_INSERT_ERROR, isAllowedConnectionFailed);
                }
            } else {
                // Configurationの途中で失敗した.
                configurationFailed(aFailureCause, isAllowedConnectionFailed);
            }
            // isNewConnect was computed before configuration. A watch that became paired during
            // this connection triggers the air data check, either at once if already disconnected
            // or at the next DISCONNECTED.
            if (isNewConnect && watchInfo.isPaired()) {
                // ペアリング済みの新規接続時.
                setUpdateAirDataOnDisconnect();
            }
            // FORCE_BT_REBOOT resets Bluetooth at once. The on-disconnect variant only sets a flag
            // that disconnected() acts on later. SUCCESS_AND_DISCONNECT ends the link from this
            // side, unless the watch-side disconnect setting and auto connect are both in use;
            // then the link is left to time out.
            if (aFailureCause == FailureCause.FORCE_BT_REBOOT) {
                mGattClientService.requestResetBluetooth();
            } else if ((aFailureCause == FailureCause.FORCE_BT_REBOOT_ON_DISCONNECT)
                     && (getConnectionState() != ConnectionState.DISCONNECTED)) {
                mIsResetBluetoothOnDisconnect = true;
            } else if (aFailureCause == FailureCause.SUCCESS_AND_DISCONNECT) {
                if (CasioLibUtil.isUseSettingForBleForDisconnect() && CasioLibPrefs.isUseAutoConnect(mGattClientService)) {
                    Log.d(Log.Tag.BLUETOOTH, "wait for supervision timeout. this app cannot disconnect.");
                } else {
                    disconnect();
                }
            }
        }

        /**
         * API 33+ notification callback, with the value passed in. Unknown service or
         * characteristic UUIDs are dropped. Known ones update the value cache and are then offered
         * to the services in the map's unspecified iteration order, stopping at the first service
         * that returns true.
         */
        @Override
        public void onCharacteristicChanged(BluetoothGatt aGatt, BluetoothGattCharacteristic aBluetoothGattCharacteristic, byte[] aValue) {
            Log.d(Log.Tag.BLUETOOTH, "onCharacteristicChanged(33) UUID=" + (aBluetoothGattCharacteristic.getUuid()));
            BluetoothGattService bluetoothGattService = aBluetoothGattCharacteristic.getService();
            BleConstants.GattUuid gattUuidService = BleConstants.GattUuid.getGattUuidFromUuid(bluetoothGattService.getUuid());
            if (gattUuidService == null) {
                Log.w(Log.Tag.BLUETOOTH, "unknown service UUID. UUID=" + bluetoothGattService.getUuid());
                return;
            }
            BleConstants.GattUuid gattUuidCharacteristic = BleConstants.GattUuid.getGattUuidFromUuid(aBluetoothGattCharacteristic.getUuid());
            if (gattUuidCharacteristic == null) {
                Log.w(Log.Tag.BLUETOOTH, "unknown characteristic UUID. UUID=" + aBluetoothGattCharacteristic.getUuid());
                return;
            }
            mRemoteValueCache.put(gattUuidService, gattUuidCharacteristic, aValue);
            for (Map.Entry<RemoteGattService, RemoteGattServiceBase> entry : mRemoteGattServicesMap.entrySet()) {
                if (entry.getValue().onCharacteristicChanged(gattUuidService, gattUuidCharacteristic, aValue)) {
                    break;
                }
            }
        }
        /**
         * Pre-33 callback that reads the value from the characteristic object. The version guard
         * keeps a notification from being handled twice on API 33+, where the overload above
         * handles it.
         */
        @Override
        public void onCharacteristicChanged(BluetoothGatt aGatt, BluetoothGattCharacteristic aBluetoothGattCharacteristic) {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
                Log.d(Log.Tag.BLUETOOTH, "onCharacteristicChanged(32) UUID=" + (aBluetoothGattCharacteristic.getUuid()));
                BluetoothGattService bluetoothGattService = aBluetoothGattCharacteristic.getService();
                BleConstants.GattUuid gattUuidService = BleConstants.GattUuid.getGattUuidFromUuid(bluetoothGattService.getUuid());
                if (gattUuidService == null) {
                    Log.w(Log.Tag.BLUETOOTH, "unknown service UUID. UUID=" + bluetoothGattService.getUuid());
                    return;
                }
                BleConstants.GattUuid gattUuidCharacteristic = BleConstants.GattUuid.getGattUuidFromUuid(aBluetoothGattCharacteristic.getUuid());
                if (gattUuidCharacteristic == null) {
                    Log.w(Log.Tag.BLUETOOTH, "unknown characteristic UUID. UUID=" + aBluetoothGattCharacteristic.getUuid());
                    return;
                }
                final byte[] value = aBluetoothGattCharacteristic.getValue();
                mRemoteValueCache.put(gattUuidService, gattUuidCharacteristic, value);
                for (Map.Entry<RemoteGattService, RemoteGattServiceBase> entry : mRemoteGattServicesMap.entrySet()) {
                    if (entry.getValue().onCharacteristicChanged(gattUuidService, gattUuidCharacteristic, value)) {
                        break;
                    }
                }
            }
        }

        /**
         * Write results carry no value, so the value that was written is taken from the wrapper's
         * write cache. It is copied under the lock before the wrapper's onCharacteristicWrite
         * runs, and on a failed write it stays null.
         */
        @Override
        public void onCharacteristicWrite(BluetoothGatt aGatt, BluetoothGattCharacteristic aBluetoothGattCharacteristic, int aStatus) {
            if (aStatus == BluetoothGatt.GATT_SUCCESS) {
                Log.d(Log.Tag.BLUETOOTH, "onCharacteristicWrite() UUID=" + (aBluetoothGattCharacteristic.getUuid()) + ", status=" + aStatus);
            } else {
                Log.w(Log.Tag.BLUETOOTH, "onCharacteristicWrite() UUID=" + (aBluetoothGattCharacteristic.getUuid()) + ", status=" + aStatus);
            }
            BluetoothGattService bluetoothGattService = aBluetoothGattCharacteristic.getService();
            BleConstants.GattUuid gattUuidService = BleConstants.GattUuid.getGattUuidFromUuid(bluetoothGattService.getUuid());
            if (gattUuidService == null) {
                Log.w(Log.Tag.BLUETOOTH, "unknown service UUID. UUID=" + bluetoothGattService.getUuid());
                return;
            }
            BleConstants.GattUuid gattUuidCharacteristic = BleConstants.GattUuid.getGattUuidFromUuid(aBluetoothGattCharacteristic.getUuid());
            if (gattUuidCharacteristic == null) {
                Log.w(Log.Tag.BLUETOOTH, "unknown characteristic UUID. UUID=" + aBluetoothGattCharacteristic.getUuid());
                return;
            }
            byte[] value = null;
            if (aStatus == BluetoothGatt.GATT_SUCCESS) {
                synchronized (mBluetoothGattLock) {
                    if (mBluetoothGatt != null) {
                        // 書き込んだ値をコピーして使う.
                        final byte[] writeValue = mBluetoothGatt.getWriteValueCache().get(gattUuidService, gattUuidCharacteristic);
                        if (writeValue != null) {
                            value = Arrays.copyOf(writeValue, writeValue.length);
                        }
                    }
                }
            }
            // Tells the wrapper the write has completed. This happens even before the UUID checks
            // below could return, and is done for every status.
            synchronized (mBluetoothGattLock) {
                if (mBluetoothGatt != null) {
                    mBluetoothGatt.onCharacteristicWrite(aBluetoothGattCharacteristic);
                }
            }
            if (aStatus == BluetoothGatt.GATT_SUCCESS) {
                mRemoteValueCache.put(gattUuidService, gattUuidCharacteristic, value);
                // Any successful write except the all-features read request cancels
                // ExtendConnectingServer's extension task.
                if ((gattUuidService != BleConstants.GattUuid.CASIO_WATCH_FEATURES_SERVICE) || (gattUuidCharacteristic != BleConstants.GattUuid.CASIO_READ_REQUEST_FOR_ALL_FEATURES)) {
                    ExtendConnectingServer extendConnectingServer = getExtendConnectingServer();
                    if (extendConnectingServer != null) {
                        extendConnectingServer.cancelExtentionTask();
                    }
                }
            }
            for (Map.Entry<RemoteGattService, RemoteGattServiceBase> entry : mRemoteGattServicesMap.entrySet()) {
                if (entry.getValue().onCharacteristicWrite(gattUuidService, gattUuidCharacteristic, aStatus, value)) {
                    break;
                }
            }
            // A success or status 240 counts as a response for the Tx power watchdog: the
            // no-response timer is cancelled, and unless this was the Tx power read itself,
            // polling restarts so the next poll is a full interval away.
            if ((aStatus == BluetoothGatt.GATT_SUCCESS) || (aStatus == 240)) {
                cancelReadTxPowerFailTimer();
                if (!isReadTxPowerResponse(gattUuidService, gattUuidCharacteristic)) {
                    resetReadTxPowerIfNeeded();
                }
            }
        }

        /**
         * API 33+ read callback. The wrapper is told first, before the UUID checks, so even
         * unknown characteristics finish the wrapper's pending read. The cache is updated only on
         * GATT_SUCCESS, but every status is offered to the services.
         */
        @Override
        public void onCharacteristicRead(BluetoothGatt aGatt, BluetoothGattCharacteristic aBluetoothGattCharacteristic, byte[] aValue, int aStatus) {
            Log.d(Log.Tag.BLUETOOTH, "onCharacteristicRead(33) UUID=" + aBluetoothGattCharacteristic.getUuid() + ", status=" + aStatus);
            Log.d(Log.Tag.BLUETOOTH, "  value=" + Arrays.toString(aValue));
            synchronized (mBluetoothGattLock) {
                if (mBluetoothGatt != null) {
                    mBluetoothGatt.onCharacteristicRead(aBluetoothGattCharacteristic);
                }
            }
            BluetoothGattService bluetoothGattService = aBluetoothGattCharacteristic.getService();
            BleConstants.GattUuid gattUuidService = BleConstants.GattUuid.getGattUuidFromUuid(bluetoothGattService.getUuid());
            if (gattUuidService == null) {
                Log.w(Log.Tag.BLUETOOTH, "unknown service UUID. UUID=" + bluetoothGattService.getUuid());
                return;
            }
            BleConstants.GattUuid gattUuidCharacteristic = BleConstants.GattUuid.getGattUuidFromUuid(aBluetoothGattCharacteristic.getUuid());
            if (gattUuidCharacteristic == null) {
                Log.w(Log.Tag.BLUETOOTH, "unknown characteristic UUID. UUID=" + aBluetoothGattCharacteristic.getUuid());
                return;
            }
            if (aStatus == BluetoothGatt.GATT_SUCCESS) {
                mRemoteValueCache.put(gattUuidService, gattUuidCharacteristic, aValue);
            }
            for (Map.Entry<RemoteGattService, RemoteGattServiceBase> entry : mRemoteGattServicesMap.entrySet()) {
                if (entry.getValue().onCharacteristicRead(gattUuidService, gattUuidCharacteristic, aStatus, aValue)) {
                    break;
                }
            }
            // A failed Tx power read disconnects through failReadTxPower; failures of other reads
            // are left to the services.
            final boolean readResponse = (aStatus == BluetoothGatt.GATT_SUCCESS) || (aStatus == 240);
            final boolean isTxPowerResponse = isReadTxPowerResponse(gattUuidService, gattUuidCharacteristic);
            if (readResponse) {
                cancelReadTxPowerFailTimer();
                if (!isTxPowerResponse) {
                    resetReadTxPowerIfNeeded();
                }
            } else {
                if (isTxPowerResponse) {
                    // Tx Powerの読み取りに失敗した
                    failReadTxPower();
                }
            }
        }

        /**
         * Pre-33 read callback, guarded the same way as the notification overload so each read is
         * handled once.
         */
        @Override
        public void onCharacteristicRead(BluetoothGatt aGatt, BluetoothGattCharacteristic aBluetoothGattCharacteristic, int aStatus) {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
                Log.d(Log.Tag.BLUETOOTH, "onCharacteristicRead(32) UUID=" + aBluetoothGattCharacteristic.getUuid() + ", status=" + aStatus);
                Log.d(Log.Tag.BLUETOOTH, "  value=" + Arrays.toString(aBluetoothGattCharacteristic.getValue()));
                synchronized (mBluetoothGattLock) {
                    if (mBluetoothGatt != null) {
                        mBluetoothGatt.onCharacteristicRead(aBluetoothGattCharacteristic);
                    }
                }
                BluetoothGattService bluetoothGattService = aBluetoothGattCharacteristic.getService();
                BleConstants.GattUuid gattUuidService = BleConstants.GattUuid.getGattUuidFromUuid(bluetoothGattService.getUuid());
                if (gattUuidService == null) {
                    Log.w(Log.Tag.BLUETOOTH, "unknown service UUID. UUID=" + bluetoothGattService.getUuid());
                    return;
                }
                BleConstants.GattUuid gattUuidCharacteristic = BleConstants.GattUuid.getGattUuidFromUuid(aBluetoothGattCharacteristic.getUuid());
                if (gattUuidCharacteristic == null) {
                    Log.w(Log.Tag.BLUETOOTH, "unknown characteristic UUID. UUID=" + aBluetoothGattCharacteristic.getUuid());
                    return;
                }
                final byte[] value = aBluetoothGattCharacteristic.getValue();
                if (aStatus == BluetoothGatt.GATT_SUCCESS) {
                    mRemoteValueCache.put(gattUuidService, gattUuidCharacteristic, value);
                }
                for (Map.Entry<RemoteGattService, RemoteGattServiceBase> entry : mRemoteGattServicesMap.entrySet()) {
                    if (entry.getValue().onCharacteristicRead(gattUuidService, gattUuidCharacteristic, aStatus, value)) {
                        break;
                    }
                }
                final boolean readResponse = (aStatus == BluetoothGatt.GATT_SUCCESS) || (aStatus == 240);
                final boolean isTxPowerResponse = isReadTxPowerResponse(gattUuidService, gattUuidCharacteristic);
                if (readResponse) {
                    cancelReadTxPowerFailTimer();
                    if (!isTxPowerResponse) {
                        resetReadTxPowerIfNeeded();
                    }
                } else {
                    if (isTxPowerResponse) {
                        // Tx Powerの読み取りに失敗した
                        failReadTxPower();
                    }
                }
            }
        }

        /**
         * The wrapper is told first. A successful descriptor write cancels the extension task,
         * like a characteristic write, and the result then goes to the services until one claims
         * it.
         */
        @Override
        public void onDescriptorWrite(BluetoothGatt aGatt, BluetoothGattDescriptor aBluetoothGattDescriptor, int aStatus) {
            Log.d(Log.Tag.BLUETOOTH, "onDescriptorWrite() Cha-UUID=" + (aBluetoothGattDescriptor.getCharacteristic().getUuid()) + ", Des-UUID=" + (aBluetoothGattDescriptor.getUuid()) + ", status=" + aStatus);
            synchronized (mBluetoothGattLock) {
                if (mBluetoothGatt != null) {
                    mBluetoothGatt.onDescriptorWrite(aBluetoothGattDescriptor);
                }
            }
            BluetoothGattCharacteristic bluetoothGattCharacteristic = aBluetoothGattDescriptor.getCharacteristic();
            BluetoothGattService bluetoothGattService = bluetoothGattCharacteristic.getService();
            BleConstants.GattUuid gattUuidService = BleConstants.GattUuid.getGattUuidFromUuid(bluetoothGattService.getUuid());
            if (gattUuidService == null) {
                Log.w(Log.Tag.BLUETOOTH, "unknown service UUID. UUID=" + bluetoothGattService.getUuid());
                return;
            }
            BleConstants.GattUuid gattUuidCharacteristic = BleConstants.GattUuid.getGattUuidFromUuid(bluetoothGattCharacteristic.getUuid());
            if (gattUuidCharacteristic == null) {
                Log.w(Log.Tag.BLUETOOTH, "unknown characteristic UUID. UUID=" + bluetoothGattCharacteristic.getUuid());
                return;
            }
            BleConstants.GattUuid gattUuidDescriptor = BleConstants.GattUuid.getGattUuidFromUuid(aBluetoothGattDescriptor.getUuid());
            // Descriptors need a known UUID too. An unknown one stops here after the wrapper has
            // already been told.
            if (gattUuidDescriptor == null) {
                Log.w(Log.Tag.BLUETOOTH, "unknown descriptor UUID. UUID=" + aBluetoothGattDescriptor.getUuid());
                return;
            }
            if (aStatus == BluetoothGatt.GATT_SUCCESS) {
                ExtendConnectingServer extendConnectingServer = getExtendConnectingServer();
                if (extendConnectingServer != null) {
                    extendConnectingServer.cancelExtentionTask();
                }
            }
            for (Map.Entry<RemoteGattService, RemoteGattServiceBase> entry : mRemoteGattServicesMap.entrySet()) {
                if (entry.getValue().onDescriptorWrite(gattUuidService, gattUuidCharacteristic, gattUuidDescriptor, aStatus)) {
                    break;
                }
            }
        }

        /**
         * The wrapper is told the read is done. A failed read is recorded as -100, so the history
         * still shifts by one entry each poll, and listeners hear about every poll.
         */
        @Override
        public void onReadRemoteRssi(BluetoothGatt aGatt, int aRssi, int aStatus) {
            Log.d(Log.Tag.BLUETOOTH, "onReadRemoteRssi rssi = " + aRssi + ", status =" + aStatus);
            synchronized (mBluetoothGattLock) {
                if (mBluetoothGatt != null) {
                    mBluetoothGatt.onReadRemoteRssi();
                }
            }
            addRemoteRssi((aStatus == BluetoothGatt.GATT_SUCCESS) ? aRssi : REMOTE_RSSI_MIN);
            notifyOnChangedRemoteRssi();
            // RSSIの受信失敗では切断しない.
        }

        /**
         * Forwards DEX data to the configuration that is running, under its lock.
         */
        public void setDEXData(byte[] aByte) {
            synchronized (mCurrentConfigurationLock) {
                mCurrentConfiguration.setDEXData(aByte);
            }
        }

        /**
         * Bond changes matter only while a configuration is running; otherwise they are ignored
         * here.
         */
        public void bondStateChanged(int aBondState, int aOldBondState) {
            synchronized (mCurrentConfigurationLock) {
                if (mCurrentConfiguration != null) {
                    mCurrentConfiguration.bondStateChanged(aBondState, aOldBondState);
                }
            }
        }
    }

    /**
     * ConnectWatchClientに対する処理の実行順を管理するトークン.<br>
     */
    public final class ConnectionProcessToken {

        /**
         * Type and sub name together identify a token for replacement and lookup. The task is null
         * for the fixed app-setting and buzzer tokens.
         */
        private final ConnectionProcessTokenType mType;
        private final String mSubName;
        private final ConnectionProcessTokenTask mTask;
        /**
         * Set by runTask and never cleared. A token leaves the queue only through releaseToken or
         * when a DISCONNECTED state empties the list.
         */
        private boolean mRunning = false;

        private ConnectionProcessToken(ConnectionProcessTokenType aType, String aSubName, ConnectionProcessTokenTask aTask) {
            mType = aType;
            mSubName = aSubName;
            mTask = aTask;
        }

        /**
         * The holder calls this when its work is done. Until then the running token blocks every
         * other queued token except the app-setting one.
         */
        public void releaseToken() {
            Log.d(Log.Tag.OTHER, "ConnectWatchClient - ConnectionProcessToken releaseToken() task=" + toString());
            onConnectionProcessTokenReleased(ConnectionProcessToken.this);
        }

        /**
         * Marks the token running at once, under the caller's list lock. The task itself runs
         * later on the service handler, outside that lock. A null task only marks the token
         * running.
         */
        private void runTask() {
            Log.d(Log.Tag.OTHER, "ConnectWatchClient - ConnectionProcessToken runTask() post task=" + toString());
            mRunning = true;
            if (mTask != null) {
                mGattClientService.getServiceHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        Log.d(Log.Tag.OTHER, "ConnectWatchClient - ConnectionProcessToken run task=" + ConnectionProcessToken.this);
                        mTask.run(ConnectionProcessToken.this);
                    }
                });
            }
        }

        /**
         * A null sub name matches only a null sub name.
         */
        public boolean isEquals(ConnectionProcessTokenType aType, String aSubName) {
            if ((mType == aType) && ((mSubName == null) ? (aSubName == null) : mSubName.equals(aSubName))) {
                return true;
            }
            return false;
        }

        /**
         * The tag is followed directly by the sub name and then "_token", plus "_R" while running.
         * For example, WatchDataWriter with sub name "X" gives "WatchDataWriterX_token_R", and a
         * foreground-only type gives "BleConfigurationAirDataSequence_Fg_token".
         */
        @Override
        public String toString() {
            StringBuilder builder = new StringBuilder();
            return builder.append((mSubName == null) ? (new StringBuilder().append(mType.mTag).toString()) : (new StringBuilder().append(mType.mTag).append(mSubName).toString())).append("_token").append(mRunning ? "_R" : "").toString();
        }
    }

    /**
     * トークンの種類.
     */
    public static enum ConnectionProcessTokenType {
        /**
         * Second flag: the token may start while the app-setting token is queued, the app is in
         * the foreground and the watch is connected. Third flag: the token never starts in the
         * background, and "_Fg" is added to its tag.
         */
        APP_SETTING("AppSetting", false, false),
        SYNCHRONOUS_BUZZER(SynchronousBuzzerServer.class, false, false),
        CITY_READER_WRITER(CityReaderWriter.class, true, false),
        TIME_ADJUSTMENT_SERVER_FOR_ALWAYS_CONNECT(TimeAdjustmentServerForAlwaysConnect.class, false, false),
        CONVOY_DATA_RECEIVE_SERVER(ConvoyDataReceiveServer.class, false, false),
        BLE_CONFIGURATION_AIR_DATA_SEQUENCE(BleConfigurationAirDataSequence.class, false, false),
        BLE_CONFIGURATION_AIR_DATA_SEQUENCE_ONLY_FOREGROUND(BleConfigurationAirDataSequence.class, false, true),
        WATCH_DATA_WRITER(WatchDataWriter.class, false, false),
        WATCH_DATA_WRITER_FOR_TIDE(WatchDataWriter.class, true, false),
        WATCH_DATA_WRITER_FOR_DEX(WatchDataWriter.class, true, false),
        WATCH_DATA_FOR_LOG_RECEIVER(WatchDataForLogReceiver.class, false, false),
        WATCH_DATA_FOR_QW3475_LOG_RECEIVER(WatchDataForQW3475LogReceiver.class, false, false),
        WATCH_DATA_FOR_QW3515_LOG_RECEIVER(WatchDataForQW3515LogReceiver.class, false, false),
        WATCH_DATA_FOR_QW3515_LIFELOG_RECEIVER(WatchDataForQW3515LifelogReceiver.class, false, false),
        SCHEDULE_TIMER_SERVER(ScheduleTimerServer.class, true, false),
        NOTIFICATION_MANAGER_SERVER(NotificationManagerServer.class, false, false),

        /**
         * These two types use fixed string tags instead of a class's simple name.
         */
        CLIENT_WRITE_CHARACTERISTIC("CLIENT_WRITE_CHARACTERISTIC", true, false),
        CLIENT_WRITE_CCCD("CLIENT_WRITE_CCCD", true, false);

        private final String mTag;
        private final boolean mRunOnAppSetting;
        private final boolean mRunOnOnlyForeground;

        /**
         * The tag is the class's simple name, so types backed by the same class, such as the three
         * WatchDataWriter types, share a tag unless their flags differ.
         */
        private ConnectionProcessTokenType(Class<?> clazz, boolean aRunOnAppSetting, boolean aRunOnOnlyForeground) {
            this(clazz.getSimpleName(), aRunOnAppSetting, aRunOnOnlyForeground);
        }

        private ConnectionProcessTokenType(String aTag, boolean aRunOnAppSetting, boolean aRunOnOnlyForeground) {
            mTag = aRunOnOnlyForeground ? aTag + "_Fg" : aTag;
            mRunOnAppSetting = aRunOnAppSetting;
            mRunOnOnlyForeground = aRunOnOnlyForeground;
        }
    }

    /**
     * Run on the service handler with its token. The implementation must call releaseToken on it
     * to let the queue continue.
     */
    public static abstract class ConnectionProcessTokenTask {
        protected abstract void run(ConnectionProcessToken aToken);
    }

    private final GattClientService mGattClientService;
    /**
     * Latest value per service and characteristic, taken from successful reads, notifications and
     * successful writes. It is cleared on each new link and whenever the GATT is closed.
     */
    private final RemoteValueCache mRemoteValueCache = new RemoteValueCache();

    private BluetoothDevice mDevice;
    /**
     * Guarded by mBluetoothGattLock. It is null after close and until the next connect or
     * adoption. Every callback handler reads it under the lock.
     */
    private BluetoothGattWrapper mBluetoothGatt = null;
    private final Object mBluetoothGattLock = new Object();

    private volatile ConnectionState mConnectionState = ConnectionState.DISCONNECTED;
    /**
     * Null until a connect runnable or an adopted link sets it. A successful configuration can
     * change it to FINDME.
     */
    private volatile ConnectType mConnectType = null;
    /**
     * -1 until a configuration finishes, then set to that configuration's value on the service
     * handler. readyReadTxPower reads it to choose the interval.
     */
    private volatile int mWfsBlefKindsOfConnection = -1;

    /**
     * One-shot flags: the next state change reports them, and setAndNotifyOnConnectionStateChange
     * clears both whatever the new state.
     */
    private volatile boolean mIsDisconnectedForUpdateWatchSoft = false;
    private volatile boolean mIsDisconnectedForUpdateNordicBleFirm = false;
    /**
     * Set when a paired first connection succeeds while connected; consumed at the next effective
     * DISCONNECTED.
     */
    private volatile boolean mUpdateAirDataOnDisconnect = false;

    /**
     * True once setWaitForConnectionResult was called on this link; reset in onServicesDiscovered.
     */
    private volatile boolean mIsSetWaitForConnectionResult = false;

    /**
     * elapsedRealtime of the last connect request that opened the retry window.
     * resetAllowedConnectFailed sets it to 0, which closes the window unless the device booted
     * less than 8 s ago.
     */
    private long mConnectRequestTime;

    private NordicBleFirmScanConnector mNordicBleFirmScanConnector = null;

    /**
     * ConcurrentHashMaps, so callback threads can iterate while the service handler or
     * disconnected() modifies or clears them.
     */
    private final Map<RemoteGattService, RemoteGattServiceBase> mRemoteGattServicesMap = new ConcurrentHashMap<>();
    private final Map<CasioLibServer, ICasioLibServer> mCasioLibServerMap = new ConcurrentHashMap<>();
    /**
     * The ten most recent RSSI readings, newest first. It is filled with -100 whenever polling is
     * cancelled.
     */
    private final int[] mRemoteRssiArray = new int[REMOTE_RSSI_ARRAY_NUM];
    private final Set<IOnRemoteRssiChangedListener> mOnRemoteRssiChangedListeners = Collections.newSetFromMap(new ConcurrentHashMap<IOnRemoteRssiChangedListener, Boolean>());

    private boolean mIsAssociated = false;

    private PendingNotificationType mPendingNotfication = PendingNotificationType.ENABLE;

    /**
     * Ordered queue guarded by mConnectionProcessTokenListLock. New tokens join at the end; the
     * app-setting and buzzer tokens go to the front.
     */
    private final List<ConnectionProcessToken> mConnectionProcessTokenList = new ArrayList<>();
    private final Object mConnectionProcessTokenListLock = new Object();

    /**
     * Fixed instances without tasks. Identity checks on these objects decide the lock and priority
     * rules.
     */
    private final ConnectionProcessToken mConnectionProcessTokenOnAppSetting = new ConnectionProcessToken(ConnectionProcessTokenType.APP_SETTING, null, null);
    private final ConnectionProcessToken mConnectionProcessTokenOnSynchronousBuzzer = new ConnectionProcessToken(ConnectionProcessTokenType.SYNCHRONOUS_BUZZER, null, null);

    /**
     * Link phase and discovery phase timeouts, and the retry window measured from the connect
     * request.
     */
    private static final long CONNECTION_TIMEOUT_FOR_CONNECTED = 10 * 1000; //ms
    private static final long CONNECTION_TIMEOUT_FOR_SERVICE_DISCOVERED = 20 * 1000; //ms
    private static final long CONNECT_FAILED_ALLOWED_TIME = 8 * 1000; //ms

    /**
     * Tx power polling periods and no-response limits. For example, the normal case polls every 60
     * s and disconnects if no response arrives within 50 s of a poll.
     */
    private static final int READ_TX_POWER_INTERVAL_MS = 60 * 1000; //ms
    private static final int READ_TX_POWER_INTERVAL_MS_ON_SHORT = 7 * 1000; //ms
    private static final int READ_TX_POWER_INTERVAL_MS_ON_LONG = 120 * 1000; //ms
    private static final int READ_TX_POWER_INTERVAL_MS_ON_FIND_ME = 550; //ms
    private static final int READ_TX_POWER_FAIL_TIME_MS = 50 * 1000; //ms
    private static final int READ_TX_POWER_FAIL_TIME_MS_ON_SHORT = 30 * 1000; //ms
    private static final int READ_TX_POWER_FAIL_TIME_MS_ON_FIND_ME = 450; //ms

    private static final int READ_REMOTE_RSSI_INTERVAL_MS = 60 * 1000; //ms

    private static final int SELECT_DEVICE_REQUEST_CODE = 42;

    /**
     * At 300 ms per poll, the overlay appears on the third poll, about 600 ms in, and ten
     * BOND_NONE polls end the wait after about 3 s.
     */
    private static final int OVERLAY_WAITE_COUNT = 2;
    private static final int WAIT_BONDING_INTERVAl = 300;//ms 待ち時間
    private static final int WAIT_BOND_NONE_COUNT = 10;

    /**
     * Set when createBondRunnable starts a bond. The BONDING to BONDED transition or the
     * one-minute timeout clears it, whichever comes first, so only one of them acts.
     */
    private boolean mIsCreatingBond = false;

    /**
     * Value for a failed RSSI read and for reset history entries.
     */
    public static final int REMOTE_RSSI_MIN = -100;
    private static final int REMOTE_RSSI_ARRAY_NUM = 10;


    private final CasioLibBluetoothGattCallback mGattCallback = new CasioLibBluetoothGattCallback();

    public BluetoothDevice getDevice() {
        return mDevice;
    }

    /**
     * Looked up from the service by device on every call, so it reflects the latest saved watch
     * data.
     */
    private WatchInfo getWatchInfo() {
        return mGattClientService.getWatchInfo(mDevice);
    }

    public CasioLibUtil.DeviceType getDeviceType() {
        return getWatchInfo().getDeviceType();
    }

    /**
     * 接続ウォッチのCasioLibWatchPrefsを取得する.
     * @return 接続ウォッチのCasioLibWatchPrefs
     */
    public CasioLibWatchPrefs getWatchPrefs() {
        // Preferences are keyed by this device's address.
        return CasioLibWatchPrefs.getInstance(mGattClientService, mDevice.getAddress());
    }

    public BluetoothGattWrapper getBluetoothGatt() {
        synchronized (mBluetoothGattLock) {
            return mBluetoothGatt;
        }
    }

    /**
     * BluetoothGattコールバックを取得する.
     * @return 接続ウォッチのBluetoothGattCallbackクラス
     */
    public BluetoothGattCallback getGattCallback() {
        // The same callback instance serves every link this client opens.
        return mGattCallback;
    }

    /**
     * Builds the scheduler key from the task name and this device; every schedule and cancel here
     * goes through it.
     */
    private String getScheduledType(String aType) {
        return ScheduledTaskService.getType(aType, mDevice);
    }

    public ConnectWatchClient(GattClientService aGattClientService, BluetoothDevice aDevice) {
        mGattClientService = aGattClientService;
        mDevice = aDevice;
    }

    /**
     * Final release of this client: stops RSSI polling, closes the GATT and servers, and shuts
     * down the bond-wait executor.
     */
    public void close() {
        mGattClientService.cancel(getScheduledType("private/read_remote_rssi"));
        closeBluetoothGatt();
        closeCasioLibServers();
        mGattCallback.close();
    }

    /**
     * Closing the GATT also drops the cached values, since they belong to that link.
     */
    private void closeBluetoothGatt() {
        synchronized (mBluetoothGattLock) {
            if (mBluetoothGatt != null) {
                mBluetoothGatt.close();
                mBluetoothGatt = null;
            }
        }
        mRemoteValueCache.clear();
    }

    /**
     * Each server is closed, then the map is emptied, so the getters return null until the next
     * discovery.
     */
    private void closeCasioLibServers() {
        for (Map.Entry<CasioLibServer, ICasioLibServer> entry : mCasioLibServerMap.entrySet()) {
            entry.getValue().close();
        }
        mCasioLibServerMap.clear();
    }

    public void onBluetoothStateEnabled() {
        mGattCallback.onBluetoothStateEnabled();
    }

    public boolean isServiceDiscovering() {
        return mGattCallback.isServiceDiscovering();
    }

    /**
     * Foreground state gates some tokens, so a change can let a waiting token start.
     */
    public void onApplicationForeground() {
        // フォアグランドでしか実行しないTaskもある.
        runNextConnectionProcessToken();
    }

    public void onApplicationBackground() {
        runNextConnectionProcessToken();
    }

    public void requestConnectionProcessToken(ConnectionProcessTokenType aType, ConnectionProcessTokenTask aTask) {
        requestConnectionProcessToken(aType, null, aTask);
    }

    /**
     * Adds a task token. A waiting token with the same type and sub name is replaced in place by
     * the new one, which keeps its queue position. A running one is left alone, and the new token
     * goes to the end. For example, [A running, B waiting] plus a new B gives [A running, B new].
     * The queue is then advanced.
     */
    public void requestConnectionProcessToken(ConnectionProcessTokenType aType, String aSubName, ConnectionProcessTokenTask aTask) {
        synchronized (mConnectionProcessTokenListLock) {
            Log.d(Log.Tag.OTHER, "ConnectWatchClient requestConnectionProcessToken() aType=" + aType + ", tokenList=" + mConnectionProcessTokenList);
            ConnectionProcessToken sameToken = null;
            for (ConnectionProcessToken token : mConnectionProcessTokenList) {
                if (!token.isEquals(aType, aSubName)) {
                    continue;
                }
                if (!token.mRunning) {
                    // 実行中でない同じ種類のトークンは新しいタスクで置き換える.
                    sameToken = token;
                    break;
                }
            }
            ConnectionProcessToken newToken = new ConnectionProcessToken(aType, aSubName, aTask);
            if (sameToken == null) {
                mConnectionProcessTokenList.add(newToken);
            } else {
                int index = mConnectionProcessTokenList.indexOf(sameToken);
                mConnectionProcessTokenList.remove(sameToken);
                mConnectionProcessTokenList.add(index, newToken);
            }
            runNextConnectionProcessToken();
        }
    }

    /**
     * Puts the app-setting token at the head and marks it running, only if it is not already
     * queued. Repeated calls return the same token. While it is queued, with the app in the
     * foreground and the watch connected, only token types allowed during app setting start.
     */
    public ConnectionProcessToken getConnectionProcessTokenFromAppSetting() {
        synchronized (mConnectionProcessTokenListLock) {
            Log.d(Log.Tag.OTHER, "ConnectWatchClient getConnectionProcessTokenFromAppSetting() tokenList=" + mConnectionProcessTokenList);
            if (!mConnectionProcessTokenList.contains(mConnectionProcessTokenOnAppSetting)) {
                mConnectionProcessTokenList.add(0, mConnectionProcessTokenOnAppSetting);
                mConnectionProcessTokenOnAppSetting.runTask();
            }
            return mConnectionProcessTokenOnAppSetting;
        }
    }

    /**
     * @return 優先する処理が実行中の場合はnull, それ以外はSynchronousBuzzerServer処理用の ConnectionProcessToken を返す.
     */
    public ConnectionProcessToken getConnectionProcessTokenForSynchronousBuzzerIfEnable() {
        // Scans from the head. If the buzzer token is already queued before any blocker, it is
        // returned. A running token of one of the listed types before it gives null. Otherwise the
        // buzzer token goes to the head and is marked running, which blocks new tokens from
        // starting until it is released.
        synchronized (mConnectionProcessTokenListLock) {
            Log.d(Log.Tag.OTHER, "ConnectWatchClient getConnectionProcessTokenForSynchronousBuzzerIfEnable() tokenList=" + mConnectionProcessTokenList);
            for (ConnectionProcessToken token : mConnectionProcessTokenList) {
                if (token == mConnectionProcessTokenOnSynchronousBuzzer) {
                    return mConnectionProcessTokenOnSynchronousBuzzer;
                }
                // 以下の処理を優先とするので他のタスクが実行中だった場合はSynchronousBuzzerServerの処理ができない
                if (token.mRunning && ((token.mType == ConnectionProcessTokenType.CITY_READER_WRITER) || (token.mType == ConnectionProcessTokenType.TIME_ADJUSTMENT_SERVER_FOR_ALWAYS_CONNECT)
                        || (token.mType == ConnectionProcessTokenType.CONVOY_DATA_RECEIVE_SERVER) || (token.mType == ConnectionProcessTokenType.WATCH_DATA_WRITER)
                        || (token.mType == ConnectionProcessTokenType.WATCH_DATA_WRITER_FOR_TIDE) || (token.mType == ConnectionProcessTokenType.WATCH_DATA_FOR_LOG_RECEIVER)
                        || (token.mType == ConnectionProcessTokenType.WATCH_DATA_FOR_QW3475_LOG_RECEIVER) || (token.mType == ConnectionProcessTokenType.WATCH_DATA_FOR_QW3515_LIFELOG_RECEIVER))) {
                    return null;
                }
            }
            mConnectionProcessTokenList.add(0, mConnectionProcessTokenOnSynchronousBuzzer);
            mConnectionProcessTokenOnSynchronousBuzzer.runTask();
            return mConnectionProcessTokenOnSynchronousBuzzer;
        }
    }

    public boolean isGetConnectionProcessTokenFromAppSetting() {
        synchronized (mConnectionProcessTokenListLock) {
            // True only while connected and while the app-setting token is queued.
            return ((getConnectionState() == ConnectionState.CONNECTED) && mConnectionProcessTokenList.contains(mConnectionProcessTokenOnAppSetting));
        }
    }

    private void onConnectionProcessTokenReleased(ConnectionProcessToken aToken) {
        synchronized (mConnectionProcessTokenListLock) {
            // Releasing a token that is no longer queued, for example after a disconnect emptied
            // the list, does nothing. Otherwise the next token is started later through the
            // handler, not from the releaser's call stack.
            if (mConnectionProcessTokenList.remove(aToken)) {
                // ハンドラ経由で次のトークンを実行する
                mGattClientService.getServiceHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        runNextConnectionProcessToken();
                    }
                });
            }
        }
    }

    private void clearAllConnectionProcessToken() {
        synchronized (mConnectionProcessTokenListLock) {
            mConnectionProcessTokenList.clear();
        }
    }

    /**
     * Starts at most one token. Nothing starts while any token other than the app-setting token is
     * running. Otherwise the first eligible waiting token starts. With the app in the foreground,
     * the watch connected and the app-setting token queued, only tokens flagged for app setting
     * are eligible; in every other case only foreground-only tokens are skipped, and only in the
     * background.
     */
    private void runNextConnectionProcessToken() {
        synchronized (mConnectionProcessTokenListLock) {
            final boolean isApplicationInForeground = CasioLib.getInstance().getActivityLifecycleCallbacks().isApplicationInForeground();
            final boolean isConnected = (getConnectionState() == ConnectionState.CONNECTED);
            final boolean lockOnAppSetting = mConnectionProcessTokenList.contains(mConnectionProcessTokenOnAppSetting);
            boolean containRunning = false;
            for (ConnectionProcessToken token : mConnectionProcessTokenList) {
                if ((token != mConnectionProcessTokenOnAppSetting) && token.mRunning) {
                    containRunning = true;
                    break;
                }
            }
            Log.d(Log.Tag.OTHER, "ConnectWatchClient runNextConnectionProcessToken() isApplicationInForeground=" + isApplicationInForeground + ", isConnected=" + isConnected + ", lockOnAppSetting=" + lockOnAppSetting + ", containRunning=" + containRunning + ", tokenList=" + mConnectionProcessTokenList);
            if (containRunning) {
                // 実行中のトークンがある場合は何もしない
                return;
            }
            for (ConnectionProcessToken token : mConnectionProcessTokenList) {
                if (token == mConnectionProcessTokenOnAppSetting) {
                    continue;
                }
                // For example, with the app-setting token queued in the foreground while
                // connected, [AppSetting, WATCH_DATA_WRITER, CITY_READER_WRITER] skips the writer
                // and starts CITY_READER_WRITER.
                if (isApplicationInForeground && isConnected && lockOnAppSetting) {
                    // AppSetting中はAppSetting中に実行可能なTaskのみ許可
                    if (!token.mType.mRunOnAppSetting) {
                        continue;
                    }
                    token.runTask();
                } else {
                    if (!isApplicationInForeground && token.mType.mRunOnOnlyForeground) {
                        continue;
                    }
                    token.runTask();
                }
                return;
            }
        }
    }

    public boolean isContainConnectionProcessToken(ConnectionProcessTokenType aType, String aSubName) {
        synchronized (mConnectionProcessTokenListLock) {
            for (ConnectionProcessToken token : mConnectionProcessTokenList) {
                if (token.isEquals(aType, aSubName))  {
                    return true;
                }
            }
            return false;
        }
    }

    public boolean isFirstConnectionProcessTokenType(ConnectionProcessTokenType aType) {
        return isFirstConnectionProcessTokenType(aType, null);
    }

    /**
     * Looks only at the head of the queue, which may be the app-setting or buzzer token. An empty
     * queue gives false.
     */
    public boolean isFirstConnectionProcessTokenType(ConnectionProcessTokenType aType, String aSubName) {
        synchronized (mConnectionProcessTokenListLock) {
            for (ConnectionProcessToken token : mConnectionProcessTokenList) {
                return token.isEquals(aType, aSubName);
            }
        }
        return false;
    }

    public RemoteValueCache getRemoteValueCache() {
        return mRemoteValueCache;
    }
    /**
     * Saves the current value cache into WatchInfo. connected() restores it on the next link of a
     * part-time link always-connect watch.
     */
    public void updateRemoteValueCacheToConnectingWatchInfo() {
        Log.d(Log.Tag.BLUETOOTH, "updateRemoteValueCacheToConnectingWatchInfo()");
        final WatchInfo watchInfo = getWatchInfo();
        watchInfo.setRemoteValueCache(getRemoteValueCache());
        mGattClientService.updateWatchInfo(watchInfo);
    }

    /**
     * Inside the retry window a DISCONNECTED value reads as CONNECTING. For example, a request at
     * 0 s followed by a failed link at 3 s reads CONNECTING until 8 s, so callers see one attempt
     * across retries.
     */
    public ConnectionState getConnectionState() {
        if ((mConnectionState == ConnectionState.DISCONNECTED) && isAllowedConnectFailed()) {
            return ConnectionState.CONNECTING;
        }
        return  mConnectionState;
    }

    /**
     * Resets the failure cause, then connects with the WatchInfo type, or NORMAL if none is set,
     * which opens the retry window. With the companion setting on, it connects only if the address
     * appears among the app's associations, compared case-insensitively, or if the association
     * flag is set. Otherwise it starts association instead of connecting.
     */
    public void connect() {
        mGattCallback.setLastFailureCause(FailureCause.UNKNWON);
        final ConnectType connectType = getWatchInfo().getConnectType();
        if (CasioLibUtil.isUseCompanion()) {
            CompanionDeviceManager companionDeviceManager =
                    mGattClientService.getSystemService(CompanionDeviceManager.class);
            boolean isAssociate = false;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                for (AssociationInfo associationinfo : companionDeviceManager.getMyAssociations()) {
                    if (mDevice.getAddress().toUpperCase().equals(associationinfo.getDeviceMacAddress().toString().toUpperCase())) {
                        isAssociate = true;
                    }
                }
            } else {
                for (String associate: companionDeviceManager.getAssociations()) {
                    if (mDevice.getAddress().toUpperCase().equals(associate.toUpperCase())) {
                        isAssociate = true;
                    }
                }
            }
            if (isAssociate || getIsAssociated()) {
                connectInternal((connectType == null) ? ConnectType.NORMAL : connectType, true);
            } else {
                associate(mDevice.getAddress());
            }
        } else {
            connectInternal((connectType == null) ? ConnectType.NORMAL : connectType, true);
        }
    }
    public void setDevice(BluetoothDevice aDevice) {
        mDevice = aDevice;
    }

    /**
     * Asks for an association with the one device matching this address, using the current
     * activity. The callbacks only log or launch the chooser; none of them connects. The chooser
     * is launched from onAssociationPending, and below API 33 from onDeviceFound.
     */
    private void associate(String address) {
        CompanionDeviceManager deviceManager = CasioLib.getInstance().getActivityLifecycleCallbacks().getCurrentActivity().getSystemService(CompanionDeviceManager.class);
        ScanFilter scanFilter = new ScanFilter.Builder().setDeviceAddress(address).build();
        BluetoothLeDeviceFilter deviceFilter = new BluetoothLeDeviceFilter.Builder().setScanFilter(scanFilter).build();
        AssociationRequest pairingRequest = new AssociationRequest.Builder().addDeviceFilter(deviceFilter).setSingleDevice(true).build();
        deviceManager.associate(pairingRequest, new CompanionDeviceManager.Callback() {
            @Override
            public void onAssociationCreated(AssociationInfo associationInfo) {
                Log.d(Log.Tag.BLUETOOTH, "[Companion] onAssociationCreated");
                int associationId = associationInfo.getId();
                CharSequence deviceProfile = associationInfo.getDisplayName();
                MacAddress associatedDeviceMacAddress =
                        associationInfo.getDeviceMacAddress();
                String msg = "onAssociationCreated: ID=" + associationId +
                        " / " + deviceProfile + " - " + associatedDeviceMacAddress;
                Log.d(Log.Tag.BLUETOOTH, "[Companion] : " + msg);
            }

            @Override
            public void onAssociationPending(IntentSender chooserLauncher) {
                Log.d(Log.Tag.BLUETOOTH, "[Companion] onAssociationPending");
                try {
                    // The activity receives the chooser result under SELECT_DEVICE_REQUEST_CODE.
                    CasioLib.getInstance().getActivityLifecycleCallbacks().getCurrentActivity().startIntentSenderForResult(chooserLauncher, SELECT_DEVICE_REQUEST_CODE, null, 0, 0, 0);
                } catch (IntentSender.SendIntentException e) {
                    String errorMsg = "error : " + e;
                    Log.d(Log.Tag.BLUETOOTH, "[Companion] " + errorMsg);
                }
            }

            @Override
            public void onDeviceFound(IntentSender chooserLauncher) {
                Log.d(Log.Tag.BLUETOOTH, "[Companion] onDeviceFound");
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
                    try {
                        CasioLib.getInstance().getActivityLifecycleCallbacks().getCurrentActivity().startIntentSenderForResult(
                                chooserLauncher,
                                SELECT_DEVICE_REQUEST_CODE,
                                null,
                                0,
                                0,
                                0);
                    } catch (IntentSender.SendIntentException e) {
                        Log.d(Log.Tag.BLUETOOTH, "[Companion] error : " + e);
                    }
                }
            }

            @Override
            public void onFailure(CharSequence error) {
                Log.d(Log.Tag.BLUETOOTH, "[Companion] onFailure");
            }
        }, null);
    }

    /**
     * Posts the connect work to the scan-connect handler; if there is no handler, nothing happens.
     * For bond-first device types an unbonded device gets a bond request first, and the link
     * follows from bondStateChanged. The runnable reads the connect type from WatchInfo when it
     * runs.
     */
    private void connectInternal(ConnectType aType, boolean aUpdateConnectRequestTime) {
        Log.d(Log.Tag.BLUETOOTH, "connectInternal");
        // Retries pass false, so the 8 s window stays measured from the first request.
        if (aUpdateConnectRequestTime) {
            mConnectRequestTime = SystemClock.elapsedRealtime();
        }
        Handler handler = mGattClientService.getCallScanConnectHandler();
        if (handler != null) {
            Runnable runnable = createConnectInternalRunnable();
            final CasioLibUtil.DeviceType deviceType = getDeviceType();
            if ((deviceType != null) && deviceType.isNeedCreateBond()) {
                if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) && (mGattClientService.checkSelfPermission(Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED)) {
                    Log.w(Log.Tag.BLUETOOTH,"Need BLUETOOTH_CONNECT permission.");
                    // On API 31+ without permission, nothing is posted and the state is left
                    // unchanged.
                    return;
                }
                if (mDevice.getBondState() == BluetoothDevice.BOND_NONE) {
                    handler.post(createBondRunnable());
                } else {
                    handler.post(runnable);
                }
            } else {
                handler.post(runnable);
            }
        }
    }
    /**
     * Without permission on API 31+, the device counts as not bonded.
     */
    public boolean isBonded() {
        if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
                && (mGattClientService.checkSelfPermission(Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED)) {
            return false;
        }
        return (mDevice.getBondState() == BluetoothDevice.BOND_BONDED);
    }
    /**
     * Public bond request. It posts a bond only when the device is BOND_NONE; otherwise it logs
     * only.
     */
    public void createBond() {
        Log.d(Log.Tag.BLUETOOTH, "ConnectWatchClient.createBond()");
        final Handler handler = mGattClientService.getCallScanConnectHandler();
        if (handler != null) {
            if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
                    && (mGattClientService.checkSelfPermission(Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED)) {
                Log.w(Log.Tag.BLUETOOTH,"Need BLUETOOTH_CONNECT permission.");
                return;
            }
            final int bondState = mDevice.getBondState();
            Log.d(Log.Tag.BLUETOOTH, "ConnectWatchClient.createBond() bondState=" + bondStateString(bondState));
            if (bondState == BluetoothDevice.BOND_NONE) {
                handler.post(createBondRunnable());
            }
        } else {
            Log.e(Log.Tag.BLUETOOTH, "ConnectWatchClient.createBond() handler=null");
        }
    }

    /**
     * Unknown values are returned as their number.
     */
    private static String bondStateString(int aBondState) {
        switch (aBondState) {
            case BluetoothDevice.BOND_BONDING:
                return "BOND_BONDING";
            case BluetoothDevice.BOND_BONDED:
                return "BOND_BONDED";
            case BluetoothDevice.BOND_NONE:
                return "BOND_NONE";
        }
        return String.valueOf(aBondState);
    }
    /**
     * Checks BOND_NONE again on the handler thread. Then it reports CONNECTING as a new connect,
     * sets a one-byte zero PIN, starts bonding, and arms a one-minute timeout.
     */
    private Runnable createBondRunnable() {
        return new Runnable() {
            @Override
            public void run() {
                Log.d(Log.Tag.BLUETOOTH, "createBondRunnable() > run()");
                if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
                        && (mGattClientService.checkSelfPermission(Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED)) {
                    Log.w(Log.Tag.BLUETOOTH,"Need BLUETOOTH_CONNECT permission.");
                    return;
                }
                if ((mDevice.getBondState() == BluetoothDevice.BOND_NONE)) {
                    setAndNotifyOnConnectionStateChange(ConnectionState.CONNECTING, true, true);
                    mDevice.setPin(new byte[]{0});
                    mIsCreatingBond = true;
                    mDevice.createBond();
                    Log.d(Log.Tag.BLUETOOTH, "call createBond()");
                    final Handler handler = mGattClientService.getCallScanConnectHandler();
                    handler.postDelayed(createBondTimeoutRunnable(), TimeUnit.MINUTES.toMillis(1));
                }
            }
        };
    }
    /**
     * If bonding has not completed after 60000 ms, the attempt is dropped: the retry window closes
     * and a notified disconnect follows. A finished bond has already cleared the flag, so the
     * timeout then does nothing.
     */
    private Runnable createBondTimeoutRunnable() {
        return () -> {
            Log.w(Log.Tag.BLUETOOTH, "createBond() timeout. mIsCreatingBond=" + mIsCreatingBond);
            if (mIsCreatingBond) {
                mIsCreatingBond = false;
                final Handler handler = mGattClientService.getCallScanConnectHandler();
                resetAllowedConnectFailed();
                disconnectInternal(true);
            }
        };
    }
    /**
     * Opens the link when the adapter is on; otherwise it does nothing. It arms the 10 s link
     * timeout, records the type, and either reconnects the existing GATT or closes it and opens a
     * new one. A successful start can schedule a low-power priority request, and the runnable ends
     * by reporting CONNECTING.
     */
    private Runnable createConnectInternalRunnable() {
        return new Runnable() {
            @Override
            public void run() {
                Log.d(Log.Tag.BLUETOOTH, "createConnectInternalRunnable() > run()");
                ConnectType connectType = getWatchInfo().getConnectType();
                if (connectType == null) {
                    connectType = ConnectType.NORMAL;
                }
                Log.d(Log.Tag.BLUETOOTH, "connect device=" + mDevice + ", connect-type=" + connectType
                        + ", app-version=" + CasioLibUtil.getApplicationVersionName(mGattClientService));

                if (mGattClientService.isBluetoothAdapterEnabled()) {
                    mGattCallback.setConnectionTimeoutTask(true);
                    mConnectType = connectType;
                    WatchInfo watchInfo = getWatchInfo();
                    // アドバタイズ中の場合はアドバタイズ時間を更新する.
                    if (watchInfo.isAdvertising()) {
                        watchInfo.updateAdvertiseTime(connectType);
                    }
                    boolean result = false;
                    final BluetoothGattWrapper bluetoothGatt;
                    synchronized (mBluetoothGattLock) {
                        bluetoothGatt = mBluetoothGatt;
                    }

                    final int bondState;
                    if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
                            && (mGattClientService.checkSelfPermission(Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED)) {
                        Log.w(Log.Tag.BLUETOOTH,"Need BLUETOOTH_CONNECT permission.");
                        bondState = BluetoothDevice.BOND_NONE;
                    } else {
                        bondState = mDevice.getBondState();
                    }

                    final CasioLibUtil.DeviceType deviceType = watchInfo.getDeviceType();
                    final boolean isPartTimeLink = ((deviceType != null) && deviceType.isPartTimeLink());
                    final boolean connectedOnFW = isConnectedOnFW();
                    // A device that is not bonded cannot be waiting for its first write, so that
                    // wait is dropped.
                    if(bondState != BluetoothDevice.BOND_BONDED) {
                        mGattCallback.removeWaitFirstWriteDevice();
                    }
                    // Reconnects the existing GATT only when it exists, the type is not part-time
                    // link, the framework shows no link, and the platform needs the reconnect
                    // call. Every other case opens a fresh connectGatt with autoConnect false.
                    if ((bluetoothGatt != null) && !isPartTimeLink && !connectedOnFW && CasioLibUtil.isNeedCallReconnectApi()) {
                        // パートタイムリンク以外は既存のGATTで再接続する
                        Log.d(Log.Tag.BLUETOOTH, "call reconnect API");
                        result = bluetoothGatt.connect();
                    } else {
                        // closeBluetoothGatt also clears the value cache.
                        closeBluetoothGatt();
                        BluetoothGatt newConnectGatt = null;
                        if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) && (mGattClientService.checkSelfPermission(Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED)) {
                            Log.w(Log.Tag.BLUETOOTH,"Need BLUETOOTH_CONNECT permission.");
                        } else {
                            newConnectGatt = mDevice.connectGatt(mGattClientService, false, mGattCallback);
                            Log.d(Log.Tag.BLUETOOTH, "connectGatt(autoConnect:false) called.");
                        }
                        synchronized (mBluetoothGattLock) {
                            // The result of newInstance is stored even when connectGatt returned
                            // null or was not called because of missing permission.
                            mBluetoothGatt = BluetoothGattWrapper.newInstance(mGattClientService, newConnectGatt);
                        }
                        result = (newConnectGatt != null);
                    }
                    // The low-power request goes out 50 ms after a successful start, when the
                    // utility check allows it for this type, bond state and boot history. It is
                    // skipped if the GATT is gone by then.
                    if (result && (CasioLibUtil.isCallConnectionPriorityOnConnect(mGattClientService, deviceType, bondState, mGattCallback.isConnectedAfterBootDevice()))) {
                        mGattClientService.schedule(getScheduledType("private/connection_update"), new Runnable() {
                            @Override
                            public void run() {
                                synchronized (mBluetoothGattLock) {
                                    if (mBluetoothGatt != null) {
                                        mBluetoothGatt.requestConnectionPriority(BluetoothGatt.CONNECTION_PRIORITY_LOW_POWER);
                                    }
                                }
                            }
                        }, 50L);
                    }
                    if (!result) {
                        Log.w(Log.Tag.BLUETOOTH, "connection failed.");
                    }
                    // An unpaired watch of a bond-first type returns without reporting CONNECTING.
                    // On the path through createBondRunnable, that runnable has already reported
                    // it.
                    if (!watchInfo.isPaired() && (deviceType != null) && deviceType.isNeedCreateBond()) {
                        return;
                    }
                    final boolean isNewConnect = !watchInfo.isPaired();
                    setAndNotifyOnConnectionStateChange(ConnectionState.CONNECTING, true, isNewConnect);
                }
            }
        };
    }

    /**
     * Forwards to any running configuration first. BONDING to BONDED continues with the link for
     * bond-first types, but only after this client's own createBond. BONDING to NONE drops the
     * attempt with a notified disconnect, whoever started the bond.
     */
    public void bondStateChanged(int aBondState, int aOldBondState) {
        Log.d(Log.Tag.BLUETOOTH, "bondStateChanged() " + bondStateString(aOldBondState) + " => " + bondStateString(aBondState) + " mIsCreatingBond=" + mIsCreatingBond);
        mGattCallback.bondStateChanged(aBondState, aOldBondState);
        Handler handler = mGattClientService.getCallScanConnectHandler();
        if ((aOldBondState == BluetoothDevice.BOND_BONDING) && (aBondState == BluetoothDevice.BOND_BONDED)) {
            if (mIsCreatingBond) {
                mIsCreatingBond = false;
                final CasioLibUtil.DeviceType deviceType = getDeviceType();
                if (deviceType == null) {
                    Log.e(Log.Tag.BLUETOOTH, "ConnectWatchClient.bondStateChanged() deviceType=null");
                } else if (deviceType.isNeedCreateBond()) {
                    handler.post(createConnectInternalRunnable());
                } else {
                    deviceType.isPairingInsteadOfLlsAl();
                }
            }
        } else if ((aOldBondState == BluetoothDevice.BOND_BONDING) && (aBondState == BluetoothDevice.BOND_NONE)) {
            resetAllowedConnectFailed();
            disconnectInternal(true);
        }
    }

    /**
     * Does nothing when the effective state is DISCONNECTED. Otherwise it closes the retry window
     * first, so the resulting link callbacks do not reconnect.
     */
    public void disconnect() {
        if (getConnectionState() != ConnectionState.DISCONNECTED) {
            resetAllowedConnectFailed();
            disconnectInternal(true);
        }
    }

    /**
     * Calls disconnect on the GATT, then tears down locally at once without waiting for the
     * link-down callback.
     */
    private void disconnectInternal(boolean isNotify) {
        Log.d(Log.Tag.BLUETOOTH, "disconnect");
        final BluetoothGattWrapper gatt;
        synchronized (mBluetoothGattLock) {
            gatt = mBluetoothGatt;
        }
        if (gatt != null) {
            gatt.disconnect();
        }
        mGattCallback.disconnected(isNotify);
    }

    /**
     * Records a user disconnect for analytics. When the watch-side disconnect route is enabled and
     * the features service exists, it writes the disconnect variant of the setting-for-BLE
     * characteristic, using the cached value or reading it first. A read or write failure falls
     * back to disconnect(). After a successful write the listener is removed and the watch is left
     * to end the link.
     */
    public void disconnectCompatible() {
        // ユーザーによる切断を記録する.
        mGattClientService.getAnalyticsServer().setDisconnectedFromUser(mDevice);
        if (!CasioLibUtil.isUseSettingForBleForDisconnect()) {
            disconnect();
            return;
        }
        final RemoteCasioWatchFeaturesService service = getCasioWatchFeaturesService();
        if (service == null) {
            Log.w(Log.Tag.BLUETOOTH, "disconnectCompatible() service is null.");
            disconnect();
            return;
        }
        // The retry window is closed before the watch drops the link, so the loss is reported
        // instead of retried.
        resetAllowedConnectFailed();
        service.addListener(new RemoteWatchFeatureServiceListenerBase() {
            @Override
            public void onReadSettingForBLE(int aStatus, byte aSettingForBLE[], boolean aCommandCompleted) {
                if (aStatus == BluetoothGatt.GATT_SUCCESS) {
                    service.writeCasioSettingForBLEForDisconnect(aSettingForBLE);
                } else {
                    Log.w(Log.Tag.BLUETOOTH, "disconnectCompatible() failed read Setting for BLE.");
                    service.removeListener(this);
                    disconnect();
                }
            }

            @Override
            public void onWriteSettingForBLE(int aStatus, boolean aCommandCompleted) {
                service.removeListener(this);
                if (aStatus != BluetoothGatt.GATT_SUCCESS) {
                    disconnect();
                }
            }
        });
        // キャッシュがあれば使い、無ければ読み込む
        byte[] cache = getRemoteValueCache().get(GattUuid.CASIO_WATCH_FEATURES_SERVICE, GattUuid.CASIO_SETTING_FOR_BLE);
        if (cache == null) {
            service.readCasioSettingForBLE();
            return;
        }
        service.writeCasioSettingForBLEForDisconnect(cache);
    }

    /**
     * Same flow as disconnectCompatible, without the analytics record, and it writes the reconnect
     * variant of the setting.
     */
    public void disconnectCompatibleForReconnect() {
        if (!CasioLibUtil.isUseSettingForBleForDisconnect()) {
            disconnect();
            return;
        }
        final RemoteCasioWatchFeaturesService service = getCasioWatchFeaturesService();
        if (service == null) {
            Log.w(Log.Tag.BLUETOOTH, "disconnectCompatibleForReconnect() service is null.");
            disconnect();
            return;
        }
        resetAllowedConnectFailed();
        service.addListener(new RemoteWatchFeatureServiceListenerBase() {
            @Override
            public void onReadSettingForBLE(int aStatus, byte aSettingForBLE[], boolean aCommandCompleted) {
                if (aStatus == BluetoothGatt.GATT_SUCCESS) {
                    service.writeCasioSettingForBLEForReconnect(aSettingForBLE);
                } else {
                    Log.w(Log.Tag.BLUETOOTH, "disconnectCompatibleForReconnect() failed read Setting for BLE.");
                    service.removeListener(this);
                    disconnect();
                }
            }

            @Override
            public void onWriteSettingForBLE(int aStatus, boolean aCommandCompleted) {
                service.removeListener(this);
                if (aStatus != BluetoothGatt.GATT_SUCCESS) {
                    disconnect();
                }
            }
        });
        // キャッシュがあれば使い、無ければ読み込む
        byte[] cache = getRemoteValueCache().get(GattUuid.CASIO_WATCH_FEATURES_SERVICE, GattUuid.CASIO_SETTING_FOR_BLE);
        if (cache == null) {
            service.readCasioSettingForBLE();
            return;
        }
        service.writeCasioSettingForBLEForReconnect(cache);
    }

    /**
     * True when the service's framework-level connected list contains this device.
     */
    private boolean isConnectedOnFW() {
        return mGattClientService.getConnectedDeicesOnFW().contains(mDevice);
    }

    /**
     * Calls the hidden removeBond through reflection when the utility check allows it; any
     * exception is logged and ignored.
     */
    private void unpairDevice() {
        if (CasioLibUtil.isEnableCallRemoveBondApi(mGattClientService)) {
            try {
                Method method = BluetoothDevice.class.getMethod("removeBond");
                method.invoke(mDevice);
            } catch (Exception e) {
                Log.w(Log.Tag.BLUETOOTH, "cannot unpair device. device=" + mDevice);
            }
        }
    }

    /**
     * For example, a request at 50000 ms checked at 57999 ms gives 7999 < 8000, which is allowed;
     * at 58000 ms it is not.
     */
    private boolean isAllowedConnectFailed() {
        return ((SystemClock.elapsedRealtime() - mConnectRequestTime) < CONNECT_FAILED_ALLOWED_TIME);
    }

    private void resetAllowedConnectFailed() {
        mConnectRequestTime = 0;
    }

    /**
     * 接続状態を設定し、変化した場合は通知する.<br>
     *
     * @param aConnectionState ConnectionState
     */
    private void setAndNotifyOnConnectionStateChange(ConnectionState aConnectionState, boolean isNotify, boolean isNewConnect) {
        // Short form: error id 0, no kinds value (-1), no DEX data.
        setAndNotifyOnConnectionStateChange(0, aConnectionState, isNotify, -1, isNewConnect, null);
    }

    /**
     * Stores the new state, and on DISCONNECTED empties the token queue. The service hears only
     * real changes, along with the update-disconnect flag and the wait-for-connection request.
     * After the update flags are cleared, a pending air data check runs once the effective state
     * is DISCONNECTED, which excludes the retry window.
     */
    private void setAndNotifyOnConnectionStateChange(int aErrorId, ConnectionState aConnectionState, boolean isNotify, int aWfsBlefKindsOfConnection, boolean isNewConnect, String aDEXData) {
        Log.d(Log.Tag.BLUETOOTH, "ConnectWatchClient.setAndNotifyOnConnectionStateChange() mDevice=" + mDevice + ", mConnectionState=" + mConnectionState + ", aConnectionState=" + aConnectionState + ", aWfsBlefKindsOfConnection=" + aWfsBlefKindsOfConnection + ", aNotify=" + isNotify);
        final boolean changed = (mConnectionState != aConnectionState);
        mConnectionState = aConnectionState;
        if (aConnectionState == ConnectionState.DISCONNECTED) {
            clearAllConnectionProcessToken();
        }
        // Wait-for-connection is evaluated only for CONNECTING.
        final boolean isNeedWaitForConnection = (aConnectionState == ConnectionState.CONNECTING) && isNeedWaitForConnection();
        final boolean isDisconnectedForUpdate = mIsDisconnectedForUpdateWatchSoft || mIsDisconnectedForUpdateNordicBleFirm;
        if (changed) {
            mGattClientService.onConnectionStateChange(mDevice, aErrorId, aConnectionState, isNotify, aWfsBlefKindsOfConnection,
                    isNewConnect, isDisconnectedForUpdate, aDEXData, isNeedWaitForConnection);
        }
        // A disconnect caused by the firmware update starts the scan that finds the device for the
        // update.
        if (mIsDisconnectedForUpdateNordicBleFirm && (aConnectionState == ConnectionState.DISCONNECTED)) {
            startLeScanForUpdateNordicBleFirm();
        }
        mIsDisconnectedForUpdateWatchSoft = false;
        mIsDisconnectedForUpdateNordicBleFirm = false;
        // Uses the effective state, so within the retry window the air data check stays pending.
        if (getConnectionState() == ConnectionState.DISCONNECTED) {
            if (mUpdateAirDataOnDisconnect) {
                Log.d(Log.Tag.BLUETOOTH, "ConnectWatchClient.setAndNotifyOnConnectionStateChange() update air data on disconnect");
                mUpdateAirDataOnDisconnect = false;
                ServerCheckService.startCheckAccess(mGattClientService);
            }
        }
    }

    /**
     * Runs the check now if disconnected; otherwise it defers it to the next effective
     * DISCONNECTED.
     */
    private void setUpdateAirDataOnDisconnect() {
        Log.d(Log.Tag.BLUETOOTH, "ConnectWatchClient.setUpdateAirDataOnDisconnect()");
        if (getConnectionState() == ConnectionState.DISCONNECTED) {
            ServerCheckService.startCheckAccess(mGattClientService);
        } else {
            mUpdateAirDataOnDisconnect = true;
        }
    }

    /**
     * Marks the next state change as caused by a watch software update; the flag is consumed by
     * that change.
     */
    public void setNextDisconnectedIsUpdateWatchSoft() {
        Log.d(Log.Tag.BLUETOOTH, "ConnectWatchClient setNextDisconnectedIsUpdateWatchSoft()");
        mIsDisconnectedForUpdateWatchSoft = true;
    }
    public void setNextDisconnectedIsUpdateNordicBleFirm() {
        Log.d(Log.Tag.BLUETOOTH, "ConnectWatchClient setNextDisconnectedIsUpdateNordicBleFirm()");
        mIsDisconnectedForUpdateNordicBleFirm = true;
    }

    /**
     * Replaces any running scan with one limited to this device. The first result stops the scan,
     * loads the update data and starts DfuAdapter with the device found. DfuAdapter's state
     * changes are reported through this device's current client as update disconnects, and a
     * restart scans again.
     */
    private void startLeScanForUpdateNordicBleFirm() {
        stopLeScanForUpdateNordicBleFirm();
        mNordicBleFirmScanConnector = new NordicBleFirmScanConnector(mGattClientService, new NordicBleFirmScanConnector.INordicScanCallback() {
            @Override
            public void onLeScan(BluetoothDevice device, String name, int rssi, byte[] scanRecord) {
                Log.d(Log.Tag.BLUETOOTH, "ConnectWatchClient - Connect for Update Nordic Ble Firm.");
                stopLeScanForUpdateNordicBleFirm();
                // Null update data aborts after the scan has already stopped, so nothing further
                // happens.
                final byte[] writeData = DfuAdapter.loadData(mGattClientService, mDevice, getDeviceType());
                if (writeData == null) {
                    Log.w(Log.Tag.BLUETOOTH, "ConnectWatchClient - can not connect for Update Nordic Ble Firm, because write data is null.");
                    return;
                }
                final int nordicBleFirmStep = DfuAdapter.getDfuScopeFromNordicBleFirmStep(mGattClientService, mDevice);
                DfuAdapter.getInstance().start(mGattClientService, mDevice, device, name, writeData, nordicBleFirmStep, new DfuAdapter.IDfuListener() {
                    @Override
                    public void onConnectionStateChange(ConnectionState aConnectionState, boolean isRestart) {
                        // Looks up the client for this device from the service at the time of the
                        // callback.
                        final ConnectWatchClient connectWatchClient = mGattClientService.getConnectWatchClient(mDevice);
                        connectWatchClient.mIsDisconnectedForUpdateWatchSoft = true;
                        connectWatchClient.setAndNotifyOnConnectionStateChange(aConnectionState, true, false);
                        if (isRestart) {
                            connectWatchClient.startLeScanForUpdateNordicBleFirm();
                        }
                    }
                });
            }

            @Override
            public void onTimeout() {
                stopLeScanForUpdateNordicBleFirm();
            }
        });
        List<BluetoothDevice> devices = new ArrayList<>();
        devices.add(mDevice);
        mNordicBleFirmScanConnector.setMode(ScanConnectorBase.Mode.SCAN, devices);
    }
    private void stopLeScanForUpdateNordicBleFirm() {
        if (mNordicBleFirmScanConnector != null) {
            mNordicBleFirmScanConnector.setMode(ScanConnectorBase.Mode.STOP, null);
            mNordicBleFirmScanConnector = null;
        }
    }

    /**
     * On the service handler, it first stores the kinds value that readyReadTxPower reads, then
     * informs every server and starts RSSI and Tx power polling.
     */
    private void notifyOnFinishedConfiguration(final ConnectType aConnectType, int aWfsBlefKindsOfConnection) {
        final int wfsBlefKindsOfConnection = aWfsBlefKindsOfConnection;
        mGattClientService.getServiceHandler().post(new Runnable() {
            @Override
            public void run() {
                mWfsBlefKindsOfConnection = wfsBlefKindsOfConnection;
                for (Map.Entry<CasioLibServer, ICasioLibServer> entry : mCasioLibServerMap.entrySet()) {
                    entry.getValue().onFinishedConfiguration(aConnectType, wfsBlefKindsOfConnection);
                }

                initReadRemoteRssi();
                readyReadTxPower();
            }
        });
    }

    public void setWaitForConnectionResult() {
        // Marks the wait as answered and reports CONNECTING again. isNeedWaitForConnection now
        // returns false, so the listeners are told not to wait.
        mIsSetWaitForConnectionResult = true;
        final boolean isNewConnect = !getWatchInfo().isPaired();
        setAndNotifyOnConnectionStateChange(ConnectionState.CONNECTING, true, isNewConnect);
    }
    public boolean isNeedWaitForConnection() {
        // Asks for a wait only when the service enables it and this link has not yet answered.
        Log.d(Log.Tag.BLUETOOTH, "isNeedWaitForConnection isEnabledWaitForConnection=" + mGattClientService.isEnabledWaitForConnection() + ", isSetWaitForConnectionResult=" + mIsSetWaitForConnectionResult);
        return mGattClientService.isEnabledWaitForConnection() && !mIsSetWaitForConnectionResult;
    }

    /**
     * GATTサービスとサーバーを作成する
     */
    private void readyRemoteGattServices() {
        // Runs under the configuration lock during discovery, and does nothing without a GATT. It
        // fills the service map first, then rebuilds the servers, because some servers and the
        // all-features link read the services.
        final BluetoothGattWrapper gatt;
        synchronized (mBluetoothGattLock) {
            gatt = mBluetoothGatt;
        }
        if (gatt == null) {
            return;
        }
        final Handler serviceHandler = mGattClientService.getServiceHandler();
        // When the all-features characteristic exists, every service wrapper except GAP is
        // created, even if the watch lacks that service.
        final boolean isSearchAllFeatures = hasCharacteristic(GattUuid.CASIO_WATCH_FEATURES_SERVICE, GattUuid.CASIO_ALL_FEATURES);
        final boolean isSearchMultipleAllFeatures = hasCharacteristic(GattUuid.CASIO_WATCH_FEATURES_SERVICE, GattUuid.CASIO_MULTIPLE_ALL_FEATURES);

        final CasioLibUtil.DeviceType deviceType = mGattClientService.getWatchInfo(mDevice).getDeviceType();
        if (gatt.getService(GattUuid.GAP_SERVICE.getUuid()) != null) {
            mRemoteGattServicesMap.put(RemoteGattService.GAP_SERVICE, new RemoteGAPService(gatt, deviceType));
        }
        if (isSearchAllFeatures || (gatt.getService(GattUuid.IMMEDIATE_ALERT_SERVICE.getUuid()) != null)) {
            mRemoteGattServicesMap.put(RemoteGattService.IMMEDIATE_ALERT_SERVICE, new RemoteImmediateAlertService(gatt, deviceType));
        }
        if (isSearchAllFeatures || (gatt.getService(GattUuid.LINK_LOSS_SERVICE.getUuid()) != null)) {
            mRemoteGattServicesMap.put(RemoteGattService.LINK_LOSS_SERVICE, new RemoteLinkLossService(gatt, deviceType));
        }
        if (isSearchAllFeatures || (gatt.getService(GattUuid.MORE_ALERT_NOTIFICATION_SERVICE.getUuid()) != null)) {
            mRemoteGattServicesMap.put(RemoteGattService.MORE_ALERT_NOTIFICATION_SERVICE, new RemoteMoreAlertNotificationService(gatt, deviceType));
        }
        if (isSearchAllFeatures || (gatt.getService(GattUuid.TX_POWER_SERVICE.getUuid()) != null)) {
            mRemoteGattServicesMap.put(RemoteGattService.TX_POWER_SERVICE, new RemoteTxPowerService(gatt, deviceType));
        }
        if (isSearchAllFeatures || (gatt.getService(GattUuid.CASIO_WATCH_FEATURES_SERVICE.getUuid()) != null)) {
            final RemoteCasioWatchFeaturesService watchFeaturesService = new RemoteCasioWatchFeaturesService(gatt, deviceType, mGattClientService, serviceHandler);
            mRemoteGattServicesMap.put(RemoteGattService.CASIO_WATCH_FEATURES_SERVICE, watchFeaturesService);
            // ミッションログの受信を通知する
            watchFeaturesService.addListener(new RemoteWatchFeatureServiceListenerBase() {
                @Override
                public void onReadMissionLog(int aStatus, byte[] aLogData) {
                    mGattClientService.notifyMissionLogReceived(mDevice, aLogData);
                }
            });
        }
        if (isSearchAllFeatures || (gatt.getService(GattUuid.CASIO_PHONE_ALERT_STATUS_SERVICE.getUuid()) != null)) {
            mRemoteGattServicesMap.put(RemoteGattService.CASIO_PHONE_ALERT_STATUS_SERVICE, new RemoteCasioPhoneAlertStatusService(gatt, deviceType));
        }
        if (isSearchAllFeatures || (gatt.getService(GattUuid.CASIO_CURRENT_TIME_SERVICE.getUuid()) != null)) {
            mRemoteGattServicesMap.put(RemoteGattService.CASIO_CURRENT_TIME_SERVICE, new RemoteCasioCurrentTimeService(gatt, deviceType, mGattClientService, this));
        }
        if (isSearchAllFeatures || (gatt.getService(GattUuid.CASIO_IMMEDIATE_ALERT_SERVICE.getUuid()) != null)) {
            mRemoteGattServicesMap.put(RemoteGattService.CASIO_IMMEDIATE_ALERT_SERVICE, new RemoteCasioImmediateAlertService(gatt, deviceType));
        }
        if (isSearchAllFeatures || (gatt.getService(GattUuid.CASIO_ALERT_NOTIFICATION_SERVICE.getUuid()) != null)) {
            mRemoteGattServicesMap.put(RemoteGattService.CASIO_ALERT_NOTIFICATION_SERVICE, new RemoteCasioAlertNotificationService(gatt, deviceType));
        }
        if (isSearchAllFeatures || (gatt.getService(GattUuid.CASIO_VIRTUAL_SERVER_SERVICE.getUuid()) != null)) {
            mRemoteGattServicesMap.put(RemoteGattService.CASIO_VIRTUAL_SERVER_SERVICE, new RemoteCasioVirtualServerService(gatt, deviceType));
        }

        // Servers from an earlier discovery are closed before they are rebuilt, so none stay open
        // alongside their replacements.
        closeCasioLibServers();
        mCasioLibServerMap.put(CasioLibServer.BLE_CONFIGURATION_SERVER, new BleConfigurationServer(mGattClientService, this));
        mCasioLibServerMap.put(CasioLibServer.APP_CONTROL_SERVER, new AppControlServer(mGattClientService, this, gatt, serviceHandler));

        final boolean isPartTimeLink = ((deviceType != null) && deviceType.isPartTimeLink());
        // Calendar and plain time adjustment exist only for types that are not part-time link. An
        // unknown type counts as not part-time link.
        if (!(isPartTimeLink)) {
            // パートタイムリンクでない場合
            mCasioLibServerMap.put(CasioLibServer.CALENDAR_SERVER, new CalendarServer(mGattClientService, this, serviceHandler));
            mCasioLibServerMap.put(CasioLibServer.TIME_ADJUSTMENT_SERVER, new TimeAdjustmentServer(mGattClientService, this));
        }
        if ((deviceType != null) && deviceType.isPartTimeLinkAndAlwaysConnect()) {
            mCasioLibServerMap.put(CasioLibServer.TIME_ADJUSTMENT_SERVER_FOR_ALWAYS_CONNECT, new TimeAdjustmentServerForAlwaysConnect(mGattClientService, this));
        }
        // The phone finder factory can decline, in which case there is no phone finder server.
        final PhoneFinderServer finderServer = PhoneFinderServer.create(this, serviceHandler);
        if (finderServer != null) {
            mCasioLibServerMap.put(CasioLibServer.PHONE_FINDER_SERVER, finderServer);
        }
        final boolean isTriggerEmailCheckFromWatch = ((deviceType != null) && deviceType.isTriggerEmailCheckFromWatch());
        mCasioLibServerMap.put(CasioLibServer.MAIL_SERVER, new MailServer(mGattClientService, this, !isPartTimeLink, isTriggerEmailCheckFromWatch, serviceHandler));
        // The convoy server is created for CASIO_EQB_500, or for any type flagged to use the
        // analytics data.
        if ((deviceType == CasioLibUtil.DeviceType.CASIO_EQB_500) || ((deviceType != null) && deviceType.isUseGoogleAnalyticsData())) {
            mCasioLibServerMap.put(CasioLibServer.CONVOY_DATA_RECEIVE_SERVER, new ConvoyDataReceiveServer(mGattClientService, this, deviceType, serviceHandler));
        }
        if ((deviceType != null) && deviceType.enableExtendConnectingServer()) {
            mCasioLibServerMap.put(CasioLibServer.EXTEND_CONNECTING_SERVER, new ExtendConnectingServer(mGattClientService, this, deviceType));
        }
        mCasioLibServerMap.put(CasioLibServer.INHIBIT_SERVICE_DISCOVERY_SERVER, new InhibitServiceDiscoveryServer(mGattClientService, this));
        mCasioLibServerMap.put(CasioLibServer.ANALYTICS_SERVER, mGattClientService.getAnalyticsServer().getCasioLibServer(mDevice));

        // With all features, one shared server is given to every service created above.
        if (isSearchAllFeatures) {
            final RemoteCasioAllFeaturesServer server = new RemoteCasioAllFeaturesServer(this);
            mCasioLibServerMap.put(CasioLibServer.ALL_FEATURES_SERVER, server);
            for (Map.Entry<RemoteGattService, RemoteGattServiceBase> entry : mRemoteGattServicesMap.entrySet()) {
                entry.getValue().setAllFeaturesServer(server);
            }
        }
        if (isSearchMultipleAllFeatures) {
            mCasioLibServerMap.put(CasioLibServer.MULTIPLE_ALL_FEATURES_SERVER, new RemoteCasioMultipleAllFeaturesServer(this));
        }
        mCasioLibServerMap.put(CasioLibServer.LOCATION_AND_HEIGHT_SERVER, new LocationAndHeightServer(mGattClientService, this, mDevice));
        if ((deviceType != null) && deviceType.isUseNotificationManagerServer()) {
            mCasioLibServerMap.put(CasioLibServer.NOTIFICATION_MANAGER_SERVER, new NotificationManagerServer(mGattClientService, this));
        }
        if ((deviceType != null) && deviceType.isUseScheduleTimerServer()) {
            mCasioLibServerMap.put(CasioLibServer.SCHEDULE_TIMER_SERVER, new ScheduleTimerServer(mGattClientService, this));
        }
        mCasioLibServerMap.put(CasioLibServer.RUN_MODE_LOCATION_SERVER, new RunModeLocationServer(mGattClientService, this));
        mCasioLibServerMap.put(CasioLibServer.SYNCHRONOUS_BUZZER_SERVER, new SynchronousBuzzerServer(mGattClientService, this));
    }

    /**
     * 指定したGATTサービスをウォッチが持っているか確認する
     * @param aServiceUuid サービスのUUID
     * @return ウォッチが機能対象のgatt serviceを持っているならtrue
     */
    public boolean hasService(BleConstants.GattUuid aServiceUuid) {
        // False when there is no GATT.
        final BluetoothGattWrapper gatt;
        synchronized (mBluetoothGattLock) {
            gatt = mBluetoothGatt;
        }
        if (gatt == null) {
            return false;
        }
        return gatt.getService(aServiceUuid.getUuid()) != null;
    }

    /**
     * 指定したキャラクタリスティックをウォッチが持っているか確認する
     * @param aServiceUuid サービスのUUID
     * @param aCharacteristicUuid キャラクタリスティックのUUID
     * @return ウォッチが機能対象のcharacteristicを持っているならtrue
     */
    public boolean hasCharacteristic(BleConstants.GattUuid aServiceUuid, BleConstants.GattUuid aCharacteristicUuid) {
        // False when there is no GATT or when the service is missing.
        final BluetoothGattWrapper gatt;
        synchronized (mBluetoothGattLock) {
            gatt = mBluetoothGatt;
        }
        if (gatt == null) {
            return false;
        }
        final BluetoothGattService gattService = gatt.getService(aServiceUuid.getUuid());
        if (gattService == null) {
            return false;
        }
        return gattService.getCharacteristic(aCharacteristicUuid.getUuid()) != null;
    }

    /**
     * Each service getter returns null while there is no GATT, even if the map still holds an
     * entry.
     */
    public RemoteGAPService getGAPService() {
        synchronized (mBluetoothGattLock) {
            if (mBluetoothGatt == null) {
                return null;
            }
        }
        return (RemoteGAPService) mRemoteGattServicesMap.get(RemoteGattService.GAP_SERVICE);
    }

    public RemoteImmediateAlertService getImmediateAlertService() {
        synchronized (mBluetoothGattLock) {
            if (mBluetoothGatt == null) {
                return null;
            }
        }
        return (RemoteImmediateAlertService) mRemoteGattServicesMap.get(RemoteGattService.IMMEDIATE_ALERT_SERVICE);
    }

    public RemoteLinkLossService getLinkLossService() {
        synchronized (mBluetoothGattLock) {
            if (mBluetoothGatt == null) {
                return null;
            }
        }
        return (RemoteLinkLossService) mRemoteGattServicesMap.get(RemoteGattService.LINK_LOSS_SERVICE);
    }

    public RemoteMoreAlertNotificationService getMoreAlertNotificationService() {
        synchronized (mBluetoothGattLock) {
            if (mBluetoothGatt == null) {
                return null;
            }
        }
        return (RemoteMoreAlertNotificationService) mRemoteGattServicesMap.get(RemoteGattService.MORE_ALERT_NOTIFICATION_SERVICE);
    }

    public RemoteTxPowerService getTxPowerService() {
        synchronized (mBluetoothGattLock) {
            if (mBluetoothGatt == null) {
                return null;
            }
        }
        return (RemoteTxPowerService) mRemoteGattServicesMap.get(RemoteGattService.TX_POWER_SERVICE);
    }

    public RemoteCasioWatchFeaturesService getCasioWatchFeaturesService() {
        synchronized (mBluetoothGattLock) {
            if (mBluetoothGatt == null) {
                return null;
            }
        }
        return (RemoteCasioWatchFeaturesService) mRemoteGattServicesMap.get(RemoteGattService.CASIO_WATCH_FEATURES_SERVICE);
    }

    public RemoteCasioPhoneAlertStatusService getCasioPhoneAlertStatusService() {
        synchronized (mBluetoothGattLock) {
            if (mBluetoothGatt == null) {
                return null;
            }
        }
        return (RemoteCasioPhoneAlertStatusService) mRemoteGattServicesMap.get(RemoteGattService.CASIO_PHONE_ALERT_STATUS_SERVICE);
    }

    public RemoteCasioCurrentTimeService getCasioCurrentTimeService() {
        synchronized (mBluetoothGattLock) {
            if (mBluetoothGatt == null) {
                return null;
            }
        }
        return (RemoteCasioCurrentTimeService) mRemoteGattServicesMap.get(RemoteGattService.CASIO_CURRENT_TIME_SERVICE);
    }

    public RemoteCasioImmediateAlertService getCasioImmediateAlertService() {
        synchronized (mBluetoothGattLock) {
            if (mBluetoothGatt == null) {
                return null;
            }
        }
        return (RemoteCasioImmediateAlertService) mRemoteGattServicesMap.get(RemoteGattService.CASIO_IMMEDIATE_ALERT_SERVICE);
    }

    public RemoteCasioAlertNotificationService getCasioAlertNotificationService() {
        synchronized (mBluetoothGattLock) {
            if (mBluetoothGatt == null) {
                return null;
            }
        }
        return (RemoteCasioAlertNotificationService) mRemoteGattServicesMap.get(RemoteGattService.CASIO_ALERT_NOTIFICATION_SERVICE);
    }

    public RemoteCasioVirtualServerService getCasioVirtualServerService() {
        synchronized (mBluetoothGattLock) {
            if (mBluetoothGatt == null) {
                return null;
            }
        }
        return (RemoteCasioVirtualServerService) mRemoteGattServicesMap.get(RemoteGattService.CASIO_VIRTUAL_SERVER_SERVICE);
    }

    /**
     * Server getters do not check the GATT. After a disconnect the entries remain until the
     * servers are closed on the service handler.
     */
    public BleConfigurationServer getBleConfigurationServer() {
        return (BleConfigurationServer) mCasioLibServerMap.get(CasioLibServer.BLE_CONFIGURATION_SERVER);
    }

    public AppControlServer getAppControlServer() {
        return (AppControlServer) mCasioLibServerMap.get(CasioLibServer.APP_CONTROL_SERVER);
    }

    private CalendarServer getCalendarServer() {
        return (CalendarServer) mCasioLibServerMap.get(CasioLibServer.CALENDAR_SERVER);
    }

    public MailServer getMailServer() {
        return (MailServer) mCasioLibServerMap.get(CasioLibServer.MAIL_SERVER);
    }

    public TimeAdjustmentServerForAlwaysConnect getTimeAdjustmentServerForAlwaysConnect() {
        return (TimeAdjustmentServerForAlwaysConnect) mCasioLibServerMap.get(CasioLibServer.TIME_ADJUSTMENT_SERVER_FOR_ALWAYS_CONNECT);
    }

    public ConvoyDataReceiveServer getConvoyDataReceiveServer() {
        return (ConvoyDataReceiveServer) mCasioLibServerMap.get(CasioLibServer.CONVOY_DATA_RECEIVE_SERVER);
    }

    public ExtendConnectingServer getExtendConnectingServer() {
        return (ExtendConnectingServer) mCasioLibServerMap.get(CasioLibServer.EXTEND_CONNECTING_SERVER);
    }

    public InhibitServiceDiscoveryServer getInhibitServiceDiscoveryServer() {
        return (InhibitServiceDiscoveryServer) mCasioLibServerMap.get(CasioLibServer.INHIBIT_SERVICE_DISCOVERY_SERVER);
    }

    public RemoteCasioAllFeaturesServer getCasioAllFeaturesServer() {
        return (RemoteCasioAllFeaturesServer) mCasioLibServerMap.get(CasioLibServer.ALL_FEATURES_SERVER);
    }

    public RemoteCasioMultipleAllFeaturesServer getCasioMultipleAllFeaturesServer() {
        return (RemoteCasioMultipleAllFeaturesServer) mCasioLibServerMap.get(CasioLibServer.MULTIPLE_ALL_FEATURES_SERVER);
    }


    /**
     * マルチ接続が有効かを確認する.<br>
     *
     * @return マルチ接続が有効な場合true
     */
    public boolean isEnableMultiple() {
        // The forced-disable preference wins. Otherwise multiple mode needs the multiple
        // all-features server, which exists only when that characteristic was discovered.
        if (CasioLibPrefs.getForceDisableHTWTMultipleMode(mGattClientService)) {
            return false;
        }
        final RemoteCasioMultipleAllFeaturesServer server = getCasioMultipleAllFeaturesServer();
        return ((server != null) && server.isEnableMultiple());
    }

    public LocationAndHeightServer getLocationAndHeightServer() {
        return (LocationAndHeightServer) mCasioLibServerMap.get(CasioLibServer.LOCATION_AND_HEIGHT_SERVER);
    }

    public NotificationManagerServer getNotificationManagerServer() {
        return (NotificationManagerServer) mCasioLibServerMap.get(CasioLibServer.NOTIFICATION_MANAGER_SERVER);
    }

    public ScheduleTimerServer getScheduleTimerServer() {
        return (ScheduleTimerServer) mCasioLibServerMap.get(CasioLibServer.SCHEDULE_TIMER_SERVER);
    }

    public RunModeLocationServer getRunModeLocationServer() {
        return (RunModeLocationServer) mCasioLibServerMap.get(CasioLibServer.RUN_MODE_LOCATION_SERVER);
    }

    public SynchronousBuzzerServer getSynchronousBuzzerServer() {
        return (SynchronousBuzzerServer) mCasioLibServerMap.get(CasioLibServer.SYNCHRONOUS_BUZZER_SERVER);
    }

    /**
     * A new listener immediately receives the current history, through a call that also notifies
     * every other listener.
     */
    public void addOnRemoteRssiChangedListener(final IOnRemoteRssiChangedListener aIOnRemoteRssiChangedListener) {
        mOnRemoteRssiChangedListeners.add(aIOnRemoteRssiChangedListener);
        // 取得済みのRSSIを通知する.
        notifyOnChangedRemoteRssi();
    }
    public void removeOnRemoteRssiChangedListener(final IOnRemoteRssiChangedListener aIOnRemoteRssiChangedListener) {
        mOnRemoteRssiChangedListeners.remove(aIOnRemoteRssiChangedListener);
    }
    /**
     * Listeners get copies of the array and of the listener set, so they cannot change the history
     * and can add or remove listeners during the loop.
     */
    private void notifyOnChangedRemoteRssi() {
        final int[] array = Arrays.copyOf(mRemoteRssiArray, mRemoteRssiArray.length);
        final List<IOnRemoteRssiChangedListener> listeners = new ArrayList<>(mOnRemoteRssiChangedListeners);
        for (IOnRemoteRssiChangedListener listener : listeners) {
            listener.onChangedRemoteRssi(array);
        }
    }
    /**
     * Resets the history, then polls at once and every 60 s afterwards. FINDME links are not
     * polled.
     */
    private void initReadRemoteRssi() {
        cancelReadRemoteRssi();
        if (mConnectType != ConnectType.FINDME) {
            mGattClientService.schedule(getScheduledType("private/read_remote_rssi"), new ReadRemoteRssiTimerTask(), 0, READ_REMOTE_RSSI_INTERVAL_MS);
        }
    }
    /**
     * Fills the history with -100 and notifies, so listeners see the reset before polling stops.
     */
    private void cancelReadRemoteRssi() {
        Arrays.fill(mRemoteRssiArray, REMOTE_RSSI_MIN);
        notifyOnChangedRemoteRssi();
        mGattClientService.cancel(getScheduledType("private/read_remote_rssi"));
    }
    /**
     * Shifts everything one step: [-50, -60, ...] plus -70 gives [-70, -50, -60, ...], and the
     * oldest reading drops off.
     */
    private void addRemoteRssi(int aRssi) {
        // 固定配列に新しい順で並べる
        for (int i = mRemoteRssiArray.length - 1; i > 0; i--) {
            mRemoteRssiArray[i] = mRemoteRssiArray[i - 1];
        }
        mRemoteRssiArray[0] = aRssi;
    }
    /**
     * The reading used as the watchdog response: the GAP device name in FINDME, otherwise the Tx
     * power level.
     */
    private boolean isReadTxPowerResponse(BleConstants.GattUuid aServiceUuid, BleConstants.GattUuid aCharacteristicUuid) {
        if (mConnectType == ConnectType.FINDME) {
            return ((aServiceUuid == GattUuid.GAP_SERVICE) && (aCharacteristicUuid == GattUuid.DEVICE_NAME));
        } else {
            return ((aServiceUuid == GattUuid.TX_POWER_SERVICE) && (aCharacteristicUuid == GattUuid.TX_POWER_LEVEL));
        }
    }
    public void readyReadTxPower() {
        readyReadTxPower(false);
    }
    public void readyReadTxPowerForLongInterval() {
        readyReadTxPower(true);
    }
    /**
     * Restarts Tx power polling, which serves as a link watchdog. Each poll reads the target and
     * arms a fail timer; any response cancels the timer, and no response in time disconnects.
     * FINDME stops here once all expected services are discovered.
     */
    private void readyReadTxPower(boolean isLongInterval) {
        cancelReadTxPower();
        final ConnectType connectType = mConnectType;
        final int wfsBlefKindsOfConnection = mWfsBlefKindsOfConnection;
        final CasioLibUtil.DeviceType deviceType = getDeviceType();
        if ((connectType == ConnectType.FINDME) && mGattCallback.isDiscoveredAllServices(deviceType)) {
            return;
        }
        final GattUuid serviceUuid;
        final GattUuid characteristicUuid;
        long intervalMs;
        long failTimeMs;
        if (connectType == ConnectType.FINDME) {
            serviceUuid = GattUuid.GAP_SERVICE;
            characteristicUuid = GattUuid.DEVICE_NAME;
            intervalMs = READ_TX_POWER_INTERVAL_MS_ON_FIND_ME;
            failTimeMs = READ_TX_POWER_FAIL_TIME_MS_ON_FIND_ME;
        } else {
            serviceUuid = GattUuid.TX_POWER_SERVICE;
            characteristicUuid = GattUuid.TX_POWER_LEVEL;
            // Short polling, every 7 s with a 30 s limit, applies only to types flagged for it
            // with a kinds value of 0, 1 or 5. Otherwise polling runs every 60 s, or 120 s in long
            // mode, with a 50 s limit. FINDME uses 550 ms and 450 ms.
            if ((deviceType != null) && deviceType.isUseShortReadTxPower() && ((wfsBlefKindsOfConnection == 0)
                    || (wfsBlefKindsOfConnection == 1)
                    || (wfsBlefKindsOfConnection == 5))) {
                intervalMs = READ_TX_POWER_INTERVAL_MS_ON_SHORT;
                failTimeMs = READ_TX_POWER_FAIL_TIME_MS_ON_SHORT;
            } else {
                intervalMs = isLongInterval ? READ_TX_POWER_INTERVAL_MS_ON_LONG : READ_TX_POWER_INTERVAL_MS;
                failTimeMs = READ_TX_POWER_FAIL_TIME_MS;
            }
        }

        mGattClientService.schedule(getScheduledType("private/read_tx_power_polling"), new Runnable() {
            @Override
            public void run() {
                Log.d(Log.Tag.BLUETOOTH, "start read Tx Power.");
                final BluetoothGattWrapper gatt;
                synchronized (mBluetoothGattLock) {
                    gatt = mBluetoothGatt;
                }
                // A missing GATT, service or characteristic counts as a failed read and
                // disconnects.
                if (gatt == null) {
                    Log.d(Log.Tag.BLUETOOTH, "failed read Tx Power. BluetoothGatt is null.");
                    failReadTxPower();
                    return;
                }
                final BluetoothGattService gattService = gatt.getService(serviceUuid.getUuid());
                if (gattService == null) {
                    Log.d(Log.Tag.BLUETOOTH, "failed read Tx Power. Tx Power Service is null.");
                    failReadTxPower();
                    return;
                }
                final BluetoothGattCharacteristic characteristic = gattService.getCharacteristic(characteristicUuid.getUuid());
                if (characteristic == null) {
                    Log.d(Log.Tag.BLUETOOTH, "failed read Tx Power. Tx Power Level is null.");
                    failReadTxPower();
                    return;
                }
                final boolean scheduleTimerLogMode = CasioLibPrefs.isScheduleTimerLogMode(mGattClientService);
                if (!scheduleTimerLogMode) {
                    // スケジュールタイマーログモード中は読み込まない.
                    gatt.readCharacteristic(characteristic);
                }
                // The fail timer starts with each poll. A response, or disconnected(), cancels it
                // through the same key.
                mGattClientService.schedule(getScheduledType("private/read_tx_power_fail"), new Runnable() {
                    @Override
                    public void run() {
                        Log.d(Log.Tag.BLUETOOTH,"failed read Tx Power. no response.");
                        failReadTxPower();
                    }
                }, failTimeMs);
            }
        }, intervalMs, intervalMs);
    }

    /**
     * Acts only when polling is active. It restarts polling and keeps long mode when the current
     * period is 120000 ms, so the next poll comes a full interval after the last response.
     */
    private void resetReadTxPowerIfNeeded() {
        final String type = getScheduledType("private/read_tx_power_polling");
        if (mGattClientService.hasTask(type)) {
            Log.d(Log.Tag.BLUETOOTH, "reset read Tx Power.");
            if (mGattClientService.getScheduledTaskPeriod(type) == READ_TX_POWER_INTERVAL_MS_ON_LONG) {
                readyReadTxPowerForLongInterval();
            } else {
                readyReadTxPower();
            }
        }
    }
    private void cancelReadTxPower() {
        mGattClientService.cancel(getScheduledType("private/read_tx_power_polling"));
        cancelReadTxPowerFailTimer();
    }
    private void cancelReadTxPowerFailTimer() {
        mGattClientService.cancel(getScheduledType("private/read_tx_power_fail"));
    }

    /**
     * Stops polling, then disconnects the same way a user disconnect does, closing the retry
     * window so the link is not retried.
     */
    private void failReadTxPower() {
        Log.d(Log.Tag.BLUETOOTH, "failReadTxPower()");
        cancelReadTxPower();

        disconnect();
    }

    public void setDEXData(byte[] aByte) {
        mGattCallback.setDEXData(aByte);
    }

    /**
     * True only while a configuration is running and reports a kinds value of 3; with no
     * configuration it is false.
     */
    public boolean isAutoTimeConnectionForPartTimeLink() {
        return ((mGattCallback != null) && (mGattCallback.mCurrentConfiguration != null)
                && (mGattCallback.mCurrentConfiguration.getWfsBlefKindsOfConnection() == 3));
    }

    /**
     * The scheduler fires this, and it posts the read to the service handler. A missing GATT skips
     * the poll silently, so no entry is added to the history.
     */
    private class ReadRemoteRssiTimerTask implements Runnable {
        @Override
        public void run() {
            mGattClientService.getServiceHandler().post(new Runnable() {
                @Override
                public void run() {
                    Log.d(Log.Tag.BLUETOOTH, "start readRemoteRssi");
                    final BluetoothGattWrapper gatt;
                    synchronized (mBluetoothGattLock) {
                        gatt = mBluetoothGatt;
                    }
                    if (gatt != null) {
                        gatt.readRemoteRssi();
                    }
                }
            });
        }
    }
    public void setPendingNotification(PendingNotificationType aPendingNotification) {
        mPendingNotfication = aPendingNotification;
    }

    /**
     * True only for DISABLE_DURING_LLE.
     */
    public boolean isDuringLLE() {
        switch (mPendingNotfication) {
            case DISABLE_DURING_LLE:
                return true;
            default:
                return false;
        }
    }

    /**
     * Set from outside. It lets connect() go ahead when the system association list does not yet
     * include the device.
     */
    public void setIsAssociated(boolean aIsAssociated) {
        mIsAssociated = aIsAssociated;
    }

    public boolean getIsAssociated() {
        return mIsAssociated;
    }

}
