/*
 * Answers Flutter method-channel calls about a watch's serial number, product warranty data and
 * module ID. It finds the watch through BleManager, using the "Identifier" key of the argument
 * map. Serial state is sent as a PPLSerialState ordinal: a null serial is Incomplete, the string
 * "NG" is Failed and any other value is Success. RequestAuthenticate starts an asynchronous fetch
 * through the service's WatchSerialGetter. GetSerialCallback receives the response and sends an
 * AuthenticateFinished event with the status, the saved serial and the warranty fields. The
 * instance is a lazily created singleton that captures the Library service in its constructor.
 */
package com.dradania.casio_watch_lib;

import android.bluetooth.BluetoothDevice;

import com.dradania.casiolib.application.CasioLib;
import com.dradania.casiolib.application.WatchInfo;
import com.dradania.casiolib.ble.client.GattClientService;
import com.dradania.casiolib.util.WatchSerialGetter;

import io.flutter.plugin.common.MethodChannel;

import java.util.HashMap;
import java.util.List;

public class PPLAuthenticate {
    /**
     * Creates the shared instance on the first call, capturing Library's service at that moment.
     */
    public static PPLAuthenticate getInstance() {
        if (instance == null) {
            instance = new PPLAuthenticate();
        }
        return instance;
    }

    @SuppressWarnings("unchecked")
    public void receiveMethod(String methodName, Object args, MethodChannel.Result result) {
        // Every branch reads the identifier from a map; null args leave watchId null, while a
        // non-map argument throws ClassCastException.
        HashMap map = (HashMap)args;
        String watchId = null;
        if (map != null) {
            watchId = (String)map.get("Identifier");
        }
        if (methodName.equals("GetSerial")) {
            HashMap serialMap = null;
            // With no identifier the lookup is skipped, so the result is null rather than a map
            // with an empty serial.
            String serial = watchId != null ? getSerial(watchId) : null;
            if (serial != null) {
                serialMap = new HashMap();
                serialMap.put("Serial", serial != null ? serial : "");
            }
            result.success(serialMap);
        } else if (methodName.equals("GetProductWarrantyInfo")) {
            HashMap resultMap = null;
            WatchInfo watch = BleManager.getInstance().getWatchInfo(watchId);
            if (watch != null) {
                resultMap = new HashMap();
                // Missing warranty fields become empty strings, so a known watch always yields all
                // three keys.
                resultMap.put("ModelNameGlobal", watch.getModelNameGlobal() != null ? watch.getModelNameGlobal() : "");
                resultMap.put("WarrantyStartDate", watch.getWarrantyStartDate() != null ? watch.getWarrantyStartDate() : "");
                resultMap.put("WarrantyPeriod", watch.getWarrantyPeriod() != null ? watch.getWarrantyPeriod() : "");
            }
            result.success(resultMap);
        } else if (methodName.equals("GetSerialStatus")) {
            String serial = getSerial(watchId);
            HashMap resultMap = new HashMap();
            if (serial == null) {
                // Ordinals follow PPLSerialState's declaration order, so reordering that enum
                // changes the numbers the Dart side receives.
                resultMap.put("SerialStatus", PPLSerialState.Incomplete.ordinal());
            } else if (serial.equals("NG")) {
                resultMap.put("SerialStatus", PPLSerialState.Failed.ordinal());
            } else {
                resultMap.put("SerialStatus", PPLSerialState.Success.ordinal());
            }
            result.success(resultMap);
        } else if (methodName.equals("RequestAuthenticate")) {
            WatchInfo watch = BleManager.getInstance().getWatchInfo(watchId);
            // An unknown watch is answered with an immediate Incomplete event that carries neither
            // a serial nor warranty info.
            if (watch == null) {
                HashMap map2 = new HashMap();
                map2.put("Identifier", watchId);
                map2.put("ResultStatus", PPLSerialState.Incomplete.ordinal());
                invokeEvent("AuthenticateFinished", map2);
                result.success(null);
                return;
            }
            WatchSerialGetter watchSerialGetter = mService.getWatchSerialGetter();
            // The outcome of this request is delivered only through the AuthenticateFinished
            // event; the call itself is answered with null.
            watchSerialGetter.request(watch.getDevice(), new GetSerialCallback(this, watchId));
            result.success(null);
        } else if (methodName.equals("GetModuleID")) {
            String moduleID = null;
            WatchInfo watchInfo = BleManager.getInstance().getWatchInfo(watchId);
            if (watchInfo != null) {
                BluetoothDevice device = watchInfo.getDevice();
                if (device != null) {
                    // The module ID comes from the first paired watch whose device equals this
                    // watch's device, and is an empty string if none matches.
                    List<WatchInfo> watchInfoList = CasioLib.getInstance().getDBHelper().getPairedWatchInfoList();
                    for (WatchInfo info : watchInfoList) {
                        if (device.equals(info.getDevice())) {
                            moduleID = info.getModuleId();
                            break;
                        }
                    }
                }
            }
            HashMap resultMap = new HashMap();
            resultMap.put("ModuleID", moduleID != null ? moduleID : "");
            result.success(resultMap);
        } else {
            result.notImplemented();
        }
    }

    private static PPLAuthenticate instance = null;
    GattClientService mService = null;

    public PPLAuthenticate() {
        mService = Library.getInstance().mService;
    }

    /**
     * Returns null when the watch is unknown or has no Bluetooth device.
     */
    private BluetoothDevice getBluetoothDevice(String watchId) {
        WatchInfo watch = BleManager.getInstance().getWatchInfo(watchId);
        if (watch == null) {
            return null;
        }
        BluetoothDevice device = watch.getDevice();
        if (device == null) {
            return null;
        }
        return device;
    }

    private String getSerial(String watchId) {
        BluetoothDevice device = getBluetoothDevice(watchId);
        if (device != null) {
            // The serial is taken from the service's WatchInfo for the device, not from the
            // BleManager entry used to find the device.
            WatchInfo watchInfo = mService.getWatchInfo(device);
            if (watchInfo != null) {
                String serial = watchInfo.getSerial();
                return serial;
            }
        }
        return null;
    }

    /**
     * One callback is created per RequestAuthenticate call, carrying the identifier so the event
     * can name the watch.
     */
    private class GetSerialCallback implements WatchSerialGetter.OnGetSerialCallback {
        PPLAuthenticate _pplAuthenticate;
        String _identifier;

        GetSerialCallback(PPLAuthenticate pplAuthenticate, String identifier) {
            _pplAuthenticate = pplAuthenticate;
            _identifier = identifier;
        }

        @Override
        public void onFinish(WatchSerialGetter.GetSerialResponse response) {
            HashMap productWarrantyMap = new HashMap();
            productWarrantyMap.put("ModelNameGlobal", response.mModelNameGlobal != null ? response.mModelNameGlobal : "");
            productWarrantyMap.put("WarrantyStartDate", response.mWarrantyStartDate != null ? response.mWarrantyStartDate : "");
            productWarrantyMap.put("WarrantyPeriod", response.mWarrantyPeriod != null ? response.mWarrantyPeriod : "");
            HashMap map = new HashMap();
            map.put("Identifier", _identifier);
            // The status is decided by mGetSerial, with null meaning Incomplete and "NG" meaning
            // Failed.
            if (response.mGetSerial == null) {
                map.put("ResultStatus", PPLSerialState.Incomplete.ordinal());
            } else if (response.mGetSerial.equals("NG")) {
                map.put("ResultStatus", PPLSerialState.Failed.ordinal());
            } else {
                map.put("ResultStatus", PPLSerialState.Success.ordinal());
            }
            // The reported serial comes from mSavedSerial, a different field from the mGetSerial
            // value that set the status.
            map.put("Serial", response.mSavedSerial != null ? response.mSavedSerial : "");
            map.put("ProductWarrantyInfo", productWarrantyMap);
            // The event goes out as "PPLAuthenticate.AuthenticateFinished", the same name used on
            // the unknown-watch path.
            invokeEvent("AuthenticateFinished", map);
        }
    }

    private
    void invokeEvent(String eventName, HashMap args) {
        CasioWatchLibPlugin.invokeEvent(getClass().getSimpleName() + "." + eventName, args);
    }
}
