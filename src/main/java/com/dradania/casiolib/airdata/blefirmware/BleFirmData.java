package com.dradania.casiolib.airdata.blefirmware;

import android.content.Context;

import com.dradania.casiolib.airdata.AirDataBinaryFile;
import com.dradania.casiolib.airdata.AirDataConfig;
import com.dradania.casiolib.util.CasioLibUtil;

/**
 * Data file of the BleFirm air data.
 */
public final class BleFirmData extends AirDataBinaryFile {

    private BleFirmData(byte[] aData) {
        super(aData);
    }

    /** Null when the name is null or the file can't be read. */
    public static BleFirmData load(Context aContext, boolean aAssetsOnly, CasioLibUtil.DeviceType aDeviceType, String aFileName) {
        byte[] data = read(aContext, aAssetsOnly, AirDataConfig.BleFirmwareDataFiles.BleFirm.getLocalDir(aContext, aAssetsOnly, aDeviceType), aFileName);
        return data == null ? null : new BleFirmData(data);
    }
}
