/*
 * Loads the setting file of one kind of air data and rewraps the base setting in this final type,
 * so callers get a typed result while the parsing stays in AirDataSettingFile. Both loaders build
 * instances only through of and the private constructor.
 */
package com.dradania.casiolib.airdata.swimfirmware;

import android.content.Context;

import com.dradania.casiolib.airdata.AirDataConfig;
import com.dradania.casiolib.airdata.AirDataSettingFile;
import com.dradania.casiolib.util.CasioLibUtil;

import java.io.File;

/**
 * Setting of the SwimFirm air data: data file name(s), size, MD5 checksum, enable flag and acceptors.
 */
public final class SwimFirmSetting extends AirDataSettingFile {

    private SwimFirmSetting(AirDataSettingFile aSource) {
        super(aSource);
    }

    /**
     * A null base setting passes straight through, so a failed load reaches the caller as null.
     */
    private static SwimFirmSetting of(AirDataSettingFile aSetting) {
        return aSetting == null ? null : new SwimFirmSetting(aSetting);
    }

    public static SwimFirmSetting load(Context aContext, boolean aAssetsOnly, CasioLibUtil.DeviceType aDeviceType) {
        // The same aAssetsOnly flag goes to the path lookup and to the base load.
        return of(load(aContext, aAssetsOnly, AirDataConfig.SwimFirmwareDataFiles.SwimFirm.SETTING.getLocalFile(aContext, aAssetsOnly, aDeviceType)));
    }

    public static SwimFirmSetting load(File aFile) {
        return of(AirDataSettingFile.load(aFile));
    }

    public static boolean checkFile(File aFile) {
        // Delegates unchanged to the base check.
        return checkSettingFile(aFile);
    }
}
