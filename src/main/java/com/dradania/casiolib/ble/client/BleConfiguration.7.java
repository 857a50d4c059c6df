package com.dradania.casiolib.ble.client;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.os.Message;
import com.dradania.casiolib.application.WatchInfo;
import com.dradania.casiolib.gts.TimeCorrectInfo;
import com.dradania.casiolib.location.LocationAndHeightServer;
import com.dradania.casiolib.util.CasioLibPrefs;
import com.dradania.casiolib.util.CasioLibUtil;
import com.dradania.casiolib.util.Log;
import com.dradania.casiolib.util.WatchSerialGetter;
import java.util.Arrays;
import java.util.Calendar;
import java.util.concurrent.TimeUnit;

/**
 * Runs configuration steps against one watch over BLE. Each step reports completion by sending its
 * own message code (50 to 59) to mHandler, and 999 reports a failed or timed-out step.
 */
public class BleConfiguration {

    /**
     * Time the watch has to answer before 999 is delivered: 20 s, or 20000 ms.
     */
    private static final long TIMEOUT_TIME = TimeUnit.SECONDS.toMillis(20);

    private final BluetoothDevice mDevice;
    private final ConnectWatchClient mConnectWatchClient;
    private final GattClientService mGattClientService;
    private ConfigurationHandlerBase mHandler;
    private boolean mIsRequestingGetSerial;

    public void requestReadCwfsMissionLog() {
        Log.d(Log.Tag.BLUETOOTH, "configuration - requestReadCwfsMissionLog()");
        final RemoteCasioWatchFeaturesService service = mConnectWatchClient.getCasioWatchFeaturesService();
        if (service == null) {
            Log.d(Log.Tag.BLUETOOTH, "not found CASIO Watch Features Service.");
            // Without the features service the step still sends its completion code, with no data
            // attached, so the sequence moves on instead of waiting out the timeout.
            mHandler.sendEmptyMessage(50);
            return;
        }

        RemoteCasioWatchFeaturesService.RemoteWatchFeatureServiceListenerBase listener = new RemoteCasioWatchFeaturesService.RemoteWatchFeatureServiceListenerBase() {
            @Override
            public void onReadMissionLog(int resultCode, byte[] cwMissionLogData) {
                Log.d(Log.Tag.BLUETOOTH, "requestReadCwfsMissionLog value=" + Arrays.toString(cwMissionLogData));

                // The listener removes itself on its first callback, so it handles one response
                // and is not called for later reads.
                service.removeListener(this);
                // Cancels the pending timeout before reporting, so no 999 follows a finished read.
                // Every request here uses code 999, so this also cancels a timeout scheduled by
                // any other request still pending.
                mHandler.removeMessages(999);

                if (resultCode == BluetoothGatt.GATT_SUCCESS) {
                    // The handler gets its own copy of the callback's array. On success the array
                    // must be non-null or copyOf throws.
                    Message message = mHandler.obtainMessage(50, Arrays.copyOf(cwMissionLogData, cwMissionLogData.length));
                    mHandler.sendMessage(message);
                } else {
                    Log.w(Log.Tag.BLUETOOTH, "config is failed. in requestReadCwfsMissionLog()");
                    mHandler.sendEmptyMessage(999);
                }
            }
        };

        service.addListener(listener);
        service.readCasioMissionLog();

        // Schedules the timeout only if the result is not already queued. If the callback ran
        // during readCasioMissionLog(), it has already cancelled 999, and a timeout posted now
        // would fire 20 s later as a failure after the success.
        if (!mHandler.hasMessages(50)) {
            mHandler.sendEmptyMessageDelayed(999, TIMEOUT_TIME);
        }
    }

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
                mHandler.removeMessages(999);

                if (resultCode == BluetoothGatt.GATT_SUCCESS) {
                    Message message = mHandler.obtainMessage(51, Arrays.copyOf(cwSModeCustomize_Setting, cwSModeCustomize_Setting.length));
                    mHandler.sendMessage(message);
                } else {
                    Log.w(Log.Tag.BLUETOOTH, "config is failed. in requestReadCwfsSModeCustomize()");
                    mHandler.sendEmptyMessage(999);
                }
            }
        };

        service.addListener(listener);
        service.readCasioSettingForModeCustomize();

        if (!mHandler.hasMessages(51)) {
            mHandler.sendEmptyMessageDelayed(999, TIMEOUT_TIME);
        }
    }

    public void requestStartCorrectAltimeter() {
        Log.d(Log.Tag.BLUETOOTH, "configuration - requestStartCorrectAltimeter()");
        final LocationAndHeightServer locationAndHeightServer = mConnectWatchClient.getLocationAndHeightServer();
        // Without the location server, 52 is sent at once and neither correction path runs.
        if (locationAndHeightServer == null) {
            Log.d(Log.Tag.BLUETOOTH, "not found Location & Height Server.");
            mHandler.sendEmptyMessage(52);
            return;
        }

        boolean useAutoCorrectAltimeter = CasioLibPrefs.getLocationAndHeightUseAutoCorrectAltitude(mGattClientService, mDevice.getAddress());

        Log.d(Log.Tag.BLUETOOTH, "requestStartCorrectAltimeter useAutoCorrectAltimeter=" + useAutoCorrectAltimeter);

        // The auto-correct path leaves the work to the location server. That path sends 52 whether
        // or not correction succeeded and schedules no 999 timeout. The other path writes a
        // correction to the watch and is timed out like the other requests.
        if (useAutoCorrectAltimeter) {
            locationAndHeightServer.requestCorrectAltimeter(new LocationAndHeightServer.IOnCorrectAltimeterListener() {
                @Override
                public void onFinishCorrectAltimeter(boolean success) {
                    Log.d(Log.Tag.BLUETOOTH, "requestStartCorrectAltimeter success=" + success);

                    mHandler.sendEmptyMessage(52);
                }
            });
        } else {
            // Only the manual path needs the features service. Without it, 52 is still sent so the
            // sequence continues.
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
                    mHandler.removeMessages(999);

                    if (resultCode == BluetoothGatt.GATT_SUCCESS) {
                        // After a successful write, the watch info takes the client's current
                        // remote value cache before 52 is sent, so whoever handles 52 sees the
                        // updated cache.
                        getWatchInfo().setRemoteValueCache(mConnectWatchClient.getRemoteValueCache());

                        mHandler.sendEmptyMessage(52);
                    } else {
                        Log.w(Log.Tag.BLUETOOTH, "config is failed. in requestStartCorrectAltimeter()");
                        mHandler.sendEmptyMessage(999);
                    }
                }
            };

            service.addListener(listener);

            byte[] connectSensorData = RemoteCasioWatchFeaturesService.createCorrectSensorValueForAltimeter((byte) 1, 0);

            service.writeCasioCorrectSensor(connectSensorData);

            // The timeout is only scheduled if the write result is not already queued, for the
            // same reason as in the read requests.
            if (!mHandler.hasMessages(52)) {
                mHandler.sendEmptyMessageDelayed(999, TIMEOUT_TIME);
            }
        }
    }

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
                mHandler.removeMessages(999);

                if (resultCode == BluetoothGatt.GATT_SUCCESS) {
                    Message message = mHandler.obtainMessage(53, Arrays.copyOf(cwConnectionParameterManager, cwConnectionParameterManager.length));
                    mHandler.sendMessage(message);
                } else {
                    Log.w(Log.Tag.BLUETOOTH, "config is failed. in requestReadCwfsConnectionParameterManager()");
                    mHandler.sendEmptyMessage(999);
                }
            }
        };

        service.addListener(listener);
        service.readCasioConnectionParameterManager();

        if (!mHandler.hasMessages(53)) {
            mHandler.sendEmptyMessageDelayed(999, TIMEOUT_TIME);
        }
    }

    /**
     * The array is sent to the watch as given. Completion is reported as 54 with no data attached.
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
                mHandler.removeMessages(999);

                if (resultCode == BluetoothGatt.GATT_SUCCESS) {
                    // The cache is refreshed before 54 is sent, so handlers of 54 see the written
                    // parameters.
                    getWatchInfo().setRemoteValueCache(mConnectWatchClient.getRemoteValueCache());

                    mHandler.sendEmptyMessage(54);
                } else {
                    Log.w(Log.Tag.BLUETOOTH, "config is failed. in requestWriteCwfsConnectionParameterManager()");
                    mHandler.sendEmptyMessage(999);
                }
            }
        };


        service.addListener(listener);
        service.writeCasioConnectionParameterManager(cwConnectionParameterManager);

        if (!mHandler.hasMessages(54)) {
            mHandler.sendEmptyMessageDelayed(999, TIMEOUT_TIME);
        }
    }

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
                mHandler.removeMessages(999);

                if (resultCode == BluetoothGatt.GATT_SUCCESS) {
                    Message message = mHandler.obtainMessage(55, Arrays.copyOf(cwAdvertiseParameterManager, cwAdvertiseParameterManager.length));
                    mHandler.sendMessage(message);
                } else {
                    Log.w(Log.Tag.BLUETOOTH, "config is failed. in requestReadCwfsAdvertiseParameterManager()");
                    mHandler.sendEmptyMessage(999);
                }
            }
        };

        service.addListener(listener);
        service.readCasioAdvertiseParameterManager();

        if (!mHandler.hasMessages(55)) {
            mHandler.sendEmptyMessageDelayed(999, TIMEOUT_TIME);
        }
    }

    /**
     * The array is sent to the watch as given. Completion is reported as 56 with no data attached.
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
                mHandler.removeMessages(999);

                if (resultCode == BluetoothGatt.GATT_SUCCESS) {
                    // The cache is refreshed before 56 is sent, so handlers of 56 see the written
                    // parameters.
                    getWatchInfo().setRemoteValueCache(mConnectWatchClient.getRemoteValueCache());

                    mHandler.sendEmptyMessage(56);
                } else {
                    Log.w(Log.Tag.BLUETOOTH, "config is failed. in requestWriteCwfsAdvertiseParameterManager()");
                    mHandler.sendEmptyMessage(999);
                }
            }
        };


        service.addListener(listener);
        service.writeCasioAdvertiseParameterManager(cwAdvertiseParameterManager);

        if (!mHandler.hasMessages(56)) {
            mHandler.sendEmptyMessageDelayed(999, TIMEOUT_TIME);
        }
    }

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
                mHandler.removeMessages(999);

                if (resultCode == BluetoothGatt.GATT_SUCCESS) {
                    Message message = mHandler.obtainMessage(57, Arrays.copyOf(cwSModeCustomize2_Setting, cwSModeCustomize2_Setting.length));
                    mHandler.sendMessage(message);
                } else {
                    Log.w(Log.Tag.BLUETOOTH, "config is failed. in requestReadCwfsSModeCustomize2()");
                    mHandler.sendEmptyMessage(999);
                }
            }
        };

        service.addListener(listener);
        service.readCasioSettingForModeCustomize2();

        if (!mHandler.hasMessages(57)) {
            mHandler.sendEmptyMessageDelayed(999, TIMEOUT_TIME);
        }
    }

    public void requestReadCwfsSModeCustomize3() {
        Log.d(Log.Tag.BLUETOOTH, "configuration - requestReadCwfsSModeCustomize3()");
        final RemoteCasioWatchFeaturesService service = mConnectWatchClient.getCasioWatchFeaturesService();
        if (service == null) {
            Log.d(Log.Tag.BLUETOOTH, "not found CASIO Watch Features Service.");
            // This step reports with code 59, not 58.
            mHandler.sendEmptyMessage(59);
            return;
        }

        RemoteCasioWatchFeaturesService.RemoteWatchFeatureServiceListenerBase listener = new RemoteCasioWatchFeaturesService.RemoteWatchFeatureServiceListenerBase() {
            @Override
            public void onReadSettingForModeCustomize3(int resultCode, byte[] cwSModeCustomize3_Setting) {
                Log.d(Log.Tag.BLUETOOTH, "requestReadCwfsSModeCustomize3 value=" + Arrays.toString(cwSModeCustomize3_Setting));

                service.removeListener(this);
                mHandler.removeMessages(999);

                if (resultCode == BluetoothGatt.GATT_SUCCESS) {
                    Message message = mHandler.obtainMessage(59, Arrays.copyOf(cwSModeCustomize3_Setting, cwSModeCustomize3_Setting.length));
                    mHandler.sendMessage(message);
                } else {
                    Log.w(Log.Tag.BLUETOOTH, "config is failed. in requestReadCwfsSModeCustomize3()");
                    mHandler.sendEmptyMessage(999);
                }
            }
        };

        service.addListener(listener);
        service.readCasioSettingForModeCustomize3();

        if (!mHandler.hasMessages(59)) {
            mHandler.sendEmptyMessageDelayed(999, TIMEOUT_TIME);
        }
    }

    public void requestGetSerialAsync() {
        WatchInfo watchInfo = getWatchInfo();
        CasioLibUtil.DeviceType deviceType = watchInfo.getDeviceType();
        // Fetches the serial only when none is stored and the device type requires one. Otherwise
        // nothing starts and mIsRequestingGetSerial keeps its current value.
        if (watchInfo.getSerial() == null && deviceType != null && deviceType.isNeedGetSerial()) {
            Log.d(Log.Tag.BLUETOOTH, "configuration - requestGetSerialAsync() start");
            mIsRequestingGetSerial = true;
            mGattClientService.getWatchSerialGetter().request(watchInfo.getDevice(), new WatchSerialGetter.OnGetSerialCallback() {
                @Override
                public void onFinish(WatchSerialGetter.GetSerialResponse response) {
                    // The finish step runs on the handler's thread rather than the thread that
                    // delivered the callback.
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            Log.d(Log.Tag.BLUETOOTH, "configuration - requestGetSerialAsync() finish");
                            // The flag is cleared before notifyOnFinishIfNeeded(), so that call
                            // sees mIsRequestingGetSerial already false.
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
        Calendar origTodayCal = TimeCorrectInfo.getCommonCalendarUTC(date);
        Calendar toDayCal = TimeCorrectInfo.getInstance().currentCalendarUTC();
        // Day-of-year and year must both match: 5 January 2023 and 5 January 2024 both have
        // DAY_OF_YEAR 5. Both calendars are UTC, so days are split at midnight UTC, not local
        // midnight.
        return origTodayCal.get(Calendar.DAY_OF_YEAR) == toDayCal.get(Calendar.DAY_OF_YEAR)
            && origTodayCal.get(Calendar.YEAR) == toDayCal.get(Calendar.YEAR);
    }

    public void requestConnectionPriority() {
        Log.d(Log.Tag.BLUETOOTH, "configuration - requestConnectionPriority()");
        // There is no null check, so the client must already hold a BluetoothGatt.
        mConnectWatchClient.getBluetoothGatt().requestConnectionPriority(BluetoothGatt.CONNECTION_PRIORITY_LOW_POWER);
    }

    public void setDEXData(byte[] data) {
        // The message carries the caller's array itself, not a copy, unlike the read results
        // above.
        Message message = mHandler.obtainMessage(211, data);
        mHandler.sendMessage(message);
    }

    private boolean isBonded(int bondState) {
        return bondState == BluetoothDevice.BOND_BONDED;
    }
}
