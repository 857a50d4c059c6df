package com.dradania.casiolib.airdata.gpsfirmware;

import android.content.Context;

import com.dradania.casiolib.airdata.AirDataBinaryFile;
import com.dradania.casiolib.airdata.AirDataConfig;
import com.dradania.casiolib.util.CasioLibUtil;

/**
 * Data file of the CasioFirm air data.
 */
public final class CasioFirmData extends AirDataBinaryFile {

    private CasioFirmData(byte[] aData) {
        super(aData);
    }

    /** Null when the name is null or the file can't be read. */
    public static CasioFirmData load(Context aContext, boolean aAssetsOnly, CasioLibUtil.DeviceType aDeviceType, String aFileName) {
        byte[] data = read(aContext, aAssetsOnly, AirDataConfig.GpsFirmwareDataFiles.CasioFirm.getLocalDir(aContext, aAssetsOnly, aDeviceType), aFileName);
        return data == null ? null : new CasioFirmData(data);
    }
}
