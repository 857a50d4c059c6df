package com.dradania.casiolib.airdata.stmwatchsoft;

import android.content.Context;

import com.dradania.casiolib.airdata.AirDataBinaryFile;
import com.dradania.casiolib.airdata.AirDataConfig;
import com.dradania.casiolib.util.CasioLibUtil;

/**
 * Data file of the StmWatchSoft air data.
 */
public final class StmWatchSoftData extends AirDataBinaryFile {

    private StmWatchSoftData(byte[] aData) {
        super(aData);
    }

    /** Null when the name is null or the file can't be read. */
    public static StmWatchSoftData load(Context aContext, boolean aAssetsOnly, CasioLibUtil.DeviceType aDeviceType, String aFileName) {
        byte[] data = read(aContext, aAssetsOnly, AirDataConfig.StmWatchSoftFiles.StmWatchSoft.getLocalDir(aContext, aAssetsOnly, aDeviceType), aFileName);
        return data == null ? null : new StmWatchSoftData(data);
    }
}
