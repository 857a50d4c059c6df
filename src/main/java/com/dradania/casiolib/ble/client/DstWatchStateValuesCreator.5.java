package com.dradania.casiolib.ble.client;

import com.dradania.casiolib.airdata.dstinfo.CityInfo;
import com.dradania.casiolib.gts.TimeCorrectInfo;
import com.dradania.casiolib.util.CasioLibPrefs;
import com.dradania.casiolib.util.CasioLibUtil;
import com.dradania.casiolib.util.Log;
import java.util.List;

public class DstWatchStateValuesCreator {

    /**
     * Receives the home time location and radio value once it is ready, which may be after the
     * call that requests it returns.
     */
    private interface IOnCreateLocationAndRadioInformationHomeTimeValue {
        void onCreate(byte[] value);
    }

    /**
     * Watch numbers index every per-watch list. 0 is home time and 1 is world time, and the second
     * world time uses the literal 2.
     */
    public abstract static class DstWatchStateValues {
        protected static final int WATCH_NO_HT = 0;
        protected static final int WATCH_NO_WT = 1;

        public abstract boolean isDstStateHTAuto();

        public abstract boolean isDstStateHTDstOn();

        public abstract void requestWriteWfs(ConnectWatchClient aConnectWatchClient,
                                             IOnWriteDstWatchStateValuesListener aListener);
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
        int tHtCityNoAndroid = getDstWatchStateCityNo(tHtWtValue, 4);
        int tWtCityNoAndroid = getDstWatchStateCityNo(tHtWtValue, 6);
        tHtCityNoAndroid = CityInfo.getAndroidCityNoFromIOS(tHtCityNoAndroid);
        tWtCityNoAndroid = CityInfo.getAndroidCityNoFromIOS(tWtCityNoAndroid);
        // The home city comes from the phone side, not from the number read at offset 4. That
        // number is used only for the comparison below.
        final CityInfo tHTCityInfo = getHTCityInfo(aService, deviceType);
        final CityInfo tWTCityInfo = getCityInfo(tWtCityNoAndroid);
        setDstWatchStateWatchNo(tHtWtValue, 0, DstWatchStateValues.WATCH_NO_HT);
        setDstWatchStateWatchNo(tHtWtValue, 1, DstWatchStateValues.WATCH_NO_WT);
        // Compare before offset 4 is overwritten below. If the home city stored on the watch
        // differs from the one the app resolves, the DST state at offset 2 is reset to auto for
        // the new city.
        if (tHtCityNoAndroid != tHTCityInfo.getCityNo()) {
            setDstWatchStateDstStateAuto(tHtWtValue, 2, tHTCityInfo.getCityNo(), tSettings.mUseAutoRep, true);
        }
        // Home and world cities go to offsets 4 and 6. Offsets 8, 10 and 12 are always set to
        // 65535, whatever the watch sent.
        setDstWatchStateCityNo(tHtWtValue, 4, tHTCityInfo.getCityNo());
        setDstWatchStateCityNo(tHtWtValue, 6, tWtCityNoAndroid);
        setDstWatchStateCityNo(tHtWtValue, 8, 65535);
        setDstWatchStateCityNo(tHtWtValue, 10, 65535);
        setDstWatchStateCityNo(tHtWtValue, 12, 65535);

        // For home city 65533, with the DST state on auto, the DST flag is computed from the
        // current time. The Android time zone is used only when city info comes from the OS time
        // zone and no test location is set. Otherwise the city's own rules are used.
        if (tHTCityInfo.getCityNo() == 65533) {
            if (isDstWatchStateDstStateAuto(tHtWtValue, 2, tSettings.mUseAutoRep)) {
                final TimeCorrectInfo tTimeCorrectInfo = TimeCorrectInfo.getInstance();
                final boolean tIsUseTestLocation = CasioLibPrefs.isUseTestLocationForHTCity(aService);
                final boolean tDSTOn;
                if (tTimeCorrectInfo.isCityInfoByOsTimezone() && !tIsUseTestLocation) {
                    tDSTOn = tHTCityInfo.isSummerTimeOnAndroidTimeZone(tTimeCorrectInfo.currentTimeMillis());
                } else {
                    tDSTOn = tHTCityInfo.isSummerTime(tTimeCorrectInfo.currentTimeMillis(), null);
                }
                setDstWatchStateDstStateDstOn(tHtWtValue, 2, tDSTOn);
            }
        }
        // This must run after the 65533 branch and before the DST-on bit is read on the next line,
        // so the CTS/LTI data matches the state that will be written to the watch.
        updateDstStateIfAutoOn5429(tHtWtValue, tSettings.mUseAutoRep);
        setCtsLtiDataOnConnectForWatchInfo(aService, aConnectWatchClient.getDevice(),
                tHTCityInfo.getTimeZone(null), tHTCityInfo.getDstDiff(null), isDstWatchStateDstStateDstOn(tHtWtValue, 2));
        // WT2 has its own state value. Its city is at offset 4, and its watch number 2 is written
        // at offset 0.
        int tWt2CityNoAndroid = getDstWatchStateCityNo(tWt2Value, 4);
        tWt2CityNoAndroid = CityInfo.getAndroidCityNoFromIOS(tWt2CityNoAndroid);
        final CityInfo tWT2CityInfo = getCityInfo(tWt2CityNoAndroid);
        setDstWatchStateWatchNo(tWt2Value, 0, 2);
        // As for the home city, the DST state resets to auto when the resolved city differs from
        // the number read from the watch.
        if (tWt2CityNoAndroid != tWT2CityInfo.getCityNo()) {
            setDstWatchStateDstStateAuto(tWt2Value, 2, tWT2CityInfo.getCityNo(), tSettings.mUseAutoRep, true);
        }
        // The converted number is written back, not the resolved CityInfo number. The same holds
        // for the world city at offset 6.
        setDstWatchStateCityNo(tWt2Value, 4, tWt2CityNoAndroid);
        setDstWatchStateCityNo(tWt2Value, 6, 65535);
        setDstWatchStateCityNo(tWt2Value, 8, 65535);
        setDstWatchStateCityNo(tWt2Value, 10, 65535);
        setDstWatchStateCityNo(tWt2Value, 12, 65535);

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

        int tHtCityNoAndroid = getDstWatchStateCityNo(tHtWtValue, 4);
        int tWtCityNoAndroid = getDstWatchStateCityNo(tHtWtValue, 6);
        tHtCityNoAndroid = CityInfo.getAndroidCityNoFromIOS(tHtCityNoAndroid);
        tWtCityNoAndroid = CityInfo.getAndroidCityNoFromIOS(tWtCityNoAndroid);
        final CityInfo tHTCityInfo = getHTCityInfo(aService, deviceType);
        final CityInfo tWTCityInfo = getCityInfo(tWtCityNoAndroid);
        setDstWatchStateWatchNo(tHtWtValue, 0, DstWatchStateValues.WATCH_NO_HT);
        setDstWatchStateWatchNo(tHtWtValue, 1, DstWatchStateValues.WATCH_NO_WT);
        if (tHtCityNoAndroid != tHTCityInfo.getCityNo()) {
            setDstWatchStateDstStateAuto(tHtWtValue, 2, tHTCityInfo.getCityNo(), tSettings.mUseAutoRep, true);
        }
        setDstWatchStateCityNo(tHtWtValue, 4, tHTCityInfo.getCityNo());
        setDstWatchStateCityNo(tHtWtValue, 6, tWtCityNoAndroid);
        setDstWatchStateCityNo(tHtWtValue, 8, 65535);
        setDstWatchStateCityNo(tHtWtValue, 10, 65535);
        setDstWatchStateCityNo(tHtWtValue, 12, 65535);

        if (tHTCityInfo.getCityNo() == 65533) {
            if (isDstWatchStateDstStateAuto(tHtWtValue, 2, tSettings.mUseAutoRep)) {
                final TimeCorrectInfo tTimeCorrectInfo = TimeCorrectInfo.getInstance();
                final boolean tIsUseTestLocation = CasioLibPrefs.isUseTestLocationForHTCity(aService);
                final boolean tDSTOn;
                if (tTimeCorrectInfo.isCityInfoByOsTimezone() && !tIsUseTestLocation) {
                    tDSTOn = tHTCityInfo.isSummerTimeOnAndroidTimeZone(tTimeCorrectInfo.currentTimeMillis());
                } else {
                    tDSTOn = tHTCityInfo.isSummerTime(tTimeCorrectInfo.currentTimeMillis(), null);
                }
                setDstWatchStateDstStateDstOn(tHtWtValue, 2, tDSTOn);
            }
        }
        // Must follow the 65533 branch and precede the DST-on read used for the CTS/LTI data.
        updateDstStateIfAutoOn5429(tHtWtValue, tSettings.mUseAutoRep);
        setCtsLtiDataOnConnectForWatchInfo(aService, aConnectWatchClient.getDevice(),
                tHTCityInfo.getTimeZone(null), tHTCityInfo.getDstDiff(null), isDstWatchStateDstStateDstOn(tHtWtValue, 2));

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

}
