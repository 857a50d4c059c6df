/*
 * Loads the version record of one kind of air data from two candidate files, the downloaded one
 * and the bundled asset, and wraps it in this final type. After a load succeeds, the application
 * entry gets the fake version kept in the library prefs for this device type, so each load picks
 * up the prefs value current at that moment.
 */
package com.dradania.casiolib.airdata.stmwatchsoft;

import android.content.Context;

import com.dradania.casiolib.airdata.AirData;
import com.dradania.casiolib.airdata.AirDataConfig;
import com.dradania.casiolib.airdata.AirDataVersionFile;
import com.dradania.casiolib.util.CasioLibPrefs;
import com.dradania.casiolib.util.CasioLibUtil;

import java.io.File;

/**
 * Version of the StmWatchSoft air data (downloaded file, else the bundled asset).
 */
public final class StmWatchSoftVersion extends AirDataVersionFile {

    private StmWatchSoftVersion(AirDataVersionFile aSource) {
        super(aSource);
    }

    public static StmWatchSoftVersion load(Context aContext, CasioLibUtil.DeviceType aDeviceType) {
        // The false lookup gives the downloaded location and the true lookup the asset location;
        // both go to the base load, which chooses between them.
        AirDataVersionFile version = load(aContext, AirDataConfig.StmWatchSoftFiles.StmWatchSoft.VERSION.getLocalFile(aContext, false, aDeviceType),
                AirDataConfig.StmWatchSoftFiles.StmWatchSoft.VERSION.getLocalFile(aContext, true, aDeviceType));
        // No fake version is set when neither file yields a version; the caller gets null.
        if (version == null) {
            return null;
        }
        StmWatchSoftVersion ret = new StmWatchSoftVersion(version);
        // The fake type must match this data kind, or the prefs entry of another kind would be
        // read.
        ret.setFakeVersion(APPLICATION, CasioLibPrefs.getAirDataFakeVersion(aContext, aDeviceType, AirData.FakeType.STM_WATCH_SOFT));
        return ret;
    }

    /** Application version of a downloaded version file, or -1 when it is invalid. */
    public static int checkFile(File aFile) {
        return checkAppVersionFile(aFile);
    }
}
