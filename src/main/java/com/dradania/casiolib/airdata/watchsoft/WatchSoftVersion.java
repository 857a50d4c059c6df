/*
 * Loads the version record of one kind of air data from two candidate files, the downloaded one
 * and the bundled asset, both located by device type and protect version, and wraps it in this
 * final type. After a load succeeds, the application entry gets the fake version kept in the
 * library prefs for this device type.
 */
package com.dradania.casiolib.airdata.watchsoft;

import android.content.Context;

import com.dradania.casiolib.airdata.AirData;
import com.dradania.casiolib.airdata.AirDataConfig;
import com.dradania.casiolib.airdata.AirDataVersionFile;
import com.dradania.casiolib.util.CasioLibPrefs;
import com.dradania.casiolib.util.CasioLibUtil;

import java.io.File;

/**
 * Version of the WatchSoft air data (downloaded file, else the bundled asset).
 */
public final class WatchSoftVersion extends AirDataVersionFile {

    private WatchSoftVersion(AirDataVersionFile aSource) {
        super(aSource);
    }

    public static WatchSoftVersion load(Context aContext, CasioLibUtil.DeviceType aDeviceType, int aProtectVersion) {
        // Both lookups use the same protect version; the false one gives the downloaded location
        // and the true one the asset location.
        AirDataVersionFile version = load(aContext, AirDataConfig.WatchSoftFiles.WatchSoft.VERSION.getLocalFile(aContext, false, aDeviceType, aProtectVersion),
                AirDataConfig.WatchSoftFiles.WatchSoft.VERSION.getLocalFile(aContext, true, aDeviceType, aProtectVersion));
        // No fake version is set when neither file yields a version; the caller gets null.
        if (version == null) {
            return null;
        }
        WatchSoftVersion ret = new WatchSoftVersion(version);
        // The fake type must match this data kind; the protect version plays no part in which
        // prefs entry is read.
        ret.setFakeVersion(APPLICATION, CasioLibPrefs.getAirDataFakeVersion(aContext, aDeviceType, AirData.FakeType.WATCH_SOFT));
        return ret;
    }

    /** Application version of a downloaded version file, or -1 when it is invalid. */
    public static int checkFile(File aFile) {
        return checkAppVersionFile(aFile);
    }
}
