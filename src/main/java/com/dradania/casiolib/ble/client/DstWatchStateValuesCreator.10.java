package com.dradania.casiolib.ble.client;

import com.dradania.casiolib.airdata.dstinfo.CityInfo;
import com.dradania.casiolib.location.LocationUtils;
import com.dradania.casiolib.util.CasioLibUtil;
import com.dradania.casiolib.util.Log;
import java.util.Arrays;
import java.util.List;

/**
 * Builds the DST and world-time watch state values.
 */
public class DstWatchStateValuesCreator {

    /**
     * Receives the home-time location and radio information value. Work that needs the value must
     * run inside onCreate.
     */
    private interface IOnCreateLocationAndRadioInformationHomeTimeValue {
        void onCreate(byte[] aLocationAndRadioInformationValue);
    }

    public static abstract class DstWatchStateValues {
        /**
         * The watch numbers written into slots 0 and 1 for home time and world time.
         */
        protected static final int WATCH_NO_HT = 0;
        protected static final int WATCH_NO_WT = 1;

        abstract public void requestWriteWfs(ConnectWatchClient aConnectWatchClient, IOnWriteDstWatchStateValuesListener aListener);

        abstract public boolean isDstStateHTAuto();

        abstract public boolean isDstStateHTDstOn();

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
                            DstWatchStateValuesCreator.getDstWatchStateCityNo(dstWatchStateValue, 4),
                            DstWatchStateValuesCreator.isDstWatchStateDstStateDstOn(dstWatchStateValue, 2),
                            DstWatchStateValuesCreator.isDstWatchStateDstStateAuto(dstWatchStateValue, 2, settings.mUseAutoRep), 1,
                            aWTCityInfo1.getCityNo(), aDstOn1, aAuto1);
                    aValues.addDstWatchStateValue(dstWatchStateValue);
                    // Offset 4 is read again after updateDstWatchStateValue. The lookup therefore
                    // uses the number already passed through getAndroidCityNoFromIOS, not the one
                    // read from the watch.
                    this.mHtCityInfo = DstWatchStateValuesCreator.getCityInfo(DstWatchStateValuesCreator.getDstWatchStateCityNo(dstWatchStateValue,
                            4));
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
                    DstWatchStateValuesCreator.setDstWatchStateWatchNo(aValue, 0, aHtWatchNo);
                    DstWatchStateValuesCreator.setDstWatchStateWatchNo(aValue, 1, aWtWatchNo);
                    DstWatchStateValuesCreator.setDstWatchStateDstState(aValue, 2, htAndroidCityNo,
                            settings.mUseAutoRep, aHtDstOn, aHtAuto);
                    DstWatchStateValuesCreator.setDstWatchStateDstState(aValue, 3, wtAndroidCityNo,
                            settings.mUseAutoRep, aWtDstOn, aWtAuto);
                    DstWatchStateValuesCreator.setDstWatchStateCityNo(aValue, 4, htAndroidCityNo);
                    DstWatchStateValuesCreator.setDstWatchStateCityNo(aValue, 6, wtAndroidCityNo);
                    // The remaining city slots at 8, 10 and 12 get the fixed value 65535, as in
                    // the other methods here.
                    DstWatchStateValuesCreator.setDstWatchStateCityNo(aValue, 8, 65535);
                    DstWatchStateValuesCreator.setDstWatchStateCityNo(aValue, 10, 65535);
                    DstWatchStateValuesCreator.setDstWatchStateCityNo(aValue, 12, 65535);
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
            setDstWatchStateWatchNo(dstWatchStateValue, 0, 0);
            setDstWatchStateWatchNo(dstWatchStateValue, 1, 1);
            // Only slot 1 is rewritten; the home-time DST byte at 2 and the city at 4 stay as
            // read. Unlike the QW3599 path, the world-time city number is written without
            // getAndroidCityNoFromIOS.
            setDstWatchStateDstState(dstWatchStateValue, 3, aWTCityInfo.getCityNo(), settings.mUseAutoRep, aDstOn, aAuto);
            setDstWatchStateCityNo(dstWatchStateValue, 6, aWTCityInfo.getCityNo());
            setDstWatchStateCityNo(dstWatchStateValue, 8, 65535);
            setDstWatchStateCityNo(dstWatchStateValue, 10, 65535);
            setDstWatchStateCityNo(dstWatchStateValue, 12, 65535);
            // Offset 4 is untouched above, so this is the home-time city as read.
            final CityInfo htCityInfo = getCityInfo(getDstWatchStateCityNo(dstWatchStateValue, 4));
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
            int watchNo0 = getDstWatchStateWatchNo(aDstWatchStateValue, 0);
            int watchNo1 = getDstWatchStateWatchNo(aDstWatchStateValue, 1);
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
                setDstWatchStateWatchNo(replacedValue, 0, 41);
            } else {
                replacedValue[0] = aDstWatchStateValue[1];
            }
            // Patterns 1-3 (watchNo0 at most 40) copy the input's byte 0 into slot 1. The other
            // patterns write watch number 43 there.
            if (patternNo < 4) {
                replacedValue[1] = aDstWatchStateValue[0];
            } else {
                setDstWatchStateWatchNo(replacedValue, 1, 43);
            }
            // The two DST state bytes swap along with the slots.
            replacedValue[2] = aDstWatchStateValue[3];
            replacedValue[3] = aDstWatchStateValue[2];
            // For pattern 2 the result is: slot 0 = 41, slot 1 = input byte 0, city 4 = 65535,
            // city 6 = input city 10, city 8 = input city 4, city 10 copied unchanged, city 12 =
            // 65535.
            if (patternNo != 1 && patternNo != 4) {
                setDstWatchStateCityNo(replacedValue, 4, 65535);
            } else {
                setDstWatchStateCityNo(replacedValue, 4, getDstWatchStateCityNo(aDstWatchStateValue, 8));
            }
            if (patternNo != 1 && patternNo != 4) {
                if (patternNo != 2 && patternNo != 5) {
                    setDstWatchStateCityNo(replacedValue, 6, getDstWatchStateCityNo(aDstWatchStateValue, 12));
                } else {
                    setDstWatchStateCityNo(replacedValue, 6, getDstWatchStateCityNo(aDstWatchStateValue, 10));
                }
            } else {
                setDstWatchStateCityNo(replacedValue, 6, 65535);
            }
            if (patternNo < 4) {
                setDstWatchStateCityNo(replacedValue, 8, getDstWatchStateCityNo(aDstWatchStateValue, 4));
                setDstWatchStateCityNo(replacedValue, 12, 65535);
            } else {
                setDstWatchStateCityNo(replacedValue, 8, 65535);
                setDstWatchStateCityNo(replacedValue, 12, getDstWatchStateCityNo(aDstWatchStateValue, 6));
            }
            // These lookups read the rearranged value. Offset 10 is never rewritten, so cityInfo42
            // always comes from the input's city at 10.
            final CityInfo cityInfo41 = getCityInfo(getDstWatchStateCityNo(replacedValue, 6));
            final CityInfo cityInfo42 = getCityInfo(getDstWatchStateCityNo(replacedValue, 10));
            final CityInfo cityInfo43 = getCityInfo(getDstWatchStateCityNo(replacedValue, 12));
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

}
