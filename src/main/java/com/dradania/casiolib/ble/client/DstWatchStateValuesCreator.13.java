package com.dradania.casiolib.ble.client;
import android.text.TextUtils;

import com.dradania.casiolib.airdata.dstinfo.CityInfo;
import com.dradania.casiolib.location.LocationUtils;
import com.dradania.casiolib.util.CasioLibUtil;
import com.dradania.casiolib.util.CasioLibUtil.DeviceType;
import com.dradania.casiolib.util.Log;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

/** {@link DstWatchStateValuesReader} {@link DstWatchStateValues} Creator. */
public class DstWatchStateValuesCreator {
    /** The utility of DST (Daylight Saving Time). */
    public static abstract class DstWatchStateValues {
        /** Home Time No. */
        protected static final int WATCH_NO_HT = 0;
        /** World Time No. */
        protected static final int WATCH_NO_WT = 1;

        /** @return If DST state of HT is on, return true. */
        public abstract boolean isDstStateHTDstOn();

        /** @return If DST state of HT is auto, return true. */
        public abstract boolean isDstStateHTAuto();


        public abstract void requestWriteWfs(ConnectWatchClient aConnectWatchClient, IOnWriteDstWatchStateValuesListener onWriteDstWatchStateValuesListener);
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
        int workTimeNo0 = getDstWatchStateCityNo(dstWatchStateValue, 6);
        int workTimeNo1 = getDstWatchStateCityNo(dstWatchStateValue, 4);

        // The copy is needed because bytes 2 and 3 are swapped in place; without it the second
        // assignment would read the byte the first one had just overwritten.
        byte[] backup = Arrays.copyOf(dstWatchStateValue, dstWatchStateValue.length);

        // Watch numbers are rewritten to match the swapped roles: byte 0 is HT (0) and byte 1 is
        // WT (1).
        setDstWatchStateWatchNo(dstWatchStateValue, 0, 0);
        setDstWatchStateWatchNo(dstWatchStateValue, 1, 1);

        // DST state replaced
        dstWatchStateValue[2] = backup[3];
        dstWatchStateValue[3] = backup[2];

        // for replaced city
        setDstWatchStateCityNo(dstWatchStateValue, 4, workTimeNo0);
        setDstWatchStateCityNo(dstWatchStateValue, 6, workTimeNo1);

        // for empty data
        setDstWatchStateCityNo(dstWatchStateValue, 8, 0xFFFF);
        setDstWatchStateCityNo(dstWatchStateValue, 10, 0xFFFF);
        setDstWatchStateCityNo(dstWatchStateValue, 12, 0xFFFF);

        // These lookups use the already swapped offsets, so HT now gets the city that was WT. The
        // auto DST refresh that follows evaluates byte 2 against offset 4 and byte 3 against
        // offset 6 of the swapped data.
        final CityInfo cityInfoHT = getCityInfo(getDstWatchStateCityNo(dstWatchStateValue, 4));
        final CityInfo cityInfoWT = getCityInfo(getDstWatchStateCityNo(dstWatchStateValue, 6));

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

        DstWatchStateValuesOnSingleValue ret = new DstWatchStateValuesOnSingleValue(dstWatchStateValue, settings, new OnReadDstSettingsListenerBase<DstWatchStateValuesOnSingleValue>() {});
        return ret;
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
            DstWatchStateValuesOnMultiple ret = new DstWatchStateValuesOnMultiple(aDstWatchStateValuesReader, settings, new OnReadDstSettingsListenerBase<DstWatchStateValuesOnMultiple>() {});
            return ret;
        }
    }

    /**
     * For byte 2, watch numbers up to 40 use the city at offset 4, and others use offset 6. For
     * byte 3, up to 40 uses offset 8, 42 uses offset 10, and anything else uses offset 12.
     */
    private static void updateDstStateIfAutoOn5427(byte[] dstWatchStateValue, boolean isReadWt) {
        if (isDstWatchStateDstStateAuto(dstWatchStateValue, 2, isReadWt)) {
            int myWatchNo = getDstWatchStateWatchNo(dstWatchStateValue, 0);
            int cityNoForValidData = myWatchNo <= 40 ? getDstWatchStateCityNo(dstWatchStateValue, 4) : getDstWatchStateCityNo(dstWatchStateValue, 6);

            // City 0xFFFC forces DST off and clears the auto bit. A city with no enabled rule
            // leaves the byte untouched.
            if ((cityNoForValidData == 0xFFFC)) {
                setDstWatchStateDstState(dstWatchStateValue, 2, cityNoForValidData, isReadWt, false, true);
            } else if (isEnableDstRule(cityNoForValidData)) {
                CityInfo cityInfoWT = getCityInfo(cityNoForValidData);
                DstRules rule = getDstRules();

                boolean isDstStableWT = rule.isSummerTime(cityInfoWT, null);

                setDstWatchStateDstState(dstWatchStateValue, 2, cityNoForValidData, isReadWt, isDstStableWT, true);
            }
        }
        if (isDstWatchStateDstStateAuto(dstWatchStateValue, 3, isReadWt)) {
            int workTime1WatchNo = getDstWatchStateWatchNo(dstWatchStateValue, 1);
            int cityNoForValidData = workTime1WatchNo <= 40 ? getDstWatchStateCityNo(dstWatchStateValue, 8) : ((workTime1WatchNo == 42) ? getDstWatchStateCityNo(dstWatchStateValue, 10) : getDstWatchStateCityNo(dstWatchStateValue, 12));

            if ((cityNoForValidData == 0xFFFC)) {
                setDstWatchStateDstState(dstWatchStateValue, 3, cityNoForValidData, isReadWt, false, true);
            } else if (isEnableDstRule(cityNoForValidData)) {
                CityInfo cityInfoWT = getCityInfo(cityNoForValidData);
                DstRules rule = getDstRules();

                boolean isDstOn = rule.isSummerTime(cityInfoWT, null);

                setDstWatchStateDstState(dstWatchStateValue, 3, cityNoForValidData, isReadWt, isDstOn, true);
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

}
