package com.dradania.casiolib.airdata.blefirmware;

import android.content.Context;

import com.dradania.casiolib.airdata.AirDataConfig;
import com.dradania.casiolib.airdata.AirDataSettingFile;
import com.dradania.casiolib.util.CasioLibUtil;

import java.io.File;

/**
 * Setting of the BleFirm air data: data file name(s), size, MD5 checksum, enable flag and acceptors.
 */
public final class BleFirmSetting extends AirDataSettingFile {

    private BleFirmSetting(AirDataSettingFile aSource) {
        super(aSource);
    }

    private static BleFirmSetting of(AirDataSettingFile aSetting) {
        return aSetting == null ? null : new BleFirmSetting(aSetting);
    }

    public static BleFirmSetting load(Context aContext, boolean aAssetsOnly, CasioLibUtil.DeviceType aDeviceType) {
        return of(load(aContext, aAssetsOnly, AirDataConfig.BleFirmwareDataFiles.BleFirm.SETTING.getLocalFile(aContext, aAssetsOnly, aDeviceType)));
    }

    public static BleFirmSetting load(File aFile) {
        return of(AirDataSettingFile.load(aFile));
    }

    public static boolean checkFile(File aFile) {
        return checkSettingFile(aFile);
    }

    /** Whether the BLE firmware is written before the watch software (option column). */
    public boolean isWriteBeforeWatchSoft() {
        return getOption();
    }
}
