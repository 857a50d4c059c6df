/*
 * Loads the leap-second version file and sets a fake application version stored in the prefs.
 * checkFile validates a given version file.
 */
package com.dradania.casiolib.airdata.dstinfo;

import android.content.Context;

import com.dradania.casiolib.airdata.AirData;
import com.dradania.casiolib.airdata.AirDataConfig;
import com.dradania.casiolib.airdata.AirDataVersionFile;
import com.dradania.casiolib.util.CasioLibPrefs;

import java.io.File;

/**
 * Version of the leap second file (leapsecond-version.txt).
 */
public final class LeapSecondVersion extends AirDataVersionFile {

    private LeapSecondVersion(AirDataVersionFile aSource) {
        super(aSource);
    }

    public static LeapSecondVersion load(Context aContext) {
        // The path with assets false is passed before the one with assets true. A null from the
        // shared loader means no version could be read, and that null is returned.
        AirDataVersionFile version = load(aContext, AirDataConfig.DstInfoFiles.LeapSecond.VERSION.getLocalFile(aContext, false),
                AirDataConfig.DstInfoFiles.LeapSecond.VERSION.getLocalFile(aContext, true));
        if (version == null) {
            return null;
        }
        LeapSecondVersion ret = new LeapSecondVersion(version);
        // The fake version is set only on the APPLICATION entry.
        ret.setFakeVersion(APPLICATION, CasioLibPrefs.getAirDataFakeVersion(aContext, AirData.FakeType.LEAP_SECOND));
        return ret;
    }

    public static int checkFile(File aFile) {
        return checkAppVersionFile(aFile);
    }
}
