package com.dradania.casiolib.ble.client;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.location.Location;

import com.dradania.casiolib.airdata.dstinfo.CityInfo;
import com.dradania.casiolib.airdata.dstinfo.DstIdData;
import com.dradania.casiolib.airdata.dstinfo.DstRules;
import com.dradania.casiolib.application.CasioLib;
import com.dradania.casiolib.application.WatchInfo;
import com.dradania.casiolib.gts.TimeCorrectInfo;
import com.dradania.casiolib.location.LocationUtils;
import com.dradania.casiolib.util.CasioLibPrefs;
import com.dradania.casiolib.util.CasioLibUtil;
import com.dradania.casiolib.util.Log;
import java.util.Arrays;
import java.util.List;
import java.util.TimeZone;

/**
 * Builds the 14-byte DST / watch state value to send back to the watch on connect, along with a
 * listener that fills in the related per-watch values as they are read.
 */
public class DstWatchStateValuesCreator {

    private static final int CITY_NO_BIT_MASK = 255;
    private static final int CITY_NO_CLEARED_FFFB = 65531; // 0xfffb
    private static final int CITY_NO_CLEARED_FFFC = 65532; // 0xfffc
    private static final int CITY_NO_CLEARED_FFFE = 65534; // 0xfffe
    private static final int CITY_NO_FIEST_BIT_SHIFT = 0;
    private static final int CITY_NO_NONE = 65535; // 0xffff
    private static final int CITY_NO_SECOND_BIT_SHIFT = 8;
    public static final int CITY_NO_UNSUPPORT = 65533; // 0xfffd

    private static final int CN_INDEX_WATCH_NO = 0;

    private static final int DST_DIFF_BIT_MASK = 255;
    private static final int DST_RULE_BIT_MASK = 255;
    private static final int DST_SETTING_VALUE_LENGTH = 6;
    private static final int DST_STATE_BIT_MASK_AUTO_FULL = 2;
    private static final int DST_STATE_BIT_MASK_AUTO_REP = 4;
    private static final int DST_STATE_BIT_MASK_DST_ON = 1;
    /**
     * The five city numbers sit two bytes apart from index 4 (4, 6, 8, 10, 12), so the last one
     * ends at index 13 and the full value is 14 bytes.
     */
    private static final int DST_WATCH_STATE_VALUE_LENGTH = 14;
    /**
     * A 5429 value only needs to reach city slots 1 and 2 (bytes 4 to 7). Shorter values are
     * padded to 14 bytes later, and the unused slots are overwritten with CITY_NO_NONE.
     */
    private static final int DST_WATCH_STATE_VALUE_MIN_LENGTH_5429 = 8;

    private static final int DS_INDEX_CITY_NO = 1;
    private static final int DS_INDEX_DST_DIFF = 4;
    private static final int DS_INDEX_DST_RULE = 5;
    private static final int DS_INDEX_TIME_ZONE = 3;
    private static final int DS_INDEX_WATCH_NO = 0;

    private static final int DWS_INDEX_CITY_NO_1 = 4;
    private static final int DWS_INDEX_CITY_NO_2 = 6;
    private static final int DWS_INDEX_CITY_NO_3 = 8;
    private static final int DWS_INDEX_CITY_NO_4 = 10;
    private static final int DWS_INDEX_CITY_NO_5 = 12;
    private static final int DWS_INDEX_DST_STATE_HT = 2;
    private static final int DWS_INDEX_DST_STATE_WT = 3;
    private static final int DWS_INDEX_WATCH_NO_HT = 0;
    private static final int DWS_INDEX_WATCH_NO_WT = 1;

    private static final int LOCATION_AND_RADIO_INFORMATION_NO_POSITION_REASON_CANNOT_ACCESS_TZLIB = 3;
    private static final int LOCATION_AND_RADIO_INFORMATION_NO_POSITION_REASON_CANNOT_GET_LOCATION = 1;
    private static final int LOCATION_AND_RADIO_INFORMATION_NO_POSITION_REASON_DONT_MATCH_TZLIB = 2;

    private static final int TIME_DEVISION_NUMBER = 15;
    private static final int WATCH_NO_BIT_MASK = 255;
    private static final int WATCH_NO_PRESET_MAX = 40; // 0x28

    /**
     * Only static members, so it is never instantiated.
     */
    private DstWatchStateValuesCreator() {
        super();
    }

    private static DstRules getDstRules() {
        return CasioLib.getInstance().getAirData().getDstInfo().getDstRules();
    }

    private static List<CityInfo> getCityInfoList() {
        return CasioLib.getInstance().getAirData().getDstInfo().getCityInfoList();
    }

    /** Get City Info of the Home Time of this device. */
    @Deprecated
    public static CityInfo getHTCityInfo(Context context) {
        // This overload always resolves with the GPW_2000 device type.
        return getHTCityInfo(context, CasioLibUtil.DeviceType.GPW_2000);
    }

    /** Get City Info of the Home Time of this device. */
    public static CityInfo getHTCityInfo(Context context, CasioLibUtil.DeviceType deviceType) {
        Location location = getTestLocationForHTCity(context);
        // Without a test location the GTS home city is used; otherwise the city is resolved
        // through the time zone library at that position.
        if (location == null) {
            return TimeCorrectInfo.getInstance().getGtsCityInfo().getCityInfo();
        }
        DstIdData idData = DstIdData.load(context, deviceType);
        return CityInfo.createCityInfoFromTzLib(null, location.getLatitude(), location.getLongitude(), idData);
    }

    /** Get City Info of the Home Time for the given time zone. */
    public static CityInfo getHTCityInfo(TimeZone timeZone) {
        // The first ANDROID-type city whose zone id equals the given zone wins. If none matches, a
        // dummy with CITY_NO_UNSUPPORT is built, so the result is never null. timeZone must not be
        // null.
        String id = timeZone.getID();
        CityInfo cityInfo = null;
        List<CityInfo> list = getCityInfoList();
        for (CityInfo ci : list) {
            if (ci.getCityType() == CityInfo.CityType.ANDROID && id.equals(ci.getTimeZoneId())) {
                cityInfo = ci;
                break;
            }
        }
        if (cityInfo == null) {
            cityInfo = CityInfo.createDummyCityInfoFromTimeZone(CITY_NO_UNSUPPORT, timeZone,
                    getDstRules().getDstRuleFromTimeZone(timeZone));
        }

        Log.d(Log.Tag.OTHER, "getHTCityInfo id=" + id + ", city-no=" + cityInfo.getCityNo());

        return cityInfo;
    }

    private static CityInfo getCityInfo(int cityNo) {
        return getCityInfo(cityNo, true);
    }

    /**
     * With isCreateDummy false this returns null for an unknown city number. With true it returns
     * a dummy with zero time zone, DST difference and rule.
     */
    private static CityInfo getCityInfo(int cityNo, boolean isCreateDummy) {
        CityInfo cityInfo = null;
        List<CityInfo> list = getCityInfoList();
        for (CityInfo cli : list) {
            if (cli.getCityNo() == cityNo) {
                cityInfo = cli;
                break;
            }
        }
        if (isCreateDummy && cityInfo == null) {
            return CityInfo.createDummyCityInfoFrom(cityNo, 0, 0, 0);
        }
        return cityInfo;
    }

    private static void setCtsLtiDataOnConnectForWatchInfo(GattClientService gattService,
            BluetoothDevice device,
            int zoneRawOffset, int diffSummer, boolean isDstOn) {
        boolean useTestLocationForHTCity = CasioLibPrefs.isUseTestLocationForHTCity(gattService);
        WatchInfo watchInfo = gattService.getWatchInfo(device);
        // The DST offset is passed only while DST is on, else 0.
        int imageDate = isDstOn ? diffSummer : 0;
        // DEVICE only under the same condition that picks the Android time zone for DST; otherwise
        // TZ_LIB.
        WatchInfo.TzProvider tzProvider = (TimeCorrectInfo.getInstance().isCityInfoByOsTimezone() && !useTestLocationForHTCity) ?
                WatchInfo.TzProvider.DEVICE : WatchInfo.TzProvider.TZ_LIB;
        watchInfo.setCtsLtiDataOnConnect(zoneRawOffset, imageDate, tzProvider);
    }

    /** Creates the DST / Watch State values from the value read on 5427. */
    public static DstWatchStateValues getDstWatchStateValuesOn5427(GattClientService gattService,
            ConnectWatchClient connectWatchClient, byte[] value) {
        Log.d(Log.Tag.BLUETOOTH, "getDstWatchStateValuesOn5427  value:" + CasioLibUtil.toHexString(value));
        // 5427 reads city slot 5 at index 12, so the full 14 bytes are required here.
        if (value == null || value.length < DST_WATCH_STATE_VALUE_LENGTH) {
            Log.d(Log.Tag.BLUETOOTH, "  invalid value.");
            return null;
        }

        final DstWatchStateSettings dstWatchStateSettings = new DstWatchStateSettings();
        final CityInfo cityInfo41 = getHTCityInfo(gattService, connectWatchClient.getDeviceType());
        int watchNoHT = getDstWatchStateWatchNo(value, DWS_INDEX_WATCH_NO_HT);
        int cityNoHT = getDstWatchStateCityNo(value, DWS_INDEX_CITY_NO_2);
        int cityNo42 = getDstWatchStateCityNo(value, DWS_INDEX_CITY_NO_4);
        int cityNo43 = getDstWatchStateCityNo(value, DWS_INDEX_CITY_NO_5);
        int cityNoHTAndroid = CityInfo.getAndroidCityNoFromIOS(cityNoHT);
        int cityNo42Android = CityInfo.getAndroidCityNoFromIOS(cityNo42);
        int cityNo43Android = CityInfo.getAndroidCityNoFromIOS(cityNo43);

        // Works on a 14-byte copy, so the caller's array is left as read.
        byte[] newValue = Arrays.copyOf(value, DST_WATCH_STATE_VALUE_LENGTH);
        // On 5427 the home time is held as watch no. 41.
        setDstWatchStateWatchNo(newValue, DWS_INDEX_WATCH_NO_HT, 41);
        // Only a home slot that already held watch no. 41 with a different city is reset to Auto.
        // Watch city numbers are converted with getAndroidCityNoFromIOS before the comparison.
        if (watchNoHT == 41 && cityNoHTAndroid != cityInfo41.getCityNo()) {
            // The home time city has changed, so its DST state goes back to Auto.
            setDstWatchStateDstStateAuto(newValue, DWS_INDEX_DST_STATE_HT, cityInfo41.getCityNo(),
                    dstWatchStateSettings.mUseAutoRep, true);
        }
        // On 5427 slot 1 is cleared and the home city goes into slot 2. On 5429 the home city uses
        // slot 1 and the world city uses slot 2.
        setDstWatchStateCityNo(newValue, DWS_INDEX_CITY_NO_1, CITY_NO_NONE);
        setDstWatchStateCityNo(newValue, DWS_INDEX_CITY_NO_2, cityInfo41.getCityNo());
        setDstWatchStateCityNo(newValue, DWS_INDEX_CITY_NO_4, cityNo42Android);
        setDstWatchStateCityNo(newValue, DWS_INDEX_CITY_NO_5, cityNo43Android);
        // getCityInfo(int) falls back to a dummy, so these are never null inside the listener.
        final CityInfo cityInfo42 = getCityInfo(cityNo42Android);
        final CityInfo cityInfo43 = getCityInfo(cityNo43Android);
        // An unsupported home city has no number the watch can resolve, so while its state is Auto
        // the DST on/off is worked out here from the current time. It uses the Android time zone
        // when the city follows the OS zone and no test location is in use, and the city's own
        // rules otherwise.
        if (cityInfo41.getCityNo() == CITY_NO_UNSUPPORT
                && isDstWatchStateDstStateAuto(newValue, DWS_INDEX_DST_STATE_HT, dstWatchStateSettings.mUseAutoRep)) {
            TimeCorrectInfo timeCorrectInfo = TimeCorrectInfo.getInstance();
            boolean useTestLocationForHTCity = CasioLibPrefs.isUseTestLocationForHTCity(gattService);
            boolean isDstOn = timeCorrectInfo.isCityInfoByOsTimezone() && !useTestLocationForHTCity
                    ? cityInfo41.isSummerTimeOnAndroidTimeZone(timeCorrectInfo.currentTimeMillis())
                    : cityInfo41.isSummerTime(timeCorrectInfo.currentTimeMillis(), null);
            setDstWatchStateDstStateDstOn(newValue, DWS_INDEX_DST_STATE_HT, isDstOn);
        }
        updateDstStateIfAutoOn5427(newValue, dstWatchStateSettings.mUseAutoRep);
        // This reads the DST-on bit from newValue, so it must stay after the Auto reset, the
        // unsupported-city DST update and updateDstStateIfAutoOn5427, or the watch info would get
        // a stale state.
        setCtsLtiDataOnConnectForWatchInfo(gattService, connectWatchClient.getDevice(),
                cityInfo41.getTimeZone(null), cityInfo41.getDstDiff(null),
                isDstWatchStateDstStateDstOn(newValue, DWS_INDEX_DST_STATE_HT));

        OnReadDstSettingsListenerBase<DstWatchStateValuesOnSingleValue> listener =
                new OnReadDstSettingsListenerBase<DstWatchStateValuesOnSingleValue>() {

            @Override
            public void onReadDstSettings(DstWatchStateValuesOnSingleValue dstWatchStateValues,
                    byte[] valueOnHTDstSetting, byte[] valueOnWTDstSetting,
                    List<byte[]> radioInformationValues, Runnable callback) {
                // Cleared first so a repeated read does not add duplicates. Entries go in
                // watch-number order 41, 42, 43, each setting before its name.
                dstWatchStateValues.clear();
                dstWatchStateValues.addDstSettingValue(createDstSettingValue(41, cityInfo41));
                dstWatchStateValues.addCityNameValue(createCityNameValue(41, cityInfo41, false, null));
                dstWatchStateValues.addDstSettingValue(createDstSettingValue(42, cityInfo42));
                dstWatchStateValues.addCityNameValue(createCityNameValue(42, cityInfo42, false, null));
                // Only watch no. 43 is built with the setting value read from the watch.
                dstWatchStateValues.addDstSettingValue(createDstSettingValue(43, cityInfo43, valueOnWTDstSetting));
                dstWatchStateValues.addCityNameValue(createCityNameValue(43, cityInfo43, false, null));
                dstWatchStateValues.dump();
                callback.run();
            }

        };
        return new DstWatchStateValuesOnSingleValue(newValue, dstWatchStateSettings, listener);
    }

    /** Creates the DST / Watch State values from the value read on 5429. */
    public static DstWatchStateValues getDstWatchStateValues(final GattClientService gattService,
            final ConnectWatchClient connectWatchClient, byte[] value) {
        final CasioLibUtil.DeviceType deviceType = connectWatchClient.getDeviceType();
        Log.d(Log.Tag.BLUETOOTH,
                "getDstWatchStateValues value:" + CasioLibUtil.toHexString(value) + ", deviceType:" + deviceType);
        if (value == null || value.length < DST_WATCH_STATE_VALUE_MIN_LENGTH_5429) {
            Log.w(Log.Tag.BLUETOOTH, "  invalid value.");
            return null;
        }

        final DstWatchStateSettings dstWatchStateSettings = new DstWatchStateSettings(deviceType);
        final CityInfo cityInfoHT = getHTCityInfo(gattService, deviceType);
        int cityNoHT = getDstWatchStateCityNo(value, DWS_INDEX_CITY_NO_1);
        int cityNoWT = getDstWatchStateCityNo(value, DWS_INDEX_CITY_NO_2);
        int cityNoHTAndroid = CityInfo.getAndroidCityNoFromIOS(cityNoHT);
        int cityNoWTAndroid = CityInfo.getAndroidCityNoFromIOS(cityNoWT);
        final CityInfo cityInfoWT = getCityInfo(cityNoWTAndroid);

        byte[] newValue = Arrays.copyOf(value, DST_WATCH_STATE_VALUE_LENGTH);
        // On 5429 the home and world time slots always carry watch numbers 0 and 1, whatever the
        // watch sent.
        setDstWatchStateWatchNo(newValue, DWS_INDEX_WATCH_NO_HT, DstWatchStateValues.WATCH_NO_HT);
        setDstWatchStateWatchNo(newValue, DWS_INDEX_WATCH_NO_WT, DstWatchStateValues.WATCH_NO_WT);
        if (cityNoHTAndroid != cityInfoHT.getCityNo()) {
            // The home time city has changed, so its DST state goes back to Auto.
            setDstWatchStateDstStateAuto(newValue, DWS_INDEX_DST_STATE_HT, cityInfoHT.getCityNo(),
                    dstWatchStateSettings.mUseAutoRep, true);
        }
        setDstWatchStateCityNo(newValue, DWS_INDEX_CITY_NO_1, cityInfoHT.getCityNo());
        setDstWatchStateCityNo(newValue, DWS_INDEX_CITY_NO_2, cityNoWTAndroid);
        // These slots may hold the zero padding added by copyOf, so they are always written as
        // CITY_NO_NONE.
        setDstWatchStateCityNo(newValue, DWS_INDEX_CITY_NO_3, CITY_NO_NONE);
        setDstWatchStateCityNo(newValue, DWS_INDEX_CITY_NO_4, CITY_NO_NONE);
        setDstWatchStateCityNo(newValue, DWS_INDEX_CITY_NO_5, CITY_NO_NONE);
        if (cityInfoHT.getCityNo() == CITY_NO_UNSUPPORT
                && isDstWatchStateDstStateAuto(newValue, DWS_INDEX_DST_STATE_HT, dstWatchStateSettings.mUseAutoRep)) {
            TimeCorrectInfo timeCorrectInfo = TimeCorrectInfo.getInstance();
            boolean useTestLocationForHTCity = CasioLibPrefs.isUseTestLocationForHTCity(gattService);
            boolean isDstOn = timeCorrectInfo.isCityInfoByOsTimezone() && !useTestLocationForHTCity
                    ? cityInfoHT.isSummerTimeOnAndroidTimeZone(timeCorrectInfo.currentTimeMillis())
                    : cityInfoHT.isSummerTime(timeCorrectInfo.currentTimeMillis(), null);
            setDstWatchStateDstStateDstOn(newValue, DWS_INDEX_DST_STATE_HT, isDstOn);
        }
        // Must run before setCtsLtiDataOnConnectForWatchInfo, which reads the home time DST-on bit
        // it may change.
        updateDstStateIfAutoOn5429(newValue, dstWatchStateSettings.mUseAutoRep);
        setCtsLtiDataOnConnectForWatchInfo(gattService, connectWatchClient.getDevice(),
                cityInfoHT.getTimeZone(null), cityInfoHT.getDstDiff(null),
                isDstWatchStateDstStateDstOn(newValue, DWS_INDEX_DST_STATE_HT));

        OnReadDstSettingsListenerBase<DstWatchStateValuesOnSingleValue> listener =
                new OnReadDstSettingsListenerBase<DstWatchStateValuesOnSingleValue>() {

            private boolean mCheckedIsJapan = false;
            private boolean mIsJapan = false;

            // The result is looked up once and then cached.
            private boolean isJapan() {
                if (!mCheckedIsJapan) {
                    mIsJapan = LocationUtils.isJapanForHomeTimeOnSensorSettings(gattService,
                            gattService.getServiceHandler());
                    mCheckedIsJapan = true;
                }
                return mIsJapan;
            }

            @Override
            public void onReadDstSettings(final DstWatchStateValuesOnSingleValue dstWatchStateValues,
                    byte[] valueOnHTDstSetting, byte[] valueOnWTDstSetting,
                    final List<byte[]> radioInformationValues, final Runnable callback) {
                dstWatchStateValues.clear();
                dstWatchStateValues.addDstSettingValue(
                        createDstSettingValue(DstWatchStateValues.WATCH_NO_HT, cityInfoHT));
                dstWatchStateValues.addDstSettingValue(
                        createDstSettingValue(DstWatchStateValues.WATCH_NO_WT, cityInfoWT, valueOnWTDstSetting));
                // When location and radio information is enabled, the dump and callback run inside
                // the asynchronous onCreate, and the return below stops them running a second time
                // on this path.
                if (dstWatchStateSettings.mSetLocationAndRadioInformation) {
                    RemoteValueCache valueCache = connectWatchClient.getRemoteValueCache();
                    // Resolved before the asynchronous call so the result can be captured by the
                    // callback below.
                    final CityInfo updatedCityInfoWT = updateCityInfoOnExtraData(valueCache, cityInfoWT,
                            DstWatchStateValues.WATCH_NO_WT, cityInfoWT.getCityNo());
                    createLocationAndRadioInformationHomeTimeValue(gattService, connectWatchClient,
                            DstWatchStateValues.WATCH_NO_HT, cityInfoHT,
                            dstWatchStateSettings.mSetLocationAndRadioInformationOnHighAccuracy, deviceType,
                            new IOnCreateLocationAndRadioInformationHomeTimeValue() {
                        @Override
                        public void onCreate(byte[] valueHTLocationAndRadioInformation) {
                            byte[] valueWTLocationAndRadioInformation;
                            // With fewer than two radio values read, the world time entry is built
                            // from city info; otherwise the second read value, the world time one,
                            // is reused.
                            if (radioInformationValues.size() < 2) {
                                valueWTLocationAndRadioInformation = createLocationAndRadioInformationWorldTimeValue(
                                        DstWatchStateValues.WATCH_NO_WT, updatedCityInfoWT, deviceType);
                            } else {
                                valueWTLocationAndRadioInformation = radioInformationValues.get(1);
                            }
                            // The home time entry is always added before the world time entry.
                            dstWatchStateValues.addLocationAndRadioInformationValue(
                                    valueHTLocationAndRadioInformation);
                            dstWatchStateValues.addLocationAndRadioInformationValue(
                                    valueWTLocationAndRadioInformation);
                            dstWatchStateValues.dump();
                            callback.run();
                        }
                    });
                    return;
                }
                dstWatchStateValues.dump();
                callback.run();
            }

            @Override
            public void onReadCityName(DstWatchStateValuesOnSingleValue dstWatchStateValues,
                    byte[] valueOnHTCityName, byte[] valueOnWTCityName) {
                // City names are only added when the settings allow it. The dump runs either way,
                // and this callback takes no Runnable to continue with.
                if (dstWatchStateSettings.mReadAndWriteCityName) {
                    dstWatchStateValues.addCityNameValue(createCityNameValue(DstWatchStateValues.WATCH_NO_HT,
                            cityInfoHT, null, dstWatchStateValues.isDstStateHTDstOn(), deviceType));
                    RemoteValueCache valueCache = connectWatchClient.getRemoteValueCache();
                    CityInfo updatedCityInfoWT = updateCityInfoOnExtraData(valueCache, cityInfoWT,
                            DstWatchStateValues.WATCH_NO_WT, cityInfoWT.getCityNo());
                    dstWatchStateValues.addCityNameValue(createCityNameValue(DstWatchStateValues.WATCH_NO_WT,
                            updatedCityInfoWT, valueOnWTCityName, dstWatchStateValues.isDstStateWTDstOn(),
                            deviceType));
                }
                dstWatchStateValues.dump();
            }

            @Override
            public void onReadSettingForSensor(DstWatchStateValuesOnSingleValue dstWatchStateValues,
                    byte[] valueOnRead) {
                Log.d(Log.Tag.BLUETOOTH, "Setting for Sensor before : " + CasioLibUtil.toHexString(valueOnRead));
                // The return value is not used, so any change lands in valueOnRead itself, as the
                // before and after logs show.
                if (dstWatchStateSettings.mReadAndWriteSettingForSensor) {
                    RemoteCasioWatchFeaturesService.updateSettingForSensorValueForHomeTime(
                            valueOnRead, isJapan());
                }
                Log.d(Log.Tag.BLUETOOTH, "Setting for Sensor after  : " + CasioLibUtil.toHexString(valueOnRead));
            }

            @Override
            public void onReadSettingForUserProfile(DstWatchStateValuesOnSingleValue dstWatchStateValues,
                    byte[] valueOnRead) {
                Log.d(Log.Tag.BLUETOOTH, "Setting for User Profile before : " + CasioLibUtil.toHexString(valueOnRead));
                if (dstWatchStateSettings.mReadAndWriteSettingForUserProfile) {
                    RemoteCasioWatchFeaturesService.updateSettingForUserProfile(valueOnRead, isJapan());
                }
                Log.d(Log.Tag.BLUETOOTH, "Setting for User Profile after  : " + CasioLibUtil.toHexString(valueOnRead));
            }

            @Override
            public void onReadTideData(DstWatchStateValuesOnSingleValue dstWatchStateValues,
                    byte[] tideData) {
                Log.d(Log.Tag.BLUETOOTH, "TIDE Data before : " + CasioLibUtil.toHexString(tideData));
                if (dstWatchStateSettings.mReadAndWriteTideData) {
                    RemoteCasioWatchFeaturesService.updateTideDataOnTideSettingsWithoutUnit(tideData,
                            isJapan());
                }
                Log.d(Log.Tag.BLUETOOTH, "TIDE Data after  : " + CasioLibUtil.toHexString(tideData));
            }

        };
        return new DstWatchStateValuesOnSingleValue(newValue, dstWatchStateSettings, listener);
    }

    /**
     * Called once the home time location and radio information value is ready, which may be after
     * an asynchronous lookup.
     */
    private interface IOnCreateLocationAndRadioInformationHomeTimeValue {
        void onCreate(byte[] value);
    }

    /** DST / Watch State Values interface */
    public static abstract class DstWatchStateValues {

        /**
         * Watch numbers for the home and world time slots used on 5429.
         */
        protected static final int WATCH_NO_HT = 0;

        protected static final int WATCH_NO_WT = 1;

        abstract public boolean isDstStateHTDstOn();

        abstract public boolean isDstStateHTAuto();

        abstract public void requestWriteWfs(ConnectWatchClient connectWatchClient,
                IOnWriteDstWatchStateValuesListener listener);

    }

}
