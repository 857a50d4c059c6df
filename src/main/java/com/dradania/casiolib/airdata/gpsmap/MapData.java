package com.dradania.casiolib.airdata.gpsmap;

import android.content.Context;

import com.dradania.casiolib.airdata.AirDataBinaryFile;
import com.dradania.casiolib.airdata.AirDataConfig;
import com.dradania.casiolib.util.CasioLibUtil;

/**
 * Data file of the Map air data.
 */
public final class MapData extends AirDataBinaryFile {

    private MapData(byte[] aData) {
        super(aData);
    }

    /** Null when the name is null or the file can't be read. */
    public static MapData load(Context aContext, boolean aAssetsOnly, CasioLibUtil.DeviceType aDeviceType, String aFileName) {
        byte[] data = read(aContext, aAssetsOnly, AirDataConfig.GpsMapDataFiles.Map.getLocalDir(aContext, aAssetsOnly, aDeviceType), aFileName);
        return data == null ? null : new MapData(data);
    }
}
