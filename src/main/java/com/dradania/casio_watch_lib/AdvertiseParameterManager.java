/*
 * Answers two Flutter channel calls against the advertise settings kept in CasioLibPrefs: one
 * reads all thirteen flag and value pairs into a single map, the other writes a map of the same
 * shape back. The single instance is built on first use and takes its service and application
 * context from Library at that moment, and every later call goes through that context. A write
 * runs a check pass first: the names in NAMES are turned into keys by use and param, and the
 * setters are reached only when every key yields a value of the right type. Any other method name
 * falls through to notImplemented.
 */
package com.dradania.casio_watch_lib;

import android.content.Context;

import com.dradania.casiolib.ble.client.GattClientService;
import com.dradania.casiolib.util.CasioLibPrefs;

import io.flutter.plugin.common.MethodChannel;

import java.util.HashMap;

/**
 * Bridges the Flutter method channel to the advertise-parameter settings stored in CasioLibPrefs,
 * which BleConfiguration.updateCwfsAdvertiseParameterManager applies to the watch. Each of the
 * thirteen settings is a pair: a "use" flag and an int value, keyed "UseAdvertiseParam" + name
 * and "AdvertiseParam" + name.
 */
public class AdvertiseParameterManager {
    /**
     * Shared by every caller; getInstance sets it once and nothing here resets it, so the service
     * and context captured on the first successful call stay in use afterwards.
     */
    private static AdvertiseParameterManager instance;

    /**
     * The thirteen names the check pass of SetAdvertiseParameter walks; they must match, name for
     * name, the literals spelled out in the Get and Set branches, or a key could be written
     * without having been checked first.
     */
    private static final String[] NAMES = {
        "AfterSleepResetOrKeyFunctionAdvertiseInterval",
        "AfterSleepResetOrKeyFunctionAdvertisingTime",
        "HighIntervalAdvertisementAfterLinkLossAdvertiseInterval",
        "HighIntervalAdvertisementAfterLinkLossAdvertisingTime",
        "HighIntervalAdvertisementAfterLinkLossFrequencyToAdvertise",
        "LowIntervalAdvertisementAfterLinkLossAdvertiseInterval",
        "LowIntervalAdvertisementAfterLinkLossAdvertisingTime",
        "LowIntervalAdvertisementAfterLinkLossFrequencyToAdvertise",
        "RegularBeaconAdvertisementAdvertiseInterval",
        "RegularBeaconAdvertisementAdvertisingTime",
        "AdvertiseImmediatelyAfterLinkLossAdvertiseInterval",
        "AdvertiseImmediatelyAfterLinkLossAdvertisingTime",
        "PeriodUntilSuspensionOfAutoAdvertise"
    };

    /**
     * Application context of the service, used for every CasioLibPrefs read and write made by this
     * instance.
     */
    Context mContext;
    /**
     * Taken from Library once, when the instance is built, and not refreshed if Library's field
     * later changes.
     */
    GattClientService mService;

    /**
     * Lazy singleton. The first call must come after Library's mService is set.
     */
    public static AdvertiseParameterManager getInstance() {
        // The test and assignment are not synchronized, so the first call must not race with a
        // first call on another thread.
        if (instance == null) {
            instance = new AdvertiseParameterManager();
        }
        return instance;
    }

    private AdvertiseParameterManager() {
        // If Library's mService is still null here, the next line throws NullPointerException
        // before instance is assigned, so instance stays null and a later getInstance call tries
        // again.
        mService = Library.getInstance().mService;
        mContext = mService.getApplicationContext();
    }

    /**
     * GetAdvertiseParameter answers the 26-key map; SetAdvertiseParameter takes the same map back.
     * Any other name is answered with notImplemented.
     */
    public void receiveMethod(final String method, final Object arguments, final MethodChannel.Result result) {
        if (method.equals("GetAdvertiseParameter")) {
            // Raw map of 26 entries, the flag from each is getter and the value from each get
            // getter, under the very keys SetAdvertiseParameter reads, so a map fetched here can
            // be sent straight back to set.
            HashMap value = new HashMap();
            value.put("UseAdvertiseParamAfterSleepResetOrKeyFunctionAdvertiseInterval", CasioLibPrefs.isUseAdvertiseParamAfterSleepResetOrKeyFunctionAdvertiseInterval(mContext));
            value.put("AdvertiseParamAfterSleepResetOrKeyFunctionAdvertiseInterval", CasioLibPrefs.getAdvertiseParamAfterSleepResetOrKeyFunctionAdvertiseInterval(mContext));
            value.put("UseAdvertiseParamAfterSleepResetOrKeyFunctionAdvertisingTime", CasioLibPrefs.isUseAdvertiseParamAfterSleepResetOrKeyFunctionAdvertisingTime(mContext));
            value.put("AdvertiseParamAfterSleepResetOrKeyFunctionAdvertisingTime", CasioLibPrefs.getAdvertiseParamAfterSleepResetOrKeyFunctionAdvertisingTime(mContext));
            value.put("UseAdvertiseParamHighIntervalAdvertisementAfterLinkLossAdvertiseInterval", CasioLibPrefs.isUseAdvertiseParamHighIntervalAdvertisementAfterLinkLossAdvertiseInterval(mContext));
            value.put("AdvertiseParamHighIntervalAdvertisementAfterLinkLossAdvertiseInterval", CasioLibPrefs.getAdvertiseParamHighIntervalAdvertisementAfterLinkLossAdvertiseInterval(mContext));
            value.put("UseAdvertiseParamHighIntervalAdvertisementAfterLinkLossAdvertisingTime", CasioLibPrefs.isUseAdvertiseParamHighIntervalAdvertisementAfterLinkLossAdvertisingTime(mContext));
            value.put("AdvertiseParamHighIntervalAdvertisementAfterLinkLossAdvertisingTime", CasioLibPrefs.getAdvertiseParamHighIntervalAdvertisementAfterLinkLossAdvertisingTime(mContext));
            value.put("UseAdvertiseParamHighIntervalAdvertisementAfterLinkLossFrequencyToAdvertise", CasioLibPrefs.isUseAdvertiseParamHighIntervalAdvertisementAfterLinkLossFrequencyToAdvertise(mContext));
            value.put("AdvertiseParamHighIntervalAdvertisementAfterLinkLossFrequencyToAdvertise", CasioLibPrefs.getAdvertiseParamHighIntervalAdvertisementAfterLinkLossFrequencyToAdvertise(mContext));
            value.put("UseAdvertiseParamLowIntervalAdvertisementAfterLinkLossAdvertiseInterval", CasioLibPrefs.isUseAdvertiseParamLowIntervalAdvertisementAfterLinkLossAdvertiseInterval(mContext));
            value.put("AdvertiseParamLowIntervalAdvertisementAfterLinkLossAdvertiseInterval", CasioLibPrefs.getAdvertiseParamLowIntervalAdvertisementAfterLinkLossAdvertiseInterval(mContext));
            value.put("UseAdvertiseParamLowIntervalAdvertisementAfterLinkLossAdvertisingTime", CasioLibPrefs.isUseAdvertiseParamLowIntervalAdvertisementAfterLinkLossAdvertisingTime(mContext));
            value.put("AdvertiseParamLowIntervalAdvertisementAfterLinkLossAdvertisingTime", CasioLibPrefs.getAdvertiseParamLowIntervalAdvertisementAfterLinkLossAdvertisingTime(mContext));
            value.put("UseAdvertiseParamLowIntervalAdvertisementAfterLinkLossFrequencyToAdvertise", CasioLibPrefs.isUseAdvertiseParamLowIntervalAdvertisementAfterLinkLossFrequencyToAdvertise(mContext));
            value.put("AdvertiseParamLowIntervalAdvertisementAfterLinkLossFrequencyToAdvertise", CasioLibPrefs.getAdvertiseParamLowIntervalAdvertisementAfterLinkLossFrequencyToAdvertise(mContext));
            value.put("UseAdvertiseParamRegularBeaconAdvertisementAdvertiseInterval", CasioLibPrefs.isUseAdvertiseParamRegularBeaconAdvertisementAdvertiseInterval(mContext));
            value.put("AdvertiseParamRegularBeaconAdvertisementAdvertiseInterval", CasioLibPrefs.getAdvertiseParamRegularBeaconAdvertisementAdvertiseInterval(mContext));
            value.put("UseAdvertiseParamRegularBeaconAdvertisementAdvertisingTime", CasioLibPrefs.isUseAdvertiseParamRegularBeaconAdvertisementAdvertisingTime(mContext));
            value.put("AdvertiseParamRegularBeaconAdvertisementAdvertisingTime", CasioLibPrefs.getAdvertiseParamRegularBeaconAdvertisementAdvertisingTime(mContext));
            value.put("UseAdvertiseParamAdvertiseImmediatelyAfterLinkLossAdvertiseInterval", CasioLibPrefs.isUseAdvertiseParamAdvertiseImmediatelyAfterLinkLossAdvertiseInterval(mContext));
            value.put("AdvertiseParamAdvertiseImmediatelyAfterLinkLossAdvertiseInterval", CasioLibPrefs.getAdvertiseParamAdvertiseImmediatelyAfterLinkLossAdvertiseInterval(mContext));
            value.put("UseAdvertiseParamAdvertiseImmediatelyAfterLinkLossAdvertisingTime", CasioLibPrefs.isUseAdvertiseParamAdvertiseImmediatelyAfterLinkLossAdvertisingTime(mContext));
            value.put("AdvertiseParamAdvertiseImmediatelyAfterLinkLossAdvertisingTime", CasioLibPrefs.getAdvertiseParamAdvertiseImmediatelyAfterLinkLossAdvertisingTime(mContext));
            value.put("UseAdvertiseParamPeriodUntilSuspensionOfAutoAdvertise", CasioLibPrefs.isUseAdvertiseParamPeriodUntilSuspensionOfAutoAdvertise(mContext));
            value.put("AdvertiseParamPeriodUntilSuspensionOfAutoAdvertise", CasioLibPrefs.getAdvertiseParamPeriodUntilSuspensionOfAutoAdvertise(mContext));
            // Nothing is cached, so each call reflects the preferences as they stand at that
            // moment.
            result.success(value);
        } else if (method.equals("SetAdvertiseParameter")) {
            // The cast throws ClassCastException when the arguments are not a HashMap; null
            // arguments pass the cast and then fail in the first use call below with
            // NullPointerException.
            HashMap value = (HashMap) arguments;
            // Every key is checked before any preference is written, so a missing key or a value
            // of the wrong type throws and changes nothing.
            for (String name : NAMES) {
                // The returned values are discarded; these calls run only for their casts and
                // unboxing. Keys in the map beyond the 26 expected ones are never looked at.
                use(value, name);
                param(value, name);
            }
            // Write pass: each flag is written just before its value, pair by pair in the same
            // order as NAMES, and every read below has already succeeded once in the check pass.
            CasioLibPrefs.setUseAdvertiseParamAfterSleepResetOrKeyFunctionAdvertiseInterval(mContext, use(value, "AfterSleepResetOrKeyFunctionAdvertiseInterval"));
            CasioLibPrefs.setAdvertiseParamAfterSleepResetOrKeyFunctionAdvertiseInterval(mContext, param(value, "AfterSleepResetOrKeyFunctionAdvertiseInterval"));
            CasioLibPrefs.setUseAdvertiseParamAfterSleepResetOrKeyFunctionAdvertisingTime(mContext, use(value, "AfterSleepResetOrKeyFunctionAdvertisingTime"));
            CasioLibPrefs.setAdvertiseParamAfterSleepResetOrKeyFunctionAdvertisingTime(mContext, param(value, "AfterSleepResetOrKeyFunctionAdvertisingTime"));
            CasioLibPrefs.setUseAdvertiseParamHighIntervalAdvertisementAfterLinkLossAdvertiseInterval(mContext, use(value, "HighIntervalAdvertisementAfterLinkLossAdvertiseInterval"));
            CasioLibPrefs.setAdvertiseParamHighIntervalAdvertisementAfterLinkLossAdvertiseInterval(mContext, param(value, "HighIntervalAdvertisementAfterLinkLossAdvertiseInterval"));
            CasioLibPrefs.setUseAdvertiseParamHighIntervalAdvertisementAfterLinkLossAdvertisingTime(mContext, use(value, "HighIntervalAdvertisementAfterLinkLossAdvertisingTime"));
            CasioLibPrefs.setAdvertiseParamHighIntervalAdvertisementAfterLinkLossAdvertisingTime(mContext, param(value, "HighIntervalAdvertisementAfterLinkLossAdvertisingTime"));
            CasioLibPrefs.setUseAdvertiseParamHighIntervalAdvertisementAfterLinkLossFrequencyToAdvertise(mContext, use(value, "HighIntervalAdvertisementAfterLinkLossFrequencyToAdvertise"));
            CasioLibPrefs.setAdvertiseParamHighIntervalAdvertisementAfterLinkLossFrequencyToAdvertise(mContext, param(value, "HighIntervalAdvertisementAfterLinkLossFrequencyToAdvertise"));
            CasioLibPrefs.setUseAdvertiseParamLowIntervalAdvertisementAfterLinkLossAdvertiseInterval(mContext, use(value, "LowIntervalAdvertisementAfterLinkLossAdvertiseInterval"));
            CasioLibPrefs.setAdvertiseParamLowIntervalAdvertisementAfterLinkLossAdvertiseInterval(mContext, param(value, "LowIntervalAdvertisementAfterLinkLossAdvertiseInterval"));
            CasioLibPrefs.setUseAdvertiseParamLowIntervalAdvertisementAfterLinkLossAdvertisingTime(mContext, use(value, "LowIntervalAdvertisementAfterLinkLossAdvertisingTime"));
            CasioLibPrefs.setAdvertiseParamLowIntervalAdvertisementAfterLinkLossAdvertisingTime(mContext, param(value, "LowIntervalAdvertisementAfterLinkLossAdvertisingTime"));
            CasioLibPrefs.setUseAdvertiseParamLowIntervalAdvertisementAfterLinkLossFrequencyToAdvertise(mContext, use(value, "LowIntervalAdvertisementAfterLinkLossFrequencyToAdvertise"));
            CasioLibPrefs.setAdvertiseParamLowIntervalAdvertisementAfterLinkLossFrequencyToAdvertise(mContext, param(value, "LowIntervalAdvertisementAfterLinkLossFrequencyToAdvertise"));
            CasioLibPrefs.setUseAdvertiseParamRegularBeaconAdvertisementAdvertiseInterval(mContext, use(value, "RegularBeaconAdvertisementAdvertiseInterval"));
            CasioLibPrefs.setAdvertiseParamRegularBeaconAdvertisementAdvertiseInterval(mContext, param(value, "RegularBeaconAdvertisementAdvertiseInterval"));
            CasioLibPrefs.setUseAdvertiseParamRegularBeaconAdvertisementAdvertisingTime(mContext, use(value, "RegularBeaconAdvertisementAdvertisingTime"));
            CasioLibPrefs.setAdvertiseParamRegularBeaconAdvertisementAdvertisingTime(mContext, param(value, "RegularBeaconAdvertisementAdvertisingTime"));
            CasioLibPrefs.setUseAdvertiseParamAdvertiseImmediatelyAfterLinkLossAdvertiseInterval(mContext, use(value, "AdvertiseImmediatelyAfterLinkLossAdvertiseInterval"));
            CasioLibPrefs.setAdvertiseParamAdvertiseImmediatelyAfterLinkLossAdvertiseInterval(mContext, param(value, "AdvertiseImmediatelyAfterLinkLossAdvertiseInterval"));
            CasioLibPrefs.setUseAdvertiseParamAdvertiseImmediatelyAfterLinkLossAdvertisingTime(mContext, use(value, "AdvertiseImmediatelyAfterLinkLossAdvertisingTime"));
            CasioLibPrefs.setAdvertiseParamAdvertiseImmediatelyAfterLinkLossAdvertisingTime(mContext, param(value, "AdvertiseImmediatelyAfterLinkLossAdvertisingTime"));
            CasioLibPrefs.setUseAdvertiseParamPeriodUntilSuspensionOfAutoAdvertise(mContext, use(value, "PeriodUntilSuspensionOfAutoAdvertise"));
            CasioLibPrefs.setAdvertiseParamPeriodUntilSuspensionOfAutoAdvertise(mContext, param(value, "PeriodUntilSuspensionOfAutoAdvertise"));
            // Answers with null only after all 26 setters have returned.
            result.success(null);
        } else {
            // On the Dart side this surfaces as a MissingPluginException for the unknown method
            // name.
            result.notImplemented();
        }
    }

    /**
     * Builds the flag key by prefixing the name, so "PeriodUntilSuspensionOfAutoAdvertise" gives
     * "UseAdvertiseParamPeriodUntilSuspensionOfAutoAdvertise". A missing key gives null and
     * unboxing it throws NullPointerException; a value that is not a Boolean throws
     * ClassCastException.
     */
    private static boolean use(HashMap value, String name) {
        return (Boolean) value.get("UseAdvertiseParam" + name);
    }

    /**
     * Builds the value key with the "AdvertiseParam" prefix by the same rule. The cast needs an
     * Integer: Flutter's standard codec delivers a Dart int that fits in 32 bits as Integer and a
     * larger one, such as 3000000000, as Long, which this cast rejects with ClassCastException.
     */
    private static int param(HashMap value, String name) {
        return (Integer) value.get("AdvertiseParam" + name);
    }
}
