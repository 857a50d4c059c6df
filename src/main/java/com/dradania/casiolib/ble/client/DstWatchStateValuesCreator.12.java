package com.dradania.casiolib.ble.client;

import static com.dradania.casiolib.ble.client.DstWatchStateValuesCreator.DstWatchStateValues.WATCH_NO_HT;
import static com.dradania.casiolib.ble.client.DstWatchStateValuesCreator.DstWatchStateValues.WATCH_NO_WT;

import com.dradania.casiolib.airdata.dstinfo.CityInfo;
import com.dradania.casiolib.util.CasioLibUtil;
import com.dradania.casiolib.util.Log;
import java.util.ArrayList;
import java.util.List;

/**
 * Creates the DST watch state values that swap the HT and WT city data for the WT2 city and
 * QW3599 models, and rebuilds the DST settings, city names and radio information to match.
 */
public class DstWatchStateValuesCreator {

    /**
     * Data of DST watch state values.
     */
    public abstract static class DstWatchStateValues {
        /**
         * These watch numbers also serve as list indices, and as bases for city name ids. A
         * three-letter code id is the watch number plus 6.
         */
        protected static final int WATCH_NO_HT = 0;
        protected static final int WATCH_NO_WT = 1;

        public abstract boolean isDstStateHTAuto();
        public abstract boolean isDstStateHTDstOn();
        /**
         * Write to WFS.
         * @param aAccessRemoteValue Client to use for writing to WFS.
         * @param aListener called after processing is complete.
         */
        public abstract void requestWriteWfs(
                final ConnectWatchClient aAccessRemoteValue, final IOnWriteDstWatchStateValuesListener aListener
        );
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
                    final int  watchCityNoOfHTForRead = getDstWatchStateCityNo(aDstWatchStateValueOfHTForUpdate, 4);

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

                    setDstWatchStateCityNo(aDstWatchStateValueOfHTForUpdate, 4, watchCityNoOfWTForRead);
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
                    final int htCityNoIOS = getDstWatchStateCityNo(aDstWatchStateValue, 4);
                    final int wtCityNoIOS = getDstWatchStateCityNo(aDstWatchStateValue, 6);
                    final int htCityNoAndroid = CityInfo.getAndroidCityNoFromIOS(htCityNoIOS);
                    final int wtCityNoAndroid = CityInfo.getAndroidCityNoFromIOS(wtCityNoIOS);
                    setDstWatchStateWatchNo(aDstWatchStateValue, 0, aHTWatchNo);
                    setDstWatchStateWatchNo(aDstWatchStateValue, 1, aWTWatchNo);
                    setDstWatchStateCityNo(aDstWatchStateValue, 4, htCityNoAndroid);
                    setDstWatchStateCityNo(aDstWatchStateValue, 6, wtCityNoAndroid);
                    // Unused city slots are filled with 0xFFFF.
                    setDstWatchStateCityNo(aDstWatchStateValue, 8, 0xFFFF);
                    setDstWatchStateCityNo(aDstWatchStateValue, 10, 0xFFFF);
                    setDstWatchStateCityNo(aDstWatchStateValue, 12, 0xFFFF);
                    // Runs last, on the value whose cities have already been rewritten.
                    updateDstStateIfAutoOn5429(aDstWatchStateValue, settings.mUseAutoRep);
                }

                private void updateDstWatchStateValue(
                        final byte[] aDstWatchStateValue,
                        final int aWatchNo
                ) {
                    // Single-watch form: only the offset 4 city is converted, and offsets 6 to 12
                    // are cleared.
                    final int htCityNoIOS = getDstWatchStateCityNo(aDstWatchStateValue, 4);
                    final int htCityNoAndroid = CityInfo.getAndroidCityNoFromIOS(htCityNoIOS);
                    setDstWatchStateWatchNo(aDstWatchStateValue, 0, aWatchNo);
                    setDstWatchStateCityNo(aDstWatchStateValue, 4, htCityNoAndroid);
                    setDstWatchStateCityNo(aDstWatchStateValue, 6, 0xFFFF);
                    setDstWatchStateCityNo(aDstWatchStateValue, 8, 0xFFFF);
                    setDstWatchStateCityNo(aDstWatchStateValue, 10, 0xFFFF);
                    setDstWatchStateCityNo(aDstWatchStateValue, 12, 0xFFFF);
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
                    final int  watchCityNoOfWTForRead = getDstWatchStateCityNo(aDstWatchStateValueOfWTForRead, 4);
                    final int  watchCityNoOfHTForRead = getDstWatchStateCityNo(aDstWatchStateValueOfHTForUpdate, 4);

                    byte dstFlagOnHT = aDstWatchStateValueOfHTForUpdate[2];
                    aDstWatchStateValueOfHTForUpdate[2] = aDstWatchStateValueOfWTForRead[2];
                    aDstWatchStateValueOfWTForRead[2] = dstFlagOnHT;

                    setDstWatchStateCityNo(aDstWatchStateValueOfHTForUpdate, 4, watchCityNoOfWTForRead);
                    setDstWatchStateCityNo(aDstWatchStateValueOfWTForRead, 4, watchCityNoOfHTForRead);

                    mAfterHTCityInfo = getCityInfo(watchCityNoOfWTForRead);
                    mAfterWTCityInfo = getCityInfo(watchCityNoOfHTForRead);
                }

                private void updateDstWatchStateValue(
                        final byte[] aDstWatchStateValue
                ) {
                    final int htCityNoIOS = getDstWatchStateCityNo(aDstWatchStateValue, 4);
                    final int wtCityNoIOS = getDstWatchStateCityNo(aDstWatchStateValue, 6);
                    final int htCityNoAndroid = CityInfo.getAndroidCityNoFromIOS(htCityNoIOS);
                    final int wtCityNoAndroid = CityInfo.getAndroidCityNoFromIOS(wtCityNoIOS);
                    setDstWatchStateWatchNo(aDstWatchStateValue, 0, WATCH_NO_WT);
                    setDstWatchStateWatchNo(aDstWatchStateValue, 1, WATCH_NO_WT);
                    setDstWatchStateCityNo(aDstWatchStateValue, 4, htCityNoAndroid);
                    setDstWatchStateCityNo(aDstWatchStateValue, 6, wtCityNoAndroid);
                    setDstWatchStateCityNo(aDstWatchStateValue, 8, 0xFFFF);
                    setDstWatchStateCityNo(aDstWatchStateValue, 10, 0xFFFF);
                    setDstWatchStateCityNo(aDstWatchStateValue, 12, 0xFFFF);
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
}
