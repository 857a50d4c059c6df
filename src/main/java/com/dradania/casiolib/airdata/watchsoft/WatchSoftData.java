package com.dradania.casiolib.airdata.watchsoft;

import android.content.Context;

import com.dradania.casiolib.airdata.AirDataBinaryFile;
import com.dradania.casiolib.airdata.AirDataConfig;
import com.dradania.casiolib.util.CasioLibUtil;

/**
 * Data file of the WatchSoft air data.
 */
public final class WatchSoftData extends AirDataBinaryFile {

    private WatchSoftData(byte[] aData) {
        super(aData);
    }

    /** Null when the name is null or the file can't be read. */
    public static WatchSoftData load(Context aContext, boolean aAssetsOnly, CasioLibUtil.DeviceType aDeviceType, String aFileName, int aProtectVersion) {
        byte[] data = read(aContext, aAssetsOnly, AirDataConfig.WatchSoftFiles.WatchSoft.getLocalDir(aContext, aAssetsOnly, aDeviceType, aProtectVersion), aFileName);
        return data == null ? null : new WatchSoftData(data);
    }
}
