package com.dradania.casiolib.airdata.sotbwatchsoft;

import android.content.Context;

import com.dradania.casiolib.airdata.AirDataBinaryFile;
import com.dradania.casiolib.airdata.AirDataConfig;
import com.dradania.casiolib.util.CasioLibUtil;

/**
 * Data file of the SotbWatchSoft air data.
 */
public final class SotbWatchSoftData extends AirDataBinaryFile {

    private SotbWatchSoftData(byte[] aData) {
        super(aData);
    }

    /** Null when the name is null or the file can't be read. */
    public static SotbWatchSoftData load(Context aContext, boolean aAssetsOnly, CasioLibUtil.DeviceType aDeviceType, String aFileName) {
        byte[] data = read(aContext, aAssetsOnly, AirDataConfig.SotbWatchSoftFiles.SotbWatchSoft.getLocalDir(aContext, aAssetsOnly, aDeviceType), aFileName);
        return data == null ? null : new SotbWatchSoftData(data);
    }
}
