/*
 * Gives a typed CasioFirm setting, loaded from the setting file chosen by aAssetsOnly and the
 * device type, or from a given file. Parsing and validation are left to the shared setting-file
 * code.
 */
package com.dradania.casiolib.airdata.gpsfirmware;

import android.content.Context;

import com.dradania.casiolib.airdata.AirDataConfig;
import com.dradania.casiolib.airdata.AirDataSettingFile;
import com.dradania.casiolib.util.CasioLibUtil;

import java.io.File;

/**
 * Setting of the CasioFirm air data: data file name(s), size, MD5 checksum, enable flag and acceptors.
 */
public final class CasioFirmSetting extends AirDataSettingFile {

    private CasioFirmSetting(AirDataSettingFile aSource) {
        super(aSource);
    }

    /**
     * Turns a null from the loader into a null result, so each load reports failure the same way.
     */
    private static CasioFirmSetting of(AirDataSettingFile aSetting) {
        return aSetting == null ? null : new CasioFirmSetting(aSetting);
    }

    public static CasioFirmSetting load(Context aContext, boolean aAssetsOnly, CasioLibUtil.DeviceType aDeviceType) {
        return of(load(aContext, aAssetsOnly, AirDataConfig.GpsFirmwareDataFiles.CasioFirm.SETTING.getLocalFile(aContext, aAssetsOnly, aDeviceType)));
    }

    /**
     * Reads the given file directly, with no Context or device lookup.
     */
    public static CasioFirmSetting load(File aFile) {
        return of(AirDataSettingFile.load(aFile));
    }

    /**
     * Delegates all checks to checkSettingFile.
     */
    public static boolean checkFile(File aFile) {
        return checkSettingFile(aFile);
    }
}
