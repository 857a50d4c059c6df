/*
 * Loads the SonyFirm version for a device type from its downloaded and bundled version files. It
 * then sets the fake application version that the prefs keep for that device. checkFile validates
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
 * Version of the SonyFirm air data (downloaded file, else the bundled asset).
 */
public final class SonyFirmVersion extends AirDataVersionFile {

    private SonyFirmVersion(AirDataVersionFile aSource) {
        super(aSource);
    }

    public static SonyFirmVersion load(Context aContext, CasioLibUtil.DeviceType aDeviceType) {
        // The path with assets false is passed first and the asset path second. A null from the
        // shared loader means neither gave a version.
        AirDataVersionFile version = load(aContext, AirDataConfig.GpsFirmwareDataFiles.SonyFirm.VERSION.getLocalFile(aContext, false, aDeviceType),
                AirDataConfig.GpsFirmwareDataFiles.SonyFirm.VERSION.getLocalFile(aContext, true, aDeviceType));
        if (version == null) {
            return null;
        }
        SonyFirmVersion ret = new SonyFirmVersion(version);
        // The fake value is keyed by device type and SONY_FIRM, so each device type can have its
        // own.
        ret.setFakeVersion(APPLICATION, CasioLibPrefs.getAirDataFakeVersion(aContext, aDeviceType, AirData.FakeType.SONY_FIRM));
        return ret;
    }

    /** Application version of a downloaded version file, or -1 when it is invalid. */
    public static int checkFile(File aFile) {
        return checkAppVersionFile(aFile);
    }
}
