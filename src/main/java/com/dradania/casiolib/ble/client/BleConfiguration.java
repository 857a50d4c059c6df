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

public class BleConfiguration {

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

    
    public interface IOnBleConfigurationListener {
        /**
         * kindsOfConnection is -1 if it was never set, and connectedMessage is null on failure.
         */
        void onFinish(boolean success, FailureCause failureCause, int kindsOfConnection, String connectedMessage);
    }

    
    public static final String CWFS_CDKC_CTRL = "CTRL";

    private static final byte IAS_AL_REQUEST_DISCOVER = (byte) 0xF4; 

    private static final int WAIT_PAIRING_COUNT = 3; 
    private static final int WAIT_BOND_COUNT = 30; 
    private static final int WAIT_BONDING_INTERVAl = 300; 

    private static final long WAKE_LOCK_TIMEOUT = 60 * 1000; 

    private static final long TIMEOUT_TIME = TimeUnit.SECONDS.toMillis(20);

    private static final long TIMEOUT_TIME_SHORT = TimeUnit.SECONDS.toMillis(10);

    
    private final GattClientService mGattClientService;
    
    private final IOnBleConfigurationListener mListener;
    
    private final ConnectWatchClient mConnectWatchClient;
    
    private final BluetoothDevice mDevice;

    
    private ConfigurationHandlerBase mHandler;

    
    private final boolean mIsNewConnect;
    
    private final boolean mIsPairingConnect;
    
    private boolean mIsClosed;
    
    private final boolean mIsWaitOnFirstWrite;
    private final ConnectWatchClient.ConnectType mConnectType;
    private int mWfsBlefKindsOfConnection = -1;
    private boolean mIsFinishedWriteSetting;
    private boolean mIsFinishedNotifiedSetting;
    private boolean mIsRequestingGetSerial;
    private final CasioLibUtil.DeviceType mDeviceType;

    private PowerManager.WakeLock mWakeLock;
    private final Object mWakeLockLock = new Object();
    /**
     * Volatile so a cause written in a callback is seen by whichever thread calls
     * notifyOnFinishIfNeeded.
     */
    private volatile FailureCause mFailureCause = FailureCause.UNKNWON;
    private volatile String mConnectedMessage = null;

    private RemoteCasioVirtualServerService mCasioVirtualServerService;
    private RemoteCasioCurrentTimeService mCasioCurrentTimeService;
    private RemoteCasioWatchFeaturesService mCasioWatchFeaturesService;
    private RemoteCasioImmediateAlertService mCasioImmediateAlertService;

    private final RemoteCasioVirtualServerService.IRemoteCasioVirtualServerServiceListener mCasioVirtualServerServiceListener = new RemoteCasioVirtualServerService.IRemoteCasioVirtualServerServiceListener() {
        public void onWriteCasioVirtualServerFeature(int aStatus) {
            if (aStatus == BluetoothGatt.GATT_SUCCESS) {
                mHandler.sendEmptyMessage(202);
            } else {
                mHandler.sendEmptyMessage(999);
            }
        }

        @Override
        public void onChangedCasioANotWReqNot(int aHandle, byte aValue) {
            // Any change on this characteristic withdraws a pending failure and resets the cause
            // before the handle is checked. Only handle 2 with value 0x01 advances to 201.
            mHandler.removeMessages(999);
            mFailureCause = FailureCause.UNKNWON;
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
    private final RemoteCasioCurrentTimeService.IRemoteCasioCurrentTimeServiceListener mCasioCurrentTimeServiceListener = new RemoteCasioCurrentTimeService.IRemoteCasioCurrentTimeServiceListener() {
        @Override
        public void onWriteCurrentTime(int aStatus, boolean isEnabled) {
            Log.d(Tag.BLUETOOTH, "WAC-11630 RemoteCasioCurrentTimeService.IRemoteCasioCurrentTimeServiceListener.onWriteCurrentTime() aStatus=" + aStatus);
            if (aStatus == BluetoothGatt.GATT_SUCCESS) {
                mHandler.sendEmptyMessage(200);
            } else if (aStatus == 4097) {
                mHandler.sendEmptyMessage(998);
            } else {
                mHandler.sendEmptyMessage(999);
            }
        }

        @Override
        public void onWriteLocalTimeInformation(int aStatus) {
        }
    };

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
            // Only command 1 is acted on. For always-connected part-time-link devices the watch
            // info is saved before 209 is posted.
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
     * Only three transitions are forwarded: BONDING to NONE (60), NONE to BONDING (61) and BONDED
     * to BONDING (62). All others, such as BONDING to BONDED, are ignored.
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
     * Also true on Android 12 itself (API level S).
     */
    private boolean isMoreThanAndroid12() {
        return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S); 
    }

    
    public void runAsync() {
        Log.d(Tag.BLUETOOTH, "start config.");

        // init registers listeners and takes the wake lock before the handler thread exists.
        final boolean init = init();

        HandlerThread thread = new HandlerThread("configuration-handler");
        thread.start();

        mHandler = BleConfigurationHandlers.createHandler(mDeviceType, mConnectType, thread.getLooper(), this);
        // Message 1 starts the sequence and 999 ends it as a failure.
        if (init) {
            mHandler.sendEmptyMessage(1);
        } else {
            mHandler.sendEmptyMessage(999);
        }
    }

    
    private boolean init() {

        mIsClosed = false;
        mIsFinishedWriteSetting = false;
        mIsFinishedNotifiedSetting = false;

        mIsRequestingGetSerial = false;

        // Time data from any earlier connection is cleared before this one starts.
        getWatchInfo().clearCtsLtiDataOnConnect();

        mCasioVirtualServerService = mConnectWatchClient.getCasioVirtualServerService();

        mCasioCurrentTimeService = mConnectWatchClient.getCasioCurrentTimeService();
        mCasioWatchFeaturesService = mConnectWatchClient.getCasioWatchFeaturesService();
        mCasioImmediateAlertService = mConnectWatchClient.getCasioImmediateAlertService();

        // Any of the four services may be absent. A listener is added only when its service
        // exists, and teardown mirrors these checks.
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

        final PowerManager powerManager = (PowerManager) mGattClientService.getSystemService(Context.POWER_SERVICE);
        synchronized (mWakeLockLock) {
            mWakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "BleConfiguration");
            // The timeout bounds the wake lock even if the configuration never reaches its finish.
            mWakeLock.acquire(WAKE_LOCK_TIMEOUT);
        }

        CasioLibPrefs.setNameOfApplication(mGattClientService, null);

        return true;
    }

    /**
     * Uses mHandler, so it must only be called after runAsync has created it.
     */
    public void cancel() {

        Log.w(Tag.BLUETOOTH, "BleConfiguration#cancel()");

        mHandler.sendEmptyMessage(999);
    }

    
    /**
     * Returns true only when success was reported to the listener.
     */
    public boolean notifyOnFinishIfNeeded() {
        boolean result = false;
        boolean shouldClosed = false;
        // A closed configuration always reports failure with a null message, even if both settings
        // had finished.
        if (mIsClosed) {
            shouldClosed = true;
            mListener.onFinish(false, mFailureCause, mWfsBlefKindsOfConnection, null);
        } else if (mIsFinishedWriteSetting && mIsFinishedNotifiedSetting && !mIsRequestingGetSerial) {
            shouldClosed = true;
            result = true;
            mListener.onFinish(true, mFailureCause, mWfsBlefKindsOfConnection, mConnectedMessage);
        }

        if (shouldClosed) {
            // Quitting the looper stops any queued handler messages from running after the
            // listener has been told.
            mHandler.getLooper().quit();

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
                // The wake lock may already have lapsed through its 60 s timeout, so it is
                // released only if still held.
                if (mWakeLock.isHeld()) {
                    mWakeLock.release();
                }
            }
        }
        Log.d(Tag.BLUETOOTH, "configuration - isClosed=" + mIsClosed + ", WriteSetting=" + mIsFinishedWriteSetting + ", NotifiedSetting=" + mIsFinishedNotifiedSetting + ", RequestingGetSerial=" + mIsRequestingGetSerial);

        return result;
    }

    private void checkPrimaryServices() {
        for (BleConstants.GattUuid serviceUuid : mHandler.getPrimaryServiceUuids()) {
            if (!mConnectWatchClient.hasService(serviceUuid)) {
                // Stops at the first missing service. The cause is set before 999 is posted so the
                // failure reports NOT_FOUND_SERVICE. An empty list goes straight to step 2.
                Log.w(Tag.BLUETOOTH, "config is failed. not found service:" + serviceUuid.getUuid());
                mFailureCause = FailureCause.NOT_FOUND_SERVICE;
                mHandler.sendEmptyMessage(999);
                return;
            }
        }
        mHandler.sendEmptyMessage(2);
    }

    public WatchInfo getWatchInfo() {
        return mGattClientService.getWatchInfo(mDevice);
    }

    public void deleteWatchInfo() {
        mGattClientService.deleteWatchInfo(getWatchInfo());
    }

    public void setWfsBlefKindsOfConnection(int wfsBlefKindsOfConnection) {
        // -1 marks "not yet set". Only the first assignment notifies the service, and later calls
        // just update the stored value.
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
     * Edits the array in place. A null array is logged and ignored, and a null device type leaves
     * the array unchanged.
     */
    public void updateCwfsSBLE(final byte[] aValue) {
        if (aValue == null) {
            Log.e(Tag.BLUETOOTH, "updateCwfsSBLE aValue=" + CasioLibUtil.toHexString(aValue));
            return;
        }
        byte[] before = Arrays.copyOf(aValue, aValue.length);
        if (mDeviceType != null) {
            // Branch order matters: a read-connection-interval device is left untouched here even
            // if it also reports short-interval support.
            if (mDeviceType.isUseReadConnectionInterval()) {
                // nop
            } else if (mDeviceType.isUseShortConnectionInterval()) {
                RemoteCasioWatchFeaturesService.setBLEShortConnectionInterval(aValue);
            } else if (!mDeviceType.isEnableHighPerformanceMode() || !RemoteCasioWatchFeaturesService.isBLEHighPerformanceMode(aValue)) {
                RemoteCasioWatchFeaturesService.setBLEHighPerformanceMode(aValue, false);
            }

            // Auto-reconnect hour and minute are corrected only for part-time-link devices that
            // are not always connected.
            if (mDeviceType.isPartTimeLink() && !mDeviceType.isPartTimeLinkAndAlwaysConnect()) {
                RemoteCasioWatchFeaturesService.replaceBLEAutoReconnectHourIfInvalid(aValue, mDeviceType, mIsNewConnect);
                RemoteCasioWatchFeaturesService.replaceBLEAutoReconnectMinuteIfInvalid(aValue, mDeviceType, mIsNewConnect);
            }

            if (mDeviceType.isUseSpecificateSettingForBLEValue()) {
                RemoteCasioWatchFeaturesService.setBLESpecificateValue(aValue, mDeviceType);
            }
        }
        Log.d(Tag.BLUETOOTH, "updateCwfsSBLE before value:" + CasioLibUtil.toHexString(before));
        Log.d(Tag.BLUETOOTH, "updateCwfsSBLE after  value:" + CasioLibUtil.toHexString(aValue));
    }

    
    /**
     * Overwrites the first ten bytes of the caller's array in place. Null returns without logging.
     */
    public void updateCwfsSTWConnectionParameter(final byte[] aValue) {
        if (aValue == null) {
            return;
        }
        byte[] before = Arrays.copyOf(aValue, aValue.length);
        // Arrays shorter than 10 bytes are logged but left unchanged. Longer arrays keep every
        // byte after index 9.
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
     * Rewrites the given array in place. The copy in "before" exists only for the log lines.
     */
    public void updateCwfsConnectionParameterManager(final byte[] aValue) {
        if (aValue == null) {
            return;
        }
        byte[] before = Arrays.copyOf(aValue, aValue.length);
        if (aValue.length > 8) {
            // Sets a default of 0x05DC (1500) in bytes 7-8, low byte first. It applies only when
            // at least 9 bytes are present, and the supervision-timeout preference below may
            // replace it.
            aValue[7] = (byte) 0xDC;
            aValue[8] = (byte) 0x05;
        }
        Context context = mGattClientService;
        // Each override writes only when the array is long enough for its slot. A 6-byte array,
        // for example, gets the command and both intervals but no latency or timeout.
        if (CasioLibPrefs.isUseConnectionParamCommand(context) && aValue.length > 0) {
            aValue[0] = (byte) CasioLibPrefs.getConnectionParamCommand(context);
        }
        if (CasioLibPrefs.isUseConnectionParamMinimumConnectionInterval(context) && aValue.length > 2) {
            int value = CasioLibPrefs.getConnectionParamMinimumConnectionInterval(context);
            // Each preference value is stored as a 16-bit little-endian pair and any higher bits
            // are dropped. For example, 400 (0x0190) becomes [0x90, 0x01].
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

}
