/*
 * Loads the setting file of one kind of air data and rewraps the base setting in this final type,
 * so callers get a typed result while the parsing stays in AirDataSettingFile. Both loaders build
 * instances only through of and the private constructor.
 */
package com.dradania.casiolib.airdata.sotbwatchsoft;

import android.content.Context;

import com.dradania.casiolib.airdata.AirDataConfig;
import com.dradania.casiolib.airdata.AirDataSettingFile;
import com.dradania.casiolib.util.CasioLibUtil;

import java.io.File;

/**
 * Setting of the SotbWatchSoft air data: data file name(s), size, MD5 checksum, enable flag and acceptors.
 */
public final class SotbWatchSoftSetting extends AirDataSettingFile {

    private SotbWatchSoftSetting(AirDataSettingFile aSource) {
        super(aSource);
    }

    /**
     * A null base setting passes straight through, so a failed load reaches the caller as null.
     */
    private static SotbWatchSoftSetting of(AirDataSettingFile aSetting) {
        return aSetting == null ? null : new SotbWatchSoftSetting(aSetting);
    }

    public static SotbWatchSoftSetting load(Context aContext, boolean aAssetsOnly, CasioLibUtil.DeviceType aDeviceType) {
        // The same aAssetsOnly flag goes to the path lookup and to the base load, so both use one
        // source.
        return of(load(aContext, aAssetsOnly, AirDataConfig.SotbWatchSoftFiles.SotbWatchSoft.SETTING.getLocalFile(aContext, aAssetsOnly, aDeviceType)));
    }

    public static SotbWatchSoftSetting load(File aFile) {
        return of(AirDataSettingFile.load(aFile));
    }

    public static boolean checkFile(File aFile) {
        // Delegates unchanged to the base check.
        return checkSettingFile(aFile);
    }
}
