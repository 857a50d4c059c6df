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
import java.util.ArrayList;
import static com.dradania.casiolib.ble.client.DstWatchStateValuesCreator.DstWatchStateValues.WATCH_NO_HT;
import static com.dradania.casiolib.ble.client.DstWatchStateValuesCreator.DstWatchStateValues.WATCH_NO_WT;
import android.text.TextUtils;
import com.dradania.casiolib.util.CasioLibUtil.DeviceType;
import java.util.Locale;
import com.dradania.casiolib.application.DSTCityInfo;
import com.dradania.casiolib.ble.common.BleConstants;
import com.dradania.casiolib.gts.GpsClient;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Calendar;
import jp.co.dradania.tzlibandroid.TzLibApi;
import java.util.concurrent.CopyOnWriteArrayList;
import android.bluetooth.BluetoothGatt;
import com.dradania.casiolib.util.Log.Tag;
import com.dradania.casiolib.ble.client.RemoteCasioMultipleAllFeaturesServer.MultipleRequestParameter;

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

    /**
     * Get DstWatchStateValue on WT5 series
     * @param aGattClientService GattClientService
     * @param aConnectWatchClient ConnectWatchClient
     * @param aReadValue Read value
     * @return DstWatchStateValues on WT5 series
     */
    public static DstWatchStateValues getDstWatchStateValuesOnWT5City(
            final GattClientService aGattClientService,
            final ConnectWatchClient aConnectWatchClient,
            final byte[] aReadValue) {
        final CasioLibUtil.DeviceType deviceType = aConnectWatchClient.getDeviceType();
        Log.d(Log.Tag.BLUETOOTH, "getDstWatchStateValuesOnWT5City"
                + " value:" + CasioLibUtil.toHexString(aReadValue)
                + ", deviceType:" + deviceType);

        // City slots are two bytes each at offsets 4 to 12, so the last slot ends at byte 13.
        // Anything shorter than 14 bytes, or null, yields null.
        if(aReadValue == null || aReadValue.length < 14) {
            Log.w(Log.Tag.BLUETOOTH, "  invalid value.");
            return null;
        }

        final DstWatchStateSettings settings = new DstWatchStateSettings(deviceType);

        // mCityList ends up in watch-number order: index 0 is HT and 1 to 5 are WT1 to WT5. The
        // later callbacks index it and the read lists by that same number.
        return new DstWatchStateValuesOnWT5City(aReadValue, settings, new OnReadDstSettingsListenerBase<DstWatchStateValuesOnWT5City>() {
            private final List<CityInfo> mCityList = new ArrayList<>();
            private final List<byte[]> mRadioInformationValueList = new ArrayList<>();
            private boolean mIsReplaceHTCity = false;

            @Override
            public void onReadDstWatchStateAndRadioInformation(DstWatchStateValuesOnWT5City aValue, List<byte[]> aDstWatchStateValueList, List<byte[]> aRadioInformationValueList) {
                // Clears earlier results so that a repeated read replaces the values instead of
                // appending to them.
                aValue.clearDstWatchStateValue();
                mCityList.clear();

                mIsReplaceHTCity = false;

                // Expects three values: index 0 holds HT and WT1, index 1 holds WT2 and WT3, and
                // index 2 holds WT4 and WT5.
                byte[] readDstWatchStateValue = aDstWatchStateValueList.get(0);
                CityInfo homeCityInfo = getHTCityInfo(aGattClientService, deviceType);

                // Must run before the LTI call, because it may rewrite the DST state at offset 2
                // that the call reads.
                updateDstWatchStateValue(readDstWatchStateValue, DstWatchStateValues.WATCH_NO_HT, DstWatchStateValues.WATCH_NO_WT, homeCityInfo);

                //Set LTI forWatchInfo
                setCtsLtiDataOnConnectForWatchInfo(
                        aGattClientService, aConnectWatchClient.getDevice(),
                        homeCityInfo.getTimeZone(null), homeCityInfo.getDstDiff(null),
                        isDstWatchStateDstStateDstOn(readDstWatchStateValue, DWS_INDEX_DST_STATE_HT));

                aValue.addDstWatchStateValue(readDstWatchStateValue);
                mCityList.add(homeCityInfo);
                // The second city slot of the first value is WT1. The first slot is replaced by
                // the phone's home city.
                mCityList.add(getCityInfo(getDstWatchStateCityNo(readDstWatchStateValue, DWS_INDEX_CITY_NO_2)));

                byte[] readDstWatchStateValueWt1 = aDstWatchStateValueList.get(1);

                updateDstWatchStateValue(readDstWatchStateValueWt1, 2, 3, null);
                aValue.addDstWatchStateValue(readDstWatchStateValueWt1);
                mCityList.add(getCityInfo(getDstWatchStateCityNo(readDstWatchStateValueWt1, DWS_INDEX_CITY_NO_1)));
                mCityList.add(getCityInfo(getDstWatchStateCityNo(readDstWatchStateValueWt1, DWS_INDEX_CITY_NO_2)));

                byte[] readDstWatchStateValueWt2 = aDstWatchStateValueList.get(2);

                updateDstWatchStateValue(readDstWatchStateValueWt2, 4, 5, null);
                aValue.addDstWatchStateValue(readDstWatchStateValueWt2);
                mCityList.add(getCityInfo(getDstWatchStateCityNo(readDstWatchStateValueWt2, DWS_INDEX_CITY_NO_1)));
                mCityList.add(getCityInfo(getDstWatchStateCityNo(readDstWatchStateValueWt2, DWS_INDEX_CITY_NO_2)));
                aValue.dump();

                // Kept for onReadDstSettings, which reads entries 1 to 5 only. The HT value is
                // built fresh from the home city.
                mRadioInformationValueList.clear();
                mRadioInformationValueList.addAll(aRadioInformationValueList);
            }

            // Writes the watch numbers and city numbers of one value; the unused city slots are cleared with 0xFFFF.
            private void updateDstWatchStateValue(byte[] aValue, int aWatchNoHT, int aWatchNoWT, CityInfo aCityInfo) {
                // Read before the slots are overwritten below, then converted with
                // getAndroidCityNoFromIOS.
                int cityNo1 = getDstWatchStateCityNo(aValue, DWS_INDEX_CITY_NO_1);
                int cityNo2 = getDstWatchStateCityNo(aValue, DWS_INDEX_CITY_NO_2);

                int androidCityNo1 = CityInfo.getAndroidCityNoFromIOS(cityNo1);
                int androidCityNo2 = CityInfo.getAndroidCityNoFromIOS(cityNo2);

                setDstWatchStateWatchNo(aValue, DWS_INDEX_WATCH_NO_HT, aWatchNoHT);
                setDstWatchStateWatchNo(aValue, DWS_INDEX_WATCH_NO_WT, aWatchNoWT);

                // Only the HT value passes a city. If the watch's city differs from it, DST state
                // is reset to auto for the new city. The flag also makes onReadCityName drop the
                // watch's HT name.
                if(aCityInfo != null && androidCityNo1 != aCityInfo.getCityNo()) {
                    mIsReplaceHTCity = true;
                    setDstWatchStateDstStateAuto(aValue, DWS_INDEX_DST_STATE_HT, aCityInfo.getCityNo(), settings.mUseAutoRep, true);
                }

                // The HT slot always takes the phone's home city. WT slots keep the watch's own
                // city numbers.
                setDstWatchStateCityNo(aValue, DWS_INDEX_CITY_NO_1, (aCityInfo != null) ? aCityInfo.getCityNo() : androidCityNo1);
                setDstWatchStateCityNo(aValue, DWS_INDEX_CITY_NO_2, androidCityNo2);
                setDstWatchStateCityNo(aValue, DWS_INDEX_CITY_NO_3, CITY_NO_NONE);
                setDstWatchStateCityNo(aValue, DWS_INDEX_CITY_NO_4, CITY_NO_NONE);
                setDstWatchStateCityNo(aValue, DWS_INDEX_CITY_NO_5, CITY_NO_NONE);

                // For city number 65533 with auto DST, the DST-on bit is computed from the current
                // time. The OS time zone is used only when enabled and no test location is set.
                if(aCityInfo != null && aCityInfo.getCityNo() == 65533 && isDstWatchStateDstStateAuto(aValue, DWS_INDEX_DST_STATE_HT, settings.mUseAutoRep)) {
                    TimeCorrectInfo corrections = TimeCorrectInfo.getInstance();
                    boolean isTestLocation = CasioLibPrefs.isUseTestLocationForHTCity(aGattClientService);

                    setDstWatchStateDstStateDstOn(aValue, DWS_INDEX_DST_STATE_HT,
                            (corrections.isCityInfoByOsTimezone() && !isTestLocation) ?
                                    aCityInfo.isSummerTimeOnAndroidTimeZone(corrections.currentTimeMillis()) :
                                    aCityInfo.isSummerTime(corrections.currentTimeMillis(), null));
                }
                // Runs after the DST and city fields are final.
                updateDstStateIfAutoOn5429(aValue, settings.mUseAutoRep);
            }

            @Override
            public void onReadDstSettings(DstWatchStateValuesOnWT5City aValues, List<byte[]> aDstSettingValueList, Runnable aFinishCallback) {
                aValues.clearDstSettingValue();

                // Fewer than six cities or setting values leaves the setting list empty. The
                // finish callback must still run on every path.
                if(mCityList.size() < 6 || aDstSettingValueList.size() < 6) {
                    aValues.dump();
                    aFinishCallback.run();
                    return;
                }

                CityInfo homeCityInfo = mCityList.get(0);
                CityInfo worldCityInfo1 = mCityList.get(1);
                CityInfo worldCityInfo2 = mCityList.get(2);
                CityInfo worldCityInfo3 = mCityList.get(3);
                CityInfo worldCityInfo4 = mCityList.get(4);
                CityInfo worldCityInfo5 = mCityList.get(5);
                // The home setting is built from the city alone. World-time settings also get the
                // value read at the same index.
                aValues.addDstSettingValue(createDstSettingValue(0, homeCityInfo));
                aValues.addDstSettingValue(createDstSettingValue(1, worldCityInfo1, aDstSettingValueList.get(1)));
                aValues.addDstSettingValue(createDstSettingValue(2, worldCityInfo2, aDstSettingValueList.get(2)));
                aValues.addDstSettingValue(createDstSettingValue(3, worldCityInfo3, aDstSettingValueList.get(3)));
                aValues.addDstSettingValue(createDstSettingValue(4, worldCityInfo4, aDstSettingValueList.get(4)));
                aValues.addDstSettingValue(createDstSettingValue(5, worldCityInfo5, aDstSettingValueList.get(5)));

                // Location data is optional: when it is off or fewer than six radio values are
                // stored, only DST settings are produced.
                if(!settings.mSetLocationAndRadioInformation || mRadioInformationValueList.size() < 6) {
                    aValues.dump();
                    aFinishCallback.run();
                    return;
                }

                aValues.clearLocationAndRadioInformationValue();

                byte[] radioInfoWt1 = mRadioInformationValueList.get(1);
                byte[] radioInfoWt2 = mRadioInformationValueList.get(2);
                byte[] radioInfoWt3 = mRadioInformationValueList.get(3);
                byte[] radioInfoWt4 = mRadioInformationValueList.get(4);
                byte[] radioInfoWt5 = mRadioInformationValueList.get(5);

                final RemoteValueCache remoteValueCache = aConnectWatchClient.getRemoteValueCache();
                final CityInfo updatedWt1CityInfo = updateCityInfoOnExtraData(remoteValueCache, worldCityInfo1, 1, worldCityInfo1.getCityNo());
                final CityInfo updatedWt2CityInfo = updateCityInfoOnExtraData(remoteValueCache, worldCityInfo2, 2, worldCityInfo2.getCityNo());
                final CityInfo updatedWt3CityInfo = updateCityInfoOnExtraData(remoteValueCache, worldCityInfo3, 3, worldCityInfo3.getCityNo());
                final CityInfo updatedWt4CityInfo = updateCityInfoOnExtraData(remoteValueCache, worldCityInfo4, 4, worldCityInfo4.getCityNo());
                final CityInfo updatedWt5CityInfo = updateCityInfoOnExtraData(remoteValueCache, worldCityInfo5, 5, worldCityInfo5.getCityNo());
                // aFinishCallback runs only inside onCreate, so this path finishes when the
                // home-time value is delivered.
                createLocationAndRadioInformationHomeTimeValue(aGattClientService, aConnectWatchClient, DstWatchStateValues.WATCH_NO_HT, homeCityInfo, settings.mSetLocationAndRadioInformationOnHighAccuracy, deviceType, new IOnCreateLocationAndRadioInformationHomeTimeValue() {
                    @Override
                    public void onCreate(byte[] aValue) {
                        byte[] locationAndRadioInfoWt1 = createLocationAndRadioInformationWorldTimeValue(1, updatedWt1CityInfo, getLocationAndRadioInformationLatitude(radioInfoWt1), getLocationAndRadioInformationLongitude(radioInfoWt1), deviceType);
                        byte[] locationAndRadioInfoWt2 = createLocationAndRadioInformationWorldTimeValue(2, updatedWt2CityInfo, getLocationAndRadioInformationLatitude(radioInfoWt2), getLocationAndRadioInformationLongitude(radioInfoWt2), deviceType);
                        byte[] locationAndRadioInfoWt3 = createLocationAndRadioInformationWorldTimeValue(3, updatedWt3CityInfo, getLocationAndRadioInformationLatitude(radioInfoWt3), getLocationAndRadioInformationLongitude(radioInfoWt3), deviceType);
                        byte[] locationAndRadioInfoWt4 = createLocationAndRadioInformationWorldTimeValue(4, updatedWt4CityInfo, getLocationAndRadioInformationLatitude(radioInfoWt4), getLocationAndRadioInformationLongitude(radioInfoWt4), deviceType);
                        byte[] locationAndRadioInfoWt5 = createLocationAndRadioInformationWorldTimeValue(5, updatedWt5CityInfo, getLocationAndRadioInformationLatitude(radioInfoWt5), getLocationAndRadioInformationLongitude(radioInfoWt5), deviceType);

                        // The home value goes first, then WT1 to WT5, keeping list index equal to
                        // watch number.
                        aValues.addLocationAndRadioInformationValue(aValue);
                        aValues.addLocationAndRadioInformationValue(locationAndRadioInfoWt1);
                        aValues.addLocationAndRadioInformationValue(locationAndRadioInfoWt2);
                        aValues.addLocationAndRadioInformationValue(locationAndRadioInfoWt3);
                        aValues.addLocationAndRadioInformationValue(locationAndRadioInfoWt4);
                        aValues.addLocationAndRadioInformationValue(locationAndRadioInfoWt5);

                        aValues.dump();
                        aFinishCallback.run();
                    }
                });
            }

            @Override
            public void onReadCityName(DstWatchStateValuesOnWT5City aValues, List<byte[]> aCityNameValueList) {
                aValues.clearCityNameValue();

                // No callback to run here. With too few cities or names, the city name list stays
                // empty.
                if(mCityList.size() < 6 || aCityNameValueList.size() < 6) {
                    aValues.dump();
                    return;
                }

                final RemoteValueCache remoteValueCache = aConnectWatchClient.getRemoteValueCache();
                final CityInfo updatedWt1CityInfo = updateCityInfoOnExtraData(remoteValueCache, mCityList.get(1), 1);
                final CityInfo updatedWt2CityInfo = updateCityInfoOnExtraData(remoteValueCache, mCityList.get(2), 2);
                final CityInfo updatedWt3CityInfo = updateCityInfoOnExtraData(remoteValueCache, mCityList.get(3), 3);
                final CityInfo updatedWt4CityInfo = updateCityInfoOnExtraData(remoteValueCache, mCityList.get(4), 4);
                final CityInfo updatedWt5CityInfo = updateCityInfoOnExtraData(remoteValueCache, mCityList.get(5), 5);

                // When the HT city was replaced, null is passed instead of the watch's name so
                // that the name comes from the new city.
                aValues.addCityNameValue(createCityNameValue(0, mCityList.get(0), mIsReplaceHTCity ? null : aCityNameValueList.get(0), aValues.isDstStateHTDstOn(), deviceType));
                aValues.addCityNameValue(createCityNameValue(1, updatedWt1CityInfo, aCityNameValueList.get(1), aValues.isDstStateDstOn(1), deviceType));
                aValues.addCityNameValue(createCityNameValue(2, updatedWt2CityInfo, aCityNameValueList.get(2), aValues.isDstStateDstOn(2), deviceType));
                aValues.addCityNameValue(createCityNameValue(3, updatedWt3CityInfo, aCityNameValueList.get(3), aValues.isDstStateDstOn(3), deviceType));
                aValues.addCityNameValue(createCityNameValue(4, updatedWt4CityInfo, aCityNameValueList.get(4), aValues.isDstStateDstOn(4), deviceType));
                aValues.addCityNameValue(createCityNameValue(5, updatedWt5CityInfo, aCityNameValueList.get(5), aValues.isDstStateDstOn(5), deviceType));
                aValues.dump();
            }
        });
    }

    /**
     * WT2 都市対応ウォッチ用の DST 情報を、読み出した 14 バイト以上の値から作成する。
     * 値が不正な場合は null を返す。
     */
    public static DstWatchStateValues getDstWatchStateValuesOnWT2City(final GattClientService aService, final ConnectWatchClient aConnectWatchClient, byte[] aDstWatchStateValue) {
        final CasioLibUtil.DeviceType deviceType = aConnectWatchClient.getDeviceType();
        Log.d(Log.Tag.BLUETOOTH, "DstWatchStateValuesCreator.getDstWatchStateValuesOnWT2City deviceType=" + deviceType + ", aDstWatchStateValue=" + CasioLibUtil.toHexString(aDstWatchStateValue));
        // City numbers sit in two-byte slots from offset 4 up to offset 12, so 14 bytes is the
        // smallest value that holds the last slot; anything shorter is rejected.
        if (deviceType == null || aDstWatchStateValue == null || aDstWatchStateValue.length < 14) {
            Log.w(Log.Tag.BLUETOOTH, "  invalid value.");
            return null;
        }
        final DstWatchStateSettings settings = new DstWatchStateSettings(deviceType);
        DstWatchStateValuesOnWT2City values = new DstWatchStateValuesOnWT2City(aDstWatchStateValue, settings, new OnReadDstSettingsListenerBase<DstWatchStateValuesOnWT2City>() {
            private final List<CityInfo> mCityList = new ArrayList<CityInfo>();
            private final List<byte[]> mRadioInformationValueList = new ArrayList<byte[]>();
            private boolean mIsReplaceHTCity = false; // ホームタイム都市を置き換えた場合、読み出した都市名は使わない
            @Override
            public void onReadDstWatchStateAndRadioInformation(DstWatchStateValuesOnWT2City aWatchStateValues, List<byte[]> aDstWatchStateValueList, List<byte[]> aRadioInformationValueList) {
                Log.d(Log.Tag.BLUETOOTH, "OnReadDstSettingsListenerBase<DstWatchStateValuesOnWT2City>.onReadDstWatchStateAndRadioInformation()");
                aWatchStateValues.dump();
                // State is reset first so a repeated read replaces the earlier result instead of
                // appending to it.
                aWatchStateValues.clearDstWatchStateValue();
                mCityList.clear();
                mIsReplaceHTCity = false;
                // 作成：WT1
                {
                    byte[] wt1DstWatchStateValue = aDstWatchStateValueList.get(0);
                    {
                        CityInfo homeTimeCityInfo = getHTCityInfo(aService, deviceType);
                        updateDstWatchStateValue(wt1DstWatchStateValue, DstWatchStateValues.WATCH_NO_HT, DstWatchStateValues.WATCH_NO_WT, homeTimeCityInfo);
                        //DST, CTS, LTI 情報
                        {
                            int timeZone = homeTimeCityInfo.getTimeZone(null);
                            int dstDiff =  homeTimeCityInfo.getDstDiff(null);
                            // Read after updateDstWatchStateValue so it sees the DST flag as
                            // rewritten there, not the flag the watch sent.
                            boolean isSummerTime = isDstWatchStateDstStateDstOn(wt1DstWatchStateValue, DWS_INDEX_DST_STATE_HT);
                            setCtsLtiDataOnConnectForWatchInfo(aService, aConnectWatchClient.getDevice(), timeZone, dstDiff, isSummerTime);
                        }
                        aWatchStateValues.addDstWatchStateValue(wt1DstWatchStateValue);
                        // Order is fixed: index 0 home time, 1 WT1, 2 WT2. onReadDstSettings and
                        // onReadCityName look cities up by these indexes.
                        mCityList.add(homeTimeCityInfo);
                        mCityList.add(getCityInfo(getDstWatchStateCityNo(wt1DstWatchStateValue, DWS_INDEX_CITY_NO_2)));
                    }
                }
                // 作成：WT2
                {
                    byte[] wt2DstWatchStateValue = aDstWatchStateValueList.get(1);
                    // With a null home city, WT2 keeps its own city in slot 4 and writes no
                    // replacement DST state.
                    updateDstWatchStateValue(wt2DstWatchStateValue, 2, null);
                    aWatchStateValues.addDstWatchStateValue(wt2DstWatchStateValue);
                    mCityList.add(getCityInfo(getDstWatchStateCityNo(wt2DstWatchStateValue, DWS_INDEX_CITY_NO_1)));
                }
                aWatchStateValues.dump();
                mRadioInformationValueList.clear();
                mRadioInformationValueList.addAll(aRadioInformationValueList);
            }

            // WT1 form: writes watch numbers to bytes 0 and 1 and keeps the world city in slot 6;
            // only slots 8 to 12 are set to 65535.
            private void updateDstWatchStateValue(byte[] aValue, int aWatchNo, int aWatchNo2, CityInfo aHomeTimeCity) {
                Log.d(Log.Tag.BLUETOOTH, "OnReadDstSettingsListenerBase<DstWatchStateValuesOnWT2City>.updateDstWatchStateValue()");
                int homeTimeCityNoInIos = getDstWatchStateCityNo(aValue, DWS_INDEX_CITY_NO_1);
                int worldCityNoInIos = getDstWatchStateCityNo(aValue, DWS_INDEX_CITY_NO_2);
                // iOS の city_no を返す getDstWatchStateCityNo() で値を取得しているので
                // Android 側の city_no に変更しておく
                int homeTimeCityNo = CityInfo.getAndroidCityNoFromIOS(homeTimeCityNoInIos);
                int worldCityNo = CityInfo.getAndroidCityNoFromIOS(worldCityNoInIos);
                // watch_no は値をそのまま引数のものに
                setDstWatchStateWatchNo(aValue, DWS_INDEX_WATCH_NO_HT, aWatchNo);
                setDstWatchStateWatchNo(aValue, DWS_INDEX_WATCH_NO_WT, aWatchNo2);
                // city_no を Android 側(OS値)に変更
                if (aHomeTimeCity != null) {
                	if (homeTimeCityNo != aHomeTimeCity.getCityNo()) {
                		// Set only when the home city differs from the one read; onReadCityName
                		// then ignores the home city name the watch sent.
                		mIsReplaceHTCity = true;
                		setDstWatchStateDstStateAuto(aValue, DWS_INDEX_DST_STATE_HT, aHomeTimeCity.getCityNo(), settings.mUseAutoRep, true);
                	}
                }
				setDstWatchStateCityNo(aValue, DWS_INDEX_CITY_NO_1, aHomeTimeCity != null ? aHomeTimeCity.getCityNo() : homeTimeCityNo);
                setDstWatchStateCityNo(aValue, DWS_INDEX_CITY_NO_2, worldCityNo);
                setDstWatchStateCityNo(aValue, DWS_INDEX_CITY_NO_3, CITY_NO_NONE);
                setDstWatchStateCityNo(aValue, DWS_INDEX_CITY_NO_4, CITY_NO_NONE);
                setDstWatchStateCityNo(aValue, DWS_INDEX_CITY_NO_5, CITY_NO_NONE);
				// The summer time flag is recalculated here only for city number 65533 while DST
				// is automatic; for other cities the flag read from the watch is kept.
				if (  aHomeTimeCity != null && aHomeTimeCity.getCityNo() == 65533 ) {
					if (isDstWatchStateDstStateAuto(aValue, DWS_INDEX_DST_STATE_HT, settings.mUseAutoRep)) {
						TimeCorrectInfo timeCorrectInfo = TimeCorrectInfo.getInstance();
						boolean isUseTestLocationForHTCity = CasioLibPrefs.isUseTestLocationForHTCity(aService);
						// The ternary binds last, so the OS time zone is used only when city info
						// comes from it and the test location preference is off; otherwise the
						// city's own rules decide.
						boolean isSummerTime = timeCorrectInfo.isCityInfoByOsTimezone() && !isUseTestLocationForHTCity ? aHomeTimeCity.isSummerTimeOnAndroidTimeZone(timeCorrectInfo.currentTimeMillis()) : aHomeTimeCity.isSummerTime(timeCorrectInfo.currentTimeMillis(), null);
						setDstWatchStateDstStateDstOn(aValue, DWS_INDEX_DST_STATE_HT, isSummerTime);
					}
				}
                // Runs last so it sees the final city numbers and auto flag.
                updateDstStateIfAutoOn5429(aValue, settings.mUseAutoRep);
            }

            // Single watch number form: only byte 0 is written, byte 1 stays as read, and every
            // slot from 6 to 12 is set to 65535.
            private void updateDstWatchStateValue(byte[] aValue, int aWatchNo, CityInfo aHomeTimeCity) {
                Log.d(Log.Tag.BLUETOOTH, "OnReadDstSettingsListenerBase<DstWatchStateValuesOnWT2City>.updateDstWatchStateValue()");
                int homeTimeCityNoInIos = getDstWatchStateCityNo(aValue, DWS_INDEX_CITY_NO_1);
                // iOS の city_no を返す getDstWatchStateCityNo() で値を取得しているので
                // Android 側の city_no に変更しておく
                int homeTimeCityNo = CityInfo.getAndroidCityNoFromIOS(homeTimeCityNoInIos);
                // watch_no は値をそのまま引数のものに
                setDstWatchStateWatchNo(aValue, DWS_INDEX_WATCH_NO_HT, aWatchNo);
                if (aHomeTimeCity != null) {
                	if (homeTimeCityNo != aHomeTimeCity.getCityNo()) {
                		mIsReplaceHTCity = true;
                		setDstWatchStateDstStateAuto(aValue, DWS_INDEX_DST_STATE_HT, aHomeTimeCity.getCityNo(), settings.mUseAutoRep, true);
                	}
                }
                // city_no を Android 側(OS値)に変更
                setDstWatchStateCityNo(aValue, DWS_INDEX_CITY_NO_1, aHomeTimeCity != null ? aHomeTimeCity.getCityNo() : homeTimeCityNo);
                setDstWatchStateCityNo(aValue, DWS_INDEX_CITY_NO_2, CITY_NO_NONE);
                setDstWatchStateCityNo(aValue, DWS_INDEX_CITY_NO_3, CITY_NO_NONE);
                setDstWatchStateCityNo(aValue, DWS_INDEX_CITY_NO_4, CITY_NO_NONE);
                setDstWatchStateCityNo(aValue, DWS_INDEX_CITY_NO_5, CITY_NO_NONE);
				if (  aHomeTimeCity != null && aHomeTimeCity.getCityNo() == 65533 ) {
					if (isDstWatchStateDstStateAuto(aValue, DWS_INDEX_DST_STATE_HT, settings.mUseAutoRep)) {
						TimeCorrectInfo timeCorrectInfo = TimeCorrectInfo.getInstance();
						boolean isUseTestLocationForHTCity = CasioLibPrefs.isUseTestLocationForHTCity(aService);
						boolean isSummerTime = timeCorrectInfo.isCityInfoByOsTimezone() && !isUseTestLocationForHTCity ? aHomeTimeCity.isSummerTimeOnAndroidTimeZone(timeCorrectInfo.currentTimeMillis()) : aHomeTimeCity.isSummerTime(timeCorrectInfo.currentTimeMillis(), null);
						setDstWatchStateDstStateDstOn(aValue, DWS_INDEX_DST_STATE_HT, isSummerTime);
					}
				}
                updateDstStateIfAutoOn5429(aValue, settings.mUseAutoRep);
            }

            @Override
            public void onReadDstSettings(final DstWatchStateValuesOnWT2City values, final List<byte[]> aWatchValueList, final Runnable aFinishCallback) {
                Log.d(Log.Tag.BLUETOOTH, "OnReadDstSettingsListenerBase<DstWatchStateValuesOnWT2City>.onReadDstSettings()");
                values.dump();
                // Every branch must run aFinishCallback exactly once; with fewer than three cities
                // or watch values no setting values are built.
                if (3 > mCityList.size() || 3 > aWatchValueList.size()) {
                    aFinishCallback.run();
                } else {
					final CityInfo homeTimeCityInfo = mCityList.get(0);
					final CityInfo wt1CityInfo = mCityList.get(1);
					final CityInfo wt2CityInfo = mCityList.get(2);
					values.clearDstSettingValue();
					// Home time is built without a read value; WT1 and WT2 pair with watch values
					// 1 and 2.
					values.addDstSettingValue(createDstSettingValue(0, homeTimeCityInfo));
					values.addDstSettingValue(createDstSettingValue(1, wt1CityInfo, aWatchValueList.get(1)));
					values.addDstSettingValue(createDstSettingValue(2, wt2CityInfo, aWatchValueList.get(2)));
					// The DST setting values added above stay in place when radio information is
					// skipped.
					if (!settings.mSetLocationAndRadioInformation || 3 > mRadioInformationValueList.size()) {
						aFinishCallback.run();
					} else {
					values.clearLocationAndRadioInformationValue();

					// Entry 0 is not used, because the home time value is generated fresh below.
					final byte[] wt1ReadValue = mRadioInformationValueList.get(1);
					final byte[] wt2ReadValue = mRadioInformationValueList.get(2);

					// ここで CityInfo を更新しておく
					final RemoteValueCache remoteValueCache = aConnectWatchClient.getRemoteValueCache();
					final CityInfo wt1Updated = updateCityInfoOnExtraData(remoteValueCache, wt1CityInfo ,1 ,wt1CityInfo.getCityNo());
					final CityInfo wt2Updated = updateCityInfoOnExtraData(remoteValueCache, wt2CityInfo ,2 ,wt2CityInfo.getCityNo());

					// Asynchronous: aFinishCallback runs only inside onCreate, so finishing waits
					// until the home time value exists.
					createLocationAndRadioInformationHomeTimeValue(aService, aConnectWatchClient, 0, homeTimeCityInfo, settings.mSetLocationAndRadioInformationOnHighAccuracy, deviceType, new IOnCreateLocationAndRadioInformationHomeTimeValue() {

						@Override
						public void onCreate(byte[] aHomeTimeValue) {
							// World times keep the latitude and longitude the watch reported and
							// take everything else from the updated city info.
							final byte[] wt1 = createLocationAndRadioInformationWorldTimeValue(1, wt1Updated, getLocationAndRadioInformationLatitude(wt1ReadValue), getLocationAndRadioInformationLongitude(wt1ReadValue), deviceType);
							final byte[] wt2 = createLocationAndRadioInformationWorldTimeValue(2, wt2Updated, getLocationAndRadioInformationLatitude(wt2ReadValue), getLocationAndRadioInformationLongitude(wt2ReadValue), deviceType);
							// Added in the order home time, WT1, WT2.
							values.addLocationAndRadioInformationValue(aHomeTimeValue);
							values.addLocationAndRadioInformationValue(wt1);
							values.addLocationAndRadioInformationValue(wt2);
							values.dump();
							aFinishCallback.run();
						}});
					}
                }
            }

            @Override
            public void onReadCityName(final DstWatchStateValuesOnWT2City values, final List<byte[]> aCityNameValueList) {
                Log.d(Log.Tag.BLUETOOTH, "OnReadDstSettingsListenerBase<DstWatchStateValuesOnWT2City>.onReadCityName() mCityList.size=" + mCityList.size() + ", aCityNameValueList.size=" + aCityNameValueList.size());
                values.dump();
                // Six entries are needed, as a name and three-letter code pair for home time, WT1
                // and WT2. If there are fewer, nothing is cleared and earlier city name values
                // remain.
                if (3 <= mCityList.size() && 6 <= aCityNameValueList.size()) {
                	final RemoteValueCache remoteValueCache = aConnectWatchClient.getRemoteValueCache();
                	final CityInfo wt1 = updateCityInfoOnExtraData(remoteValueCache, mCityList.get(1) ,1);
                	final CityInfo wt2 = updateCityInfoOnExtraData(remoteValueCache, mCityList.get(2), 2);
                	values.clearCityNameValue();
                	values.addCityNameValue(createCityNameValue(0, mCityList.get(0), mIsReplaceHTCity ? null : aCityNameValueList.get(0), values.isDstStateHTDstOn(), deviceType));
                	// Three-letter codes use numbers 6 to 8, while city names use 0 to 2 for the
                	// same cities.
                	values.addCityNameValue(createThreeLetterCodeValue(6, mCityList.get(0), aCityNameValueList.get(1), deviceType));
                	values.addCityNameValue(createCityNameValue(1, wt1, aCityNameValueList.get(2), values.isDstStateDstOn(1), deviceType));
                	values.addCityNameValue(createThreeLetterCodeValue(7, wt1, aCityNameValueList.get(3), deviceType));
                	values.addCityNameValue(createCityNameValue(2, wt2, aCityNameValueList.get(4), values.isDstStateDstOn(2), deviceType));
                	values.addCityNameValue(createThreeLetterCodeValue(8, wt2, aCityNameValueList.get(5), deviceType));
                	values.dump();
                }
            }
        });
        // The values are returned before any listener method runs; the listener below fills them
        // in later, as reads complete.
        return values;
    }

    /**
     * Creates the DST setting values for a QW3599 type watch from the read DST watch state value.
     * Returns null if the device type or the value is invalid.
     */
    public static DstWatchStateValues getDstWatchStateValuesOnQW3599(
            final GattClientService aService,
            final ConnectWatchClient aConnectWatchClient,
            final byte[] aDstWatchStateValue) {
        final CasioLibUtil.DeviceType deviceType = aConnectWatchClient.getDeviceType();
        Log.d(Log.Tag.BLUETOOTH, "DstWatchStateValuesCreator.getDstWatchStateValuesOnQW3599 "
                + "deviceType=" + deviceType
                + ", aDstWatchStateValue=" + CasioLibUtil.toHexString(aDstWatchStateValue));
        // City numbers are written at offsets 4 through 12 in steps of two, so the last slot ends
        // at byte 14; a shorter value would overrun the array.
        if (deviceType == null || aDstWatchStateValue == null || aDstWatchStateValue.length < 14) {
            Log.w(Log.Tag.BLUETOOTH, "  invalid value.");
            return null;
        }

        final DstWatchStateSettings settings = new DstWatchStateSettings(deviceType);

        DstWatchStateValuesOnQW3599 ret = new DstWatchStateValuesOnQW3599(
                aDstWatchStateValue,
                settings,
                new OnReadDstSettingsListenerBase<DstWatchStateValuesOnQW3599>() {
                    private final List<CityInfo> mCityList = new ArrayList<CityInfo>();
                    private final List<byte[]> mRadioInformationValueList = new ArrayList<byte[]>();
                    private boolean mIsReplaceHTCity = false;

                    @Override
                    public void onReadDstWatchStateAndRadioInformation(
                            DstWatchStateValuesOnQW3599 aValues,
                            List<byte[]> aDstWatchStateValueList,
                            List<byte[]> aRadioInformationValueList) {

                        Log.d(Log.Tag.BLUETOOTH, "OnReadDstSettingsListenerBase<DstWatchStateValuesOnQW3599>.onReadDstWatchStateAndRadioInformation()");
                        aValues.dump();

                        // Clears everything a previous call may have left, so a repeated read
                        // starts fresh instead of appending to old values and cities.
                        aValues.clearDstWatchStateValue();
                        mCityList.clear();
                        mIsReplaceHTCity = false;

                        // Only the first state value is used, and it is changed in place before
                        // being added back to aValues.
                        byte[] wfValue = aDstWatchStateValueList.get(0);
                        final CityInfo updatedHTCityInfo = getHTCityInfo(aService, deviceType);
                        updateDstWatchStateValue(wfValue, DstWatchStateValues.WATCH_NO_HT, DstWatchStateValues.WATCH_NO_WT, updatedHTCityInfo);

                        // to setting connect for watch
                        setCtsLtiDataOnConnectForWatchInfo(aService, aConnectWatchClient.getDevice(), updatedHTCityInfo.getTimeZone(null), updatedHTCityInfo.getDstDiff(null), isDstWatchStateDstStateDstOn(wfValue, DWS_INDEX_DST_STATE_HT));

                        aValues.addDstWatchStateValue(wfValue);

                        // The order matters: onReadDstSettings and onReadCityName take index 0 as
                        // HT and index 1 as WT1.
                        mCityList.add(updatedHTCityInfo); // HT
                        // Offset 6 already holds the Android city number that
                        // updateDstWatchStateValue wrote there, so the lookup uses Android
                        // numbering.
                        mCityList.add(getCityInfo(getDstWatchStateCityNo(wfValue, DWS_INDEX_CITY_NO_2))); // WT1
                        aValues.dump();

                        // Kept so that onReadDstSettings can later take the WT1 latitude and
                        // longitude from index 1.
                        mRadioInformationValueList.clear();
                        mRadioInformationValueList.addAll(aRadioInformationValueList);
                    }

                    private void updateDstWatchStateValue(byte[] aDstWatchState, int aWatchNoHT, int aWatchNoWT, CityInfo aHTCityInfo) {
                        Log.d(Log.Tag.BLUETOOTH, "OnReadDstSettingsListenerBase<DstWatchStateValuesOnQW3599>.updateDstWatchStateValue()");
                        // Offsets 4 and 6 hold iOS city numbers as read from the watch. They are
                        // converted to Android numbers and written back in that form.
                        final int cityHTIos = getDstWatchStateCityNo(aDstWatchState, DWS_INDEX_CITY_NO_1);
                        final int cityWTIos = getDstWatchStateCityNo(aDstWatchState, DWS_INDEX_CITY_NO_2);
                        final int cityHTOld = CityInfo.getAndroidCityNoFromIOS(cityHTIos);
                        final int cityWTNew = CityInfo.getAndroidCityNoFromIOS(cityWTIos);

                        setDstWatchStateWatchNo(aDstWatchState, DWS_INDEX_WATCH_NO_HT, aWatchNoHT);
                        setDstWatchStateWatchNo(aDstWatchState, DWS_INDEX_WATCH_NO_WT, aWatchNoWT);
                        // A different HT city switches the DST state at offset 2 to auto. The flag
                        // also makes onReadCityName build the HT name without the name read from
                        // the watch.
                        if (aHTCityInfo != null && cityHTOld != aHTCityInfo.getCityNo()) {
                            mIsReplaceHTCity = true;
                            setDstWatchStateDstStateAuto(aDstWatchState, DWS_INDEX_DST_STATE_HT, aHTCityInfo.getCityNo(), settings.mUseAutoRep, true);
                        }

                        // to change to "aHTCityInfo" if exist, else to change to city-id of watch if not changed.
                        setDstWatchStateCityNo(aDstWatchState, DWS_INDEX_CITY_NO_1, (aHTCityInfo != null) ? aHTCityInfo.getCityNo() : cityHTOld);
                        setDstWatchStateCityNo(aDstWatchState, DWS_INDEX_CITY_NO_2, cityWTNew);
                        // Only HT and WT1 are carried over; the three later city slots are set to
                        // 65535.
                        setDstWatchStateCityNo(aDstWatchState, DWS_INDEX_CITY_NO_3, CITY_NO_NONE);
                        setDstWatchStateCityNo(aDstWatchState, DWS_INDEX_CITY_NO_4, CITY_NO_NONE);
                        setDstWatchStateCityNo(aDstWatchState, DWS_INDEX_CITY_NO_5, CITY_NO_NONE);

                        // set DST-ON status to HT City
                        if (aHTCityInfo != null) {
                            // The DST-on bit is recomputed from the current time only for city
                            // 65533 in auto mode. In every other case the bit read from the watch
                            // stays.
                            if (aHTCityInfo.getCityNo() == 65533) {
                                if (isDstWatchStateDstStateAuto(aDstWatchState, DWS_INDEX_DST_STATE_HT, settings.mUseAutoRep)) {
                                    TimeCorrectInfo tci = TimeCorrectInfo.getInstance();
                                    boolean isOsTimeZoneOnHTCityInfo = tci.isCityInfoByOsTimezone();
                                    boolean isUseTestLocation = CasioLibPrefs.isUseTestLocationForHTCity(aService);

                                    boolean isDstOn;
                                    // The OS time zone decides DST unless the test location
                                    // preference is on, in which case the city info's own rule is
                                    // used.
                                    if (isOsTimeZoneOnHTCityInfo && !isUseTestLocation) {
                                        isDstOn = aHTCityInfo.isSummerTimeOnAndroidTimeZone(tci.currentTimeMillis());
                                    } else {
                                        isDstOn = aHTCityInfo.isSummerTime(tci.currentTimeMillis(), null);
                                    }
                                    setDstWatchStateDstStateDstOn(aDstWatchState, DWS_INDEX_DST_STATE_HT, isDstOn);
                                }
                            }
                        }

                        // Runs last so it sees the city numbers and DST bits already set above.
                        updateDstStateIfAutoOn5429(aDstWatchState, settings.mUseAutoRep);
                    }

                    private void updateDstWatchStateValue(byte[] aDstWatchState, int aWatchNoHT, CityInfo aHTCityInfo) {
                        Log.d(Log.Tag.BLUETOOTH, "OnReadDstSettingsListenerBase<DstWatchStateValuesOnQW3599>.updateDstWatchStateValue()");
                        final int cityHTIos = getDstWatchStateCityNo(aDstWatchState, DWS_INDEX_CITY_NO_1);
                        final int cityHTOld = CityInfo.getAndroidCityNoFromIOS(cityHTIos);

                        setDstWatchStateWatchNo(aDstWatchState, DWS_INDEX_WATCH_NO_HT, aWatchNoHT);
                        if (aHTCityInfo != null && cityHTOld != aHTCityInfo.getCityNo()) {
                            mIsReplaceHTCity = true;
                            setDstWatchStateDstStateAuto(aDstWatchState, DWS_INDEX_DST_STATE_HT, aHTCityInfo.getCityNo(), settings.mUseAutoRep, true);
                        }

                        // to change to "aHTCityInfo" if exist, else to change to city-id of watch if not changed.
                        setDstWatchStateCityNo(aDstWatchState, DWS_INDEX_CITY_NO_1, (aHTCityInfo != null) ? aHTCityInfo.getCityNo() : cityHTOld);
                        setDstWatchStateCityNo(aDstWatchState, DWS_INDEX_CITY_NO_2, CITY_NO_NONE);
                        setDstWatchStateCityNo(aDstWatchState, DWS_INDEX_CITY_NO_3, CITY_NO_NONE);
                        setDstWatchStateCityNo(aDstWatchState, DWS_INDEX_CITY_NO_4, CITY_NO_NONE);
                        setDstWatchStateCityNo(aDstWatchState, DWS_INDEX_CITY_NO_5, CITY_NO_NONE);

                        // set DST-ON status to HT City
                        if (aHTCityInfo != null) {
                            if (aHTCityInfo.getCityNo() == 65533) {
                                if (isDstWatchStateDstStateAuto(aDstWatchState, DWS_INDEX_DST_STATE_HT, settings.mUseAutoRep)) {
                                    TimeCorrectInfo tci = TimeCorrectInfo.getInstance();
                                    boolean isOsTimeZoneOnHTCityInfo = tci.isCityInfoByOsTimezone();
                                    boolean isUseTestLocation = CasioLibPrefs.isUseTestLocationForHTCity(aService);

                                    boolean isDstOn;
                                    if (isOsTimeZoneOnHTCityInfo && !isUseTestLocation) {
                                        isDstOn = aHTCityInfo.isSummerTimeOnAndroidTimeZone(tci.currentTimeMillis());
                                    } else {
                                        isDstOn = aHTCityInfo.isSummerTime(tci.currentTimeMillis(), null);
                                    }
                                    setDstWatchStateDstStateDstOn(aDstWatchState, DWS_INDEX_DST_STATE_HT, isDstOn);
                                }
                            }
                        }

                        updateDstStateIfAutoOn5429(aDstWatchState, settings.mUseAutoRep);
                    }

                    @Override
                    public void onReadDstSettings(DstWatchStateValuesOnQW3599 aValues, List<byte[]> aDstSettingValueList, Runnable aFinishCallback) {
                        Log.d(Log.Tag.BLUETOOTH, "OnReadDstSettingsListenerBase<DstWatchStateValuesOnQW3599>.onReadDstSettings()");
                        aValues.dump();

                        // Both cities and both read setting values must be present, or nothing is
                        // rebuilt. The finish callback still runs so the sequence continues.
                        if (mCityList.size() < 2 || aDstSettingValueList.size() < 2) {
                            aFinishCallback.run();
                            return;
                        }

                        final CityInfo htDst = mCityList.get(0);
                        final CityInfo wt1Dst = mCityList.get(1);

                        aValues.clearDstSettingValue();

                        // HT is built from the city info alone. WT1 also gets the value read from
                        // the watch at index 1, and the read value at index 0 is not used.
                        aValues.addDstSettingValue(createDstSettingValue(0, htDst));
                        aValues.addDstSettingValue(createDstSettingValue(1, wt1Dst, aDstSettingValueList.get(1)));

                        if (settings.mSetLocationAndRadioInformation) {
                            // With fewer than two radio values the location data is left untouched
                            // and the method falls through to the final finish callback.
                            if (mRadioInformationValueList.size() >= 2) {
                                aValues.clearLocationAndRadioInformationValue();

                                // WT1 keeps the latitude and longitude stored on the watch; only
                                // HT gets a newly created location.
                                final byte[] wt1ReadValue = mRadioInformationValueList.get(1);
                                final CityInfo updatedWT1CityInfo
                                        = updateCityInfoOnExtraData(aConnectWatchClient.getRemoteValueCache(), wt1Dst, 1, wt1Dst.getCityNo());
                                // The HT value is created asynchronously, so the finish callback
                                // runs only inside onCreate.
                                createLocationAndRadioInformationHomeTimeValue(aService, aConnectWatchClient,
                                        DstWatchStateValues.WATCH_NO_HT, htDst, settings.mSetLocationAndRadioInformationOnHighAccuracy, deviceType,
                                        new IOnCreateLocationAndRadioInformationHomeTimeValue() {

                                            @Override
                                            public void onCreate(byte[] aValue) {
                                                final byte[] wt1Value = createLocationAndRadioInformationWorldTimeValue(
                                                        1,
                                                        updatedWT1CityInfo,
                                                        getLocationAndRadioInformationLatitude(wt1ReadValue),
                                                        getLocationAndRadioInformationLongitude(wt1ReadValue),
                                                        deviceType);

                                                // HT must be added before WT1 so the list index
                                                // matches the watch number.
                                                aValues.addLocationAndRadioInformationValue(aValue);
                                                aValues.addLocationAndRadioInformationValue(wt1Value);

                                                aValues.dump();

                                                aFinishCallback.run();
                                            }
                                        });
                                // Returning here prevents the finish callback from running a
                                // second time below.
                                return;
                            }
                        }

                        aFinishCallback.run();
                    }

                    @Override
                    public void onReadCityName(DstWatchStateValuesOnQW3599 aValues, List<byte[]> aCityNameValueList) {
                        Log.d(Log.Tag.BLUETOOTH, "OnReadDstSettingsListenerBase<DstWatchStateValuesOnQW3599>.onReadCityName() "
                                + "mCityList.size=" + mCityList.size() + ", aCityNameValueList.size=" + aCityNameValueList.size());
                        aValues.dump();

                        if (mCityList.size() < 2 || aCityNameValueList.size() < 4) {
                            return;
                        }

                        final CityInfo ci = updateCityInfoOnExtraData(
                                aConnectWatchClient.getRemoteValueCache(), mCityList.get(1), 1);


                        aValues.clearCityNameValue();

                        // The read name list is used as 0 HT name, 1 HT three-letter code, 2 WT1
                        // name, 3 WT1 code. When the HT city was replaced, the old HT name is not
                        // passed on.
                        aValues.addCityNameValue(createCityNameValue(DstWatchStateValues.WATCH_NO_HT, mCityList.get(0), mIsReplaceHTCity ? null : aCityNameValueList.get(0), aValues.isDstStateHTDstOn(), deviceType));
                        aValues.addCityNameValue(createThreeLetterCodeValue(6, mCityList.get(0), aCityNameValueList.get(1), deviceType));
                        aValues.addCityNameValue(createCityNameValue(1, ci, aCityNameValueList.get(2), aValues.isDstStateDstOn(1), deviceType));
                        aValues.addCityNameValue(createThreeLetterCodeValue(7, ci, aCityNameValueList.get(3), deviceType));

                        aValues.dump();
                    }
                });

        return ret;
    }

    /**
     * Creates the DST setting values for a watch that reads the settings with a multiple read,
     * from the values already held by the reader. Returns null if the value is invalid.
     */
    public static DstWatchStateValues getDstWatchStateValuesOnMultiple(
            final GattClientService aService,
            final ConnectWatchClient aConnectWatchClient,
            final DstWatchStateValuesReader aReader) {
        final CasioLibUtil.DeviceType deviceType = aConnectWatchClient.getDeviceType();
        final byte[] dstWatchStateValue = aReader.mDstWatchStateValue;

        Log.d(Log.Tag.BLUETOOTH, "getDstWatchStateValuesOnMultiple "
                + "value:" + CasioLibUtil.toHexString(dstWatchStateValue)
                + ", deviceType:" + deviceType);
        // Eight bytes cover the watch numbers at 0 and 1, the DST state at 2, and the HT and WT1
        // cities at 4 and 6.
        if (dstWatchStateValue == null || dstWatchStateValue.length < 8) {
            Log.w(Log.Tag.BLUETOOTH, "  invalid value.");
            return null;
        }

        final DstWatchStateSettings settings = new DstWatchStateSettings(deviceType);

        // Unlike the QW3599 path, the HT city is applied right away rather than in a read
        // callback.
        final CityInfo htDst = getHTCityInfo(aService, deviceType);

        // to analyse wfValue.
        byte[] wfValue = dstWatchStateValue;
        final int cityHTIos = getDstWatchStateCityNo(wfValue, DWS_INDEX_CITY_NO_1);
        final int cityWTIos = getDstWatchStateCityNo(wfValue, DWS_INDEX_CITY_NO_2);
        final int cityHTOld = CityInfo.getAndroidCityNoFromIOS(cityHTIos);
        // WT1 is kept and only converted from iOS to Android numbering before being written back
        // at offset 6.
        final int cityWTOld = CityInfo.getAndroidCityNoFromIOS(cityWTIos);

        final CityInfo wtDst = getCityInfo(cityWTOld);

        // if necessary, to correct values from value which read at upper.
        setDstWatchStateWatchNo(wfValue, DWS_INDEX_WATCH_NO_HT, DstWatchStateValues.WATCH_NO_HT);
        setDstWatchStateWatchNo(wfValue, DWS_INDEX_WATCH_NO_WT, DstWatchStateValues.WATCH_NO_WT);
        // A changed HT city forces the DST state at offset 2 to auto before the new city number is
        // written.
        if (cityHTOld != htDst.getCityNo()) {
            setDstWatchStateDstStateAuto(wfValue, DWS_INDEX_DST_STATE_HT, htDst.getCityNo(), settings.mUseAutoRep, true);
        }
        setDstWatchStateCityNo(wfValue, DWS_INDEX_CITY_NO_1, htDst.getCityNo());
        setDstWatchStateCityNo(wfValue, DWS_INDEX_CITY_NO_2, cityWTOld);
        setDstWatchStateCityNo(wfValue, DWS_INDEX_CITY_NO_3, CITY_NO_NONE);
        setDstWatchStateCityNo(wfValue, DWS_INDEX_CITY_NO_4, CITY_NO_NONE);
        setDstWatchStateCityNo(wfValue, DWS_INDEX_CITY_NO_5, CITY_NO_NONE);

        // set DST-ON status to HT City
        if (htDst.getCityNo() == 65533) {
            if (isDstWatchStateDstStateAuto(wfValue, DWS_INDEX_DST_STATE_HT, settings.mUseAutoRep)) {
                TimeCorrectInfo tci = TimeCorrectInfo.getInstance();
                boolean isOsTimeZoneOnHTCityInfo = tci.isCityInfoByOsTimezone();
                boolean isUseTestLocation = CasioLibPrefs.isUseTestLocationForHTCity(aService);

                boolean isDstOn;
                if (isOsTimeZoneOnHTCityInfo && !isUseTestLocation) {
                    isDstOn = htDst.isSummerTimeOnAndroidTimeZone(tci.currentTimeMillis());
                } else {
                    isDstOn = htDst.isSummerTime(tci.currentTimeMillis(), null);
                }
                setDstWatchStateDstStateDstOn(wfValue, DWS_INDEX_DST_STATE_HT, isDstOn);
            }
        }

        // Must run after the DST-on bit is set above and before the connect data below reads
        // offset 2, so both agree.
        updateDstStateIfAutoOn5429(wfValue, settings.mUseAutoRep);

        // to setting connect for watch
        setCtsLtiDataOnConnectForWatchInfo(aService, aConnectWatchClient.getDevice(),
                htDst.getTimeZone(null), htDst.getDstDiff(null), isDstWatchStateDstStateDstOn(wfValue, DWS_INDEX_DST_STATE_HT));

        // The list must hold at least two entries. The WT1 value is saved before the clear; the HT
        // entry is rebuilt from htDst, not taken from the watch.
        byte[] wtDstSettingValue = aReader.mDstSettingValueList.get(1);
        aReader.mDstSettingValueList.clear();

        aReader.mDstSettingValueList.add(createDstSettingValue(0, htDst));
        aReader.mDstSettingValueList.add(createDstSettingValue(1, wtDst, wtDstSettingValue));

        DstWatchStateValuesOnMultiple ret = new DstWatchStateValuesOnMultiple(
                aReader,
                settings,
                new OnReadDstSettingsListenerBase<DstWatchStateValuesOnMultiple>() {

                    // Computed once on first use and cached, because the sensor, user profile and
                    // tide callbacks all ask for it.
                    private boolean mCheckedIsJapan = false;
                    private boolean mIsJapan = false;
                    private boolean isJapan() {
                        if (!mCheckedIsJapan) {
                            mIsJapan = LocationUtils.isJapanForHomeTimeOnSensorSettings(
                                    aService, aService.getServiceHandler());
                            mCheckedIsJapan = true;
                        }
                        return mIsJapan;
                    }

                    @Override
                    public void onWriteDstSettings(DstWatchStateValuesOnMultiple aValues, final List<byte[]> aRadioInformationValueList, final Runnable aFinishCallback) {
                        // When location data is disabled, the finish callback runs at once without
                        // touching the location values.
                        if (settings.mSetLocationAndRadioInformation) {
                            final CityInfo updatedWT1CityInfo
                                    = updateCityInfoOnExtraData(aConnectWatchClient.getRemoteValueCache(), wtDst, 1, wtDst.getCityNo());
                            createLocationAndRadioInformationHomeTimeValue(aService, aConnectWatchClient,
                                    DstWatchStateValues.WATCH_NO_HT, htDst, settings.mSetLocationAndRadioInformationOnHighAccuracy, deviceType,
                                    new IOnCreateLocationAndRadioInformationHomeTimeValue() {

                                        @Override
                                        public void onCreate(byte[] aValue) {
                                            byte[] wt1Value;
                                            // If the watch returned fewer than two radio values,
                                            // WT1 is created from its city info. Otherwise the
                                            // value read from the watch is written back unchanged.
                                            if (aRadioInformationValueList.size() < 2) {
                                                wt1Value = createLocationAndRadioInformationWorldTimeValue(
                                                        1,
                                                        updatedWT1CityInfo,
                                                        deviceType);
                                            } else {
                                                wt1Value = aRadioInformationValueList.get(1);
                                            }
                                            // Cleared only once the HT value exists, so the list
                                            // always ends up holding exactly HT then WT1.
                                            aValues.clearLocationAndRadioInformationValue();

                                            aValues.addLocationAndRadioInformationValue(aValue);
                                            aValues.addLocationAndRadioInformationValue(wt1Value);

                                            aValues.dump();
                                            aFinishCallback.run();
                                        }
                                    });
                        } else {
                            aValues.dump();
                            aFinishCallback.run();
                        }
                    }

                    @Override
                    public void onReadCityName(DstWatchStateValuesOnMultiple aValues, List<byte[]> aCityNameValueList) {
                        if (settings.mReadAndWriteCityName) {
                            // ignore aCityNameValueList.get(0)
                            byte[] wt1Value = aCityNameValueList.get(1);
                            aValues.clearCityNameValue();
                            // A null read value builds the HT name from htDst alone.
                            aValues.addCityNameValue(createCityNameValue(0, htDst, null, aValues.isDstStateHTDstOn(), deviceType));
                            aValues.addCityNameValue(createCityNameValue(1,
                                    updateCityInfoOnExtraData(aConnectWatchClient.getRemoteValueCache(), wtDst, 1, wtDst.getCityNo()),
                                    wt1Value, aValues.isDstStateWTDstOn(), deviceType));
                        }
                        aValues.dump();
                    }

                    @Override
                    public void onReadSettingForSensor(DstWatchStateValuesOnMultiple aValues, byte[] aValue) {
                        // aValue is changed in place, so the before and after logs show the edit.
                        Log.d(Log.Tag.BLUETOOTH, "Setting for Sensor before : " +CasioLibUtil.toHexString(aValue));
                        if (settings.mReadAndWriteSettingForSensor) {
                            RemoteCasioWatchFeaturesService.updateSettingForSensorValueForHomeTime(aValue, isJapan());
                        }
                        Log.d(Log.Tag.BLUETOOTH, "Setting for Sensor after  : " +CasioLibUtil.toHexString(aValue));
                    }

                    @Override
                    public void onReadSettingForUserProfile(DstWatchStateValuesOnMultiple aValues, byte[] aValue) {
                        Log.d(Log.Tag.BLUETOOTH, "Setting for User Profile before : " +CasioLibUtil.toHexString(aValue));
                        if (settings.mReadAndWriteSettingForUserProfile) {
                            RemoteCasioWatchFeaturesService.updateSettingForUserProfile(aValue, isJapan());
                        }
                        Log.d(Log.Tag.BLUETOOTH, "Setting for User Profile after  : " +CasioLibUtil.toHexString(aValue));
                    }

                    @Override
                    public void onReadTideData(DstWatchStateValuesOnMultiple aValues, byte[] aValue) {
                        Log.d(Log.Tag.BLUETOOTH, "TIDE Data before : " + CasioLibUtil.toHexString(aValue));
                        if (settings.mReadAndWriteTideData) {
                            RemoteCasioWatchFeaturesService.updateTideDataOnTideSettingsWithoutUnit(aValue, isJapan());
                        }
                        Log.d(Log.Tag.BLUETOOTH, "TIDE Data after  : " + CasioLibUtil.toHexString(aValue));
                    }
                });

        return ret;
    }

    /**
     * The DST state arrays in aResult are rewritten in place, so aResult ends up holding the
     * outgoing values. Returns null if the device type is unknown, either state value is shorter
     * than 8 bytes, or any location value is missing. The list lookups themselves assume at least
     * 2 state entries and 3 location entries.
     */
    public static DstWatchStateValues getDstWatchStateValuesOnWT2CityMultiple(final GattClientService aService,
                                                                       final ConnectWatchClient aConnectWatchClient,
                                                                       final DstWatchStateValuesReaderOnWT2City aResult) {
        final CasioLibUtil.DeviceType deviceType = aConnectWatchClient.getDeviceType();
        Log.d(Log.Tag.BLUETOOTH, "DstWatchStateValuesCreator.getDstWatchStateValuesOnWT2CityMultiple deviceType:"
                + deviceType);

        byte[] tHtWtValue = aResult.mDstWatchStateValueList.get(0);
        byte[] tWt2Value = aResult.mDstWatchStateValueList.get(1);
        byte[] tHTLocationValue = aResult.mLocationAndRadioInformationValueList.get(0);
        byte[] tWTLocationValue = aResult.mLocationAndRadioInformationValueList.get(1);
        byte[] tWT2LocationValue = aResult.mLocationAndRadioInformationValueList.get(2);
        if (deviceType == null || tHtWtValue == null || tHtWtValue.length < 8
                || tWt2Value == null || tWt2Value.length < 8
                || tHTLocationValue == null || tWTLocationValue == null || tWT2LocationValue == null) {
            Log.w(Log.Tag.BLUETOOTH, "  invalid value.");
            return null;
        }

        final DstWatchStateSettings tSettings = new DstWatchStateSettings(deviceType);

        // City numbers sit at byte offsets 4 (home) and 6 (world) and are converted before any
        // comparison with CityInfo numbers.
        int tHtCityNoAndroid = getDstWatchStateCityNo(tHtWtValue, DWS_INDEX_CITY_NO_1);
        int tWtCityNoAndroid = getDstWatchStateCityNo(tHtWtValue, DWS_INDEX_CITY_NO_2);
        tHtCityNoAndroid = CityInfo.getAndroidCityNoFromIOS(tHtCityNoAndroid);
        tWtCityNoAndroid = CityInfo.getAndroidCityNoFromIOS(tWtCityNoAndroid);
        // The home city comes from the phone side, not from the number read at offset 4. That
        // number is used only for the comparison below.
        final CityInfo tHTCityInfo = getHTCityInfo(aService, deviceType);
        final CityInfo tWTCityInfo = getCityInfo(tWtCityNoAndroid);
        setDstWatchStateWatchNo(tHtWtValue, DWS_INDEX_WATCH_NO_HT, DstWatchStateValues.WATCH_NO_HT);
        setDstWatchStateWatchNo(tHtWtValue, DWS_INDEX_WATCH_NO_WT, DstWatchStateValues.WATCH_NO_WT);
        // Compare before offset 4 is overwritten below. If the home city stored on the watch
        // differs from the one the app resolves, the DST state at offset 2 is reset to auto for
        // the new city.
        if (tHtCityNoAndroid != tHTCityInfo.getCityNo()) {
            setDstWatchStateDstStateAuto(tHtWtValue, DWS_INDEX_DST_STATE_HT, tHTCityInfo.getCityNo(), tSettings.mUseAutoRep, true);
        }
        // Home and world cities go to offsets 4 and 6. Offsets 8, 10 and 12 are always set to
        // 65535, whatever the watch sent.
        setDstWatchStateCityNo(tHtWtValue, DWS_INDEX_CITY_NO_1, tHTCityInfo.getCityNo());
        setDstWatchStateCityNo(tHtWtValue, DWS_INDEX_CITY_NO_2, tWtCityNoAndroid);
        setDstWatchStateCityNo(tHtWtValue, DWS_INDEX_CITY_NO_3, CITY_NO_NONE);
        setDstWatchStateCityNo(tHtWtValue, DWS_INDEX_CITY_NO_4, CITY_NO_NONE);
        setDstWatchStateCityNo(tHtWtValue, DWS_INDEX_CITY_NO_5, CITY_NO_NONE);

        // For home city 65533, with the DST state on auto, the DST flag is computed from the
        // current time. The Android time zone is used only when city info comes from the OS time
        // zone and no test location is set. Otherwise the city's own rules are used.
        if (tHTCityInfo.getCityNo() == 65533) {
            if (isDstWatchStateDstStateAuto(tHtWtValue, DWS_INDEX_DST_STATE_HT, tSettings.mUseAutoRep)) {
                final TimeCorrectInfo tTimeCorrectInfo = TimeCorrectInfo.getInstance();
                final boolean tIsUseTestLocation = CasioLibPrefs.isUseTestLocationForHTCity(aService);
                final boolean tDSTOn;
                if (tTimeCorrectInfo.isCityInfoByOsTimezone() && !tIsUseTestLocation) {
                    tDSTOn = tHTCityInfo.isSummerTimeOnAndroidTimeZone(tTimeCorrectInfo.currentTimeMillis());
                } else {
                    tDSTOn = tHTCityInfo.isSummerTime(tTimeCorrectInfo.currentTimeMillis(), null);
                }
                setDstWatchStateDstStateDstOn(tHtWtValue, DWS_INDEX_DST_STATE_HT, tDSTOn);
            }
        }
        // This must run after the 65533 branch and before the DST-on bit is read on the next line,
        // so the CTS/LTI data matches the state that will be written to the watch.
        updateDstStateIfAutoOn5429(tHtWtValue, tSettings.mUseAutoRep);
        setCtsLtiDataOnConnectForWatchInfo(aService, aConnectWatchClient.getDevice(),
                tHTCityInfo.getTimeZone(null), tHTCityInfo.getDstDiff(null), isDstWatchStateDstStateDstOn(tHtWtValue, DWS_INDEX_DST_STATE_HT));
        // WT2 has its own state value. Its city is at offset 4, and its watch number 2 is written
        // at offset 0.
        int tWt2CityNoAndroid = getDstWatchStateCityNo(tWt2Value, DWS_INDEX_CITY_NO_1);
        tWt2CityNoAndroid = CityInfo.getAndroidCityNoFromIOS(tWt2CityNoAndroid);
        final CityInfo tWT2CityInfo = getCityInfo(tWt2CityNoAndroid);
        setDstWatchStateWatchNo(tWt2Value, DWS_INDEX_WATCH_NO_HT, 2);
        // As for the home city, the DST state resets to auto when the resolved city differs from
        // the number read from the watch.
        if (tWt2CityNoAndroid != tWT2CityInfo.getCityNo()) {
            setDstWatchStateDstStateAuto(tWt2Value, DWS_INDEX_DST_STATE_HT, tWT2CityInfo.getCityNo(), tSettings.mUseAutoRep, true);
        }
        // The converted number is written back, not the resolved CityInfo number. The same holds
        // for the world city at offset 6.
        setDstWatchStateCityNo(tWt2Value, DWS_INDEX_CITY_NO_1, tWt2CityNoAndroid);
        setDstWatchStateCityNo(tWt2Value, DWS_INDEX_CITY_NO_2, CITY_NO_NONE);
        setDstWatchStateCityNo(tWt2Value, DWS_INDEX_CITY_NO_3, CITY_NO_NONE);
        setDstWatchStateCityNo(tWt2Value, DWS_INDEX_CITY_NO_4, CITY_NO_NONE);
        setDstWatchStateCityNo(tWt2Value, DWS_INDEX_CITY_NO_5, CITY_NO_NONE);

        // The listener captures the settings and the city info resolved above. It does not look
        // them up again when the callbacks fire.
        OnReadDstSettingsListenerBase<DstWatchStateValuesOnWt2CityMultiple> tListener = new OnReadDstSettingsListenerBase<DstWatchStateValuesOnWt2CityMultiple>() {
            @Override
            public void onWriteDstWatchStates(final DstWatchStateValuesOnWt2CityMultiple aValues,
                                              final List<byte[]> aRadioInformationValueList,
                                              final Runnable aFinishCallback) {
                Log.d(Log.Tag.BLUETOOTH, "DstWatchStateValuesCreator.getDstWatchStateValuesOnWT2CityMultiple=>"
                        + "DstWatchStateValuesOnWt2CityMultiple.onWriteDstWatchState");
                aValues.dump();
                if (tSettings.mSetLocationAndRadioInformation) {
                    final RemoteValueCache tRemoteValueCache = aConnectWatchClient.getRemoteValueCache();
                    // The extra-data lookups happen before the home time value is built, so
                    // onCreate uses city info fixed at this point.
                    final CityInfo tWTCityInfo2 = updateCityInfoOnExtraData(tRemoteValueCache, tWTCityInfo,
                            DstWatchStateValues.WATCH_NO_WT, tWTCityInfo.getCityNo());
                    final CityInfo tWT2CityInfo2 = updateCityInfoOnExtraData(tRemoteValueCache, tWT2CityInfo,
                            2, tWT2CityInfo.getCityNo());
                    createLocationAndRadioInformationHomeTimeValue(aService, aConnectWatchClient,
                            DstWatchStateValues.WATCH_NO_HT, tHTCityInfo,
                            tSettings.mSetLocationAndRadioInformationOnHighAccuracy, deviceType,
                            new IOnCreateLocationAndRadioInformationHomeTimeValue() {
                                @Override
                                public void onCreate(final byte[] aValue) {
                                    Log.d(Log.Tag.BLUETOOTH, "DstWatchStateValuesCreator.getDstWatchStateValuesOnWT2CityMultiple=>"
                                            + "DstWatchStateValuesOnWt2CityMultiple.onWriteDstWatchState=>onCreate");

                                    // A world time entry already read from the watch is reused.
                                    // One is built only when the list is too short to hold that
                                    // watch number, for example a list of size 1 for WT.
                                    byte[] tWT = aRadioInformationValueList.size() < 2 ? createLocationAndRadioInformationWorldTimeValue(DstWatchStateValues.WATCH_NO_WT, tWTCityInfo2, deviceType) : aRadioInformationValueList.get(DstWatchStateValues.WATCH_NO_WT);
                                    byte[] tWT2 = aRadioInformationValueList.size() < 3 ? createLocationAndRadioInformationWorldTimeValue(2, tWT2CityInfo2, deviceType) : aRadioInformationValueList.get(2);
                                    // Clearing first keeps repeated calls from piling up entries.
                                    // Entries are added in watch-number order, so list index
                                    // equals watch number (HT 0, WT 1, WT2 2).
                                    aValues.clearLocationAndRadioInformationValue();
                                    aValues.addLocationAndRadioInformationValue(aValue);
                                    aValues.addLocationAndRadioInformationValue(tWT);
                                    aValues.addLocationAndRadioInformationValue(tWT2);

                                    aValues.dump();
                                    // The finish callback runs only from inside onCreate, so the
                                    // write step waits for the home time value to be built.
                                    aFinishCallback.run();
                                }
                            });
                } else {
                    aFinishCallback.run();
                }
            }

            @Override
            public void onReadDstSettings(final DstWatchStateValuesOnWt2CityMultiple aValues,
                                          final List<byte[]> aDstValueList,
                                          final Runnable aFinishCallback) {
                Log.d(Log.Tag.BLUETOOTH, "DstWatchStateValuesCreator.getDstWatchStateValuesOnWT2CityMultiple=>"
                        + "DstWatchStateValuesOnWt2CityMultiple.onReadDstSettings");
                aValues.dump();
                final byte[] tWT = aDstValueList.get(DstWatchStateValues.WATCH_NO_WT);
                final byte[] tWT2 = aDstValueList.get(2);
                aValues.clearDstSettingValue();
                // The HT setting is built from the app's city info alone. WT and WT2 also take the
                // raw value read from the watch at their watch-number index.
                aValues.addDstSettingValue(createDstSettingValue(DstWatchStateValues.WATCH_NO_HT, tHTCityInfo));
                aValues.addDstSettingValue(createDstSettingValue(DstWatchStateValues.WATCH_NO_WT, tWTCityInfo, tWT));
                aValues.addDstSettingValue(createDstSettingValue(2, tWT2CityInfo, tWT2));
                aValues.dump();
                aFinishCallback.run();
            }

            @Override
            public void onReadCityName(final DstWatchStateValuesOnWt2CityMultiple aValues,
                                       final List<byte[]> aCityNameValueList) {
                Log.d(Log.Tag.BLUETOOTH, "DstWatchStateValuesCreator.getDstWatchStateValuesOnWT2CityMultiple=>"
                        + "DstWatchStateValuesOnWt2CityMultiple.onReadCityName");
                aValues.dump();
                // With city names disabled, the values are left untouched. No finish callback is
                // taken here in either case.
                if (tSettings.mReadAndWriteCityName) {
                    // The indexes follow the order this method writes entries: HT name 0, HT code
                    // 1, WT name 2, WT code 3, WT2 name 4, WT2 code 5.
                    final byte[] tWTCityNameValue = aCityNameValueList.get(2);
                    final byte[] tWT2CityNameValue = aCityNameValueList.get(4);
                    aValues.clearCityNameValue();

                    // The HT name gets no existing watch value. Each name is followed by a
                    // three-letter code entry whose id is 6, 7 or 8 for watch 0, 1 or 2.
                    aValues.addCityNameValue(createCityNameValue(DstWatchStateValues.WATCH_NO_HT, tHTCityInfo, null,
                            aValues.isDstStateHTDstOn(), deviceType));
                    aValues.addCityNameValue(createThreeLetterCodeCityNameValue(6, tHTCityInfo));
                    final CityInfo tWTCityInfo2 = updateCityInfoOnExtraData(aConnectWatchClient.getRemoteValueCache(),
                            tWTCityInfo, DstWatchStateValues.WATCH_NO_WT, tWTCityInfo.getCityNo());
                    aValues.addCityNameValue(createCityNameValue(DstWatchStateValues.WATCH_NO_WT, tWTCityInfo2,
                            tWTCityNameValue, aValues.isDstStateWTDstOn(), deviceType));
                    aValues.addCityNameValue(createThreeLetterCodeCityNameValue(7, tWTCityInfo2));
                    final CityInfo tWT2CityInfo2 = updateCityInfoOnExtraData(aConnectWatchClient.getRemoteValueCache(),
                            tWT2CityInfo, 2, tWT2CityInfo.getCityNo());
                    aValues.addCityNameValue(createCityNameValue(2, tWT2CityInfo2,
                            tWT2CityNameValue, aValues.isDstStateWT2DstOn(), deviceType));
                    aValues.addCityNameValue(createThreeLetterCodeCityNameValue(8, tWT2CityInfo2));
                    aValues.dump();
                }
            }
        };

        return new DstWatchStateValuesOnWt2CityMultiple(aResult, tSettings, tListener);
    }

    /**
     * Same steps as the WT2 variant, but with only home and world time. Returns null if the device
     * type is unknown, the state value is shorter than 8 bytes, or either location value is
     * missing.
     */
    public static DstWatchStateValues getDstWatchStateValuesOnQW3599Multiple(final GattClientService aService,
                                                                      final ConnectWatchClient aConnectWatchClient,
                                                                      final DstWatchStateValuesReaderOnQW3599 aResult) {
        final CasioLibUtil.DeviceType deviceType = aConnectWatchClient.getDeviceType();
        Log.d(Log.Tag.BLUETOOTH, "DstWatchStateValuesCreator.getDstWatchStateValuesOnQW3599Multiple deviceType:"
                + deviceType);

        byte[] tHtWtValue = aResult.mDstWatchStateValueList.get(0);
        byte[] tHTLocationValue = aResult.mLocationAndRadioInformationValueList.get(0);
        byte[] tWTLocationValue = aResult.mLocationAndRadioInformationValueList.get(1);
        if (deviceType == null || tHtWtValue == null || tHtWtValue.length < 8
                || tHTLocationValue == null || tWTLocationValue == null) {
            Log.w(Log.Tag.BLUETOOTH, "  invalid value.");
            return null;
        }

        final DstWatchStateSettings tSettings = new DstWatchStateSettings(deviceType);

        int tHtCityNoAndroid = getDstWatchStateCityNo(tHtWtValue, DWS_INDEX_CITY_NO_1);
        int tWtCityNoAndroid = getDstWatchStateCityNo(tHtWtValue, DWS_INDEX_CITY_NO_2);
        tHtCityNoAndroid = CityInfo.getAndroidCityNoFromIOS(tHtCityNoAndroid);
        tWtCityNoAndroid = CityInfo.getAndroidCityNoFromIOS(tWtCityNoAndroid);
        final CityInfo tHTCityInfo = getHTCityInfo(aService, deviceType);
        final CityInfo tWTCityInfo = getCityInfo(tWtCityNoAndroid);
        setDstWatchStateWatchNo(tHtWtValue, DWS_INDEX_WATCH_NO_HT, DstWatchStateValues.WATCH_NO_HT);
        setDstWatchStateWatchNo(tHtWtValue, DWS_INDEX_WATCH_NO_WT, DstWatchStateValues.WATCH_NO_WT);
        if (tHtCityNoAndroid != tHTCityInfo.getCityNo()) {
            setDstWatchStateDstStateAuto(tHtWtValue, DWS_INDEX_DST_STATE_HT, tHTCityInfo.getCityNo(), tSettings.mUseAutoRep, true);
        }
        setDstWatchStateCityNo(tHtWtValue, DWS_INDEX_CITY_NO_1, tHTCityInfo.getCityNo());
        setDstWatchStateCityNo(tHtWtValue, DWS_INDEX_CITY_NO_2, tWtCityNoAndroid);
        setDstWatchStateCityNo(tHtWtValue, DWS_INDEX_CITY_NO_3, CITY_NO_NONE);
        setDstWatchStateCityNo(tHtWtValue, DWS_INDEX_CITY_NO_4, CITY_NO_NONE);
        setDstWatchStateCityNo(tHtWtValue, DWS_INDEX_CITY_NO_5, CITY_NO_NONE);

        if (tHTCityInfo.getCityNo() == 65533) {
            if (isDstWatchStateDstStateAuto(tHtWtValue, DWS_INDEX_DST_STATE_HT, tSettings.mUseAutoRep)) {
                final TimeCorrectInfo tTimeCorrectInfo = TimeCorrectInfo.getInstance();
                final boolean tIsUseTestLocation = CasioLibPrefs.isUseTestLocationForHTCity(aService);
                final boolean tDSTOn;
                if (tTimeCorrectInfo.isCityInfoByOsTimezone() && !tIsUseTestLocation) {
                    tDSTOn = tHTCityInfo.isSummerTimeOnAndroidTimeZone(tTimeCorrectInfo.currentTimeMillis());
                } else {
                    tDSTOn = tHTCityInfo.isSummerTime(tTimeCorrectInfo.currentTimeMillis(), null);
                }
                setDstWatchStateDstStateDstOn(tHtWtValue, DWS_INDEX_DST_STATE_HT, tDSTOn);
            }
        }
        // Must follow the 65533 branch and precede the DST-on read used for the CTS/LTI data.
        updateDstStateIfAutoOn5429(tHtWtValue, tSettings.mUseAutoRep);
        setCtsLtiDataOnConnectForWatchInfo(aService, aConnectWatchClient.getDevice(),
                tHTCityInfo.getTimeZone(null), tHTCityInfo.getDstDiff(null), isDstWatchStateDstStateDstOn(tHtWtValue, DWS_INDEX_DST_STATE_HT));

        OnReadDstSettingsListenerBase<DstWatchStateValuesOnQW3599Multiple> tListener = new OnReadDstSettingsListenerBase<DstWatchStateValuesOnQW3599Multiple>() {
            @Override
            public void onWriteDstWatchStates(final DstWatchStateValuesOnQW3599Multiple aValues,
                                              final List<byte[]> aRadioInformationValueList,
                                              final Runnable aFinishCallback) {
                Log.d(Log.Tag.BLUETOOTH, "DstWatchStateValuesCreator.getDstWatchStateValuesOnQW3599Multiple=>"
                        + "DstWatchStateValuesOnQW3599Multiple.onWriteDstWatchState");
                aValues.dump();
                if (tSettings.mSetLocationAndRadioInformation) {
                    final RemoteValueCache tRemoteValueCache = aConnectWatchClient.getRemoteValueCache();
                    final CityInfo tWTCityInfo2 = updateCityInfoOnExtraData(tRemoteValueCache, tWTCityInfo,
                            DstWatchStateValues.WATCH_NO_WT, tWTCityInfo.getCityNo());
                    createLocationAndRadioInformationHomeTimeValue(aService, aConnectWatchClient,
                            DstWatchStateValues.WATCH_NO_HT, tHTCityInfo,
                            tSettings.mSetLocationAndRadioInformationOnHighAccuracy, deviceType,
                            new IOnCreateLocationAndRadioInformationHomeTimeValue() {
                                @Override
                                public void onCreate(final byte[] aValue) {
                                    Log.d(Log.Tag.BLUETOOTH, "DstWatchStateValuesCreator.getDstWatchStateValuesOnQW3599Multiple=>"
                                            + "DstWatchStateValuesOnQW3599Multiple.onWriteDstWatchState=>onCreate");

                                    // The read world time entry is reused when the list holds
                                    // index 1; otherwise one is built from the extra-data city
                                    // info.
                                    byte[] tWT = aRadioInformationValueList.size() < 2 ? createLocationAndRadioInformationWorldTimeValue(DstWatchStateValues.WATCH_NO_WT, tWTCityInfo2, deviceType) : aRadioInformationValueList.get(DstWatchStateValues.WATCH_NO_WT);
                                    // Order HT then WT keeps list index equal to watch number.
                                    aValues.clearLocationAndRadioInformationValue();
                                    aValues.addLocationAndRadioInformationValue(aValue);
                                    aValues.addLocationAndRadioInformationValue(tWT);

                                    aValues.dump();
                                    // Called only after the home time value exists, so the write
                                    // step waits for it.
                                    aFinishCallback.run();
                                }
                            });
                } else {
                    aFinishCallback.run();
                }
            }

            @Override
            public void onReadDstSettings(final DstWatchStateValuesOnQW3599Multiple aValues,
                                          final List<byte[]> aDstValueList,
                                          final Runnable aFinishCallback) {
                Log.d(Log.Tag.BLUETOOTH, "DstWatchStateValuesCreator.getDstWatchStateValuesOnQW3599Multiple=>"
                        + "DstWatchStateValuesOnQW3599Multiple.onReadDstSettings");
                aValues.dump();
                final byte[] tWT = aDstValueList.get(DstWatchStateValues.WATCH_NO_WT);
                aValues.clearDstSettingValue();
                aValues.addDstSettingValue(createDstSettingValue(DstWatchStateValues.WATCH_NO_HT, tHTCityInfo));
                aValues.addDstSettingValue(createDstSettingValue(DstWatchStateValues.WATCH_NO_WT, tWTCityInfo, tWT));
                aValues.dump();
                aFinishCallback.run();
            }

            @Override
            public void onReadCityName(final DstWatchStateValuesOnQW3599Multiple aValues,
                                       final List<byte[]> aCityNameValueList) {
                Log.d(Log.Tag.BLUETOOTH, "DstWatchStateValuesCreator.getDstWatchStateValuesOnQW3599Multiple=>"
                        + "DstWatchStateValuesOnQW3599Multiple.onReadCityName");
                aValues.dump();
                if (tSettings.mReadAndWriteCityName) {
                    // Index 2 is the WT name slot in the order written below: HT name, HT code, WT
                    // name, WT code.
                    final byte[] tWTCityNameValue = aCityNameValueList.get(2);
                    aValues.clearCityNameValue();

                    aValues.addCityNameValue(createCityNameValue(DstWatchStateValues.WATCH_NO_HT, tHTCityInfo, null,
                            aValues.isDstStateHTDstOn(), deviceType));
                    aValues.addCityNameValue(createThreeLetterCodeCityNameValue(6, tHTCityInfo));
                    final CityInfo tWTCityInfo2 = updateCityInfoOnExtraData(aConnectWatchClient.getRemoteValueCache(),
                            tWTCityInfo, DstWatchStateValues.WATCH_NO_WT, tWTCityInfo.getCityNo());
                    aValues.addCityNameValue(createCityNameValue(DstWatchStateValues.WATCH_NO_WT, tWTCityInfo2,
                            tWTCityNameValue, aValues.isDstStateWTDstOn(), deviceType));
                    aValues.addCityNameValue(createThreeLetterCodeCityNameValue(7, tWTCityInfo2));
                    aValues.dump();
                }
            }
        };

        return new DstWatchStateValuesOnQW3599Multiple(aResult, tSettings, tListener);
    }

    // Builds the DST watch state values for a watch with home time and two world time cities
    public static DstWatchStateValues getDstWatchStateValuesSetWTOnWT2CityMultiple(
            final GattClientService aService,
            final ConnectWatchClient aConnectWatchClient,
            DstWatchStateValuesReaderOnWT2City aReader,
            final CityInfo cityInfo1,
            final boolean DstOn1,
            final boolean auto1,
            final CityInfo cityInfo2,
            final boolean DstOn2,
            final boolean auto2
    ) {
        final CasioLibUtil.DeviceType deviceType = aConnectWatchClient.getDeviceType();
        Log.d(Log.Tag.BLUETOOTH, "DstWatchStateValuesCreator.getDstWatchStateValuesSetWTOnWT2CityMultiple deviceType:" + deviceType);
        Log.d(Log.Tag.BLUETOOTH, "    cityInfo1=" + CasioLibUtil.toString(cityInfo1)
                + ", DstOn1=" + DstOn1 + ", auto1=" + auto1
                + ", cityInfo2=" + CasioLibUtil.toString(cityInfo2)
                + ", DstOn2=" + DstOn2 + ", auto2=" + auto2
        );
        // These arrays are the reader's own list entries, so every write below changes the values
        // the reader holds. The lists must hold at least two state values and three location
        // values, or get() throws before the null check.
        final byte[] htwtDstWatchStateValue = aReader.mDstWatchStateValueList.get(0);
        final byte[] wt2DstWatchStateValue = aReader.mDstWatchStateValueList.get(1);
        final byte[] htLocationAndRadioInformationValue = aReader.mLocationAndRadioInformationValueList.get(0);
        final byte[] wt1LocationAndRadioInformationValue = aReader.mLocationAndRadioInformationValueList.get(1);
        final byte[] wt2LocationAndRadioInformationValue = aReader.mLocationAndRadioInformationValueList.get(2);
        // A null return means the device type or one of the read values is missing, or a state
        // value is shorter than 8 bytes. cityInfo1 and cityInfo2 must be non-null past this point,
        // since getCityNo() is called on them.
        if ((deviceType != null)
                && (htwtDstWatchStateValue != null) && (htwtDstWatchStateValue.length >= 8)
                && (wt2DstWatchStateValue != null) && (wt2DstWatchStateValue.length >= 8)
                && (htLocationAndRadioInformationValue != null)
                && (wt1LocationAndRadioInformationValue != null)
                && (wt2LocationAndRadioInformationValue != null)
        ) {
            final DstWatchStateSettings settings = new DstWatchStateSettings(deviceType);

            // htwtDstWatchStates
            setDstWatchStateWatchNo(htwtDstWatchStateValue, DWS_INDEX_WATCH_NO_HT, DstWatchStateValues.WATCH_NO_HT);
            setDstWatchStateWatchNo(htwtDstWatchStateValue, DWS_INDEX_WATCH_NO_WT, DstWatchStateValues.WATCH_NO_WT);
            Log.d(Log.Tag.BLUETOOTH, "    htwtDstWatchStateValue before update dst state=" + CasioLibUtil.toHexString(htwtDstWatchStateValue));
            // In the HT/WT value the WT DST state sits at byte 3, after the two watch number
            // bytes. In the WT2 value the state sits at byte 2.
            setDstWatchStateDstState(htwtDstWatchStateValue, DWS_INDEX_DST_STATE_WT, cityInfo1.getCityNo(), settings.mUseAutoRep, DstOn1, auto1);
            Log.d(Log.Tag.BLUETOOTH, "    htwtDstWatchStateValue after update dst state=" + CasioLibUtil.toHexString(htwtDstWatchStateValue));

            // Set the WT city and set the unused city slots to 0xFFFF
            setDstWatchStateCityNo(htwtDstWatchStateValue, DWS_INDEX_CITY_NO_2, cityInfo1.getCityNo());
            // Each city number fills a two-byte slot, so slots sit at offsets 4, 6, 8, 10 and 12.
            // 0xFFFF marks a slot as holding no city.
            setDstWatchStateCityNo(htwtDstWatchStateValue, DWS_INDEX_CITY_NO_3, CITY_NO_NONE);
            setDstWatchStateCityNo(htwtDstWatchStateValue, DWS_INDEX_CITY_NO_4, CITY_NO_NONE);
            setDstWatchStateCityNo(htwtDstWatchStateValue, DWS_INDEX_CITY_NO_5, CITY_NO_NONE);
            // The city slots are set before the auto-DST update, so it sees the final city
            // numbers.
            updateDstStateIfAutoOn5429(htwtDstWatchStateValue, settings.mUseAutoRep);

            // Update htCityInfo
            final CityInfo htCityInfo = getCityInfo(getDstWatchStateCityNo(htwtDstWatchStateValue, DWS_INDEX_CITY_NO_1));

            // wt2DstWatchStateValue
            setDstWatchStateWatchNo(wt2DstWatchStateValue, DWS_INDEX_WATCH_NO_HT, 2);  // WT2
            Log.d(Log.Tag.BLUETOOTH, "    wt2DstWatchStateValue before update dst state=" + CasioLibUtil.toHexString(wt2DstWatchStateValue));
            // WT2 uses DST state byte 2 and its city slot starts at 4, unlike the HT/WT value
            // above.
            setDstWatchStateDstState(wt2DstWatchStateValue, DWS_INDEX_DST_STATE_HT, cityInfo2.getCityNo(), settings.mUseAutoRep, DstOn2, auto2);
            Log.d(Log.Tag.BLUETOOTH, "    wt2DstWatchStateValue after update dst state=" + CasioLibUtil.toHexString(wt2DstWatchStateValue));

            // Set the WT2 city and set the unused city slots to 0xFFFF
            setDstWatchStateCityNo(wt2DstWatchStateValue, DWS_INDEX_CITY_NO_1, cityInfo2.getCityNo());
            setDstWatchStateCityNo(wt2DstWatchStateValue, DWS_INDEX_CITY_NO_2, CITY_NO_NONE);
            setDstWatchStateCityNo(wt2DstWatchStateValue, DWS_INDEX_CITY_NO_3, CITY_NO_NONE);
            setDstWatchStateCityNo(wt2DstWatchStateValue, DWS_INDEX_CITY_NO_4, CITY_NO_NONE);
            setDstWatchStateCityNo(wt2DstWatchStateValue, DWS_INDEX_CITY_NO_5, CITY_NO_NONE);
            // This overload is given the WT2 state byte index 2 and city offset 4.
            updateDstStateIfAutoOn5429(wt2DstWatchStateValue, 2, settings.mUseAutoRep, 4);

            Log.d(Log.Tag.BLUETOOTH, "    htwtDstWatchStateValue=" + CasioLibUtil.toHexString(htwtDstWatchStateValue));
            Log.d(Log.Tag.BLUETOOTH, "    wt2DstWatchStateValue=" + CasioLibUtil.toHexString(wt2DstWatchStateValue));
            return new DstWatchStateValuesOnWt2CityMultiple(
                    aReader,
                    settings,
                    new OnReadDstSettingsListenerBase<DstWatchStateValuesOnWt2CityMultiple>() {
                        @Override
                        public void onWriteDstWatchStates(final DstWatchStateValuesOnWt2CityMultiple aT, final List<byte[]> aWrittenValues, final Runnable aCallback) {
                            Log.d(Log.Tag.BLUETOOTH, "DstWatchStateValuesCreator.getDstWatchStateValuesSetWTOnWT2CityMultiple=>DstWatchStateValuesOnWt2CityMultiple.onWriteDstWatchState");
                            aT.dump();
                            // setting HT home time data
                            if (settings.mSetLocationAndRadioInformation) {
                                // Here aCallback runs only from inside the home time result below. The
                                // list therefore holds all three entries before the write sequence
                                // continues.
                                aT.clearLocationAndRadioInformationValue();
                                createLocationAndRadioInformationHomeTimeValue(aService, aConnectWatchClient, DstWatchStateValues.WATCH_NO_HT, htCityInfo, settings.mSetLocationAndRadioInformationOnHighAccuracy, deviceType, aHomeTimeValue -> {
                                    Log.d(Log.Tag.BLUETOOTH, "DstWatchStateValuesCreator.getDstWatchStateValuesSetWTOnWT2CityMultiple=>DstWatchStateValuesOnWt2CityMultiple.onWriteDstWatchState=>createLocationAndRadioInformationHomeTimeValue=>");

                                    byte[] wt1LocationAndRadioInformationValue = createLocationAndRadioInformationWorldTimeValue(DstWatchStateValues.WATCH_NO_WT, cityInfo1, cityInfo1.getLatitude(), cityInfo1.getLongitude(), deviceType);
                                    // WATCH_NO_WT + 1 gives 2, the same watch number written into
                                    // the WT2 state value.
                                    byte[] wt2LocationAndRadioInformationValue = createLocationAndRadioInformationWorldTimeValue(DstWatchStateValues.WATCH_NO_WT + 1, cityInfo2, cityInfo2.getLatitude(), cityInfo2.getLongitude(), deviceType);

                                    // The order of entries follows the watch numbers: home time 0,
                                    // WT 1, WT2 2.
                                    aT.addLocationAndRadioInformationValue(aHomeTimeValue);
                                    aT.addLocationAndRadioInformationValue(wt1LocationAndRadioInformationValue);
                                    aT.addLocationAndRadioInformationValue(wt2LocationAndRadioInformationValue);
                                    aT.dump();
                                    aCallback.run();
                                });
                            } else {
                                aCallback.run();
                            }
                        }

                        @Override
                        public void onReadDstSettings(final DstWatchStateValuesOnWt2CityMultiple aT, final List<byte[]> aReadValues, final Runnable aCallback) {
                            Log.d(Log.Tag.BLUETOOTH, "DstWatchStateValuesCreator.getDstWatchStateValuesSetWTOnWT2CityMultiple=>DstWatchStateValuesOnWt2CityMultiple.onReadDstSettings");
                            aT.dump();
                            // Only the home time entry is built from the value read back from the
                            // watch. The world time entries come from cityInfo alone. aReadValues
                            // must not be empty.
                            final byte[] htDstSettingValue = aReadValues.get(0);
                            aT.clearDstSettingValue();
                            aT.addDstSettingValue(createDstSettingValue(DstWatchStateValues.WATCH_NO_HT, htCityInfo, htDstSettingValue));
                            aT.addDstSettingValue(createDstSettingValue(DstWatchStateValues.WATCH_NO_WT, cityInfo1));
                            aT.addDstSettingValue(createDstSettingValue(DstWatchStateValues.WATCH_NO_WT+1, cityInfo2));
                            aT.dump();
                            aCallback.run();
                        }

                        @Override
                        public void onReadCityName(final DstWatchStateValuesOnWt2CityMultiple aT, final List<byte[]> aReadValues) {
                            Log.d(Log.Tag.BLUETOOTH, "DstWatchStateValuesCreator.getDstWatchStateValuesSetWTOnWT2CityMultiple=>DstWatchStateValuesOnWt2CityMultiple.onReadCityName");
                            aT.dump();
                            // setting city name data
                            if (settings.mReadAndWriteCityName) {
                                final byte[] htCityNameValue = aReadValues.get(0);
                                aT.clearCityNameValue();
                                // Full names use indices 0 to 2 and three-letter codes use 6 to 8.
                                // Each watch number n pairs with code index n + 6, e.g. WT2 is 2
                                // and 8.
                                aT.addCityNameValue(createCityNameValue(0, htCityInfo, htCityNameValue, aT.isDstStateHTDstOn(), deviceType));
                                aT.addCityNameValue(createThreeLetterCodeCityNameValue(6, htCityInfo));

                                // World time cities pass no read value, so only the home time name
                                // keeps data read from the watch.
                                aT.addCityNameValue(createCityNameValue(1, cityInfo1, null, aT.isDstStateWTDstOn(), deviceType));  // WT
                                aT.addCityNameValue(createThreeLetterCodeCityNameValue(7, cityInfo1));  // WT Short Code

                                aT.addCityNameValue(createCityNameValue(2, cityInfo2, null, aT.isDstStateWT2DstOn(), deviceType));  // WT2
                                aT.addCityNameValue(createThreeLetterCodeCityNameValue(8, cityInfo2));  // WT2 Short Code
                                aT.dump();
                            }
                        }
                    }
            );
        }
        // Reached only when a precondition above fails. Callers get null and no write is prepared.
        Log.w(Log.Tag.BLUETOOTH, "  invalid value.");
        return null;
    }

    // Builds the DST watch state values for a watch with home time and one world time city
    public static DstWatchStateValues getDstWatchStateValuesSetWTOnQW3599Multiple(
            final GattClientService aService,
            final ConnectWatchClient aConnectWatchClient,
            DstWatchStateValuesReaderOnQW3599 aReader,
            final CityInfo cityInfo1,
            final boolean DstOn1,
            final boolean auto1) {
        final CasioLibUtil.DeviceType deviceType = aConnectWatchClient.getDeviceType();
        Log.d(Log.Tag.BLUETOOTH, "DstWatchStateValuesCreator.getDstWatchStateValuesSetWTOnQW3599Multiple deviceType:" + deviceType);
        Log.d(Log.Tag.BLUETOOTH, "    cityInfo1=" + CasioLibUtil.toString(cityInfo1) + ", DstOn1=" + DstOn1 + ", auto1=" + auto1);
        // The one-world-time variant needs only one state value and two location values in the
        // reader lists.
        final byte[] htwtDstWatchStateValue = aReader.mDstWatchStateValueList.get(0);
        final byte[] htLocationAndRadioInformationValue = aReader.mLocationAndRadioInformationValueList.get(0);
        final byte[] wt1LocationAndRadioInformationValue = aReader.mLocationAndRadioInformationValueList.get(1);
        // No second state value is checked here, because only HT and one WT city are written.
        if ((deviceType != null)
                && (htwtDstWatchStateValue != null) && (htwtDstWatchStateValue.length >= 8)
                && (htLocationAndRadioInformationValue != null)
                && (wt1LocationAndRadioInformationValue != null)
        ) {
            final DstWatchStateSettings settings = new DstWatchStateSettings(deviceType);

            // htwtDstWatchStates
            setDstWatchStateWatchNo(htwtDstWatchStateValue, DWS_INDEX_WATCH_NO_HT, DstWatchStateValues.WATCH_NO_HT);
            setDstWatchStateWatchNo(htwtDstWatchStateValue, DWS_INDEX_WATCH_NO_WT, DstWatchStateValues.WATCH_NO_WT);
            Log.d(Log.Tag.BLUETOOTH, "    htwtDstWatchStateValue before update dst state=" + CasioLibUtil.toHexString(htwtDstWatchStateValue));
            setDstWatchStateDstState(htwtDstWatchStateValue, DWS_INDEX_DST_STATE_WT, cityInfo1.getCityNo(), settings.mUseAutoRep, DstOn1, auto1);
            Log.d(Log.Tag.BLUETOOTH, "    htwtDstWatchStateValue after update dst state=" + CasioLibUtil.toHexString(htwtDstWatchStateValue));

            // Set the WT city and set the unused city slots to 0xFFFF
            setDstWatchStateCityNo(htwtDstWatchStateValue, DWS_INDEX_CITY_NO_2, cityInfo1.getCityNo());
            setDstWatchStateCityNo(htwtDstWatchStateValue, DWS_INDEX_CITY_NO_3, CITY_NO_NONE);
            setDstWatchStateCityNo(htwtDstWatchStateValue, DWS_INDEX_CITY_NO_4, CITY_NO_NONE);
            setDstWatchStateCityNo(htwtDstWatchStateValue, DWS_INDEX_CITY_NO_5, CITY_NO_NONE);
            updateDstStateIfAutoOn5429(htwtDstWatchStateValue, settings.mUseAutoRep);

            // Update htCityInfo
            final CityInfo htCityInfo = getCityInfo(getDstWatchStateCityNo(htwtDstWatchStateValue, DWS_INDEX_CITY_NO_1));

            Log.d(Log.Tag.BLUETOOTH, "    htwtDstWatchStateValue=" + CasioLibUtil.toHexString(htwtDstWatchStateValue));
            return new DstWatchStateValuesOnQW3599Multiple(
                    aReader,
                    settings,
                    new OnReadDstSettingsListenerBase<DstWatchStateValuesOnQW3599Multiple>() {
                        @Override
                        public void onWriteDstWatchStates(final DstWatchStateValuesOnQW3599Multiple aT, final List<byte[]> aWrittenValues, final Runnable aCallback) {
                            Log.d(Log.Tag.BLUETOOTH, "DstWatchStateValuesCreator.getDstWatchStateValuesSetWTOnQW3599Multiple=>DstWatchStateValuesOnQW3599Multiple.onWriteDstWatchState");
                            aT.dump();
                            // setting HT home time data
                            if (settings.mSetLocationAndRadioInformation) {
                                aT.clearLocationAndRadioInformationValue();
                                createLocationAndRadioInformationHomeTimeValue(aService, aConnectWatchClient, DstWatchStateValues.WATCH_NO_HT, htCityInfo, settings.mSetLocationAndRadioInformationOnHighAccuracy, deviceType, aHomeTimeValue -> {
                                    Log.d(Log.Tag.BLUETOOTH, "DstWatchStateValuesCreator.getDstWatchStateValuesSetWTOnQW3599Multiple=>DstWatchStateValuesOnQW3599Multiple.onWriteDstWatchState=>createLocationAndRadioInformationHomeTimeValue=>");

                                    byte[] wt1LocationAndRadioInformationValue = createLocationAndRadioInformationWorldTimeValue(DstWatchStateValues.WATCH_NO_WT, cityInfo1, cityInfo1.getLatitude(), cityInfo1.getLongitude(), deviceType);

                                    aT.addLocationAndRadioInformationValue(aHomeTimeValue);
                                    aT.addLocationAndRadioInformationValue(wt1LocationAndRadioInformationValue);
                                    aT.dump();
                                    aCallback.run();
                                });
                            } else {
                                aCallback.run();
                            }
                        }

                        @Override
                        public void onReadDstSettings(final DstWatchStateValuesOnQW3599Multiple aT, final List<byte[]> aReadValues, final Runnable aCallback) {
                            Log.d(Log.Tag.BLUETOOTH, "DstWatchStateValuesCreator.getDstWatchStateValuesSetWTOnQW3599Multiple=>DstWatchStateValuesOnQW3599Multiple.onReadDstSettings");
                            aT.dump();
                            // aReadValues must not be empty, since its first entry supplies the
                            // home time DST setting.
                            final byte[] htDstSettingValue = aReadValues.get(0);
                            aT.clearDstSettingValue();
                            aT.addDstSettingValue(createDstSettingValue(DstWatchStateValues.WATCH_NO_HT, htCityInfo, htDstSettingValue));
                            aT.addDstSettingValue(createDstSettingValue(DstWatchStateValues.WATCH_NO_WT, cityInfo1));
                            aT.dump();
                            aCallback.run();
                        }

                        @Override
                        public void onReadCityName(final DstWatchStateValuesOnQW3599Multiple aT, final List<byte[]> aReadValues) {
                            Log.d(Log.Tag.BLUETOOTH, "DstWatchStateValuesCreator.getDstWatchStateValuesSetWTOnQW3599Multiple=>DstWatchStateValuesOnQW3599Multiple.onReadCityName");
                            aT.dump();
                            // setting city name data
                            if (settings.mReadAndWriteCityName) {
                                // Only the home time name reuses the read value. WT uses code
                                // index 7, paired with watch number 1.
                                final byte[] htCityNameValue = aReadValues.get(0);
                                aT.clearCityNameValue();
                                aT.addCityNameValue(createCityNameValue(0, htCityInfo, htCityNameValue, aT.isDstStateHTDstOn(), deviceType));
                                aT.addCityNameValue(createThreeLetterCodeCityNameValue(6, htCityInfo));

                                aT.addCityNameValue(createCityNameValue(1, cityInfo1, null, aT.isDstStateWTDstOn(), deviceType));  // WT
                                aT.addCityNameValue(createThreeLetterCodeCityNameValue(7, cityInfo1));  // WT Short Code
                                aT.dump();
                            }
                        }
                    }
            );
        }
        Log.w(Log.Tag.BLUETOOTH, "  invalid value.");
        return null;
    }

    // Swap the first city's DST state and city number with the selected city of the other value
    private static void replaceCityDataOnDstWatchStateOnWT2City (
            final byte[] aWt1DstWatchStateValue,
            final byte[] aWt2DstWatchStateValue,
            boolean useHomeTimeOffset)
    {
        // City No
        int city1StartIndex = useHomeTimeOffset ? 4 : 6;
        // Read both city numbers before either slot is written, so the swap does not lose a value.
        // With useHomeTimeOffset true the slot pair is state byte 2 and city offset 4 in the
        // second array; with false it is state byte 3 and city offset 6.
        int city1CityNo = getDstWatchStateCityNo(aWt2DstWatchStateValue, city1StartIndex);
        int city2CityNo = getDstWatchStateCityNo(aWt1DstWatchStateValue, DWS_INDEX_CITY_NO_1);

        // Dst State Value
        int city1DstStateValueIndex = useHomeTimeOffset ? 2 : 3;
        // The DST state bytes are swapped through a temporary so that each array receives the
        // other's original byte.
        byte dstStateValueValue = aWt1DstWatchStateValue[2];
        aWt1DstWatchStateValue[2] = aWt2DstWatchStateValue[city1DstStateValueIndex];
        aWt2DstWatchStateValue[city1DstStateValueIndex] = dstStateValueValue;

        // set City No
        setDstWatchStateCityNo(aWt1DstWatchStateValue, DWS_INDEX_CITY_NO_1, city1CityNo);
        setDstWatchStateCityNo(aWt2DstWatchStateValue, city1StartIndex, city2CityNo);
    }

    // Update WatchNo, convert CityNo from iOS and set the unused city slots to 0xFFFF
    private static void updateDstWatchStateValueOnWT2City (
            final DstWatchStateSettings aSettings,
            final byte[] aDstWatchStateValue,
            final int aWatchNo1,
            final int aWatchNo2)
    {
        // Both city numbers must be read before the slots at 4 and 6 are overwritten below,
        // because the conversion takes its input from the same bytes it replaces.
        int city1IOS = getDstWatchStateCityNo(aDstWatchStateValue, DWS_INDEX_CITY_NO_1);
        int city2IOS = getDstWatchStateCityNo(aDstWatchStateValue, DWS_INDEX_CITY_NO_2);
        int city1DstWatch = CityInfo.getAndroidCityNoFromIOS(city1IOS);
        int city2DstWatch = CityInfo.getAndroidCityNoFromIOS(city2IOS);

        // Watch numbers are written after the cities are read, because bytes 0 and 1 do not
        // overlap the city slots.
        setDstWatchStateWatchNo(aDstWatchStateValue, DWS_INDEX_WATCH_NO_HT, aWatchNo1);
        setDstWatchStateWatchNo(aDstWatchStateValue, DWS_INDEX_WATCH_NO_WT, aWatchNo2);

        // The converted numbers go back into the same slots, and the remaining three slots are
        // cleared to 0xFFFF.
        setDstWatchStateCityNo (aDstWatchStateValue, DWS_INDEX_CITY_NO_1, city1DstWatch);
        setDstWatchStateCityNo (aDstWatchStateValue, DWS_INDEX_CITY_NO_2, city2DstWatch);
        setDstWatchStateCityNo (aDstWatchStateValue, DWS_INDEX_CITY_NO_3, CITY_NO_NONE);
        setDstWatchStateCityNo (aDstWatchStateValue, DWS_INDEX_CITY_NO_4, CITY_NO_NONE);
        setDstWatchStateCityNo (aDstWatchStateValue, DWS_INDEX_CITY_NO_5, CITY_NO_NONE);
        updateDstStateIfAutoOn5429(aDstWatchStateValue, aSettings.mUseAutoRep);
    }
    private static void updateDstWatchStateValueOnWT2City (
            final DstWatchStateSettings aSettings,
            final byte[] aDstWatchStateValue,
            final int aWatchNo)
    {
        // This single-city form keeps only the slot at offset 4. Offsets 6 to 12 are all cleared.
        int cityIOS = getDstWatchStateCityNo(aDstWatchStateValue, DWS_INDEX_CITY_NO_1);
        int cityDstWatch = CityInfo.getAndroidCityNoFromIOS(cityIOS);

        setDstWatchStateWatchNo(aDstWatchStateValue, DWS_INDEX_WATCH_NO_HT, aWatchNo);

        setDstWatchStateCityNo (aDstWatchStateValue, DWS_INDEX_CITY_NO_1, cityDstWatch);
        setDstWatchStateCityNo (aDstWatchStateValue, DWS_INDEX_CITY_NO_2, CITY_NO_NONE);
        setDstWatchStateCityNo (aDstWatchStateValue, DWS_INDEX_CITY_NO_3, CITY_NO_NONE);
        setDstWatchStateCityNo (aDstWatchStateValue, DWS_INDEX_CITY_NO_4, CITY_NO_NONE);
        setDstWatchStateCityNo (aDstWatchStateValue, DWS_INDEX_CITY_NO_5, CITY_NO_NONE);
        updateDstStateIfAutoOn5429(aDstWatchStateValue, aSettings.mUseAutoRep);
    }

    /**
     * Exchanges the home-time city with the WT city (aWTCityNum 1) or the WT2 city (aWTCityNum 2)
     * in the state read from a WT2City watch. The returned values carry callbacks that reorder the
     * location, DST setting and city-name data to follow the exchange. Returns null, after a
     * warning log, when the device type is unknown, aWTCityNum is outside 1..2, or any read value
     * is null or too short, so callers must handle null.
     */
    public static DstWatchStateValues getDstWatchStateValuesReplaceHTWTOnWT2CityMultiple(final GattClientService clientService, final ConnectWatchClient aConnectWatchClient, final DstWatchStateValuesReaderOnWT2City dstWatchStateValuesReaderOnWT2City, final int aWTCityNum) {
        final CasioLibUtil.DeviceType deviceType = aConnectWatchClient.getDeviceType();
        Log.d(Log.Tag.BLUETOOTH, "DstWatchStateValuesCreator.getDstWatchStateValuesReplaceHTWTOnWT2CityMultiple deviceType:" + deviceType + ", aWTCityNum=" + aWTCityNum);
        // List.get returns the arrays held in the reader's lists, not copies. The replace and
        // update steps below therefore work on the same arrays the returned object is built from.
        final byte[] dstWatchStateValue0 = dstWatchStateValuesReaderOnWT2City.mDstWatchStateValueList.get(0);
        final byte[] dstWatchStateValue1 = dstWatchStateValuesReaderOnWT2City.mDstWatchStateValueList.get(1);
        final byte[] locationAndRadioInformationValue0 = dstWatchStateValuesReaderOnWT2City.mLocationAndRadioInformationValueList.get(0);
        final byte[] locationAndRadioInformationValue1 = dstWatchStateValuesReaderOnWT2City.mLocationAndRadioInformationValueList.get(1);
        final byte[] locationAndRadioInformationValue2 = dstWatchStateValuesReaderOnWT2City.mLocationAndRadioInformationValueList.get(2);
        // Offsets 4 and 6 are read below, so each state value must hold at least 8 bytes. The
        // three location values are only checked here; the callbacks take their own list.
        if (deviceType != null && (aWTCityNum == 1 || aWTCityNum == 2) && dstWatchStateValue0 != null && dstWatchStateValue0.length >= 8 && dstWatchStateValue1 != null && dstWatchStateValue1.length >= 8 && locationAndRadioInformationValue0 != null && locationAndRadioInformationValue1 != null && locationAndRadioInformationValue2 != null) {
            // With 1 the exchange stays inside value0, which holds both the HT city (offset 4) and
            // the WT city (offset 6). With 2 it spans value0 and value1, which holds WT2.
            if (aWTCityNum == 1) {
                replaceCityDataOnDstWatchStateOnWT2City(dstWatchStateValue0, dstWatchStateValue0, false);
            } else {
                replaceCityDataOnDstWatchStateOnWT2City(dstWatchStateValue0, dstWatchStateValue1, true);
            }
            final DstWatchStateSettings settings = new DstWatchStateSettings(deviceType);
            updateDstWatchStateValueOnWT2City(settings, dstWatchStateValue0, DstWatchStateValues.WATCH_NO_HT, DstWatchStateValues.WATCH_NO_WT);
            // value1 carries only the WT2 slot, so it is updated with that single slot number.
            updateDstWatchStateValueOnWT2City(settings, dstWatchStateValue1, 2);
            // Read after the replace and update steps, so each CityInfo reflects the city those
            // steps left in the slot. Captured once here and reused by every callback.
            final CityInfo htCityInfo = getCityInfo(getDstWatchStateCityNo(dstWatchStateValue0, DWS_INDEX_CITY_NO_1));
            final CityInfo wtCityInfo = getCityInfo(getDstWatchStateCityNo(dstWatchStateValue0, DWS_INDEX_CITY_NO_2));
            final CityInfo wt2CityInfo = getCityInfo(getDstWatchStateCityNo(dstWatchStateValue1, DWS_INDEX_CITY_NO_1));
            Log.d(Log.Tag.BLUETOOTH, "DstWatchStateValuesCreator.getDstWatchStateValuesReplaceHTWTOnWT2CityMultiple htCityInfo=" + CasioLibUtil.toString(htCityInfo));
            Log.d(Log.Tag.BLUETOOTH, "DstWatchStateValuesCreator.getDstWatchStateValuesReplaceHTWTOnWT2CityMultiple wtCityInfo=" + CasioLibUtil.toString(wtCityInfo));
            Log.d(Log.Tag.BLUETOOTH, "DstWatchStateValuesCreator.getDstWatchStateValuesReplaceHTWTOnWT2CityMultiple wt2CityInfo=" + CasioLibUtil.toString(wt2CityInfo));
            return new DstWatchStateValuesOnWt2CityMultiple(dstWatchStateValuesReaderOnWT2City, settings, new OnReadDstSettingsListenerBase<DstWatchStateValuesOnWt2CityMultiple>() {
                public void onWriteDstWatchStates(final DstWatchStateValuesOnWt2CityMultiple dstWatchStateValues, final List<byte[]> list, final Runnable runnable) {
                    Log.d(Log.Tag.BLUETOOTH, "DstWatchStateValuesCreator.getDstWatchStateValuesReplaceHTWTOnWT2CityMultiple=>DstWatchStateValuesOnWt2CityMultiple.onWriteDstWatchState");
                    dstWatchStateValues.dump();
                    // When location data is not written, the values stay as read and the sequence
                    // still continues through runnable.
                    if (settings.mSetLocationAndRadioInformation) {
                        // The input order is HT, WT, WT2.
                        final byte[] htLocationAndRadioInformationValue = list.get(0);
                        final byte[] wtLocationAndRadioInformationValue = list.get(1);
                        final byte[] wt2LocationAndRadioInformationValue = list.get(2);
                        dstWatchStateValues.clearLocationAndRadioInformationValue();
                        // Each exchanged value is renumbered to its new slot and added so that
                        // list position matches slot number. For example, the WT value becomes
                        // slot 0 and goes first. WT2 keeps its number and stays last.
                        if (aWTCityNum == 1) {
                            setLocationAndRadioInformationWatchNo(wtLocationAndRadioInformationValue, DstWatchStateValues.WATCH_NO_HT);
                            setLocationAndRadioInformationWatchNo(htLocationAndRadioInformationValue, DstWatchStateValues.WATCH_NO_WT);
                            dstWatchStateValues.addLocationAndRadioInformationValue(wtLocationAndRadioInformationValue);
                            dstWatchStateValues.addLocationAndRadioInformationValue(htLocationAndRadioInformationValue);
                            dstWatchStateValues.addLocationAndRadioInformationValue(wt2LocationAndRadioInformationValue);
                        } else {
                            // The WT2 value moves to slot 0 and the HT value to slot 2. WT keeps
                            // its number and its middle position.
                            setLocationAndRadioInformationWatchNo(wt2LocationAndRadioInformationValue, DstWatchStateValues.WATCH_NO_HT);
                            setLocationAndRadioInformationWatchNo(htLocationAndRadioInformationValue, 2);
                            dstWatchStateValues.addLocationAndRadioInformationValue(wt2LocationAndRadioInformationValue);
                            dstWatchStateValues.addLocationAndRadioInformationValue(wtLocationAndRadioInformationValue);
                            dstWatchStateValues.addLocationAndRadioInformationValue(htLocationAndRadioInformationValue);
                        }
                        dstWatchStateValues.dump();
                    }
                    // Called whether or not the values were rewritten, so the sequence always
                    // continues.
                    runnable.run();
                }
                public void onReadDstSettings(final DstWatchStateValuesOnWt2CityMultiple dstWatchStateValues, final List<byte[]> list, final Runnable runnable) {
                    Log.d(Log.Tag.BLUETOOTH, "DstWatchStateValuesCreator.getDstWatchStateValuesReplaceHTWTOnWT2CityMultiple=>DstWatchStateValuesOnWt2CityMultiple.onReadDstSettings");
                    dstWatchStateValues.dump();
                    final byte[] htDstSettingValue = list.get(0);
                    final byte[] wtDstSettingValue = list.get(1);
                    final byte[] wt2DstSettingValue = list.get(2);
                    dstWatchStateValues.clearDstSettingValue();
                    Log.d(Log.Tag.BLUETOOTH, "DstWatchStateValuesCreator.getDstWatchStateValuesReplaceHTWTOnWT2CityMultiple=>DstWatchStateValuesOnWt2CityMultiple.onReadDstSettings htDstSettingValue=" + CasioLibUtil.toHexString(htDstSettingValue));
                    Log.d(Log.Tag.BLUETOOTH, "DstWatchStateValuesCreator.getDstWatchStateValuesReplaceHTWTOnWT2CityMultiple=>DstWatchStateValuesOnWt2CityMultiple.onReadDstSettings wtDstSettingValue=" + CasioLibUtil.toHexString(wtDstSettingValue));
                    Log.d(Log.Tag.BLUETOOTH, "DstWatchStateValuesCreator.getDstWatchStateValuesReplaceHTWTOnWT2CityMultiple=>DstWatchStateValuesOnWt2CityMultiple.onReadDstSettings wt2DstSettingValue=" + CasioLibUtil.toHexString(wt2DstSettingValue));
                    // Each rebuilt entry pairs the slot's new city with the setting bytes read
                    // from the slot that city came from. For 1, slot 0 gets htCityInfo with the
                    // bytes read for WT. The slot not involved in the exchange is added unchanged.
                    if (aWTCityNum == 1) {
                        dstWatchStateValues.addDstSettingValue(createDstSettingValue(0, htCityInfo, wtDstSettingValue));
                        dstWatchStateValues.addDstSettingValue(createDstSettingValue(1, wtCityInfo, htDstSettingValue));
                        dstWatchStateValues.addDstSettingValue(wt2DstSettingValue);
                    } else {
                        dstWatchStateValues.addDstSettingValue(createDstSettingValue(0, htCityInfo, wt2DstSettingValue));
                        dstWatchStateValues.addDstSettingValue(wtDstSettingValue);
                        dstWatchStateValues.addDstSettingValue(createDstSettingValue(2, wt2CityInfo, htDstSettingValue));
                    }
                    dstWatchStateValues.dump();
                    runnable.run();
                }
                public void onReadCityName(final DstWatchStateValuesOnWt2CityMultiple dstWatchStateValues, final List<byte[]> list) {
                    Log.d(Log.Tag.BLUETOOTH, "DstWatchStateValuesCreator.getDstWatchStateValuesReplaceHTWTOnWT2CityMultiple=>DstWatchStateValuesOnWt2CityMultiple.onReadCityName");
                    dstWatchStateValues.dump();
                    // Without city-name support, the names read from the watch are kept as they
                    // are.
                    if (settings.mReadAndWriteCityName) {
                        // Only even entries are used: 0, 2 and 4 for HT, WT and WT2.
                        final byte[] htCityNameThreeValue = list.get(0);
                        final byte[] wtCityNameThreeValue = list.get(2);
                        final byte[] wt2CityNameThreeValue = list.get(4);
                        dstWatchStateValues.clearCityNameValue();
                        final RemoteValueCache remoteValueCache = aConnectWatchClient.getRemoteValueCache();
                        // Each slot's city info is refreshed from the remote value cache before
                        // its name is built.
                        final CityInfo updatedHtCityInfo = updateCityInfoOnExtraData(remoteValueCache, htCityInfo, DstWatchStateValues.WATCH_NO_HT, htCityInfo.getCityNo());
                        final CityInfo updatedWtCityInfo = updateCityInfoOnExtraData(remoteValueCache, wtCityInfo, DstWatchStateValues.WATCH_NO_WT, wtCityInfo.getCityNo());
                        final CityInfo updatedWt2CityInfo = updateCityInfoOnExtraData(remoteValueCache, wt2CityInfo, 2, wt2CityInfo.getCityNo());
                        // Output is built in slot order, each name followed by its
                        // three-letter-code entry (6, 7, 8 for slots 0, 1, 2). The name bytes come
                        // from the slot the city moved from. The DST flag comes from the already
                        // exchanged state.
                        if (aWTCityNum == 1) {
                            dstWatchStateValues.addCityNameValue(createCityNameValue(0, updatedHtCityInfo, wtCityNameThreeValue, dstWatchStateValues.isDstStateHTDstOn(), deviceType));
                            dstWatchStateValues.addCityNameValue(createThreeLetterCodeCityNameValue(6, updatedHtCityInfo));
                            dstWatchStateValues.addCityNameValue(createCityNameValue(1, updatedWtCityInfo, htCityNameThreeValue, dstWatchStateValues.isDstStateWTDstOn(), deviceType));
                            dstWatchStateValues.addCityNameValue(createThreeLetterCodeCityNameValue(7, updatedWtCityInfo));
                            dstWatchStateValues.addCityNameValue(createCityNameValue(2, updatedWt2CityInfo, wt2CityNameThreeValue, dstWatchStateValues.isDstStateWT2DstOn(), deviceType));
                            dstWatchStateValues.addCityNameValue(createThreeLetterCodeCityNameValue(8, updatedWt2CityInfo));
                        } else {
                            dstWatchStateValues.addCityNameValue(createCityNameValue(0, updatedHtCityInfo, wt2CityNameThreeValue, dstWatchStateValues.isDstStateHTDstOn(), deviceType));
                            dstWatchStateValues.addCityNameValue(createThreeLetterCodeCityNameValue(6, updatedHtCityInfo));
                            dstWatchStateValues.addCityNameValue(createCityNameValue(1, updatedWtCityInfo, wtCityNameThreeValue, dstWatchStateValues.isDstStateWTDstOn(), deviceType));
                            dstWatchStateValues.addCityNameValue(createThreeLetterCodeCityNameValue(7, updatedWtCityInfo));
                            dstWatchStateValues.addCityNameValue(createCityNameValue(2, updatedWt2CityInfo, htCityNameThreeValue, dstWatchStateValues.isDstStateWT2DstOn(), deviceType));
                            dstWatchStateValues.addCityNameValue(createThreeLetterCodeCityNameValue(8, updatedWt2CityInfo));
                        }
                        dstWatchStateValues.dump();
                    }
                }
            });
        }
        // Reached when any precondition above fails.
        Log.w(Log.Tag.BLUETOOTH, "  invalid value.");
        return null;
    }
    /**
     * Sets the HT DST flags from aDstOn and aAuto on a WT2City watch without moving any city.
     * Returns null, after a warning log, on an unknown device type or a missing or short value.
     * Unlike the replace method, there is no city-count check.
     */
    public static DstWatchStateValues getDstWatchStateValuesSetHTDst2CityMultiple(final GattClientService clientService, final ConnectWatchClient aConnectWatchClient, final DstWatchStateValuesReaderOnWT2City dstWatchStateValuesReaderOnWT2City, final boolean aDstOn, final boolean aAuto) {
        final CasioLibUtil.DeviceType deviceType = aConnectWatchClient.getDeviceType();
        Log.d(Log.Tag.BLUETOOTH, "DstWatchStateValuesCreator.getDstWatchStateValuesSetHTDst2CityMultiple deviceType:" + deviceType + ", aDstOn=" + aDstOn + ", aAuto=" + aAuto);
        final byte[] dstWatchStateValue0 = dstWatchStateValuesReaderOnWT2City.mDstWatchStateValueList.get(0);
        final byte[] dstWatchStateValue1 = dstWatchStateValuesReaderOnWT2City.mDstWatchStateValueList.get(1);
        final byte[] locationAndRadioInformationValue0 = dstWatchStateValuesReaderOnWT2City.mLocationAndRadioInformationValueList.get(0);
        final byte[] locationAndRadioInformationValue1 = dstWatchStateValuesReaderOnWT2City.mLocationAndRadioInformationValueList.get(1);
        final byte[] locationAndRadioInformationValue2 = dstWatchStateValuesReaderOnWT2City.mLocationAndRadioInformationValueList.get(2);
        if (deviceType != null && dstWatchStateValue0 != null && dstWatchStateValue0.length >= 8 && dstWatchStateValue1 != null && dstWatchStateValue1.length >= 8 && locationAndRadioInformationValue0 != null && locationAndRadioInformationValue1 != null && locationAndRadioInformationValue2 != null) {
            final DstWatchStateSettings settings = new DstWatchStateSettings(deviceType);
            // Uses the HT city number at offset 4 of value0. The state is then adjusted according
            // to this device's auto setting.
            setDstWatchStateDstState(dstWatchStateValue0, DWS_INDEX_DST_STATE_HT, getDstWatchStateCityNo(dstWatchStateValue0, DWS_INDEX_CITY_NO_1), settings.mUseAutoRep, aDstOn, aAuto);
            updateDstStateIfAutoOn5429(dstWatchStateValue0, settings.mUseAutoRep);
            // No city moves, so the callbacks leave location, DST setting and city-name data as
            // read and only log and continue.
            return new DstWatchStateValuesOnWt2CityMultiple(dstWatchStateValuesReaderOnWT2City, settings, new OnReadDstSettingsListenerBase<DstWatchStateValuesOnWt2CityMultiple>() {
                public void onWriteDstWatchStates(final DstWatchStateValuesOnWt2CityMultiple dstWatchStateValues, final List<byte[]> list, final Runnable runnable) {
                    Log.d(Log.Tag.BLUETOOTH, "DstWatchStateValuesCreator.getDstWatchStateValuesSetHTDst2CityMultiple=>DstWatchStateValuesOnWt2CityMultiple.onWriteDstWatchState");
                    dstWatchStateValues.dump();
                    runnable.run();
                }
                public void onReadDstSettings(final DstWatchStateValuesOnWt2CityMultiple dstWatchStateValues, final List<byte[]> list, final Runnable runnable) {
                    Log.d(Log.Tag.BLUETOOTH, "DstWatchStateValuesCreator.getDstWatchStateValuesSetHTDst2CityMultiple=>DstWatchStateValuesOnWt2CityMultiple.onReadDstSettings");
                    dstWatchStateValues.dump();
                    runnable.run();
                }
                public void onReadCityName(final DstWatchStateValuesOnWt2CityMultiple dstWatchStateValues, final List<byte[]> list) {
                    Log.d(Log.Tag.BLUETOOTH, "DstWatchStateValuesCreator.getDstWatchStateValuesSetHTDst2CityMultiple=>DstWatchStateValuesOnWt2CityMultiple.onReadCityName");
                    dstWatchStateValues.dump();
                }
            });
        }
        Log.w(Log.Tag.BLUETOOTH, "  invalid value.");
        return null;
    }
    /**
     * Exchanges the HT and WT cities on a QW3599 watch, which has only HT and WT slots in a single
     * state value. Mirrors the aWTCityNum 1 case of the WT2City method with two entries instead of
     * three. Returns null on the same kind of invalid input.
     */
    public static DstWatchStateValues getDstWatchStateValuesReplaceHTWTOnQW3599Multiple(final GattClientService clientService, final ConnectWatchClient aConnectWatchClient, final DstWatchStateValuesReaderOnQW3599 dstWatchStateValuesReaderOnQW3599) {
        final CasioLibUtil.DeviceType deviceType = aConnectWatchClient.getDeviceType();
        Log.d(Log.Tag.BLUETOOTH, "DstWatchStateValuesCreator.getDstWatchStateValuesReplaceHTWTOnQW3599Multiple deviceType:" + deviceType);
        final byte[] dstWatchStateValue0 = dstWatchStateValuesReaderOnQW3599.mDstWatchStateValueList.get(0);
        final byte[] locationAndRadioInformationValue0 = dstWatchStateValuesReaderOnQW3599.mLocationAndRadioInformationValueList.get(0);
        final byte[] locationAndRadioInformationValue1 = dstWatchStateValuesReaderOnQW3599.mLocationAndRadioInformationValueList.get(1);
        if (deviceType != null && dstWatchStateValue0 != null && dstWatchStateValue0.length >= 8 && locationAndRadioInformationValue0 != null && locationAndRadioInformationValue1 != null) {
            final DstWatchStateSettings settings = new DstWatchStateSettings(deviceType);
            // Both cities sit in value0 at offsets 4 and 6, so the exchange stays within one
            // array.
            replaceCityDataOnDstWatchStateOnWT2City(dstWatchStateValue0, dstWatchStateValue0, false);
            updateDstWatchStateValueOnWT2City(settings, dstWatchStateValue0, DstWatchStateValues.WATCH_NO_HT, DstWatchStateValues.WATCH_NO_WT);
            final CityInfo htCityInfo = getCityInfo(getDstWatchStateCityNo(dstWatchStateValue0, DWS_INDEX_CITY_NO_1));
            final CityInfo wtCityInfo = getCityInfo(getDstWatchStateCityNo(dstWatchStateValue0, DWS_INDEX_CITY_NO_2));
            Log.d(Log.Tag.BLUETOOTH, "DstWatchStateValuesCreator.getDstWatchStateValuesReplaceHTWTOnQW3599Multiple htCityInfo=" + CasioLibUtil.toString(htCityInfo));
            Log.d(Log.Tag.BLUETOOTH, "DstWatchStateValuesCreator.getDstWatchStateValuesReplaceHTWTOnQW3599Multiple wtCityInfo=" + CasioLibUtil.toString(wtCityInfo));
            // City infos below are read after the replace and update steps and captured for the
            // callbacks.
            return new DstWatchStateValuesOnQW3599Multiple(dstWatchStateValuesReaderOnQW3599, settings, new OnReadDstSettingsListenerBase<DstWatchStateValuesOnQW3599Multiple>() {
                @Override
                public void onWriteDstWatchStates(final DstWatchStateValuesOnQW3599Multiple dstWatchStateValues, final List<byte[]> list, final Runnable runnable) {
                    Log.d(Log.Tag.BLUETOOTH, "DstWatchStateValuesCreator.getDstWatchStateValuesReplaceHTWTOnQW3599Multiple=>DstWatchStateValuesOnQW3599Multiple.onWriteDstWatchState");
                    dstWatchStateValues.dump();
                    if (settings.mSetLocationAndRadioInformation) {
                        final byte[] htLocationAndRadioInformationValue = list.get(0);
                        final byte[] wtLocationAndRadioInformationValue = list.get(1);
                        dstWatchStateValues.clearLocationAndRadioInformationValue();
                        // Same renumbering as the WT2City HT/WT case: the WT value becomes slot 0
                        // and is added first.
                        setLocationAndRadioInformationWatchNo(wtLocationAndRadioInformationValue, DstWatchStateValues.WATCH_NO_HT);
                        setLocationAndRadioInformationWatchNo(htLocationAndRadioInformationValue, DstWatchStateValues.WATCH_NO_WT);
                        dstWatchStateValues.addLocationAndRadioInformationValue(wtLocationAndRadioInformationValue);
                        dstWatchStateValues.addLocationAndRadioInformationValue(htLocationAndRadioInformationValue);
                        dstWatchStateValues.dump();
                    }
                    runnable.run();
                }
                public void onReadDstSettings(final DstWatchStateValuesOnQW3599Multiple dstWatchStateValues, final List<byte[]> list, final Runnable runnable) {
                    Log.d(Log.Tag.BLUETOOTH, "DstWatchStateValuesCreator.getDstWatchStateValuesReplaceHTWTOnQW3599Multiple=>DstWatchStateValuesOnQW3599Multiple.onReadDstSettings");
                    dstWatchStateValues.dump();
                    final byte[] htDstSettingValue = list.get(0);
                    final byte[] wtDstSettingValue = list.get(1);
                    dstWatchStateValues.clearDstSettingValue();
                    Log.d(Log.Tag.BLUETOOTH, "DstWatchStateValuesCreator.getDstWatchStateValuesReplaceHTWTOnQW3599Multiple=>DstWatchStateValuesOnQW3599Multiple.onReadDstSettings htDstSettingValue=" + CasioLibUtil.toHexString(htDstSettingValue));
                    Log.d(Log.Tag.BLUETOOTH, "DstWatchStateValuesCreator.getDstWatchStateValuesReplaceHTWTOnQW3599Multiple=>DstWatchStateValuesOnQW3599Multiple.onReadDstSettings wtDstSettingValue=" + CasioLibUtil.toHexString(wtDstSettingValue));
                    // Slot 0 pairs the new HT city with the bytes read for WT, and slot 1 the
                    // reverse.
                    dstWatchStateValues.addDstSettingValue(createDstSettingValue(0, htCityInfo, wtDstSettingValue));
                    dstWatchStateValues.addDstSettingValue(createDstSettingValue(1, wtCityInfo, htDstSettingValue));
                    dstWatchStateValues.dump();
                    runnable.run();
                }
                public void onReadCityName(final DstWatchStateValuesOnQW3599Multiple dstWatchStateValues, final List<byte[]> list) {
                    Log.d(Log.Tag.BLUETOOTH, "DstWatchStateValuesCreator.getDstWatchStateValuesReplaceHTWTOnQW3599Multiple=>DstWatchStateValuesOnQW3599Multiple.onReadCityName");
                    dstWatchStateValues.dump();
                    if (settings.mReadAndWriteCityName) {
                        // Only entries 0 and 2 are read, for HT and WT.
                        final byte[] htCityNameThreeValue = list.get(0);
                        final byte[] wtCityNameThreeValue = list.get(2);
                        dstWatchStateValues.clearCityNameValue();
                        final RemoteValueCache remoteValueCache = aConnectWatchClient.getRemoteValueCache();
                        final CityInfo updatedHtCityInfo = updateCityInfoOnExtraData(remoteValueCache, htCityInfo, DstWatchStateValues.WATCH_NO_HT, htCityInfo.getCityNo());
                        final CityInfo updatedWtCityInfo = updateCityInfoOnExtraData(remoteValueCache, wtCityInfo, DstWatchStateValues.WATCH_NO_WT, wtCityInfo.getCityNo());
                        // Each name is followed by its three-letter-code entry, 6 for slot 0 and 7
                        // for slot 1. The name bytes come from the other slot.
                        dstWatchStateValues.addCityNameValue(createCityNameValue(0, updatedHtCityInfo, wtCityNameThreeValue, dstWatchStateValues.isDstStateHTDstOn(), deviceType));
                        dstWatchStateValues.addCityNameValue(createThreeLetterCodeCityNameValue(6, updatedHtCityInfo));
                        dstWatchStateValues.addCityNameValue(createCityNameValue(1, updatedWtCityInfo, htCityNameThreeValue, dstWatchStateValues.isDstStateWTDstOn(), deviceType));
                        dstWatchStateValues.addCityNameValue(createThreeLetterCodeCityNameValue(7, updatedWtCityInfo));
                        dstWatchStateValues.dump();
                    }
                }
            });
        }
        Log.w(Log.Tag.BLUETOOTH, "  invalid value.");
        return null;
    }

    /**
     * Builds values whose HT and WT state is taken from the list read from the watch. Returns null
     * when the device type is unknown or the state value is shorter than 14 bytes.
     */
    public static DstWatchStateValues getDstWatchStateValuesSetHTDstOnWT2City(GattClientService aGattClientService
            , final ConnectWatchClient aConnectWatchClient, byte[] aDstWatchStateValue, boolean aDstOn, boolean aAuto) {
        CasioLibUtil.DeviceType deviceType = aConnectWatchClient.getDeviceType();
        Log.d(Log.Tag.BLUETOOTH, "getDstWatchStateValuesSetHTDstOnWT2City deviceType=" + deviceType
                + ", aDstWatchStateValue=" + CasioLibUtil.toHexString(aDstWatchStateValue)
                + ", aDstOn=" + aDstOn
                + ", aAuto=" + aAuto);
        // City numbers sit two bytes apart at offsets 4 to 12, so the last one ends at index 13. A
        // value shorter than 14 bytes, or an unknown device type, yields null rather than a
        // partial value.
        if ((deviceType == null) || (aDstWatchStateValue == null) || (aDstWatchStateValue.length < 14)) {
            Log.w(Log.Tag.BLUETOOTH, "  invalid value.");
            return null;
        }

        final DstWatchStateSettings settings = new DstWatchStateSettings(deviceType);
        return new DstWatchStateValuesOnWT2City(aDstWatchStateValue, settings, new OnReadDstSettingsListenerBase<DstWatchStateValuesOnWT2City>() {

            @Override
            public void onReadDstWatchStateAndRadioInformation(DstWatchStateValuesOnWT2City aValue
                    , List<byte[]> aDstWatchStateAndRadioInformationValueList
                    , List<byte[]> aDstWatchState2AndRadioInformationValue2List) {
                Log.d(Log.Tag.BLUETOOTH, "OnReadDstSettingsListenerBase<DstWatchStateValuesOnWT2City>.onReadDstWatchStateAndRadioInformation()");
                aValue.dump();
                // The stored values are rebuilt from the list just read, not from the array passed
                // to the constructor.
                aValue.clearDstWatchStateValue();

                // The list must hold at least two entries. The first becomes the HT and WT pair,
                // and the second a single entry with watch number 2.
                byte [] val = aDstWatchStateAndRadioInformationValueList.get(0);
                // The DST state is set from the HT city number as read. This happens before
                // updateDstWatchStateValue rewrites offset 4 through
                // CityInfo.getAndroidCityNoFromIOS, so swapping these two lines would feed it the
                // converted number instead.
                setDstWatchStateDstState(val, DWS_INDEX_DST_STATE_HT, getDstWatchStateCityNo(val, DWS_INDEX_CITY_NO_1), settings.mUseAutoRep, aDstOn, aAuto);
                updateDstWatchStateValue(val, DstWatchStateValues.WATCH_NO_HT, DstWatchStateValues.WATCH_NO_WT);
                aValue.addDstWatchStateValue(val);

                val = aDstWatchStateAndRadioInformationValueList.get(1);
                updateDstWatchStateValue(val, 2);
                aValue.addDstWatchStateValue(val);

                aValue.dump();
            }

            // Renumbers the entry and converts both city numbers with getAndroidCityNoFromIOS.
            // Offsets 8, 10 and 12 are filled with 0xFFFF, so only the HT and WT slots keep a
            // city.
            private void updateDstWatchStateValue(byte [] aWfsValue, int aHTWatchNo, int aWTWatchNo) {
                int cityNoInHT = getDstWatchStateCityNo(aWfsValue, DWS_INDEX_CITY_NO_1);
                int cityNoInWT = getDstWatchStateCityNo(aWfsValue, DWS_INDEX_CITY_NO_2);
                int htCityNo = CityInfo.getAndroidCityNoFromIOS(cityNoInHT);
                int wtCityNo = CityInfo.getAndroidCityNoFromIOS(cityNoInWT);
                setDstWatchStateWatchNo(aWfsValue, DWS_INDEX_WATCH_NO_HT, aHTWatchNo);
                setDstWatchStateWatchNo(aWfsValue, DWS_INDEX_WATCH_NO_WT, aWTWatchNo);
                setDstWatchStateCityNo(aWfsValue, DWS_INDEX_CITY_NO_1, htCityNo);
                setDstWatchStateCityNo(aWfsValue, DWS_INDEX_CITY_NO_2, wtCityNo);
                setDstWatchStateCityNo(aWfsValue, DWS_INDEX_CITY_NO_3, CITY_NO_NONE);
                setDstWatchStateCityNo(aWfsValue, DWS_INDEX_CITY_NO_4, CITY_NO_NONE);
                setDstWatchStateCityNo(aWfsValue, DWS_INDEX_CITY_NO_5, CITY_NO_NONE);

                updateDstStateIfAutoOn5429(aWfsValue, settings.mUseAutoRep);
            }

            @Override
            public void onReadDstSettings(DstWatchStateValuesOnWT2City aValue
                    , List<byte[]> aDstSettingValueList, Runnable aRunnable) {
                Log.d(Log.Tag.BLUETOOTH, "OnReadDstSettingsListenerBase<DstWatchStateValuesOnWT2City>.onReadDstSettings()");
                aValue.dump();
                // Nothing is changed here; aRunnable is run to continue.
                aRunnable.run();
            }

            @Override
            public void onReadCityName(DstWatchStateValuesOnWT2City aValue
                    , List<byte[]> aSensorAndCityNameValueList) {
                Log.d(Log.Tag.BLUETOOTH, "OnReadDstSettingsListenerBase<DstWatchStateValuesOnWT2City>.onReadCityName()");
                aValue.dump();
            }
            
            // Single-watch form: only index 0 is renumbered and only the city at offset 4 is kept,
            // while offsets 6 to 12 are filled with 0xFFFF.
            private void updateDstWatchStateValue(byte [] aWfsValue, int aWTWatchNo) {
                int cityNoInHT = getDstWatchStateCityNo(aWfsValue, DWS_INDEX_CITY_NO_1);
                int htCityNo = CityInfo.getAndroidCityNoFromIOS(cityNoInHT);
                setDstWatchStateWatchNo(aWfsValue, DWS_INDEX_WATCH_NO_HT, aWTWatchNo);
                setDstWatchStateCityNo(aWfsValue, DWS_INDEX_CITY_NO_1, htCityNo);
                setDstWatchStateCityNo(aWfsValue, DWS_INDEX_CITY_NO_2, CITY_NO_NONE);
                setDstWatchStateCityNo(aWfsValue, DWS_INDEX_CITY_NO_3, CITY_NO_NONE);
                setDstWatchStateCityNo(aWfsValue, DWS_INDEX_CITY_NO_4, CITY_NO_NONE);
                setDstWatchStateCityNo(aWfsValue, DWS_INDEX_CITY_NO_5, CITY_NO_NONE);

                updateDstStateIfAutoOn5429(aWfsValue, settings.mUseAutoRep);
            }
        });
    }

    /**
     * Rewrites the reader's state value and setting list in place and wraps them. Returns null
     * when the state value is null or shorter than 8 bytes.
     */
    public static DstWatchStateValues getDstWatchStateValuesSetHTDstOnMultiple(GattClientService aGattClientService
            , final ConnectWatchClient aConnectWatchClient, final DstWatchStateValuesReader aDstWatchStateValuesReader, boolean aDstOn, boolean aAuto) {
        CasioLibUtil.DeviceType deviceType = aConnectWatchClient.getDeviceType();
        // This is the reader's own array, not a copy, so every write below changes
        // aDstWatchStateValuesReader.mDstWatchStateValue in place.
        byte[] value = aDstWatchStateValuesReader.mDstWatchStateValue;
        Log.d(Log.Tag.BLUETOOTH, "getDstWatchStateValuesSetHTDstOnMultiple value:" + CasioLibUtil.toHexString(value) + ", deviceType:" + deviceType);
        if ((value == null) || (value.length < 8)) {
            Log.w(Log.Tag.BLUETOOTH, "  invalid value.");
            return null;
        }

        //update WFS
        final DstWatchStateSettings settings = new DstWatchStateSettings(deviceType);
        int cityNoInHT = getDstWatchStateCityNo(value, DWS_INDEX_CITY_NO_1);
        setDstWatchStateWatchNo(value, DWS_INDEX_WATCH_NO_HT, 0);
        setDstWatchStateWatchNo(value, DWS_INDEX_WATCH_NO_WT, 1);

        // With an HT city number of 0 the DST state at index 2 is left as read. The watch numbers
        // and the 0xFFFF slots below are still written.
        if (0 == cityNoInHT) {
            Log.d(Log.Tag.BLUETOOTH, "getDstWatchStateValuesSetHTDstOnMultiple cannot set dst and auto setting. ht city no is 0.");
        } else {
            setDstWatchStateDstState(value, DWS_INDEX_DST_STATE_HT, cityNoInHT, settings.mUseAutoRep, aDstOn, aAuto);
        }

        setDstWatchStateCityNo(value, DWS_INDEX_CITY_NO_3, CITY_NO_NONE);
        setDstWatchStateCityNo(value, DWS_INDEX_CITY_NO_4, CITY_NO_NONE);
        setDstWatchStateCityNo(value, DWS_INDEX_CITY_NO_5, CITY_NO_NONE);

        //update setting value and location and radio information value and city name value.
        final CityInfo htCityInfo = getCityInfo(getDstWatchStateCityNo(value, DWS_INDEX_CITY_NO_1));
        final CityInfo wtCityInfo = getCityInfo(getDstWatchStateCityNo(value, DWS_INDEX_CITY_NO_2));

        // Runs after all city and DST state writes so it sees the final bytes; each path here
        // keeps this order.
        updateDstStateIfAutoOn5429(value, settings.mUseAutoRep);

        // Both old entries are taken before the clear because they are the base of the rebuilt
        // values. The list must hold at least two entries, HT at 0 and WT at 1, or get(1) throws.
        byte[] htSettings = aDstWatchStateValuesReader.mDstSettingValueList.get(0);
        byte[] wtSettings = aDstWatchStateValuesReader.mDstSettingValueList.get(1);
        aDstWatchStateValuesReader.mDstSettingValueList.clear();
        aDstWatchStateValuesReader.mDstSettingValueList.add(createDstSettingValue(0, htCityInfo, htSettings));
        aDstWatchStateValuesReader.mDstSettingValueList.add(createDstSettingValue(1, wtCityInfo, wtSettings));

        return new DstWatchStateValuesOnMultiple(aDstWatchStateValuesReader, settings, new OnReadDstSettingsListenerBase<DstWatchStateValuesOnMultiple>() {

            @Override
            public void onWriteDstSettings(DstWatchStateValuesOnMultiple aValue, List<byte[]> aDstSettingValueList, Runnable aRunnable) {
                // Without this flag the location and radio information list is left as it was.
                // With it, both entries come from the remote value cache, HT first and then WT.
                if(settings.mSetLocationAndRadioInformation) {
                    RemoteValueCache remoteValueCache = aConnectWatchClient.getRemoteValueCache();
                    byte[] htLocationAndRadioInfoOnCache = getLocationAndRadioInformationCache(remoteValueCache, 0);
                    byte[] wtLocationAndRadioInfoOnCache = getLocationAndRadioInformationCache(remoteValueCache, 1);
                    aValue.clearLocationAndRadioInformationValue();
                    aValue.addLocationAndRadioInformationValue(htLocationAndRadioInfoOnCache);
                    aValue.addLocationAndRadioInformationValue(wtLocationAndRadioInfoOnCache);
                }
                aValue.dump();
                aRunnable.run();
            }

            @Override
            public void onReadCityName(DstWatchStateValuesOnMultiple aValue, List<byte[]> aSensorAndCityNameValueList) {
                if (settings.mReadAndWriteCityName) {
                    RemoteValueCache remoteValueCache = aConnectWatchClient.getRemoteValueCache();

                    // The list is cleared first so the rebuilt names land at index 0 for HT and 1
                    // for WT. aSensorAndCityNameValueList must likewise hold both entries.
                    aValue.clearCityNameValue();
                    CityInfo updateHtCityInfo = updateCityInfoOnExtraData(remoteValueCache, htCityInfo, 0);
                    CityInfo updateWtCityInfo = updateCityInfoOnExtraData(remoteValueCache, wtCityInfo, 1);

                    aValue.addCityNameValue(createCityNameValue(0, updateHtCityInfo, aSensorAndCityNameValueList.get(0), aValue.isDstStateHTDstOn(), deviceType));
                    aValue.addCityNameValue(createCityNameValue(1, updateWtCityInfo, aSensorAndCityNameValueList.get(1), aValue.isDstStateWTDstOn(), deviceType));
                }
                aValue.dump();
            }

            @Override
            public void onReadSettingForSensor(DstWatchStateValuesOnMultiple aValue, byte[] aSettingForSensorValue) {
                // The value is passed on unchanged, so the before and after logs are expected to
                // match.
                Log.d(Log.Tag.BLUETOOTH, "Setting for Sensor before : " + CasioLibUtil.toHexString(aSettingForSensorValue));
                // setting for sensor's value must be the same as that of just after reading it.
                Log.d(Log.Tag.BLUETOOTH, "Setting for Sensor after  : " + CasioLibUtil.toHexString(aSettingForSensorValue));
            }

            @Override
            public void onReadSettingForUserProfile(DstWatchStateValuesOnMultiple aValue, byte[] aSettingForUserProfileValue) {
                Log.d(Log.Tag.BLUETOOTH, "Setting for User Profile before : " + CasioLibUtil.toHexString(aSettingForUserProfileValue));
                // setting for user profile's value must be the same as that of just after reading it.
                Log.d(Log.Tag.BLUETOOTH, "Setting for User Profile after  : " + CasioLibUtil.toHexString(aSettingForUserProfileValue));
            }

            @Override
            public void onReadTideData(DstWatchStateValuesOnMultiple aValue, byte[] aTideDataValue) {
                Log.d(Log.Tag.BLUETOOTH, "TIDE Data before : " + CasioLibUtil.toHexString(aTideDataValue));
                // tide data's value must be the same as that of just after reading it.
                Log.d(Log.Tag.BLUETOOTH, "TIDE Data after  : " + CasioLibUtil.toHexString(aTideDataValue));
            }
        });
    }

    /**
     * Sets the HT DST flags from aDstOn and aAuto on a WT5City watch without moving any city. The
     * three state entries keep their pairs HT+WT1, WT2+WT3 and WT4+WT5. Returns null, after a
     * warning log, on an unknown device type or a missing or short value.
     */
    public static DstWatchStateValues getDstWatchStateValuesSetHTDstOnWT5City(GattClientService aGattClientService
            , final ConnectWatchClient aConnectWatchClient, byte[] aDstWatchStateValue, boolean aDstOn, boolean aAuto) {
        CasioLibUtil.DeviceType deviceType = aConnectWatchClient.getDeviceType();
        Log.d(Log.Tag.BLUETOOTH, "getDstWatchStateValuesSetHTDstOnWT5City deviceType=" + deviceType
                + ", aDstWatchStateValue=" + CasioLibUtil.toHexString(aDstWatchStateValue)
                + ", aDstOn=" + aDstOn
                + ", aAuto=" + aAuto);
        if ((deviceType == null) || (aDstWatchStateValue == null) || (aDstWatchStateValue.length < 14)) {
            Log.w(Log.Tag.BLUETOOTH, "  invalid value.");
            return null;
        }

        final DstWatchStateSettings settings = new DstWatchStateSettings(deviceType);
        return new DstWatchStateValuesOnWT5City(aDstWatchStateValue, settings, new OnReadDstSettingsListenerBase<DstWatchStateValuesOnWT5City>() {

            @Override
            public void onReadDstWatchStateAndRadioInformation(DstWatchStateValuesOnWT5City aValue
                    , List<byte[]> aDstWatchStateValueList, List<byte[]> aRadioInformationValueList) {
                Log.d(Log.Tag.BLUETOOTH, "OnReadDstSettingsListenerBase<DstWatchStateValuesOnWT5City>.onReadDstWatchStateAndRadioInformation()");
                aValue.dump();
                aValue.clearDstWatchStateValue();

                // Only the HT slot of the first entry takes the new flags, from the HT city as read.
                byte[] val = aDstWatchStateValueList.get(0);
                setDstWatchStateDstState(val, DWS_INDEX_DST_STATE_HT, getDstWatchStateCityNo(val, DWS_INDEX_CITY_NO_1), settings.mUseAutoRep, aDstOn, aAuto);
                updateDstWatchStateValue(val, DstWatchStateValues.WATCH_NO_HT, DstWatchStateValues.WATCH_NO_WT);
                aValue.addDstWatchStateValue(val);

                val = aDstWatchStateValueList.get(1);
                updateDstWatchStateValue(val, 2, 3);
                aValue.addDstWatchStateValue(val);

                val = aDstWatchStateValueList.get(2);
                updateDstWatchStateValue(val, 4, 5);
                aValue.addDstWatchStateValue(val);

                aValue.dump();
            }

            // Renumbers the entry's two slots and converts both city numbers with
            // getAndroidCityNoFromIOS. Offsets 8, 10 and 12 are filled with 0xFFFF.
            private void updateDstWatchStateValue(byte [] aWfsValue, int aWatchNo1, int aWatchNo2) {
                int cityNo1 = CityInfo.getAndroidCityNoFromIOS(getDstWatchStateCityNo(aWfsValue, DWS_INDEX_CITY_NO_1));
                int cityNo2 = CityInfo.getAndroidCityNoFromIOS(getDstWatchStateCityNo(aWfsValue, DWS_INDEX_CITY_NO_2));
                setDstWatchStateWatchNo(aWfsValue, DWS_INDEX_WATCH_NO_HT, aWatchNo1);
                setDstWatchStateWatchNo(aWfsValue, DWS_INDEX_WATCH_NO_WT, aWatchNo2);
                setDstWatchStateCityNo(aWfsValue, DWS_INDEX_CITY_NO_1, cityNo1);
                setDstWatchStateCityNo(aWfsValue, DWS_INDEX_CITY_NO_2, cityNo2);
                setDstWatchStateCityNo(aWfsValue, DWS_INDEX_CITY_NO_3, CITY_NO_NONE);
                setDstWatchStateCityNo(aWfsValue, DWS_INDEX_CITY_NO_4, CITY_NO_NONE);
                setDstWatchStateCityNo(aWfsValue, DWS_INDEX_CITY_NO_5, CITY_NO_NONE);

                updateDstStateIfAutoOn5429(aWfsValue, settings.mUseAutoRep);
            }
        });
    }

    /**
     * Sets the HT DST flags from aDstOn and aAuto on a 14-byte copy of a 5427 value, keeping every
     * city. The HT city is the one the slot 0 watch number selects. Returns null for a null or
     * shorter value.
     */
    public static DstWatchStateValues getDstWatchStateValuesSetHTDstOn5427(byte[] aDstWatchStateValue, boolean aDstOn, boolean aAuto) {
        Log.d(Log.Tag.BLUETOOTH, "getDstWatchStateValuesSetHTDstOn5427"
                + "  value:" + CasioLibUtil.toHexString(aDstWatchStateValue)
                + ", DstOn=" + aDstOn
                + ", auto=" + aAuto);
        if ((aDstWatchStateValue == null) || (aDstWatchStateValue.length < 14)) {
            Log.d(Log.Tag.BLUETOOTH, "  invalid value.");
            return null;
        }

        final DstWatchStateSettings settings = new DstWatchStateSettings();
        byte[] value = Arrays.copyOf(aDstWatchStateValue, 14);
        int htCityNo = getDstWatchStateCityNo(value, (getDstWatchStateWatchNo(value, DWS_INDEX_WATCH_NO_HT) <= 40) ? 4 : 6);
        setDstWatchStateDstState(value, DWS_INDEX_DST_STATE_HT, htCityNo, settings.mUseAutoRep, aDstOn, aAuto);
        updateDstStateIfAutoOn5427(value, settings.mUseAutoRep);

        // No city changes, so the DST settings and city names on the watch stay as they are.
        return new DstWatchStateValuesOnSingleValue(value, settings, new OnReadDstSettingsListenerBase<DstWatchStateValuesOnSingleValue>() {});
    }

    /**
     * Sets the HT DST flags from aDstOn and aAuto on a 14-byte copy of the value, with HT at slot
     * 0 and WT at slot 1, and rebuilds the settings and city names of both. Returns null for a
     * null value or one shorter than 8 bytes.
     */
    public static DstWatchStateValues getDstWatchStateValuesSetHTDst(GattClientService aGattClientService
            , final ConnectWatchClient aConnectWatchClient, byte[] aDstWatchStateValue, boolean aDstOn, boolean aAuto) {
        final CasioLibUtil.DeviceType deviceType = aConnectWatchClient.getDeviceType();
        Log.d(Log.Tag.BLUETOOTH, "getDstWatchStateValuesSetHTDst value:" + CasioLibUtil.toHexString(aDstWatchStateValue)
                + ", DstOn=" + aDstOn + ", auto=" + aAuto + ", deviceType=" + deviceType);
        if ((aDstWatchStateValue == null) || (aDstWatchStateValue.length < 8)) {
            Log.d(Log.Tag.BLUETOOTH, "  invalid value.");
            return null;
        }

        final DstWatchStateSettings settings = new DstWatchStateSettings(deviceType);
        byte[] value = Arrays.copyOf(aDstWatchStateValue, 14);
        int cityNoInHT = getDstWatchStateCityNo(value, DWS_INDEX_CITY_NO_1);
        setDstWatchStateWatchNo(value, DWS_INDEX_WATCH_NO_HT, 0);
        setDstWatchStateWatchNo(value, DWS_INDEX_WATCH_NO_WT, 1);
        if (0 == cityNoInHT) {
            Log.d(Log.Tag.BLUETOOTH, "getDstWatchStateValuesSetHTDst cannot set dst and auto setting. ht city no is 0.");
        } else {
            setDstWatchStateDstState(value, DWS_INDEX_DST_STATE_HT, cityNoInHT, settings.mUseAutoRep, aDstOn, aAuto);
        }
        setDstWatchStateCityNo(value, DWS_INDEX_CITY_NO_3, CITY_NO_NONE);
        setDstWatchStateCityNo(value, DWS_INDEX_CITY_NO_4, CITY_NO_NONE);
        setDstWatchStateCityNo(value, DWS_INDEX_CITY_NO_5, CITY_NO_NONE);

        final CityInfo htCityInfo = getCityInfo(getDstWatchStateCityNo(value, DWS_INDEX_CITY_NO_1));
        final CityInfo wtCityInfo = getCityInfo(getDstWatchStateCityNo(value, DWS_INDEX_CITY_NO_2));

        updateDstStateIfAutoOn5429(value, settings.mUseAutoRep);

        return new DstWatchStateValuesOnSingleValue(value, settings, new OnReadDstSettingsListenerBase<DstWatchStateValuesOnSingleValue>() {

            @Override
            public void onReadDstSettings(DstWatchStateValuesOnSingleValue aValue
                    , byte[] aHTValueInfo
                    , byte[] aWTValueInfo
                    , List<byte[]> aLocationAndRadioInformationValueList
                    , Runnable aRunnable) {
                aValue.clear();
                aValue.addDstSettingValue(createDstSettingValue(0, htCityInfo, aHTValueInfo));
                aValue.addDstSettingValue(createDstSettingValue(1, wtCityInfo, aWTValueInfo));
                if (settings.mSetLocationAndRadioInformation) {
                    RemoteValueCache remoteValueCache = aConnectWatchClient.getRemoteValueCache();
                    aValue.addLocationAndRadioInformationValue(getLocationAndRadioInformationCache(remoteValueCache, 0));
                    aValue.addLocationAndRadioInformationValue(getLocationAndRadioInformationCache(remoteValueCache, 1));
                }
                aValue.dump();
                aRunnable.run();
            }

            @Override
            public void onReadCityName(DstWatchStateValuesOnSingleValue aValue
                    , byte[] aHTCityNameValueInfo
                    , byte[] aWTCityNameValueInfo) {
                if (settings.mReadAndWriteCityName) {
                    RemoteValueCache remoteValueCache = aConnectWatchClient.getRemoteValueCache();
                    CityInfo updateHtCityInfo = updateCityInfoOnExtraData(remoteValueCache, htCityInfo, 0);
                    CityInfo updateWtCityInfo = updateCityInfoOnExtraData(remoteValueCache, wtCityInfo, 1);
                    aValue.addCityNameValue(createCityNameValue(0, updateHtCityInfo, aHTCityNameValueInfo, aValue.isDstStateHTDstOn(), deviceType));
                    aValue.addCityNameValue(createCityNameValue(1, updateWtCityInfo, aWTCityNameValueInfo, aValue.isDstStateWTDstOn(), deviceType));
                }
                aValue.dump();
            }
        });
    }

    /**
     * Sets the HT DST flags from aDstOn and aAuto on a QW3599 watch without moving any city.
     * Returns null, after a warning log, on an unknown device type or a missing or short value.
     */
    public static DstWatchStateValues getDstWatchStateValuesSetHTDstOnQW3599Multiple(final GattClientService clientService, final ConnectWatchClient aConnectWatchClient, final DstWatchStateValuesReaderOnQW3599 dstWatchStateValuesReaderOnQW3599, final boolean aDstOn, final boolean aAuto) {
        final CasioLibUtil.DeviceType deviceType = aConnectWatchClient.getDeviceType();
        Log.d(Log.Tag.BLUETOOTH, "DstWatchStateValuesCreator.getDstWatchStateValuesSetHTDstOnQW3599Multiple deviceType:" + deviceType + ", aDstOn=" + aDstOn + ", aAuto=" + aAuto);
        final byte[] dstWatchStateValue0 = dstWatchStateValuesReaderOnQW3599.mDstWatchStateValueList.get(0);
        final byte[] locationAndRadioInformationValue0 = dstWatchStateValuesReaderOnQW3599.mLocationAndRadioInformationValueList.get(0);
        final byte[] locationAndRadioInformationValue1 = dstWatchStateValuesReaderOnQW3599.mLocationAndRadioInformationValueList.get(1);
        if (deviceType != null && dstWatchStateValue0 != null && dstWatchStateValue0.length >= 8 && locationAndRadioInformationValue0 != null && locationAndRadioInformationValue1 != null) {
            final DstWatchStateSettings settings = new DstWatchStateSettings(deviceType);
            setDstWatchStateDstState(dstWatchStateValue0, DWS_INDEX_DST_STATE_HT, getDstWatchStateCityNo(dstWatchStateValue0, DWS_INDEX_CITY_NO_1), settings.mUseAutoRep, aDstOn, aAuto);
            updateDstStateIfAutoOn5429(dstWatchStateValue0, settings.mUseAutoRep);
            // No city moves, so location, DST setting and city-name data stay as read.
            return new DstWatchStateValuesOnQW3599Multiple(dstWatchStateValuesReaderOnQW3599, settings, new OnReadDstSettingsListenerBase<DstWatchStateValuesOnQW3599Multiple>() {});
        }
        Log.w(Log.Tag.BLUETOOTH, "  invalid value.");
        return null;
    }

    /**
     * Takes no connection and works on a 14-byte copy of the given value, using watch numbers 41
     * to 43. Returns null for a null or shorter value.
     */
    public static DstWatchStateValues getDstWatchStateValuesSetWTOn5427(byte[] aDstWatchStateValue, CityInfo aWTCityInfo, boolean aDstOn, boolean aAuto) {

        Log.d(Log.Tag.BLUETOOTH, "getDstWatchStateValuesSetWTOn5427"
                + "  value:" + CasioLibUtil.toHexString(aDstWatchStateValue)
                + ", cityInfo=" + aWTCityInfo
                + ", DstOn=" + aDstOn
                + ", auto=" + aAuto);
        if ((aDstWatchStateValue == null) || (aDstWatchStateValue.length < 14)) {
            Log.d(Log.Tag.BLUETOOTH, "  invalid value.");
            return null;
        }

        // Built without a device type, unlike the other paths.
        final DstWatchStateSettings settings = new DstWatchStateSettings();

        // The length check above guarantees at least 14 bytes, so this copy only drops trailing
        // bytes and keeps the caller's array unchanged.
        byte[] value = Arrays.copyOf(aDstWatchStateValue, 14);
        // Only slot 1 is renumbered; slot 0 keeps the value read. Numbers 41, 42 and 43 are the
        // ones the listener below uses for its setting and city name entries.
        setDstWatchStateWatchNo(value, DWS_INDEX_WATCH_NO_WT, 42);
        // aWTCityInfo is dereferenced without a check, so it must not be null.
        setDstWatchStateDstState(value, DWS_INDEX_DST_STATE_WT, aWTCityInfo.getCityNo(), settings.mUseAutoRep, aDstOn, aAuto);
        setDstWatchStateCityNo(value, DWS_INDEX_CITY_NO_4, aWTCityInfo.getCityNo());
        setDstWatchStateCityNo(value, DWS_INDEX_CITY_NO_5, CITY_NO_NONE);

        // In this layout the HT city is read from offset 6 and the WT city is written at 10,
        // unlike the other paths, which use 4 and 6.
        final CityInfo htCityInfo = getCityInfo(getDstWatchStateCityNo(value, DWS_INDEX_CITY_NO_2));
        final CityInfo wtCityInfo = aWTCityInfo;
        final CityInfo unselectedCityInfo = getCityInfo(CITY_NO_NONE);

        updateDstStateIfAutoOn5427(value, settings.mUseAutoRep);

        return new DstWatchStateValuesOnSingleValue(value, settings, new OnReadDstSettingsListenerBase<DstWatchStateValuesOnSingleValue>() {

            @Override
            public void onReadDstSettings(DstWatchStateValuesOnSingleValue aValue, byte[] aHTValueInfo, byte[] aWTValueInfo, List<byte[]> aSensorAndCityNameValueList, Runnable aRunnable) {
                aValue.clear();
                // Three setting and city name pairs, 41 to 43, are added in order after the clear.
                // Only 41 is built on the bytes read from the watch.
                aValue.addDstSettingValue(createDstSettingValue(41, htCityInfo, aHTValueInfo));
                aValue.addCityNameValue(createCityNameValue(41, htCityInfo, false, null));
                aValue.addDstSettingValue(createDstSettingValue(42, wtCityInfo));
                aValue.addCityNameValue(createCityNameValue(42, wtCityInfo, false, null));
                aValue.addDstSettingValue(createDstSettingValue(43, unselectedCityInfo));
                aValue.addCityNameValue(createCityNameValue(43, unselectedCityInfo, false, null));
                aValue.dump();
                aRunnable.run();
            }
        });
    }

    /**
     * Builds a state value on a 14-byte copy, with HT at slot 0 and the given WT city at slot 1.
     * Returns null for a null value or one shorter than 8 bytes.
     */
    public static DstWatchStateValues getDstWatchStateValuesSetWT(GattClientService aGattClientService
            , final ConnectWatchClient aConnectWatchClient, byte[] aDstWatchStateValue, CityInfo aWTCityInfo, boolean aDstOn, boolean aAuto) {
        CasioLibUtil.DeviceType deviceType = aConnectWatchClient.getDeviceType();
        Log.d(Log.Tag.BLUETOOTH, "getDstWatchStateValuesSet"
                + " value:" + CasioLibUtil.toHexString(aDstWatchStateValue)
                + ", cityInfo=" + aWTCityInfo
                + ", DstOn="    + aDstOn
                + ", auto="     + aAuto
                + ", deviceType=" + deviceType);
        if ((aDstWatchStateValue == null) || (aDstWatchStateValue.length < 8)) {
            Log.d(Log.Tag.BLUETOOTH, "  invalid value.");
            return null;
        }

        final DstWatchStateSettings settings = new DstWatchStateSettings(deviceType);

        // Arrays.copyOf pads or trims to 14 bytes and leaves the caller's array untouched. An
        // 8-byte input comes back with bytes 8 to 13 zeroed, and the writes at 8, 10 and 12 then
        // overwrite those with 0xFFFF.
        byte[] value = Arrays.copyOf(aDstWatchStateValue, 14);
        setDstWatchStateWatchNo(value, DWS_INDEX_WATCH_NO_HT, 0);
        setDstWatchStateWatchNo(value, DWS_INDEX_WATCH_NO_WT, 1);
        setDstWatchStateDstState(value, DWS_INDEX_DST_STATE_WT, aWTCityInfo.getCityNo(), settings.mUseAutoRep, aDstOn, aAuto);
        setDstWatchStateCityNo(value, DWS_INDEX_CITY_NO_2, aWTCityInfo.getCityNo());
        setDstWatchStateCityNo(value, DWS_INDEX_CITY_NO_3, CITY_NO_NONE);
        setDstWatchStateCityNo(value, DWS_INDEX_CITY_NO_4, CITY_NO_NONE);
        setDstWatchStateCityNo(value, DWS_INDEX_CITY_NO_5, CITY_NO_NONE);

        final CityInfo htCityInfo = getCityInfo(getDstWatchStateCityNo(value, DWS_INDEX_CITY_NO_1));

        updateDstStateIfAutoOn5429(value, settings.mUseAutoRep);

        return new DstWatchStateValuesOnSingleValue(value, settings, new OnReadDstSettingsListenerBase<DstWatchStateValuesOnSingleValue>() {

            @Override
            public void onReadDstSettings(DstWatchStateValuesOnSingleValue aValue
                    , byte[] aHTValueInfo
                    , byte[] aWTValueInfo
                    , List<byte[]> aSensorAndCityNameValueList
                    , Runnable aRunnable) {
                aValue.clear();
                // The HT setting is built on the bytes read from the watch, while the WT setting
                // is built from aWTCityInfo alone.
                aValue.addDstSettingValue(createDstSettingValue(0, htCityInfo, aHTValueInfo));
                aValue.addDstSettingValue(createDstSettingValue(1, aWTCityInfo));

                if(settings.mSetLocationAndRadioInformation) {
                    byte[] htLocationAndRadioInfoOnCache = getLocationAndRadioInformationCache(aConnectWatchClient.getRemoteValueCache(), 0);
                    // The HT location comes from the remote value cache, while the WT one is
                    // generated from aWTCityInfo.
                    byte[] wtLocationAndRadioInfoOnCache = createLocationAndRadioInformationWorldTimeValue(1, aWTCityInfo, deviceType);
                    aValue.addLocationAndRadioInformationValue(htLocationAndRadioInfoOnCache);
                    aValue.addLocationAndRadioInformationValue(wtLocationAndRadioInfoOnCache);
                }

                aValue.dump();
                aRunnable.run();
            }

            @Override
            public void onReadCityName(DstWatchStateValuesOnSingleValue aValue
                    , byte[] aHTCityNameValueInfo
                    , byte[] aWTCityNameValueInfo) {
                if (settings.mReadAndWriteCityName) {
                    CityInfo updateHtCityInfo = updateCityInfoOnExtraData(aConnectWatchClient.getRemoteValueCache(), htCityInfo, 0);
                    aValue.addCityNameValue(createCityNameValue(0, updateHtCityInfo, aHTCityNameValueInfo, aValue.isDstStateHTDstOn(), deviceType));
                    // The WT name has no read value to build on, so null is passed.
                    aValue.addCityNameValue(createCityNameValue(1,                      aWTCityInfo,         null, aValue.isDstStateWTDstOn(), deviceType));
                }
                aValue.dump();
            }

            @Override
            public void onReadSettingForSensor(DstWatchStateValuesOnSingleValue aValue, byte[] aSettingForSensorValue) {
                Log.d(Log.Tag.BLUETOOTH, "Setting for Sensor before : " + CasioLibUtil.toHexString(aSettingForSensorValue));
                // This is the only place a read value is edited: the sensor setting is updated in
                // place for the WT city, and only when the device settings ask for it.
                if (settings.mReadAndWriteSettingForSensor) {
                    RemoteCasioWatchFeaturesService.updateSettingForSensorValueForWorldTime(aSettingForSensorValue, LocationUtils.isJapanForWorldTimeOnSensorSettings(aWTCityInfo));
                }
                Log.d(Log.Tag.BLUETOOTH, "Setting for Sensor after  : " + CasioLibUtil.toHexString(aSettingForSensorValue));
            }

            @Override
            public void onReadSettingForUserProfile(DstWatchStateValuesOnSingleValue aValue, byte[] aSettingForUserProfileValue) {
                Log.d(Log.Tag.BLUETOOTH, "Setting for User Profile before : " + CasioLibUtil.toHexString(aSettingForUserProfileValue));
                // setting for user profile's value must be the same as that of just after reading it.
                Log.d(Log.Tag.BLUETOOTH, "Setting for User Profile after  : " + CasioLibUtil.toHexString(aSettingForUserProfileValue));
            }

            @Override
            public void onReadTideData(DstWatchStateValuesOnSingleValue aValue, byte[] aTideDataValue) {
                Log.d(Log.Tag.BLUETOOTH, "TIDE Data before : " + CasioLibUtil.toHexString(aTideDataValue));
                // tide data's value must be the same as that of just after reading it.
                Log.d(Log.Tag.BLUETOOTH, "TIDE Data after  : " + CasioLibUtil.toHexString(aTideDataValue));
            }
        });
    }

    /**
     * The WT city infos must not be null, since their city numbers and coordinates are read
     * directly. This returns null when the state value is missing or shorter than 8 bytes.
     */
    public static DstWatchStateValues getDstWatchStateValuesSetWTOnWT5City(final GattClientService aService,
                                                                           final ConnectWatchClient aConnectWatchClient,
                                                                           final byte[] aDstWatchStateValue,
                                                                           final CityInfo aWTCityInfo1,
                                                                           final boolean aDstOn1,
                                                                           final boolean aAuto1,
                                                                           final CityInfo aWTCityInfo2,
                                                                           final boolean aDstOn2,
                                                                           final boolean aAuto2,
                                                                           final CityInfo aWTCityInfo3,
                                                                           final boolean aDstOn3,
                                                                           final boolean aAuto3,
                                                                           final CityInfo aWTCityInfo4,
                                                                           final boolean aDstOn4,
                                                                           final boolean aAuto4,
                                                                           final CityInfo aWTCityInfo5,
                                                                           final boolean aDstOn5,
                                                                           final boolean aAuto5) {

        final CasioLibUtil.DeviceType theDeviceType = aConnectWatchClient.getDeviceType();

        Log.d(Log.Tag.BLUETOOTH, "getDstWatchStateValuesSetWTOnWT5City value:" + CasioLibUtil.toHexString(aDstWatchStateValue) + ", deviceType=" + theDeviceType);
        Log.d(Log.Tag.BLUETOOTH, "    cityInfo1=" + aWTCityInfo1 + ", DstOn1=" + aDstOn1 + ", auto1=" + aAuto1 + ", cityInfo2=" + aWTCityInfo2 + ", DstOn2=" + aDstOn2 + ", auto2=" + aAuto2);
        Log.d(Log.Tag.BLUETOOTH, "    cityInfo3=" + aWTCityInfo3 + ", DstOn3=" + aDstOn3 + ", auto3=" + aAuto3 + ", cityInfo4=" + aWTCityInfo4 + ", DstOn4=" + aDstOn4 + ", auto4=" + aAuto4);
        Log.d(Log.Tag.BLUETOOTH, "    cityInfo5=" + aWTCityInfo5 + ", DstOn5=" + aDstOn5 + ", auto5=" + aAuto5);

        // チェック
        if (aDstWatchStateValue == null || aDstWatchStateValue.length < 8) {
            Log.d(Log.Tag.BLUETOOTH, "  invalid value.");
            return null;
        }

        // The settings depend on the device type and decide the auto-representation handling and
        // whether location and radio values are written at all.
        final DstWatchStateSettings theDstWatchStateSettings = new DstWatchStateSettings(theDeviceType);

        // 戻り値の設定
        return new DstWatchStateValuesOnWT5City(aDstWatchStateValue, theDstWatchStateSettings, new OnReadDstSettingsListenerBase<DstWatchStateValuesOnWT5City>() {

            /** HTの都市情報 */
            private CityInfo mHtCityInfo = null;

            @Override
            public void onReadDstWatchStateAndRadioInformation(final DstWatchStateValuesOnWT5City aDstWatchStateValues,
                                                               List<byte[]> aDstWatchStateList, List<byte[]> aDstWatchStateRadioList) {

                Log.d(Log.Tag.BLUETOOTH, "onReadDstWatchStateAndRadioInformation() before dump");
                aDstWatchStateValues.dump();

                // The stored packets are cleared first, so the holder ends with exactly the
                // rewritten packets in list order.
                aDstWatchStateValues.clearDstWatchStateValue();

                {
                    final byte[] theDstWatchStateValue = aDstWatchStateList.get(0);
                    // The home-time slot is rebuilt from the watch's own packet, and only the WT1
                    // slot takes caller values. The arguments are read from offsets 4 and 2 before
                    // the same array is overwritten. Home time therefore keeps its current city,
                    // DST-on and auto state.
                    updateDstWatchStateValue(theDstWatchStateValue, DstWatchStateValues.WATCH_NO_HT, getDstWatchStateCityNo(theDstWatchStateValue, DWS_INDEX_CITY_NO_1),
                            isDstWatchStateDstStateDstOn(theDstWatchStateValue, DWS_INDEX_DST_STATE_HT),
                            isDstWatchStateDstStateAuto(theDstWatchStateValue, DWS_INDEX_DST_STATE_HT, theDstWatchStateSettings.mUseAutoRep),
                            DstWatchStateValues.WATCH_NO_WT, aWTCityInfo1.getCityNo(), aDstOn1, aAuto1);
                    aDstWatchStateValues.addDstWatchStateValue(theDstWatchStateValue);

                    // HT都市情報を書き換え
                    mHtCityInfo = getCityInfo(getDstWatchStateCityNo(theDstWatchStateValue, DWS_INDEX_CITY_NO_1));
                    // Every later callback bails out while mHtCityInfo is null, so this state read
                    // has to run before onReadDstSettings and onReadCityName, or those produce no
                    // setting, location or name values.
                    mHtCityInfo = updateCityInfoOnExtraData(aConnectWatchClient.getRemoteValueCache(), mHtCityInfo, DstWatchStateValues.WATCH_NO_HT, mHtCityInfo.getCityNo());
                }

                {
                    // In the 5-city layout the packets pair up as HT+WT1, WT2+WT3 and WT4+WT5.
                    // aDstWatchStateList needs at least 3 entries or get() throws.
                    final byte[] theDstWatchStateValue = aDstWatchStateList.get(1);
                    updateDstWatchStateValue(theDstWatchStateValue, 2, aWTCityInfo2.getCityNo(), aDstOn2, aAuto2,
                            3, aWTCityInfo3.getCityNo(), aDstOn3, aAuto3);
                    aDstWatchStateValues.addDstWatchStateValue(theDstWatchStateValue);
                }

                {
                    final byte[] theDstWatchStateValue = aDstWatchStateList.get(2);
                    updateDstWatchStateValue(theDstWatchStateValue, 4, aWTCityInfo4.getCityNo(), aDstOn4, aAuto4,
                            5, aWTCityInfo5.getCityNo(), aDstOn5, aAuto5);
                    aDstWatchStateValues.addDstWatchStateValue(theDstWatchStateValue);
                }

                Log.d(Log.Tag.BLUETOOTH, "onReadDstWatchStateAndRadioInformation() after dump");
                aDstWatchStateValues.dump();
            }

            // This fills one packet with two slots. Bytes 0 and 1 hold the watch numbers, bytes 2
            // and 3 the DST states, offsets 4 and 6 the two city numbers, and offsets 8, 10 and 12
            // are set to 65535. The packet must be long enough for the write at offset 12.
            private void updateDstWatchStateValue(byte[] aValue,
                                                  int aWatchNo1, int aCityNo1, boolean aDstOn1, boolean aAuto1,
                                                  int aWatchNo2, int aCityNo2, boolean aDstOn2, boolean aAuto2) {

                // Both city numbers are converted once here, and the converted value feeds both
                // the DST state byte and the city number field.
                aCityNo1 = CityInfo.getAndroidCityNoFromIOS(aCityNo1);
                aCityNo2 = CityInfo.getAndroidCityNoFromIOS(aCityNo2);

                setDstWatchStateWatchNo(aValue, DWS_INDEX_WATCH_NO_HT, aWatchNo1);
                setDstWatchStateWatchNo(aValue, DWS_INDEX_WATCH_NO_WT, aWatchNo2);

                setDstWatchStateDstState(aValue, DWS_INDEX_DST_STATE_HT, aCityNo1, theDstWatchStateSettings.mUseAutoRep, aDstOn1, aAuto1);
                setDstWatchStateDstState(aValue, DWS_INDEX_DST_STATE_WT, aCityNo2, theDstWatchStateSettings.mUseAutoRep, aDstOn2, aAuto2);

                setDstWatchStateCityNo(aValue, DWS_INDEX_CITY_NO_1, aCityNo1);
                setDstWatchStateCityNo(aValue, DWS_INDEX_CITY_NO_2, aCityNo2);
                // 残りの都市番号は未設定 (0xFFFF)
                setDstWatchStateCityNo(aValue, DWS_INDEX_CITY_NO_3, CITY_NO_NONE);
                setDstWatchStateCityNo(aValue, DWS_INDEX_CITY_NO_4, CITY_NO_NONE);
                setDstWatchStateCityNo(aValue, DWS_INDEX_CITY_NO_5, CITY_NO_NONE);

                // This runs after every field is written, so it works on the final DST state bytes
                // of the packet.
                updateDstStateIfAutoOn5429(aValue, theDstWatchStateSettings.mUseAutoRep);
            }

            @Override
            public void onReadDstSettings(final DstWatchStateValuesOnWT5City aDstWatchStateValues, final List<byte[]> aDstSettingValueList, final Runnable aFinishCallback) {

                Log.d(Log.Tag.BLUETOOTH, "onReadDstSettings() before dump");
                aDstWatchStateValues.dump();

                // This is cleared before the size check, so an early return leaves no stale
                // setting values behind.
                aDstWatchStateValues.clearDstSettingValue();

                // Six setting values (HT plus WT1-WT5) are expected, but only entry 0 is reused,
                // as the base for the home-time value. World-time values are built from the
                // caller's city infos alone. aFinishCallback runs on every path, including this
                // early return.
                if (mHtCityInfo == null || 6 > aDstSettingValueList.size()) {
                    Log.d(Log.Tag.BLUETOOTH, "onReadDstSettings() after dump");
                    aDstWatchStateValues.dump();
                    aFinishCallback.run();
                    return;
                }

                aDstWatchStateValues.addDstSettingValue(createDstSettingValue(DstWatchStateValues.WATCH_NO_HT, mHtCityInfo, aDstSettingValueList.get(0)));
                aDstWatchStateValues.addDstSettingValue(createDstSettingValue(1, aWTCityInfo1));
                aDstWatchStateValues.addDstSettingValue(createDstSettingValue(2, aWTCityInfo2));
                aDstWatchStateValues.addDstSettingValue(createDstSettingValue(3, aWTCityInfo3));
                aDstWatchStateValues.addDstSettingValue(createDstSettingValue(4, aWTCityInfo4));
                aDstWatchStateValues.addDstSettingValue(createDstSettingValue(5, aWTCityInfo5));

                // When the device type does not use location and radio information, setting values
                // are still written and the flow finishes without building location values.
                if (!theDstWatchStateSettings.mSetLocationAndRadioInformation) {
                    Log.d(Log.Tag.BLUETOOTH, "onReadDstSettings() after dump");
                    aDstWatchStateValues.dump();
                    aFinishCallback.run();
                    return;
                }

                // This is cleared before the asynchronous home-time creation starts, so only the
                // values added in onCreate remain.
                aDstWatchStateValues.clearLocationAndRadioInformationValue();

                // The home-time location value is delivered through a callback. The world-time
                // values are built inside it so the list keeps the order HT, WT1…WT5 and
                // aFinishCallback runs only after all six are added.
                createLocationAndRadioInformationHomeTimeValue(
                        aService, aConnectWatchClient, DstWatchStateValues.WATCH_NO_HT, mHtCityInfo, theDstWatchStateSettings.mSetLocationAndRadioInformationOnHighAccuracy, theDeviceType,
                        new IOnCreateLocationAndRadioInformationHomeTimeValue() {
                            @Override
                            public void onCreate(byte[] aLocationAndRadioInformationValueOnHighAccuracy) {

                                final byte[] theLocationAndRadioInformationValueOnWT1 =
                                        createLocationAndRadioInformationWorldTimeValue(1, aWTCityInfo1, aWTCityInfo1.getLatitude(), aWTCityInfo1.getLongitude(), theDeviceType);
                                final byte[] theLocationAndRadioInformationValueOnWT2 =
                                        createLocationAndRadioInformationWorldTimeValue(2, aWTCityInfo2, aWTCityInfo2.getLatitude(), aWTCityInfo2.getLongitude(), theDeviceType);
                                final byte[] theLocationAndRadioInformationValueOnWT3 =
                                        createLocationAndRadioInformationWorldTimeValue(3, aWTCityInfo3, aWTCityInfo3.getLatitude(), aWTCityInfo3.getLongitude(), theDeviceType);
                                final byte[] theLocationAndRadioInformationValueOnWT4 =
                                        createLocationAndRadioInformationWorldTimeValue(4, aWTCityInfo4, aWTCityInfo4.getLatitude(), aWTCityInfo4.getLongitude(), theDeviceType);
                                final byte[] theLocationAndRadioInformationValueOnWT5 =
                                        createLocationAndRadioInformationWorldTimeValue(5, aWTCityInfo5, aWTCityInfo5.getLatitude(), aWTCityInfo5.getLongitude(), theDeviceType);

                                aDstWatchStateValues.addLocationAndRadioInformationValue(aLocationAndRadioInformationValueOnHighAccuracy);
                                aDstWatchStateValues.addLocationAndRadioInformationValue(theLocationAndRadioInformationValueOnWT1);
                                aDstWatchStateValues.addLocationAndRadioInformationValue(theLocationAndRadioInformationValueOnWT2);
                                aDstWatchStateValues.addLocationAndRadioInformationValue(theLocationAndRadioInformationValueOnWT3);
                                aDstWatchStateValues.addLocationAndRadioInformationValue(theLocationAndRadioInformationValueOnWT4);
                                aDstWatchStateValues.addLocationAndRadioInformationValue(theLocationAndRadioInformationValueOnWT5);

                                Log.d(Log.Tag.BLUETOOTH, "onReadDstSettings() after dump");
                                aDstWatchStateValues.dump();

                                aFinishCallback.run();
                            }
                        });
            }

            @Override
            public void onReadCityName(DstWatchStateValuesOnWT5City aDstWatchStateValues, List<byte[]> aCityNameValuesList) {

                Log.d(Log.Tag.BLUETOOTH, "onReadCityName() before dump");
                aDstWatchStateValues.dump();

                // クリア
                aDstWatchStateValues.clearCityNameValue();

                // Only entry 0 of the read names is reused, for home time. World-time names are
                // built from the city infos with no existing value.
                if (mHtCityInfo == null || 6 > aCityNameValuesList.size()) {
                    Log.d(Log.Tag.BLUETOOTH, "onReadCityName() after dump");
                    aDstWatchStateValues.dump();
                    return;
                }

                // 新しいCity Name Valueを作成
                aDstWatchStateValues.addCityNameValue(createCityNameValue(DstWatchStateValues.WATCH_NO_HT, mHtCityInfo, aCityNameValuesList.get(0),
                        aDstWatchStateValues.isDstStateHTDstOn(), theDeviceType));
                aDstWatchStateValues.addCityNameValue(createCityNameValue(1, aWTCityInfo1, null, aDstWatchStateValues.isDstStateDstOn(1), theDeviceType));
                aDstWatchStateValues.addCityNameValue(createCityNameValue(2, aWTCityInfo2, null, aDstWatchStateValues.isDstStateDstOn(2), theDeviceType));
                aDstWatchStateValues.addCityNameValue(createCityNameValue(3, aWTCityInfo3, null, aDstWatchStateValues.isDstStateDstOn(3), theDeviceType));
                aDstWatchStateValues.addCityNameValue(createCityNameValue(4, aWTCityInfo4, null, aDstWatchStateValues.isDstStateDstOn(4), theDeviceType));
                aDstWatchStateValues.addCityNameValue(createCityNameValue(5, aWTCityInfo5, null, aDstWatchStateValues.isDstStateDstOn(5), theDeviceType));

                Log.d(Log.Tag.BLUETOOTH, "onReadCityName() after dump");
                aDstWatchStateValues.dump();
            }
        });
    }

    /**
     * Same flow as the 5-city variant with only WT1 and WT2. A null device type is also rejected
     * here, before it reaches DstWatchStateSettings.
     */
    public static DstWatchStateValues getDstWatchStateValuesSetWTOnWT2City(final GattClientService aService,
                                                                           final ConnectWatchClient aConnectWatchClient,
                                                                           final byte[] aDstWatchStateValue,
                                                                           final CityInfo aWTCityInfo1,
                                                                           final boolean aDstOn1,
                                                                           final boolean aAuto1,
                                                                           final CityInfo aWTCityInfo2,
                                                                           final boolean aDstOn2,
                                                                           final boolean aAuto2) {

        final CasioLibUtil.DeviceType theDeviceType = aConnectWatchClient.getDeviceType();

        Log.d(Log.Tag.BLUETOOTH, "DstWatchStateValuesCreator.getDstWatchStateValuesSetWTOnWT2City deviceType=" + theDeviceType + ", aDstWatchStateValue=" + CasioLibUtil.toHexString(aDstWatchStateValue));
        Log.d(Log.Tag.BLUETOOTH, "    cityInfo1=" + aWTCityInfo1 + ", DstOn1=" + aDstOn1 + ", auto1=" + aAuto1 + ", cityInfo2=" + aWTCityInfo2 + ", DstOn2=" + aDstOn2 + ", auto2=" + aAuto2);

        // チェック
        if (theDeviceType == null || aDstWatchStateValue == null || aDstWatchStateValue.length < 8) {
            Log.d(Log.Tag.BLUETOOTH, "  invalid value.");
            return null;
        }

        final DstWatchStateSettings theDstWatchStateSettings = new DstWatchStateSettings(theDeviceType);

        // 戻り値の設定
        return new DstWatchStateValuesOnWT2City(aDstWatchStateValue, theDstWatchStateSettings, new OnReadDstSettingsListenerBase<DstWatchStateValuesOnWT2City>() {

            private CityInfo mHtCityInfo = null;

            @Override
            public void onReadDstWatchStateAndRadioInformation(final DstWatchStateValuesOnWT2City aDstWatchStateValues, List<byte[]> aDstWatchStateList, List<byte[]> aDstWatchStateRadioList) {
                Log.d(Log.Tag.BLUETOOTH, "OnReadDstSettingsListenerBase<DstWatchStateValuesOnWT2City>.onReadDstWatchStateAndRadioInformation()");
                aDstWatchStateValues.dump();

                aDstWatchStateValues.clearDstWatchStateValue();

                {
                    final byte[] theDstWatchStateValue = aDstWatchStateList.get(0);
                    updateDstWatchStateValue(theDstWatchStateValue, DstWatchStateValues.WATCH_NO_HT, getDstWatchStateCityNo(theDstWatchStateValue, DWS_INDEX_CITY_NO_1),
                            isDstWatchStateDstStateDstOn(theDstWatchStateValue, DWS_INDEX_DST_STATE_HT),
                            isDstWatchStateDstStateAuto(theDstWatchStateValue, DWS_INDEX_DST_STATE_HT, theDstWatchStateSettings.mUseAutoRep),
                            DstWatchStateValues.WATCH_NO_WT, aWTCityInfo1.getCityNo(), aDstOn1, aAuto1);
                    aDstWatchStateValues.addDstWatchStateValue(theDstWatchStateValue);

                    // HT都市情報を書き換え
                    mHtCityInfo = getCityInfo(getDstWatchStateCityNo(theDstWatchStateValue, DWS_INDEX_CITY_NO_1));
                    mHtCityInfo = updateCityInfoOnExtraData(aConnectWatchClient.getRemoteValueCache(), mHtCityInfo, DstWatchStateValues.WATCH_NO_HT, mHtCityInfo.getCityNo());
                }

                {
                    final byte[] theDstWatchStateValue = aDstWatchStateList.get(1);
                    // In the 2-city layout the second packet carries WT2 alone, so the one-slot
                    // overload is used.
                    updateDstWatchStateValue(theDstWatchStateValue, 2, aWTCityInfo2.getCityNo(), aDstOn2, aAuto2);
                    aDstWatchStateValues.addDstWatchStateValue(theDstWatchStateValue);
                }

                aDstWatchStateValues.dump();
            }

            private void updateDstWatchStateValue(byte[] aValue,
                                                  int aWatchNo1, int aCityNo1, boolean aDstOn1, boolean aAuto1,
                                                  int aWatchNo2, int aCityNo2, boolean aDstOn2, boolean aAuto2) {

                aCityNo1 = CityInfo.getAndroidCityNoFromIOS(aCityNo1);
                aCityNo2 = CityInfo.getAndroidCityNoFromIOS(aCityNo2);

                setDstWatchStateWatchNo(aValue, DWS_INDEX_WATCH_NO_HT, aWatchNo1);
                setDstWatchStateWatchNo(aValue, DWS_INDEX_WATCH_NO_WT, aWatchNo2);

                setDstWatchStateDstState(aValue, DWS_INDEX_DST_STATE_HT, aCityNo1, theDstWatchStateSettings.mUseAutoRep, aDstOn1, aAuto1);
                setDstWatchStateDstState(aValue, DWS_INDEX_DST_STATE_WT, aCityNo2, theDstWatchStateSettings.mUseAutoRep, aDstOn2, aAuto2);

                setDstWatchStateCityNo(aValue, DWS_INDEX_CITY_NO_1, aCityNo1);
                setDstWatchStateCityNo(aValue, DWS_INDEX_CITY_NO_2, aCityNo2);
                // 残りの都市番号は未設定 (0xFFFF)
                setDstWatchStateCityNo(aValue, DWS_INDEX_CITY_NO_3, CITY_NO_NONE);
                setDstWatchStateCityNo(aValue, DWS_INDEX_CITY_NO_4, CITY_NO_NONE);
                setDstWatchStateCityNo(aValue, DWS_INDEX_CITY_NO_5, CITY_NO_NONE);

                updateDstStateIfAutoOn5429(aValue, theDstWatchStateSettings.mUseAutoRep);
            }

            // This fills a packet with a single slot for the last odd world time. Only bytes 0, 2,
            // 4-5 and 8-13 are written. Bytes 1, 3 and 6-7 keep whatever the watch sent.
            private void updateDstWatchStateValue(byte[] aValue,
                                                  int aWatchNo, int aCityNo, boolean aDstOn, boolean aAuto) {

                aCityNo = CityInfo.getAndroidCityNoFromIOS(aCityNo);

                setDstWatchStateWatchNo(aValue, DWS_INDEX_WATCH_NO_HT, aWatchNo);
                setDstWatchStateDstState(aValue, DWS_INDEX_DST_STATE_HT, aCityNo, theDstWatchStateSettings.mUseAutoRep, aDstOn, aAuto);
                setDstWatchStateCityNo(aValue, DWS_INDEX_CITY_NO_1, aCityNo);
                setDstWatchStateCityNo(aValue, DWS_INDEX_CITY_NO_3, CITY_NO_NONE);
                setDstWatchStateCityNo(aValue, DWS_INDEX_CITY_NO_4, CITY_NO_NONE);
                setDstWatchStateCityNo(aValue, DWS_INDEX_CITY_NO_5, CITY_NO_NONE);

                updateDstStateIfAutoOn5429(aValue, theDstWatchStateSettings.mUseAutoRep);
            }

            @Override
            public void onReadDstSettings(final DstWatchStateValuesOnWT2City aDstWatchStateValues, List<byte[]> aDstSettingValueList, final Runnable aFinishCallback) {
                Log.d(Log.Tag.BLUETOOTH, "OnReadDstSettingsListenerBase<DstWatchStateValuesOnWT2City>.onReadDstSettings()");
                aDstWatchStateValues.dump();

                aDstWatchStateValues.clearDstSettingValue();

                // The 2-city variant needs 3 setting values: HT, WT1 and WT2.
                if (mHtCityInfo == null || 3 > aDstSettingValueList.size()) {
                    aDstWatchStateValues.dump();
                    aFinishCallback.run();
                    return;
                }

                aDstWatchStateValues.addDstSettingValue(createDstSettingValue(DstWatchStateValues.WATCH_NO_HT, mHtCityInfo, aDstSettingValueList.get(0)));
                aDstWatchStateValues.addDstSettingValue(createDstSettingValue(DstWatchStateValues.WATCH_NO_WT, aWTCityInfo1));
                aDstWatchStateValues.addDstSettingValue(createDstSettingValue(2, aWTCityInfo2));

                if (!theDstWatchStateSettings.mSetLocationAndRadioInformation) {
                    aDstWatchStateValues.dump();
                    aFinishCallback.run();
                    return;
                }

                aDstWatchStateValues.clearLocationAndRadioInformationValue();

                createLocationAndRadioInformationHomeTimeValue(aService, aConnectWatchClient,
                        DstWatchStateValues.WATCH_NO_HT, mHtCityInfo, theDstWatchStateSettings.mSetLocationAndRadioInformationOnHighAccuracy, theDeviceType,
                        new IOnCreateLocationAndRadioInformationHomeTimeValue() {

                            @Override
                            public void onCreate(byte[] aLocationAndRadioInformationValueOnHomeTime) {
                                final byte[] theLocationAndRadioInformationValueOnWT1 =
                                        createLocationAndRadioInformationWorldTimeValue(DstWatchStateValues.WATCH_NO_WT, aWTCityInfo1, aWTCityInfo1.getLatitude(), aWTCityInfo1.getLongitude(), theDeviceType);
                                final byte[] theLocationAndRadioInformationValueOnWT2 =
                                        createLocationAndRadioInformationWorldTimeValue(2, aWTCityInfo2, aWTCityInfo2.getLatitude(), aWTCityInfo2.getLongitude(), theDeviceType);

                                aDstWatchStateValues.addLocationAndRadioInformationValue(aLocationAndRadioInformationValueOnHomeTime);
                                aDstWatchStateValues.addLocationAndRadioInformationValue(theLocationAndRadioInformationValueOnWT1);
                                aDstWatchStateValues.addLocationAndRadioInformationValue(theLocationAndRadioInformationValueOnWT2);

                                Log.d(Log.Tag.BLUETOOTH, "onReadDstSettings() after dump");
                                aDstWatchStateValues.dump();

                                aFinishCallback.run();
                            }
                        });
            }

            @Override
            public void onReadCityName(DstWatchStateValuesOnWT2City aDstWatchStateValues, List<byte[]> aCityNameValuesList) {
                Log.d(Log.Tag.BLUETOOTH, "OnReadDstSettingsListenerBase<DstWatchStateValuesOnWT2City>.onReadCityName()");
                aDstWatchStateValues.dump();

                aDstWatchStateValues.clearCityNameValue();

                if (mHtCityInfo == null || 6 > aCityNameValuesList.size()) {
                    aDstWatchStateValues.dump();
                    return;
                }

                byte[] theHomeLocationAndRadioInformationValue = aCityNameValuesList.get(0);

                aDstWatchStateValues.clearCityNameValue();

                // 都市名と3レターコードを交互に追加
                aDstWatchStateValues.addCityNameValue(createCityNameValue(DstWatchStateValues.WATCH_NO_HT, mHtCityInfo, theHomeLocationAndRadioInformationValue,
                        aDstWatchStateValues.isDstStateHTDstOn(), theDeviceType));
                aDstWatchStateValues.addCityNameValue(createThreeLetterCodeCityNameValue(6, mHtCityInfo));
                aDstWatchStateValues.addCityNameValue(createCityNameValue(DstWatchStateValues.WATCH_NO_WT, aWTCityInfo1, null,
                        aDstWatchStateValues.isDstStateDstOn(DstWatchStateValues.WATCH_NO_WT), theDeviceType));
                aDstWatchStateValues.addCityNameValue(createThreeLetterCodeCityNameValue(7, aWTCityInfo1));
                aDstWatchStateValues.addCityNameValue(createCityNameValue(2, aWTCityInfo2, null,
                        aDstWatchStateValues.isDstStateDstOn(2), theDeviceType));
                aDstWatchStateValues.addCityNameValue(createThreeLetterCodeCityNameValue(8, aWTCityInfo2));

                aDstWatchStateValues.dump();
            }
        });
    }

    /**
     * Sets the world-time slot from aWTCityInfo1 while keeping home time. Returns null when the
     * device type is missing or the value is absent or shorter than 8 bytes.
     */
    public static DstWatchStateValues getDstWatchStateValuesSetWTOnQW3599(final GattClientService aService,
            final ConnectWatchClient aConnectWatchClient, byte[] aDstWatchStateValue, final CityInfo aWTCityInfo1,
            final boolean aDstOn1, final boolean aAuto1) {
        final CasioLibUtil.DeviceType deviceType = aConnectWatchClient.getDeviceType();
        Log.d(Log.Tag.BLUETOOTH,
                "DstWatchStateValuesCreator.getDstWatchStateValuesSetWTOnQW3599 deviceType=" + deviceType
                + ", aDstWatchStateValue=" + CasioLibUtil.toHexString(aDstWatchStateValue));
        Log.d(Log.Tag.BLUETOOTH, "    cityInfo1=" + aWTCityInfo1 + ", DstOn1=" + aDstOn1 + ", auto1=" + aAuto1);
        if (deviceType != null && aDstWatchStateValue != null && aDstWatchStateValue.length >= 8) {
            final DstWatchStateSettings settings = new DstWatchStateSettings(deviceType);
            return new DstWatchStateValuesOnQW3599(aDstWatchStateValue, settings,
                    new OnReadDstSettingsListenerBase<DstWatchStateValuesOnQW3599>() {
                // Read by onReadDstSettings and onReadCityName, so both depend on
                // onReadDstWatchStateAndRadioInformation having run before them.
                private CityInfo mHtCityInfo = null;

                @Override
                public void onReadDstWatchStateAndRadioInformation(DstWatchStateValuesOnQW3599 aValues,
                        List<byte[]> aDstWatchStateAndRadioInformationValueList, List<byte[]> aCityNameValueList) {
                    Log.d(Log.Tag.BLUETOOTH,
                            "OnReadDstSettingsListenerBase<DstWatchStateValuesOnQW3599>.onReadDstWatchStateAndRadioInformation()");
                    aValues.dump();
                    // Previously added state values are dropped, so only the rebuilt first entry
                    // remains.
                    aValues.clearDstWatchStateValue();
                    byte[] dstWatchStateValue = aDstWatchStateAndRadioInformationValueList.get(0);
                    // Slot 0 keeps the home-time city, DST flag and auto flag read from this same
                    // value. Only slot 1 takes the new world-time city and flags.
                    updateDstWatchStateValue(dstWatchStateValue, 0,
                            DstWatchStateValuesCreator.getDstWatchStateCityNo(dstWatchStateValue, DWS_INDEX_CITY_NO_1),
                            DstWatchStateValuesCreator.isDstWatchStateDstStateDstOn(dstWatchStateValue, DWS_INDEX_DST_STATE_HT),
                            DstWatchStateValuesCreator.isDstWatchStateDstStateAuto(dstWatchStateValue, DWS_INDEX_DST_STATE_HT, settings.mUseAutoRep), 1,
                            aWTCityInfo1.getCityNo(), aDstOn1, aAuto1);
                    aValues.addDstWatchStateValue(dstWatchStateValue);
                    // Offset 4 is read again after updateDstWatchStateValue. The lookup therefore
                    // uses the number already passed through getAndroidCityNoFromIOS, not the one
                    // read from the watch.
                    this.mHtCityInfo = DstWatchStateValuesCreator.getCityInfo(DstWatchStateValuesCreator.getDstWatchStateCityNo(dstWatchStateValue,
                            DWS_INDEX_CITY_NO_1));
                    RemoteValueCache remoteValueCache = aConnectWatchClient.getRemoteValueCache();
                    CityInfo htCityInfo = this.mHtCityInfo;
                    // Swaps the looked-up home city for one adjusted from the remote value cache
                    // for slot 0.
                    this.mHtCityInfo = DstWatchStateValuesCreator.updateCityInfoOnExtraData(remoteValueCache,
                            htCityInfo, 0, htCityInfo.getCityNo());
                    aValues.dump();
                }

                private void updateDstWatchStateValue(byte[] aValue, int aHtWatchNo, int aHtCityNo, boolean aHtDstOn,
                        boolean aHtAuto, int aWtWatchNo, int aWtCityNo, boolean aWtDstOn, boolean aWtAuto) {
                    // Both city numbers go through getAndroidCityNoFromIOS before being written,
                    // and the DST state bytes are built from the converted numbers.
                    int htAndroidCityNo = CityInfo.getAndroidCityNoFromIOS(aHtCityNo);
                    int wtAndroidCityNo = CityInfo.getAndroidCityNoFromIOS(aWtCityNo);
                    DstWatchStateValuesCreator.setDstWatchStateWatchNo(aValue, DWS_INDEX_WATCH_NO_HT, aHtWatchNo);
                    DstWatchStateValuesCreator.setDstWatchStateWatchNo(aValue, DWS_INDEX_WATCH_NO_WT, aWtWatchNo);
                    DstWatchStateValuesCreator.setDstWatchStateDstState(aValue, DWS_INDEX_DST_STATE_HT, htAndroidCityNo,
                            settings.mUseAutoRep, aHtDstOn, aHtAuto);
                    DstWatchStateValuesCreator.setDstWatchStateDstState(aValue, DWS_INDEX_DST_STATE_WT, wtAndroidCityNo,
                            settings.mUseAutoRep, aWtDstOn, aWtAuto);
                    DstWatchStateValuesCreator.setDstWatchStateCityNo(aValue, DWS_INDEX_CITY_NO_1, htAndroidCityNo);
                    DstWatchStateValuesCreator.setDstWatchStateCityNo(aValue, DWS_INDEX_CITY_NO_2, wtAndroidCityNo);
                    // The remaining city slots at 8, 10 and 12 get the fixed value 65535, as in
                    // the other methods here.
                    DstWatchStateValuesCreator.setDstWatchStateCityNo(aValue, DWS_INDEX_CITY_NO_3, CITY_NO_NONE);
                    DstWatchStateValuesCreator.setDstWatchStateCityNo(aValue, DWS_INDEX_CITY_NO_4, CITY_NO_NONE);
                    DstWatchStateValuesCreator.setDstWatchStateCityNo(aValue, DWS_INDEX_CITY_NO_5, CITY_NO_NONE);
                    // Runs after every slot is written, so it sees the final city numbers and
                    // states.
                    DstWatchStateValuesCreator.updateDstStateIfAutoOn5429(aValue, settings.mUseAutoRep);
                }

                @Override
                public void onReadDstSettings(final DstWatchStateValuesOnQW3599 aValues, List<byte[]> aDstSettingValueList,
                        final Runnable aFinishCallback) {
                    Log.d(Log.Tag.BLUETOOTH,
                            "OnReadDstSettingsListenerBase<DstWatchStateValuesOnQW3599>.onReadDstSettings()");
                    aValues.dump();
                    aValues.clearDstSettingValue();
                    // mHtCityInfo is set only by onReadDstWatchStateAndRadioInformation. If that
                    // has not run first, no DST settings are added and only the finish callback
                    // runs. Two entries are required, though only the first (the home-time
                    // setting) is reused.
                    if (mHtCityInfo != null && 2 <= aDstSettingValueList.size()) {
                        aValues.addDstSettingValue(DstWatchStateValuesCreator.createDstSettingValue(0, mHtCityInfo,
                                aDstSettingValueList.get(0)));
                        aValues.addDstSettingValue(DstWatchStateValuesCreator.createDstSettingValue(1, aWTCityInfo1));
                        if (settings.mSetLocationAndRadioInformation) {
                            aValues.clearLocationAndRadioInformationValue();
                            // Home time uses slot 0 and mHtCityInfo. World time is built from
                            // aWTCityInfo1's own latitude and longitude. Home is added before
                            // world.
                            DstWatchStateValuesCreator.createLocationAndRadioInformationHomeTimeValue(aService,
                                    aConnectWatchClient, 0, mHtCityInfo,
                                    settings.mSetLocationAndRadioInformationOnHighAccuracy, deviceType,
                                    new IOnCreateLocationAndRadioInformationHomeTimeValue() {
                                @Override
                                public void onCreate(byte[] aHomeTimeValue) {
                                    byte[] worldTimeValue = DstWatchStateValuesCreator.createLocationAndRadioInformationWorldTimeValue(1,
                                            aWTCityInfo1, aWTCityInfo1.getLatitude(), aWTCityInfo1.getLongitude(),
                                            deviceType);
                                    aValues.addLocationAndRadioInformationValue(aHomeTimeValue);
                                    aValues.addLocationAndRadioInformationValue(worldTimeValue);
                                    Log.d(Log.Tag.BLUETOOTH, "onReadDstSettings() after dump");
                                    aValues.dump();
                                    aFinishCallback.run();
                                }
                            });
                            // The finish callback runs inside onCreate once the home-time value
                            // exists. Returning here keeps the code below from calling it a second
                            // time.
                            return;
                        }
                    }
                    aValues.dump();
                    aFinishCallback.run();
                }

                @Override
                public void onReadCityName(DstWatchStateValuesOnQW3599 aValues, List<byte[]> aCityNameValueList) {
                    Log.d(Log.Tag.BLUETOOTH,
                            "OnReadDstSettingsListenerBase<DstWatchStateValuesOnQW3599>.onReadCityName()");
                    aValues.dump();
                    aValues.clearCityNameValue();
                    // Needs four entries but reads only the first. With fewer entries, or with no
                    // home-time city, the list stays cleared.
                    if (mHtCityInfo != null && 4 <= aCityNameValueList.size()) {
                        byte[] htCityNameValue = aCityNameValueList.get(0);
                        aValues.clearCityNameValue();
                        aValues.addCityNameValue(DstWatchStateValuesCreator.createCityNameValue(0, mHtCityInfo,
                                htCityNameValue, aValues.isDstStateHTDstOn(), deviceType));
                        // Indexes 6 and 7 hold the three-letter codes paired with names 0 and 1.
                        aValues.addCityNameValue(DstWatchStateValuesCreator.createThreeLetterCodeCityNameValue(6,
                                mHtCityInfo));
                        aValues.addCityNameValue(DstWatchStateValuesCreator.createCityNameValue(1, aWTCityInfo1, null,
                                aValues.isDstStateDstOn(1), deviceType));
                        aValues.addCityNameValue(DstWatchStateValuesCreator.createThreeLetterCodeCityNameValue(7,
                                aWTCityInfo1));
                    }
                    aValues.dump();
                }
            });
        }
        Log.d(Log.Tag.BLUETOOTH, "  invalid value.");
        return null;
    }

    /**
     * Sets the world-time slot on the reader's values and keeps home time. Returns null when the
     * value is absent or shorter than 8 bytes.
     */
    public static DstWatchStateValues getDstWatchStateValuesSetWTOnMultiple(GattClientService aService,
            final ConnectWatchClient aConnectWatchClient, DstWatchStateValuesReader aReader, final CityInfo aWTCityInfo,
            boolean aDstOn, boolean aAuto) {
        final CasioLibUtil.DeviceType deviceType = aConnectWatchClient.getDeviceType();
        // This is the reader's own array, so the writes below change aReader.mDstWatchStateValue
        // in place.
        byte[] dstWatchStateValue = aReader.mDstWatchStateValue;
        Log.d(Log.Tag.BLUETOOTH,
                "getDstWatchStateValuesSetWTOnMultiple value:" + CasioLibUtil.toHexString(dstWatchStateValue) + ", deviceType:"
                + deviceType);
        if (dstWatchStateValue != null && dstWatchStateValue.length >= 8) {
            final DstWatchStateSettings settings = new DstWatchStateSettings(deviceType);
            setDstWatchStateWatchNo(dstWatchStateValue, DWS_INDEX_WATCH_NO_HT, 0);
            setDstWatchStateWatchNo(dstWatchStateValue, DWS_INDEX_WATCH_NO_WT, 1);
            // Only slot 1 is rewritten; the home-time DST byte at 2 and the city at 4 stay as
            // read. Unlike the QW3599 path, the world-time city number is written without
            // getAndroidCityNoFromIOS.
            setDstWatchStateDstState(dstWatchStateValue, DWS_INDEX_DST_STATE_WT, aWTCityInfo.getCityNo(), settings.mUseAutoRep, aDstOn, aAuto);
            setDstWatchStateCityNo(dstWatchStateValue, DWS_INDEX_CITY_NO_2, aWTCityInfo.getCityNo());
            setDstWatchStateCityNo(dstWatchStateValue, DWS_INDEX_CITY_NO_3, CITY_NO_NONE);
            setDstWatchStateCityNo(dstWatchStateValue, DWS_INDEX_CITY_NO_4, CITY_NO_NONE);
            setDstWatchStateCityNo(dstWatchStateValue, DWS_INDEX_CITY_NO_5, CITY_NO_NONE);
            // Offset 4 is untouched above, so this is the home-time city as read.
            final CityInfo htCityInfo = getCityInfo(getDstWatchStateCityNo(dstWatchStateValue, DWS_INDEX_CITY_NO_1));
            updateDstStateIfAutoOn5429(dstWatchStateValue, settings.mUseAutoRep);
            // Needs at least one DST setting value. The list is then rebuilt to exactly two
            // entries: home time keeps its read setting and world time is built fresh.
            byte[] htDstSettingValue = aReader.mDstSettingValueList.get(0);
            aReader.mDstSettingValueList.clear();
            aReader.mDstSettingValueList.add(createDstSettingValue(0, htCityInfo, htDstSettingValue));
            aReader.mDstSettingValueList.add(createDstSettingValue(1, aWTCityInfo));
            return new DstWatchStateValuesOnMultiple(aReader, settings,
                    new OnReadDstSettingsListenerBase<DstWatchStateValuesOnMultiple>() {
                @Override
                public void onWriteDstSettings(DstWatchStateValuesOnMultiple aValues, List<byte[]> aCityNameValueList,
                        Runnable aFinishCallback) {
                    if (settings.mSetLocationAndRadioInformation) {
                        // The home-time entry comes from the cached value for slot 0 instead of
                        // being rebuilt.
                        byte[] homeTimeValue = DstWatchStateValuesCreator.getLocationAndRadioInformationCache(aConnectWatchClient.getRemoteValueCache(),
                                0);
                        byte[] worldTimeValue = DstWatchStateValuesCreator.createLocationAndRadioInformationWorldTimeValue(1,
                                aWTCityInfo, deviceType);
                        aValues.clearLocationAndRadioInformationValue();
                        aValues.addLocationAndRadioInformationValue(homeTimeValue);
                        aValues.addLocationAndRadioInformationValue(worldTimeValue);
                    }
                    aValues.dump();
                    aFinishCallback.run();
                }

                @Override
                public void onReadCityName(DstWatchStateValuesOnMultiple aValues, List<byte[]> aCityNameValueList) {
                    if (settings.mReadAndWriteCityName) {
                        // Needs at least one read city name when enabled. Entries are appended
                        // without clearing first.
                        aValues.addCityNameValue(DstWatchStateValuesCreator.createCityNameValue(0,
                                DstWatchStateValuesCreator.updateCityInfoOnExtraData(aConnectWatchClient.getRemoteValueCache(),
                                htCityInfo, 0), aCityNameValueList.get(0), aValues.isDstStateHTDstOn(), deviceType));
                        aValues.addCityNameValue(DstWatchStateValuesCreator.createCityNameValue(1, aWTCityInfo, null,
                                aValues.isDstStateWTDstOn(), deviceType));
                    }
                    aValues.dump();
                }

                @Override
                public void onReadSettingForSensor(DstWatchStateValuesOnMultiple aValues, byte[] aSettingForSensorValue) {
                    Log.d(Log.Tag.BLUETOOTH, "Setting for Sensor before : " + CasioLibUtil.toHexString(aSettingForSensorValue));
                    if (settings.mReadAndWriteSettingForSensor) {
                        RemoteCasioWatchFeaturesService.updateSettingForSensorValueForWorldTime(aSettingForSensorValue,
                                LocationUtils.isJapanForWorldTimeOnSensorSettings(aWTCityInfo));
                    }
                    Log.d(Log.Tag.BLUETOOTH, "Setting for Sensor after  : " + CasioLibUtil.toHexString(aSettingForSensorValue));
                }

                @Override
                public void onReadSettingForUserProfile(DstWatchStateValuesOnMultiple aValues, byte[] aUserProfileValue) {
                    // User profile and tide data pass through unchanged, so both log lines print
                    // the same bytes.
                    Log.d(Log.Tag.BLUETOOTH, "Setting for User Profile before : " + CasioLibUtil.toHexString(aUserProfileValue));
                    Log.d(Log.Tag.BLUETOOTH, "Setting for User Profile after  : " + CasioLibUtil.toHexString(aUserProfileValue));
                }

                @Override
                public void onReadTideData(DstWatchStateValuesOnMultiple aValues, byte[] aTideDataValue) {
                    Log.d(Log.Tag.BLUETOOTH, "TIDE Data before : " + CasioLibUtil.toHexString(aTideDataValue));
                    Log.d(Log.Tag.BLUETOOTH, "TIDE Data after  : " + CasioLibUtil.toHexString(aTideDataValue));
                }
            });
        }
        Log.w(Log.Tag.BLUETOOTH, "  invalid value.");
        return null;
    }

    /**
     * Rearranges a 14-byte state value according to the first two watch numbers. Returns null for
     * null input or input shorter than 14 bytes.
     */
    public static DstWatchStateValues getDstWatchStateValuesReplaceHTWTOn5427(byte[] aDstWatchStateValue) {
        Log.d(Log.Tag.BLUETOOTH, "getDstWatchStateValuesReplaceHTWTOn5427  value:" + CasioLibUtil.toHexString(aDstWatchStateValue));
        if (aDstWatchStateValue != null && aDstWatchStateValue.length >= 14) {
            DstWatchStateSettings settings = new DstWatchStateSettings();
            int watchNo0 = getDstWatchStateWatchNo(aDstWatchStateValue, DWS_INDEX_WATCH_NO_HT);
            int watchNo1 = getDstWatchStateWatchNo(aDstWatchStateValue, DWS_INDEX_WATCH_NO_WT);
            // Classifies the combination of the watch numbers in the first two slots
            int patternNo;
            // Patterns 1-3 have watchNo0 at most 40 and patterns 4-6 above 40. Within each group,
            // watchNo1 is at most 40, equal to 42, or anything else. For example, watchNo0 = 3
            // with watchNo1 = 42 gives pattern 2.
            if (watchNo0 <= 40) {
                if (watchNo1 <= 40) {
                    patternNo = 1;
                } else if (watchNo1 == 42) {
                    patternNo = 2;
                } else {
                    patternNo = 3;
                }
            } else if (watchNo1 <= 40) {
                patternNo = 4;
            } else if (watchNo1 == 42) {
                patternNo = 5;
            } else {
                patternNo = 6;
            }
            // The result is always exactly 14 bytes; anything past byte 13 is dropped.
            byte[] replacedValue = Arrays.copyOf(aDstWatchStateValue, 14);
            // Patterns 1 and 4 (watchNo1 at most 40) copy the input's byte 1 into slot 0
            // byte-for-byte. The other patterns write watch number 41 there.
            if (patternNo != 1 && patternNo != 4) {
                setDstWatchStateWatchNo(replacedValue, DWS_INDEX_WATCH_NO_HT, 41);
            } else {
                replacedValue[0] = aDstWatchStateValue[1];
            }
            // Patterns 1-3 (watchNo0 at most 40) copy the input's byte 0 into slot 1. The other
            // patterns write watch number 43 there.
            if (patternNo < 4) {
                replacedValue[1] = aDstWatchStateValue[0];
            } else {
                setDstWatchStateWatchNo(replacedValue, DWS_INDEX_WATCH_NO_WT, 43);
            }
            // The two DST state bytes swap along with the slots.
            replacedValue[2] = aDstWatchStateValue[3];
            replacedValue[3] = aDstWatchStateValue[2];
            // For pattern 2 the result is: slot 0 = 41, slot 1 = input byte 0, city 4 = 65535,
            // city 6 = input city 10, city 8 = input city 4, city 10 copied unchanged, city 12 =
            // 65535.
            if (patternNo != 1 && patternNo != 4) {
                setDstWatchStateCityNo(replacedValue, DWS_INDEX_CITY_NO_1, CITY_NO_NONE);
            } else {
                setDstWatchStateCityNo(replacedValue, DWS_INDEX_CITY_NO_1, getDstWatchStateCityNo(aDstWatchStateValue, DWS_INDEX_CITY_NO_3));
            }
            if (patternNo != 1 && patternNo != 4) {
                if (patternNo != 2 && patternNo != 5) {
                    setDstWatchStateCityNo(replacedValue, DWS_INDEX_CITY_NO_2, getDstWatchStateCityNo(aDstWatchStateValue, DWS_INDEX_CITY_NO_5));
                } else {
                    setDstWatchStateCityNo(replacedValue, DWS_INDEX_CITY_NO_2, getDstWatchStateCityNo(aDstWatchStateValue, DWS_INDEX_CITY_NO_4));
                }
            } else {
                setDstWatchStateCityNo(replacedValue, DWS_INDEX_CITY_NO_2, CITY_NO_NONE);
            }
            if (patternNo < 4) {
                setDstWatchStateCityNo(replacedValue, DWS_INDEX_CITY_NO_3, getDstWatchStateCityNo(aDstWatchStateValue, DWS_INDEX_CITY_NO_1));
                setDstWatchStateCityNo(replacedValue, DWS_INDEX_CITY_NO_5, CITY_NO_NONE);
            } else {
                setDstWatchStateCityNo(replacedValue, DWS_INDEX_CITY_NO_3, CITY_NO_NONE);
                setDstWatchStateCityNo(replacedValue, DWS_INDEX_CITY_NO_5, getDstWatchStateCityNo(aDstWatchStateValue, DWS_INDEX_CITY_NO_2));
            }
            // These lookups read the rearranged value. Offset 10 is never rewritten, so cityInfo42
            // always comes from the input's city at 10.
            final CityInfo cityInfo41 = getCityInfo(getDstWatchStateCityNo(replacedValue, DWS_INDEX_CITY_NO_2));
            final CityInfo cityInfo42 = getCityInfo(getDstWatchStateCityNo(replacedValue, DWS_INDEX_CITY_NO_4));
            final CityInfo cityInfo43 = getCityInfo(getDstWatchStateCityNo(replacedValue, DWS_INDEX_CITY_NO_5));
            updateDstStateIfAutoOn5427(replacedValue, settings.mUseAutoRep);
            final int pattern = patternNo;
            return new DstWatchStateValuesOnSingleValue(replacedValue, settings,
                    new OnReadDstSettingsListenerBase<DstWatchStateValuesOnSingleValue>() {
                @Override
                public void onReadDstSettings(DstWatchStateValuesOnSingleValue aValues, byte[] aDstSettingValueFor43,
                        byte[] aDstSettingValueFor41, List<byte[]> aDstSettingValueList, Runnable aFinishCallback) {
                    // Everything is cleared, so each call rebuilds settings and names for 41, 42
                    // and 43 in that order.
                    aValues.clear();
                    int currentPattern = pattern;
                    // Only patterns 3 and 6 keep the setting read for 41, and only patterns 4-6
                    // keep the one read for 43. Number 42 is always built fresh.
                    if (currentPattern != 3 && currentPattern != 6) {
                        aValues.addDstSettingValue(DstWatchStateValuesCreator.createDstSettingValue(41, cityInfo41));
                    } else {
                        aValues.addDstSettingValue(DstWatchStateValuesCreator.createDstSettingValue(41, cityInfo41, aDstSettingValueFor41));
                    }
                    aValues.addCityNameValue(DstWatchStateValuesCreator.createCityNameValue(41, cityInfo41, false, null));
                    aValues.addDstSettingValue(DstWatchStateValuesCreator.createDstSettingValue(42, cityInfo42));
                    aValues.addCityNameValue(DstWatchStateValuesCreator.createCityNameValue(42, cityInfo42, false, null));
                    if (pattern < 4) {
                        aValues.addDstSettingValue(DstWatchStateValuesCreator.createDstSettingValue(43, cityInfo43));
                    } else {
                        aValues.addDstSettingValue(DstWatchStateValuesCreator.createDstSettingValue(43, cityInfo43, aDstSettingValueFor43));
                    }
                    aValues.addCityNameValue(DstWatchStateValuesCreator.createCityNameValue(43, cityInfo43, false, null));
                    aValues.dump();
                    aFinishCallback.run();
                }
            });
        }
        Log.d(Log.Tag.BLUETOOTH, "  invalid value.");
        return null;
    }

    /** 429c-Type用のDSTに関するデータを作成するメソッド.
     * HTとWTの値が入れ替わったDST設定データを作成する.
     * @param aGattClientService BluetoothGattコールバックなど管理しているクラスのインスタンス
     * @param aConnectWatchClient 書き込み処理を行う時に 429c-Type にアクセスするクライアントクラスのインスタンス
     * @param aValueWatchState DST Watch State の値
     * @return 作成したDSTに関するデータ
     *         生成できない場合(aValueWatchStateがnull、Length未満の場合)はnullを返す  */
    public static DstWatchStateValues getDstWatchStateValuesReplaceHTWT(GattClientService aGattClientService, final ConnectWatchClient aConnectWatchClient, byte[] aValueWatchState) {
        // aConnectWatchClient must be non-null, since it is used before any check.
        final CasioLibUtil.DeviceType deviceType = aConnectWatchClient.getDeviceType();
        Log.d(Log.Tag.BLUETOOTH, "getDstWatchStateValuesReplaceHTWT value:" + CasioLibUtil.toHexString(aValueWatchState)
                + ", deviceType=" + deviceType);

        // Inputs shorter than 8 bytes are rejected. Inputs of 8 to 13 bytes are accepted and
        // zero-padded by copyOf.
        if (aValueWatchState == null || aValueWatchState.length < 8) {
            Log.d(Log.Tag.BLUETOOTH, "  invalid value.");
            return null;
        }

        final DstWatchStateSettings settings = new DstWatchStateSettings(deviceType);
        // The result is a new 14-byte array, so aValueWatchState itself is never changed. Longer
        // input is truncated to 14 bytes.
        final byte[] newValueWatchState = Arrays.copyOf(aValueWatchState, 14);

        // 入れ替え後のHTとWTのCity番号を取得
        int cityNoHT = getDstWatchStateCityNo(aValueWatchState, DWS_INDEX_CITY_NO_2);
        // Both numbers are read from the original array: the new HT is the old WT at offset 6, and
        // the new WT is the old HT at offset 4.
        int cityNoWT = getDstWatchStateCityNo(aValueWatchState, DWS_INDEX_CITY_NO_1);

        // HTとWTのCity番号を入れ替え、CityNo以外のデータも更新する
        setDstWatchStateWatchNo(newValueWatchState, DstWatchStateValues.WATCH_NO_HT, DstWatchStateValues.WATCH_NO_HT);
        // Watch numbers are rewritten to 0 for HT and 1 for WT, so the slot order stays HT then WT
        // after the swap.
        setDstWatchStateWatchNo(newValueWatchState, DstWatchStateValues.WATCH_NO_WT, DstWatchStateValues.WATCH_NO_WT);
        newValueWatchState[2] = aValueWatchState[3]; // DST状態もHTとWTで入れ替える
        newValueWatchState[3] = aValueWatchState[2];
        setDstWatchStateCityNo(newValueWatchState, DWS_INDEX_CITY_NO_1, cityNoHT);
        setDstWatchStateCityNo(newValueWatchState, DWS_INDEX_CITY_NO_2, cityNoWT);
        // The three remaining two-byte city slots are always set to 0xFFFF. These writes are what
        // fill the zero-padded tail of a short input.
        setDstWatchStateCityNo(newValueWatchState, DWS_INDEX_CITY_NO_3, CITY_NO_NONE);
        setDstWatchStateCityNo(newValueWatchState, DWS_INDEX_CITY_NO_4, CITY_NO_NONE);
        setDstWatchStateCityNo(newValueWatchState, DWS_INDEX_CITY_NO_5, CITY_NO_NONE);

        // 書き込み先HTのCityNoに該当するCityInfoを取得
        final CityInfo cityInfoHT = getCityInfo(cityNoHT);

        // 書き込み先WTのCityNoに該当するCityInfoを取得
        final CityInfo cityInfoWT = getCityInfo(cityNoWT);
        // This runs after the swap, so it sees the DST states that now belong to the new HT and
        // WT.
        updateDstStateIfAutoOn5429(newValueWatchState, settings.mUseAutoRep);

        return new DstWatchStateValuesOnSingleValue(newValueWatchState, settings, new OnReadDstSettingsListenerBase<DstWatchStateValuesOnSingleValue>() {
            @Override
            public void onReadDstSettings(DstWatchStateValuesOnSingleValue aValues, byte[] aValueDSTSettingHT, byte[] aValueDSTSettingWT, List<byte[]> aValueDSTSettingElseList, Runnable aOnComplete) {
                // The list is rebuilt from scratch with HT first and then WT, so a repeated
                // callback does not add duplicates.
                aValues.clear();
                // The settings are cross-paired: the new HT gets the setting read from the old WT,
                // and the reverse for WT.
                aValues.addDstSettingValue(createDstSettingValue(DstWatchStateValues.WATCH_NO_HT, cityInfoHT, aValueDSTSettingWT));
                aValues.addDstSettingValue(createDstSettingValue(DstWatchStateValues.WATCH_NO_WT, cityInfoWT, aValueDSTSettingHT));
                if (settings.mSetLocationAndRadioInformation) {
                    RemoteValueCache remoteValueCache = aConnectWatchClient.getRemoteValueCache();
                    // Location data is cross-paired the same way, then its watch number is set to
                    // the slot it now fills.
                    byte[] valueLocationAndRadioInformationHT = getLocationAndRadioInformationCache(remoteValueCache, DstWatchStateValues.WATCH_NO_WT);
                    byte[] valueLocationAndRadioInformationWT = getLocationAndRadioInformationCache(remoteValueCache, DstWatchStateValues.WATCH_NO_HT);
                    setLocationAndRadioInformationWatchNo(valueLocationAndRadioInformationHT, DstWatchStateValues.WATCH_NO_HT);
                    setLocationAndRadioInformationWatchNo(valueLocationAndRadioInformationWT, DstWatchStateValues.WATCH_NO_WT);
                    aValues.addLocationAndRadioInformationValue(valueLocationAndRadioInformationHT);
                    aValues.addLocationAndRadioInformationValue(valueLocationAndRadioInformationWT);
                }
                aValues.dump();
                // aOnComplete runs only after every value has been added, so the next step sees
                // the full data.
                aOnComplete.run();
            }
            @Override
            public void onReadCityName(DstWatchStateValuesOnSingleValue aValues, byte[] aValueCityNameHT, byte[] aValueCityNameWT) {
                if (settings.mReadAndWriteCityName) {
                    RemoteValueCache remoteValueCache = aConnectWatchClient.getRemoteValueCache();
                    CityInfo updateCityInfoHT = updateCityInfoOnExtraData(remoteValueCache, cityInfoHT, DstWatchStateValues.WATCH_NO_HT);
                    CityInfo updateCityInfoWT = updateCityInfoOnExtraData(remoteValueCache, cityInfoWT, DstWatchStateValues.WATCH_NO_WT);
                    // The DST-on flags come from aValues, which was built from the swapped state.
                    aValues.addCityNameValue(createCityNameValue(DstWatchStateValues.WATCH_NO_HT, updateCityInfoHT, aValueCityNameWT,
                            aValues.isDstStateHTDstOn(), deviceType));
                    aValues.addCityNameValue(createCityNameValue(DstWatchStateValues.WATCH_NO_WT, updateCityInfoWT, aValueCityNameHT,
                            aValues.isDstStateWTDstOn(), deviceType));
                }
                aValues.dump();
            }
            @Override
            public void onReadSettingForSensor(DstWatchStateValuesOnSingleValue aValues, byte[] aValueSettingForSensor) {
                Log.d(Log.Tag.BLUETOOTH, "Setting for Sensor before : " + CasioLibUtil.toHexString(aValueSettingForSensor));
                if (settings.mReadAndWriteSettingForSensor) {
                    final boolean jpLoc = LocationUtils.isJapanOnSystemLocale();
                    // The after-log prints the same array, so it shows a change only if this
                    // update writes into the array.
                    RemoteCasioWatchFeaturesService.updateSettingForSensorValueForSwapHomeTimeAndWorldTime(aValueSettingForSensor, jpLoc);
                }
                Log.d(Log.Tag.BLUETOOTH, "Setting for Sensor after  : " + CasioLibUtil.toHexString(aValueSettingForSensor));
            }
            @Override
            public void onReadSettingForUserProfile(DstWatchStateValuesOnSingleValue aValues, byte[] aValueSettingForUserProfile) {
                Log.d(Log.Tag.BLUETOOTH, "Setting for User Profile before : " + CasioLibUtil.toHexString(aValueSettingForUserProfile));
                // ここでは値を変更しない
                Log.d(Log.Tag.BLUETOOTH, "Setting for User Profile after  : " + CasioLibUtil.toHexString(aValueSettingForUserProfile));
            }
            @Override
            public void onReadTideData(DstWatchStateValuesOnSingleValue aValues, byte[] aValueTideData) {
                Log.d(Log.Tag.BLUETOOTH, "TIDE Data before : " + CasioLibUtil.toHexString(aValueTideData));
                // ここでは値を変更しない
                Log.d(Log.Tag.BLUETOOTH, "TIDE Data after  : " + CasioLibUtil.toHexString(aValueTideData));
            }
        });
    }

    /** 429c-Type用のDSTに関するデータを作成するメソッド.
     * WT5都市表示のデータのHTとWT成分を、各リスト内で切り替える.
     * @param aGattClientService BluetoothGattコールバックなど管理しているクラスのインスタンス
     * @param aConnectWatchClient 書き込み処理を行う時に 429c-Type にアクセスするクライアントクラスのインスタンス
     * @param aValueWatchState DST Watch State の値
     * @param aWTCityNum WTに設定したい都市番号
     * @return 作成したDSTに関するデータ.
     *       生成できない場合(aValueWatchStateがnull、Length未満の場合)はnullを返す  */
    public static DstWatchStateValues getDstWatchStateValuesReplaceHTWTOnWT5City(GattClientService aGattClientService, final ConnectWatchClient aConnectWatchClient,
                                                                                 byte[] aValueWatchState, final int aWTCityNum) {
        final CasioLibUtil.DeviceType deviceType = aConnectWatchClient.getDeviceType();
        Log.d(Log.Tag.BLUETOOTH, "getDstWatchStateValuesReplaceHTWTOnWT5City value:" + CasioLibUtil.toHexString(aValueWatchState)
                + ", deviceType=" + deviceType + ", WTCityNum=" + aWTCityNum);

        // All three city slots are read and written in place here, so the full 14 bytes are
        // required and no padding is done.
        if (aValueWatchState == null || aValueWatchState.length < 14) {
            Log.w(Log.Tag.BLUETOOTH, "  invalid value.");
            return null;
        }

        final DstWatchStateSettings settings = new DstWatchStateSettings(deviceType);

        return new DstWatchStateValuesOnWT5City(aValueWatchState, settings, new OnReadDstSettingsListenerBase<DstWatchStateValuesOnWT5City>() {
            // These fields are set only during onReadDstWatchStateAndRadioInformation.
            // onReadDstSettings and onReadCityName depend on that callback having run first, or
            // they skip their work.
            private CityInfo mAfterHTCityInfo = null;
            private CityInfo mAfterWTCityInfo = null;
            private final List<byte[]> mRadioInformationValueList = new ArrayList<>();

            /**
             * DST Watch State & Radio Information取得後に呼び出す.
             * @param aValues 現在保持しているDST設定
             * @param aValuesDSTWatchState DST Watch State のリスト
             * @param aValuesRadioInformationList Radio Information のリスト
             */
            @Override
            public void onReadDstWatchStateAndRadioInformation(DstWatchStateValuesOnWT5City aValues, List<byte[]> aValuesDSTWatchState, List<byte[]> aValuesRadioInformationList) {
                Log.d(Log.Tag.BLUETOOTH, "onReadDstWatchStateAndRadioInformation() before dump");
                aValues.dump();
                // The three entries are re-added below in the order 07, 08, 09.
                aValues.clearDstWatchStateValue();

                final byte[] valueDSTWatchState07;
                final byte[] valueDSTWatchState08;
                final byte[] valueDSTWatchState09;
                // The list must hold at least three entries, or get throws. Entry 07 holds HT at
                // offset 4 and city 1 at offset 6, entry 08 holds cities 2 and 3, and entry 09
                // holds cities 4 and 5.
                valueDSTWatchState07 = aValuesDSTWatchState.get(0);
                valueDSTWatchState08 = aValuesDSTWatchState.get(1);
                valueDSTWatchState09 = aValuesDSTWatchState.get(2);

                // Only 1 to 5 swap anything. Any other value leaves the data unswapped and, on a
                // first call, leaves both CityInfo fields null, so the later callbacks add
                // nothing.
                boolean isHT = (aWTCityNum == 1);
                if (isHT) {
                    // 同じ値の中でHTとWTを入れ替える
                    replaceCityDataOnDstWatchState(valueDSTWatchState07, valueDSTWatchState07, false);
                } else {
                    // WTが2以降のときは、HTとその他を入れ替える処理を行う
                    switch (aWTCityNum) {
                        case 2:
                        case 3: {
                            // DST Watch State(08)の該当都市とHTを入れ替える
                            replaceCityDataOnDstWatchState(valueDSTWatchState07, valueDSTWatchState08, aWTCityNum == 2);
                            break;
                        }
                        case 4:
                        case 5: {
                            // DST Watch State(09)の該当都市とHTを入れ替える
                            replaceCityDataOnDstWatchState(valueDSTWatchState07, valueDSTWatchState09, aWTCityNum == 4);
                            break;
                        }
                    }
                }

                // Listに保持しているDST Watch Stateのデータを、シングル(HT&WT)の設定データに変換する

                // DST Watch State(07)のデータ
                updateDstWatchStateValue(valueDSTWatchState07, 0x00, 0x01);
                aValues.addDstWatchStateValue(valueDSTWatchState07);

                // DST Watch State(08)のデータ
                updateDstWatchStateValue(valueDSTWatchState08, 0x02, 0x03);
                aValues.addDstWatchStateValue(valueDSTWatchState08);

                // DST Watch State(09)のデータ
                updateDstWatchStateValue(valueDSTWatchState09, 0x04, 0x05);
                aValues.addDstWatchStateValue(valueDSTWatchState09);

                // Radio informationのデータは加工無しで保持しておく
                mRadioInformationValueList.clear();
                // The data is kept raw here because the watch numbers are rewritten per slot in
                // onReadDstSettings.
                mRadioInformationValueList.addAll(aValuesRadioInformationList);

                Log.d(Log.Tag.BLUETOOTH, "onReadDstWatchStateAndRadioInformation() after dump");
                aValues.dump();
            }

            /** DSTSettingWatchState値の中のHTのCityNo部分を、入れ替え相手の値のCityNo部分と入れ替える
             * @param aValue 入れ替えるデータ
             * @param aValueEtc 入れ替え相手のデータ
             * @param aHTChange trueは相手のHTの成分と、falseは相手のWTの成分と入れ替える
             * */
            private void replaceCityDataOnDstWatchState(byte[] aValue, byte[] aValueEtc, boolean aHTChange) {
                // データを交換
                // HTまたはWTのCity番号を取得
                int cityNoOther = getDstWatchStateCityNo(aValueEtc, aHTChange ? 4 : 6);
                int cityNoSetting = getDstWatchStateCityNo(aValue, DWS_INDEX_CITY_NO_1);

                //登録ゾーンデータ動かす
                byte tmp = aValue[2];
                aValue[2] = aValueEtc[aHTChange ? 2 : 3];
                // The DST state byte moves with its city, into the same index it was read from in
                // the partner entry, so each city keeps its own state after the swap.
                aValueEtc[!aHTChange ? 3 : 2] = tmp;

                setDstWatchStateCityNo(aValue, DWS_INDEX_CITY_NO_1, cityNoOther);
                setDstWatchStateCityNo(aValueEtc, aHTChange ? 4 : 6, cityNoSetting);
                // The CityInfo lookups use the numbers as read, before updateDstWatchStateValue
                // converts them.
                mAfterHTCityInfo = getCityInfo(cityNoOther);
                mAfterWTCityInfo = getCityInfo(cityNoSetting);
            }

            /** BLE書き込み用の値を更新(書き込みに必須のwatch no, city noを修正)
             * @param aValueDSTWatchState DST Watch State(BLE更新用のデータ)
             * @param aHTNo HT時計番号
             * @param aWTNo WT時計番号
             */
            private void updateDstWatchStateValue(byte[] aValueDSTWatchState, int aHTNo, int aWTNo) {
                int cityNoHT = getDstWatchStateCityNo(aValueDSTWatchState, DWS_INDEX_CITY_NO_1);
                int cityNoWT = getDstWatchStateCityNo(aValueDSTWatchState, DWS_INDEX_CITY_NO_2);
                // Both city numbers are read after the swap and passed through
                // CityInfo.getAndroidCityNoFromIOS before being written back.
                int cityNoHTBle = CityInfo.getAndroidCityNoFromIOS(cityNoHT);
                int cityNoWTBle = CityInfo.getAndroidCityNoFromIOS(cityNoWT);
                // Each entry gets the watch numbers for its pair: 07 gets 0/1, 08 gets 2/3, 09
                // gets 4/5.
                setDstWatchStateWatchNo(aValueDSTWatchState, DstWatchStateValues.WATCH_NO_HT, aHTNo);
                setDstWatchStateWatchNo(aValueDSTWatchState, DstWatchStateValues.WATCH_NO_WT, aWTNo);
                setDstWatchStateCityNo(aValueDSTWatchState, DWS_INDEX_CITY_NO_1, cityNoHTBle);
                setDstWatchStateCityNo(aValueDSTWatchState, DWS_INDEX_CITY_NO_2, cityNoWTBle);
                setDstWatchStateCityNo(aValueDSTWatchState, DWS_INDEX_CITY_NO_3, CITY_NO_NONE);
                setDstWatchStateCityNo(aValueDSTWatchState, DWS_INDEX_CITY_NO_4, CITY_NO_NONE);
                setDstWatchStateCityNo(aValueDSTWatchState, DWS_INDEX_CITY_NO_5, CITY_NO_NONE);
                // This runs after the swap and conversion, on the values that will be written.
                updateDstStateIfAutoOn5429(aValueDSTWatchState, settings.mUseAutoRep);
            }


            @Override
            public void onReadDstSettings(DstWatchStateValuesOnWT5City aValues, List<byte[]> aValuesDSTSettingList, Runnable aOnComplete) {
                Log.d(Log.Tag.BLUETOOTH, "onReadDstSettings() before dump");
                aValues.dump();
                aValues.clearDstSettingValue();

                // Index 0 is the old HT and indexes 1 to 5 are the cities, so six entries are
                // required. Otherwise the list stays cleared, but aOnComplete still runs.
                if (mAfterHTCityInfo == null || mAfterWTCityInfo == null || aValuesDSTSettingList.size() < 6) {
                    // 何もしない
                } else {
                    // HTには選択した都市の設定を使う
                    int entrySelectItemNo = aWTCityNum;
                    // The new HT takes the setting read for the chosen city, and that city's slot
                    // gets the old HT setting. For example, with aWTCityNum 3 the order is entry 3
                    // as HT, then 1, 2, old HT as city 3, 4, 5.
                    aValues.addDstSettingValue(createDstSettingValue(DstWatchStateValues.WATCH_NO_HT, mAfterHTCityInfo, aValuesDSTSettingList.get(entrySelectItemNo)));

                    // WTとそれ以外の都市
                    for (int i = 1; i <= 5; i++) {
                        if (aWTCityNum == i) {
                            aValues.addDstSettingValue(createDstSettingValue(aWTCityNum, mAfterWTCityInfo, aValuesDSTSettingList.get(0)));
                        } else {
                            aValues.addDstSettingValue(aValuesDSTSettingList.get(i));
                        }
                    }

                    // WT5都市表示での Location and Radio Information
                    if (settings.mSetLocationAndRadioInformation) {
                        // The location list is cleared only inside this check. With fewer than six
                        // entries, any earlier location values in aValues are kept.
                        if (6 <= mRadioInformationValueList.size()) {
                            aValues.clearLocationAndRadioInformationValue();

                            // HTには選択した都市のデータを使う
                            byte[] valueLocation = mRadioInformationValueList.get(aWTCityNum);
                            // addAll copied references, so these watch number writes change the
                            // caller's arrays too.
                            setLocationAndRadioInformationWatchNo(valueLocation, DstWatchStateValues.WATCH_NO_HT);
                            aValues.addLocationAndRadioInformationValue(valueLocation);

                            // WTとそれ以外の都市
                            for (int i = 1; i <= 5; i++) {
                                if (aWTCityNum == i) {
                                    byte[] valueLocationWt = mRadioInformationValueList.get(0);
                                    setLocationAndRadioInformationWatchNo(valueLocationWt, aWTCityNum);
                                    aValues.addLocationAndRadioInformationValue(valueLocationWt);
                                } else {
                                    byte[] valueLocationItem = mRadioInformationValueList.get(i);
                                    // Every slot's watch number is rewritten to its position,
                                    // including slots that did not move.
                                    setLocationAndRadioInformationWatchNo(valueLocationItem, i);
                                    aValues.addLocationAndRadioInformationValue(valueLocationItem);
                                }
                            }
                        }
                    }
                }
                Log.d(Log.Tag.BLUETOOTH, "onReadDstSettings() after dump");
                aValues.dump();
                aOnComplete.run();
            }

            @Override
            public void onReadCityName(DstWatchStateValuesOnWT5City aValues, List<byte[]> aValuesCityNameList) {
                Log.d(Log.Tag.BLUETOOTH, "onReadCityName() before dump");
                aValues.dump();
                aValues.clearCityNameValue();

                // The same guard as onReadDstSettings applies. Without six names, the city name
                // list stays empty.
                if (mAfterHTCityInfo == null || mAfterWTCityInfo == null || aValuesCityNameList.size() < 6) {
                    // 何もしない
                } else {
                    // 入れ替え後のHTとして設定するCityInfoを作り直して都市名設定に使う
                    RemoteValueCache remoteValueCache = aConnectWatchClient.getRemoteValueCache();
                    CityInfo updateCityInfoHT = updateCityInfoOnExtraData(remoteValueCache, mAfterHTCityInfo, DstWatchStateValues.WATCH_NO_HT);
                    int entrySelectItemNo = aWTCityNum;
                    aValues.addCityNameValue(createCityNameValue(DstWatchStateValues.WATCH_NO_HT, updateCityInfoHT
                            , aValuesCityNameList.get(entrySelectItemNo), aValues.isDstStateHTDstOn(), deviceType));

                    for (int i = 1; i <= 5; i++) {
                        CityInfo aTmpCityInfo = null;
                        byte[] aTmpCityName= null;
                        if (aWTCityNum == i) {
                            aTmpCityInfo = mAfterWTCityInfo;
                            aTmpCityName = aValuesCityNameList.get(0);
                        } else {
                            // Cities that were not swapped take their CityInfo from the city
                            // number aValues holds for slot i.
                            aTmpCityInfo = getCityInfo(aValues.getCityNo(i));
                            aTmpCityName = aValuesCityNameList.get(i);
                        }
                        aValues.addCityNameValue(createCityNameValue(i, updateCityInfoOnExtraData(remoteValueCache, aTmpCityInfo, i)
                                , aTmpCityName, aValues.isDstStateDstOn(i), deviceType));
                    }
                }
                Log.d(Log.Tag.BLUETOOTH, "onReadCityName() after dump");
                aValues.dump();
            }
        });
    }

    /**
     * Creates DST watch state values that swap the HT city with one of the WT cities.
     * @param aAccessRemoteValue Client to use for getting setting type.
     * @param aDstWatchStateValue Value of WFS: DST Watch state value.
     * @param aWTCityNum number of the WT city to swap with the HT city, 1 or 2.
     * @return DST watch state values, or null if the value is invalid.
     */
    public static DstWatchStateValues getDstWatchStateValuesReplaceHTWTOnWT2City(
            final GattClientService aService,
            final ConnectWatchClient aAccessRemoteValue,
            final byte[] aDstWatchStateValue,
            final int aWTCityNum
    ) {
        final CasioLibUtil.DeviceType deviceType = aAccessRemoteValue.getDeviceType();
        Log.d(Log.Tag.BLUETOOTH, "DstWatchStateValuesCreator.getDstWatchStateValuesReplaceHTWTOnWT2City"
                + " deviceType=" + deviceType
                + ", aDstWatchStateValue=" + CasioLibUtil.toHexString(aDstWatchStateValue)
                + ", aWTCityNum=" + aWTCityNum
        );
        // City numbers are two-byte fields every two bytes from offset 4 to offset 12. The last
        // field ends at byte 13, so at least 14 bytes are needed.
        if (deviceType != null && aDstWatchStateValue != null && aDstWatchStateValue.length >= 14) {
            // The listeners read mUseAutoRep and mSetLocationAndRadioInformation from these
            // per-device settings.
            final DstWatchStateSettings  settings = new DstWatchStateSettings(deviceType);
            // The listener state is filled by onReadDstWatchStateAndRadioInformation. The other
            // two callbacks do nothing but clear and dump until both city infos have been set
            // there.
            return new DstWatchStateValuesOnWT2City(aDstWatchStateValue, settings, new OnReadDstSettingsListenerBase<DstWatchStateValuesOnWT2City>(
            ) {
                private CityInfo                mAfterHTCityInfo              = null;
                private CityInfo                mAfterWTCityInfo              = null;
                private final List<byte []>     mRadioInformationValueList    = new ArrayList<>();

                /**
                 * Swaps the HT and WT city data in the read DST watch state values and adds them
                 * to the specified DstWatchStateValues. The radio information values are kept for later use.
                 * @param aDstWatchStateValues Loaded data will be set here.
                 * @param aDstWatchStateValueList Data list of WFS (DST watch state value).
                 * @param aRadioInformationValueList Data list of WFS: Location and Radio information.
                 */
                @Override
                public void onReadDstWatchStateAndRadioInformation(
                        final DstWatchStateValuesOnWT2City aDstWatchStateValues,
                        final List<byte[]> aDstWatchStateValueList,
                        final List<byte[]> aRadioInformationValueList
                ) {
                    Log.d(Log.Tag.BLUETOOTH, "OnReadDstSettingsListenerBase<DstWatchStateValuesOnWT2City>.onReadDstWatchStateAndRadioInformation()");
                    aDstWatchStateValues.dump();
                    // Cleared first so that a repeated read replaces the values instead of
                    // appending to them.
                    aDstWatchStateValues.clearDstWatchStateValue();

                    // Expects at least two entries: index 0 holds the HT and WT1 cities, index 1
                    // holds the WT2 city. The arrays are edited in place before they are added.
                    final byte[]  htDstWatchStateValue = aDstWatchStateValueList.get(0);
                    final byte[]  wtDstWatchStateValue = aDstWatchStateValueList.get(1);
                    // Any aWTCityNum other than 1 or 2 skips the swap. mAfterHTCityInfo and
                    // mAfterWTCityInfo then stay null, so onReadDstSettings and onReadCityName add
                    // no values.
                    if (aWTCityNum == 1) {
                        // With WT city 1 both cities live in the same value, so this swaps offset
                        // 4 with offset 6 and DST flag byte 2 with byte 3 inside the HT value.
                        // With WT city 2 the city sits at offset 4 of the second value, and the
                        // swap crosses the two arrays.
                        replaceCityDataOnDstWatchState(htDstWatchStateValue, htDstWatchStateValue, false);
                    } else if (aWTCityNum == 2) {
                        replaceCityDataOnDstWatchState(htDstWatchStateValue, wtDstWatchStateValue, true);
                    }

                    // This must run after the swap. The swap moves city numbers as they were read,
                    // and this call then converts offsets 4 and 6 with getAndroidCityNoFromIOS.
                    // Converting first would give swapped numbers in the wrong form.
                    updateDstWatchStateValue(htDstWatchStateValue, WATCH_NO_HT, WATCH_NO_WT);
                    aDstWatchStateValues.addDstWatchStateValue(htDstWatchStateValue);

                    // The second value describes a single watch, numbered 2. Only its offset 4
                    // city is kept, and every other city slot is cleared.
                    updateDstWatchStateValue(wtDstWatchStateValue, WATCH_NO_WT + 1);
                    aDstWatchStateValues.addDstWatchStateValue(wtDstWatchStateValue);

                    // Keeps references to the same arrays. onReadDstSettings later changes their
                    // watch numbers in place.
                    mRadioInformationValueList.clear();
                    mRadioInformationValueList.addAll(aRadioInformationValueList);

                    aDstWatchStateValues.dump();
                }

                private void replaceCityDataOnDstWatchState(
                        final byte[]  aDstWatchStateValueOfHTForUpdate,
                        final byte[]  aDstWatchStateValueOfWTForRead,
                        final boolean  aIsWT2Model
                ) {
                    // The offset of the WT city depends on where it lives: offset 4 of its own
                    // value for WT city 2, or offset 6 of the HT value for WT city 1. The HT city
                    // is always at offset 4.
                    final int  watchCityNoOfWTForRead = getDstWatchStateCityNo(aDstWatchStateValueOfWTForRead, (aIsWT2Model ? 4 : 6));
                    final int  watchCityNoOfHTForRead = getDstWatchStateCityNo(aDstWatchStateValueOfHTForUpdate, DWS_INDEX_CITY_NO_1);

                    if (aIsWT2Model) {
                        // On the WT2 city model each value carries its own DST flag at byte 2.
                        byte dstFlagOnHT = aDstWatchStateValueOfHTForUpdate[2];
                        aDstWatchStateValueOfHTForUpdate[2] = aDstWatchStateValueOfWTForRead[2];
                        aDstWatchStateValueOfWTForRead[2] = dstFlagOnHT;
                    } else {
                        // Here one value carries both flags, HT at byte 2 and WT at byte 3.
                        byte dstFlagOnHT = aDstWatchStateValueOfHTForUpdate[2];
                        aDstWatchStateValueOfHTForUpdate[2] = aDstWatchStateValueOfWTForRead[3];
                        aDstWatchStateValueOfWTForRead[3] = dstFlagOnHT;
                    }

                    setDstWatchStateCityNo(aDstWatchStateValueOfHTForUpdate, DWS_INDEX_CITY_NO_1, watchCityNoOfWTForRead);
                    setDstWatchStateCityNo(aDstWatchStateValueOfWTForRead, (aIsWT2Model ? 4 : 6), watchCityNoOfHTForRead);

                    // The city infos are looked up from the numbers as read, before conversion.
                    // Non-null values here are what let the later callbacks add anything.
                    mAfterHTCityInfo = getCityInfo(watchCityNoOfWTForRead);
                    mAfterWTCityInfo = getCityInfo(watchCityNoOfHTForRead);
                }

                private void updateDstWatchStateValue(
                        final byte[] aDstWatchStateValue,
                        final int aHTWatchNo,
                        final int aWTWatchNo
                ) {
                    // This value carries the HT city at offset 4 and the WT city at offset 6. Both
                    // are converted, and watch numbers are written to bytes 0 and 1.
                    final int htCityNoIOS = getDstWatchStateCityNo(aDstWatchStateValue, DWS_INDEX_CITY_NO_1);
                    final int wtCityNoIOS = getDstWatchStateCityNo(aDstWatchStateValue, DWS_INDEX_CITY_NO_2);
                    final int htCityNoAndroid = CityInfo.getAndroidCityNoFromIOS(htCityNoIOS);
                    final int wtCityNoAndroid = CityInfo.getAndroidCityNoFromIOS(wtCityNoIOS);
                    setDstWatchStateWatchNo(aDstWatchStateValue, DWS_INDEX_WATCH_NO_HT, aHTWatchNo);
                    setDstWatchStateWatchNo(aDstWatchStateValue, DWS_INDEX_WATCH_NO_WT, aWTWatchNo);
                    setDstWatchStateCityNo(aDstWatchStateValue, DWS_INDEX_CITY_NO_1, htCityNoAndroid);
                    setDstWatchStateCityNo(aDstWatchStateValue, DWS_INDEX_CITY_NO_2, wtCityNoAndroid);
                    // Unused city slots are filled with 0xFFFF.
                    setDstWatchStateCityNo(aDstWatchStateValue, DWS_INDEX_CITY_NO_3, CITY_NO_NONE);
                    setDstWatchStateCityNo(aDstWatchStateValue, DWS_INDEX_CITY_NO_4, CITY_NO_NONE);
                    setDstWatchStateCityNo(aDstWatchStateValue, DWS_INDEX_CITY_NO_5, CITY_NO_NONE);
                    // Runs last, on the value whose cities have already been rewritten.
                    updateDstStateIfAutoOn5429(aDstWatchStateValue, settings.mUseAutoRep);
                }

                private void updateDstWatchStateValue(
                        final byte[] aDstWatchStateValue,
                        final int aWatchNo
                ) {
                    // Single-watch form: only the offset 4 city is converted, and offsets 6 to 12
                    // are cleared.
                    final int htCityNoIOS = getDstWatchStateCityNo(aDstWatchStateValue, DWS_INDEX_CITY_NO_1);
                    final int htCityNoAndroid = CityInfo.getAndroidCityNoFromIOS(htCityNoIOS);
                    setDstWatchStateWatchNo(aDstWatchStateValue, DWS_INDEX_WATCH_NO_HT, aWatchNo);
                    setDstWatchStateCityNo(aDstWatchStateValue, DWS_INDEX_CITY_NO_1, htCityNoAndroid);
                    setDstWatchStateCityNo(aDstWatchStateValue, DWS_INDEX_CITY_NO_2, CITY_NO_NONE);
                    setDstWatchStateCityNo(aDstWatchStateValue, DWS_INDEX_CITY_NO_3, CITY_NO_NONE);
                    setDstWatchStateCityNo(aDstWatchStateValue, DWS_INDEX_CITY_NO_4, CITY_NO_NONE);
                    setDstWatchStateCityNo(aDstWatchStateValue, DWS_INDEX_CITY_NO_5, CITY_NO_NONE);
                    updateDstStateIfAutoOn5429(aDstWatchStateValue, settings.mUseAutoRep);
                }

                /**
                 * Adds the DST setting values with the HT city and the selected WT city swapped,
                 * and, when supported, the location and radio information values swapped the same way.
                 * @param aDstWatchStateValues Loaded data will be set here.
                 * @param aDstSettingsValueList Data list of WFS (DST settings value).
                 * @param aCallback will be called once complete.
                 */
                @Override
                public void onReadDstSettings(
                        final DstWatchStateValuesOnWT2City aDstWatchStateValues,
                        final List<byte[]> aDstSettingsValueList,
                        final Runnable    aCallback
                ) {
                    Log.d(Log.Tag.BLUETOOTH, "OnReadDstSettingsListenerBase<DstWatchStateValuesOnWT2City>.onReadDstSettings()"
                            + " aDstSettingsValueList.size=" + aDstSettingsValueList.size()
                    );
                    aDstWatchStateValues.dump();
                    aDstWatchStateValues.clearDstSettingValue();

                    if (mAfterHTCityInfo != null && mAfterWTCityInfo != null) {
                        // Needs entries 0 to 2, one per watch. With fewer, no DST setting values
                        // are added.
                        if (3 <= aDstSettingsValueList.size()) {
                            // The new watch 0 setting is built from the selected WT entry, paired
                            // with the city that moved to HT.
                            aDstWatchStateValues.addDstSettingValue(createDstSettingValue(0, mAfterHTCityInfo, aDstSettingsValueList.get(aWTCityNum)));

                            // The selected WT slot gets the old HT entry and its new city. The
                            // other WT slot is passed through unchanged. For example, aWTCityNum =
                            // 2 adds entry 2 as watch 0, entry 1 unchanged, then entry 0 as watch
                            // 2.
                            for (int i = 1; i <= 2; ++i) {
                                if (aWTCityNum == i) {
                                    aDstWatchStateValues.addDstSettingValue(createDstSettingValue(aWTCityNum, mAfterWTCityInfo, aDstSettingsValueList.get(0)));
                                } else {
                                    aDstWatchStateValues.addDstSettingValue(aDstSettingsValueList.get(i));
                                }
                            }

                            // Radio values are rebuilt only when the device setting allows it and
                            // all three entries are present.
                            if (settings.mSetLocationAndRadioInformation && 3 <= mRadioInformationValueList.size()) {
                                aDstWatchStateValues.clearLocationAndRadioInformationValue();
                                final byte[]  radioInformationValueOfWT = mRadioInformationValueList.get(aWTCityNum);
                                // Relabels the selected WT entry as watch 0. The array is shared
                                // with mRadioInformationValueList.
                                setLocationAndRadioInformationWatchNo(radioInformationValueOfWT, WATCH_NO_HT);
                                aDstWatchStateValues.addLocationAndRadioInformationValue(radioInformationValueOfWT);
                                for (int i = 1; i <= 2; ++i) {
                                    // WATCH_NO_HT is used here as list index 0, the old HT entry.
                                    final byte[] radioInformationValue =
                                            (aWTCityNum == i ?
                                                    mRadioInformationValueList.get(WATCH_NO_HT) :
                                                    mRadioInformationValueList.get(i)
                                            );
                                    setLocationAndRadioInformationWatchNo(radioInformationValue, i);
                                    aDstWatchStateValues.addLocationAndRadioInformationValue(radioInformationValue);
                                }
                            }
                        }
                    }
                    aDstWatchStateValues.dump();
                    // Always runs, even when nothing was added.
                    aCallback.run();
                }

                /**
                 * Adds the city name and three-letter code values of every watch to the specified Values,
                 * after updating the city information with the extra data.
                 * @param aDstWatchStateValues Loaded data will be set here.
                 * @param aCityNameValueList Data list of WFS (City name).
                 */
                @Override
                public void onReadCityName(
                        final DstWatchStateValuesOnWT2City aDstWatchStateValues,
                        final List<byte[]> aCityNameValueList
                ) {
                    Log.d(Log.Tag.BLUETOOTH, "OnReadDstSettingsListenerBase<DstWatchStateValuesOnWT2City>.onReadCityName()"
                            + " aCityNameValueList.size=" + aCityNameValueList.size()
                    );
                    aDstWatchStateValues.dump();
                    aDstWatchStateValues.clearCityNameValue();
                    // Six entries are expected: a name and a three-letter code for each of the
                    // three watches.
                    if (mAfterHTCityInfo != null && mAfterWTCityInfo != null && 6 <= aCityNameValueList.size()) {
                        final RemoteValueCache cache = aAccessRemoteValue.getRemoteValueCache();
                        final CityInfo htCityInfo = updateCityInfoOnExtraData(cache, mAfterHTCityInfo, WATCH_NO_HT);
                        final CityInfo wtCityInfo1;
                        final CityInfo wtCityInfo2;
                        if (aWTCityNum == 1) {
                            wtCityInfo1 = updateCityInfoOnExtraData(cache, mAfterWTCityInfo, WATCH_NO_WT, mAfterWTCityInfo.getCityNo());
                            // The unselected WT city is read back from the state values added
                            // earlier, after conversion.
                            final CityInfo cityInfo2 = getCityInfo(aDstWatchStateValues.getCityNo(WATCH_NO_WT + 1));
                            wtCityInfo2 = updateCityInfoOnExtraData(cache, cityInfo2, WATCH_NO_WT + 1, cityInfo2.getCityNo());
                        } else {
                            final CityInfo cityInfo1 = getCityInfo(aDstWatchStateValues.getCityNo(WATCH_NO_WT));
                            wtCityInfo1 = updateCityInfoOnExtraData(cache, cityInfo1, WATCH_NO_WT, cityInfo1.getCityNo());
                            wtCityInfo2 = updateCityInfoOnExtraData(cache, mAfterWTCityInfo, WATCH_NO_WT + 1, mAfterWTCityInfo.getCityNo());
                        }

                        // Ids are 0 to 2 for names and 6 to 8 for three-letter codes. The DST
                        // state is taken from the rewritten state values.
                        aDstWatchStateValues.addCityNameValue(createCityNameValue(WATCH_NO_HT, htCityInfo, null, aDstWatchStateValues.isDstStateHTDstOn(), deviceType));
                        aDstWatchStateValues.addCityNameValue(createThreeLetterCodeCityNameValue(WATCH_NO_HT + 6, htCityInfo));
                        aDstWatchStateValues.addCityNameValue(createCityNameValue(WATCH_NO_WT, wtCityInfo1, null, aDstWatchStateValues.isDstStateDstOn(WATCH_NO_WT), deviceType));
                        aDstWatchStateValues.addCityNameValue(createThreeLetterCodeCityNameValue(WATCH_NO_WT + 6, wtCityInfo1));
                        aDstWatchStateValues.addCityNameValue(createCityNameValue(WATCH_NO_WT + 1, wtCityInfo2, null, aDstWatchStateValues.isDstStateDstOn(WATCH_NO_WT + 1), deviceType));
                        aDstWatchStateValues.addCityNameValue(createThreeLetterCodeCityNameValue(WATCH_NO_WT + 7, wtCityInfo2));
                        aDstWatchStateValues.dump();
                    }
                    aDstWatchStateValues.dump();
                }
            });
        } else {
            Log.w(Log.Tag.BLUETOOTH, "  invalid value.");
            return null;
        }
    }

    /**
     * Creates DST watch state values for the QW3599 model that swap the HT and WT city data.
     * @param aAccessRemoteValue Client to use for getting setting type.
     * @param aDstWatchStateValue Value of WFS: DST Watch state value.
     * @return DST watch state values, or null if the value is invalid.
     */
    public static DstWatchStateValues getDstWatchStateValuesReplaceHTWTOnQW3599(
            final GattClientService aService,
            final ConnectWatchClient aAccessRemoteValue,
            final byte[] aDstWatchStateValue
    ) {
        final CasioLibUtil.DeviceType deviceType = aAccessRemoteValue.getDeviceType();
        Log.d(Log.Tag.BLUETOOTH, "DstWatchStateValuesCreator.getDstWatchStateValuesReplaceHTWTOnQW3599"
                + " deviceType=" + deviceType
                + ", aDstWatchStateValue=" + CasioLibUtil.toHexString(aDstWatchStateValue)
        );
        if (deviceType != null && aDstWatchStateValue != null && aDstWatchStateValue.length >= 14) {
            final DstWatchStateSettings  settings = new DstWatchStateSettings(deviceType);
            return new DstWatchStateValuesOnQW3599(aDstWatchStateValue, settings, new OnReadDstSettingsListenerBase<DstWatchStateValuesOnQW3599>(
            ) {
                private CityInfo                mAfterHTCityInfo              = null;
                private CityInfo                mAfterWTCityInfo              = null;
                private final List<byte []>     mRadioInformationValueList    = new ArrayList<>();

                /**
                 * Swaps the HT and WT city data in the read DST watch state value and adds it
                 * to the specified DstWatchStateValues. The radio information values are kept for later use.
                 * @param aDstWatchStateValues Loaded data will be set here.
                 * @param aDstWatchStateValueList Data list of WFS (DST watch state value).
                 * @param aRadioInformationValueList Data list of WFS: Location and Radio information.
                 */
                @Override
                public void onReadDstWatchStateAndRadioInformation(
                        final DstWatchStateValuesOnQW3599 aDstWatchStateValues,
                        final List<byte[]> aDstWatchStateValueList,
                        final List<byte[]> aRadioInformationValueList
                ) {
                    Log.d(Log.Tag.BLUETOOTH, "OnReadDstSettingsListenerBase<DstWatchStateValuesOnQW3599>.onReadDstWatchStateAndRadioInformation()");
                    aDstWatchStateValues.dump();
                    aDstWatchStateValues.clearDstWatchStateValue();

                    // Only index 0 is read. This model's state fits in one value.
                    final byte[]  dstWatchStateValue = aDstWatchStateValueList.get(0);
                    replaceCityDataOnDstWatchState(dstWatchStateValue, dstWatchStateValue);
                    updateDstWatchStateValue(dstWatchStateValue);
                    aDstWatchStateValues.addDstWatchStateValue(dstWatchStateValue);

                    // Keeps references to the read arrays. onReadDstSettings relabels them in
                    // place.
                    mRadioInformationValueList.clear();
                    mRadioInformationValueList.addAll(aRadioInformationValueList);

                    aDstWatchStateValues.dump();
                }

                private void replaceCityDataOnDstWatchState(
                        final byte[]  aDstWatchStateValueOfHTForUpdate,
                        final byte[]  aDstWatchStateValueOfWTForRead
                ) {
                    final int  watchCityNoOfWTForRead = getDstWatchStateCityNo(aDstWatchStateValueOfWTForRead, DWS_INDEX_CITY_NO_2);
                    final int  watchCityNoOfHTForRead = getDstWatchStateCityNo(aDstWatchStateValueOfHTForUpdate, DWS_INDEX_CITY_NO_1);

                    // Both cities and DST flags sit in one value, swapped as the multiple-mode swap does.
                    replaceCityDataOnDstWatchStateOnWT2City(aDstWatchStateValueOfHTForUpdate, aDstWatchStateValueOfWTForRead, false);

                    mAfterHTCityInfo = getCityInfo(watchCityNoOfWTForRead);
                    mAfterWTCityInfo = getCityInfo(watchCityNoOfHTForRead);
                }

                private void updateDstWatchStateValue(
                        final byte[] aDstWatchStateValue
                ) {
                    final int htCityNoIOS = getDstWatchStateCityNo(aDstWatchStateValue, DWS_INDEX_CITY_NO_1);
                    final int wtCityNoIOS = getDstWatchStateCityNo(aDstWatchStateValue, DWS_INDEX_CITY_NO_2);
                    final int htCityNoAndroid = CityInfo.getAndroidCityNoFromIOS(htCityNoIOS);
                    final int wtCityNoAndroid = CityInfo.getAndroidCityNoFromIOS(wtCityNoIOS);
                    setDstWatchStateWatchNo(aDstWatchStateValue, DWS_INDEX_WATCH_NO_HT, WATCH_NO_HT);
                    setDstWatchStateWatchNo(aDstWatchStateValue, DWS_INDEX_WATCH_NO_WT, WATCH_NO_WT);
                    setDstWatchStateCityNo(aDstWatchStateValue, DWS_INDEX_CITY_NO_1, htCityNoAndroid);
                    setDstWatchStateCityNo(aDstWatchStateValue, DWS_INDEX_CITY_NO_2, wtCityNoAndroid);
                    setDstWatchStateCityNo(aDstWatchStateValue, DWS_INDEX_CITY_NO_3, CITY_NO_NONE);
                    setDstWatchStateCityNo(aDstWatchStateValue, DWS_INDEX_CITY_NO_4, CITY_NO_NONE);
                    setDstWatchStateCityNo(aDstWatchStateValue, DWS_INDEX_CITY_NO_5, CITY_NO_NONE);
                    updateDstStateIfAutoOn5429(aDstWatchStateValue, settings.mUseAutoRep);
                }

                /**
                 * Adds the DST setting values with the HT and WT cities swapped, and, when supported,
                 * the location and radio information values swapped the same way.
                 * @param aDstWatchStateValues Loaded data will be set here.
                 * @param aDstSettingsValueList Data list of WFS (DST settings value).
                 * @param aCallback will be called once complete.
                 */
                @Override
                public void onReadDstSettings(
                        final DstWatchStateValuesOnQW3599 aDstWatchStateValues,
                        final List<byte[]> aDstSettingsValueList,
                        final Runnable    aCallback
                ) {
                    Log.d(Log.Tag.BLUETOOTH, "OnReadDstSettingsListenerBase<DstWatchStateValuesOnQW3599>.onReadDstSettings()"
                            + " aDstSettingsValueList.size=" + aDstSettingsValueList.size()
                    );
                    aDstWatchStateValues.dump();
                    aDstWatchStateValues.clearDstSettingValue();

                    // Needs one entry each for HT and WT. With fewer, no DST setting values are
                    // added.
                    if (mAfterHTCityInfo != null && mAfterWTCityInfo != null && 2 <= aDstSettingsValueList.size()) {
                        // The entries cross over: watch 0 is built from the WT entry at index 1
                        // with the new HT city, and watch 1 from the HT entry at index 0.
                        aDstWatchStateValues.addDstSettingValue(createDstSettingValue(0, mAfterHTCityInfo, aDstSettingsValueList.get(WATCH_NO_WT)));
                        aDstWatchStateValues.addDstSettingValue(createDstSettingValue(1, mAfterWTCityInfo, aDstSettingsValueList.get(WATCH_NO_HT)));
                        // Radio values are rebuilt only when the device setting allows it and both
                        // entries are present.
                        if (settings.mSetLocationAndRadioInformation && 2 <= mRadioInformationValueList.size()) {
                            aDstWatchStateValues.clearLocationAndRadioInformationValue();
                            // The two radio entries trade places and watch numbers, in the same
                            // way as the DST settings.
                            final byte[]  radioInfoValueOfWT = mRadioInformationValueList.get(WATCH_NO_WT);
                            setLocationAndRadioInformationWatchNo(radioInfoValueOfWT, WATCH_NO_HT);
                            aDstWatchStateValues.addLocationAndRadioInformationValue(radioInfoValueOfWT);

                            final byte[]  radioInfoValueOfHT = mRadioInformationValueList.get(WATCH_NO_HT);
                            setLocationAndRadioInformationWatchNo(radioInfoValueOfHT, WATCH_NO_WT);
                            aDstWatchStateValues.addLocationAndRadioInformationValue(radioInfoValueOfHT);
                        }
                    }
                    aDstWatchStateValues.dump();
                    // Always runs, even when nothing was added.
                    aCallback.run();
                }

                /**
                 * Adds the city name and three-letter code values of the HT and WT to the specified Values,
                 * after updating the city information with the extra data.
                 * @param aDstWatchStateValues Loaded data will be set here.
                 * @param aCityNameValueList Data list of WFS (City name).
                 */
                @Override
                public void onReadCityName(
                        final DstWatchStateValuesOnQW3599 aDstWatchStateValues,
                        final List<byte[]> aCityNameValueList
                ) {
                    Log.d(Log.Tag.BLUETOOTH, "OnReadDstSettingsListenerBase<DstWatchStateValuesOnQW3599>.onReadCityName()"
                            + " aCityNameValueList.size=" + aCityNameValueList.size()
                    );
                    aDstWatchStateValues.dump();
                    aDstWatchStateValues.clearCityNameValue();
                    // Four entries are expected: a name and a three-letter code for each of the
                    // two watches. The code ids are 6 and 7.
                    if (mAfterHTCityInfo != null && mAfterWTCityInfo != null && 4 <= aCityNameValueList.size()) {
                        final RemoteValueCache cache = aAccessRemoteValue.getRemoteValueCache();
                        final CityInfo htCityInfo = updateCityInfoOnExtraData(cache, mAfterHTCityInfo, WATCH_NO_HT);
                        // The WT city is updated with its own city number, passed explicitly as in
                        // the WT2 city form.
                        final CityInfo wtCityInfo1 = updateCityInfoOnExtraData(cache, mAfterWTCityInfo, WATCH_NO_WT, mAfterWTCityInfo.getCityNo());

                        aDstWatchStateValues.addCityNameValue(createCityNameValue(WATCH_NO_HT, htCityInfo, null, aDstWatchStateValues.isDstStateHTDstOn(), deviceType));
                        aDstWatchStateValues.addCityNameValue(createThreeLetterCodeCityNameValue(WATCH_NO_HT + 6, htCityInfo));
                        aDstWatchStateValues.addCityNameValue(createCityNameValue(WATCH_NO_WT, wtCityInfo1, null, aDstWatchStateValues.isDstStateDstOn(WATCH_NO_WT), deviceType));
                        aDstWatchStateValues.addCityNameValue(createThreeLetterCodeCityNameValue(WATCH_NO_WT + 6, wtCityInfo1));
                        aDstWatchStateValues.dump();
                    }
                    aDstWatchStateValues.dump();
                }
            });
        } else {
            Log.w(Log.Tag.BLUETOOTH, "  invalid value.");
            return null;
        }
    }


    /**
     * Create DstWatchStateValues after swapping HT and WT of the read WFS value.
     */
    public static DstWatchStateValues getDstWatchStateValuesReplaceHTWTOnMultiple(final GattClientService aGattClientService, final ConnectWatchClient aConnectWatchClient, final DstWatchStateValuesReader aDstWatchStateValuesReader) {
        DeviceType deviceType = aConnectWatchClient.getDeviceType();
        final byte[] dstWatchStateValue = aDstWatchStateValuesReader.mDstWatchStateValue;
        Log.d(Log.Tag.BLUETOOTH, "getDstWatchStateValuesReplaceHTWTOnMultiple value:" + CasioLibUtil.toHexString(dstWatchStateValue)
                + ", deviceType:" + deviceType);

        if ((dstWatchStateValue == null) || (dstWatchStateValue.length < 8)) {
            Log.w(Log.Tag.BLUETOOTH, "  invalid value.");
            return null;
        }

        final DstWatchStateSettings settings = new DstWatchStateSettings(deviceType);

        // Both city numbers are read before anything is written, because offsets 4 and 6 are
        // overwritten with each other's value below.
        int workTimeNo0 = getDstWatchStateCityNo(dstWatchStateValue, DWS_INDEX_CITY_NO_2);
        int workTimeNo1 = getDstWatchStateCityNo(dstWatchStateValue, DWS_INDEX_CITY_NO_1);

        // The copy is needed because bytes 2 and 3 are swapped in place; without it the second
        // assignment would read the byte the first one had just overwritten.
        byte[] backup = Arrays.copyOf(dstWatchStateValue, dstWatchStateValue.length);

        // Watch numbers are rewritten to match the swapped roles: byte 0 is HT (0) and byte 1 is
        // WT (1).
        setDstWatchStateWatchNo(dstWatchStateValue, DWS_INDEX_WATCH_NO_HT, 0);
        setDstWatchStateWatchNo(dstWatchStateValue, DWS_INDEX_WATCH_NO_WT, 1);

        // DST state replaced
        dstWatchStateValue[2] = backup[3];
        dstWatchStateValue[3] = backup[2];

        // for replaced city
        setDstWatchStateCityNo(dstWatchStateValue, DWS_INDEX_CITY_NO_1, workTimeNo0);
        setDstWatchStateCityNo(dstWatchStateValue, DWS_INDEX_CITY_NO_2, workTimeNo1);

        // for empty data
        setDstWatchStateCityNo(dstWatchStateValue, DWS_INDEX_CITY_NO_3, CITY_NO_NONE);
        setDstWatchStateCityNo(dstWatchStateValue, DWS_INDEX_CITY_NO_4, CITY_NO_NONE);
        setDstWatchStateCityNo(dstWatchStateValue, DWS_INDEX_CITY_NO_5, CITY_NO_NONE);

        // These lookups use the already swapped offsets, so HT now gets the city that was WT. The
        // auto DST refresh that follows evaluates byte 2 against offset 4 and byte 3 against
        // offset 6 of the swapped data.
        final CityInfo cityInfoHT = getCityInfo(getDstWatchStateCityNo(dstWatchStateValue, DWS_INDEX_CITY_NO_1));
        final CityInfo cityInfoWT = getCityInfo(getDstWatchStateCityNo(dstWatchStateValue, DWS_INDEX_CITY_NO_2));

        // update DST state
        updateDstStateIfAutoOn5429(dstWatchStateValue, settings.mUseAutoRep);

        // setting CityInfo
        byte[] cityHTSetting = aDstWatchStateValuesReader.mDstSettingValueList.get(1);
        // The reader's list is swapped as well: entry 1 becomes HT and entry 0 becomes WT. The
        // list must hold at least two entries.
        byte[] cityWTSetting = aDstWatchStateValuesReader.mDstSettingValueList.get(0);

        // Clearing is safe only after both entries above have been taken out. The list is then
        // rebuilt in HT, WT order.
        aDstWatchStateValuesReader.mDstSettingValueList.clear();

        aDstWatchStateValuesReader.mDstSettingValueList.add(createDstSettingValue(0, cityInfoHT, cityHTSetting));
        aDstWatchStateValuesReader.mDstSettingValueList.add(createDstSettingValue(1, cityInfoWT, cityWTSetting));

        {
            DstWatchStateValuesOnMultiple ret = new DstWatchStateValuesOnMultiple(aDstWatchStateValuesReader, settings, new OnReadDstSettingsListenerBase<DstWatchStateValuesOnMultiple>() {
                @Override
                public void onWriteDstSettings(final DstWatchStateValuesOnMultiple object, List<byte[]> valueAfter, Runnable onFinish) {
                    if (settings.mSetLocationAndRadioInformation) {
                        final RemoteValueCache remoteValueCache = aConnectWatchClient.getRemoteValueCache();

                        // The cached location values are swapped the same way as the DST settings,
                        // then given the new watch numbers.
                        byte[] cityHTSetting = getLocationAndRadioInformationCache(remoteValueCache, 1);
                        byte[] cityWTSetting = getLocationAndRadioInformationCache(remoteValueCache, 0);

                        setLocationAndRadioInformationWatchNo(cityHTSetting, 0);
                        setLocationAndRadioInformationWatchNo(cityWTSetting, 1);

                        object.clearLocationAndRadioInformationValue();
                        object.addLocationAndRadioInformationValue(cityHTSetting);
                        object.addLocationAndRadioInformationValue(cityWTSetting);
                    }

                    object.dump();

                    // onFinish runs whether or not the location values were replaced.
                    onFinish.run();
                }

                @Override
                public void onReadCityName(final DstWatchStateValuesOnMultiple object, List<byte[]> dstSettingsForWFAReadEC) {
                    if (settings.mReadAndWriteCityName) {
                        final RemoteValueCache remoteValueCache = aConnectWatchClient.getRemoteValueCache();

                        int watchNoHT = 0;
                        final CityInfo cityInfoHTAfter = updateCityInfoOnExtraData(remoteValueCache, cityInfoHT, 0);

                        int watchNoWT = 1;
                        final CityInfo cityInfoWTAfter = updateCityInfoOnExtraData(remoteValueCache, cityInfoWT, 1);

                        // Entry 1 of the read names belongs to the former WT, which is now HT. The
                        // list needs at least two entries.
                        object.addCityNameValue(createCityNameValue(watchNoHT, cityInfoHTAfter, dstSettingsForWFAReadEC.get(1), object.isDstStateHTDstOn(), deviceType));
                        object.addCityNameValue(createCityNameValue(watchNoWT, cityInfoWTAfter, dstSettingsForWFAReadEC.get(0), object.isDstStateWTDstOn(), deviceType));
                    }

                    object.dump();
                }

                @Override
                public void onReadSettingForSensor(DstWatchStateValuesOnMultiple object, byte[] settingForSensor) {
                    Log.d(Log.Tag.BLUETOOTH, "Setting for Sensor before : " + CasioLibUtil.toHexString(settingForSensor));

                    if (settings.mReadAndWriteSettingForSensor) {
                        final boolean isJapanOnSystemLocale = LocationUtils.isJapanOnSystemLocale();
                        RemoteCasioWatchFeaturesService.updateSettingForSensorValueForSwapHomeTimeAndWorldTime(settingForSensor, isJapanOnSystemLocale);
                    }

                    Log.d(Log.Tag.BLUETOOTH, "Setting for Sensor after  : " + CasioLibUtil.toHexString(settingForSensor));
                }

                @Override
                public void onReadSettingForUserProfile(DstWatchStateValuesOnMultiple object, byte[] settingForUserProfile) {
                    Log.d(Log.Tag.BLUETOOTH, "Setting for User Profile before : " + CasioLibUtil.toHexString(settingForUserProfile));

                    Log.d(Log.Tag.BLUETOOTH, "Setting for User Profile after  : " + CasioLibUtil.toHexString(settingForUserProfile));

                }

                @Override
                public void onReadTideData(DstWatchStateValuesOnMultiple object, byte[] tide) {
                    Log.d(Log.Tag.BLUETOOTH, "TIDE Data before : " + CasioLibUtil.toHexString(tide));

                    Log.d(Log.Tag.BLUETOOTH, "TIDE Data after  : " + CasioLibUtil.toHexString(tide));

                }
            });
            return ret;
        }

    }

    /**
     * Create DstWatchStateValues from a single WFS value.
     */
    public static DstWatchStateValues getDstWatchStateValuesReadWT(final GattClientService aGattClientService, final ConnectWatchClient aConnectWatchClient, final byte[] dstWatchStateValue) {
        DeviceType deviceType = aConnectWatchClient.getDeviceType();
        Log.d(Log.Tag.BLUETOOTH, "getDstWatchStateValuesReadWT value:" + CasioLibUtil.toHexString(dstWatchStateValue));

        if ((dstWatchStateValue == null) || (dstWatchStateValue.length < 8)) {
            Log.d(Log.Tag.BLUETOOTH, "  invalid value.");
            return null;
        }

        final DstWatchStateSettings settings = new DstWatchStateSettings(deviceType, true);

        return new DstWatchStateValuesOnSingleValue(dstWatchStateValue, settings, new OnReadDstSettingsListenerBase<DstWatchStateValuesOnSingleValue>() {});
    }


    /**
     * Create DstWatchStateValues from the values of the reader.
     */
    public static DstWatchStateValues getDstWatchStateValuesReadWTOnMultiple(final GattClientService aGattClientService, final ConnectWatchClient aConnectWatchClient, final DstWatchStateValuesReader aDstWatchStateValuesReader) {
        DeviceType deviceType = aConnectWatchClient.getDeviceType();
        final byte[] dstWatchStateValue = aDstWatchStateValuesReader.mDstWatchStateValue;
        Log.d(Log.Tag.BLUETOOTH, "getDstWatchStateValuesReadWTOnMultiple value:" + CasioLibUtil.toHexString(dstWatchStateValue)
                + ", deviceType:" + deviceType);

        if ((dstWatchStateValue == null) || (dstWatchStateValue.length < 8)) {
            Log.w(Log.Tag.BLUETOOTH, "  invalid value.");
            return null;
        }

        final DstWatchStateSettings settings = new DstWatchStateSettings(deviceType, true);

        {
            return new DstWatchStateValuesOnMultiple(aDstWatchStateValuesReader, settings, new OnReadDstSettingsListenerBase<DstWatchStateValuesOnMultiple>() {});
        }
    }

    /**
     * For byte 2, watch numbers up to 40 use the city at offset 4, and others use offset 6. For
     * byte 3, up to 40 uses offset 8, 42 uses offset 10, and anything else uses offset 12.
     */
    private static void updateDstStateIfAutoOn5427(byte[] dstWatchStateValue, boolean isReadWt) {
        if (isDstWatchStateDstStateAuto(dstWatchStateValue, DWS_INDEX_DST_STATE_HT, isReadWt)) {
            int myWatchNo = getDstWatchStateWatchNo(dstWatchStateValue, DWS_INDEX_WATCH_NO_HT);
            int cityNoForValidData = myWatchNo <= 40 ? getDstWatchStateCityNo(dstWatchStateValue, DWS_INDEX_CITY_NO_1) : getDstWatchStateCityNo(dstWatchStateValue, DWS_INDEX_CITY_NO_2);

            // City 0xFFFC forces DST off and clears the auto bit. A city with no enabled rule
            // leaves the byte untouched.
            if ((cityNoForValidData == 0xFFFC)) {
                setDstWatchStateDstState(dstWatchStateValue, DWS_INDEX_DST_STATE_HT, cityNoForValidData, isReadWt, false, true);
            } else if (isEnableDstRule(cityNoForValidData)) {
                CityInfo cityInfoWT = getCityInfo(cityNoForValidData);
                DstRules rule = getDstRules();

                boolean isDstStableWT = rule.isSummerTime(cityInfoWT, null);

                setDstWatchStateDstState(dstWatchStateValue, DWS_INDEX_DST_STATE_HT, cityNoForValidData, isReadWt, isDstStableWT, true);
            }
        }
        if (isDstWatchStateDstStateAuto(dstWatchStateValue, DWS_INDEX_DST_STATE_WT, isReadWt)) {
            int workTime1WatchNo = getDstWatchStateWatchNo(dstWatchStateValue, DWS_INDEX_WATCH_NO_WT);
            int cityNoForValidData = workTime1WatchNo <= 40 ? getDstWatchStateCityNo(dstWatchStateValue, DWS_INDEX_CITY_NO_3) : ((workTime1WatchNo == 42) ? getDstWatchStateCityNo(dstWatchStateValue, DWS_INDEX_CITY_NO_4) : getDstWatchStateCityNo(dstWatchStateValue, DWS_INDEX_CITY_NO_5));

            if ((cityNoForValidData == 0xFFFC)) {
                setDstWatchStateDstState(dstWatchStateValue, DWS_INDEX_DST_STATE_WT, cityNoForValidData, isReadWt, false, true);
            } else if (isEnableDstRule(cityNoForValidData)) {
                CityInfo cityInfoWT = getCityInfo(cityNoForValidData);
                DstRules rule = getDstRules();

                boolean isDstOn = rule.isSummerTime(cityInfoWT, null);

                setDstWatchStateDstState(dstWatchStateValue, DWS_INDEX_DST_STATE_WT, cityNoForValidData, isReadWt, isDstOn, true);
            }
        }
    }

    /**
     * Here each state byte always pairs with a fixed city offset: byte 2 with offset 4 and byte 3
     * with offset 6.
     */
    private static void updateDstStateIfAutoOn5429(byte[] dstWatchStateValue, boolean isReadWt) {
        updateDstStateIfAutoOn5429(dstWatchStateValue, 2, isReadWt, 4);
        updateDstStateIfAutoOn5429(dstWatchStateValue, 3, isReadWt, 6);
    }

    private static void updateDstStateIfAutoOn5429(byte[] dstWatchStateValue, int index, boolean isReadWt, int offsetForCityNo) {
        if (isDstWatchStateDstStateAuto(dstWatchStateValue, index, isReadWt)) {
            int cityNoForValidData = getDstWatchStateCityNo(dstWatchStateValue, offsetForCityNo);

            if ((cityNoForValidData == 0xFFFC)) {
                setDstWatchStateDstState(dstWatchStateValue, index, cityNoForValidData, isReadWt, false, true);
            } else if (isEnableDstRule(cityNoForValidData)) {
                CityInfo cityInfoWT = getCityInfo(cityNoForValidData);
                DstRules rule = getDstRules();

                boolean isDstStableWT = rule.isSummerTime(cityInfoWT, null);

                setDstWatchStateDstState(dstWatchStateValue, index, cityNoForValidData, isReadWt, isDstStableWT, true);
            }
        }
    }

    private static void setDstWatchStateWatchNo(byte[] aByte, int index, int value) {
        aByte[index] = (byte) (value & 0xFF);
    }

    private static int getDstWatchStateWatchNo(byte[] aByte, int index) {
        return aByte[index] & 0xFF;
    }

    /**
     * Set DST watch state DST state.
     *
     * @param isDstOn : DST on state. Forced off if the city number is 0xFFFC and isAutoRep is true.
     */
    private static void setDstWatchStateDstState(byte[] aByte, int index, int cityNoForValidData, boolean isReadWt, boolean isDstOn, boolean isAutoRep) {
        // Bit 0 is DST on, bit 1 is auto, and bit 2 is auto when isReadWt is set. For city 0xFFFC
        // with isAutoRep, DST and bit 1 are always cleared. For example, 0x07 with isReadWt
        // becomes 0x04.
        if ((cityNoForValidData == 0xFFFC) && isAutoRep) {
            isDstOn = false;
        }

        setDstWatchStateDstStateDstOn(aByte, index, isDstOn);
        setDstWatchStateDstStateAuto(aByte, index, cityNoForValidData, isReadWt, isAutoRep);
    }

    private static void setDstWatchStateDstStateDstOn(byte[] aByte, int index, boolean isDstOn) {
        if (isDstOn) {
            aByte[index] |= 1;
        } else {
            aByte[index] &= ~1;
        }
    }

    private static void setDstWatchStateDstStateAuto(byte[] aByte, int index, int cityNoForValidData, boolean isReadWt, boolean isAutoRep) {
        // Bit 1 is set only for a real city with auto requested. Bit 2 is touched only when
        // isReadWt, so otherwise it keeps whatever the watch sent.
        if (isAutoRep && (cityNoForValidData != 0xFFFC)) {
            aByte[index] |= 2;
        } else {
            aByte[index] &= ~2;
        }
        if (isReadWt) {
            if (isAutoRep) {
                aByte[index] |= 4;
            } else {
                aByte[index] &= ~4;
            }
        }
    }

    private static boolean isDstWatchStateDstStateDstOn(byte[] aByte, int index) {
        return ((aByte[index] & 1) != 0);
    }

    /**
     * Which bit means auto depends on isReadWt: bit 2 (value 4) when it is set, bit 1 (value 2)
     * otherwise. Readers and writers must pass the same flag.
     */
    private static boolean isDstWatchStateDstStateAuto(byte[] aByte, int index, boolean isReadWt) {
        if (isReadWt) {
            return ((aByte[index] & 4) != 0);
        } else {
            return ((aByte[index] & 2) != 0);
        }
    }

    /**
     * The city number is a 16-bit little-endian value. For example, 0x1234 is stored as 0x34 at
     * index and 0x12 at index + 1.
     */
    private static void setDstWatchStateCityNo(byte[] aByte, int index, int value) {
        aByte[index] = (byte) (value & 0xFF);
        aByte[index + 1] = (byte) (value >>> 8 & 0xFF);
    }

    private static int getDstWatchStateCityNo(byte[] aByte, int index) {
        // The result is unsigned, from 0 to 0xFFFF.
        return (((aByte[index] & 0xFF)) | ((aByte[index + 1] & 0xFF) << 8));
    }

    /**
     * Layout: watch no, city no (little-endian), time zone and DST difference in 15-minute units,
     * then the rule. For example, a time zone of 540 minutes gives 36, and -300 gives -20, stored
     * as 0xEC.
     */
    private static byte[] createDstSettingValue(int watchNo, CityInfo cityInfo) {
        byte[] ret = new byte[6];

        int cityNo = cityInfo.getCityNo();
        ret[0] = (byte) (watchNo & 0xFF);
        ret[1] = (byte) (cityNo & 0xFF);
        ret[2] = (byte) (cityNo >>> 8 & 0xFF);

        ret[3] = (byte) (cityInfo.getTimeZone(null) / 15);
        ret[4] = (byte) (cityInfo.getDstDiff(null) / 15 & 0xFF);
        ret[5] = (byte) (cityInfo.getDstRule(null) & 0xFF);

        return ret;
    }

    private static byte[] createDstSettingValue(int watchNo, CityInfo cityInfo, byte[] read) {
        // A missing or short read value (under 6 bytes) falls back to building every byte from
        // CityInfo.
        if ((read == null) || (read.length < 6)) {
            Log.w(Log.Tag.BLUETOOTH, "createDstSettingValue() invalid copied value. value=" + CasioLibUtil.toHexString(read));
            // Default
            return createDstSettingValue(watchNo, cityInfo);
        }

        int cityNo = cityInfo.getCityNo();
        // For these special city numbers, the watch's own time zone, DST difference and rule bytes
        // (3 to 5) are kept, and only the watch and city numbers are replaced. Every other city is
        // rebuilt from CityInfo.
        if ((cityNo == 0xFFFD) || (cityNo == 0xFFFE) || (cityNo == 0xFFFB) || (cityNo == 0xFFFC)) {
            byte[] ret = Arrays.copyOf(read, 6);
            ret[0] = (byte) (watchNo & 0xFF);

            ret[1] = (byte) (cityNo & 0xFF);
            ret[2] = (byte) (cityNo >>> 8 & 0xFF);

            return ret;
        } else {
            // Default
            return createDstSettingValue(watchNo, cityInfo);
        }
    }

    private static byte[] setWatchNoOnCityNameValue(int watchNo, byte[] ret) {
        // WatchNo
        if (ret.length > 0) {
            ret[0] = (byte) (watchNo & 0xFF);
        }
        return ret;
    }

    private static byte[] convertCityNameForDeviceType(int watchNo, byte[] ret, DeviceType deviceType) {
        // This applies only to the listed devices, to watch 0, and outside a Japanese locale.
        if (((deviceType == DeviceType.GBD_H1000)
                || (deviceType == DeviceType.GSR_H1000)
                || (deviceType == DeviceType.GBD_100)
                || (deviceType == DeviceType.GBX_100)
                || (deviceType == DeviceType.GBD_200)
                || (deviceType == DeviceType.GBD_H2000)
                || (deviceType == DeviceType.DW_H5600)
                || (deviceType == DeviceType.GM_H5600)
                || (deviceType == DeviceType.GPR_H1000)
                || (deviceType == DeviceType.GBD_300)
                || (deviceType == DeviceType.GBX_H5600)
                || (deviceType == DeviceType.GDG_B100)
                || (deviceType == DeviceType.DW_GH5600)
        )
                && (watchNo == 0)) {
            if (!CasioLibUtil.isJapaneseOnLocale()) {
                byte[] name = CasioLibUtil.getBytes("TOKYO");
                if (name.length < ret.length) {
                    byte[] before = new byte[ret.length];
                    before[0] = ret[0];
                    System.arraycopy(name, 0, before, 1, name.length);
                    // The whole array must equal the watch number, "TOKYO" and zero padding. Any
                    // other trailing byte prevents the conversion.
                    if (Arrays.equals(ret, before)) {
                        Log.d(Log.Tag.BLUETOOTH, "convertCityNameForDeviceType() convert to (TOKYO) from TOKYO.");
                        Arrays.fill(before, 1, before.length, (byte) 0);
                        // example : 0(TOKYO)
                        name = CasioLibUtil.getBytes("(TOKYO)");
                        // The new name is cut to fit the array. For example, a 19-byte value
                        // becomes the watch number, "(TOKYO)" and zeros.
                        System.arraycopy(name, 0, before, 1, Math.min(name.length, before.length - 1));
                        return before;
                    }
                }
            }
        }
        return ret;
    }


    private static byte[] createCityNameValue(int watchNo, CityInfo cityInfo, boolean isDstOn, DeviceType deviceType) {
        byte[] cityName = cityInfo.getCityNameBinary();
        if (cityName == null) {
            cityName = CasioLibUtil.getBytes(cityInfo.getDisplayCity());
        }

        int len;
        // With DST on, the value is a fixed 19 bytes, so the name is cut to 18 bytes or
        // zero-padded. Otherwise the length is exactly 1 plus the name length. This class passes
        // only true.
        if (isDstOn) {
            len = 19;
        } else {
            len = 1 + cityName.length;
        }

        byte[] ret = new byte[len];

        ret[0] = (byte) (watchNo & 0xFF);
        System.arraycopy(cityName, 0, ret, 1, Math.min(ret.length - 1, cityName.length));

        return (convertCityNameForDeviceType(watchNo, ret, deviceType));
    }

    /** The three letter code is written only if it is 3 bytes long. */
    private static byte[] createThreeLetterCodeCityNameValue(int watchNo, CityInfo cityInfo) {
        // The value is the watch number followed by 18 bytes, zero unless a code is written.
        byte[] ret = new byte[19];
        Arrays.fill(ret, (byte) 0);

        ret[0] = (byte) (watchNo & 0xFF);
        String threeLettleCode = cityInfo.getThreeLetterCode();
        if (!TextUtils.isEmpty(threeLettleCode)) {
            byte[] bytes = threeLettleCode.getBytes();

            // getBytes() uses the platform default charset. A code whose encoding is not exactly 3
            // bytes leaves the name all zero.
            if (bytes.length == 3) {
                System.arraycopy(bytes, 0, ret, 1, bytes.length);
            }
        }
        return ret;
    }

    private static byte[] createCityNameValue(int watchNo, CityInfo cityInfo, byte[] dstSettingForWFSEC, DeviceType deviceType) {
        byte[] ret = new byte[19];

        ret[0] = (byte) (watchNo & 0xFF);

        int cityNo =cityInfo.getCityNo();
        if (cityNo == 0xFFFD) {
            // The name bytes are copied after the watch number, at most 18 of them. For example, a
            // 10-byte source fills bytes 1 to 9 and the rest stays zero.
            System.arraycopy(dstSettingForWFSEC, 1, ret, 1, Math.min(ret.length, dstSettingForWFSEC.length) - 1);
        } else {
            byte[] cityName = CasioLibUtil.getBytes(cityInfo.getDisplayCity());
            System.arraycopy(cityName, 0, ret, 1, Math.min(ret.length - 1, cityName.length));
        }

        return (convertCityNameForDeviceType(watchNo, ret, deviceType));
    }

    /**
     * For city 0xFFFD, a usable read or cached name is reused as is. If the name is missing,
     * starts with "UTC+" or "UTC-", or is all zero after the watch number, a fresh UTC name is
     * generated.
     */
    private static byte[] createCityNameValue(int watchNo, CityInfo cityInfo, byte[] cityName, boolean isDstOn, DeviceType deviceType) {
        int cityNo = cityInfo.getCityNo();
        if (cityNo == 0xFFFD) {
            boolean isNameCache = false;
            // The cached binary name is used only when nothing was read. In that case it is padded
            // or cut to 18 bytes after the watch number.
            if ((cityName == null) && (cityInfo.getCityNameBinary() != null)) {
                cityName = new byte[19];

                byte[] cityNameBinary = cityInfo.getCityNameBinary();

                cityName[0] = (byte) (watchNo & 0xFF);
                System.arraycopy(cityNameBinary, 0, cityName, 1, Math.min(cityName.length - 1, cityNameBinary.length));

                isNameCache = true;
            }

            if ((cityName != null) && (cityName.length > 0)) {
                // true if the name starts with "UTC+" or "UTC-", or is empty
                boolean isCityNameUTCOrEmpty = false;
                {
                    byte[] utc0 = CasioLibUtil.getBytes("UTC+");

                    // The prefix counts only if at least one byte follows it. A value that holds
                    // just the watch number and "UTC+" is not treated as a UTC name here.
                    if (utc0.length + 1 < cityName.length) {
                        isCityNameUTCOrEmpty = true;
                        for (int i = 0; i < utc0.length; i++) {
                            if (utc0[i] != cityName[i + 1]) {
                                isCityNameUTCOrEmpty = false;
                                break;
                            }
                        }
                    }
                }
                if (!isCityNameUTCOrEmpty) {
                    byte[] utc0 = CasioLibUtil.getBytes("UTC-");

                    if (utc0.length + 1 < cityName.length) {
                        isCityNameUTCOrEmpty = true;
                        for (int i = 0; i < utc0.length; i++) {
                            if (utc0[i] != cityName[i + 1]) {
                                isCityNameUTCOrEmpty = false;
                                break;
                            }
                        }
                    }
                }
                if (!isCityNameUTCOrEmpty) {
                    isCityNameUTCOrEmpty = true;
                    // A one-byte value, holding only the watch number, also counts as empty.
                    for (int i = 1; i < cityName.length; i++) {
                        if (cityName[i] != 0) {
                            isCityNameUTCOrEmpty = false;
                            break;
                        }
                    }
                }
                if (!isCityNameUTCOrEmpty) {
                    if (isNameCache) {
                        Log.d(Log.Tag.BLUETOOTH, "createCityNameValue() use original city name value.");
                    } else {
                        Log.d(Log.Tag.BLUETOOTH, "createCityNameValue() use read city name value.");
                    }
                    // before data
                    return createCityNameValue(watchNo, cityInfo, cityName, deviceType); // don't check length
                }
            }
            // Create a "UTC+hh:mm" style city name.
            byte[] ret = new byte[19];
            ret[0] = (byte) (watchNo & 0xFF);

            int timeZone = cityInfo.getTimeZone(deviceType);
            if (isDstOn) {
                timeZone += cityInfo.getDstDiff(deviceType);
            }
            // The time zone is in minutes, and %2d pads the hour with a space. For example, 330
            // gives "UTC+ 5:30", -210 gives "UTC- 3:30", and 60 plus a 60-minute DST difference
            // gives "UTC+ 2:00".
            String timeZoneString = String.format(Locale.ENGLISH, "UTC%s%2d:%02d", timeZone < 0 ? "-" : "+", Math.abs(timeZone) / 60, Math.abs(timeZone) % 60);
            byte[] name = CasioLibUtil.getBytes(timeZoneString);

            // For this device every colon byte (0x3A) is replaced by 0x81.
            if (deviceType == DeviceType.GPR_B1000) {
                for (int j = 0; j < name.length; j++) {
                    if (name[j] == 0x3A) {
                        name[j] = (byte) 0x81;
                    }
                }
            }

            System.arraycopy(name, 0, ret, 1, Math.min(ret.length - 1, name.length));

            Log.d(Log.Tag.BLUETOOTH, "createCityNameValue() create timezone city name."
                    + " isDstOn=" + isDstOn
                    + ", name=" + timeZoneString
                    + ", ret=" + CasioLibUtil.toHexString(ret));

            return (convertCityNameForDeviceType(watchNo, ret, deviceType));
        } else {
            Log.d(Log.Tag.BLUETOOTH, "createCityNameValue() use preset city name.");
            return createCityNameValue(watchNo, cityInfo, true, deviceType);
        }
    }

    private static byte[] createThreeLetterCodeValue(int aWatchNo, CityInfo aHtDstCityInfo, byte[] aWatchTimeGbData,
            CasioLibUtil.DeviceType aDeviceType) {
        int cityNo = aHtDstCityInfo.getCityNo();

        Log.d(Log.Tag.BLUETOOTH, "createThreeLetterCodeValue() aWatchNo=" + aWatchNo + ", CityNo=" + cityNo);

        byte[] threeLetterCodeValue;
        switch (cityNo) {
            // City 0xFFFD gets 19 zero bytes except for the watch number in byte 0. All other
            // cities go through the city-name encoding.
            case 0xFFFD:
                threeLetterCodeValue = new byte[19];
                Arrays.fill(threeLetterCodeValue, (byte)0x00);

                threeLetterCodeValue[0] = (byte)(aWatchNo & 0xff);
                break;
            default:
                threeLetterCodeValue = createThreeLetterCodeCityNameValue(aWatchNo, aHtDstCityInfo);
                break;
        }
        return threeLetterCodeValue;
    }

    /**
     * Returns null unless the test-location preference is on. A non-null result makes the
     * home-time path skip the GPS lookup entirely.
     */
    public static Location getTestLocationForHTCity(Context context) {
        if(CasioLibPrefs.isUseTestLocationForHTCity(context)) {
            double latitude = CasioLibPrefs.getTestLatitudeForHTCity(context);
            double longitude = CasioLibPrefs.getTestLongitudeForHTCity(context);

            Location location = new Location("");
            location.setLatitude(latitude);
            location.setLongitude(longitude);

            Log.d(Log.Tag.BLUETOOTH, "getTestLocationForHTCity() use location for test. latitude=" + latitude + ", longitude=" + longitude);

            return location;
        } else {
            Log.d(Log.Tag.BLUETOOTH, "getTestLocationForHTCity() don't use location for test.");
            return null;
        }
    }

    /**
     * The one-argument onLoad is final and always passes isTestLocation=false. Locations from
     * GpsClient or the last-known lookup therefore count as real and may be saved. Only the direct
     * two-argument call with true marks a test location.
     */
    private static abstract class ExOnGpsLoadListener implements GpsClient.IOnGpsLoadListener {
        @Override
        public final void onLoad(Location location) {
            onLoad(location, false);
        }

        public abstract void onLoad(Location location, boolean isTestLocation);
    }
    /**
     * Every path invokes aCallback exactly once. Whether that happens synchronously or later
     * depends on the location source: the 0xFFFC, test-location and low-accuracy paths call it
     * before returning.
     */
    private static void createLocationAndRadioInformationHomeTimeValue(
            final GattClientService aService, ConnectWatchClient aClient, final int aWatchNo, final CityInfo aHtDstCityInfo,
            final boolean aHighAccuracy, final CasioLibUtil.DeviceType aDeviceType, final IOnCreateLocationAndRadioInformationHomeTimeValue aCallback) {
        // For city 0xFFFC the radio id comes from the city's time zone, with no location lookup,
        // and the coordinates are sent as 0.0/0.0.
        if(aHtDstCityInfo.getCityNo() == 0xFFFC) {
            int timeZone = aHtDstCityInfo.getTimeZone(null);
            CasioLib casioLib = CasioLib.getInstance();
            int radioId = casioLib.getDstAutoRepEnable().getRadioId(timeZone);
            Log.d(Log.Tag.BLUETOOTH, "createLocationAndRadioInformationHomeTimeValue() htCity is 0xFFFC. timeZone=" + timeZone + ", radioId=" + radioId);
            byte[] value = createLocationAndRadioInformationHasPositionValue(aWatchNo, 0.0, 0.0, radioId);
            aCallback.onCreate(value);
            return;
        }

        ExOnGpsLoadListener onLoadListener = new ExOnGpsLoadListener() {
            @Override
            public void onLoad(Location location, boolean isTestLocation) {
                // This is decided before the fallback to the stored preference. A location read
                // back from preferences, or a test location, is therefore never written again.
                boolean needSaveLocation = location != null && !isTestLocation;

                if(location == null)
                {
                    location = CasioLibPrefs.getLocationForHTLocationAndRadioInformation(aService);
                }

                if(location == null)
                {
                    Log.d(Log.Tag.BLUETOOTH, "createLocationAndRadioInformationHomeTimeValue() location is null. high accuracy=" + aHighAccuracy);
                    // The GPS request started here has an empty listener, so this call never uses
                    // its result. The "no position" value is sent straight away either way.
                    if(aHighAccuracy == false) {
                        //位置が取れなかった場合は、現在の位置取得を試みる。
                        GpsClient gpsClient = new GpsClient(aService, aService.getServiceHandler(), GpsClient.UseType.OTHER);
                        gpsClient.loadLocation(new GpsClient.IOnGpsLoadListener() {
                            @Override
                            public void onLoad(Location location) {
                            }
                        }, null);
                    }

                    byte[] value = createLocationAndRadioInformationNoPositionValue(aWatchNo, 1);
                    aCallback.onCreate(value);
                } else {
                    TimeCorrectInfo info = TimeCorrectInfo.getInstance();
                    Calendar utcCalendar = TimeCorrectInfo.getCommonCalendarUTC();
                    // The time-zone lookup is made at TimeCorrectInfo's current date, expressed in
                    // UTC.
                    utcCalendar.setTime(info.currentDate());

                    double latitude = location.getLatitude();
                    double longitude = location.getLongitude();

                    TzLibApi tzLibApi = TzLibApi.getInstance();
                    TzLibApi.TzInfo tzInfo = tzLibApi.getTzInfo(latitude, longitude, utcCalendar);

                    byte[] value;
                    if(tzInfo.isSuccess == false) {
                        Log.d(Log.Tag.BLUETOOTH, "createLocationAndRadioInformationHomeTimeValue() cannot access tzlib.");
                        
                        // When tzlib gives no result, reason code 3 is sent instead of
                        // coordinates. The callback is still invoked exactly once.
                        value = createLocationAndRadioInformationNoPositionValue(aWatchNo, 3);
                        aCallback.onCreate(value);
                    } else {
                        // The location and its timestamp are saved only when the tzlib lookup
                        // succeeded. A failed lookup leaves the previous stored location in place.
                        if(needSaveLocation) {
                            CasioLibPrefs.setLocationForHTLocationAndRadioInformation(aService, location);
                            CasioLibPrefs.setTimestampForHTLocationAndRadioInformation(aService, info.currentTimeMillis());
                        }

                        int radioId = convertLocationAndRadioInformationRadioId(tzInfo.radioId, aDeviceType);

                        Log.d(Log.Tag.BLUETOOTH, "createLocationAndRadioInformationHomeTimeValue() set has position value. before-radioId=" + tzInfo.radioId + ", after-radioId=" + radioId);
                        
                        value = createLocationAndRadioInformationHasPositionValue(aWatchNo, latitude, longitude, radioId);
                        aCallback.onCreate(value);
                    }
                }
            }
        };
        Location testLocation = getTestLocationForHTCity(aService);
        if(testLocation != null) {
            //テスト用の位置情報があった場合は、位置情報取得が不要なのでそのまま callback をコール。
            onLoadListener.onLoad(testLocation, true);
        } else {
            if(aHighAccuracy) {
                GpsClient gpsClient = new GpsClient(aService, aService.getServiceHandler(), GpsClient.UseType.OTHER);
                gpsClient.loadLocationForLocationAndRadioInformation(aService, aClient, onLoadListener);
            } else {
                //最後に取得した位置を使う。
                Location location = GpsClient.getLastKnownLocation(aService, GpsClient.UseType.OTHER);
                // location が null でも（取れていなくても）Listener をコール。
                onLoadListener.onLoad(location);
            }
        }
    }

    private static byte[] createLocationAndRadioInformationWorldTimeValue(
            int aWatchNo, CityInfo aWtDstCityInfo, CasioLibUtil.DeviceType aDeviceType) {
        // Check order matters: 0xFFFC is tested first. A non-WT_APP city then gets "no position"
        // code 0. Only WT_APP cities reach the UTC case or the tzlib lookup.
        if(aWtDstCityInfo.getCityNo() == 0xFFFC)
        {
            int timeZone = aWtDstCityInfo.getTimeZone(null); 
            CasioLib casioLib = CasioLib.getInstance();
            final int radioId = casioLib.getDstAutoRepEnable().getRadioId(timeZone);

            Log.d(Log.Tag.BLUETOOTH, "createLocationAndRadioInformationWorldTimeValue() wtCity is 0xFFFC. timeZone=" + timeZone + ", radioId=" + radioId);
            
            byte[] value = createLocationAndRadioInformationHasPositionValue(aWatchNo, 0.0, 0.0, radioId);
            
            return value;
        }
        else if(aWtDstCityInfo.getCityType() != CityInfo.CityType.WT_APP)
        {
            Log.d(Log.Tag.BLUETOOTH, "createLocationAndRadioInformationWorldTimeValue() wtCity is not wt app. cityNo=" + aWtDstCityInfo.getCityNo());

            //The wtCity is not wt app.
            byte[] value = createLocationAndRadioInformationNoPositionValue(aWatchNo, 0);
            
            return value;
        }
        else if(aWtDstCityInfo.isUtc())
        {
            // UTC uses fixed coordinates 51.5/0.0 and radio id 0 without calling tzlib.
            Log.d(Log.Tag.BLUETOOTH, "createLocationAndRadioInformationWorldTimeValue() wtCity is UTC");
            
            byte[] value = createLocationAndRadioInformationHasPositionValue(aWatchNo, 51.5, 0.0, 0);
            
            return value;
        } else {
            TimeCorrectInfo info = TimeCorrectInfo.getInstance();
            Calendar utcCalendar = TimeCorrectInfo.getCommonCalendarUTC();
            utcCalendar.setTime(info.currentDate());

            double latitude = aWtDstCityInfo.getLatitude();
            double longitude = aWtDstCityInfo.getLongitude();
    
            TzLibApi tzLibApi = TzLibApi.getInstance();
            TzLibApi.TzInfo tzInfo = tzLibApi.getTzInfo(latitude, longitude, utcCalendar);
    
            int radioId = convertLocationAndRadioInformationRadioId(tzInfo.radioId, aDeviceType);

            Log.d(Log.Tag.BLUETOOTH, "createLocationAndRadioInformationWorldTimeValue() set has position value. before-radioId=" + tzInfo.radioId + ", after-radioId=" + radioId);

            byte[] value = createLocationAndRadioInformationHasPositionValue(aWatchNo, latitude, longitude, radioId);
    
            return value;
        }
    }
    private static byte[] createLocationAndRadioInformationWorldTimeValue(
            int aWatchNo, CityInfo aWtDstCityInfo, double aLatitude, double aLongitude, CasioLibUtil.DeviceType aDeviceType) {
        // City 0xfffd is let through even when it is not WT_APP. The caller's coordinates are used
        // only for that city; every other city uses its own stored position.
        if(aWtDstCityInfo.getCityType() != CityInfo.CityType.WT_APP && aWtDstCityInfo.getCityNo() != 0xfffd)
        {
            Log.d(Log.Tag.BLUETOOTH, "createLocationAndRadioInformationWorldTimeValue() wtCity is not wt app. cityNo=" + aWtDstCityInfo.getCityNo());

            //The wtCity is not wt app.
            byte[] value = createLocationAndRadioInformationNoPositionValue(aWatchNo, 0);
            
            return value;
        }
        else if(aWtDstCityInfo.isUtc())
        {
            Log.d(Log.Tag.BLUETOOTH, "createLocationAndRadioInformationWorldTimeValue() wtCity is UTC");
            
            byte[] value = createLocationAndRadioInformationHasPositionValue(aWatchNo, 51.5, 0.0, 0);
            
            return value;
        } else {
            TimeCorrectInfo info = TimeCorrectInfo.getInstance();
            Calendar utcCalendar = TimeCorrectInfo.getCommonCalendarUTC();
            utcCalendar.setTime(info.currentDate());

            double latitude = aLatitude;
            double longitude = aLongitude;

            // 0xfffd 以外は都市の位置を使う
            if(aWtDstCityInfo.getCityNo() != 0xfffd) {
                latitude = aWtDstCityInfo.getLatitude();
            }
            if(aWtDstCityInfo.getCityNo() != 0xfffd) {
                longitude = aWtDstCityInfo.getLongitude();
            }
    
            TzLibApi tzLibApi = TzLibApi.getInstance();
            TzLibApi.TzInfo tzInfo = tzLibApi.getTzInfo(latitude, longitude, utcCalendar);
    
            int radioId = convertLocationAndRadioInformationRadioId(tzInfo.radioId, aDeviceType);

            Log.d(Log.Tag.BLUETOOTH, "createLocationAndRadioInformationWorldTimeValue() set has position value. before-radioId=" + tzInfo.radioId + ", after-radioId=" + radioId);

            byte[] value = createLocationAndRadioInformationHasPositionValue(aWatchNo, latitude, longitude, radioId);
    
            return value;
        }
    }

    /**
     * For device types that need it, radio ids 5 and 6 are both sent as 3. All other ids, and all
     * other device types, pass through unchanged.
     */
    private static int convertLocationAndRadioInformationRadioId(Integer radioId, CasioLibUtil.DeviceType aDeviceType) {
        if(aDeviceType.isNeedConvertLocationAndRadioInformationRadioIdForHongKongMacau()) {
            if(radioId.intValue() == 5 || radioId.intValue() == 6) {
                return 3;
            }
        }
        return radioId;
    }

    /**
     * Builds the 19-byte "has position" value: byte 0 is the watch number, byte 1 is 0x01, bytes
     * 2-9 hold the latitude and bytes 10-17 the longitude as big-endian doubles, and byte 18 holds
     * the radio id. That is 1 + 1 + 8 + 8 + 1 = 19 bytes.
     */
    private static byte[] createLocationAndRadioInformationHasPositionValue(
            final int aWatchNo, final double aLatitude, final double aLongitude, final int aRadioId) {
        byte[] locationAndRadioInformationValue = new byte[19];

        int offset = 0;
        locationAndRadioInformationValue[offset] = (byte)(aWatchNo & 0xff);
        offset += 1;

        locationAndRadioInformationValue[offset] = (byte)0x01;
        offset += 1;

        byte[] latitudeBytes = ByteBuffer.allocate(8).order(ByteOrder.BIG_ENDIAN).putDouble(aLatitude).array();
        System.arraycopy(latitudeBytes, 0, locationAndRadioInformationValue, offset, 8);
        offset += 8;

        byte[] longitudeBytes = ByteBuffer.allocate(8).order(ByteOrder.BIG_ENDIAN).putDouble(aLongitude).array();
        System.arraycopy(longitudeBytes, 0, locationAndRadioInformationValue, offset, 8);
        offset += 8;

        // Only the low 8 bits of the radio id are kept, so 0x105 would be stored as 0x05.
        locationAndRadioInformationValue[offset] = (byte)(aRadioId & 0xff);

        return locationAndRadioInformationValue;
    }

    /**
     * Builds the 19-byte "no position" value: byte 0 is the watch number, locationPosition goes in
     * the high nibble of byte 1, and every other byte stays zero.
     */
    private static byte[] createLocationAndRadioInformationNoPositionValue(final int aWatchNo, final int locationPosition) {
        byte[] locationAndRadioInformationValue = new byte[19];
        Arrays.fill(locationAndRadioInformationValue, (byte)0x00);

        int offset = 0;
        locationAndRadioInformationValue[offset] = (byte)(aWatchNo & 0xff);
        offset += 1;

        // The reason code goes in the upper 4 bits. Code 1 (no location) gives 0x10, code 3 (tzlib
        // failed) gives 0x30, and code 0 (city not WT_APP) gives 0x00. Codes above 15 lose their
        // high bits.
        locationAndRadioInformationValue[offset] = (byte)((locationPosition << 4) & 0xff);
        // 17bytes null

        return locationAndRadioInformationValue;
    }

    /**
     * Returns null for a null cache. Only the low byte of the watch number is used as the key.
     */
    private static byte[] getLocationAndRadioInformationCache(RemoteValueCache aCache, int aWatchNo) {
        if (aCache == null) {
            return null;
        }
        return aCache.getLocationAndRadioInformationValue((byte)(aWatchNo & 0xff));
    }

    /**
     * Overwrites byte 0 only. Nothing happens for a null or empty array.
     */
    private static void setLocationAndRadioInformationWatchNo(byte[] aLocationAndRadioInformationValue, int aWatchNo) {
        if (aLocationAndRadioInformationValue != null && aLocationAndRadioInformationValue.length > 0) {
            aLocationAndRadioInformationValue[0] = (byte) (aWatchNo & 0xff);
        }
    }

    /**
     * The offset matches the "has position" layout: latitude starts at byte 2. Returns 0.0 for a
     * null array or one of 10 bytes or fewer.
     */
    private static double getLocationAndRadioInformationLatitude(byte[] aLocationAndRadioInformationValue) {
        if (aLocationAndRadioInformationValue != null && 10 < aLocationAndRadioInformationValue.length) {
            double latitude = ByteBuffer.wrap(aLocationAndRadioInformationValue, 2, 8).order(ByteOrder.BIG_ENDIAN)
                    .getDouble();
            return latitude;
        } else {
            return 0.0;
        }
    }

    /**
     * Longitude starts at byte 10. Returns 0.0 for a null array or one shorter than 19 bytes.
     */
    private static double getLocationAndRadioInformationLongitude(byte[] aLocationAndRadioInformationValue) {
        if (aLocationAndRadioInformationValue != null && 18 < aLocationAndRadioInformationValue.length) {
            double longitude = ByteBuffer.wrap(aLocationAndRadioInformationValue, 10, 8).order(ByteOrder.BIG_ENDIAN)
                    .getDouble();
            return longitude;
        } else {
            return 0.0;
        }
    }

    /**
     * <p>
     * 5427型 用 HT都市情報取得
     */
    public static DSTCityInfo getHTDSTCityInfoOn5427(RemoteValueCache aCache, boolean aDefault) {
        byte[] value = getDstWatchStateValue(aCache);
        if (value == null) {
            return null;
        }
        Log.d(Log.Tag.OTHER, "getHTDSTCityInfoOn5427() value=" + CasioLibUtil.toHexString(value));
        // In the 5427 layout the home-time side uses byte 0 for the watch number and byte 2 for
        // the DST state. The world-time side uses bytes 1 and 3.
        int aWatchNo = getDstWatchStateWatchNo(value, DWS_INDEX_WATCH_NO_HT);
        boolean aAutoValue = isDstWatchStateDstStateAuto(value, DWS_INDEX_DST_STATE_HT, aDefault);
        boolean aDstOnValue = isDstWatchStateDstStateDstOn(value, DWS_INDEX_DST_STATE_HT);
        int index;
        // Watch numbers up to 40 take the city number at offset 4; higher numbers take it at
        // offset 6.
        if (aWatchNo <= 40) {
            index = 4;
        } else {
            index = 6;
        }
        int aHTCityNo = getDstWatchStateCityNo(value, index);
        CityInfo aCityInfo = getCityInfo(aHTCityNo);
        aCityInfo = updateCityInfoOnExtraData(aCache, aCityInfo, aWatchNo, aHTCityNo);
        return new DSTCityInfo(aCityInfo, aAutoValue, aDstOnValue );
    }

    /**
     * <p>
     * 5427型 用 WT都市情報取得
     */
    public static DSTCityInfo getWTDSTCityInfoOn5427(RemoteValueCache aCache, boolean aDefault) {
        byte[] value = getDstWatchStateValue(aCache);
        if (value == null) {
            return null;
        }
        Log.d(Log.Tag.OTHER, "getWTDSTCityInfoOn5427() value=" + CasioLibUtil.toHexString(value));
        int aWatchNo = getDstWatchStateWatchNo(value, DWS_INDEX_WATCH_NO_WT);
        boolean aAutoValue = isDstWatchStateDstStateAuto(value, DWS_INDEX_DST_STATE_WT, aDefault);
        boolean aDstOnValue = isDstWatchStateDstStateDstOn(value, DWS_INDEX_DST_STATE_WT);
        // World-time city numbers sit two bytes apart: the current entry at 8, the first set entry
        // at 10 and the second at 12.
        int index = 8;
        // 現在entry
        int aWtCurrentCityNo = getDstWatchStateCityNo(value, index);

        // 設定済み1entry
        int aWtCity1No = getDstWatchStateCityNo(value, index + 2);
        // 設定済み2entry
        int aWtCity2No = getDstWatchStateCityNo(value, index + 4);

        int aWtCityNo;
        // Watch numbers up to 40 use the current entry. 42 uses the entry at 10, and any other
        // number above 40 uses the entry at 12.
        if (aWatchNo <= 40) {
            aWtCityNo = aWtCurrentCityNo;
        } else {
            // watchNo に応じたWT都市を使う.
            if (aWatchNo == 42) {
                aWtCityNo = aWtCity1No;
            } else {
                aWtCityNo = aWtCity2No;
            }
        }
        CityInfo aCityInfo = getCityInfo(aWtCityNo);
        aCityInfo = updateCityInfoOnExtraData(aCache, aCityInfo, aWatchNo, aWtCityNo);
        return new DSTCityInfo(aCityInfo, aAutoValue, aDstOnValue);
    }

    /**
     * <p>
     * 5429型 用 HT都市情報取得
     */
    public static DSTCityInfo getHTDSTCityInfoOn5429(RemoteValueCache aCache, boolean aDefault) {
        // The 5429 home-time reader uses cached entry 0, while the 5429 world-time reader below
        // reads the characteristic value directly.
        byte[] value = getDstWatchStateValue(aCache, 0);
        if (value == null) {
            return null;
        }
        Log.d(Log.Tag.OTHER, "getHTDSTCityInfoOn5429() value=" + CasioLibUtil.toHexString(value));
        int aWatchNo = getDstWatchStateWatchNo(value, DWS_INDEX_WATCH_NO_HT);
        boolean aAutoValue = isDstWatchStateDstStateAuto(value, DWS_INDEX_DST_STATE_HT, aDefault);
        boolean aDstOnValue = isDstWatchStateDstStateDstOn(value, DWS_INDEX_DST_STATE_HT);
        int index = 4;
        int aHTCityNo = getDstWatchStateCityNo(value, index);
        CityInfo aCityInfo = getCityInfo(aHTCityNo);
        aCityInfo = updateCityInfoOnExtraData(aCache, aCityInfo, aWatchNo, aHTCityNo);
        return new DSTCityInfo(aCityInfo, aAutoValue, aDstOnValue );
    }

    /**
     * <p>
     * 5429型 用 WT都市情報取得
     */
    public static DSTCityInfo getWTDSTCityInfoOn5429(RemoteValueCache aCache, boolean aDefault) {
        byte[] value = getDstWatchStateValue(aCache);
        if (value == null) {
            return null;
        }
        Log.d(Log.Tag.OTHER, "getWTDSTCityInfoOn5429() value=" + CasioLibUtil.toHexString(value));
        int aWatchNo = getDstWatchStateWatchNo(value, DWS_INDEX_WATCH_NO_WT);
        boolean aAutoValue = isDstWatchStateDstStateAuto(value, DWS_INDEX_DST_STATE_WT, aDefault);
        boolean aDstOnValue = isDstWatchStateDstStateDstOn(value, DWS_INDEX_DST_STATE_WT);
        int index = 6;
        // 設定済みentry
        int aWtCityNo = getDstWatchStateCityNo(value, index);
        CityInfo aCityInfo = getCityInfo(aWtCityNo);
        aCityInfo = updateCityInfoOnExtraData(aCache, aCityInfo, aWatchNo, aWtCityNo);
        return new DSTCityInfo(aCityInfo, aAutoValue, aDstOnValue);
    }

    /**
     * <p>
     * 5都市 用 WT都市情報取得
     */
    public static DSTCityInfo getWTDSTCityInfo5City(int cityNum, RemoteValueCache aCache, boolean aDefault) {
        // Each cached entry holds two cities: cityNum 0/1 read entry 0, 2/3 read entry 2 and 4/5
        // read entry 4. Any other cityNum returns null.
        byte[] value = null;
        switch (cityNum) {
        case 0:
        case 1:
            value = getDstWatchStateValue(aCache, 0);
            break;
        case 2:
        case 3:
            value = getDstWatchStateValue(aCache, 2);
            break;
        case 4:
        case 5:
            value = getDstWatchStateValue(aCache, 4);
            break;
        default:
            return null;
        }
        if (value == null) {
            return null;
        }
        // 偶数の cityNum は entry の前半、奇数は後半を読む
        boolean isEvenCityNum = cityNum == 0 || cityNum == 2 || cityNum == 4;

        Log.d(Log.Tag.OTHER, "getWTDSTCityInfo5City() cityNum=" + cityNum + ", value="
                + CasioLibUtil.toHexString(value));
        // Even cityNum values read watch number byte 0, state byte 2 and the city at offset 4. Odd
        // values read byte 1, byte 3 and offset 6. For example, cityNum 3 reads entry 2 at bytes 1
        // and 3 and offset 6.
        int aWatchNo = getDstWatchStateWatchNo(value, !isEvenCityNum ? 1 : 0);
        boolean aAutoValue = isDstWatchStateDstStateAuto(value, !isEvenCityNum ? 3 : 2, aDefault);
        boolean aDstOnValue = isDstWatchStateDstStateDstOn(value, !isEvenCityNum ? 3 : 2);
        int index = isEvenCityNum ? 4 : 6;
        int aWtCityNo = getDstWatchStateCityNo(value, index);
        CityInfo aCityInfo = getCityInfo(aWtCityNo);
        aCityInfo = updateCityInfoOnExtraData(aCache, aCityInfo, aWatchNo, aWtCityNo);
        return new DSTCityInfo(aCityInfo, aAutoValue, aDstOnValue);
    }

    /**
     * Returns null for a null cache. Otherwise returns the raw DST watch state characteristic
     * value from the cache.
     */
    private static byte[] getDstWatchStateValue(RemoteValueCache aCache) {
        if (aCache == null) {
            return null;
        }
        return aCache.get(BleConstants.GattUuid.CASIO_WATCH_FEATURES_SERVICE,
                BleConstants.GattUuid.CASIO_DST_WATCH_STATE);
    }

    /**
     * The entry number is narrowed to a byte before the lookup, and a null cache gives null.
     */
    private static byte[] getDstWatchStateValue(RemoteValueCache aCache, int entryNo) {
        if (aCache == null) {
            return null;
        }
        return aCache.getDstWatchStateValue((byte) entryNo);
    }

    /**
     * The city number passed on is taken from cityInfo itself.
     */
    private static CityInfo updateCityInfoOnExtraData(RemoteValueCache cache, CityInfo cityInfo, int watchNo) {
        return updateCityInfoOnExtraData(cache, cityInfo, watchNo, cityInfo.getCityNo());
    }

	/**
	 * @param aCache 対象のリモートキャッシュ
	 * @param aCityInfo 対象の都市情報
	 * @param aWatchNo 都市情報の変更対象となる腕時計番号
	 * @param aCityNo 対象の都市番号
	 * @return 都市情報を更新した結果となる値
	 */
	private static CityInfo updateCityInfoOnExtraData(RemoteValueCache aCache, CityInfo aCityInfo, int aWatchNo, int aCityNo) {
		Log.d(Log.Tag.BLUETOOTH, "DstWatchStateValuesCreator.updateCityInfoOnExtraData() aCache=" + aCache + ", aInfo=" + CasioLibUtil.toString(aCityInfo) + ", aWatchNo=" + aWatchNo + ", aCityNo=" + aCityNo);
		// Without a cache, aCityInfo is returned unchanged, and it may be null.
		if(aCache != null) {
			byte watchNo = (byte)aWatchNo;
			byte[] dstSettingValue = aCache.getDstSettingValue(watchNo);
			Log.d(Log.Tag.BLUETOOTH, "DstWatchStateValuesCreator.updateCityInfoOnExtraData() getDstSettingValue=" + CasioLibUtil.toHexString(dstSettingValue));
			// Bytes 1 to 5 are read below, so a value shorter than 6 bytes leaves aCityInfo
			// unchanged.
			if(dstSettingValue != null && 6 <= dstSettingValue.length) {
				// The city number is little-endian in bytes 1 and 2. For example, byte 1 = 0xFD
				// and byte 2 = 0xFF give 0xFFFD.
				int cityNo = (dstSettingValue[1] & 0xFF) | ((dstSettingValue[2] & 0xFF) << 8);
				Log.d(Log.Tag.BLUETOOTH, "DstWatchStateValuesCreator.updateCityInfoOnExtraData() cityNo=" + cityNo);
				// The city info is rebuilt only when the cached city number matches aCityNo. On a
				// mismatch aCityInfo is returned as is, even if it is null.
				if(aCityNo == cityNo) {
					// The offset byte is read signed, so it can be negative, while dst on the next
					// line is unsigned. For example, a raw 0xEC gives 15 * -20 = -300, and a dst
					// byte of 0x04 gives 60.
					int offset = 15 * dstSettingValue[3];
					int dst = 15 * (dstSettingValue[4] & 0xFF);
					int rule = dstSettingValue[5] & 0xFF;
					byte[] cityNameBinary = aCityInfo == null ? null : aCityInfo.getCityNameBinary();
					Log.d(Log.Tag.BLUETOOTH, "DstWatchStateValuesCreator.updateCityInfoOnExtraData() cityNameBinary=" + CasioLibUtil.toHexString(cityNameBinary));
					// With no aCityInfo, latitude and longitude fall back to 0 unless the cache
					// supplies them below.
					double latitude = aCityInfo == null ? 0 : aCityInfo.getLatitude();
					double longitude = aCityInfo == null ? 0 : aCityInfo.getLongitude();
					// For this city number, the name and the coordinates come from the cache for
					// this watch number rather than from aCityInfo.
					if(cityNo == 0xFFFD) {
						byte[] cityNameValue = aCache.getCityNameValue(watchNo);
						Log.d(Log.Tag.BLUETOOTH, "DstWatchStateValuesCreator.updateCityInfoOnExtraData() cityNameWithWatchNo=" + CasioLibUtil.toHexString(cityNameValue));
						// The first byte is skipped. If the cached value has 1 byte or fewer, the
						// name from aCityInfo is kept.
						if(cityNameValue != null && 1 < cityNameValue.length) {
							cityNameBinary = Arrays.copyOfRange(cityNameValue, 1, cityNameValue.length);
						}

						byte[] locationAndRadioInformationValue = getLocationAndRadioInformationCache(aCache, watchNo);
						Log.d(Log.Tag.BLUETOOTH, "DstWatchStateValuesCreator.updateCityInfoOnExtraData() locationAndRadioInformationValue=" + CasioLibUtil.toHexString(locationAndRadioInformationValue));
						if(locationAndRadioInformationValue != null) {
							latitude = getLocationAndRadioInformationLatitude(locationAndRadioInformationValue);
							longitude = getLocationAndRadioInformationLongitude(locationAndRadioInformationValue);
						}
					}
					return aCityInfo == null ? CityInfo.createDummyCityInfoFrom(cityNo, offset, dst, rule, cityNameBinary, latitude, longitude) :
							CityInfo.createDummyCityInfoFrom(cityNo, offset, dst, rule, cityNameBinary, latitude, longitude, aCityInfo);
				}
			}
		}
		return aCityInfo;
	}

	/**
	 * 指定された都市番号が有効な都市であることを判定します。
	 *
	 * @param aDstRule 都市ルール
	 * @return {@code true}の場合、有効な都市ルールです。
	 */
	public static boolean isEnableDstRule(int aDstRule) {
		// Only these four values count as disabled. Every other int counts as enabled, including
		// negative values and values above 0xFFFF.
		return (0xFFFD != aDstRule) && (0xFFFE != aDstRule) && (0xFFFB != aDstRule) && (0xFFFC != aDstRule);
	}

	/**
	 * {@link DstWatchStateValuesOnSingleValue}で利用する各種機能に関する設定の組み合わせ.
	 */
	private static class DstWatchStateSettings {

		/** リピート動作のオート設定が有効か. */
		public final boolean mUseAutoRep;

		/** 位置情報・電波時計情報を設定するか. */
		public final boolean mSetLocationAndRadioInformation;

		/** 位置情報・電波時計情報を高精度で設定するか. */
		public final boolean mSetLocationAndRadioInformationOnHighAccuracy;

		/** 位置情報・電波時計情報を読み込んでから DST Watch State を設定するか. */
		public final boolean mIsReadLocationAndRadioInformationBeforeWriteDstWatchState;

		/** 都市名を読み書きするか. */
		public final boolean mReadAndWriteCityName;

		/** センサー設定を読み書きするか. */
		public final boolean mReadAndWriteSettingForSensor;

		/** ユーザープロファイルを読み書きするか. */
		public final boolean mReadAndWriteSettingForUserProfile;

		/** タイドデータを読み書きするか. */
		public final boolean mForRead_placeholder_unused = false;
		/** タイドデータを読み書きするか. */
		public final boolean mReadAndWriteTideData;

		/** 書き込みを行わず読み込みのみを行う場合は{@code true}になります. */
		public final boolean mForRead;

		/**
		 * すべて無効な設定で生成します.
		 */
		public DstWatchStateSettings() {
			// All features are disabled and the settings are not read-only.
			mUseAutoRep = false;
			mSetLocationAndRadioInformation = false;
			mSetLocationAndRadioInformationOnHighAccuracy = false;
			mIsReadLocationAndRadioInformationBeforeWriteDstWatchState = false;
			mReadAndWriteCityName = false;
			mReadAndWriteSettingForSensor = false;
			mReadAndWriteSettingForUserProfile = false;
			mReadAndWriteTideData = false;
			mForRead = false;
		}

		/**
		 * デバイス種別から設定を生成します.
		 * {@link #mForRead}は{@code false}として初期化されます.
		 */
		public DstWatchStateSettings(CasioLibUtil.DeviceType aTarget) {
			this(aTarget, false);
		}

		/**
		 * デバイス種別と読み込みのみかどうかを指定して設定を生成します.
		 */
		public DstWatchStateSettings(CasioLibUtil.DeviceType aTarget, boolean aForRead) {
			this.mUseAutoRep = aTarget.isUseDstWatchStateAutoDstRep();
			this.mSetLocationAndRadioInformation = aTarget.isUseLocationAndRadioInformation();
			this.mSetLocationAndRadioInformationOnHighAccuracy = aTarget.isUseLocationAndRadioInformationOnHighAccuracy();
			this.mIsReadLocationAndRadioInformationBeforeWriteDstWatchState = aTarget.isReadLocationAndRadioInformationBeforeWriteDstWatchState();
			this.mReadAndWriteCityName = aTarget.isUseReadAndWriteCityName();
			this.mReadAndWriteSettingForSensor = aTarget.isUseReadAndWriteSettingForSensor();
			this.mReadAndWriteSettingForUserProfile = aTarget.isUseReadAndWriteSettingForUserProfile();
			this.mReadAndWriteTideData = aTarget.isUseReadAndWriteTideData();
			this.mForRead = aForRead;
		}
	}

	/**
	 * 単一のDST Watch State値から生成される複数のBLE値を保持するクラスです.
	 */
	private final static class DstWatchStateValuesOnSingleValue extends DstWatchStateValues {

		private final byte[] mDstWatchStateValue;
		private final List<byte[]> mDstSettingValueList;
		private final List<byte[]> mCityNameValueList;
		private final List<byte[]> mLocationAndRadioInformationValueList;

		private final DstWatchStateSettings mSettings;
		private final OnReadDstSettingsListenerBase<DstWatchStateValuesOnSingleValue> mReadDstSettingsListener;

		/**
		 * 各種の設定に関するコールバック・フラグを指定して生成します.
		 */
		private DstWatchStateValuesOnSingleValue(byte[] aDstWatchStateValue, DstWatchStateSettings aSettings,
										 OnReadDstSettingsListenerBase<DstWatchStateValuesOnSingleValue> aReadSettingsListener) {
			this.mDstWatchStateValue = aDstWatchStateValue;
			// Location values are also appended during the BLE callbacks. The lists are copied or
			// iterated in dump() and in the list passed to the listener.
			this.mDstSettingValueList = new CopyOnWriteArrayList<>();
			this.mCityNameValueList = new CopyOnWriteArrayList<>();
			this.mLocationAndRadioInformationValueList = new CopyOnWriteArrayList<>();
			this.mSettings = aSettings;
			this.mReadDstSettingsListener = aReadSettingsListener;
		}

		@Override
		public boolean isDstStateHTAuto() {
			// Byte 2 of the DST Watch State holds the HT state and byte 3 holds the WT state.
			return isDstWatchStateDstStateAuto(mDstWatchStateValue, DWS_INDEX_DST_STATE_HT, mSettings.mUseAutoRep);
		}

		@Override
		public boolean isDstStateHTDstOn() {
			return isDstWatchStateDstStateDstOn(mDstWatchStateValue, DWS_INDEX_DST_STATE_HT);
		}

		/**
		 * 状態値がWTのDST ONを示すかを判定します.
		 */
		private boolean isDstStateWTDstOn() {
			return isDstWatchStateDstStateDstOn(mDstWatchStateValue, DWS_INDEX_DST_STATE_WT);
		}

		/**
		 * 保持するBLE値をクリアします.
		 */
		private void clear() {
			this.mDstSettingValueList.clear();
			this.mCityNameValueList.clear();
			this.mLocationAndRadioInformationValueList.clear();
		}

		/**
		 * DST設定のBLE値を追加します.
		 *
		 * @param aDstSettingValue DST設定のBLE値
		 */
		private void addDstSettingValue(byte[] aDstSettingValue){
			this.mDstSettingValueList.add(aDstSettingValue);
		}

		/**
		 * 都市名のBLE値を追加します.
		 *
		 * @param aCityNameValue 都市名のBLE値
		 */
		private void addCityNameValue(byte[] aCityNameValue){
			this.mCityNameValueList.add(aCityNameValue);
		}

		/**
		 * 位置情報・電波時計情報のBLE値を追加します.
		 *
		 * @param aLocationAndRadioInformationValue 位置情報・電波時計情報のBLE値
		 */
		private void addLocationAndRadioInformationValue(byte[] aLocationAndRadioInformationValue){
			this.mLocationAndRadioInformationValueList.add(aLocationAndRadioInformationValue);
		}

		/**
		 * Logcatへ出力します.
		 */
		private void dump() {
			Log.d(Log.Tag.BLUETOOTH, "DstWatchStateValues ---");
			Log.d(Log.Tag.BLUETOOTH, "   DST Watch State: " + CasioLibUtil.toHexString(mDstWatchStateValue));
			int size = mDstSettingValueList.size();
			for (int i = 0; i < size; i++) {
				Log.d(Log.Tag.BLUETOOTH, "   DST Setting: " + CasioLibUtil.toHexString(mDstSettingValueList.get(i)));
				// City names are logged only when they pair one-to-one with the DST settings.
				if(mCityNameValueList.size() == size) {
					Log.d(Log.Tag.BLUETOOTH, "   City Name  : " + CasioLibUtil.toHexString(mCityNameValueList.get(i)));
				}
			}
			for(byte[] lri : mLocationAndRadioInformationValueList) {
				Log.d(Log.Tag.BLUETOOTH, "   Location & Radio Info: " + CasioLibUtil.toHexString(lri));
			}
		}

		/**
		 * このクラス内に保持するBLE値を、設定順に従い要求します.
		 * すべての処理が完了すると{@link IOnWriteDstWatchStateValuesListener#onWriteDstWatchStateValues}が呼ばれます.
		 *
		 * @param aConnectWatchClient 接続中のクライアント
		 * @param aListener 処理結果が取得できるコールバック
		 */
		@Override
		public void requestWriteWfs(final ConnectWatchClient aConnectWatchClient, final IOnWriteDstWatchStateValuesListener aListener) {
			Log.d(Log.Tag.BLUETOOTH, "DstWatchStateValuesOnSingleValue.requestWriteWfs()");

			RemoteCasioWatchFeaturesService service = aConnectWatchClient.getCasioWatchFeaturesService();
			if (service == null) {
				Log.d(Log.Tag.BLUETOOTH, "not found CASIO Watch Features Service.");
				aListener.onWriteDstWatchStateValues(6);
				return;
			}

			// This listener holds the state of one request. Each call registers a new one, and
			// finish() removes it.
			service.addListener(new RemoteCasioWatchFeaturesService.RemoteWatchFeatureServiceListenerBase() {

				// null means the first DST setting read has not yet arrived.
				private byte[] mReadDstSettingFirst = null;
				// null means the HT city name has not yet been read.
				private byte[] mReadCityNameHT = null;

				private int mWriteDstSettingIndex = 0;
				private int mWriteLocationAndRadioInformationIndex = 0;
				private int mWriteCityNameIndex = 0;

				@Override
				public void onReadLocationAndRadioInformation(int aStatus, byte[] aValue) {
					if (aStatus != 0) {
						finish(aStatus);
						return;
					}
					mLocationAndRadioInformationValueList.add(aValue);
					// Location information is read twice, first with 0x00 and then with 0x01. The
					// DST Watch State is written once two values are held. These same list entries
					// are written back later in onWriteDstSetting.
					if (mLocationAndRadioInformationValueList.size() < 2) {
						service.readLocationAndRadioInformation((byte) 0x01);
					} else {
						service.writeCasioDstWatchState(mDstWatchStateValue);
					}
				}

				@Override
				public void onWriteDstWatchState(int aStatus) {
					if (aStatus != 0) {
						finish(aStatus);
						return;
					}
					service.readCasioDstSetting();
				}

				@Override
				public void onReadDstSetting(final int aStatus, final byte[] aValue) {
					if (aStatus != 0) {
						finish(aStatus);
						return;
					}

					// The DST setting is read twice in a row. The first result is kept, and the
					// second, together with the first, goes to the listener.
					if (mReadDstSettingFirst == null) {
						mReadDstSettingFirst = Arrays.copyOf(aValue, aValue.length);
						service.readCasioDstSetting();
					} else {
						byte[] readDstSettingSecond = Arrays.copyOf(aValue, aValue.length);
						// The chain continues only if the listener runs the Runnable. The base
						// class does this by default, but an override that never calls it leaves
						// the request unfinished.
						mReadDstSettingsListener.onReadDstSettings(
								DstWatchStateValuesOnSingleValue.this,
								mReadDstSettingFirst, readDstSettingSecond,
								new ArrayList<>(mLocationAndRadioInformationValueList),
								new Runnable() {
									@Override
									public void run() {
										// In read-only mode nothing is written. Only the city
										// names are read, if that feature is enabled.
										if (mSettings.mForRead) {
											if(mSettings.mReadAndWriteCityName) {
												service.readCasioCityName((byte) 0x00);
											}
											else {
												finish(aStatus);
											}
											return;
										}
										mWriteDstSettingIndex = 0;
										if (mDstSettingValueList.isEmpty()) {
											finish(aStatus);
											return;
										}
										service.writeCasioDstSetting(mDstSettingValueList.get(mWriteDstSettingIndex));
									}
								}
						);
					}
				}

				@Override
				public void onWriteDstSetting(int aStatus) {
					if (aStatus != 0) {
						finish(aStatus);
						return;
					}
					// When both lists have the same size, the city name at the same index is
					// written right after each DST setting. The next step is then decided in
					// onWriteCityName.
					if(mDstSettingValueList.size() == mCityNameValueList.size()) {
						service.writeCasioCityName(mCityNameValueList.get(mWriteDstSettingIndex));
					}
					else {
						// DST settings are written one at a time. Each write callback advances the
						// index until the list is exhausted.
						if (++mWriteDstSettingIndex < mDstSettingValueList.size()) { // 複数のDST設定を書き込む場合
							service.writeCasioDstSetting(mDstSettingValueList.get(mWriteDstSettingIndex));
						} else {
							if (!mLocationAndRadioInformationValueList.isEmpty()) {
								mWriteLocationAndRadioInformationIndex = 0;
								byte[] targetByte = mLocationAndRadioInformationValueList.get(mWriteLocationAndRadioInformationIndex);
								// A null entry aborts the chain with status 6, the same status
								// used when the service is missing.
								if (targetByte == null) {
									finish(6);
								} else {
									service.writeLocationAndRadioInformation(targetByte);
								}
							} else if (mSettings.mReadAndWriteCityName) {
								service.readCasioCityName((byte) 0x00);
							} else {
								finish(aStatus);
							}
						}
					}
				}

				@Override
				public void onWriteCityName(int aStatus, byte aKind) {
					if (aStatus != 0) {
						finish(aStatus);
						return;
					}
					if (mSettings.mReadAndWriteCityName) {
						// In city name mode the names are written in list order, after the HT and
						// WT names have been read.
						if (++mWriteCityNameIndex < mCityNameValueList.size()) { // 複数の都市名を書き込む場合
							service.writeCasioCityName(mCityNameValueList.get(mWriteCityNameIndex));
						} else {
							if (mSettings.mReadAndWriteSettingForSensor) {
								service.readCasioSettingForSensor();
							} else {
								finish(aStatus);
							}
						}
					}
					else {
						// Without city name reading and writing, each city name write here was
						// paired with a DST setting, so the DST index advances.
						if (++mWriteDstSettingIndex < mDstSettingValueList.size()) { // 複数のDST設定を書き込む場合
							service.writeCasioDstSetting(mDstSettingValueList.get(mWriteDstSettingIndex));
						} else {
							finish(aStatus);
						}
					}
				}

				@Override
				public void onWriteLocationAndRadioInformation(int aStatus) {
					if (aStatus != 0) {
						finish(aStatus);
						return;
					}
					if (++mWriteLocationAndRadioInformationIndex < mLocationAndRadioInformationValueList.size()) {
						byte[] targetByte = mLocationAndRadioInformationValueList.get(mWriteLocationAndRadioInformationIndex);
						if (targetByte == null) {
							finish(6);
						} else {
							service.writeLocationAndRadioInformation(targetByte);
						}
					} else if (mSettings.mReadAndWriteCityName){
						service.readCasioCityName((byte) 0x00);
					} else {
						finish(aStatus);
					}
				}

				@Override
				public void onReadCityName(int aStatus, byte[] aValue) {
					if (aStatus != 0) {
						finish(aStatus);
						return;
					}
					// The HT name is read first with 0x00 and the WT name second with 0x01,
					// matching WATCH_NO_HT and WATCH_NO_WT.
					if (mReadCityNameHT == null) {
						mReadCityNameHT = Arrays.copyOf(aValue, aValue.length);
						service.readCasioCityName((byte) 0x01);
					} else {
						byte[] readCityNameWT = Arrays.copyOf(aValue, aValue.length);
						mReadDstSettingsListener.onReadCityName(DstWatchStateValuesOnSingleValue.this, mReadCityNameHT, readCityNameWT);
						if (mSettings.mForRead) {
							finish(aStatus);
							return;
						}
						// Writes start from index 0. onWriteCityName moves on to the later
						// entries.
						mWriteCityNameIndex = 0;
						if(mCityNameValueList.isEmpty()) {
							finish(aStatus);
							return;
						}
						service.writeCasioCityName(mCityNameValueList.get(0));
					}
				}

				@Override
				public void onReadSettingForSensor(int aStatus, byte[] aValue) {
					if (aStatus != 0) {
						finish(aStatus);
						return;
					}
					final byte[] readSettingForSensor = Arrays.copyOf(aValue, aValue.length);
					mReadDstSettingsListener.onReadSettingForSensor(DstWatchStateValuesOnSingleValue.this, readSettingForSensor);
					// The same array the listener received is written back, so any in-place change
					// the listener makes to it is what gets written.
					service.writeCasioSettingForSensor(readSettingForSensor);
				}

				@Override
				public void onWriteSettingForSensor(int aStatus) {
					if (aStatus != 0) {
						finish(aStatus);
						return;
					}
					if(mSettings.mReadAndWriteSettingForUserProfile) {
						service.readCasioSettingForUserProfile();
					}
					else {
						finish(aStatus);
					}
				}

				@Override
				public void onReadSettingForUserProfile(int aStatus, byte[] aValue) {
					if (aStatus != 0) {
						finish(aStatus);
						return;
					}
					final byte[] readSettingForUserProfile = Arrays.copyOf(aValue, aValue.length);
					mReadDstSettingsListener.onReadSettingForUserProfile(DstWatchStateValuesOnSingleValue.this, readSettingForUserProfile);
					// The same array the listener received is written back, so any in-place change
					// it makes is written.
					service.writeCasioSettingForUserProfile(readSettingForUserProfile);
				}

				@Override
				public void onWriteSettingForUserProfile(int aStatus) {
					if (aStatus != 0) {
						finish(aStatus);
						return;
					}
					if(mSettings.mReadAndWriteTideData) {
						service.readCasioTideData((byte) 0x02);
					}
					else {
						finish(aStatus);
					}
				}

				@Override
				public void onReadTideData(int aStatus, byte aTideIndex, byte[] aValue) {
					if (aStatus != 0) {
						finish(aStatus);
						return;
					}
					final byte[] readTideData = Arrays.copyOf(aValue, aValue.length);
					mReadDstSettingsListener.onReadTideData(DstWatchStateValuesOnSingleValue.this, readTideData);
					// The tide data is read and written with the fixed index 0x02.
					service.writeCasioTideData((byte) 0x02, readTideData);
				}

				@Override
				public void onWriteTideData(int aStatus, byte aTideIndex) {
					// The tide data write is always the last step, whatever its status.
					finish(aStatus);
				}

				/**
				 * 処理の終了を行います
				 * @param aStatus ステータス
				 */
				private void finish(int aStatus) {
					if(aStatus != 0) {
						Log.w(Log.Tag.BLUETOOTH, "failed to requestWriteWfs()");
					}

					// The listener is removed before the caller is notified. Every path in this
					// chain must end in finish(), or the listener stays registered and aListener
					// is never called.
					service.removeListener(this);

					// The connecting-watch cache and the HT DST preference are updated only on
					// success.
					if(aStatus == 0) {
						aConnectWatchClient.updateRemoteValueCacheToConnectingWatchInfo();
						aConnectWatchClient.getWatchPrefs().setWriteWatchHTDstOn(DstWatchStateValuesOnSingleValue.this.isDstStateHTDstOn());
					}

					aListener.onWriteDstWatchStateValues(aStatus);
				}
			});

			// In read-only mode the DST Watch State is not written. The chain starts directly with
			// the two DST setting reads.
			if (mSettings.mForRead) {
				service.readCasioDstSetting();
				return;
			}

			if (mSettings.mIsReadLocationAndRadioInformationBeforeWriteDstWatchState) {
				// If location values are already held, the read is skipped and the DST Watch State
				// is written at once.
				if (mLocationAndRadioInformationValueList.isEmpty()) {
					// 先に位置情報・電波時計情報を読み込みます、読み込み後にDST Watch Stateの書き込みが実行されます
					service.readLocationAndRadioInformation((byte) 0x00);
					return;
				}
			}

			// DST Watch State の書き込みを要求
			service.writeCasioDstWatchState(mDstWatchStateValue);
		}
	}

	/**
	 * DST設定の読み込み・書き込み操作のためのコールバック.
	 */
	private static abstract class OnReadDstSettingsListenerBase<T extends DstWatchStateValues> {

		/**
		 * @param aDstWatchStateValues 対象のDST Watch Stateの値
		 * @param aDstSettingValues1 読み込み成功した1件目のDST設定のBLE値
		 * @param aDstSettingValues2 読み込み成功した2件目のDST設定のBLE値
		 * @param aLocationAndRadioInformationValues 位置情報・電波時計情報のBLE値
		 * @param aNext 呼び出し元の処理を継続するコールバック
		 */
		public void onReadDstSettings(T aDstWatchStateValues, byte[] aDstSettingValues1, byte[] aDstSettingValues2, List<byte[]> aLocationAndRadioInformationValues, Runnable aNext) {
			// The first read goes before the second, in the order they were received.
			List<byte[]> dstValues = new ArrayList<>();
			dstValues.add(aDstSettingValues1);
			dstValues.add(aDstSettingValues2);
			onReadDstSettings(aDstWatchStateValues, dstValues, aNext);
		}

		/**
		 * @param aDstWatchStateValues 対象のDST Watch Stateの値
		 * @param aDstSettingValues 読み込み成功したDST設定のBLE値
		 * @param aNext 呼び出し元の処理を継続するコールバック
		 */
		public void onReadDstSettings(T aDstWatchStateValues, List<byte[]> aDstSettingValues, Runnable aNext) {
			// Overrides must call aNext.run() to let the caller continue.
			aNext.run();
		}

		/**
		 * このコールバックで次の処理へ継続する場合は、{@link Runnable#run()}を呼び出す必要があります.
		 *
		 * @param aDstWatchStateValues 対象のDST Watch Stateの値
		 * @param aDstSettingValues 書き込み成功したDST設定のBLE値
		 * @param aNext 呼び出し元の処理を継続するコールバック
		 */
		public void onWriteDstSettings(T aDstWatchStateValues, List<byte[]> aDstSettingValues, Runnable aNext) {
			aNext.run();
		}

		/**
		 * このコールバックで次の処理へ継続する場合は、{@link Runnable#run()}を呼び出す必要があります.
		 *
		 * @param aDstWatchStateValues 対象のDST Watch Stateの値
		 * @param aDstSettingValues 書き込み成功したDST設定のBLE値
		 * @param aNext 呼び出し元の処理を継続するコールバック
		 */
		public void onWriteDstWatchStates(T aDstWatchStateValues, List<byte[]> aDstSettingValues, Runnable aNext) {
			aNext.run();
		}

		/**
		 * @param aDstWatchStateValues 対象のDST Watch Stateの値
		 * @param aDstSettingValues1 1つ目のBLE値のリスト
		 * @param aCityNameValues1 2つ目のBLE値のリスト
		 */
		public void onReadDstWatchStateAndRadioInformation(T aDstWatchStateValues, List<byte[]> aDstSettingValues1, List<byte[]> aCityNameValues1) {

		}

		/**
		 * @param aDstWatchStateValues 対象のDST Watch Stateの値
		 * @param aCityNameValues1 HTの都市名のBLE値
		 * @param aCityNameValues2 WTの都市名のBLE値
		 */
		public void onReadCityName(T aDstWatchStateValues, byte[] aCityNameValues1, byte[] aCityNameValues2) {}

		/**
		 * @param aDstWatchStateValues 対象のDST Watch Stateの値
		 * @param aCityNameValues 読み込み成功した都市名のBLE値
		 */
		public void onReadCityName(T aDstWatchStateValues, List<byte[]> aCityNameValues) {}


		public void onReadSettingForSensor(T aDstWatchStateValues, byte[] aSettingForSensorValues) {}

		public void onReadSettingForUserProfile(T aDstWatchStateValues, byte[] aSettingForUserProfileValues) {}

		public void onReadTideData(T aDstWatchStateValues, byte[] aTideDataValues) {}
	}

	/**
	 * DST設定の書き込み操作の結果を取得するためのコールバック.
	 */
	public interface IOnWriteDstWatchStateValuesListener {

		/**
		 * @param aStatus {@code 0}の場合に成功を意味します
		 */
		void onWriteDstWatchStateValues(int aStatus);

	}

    /**
     * Each DST watch state value covers two watches, one per slot. Slot 0 uses bytes 2 and 4, and
     * slot 1 uses bytes 3 and 6.
     */
    private static final class DstWatchStateValuesOnWT5City extends DstWatchStateValues {

        protected static final int WATCH_NO_WT1 = 1;
        protected static final int WATCH_NO_WT2 = 2;
        protected static final int WATCH_NO_WT3 = 3;
        protected static final int WATCH_NO_WT4 = 4;
        protected static final int WATCH_NO_WT5 = 5;

        /**
         * Copy-on-write lists let the getters loop over a stable snapshot while the read callbacks
         * keep adding entries.
         */
        private final List<byte[]> mDstWatchStateValueList = new CopyOnWriteArrayList<>();
        private final List<byte[]> mDstSettingValueList;
        private final List<byte[]> mCityNameValueList;
        private final List<byte[]> mLocationAndRadioInformationValueList;

        private final DstWatchStateSettings mSettings;
        private final OnReadDstSettingsListenerBase<DstWatchStateValuesOnWT5City> mReadDstSettingsListener;

        private DstWatchStateValuesOnWT5City(byte[] aDstWatchStateValue,
                                    DstWatchStateSettings aSettings,
                                    OnReadDstSettingsListenerBase<DstWatchStateValuesOnWT5City> aReadDstSettingsListener) {
            mDstWatchStateValueList.add(aDstWatchStateValue);
            mDstSettingValueList = new CopyOnWriteArrayList<>();
            mCityNameValueList = new CopyOnWriteArrayList<>();
            mLocationAndRadioInformationValueList = new CopyOnWriteArrayList<>();
            mSettings = aSettings;
            mReadDstSettingsListener = aReadDstSettingsListener;
        }

        @Override
        public boolean isDstStateHTAuto() {
            // Only slot 0 is checked for the home time watch here, unlike isDstStateDstOn. If no
            // value names it, auto is assumed.
            for (byte[] dstWatchState : mDstWatchStateValueList) {
                if (getDstWatchStateWatchNo(dstWatchState, DWS_INDEX_WATCH_NO_HT) == WATCH_NO_HT) {
                    return isDstWatchStateDstStateAuto(dstWatchState, DWS_INDEX_DST_STATE_HT, mSettings.mUseAutoRep);
                }
            }
            return true;
        }

        @Override
        public boolean isDstStateHTDstOn() {
            return isDstStateDstOn(WATCH_NO_HT);
        }

        /**
         * Returns the DST-on state from the first value that names aWatchNo in either slot, or
         * false if none does.
         */
        public boolean isDstStateDstOn(int aWatchNo) {
            for (byte[] dstWatchState : mDstWatchStateValueList) {
                if (getDstWatchStateWatchNo(dstWatchState, DWS_INDEX_WATCH_NO_HT) == aWatchNo) {
                    return isDstWatchStateDstStateDstOn(dstWatchState, DWS_INDEX_DST_STATE_HT);
                } else if (getDstWatchStateWatchNo(dstWatchState, DWS_INDEX_WATCH_NO_WT) == aWatchNo) {
                    return isDstWatchStateDstStateDstOn(dstWatchState, DWS_INDEX_DST_STATE_WT);
                }
            }
            return false;
        }

        /**
         * Returns the city number for aWatchNo, or -1 if no held value names that watch.
         */
        public int getCityNo(int aWatchNo) {
            for (byte[] dstWatchState : mDstWatchStateValueList) {
                if (getDstWatchStateWatchNo(dstWatchState, DWS_INDEX_WATCH_NO_HT) == aWatchNo) {
                    return getDstWatchStateCityNo(dstWatchState, DWS_INDEX_CITY_NO_1);
                } else if (getDstWatchStateWatchNo(dstWatchState, DWS_INDEX_WATCH_NO_WT) == aWatchNo) {
                    return getDstWatchStateCityNo(dstWatchState, DWS_INDEX_CITY_NO_2);
                }
            }
            return -1;
        }

        private void clearDstWatchStateValue() {
            mDstWatchStateValueList.clear();
        }

        private void addDstWatchStateValue(byte[] aDstWatchStateValue) {
            mDstWatchStateValueList.add(aDstWatchStateValue);
        }

        private void clearDstSettingValue() {
            mDstSettingValueList.clear();
        }

        private void addDstSettingValue(byte[] aDstSettingValue) {
            mDstSettingValueList.add(aDstSettingValue);
        }

        private void clearLocationAndRadioInformationValue() {
            mLocationAndRadioInformationValueList.clear();
        }

        private void addLocationAndRadioInformationValue(byte[] aLocationAndRadioInformationValue) {
            mLocationAndRadioInformationValueList.add(aLocationAndRadioInformationValue);
        }

        private void clearCityNameValue() {
            mCityNameValueList.clear();
        }

        private void addCityNameValue(byte[] aCityNameValue) {
            mCityNameValueList.add(aCityNameValue);
        }

        private void dump() {
            Log.d(Log.Tag.BLUETOOTH, "DstWatchStateValues for 5 wt city ---");
            for (byte[] dstWatchStateValue : mDstWatchStateValueList) {
                Log.d(Log.Tag.BLUETOOTH, "   DST Watch State: " + CasioLibUtil.toHexString(dstWatchStateValue));
            }
            int list_len = mDstSettingValueList.size();
            for (int i = 0; i < list_len; i++) {
                Log.d(Log.Tag.BLUETOOTH, "   DST Setting: " + CasioLibUtil.toHexString(mDstSettingValueList.get(i)));
                // City names are printed only when there is one per DST setting. Otherwise they
                // would not line up by index.
                if (mCityNameValueList.size() == list_len) {
                    Log.d(Log.Tag.BLUETOOTH, "   City Name  : " + CasioLibUtil.toHexString(mCityNameValueList.get(i)));
                }
            }
            for (byte[] locationAndRadioInformationValue : mLocationAndRadioInformationValueList) {
                Log.d(Log.Tag.BLUETOOTH, "   Location & Radio Info: " + CasioLibUtil.toHexString(locationAndRadioInformationValue));
            }
        }

        @Override
        public void requestWriteWfs(ConnectWatchClient aConnectWatchClient, IOnWriteDstWatchStateValuesListener aListener) {
            Log.d(Log.Tag.BLUETOOTH, "DstWatchStateValuesOnWT5City.requestWriteWfs()");
            RemoteCasioWatchFeaturesService service = aConnectWatchClient.getCasioWatchFeaturesService();
            if (service == null) {
                // Service 発見していなかったら rediscover() したほうがいいかも？
                Log.d(Log.Tag.BLUETOOTH, "not found CASIO Watch Features Service.");
                // Result 6 is reported when the features service is not available. Nothing is read
                // or written in that case.
                aListener.onWriteDstWatchStateValues(6);
                return;
            }

            service.addListener(new RemoteCasioWatchFeaturesService.RemoteWatchFeatureServiceListenerBase() {

                private int mWriteDstWatchStateIndex = 0;
                private int mWriteDstSettingIndex = 0;
                private int mWriteLocationAndRadioInformationIndex = 0;
                private int mWriteCityNameIndex = 0;

                @Override
                public void onWriteDstWatchState(int aResult) {
                    // Any nonzero result ends the whole chain at once and is passed on through
                    // finish().
                    if (aResult != 0) {
                        finish(aResult);
                        return;
                    }
                    // The index is incremented before the check, so entry 0 must already have been
                    // written when this callback arrives.
                    if (++mWriteDstWatchStateIndex < mDstWatchStateValueList.size()) {
                        service.writeCasioDstWatchState(mDstWatchStateValueList.get(mWriteDstWatchStateIndex));
                    } else {
                        service.readCasioDstSetting();
                    }
                }

                @Override
                public void onReadDstWatchState(int aResult, byte[] aDstWatchState) {
                    if (aResult != 0) {
                        finish(aResult);
                        return;
                    }
                    mDstWatchStateValueList.add(aDstWatchState);
                    // The constructor already put one value in this list, so this reads two more
                    // and the chain continues once three are held.
                    if (mDstWatchStateValueList.size() < 3) {// Read Dst Watch State 全部読みこんだのか？
                        service.readCasioDstWatchState();
                    } else if (mSettings.mSetLocationAndRadioInformation) {
                        // 電波時計の Location And Radio Information をすべて読み込む。
                        service.readLocationAndRadioInformation(getNextWatchNoFromListSize(mLocationAndRadioInformationValueList.size()));
                    } else {
                        // 読み込んだ情報を受け取る。
                        mReadDstSettingsListener.onReadDstWatchStateAndRadioInformation(DstWatchStateValuesOnWT5City.this, new ArrayList<>(mDstWatchStateValueList), new ArrayList<>(mLocationAndRadioInformationValueList));
                        // 書き込み
                        mWriteDstWatchStateIndex = 0;
                        // The index is reset before writing. onWriteDstWatchState then walks every
                        // held value, including the one passed to the constructor.
                        service.writeCasioDstWatchState(mDstWatchStateValueList.get(mWriteDstWatchStateIndex));
                    }
                }

                @Override
                public void onReadLocationAndRadioInformation(int aResult, byte[] aLocationAndRadioInformation) {
                    if (aResult != 0) {
                        finish(aResult);
                        return;
                    }

                    mLocationAndRadioInformationValueList.add(aLocationAndRadioInformation);

                    // read 済みの電波時計数を調べて次の watchNo を決める
                    byte nextWatchNo = getNextWatchNoFromListSize(mLocationAndRadioInformationValueList.size());
                    if (nextWatchNo >= 0) {// まだ Location And Radio Information を全部読み込んでいなかったら、次の電波時計の Location And Radio Information を読み込む。
                        service.readLocationAndRadioInformation(nextWatchNo);
                    } else {// 読み込んだ情報を受け取る
                        mReadDstSettingsListener.onReadDstWatchStateAndRadioInformation(DstWatchStateValuesOnWT5City.this, new ArrayList<>(mDstWatchStateValueList), new ArrayList<>(mLocationAndRadioInformationValueList));
                        // 書き込み
                        mWriteDstWatchStateIndex = 0;
                        service.writeCasioDstWatchState(mDstWatchStateValueList.get(mWriteDstWatchStateIndex));
                    }
                }

                @Override
                public void onReadDstSetting(int aResult, byte[] aDstSetting) {
                    if (aResult != 0) {
                        finish(aResult);
                        return;
                    }
                    mDstSettingValueList.add(aDstSetting);
                    int nextWatchNo = getNextWatchNoFromListSize(mDstSettingValueList.size());
                    if (nextWatchNo >= 0) {
                        service.readCasioDstSetting();
                    } else {
                        // Writing the DST settings waits until the listener runs this Runnable. If
                        // it never runs, the chain stops and aListener is never called.
                        mReadDstSettingsListener.onReadDstSettings(DstWatchStateValuesOnWT5City.this, new ArrayList<>(mDstSettingValueList), new Runnable() {
                            @Override
                            public void run() {
                                // 書き込み
                                mWriteDstSettingIndex = 0;
                                service.writeCasioDstSetting(mDstSettingValueList.get(mWriteDstSettingIndex));
                            }
                        });
                    }
                }

                @Override
                public void onWriteDstSetting(int aResult) {
                    if (aResult != 0) {
                        finish(aResult);
                        return;
                    }
                    if (++mWriteDstSettingIndex < mDstSettingValueList.size()) {
                        service.writeCasioDstSetting(mDstSettingValueList.get(mWriteDstSettingIndex));
                    } else if (!mLocationAndRadioInformationValueList.isEmpty()) {
                        mWriteLocationAndRadioInformationIndex = 0;
                        service.writeLocationAndRadioInformation(mLocationAndRadioInformationValueList.get(mWriteLocationAndRadioInformationIndex));
                    } else {
                        if (mSettings.mReadAndWriteCityName) {
                            service.readCasioCityName((byte) 0);
                        } else {
                            finish(aResult);
                        }
                    }
                }

                @Override
                public void onWriteLocationAndRadioInformation(int aResult) {
                    if (aResult != 0) {
                        finish(aResult);
                        return;
                    }
                    if (++mWriteLocationAndRadioInformationIndex < mLocationAndRadioInformationValueList.size()) {
                        service.writeLocationAndRadioInformation(mLocationAndRadioInformationValueList.get(mWriteLocationAndRadioInformationIndex));
                    } else {
                        if (mSettings.mReadAndWriteCityName) {
                            service.readCasioCityName((byte) 0);
                        } else {
                            finish(aResult);
                        }
                    }
                }

                @Override
                public void onReadCityName(int aResult, byte[] aCityName) {
                    if (aResult != 0) {
                        finish(aResult);
                        return;
                    }
                    mCityNameValueList.add(aCityName);
                    // City names are read for indexes 0 to 5, using the current list size as the
                    // next index.
                    if (mCityNameValueList.size() < 6) {// まだ city name を読み込んでいなかったら、次の city name を読み込む。
                        service.readCasioCityName((byte) mCityNameValueList.size());
                    } else {// 書き込み
                        mReadDstSettingsListener.onReadCityName(DstWatchStateValuesOnWT5City.this, new ArrayList<>(mCityNameValueList));
                        // 書き込み
                        mWriteCityNameIndex = 0;
                        service.writeCasioCityName(mCityNameValueList.get(mWriteCityNameIndex));
                    }
                }

                @Override
                public void onWriteCityName(int aResult, byte aCityNameIndex) {
                    if (aResult != 0) {
                        finish(aResult);
                        return;
                    }
                    if (++mWriteCityNameIndex < mCityNameValueList.size()) {// まだ city name を書き込んでいなかったら、次の city name を書き込む。
                        service.writeCasioCityName(mCityNameValueList.get(mWriteCityNameIndex));
                    } else {// 終了
                        finish(aResult);
                    }
                }

                // The listener is removed before aListener is called, so a new request started
                // from that callback does not also notify this one.
                private void finish(int aResult) {
                    if (aResult != 0) {
                        Log.w(Log.Tag.BLUETOOTH, "failed to requestWriteWfs()");
                    }
                    service.removeListener(this);
                    if (aResult == 0) {
                        // On success, the cache and the stored HT DST-on flag are updated from the
                        // values that were just written.
                        aConnectWatchClient.updateRemoteValueCacheToConnectingWatchInfo();
                        aConnectWatchClient.getWatchPrefs().setWriteWatchHTDstOn(isDstStateHTDstOn());
                    }
                    aListener.onWriteDstWatchStateValues(aResult);
                }

            });
            // Starts the chain driven by the listener above: read DST watch states, optionally
            // read location and radio info, write the DST watch states, read and write DST
            // settings, write any location and radio info, then optionally read and write city
            // names.
            service.readCasioDstWatchState();
        }

        /**
         * Maps how many entries have been read to the next watch number to request. Sizes 0 to 5
         * are returned as-is and anything else gives -1, which ends the read loops. For example,
         * after the sixth entry arrives the size is 6 and the result is -1, so six entries (watch
         * numbers 0 to 5) are read in all.
         */
        private byte getNextWatchNoFromListSize(int listSize) {
            return (listSize >= 0 && listSize <= 5) ? (byte) listSize : (byte)-1;
        }

    }
    /** 2WT-CITY */
    private static final class DstWatchStateValuesOnWT2City extends DstWatchStateValues {
        /**
         * Unit numbers for city name reads. Cities use 0 to 2 and their three letter codes use 6
         * to 8.
         */
        protected static final int WATCH_NO_HT_THREE_LETTER_CODE = 0x06;
        protected static final int WATCH_NO_WT1 = 0x01;
        protected static final int WATCH_NO_WT1_THREE_LETTER_CODE = 0x07;
        protected static final int WATCH_NO_WT2 = 0x02;
        protected static final int WATCH_NO_WT2_THREE_LETTER_CODE = 0x08;
        /** List of DST Watch State values */
        private final List<byte[]> mDstWatchStateValueList = new CopyOnWriteArrayList<>();
        /** List of DST Settings */
        private final List<byte[]> mDstSettingValueList;
        /** List of Location and Radio Information */
        private final List<byte[]> mLocationAndRadioInformationValueList;
        /** List of City Names */
        private final List<byte[]> mCityNameValueList;

        private final DstWatchStateSettings mSettings;
        /**
         * Receives copies of what was read before each write step, and for DST settings it also
         * controls when writing continues.
         */
        private final OnReadDstSettingsListenerBase<DstWatchStateValuesOnWT2City>
                mReadDstSettingsListener;

        /**
         * Constructor
         *
         * @param aValue byte array of the DST Watch State value
         */
        private DstWatchStateValuesOnWT2City(final byte[] aValue,
                                             final DstWatchStateSettings aSettings,
                                             final OnReadDstSettingsListenerBase<
                                                     DstWatchStateValuesOnWT2City> aListener) {
            // The constructor's value counts as the first entry, so with it still present the read
            // chain needs only one more read to reach two.
            mDstWatchStateValueList.add(aValue);
            mDstSettingValueList = new CopyOnWriteArrayList<byte[]>();
            mCityNameValueList = new CopyOnWriteArrayList<byte[]>();
            mLocationAndRadioInformationValueList = new CopyOnWriteArrayList<byte[]>();
            mSettings = aSettings;
            mReadDstSettingsListener = aListener;
        }

        @Override
        public boolean isDstStateHTAuto() {
            // Only the first watch number slot of each entry is checked. The auto state for that
            // slot is at offset 2.
            for (byte[] value : mDstWatchStateValueList) {
                if (getDstWatchStateWatchNo(value, DWS_INDEX_WATCH_NO_HT) == WATCH_NO_HT) {
                    return isDstWatchStateDstStateAuto(value, DWS_INDEX_DST_STATE_HT,
                            mSettings.mUseAutoRep);
                }
            }
            // If no entry names the home time, the state is reported as auto.
            return true;
        }

        @Override
        public boolean isDstStateHTDstOn() {
            return isDstStateDstOn(WATCH_NO_HT);
        }

        /**
         * Each entry describes two watches. The watch number at slot 0 pairs with the DST state at
         * offset 2, and the one at slot 1 pairs with offset 3. The first matching entry in list
         * order wins.
         */
        public boolean isDstStateDstOn(int aWatchNo) {
            for (byte[] value : mDstWatchStateValueList) {
                if (getDstWatchStateWatchNo(value, DWS_INDEX_WATCH_NO_HT) == aWatchNo) {
                    return isDstWatchStateDstStateDstOn(value, DWS_INDEX_DST_STATE_HT);
                }
                else if (getDstWatchStateWatchNo(value, DWS_INDEX_WATCH_NO_WT) == aWatchNo) {
                    return isDstWatchStateDstStateDstOn(value, DWS_INDEX_DST_STATE_WT);
                }
            }
            return false;
        }

        /**
         * The city number is at offset 4 for slot 0 and at offset 6 for slot 1. Returns -1 when no
         * entry names the watch.
         */
        public int getCityNo(int aWatchNo) {
            for (byte[] value : mDstWatchStateValueList) {
                if (getDstWatchStateWatchNo(value, DWS_INDEX_WATCH_NO_HT) == aWatchNo) {
                    return getDstWatchStateCityNo(value, DWS_INDEX_CITY_NO_1);
                }
                else if (getDstWatchStateWatchNo(value, DWS_INDEX_WATCH_NO_WT) == aWatchNo) {
                    return getDstWatchStateCityNo(value, DWS_INDEX_CITY_NO_2);
                }
            }
            return -1;
        }

        /** Clear DstWatchState Value List. */
        private void clearDstWatchStateValue() {
            mDstWatchStateValueList.clear();
        }

        private void addDstWatchStateValue(final byte[] aValue) {
            mDstWatchStateValueList.add(aValue);
        }

        /** Clear DstSetting Value List. */
        private void clearDstSettingValue() {
            mDstSettingValueList.clear();
        }

        private void addDstSettingValue(final byte[] aValue) {
            mDstSettingValueList.add(aValue);
        }

        /** Clear Location And Radio Information Value List. */
        private void clearLocationAndRadioInformationValue() {
            mLocationAndRadioInformationValueList.clear();
        }

        private void addLocationAndRadioInformationValue(final byte[] aValue) {
            mLocationAndRadioInformationValueList.add(aValue);
        }

        /** Clear CityName Value List. */
        private void clearCityNameValue() {
            mCityNameValueList.clear();
        }

        private void addCityNameValue(final byte[] aValue) {
            mCityNameValueList.add(aValue);
        }

        private void dump() {
            Log.d(Tag.BLUETOOTH, "DstWatchStateValues for 2 wt city ---");
            for (byte[] value : mDstWatchStateValueList)
                Log.d(Tag.BLUETOOTH, "   DST Watch State: " + CasioLibUtil.toHexString(value));
            for (byte[] value : mDstSettingValueList)
                Log.d(Tag.BLUETOOTH, "   DST Setting: " + CasioLibUtil.toHexString(value));
            for (byte[] value : mLocationAndRadioInformationValueList)
                Log.d(Tag.BLUETOOTH, "   Location & Radio Info: " + CasioLibUtil.toHexString(value));
            for (byte[] value : mCityNameValueList)
                Log.d(Tag.BLUETOOTH, "   City Name  : " + CasioLibUtil.toHexString(value));
        }

        /**
         * Runs one chain of callbacks and reports exactly once through aListener, either from
         * finish or from the missing-service case. The order is: read DST watch state, read
         * location and radio info, write DST watch state, read DST settings, write DST settings,
         * write location and radio info, then optionally read and write city names. Each step
         * starts from the callback of the previous one, so only one request is in flight at a
         * time.
         */
        @Override // DstWatchStateValues
        public void requestWriteWfs(final ConnectWatchClient aClient,
                                    final IOnWriteDstWatchStateValuesListener aListener) {
            Log.d(Tag.BLUETOOTH, "DstWatchStateValuesOnWT2City.requestWriteWfs()");
            final RemoteCasioWatchFeaturesService service =
                    aClient.getCasioWatchFeaturesService();
            if (service == null) {
                Log.d(Tag.BLUETOOTH, "not found CASIO Watch Features Service.");
                // Nothing was read or written, and no listener was added.
                aListener.onWriteDstWatchStateValues(BluetoothGatt.GATT_REQUEST_NOT_SUPPORTED);
                return;
            }
            // The listener is added before the first read at the end of this method, so that
            // read's callback is not missed. The indexes below belong to this run only.
            service.addListener(new RemoteCasioWatchFeaturesService.RemoteWatchFeatureServiceListenerBase() {
                private int mWriteDstWatchStateIndex = 0;
                private int mWriteDstSettingIndex = 0;
                private int mWriteLocationAndRadioInformationIndex = 0;
                private int mWriteCityNameIndex = 0;

                @Override // RemoteWatchFeatureServiceListenerBase
                public void onReadDstWatchState(int aStatus, byte[] aValue) {
                    Log.d(Tag.BLUETOOTH, "DstWatchStateValuesOnWT2City.requestWriteWfs()>onReadDstWatchState() aStatus=" + aStatus);
                    if (aStatus != BluetoothGatt.GATT_SUCCESS) {
                        finish(aStatus);
                    }
                    else {
                        mDstWatchStateValueList.add(aValue);
                        // Stops reading once the list holds two entries, counting any already
                        // present.
                        if (mDstWatchStateValueList.size() < 2) {
                            service.readCasioDstWatchState();
                        }
                        else {
                            // Start Read Location and Radio Information.
                            service.readLocationAndRadioInformation(
                                    getNextWatchNoFromListSize(
                                            mLocationAndRadioInformationValueList.size()));
                        }
                    }
                }

                @Override // RemoteWatchFeatureServiceListenerBase
                public void onReadLocationAndRadioInformation(int aStatus, byte[] aValue) {
                    Log.d(Tag.BLUETOOTH, "DstWatchStateValuesOnWT2City.requestWriteWfs()>onReadLocationAndRadioInformation() aStatus=" + aStatus);
                    if (aStatus != BluetoothGatt.GATT_SUCCESS) {
                        finish(aStatus);
                    }
                    else {
                        mLocationAndRadioInformationValueList.add(aValue);
                        // After 1, 2 and 3 entries this gives watch 1, watch 2 and then -1, so
                        // watches 0 to 2 are read, three reads in all.
                        byte watchNo = getNextWatchNoFromListSize(
                                mLocationAndRadioInformationValueList.size());
                        if (watchNo >= 0) {
                            service.readLocationAndRadioInformation(watchNo);
                        }
                        else {
                            // The listener gets copies, so changes it makes to them do not reach
                            // the values written below.
                            mReadDstSettingsListener.onReadDstWatchStateAndRadioInformation(
                                    DstWatchStateValuesOnWT2City.this,
                                    new ArrayList<>(mDstWatchStateValueList),
                                    new ArrayList<>(mLocationAndRadioInformationValueList));
                            // The values just read are written back in the order they were read.
                            mWriteDstWatchStateIndex = 0;
                            service.writeCasioDstWatchState(
                                    mDstWatchStateValueList.get(mWriteDstWatchStateIndex));
                        }
                    }
                }

                @Override // RemoteWatchFeatureServiceListenerBase
                public void onWriteDstWatchState(int aStatus) {
                    Log.d(Tag.BLUETOOTH, "DstWatchStateValuesOnWT2City.requestWriteWfs()>onWriteDstWatchState() aStatus=" + aStatus);
                    if (aStatus != BluetoothGatt.GATT_SUCCESS) {
                        finish(aStatus);
                    }
                    else {
                        mWriteDstWatchStateIndex++;
                        if (mWriteDstWatchStateIndex < mDstWatchStateValueList.size()) {
                            service.writeCasioDstWatchState(
                                    mDstWatchStateValueList.get(mWriteDstWatchStateIndex));
                        }
                        else {
                            // Writing DST settings only starts after every DST watch state write
                            // has succeeded.
                            service.readCasioDstSetting();
                        }
                    }
                }

                @Override // RemoteWatchFeatureServiceListenerBase
                public void onReadDstSetting(int aStatus, byte[] aValue) {
                    Log.d(Tag.BLUETOOTH, "DstWatchStateValuesOnWT2City.requestWriteWfs()>onReadDstSetting() aStatus=" + aStatus + ", aValue=" + CasioLibUtil.toHexString(aValue));
                    if (aStatus != BluetoothGatt.GATT_SUCCESS) {
                        finish(aStatus);
                    }
                    else {
                        mDstSettingValueList.add(aValue);
                        // readCasioDstSetting takes no watch number. Here the watch number only
                        // counts reads, so reading stops after three settings.
                        byte watchNo = getNextWatchNoFromListSize(
                                mDstSettingValueList.size());
                        Log.d(Tag.BLUETOOTH, "DstWatchStateValuesOnWT2City.requestWriteWfs()>onReadDstSetting() getNextWatchNoFromListSize=" + watchNo);
                        if (watchNo >= 0) {
                            service.readCasioDstSetting();
                        }
                        else {
                            // Writing continues only when the listener runs this Runnable. Until
                            // it does, the chain waits and aListener is not called.
                            mReadDstSettingsListener.onReadDstSettings(
                                    DstWatchStateValuesOnWT2City.this,
                                    new ArrayList<>(mDstSettingValueList),
                                    new Runnable() {
                                        @Override
                                        public void run() {
                                            mWriteDstSettingIndex = 0;
                                            service.writeCasioDstSetting(
                                                    mDstSettingValueList.get(mWriteDstSettingIndex));
                                        }
                            });
                        }
                    }
                }

                @Override // RemoteWatchFeatureServiceListenerBase
                public void onWriteDstSetting(int aStatus) {
                    Log.d(Tag.BLUETOOTH, "DstWatchStateValuesOnWT2City.requestWriteWfs()>onWriteDstSetting() aStatus=" + aStatus);
                    if (aStatus != BluetoothGatt.GATT_SUCCESS) {
                        finish(aStatus);
                    }
                    else {
                        mWriteDstSettingIndex++;
                        if (mWriteDstSettingIndex < mDstSettingValueList.size()) {
                            service.writeCasioDstSetting(
                                    mDstSettingValueList.get(mWriteDstSettingIndex));
                        }
                        else {
                            // Start Write Location and Radio Information.
                            mWriteLocationAndRadioInformationIndex  = 0;
                            // The list holds the three entries read before the DST watch state
                            // writes.
                            service.writeLocationAndRadioInformation(
                                    mLocationAndRadioInformationValueList.get(
                                            mWriteLocationAndRadioInformationIndex));
                        }
                    }
                }

                @Override // RemoteWatchFeatureServiceListenerBase
                public void onWriteLocationAndRadioInformation(int aStatus) {
                    Log.d(Tag.BLUETOOTH, "DstWatchStateValuesOnWT2City.requestWriteWfs()>onWriteLocationAndRadioInformation() aStatus=" + aStatus);
                    if (aStatus != BluetoothGatt.GATT_SUCCESS) {
                        finish(aStatus);
                    }
                    else {
                        // Continue Write Location and Radio Information
                        mWriteLocationAndRadioInformationIndex++;
                        if (mWriteLocationAndRadioInformationIndex
                                < mLocationAndRadioInformationValueList.size()) {
                            service.writeLocationAndRadioInformation(
                                    mLocationAndRadioInformationValueList.get(
                                            mWriteLocationAndRadioInformationIndex));
                        }
                        else {
                            // City names are handled only when the settings ask for it. Otherwise
                            // the chain ends here with success.
                            if (mSettings.mReadAndWriteCityName) {
                                // Start Read City Name
                                service.readCasioCityName((byte) 0);
                            }
                            else {
                                finish(aStatus);
                            }
                        }
                    }
                }

                @Override // RemoteWatchFeatureServiceListenerBase
                public void onReadCityName(int aStatus, byte[] aValue) {
                    Log.d(Tag.BLUETOOTH, "DstWatchStateValuesOnWT2City.requestWriteWfs()>onReadCityName() aStatus=" + aStatus);
                    if (aStatus != BluetoothGatt.GATT_SUCCESS) {
                        finish(aStatus);
                    }
                    else {
                        mCityNameValueList.add(aValue);
                        // Six reads cover three cities and their three letter codes.
                        if (mCityNameValueList.size() < 6) {
                            // Next unit alternates between a city (0-2) and its three letter code (6-8).
                            int unit = aValue[0];
                            if (unit < 6) {
                                unit += 6;
                            }
                            else {
                                unit -= 5;
                            }
                            service.readCasioCityName((byte) unit);
                        }
                        else {
                            // Write City Name.
                            mReadDstSettingsListener.onReadCityName(
                                    DstWatchStateValuesOnWT2City.this,
                                    new ArrayList<>(mCityNameValueList));
                            mWriteCityNameIndex  = 0;
                            // Names are written in the order they were read, which is the
                            // alternating unit order.
                            service.writeCasioCityName(
                                    mCityNameValueList.get(mWriteCityNameIndex));
                        }
                    }
                }

                @Override // RemoteWatchFeatureServiceListenerBase
                public void onWriteCityName(int aStatus, byte aUnit) {
                    Log.d(Tag.BLUETOOTH, "DstWatchStateValuesOnWT2City.requestWriteWfs()>onWriteCityName() aStatus=" + aStatus
                            + ", aUnit=" + aUnit + ", mWriteCityNameIndex=" + mWriteCityNameIndex);
                    if (aStatus != BluetoothGatt.GATT_SUCCESS) {
                        finish(aStatus);
                    }
                    else {
                        mWriteCityNameIndex++;
                        if (mWriteCityNameIndex < mCityNameValueList.size()) {
                            service.writeCasioCityName(
                                    mCityNameValueList.get(mWriteCityNameIndex));
                        }
                        else {
                            finish(aStatus);
                        }
                    }
                }

                // Removes this listener before reporting, so later callbacks from the service do
                // not drive this finished chain.
                private void finish(int aStatus) {
                    if (aStatus != BluetoothGatt.GATT_SUCCESS) {
                        Log.w(Tag.BLUETOOTH, "failed to requestWriteWfs()");
                    }
                    service.removeListener(this);
                    // The cache and preferences are updated only on success. The stored home time
                    // DST flag comes from the watch state values collected in this run.
                    if (aStatus == BluetoothGatt.GATT_SUCCESS) {
                        aClient.updateRemoteValueCacheToConnectingWatchInfo();
                        aClient.getWatchPrefs().setWriteWatchHTDstOn(
                                DstWatchStateValuesOnWT2City.this.isDstStateHTDstOn());
                    }
                    aListener.onWriteDstWatchStateValues(aStatus);
                }
            });
            // Starts the chain. Each result arrives in the listener above.
            service.readCasioDstWatchState();
        }

        /**
         * Returns the next watch no to access for the number of values already read.
         * @param aSizeOfReadValues  number of values read
         * @return watchNo, or -1 when all have been read
         */
        private byte getNextWatchNoFromListSize(int aSizeOfReadValues) {
            // A size from 0 to 2 is itself the next watch number. Any other size, including
            // negative ones, means every watch has been accessed.
            if ((0 <= aSizeOfReadValues) && (aSizeOfReadValues <= 2)) {
                return (byte) aSizeOfReadValues;
            }
            return -1;
        }

    }

    /**
     * Callback interface when read {@link DstWatchStateValues}.
     */
    public interface IOnReadDstWatchStateValuesListener {

        /**
         * Callback method when called {@link DstWatchStateValuesReader#requestReadWfs(IOnReadDstWatchStateValuesListener)}.<br>
         * Use <code>status</code> param to judge success or failure.
         *
         */
        void onReadDstWatchStateValues(int status);

    }

    /** Means CASIO watch's DST Watch State characteristic value <code>byte[]</code> data. */
    private static final class DstWatchStateValuesOnQW3599 extends DstWatchStateValues {

        // watch No.
        protected static final int WATCH_NO_WT1 = 1;                // WatchNo1 <- World Time 1

        /**
         * Six is also the unit threshold and offset used to pick the next city name unit in
         * onReadCityName.
         */
        protected static final int WATCH_NO_HT_THREE_LETTER_CODE = 6;       // <- Home Time
        protected static final int WATCH_NO_WT1_THREE_LETTER_CODE = 7;      // <- World Time 1

        private final List<byte[]> mDstWatchStateValueList;
        private final List<byte[]> mDstSettingValueList;
        private final List<byte[]> mCityNameValueList;
        private final List<byte[]> mLocationAndRadioInformationValueList;

        private final DstWatchStateSettings mSettings;
        private final OnReadDstSettingsListenerBase<DstWatchStateValuesOnQW3599> mReadDstSettingsListener;

        /**
         * The list starts with the given value, so it is not empty unless cleared.
         */
        private DstWatchStateValuesOnQW3599(byte[] aDstWatchStateValue, DstWatchStateSettings aSettings, OnReadDstSettingsListenerBase<DstWatchStateValuesOnQW3599> aListener) {
            mDstWatchStateValueList = new CopyOnWriteArrayList<>();
            mDstWatchStateValueList.add(aDstWatchStateValue);
            mDstSettingValueList = new CopyOnWriteArrayList<>();
            mCityNameValueList = new CopyOnWriteArrayList<>();
            mLocationAndRadioInformationValueList = new CopyOnWriteArrayList<>();
            mSettings = aSettings;
            mReadDstSettingsListener = aListener;
        }

        @Override
        public boolean isDstStateHTAuto() {
            // Iterating a CopyOnWriteArrayList walks a snapshot, so callbacks that add values
            // meanwhile cannot cause a ConcurrentModificationException.
            for (byte[] value : mDstWatchStateValueList) {
                if (WATCH_NO_HT == getDstWatchStateWatchNo(value, DWS_INDEX_WATCH_NO_HT)) {
                    // Only the first watch slot is checked for HT here, whereas isDstStateDstOn
                    // also checks the second.
                    return isDstWatchStateDstStateAuto(value, DWS_INDEX_DST_STATE_HT, mSettings.mUseAutoRep);
                }
            }
            // When no value holds HT, the state counts as Auto.
            return true;
        }

        @Override
        public boolean isDstStateHTDstOn() {
            return this.isDstStateDstOn(WATCH_NO_HT);
        }

        /**
         * Checks the first and then the second watch slot of each value, in list order. A match in
         * the first slot is read with index 2 and a match in the second with index 3. Returns
         * false when no value holds aWatchNo.
         */
        public boolean isDstStateDstOn(final int aWatchNo) {
            for (byte[] value : mDstWatchStateValueList) {
                if (aWatchNo == getDstWatchStateWatchNo(value, DWS_INDEX_WATCH_NO_HT)) {
                    return isDstWatchStateDstStateDstOn(value, DWS_INDEX_DST_STATE_HT);
                } else if (aWatchNo == getDstWatchStateWatchNo(value, DWS_INDEX_WATCH_NO_WT)) {
                    return isDstWatchStateDstStateDstOn(value, DWS_INDEX_DST_STATE_WT);
                }
            }
            return false;
        }

        /**
         * Uses the same lookup as isDstStateDstOn, with city No. indexes 4 and 6. -1 means no
         * value holds aWatchNo.
         */
        public int getCityNo(final int aWatchNo) {
            for (byte[] value : mDstWatchStateValueList) {
                if (aWatchNo == getDstWatchStateWatchNo(value, DWS_INDEX_WATCH_NO_HT)) {
                    return getDstWatchStateCityNo(value, DWS_INDEX_CITY_NO_1);
                } else if (aWatchNo == getDstWatchStateWatchNo(value, DWS_INDEX_WATCH_NO_WT)) {
                    return getDstWatchStateCityNo(value, DWS_INDEX_CITY_NO_2);
                }
            }
            return -1;
        }

        private void clearDstWatchStateValue() {
            mDstWatchStateValueList.clear();
        }

        private void addDstWatchStateValue(byte[] aValue) {
            mDstWatchStateValueList.add(aValue);
        }

        private void clearDstSettingValue() {
            mDstSettingValueList.clear();
        }

        private void addDstSettingValue(byte[] aValue) {
            mDstSettingValueList.add(aValue);
        }

        private void clearLocationAndRadioInformationValue() {
            mLocationAndRadioInformationValueList.clear();
        }

        private void addLocationAndRadioInformationValue(byte[] aValue) {
            mLocationAndRadioInformationValueList.add(aValue);
        }

        private void clearCityNameValue() {
            mCityNameValueList.clear();
        }

        private void addCityNameValue(byte[] aValue) {
            mCityNameValueList.add(aValue);
        }

        /** for debug. */
        private void dump() {
            Log.d(Log.Tag.BLUETOOTH, "DstWatchStateValues for QW-3599 ---");
            for (byte[] values : mDstWatchStateValueList) {
                Log.d(Log.Tag.BLUETOOTH, "   DST Watch State: " + CasioLibUtil.toHexString(values));
            }
            for (byte[] values : mDstSettingValueList) {
                Log.d(Log.Tag.BLUETOOTH, "   DST Setting: " + CasioLibUtil.toHexString(values));
            }
            for (byte[] values : mLocationAndRadioInformationValueList) {
                Log.d(Log.Tag.BLUETOOTH, "   Location & Radio Info: " + CasioLibUtil.toHexString(values));
            }
            for (byte[] values : mCityNameValueList) {
                Log.d(Log.Tag.BLUETOOTH, "   City Name  : " + CasioLibUtil.toHexString(values));
            }
        }

        /**
         * Runs one chained sequence. It reads DST Watch State, then location info for watch No. 0
         * and 1, and writes all watch states. It then reads two DST Settings and writes them,
         * writes the location info, and optionally reads four city names and writes them back.
         * aListener gets the final status from finish.
         */
        @Override
        public void requestWriteWfs(final ConnectWatchClient aConnectWatchClient, final IOnWriteDstWatchStateValuesListener aListener) {
            Log.d(Log.Tag.BLUETOOTH, "DstWatchStateValuesOnQW3599.requestWriteWfs()");

            final RemoteCasioWatchFeaturesService service = aConnectWatchClient.getCasioWatchFeaturesService();
            // This is reported with status 6 straight away, and no listener is registered.
            if (null == service) {
                Log.d(Log.Tag.BLUETOOTH, "not found CASIO Watch Features Service.");
                aListener.onWriteDstWatchStateValues(6);
                return;
            }

            // The write indexes live in this listener, so each call starts them at zero.
            service.addListener(new RemoteCasioWatchFeaturesService.RemoteWatchFeatureServiceListenerBase() {

                /** onWriteDstWatchState()でWriteした値の添字. */
                private int mWriteDstWatchStateIndex = 0;

                /** onWriteDstSetting()でWriteした値の添字. */
                private int mWriteDstSettingIndex = 0;

                /** onWriteLocationAndRadioInformation()でWriteした値の添字. */
                private int mWriteLocationAndRadioInformationIndex = 0;

                /** {@link #mCityNameValueList}でWriteした値の添字. */
                private int mWriteCityNameIndex = 0;

                @Override
                public void onReadDstWatchState(int aStatus, byte[] aValue) {
                    Log.d(Log.Tag.BLUETOOTH, "DstWatchStateValuesOnQW3599.requestWriteWfs()>onReadDstWatchState() aStatus=" + aStatus);

                    // Any nonzero status ends the whole sequence through finish. Values already
                    // written are not undone.
                    if (0 != aStatus) {
                        this.finish(aStatus);
                        return;
                    }

                    // This is appended after the value passed to the constructor, so the list now
                    // holds both. Both are written back below in list order.
                    mDstWatchStateValueList.add(aValue);
                    // Nothing in this request clears the list, so when it starts empty, watch No.
                    // 0 is read first.
                    service.readLocationAndRadioInformation(getNextWatchNoFromListSize(mLocationAndRadioInformationValueList.size()));
                }

                @Override
                public void onReadLocationAndRadioInformation(int aStatus, byte[] aValue) {
                    Log.d(Log.Tag.BLUETOOTH, "DstWatchStateValuesOnQW3599.requestWriteWfs()>onReadLocationAndRadioInformation() aStatus=" + aStatus);

                    if (0 != aStatus) {
                        this.finish(aStatus);
                        return;
                    }

                    mLocationAndRadioInformationValueList.add(aValue);
                    // After the first reply the list size is 1, so watch No. 1 is read next. After
                    // the second reply it is 2, which gives -1 and ends the reads.
                    byte watchNo = getNextWatchNoFromListSize(mLocationAndRadioInformationValueList.size());
                    if (0 <= watchNo) {
                        service.readLocationAndRadioInformation(watchNo);
                    } else {
                        // 保持した値から各feature値を復元するため、callback listener経由で通知する
                        mReadDstSettingsListener.onReadDstWatchStateAndRadioInformation(DstWatchStateValuesOnQW3599.this,
                                new ArrayList<>(mDstWatchStateValueList),
                                new ArrayList<>(mLocationAndRadioInformationValueList));

                        // 保持している各値を再WRITE
                        mWriteDstWatchStateIndex = 0;
                        // The listener got new ArrayLists that share these same byte arrays, so
                        // any change it makes to an element reaches the values written here. The
                        // list is not empty at this point because the constructor seeded it.
                        service.writeCasioDstWatchState(mDstWatchStateValueList.get(mWriteDstWatchStateIndex));
                    }
                }

                @Override
                public void onWriteDstWatchState(int aStatus) {
                    Log.d(Log.Tag.BLUETOOTH, "DstWatchStateValuesOnQW3599.requestWriteWfs()>onWriteDstWatchState() aStatus=" + aStatus);

                    if (0 != aStatus) {
                        this.finish(aStatus);
                        return;
                    }

                    // 次の値をwrite or 次の処理へ
                    if (++mWriteDstWatchStateIndex < mDstWatchStateValueList.size()) {
                        // The index is incremented before the comparison, so each value is written
                        // once. The next phase starts only after the last write is acknowledged.
                        service.writeCasioDstWatchState(mDstWatchStateValueList.get(mWriteDstWatchStateIndex));
                    } else {
                        service.readCasioDstSetting();
                    }
                }

                @Override
                public void onReadDstSetting(int aStatus, byte[] aValue) {
                    Log.d(Log.Tag.BLUETOOTH, "DstWatchStateValuesOnQW3599.requestWriteWfs()>onReadDstSetting() aStatus=" + aStatus + ", aValue=" + CasioLibUtil.toHexString(aValue));

                    if (0 != aStatus) {
                        this.finish(aStatus);
                        return;
                    }

                    mDstSettingValueList.add(aValue);
                    // The same size rule applies here. readCasioDstSetting takes no watch No., so
                    // exactly two DST Setting reads are made, and their order is the order of the
                    // replies.
                    byte watchNo = getNextWatchNoFromListSize(mDstSettingValueList.size());
                    Log.d(Log.Tag.BLUETOOTH, "DstWatchStateValuesOnQW3599.requestWriteWfs()>onReadDstSetting() getNextWatchNoFromListSize=" + watchNo);
                    if (0 <= watchNo) {
                        service.readCasioDstSetting();
                    } else {
                        // 保持した値から各feature値を復元するため、callback listener経由で通知する.
                        mReadDstSettingsListener.onReadDstSettings(DstWatchStateValuesOnQW3599.this, new ArrayList<>(mDstSettingValueList), new Runnable() {
                            @Override
                            public void run() {
                                // 保持している各値を再WRITE
                                mWriteDstSettingIndex = 0;
                                // DST Setting writing starts only when the listener runs this
                                // Runnable. Until then the sequence waits, the service listener
                                // stays registered and aListener is not called.
                                Log.d(Log.Tag.BLUETOOTH, "DstWatchStateValuesOnQW3599.requestWriteWfs()>onReadDstSetting() mReadDstSettingsListener.onReadDstSettings mDstSettingValueList.size()=" + mDstSettingValueList.size());
                                service.writeCasioDstSetting(mDstSettingValueList.get(mWriteDstSettingIndex));
                            }
                        });
                    }
                }

                @Override
                public void onWriteDstSetting(int aStatus) {
                    Log.d(Log.Tag.BLUETOOTH, "DstWatchStateValuesOnQW3599.requestWriteWfs()>onWriteDstSetting() aStatus=" + aStatus);

                    if (0 != aStatus) {
                        this.finish(aStatus);
                        return;
                    }

                    // 次の値をwrite or 次の処理へ
                    if (++mWriteDstSettingIndex < mDstSettingValueList.size()) {
                        service.writeCasioDstSetting(mDstSettingValueList.get(mWriteDstSettingIndex));
                    } else {
                        mWriteLocationAndRadioInformationIndex = 0;
                        // The location list holds the two values read earlier, so index 0 exists.
                        service.writeLocationAndRadioInformation(mLocationAndRadioInformationValueList.get(mWriteLocationAndRadioInformationIndex));
                    }
                }

                @Override
                public void onWriteLocationAndRadioInformation(int aStatus) {
                    Log.d(Log.Tag.BLUETOOTH, "DstWatchStateValuesOnQW3599.requestWriteWfs()>onWriteLocationAndRadioInformation() aStatus=" + aStatus);

                    if (0 != aStatus) {
                        this.finish(aStatus);
                        return;
                    }

                    // 次の値をwrite or 次の処理へ
                    if (++mWriteLocationAndRadioInformationIndex < mLocationAndRadioInformationValueList.size()) {
                        service.writeLocationAndRadioInformation(mLocationAndRadioInformationValueList.get(mWriteLocationAndRadioInformationIndex));
                    } else if (mSettings.mReadAndWriteCityName) {
                        // City names are read and written only when
                        // mSettings.mReadAndWriteCityName is set. Otherwise success is reported
                        // right after the location writes.
                        service.readCasioCityName((byte) 0);   // same as unit
                    } else {
                        // aStatus is 0 here, so this reports success.
                        this.finish(aStatus);
                    }
                }

                @Override
                public void onReadCityName(int aStatus, byte[] aValue) {
                    Log.d(Log.Tag.BLUETOOTH, "DstWatchStateValuesOnQW3599.requestWriteWfs()>onReadCityName() aStatus=" + aStatus);

                    if (0 != aStatus) {
                        this.finish(aStatus);
                        return;
                    }

                    mCityNameValueList.add(aValue);
                    // Four city name values are read in all. Starting from unit 0, and with each
                    // reply's aValue[0] equal to the unit asked for, the units go 0, 6, 1, 7.
                    // aValue must hold at least one byte here.
                    if (mCityNameValueList.size() < 4) {
                        // next unit: below 6 => +6, 6 or more => -5
                        byte unit = aValue[0];
                        if (unit < WATCH_NO_HT_THREE_LETTER_CODE) {
                            unit += WATCH_NO_HT_THREE_LETTER_CODE;
                        } else {
                            unit -= (WATCH_NO_HT_THREE_LETTER_CODE - 1);
                        }
                        service.readCasioCityName(unit);
                    } else {
                        mReadDstSettingsListener.onReadCityName(DstWatchStateValuesOnQW3599.this, new ArrayList<>(mCityNameValueList));

                        // 保持している各値を再WRITE
                        mWriteCityNameIndex = 0;
                        service.writeCasioCityName(mCityNameValueList.get(mWriteCityNameIndex));
                    }
                }

                @Override
                public void onWriteCityName(int aStatus, byte aUnit) {
                    Log.d(Log.Tag.BLUETOOTH, "DstWatchStateValuesOnQW3599.requestWriteWfs()>onWriteCityName() aStatus=" + aStatus + ", aUnit=" + aUnit + ", mWriteCityNameIndex=" + mWriteCityNameIndex);

                    if (0 != aStatus) {
                        this.finish(aStatus);
                        return;
                    }

                    // 次の値をwrite or 次の処理へ
                    if (++mWriteCityNameIndex < mCityNameValueList.size()) {
                        service.writeCasioCityName(mCityNameValueList.get(mWriteCityNameIndex));
                    } else {
                        this.finish(aStatus);
                    }
                }

                private void finish(int aStatus) {
                    if (0 != aStatus) {
                        Log.w(Log.Tag.BLUETOOTH, "failed to requestWriteWfs()");
                    }

                    // The listener is removed before aListener is called, so no later service
                    // callback reaches this finished sequence.
                    service.removeListener(this);
                    if (0 == aStatus) {
                        aConnectWatchClient.updateRemoteValueCacheToConnectingWatchInfo();
                        // This is evaluated on the lists after the re-reads. The first HT match in
                        // list order wins, so the constructor value is checked before the value
                        // read back.
                        aConnectWatchClient.getWatchPrefs().setWriteWatchHTDstOn(isDstStateHTDstOn());
                    }

                    aListener.onWriteDstWatchStateValues(aStatus);
                }
            });

            // call start
            service.readCasioDstWatchState();
        }

        /**
         * 呼び出し元によって内容の異なるListのサイズから、次に取得するWatchNoを取得する
         * @param aListSize 内容の異なるList
         * @return 次に取得するWatchNO. WatchNo 0 = HT, 1 = WT.
         */
        private byte getNextWatchNoFromListSize(final int aListSize) {
            // Maps a list size to the next watch No.: 0 gives 0 and 1 gives 1. A size of 2, or any
            // other size, gives -1, which callers treat as all values read.
            if (0 <= aListSize && aListSize <= 1) {
                return (byte) aListSize;
            } else {
                return -1;
            }
        }

    }

    /**
     * Reads one DST Watch State and two DST Setting values in one multiple-feature request and
     * reports once through IOnReadDstWatchStateValuesListener.
     */
    public static final class DstWatchStateValuesReader extends RemoteCasioWatchFeaturesService.RemoteWatchFeatureServiceListenerBase {

        private final ConnectWatchClient mConnectWatchClient;
        private final RemoteCasioWatchFeaturesService mWatchFeaturesService;
        private final List<byte[]> mDstWatchStateValueList;
        private final List<byte[]> mDstSettingValueList;
        private IOnReadDstWatchStateValuesListener mListener = null;
        private byte[] mDstWatchStateValue = null;

        public DstWatchStateValuesReader(ConnectWatchClient aConnectWatchClient) {
            mConnectWatchClient = aConnectWatchClient;
            // The service is captured once here. A null service is rejected in requestReadWfs, not
            // in the constructor.
            mWatchFeaturesService = aConnectWatchClient.getCasioWatchFeaturesService();
            mDstWatchStateValueList = new CopyOnWriteArrayList<>();
            mDstSettingValueList = new CopyOnWriteArrayList<>();
        }

        public void requestReadWfs(final IOnReadDstWatchStateValuesListener aListener) {
            // mListener is never cleared, so a reader serves a single request and any further call
            // gets status 6.
            if (null != mListener) {
                Log.w(Log.Tag.BLUETOOTH, "DstWatchSateValuesReader already read request.");
                aListener.onReadDstWatchStateValues(6);
                return;
            }

            if (null == mWatchFeaturesService) {
                Log.w(Log.Tag.BLUETOOTH, "DstWatchSateValuesReader WatchFeaturesService is null.");
                aListener.onReadDstWatchStateValues(6);
                return;
            }

            RemoteCasioMultipleAllFeaturesServer casioMultipleAllFeaturesServer = mConnectWatchClient.getCasioMultipleAllFeaturesServer();
            if (null == casioMultipleAllFeaturesServer) {
                Log.w(Log.Tag.BLUETOOTH, "DstWatchSateValuesReader Multiple all features server is null.");
                aListener.onReadDstWatchStateValues(6);
                return;
            }

            mListener = aListener;
            // The listener is registered before the read request goes out, so no reply can arrive
            // unheard.
            mWatchFeaturesService.addListener(this);
            // DST Watch State, DST Setting x2
            casioMultipleAllFeaturesServer.readRequest(
                    new RemoteCasioMultipleAllFeaturesServer.MultipleRequestParameter()
                            .add((byte) 29)
                            .add((byte) 30)
                            .add((byte) 30));
        }


        // ========================================================================= RemoteWatchFeatureServiceListenerBase Override
        @Override
        public void onReadDstWatchState(int aStatus, byte[] aValue) {
            Log.d(Log.Tag.BLUETOOTH, "DstWatchSateValuesReader onReadDstWatchState() status=" + aStatus + ", value=" + CasioLibUtil.toHexString(aValue));
            if (0 == aStatus) {
                // A null value is stored as an empty array. Copies keep later changes to aValue
                // out of the stored data.
                mDstWatchStateValue = (null!=aValue) ? Arrays.copyOf(aValue, aValue.length) : new byte[0];
                mDstWatchStateValueList.add((null!=aValue) ? Arrays.copyOf(aValue, aValue.length) : new byte[0]);
            }
            notifyOnReadIfNeeded(aStatus);
        }

        @Override
        public void onReadDstSetting(int aStatus, byte[] aValue) {
            Log.d(Log.Tag.BLUETOOTH, "DstWatchSateValuesReader onReadDstSetting() status=" + aStatus + ", value=" + CasioLibUtil.toHexString(aValue));
            if (0 == aStatus) {
                mDstSettingValueList.add((null!=aValue) ? Arrays.copyOf(aValue, aValue.length) : new byte[0]);
            }
            notifyOnReadIfNeeded(aStatus);
        }

        // ========================================================================= Private Methods

        /**
         * 必要なフィーチャー値がすべて取得済みの場合、またはエラーの場合にリスナーへ通知を行う.
         * @param aStatus 受信データに対する処理結果を格納する
         */
        private void notifyOnReadIfNeeded(final int aStatus) {

            if (0 == aStatus) {
                // Success is reported only when one DST Watch State and at least two DST Settings
                // are held, which matches the three reads requested.
                if (!mDstWatchStateValueList.isEmpty() && (2 <= mDstSettingValueList.size())) {
                    mWatchFeaturesService.removeListener(this);
                    mListener.onReadDstWatchStateValues(aStatus);
                }
            } else {
                // Any failure is reported at once and detaches the listener. Values gathered so
                // far stay in the lists.
                mWatchFeaturesService.removeListener(this);
                mListener.onReadDstWatchStateValues(aStatus);
            }
        }

    }

    /**
     * Holds the values written during a requestWriteWfs sequence and the values read back during
     * it.
     */
    private static final class DstWatchStateValuesOnMultiple extends DstWatchStateValues {
        private final DstWatchStateSettings mSettings;
        private final OnReadDstSettingsListenerBase<DstWatchStateValuesOnMultiple> mReadDstSettingsListener;
        private final int mWtSize;
        private byte[] mDstWatchStateValue;
        private byte[] mSettingForSensorValue = null;
        private byte[] mSettingForUserProfileValue = null;
        private byte[] mTideDataValue = null;
        /**
         * Copy-on-write lists let callbacks add or clear entries while another step iterates them;
         * each loop sees a snapshot and never fails with ConcurrentModificationException.
         */
        private final List<byte[]> mDstSettingValueList = new CopyOnWriteArrayList<byte[]>();
        private final List<byte[]> mCityNameValueList = new CopyOnWriteArrayList<byte[]>();
        private final List<byte[]> mLocationAndRadioInformationValueList = new CopyOnWriteArrayList<byte[]>();

        private DstWatchStateValuesOnMultiple(final DstWatchStateValuesReader aDstWatchStateValuesBase,
                                              final DstWatchStateSettings aSettings,
                                              final OnReadDstSettingsListenerBase<DstWatchStateValuesOnMultiple> aListener) {
            mSettings = aSettings;
            mReadDstSettingsListener = aListener;
            // The first DST Setting belongs to the home time and the rest to world times. With 3
            // settings, mWtSize is 2 and watch numbers 0, 1 and 2 are requested.
            mWtSize = (aDstWatchStateValuesBase.mDstSettingValueList.size() - 1);
            // The state array and the DST Setting arrays are shared with the reader, not copied,
            // so a change through either side is seen by both.
            mDstWatchStateValue = aDstWatchStateValuesBase.mDstWatchStateValue;
            for (final byte[] dstSettingValue : aDstWatchStateValuesBase.mDstSettingValueList) {
                this.addDstSettingValue(dstSettingValue);
            }
        }

        /**
         * The home-time state is taken from position 2 of the DST Watch State value and the
         * world-time state from position 3.
         */
        @Override
        public boolean isDstStateHTAuto() {
            return isDstWatchStateDstStateAuto(mDstWatchStateValue, DWS_INDEX_DST_STATE_HT, mSettings.mUseAutoRep);
        }

        @Override
        public boolean isDstStateHTDstOn() {
            return isDstWatchStateDstStateDstOn(mDstWatchStateValue, DWS_INDEX_DST_STATE_HT);
        }

        private boolean isDstStateWTDstOn() {
            return isDstWatchStateDstStateDstOn(mDstWatchStateValue, DWS_INDEX_DST_STATE_WT);
        }

        private void addDstSettingValue(final byte[] aDstSettingValue) {
            mDstSettingValueList.add(aDstSettingValue);
        }

        private void clearLocationAndRadioInformationValue() {
            mLocationAndRadioInformationValueList.clear();
        }

        private void addLocationAndRadioInformationValue(final byte[] aLocationAndRadioInformationValue) {
            mLocationAndRadioInformationValueList.add(aLocationAndRadioInformationValue);
        }

        private void clearCityNameValue() {
            mCityNameValueList.clear();
        }

        private void addCityNameValue(final byte[] aCityNameValue) {
            mCityNameValueList.add(aCityNameValue);
        }

        private void dump() {
            Log.d(Tag.BLUETOOTH, "DstWatchStateValues for Multiple ---");
            Log.d(Tag.BLUETOOTH, "   DST Watch State: " + CasioLibUtil.toHexString(mDstWatchStateValue));
            final int dstSettingValueListSize = mDstSettingValueList.size();
            for (int i = 0; i < dstSettingValueListSize; i++) {
                Log.d(Tag.BLUETOOTH, "   DST Setting: " + CasioLibUtil.toHexString(mDstSettingValueList.get(i)));
                // City names are printed next to the settings only when both lists have the same
                // length, so get(i) stays in range.
                if (mCityNameValueList.size() == dstSettingValueListSize) {
                    Log.d(Tag.BLUETOOTH, "   City Name  : " + CasioLibUtil.toHexString(mCityNameValueList.get(i)));
                }
            }

            final int size = mLocationAndRadioInformationValueList.size();
            for (int i = 0; i < size; i++) {
                Log.d(Tag.BLUETOOTH, "   Location & Radio Info: " + CasioLibUtil.toHexString(mLocationAndRadioInformationValueList.get(i)));
            }

            if (mSettingForSensorValue != null) {
                Log.d(Tag.BLUETOOTH, "   Setting for Sensor: " + CasioLibUtil.toHexString(mSettingForSensorValue));
            }
            if (mSettingForUserProfileValue != null) {
                Log.d(Tag.BLUETOOTH, "   Setting for User Profile: " + CasioLibUtil.toHexString(mSettingForUserProfileValue));
            }
            if (mTideDataValue != null) {
                Log.d(Tag.BLUETOOTH, "   TIDE Data: " + CasioLibUtil.toHexString(mTideDataValue));
            }
        }

        @Override
        public void requestWriteWfs(final ConnectWatchClient aConnectWatchClient, final IOnWriteDstWatchStateValuesListener aListener) {
            Log.d(Tag.BLUETOOTH, "DstWatchStateValuesOnMultiple.requestWriteWfs()");
            final RemoteCasioWatchFeaturesService service = aConnectWatchClient.getCasioWatchFeaturesService();
            if (null == service) {
                Log.d(Tag.BLUETOOTH, "not found CASIO Watch Features Service.");
                // With no service, nothing is sent and the caller receives status 6.
                aListener.onWriteDstWatchStateValues(6);
                return;
            }

            final RemoteCasioMultipleAllFeaturesServer multipleAllFeaturesServer = aConnectWatchClient.getCasioMultipleAllFeaturesServer();
            // 読み書きの各応答を受けて、次の要求を順に送る
            final RemoteWatchFeatureServiceListenerInner innerListener = new RemoteWatchFeatureServiceListenerInner() {
                // Each counter holds successful acknowledgements of one kind. The two booleans
                // mark that the read batch and the write batch have been started.
                private int mWriteDstWatchStateCount = 0;
                private int mWriteDstSettingCount = 0;
                private int mWriteLocationAndRadioInformationCount = 0;
                private boolean mReadCityName = false;
                private boolean mWriteCityName = false;
                private int mWriteCityNameCount = 0;
                private int mWriteSettingForSensorCount = 0;
                private int mWriteSettingForUserProfileCount = 0;
                private int mWriteTideDataCount = 0;

                // Drives the whole exchange and is called again after every read or write result.
                // Each call either sends the next batch and returns, returns while
                // acknowledgements are still outstanding, or ends with finish(0). In write mode
                // the order is: DST Watch State and DST Settings, then Location & Radio
                // Information, then one read of City Name, Sensor, User Profile and TIDE data,
                // then one write of the same items. In read mode only the read batch is run.
                @Override
                public void nextStepIfNeeded() {
                    Log.d(Tag.BLUETOOTH,
                            "DstWatchStateValuesOnMultiple nextStepIfNeeded() forRead=" + mSettings.mForRead
                                    + ", count DWS=" + mWriteDstWatchStateCount
                                    + ", DS=" + mWriteDstSettingCount
                                    + ", L&RI=" + mWriteLocationAndRadioInformationCount
                                    + ", CN=" + mWriteCityNameCount
                                    + ", SFS=" + mWriteSettingForSensorCount);
                    if (!mSettings.mForRead) {
                        // Waits for the single DST Watch State acknowledgement, then for one
                        // acknowledgement per DST Setting.
                        if (mWriteDstWatchStateCount < 1) {
                            return;
                        }
                        if (mWriteDstSettingCount < mDstSettingValueList.size()) {
                            return;
                        }

                        if (!mLocationAndRadioInformationValueList.isEmpty()) {
                            // All location entries are written together in one request, sent only
                            // while no acknowledgement for them has arrived. After that, this step
                            // waits until every entry is acknowledged.
                            if (mWriteLocationAndRadioInformationCount == 0) {
                                final MultipleRequestParameter multiParam = new MultipleRequestParameter();
                                for (final byte[] locationAndRadioInformationValue : mLocationAndRadioInformationValueList) {
                                    multiParam.add((byte) 36, locationAndRadioInformationValue); // Location & Radio Information
                                }
                                multipleAllFeaturesServer.writeRequest(multiParam);
                                return;
                            } else if (mWriteLocationAndRadioInformationCount < mLocationAndRadioInformationValueList.size()) {
                                return;
                            }
                        }
                    }

                    // The read batch is built only from the items the settings select. City names
                    // are requested for watch 0 and then for each world time 1 to mWtSize.
                    if (!mReadCityName) {
                        final MultipleRequestParameter multiParam = new MultipleRequestParameter();
                        if (mSettings.mReadAndWriteCityName) {
                            multiParam.add((byte) 31, (byte) WATCH_NO_HT); // City Name
                            for (int i = 0; i < mWtSize; i++) {
                                multiParam.add((byte) 31, (byte) (i + 1));
                            }
                        }

                        if (mSettings.mReadAndWriteSettingForSensor) {
                            multiParam.add((byte) 47); // Setting for Sensor
                        }

                        if (mSettings.mReadAndWriteSettingForUserProfile) {
                            multiParam.add((byte) 69); // Setting for User Profile
                        }

                        if (mSettings.mReadAndWriteTideData) {
                            multiParam.add((byte) 46); // TIDE Data
                        }
                        // This is set before sending, so calls from the read callbacks do not send
                        // the read batch again. When no item is selected, nothing is sent and the
                        // same call goes on to the waits below.
                        mReadCityName = true;

                        if (!multiParam.isEmpty()) {
                            multipleAllFeaturesServer.readRequest(multiParam);
                            return;
                        }
                    }

                    // Waits for every requested read result. City names need one per watch, e.g. 3
                    // when mWtSize is 2. The other items count as read once their value is no
                    // longer null.
                    if (mSettings.mReadAndWriteCityName && mCityNameValueList.size() < mWtSize + 1) {
                        return;
                    }
                    if (mSettings.mReadAndWriteSettingForSensor && mSettingForSensorValue == null) {
                        return;
                    }
                    if (mSettings.mReadAndWriteSettingForUserProfile && mSettingForUserProfileValue == null) {
                        return;
                    }
                    if (mSettings.mReadAndWriteTideData && mTideDataValue == null) {
                        return;
                    }

                    // The write batch sends back the values just read, so it can only start after
                    // every read wait above has passed.
                    if (!mSettings.mForRead) {
                        if (!mWriteCityName) {
                            final MultipleRequestParameter multiParam = new MultipleRequestParameter();
                            if (mSettings.mReadAndWriteCityName) {
                                for (final byte[] cityNameValue : mCityNameValueList) {
                                    multiParam.add((byte) 31, cityNameValue);
                                }
                            }

                            if (mSettings.mReadAndWriteSettingForSensor) {
                                multiParam.add((byte) 47, mSettingForSensorValue);
                            }

                            if (mSettings.mReadAndWriteSettingForUserProfile) {
                                multiParam.add((byte) 69, mSettingForUserProfileValue);
                            }

                            if (mSettings.mReadAndWriteTideData) {
                                multiParam.add((byte) 46, mTideDataValue);
                            }
                            // As with the read flag, this is set first so the write batch is sent
                            // at most once. An empty batch falls through to the acknowledgement
                            // checks.
                            mWriteCityName = true;

                            if (!multiParam.isEmpty()) {
                                multipleAllFeaturesServer.writeRequest(multiParam);
                                return;
                            }
                        }

                        // Before success is reported, this waits for one acknowledgement per city
                        // name written and one each for Sensor, User Profile and TIDE data,
                        // checked in that order.
                        if (mSettings.mReadAndWriteCityName && mWriteCityNameCount < mCityNameValueList.size()) {
                            return;
                        } else if (mSettings.mReadAndWriteSettingForSensor && mWriteSettingForSensorCount == 0) {
                            return;
                        } else if (mSettings.mReadAndWriteSettingForUserProfile && mWriteSettingForUserProfileCount == 0) {
                            return;
                        } else if (mSettings.mReadAndWriteTideData && mWriteTideDataCount == 0) {
                            return;
                        }
                    }

                    finish(0);
                }

                @Override
                public void onReadLocationAndRadioInformation(final int aStatus, final byte[] aLocationAndRadioInformationValue) {
                    if (aStatus != 0) {
                        finish(aStatus);
                        return;
                    }
                    addLocationAndRadioInformationValue(aLocationAndRadioInformationValue);
                    // Location values arrive one per watch. Only after all mWtSize + 1 have
                    // arrived are the DST Watch State and DST Settings written; this is how the
                    // read-first start path continues. In read mode it moves straight to the next
                    // step instead.
                    if (mLocationAndRadioInformationValueList.size() == mWtSize + 1) {
                        if (mSettings.mForRead) {
                            nextStepIfNeeded();
                            return;
                        }
                        final MultipleRequestParameter multiParam = new MultipleRequestParameter()
                                .add((byte) 29, mDstWatchStateValue); // DST Watch State
                        for (final byte[] dstSettingValue : mDstSettingValueList) {
                            multiParam.add((byte) 30, dstSettingValue); // DST Setting
                        }
                        multipleAllFeaturesServer.writeRequest(multiParam);
                    }
                }

                @Override
                public void onWriteDstWatchState(final int aStatus) {
                    if (0 != aStatus) {
                        finish(aStatus);
                        return;
                    }
                    mWriteDstWatchStateCount++;

                    nextStepIfNeeded();
                }

                @Override
                public void onWriteDstSetting(final int aStatus) {
                    if (0 != aStatus) {
                        finish(aStatus);
                        return;
                    }
                    mWriteDstSettingCount++;
                    if (mWriteDstSettingCount == mDstSettingValueList.size()) {
                        // When the last DST Setting is acknowledged, the sequence continues only
                        // when the listener runs the given Runnable. If it never does,
                        // nextStepIfNeeded is not called from here and aListener is never
                        // notified. The listener gets a copy of the location list, not the list
                        // itself.
                        mReadDstSettingsListener.onWriteDstSettings(DstWatchStateValuesOnMultiple.this,
                                new ArrayList<byte[]>(mLocationAndRadioInformationValueList),
                                new Runnable() {
                            @Override
                            public void run() {
                                nextStepIfNeeded();
                            }
                        });
                        return;
                    }
                    nextStepIfNeeded();
                }

                @Override
                public void onWriteLocationAndRadioInformation(final int aStatus) {
                    if (0 != aStatus) {
                        finish(aStatus);
                        return;
                    }
                    mWriteLocationAndRadioInformationCount++;

                    nextStepIfNeeded();
                }

                @Override
                public void onReadCityName(final int aStatus, final byte[] aCityName) {
                    if (aStatus != 0) {
                        finish(aStatus);
                        return;
                    }
                    addCityNameValue(aCityName);
                    // The listener is told once, with a copy, when names for all watches have been
                    // read. The entries in mCityNameValueList at write time are the ones written
                    // back.
                    if (mCityNameValueList.size() == mWtSize + 1) {
                        mReadDstSettingsListener.onReadCityName(DstWatchStateValuesOnMultiple.this, new ArrayList<byte[]>(mCityNameValueList));
                    }
                    nextStepIfNeeded();
                }

                @Override
                public void onWriteCityName(final int aStatus, final byte aCityNameSubEvent) {
                    if (0 != aStatus) {
                        finish(aStatus);
                        return;
                    }
                    mWriteCityNameCount++;

                    nextStepIfNeeded();
                }

                @Override
                public void onReadSettingForSensor(final int aStatus, final byte[] aSettingForSensor) {
                    if (aStatus != 0) {
                        finish(aStatus);
                        return;
                    }
                    mSettingForSensorValue = aSettingForSensor;
                    mReadDstSettingsListener.onReadSettingForSensor(DstWatchStateValuesOnMultiple.this, aSettingForSensor);
                    nextStepIfNeeded();
                }

                @Override
                public void onWriteSettingForSensor(final int aStatus) {
                    if (0 != aStatus) {
                        finish(aStatus);
                        return;
                    }
                    mWriteSettingForSensorCount++;

                    nextStepIfNeeded();
                }

                @Override
                public void onReadSettingForUserProfile(final int aStatus, final byte[] aSettingForUserProfile) {
                    if (aStatus != 0) {
                        finish(aStatus);
                        return;
                    }
                    mSettingForUserProfileValue = aSettingForUserProfile;
                    mReadDstSettingsListener.onReadSettingForUserProfile(DstWatchStateValuesOnMultiple.this, aSettingForUserProfile);
                    nextStepIfNeeded();
                }

                @Override
                public void onWriteSettingForUserProfile(final int aStatus) {
                    if (0 != aStatus) {
                        finish(aStatus);
                        return;
                    }
                    mWriteSettingForUserProfileCount++;

                    nextStepIfNeeded();
                }

                @Override
                public void onReadTideData(final int aStatus, final byte aSubEvent, final byte[] aTideData) {
                    if (aStatus != 0) {
                        finish(aStatus);
                        return;
                    }
                    mTideDataValue = aTideData;
                    mReadDstSettingsListener.onReadTideData(DstWatchStateValuesOnMultiple.this, aTideData);
                    nextStepIfNeeded();
                }

                @Override
                public void onWriteTideData(final int aStatus, final byte aSubEvent) {
                    if (0 != aStatus) {
                        finish(aStatus);
                        return;
                    }
                    mWriteTideDataCount++;

                    nextStepIfNeeded();
                }

                // Any non-zero status from a callback ends the sequence here. The listener is
                // removed before aListener is notified, so later results no longer drive steps.
                // Only on success are the connection cache and the stored home-time DST flag
                // updated.
                private void finish(final int aStatus) {
                    if (aStatus != 0) {
                        Log.w(Log.Tag.BLUETOOTH, "failed to requestWriteWfs()");
                    }
                    service.removeListener(this);
                    if (aStatus == 0) {
                        aConnectWatchClient.updateRemoteValueCacheToConnectingWatchInfo();
                        aConnectWatchClient.getWatchPrefs().setWriteWatchHTDstOn(DstWatchStateValuesOnMultiple.this.isDstStateHTDstOn());
                    }
                    aListener.onWriteDstWatchStateValues(aStatus);
                }
            };
            service.addListener(innerListener);

            if (mSettings.mForRead) {
                innerListener.nextStepIfNeeded();
            } else if (mSettings.mIsReadLocationAndRadioInformationBeforeWriteDstWatchState && mLocationAndRadioInformationValueList.isEmpty()) {
                final MultipleRequestParameter multiParam = new MultipleRequestParameter();
                multiParam.add((byte) 36, (byte) WATCH_NO_HT);
                for (int i = 0; i < mWtSize; i++) {
                    multiParam.add((byte) 36, (byte) (i + 1));
                }
                multipleAllFeaturesServer.readRequest(multiParam);
            } else {
                final MultipleRequestParameter multiParam = new MultipleRequestParameter()
                        .add((byte) 29, mDstWatchStateValue);
                for (final byte[] dstSettingValue : mDstSettingValueList) {
                    multiParam.add((byte) 30, dstSettingValue);
                }
                multipleAllFeaturesServer.writeRequest(multiParam);
            }
        }

        private abstract class RemoteWatchFeatureServiceListenerInner extends RemoteCasioWatchFeaturesService.RemoteWatchFeatureServiceListenerBase {
            public abstract void nextStepIfNeeded();
        }
    }

    public static final class DstWatchStateValuesReaderOnWT2City extends RemoteCasioWatchFeaturesService.RemoteWatchFeatureServiceListenerBase {

        private final ConnectWatchClient mConnectWatchClient;

        private final RemoteCasioWatchFeaturesService mWatchFeaturesService;

        private final List<byte[]> mDstWatchStateValueList;

        private final List<byte[]> mLocationAndRadioInformationValueList;

        private IOnReadDstWatchStateValuesListener mListener = null;

        public DstWatchStateValuesReaderOnWT2City(ConnectWatchClient aConnectWatchClient) {
            mConnectWatchClient = aConnectWatchClient;
            mWatchFeaturesService = aConnectWatchClient.getCasioWatchFeaturesService();
            mDstWatchStateValueList = new CopyOnWriteArrayList<byte[]>();
            mLocationAndRadioInformationValueList = new CopyOnWriteArrayList<byte[]>();
        }

        /**
         * DST Watch State と Location & Radio Information をまとめて Read 要求します。
         */
        public void requestReadWfs(IOnReadDstWatchStateValuesListener aListener) {
            // mListener is set once and never cleared. Each reader instance therefore serves a
            // single read, and any later call is answered at once with status 6.
            if (mListener != null) {
                Log.w(Log.Tag.BLUETOOTH, "DstWatchStateValuesReaderOnWT2City already read request.");
                // These rejections call the listener directly without registering it, so no read
                // request is sent.
                aListener.onReadDstWatchStateValues(6);
                return;
            }
            if (mWatchFeaturesService == null) {
                Log.w(Log.Tag.BLUETOOTH, "DstWatchStateValuesReaderOnWT2City WatchFeaturesService is null.");
                aListener.onReadDstWatchStateValues(6);
                return;
            }
            RemoteCasioMultipleAllFeaturesServer multipleServer = mConnectWatchClient.getCasioMultipleAllFeaturesServer();
            if (multipleServer == null) {
                Log.w(Log.Tag.BLUETOOTH,"DstWatchStateValuesReaderOnWT2City Multiple all features server is null.");
                aListener.onReadDstWatchStateValues(6);
                return;
            }
            mListener = aListener;
            mWatchFeaturesService.addListener(this);
            // The two entries with 29 and the three with 36 line up with the thresholds of 2 and 3
            // in notifyOnReadIfNeeded. If either count changes, both places must change together,
            // or the listener is never called. The listener is registered before the request is
            // sent so that no early reply is missed.
            multipleServer.readRequest(new RemoteCasioMultipleAllFeaturesServer.MultipleRequestParameter()
                    .add((byte) 29)
                    .add((byte) 29)
                    .add((byte) 36)
                    .add((byte) 36, (byte) 1)
                    .add((byte) 36, (byte) 2)
            );
        }

        @Override
        public void onReadDstWatchState(int aStatus, byte[] aValue) {
            Log.d(Log.Tag.BLUETOOTH, "DstWatchStateValuesReaderOnWT2City.onReadDstWatchState()"
                            + " status=" + aStatus + ", value=" + CasioLibUtil.toHexString(aValue)
            );
            if (aStatus == 0) {
                // The value is copied so that later changes to the caller's array cannot alter the
                // stored one. A null value is stored as an empty array, which keeps list positions
                // aligned with the reads.
                mDstWatchStateValueList.add(aValue == null ? new byte[0] : Arrays.copyOf(aValue, aValue.length));
            }
            notifyOnReadIfNeeded(aStatus);
        }

        @Override
        public void onReadLocationAndRadioInformation(int aStatus, byte[] aValue) {
            Log.d(Log.Tag.BLUETOOTH, "DstWatchStateValuesReaderOnWT2City.onReadLocationAndRadioInformation()"
                            + " status=" + aStatus + ", value=" + CasioLibUtil.toHexString(aValue)
            );
            if (aStatus == 0) {
                mLocationAndRadioInformationValueList.add(aValue == null ? new byte[0] : Arrays.copyOf(aValue, aValue.length));
            }
            notifyOnReadIfNeeded(aStatus);
        }

        /**
         * Any non-zero status ends the read at once and reports that status. On success, the
         * listener is called only when both lists are full. It is removed first, so replies that
         * come after the threshold are ignored.
         */
        private void notifyOnReadIfNeeded(int aStatus) {
            if (aStatus == 0) {
                if (mDstWatchStateValueList.size() >= 2 && mLocationAndRadioInformationValueList.size() >= 3) {
                    mWatchFeaturesService.removeListener(this);
                    mListener.onReadDstWatchStateValues(aStatus);
                }
            } else {
                mWatchFeaturesService.removeListener(this);
                mListener.onReadDstWatchStateValues(aStatus);
            }
        }
    }

    private static final class DstWatchStateValuesOnWt2CityMultiple extends DstWatchStateValues {

        private final List<byte[]> mDstWatchStateValueList = new CopyOnWriteArrayList<byte[]>();

        @Override
        public boolean isDstStateHTAuto() {
            // This uses entry WATCH_NO_HT at position 2. It throws IndexOutOfBoundsException if no
            // DST Watch State value was read.
            return isDstWatchStateDstStateAuto(mDstWatchStateValueList.get(WATCH_NO_HT), DWS_INDEX_DST_STATE_HT, mSettings.mUseAutoRep);
        }

        private final List<byte[]> mLocationAndRadioInformationValueList = new CopyOnWriteArrayList<byte[]>();

        private final List<byte[]> mDstSettingValueList = new CopyOnWriteArrayList<byte[]>();

        private final List<byte[]> mCityNameValueList = new CopyOnWriteArrayList<byte[]>();

        private final DstWatchStateSettings mSettings;

        private final DstWatchStateValuesCreator.OnReadDstSettingsListenerBase<DstWatchStateValuesOnWt2CityMultiple> mReadDstSettingsListener;

        private DstWatchStateValuesOnWt2CityMultiple(
                DstWatchStateValuesReaderOnWT2City aDstWatchStateValuesReaderOnWT2City,
                DstWatchStateSettings aSettings,
                DstWatchStateValuesCreator.OnReadDstSettingsListenerBase<DstWatchStateValuesOnWt2CityMultiple>
                        aReadDstSettingsListener
        ) {
            this.mSettings = aSettings;
            this.mReadDstSettingsListener = aReadDstSettingsListener;
            // The byte arrays from the reader are shared, not copied. The reader's list order is
            // kept, so entry 0 stays the HT watch and entry 1 the WT watch.
            for (byte[] dstWatchStateValue : aDstWatchStateValuesReaderOnWT2City.mDstWatchStateValueList) {
                addDstWatchStateValue(dstWatchStateValue);
            }
            for (byte[] locationAndRadioInformationValue : aDstWatchStateValuesReaderOnWT2City.mLocationAndRadioInformationValueList) {
                addLocationAndRadioInformationValue(locationAndRadioInformationValue);
            }
        }

        @Override
        public boolean isDstStateHTDstOn() {
            return isDstWatchStateDstStateDstOn(DstWatchStateValuesOnWt2CityMultiple.this.mDstWatchStateValueList.get(DstWatchStateValues.WATCH_NO_HT), DWS_INDEX_DST_STATE_HT);
        }

        private boolean isDstStateWTDstOn() {
            return isDstWatchStateDstStateDstOn(DstWatchStateValuesOnWt2CityMultiple.this.mDstWatchStateValueList.get(DstWatchStateValues.WATCH_NO_HT), DWS_INDEX_DST_STATE_WT);
        }

        private boolean isDstStateWT2DstOn() {
            return isDstWatchStateDstStateDstOn(DstWatchStateValuesOnWt2CityMultiple.this.mDstWatchStateValueList.get(DstWatchStateValues.WATCH_NO_WT), DWS_INDEX_DST_STATE_HT);
        }

        private void addDstWatchStateValue(byte[] aValue) {
            mDstWatchStateValueList.add(aValue);
        }

        private void clearDstSettingValue() {
            mDstSettingValueList.clear();
        }

        private void addDstSettingValue(byte[] aValue) {
            mDstSettingValueList.add(aValue);
        }

        private void clearLocationAndRadioInformationValue() {
            mLocationAndRadioInformationValueList.clear();
        }

        private void addLocationAndRadioInformationValue(byte[] aValue) {
            mLocationAndRadioInformationValueList.add(aValue);
        }

        private void clearCityNameValue() {
            mCityNameValueList.clear();
        }

        private void addCityNameValue(byte[] aValue) {
            mCityNameValueList.add(aValue);
        }

        private void dump() {
            Log.d(Log.Tag.BLUETOOTH,
                    "DstWatchStateValues for Multiple ---"
            );
            for (int watch = 0, watchMax = mDstWatchStateValueList.size(); watch < watchMax; watch++) {
                Log.d(Log.Tag.BLUETOOTH,
                        "   DST Watch State: " + CasioLibUtil.toHexString(mDstWatchStateValueList.get(watch))
                );
            }
            for (int i = 0, max = mLocationAndRadioInformationValueList.size(); i < max; i++) {
                Log.d(Log.Tag.BLUETOOTH,
                        "   Location & Radio Info: " + CasioLibUtil.toHexString(mLocationAndRadioInformationValueList.get(i))
                );
            }
            for (int i = 0, max = mDstSettingValueList.size(); i < max; i++) {
                Log.d(Log.Tag.BLUETOOTH,
                        "   DST Setting: " + CasioLibUtil.toHexString(mDstSettingValueList.get(i))
                );
            }
            for (int i = 0, max = mCityNameValueList.size(); i < max; i++) {
                Log.d(Log.Tag.BLUETOOTH,
                        "   City Name  : " + CasioLibUtil.toHexString(mCityNameValueList.get(i))
                );
            }
        }

        @Override
        public void requestWriteWfs(final ConnectWatchClient aConnectWatchClient,
                                    final IOnWriteDstWatchStateValuesListener aListener
        ) {
            Log.d(Log.Tag.BLUETOOTH, "DstWatchStateValuesOnWt2CityMultiple.requestWriteWfs()");
            final RemoteCasioWatchFeaturesService watchFeaturesService =
                    aConnectWatchClient.getCasioWatchFeaturesService();
            // Without the service no listener can be registered, so the failure is reported and
            // nothing is written.
            if (watchFeaturesService == null) {      // if not contains
                Log.d(Log.Tag.BLUETOOTH, "not found CASIO Watch Features Service.");
                aListener.onWriteDstWatchStateValues(6);
                return;
            }
            final RemoteCasioMultipleAllFeaturesServer multipleServer = aConnectWatchClient.getCasioMultipleAllFeaturesServer();
            // The listener is registered before the first write is sent so that no acknowledgement
            // is lost. From then on it drives a fixed chain of steps. First, every DST Watch State
            // entry is written. Next, three DST settings are read, and then the settings and
            // location entries are written back. Next, six city names are read and written back.
            // Last comes finish.
            watchFeaturesService.addListener(new RemoteWatchFeatureServiceListenerInner() {

                private int mWriteDstWatchStateCount = 0;

                private int mWriteDstSettingCount = 0;

                private int mWriteLocationAndRadioInformationCount = 0;

                private int mWriteCityNameCount = 0;

                private boolean mReadDstSetting = false;

                private boolean mWriteDstSetting = false;

                private boolean mReadCityName = false;

                private boolean mWriteCityName = false;

                // This runs after every callback, so each step is guarded by a flag that makes its
                // request go out only once. A step does not start until the count of replies for
                // the step before it has been reached.
                @Override
                public void nextStepIfNeeded() {
                    Log.d(Log.Tag.BLUETOOTH, "DstWatchStateValuesOnWt2CityMultiple nextStepIfNeeded()"
                                    + " forRead=" + mSettings.mForRead
                                    + ", count"
                                    + " DWS=" + mWriteDstWatchStateCount
                                    + ", DS=" + mWriteDstSettingCount
                                    + ", L&RI=" + mWriteLocationAndRadioInformationCount
                                    + ", CN=" + mWriteCityNameCount
                    );
                    if (mWriteDstWatchStateCount >= mDstWatchStateValueList.size()) {
                        if (!mReadDstSetting) {
                            mReadDstSetting = true;
                            multipleServer.readRequest(new RemoteCasioMultipleAllFeaturesServer.MultipleRequestParameter()
                                                            .add((byte) 30)
                                                            .add((byte) 30)
                                                            .add((byte) 30)
                            );
                        } else if (mDstSettingValueList.size() >= 3) {
                            if (!mWriteDstSetting) {
                                byte[] aDstWtSetting = mDstSettingValueList.get(0);
                                byte[] aDstWt2Setting = mDstSettingValueList.get(1);
                                byte[] aDstWt3Setting = mDstSettingValueList.get(2);
                                // This needs at least three location entries and throws
                                // IndexOutOfBoundsException with fewer. Entries 0 to 2 are paired
                                // with DST settings 0 to 2 in the same request.
                                byte[] aLocAndRadWt = mLocationAndRadioInformationValueList.get(0);
                                byte[] aLocAndRadWt2 = mLocationAndRadioInformationValueList.get(1);
                                byte[] aLocAndRadWt3 = mLocationAndRadioInformationValueList.get(2);
                                mWriteDstSetting = true;
                                multipleServer.writeRequest(new RemoteCasioMultipleAllFeaturesServer.MultipleRequestParameter()
                                                                .add((byte) 30, aDstWtSetting)
                                                                .add((byte) 30, aDstWt2Setting)
                                                                .add((byte) 30, aDstWt3Setting)
                                                                .add((byte) 36, aLocAndRadWt)
                                                                .add((byte) 36, aLocAndRadWt2)
                                                                .add((byte) 36, aLocAndRadWt3)
                                );
                            } else if (mWriteDstSettingCount >= mDstSettingValueList.size() ||
                                    mWriteLocationAndRadioInformationCount >= mLocationAndRadioInformationValueList.size()) {
                                if (!mReadCityName) {
                                    mReadCityName = true;
                                    // The six reads are requested in the sub-index order 0, 6, 1,
                                    // 7, 2, 8. They are stored and written back in that same list
                                    // order.
                                    multipleServer.readRequest(new RemoteCasioMultipleAllFeaturesServer.MultipleRequestParameter()
                                                    .add((byte) 31, (byte) 0)
                                                    .add((byte) 31, (byte) 6)
                                                    .add((byte) 31, (byte) 1)
                                                    .add((byte) 31, (byte) 7)
                                                    .add((byte) 31, (byte) 2)
                                                    .add((byte) 31, (byte) 8)
                                    );
                                } else if (mCityNameValueList.size() >= 6) {
                                    if (!mWriteCityName) {
                                        byte[] aCityNameWt0 = mCityNameValueList.get(0);
                                        byte[] aCityNameWt1 = mCityNameValueList.get(1);
                                        byte[] aCityNameWt2 = mCityNameValueList.get(2);
                                        byte[] aCityNameWt3 = mCityNameValueList.get(3);
                                        byte[] aCityNameWt4 = mCityNameValueList.get(4);
                                        byte[] aCityNameWt5 = mCityNameValueList.get(5);

                                        mWriteCityName = true;
                                        multipleServer.writeRequest(new RemoteCasioMultipleAllFeaturesServer.MultipleRequestParameter()
                                                        .add((byte) 31, aCityNameWt0)
                                                        .add((byte) 31, aCityNameWt1)
                                                        .add((byte) 31, aCityNameWt2)
                                                        .add((byte) 31, aCityNameWt3)
                                                        .add((byte) 31, aCityNameWt4)
                                                        .add((byte) 31, aCityNameWt5)
                                        );
                                    } else if (mWriteCityNameCount >= mCityNameValueList.size()) {
                                        // This is reached only after all six city name writes have
                                        // been acknowledged.
                                        finish(0);
                                    }
                                }
                            }
                        }
                    }
                }

                @Override
                public void onWriteDstWatchState(int aStatus) {
                    Log.d(Log.Tag.BLUETOOTH, "DstWatchStateValuesOnWt2CityMultiple.RemoteWatchFeatureServiceListenerInner#onWriteDstWatchState()"
                                    + " aStatus=" + aStatus
                    );
                    // The first failing write ends the whole chain, and later steps are not
                    // started.
                    if (aStatus != 0) {
                        finish(aStatus);
                        return;
                    }
                    // The pre-increment makes the handoff fire exactly once, when the last
                    // acknowledgement arrives. The chain then waits until the settings listener
                    // runs the given Runnable. That listener gets a copy of the location list, so
                    // changes it makes to that list do not reach this object.
                    if (++mWriteDstWatchStateCount == mDstWatchStateValueList.size()) {
                        mReadDstSettingsListener.onWriteDstWatchStates(
                                DstWatchStateValuesOnWt2CityMultiple.this,
                                new ArrayList<byte[]>(mLocationAndRadioInformationValueList),
                                new Runnable() {
                                    @Override
                                    public void run() {
                                        nextStepIfNeeded();
                                    }
                                }
                        );
                    } else {
                        nextStepIfNeeded();
                    }
                }

                @Override
                public void onReadDstSetting(int aStatus, byte[] aValue) {
                    Log.d(Log.Tag.BLUETOOTH, "DstWatchStateValuesOnWt2CityMultiple.RemoteWatchFeatureServiceListenerInner#onReadDstSetting()"
                                    + " aStatus=" + aStatus
                    );
                    if (aStatus != 0) {
                        finish(aStatus);
                        return;
                    }
                    addDstSettingValue(aValue);
                    // When the third setting arrives, the settings listener is handed a copy of
                    // the list together with a Runnable that resumes the chain.
                    if (mDstSettingValueList.size() == 3) {
                        mReadDstSettingsListener.onReadDstSettings(
                                DstWatchStateValuesOnWt2CityMultiple.this,
                                new ArrayList<byte[]>(mDstSettingValueList),
                                new Runnable() {
                                    @Override
                                    public void run() {
                                        nextStepIfNeeded();
                                    }
                                }
                        );
                    } else {
                        nextStepIfNeeded();
                    }
                    nextStepIfNeeded();
                }

                @Override
                public void onWriteDstSetting(int aStatus) {
                    Log.d(Log.Tag.BLUETOOTH, "DstWatchStateValuesOnWt2CityMultiple.RemoteWatchFeatureServiceListenerInner#onWriteDstSetting()"
                                    + " aStatus=" + aStatus
                    );
                    if (aStatus != 0) {
                        finish(aStatus);
                        return;
                    }
                    mWriteDstSettingCount++;
                    nextStepIfNeeded();
                }

                @Override
                public void onWriteLocationAndRadioInformation(int aStatus) {
                    Log.d(Log.Tag.BLUETOOTH, "DstWatchStateValuesOnWt2CityMultiple.RemoteWatchFeatureServiceListenerInner#onWriteLocationAndRadioInformation()"
                                    + " aStatus=" + aStatus
                    );
                    if (aStatus != 0) {
                        finish(aStatus);
                        return;
                    }
                    mWriteLocationAndRadioInformationCount++;
                    nextStepIfNeeded();
                }

                @Override
                public void onReadCityName(int aStatus, byte[] aValue) {
                    Log.d(Log.Tag.BLUETOOTH, "DstWatchStateValuesOnWt2CityMultiple.RemoteWatchFeatureServiceListenerInner#onReadCityName()"
                                    + " aStatus=" + aStatus
                    );
                    if (aStatus != 0) {
                        finish(aStatus);
                        return;
                    }
                    addCityNameValue(aValue);
                    if (mCityNameValueList.size() == 6) {
                        mReadDstSettingsListener.onReadCityName(
                                DstWatchStateValuesOnWt2CityMultiple.this,
                                new ArrayList<byte[]>(mCityNameValueList)
                        );
                    }
                    nextStepIfNeeded();
                }

                @Override
                public void onWriteCityName(int aStatus, byte aCityNameIndex) {
                    Log.d(Log.Tag.BLUETOOTH, "DstWatchStateValuesOnWt2CityMultiple.RemoteWatchFeatureServiceListenerInner#onWriteCityName()"
                                    + " aStatus=" + aStatus
                    );
                    if (aStatus != 0) {
                        finish(aStatus);
                        return;
                    }
                    mWriteCityNameCount++;
                    nextStepIfNeeded();
                }

                // The listener is removed before the result is reported, so later callbacks cannot
                // restart the chain. Only on status 0 is the connection cache refreshed and the HT
                // DST-on flag saved to the watch preferences. That flag is read from entry 0 at
                // position 2.
                private void finish(int aStatus) {
                    if (aStatus != 0) {
                        Log.w(Log.Tag.BLUETOOTH, "failed to requestWriteWfs()");
                    }
                    watchFeaturesService.removeListener(this);
                    if (aStatus == 0) {
                        aConnectWatchClient.updateRemoteValueCacheToConnectingWatchInfo();
                        aConnectWatchClient.getWatchPrefs().setWriteWatchHTDstOn(isDstStateHTDstOn());
                    }
                    aListener.onWriteDstWatchStateValues(aStatus);
                }
            });
            RemoteCasioMultipleAllFeaturesServer.MultipleRequestParameter
                    requestParameter = new RemoteCasioMultipleAllFeaturesServer.MultipleRequestParameter();
            // One 29 entry is sent per stored DST Watch State value. The chain counts
            // acknowledgements against the size of this same list.
            for (byte[] dstWatchState : mDstWatchStateValueList) {
                requestParameter.add((byte) 29, dstWatchState);
            }
            multipleServer.writeRequest(requestParameter);
        }

        private abstract static class RemoteWatchFeatureServiceListenerInner extends RemoteCasioWatchFeaturesService.RemoteWatchFeatureServiceListenerBase {

            public abstract void nextStepIfNeeded();

        }

    }

	/**
	 * QW3599 用に DST Watch State と Location & Radio Information の値を読込むクラスです。<br>
	 * 読込みには Multiple All Features Server を利用します。
	 */
	public static final class DstWatchStateValuesReaderOnQW3599 extends RemoteCasioWatchFeaturesService.RemoteWatchFeatureServiceListenerBase {
		/**
		 * A non-null listener means a read was already requested, and any later request is refused
		 * with status 6.
		 */
		private IOnReadDstWatchStateValuesListener mListener = null;
		private final ConnectWatchClient mConnectWatchClient;
		private final RemoteCasioWatchFeaturesService mWatchFeaturesService;
		private final List<byte[]> mDstWatchStateValueList;
		private final List<byte[]> mLocationAndRadioInformationValueList;

		public DstWatchStateValuesReaderOnQW3599(ConnectWatchClient aConnectWatchClient) {
			mConnectWatchClient = aConnectWatchClient;
			mWatchFeaturesService = aConnectWatchClient.getCasioWatchFeaturesService();
			// Copy-on-write lists let callbacks add values while the value holder's constructor
			// iterates over a snapshot.
			mDstWatchStateValueList = new CopyOnWriteArrayList<>();
			mLocationAndRadioInformationValueList = new CopyOnWriteArrayList<>();
		}

		/**
		 * Each precondition failure reports status 6 to the given listener right away, with
		 * nothing registered or sent.
		 */
		public void requestReadWfs(IOnReadDstWatchStateValuesListener dwsvListener) {
			if (mListener != null) {
				Log.w(Log.Tag.BLUETOOTH, "DstWatchStateValuesReaderOnQW3599 already read request.");
				dwsvListener.onReadDstWatchStateValues(6);
				return;
			} else if (mWatchFeaturesService == null) {
				Log.w(Log.Tag.BLUETOOTH, "DstWatchStateValuesReaderOnQW3599 WatchFeaturesService is null.");
				dwsvListener.onReadDstWatchStateValues(6);
				return;
			}
			RemoteCasioMultipleAllFeaturesServer multipleAllFeaturesServer = mConnectWatchClient.getCasioMultipleAllFeaturesServer();
			if (multipleAllFeaturesServer == null) {
				Log.w(Log.Tag.BLUETOOTH, "DstWatchStateValuesReaderOnQW3599 Multiple all features server is null.");
				dwsvListener.onReadDstWatchStateValues(6);
				return;
			}
			// The listener is stored and registered before the read is sent, so early responses
			// reach this reader.
			mListener = dwsvListener;
			mWatchFeaturesService.addListener(this);
			// DST Watch State(0x1D) x1, Location & Radio Information(0x24) x2
			multipleAllFeaturesServer.readRequest(new RemoteCasioMultipleAllFeaturesServer.MultipleRequestParameter()
					.add((byte)29)
					.add((byte)36)
					.add((byte)36, (byte)1)
			);
		}

		@Override
		public void onReadDstWatchState(int aStatus, byte[] aValue) {
			Log.d(Log.Tag.BLUETOOTH, "DstWatchStateValuesReaderOnQW3599.onReadDstWatchState() status=" + aStatus + ", value=" + CasioLibUtil.toHexString(aValue));
			if (aStatus == 0) {
				// The value is copied so later changes to the caller's buffer don't show here.
				// Null is stored as an empty array, so the list never holds null.
				mDstWatchStateValueList.add((aValue == null) ? new byte[0] : Arrays.copyOf(aValue, aValue.length));
			}
			notifyOnReadIfNeeded(aStatus);
		}

		@Override
		public void onReadLocationAndRadioInformation(int aStatus, byte[] aValue) {
			Log.d(Log.Tag.BLUETOOTH, "DstWatchStateValuesReaderOnQW3599.onReadLocationAndRadioInformation() status=" + aStatus + ", value=" + CasioLibUtil.toHexString(aValue));
			if (aStatus == 0) {
				mLocationAndRadioInformationValueList.add((aValue == null) ? new byte[0] : Arrays.copyOf(aValue, aValue.length));
			}
			notifyOnReadIfNeeded(aStatus);
		}

		/**
		 * Success is reported only when exactly one DST Watch State and two Location & Radio
		 * values are held, matching the three reads requested. The first nonzero status reports
		 * failure at once, even if other responses are still pending.
		 */
		private void notifyOnReadIfNeeded(int aStatus) {
			if (aStatus == 0) {
				if ((mDstWatchStateValueList.size() == 1) && (mLocationAndRadioInformationValueList.size() == 2)) {
					mWatchFeaturesService.removeListener(this);
					mListener.onReadDstWatchStateValues(aStatus);
				}
			} else {
				mWatchFeaturesService.removeListener(this);
				mListener.onReadDstWatchStateValues(aStatus);
			}
		}
	}

	/**
	 * QW3599 の {@link DstWatchStateValues} の実装クラスです。<br>
	 */
	private static final class DstWatchStateValuesOnQW3599Multiple extends DstWatchStateValues {
		private final List<byte[]> mDstWatchStateValueList;
		private final List<byte[]> mLocationAndRadioInformationValueList;
		private final List<byte[]> mDstSettingValueList;
		private final List<byte[]> mCityNameValueList;
		private final DstWatchStateSettings mSettings;
		private final OnReadDstSettingsListenerBase<DstWatchStateValuesOnQW3599Multiple> mReadDstSettingsListener;

		/**
		 * Takes the reader's collected arrays by reference; the copies were already made when they
		 * were received.
		 */
		private DstWatchStateValuesOnQW3599Multiple(DstWatchStateValuesReaderOnQW3599 reader, DstWatchStateSettings settings, OnReadDstSettingsListenerBase<DstWatchStateValuesOnQW3599Multiple> readDstSettingsListener) {
			mDstWatchStateValueList = new CopyOnWriteArrayList<byte[]>();
			mLocationAndRadioInformationValueList = new CopyOnWriteArrayList<byte[]>();
			mDstSettingValueList = new CopyOnWriteArrayList<byte[]>();
			mCityNameValueList = new CopyOnWriteArrayList<byte[]>();
			mSettings = settings;
			mReadDstSettingsListener = readDstSettingsListener;
			for (byte[] value : reader.mDstWatchStateValueList) {
				addDstWatchStateValue(value);
			}
			for (byte[] value : reader.mLocationAndRadioInformationValueList) {
				addLocationAndRadioInformationValue(value);
			}
		}

		@Override
		public boolean isDstStateHTAuto() {
			// Needs at least one DST Watch State value; an empty list makes get(0) throw
			// IndexOutOfBoundsException.
			return isDstWatchStateDstStateAuto(mDstWatchStateValueList.get(0), DWS_INDEX_DST_STATE_HT, mSettings.mUseAutoRep);
		}

		@Override
		public boolean isDstStateHTDstOn() {
			return isDstWatchStateDstStateDstOn(mDstWatchStateValueList.get(0), DWS_INDEX_DST_STATE_HT);
		}

		private boolean isDstStateWTDstOn() {
			return isDstWatchStateDstStateDstOn(mDstWatchStateValueList.get(0), DWS_INDEX_DST_STATE_WT);
		}

		private boolean isDstStateWT2DstOn() {
			return isDstWatchStateDstStateDstOn(mDstWatchStateValueList.get(1), DWS_INDEX_DST_STATE_HT);
		}

		private void addDstWatchStateValue(byte[] dstWatchStateValue) {
			mDstWatchStateValueList.add(dstWatchStateValue);
		}

		private void clearDstSettingValue() {
			mDstSettingValueList.clear();
		}

		private void addDstSettingValue(byte[] dstSettingValue) {
			mDstSettingValueList.add(dstSettingValue);
		}

		private void clearLocationAndRadioInformationValue() {
			mLocationAndRadioInformationValueList.clear();
		}

		private void addLocationAndRadioInformationValue(byte[] locationAndRadioInformationValue) {
			mLocationAndRadioInformationValueList.add(locationAndRadioInformationValue);
		}

		private void clearCityNameValue() {
			mCityNameValueList.clear();
		}

		private void addCityNameValue(byte[] cityNameValue) {
			mCityNameValueList.add(cityNameValue);
		}

		private void dump() {
			Log.d(Log.Tag.BLUETOOTH, "DstWatchStateValuesOnQW3599Multiple ---");
			int size;
			size = mDstWatchStateValueList.size();
			for (int i = 0; i < size; i++) {
				Log.d(Log.Tag.BLUETOOTH, "   DST Watch State: " + CasioLibUtil.toHexString(mDstWatchStateValueList.get(i)));
			}
			size = mLocationAndRadioInformationValueList.size();
			for (int i = 0; i < size; i++) {
				Log.d(Log.Tag.BLUETOOTH, "   Location & Radio Info: " + CasioLibUtil.toHexString(mLocationAndRadioInformationValueList.get(i)));
			}
			size = mDstSettingValueList.size();
			for (int i = 0; i < size; i++) {
				Log.d(Log.Tag.BLUETOOTH, "   DST Setting: " + CasioLibUtil.toHexString(mDstSettingValueList.get(i)));
			}
			size = mCityNameValueList.size();
			for (int i = 0; i < size; i++) {
				Log.d(Log.Tag.BLUETOOTH, "   City Name  : " + CasioLibUtil.toHexString(mCityNameValueList.get(i)));
			}
		}

		/**
		 * この {@link DstWatchStateValues} の情報を機器内へ書き込むリクエストを実行します。<br>
		 * この処理ではまず DST Watch State の書込みを行います。その後、DST Setting の読込み、DST Setting, Location & Radio Information の書込み、
		 * City Name の読込み、City Name の書込みを順に行います。
		 */
		@Override
		public void requestWriteWfs(final ConnectWatchClient aConnectWatchClient, final IOnWriteDstWatchStateValuesListener aListener) {
			Log.d(Log.Tag.BLUETOOTH, "DstWatchStateValuesOnQW3599Multiple.requestWriteWfs()");
			final RemoteCasioWatchFeaturesService service = aConnectWatchClient.getCasioWatchFeaturesService();
			if (service == null) {
				Log.d(Log.Tag.BLUETOOTH, "not found CASIO Watch Features Service.");
				aListener.onWriteDstWatchStateValues(6);
				return;
			}
			final RemoteCasioMultipleAllFeaturesServer multipleAllFeaturesServer = aConnectWatchClient.getCasioMultipleAllFeaturesServer();
			// Counters hold the number of successful write acks. Flags mark requests already sent,
			// because nextStepIfNeeded runs after every response.
			RemoteWatchFeatureServiceListenerInner listener = new RemoteWatchFeatureServiceListenerInner() {
				private int mWriteDstWatchStateCount = 0;
				private int mWriteDstSettingCount = 0;
				private int mWriteLocationAndRadioInformationCount = 0;
				private int mWriteCityNameCount = 0;
				private boolean mReadDstSetting = false;
				private boolean mWriteDstSetting = false;
				private boolean mReadCityName = false;
				private boolean mWriteCityName = false;

				@Override
				public void nextStepIfNeeded() {
					Log.d(Log.Tag.BLUETOOTH, "DstWatchStateValuesOnQW3599Multiple nextStepIfNeeded() forRead=" + mSettings.mForRead
							+ ", count DWS=" + mWriteDstWatchStateCount
							+ ", DS=" + mWriteDstSettingCount
							+ ", L&RI=" + mWriteLocationAndRadioInformationCount
							+ ", CN=" + mWriteCityNameCount);
					if(mWriteDstWatchStateCount < mDstWatchStateValueList.size()){
						// nop.
					}else if (!mReadDstSetting) {
						// DST Setting(0x1E)
						RemoteCasioMultipleAllFeaturesServer.MultipleRequestParameter parameter = new RemoteCasioMultipleAllFeaturesServer.MultipleRequestParameter()
								.add((byte)30)
								.add((byte)30);
						// The flag is set before the request is sent, so a reentrant call from a
						// fast callback does not send the same read twice.
						mReadDstSetting = true;
						multipleAllFeaturesServer.readRequest(parameter);
					} else if (mDstSettingValueList.size() < 2) {
						// nop.
					} else if (!mWriteDstSetting) {
						// Writes back the two DST Setting values just read and the two Location &
						// Radio values from the first read, keeping the order they arrived in.
						byte[] dstSetting0Value = mDstSettingValueList.get(0);
						byte[] dstSetting1Value = mDstSettingValueList.get(1);
						byte[] locationAndRadioInformation0Value = mLocationAndRadioInformationValueList.get(0);
						byte[] locationAndRadioInformation1Value = mLocationAndRadioInformationValueList.get(1);
						RemoteCasioMultipleAllFeaturesServer.MultipleRequestParameter parameter = new RemoteCasioMultipleAllFeaturesServer.MultipleRequestParameter()
								// DST Setting(0x1E)
								.add((byte)30, dstSetting0Value)
								.add((byte)30, dstSetting1Value)
								// Location&Radio Information(0x24)
								.add((byte)36, locationAndRadioInformation0Value)
								.add((byte)36, locationAndRadioInformation1Value);
						mWriteDstSetting = true;
						multipleAllFeaturesServer.writeRequest(parameter);
					} else if ((mWriteDstSettingCount < mDstSettingValueList.size()) &&
								(mWriteLocationAndRadioInformationCount < mLocationAndRadioInformationValueList.size())){
						// nop.
					} else if (!mReadCityName) {
						// Four City Name entries are read. The list fills in response order, and
						// that same order is written back below.
						RemoteCasioMultipleAllFeaturesServer.MultipleRequestParameter parameter = new RemoteCasioMultipleAllFeaturesServer.MultipleRequestParameter()
								// City Name(0x1F)
								.add((byte)31, (byte)0x00)
								.add((byte)31, (byte)0x06)
								.add((byte)31, (byte)0x01)
								.add((byte)31, (byte)0x07);
						mReadCityName = true;
						multipleAllFeaturesServer.readRequest(parameter);
					} else if ((mCityNameValueList.size() < 4)) {
						// nop.
					} else if (!mWriteCityName) {
						RemoteCasioMultipleAllFeaturesServer.MultipleRequestParameter parameter = new RemoteCasioMultipleAllFeaturesServer.MultipleRequestParameter()
								// City Name(0x1F)
								.add((byte)31, mCityNameValueList.get(0))
								.add((byte)31, mCityNameValueList.get(1))
								.add((byte)31, mCityNameValueList.get(2))
								.add((byte)31, mCityNameValueList.get(3));
						mWriteCityName = true;
						multipleAllFeaturesServer.writeRequest(parameter);
					} else if (mWriteCityNameCount < mCityNameValueList.size()){
						// nop.
					} else {
						// Reached only after every City Name write is acknowledged.
						finish(0);
					}
				}

				@Override
				public void onWriteDstWatchState(int aStatus) {
					Log.d(Log.Tag.BLUETOOTH, "DstWatchStateValuesOnQW3599Multiple.RemoteWatchFeatureServiceListenerInner#onWriteDstWatchState() aStatus=" + aStatus);
					if (aStatus == 0) {
						++mWriteDstWatchStateCount;
						if (mWriteDstWatchStateCount == mDstWatchStateValueList.size()) {
							// After the last DST Watch State ack, control passes to
							// mReadDstSettingsListener with a copy of the Location & Radio list.
							// The sequence resumes only when that listener runs the Runnable; if
							// it never runs it, no further request is sent.
							mReadDstSettingsListener.onWriteDstWatchStates(DstWatchStateValuesOnQW3599Multiple.this, new ArrayList<byte[]>(mLocationAndRadioInformationValueList), new Runnable() {
								@Override
								public void run() {
									nextStepIfNeeded();
								}
							});
						} else {
							nextStepIfNeeded();
						}
					} else {
						// Any nonzero status ends the whole sequence; later stages are never
						// requested.
						finish(aStatus);
					}
				}

				@Override
				public void onReadDstSetting(int aStatus, byte[] aValue) {
					Log.d(Log.Tag.BLUETOOTH, "DstWatchStateValuesOnQW3599Multiple.RemoteWatchFeatureServiceListenerInner#onReadDstSetting() aStatus=" + aStatus);
					if (aStatus == 0) {
						addDstSettingValue(aValue);
						if (mDstSettingValueList.size() == 2) {
							// Once both DST Setting values are in, the listener gets a copy of the
							// list and the Runnable resumes the sequence. The flags in
							// nextStepIfNeeded keep repeated calls from sending a request twice.
							mReadDstSettingsListener.onReadDstSettings(DstWatchStateValuesOnQW3599Multiple.this, new ArrayList<byte[]>(mDstSettingValueList), new Runnable() {
								@Override
								public void run() {
									nextStepIfNeeded();
								}
							});
						} else {
							nextStepIfNeeded();
						}
						nextStepIfNeeded();
					} else {
						finish(aStatus);
					}
				}

				@Override
				public void onWriteDstSetting(int aStatus) {
					Log.d(Log.Tag.BLUETOOTH, "DstWatchStateValuesOnQW3599Multiple.RemoteWatchFeatureServiceListenerInner#onWriteDstSetting() aStatus=" + aStatus);
					if (aStatus == 0) {
						++mWriteDstSettingCount;
						nextStepIfNeeded();
					} else {
						finish(aStatus);
					}
				}

				@Override
				public void onWriteLocationAndRadioInformation(int aStatus) {
					Log.d(Log.Tag.BLUETOOTH, "DstWatchStateValuesOnQW3599Multiple.RemoteWatchFeatureServiceListenerInner#onWriteLocationAndRadioInformation() aStatus=" + aStatus);
					if (aStatus == 0) {
						++mWriteLocationAndRadioInformationCount;
						nextStepIfNeeded();
					} else {
						finish(aStatus);
					}
				}

				@Override
				public void onReadCityName(int aStatus, byte[] aValue) {
					Log.d(Log.Tag.BLUETOOTH, "DstWatchStateValuesOnQW3599Multiple.RemoteWatchFeatureServiceListenerInner#onReadCityName() aStatus=" + aStatus);
					if (aStatus == 0) {
						addCityNameValue(aValue);
						if (mCityNameValueList.size() == 4) {
							// City Name gets no Runnable, so the sequence goes on at once through
							// the nextStepIfNeeded call below.
							mReadDstSettingsListener.onReadCityName(DstWatchStateValuesOnQW3599Multiple.this, new ArrayList<byte[]>(mCityNameValueList));
						}
					} else {
						finish(aStatus);
						return;
					}
					nextStepIfNeeded();
				}

				@Override
				public void onWriteCityName(int aStatus, byte aDstValue) {
					Log.d(Log.Tag.BLUETOOTH, "DstWatchStateValuesOnQW3599Multiple.RemoteWatchFeatureServiceListenerInner#onWriteCityName() aStatus=" + aStatus);
					if (aStatus == 0) {
						++mWriteCityNameCount;
						nextStepIfNeeded();
					} else {
						finish(aStatus);
					}
				}

				// The listener is removed before the caller is notified, so late callbacks cannot
				// advance the sequence. On success the cached remote values are refreshed first,
				// then the HT DST state is stored.
				private void finish(int aStatus) {
					if (aStatus != 0) {
						Log.w(Log.Tag.BLUETOOTH, "failed to requestWriteWfs()");
					}
					service.removeListener(this);
					if(aStatus == 0){
						aConnectWatchClient.updateRemoteValueCacheToConnectingWatchInfo();
						// 書込んだ HT の DST ON/OFF を保持する
						aConnectWatchClient.getWatchPrefs().setWriteWatchHTDstOn(isDstStateHTDstOn());
					}
					aListener.onWriteDstWatchStateValues(aStatus);
				}
			};
			// Registered before the first write so its acknowledgment cannot be missed.
			service.addListener(listener);
			// DST Watch State(0x1D)
			RemoteCasioMultipleAllFeaturesServer.MultipleRequestParameter parameter = new RemoteCasioMultipleAllFeaturesServer.MultipleRequestParameter();
			// One DST Watch State write per held value; mWriteDstWatchStateCount counts acks
			// against the same list size.
			for (byte[] value : mDstWatchStateValueList) {
				parameter.add((byte)29, value);
			}
			multipleAllFeaturesServer.writeRequest(parameter);
		}

		private abstract static class RemoteWatchFeatureServiceListenerInner extends RemoteCasioWatchFeaturesService.RemoteWatchFeatureServiceListenerBase {
			public abstract void nextStepIfNeeded();
		}
	}

}
