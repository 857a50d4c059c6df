package com.dradania.casiolib.airdata.dstinfo;

import android.content.Context;

import com.dradania.casiolib.airdata.AirData;
import com.dradania.casiolib.airdata.AirDataConfig;
import com.dradania.casiolib.airdata.AirDataVersionFile;
import com.dradania.casiolib.util.CasioLibPrefs;

import java.io.File;

/**
 * Version of the DST rule files (dst_version.txt): the app version, and the version written to the
 * watch under the entry "watch".
 */
public final class DstVersion extends AirDataVersionFile {

    private static final String WATCH = "watch";

    private DstVersion(AirDataVersionFile aSource) {
        super(aSource);
    }

    public int getWatchVersion() {
        return getVersion(WATCH);
    }

    /** From the downloaded files when aDownloaded, else from the bundled ones. */
    static DstVersion load(Context aContext, boolean aDownloaded) {
        File file = AirDataConfig.DstInfoFiles.DstRule.VERSION.getLocalFile(aContext, !aDownloaded);
        AirDataVersionFile version = aDownloaded ? load(file) : loadAsset(aContext, file);
        if (version == null) {
            return null;
        }
        DstVersion ret = new DstVersion(version);
        ret.setFakeVersion(APPLICATION, CasioLibPrefs.getAirDataFakeVersion(aContext, AirData.FakeType.DST_RULE));
        return ret;
    }

    public static int checkDstVersionFile(File aFile) {
        return checkAppVersionFile(aFile);
    }
}
