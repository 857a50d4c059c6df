package com.dradania.casiolib.ble.client;

import com.dradania.casiolib.airdata.dstinfo.CityInfo;
import com.dradania.casiolib.util.CasioLibUtil;
import com.dradania.casiolib.util.Log;
import java.util.List;

/**
 * Builds the DST watch state holders used to set world-time cities. One listener per holder
 * rewrites the packets read from the watch as each read stage completes.
 */
public class DstWatchStateValuesCreator {

    /**
     * Watch numbers address slots in the packets. 0 is home time, and world-time slots count up
     * from 1 (WT1) to 5.
     */
    public static abstract class DstWatchStateValues {

        protected static final int WATCH_NO_HT = 0;
        protected static final int WATCH_NO_WT = 1;

        public abstract void requestWriteWfs(ConnectWatchClient aConnectWatchClient, IOnWriteDstWatchStateValuesListener aDstWatchStateValuesListener);

        public abstract boolean isDstStateHTDstOn();
        public abstract boolean isDstStateHTAuto();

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
                    updateDstWatchStateValue(theDstWatchStateValue, DstWatchStateValues.WATCH_NO_HT, getDstWatchStateCityNo(theDstWatchStateValue, 4),
                            isDstWatchStateDstStateDstOn(theDstWatchStateValue, 2),
                            isDstWatchStateDstStateAuto(theDstWatchStateValue, 2, theDstWatchStateSettings.mUseAutoRep),
                            DstWatchStateValues.WATCH_NO_WT, aWTCityInfo1.getCityNo(), aDstOn1, aAuto1);
                    aDstWatchStateValues.addDstWatchStateValue(theDstWatchStateValue);

                    // HT都市情報を書き換え
                    mHtCityInfo = getCityInfo(getDstWatchStateCityNo(theDstWatchStateValue, 4));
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

                setDstWatchStateWatchNo(aValue, 0, aWatchNo1);
                setDstWatchStateWatchNo(aValue, 1, aWatchNo2);

                setDstWatchStateDstState(aValue, 2, aCityNo1, theDstWatchStateSettings.mUseAutoRep, aDstOn1, aAuto1);
                setDstWatchStateDstState(aValue, 3, aCityNo2, theDstWatchStateSettings.mUseAutoRep, aDstOn2, aAuto2);

                setDstWatchStateCityNo(aValue, 4, aCityNo1);
                setDstWatchStateCityNo(aValue, 6, aCityNo2);
                // 残りの都市番号は未設定 (0xFFFF)
                setDstWatchStateCityNo(aValue, 8, 65535);
                setDstWatchStateCityNo(aValue, 10, 65535);
                setDstWatchStateCityNo(aValue, 12, 65535);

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
                    updateDstWatchStateValue(theDstWatchStateValue, DstWatchStateValues.WATCH_NO_HT, getDstWatchStateCityNo(theDstWatchStateValue, 4),
                            isDstWatchStateDstStateDstOn(theDstWatchStateValue, 2),
                            isDstWatchStateDstStateAuto(theDstWatchStateValue, 2, theDstWatchStateSettings.mUseAutoRep),
                            DstWatchStateValues.WATCH_NO_WT, aWTCityInfo1.getCityNo(), aDstOn1, aAuto1);
                    aDstWatchStateValues.addDstWatchStateValue(theDstWatchStateValue);

                    // HT都市情報を書き換え
                    mHtCityInfo = getCityInfo(getDstWatchStateCityNo(theDstWatchStateValue, 4));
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

                setDstWatchStateWatchNo(aValue, 0, aWatchNo1);
                setDstWatchStateWatchNo(aValue, 1, aWatchNo2);

                setDstWatchStateDstState(aValue, 2, aCityNo1, theDstWatchStateSettings.mUseAutoRep, aDstOn1, aAuto1);
                setDstWatchStateDstState(aValue, 3, aCityNo2, theDstWatchStateSettings.mUseAutoRep, aDstOn2, aAuto2);

                setDstWatchStateCityNo(aValue, 4, aCityNo1);
                setDstWatchStateCityNo(aValue, 6, aCityNo2);
                // 残りの都市番号は未設定 (0xFFFF)
                setDstWatchStateCityNo(aValue, 8, 65535);
                setDstWatchStateCityNo(aValue, 10, 65535);
                setDstWatchStateCityNo(aValue, 12, 65535);

                updateDstStateIfAutoOn5429(aValue, theDstWatchStateSettings.mUseAutoRep);
            }

            // This fills a packet with a single slot for the last odd world time. Only bytes 0, 2,
            // 4-5 and 8-13 are written. Bytes 1, 3 and 6-7 keep whatever the watch sent.
            private void updateDstWatchStateValue(byte[] aValue,
                                                  int aWatchNo, int aCityNo, boolean aDstOn, boolean aAuto) {

                aCityNo = CityInfo.getAndroidCityNoFromIOS(aCityNo);

                setDstWatchStateWatchNo(aValue, 0, aWatchNo);
                setDstWatchStateDstState(aValue, 2, aCityNo, theDstWatchStateSettings.mUseAutoRep, aDstOn, aAuto);
                setDstWatchStateCityNo(aValue, 4, aCityNo);
                setDstWatchStateCityNo(aValue, 8, 65535);
                setDstWatchStateCityNo(aValue, 10, 65535);
                setDstWatchStateCityNo(aValue, 12, 65535);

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
     * This delivers the home-time location and radio value once it is built. The world-time values
     * are appended only after it arrives.
     */
    private interface IOnCreateLocationAndRadioInformationHomeTimeValue {
        void onCreate(final byte[] aLocationAndRadioInformationValue);
    }

}
