package com.dradania.casiolib.airdata.swimfirmware;

import android.content.Context;

import com.dradania.casiolib.airdata.AirDataBinaryFile;
import com.dradania.casiolib.airdata.AirDataConfig;
import com.dradania.casiolib.util.CasioLibUtil;

/**
 * Data file of the SwimFirm air data.
 */
public final class SwimFirmData extends AirDataBinaryFile {

    private SwimFirmData(byte[] aData) {
        super(aData);
    }

    /** Null when the name is null or the file can't be read. */
    public static SwimFirmData load(Context aContext, boolean aAssetsOnly, CasioLibUtil.DeviceType aDeviceType, String aFileName) {
        byte[] data = read(aContext, aAssetsOnly, AirDataConfig.SwimFirmwareDataFiles.SwimFirm.getLocalDir(aContext, aAssetsOnly, aDeviceType), aFileName);
        return data == null ? null : new SwimFirmData(data);
    }
}
