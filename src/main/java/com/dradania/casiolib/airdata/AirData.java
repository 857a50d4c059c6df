/*
 * Holds one DstInfo, filled by init, and offers static helpers for air-data updates. One helper
 * decides which update types a device model accepts. The other turns comma-separated numeric text
 * into a byte array. Type lists the update categories that ServerCheckService hands to
 * FileUploader, each with a preference name. FakeType has its own set of names: it splits DST data
 * into rule, ID and table entries and the Nordic BLE firmware into three parts. Call init before
 * reading getDstInfo if loaded data is needed.
 */
package com.dradania.casiolib.airdata;

import android.content.Context;

import androidx.annotation.NonNull;

import com.dradania.casiolib.airdata.dstinfo.DstInfo;
import com.dradania.casiolib.util.CasioLibUtil;

import java.util.ArrayList;
import java.util.List;

public class AirData {
    /**
     * Created with the object and never replaced, so every caller of getDstInfo shares this one
     * instance.
     */
    private final DstInfo mDstInfo = new DstInfo();

    /**
     * Loads DST rules first, then leap-second data. Until this runs, getDstInfo returns an
     * instance with neither loaded.
     */
    public void init(Context aContext) {
        mDstInfo.loadDstRuleData(aContext);
        mDstInfo.loadLeapSecondData(aContext);
    }

    @NonNull
    public DstInfo getDstInfo() {
        return mDstInfo;
    }

    /**
     * Returns false only when the device type does not use aType. Types with no check here, such
     * as DST_INFO, are accepted for every device.
     */
    public static boolean isEnableAirDataForDeviceType(@NonNull Type aType, @NonNull CasioLibUtil.DeviceType aDeviceType) {
        // WATCH_SOFT and SOTB_WATCH_SOFT exclude each other: devices using SOTB watch software
        // reject WATCH_SOFT, and every other device rejects SOTB_WATCH_SOFT.
        if (aDeviceType.isUseSotbWatchSoft()) {
            if (aType == Type.WATCH_SOFT) {
                return false;
            }
        } else {
            if (aType == Type.SOTB_WATCH_SOFT) {
                return false;
            }
        }
        if (!aDeviceType.isUseStmWatchSoft() && aType == Type.STM_WATCH_SOFT) {
            return false;
        }
        if (!aDeviceType.isUseLeapSecond() && aType == Type.LEAP_SECOND) {
            return false;
        }
        if (!aDeviceType.isUseMap() && aType == Type.MAP) {
            return false;
        }
        if (!aDeviceType.isUseSonyFirm() && aType == Type.SONY_FIRM) {
            return false;
        }
        if (!aDeviceType.isUseCasioFirm() && aType == Type.CASIO_FIRM) {
            return false;
        }
        if (!aDeviceType.isUseBleFirmAirData() && aType == Type.BLE_FIRM) {
            return false;
        }
        if (!aDeviceType.isUseNordicBleFirmAirData() && aType == Type.NORDIC_BLE_FIRM) {
            return false;
        }
        if (!aDeviceType.isUseSwimFirmAirData() && aType == Type.SWIM_FIRM) {
            return false;
        }
        return true;
    }

    /**
     * Each comma-separated field is trimmed and parsed with Integer.decode, so decimal, signed,
     * hex (0x or #) and octal (leading 0) values all work. For example, "0x1F, 10" gives {31, 10}.
     * Only the low 8 bits are kept, so "255" and "0377" both become -1 and "0x100" becomes 0. A
     * null input gives an empty array, while an empty string or an empty middle field throws
     * NumberFormatException.
     */
    public static byte[] getBinaryFromValue(String aValue) {
        if (aValue == null) {
            return new byte[0];
        }
        List<Byte> tByteList = new ArrayList<>();
        // With limit 0, trailing empty fields are dropped, so "1,2," parses as two bytes rather
        // than failing.
        String[] tValuesStr = aValue.split(",", 0);
        for (String valueStr : tValuesStr) {
            Integer tValue = Integer.decode(valueStr.trim());
            tByteList.add(tValue.byteValue());
        }
        // Copies the boxed list into a primitive array of the same length.
        byte[] b = new byte[tByteList.size()];
        for (int i = 0; i < b.length; i++) {
            b[i] = tByteList.get(i);
        }
        return b;
    }

    public enum Type {
        DST_INFO("dstinfo"),
        LEAP_SECOND("leapsecond"),
        WATCH_SOFT("watchsoft"),
        MAP("map"),
        SONY_FIRM("sfirm"),
        CASIO_FIRM("casiofirm"),
        BLE_FIRM("blefirm"),
        SOTB_WATCH_SOFT("sotbwatchsoft"),
        NORDIC_BLE_FIRM("nordicblefirm"),
        STM_WATCH_SOFT("stmwatchsoft"),
        SWIM_FIRM("swimfirm"),
        ;

        private final String mPrefName;

        Type(@NonNull String aPrefName) {
            mPrefName = aPrefName;
        }

        @NonNull
        public String getPrefName() {
            return mPrefName;
        }
    }

    /**
     * Each constant carries its own preference name. Some names match Type's, and others split one
     * Type into several entries.
     */
    public enum FakeType {
        DST_RULE("dstrule"),
        DST_ID("dstid"),
        LEAP_SECOND("leapsecond"),
        WATCH_SOFT("watchsoft"),
        MAP("map"),
        TZ_DST_TBL("tzdsttbl"),
        SONY_FIRM("sfirm"),
        CASIO_FIRM("casiofirm"),
        BLE_FIRM("blefirm"),
        SOTB_WATCH_SOFT("sotbwatchsoft"),
        NORDIC_BLE_FIRM_SOFT_DEVICE("nordicblefirmsoftdevice"),
        NORDIC_BLE_FIRM_BOOT_LOADER("nordicblefirmbootloader"),
        NORDIC_BLE_FIRM_APPLICATION("nordicblefirmapplication"),
        STM_WATCH_SOFT("stmwatchsoft"),
        SWIM_FIRM("swimfirm"),
        ;

        private final String mPrefName;

        FakeType(@NonNull String aPrefName) {
            mPrefName = aPrefName;
        }

        @NonNull
        public String getPrefName() {
            return mPrefName;
        }
    }
}
