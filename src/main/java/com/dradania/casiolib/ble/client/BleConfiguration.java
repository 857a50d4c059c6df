/*
 * Runs one configuration pass between the phone and a connected watch over BLE GATT, as a
 * message-driven state machine on its own handler thread. runAsync registers long-lived listeners
 * on the connection's remote services and takes a timed partial wake lock. It then starts the
 * handler subclass chosen for the device and connection type; that handler checks the required
 * primary services and then drives the steps through onHandleMessage. Each request method
 * registers a one-shot listener, starts a GATT read or write, and usually arms a delayed
 * MSG_FAILED timeout. The listener cancels that timeout and posts the step's completion number
 * (with any read value as obj) or MSG_FAILED back to the handler. notifyOnFinishIfNeeded reports
 * success once both setting flags are set and no serial request is pending, or failure once
 * MSG_FAILED has closed the run; either way it quits the looper, removes the shared listeners and
 * releases the wake lock.
 */
package com.dradania.casiolib.ble.client;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.content.Context;
import android.os.Build;
import android.os.HandlerThread;
import android.os.Message;
import android.os.PowerManager;
import com.dradania.casiolib.application.WatchInfo;
import com.dradania.casiolib.ble.common.BleConstants;
import com.dradania.casiolib.gts.TimeCorrectInfo;
import com.dradania.casiolib.util.CasioLibPrefs;
import com.dradania.casiolib.util.CasioLibUtil;
import com.dradania.casiolib.util.Log;
import com.dradania.casiolib.util.Log.Tag;
import java.util.Arrays;
import java.util.Calendar;
import java.util.concurrent.TimeUnit;
import com.dradania.casiolib.airdata.dstinfo.CityInfo;
import com.dradania.casiolib.application.CasioLib;
import java.util.List;
import com.dradania.casiolib.timeadjustment.TimeAdjustmentServerForAlwaysConnect;
import android.Manifest;
import android.content.pm.PackageManager;
import android.os.SystemClock;
import com.dradania.casiolib.airdata.dstinfo.DstRules;
import com.dradania.casiolib.airdata.dstinfo.DstSelections;
import com.dradania.casiolib.analytics.WatchGoogleAnalyticsInfo;
import com.dradania.casiolib.ble.common.IOnFinishListener;
import com.dradania.casiolib.ble.server.GattServerService;
import com.dradania.casiolib.ble.server.WatchFeaturesService;
import java.util.ArrayList;
import java.util.TimeZone;
import com.dradania.casiolib.airdata.dstinfo.LeapSecond;
import com.dradania.casiolib.application.WatchDataManager;
import com.dradania.casiolib.location.LocationAndHeightServer;
import com.dradania.casiolib.util.WatchSerialGetter;
import android.os.Handler;
import android.os.Looper;

/**
 * Holds the state of one configuration run for one device. Once notifyOnFinishIfNeeded has quit
 * the handler's looper, later messages to that handler are no longer processed, so each run needs
 * a fresh instance.
 */
public class BleConfiguration {

    /**
     * Outcome detail handed to the finish listener on both success and failure. In this class
     * checkPrimaryServices sets NOT_FOUND_SERVICE, setNoResponseFailedMessage sets NO_RESPONSE,
     * and the virtual-server notification resets the value to UNKNWON; handlers can set the others
     * through setFailureCause.
     */
    public enum FailureCause {
        UNKNWON,
        NOT_FOUND_SERVICE,
        NO_RESPONSE,
        MISMATCH_AI,
        MISMATCH_KINDS_OF_CONNECTION,
        FORCE_BT_REBOOT,
        FORCE_BT_REBOOT_ON_DISCONNECT,
        SUCCESS_FINDME,
        SUCCESS_AND_DISCONNECT,
        DB_INSERT_ERROR,
    }

    
    /**
     * Receives the result of the run from notifyOnFinishIfNeeded. kindsOfConnection is -1 when
     * setWfsBlefKindsOfConnection was never called, and connectedMessage is always null on the
     * failure path.
     */
    public interface IOnBleConfigurationListener {
        void onFinish(boolean success, FailureCause failureCause, int kindsOfConnection, String connectedMessage);
    }

    
    public static final String CWFS_CDKC_CTRL = "CTRL";

    /**
     * (byte) 0xF4 is the same byte value as the literal (byte) -12 that requestWriteIasAl writes
     * to the alert level.
     */
    private static final byte IAS_AL_REQUEST_DISCOVER = (byte) 0xF4; 

    /**
     * The three wait constants carry the same values, 3, 30 and 300, that the bond-polling tasks
     * at the end of the class use as literals: the poll index at which WriteCwfsSBLEListener tries
     * createBond, the poll count limit, and the poll period in milliseconds.
     */
    private static final int WAIT_PAIRING_COUNT = 3; 
    private static final int WAIT_BOND_COUNT = 30; 
    private static final int WAIT_BONDING_INTERVAl = 300; 

    /**
     * Upper bound for the wake lock taken in init. A timed acquire lets the system drop the lock
     * after 60 s even if the run never reaches notifyOnFinishIfNeeded.
     */
    private static final long WAKE_LOCK_TIMEOUT = 60 * 1000; 

    /**
     * Default wait of 20 s before a GATT step that has not answered is turned into MSG_FAILED.
     */
    private static final long TIMEOUT_TIME = TimeUnit.SECONDS.toMillis(20);

    /**
     * Shorter 10 s wait used by the GAP device-name read, the BLE-setting read and the BLE-setting
     * re-write after bonding.
     */
    private static final long TIMEOUT_TIME_SHORT = TimeUnit.SECONDS.toMillis(10);

    
    /**
     * Context for system services and permissions, and the store for watch info; most side effects
     * outside the GATT link go through it.
     */
    private final GattClientService mGattClientService;
    
    /**
     * Receives the outcome of the run from notifyOnFinishIfNeeded.
     */
    private final IOnBleConfigurationListener mListener;
    
    /**
     * Source of the remote service objects, GATT wrapper, connection state and helper servers used
     * by every step.
     */
    private final ConnectWatchClient mConnectWatchClient;
    
    /**
     * Read from the client in the constructor; used for bond state, createBond and watch-info
     * lookups.
     */
    private final BluetoothDevice mDevice;

    
    /**
     * Created in runAsync. Every request method and every listener posts to it, so none of them
     * may run before runAsync has assigned it.
     */
    private ConfigurationHandlerBase mHandler;

    
    /**
     * Forwarded to handlers through isNewConnect and passed to the kinds-of-connection
     * notification and to the analytics status update.
     */
    private final boolean mIsNewConnect;
    
    private final boolean mIsPairingConnect;
    
    /**
     * Set by MSG_FAILED. Once true, handleMessage drops every message and notifyOnFinishIfNeeded
     * takes its failure branch.
     */
    private boolean mIsClosed;
    
    private final boolean mIsWaitOnFirstWrite;
    /**
     * Together with mDeviceType, selects which handler subclass runs the steps.
     */
    private final ConnectWatchClient.ConnectType mConnectType;
    /**
     * -1 means no value yet; the first real value triggers the kinds-of-connection notification in
     * setWfsBlefKindsOfConnection.
     */
    private int mWfsBlefKindsOfConnection = -1;
    /**
     * Success needs this and mIsFinishedNotifiedSetting both true, and mIsRequestingGetSerial
     * false, at the moment notifyOnFinishIfNeeded runs.
     */
    private boolean mIsFinishedWriteSetting;
    private boolean mIsFinishedNotifiedSetting;
    /**
     * True while the serial lookup started by requestGetSerialAsync is outstanding; it holds back
     * success reporting until the lookup's callback clears it.
     */
    private boolean mIsRequestingGetSerial;
    /**
     * May be null; several steps check for null before asking it about device features.
     */
    private final CasioLibUtil.DeviceType mDeviceType;

    /**
     * Created and acquired in init and released in notifyOnFinishIfNeeded; both places hold
     * mWakeLockLock.
     */
    private PowerManager.WakeLock mWakeLock;
    private final Object mWakeLockLock = new Object();
    /**
     * volatile because GATT callback threads and the handler thread both write it, and it is read
     * when the finish listener is called.
     */
    private volatile FailureCause mFailureCause = FailureCause.UNKNWON;
    /**
     * Set by handlers through setConnectedMessage and passed to the listener only on success.
     */
    private volatile String mConnectedMessage = null;

    /**
     * Kept from init so notifyOnFinishIfNeeded removes the shared listeners from the same objects
     * it added them to.
     */
    private RemoteCasioVirtualServerService mCasioVirtualServerService;
    private RemoteCasioCurrentTimeService mCasioCurrentTimeService;
    private RemoteCasioWatchFeaturesService mCasioWatchFeaturesService;
    private RemoteCasioImmediateAlertService mCasioImmediateAlertService;

    /**
     * Stays registered for the whole run. Every virtual-server-feature write result, including the
     * one started by requestWriteCvssCvsf, becomes 202 on success or MSG_FAILED here, in addition
     * to that method's own one-shot listener posting 16.
     */
    private final RemoteCasioVirtualServerService.IRemoteCasioVirtualServerServiceListener mCasioVirtualServerServiceListener = new RemoteCasioVirtualServerService.IRemoteCasioVirtualServerServiceListener() {
        public void onWriteCasioVirtualServerFeature(int aStatus) {
            if (aStatus == BluetoothGatt.GATT_SUCCESS) {
                mHandler.sendEmptyMessage(202);
            } else {
                mHandler.sendEmptyMessage(ConfigurationHandlerBase.MSG_FAILED);
            }
        }

        @Override
        public void onChangedCasioANotWReqNot(int aHandle, byte aValue) {
            // Any notification on this characteristic is taken as a sign of progress: it cancels
            // every pending MSG_FAILED and resets a NO_RESPONSE cause, set by
            // setNoResponseFailedMessage, back to UNKNWON.
            mHandler.removeMessages(ConfigurationHandlerBase.MSG_FAILED);
            mFailureCause = FailureCause.UNKNWON;
            // Only handle 2 with value 0x01 advances the run with 201; any other handle or value
            // just leaves the timeout cancelled.
            if (aHandle == 2) {
                if (aValue == 0x01) {
                    mHandler.sendEmptyMessage(201);
                }
            }

        }

        @Override
        public void onWriteCasioANotComSetNotCcc(int status, boolean isEnabled) {
        }

        @Override
        public void onWriteCasioANotWReqNotCcc(int status, boolean isEnabled) {
        }
    };
    /**
     * Shared current-time listener, and the one that turns a time write into the completion
     * message. requestWriteCctsCt's own listener only logs, and requestWriteCctsCtNoWaitResponse
     * calls this directly when it stops waiting for the watch.
     */
    private final RemoteCasioCurrentTimeService.IRemoteCasioCurrentTimeServiceListener mCasioCurrentTimeServiceListener = new RemoteCasioCurrentTimeService.IRemoteCasioCurrentTimeServiceListener() {
        @Override
        public void onWriteCurrentTime(int aStatus, boolean isEnabled) {
            Log.d(Tag.BLUETOOTH, "WAC-11630 RemoteCasioCurrentTimeService.IRemoteCasioCurrentTimeServiceListener.onWriteCurrentTime() aStatus=" + aStatus);
            if (aStatus == BluetoothGatt.GATT_SUCCESS) {
                mHandler.sendEmptyMessage(200);
            } else if (aStatus == 4097) {
                // Status 4097 asks for a disconnect-and-reconnect through
                // MSG_FAILED_NEED_RECONNECT, which does not close the run; any other non-success
                // status fails it.
                mHandler.sendEmptyMessage(ConfigurationHandlerBase.MSG_FAILED_NEED_RECONNECT);
            } else {
                mHandler.sendEmptyMessage(ConfigurationHandlerBase.MSG_FAILED);
            }
        }

        @Override
        public void onWriteLocalTimeInformation(int aStatus) {
        }
    };

    /**
     * Turns unsolicited watch-features events into handler messages: 206 carries the new
     * key-commander destination string as obj, 207 signals a BLE-setting change without forwarding
     * the bytes, 209 follows service-discovery command 1, and 42 follows any location-indicator
     * write whatever its status.
     */
    private final RemoteCasioWatchFeaturesService.RemoteWatchFeatureServiceListenerBase mWatchFeatureServiceListener = new RemoteCasioWatchFeaturesService.RemoteWatchFeatureServiceListenerBase() {
        public void onChangedDestinationOfKeyCommander(String aValue) {
            final Message message = mHandler.obtainMessage(206, aValue);
            mHandler.sendMessage(message);
        }

        public void onChangedSettingForBLE(byte[] aValue) {
            mHandler.sendEmptyMessage(207);
        }

        @Override
        public void onChangedServiceDiscoveryManager(byte command) {
            Log.d(Tag.BLUETOOTH, "BleConfiguration.onChangedServiceDiscoveryManager() command=" + command);
            // For command 1 on part-time-link-and-always-connect devices the watch info is saved
            // again before 209 is posted; other commands are only logged.
            if (command == 1) {
                if (mDeviceType.isPartTimeLinkAndAlwaysConnect()) {
                    WatchInfo watchInfo = mGattClientService.getWatchInfo(mDevice);
                    mGattClientService.saveWatchInfo(watchInfo);
                }
                mHandler.sendEmptyMessage(209);
            }
        }

        @Override
        public void onWriteLocationIndicator(int status) {
            mHandler.sendEmptyMessage(42);
        }
    };

    /**
     * Any alert-level change reported by the watch becomes 208; the level itself is not forwarded.
     */
    private final RemoteCasioImmediateAlertService.IRemoteCasioImmediateAlertServiceListener mCasioImmediateAlertServiceListener = new RemoteCasioImmediateAlertService.IRemoteCasioImmediateAlertServiceListener() {

        @Override
        public void onWriteAlertLevelCcc(int status, boolean isOn) {
        }

        @Override
        public void onChangedAlertLevel(BleConstants.AlertLevel aNewLevel) {
            mHandler.sendEmptyMessage(208);
        }
    };

    
    /**
     * Maps bond transitions to messages: BONDING to NONE sends 60, NONE to BONDING sends 61,
     * BONDED to BONDING sends 62. Every other transition, including BONDING to BONDED, sends
     * nothing. mHandler must already exist, so this is only valid after runAsync.
     */
    public void bondStateChanged(int aPrevState, int aNewState) {
        if ((aNewState == BluetoothDevice.BOND_NONE) && (aPrevState == BluetoothDevice.BOND_BONDING)) {
            mHandler.sendEmptyMessage(60);
        } else if ((aNewState == BluetoothDevice.BOND_BONDING) && (aPrevState == BluetoothDevice.BOND_NONE)) {
            mHandler.sendEmptyMessage(61);
        } else if ((aNewState == BluetoothDevice.BOND_BONDING) && (aPrevState == BluetoothDevice.BOND_BONDED)) {
            mHandler.sendEmptyMessage(62);
        }
    }

    
    /**
     * Only stores arguments; no listener, wake lock or thread is set up until runAsync. Device and
     * device type are read from the client once, here.
     */
    public BleConfiguration(final GattClientService aService, boolean isNewConnect, boolean isPairingConnect, boolean isWaitOnFirstWrite, ConnectWatchClient.ConnectType aConnectType, ConnectWatchClient aConnectWatchClient, IOnBleConfigurationListener aListener) {
        mGattClientService = aService;
        mIsNewConnect = isNewConnect;
        mIsPairingConnect = isPairingConnect;
        mIsWaitOnFirstWrite = isWaitOnFirstWrite;
        mConnectType = aConnectType;
        mListener = aListener;
        mConnectWatchClient = aConnectWatchClient;
        mDevice = aConnectWatchClient.getDevice();
        mDeviceType = aConnectWatchClient.getDeviceType();
    }

    /**
     * True on Android 12 (API level S) and later, where reading the bond state requires the
     * BLUETOOTH_CONNECT runtime permission.
     */
    private boolean isMoreThanAndroid12() {
        return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S); 
    }

    
    /**
     * Starts the run. init registers the listeners and takes the wake lock on the caller's thread;
     * after that a dedicated HandlerThread hosts the handler, so every step and its failure
     * handling run on that thread.
     */
    public void runAsync() {
        Log.d(Tag.BLUETOOTH, "start config.");

        final boolean init = init();

        // The thread is not joined anywhere; it ends when notifyOnFinishIfNeeded quits its looper.
        HandlerThread thread = new HandlerThread("configuration-handler");
        thread.start();

        // The handler subclass is picked from device type and connection type. The
        // ConfigurationHandlerBase constructor runs here and may already clear display-cache
        // entries and save the watch info.
        mHandler = BleConfigurationHandlers.createHandler(mDeviceType, mConnectType, thread.getLooper(), this);
        if (init) {
            // Message 1 makes the handler run checkPrimaryServices on its own thread.
            mHandler.sendEmptyMessage(1);
        } else {
            mHandler.sendEmptyMessage(ConfigurationHandlerBase.MSG_FAILED);
        }
    }

    
    /**
     * Resets the per-run flags and registers the shared listeners on whichever of the four
     * services the client has; a missing service is skipped without error. Returns true on every
     * path shown.
     */
    private boolean init() {

        mIsClosed = false;
        mIsFinishedWriteSetting = false;
        mIsFinishedNotifiedSetting = false;

        mIsRequestingGetSerial = false;

        // Runs before the handler exists, so it always happens before any step writes time data.
        getWatchInfo().clearCtsLtiDataOnConnect();

        mCasioVirtualServerService = mConnectWatchClient.getCasioVirtualServerService();

        mCasioCurrentTimeService = mConnectWatchClient.getCasioCurrentTimeService();
        mCasioWatchFeaturesService = mConnectWatchClient.getCasioWatchFeaturesService();
        mCasioImmediateAlertService = mConnectWatchClient.getCasioImmediateAlertService();

        if (mCasioVirtualServerService != null) {
            mCasioVirtualServerService.addListener(mCasioVirtualServerServiceListener);

        }

        if (mCasioCurrentTimeService != null) {
            mCasioCurrentTimeService.addListener(mCasioCurrentTimeServiceListener);
        }

        if (mCasioWatchFeaturesService != null) {
            mCasioWatchFeaturesService.addListener(mWatchFeatureServiceListener);
        }

        if (mCasioImmediateAlertService != null) {
            mCasioImmediateAlertService.addListener(mCasioImmediateAlertServiceListener);

        }

        // A partial wake lock keeps the CPU running while the screen is off; the timed acquire
        // frees it after WAKE_LOCK_TIMEOUT even if the run hangs.
        final PowerManager powerManager = (PowerManager) mGattClientService.getSystemService(Context.POWER_SERVICE);
        synchronized (mWakeLockLock) {
            mWakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "BleConfiguration");
            mWakeLock.acquire(WAKE_LOCK_TIMEOUT);
        }

        CasioLibPrefs.setNameOfApplication(mGattClientService, null);

        return true;
    }

    /**
     * Routes cancellation through the same MSG_FAILED path as a timeout, so the listener sees
     * failure with the current mFailureCause. It has no effect once the run is closed, because
     * handleMessage then drops the message.
     */
    public void cancel() {

        Log.w(Tag.BLUETOOTH, "BleConfiguration#cancel()");

        mHandler.sendEmptyMessage(ConfigurationHandlerBase.MSG_FAILED);
    }

    
    /**
     * Checks the completion state and, if the run is over, reports it and tears down; returns true
     * only when success was reported. Failure wins: when mIsClosed is set the listener gets false
     * even if both settings had finished. Otherwise the call only logs, so it can be called after
     * any step.
     */
    public boolean notifyOnFinishIfNeeded() {
        boolean result = false;
        boolean shouldClosed = false;
        if (mIsClosed) {
            shouldClosed = true;
            mListener.onFinish(false, mFailureCause, mWfsBlefKindsOfConnection, null);
        } else if (mIsFinishedWriteSetting && mIsFinishedNotifiedSetting && !mIsRequestingGetSerial) {
            // Example: write setting done, notified setting done, serial lookup pending. Nothing
            // is reported until requestGetSerialAsync's callback clears the flag and calls this
            // method again.
            shouldClosed = true;
            result = true;
            mListener.onFinish(true, mFailureCause, mWfsBlefKindsOfConnection, mConnectedMessage);
        }

        if (shouldClosed) {
            // Quitting the looper discards every queued message, including pending MSG_FAILED
            // timeouts and delayed bond polls, so no step runs after the report.
            mHandler.getLooper().quit();

            // Only the shared listeners from init are removed here; the one-shot step listeners
            // remove themselves when their own callback fires.
            if (mCasioVirtualServerService != null) {
                mCasioVirtualServerService.removeListener(mCasioVirtualServerServiceListener);
            }
            if (mCasioCurrentTimeService != null) {
                mCasioCurrentTimeService.removeListener(mCasioCurrentTimeServiceListener);
            }
            if (mCasioWatchFeaturesService != null) {
                mCasioWatchFeaturesService.removeListener(mWatchFeatureServiceListener);
            }
            if (mCasioImmediateAlertService != null) {
                mCasioImmediateAlertService.removeListener(mCasioImmediateAlertServiceListener);
            }

            synchronized (mWakeLockLock) {
                // isHeld prevents releasing a lock that its acquire timeout already freed, which
                // would throw.
                if (mWakeLock.isHeld()) {
                    mWakeLock.release();
                }
            }
        }
        Log.d(Tag.BLUETOOTH, "configuration - isClosed=" + mIsClosed + ", WriteSetting=" + mIsFinishedWriteSetting + ", NotifiedSetting=" + mIsFinishedNotifiedSetting + ", RequestingGetSerial=" + mIsRequestingGetSerial);

        return result;
    }

    /**
     * Verifies every UUID the handler subclass lists. The first missing one records
     * NOT_FOUND_SERVICE and fails the run; if all are present, message 2 starts the configuration
     * proper.
     */
    private void checkPrimaryServices() {
        for (BleConstants.GattUuid serviceUuid : mHandler.getPrimaryServiceUuids()) {
            if (!mConnectWatchClient.hasService(serviceUuid)) {
                Log.w(Tag.BLUETOOTH, "config is failed. not found service:" + serviceUuid.getUuid());
                mFailureCause = FailureCause.NOT_FOUND_SERVICE;
                mHandler.sendEmptyMessage(ConfigurationHandlerBase.MSG_FAILED);
                return;
            }
        }
        mHandler.sendEmptyMessage(2);
    }

    /**
     * Fetched through the service on every call instead of being held in a field.
     */
    public WatchInfo getWatchInfo() {
        return mGattClientService.getWatchInfo(mDevice);
    }

    public void deleteWatchInfo() {
        mGattClientService.deleteWatchInfo(getWatchInfo());
    }

    /**
     * Records the kinds-of-connection value. Only the first call of a run, while the field is
     * still -1, notifies the service, passing the current corrected UTC time and mIsNewConnect;
     * later calls just overwrite the value. Example: calls with 2 and then 3 notify once with 2,
     * and the finish listener later receives 3.
     */
    public void setWfsBlefKindsOfConnection(int wfsBlefKindsOfConnection) {
        boolean firstSet = mWfsBlefKindsOfConnection == -1;
        mWfsBlefKindsOfConnection = wfsBlefKindsOfConnection;
        final Calendar currentTime = TimeCorrectInfo.getInstance().currentCalendarUTC();
        Log.d(Tag.BLUETOOTH, "call notifyOnFixedKindsOfConnection() time=" + CasioLibUtil.toString(currentTime) + ", kindOfConnection=" + mWfsBlefKindsOfConnection + ", isNewConnect=" + mIsNewConnect + ", firstSet=" + firstSet);
        if (firstSet) {
            mGattClientService.notifyOnFixedKindsOfConnection(mDevice, currentTime, wfsBlefKindsOfConnection, mIsNewConnect);
        }
    }

    public int getWfsBlefKindsOfConnection() {
        return mWfsBlefKindsOfConnection;
    }

    
    /**
     * Adjusts the BLE-setting bytes in place before they are written back. A null array is logged
     * and left alone; the before copy only feeds the two log lines.
     */
    public void updateCwfsSBLE(final byte[] aValue) {
        if (aValue == null) {
            Log.e(Tag.BLUETOOTH, "updateCwfsSBLE aValue=" + CasioLibUtil.toHexString(aValue));
            return;
        }
        byte[] before = Arrays.copyOf(aValue, aValue.length);
        // With a null device type no adjustment is made and the array is only logged.
        if (mDeviceType != null) {
            // One connection-interval rule applies, checked in this order: read-interval devices
            // keep the watch's value; short-interval devices get the short interval; all others
            // have high-performance mode switched off, unless the device supports it and the value
            // already has it on.
            if (mDeviceType.isUseReadConnectionInterval()) {
                // nop
            } else if (mDeviceType.isUseShortConnectionInterval()) {
                RemoteCasioWatchFeaturesService.setBLEShortConnectionInterval(aValue);
            } else if (!mDeviceType.isEnableHighPerformanceMode() || !RemoteCasioWatchFeaturesService.isBLEHighPerformanceMode(aValue)) {
                RemoteCasioWatchFeaturesService.setBLEHighPerformanceMode(aValue, false);
            }

            // Reconnect hour and minute are repaired only for part-time-link devices that are not
            // also always-connect; the validity rules live in the features service and depend on
            // mIsNewConnect.
            if (mDeviceType.isPartTimeLink() && !mDeviceType.isPartTimeLinkAndAlwaysConnect()) {
                RemoteCasioWatchFeaturesService.replaceBLEAutoReconnectHourIfInvalid(aValue, mDeviceType, mIsNewConnect);
                RemoteCasioWatchFeaturesService.replaceBLEAutoReconnectMinuteIfInvalid(aValue, mDeviceType, mIsNewConnect);
            }

            // Device-specific values are applied last, after the interval and reconnect changes
            // above.
            if (mDeviceType.isUseSpecificateSettingForBLEValue()) {
                RemoteCasioWatchFeaturesService.setBLESpecificateValue(aValue, mDeviceType);
            }
        }
        Log.d(Tag.BLUETOOTH, "updateCwfsSBLE before value:" + CasioLibUtil.toHexString(before));
        Log.d(Tag.BLUETOOTH, "updateCwfsSBLE after  value:" + CasioLibUtil.toHexString(aValue));
    }

    
    /**
     * Overwrites the first ten bytes with a fixed parameter set. Arrays shorter than ten bytes
     * keep their content but are still logged; null returns without logging.
     */
    public void updateCwfsSTWConnectionParameter(final byte[] aValue) {
        if (aValue == null) {
            return;
        }
        byte[] before = Arrays.copyOf(aValue, aValue.length);
        if (aValue.length >= 10) {
            aValue[0] = 0x10;
            aValue[1] = 0;
            aValue[2] = 0x20;
            aValue[3] = 3;
            aValue[4] = 0x30;
            aValue[5] = 3;
            aValue[6] = 0;
            aValue[7] = 0;
            aValue[8] = 0x58;
            aValue[9] = 2;

        }
        Log.d(Tag.BLUETOOTH, "updateCwfsSTWConnectionParameter before value:" + CasioLibUtil.toHexString(before));
        Log.d(Tag.BLUETOOTH, "updateCwfsSTWConnectionParameter after  value:" + CasioLibUtil.toHexString(aValue));
    }

    
    /**
     * Patches the connection-parameter bytes in place. Bytes 7 and 8 first get a fixed pair, then
     * each preference that is switched on overwrites its own field. A field is written only when
     * the array is long enough to hold every byte of it.
     */
    public void updateCwfsConnectionParameterManager(final byte[] aValue) {
        if (aValue == null) {
            return;
        }
        byte[] before = Arrays.copyOf(aValue, aValue.length);
        if (aValue.length > 8) {
            // The fixed pair is written before the preference overrides, so an enabled
            // supervision-timeout preference replaces it.
            aValue[7] = (byte) 0xDC;
            aValue[8] = (byte) 0x05;
        }
        Context context = mGattClientService;
        if (CasioLibPrefs.isUseConnectionParamCommand(context) && aValue.length > 0) {
            // The command byte keeps only the low 8 bits of the stored preference value.
            aValue[0] = (byte) CasioLibPrefs.getConnectionParamCommand(context);
        }
        if (CasioLibPrefs.isUseConnectionParamMinimumConnectionInterval(context) && aValue.length > 2) {
            // 16-bit values are stored little-endian: 0x0190 becomes aValue[1]=0x90 and
            // aValue[2]=0x01. Bits above 16 are dropped.
            int value = CasioLibPrefs.getConnectionParamMinimumConnectionInterval(context);
            aValue[1] = (byte) (value & 0x00FF);
            aValue[2] = (byte) ((value >> 8) & 0x00FF);
        }
        if (CasioLibPrefs.isUseConnectionParamMaxConnectionInterval(context) && aValue.length > 4) {
            int value = CasioLibPrefs.getConnectionParamMaxConnectionInterval(context);
            aValue[3] = (byte) (value & 0x00FF);
            aValue[4] = (byte) ((value >> 8) & 0x00FF);
        }
        if (CasioLibPrefs.isUseConnectionParamConnLatency(context) && aValue.length > 6) {
            int value = CasioLibPrefs.getConnectionParamConnLatency(context);
            aValue[5] = (byte) (value & 0x00FF);
            aValue[6] = (byte) ((value >> 8) & 0x00FF);
        }
        if (CasioLibPrefs.isUseConnectionParamSupervisionTimeout(context) && aValue.length > 8) {
            int value = CasioLibPrefs.getConnectionParamSupervisionTimeout(context);
            aValue[7] = (byte) (value & 0x00FF);
            aValue[8] = (byte) ((value >> 8) & 0x00FF);
        }

        Log.d(Tag.BLUETOOTH, "updateCwfsConnectionParameterManager before value:" + CasioLibUtil.toHexString(before));
        Log.d(Tag.BLUETOOTH, "updateCwfsConnectionParameterManager after  value:" + CasioLibUtil.toHexString(aValue));
    }


	/**
	 * AdvertiseParameterManagerに動的に変更する設定値の検査処理を適用する.
	 */
	public void updateCwfsAdvertiseParameterManager(
			byte[] source) {
		// A null array is ignored. Each enabled preference overwrites its own field at a fixed
		// offset: 16-bit fields little-endian, 8-bit fields truncated to the low byte. Fields that
		// would run past the end are skipped; for example, with length 10 the fields from offset
		// 11 on are never touched.
		if (source == null) {
			return;
		}
		byte[] before = Arrays.copyOf(source, source.length);
		GattClientService com = mGattClientService;

		int len = source.length;
		// Reused by every 16-bit field below; each block assigns it before use, so no value
		// carries over from one field to the next.
		int interval = 0;
		// Advertise interval after sleep reset or key function
		if (CasioLibPrefs.isUseAdvertiseParamAfterSleepResetOrKeyFunctionAdvertiseInterval(com)) {
			// len > 1 means both bytes of the field fit. Example: an interval of 0x0640 is stored
			// as 0x40 at offset 0 and 0x06 at offset 1.
			if (len > 1) {
				interval = CasioLibPrefs
						.getAdvertiseParamAfterSleepResetOrKeyFunctionAdvertiseInterval(com);
				source[0] = (byte) ((interval) & 0xff);
				source[1] = (byte) ((interval >> 8) & 0xff);
			}
		}

		// Advertising time after sleep reset or key function
		if (CasioLibPrefs.isUseAdvertiseParamAfterSleepResetOrKeyFunctionAdvertisingTime(com)) {
			if (len > 2) {
				int time = CasioLibPrefs
						.getAdvertiseParamAfterSleepResetOrKeyFunctionAdvertisingTime(com);
				// Only the low byte is kept: a preference value of 300 would be stored as 44 (300
				// & 0xff).
				source[2] = (byte) ((time) & 0xff);
			}
		}

		// High interval advertisement after link loss advertise interval
		if (CasioLibPrefs.isUseAdvertiseParamHighIntervalAdvertisementAfterLinkLossAdvertiseInterval(com)) {
			// Needs length 5 or more so that offsets 3 and 4 both exist.
			if (len > 4) {
				interval = CasioLibPrefs
						.getAdvertiseParamHighIntervalAdvertisementAfterLinkLossAdvertiseInterval(com);
				source[3] = (byte) ((interval) & 0xff);
				source[4] = (byte) ((interval >> 8) & 0xff);

			}
		}
		// High interval advertisement after link loss advertising time
		if (CasioLibPrefs.isUseAdvertiseParamHighIntervalAdvertisementAfterLinkLossAdvertisingTime(com)) {
			if (len > 5) {
				int time = CasioLibPrefs
						.getAdvertiseParamHighIntervalAdvertisementAfterLinkLossAdvertisingTime(com);
				source[5] = (byte) ((time) & 0xff);
			}
		}

		// High interval advertisement after link loss frequency to advertise
		if (CasioLibPrefs.isUseAdvertiseParamHighIntervalAdvertisementAfterLinkLossFrequencyToAdvertise(com)) {
			if (len > 6) {
				int fruquency = CasioLibPrefs
						.getAdvertiseParamHighIntervalAdvertisementAfterLinkLossFrequencyToAdvertise(com);
				source[6] = (byte) ((fruquency) & 0xff);
			}
		}

		// Low interval advertisement after link loss advertise interval
		if (CasioLibPrefs.isUseAdvertiseParamLowIntervalAdvertisementAfterLinkLossAdvertiseInterval(com)) {
			if (len > 8) {
				interval = CasioLibPrefs
						.getAdvertiseParamLowIntervalAdvertisementAfterLinkLossAdvertiseInterval(com);
				source[7] = (byte) ((interval) & 0xff);
				source[8] = (byte) ((interval >> 8) & 0xff);
			}
		}
		// Low interval advertisement after link loss advertising time
		if (CasioLibPrefs
				.isUseAdvertiseParamLowIntervalAdvertisementAfterLinkLossAdvertisingTime(com)) {
			if (len > 9) {
				int time = CasioLibPrefs
						.getAdvertiseParamLowIntervalAdvertisementAfterLinkLossAdvertisingTime(com);
				source[9] = (byte) ((time) & 0xff);
			}
		}

		// Low interval advertisement after link loss frequency to advertise
		if (CasioLibPrefs.isUseAdvertiseParamLowIntervalAdvertisementAfterLinkLossFrequencyToAdvertise(com)) {
			if (len > 10) {
				int fruquency = CasioLibPrefs
						.getAdvertiseParamLowIntervalAdvertisementAfterLinkLossFrequencyToAdvertise(com);
				source[10] = (byte) ((fruquency) & 0xff);

			}
		}

		// Regular beacon advertisement advertise interval
		if (CasioLibPrefs
				.isUseAdvertiseParamRegularBeaconAdvertisementAdvertiseInterval(com)) {
			if (len > 12) {
				interval = CasioLibPrefs
						.getAdvertiseParamRegularBeaconAdvertisementAdvertiseInterval(com);
				source[11] = (byte) ((interval) & 0xff);
				source[12] = (byte) ((interval >> 8) & 0xff);

			}
		}

		// Regular beacon advertisement advertising time
		if (CasioLibPrefs
				.isUseAdvertiseParamRegularBeaconAdvertisementAdvertisingTime(com)) {
			if (len > 13) {
				int time = CasioLibPrefs
						.getAdvertiseParamRegularBeaconAdvertisementAdvertisingTime(com);
				source[13] = (byte) ((time) & 0xff);
			}
		}

		// Advertise immediately after link loss advertise interval
		if (CasioLibPrefs.isUseAdvertiseParamAdvertiseImmediatelyAfterLinkLossAdvertiseInterval(com)) {
			if (len > 15) {
				interval = CasioLibPrefs
						.getAdvertiseParamAdvertiseImmediatelyAfterLinkLossAdvertiseInterval(com);
				source[14] = (byte) ((interval) & 0xff);
				source[15] = (byte) ((interval >> 8) & 0xff);
			}
		}
		// Advertise immediately after link loss advertising time
		if (CasioLibPrefs.isUseAdvertiseParamAdvertiseImmediatelyAfterLinkLossAdvertisingTime(com)) {
			if (len > 16) {
				int time = CasioLibPrefs
						.getAdvertiseParamAdvertiseImmediatelyAfterLinkLossAdvertisingTime(com);
				source[16] = (byte) ((time) & 0xff);
			}
		}
		// Period until suspension of auto advertise
		if (CasioLibPrefs.isUseAdvertiseParamPeriodUntilSuspensionOfAutoAdvertise(com)) {
			// Last field. An array of exactly 18 bytes leaves it untouched, because offset 18
			// would be out of range.
			if (len > 18) {
				interval = CasioLibPrefs
						.getAdvertiseParamPeriodUntilSuspensionOfAutoAdvertise(com);
				source[17] = (byte) ((interval) & 0xff);
				source[18] = (byte) ((interval >> 8) & 0xff);
			}
		}
		Log.d(Log.Tag.BLUETOOTH, "updateCwfsAdvertiseParameterManager before value:"
				+ CasioLibUtil.toHexString(before));
		Log.d(Log.Tag.BLUETOOTH, "updateCwfsAdvertiseParameterManager after  value:"
				+ CasioLibUtil.toHexString(source));
	}

	/**
	 * DSTフラグの各都市のサマータイム設定をアプリ側の都市情報で更新し、値が変わった場合は true を返す.
	 */
	public boolean checkAndUpdateCwfsDf(byte[] source) {

		// Arrays under 17 bytes are rejected and reported as unchanged.
		if (source == null || source.length < 17) {
			Log.d(Log.Tag.BLUETOOTH, "checkAndUpdateCwfsDf invalid value:" + Arrays.toString(source));
			return false;
		}

		// The copy is the baseline for the return value: the method reports true only if some byte
		// differs after the updates.
		byte[] before = Arrays.copyOf(source, source.length);
		List<CityInfo> cityInfoList = CasioLib.getInstance().getAirData().getDstInfo().getCityInfoList();
		// The APP city code switches on handling of the extra city; for any other code, extra
		// cities are left out entirely.
		boolean isDemoCityCode = "APP".equals(RemoteCasioWatchFeaturesService.getDstFlagCityCode(source));
		CityInfo extraCity = null;
		String extraCityStr = getWatchInfo().getWTExtraCity();
		// Each non-extra city writes its summer-time flag at its own position in the array. An
		// extra city is only remembered, and only when its text form equals the stored extra-city
		// string; with several matches the last one wins.
		for (CityInfo cityInfo : cityInfoList) {
			if (cityInfo.isExtra(mDeviceType)) {
				if (isDemoCityCode && cityInfo.toString().equals(extraCityStr)) {
					extraCity = cityInfo;
				}
			}
			else {
				RemoteCasioWatchFeaturesService.setDstFlagSummerTime(source, cityInfo.getCityNoOnDstFlag(mDeviceType), cityInfo.isSummerTime(mDeviceType));
			}
		}
		// In APP mode one extra flag is written: the remembered extra city if its time zone equals
		// the one stored in the array, otherwise the UTC city. Example: the remembered city's zone
		// differs from the array's zone, so the UTC city's flag is set instead.
		if (isDemoCityCode) {
			CityInfo utcCityInfo = CasioLib.getInstance().getAirData().getDstInfo().getUtcCityInfo();
			if (extraCity != null) {
				int extraCityTimeZone = RemoteCasioWatchFeaturesService.getTimeZone(extraCity.getTimeZoneString(mDeviceType));
				int timeZoneOnWatch = RemoteCasioWatchFeaturesService.getDstFlagTimeZone(source);
				if (extraCityTimeZone != timeZoneOnWatch) {
					extraCity = utcCityInfo;
				}
			} else {
				extraCity = utcCityInfo;
			}
			RemoteCasioWatchFeaturesService.setDstFlagSummerTime(source, extraCity.getCityNoOnDstFlag(mDeviceType), extraCity.isSummerTime(mDeviceType));
		}
		Log.d(Log.Tag.BLUETOOTH, "checkAndUpdateCwfsDf before value:" + Arrays.toString(before));
		Log.d(Log.Tag.BLUETOOTH, "checkAndUpdateCwfsDf after  value:" + Arrays.toString(source));
		// Arrays.equals compares contents, so rewriting a flag to the value it already had still
		// returns false.
		return !Arrays.equals(source, before);
	}


	/**
	 * 第2都市コードに一致する都市のサマータイム・タイムゾーンで値を更新し、値が変わった場合は true を返す.
	 */
	public boolean checkAndUpdateCwfsSBasic(byte[] source) {

		// A null array is reported as unchanged; there is no length check beyond that.
		if (source == null) {
			Log.d(Log.Tag.BLUETOOTH, "checkAndUpdateCwfsSBasic invalid value:null");
			return false;
		}

		byte[] before = Arrays.copyOf(source, source.length);
		List<CityInfo> cityInfoList = CasioLib.getInstance().getAirData().getDstInfo().getCityInfoList();
		// The first city whose number equals the second-city code wins. With no match the array is
		// left unchanged and the result is false.
		int cityCode = RemoteCasioWatchFeaturesService.getBasic2ndCityCode(source);
		CityInfo cityInfo = null;
		for (CityInfo city : cityInfoList) {
			if (city.getCityNo() == cityCode) {
				cityInfo = city;
				break;
			}
		}
		if (cityInfo != null) {
			// The DST offset passed on is 4 when the city is in summer time, otherwise 0; the time
			// zone comes from the city's zone string for this device type.
			int dst = cityInfo.isSummerTime(mDeviceType) ? 4 : 0;
			int timeZone = RemoteCasioWatchFeaturesService.getTimeZone(cityInfo.getTimeZoneString(mDeviceType));
			RemoteCasioWatchFeaturesService.setBasic2ndCityDstOffset(source, dst);
			RemoteCasioWatchFeaturesService.setBasic2ndCityTimeZone(source, timeZone);
		}
		Log.d(Log.Tag.BLUETOOTH, "checkAndUpdateCwfsSBasic before value:" + Arrays.toString(before));
		Log.d(Log.Tag.BLUETOOTH, "checkAndUpdateCwfsSBasic after  value:" + Arrays.toString(source));
		return !Arrays.equals(source, before);
	}


	/**
	 * Device Name の読み込み
	 * GAP Service
	 */
	public void requestReadGapsDn() {
		// A missing GAP service is not an error: the step completes with 3 and a null obj, so the
		// handler receives no name in that case.
		Log.d(Log.Tag.BLUETOOTH, "configuration - requestReadGapsDn()");
		final RemoteGAPService service = mConnectWatchClient.getGAPService();
		if (service == null) {
			Log.d(Log.Tag.BLUETOOTH, "not found GAP Service.");
			mHandler.sendEmptyMessage(3);
			return;
		}
		// The listener removes itself in its callback, so a later device-name read does not post 3
		// again.
		service.addListener(new RemoteGAPService.IRemoteGATServiceListener() {

			@Override
			public void onReadDeviceName(int status, String value) {
				Log.d(Log.Tag.BLUETOOTH, "onReadDeviceName value=" + value);
				// 通信で使った Listener を除去
				service.removeListener(this);

				// handler実行のTimeout条件をclear
				mHandler.removeMessages(ConfigurationHandlerBase.MSG_FAILED);

				// Only GATT_SUCCESS advances, with the name string as obj; any other status fails
				// the run.
				if (status == BluetoothGatt.GATT_SUCCESS) {
					// 次の処理に移行
					Message msg = mHandler.obtainMessage(3, value);
					mHandler.sendMessage(msg);

				} else {
					Log.w(Log.Tag.BLUETOOTH, "config is failed. in requestReadGapsDn()");
					mHandler.sendEmptyMessage(ConfigurationHandlerBase.MSG_FAILED);
				}
			}
		});
		service.readDeviceName();

		// handler実行のTimeout条件を設定
		// 前の状態でハンドラーに実行する処理が残っていない場合はタイムアウトを設定
		if (!mHandler.hasMessages(3)) {
			// The timeout is armed only when the result is not already queued. A fast callback on
			// another thread may have removed MSG_FAILED and posted 3 before this line, and arming
			// the timeout then would fail a finished step.
			mHandler.sendEmptyMessageDelayed(ConfigurationHandlerBase.MSG_FAILED, TIMEOUT_TIME_SHORT);
		}
	}

	/**
	 * Alert Level の書き込み
	 * Immediate Alert Service
	 */
	public void requestWriteIasAl() {
		// Fire-and-forget: the level is written and 4 is posted at once, with no listener and no
		// timeout, so a failed write does not stop the run.
		Log.d(Log.Tag.BLUETOOTH, "configuration - requestWriteIasAl()");
		RemoteImmediateAlertService service = mConnectWatchClient.getImmediateAlertService();
		if (service == null) {
			Log.d(Log.Tag.BLUETOOTH, "not found Immediate Alert Service.");
			mHandler.sendEmptyMessage(4);
			return;
		}

		// (byte) -12 is the byte 0xF4.
		service.writeAlertLevel((byte) -12);
		mHandler.sendEmptyMessage(4);
	}

	/**
	 * 伝送機能 > 状態 の読み込み
	 * CASIO Watch Features Service
	 */
	public void requestReadCwfsSBLE() {
		// Reads the BLE setting. Success forwards a copy of the bytes with 5; failure either skips
		// the step or ends the run, depending on isSecurity.
		Log.d(Log.Tag.BLUETOOTH, "configuration - requestReadCwfsSBLE()");
		final RemoteCasioWatchFeaturesService service = mConnectWatchClient.getCasioWatchFeaturesService();
		if (service == null) {
			Log.d(Log.Tag.BLUETOOTH, "not found CASIO Watch Features Service.");
			mHandler.sendEmptyMessage(5);
			return;
		}
		RemoteCasioWatchFeaturesService.RemoteWatchFeatureServiceListenerBase listener = new RemoteCasioWatchFeaturesService.RemoteWatchFeatureServiceListenerBase() {
			@Override
			public void onReadSettingForBLE(int status, byte[] value, boolean isSecurity) {
				Log.d(Log.Tag.BLUETOOTH, "onReadSettingForBLE value=" + Arrays.toString(value));
				// 通信で使った Listener を除去
				service.removeListener(this);

				// handler実行のTimeout条件をclear
				mHandler.removeMessages(ConfigurationHandlerBase.MSG_FAILED);

				if (status == BluetoothGatt.GATT_SUCCESS) {
					// A copy is posted, so in-place edits such as updateCwfsSBLE work on a
					// separate array from the one the service delivered.
					Message msg = mHandler.obtainMessage(5, Arrays.copyOf(value, value.length));
					mHandler.sendMessage(msg);
				} else if (!isSecurity) {
					// A failed read with isSecurity false lets the run continue with 5 and a null
					// obj; only a failure with isSecurity true ends it.
					service.removeListener(this);
					mHandler.sendEmptyMessage(5);
				}
				else{
					Log.w(Log.Tag.BLUETOOTH, "config is failed. in requestReadCwfsSBLE()");
					mHandler.sendEmptyMessage(ConfigurationHandlerBase.MSG_FAILED);
				}
			}
		};
		service.addListener(listener);
		service.readCasioSettingForBLE();

		// handler実行のTimeout条件を設定
		// 前の状態でハンドラーに実行する処理が残っていない場合はタイムアウトを設定
		if (!mHandler.hasMessages(5)) {
			mHandler.sendEmptyMessageDelayed(ConfigurationHandlerBase.MSG_FAILED, TIMEOUT_TIME_SHORT);
		}
	}

	/**
	 * 伝送機能 > 設定 の書き込み
	 * CASIO Watch Features Service
	 *
	 * @param source リクエストデータ
	 */
	public void requestWriteCwfsSBLE(byte[] source) {
		// Writes the BLE setting once right away and, unless 6 is already queued, starts
		// WriteCwfsSBLEListener 300 ms later. That one object is both the write listener and the
		// bond-polling task. No MSG_FAILED is armed here; the poll limit and the re-write timeout
		// inside the listener bound the wait.
		Log.d(Log.Tag.BLUETOOTH, "configuration - requestWriteCwfsSBLE() aValue=" + CasioLibUtil.toHexString(source));

		final RemoteCasioWatchFeaturesService service = mConnectWatchClient.getCasioWatchFeaturesService();
		if (service == null) {
			Log.d(Log.Tag.BLUETOOTH, "not found CASIO Watch Features Service.");
			mHandler.sendEmptyMessage(6);
			return;
		}

		WriteCwfsSBLEListener listener = new WriteCwfsSBLEListener(service, source);
		service.addListener(listener);
		service.writeCasioSettingForBLE(source);

		// handler実行のTimeout条件を設定
		// 前の状態でハンドラーに実行する処理が残っていない場合はタイムアウトを設定
		if (!mHandler.hasMessages(6)) {
			// As a Runnable, the listener polls the bond state every 300 ms until the write answer
			// arrives and removeCallbacks stops it.
			mHandler.postDelayed(listener, 300);
		}
	}

	/**
	 * Alert Level の書き込み
	 * Link Loss Service
	 */
	public void requestWriteLlsAlertLevel() {
		// The alert level comes from preferences. Only GATT_SUCCESS advances, unlike the CCC
		// writes below, which accept some failures.
		Log.d(Log.Tag.BLUETOOTH, "configuration - requestWriteLlsAlertLevel()");

		final RemoteLinkLossService service = mConnectWatchClient.getLinkLossService();
		if (service == null) {
			Log.d(Log.Tag.BLUETOOTH, "not found Link Loss Service.");
			mHandler.sendEmptyMessage(7);
			return;
		}

		RemoteLinkLossService.IRemoteLinkLossServiceListener listener = new RemoteLinkLossService.IRemoteLinkLossServiceListener() {
			@Override
			public void onWriteAlertLevel(int status, boolean isSecurity) {
				// 通信で使った Listener を除去
				service.removeListener(this);

				// handler実行のTimeout条件をclear
				mHandler.removeMessages(ConfigurationHandlerBase.MSG_FAILED);

				if (status == BluetoothGatt.GATT_SUCCESS) {
					mHandler.sendEmptyMessage(7); // 次の処理に移行
				} else {
					Log.w(Log.Tag.BLUETOOTH, "config is failed. in onWriteAlertLevel()");
					mHandler.sendEmptyMessage(ConfigurationHandlerBase.MSG_FAILED);
				}
			}
		};

		service.addListener(listener);
		service.writeAlertLevel(CasioLibPrefs.getLinkLossAlertLevel(mGattClientService));

		// handler実行のTimeout条件を設定
		// 前の状態でハンドラーに実行する処理が残っていない場合はタイムアウトを設定
		if (!mHandler.hasMessages(7)) {
			mHandler.sendEmptyMessageDelayed(ConfigurationHandlerBase.MSG_FAILED, TIMEOUT_TIME);
		}
	}

	/**
	 * Client Characteristic Configurationの書き込み
	 * CASIO Immediate Alert Service > CASIO Find Me Alert Level
	 */
	public void requestWriteCiasAlCcc(boolean enabled) {
		// A non-success status still advances when isSecurity is false; only a failure flagged
		// isSecurity ends the run.
		Log.d(Log.Tag.BLUETOOTH, "configuration - requestWriteCiasAlCcc() enable=" + enabled);

		final RemoteCasioImmediateAlertService service = mConnectWatchClient.getCasioImmediateAlertService();
		if (service == null) {
			Log.d(Log.Tag.BLUETOOTH, "not found CASIO Find Me Service.");
			mHandler.sendEmptyMessage(8);
			return;
		}

		RemoteCasioImmediateAlertService.IRemoteCasioImmediateAlertServiceListener findmeListener = new RemoteCasioImmediateAlertService.IRemoteCasioImmediateAlertServiceListener() {

			@Override
			public void onWriteAlertLevelCcc(int status, boolean isSecurity) {
				// 通信で使った Listener を除去
				service.removeListener(this);

				// handler実行のTimeout条件をclear
				mHandler.removeMessages(ConfigurationHandlerBase.MSG_FAILED);

				if (status == BluetoothGatt.GATT_SUCCESS || !isSecurity) {
					mHandler.sendEmptyMessage(8); // 次の処理に移行
				} else {
					Log.w(Log.Tag.BLUETOOTH, "config is failed. in requestWriteCwfsCdkc()");
					mHandler.sendEmptyMessage(ConfigurationHandlerBase.MSG_FAILED);
				}
			}
			@Override
			public void onChangedAlertLevel(BleConstants.AlertLevel value) {
			}
		};
		service.addListener(findmeListener);
		// The timeout below is 20 s; onChangedAlertLevel is empty here because level changes are
		// handled by the shared listener registered in init.
		service.writeEnabledAlertLevelNotification(enabled);

		// handler実行のTimeout条件を設定
		// 前の状態でハンドラーに実行する処理が残っていない場合はタイムアウトを設定
		if (!mHandler.hasMessages(8)) {
			mHandler.sendEmptyMessageDelayed(ConfigurationHandlerBase.MSG_FAILED, TIMEOUT_TIME);
		}
	}

	/**
	 * Client Characteristic Configurationの書き込み
	 * CASIO Alert Notification Service > Alert Notification Control Point
	 */
	public void requestWriteCansAncpCcc(boolean enabled) {
		// Same acceptance rule as the alert-level CCC write: success, or failure with isSecurity
		// false, advances with 9.
		Log.d(Log.Tag.BLUETOOTH, "configuration - requestWriteCansAncpCcc() enable=" + enabled);

		final RemoteCasioAlertNotificationService service = mConnectWatchClient.getCasioAlertNotificationService();
		if (service == null) {
			Log.d(Log.Tag.BLUETOOTH, "not found CASIO Alert Notification Service.");
			mHandler.sendEmptyMessage(9);
			return;
		}

		RemoteCasioAlertNotificationService.IRemoteCasioAlertNotificationServiceListener listener = new RemoteCasioAlertNotificationService.IRemoteCasioAlertNotificationServiceListener() {

			@Override
			public void onWriteAlertNotificationControlPointCcc(int status, boolean isSecurity) {
				// 通信で使った Listener を除去
				service.removeListener(this);

				// handler実行のTimeout条件をclear
				mHandler.removeMessages(ConfigurationHandlerBase.MSG_FAILED);

				if (status == BluetoothGatt.GATT_SUCCESS || !isSecurity) {
					mHandler.sendEmptyMessage(9); // 次の処理に移行
				} else {
					Log.w(Log.Tag.BLUETOOTH, "config is failed. in requestWriteCansAncpCcc()");
					mHandler.sendEmptyMessage(ConfigurationHandlerBase.MSG_FAILED);
				}
			}
		};
		service.addListener(listener);
		service.writeEnabledAlertNotificationControlPointIndication(enabled);

		// handler実行のTimeout条件を設定
		// 前の状態でハンドラーに実行する処理が残っていない場合はタイムアウトを設定
		if (!mHandler.hasMessages(9)) {
			mHandler.sendEmptyMessageDelayed(ConfigurationHandlerBase.MSG_FAILED, TIMEOUT_TIME);
		}
	}

	/**
	 * Client Characteristic Configurationの書き込み
	 * CASIO Phone Alert Status Service > Ringer Control Point
	 */
	public void requestWriteCpassRcpCcc(boolean enabled) {
		// Same acceptance rule again, completing with 10; ringer control point changes are not
		// handled by this one-shot listener.
		Log.d(Log.Tag.BLUETOOTH, "configuration - requestWriteCpassRcpCcc() enable=" + enabled);

		final RemoteCasioPhoneAlertStatusService service = mConnectWatchClient.getCasioPhoneAlertStatusService();
		if (service == null) {
			Log.d(Log.Tag.BLUETOOTH, "not found CASIO Phone Alert Status Service.");
			mHandler.sendEmptyMessage(10);
			return;
		}

		RemoteCasioPhoneAlertStatusService.IRemoteCasioPhoneAlertStatusServiceListener listener = new RemoteCasioPhoneAlertStatusService.IRemoteCasioPhoneAlertStatusServiceListener() {

			@Override
			public void onWriteRingerControlPointCcc(int status, boolean isSecurity) {
				// 通信で使った Listener を除去
				service.removeListener(this);

				// handler実行のTimeout条件をclear
				mHandler.removeMessages(ConfigurationHandlerBase.MSG_FAILED);

				if (status == BluetoothGatt.GATT_SUCCESS || !isSecurity) {
					mHandler.sendEmptyMessage(10); // 次の処理に移行
				} else {
					Log.w(Log.Tag.BLUETOOTH, "config is failed. in requestWriteCpassRcpCcc()");
					mHandler.sendEmptyMessage(ConfigurationHandlerBase.MSG_FAILED);
				}
			}
			@Override
			public void onChangedRingerControlPoint(byte value) {
			}
		};

		service.addListener(listener);
		service.writeEnabledRingerControlPointNotification(enabled);

		// handler実行のTimeout条件を設定
		// 前の状態でハンドラーに実行する処理が残っていない場合はタイムアウトを設定
		if (!mHandler.hasMessages(10)) {
			mHandler.sendEmptyMessageDelayed(ConfigurationHandlerBase.MSG_FAILED, TIMEOUT_TIME);
		}
	}

    /**
     * Fails only when the status is not success and response is true, so any result with response
     * false advances with 11.
     */
    public void requestWriteCwfsSHSCcc(final boolean enable) {
        Log.d(Log.Tag.BLUETOOTH, "configuration - requestWriteCwfsSHSCcc() enable=" + enable);

        final RemoteCasioWatchFeaturesService service =
                mConnectWatchClient.getCasioWatchFeaturesService();
        if (service == null) {
            Log.d(Log.Tag.BLUETOOTH, "not found CASIO Watch Features Service.");
            mHandler.sendEmptyMessage(11);
            return;
        }

        service.addListener(new RemoteCasioWatchFeaturesService.RemoteWatchFeatureServiceListenerBase() {
            @Override
            public void onWriteWfsSettingForHandSetCcc(int status, boolean response) {
                service.removeListener(this);

                mHandler.removeMessages(ConfigurationHandlerBase.MSG_FAILED);

                if (status != BluetoothGatt.GATT_SUCCESS && response) {
                    Log.w(Log.Tag.BLUETOOTH, "config is failed. in requestWriteCwfsSHSCcc()");
                    mHandler.sendEmptyMessage(ConfigurationHandlerBase.MSG_FAILED);
                    return;
                }
                mHandler.sendEmptyMessage(11);
            }
        });
        service.writeEnabledCasioSettingForHandSetIndication(enable);

        if (!mHandler.hasMessages(11)) {
            mHandler.sendEmptyMessageDelayed(ConfigurationHandlerBase.MSG_FAILED, TIMEOUT_TIME);
        }
    }

    /**
     * Same rule as the hand-set CCC write: a failure counts only when response is true; otherwise
     * 12 follows.
     */
    public void requestWriteCwfsSBleCcc(final boolean enable) {
        Log.d(Log.Tag.BLUETOOTH, "configuration - requestWriteCwfsSBleCcc() enable=" + enable);

        final RemoteCasioWatchFeaturesService service =
                mConnectWatchClient.getCasioWatchFeaturesService();
        if (service == null) {
            Log.d(Log.Tag.BLUETOOTH, "not found CASIO Watch Features Service.");
            mHandler.sendEmptyMessage(12);
            return;
        }

        service.addListener(new RemoteCasioWatchFeaturesService.RemoteWatchFeatureServiceListenerBase() {
            @Override
            public void onWriteWfsSettingForBLECcc(int status, boolean response) {
                service.removeListener(this);

                mHandler.removeMessages(ConfigurationHandlerBase.MSG_FAILED);

                if (status != BluetoothGatt.GATT_SUCCESS && response) {
                    Log.w(Log.Tag.BLUETOOTH, "config is failed. in requestWriteCwfsSBleCcc()");
                    mHandler.sendEmptyMessage(ConfigurationHandlerBase.MSG_FAILED);
                    return;
                }
                mHandler.sendEmptyMessage(12);
            }
        });
        service.writeEnabledCasioSettingForBLEIndication(enable);

        if (!mHandler.hasMessages(12)) {
            mHandler.sendEmptyMessageDelayed(ConfigurationHandlerBase.MSG_FAILED, TIMEOUT_TIME);
        }
    }

    /**
     * Only the CCC-write callback matters; the other callbacks are empty here and are still
     * handled by the shared virtual-server listener registered in init.
     */
    public void requestWriteCvssANotWReqNotCcc(final boolean enable) {
        Log.d(Log.Tag.BLUETOOTH, "configuration - requestWriteCvssANotWReqNotCcc() enable=" + enable);

        final RemoteCasioVirtualServerService service =
                mConnectWatchClient.getCasioVirtualServerService();
        if (service == null) {
            Log.d(Log.Tag.BLUETOOTH, "not found CASIO Virtual Server Service.");
            mHandler.sendEmptyMessage(13);
            return;
        }

        service.addListener(new RemoteCasioVirtualServerService.IRemoteCasioVirtualServerServiceListener() {
            @Override
            public void onWriteCasioANotWReqNotCcc(int status, boolean response) {
                service.removeListener(this);

                mHandler.removeMessages(ConfigurationHandlerBase.MSG_FAILED);

                // A failure with response false is accepted and the run continues with 13.
                if (status != BluetoothGatt.GATT_SUCCESS && response) {
                    Log.w(Log.Tag.BLUETOOTH, "config is failed. in requestWriteCvssANotWReqNotCcc()");
                    mHandler.sendEmptyMessage(ConfigurationHandlerBase.MSG_FAILED);
                    return;
                }
                mHandler.sendEmptyMessage(13);
            }

            // nop
            @Override
            public void onChangedCasioANotWReqNot(int status, byte notifyValue) {}
            @Override
            public void onWriteCasioVirtualServerFeature(int status) {}
            @Override
            public void onWriteCasioANotComSetNotCcc(int status, boolean enable) {}

        });
        service.writeEnabledCasioANotWReqNotNotification(enable);

        if (!mHandler.hasMessages(13)) {
            mHandler.sendEmptyMessageDelayed(ConfigurationHandlerBase.MSG_FAILED, TIMEOUT_TIME);
        }
    }

    /**
     * Same structure as the previous method for the other virtual-server notification, completing
     * with 14.
     */
    public void requestWriteCvssANotComSetNotCcc(final boolean enable) {
        Log.d(Log.Tag.BLUETOOTH, "configuration - requestWriteCvssANotComSetNotCcc() enable=" + enable);

        final RemoteCasioVirtualServerService service =
                mConnectWatchClient.getCasioVirtualServerService();
        if (service == null) {
            Log.d(Log.Tag.BLUETOOTH, "not found CASIO Virtual Server Service.");
            mHandler.sendEmptyMessage(14);
            return;
        }

        service.addListener(new RemoteCasioVirtualServerService.IRemoteCasioVirtualServerServiceListener() {
            @Override
            public void onWriteCasioANotComSetNotCcc(int status, boolean response) {
                service.removeListener(this);

                mHandler.removeMessages(ConfigurationHandlerBase.MSG_FAILED);

                if (status != BluetoothGatt.GATT_SUCCESS && response) {
                    Log.w(Log.Tag.BLUETOOTH, "config is failed. in requestWriteCvssANotComSetNotCcc()");
                    mHandler.sendEmptyMessage(ConfigurationHandlerBase.MSG_FAILED);
                    return;
                }
                mHandler.sendEmptyMessage(14);
            }

            // nop
            @Override
            public void onChangedCasioANotWReqNot(int status, byte notifyValue) {}
            @Override
            public void onWriteCasioVirtualServerFeature(int status) {}
            @Override
            public void onWriteCasioANotWReqNotCcc(int status, boolean enable) {}

        });
        service.writeEnabledCasioANotComSetNotNotification(enable);

        if (!mHandler.hasMessages(14)) {
            mHandler.sendEmptyMessageDelayed(ConfigurationHandlerBase.MSG_FAILED, TIMEOUT_TIME);
        }
    }

    /**
     * Success posts the alarm bytes as delivered, without copying them, as obj of 15.
     */
    public void requestReadCwfsSALM() {
        Log.d(Log.Tag.BLUETOOTH, "configuration - requestReadCwfsSALM()");

        final RemoteCasioWatchFeaturesService service =
                mConnectWatchClient.getCasioWatchFeaturesService();
        if (service == null) {
            Log.d(Log.Tag.BLUETOOTH, "not found CASIO Watch Features Service.");
            mHandler.sendEmptyMessage(15);
            return;
        }

        service.addListener(new RemoteCasioWatchFeaturesService.RemoteWatchFeatureServiceListenerBase() {
            @Override
            public void onReadSettingForALM(int status, byte[] alarm) {
                Log.d(Log.Tag.BLUETOOTH, "onReadSettingForALM value=" + alarm);
                service.removeListener(this);

                mHandler.removeMessages(ConfigurationHandlerBase.MSG_FAILED);

                if (status == BluetoothGatt.GATT_SUCCESS) {
                    Message message = mHandler.obtainMessage(15, alarm);
                    mHandler.sendMessage(message);
                } else {
                    Log.w(Log.Tag.BLUETOOTH, "config is failed. in requestReadCwfsSALM()");
                    mHandler.sendEmptyMessage(ConfigurationHandlerBase.MSG_FAILED);
                }
            }
        });
        service.readCasioSettingForALM();

        if (!mHandler.hasMessages(15)) {
            mHandler.sendEmptyMessageDelayed(ConfigurationHandlerBase.MSG_FAILED, TIMEOUT_TIME);
        }
    }

    /**
     * Success posts the BLE-features bytes as delivered, without a copy, as obj of 18.
     */
    public void requestReadCwfsBLEF() {
        Log.d(Log.Tag.BLUETOOTH, "configuration - requestReadCwfsBLEF()");

        final RemoteCasioWatchFeaturesService service =
                mConnectWatchClient.getCasioWatchFeaturesService();
        if (service == null) {
            Log.d(Log.Tag.BLUETOOTH, "not found CASIO Watch Features Service.");
            mHandler.sendEmptyMessage(18);
            return;
        }

        service.addListener(new RemoteCasioWatchFeaturesService.RemoteWatchFeatureServiceListenerBase() {
            @Override
            public void onReadBLEFeatures(int status, byte[] bleFeatures) {
                Log.d(Log.Tag.BLUETOOTH, "onReadBLEFeatures value=" + Arrays.toString(bleFeatures));
                service.removeListener(this);

                mHandler.removeMessages(ConfigurationHandlerBase.MSG_FAILED);

                if (status == BluetoothGatt.GATT_SUCCESS) {
                    Message message =
                            mHandler.obtainMessage(18, bleFeatures);
                    mHandler.sendMessage(message);
                } else {
                    Log.w(Log.Tag.BLUETOOTH, "config is failed. in requestReadCwfsBLEF()");
                    mHandler.sendEmptyMessage(ConfigurationHandlerBase.MSG_FAILED);
                }
            }
        });
        service.readCasioBLEFeatures();

        if (!mHandler.hasMessages(18)) {
            mHandler.sendEmptyMessageDelayed(ConfigurationHandlerBase.MSG_FAILED, TIMEOUT_TIME);
        }
    }

    /**
     * The destination string is posted as obj of 20; the third callback argument is not used.
     */
    public void requestReadCwfsCdkc() {
        Log.d(Log.Tag.BLUETOOTH, "configuration - requestReadCwfsCdkc()");

        final RemoteCasioWatchFeaturesService service =
                mConnectWatchClient.getCasioWatchFeaturesService();
        if (service == null) {
            Log.d(Log.Tag.BLUETOOTH, "not found CASIO Watch Features Service.");
            mHandler.sendEmptyMessage(20);
            return;
        }

        service.addListener(new RemoteCasioWatchFeaturesService.RemoteWatchFeatureServiceListenerBase() {
            @Override
            public void onReadDestinationOfKeyCommander(int status, String value,
                                                        boolean unknown) {
                Log.d(Log.Tag.BLUETOOTH, "onReadDestinationOfKeyCommander value=" + value);
                service.removeListener(this);

                mHandler.removeMessages(ConfigurationHandlerBase.MSG_FAILED);

                if (status == BluetoothGatt.GATT_SUCCESS) {
                    Message message =
                            mHandler.obtainMessage(20, value);
                    mHandler.sendMessage(message);
                } else {
                    Log.w(Log.Tag.BLUETOOTH, "config is failed. in requestReadCwfsCdkc()");
                    mHandler.sendEmptyMessage(ConfigurationHandlerBase.MSG_FAILED);
                }
            }
        });
        service.readCasioDestinationOfKeyCommander();

        if (!mHandler.hasMessages(20)) {
            mHandler.sendEmptyMessageDelayed(ConfigurationHandlerBase.MSG_FAILED, TIMEOUT_TIME);
        }
    }

    /**
     * Returns false only when the service is missing, after 21 has already been posted. True means
     * the write was issued, not that it succeeded; the outcome still arrives as 21 or MSG_FAILED.
     */
    public boolean requestWriteCwfsCdkc(final String value) {
        Log.d(Log.Tag.BLUETOOTH, "configuration - requestWtiteCwfsCdkc()");

        final RemoteCasioWatchFeaturesService service =
                mConnectWatchClient.getCasioWatchFeaturesService();
        if (service == null) {
            Log.d(Log.Tag.BLUETOOTH, "not found CASIO Watch Features Service.");
            mHandler.sendEmptyMessage(21);
            return false;
        }

        service.addListener(new RemoteCasioWatchFeaturesService.RemoteWatchFeatureServiceListenerBase() {
            @Override
            public void onWriteDestinationOfKeyCommander(int status, boolean response) {
                service.removeListener(this);

                mHandler.removeMessages(ConfigurationHandlerBase.MSG_FAILED);

                // Failure counts only when response is true, matching the CCC writes.
                if (status != BluetoothGatt.GATT_SUCCESS && response) {
                    Log.w(Log.Tag.BLUETOOTH, "config is failed. in requestWriteCwfsCdkc()");
                    mHandler.sendEmptyMessage(ConfigurationHandlerBase.MSG_FAILED);
                    return;
                }
                mHandler.sendEmptyMessage(21);
            }
        });
        service.writeCasioDestinationOfKeyCommander(value, false);

        if (!mHandler.hasMessages(21)) {
            mHandler.sendEmptyMessageDelayed(ConfigurationHandlerBase.MSG_FAILED, TIMEOUT_TIME);
        }
        return true;
    }

    /**
     * Enables or disables key-commander destination indications; a failure counts only when
     * response is true.
     */
    public void requestWriteCwfsCdkcCcc(final boolean enable) {
        Log.d(Log.Tag.BLUETOOTH, "configuration - requestWriteCwfsCdkcCcc() enable=" + enable);

        final RemoteCasioWatchFeaturesService service =
                mConnectWatchClient.getCasioWatchFeaturesService();
        if (service == null) {
            Log.d(Log.Tag.BLUETOOTH, "not found CASIO Watch Features Service.");
            mHandler.sendEmptyMessage(22);
            return;
        }

        service.addListener(new RemoteCasioWatchFeaturesService.RemoteWatchFeatureServiceListenerBase() {
            @Override
            public void onWriteDestinationOfKeyCommanderCcc(int status, boolean response) {
                service.removeListener(this);

                mHandler.removeMessages(ConfigurationHandlerBase.MSG_FAILED);

                if (status != BluetoothGatt.GATT_SUCCESS && response) {
                    Log.w(Log.Tag.BLUETOOTH, "config is failed. in requestWriteCwfsCdkcCcc()");
                    mHandler.sendEmptyMessage(ConfigurationHandlerBase.MSG_FAILED);
                    return;
                }
                mHandler.sendEmptyMessage(22);
            }
        });
        service.writeEnabledCasioDestinationOfKeyCommanderIndication(enable);

        if (!mHandler.hasMessages(22)) {
            mHandler.sendEmptyMessageDelayed(ConfigurationHandlerBase.MSG_FAILED, TIMEOUT_TIME);
        }
    }

    /**
     * Success posts the watch name string as obj of 23.
     */
    public void requestReadCwfsWn() {
        Log.d(Log.Tag.BLUETOOTH, "configuration - requestReadCwfsWn()");

        final RemoteCasioWatchFeaturesService service =
                mConnectWatchClient.getCasioWatchFeaturesService();
        if (service == null) {
            Log.d(Log.Tag.BLUETOOTH, "not found CASIO Watch Features Service.");
            mHandler.sendEmptyMessage(23);
            return;
        }

        service.addListener(new RemoteCasioWatchFeaturesService.RemoteWatchFeatureServiceListenerBase() {
            @Override
            public void onReadWatchName(int status, String value) {
                Log.d(Log.Tag.BLUETOOTH, "onReadWatchName value=" + value);
                service.removeListener(this);

                mHandler.removeMessages(ConfigurationHandlerBase.MSG_FAILED);

                if (status == BluetoothGatt.GATT_SUCCESS) {
                    Message message = mHandler.obtainMessage(23, value);
                    mHandler.sendMessage(message);
                } else {
                    Log.w(Log.Tag.BLUETOOTH, "config is failed. in requestReadCwfsWn()");
                    mHandler.sendEmptyMessage(ConfigurationHandlerBase.MSG_FAILED);
                }
            }
        });
        service.readCasioWatchName();

        if (!mHandler.hasMessages(23)) {
            mHandler.sendEmptyMessageDelayed(ConfigurationHandlerBase.MSG_FAILED, TIMEOUT_TIME);
        }
    }

    /**
     * Only GATT_SUCCESS advances with 24.
     */
    public void requestWriteCwfsWn(final String name) {
        Log.d(Log.Tag.BLUETOOTH, "configuration - requestWriteCwfsWn() name=" + name);

        final RemoteCasioWatchFeaturesService service =
                mConnectWatchClient.getCasioWatchFeaturesService();
        if (service == null) {
            Log.d(Log.Tag.BLUETOOTH, "not found CASIO Watch Features Service.");
            mHandler.sendEmptyMessage(24);
            return;
        }

        service.addListener(new RemoteCasioWatchFeaturesService.RemoteWatchFeatureServiceListenerBase() {
            @Override
            public void onWriteWatchName(int status) {
                service.removeListener(this);

                mHandler.removeMessages(ConfigurationHandlerBase.MSG_FAILED);

                if (status == BluetoothGatt.GATT_SUCCESS) {
                    mHandler.sendEmptyMessage(24);
                } else {
                    Log.w(Log.Tag.BLUETOOTH, "config is failed. in requestWriteCwfsWn()");
                    mHandler.sendEmptyMessage(ConfigurationHandlerBase.MSG_FAILED);
                }
            }
        });
        service.writeCasioWatchName(name);

        if (!mHandler.hasMessages(24)) {
            mHandler.sendEmptyMessageDelayed(ConfigurationHandlerBase.MSG_FAILED, TIMEOUT_TIME);
        }
    }

    /**
     * Success posts a Boolean as obj of 25. A read that reports no match is still a successful
     * read; the handler decides what a mismatch means.
     */
    public void requestReadCwfsAi() {
        Log.d(Log.Tag.BLUETOOTH, "configuration - requestReadCwfsAi()");

        final RemoteCasioWatchFeaturesService service =
                mConnectWatchClient.getCasioWatchFeaturesService();
        if (service == null) {
            Log.d(Log.Tag.BLUETOOTH, "not found CASIO Watch Features Service.");
            mHandler.sendEmptyMessage(25);
            return;
        }

        service.addListener(new RemoteCasioWatchFeaturesService.RemoteWatchFeatureServiceListenerBase() {
            @Override
            public void onReadAppInformation(int status, boolean match) {
                Log.d(Log.Tag.BLUETOOTH, "onReadAppInformation match=" + match);
                service.removeListener(this);

                mHandler.removeMessages(ConfigurationHandlerBase.MSG_FAILED);

                if (status == BluetoothGatt.GATT_SUCCESS) {
                    Message message =
                            mHandler.obtainMessage(25, Boolean.valueOf(match));
                    mHandler.sendMessage(message);
                } else {
                    Log.w(Log.Tag.BLUETOOTH, "config is failed. in requestReadCwfsAi()");
                    mHandler.sendEmptyMessage(ConfigurationHandlerBase.MSG_FAILED);
                }
            }
        });
        service.readCasioAppInformation();

        if (!mHandler.hasMessages(25)) {
            mHandler.sendEmptyMessageDelayed(ConfigurationHandlerBase.MSG_FAILED, TIMEOUT_TIME);
        }
    }

    /**
     * Writes the app information and completes with 26 only on GATT_SUCCESS.
     */
    public void requestWriteCwfsAi() {
        Log.d(Log.Tag.BLUETOOTH, "configuration - requestWriteCwfsAi()");

        final RemoteCasioWatchFeaturesService service =
                mConnectWatchClient.getCasioWatchFeaturesService();
        if (service == null) {
            Log.d(Log.Tag.BLUETOOTH, "not found CASIO Watch Features Service.");
            mHandler.sendEmptyMessage(26);
            return;
        }

        service.addListener(new RemoteCasioWatchFeaturesService.RemoteWatchFeatureServiceListenerBase() {
            @Override
            public void onWriteAppInformation(int status) {
                service.removeListener(this);

                mHandler.removeMessages(ConfigurationHandlerBase.MSG_FAILED);

                if (status == BluetoothGatt.GATT_SUCCESS) {
                    mHandler.sendEmptyMessage(26);
                } else {
                    Log.w(Log.Tag.BLUETOOTH, "config is failed. in requestWriteCwfsAi()");
                    mHandler.sendEmptyMessage(ConfigurationHandlerBase.MSG_FAILED);
                }
            }
        });
        service.writeCasioAppInformation();

        if (!mHandler.hasMessages(26)) {
            mHandler.sendEmptyMessageDelayed(ConfigurationHandlerBase.MSG_FAILED, TIMEOUT_TIME);
        }
    }

    /**
     * Only the status matters; no power level is forwarded with 27.
     */
    public void requestReadTpsTpl() {
        Log.d(Log.Tag.BLUETOOTH, "configuration - requestReadTpsTpl()");

        final RemoteTxPowerService service = mConnectWatchClient.getTxPowerService();
        if (service == null) {
            Log.d(Log.Tag.BLUETOOTH, "not found TxPower Service.");
            mHandler.sendEmptyMessage(27);
            return;
        }

        service.addListener(new RemoteTxPowerService.IRemoteTxPowerServiceListener() {
            @Override
            public void onReadTxPowerLevel(int status) {
                Log.d(Log.Tag.BLUETOOTH, "onReadTxPowerLevel status=" + status);
                service.removeListener(this);

                mHandler.removeMessages(ConfigurationHandlerBase.MSG_FAILED);

                if (status == BluetoothGatt.GATT_SUCCESS) {
                    mHandler.sendEmptyMessage(27);
                } else {
                    Log.w(Log.Tag.BLUETOOTH, "config is failed. in requestReadTpsTpl()");
                    mHandler.sendEmptyMessage(ConfigurationHandlerBase.MSG_FAILED);
                }
            }
        });
        service.readTxPowerLevel();

        if (!mHandler.hasMessages(27)) {
            mHandler.sendEmptyMessageDelayed(ConfigurationHandlerBase.MSG_FAILED, TIMEOUT_TIME);
        }
    }

    /**
     * Success posts a copy of the DST-flag bytes as obj of 30, ready for checkAndUpdateCwfsDf to
     * edit in place.
     */
    public void requestReadCwfsDf() {
        Log.d(Log.Tag.BLUETOOTH, "configuration - requestReadCwfsDf()");

        final RemoteCasioWatchFeaturesService service =
                mConnectWatchClient.getCasioWatchFeaturesService();
        if (service == null) {
            Log.d(Log.Tag.BLUETOOTH, "not found CASIO Watch Features Service.");
            mHandler.sendEmptyMessage(30);
            return;
        }

        service.addListener(new RemoteCasioWatchFeaturesService.RemoteWatchFeatureServiceListenerBase() {
            @Override
            public void onReadDstFlag(int status, byte[] flag) {
                Log.d(Log.Tag.BLUETOOTH, "onReadDstFlag value=" + Arrays.toString(flag));
                service.removeListener(this);

                mHandler.removeMessages(ConfigurationHandlerBase.MSG_FAILED);

                if (status == BluetoothGatt.GATT_SUCCESS) {
                    Message message =
                            mHandler.obtainMessage(30,
                                    Arrays.copyOf(flag, flag.length));
                    mHandler.sendMessage(message);
                } else {
                    Log.w(Log.Tag.BLUETOOTH, "config is failed. in requestReadCwfsDf()");
                    mHandler.sendEmptyMessage(ConfigurationHandlerBase.MSG_FAILED);
                }
            }
        });
        service.readCasioDstFlag();

        if (!mHandler.hasMessages(30)) {
            mHandler.sendEmptyMessageDelayed(ConfigurationHandlerBase.MSG_FAILED, TIMEOUT_TIME);
        }
    }

    /**
     * Writes back a DST-flag array, typically one edited by checkAndUpdateCwfsDf, and completes
     * with 31 only on GATT_SUCCESS.
     */
    public void requestWriteCwfsDf(final byte[] flag) {
        Log.d(Log.Tag.BLUETOOTH, "configuration - requestWriteCwfsDf()");

        final RemoteCasioWatchFeaturesService service =
                mConnectWatchClient.getCasioWatchFeaturesService();
        if (service == null) {
            Log.d(Log.Tag.BLUETOOTH, "not found CASIO Watch Features Service.");
            mHandler.sendEmptyMessage(31);
            return;
        }

        service.addListener(new RemoteCasioWatchFeaturesService.RemoteWatchFeatureServiceListenerBase() {
            @Override
            public void onWriteDstFlag(int status) {
                service.removeListener(this);

                mHandler.removeMessages(ConfigurationHandlerBase.MSG_FAILED);

                if (status == BluetoothGatt.GATT_SUCCESS) {
                    mHandler.sendEmptyMessage(31);
                } else {
                    Log.w(Log.Tag.BLUETOOTH, "config is failed. in requestWriteCwfsDf()");
                    mHandler.sendEmptyMessage(ConfigurationHandlerBase.MSG_FAILED);
                }
            }
        });
        service.writeCasioDstFlag(flag);

        if (!mHandler.hasMessages(31)) {
            mHandler.sendEmptyMessageDelayed(ConfigurationHandlerBase.MSG_FAILED, TIMEOUT_TIME);
        }
    }

    /**
     * Lets one anonymous object be both the current-time listener and the delayed Runnable, so it
     * can cancel itself from either side.
     */
    private interface WriteCctsCtNoWaitResponseCallbackTask extends RemoteCasioCurrentTimeService.IRemoteCasioCurrentTimeServiceListener, Runnable
    {
    }
    /**
     * Reads the basic settings; success posts a copy of the bytes as obj of 32.
     */
    public void requestReadCwfsSBasic(final boolean isMustSuccess) {
        Log.d(Log.Tag.BLUETOOTH, "configuration - requestReadCwfsSBasic()");

        final RemoteCasioWatchFeaturesService aService = mConnectWatchClient.getCasioWatchFeaturesService();
        if (aService == null) {
            Log.d(Log.Tag.BLUETOOTH, "not found CASIO Watch Features Service.");
            mHandler.sendEmptyMessage(32);
            return;
        }

        // リスナー追加
        aService.addListener(new RemoteCasioWatchFeaturesService.RemoteWatchFeatureServiceListenerBase() {
            @Override
            public void onReadSettingForBasic(int aStatus, byte[] aValues) {
                Log.d(Log.Tag.BLUETOOTH, "onReadSettingForBasic value=" + Arrays.toString(aValues));

                // Callback 削除
                aService.removeListener(this);
                mHandler.removeMessages(ConfigurationHandlerBase.MSG_FAILED);

                if (aStatus == BluetoothGatt.GATT_SUCCESS) {
                    Message aMsg = mHandler.obtainMessage(32, Arrays.copyOf(aValues, aValues.length));
                    mHandler.sendMessage(aMsg);
                }
                else {
                    Log.w(Log.Tag.BLUETOOTH, "config is failed. in requestReadCwfsSBasic()");
                    // When isMustSuccess is true a failed read still posts 32, with a null obj;
                    // when it is false the run fails.
                    mHandler.sendEmptyMessage(isMustSuccess ? 32 : ConfigurationHandlerBase.MSG_FAILED);
                }
            }
        });

        // 読み込み処理
        aService.readCasioSettingForBasic();
        if (!mHandler.hasMessages(32)) {
            mHandler.sendEmptyMessageDelayed(ConfigurationHandlerBase.MSG_FAILED, TIMEOUT_TIME);
        }
    }

    /**
     * Writes the basic settings, typically after checkAndUpdateCwfsSBasic, and completes with 33
     * only on GATT_SUCCESS.
     */
    public void requestWriteCwfsSBasic(byte[] bleValues) {
        Log.d(Log.Tag.BLUETOOTH, "configuration - requestWriteCwfsSBasic()");

        final RemoteCasioWatchFeaturesService aService = mConnectWatchClient.getCasioWatchFeaturesService();
        if (aService == null) {
            Log.d(Log.Tag.BLUETOOTH, "not found CASIO Watch Features Service.");
            mHandler.sendEmptyMessage(33);
            return;
        }

        // リスナー追加
        aService.addListener(new RemoteCasioWatchFeaturesService.RemoteWatchFeatureServiceListenerBase() {
            @Override
            public void onWriteSettingForBasic(int aStatus) {
                // Callback 削除
                aService.removeListener(this);
                mHandler.removeMessages(ConfigurationHandlerBase.MSG_FAILED);

                if (aStatus == BluetoothGatt.GATT_SUCCESS) {
                    mHandler.sendEmptyMessage(33);
                }
                else {
                    Log.w(Log.Tag.BLUETOOTH, "config is failed. in requestWriteCwfsSBasic()");
                    mHandler.sendEmptyMessage(ConfigurationHandlerBase.MSG_FAILED);
                }
            }
        });

        // 書き込み処理
        aService.writeCasioSettingForBasic(bleValues);
        if (!mHandler.hasMessages(33)) {
            mHandler.sendEmptyMessageDelayed(ConfigurationHandlerBase.MSG_FAILED, TIMEOUT_TIME);
        }
    }

    /**
     * The shared virtual-server listener from init reacts to the same write, so a success yields
     * both 202 and 16, and a failure posts MSG_FAILED twice.
     */
    public void requestWriteCvssCvsf() {
        Log.d(Log.Tag.BLUETOOTH, "configuration - requestWriteCvssCvsf()");

        final RemoteCasioVirtualServerService aService = mConnectWatchClient.getCasioVirtualServerService();
        if (aService == null) {
            Log.d(Log.Tag.BLUETOOTH, "not found CASIO Virtual Server Service.");
            mHandler.sendEmptyMessage(16);
            return;
        }

        // リスナー追加
        aService.addListener(new RemoteCasioVirtualServerService.IRemoteCasioVirtualServerServiceListener() {
            @Override
            public void onWriteCasioANotComSetNotCcc(int aStatus, boolean aIsComplete) {
            }
            @Override
            public void onWriteCasioANotWReqNotCcc(int aStatus, boolean aIsComplete) {
            }
            @Override
            public void onWriteCasioVirtualServerFeature(int aStatus) {
                // Callback 削除
                aService.removeListener(this);
                mHandler.removeMessages(ConfigurationHandlerBase.MSG_FAILED);

                if (aStatus == BluetoothGatt.GATT_SUCCESS) {
                    mHandler.sendEmptyMessage(16);
                }
                else {
                    Log.w(Log.Tag.BLUETOOTH, "config is failed. in requestWriteCvssCvsf()");
                    mHandler.sendEmptyMessage(ConfigurationHandlerBase.MSG_FAILED);
                }
            }
            @Override
            public void onChangedCasioANotWReqNot(int aStatus, byte aWaitingByte) {
            }
        });

        // 書き込み処理
        aService.writeCasioVirtualServerFeature();
        if (!mHandler.hasMessages(16)) {
            mHandler.sendEmptyMessageDelayed(ConfigurationHandlerBase.MSG_FAILED, TIMEOUT_TIME);
        }
    }

    /**
     * Only the local-time-information callback is handled; current-time results are left to the
     * shared listener.
     */
    public void requestWriteCctsLti()
    {
        Log.d(Log.Tag.BLUETOOTH, "configuration - requestWriteCctsLti()");

        final RemoteCasioCurrentTimeService aService = mConnectWatchClient.getCasioCurrentTimeService();
        if (aService == null) {
            Log.d(Log.Tag.BLUETOOTH, "not found CASIO Current Time Service.");
            mHandler.sendEmptyMessage(17);
            return;
        }

        // リスナー追加
        aService.addListener(new RemoteCasioCurrentTimeService.IRemoteCasioCurrentTimeServiceListener() {
            @Override
            public void onWriteCurrentTime(int aStatus, boolean aWasBack) {
            }
            @Override
            public void onWriteLocalTimeInformation(int aStatus) {
                // Callback 削除
                aService.removeListener(this);
                mHandler.removeMessages(ConfigurationHandlerBase.MSG_FAILED);

                if(aStatus == BluetoothGatt.GATT_SUCCESS) { mHandler.sendEmptyMessage(17); }
                else {
                    Log.w(Log.Tag.BLUETOOTH, "config is failed. in requestWriteCctsLti()");
                    mHandler.sendEmptyMessage(ConfigurationHandlerBase.MSG_FAILED);
                }
            }
        });

        // 書き込み処理
        aService.writeLocalTimeInformation();
        if (!mHandler.hasMessages(17)) {
            mHandler.sendEmptyMessageDelayed(ConfigurationHandlerBase.MSG_FAILED, TIMEOUT_TIME);
        }
    }

    /**
     * The write is issued by the BLE configuration server, not by the service object. This
     * one-shot listener only cancels the timeout and logs failures; the completion 200, or the
     * failure, comes from the shared current-time listener from init, which receives the same
     * callback. A missing service or server skips with 200.
     */
    public void requestWriteCctsCt()
    {
        Log.d(Log.Tag.BLUETOOTH, "configuration - requestWriteCctsCt()");

        final RemoteCasioCurrentTimeService aService = mConnectWatchClient.getCasioCurrentTimeService();
        if (aService == null) {
            Log.d(Log.Tag.BLUETOOTH, "not found CASIO Current Time Service.");
            mHandler.sendEmptyMessage(200);
            return;
        }

        // Bleコンフィグレーションの取得
        final BleConfigurationServer aConfigurationServer = mConnectWatchClient.getBleConfigurationServer();
        if (aConfigurationServer == null) {
            Log.d(Log.Tag.BLUETOOTH, "not found BleConfigurationServer.");
            mHandler.sendEmptyMessage(200);
            return;
        }

        // リスナー追加
        aService.addListener(new RemoteCasioCurrentTimeService.IRemoteCasioCurrentTimeServiceListener() {
            @Override
            public void onWriteCurrentTime(int aStatus, boolean aWasBack) {
                Log.d(Log.Tag.BLUETOOTH, "WAC-11630 RemoteCasioCurrentTimeService.IRemoteCasioCurrentTimeServiceListener.onWriteCurrentTime() aStatus="+aStatus);

                // Callback 削除
                aService.removeListener(this);
                mHandler.removeMessages(ConfigurationHandlerBase.MSG_FAILED);

                if(aStatus != BluetoothGatt.GATT_SUCCESS) {
                    Log.w(Log.Tag.BLUETOOTH, "config is failed. in requestWriteCwfsSBasic()");
                }
            }
            @Override
            public void onWriteLocalTimeInformation(int aStatus) {
            }
        });

        // 書き込み処理
        aConfigurationServer.requestWriteCctsCt();
        if (!mHandler.hasMessages(200)) {
            mHandler.sendEmptyMessageDelayed(ConfigurationHandlerBase.MSG_FAILED, TIMEOUT_TIME);
        }
    }

    /**
     * Treats the current-time write as done after at most one second. A missing service or server
     * skips with 200.
     */
    public void requestWriteCctsCtNoWaitResponse() {
        Log.d(Log.Tag.BLUETOOTH, "configuration - requestWriteCctsCtNoWaitResponse()");

        final RemoteCasioCurrentTimeService aService = mConnectWatchClient.getCasioCurrentTimeService();
        if (aService == null) {
            Log.d(Log.Tag.BLUETOOTH, "not found CASIO Current Time Service.");
            mHandler.sendEmptyMessage(200);
            return;
        }

        // Bleコンフィグレーションの取得
        final BleConfigurationServer aConfigurationServer = mConnectWatchClient.getBleConfigurationServer();
        if (aConfigurationServer == null) {
            Log.d(Log.Tag.BLUETOOTH, "not found BleConfigurationServer.");
            mHandler.sendEmptyMessage(200);
            return;
        }

        // リスナー追加
        final WriteCctsCtNoWaitResponseCallbackTask aCallbackTask = new WriteCctsCtNoWaitResponseCallbackTask() {
            @Override
            public void onWriteLocalTimeInformation(int aStatus) {
            }
            @Override
            public void onWriteCurrentTime(int aStatus, boolean aWasBack) {
                Log.d(Log.Tag.BLUETOOTH, "WAC-11630 BleConfiguration.WriteCctsCtNoWaitResponseCallbackTask#onWriteCurrentTime() aStatus="+aStatus);

                // Callback 削除
                aService.removeListener(this);
                // A real answer within the second cancels the delayed run; the shared listener
                // then posts 200, 998 or 999 according to the real status.
                mHandler.removeCallbacks(this);
            }

            // After one second without an answer: unregister, call
            // openWaitingOfType(WRITE_CHARACTERISTIC) on the GATT wrapper, and hand a synthetic
            // success to the shared listener, which posts 200.
            @Override
            public void run() {
                // Callback 削除
                aService.removeListener(this);
                BluetoothGattWrapper aGattWrapper = mConnectWatchClient.getBluetoothGatt();
                if (aGattWrapper != null) {
                    aGattWrapper.openWaitingOfType(BluetoothGattWrapper.WaitingType.WRITE_CHARACTERISTIC);
                }
                mCasioCurrentTimeServiceListener.onWriteCurrentTime(BluetoothGatt.GATT_SUCCESS, true);
            }
        };
        aService.addListener(aCallbackTask);

        // 書き込み処理
        aConfigurationServer.requestWriteCctsCt();
        // When 200 is already queued the delayed task is not posted, and the listener stays
        // registered until a real answer arrives.
        if (!mHandler.hasMessages(200)) {
            // 応答を待たずに1秒後に書き込み完了として扱う
            mHandler.postDelayed(aCallbackTask, 1000);
        }
    }

    /**
     * Success posts a copy of the DST watch-state bytes as obj of 34.
     */
    public void requestReadCwfsDstWatchState() {
        Log.d(Log.Tag.BLUETOOTH, "configuration - requestReadCwfsDstWatchState()");

        final RemoteCasioWatchFeaturesService aService = mConnectWatchClient.getCasioWatchFeaturesService();
        if (aService == null) {
            Log.d(Log.Tag.BLUETOOTH, "not found CASIO Watch Features Service.");
            mHandler.sendEmptyMessage(34);
            return;
        }

        // リスナー追加
        aService.addListener(new RemoteCasioWatchFeaturesService.RemoteWatchFeatureServiceListenerBase() {
            @Override
            public void onReadDstWatchState(int aStatus, byte[] aValues) {
                Log.d(Log.Tag.BLUETOOTH, "onReadDstWatchState value=" + Arrays.toString(aValues));

                // Callback 削除
                aService.removeListener(this);
                mHandler.removeMessages(ConfigurationHandlerBase.MSG_FAILED);

                if (aStatus == BluetoothGatt.GATT_SUCCESS) {
                    Message aMsg = mHandler.obtainMessage(34, Arrays.copyOf(aValues, aValues.length));
                    mHandler.sendMessage(aMsg);
                }
                else {
                    Log.w(Log.Tag.BLUETOOTH, "config is failed. in requestReadCwfsDstWatchState()");
                    mHandler.sendEmptyMessage(ConfigurationHandlerBase.MSG_FAILED);
                }
            }
        });

        // 読み込み処理
        aService.readCasioDstWatchState();
        if (!mHandler.hasMessages(34)) {
            mHandler.sendEmptyMessageDelayed(ConfigurationHandlerBase.MSG_FAILED, TIMEOUT_TIME);
        }
    }

    /**
     * No service listener is registered here; the reader's callback is the only completion path.
     * On success the reader itself is posted as obj of 35, so the handler can take the values it
     * collected.
     */
    public void requestReadCwfsDstWatchStateReader() {
        Log.d(Log.Tag.BLUETOOTH, "configuration - requestReadCwfsDstWatchStateReader()");

        final DstWatchStateValuesCreator.DstWatchStateValuesReader reader = new DstWatchStateValuesCreator.DstWatchStateValuesReader(mConnectWatchClient);
        reader.requestReadWfs(new DstWatchStateValuesCreator.IOnReadDstWatchStateValuesListener() {
            @Override
            public void onReadDstWatchStateValues(int state) {
                Log.d(Log.Tag.BLUETOOTH, "onReadDstWatchStateValues status=" + state);

                mHandler.removeMessages(ConfigurationHandlerBase.MSG_FAILED);
                if (state == BluetoothGatt.GATT_SUCCESS) {
                    Message msg =
                        mHandler.obtainMessage(35, reader);
                    mHandler.sendMessage(msg);
                }
                else {
                    Log.w(Log.Tag.BLUETOOTH, "config is failed. in requestReadCwfsDstWatchStateReader()");
                    mHandler.sendEmptyMessage(ConfigurationHandlerBase.MSG_FAILED);
                }
            }
        });

        if (!mHandler.hasMessages(35)) {
            mHandler.sendEmptyMessageDelayed(ConfigurationHandlerBase.MSG_FAILED, TIMEOUT_TIME);
        }
    }

    /**
     * Same flow as requestReadCwfsDstWatchStateReader with the WT2City reader; the result still
     * arrives as 35.
     */
    public void requestReadCwfsDstWatchStateReaderOnWT2City() {
        Log.d(Log.Tag.BLUETOOTH, "BleConfiguration.requestReadCwfsDstWatchStateReaderOnWT2City()");

        final DstWatchStateValuesCreator.DstWatchStateValuesReaderOnWT2City reader =
            new DstWatchStateValuesCreator.DstWatchStateValuesReaderOnWT2City(mConnectWatchClient);
        reader.requestReadWfs(new DstWatchStateValuesCreator.IOnReadDstWatchStateValuesListener() {
            @Override
            public void onReadDstWatchStateValues(int state) {
                Log.d(Log.Tag.BLUETOOTH, "DstWatchStateValuesReaderOnWT2City.onReadDstWatchStateValues status=" + state);

                mHandler.removeMessages(ConfigurationHandlerBase.MSG_FAILED);
                if (state == BluetoothGatt.GATT_SUCCESS) {
                    Message msg =
                        mHandler.obtainMessage(35, reader);
                    mHandler.sendMessage(msg);
                }
                else {
                    Log.w(Log.Tag.BLUETOOTH, "config is failed. in requestReadCwfsDstWatchStateReaderOnWT2City()");
                    mHandler.sendEmptyMessage(ConfigurationHandlerBase.MSG_FAILED);
                }
            }
        });

        if (!mHandler.hasMessages(35)) {
            mHandler.sendEmptyMessageDelayed(ConfigurationHandlerBase.MSG_FAILED, TIMEOUT_TIME);
        }
    }

    /**
     * Same flow again with the QW3599 reader, also completing as 35.
     */
    public void requestReadCwfsDstWatchStateReaderOnQW3599() {
        Log.d(Log.Tag.BLUETOOTH, "BleConfiguration.requestReadCwfsDstWatchStateReaderOnQW3599()");

        final DstWatchStateValuesCreator.DstWatchStateValuesReaderOnQW3599 reader =
            new DstWatchStateValuesCreator.DstWatchStateValuesReaderOnQW3599(mConnectWatchClient);
        reader.requestReadWfs(new DstWatchStateValuesCreator.IOnReadDstWatchStateValuesListener() {
            @Override
            public void onReadDstWatchStateValues(int state) {
                Log.d(Log.Tag.BLUETOOTH, "DstWatchStateValuesReaderOnQW3599.requestReadCwfsDstWatchStateReaderOnQW3599 status=" + state);

                mHandler.removeMessages(ConfigurationHandlerBase.MSG_FAILED);
                if (state == BluetoothGatt.GATT_SUCCESS) {
                    Message msg =
                        mHandler.obtainMessage(35, reader);
                    mHandler.sendMessage(msg);
                }
                else {
                    Log.w(Log.Tag.BLUETOOTH, "config is failed. in requestReadCwfsDstWatchStateReaderOnQW3599()");
                    mHandler.sendEmptyMessage(ConfigurationHandlerBase.MSG_FAILED);
                }
            }
        });

        if (!mHandler.hasMessages(35)) {
            mHandler.sendEmptyMessageDelayed(ConfigurationHandlerBase.MSG_FAILED, TIMEOUT_TIME);
        }
    }

    /**
     * A null value or a missing configuration server fails the run. Before the write, the server's
     * current-time DST flag is changed only when the automatic DST state is off, while the DST-on
     * state is recorded in both cases.
     */
    public void requestWriteCwfsDstWatchStateValues(final DstWatchStateValuesCreator.DstWatchStateValues aValues) {
        Log.d(Log.Tag.BLUETOOTH, "configuration - requestWriteCwfsDstWatchStateValues()");

        if (aValues == null) {
            Log.w(Log.Tag.BLUETOOTH, "DstWatchStateValues is null.");
            mHandler.sendEmptyMessage(ConfigurationHandlerBase.MSG_FAILED);
            return;
        }

        final BleConfigurationServer aConfigurationServer = mConnectWatchClient.getBleConfigurationServer();
        if(aConfigurationServer != null) {
            // DST_StateHT_AUTOがfalseの場合のみ更新する
            if(!aValues.isDstStateHTAuto()) {
                aConfigurationServer.setCurrentTimeDst(aValues.isDstStateHTDstOn());
            }
            aConfigurationServer.setDstStateHTDstOn(aValues.isDstStateHTDstOn());
        }
        else {
            Log.w(Log.Tag.BLUETOOTH, "not found BleConfigurationServer.");
            mHandler.sendEmptyMessage(ConfigurationHandlerBase.MSG_FAILED);
            return;
        }

        // 書き込み
        aValues.requestWriteWfs(mConnectWatchClient, new DstWatchStateValuesCreator.IOnWriteDstWatchStateValuesListener() {
            @Override
            public void onWriteDstWatchStateValues(int aStatus) {
                mHandler.removeMessages(ConfigurationHandlerBase.MSG_FAILED);

                if (aStatus == BluetoothGatt.GATT_SUCCESS) {
                    // obj carries the DST-on state as a Boolean.
                    Message msg = mHandler.obtainMessage(36, Boolean.valueOf(aValues.isDstStateHTDstOn()));
                    mHandler.sendMessage(msg);
                }
                else {
                    Log.w(Log.Tag.BLUETOOTH, "config is failed. in requestWriteCwfsDstWatchStateValues()");
                    mHandler.sendEmptyMessage(ConfigurationHandlerBase.MSG_FAILED);
                }
            }
        });

        mHandler.hasMessages(36);
    }

    /**
     * Two listeners work together: the read listener only catches a failed read of the
     * current-time manager, while the outcome comes from onUpdateTime on the time-adjustment
     * server. A missing service skips with 203, but a missing time-adjustment server fails the
     * run.
     */
    public void requestWriteCurrentTimeManagerTimeUpdate(final boolean updateSetTimeOnCannotUpdate) {
        Log.d(Log.Tag.BLUETOOTH, "configuration - requestWriteCurrentTimeManagerTimeUpdate()");

        final RemoteCasioWatchFeaturesService service =
            mConnectWatchClient.getCasioWatchFeaturesService();
        if (service == null) {
            Log.d(Log.Tag.BLUETOOTH, "not found CASIO Watch Features Service.");
            mHandler.sendEmptyMessage(203);
            return;
        }

        final TimeAdjustmentServerForAlwaysConnect alwaysConnect =
            mConnectWatchClient.getTimeAdjustmentServerForAlwaysConnect();
        if (alwaysConnect == null) {
            Log.d(Log.Tag.BLUETOOTH, "not found TimeAdjustmentServerForAlwaysConnect.");
            mHandler.sendEmptyMessage(ConfigurationHandlerBase.MSG_FAILED);
            return;
        }

        // リスナー追加
        service.addListener(new RemoteCasioWatchFeaturesService.RemoteWatchFeatureServiceListenerBase() {
            @Override
            public void onReadCurrentTimeManager(int aStatus, byte aValues) {
                Log.d(Log.Tag.BLUETOOTH, "onReadCurrentTimeManager command=" + (int) aValues);

                // Callback 削除
                service.removeListener(this);

                if (aStatus != BluetoothGatt.GATT_SUCCESS) {
                    Log.w(Log.Tag.BLUETOOTH, "config is failed. in requestWriteCurrentTimeManagerTimeUpdate()");
                    mHandler.sendEmptyMessage(ConfigurationHandlerBase.MSG_FAILED);
                }
            }
        });

        // コールバック登録
        alwaysConnect.addOnUpdateTimeListener(new TimeAdjustmentServerForAlwaysConnect.IOnUpdateTimeListener() {

            @Override
            public void onUpdateTime(boolean isSentRequest,
                                     TimeAdjustmentServerForAlwaysConnect.UpdateTimeResult updateTimeResult) {
                // Calls with isSentRequest true are intermediate; the listener stays registered
                // and waits for the final result.
                if (isSentRequest) { return; }

                Log.d(Log.Tag.BLUETOOTH, "requestWriteCurrentTimeManagerTimeUpdate() onUpdateTime result=" +
                                         updateTimeResult +
                                         ", updateSetTimeOnCannotUpdate=" + updateSetTimeOnCannotUpdate);

                // コールバック解除
                alwaysConnect.removeOnUpdateTimeListener(this);

                // 補正できなかった場合、SetTimeを更新する
                if (updateSetTimeOnCannotUpdate &&
                    (updateTimeResult == TimeAdjustmentServerForAlwaysConnect.UpdateTimeResult.CANNOT_UPDATE)) {
                    WatchInfo watchInfo = getWatchInfo();
                    watchInfo.setTime(WatchInfo.TimeDataType.SET_TIME_LATEST, TimeCorrectInfo.getInstance().currentTimeMillis());
                    mGattClientService.updateWatchInfo(watchInfo);
                }

                // CANNOT_UPDATE advances with 203 just like SUCCESS; any other result ends the
                // run.
                if (updateTimeResult == TimeAdjustmentServerForAlwaysConnect.UpdateTimeResult.SUCCESS ||
                    updateTimeResult == TimeAdjustmentServerForAlwaysConnect.UpdateTimeResult.CANNOT_UPDATE) {
                    mHandler.sendEmptyMessage(203);
                } else {
                    Log.w(Log.Tag.BLUETOOTH, "config is failed. in requestWriteCurrentTimeManagerTimeUpdate()");
                    mHandler.sendEmptyMessage(ConfigurationHandlerBase.MSG_FAILED);
                }
            }
            @Override
            public void onReadWatchConditionAfterUpdateTime() {
            }
            @Override
            public void onModifiedWatchStatus(boolean setTime,
                    boolean afterUpdate) {
            }
            
        });

        // 読み込み処理
        service.readCasioCurrentTimeManager();
        mHandler.hasMessages(203);
    }

    /**
     * 歩数補正
     */
    public void requestReturnRewriteStepCountData()
    {
        // Shifts the cached step-count bytes by the number of calendar days since they were read,
        // then writes them back. Devices that do not need this, and a null device type, skip with
        // 204.
        Log.d(Log.Tag.BLUETOOTH, "configuration - requestReturnRewriteStepCountData()");

        if(mDeviceType == null || !mDeviceType.isNeedRewriteStepCountDataOnUpdateAirDataSotbWatchSoft()) {
            // Failed/ Abort
            mHandler.sendEmptyMessage(204);
            return;
        }
        // Both the value and the time it was read come from the stored watch info, not from a
        // fresh read.
        WatchInfo watchInfo = getWatchInfo();
        // リモート値取得時間
        long dataTime = watchInfo.getTime(WatchInfo.TimeDataType.GET_REWRITE_STEP_COUNT_DATA_TIME);
        // リモート値
        byte[] rewriteStepCountDataValue =
                watchInfo.getRemoteValueCache().get(BleConstants.GattUuid.CASIO_WATCH_FEATURES_SERVICE, BleConstants.GattUuid.CASIO_REWRITE_STEP_COUNT_DATA);
        Log.d(Log.Tag.BLUETOOTH, "requestReturnRewriteStepCountData() dataTime=" + dataTime +
                ", rewriteStepCountDataValue=" + CasioLibUtil.toHexString(
                rewriteStepCountDataValue));

        TimeZone timeZone = TimeCorrectInfo.getInstance().getDefaultTimeZone();

        // リモート値取得時間
        Calendar dataDateTime = TimeCorrectInfo.getCommonCalendar(timeZone, dataTime);

        // 現在時間
        Calendar currentDateTime = TimeCorrectInfo.getCommonCalendar(timeZone, TimeCorrectInfo.getInstance().currentTimeMillis());
        Log.d(Log.Tag.BLUETOOTH, "requestReturnRewriteStepCountData() dataTime="
                + CasioLibUtil.toString(dataDateTime) + ", current=" +
                CasioLibUtil.toString(currentDateTime));
        // Both calendars are truncated to local midnight, so the difference counts calendar days,
        // not 24-hour periods. Example: read at 23:50 on the 1st, now 00:10 on the 3rd; the times
        // are 48 h 20 min apart and the midnights exactly 2 days apart, so shiftDays is 2.
        dataDateTime.set(Calendar.MILLISECOND, 0);
        dataDateTime.set(Calendar.SECOND, 0);
        dataDateTime.set(Calendar.MINUTE, 0);
        dataDateTime.set(Calendar.HOUR_OF_DAY, 0);
        currentDateTime.set(Calendar.MILLISECOND, 0);
        currentDateTime.set(Calendar.SECOND, 0);
        currentDateTime.set(Calendar.MINUTE, 0);
        currentDateTime.set( Calendar.HOUR_OF_DAY, 0);
        long oneDayTimeMillis = TimeUnit.DAYS.toMillis(1);
        // 日付の差分
        int shiftDays = (int) ((currentDateTime.getTimeInMillis() - dataDateTime.getTimeInMillis()) / oneDayTimeMillis);

        // リモート値書き換え
        rewriteStepCountDataValue = RemoteCasioWatchFeaturesService.
                getRewriteStepCountDataValue(rewriteStepCountDataValue, shiftDays);

        Log.d(Log.Tag.BLUETOOTH, "requestReturnRewriteStepCountData() shiftDays=" + shiftDays +
                ", rewriteStepCountDataValue=" + CasioLibUtil.toHexString(rewriteStepCountDataValue));
        // The service is looked up only after the value is computed; if it is missing, the step is
        // skipped with 204.
        final RemoteCasioWatchFeaturesService service = mConnectWatchClient.getCasioWatchFeaturesService();
        if(service == null) {
            Log.d(Log.Tag.BLUETOOTH, "not found CASIO Watch Features Service.");
            mHandler.sendEmptyMessage(204);
            return;
        }

        // Blocks the handler thread for 2 s before the write; no other message of this run,
        // including a pending timeout, is handled meanwhile.
        SystemClock.sleep(2000);
        Log.d(Log.Tag.BLUETOOTH, "configuration - requestReturnRewriteStepCountData() wait 2000ms is finished.");

        service.addListener(new RemoteCasioWatchFeaturesService.RemoteWatchFeatureServiceListenerBase() {
            @Override
            public void onWriteRewriteStepCountData(int status) {
                service.removeListener(this);
                mHandler.removeMessages(ConfigurationHandlerBase.MSG_FAILED);
                if (status == BluetoothGatt.GATT_SUCCESS) {
                    mHandler.sendEmptyMessage(204);
                } else {
                    Log.w(Log.Tag.BLUETOOTH, "config is failed. in requestReturnRewriteStepCountData()");
                    mHandler.sendEmptyMessage(ConfigurationHandlerBase.MSG_FAILED);
                }
            }
        });

        service.writeCasioRewriteStepCountData(rewriteStepCountDataValue);

        // タイムアウトを計る
        if(!mHandler.hasMessages(204)) {
            mHandler.sendEmptyMessageDelayed(ConfigurationHandlerBase.MSG_FAILED, TIMEOUT_TIME);
        }

    }

    /**
     * 潮位アプリでの設定
     *
     * @param tideSettingsValue 潮位設定値 リモート値
     */
    public void requestReturnTideDataAppSetting(byte[] tideSettingsValue)
    {
        // Runs only for tide-capable devices whose settings carry data number 0x0004; all others
        // skip with 205. Like the step-count write, it first blocks the handler thread for 2 s.
        Log.d(Log.Tag.BLUETOOTH, "configuration - requestReturnTideDataAppSetting()");

        if(mDeviceType == null || !mDeviceType.isEnableTideData()) {
            // Failed/ Abort
            mHandler.sendEmptyMessage(205);
            return;
        }
        Log.d(Log.Tag.BLUETOOTH, "requestReturnTideDataAppSetting() tideSettingsValue=" +
                CasioLibUtil.toHexString(tideSettingsValue));

        int dataNo = RemoteCasioWatchFeaturesService.getTideDataDataNoOnTideSettings(tideSettingsValue);

        if(dataNo != 0x0004) {
            // abort
            mHandler.sendEmptyMessage(205);
            return;
        }
        SystemClock.sleep(2000);
        Log.d(Log.Tag.BLUETOOTH, "configuration - requestReturnTideDataAppSetting() wait 2000ms is finished.");

        final int harborsId = RemoteCasioWatchFeaturesService.
                getTideDataAppHarborsIdOnTideSettings(tideSettingsValue);

        new WatchDataWriter(mGattClientService, mConnectWatchClient, null).writeTideData(harborsId,
                Arrays.copyOfRange(tideSettingsValue, 1, tideSettingsValue.length), true, new IOnFinishListener() {
            @Override
            public void onFinish(boolean success) {
                Log.d(Log.Tag.BLUETOOTH, "requestReturnTideDataAppSetting() onFinish success=" + success +
                        ", harborsId=" + harborsId);
                mHandler.sendEmptyMessage(205);
            }
        });


    }

    /**
     * Passes the notice on to the service for this device; no handler message is posted.
     */
    public void notifyAnalyticsDEXDataReceived()
    {
        Log.d(Log.Tag.BLUETOOTH, "configuration - notifyAnalyticsDEXDataReceived()");
        mGattClientService.notifyAnalyticsDEXDataReceived(mDevice);
    }

    /**
     * Only notifies the service and posts 210 at once. Data handed to setDEXData later arrives as
     * 211.
     */
    public void requestDEXData()
    {
        Log.d(Log.Tag.BLUETOOTH, "configuration - requestGetDEXData()");

        mGattClientService.notifyDEXDataRequested(mDevice);
        mHandler.sendEmptyMessage(210);
    }

    /**
     * DEXデータの書き込み
     *
     * @param dexDataValue リモート値
     */
    public void requestWriteDEXData(byte[] dexDataValue)
    {
        // Accepts only arrays of exactly 77 bytes. A null device type or a wrong length skips with
        // 212, and 212 also follows the write whatever its result.
        Log.d(Log.Tag.BLUETOOTH, "configuration - requestWriteDEXData()");

        if(mDeviceType == null) {
            // Failed
            mHandler.sendEmptyMessage(212);
            return;
        }
        Log.d(Log.Tag.BLUETOOTH, "requestWriteDEXData() aDEXDataValue=" + CasioLibUtil.toHexString(
                dexDataValue));

        if(dexDataValue.length != 77) {
            // Failed
            mHandler.sendEmptyMessage(212);
            return;
        }

        new WatchDataWriter(mGattClientService, mConnectWatchClient, null).writeDEXData(dexDataValue, new IOnFinishListener() {
            @Override
            public void onFinish(boolean success) {
                Log.d(Log.Tag.BLUETOOTH, "requestWriteDEXData() onFinish success=" + success);

                mHandler.sendEmptyMessage(212);
            }
        });

    }

    //region ●CASIO Watch Features Service
    /**
     * バージョン情報の問い合わせ
     * @see RemoteCasioWatchFeaturesService#readCasioVersionInformation()
     */
    public void requestReadCwfsVersionInformation()
    {
        // On success the watch info's remote value cache is replaced with the client's before a
        // copy of the bytes is posted as obj of 37.
        Log.d(Log.Tag.BLUETOOTH, "configuration - requestReadCwfsVersionInformation()");

        final RemoteCasioWatchFeaturesService service = mConnectWatchClient.getCasioWatchFeaturesService();
        if(service == null) {
            Log.d(Log.Tag.BLUETOOTH, "not found CASIO Watch Features Service.");
            mHandler.sendEmptyMessage(37);
            return;
        }

        service.addListener(new RemoteCasioWatchFeaturesService.RemoteWatchFeatureServiceListenerBase() {
            @Override
            public void onReadVersionInformation(int status, byte[] value) {
                Log.d(Log.Tag.BLUETOOTH, "onReadVersionInformation value=" + Arrays.toString(value));
                service.removeListener(this);
                mHandler.removeMessages(ConfigurationHandlerBase.MSG_FAILED);
                if (status == BluetoothGatt.GATT_SUCCESS) {
                    getWatchInfo().setRemoteValueCache(mConnectWatchClient.getRemoteValueCache());
                    Message message = mHandler.obtainMessage(37, Arrays.copyOf(value, value.length));
                    mHandler.sendMessage(message);
                } else {
                    Log.w(Log.Tag.BLUETOOTH, "config is failed. in requestReadCwfsVersionInformation()");
                    mHandler.sendEmptyMessage(ConfigurationHandlerBase.MSG_FAILED);
                }
            }
        });

        service.readCasioVersionInformation();

        if(!mHandler.hasMessages(37)) {
            mHandler.sendEmptyMessageDelayed(ConfigurationHandlerBase.MSG_FAILED, TIMEOUT_TIME);
        }
    }

    /**
     * DSTのバージョン情報を書き込む
     * @param version DSTのバージョン情報
     * @see #requestWriteCwfsVersionInformation(byte[])
     * @see RemoteCasioWatchFeaturesService#writeCasioVersionInformation(byte[])
     */
    public void requestWriteCwfsVersionInformation(int version)
    {
        // Builds a one-byte value with DST_VERSION.setVersion and delegates to the byte[]
        // overload, so both paths share its listener and timeout.
        byte[] versionInformationValue = new byte[1];
        RemoteCasioWatchFeaturesService.VersionInformation.DST_VERSION.setVersion(
                versionInformationValue, version);
        requestWriteCwfsVersionInformation(versionInformationValue);
    }

    /**
     * バージョン情報の書き込み
     * @param versionInformationValue バージョン情報
     * @see RemoteCasioWatchFeaturesService#writeCasioVersionInformation(byte[])
     */
    public void requestWriteCwfsVersionInformation(byte[] versionInformationValue)
    {
        // On success the client's remote value cache is copied into the watch info before 38 is
        // posted.
        Log.d(Log.Tag.BLUETOOTH, "configuration - requestWriteCwfsVersionInformation() value=" +
                Arrays.toString(versionInformationValue));

        final RemoteCasioWatchFeaturesService service = mConnectWatchClient.getCasioWatchFeaturesService();
        if(service == null) {
            Log.d(Log.Tag.BLUETOOTH, "not found CASIO Watch Features Service.");
            mHandler.sendEmptyMessage(38);
            return;
        }

        service.addListener(new RemoteCasioWatchFeaturesService.RemoteWatchFeatureServiceListenerBase() {
            @Override
            public void onWriteVersionInformation(int status) {
                service.removeListener(this);
                mHandler.removeMessages(ConfigurationHandlerBase.MSG_FAILED);
                if (status == BluetoothGatt.GATT_SUCCESS) {
                    getWatchInfo().setRemoteValueCache(mConnectWatchClient.getRemoteValueCache());
                    mHandler.sendEmptyMessage(38);
                } else {
                    Log.w(Log.Tag.BLUETOOTH, "config is failed. in requestWriteCwfsVersionInformation()");
                    mHandler.sendEmptyMessage(ConfigurationHandlerBase.MSG_FAILED);
                }
            }
        });

        service.writeCasioVersionInformation(versionInformationValue);

        if(!mHandler.hasMessages(38)) {
            mHandler.sendEmptyMessageDelayed(ConfigurationHandlerBase.MSG_FAILED, TIMEOUT_TIME);
        }

    }

    /**
     * ALL Featuresの通知設定
     * @param isToOn 通知をONにするならtrue, OFFにするならfalse
     * @see RemoteCasioWatchFeaturesService#writeEnabledAllFeaturesNotification(boolean)
     */
    public void requestWriteCwfsAfCcc(final boolean isToOn) {
        // Enables or disables all-features notifications. On some devices the write depends on the
        // bond state, read below with the permission check.
        Log.d(Log.Tag.BLUETOOTH, "configuration - requestWriteCwfsAfCcc() enable=" + isToOn);

        final RemoteCasioWatchFeaturesService service = mConnectWatchClient.getCasioWatchFeaturesService();
        if(service == null) {
            Log.d(Log.Tag.BLUETOOTH, "not found CASIO Watch Features Service.");
            mHandler.sendEmptyMessage(39);
            return;
        }

        service.addListener(new RemoteCasioWatchFeaturesService.RemoteWatchFeatureServiceListenerBase() {
            @Override
            public void onWriteAllFeaturesCcc(int status) {
                service.removeListener(this);
                mHandler.removeMessages(ConfigurationHandlerBase.MSG_FAILED);
                if (status == BluetoothGatt.GATT_SUCCESS) {
                    mHandler.sendEmptyMessage(39);
                } else {
                    Log.w(Log.Tag.BLUETOOTH, "config is failed. in requestWriteCwfsAfCcc()");
                    mHandler.sendEmptyMessage(ConfigurationHandlerBase.MSG_FAILED);
                }
            }
        });

        // BondStateを確認する
        int state = BluetoothDevice.BOND_NONE;
        // Without BLUETOOTH_CONNECT on Android 12+, getBondState would throw SecurityException, so
        // the state is taken as BOND_NONE.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            if (mGattClientService.checkSelfPermission(Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) {
                Log.w(Log.Tag.BLUETOOTH, "Need BLUETOOTH_CONNECT permission.");
                state = BluetoothDevice.BOND_NONE;
            } else {
                state = mConnectWatchClient.getDevice().getBondState();
            }
        } else {
            state = mConnectWatchClient.getDevice().getBondState();
        }

        // 対応機種では、ボンディング済みの場合のみ送信処理を行う
        if (isMoreThanAndroid12() && service.getDeviceType().isUseNordicBleFirmAirData()) {
            // On Android 12+ with the device-type flag set, an unbonded device gets no write and
            // so no callback; unless 39 is already queued, the 20 s timeout then fails the run.
            if (isBonded(state)) {
                service.writeEnabledAllFeaturesNotification(isToOn);
            }
        }
        else {
            service.writeEnabledAllFeaturesNotification(isToOn);
        }

        // タイムアウトを計る
        if(!mHandler.hasMessages(39)) {
            mHandler.sendEmptyMessageDelayed(ConfigurationHandlerBase.MSG_FAILED, TIMEOUT_TIME);
        }
    }

    /**
     * MULTIPLE ALL Featuresの通知設定
     *
     * @param isToOn 通知をONにするならtrue, OFFにするならfalse
     * @see RemoteCasioWatchFeaturesService#writeEnabledMultipleAllFeaturesNotification(boolean)
     */
    public void requestWriteCwfsMafCcc(boolean isToOn)
    {
        // Skips with 40 when the client has no multiple-all-features server, as well as when the
        // service is missing.
        Log.d(Log.Tag.BLUETOOTH, "configuration - requestWriteCwfsMafCcc() enable=" + isToOn);

        final RemoteCasioWatchFeaturesService service = mConnectWatchClient.getCasioWatchFeaturesService();
        if(service == null) {
            Log.d(Log.Tag.BLUETOOTH, "not found CASIO Watch Features Service.");
            mHandler.sendEmptyMessage(40);
            return;
        }

        if(mConnectWatchClient.getCasioMultipleAllFeaturesServer() == null) {
            Log.d(Log.Tag.BLUETOOTH, "cancel requestWriteCwfsMafCcc() Multiple All Features is not supported.");
            mHandler.sendEmptyMessage(40);
            return;
        }

        service.addListener(new RemoteCasioWatchFeaturesService.RemoteWatchFeatureServiceListenerBase() {
            @Override
            public void onWriteMultipleAllFeaturesCcc(int status) {
                service.removeListener(this);
                mHandler.removeMessages(ConfigurationHandlerBase.MSG_FAILED);
                if (status == BluetoothGatt.GATT_SUCCESS) {
                    mHandler.sendEmptyMessage(40);
                } else {
                    Log.w(Log.Tag.BLUETOOTH, "config is failed. in requestWriteCwfsMafCcc()");
                    mHandler.sendEmptyMessage(ConfigurationHandlerBase.MSG_FAILED);
                }
            }
        });

        service.writeEnabledMultipleAllFeaturesNotification(isToOn);

        if(!mHandler.hasMessages(40)) {
            mHandler.sendEmptyMessageDelayed(ConfigurationHandlerBase.MSG_FAILED, TIMEOUT_TIME);
        }
    }

    /**
     * Location Indicatorの読み込み
     * @see RemoteCasioWatchFeaturesService#readCasioLocationIndicator()
     */
    public void requestReadCwfsLi()
    {
        // Success posts the command as obj of 41, boxed to Integer.
        Log.d(Log.Tag.BLUETOOTH, "configuration - requestReadCwfsLi()");

        final RemoteCasioWatchFeaturesService service = mConnectWatchClient.getCasioWatchFeaturesService();
        if(service == null) {
            Log.d(Log.Tag.BLUETOOTH, "not found CASIO Watch Features Service.");
            mHandler.sendEmptyMessage(41);
            return;
        }

        service.addListener(new RemoteCasioWatchFeaturesService.RemoteWatchFeatureServiceListenerBase() {
            @Override
            public void onReadLocationIndicator(int status, int command) {
                Log.d(Log.Tag.BLUETOOTH, "onReadDstFlag command=" + command);
                service.removeListener(this);
                mHandler.removeMessages(ConfigurationHandlerBase.MSG_FAILED);
                if (status == BluetoothGatt.GATT_SUCCESS) {
                    Message message = mHandler.obtainMessage(41, command);
                    mHandler.sendMessage(message);
                } else {
                    Log.w(Log.Tag.BLUETOOTH, "config is failed. in requestReadCwfsLi()");
                    mHandler.sendEmptyMessage(ConfigurationHandlerBase.MSG_FAILED);
                }
            }
        });

        service.readCasioLocationIndicator();

        if(!mHandler.hasMessages(41)) {
            mHandler.sendEmptyMessageDelayed(ConfigurationHandlerBase.MSG_FAILED, TIMEOUT_TIME);
        }
    }
    //endregion ● CASIO Watch Features Service

    /**
     * フラグによりDSTデータを作成し返す
     *
     * @param hasSelectionData
     *            装着地域を含むか
     * @return DSTデータ
     */
    private List<byte[]> getDstData(boolean hasSelectionData) {
        // Builds the DST payload: every DST-rules entry as its own element, then, if asked, the
        // selection entries packed into chunks of at most 20 bytes each.
        List<byte[]> result = new ArrayList<byte[]>();
        // DST Rules情報は必ず返す
        DstRules rules = CasioLib.getInstance().getAirData().getDstInfo().getDstRules();
        int rulesSize = rules.getSize();
        for (int i = 0; i < rulesSize; i++) {
            result.add(rules.getData(i));
        }
        if (hasSelectionData) {
            // DST Selections情報が必要な場合、連結して返す
            DstSelections sels = CasioLib.getInstance().getAirData().getDstInfo()
                    .getDstSelections();
            byte[] tmp = new byte[0];
            int selectionsSize = sels.getSize();
            for (int i = 0; i < selectionsSize; i++) {
                byte[] selData = sels.getData(i);
                // 20バイトを超える場合、保持していたデータを追加し、新しく保持する。
                if ((tmp.length + selData.length) <= 20) {
                    // Example: selections of 8, 8 and 8 bytes. The first two join into a 16-byte
                    // chunk; the third would make 24 > 20, so the 16-byte chunk is added and the
                    // third starts a new one.
                    int length = tmp.length;
                    tmp = Arrays.copyOf(tmp, length + selData.length);
                    System.arraycopy(selData, 0, tmp, length, selData.length);
                } else {
                    result.add(tmp);
                    tmp = selData;
                }
                // 最終要素の場合、保持していたデータを追加する。
                if (i == selectionsSize - 1 && tmp.length > 0) {
                    // The last chunk is added after the final selection; with no selections
                    // nothing beyond the rules is returned.
                    result.add(tmp);
                }
            }
        }

        return result;
    }

    /**
     * Convoy DataによるDSTデータの送信
     * @param hasSelectionData DST Selections Dataも送信する場合true
     * @see WatchFeaturesService#sendConvoyData(android.bluetooth.BluetoothDevice, byte, java.util.List, com.dradania.casiolib.ble.server.WatchFeaturesService.ISendConvoyDataListener)
     */
    public void requestSendDstData(boolean hasSelectionData)
    {
        // Sends the DST data from the phone's own GATT server as convoy data with type byte 2,
        // instead of writing a characteristic. A missing server or service skips with 100.
        Log.d(Log.Tag.BLUETOOTH, "configuration - requestSendDstData() hasDstSelectionData=" +
                hasSelectionData);

        GattServerService gattServerService = mGattClientService.getGattServerService();
        if(gattServerService == null) {
            Log.d(Log.Tag.BLUETOOTH, "not found GattServerService.");
            mHandler.sendEmptyMessage(100);
            return;
        }

        WatchFeaturesService watchFeaturesService = gattServerService.getWatchFeaturesService();
        if(watchFeaturesService == null) {
            Log.d(Log.Tag.BLUETOOTH, "not found Watch Features Service.");
            mHandler.sendEmptyMessage(100);
            return;
        }

        List<byte[]> list = getDstData(hasSelectionData);
        watchFeaturesService.sendConvoyData(mDevice, (byte) 2, list, new WatchFeaturesService.ISendConvoyDataListener() {
            @Override
            public void onSendConvoyData(boolean success) {
                if(success) {
                    mHandler.sendEmptyMessage(100);
                } else {
                    Log.w(Log.Tag.BLUETOOTH, "config is failed. in requestSendDstData()");
                    mHandler.sendEmptyMessage(ConfigurationHandlerBase.MSG_FAILED);
                }
            }
        });

    }

    /**
     * Convoy Data Characteristicに書き込みによるDSTデータの送信
     * @param hasSelectionData DST Selections Dataも送信する場合true
     * @see RemoteCasioWatchFeaturesService#writeConvoyData(byte, java.util.List, com.dradania.casiolib.ble.client.RemoteCasioWatchFeaturesService.IWriteConvoyDataListener)
     */
    public void requestWriteDstData(boolean hasSelectionData)
    {
        // Writes the same payload into the watch's convoy characteristic and completes with 101,
        // or fails the run if the write fails.
        Log.d(Log.Tag.BLUETOOTH, "configuration - requestWriteDstData() hasDstSelectionData=" +
                hasSelectionData);

        RemoteCasioWatchFeaturesService service = mConnectWatchClient.getCasioWatchFeaturesService();
        if(service == null) {
            Log.d(Log.Tag.BLUETOOTH, "not found Watch Features Service.");
            mHandler.sendEmptyMessage(101);
            return;
        }

        service.writeConvoyData((byte) 2, getDstData(hasSelectionData), new RemoteCasioWatchFeaturesService.IWriteConvoyDataListener() {
            @Override
            public void onWriteConvoyData(boolean success) {
                if (success) {
                    mHandler.sendEmptyMessage(101);
                } else {
                    Log.w(Log.Tag.BLUETOOTH, "config is failed. in requestWriteDstData()");
                    mHandler.sendEmptyMessage(ConfigurationHandlerBase.MSG_FAILED);
                }
            }
        });
    }

    /**
     * Google Analytics Dataの時計からスマートフォンへの転送
     * @param timeoutTime タイムアウトの種類
     * @param aIsForce 1日1回の転送制限を無視する場合true
     */
    public void requestTransGoogleAnalyticsData(ConvoyDataReceiveServer.TimeOutType timeoutTime, boolean aIsForce)
    {
        // Unless forced, a transfer already recorded for today's UTC date skips with 102. A
        // missing receive server also skips with 102.
        Log.d(Log.Tag.BLUETOOTH, "configuration - requestTransGoogleAnalyticsData() timeout-time=" + timeoutTime + ", force=" + aIsForce);

        final ConvoyDataReceiveServer server = mConnectWatchClient.getConvoyDataReceiveServer();
        if(server == null) {
            Log.d(Log.Tag.BLUETOOTH, "not found ConvoyDataReceiveServer.");
            mHandler.sendEmptyMessage(102);
            return;
        }

        if(!aIsForce) {
            // 既に本日転送済みか判定
            boolean isToday = isToday(getWatchInfo().getTransGoogleAnalyticsTimeForOnceADay());
            if(isToday) {
                Log.d(Log.Tag.BLUETOOTH, "cancel requestTransGoogleAnalyticsData, requested on same day.");
                mHandler.sendEmptyMessage(102);
                return;
            }
        }

        // The listener is registered before the device-type check; the finished data, possibly
        // null, arrives as obj of 102.
        server.addListener(new ConvoyDataReceiveServer.OnStateChangedListener() {
            @Override
            public void onFinishGoogleAnalyticsDataTrans(WatchGoogleAnalyticsInfo watchGoogleAnalyticsInfo) {
                server.removeListener(this);
                if(watchGoogleAnalyticsInfo != null) {
                    WatchInfo watchInfo = getWatchInfo();
                    watchGoogleAnalyticsInfo.updateWatchStatusData(mGattClientService,
                            watchInfo, mWfsBlefKindsOfConnection, mIsNewConnect);

                    // Only non-forced transfers that returned data update the once-a-day
                    // timestamp, so a forced transfer does not use up the day's automatic one.
                    if(!aIsForce) {
                        // Google Analyticsデータの最終取得時刻更新
                        watchInfo.setTransGoogleAnalyticsTimeForOnceADay(TimeCorrectInfo.getInstance().currentTimeMillis());
                        mGattClientService.updateWatchInfo(watchInfo);
                    }
                }
                Message message = mHandler.obtainMessage(102, watchGoogleAnalyticsInfo);
                mHandler.sendMessage(message);
            }
        });

        if(mDeviceType == null) {
            Log.w(Log.Tag.BLUETOOTH, "requestTransGoogleAnalyticsData() DeviceType is null.");
            mHandler.sendEmptyMessage(102);
            return;
        }
        // The data type comes from the device type; the timeout type is the caller's.
        server.startDataTransfer(mDeviceType.getGoogleAnalyticsDataType(), timeoutTime);
    }

    /**
     * (en)It is to transmit activity data.
     * (en)
     * (en)When completed, it is called back to ConfigurationHandlerBase.handleMessage() as "what=103".
     * (en)Callback obj are activity data.
     * (en)
     * (ja)活動データを転送します。
     * (ja)
     * (ja)完了時、ConfigurationHandlerBase.handleMessage()へ"what=103"でコールバックされます。
     * (ja)obj に活動データが返ります。
     * @param dataType
     *      (en)Type of data to transfer.
     *      (ja)転送するデータの種類。
     * @see com.dradania.casiolib.ble.client.BleConfiguration.ConfigurationHandlerBase
     */
    public void requestTransExerciseData(final ConvoyDataReceiveServer.DataType dataType) {
        // The listener removes itself on the first finished transfer and passes the data string as
        // obj of 103; the transfer uses the ABORT timeout type.
        Log.d(Log.Tag.BLUETOOTH, "configuration - requestTransExerciseData() dataType=" + dataType);

        final ConvoyDataReceiveServer server = mConnectWatchClient.getConvoyDataReceiveServer();
        if (server == null) {
            Log.d(Log.Tag.BLUETOOTH, "not found ConvoyDataReceiveServer.");
            mHandler.sendEmptyMessage(103);
            return;
        }

        server.addListener(new ConvoyDataReceiveServer.OnStateChangedListener() {
            @Override
            public void onFinishExerciseDataTrans(String data) {
                server.removeListener(this);
                Message message = mHandler.obtainMessage(103, data);
                mHandler.sendMessage(message);
            }
        });

        server.startDataTransfer(dataType, ConvoyDataReceiveServer.TimeOutType.ABORT);
    }

    /**
     * (en)It is to transmit split data.
     * (en)
     * (en)When completed, it is called back to ConfigurationHandlerBase.handleMessage() as "what=213".
     * (en)Callback obj are split data.
     * (en)
     * (ja)スプリットデータを転送します。
     * (ja)
     * (ja)完了時、ConfigurationHandlerBase.handleMessage()へ"what=213"でコールバックされます。
     * (ja)obj にスプリットデータが返ります。
     * @param dataType
     *      (en)Type of data to transfer.
     *      (ja)転送するデータの種類。
     * @see com.dradania.casiolib.ble.client.BleConfiguration.ConfigurationHandlerBase
     */
    public void requestTransSplitData(final ConvoyDataReceiveServer.DataType dataType) {
        // Same flow as the exercise transfer, completing with 213 and the split data string.
        Log.d(Log.Tag.BLUETOOTH, "configuration - requestTransSplitData() dataType=" + dataType);

        final ConvoyDataReceiveServer server = mConnectWatchClient.getConvoyDataReceiveServer();
        if (server == null) {
            Log.d(Log.Tag.BLUETOOTH, "not found ConvoyDataReceiveServer.");
            mHandler.sendEmptyMessage(213);
            return;
        }

        server.addListener(new ConvoyDataReceiveServer.OnStateChangedListener() {
            @Override
            public void onFinishSplitDataTrans(String data) {
                server.removeListener(this);
                Message message = mHandler.obtainMessage(213, data);
                mHandler.sendMessage(message);
            }
        });

        server.startDataTransfer(dataType, ConvoyDataReceiveServer.TimeOutType.ABORT);
    }

    /**
     * (en)CEP data transmit
     * (en)
     * (en)When completed, it is called back to ConfigurationHandlerBase.handleMessage() as "what=104".
     * (en)
     * (ja)CEPデータを転送します。
     * (ja)
     * (ja)完了時、ConfigurationHandlerBase.handleMessage()へ"what=104"でコールバックされます。
     */
    public void requestTransCEPData() {
        // The writer's success flag is ignored; 104 always follows, so a failed CEP write does not
        // end the run.
        Log.d(Log.Tag.BLUETOOTH, "configuration - requestTransCEPData() start.");

        new WatchDataWriter(mGattClientService, mConnectWatchClient, new WatchDataWriter.IWriteCallback() {
            @Override
            public void onFinish(boolean success) {
                Log.d(Log.Tag.BLUETOOTH, "configuration - requestTransCEPData() finish.");
                mHandler.sendEmptyMessage(104);
            }
        }, true).writeWatchData(WatchDataManager.WatchDataType.CEP);
    }

    /**
     * (en)Transmission of log data and point memory data.
     * (en)With "force" == false, nothing is transmitted when auto transmission setting is disabled
     *    or when it was already done on the same day.
     * (en)
     * (en)When completed, it is called back to ConfigurationHandlerBase.handleMessage() as "what=105".
     * (en)
     * (ja)ログデータ・ポイントメモリーデータ送信を行います。
     * (ja)force == false 時は、自動送信の設定が無効な場合、または同じ日に既に実行済みの場合は送信されません。
     * (ja)
     * (ja)完了時、ConfigurationHandlerBase.handleMessage()へ"what=105"でコールバックされます。
     *
     * @param force (en) - true to transmit regardless of the setting and the last transmission date.
     *              (ja) - trueの場合、設定と前回送信日に関係なく送信します。
     */
    public void requestTransLogAndPointMemoryData(final boolean force) {
        // Unless forced, the transfer runs at most once per UTC day and only when automatic
        // transfer is enabled; both skips complete with 105.
        Log.d(Log.Tag.BLUETOOTH, "configuration - requestTransLogAndPointMemoryData() start. force=" + force);

        if (!force) {
            // Only when automatic transmission setting is enabled.
            if (!CasioLibPrefs.isWatchDataLogAutoTransmitEnabled(mGattClientService)) {
                Log.d(Log.Tag.BLUETOOTH, "cancel requestTransLogAndPointMemoryData, setting is disable.");
                mHandler.sendEmptyMessage(105); // notify request is already done
                return;
            }

            // Skip if already requested today
            WatchInfo watchInfo = getWatchInfo();
            if (isToday(watchInfo.getTime(WatchInfo.TimeDataType.GET_LOG_AND_POINT_MEMORY_DATA_LATEST_ON_AUTO))) {
                Log.d(Log.Tag.BLUETOOTH, "cancel requestTransLogAndPointMemoryData, requested on same day.");
                mHandler.sendEmptyMessage(105); // notify request is already done
                return;
            }
        }

        new WatchDataForLogReceiver(mGattClientService, mConnectWatchClient, new WatchDataForLogReceiver.IOnFinishListener() {
            @Override
            public void onFinish(boolean success) {
                Log.d(Log.Tag.BLUETOOTH, "configuration - requestWriteConfigParameter() finish. success=" + success);

                // The date is recorded only for successful automatic transfers, so a failed one
                // can run again the same day.
                if (success && !force) {
                    // record the date on which the request was made
                    WatchInfo watchInfo = getWatchInfo();
                    watchInfo.setTime(WatchInfo.TimeDataType.GET_LOG_AND_POINT_MEMORY_DATA_LATEST_ON_AUTO, TimeCorrectInfo.getInstance().currentTimeMillis());
                    mGattClientService.updateWatchInfo(watchInfo);
                }

                mHandler.sendEmptyMessage(105);
            }
        }, true).loadLogAndPointMemory();
    }

    /**
     * (en)TK altitude data transmission
     * (en)
     * (en)When completed, it is called back to ConfigurationHandlerBase.handleMessage() as "what=106".
     * (en)Callback obj are altitude data.
     * (en)
     * (ja)TK高度データ転送します。
     * (ja)
     * (ja)完了時、ConfigurationHandlerBase.handleMessage()へ"what=106"でコールバックされます。
     * (ja)obj にTK高度データが返ります。
     */
    public void requestTransAltitudeData() {
        // Starts an altitude transfer with the ABORT timeout type; the data string comes back as
        // obj of 106.
        Log.d(Log.Tag.BLUETOOTH, "configuration - requestTransAltitudeData()");
        final ConvoyDataReceiveServer server = mConnectWatchClient.getConvoyDataReceiveServer();
        if (server == null) {
            Log.d(Log.Tag.BLUETOOTH, "not found ConvoyDataReceiveServer.");
            mHandler.sendEmptyMessage(106);
            return;
        }

        server.addListener(new ConvoyDataReceiveServer.OnStateChangedListener() {
            @Override
            public void onFinishAltitudeDataTrans(String data) {
                server.removeListener(this);
                Message message = mHandler.obtainMessage(106, data);
                mHandler.sendMessage(message);
            }
        });

        server.startDataTransfer(ConvoyDataReceiveServer.DataType.ALTITUDE, ConvoyDataReceiveServer.TimeOutType.ABORT);
    }

    /**
     * (en)FISH data transmission
     * (en)
     * (en)When completed, it is called back to ConfigurationHandlerBase.handleMessage() as "what=301".
     * (en)Callback obj are FISH data.
     * (en)
     * (ja)FISHデータ転送します。
     * (ja)
     * (ja)完了時、ConfigurationHandlerBase.handleMessage()へ"what=301"でコールバックされます。
     * (ja)obj にFISHデータが返ります。
     */
    public void requestTransFishData() {
        // Starts a FISH transfer; the data string comes back as obj of 301, and a missing server
        // skips with 301.
        Log.d(Log.Tag.BLUETOOTH, "configuration - requestTransFishData()");
        final ConvoyDataReceiveServer server = mConnectWatchClient.getConvoyDataReceiveServer();
        if (server == null) {
            Log.d(Log.Tag.BLUETOOTH, "not found ConvoyDataReceiveServer.");
            mHandler.sendEmptyMessage(301);
            return;
        }

        server.addListener(new ConvoyDataReceiveServer.OnStateChangedListener() {
            @Override
            public void onFinishFishDataTrans(String data) {
                server.removeListener(this);
                Message message = mHandler.obtainMessage(301, data);
                mHandler.sendMessage(message);
            }
        });

        server.startDataTransfer(ConvoyDataReceiveServer.DataType.FISH, ConvoyDataReceiveServer.TimeOutType.ABORT);
    }

    /**
     * (en)DIVE V2 data transmission
     * (en)
     * (en)When completed, it is called back to ConfigurationHandlerBase.handleMessage() as "what=302".
     * (en)Callback obj are DIVE V2 data.
     * (en)
     * (ja)DIVE V2データ転送します。
     * (ja)
     * (ja)完了時、ConfigurationHandlerBase.handleMessage()へ"what=302"でコールバックされます。
     * (ja)obj にDIVE V2データが返ります。
     */
    public void requestTransDiveV2Data() {
        // Starts a DIVE_V2 transfer; the data string comes back as obj of 302.
        Log.d(Log.Tag.BLUETOOTH, "configuration - requestTransDiveV2Data()");
        final ConvoyDataReceiveServer server = mConnectWatchClient.getConvoyDataReceiveServer();
        if (server == null) {
            Log.d(Log.Tag.BLUETOOTH, "not found ConvoyDataReceiveServer.");
            mHandler.sendEmptyMessage(302);
            return;
        }

        server.addListener(new ConvoyDataReceiveServer.OnStateChangedListener() {
            @Override
            public void onFinishDiveDataV2Trans(String data) {
                server.removeListener(this);
                Message message = mHandler.obtainMessage(302, data);
                mHandler.sendMessage(message);
            }
        });

        server.startDataTransfer(ConvoyDataReceiveServer.DataType.DIVE_V2, ConvoyDataReceiveServer.TimeOutType.ABORT);
    }

    /**
     * (en)Write configuration parameters.
     * (en)
     * (en)When completed, it is called back to ConfigurationHandlerBase.handleMessage() as "what=303".
     * (ja)設定パラメータを書き込みます。
     * (ja)
     * (ja)完了時、ConfigurationHandlerBase.handleMessage()へ"what=303"でコールバックされます。
     */
    public void requestWriteConfigParameter() {
        // 303 follows whatever the write result.
        Log.d(Log.Tag.BLUETOOTH, "configuration - requestWriteConfigParameter()");
        ConfigParameterWriter.write(mGattClientService, mConnectWatchClient,
                new RemoteCasioWatchFeaturesService.IWriteConvoyDataListener() {
                    @Override
                    public void onWriteConvoyData(boolean success) {
                        mHandler.sendEmptyMessage(303);
                    }
                });
    }

    /**
     * (en)It is to write air information to watches.
     * (en)
     * (en)When completed, it is called back to ConfigurationHandlerBase.handleMessage() as "what=108".
     * (ja)watchにエアー情報などを書き込みます。
     * (ja)
     * (ja)完了時、ConfigurationHandlerBase.handleMessage()へ"what=108"でコールバックされます。
     * @param kindsOfAirData (en) - kinds of air data to write.
     *                        (ja) - 書き込むエアー情報の種類。
     */
    public void requestWriteAirData(final int kindsOfAirData) {
        // The air-data sequence object performs the writes; 108 follows whatever success it
        // reports.
        Log.d(Log.Tag.BLUETOOTH, "configuration - requestWriteAirData() kindsOfConnection=" + kindsOfAirData);

        new BleConfigurationAirDataSequence(mGattClientService, mConnectWatchClient, mDeviceType,
                kindsOfAirData, new BleConfigurationAirDataSequence.ISequenceCallback() {
            @Override
            public void onFinish(boolean success) {
                mHandler.sendEmptyMessage(108);
            }
        }).updateAirData();
    }

    /**
     * (en)Write Normal RAM Data
     * (en)
     * (en)When completed, it is called back to ConfigurationHandlerBase.handleMessage() as "what=109".
     * (en)
     * (ja)watchの通常RAMデータを書き込みます。
     * (ja)
     * (ja)完了時、ConfigurationHandlerBase.handleMessage()へ"what=109"でコールバックされます。
     * @param dataType (en) - RAM data type
     *                 (ja) - RAMデータ種類
     * @see com.dradania.casiolib.ble.client.WatchRamDataWriter.RamDataType
     * @see ConfigurationHandlerBase
     */
    public void requestWriteWatchRamData(final WatchRamDataWriter.RamDataType dataType) {
        // 109 follows whatever the RAM write result.
        Log.d(Log.Tag.BLUETOOTH, "configuration - requestWriteWatchRamData() ramDataType=" + dataType);

        new WatchRamDataWriter(mConnectWatchClient, new WatchRamDataWriter.IOnFinishListener() {
            @Override
            public void onFinish(boolean success) {
                mHandler.sendEmptyMessage(109);
            }
        }).writeRamData(dataType);
    }

    /**
     * (en)Write Watch setting
     * (en)
     * (en)When completed, the given callback is notified.
     * (en)
     * (ja)watch機能設定情報を書き込みます。
     * (ja)
     * (ja)完了時、指定したコールバックに通知されます。
     * @param airDataKey (en) - kinds of settings to write.
     *                   (ja) - 書き込む設定の種類。
     * @param callback (en) - completion callback.
     *                 (ja) - 完了時のコールバック。
     */
    public void requestWriteWatchSettingOnAirData(int airDataKey, BleConfigurationAirDataSequence.ISequenceCallback callback) {
        // Unlike the other air-data step, no handler message is sent and no timeout is armed;
        // completion goes only to the caller's callback.
        Log.d(Log.Tag.BLUETOOTH, "configuration - requestWriteWatchSettingOnAirData() kindsOfConnection=" + airDataKey);

        new BleConfigurationAirDataSequence(mGattClientService, mConnectWatchClient, mDeviceType, airDataKey, callback).writeWatchSetting();
    }

    /**
     * (en)Read the module ID of the watch.
     * (en)
     * (en)When completed, it is called back to ConfigurationHandlerBase.handleMessage() as "what=43".
     * (en)Callback obj is the module ID (Type:byte[]).
     * (ja)watchのモジュールIDを取得します。
     * (ja)
     * (ja)完了時、ConfigurationHandlerBase.handleMessage()へ"what=43"でコールバックされます。
     * (ja)obj にモジュールIDが返ります(型：byte[])。
     */
    public void requestReadCwfsModuleId() {
        // config_result is compared with 0, the same value as GATT_SUCCESS; success posts a copy
        // of the module ID as obj of 43.
        Log.d(Log.Tag.BLUETOOTH, "configuration - requestReadCwfsModuleId()");
        final RemoteCasioWatchFeaturesService service = mConnectWatchClient.getCasioWatchFeaturesService();
        if (service == null) {
            Log.d(Log.Tag.BLUETOOTH, "not found CASIO Watch Features Service.");
            mHandler.sendEmptyMessage(43);
            return;
        }

        // Process when the request is completed
        service.addListener(new RemoteCasioWatchFeaturesService.RemoteWatchFeatureServiceListenerBase() {
            @Override
            public void onReadModuleId(int config_result, byte[] moduleId) {
                Log.d(Log.Tag.BLUETOOTH, "onReadModuleId value=" + Arrays.toString(moduleId));
                service.removeListener(this);
                mHandler.removeMessages(ConfigurationHandlerBase.MSG_FAILED);
                if (config_result == 0) { // success
                    // send success message
                    Message message = mHandler.obtainMessage(43, Arrays.copyOf(moduleId, moduleId.length));
                    mHandler.sendMessage(message);
                } else {
                    // send failure message
                    Log.w(Log.Tag.BLUETOOTH, "config is failed. in onReadModuleId()");
                    mHandler.sendEmptyMessage(ConfigurationHandlerBase.MSG_FAILED);
                }
            }
        });

        // Read request
        service.readCasioModuleId();

        // Set timeout
        if (!mHandler.hasMessages(43)) {
            mHandler.sendEmptyMessageDelayed(ConfigurationHandlerBase.MSG_FAILED, TIMEOUT_TIME);
        }
    }

    /**
     * (en)Read the kisyu data information of the watch.
     * (en)
     * (en)When completed, it is called back to ConfigurationHandlerBase.handleMessage() as "what=44".
     * (en)Callback obj is the kisyu data information (Type:byte[]).
     * (ja)watchの機種データ情報を取得します。
     * (ja)
     * (ja)完了時、ConfigurationHandlerBase.handleMessage()へ"what=44"でコールバックされます。
     * (ja)obj に機種データ情報が返ります(型：byte[])。
     */
    public void requestReadCwfsKisyuDataInformation() {
        // Same pattern as the module-ID read; success posts a copy of the bytes as obj of 44.
        Log.d(Log.Tag.BLUETOOTH, "configuration - requestReadCwfsKisyuDataInformation()");
        final RemoteCasioWatchFeaturesService service = mConnectWatchClient.getCasioWatchFeaturesService();
        if (service == null) {
            Log.d(Log.Tag.BLUETOOTH, "not found CASIO Watch Features Service.");
            mHandler.sendEmptyMessage(44);
            return;
        }

        // Process when the request is completed
        service.addListener(new RemoteCasioWatchFeaturesService.RemoteWatchFeatureServiceListenerBase() {
            @Override
            public void onReadKisyuDataInformation(int config_result, byte[] serviceInformation) {
                Log.d(Log.Tag.BLUETOOTH, "onReadKisyuDataInformation value=" + Arrays.toString(serviceInformation));
                service.removeListener(this);
                mHandler.removeMessages(ConfigurationHandlerBase.MSG_FAILED);
                if (config_result == 0) { // success
                    // send success message
                    Message message = mHandler.obtainMessage(44, Arrays.copyOf(serviceInformation, serviceInformation.length));
                    mHandler.sendMessage(message);
                } else {
                    // send failure message
                    Log.w(Log.Tag.BLUETOOTH, "config is failed. in requestReadCwfsKisyuDataInformation()");
                    mHandler.sendEmptyMessage(ConfigurationHandlerBase.MSG_FAILED);
                }
            }
        });

        // Read request
        service.readCasioKisyuDataInformation();

        // Set timeout
        if (!mHandler.hasMessages(44)) {
            mHandler.sendEmptyMessageDelayed(ConfigurationHandlerBase.MSG_FAILED, TIMEOUT_TIME);
        }
    }

    /**
     * (en)Set the leap second information in the remote device.
     * (en)
     * (en)If no response arrives in time, a timeout will occur.
     * (en)
     * (en)When completed, it is called back to ConfigurationHandlerBase.handleMessage() as "what=45".
     * (ja)閏秒情報をリモートデバイスに設定します。
     * (ja)
     * (ja)応答が時間内にない場合は、タイムアウトとなります。
     * (ja)
     * (ja)完了時、ConfigurationHandlerBase.handleMessage()へ"what=45"でコールバックされます。
     */
    public void requestWriteCwfsLeapSecondInformation() {
        // A null device type does not skip; only a known type without leap-second support skips
        // with 45. The values written come from the leap-second data held by the library.
        Log.d(Log.Tag.BLUETOOTH, "configuration - requestWriteCwfsLeapSecondInformation()");
        {
            // In case of devices that do not require settings, the process ends normally
            if ((mDeviceType != null) && !mDeviceType.isUseLeapSecond()) {
                Log.d(Log.Tag.BLUETOOTH, "setting of leap second is unnecessary on this device.");
                mHandler.sendEmptyMessage(45); // notify request is already done
                return;
            }
        }
        final RemoteCasioWatchFeaturesService service = mConnectWatchClient.getCasioWatchFeaturesService();
        if (service == null) {
            Log.d(Log.Tag.BLUETOOTH, "not found CASIO Watch Features Service.");
            mHandler.sendEmptyMessage(45);
            return;
        }

        // currently leap second
        LeapSecond leapSecond = CasioLib.getInstance().getAirData().getDstInfo().getLeapSecond();

        // Process when the request is completed
        service.addListener(new RemoteCasioWatchFeaturesService.RemoteWatchFeatureServiceListenerBase() {
            @Override
            public void onWriteLeapSecondInformation(int config_result) {
                // On success the client's remote value cache is copied into the watch info before
                // 45 is posted.
                service.removeListener(this);
                mHandler.removeMessages(ConfigurationHandlerBase.MSG_FAILED);
                if (config_result == 0) { // success
                    // cache update
                    getWatchInfo().setRemoteValueCache(mConnectWatchClient.getRemoteValueCache());
                    // send success message
                    mHandler.sendEmptyMessage(45);
                } else {
                    // send failure message
                    Log.w(Log.Tag.BLUETOOTH, "config is failed. in requestWriteCwfsLeapSecondInformation()");
                    mHandler.sendEmptyMessage(ConfigurationHandlerBase.MSG_FAILED);
                }
            }
        });

        // Setting request
        service.writeLeapSecondInformation(leapSecond.getCurrentLeapSecond(), leapSecond.getNextLeapSecond(),
                leapSecond.getNextUpdateYear(), leapSecond.getNextUpdateMonth(), leapSecond.getNextUpdateDay());

        // Set timeout
        if (!mHandler.hasMessages(45)) {
            mHandler.sendEmptyMessageDelayed(ConfigurationHandlerBase.MSG_FAILED, TIMEOUT_TIME);
        }
    }

    /**
     * (en)Get status of watch.
     * (en)
     * (en)When completed, it is called back to ConfigurationHandlerBase.handleMessage() as "what=46".
     * (en)Callback obj are byte array of watch status (Type:byte[]).
     *  (ja)時計の状態を読み取ります。
     *  (ja)
     *  (ja)完了時、ConfigurationHandlerBase.handleMessage()へ"what=46"でコールバックされます。
     *  (ja)obj に時計データの状態がbyte配列（型：byte[]）で返ります。
     */
    public void requestReadCwfsWatchCondition() {
        // Success posts a copy of the watch-condition bytes as obj of 46.
        Log.d(Log.Tag.BLUETOOTH, "configuration - requestReadCwfsWatchCondition()");
        final RemoteCasioWatchFeaturesService service = mConnectWatchClient.getCasioWatchFeaturesService();
        if (service == null) {
            Log.d(Log.Tag.BLUETOOTH, "not found CASIO Watch Features Service.");
            mHandler.sendEmptyMessage(46);
            return;
        }

        // Process when the request is completed
        service.addListener(new RemoteCasioWatchFeaturesService.RemoteWatchFeatureServiceListenerBase() {
            @Override
            public void onReadWatchCondition(int config_result, byte[] status) {
                Log.d(Log.Tag.BLUETOOTH, "onReadWatchCondition value=" + Arrays.toString(status));
                service.removeListener(this);
                mHandler.removeMessages(ConfigurationHandlerBase.MSG_FAILED);
                if (config_result == 0) { // success
                    // send success message
                    Message message = mHandler.obtainMessage(46, Arrays.copyOf(status, status.length));
                    mHandler.sendMessage(message);
                } else {
                    // send failure message
                    Log.w(Log.Tag.BLUETOOTH, "config is failed. in onReadWatchCondition()");
                    mHandler.sendEmptyMessage(ConfigurationHandlerBase.MSG_FAILED);
                }
            }
        });

        // Read request
        service.readCasioWatchCondition();

        // Set timeout
        if (!mHandler.hasMessages(46)) {
            mHandler.sendEmptyMessageDelayed(ConfigurationHandlerBase.MSG_FAILED, TIMEOUT_TIME);
        }
    }

    /**
     * (en)Read the information of the QXcode (byte array).
     * (en)
     * (en)When completed, it is called back to ConfigurationHandlerBase.handleMessage() as "what=58".
     * (en)Callback obj are information of QXcode (Type:byte[]).
     * (ja)QXcodeの情報を読み取ります。
     * (ja)
     * (ja)完了時、ConfigurationHandlerBase.handleMessage()へ"what=58"でコールバックされます。
     * (ja)obj にQXcodeの情報がbyte配列（型：byte[]）で返ります。
     */
    public void requestReadCwfsQxCode() {
        // Success posts a copy of the QX code bytes as obj of 58.
        Log.d(Log.Tag.BLUETOOTH, "configuration - requestReadCwfsQxCode()");
        final RemoteCasioWatchFeaturesService service = mConnectWatchClient.getCasioWatchFeaturesService();
        if (service == null) {
            Log.d(Log.Tag.BLUETOOTH, "not found CASIO Watch Features Service.");
            mHandler.sendEmptyMessage(58);
            return;
        }

        // Process when the request is completed
        service.addListener(new RemoteCasioWatchFeaturesService.RemoteWatchFeatureServiceListenerBase() {
            @Override
            public void onReadQxCode(int config_result, byte[] qxCodeData) {
                Log.d(Log.Tag.BLUETOOTH, "onReadQxCode value=" + Arrays.toString(qxCodeData));
                service.removeListener(this);
                mHandler.removeMessages(ConfigurationHandlerBase.MSG_FAILED);
                if (config_result == 0) { // success
                    // send success message
                    Message message = mHandler.obtainMessage(58, Arrays.copyOf(qxCodeData, qxCodeData.length));
                    mHandler.sendMessage(message);
                } else {
                    // send failure message
                    Log.w(Log.Tag.BLUETOOTH, "config is failed. in onReadQxCode()");
                    mHandler.sendEmptyMessage(ConfigurationHandlerBase.MSG_FAILED);
                }
            }
        });

        // Read request
        service.readCasioQxCode();

        // Set timeout
        if (!mHandler.hasMessages(58)) {
            mHandler.sendEmptyMessageDelayed(ConfigurationHandlerBase.MSG_FAILED, TIMEOUT_TIME);
        }
    }

    /**
     * (en)Read STW control.
     * (en)
     * (en)When completed, it is called back to ConfigurationHandlerBase.handleMessage() as "what=47".
     * (en)Callback obj are byte array of STW control (Type:byte[]).
     * (ja)STW制御情報を取得します。
     * (ja)
     * (ja)完了時、ConfigurationHandlerBase.handleMessage()へ"what=47"でコールバックされます。
     * (ja)obj にSTW制御情報が返ります（型：byte[]）。
     */
    public void requestReadCwfsSTWControl() {
        // Success posts a copy of the STW control bytes as obj of 47.
        Log.d(Log.Tag.BLUETOOTH, "configuration - requestReadCwfsSTWControl()");
        final RemoteCasioWatchFeaturesService service = mConnectWatchClient.getCasioWatchFeaturesService();
        if (service == null) {
            Log.d(Log.Tag.BLUETOOTH, "not found CASIO Watch Features Service.");
            mHandler.sendEmptyMessage(47);
            return;
        }

        // Process when the request is completed
        service.addListener(new RemoteCasioWatchFeaturesService.RemoteWatchFeatureServiceListenerBase() {
            @Override
            public void onReadSTWControl(int config_result, byte[] status) {
                Log.d(Log.Tag.BLUETOOTH, "requestReadCwfsSTWControl value=" + Arrays.toString(status));
                service.removeListener(this);
                mHandler.removeMessages(ConfigurationHandlerBase.MSG_FAILED);
                if (config_result == 0) { // success
                    // send success message
                    Message message = mHandler.obtainMessage(47, Arrays.copyOf(status, status.length));
                    mHandler.sendMessage(message);
                } else {
                    // send failure message
                    Log.w(Log.Tag.BLUETOOTH, "config is failed. in requestReadCwfsSTWControl()");
                    mHandler.sendEmptyMessage(ConfigurationHandlerBase.MSG_FAILED);
                }
            }
        });

        // Read request
        service.readCasioSTWControl();

        // Set timeout
        if (!mHandler.hasMessages(47)) {
            mHandler.sendEmptyMessageDelayed(ConfigurationHandlerBase.MSG_FAILED, TIMEOUT_TIME);
        }
    }

    /**
     * (en)Read the STW connection parameters.
     * (en)
     * (en)If no response arrives in time, a timeout will occur.
     * (en)
     * (en)When completed, it is called back to ConfigurationHandlerBase.handleMessage() as "what=48".
     * (en)Callback obj are connection parameters (Type:byte[]).
     * (ja)STWの接続パラメータを取得します。
     * (ja)
     * (ja)応答が時間内にない場合は、タイムアウトとなります。
     * (ja)
     * (ja)完了時、ConfigurationHandlerBase.handleMessage()へ"what=48"でコールバックされます。
     * (ja)obj に接続パラメータが返ります（型：byte[]）。
     */
    public void requestReadCwfsSSTWConnectionParameter() {
        // Success posts a copy of the parameters as obj of 48, ready for
        // updateCwfsSTWConnectionParameter to patch.
        Log.d(Log.Tag.BLUETOOTH, "configuration - requestReadCwfsSSTWConnectionParameter()");
        final RemoteCasioWatchFeaturesService service = mConnectWatchClient.getCasioWatchFeaturesService();
        if (service == null) {
            Log.d(Log.Tag.BLUETOOTH, "not found CASIO Watch Features Service.");
            mHandler.sendEmptyMessage(48);
            return;
        }

        // Process when the request is completed
        service.addListener(new RemoteCasioWatchFeaturesService.RemoteWatchFeatureServiceListenerBase() {
            @Override
            public void onReadSettingForSTWConnectionParameter(int config_result, byte[] parameter) {
                Log.d(Log.Tag.BLUETOOTH, "requestReadCwfsSSTWConnectionParameter value=" + Arrays.toString(parameter));
                service.removeListener(this);
                mHandler.removeMessages(ConfigurationHandlerBase.MSG_FAILED);
                if (config_result == 0) { // success
                    // send success message
                    Message message = mHandler.obtainMessage(48, Arrays.copyOf(parameter, parameter.length));
                    mHandler.sendMessage(message);
                } else {
                    // send failure message
                    Log.w(Log.Tag.BLUETOOTH, "config is failed. in requestReadCwfsSSTWConnectionParameter()");
                    mHandler.sendEmptyMessage(ConfigurationHandlerBase.MSG_FAILED);
                }
            }
        });

        // Read request
        service.readCasioSettingForSTWConnectionParameter();

        // Set timeout
        if (!mHandler.hasMessages(48)) {
            mHandler.sendEmptyMessageDelayed(ConfigurationHandlerBase.MSG_FAILED, TIMEOUT_TIME);
        }
    }

    /**
     * (en)Write the STW connection parameters.
     * (en)
     * (en)If no response arrives in time, a timeout will occur.
     * (en)
     * (en)When completed, it is called back to ConfigurationHandlerBase.handleMessage() as "what=49".
     * (ja)STWの接続パラメータを設定します。
     * (ja)
     * (ja)応答が時間内にない場合は、タイムアウトとなります。
     * (ja)
     * (ja)完了時、ConfigurationHandlerBase.handleMessage()へ"what=49"でコールバックされます。
     * @param connectionParameter connection parameters to write
     */
    public void requestWriteCwfsSSTWConnectionParameter(byte[] connectionParameter) {
        // On success the client's remote value cache is copied into the watch info before 49 is
        // posted.
        Log.d(Log.Tag.BLUETOOTH, "configuration - requestWriteCwfsSSTWConnectionParameter() value=" + Arrays.toString(connectionParameter));
        final RemoteCasioWatchFeaturesService service = mConnectWatchClient.getCasioWatchFeaturesService();
        if (service == null) {
            Log.d(Log.Tag.BLUETOOTH, "not found CASIO Watch Features Service.");
            mHandler.sendEmptyMessage(49);
            return;
        }

        // Process when the request is completed
        service.addListener(new RemoteCasioWatchFeaturesService.RemoteWatchFeatureServiceListenerBase() {
            @Override
            public void onWriteSettingForSTWConnectionParameter(int config_result) {
                service.removeListener(this);
                mHandler.removeMessages(ConfigurationHandlerBase.MSG_FAILED);
                if (config_result == 0) { // success
                    // cache update
                    getWatchInfo().setRemoteValueCache(mConnectWatchClient.getRemoteValueCache());
                    // send success message
                    mHandler.sendEmptyMessage(49);
                } else {
                    // send failure message
                    Log.w(Log.Tag.BLUETOOTH, "config is failed. in requestWriteCwfsSSTWConnectionParameter()");
                    mHandler.sendEmptyMessage(ConfigurationHandlerBase.MSG_FAILED);
                }
            }
        });

        // Setting request
        service.writeCasioSettingForSTWConnectionParameter(connectionParameter);

        // Set timeout
        if (!mHandler.hasMessages(49)) {
            mHandler.sendEmptyMessageDelayed(ConfigurationHandlerBase.MSG_FAILED, TIMEOUT_TIME);
        }
    }

    /**
     * Success posts a copy of the mission-log bytes as obj of 50.
     */
    public void requestReadCwfsMissionLog() {
        Log.d(Log.Tag.BLUETOOTH, "configuration - requestReadCwfsMissionLog()");
        final RemoteCasioWatchFeaturesService service = mConnectWatchClient.getCasioWatchFeaturesService();
        if (service == null) {
            Log.d(Log.Tag.BLUETOOTH, "not found CASIO Watch Features Service.");
            mHandler.sendEmptyMessage(50);
            return;
        }

        RemoteCasioWatchFeaturesService.RemoteWatchFeatureServiceListenerBase listener = new RemoteCasioWatchFeaturesService.RemoteWatchFeatureServiceListenerBase() {
            @Override
            public void onReadMissionLog(int resultCode, byte[] cwMissionLogData) {
                Log.d(Log.Tag.BLUETOOTH, "requestReadCwfsMissionLog value=" + Arrays.toString(cwMissionLogData));

                service.removeListener(this);
                mHandler.removeMessages(ConfigurationHandlerBase.MSG_FAILED);

                if (resultCode == BluetoothGatt.GATT_SUCCESS) {
                    Message message = mHandler.obtainMessage(50, Arrays.copyOf(cwMissionLogData, cwMissionLogData.length));
                    mHandler.sendMessage(message);
                } else {
                    Log.w(Log.Tag.BLUETOOTH, "config is failed. in requestReadCwfsMissionLog()");
                    mHandler.sendEmptyMessage(ConfigurationHandlerBase.MSG_FAILED);
                }
            }
        };

        service.addListener(listener);
        service.readCasioMissionLog();

        if (!mHandler.hasMessages(50)) {
            mHandler.sendEmptyMessageDelayed(ConfigurationHandlerBase.MSG_FAILED, TIMEOUT_TIME);
        }
    }

    /**
     * Success posts a copy of the mode-customize bytes as obj of 51.
     */
    public void requestReadCwfsSModeCustomize() {
        Log.d(Log.Tag.BLUETOOTH, "configuration - requestReadCwfsSModeCustomize()");
        final RemoteCasioWatchFeaturesService service = mConnectWatchClient.getCasioWatchFeaturesService();
        if (service == null) {
            Log.d(Log.Tag.BLUETOOTH, "not found CASIO Watch Features Service.");
            mHandler.sendEmptyMessage(51);
            return;
        }

        RemoteCasioWatchFeaturesService.RemoteWatchFeatureServiceListenerBase listener = new RemoteCasioWatchFeaturesService.RemoteWatchFeatureServiceListenerBase() {
            @Override
            public void onReadSettingForModeCustomize(int resultCode, byte[] cwSModeCustomize_Setting) {
                Log.d(Log.Tag.BLUETOOTH, "requestReadCwfsSModeCustomize value=" + Arrays.toString(cwSModeCustomize_Setting));

                service.removeListener(this);
                mHandler.removeMessages(ConfigurationHandlerBase.MSG_FAILED);

                if (resultCode == BluetoothGatt.GATT_SUCCESS) {
                    Message message = mHandler.obtainMessage(51, Arrays.copyOf(cwSModeCustomize_Setting, cwSModeCustomize_Setting.length));
                    mHandler.sendMessage(message);
                } else {
                    Log.w(Log.Tag.BLUETOOTH, "config is failed. in requestReadCwfsSModeCustomize()");
                    mHandler.sendEmptyMessage(ConfigurationHandlerBase.MSG_FAILED);
                }
            }
        };

        service.addListener(listener);
        service.readCasioSettingForModeCustomize();

        if (!mHandler.hasMessages(51)) {
            mHandler.sendEmptyMessageDelayed(ConfigurationHandlerBase.MSG_FAILED, TIMEOUT_TIME);
        }
    }

    /**
     * A missing location server skips with 52.
     */
    public void requestStartCorrectAltimeter() {
        Log.d(Log.Tag.BLUETOOTH, "configuration - requestStartCorrectAltimeter()");
        final LocationAndHeightServer locationAndHeightServer = mConnectWatchClient.getLocationAndHeightServer();
        if (locationAndHeightServer == null) {
            Log.d(Log.Tag.BLUETOOTH, "not found Location & Height Server.");
            mHandler.sendEmptyMessage(52);
            return;
        }

        // The auto-correct choice is stored per device address, so each watch keeps its own
        // setting.
        boolean useAutoCorrectAltimeter = CasioLibPrefs.getLocationAndHeightUseAutoCorrectAltitude(mGattClientService, mDevice.getAddress());

        Log.d(Log.Tag.BLUETOOTH, "requestStartCorrectAltimeter useAutoCorrectAltimeter=" + useAutoCorrectAltimeter);

        // Automatic correction is handed to the location server, and 52 follows whatever its
        // result. Otherwise a correct-sensor value built from (byte) 1 and 0 is written directly,
        // with the usual 20 s timeout.
        if (useAutoCorrectAltimeter) {
            locationAndHeightServer.requestCorrectAltimeter(new LocationAndHeightServer.IOnCorrectAltimeterListener() {
                @Override
                public void onFinishCorrectAltimeter(boolean success) {
                    Log.d(Log.Tag.BLUETOOTH, "requestStartCorrectAltimeter success=" + success);

                    mHandler.sendEmptyMessage(52);
                }
            });
        } else {
            final RemoteCasioWatchFeaturesService service = mConnectWatchClient.getCasioWatchFeaturesService();
            if (service == null) {
                Log.d(Log.Tag.BLUETOOTH, "not found CASIO Watch Features Service.");
                mHandler.sendEmptyMessage(52);
                return;
            }

            RemoteCasioWatchFeaturesService.RemoteWatchFeatureServiceListenerBase listener = new RemoteCasioWatchFeaturesService.RemoteWatchFeatureServiceListenerBase() {
                @Override
                public void onWriteCorrectSensor(int resultCode, byte[] cwCorrectSensor) {

                    service.removeListener(this);
                    mHandler.removeMessages(ConfigurationHandlerBase.MSG_FAILED);

                    if (resultCode == BluetoothGatt.GATT_SUCCESS) {
                        getWatchInfo().setRemoteValueCache(mConnectWatchClient.getRemoteValueCache());

                        mHandler.sendEmptyMessage(52);
                    } else {
                        Log.w(Log.Tag.BLUETOOTH, "config is failed. in requestStartCorrectAltimeter()");
                        mHandler.sendEmptyMessage(ConfigurationHandlerBase.MSG_FAILED);
                    }
                }
            };

            service.addListener(listener);

            byte[] connectSensorData = RemoteCasioWatchFeaturesService.createCorrectSensorValueForAltimeter((byte) 1, 0);

            service.writeCasioCorrectSensor(connectSensorData);

            if (!mHandler.hasMessages(52)) {
                mHandler.sendEmptyMessageDelayed(ConfigurationHandlerBase.MSG_FAILED, TIMEOUT_TIME);
            }
        }
    }

    /**
     * Success posts a copy of the parameter bytes as obj of 53, ready for
     * updateCwfsConnectionParameterManager.
     */
    public void requestReadCwfsConnectionParameterManager() {
        Log.d(Log.Tag.BLUETOOTH, "configuration - requestReadCwfsConnectionParameterManager()");
        final RemoteCasioWatchFeaturesService service = mConnectWatchClient.getCasioWatchFeaturesService();
        if (service == null) {
            Log.d(Log.Tag.BLUETOOTH, "not found CASIO Watch Features Service.");
            mHandler.sendEmptyMessage(53);
            return;
        }

        RemoteCasioWatchFeaturesService.RemoteWatchFeatureServiceListenerBase listener = new RemoteCasioWatchFeaturesService.RemoteWatchFeatureServiceListenerBase() {
            @Override
            public void onReadConnectionParameterManager(int resultCode, byte[] cwConnectionParameterManager) {
                Log.d(Log.Tag.BLUETOOTH, "requestReadCwfsConnectionParameterManager value=" + Arrays.toString(cwConnectionParameterManager));

                service.removeListener(this);
                mHandler.removeMessages(ConfigurationHandlerBase.MSG_FAILED);

                if (resultCode == BluetoothGatt.GATT_SUCCESS) {
                    Message message = mHandler.obtainMessage(53, Arrays.copyOf(cwConnectionParameterManager, cwConnectionParameterManager.length));
                    mHandler.sendMessage(message);
                } else {
                    Log.w(Log.Tag.BLUETOOTH, "config is failed. in requestReadCwfsConnectionParameterManager()");
                    mHandler.sendEmptyMessage(ConfigurationHandlerBase.MSG_FAILED);
                }
            }
        };

        service.addListener(listener);
        service.readCasioConnectionParameterManager();

        if (!mHandler.hasMessages(53)) {
            mHandler.sendEmptyMessageDelayed(ConfigurationHandlerBase.MSG_FAILED, TIMEOUT_TIME);
        }
    }

    /**
     * On success the client's remote value cache is copied into the watch info before 54 is
     * posted.
     */
    public void requestWriteCwfsConnectionParameterManager(byte[] cwConnectionParameterManager) {
        Log.d(Log.Tag.BLUETOOTH, "configuration - requestWriteCwfsConnectionParameterManager() value=" + Arrays.toString(cwConnectionParameterManager));
        final RemoteCasioWatchFeaturesService service = mConnectWatchClient.getCasioWatchFeaturesService();
        if (service == null) {
            Log.d(Log.Tag.BLUETOOTH, "not found CASIO Watch Features Service.");
            mHandler.sendEmptyMessage(54);
            return;
        }

        RemoteCasioWatchFeaturesService.RemoteWatchFeatureServiceListenerBase listener = new RemoteCasioWatchFeaturesService.RemoteWatchFeatureServiceListenerBase() {
            @Override
            public void onWriteConnectionParameterManager(int resultCode) {

                service.removeListener(this);
                mHandler.removeMessages(ConfigurationHandlerBase.MSG_FAILED);

                if (resultCode == BluetoothGatt.GATT_SUCCESS) {
                    getWatchInfo().setRemoteValueCache(mConnectWatchClient.getRemoteValueCache());

                    mHandler.sendEmptyMessage(54);
                } else {
                    Log.w(Log.Tag.BLUETOOTH, "config is failed. in requestWriteCwfsConnectionParameterManager()");
                    mHandler.sendEmptyMessage(ConfigurationHandlerBase.MSG_FAILED);
                }
            }
        };


        service.addListener(listener);
        service.writeCasioConnectionParameterManager(cwConnectionParameterManager);

        if (!mHandler.hasMessages(54)) {
            mHandler.sendEmptyMessageDelayed(ConfigurationHandlerBase.MSG_FAILED, TIMEOUT_TIME);
        }
    }

    /**
     * Success posts a copy of the advertise parameters as obj of 55, ready for
     * updateCwfsAdvertiseParameterManager.
     */
    public void requestReadCwfsAdvertiseParameterManager() {
        Log.d(Log.Tag.BLUETOOTH, "configuration - requestReadCwfsAdvertiseParameterManager()");
        final RemoteCasioWatchFeaturesService service = mConnectWatchClient.getCasioWatchFeaturesService();
        if (service == null) {
            Log.d(Log.Tag.BLUETOOTH, "not found CASIO Watch Features Service.");
            mHandler.sendEmptyMessage(55);
            return;
        }

        RemoteCasioWatchFeaturesService.RemoteWatchFeatureServiceListenerBase listener = new RemoteCasioWatchFeaturesService.RemoteWatchFeatureServiceListenerBase() {
            @Override
            public void onReadAdvertiseParameterManager(int resultCode, byte[] cwAdvertiseParameterManager) {
                Log.d(Log.Tag.BLUETOOTH, "requestReadCwfsAdvertiseParameterManager value=" + Arrays.toString(cwAdvertiseParameterManager));

                service.removeListener(this);
                mHandler.removeMessages(ConfigurationHandlerBase.MSG_FAILED);

                if (resultCode == BluetoothGatt.GATT_SUCCESS) {
                    Message message = mHandler.obtainMessage(55, Arrays.copyOf(cwAdvertiseParameterManager, cwAdvertiseParameterManager.length));
                    mHandler.sendMessage(message);
                } else {
                    Log.w(Log.Tag.BLUETOOTH, "config is failed. in requestReadCwfsAdvertiseParameterManager()");
                    mHandler.sendEmptyMessage(ConfigurationHandlerBase.MSG_FAILED);
                }
            }
        };

        service.addListener(listener);
        service.readCasioAdvertiseParameterManager();

        if (!mHandler.hasMessages(55)) {
            mHandler.sendEmptyMessageDelayed(ConfigurationHandlerBase.MSG_FAILED, TIMEOUT_TIME);
        }
    }

    /**
     * On success the client's remote value cache is copied into the watch info before 56 is
     * posted.
     */
    public void requestWriteCwfsAdvertiseParameterManager(byte[] cwAdvertiseParameterManager) {
        Log.d(Log.Tag.BLUETOOTH, "configuration - requestWriteCwfsAdvertiseParameterManager() value=" + Arrays.toString(cwAdvertiseParameterManager));
        final RemoteCasioWatchFeaturesService service = mConnectWatchClient.getCasioWatchFeaturesService();
        if (service == null) {
            Log.d(Log.Tag.BLUETOOTH, "not found CASIO Watch Features Service.");
            mHandler.sendEmptyMessage(56);
            return;
        }

        RemoteCasioWatchFeaturesService.RemoteWatchFeatureServiceListenerBase listener = new RemoteCasioWatchFeaturesService.RemoteWatchFeatureServiceListenerBase() {
            @Override
            public void onWriteAdvertiseParameterManager(int resultCode) {

                service.removeListener(this);
                mHandler.removeMessages(ConfigurationHandlerBase.MSG_FAILED);

                if (resultCode == BluetoothGatt.GATT_SUCCESS) {
                    getWatchInfo().setRemoteValueCache(mConnectWatchClient.getRemoteValueCache());

                    mHandler.sendEmptyMessage(56);
                } else {
                    Log.w(Log.Tag.BLUETOOTH, "config is failed. in requestWriteCwfsAdvertiseParameterManager()");
                    mHandler.sendEmptyMessage(ConfigurationHandlerBase.MSG_FAILED);
                }
            }
        };


        service.addListener(listener);
        service.writeCasioAdvertiseParameterManager(cwAdvertiseParameterManager);

        if (!mHandler.hasMessages(56)) {
            mHandler.sendEmptyMessageDelayed(ConfigurationHandlerBase.MSG_FAILED, TIMEOUT_TIME);
        }
    }

    /**
     * Success posts a copy of the bytes as obj of 57.
     */
    public void requestReadCwfsSModeCustomize2() {
        Log.d(Log.Tag.BLUETOOTH, "configuration - requestReadCwfsSModeCustomize2()");
        final RemoteCasioWatchFeaturesService service = mConnectWatchClient.getCasioWatchFeaturesService();
        if (service == null) {
            Log.d(Log.Tag.BLUETOOTH, "not found CASIO Watch Features Service.");
            mHandler.sendEmptyMessage(57);
            return;
        }

        RemoteCasioWatchFeaturesService.RemoteWatchFeatureServiceListenerBase listener = new RemoteCasioWatchFeaturesService.RemoteWatchFeatureServiceListenerBase() {
            @Override
            public void onReadSettingForModeCustomize2(int resultCode, byte[] cwSModeCustomize2_Setting) {
                Log.d(Log.Tag.BLUETOOTH, "requestReadCwfsSModeCustomize2 value=" + Arrays.toString(cwSModeCustomize2_Setting));

                service.removeListener(this);
                mHandler.removeMessages(ConfigurationHandlerBase.MSG_FAILED);

                if (resultCode == BluetoothGatt.GATT_SUCCESS) {
                    Message message = mHandler.obtainMessage(57, Arrays.copyOf(cwSModeCustomize2_Setting, cwSModeCustomize2_Setting.length));
                    mHandler.sendMessage(message);
                } else {
                    Log.w(Log.Tag.BLUETOOTH, "config is failed. in requestReadCwfsSModeCustomize2()");
                    mHandler.sendEmptyMessage(ConfigurationHandlerBase.MSG_FAILED);
                }
            }
        };

        service.addListener(listener);
        service.readCasioSettingForModeCustomize2();

        if (!mHandler.hasMessages(57)) {
            mHandler.sendEmptyMessageDelayed(ConfigurationHandlerBase.MSG_FAILED, TIMEOUT_TIME);
        }
    }

    /**
     * Success posts a copy of the bytes as obj of 59; the number sits after 58, which the QX code
     * read uses.
     */
    public void requestReadCwfsSModeCustomize3() {
        Log.d(Log.Tag.BLUETOOTH, "configuration - requestReadCwfsSModeCustomize3()");
        final RemoteCasioWatchFeaturesService service = mConnectWatchClient.getCasioWatchFeaturesService();
        if (service == null) {
            Log.d(Log.Tag.BLUETOOTH, "not found CASIO Watch Features Service.");
            mHandler.sendEmptyMessage(59);
            return;
        }

        RemoteCasioWatchFeaturesService.RemoteWatchFeatureServiceListenerBase listener = new RemoteCasioWatchFeaturesService.RemoteWatchFeatureServiceListenerBase() {
            @Override
            public void onReadSettingForModeCustomize3(int resultCode, byte[] cwSModeCustomize3_Setting) {
                Log.d(Log.Tag.BLUETOOTH, "requestReadCwfsSModeCustomize3 value=" + Arrays.toString(cwSModeCustomize3_Setting));

                service.removeListener(this);
                mHandler.removeMessages(ConfigurationHandlerBase.MSG_FAILED);

                if (resultCode == BluetoothGatt.GATT_SUCCESS) {
                    Message message = mHandler.obtainMessage(59, Arrays.copyOf(cwSModeCustomize3_Setting, cwSModeCustomize3_Setting.length));
                    mHandler.sendMessage(message);
                } else {
                    Log.w(Log.Tag.BLUETOOTH, "config is failed. in requestReadCwfsSModeCustomize3()");
                    mHandler.sendEmptyMessage(ConfigurationHandlerBase.MSG_FAILED);
                }
            }
        };

        service.addListener(listener);
        service.readCasioSettingForModeCustomize3();

        if (!mHandler.hasMessages(59)) {
            mHandler.sendEmptyMessageDelayed(ConfigurationHandlerBase.MSG_FAILED, TIMEOUT_TIME);
        }
    }

    /**
     * Starts a serial lookup only when the stored serial is null and the device type needs one;
     * otherwise nothing changes and success reporting is not held back.
     */
    public void requestGetSerialAsync() {
        WatchInfo watchInfo = getWatchInfo();
        CasioLibUtil.DeviceType deviceType = watchInfo.getDeviceType();
        if (watchInfo.getSerial() == null && deviceType != null && deviceType.isNeedGetSerial()) {
            Log.d(Log.Tag.BLUETOOTH, "configuration - requestGetSerialAsync() start");
            // Set before the request, so a notifyOnFinishIfNeeded call in the meantime cannot
            // report success early.
            mIsRequestingGetSerial = true;
            mGattClientService.getWatchSerialGetter().request(watchInfo.getDevice(), new WatchSerialGetter.OnGetSerialCallback() {
                @Override
                public void onFinish(WatchSerialGetter.GetSerialResponse response) {
                    // The callback may come on another thread; posting to the handler keeps the
                    // flag change and the finish check on the handler thread.
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            Log.d(Log.Tag.BLUETOOTH, "configuration - requestGetSerialAsync() finish");
                            mIsRequestingGetSerial = false;
                            notifyOnFinishIfNeeded();
                        }
                    });
                }
            });
        }
    }

    /**
     * Date is same today
     *
     * @param date
     * @return true:same false:different
     */
    private static boolean isToday(long date) {
        // Compares UTC calendar day and year, so "today" follows the UTC date, not the local one.
        // Example: at UTC+9, 08:30 local time still falls on the previous UTC day.
        Calendar origTodayCal = TimeCorrectInfo.getCommonCalendarUTC(date);
        Calendar toDayCal = TimeCorrectInfo.getInstance().currentCalendarUTC();
        return origTodayCal.get(Calendar.DAY_OF_YEAR) == toDayCal.get(Calendar.DAY_OF_YEAR)
            && origTodayCal.get(Calendar.YEAR) == toDayCal.get(Calendar.YEAR);
    }

    /**
     * Asks for low-power connection priority; the result is not awaited and no message is posted.
     */
    public void requestConnectionPriority() {
        Log.d(Log.Tag.BLUETOOTH, "configuration - requestConnectionPriority()");
        mConnectWatchClient.getBluetoothGatt().requestConnectionPriority(BluetoothGatt.CONNECTION_PRIORITY_LOW_POWER);
    }

    /**
     * Can be called from any thread; the data reaches the handler as obj of 211.
     */
    public void setDEXData(byte[] data) {
        Message message = mHandler.obtainMessage(211, data);
        mHandler.sendMessage(message);
    }

    private boolean isBonded(int bondState) {
        return bondState == BluetoothDevice.BOND_BONDED;
    }

	/**
	 * Base for the device-specific step handlers. It defines the shared message numbers, handles
	 * start, failure and reconnect messages itself, and passes every other message to
	 * onHandleMessage. Its protected helpers are how handlers change the run's flags, failure
	 * cause and connected message.
	 */
	public abstract static class ConfigurationHandlerBase extends Handler {

		/**
		 * Numbers 3 to 59 are the completion messages posted by the request methods, both on
		 * success and when a step is skipped.
		 */
		protected static final int MSG_START_CHECK_PRIMARY_SERVICES = 1;
		protected static final int MSG_START_CONFIGURATION = 2;
		protected static final int MSG_FINISH_READ_GAPS_DN = 3;
		protected static final int MSG_FINISH_WRITE_IAS_AL = 4;
		protected static final int MSG_FINISH_READ_CWFS_SBLE = 5;
		protected static final int MSG_FINISH_WRITE_CWFS_SBLE = 6;
		protected static final int MSG_FINISH_WRITE_LLS_AL = 7;
		protected static final int MSG_FINISH_WRITE_CIAS_AL_CCC = 8;
		protected static final int MSG_FINISH_WRITE_CANS_ANCP_CCC = 9;
		protected static final int MSG_FINISH_WRITE_CPASS_RCP_CCC = 10;
		protected static final int MSG_FINISH_WRITE_CWFS_SHS_CCC = 11;
		protected static final int MSG_FINISH_WRITE_CWFS_SBLE_CCC = 12;
		protected static final int MSG_FINISH_WRITE_CVSS_A_NOT_W_REQ_NOT_CCC = 13;
		protected static final int MSG_FINISH_WRITE_CVSS_A_NOT_COM_SET_NOT_CCC = 14;
		protected static final int MSG_FINISH_READ_CWFS_SALM = 15;
		protected static final int MSG_FINISH_WRITE_CVSS_CVSF = 16;
		protected static final int MSG_FINISH_WRITE_CCTS_LTI = 17;
		protected static final int MSG_FINISH_READ_CWFS_BLEF = 18;
		protected static final int MSG_FINISH_READ_CWFS_CDKC = 20;
		protected static final int MSG_FINISH_WRITE_CWFS_CDKC = 21;
		protected static final int MSG_FINISH_WRITE_CWFS_CDKC_CCC = 22;
		protected static final int MSG_FINISH_READ_CWFS_WN = 23;
		protected static final int MSG_FINISH_WRITE_CWFS_WN = 24;
		protected static final int MSG_FINISH_READ_CWFS_AI = 25;
		protected static final int MSG_FINISH_WRITE_CWFS_AI = 26;
		protected static final int MSG_FINISH_READ_TPS_TPL = 27;
		protected static final int MSG_FINISH_READ_CWFS_DF = 30;
		protected static final int MSG_FINISH_WRITE_CWFS_DF = 31;
		protected static final int MSG_FINISH_READ_CWFS_SBASIC = 32;
		protected static final int MSG_FINISH_WRITE_CWFS_SBASIC = 33;
		protected static final int MSG_FINISH_READ_CWFS_DWS = 34;
		protected static final int MSG_FINISH_READ_CWFS_DWSR = 35;
		protected static final int MSG_FINISH_WRITE_CWFS_DWSV = 36;
		protected static final int MSG_FINISH_READ_CWFS_VI = 37;
		protected static final int MSG_FINISH_WRITE_CWFS_VI = 38;
		protected static final int MSG_FINISH_WRITE_CWFS_AF_CCC = 39;
		protected static final int MSG_FINISH_WRITE_CWFS_MAF_CCC = 40;
		protected static final int MSG_FINISH_READ_CWFS_LI = 41;
		protected static final int MSG_FINISH_WRITE_CWFS_LI = 42;
		protected static final int MSG_FINISH_READ_CWFS_MI = 43;
		protected static final int MSG_FINISH_READ_CWFS_KDI = 44;
		protected static final int MSG_FINISH_WRITE_CWFS_LSI = 45;
		protected static final int MSG_FINISH_READ_CWFS_WC = 46;
		protected static final int MSG_FINISH_READ_CWFS_STWC = 47;
		protected static final int MSG_FINISH_WRITE_CWFS_SSTWCP = 49;
		protected static final int MSG_FINISH_READ_CWFS_SSTWCP = 48;
		protected static final int MSG_FINISH_READ_CWFS_ML = 50;
		protected static final int MSG_FINISH_READ_CWFS_SMC = 51;
		protected static final int MSG_FINISH_CORRECT_ALTIMETER = 52;
		protected static final int MSG_FINISH_READ_CWFS_CPM = 53;
		protected static final int MSG_FINISH_WRITE_CWFS_CPM = 54;
		protected static final int MSG_FINISH_READ_CWFS_APM = 55;
		protected static final int MSG_FINISH_WRITE_CWFS_APM = 56;
		protected static final int MSG_FINISH_READ_CWFS_SMC2 = 57;
		protected static final int MSG_FINISH_READ_CWFS_QXCODE = 58;
		protected static final int MSG_FINISH_READ_CWFS_SMC3 = 59;
		
		/**
		 * Posted by bondStateChanged.
		 */
		protected static final int MSG_BOND_STATE_CHANGED_BONDING = 60;
		protected static final int MSG_BOND_STATE_CHANGED_NONE = 61;
		protected static final int MSG_BOND_STATE_CHANGED_BONDED = 62;

		/**
		 * Completion numbers for the convoy transfers and the air-data and RAM writes.
		 */
		protected static final int MSG_FINISH_SEND_DST_DATA = 100;
		protected static final int MSG_FINISH_WRITE_DST_DATA = 101;
		protected static final int MSG_FINISH_TRANS_GOOGLE_ANALYTICS_DATA = 102;
		protected static final int MSG_FINISH_TRANS_EXERCISE_DATA = 103;
		protected static final int MSG_FINISH_TRANS_CEP_DATA = 104;
		protected static final int MSG_FINISH_TRANS_LOG_AND_POINT_MEMORY_DATA = 105;
		protected static final int MSG_FINISH_TRANS_ALTITUDE_DATA = 106;
		protected static final int MSG_FINISH_WRITE_AIR_DATA = 108;
		protected static final int MSG_FINISH_WRITE_WATCH_RAM_DATA = 109;

		/**
		 * Numbers from 200 up come from the shared listeners, from steps that complete without
		 * their own GATT answer, and from the DEX and split-data paths.
		 */
		protected static final int MSG_FINISH_NOTIFIED_SETTING = 200;
		protected static final int MSG_FINISH_NOTIFIED_SETTING_UN_CCTS_CT = 201;
		protected static final int MSG_FINISH_WRITE_CWFS_VSF = 202;
		protected static final int MSG_FINISH_CTM_TIME_UPDATE = 203;
		protected static final int MSG_FINISH_RETURN_REWRITE_STEP_COUNT_DATA = 204;
		protected static final int MSG_FINISH_RETURN_TD_APP_SETTING = 205;
		protected static final int MSG_CHANGED_CWFS_CDKC = 206;
		protected static final int MSG_CHANGED_CWFS_SBLE = 207;
		protected static final int MSG_CHANGED_IAS_AL = 208;
		protected static final int MSG_FINISH_SDM_SETTING = 209;
		protected static final int MSG_FINISH_REQUEST_DEX_DATA = 210;
		protected static final int MSG_FINISH_RECEIVED_DEX_DATA = 211;
		protected static final int MSG_FINISH_WRITE_DEX_DATA = 212;
		protected static final int MSG_FINISH_TRANS_SPLIT_DATA = 213;
		protected static final int MSG_FINISH_TRANS_FISH_DATA = 301;
		protected static final int MSG_FINISH_TRANS_DIVE_V2_DATA = 302;
		protected static final int MSG_FINISH_WRITE_CONFIG_PARAMETER = 303;

		// エラーハンドリング用
		protected static final int MSG_FAILED = 999;
		/**
		 * 998 asks for a reconnect without closing the run, while 999 closes it; both lie above
		 * every step number.
		 */
		protected static final int MSG_FAILED_NEED_RECONNECT = 998;

		private final BleConfiguration mConfiguration;

		/**
		 * Runs on the thread that calls runAsync, before any message is handled. For a paired
		 * watch it clears the version-information and module-ID entries of the display cache and
		 * saves the watch info at once.
		 */
		public ConfigurationHandlerBase(Looper aLooper, BleConfiguration aConfiguration) {
			super(aLooper);
			mConfiguration = aConfiguration;
			
			if (isRegisteredWatchInfo()) {
				// 表示用キャッシュのバージョン情報とモジュールIDをクリアする
				WatchInfo watch = aConfiguration.getWatchInfo();
				RemoteValueCache remoteCache = watch.getRemoteValueCacheForDisplay();
						
				remoteCache.put(
						BleConstants.GattUuid.CASIO_WATCH_FEATURES_SERVICE,
						BleConstants.GattUuid.CASIO_VERSION_INFORMATION,
						null);
				remoteCache.put(
						BleConstants.GattUuid.CASIO_WATCH_FEATURES_SERVICE,
						BleConstants.GattUuid.CASIO_MODULE_ID, 
						null);
				getGattClientService().updateWatchInfo(watch);

			}
		}

		protected BleConfiguration getConfiguration() {
			return mConfiguration;
		}

		protected GattClientService getGattClientService() {
			return mConfiguration.mGattClientService;
		}

		protected ConnectWatchClient getConnectWatchClient() {
			return mConfiguration.mConnectWatchClient;
		}

		protected CasioLibUtil.DeviceType getDeviceType() {
			return mConfiguration.mDeviceType;
		}

		/**
		 * Read on the handler thread before each message is dispatched.
		 */
		protected boolean isClosed() {
			return mConfiguration.mIsClosed;
		}

		/**
		 * final so subclasses cannot skip the closed check: after MSG_FAILED every later message,
		 * including late completions and timeouts, is dropped.
		 */
		@Override
		public final void handleMessage(Message aMsg) {
			Log.d( Log.Tag.BLUETOOTH, "BleConfiguration.ConfigurationHandlerBase.handleMessage() aMsg.what=" + aMsg.what );

			if ( isClosed() ) {
				return;
			}

			switch ( aMsg.what ) {
			case MSG_START_CHECK_PRIMARY_SERVICES:
				mConfiguration.checkPrimaryServices();
				break;
				
			case MSG_FAILED:
				Log.w(Log.Tag.BLUETOOTH, "config is failed.");
					
				// Closing first makes notifyOnFinishIfNeeded take its failure branch even when
				// both settings had already finished.
				mConfiguration.mIsClosed = true;
				mConfiguration.notifyOnFinishIfNeeded();
				break;
				
			case MSG_FAILED_NEED_RECONNECT:
				Log.w(Log.Tag.BLUETOOTH, "config is failed and reconnect requested.");
				// Does not set mIsClosed or call notifyOnFinishIfNeeded; it only asks the client
				// to disconnect.
				getConnectWatchClient().disconnectCompatibleForReconnect();
				break;
				
			default:
				onHandleMessage(aMsg.what, aMsg.obj);
				break;
			}
		}

		/**
		 * Receives every message other than 1, 998 and 999; aOjb is the step result, or null for
		 * steps that forward nothing.
		 */
		protected abstract void onHandleMessage(int aWhat, Object aOjb);

		/**
		 * Arms a failure after aDelayTime and sets NO_RESPONSE right away. If a callback later
		 * removes the pending MSG_FAILED, the cause stays NO_RESPONSE unless something resets it,
		 * as the virtual-server notification does.
		 */
		protected void setNoResponseFailedMessage(long aDelayTime) {
			sendEmptyMessageDelayed( MSG_FAILED, aDelayTime );
			setFailureCause( FailureCause.NO_RESPONSE );
		}

		/**
		 * Checked by checkPrimaryServices on message 1; every listed UUID must be present or the
		 * run fails.
		 */
		protected abstract BleConstants.GattUuid[] getPrimaryServiceUuids();

		protected boolean isNewConnect() {
			boolean ret = mConfiguration.mIsNewConnect;
			Log.d( Log.Tag.BLUETOOTH, "isNewConnect() ret=" + ret );
			return ret;
		}

		protected boolean isPairingConnect() {
			boolean ret = mConfiguration.mIsPairingConnect;
			Log.d( Log.Tag.BLUETOOTH, "isPairingConnect() ret=" + ret );
			return ret;
		}

		protected boolean isWaitOnFirstWrite() {
			boolean ret = mConfiguration.mIsWaitOnFirstWrite;
			Log.d( Log.Tag.BLUETOOTH, "isWaitOnFirstWrite() ret=" + ret );
			return ret;
		}

		/**
		 * Delegates to the service with this run's client and the caller's limit.
		 */
		protected GattClientService.ConnectingContinueResult getConnectingContinueResultForRestrictMultiConnection(int aLimitCount) {
			return mConfiguration.mGattClientService.getConnectingContinueResultForRestrictMultiConnection(
				mConfiguration.mConnectWatchClient,
				aLimitCount );
		}

		/**
		 * Paired state of the stored watch info; the constructor also uses it to decide whether to
		 * clear the display cache.
		 */
		protected boolean isRegisteredWatchInfo() {
			boolean ret = mConfiguration.getWatchInfo().isPaired();
			Log.d( Log.Tag.BLUETOOTH, "isRegisteredWatchInfo() ret=" + ret );
			return ret;
		}

		/**
		 * Setting a flag reports nothing by itself; notifyOnFinishIfNeeded has to be called
		 * afterwards.
		 */
		protected void finishWriteSetting() {
			mConfiguration.mIsFinishedWriteSetting = true;
		}

		protected void finishWriteNotifiedSetting() {
			mConfiguration.mIsFinishedNotifiedSetting = true;
		}

		/**
		 * Marks both settings done in one step; success still waits for any pending serial lookup.
		 */
		protected void finishAllSettings() {
			mConfiguration.mIsFinishedWriteSetting = true;
			mConfiguration.mIsFinishedNotifiedSetting = true;
		}

		protected boolean isFinishedNotifiedSetting() {
			return mConfiguration.mIsFinishedNotifiedSetting;
		}
		
		protected void setFailureCause( FailureCause aFailureCause ) {
			mConfiguration.mFailureCause = aFailureCause;
		}

		protected void setConnectedMessage( String aMessage ) {
			mConfiguration.mConnectedMessage = aMessage;
		}
		
		protected ConfigurationHandlerBase getBaseHandler() {
			return this;
		}
	}

	/**
	 * Polls the bond state every 300 ms after a BLE-setting write, while the connection stays
	 * CONNECTING. It posts the given finish message once the device is bonded after a state
	 * change, and fails after 30 polls unless bonding is still in progress.
	 */
	private class PairingTask implements Runnable {

		private final int mFinishMsg;
		private final int mFirstBondState;
		private int mWaitCount = 0;
		private boolean mDoPairing;

		public PairingTask( int aFinishMsg ) {
			mFinishMsg = aFinishMsg;

			// The bond state is captured when the task is created; a later difference from it is
			// what counts as pairing having happened.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && mGattClientService.checkSelfPermission(Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) {
				Log.w(Log.Tag.BLUETOOTH, "Need BLUETOOTH_CONNECT permission.");
				
				mFirstBondState = BluetoothDevice.BOND_NONE;
			} else {
				mFirstBondState = mDevice.getBondState();
			}
			
			mDoPairing = false;
		}

		@Override
		public void run() {

			ConnectWatchClient.ConnectionState state = mConnectWatchClient.getConnectionState();
			// Any connection state other than CONNECTING during polling fails the run at once.
			if ( state != ConnectWatchClient.ConnectionState.CONNECTING ) {
				mHandler.sendEmptyMessage( ConfigurationHandlerBase.MSG_FAILED );
				return;
			}

			boolean isContinue = false;
			
			int bondState = BluetoothDevice.BOND_NONE;
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && mGattClientService.checkSelfPermission(Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) {
				Log.w(Log.Tag.BLUETOOTH, "Need BLUETOOTH_CONNECT permission.");
			} else {
				bondState = mDevice.getBondState();
			}

			// mDoPairing becomes true at the first observed change and is never reset.
			if ( !mDoPairing && (mFirstBondState != bondState) ) {
				mDoPairing = true;
			}

			Log.d( Log.Tag.BLUETOOTH, "device bond state = " + bondState );

			// On the first poll with no bond, createBond is called when the library allows it, and
			// polling continues either way.
			if (bondState == BluetoothDevice.BOND_NONE && mWaitCount == 0) {
				if (CasioLibUtil.isEnableCallCreateBondApi()) {
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && mGattClientService.checkSelfPermission(Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) {
						Log.w(Log.Tag.BLUETOOTH, "Need BLUETOOTH_CONNECT permission.");
					} else {
						Log.d(Log.Tag.BLUETOOTH, "create bond from API");
						mDevice.createBond();
					}
				}
				
				isContinue = true;
				
			} else if ( bondState == BluetoothDevice.BOND_BONDED && mDoPairing ) {
				// Bonded after a change: wait the configured time if there is one (blocking the
				// handler thread), clear pending timeouts, and post the finish message given at
				// construction.
				long waitTime = CasioLibUtil.getWaitTimeForRewriteSettingForBLE( mGattClientService );
				if ( waitTime > 0 ) {
					Log.d( Log.Tag.BLUETOOTH, "waiting before write WFS/Setting for BLE..." );
					SystemClock.sleep( waitTime );
				}

				mHandler.removeMessages( ConfigurationHandlerBase.MSG_FAILED );
				mHandler.sendEmptyMessage( mFinishMsg );

			} else if ( bondState != BluetoothDevice.BOND_BONDING
				&& mWaitCount >= 30 ) {
				// Gives up once 30 polls have passed and bonding is not in progress, about 9 s at
				// 300 ms per poll; while the state is BONDING, polling goes on past 30.
				mHandler.sendEmptyMessage( ConfigurationHandlerBase.MSG_FAILED );

			} else {
				isContinue = true;
			}

			mWaitCount++;

			if ( isContinue ) {
				Log.d( Log.Tag.BLUETOOTH, "wait for bonding..." );
				// Re-posts itself; quitting the looper in notifyOnFinishIfNeeded drops the pending
				// poll.
				mHandler.postDelayed( this, 300 );
			}
		}
	}

	/**
	 * Listener for the BLE-setting write and, as a Runnable, a bond-state poller started 300 ms
	 * after the first write. When the bond changes to BONDED it writes the same bytes again with a
	 * 10 s timeout; the write answer then either moves on, hands over to a PairingTask, or fails
	 * the run.
	 */
	private class WriteCwfsSBLEListener extends RemoteCasioWatchFeaturesService.RemoteWatchFeatureServiceListenerBase implements Runnable {

		private final byte[] mBLEValue;
		private final RemoteCasioWatchFeaturesService mService;
		private boolean mDoPairing;
		private final int mFirstBondState;
		private int mWaitCount = 0;

		public WriteCwfsSBLEListener( RemoteCasioWatchFeaturesService aService, byte[] aBLEValue ) {
			mService = aService;
			mBLEValue = aBLEValue;

			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && mGattClientService.checkSelfPermission(Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) {
				Log.w(Log.Tag.BLUETOOTH, "Need BLUETOOTH_CONNECT permission.");
				
				mFirstBondState = BluetoothDevice.BOND_NONE;
			} else {
				mFirstBondState = mDevice.getBondState();
			}
			
			mDoPairing = false;
		}

		@Override
		public void run() {

			ConnectWatchClient.ConnectionState state = mConnectWatchClient.getConnectionState();
			if ( state != ConnectWatchClient.ConnectionState.CONNECTING ) {
				mHandler.sendEmptyMessage( ConfigurationHandlerBase.MSG_FAILED );
				return;
			}

			boolean isContinue = false;
			
			int bondState = BluetoothDevice.BOND_NONE;
			
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && mGattClientService.checkSelfPermission(Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) {
				Log.w(Log.Tag.BLUETOOTH, "Need BLUETOOTH_CONNECT permission.");
			} else {
				bondState = mDevice.getBondState();
			}

			if ( !mDoPairing && (mFirstBondState != bondState) ) {
				mDoPairing = true;
			}

			Log.d( Log.Tag.BLUETOOTH, "device bond state = " + bondState + ", doPairing=" + mDoPairing );

			// Here createBond is tried on the fourth poll (count 3), not the first as in
			// PairingTask; with the 300 ms start delay and the 300 ms period that is about 1.2 s
			// after the first write.
			if (bondState == BluetoothDevice.BOND_NONE && mWaitCount == 3) {
				
				if (CasioLibUtil.isEnableCallCreateBondApi()) {
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && mGattClientService.checkSelfPermission(Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) {
						Log.w(Log.Tag.BLUETOOTH, "Need BLUETOOTH_CONNECT permission.");
					} else {
						Log.d(Log.Tag.BLUETOOTH, "create bond from API");
						mDevice.createBond();
					}
				}

				isContinue = true;
				
			} else if ( bondState == BluetoothDevice.BOND_BONDED && mDoPairing ) {
				long waitTime = CasioLibUtil.getWaitTimeForRewriteSettingForBLE( mGattClientService );
				if ( waitTime > 0 ) {
					Log.d( Log.Tag.BLUETOOTH, "waiting before write WFS/Setting for BLE..." );
					SystemClock.sleep( waitTime );
				}

				// Writes the same bytes again now that the bond has changed to BONDED; the answer
				// comes back through onWriteSettingForBLE.
				requestWriteCwfsSBLE();

			} else if ( bondState != BluetoothDevice.BOND_BONDING
				&& mWaitCount >= 30 ) {
				// Removes itself as listener before failing, so a late write answer is ignored.
				mService.removeListener( this );
				mHandler.sendEmptyMessage( ConfigurationHandlerBase.MSG_FAILED );

			} else {
				isContinue = true;
			}

			mWaitCount++;

			if ( isContinue ) {
				Log.d( Log.Tag.BLUETOOTH, "wait for bonding..." );
				mHandler.postDelayed( this, 300 );
			}
		}

		private void requestWriteCwfsSBLE() {

			// Calls openWaitingOfType(WRITE_CHARACTERISTIC) on the GATT wrapper before issuing the
			// write.
			BluetoothGattWrapper gatt = mConnectWatchClient.getBluetoothGatt();
			if ( gatt != null ) {
				gatt.openWaitingOfType( BluetoothGattWrapper.WaitingType.WRITE_CHARACTERISTIC );
			}
			mService.writeCasioSettingForBLE( mBLEValue );
			// The 10 s timeout is skipped when 6 is already queued.
			if ( !mHandler.hasMessages( ConfigurationHandlerBase.MSG_FINISH_WRITE_CWFS_SBLE ) ) {
				ConfigurationHandlerBase base = mHandler;
				base.sendEmptyMessageDelayed( ConfigurationHandlerBase.MSG_FAILED, TIMEOUT_TIME_SHORT );
			}
		}

		/**
		 * Command 5 answers are ignored and the listener stays registered. Any other answer stops
		 * the bond polling and the pending timeout. Command 0 or an unsuccessful result moves on,
		 * either at once or through a PairingTask; any other combination, and a missing
		 * BLUETOOTH_CONNECT permission, fails the run.
		 */
		@Override
		public void onWriteSettingForBLE( int aCommand, boolean aIsSuccess ) {

			if ( aCommand == 5 ) {
				return;
			}
			mService.removeListener( this );

			mHandler.removeCallbacks( this );
			mHandler.removeMessages( ConfigurationHandlerBase.MSG_FAILED );

			// Without the permission this branch only logs, so control falls through to the
			// failure below.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && mGattClientService.checkSelfPermission(Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) {
				Log.w(Log.Tag.BLUETOOTH, "Need BLUETOOTH_CONNECT permission.");
			} else if ( aCommand == 0 || !aIsSuccess ) {
				// 書込み結果に応じて次へ進むか、ペアリング完了を待つ
				boolean isTotalFastClassicPair = mDeviceType != null && mDeviceType.isNoPairing();

				// Moves on at once when the device type needs no pairing or the device is already
				// bonding or bonded. getBondState is reached only when the permission check above
				// passed or the platform is older than Android 12.
				if ( isTotalFastClassicPair || mDevice.getBondState() != BluetoothDevice.BOND_NONE ) {
					mHandler.sendEmptyMessage( ConfigurationHandlerBase.MSG_FINISH_WRITE_CWFS_SBLE );
				} else {
					// Unbonded: a PairingTask waits for the bond and then posts 6 itself.
					mHandler.postDelayed( new PairingTask(
						ConfigurationHandlerBase.MSG_FINISH_WRITE_CWFS_SBLE ), 300 );
				}
				return;
			}

			Log.w(Log.Tag.BLUETOOTH, "config is failed. in requestWriteCwfsSBLE()");
			
			mHandler.sendEmptyMessage( ConfigurationHandlerBase.MSG_FAILED );
		}
	}

}
