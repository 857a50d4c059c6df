package com.dradania.casiolib.ble.client;

import com.dradania.casiolib.airdata.dstinfo.CityInfo;
import com.dradania.casiolib.util.CasioLibUtil;
import com.dradania.casiolib.util.Log;
import java.util.List;

/**
 * Builds DST state values for watches with home time plus one or two world time cities, editing
 * the reader's byte arrays in place.
 */
public class DstWatchStateValuesCreator {

    /**
     * Holds the prepared state values for one write and reports the home time DST flags derived
     * from them.
     */
    public static abstract class DstWatchStateValues {
        /**
         * Watch numbers written into state bytes 0 and 1 select the clock a value applies to. WT2
         * uses 2.
         */
        protected static final int WATCH_NO_HT = 0;
        protected static final int WATCH_NO_WT = 1;

        public abstract void requestWriteWfs(ConnectWatchClient aConnectWatchClient, IOnWriteDstWatchStateValuesListener aOnWriteListener);

        public abstract boolean isDstStateHTDstOn();
        public abstract boolean isDstStateHTAuto();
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
            setDstWatchStateWatchNo(htwtDstWatchStateValue, 0, DstWatchStateValues.WATCH_NO_HT);
            setDstWatchStateWatchNo(htwtDstWatchStateValue, 1, DstWatchStateValues.WATCH_NO_WT);
            Log.d(Log.Tag.BLUETOOTH, "    htwtDstWatchStateValue before update dst state=" + CasioLibUtil.toHexString(htwtDstWatchStateValue));
            // In the HT/WT value the WT DST state sits at byte 3, after the two watch number
            // bytes. In the WT2 value the state sits at byte 2.
            setDstWatchStateDstState(htwtDstWatchStateValue, 3, cityInfo1.getCityNo(), settings.mUseAutoRep, DstOn1, auto1);
            Log.d(Log.Tag.BLUETOOTH, "    htwtDstWatchStateValue after update dst state=" + CasioLibUtil.toHexString(htwtDstWatchStateValue));

            // Set the WT city and set the unused city slots to 0xFFFF
            setDstWatchStateCityNo(htwtDstWatchStateValue,  6, cityInfo1.getCityNo());
            // Each city number fills a two-byte slot, so slots sit at offsets 4, 6, 8, 10 and 12.
            // 0xFFFF marks a slot as holding no city.
            setDstWatchStateCityNo(htwtDstWatchStateValue,  8, 0xFFFF);
            setDstWatchStateCityNo(htwtDstWatchStateValue, 10, 0xFFFF);
            setDstWatchStateCityNo(htwtDstWatchStateValue, 12, 0xFFFF);
            // The city slots are set before the auto-DST update, so it sees the final city
            // numbers.
            updateDstStateIfAutoOn5429(htwtDstWatchStateValue, settings.mUseAutoRep);

            // Update htCityInfo
            final CityInfo htCityInfo = getCityInfo(getDstWatchStateCityNo(htwtDstWatchStateValue, 4));

            // wt2DstWatchStateValue
            setDstWatchStateWatchNo(wt2DstWatchStateValue, 0, 2);  // WT2
            Log.d(Log.Tag.BLUETOOTH, "    wt2DstWatchStateValue before update dst state=" + CasioLibUtil.toHexString(wt2DstWatchStateValue));
            // WT2 uses DST state byte 2 and its city slot starts at 4, unlike the HT/WT value
            // above.
            setDstWatchStateDstState(wt2DstWatchStateValue, 2, cityInfo2.getCityNo(), settings.mUseAutoRep, DstOn2, auto2);
            Log.d(Log.Tag.BLUETOOTH, "    wt2DstWatchStateValue after update dst state=" + CasioLibUtil.toHexString(wt2DstWatchStateValue));

            // Set the WT2 city and set the unused city slots to 0xFFFF
            setDstWatchStateCityNo(wt2DstWatchStateValue,  4, cityInfo2.getCityNo());
            setDstWatchStateCityNo(wt2DstWatchStateValue,  6, 0xFFFF);
            setDstWatchStateCityNo(wt2DstWatchStateValue,  8, 0xFFFF);
            setDstWatchStateCityNo(wt2DstWatchStateValue, 10, 0xFFFF);
            setDstWatchStateCityNo(wt2DstWatchStateValue, 12, 0xFFFF);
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
                                // aCallback runs only from inside the home time result below. The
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
            setDstWatchStateWatchNo(htwtDstWatchStateValue, 0, DstWatchStateValues.WATCH_NO_HT);
            setDstWatchStateWatchNo(htwtDstWatchStateValue, 1, DstWatchStateValues.WATCH_NO_WT);
            Log.d(Log.Tag.BLUETOOTH, "    htwtDstWatchStateValue before update dst state=" + CasioLibUtil.toHexString(htwtDstWatchStateValue));
            setDstWatchStateDstState(htwtDstWatchStateValue, 3, cityInfo1.getCityNo(), settings.mUseAutoRep, DstOn1, auto1);
            Log.d(Log.Tag.BLUETOOTH, "    htwtDstWatchStateValue after update dst state=" + CasioLibUtil.toHexString(htwtDstWatchStateValue));

            // Set the WT city and set the unused city slots to 0xFFFF
            setDstWatchStateCityNo(htwtDstWatchStateValue,  6, cityInfo1.getCityNo());
            setDstWatchStateCityNo(htwtDstWatchStateValue,  8, 0xFFFF);
            setDstWatchStateCityNo(htwtDstWatchStateValue, 10, 0xFFFF);
            setDstWatchStateCityNo(htwtDstWatchStateValue, 12, 0xFFFF);
            updateDstStateIfAutoOn5429(htwtDstWatchStateValue, settings.mUseAutoRep);

            // Update htCityInfo
            final CityInfo htCityInfo = getCityInfo(getDstWatchStateCityNo(htwtDstWatchStateValue, 4));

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
        int city2CityNo = getDstWatchStateCityNo(aWt1DstWatchStateValue, 4);

        // Dst State Value
        int city1DstStateValueIndex = useHomeTimeOffset ? 2 : 3;
        // The DST state bytes are swapped through a temporary so that each array receives the
        // other's original byte.
        byte dstStateValueValue = aWt1DstWatchStateValue[2];
        aWt1DstWatchStateValue[2] = aWt2DstWatchStateValue[city1DstStateValueIndex];
        aWt2DstWatchStateValue[city1DstStateValueIndex] = dstStateValueValue;

        // set City No
        setDstWatchStateCityNo(aWt1DstWatchStateValue, 4, city1CityNo);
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
        int city1IOS = getDstWatchStateCityNo(aDstWatchStateValue,  4);
        int city2IOS = getDstWatchStateCityNo(aDstWatchStateValue,  6);
        int city1DstWatch = CityInfo.getAndroidCityNoFromIOS(city1IOS);
        int city2DstWatch = CityInfo.getAndroidCityNoFromIOS(city2IOS);

        // Watch numbers are written after the cities are read, because bytes 0 and 1 do not
        // overlap the city slots.
        setDstWatchStateWatchNo(aDstWatchStateValue, 0, aWatchNo1);
        setDstWatchStateWatchNo(aDstWatchStateValue, 1, aWatchNo2);

        // The converted numbers go back into the same slots, and the remaining three slots are
        // cleared to 0xFFFF.
        setDstWatchStateCityNo (aDstWatchStateValue,  4, city1DstWatch);
        setDstWatchStateCityNo (aDstWatchStateValue,  6, city2DstWatch);
        setDstWatchStateCityNo (aDstWatchStateValue,  8, 0xFFFF);
        setDstWatchStateCityNo (aDstWatchStateValue, 10, 0xFFFF);
        setDstWatchStateCityNo (aDstWatchStateValue, 12, 0xFFFF);
        updateDstStateIfAutoOn5429(aDstWatchStateValue, aSettings.mUseAutoRep);
    }
    private static void updateDstWatchStateValueOnWT2City (
            final DstWatchStateSettings aSettings,
            final byte[] aDstWatchStateValue,
            final int aWatchNo)
    {
        // This single-city form keeps only the slot at offset 4. Offsets 6 to 12 are all cleared.
        int cityIOS = getDstWatchStateCityNo(aDstWatchStateValue,  4);
        int cityDstWatch = CityInfo.getAndroidCityNoFromIOS(cityIOS);

        setDstWatchStateWatchNo(aDstWatchStateValue, 0, aWatchNo);

        setDstWatchStateCityNo (aDstWatchStateValue,  4, cityDstWatch);
        setDstWatchStateCityNo (aDstWatchStateValue,  6, 0xFFFF);
        setDstWatchStateCityNo (aDstWatchStateValue,  8, 0xFFFF);
        setDstWatchStateCityNo (aDstWatchStateValue, 10, 0xFFFF);
        setDstWatchStateCityNo (aDstWatchStateValue, 12, 0xFFFF);
        updateDstStateIfAutoOn5429(aDstWatchStateValue, aSettings.mUseAutoRep);
    }
}
