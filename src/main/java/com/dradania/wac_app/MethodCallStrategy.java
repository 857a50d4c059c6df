/*
 * Maps method names from the calc channel to strategy objects, each an anonymous subclass that
 * overrides dispatch. getTarget searches the fixed values array by exact name and falls back to
 * NONE. The strategies share static state: the context and scanner from setContext, the sink set
 * when Dart listens, and mLastDevice, which the startScan hit listener fills and pairing reads.
 * setContext must have run before startScan is dispatched.
 */
package com.dradania.wac_app;

import android.bluetooth.BluetoothDevice;
import android.content.Context;

import com.example.aarlib.BleDeviceScanner;
import com.example.aarlib.Calc;

import io.flutter.plugin.common.EventChannel;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

public class MethodCallStrategy {
    private String mMethodName;
    private static BleDeviceScanner mBleDeviceScanner;
    private static Context mContext;
    private static EventChannel.EventSink mEventSink;
    private static BluetoothDevice mLastDevice;
    /**
     * Passed to scan() and used to pick which bonded devices unpairAllDevices removes.
     */
    private static final String DEVICE_NAME_PREFIX = "CASIO";

    public static MethodCallStrategy CALC = new MethodCallStrategy("increment") {
        @Override
        public boolean dispatch(MethodCall methodCall, MethodChannel.Result result) {
            // Both arguments are unboxed to int, so a missing one throws NullPointerException.
            int default_value = methodCall.argument("default");
            int value = methodCall.argument("value");
            Calc calc = new Calc();
            int next = calc.increment(value);

            // Succeeds only when the library returns a larger value, e.g. value 5 giving 6; an
            // equal or smaller result is reported as an UNAVAILABLE error.
            if (next > value) {
                result.success(next);
            } else {
                result.error("UNAVAILABLE", "calc in aar is not working", null);
            }

            return true;
        }
    };

    public static MethodCallStrategy START_SCAN = new MethodCallStrategy("startScan") {
        @Override
        public boolean dispatch(MethodCall methodCall, MethodChannel.Result result) {
            // Clears the previous hit so pairing cannot use a device from an earlier scan.
            mLastDevice = null;
            if (! mBleDeviceScanner.scan(DEVICE_NAME_PREFIX, new BleDeviceScanner.IHitDeviceListener() {
                @Override
                public void onHit(BluetoothDevice device) {
                    // Each hit overwrites mLastDevice, so pairing uses the latest match; the name
                    // is streamed only while a sink is set.
                    mLastDevice = device;
                    if (mEventSink != null) {
                        mEventSink.success(mLastDevice.getName());
                    }
                }
            }) ) {
                // result is answered only when scan() returns false.
                result.error("Scanning NOT get started", "error occured on calling scan() ", null);
            };
            return true;
        }
    };

    public static MethodCallStrategy PAIRING = new MethodCallStrategy("pairing") {
        @Override
        public boolean dispatch(MethodCall methodCall, MethodChannel.Result result) {
            if (mBleDeviceScanner == null) {
                return true;
            }

            if (mLastDevice == null) {
                return true;
            }

            // Pairs the last startScan hit; with no scanner or no hit, nothing happens.
            mBleDeviceScanner.paring(mLastDevice);

            return true;
        }
    };

    public static MethodCallStrategy STOP_SCAN = new MethodCallStrategy("stopScan") {
        @Override
        public boolean dispatch(MethodCall methodCall, MethodChannel.Result result) {
            if (mBleDeviceScanner == null) {
                return true;
            }
            mBleDeviceScanner.stop();
            return true;
        }
    };

    public static MethodCallStrategy GET_BONDED_DEVICES = new MethodCallStrategy("getBondedDevices") {
        @Override
        public boolean dispatch(MethodCall methodCall, MethodChannel.Result result) {
            if (mBleDeviceScanner == null) {
                return true;
            }
            List<String> deviceNames = new ArrayList<>();
            Set<BluetoothDevice> devices = mBleDeviceScanner.getBondedDevices();
            for (BluetoothDevice device: devices) {

                // Unnamed devices appear as "no name", keeping one entry per bonded device.
                deviceNames.add( (device.getName() != null) ? device.getName() : "no name" );
            }

            result.success(deviceNames);

            return true;
        }
    };

    public static MethodCallStrategy UNPAIR_ALL_DEVICES = new MethodCallStrategy("unpairAllDevices") {
        @Override
        public boolean dispatch(MethodCall methodCall, MethodChannel.Result result) {
            if (mBleDeviceScanner == null) {
                return true;
            }

            Set<BluetoothDevice> devices = mBleDeviceScanner.getBondedDevices();
            for (BluetoothDevice device: devices) {
                // Null names are skipped before the prefix test.
                if (device.getName() != null && device.getName().startsWith(DEVICE_NAME_PREFIX)) {
                    mBleDeviceScanner.unpairing(device);
                }
            }

            return true;
        }
    };

    public static MethodCallStrategy NONE = new MethodCallStrategy("None") {
        @Override
        public boolean dispatch(MethodCall methodCall, MethodChannel.Result result) {
            result.notImplemented();
            return false;
        }
    };
    /**
     * Search order for getTarget, so a strategy missing from this array is never found.
     */
    private static MethodCallStrategy values[] = { CALC, START_SCAN, PAIRING, STOP_SCAN, GET_BONDED_DEVICES, UNPAIR_ALL_DEVICES, NONE };

    private MethodCallStrategy(String name) {
        mMethodName = name;
    }

    public static MethodCallStrategy getTarget(String methodName) {
        for (MethodCallStrategy value : values) {
            if (value.mMethodName.equals(methodName)) {
                return value;
            }
        }
        return NONE;
    }

    public static void setEventSink(EventChannel.EventSink eventSink) {
        mEventSink = eventSink;
    }

    public static void setContext(Context context) {
        mContext = context;
        // Each call replaces the scanner with a new one bound to the given context.
        mBleDeviceScanner = new BleDeviceScanner(mContext);
    }

    /**
     * Every constant overrides this; the base returns false without answering the result.
     */
    public boolean dispatch(MethodCall methodCall, MethodChannel.Result result) {
        return false;
    };

}
