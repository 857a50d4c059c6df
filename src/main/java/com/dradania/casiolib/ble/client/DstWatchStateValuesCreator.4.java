package com.dradania.casiolib.ble.client;

import com.dradania.casiolib.airdata.dstinfo.CityInfo;
import com.dradania.casiolib.gts.TimeCorrectInfo;
import com.dradania.casiolib.location.LocationUtils;
import com.dradania.casiolib.util.CasioLibPrefs;
import com.dradania.casiolib.util.CasioLibUtil;
import com.dradania.casiolib.util.Log;
import java.util.ArrayList;
import java.util.List;

/**
 * Builds DstWatchStateValues whose listeners rewrite the values read from the watch in place. The
 * home time (HT) city always comes from getHTCityInfo, and the world time (WT1) city is kept from
 * the watch.
 */
public class DstWatchStateValuesCreator {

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
                        setCtsLtiDataOnConnectForWatchInfo(aService, aConnectWatchClient.getDevice(), updatedHTCityInfo.getTimeZone(null), updatedHTCityInfo.getDstDiff(null), isDstWatchStateDstStateDstOn(wfValue, 2));

                        aValues.addDstWatchStateValue(wfValue);

                        // The order matters: onReadDstSettings and onReadCityName take index 0 as
                        // HT and index 1 as WT1.
                        mCityList.add(updatedHTCityInfo); // HT
                        // Offset 6 already holds the Android city number that
                        // updateDstWatchStateValue wrote there, so the lookup uses Android
                        // numbering.
                        mCityList.add(getCityInfo(getDstWatchStateCityNo(wfValue, 6))); // WT1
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
                        final int cityHTIos = getDstWatchStateCityNo(aDstWatchState, 4);
                        final int cityWTIos = getDstWatchStateCityNo(aDstWatchState, 6);
                        final int cityHTOld = CityInfo.getAndroidCityNoFromIOS(cityHTIos);
                        final int cityWTNew = CityInfo.getAndroidCityNoFromIOS(cityWTIos);

                        setDstWatchStateWatchNo(aDstWatchState, 0, aWatchNoHT);
                        setDstWatchStateWatchNo(aDstWatchState, 1, aWatchNoWT);
                        // A different HT city switches the DST state at offset 2 to auto. The flag
                        // also makes onReadCityName build the HT name without the name read from
                        // the watch.
                        if (aHTCityInfo != null && cityHTOld != aHTCityInfo.getCityNo()) {
                            mIsReplaceHTCity = true;
                            setDstWatchStateDstStateAuto(aDstWatchState, 2, aHTCityInfo.getCityNo(), settings.mUseAutoRep, true);
                        }

                        // to change to "aHTCityInfo" if exist, else to change to city-id of watch if not changed.
                        setDstWatchStateCityNo(aDstWatchState, 4, (aHTCityInfo != null) ? aHTCityInfo.getCityNo() : cityHTOld);
                        setDstWatchStateCityNo(aDstWatchState, 6, cityWTNew);
                        // Only HT and WT1 are carried over; the three later city slots are set to
                        // 65535.
                        setDstWatchStateCityNo(aDstWatchState, 8, 65535);
                        setDstWatchStateCityNo(aDstWatchState, 10, 65535);
                        setDstWatchStateCityNo(aDstWatchState, 12, 65535);

                        // set DST-ON status to HT City
                        if (aHTCityInfo != null) {
                            // The DST-on bit is recomputed from the current time only for city
                            // 65533 in auto mode. In every other case the bit read from the watch
                            // stays.
                            if (aHTCityInfo.getCityNo() == 65533) {
                                if (isDstWatchStateDstStateAuto(aDstWatchState, 2, settings.mUseAutoRep)) {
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
                                    setDstWatchStateDstStateDstOn(aDstWatchState, 2, isDstOn);
                                }
                            }
                        }

                        // Runs last so it sees the city numbers and DST bits already set above.
                        updateDstStateIfAutoOn5429(aDstWatchState, settings.mUseAutoRep);
                    }

                    private void updateDstWatchStateValue(byte[] aDstWatchState, int aWatchNoHT, CityInfo aHTCityInfo) {
                        Log.d(Log.Tag.BLUETOOTH, "OnReadDstSettingsListenerBase<DstWatchStateValuesOnQW3599>.updateDstWatchStateValue()");
                        final int cityHTIos = getDstWatchStateCityNo(aDstWatchState, 4);
                        final int cityHTOld = CityInfo.getAndroidCityNoFromIOS(cityHTIos);

                        setDstWatchStateWatchNo(aDstWatchState, 0, aWatchNoHT);
                        if (aHTCityInfo != null && cityHTOld != aHTCityInfo.getCityNo()) {
                            mIsReplaceHTCity = true;
                            setDstWatchStateDstStateAuto(aDstWatchState, 2, aHTCityInfo.getCityNo(), settings.mUseAutoRep, true);
                        }

                        // to change to "aHTCityInfo" if exist, else to change to city-id of watch if not changed.
                        setDstWatchStateCityNo(aDstWatchState, 4, (aHTCityInfo != null) ? aHTCityInfo.getCityNo() : cityHTOld);
                        setDstWatchStateCityNo(aDstWatchState, 6, 65535);
                        setDstWatchStateCityNo(aDstWatchState, 8, 65535);
                        setDstWatchStateCityNo(aDstWatchState, 10, 65535);
                        setDstWatchStateCityNo(aDstWatchState, 12, 65535);

                        // set DST-ON status to HT City
                        if (aHTCityInfo != null) {
                            if (aHTCityInfo.getCityNo() == 65533) {
                                if (isDstWatchStateDstStateAuto(aDstWatchState, 2, settings.mUseAutoRep)) {
                                    TimeCorrectInfo tci = TimeCorrectInfo.getInstance();
                                    boolean isOsTimeZoneOnHTCityInfo = tci.isCityInfoByOsTimezone();
                                    boolean isUseTestLocation = CasioLibPrefs.isUseTestLocationForHTCity(aService);

                                    boolean isDstOn;
                                    if (isOsTimeZoneOnHTCityInfo && !isUseTestLocation) {
                                        isDstOn = aHTCityInfo.isSummerTimeOnAndroidTimeZone(tci.currentTimeMillis());
                                    } else {
                                        isDstOn = aHTCityInfo.isSummerTime(tci.currentTimeMillis(), null);
                                    }
                                    setDstWatchStateDstStateDstOn(aDstWatchState, 2, isDstOn);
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

                        if (mCityList.size() < 3 || aCityNameValueList.size() < 4) {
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
        final int cityHTIos = getDstWatchStateCityNo(wfValue, 4);
        final int cityWTIos = getDstWatchStateCityNo(wfValue, 6);
        final int cityHTOld = CityInfo.getAndroidCityNoFromIOS(cityHTIos);
        // WT1 is kept and only converted from iOS to Android numbering before being written back
        // at offset 6.
        final int cityWTOld = CityInfo.getAndroidCityNoFromIOS(cityWTIos);

        final CityInfo wtDst = getCityInfo(cityWTOld);

        // if necessary, to correct values from value which read at upper.
        setDstWatchStateWatchNo(wfValue, 0, DstWatchStateValues.WATCH_NO_HT);
        setDstWatchStateWatchNo(wfValue, 1, DstWatchStateValues.WATCH_NO_WT);
        // A changed HT city forces the DST state at offset 2 to auto before the new city number is
        // written.
        if (cityHTOld != htDst.getCityNo()) {
            setDstWatchStateDstStateAuto(wfValue, 2, htDst.getCityNo(), settings.mUseAutoRep, true);
        }
        setDstWatchStateCityNo(wfValue, 4, htDst.getCityNo());
        setDstWatchStateCityNo(wfValue, 6, cityWTOld);
        setDstWatchStateCityNo(wfValue, 8, 65535);
        setDstWatchStateCityNo(wfValue, 10, 65535);
        setDstWatchStateCityNo(wfValue, 12, 65535);

        // set DST-ON status to HT City
        if (htDst.getCityNo() == 65533) {
            if (isDstWatchStateDstStateAuto(wfValue, 2, settings.mUseAutoRep)) {
                TimeCorrectInfo tci = TimeCorrectInfo.getInstance();
                boolean isOsTimeZoneOnHTCityInfo = tci.isCityInfoByOsTimezone();
                boolean isUseTestLocation = CasioLibPrefs.isUseTestLocationForHTCity(aService);

                boolean isDstOn;
                if (isOsTimeZoneOnHTCityInfo && !isUseTestLocation) {
                    isDstOn = htDst.isSummerTimeOnAndroidTimeZone(tci.currentTimeMillis());
                } else {
                    isDstOn = htDst.isSummerTime(tci.currentTimeMillis(), null);
                }
                setDstWatchStateDstStateDstOn(wfValue, 2, isDstOn);
            }
        }

        // Must run after the DST-on bit is set above and before the connect data below reads
        // offset 2, so both agree.
        updateDstStateIfAutoOn5429(wfValue, settings.mUseAutoRep);

        // to setting connect for watch
        setCtsLtiDataOnConnectForWatchInfo(aService, aConnectWatchClient.getDevice(),
                htDst.getTimeZone(null), htDst.getDstDiff(null), isDstWatchStateDstStateDstOn(wfValue, 2));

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
     * WATCH_NO_HT and WATCH_NO_WT are the watch numbers written to bytes 0 and 1 of the state
     * value, and they also serve as list indexes.
     */
    public static abstract class DstWatchStateValues {
        protected static final int WATCH_NO_HT = 0;
        protected static final int WATCH_NO_WT = 1;

        public abstract boolean isDstStateHTDstOn();
        public abstract boolean isDstStateHTAuto();
        public abstract void requestWriteWfs(ConnectWatchClient aConnectWatchClient, IOnWriteDstWatchStateValuesListener aListener);
    }

    /**
     * Receives the created HT location and radio value. Callers continue their sequence and run
     * the finish callback from here.
     */
    private interface IOnCreateLocationAndRadioInformationHomeTimeValue {
        void onCreate(byte[] aValue);
    }
}
