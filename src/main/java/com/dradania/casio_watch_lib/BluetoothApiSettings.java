/*
 * Bridges method-channel calls to the Bluetooth settings kept by CasioLibPrefs. A lazily created
 * singleton captures the application context of Library's GattClientService, and receiveMethod
 * maps each method name to one preference getter or setter. Setters write the argument and reply
 * null, getters reply with the stored value, and unknown names get notImplemented.
 */
package com.dradania.casio_watch_lib;

import android.content.Context;

import com.dradania.casiolib.ble.client.GattClientService;
import com.dradania.casiolib.util.CasioLibPrefs;

import io.flutter.plugin.common.MethodChannel;

public class BluetoothApiSettings {

    private static BluetoothApiSettings instance;

    public static BluetoothApiSettings getInstance() {
        if (instance == null)
            instance = new BluetoothApiSettings();
        return instance;
    }

    /**
     * Library's mService must already be set before the first getInstance call, because
     * getApplicationContext is called on it here. The resulting context is kept for the
     * singleton's whole lifetime.
     */
    private BluetoothApiSettings() {
        mService = Library.getInstance().mService;
        mContext = mService.getApplicationContext();
    }

    GattClientService mService;
    Context mContext ;

    public void receiveMethod(String method, Object arguments, MethodChannel.Result result) {
        if (method.equals("SetUseAutoConnect")) {
            // The argument is unboxed by a cast, so a null or non-Boolean value throws instead of
            // replying. SetScanMode likewise expects an Integer.
            CasioLibPrefs.setUseAutoConnect(mContext, (boolean) arguments);
            result.success(null);
        } else if (method.equals("IsUseAutoConnect")) {
            result.success(CasioLibPrefs.isUseAutoConnect(mContext));
        } else if (method.equals("SetScanMode")) {
            CasioLibPrefs.setScanMode(mContext, (int) arguments);
            result.success(null);
        } else if (method.equals("GetScanMode")) {
            result.success(CasioLibPrefs.getScanMode(mContext));
        } else if (method.equals("SetEnableAutoUpdateConnectMode")) {
            CasioLibPrefs.setEnableAutoUpdateConnectMode(mContext, (boolean) arguments);
            result.success(null);
        } else if (method.equals("IsEnableAutoUpdateConnectMode")) {
            result.success(CasioLibPrefs.isEnableAutoUpdateConnectMode(mContext));
        } else if (method.equals("SetEnableAutoUpdateScanMode")) {
            CasioLibPrefs.setEnableAutoUpdateScanMode(mContext, (boolean) arguments);
            result.success(null);
        } else if (method.equals("IsEnableAutoUpdateScanMode")) {
            result.success(CasioLibPrefs.isEnableAutoUpdateScanMode(mContext));
        } else if (method.equals("ResetBluetoothApiSettings")) {
            CasioLibPrefs.resetBluetoothApiSettings(mContext);
            result.success(null);
        } else {
            result.notImplemented();
        }
    }
}
