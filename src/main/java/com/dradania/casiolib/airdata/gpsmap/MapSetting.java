/*
 * Gives a typed Map setting, loaded either from the setting file picked by aAssetsOnly and the
 * device type or from a given file. The shared setting-file code parses and validates it.
 */
package com.dradania.casiolib.airdata.gpsmap;

import android.content.Context;

import com.dradania.casiolib.airdata.AirDataConfig;
import com.dradania.casiolib.airdata.AirDataSettingFile;
import com.dradania.casiolib.util.CasioLibUtil;

import java.io.File;

/**
 * Setting of the Map air data: data file name(s), size, MD5 checksum, enable flag and acceptors.
 */
public final class MapSetting extends AirDataSettingFile {

    private MapSetting(AirDataSettingFile aSource) {
        super(aSource);
    }

    /**
     * Keeps a failed load as null instead of wrapping it.
     */
    private static MapSetting of(AirDataSettingFile aSetting) {
        return aSetting == null ? null : new MapSetting(aSetting);
    }

    public static MapSetting load(Context aContext, boolean aAssetsOnly, CasioLibUtil.DeviceType aDeviceType) {
        return of(load(aContext, aAssetsOnly, AirDataConfig.GpsMapDataFiles.Map.SETTING.getLocalFile(aContext, aAssetsOnly, aDeviceType)));
    }

    /**
     * Reads the given file directly, with no Context or device lookup.
     */
    public static MapSetting load(File aFile) {
        return of(AirDataSettingFile.load(aFile));
    }

    /**
     * Validation is done entirely by checkSettingFile.
     */
    public static boolean checkFile(File aFile) {
        return checkSettingFile(aFile);
    }
}
