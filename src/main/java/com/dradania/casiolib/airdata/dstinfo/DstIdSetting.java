/*
 * Wraps the shared setting-file loader and checker for the DstId air data, turning a loaded
 * setting into this type while a null result stays null. DstIdData.load passes the version's
 * isUsePreset flag as aAssetsOnly, so the setting and the data file it names are read from the
 * same place.
 */
package com.dradania.casiolib.airdata.dstinfo;

import android.content.Context;

import com.dradania.casiolib.airdata.AirDataConfig;
import com.dradania.casiolib.airdata.AirDataSettingFile;
import com.dradania.casiolib.util.CasioLibUtil;

import java.io.File;

/**
 * Setting of the DstId air data: data file name(s), size, MD5 checksum, enable flag and acceptors.
 */
public final class DstIdSetting extends AirDataSettingFile {

    private DstIdSetting(AirDataSettingFile aSource) {
        super(aSource);
    }

    private static DstIdSetting of(AirDataSettingFile aSetting) {
        return aSetting == null ? null : new DstIdSetting(aSetting);
    }

    public static DstIdSetting load(Context aContext, boolean aAssetsOnly, CasioLibUtil.DeviceType aDeviceType) {
        return of(load(aContext, aAssetsOnly, AirDataConfig.DstInfoFiles.DstId.SETTING.getLocalFile(aContext, aAssetsOnly, aDeviceType)));
    }

    public static DstIdSetting load(File aFile) {
        return of(AirDataSettingFile.load(aFile));
    }

    public static boolean checkFile(File aFile) {
        return checkSettingFile(aFile);
    }
}
