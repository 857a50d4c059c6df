/*
 * Bridges Flutter method-channel calls to the stored location-and-height settings kept in
 * CasioLibPrefs. A single lazily created instance captures Library's service and its application
 * context when first built, so Library.getInstance().mService must already be set by then.
 * receiveMethod dispatches on the method name: getters answer with the stored value, setters store
 * the argument and answer null, and unknown names get notImplemented. Horizontal accuracy,
 * vertical accuracy and power requirement are stored as ints 0 to 3 but exchanged with Dart as the
 * strings NoRequirement, Low, Medium and High through paired convert overloads that log and fall
 * back to High on anything unmapped.
 */
package com.dradania.casio_watch_lib;

import android.content.Context;
import android.location.Criteria;
import android.os.Build;

import com.dradania.casiolib.ble.client.GattClientService;
import com.dradania.casiolib.util.CasioLibPrefs;
import com.dradania.casiolib.util.Log;

import io.flutter.plugin.common.MethodChannel;

public class LocationAndHeightSettingsAndroid {
    /**
     * Shared instance, created by the first getInstance call.
     */
    private static LocationAndHeightSettingsAndroid instance;

    /**
     * The constructor runs only once, so a service later placed in Library is not picked up by
     * this instance.
     */
    public static LocationAndHeightSettingsAndroid getInstance() {
        if (instance == null) {
            instance = new LocationAndHeightSettingsAndroid();
        }
        return instance;
    }

    /**
     * mService is used for the horizontal-accuracy read behind "Accuracy"; every other preference
     * access in receiveMethod goes through mContext.
     */
    GattClientService mService;
    Context mContext;

    private LocationAndHeightSettingsAndroid() {
        mService = Library.getInstance().mService;
        // Throws NullPointerException here if Library has no service yet, leaving instance null so
        // the next getInstance call tries again.
        mContext = mService.getApplicationContext();
    }

    /**
     * Fixed answer given for "Accuracy" on API level 34 and above.
     */
    final String accuracyFineString = "Fine";

    private String getAccuracyString() {
        // From API level 34 the stored horizontal accuracy is not consulted at all and "Accuracy"
        // always reports Fine.
        if (Build.VERSION.SDK_INT >= 34) {
            return accuracyFineString;
        }
        return getAccuracyStringBefore34();
    }

    private String getAccuracyStringBefore34() {
        // The stored level (0 to 3, matching Criteria's NO_REQUIREMENT and
        // ACCURACY_LOW/MEDIUM/HIGH) is handed to Criteria, which derives the coarse or fine
        // accuracy that convertAccuracy turns into a string.
        Criteria criteria = new Criteria();
        criteria.setHorizontalAccuracy(CasioLibPrefs.getLocationAndHeightHorizontalAccuracy(mService));
        return convertAccuracy(criteria.getAccuracy());
    }

    /**
     * Setters cast value directly: Integer for minimum time, minimum distance and the two accuracy
     * filters, Boolean for the flags, String for the level settings and any Number for TimeFilter
     * and Timeout; a value of another type throws ClassCastException before result is answered.
     */
    public void receiveMethod(String method, Object value, MethodChannel.Result result) {
        if (method.equals("MinimumTime")) {
            result.success(CasioLibPrefs.getLocationAndHeightMinimumTime(mContext));
        } else if (method.equals("SetMinimumTime")) {
            CasioLibPrefs.setLocationAndHeightMinimumTime(mContext, (Integer) value);
            result.success(null);
        } else if (method.equals("MinimumDistance")) {
            result.success(CasioLibPrefs.getLocationAndHeightMinimumDistance(mContext));
        } else if (method.equals("SetMinimumDistance")) {
            CasioLibPrefs.setLocationAndHeightMinimumDistance(mContext, (Integer) value);
            result.success(null);
        } else if (method.equals("Accuracy")) {
            result.success(getAccuracyString());
        } else if (method.equals("AltitudeRequired")) {
            result.success(CasioLibPrefs.getLocationAndHeightAltitudeRequired(mContext));
        } else if (method.equals("SetAltitudeRequired")) {
            CasioLibPrefs.setLocationAndHeightAltitudeRequired(mContext, (Boolean) value);
            result.success(null);
        } else if (method.equals("CostAllowed")) {
            result.success(CasioLibPrefs.getLocationAndHeightCostAllowed(mContext));
        } else if (method.equals("SetCostAllowed")) {
            CasioLibPrefs.setLocationAndHeightCostAllowed(mContext, (Boolean) value);
            result.success(null);
        } else if (method.equals("HorizontalAccuracy")) {
            // The stored int is sent as its string, for example a stored 2 reaches Dart as
            // "Medium".
            result.success(convertHorizontalAccuracy(CasioLibPrefs.getLocationAndHeightHorizontalAccuracy(mContext)));
        } else if (method.equals("SetHorizontalAccuracy")) {
            // The string is turned back into an int before storing; an unknown string such as
            // "high" (matching is case-sensitive) is stored as 3 after a warning.
            CasioLibPrefs.setLocationAndHeightHorizontalAccuracy(mContext, convertHorizontalAccuracy((String)value));
            result.success(null);
        } else if (method.equals("PowerRequirement")) {
            result.success(convertPowerRequirement(CasioLibPrefs.getLocationAndHeightPowerRequirement(mContext)));
        } else if (method.equals("SetPowerRequirement")) {
            CasioLibPrefs.setLocationAndHeightPowerRequirement(mContext, convertPowerRequirement((String)value));
            result.success(null);
        } else if (method.equals("VerticalAccuracy")) {
            result.success(convertVerticalAccuracy(CasioLibPrefs.getLocationAndHeightVerticalAccuracy(mContext)));
        } else if (method.equals("SetVerticalAccuracy")) {
            CasioLibPrefs.setLocationAndHeightVerticalAccuracy(mContext, convertVerticalAccuracy((String)value));
            result.success(null);
        } else if (method.equals("TimeFilter")) {
            result.success(CasioLibPrefs.getLocationAndHeightTimeFilter(mContext));
        } else if (method.equals("SetTimeFilter")) {
            // Number is accepted because the Flutter standard codec delivers small Dart ints as
            // Integer and larger ones as Long; both are widened to long.
            CasioLibPrefs.setLocationAndHeightTimeFilter(mContext, ((Number) value).longValue());
            result.success(null);
        } else if (method.equals("HorizontalAccuracyFilter")) {
            result.success(CasioLibPrefs.getLocationAndHeightHorizontalAccuracyFilter(mContext));
        } else if (method.equals("SetHorizontalAccuracyFilter")) {
            CasioLibPrefs.setLocationAndHeightHorizontalAccuracyFilter(mContext, (Integer) value);
            result.success(null);
        } else if (method.equals("VerticalAccuracyFilter")) {
            result.success(CasioLibPrefs.getLocationAndHeightVerticalAccuracyFilter(mContext));
        } else if (method.equals("SetVerticalAccuracyFilter")) {
            CasioLibPrefs.setLocationAndHeightVerticalAccuracyFilter(mContext, (Integer) value);
            result.success(null);
        } else if (method.equals("KalmanFilter")) {
            result.success(CasioLibPrefs.getLocationAndHeightKalmanFilter(mContext));
        } else if (method.equals("SetKalmanFilter")) {
            CasioLibPrefs.setLocationAndHeightKalmanFilter(mContext, (Boolean) value);
            result.success(null);
        } else if (method.equals("Timeout")) {
            result.success(CasioLibPrefs.getLocationAndHeightTimeout(mContext));
        } else if (method.equals("SetTimeout")) {
            CasioLibPrefs.setLocationAndHeightTimeout(mContext, ((Number) value).longValue());
            result.success(null);
        } else {
            // Unknown method names are reported to Dart as not implemented rather than as an
            // error.
            result.notImplemented();
        }
    }

    /**
     * Maps Criteria's ACCURACY_FINE and ACCURACY_COARSE to "Fine" and "Coarse"; any other value
     * logs a warning and is reported as "Fine".
     */
    private String convertAccuracy(int nativeValue) {
        switch (nativeValue) {
            case Criteria.ACCURACY_FINE -> {
                return "Fine";
            }
            case Criteria.ACCURACY_COARSE -> {
                return "Coarse";
            }
        }
        Log.w(Log.Tag.OTHER, "GetHorizontalAccuracy no mapped. nativeAccuracy=" + nativeValue);
        return "Fine";
    }

    /*
    ACCURACY_HIGH
    ACCURACY_LOW
    ACCURACY_MEDIUM    測位精度: 要求精度
     */
    private final int noRequirementValue = 0;
    /**
     * Stored levels 1 to 3 have the same values as Criteria's ACCURACY_LOW, ACCURACY_MEDIUM and
     * ACCURACY_HIGH, and 0 matches NO_REQUIREMENT; they are used for both horizontal and vertical
     * accuracy.
     */
    private final int accuracyLowValue = 1;
    private final int accuracyMediumValue = 2;
    private final int accuracyHighValue = 3;

    /*
    POWER_HIGH
    POWER_LOW
    POWER_MEDIUM             電力消費(消費電力): 要求消費電力
     */
    private final int powerLowValue = 1;
    /**
     * Power levels have the same numbers as Criteria's POWER_LOW, POWER_MEDIUM and POWER_HIGH, and
     * share 0 (noRequirementValue) with the accuracy levels.
     */
    private final int powerMediumValue = 2;
    private final int powerHighValue = 3;

    /**
     * These strings are shared by the accuracy and power conversions, so power levels also appear
     * to Dart as Low, Medium and High.
     */
    private final String noRequirementString = "NoRequirement";
    private final String accuracyLowString = "Low";
    private final String accuracyMediumString = "Medium";
    private final String accuracyHighString = "High";


    /**
     * The int fields above must stay final with constant initialisers, since that is what lets
     * them serve as case labels here.
     */
    private String convertHorizontalAccuracy(int nativeValue) {
        switch (nativeValue) {
            case noRequirementValue -> {
                return noRequirementString;
            }
            case accuracyLowValue -> {
                return accuracyLowString;
            }
            case accuracyMediumValue -> {
                return accuracyMediumString;
            }
            case accuracyHighValue -> {
                return accuracyHighString;
            }
        }
        Log.w(Log.Tag.OTHER, "convertHorizontalAccuracy no mapped. nativeAccuracy=" + nativeValue);
        // Any value outside 0 to 3 is reported as High, so Dart never receives an unknown string.
        return accuracyHighString;
    }

    /**
     * Calls equals on value, so a null argument throws NullPointerException instead of reaching
     * the fallback.
     */
    private int convertHorizontalAccuracy(String value) {
        if (value.equals(noRequirementString)) {
            return noRequirementValue;
        }
        if (value.equals(accuracyLowString)) {
            return accuracyLowValue;
        }
        if (value.equals(accuracyMediumString)) {
            return accuracyMediumValue;
        }
        if (value.equals(accuracyHighString)) {
            return accuracyHighValue;
        }
        Log.w(Log.Tag.OTHER, "convertHorizontalAccuracy no mapped. accuracy=" + value);
        return accuracyHighValue;
    }

    /**
     * Same mapping as the horizontal accuracy conversion; only the constants differ in name, not
     * in value.
     */
    private String convertPowerRequirement(int nativeRequirement) {
        switch (nativeRequirement) {
            case noRequirementValue -> {
                return noRequirementString;
            }
            case powerLowValue -> {
                return accuracyLowString;
            }
            case powerMediumValue -> {
                return accuracyMediumString;
            }
            case powerHighValue -> {
                return accuracyHighString;
            }
        }
        Log.w(Log.Tag.OTHER, "convertPowerRequirement no mapped. nativeRequirement=" + nativeRequirement);
        // Unmapped stored values, for example 7, are shown to Dart as High.
        return accuracyHighString;
    }

    /**
     * Reverse of the method above; "NoRequirement" stores 0 and any unknown string stores
     * powerHighValue (3).
     */
    private int convertPowerRequirement(String value) {
        if (value.equals(noRequirementString)) {
            return noRequirementValue;
        }
        if (value.equals(accuracyLowString)) {
            return powerLowValue;
        }
        if (value.equals(accuracyMediumString)) {
            return powerMediumValue;
        }
        if (value.equals(accuracyHighString)) {
            return powerHighValue;
        }
        Log.w(Log.Tag.OTHER, "convertPowerRequirement no mapped. requirement=" + value);
        return powerHighValue;
    }

    /**
     * Vertical accuracy uses exactly the same 0 to 3 table and High fallback as horizontal
     * accuracy.
     */
    private String convertVerticalAccuracy(int nativeRequirement) {
        switch (nativeRequirement) {
            case noRequirementValue -> {
                return noRequirementString;
            }
            case accuracyLowValue -> {
                return accuracyLowString;
            }
            case accuracyMediumValue -> {
                return accuracyMediumString;
            }
            case accuracyHighValue -> {
                return accuracyHighString;
            }
        }
        Log.w(Log.Tag.OTHER, "convertVerticalAccuracy no mapped. nativeAccuracy=" + nativeRequirement);
        return accuracyHighString;
    }

    /**
     * A null string throws NullPointerException at the first equals call; unknown strings store 3.
     */
    private int convertVerticalAccuracy(String accuracy) {
        if (accuracy.equals(noRequirementString)) {
            return noRequirementValue;
        }
        if (accuracy.equals(accuracyLowString)) {
            return accuracyLowValue;
        }
        if (accuracy.equals(accuracyMediumString)) {
            return accuracyMediumValue;
        }
        if (accuracy.equals(accuracyHighString)) {
            return accuracyHighValue;
        }
        Log.w(Log.Tag.OTHER, "convertVerticalAccuracy no mapped. accuracy=" + accuracy);
        return accuracyHighValue;
    }
}
