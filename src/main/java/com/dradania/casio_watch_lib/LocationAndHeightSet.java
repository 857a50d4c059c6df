/*
 * Reads and writes the test-location and test-altitude settings held in the library's preferences,
 * chosen by Flutter channel method name. Setters take the bare value as params and reply null,
 * getters reply with the stored value, and unknown names get notImplemented.
 */
package com.dradania.casio_watch_lib;

import android.content.Context;

import com.dradania.casiolib.ble.client.GattClientService;
import com.dradania.casiolib.util.CasioLibPrefs;

import io.flutter.plugin.common.MethodChannel;

/**
 * 位置測位・高度補正管理の設定関連
 */
public class LocationAndHeightSet {

    GattClientService mService;
    /**
     * Application context taken from the service once in the private constructor; every preference
     * call in this class uses it.
     */
    Context mContext;
    private static LocationAndHeightSet instance = null;

    /**
     * Created on the first call, which needs Library's service to be set already.
     */
    public static LocationAndHeightSet getInstance() {
        if (instance == null) {
            instance = new LocationAndHeightSet();
        }
        return instance;
    }

    private LocationAndHeightSet() {
        mService = Library.getInstance().mService;
        mContext = mService.getApplicationContext();
    }

    /**
     * params is the raw value, not a map: Boolean for the Use flags, Double for latitude and
     * longitude, and Integer for distance, azimuth and altitude. A different boxed type, such as
     * an integer latitude, fails the cast and throws before anything is stored, and so does a null
     * params.
     */
    public void receiveMethod(String methodName, Object params, MethodChannel.Result result) {
        if (methodName.equals("SetLocationAndHeightUseTestPreservationLocation")) {
            boolean flag = (boolean)params;
            CasioLibPrefs.setLocationAndHeightUseTestPreservationLocation(mContext, flag);
            result.success(null);
        } else if (methodName.equals("SetLocationAndHeightUseTestCalculatesLocation")) {
            boolean flag = (boolean)params;
            CasioLibPrefs.setLocationAndHeightUseTestCalculatesLocation(mContext, flag);
            result.success(null);
        } else if (methodName.equals("SetLocationAndHeightUseTestCorrectAltitude")) {
            boolean flag = (boolean)params;
            CasioLibPrefs.setLocationAndHeightUseTestCorrectAltitude(mContext, flag);
            result.success(null);
        } else if (methodName.equals("SetLocationAndHeightTestPreservationLocationLatitude")) {
            // The latitude and longitude setters hold the test preservation location; the distance
            // and azimuth setters below hold the test calculated-location values.
            double latitude = (double)params;
            CasioLibPrefs.setLocationAndHeightTestPreservationLocationLatitude(mContext, latitude);
            result.success(null);
        } else if (methodName.equals("SetLocationAndHeightTestPreservationLocationLongitude")) {
            double longitude = (double)params;
            CasioLibPrefs.setLocationAndHeightTestPreservationLocationLongitude(mContext, longitude);
            result.success(null);
        } else if (methodName.equals("SetLocationAndHeightTestCalculatesLocationDistance")) {
            int distance = (int)params;
            CasioLibPrefs.setLocationAndHeightTestCalculatesLocationDistance(mContext, distance);
            result.success(null);
        } else if (methodName.equals("SetLocationAndHeightTestCalculatesLocationAzimuth")) {
            int azimuth = (int)params;
            CasioLibPrefs.setLocationAndHeightTestCalculatesLocationAzimuth(mContext, azimuth);
            result.success(null);
        } else if (methodName.equals("SetLocationAndHeightTestCorrectAltitude")) {
            int altitude = (int)params;
            CasioLibPrefs.setLocationAndHeightTestCorrectAltitude(mContext, altitude);
            result.success(null);
        } else if (methodName.equals("GetLocationAndHeightUseTestPreservationLocation")) {
            boolean flag = CasioLibPrefs.getLocationAndHeightUseTestPreservationLocation(mContext);
            result.success(flag);
        } else if (methodName.equals("GetLocationAndHeightUseTestCalculatesLocation")) {
            boolean flag = CasioLibPrefs.getLocationAndHeightUseTestCalculatesLocation(mContext);
            result.success(flag);
        } else if (methodName.equals("GetLocationAndHeightUseTestCorrectAltitude")) {
            boolean flag = CasioLibPrefs.getLocationAndHeightUseTestCorrectAltitude(mContext);
            result.success(flag);
        } else if (methodName.equals("GetLocationAndHeightTestPreservationLocationLatitude")) {
            double latitude = CasioLibPrefs.getLocationAndHeightTestPreservationLocationLatitude(mContext);
            result.success(latitude);
        } else if (methodName.equals("GetLocationAndHeightTestPreservationLocationLongitude")) {
            double longitude = CasioLibPrefs.getLocationAndHeightTestPreservationLocationLongitude(mContext);
            result.success(longitude);
        } else if (methodName.equals("GetLocationAndHeightTestCalculatesLocationDistance")) {
            // The stored distance is cast to int before replying, so Dart always receives an int.
            int distance = (int) CasioLibPrefs.getLocationAndHeightTestCalculatesLocationDistance(mContext);
            result.success(distance);
        } else if (methodName.equals("GetLocationAndHeightTestCalculatesLocationAzimuth")) {
            int azimuth = CasioLibPrefs.getLocationAndHeightTestCalculatesLocationAzimuth(mContext);
            result.success(azimuth);
        } else if (methodName.equals("GetLocationAndHeightTestCorrectAltitude")) {
            int altitude = CasioLibPrefs.getLocationAndHeightTestCorrectAltitude(mContext);
            result.success(altitude);
        } else {
            result.notImplemented();
        }
    }
}
