/*
 * Loads the DstId version by giving the shared version-file loader the local file resolved without
 * and with the assets-only flag, then applies a fake application version stored in preferences.
 * DstIdData.load reads this version first and uses its isUsePreset flag to pick where the setting
 * and data are read from.
 */
package com.dradania.casiolib.airdata.dstinfo;

import android.content.Context;

import com.dradania.casiolib.airdata.AirData;
import com.dradania.casiolib.airdata.AirDataConfig;
import com.dradania.casiolib.airdata.AirDataVersionFile;
import com.dradania.casiolib.util.CasioLibPrefs;
import com.dradania.casiolib.util.CasioLibUtil;

import java.io.File;

/**
 * Version of the DstId air data (downloaded file, else the bundled asset).
 */
public final class DstIdVersion extends AirDataVersionFile {

    private DstIdVersion(AirDataVersionFile aSource) {
        super(aSource);
    }

    public static DstIdVersion load(Context aContext, CasioLibUtil.DeviceType aDeviceType) {
        AirDataVersionFile version = load(aContext, AirDataConfig.DstInfoFiles.DstId.VERSION.getLocalFile(aContext, false, aDeviceType),
                AirDataConfig.DstInfoFiles.DstId.VERSION.getLocalFile(aContext, true, aDeviceType));
        if (version == null) {
            return null;
        }
        DstIdVersion ret = new DstIdVersion(version);
        // Unlike the BleFirm version, this fake value is looked up without a device type, so the
        // override is not kept per device type.
        ret.setFakeVersion(APPLICATION, CasioLibPrefs.getAirDataFakeVersion(aContext, AirData.FakeType.DST_ID));
        return ret;
    }

    /** Application version of a downloaded version file, or -1 when it is invalid. */
    public static int checkFile(File aFile) {
        return checkAppVersionFile(aFile);
    }
}
