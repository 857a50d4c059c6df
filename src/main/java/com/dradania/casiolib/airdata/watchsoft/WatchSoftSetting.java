/*
 * Loads the setting file of one kind of air data, located by device type and protect version, and
 * rewraps the base setting in this final type. Both loaders build instances only through of and
 * the private constructor.
 */
package com.dradania.casiolib.airdata.watchsoft;

import android.content.Context;

import com.dradania.casiolib.airdata.AirDataConfig;
import com.dradania.casiolib.airdata.AirDataSettingFile;
import com.dradania.casiolib.util.CasioLibUtil;

import java.io.File;

/**
 * Setting of the WatchSoft air data: data file name(s), size, MD5 checksum, enable flag and acceptors.
 */
public final class WatchSoftSetting extends AirDataSettingFile {

    private WatchSoftSetting(AirDataSettingFile aSource) {
        super(aSource);
    }

    /**
     * A null base setting passes straight through, so a failed load reaches the caller as null.
     */
    private static WatchSoftSetting of(AirDataSettingFile aSetting) {
        return aSetting == null ? null : new WatchSoftSetting(aSetting);
    }

    public static WatchSoftSetting load(Context aContext, boolean aAssetsOnly, CasioLibUtil.DeviceType aDeviceType, int aProtectVersion) {
        // The same aAssetsOnly flag goes to the path lookup and to the base load; aProtectVersion
        // only affects which file is located.
        return of(load(aContext, aAssetsOnly, AirDataConfig.WatchSoftFiles.WatchSoft.SETTING.getLocalFile(aContext, aAssetsOnly, aDeviceType, aProtectVersion)));
    }

    public static WatchSoftSetting load(File aFile) {
        return of(AirDataSettingFile.load(aFile));
    }

    public static boolean checkFile(File aFile) {
        // Delegates unchanged to the base check.
        return checkSettingFile(aFile);
    }
}
