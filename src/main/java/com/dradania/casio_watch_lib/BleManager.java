/*
 * Bridges a Flutter method channel to the watch Bluetooth service: receiveMethod sends each named
 * Dart call to a private handler that queries or drives the shared GattClientService. Callbacks
 * from the service come back here and go to Dart through invokeEvent, prefixed with the class's
 * simple name; these cover link changes, advertising, air-data progress and extra BLE events. A
 * singleton registers itself and two inner listeners with the service when it is built, and keeps
 * a per-address map of connecting watches that onConnectionStateChange adds to and removes from.
 * Watches reach Dart as small maps from watchMap, whose model and name can be swapped by a stored
 * or configured from/to pair. Some connection and stamp events are also written to a cache
 * database, with location filled in later when no fix is at hand. GetEventCache reads them back
 * and deletes what it returned.
 */
package com.dradania.casio_watch_lib;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.companion.AssociationInfo;
import android.companion.CompanionDeviceManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;

import com.dradania.casiolib.airdata.AirData;
import com.dradania.casiolib.airdata.dstinfo.CityInfo;
import com.dradania.casiolib.application.CasioLib;
import com.dradania.casiolib.application.CasioLibConfig;
import com.dradania.casiolib.application.WatchDataManager.WatchDataType;
import com.dradania.casiolib.application.WatchInfo;
import com.dradania.casiolib.ble.client.BleConfigurationAirDataSequence;
import com.dradania.casiolib.ble.client.ConnectWatchClient;
import com.dradania.casiolib.ble.client.GattClientService;
import com.dradania.casiolib.ble.client.ScanConnectorBase;
import com.dradania.casiolib.ble.common.IOnConnectionStateChangeListener;
import com.dradania.casiolib.ble.common.IOnExtraBleEventListener;
import com.dradania.casiolib.ble.common.ScheduledTaskService;
import com.dradania.casiolib.location.LocationClient;
import com.dradania.casiolib.timeadjustment.TimeAdjustmentServerForAlwaysConnect;
import com.dradania.casiolib.util.CasioLibDBHelper;
import com.dradania.casiolib.util.CasioLibPrefs;
import com.dradania.casiolib.util.CasioLibUtil;
import com.dradania.casiolib.util.CasioLibUtil.DeviceType;
import com.dradania.casiolib.util.Log;

import io.flutter.plugin.common.MethodChannel;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

/**
 * Extends the service's watch-data user interface base to receive advertise, scan-failure,
 * air-version and analytics callbacks, and implements the connection listener to receive Bluetooth
 * and link state changes; the private constructor registers both.
 */
public class BleManager extends GattClientService.WatchDataUserInterfaceBase implements IOnConnectionStateChangeListener {

    /**
     * Returned by watchModelString when no device type is known, so Dart gets a placeholder model
     * name instead of null.
     */
    public static final String WATCH_MODEL_UNKNOWN = "Unknown";

    /**
     * Dart-facing link states; convertConnectionState maps DISCONNECTED and CONNECTING one to one
     * and every other service state to Connected, and Dart receives the constant name as a string.
     */
    enum ConnectionState {
        Disconnected,
        Connecting,
        Connected
    }

    /**
     * Dart-facing connection kinds; convertKindOfConnection picks one from the service's integer
     * kind and a new-connect flag, and the name is sent in ConnectionStateUpdated and mission
     * stamp events.
     */
    enum KindOfConnection {
        Unknown,
        NewConnect,
        Reconnect,
        FindMe,
        AutoTimeConnect,
        GetTimeConnect,
        Stopwatch,
        LocationPoint,
        LocationIndicator,
        MissionLog,
        FishLog,
        NotParttimeNewConnect,
        NotParttimeReconnect,
        NotParttimeFindMe,
        NotParttimeGetTimeConnect,
        NotParttimeAfterReleasingSleep,
        NotParttimeAfterLinkLoss,
        NotParttimeAutoTimeConnect
    }

    /**
     * Created on the first getInstance call; the constructor registers listeners with the service,
     * so a second instance would register a second set.
     */
    private static BleManager instance = null;

    /**
     * Shared service taken from Library when the singleton is built; nearly every handler reads or
     * drives watches through it.
     */
    GattClientService mService;
    Context mContext;
    /**
     * Set by the scan request handlers and cleared by the reconnect and cancel handlers;
     * onChangedAdvertiseState sends WatchDiscovered only while it is true.
     */
    private boolean mIsScanning = false;

    /**
     * Static cache database for connection state, mission stamp and mission log records; assigned
     * in the constructor, so it is null until the singleton exists.
     */
    private static CWLDBHelper mDBHelper;
    /**
     * Timestamps of stamp records inserted with zero coordinates while a GPS load is pending;
     * onLoad rewrites each of them with the loaded location and then clears the list. Also serves
     * as the lock for mGPSStatus.
     */
    private static List<Long> mKeyBuff;
    /**
     * Seconds, converted to milliseconds for the first timing argument of
     * LocationClient.loadLocation.
     */
    private final static int FULL_LOC_WAIT = 30;
    /**
     * Seconds, converted to milliseconds for getLastKnownLocation and for the second timing
     * argument of loadLocation.
     */
    private final static int TOTAL_LOC_WAIT = 300;
    /**
     * Read and written under the mKeyBuff lock; writeCache moves it to 1 when it starts a load,
     * and onLoad moves it to 2, so a repeated onLoad for the same load sees 2 and returns.
     */
    private static volatile int mGPSStatus; // 0 : init, 1 : getting, 2 : loaded

    /**
     * SharedPreferences file holding the fake-model from/to pair written by SetFakeModel and read
     * by the replacement helpers behind watchMap.
     */
    static final String PREF_NAME = "FAKE_MODEL";
    /**
     * Values are kept in preference form, with '-' where the enum has '_' and '#' where it has
     * '_SHARP'; see watchModelStringToPrefString.
     */
    static final String KEY_PREF_FAKE_MODEL_FROM = "From";
    static final String KEY_PREF_FAKE_MODEL_TO = "To";

    /**
     * Per-address state of watches the service has reported, keyed by Bluetooth address; seeded
     * from existing clients at construction, given an entry on the first state change for a new
     * address and cleared of it on disconnect.
     */
    private final ConcurrentHashMap<String, ConnectingWatch> mConnectingWatches = 
        new ConcurrentHashMap<String, ConnectingWatch>();

    /**
     * Last Different flag sent in WatchTimeStateUpdated, per address; IsDifferentWatchTimeState
     * answers with it only while the address is also in mConnectingWatches and otherwise answers
     * null, even when an older flag is still stored.
     */
    private final ConcurrentHashMap<String, Boolean> mDifferentWatchTimeStateIdentifier =
            new ConcurrentHashMap<String, Boolean>();


    /**
     * Private so every caller shares one registration with the service; reached only through
     * getInstance.
     */
    private BleManager() {
        mService = Library.getInstance().mService;
        // Seeds the map from clients the service already holds, so watches linked before the
        // plugin started are listed by ConnectingWatches without waiting for a state change.
        for (ConnectWatchClient client : mService.getConnectWatchClientList()) {
            mConnectingWatches.put(client.getDevice().getAddress(), new ConnectingWatch(client));
        }

        // The static fields are reset here, so the GPS status and the pending key list start empty
        // together with the singleton.
        mDBHelper = CWLDBHelper.getInstance(CasioWatchLibPlugin.getApplicationContext());
        mKeyBuff = Collections.synchronizedList(new ArrayList<Long>());
        mGPSStatus = 0;

        // Context taken from the service; used for preferences, permission checks and system
        // services.
        mContext = mService.getApplicationContext();

        // Registers the singleton for connection and watch-data callbacks and new inner instances
        // for air-data and extra BLE events; nothing in the class unregisters them.
        mService.addOnConnectionStateChangeListener(this);
            mService.addWatchDataUserInterface(this);
            mService.addAirDataUserInterface(new AirDataUserInterface());
            mService.addOnExtraBleEventListener(new ExtraBleEventListener());
        }
    
        /**
         * Inner listeners and the analytics helpers also go through this accessor to build watch
         * maps.
         */
        public static BleManager getInstance() {
            if (instance == null) {
                instance = new BleManager();
            }
            return instance;
        }
    
        /**
         * Matches the Dart method name against each supported call and answers result once in each
         * branch; unknown names get notImplemented. Arguments are cast straight to the expected
         * type, so a value of another type from Dart throws ClassCastException before result is
         * answered.
         */
        public void receiveMethod(
                final String method,
                final Object argument,
                final MethodChannel.Result result)
        {
            if (method.equals("ConnectingWatches")) {
                result.success(connectingWatches());
            }
            else if (method.equals("BleManagerState")) {
                result.success(bleManagerState());
            }
            else if (method.equals("ConnectionState")) {
                result.success(connectionState());
            }
            else if (method.equals("RegisteredWatches")) {
                result.success(registeredWatches());
            }
            else if (method.equals("RequestCancelReconnectRegisteredWatches")) {
                requestCancelReconnectRegisteredWatches();
                result.success(null);
            }
            else if (method.equals("RequestScanWatches")) {
                requestScanWatches();
                result.success(null);
            }
            else if (method.equals("RequestReconnectRegisteredWatches")) {
                requestReconnectRegisteredWatches();
                result.success(null);
            }
            else if (method.equals("RequestReconnectRegisteredWatch")) {
                requestReconnectRegisteredWatch((String)argument);
                result.success(null);
            }
            else if (method.equals("RequestReconnectRegisteredWatchesAndScanWatches")) {
                requestReconnectRegisteredWatchesAndScanWatches();
                result.success(null);
            }
            else if (method.equals("ConnectWatch")) {
                connectWatch((String)argument);
                result.success(null);
            }
            else if (method.equals("SetAirDataUpdateAskResult")) {
                setAirDataUpdateAskResult((HashMap)argument);
                result.success(null);
            }
            else if (method.equals("SetAirDataUpdateForSTMAskResult")) {
                setAirDataUpdateForSTMAskResult((HashMap)argument);
                result.success(null);
            }
            else if (method.equals("CancelAirDataUpdate")) {
                cancelAirDataUpdate((HashMap)argument);
                result.success(null);
            }
            else if (method.equals("DisconnectWatch")) {
                disconnectWatch((String)argument);
                result.success(null);
            }
            else if (method.equals("GetRegisteredWatch")) {
                result.success(getRegisteredWatch((String)argument));
            }
            else if (method.equals("RequestAuthorization")) {
                result.success(null);
            }
            else if (method.equals("SetWatchSettingMode")) {
                setWatchSettingMode((String)argument);
                result.success(null);
            }
            else if (method.equals("ClearWatchSettingMode")) {
                clearWatchSettingMode();
                result.success(null);
            }
            else if (method.equals("ForcedTimeAdjust")) {
                forcedTimeAdjust((String)argument);
                result.success(null);
            }
            else if (method.equals("IsDifferentWatchTimeState")) {
                if (argument instanceof String) {
                    String identifier = (String) argument;
                    if (mConnectingWatches.containsKey(identifier)) {
                        result.success(mDifferentWatchTimeStateIdentifier.get(identifier));
                    } else {
                        result.success(null);
                    }
                }
                else {
                    result.success(null);
                }
            }
            else if (method.equals("CheckAirDataUpdate")){
                checkAirDataUpdate((String)argument);
                result.success(null);
            }
            else if (method.equals("CheckAirDataUpdateLatest")){
                checkAirDataUpdateLatest((String)argument);
                result.success(null);
            }
            else if (method.equals("StartAirDataUpdate")){
                startAirDataUpdate((String)argument);
                result.success(null);
            }
            else if (method.equals("SetStepData")){
                setStepData((HashMap)argument);
                result.success(null);
            }
            else if (method.equals("GetEventCache")){
                result.success(getEventCache((HashMap<String, Object>)argument));
            }
            else if (method.equals("GetMissionLogEventCache")){
                result.success(getMissionLogEventCache((HashMap<String, Object>)argument));
            }
            else if (method.equals("CheckBtPermission")) {
                result.success(0);
            }
            else if (method.equals("GetReceivedAnalyticsDEXDataList")) {
                result.success(getReceivedAnalyticsDEXDataList());
            }
            else if (method.equals("DeleteReceivedAnalyticsDEXData")) {
                deleteReceivedAnalyticsDEXData((HashMap)argument);
                result.success(null);
            }
            else if (method.equals("RestrictMultiConnection")) {
                result.success(CasioLibPrefs.isRestrictMultiConnection(mContext));
            }
            else if (method.equals("SetRestrictMultiConnection")) {
                CasioLibPrefs.setRestrictMultiConnection(mContext, (Boolean)argument);
                result.success(null);
            }
            else if (method.equals("EnabledWaitForConnection")) {
                result.success(mService.isEnabledWaitForConnection());
            }
            else if (method.equals("SetEnabledWaitForConnection")) {
                mService.setEnabledWaitForConnection((Boolean)argument);
                result.success(null);
            }
            else if (method.equals("SetConnectedOrderToLatest")) {
                setConnectedOrderToLatest((String)argument);
                result.success(null);
            }
            else if (method.equals("IsValidBondedDevice")) {
                result.success(isValidBondedDevice((String)argument));
            }
            else if (method.equals("SetFakeModel")) {
                setFakeModel((HashMap)argument);
                result.success(null);
            }
            else if (method.equals("GetFakeModelFrom")) {
                result.success(getFakeModelFrom());
            }
            else if (method.equals("GetFakeModelTo")) {
                result.success(getFakeModelTo());
            }
            else if (method.equals("ClearFakeModel")) {
                clearFakeModel();
                result.success(null);
            }
            else if (method.equals("ForegroundServiceExists")) {
                result.success(foregroundServiceExists());
            }
            else if (method.equals("SetForceReconnectByDSTSetting")) {
                CasioLibPrefs.setForceReconnectByDSTSetting(mContext, (Boolean)argument);
                result.success(null);
            }
            else if (method.equals("IsForceReconnectByDSTSetting")) {
                result.success(CasioLibPrefs.isForceReconnectByDSTSetting(mContext));
            }
            else if (method.equals("ClearForceReconnectByDSTSetting")) {
                CasioLibPrefs.clearForceReconnectByDSTSetting(mContext);
                result.success(null);
            }
            else if (method.equals("SetForceDisableHTWTMultipleMode")) {
                CasioLibPrefs.setForceDisableHTWTMultipleMode(mContext, (Boolean)argument);
                result.success(null);
            }
            else if (method.equals("ForceDisableHTWTMultipleMode")) {
                result.success(CasioLibPrefs.getForceDisableHTWTMultipleMode(mContext));
            }
            else if (method.equals("Observe")) {
                observe((Boolean) argument);
                result.success(null);
            }
            else if (method.equals("GetAssociate")) {
                result.success(getAssociate());
            }
            else if (method.equals("ClearAssociate")) {
                clearAssociate();
                result.success(null);
            }
            else if (method.equals("DeleteAssociate")) {
                deleteAssociate((String) argument);
                result.success(null);
            }
            else if (method.equals("AssociateDevelopMode")) {
                associateDevelopMode();
                result.success(null);
            }
            else if (method.equals("IsApplicationInForeground")) {
                result.success(isApplicationInForeground());
            }
            else {
                result.notImplemented();
            }
        }

    /**
     * Packs today's count followed by the counts for one through seven days ago, eight values in
     * that order, and hands them with the timestamp to the service. TimeStamp is unboxed and must
     * be a Long; the Flutter standard codec sends ints that fit 32 bits as Integer and larger ones
     * as Long, so a millisecond epoch value arrives as Long. A missing step key adds null to the
     * list.
     */
    private void setStepData(HashMap argument) {
        long timeStamp = (Long)argument.get("TimeStamp");
        List<Integer> sr = new ArrayList<Integer>();
        sr.add((Integer)argument.get("StepsOfToday"));
        sr.add((Integer)argument.get("StepsOf1DaysAgo"));
        sr.add((Integer)argument.get("StepsOf2DaysAgo"));
        sr.add((Integer)argument.get("StepsOf3DaysAgo"));
        sr.add((Integer)argument.get("StepsOf4DaysAgo"));
        sr.add((Integer)argument.get("StepsOf5DaysAgo"));
        sr.add((Integer)argument.get("StepsOf6DaysAgo"));
        sr.add((Integer)argument.get("StepsOf7DaysAgo"));
        mService.notifyOnSetRewriteStepCountData(timeStamp, sr);
    }

    /**
     * Runs the air-data write for a connected watch. With no connecting watch for the address it
     * sends AirDataUpdateCompletedAll with no watch and failure, then an empty
     * CheckAirDataUpdated, so Dart gets both end events for the request.
     */
    private void startAirDataUpdate(String identifier) {
        final ConnectingWatch connectingWatch = getConnectingWatch(identifier);
        if (connectingWatch == null) {
            AirDataUserInterface airDataUserInterface = new AirDataUserInterface();
            airDataUserInterface.onAirDataUpdateCompletedAll(null, false);
            notifyCheckAirDataUpdated(null, new HashSet<AirData.Type>());
            return;
        }
        ConnectWatchClient connectWatchClient = connectingWatch.mConnectWatchClient;
        // onFinish does nothing here; in this class, progress and results of the update reach Dart
        // only through the AirDataUserInterface callbacks.
        BleConfigurationAirDataSequence driver = new BleConfigurationAirDataSequence(mService, connectWatchClient, connectWatchClient.getDeviceType(), 
                9, new BleConfigurationAirDataSequence.ISequenceCallback() {
            
            @Override
            public void onFinish(boolean isSuccess) {
            }
        });
        driver.updateAirData();
    }

    /**
     * Converts each needed library air-data type to the plugin's AirData name and sends
     * CheckAirDataUpdated with the watch map, or a null watch when none is known. An empty set
     * gives an empty list, which both callers use for the not-connected case.
     */
    private void notifyCheckAirDataUpdated(WatchInfo watch, Set<AirData.Type> needUpdateAirData) {

        List<String> needUpdateAirDataList = new ArrayList<String>();
        for (AirData.Type airData : needUpdateAirData) {
            AirDataManager.AirData model = AirDataManager.convertAirData(airData);
            needUpdateAirDataList.add(model.toString());
        }

        HashMap args = new HashMap();
        args.put("Watch", (watch == null) ? null : watchMap(watch));
        args.put("NeedUpdatedAirDataList", needUpdateAirDataList);
        invokeEvent("CheckAirDataUpdated", args);
    }

    /**
     * Asks the sequence whether the connected watch needs new air data; the answer arrives later
     * in the callback and is reported with the connecting watch's info. An address with no
     * connecting watch is answered at once with no watch and an empty list.
     */
    private void checkAirDataUpdate(String identifier) {
        final ConnectingWatch connectingWatch = getConnectingWatch(identifier);
        if (connectingWatch == null) {
            notifyCheckAirDataUpdated(null, new HashSet<AirData.Type>());
            return;
        }
        BleConfigurationAirDataSequence.checkUpdate(mService, connectingWatch.mConnectWatchClient.getDevice(), new BleConfigurationAirDataSequence.ICheckUpdateCallback(){

            @Override
            public void onFinish(Set<AirData.Type> needUpdateAirData) {
                notifyCheckAirDataUpdated(connectingWatch.mWatchInfo, needUpdateAirData);
            }
        });
    }

    /**
     * Checks against a registered watch from the service list rather than a live connection, so it
     * looks up WatchInfo instead of mConnectingWatches.
     */
    private void checkAirDataUpdateLatest(String identifier) {
        final WatchInfo watchInfo = getWatchInfo(identifier);
        if (watchInfo == null) {
            Log.e(Log.Tag.OTHER, "checkAirDataUpdateLatest getWatchInfo() is null");
        }
        BleConfigurationAirDataSequence.checkUpdateLatest(mService, watchInfo, new BleConfigurationAirDataSequence.ICheckUpdateCallback(){

            @Override
            public void onFinish(Set<AirData.Type> needUpdateAirData) {
                notifyCheckAirDataUpdated(watchInfo, needUpdateAirData);
            }
        });
    }

    /**
     * Forces a time update through the connected watch's always-connect time server; with no
     * connecting watch or no server nothing happens and no event is sent.
     */
    private void forcedTimeAdjust(String identifier) {
        ConnectingWatch connectingWatch = getConnectingWatch(identifier);
        if (connectingWatch != null) {
            TimeAdjustmentServerForAlwaysConnect server = connectingWatch.mConnectWatchClient.getTimeAdjustmentServerForAlwaysConnect();
            if (server != null) {
                server.runUpdateTimeForced();
            }
        }
    }

    /**
     * Releases the app-setting connection token on every client the service holds, ending setting
     * mode for all of them.
     */
    private void clearWatchSettingMode() {
        for (ConnectWatchClient connectWatchClient : mService.getConnectWatchClientList()) {
            ConnectWatchClient.ConnectionProcessToken token = connectWatchClient.getConnectionProcessTokenFromAppSetting();
            token.releaseToken();
        }
    }

    /**
     * Keeps the app-setting token only on the client whose address matches and releases it on all
     * others; an address that matches no client releases every token, the same as
     * clearWatchSettingMode.
     */
    private void setWatchSettingMode(String appSettingingAddress) {
        for (ConnectWatchClient connectWatchClient : mService.getConnectWatchClientList()) {
            ConnectWatchClient.ConnectionProcessToken token = connectWatchClient.getConnectionProcessTokenFromAppSetting();
            if (!(connectWatchClient.getDevice().getAddress().equals(appSettingingAddress))) {
                token.releaseToken();
            }
        }
    }

    /**
     * Returns the watch map only for a known and paired watch; an unknown or unpaired address
     * gives null.
     */
    private HashMap getRegisteredWatch(String identifier) {
        WatchInfo registeredWatch = getWatchInfo(identifier);
        if (registeredWatch == null) return null;

        {
            String modelName = registeredWatch.getDeviceName();
            Log.d(Log.Tag.OTHER, "getRegisteredWatch:" + identifier + " " + modelName);
        }

        if (registeredWatch.isPaired()) {
            return watchMap(registeredWatch);
        } else {
            return null;
        }
    }

    /**
     * The address must belong to a registered watch, since its device is used straight away to
     * find the client.
     */
    private void disconnectWatch(String identifier) {
        WatchInfo watch = getWatchInfo(identifier);
        mService.getConnectWatchClient(watch.getDevice()).disconnectCompatible();
    }

    /**
     * Turns the Dart AirData name into the library type through the plugin enum's valueOf, which
     * throws for a name not in that enum, then forwards the cancel for that watch to the service.
     */
    private void cancelAirDataUpdate(HashMap cancelAirDataUpdateArgs) {
        String identifier = (String)cancelAirDataUpdateArgs.get("Identifier");
        AirData.Type airData = AirDataManager.convertAirData(AirDataManager.AirData.valueOf((String)cancelAirDataUpdateArgs.get("AirData")));
        WatchInfo watch = getWatchInfo(identifier);
        mService.notifyAirDataUpdateCancelRequest(watch.getDevice(), airData);
    }

    /**
     * Forwards the user's answer to an earlier AirDataUpdateAsked event; Update is unboxed, so it
     * must be present as a Boolean.
     */
    private void setAirDataUpdateAskResult(HashMap setAirDataUpdateAskResultArgs) {
        String identifier = (String)setAirDataUpdateAskResultArgs.get("Identifier");
        AirData.Type airData = AirDataManager.convertAirData(AirDataManager.AirData.valueOf((String)setAirDataUpdateAskResultArgs.get("AirData")));
        boolean update = (boolean)setAirDataUpdateAskResultArgs.get("Update");
        WatchInfo watch = getWatchInfo(identifier);
        mService.notifyAirDataUpdateAskResult(watch.getDevice(), airData, update);
    }

    /**
     * Same as setAirDataUpdateAskResult but for the STM question, which carries no air-data type.
     */
    private void setAirDataUpdateForSTMAskResult(HashMap setAirDataUpdateForSTMAskResultArgs) {
        String identifier = (String)setAirDataUpdateForSTMAskResultArgs.get("Identifier");
        boolean update = (boolean)setAirDataUpdateForSTMAskResultArgs.get("Update");
        WatchInfo watch = getWatchInfo(identifier);
        mService.notifyAirDataUpdateForSTMAskResult(watch.getDevice(), update);
    }

    /**
     * Connects only when the address belongs to a registered watch; otherwise does nothing.
     */
    private void connectWatch(String identifier) {
        WatchInfo watch = getWatchInfo(identifier);
        if (watch != null) {
            mService.connect(watch.getDevice());
        }
    }

    /**
     * Answers false only when every check can run and the address is missing from the adapter's
     * bonded set: the watch is registered, its type needs a bond, Bluetooth is on, the SDK is S
     * (API 31) or newer and BLUETOOTH_CONNECT is granted. Any case it cannot check answers true,
     * for example Bluetooth off or the permission denied.
     */
    private boolean isValidBondedDevice(String identifier) {
        WatchInfo watch = getWatchInfo(identifier);
        if (watch == null) return true;
        CasioLibUtil.DeviceType deviceType = watch.getDeviceType();
        if (deviceType == null) return true;
        if (!deviceType.isNeedCreateBond()) return true;

        if (mService == null) return true;
        if (mService.getBluetoothAdapter() == null) return true;
        BluetoothAdapter bluetoothAdapter = mService.getBluetoothAdapter();
        if (!bluetoothAdapter.isEnabled()) return true;

        // Below S the bonded list is not read at all and the device counts as valid.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            if (mContext.checkSelfPermission(Manifest.permission.BLUETOOTH_CONNECT) == PackageManager.PERMISSION_GRANTED) {
                Set<BluetoothDevice> bondedDevices = bluetoothAdapter.getBondedDevices();
                if (bondedDevices == null) return true;
                boolean hasBondedDevice = false;
                for (BluetoothDevice bondedDevice : bondedDevices) {
                    // Compared as exact strings, so the identifier must use the same letter case
                    // as the adapter's addresses.
                    if (bondedDevice.getAddress().equals(identifier)) {
                        hasBondedDevice = true;
                        break;
                    }
                }
                return hasBondedDevice;
            }
        }
        return true;
    }
    
    /**
     * The flag is set before the immediate advertise report because onChangedAdvertiseState
     * returns early while it is false; passing null makes it send the advertising unpaired watches
     * already known, before the service switches to scan-and-reconnect.
     */
    private void requestReconnectRegisteredWatchesAndScanWatches() {
        mIsScanning = true;
        onChangedAdvertiseState(null);
        mService.setScanConnectorMode(ScanConnectorBase.Mode.SCAN_AND_RECONNECT);
    }
    
    /**
     * Clears scanning so later advertise callbacks stop sending WatchDiscovered, then reconnects
     * only this registered watch; an unknown address leaves the scanner mode as it was.
     */
    private void requestReconnectRegisteredWatch(String identifier) {
        mIsScanning = false;
        WatchInfo watch = getWatchInfo(identifier);
        if (watch != null) {
            mService.setScanConnectorReconnectMode(watch.getDevice());
        }
    }

    /**
     * Stops discovery events and switches the scanner to reconnecting all registered watches.
     */
    private void requestReconnectRegisteredWatches() {
        mIsScanning = false;
        mService.setScanConnectorMode(ScanConnectorBase.Mode.RECONNECT);
    }

    /**
     * As in the scan-and-reconnect request, the flag must be true before the immediate report or
     * nothing is sent.
     */
    private void requestScanWatches() {
        mIsScanning = true;
        onChangedAdvertiseState(null);
        mService.setScanConnectorMode(ScanConnectorBase.Mode.SCAN);
    }

    /**
     * Stops scanning and reconnecting and silences WatchDiscovered.
     */
    private void requestCancelReconnectRegisteredWatches() {
        mIsScanning = false;
        mService.setScanConnectorMode(ScanConnectorBase.Mode.STOP);
    }

    /**
     * Lists only paired watches, in the order of the service's refreshed list.
     */
    private List<HashMap> registeredWatches() {
        List<HashMap> ret = new ArrayList<HashMap>();
        final List<WatchInfo> list = mService.getAndUpdateWatchInfoList();
        for (WatchInfo item : list) {
            if (item.isPaired()) {
                ret.add(watchMap(item));
            }
        }

        return ret;
    }

    /**
     * Converts the service's overall link state to the Dart name.
     */
    private String connectionState() {
        ConnectionState connectionState = convertConnectionState(mService.getConnectionState());
        return connectionState.toString();
    }

    /**
     * Three-way answer: Enable when the adapter reports enabled; otherwise Reboot when
     * GattClientService.isBluetoothEnabled still reports true, and Disable when both report false.
     * onBluetoothStateChange pushes the same value on each Bluetooth change.
     */
    private String bleManagerState() {
        if (CasioLibUtil.getBluetoothAdapter(mService).isEnabled()) {
            return "Enable";
        }

        if (GattClientService.isBluetoothEnabled(mService)) {
            return "Reboot";
        } else {
            return "Disable";
        }
    }

    /**
     * One map per entry in mConnectingWatches, built from each ConnectingWatch's watch info; the
     * order follows map iteration and is not sorted.
     */
    private synchronized List<HashMap> connectingWatches(){
        List<HashMap> ret = new ArrayList<HashMap>();
        for (ConnectingWatch connectingWatch : mConnectingWatches.values()) {
            ret.add(watchMap(connectingWatch.mWatchInfo));
        }
        return ret;
    }

    /**
     * Reads cached stamp records of the given kind between the two times, returns them as maps
     * with their JSON payloads decoded, then deletes the same range and kind so a record is
     * returned once. A missing or non-numeric time stays 0; a failed query returns an empty list
     * and skips the delete.
     */
    private List<HashMap> getEventCache(HashMap<String, Object> args){
        long fromEventTime = 0L;
        // Both boxed types are accepted because the Flutter codec sends ints that fit 32 bits as
        // Integer and larger ones as Long; a millisecond epoch time arrives as Long, while 0
        // arrives as Integer.
        if (args.get("FromEventTime") instanceof Long) {
            fromEventTime = (long) args.get("FromEventTime");
        } else if (args.get("FromEventTime") instanceof Integer) {
            fromEventTime = (long) (int) args.get("FromEventTime");
        }

        long toEventTime = 0L;
        if (args.get("ToEventTime") instanceof Long) {
            toEventTime = (long) args.get("ToEventTime");
        } else if (args.get("ToEventTime") instanceof Integer) {
            toEventTime = (long) (int) args.get("ToEventTime");
        }

        // EventKind is unboxed directly, so it must be present; the records written in this class
        // use kind 1 for MissionStampUpdated and kind 2 for ConnectionStateUpdated.
        int eventKind = (int) args.get("EventKind");
        Log.d(Log.Tag.OTHER, "getEventCache eventKind=" + eventKind
                + " fromEventTime=" + fromEventTime + " toEventTime=" + toEventTime);

        List<StampCacheRecord> records = null;
        try {
            records = new ArrayList<>();
            records = mDBHelper.getStampCacheList(fromEventTime, toEventTime, eventKind);
            Log.d(Log.Tag.OTHER, "records.size=" + records.size() + " records=" + records);
        } catch (Exception e) {
            e.printStackTrace();
            return new ArrayList<HashMap>();
        }

        List<HashMap> ret = new ArrayList<HashMap>();
        for (StampCacheRecord record : records) {
            HashMap item = new HashMap();
            item.put("Id", record.mId);
            item.put("DateTime", record.mDateTime);
            item.put("EventName", record.mEventName);
            // OriginalData and DelayedData were stored as JSON strings by the insert calls and are
            // decoded back to maps for Dart.
            item.put("OriginalData", CasioWatchLibUtil.jsonStringToMap(record.mOriginalData));
            item.put("DelayedData", CasioWatchLibUtil.jsonStringToMap(record.mDelayedData));
            ret.add(item);
        }

        // Uses the same range and kind as the read, removing the records just returned.
        int cnt = mDBHelper.deleteStampCache(fromEventTime, toEventTime, eventKind);
        Log.d(Log.Tag.OTHER, "deleteStampCache ret=" + cnt);
        return ret;
    }

    /**
     * Same read-then-delete as getEventCache, but for mission log records with the kind fixed at 4
     * to match writeMissionLogCache.
     */
    private List<HashMap> getMissionLogEventCache(HashMap<String, Object> args){
        long fromEventTime = 0L;
        if (args.get("FromEventTime") instanceof Long) {
            fromEventTime = (long) args.get("FromEventTime");
        } else if (args.get("FromEventTime") instanceof Integer) {
            fromEventTime = (long) (int) args.get("FromEventTime");
        }

        long toEventTime = 0L;
        if (args.get("ToEventTime") instanceof Long) {
            toEventTime = (long) args.get("ToEventTime");
        } else if (args.get("ToEventTime") instanceof Integer) {
            toEventTime = (long) (int) args.get("ToEventTime");
        }

        int eventKind = 4;
        Log.d(Log.Tag.OTHER, "getMissionLogEventCache eventKind=" + eventKind
                + " fromEventTime=" + fromEventTime + " toEventTime=" + toEventTime);

        List<MissionLogEventCacheRecord> records = null;
        try {
            records = new ArrayList<>();
            records = mDBHelper.getMissionLogEventCacheList(fromEventTime, toEventTime, eventKind);
            Log.d(Log.Tag.OTHER, "records.size=" + records.size() + " records=" + records);
        } catch (Exception e) {
            e.printStackTrace();
        }

        List<HashMap> ret = new ArrayList<HashMap>();
        for (MissionLogEventCacheRecord record : records) {
            HashMap item = new HashMap();
            item.put("Id", record.mId);
            item.put("DateTime", record.mDateTime);
            // No EventName key here; mission log records carry only their id, time and two
            // payloads.
            item.put("OriginalData", CasioWatchLibUtil.jsonStringToMap(record.mOriginalData));
            item.put("DelayedData", CasioWatchLibUtil.jsonStringToMap(record.mDelayedData));
            ret.add(item);
        }

        int cnt = mDBHelper.deleteMissionLogEventCache(fromEventTime, toEventTime, eventKind);
        Log.d(Log.Tag.OTHER, "deleteMissionLogEventCache ret=" + cnt);
        return ret;
    }

    /**
     * Announces that analytics data arrived for a watch; Dart fetches the data itself through
     * GetReceivedAnalyticsDEXDataList.
     */
    @Override
    public void onAnalyticsDEXDataReceived(BluetoothDevice device) {
        WatchInfo watch = mService.getWatchInfo(device);
        HashMap args = new HashMap();
        args.put("Watch", BleManager.getInstance().watchMap(watch));
        invokeEvent("AnalyticsDEXDataReceived", args);
    }

    /**
     * Lists stored analytics records with the watch each came from, skipping records whose address
     * no longer matches a known watch.
     */
    public List<HashMap> getReceivedAnalyticsDEXDataList() {
        List<HashMap> ret = new ArrayList<>();
        CasioLibDBHelper dbHelper = CasioLib.getInstance().getDBHelper();
        List<CasioLibDBHelper.ReceivedWatchDataInfo> dataList = 
        dbHelper.getReceivedWatchDataInfoList(WatchDataType.GOOGLE_ANALYTICS);
        for (CasioLibDBHelper.ReceivedWatchDataInfo data : dataList) {
            WatchInfo watchInfo = BleManager.getInstance().getWatchInfo(data.mDeviceAddress);
            if (watchInfo == null) continue;
            HashMap item = new HashMap();
            item.put("DataNo", data.mDataNo);
            item.put("Watch", BleManager.getInstance().watchMap(watchInfo));
            item.put("Value", data.mData);
            ret.add(item);
        }
        return ret;
    }

    /**
     * Deletes one analytics record by number; DataNo is read through Number, so both Integer and
     * Long from Dart work.
     */
    @Deprecated
    public void deleteReceivedAnalyticsDEXData(final HashMap args) {
        Number dataNoObj = (Number) args.get("DataNo");
        long dataNo = dataNoObj.longValue();
        CasioLibDBHelper dbHelper = CasioLib.getInstance().getDBHelper();
        dbHelper.deleteReceivedWatchDataInfo(WatchDataType.GOOGLE_ANALYTICS, dataNo);
    }

    /**
     * Moves the watch to the most recent place in the service's connected order; the address must
     * belong to a registered watch.
     */
    public void setConnectedOrderToLatest(String identifier){
        WatchInfo watch = getWatchInfo(identifier);
        mService.setWatchInfoConnectedOrderToLatest(watch);
    }

    /**
     * Synchronized on the singleton like connectingWatches and onConnectionStateChange, so a
     * lookup does not interleave with a state change being applied.
     */
    synchronized ConnectingWatch getConnectingWatch(String identifier) {
        return mConnectingWatches.get(identifier);
    }

    static ConnectionState convertConnectionState(ConnectWatchClient.ConnectionState connectionState) {
        switch (connectionState) {
        case DISCONNECTED:
            return ConnectionState.Disconnected;
        case CONNECTING:
            return ConnectionState.Connecting;
        default:
            return ConnectionState.Connected;
        }
    }

    /**
     * Maps the service's integer kind to a Dart kind. 0, 1 and 5 give NewConnect or Reconnect, and
     * 9 and 10 give the NotParttime pair, chosen by isNewConnect; each other listed value gives
     * one kind whatever the flag. For example 4 gives GetTimeConnect and 12 gives
     * NotParttimeGetTimeConnect, while an unlisted value such as 15 gives Unknown.
     */
    KindOfConnection convertKindOfConnection(final int iWfsBlefKindsOfConnection, final boolean isNewConnect) {
        final int wfsBlefKindsOfConnection = iWfsBlefKindsOfConnection;
        if (wfsBlefKindsOfConnection == 0
            || wfsBlefKindsOfConnection == 1
            || wfsBlefKindsOfConnection == 5) {
            if (isNewConnect) {
                return KindOfConnection.NewConnect;
            } else {
                return KindOfConnection.Reconnect;
            }
        } else if (wfsBlefKindsOfConnection == 9
            || wfsBlefKindsOfConnection == 10) {
            if (isNewConnect) {
                return KindOfConnection.NotParttimeNewConnect;
            } else {
                return KindOfConnection.NotParttimeReconnect;
            }
        } else if (wfsBlefKindsOfConnection == 13) {
            return KindOfConnection.NotParttimeAfterReleasingSleep;
        } else if (wfsBlefKindsOfConnection == 14) {
            return KindOfConnection.NotParttimeAfterLinkLoss;
        } else if (wfsBlefKindsOfConnection == 2) {
            return KindOfConnection.FindMe;
        } else if (wfsBlefKindsOfConnection == 11) {
            return KindOfConnection.NotParttimeFindMe;
        } else if (wfsBlefKindsOfConnection == 3) {
            return KindOfConnection.AutoTimeConnect;
        } else if (wfsBlefKindsOfConnection == 4) {
            return KindOfConnection.GetTimeConnect;
        } else if (wfsBlefKindsOfConnection == 12) {
            return KindOfConnection.NotParttimeGetTimeConnect;
        } else if (wfsBlefKindsOfConnection == 6) {
            return KindOfConnection.Stopwatch;
        } else if (wfsBlefKindsOfConnection == -3) {
            return KindOfConnection.NotParttimeAutoTimeConnect;
        }
        else if (wfsBlefKindsOfConnection == -2) {
            return KindOfConnection.LocationPoint;
        }
        else if (wfsBlefKindsOfConnection == 7) {
            return KindOfConnection.LocationIndicator;
        }
        else if (wfsBlefKindsOfConnection == 8) {
            return KindOfConnection.MissionLog;
        }
        else if (wfsBlefKindsOfConnection == 17) {
            return KindOfConnection.FishLog;
        }
        else {
            return KindOfConnection.Unknown;
        }
    }

    /**
     * Builds the Dart description of a watch: Identifier is the Bluetooth address, WatchModel the
     * device type name after fake-model replacement or Unknown, and ModelName the advertised name
     * after the same replacement. The type is derived from the original name before the name
     * itself is replaced.
     */
    HashMap<String, String> watchMap(WatchInfo watch) {
        String modelName = watch.getDeviceName();
        DeviceType deviceType = replaceDeviceType(DeviceType.getDeviceType(modelName));
        modelName = replaceDeviceName(modelName);
        HashMap<String, String> watchMap = new  HashMap<String, String>();
        watchMap.put("Identifier", watch.getDevice().getAddress());
        watchMap.put("WatchModel", watchModelString(deviceType));
        watchMap.put("ModelName", modelName);
        return watchMap;
    }

    /**
     * Returns the replacement type when the input equals a from-model, checking the stored
     * preference pair before the configured one. An unset or unknown From name converts to null
     * and so never equals the non-null input, leaving it unchanged; an unknown To name returns
     * null, which watchMap shows as Unknown. Example: stored From 'AB-1' becomes 'AB_1' and, if
     * that is the watch's type, the type named by To is returned.
     */
    private CasioLibUtil.DeviceType replaceDeviceType(CasioLibUtil.DeviceType deviceType) {
        if (deviceType == null) return null;

        {
            SharedPreferences pref = mContext.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
            String from = (pref == null) ? "" : prefStringToWatchModelString(pref.getString(KEY_PREF_FAKE_MODEL_FROM, ""));
            String to = (pref == null) ? "" : prefStringToWatchModelString(pref.getString(KEY_PREF_FAKE_MODEL_TO, ""));
            if (deviceType == deviceTypeFromString(from)) {
                return deviceTypeFromString(to);
            }
        }

        {
            // Configured names are converted only from '-' to '_' before the enum lookup.
            CasioLibConfig config = CasioLib.getInstance().getConfig();
            String from = config.mWatchReplaceSrcModel;
            if (from == null) from = "";
            from = from.replace('-', '_');
            String to = config.mWatchReplaceDstModel;
            if (to == null) to = "";
            to = to.replace('-', '_');
            if (deviceType == deviceTypeFromString(from)) {
                return deviceTypeFromString(to);
            }
        }

        return deviceType;
    }

    /**
     * Replaces the from text in the advertised name when the name ends with it, preferring the
     * stored pair, which needs both parts non-empty; the configured pair needs both parts
     * non-null. String.replace changes every occurrence, not only the ending: name 'XAB-1' with
     * From 'AB-1' and To 'CD-2' becomes 'XCD-2'.
     */
    private String replaceDeviceName(String modelName) {
        if (modelName == null) return null;

        {
            SharedPreferences pref = mContext.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
            String from = (pref == null) ? "" : pref.getString(KEY_PREF_FAKE_MODEL_FROM, "");
            String to = (pref == null) ? "" : pref.getString(KEY_PREF_FAKE_MODEL_TO, "");
            if ((!from.isEmpty()) && (!to.isEmpty()) && (modelName.endsWith(from))) {
                return modelName.replace(from, to);
            }
        }

        {
            CasioLibConfig config = CasioLib.getInstance().getConfig();
            String from = config.mWatchReplaceSrcModel;
            String to = config.mWatchReplaceDstModel;
            if ((from != null) && (to != null) && (modelName.endsWith(from))) {
                return modelName.replace(from, to);
            }
        }

        return modelName;
    }

    /**
     * Stores the pair in preference form so it can match raw advertised names in
     * replaceDeviceName. Both From and To must be present, since the conversion calls methods on
     * them; commit writes synchronously before Dart is answered.
     */
    private void setFakeModel(HashMap args) {
        String from = (String)args.get("From");
        String to = (String)args.get("To");
        SharedPreferences pref = mContext.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        if (pref != null) {
            SharedPreferences.Editor editor = pref.edit();
            editor.putString(KEY_PREF_FAKE_MODEL_FROM, watchModelStringToPrefString(from));
            editor.putString(KEY_PREF_FAKE_MODEL_TO, watchModelStringToPrefString(to));
            editor.commit();
        }
    }

    /**
     * Returns the stored From in enum form; an unset value comes back as an empty string.
     */
    private String getFakeModelFrom() {
        SharedPreferences pref = mContext.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        if (pref != null) {
            return prefStringToWatchModelString(pref.getString(KEY_PREF_FAKE_MODEL_FROM, ""));
        }
        return "";
    }

    /**
     * Returns the stored To in enum form, or an empty string when unset.
     */
    private String getFakeModelTo() {
        SharedPreferences pref = mContext.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        if (pref != null) {
            return prefStringToWatchModelString(pref.getString(KEY_PREF_FAKE_MODEL_TO, ""));
        }
        return "";
    }

    /**
     * Removes both keys, so watch maps built afterwards show the real model and name unless the
     * configured pair applies.
     */
    private void clearFakeModel() {
        SharedPreferences pref = mContext.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        if (pref != null) {
            SharedPreferences.Editor editor = pref.edit();
            editor.remove(KEY_PREF_FAKE_MODEL_FROM);
            editor.remove(KEY_PREF_FAKE_MODEL_TO);
            editor.commit();
        }
    }

    /**
     * Reads the service's static foreground flag directly.
     */
    private boolean foregroundServiceExists() {
        return GattClientService.mIsForeground;
    }

    /**
     * Starts or stops companion-device presence observing for every association through the
     * service.
     */
    private void observe(final boolean isObserve) {
        if (isObserve) {
            mService.startObservingAllAssociations();
        } else {
            mService.stopObservingAllAssociations();
        }
    }

    /**
     * Returns the app's companion associations as toString text for display or logging; from API
     * 33 (TIRAMISU) the AssociationInfo list is used, before that the list of address strings.
     */
    private String getAssociate() {
        String associationsStr;
        List<String> associations = null;
        CompanionDeviceManager companionDeviceManager = (CompanionDeviceManager) mContext.getSystemService(Context.COMPANION_DEVICE_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            List<AssociationInfo> myAssociations = companionDeviceManager.getMyAssociations();
            associationsStr = myAssociations.toString();
        } else {
            associations = companionDeviceManager.getAssociations();
            associationsStr = associations.toString();
        }
        Log.d(Log.Tag.OTHER, "[Companion] associate : " + associationsStr);
        return associationsStr;
    }

    /**
     * Removes every association this app holds, by id on API 33 and later and by address string
     * before that.
     */
    private void clearAssociate() {
        Log.d(Log.Tag.OTHER, "[Companion] clearAssociate");
        CompanionDeviceManager companionDeviceManager = (CompanionDeviceManager) mContext.getSystemService(Context.COMPANION_DEVICE_SERVICE);
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU ){
            List<AssociationInfo> myAssociations = companionDeviceManager.getMyAssociations();
            for(AssociationInfo item : myAssociations) {
                Log.d(Log.Tag.OTHER, "[Companion] clear associate address: " + item.getDeviceMacAddress());
                companionDeviceManager.disassociate(item.getId());
            }
        }else{
            List<String> associations = companionDeviceManager.getAssociations();
            for(String item : associations) {
                Log.d(Log.Tag.OTHER, "[Companion] clear associate address: " + item);
                companionDeviceManager.disassociate(item);
            }
        }
    }

    /**
     * On API 33 and later, disassociates each association whose MAC address text equals cdmId
     * ignoring case, so several entries with that address all go; earlier releases pass cdmId to
     * disassociate as the address directly.
     */
    private void deleteAssociate(String cdmId) {
        Log.d(Log.Tag.OTHER, "[Companion] deleteAssociate : " + cdmId);
        CompanionDeviceManager companionDeviceManager = (CompanionDeviceManager) mContext.getSystemService(Context.COMPANION_DEVICE_SERVICE);
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU ){
            List<AssociationInfo> myAssociations = companionDeviceManager.getMyAssociations();
            for(AssociationInfo item : myAssociations) {
                if(item.getDeviceMacAddress().toString().toUpperCase().equals(cdmId.toUpperCase())){
                    companionDeviceManager.disassociate(item.getId());
                }
            }
        }else{
            companionDeviceManager.disassociate(cdmId);
        }
    }

    /**
     * Delegates the develop-mode association to the service after logging the request.
     */
    private void associateDevelopMode() {
        Log.d(Log.Tag.OTHER, "[Companion] associateDevelopMode");
        if(mService == null){
            Log.d(Log.Tag.OTHER, "associate() mService is null");
            return;
        }
        mService.associateDevelopMode();
    }

    /**
     * Asks the library's activity lifecycle tracker, the same source that decides whether
     * observing restarts after a disconnect.
     */
    private boolean isApplicationInForeground() {
        return CasioLib.getInstance().getActivityLifecycleCallbacks().isApplicationInForeground();
    }

    /**
     * Converts the stored form to enum form: each '-' becomes '_' and '#' becomes '_SHARP', so
     * 'AB-1#' becomes 'AB_1_SHARP'.
     */
    private String prefStringToWatchModelString(String prefStr) {
        return prefStr.replace('-', '_').replace("#", "_SHARP");
    }

    /**
     * Reverse of prefStringToWatchModelString; '_SHARP' is replaced before '_', otherwise its
     * underscore would turn into '-' and the '#' would be lost. 'AB_1_SHARP' becomes 'AB_1#' and
     * then 'AB-1#'.
     */
    private String watchModelStringToPrefString(String watchModelStr) {
        return watchModelStr.replace("_SHARP", "#").replace("_", "-");
    }

    /**
     * Linear search of the refreshed watch list by exact address; returns null when none matches.
     * Each call refreshes the list again, so loops that call it repeat that work.
     */
    WatchInfo getWatchInfo(String identifier) {
        List<WatchInfo> list = mService.getAndUpdateWatchInfoList();
        for (WatchInfo item : list) {
            if (item.getDevice().getAddress().equals(identifier)) {
                return item;
            }
        }
        return null;
    }



    String watchModelString(CasioLibUtil.DeviceType deviceType) {
        if (deviceType == null) {
            return WATCH_MODEL_UNKNOWN;
        }
        return deviceType.toString();
    }

    /**
     * Checks the name against every enum constant first because valueOf throws for a name not in
     * the enum; an unknown or null-free non-matching name gives null.
     */
    static CasioLibUtil.DeviceType deviceTypeFromString(String model) {
        if (Arrays.stream(DeviceType.values()).anyMatch(i -> i.name().equals(model))) {
            return DeviceType.valueOf(model);
        }
        return null;
    }

    /**
     * Event names get the class's simple name as prefix, so 'ConnectionStateUpdated' is sent as
     * 'BleManager.ConnectionStateUpdated', the same text stored in connection state cache records.
     */
    private void invokeEvent(String eventName) {
        CasioWatchLibPlugin.invokeEvent(this.getClass().getSimpleName() + "." + eventName, null);
    }

    private void invokeEvent(String eventName, HashMap args) {
        CasioWatchLibPlugin.invokeEvent(this.getClass().getSimpleName() + "." + eventName, args);
    }

    /**
     * Sends the time-difference flag to Dart, then remembers it per address for
     * IsDifferentWatchTimeState.
     */
    protected void notifyOnWatchTimeStateUpdated(WatchInfo watchInfo, Boolean different) {
        HashMap args = new HashMap();
        args.put("Watch", watchMap(watchInfo));
        args.put("Different", different);
        invokeEvent("WatchTimeStateUpdated", args);

        String identifier = watchInfo.getDevice().getAddress();
        mDifferentWatchTimeStateIdentifier.put(identifier, different);
    }

    /**
     * Maps the time-update result to a Dart string; any other result, including null, is logged
     * and no event is sent.
     */
    protected void notifyOnCurrentTimeStateUpdated(WatchInfo watch, Boolean start,
                                                   TimeAdjustmentServerForAlwaysConnect.UpdateTimeResult result)
    {
        String resultStr = "Unknown";
        if (result == TimeAdjustmentServerForAlwaysConnect.UpdateTimeResult.SUCCESS) {
            resultStr = "Success";
        }
        else if (result == TimeAdjustmentServerForAlwaysConnect.UpdateTimeResult.FAIL) {
            resultStr = "Fail";
        }
        else if (result == TimeAdjustmentServerForAlwaysConnect.UpdateTimeResult.CANNOT_UPDATE) {
            resultStr = "CannotUpdate";
        }
        else {
            Log.e(Log.Tag.OTHER, "notifyOnCurrentTimeStateUpdated() unknown result:" + result);
            return;
        }
        HashMap args = new HashMap();
        args.put("Watch", watchMap(watch));
        args.put("Start", start);
        args.put("Result", resultStr);
        invokeEvent("CurrentTimeStateUpdated", args);
    }

    /**
     * Ignores the given state and recomputes the three-way value from the adapter and the service.
     */
    @Override
    public void onBluetoothStateChange(int state) {
        HashMap args = new HashMap();
        args.put("BleManagerState", bleManagerState());
        invokeEvent("BleManagerStateUpdated", args);
    }

    /**
     * Handles each link change from the service: keeps mConnectingWatches in step, schedules
     * background observing after a disconnect, caches some kinds to the database and finally sends
     * ConnectionStateUpdated. Synchronized so the map update and event for one change finish
     * before another change or a connectingWatches read runs.
     */
    @Override
    public synchronized void onConnectionStateChange(IOnConnectionStateChangeListener.ConnectionStateChangeArgs connectionStateChangeArgs)
    {
        // One clock reading feeds both the event's TimeStamp string and the cache record key, so
        // the two match.
        final long nowTimeMil = System.currentTimeMillis();
        final Calendar timeStampCalendar = Calendar.getInstance();
        timeStampCalendar.setTimeInMillis(nowTimeMil);
        final String timeStamp = CasioWatchLibUtil.getStringForInvoke(timeStampCalendar);

        Log.d(Log.Tag.OTHER, "onConnectionStateChange nowTimeMil=" + nowTimeMil
            + " timeStamp=" + timeStamp);
        Log.d(Log.Tag.OTHER, "onConnectionStateChange connectionStateChangeArgs.mConnectionState"
            + "=" +connectionStateChangeArgs.mConnectionState);
        Log.d(Log.Tag.OTHER, "onConnectionStateChange connectionStateChangeArgs.mWfsBlefKindsOfConnection"
            + "=" +connectionStateChangeArgs.mWfsBlefKindsOfConnection);
        Log.d(Log.Tag.OTHER, "onConnectionStateChange connectionStateChangeArgs.mConnectedMessage"
            + "=" +connectionStateChangeArgs.mConnectedMessage);

        final BluetoothDevice device = connectionStateChangeArgs.mDevice;
        // Looked up before the map is touched; watchMap later needs this watch to be known to the
        // service.
        final WatchInfo watch = mService.getWatchInfo(device);
        final ConnectWatchClient.ConnectionState connectWatchClientConnectionState = connectionStateChangeArgs.mConnectionState;
        final ConnectionState connectionState = convertConnectionState(connectWatchClientConnectionState);
        final KindOfConnection kindOfConnection = convertKindOfConnection(connectionStateChangeArgs.mWfsBlefKindsOfConnection, 
            connectionStateChangeArgs.mIsNewConnect);
        final String identifier = device.getAddress();
        boolean connectingWatchesContainsKey = mConnectingWatches.containsKey(identifier);
        Log.d(Log.Tag.OTHER, "onConnectionStateChange mConnectingWatches.containsKey()"
            + " returns " + connectingWatchesContainsKey);
        // A known address updates its existing ConnectingWatch; an unknown one gets a new entry
        // before the state is applied, so even a first DISCONNECTED report creates an entry that
        // is removed just below.
        if (connectingWatchesContainsKey) {
            ConnectingWatch connectingWatch = mConnectingWatches.get(identifier);
            if (connectingWatch == null) {
                Log.e(Log.Tag.OTHER, "onConnectionStateChange mConnectingWatches.get("
                    + identifier + ") returns null.");
            } else {
                connectingWatch.update(device);
                connectingWatch.onConnectionStateUpdate(connectionState, kindOfConnection);
            }
        } else {
            ConnectingWatch connectingWatch = new ConnectingWatch(device);
            mConnectingWatches.put(identifier, connectingWatch);
            connectingWatch.onConnectionStateUpdate(connectionState, kindOfConnection);
        }

        // On disconnect the entry is dropped, observing of this address stops now, and a task 150
        // seconds later restarts observing only if the app is then in the background.
        if (connectWatchClientConnectionState == ConnectWatchClient.ConnectionState.DISCONNECTED) {
            mConnectingWatches.remove(identifier);

            Log.d(Log.Tag.OTHER, "onConnectionStateChange observing waits 150 seconds"
                + " to start in background");
            mService.stopObserving(identifier);
            // The shared schedule flag is keyed by the upper-case address; it is true while the
            // delay is pending and set back to false when the task runs, whatever it then decides.
            GattClientService.mScheduledObserving.put(identifier.toUpperCase(), true);

            Runnable startObserving = new Runnable(){
                @Override
                public void run(){
                    GattClientService.mScheduledObserving.put(identifier.toUpperCase(), false);
                    if (!CasioLib.getInstance().getActivityLifecycleCallbacks().isApplicationInForeground()) {
                        mService.startObserving(identifier);
                    } else {
                        Log.w(Log.Tag.OTHER, "onConnectionStateChange application is in foreground."
                            + " After 150 seconds doesn't start observing");
                    }
                }
            };
            // 150 * 1000L is the 150 second delay in milliseconds; the task type is built from a
            // fixed name and the device.
            mService.schedule(ScheduledTaskService.getType("private/start_observing", device), startObserving, 150 * 1000L);
        }

        Log.d(Log.Tag.OTHER, "onConnectionStateChange kindOfConnection=" + kindOfConnection
            + " identifier=" + identifier
            + " connectionStateChangeArgs=" + connectionStateChangeArgs);
        Log.d(Log.Tag.OTHER, "onConnectionStateChange watch=" + watch
            + " ConnectWatchClient.ConnectionState=" + connectWatchClientConnectionState);
        Log.d(Log.Tag.OTHER, "onConnectionStateChange ConnectionState=" + connectionState);

        HashMap args = new HashMap();
        args.put("Watch", watchMap(watch));
        args.put("ConnectionState", connectionState.toString());
        args.put("KindOfConnection", kindOfConnection.toString());
        args.put("ConnectedMessage", connectionStateChangeArgs.mConnectedMessage);
        args.put("IsDisconnectedForUpdateWatchSoft", connectionStateChangeArgs.mIsDisconnectedForUpdateWatchSoft);
        args.put("TimeStamp", timeStamp);

        // AutoTimeConnect and NotParttimeAfterReleasingSleep events are also stored as kind 2
        // stamp records keyed by nowTimeMil with an empty delayed-data map, so Dart can fetch them
        // later through GetEventCache.
        if (kindOfConnection.equals(KindOfConnection.AutoTimeConnect)
            || kindOfConnection.equals(KindOfConnection.NotParttimeAfterReleasingSleep)) {
            final HashMap args2 = new HashMap();
            writeConnectionStateCache(args, args2, nowTimeMil);
        }

        if (kindOfConnection.equals(KindOfConnection.MissionLog)) {
            Log.d(Log.Tag.OTHER, "onConnectionStateChange MissionLog kindOfConnection=" + kindOfConnection
                    + " identifier=" + identifier + " connectionStateChangeArgs=" + connectionStateChangeArgs);
        }
        // Both new-connection kinds, part-time or not, ask the time adjustment status to reset its
        // counter if needed.
        if (kindOfConnection.equals(KindOfConnection.NewConnect) || kindOfConnection.equals(KindOfConnection.NotParttimeNewConnect)) {
            TimeAdjustmentStatusManager.getInstance().resetCounterIfNeeded();
        }

        // Sent last, after the map update and any caching.
        invokeEvent("ConnectionStateUpdated", args);
    }

    /**
     * Holder of an identifier and model name; the device constructor takes the identifier from
     * getModuleId and needs the address to be a registered watch, the WatchInfo constructor takes
     * it from getSerial.
     */
    public class Watch {
        private String mIdentifier;
        private String mModelName;

        public String getIdentifier() { return mIdentifier; }
        public String getModelName() { return mModelName; }

        public Watch(BluetoothDevice device) {
            WatchInfo watch = BleManager.this.getWatchInfo(device.getAddress());
            mIdentifier= watch.getModuleId();
            mModelName = watch.getDeviceName();
        }

        public Watch(WatchInfo watch) {
            mIdentifier= watch.getSerial();
            mModelName = watch.getDeviceName();
        }
    }

    /**
     * Sends the whole current list of advertising unpaired watches, not only the changed one, with
     * manufacturer data at the same index as each watch; the argument is used only for logging.
     * Nothing is sent while mIsScanning is false.
     */
    @Override
    public void onChangedAdvertiseState(WatchInfo watchInfo) {
        if (!mIsScanning) return;

        Log.d(Log.Tag.OTHER, "onChangedAdvertiseState " + ((watchInfo == null) ? "null" : watchInfo.getDeviceName()));
        HashMap args = new HashMap();
        ArrayList watches = new ArrayList();
        ArrayList manufacturerDataList = new ArrayList();
        for (WatchInfo watch : mService.getAndUpdateWatchInfoList()) {
            if (watch.isAdvertising() && !watch.isPaired()) {
                watches.add(watchMap(watch));
                manufacturerDataList.add(watch.getManufacturerData());
            }
        }
        args.put("Watches", watches);
        args.put("AdvertisementDataManufacturerDataList", manufacturerDataList);
        invokeEvent("WatchDiscovered", args);
    }

    /**
     * Reports a scan failure to Dart with a fixed true flag.
     */
    @Override
    public void onScanCallBackFailed() {
        HashMap args = new HashMap();
        args.put("isFailed", true);
        invokeEvent("ScanFailed", args);
    }

    /**
     * Passes the service's compatibility result to Dart as success.
     */
    @Override
    public void onFinishedReadAirVersion(boolean isRegisteredWithCompatibility) {
        HashMap args = new HashMap();
        args.put("success", isRegisteredWithCompatibility);
        invokeEvent("FinishedReadAirVersion", args);
    }

    /**
     * Stores the ConnectionStateUpdated arguments as JSON under kind 2 keyed by the event time; at
     * its one call site args2 is an empty map.
     */
    private void writeConnectionStateCache(HashMap args, HashMap args2, long nowTimeMil) {
        Log.d(Log.Tag.OTHER, "writeConnectionStateCache args1=" + args);
        Log.d(Log.Tag.OTHER, "writeConnectionStateCache args2=" + args2);
        String args1Json = CasioWatchLibUtil.mapToJsonString(args);
        String args2Json = CasioWatchLibUtil.mapToJsonString(args2);
        mDBHelper.insertStampCache(nowTimeMil, 2,
                "BleManager.ConnectionStateUpdated", args1Json, args2Json);
    }

    // Mission Log Stamp
    public void onMissionLogUpdated(final HashMap args) {
        Log.d(Log.Tag.OTHER, "onMissionLogUpdated args=" + args);

        writeMissionLogCache(args);

        invokeEvent("MissionLogUpdated", args);
    }

    /**
     * Keyed by the current time rather than a watch time, with kind 4 matching
     * getMissionLogEventCache and no delayed data.
     */
    private void writeMissionLogCache(final HashMap args) {
        long dateTimeMil = System.currentTimeMillis();
        String args1Json = CasioWatchLibUtil.mapToJsonString(args);
        mDBHelper.insertMissionLogEventCache(dateTimeMil,
                4, args1Json, null);
    }

    /**
     * Forwards the service's air-data callbacks to Dart, converting library air-data types to the
     * plugin enum names; each callback that builds a watch map needs the device to be known to the
     * service.
     */
    private class AirDataUserInterface extends GattClientService.AirDataUserInterfaceBase {
        @Override
        public void onAirDataUpdateAsked(BluetoothDevice device, AirData.Type airData) {
            HashMap args = new HashMap();
            args.put("Watch", watchMap(mService.getWatchInfo(device)));
            AirDataManager.AirData model = AirDataManager.convertAirData(airData);
            args.put("AirData", model.toString());
            invokeEvent("AirDataUpdateAsked", args);
        }

        @Override
        public void onAirDataUpdateForSTMAsked(BluetoothDevice device) {
            HashMap args = new HashMap();
            args.put("Watch", watchMap(mService.getWatchInfo(device)));
            invokeEvent("AirDataUpdateForSTMAsked", args);
        }

        /**
         * Maps the numeric reason to a name; values without a case, such as 5, stay Unknown.
         */
        @Override
        public void onAirDataCannotUpdated(BluetoothDevice device, AirData.Type airData, int reason) {
            String reasonStr = "Unknown";
            if (reason == -1) {
                reasonStr = "UpdateAskTimeout";
            }
            else if (reason == -2) {
                reasonStr = "CancelRequest";
            }
            else if (reason == 1) {
                reasonStr = "LowBattery";
            }
            else if (reason == 2) {
                reasonStr = "LowTemperature";
            }
            else if (reason == 3) {
                reasonStr = "FlashIsNotErase";
            }
            else if (reason == 4) {
                reasonStr = "Busy";
            }

            HashMap args = new HashMap();
            args.put("Watch", watchMap(mService.getWatchInfo(device)));
            AirDataManager.AirData model = AirDataManager.convertAirData(airData);
            args.put("AirData", model.toString());
            args.put("Reason", reasonStr);
            invokeEvent("AirDataCannotUpdated", args);
        }

        /**
         * Canceled wins over progress; otherwise 100 or more is Completed and anything lower,
         * negative included, is Writing. Progress 100 with isCanceled false gives Completed;
         * progress 100 with isCanceled true gives Canceled.
         */
        @Override
        public void onAirDataProgressUpdated(BluetoothDevice device, AirData.Type airData, int progress, boolean isCanceled) {
            HashMap args = new HashMap();
            args.put("Watch", watchMap(mService.getWatchInfo(device)));
            AirDataManager.AirData model = AirDataManager.convertAirData(airData);
            args.put("AirData", model.toString());
            String progressState = "";
            if (isCanceled) {
                progressState = "Canceled";
            }
            else if (100 <= progress) {
                progressState = "Completed";
            }
            else {
                progressState = "Writing";
            }
            args.put("ProgressState", progressState);
            args.put("Progress", progress);
            invokeEvent("AirDataWriteProgressUpdated", args);
        }

        @Override
        public void onAirDataUpdateCompleted(BluetoothDevice device, AirData.Type airData, boolean isSuccess) {
            HashMap args = new HashMap();
            args.put("Watch", watchMap(mService.getWatchInfo(device)));
            AirDataManager.AirData model = AirDataManager.convertAirData(airData);
            args.put("AirData", model.toString());
            args.put("Success", isSuccess);
            invokeEvent("AirDataUpdateCompleted", args);
        }

        /**
         * A null device sends a null watch; startAirDataUpdate uses this for the no-connection
         * case.
         */
        @Override
        public void onAirDataUpdateCompletedAll(BluetoothDevice device, boolean isSuccess) {
            HashMap args = new HashMap();
            if (device == null) {
                args.put("Watch", null);
            }
            else {
                args.put("Watch", watchMap(mService.getWatchInfo(device)));
            }
            args.put("Success", isSuccess);
            invokeEvent("AirDataUpdateCompletedAll", args);
        }

        @Override
        public void onRestoreNotificationSetting(BluetoothDevice device) {
            HashMap args = new HashMap();
            args.put("Watch", watchMap(mService.getWatchInfo(device)));
            invokeEvent("RestoreNotificationSetting", args);
        }

        /**
         * The overload without a success flag is left empty; only the one with the flag reaches
         * Dart.
         */
        @Override
        public void onAirDataUpdateCompletedAll(BluetoothDevice device) {
        }
    }

    /**
     * Handles extra BLE events; only time connection history, fixed connection kinds and step data
     * requests do anything, the other callbacks are empty.
     */
    public class ExtraBleEventListener implements IOnExtraBleEventListener
    {

        /**
         * Turns a watch's time connection history into a MissionStampUpdated flow when the model
         * and kind qualify; the stamps are formatted for Dart and writeCache stores and sends
         * them.
         */
        @Override
        public void onUpdateTimeConnectionLogHistory(BluetoothDevice device, List<Calendar> stampedNativeHistory,
                int wfsBlefKindsOfConnection, boolean isNewConnect) {

            WatchInfo watchInfo = mService.getWatchInfo(device);
            // Uses the raw device type, not the fake-model replacement, so qualification follows
            // the real watch model.
            String watchModelString = watchModelString(DeviceType.getDeviceType(watchInfo.getDeviceName()));
            Log.d(Log.Tag.OTHER, "onUpdateTimeConnectionLogHistory watchModelString=" + watchModelString);
            Log.d(Log.Tag.OTHER, "onUpdateTimeConnectionLogHistory wfsBlefKindsOfConnection=" + wfsBlefKindsOfConnection
                + " isNewConnect=" + isNewConnect);
            Log.d(Log.Tag.OTHER, "onUpdateTimeConnectionLogHistory nativeHistory=" + stampedNativeHistory.size());

            List<String> stampList = new ArrayList<>();
            boolean enable = isEnableOnMissionStampUpdated(watchModelString, wfsBlefKindsOfConnection, isNewConnect, stampedNativeHistory);
            Log.d(Log.Tag.OTHER, "onUpdateTimeConnectionLogHistory isEnableOnMissionStampUpdated=" + enable);
            if (enable) {
                for (Calendar stamp : stampedNativeHistory) {
                    String formatedDate = CasioWatchLibUtil.getStringForInvoke(stamp);
                    stampList.add(formatedDate);
                    Log.d(Log.Tag.OTHER, "formatedDate=" + formatedDate);
                }

                HashMap args = new HashMap();
                if (device == null) {
                    args.put("Watch", null);
                }
                else {
                    args.put("Watch", watchMap(watchInfo));
                }
                Log.d(Log.Tag.OTHER, "onUpdateTimeConnectionLogHistory history=" + stampList);
                args.put("StampList", stampList);
                KindOfConnection kindOfConnection = convertKindOfConnection(wfsBlefKindsOfConnection, isNewConnect);
                args.put("KindOfConnection", kindOfConnection.toString());
                Log.d(Log.Tag.OTHER, "onUpdateTimeConnectionLogHistory args.get(\"Watch\")=" + args.get("Watch"));
                Log.d(Log.Tag.OTHER, "onUpdateTimeConnectionLogHistory args.get(\"StampList\")=" + args.get("StampList"));
                Log.d(Log.Tag.OTHER, "onUpdateTimeConnectionLogHistory args.get(\"KindOfConnection\")=" + args.get("KindOfConnection"));

                writeCache(stampedNativeHistory, args);
            }
        }

        /**
         * Wraps the single fixed timestamp as a one-item history so it follows the same
         * qualification and caching path.
         */
        @Override
        public void onFixedKindsOfConnection(BluetoothDevice device, Calendar timestamp, int wfsBlefKindsOfConnection,
                boolean isNewConnect) {
            onUpdateTimeConnectionLogHistory(device, new ArrayList<Calendar>(Arrays.asList(timestamp)), wfsBlefKindsOfConnection, isNewConnect);

        }

        @Override
        public void onSynchronousBuzzerStateChanged(BluetoothDevice device,
                boolean isEnabledImportantRingAlarm,
                byte volume) {
        }

        @Override
        public void onGtsUpdated(boolean isNearby) {
        }

        @Override
        public void onLiveCheckRequest() {
        }

        @Override
        public void onSetLiveCheckResult(boolean isAlive) {
        }

        @Override
        public void onScheduleTimerScheduleUpdated(BluetoothDevice device, boolean isSchedule) {
        }

        /**
         * Asks Dart for step counts; SetStepData is the call that carries them back to the
         * service.
         */
        @Override
        public void onRewriteStepCountDataRequest() {
            invokeEvent("StepDataRequested");
        }

        @Override
        public void onSetRewriteStepCountData(long key, List<Integer> unhandledValueList) {
        }

        @Override
        public void onAppTimeZoneChanged(ChangeTimeZoneType changeTimeZoneType, CityInfo cityInfo) {

        }

        @Override
        public void onNotificationChanged() {
        }
        
        /**
         * A listed model qualifies only for service kind 4, which convertKindOfConnection maps to
         * GetTimeConnect, on a reconnect; one listed model also needs exactly one history stamp.
         * Names are in enum form, so sharp variants appear with _SHARP. Any model not listed
         * returns false.
         */
        private boolean isEnableOnMissionStampUpdated(
                                    String watchModelString,
                                    final int wfsBlefKindsOfConnection,
                                    final boolean isNewConnect,
                                    final List<Calendar> stampedNativeHistory) {
            switch (watchModelString) {
                case "DW_B5600":
                case "GMC_B2100":
                case "GM_B2100":
                case "GWG_B1000":
                case "GWR_B1000":
                case "GW_B5600":
                case "GST_B1000":
                case "GW_B5600_SHARP":
                case "GA_B001":
                case "GA_B010":
                case "GD_B500":
                case "GST_B400":
                case "GST_B500":
                case "GST_B600":
                case "G_B001":
                case "GW_BX5600":
                case "MSG_B100":
                case "OCW_P3000":
                case "OCW_S400":
                case "OCW_S7000":
                case "OCW_SG1000":
                case "OCW_T6000":
                case "ECB_S10":
                case "ECB_950":
                case "PRJ_B001":
                case "PRJ_BW002":
                case "GA_B2100":
                case "GST_W1000":
                case "GBM_2100":
                case "GR_B100":
                case "GR_B300":
                case "GWF_300":
                case "EQB_1300":
                case "EQB_2000":
                case "GCW_B5000":
                case "TRN_50":
                case "ABL_100WE":
                case "GMW_B5000":
                case "GMW_B5000_SHARP":
                case "GMW_BZ5000":
                case "F_B100W":
                case "GWR_B3000":
                case "WS_B1000":
                case "MTG_B3000":
                case "MRG_B2100":
                case "MRG_B5000":
                case "MRG_B5000_SHARP":
                case "MTG_B4000":
                case "GMD_B300":
                case "PRW_B1000":
                case "ECB_2000":
                case "ECB_2200":
                case "ECB_2300":
                case "ECB_S100":
                    if ((wfsBlefKindsOfConnection == 4) && (!isNewConnect)) {
                        return true;
                    }
                    break;
                case "GPW_2000":
                    if ((stampedNativeHistory.size() == 1) && (wfsBlefKindsOfConnection == 4) && (!isNewConnect)) {
                        return true;
                    }
                    break;
                default:
            }
            return false;
        }

        /**
         * Stores one stamp record keyed by the first history time with a location as delayed data,
         * then sends MissionStampUpdated. Without location permission it stores zeros and reports
         * failure; with a last known location it stores that at once; otherwise it stores zeros,
         * queues the key and starts a single GPS load that later rewrites every queued record. A
         * null or empty history only sends the event with zeros.
         */
        private void writeCache(final List<Calendar> nativeHistory, final HashMap args) {
            // Starts at 0.0 so each path that stores or sends before a location is known uses
            // zeros.
            final Map delayDataMap = new HashMap();
            delayDataMap.put("Latitude", 0.0);
            delayDataMap.put("Longitude", 0.0);

            if ((nativeHistory != null) && (nativeHistory.size() > 0)) {
                Log.d(Log.Tag.OTHER, "BleManager writeCache nativeHistory.size=" + nativeHistory.size()
                    + " args=" + args);

                // Only the first stamp's time is used as the key, so a history of several stamps
                // makes one record.
                long dateTimeMil = nativeHistory.get(0).getTimeInMillis();
                String args1Json = CasioWatchLibUtil.mapToJsonString(args);

                final Context ctx = CasioWatchLibPlugin.getApplicationContext();
                // The user is told location is unavailable, and the record and event carry zeros
                // with Success false.
                if (!mService.isLocationAccessPermitted()) {
                    // ロケーション情報の使用が許可されていない場合
                    CasioLibUtil.notifyMessage(
                            mService,
                            mService.getString(R.string.cwl_about_location_information),
                            mService.getString(com.dradania.casiolib.R.string.lib_location_access_fallback_text),
                            14);
                    String args2Json = CasioWatchLibUtil.mapToJsonString(delayDataMap);
                    mDBHelper.insertStampCache(dateTimeMil, 1,
                            "BleManager.MissionStampUpdated", args1Json, args2Json);

                    callMissionStampUpdated(delayDataMap, args, false);
                    return;
                }
                // A non-null last known location is used directly and no GPS request is made.
                Location location = LocationClient.getLastKnownLocation(ctx, TimeUnit.SECONDS.toMillis(TOTAL_LOC_WAIT));
                if (location == null) {
                    // ログに出力(キャッシュがなければGPSが返るのを待つ)
                    Log.d(Log.Tag.OTHER, "BleManager writeCache No GPS Cache! mGPSStatus=" + mGPSStatus);

                    String args2Json = CasioWatchLibUtil.mapToJsonString(delayDataMap);
                    mDBHelper.insertStampCache(dateTimeMil, 1,
                            "BleManager.MissionStampUpdated", args1Json, args2Json);

                    // Holding the mKeyBuff lock makes queuing the key and checking or setting
                    // mGPSStatus one step, matching the lock held in onLoad, so a queued key is
                    // either rewritten by the running load or starts a new one.
                    synchronized(mKeyBuff){
                        mKeyBuff.add(dateTimeMil);

                        // 既にgetGps()は実行中 => リカバリ時
                        if (mGPSStatus == 1) {
                            // 即出口を抜ける
                            callMissionStampUpdated(delayDataMap, args, true);
                            // While a load is running, this stamp joins the queue and the event
                            // goes out at once with zero coordinates; its record receives the
                            // location when that load finishes.
                            return;
                        }
                        mGPSStatus = 1;//ステータスをgetting状態に変更

                        PowerManager pm = (PowerManager) ctx.getSystemService(Context.POWER_SERVICE);
                        final PowerManager.WakeLock wakeLockBySetTimeCommandBroadcastReceiver;
                        // Partial wake lock keeps the CPU running during the load; the 60000
                        // millisecond timeout releases it if onLoad is not reached.
                        wakeLockBySetTimeCommandBroadcastReceiver = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "BleManager:ReceivingGPS");
                        wakeLockBySetTimeCommandBroadcastReceiver.acquire(60000);

                        // Handler on the main looper handed to LocationClient for its callbacks.
                        Handler handler = new Handler(Looper.getMainLooper());
                        Log.d(Log.Tag.OTHER, "BleManager writeCache getting GPS!");
                        new LocationClient(ctx, handler).loadLocation(new LocationClient.IOnGpsLoadListener() {
                            @Override
                            public void onLoad(Location location) {
                                synchronized(mKeyBuff) {
                                    Log.d(Log.Tag.OTHER, "BleManager writeCache onLoad mGPSStatus=" + mGPSStatus + " Location=" + location);
                                    // Ignores a repeated callback from the same load.
                                    if (mGPSStatus == 2) {
                                        return;
                                    }
                                    mGPSStatus = 2;

                                    double lat = 0.0;
                                    double lng = 0.0;
                                    // A null location keeps zeros.
                                    if (location != null) {
                                        lat = location.getLatitude();
                                        lng = location.getLongitude();
                                    }
                                    delayDataMap.put("Latitude", lat);
                                    delayDataMap.put("Longitude", lng);

                                    // With device location settings off, the user is notified and
                                    // zeros are stored even if a location arrived.
                                    if (!mService.getLocationSettings().isEnabled()) {
                                        // 端末の位置情報がOffのときには、通知
                                        CasioLibUtil.notifyMessage(
                                                mService,
                                                mService.getString(R.string.cwl_about_location_information),
                                                mService.getString(R.string.cwl_about_location_information_text),
                                                14);
                                        delayDataMap.put("Latitude", 0.0);
                                        delayDataMap.put("Longitude", 0.0);
                                    }
                                    Log.d(Log.Tag.OTHER, "BleManager writeCache onLoad lat=" + lat + " lng=" + lng);
                                    // キューに登録されている後続レコードGPSの更新
                                    String args2Json = CasioWatchLibUtil.mapToJsonString(delayDataMap);
                                    // Every queued key receives the same coordinates, including
                                    // stamps queued after the load started.
                                    for (long dateTimeMil : mKeyBuff) {
                                        Log.d(Log.Tag.OTHER, "BleManager writeCache onLoad updateStampCache dateTimeMil=" + dateTimeMil);
                                        mDBHelper.updateStampCache(dateTimeMil,
                                    		1, args2Json);
                                    }
                                    mKeyBuff.clear();
                                    // Released on the same path that clears the queue; the event
                                    // then goes out with the args of the stamp that started the
                                    // load.
                                    wakeLockBySetTimeCommandBroadcastReceiver.release();
                                    callMissionStampUpdated(delayDataMap, args, true);
                                }
                            }
                        }, TimeUnit.SECONDS.toMillis(FULL_LOC_WAIT), TimeUnit.SECONDS.toMillis(TOTAL_LOC_WAIT));
                    }
                    return;
                } else {
                    // Cached location path: the record is written complete, so no later rewrite is
                    // needed.
                    delayDataMap.put("Latitude", location.getLatitude());
                    delayDataMap.put("Longitude", location.getLongitude());
                    Log.d(Log.Tag.OTHER, "BleManager writeCache Location cache lat=" + location.getLatitude()
                                    + " lng=" + location.getLongitude());

                    String args2Json = CasioWatchLibUtil.mapToJsonString(delayDataMap);
                    mDBHelper.insertStampCache(dateTimeMil, 1,
                            "BleManager.MissionStampUpdated", args1Json, args2Json);

                    callMissionStampUpdated(delayDataMap, args, true);
                    return;
                }
            } else {
                // An empty history still sends an event, with zero coordinates and Success true.
                callMissionStampUpdated(delayDataMap, args, true);
            }
        }
    }

    /**
     * Copies the coordinates from delayDataMap into the event args, changing the caller's map, and
     * sends MissionStampUpdated; isSuccess is false only on the no-permission path.
     */
    private void callMissionStampUpdated(final Map delayDataMap, final HashMap args, boolean isSuccess) {
        args.put("Latitude", delayDataMap.get("Latitude"));
        args.put("Longitude", delayDataMap.get("Longitude"));
        args.put("Success", isSuccess);
        invokeEvent("MissionStampUpdated", args);
    }
}
