/*
 * Loads the BleFirm version for one device type and wraps the result in this type. It hands the
 * shared version-file loader two local files, one resolved without and one with the assets-only
 * flag. It then applies a fake application version stored in preferences, and checkFile validates
 * a single file on its own.
 */
package com.dradania.casiolib.airdata.blefirmware;

import android.content.Context;

import com.dradania.casiolib.airdata.AirData;
import com.dradania.casiolib.airdata.AirDataConfig;
import com.dradania.casiolib.airdata.AirDataVersionFile;
import com.dradania.casiolib.util.CasioLibPrefs;
import com.dradania.casiolib.util.CasioLibUtil;

import java.io.File;

/**
 * Version of the BleFirm air data (downloaded file, else the bundled asset).
 */
public final class BleFirmVersion extends AirDataVersionFile {

    private BleFirmVersion(AirDataVersionFile aSource) {
        super(aSource);
    }

    public static BleFirmVersion load(Context aContext, CasioLibUtil.DeviceType aDeviceType) {
        AirDataVersionFile version = load(aContext, AirDataConfig.BleFirmwareDataFiles.BleFirm.VERSION.getLocalFile(aContext, false, aDeviceType),
                AirDataConfig.BleFirmwareDataFiles.BleFirm.VERSION.getLocalFile(aContext, true, aDeviceType));
        if (version == null) {
            return null;
        }
        BleFirmVersion ret = new BleFirmVersion(version);
        // The fake value is keyed by device type and BLE_FIRM, so each device type can carry its
        // own override of the application version.
        ret.setFakeVersion(APPLICATION, CasioLibPrefs.getAirDataFakeVersion(aContext, aDeviceType, AirData.FakeType.BLE_FIRM));
        return ret;
    }

    /** Application version of a downloaded version file, or -1 when it is invalid. */
    public static int checkFile(File aFile) {
        return checkAppVersionFile(aFile);
    }
}
