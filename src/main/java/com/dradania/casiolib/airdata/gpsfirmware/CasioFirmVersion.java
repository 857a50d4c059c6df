/*
 * Loads the CasioFirm version for a device type from its downloaded and bundled version files. It
 * then sets the fake application version that the prefs hold for that device. checkFile validates
 * a version file.
 */
package com.dradania.casiolib.airdata.gpsfirmware;

import android.content.Context;

import com.dradania.casiolib.airdata.AirData;
import com.dradania.casiolib.airdata.AirDataConfig;
import com.dradania.casiolib.airdata.AirDataVersionFile;
import com.dradania.casiolib.util.CasioLibPrefs;
import com.dradania.casiolib.util.CasioLibUtil;

import java.io.File;

/**
 * Version of the CasioFirm air data (downloaded file, else the bundled asset).
 */
public final class CasioFirmVersion extends AirDataVersionFile {

    private CasioFirmVersion(AirDataVersionFile aSource) {
        super(aSource);
    }

    public static CasioFirmVersion load(Context aContext, CasioLibUtil.DeviceType aDeviceType) {
        // Both paths go to the shared loader, the one with assets false first and the asset path
        // second. A null means neither could be read.
        AirDataVersionFile version = load(aContext, AirDataConfig.GpsFirmwareDataFiles.CasioFirm.VERSION.getLocalFile(aContext, false, aDeviceType),
                AirDataConfig.GpsFirmwareDataFiles.CasioFirm.VERSION.getLocalFile(aContext, true, aDeviceType));
        if (version == null) {
            return null;
        }
        CasioFirmVersion ret = new CasioFirmVersion(version);
        // The fake value is looked up by device type as well as by CASIO_FIRM, so each device type
        // can carry its own.
        ret.setFakeVersion(APPLICATION, CasioLibPrefs.getAirDataFakeVersion(aContext, aDeviceType, AirData.FakeType.CASIO_FIRM));
        return ret;
    }

    /** Application version of a downloaded version file, or -1 when it is invalid. */
    public static int checkFile(File aFile) {
        return checkAppVersionFile(aFile);
    }
}
