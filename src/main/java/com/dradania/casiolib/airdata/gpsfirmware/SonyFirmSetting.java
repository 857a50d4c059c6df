/*
 * Gives a typed SonyFirm setting, loaded either from the setting file chosen by aAssetsOnly and
 * the device type or from a given file. Parsing and checks live in the shared setting-file code.
 */
package com.dradania.casiolib.airdata.gpsfirmware;

import android.content.Context;

import com.dradania.casiolib.airdata.AirDataConfig;
import com.dradania.casiolib.airdata.AirDataSettingFile;
import com.dradania.casiolib.util.CasioLibUtil;

import java.io.File;

/**
 * Setting of the SonyFirm air data: data file name(s), size, MD5 checksum, enable flag and acceptors.
 */
public final class SonyFirmSetting extends AirDataSettingFile {

    private SonyFirmSetting(AirDataSettingFile aSource) {
        super(aSource);
    }

    /**
     * Passes a failed load on as null instead of wrapping it.
     */
    private static SonyFirmSetting of(AirDataSettingFile aSetting) {
        return aSetting == null ? null : new SonyFirmSetting(aSetting);
    }

    public static SonyFirmSetting load(Context aContext, boolean aAssetsOnly, CasioLibUtil.DeviceType aDeviceType) {
        return of(load(aContext, aAssetsOnly, AirDataConfig.GpsFirmwareDataFiles.SonyFirm.SETTING.getLocalFile(aContext, aAssetsOnly, aDeviceType)));
    }

    /**
     * Reads the given file directly, with no Context or device lookup.
     */
    public static SonyFirmSetting load(File aFile) {
        return of(AirDataSettingFile.load(aFile));
    }

    /**
     * Validation is entirely checkSettingFile's.
     */
    public static boolean checkFile(File aFile) {
        return checkSettingFile(aFile);
    }
}
