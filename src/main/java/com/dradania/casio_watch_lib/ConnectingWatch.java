/*
 * Connects one watch to a Flutter method channel. receiveMethod decodes each named call and
 * answers it at once. For reads and writes that go to the watch, it only starts a request; the
 * outcome comes back later as a "ConnectingWatch."-prefixed event sent through
 * CasioWatchLibPlugin.invokeEvent. Feature settings go through the watch-features service, and
 * city and DST changes go through CityReaderWriter callbacks. The inner listener holds per-target
 * pending flags, which are set just before each request, so a service callback is forwarded only
 * while a matching request is pending. onConnectionStateUpdate(Connected) must run before feature
 * requests can reach the watch, because it obtains the service and attaches that listener.
 */
package com.dradania.casio_watch_lib;

import android.bluetooth.BluetoothDevice;

import com.dradania.casiolib.airdata.dstinfo.CityInfo;
import com.dradania.casiolib.application.CasioLib;
import com.dradania.casiolib.application.DSTCityInfo;
import com.dradania.casiolib.application.WatchInfo;
import com.dradania.casiolib.ble.client.CityReaderWriter;
import com.dradania.casiolib.ble.client.ConnectWatchClient;
import com.dradania.casiolib.ble.client.DstWatchStateValuesCreator;
import com.dradania.casiolib.ble.client.ExtendConnectingServer;
import com.dradania.casiolib.ble.client.GattClientService;
import com.dradania.casiolib.ble.client.RemoteCasioWatchFeaturesService;
import com.dradania.casiolib.ble.client.RemoteImmediateAlertService;
import com.dradania.casiolib.ble.client.RemoteValueCache;
import com.dradania.casiolib.ble.common.BleConstants;
import com.dradania.casiolib.ble.common.IOnRemoteRssiChangedListener;
import com.dradania.casiolib.timeadjustment.TimeAdjustmentServerForAlwaysConnect;
import com.dradania.casiolib.util.Log;

import io.flutter.plugin.common.MethodChannel;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Set;

/**
 * Holds the link state of a single watch and turns channel calls into watch requests and watch
 * callbacks into channel events. It registers itself as the RSSI listener, so signal changes
 * become ChangedRssiLevel events from the moment it is constructed.
 */
public class ConnectingWatch implements IOnRemoteRssiChangedListener {

    /**
     * Shared library service taken from the Library singleton. It loads and saves WatchInfo
     * records and is passed to every CityReaderWriter and DstWatchStateValuesCreator call.
     */
    GattClientService mService;
    ConnectWatchClient mConnectWatchClient;
    /**
     * First gate for almost every request: anything other than Connected makes a request answer
     * Failed at once. It is seeded from the client in the constructor and afterwards changed only
     * by onConnectionStateUpdate.
     */
    BleManager.ConnectionState mConnectionState = BleManager.ConnectionState.Disconnected;
    /**
     * Stays Unknown until the first onConnectionStateUpdate. It is only ever reported back through
     * the KindOfConnection call and never used for decisions here.
     */
    BleManager.KindOfConnection mKindOfConnection = BleManager.KindOfConnection.Unknown;
    /**
     * Second gate for feature requests. It is non-null only from a Connected update until the next
     * Disconnected update, and every requestRead or requestWrite method emits Failed while it is
     * null.
     */
    RemoteCasioWatchFeaturesService mWatchFeatureService = null;
    /**
     * Created once and kept for the life of this object. The same instance, with whatever pending
     * flags it holds, is added to the service again on each reconnect.
     */
    RemoteWatchFeatureServiceListener mWatchFeatureServiceListener;
    /**
     * Taken from the client on Connected and may remain null when the client supplies none. In
     * that case no time adjustment results are relayed.
     */
    TimeAdjustmentServerForAlwaysConnect mTimeAdjustmentServerForAlwaysConnect = null;
    TimeAdjustmentServerForAlwaysConnectListener mTimeAdjustmentServerForAlwaysConnectListener;
    /**
     * Persisted record for this watch. It supplies the nickname, battery logs, device type and
     * fallback city data, and its device address becomes the Identifier of every outgoing event.
     */
    WatchInfo mWatchInfo;

    private static ConnectingWatch instance;

    /**
     * Copies the connection state from the client, so an instance built for an already linked
     * watch reports Connected. Feature requests still answer Failed until
     * onConnectionStateUpdate(Connected) supplies the service.
     */
    ConnectingWatch(ConnectWatchClient connectWatchClient) {
        mService = Library.getInstance().mService;
        mConnectWatchClient = connectWatchClient;
        mWatchInfo = mService.getWatchInfo(mConnectWatchClient.getDevice());
        mConnectionState = BleManager.convertConnectionState(mConnectWatchClient.getConnectionState());
        // Registered here rather than on connect, so RSSI events flow whatever the connection
        // state is.
        mConnectWatchClient.addOnRemoteRssiChangedListener(this);
        // The listener needs this instance to reach the private notify methods that turn service
        // callbacks into channel events.
        mWatchFeatureServiceListener = new RemoteWatchFeatureServiceListener(this);
        mTimeAdjustmentServerForAlwaysConnectListener = new TimeAdjustmentServerForAlwaysConnectListener();
    }

    /**
     * Looks up the library's client for the device and then runs the main constructor, so both
     * paths share the same initialisation.
     */
    ConnectingWatch(BluetoothDevice bluetoothDevice) {
        this(Library.getInstance().mService.getConnectWatchClient(bluetoothDevice));
    }

    /**
     * Replaces only the cached WatchInfo. The client, the listeners and the connection state are
     * left as they are.
     */
    public void update(BluetoothDevice bluetoothDevice) {
        mWatchInfo = mService.getWatchInfo(bluetoothDevice);
    }

    /**
     * Each recognised method replies exactly once through result. For requests that talk to the
     * watch, success(null) only means the request was accepted. The outcome follows later as an
     * UpdatedResponse, WriteResponse or WriteCCCResponse event. An unrecognised method name is
     * answered with notImplemented.
     */
    public void receiveMethod(String method, Object arguments, MethodChannel.Result result) {
        // The name is compared with equals, so a null method name throws before any branch is
        // tried.
        if (method.equals("NickName")) {
            // Answers from the cached WatchInfo; no read is made from the watch.
            result.success(mWatchInfo.getName());
        } else if (method.equals("SetNickName")) {
            // The argument must be a String. The new name is saved straight away, so it persists
            // even if nothing else changes the record.
            mWatchInfo.setName((String) arguments);
            mService.saveWatchInfo(mWatchInfo);
            result.success(null);
        } else if (method.equals("ConnectionState")) {
            // Replies with the enum constant name, for example "Connected", which the Dart side
            // must parse by the same spelling.
            result.success(mConnectionState.toString());
        } else if (method.equals("KindOfConnection")) {
            result.success(mKindOfConnection.toString());
        } else if (method.equals("HTCity")) {
            // See htCity for its fallback order. Unlike WTCity, this call still yields a map when
            // neither the client nor WatchInfo has a home city.
            result.success(htCity());
        } else if (method.equals("WTCity")) {
            result.success(wtCity());
        } else if (method.equals("WT5CityInfo")) {
            // Keys WTCity1 to WTCity5 appear only for the slots that were found, so the reply may
            // be an empty map.
            result.success(wt5CityInfo());
        } else if (method.equals("BatteryLogLatest")) {
            // Boxes the latest persisted battery log value. BatteryLevelOfCache, by contrast,
            // prefers the live condition cache from the client.
            result.success(new Integer(mWatchInfo.getBatteryLogLatest()));
        } else if (method.equals("BatteryLevelOfCache")) {
            result.success(batteryLevelOfCache());
        } else if (method.equals("BatteryLogHistories")) {
            result.success(batteryLogHistories(mWatchInfo));
        } else if (method.equals("TimeAdjustmentHistories")) {
            result.success(mWatchInfo.getAutoConnectHistory());
        } else if (method.equals("CityTimeHistories")) {
            // Always answers a new empty list; no city time history is gathered here.
            result.success(new ArrayList<HashMap>());
        } else if (method.equals("SetEnableCheckConnectionProcess")) {
            // The argument must be a Boolean, because the cast unboxes it. The reply is success
            // even when the watch is not connected and nothing happens.
            setEnableCheckConnectionProcess((boolean) arguments);
            result.success(null);
        } else if (method.equals("ReadCharacteristic")) {
            // Expects "Target" as a GattTarget constant name and "Unit" as an Integer; see
            // readCharacteristic.
            HashMap map = (HashMap) arguments;
            readCharacteristic(map);
            result.success(null);
        } else if (method.equals("ReadCharacteristicForActivityItem")) {
            // Expects "Target", "ActivityType", "SubClass" and "SubClassUnit". All four are parsed
            // before the connection check.
            HashMap map = (HashMap) arguments;
            readCharacteristicForActivityItem(map);
            result.success(null);
        } else if (method.equals("WriteCharacteristic")) {
            // Expects "Target" as a GattTarget name and "Value" as the raw bytes to write.
            HashMap map = (HashMap) arguments;
            writeCharacteristic(map);
            result.success(null);
        } else if (method.equals("WriteEnabledCCCDescriptor")) {
            // Expects "Target" as a GattTarget name and "Enabled" as a Boolean.
            HashMap map = (HashMap) arguments;
            writeEnabledCCCDescriptor(map);
            result.success(null);
        } else if (method.equals("WriteLinkCheck")) {
            // writeLinkCheck emits its WriteResponse synchronously. The Dart side therefore
            // receives the event before this reply, and the same is true of every immediate Failed
            // event in the other branches.
            writeLinkCheck();
            result.success(null);
        } else if (method.equals("WriteHTCityDstSetting")) {
            // The argument is a CityData.DstSetting constant name, which is applied to the home
            // city.
            writeHTCityDstSetting((String) arguments);
            result.success(null);
        } else if (method.equals("WriteWTCity")) {
            // The map carries "CityNo" and "DstSetting" for the single world-time city.
            WriteWTCity((HashMap) arguments);
            result.success(null);
        } else if (method.equals("WriteWT5City")) {
            // The map is keyed "WTCity1" to "WTCity5", and each value is a city map; see
            // WriteWT5City.
            WriteWT5City((HashMap) arguments);
            result.success(null);
        } else if (method.equals("WriteSwapHTWTCity")) {
            // The overload without arguments swaps the home and world cities. The next branch
            // passes a "CityNo" for the world city to use.
            WriteSwapHTWTCity();
            result.success(null);
        } else if (method.equals("WriteSwapHTWTCityWithWTWatchNo")) {
            WriteSwapHTWTCity((HashMap) arguments);
            result.success(null);
        } else if (method.equals("ReadWTCity")) {
            // The result arrives as an UpdatedResponse for WTCity that carries no Value.
            readWTCity();
            result.success(null);
        } else if (method.equals("KeepConnection")) {
            // No event follows this call. The reply is success even when the watch is disconnected
            // or has no extend-connecting server.
            keepConnection();
            result.success(null);
        } else {
            // Unknown names get notImplemented, which the Dart side sees as a missing
            // implementation rather than as an error.
            result.notImplemented();
        }
    }

    /**
     * Asks the watch to extend the connection. It does nothing unless the watch is Connected and
     * the client offers an ExtendConnectingServer.
     */
    private void keepConnection() {
        if (mConnectionState == BleManager.ConnectionState.Connected) {
            ExtendConnectingServer server = mConnectWatchClient.getExtendConnectingServer();
            if (server != null) {
                server.requestExtention();
            }
        }
    }

    /**
     * Asks CityReaderWriter to read the world-time city. Its callback reports only success or
     * failure as an UpdatedResponse whose Value is null.
     */
    private void readWTCity() {
        if( mConnectionState != BleManager.ConnectionState.Connected ) {
            notifyOnUpdatedResponse(GattResult.Failed, GattTarget.WTCity, null );
            return;
        }

        // CityReaderWriterWriteCallback turns the boolean outcome into Success or Failed under the
        // WTCity target.
        CityReaderWriter.readWTCity(mService, mConnectWatchClient, new CityReaderWriterWriteCallback() );
    }

    /**
     * Relays time adjustment events to BleManager, tagged with this watch's current WatchInfo so
     * the receiver knows which watch they concern.
     */
    private class TimeAdjustmentServerForAlwaysConnectListener implements TimeAdjustmentServerForAlwaysConnect.IOnUpdateTimeListener {

        @Override
        public void onUpdateTime(boolean result, TimeAdjustmentServerForAlwaysConnect.UpdateTimeResult updateTimeResult) {
            // Both the success flag and the detailed result are passed through unchanged.
            BleManager.getInstance().notifyOnCurrentTimeStateUpdated(mWatchInfo, result, updateTimeResult);
        }

        @Override
        public void onModifiedWatchStatus(boolean isChangedTimeZone, boolean isChangedDaylightSavingTimeSettings) {
            // The two change flags are merged into one. For example, a time zone change alone with
            // unchanged DST settings still reports true.
            BleManager.getInstance().notifyOnWatchTimeStateUpdated(mWatchInfo,isChangedTimeZone || isChangedDaylightSavingTimeSettings);
        }

        @Override
        public void onReadWatchConditionAfterUpdateTime() {

        }
    }

    /**
     * Used only by readWTCity. It reports a read completion as an UpdatedResponse with a null
     * Value, not as a WriteResponse, even though it implements the write callback type.
     */
    private class CityReaderWriterWriteCallback implements CityReaderWriter.IWriteCallback {

        @Override
        public void onWrite(boolean result) {
            notifyOnUpdatedResponse(result ? GattResult.Success : GattResult.Failed, GattTarget.WTCity, null );
        }
    }

    /**
     * Writes one world-time city. The city number and DST name are parsed and looked up before the
     * connection check, so malformed arguments throw even when the watch is disconnected.
     */
    private void WriteWTCity(HashMap value) {
        // The cast unboxes an Integer, so a missing or non-integer "CityNo" throws here.
        int CityNo = (int) value.get("CityNo" );
        String strDstSetting = (String) value.get("DstSetting" );
        // valueOf throws IllegalArgumentException for a name that is not a CityData.DstSetting
        // constant; otherwise the name is mapped to the library's DST setting.
        DSTCityInfo.DSTSetting dstSetting = CityData.convertDstSetting( CityData.DstSetting.valueOf(strDstSetting) );

        CityInfo cityInfo = null;
        // Linear search of the library's city list, where the first matching number wins. For
        // example, if CityNo 999 is absent, cityInfo stays null and the write is reported as
        // Failed.
        for( CityInfo ci : CasioLib.getInstance().getAirData().getDstInfo().getCityInfoList() ) {
            if( ci.getCityNo() == CityNo ) {
                cityInfo = ci;
                break;
            }
        }

        // A single Failed WriteResponse covers both a disconnected watch and an unknown city
        // number; the two cases are not distinguished.
        if( mConnectionState != BleManager.ConnectionState.Connected || cityInfo == null ) {

            notifyOnWriteResponse(GattResult.Failed, GattTarget.WTCity );
            return;
        }

        // The callback maps the boolean from CityReaderWriter to Success or Failed under the
        // WTCity target, the same target used by the early failure.
        CityReaderWriter.IWriteCallback writeCallback = new CityReaderWriter.IWriteCallback() {
            @Override
            public void onWrite(boolean result) {
                notifyOnWriteResponse( result ? GattResult.Success : GattResult.Failed, GattTarget.WTCity );
            }
        };

        CityReaderWriter.writeWTCity( mService, mConnectWatchClient, writeCallback, cityInfo, dstSetting );
    }

    /**
     * Writes up to five world-time cities in one request. Each entry is resolved from the library
     * city list or, failing that, built from its own time zone data.
     */
    private void WriteWT5City(HashMap<String,HashMap> value) {
        // Unlike WriteWTCity, the connection is checked before any entry is parsed, so a
        // disconnected watch never reaches the casts below.
        if( mConnectionState != BleManager.ConnectionState.Connected ) {

            notifyOnWriteResponse(GattResult.Failed, GattTarget.WTCity );
            return;
        }
        // An empty map is reported as Failed and nothing is sent to the watch.
        if( value.size() == 0 ) {
            notifyOnWriteResponse(GattResult.Failed, GattTarget.WTCity );
            return;
        }

        CityReaderWriter.IWriteCallback writeCallback = new CityReaderWriter.IWriteCallback() {
            @Override
            public void onWrite(boolean result) {
                notifyOnWriteResponse( result ? GattResult.Success : GattResult.Failed, GattTarget.WTCity );
            }
        };

        CityReaderWriter.WT5CityInfo cityInfo = new CityReaderWriter.WT5CityInfo();

        Set<String> keys = value.keySet();
        // The order of HashMap keys is unspecified. That is harmless here, because each key fills
        // only its own slot.
        for( String key : keys ) {
            HashMap map = value.get(key);
            // Each entry must have an Integer "CityNo" and a DstSetting name; otherwise the
            // unboxing cast or valueOf throws partway through the loop.
            int CityNo = (int) map.get("CityNo" );
            DSTCityInfo.DSTSetting dstSetting =
                    CityData.convertDstSetting( CityData.DstSetting.valueOf( (String) map.get("DstSetting") ) );

            CityInfo ci = null;
            // The same first-match search as in WriteWTCity. A number not in the list falls
            // through to building a city from the entry's own fields.
            for( CityInfo item : CasioLib.getInstance().getAirData().getDstInfo().getCityInfoList() ) {
                if( item.getCityNo() == CityNo ) {
                    ci = item;
                    break;
                }
            }

            // Cities not in the library list are created from "CityNameBin" (byte[]), "Latitude"
            // and "Longitude" (which must be Doubles, since an Integer fails the double cast) and
            // "TimeZoneOnMinute" (Integer).
            if( ci == null ) {
                String CityName = (String) map.get("CityName");
                byte[] CityNameBin = (byte[]) map.get("CityNameBin");

                double Latitude = (double) map.get("Latitude");
                double Longitude = (double) map.get("Longitude");

                Log.d(Log.Tag.OTHER, "ConnectingWatch WriteWT5City key=" + key + " lat=" + Latitude + " lng=" + Longitude );

                Log.d(Log.Tag.OTHER, "ConnectingWatch WriteWT5City dstSetting=" + dstSetting );
                int timeZoneOnMinute = (int) map.get("TimeZoneOnMinute");
                Log.d(Log.Tag.OTHER, "ConnectingWatch WriteWT5City timeZoneOnMinute=" + timeZoneOnMinute );

                // The values read back from the new CityInfo feed only the debug log; the object
                // itself is what goes into the slot.
                ci = CityInfo.createCityInfoFromTimezone(CityNameBin, Latitude, Longitude, timeZoneOnMinute );
                int cityNo = ci.getCityNo();
                String timeZoneId = ci.getTimeZoneId();
                int timeZone = ci.getTimeZone(null);
                int dstDiff = ci.getDstDiff(null);
                int dstRule = ci.getDstRule(null);
                String text = "cityInfo cityNo=" + cityNo + " timeZoneId=" + timeZoneId + " timeZone=" + timeZone;
                text += " dstDiff=" + dstDiff + " dstRule=" + dstRule;
                Log.d(Log.Tag.OTHER, "ConnectingWatch WriteWT5City " + text );
            }

            // Keys other than WTCity1 to WTCity5 are still parsed and looked up, but they fill no
            // slot and are not written.
            if( key.equals("WTCity1") ) {
                cityInfo.mCityInfo1 = ci;
                cityInfo.mDSTSetting1 = dstSetting;
            } else if( key.equals("WTCity2")) {
                cityInfo.mCityInfo2 = ci;
                cityInfo.mDSTSetting2 = dstSetting;
            } else if( key.equals("WTCity3")) {
                cityInfo.mCityInfo3 = ci;
                cityInfo.mDSTSetting3 = dstSetting;
            } else if( key.equals("WTCity4")) {
                cityInfo.mCityInfo4 = ci;
                cityInfo.mDSTSetting4 = dstSetting;
            } else if( key.equals("WTCity5")) {
                cityInfo.mCityInfo5 = ci;
                cityInfo.mDSTSetting5 = dstSetting;
            }
        }
        // All five slots are sent in one call, and one callback yields one WriteResponse for
        // WTCity.
        CityReaderWriter.writeWTCity( mService, mConnectWatchClient, writeCallback, cityInfo );
    }

    /**
     * Swaps the home and world cities on the watch. The outcome arrives as a WriteResponse for
     * SwapHTWTCity.
     */
    private void WriteSwapHTWTCity() {
        if( mConnectionState != BleManager.ConnectionState.Connected ) {
            notifyOnWriteResponse(GattResult.Failed, GattTarget.SwapHTWTCity );
            return;
        }
        CityReaderWriter.IWriteCallback writeCallback = new CityReaderWriter.IWriteCallback() {
            @Override
            public void onWrite(boolean result) {
                notifyOnWriteResponse( result ? GattResult.Success : GattResult.Failed, GattTarget.SwapHTWTCity );
            }
        };

        CityReaderWriter.writeReplaceHTWT( mService, mConnectWatchClient, writeCallback );
    }

    /**
     * A variant of the swap that names the world city number to use. It reports under the same
     * SwapHTWTCity target.
     */
    private void WriteSwapHTWTCity(HashMap value) {
        if( mConnectionState != BleManager.ConnectionState.Connected ) {
            notifyOnWriteResponse(GattResult.Failed, GattTarget.SwapHTWTCity );
            return;
        }
        CityReaderWriter.IWriteCallback writeCallback = new CityReaderWriter.IWriteCallback() {
            @Override
            public void onWrite(boolean result) {
                notifyOnWriteResponse( result ? GattResult.Success : GattResult.Failed, GattTarget.SwapHTWTCity );
            }
        };

        // Requires an Integer "CityNo"; a missing entry throws on unboxing after the callback has
        // been created.
        int CityNo = (Integer) value.get("CityNo");

        CityReaderWriter.writeReplaceHTWT( mService, mConnectWatchClient, writeCallback, CityNo );
    }

    /**
     * Changes only the DST setting of the home city. Here the connection is checked before the
     * name is parsed, so a bad name throws only while the watch is connected.
     */
    private void writeHTCityDstSetting( String strDstSetting ) {
        if( mConnectionState != BleManager.ConnectionState.Connected ) {
            notifyOnWriteResponse(GattResult.Failed, GattTarget.HTCityDstSetting );
            return;
        }

        CityReaderWriter.IWriteCallback writeCallback = new CityReaderWriter.IWriteCallback() {
            @Override
            public void onWrite(boolean result) {
                notifyOnWriteResponse( result ? GattResult.Success : GattResult.Failed, GattTarget.HTCityDstSetting );
            }
        };

        // Throws IllegalArgumentException for an unknown DstSetting name, which is the same rule
        // the WTCity writers follow.
        DSTCityInfo.DSTSetting dstSetting =
                CityData.convertDstSetting( CityData.DstSetting.valueOf(strDstSetting) );

        CityReaderWriter.writeHTDst( mService, mConnectWatchClient, writeCallback, dstSetting );
    }

    /**
     * Emits exactly one WriteResponse for LinkCheck, synchronously. Success means only that the
     * HIGH_ALERT write was issued, not that the watch acknowledged it.
     */
    private void writeLinkCheck() {
        GattResult gattResult = GattResult.Failed;

        // A missing immediate alert service is treated like a disconnected watch and reported as
        // Failed.
        RemoteImmediateAlertService immediateAlertService = mConnectWatchClient.getImmediateAlertService();
        if( mConnectionState == BleManager.ConnectionState.Connected && immediateAlertService != null ) {
            immediateAlertService.writeAlertLevel(BleConstants.AlertLevel.HIGH_ALERT);
            gattResult = GattResult.Success;
        }
        notifyOnWriteResponse(gattResult, GattTarget.LinkCheck );
    }

    /**
     * Routes a raw byte write to the matching feature setting. The target name is parsed before
     * the connection check, so an unknown name throws even when the watch is disconnected.
     */
    private void writeCharacteristic(HashMap map) {
        GattTarget target = GattTarget.valueOf((String) map.get("Target") );
        byte[] value = (byte[]) map.get("Value");

        // One Failed WriteResponse is sent for a disconnected watch. Past this check, each request
        // method still applies its own feature-service check.
        if( mConnectionState != BleManager.ConnectionState.Connected ) {
            notifyOnWriteResponse(GattResult.Failed, target );
            return;
        }

        switch (target) {
            // writeLinkCheck ignores the value and does its own checks, and it emits its own
            // WriteResponse.
            case LinkCheck:
                writeLinkCheck();
                break;
            case BLESetting:
                requestWriteBLESetting( value );
                break;
            case BasicSetting:
                requestWriteBasicSetting( value );
                break;
            case AlarmSetting:
                requestWriteAlarmSetting( value );
                break;
            case TimerSetting:
                requestWriteTimerSetting( value );
                break;
            case HandSetSetting:
                requestWriteHandSetSetting( value );
                break;
            case STWTargetTimeSetting:
                requestWriteSTWTargetTimeSetting( value );
                break;
            case STWTargetLastTimeSetting:
                requestWriteSTWTargetLastTimeSetting( value );
                break;
            case ProgramTMRSetting:
                requestWriteProgramTMRSetting( value );
                break;
            case STWConnectionParameterSetting:
                requestWriteSTWConnectionParameterSetting( value );
                break;
            // The four tide slots share one method, which maps each target to a unit number from 2
            // to 5.
            case TideDataQW3482TideSetting:
            case TideDataQW3482User1:
            case TideDataQW3482User2:
            case TideDataQW3482User3:
                requestWriteTideData( target,value );
                break;
            case SensorSetting:
                requestWriteSensorSetting( value );
                break;
            case ModeCustomizeSetting:
                requestWriteModeCustomSetting( value );
                break;
            case ModeCustomize2Setting:
                requestWriteModeCustom2Setting( value );
                break;
            case ModeCustomize3Setting:
                requestWriteModeCustom3Setting( value );
                break;
            case ReminderSetting:
                requestWriteReminderSetting( value );
                break;
            case ReminderName:
                requestWriteReminderName( value );
                break;
            case CountDownAlarmName:
                requestWriteCountDownAlarmName( value );
                break;
            case CountDownAlarmSetting:
                requestWriteCountDownAlarmSetting( value );
                break;
            case RunModeFaceSetting:
                requestWriteRunModeFaceSetting( value );
                break;
            case CustomAlertSetting:
                requestWriteCustomAlertSetting( value );
                break;
            case RunMeasurementSetting:
                requestWriteRunMeasurementSetting( value );
                break;
            case HeartRateMonitorSetting:
                requestWriteHeartRateMonitorSetting( value );
                break;
            case NotificationMethodSetting:
                requestWriteNotificationMethodSetting( value );
                break;
            case TargetValueSetting:
                requestWriteTargetValueSetting( value );
                break;
            case TimerName:
                requestWriteTimerName( value );
                break;
            case UserProfileSetting:
                requestWriteUserProfileSetting( value );
                break;
            case MarkingNaviPointSetting:
                requestWriteMarkingNaviPointSetting( value );
                break;
            case CityNameForHarbor:
                requestWriteCityNameForHarbor( value );
                break;
            // Plain TideData uses the overload that sends no unit.
            case TideData:
                requestWriteTideData( value );
                break;
            case ActivityFace:
                requestWriteActivityFace( value );
                break;
            case ActivityItem:
                requestWriteActivityItem( value );
                break;
            case TrainingAlert:
                requestWriteTrainingAlert( value );
                break;
            case FormAlert:
                requestWriteFormAlert( value );
                break;
            case PaceGuideSetting:
                requestWritePaceGuideSetting( value );
                break;
            case ActivityWidgetList:
                requestWriteActivityWidgetList( value );
                break;
            case ActivitySettings:
                requestWriteActivitySettings( value );
                break;
            case ActivityList:
                requestWriteActivityList( value );
                break;
            case PhysicalSettings:
                requestWritePhysicalSettings( value );
                break;
            case SmartAlarm:
                requestWriteSmartAlarm( value );
                break;
            case WatchFace:
                requestWriteWatchFace( value );
                break;
            case WidgetList:
                requestWriteWidgetList( value );
                break;
            case ExerciseSetting:
                requestWriteExerciseSetting( value );
                break;
            case FishSetting:
                requestWriteFishSetting( value );
                break;
            case SettingForSTW:
                requestWriteSettingForSTW( value );
                break;
            // These three targets, and every target without a case (for example WTCity,
            // WatchCondition or QxCode), answer Failed without contacting the watch.
            case STWControl:
            case CorrectSensor:
            case NotificationManager:
            //  error
            default:
                notifyOnWriteResponse(GattResult.Failed, target );
                break;
        }
    }

    /**
     * The watch's reply goes through onReadCityName, which strips the leading unit byte before
     * forwarding.
     */
    private void requestReadCityNameForHarbor() {
        GattTarget target = GattTarget.CityNameForHarbor;
        if( mWatchFeatureService == null ) {
            notifyOnUpdatedResponse( GattResult.Failed, target, null );
            return;
        }
        mWatchFeatureServiceListener.enableReadNotify(target);
        //  unit 16 is the harbor city
        mWatchFeatureService.readCasioCityName( (byte) 16 );
    }

    /**
     * The harbor city write prepends the unit byte 16. For example, a value {A, B} is sent as {16,
     * A, B}.
     */
    private void requestWriteCityNameForHarbor(byte[] value) {
        GattTarget target = GattTarget.CityNameForHarbor;
        if( mWatchFeatureService == null ) {
            notifyOnWriteResponse( GattResult.Failed, target );
            return;
        }
        byte[] value2 = new byte[ value.length + 1 ];
        value2[0] = 16;
        System.arraycopy( value, 0, value2, 1, value.length );
        // onWriteCityName forwards only the callback for unit 0x10 (16). The replies for units
        // 0x00 to 0x0B are dropped, so only this write can close the pending flag.
        mWatchFeatureServiceListener.enableWriteNotify(target);
        mWatchFeatureService.writeCasioCityName( value2 );
    }

    /**
     * Reads the tide data without a unit. onReadTideData routes a reply for unit 0 or 1 to
     * TideData, or falls back to whichever tide flag is pending.
     */
    private void requestReadTideData() {
        GattTarget target = GattTarget.TideData;
        if( mWatchFeatureService == null ) {
            notifyOnUpdatedResponse( GattResult.Failed, target, null );
            return;
        }
        mWatchFeatureServiceListener.enableReadNotify(target);
        mWatchFeatureService.readCasioTideData();
    }

    /**
     * Writes the tide data without a unit. The reply is routed by onWriteTideData in the same way
     * as for reads.
     */
    private void requestWriteTideData(byte[] value) {
        GattTarget target = GattTarget.TideData;
        if( mWatchFeatureService == null ) {
            notifyOnWriteResponse( GattResult.Failed, target );
            return;
        }
        mWatchFeatureServiceListener.enableWriteNotify(target);
        mWatchFeatureService.writeCasioTideData( value );
    }

    /**
     * Turns notification or indication handling for a target on or off. "Enabled" must be a
     * Boolean, and the target is parsed before the connection check.
     */
    private void writeEnabledCCCDescriptor(HashMap map) {
        GattTarget target = GattTarget.valueOf((String) map.get("Target") );
        boolean enabled = (boolean) map.get("Enabled" );

        if( mConnectionState != BleManager.ConnectionState.Connected ) {

            notifyOnWriteCCCResponse(GattResult.Failed, target );
            return;
        }

        // Only HandSetSetting and STWControl have descriptor handling here.
        switch (target) {
            case HandSetSetting:
                requestWriteHandSetSettingCCC( enabled );
                break;
            case STWControl:
                requestWriteSTWControllCCC( enabled );
                break;
            // Any other target answers a Failed WriteCCCResponse and touches nothing.
            default:
                notifyOnWriteCCCResponse(GattResult.Failed, target );
                break;
        }
    }

    /**
     * Starts a feature read. "Unit" is unboxed before the switch, so it must be present even for
     * targets that ignore it; otherwise the call throws before any event is sent.
     */
    private void readCharacteristic(HashMap map) {
        GattTarget target = GattTarget.valueOf((String) map.get("Target") );
        int unit = (int) map.get("Unit");
        if( mConnectionState != BleManager.ConnectionState.Connected ) {
            notifyOnUpdatedResponse(GattResult.Failed, target, null );
            return;
        }
        // The unit reaches only targets that exist in several instances: reminder setting and
        // name, countdown alarm name and setting, timer name, activity face, form alert, pace
        // guide and activity widget list. Each of these truncates it to a byte.
        switch (target) {
            case BLESetting:
                requestReadBLESetting();
                break;
            case BasicSetting:
                requestReadBasicSetting();
                break;
            case AlarmSetting:
                requestReadAlarmSetting();
                break;
            case TimerSetting:
                requestReadTimerSetting();
                break;
            case STWTargetTimeSetting:
                requestReadSTWTargetTimeSetting();
                break;
            case STWTargetLastTimeSetting:
                requestReadSTWTargetLastTimeSetting();
                break;
            case ProgramTMRSetting:
                requestReadProgramTMRSetting();
                break;
            case STWConnectionParameterSetting:
                requestReadSTWConnectionParameterSetting();
                break;
            case TideDataQW3482TideSetting:
            case TideDataQW3482User1:
            case TideDataQW3482User2:
            case TideDataQW3482User3:
                // The four tide slots read units 2 to 5 through the overload that takes a target.
                requestReadTideData( target );
                break;
            case SensorSetting:
                requestReadSensorSetting();
                break;
            case ModeCustomizeSetting:
                requestReadModeCustomSetting();
                break;
            case ModeCustomize2Setting:
                requestReadModeCustom2Setting();
                break;
            case ModeCustomize3Setting:
                requestReadModeCustom3Setting();
                break;
            case ReminderSetting:
                requestReadReminderSetting( unit );
                break;
            case ReminderName:
                requestReadReminderName( unit );
                break;
            case CountDownAlarmName:
                requestReadCountDownAlarmName( unit );
                break;
            case CountDownAlarmSetting:
                requestReadCountDownAlarmSetting( unit );
                break;
            case RunModeFaceSetting:
                requestReadRunModeFaceSetting();
                break;
            case CustomAlertSetting:
                requestReadCustomAlertSetting();
                break;
            case RunMeasurementSetting:
                requestReadRunMeasurementSetting();
                break;
            case HeartRateMonitorSetting:
                requestReadHeartRateMonitorSetting();
                break;
            case NotificationMethodSetting:
                requestReadNotificationMethodSetting();
                break;
            case TargetValueSetting:
                requestReadTargetValueSetting();
                break;
            case TimerName:
                requestReadTimerName( unit );
                break;
            case UserProfileSetting:
                requestReadUserProfileSetting();
                break;
            case MarkingNaviPointSetting:
                requestReadMarkingNaviPointSetting();
                break;
            case CityNameForHarbor:
                requestReadCityNameForHarbor();
                break;
            case TideData:
                requestReadTideData();
                break;
            case ActivityFace:
                requestReadActivityFace( unit );
                break;
            case TrainingAlert:
                requestReadTrainingAlert();
                break;
            case FormAlert:
                requestReadFormAlert( unit );
                break;
            case PaceGuideSetting:
                requestReadPaceGuideSetting( unit );
                break;
            case ActivityWidgetList:
                requestReadActivityWidgetList( unit );
                break;
            case ActivitySettings:
                requestReadActivitySettings();
                break;
            case ActivityList:
                requestReadActivityList();
                break;
            case PhysicalSettings:
                requestReadPhysicalSettings();
                break;
            case SmartAlarm:
                requestReadSmartAlarm();
                break;
            case WatchFace:
                requestReadWatchFace();
                break;
            case WidgetList:
                requestReadWidgetList();
                break;
            case ExerciseSetting:
                requestReadExerciseSetting();
                break;
            case FishSetting:
                requestReadFishSetting();
                break;
            case SettingForSTW:
                requestReadSettingForSTW();
                break;
            case STWControl:
                requestReadSTWControl();
                break;
            case WatchCondition:
                requestReadWatchCondition();
                break;
            case AirDataVersionInformation:
                requestReadAirDataVersionInformation();
                break;
            case OperationLog:
                requestReadOperationLog();
                break;
            case QxCode:
                requestReadQxCode();
                break;
            // City, link check and other targets that cannot be read here answer a Failed
            // UpdatedResponse with no Value.
            case CorrectSensor:
            case HTCityDstSetting:
            case LinkCheck:
            case NotificationManager:
            case SwapHTWTCity:
            case WTCity:
            default:
                notifyOnUpdatedResponse(GattResult.Failed, target, null );
                break;
        }
    }

    /**
     * Reads one item of an activity. SubClass must be a GattTarget name, since
     * requestReadActivityItem turns it into a sub-class code.
     */
    private void readCharacteristicForActivityItem(HashMap map) {
        GattTarget target = GattTarget.valueOf((String) map.get("Target") );
        int activityType = (int) map.get("ActivityType");
        GattTarget subClass = GattTarget.valueOf((String) map.get("SubClass") );
        int subClassUnit = (int) map.get("SubClassUnit");
        if( mConnectionState != BleManager.ConnectionState.Connected ) {
            notifyOnUpdatedResponse(GattResult.Failed, target, null );
            return;
        }
        // Only the ActivityItem target is accepted; any other answers Failed.
        switch (target) {
            case ActivityItem:
                requestReadActivityItem( activityType, subClass, subClassUnit );
                break;
            default:
                notifyOnUpdatedResponse(GattResult.Failed, target, null );
                break;
        }
    }

    /**
     * Switches how often the client reads TX power: true selects the normal check and false the
     * long-interval one. When the watch is not connected nothing happens and no event is sent.
     */
    private void setEnableCheckConnectionProcess( boolean enabled ) {
        if( mConnectionState != BleManager.ConnectionState.Connected ) {
            return;
        }
        if( enabled ) {
            mConnectWatchClient.readyReadTxPower();
        } else {
            mConnectWatchClient.readyReadTxPowerForLongInterval();
        }
    }
    /**
     * Prefers the first byte of the cached watch condition value and falls back to the persisted
     * latest battery log. For example, a cached {0x50, ...} yields 80 whatever the log holds.
     */
    private Integer batteryLevelOfCache() {
        int batteryLevel = mWatchInfo.getBatteryLogLatest();

        byte[] value = mConnectWatchClient.getRemoteValueCache().get(
                BleConstants.GattUuid.CASIO_WATCH_FEATURES_SERVICE,
                BleConstants.GattUuid.CASIO_WATCH_CONDITION);

        if( value != null ) {
            // Java bytes are signed, so a first byte above 0x7F comes out negative; for example,
            // 0xC8 becomes -56.
            batteryLevel = value[0];
        }
        return batteryLevel;
    }

    /**
     * Widens each persisted battery log byte to an Integer in order. Sign extension applies, so
     * 0x64 becomes 100 and 0xC8 becomes -56, and an empty history gives an empty list.
     */
    private ArrayList<Integer> batteryLogHistories(WatchInfo watchInfo ) {

        ArrayList<Integer> integers = new ArrayList<Integer>();

        byte[] values = watchInfo.getBatteryLogHistory();

        for( int i = 0; i < values.length; i++ ) {
            integers.add( new Integer( (int)values[i] ) );
        }

        return integers;
    }

    /**
     * \~english
     * get WT-City of connected watch
     * This is gattregistered connected watch, and included multi zone city itmes for WT-multi zone watch
     * Can use the information of cityinfo but only state for watch
     * \~japanese
     * get WT-City of connected watch
     * This is gattregistered connected watch, and included multi zone city itmes for WT-multi zone watch
     * Can use the information of cityinfo but only state for watch
     * \~
     */
    private HashMap wtCity() {

        // Tries the client's live city first and then the persisted WatchInfo. The method returns
        // null when neither has a world-time city.
        DSTCityInfo dstCityInfo = CityReaderWriter.getWTCity(mConnectWatchClient);
        if( dstCityInfo == null ) {
            dstCityInfo = CityReaderWriter.getWTCity(mWatchInfo);
        }

        if( dstCityInfo == null ) {
            return null;
        }

        DSTCityInfo.DSTSetting dstSetting = dstCityInfo.getDSTSetting();

        // The map from CityData gets a "DstSetting" entry holding the CityData constant name, the
        // same spelling that WriteWTCity parses back.
        HashMap cityItem = CityData.getInstance().createCityMap( dstCityInfo.getCityInfo() );
        cityItem.put("DstSetting", CityData.getInstance().convertDstSetting( dstSetting ).toString() );
        return cityItem;
    }

    /**
     * Gathers up to five world-time cities. Each slot falls back from the live client to the
     * persisted WatchInfo on its own, so slots from the two sources can be mixed.
     */
    private HashMap wt5CityInfo() {

        ConnectWatchClient connectWatchClient = mConnectWatchClient;

        DSTCityInfo dstCityInfo1 = CityReaderWriter.getWTCity(connectWatchClient,1);
        if( dstCityInfo1 == null ) {
            dstCityInfo1 = CityReaderWriter.getWTCity(mWatchInfo,1);
        }
        DSTCityInfo dstCityInfo2 = CityReaderWriter.getWTCity(connectWatchClient,2);
        if( dstCityInfo2 == null ) {
            dstCityInfo2 = CityReaderWriter.getWTCity(mWatchInfo,2);
        }

        DSTCityInfo dstCityInfo3 = null;
        DSTCityInfo dstCityInfo4 = null;
        DSTCityInfo dstCityInfo5 = null;
        // Device types that use two world-time cities read only slots 1 and 2. For them, the keys
        // WTCity3 to WTCity5 never appear.
        if( !mWatchInfo.getDeviceType().isUseWT2City() ) {
            dstCityInfo3 = CityReaderWriter.getWTCity(connectWatchClient,3);
            if( dstCityInfo3 == null ) {
                dstCityInfo3 = CityReaderWriter.getWTCity(mWatchInfo,3);
            }
            dstCityInfo4 = CityReaderWriter.getWTCity(connectWatchClient,4);
            if( dstCityInfo4 == null ) {
                dstCityInfo4 = CityReaderWriter.getWTCity(mWatchInfo,4);
            }
            dstCityInfo5 = CityReaderWriter.getWTCity(connectWatchClient,5);
            if( dstCityInfo5 == null ) {
                dstCityInfo5 = CityReaderWriter.getWTCity(mWatchInfo,5);
            }
        }
        // A key is added only for a slot that was found, so callers must treat absent keys as
        // empty slots. The map may be empty.
        HashMap wtCityInfo = new HashMap();
        if( dstCityInfo1 != null ) {
            DSTCityInfo.DSTSetting dstSetting = dstCityInfo1.getDSTSetting();
            HashMap item = CityData.getInstance().createCityMap( dstCityInfo1.getCityInfo() );
            item.put("DstSetting", CityData.getInstance().convertDstSetting( dstSetting ).toString() );
            Log.d(Log.Tag.OTHER, "dstCityInfo1 item=" + item );

            wtCityInfo.put("WTCity1",item);
        }

        if( dstCityInfo2 != null ) {
            DSTCityInfo.DSTSetting dstSetting = dstCityInfo2.getDSTSetting();
            HashMap item = CityData.getInstance().createCityMap( dstCityInfo2.getCityInfo() );
            item.put("DstSetting", CityData.getInstance().convertDstSetting( dstSetting ).toString() );
            Log.d(Log.Tag.OTHER, "dstCityInfo2 item=" + item );

            wtCityInfo.put("WTCity2",item);
        }

        if( dstCityInfo3 != null ) {
            DSTCityInfo.DSTSetting dstSetting = dstCityInfo3.getDSTSetting();
            HashMap item = CityData.getInstance().createCityMap( dstCityInfo3.getCityInfo() );
            item.put("DstSetting", CityData.getInstance().convertDstSetting( dstSetting ).toString() );
            Log.d(Log.Tag.OTHER, "dstCityInfo3 item=" + item );

            wtCityInfo.put("WTCity3",item);
        }

        if( dstCityInfo4 != null ) {
            DSTCityInfo.DSTSetting dstSetting = dstCityInfo4.getDSTSetting();
            HashMap item = CityData.getInstance().createCityMap( dstCityInfo4.getCityInfo() );
            item.put("DstSetting", CityData.getInstance().convertDstSetting( dstSetting ).toString() );
            Log.d(Log.Tag.OTHER, "dstCityInfo4 item=" + item );

            wtCityInfo.put("WTCity4",item);
        }

        if( dstCityInfo5 != null ) {
            DSTCityInfo.DSTSetting dstSetting = dstCityInfo5.getDSTSetting();
            HashMap item = CityData.getInstance().createCityMap( dstCityInfo5.getCityInfo() );
            item.put("DstSetting", CityData.getInstance().convertDstSetting( dstSetting ).toString() );
            Log.d(Log.Tag.OTHER, "dstCityInfo5 item=" + item );

            wtCityInfo.put("WTCity5",item);
        }

        return wtCityInfo;
    }

    /**
     * \~english
     * get HT-City of connected watch
     * This is gattregistered connected watch, and included only one item
     * Can use the information of cityinfo but only state for watch
     * \~japanese
     * get HT-City of connected watch
     * This is gattregistered connected watch, and included only one item
     * Can use the information of cityinfo but only state for watch
     * \~
     */
    private HashMap htCity() {

        // Home city lookup has three levels: the live client, then the persisted WatchInfo, then
        // the default home city for the device type.
        DSTCityInfo dstCityInfo = CityReaderWriter.getHTCity(mConnectWatchClient);
        if( dstCityInfo == null ) {
            dstCityInfo = CityReaderWriter.getHTCity(mWatchInfo);
        }

        if( dstCityInfo == null ) {
            // The default-city map carries no "DstSetting" key, unlike the two earlier sources.
            CityInfo cityInfo = DstWatchStateValuesCreator.getHTCityInfo(mService, mWatchInfo.getDeviceType());
            return CityData.getInstance().createCityMap(cityInfo);
        }

        DSTCityInfo.DSTSetting dstSetting = dstCityInfo.getDSTSetting();

        HashMap cityItem = CityData.getInstance().createCityMap( dstCityInfo.getCityInfo() );
        cityItem.put("DstSetting", CityData.getInstance().convertDstSetting( dstSetting ).toString() );
        return cityItem;
    }

    @Override
    public void onChangedRemoteRssi(int[] rssis) {

        // Null and empty arrays are ignored, so no event is sent for them.
        if( rssis == null ) {
            return;
        }
        if( rssis.length == 0 ) {
            return;
        }
        HashMap arguments = new HashMap();
        // Only the first reading is reported, even when the array holds several.
        arguments.put("Rssi", rssis[0] );
        invokeEvent("ChangedRssiLevel", arguments );
    }

    /**
     * The only place the connection fields change after construction. Connected attaches the
     * listeners, Disconnected detaches them, and any other state updates only the two fields and
     * leaves the attachments as they are.
     */
    public void onConnectionStateUpdate(BleManager.ConnectionState connectionState, BleManager.KindOfConnection kindOfConnection) {
        mConnectionState = connectionState;
        mKindOfConnection = kindOfConnection;

        if( connectionState == BleManager.ConnectionState.Connected ) {
            // The service must be non-null here, since addListener is called on it directly.
            // Attaching the listener is what lets pending read and write flags be answered.
            mWatchFeatureService = mConnectWatchClient.getCasioWatchFeaturesService();
            mWatchFeatureService.addListener(mWatchFeatureServiceListener);
            mTimeAdjustmentServerForAlwaysConnect = mConnectWatchClient.getTimeAdjustmentServerForAlwaysConnect();
            // The time adjustment server is optional. When it is absent, no time results reach
            // BleManager.
            if( mTimeAdjustmentServerForAlwaysConnect != null ) {
                mTimeAdjustmentServerForAlwaysConnect.addOnUpdateTimeListener(mTimeAdjustmentServerForAlwaysConnectListener);
            }
        } else if( connectionState == BleManager.ConnectionState.Disconnected ) {
            // Clearing the service makes later feature requests fail fast with Failed until the
            // next Connected update.
            if( mWatchFeatureService != null ) {
                mWatchFeatureService.removeListener(mWatchFeatureServiceListener);
                mWatchFeatureService = null;
            }
            if( mTimeAdjustmentServerForAlwaysConnect != null ) {
                mTimeAdjustmentServerForAlwaysConnect.removeOnUpdateTimeListener(mTimeAdjustmentServerForAlwaysConnectListener);
                mTimeAdjustmentServerForAlwaysConnect = null;
            }
        }

    }

    /**
     * Maps a service result code to the result sent over the channel: 0 gives Success, 130 gives
     * MovingHand, and any other code, for example 5, gives Failed. The inner listener uses it for
     * every forwarded callback.
     */
    GattResult convertGattResult(int resultCode) {
        if (resultCode == 0) {
            return GattResult.Success;
        } else if (resultCode == 130) {
            return GattResult.MovingHand;
        }
        return GattResult.Failed;
    }

    /**
     * The read pattern repeated below: fail at once without the service, open the read gate for
     * the target, then issue the read. The gate is opened first so that a reply arriving quickly
     * is not dropped; onReadSettingForBLE closes it.
     */
    private void requestReadBLESetting() {
        GattTarget target = GattTarget.BLESetting;
        if( mWatchFeatureService == null ) {
            notifyOnUpdatedResponse( GattResult.Failed, target, null );
            return;
        }
        mWatchFeatureServiceListener.enableReadNotify(target);
        mWatchFeatureService.readCasioSettingForBLE();
    }

    /**
     * The write pattern: fail at once without the service, open the write gate, then issue the
     * write. onWriteSettingForBLE closes the gate and emits the WriteResponse.
     */
    private void requestWriteBLESetting(byte[] value) {
        GattTarget target = GattTarget.BLESetting;
        if( mWatchFeatureService == null ) {
            notifyOnWriteResponse( GattResult.Failed, target );
            return;
        }
        mWatchFeatureServiceListener.enableWriteNotify(target);
        mWatchFeatureService.writeCasioSettingForBLE( value );
    }

    /**
     * Read of the basic setting, answered through onReadSettingForBasic.
     */
    private void requestReadBasicSetting() {
        GattTarget target = GattTarget.BasicSetting;
        if( mWatchFeatureService == null ) {
            notifyOnUpdatedResponse( GattResult.Failed, target, null );
            return;
        }
        mWatchFeatureServiceListener.enableReadNotify(target);
        mWatchFeatureService.readCasioSettingForBasic();
    }

    /**
     * Write of the basic setting, answered through onWriteSettingForBasic.
     */
    private void requestWriteBasicSetting(byte[] value) {
        GattTarget target = GattTarget.BasicSetting;
        if( mWatchFeatureService == null ) {
            notifyOnWriteResponse( GattResult.Failed, target );
            return;
        }
        mWatchFeatureServiceListener.enableWriteNotify(target);
        mWatchFeatureService.writeCasioSettingForBasic( value );
    }

    /**
     * Read of the alarm setting, answered through onReadSettingForALM.
     */
    private void requestReadAlarmSetting() {
        GattTarget target = GattTarget.AlarmSetting;
        if( mWatchFeatureService == null ) {
            notifyOnUpdatedResponse( GattResult.Failed, target, null );
            return;
        }
        mWatchFeatureServiceListener.enableReadNotify(target);
        mWatchFeatureService.readCasioSettingForALM();
    }

    /**
     * Write of the timer setting, answered through onWriteSettingForTMR.
     */
    private void requestWriteTimerSetting(byte[] value) {
        GattTarget target = GattTarget.TimerSetting;
        if( mWatchFeatureService == null ) {
            notifyOnWriteResponse( GattResult.Failed, target );
            return;
        }
        mWatchFeatureServiceListener.enableWriteNotify(target);
        mWatchFeatureService.writeCasioSettingForTMR( value );
    }

    /**
     * Write of the hand-set setting, answered through onWriteSettingForHandSet. Indications for
     * this target are switched separately by requestWriteHandSetSettingCCC.
     */
    private void requestWriteHandSetSetting(byte[] value) {
        GattTarget target = GattTarget.HandSetSetting;
        if( mWatchFeatureService == null ) {
            notifyOnWriteResponse( GattResult.Failed, target );
            return;
        }
        mWatchFeatureServiceListener.enableWriteNotify(target);
        mWatchFeatureService.writeCasioSettingForHandSet( value );
    }

    /**
     * Both flags are updated before the descriptor write is issued. isWriteCCC true lets
     * onWriteWfsSettingForHandSetCcc emit the WriteCCCResponse, and enable decides whether
     * onChangedWfsSettingForHandSet is forwarded as a Success UpdatedResponse.
     */
    private void requestWriteHandSetSettingCCC(boolean enable) {
        GattTarget target = GattTarget.HandSetSetting;
        if( mWatchFeatureService == null ) {
            notifyOnWriteCCCResponse( GattResult.Failed, target );
            return;
        }
        mWatchFeatureServiceListener.enableWriteCccNotify(target,true,enable);
        mWatchFeatureService.writeEnabledCasioSettingForHandSetIndication( enable );
    }

    /**
     * Read of the timer setting, answered through onReadSettingForTMR.
     */
    private void requestReadTimerSetting() {
        GattTarget target = GattTarget.TimerSetting;
        if( mWatchFeatureService == null ) {
            notifyOnUpdatedResponse( GattResult.Failed, target, null );
            return;
        }
        mWatchFeatureServiceListener.enableReadNotify(target);
        mWatchFeatureService.readCasioSettingForTMR();
    }

    /**
     * Read of the stopwatch target time, answered through onReadSettingForSTWTargetTime.
     */
    private void requestReadSTWTargetTimeSetting() {
        GattTarget target = GattTarget.STWTargetTimeSetting;
        if( mWatchFeatureService == null ) {
            notifyOnUpdatedResponse( GattResult.Failed, target, null );
            return;
        }
        mWatchFeatureServiceListener.enableReadNotify(target);
        mWatchFeatureService.readCasioSettingForSTWTargetTime();
    }

    /**
     * Write of the stopwatch target time, answered through onWriteSettingForSTWTargetTime.
     */
    private void requestWriteSTWTargetTimeSetting(byte[] value) {
        GattTarget target = GattTarget.STWTargetTimeSetting;
        if( mWatchFeatureService == null ) {
            notifyOnWriteResponse( GattResult.Failed, target );
            return;
        }
        mWatchFeatureServiceListener.enableWriteNotify(target);
        mWatchFeatureService.writeCasioSettingForSTWTargetTime( value );
    }

    /**
     * Read of the stopwatch target last time, answered through onReadSettingForSTWTargetLastTime.
     */
    private void requestReadSTWTargetLastTimeSetting() {
        GattTarget target = GattTarget.STWTargetLastTimeSetting;
        if( mWatchFeatureService == null ) {
            notifyOnUpdatedResponse( GattResult.Failed, target, null );
            return;
        }
        mWatchFeatureServiceListener.enableReadNotify(target);
        mWatchFeatureService.readCasioSettingForSTWTargetLastTime();
    }

    /**
     * Write of the stopwatch target last time, answered through
     * onWriteSettingForSTWTargetLastTime.
     */
    private void requestWriteSTWTargetLastTimeSetting(byte[] value) {
        GattTarget target = GattTarget.STWTargetLastTimeSetting;
        if( mWatchFeatureService == null ) {
            notifyOnWriteResponse( GattResult.Failed, target );
            return;
        }
        mWatchFeatureServiceListener.enableWriteNotify(target);
        mWatchFeatureService.writeCasioSettingForSTWTargetLastTime( value );
    }

    /**
     * Write of the alarm setting, answered through onWriteSettingForALM.
     */
    private void requestWriteAlarmSetting(byte[] value) {
        GattTarget target = GattTarget.AlarmSetting;
        if( mWatchFeatureService == null ) {
            notifyOnWriteResponse( GattResult.Failed, target );
            return;
        }
        mWatchFeatureServiceListener.enableWriteNotify(target);
        mWatchFeatureService.writeCasioSettingForALM( value );
    }

    /**
     * Read of the program timer setting, answered through onReadSettingForProgramTMR.
     */
    private void requestReadProgramTMRSetting() {
        GattTarget target = GattTarget.ProgramTMRSetting;
        if( mWatchFeatureService == null ) {
            notifyOnUpdatedResponse( GattResult.Failed, target, null );
            return;
        }
        mWatchFeatureServiceListener.enableReadNotify(target);
        mWatchFeatureService.readCasioSettingForProgramTMR();
    }

    /**
     * A one-off read of the stopwatch control value, answered through onReadSTWControl. Change
     * forwarding is handled apart from this, by requestWriteSTWControllCCC.
     */
    private void requestReadSTWControl() {
        GattTarget target = GattTarget.STWControl;
        if( mWatchFeatureService == null ) {
            notifyOnUpdatedResponse( GattResult.Failed, target, null );
            return;
        }
        mWatchFeatureServiceListener.enableReadNotify(target);
        mWatchFeatureService.readCasioSTWControl();
    }

    /**
     * Write of the program timer setting, answered through onWriteSettingForProgramTMR.
     */
    private void requestWriteProgramTMRSetting(byte[] value) {
        GattTarget target = GattTarget.ProgramTMRSetting;
        if( mWatchFeatureService == null ) {
            notifyOnWriteResponse( GattResult.Failed, target );
            return;
        }
        mWatchFeatureServiceListener.enableWriteNotify(target);
        mWatchFeatureService.writeCasioSettingForProgramTMR( value );
    }

    /**
     * Read of the stopwatch connection parameters, answered through
     * onReadSettingForSTWConnectionParameter.
     */
    private void requestReadSTWConnectionParameterSetting() {
        GattTarget target = GattTarget.STWConnectionParameterSetting;
        if( mWatchFeatureService == null ) {
            notifyOnUpdatedResponse( GattResult.Failed, target, null );
            return;
        }
        mWatchFeatureServiceListener.enableReadNotify(target);
        mWatchFeatureService.readCasioSettingForSTWConnectionParameter();
    }

    /**
     * Write of the stopwatch connection parameters, answered through
     * onWriteSettingForSTWConnectionParameter.
     */
    private void requestWriteSTWConnectionParameterSetting(byte[] value) {
        GattTarget target = GattTarget.STWConnectionParameterSetting;
        if( mWatchFeatureService == null ) {
            notifyOnWriteResponse( GattResult.Failed, target );
            return;
        }
        mWatchFeatureServiceListener.enableWriteNotify(target);
        mWatchFeatureService.writeCasioSettingForSTWConnectionParameter( value );
    }

    /**
     * Switches only the local forwarding of onChangedSTWControl events. isWriteCCC is false and
     * nothing is written to the watch, so Success is reported at once.
     */
    private void requestWriteSTWControllCCC(boolean enable) {
        GattTarget target = GattTarget.STWControl;
        if( mWatchFeatureService == null ) {
            notifyOnWriteCCCResponse(GattResult.Failed, target );
            return;
        }
        mWatchFeatureServiceListener.enableWriteCccNotify(target,false,enable);

        notifyOnWriteCCCResponse(GattResult.Success, target );
    }

    /**
     * Read of the exercise setting, answered through onReadSettingForExercise.
     */
    private void requestReadExerciseSetting() {
        GattTarget target = GattTarget.ExerciseSetting;
        if( mWatchFeatureService == null ) {
            notifyOnUpdatedResponse( GattResult.Failed, target, null );
            return;
        }
        mWatchFeatureServiceListener.enableReadNotify(target);
        mWatchFeatureService.readCasioSettingForExercise();
    }

    /**
     * Write of the exercise setting, answered through onWriteSettingForExercise.
     */
    private void requestWriteExerciseSetting(byte[] value) {
        GattTarget target = GattTarget.ExerciseSetting;
        if( mWatchFeatureService == null ) {
            notifyOnWriteResponse( GattResult.Failed, target );
            return;
        }
        mWatchFeatureServiceListener.enableWriteNotify(target);
        mWatchFeatureService.writeCasioSettingForExercise( value );
    }

    /**
     * Read of the version information, answered through onReadVersionInformation under
     * AirDataVersionInformation.
     */
    private void requestReadAirDataVersionInformation() {
        GattTarget target = GattTarget.AirDataVersionInformation;
        if( mWatchFeatureService == null ) {
            notifyOnUpdatedResponse( GattResult.Failed, target, null );
            return;
        }
        mWatchFeatureServiceListener.enableReadNotify(target);
        mWatchFeatureService.readCasioVersionInformation();
    }

    /**
     * Maps each tide slot to its unit, for example TideDataQW3482User2 to 4. TideData and any
     * other target return without sending an event; callers here pass only the four tide-slot
     * targets.
     */
    private void requestReadTideData( GattTarget gattTarget ) {
        byte unit = 0;
        switch( gattTarget ) {
            case TideData:
                return;
            case TideDataQW3482TideSetting:
                unit = 2;
                break;
            case TideDataQW3482User1:
                unit = 3;
                break;
            case TideDataQW3482User2:
                unit = 4;
                break;
            case TideDataQW3482User3:
                unit = 5;
                break;
            default:
                return;
        }
        if( mWatchFeatureService == null ) {
            notifyOnUpdatedResponse( GattResult.Failed, gattTarget, null );
            return;
        }
        mWatchFeatureServiceListener.enableReadNotify(gattTarget);
        mWatchFeatureService.readCasioTideData( unit );
    }
    /**
     * Uses the same target-to-unit mapping as the read. The reply comes back through
     * onWriteTideData, which maps the unit back to the target.
     */
    private void requestWriteTideData( GattTarget gattTarget,byte[] value ) {
        byte unit = 0;
        switch( gattTarget ) {
            case TideData:
                return;
            case TideDataQW3482TideSetting:
                unit = 2;
                break;
            case TideDataQW3482User1:
                unit = 3;
                break;
            case TideDataQW3482User2:
                unit = 4;
                break;
            case TideDataQW3482User3:
                unit = 5;
                break;
            default:
                return;
        }
        if (mWatchFeatureService == null) {
            notifyOnWriteResponse(GattResult.Failed, gattTarget);
            return;
        }
        mWatchFeatureServiceListener.enableWriteNotify(gattTarget);
        mWatchFeatureService.writeCasioTideData( unit, value );
    }

    /**
     * Read of the sensor setting, answered through onReadSettingForSensor.
     */
    private void requestReadSensorSetting() {
        GattTarget target = GattTarget.SensorSetting;
        if( mWatchFeatureService == null ) {
            notifyOnUpdatedResponse( GattResult.Failed, target, null );
            return;
        }
        mWatchFeatureServiceListener.enableReadNotify(target);
        mWatchFeatureService.readCasioSettingForSensor();
    }

    /**
     * Write of the sensor setting, answered through onWriteSettingForSensor.
     */
    private void requestWriteSensorSetting(byte[] value) {
        GattTarget target = GattTarget.SensorSetting;
        if( mWatchFeatureService == null ) {
            notifyOnWriteResponse( GattResult.Failed, target );
            return;
        }
        mWatchFeatureServiceListener.enableWriteNotify(target);
        mWatchFeatureService.writeCasioSettingForSensor( value );
    }

    /**
     * Write of the first mode customization block, answered through
     * onWriteSettingForModeCustomize.
     */
    private void requestWriteModeCustomSetting(byte[] value) {
        GattTarget target = GattTarget.ModeCustomizeSetting;
        if( mWatchFeatureService == null ) {
            notifyOnWriteResponse( GattResult.Failed, target );
            return;
        }
        mWatchFeatureServiceListener.enableWriteNotify(target);
        mWatchFeatureService.writeCasioSettingForModeCustomize( value );
    }

    /**
     * Write of the second mode customization block, answered through
     * onWriteSettingForModeCustomize2.
     */
    private void requestWriteModeCustom2Setting(byte[] value) {
        GattTarget target = GattTarget.ModeCustomize2Setting;
        if( mWatchFeatureService == null ) {
            notifyOnWriteResponse( GattResult.Failed, target );
            return;
        }
        mWatchFeatureServiceListener.enableWriteNotify(target);
        mWatchFeatureService.writeCasioSettingForModeCustomize2( value );
    }

    /**
     * Write of the third mode customization block, answered through
     * onWriteSettingForModeCustomize3.
     */
    private void requestWriteModeCustom3Setting(byte[] value) {
        GattTarget target = GattTarget.ModeCustomize3Setting;
        if( mWatchFeatureService == null ) {
            notifyOnWriteResponse( GattResult.Failed, target );
            return;
        }
        mWatchFeatureServiceListener.enableWriteNotify(target);
        mWatchFeatureService.writeCasioSettingForModeCustomize3( value );
    }

    /**
     * Read of the first mode customization block, answered through onReadSettingForModeCustomize.
     */
    private void requestReadModeCustomSetting() {
        GattTarget target = GattTarget.ModeCustomizeSetting;
        if( mWatchFeatureService == null ) {
            notifyOnUpdatedResponse( GattResult.Failed, target, null );
            return;
        }
        mWatchFeatureServiceListener.enableReadNotify(target);
        mWatchFeatureService.readCasioSettingForModeCustomize();
    }

    private void requestReadModeCustom2Setting() {
        GattTarget target = GattTarget.ModeCustomize2Setting;
        if( mWatchFeatureService == null ) {
            notifyOnUpdatedResponse( GattResult.Failed, target, null );
            return;
        }
        mWatchFeatureServiceListener.enableReadNotify(target);
        mWatchFeatureService.readCasioSettingForModeCustomize2();
    }

    private void requestReadModeCustom3Setting() {
        GattTarget target = GattTarget.ModeCustomize3Setting;
        if( mWatchFeatureService == null ) {
            notifyOnUpdatedResponse( GattResult.Failed, target, null );
            return;
        }
        mWatchFeatureServiceListener.enableReadNotify(target);
        mWatchFeatureService.readCasioSettingForModeCustomize3();
    }

    /**
     * The unit is truncated to a byte, so only its low 8 bits reach the watch; for example, 300
     * becomes 44. The reply does not carry the unit, so one pending flag covers all reminder
     * units.
     */
    private void requestReadReminderSetting( int unit ) {
        GattTarget target = GattTarget.ReminderSetting;
        if( mWatchFeatureService == null ) {
            notifyOnUpdatedResponse( GattResult.Failed, target, null );
            return;
        }
        mWatchFeatureServiceListener.enableReadNotify(target);
        mWatchFeatureService.readCasioSettingForReminder( (byte) unit );
    }

    /**
     * The written bytes must already include whatever unit the watch expects; this method does not
     * add one.
     */
    private void requestWriteReminderSetting(byte[] value) {
        GattTarget target = GattTarget.ReminderSetting;
        if( mWatchFeatureService == null ) {
            notifyOnWriteResponse( GattResult.Failed, target );
            return;
        }
        mWatchFeatureServiceListener.enableWriteNotify(target);
        mWatchFeatureService.writeCasioSettingForReminder( value );
    }

    /**
     * Read of a reminder name for one unit, answered through onReadReminderName.
     */
    private void requestReadReminderName( int unit ) {
        GattTarget target = GattTarget.ReminderName;
        if( mWatchFeatureService == null ) {
            notifyOnUpdatedResponse( GattResult.Failed, target, null );
            return;
        }
        mWatchFeatureServiceListener.enableReadNotify(target);
        mWatchFeatureService.readCasioReminderName( (byte) unit );
    }

    private void requestWriteReminderName(byte[] value) {
        GattTarget target = GattTarget.ReminderName;
        if( mWatchFeatureService == null ) {
            notifyOnWriteResponse( GattResult.Failed, target );
            return;
        }
        mWatchFeatureServiceListener.enableWriteNotify(target);
        mWatchFeatureService.writeCasioReminderName( value );
    }

    private void requestReadRunModeFaceSetting() {
        GattTarget target = GattTarget.RunModeFaceSetting;
        if( mWatchFeatureService == null ) {
            notifyOnUpdatedResponse( GattResult.Failed, target, null );
            return;
        }
        mWatchFeatureServiceListener.enableReadNotify(target);
        mWatchFeatureService.readCasioSettingForRunModeFace();
    }

    private void requestWriteRunModeFaceSetting(byte[] value) {
        GattTarget target = GattTarget.RunModeFaceSetting;
        if( mWatchFeatureService == null ) {
            notifyOnWriteResponse( GattResult.Failed, target );
            return;
        }
        mWatchFeatureServiceListener.enableWriteNotify(target);
        mWatchFeatureService.writeCasioSettingForRunModeFace( value );
    }

    /**
     * Read of a countdown alarm name for one unit, answered through onReadCountDownAlarmName.
     */
    private void requestReadCountDownAlarmName( int unit ) {
        GattTarget target = GattTarget.CountDownAlarmName;
        if( mWatchFeatureService == null ) {
            notifyOnUpdatedResponse( GattResult.Failed, target, null );
            return;
        }
        mWatchFeatureServiceListener.enableReadNotify(target);
        mWatchFeatureService.readCasioCountDownAlarmName( (byte) unit );
    }

    private void requestWriteCountDownAlarmName(byte[] value) {
        GattTarget target = GattTarget.CountDownAlarmName;
        if( mWatchFeatureService == null ) {
            notifyOnWriteResponse( GattResult.Failed, target );
            return;
        }
        mWatchFeatureServiceListener.enableWriteNotify(target);
        mWatchFeatureService.writeCasioCountDownAlarmName( value );
    }

    /**
     * Read of a countdown alarm setting for one unit, answered through
     * onReadSettingForCountDownAlarm.
     */
    private void requestReadCountDownAlarmSetting( int unit ) {
        GattTarget target = GattTarget.CountDownAlarmSetting;
        if( mWatchFeatureService == null ) {
            notifyOnUpdatedResponse( GattResult.Failed, target, null );
            return;
        }
        mWatchFeatureServiceListener.enableReadNotify(target);
        mWatchFeatureService.readCasioSettingForCountDownAlarm( (byte) unit );
    }

    private void requestWriteCountDownAlarmSetting(byte[] value) {
        GattTarget target = GattTarget.CountDownAlarmSetting;
        if( mWatchFeatureService == null ) {
            notifyOnWriteResponse( GattResult.Failed, target );
            return;
        }
        mWatchFeatureServiceListener.enableWriteNotify(target);
        mWatchFeatureService.writeCasioSettingForCountDownAlarm( value );
    }

    /**
     * Read of the custom alert setting, answered through onReadSettingForCustomAlert.
     */
    private void requestReadCustomAlertSetting() {
        GattTarget target = GattTarget.CustomAlertSetting;
        if( mWatchFeatureService == null ) {
            notifyOnUpdatedResponse( GattResult.Failed, target, null );
            return;
        }
        mWatchFeatureServiceListener.enableReadNotify(target);
        mWatchFeatureService.readCasioSettingForCustomAlert();
    }

    private void requestWriteCustomAlertSetting(byte[] value) {
        GattTarget target = GattTarget.CustomAlertSetting;
        if( mWatchFeatureService == null ) {
            notifyOnWriteResponse( GattResult.Failed, target );
            return;
        }
        mWatchFeatureServiceListener.enableWriteNotify(target);
        mWatchFeatureService.writeCasioSettingForCustomAlert( value );
    }

    /**
     * Read of the run measurement setting, answered through onReadSettingForRunMeasurement.
     */
    private void requestReadRunMeasurementSetting() {
        GattTarget target = GattTarget.RunMeasurementSetting;
        if( mWatchFeatureService == null ) {
            notifyOnUpdatedResponse( GattResult.Failed, target, null );
            return;
        }
        mWatchFeatureServiceListener.enableReadNotify(target);
        mWatchFeatureService.readCasioSettingForRunMeasurement();
    }

    private void requestWriteRunMeasurementSetting(byte[] value) {
        GattTarget target = GattTarget.RunMeasurementSetting;
        if( mWatchFeatureService == null ) {
            notifyOnWriteResponse( GattResult.Failed, target );
            return;
        }
        mWatchFeatureServiceListener.enableWriteNotify(target);
        mWatchFeatureService.writeCasioSettingForRunMeasurement( value );
    }

    /**
     * Read of the heart rate monitor setting, answered through onReadSettingForHeartRateMonitor.
     */
    private void requestReadHeartRateMonitorSetting() {
        GattTarget target = GattTarget.HeartRateMonitorSetting;
        if( mWatchFeatureService == null ) {
            notifyOnUpdatedResponse( GattResult.Failed, target, null );
            return;
        }
        mWatchFeatureServiceListener.enableReadNotify(target);
        mWatchFeatureService.readCasioSettingForHeartRateMonitor();
    }

    private void requestWriteHeartRateMonitorSetting(byte[] value) {
        GattTarget target = GattTarget.HeartRateMonitorSetting;
        if( mWatchFeatureService == null ) {
            notifyOnWriteResponse( GattResult.Failed, target );
            return;
        }
        mWatchFeatureServiceListener.enableWriteNotify(target);
        mWatchFeatureService.writeCasioSettingForHeartRateMonitor( value );
    }

    /**
     * Read of the notification method setting, answered through
     * onReadSettingForNotificationMethod.
     */
    private void requestReadNotificationMethodSetting() {
        GattTarget target = GattTarget.NotificationMethodSetting;
        if( mWatchFeatureService == null ) {
            notifyOnUpdatedResponse( GattResult.Failed, target, null );
            return;
        }
        mWatchFeatureServiceListener.enableReadNotify(target);
        mWatchFeatureService.readCasioSettingForNotificationMethod();
    }

    private void requestWriteNotificationMethodSetting(byte[] value) {
        GattTarget target = GattTarget.NotificationMethodSetting;
        if( mWatchFeatureService == null ) {
            notifyOnWriteResponse( GattResult.Failed, target );
            return;
        }
        mWatchFeatureServiceListener.enableWriteNotify(target);
        mWatchFeatureService.writeCasioSettingForNotificationMethod( value );
    }

    /**
     * Read of the target value setting, answered through onReadSettingForTargetValue.
     */
    private void requestReadTargetValueSetting() {
        GattTarget target = GattTarget.TargetValueSetting;
        if( mWatchFeatureService == null ) {
            notifyOnUpdatedResponse( GattResult.Failed, target, null );
            return;
        }
        mWatchFeatureServiceListener.enableReadNotify(target);
        mWatchFeatureService.readCasioSettingForTargetValue();
    }

    private void requestWriteTargetValueSetting(byte[] value) {
        GattTarget target = GattTarget.TargetValueSetting;
        if( mWatchFeatureService == null ) {
            notifyOnWriteResponse( GattResult.Failed, target );
            return;
        }
        mWatchFeatureServiceListener.enableWriteNotify(target);
        mWatchFeatureService.writeCasioSettingForTargetValue( value );
    }

    /**
     * Timer names are served from the client's value cache when possible. Only a cache miss for
     * the byte-truncated unit opens the gate and reads from the watch.
     */
    private void requestReadTimerName( int unit ) {
        GattTarget target = GattTarget.TimerName;
        if( mWatchFeatureService == null ) {
            notifyOnUpdatedResponse( GattResult.Failed, target, null );
            return;
        }
        RemoteValueCache remoteValueCache = mConnectWatchClient.getRemoteValueCache();
        byte[] cache = remoteValueCache.getTimerNameValue( (byte)unit );
        if( cache == null ) {
            mWatchFeatureServiceListener.enableReadNotify(target);
            mWatchFeatureService.readCasioTimerName((byte) unit);
        } else {
            // On a cache hit the Success event is sent synchronously, before receiveMethod
            // replies, and no pending flag is set.
            notifyOnUpdatedResponse( GattResult.Success, target, cache );
        }
    }

    private void requestWriteTimerName(byte[] value) {
        GattTarget target = GattTarget.TimerName;
        if( mWatchFeatureService == null ) {
            notifyOnWriteResponse( GattResult.Failed, target );
            return;
        }
        mWatchFeatureServiceListener.enableWriteNotify(target);
        mWatchFeatureService.writeCasioTimerName( value );
    }

    /**
     * Read of the marking navigation point setting, answered through
     * onReadSettingForMarkingNaviPoint.
     */
    private void requestReadMarkingNaviPointSetting() {
        GattTarget target = GattTarget.MarkingNaviPointSetting;
        if( mWatchFeatureService == null ) {
            notifyOnUpdatedResponse( GattResult.Failed, target, null );
            return;
        }
        mWatchFeatureServiceListener.enableReadNotify(target);
        mWatchFeatureService.readCasioSettingForMarkingNaviPoint();
    }

    private void requestWriteMarkingNaviPointSetting(byte[] value) {
        GattTarget target = GattTarget.MarkingNaviPointSetting;
        if( mWatchFeatureService == null ) {
            notifyOnWriteResponse( GattResult.Failed, target );
            return;
        }
        mWatchFeatureServiceListener.enableWriteNotify(target);
        mWatchFeatureService.writeCasioSettingForMarkingNaviPoint( value );
    }

    /**
     * Read of an activity widget list for one unit, answered through onReadActivityWidgetList.
     */
    private void requestReadActivityWidgetList( int unit ) {
        GattTarget target = GattTarget.ActivityWidgetList;
        if( mWatchFeatureService == null ) {
            notifyOnUpdatedResponse( GattResult.Failed, target, null );
            return;
        }
        mWatchFeatureServiceListener.enableReadNotify(target);
        mWatchFeatureService.readCasioActivityWidgetList( (byte) unit );
    }

    private void requestWriteActivityWidgetList(byte[] value) {
        GattTarget target = GattTarget.ActivityWidgetList;
        if( mWatchFeatureService == null ) {
            notifyOnWriteResponse( GattResult.Failed, target );
            return;
        }
        mWatchFeatureServiceListener.enableWriteNotify(target);
        mWatchFeatureService.writeCasioActivityWidgetList( value );
    }

    /**
     * Read of the watch condition, answered through onReadWatchCondition. batteryLevelOfCache
     * reads the same characteristic from the cache.
     */
    private void requestReadWatchCondition() {
        GattTarget target = GattTarget.WatchCondition;
        if( mWatchFeatureService == null ) {
            notifyOnUpdatedResponse( GattResult.Failed, target, null );
            return;
        }
        mWatchFeatureServiceListener.enableReadNotify(target);
        mWatchFeatureService.readCasioWatchCondition();
    }

    private void requestReadUserProfileSetting() {
        GattTarget target = GattTarget.UserProfileSetting;
        if( mWatchFeatureService == null ) {
            notifyOnUpdatedResponse( GattResult.Failed, target, null );
            return;
        }
        mWatchFeatureServiceListener.enableReadNotify(target);
        mWatchFeatureService.readCasioSettingForUserProfile();
    }

    private void requestWriteUserProfileSetting(byte[] value) {
        GattTarget target = GattTarget.UserProfileSetting;
        if( mWatchFeatureService == null ) {
            notifyOnWriteResponse( GattResult.Failed, target );
            return;
        }
        mWatchFeatureServiceListener.enableWriteNotify(target);
        mWatchFeatureService.writeCasioSettingForUserProfile( value );
    }

    /**
     * Read of the activity settings, answered through onReadActivitySettings.
     */
    private void requestReadActivitySettings() {
        GattTarget target = GattTarget.ActivitySettings;
        if( mWatchFeatureService == null ) {
            notifyOnUpdatedResponse( GattResult.Failed, target, null );
            return;
        }
        mWatchFeatureServiceListener.enableReadNotify(target);
        mWatchFeatureService.readCasioActivitySettings();
    }

    private void requestWriteActivitySettings(byte[] value) {
        GattTarget target = GattTarget.ActivitySettings;
        if( mWatchFeatureService == null ) {
            notifyOnWriteResponse( GattResult.Failed, target );
            return;
        }
        mWatchFeatureServiceListener.enableWriteNotify(target);
        mWatchFeatureService.writeCasioActivitySettings( value );
    }

    private void requestReadActivityList() {
        GattTarget target = GattTarget.ActivityList;
        if( mWatchFeatureService == null ) {
            notifyOnUpdatedResponse( GattResult.Failed, target, null );
            return;
        }
        mWatchFeatureServiceListener.enableReadNotify(target);
        mWatchFeatureService.readCasioActivityList();
    }

    private void requestWriteActivityList(byte[] value) {
        GattTarget target = GattTarget.ActivityList;
        if( mWatchFeatureService == null ) {
            notifyOnWriteResponse( GattResult.Failed, target );
            return;
        }
        mWatchFeatureServiceListener.enableWriteNotify(target);
        mWatchFeatureService.writeCasioActivityList( value );
    }

    /**
     * Reads one activity item by activity type, sub-class code and unit, each truncated to a byte.
     * onReadActivityItem forwards every reply, so the gate opened here does not control whether
     * the result is delivered.
     */
    private void requestReadActivityItem(int activityType, GattTarget gattTarget, int unit ) {
        GattTarget target = GattTarget.ActivityItem;
        if( mWatchFeatureService == null ) {
            notifyOnUpdatedResponse( GattResult.Failed, target, null );
            return;
        }
        //  sub class code is chosen by the ordinal of the requested sub class target
        int subClass = 0;
        // Ordinals follow GattTarget's declaration order: 22 is SensorSetting (47), 33
        // RunMeasurementSetting (64), 34 HeartRateMonitorSetting (65), 39 MarkingNaviPointSetting
        // (70), 44 TrainingAlert (85), 45 FormAlert (86) and 46 PaceGuideSetting (-128). Inserting
        // or reordering constants before PaceGuideSetting changes this mapping.
        switch( gattTarget.ordinal() ) {
            case 22:
                subClass = 47;
                break;
            case 33:
                subClass = 64;
                break;
            case 34:
                subClass = 65;
                break;
            case 39:
                subClass = 70;
                break;
            case 44:
                mWatchFeatureServiceListener.enableReadNotify(target);
                mWatchFeatureService.readCasioActivityItem(
                        (byte)activityType, (byte) 85, (byte)unit );
                return;
            case 45:
                mWatchFeatureServiceListener.enableReadNotify(target);
                mWatchFeatureService.readCasioActivityItem(
                        (byte)activityType, (byte) 86, (byte)unit );
                return;
            case 46:
                mWatchFeatureServiceListener.enableReadNotify(target);
                mWatchFeatureService.readCasioActivityItem(
                        (byte)activityType, (byte) -128, (byte)unit );
                return;
            // Any other sub-class target answers Failed for ActivityItem and sends nothing to the
            // watch.
            default:
                notifyOnUpdatedResponse( GattResult.Failed, target, null );
                return;
        }
        mWatchFeatureServiceListener.enableReadNotify(target);
        mWatchFeatureService.readCasioActivityItem(
                (byte)activityType, (byte)subClass, (byte)unit );
    }

    /**
     * Write of an activity item, answered through onWriteActivityItem, which does check the write
     * gate.
     */
    private void requestWriteActivityItem(byte[] value) {
        GattTarget target = GattTarget.ActivityItem;
        if( mWatchFeatureService == null ) {
            notifyOnWriteResponse( GattResult.Failed, target );
            return;
        }
        mWatchFeatureServiceListener.enableWriteNotify(target);
        mWatchFeatureService.writeCasioActivityItem( value );
    }

    private void requestReadTrainingAlert() {
        GattTarget target = GattTarget.TrainingAlert;
        if( mWatchFeatureService == null ) {
            notifyOnUpdatedResponse( GattResult.Failed, target, null );
            return;
        }
        mWatchFeatureServiceListener.enableReadNotify(target);
        mWatchFeatureService.readCasioTrainingAlert();
    }

    private void requestWriteTrainingAlert(byte[] value) {
        GattTarget target = GattTarget.TrainingAlert;
        if( mWatchFeatureService == null ) {
            notifyOnWriteResponse( GattResult.Failed, target );
            return;
        }
        mWatchFeatureServiceListener.enableWriteNotify(target);
        mWatchFeatureService.writeCasioTrainingAlert( value );
    }

    /**
     * Read of a form alert for one unit, answered through onReadFormAlert.
     */
    private void requestReadFormAlert( int unit ) {
        GattTarget target = GattTarget.FormAlert;
        if( mWatchFeatureService == null ) {
            notifyOnUpdatedResponse( GattResult.Failed, target, null );
            return;
        }
        mWatchFeatureServiceListener.enableReadNotify(target);
        mWatchFeatureService.readCasioFormAlert( (byte)unit );
    }

    private void requestWriteFormAlert(byte[] value) {
        GattTarget target = GattTarget.FormAlert;
        if( mWatchFeatureService == null ) {
            notifyOnWriteResponse( GattResult.Failed, target );
            return;
        }
        mWatchFeatureServiceListener.enableWriteNotify(target);
        mWatchFeatureService.writeCasioFormAlert( value );
    }

    /**
     * Read of a pace guide setting for one unit, answered through onReadSettingForPaceGuide.
     */
    private void requestReadPaceGuideSetting( int unit ) {
        GattTarget target = GattTarget.PaceGuideSetting;
        if( mWatchFeatureService == null ) {
            notifyOnUpdatedResponse( GattResult.Failed, target, null );
            return;
        }
        mWatchFeatureServiceListener.enableReadNotify(target);
        mWatchFeatureService.readCasioSettingForPaceGuide( (byte) unit );
    }

    private void requestWritePaceGuideSetting(byte[] value) {
        GattTarget target = GattTarget.PaceGuideSetting;
        if( mWatchFeatureService == null ) {
            notifyOnWriteResponse( GattResult.Failed, target );
            return;
        }
        mWatchFeatureServiceListener.enableWriteNotify(target);
        mWatchFeatureService.writeCasioSettingForPaceGuide( value );
    }

    /**
     * Read of an activity face for one unit, answered through onReadActivityFace.
     */
    private void requestReadActivityFace( int unit ) {
        GattTarget target = GattTarget.ActivityFace;
        if( mWatchFeatureService == null ) {
            notifyOnUpdatedResponse( GattResult.Failed, target, null );
            return;
        }
        mWatchFeatureServiceListener.enableReadNotify(target);
        mWatchFeatureService.readCasioActivityFace( (byte) unit );
    }

    private void requestWriteActivityFace(byte[] value) {
        GattTarget target = GattTarget.ActivityFace;
        if( mWatchFeatureService == null ) {
            notifyOnWriteResponse( GattResult.Failed, target );
            return;
        }
        mWatchFeatureServiceListener.enableWriteNotify(target);
        mWatchFeatureService.writeCasioActivityFace( value );
    }

    private void requestReadPhysicalSettings() {
        GattTarget target = GattTarget.PhysicalSettings;
        if( mWatchFeatureService == null ) {
            notifyOnUpdatedResponse( GattResult.Failed, target, null );
            return;
        }
        mWatchFeatureServiceListener.enableReadNotify(target);
        mWatchFeatureService.readCasioPhysicalSettings();
    }

    private void requestWritePhysicalSettings(byte[] value) {
        GattTarget target = GattTarget.PhysicalSettings;
        if( mWatchFeatureService == null ) {
            notifyOnWriteResponse( GattResult.Failed, target );
            return;
        }
        mWatchFeatureServiceListener.enableWriteNotify(target);
        mWatchFeatureService.writeCasioPhysicalSettings( value );
    }

    /**
     * Read of the smart alarm, answered through onReadSmartAlarm.
     */
    private void requestReadSmartAlarm() {
        GattTarget target = GattTarget.SmartAlarm;
        if( mWatchFeatureService == null ) {
            notifyOnUpdatedResponse( GattResult.Failed, target, null );
            return;
        }
        mWatchFeatureServiceListener.enableReadNotify(target);
        mWatchFeatureService.readCasioSmartAlarm();
    }

    private void requestWriteSmartAlarm(byte[] value) {
        GattTarget target = GattTarget.SmartAlarm;
        if( mWatchFeatureService == null ) {
            notifyOnWriteResponse( GattResult.Failed, target );
            return;
        }
        mWatchFeatureServiceListener.enableWriteNotify(target);
        mWatchFeatureService.writeCasioSmartAlarm( value );
    }

    private void requestReadWatchFace() {
        GattTarget target = GattTarget.WatchFace;
        if( mWatchFeatureService == null ) {
            notifyOnUpdatedResponse( GattResult.Failed, target, null );
            return;
        }
        mWatchFeatureServiceListener.enableReadNotify(target);
        mWatchFeatureService.readCasioWatchFace();
    }

    private void requestWriteWatchFace(byte[] value) {
        GattTarget target = GattTarget.WatchFace;
        if( mWatchFeatureService == null ) {
            notifyOnWriteResponse( GattResult.Failed, target );
            return;
        }
        mWatchFeatureServiceListener.enableWriteNotify(target);
        mWatchFeatureService.writeCasioWatchFace( value );
    }

    private void requestReadWidgetList() {
        GattTarget target = GattTarget.WidgetList;
        if( mWatchFeatureService == null ) {
            notifyOnUpdatedResponse( GattResult.Failed, target, null );
            return;
        }
        mWatchFeatureServiceListener.enableReadNotify(target);
        mWatchFeatureService.readCasioWidgetList();
    }

    private void requestWriteWidgetList(byte[] value) {
        GattTarget target = GattTarget.WidgetList;
        if( mWatchFeatureService == null ) {
            notifyOnWriteResponse( GattResult.Failed, target );
            return;
        }
        mWatchFeatureServiceListener.enableWriteNotify(target);
        mWatchFeatureService.writeCasioWidgetList( value );
    }

    private void requestReadFishSetting() {
        GattTarget target = GattTarget.FishSetting;
        if( mWatchFeatureService == null ) {
            notifyOnUpdatedResponse( GattResult.Failed, target, null );
            return;
        }
        mWatchFeatureServiceListener.enableReadNotify(target);
        mWatchFeatureService.readCasioSettingForFish();
    }

    private void requestWriteFishSetting(byte[] value) {
        GattTarget target = GattTarget.FishSetting;
        if( mWatchFeatureService == null ) {
            notifyOnWriteResponse( GattResult.Failed, target );
            return;
        }
        mWatchFeatureServiceListener.enableWriteNotify(target);
        mWatchFeatureService.writeCasioSettingForFish( value );
    }

    /**
     * Read of the operation log, which is read-only here; writeCharacteristic has no case for it
     * and answers Failed.
     */
    private void requestReadOperationLog() {
        GattTarget target = GattTarget.OperationLog;
        if( mWatchFeatureService == null ) {
            notifyOnUpdatedResponse( GattResult.Failed, target, null );
            return;
        }
        mWatchFeatureServiceListener.enableReadNotify(target);
        mWatchFeatureService.readCasioOperationLog();
    }

    private void requestReadSettingForSTW() {
        GattTarget target = GattTarget.SettingForSTW;
        if( mWatchFeatureService == null ) {
            notifyOnUpdatedResponse( GattResult.Failed, target, null );
            return;
        }
        mWatchFeatureServiceListener.enableReadNotify(target);
        mWatchFeatureService.readCasioSettingForSTW();
    }

    private void requestWriteSettingForSTW(byte[] value) {
        GattTarget target = GattTarget.SettingForSTW;
        if( mWatchFeatureService == null ) {
            notifyOnWriteResponse( GattResult.Failed, target );
            return;
        }
        mWatchFeatureServiceListener.enableWriteNotify(target);
        mWatchFeatureService.writeCasioSettingForSTW( value );
    }

    /**
     * Read of the QR code data, answered through onReadQxCode. Like the operation log, it has no
     * write path.
     */
    private void requestReadQxCode() {
        GattTarget target = GattTarget.QxCode;
        if( mWatchFeatureService == null ) {
            notifyOnUpdatedResponse( GattResult.Failed, target, null );
            return;
        }
        mWatchFeatureServiceListener.enableReadNotify(target);
        mWatchFeatureService.readCasioQxCode();
    }

    /**
     * Wraps an event as {Identifier, Arguments} and names it "<simple class name>.<event>", for
     * example "ConnectingWatch.UpdatedResponse". The Dart side tells watches apart by the device
     * address taken from WatchInfo.
     */
    private void invokeEvent(String eventName, HashMap arguments) {

        String identifier = mWatchInfo.getDevice().getAddress();
        HashMap event = new HashMap();
        event.put("Identifier", identifier );
        event.put("Arguments", arguments );
        CasioWatchLibPlugin.invokeEvent(getClass().getSimpleName() + "." + eventName, event);
    }

    /**
     * Used for both read replies and unsolicited change notifications. Value is null for failures
     * and for the city callbacks.
     */
    private void notifyOnUpdatedResponse(GattResult result, GattTarget target, byte[] value) {
        HashMap params = new HashMap();
        params.put("Result", result.toString());
        params.put("Target", target.toString());
        params.put("Value", value);
        invokeEvent("UpdatedResponse", params);
    }

    /**
     * Write outcomes carry only the result and the target, never data.
     */
    private void notifyOnWriteResponse(GattResult result, GattTarget target) {
        Log.d( Log.Tag.OTHER, "notifyOnWriteResponse " + target.toString() );
        HashMap params = new HashMap();
        params.put("Result", result.toString());
        params.put("Target", target.toString());
        invokeEvent("WriteResponse", params);
    }

    /**
     * The outcome of a descriptor (CCC) write goes out under its own event name, so the Dart side
     * can tell it apart from a value write to the same target.
     */
    private void notifyOnWriteCCCResponse(GattResult result, GattTarget target) {
        Log.d( Log.Tag.OTHER, "notifyOnWriteCCCResponse " + target.toString() );
        HashMap params = new HashMap();
        params.put("Result", result.toString());
        params.put("Target", target.toString());
        invokeEvent("WriteCCCResponse", params);
    }

    /**
     * \~english
     * result of gatt request such as read, write...
     * \~japanese
     * result of gatt request such as read, write...
     * \~
     */
    enum GattResult {
        /**
         * Sent to Dart by constant name through toString. MovingHand arises only from result code
         * 130 in convertGattResult.
         */
        Success,
        Failed,
        MovingHand,
    }

    /**
     * \~english
     * target of gatt target such as watch features, tide data...
     * \~japanese
     * target of gatt target such as watch features, tide data...
     * \~
     */
    enum GattTarget {
        /**
         * Constant names are both parsed from channel arguments with valueOf and sent back with
         * toString, so renaming one changes the channel protocol. Ordinals up to PaceGuideSetting
         * are read by requestReadActivityItem.
         */
        LinkCheck,
        HTCityDstSetting,
        WTCity,
        SwapHTWTCity,
        BLESetting,
        BasicSetting,
        AlarmSetting,
        TimerSetting,
        HandSetSetting,
        SettingForSTW,
        CityNameForHarbor,
        AirDataVersionInformation,
        STWTargetTimeSetting,
        ProgramTMRSetting,
        STWConnectionParameterSetting,
        STWControl,
        ExerciseSetting,
        TideData,
        TideDataQW3482TideSetting,
        TideDataQW3482User1,
        TideDataQW3482User2,
        TideDataQW3482User3,
        SensorSetting,
        ReminderName,
        ReminderSetting,
        STWTargetLastTimeSetting,
        CorrectSensor,
        NotificationManager,
        RunModeFaceSetting,
        CustomAlertSetting,
        ModeCustomizeSetting,
        ModeCustomize2Setting,
        ModeCustomize3Setting,
        RunMeasurementSetting,
        HeartRateMonitorSetting,
        NotificationMethodSetting,
        TargetValueSetting,
        TimerName,
        UserProfileSetting,
        MarkingNaviPointSetting,
        WatchCondition,
        CountDownAlarmName,
        CountDownAlarmSetting,
        ActivityItem,
        TrainingAlert,
        FormAlert,
        PaceGuideSetting,
        ActivityWidgetList,
        ActivitySettings,
        ActivityList,
        ActivityFace,
        PhysicalSettings,
        SmartAlarm,
        WatchFace,
        WidgetList,
        FishSetting,
        OperationLog,
        QxCode,
    }

    /**
     * \~english
     * listener of wfs
     * \~japanese
     * listener of wfs
     * \~
     */
    class RemoteWatchFeatureServiceListener extends RemoteCasioWatchFeaturesService.RemoteWatchFeatureServiceListenerBase {

        /**
         * Pending read requests keyed by target; the value is always true, so only the presence of
         * a key matters.
         */
        private final HashMap<GattTarget,Boolean> mReadNotifyMap = new HashMap<GattTarget,Boolean>();
        /**
         * Pending write requests, gated in the same way as reads.
         */
        private final HashMap<GattTarget,Boolean> mWriteNotifyMap = new HashMap<GattTarget,Boolean>();
        /**
         * Pending descriptor writes. Only requestWriteHandSetSettingCCC adds to it, through
         * enableWriteCccNotify with isWriteCCC true.
         */
        private final HashMap<GattTarget,Boolean> mWriteCccNotifyMap = new HashMap<GattTarget,Boolean>();
        /**
         * Targets whose change notifications are forwarded as Success UpdatedResponses.
         * HandSetSetting and STWControl are the only ones consulted.
         */
        private final HashMap<GattTarget,Boolean> mChangeNotifyMap = new HashMap<GattTarget,Boolean>();
        private final ConnectingWatch mConnectingWatch;

        RemoteWatchFeatureServiceListener(ConnectingWatch connectingWatch) {
            mConnectingWatch = connectingWatch;
        }

        /**
         * Requests for the same target collapse into one flag. Two BasicSetting reads issued
         * before the first reply yield one event, because the first reply removes the flag and the
         * second is dropped.
         */
        public void enableReadNotify( GattTarget gattTarget ) {
            mReadNotifyMap.put( gattTarget, true );
        }
        public void enableWriteNotify( GattTarget gattTarget ) {
            mWriteNotifyMap.put( gattTarget, true );
        }
        /**
         * isWriteCCC opens the gate for a descriptor write reply; enabled adds or removes the
         * target's change-forwarding entry. Calling it twice with the same arguments has the same
         * effect as calling it once.
         */
        public void enableWriteCccNotify( GattTarget gattTarget,boolean isWriteCCC,boolean enabled ) {

            if( isWriteCCC && !mWriteCccNotifyMap.containsKey( gattTarget ) ) {
                mWriteCccNotifyMap.put( gattTarget, true );
            }
            if( !enabled ) {
                if( mChangeNotifyMap.containsKey( gattTarget ) ) {
                    mChangeNotifyMap.remove( gattTarget );
                }
            } else if( !mChangeNotifyMap.containsKey( gattTarget ) ) {
                mChangeNotifyMap.put( gattTarget, true );
            }
        }

        /**
         * Each override below ties one service callback to one fixed GattTarget and hands it to
         * the gated forwarders near the end of this class.
         */
        @Override
        public void onReadSettingForBLE(int resultCode, byte[] value, boolean filterEnabled) {
            notifyReadResponse( resultCode, GattTarget.BLESetting, value );
        }

        @Override
        public void onWriteSettingForBLE(int resultCode, boolean filterEnabled) {
            notifyWriteResponse( resultCode, GattTarget.BLESetting );
        }

        @Override
        public void onWriteSettingForModeCustomize(int resultCode) {
            notifyWriteResponse( resultCode, GattTarget.ModeCustomizeSetting );
        }

        @Override
        public void onReadSettingForModeCustomize(int resultCode, byte[] settingData) {
            notifyReadResponse( resultCode, GattTarget.ModeCustomizeSetting, settingData );
        }

        @Override
        public void onWriteSettingForModeCustomize2(int resultCode) {
            notifyWriteResponse( resultCode, GattTarget.ModeCustomize2Setting );
        }

        @Override
        public void onReadSettingForModeCustomize2(int resultCode, byte[] settingData) {
            notifyReadResponse( resultCode, GattTarget.ModeCustomize2Setting, settingData );
        }

        @Override
        public void onWriteSettingForModeCustomize3(int resultCode) {
            notifyWriteResponse( resultCode, GattTarget.ModeCustomize3Setting );
        }

        @Override
        public void onReadSettingForModeCustomize3(int resultCode, byte[] settingData) {
            notifyReadResponse( resultCode, GattTarget.ModeCustomize3Setting, settingData );
        }

        @Override
        public void onReadSettingForBasic(int resultCode, byte[] value) {
            notifyReadResponse( resultCode, GattTarget.BasicSetting, value );
        }

        @Override
        public void onWriteSettingForBasic(int resultCode) {
            notifyWriteResponse( resultCode, GattTarget.BasicSetting );
        }

        @Override
        public void onReadVersionInformation(int resultCode, byte[] value) {
            notifyReadResponse( resultCode, GattTarget.AirDataVersionInformation, value );
        }

        @Override
        public void onReadSettingForALM(int resultCode, byte[] value) {
            notifyReadResponse( resultCode, GattTarget.AlarmSetting, value );
        }

        @Override
        public void onWriteSettingForALM(int resultCode) {
            notifyWriteResponse( resultCode, GattTarget.AlarmSetting );
        }

        @Override
        public void onReadSettingForSTWTargetTime(int resultCode, byte[] value) {
            notifyReadResponse( resultCode, GattTarget.STWTargetTimeSetting, value );
        }

        @Override
        public void onWriteSettingForSTWTargetTime(int resultCode) {
            notifyWriteResponse( resultCode, GattTarget.STWTargetTimeSetting );
        }

        @Override
        public void onWriteSettingForSTWTargetLastTime(int resultCode) {
            notifyWriteResponse( resultCode, GattTarget.STWTargetLastTimeSetting );
        }

        @Override
        public void onReadSettingForSTWTargetLastTime(int resultCode, byte[] value) {
            notifyReadResponse( resultCode, GattTarget.STWTargetLastTimeSetting, value );
        }

        @Override
        public void onReadSettingForTMR(int resultCode, byte[] value) {
            notifyReadResponse( resultCode, GattTarget.TimerSetting, value );
        }

        @Override
        public void onWriteSettingForTMR(int resultCode) {
            notifyWriteResponse( resultCode, GattTarget.TimerSetting );
        }

        @Override
        public void onWriteSettingForHandSet(int resultCode) {
            notifyWriteResponse( resultCode, GattTarget.HandSetSetting );
        }

        @Override
        public void onWriteWfsSettingForHandSetCcc(int resultCode, boolean enable) {
            // Only forwarded while a HandSetSetting descriptor write is pending; see
            // requestWriteHandSetSettingCCC.
            notifyWriteCccResponse( resultCode, GattTarget.HandSetSetting );
        }

        @Override
        public void onChangedWfsSettingForHandSet(byte[] settingData) {
            // Forwarded only while HandSetSetting change forwarding is switched on. Change events
            // always report Success, since no result code comes with them.
            if( mChangeNotifyMap.containsKey( GattTarget.HandSetSetting ) ) {
                mConnectingWatch.notifyOnUpdatedResponse(GattResult.Success, GattTarget.HandSetSetting, settingData);
            }
        }

        @Override
        public void onReadSettingForProgramTMR(int resultCode, byte[] value) {
            notifyReadResponse( resultCode, GattTarget.ProgramTMRSetting, value );
        }

        @Override
        public void onWriteSettingForProgramTMR(int resultCode) {
            notifyWriteResponse( resultCode, GattTarget.ProgramTMRSetting );
        }

        @Override
        public void onReadSettingForSTWConnectionParameter(int resultCode, byte[] value) {
            notifyReadResponse( resultCode, GattTarget.STWConnectionParameterSetting, value );
        }

        @Override
        public void onWriteSettingForSTWConnectionParameter(int resultCode) {
            notifyWriteResponse( resultCode, GattTarget.STWConnectionParameterSetting );
        }

        @Override
        public void onReadSTWControl(int resultCode, byte[] value) {
            notifyReadResponse( resultCode, GattTarget.STWControl, value );
        }

        @Override
        public void onChangedSTWControl(byte[] value) {
            // Forwarded only while STWControl change forwarding is switched on through
            // requestWriteSTWControllCCC.
            if( mChangeNotifyMap.containsKey( GattTarget.STWControl ) ) {
                mConnectingWatch.notifyOnUpdatedResponse(GattResult.Success, GattTarget.STWControl, value);
            }
        }

        @Override
        public void onWriteSettingForExercise(int resultCode) {
            notifyWriteResponse( resultCode, GattTarget.ExerciseSetting );
        }

        @Override
        public void onReadSettingForExercise(int resultCode, byte[] value) {
            notifyReadResponse( resultCode, GattTarget.ExerciseSetting, value );
        }

        /**
         * Maps the reported unit back to a tide target: units 0 and 1 give TideData and units 2 to
         * 5 give the four tide slots, mirroring requestReadTideData.
         */
        @Override
        public void onReadTideData(int resultCode, byte unit,byte[] value) {
            GattTarget gattTarget = null;
            switch( unit ) {
                case 0:
                case 1:
                    gattTarget = GattTarget.TideData;
                    break;
                case 2:
                    gattTarget = GattTarget.TideDataQW3482TideSetting;
                    break;
                case 3:
                    gattTarget = GattTarget.TideDataQW3482User1;
                    break;
                case 4:
                    gattTarget = GattTarget.TideDataQW3482User2;
                    break;
                case 5:
                    gattTarget = GattTarget.TideDataQW3482User3;
                    break;
                // For an unknown unit, the first pending tide read in a fixed order is chosen. For
                // example, unit 7 with only User2 pending goes to TideDataQW3482User2; with
                // nothing pending the reply is dropped.
                default:
                    if( mReadNotifyMap.containsKey( GattTarget.TideData ) ) {
                        gattTarget = GattTarget.TideData;
                    } else if( mReadNotifyMap.containsKey( GattTarget.TideDataQW3482TideSetting ) ) {
                        gattTarget = GattTarget.TideDataQW3482TideSetting;
                    } else if( mReadNotifyMap.containsKey( GattTarget.TideDataQW3482User1 ) ) {
                        gattTarget = GattTarget.TideDataQW3482User1;
                    } else if( mReadNotifyMap.containsKey( GattTarget.TideDataQW3482User2 ) ) {
                        gattTarget = GattTarget.TideDataQW3482User2;
                    } else if( mReadNotifyMap.containsKey( GattTarget.TideDataQW3482User3 ) ) {
                        gattTarget = GattTarget.TideDataQW3482User3;
                    }
                    Log.w(Log.Tag.OTHER,"AndroidConnectingWatch OnReadTideData() unknown unit=" + unit + ", target=" + gattTarget );
                    if( gattTarget == null ) {
                        //  cannot decide notify destination
                        return;
                    }
                    break;
            }
            notifyReadResponse(resultCode,gattTarget,value);

        }

        /**
         * The write-side counterpart of onReadTideData. It uses the same unit mapping and falls
         * back on the write gate.
         */
        @Override
        public void onWriteTideData(int resultCode, byte unit) {
            GattTarget gattTarget = null;
            switch( unit ) {
                case 0:
                case 1:
                    gattTarget = GattTarget.TideData;
                    break;
                case 2:
                    gattTarget = GattTarget.TideDataQW3482TideSetting;
                    break;
                case 3:
                    gattTarget = GattTarget.TideDataQW3482User1;
                    break;
                case 4:
                    gattTarget = GattTarget.TideDataQW3482User2;
                    break;
                case 5:
                    gattTarget = GattTarget.TideDataQW3482User3;
                    break;
                // Unknown units fall back to the first pending tide write, in the same order as
                // for reads.
                default:
                    if( mWriteNotifyMap.containsKey( GattTarget.TideData ) ) {
                        gattTarget = GattTarget.TideData;
                    } else if( mWriteNotifyMap.containsKey( GattTarget.TideDataQW3482TideSetting ) ) {
                        gattTarget = GattTarget.TideDataQW3482TideSetting;
                    } else if( mWriteNotifyMap.containsKey( GattTarget.TideDataQW3482User1 ) ) {
                        gattTarget = GattTarget.TideDataQW3482User1;
                    } else if( mWriteNotifyMap.containsKey( GattTarget.TideDataQW3482User2 ) ) {
                        gattTarget = GattTarget.TideDataQW3482User2;
                    } else if( mWriteNotifyMap.containsKey( GattTarget.TideDataQW3482User3 ) ) {
                        gattTarget = GattTarget.TideDataQW3482User3;
                    }
                    Log.w(Log.Tag.OTHER,"AndroidConnectingWatch OnWriteTideData() unknown unit=" + unit + ", target=" + gattTarget );
                    if( gattTarget == null ) {
                        //  cannot decide notify destination
                        return;
                    }
                    break;
            }
            notifyWriteResponse( resultCode, gattTarget );
        }

        @Override
        public void onReadSettingForSensor(int resultCode, byte[] value) {
            notifyReadResponse( resultCode, GattTarget.SensorSetting, value );
        }

        @Override
        public void onWriteSettingForSensor(int resultCode) {
            notifyWriteResponse( resultCode, GattTarget.SensorSetting );
        }

        @Override
        public void onReadSettingForReminder(int resultCode, byte[] value) {
            notifyReadResponse( resultCode, GattTarget.ReminderSetting, value );
        }

        @Override
        public void onWriteSettingForReminder(int resultCode) {
            notifyWriteResponse( resultCode, GattTarget.ReminderSetting );
        }

        @Override
        public void onReadReminderName(int resultCode, byte[] value) {
            notifyReadResponse( resultCode, GattTarget.ReminderName, value );
        }

        @Override
        public void onWriteReminderName(int resultCode) {
            notifyWriteResponse( resultCode, GattTarget.ReminderName );
        }

        @Override
        public void onReadCountDownAlarmName(int resultCode, byte[] value) {
            notifyReadResponse( resultCode, GattTarget.CountDownAlarmName, value );
        }

        @Override
        public void onWriteCountDownAlarmName(int resultCode) {
            notifyWriteResponse( resultCode, GattTarget.CountDownAlarmName );
        }

        @Override
        public void onReadSettingForCountDownAlarm(int resultCode, byte[] value) {
            notifyReadResponse( resultCode, GattTarget.CountDownAlarmSetting, value );
        }

        @Override
        public void onWriteSettingForCountDownAlarm(int resultCode) {
            notifyWriteResponse( resultCode, GattTarget.CountDownAlarmSetting );
        }

        @Override
        public void onReadSettingForRunModeFace(int resultCode, byte[] value) {
            notifyReadResponse( resultCode, GattTarget.RunModeFaceSetting, value );
        }

        @Override
        public void onWriteSettingForRunModeFace(int resultCode) {
            notifyWriteResponse( resultCode, GattTarget.RunModeFaceSetting );
        }

        @Override
        public void onReadSettingForCustomAlert(int resultCode, byte[] value) {
            notifyReadResponse( resultCode, GattTarget.CustomAlertSetting, value );
        }

        @Override
        public void onWriteSettingForCustomAlert(int resultCode) {
            notifyWriteResponse( resultCode, GattTarget.CustomAlertSetting );
        }

        @Override
        public void onReadSettingForRunMeasurement(int resultCode, byte[] value) {
            notifyReadResponse( resultCode, GattTarget.RunMeasurementSetting, value );
        }

        @Override
        public void onWriteSettingForRunMeasurement(int resultCode) {
            notifyWriteResponse( resultCode, GattTarget.RunMeasurementSetting );
        }

        @Override
        public void onReadSettingForHeartRateMonitor(int resultCode, byte[] value) {
            notifyReadResponse( resultCode, GattTarget.HeartRateMonitorSetting, value );
        }

        @Override
        public void onWriteSettingForHeartRateMonitor(int resultCode) {
            notifyWriteResponse( resultCode, GattTarget.HeartRateMonitorSetting );
        }

        @Override
        public void onReadSettingForNotificationMethod(int resultCode, byte[] value) {
            notifyReadResponse( resultCode, GattTarget.NotificationMethodSetting, value );
        }

        @Override
        public void onWriteSettingForNotificationMethod(int resultCode) {
            notifyWriteResponse( resultCode, GattTarget.NotificationMethodSetting );
        }

        @Override
        public void onReadSettingForTargetValue(int resultCode, byte[] value) {
            notifyReadResponse( resultCode, GattTarget.TargetValueSetting, value );
        }

        @Override
        public void onWriteSettingForTargetValue(int resultCode) {
            notifyWriteResponse( resultCode, GattTarget.TargetValueSetting );
        }

        @Override
        public void onReadTimerName(int resultCode, byte[] value) {
            notifyReadResponse( resultCode, GattTarget.TimerName, value );
        }

        @Override
        public void onWriteTimerName(int resultCode) {
            notifyWriteResponse( resultCode, GattTarget.TimerName );
        }

        @Override
        public void onReadSettingForUserProfile(int resultCode, byte[] settingData) {
            notifyReadResponse( resultCode, GattTarget.UserProfileSetting, settingData );
        }

        @Override
        public void onWriteSettingForUserProfile(int resultCode) {
            notifyWriteResponse( resultCode, GattTarget.UserProfileSetting );
        }

        @Override
        public void onReadSettingForMarkingNaviPoint(int resultCode, byte[] settingData) {
            notifyReadResponse( resultCode, GattTarget.MarkingNaviPointSetting, settingData );
        }

        @Override
        public void onWriteSettingForMarkingNaviPoint(int resultCode) {
            notifyWriteResponse( resultCode, GattTarget.MarkingNaviPointSetting );
        }

        @Override
        public void onReadActivityWidgetList(int resultCode, byte[] settingData) {
            notifyReadResponse( resultCode, GattTarget.ActivityWidgetList, settingData );
        }

        @Override
        public void onWriteActivityWidgetList(int resultCode) {
            notifyWriteResponse( resultCode, GattTarget.ActivityWidgetList );
        }

        @Override
        public void onReadActivitySettings(int resultCode, byte[] settingData) {
            notifyReadResponse( resultCode, GattTarget.ActivitySettings, settingData );
        }

        @Override
        public void onWriteActivitySettings(int resultCode) {
            notifyWriteResponse( resultCode, GattTarget.ActivitySettings );
        }

        @Override
        public void onReadActivityList(int resultCode, byte[] settingData) {
            notifyReadResponse( resultCode, GattTarget.ActivityList, settingData );
        }

        @Override
        public void onWriteActivityList(int resultCode) {
            notifyWriteResponse( resultCode, GattTarget.ActivityList );
        }

        @Override
        public void onReadWatchCondition(int resultCode, byte[] settingData) {
            notifyReadResponse( resultCode, GattTarget.WatchCondition, settingData );
        }

        @Override
        public void onWriteSettingForFish(int resultCode) {
            notifyWriteResponse( resultCode, GattTarget.FishSetting );
        }

        @Override
        public void onReadSettingForFish(int resultCode, byte[] settingData) {
            notifyReadResponse( resultCode, GattTarget.FishSetting, settingData );
        }

        @Override
        public void onReadSettingForSTW(int resultCode, int be, byte[] value) {
            notifyReadResponse( resultCode, GattTarget.SettingForSTW, value );
        }

        @Override
        public void onWriteSettingForSTW(int resultCode) {
            notifyWriteResponse( resultCode, GattTarget.SettingForSTW );
        }

        /**
         * Removes the flag before emitting, so one pending request yields at most one event. Later
         * callbacks for the same target are dropped until it is requested again.
         */
        private void notifyReadResponse( int resultCode, GattTarget target, byte[] value ) {
            if( mReadNotifyMap.containsKey(target) ) {
                mReadNotifyMap.remove( target );
                mConnectingWatch.notifyOnUpdatedResponse( convertGattResult(resultCode), target, value );
            }
        }

        /**
         * Single-shot forwarding for write completions, following the same rule as reads.
         */
        private void notifyWriteResponse( int resultCode, GattTarget target ) {
            if( mWriteNotifyMap.containsKey(target) ) {
                mWriteNotifyMap.remove( target );
                mConnectingWatch.notifyOnWriteResponse(convertGattResult(resultCode), target);
            }
        }

        /**
         * Single-shot forwarding for descriptor write completions.
         */
        private void notifyWriteCccResponse( int resultCode, GattTarget target ) {
            if( mWriteCccNotifyMap.containsKey(target) ) {
                mWriteCccNotifyMap.remove( target );
                mConnectingWatch.notifyOnWriteCCCResponse( convertGattResult(resultCode), target);
            }
        }

        /**
         * Strips the leading unit byte, so {16, A, B} is forwarded as {A, B}. The array must hold
         * at least one byte, since an empty one gives a negative array size. Replies for any unit
         * pass the CityNameForHarbor gate.
         */
        @Override
        public void onReadCityName( int resultCode, byte[] cityName ) {

            byte[] value = new byte[cityName.length - 1];
            System.arraycopy(cityName, 1, value, 0, cityName.length - 1);

            notifyReadResponse( resultCode, GattTarget.CityNameForHarbor,value );
        }

        @Override
        public void onWriteCityName(int resultCode, byte unit) {

            // Units 0x00 to 0x0B are dropped silently, 0x10 (the harbor unit written by
            // requestWriteCityNameForHarbor) is forwarded, and any other unit is logged and
            // dropped.
            switch( unit ) {
                case 0x00:
                case 0x01:
                case 0x02:
                case 0x03:
                case 0x04:
                case 0x05:
                case 0x06:
                case 0x07:
                case 0x08:
                case 0x09:
                case 0x0A:
                case 0x0B:
                    return;
                case 0x10:
                    break;
                default:
                    Log.w(Log.Tag.OTHER,"AndroidConnectingWatch OnWriteCityName() unknown unit=" + unit);
                    return;
            }
            notifyWriteResponse( resultCode, GattTarget.CityNameForHarbor );
        }

        /**
         * Forwards every activity item read result straight away, without consulting or clearing
         * the read gate.
         */
        @Override
        public void onReadActivityItem(int resultCode, byte[] settingData) {
            notifyOnUpdatedResponse( convertGattResult(resultCode), GattTarget.ActivityItem, settingData );
        }

        @Override
        public void onWriteActivityItem(int resultCode) {
            notifyWriteResponse( resultCode, GattTarget.ActivityItem );
        }

        @Override
        public void onReadTrainingAlert(int resultCode, byte[] settingData) {
            notifyReadResponse( resultCode, GattTarget.TrainingAlert, settingData );
        }

        @Override
        public void onWriteTrainingAlert(int resultCode) {
            notifyWriteResponse( resultCode, GattTarget.TrainingAlert );
        }

        @Override
        public void onReadFormAlert(int resultCode, byte[] settingData) {
            notifyReadResponse( resultCode, GattTarget.FormAlert, settingData );
        }

        @Override
        public void onWriteFormAlert(int resultCode) {
            notifyWriteResponse( resultCode, GattTarget.FormAlert );
        }

        @Override
        public void onReadSettingForPaceGuide(int resultCode, byte[] settingData) {
            notifyReadResponse( resultCode, GattTarget.PaceGuideSetting, settingData );
        }

        @Override
        public void onWriteSettingForPaceGuide(int resultCode) {
            notifyWriteResponse( resultCode, GattTarget.PaceGuideSetting );
        }

        @Override
        public void onReadActivityFace(int resultCode, byte[] settingData) {
            notifyReadResponse( resultCode, GattTarget.ActivityFace, settingData );
        }

        @Override
        public void onWriteActivityFace(int resultCode) {
            notifyWriteResponse( resultCode, GattTarget.ActivityFace );
        }

        @Override
        public void onReadPhysicalSettings(int resultCode, byte[] settingData) {
            notifyReadResponse( resultCode, GattTarget.PhysicalSettings, settingData );
        }

        @Override
        public void onWritePhysicalSettings(int resultCode) {
            notifyWriteResponse( resultCode, GattTarget.PhysicalSettings );
        }

        @Override
        public void onReadSmartAlarm(int resultCode, byte[] settingData) {
            notifyReadResponse( resultCode, GattTarget.SmartAlarm, settingData );
        }

        @Override
        public void onWriteSmartAlarm(int resultCode) {
            notifyWriteResponse( resultCode, GattTarget.SmartAlarm );
        }

        @Override
        public void onReadWatchFace(int resultCode, byte[] settingData) {
            notifyReadResponse( resultCode, GattTarget.WatchFace, settingData );
        }

        @Override
        public void onWriteWatchFace(int resultCode) {
            notifyWriteResponse( resultCode, GattTarget.WatchFace );
        }

        @Override
        public void onReadWidgetList(int resultCode, byte[] settingData) {
            notifyReadResponse( resultCode, GattTarget.WidgetList, settingData );
        }

        @Override
        public void onWriteWidgetList(int resultCode) {
            notifyWriteResponse( resultCode, GattTarget.WidgetList );
        }

        /**
         * Read-only target; the reply is forwarded once per pending request.
         */
        @Override
        public void onReadOperationLog(int resultCode, byte[] settingData) {
            notifyReadResponse( resultCode, GattTarget.OperationLog, settingData );
        }

        /**
         * Read-only target gated like the others, so a reply that nobody requested is dropped.
         */
        @Override
        public void onReadQxCode(int resultCode, byte[] settingData) {
            notifyReadResponse( resultCode, GattTarget.QxCode, settingData );
        }
    }
}
