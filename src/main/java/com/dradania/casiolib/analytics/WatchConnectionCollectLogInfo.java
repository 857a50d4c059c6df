/*
 * Builds one connection-log record: device, app, network, Bluetooth-pairing, screen and battery
 * state, all held as strings in public fields. setFixedValueAndSave fills the fixed fields
 * synchronously and updates the OS and app pairing flags in CasioLibPrefs. It then registers a
 * receiver for the battery broadcast, and that receiver fills the battery fields, logs everything
 * with dumpStatus and inserts this object through the DB helper. Fields that callers set
 * themselves (watch id, BLE, RSSI, AirData) reach the database only if they are assigned before
 * that asynchronous insert runs.
 */
package com.dradania.casiolib.analytics;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.hardware.display.DisplayManager;
import android.net.ConnectivityManager;
import android.os.BatteryManager;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.view.Display;

import androidx.core.content.ContextCompat;

import com.dradania.casiolib.airdata.dstinfo.CityInfo;
import com.dradania.casiolib.application.CasioLib;
import com.dradania.casiolib.ble.client.DstWatchStateValuesCreator;
import com.dradania.casiolib.gts.TimeCorrectInfo;
import com.dradania.casiolib.util.CasioLibPrefs;
import com.dradania.casiolib.util.CasioLibUtil;
import com.dradania.casiolib.util.Log;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

/**
 * 時計本体と接続したときの情報を表現するクラス
 */
public class WatchConnectionCollectLogInfo {

    /**
     * Shared formatter for mCollectTime (year/month/day hour:minute:second.millis, English
     * locale), in the time zone set by the static block below rather than the device default.
     */
    private static final SimpleDateFormat SDF = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss.SSS", Locale.ENGLISH);

    static {
        SDF.setTimeZone(TimeCorrectInfo.getCommonTimeZoneUTC());
    }

    /** LogType: Bluetooth OFF */
    public static final int LOG_TYPE_BT_OFF = 0;
    /** LogType: Bluetooth ON */
    public static final int LOG_TYPE_BT_ON = 1;
    /** LogType: BLE connection */
    public static final int LOG_TYPE_BLE = 2;

    public long mId;
    public String mWatchId;
    public String mCollectTime;
    public long mCollectTimeMillis;
    public String mCityNo;

    public String mDeviceBrand;
    public String mDeviceManufacturer;
    public String mDeviceModel;
    public String mOSVersion;

    public String mAppName;
    public String mAppVersion;

    public String mSimOperator;
    public String mNetworkType;
    public String mConnectionType;
    public String mWiFiLinkSpeed;
    public String mAirplaneMode;
    public String mWiFiState;
    public String mLogType;

    public String mBatteryLevel;
    public String mIsBatteryCharging;
    public String mClearOSPairingFlag;
    public String mAppState;
    public String mClearAppPairingFlag;

    // BLE接続回数取得仕様
    public String mBLEWatchModel;
    public String mBLEConnectType;
    public String mBLEDisconnectedState;
    public String mBLEConnectionTime;
    public String mBLEDisconnectedReason;

    // 受信信号強度統計の取得
    public String mBLERssi0;
    public String mBLERssi1;
    public String mBLERssi2;
    public String mBLERssi3;

    // AirData のログ
    public String mAirDataResult;
    public String mAirDataWatchVersion;
    public String mAirDataAppVersion;
    public String mAirDataCategories;

    public String mAirDataBatteryLevel;
    public String mAirDataTemperature;
    public String mAirDataFlashStatus;

    public String mAirDataStartStateReason;
    public String mAirDataMtuSize;
    public String mAirDataRestartSectorCount;


    /**
     * @param collectTimeMillis ログ収集時間(ミリ秒)
     */
    public void setCollectTime(long collectTimeMillis) {
        // Keeps both the raw millis and a formatted text copy, so the two always describe the same
        // instant.
        mCollectTimeMillis = collectTimeMillis;
        Calendar cc = TimeCorrectInfo.getCommonCalendarUTC(collectTimeMillis);
        mCollectTime = SDF.format(cc.getTime());
    }

    /**
     * 固定値を設定し, ログを保存する
     *
     * @param ctx コンテキスト
     * @param logType ログ種別
     */
    public void setFixedValueAndSave(Context ctx, int logType) {
        // The city number comes from the device's current time zone, so two records from different
        // zones can carry different mCityNo values.
        CityInfo htCityInfo = DstWatchStateValuesCreator.getHTCityInfo(TimeCorrectInfo.getDeviceTimeZone());

        ApplicationInfo appInfo = ctx.getApplicationInfo();
        String versionName = CasioLibUtil.getApplicationVersionName(ctx);

        setCollectTime(TimeCorrectInfo.getDeviceCurrentTimeMillis());
        mCityNo = String.valueOf(htCityInfo.getCityNo());

        mDeviceBrand = Build.BRAND;
        mDeviceManufacturer = Build.MANUFACTURER;
        mDeviceModel = Build.MODEL;
        mOSVersion = Build.VERSION.RELEASE;

        mAppName = appInfo.packageName;
        mAppVersion = versionName;

        TelephonyManager tm = (TelephonyManager) ctx.getSystemService(Context.TELEPHONY_SERVICE);
        ConnectivityManager cm = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);

        // Without a ready SIM, mSimOperator is left untouched, so it stays null on a fresh
        // instance.
        if (tm.getSimState() == TelephonyManager.SIM_STATE_READY) {
            mSimOperator = tm.getSimOperator();
        }
        // getDataNetworkType needs READ_PHONE_STATE; without it the value 0 is stored, which
        // matches TelephonyManager.NETWORK_TYPE_UNKNOWN.
        if (ContextCompat.checkSelfPermission(ctx, Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED) {
            mNetworkType = String.valueOf(tm.getDataNetworkType());
        } else {
            // READ_PHONE_STATE のパーミッションがない場合は 0（unknown）を設定
            mNetworkType = String.valueOf(0);
        }

        // A missing setting reads as 0; a value of 1 means airplane mode or Wi-Fi is on.
        int airplaneMode = Settings.Global.getInt(ctx.getContentResolver(), Settings.Global.AIRPLANE_MODE_ON, 0);
        mAirplaneMode = String.valueOf(airplaneMode);
        int wifiState = Settings.Global.getInt(ctx.getContentResolver(), Settings.Global.WIFI_ON, 0);
        mWiFiState = String.valueOf(wifiState);

        mLogType = String.valueOf(logType);

        // Copies the stored address set so the additions below do not touch the stored set until
        // it is saved explicitly.
        Set<String> osPairingSet = new HashSet<String>(CasioLibPrefs.getOsPairingDeviceSet(ctx));
        boolean clearOsPairing = CasioLibPrefs.isClearOsPairing(ctx);

        BluetoothAdapter bluetoothAdapter = CasioLibUtil.getBluetoothAdapter(ctx);
        // When Bluetooth is off, the whole pairing comparison is skipped and mClearOSPairingFlag
        // just reports the stored flag.
        if (bluetoothAdapter.isEnabled()) {
            Set<BluetoothDevice> btDeviceSet = Collections.emptySet();
            // Before Android 12 no runtime permission is needed. Without BLUETOOTH_CONNECT the
            // bonded set stays empty, so any remembered address counts as missing: stored {A} and
            // bonded {} sets clearOsPairing to true.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S || ctx.checkSelfPermission(Manifest.permission.BLUETOOTH_CONNECT) == PackageManager.PERMISSION_GRANTED) {
                btDeviceSet = bluetoothAdapter.getBondedDevices();
            } else {
                Log.w(Log.Tag.BLUETOOTH, "Need BLUETOOTH_CONNECT permission.");
            }
            // A remembered address that is no longer bonded means an OS pairing was removed. The
            // first such address is enough, so the labelled break leaves the outer loop.
            if (!clearOsPairing) {
                LOOP_CHECK:
                for (String pairingDeviceAddress : osPairingSet) {
                    boolean found = false;
                    for (BluetoothDevice btDevice : btDeviceSet) {
                        if (pairingDeviceAddress.equals(btDevice.getAddress())) {
                            found = true;
                            break;
                        }
                    }
                    if (!found) {
                        clearOsPairing = true;
                        // BLE接続時以外は, OSのペア設定クリアフラグを保存
                        if (logType != LOG_TYPE_BLE) {
                            CasioLibPrefs.setClearOsPairing(ctx, true);
                        }
                        break LOOP_CHECK;
                    }
                }
            }
            // Merges the currently bonded addresses into the remembered set. Prefs are written
            // only when at least one new address was added and this is not a BLE log.
            boolean updated = false;
            for (BluetoothDevice btDevice : btDeviceSet) {
                String deviceAddress = btDevice.getAddress();
                if (deviceAddress != null) {
                    boolean added = osPairingSet.add(deviceAddress);
                    if (added) {
                        updated = true;
                    }
                }
            }
            if (updated) {
                // OSペア設定状況を保存
                if (logType != LOG_TYPE_BLE) {
                    CasioLibPrefs.setOsPairingDeviceSet(ctx, osPairingSet);
                }
            }
        }
        mClearOSPairingFlag = String.valueOf(clearOsPairing ? 1 : 0);
        // Runs after the flag has been copied into mClearOSPairingFlag, so this record keeps the
        // old value and tracking starts again from an empty list for the next Bluetooth on or off
        // log.
        if (logType == LOG_TYPE_BLE) {
            // BLE接続時に, OSのペア設定リスト、ペア設定クリアフラグを初期化
            Set<String> emptySet = Collections.emptySet();
            CasioLibPrefs.setOsPairingDeviceSet(ctx, emptySet);
            CasioLibPrefs.setClearOsPairing(ctx, false);
        }

        // ディスプレイが全て消灯していたら 0 とする。
        // 点灯しているディスプレイがあるときは、フォアグラウンド状態かを判定して２、１を設定する。
        int appState = 0;
        // The result is 0 if every display is off, 1 if a display is on but the app is not in the
        // foreground, and 2 if it is in the foreground. Foreground state is checked only when some
        // display is on.
        DisplayManager displayManager = (DisplayManager) ctx.getSystemService(Context.DISPLAY_SERVICE);
        Display[] displays = displayManager.getDisplays();
        boolean isAnyDisplayOn = Arrays.stream(displays).anyMatch(display -> (display.getState() != Display.STATE_OFF));
        if (isAnyDisplayOn) {
            // バックグランドで起動している可能性がある
            appState = 1;
        } else {
            // モバイルアプリ表示・通信など以外(まだ起動していない)
            appState = 0;
        }
        if (appState != 0) {
            if (CasioLib.getInstance().getActivityLifecycleCallbacks().isApplicationInForeground()) {
                // モバイルアプリ表示
                appState = 2;
            } else {
                // バックグランドで起動中
                appState = 1;
            }
        }
        mAppState = String.valueOf(appState);

        // Read-then-clear, as with the OS flag: the record keeps the current value, and only a BLE
        // log resets it.
        boolean clearAppPairing = CasioLibPrefs.isClearAppPairing(ctx);
        mClearAppPairingFlag = String.valueOf(clearAppPairing ? 1 : 0);
        if (logType == LOG_TYPE_BLE) {
            // BLE接続時に, アプリのペア設定クリアフラグを初期化
            CasioLibPrefs.setClearAppPairing(ctx, false);
        }

        // The receiver unregisters itself first, so the battery fields are filled and the record
        // is inserted at most once for each call.
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                context.unregisterReceiver(this);

                int level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
                int scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
                int status = intent.getIntExtra(BatteryManager.EXTRA_STATUS, -1);

                if (level >= 0 && scale >= 0) {
                    // Level is scaled to a percentage unless the scale is already 100; for
                    // example, level 50 on scale 200 gives 25.
                    int percentage = (scale != 100) ? (level * 100) / scale : level;
                    mBatteryLevel = String.valueOf(percentage);
                } else {
                    mBatteryLevel = String.valueOf(-1);
                }

                if (status >= 0) {
                    // Only BATTERY_STATUS_CHARGING counts as 1; full, discharging and the other
                    // statuses give 0, and a missing status gives -1.
                    boolean isCharging = (status == BatteryManager.BATTERY_STATUS_CHARGING);
                    mIsBatteryCharging = String.valueOf(isCharging ? 1 : 0);
                } else {
                    mIsBatteryCharging = String.valueOf(-1);
                }

                // 取得完了したらログを確認
                dumpStatus();

                // 取得完了したら DB保存
                CasioLib casioLib = CasioLib.getInstance();
                // The database insert happens only here, so if the battery broadcast is never
                // delivered, the record is never saved.
                casioLib.getDBHelper().insertWatchConnectionCollectLog(WatchConnectionCollectLogInfo.this);
            }
        };

        // バッテリー状態は非同期で取得する必要があるため、onReceive で数値補完とDB保存を行う。
        mBatteryLevel = String.valueOf(-1);
        // Defaults are set before registering so the fields hold -1 until the receiver overwrites
        // them.
        mIsBatteryCharging = String.valueOf(-1);
        IntentFilter intentFilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
        // ACTION_BATTERY_CHANGED is a sticky broadcast, so registering normally delivers the
        // current battery state at once rather than waiting for the next change.
        ContextCompat.registerReceiver(ctx, receiver, intentFilter, ContextCompat.RECEIVER_EXPORTED);
    }

    /**
     * Writes every field to the debug log in fixed groups, so the record can be checked just
     * before it is inserted.
     */
    private void dumpStatus() {
        Log.d(Log.Tag.OTHER, "dump WatchConnectionCollectLogInfo status. WatchId=" + mWatchId);
        Log.d(Log.Tag.OTHER, "    CollectTime=" + mCollectTime + ", CityNo=" + mCityNo);
        Log.d(Log.Tag.OTHER, "    DeviceBrand=" + mDeviceBrand + ", DeviceManufacturer=" + mDeviceManufacturer
                + ", DeviceModel=" + mDeviceModel + ", OSVersion=" + mOSVersion);
        Log.d(Log.Tag.OTHER, "    AppName=" + mAppName + ", AppVersion=" + mAppVersion);
        Log.d(Log.Tag.OTHER, "    SimOperator=" + mSimOperator + ", NetworkType=" + mNetworkType
                + ", ConnectionType=" + mConnectionType + ", WiFiLinkSpeed=" + mWiFiLinkSpeed
                + ", AirplaneMode=" + mAirplaneMode + ", WiFiState=" + mWiFiState
                + ", LogType=" + mLogType);

        Log.d(Log.Tag.OTHER, "    BatteryLevel=" + mBatteryLevel + ", IsBatteryCharging=" + mIsBatteryCharging
                + ", ClearOSPairingFlag=" + mClearOSPairingFlag);
        Log.d(Log.Tag.OTHER, "    AppState=" + mAppState + ", ClearAppPairingFlag=" + mClearAppPairingFlag);
        // BLE接続回数取得
        Log.d(Log.Tag.OTHER, "    BLEWatchModel=" + mBLEWatchModel + ", BLEConnectType=" + mBLEConnectType
                + ", BLEDisconnectedState=" + mBLEDisconnectedState + ", BLEConnectionTime=" + mBLEConnectionTime
                + ", BLEDisconnectedReason=" + mBLEDisconnectedReason);
        // 信号強度統計の取得
        Log.d(Log.Tag.OTHER, "    BLERssi0=" + mBLERssi0 + ", BLERssi1=" + mBLERssi1
                + ", BLERssi2=" + mBLERssi2 + ", BLERssi3=" + mBLERssi3);
        // AirData のログ
        Log.d(Log.Tag.OTHER, "    AirData Result=" + mAirDataResult
                + ", WatchVersion=" + mAirDataWatchVersion + ", AppVersion=" + mAirDataAppVersion
                + ", Categories=" + mAirDataCategories);
        Log.d(Log.Tag.OTHER, "    AirData BatteryLevel=" + mAirDataBatteryLevel + ", Temperature=" + mAirDataTemperature
                + ", FlashStatus=" + mAirDataFlashStatus
                + ", Categories=" + mAirDataCategories);
        Log.d(Log.Tag.OTHER, "    AirData StartStateReason=" + mAirDataStartStateReason
                + ", MtuSize=" + mAirDataMtuSize + ", RestartSectorCount=" + mAirDataRestartSectorCount);
    }

}
