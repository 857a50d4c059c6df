/*
 * Loads the setting file of one kind of air data and rewraps the base setting in this final type,
 * so callers get a typed result while the parsing stays in AirDataSettingFile. Both loaders build
 * instances only through of and the private constructor.
 */
package com.dradania.casiolib.airdata.stmwatchsoft;

import android.content.Context;

import com.dradania.casiolib.airdata.AirDataConfig;
import com.dradania.casiolib.airdata.AirDataSettingFile;
import com.dradania.casiolib.util.CasioLibUtil;

import java.io.File;

/**
 * Setting of the StmWatchSoft air data: data file name(s), size, MD5 checksum, enable flag and acceptors.
 */
public final class StmWatchSoftSetting extends AirDataSettingFile {

    private StmWatchSoftSetting(AirDataSettingFile aSource) {
        super(aSource);
    }

    /**
     * A null base setting passes straight through, so a failed load reaches the caller as null.
     */
    private static StmWatchSoftSetting of(AirDataSettingFile aSetting) {
        return aSetting == null ? null : new StmWatchSoftSetting(aSetting);
    }

    public static StmWatchSoftSetting load(Context aContext, boolean aAssetsOnly, CasioLibUtil.DeviceType aDeviceType) {
        // The same aAssetsOnly flag goes to the path lookup and to the base load, so both use one
        // source.
        return of(load(aContext, aAssetsOnly, AirDataConfig.StmWatchSoftFiles.StmWatchSoft.SETTING.getLocalFile(aContext, aAssetsOnly, aDeviceType)));
    }

    public static StmWatchSoftSetting load(File aFile) {
        return of(AirDataSettingFile.load(aFile));
    }

    public static boolean checkFile(File aFile) {
        // Delegates unchanged to the base check.
        return checkSettingFile(aFile);
    }
}
