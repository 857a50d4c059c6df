package com.dradania.casiolib.ble.client;

import com.dradania.casiolib.airdata.dstinfo.CityInfo;
import com.dradania.casiolib.location.LocationUtils;
import com.dradania.casiolib.util.CasioLibUtil;
import com.dradania.casiolib.util.Log;
import java.util.Arrays;
import java.util.List;

/**
 * 時計の DST Watch State 設定のための、各種設定値の保持および時計への送信を行うクラスです。
 * <p>
 * The DstWatchStateValuesCreator class is the class that
 * holds the new DST watch state settings and sends them to the watch.
 *
 */
public class DstWatchStateValuesCreator {

    /**
     * Common type of the value sets built below; each one writes its own values to the watch
     * through requestWriteWfs.
     */
    public static abstract class DstWatchStateValues {


        /**
         * Watch numbers written at indexes 0 and 1 of a state value.
         */
        protected static final int WATCH_NO_HT = 0;
        protected static final int WATCH_NO_WT = 1;

        /**
         * 時計に DST 設定を書き込みます。
         * <p>
         * requestWriteWfs writes DST settings to the watch.
         *
         * @param aConnectWatchClient ConnectWatchClient instance.
         * @param aListener IOnWriteDstWatchStateValuesListener instance.
         */
        abstract public void requestWriteWfs(ConnectWatchClient aConnectWatchClient, IOnWriteDstWatchStateValuesListener aListener);

        /**
         * HT の DST がON か OFF か参照します。
         * <p>
         * isDstStateHTDstOn refers to see if the DST on the HT is ON or OFF.
         *
         * @return true if HT is on DST, otherwise false.
         */
        abstract public boolean isDstStateHTDstOn();

        public abstract boolean isDstStateHTAuto();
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
                setDstWatchStateDstState(val, 2, getDstWatchStateCityNo(val, 4), settings.mUseAutoRep, aDstOn, aAuto);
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
                int cityNoInHT = getDstWatchStateCityNo(aWfsValue, 4);
                int cityNoInWT = getDstWatchStateCityNo(aWfsValue, 6);
                int htCityNo = CityInfo.getAndroidCityNoFromIOS(cityNoInHT);
                int wtCityNo = CityInfo.getAndroidCityNoFromIOS(cityNoInWT);
                setDstWatchStateWatchNo(aWfsValue, 0, aHTWatchNo);
                setDstWatchStateWatchNo(aWfsValue, 1, aWTWatchNo);
                setDstWatchStateCityNo(aWfsValue, 4, htCityNo);
                setDstWatchStateCityNo(aWfsValue, 6, wtCityNo);
                setDstWatchStateCityNo(aWfsValue, 8, 0xFFFF);
                setDstWatchStateCityNo(aWfsValue, 10, 0xFFFF);
                setDstWatchStateCityNo(aWfsValue, 12, 0xFFFF);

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
                int cityNoInHT = getDstWatchStateCityNo(aWfsValue, 4);
                int htCityNo = CityInfo.getAndroidCityNoFromIOS(cityNoInHT);
                setDstWatchStateWatchNo(aWfsValue, 0, aWTWatchNo);
                setDstWatchStateCityNo(aWfsValue, 4, htCityNo);
                setDstWatchStateCityNo(aWfsValue, 6, 0xFFFF);
                setDstWatchStateCityNo(aWfsValue, 8, 0xFFFF);
                setDstWatchStateCityNo(aWfsValue, 10, 0xFFFF);
                setDstWatchStateCityNo(aWfsValue, 12, 0xFFFF);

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
        int cityNoInHT = getDstWatchStateCityNo(value, 4);
        setDstWatchStateWatchNo(value, 0, 0);
        setDstWatchStateWatchNo(value, 1, 1);

        // With an HT city number of 0 the DST state at index 2 is left as read. The watch numbers
        // and the 0xFFFF slots below are still written.
        if (0 == cityNoInHT) {
            Log.d(Log.Tag.BLUETOOTH, "getDstWatchStateValuesSetHTDstOnMultiple cannot set dst and auto setting. ht city no is 0.");
        } else {
            setDstWatchStateDstState(value, 2, cityNoInHT, settings.mUseAutoRep, aDstOn, aAuto);
        }

        setDstWatchStateCityNo(value, 8, 0xFFFF);
        setDstWatchStateCityNo(value, 10, 0xFFFF);
        setDstWatchStateCityNo(value, 12, 0xFFFF);

        //update setting value and location and radio information value and city name value.
        final CityInfo htCityInfo = getCityInfo(getDstWatchStateCityNo(value, 4));
        final CityInfo wtCityInfo = getCityInfo(getDstWatchStateCityNo(value, 6));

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
        setDstWatchStateWatchNo(value, 1, 42);
        // aWTCityInfo is dereferenced without a check, so it must not be null.
        setDstWatchStateDstState(value, 3, aWTCityInfo.getCityNo(), settings.mUseAutoRep, aDstOn, aAuto);
        setDstWatchStateCityNo(value, 10, aWTCityInfo.getCityNo());
        setDstWatchStateCityNo(value, 12, 0xFFFF);

        // In this layout the HT city is read from offset 6 and the WT city is written at 10,
        // unlike the other paths, which use 4 and 6.
        final CityInfo htCityInfo = getCityInfo(getDstWatchStateCityNo(value, 6));
        final CityInfo wtCityInfo = aWTCityInfo;
        final CityInfo unselectedCityInfo = getCityInfo(0xFFFF);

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
        setDstWatchStateWatchNo(value, 0, 0);
        setDstWatchStateWatchNo(value, 1, 1);
        setDstWatchStateDstState(value, 3, aWTCityInfo.getCityNo(), settings.mUseAutoRep, aDstOn, aAuto);
        setDstWatchStateCityNo(value, 6, aWTCityInfo.getCityNo());
        setDstWatchStateCityNo(value, 8, 0xFFFF);
        setDstWatchStateCityNo(value, 10, 0xFFFF);
        setDstWatchStateCityNo(value, 12, 0xFFFF);

        final CityInfo htCityInfo = getCityInfo(getDstWatchStateCityNo(value, 4));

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
}
