/*
 * Reads the Map version file, which carries separate map and time-zone DST table entries. The
 * Context load takes the downloaded and bundled paths for a device type and sets a fake version on
 * each entry from the prefs. load(File) reads one file without fakes, so checkFile judges only
 * that file's own values.
 */
package com.dradania.casiolib.airdata.gpsmap;

import android.content.Context;

import com.dradania.casiolib.airdata.AirData;
import com.dradania.casiolib.airdata.AirDataConfig;
import com.dradania.casiolib.airdata.AirDataVersionFile;
import com.dradania.casiolib.util.CasioLibPrefs;
import com.dradania.casiolib.util.CasioLibUtil;

import java.io.File;

/**
 * Version of the Map air data (downloaded file, else the bundled asset).
 */
public final class MapVersion extends AirDataVersionFile {

    private MapVersion(AirDataVersionFile aSource) {
        super(aSource);
    }

    public static MapVersion load(Context aContext, CasioLibUtil.DeviceType aDeviceType) {
        AirDataVersionFile version = load(aContext, AirDataConfig.GpsMapDataFiles.Map.VERSION.getLocalFile(aContext, false, aDeviceType),
                AirDataConfig.GpsMapDataFiles.Map.VERSION.getLocalFile(aContext, true, aDeviceType));
        if (version == null) {
            return null;
        }
        MapVersion ret = new MapVersion(version);
        ret.setFakeVersion(MAP, CasioLibPrefs.getAirDataFakeVersion(aContext, aDeviceType, AirData.FakeType.MAP));
        // Each entry gets its own fake value keyed by device type, so setting one leaves the other
        // as read.
        ret.setFakeVersion(TZ_DST_TBL, CasioLibPrefs.getAirDataFakeVersion(aContext, aDeviceType, AirData.FakeType.TZ_DST_TBL));
        return ret;
    }

    /** Entry names of the map version and of the time-zone DST table version. */
    public static final String MAP = "map";
    public static final String TZ_DST_TBL = "tzdsttbl";

    public int getMapVersion() {
        return getVersion(MAP);
    }

    public int getTzDstTblVersion() {
        return getVersion(TZ_DST_TBL);
    }

    /**
     * Unlike the Context load, no fake versions are applied here.
     */
    public static MapVersion load(File aFile) {
        AirDataVersionFile version = AirDataVersionFile.load(aFile);
        return version == null ? null : new MapVersion(version);
    }

    /** True when the downloaded file is valid and holds both versions. */
    public static boolean checkFile(File aFile) {
        MapVersion version = load(aFile);
        // The file fails when either entry's version is negative, even though it parsed.
        return version != null && version.getMapVersion() >= 0 && version.getTzDstTblVersion() >= 0;
    }
}
